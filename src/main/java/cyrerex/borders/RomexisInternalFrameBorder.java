package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JInternalFrame;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * Frame of internal frames: a dark outline around a band in the frame colour, blue while the
 * frame is selected.
 */
public class RomexisInternalFrameBorder extends AbstractBorder implements UIResource {

	/**
	 * Four pixels on each side: the one-pixel outline and three rings of the band inside it.
	 */
	private static final Insets INSETS = new Insets(4, 4, 4, 4);

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// Components that are not internal frames always get the unselected colour.
		boolean selected = c instanceof JInternalFrame && ((JInternalFrame) c).isSelected();
		Color band = selected ? LAFConstants.BACKGROUND : LAFConstants.DIALOG_BOT;
		paintFrame(g, x, y, w, h, band, INSETS.top);
	}

	/**
	 * Fills a band of the given thickness around the edge and outlines it.
	 */
	static void paintFrame(Graphics g, int x, int y, int w, int h, Color band, int thickness) {
		g.setColor(band);
		// Ring 0 is left to the outline drawn below; thickness 4 gives rings 1 to 3, thickness 1
		// gives no ring.
		for (int i = 1; i < thickness; i++) {
			// drawRect covers width + 1 pixels, so ring i spans x + i to x + w - 1 - i.
			g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
		}
		// The outline goes last so it lies over the band.
		g.setColor(RomexisLookAndFeel.getControlDarkShadow());
		g.drawRect(x, y, w - 1, h - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(INSETS.top, INSETS.left, INSETS.bottom, INSETS.right);
		return insets;
	}
}
