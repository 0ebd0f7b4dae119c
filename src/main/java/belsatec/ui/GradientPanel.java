package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import sellemex.tools.PseudoColors;

/**
 * Editor of a pseudo colour gradient: a strip showing the gradient with one marker per colour
 * stop. A marker can be dragged (the stops keep their order) and a double click on it opens a
 * colour chooser for its colour. The button beside the strip (see {@link #getColorPanel()}) opens
 * a menu of the predefined colour sets. Every change is reported to the update listeners with the
 * colours, the stops and the index of the predefined set, or -1 once the gradient was edited.
 * Stops hold x as a fraction 0..1 of the grey range.
 */
public class GradientPanel extends JPanel implements IColorReceiver {

	/** The owner of the colour chooser. */
	private final Frame m_Owner;

	/** The component whose cursor shows that the colour chooser is being built. */
	private final Component m_Parent;

	/** The gradient colours, one per stop. */
	private Color[] m_Colors;

	/** The stops; x is a fraction 0..1 of the grey range. */
	private final Point2D[] m_Points;

	/** The grey range, for the stops' tool tips. */
	private final int m_MaxGray;

	/** The predefined set shown, -1 once the gradient was edited. */
	private int m_ColorSet = -1;

	/** The stop being dragged, -1 for none. */
	private int m_Dragging = -1;

	/** The stop whose colour is being chosen, -1 for none. */
	private int m_ColorAdjust = -1;

	private ColorChooserDlg m_ColorDlg;

	private final List<IGradientUpdate> m_Listeners = new ArrayList<IGradientUpdate>();

	/** The strip together with the menu button. */
	private final JPanel m_ColorPanel;

	/**
	 * @param owner owner of the colour chooser
	 * @param parent the dialog showing the editor
	 * @param colors the colours, one per stop; edited in place
	 * @param points the stops; edited in place
	 * @param maxGray the grey range
	 * @param menuIcon icon of the menu button; null for the standard arrow
	 * @param menuRolloverIcon rollover icon of the menu button; null for the standard one
	 */
	public GradientPanel(Frame owner, Component parent, Color[] colors, Point2D[] points, int maxGray, Icon menuIcon,
			Icon menuRolloverIcon) {
		m_Owner = owner;
		m_Parent = parent;
		m_Colors = colors;
		m_Points = points;
		m_MaxGray = maxGray;
		setPreferredSize(new Dimension(200, 16));

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A press off every marker leaves -1, so the following drag and release do
				// nothing.
				m_Dragging = stopAt(e.getX());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Any press on a marker counts as an edit on release, even without movement. The
				// set index turns -1 and the listeners are told.
				if (m_Dragging >= 0) {
					m_Dragging = -1;
					m_ColorSet = -1;
					fireUpdate();
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					int i = stopAt(e.getX());
					if (i >= 0) {
						chooseColor(i);
					}
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				int i = stopAt(e.getX());
				setCursor(Cursor.getPredefinedCursor(i < 0 ? Cursor.DEFAULT_CURSOR : Cursor.E_RESIZE_CURSOR));
				// The tool tip shows the stop as a grey value. For example, 0.5 of 255 rounds to
				// 128.
				setToolTipText(i < 0 ? null : String.valueOf((int) Math.round(m_Points[i].getX() * m_MaxGray)));
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (m_Dragging >= 0 && getWidth() > 0) {
					// The position is clamped to the strip and turned into a fraction. At width
					// 200, a mouse at x 250 gives 199/200 = 0.995.
					double x = Math.max(0, Math.min(getWidth() - 1, e.getX())) / (double) getWidth();
					// Neighbouring stops stay 11 pixels apart, so they keep their order and stopAt
					// can still tell them apart. At width 200 the gap is 0.055.
					double gap = 11.0 / getWidth();
					if (m_Dragging > 0) {
						x = Math.max(x, m_Points[m_Dragging - 1].getX() + gap);
					}
					if (m_Dragging < m_Points.length - 1) {
						x = Math.min(x, m_Points[m_Dragging + 1].getX() - gap);
					}
					m_Points[m_Dragging].setLocation(x, m_Points[m_Dragging].getY());
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);

		final JPopupMenu popup = new JPopupMenu();
		for (int i = 0; i < PseudoColors.getNumOfDefaultSets(); i++) {
			final int set = i;
			JMenuItem item = new JMenuItem(new ImageIcon(preview(PseudoColors.getDefaultPseudoColors(i), 120, 12)));
			item.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// From here on m_Colors is the array of the chosen set, not the one given to
					// the constructor. Later colour choices and updates use it.
					m_Colors = PseudoColors.getDefaultPseudoColors(set);
					Point2D[] def = PseudoColors.getDefaultPseudoPointsFor2D();
					// Only as many stops as both arrays hold are reset; any further stops keep
					// their places.
					for (int p = 0; p < m_Points.length && p < def.length; p++) {
						m_Points[p].setLocation(def[p]);
					}
					m_ColorSet = set;
					repaint();
					fireUpdate();
				}
			});
			popup.add(item);
		}

		m_ColorPanel = new JPanel();
		m_ColorPanel.setLayout(new BoxLayout(m_ColorPanel, BoxLayout.X_AXIS));
		m_ColorPanel.setOpaque(false);
		final JButton menuButton = new JButton(menuIcon != null ? menuIcon : LevelsDlg.m_ArrowDown);
		menuButton.setRolloverIcon(menuRolloverIcon != null ? menuRolloverIcon : LevelsDlg.m_ArrowDownH);
		menuButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				popup.show(m_ColorPanel, 0, m_ColorPanel.getHeight());
			}
		});
		// The strip becomes a child of m_ColorPanel. Callers add getColorPanel() to their layout,
		// because adding this panel elsewhere would take it out of that panel.
		m_ColorPanel.add(this);
		m_ColorPanel.add(menuButton);
	}

	/**
	 * @return the panel holding the gradient strip and the button of the predefined sets
	 */
	public JPanel getColorPanel() {
		return m_ColorPanel;
	}

	/**
	 * Adds a listener told of every change of the gradient.
	 * @param listener the listener
	 */
	public void addUpdateListener(IGradientUpdate listener) {
		m_Listeners.add(listener);
	}

	/**
	 * Shows other colours at the same stops.
	 * @param colors the colours, one per stop
	 */
	public void setColors(Color[] colors) {
		m_Colors = colors;
		repaint();
	}

	/**
	 * Takes the colour chosen for the stop being edited.
	 * @param color the colour
	 */
	public void setColor(Color color) {
		// A colour arriving when no stop has been double clicked is ignored.
		if (m_ColorAdjust < 0 || color == null) {
			return;
		}
		m_Colors[m_ColorAdjust] = color;
		m_ColorSet = -1;
		repaint();
		fireUpdate();
	}

	private void chooseColor(int stop) {
		m_ColorAdjust = stop;
		// The chooser is built once and reused for every stop. The wait cursor covers its
		// construction.
		if (m_ColorDlg == null) {
			if (m_Parent != null) {
				m_Parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			// This panel is the chooser's receiver, and the chosen colour comes back through
			// setColor.
			m_ColorDlg = new ColorChooserDlg(m_Owner, this, null);
			if (m_Parent != null) {
				m_Parent.setCursor(Cursor.getDefaultCursor());
			}
		}
		m_ColorDlg.setColor(m_Colors[stop]);
		m_ColorDlg.setVisible(true);
	}

	private void fireUpdate() {
		for (IGradientUpdate l : m_Listeners) {
			l.updateColors(m_Colors, m_Points, m_ColorSet);
		}
	}

	/** The stop whose marker lies within 5 pixels of x, -1 for none. */
	private int stopAt(int x) {
		// The loop keeps the last match, so where markers overlap the higher stop is taken.
		int found = -1;
		for (int i = 0; i < m_Points.length; i++) {
			double px = m_Points[i].getX() * getWidth();
			if (x > px - 5 && x < px + 5) {
				found = i;
			}
		}
		return found;
	}

	/** The gradient of the colours at the default stops, for the menu. */
	private static BufferedImage preview(Color[] colors, int w, int h) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		fillGradient(g, colors, PseudoColors.getDefaultPseudoPointsFor2D(), w, h);
		g.dispose();
		return bi;
	}

	private static void fillGradient(Graphics2D g, Color[] colors, Point2D[] points, int w, int h) {
		int n = Math.min(colors.length, points.length);
		// The first colour fills everything first, which covers the part left of the first stop.
		g.setPaint(colors[0]);
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < n - 1; i++) {
			float x1 = (float) (points[i].getX() * w);
			float x2 = (float) (points[i + 1].getX() * w);
			// When two stops coincide, the end point is moved one pixel on, so the two gradient
			// points never coincide.
			g.setPaint(new GradientPaint(x1, 0, colors[i], Math.max(x2, x1 + 1), 0, colors[i + 1]));
			// Rounding up makes segments overlap instead of leaving an unpainted column. The last
			// segment runs to w, so right of the last stop the end colour of the acyclic paint
			// fills the strip.
			int right = i == n - 2 ? w : (int) Math.ceil(x2);
			g.fillRect((int) x1, 0, right - (int) x1, h);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		fillGradient(g2, m_Colors, m_Points, getWidth(), getHeight());
		int h = getHeight() / 2;
		for (int i = 0; i < m_Points.length && i < m_Colors.length; i++) {
			// Each marker is half the strip height wide, centred on its stop.
			Rectangle r = new Rectangle((int) (m_Points[i].getX() * getWidth()) - h / 2, 1, h, getHeight() - 3);
			g2.setPaint(m_Colors[i]);
			g2.fill(r);
			g2.setPaint(Color.BLACK);
			g2.draw(r);
			r.setBounds(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
			g2.setPaint(Color.WHITE);
			g2.draw(r);
		}
		g2.dispose();
	}
}
