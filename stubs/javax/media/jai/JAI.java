package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the operation factory of Java Advanced Imaging (javax.media.jai, not served by any
 * reachable repository). The two operations the project uses read an image with ImageIO (whose
 * readers include jai-imageio-core's TIFF plug-in): "fileload" from a file path, "stream" from an
 * input stream. An image no reader can read throws IllegalArgumentException, as a failed JAI
 * operation does.
 */
public final class JAI
{
	private JAI()
	{
	}

	/**
	 * Runs the named operation ("fileload" with a path, "stream" with an InputStream) and returns
	 * the image.
	 */
	public static PlanarImage create(String _operation, Object _parameter)
	{
		BufferedImage image;
		try {
			// Read at once, unlike JAI, whose RenderedOp reads only when first rendered.
			if ("fileload".equalsIgnoreCase(_operation)) {
				image = ImageIO.read(new File((String) _parameter));
			} else if ("stream".equalsIgnoreCase(_operation)) {
				image = ImageIO.read((InputStream) _parameter);
			} else {
				throw new IllegalArgumentException("Unknown operation: " + _operation);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(_operation + ": " + e.getMessage(), e);
		}
		if (image == null) {
			throw new IllegalArgumentException(_operation + ": no reader for this image");
		}
		return new PlanarImage(image);
	}
}
