package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import sellemex.types.RawImage;

class ImageToolsTest
{
	@Test
	void grayAndPaletteImagesBecomeColourImagesOfTheSameColours()
	{
		// a gray screen image as copied to the clipboard
		BufferedImage gray = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
		gray.getRaster().setSample(1, 1, 0, 40);
		BufferedImage argb = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		ImageTools.convertBW8toColor(gray, argb);
		// Gray 40 is 0x28 in each colour channel, with full alpha.
		assertEquals(0xff282828, argb.getRGB(1, 1));

		// a palette image with red and blue entries
		byte[] r = { (byte) 255, 0 }, g = { 0, 0 }, b = { 0, (byte) 255 };
		BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, r, g, b));
		// Pixel (1,0) takes palette entry 1, blue. Pixel (0,0) keeps entry 0, red.
		indexed.getRaster().setSample(1, 0, 0, 1);
		BufferedImage rgb = ImageTools.changeIndexToComponentCM(indexed);
		assertEquals(0xffff0000, rgb.getRGB(0, 0));
		assertEquals(0xff0000ff, rgb.getRGB(1, 0));
	}

	@Test
	void invertTurnsBlackToWhite()
	{
		BufferedImage black = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// A new RGB image is all zero, which is black; inverting it gives 255 in every channel.
		assertEquals(0xffffffff, ImageTools.invertImage(black).getRGB(0, 0));
	}

	@Test
	void cropToTheVolumeEdgeKeepsTheLastRowColumnAndFrame()
	{
		int w = 6, h = 5, d = 4;
		short[][] data = new short[d][w * h];
		// Each sample is x + 10y + 100z, so a value read after the crop tells where it came from.
		for (int z = 0; z < d; z++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					data[z][y * w + x] = (short) (x + 10 * y + 100 * z);
		RawImage volume = new RawImage(w, h, d, data, null);

		// the box starts at 2,1,1 and reaches the far corner
		ImageTools.cropRawImage(volume, new Point3d(2, 1, 1), new Point3d(4, 4, 3), 1);

		// The crop changes the volume in place. Width 4 is x from 2 to 5, height 4 is y from 1 to
		// 4, frames 3 is z from 1 to 3.
		assertEquals(4, volume.getWidth());
		assertEquals(4, volume.getHeight());
		assertEquals(3, volume.getNumFrames());
		// The last sample of the last frame comes from x 5, y 4, z 3: 5 + 40 + 300 = 345.
		assertEquals(5 + 40 + 300, volume.getData16()[2][4 * 4 - 1]);
	}
}
