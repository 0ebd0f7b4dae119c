/*
 * One named selection rule with a tooltip and an ordered list of SelectionSpecifier terms. In the
 * editor tree it is a leaf: it refuses inserts and reports no children, so its terms are reached
 * only through getExpression, iteration or getXMLElement. The tree constructor picks a default
 * name that no rule under the selection root already uses. cannotBeDeleted blocks deletion while a
 * menu's custom precondition equals this rule's name.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;

public class SelectionDesc implements Serializable, DragableNode, XMLInterface, Iterable<SelectionSpecifier>
{
  private static String XML_NAME = "selection-rule";

  private String m_Name = "Untitled Selection Rule";
  private String m_TooltipText;
  private LinkedList<SelectionSpecifier> m_Expression = new LinkedList<SelectionSpecifier>();

  public String getName()
  {
    return m_Name;
  }

  public String getTooltipText()
  {
    return m_TooltipText;
  }

  public SelectionDesc()
  {
  }

  public LinkedList<SelectionSpecifier> getExpression() {
	return m_Expression;
}

/**
 * The first pass tries "Untitled Selection Rule" and later passes try "(2)", "(3)" and so on. For
 * example, if the plain name and "(2)" are taken, the result is "(3)". Each pass rescans every
 * category, so the tree's root must be a RootDesc whose selection root is set.
 */
public SelectionDesc(DragableTree tree)
  {
    boolean messageExists;
    int nameIndex = 0;

    // Pick the first numbered default name not used by another selection rule.
    do
    {
      messageExists = false;
      nameIndex++;

      if(nameIndex > 1)
        m_Name = "Untitled Selection Rule (" + nameIndex + ")";

      for (SelectionCategory category: ((RootDesc) tree.getRoot()).getSelectionRoot())
        for (SelectionDesc selection: category)
          if (selection.getName().equals(m_Name))
            messageExists = true;
    }
    while(messageExists);
  }

  ///////////////////////////////////////////////////////////////////////////
  // XMLInterface stuff
  //

  public void writeXMLAttributes(XMLOutputStream os)
  {
    os.writeAttribute("name", m_Name);
    os.writeAttribute("tooltip", m_TooltipText);
  }

  public void readXMLAttributes(Attributes attrs)
  {
    m_Name = attrs.getValue("name");

    // A missing name falls back to "Untitled Clinical Condition", not to the default the
    // constructors use. The default tooltip is then built from whichever name results.
    if (m_Name == null)
      m_Name = "Untitled Clinical Condition";

    m_TooltipText = attrs.getValue("tooltip");

    if (m_TooltipText == null)
      m_TooltipText = "Undefined tooltip for '" + m_Name + "'";
  }

  public XMLInterface getXMLElement(int id)
  {
    if ((id >= 0) && (id < m_Expression.size()))
      return m_Expression.get(id);

    return null;
  }

  public void addXMLElement(int id, XMLInterface desc)
  {
    // id is ignored and each specifier is appended in arrival order, whereas the categories insert
    // at id.
    m_Expression.add((SelectionSpecifier) desc);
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
    return false;
  }

  public void remove(DragableTree tree, DragableNode desc)
  {
  }

  public void insert(DragableTree tree, DragableNode node, int index)
  {                     
  }

  public int getChildCount()
  {
    return 0;
  }

  public DragableNode getChildAt(DragableTree tree, int index)
  {
    return null;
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
    return false;
  }

  public DragableNode createClone(DragableTree tree)
  {
    return null;
  }

  public String cannotBeDeleted(DragableTree tree, DragableNode node)
  {
    // Compares the name exactly and case-sensitively with each menu's custom precondition, and
    // reports the first menu that matches by its ID and description.
    for (DentalMenuItem menu: ((RootDesc) tree.getRoot()).getMenuRoot())
      if (m_Name.equals(menu.getCustomPreconditon()))
        return "is referenced from menu " + menu.getID() + " '" + menu.getDescription() + "'";

    return null;
  }

  public Iterator<SelectionSpecifier> iterator()
  {
    return m_Expression.iterator();
  }
}
