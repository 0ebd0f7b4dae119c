package belsatec.printing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page: its format, an optional header on top and footer at the bottom of the area inside
 * the margins, and the objects of its body. Body positions are taken from the top left corner of
 * the printable area, which lies below the header and above the footer. The page draws in points
 * from the sheet's top left corner, whatever PageFormat the printing side passes.
 */
public class PFPage implements Printable {

   private PFPageFormat pageFormat;
   private PFFrame header;
   private PFFrame footer;
   private final List<PFPrintObject> objects = new ArrayList<PFPrintObject>();
   private PFDocument document;

   /**
    * A page of the default format (US Letter, 1 inch margins).
    */
   public PFPage() {
      this(new PFPageFormat());
   }

   /**
    * A page of the given format.
    */
   public PFPage(PFPageFormat format) {
      pageFormat = format;
   }

   /**
    * @return a copy of the page's format; changes take effect through setPageFormat
    */
   public PFPageFormat getPageFormat() {
      // Changes to the returned copy do not reach the page.
      return pageFormat.clone();
   }

   /**
    * @param format the new format of the page
    */
   public void setPageFormat(PFPageFormat format) {
      pageFormat = format.clone();
   }

   /**
    * @param header frame laid across the top of the area inside the margins
    */
   public void setHeader(PFFrame header) {
      this.header = header;
   }

   /**
    * @param footer frame laid across the bottom of the area inside the margins
    */
   public void setFooter(PFFrame footer) {
      this.footer = footer;
   }

   /**
    * Adds an object to the body.
    */
   public void add(PFPrintObject object) {
      objects.add(object);
   }

   /**
    * Takes an object off the body.
    */
   public void remove(PFPrintObject object) {
      objects.remove(object);
   }

   void setDocument(PFDocument document) {
      this.document = document;
   }

   /**
    * @return number of this page in its document, 1 for a page in none
    */
   int getPageNumber() {
      // A page that has a document but is not in it gets 0, since indexOf gives -1.
      return document == null ? 1 : document.indexOf(this) + 1;
   }

   /**
    * @return pages of the document, 1 for a page in none
    */
   int getPageCount() {
      return document == null ? 1 : document.getPageCount();
   }

   /**
    * The size of the body: the page inside the margins less header and footer.
    */
   public PFSize getPrintableAreaSize() {
      Rectangle2D body = getBody();
      // The body's size is given back in inch units.
      return new PFSize(PFPrintObject.inch(body.getWidth()), PFPrintObject.inch(body.getHeight()));
   }

   /** Area inside the margins, in points. */
   private Rectangle2D getInner() {
      PFSize size = pageFormat.getPageSize();
      double left = points(pageFormat.getLeftMargin());
      double top = points(pageFormat.getTopMargin());
      // For Letter with 1 inch margins the width is 612 - 72 - 72 = 468 points.
      double w = size.getWidth().getPoints() - left - points(pageFormat.getRightMargin());
      double h = size.getHeight().getPoints() - top - points(pageFormat.getBottomMargin());
      // Margins larger than the page give an empty area, not a negative one.
      return new Rectangle2D.Double(left, top, Math.max(0.0, w), Math.max(0.0, h));
   }

   /** Area of the body, in points. */
   private Rectangle2D getBody() {
      Rectangle2D inner = getInner();
      // The header and footer heights come from laying them in the whole inner area. An inner
      // height of 648, a header of 36 and a footer of 24 leave a body 588 high, starting 36 below
      // the inner top.
      double top = header == null ? 0.0 : header.layout(inner).getHeight();
      double bottom = footer == null ? 0.0 : footer.layout(inner).getHeight();
      return new Rectangle2D.Double(inner.getX(), inner.getY() + top, inner.getWidth(),
            Math.max(0.0, inner.getHeight() - top - bottom));
   }

   /**
    * A null margin counts as 0.
    */
   private static double points(PFUnit u) {
      return u == null ? 0.0 : u.getPoints();
   }

   /**
    * Draws header, body and footer. The page index and format are not used: a page prints
    * itself.
    */
   @Override
   public int print(Graphics graphics, PageFormat format, int pageIndex) {
      // Drawing goes to a copy so the colours, strokes and hints objects set do not stay on the
      // printer's Graphics.
      Graphics2D g = (Graphics2D) graphics.create();
      try {
         // Positions are in points from the sheet's corner because getPageFormat makes the whole
         // sheet imageable.
         Rectangle2D inner = getInner();
         if (header != null) {
            Rectangle2D r = header.layout(inner);
            // The header keeps its laid-out x and size but always sits at the top of the inner
            // area.
            header.render(g, new Rectangle2D.Double(r.getX(), inner.getY(), r.getWidth(), r.getHeight()), this);
         }
         Rectangle2D body = getBody();
         for (PFPrintObject o : objects) {
            o.render(g, o.layout(body), this);
         }
         if (footer != null) {
            Rectangle2D r = footer.layout(inner);
            // The footer's bottom edge always meets the bottom of the inner area.
            footer.render(g, new Rectangle2D.Double(r.getX(), inner.getMaxY() - r.getHeight(), r.getWidth(),
                  r.getHeight()), this);
         }
      } finally {
         g.dispose();
      }
      // The page count comes from the document as a Pageable, so a page always reports that it
      // exists.
      return PAGE_EXISTS;
   }
}
