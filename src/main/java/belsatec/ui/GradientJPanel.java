package belsatec.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that fills itself with a linear gradient from its background colour to a second
 * colour, top to bottom or left to right. It paints its gradient also when it is not opaque, so
 * children that are not opaque show it. Two panels can be linked, e.g. the title and the body of
 * a tool bar group: each then paints its part of one gradient running across both.
 */
public class GradientJPanel extends JPanel {

	/** Corner arc of a rounded panel, the one of the rounded borders drawn around such panels. */
	private static final int ROUNDED_ARC = 10;

	/** The colour at the end of the gradient; null for a lighter shade of the background. */
	private Color m_GradientColor;

	/** Fill a rounded rectangle, so the corners stay free inside a rounded border. */
	private boolean m_Rounded;

	/** The gradient runs top to bottom; otherwise left to right. */
	private boolean m_Vertical;

	/** The main tool bar panel this panel belongs to (0 for none). */
	private int m_PanelID;

	/** The sub tool bar this panel belongs to (0 for none). */
	private int m_SubToolBarID;

	/** Length of the gradient in pixels along its direction, after which the end colour fills
	 * the rest; 0 spreads the gradient over the whole panel. */
	private int m_GradientLength;

	/** The panel whose area the gradient spans together with this one; may be null. */
	private GradientJPanel m_LinkedPanel;

	/**
	 * A top-to-bottom gradient from the background to a lighter shade of it.
	 */
	public GradientJPanel() {
		this(null, false, true);
	}

	/**
	 * @param gradientColor the colour at the end of the gradient; null for a lighter shade of the
	 *            background
	 * @param rounded fill a rounded rectangle instead of the whole panel
	 * @param vertical gradient from top to bottom; false for left to right
	 */
	public GradientJPanel(Color gradientColor, boolean rounded, boolean vertical) {
		this(gradientColor, rounded, vertical, 0, 0, 0);
	}

	/**
	 * A panel of a sub tool bar.
	 * @param gradientColor the colour at the end of the gradient
	 * @param rounded fill a rounded rectangle instead of the whole panel
	 * @param vertical gradient from top to bottom; false for left to right
	 * @param panelID the main tool bar panel the sub tool bar belongs to
	 * @param subToolBarID the sub tool bar
	 */
	public GradientJPanel(Color gradientColor, boolean rounded, boolean vertical, int panelID, int subToolBarID) {
		this(gradientColor, rounded, vertical, panelID, subToolBarID, 0);
	}

	/**
	 * @param gradientColor the colour at the end of the gradient
	 * @param rounded fill a rounded rectangle instead of the whole panel
	 * @param vertical gradient from top to bottom; false for left to right
	 * @param panelID the main tool bar panel the panel belongs to, 0 for none
	 * @param subToolBarID the sub tool bar the panel belongs to, 0 for none
	 * @param gradientLength length of the gradient in pixels, 0 for the whole panel
	 */
	public GradientJPanel(Color gradientColor, boolean rounded, boolean vertical, int panelID, int subToolBarID,
			int gradientLength) {
		m_GradientColor = gradientColor;
		m_Rounded = rounded;
		m_Vertical = vertical;
		m_PanelID = panelID;
		m_SubToolBarID = subToolBarID;
		m_GradientLength = gradientLength;
	}

	/**
	 * Links a panel, so that the gradient runs across the area of both panels.
	 * @param panel the other panel; null unlinks
	 */
	public void linkPanel(GradientJPanel panel) {
		m_LinkedPanel = panel;
		repaint();
	}

	/**
	 * Paints the gradient; the children are painted over it.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		Color start = getBackground();
		if (start == null) {
			super.paintComponent(g);
			return;
		}
		// Without a set end colour the gradient runs to a lighter shade of the background, so a
		// panel built with null still shows a gradient.
		Color end = m_GradientColor != null ? m_GradientColor : start.brighter();

		// the area the gradient spans, in this panel's coordinates
		Rectangle area = new Rectangle(0, 0, getWidth(), getHeight());
		// The linked panel counts only if both panels are placed in the same window. Otherwise the
		// converted rectangle would not describe a place next to this panel.
		if (m_LinkedPanel != null && m_LinkedPanel.getParent() != null && getParent() != null
				&& SwingUtilities.getWindowAncestor(m_LinkedPanel) == SwingUtilities.getWindowAncestor(this)) {
			// The union grows the area to cover the linked panel too. Each panel still fills only
			// its own bounds, so together they show one gradient, each painting its slice.
			area = area.union(SwingUtilities.convertRectangle(m_LinkedPanel.getParent(), m_LinkedPanel.getBounds(), this));
		}

		// Beyond the gradient's end point the paint keeps the end colour. For example, with a
		// height of 40 and m_GradientLength 15, rows 15 to 39 are plain end colour.
		int length = m_Vertical ? area.height : area.width;
		if (m_GradientLength > 0 && m_GradientLength < length) {
			length = m_GradientLength;
		}
		// Math.max keeps the two gradient points apart when the area has no size.
		GradientPaint paint = m_Vertical
				? new GradientPaint(0, area.y, start, 0, area.y + Math.max(1, length), end)
				: new GradientPaint(area.x, 0, start, area.x + Math.max(1, length), 0, end);

		// A copy of the Graphics is used so that the paint and the antialiasing hint do not carry
		// over to the children painted next.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(paint);
		if (m_Rounded) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The arc matches the rounded border, so the corners outside the curve stay unpainted.
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), ROUNDED_ARC, ROUNDED_ARC);
		} else {
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		g2.dispose();
	}
}
