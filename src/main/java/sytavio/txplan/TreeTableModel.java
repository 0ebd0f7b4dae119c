package sytavio.txplan;

import javax.swing.tree.TreeModel;

/**
 * A tree model that also supplies column data, so one model can drive both the tree and the table
 * columns.
 */
public interface TreeTableModel extends TreeModel {
	/**
	 * Set the table.
	 */
	void setTreeTable( JTreeTable treeTable );

	/**
	 * Returns the table.
	 */
	JTreeTable getTreeTable();

	/**
	 * Returns the number of columns in the model.
	 */
	public int getColumnCount();

	/**
	 * Returns the name for a particular column.
	 */
	public String getColumnName( int column );

	/**
	 * Returns the class for the particular column.
	 */
	public Class getColumnClass( int column );

	/**
	 * Returns the value for the node at <code>column / nodeObject</code>.
	 */
	public Object getValueAt( Object node, int column );

	/**
	 * Indicates whether the the value for node at <code>column</code> can be altered.
	 */
	public boolean isCellEditable( Object node, int column );

	/**
	 * Sets the value for node <code>node</code> at <code>column</code>.
	 */
	public void setValueAt( Object value, Object node, int column );
}
