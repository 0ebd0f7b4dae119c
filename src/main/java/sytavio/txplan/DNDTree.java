package sytavio.txplan;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * A tree that drags and drops its nodes (through AbstractTreeTransferHandler) and scrolls on its
 * own while a drag is held near its visible edge.
 */
public class DNDTree extends JTree implements Autoscroll
{
	/** Width of the band along the visible edge in which a drag scrolls the tree */
	private static final int AUTOSCROLL_MARGIN = 12;

	/**
	 * Creates a tree on the given model.
	 */
	public DNDTree(TreeModel model)
	{
		super(model);
	}

	/**
	 * Returns a new empty root node for a tree.
	 */
	public static DefaultMutableTreeNode createTree()
	{
		return new DefaultMutableTreeNode();
	}

	/**
	 * Insets of the visible area in which autoscroll is done.
	 *
	 * @see Autoscroll#getAutoscrollInsets()
	 */
	public Insets getAutoscrollInsets()
	{
		Rectangle outer = getBounds();
		Rectangle inner = getParent() != null ? getParent().getBounds() : outer;
		// The visible part is taken from the parent's bounds (the viewport inside a scroll pane)
		// and put into the tree's own coordinates. The margin is then added on every side.
		return new Insets(inner.y - outer.y + AUTOSCROLL_MARGIN, inner.x - outer.x + AUTOSCROLL_MARGIN,
				outer.height - inner.height - inner.y + outer.y + AUTOSCROLL_MARGIN,
				outer.width - inner.width - inner.x + outer.x + AUTOSCROLL_MARGIN);
	}

	/**
	 * Scrolls one row up or down when the cursor is near the top or bottom of the visible area.
	 *
	 * @see Autoscroll#autoscroll(Point)
	 */
	public void autoscroll(Point cursorLocation)
	{
		int row = getClosestRowForLocation(cursorLocation.x, cursorLocation.y);
		// getClosestRowForLocation gives -1 when the tree shows no rows.
		if (row < 0)
		{
			return;
		}
		Rectangle visible = getVisibleRect();
		if (cursorLocation.y <= visible.y + AUTOSCROLL_MARGIN)
		{
			// The index stays in range: row 0 keeps the top row and the last row keeps the bottom
			// one.
			row = row > 0 ? row - 1 : 0;
		}
		else if (cursorLocation.y >= visible.y + visible.height - AUTOSCROLL_MARGIN)
		{
			row = row < getRowCount() - 1 ? row + 1 : row;
		}
		scrollRowToVisible(row);
	}
}
