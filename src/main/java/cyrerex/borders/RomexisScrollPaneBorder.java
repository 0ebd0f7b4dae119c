/*
 * Draws a one-pixel dark rectangle ending one pixel short of the right and bottom edges, then
 * highlight lines along those edges, with matching insets of 1 at top and left and 2 at bottom and
 * right.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.RomexisLookAndFeel;

public class RomexisScrollPaneBorder extends AbstractBorder implements UIResource {

	private static final Insets insets = new Insets(1, 1, 2, 2);

	@Override
	public void paintBorder(final Component cmp, final Graphics gin, final int x, final int y, final int width, final int height) {
		Graphics g = gin;
		// The translation is undone at the end so the caller's Graphics keeps its origin.
		g.translate(x, y);
		g.setColor(RomexisLookAndFeel.getControlDarkShadow());
		g.drawRect(0, 0, width - 2, height - 2);
		g.setColor(RomexisLookAndFeel.getControlHighlight());
		g.drawLine(width - 1, 1, width - 1, height - 1);
		g.drawLine(1, height - 1, width - 1, height - 1);
		g.translate(-x, -y);
	}

	@Override
	public Insets getBorderInsets(final Component cmp) {
		return insets;
	}
}
