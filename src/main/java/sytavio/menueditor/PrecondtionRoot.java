/*
 * Top-level container for precondition rules in the editor tree, holding an ordered list of
 * categories that can each be iterated for precondition descriptions. The one list serves both as
 * XML children, where the element id is the list position, and as tree children, where the child
 * index is the list position. Only categories can be inserted. The root writes no attributes of
 * its own and refuses deletion with a fixed message.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class PrecondtionRoot implements Serializable, DragableNode, XMLInterface, Iterable<PreconditionCategory>
{
  private static String XML_NAME = "precondition-rule-root";

  private LinkedList<PreconditionCategory> m_Categories = new LinkedList<PreconditionCategory>();

  ///////////////////////////////////////////////////////////////////////////
  // Iterable
  //

  public Iterator<PreconditionCategory> iterator()
  {
    return m_Categories.iterator();
  }

  /**
   * Walks every category in list order and returns the first description whose name matches
   * ignoring case, or null if none matches. A null name throws NullPointerException as soon as any
   * description is reached.
   */
  public PreconditionDesc getPrecondition(String name)
  {
    for (PreconditionCategory category: this)
      for (PreconditionDesc desc: category)
        if (name.equalsIgnoreCase(desc.getName()))
          return desc;

    return null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // XMLInterface stuff
  //

  public void writeXMLAttributes(XMLOutputStream os)
  {
  }

  public void readXMLAttributes(Attributes attrs)
  {
  }

  public XMLInterface getXMLElement(int id)
  {
    // Ids 0 to size-1 return the category at that position, and any other id returns null.
    if ((id >= 0) && (id < m_Categories.size()))
      return m_Categories.get(id);

    return null;
  }

  public void addXMLElement(int id, XMLInterface desc)
  {
    // desc must be a PreconditionCategory or the cast throws ClassCastException. id must lie
    // between 0 and the current size or LinkedList.add throws.
    m_Categories.add(id, (PreconditionCategory) desc);
  }

  public boolean paintNode(DragableTree tree, Graphics2D g2d, Rectangle rect, Rectangle clip, int row, boolean selected)
  {
    return false;
  }

  public String getNodeText()
  {
    return "Precondition Rules";
  }

  public Image getNodeIcon()
  {
    return null;
  }

  public boolean canInsert(Object obj)
  {
    // Accepts either a Class or an instance; an instance is replaced by its class so that one
    // comparison covers both. Because equals matches exactly one class, subclasses of
    // PreconditionCategory are refused.
    if (! (obj instanceof Class))
      obj = obj.getClass();

    return obj.equals(PreconditionCategory.class);
  }

  public void remove(DragableTree tree, DragableNode desc)
  {
    m_Categories.remove(desc);
  }

  public void insert(DragableTree tree, DragableNode desc, int index)
  {
    m_Categories.add(index, (PreconditionCategory) desc);
  }

  public int getChildCount()
  {
    return m_Categories.size();
  }

  public DragableNode getChildAt(DragableTree tree, int index)
  {
    return m_Categories.get(index);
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
    return "Precondition Root cannot be deleted";
  }
}
