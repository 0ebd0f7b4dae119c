package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the image class of Java Advanced Imaging (javax.media.jai, not served by any
 * reachable repository): holds the image that JAI.create read with ImageIO.
 */
public class PlanarImage
{
	private final BufferedImage m_Image;

	PlanarImage(BufferedImage _image)
	{
		m_Image = _image;
	}

	/**
	 * Returns the image.
	 */
	public BufferedImage getAsBufferedImage()
	{
		// Same object every call; JAI's version returns a new copy.
		return m_Image;
	}
}
