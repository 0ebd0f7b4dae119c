/*
 * Picks one of four drawing routines from RomexisBorderUtilities by the component's type, enabled
 * state and editability, with 4-pixel insets on every side.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * The border used for text components. Text components that are
 * disabled or not editable are drawn in a disabled manner.
 */
public class RomexisTextFieldBorder extends AbstractBorder implements UIResource {
	/**
	 * Static and shared by all instances, so callers must not modify the returned insets.
	 */
	private static final Insets insets = new Insets(4, 4, 4, 4);
	
	public Insets getBorderInsets(Component c) { 
		return insets;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Components that are not text components only check the enabled state: enabled ones get
		// the pressed 3D field look, others the disabled one.
		if ( ! (c instanceof JTextComponent) ) {
			if ( c.isEnabled() ) {
				RomexisBorderUtilities.drawPressed3DFieldBorder(g, x, y, width, height);				
			} else {
				RomexisBorderUtilities.drawDisabledBorder(g, x, y, width, height);
			}
			return;
		}
		
		// A text component needs to be both enabled and editable for the normal look; an enabled
		// read-only field is drawn as disabled.
		if ( c.isEnabled() && ((JTextComponent)c).isEditable() ) {
			RomexisBorderUtilities.drawDefaultTextFieldBorder(c, g, x, y, width, height);
		} else {
			RomexisBorderUtilities.drawDefaultTextFieldBorderDisabled(c, g, x, y, width, height);
		}
	}
}
