package belsatec.printing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle that may be filled and outlined and holds other print objects; their positions
 * are taken inside the frame.
 */
public class PFFrame extends PFPrintObject {

   private final List<PFPrintObject> children = new ArrayList<PFPrintObject>();
   private Color lineColor = Color.BLACK;
   /**
    * With the defaults, a frame is outlined in black and not filled.
    */
   private Color fillColor;

   /**
    * Adds an object laid inside the frame.
    */
   public void add(PFPrintObject child) {
      children.add(child);
   }

   /**
    * @param color the outline colour; null draws no outline
    */
   public void setLineColor(Color color) {
      lineColor = color;
   }

   /**
    * @param color the fill colour; null leaves the frame empty
    */
   public void setFillColor(Color color) {
      fillColor = color;
   }

   /**
    * Without a width of its own the frame is as wide as its children reach.
    */
   @Override
   protected double getNaturalWidth() {
      double w = 0.0;
      // Children are laid against an empty box at the origin. The frame is as wide as the farthest
      // right edge, so a child at x 72 with width 144 makes it 216.
      Rectangle2D origin = new Rectangle2D.Double(0, 0, 0, 0);
      for (PFPrintObject c : children) {
         w = Math.max(w, c.layout(origin).getMaxX());
      }
      return w;
   }

   @Override
   protected double getNaturalHeight(double width) {
      double h = 0.0;
      // Children are measured at the given width so text can wrap to it. A negative width counts
      // as 0.
      Rectangle2D origin = new Rectangle2D.Double(0, 0, Math.max(width, 0.0), 0);
      for (PFPrintObject c : children) {
         h = Math.max(h, c.layout(origin).getMaxY());
      }
      return h;
   }

   /**
    * Fill first, then children, then the outline, so the outline is drawn over the children.
    */
   @Override
   void render(Graphics2D g, Rectangle2D bounds, PFPage page) {
      if (fillColor != null) {
         g.setColor(fillColor);
         g.fill(bounds);
      }
      for (PFPrintObject c : children) {
         c.render(g, c.layout(bounds), page);
      }
      if (lineColor != null) {
         g.setColor(lineColor);
         // The stroke is half a point wide, since the page draws in points.
         g.setStroke(new BasicStroke(0.5f));
         g.draw(bounds);
      }
   }
}
