package cyrerex;

import java.awt.Color;

/**
 * Colours shared by the look and feel and the screens built on it. The delegates, borders and
 * panels read these instead of their own literals, so the suite keeps one palette.
 */
public final class LAFConstants {

	/** Light blue background of panels, selected buttons and fade boxes. */
	public static final Color BACKGROUND = new Color(204, 222, 240);

	/** Background of tab pages, tool panels and selected tree rows. */
	public static final Color TAB_BLUE = new Color(222, 231, 243);

	/** Strong blue for frames, progress, scroll thumbs and highlights. */
	public static final Color DARK_BLUE = new Color(46, 94, 150);

	/** Background of a dialog's title area. */
	public static final Color DIALOG_TOP = new Color(230, 237, 246);

	/** Background of a dialog's body and button area. */
	public static final Color DIALOG_BOT = new Color(244, 246, 250);

	/** Background of input components that are disabled or not editable. */
	public static final Color COMPONENT_BACKGROUND = new Color(238, 240, 244);

	/** Background of the odd rows of tables. */
	public static final Color TABLE_BACKGROUND = new Color(236, 242, 250);

	/** Background of a tab or field that warns the user. */
	public static final Color ALERT_RED = new Color(214, 64, 52);

	/** Text colour of navigator buttons, menus and status labels. */
	public static final Color NAVIGATO_BUTTON_FONT_COLOR = new Color(38, 52, 74);

	/** Colour of the thin line that frames undecorated windows. */
	public static final Color BORDER_LINE_COLOR = new Color(120, 138, 166);

	/**
	 * Constants only, never instantiated. RomexisDefaultTheme builds its Metal primaries and a
	 * secondary from DARK_BLUE, BACKGROUND, TAB_BLUE and DIALOG_BOT, so changing these also
	 * changes colours Metal derives.
	 */
	private LAFConstants() {
	}
}
