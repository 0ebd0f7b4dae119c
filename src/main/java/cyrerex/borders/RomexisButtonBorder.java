package cyrerex.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Border of push buttons: raised, pressed while the button is armed, flat and grey when disabled.
 * Rollover buttons show the border only under the pointer.
 */
public class RomexisButtonBorder extends AbstractBorder implements UIResource {

	/**
	 * Room inside the border: 3 pixels above and below the label, 6 to the left and right.
	 */
	private static final Insets INSETS = new Insets(3, 6, 3, 6);

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Only for AbstractButton; any other component makes this cast throw ClassCastException.
		AbstractButton button = (AbstractButton) c;
		ButtonModel model = button.getModel();
		if (!c.isEnabled()) {
			RomexisBorderUtilities.drawDisabledBorder(g, x, y, width - 1, height - 1);
		} else if (model.isPressed() && model.isArmed()) {
			RomexisBorderUtilities.drawPressed3DBorder(g, x, y, width, height);
		} else if (!button.isRolloverEnabled() || model.isRollover()) {
			RomexisBorderUtilities.drawSimple3DBorder(g, x, y, width, height);
		}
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
