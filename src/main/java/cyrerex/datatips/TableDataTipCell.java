package cyrerex.datatips;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JTable;

/**
 * A cell of a table.
 */
class TableDataTipCell extends DataTipCell {

	private final JTable m_Table;
	private final int m_Row;
	private final int m_Column;

	TableDataTipCell(JTable table, int row, int column) {
		m_Table = table;
		m_Row = row;
		m_Column = column;
	}

	@Override
	Rectangle getCellBounds() {
		// Without the spacing between cells.
		return m_Table.getCellRect(m_Row, m_Column, false);
	}

	@Override
	Component getRendererComponent() {
		// prepareRenderer applies the table's value, selection and focus state and any overrides
		// of it.
		return m_Table.prepareRenderer(m_Table.getCellRenderer(m_Row, m_Column), m_Row, m_Column);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TableDataTipCell)) {
			return false;
		}
		TableDataTipCell c = (TableDataTipCell) o;
		// The table is compared by identity.
		return c.m_Table == m_Table && c.m_Row == m_Row && c.m_Column == m_Column;
	}

	@Override
	public int hashCode() {
		return (System.identityHashCode(m_Table) * 31 + m_Row) * 31 + m_Column;
	}
}
