package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A grip of small raised dots filling an area, as drawn on floatable toolbars.
 */
public class RomexisDots implements Icon {

	private static final Color LIGHT = Color.WHITE;
	private static final Color DARK = new Color(140, 148, 160);

	private int m_Width;
	private int m_Height;

	/**
	 * A zero or negative size paints no dots.
	 */
	public RomexisDots(int width, int height) {
		setDotsArea(width, height);
	}

	/** Sets the size of the area the dots fill. */
	public void setDotsArea(int width, int height) {
		m_Width = width;
		m_Height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// a dot every 3 pixels: a dark pixel with a light one below right for the raised look
		for (int dy = 0; dy + 1 < m_Height; dy += 3) {
			for (int dx = 0; dx + 1 < m_Width; dx += 3) {
				g.setColor(LIGHT);
				g.fillRect(x + dx + 1, y + dy + 1, 1, 1);
				g.setColor(DARK);
				g.fillRect(x + dx, y + dy, 1, 1);
			}
		}
	}

	@Override
	public int getIconWidth() {
		return m_Width;
	}

	@Override
	public int getIconHeight() {
		return m_Height;
	}
}
