/*
 * Presents the rows currently visible in a JTree as the rows of a Swing table model. Column
 * metadata and cell values come from a TreeTableModel, keyed by the node shown at each row.
 * Because the row count follows the tree's visible rows, expanding or collapsing a branch changes
 * the rows, so both expansion and model events trigger a full table refresh. The adapter also
 * holds the sort column and direction for header icons, while the sorting itself is delegated to
 * the tree's model.
 */
package sytavio.txplan;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

import belsatec.uikit.RxTableModel;

import sytavio.txplan.datamodel.BaseTreeModel;

public class TreeTableModelAdapter extends AbstractTableModel {

	/**
	 * Supplies the row layout: row indexes are the tree's visible rows.
	 */
	JTree tree;

	TreeTableModel treeTableModel;

	protected int m_nSortCol = 0;
	// 0 = unsorted, 1 = ascending, 2 = descending
	protected int m_bSortAsc = 1;

	public TreeTableModelAdapter( TreeTableModel treeTableModel, JTree tree ) {
		this.tree = tree;
		this.treeTableModel = treeTableModel;

		tree.addTreeExpansionListener( new TreeExpansionListener() {
			public void treeExpanded( TreeExpansionEvent event ) {
				// Fired at once, since expansion changes which nodes occupy which rows.
				fireTableDataChanged();
			}

			public void treeCollapsed( TreeExpansionEvent event ) {
				fireTableDataChanged();
			}
		} );

		// Install a TreeModelListener that updates the table when the
		// tree changes.
		treeTableModel.addTreeModelListener( new TreeModelListener() {
			public void treeNodesChanged( TreeModelEvent e ) {
				// Deferred with invokeLater so every other listener of the same event runs before
				// the table re-reads rows from the tree.
				delayedFireTableDataChanged();
			}

			public void treeNodesInserted( TreeModelEvent e ) {
				delayedFireTableDataChanged();
			}

			public void treeNodesRemoved( TreeModelEvent e ) {
				delayedFireTableDataChanged();
			}

			public void treeStructureChanged( TreeModelEvent e ) {
				delayedFireTableDataChanged();
			}
		} );
	}

	// Wrappers, implementing TableModel interface.

	public int getColumnCount() {
		return treeTableModel.getColumnCount();
	}

	public String getColumnName( int column ) {
		return treeTableModel.getColumnName( column );
	}

	/**
	 * Requires the model to be a BaseTreeModel.
	 */
	public void setColumnName( int n, String s ) {
		( (BaseTreeModel) treeTableModel ).setColumnName( n, s );
	}

	public Class getColumnClass( int column ) {
		return treeTableModel.getColumnClass( column );
	}

	public int getRowCount() {
		return tree.getRowCount();
	}

	protected Object nodeForRow( int row ) {
		// Null for a row outside the tree's current visible range.
		TreePath treePath = tree.getPathForRow( row );
		if( treePath != null )
			return treePath.getLastPathComponent();
		else
			return null;
	}

	public Object getValueAt( int row, int column ) {
		return treeTableModel.getValueAt( nodeForRow( row ), column );
	}

	public boolean isCellEditable( int row, int column ) {
		return treeTableModel.isCellEditable( nodeForRow( row ), column );
	}

	public void setValueAt( Object value, int row, int column ) {
		// A row with no node is logged and ignored instead of being passed to the model.
		if( nodeForRow( row ) == null ) {
			System.out.println( "TreeTableModelAdapter:setValueAt:v:" + value + ":r:" + row + ":c:" + column + ":no node for row in tree" );
			return;
		}

		treeTableModel.setValueAt( value, nodeForRow( row ), column );
	}

	public Icon getColumnIcon( int column ) {
		// Only the sort column gets an icon: state 1 shows up, state 2 shows down, and state 0
		// shows none.
		if( column == m_nSortCol ) {
			switch( m_bSortAsc ) {
				case 1:
					return RxTableModel.COLUMN_UP;
				case 2:
					return RxTableModel.COLUMN_DOWN;
				default:
					return null;
			}
		}
		return null;
	}

	public int getSortCol() {
		return m_nSortCol;
	}

	public void setSortCol( int nSort ) {
		m_nSortCol = nSort;
	}

	public void toggleSortAsc() {
		// Cycles the state 1→2→0→1, that is ascending, descending, then unsorted.
		m_bSortAsc++;
		if( m_bSortAsc == 3 )
			m_bSortAsc = 0;
	}

	public boolean canSort() {
		// Requires the tree's model to be a DynamicTreeTableModel.
		return ( (DynamicTreeTableModel) tree.getModel() ).canSort();
	}

	protected void sortData() {
		( (DynamicTreeTableModel) tree.getModel() ).sortData( m_nSortCol, m_bSortAsc );
	}

	// fires the table change later on the event dispatch thread
	protected void delayedFireTableDataChanged() {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				fireTableDataChanged();
			}
		} );
	}

}
