/*
 * Paints a menu-style separator: a two-tone vertical line at x=28/29 beside a fixed-colour
 * 28-pixel left band, and the component's foreground and background lines from x=32 rightward.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class RomexisSeparatorUI extends BasicSeparatorUI
{
public void paint(Graphics g, JComponent c){
	Dimension s = c.getSize();
	g.setColor(new Color(224, 224, 224));
	g.drawLine(28, 0, 28, s.height);
	g.setColor(new Color(255, 255, 255));
	g.drawLine(29, 0, 29, s.height);
	
	g.setColor(c.getForeground());
	g.drawLine(32, 0, s.width, 0);

	g.setColor(c.getBackground());    
	g.drawLine(32, 1, s.width, 1);
	
	Color bg = c.getBackground();
	
	bg = new Color(228, 228, 220);
	
	g.setColor(bg);    
	g.fillRect(0, 0, 28, s.height);
}
}
