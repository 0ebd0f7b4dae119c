package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Swing icon that represents box shaped icon.
 * 
 */
public class BoxIcon implements Icon {

	private Color m_Color;

	private int m_BorderWidth;

	/**
	 * Creates new instance of colored box icon.
	 * 
	 * @param color
	 *            Box color
	 * @param borderWidth
	 *            Width of the dark border around the box
	 */
	public BoxIcon(Color color, int borderWidth) {
        m_Color = color;
        m_BorderWidth = borderWidth;
	}

	@Override
    public int getIconWidth() {
		return 12;
	}

	@Override
    public int getIconHeight() {
		return 12;
	}

	public void setColor(Color color) {
        m_Color = color;
	}
	
	public Color getColor() {
        return m_Color;
	}
	
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The outer rectangle is filled dark gray first so the inner fill leaves a frame of
        // m_BorderWidth pixels. With width 2 the inner box is 8 x 8 at offset 2; a width of 6 or
        // more leaves no inner area.
        Color origColor = m_Color;
        g.setColor(Color.DARK_GRAY);
        g.fillRect(x, y, getIconWidth(), getIconHeight());
        g.setColor(m_Color);
        // Icon size is fixed at 12 x 12 whatever border width or color is set.
        g.fillRect(x + m_BorderWidth, y + m_BorderWidth, getIconWidth() - m_BorderWidth*2, getIconHeight() - m_BorderWidth*2);
    }
	
}
