package sellemex.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;

/**
 * A histogram equalize filter
 *
 */
public class EqualizeFilter {

	/**
	 * Histogram equalization for 12-bit images
	 * 
	 * @param source the source image
	 * @param dest the destination image
	 * @return the filtered image
	 */
	public static BufferedImage equalize12(BufferedImage source, BufferedImage dest) {
		short[] sourceArr = ImageTools.getContiguousArray16(source);
		Dimension size = new Dimension();
		size.width = source.getWidth();
		size.height = source.getHeight();
		// Only the maximum is used, and it is then overwritten, so the LUT always covers 0..4095.
		int[] minMax = ImageStatistics.getMinMaxROI(sourceArr, size, new Rectangle(0, 0, size.width - 1, size.height - 1));
		// Always apply on full spectrum
		minMax[1] = 4095;
		// The histogram needs at least 4096 bins, since every bin up to index 4095 is read.
		int[] histogram12 = Histogram.getHistogram12(sourceArr, null);

		short[] lut = new short[minMax[1] + 1];
		double cumulative = 0;
		double divider = size.width * size.height;
		// The cumulative fraction is taken before adding bin i, so the lowest value present maps
		// to 0, e.g. on a uniform 2-level image the levels map to 0 and 2047.
		for (int i = 0; i <= minMax[1]; i++) {
			lut[i] = (short)(cumulative * 4095);
			cumulative += (histogram12[i] / divider);
		}

        // Create table and filter image
        ShortLookupTable lookupTable = new ShortLookupTable(0, lut);
		LookupOp lookupOp = new LookupOp(lookupTable, null);
        // A sample above 4095 falls outside the LUT, and the filter would then fail.
        return lookupOp.filter(source, dest);
	}

	/**
	 * Histogram equalization for 8-bit images
	 * 
	 * @param source the source image
	 * @param dest the destination image
	 * @return the filtered image
	 */
	public static BufferedImage equalize8(BufferedImage source, BufferedImage dest) {
		double cumulative = 0;
		double divider = source.getWidth() * source.getHeight();
		int[] histogram = new int[256];
		Histogram.getHistogram8(source, histogram);

		byte[] lut = new byte[256];
		for (int i = 0; i <= 255; i++) {
			// Values above 127 wrap into negative bytes, and the lookup table reads them back as
			// unsigned 0..255.
			lut[i] = (byte)(cumulative * 255);
			cumulative += (histogram[i] / divider);
		}
		
        // Create table and filter image
        ByteLookupTable lookupTable = new ByteLookupTable(0, lut);
		LookupOp lookupOp1 = new LookupOp(lookupTable, null);
        return lookupOp1.filter(source, dest);
	}

}
