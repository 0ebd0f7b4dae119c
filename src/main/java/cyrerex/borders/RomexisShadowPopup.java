package cyrerex.borders;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.Popup;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * A popup that wraps the one the stored factory made. Before showing it takes a picture of what
 * the window shows under the popup and hands it to the popup's border in the client property
 * the popup factory names (PROP_BACKGROUND), so the translucent shadow in the border's
 * insets is drawn over the real background; hiding drops the picture again.
 */
public class RomexisShadowPopup extends Popup {

	/**
	 * Only used to find the layered pane to photograph.
	 */
	private final Component m_Owner;
	private final Component m_Contents;
	/**
	 * Screen position of the popup's top-left corner.
	 */
	private final int m_X;
	private final int m_Y;
	private final Popup m_Popup;

	private RomexisShadowPopup(Component owner, Component contents, int x, int y, Popup popup) {
		m_Owner = owner;
		m_Contents = contents;
		m_X = x;
		m_Y = y;
		m_Popup = popup;
	}

	/**
	 * Wraps the popup made for the contents at screen position x, y.
	 */
	public static Popup getInstance(Component owner, Component contents, int x, int y, Popup popup) {
		return new RomexisShadowPopup(owner, contents, x, y, popup);
	}

	/**
	 * The layered pane of the window or root pane container that holds the component, or null
	 * when it is in none.
	 */
	public static Container getLayeredPane(Component c) {
		// A null owner gets no picture.
		if (c == null) {
			return null;
		}
		if (c instanceof RootPaneContainer) {
			return ((RootPaneContainer) c).getLayeredPane();
		}
		for (Container p = c.getParent(); p != null; p = p.getParent()) {
			if (p instanceof RootPaneContainer) {
				return ((RootPaneContainer) p).getLayeredPane();
			}
			// A layered pane directly under a JRootPane counts even when no RootPaneContainer is
			// above it.
			if (p instanceof JLayeredPane && p.getParent() instanceof javax.swing.JRootPane) {
				return p;
			}
		}
		return null;
	}

	@Override
	public void show() {
		if (m_Contents instanceof JComponent) {
			JComponent contents = (JComponent) m_Contents;
			// Taken before the popup shows, so the popup itself is not in the picture.
			BufferedImage snapshot = snapshot(contents);
			if (snapshot != null) {
				contents.putClientProperty(RomexisShadowPopupFactory.PROP_BACKGROUND, snapshot);
			}
		}
		m_Popup.show();
	}

	@Override
	public void hide() {
		// The wrapped popup goes first, then the picture is dropped so a stale one is not painted
		// on the next show.
		m_Popup.hide();
		if (m_Contents instanceof JComponent) {
			((JComponent) m_Contents).putClientProperty(RomexisShadowPopupFactory.PROP_BACKGROUND, null);
		}
	}

	/**
	 * Paints the owner's layered pane under the popup's bounds into an image, or returns null if
	 * the owner shows no layered pane or the popup has no size yet.
	 */
	private BufferedImage snapshot(JComponent contents) {
		Container layered = getLayeredPane(m_Owner);
		// Preferred size, as the popup has not been laid out yet.
		int w = contents.getPreferredSize().width;
		int h = contents.getPreferredSize().height;
		if (layered == null || !layered.isShowing() || w <= 0 || h <= 0) {
			return null;
		}
		Point p = new Point(m_X, m_Y);
		// Screen to layered-pane coordinates. A popup at (100, 40) in the pane paints the pane
		// shifted by (-100, -40), so that point lands at the image's top-left.
		SwingUtilities.convertPointFromScreen(p, layered);
		// Opaque image: no alpha channel.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.translate(-p.x, -p.y);
			layered.paint(g);
		} finally {
			// Released even when painting throws.
			g.dispose();
		}
		return img;
	}
}
