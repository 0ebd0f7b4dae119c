package belsatec.printing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.text.AttributedString;

import javax.imageio.ImageIO;

import ralradex.iserver.IBaseProxy;

/**
 * The header and footer of the suite's printouts. The header holds the title, centred, between
 * the clinic's logo on the left and the second logo on the right; the footer holds the footer
 * image and the page number. The images are the server's system files logo.png, pm.png and
 * footer.png, read once through the base proxy and kept; clearing a field makes the next get read
 * it again.
 */
public class RomexisHeader {

   /** The clinic's logo (logo.png), null until read or when missing. */
   public static Image m_ClientLogo;
   /** The logo on the right (pm.png), null until read or when missing. */
   public static Image m_RomexisLogo;
   /** The footer image (footer.png), null until read or when missing. */
   public static Image m_Footer;

   private static IBaseProxy m_BaseProxy;

   /**
    * Heights in inches.
    */
   private static final double HEADER_HEIGHT = 1.0;
   private static final double LOGO_HEIGHT = 0.75;
   private static final double FOOTER_HEIGHT = 0.4;

   private RomexisHeader() {
   }

   /**
    * Sets the proxy the logos are read through; the application sets it when it connects.
    */
   public static void setBaseProxy(IBaseProxy proxy) {
      m_BaseProxy = proxy;
   }

   /** The clinic's logo, or null. */
   public static Image getClientLogo() {
      // A null result is not kept, so a missing image is asked of the server again on every call.
      if (m_ClientLogo == null) {
         m_ClientLogo = readSysImage(IBaseProxy.FILENAME_LOGO);
      }
      return m_ClientLogo;
   }

   /** The logo on the right, or null. */
   public static Image getRomexisLogo() {
      if (m_RomexisLogo == null) {
         m_RomexisLogo = readSysImage(IBaseProxy.FILENAME_PMLOGO);
      }
      return m_RomexisLogo;
   }

   /** The footer image, or null. */
   public static Image getFooter() {
      if (m_Footer == null) {
         m_Footer = readSysImage(IBaseProxy.FILENAME_FOOTER);
      }
      return m_Footer;
   }

   private static Image readSysImage(String name) {
      // Without a proxy nothing is read and nothing is kept; after setBaseProxy the next get
      // reads.
      if (m_BaseProxy == null) {
         return null;
      }
      try {
         byte[] data = m_BaseProxy.getSysFile(name);
         // ImageIO.read gives null for data that no reader understands. Any failure is logged to
         // standard output and also gives null.
         return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
      } catch (Exception e) {
         System.out.println("Print header: cannot read " + name + ": " + e.getMessage());
         return null;
      }
   }

   /**
    * Sets the page's header: the title in 18 pt bold, centred, and with withLogos the two logos
    * at the sides.
    */
   public static void setRomexisHeader(PFPage page, String title, boolean withLogos) {
      PFFrame frame = new PFFrame();
      frame.setLineColor(null);
      frame.setHeight(new PFInchUnit(HEADER_HEIGHT));
      frame.setHorizontalFill(true);
      if (withLogos) {
         addLogo(frame, getClientLogo(), PFPrintObject.STICKY_LEADING);
         addLogo(frame, getRomexisLogo(), PFPrintObject.STICKY_TRAILING);
      }
      // An empty title becomes a space, since attributes cannot be added to an empty
      // AttributedString.
      String text = title == null || title.length() == 0 ? " " : title;
      AttributedString attributed = new AttributedString(text);
      attributed.addAttribute(TextAttribute.FONT, new Font(Font.SANS_SERIF, Font.BOLD, 18));
      PFParagraph paragraph = new PFParagraph();
      paragraph.setText(new PFMacro().expandMacro(attributed));
      paragraph.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
      // Full printable width and the height of the wrapped title, centred both ways in the
      // one-inch frame.
      paragraph.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), paragraph.getTextHeight()));
      paragraph.setHorizontalSticky(PFPrintObject.STICKY_CENTER);
      paragraph.setVerticalSticky(PFPrintObject.STICKY_CENTER);
      frame.add(paragraph);
      page.setHeader(frame);
   }

   /**
    * Sets the page's footer: the footer image on the left and "Page n / m" on the right.
    */
   public static void setRomexisFooter(PFPage page) {
      PFFrame frame = new PFFrame();
      frame.setLineColor(null);
      frame.setHeight(new PFInchUnit(FOOTER_HEIGHT));
      frame.setHorizontalFill(true);
      Image footer = getFooter();
      if (footer != null) {
         PFImage image = new PFImage();
         image.setImage(footer);
         image.setSize(scaled(footer, FOOTER_HEIGHT));
         image.setHorizontalSticky(PFPrintObject.STICKY_LEADING);
         image.setVerticalSticky(PFPrintObject.STICKY_CENTER);
         frame.add(image);
      }
      PFParagraph number = new PFParagraph();
      // The page number and page count are filled in when each page is printed.
      number.setText("Page " + PFMacro.PAGE + " / " + PFMacro.PAGES);
      number.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
      // The number is right-aligned within 1.5 inches at the frame's right edge; its height
      // follows from the text at that width.
      number.setWidth(new PFInchUnit(1.5));
      number.setHorizontalSticky(PFPrintObject.STICKY_TRAILING);
      number.setVerticalSticky(PFPrintObject.STICKY_CENTER);
      frame.add(number);
      page.setFooter(frame);
   }

   private static void addLogo(PFFrame frame, Image logo, int side) {
      if (logo == null) {
         return;
      }
      PFImage image = new PFImage();
      image.setImage(logo);
      image.setSize(scaled(logo, LOGO_HEIGHT));
      image.setHorizontalSticky(side);
      image.setVerticalSticky(PFPrintObject.STICKY_CENTER);
      frame.add(image);
   }

   /**
    * The image's size at the given height in inches, its proportions kept.
    */
   private static PFSize scaled(Image img, double heightInch) {
      int w = img.getWidth(null);
      int h = img.getHeight(null);
      // 400x100 pixels at 0.75 inch gives 3.0 by 0.75. A size that is not yet known (getWidth
      // returns -1) gives a square.
      double width = w > 0 && h > 0 ? heightInch * w / h : heightInch;
      return new PFSize(new PFInchUnit(width), new PFInchUnit(heightInch));
   }
}
