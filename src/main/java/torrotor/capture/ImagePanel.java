package torrotor.capture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import javax.swing.JPanel;

/**
 * Shows one image drawn at its top-left corner, unscaled. The byte, short and int overloads copy a
 * raw pixel array into a BufferedImage and fit it to the current panel size.
 */
public class ImagePanel extends JPanel {
  
  private Image img;
  private int scale = 1;
  private int min;
  private int max;

  public void setImage (Image img) {
    this.img = img;

    // The panel is sized exactly to the image. No scaling or centring happens on this path.
    Dimension size = new Dimension (this.img.getWidth (null), this.img.getHeight (null));

    setSize (size);
    setPreferredSize (size);
    setMinimumSize (size);
    setMaximumSize (size);

    repaint ();
  }

  /**
   * Set given image to panel. Image will be resized to fit into
   * panel. This change is just visual, image is not really resized.
   * 
   * 
   * @param image image to be resized and displayed
   * @param imageWidth the width of the original image
   * @param imageHeight the height of the original image
   */
  private void setImage (BufferedImage image, int imageWidth, int imageHeight) {
    
    int panelWidth = getWidth ();
    // The bottom 15 pixels of the panel are kept out of the drawing area. The panel must be wider
    // than 0 and taller than 15, because BufferedImage rejects a size of zero or less.
    int panelHeight = getHeight () - 15;
    
    BufferedImage scaled = new BufferedImage (panelWidth,
                                              panelHeight,
                                              image.getType ());
    Graphics2D g2d = scaled.createGraphics ();
    g2d.setRenderingHint (RenderingHints.KEY_INTERPOLATION,
	                  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    
    double imageXOffset = 0, imageYOffset = 0;
    double imageScaledHeight = panelHeight;
    double imageScaledWidth = panelWidth;;
    // The image is fitted to the panel along its longer side, keeping the aspect ratio, and
    // centred along the other side. For example, a 400x200 image in a 300x200 area is scaled to
    // 300x150 with a y offset of 25.
    if (imageWidth > imageHeight) {
      imageScaledHeight = (double) panelWidth / imageWidth * imageHeight;
      if (imageScaledHeight < panelHeight)
        imageYOffset = (panelHeight - imageScaledHeight) / 2;
    } else {
      imageScaledWidth = (double) panelHeight / imageHeight * imageWidth;
      if (imageScaledWidth < panelWidth)
        imageXOffset = (panelWidth - imageScaledWidth) / 2;
    }

    g2d.setColor (Color.BLACK);

    g2d.fillRect (0, 0, panelWidth, panelHeight);

    // The source corners (1,1) to (w-2,h-2) leave the first row and column, and the last two rows
    // and columns, out of the scaled picture.
    g2d.drawImage (image, (int) imageXOffset, (int) imageYOffset,
                   (int) (imageXOffset + imageScaledWidth),
                   (int) (imageYOffset + imageScaledHeight), 1, 1,
                   imageWidth-2, imageHeight-2, null);
    
    g2d.dispose ();

    img = scaled;
    repaint();
  }
  
  /**
   * Set byte[] image. Image will be resized to fit into panel. This change is
   * just visual, image is not really resized.
   * 
   * @param data the image in byte format
   * @param width the width of the original image
   * @param imageHeight the height of the original image
   */
  public void setImage (byte[] data, int width, int imageHeight) {
    BufferedImage image = new BufferedImage (width, imageHeight,
	                                     BufferedImage.TYPE_BYTE_GRAY);
    
    DataBufferByte dataBuffer = (DataBufferByte) image.getRaster ()
      .getDataBuffer ();
    byte[] src = dataBuffer.getData ();
    // data needs at least width*imageHeight bytes, one grey byte per pixel in row order; otherwise
    // arraycopy throws.
    System.arraycopy (data, 0, src, 0, width * imageHeight);

    setImage (image, width, imageHeight);
  }

  /**
   * Each int is a packed RGB pixel, and TYPE_INT_RGB ignores the top byte. data needs at least
   * width*imageHeight entries.
   */
  public void setColorImage (int[] data, int width, int imageHeight) {
    BufferedImage image = new BufferedImage (width, imageHeight,
                                             BufferedImage.TYPE_INT_RGB);
    DataBufferInt dataBuffer = (DataBufferInt) image.getRaster ().getDataBuffer ();
    int[] src = dataBuffer.getData ();
    System.arraycopy (data, 0, src, 0, width*imageHeight);
    setImage (image, width, imageHeight);
  }

  /**
   * Set unsigned short[] image. Image will be resized to fit into panel. This
   * change is just visual, image is not really resized.
   * 
   * @param data the image in unsigned short format
   * @param imageWidth the width of the original image
   * @param imageHeight the height of the original image
   */
  public void setImage (short[] data, int imageWidth, int imageHeight) {
    BufferedImage image = new BufferedImage (imageWidth, imageHeight,
	                                     BufferedImage.TYPE_USHORT_GRAY);
    // Get Data Buffer
    DataBufferUShort dataBuffer = (DataBufferUShort) image.getRaster ()
      .getDataBuffer ();
    // Get destination
    short[] src = dataBuffer.getData ();
    System.arraycopy (data, 0, src, 0, imageWidth * imageHeight);

    setImage (image, imageWidth, imageHeight);
  }
  
  /**
   * Stretches the first size samples in place by a whole-number factor so that the largest one
   * comes close to 65535. For example, a maximum of 1000 gives scale 65, so 1000 becomes 65000.
   * Only the low 16 bits of each product are stored.
   */
  public void scaleImage (short[] data, int size) {

    short imageMax = 0;
    for (int i=0; i<size; i++)
      if (data[i]>imageMax)
        imageMax = data[i];
    
    // If no sample is above zero, a divisor of 1 is used to avoid division by zero, which makes
    // the scale 65535.
    if (imageMax==0)
      imageMax = 1;
    
    scale = 65535 / imageMax;
    for(int i=0; i<size; i++)
      data[i] = (short) (data[i] * scale);
  }
  
  @Override
  public void paintComponent (Graphics g) {
    g.drawImage (img, 0, 0, null);
  }

}
