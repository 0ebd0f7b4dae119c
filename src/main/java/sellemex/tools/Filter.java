package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Sharpening and smoothing filters of the image processing: a 3x3 lowpass, the unsharp mask and
 * the local contrast enhancement. The last two work on every band of gray (8 to 16 bit) and RGB
 * images: they compare each pixel with a Gaussian-blurred copy of the image.
 */
public final class Filter
{
	private Filter()
	{
	}

	/**
	 * 3x3 mean filter; the one-pixel border is copied unchanged.
	 *
	 * @return the filter operation
	 */
	public static BufferedImageOp getLowpassOp()
	{
		// Nine weights of 1/9 sum to one, so a flat area keeps its value.
		float n = 1.0f / 9.0f;
		float[] k = { n, n, n, n, n, n, n, n, n };
		// EDGE_NO_OP copies the one-pixel border from the source unfiltered.
		return new ConvolveOp(new Kernel(3, 3, k), ConvolveOp.EDGE_NO_OP, null);
	}

	/**
	 * Unsharp mask: result = src + amount * (src - blurred), clipped to the value range.
	 *
	 * @param maxGray largest gray value (gray images)
	 * @param src source image
	 * @param dst destination of the same size and layout, or null for a new one
	 * @param bits bits per pixel (24 and 32 mean RGB, 0..255 per band)
	 * @param radius blur radius in pixels (Gaussian sigma)
	 * @param amount strength
	 * @return dst, or the new image
	 */
	public static BufferedImage applyUnsharpMask(int maxGray, BufferedImage src, BufferedImage dst, int bits, double radius, double amount)
	{
		// Gain 1 + amount turns blurred + gain * (src - blurred) into src + amount * (src -
		// blurred): src 100, blurred 90, amount 0.5 gives 90 + 1.5 * 10 = 105.
		return apply(maxGray, src, dst, bits, radius, 1.0 + amount);
	}

	/**
	 * Local contrast enhancement: result = mean + amount * (src - mean), where the mean is the
	 * blurred image around the pixel, clipped to the value range. An amount above 1 raises the
	 * local contrast, below 1 lowers it.
	 *
	 * @param maxGray largest gray value (gray images)
	 * @param src source image
	 * @param dst destination of the same size and layout, or null for a new one
	 * @param bits bits per pixel (24 and 32 mean RGB, 0..255 per band)
	 * @param radius size of the neighbourhood in pixels (Gaussian sigma)
	 * @param amount contrast gain
	 * @return dst, or the new image
	 */
	public static BufferedImage applyLocalContrast(int maxGray, BufferedImage src, BufferedImage dst, int bits, double radius, double amount)
	{
		return apply(maxGray, src, dst, bits, radius, amount);
	}

	/** result = blurred + gain * (src - blurred), per band. */
	private static BufferedImage apply(int maxGray, BufferedImage src, BufferedImage dst, int bits, double radius, double gain)
	{
		if (dst == null)
			dst = ImageTools.createCompatibleImage(src);
		int w = src.getWidth();
		int h = src.getHeight();
		// RGB bands always clip at 255; any other bit depth clips at maxGray.
		int max = (bits == 24 || bits == 32) ? 255 : maxGray;
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		// Only the first three bands are filtered.
		int bands = Math.min(in.getNumBands(), 3);
		// A fourth band of a 32-bit image is copied unfiltered; in any other layout, bands past
		// the third are not written.
		if (bits == 32 && in.getNumBands() == 4)
			out.setSamples(0, 0, w, h, 3, in.getSamples(0, 0, w, h, 3, (int[]) null));
		double[] kernel = gaussKernel(radius);
		for (int b = 0; b < bands; b++)
		{
			double[] pix = in.getSamples(0, 0, w, h, b, (double[]) null);
			double[] blur = blur(pix, w, h, kernel);
			int[] res = new int[pix.length];
			for (int i = 0; i < pix.length; i++)
			{
				double v = blur[i] + gain * (pix[i] - blur[i]);
				// Clips before rounding, so results stay within 0..max.
				res[i] = v < 0 ? 0 : (v > max ? max : (int) Math.round(v));
			}
			out.setSamples(0, 0, w, h, b, res);
		}
		return dst;
	}

	/** Normalised Gaussian weights for offsets -r..r, r = ceil(2 sigma). */
	private static double[] gaussKernel(double sigma)
	{
		// Sigma is held at 0.5 or more, which gives r = 1 and keeps 2 * sigma * sigma above zero
		// for a zero or negative radius.
		if (sigma < 0.5)
			sigma = 0.5;
		// Two sigma on each side: sigma 1.5 gives r = 3 and seven weights.
		int r = (int) Math.ceil(2 * sigma);
		double[] k = new double[2 * r + 1];
		double sum = 0;
		for (int i = -r; i <= r; i++)
		{
			k[i + r] = Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += k[i + r];
		}
		// Normalised to sum one, so the blur keeps the mean level of the image.
		for (int i = 0; i < k.length; i++)
			k[i] /= sum;
		return k;
	}

	/** Separable blur, rows then columns; the edge pixels are repeated outside the image. */
	private static double[] blur(double[] pix, int w, int h, double[] k)
	{
		int r = k.length / 2;
		// The column pass reads tmp, the rows already blurred; reading pix there would blur only
		// along y.
		double[] tmp = new double[pix.length];
		for (int y = 0; y < h; y++)
		{
			int row = y * w;
			for (int x = 0; x < w; x++)
			{
				double s = 0;
				for (int i = -r; i <= r; i++)
				{
					// Clamping repeats the edge pixel for offsets outside the row, so border
					// pixels are not darkened.
					int xx = Math.min(w - 1, Math.max(0, x + i));
					s += k[i + r] * pix[row + xx];
				}
				tmp[row + x] = s;
			}
		}
		double[] res = new double[pix.length];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				double s = 0;
				for (int i = -r; i <= r; i++)
				{
					int yy = Math.min(h - 1, Math.max(0, y + i));
					s += k[i + r] * tmp[yy * w + x];
				}
				res[y * w + x] = s;
			}
		}
		return res;
	}
}
