/*
 * Configures a Swing look and feel built on Metal. It maps component UI class IDs to Romexis
 * delegate classes, and it installs borders, icons, colours and sizes into the defaults table. It
 * also keeps one lazily built shared font and other global settings in static fields. When
 * UIManager installs it, Metal's defaults setup calls createDefaultTheme, then initClassDefaults,
 * initSystemColorDefaults and initComponentDefaults, so RomexisTheme exists before its colours are
 * read. initClassDefaults keeps the defaults table so that a later setFontName can push a new font
 * into it. Delegates such as RomexisMenuItemUI use the static helpers to apply the shared font.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import cyrerex.borders.RomexisBorderUtilities;
import cyrerex.borders.RomexisInternalFrameBorder;
import cyrerex.borders.RomexisMenuBarBorder;
import cyrerex.borders.RomexisMenuItemBorder;
import cyrerex.borders.RomexisOptionDialogBorder;
import cyrerex.borders.RomexisPaletteBorder;
import cyrerex.borders.RomexisPopupMenuBorder;
import cyrerex.borders.RomexisScrollPaneBorder;
import cyrerex.borders.RomexisTableHeaderBorder;
import cyrerex.borders.RomexisToolTipBorder;

public class RomexisLookAndFeel extends MetalLookAndFeel {

	/**
	 * Created by createDefaultTheme and the source of the pressed-background and gradient colours;
	 * it stays null until then, and setCurrentTheme never replaces it.
	 */
	protected static RomexisDefaultTheme RomexisTheme;
	/**
	 * Set by the first constructor call so the entry is registered with UIManager only once per
	 * class load, however many instances are created.
	 */
	private static boolean isInstalled = false;
	/**
	 * Becomes true on any call to this class's setCurrentTheme, including the one made by
	 * createDefaultTheme itself.
	 */
	private static boolean themeHasBeenSet = false;
	private static String m_DefaultFontName = "Roboto Regular";
	private static int m_DefaultFontSize = 12;
	/**
	 * Cache for getFont; the name and size setters reset it to null so the next getFont rebuilds
	 * it from the current values.
	 */
	public static Font m_DefaultFont = null;
	private static String m_OptionPaneTitle = "Northwind Imaging";

	/**
	 * Null until initClassDefaults has run; while it is null, setFontName only refreshes the
	 * cached font.
	 */
	private static UIDefaults m_Defaults;

	public RomexisLookAndFeel() {
		if (!isInstalled) {
			isInstalled = true;
			UIManager.LookAndFeelInfo[] info = { new UIManager.LookAndFeelInfo("Romexis",
					"romexis.lookfeel.RomexisLookAndFeel") };
			UIManager.installLookAndFeel(info[0]);
		}
	}

	public String getID() {
		return "Romexis";
	}

	public String getName() {
		return "Romexis";
	}

	public String getDescription() {
		return "Romexis Look and Feel";
	}

	public boolean isNativeLookAndFeel() {
		return false;
	}

	public boolean isSupportedLookAndFeel() {
		return true;
	}

	/**
	 * Applies the shared font and an opaque black foreground.
	 */
	public static void setFontAndColor(Component painter) {
		RomexisLookAndFeel.setFont(painter);
		painter.setForeground(new Color(0, 0, 0));
	}

	public static void setDefaultFont(Component painter) {
		RomexisLookAndFeel.setFont(painter);
	}

	/**
	 * The font is built once and reused. Example: with the initial settings, the first call builds
	 * a plain 12-point font named by m_DefaultFontName, and later calls return that same instance
	 * until a setter clears it.
	 */
	public static Font getFont() {
		if (RomexisLookAndFeel.m_DefaultFont == null) {
			RomexisLookAndFeel.m_DefaultFont = new Font(
					RomexisLookAndFeel.getFontName(), Font.PLAIN,
					RomexisLookAndFeel.getFontSize());
		}
		return RomexisLookAndFeel.m_DefaultFont;
	}

	public static void setFont(Component comp) {
		comp.setFont(RomexisLookAndFeel.getFont());
	}

	public static int getFontSize() {
		return RomexisLookAndFeel.m_DefaultFontSize;
	}

	/**
	 * Only clears the cache. Components and the defaults table keep the old font until getFont or
	 * setFont is called again. Example: setFontSize(14) makes the next getFont return a plain
	 * 14-point font.
	 */
	public static void setFontSize(int size) {
		RomexisLookAndFeel.m_DefaultFontSize = size;
		RomexisLookAndFeel.m_DefaultFont = null;
	}

	public static String getFontName() {
		return RomexisLookAndFeel.m_DefaultFontName;
	}

	/**
	 * Unlike setFontSize, this method rebuilds the font at once and writes it into six font keys
	 * of the stored table. Delegates that read those keys afterwards pick it up.
	 */
	public static void setFontName(String fontName) {
		RomexisLookAndFeel.m_DefaultFontName = fontName;
		m_DefaultFont = null;

		Font font = RomexisLookAndFeel.getFont();
		if (RomexisLookAndFeel.m_Defaults == null) {
			return;
		}
		m_Defaults.put("TitledBorder.font", font);
		m_Defaults.put("Table.font", font);
		m_Defaults.put("FormattedTextField.font", font);
		m_Defaults.put("TextField.font", font);
		m_Defaults.put("TextArea.font", font);
		m_Defaults.put("List.font", font);
	}

	/**
	 * A null title falls back to the same text the field starts with.
	 */
	public static void setOptionPaneTitle(String newName) {
		if (newName == null) {
			newName = "Northwind Imaging";
		}
		RomexisLookAndFeel.m_OptionPaneTitle = newName;
	}

	public static String getOptionPaneTitle() {
		return RomexisLookAndFeel.m_OptionPaneTitle;
	}

	/**
	 * Accepts any object, with no check, and getTextAntialias returns it unchanged; the initial
	 * value is RenderingHints.VALUE_TEXT_ANTIALIAS_ON.
	 */
	public static void setTextAntialias(Object rh) {
		RomexisLookAndFeel.m_AntiAlias = rh;
	}

	public static Object getTextAntialias() {
		return RomexisLookAndFeel.m_AntiAlias;
	}

	/**
	 * The defaultFontName argument is ignored: the font always comes from getFont, and only the
	 * colours are read from the given keys through LookAndFeel.installColors.
	 */
	public static void installColorsAndFont(JComponent c, String defaultBgName,
			String defaultFgName, String defaultFontName) {
		c.setFont(RomexisLookAndFeel.getFont());
		installColors(c, defaultBgName, defaultFgName);
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		// Metal's mappings are registered first so the pairs below replace them.
		super.initClassDefaults(table);
		// Kept for setFontName; each reinstall replaces it with the new table.
		RomexisLookAndFeel.m_Defaults = table;
		// redirect all UI elements to our custom classes
		Object[] uiDefaults = { "ComboBoxUI",
				RomexisComboBoxUI.class.getName(), "ButtonUI",
				RomexisButtonUI.class.getName(), "CheckBoxUI",
				RomexisCheckBoxUI.class.getName(), "TextFieldUI",
				RomexisTextFieldUI.class.getName(), "ListUI",
				RomexisListUI.class.getName(), "LabelUI",
				RomexisLabelUI.class.getName(), "TreeUI",
				RomexisTreeUI.class.getName(), "ToolBarUI",
				RomexisToolBarUI.class.getName(), "MenuBarUI",
				RomexisMenuBarUI.class.getName(), "MenuUI",
				RomexisMenuUI.class.getName(), "MenuItemUI",
				RomexisMenuItemUI.class.getName(), "CheckBoxMenuItemUI",
				RomexisCheckBoxMenuItemUI.class.getName(),
				"RadioButtonMenuItemUI",
				RomexisRadioButtonMenuItemUI.class.getName(), "SeparatorUI",
				RomexisSeparatorUI.class.getName(), "PopupMenuSeparatorUI",
				RomexisPopupMenuSeparatorUI.class.getName(), "ScrollBarUI",
				RomexisScrollBarUI.class.getName(), "TabbedPaneUI",
				RomexisTabbedPaneUI.class.getName(), "ToggleButtonUI",
				RomexisToggleButtonUI.class.getName(), "PasswordFieldUI",
				RomexisPasswordFieldUI.class.getName(), "ScrollPaneUI",
				RomexisScrollPaneUI.class.getName(), "SliderUI",
				RomexisSliderUI.class.getName(), "ProgressBarUI",
				RomexisProgressBarUI.class.getName(), "TableHeaderUI",
				RomexisTableHeaderUI.class.getName(), "TableUI",
				RomexisTableUI.class.getName(), "ToolTipUI",
				RomexisToolTipUI.class.getName(), "RadioButtonUI",
				RomexisRadioButtonUI.class.getName(), "InternalFrameUI",
				RomexisInternalFrameUI.class.getName(), "OptionPaneUI",
				RomexisOptionPaneUI.class.getName(), "PopupMenuUI",
				RomexisPopupMenuUI.class.getName(), "RootPaneUI",
				RomexisRootPaneUI.class.getName(), "SplitPaneUI",
				RomexisSplitPaneUI.class.getName()

		};

		// putDefaults reads the array as pairs: each UI class ID is followed by the name of the
		// delegate class whose static createUI Swing calls for components of that ID.
		table.putDefaults(uiDefaults);
	}

	/**
	 * Use a different default theme for this L&F.
	 */
	@Override
	protected void createDefaultTheme() {
		// A theme installed through setCurrentTheme beforehand is kept, and the default is created
		// only if none was set. RomexisTheme is set here whenever it is still null, because
		// initComponentDefaults and the gradient getters dereference it.
		if (RomexisLookAndFeel.RomexisTheme == null) {
			RomexisLookAndFeel.RomexisTheme = new RomexisDefaultTheme();
		}
		if (!RomexisLookAndFeel.themeHasBeenSet) {
			RomexisLookAndFeel.setCurrentTheme(RomexisLookAndFeel.RomexisTheme);
		}
	}

	/**
	 * Hides Metal's static method, and only calls made through this class set the flag. A theme
	 * installed with MetalLookAndFeel.setCurrentTheme directly is therefore replaced by
	 * RomexisTheme in createDefaultTheme.
	 */
	public static void setCurrentTheme(MetalTheme newTheme) {
		MetalLookAndFeel.setCurrentTheme(newTheme);
		RomexisLookAndFeel.themeHasBeenSet = true;
	}

	/**
	 * Specialize some of the system colours.
	 */
	@Override
	protected void initSystemColorDefaults(UIDefaults table) {
		super.initSystemColorDefaults(table);
		// textHighlight follows the current Metal theme through getTextHighlightColor, while info
		// is fixed to a pale yellow.
		table.put("textHighlight", getTextHighlightColor());
		table.put("info", new Color(255, 255, 216));
	}

	/**
	 * The OS check runs once per class load, on the first initComponentDefaults; m_IsMac reads
	 * false before that.
	 */
	static boolean m_OsCheckDone = false;
	public static boolean m_IsMac = false;

	private String[] fontPathNames = { "/Roboto-Bold.ttf",
			"/Roboto-BoldItalic.ttf", "/Roboto-Medium.ttf",
			"/Roboto-MediumItalic.ttf", "/Roboto-Regular.ttf",
			"/Roboto-Black.ttf", "/Roboto-BlackItalic.ttf",
			"/Roboto-Italic.ttf", "/Roboto-Light.ttf",
			"/Roboto-LightItalic.ttf", "/Roboto-Thin.ttf" ,"/Roboto-ThinItalic.ttf" };

	/**
	 * Installs the Romexis borders, colours and icons.
	 */
	@Override
	protected void initComponentDefaults(UIDefaults table) {
		if (RomexisLookAndFeel.m_OsCheckDone == false) {
			/*
			 * Detect whether we are running on Mac OS X.
			 */
			String os = System.getProperty("os.name");
			// Case-insensitive substring test, so any os.name containing mac matches; a missing
			// property leaves the flag false.
			if (os != null && os.toLowerCase().indexOf("mac") >= 0) {
				RomexisLookAndFeel.m_IsMac = true;
			}
			RomexisLookAndFeel.m_OsCheckDone = true;
		}

		// Global Swing setting that applies to every JDialog created afterwards, and it is set
		// again on each install.
		JDialog.setDefaultLookAndFeelDecorated(true);

		// Metal's component defaults are filled first; every put below overrides one of them or
		// adds a new key.
		super.initComponentDefaults(table);

		// put borders for
		// buttons
		table.put("Button.border", RomexisBorderUtilities.getButtonBorder());
		table.put("ToggleButton.border",
				RomexisBorderUtilities.getToggleButtonBorder());

		// text fields & combo boxes
		table.put("TextField.border",
				RomexisBorderUtilities.getTextFieldBorder());
		table.put("FormattedTextField.border",
				RomexisBorderUtilities.getTextFieldBorder());
		table.put("PasswordField.border",
				RomexisBorderUtilities.getTextFieldBorder());

		// menu
		table.put("MenuBar.border", new RomexisMenuBarBorder());
		table.put("ScrollPane.border", new RomexisScrollPaneBorder());
		table.put("InternalFrame.border", new RomexisInternalFrameBorder());
		table.put("InternalFrame.paletteBorder", new RomexisPaletteBorder());
		table.put("InternalFrame.optionDialogBorder",
				new RomexisOptionDialogBorder());

		RomexisMenuItemBorder menuItemBorder = new RomexisMenuItemBorder();
		// Menu item borders are removed, and their painting is switched off further down, because
		// RomexisMenuItemUI paints each item's background, highlight and divider itself.
		table.put("Menu.border", null);
		table.put("MenuItem.border", null);
		table.put("CheckBoxMenuItem.border", null);
		table.put("RadioButtonMenuItem.border", null);
		table.put("PopupMenu.border", new RomexisPopupMenuBorder());

		// table headers and tooltips
		table.put("TableHeader.cellBorder", new RomexisTableHeaderBorder());
		table.put("ToolTip.border", new RomexisToolTipBorder());
		table.put("ToolTip.borderInactive", new RomexisToolTipBorder());

		// menu items & checkbox & radiobutton menu items
		table.put("MenuItem.borderPainted", new Boolean(false));
		table.put("Menu.borderPainted", new Boolean(false));
		table.put("RadioButtonMenuItem.borderPainted", new Boolean(false));
		table.put("CheckBoxMenuItem.borderPainted", new Boolean(false));

		// Icons are loaded on every install, and one check icon instance is shared by all checkbox
		// menu items.
		ImageIcon checkIcon = ImageFactory.loadIcon("menu_check_enabled.png");

		table.put("RadioButtonMenuItem.checkIcon",
				ImageFactory.loadIcon("menu_radio_enabled.png"));
		table.put("CheckBoxMenuItem.checkIcon", checkIcon);
		// Scroll bar thumbs never shrink below 60 pixels in either direction.
		table.put("ScrollBar.minimumThumbSize", new Dimension(60, 60));
		// Split panes get a 6-pixel divider with transparent one-touch buttons, a black background
		// and no border.
		table.put("SplitPane.dividerSize", new Integer(6));
		table.put("SplitPane.oneTouchButtonsOpaque", new Boolean(false));
		table.put("SplitPane.background", Color.BLACK);
		table.put("SplitPane.border", null);

		// Title bar heights in pixels for palette frames and normal internal frames.
		table.put("InternalFrame.paletteTitleHeight", new Integer(13));
		table.put("InternalFrame.frameTitleHeight", new Integer(21));
		table.put("TabbedPane.contentBorderInsets", new Insets(4, 4, 3, 3));
		// These reads need RomexisTheme to be non-null, which createDefaultTheme ensures.
		table.put("Button.select", RomexisTheme.getPressedBackground());
		table.put("RadioButton.select", RomexisTheme.getPressedBackground());
		table.put("ToggleButton.select", RomexisTheme.getPressedBackground());
		table.put("Checkbox.select", RomexisTheme.getPressedBackground());
		table.put("TabbedPane.unselected",
				RomexisTheme.getPressedBackground());

		// Disabled text is grey for combo boxes, check boxes and radio buttons, and red for toggle
		// buttons.
		table.put("ComboBox.disabledForeground", Color.GRAY);
		table.put("CheckBox.disabledText", Color.GRAY);
		table.put("RadioButton.disabledText", Color.GRAY);
		table.put("ToggleButton.disabledText", Color.RED);

		table.put("ProgressBar.border", null);

		// default icon images
		table.put("InternalFrame.icon",
				ImageFactory.loadImage("default.gif"));
		// The internal frame keys take Images from loadImage, while the tree keys below take Icons
		// from loadIcon.
		table.put("InternalFrame.paletteCloseIcon",
				ImageFactory.loadImage("pclose.gif"));
		table.put("InternalFrame.closeIcon",
ImageFactory.loadImage("close.gif"));
		table.put("InternalFrame.maximizeIcon",
				ImageFactory.loadImage("maximize.gif"));
		table.put("InternalFrame.iconifyIcon",
				ImageFactory.loadImage("minimize.gif"));
		table.put("InternalFrame.minimizeIcon",
				ImageFactory.loadImage("restore.gif"));
		table.put("Tree.collapsedIcon", ImageFactory.loadIcon("treecol.gif"));
		table.put("Tree.expandedIcon", ImageFactory.loadIcon("treeex.gif"));

		table.put("Tree.closedIcon",
				ImageFactory.loadIcon("tree_collapsed.png"));
		table.put("Tree.openIcon", ImageFactory.loadIcon("tree_expanded.png"));
		table.put("Tree.leafIcon", ImageFactory.loadIcon("tree_leaf.png"));
		// Tree selection uses the shared LAFConstants.TAB_BLUE colour.
		table.put("Tree.selectionBackground", LAFConstants.TAB_BLUE);
		table.put("Separator.background", Color.WHITE);
	}

	/**
	 * Returns the colour for the reflection on top of bar gradients
	 */
	public static Color getGradientReflection() {
		// Reads RomexisTheme, not the theme currently installed in Metal, so these colours do not
		// follow setCurrentTheme. Calling this before createDefaultTheme has run throws
		// NullPointerException.
		return RomexisLookAndFeel.RomexisTheme.getGradientReflection();
	}

	/**
	 * Returns the colour for the reflection under bar gradients
	 */
	public static Color getGradientShadow() {
		// Same source and precondition as getGradientReflection.
		return RomexisLookAndFeel.RomexisTheme.getGradientShadow();
	}

	/**
	 * Returns the colour for the translucent reflection on top of bar gradients
	 */
	public static Color getGradientTranslucentReflection() {
		return RomexisLookAndFeel.RomexisTheme
				.getGradientTranslucentReflection();
	}

	/**
	 * Returns the colour for the translucent reflection under bar gradients
	 */
	public static Color getGradientTranslucentShadow() {
		return RomexisLookAndFeel.RomexisTheme.getGradientTranslucentShadow();
	}

	/**
	 * Rendering hint value used for text antialiasing.
	 */
	static Object m_AntiAlias = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
}
