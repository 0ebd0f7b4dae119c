package renvitec.smiledesign.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Lets the user resize an undecorated window by dragging its right or bottom edge (or the corner
 * between them), within the target's minimum size and the given maximum size.
 */
public class ComponentResizer extends MouseAdapter {

	/** Width of the band along the edges that grabs the mouse. */
	public static final int BORDER = 6;

	private Component m_Target;
	/**
	 * With no maximum set, only the target's minimum size limits a drag.
	 */
	private Dimension m_MaximumSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	private boolean m_ResizeX;
	private boolean m_ResizeY;
	private java.awt.Point m_Start;
	private Rectangle m_StartBounds;

	/**
	 * Resizes aTarget when its edges are dragged on aHandle, the component that covers it (a
	 * content pane) and so receives the mouse.
	 */
	public ComponentResizer(Component aTarget, Component aHandle) {
		m_Target = aTarget;
		if (aHandle != null) {
			aHandle.addMouseListener(this);
			aHandle.addMouseMotionListener(this);
		}
	}

	/**
	 * Attaches the resizer to the component; a previous target is released.
	 */
	public void setTarget(Component aTarget) {
		if (m_Target != null) {
			m_Target.removeMouseListener(this);
			m_Target.removeMouseMotionListener(this);
		}
		m_Target = aTarget;
		if (m_Target != null) {
			m_Target.addMouseListener(this);
			m_Target.addMouseMotionListener(this);
		}
	}

	public void setMaximumSize(Dimension aSize) {
		m_MaximumSize = aSize;
	}

	public Dimension getMaximumSize() {
		return m_MaximumSize;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		Component c = e.getComponent();
		boolean x = e.getX() >= c.getWidth() - BORDER;
		boolean y = e.getY() >= c.getHeight() - BORDER;
		c.setCursor(Cursor.getPredefinedCursor(x && y ? Cursor.SE_RESIZE_CURSOR : x ? Cursor.E_RESIZE_CURSOR
				: y ? Cursor.S_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// During a drag the resize cursor stays even when the mouse leaves the handle.
		if (m_Start == null)
			e.getComponent().setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void mousePressed(MouseEvent e) {
		Component c = e.getComponent();
		// The edge band is measured on the component that got the press, but the size change goes
		// to m_Target.
		m_ResizeX = e.getX() >= c.getWidth() - BORDER;
		m_ResizeY = e.getY() >= c.getHeight() - BORDER;
		if (m_ResizeX || m_ResizeY) {
			// m_Start is set only for a press inside the band, so drags that start elsewhere are
			// ignored.
			m_Start = e.getLocationOnScreen();
			m_StartBounds = m_Target.getBounds();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_Start == null)
			return;
		Dimension lMin = m_Target.getMinimumSize();
		// Screen coordinates keep the delta steady while the component grows under the mouse. For
		// example, a start width of 400 dragged 30 px right gives 430.
		int w = m_StartBounds.width + (m_ResizeX ? e.getXOnScreen() - m_Start.x : 0);
		int h = m_StartBounds.height + (m_ResizeY ? e.getYOnScreen() - m_Start.y : 0);
		// The maximum is applied first, so if the minimum exceeds the maximum, the minimum wins.
		w = Math.max(lMin.width, Math.min(m_MaximumSize.width, w));
		h = Math.max(lMin.height, Math.min(m_MaximumSize.height, h));
		m_Target.setSize(w, h);
		m_Target.validate();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Clearing the start ends the drag, and it also lets mouseExited reset the cursor again.
		m_Start = null;
		m_StartBounds = null;
	}
}
