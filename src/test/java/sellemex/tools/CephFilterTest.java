package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The cephalostat wedge filter blends the brightened image across the wedge.
 */
class CephFilterTest {

	/** With no filled image given, the blend comes back in a new image, the same as in a given one. */
	@Test
	void wedgeFilterWithoutFilledImageReturnsTheBlend() {
		BufferedImage image = new BufferedImage(100, 10, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 100; x++)
				image.getRaster().setSample(x, y, 0, 100);
		BufferedImage given = new BufferedImage(100, 10, BufferedImage.TYPE_BYTE_GRAY);
		CephFilter.cephWedgeApplyWithLevels8(image, given, 40, 80, 2.0, false);

		BufferedImage made = CephFilter.cephWedgeApplyWithLevels8(image, null, 40, 80, 2.0, false);

		assertEquals(100, made.getRaster().getSample(10, 5, 0));
		assertTrue(made.getRaster().getSample(60, 5, 0) > 100);
		for (int x = 0; x < 100; x++)
			assertEquals(given.getRaster().getSample(x, 5, 0), made.getRaster().getSample(x, 5, 0), "column " + x);
	}
}
