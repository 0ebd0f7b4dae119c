package sellemex.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sellemex.tools.ImageTools;
import sellemex.typesg.ImageInfo;

class CDecodedImageTest
{
	@Test
	void levelsAfterAFreeRotationOfAGrayImage()
	{
		BufferedImage gray8 = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		// Every pixel is 100.
		Arrays.fill(((DataBufferByte) gray8.getRaster().getDataBuffer()).getData(), (byte) 100);
		short[] data = new short[64 * 64];
		Arrays.fill(data, (short) 100);
		// The same steps run on 8-bit data and on 16-bit data of equal values.
		for (BufferedImage img : new BufferedImage[] { gray8, ImageTools.createGrayscaleImage16(64, 64, data) })
		{
			CDecodedImage levelled = decoded(img);
			levelled.applyImageOp(levels(null));
			CDecodedImage rotated = decoded(img);
			CImageOp rotation = new CImageOp(14);
			rotation.setParam(13, Math.PI / 6);
			rotation.setParam(14, 32);
			rotation.setParam(15, 32);
			rotation.setParam(16, 1.0);
			rotated.applyImageOp(rotation);
			rotated.applyImageOp(levels(null));
			// the image is even, so its centre keeps its value under the rotation
			assertEquals(levelled.getProcessedImage().getRaster().getSample(32, 32, 0), rotated.getProcessedImage().getRaster().getSample(32, 32, 0));
		}
	}

	@Test
	void levelsInARegionDrawnFromBottomRightToTopLeft()
	{
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		Arrays.fill(((DataBufferByte) img.getRaster().getDataBuffer()).getData(), (byte) 100);
		CDecodedImage d = decoded(img);
		CAnnotation region = new CAnnotation(0, 1);
		region.getAnnotation().setAnnotationID(5);
		region.setPoint1(40, 40);
		// The second point lies above and left of the first, so the region must be taken as the
		// rectangle from 10,10 to 40,40.
		region.setPoint2(10, 10);
		LinkedList<CAnnotation> annotations = new LinkedList<CAnnotation>();
		annotations.add(region);
		d.getCImage().setCAnnotations(annotations);
		d.applyImageOp(levels(region));

		// (5,5) lies outside the region and keeps its value.
		assertEquals(100, d.getProcessedImage().getRaster().getSample(5, 5, 0));
		// (20,20) lies inside: (100 - 10) / (200 - 10) * 255 = 120.8, rounded to 121.
		assertEquals(121, d.getProcessedImage().getRaster().getSample(20, 20, 0));
	}

	private static CDecodedImage decoded(BufferedImage img)
	{
		CDecodedImage d = new CDecodedImage(new ImageInfo(), null);
		d.setImage(img, false);
		return d;
	}

	/** Levels 10..200, which takes 100 to 121 on an 8-bit image. */
	private static CImageOp levels(CAnnotation region)
	{
		CImageOp op = new CImageOp(2, region);
		op.setMinVal(10);
		op.setMaxVal(200);
		op.setGamma(1.0);
		return op;
	}
}
