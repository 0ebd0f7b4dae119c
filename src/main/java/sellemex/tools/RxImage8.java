/*
 * Pairs an image with the byte array ImageTools.getArray8 builds from it at construction.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;

public class RxImage8 extends RxImage {

	public byte[] arrImage;
	
	public RxImage8(BufferedImage bi) {
		super(bi);
		arrImage = ImageTools.getArray8(bi);
	}	
	
}
