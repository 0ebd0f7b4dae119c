package cyrerex.datatips;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Finds the table cell under the pointer.
 */
class TableDataTipListener extends DataTipListener {

	@Override
	DataTipCell getCell(JComponent c, Point p) {
		JTable table = (JTable) c;
		int row = table.rowAtPoint(p);
		int column = table.columnAtPoint(p);
		// -1 when the point lies outside the rows or columns, for example below the last row.
		if (row < 0 || column < 0) {
			return DataTipCell.NONE;
		}
		return new TableDataTipCell(table, row, column);
	}
}
