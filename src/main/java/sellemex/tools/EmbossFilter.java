package sellemex.tools;

import java.awt.image.BufferedImage;

/**
 * Emboss filtering functions
 *
 */
public class EmbossFilter {


	/**
	 * Emboss-Filters an 8-bit image. Each pixel is replaced by the difference between the pixel and
	 * its upper right neighbour plus a mid-range offset, clamped to 0 and the maximum value.
	 * 
	 * @param source
	 *            the source image
	 * @param dest
	 *            the target image
	 * @return the filtered image
	 */
	public static BufferedImage embossFilter8(BufferedImage source, BufferedImage dest) {
		byte sourceArr[] = ImageTools.getContiguousArray8(source);
		byte targetArr[] = ImageTools.getContiguousArray8(dest);
		int width = source.getWidth();
		int height = source.getHeight();
		// A difference of zero maps to c, the mid-gray offset; results are clamped to 0..maxval.
		int c = 127;
		int maxval = 255;
		int X = 1;
		int width_1 = width - 1;
		// start at the last row
		int rowPos = (height - 1) * width;
		int prevRow = height - 1 - X;
		for (int row = 0; row < height; row++) {
			int rowEnd = rowPos + width;
			// the neighbour is in the row above, shifted by X; the top row uses the top row itself
			int neighbourPos;
			if (prevRow >= 0) {
				// With X = 1 the neighbour starts one column right in the row above; the top row
				// falls back to its own pixels, shifted by X.
				neighbourPos = prevRow * width + X;
			} else {
				neighbourPos = X;
			}
			for (int sourcePos = rowPos, col = X; sourcePos < rowEnd; sourcePos++, col++) {
				int value = Math.max(0, (0xff & sourceArr[sourcePos]) - (0xff & sourceArr[neighbourPos]) + c);
				if (value > maxval) {
					value = maxval;
				}
				targetArr[sourcePos] = (byte) value;
				// stay on the last column at the right border
				if (col < width_1) {
					neighbourPos++;
				}
			}
			rowPos -= width;
			prevRow--;
		}
		return dest;
	}

	/**
	 * Emboss-Filters a 12-bit image. Each pixel is replaced by the difference between the pixel and
	 * its upper right neighbour plus a mid-range offset, clamped to 0 and the maximum value.
	 * 
	 * @param source
	 *            the source image
	 * @param dest
	 *            the target image
	 * @return the filtered image
	 */
	public static BufferedImage embossFilter12(BufferedImage source, BufferedImage dest) {
		short sourceArr[] = ImageTools.getContiguousArray16(source);
		short targetArr[] = ImageTools.getContiguousArray16(dest);
		int width = source.getWidth();
		int height = source.getHeight();
		// 2047 and 4095 are the mid value and the maximum of the 12-bit range.
		int c = 2047;
		int maxval = 4095;
		int X = 1;
		int width_1 = width - 1;
		// start at the last row
		int rowPos = (height - 1) * width;
		int prevRow = height - 1 - X;
		for (int row = 0; row < height; row++) {
			int rowEnd = rowPos + width;
			// the neighbour is in the row above, shifted by X; the top row uses the top row itself
			int neighbourPos;
			if (prevRow >= 0) {
				neighbourPos = prevRow * width + X;
			} else {
				neighbourPos = X;
			}
			for (int sourcePos = rowPos, col = X; sourcePos < rowEnd; sourcePos++, col++) {
				// Samples are masked to unsigned 16-bit values before differencing.
				int value = Math.max(0, (0xffff & sourceArr[sourcePos]) - (0xffff & sourceArr[neighbourPos]) + c);
				if (value > maxval) {
					value = maxval;
				}
				targetArr[sourcePos] = (short) value;
				// stay on the last column at the right border
				if (col < width_1) {
					neighbourPos++;
				}
			}
			rowPos -= width;
			prevRow--;
		}
		return dest;
	}

}
