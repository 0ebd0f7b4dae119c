package drabero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tallelio.MAT;

class UndistorterTest
{
	/** A dot where the lens puts a point moves to where the pinhole camera would see it. */
	@Test
	void undistortedImageShowsPointAtPinholePixel()
	{
		double fx = 400, fy = 400, cx = 100, cy = 80, k1 = -0.3;
		Map<String, MAT> cal = new HashMap<>();
		cal.put("fc", MAT.MAT(fx, MAT.$, fy));
		cal.put("cc", MAT.MAT(cx, MAT.$, cy));
		// Only k1 is set; all other distortion terms are 0.
		cal.put("kc", MAT.MAT(k1, MAT.$, 0, MAT.$, 0, MAT.$, 0, MAT.$, 0));
		cal.put("alpha_c", MAT.MAT(0.0));

		// normalised point (0.2, 0.15): pinhole pixel (180, 140); distorted by 1 + k1 r^2 = 0.98125
		double s = 1 + k1 * (0.2 * 0.2 + 0.15 * 0.15);
		BufferedImage img = new BufferedImage(200, 160, BufferedImage.TYPE_BYTE_GRAY);
		// s = 0.98125 gives 400 * 0.2 * s + 100 = 178.5, rounded to 179, and 400 * 0.15 * s + 80 =
		// 138.875, rounded to 139.
		int dx = (int) Math.round(fx * 0.2 * s + cx), dy = (int) Math.round(fy * 0.15 * s + cy);
		// A 3 x 3 dot keeps some weight after resampling.
		for (int y = dy - 1; y <= dy + 1; y++) {
			for (int x = dx - 1; x <= dx + 1; x++) {
				img.getRaster().setSample(x, y, 0, 255);
			}
		}

		BufferedImage out = new Undistorter(cal).undistortImage(img, 1);

		// The output keeps the input width.
		assertEquals(200, out.getWidth());
		// The weighted centroid finds the dot even when interpolation spreads it.
		double sx = 0, sy = 0, sw = 0;
		for (int y = 0; y < out.getHeight(); y++) {
			for (int x = 0; x < out.getWidth(); x++) {
				int v = out.getRaster().getSample(x, y, 0);
				sx += v * x;
				sy += v * y;
				sw += v;
			}
		}
		// The dot must survive in the output.
		assertTrue(sw > 0);
		assertEquals(180, sx / sw, 1.0);
		assertEquals(140, sy / sw, 1.0);
	}
}
