/*
 * Canvas3D for off-screen use whose doRender draws the current view into a new image and hands it
 * back.
 */
package torrotor.renderer;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;

public class OffScreenCanvas3D extends Canvas3D{

	public OffScreenCanvas3D(GraphicsConfiguration configuration, boolean offScreen) {
		super(configuration, offScreen);

	}

	/**
	 * Blocks until off-screen rendering completes, then returns the buffer's image at the given
	 * width and height.
	 */
	public BufferedImage doRender(int width, int height){
		BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        ImageComponent2D buffer = new ImageComponent2D( ImageComponent2D.FORMAT_RGBA, bImage);
        this.setOffScreenBuffer(buffer);
        this.renderOffScreenBuffer();
        this.waitForOffScreenRendering();
        bImage = this.getOffScreenBuffer().getImage();
        return bImage;
	}

	@Override
	public void postSwap() {
		
	}
}
