/*
 * Abstract base for menu-editor nodes: a name, a parent link, a hidden flag, three visibility
 * flags and an ordered child list. It edits the drag tree and reads and writes these fields as XML
 * attributes. It builds Swing components by walking children through createChildren, which filters
 * each child by menu mode before calling its createComponent. The pre-write, post-read and
 * old-format hooks recurse into children so subclasses can override them per node.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.LinkedList;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;
import sytavio.ui.DentalRecord;

public abstract class Descriptor implements Serializable , DragableNode ,XMLInterface
{
	private static final long serialVersionUID = 2L;

	protected String					m_Name 			= "";
 	/**
 	 * Set only by addXMLElement; add and insert leave it unchanged.
 	 */
 	protected Descriptor				m_Parent;
 	
	/**
	 * Hidden descriptors are skipped by createChildren in every mode.
	 */
	public boolean						m_Hidden;
 	
 	// filtering
	public boolean						m_ShowInProgress	= true;
	/**
	 * These flags and m_ShowInProgress are read by createChildren: progress mode uses
	 * m_ShowInProgress, high-level menus m_ShowInHighLevel, other menus m_ShowInLowLevel.
	 */
	public boolean 						m_ShowInHighLevel 	= false;
	public boolean 						m_ShowInLowLevel	= true;
	
	public LinkedList<DragableNode>		m_Children			= new LinkedList<DragableNode>();

	@Override
	public boolean canBeSelected()
	{
		return true;
	}

	@Override
	public boolean isAlwaysVisible()
	{
		return false;
	}

	public Descriptor()
	{
	}

	public Descriptor(String name, DragableNode ... nodes)
	{
		m_Name = name;
		for (int index = 0; index < nodes.length; index++)
			add(nodes[index]);
	}

	@Override
	public DragableNode createClone(DragableTree tree)
	{
		// Returns null if cloning is refused. Children are cloned recursively, so the copy shares
		// no child lists with the original.
		Descriptor clone = null;
		try {
			// Object.clone copies every field, m_Parent included, so the copy and each cloned
			// child keep the parent reference of their source.
			clone = (Descriptor) super.clone();
			clone.m_Children = new LinkedList<DragableNode>();
			for (DragableNode child : m_Children)
				clone.m_Children.add((DragableNode) child.createClone(tree));
		}
		catch (CloneNotSupportedException exception) {
		}
		return clone;
	}

	@Override
	public boolean canHaveChildren()
	{
		// True only once children exist, so an empty descriptor reports it cannot have children.
		return m_Children.size() > 0;
	}

	@Override
	public String toString()
	{
		return m_Name;
	}

	@Override
	public boolean paintNode(DragableTree tree, Graphics2D g, Rectangle itemBounds, Rectangle clipBounds, int state, boolean selected) 
	{
		return false;
	}

	@Override
	public String getNodeText()
	{
		return m_Name;
	}

	@Override
	public Image getNodeIcon()
	{
		return null;
	}

	@Override
	public boolean canInsert(Object item)
	{
		return false;
	}

	@Override
	public void remove(DragableTree tree, DragableNode node)
	{
		m_Children.remove(node);
	}

	public void add(DragableNode node)
	{
		// contains uses equals, so a second equal node is refused with IllegalArgumentException.
		if (m_Children.contains(node) == false)
			m_Children.add(node);
		else
			throw new IllegalArgumentException("Can't insert child twice.");
	}

	@Override
	public void insert(DragableTree tree, DragableNode node, int index)
	{
		// Same duplicate rule as add; index must lie in 0..size or LinkedList throws.
		if (m_Children.contains(node) == false)
			m_Children.add(index, node);
		else
			throw new IllegalArgumentException("Can't insert child twice.");
	}

	@Override
	public int getChildCount()
	{
		return m_Children.size();
	}

	@Override
	public DragableNode getChildAt(DragableTree tree, int index)
	{
		return m_Children.get(index);
	}

	public boolean contains(DragableTree tree, DragableNode node)
	{
		return m_Children.contains(node);
	}

	/**
	 * Children components for any component follow similar
	 * filtering scheme. This function considerably reduces
	 * redundant code.
	 */
	protected final void createChildren(DentalRecord 	record, 
										Descriptor 		owner, 
			 							JComponent 		container,
			 							boolean			isMenu,
			 							boolean			isMenuHT,
			 							boolean			isMenuPX,
			 							boolean			isMenuLT)
	{
		// Each built child gets this descriptor as owner, not the owner argument. Example: with
		// isMenu and isMenuHT true, a child with the default m_ShowInHighLevel false is skipped;
		// HT is tested before LT, so it wins when both are set.
		for (int i = 0; i < getChildCount(); i++)
		{
			// Every child must be a Descriptor or the cast fails.
			Descriptor child = (Descriptor) getChildAt(null, i);
			
			if 	(child.m_Hidden) continue;
			
			// Outside menus only progress mode filters; otherwise every child that is not hidden
			// is built.
			if 	(isMenu) {
				if 	(isMenuHT) {
					if 	(child.m_ShowInHighLevel)
						child.createComponent(record, this, container, isMenu, isMenuHT, isMenuPX, isMenuLT);
				}
				else if (isMenuLT) {
					if 	(child.m_ShowInLowLevel)
						child.createComponent(record, this, container, isMenu, isMenuHT, isMenuPX, isMenuLT);
				}
				else
					if 	(child.m_ShowInLowLevel)
						child.createComponent(record, this, container, isMenu, isMenuHT, isMenuPX, isMenuLT);
			}
			else {
				if 	(isMenuPX) {
					if 	(child.m_ShowInProgress)
						child.createComponent(record, this, container, isMenu, isMenuHT, isMenuPX, isMenuLT);
				}
				else
					child.createComponent(record, this, container, isMenu, isMenuHT, isMenuPX, isMenuLT);
			}
		}
	}
	
	/**
	 * Does nothing here; subclasses add their own component to container.
	 */
	public void createComponent(DentalRecord 	record,
								Descriptor 		owner, 
								JComponent 		container,
								boolean			isMenu,
								boolean			isMenuHT,
								boolean			isMenuPX,
								boolean			isMenuLT)
	{
	}
	
	/**
	 * Forwards the post-read processing of old-format data
	 * to the descriptor and menu item children.
	 */
	public void oldPostReadProcess(RootDesc rootDesc)
	{
		// Only Descriptor and DentalMenuItem children are forwarded; other types are skipped.
		for (int index = 0; index < m_Children.size(); index++) {
			if (m_Children.get(index) instanceof Descriptor)
				((Descriptor) m_Children.get(index)).oldPostReadProcess(rootDesc);
			
			if (m_Children.get(index) instanceof DentalMenuItem)
				((DentalMenuItem) m_Children.get(index)).oldPostReadProcess(rootDesc);
		}
	}

	/**
	 * Descriptors may need to modify their actual name and texts
	 * before being written to the file.
	 */
	public void preWriteProcessing(RootDesc rootDesc)
	{
		/**
		 * Forward:
		 */
		for (DragableNode child : m_Children) {
			if (child instanceof Descriptor) {
				((Descriptor) child).preWriteProcessing(rootDesc);
			}
		}
	}
	
	/**
	 * Descriptors may need to modify their actual name and texts
	 * after being read from the file.
	 */
	public void postReadProcessing(RootDesc rootDesc)
	{
		/**
		 * Forward:
		 */
		for (DragableNode child : m_Children) {
			if (child instanceof Descriptor) {
				((Descriptor) child).postReadProcessing(rootDesc);
			}
		}
	}

	@Override
	public XMLInterface getXMLElement(int index)
	{
		// An out-of-range index gives null; a child that is not an XMLInterface fails the cast.
		return (XMLInterface) (0 <= index && index < m_Children.size() ? m_Children.get(index) : null);
	}

	@Override
	public void addXMLElement(int index, XMLInterface element)
	{
		// The index is ignored and the element appended; it must be a Descriptor, and its parent
		// is set here.
		m_Children.add((DragableNode)element);
		((Descriptor)element).m_Parent = this;
	}

	@Override
	public void writeXMLAttributes(XMLOutputStream stream)
	{
		stream.writeAttribute("name", 		m_Name);
		stream.writeAttribute("hidden", 	m_Hidden);
		stream.writeAttribute("showpx", 	m_ShowInProgress);
		stream.writeAttribute("showhtx", 	m_ShowInHighLevel);
		stream.writeAttribute("showltx", 	m_ShowInLowLevel);
	}

	@Override
	public void readXMLAttributes(Attributes attributes)
	{
		// A missing name attribute leaves m_Name null.
		m_Name 				= attributes.getValue("name");
		// Any value but "true", including a missing one, reads as false.
		m_Hidden 			= "true".equals(attributes.getValue("hidden"));
		
		//a missing attribute keeps the default value
		String showpx		= attributes.getValue("showpx");
		if (showpx != null){
			m_ShowInProgress	= "true".equals(showpx);
		}
		// Unlike showpx and showltx, a missing showhtx resets the flag to false.
		m_ShowInHighLevel	= "true".equals(attributes.getValue("showhtx"));
		
		String showltx		= attributes.getValue("showltx");
		if (showltx != null){
			m_ShowInLowLevel	= "true".equals(showltx);
		}
		
		
	}

	/**
	 * Null unless set by addXMLElement.
	 */
	public Descriptor getParent()
	{
		return m_Parent;
	}
}
