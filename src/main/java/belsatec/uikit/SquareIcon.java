/*
 * Paints a filled rectangle with a white outline and a text string centered inside it, sized by
 * settable width and height that default to 12 by 12. Color, text color and text can be changed
 * between paints.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Filled square icon with a border and centered text
 */
public class SquareIcon implements Icon {
   
	private Color m_Color;
	private Color m_TextColor = Color.BLACK;
	private Color m_BorderColor = Color.WHITE;
    private int m_BorderWidth;
    private String m_Text = "";
    private int m_Width = 12;
    private int m_Height = 12;
    
	public SquareIcon(Color color, int borderWidth)
	{
        m_Color = color;
        m_BorderWidth = borderWidth;
	}
	
	public SquareIcon(Color color, int borderWidth, int width, int height, String text)
    {
        m_Color = color;
        m_BorderWidth = borderWidth;
        m_Width = width;
        m_Height = height;
        m_Text = text;
    }
	 
	public void setIconWidth(int iconWidth) 
	{
		m_Width = iconWidth;
	}
	
    @Override
    public int getIconWidth()
    {
        return m_Width;
    }

    public void setIconHeight(int iconHeight) 
    {
    	m_Height = iconHeight;
    }
    
    @Override
    public int getIconHeight()
    {
        return m_Height;
    }

    public void setColor(Color color)
    {
    	m_Color = color;
    }
    
    public void setTextColor(Color color)
    {
        m_TextColor = color;
    }
    
    public void setText(String text) { m_Text = text; }
    
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.setColor(m_Color);
        // Fill and border use width-1 and height-1 and are offset by x and y, so the icon draws at
        // the given position.
        g.fillRect(x, y, getIconWidth()-1, getIconHeight()-1);
        g.setColor(m_BorderColor);
        g.drawRect(x, y, getIconWidth()-1, getIconHeight()-1);
        g.setColor(m_TextColor);
        FontMetrics fm = g.getFontMetrics();
        // Centers horizontally: width 12 with a text 6 pixels wide gives an offset of 3.
        x = x+(m_Width-fm.stringWidth(m_Text))/2;
        // drawString takes a baseline, so the text block height (ascent plus descent) is centered
        // and the ascent is added; e.g. height 12, ascent 9, descent 3 gives baseline y+9.
        y = y+(m_Height-(fm.getAscent()+fm.getDescent()))/2+fm.getAscent();  
        g.drawString(m_Text, x, y);
    }
}
