package drabero;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Map;

import tallelio.MAT;

/**
 * Removes the lens distortion of a calibrated camera from its images. The undistorted image is
 * the one an ideal pinhole camera with the same focal lengths and principal point and no skew
 * would take, so a pixel (u, v) of it has the normalised image point ((u - cc1) / fc1, (v - cc2) /
 * fc2). Each of its pixels is sampled bilinearly from where the lens model of
 * {@link CalibrationToolkit} puts that point in the distorted image.
 */
public class Undistorter {

	private final double m_Fx, m_Fy, m_Cx, m_Cy, m_Alpha;
	private final double[] m_Kc;

	/** Source positions of the last output size, and that size. */
	private float[] m_MapX, m_MapY;
	private int m_MapWidth = -1, m_MapHeight = -1, m_MapSrcWidth, m_MapSrcHeight;
	private double m_MapScale;

	/**
	 * @param calibration a camera calibration with "fc", "cc", "kc" and "alpha_c"
	 */
	public Undistorter(Map<String, MAT> calibration) {
		double[] fc = MAT.toDoubleArray(calibration.get("fc"));
		double[] cc = MAT.toDoubleArray(calibration.get("cc"));
		m_Fx = fc[0];
		m_Fy = fc[1];
		m_Cx = cc[0];
		m_Cy = cc[1];
		m_Alpha = MAT.scalar(calibration.get("alpha_c"));
		m_Kc = CalibrationToolkit.distortion(calibration.get("kc"));
	}

	/**
	 * Returns the image without lens distortion.
	 *
	 * @param image the image as the camera took it
	 * @param scale size of the result relative to the image; 1 keeps the size
	 * @return a new image of the same type, pixels that the camera did not see are black
	 */
	public BufferedImage undistortImage(BufferedImage image, double scale) {
		// Output size is rounded, not truncated; for example 641 * 0.5 = 320.5 gives 321 pixels.
		int w = (int) Math.round(image.getWidth() * scale);
		int h = (int) Math.round(image.getHeight() * scale);
		// The map depends only on the sizes and scale, so repeated images of one size reuse it.
		float[][] map = map(w, h, image.getWidth(), image.getHeight(), scale);
		float[] mapX = map[0], mapY = map[1];

		Raster src = image.getRaster();
		WritableRaster dst = src.createCompatibleWritableRaster(w, h);
		int bands = src.getNumBands();
		int sw = image.getWidth(), sh = image.getHeight();
		// Samples are interleaved pixel by pixel, so a pixel's band b sits at (x + y * sw) * bands
		// + b.
		int[] in = src.getPixels(0, 0, sw, sh, (int[]) null);
		int[] out = new int[w * h * bands];
		for (int i = 0; i < w * h; i++) {
			float x = mapX[i], y = mapY[i];
			// The negated test also skips NaN positions. Skipped pixels keep the 0 of the new
			// array and so stay black. The last row and column themselves are accepted.
			if (!(x >= 0 && y >= 0 && x <= sw - 1 && y <= sh - 1)) {
				continue;
			}
			// Clamping keeps the right and lower neighbours inside the image when x == sw - 1; for
			// example sw = 640 and x = 639 give x0 = 638 and fx = 1, which picks pixel 639
			// exactly.
			int x0 = Math.min((int) x, sw - 2), y0 = Math.min((int) y, sh - 2);
			float fx = x - x0, fy = y - y0;
			int p00 = (x0 + y0 * sw) * bands, p10 = p00 + bands, p01 = p00 + sw * bands, p11 = p01 + bands;
			for (int b = 0; b < bands; b++) {
				float top = in[p00 + b] + fx * (in[p10 + b] - in[p00 + b]);
				float bottom = in[p01 + b] + fx * (in[p11 + b] - in[p01 + b]);
				out[i * bands + b] = Math.round(top + fy * (bottom - top));
			}
		}
		dst.setPixels(0, 0, w, h, out);
		return new BufferedImage(image.getColorModel(), dst, image.isAlphaPremultiplied(), null);
	}

	/** The source position of each output pixel, computed once per size. */
	private synchronized float[][] map(int w, int h, int srcWidth, int srcHeight, double scale) {
		// The scale is compared exactly, so any other double value rebuilds the map.
		if (w != m_MapWidth || h != m_MapHeight || srcWidth != m_MapSrcWidth || srcHeight != m_MapSrcHeight || scale != m_MapScale) {
			float[] mapX = new float[w * h], mapY = new float[w * h];
			double[] d = new double[2];
			for (int v = 0; v < h; v++) {
				for (int u = 0; u < w; u++) {
					// Dividing by scale takes the output pixel back to original-size pixel units;
					// at scale 0.5, u = 100 becomes 200.
					double x = (u / scale - m_Cx) / m_Fx;
					double y = (v / scale - m_Cy) / m_Fy;
					CalibrationToolkit.distortNormalized(x, y, m_Kc, d);
					// Skew adds alpha times the distorted y to x before applying the focal length;
					// y has no skew term.
					mapX[u + v * w] = (float) (m_Fx * (d[0] + m_Alpha * d[1]) + m_Cx);
					mapY[u + v * w] = (float) (m_Fy * d[1] + m_Cy);
				}
			}
			// New arrays are built and only then published, so arrays handed out earlier are never
			// overwritten.
			m_MapX = mapX;
			m_MapY = mapY;
			m_MapWidth = w;
			m_MapHeight = h;
			m_MapSrcWidth = srcWidth;
			m_MapSrcHeight = srcHeight;
			m_MapScale = scale;
		}
		return new float[][] { m_MapX, m_MapY };
	}
}
