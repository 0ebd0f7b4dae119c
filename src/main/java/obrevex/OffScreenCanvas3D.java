/*
 * Renders a Java 3D scene off screen into an image: doRender attaches a new RGB buffer of the
 * requested size, renders into it and waits for rendering to finish before returning the buffer's
 * image.
 */
package obrevex;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;

public class OffScreenCanvas3D extends Canvas3D {

  public OffScreenCanvas3D( GraphicsConfiguration graphicsConfiguration, boolean offScreenRendering ) {
    super(graphicsConfiguration, offScreenRendering);
    setDoubleBufferEnable(false);
  }

  public BufferedImage doRender(int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB, image));
    renderOffScreenBuffer();
    // Blocks until rendering has finished, so the image read next is complete.
    waitForOffScreenRendering();
    image = getOffScreenBuffer().getImage();
    return image;
  }
  
  public void postSwap() {
  }
}
