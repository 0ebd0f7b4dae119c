package belsatec.printing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A Swing or AWT component printed as it paints itself, scaled to fit its bounds with its
 * proportions kept and centred in them. A component that has no size yet is laid out at its
 * preferred size first.
 */
public class PFVisualComponent extends PFPrintObject {

   private Component component;

   /**
    * @param component the component to print
    */
   public void setComponent(Component component) {
      this.component = component;
   }

   private Dimension prepare() {
      Dimension d = component.getSize();
      if (d.width <= 0 || d.height <= 0) {
         d = component.getPreferredSize();
         // This resizes the component itself, and the size stays after printing.
         component.setSize(d);
      }
      component.doLayout();
      component.validate();
      return d;
   }

   @Override
   protected double getNaturalWidth() {
      return component == null ? 0.0 : prepare().width;
   }

   @Override
   protected double getNaturalHeight(double width) {
      if (component == null) {
         return 0.0;
      }
      Dimension d = prepare();
      // Keeps the proportions: a 300x200 component at width 150 gives 100.
      return width > 0 && d.width > 0 ? width * d.height / d.width : d.height;
   }

   @Override
   void render(Graphics2D g, Rectangle2D bounds, PFPage page) {
      if (component == null) {
         return;
      }
      Dimension d = prepare();
      if (d.width <= 0 || d.height <= 0 || bounds.isEmpty()) {
         return;
      }
      // One factor for both axes keeps the proportions. Bounds 300x100 and a 600x100 component
      // give 0.5, drawn at 300x50 and moved down 25.
      double scale = Math.min(bounds.getWidth() / d.width, bounds.getHeight() / d.height);
      // A copy, so the translate, scale and clip do not reach objects drawn afterwards; it is
      // disposed in finally.
      Graphics2D cg = (Graphics2D) g.create();
      try {
         cg.translate(bounds.getX() + (bounds.getWidth() - d.width * scale) / 2.0,
               bounds.getY() + (bounds.getHeight() - d.height * scale) / 2.0);
         cg.scale(scale, scale);
         cg.clipRect(0, 0, d.width, d.height);
         component.printAll(cg);
      } finally {
         cg.dispose();
      }
   }
}
