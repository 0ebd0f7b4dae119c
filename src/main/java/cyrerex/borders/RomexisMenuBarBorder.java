package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.RomexisLookAndFeel;

/**
 * Border of menu bars: a shadow line under the bar.
 */
public class RomexisMenuBarBorder extends AbstractBorder implements UIResource {

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(RomexisLookAndFeel.getControlShadow());
		// The bottom pixel row, which lies in the bottom inset.
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// One pixel above and below; only the lower one is painted.
		insets.set(1, 0, 1, 0);
		return insets;
	}
}
