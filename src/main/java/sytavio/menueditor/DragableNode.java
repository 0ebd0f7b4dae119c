/*
 * Contract for nodes of the drag-and-drop tree: child access and editing, whether a node may be
 * inserted or deleted, painting, text, icon, cloning and selection behaviour.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public interface DragableNode
{
	
	/**
	 * The implementations shown accept either a node instance or its Class.
	 */
	public boolean canInsert(Object node);
	
	public String cannotBeDeleted(DragableTree tree, DragableNode node);
	
	public void remove(DragableTree tree, DragableNode node);
	
	public void insert(DragableTree tree, DragableNode node, int index);
	
	public int getChildCount();
	
	public DragableNode getChildAt(DragableTree tree, int index);
	
	public boolean canHaveChildren();

	public boolean paintNode(DragableTree tree, Graphics2D g, 
							 Rectangle itemBounds, Rectangle clipBounds, 
							 int state, boolean selected);
	
	public String getNodeText();
	
	public Image getNodeIcon();
	
	public Object createClone(DragableTree tree);

	public boolean canBeSelected();
	
	public boolean isAlwaysVisible();
}
