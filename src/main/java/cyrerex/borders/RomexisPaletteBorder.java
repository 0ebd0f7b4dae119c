package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.LAFConstants;

/**
 * Thin frame of palette (tool window) internal frames.
 */
public class RomexisPaletteBorder extends AbstractBorder implements UIResource {

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// With thickness 1 only the dark outline is drawn; the band colour paints no ring.
		RomexisInternalFrameBorder.paintFrame(g, x, y, w, h, LAFConstants.TAB_BLUE, 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// One pixel per side for the outline.
		insets.set(1, 1, 1, 1);
		return insets;
	}
}
