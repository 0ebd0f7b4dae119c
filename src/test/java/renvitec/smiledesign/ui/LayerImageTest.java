package renvitec.smiledesign.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A photo imported into smile design as the import does it.
 */
class LayerImageTest {

	@Test
	void largeLandscapePhotoIsReducedToTheLimits() {
		// 4000x3000 fits the landscape width of 4096 but not the height of 2160
		LayerImage li = new LayerImage(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB));
		// The height limit gives the factor 2160 / 3000 = 0.72, and 4000 * 0.72 = 2880.
		assertEquals(2880, li.getWidth());
		assertEquals(2160, li.getHeight());
	}
}
