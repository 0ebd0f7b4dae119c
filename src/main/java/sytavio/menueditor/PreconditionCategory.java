/*
 * Groups precondition rules under one name in the editor tree and keeps them in an ordered list.
 * That list is reached through iteration, tree child access and XML child access alike. Only
 * PreconditionDesc nodes can be inserted, and both XML loading and tree insertion place them at a
 * given index. The deletion check asks each rule in turn and returns the first objection.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class PreconditionCategory implements Serializable, DragableNode, XMLInterface, Iterable<PreconditionDesc>
{
	private static String XML_NAME = "precondition-rule-category";
	private String m_Name;
	private LinkedList<PreconditionDesc> m_Preconditions = new LinkedList<PreconditionDesc>();
	
	public PreconditionCategory()
	{
		super();
		m_Name = "Untitled";
	}


	@Override
	public Iterator<PreconditionDesc> iterator() { return m_Preconditions.iterator();}

	@Override
	public void writeXMLAttributes(XMLOutputStream xos) {
		xos.writeAttribute("name", m_Name);
	}


	@Override
	public void readXMLAttributes(Attributes attrs) {
		m_Name = attrs.getValue("name");
	}


	@Override
	public XMLInterface getXMLElement(int index) {
		if (index >= 0 && index < m_Preconditions.size())
			return m_Preconditions.get(index);
		return null;
	}


	@Override
	public void addXMLElement(int index, XMLInterface e)
	{
			// LinkedList.add throws when index is greater than the current size, so the XML reader
			// must supply indexes from 0 upward in order.
			m_Preconditions.add(index,(PreconditionDesc)e);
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
		if (!(typeorinstance instanceof Class)) typeorinstance = typeorinstance.getClass();
		return typeorinstance.equals(PreconditionDesc.class);
	}
	
	
	@Override
	public void remove(DragableTree t, DragableNode n)
	{
		// Removal matches by equals and does nothing if the node is not in the list.
		m_Preconditions.remove(n);
	}
	
	@Override
	public void insert(DragableTree t, DragableNode n, int at)
	{
		m_Preconditions.add(at, (PreconditionDesc)n);
	}
	
	@Override
	public int getChildCount()
	{
		return m_Preconditions.size();
	}
	
	
	/**
	 * There is no range check here, so an index outside 0..size-1 throws from LinkedList.get.
	 */
	@Override
	public DragableNode getChildAt(DragableTree t, int i) { return (DragableNode) m_Preconditions.get(i); }
	
	@Override
	public boolean canBeSelected() { return true;}
	
	@Override
	public boolean isAlwaysVisible() { return false;}
	
	
	@Override 
	public boolean canHaveChildren() { return true;}
	
	
	@Override
	public DragableNode createClone(DragableTree t)
	{
		// Cloning is not supported; null is returned.
		return null;
	}


	@Override
	public String cannotBeDeleted(DragableTree t, DragableNode n) {
		// The node n is passed down unchanged and each rule tests its own references; the first
		// non-null message is returned, and null means the category may be deleted.
		for (PreconditionDesc s : m_Preconditions)
		{
			String error = s.cannotBeDeleted(t,n);
			if (error != null) return error;
		}
		return null;
	}
	
	
}
