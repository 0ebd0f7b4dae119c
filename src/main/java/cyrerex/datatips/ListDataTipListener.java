package cyrerex.datatips;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Finds the list item under the pointer.
 */
class ListDataTipListener extends DataTipListener {

	@Override
	@SuppressWarnings("unchecked")
	DataTipCell getCell(JComponent c, Point p) {
		JList<Object> list = (JList<Object>) c;
		// -1 for an empty list.
		int index = list.locationToIndex(p);
		// locationToIndex answers the nearest item, so the point must lie in its bounds
		Rectangle r = index < 0 ? null : list.getCellBounds(index, index);
		if (r == null || !r.contains(p)) {
			return DataTipCell.NONE;
		}
		return new ListDataTipCell(list, index);
	}
}
