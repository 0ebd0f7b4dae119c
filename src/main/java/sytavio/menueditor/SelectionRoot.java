/*
 * Root of the selection-rule tree. It keeps an ordered list of selection categories and serves two
 * roles: a node in the drag-and-drop tree editor, and the XML container whose child elements are
 * those categories. The editor callbacks accept only categories as children. Deleting the root
 * returns a refusal message, and cloning yields null. The XML side has no attributes of its own.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class SelectionRoot implements Serializable, DragableNode, XMLInterface, Iterable<SelectionCategory>
{
	private LinkedList<SelectionCategory> m_Categories = new LinkedList<SelectionCategory>();
	private static String XML_NAME = "selection-rule-root";

    @Override
    public Iterator<SelectionCategory> iterator(){
        return m_Categories.iterator();
    }

	/**
	 * Walks the categories in list order, then each category's items, and returns the first item
	 * whose name matches ignoring case, or null if none matches. For example, "Crown" finds an
	 * item named "CROWN".
	 */
	public SelectionDesc getSelection(String _Item)
	{
		for(SelectionCategory cat : this)
			for(SelectionDesc item : cat)
				if(_Item.equalsIgnoreCase(item.getName()))
					return item;
		return null;
	}

	@Override
	public void writeXMLAttributes(XMLOutputStream _OutputStream)
	{
	}

	@Override
	public void readXMLAttributes(Attributes _Attrs)
	{
	}

	@Override
	public XMLInterface getXMLElement(int _Idx)
	{
		// Out-of-range indexes yield null here, whereas getChildAt lets the list throw
		// IndexOutOfBoundsException.
		return (_Idx >= 0 && _Idx < m_Categories.size() ? (XMLInterface)m_Categories.get(_Idx) : null);
	}

	@Override
	public void addXMLElement(int _Idx, XMLInterface _Element)
	{
		// Any element that is not a SelectionCategory fails the cast with ClassCastException.
		m_Categories.add(_Idx, (SelectionCategory)_Element);
	}

	@Override
	public boolean paintNode(DragableTree _Tree, Graphics2D _G2D, Rectangle _DrawRect
		, Rectangle _MaxSizeRect, int _Level, boolean _Low)
	{
		return false;
	}

	@Override
	public String getNodeText()
	{
		return "Selection Rules";
	}

	@Override
	public Image getNodeIcon()
	{
		return null;
	}

	@Override
	public boolean canInsert(Object _Obj)
	{
		// Accepts either a Class or an instance. The comparison is exact, so subclasses of
		// SelectionCategory are refused.
		if(!(_Obj instanceof Class))
			_Obj = _Obj.getClass();
		return _Obj.equals(SelectionCategory.class);
	}

	@Override
	public void remove(DragableTree _Tree, DragableNode _Node)
	{
		// Removal matches by equals and takes only the first occurrence. A node that is not
		// present leaves the list unchanged.
		m_Categories.remove(_Node);
	}

	@Override
	public void insert(DragableTree _Tree, DragableNode _Node, int _Idx)
	{
		m_Categories.add(_Idx, (SelectionCategory)_Node);
	}

	@Override
	public int getChildCount()
	{
		return m_Categories.size();
	}

	@Override
	public boolean canBeSelected()
	{
		return true;
	}

	@Override
	public DragableNode getChildAt(DragableTree _Tree, int _Idx)
	{
		return m_Categories.get(_Idx);
	}

	@Override
	public boolean isAlwaysVisible()
	{
		return false;
	}

	@Override
	public boolean canHaveChildren()
	{
		return true;
	}

	@Override
	public String cannotBeDeleted(DragableTree _Tree, DragableNode _Node)
	{
		return "Selection Root cannot be deleted";
	}

	@Override
	public DragableNode createClone(DragableTree _Tree)
	{
		return null;
	}
}
