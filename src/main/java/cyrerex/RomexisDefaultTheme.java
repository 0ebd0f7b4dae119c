package cyrerex;

import java.awt.Color;
import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The default Metal theme of the look and feel: blue primaries and grey-blue secondaries from
 * {@link LAFConstants}, the look and feel's shared font for controls and text, and the colours
 * of the reflections painted over bar gradients.
 */
public class RomexisDefaultTheme extends DefaultMetalTheme {

	/**
	 * Primaries and the third secondary follow the shared palette. Secondaries 1 and 2 are the
	 * theme's own greys.
	 */
	private static final ColorUIResource PRIMARY1 = new ColorUIResource(LAFConstants.DARK_BLUE);
	private static final ColorUIResource PRIMARY2 = new ColorUIResource(LAFConstants.BACKGROUND);
	private static final ColorUIResource PRIMARY3 = new ColorUIResource(LAFConstants.TAB_BLUE);
	private static final ColorUIResource SECONDARY1 = new ColorUIResource(122, 130, 144);
	private static final ColorUIResource SECONDARY2 = new ColorUIResource(184, 192, 204);
	private static final ColorUIResource SECONDARY3 = new ColorUIResource(LAFConstants.DIALOG_BOT);

	/**
	 * This is a ColorUIResource, so a component property set from it still counts as supplied by
	 * the look and feel.
	 */
	private final Color m_PressedBackground = new ColorUIResource(196, 212, 232);
	/**
	 * These overlays are painted with alpha. 86/255 is about 34% white, 32/255 about 13% black,
	 * and the translucent variants about 16% and 6%.
	 */
	private final Color m_GradientReflection = new Color(255, 255, 255, 86);
	private final Color m_GradientShadow = new Color(0, 0, 0, 32);
	private final Color m_GradientTranslucentReflection = new Color(255, 255, 255, 40);
	private final Color m_GradientTranslucentShadow = new Color(0, 0, 0, 16);

	@Override
	public String getName() {
		return "Default";
	}

	@Override
	protected ColorUIResource getPrimary1() {
		return PRIMARY1;
	}

	@Override
	protected ColorUIResource getPrimary2() {
		return PRIMARY2;
	}

	@Override
	protected ColorUIResource getPrimary3() {
		return PRIMARY3;
	}

	@Override
	protected ColorUIResource getSecondary1() {
		return SECONDARY1;
	}

	@Override
	protected ColorUIResource getSecondary2() {
		return SECONDARY2;
	}

	@Override
	protected ColorUIResource getSecondary3() {
		return SECONDARY3;
	}

	@Override
	public FontUIResource getControlTextFont() {
		// A new resource is built on each call from the look and feel's current font, so a font
		// change shows on the next call. The UIResource type lets Swing replace it when the UI is
		// reinstalled.
		return new FontUIResource(RomexisLookAndFeel.getFont());
	}

	@Override
	public FontUIResource getSystemTextFont() {
		return new FontUIResource(RomexisLookAndFeel.getFont());
	}

	@Override
	public FontUIResource getUserTextFont() {
		return new FontUIResource(RomexisLookAndFeel.getFont());
	}

	@Override
	public FontUIResource getMenuTextFont() {
		return new FontUIResource(RomexisLookAndFeel.getFont());
	}

	@Override
	public FontUIResource getWindowTitleFont() {
		return new FontUIResource(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
	}

	@Override
	public FontUIResource getSubTextFont() {
		Font font = RomexisLookAndFeel.getFont();
		// Two points smaller, but never below 8. A 12-point font gives 10; a 9-point font gives 8.
		return new FontUIResource(font.deriveFont(Math.max(8f, font.getSize2D() - 2f)));
	}

	/**
	 * Background of pressed or selected buttons and of unselected tabs.
	 */
	public Color getPressedBackground() {
		return m_PressedBackground;
	}

	/** Light reflection on the upper half of bar gradients. */
	public Color getGradientReflection() {
		return m_GradientReflection;
	}

	/** Shadow on the lower half of bar gradients. */
	public Color getGradientShadow() {
		return m_GradientShadow;
	}

	/** Weaker reflection for translucent bars. */
	public Color getGradientTranslucentReflection() {
		return m_GradientTranslucentReflection;
	}

	/** Weaker shadow for translucent bars. */
	public Color getGradientTranslucentShadow() {
		return m_GradientTranslucentShadow;
	}
}
