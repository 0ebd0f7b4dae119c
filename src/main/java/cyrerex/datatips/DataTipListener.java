package cyrerex.datatips;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Watches the pointer over a registered component. When it rests on a cell whose content is cut
 * off (its renderer wants more width than the cell shows), a tip with the whole content is laid
 * over the cell; it goes when the pointer leaves the cell. Mouse events on the tip are handed to
 * the component below, so clicking and scrolling work as without it.
 */
abstract class DataTipListener extends MouseInputAdapter {

	/**
	 * Never null; NONE while no tip is shown.
	 */
	private DataTipCell m_Cell = DataTipCell.NONE;
	private Popup m_Popup;

	DataTipListener() {
	}

	/**
	 * The cell of the component at the point, or {@link DataTipCell#NONE}.
	 */
	abstract DataTipCell getCell(JComponent c, Point p);

	@Override
	public void mouseMoved(MouseEvent e) {
		// The listener is only installed on JComponents.
		JComponent c = (JComponent) e.getSource();
		follow(c, e.getPoint());
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Pressing or dragging drops the tip, so it does not cover the selection or drag.
		hideTip();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		hideTip();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		JComponent c = (JComponent) e.getSource();
		// leaving into the tip keeps it; leaving the visible area drops it
		if (!c.getVisibleRect().contains(e.getPoint())) {
			hideTip();
		}
	}

	/**
	 * Shows, keeps or drops the tip for the pointer at p over c.
	 */
	void follow(JComponent c, Point p) {
		// A hidden component or a point outside the visible part has no cell.
		DataTipCell cell = c.isShowing() && c.getVisibleRect().contains(p) ? getCell(c, p) : DataTipCell.NONE;
		// Same place: the tip stays as it is, not rebuilt on every move.
		if (cell.equals(m_Cell)) {
			return;
		}
		// hideTip resets m_Cell to NONE, so the new cell is stored after it.
		hideTip();
		m_Cell = cell;
		if (!cell.isSet()) {
			return;
		}
		Rectangle bounds = cell.getCellBounds();
		// Only the visible part of the cell counts, so a cell partly scrolled out of view needs a
		// tip too.
		Rectangle visible = bounds.intersection(c.getVisibleRect());
		Component renderer = cell.getRendererComponent();
		if (renderer == null || visible.isEmpty()) {
			return;
		}
		Dimension pref = renderer.getPreferredSize();
		// Nothing is cut off when the preferred width fits and the cell's left edge is not
		// scrolled away.
		if (pref.width <= visible.width && bounds.x >= visible.x) {
			return; // everything is shown already
		}
		// Two extra pixels for the frame's side lines, and never narrower than the visible part. A
		// preferred width of 150 over 100 visible pixels gives 152.
		TipComponent tip = new TipComponent(c, cell, new Dimension(Math.max(pref.width + 2, visible.width), bounds.height));
		// At the cell's own top-left, which may lie left of the visible area.
		Point at = new Point(bounds.x, bounds.y);
		SwingUtilities.convertPointToScreen(at, c);
		m_Popup = PopupFactory.getSharedInstance().getPopup(c, tip, at.x, at.y);
		m_Popup.show();
	}

	/** Drops the tip, if one is shown. */
	void hideTip() {
		if (m_Popup != null) {
			m_Popup.hide();
			m_Popup = null;
		}
		m_Cell = DataTipCell.NONE;
	}

	/**
	 * The tip: paints the cell's renderer at full width with a thin frame, and passes its mouse
	 * events on to the component below.
	 */
	private final class TipComponent extends JComponent {

		private final DataTipCell m_TipCell;
		private final JComponent m_Owner;
		private final CellRendererPane m_RendererPane = new CellRendererPane();

		TipComponent(JComponent owner, DataTipCell cell, Dimension size) {
			m_Owner = owner;
			m_TipCell = cell;
			setPreferredSize(size);
			add(m_RendererPane);
			MouseInputAdapter forward = new MouseInputAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					pass(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					pass(e);
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					pass(e);
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					// Moves over the tip count as moves over the owner, so the tip changes or goes
					// when the pointer reaches another cell.
					Point p = SwingUtilities.convertPoint(TipComponent.this, e.getPoint(), m_Owner);
					follow(m_Owner, p);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					pass(e);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					Point p = SwingUtilities.convertPoint(TipComponent.this, e.getPoint(), m_Owner);
					// Leaving the tip over its own cell keeps it; the owner's move events decide
					// from there.
					if (!m_TipCell.getCellBounds().contains(p)) {
						hideTip();
					}
				}

				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					// Hidden first: the owner scrolls and the tip would no longer match its cell.
					hideTip();
					pass(e);
				}
			};
			addMouseListener(forward);
			addMouseMotionListener(forward);
			addMouseWheelListener(forward);
		}

		private void pass(MouseEvent e) {
			// The copy carries the owner as source and the point in the owner's coordinates.
			m_Owner.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, m_Owner));
		}

		@Override
		protected void paintComponent(Graphics g) {
			Component renderer = m_TipCell.getRendererComponent();
			if (renderer == null) {
				return;
			}
			// The background is filled first, as the renderer may not paint its own.
			g.setColor(m_Owner.getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			// One pixel in from the left and right for the frame; full height, validating the
			// renderer before painting.
			m_RendererPane.paintComponent(g, renderer, this, 1, 0, getWidth() - 2, getHeight(), true);
			g.setColor(Color.GRAY);
			// The frame goes last so it lies over the renderer.
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
