package cyrerex.datatips;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * A row of a tree.
 */
class TreeDataTipCell extends DataTipCell {

	private final JTree m_Tree;
	private final int m_Row;

	TreeDataTipCell(JTree tree, int row) {
		m_Tree = tree;
		m_Row = row;
	}

	@Override
	Rectangle getCellBounds() {
		Rectangle r = m_Tree.getRowBounds(m_Row);
		// getRowBounds answers null for a row that is not shown.
		return r == null ? new Rectangle() : r;
	}

	@Override
	Component getRendererComponent() {
		// The node is looked up by row number at each call.
		TreePath path = m_Tree.getPathForRow(m_Row);
		Object value = path.getLastPathComponent();
		boolean leaf = m_Tree.getModel().isLeaf(value);
		// No focus, so the tip shows no focus border.
		return m_Tree.getCellRenderer().getTreeCellRendererComponent(m_Tree, value, m_Tree.isRowSelected(m_Row),
				m_Tree.isExpanded(m_Row), leaf, m_Row, false);
	}

	@Override
	public boolean equals(Object o) {
		// The tree is compared by identity.
		return o instanceof TreeDataTipCell && ((TreeDataTipCell) o).m_Tree == m_Tree
				&& ((TreeDataTipCell) o).m_Row == m_Row;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(m_Tree) * 31 + m_Row;
	}
}
