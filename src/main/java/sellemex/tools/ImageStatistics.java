package sellemex.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Pixel statistics over raw 8-bit and 16-bit sample arrays; samples are read as unsigned, so
 * 16-bit values span 0..65535 and 8-bit values 0..255.
 */
public class ImageStatistics {
    /**
     * Index of the minimum in the two-element arrays returned by the getMinMax methods.
     */
    public static final int IDX_MIN = 0;
    public static final int IDX_MAX = 1;

    /** Represents a class with private constructor. */
    private ImageStatistics() {
    }

    /**
     * Calculates min and max values in the image represented by an
     *  array of pixel rows
     */
    public static int[] getMinMax16A(short[][] a) {
        // Start at the highest possible 16-bit value so any pixel lowers it; an empty array
        // returns min 0xFFFF and max 0, so min > max means no pixels.
        int min = 0xFFFF;
        int max = 0;
        for (int i = a.length;--i>=0;) {
            // Rows may differ in length; each row is scanned over its own length.
            for (int j = a[i].length; --j>=0;) {
                // Masking makes the sample unsigned: a stored short of -1 becomes 65535, not -1.
                int pxval = (int)a[i][j]  & 0xFFFF;
                if (pxval < min) min = pxval;
                if (pxval > max) max = pxval;
            } // for j
        } // for i
        int[] minmax = new int[2];
        minmax[IDX_MIN] = min;
        minmax[IDX_MAX] = max;
        return(minmax);
    }

    /**
     * Calculates min and max values in the image represented by a single
     *  pixel array
     */
    public static int[] getMinMax16(short[] a) {
        int min = 0xFFFF;
        int max = 0;
        // Scans backwards; the order does not change the result.
        for (int i = a.length;--i>=0;) {
            int pxval = (int)a[i]  & 0xFFFF;
            if (pxval < min) min = pxval;
            if (pxval > max) max = pxval;
        } // for i
        int[] minmax = new int[2];
        minmax[IDX_MIN] = min;
        minmax[IDX_MAX] = max;
        return(minmax);
    }

    /**
     * Calculates min and max values in the given region of the image represented by a single
     *  pixel array of the given dimension
     */
    public static int[] getMinMaxROI(short[] a, Dimension imageDim,Rectangle region) {
        int min = 0xFFFF;
        int max = 0;
        // A null region means the whole array, and then imageDim is not used.
        if (region == null) return( getMinMax16(a));
        // start from upper left corner, but go by lines
        int current = region.y * imageDim.width + region.x;
        // The region is not clipped to the image, so it must lie inside it or the array index goes
        // out of bounds.
        for (int i = 0; i < region.height; i++) {
            int till = current + region.width;
            for (int j = current; j < till; j++) {
                int pxval = (a[j]) & 0xFFFF;
                if (pxval < min) min = pxval;
                if (pxval > max) max = pxval;
            }
            // Advance by the full image width, not the region width, to reach the same column on
            // the next row.
            current +=   imageDim.width; // start next line
        }
        int[] minmax = new int[2];
        minmax[IDX_MIN] = min;
        minmax[IDX_MAX] = max;
        return(minmax);
    }

    /**
     * Calculates min and max values in the given region of the image represented by a single
     *  pixel array of the given dimension
     */
    public static int[] getMinMaxROI(byte[] a, Dimension imageDim,Rectangle region) {
        // Same scan as the 16-bit version, with the 8-bit range 0..255; a zero-sized region
        // returns min 255 and max 0.
        int min = 0xFF;
        int max = 0;
        if (region == null) return( getMinMax8(a));
        // start from upper left corner, but go by lines
        int current = region.y * imageDim.width + region.x;
        for (int i = 0; i < region.height; i++) {
            int till = current + region.width;
            for (int j = current; j < till; j++) {
                int pxval = (a[j]) & 0xFF;
                if (pxval < min) min = pxval;
                if (pxval > max) max = pxval;
            }
            current +=   imageDim.width; // start next line
        }
        int[] minmax = new int[2];
        minmax[IDX_MIN] = min;
        minmax[IDX_MAX] = max;
        return(minmax);
    }

    /**
     * Calculates min and max values in the image represented by a single
     *  pixel array
     */
    public static int[] getMinMax8(byte[] a) {
        int min = 0xFF;
        int max = 0;
        for (int i = 0; i < a.length;i++) {
            int pxval = (int)a[i]  & 0xFF;
            if (pxval < min) min = pxval;
            if (pxval > max) max = pxval;
        } // for i
        int[] minmax = new int[2];
        minmax[IDX_MIN] = min;
        minmax[IDX_MAX] = max;
        return(minmax);
    }

    /**
     * Returns array of minimal and maximal values of the image's pixels
     * @param image in an 8- or 16-bits from according to the bitDepth value
     * @param bitDepth - 8 or 16 bits per pixel. other values give the default range 0..255
     */
    public static int[] getMinMax(BufferedImage image, int bitDepth) {
        // Only 8 and 16 are read from the image; any other depth returns the fixed range 0..255
        // without looking at pixels.
        if (bitDepth == 8) {
            byte[] a = ImageTools.getArray8(image);
            return( getMinMax8(a));
        } else if (bitDepth == 16) {
            short[] a = ImageTools.getArray16(image);
            return( getMinMax16(a));
        } else {
            int[] result = new int[2]; result[IDX_MIN] = 0; result[IDX_MAX] = 255;
            return(result);
        }
    }

    /**
     * Mean of unsigned 8-bit samples in roi, clipped to the image; a null roi means the whole
     * image.
     */
    public static double getMeanROI8(byte[] array , Dimension imgDim,  Rectangle roi) {
        // A long sum cannot overflow for any image size an int index can reach.
        long pxSum = 0;
        int pxEnd = 0;
        // The roi is copied so the caller's rectangle is never changed.
        Rectangle bounds = (roi == null) ? null : new Rectangle(roi);
        // Clipping keeps the scan inside the array; if the roi lies fully outside, the result has
        // a non-positive size and the mean becomes 0/0, which is NaN.
        Rectangle r =  (bounds == null) ? new Rectangle(imgDim) : (new Rectangle(0,0,imgDim.width, imgDim.height).intersection(bounds));
        int current = r.y * imgDim.width + r.x;
        for (int i = 0; i < r.height; i++) {
            int till = current + r.width;
            for (int j = current; j < till; j++) {
                short value = (short)(array[j] & 0xFF);
                pxSum += value;
                pxEnd ++;
            }
            current +=    imgDim.width; // start next line
        }
        // Divides by the clipped area, e.g. a 4x4 roi at (-2,-2) clips to 2x2, so the sum is
        // divided by 4.
        return((double)pxSum/(double)(r.height * r.width));
    }

    /**
     * Same as getMeanROI8 for unsigned 16-bit samples; the long sum cannot overflow for any image
     * size an int index can reach.
     */
    public static double getMeanROI16(short[] array , Dimension imgDim,  Rectangle roi) {
        long pxSum = 0;
        int pxEnd = 0;
        Rectangle bounds = (roi == null) ? null : new Rectangle(roi);
        Rectangle r =  (bounds == null) ? new Rectangle(imgDim) : (new Rectangle(0,0,imgDim.width, imgDim.height).intersection(bounds));
        int current = r.y * imgDim.width + r.x;
        for (int i = 0; i < r.height; i++) {
            int till = current + r.width;
            for (int j = current; j < till; j++) {
                short value = array[j];
                // Mask before adding so values above 32767 count as positive.
                pxSum += value & 0xFFFF;
                pxEnd ++;
            }
            current +=    imgDim.width; // start next line
        }
        return((double)pxSum/(double)(r.height * r.width));
    }
}
