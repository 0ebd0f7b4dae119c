/*
 * Paints popup menu separators that continue the menu's icon gutter. It draws a grey-and-white
 * vertical edge at x = 28, a horizontal rule at mid-height starting at x = 32, and a slightly
 * darker gutter strip; it reports a fixed 12 px height.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;

public class RomexisPopupMenuSeparatorUI extends BasicPopupMenuSeparatorUI
{
      public static ComponentUI createUI(JComponent c)
      {
            return new RomexisPopupMenuSeparatorUI();
      }
      
      /**
       * Painting order matters: the background fill comes first, then the gutter edge lines, then
       * the rule in the foreground colour with a background-coloured line just below it, and
       * finally the 28 px gutter strip, which stops short of the edge at x = 28.
       */
      public void paint(Graphics g, JComponent c)
      {
            	Dimension size = c.getSize();
		g.setColor(c.getBackground());
		g.fillRect(0, 0, size.width,size.height);
		g.setColor(new Color(224,224,224));
		g.drawLine(28, 0,28, size.height);
		g.setColor(new Color(255,255,255));
		g.drawLine(29, 0,29, size.height);
		g.setColor(c.getForeground());
		g.drawLine(32, size.height / 2, size.width, size.height / 2);
                g.setColor(c.getBackground());
		g.drawLine(32, (size.height / 2) + 1, size.width, (size.height / 2) + 1);
                
                Color cc = c.getBackground();
                // Each channel is darkened by 10 and clamped at 0; for example (240, 240, 240)
                // becomes (230, 230, 230), and a channel of 5 becomes 0.
                cc = new Color(Math.max(0, cc.getRed() - 10), Math.max(0, cc.getGreen() - 10), Math.max(0, cc.getBlue() - 10));
                g.setColor(cc);
                g.fillRect(0,0, 28, size.height);
      }
      
      public Dimension getPreferredSize(JComponent c)
      {
             // Width 0 leaves the popup to stretch the separator across the menu; the height is a
             // fixed 12, so the rule falls at y = 6.
             return new Dimension(0, 12);
              
      }
              
}
