/*
 * Chooses between pressed, raised and disabled 3D outlines for a toggle button based on its
 * ButtonModel state, leaving some states with no border at all.
 */
package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class RomexisToggleButtonBorder extends RomexisButtonBorder {
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// The cast throws ClassCastException if the border is put on anything other than a
		// JToggleButton.
		JToggleButton button = (JToggleButton)c;
		ButtonModel model = button.getModel();

		if ( c.isEnabled() ) {
			// A pressed and armed button with rollover enabled shows the pressed outline only
			// while the pointer is over it.
			if (model.isPressed() && model.isArmed() ) { 
				if (button.isRolloverEnabled()) {
					if (model.isRollover()) {
						RomexisBorderUtilities.drawPressed3DBorder(g, x, y, width, height);
					}
				} else {
					RomexisBorderUtilities.drawPressed3DBorder(g, x, y, width, height);
				}
			} else if ( model.isSelected() ) {
				RomexisBorderUtilities.drawPressed3DBorder(g, x, y, width, height);
			} else if ( button.isRolloverEnabled() ) {
				if (model.isRollover()) {
					RomexisBorderUtilities.drawSimple3DBorder(g, x, y, width, height);
				}
			} else {
				RomexisBorderUtilities.drawSimple3DBorder(g, x, y, width, height);
			}
		} else if ( button.isRolloverEnabled() ) {
			RomexisBorderUtilities.drawDisabledBorder(g, x, y, width - 1, height - 1);
		}
	}
}
