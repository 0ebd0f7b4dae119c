/*
 * Stand-in for the L2FProd common components' font chooser model (not served by any reachable
 * registry): the font families of the local graphics environment and the usual point sizes.
 */
package com.l2fprod.common.swing;

import java.awt.GraphicsEnvironment;

/**
 * The fonts and sizes a {@link JFontChooser} offers.
 */
public class DefaultFontChooserModel {

	private static final int[] SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 28, 32, 36, 48, 72 };

	/** The installed font family names. */
	public String[] getFontFamilies() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	/** The point sizes offered. */
	public int[] getDefaultSizes() {
		return SIZES.clone();
	}
}
