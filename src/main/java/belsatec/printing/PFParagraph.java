package belsatec.printing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Text laid out in lines within the paragraph's width: words wrap at the right edge, and each
 * line is placed left, right or centred. Without a width the text stays on one line per
 * paragraph break. Page macros in the text ({@link PFMacro}) are filled in when it is printed.
 */
public class PFParagraph extends PFPrintObject {

   /** Lines start at the left edge. */
   public static final int ALIGN_LEFT = 0;
   /** Lines end at the right edge. */
   public static final int ALIGN_RIGHT = 1;
   /** Lines are centred. */
   public static final int ALIGN_CENTER = 2;

   /** Font of text given as a plain String. */
   private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

   /** Measures as a printer does: no device scaling, fractional metrics. */
   private static final FontRenderContext FRC = new FontRenderContext(new AffineTransform(), true, true);

   private AttributedString text = new AttributedString("");
   private int horizontalAlignment = ALIGN_LEFT;

   /**
    * @param text styled text; characters without a font attribute use the default font of
    *        java.awt.font
    */
   public void setText(AttributedString text) {
      this.text = text;
   }

   /**
    * @param text plain text, printed in a 10 pt sans serif font
    */
   public void setText(String text) {
      AttributedString s = new AttributedString(text);
      // Adding an attribute to an empty AttributedString throws IllegalArgumentException.
      if (text.length() > 0) {
         s.addAttribute(TextAttribute.FONT, DEFAULT_FONT);
      }
      this.text = s;
   }

   /**
    * @param alignment {@link #ALIGN_LEFT}, {@link #ALIGN_RIGHT} or {@link #ALIGN_CENTER}
    */
   public void setHorizontalAlignment(int alignment) {
      horizontalAlignment = alignment;
   }

   /**
    * Height of the text laid out at the paragraph's width (one line per paragraph break when no
    * width is set).
    */
   public PFUnit getTextHeight() {
      PFSize size = getSize();
      // A set height is ignored here. With no width set, getSize gives the widest unbroken line,
      // so nothing wraps.
      return inch(getNaturalHeight(size.getWidth().getPoints()));
   }

   @Override
   protected double getNaturalWidth() {
      double w = 0.0;
      for (TextLayout l : layoutLines(text, -1)) {
         w = Math.max(w, l.getAdvance());
      }
      return w;
   }

   @Override
   protected double getNaturalHeight(double width) {
      List<TextLayout> lines = layoutLines(text, width);
      if (lines.isEmpty()) {
         // Empty text still takes one line of the default font, so an empty paragraph keeps its
         // height.
         return DEFAULT_FONT.getLineMetrics(" ", FRC).getHeight();
      }
      double h = 0.0;
      for (TextLayout l : lines) {
         // Must add up the same per-line step that render uses, or the measured height and the
         // printed text disagree.
         h += l.getAscent() + l.getDescent() + l.getLeading();
      }
      return h;
   }

   @Override
   void render(Graphics2D g, Rectangle2D bounds, PFPage page) {
      // Sizes are measured on the text as set; only drawing sees the page numbers.
      AttributedString shown = PFMacro.expandPageMacros(text, page.getPageNumber(), page.getPageCount());
      g.setColor(Color.BLACK);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      float y = (float) bounds.getY();
      for (TextLayout l : layoutLines(shown, bounds.getWidth())) {
         float x = (float) bounds.getX();
         // The visible advance leaves out trailing spaces, so they do not push right or centred
         // text to the left. Width 200 and visible advance 150: right adds 50, centre adds 25. A
         // line wider than the bounds gets a negative room and starts left of them.
         double room = bounds.getWidth() - l.getVisibleAdvance();
         if (horizontalAlignment == ALIGN_RIGHT) {
            x += room;
         } else if (horizontalAlignment == ALIGN_CENTER) {
            x += room / 2.0;
         }
         y += l.getAscent();
         l.draw(g, x, y);
         y += l.getDescent() + l.getLeading();
      }
   }

   /**
    * Breaks the text into lines no wider than width (points; not positive: only at line
    * breaks in the text).
    */
   private static List<TextLayout> layoutLines(AttributedString s, double width) {
      List<TextLayout> lines = new ArrayList<TextLayout>();
      AttributedCharacterIterator it = s.getIterator();
      int end = it.getEndIndex();
      if (end == it.getBeginIndex()) {
         return lines;
      }
      LineBreakMeasurer m = new LineBreakMeasurer(it, FRC);
      float wrap = width > 0 ? (float) width : Float.MAX_VALUE;
      while (m.getPosition() < end) {
         int next = nextBreak(it, m.getPosition(), end);
         // With requireNextWord false, a word wider than wrap is split across lines instead of
         // running past the edge.
         TextLayout l = m.nextLayout(wrap, next, false);
         if (l == null) {
            break;
         }
         lines.add(l);
         // skip the line break itself
         if (m.getPosition() == next && next < end && it.setIndex(next - 1) != '\n') {
            m.setPosition(next + 1);
         }
      }
      return lines;
   }

   /**
    * Index of the next '\n' at or after start, or end.
    */
   private static int nextBreak(AttributedCharacterIterator it, int start, int end) {
      for (int i = start; i < end; i++) {
         if (it.setIndex(i) == '\n') {
            // A '\n' right at the start becomes a line of its own, printed as a blank line;
            // returning start would give an empty range and no progress.
            return i == start ? i + 1 : i;
         }
      }
      return end;
   }
}
