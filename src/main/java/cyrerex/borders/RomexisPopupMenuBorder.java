/*
 * Paints a shadowed border around popup windows by stretching one of four shadow images over the
 * whole component. The image depends on the popup: a combo popup uses the combo image; otherwise
 * the first child picks the menu or submenu image, and any other case keeps the default. A combo
 * popup first gets its list background filled in rows that narrow toward the bottom. It also gets
 * listeners, added once, that repaint it when the list selection changes or its viewport scrolls.
 * Menu-style popups get a gray strip and a divider line on the left.
 */
package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.border.AbstractBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboPopup;

import cyrerex.ImageFactory;
import cyrerex.icons.Icons;

public class RomexisPopupMenuBorder extends AbstractBorder implements UIResource {

	/**
	 * Shared by every instance and returned as-is from getBorderInsets, so changing it changes the
	 * insets of all these borders.
	 */
	protected static Insets insets = new Insets(4, 4, 12, 12);

	private static Image src = ImageFactory.loadImage(Icons.class, "popup_border_shadow.png");
	private static Image srcm = ImageFactory.loadImage(Icons.class, "popup_border_menu_shadow.png");
	private static Image srcsm = ImageFactory.loadImage(Icons.class, "popup_border_submenu_shadow.png");
	private static Image srcc = ImageFactory.loadImage(Icons.class, "popup_border_combo_shadow.png");

	@Override
	public void paintBorder(final Component c, Graphics gin, int x, int y, int width, int height) {
		Image strechSrc = src;
		// Without a parent, nothing but the default image is stretched and drawn.
		if (c.getParent() != null) {

			if (c instanceof JPopupMenu) {
				final JPopupMenu popup = (JPopupMenu) c;
				if (popup.getComponentCount() > 0) {
					Component first = popup.getComponent(0);
					// JMenu is checked first because it is itself a JMenuItem and would otherwise
					// take the submenu branch.
					if (first instanceof JMenu) {
						strechSrc = srcm;
					} else if (first instanceof JMenuItem) {
						strechSrc = srcsm;
					}
				}
			}

			if (c instanceof JComponent) {
				BufferedImage bimg = (BufferedImage) ((JComponent) c).getClientProperty(RomexisShadowPopupFactory.PROP_BACKGROUND);
				if (bimg != null) {
					System.out.println("P");
					gin.drawImage(bimg, 0, 0, null);
				}
			}

			if (c instanceof BasicComboPopup) {
				// Overrides any image chosen above.
				strechSrc = srcc;
				BasicComboPopup combo = (BasicComboPopup) c;

				gin.setColor(combo.getList().getBackground());

				// fill the list background, narrowing towards the rounded bottom edge
				gin.fillRect(0, 0, width - 9, height - 16);

				// For width 100 these rows start at x 2, 3, 4, 6, 7 with widths 88, 86, 84, 80,
				// 78, each centered within the first 92 pixels.
				gin.fillRect(2, height - 16, width - 8 - 2 - 2, 2);
				gin.fillRect(3, height - 14, width - 8 - 3 - 3, 2);

				gin.fillRect(4, height - 12, width - 8 - 4 - 4, 1);
				gin.fillRect(6, height - 11, width - 8 - 6 - 6, 1);
				gin.fillRect(7, height - 10, width - 8 - 7 - 7, 1);

				Rectangle largestVisibleRect = new Rectangle(x, y, width, height);

				int[] indexes = combo.getList().getSelectedIndices();
				if (indexes != null && indexes.length > 0) {
				}

				final Component target = c;

				// The repaint listeners are added once per popup, on its first paint.
				if (combo.getClientProperty("cyrerex.ShadowListeners") == null) {
					combo.putClientProperty("cyrerex.ShadowListeners", Boolean.TRUE);
					combo.getList().addListSelectionListener(new ListSelectionListener() {

						@Override
						public void valueChanged(ListSelectionEvent e) {
							target.repaint();

						}
					});

					if (combo.getList().getParent() instanceof JViewport) {
						((JViewport) combo.getList().getParent()).addChangeListener(new ChangeListener() {

							@Override
							public void stateChanged(ChangeEvent e) {
								target.repaint();
							}
						});
					}
				}

			}
		}
		Dimension dim = c.getSize();
		// Stretched to the component's full size and drawn at 0,0, ignoring x and y.
		gin.drawImage(
				ImageFactory.strechImage(strechSrc, 8, 16, 10, 16, c.getWidth(), c.getHeight(), true, null, null), 0, 0,
				null);
		// Only popups that picked the menu or submenu image reach this.
		if (!(c instanceof BasicComboPopup) && strechSrc != src) {
			gin.setColor(new Color(224, 224, 224));
			// With left inset 4 the line sits at x 32, from y 1 down to 10 pixels above the
			// bottom.
			gin.drawLine(insets.left + 28, 1, insets.left + 28, dim.height - insets.bottom + 2);
			Color bg = Color.WHITE;
			gin.setColor(new Color(bg.getRed() - 10, bg.getGreen() - 10, bg.getBlue() - 10));
			// Fills x 8 to 32 in gray 245,245,245, white minus 10 per channel.
			gin.fillRect(insets.left + 4, 1, insets.left + 20, dim.height - insets.bottom + 2);
		}
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return insets;
	}

}
