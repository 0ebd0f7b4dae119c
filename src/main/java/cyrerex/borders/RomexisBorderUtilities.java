package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.Border;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * The shared borders of buttons and text fields, and the drawing routines the borders use for
 * their raised, pressed, disabled and text field looks.
 */
public final class RomexisBorderUtilities {

	private static final Color FIELD_LINE = new Color(150, 160, 176);
	private static final Color FIELD_LINE_DISABLED = new Color(196, 200, 208);

	/**
	 * Each border is created once on demand and shared by every component that uses it.
	 * Synchronized getters keep concurrent first calls to one instance.
	 */
	private static Border m_ButtonBorder;
	private static Border m_ToggleButtonBorder;
	private static Border m_TextFieldBorder;

	private RomexisBorderUtilities() {
	}

	/** The border of push buttons, created once. */
	public static synchronized Border getButtonBorder() {
		if (m_ButtonBorder == null) {
			m_ButtonBorder = new RomexisButtonBorder();
		}
		return m_ButtonBorder;
	}

	/** The border of toggle buttons, created once. */
	public static synchronized Border getToggleButtonBorder() {
		if (m_ToggleButtonBorder == null) {
			m_ToggleButtonBorder = new RomexisToggleButtonBorder();
		}
		return m_ToggleButtonBorder;
	}

	/** The border of text fields, password fields and formatted fields, created once. */
	public static synchronized Border getTextFieldBorder() {
		if (m_TextFieldBorder == null) {
			m_TextFieldBorder = new RomexisTextFieldBorder();
		}
		return m_TextFieldBorder;
	}

	/**
	 * Raised look: light top and left edges, dark bottom and right edges.
	 */
	public static void drawSimple3DBorder(Graphics g, int x, int y, int w, int h) {
		drawBevel(g, x, y, w, h, RomexisLookAndFeel.getControlHighlight(), RomexisLookAndFeel.getControlDarkShadow());
	}

	/**
	 * Pressed look: dark top and left edges, light bottom and right edges.
	 */
	public static void drawPressed3DBorder(Graphics g, int x, int y, int w, int h) {
		// This is the same bevel as the raised look with the two colours swapped.
		drawBevel(g, x, y, w, h, RomexisLookAndFeel.getControlDarkShadow(), RomexisLookAndFeel.getControlHighlight());
	}

	/**
	 * Sunken field look of non-text components: pressed edges with an inner shadow line.
	 */
	public static void drawPressed3DFieldBorder(Graphics g, int x, int y, int w, int h) {
		drawPressed3DBorder(g, x, y, w, h);
		g.setColor(RomexisLookAndFeel.getControlShadow());
		// The shadow line runs one pixel inside the top and left edges.
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
	}

	/**
	 * Flat rectangle in the disabled colour, w and h being the far edges' offsets.
	 */
	public static void drawDisabledBorder(Graphics g, int x, int y, int w, int h) {
		g.setColor(RomexisLookAndFeel.getControlDisabled());
		// drawRect covers w+1 by h+1 pixels, so a 10-pixel-wide box is drawn with w = 9.
		g.drawRect(x, y, w, h);
	}

	/**
	 * Rounded line around an editable text field, in the field's colour scheme.
	 */
	public static void drawDefaultTextFieldBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// A focused field gets the strong blue line.
		drawRoundedField(c, g, x, y, w, h, c.hasFocus() ? LAFConstants.DARK_BLUE : FIELD_LINE);
	}

	/**
	 * Rounded line around a disabled or read-only text field.
	 */
	public static void drawDefaultTextFieldBorderDisabled(Component c, Graphics g, int x, int y, int w, int h) {
		drawRoundedField(c, g, x, y, w, h, FIELD_LINE_DISABLED);
	}

	private static void drawBevel(Graphics g, int x, int y, int w, int h, Color topLeft, Color bottomRight) {
		g.setColor(topLeft);
		// The top and left lines stop at w-2 and h-2, so the far corners take the bottom and right
		// colour. With x = 0 and w = 10, the top line spans 0 to 8 and the right line sits at 9.
		g.drawLine(x, y, x + w - 2, y);
		g.drawLine(x, y, x, y + h - 2);
		g.setColor(bottomRight);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
	}

	private static void drawRoundedField(Component c, Graphics g, int x, int y, int w, int h, Color line) {
		// Drawing happens on a copy, so the antialiasing hint and colour never reach the caller's
		// Graphics. The copy is disposed even if drawing fails.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// the corners outside the rounded line take the parent's colour
			if (c.getParent() != null) {
				g2.setColor(c.getParent().getBackground());
				g2.drawRect(x, y, w - 1, h - 1);
			}
			g2.setColor(line);
			// The line has the same bounds as the rectangle beneath it, with 6-pixel arcs.
			// Antialiased corner pixels blend with the parent's colour.
			g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
		} finally {
			g2.dispose();
		}
	}
}
