package jallanex.viewmodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A label that spreads its characters by a fixed tracking and paints the text twice more as
 * shadows, one offset to the upper left and one to the lower right. The preprocessing pages use it
 * for the device name.
 */
public class RichJLabel extends JLabel {

	/** Extra pixels between two characters */
	private int		m_nTracking;

	/**
	 * Offset and color of the shadow drawn up and to the left; a null color means no left shadow.
	 */
	private int		m_nLeftX		= 0;
	private int		m_nLeftY		= 0;
	private Color	m_leftColor		= null;

	/**
	 * Offset and color of the shadow drawn down and to the right; a null color means no right
	 * shadow.
	 */
	private int		m_nRightX		= 0;
	private int		m_nRightY		= 0;
	private Color	m_rightColor	= null;

	/**
	 * Creates the label.
	 *
	 * @param text the text shown
	 * @param tracking extra pixels put between two characters
	 */
	public RichJLabel(String text, int tracking) {
		super(text);
		m_nTracking = tracking;
	}

	/**
	 * Sets the shadow painted up and to the left of the text.
	 *
	 * @param x pixels to the left
	 * @param y pixels up
	 * @param color shadow color
	 */
	public void setLeftShadow(int x, int y, Color color) {
		m_nLeftX = x;
		m_nLeftY = y;
		m_leftColor = color;
		repaint();
	}

	/**
	 * Sets the shadow painted down and to the right of the text.
	 *
	 * @param x pixels to the right
	 * @param y pixels down
	 * @param color shadow color
	 */
	public void setRightShadow(int x, int y, Color color) {
		m_nRightX = x;
		m_nRightY = y;
		m_rightColor = color;
		repaint();
	}

	/**
	 * The text width with tracking, plus room for both shadows and the insets.
	 */
	@Override
	public Dimension getPreferredSize() {
		String text = getText();
		FontMetrics fm = getFontMetrics(getFont());
		Insets ins = getInsets();
		int w = 0;
		if (text != null && text.length() > 0)
			w = fm.stringWidth(text) + (text.length() - 1) * m_nTracking;
		// Both offsets are added so the text and both shadows fit, because the text is moved right
		// by the left offset.
		w += m_nLeftX + m_nRightX + ins.left + ins.right;
		int h = fm.getHeight() + m_nLeftY + m_nRightY + ins.top + ins.bottom;
		return new Dimension(w, h);
	}

	@Override
	protected void paintComponent(Graphics g) {
		String text = getText();
		// Needed because super.paintComponent is not called, so nothing else fills the background.
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (text == null || text.length() == 0)
			return;

		// Works on a copy so the rendering hint and colors don't leak into the caller's Graphics;
		// the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		Insets ins = getInsets();

		// the text sits right of and below the left shadow's offset
		int x = ins.left + m_nLeftX;
		int y = ins.top + m_nLeftY + fm.getAscent();

		// Shadows are drawn first, so the text is painted over them.
		if (m_leftColor != null)
			drawTracked(g2, text, fm, x - m_nLeftX, y - m_nLeftY, m_leftColor);
		if (m_rightColor != null)
			drawTracked(g2, text, fm, x + m_nRightX, y + m_nRightY, m_rightColor);
		drawTracked(g2, text, fm, x, y, isEnabled() ? getForeground() : Color.gray);
		g2.dispose();
	}

	// draws the text one character at a time, adding the tracking after each
	private void drawTracked(Graphics2D g2, String text, FontMetrics fm, int x, int y, Color color) {
		g2.setColor(color);
		for (int i = 0; i < text.length(); i++) {
			String ch = text.substring(i, i + 1);
			// Characters are drawn one at a time because drawString has no tracking; this ignores
			// kerning between pairs.
			g2.drawString(ch, x, y);
			x += fm.stringWidth(ch) + m_nTracking;
		}
	}
}
