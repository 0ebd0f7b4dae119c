package sytavio.txplan;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree table models: keeps the root and the tree model listeners, fires the tree
 * model events and gives the defaults of a read-only model without sorting. Subclasses give the
 * children and the column data.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
	/** The root node of the tree */
	protected Object root;

	/** The registered TreeModelListeners */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Creates a model without root; a subclass gives it through getRoot or sets root.
	 */
	public AbstractTreeTableModel()
	{
	}

	/**
	 * Creates a model with the given root.
	 */
	public AbstractTreeTableModel(Object root)
	{
		this.root = root;
	}

	public Object getRoot()
	{
		return root;
	}

	/**
	 * Sets the root node; a model that is its own root passes itself.
	 */
	public void setRoot(Object root)
	{
		this.root = root;
	}

	/**
	 * A node without children is a leaf.
	 */
	public boolean isLeaf(Object node)
	{
		// Only the child count decides, so a node whose children list is empty shows as a leaf.
		return getChildCount(node) == 0;
	}

	/**
	 * Edits through the tree are ignored by default.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	/**
	 * Returns the index of child in parent, -1 if it is not a child of parent.
	 */
	public int getIndexOfChild(Object parent, Object child)
	{
		// Children are compared with equals, so the index of the first equal child is returned.
		for (int i = 0; i < getChildCount(parent); i++)
		{
			if (getChild(parent, i).equals(child))
			{
				return i;
			}
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		listenerList.remove(TreeModelListener.class, l);
	}

	/**
	 * Tells the listeners that the given children of the node at path have changed.
	 */
	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		// EventListenerList stores class and listener as pairs, so the listener sits at i + 1.
		// Walking from the end tells the last added listener first. The event is built only once a
		// matching listener is found, and then shared by all of them.
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener)listeners[i + 1]).treeNodesChanged(e);
			}
		}
	}

	/**
	 * Tells the listeners that the given children were inserted under the node at path.
	 */
	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		// Same pair walk and shared event as fireTreeNodesChanged.
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener)listeners[i + 1]).treeNodesInserted(e);
			}
		}
	}

	/**
	 * Tells the listeners that the given children were removed from the node at path.
	 */
	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		// Same pair walk and shared event as fireTreeNodesChanged.
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener)listeners[i + 1]).treeNodesRemoved(e);
			}
		}
	}

	/**
	 * Tells the listeners that the structure below the node at path has changed.
	 */
	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		// Same pair walk and shared event as fireTreeNodesChanged.
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener)listeners[i + 1]).treeStructureChanged(e);
			}
		}
	}

	/**
	 * The tree column holds the tree itself; the other columns hold plain objects.
	 */
	public Class getColumnClass(int column)
	{
		return Object.class;
	}

	/**
	 * Only the tree column is editable by default, so that the tree gets the mouse events.
	 */
	public boolean isCellEditable(Object node, int column)
	{
		// A subclass marks its tree column by returning TreeTableModel.class from getColumnClass.
		// With the default Object.class no column is editable.
		return getColumnClass(column) == TreeTableModel.class;
	}

	public void setValueAt(Object aValue, Object node, int column)
	{
	}

	/**
	 * Returns true if the model can sort its rows; false by default.
	 */
	public boolean canSort()
	{
		return false;
	}

	/**
	 * Sorts the rows by the given column and direction; a model that cannot sort does nothing.
	 */
	public void sortData(int column, int direction)
	{
	}
}
