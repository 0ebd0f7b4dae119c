/*
 * Represents a named precondition rule with a tooltip and an ordered expression of
 * PreconditionSpecifier terms, which the logic editor edits as a whole list. In the tree it is a
 * leaf: it accepts no inserts and reports no children. The tree constructor gives it a name not
 * yet used by any rule in any category. Deletion is refused while a menu item names the rule as
 * its custom precondition.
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

public class PreconditionDesc implements Serializable, DragableNode, XMLInterface, Iterable<PreconditionSpecifier>
{
	private static String XML_NAME = "precondition-rule";
	private String m_Name = "Untitled Precondition Rule";
	private String m_TooltipText;
	private LinkedList<PreconditionSpecifier> m_Expression = new LinkedList<PreconditionSpecifier>();
	
	public String getName() { return m_Name;}
	public String getTooltipText() { return m_TooltipText;}
	
	public PreconditionDesc() { super();}
	
	public LinkedList<PreconditionSpecifier> getExpression() { return m_Expression;}

	/**
	 * Tries names until one is free: on the first pass count is 1 and the base name is kept, and
	 * if that name is taken the second pass gives "Untitled Precondition Rule (2)", then "(3)",
	 * and so on. The tree root must be a RootDesc.
	 */
	public PreconditionDesc(DragableTree t)
	{
		int count = 0;
		boolean again;
		do
		{
			again = false;
			if (++count > 1)
				m_Name = "Untitled Precondition Rule ("+count+")";
			
			Iterator it = ((RootDesc)t.getRoot()).getPreconditionRoot().iterator();
			for (; it.hasNext();)
			{
				for (PreconditionDesc d : (PreconditionCategory)it.next())
				{
					if (d.getName().equals(m_Name))
						again = true;
				}
			}
		}
		while (again);
	}


	
	@Override
	public void writeXMLAttributes(XMLOutputStream xos) {
		xos.writeAttribute("name", m_Name);
		xos.writeAttribute("tooltip", m_TooltipText);
	}


	@Override
	public void readXMLAttributes(Attributes attrs) {
		m_Name = attrs.getValue("name");
		// Missing attributes get defaults so that the name and tooltip are never null after a
		// load, and the tooltip default embeds the final name.
		if (m_Name == null)
			m_Name = "Untitled Clinical Condition";
		m_TooltipText = attrs.getValue("tooltip");
		if (m_TooltipText == null)
			m_TooltipText = "Undefined tooltip for '"+m_Name+"'";
	}


	@Override
	public XMLInterface getXMLElement(int index)
		{
			if (index >= 0 && index < m_Expression.size())
				return m_Expression.get(index);
			return null;
		}


	@Override
	public void addXMLElement(int index, XMLInterface e)
		{
			// The index is ignored; terms are appended in the order they arrive.
			m_Expression.add((PreconditionSpecifier)e);
		}

	@Override
	public boolean paintNode(DragableTree tree, Graphics2D gg, Rectangle bounds, Rectangle cr, int level, boolean selected) { return false;}


	@Override
	public String getNodeText() { return m_Name;}

	
	@Override
	public Image getNodeIcon() { return null;}
		
	@Override
	public boolean canInsert(Object typeorinstance)
	{
		// No node can be dropped onto a rule, so the empty insert and remove below are never
		// reached from a drop.
		return false;
	}
	
	
	@Override
	public void remove(DragableTree t, DragableNode n)
	{
	}
	
	@Override
	public void insert(DragableTree t, DragableNode n, int at)
	{
	}
	
	@Override
	public int getChildCount()
	{
		return 0;
	}
	
	
	@Override
	public DragableNode getChildAt(DragableTree t, int i) { return null;}
		
	@Override
	public boolean canBeSelected() { return true;}
	
	@Override
	public boolean isAlwaysVisible() { return false;}
	
	
	@Override 
	public boolean canHaveChildren() { return true;}
	
	@Override
	public DragableNode createClone(DragableTree t)
	{
		return null;
	}
	
	
	@Override
	public String cannotBeDeleted(DragableTree t, DragableNode n) {

		Iterable<DentalMenuItem> groups = ((RootDesc)t.getRoot()).getMenuRoot();
		for (DentalMenuItem g : groups)
		{
				// The rule's exact name is compared with each menu item's custom precondition, and
				// the first match supplies that item's ID and description for the message.
				if (m_Name.equals(g.getCustomPreconditon()))
				{
					return "is referenced from menu "+g.getID()+" '"+g.getDescription()+"'";
				}
		}
	return null;
	}

	@Override
	public Iterator iterator() { return m_Expression.iterator();}

	
	
}
