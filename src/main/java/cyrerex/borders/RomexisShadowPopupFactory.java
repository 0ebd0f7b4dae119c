/*
 * Installs itself as Swing's shared PopupFactory, keeping the factory it replaced so that
 * uninstall can put it back. getPopup asks the superclass for a popup, passing the real owner only
 * for menus, combo boxes and popup menus, then hands that popup to RomexisShadowPopup.getInstance
 * and returns what that gives back; for tooltips it also sets the Window.shadow client property of
 * a root pane to FALSE. The nested HeavyWeightPopup builds non-focusable JWindow popups and keeps
 * a cache of them per window and per AppContext, all guarded by the class lock. MyPopup instead
 * puts its contents in a translucent panel inside the owner's layered pane and fades it in on a
 * background thread.
 */
package cyrerex.borders;

import java.applet.Applet;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.MenuElement;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import sun.awt.AppContext;
import sun.awt.ModalExclude;

/**
 * Each instance wraps the factory that was shared when install ran; the private constructor means
 * install is the only way to create one.
 */
public final class RomexisShadowPopupFactory extends PopupFactory {
	public static final String PROP_BACKGROUND = "romexis.ShadowBg";
	public static final String PROP_HORIZONTAL_BACKGROUND = "romexis.hShadowBg";
	public static final String PROP_VERTICAL_BACKGROUND = "romexis.vShadowBg";

	/**
	 * install sets this to true when os.name contains "mac" in any case, so "Mac OS X" matches;
	 * uninstall leaves it as it is.
	 */
	public static boolean IS_OS_MAC = false;

	/**
	 * The factory that was shared before install; uninstall makes it the shared instance again.
	 */
	private final PopupFactory storedFactory;

	private GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

	private RomexisShadowPopupFactory(PopupFactory storedFactory) {
		this.storedFactory = storedFactory;
	}

	public static void closeAll() {
	}

	/**
	 * Returns early when already installed, so the stored factory is never another
	 * RomexisShadowPopupFactory and repeated calls do not stack wrappers. The OS check runs only
	 * on the call that actually installs.
	 */
	public static void install() {
		PopupFactory factory = PopupFactory.getSharedInstance();
		if (factory instanceof RomexisShadowPopupFactory)
			return;
		PopupFactory.setSharedInstance(new RomexisShadowPopupFactory(factory));

		String osname = System.getProperty("os.name");
		if (osname != null && osname.toLowerCase().indexOf("mac") >= 0) {
			IS_OS_MAC = true;
		}
	}

	/**
	 * Does nothing unless this class is the current shared factory; if another factory replaced it
	 * after install, that factory stays in place.
	 */
	public static void uninstall() {
		PopupFactory factory = PopupFactory.getSharedInstance();
		if (!(factory instanceof RomexisShadowPopupFactory))
			return;
		factory = ((RomexisShadowPopupFactory) factory).storedFactory;
		PopupFactory.setSharedInstance(factory);
	}

	@Override
	public Popup getPopup(Component owner, Component contents, int x, int y) throws IllegalArgumentException {
		Popup popup;
		// The window ancestor is used only to choose the JDialog branch below.
		Window wnd = SwingUtilities.getWindowAncestor(owner);
		// Popups other than menus and combo boxes are created without an owner
		boolean realowner = false;
		if (owner instanceof JMenu || owner instanceof JComboBox || contents instanceof JPopupMenu) {
			popup = super.getPopup(owner, contents, x, y);
		} else if (wnd instanceof JDialog) {
			popup = super.getPopup(realowner ? owner : null, contents, x, y);
		} else {
			if (owner instanceof JComboBox || !IS_OS_MAC && !(contents instanceof JToolTip)) {
				popup = super.getPopup(realowner ? owner : null, contents, x, y);
			} else
				popup = super.getPopup(realowner ? owner : null, contents, x, y);
		}
		// Every path reaches this point with a popup from the superclass; the returned object is
		// the one from RomexisShadowPopup, not the base popup.
		Popup res = RomexisShadowPopup.getInstance(owner, contents, x, y, popup);
		if (contents instanceof JToolTip) {
			Container lp = RomexisShadowPopup.getLayeredPane(contents);
			// The instanceof test also rejects null, and only a JLayeredPane gives access to its
			// root pane for the client property.
			if (lp != null && lp instanceof JLayeredPane) {
				((JLayeredPane) lp).getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
			}
		}
		return res;
	}

	static class DefaultFrame extends Frame {
	}

	static final StringBuffer forceHeavyWeightPopupKey = new StringBuffer("__force_heavy_weight_popup__");

	/**
	 * A JWindow that never takes focus when it is created and that implements sun.awt's
	 * ModalExclude; getHeavyWeightPopup renames it and makes it focusable only when its contents
	 * need focus.
	 */
	static class HeavyWeightWindow extends JWindow implements ModalExclude {
		HeavyWeightWindow(Window parent) {
			super(parent);
			setFocusableWindowState(false);
			setName("###overrideRedirect###");
		}

		// Paints directly without clearing the background first.
		public void update(Graphics g) {
			paint(g);
		}

		/**
		 * Packs before showing, so the window is sized to the contents that reset added.
		 */
		public void show() {
			pack();
			super.show();
		}
	}

	private static class HeavyWeightPopup extends Popup {
		/**
		 * Upper bound on the number of cached popups per window; recycleHeavyWeightPopup disposes
		 * a popup instead of adding a sixth.
		 */
		private static final int MAX_CACHE_SIZE = 5;
		/**
		 * StringBuffer does not override equals, so this key matches only by identity in the
		 * AppContext map and each AppContext gets its own cache.
		 */
		private static final Object heavyWeightPopupCacheKey =
				new StringBuffer("RxPopupFactory.heavyWeightPopupCache");
		/**
		 * The JWindow, created lazily by reset; it stays null in a headless environment.
		 */
		private Component component;

		static Popup getHeavyWeightPopup(Component owner, Component contents, int ownerX, int ownerY) {
			Window window;
			if (owner != null) {
				window = SwingUtilities.getWindowAncestor(owner);
			} else {
				window = null;
			}
			HeavyWeightPopup popup = null;
			if (window != null) {
				popup = getRecycledHeavyWeightPopup(window);
			}

			// Determine if we need to create a focusable window.
			boolean focusableWindowState = false;

			// Only a focusable JPopupMenu can make the window focusable. For example, a menu of
			// items and separators stays non-focusable, while a menu holding a JTextField sets the
			// flag at that child and stops the scan.
			if (contents != null && contents.isFocusable()) {

				// If the contents is not focusable, then there is no point
				// making this window focusable.

				if (contents instanceof JPopupMenu) {
					Component[] children = ((JPopupMenu) contents).getComponents();

					for (int i = 0; i < children.length; i++) {
						if (children[i] instanceof MenuElement ||
								children[i] instanceof JSeparator) {
							continue;
						} else {
							focusableWindowState = true;
							break;
						}
					}
				}
			}

			// A cached window is reused only when its focusable state matches the one needed now;
			// otherwise it is disposed and a fresh popup is built.
			if (popup == null ||
					((JWindow) popup.getComponent()).getFocusableWindowState() != focusableWindowState) {
				// There is no cached Popup or the cached Popup cannot be
				// focusable, discard the cached one and create a new one.
				//
				if (popup != null) {
					// Discard the cached one.
					//
					popup._dispose();
				}
				popup = new HeavyWeightPopup();
			}

			popup.reset(owner, contents, ownerX, ownerY);

			// Only make the window focusable if the popup menu holds components
			// other than menu elements and separators.
			if (focusableWindowState) {
				JWindow w = (JWindow) popup.getComponent();
				w.setFocusableWindowState(true);
				w.setName("###focusableSwingPopup###");
			}

			return popup;
		}

		/**
		 * Creates the window on first use, then moves it to the given screen point and adds the
		 * contents at CENTER, so the same popup can be refilled after hide emptied it.
		 */
		void reset(Component owner, Component contents, int ownerX, int ownerY) {
			if (getComponent() == null) {
				component = createComponent(owner);
			}
			if (getComponent() instanceof JWindow) {
				JWindow w = (JWindow) getComponent();
				w.setLocation(ownerX, ownerY);
				w.getContentPane().add(contents, BorderLayout.CENTER);
				contents.invalidate();

				if (w.isVisible()) {
					// Do not call pack() if window is not visible,
					// a programmer may miss the moment when the
					// heavy weight popup become visible, if it
					// was hidden.
					pack();
				}
			}
		}

		void pack() {
			Component c = getComponent();
			if (c instanceof Window) {
				((Window) c).pack();
			}
		}

		/**
		 * Returns null when headless, which makes reset skip the JWindow setup.
		 */
		Component createComponent(Component owner) {
			return GraphicsEnvironment.isHeadless() ? null :
					new HeavyWeightWindow(getParentWindow(owner));
		}

		/**
		 * Falls back to a new DefaultFrame when the owner has no window, so a HeavyWeightWindow
		 * always gets a parent.
		 */
		private Window getParentWindow(Component owner) {
			Window window = null;
			if (owner instanceof Window) {
				window = (Window) owner;
			} else if (owner != null) {
				window = SwingUtilities.getWindowAncestor(owner);
			}
			if (window == null) {
				window = new DefaultFrame();
			}
			return window;
		}

		Component getComponent() {
			return component;
		}

        /* Takes a cached HeavyWeightPopup for the given window out of the
         * cache, or returns null if there is none.
         */

		private static HeavyWeightPopup getRecycledHeavyWeightPopup(Window w) {
			// The same class lock guards every access to the cache, including the windowClosed
			// listener, so a popup cannot be taken and disposed at the same time.
			synchronized (HeavyWeightPopup.class) {
				Map<Window, List<HeavyWeightPopup>> cache = getHeavyWeightPopupCache();
				if (!cache.containsKey(w)) {
					return null;
				}
				List<HeavyWeightPopup> popups = cache.get(w);
				int popupsSize;
				// The first entry is removed as it is handed out, so one cached popup is never
				// given to two callers.
				if ((popupsSize = popups.size()) > 0) {
					HeavyWeightPopup r = popups.get(0);
					popups.remove(0);
					return r;
				}
				return null;
			}
		}

		@SuppressWarnings("unchecked")
		private static Map<Window, List<HeavyWeightPopup>> getHeavyWeightPopupCache() {
			// Created lazily with capacity 2 and stored in the current AppContext, so later calls
			// in that context find the same map.
			synchronized (HeavyWeightPopup.class) {
				Map<Window, List<HeavyWeightPopup>> cache =
						(Map<Window, List<HeavyWeightPopup>>) appContextGet(heavyWeightPopupCacheKey);
				if (cache == null) {
					cache = new HashMap<Window, List<HeavyWeightPopup>>(2);
					appContextPut(heavyWeightPopupCacheKey, cache);
				}
				return cache;
			}
		}

		static Object appContextGet(Object key) {
			return AppContext.getAppContext().get(key);
		}

		static void appContextPut(Object key, Object value) {
			AppContext.getAppContext().put(key, value);
		}

		/**
		 * The window ancestor of the popup's JWindow is its parent window. Popups whose parent is
		 * a DefaultFrame or a hidden window are disposed at once rather than cached.
		 */
		private static void recycleHeavyWeightPopup(HeavyWeightPopup popup) {
			synchronized (HeavyWeightPopup.class) {
				Window window = SwingUtilities.getWindowAncestor(popup.getComponent());
				Map<Window, List<HeavyWeightPopup>> cache = getHeavyWeightPopupCache();

				if (window instanceof DefaultFrame || !window.isVisible()) {
					popup._dispose();
					return;
				}

                /* Keep the popup in the cache of its window; the cached popups
                 * are disposed when the window is closed.
                 */
				List<HeavyWeightPopup> popups;
				if (cache.containsKey(window)) {
					popups = cache.get(window);
				} else {
					popups = new ArrayList<HeavyWeightPopup>();
					cache.put(window, popups);

					// The listener is added only when a window's list is first created, so each
					// window gets one. On close it removes the list under the lock, then disposes
					// the popups outside it from last to first.
					window.addWindowListener(new WindowAdapter() {
						public void windowClosed(WindowEvent we) {
							List<HeavyWeightPopup> popupsToDispose;

							synchronized (HeavyWeightPopup.class) {
								Map<Window, List<HeavyWeightPopup>> cache = getHeavyWeightPopupCache();
								popupsToDispose = cache.remove(window);
							}

							if (popupsToDispose != null) {
								for (int counter = popupsToDispose.size() - 1; counter >= 0; counter--) {
									popupsToDispose.get(counter)._dispose();
								}
							}
						}
					});
				}

				// With five popups already cached for a window, the next one recycled is disposed
				// instead of added.
				if (popups.size() < MAX_CACHE_SIZE) {
					popups.add(popup);
				} else {
					popup._dispose();
				}
			}
		}

		/**
		 * Hides the window and empties its content pane before recycling it. An exception is
		 * printed to System.out, and recycling still runs afterwards.
		 */
		public void hide() {
			try {
				Component c = getComponent();
				if (c instanceof JWindow) {
					c.hide();

                    /* If we don't remove the contents it will end up in the
                     * cachedRecycledHeavyWeightPopup and will end up referencing
                     * this heavy weight component.
                     */
					((JWindow) c).getContentPane().removeAll();

				}
				dispose();
			} catch (Exception r) {
				r.printStackTrace(System.out);
			}
			recycleHeavyWeightPopup(this);
		}

		/**
		 * hide calls this, so hiding never destroys the window; the actual teardown is in
		 * _dispose, used when a popup leaves the cache.
		 */
		void dispose() {
			// No-op
		}

		/**
		 * The ancestor is looked up before the JWindow is disposed, so a DefaultFrame parent can
		 * be disposed as well.
		 */
		void _dispose() {
			Component c = getComponent();
			Window window = SwingUtilities.getWindowAncestor(c);
			if (c instanceof JWindow) {
				( (Window)c).dispose();
				c = null;
			}
			if (window instanceof DefaultFrame) {
				window.dispose();
			}
		}
	}

	/**
	 * An inner class, so it can only be created through an enclosing factory instance. It draws
	 * its contents in a panel whose alpha comes from curalpha.
	 */
	class MyPopup extends Popup {
		Component owner;
		Component component;
		int x, y;
		/**
		 * Opacity used by the panel's paint. show's thread raises it by 0.2 every 50 ms: repaints
		 * at 0.2, 0.4, 0.6 and 0.8, reaches about 1.0 and stops, then clamps to 0.95 for a final
		 * repaint.
		 */
		float curalpha = 0.2f;

		public MyPopup(Component owner, Component contents, int ownerX, int ownerY) {
			super(owner, contents, ownerX, ownerY);
			if (component instanceof JToolTip) {
				((JToolTip) contents).setBorder(null);
			}
			reset(owner, contents, ownerX, ownerY);
		}

		/**
		 * Removes the panel from its parent and repaints the area it covered, then drops the owner
		 * and empties the panel.
		 */
		public void hide() {
			Component c = getComponent();
			if (c != null) {
				Container p = c.getParent();
				if (p != null) {
					Rectangle r = c.getBounds();
					p.remove(c);
					p.repaint(r.x, r.y, r.width, r.height);

				}
			}
			owner = null;
			((Container) getComponent()).removeAll();
		}

		/**
		 * Walks up from the owner. Each JRootPane that is not inside a JInternalFrame replaces
		 * parent with its layered pane, so the outermost such pane wins; the walk stops at a
		 * Window or JApplet. For example, a button in a JFrame's content pane ends with the
		 * frame's layered pane as parent.
		 */
		public void show() {
			Container parent = null;
			if (owner != null) {
				parent = owner instanceof Container ? (Container) owner : owner.getParent();
			}

			Container p = parent;
			while (p != null) {
				if (p instanceof JRootPane) {
					if (!(p.getParent() instanceof JInternalFrame)) {
						parent = ((JRootPane) p).getLayeredPane();
					}
				} else if (p instanceof Window) {
					if (parent == null) {
						parent = p;
					}
					break;
				} else if (p instanceof JApplet) {
					break;
				}
				p = p.getParent();
			}

			p = null;

			Point point;
			// convertScreenLocationToParent throws Error when parent has no Window ancestor; the
			// fallback then converts the point directly.
			try {
				point = convertScreenLocationToParent(parent, x, y);
			} catch (Error e) {
				e.printStackTrace(System.out);
				point = new Point(x, y);
				SwingUtilities.convertPointFromScreen(point, parent);
			}
			if (point == null) {
				return;
			}
			Component comp = getComponent();
			comp.setLocation(point.x, point.y);
			// Position 0 is the front of POPUP_LAYER, so the popup covers other popups already in
			// that layer.
			if (parent instanceof JLayeredPane) {
				((JLayeredPane) parent).add(comp, JLayeredPane.POPUP_LAYER, 0);
			} else {
				parent.add(comp);
			}
			// Fade the popup in by raising its alpha step by step
			new Thread(new Runnable() {
				public void run() {
					while (true) {
						getComponent().repaint();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
						}
						curalpha += 0.2f;
						if (curalpha >= 0.95) {
							break;
						}
					}
					curalpha = 0.95f;
					getComponent().repaint();
				}
			}).start();
		}

		/**
		 * Converts the screen point into parent's coordinates once parent or any of its ancestors
		 * is a Window; otherwise it throws the Error that show catches.
		 */
		Point convertScreenLocationToParent(Container parent, int x, int y) {
			for (Container p = parent; p != null; p = p.getParent()) {
				if (p instanceof Window) {
					Point point = new Point(x, y);
					SwingUtilities.convertPointFromScreen(point, parent);
					return point;
				}
			}
			throw new Error("convertScreenLocationToParent: no window ancestor");
		}

		public void pack() {
			Component c = getComponent();
			if (c != null) {
				c.setSize(c.getPreferredSize());
			}
		}

		/**
		 * A top-level frame, dialog or window is replaced by its layered pane, so show starts its
		 * walk from there.
		 */
		void reset(Component owner, Component contents, int ownerX, int ownerY) {
			if (owner instanceof JFrame || owner instanceof JDialog || owner instanceof JWindow) {
				owner = ((RootPaneContainer) owner).getLayeredPane();
			}

			if (getComponent() == null) {
				component = createComponent(contents);
			}
			if (getComponent() instanceof JWindow) {
				JWindow wnd = (JWindow) getComponent();
				wnd.setLocation(ownerX, ownerY);
				wnd.getContentPane().add(contents, BorderLayout.CENTER);
				contents.invalidate();

				if (wnd.isVisible()) {
					// Do not call pack() if window is not visible,
					// a programmer may miss the moment when the
					// heavy weight popup become visible, if it
					// was hidden.
					pack();
				}
			}

			// Screen coordinates kept for show's conversion and for fitsOnScreen.
			x = ownerX;
			y = ownerY;

			this.owner = owner;
		}

		/**
		 * The panel is double-buffered and opaque. Its paint draws with SRC_OVER at curalpha; if
		 * the Graphics is not a Graphics2D, the exception is swallowed and painting goes ahead
		 * without alpha.
		 */
		Component createComponent(Component contents) {
			JComponent res = new JPanel(new BorderLayout(), true) {
				public void paint(Graphics gr) {
					Composite comp = null;
					try {
						Graphics2D gr2 = (Graphics2D) gr;
						comp = gr2.getComposite();
						int type = AlphaComposite.SRC_OVER;
						AlphaComposite acomp = AlphaComposite.getInstance(type, curalpha);
						gr2.setComposite(acomp);
					} catch (Exception e) {
					}
					super.paint(gr);
					// Restores the composite only when one was read, so the shared Graphics is not
					// left translucent.
					if (comp != null)
						((Graphics2D) gr).setComposite(comp);
				}
			};
			res.add(contents);
			res.setOpaque(true);
			return res;
		}

		Component getComponent() {
			return component;
		}

		private Window getParentWindow(Component owner) {
			Window window = null;
			if (owner instanceof Window) {
				window = (Window) owner;
			} else if (owner != null) {
				window = SwingUtilities.getWindowAncestor(owner);
			}
			if (window == null) {
				window = new Frame();
			}
			return window;
		}

		/**
		 * True when any visible window owned by the owner's window intersects the popup's bounds;
		 * false whenever owner, component or window is missing.
		 */
		boolean overlappedByOwnedWindow() {
			Component cmpt = getComponent();
			if (owner == null || cmpt == null) {
				return false;
			}

			Window wnd = SwingUtilities.getWindowAncestor(owner);
			if (wnd == null) {
				return false;
			}

			Window[] windows = wnd.getOwnedWindows();
			if (windows == null) {
				return false;
			}

			Rectangle r = cmpt.getBounds();
			for (int i = 0; i < windows.length; i++) {
				Window w = windows[i];
				if (w.isVisible() && r.intersects(w.getBounds())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Checks the first JFrame, JDialog or JWindow ancestor of the owner: its bounds minus
		 * insets must contain the popup. For a frame at (100,100), 800x600, with insets of 30 at
		 * the top and 8 on the other sides, the area is (108,130,784,562), so a 100x50 popup at
		 * (200,200) fits. A JApplet uses its on-screen bounds; any other Window or Applet gives
		 * false.
		 */
		boolean fitsOnScreen() {
			Component cmpt = getComponent();
			if (owner == null || cmpt == null) {
				return false;
			}

			int w = cmpt.getWidth();
			int h = cmpt.getHeight();

			Container p;
			for (p = owner.getParent(); p != null; p = p.getParent()) {
				if (p instanceof JFrame || p instanceof JDialog || p instanceof JWindow) {
					Rectangle r = p.getBounds();
					Insets i = p.getInsets();
					r.x += i.left;
					r.y += i.top;
					r.width -= i.left + i.right;
					r.height -= i.top + i.bottom;
					return r.contains(x, y, w, h);
				} else if (p instanceof JApplet) {
					// We will only return true if we fit within the applet
					// bounds.
					Rectangle r = p.getBounds();
					Point pt = p.getLocationOnScreen();
					r.x = pt.x;
					r.y = pt.y;
					return r.contains(x, y, w, h);
				} else if (p instanceof Window) {
					break;
				} else if (p instanceof Applet) {
					break;
				}
			}
			return false;
		}
	}
}
