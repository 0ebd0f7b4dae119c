package obrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class RawImageSourceTest
{
	/** A Bayer mosaic (blue at even x and y) of two colours split by a vertical edge demosaics back to them,
	 * with green kept sharp across the edge. */
	@Test
	void ahdDemosaicKeepsColoursAndEdge()
	{
		int w = 40, h = 30;
		int[][] colours = { { 200, 120, 40 }, { 30, 90, 220 } };
		BufferedImage raw = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] c = colours[x < 20 ? 0 : 1];
				// Channel 2 (blue) sits at even x and y, 1 (green) where x + y is odd, 0 (red) at
				// odd x and y; colours hold red, green, blue.
				int ch = (y % 2 == 0) ? (x % 2 == 0 ? 2 : 1) : (x % 2 == 0 ? 1 : 0);
				raw.getRaster().setSample(x, y, 0, c[ch]);
			}
		}

		BufferedImage rgb = ObreVex.bayerDemosaicAHD(raw);

		// A 4-pixel border is skipped, where the interpolation has fewer neighbours.
		for (int y = 4; y < h - 4; y++) {
			for (int x = 4; x < w - 4; x++) {
				int[] c = colours[x < 20 ? 0 : 1];
				int p = rgb.getRGB(x, y);
				// green follows the edge (interpolated along the columns); red and blue next to the
				// edge have samples on its other side only
				assertEquals(c[1], (p >> 8) & 0xff, "green at " + x + "," + y);
				// Columns 18 to 21 lie within two pixels of the edge at x = 20.
				if (x < 18 || x > 21) {
					assertEquals(c[0], (p >> 16) & 0xff, "red at " + x + "," + y);
					assertEquals(c[2], p & 0xff, "blue at " + x + "," + y);
				}
			}
		}
	}
}
