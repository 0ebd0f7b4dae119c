package torrotor.surfacescan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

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
