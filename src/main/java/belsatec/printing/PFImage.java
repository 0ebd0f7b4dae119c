package belsatec.printing;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An image scaled into its bounds. Without a size it takes one point per pixel. An image given
 * by URL is loaded when it is first needed; one that cannot be loaded prints nothing.
 */
public class PFImage extends PFPrintObject {

   private Image image;
   private String url;

   /**
    * @param image the image; it should be fully loaded
    */
   public void setImage(Image image) {
      this.image = image;
      this.url = null;
   }

   /**
    * @param image the image
    */
   public void setBufferedImage(BufferedImage image) {
      setImage(image);
   }

   /**
    * @param url where to load the image from
    */
   public void setURL(String url) {
      this.url = url;
      this.image = null;
   }

   private Image getImage() {
      if (image == null && url != null) {
         try {
            // A malformed URL raises an IOException and is caught here too.
            image = ImageIO.read(new URL(url));
         } catch (IOException e) {
            System.out.println("PFImage: cannot load " + url + ": " + e.getMessage());
         }
         // ImageIO.read also returns null, without an exception, for a format it cannot read. That
         // case is handled the same way.
         if (image == null) {
            url = null; // do not try again
         }
      }
      return image;
   }

   @Override
   protected double getNaturalWidth() {
      Image img = getImage();
      // ImageIcon waits for the image to load before giving its size; Image.getWidth may return -1
      // while loading.
      return img == null ? 0.0 : new ImageIcon(img).getIconWidth();
   }

   @Override
   protected double getNaturalHeight(double width) {
      Image img = getImage();
      if (img == null) {
         return 0.0;
      }
      ImageIcon icon = new ImageIcon(img);
      if (width > 0 && icon.getIconWidth() > 0) {
         // Keeps the aspect ratio: a 400x300 image at width 200 is 150 high.
         return width * icon.getIconHeight() / icon.getIconWidth();
      }
      // Without a width, or for a zero-width image, the height is the pixel height.
      return icon.getIconHeight();
   }

   @Override
   void render(Graphics2D g, Rectangle2D bounds, PFPage page) {
      Image img = getImage();
      if (img == null || bounds.isEmpty()) {
         return;
      }
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      // Position and size are rounded to whole units, so an x of 10.4 draws at 10.
      g.drawImage(img, (int) Math.round(bounds.getX()), (int) Math.round(bounds.getY()),
            (int) Math.round(bounds.getWidth()), (int) Math.round(bounds.getHeight()), null);
   }
}
