/*
 * Paints a dotted grip on floatable toolbars and reserves room for it in the insets, on the left
 * of horizontal bars and at the top of vertical ones.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class RomexisToolBarBorder extends AbstractBorder implements UIResource, SwingConstants {

	/**
	 * Created on first paint as a 5 by 5 area and resized on every paint, so a single instance
	 * serves toolbars of any size.
	 */
	protected RomexisDots dots = null;

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

		if (dots == null)
			dots = new RomexisDots(5, 5);

		boolean isHorizontal =
				((JToolBar) c).getOrientation() == SwingConstants.HORIZONTAL;

		g.translate(x, y);
		// Non-floatable toolbars get no grip, only the 3-pixel insets.
		if (((JToolBar) c).isFloatable()) {
			if (((JToolBar) c).getOrientation() == HORIZONTAL) {
				// The grip is 5 pixels wide and the bar's height minus 4 tall; in right-to-left
				// orientation it moves to width - 12, near the right edge.
				dots.setDotsArea(5, c.getSize().height - 4);
				if (c.getComponentOrientation().isLeftToRight()) {
					dots.paintIcon(c, g, 2, 2);
				} else {
					dots.paintIcon(c, g, c.getBounds().width - 12, 2);
				}
			} else {
				dots.setDotsArea(c.getSize().width - 4, 5);
				dots.paintIcon(c, g, 2, 2);
			}
		}
		g.translate(-x, -y);
	}

	public Insets getBorderInsets(Component c) {
		// A fresh Insets is created on each call, so callers may change it. Floatable bars get 8
		// on the grip side, giving (3,8,3,3) for a horizontal bar.
		Insets insets = new Insets(3, 3, 3, 3);

		if (((JToolBar) c).isFloatable()) {
			if (((JToolBar) c).getOrientation() == HORIZONTAL) {
				insets.left = 8;
			} else {
				insets.top = 8;
			}
		}

		return insets;
	}

}
