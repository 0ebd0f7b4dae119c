/*
 * Records an image's width, height and row stride; the stride is the width unless the raster's
 * sample model is a ComponentSampleModel, whose scanline stride is used instead.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.SampleModel;

public abstract class RxImage
{
	public int width, height, scanlineStride;

	public RxImage(BufferedImage image)
	{
		width = image.getWidth();
		height = image.getHeight();
		scanlineStride = width;
		SampleModel sampleModel = image.getRaster().getSampleModel();
		if (sampleModel instanceof ComponentSampleModel)
		{
			scanlineStride = ((ComponentSampleModel) sampleModel).getScanlineStride();
		}
	}

}
