/*
 * Pairs an image with the short array ImageTools.getArray16 builds from it at construction.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;

public class RxImage16 extends RxImage {

	public short[] arrImage;
	
	public RxImage16(BufferedImage bi) {
		super(bi);
		arrImage = ImageTools.getArray16(bi);
	}	
	
}
