/*
 * Paints menu items for this look and feel on top of Basic's menu item drawing. paint marks
 * highlighted items with a rollover image, or a disabled image for disabled items. It hides the
 * check icon of unselected check and radio items and the arrow icon while Basic paints, then adds
 * a two-pixel divider at x 28 for popup items. paintBackground shades the left 29-pixel strip of
 * popup items darker, and paintText indents the text according to whether sibling items have icons
 * or are check or radio items. Item height is fixed at 22 pixels and the width comes from the text
 * and icon.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class RomexisMenuItemUI extends BasicMenuItemUI {

	/**
	 * ComponentUI Interface Implementation
	 */
	public static ComponentUI createUI(JComponent b) {
		return new RomexisMenuItemUI();
	}

	/**
	 * Applies the menu font and a white background.
	 */
	@Override
	public void installUI(JComponent c) {
		// Basic installs its defaults first, so the font and white background set here replace
		// them; the shared look-and-feel font is derived down to 11 points.
		super.installUI(c);

		RomexisLookAndFeel.setFont(c);
		c.setFont(c.getFont().deriveFont(11f));
		c.setBackground(new Color(255, 255, 255));
	}

	/**
	 * Uses a minimal gap between text and icon.
	 */
	@Override
	protected void installDefaults() {
		super.installDefaults();
		// Basic's layout reads this field as the gap between text and icon.
		defaultTextIconGap = 1;
	}

	@Override
	protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon,
			Icon arrowIcon, int defaultTextIconGap) {
		JMenuItem item = (JMenuItem) c;

		FontMetrics fm = item.getFontMetrics(item.getFont());

		int width = fm.stringWidth(item.getText());

		Icon icon = item.getIcon();

		if (icon != null) {
			width += defaultTextIconGap + icon.getIconWidth();
		}

		// Basic's result serves only as the Dimension to return: its height becomes a fixed 22 and
		// its width the measured width plus 46. Example: text 60 pixels wide, a 16-pixel icon and
		// a gap of 1 give 60 + 1 + 16 + 46 = 123.
		Dimension dims = super.getPreferredMenuItemSize(c, checkIcon,
				arrowIcon, defaultTextIconGap);
		dims.height = 22;
		dims.width = width + 46;
		return dims;
	}

	/**
	 * Loaded once when the class is initialised and shared by all items.
	 */
	public static Image m_Rollover = ImageFactory
			.loadImage("menu_rollover.png");

	@Override
	public void paint(Graphics g, JComponent c) {
		JMenuItem item = (JMenuItem) c;
		ButtonModel model = item.getModel();

		// An open JMenu reports selected rather than armed, so both states count as highlighted.
		boolean sm = (menuItem instanceof JMenu && model.isSelected());
		if (model.isArmed() || sm) {
			g.setColor(item.getBackground());
			g.fillRect(0, 0, item.getWidth(), item.getHeight());
			// Enabled items get the rollover image at the item's full size. Disabled items get
			// RomexisButtonUI's disabled image one pixel narrower, drawn from x 1.
			if (item.isEnabled()) {
				g.drawImage(ImageFactory.strechImage(RomexisMenuItemUI.m_Rollover, 4, 4, 4,
						4, item.getWidth(), item.getHeight(), true, null, null),
						0, 0, null);
			} else {
				g.drawImage(ImageFactory.strechImage(RomexisButtonUI.m_Disabled, 4, 4,
						4, 4, item.getWidth() - 1, item.getHeight(), true,
						null, null), 1, 0, null);
			}
		}

		// We need to take care of the disabled menu item hovering
		if (model.isEnabled() == false
				&& item.getMousePosition(true) != null) {
			// getMousePosition(true) is non-null only while the pointer is over the item, so
			// disabled items show the disabled image on hover even when not armed.
			g.drawImage(ImageFactory.strechImage(RomexisButtonUI.m_Disabled, 4, 4, 4, 4,
					item.getWidth() - 1, item.getHeight(), true, null, null),
					1, 0, null);
		}

		// The checkIcon and arrowIcon fields are swapped out around super.paint, so Basic draws no
		// arrow and no check for unselected check or radio items. Both are restored afterwards, so
		// later layout and painting see the originals.
		Icon tmpIcon = checkIcon;

		if ((c instanceof JCheckBoxMenuItem || c instanceof JRadioButtonMenuItem)
				&& ((JMenuItem) c).isSelected() == false) {
			checkIcon = null;
		}

		Icon tmpIcon2 = arrowIcon;
		arrowIcon = null;

		super.paint(g, c);

		arrowIcon = tmpIcon2;

		if (tmpIcon != null) {
			checkIcon = tmpIcon;
		}

		// Items outside a popup, such as menu bar entries, stop here; only popup items get the
		// divider beside the strip drawn by paintBackground.
		if ((menuItem.getParent() instanceof JPopupMenu) == false) {
			return;
		}

		int width = item.getWidth();
		int height = item.getHeight();

		c.getInsets();

		Color dark = new Color(224, 224, 224);
		Color light = new Color(255, 255, 255);

		int iconWidth = 0;

		g.setColor(dark);
		// A grey line at x 28 and a white one at x 29 form the divider; iconWidth stays 0, so both
		// positions are fixed.
		g.drawLine(iconWidth + 28, 0, iconWidth + 28, height);

		g.setColor(light);
		g.drawLine(iconWidth + 29, 0, iconWidth + 29, height);
	}

	@Override
	protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect,
			String text) {
		ButtonModel model = menuItem.getModel();
		FontMetrics fm = g.getFontMetrics();
		int mnemIndex = menuItem.getDisplayedMnemonicIndex();

		boolean showCheckIcon = false;

		int iconWidth = 0;
		if (menuItem.getIcon() != null) {
			iconWidth += menuItem.getIcon().getIconWidth();
		}
		int checkIconWidth = 0;

		Icon checkIcon = this.checkIcon;

		// v marks a check or radio item, and showCheckIcon is true only when such an item is
		// selected.
		int v = 0;
		if (menuItem instanceof JCheckBoxMenuItem
				|| menuItem instanceof JRadioButtonMenuItem) {
			v = 1;
			showCheckIcon = menuItem.isSelected();
			if (showCheckIcon) {
				if (checkIcon != null) {
					checkIconWidth += checkIcon.getIconWidth();
				}
			}
		}

		boolean ne = false;
		boolean mm = false;
		Container c = menuItem.getParent();

		// Scans the popup's items: ne becomes true at the first JMenuItem with an icon, which ends
		// the scan, and mm records whether a check or radio item came before that point.
		if (c instanceof JPopupMenu) {
			JPopupMenu pm = (JPopupMenu) c;
			MenuElement[] mElm = pm.getSubElements();
			for (MenuElement subElement : mElm) {
				if (subElement instanceof JMenuItem) {
					if (((JMenuItem) subElement).getIcon() != null) {
						ne = true;
						break;
					}
				}
				if (subElement instanceof JCheckBoxMenuItem
						|| subElement instanceof JRadioButtonMenuItem) {
					mm = true;
				}
			}
		}

		// Indent is 13 pixels whenever ne is set. Otherwise it is 30 for a plain item with no
		// check or radio sibling found, and 13 in every other case. Example: a plain item among
		// plain items moves 30 right, but adding one checkbox item to the popup drops it to 13.
		if (ne) {
			// If any items has an icon
			if (menuItem.getIcon() == null && showCheckIcon == false) {
				textRect.x += 13;
			} else {
				textRect.x += 13;
			}
		} else {
			if (menuItem.getIcon() == null && showCheckIcon == false && v == 0
					&& mm == false) {
				textRect.x += 30;
			} else {
				textRect.x += 13;
			}
		}

		if (!(model.isEnabled())) {
			// A Color under MenuItem.disabledForeground gives flat text. Without one, the text is
			// embossed: it is drawn once in a brighter shade of the background and again one pixel
			// up and left in a darker shade.
			if (UIManager.get("MenuItem.disabledForeground") instanceof Color) {
				g.setColor(UIManager.getColor("MenuItem.disabledForeground"));
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
						mnemIndex, textRect.x, textRect.y + fm.getAscent());
			} else {
				g.setColor(menuItem.getBackground().brighter());
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
						mnemIndex, textRect.x, textRect.y + fm.getAscent());
				g.setColor(menuItem.getBackground().darker());
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
						mnemIndex, textRect.x - 1, textRect.y + fm.getAscent()
								- 1);
			}
		} else {
			// Highlighted enabled items use Basic's selectionForeground; any other item draws in
			// the colour the Graphics already holds.
			if (model.isArmed()
					|| (menuItem instanceof JMenu && model.isSelected())) {
				g.setColor(selectionForeground);
			}
			RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text, mnemIndex,
					textRect.x, textRect.y + fm.getAscent());
		}
	}

	@Override
	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
		ButtonModel model = menuItem.getModel();
		Color save = g.getColor();
		int menuWidth = menuItem.getWidth();
		int menuHeight = menuItem.getHeight();

		if (menuItem.isOpaque()) {
			if (model.isArmed()
					|| (menuItem instanceof JMenu && model.isSelected())) {
				g.setColor(bgColor);
			} else {
				// Non-highlighted opaque items are filled in the item background from x 28
				// rightwards. The left 29 pixels use the same colour, or in a popup a colour 10
				// units darker per channel, so white 255 becomes 245.
				Color mainColor = menuItem.getBackground();

				g.setColor(mainColor);
				g.fillRect(28, 0, menuWidth - 28, menuHeight);

				if (menuItem.getParent() instanceof JPopupMenu) {
					// Each background channel must be at least 10, or the Color constructor throws
					// IllegalArgumentException.
					Color darkLeftColor = new Color(
							mainColor.getRed() - 10,
							mainColor.getGreen() - 10,
							mainColor.getBlue() - 10);

					g.setColor(darkLeftColor);
				}
				g.fillRect(0, 0, 29, menuHeight);
			}
			// The caller's colour is restored before returning.
			g.setColor(save);
		} else {
			if (model.isArmed()
					|| (menuItem instanceof JMenu && model.isSelected())) {
				g.setColor(bgColor);
				g.setColor(save);
			}
		}
	}
}
