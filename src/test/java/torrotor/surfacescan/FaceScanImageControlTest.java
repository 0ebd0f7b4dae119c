package torrotor.surfacescan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Texture2D;

import org.junit.jupiter.api.Test;

/** The face-scan texture control of the surface-scan view. */
class FaceScanImageControlTest
{
	/** Full smoothing of a 3-byte texture gives the colours that it gives for the same picture in 4 bytes. */
	@Test
	void smoothingTreats3ByteLike4Byte()
	{
		BufferedImage bgr = smoothed(BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage abgr = smoothed(BufferedImage.TYPE_4BYTE_ABGR);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				assertEquals(abgr.getRGB(x, y) & 0xffffff, bgr.getRGB(x, y) & 0xffffff, "pixel " + x + "," + y);
	}

	/** The noise filter evens out a small speck and keeps a thin line that stands out clearly. */
	@Test
	void noiseFilterSmoothsSpecksAndKeepsEdges()
	{
		int w = 16, h = 16;
		byte[] src = new byte[w * h * 3];
		for (int i = 0; i < w * h; i++)
		{
			int x = i % w, y = i / w;
			// grey 100, one speck of 106 and a bright line of 200 in row 10
			int v = y == 10 ? 200 : x == 3 && y == 3 ? 106 : 100;
			src[3 * i] = src[3 * i + 1] = src[3 * i + 2] = (byte) v;
		}
		byte[] dst = new byte[src.length];
		ProFaceImageControl.noiseFilterRGB(src, dst, w, h, 14, 7, 1, 3);
		assertEquals(101, dst[3 * (3 * w + 3)] & 0xff, "the speck");
		assertEquals(200, dst[3 * (10 * w + 8)] & 0xff, "the line");
	}

	/** Sharpening filters bright pixels too: a spot of 252 on 200 becomes the weighted mean 208 at full amount. */
	@Test
	void sharpenFiltersBrightPixels()
	{
		int w = 9, h = 9;
		byte[] in = new byte[w * h * 3];
		Arrays.fill(in, (byte) 200);
		int centre = 3 * (4 * w + 4);
		in[centre] = in[centre + 1] = in[centre + 2] = (byte) 252;
		byte[] out = new byte[in.length];
		new ProFaceImageControl().sharpen(10, in, out, w, h);
		assertEquals(208, out[centre] & 0xff, "red");
		assertEquals(208, out[centre + 1] & 0xff, "green");
		assertEquals(208, out[centre + 2] & 0xff, "blue");
	}

	/** Sharpening keeps the two border rows and the two border pixels of each row that the filter cannot reach. */
	@Test
	void sharpenKeepsTheBorder()
	{
		int w = 9, h = 9;
		byte[] in = new byte[w * h * 3];
		Arrays.fill(in, (byte) 90);
		byte[] out = new byte[in.length];
		new ProFaceImageControl().sharpen(5, in, out, w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				assertEquals(90, out[3 * (y * w + x) + 1] & 0xff, "pixel " + x + "," + y);
	}

	private static BufferedImage smoothed(int type)
	{
		BufferedImage img = new BufferedImage(32, 32, type);
		// a skin colour with a fine pattern in it, which the smoothing evens out
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				img.setRGB(x, y, (x + y) % 3 == 0 ? 0xffd06030 : 0xffc05028);
		ProFaceImageControl c = new ProFaceImageControl();
		c.setFields(new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, 32, 32), new Appearance(), img);
		c.updateImage(30);
		return img;
	}
}
