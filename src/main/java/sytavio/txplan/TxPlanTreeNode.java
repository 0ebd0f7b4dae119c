/*
 * Named container node for the draggable tree, holding its children in insertion order. It allows
 * children and selection, but canInsert refuses every object. It draws nothing itself, has no icon
 * or clone, and returning null from cannotBeDeleted gives no reason to block deletion.
 */
package sytavio.txplan;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.LinkedList;

import sytavio.menueditor.DragableNode;
import sytavio.menueditor.DragableTree;

public class TxPlanTreeNode implements DragableNode {
	private String m_Name;
	private LinkedList<DragableNode> m_Children = new LinkedList<DragableNode>();

	public TxPlanTreeNode( String name ) {
		m_Name = name;
	}

	@Override
	public boolean canInsert( Object t ) {
		return false;
	}

	@Override
	public void remove( DragableTree tree, DragableNode node ) {
		// Removes the first child equal to node; does nothing if it is absent.
		m_Children.remove( node );
	}

	@Override
	public void insert( DragableTree tree, DragableNode node, int idx ) {
		// idx must be within 0..getChildCount(), or LinkedList throws IndexOutOfBoundsException.
		m_Children.add( idx, node );
	}

	@Override
	public int getChildCount() {
		return m_Children.size();
	}

	@Override
	public DragableNode getChildAt( DragableTree tree, int idx ) {
		return m_Children.get( idx );
	}

	@Override
	public boolean canHaveChildren() {
		return true;
	}

	@Override
	public boolean paintNode( DragableTree tree, Graphics2D g, Rectangle bounds, Rectangle textBounds, int row, boolean isSelected ) {
		return false;
	}

	@Override
	public String getNodeText() {
		return m_Name;
	}

	@Override
	public Image getNodeIcon() {
		return null;
	}

	@Override
	public Object createClone( DragableTree tree ) {
		return null;
	}

	@Override
	public boolean canBeSelected() {
		return true;
	}

	@Override
	public boolean isAlwaysVisible() {
		return false;
	}

	@Override
	public String cannotBeDeleted( DragableTree tree, DragableNode node ) {
		return null;
	}
}
