package cyrerex.datatips;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * One cell of a table, list or tree under the pointer: where it lies in its component and the
 * renderer that paints it. Two cells are equal when they stand for the same place, so the tip is
 * rebuilt only when the pointer reaches another cell.
 */
abstract class DataTipCell {

	/** No cell under the pointer. */
	static final DataTipCell NONE = new DataTipCell() {
		// Not overridden by equals, so NONE is equal only to itself.
		@Override
		boolean isSet() {
			return false;
		}

		@Override
		Rectangle getCellBounds() {
			// An empty rectangle, so callers need no null check.
			return new Rectangle();
		}

		@Override
		Component getRendererComponent() {
			// Callers check for null before painting.
			return null;
		}
	};

	/** Whether this stands for a real cell. */
	boolean isSet() {
		return true;
	}

	/** Bounds of the cell in its component's coordinates. */
	abstract Rectangle getCellBounds();

	/** The renderer set up to paint the cell. */
	abstract Component getRendererComponent();
}
