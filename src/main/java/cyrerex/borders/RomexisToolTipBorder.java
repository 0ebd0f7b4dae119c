package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.RomexisLookAndFeel;

/**
 * Border of tooltips: a dark line with a little room around the text.
 */
public class RomexisToolTipBorder extends AbstractBorder implements UIResource {

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(RomexisLookAndFeel.getControlDarkShadow());
		// The outline sits on the outermost pixels inside the insets.
		g.drawRect(x, y, w - 1, h - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// 3 pixels above and below, 4 left and right, so 2 or 3 blank pixels lie between the line
		// and the text.
		insets.set(3, 4, 3, 4);
		return insets;
	}
}
