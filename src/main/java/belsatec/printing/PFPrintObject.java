package belsatec.printing;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Something laid on a page: a frame, a paragraph, an image or a component. It sits at its
 * position inside its parent (the page's body or a frame), with its own size or, where none is
 * set, the size its content needs. A sticky side puts it at the parent's left/top (0), right/bottom
 * (1) or centre (2) instead of at its position; horizontal fill stretches it to the parent's right
 * edge.
 */
public abstract class PFPrintObject {

   /** Not sticky: the position counts. */
   public static final int STICKY_NONE = -1;
   /** Sticky to the left or top of the parent. */
   public static final int STICKY_LEADING = 0;
   /** Sticky to the right or bottom of the parent. */
   public static final int STICKY_TRAILING = 1;
   /** Centred in the parent. */
   public static final int STICKY_CENTER = 2;

   private PFPoint position = new PFPoint(new PFInchUnit(0.0), new PFInchUnit(0.0));
   /**
    * When null, the content's own size is used.
    */
   private PFUnit width;
   private PFUnit height;
   private int horizontalSticky = STICKY_NONE;
   private int verticalSticky = STICKY_NONE;
   private boolean horizontalFill;

   /**
    * @param position the top left corner inside the parent
    */
   public void setPosition(PFPoint position) {
      this.position = position;
   }

   /**
    * @return the top left corner inside the parent
    */
   public PFPoint getPosition() {
      return position;
   }

   /**
    * Sets width and height; a null side falls back to the content's own size.
    */
   public void setSize(PFSize size) {
      width = size.getWidth();
      height = size.getHeight();
   }

   /**
    * @return the size set, or for an unset side the size of the content
    */
   public PFSize getSize() {
      return new PFSize(width != null ? width : inch(getNaturalWidth()),
            height != null ? height : inch(getNaturalHeight(width != null ? width.getPoints() : -1)));
   }

   public void setWidth(PFUnit width) {
      this.width = width;
   }

   public void setHeight(PFUnit height) {
      this.height = height;
   }

   /**
    * @param sticky {@link #STICKY_LEADING} (left), {@link #STICKY_TRAILING} (right),
    *        {@link #STICKY_CENTER} or {@link #STICKY_NONE}
    */
   public void setHorizontalSticky(int sticky) {
      horizontalSticky = sticky;
   }

   /**
    * @param sticky {@link #STICKY_LEADING} (top), {@link #STICKY_TRAILING} (bottom),
    *        {@link #STICKY_CENTER} or {@link #STICKY_NONE}
    */
   public void setVerticalSticky(int sticky) {
      verticalSticky = sticky;
   }

   /**
    * @param fill whether the object reaches to the right edge of its parent
    */
   public void setHorizontalFill(boolean fill) {
      horizontalFill = fill;
   }

   /**
    * Width in points the content needs when no width is set.
    */
   protected double getNaturalWidth() {
      return 0.0;
   }

   /**
    * Height in points the content needs at the given width in points (-1: its own width).
    */
   protected double getNaturalHeight(double width) {
      return 0.0;
   }

   /**
    * Where the object lies, in points, inside a parent with the given bounds.
    */
   Rectangle2D layout(Rectangle2D parent) {
      // A null position or a null coordinate counts as 0.
      double x = parent.getX() + (position != null && position.getX() != null ? position.getX().getPoints() : 0.0);
      double y = parent.getY() + (position != null && position.getY() != null ? position.getY().getPoints() : 0.0);
      double w;
      if (horizontalFill) {
         // Not sticky: the width runs from x to the parent's right edge. Parent x 36 and width
         // 540, with position x 72, give x 108 and width 468. Sticky: the full parent width, so
         // place() puts it at the parent's x on any side.
         w = horizontalSticky == STICKY_NONE ? parent.getMaxX() - x : parent.getWidth();
      } else {
         // Fill wins over a set width.
         w = width != null ? width.getPoints() : getNaturalWidth();
      }
      // Height is measured at the width the object actually gets, so a paragraph wraps where it is
      // drawn; getSize passes -1 instead when no width is set.
      double h = height != null ? height.getPoints() : getNaturalHeight(w);
      // Placed after sizing, because trailing and centre need the size; a sticky side drops the
      // position on that axis.
      x = place(horizontalSticky, x, w, parent.getX(), parent.getWidth());
      y = place(verticalSticky, y, h, parent.getY(), parent.getHeight());
      return new Rectangle2D.Double(x, y, w, h);
   }

   private static double place(int sticky, double at, double size, double start, double room) {
      switch (sticky) {
      case STICKY_LEADING:
         return start;
      case STICKY_TRAILING:
         // Parent y 0, height 72 and size 54 give 18. A size larger than the room gives a start
         // before the parent's.
         return start + room - size;
      case STICKY_CENTER:
         return start + (room - size) / 2.0;
      default:
         // Any value other than the three sticky constants keeps the position.
         return at;
      }
   }

   /**
    * Draws the object into the bounds (points, page coordinates).
    */
   abstract void render(Graphics2D g, Rectangle2D bounds, PFPage page);

   static PFInchUnit inch(double points) {
      PFInchUnit u = new PFInchUnit();
      u.setPoints(points);
      return u;
   }
}
