package belsatec.printing;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Size, margins and orientation of a page. The page size is kept as the page is seen, so it is
 * wider than high in landscape; switching the orientation swaps width and height.
 */
public class PFPageFormat implements Cloneable {

   /** Portrait orientation. */
   public static final int PORTRAIT = 0;
   /** Landscape orientation. */
   public static final int LANDSCAPE = 1;

   private PFSize pageSize;
   private PFUnit topMargin;
   private PFUnit bottomMargin;
   private PFUnit leftMargin;
   private PFUnit rightMargin;
   /**
    * Starts in portrait, so a size set before any orientation is taken as a portrait size.
    */
   private int orientation = PORTRAIT;

   /**
    * A format with the default paper and margins of java.awt.print (US Letter, 1 inch).
    */
   public PFPageFormat() {
      this(new PageFormat());
   }

   /**
    * A format taking paper size, imageable area (as margins) and orientation from a printer's
    * page format.
    */
   public PFPageFormat(PageFormat format) {
      Paper paper = format.getPaper();
      // Paper size is always portrait. Letter is 612x792 here and becomes 792x612 when landscape
      // is set below.
      pageSize = new PFSize(inch(paper.getWidth()), inch(paper.getHeight()));
      leftMargin = inch(format.getImageableX());
      topMargin = inch(format.getImageableY());
      // PageFormat's width and imageable values already follow the orientation, so the margins are
      // those of the page as seen. For default Letter: 612 - 72 - 468 = 72.
      rightMargin = inch(format.getWidth() - format.getImageableX() - format.getImageableWidth());
      bottomMargin = inch(format.getHeight() - format.getImageableY() - format.getImageableHeight());
      // Reverse landscape counts as landscape too.
      if (format.getOrientation() != PageFormat.PORTRAIT) {
         setPageOrientation(LANDSCAPE);
      }
   }

   private static PFInchUnit inch(double points) {
      PFInchUnit u = new PFInchUnit();
      u.setPoints(points);
      return u;
   }

   /**
    * @return the page size as the page is seen (points via PFUnit)
    */
   public PFSize getPageSize() {
      return pageSize;
   }

   /**
    * @param size the page size as the page is seen in the current orientation
    */
   public void setPageSize(PFSize size) {
      pageSize = size;
   }

   /**
    * Sets portrait (0) or landscape (1); width and height change places when it changes.
    */
   public void setPageOrientation(int orientation) {
      boolean landscape = orientation == LANDSCAPE;
      // The sides swap only on a real change, so setting the same orientation twice leaves the
      // size alone. Any value other than LANDSCAPE means portrait.
      if (landscape != (this.orientation == LANDSCAPE)) {
         pageSize = new PFSize(pageSize.getHeight(), pageSize.getWidth());
      }
      this.orientation = landscape ? LANDSCAPE : PORTRAIT;
   }

   public PFUnit getTopMargin() {
      return topMargin;
   }

   public void setTopMargin(PFUnit margin) {
      topMargin = margin;
   }

   public PFUnit getBottomMargin() {
      return bottomMargin;
   }

   public void setBottomMargin(PFUnit margin) {
      bottomMargin = margin;
   }

   public PFUnit getLeftMargin() {
      return leftMargin;
   }

   public void setLeftMargin(PFUnit margin) {
      leftMargin = margin;
   }

   public PFUnit getRightMargin() {
      return rightMargin;
   }

   public void setRightMargin(PFUnit margin) {
      rightMargin = margin;
   }

   /**
    * The java.awt.print page format for a printer job: the paper in portrait with the whole sheet
    * imageable (the page lays out its margins itself) and the orientation.
    */
   public PageFormat getPageFormat() {
      double w = pageSize.getWidth().getPoints();
      double h = pageSize.getHeight().getPoints();
      boolean landscape = orientation == LANDSCAPE;
      Paper paper = new Paper();
      // The paper is given in portrait and the orientation turns it. A landscape 792x612 page
      // becomes 612x792 paper.
      double pw = landscape ? h : w;
      double ph = landscape ? w : h;
      paper.setSize(pw, ph);
      // The whole sheet is imageable so the Graphics origin is the sheet's corner, and PFPage
      // applies the margins itself.
      paper.setImageableArea(0, 0, pw, ph);
      PageFormat pf = new PageFormat();
      pf.setPaper(paper);
      pf.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
      return pf;
   }

   /**
    * A copy whose size and margins can be changed without touching this format.
    */
   @Override
   public PFPageFormat clone() {
      try {
         PFPageFormat f = (PFPageFormat) super.clone();
         // The size gets a new PFSize holding the same width and height units. The margin units
         // are shared with this format.
         f.pageSize = new PFSize(pageSize.getWidth(), pageSize.getHeight());
         return f;
      } catch (CloneNotSupportedException e) {
         // The class implements Cloneable, so super.clone never throws here.
         throw new IllegalStateException(e);
      }
   }
}
