/*
 * Builds intensity histograms from 8-bit, 12-bit and 16-bit grayscale samples, derives statistics
 * from them, and adjusts contrast around a picked point. The histogram builders take raw sample
 * arrays from ImageTools and fill or allocate a bin array. The statistics treat an int array as
 * bin counts: one finds a mass-weighted median bin, another finds percentile-style low and high
 * bounds. The contrast routines copy the image, take the mean of a 5x5 block around the point
 * through ImageStatistics, and remap darker pixels through a Lut table. They then shift every
 * level so that the block mean lands at mid-range; colour images are split into YUV so only the Y
 * plane changes.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

public class Histogram {

	private Histogram() {
	}
	
	/**
	 * Returns false when the image has no 8-bit sample array or the bin array holds fewer than 256
	 * entries; in both cases the bin array is left untouched.
	 */
	public static boolean getHistogram8(BufferedImage bufferedImage, int[] histogram) {
		byte[] data = ImageTools.getArray8(bufferedImage);
		if (data == null) return false;
		// Only width*height samples are counted, even if the returned array is longer.
		int len = bufferedImage.getWidth() * bufferedImage.getHeight();
		if (histogram.length < 256) return false;
		for (int i = 0; i < histogram.length; i++)
			histogram[i] = 0;
		for (int i = 0; i < len; i++)
			histogram[data[i] & 0xFF]++;
		return true;
	}
	
	public static int[] getHistogram16_8(BufferedImage bufferedImage, int[] lut, int[] histogram) {
		short[] data = ImageTools.getArray16(bufferedImage);
		if (data == null) return null;
		return getHistogram16_8(data, lut, histogram);
	}

	/**
	 * The scale follows the data maximum. Up to 0xFFF it is 255/4095 over a 4096-entry table, so
	 * 4095 maps to 255 and 2048 maps to 127. Above 0xFFF it is 1/257 over 65536 entries, so 65535
	 * maps to 255. The histogram is reused and cleared if it has at least 256 bins, otherwise a
	 * new one is returned. A table that is too short is replaced by a local one that the caller
	 * never sees.
	 */
	public static int[] getHistogram16_8(short[] data, int[] lut, int[] histogram) {

		double f = 255d / 4095d;
		int subLutSize = 256;
		int lutSize = 4096;

		if ((histogram == null) || (histogram.length < subLutSize)) {
			histogram = new int[subLutSize];
		} else {
			for (int i = 0; i < histogram.length; i++)
				histogram[i] = 0;
		}

		int[] minMax = ImageStatistics.getMinMax16(data);
		if (minMax[1] > 0xFFF) {
			f = 1d / 257d;
			lutSize = 65536;
		}
		
		if ((lut == null) || (lut.length < lutSize)) {
			lut = new int[lutSize];
		}			
		for (int i = 0; i < lutSize; i++) {
			lut[i] = (int)(i * f);
		}

		for (int i = 0; i < data.length; i++) {
			int d16 = data[i];
			// Masking with 0xFFFF reads the short as unsigned, so samples above 32767 index the
			// upper half of the 65536-entry table.
			int v8 = lut[d16 & 0xFFFF];
			histogram[v8]++;
		}

		return histogram;
	}

	/**
	 * Uses one bin per 12-bit value; a supplied array is reused only if it has at least 4096 bins,
	 * and then it is cleared over its whole length.
	 */
	public static int[] getHistogram12(short[] data, int[] histogram) {

		int lutSize = 4096;

		if ((histogram == null) || (histogram.length < lutSize)) {
			histogram = new int[lutSize];
		}			
		for (int i = 0; i < histogram.length; i++)
			histogram[i] = 0;

		for (int i = 0; i < data.length; i++) {
			int d16 = data[i];
			histogram[d16 & 0xFFFF]++;
		}
 
		return histogram;
	}

	/**
	 * The sample value is used directly as the bin index, so histogramSize must exceed the largest
	 * counted value. The comparisons are strict, so with bounds -5 and 5000 (clamped to 0 and
	 * 4095) only values 1 to 4094 are counted.
	 */
	public static int[] getHistogram(short[][] src, int histogramSize, int boundaryLow, int boundaryHigh) {
		if (src == null) return null;
		int iLow = (boundaryLow < 0) ? 0 : boundaryLow; 
		int iHigh = (boundaryHigh > 4095) ? 4095 : boundaryHigh; 
		int[] histogram = new int[histogramSize];
		for (int i = 0; i < histogram.length; i++) {
			histogram[i] = 0;
		}
        for (int i = 0; i < src.length; i++) {
        	int width = src[i].length;
            for (int j = 0; j < width; j++) {
            	short d16 = src[i][j];
            	if ((d16 > iLow) && (d16 < iHigh))
            		histogram[d16]++;
            }
        }
        return histogram;
	}


	/**
	 * Each bin weighs count*(i+1), so bin 0 still adds mass, and negative counts add as positive.
	 * Example: counts {2,0,3} give total mass 11 and half 5. The cumulative mass is 2, 2, then 11
	 * at bin 2. At bin 2 the previous cumulative of 2 is 3 away from 5, while 11 is 6 away, so the
	 * method returns 1. An all-zero histogram returns 0.
	 */
	public static int getHistogramMassPoint(int[] histogram) {

		long mass = 0;
		long valSum = 0;
		for (int i = 0; i < histogram.length; i++) {
			valSum += Math.abs(histogram[i]);
			mass += Math.abs((long)histogram[i]) * (i + 1);
		}
		System.out.println("\ngetHistogramMassPoint: totalMass=" + mass + "  totalCount= " + valSum);
		
		// index where the cumulative mass passes half of the total mass
		long cumMass = 0;
		long cumMassOld = 0;
		int idxOld = 0;
		for (int i = 0; i < histogram.length; i++) {
			cumMassOld = cumMass;
			cumMass += Math.abs((long)histogram[i]) * (i + 1);
			long dif =  Math.abs((mass / 2) - cumMass);
			long difOld =  Math.abs((mass / 2) - cumMassOld);
			// Keep scanning until the cumulative mass first exceeds half; only then is the bin
			// before compared with the current one.
			if (cumMass <= (mass / 2)) {
				continue;
			}
			if (difOld < dif) {
				idxOld = i - 1;
			}
			else {
				idxOld = i;
			}
			break;
		}
		return idxOld;
	}

	/**
	 * The array itself is the histogram: index is the bin, the unsigned short value is its count.
	 */
	public static int getHistogramMassPoint(short[] data) {
		if (data == null)  return 0;
		int[] data32 = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			data32[i] = (data[i] & 0xFFFF);
		}
		return getHistogramMassPoint(data32);
	}

	/**
	 * Counts are truncated toward zero, so 2.9 counts as 2.
	 */
	public static int getHistogramMassPoint(double[] data) {
		if (data == null)  return 0;
		int[] data32 = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			data32[i] = (int)data[i];
		}
		return getHistogramMassPoint(data32);
	}

	/**
	 * The y of each point, in list order, is the bin count; x is ignored.
	 */
	public static int getHistogramMassPoint(LinkedList<Point> histogram) {
		int[] data = new int[histogram.size()];
		for (int i = 0; i < histogram.size(); i++)  data[i] = histogram.get(i).y;
		return getHistogramMassPoint(data);
	}

	/**
	 * The percentages are fractions of the total, so 0.01 means one percent. Example:
	 * {0,10,10,10,10,0} with 0.25 and 0.25 gives cut-offs of 10. The low scan stops at index 1 and
	 * the high scan stops at index 4, so the result is {1,4}. A zero low fraction leaves min at 0,
	 * and a zero high fraction leaves max at length-1.
	 */
	public static int[] getMinMaxValByPct(int[] data, double cutOffRangeMinPercent, double cutOffRangeMaxPercent) {
		double sum = 0d;
		int min = 0;
		int max = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i];
		}
		double cutOffMax = cutOffRangeMaxPercent * sum;
		double cutOffMin = cutOffRangeMinPercent * sum;
		
		sum = 0d;
		// The low scan starts at bin 1 and stops before the last bin, so min stays at most
		// length-2.
		for (int i = 1; (i < (data.length - 1)) && (sum < cutOffMin); i++) {
			sum += data[i];
			min = i;
		}
		
		sum = 0d;
		max = data.length - 1;
		// The high scan never reaches min, so with at least two entries max always ends above min.
		for (int i = (data.length - 1); (i > min) && (sum < cutOffMax); i--) {
			sum += data[i];
			max = i;
		}
		
		return new int[]{min, max};
	}
	
	/**
	 * A null or negative point returns the input unchanged. A null image or a bit count other than
	 * 8, 12, 16, 24 or 32 prints a message and also returns the input.
	 */
	public static BufferedImage getOptimizeContrastImage(BufferedImage orgImage, int bitCount, Point ptCoord) {
		
		if ((ptCoord == null) || (ptCoord.x < 0) || (ptCoord.y < 0)) {
			return orgImage;
		}
		
		if (orgImage != null) {
			
			switch (bitCount) {
			case 8:
				return getOptimizeContrastImage8(orgImage, ptCoord);
				
			case 12:
			case 16:
				return getOptimizeContrastImage16(orgImage, ptCoord);

			case 24:
			case 32: {
				
				BufferedImage[] yuv = { null, null, null };
				yuv = ImageTools.convertToYUV(orgImage);
				// If the Y adjustment returns null, the original Y plane is recombined.
				BufferedImage imgY = getOptimizeContrastImage8(yuv[0], ptCoord);
				if (imgY != null) {
					yuv[0] = imgY;
				}
				return ImageTools.convertFromYUV(yuv[0], yuv[1], yuv[2]);
			}
			}
		}
		
		System.out.println("getOptimizeContrastImage - failed, uncompatible image");
		return orgImage;
	}
	
	/**
	 * The original image is not modified; a deep copy is changed and returned. Example for the
	 * second pass: if the block mean after the first pass is 100, the offset is 127-100=27. Pixel
	 * 10 then becomes 37, and pixel 240 becomes 267, which is clamped to 255.
	 */
	public static BufferedImage getOptimizeContrastImage8(BufferedImage orgImage, Point ptCoord) {
		
		if ((ptCoord == null) || (ptCoord.x < 0) || (ptCoord.y < 0)) {
			return null;
		}
		
		BufferedImage img= ImageTools.deepCopy(orgImage);
		int width = img.getWidth();
		int height = img.getHeight();
		int max = 255;
		// All writes go to res while img is returned, so the result depends on res sharing the
		// copy's pixel storage.
		byte res[] = ImageTools.getContiguousArray8(img);
		
		Rectangle rect = new Rectangle(ptCoord.x - 2, ptCoord.y - 2, 5, 5);
		short mean = (short) ImageStatistics.getMeanROI8(res, new Dimension(width, height), rect);		
		short[] lut = new short[max + 1]; 
		Lut.calcOptimContrastLut(max, lut, mean, true);
		int cnt = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {

				short p = (short)(res[y * width + x] & 0xFF);
				// Only pixels darker than the block mean are remapped in the first pass; brighter
				// ones keep their value.
				if (p < mean) {
					res[y * width + x] = (byte)lut[p];
				}
			}
		}
		
		mean = (short) ImageStatistics.getMeanROI8(res, new Dimension(width, height), rect);
		cnt = 0;
		// Recomputing the mean after the first pass makes the shift centre the adjusted block, not
		// the original one.
		short off = (short)(max / 2 - mean);
		
		for (short i = 0; i <= max; i++) {
			short val = (short)(i + off);
			if (val < 0) {
				val = 0;
			} else if (val > max) {
				val = (short)max;
			}
			lut[i] = val;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				short p = (short)(res[y * width + x] & 0xFF);
				res[y * width + x] = (byte)lut[p];
			}
		}
		
		return img;
	}

	/**
	 * Follows the same two passes as the 8-bit version with a 4095 ceiling and midpoint 2047.
	 * Example: a block mean of 1500 gives an offset of 547.
	 */
	public static BufferedImage getOptimizeContrastImage16(BufferedImage orgImage, Point ptCoord) {
		
		if ((ptCoord == null) || (ptCoord.x < 0) || (ptCoord.y < 0)) {
			return null;
		}
		
		BufferedImage img= ImageTools.deepCopy(orgImage);
		int width = img.getWidth();
		int height = img.getHeight();
		int max = 4095;
		short res[] = ImageTools.getContiguousArray16(img);
		
		Rectangle rect = new Rectangle(ptCoord.x - 2, ptCoord.y - 2, 5, 5);
		short mean = (short) ImageStatistics.getMeanROI16(res, new Dimension(width, height), rect);		
		short[] lut = new short[max + 1]; 
		Lut.calcOptimContrastLut(max, lut, mean, true);
		int cnt = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {

				// Samples are used directly as table indices, so they must lie in 0..4095.
				short p = res[y * width + x];
				if (p < mean) {
					res[y * width + x] = lut[p];
				}
			}
		}
		
		mean = (short) ImageStatistics.getMeanROI16(res, new Dimension(width, height), rect);
		cnt = 0;
		short off = (short)(max / 2 - mean);
		
		for (short i = 0; i <= max; i++) {
			short val = (short)(i + off);
			if (val < 0) {
				val = 0;
			} else if (val > max) {
				val = (short)max;
			}
			lut[i] = val;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				short p = res[y * width + x];
				res[y * width + x] = lut[p];
			}
		}
		
		return img;
	}
	
}
