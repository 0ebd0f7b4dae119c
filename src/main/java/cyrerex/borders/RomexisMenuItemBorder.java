package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JMenuItem;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.LAFConstants;

/**
 * Border of menu items: an outline in the strong blue around the armed or selected item, nothing
 * otherwise.
 */
public class RomexisMenuItemBorder extends AbstractBorder implements UIResource {

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// Other components get no outline.
		if (c instanceof JMenuItem) {
			JMenuItem item = (JMenuItem) c;
			if (item.isArmed() || item.isSelected()) {
				g.setColor(LAFConstants.DARK_BLUE);
				// The outline fits inside the 2-pixel insets.
				g.drawRect(x, y, w - 1, h - 1);
			}
		}
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// The insets are kept while nothing is drawn, so an item does not shift when it becomes
		// armed.
		insets.set(2, 2, 2, 2);
		return insets;
	}
}
