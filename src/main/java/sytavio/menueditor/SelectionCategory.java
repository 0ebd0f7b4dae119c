/*
 * Named group of selection rules in the editor tree. A single list of SelectionDesc serves as the
 * XML children, the tree children and the iteration order, with ids and indexes both meaning list
 * positions. Only SelectionDesc instances, or the SelectionDesc class itself, may be inserted.
 * Deletion is refused when any contained rule gives a reason, for example a menu that names it,
 * and the first such reason is returned.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class SelectionCategory implements Serializable, DragableNode, XMLInterface, Iterable<SelectionDesc>
{
  private static String XML_NAME = "selection-rule-category";

  /**
   * The "Untitled" default only applies to categories built without XML. readXMLAttributes
   * overwrites it with null when the name attribute is missing.
   */
  private String m_Name = "Untitled";
  private LinkedList<SelectionDesc> m_Selections = new LinkedList<SelectionDesc>();

  ///////////////////////////////////////////////////////////////////////////
  // Iterable
  //

  public Iterator<SelectionDesc> iterator()
  {
    return m_Selections.iterator();
  }

  ///////////////////////////////////////////////////////////////////////////
  // XMLInterface stuff
  //

  public void writeXMLAttributes(XMLOutputStream os)
  {
    os.writeAttribute("name", m_Name);
  }

  public void readXMLAttributes(Attributes attrs)
  {
    m_Name = attrs.getValue("name");
  }

  public XMLInterface getXMLElement(int id)
  {
    if ((id >= 0) && (id < m_Selections.size()))
      return m_Selections.get(id);

    return null;
  }

  public void addXMLElement(int id, XMLInterface desc)
  {
    // id must lie between 0 and the current size or LinkedList.add throws. A non-SelectionDesc
    // throws ClassCastException.
    m_Selections.add(id, (SelectionDesc) desc);
  }

  public boolean paintNode(DragableTree tree, Graphics2D g2d, Rectangle rect, Rectangle clip, int row, boolean selected)
  {
    return false;
  }

  public String getNodeText()
  {
    return m_Name;
  }

  public Image getNodeIcon()
  {
    return null;
  }

  public boolean canInsert(Object obj)
  {
    // An instance is replaced by its class so that one exact-class comparison covers both forms;
    // subclasses are refused.
    if (! (obj instanceof Class))
      obj = obj.getClass();

    return obj.equals(SelectionDesc.class);
  }

  public void remove(DragableTree tree, DragableNode desc)
  {
    m_Selections.remove(desc);
  }

  public void insert(DragableTree tree, DragableNode node, int index)
  {
    m_Selections.add(index, (SelectionDesc) node);
  }

  public int getChildCount()
  {
    return m_Selections.size();
  }

  public DragableNode getChildAt(DragableTree tree, int index)
  {
    return m_Selections.get(index);
  }

  public boolean canBeSelected()
  {
    return true;
  }

  public boolean isAlwaysVisible()
  {
    return false;
  }

  public boolean canHaveChildren()
  {
    return true;
  }

  public DragableNode createClone(DragableTree tree)
  {
    return null;
  }

  public String cannotBeDeleted(DragableTree tree, DragableNode node)
  {
    // Asks each rule in list order and returns the first non-null message. Null means no rule
    // objected, and an empty category always returns null.
    for (SelectionDesc cond: m_Selections)
    {
      String msg = cond.cannotBeDeleted(tree, node);

      if (msg != null)
        return msg;
    }

    return null;
  }
}
