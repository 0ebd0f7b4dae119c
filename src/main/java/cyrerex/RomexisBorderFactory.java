package cyrerex;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import belsatec.uikit.RoundedBorder;

/**
 * Borders the look and feel puts on its components outside the defaults table.
 */
public class RomexisBorderFactory {

	private static final Color ROUNDED_LINE = new Color(150, 160, 176);

	private RomexisBorderFactory() {
	}

	/**
	 * A thin rounded line with a little room inside, as used on combo boxes and their buttons.
	 */
	public static Border createRoundedBorder() {
		// The outer rounded line surrounds an empty inset of 1 pixel above and below and 3 pixels
		// on each side.
		return BorderFactory.createCompoundBorder(RoundedBorder.createRoundedBorder(8, 1.0f, ROUNDED_LINE),
				BorderFactory.createEmptyBorder(1, 3, 1, 3));
	}
}
