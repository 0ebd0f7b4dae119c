/*
 * Paints a one-pixel raised edge around table header cells, with light top and left lines and dark
 * right and bottom lines taken from the Metal theme.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A simple border for the JTable header.
 */

public class RomexisTableHeaderBorder extends AbstractBorder {
	
	/**
	 * The same Insets object is returned to every caller, so changing it changes the spacing of
	 * every header that uses this border; the right inset is 10 instead of 12.
	 */
	protected Insets insets = new Insets(12, 12, 12, 10);

	public void paintBorder(Component c, Graphics g, int x, int y, 
							int width, int height) {
		// Translating lets the lines be drawn from (0,0); the matching translate at the end
		// restores the caller's origin.
		g.translate(x, y);

		g.setColor( MetalLookAndFeel.getControlDarkShadow() );
		g.drawLine(width - 1, 0,  width - 1, height - 1);  //right
		g.drawLine(1, height - 1, width - 1, height - 1);  //bottom

		g.setColor( MetalLookAndFeel.getControlHighlight() );
		g.drawLine(0, 0, width - 2, 0);  //top
		g.drawLine(0, 0, 0, height - 2); //left
		
	    g.translate( -x, -y);
	}
	
	public Insets getBorderInsets(Component c) {
		return insets;
	}
	
}
