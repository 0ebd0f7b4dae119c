package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import cyrerex.LAFConstants;

/**
 * Frame of option dialogs shown as internal frames: a band in the dialog's top colour.
 */
public class RomexisOptionDialogBorder extends AbstractBorder implements UIResource {

	/**
	 * Outline plus two rings of the band.
	 */
	private static final int THICKNESS = 3;

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		RomexisInternalFrameBorder.paintFrame(g, x, y, w, h, LAFConstants.DIALOG_TOP, THICKNESS);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// The insets equal the painted thickness, so the contents start right inside the band.
		insets.set(THICKNESS, THICKNESS, THICKNESS, THICKNESS);
		return insets;
	}
}
