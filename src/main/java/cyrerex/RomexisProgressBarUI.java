/*
 * Paints progress bars in two styles. Inside a dialog it draws a flat track: a thin
 * foreground-coloured line across the full interior, then a thicker dark-blue line from the left
 * edge up to the filled amount. Anywhere else it uses the basic painter and adds a gradient
 * highlight and shadow chosen by orientation.
 */
package cyrerex;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class RomexisProgressBarUI extends BasicProgressBarUI {

  /**
   * Clears opacity so the area around the thin drawn lines shows the parent behind it.
   */
  public static ComponentUI createUI(JComponent c) {
    c.setOpaque(false);
    return new RomexisProgressBarUI();
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    if (c != null && SwingUtilities.getWindowAncestor(c) instanceof JDialog && progressBar != null) {
      Insets b = progressBar.getInsets(); // area for border
      int barRectWidth = progressBar.getWidth() - (b.right + b.left);
      int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);
      // A border as large as the bar leaves no interior, so nothing is drawn.
      if (barRectWidth <= 0 || barRectHeight <= 0) {
        return;
      }
      int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
      Graphics2D g2 = (Graphics2D) g;
      // The original stroke is restored at the end so later painting with this Graphics keeps it.
      Stroke str = g2.getStroke();
      g2.setColor(progressBar.getForeground());
      g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      // Both lines sit at the vertical middle of the interior; e.g. height 20 with insets 2 and 2
      // gives interior 16 and y = 8 + 2 = 10.
      g2.drawLine(b.left, barRectHeight / 2 + b.top, b.left + barRectWidth, barRectHeight / 2 + b.top);
      g2.setColor(LAFConstants.DARK_BLUE);
      g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      g2.drawLine(b.left, barRectHeight / 2 + b.top, amountFull + b.left, barRectHeight / 2 + b.top);
      g2.setStroke(str);
    } else {
      if (progressBar != null) {
        super.paint(g, c);
      }
      if (((JProgressBar) c).getOrientation() == JProgressBar.HORIZONTAL) {
        RomexisGradients.drawHorizontalHighlight(g, c);
        RomexisGradients.drawHorizontalShadow(g, c);
      } else {
        RomexisGradients.drawVerticalHighlight(g, c);
        RomexisGradients.drawVerticalShadow(g, c);

      }
    }
  }
}
