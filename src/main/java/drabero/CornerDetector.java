package drabero;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Collections;
import java.util.LinkedList;

import javax.vecmath.Point2d;

/**
 * Corner detector implementation based on the Harris Corner Detector as
 * implemented in the Corner Detection and Texture Classification toolbox (CDTT)
 * for Matlab (http://www.mathworks.com/matlabcentral/fileexchange/17915) with
 * small adjustments to the algorithm (Gauss filter kernels as determined by
 * inspection)
 */
public class CornerDetector {

	/**
	 * Determines the strength of the response of the Harris Corner Detector.
	 * Typically should lie between 0.04 and 0.15 (see harrisQ settings in CDTT
	 * file cornerQ.m)
	 */
	private float m_Aplha;

	/**
	 * Only corners with a cornerness larger than this value is a given a
	 * chance, this number heavily depends on the size of the image being
	 * analyzed ( see harrisQ settings in CDTT cornerQ.m, look for 0.05 value
	 * multiplied by the maximum value) This threshold is kept constant within
	 * the current implementation (despite it should be kept relative to the
	 * maximum value of the cornerness function) Sensible values are around 1e8
	 * for 8bit wide images of the size 640x480
	 */
	private int m_Threshold;

	/**
	 * the minimum distance two corners need to have to be detected in [pix]
	 */
	private double dmin = 10;

	/**
	 * border of the image where corners are not detected in [pix]
	 */
	private final int border = 10;

	/**
	 * m_Pfilt and m_Bfilt each sum to about 1, so flat regions keep their level; m_Dfilt is
	 * antisymmetric and gives 0 on flat regions.
	 */
	private final float[] m_Pfilt = { +0.223755F, +0.552490F, +0.223755F };
	private final float[] m_Dfilt = { +0.453014F, 0.0F, -0.453014F };
	private final float[] m_Bfilt = { +0.015630F, +0.093750F, +0.234375F,
			+0.312500F, +0.234375F, +0.093750F, +0.015630F };

	private BufferedImage m_Image;
	private BufferedImage A;
	private BufferedImage B;
	private BufferedImage C;
	private float[] Qpix;

	private int m_Width;
	private int m_Height;

	private LinkedList<Corner> corners;
	private BufferedImage m_Debug;

	/**
	 * Precondition: a one-byte-per-pixel gray image backed by DataBufferByte. Returns corners
	 * strongest first, none within border pixels of the edge, and no two closer than dmin.
	 */
	public LinkedList<Point2d> findCorners(BufferedImage image, double a,
			int threshold) {

		m_Image = image;
		m_Width = m_Image.getWidth();
		m_Height = m_Image.getHeight();
		BufferedImage tmp1, Ix, Iy;

		// Every later stage casts its buffers to DataBufferUShort, so the byte image has to be
		// widened first.
		tmp1 = conv2UShort(m_Image);

		m_Aplha = (float) a;
		m_Threshold = threshold;

		convolve1h(tmp1, m_Dfilt);
		// Ix and Iy are both built from tmp1, using the 1h and 1v helpers respectively.
		Ix = convolve1h(tmp1, m_Pfilt);
		Ix = convolve1h(Ix, m_Dfilt);

		Iy = convolve1v(tmp1, m_Pfilt);
		Iy = convolve1v(Iy, m_Dfilt);

		// A, B and C are the Harris matrix entries (Ix², Iy², Ix·Iy), each smoothed by the
		// separable m_Bfilt window.
		A = sqr(Ix);
		A = convolve2(A, m_Bfilt);

		B = sqr(Iy);
		B = convolve2(B, m_Bfilt);

		C = mult(Ix, Iy);
		C = convolve2(C, m_Bfilt);

		// makeCrf fills Qpix, which collectCorners reads, so the order is fixed.
		makeCrf();
		corners = collectCorners(border);
		corners = cleanupCorners(corners);

		// The intermediate images are released here so they are not held between calls.
		m_Image = null;
		A = null;
		B = null;
		C = null;
		Qpix = null;

		LinkedList<Point2d> ret = new LinkedList<Point2d>();
		for (Corner c : corners) {
			ret.add(new Point2d(c.u, c.v));
		}

		return ret;
	}

	/**
	 * Precondition: source uses DataBufferByte, one byte per pixel, starting at index 0;
	 * width*height bytes are read.
	 */
	public static BufferedImage conv2UShort(BufferedImage source) {
		BufferedImage res = new BufferedImage(source.getWidth(),
				source.getHeight(), BufferedImage.TYPE_USHORT_GRAY);

		int size = source.getWidth() * source.getHeight();
		byte[] src;
		short[] dst;
		int i;

		src = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
		dst = ((DataBufferUShort) res.getRaster().getDataBuffer()).getData();

		for (i = 0; i < size; i++) {
			// Masking with 0xff keeps bytes at 128..255 positive; byte 200 stays 200 instead of
			// becoming -56.
			dst[i] = (short) (((int) src[i]) & 0xff);
		}

		return res;
	}

	/**
	 * Harris response per pixel: Q = A·B - C² - alpha·(A+B)². For example, A=100, B=100, C=0 and
	 * alpha=0.04 give 10000 - 1600 = 8400.
	 */
	void makeCrf() {
		int u, v;
		int pix;

		Qpix = new float[m_Width * m_Height];

		short a[] = ((DataBufferUShort) A.getRaster()
				.getDataBuffer()).getData();
		short b[] = ((DataBufferUShort) B.getRaster()
				.getDataBuffer()).getData();
		short c[] = ((DataBufferUShort) C.getRaster()
				.getDataBuffer()).getData();

		for (v = 0; v < m_Height; v++) {
			for (u = 0; u < m_Width; u++) {
				pix = u + v * m_Width;
				float A = ((float) a[pix]);
				float B = ((float) b[pix]);
				float C = ((float) c[pix]);

				Qpix[pix] = A * B - C * C - m_Aplha * ((A + B) * (A + B));
			}
		}
	}

	/**
	 * Scans only border <= u < width-border and border <= v < height-border. A pixel must exceed
	 * the threshold strictly and be a 3x3 local maximum.
	 */
	LinkedList<Corner> collectCorners(int border) {
		LinkedList<Corner> corners = new LinkedList<Corner>();

		int u, v;
		float q;

		for (v = border; v < m_Height - border; v++) {
			for (u = border; u < m_Width - border; u++) {
				q = Qpix[u + v * m_Width];
				if (q > m_Threshold)
					if (isLocalMax(Qpix, u, v))
						corners.add(new Corner(u, v, q));
			}
		}

		// Sort the corners with stronger corners first
		Collections.sort(corners);

		return corners;
	}

	/*
	 * NN Noise Filter: Remove all corners from the list that lie within dmin
	 * distance to another corner having a higher cornerness value
	 */
	LinkedList<Corner> cleanupCorners(LinkedList<Corner> corners) {
		LinkedList<Corner> retcorners = new LinkedList<Corner>();

		// Squared distances avoid a square root. With dmin=10, d2=100, so a corner offset by (6,8)
		// has dist2 = 100 and is kept, because the test is strict.
		double d2 = dmin * dmin;
		// The work is done on an array copy, so the caller's list is never modified.
		Corner[] tmplist = corners.toArray(new Corner[corners.size()]);

		int u, v;

		for (u = 0; u < tmplist.length; u++) {
			if (tmplist[u] != null) {
				Corner ref = tmplist[u];
				retcorners.add(ref);
				for (v = u + 1; v < tmplist.length; v++) {
					if (tmplist[v] == null)
						continue;
					if (ref.dist2(tmplist[v]) < d2)
						tmplist[v] = null;
				}
			}
		}

		return retcorners;
	}

	/**
	 * The kernel is passed as 1 column by filter.length rows, so it runs along y.
	 */
	static BufferedImage convolve1h(BufferedImage boo, float[] filter) {
		return convolve(boo, filter, 1, filter.length);
	}

	/**
	 * The kernel is passed as filter.length columns by 1 row, so it runs along x.
	 */
	static BufferedImage convolve1v(BufferedImage boo, float[] filter) {
		return convolve(boo, filter, filter.length, 1);
	}

	/**
	 * Two 1-D passes give the same result as the 2-D outer-product kernel at a fraction of the
	 * cost.
	 */
	static BufferedImage convolve2(BufferedImage boo, float[] filter) {
		boo = convolve1h(boo, filter);
		boo = convolve1v(boo, filter);
		return boo;
	}

	/**
	 * Squares each pixel. The cast keeps only the low 16 bits of each product.
	 */
	static BufferedImage sqr(BufferedImage in) {
		short a[] = ((DataBufferUShort) in.getRaster()
				.getDataBuffer()).getData();
		BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(),
				BufferedImage.TYPE_USHORT_GRAY);
		short b[] = ((DataBufferUShort) out.getRaster()
				.getDataBuffer()).getData();
		int i, l = b.length;

		for (i = 0; i < l; i++)
			b[i] = (short) (a[i] * a[i]);
		return out;
	}

	static BufferedImage mult(BufferedImage a, BufferedImage b) {
		short x[] = ((DataBufferUShort) a.getRaster()
				.getDataBuffer()).getData();
		short y[] = ((DataBufferUShort) b.getRaster()
				.getDataBuffer()).getData();
		BufferedImage out = new BufferedImage(a.getWidth(), a.getHeight(),
				BufferedImage.TYPE_USHORT_GRAY);
		short z[] = ((DataBufferUShort) out.getRaster()
				.getDataBuffer()).getData();
		int i, l = z.length;

		for (i = 0; i < l; i++)
			z[i] = (short) (x[i] * y[i]);

		return out;
	}

	/**
	 * The 1-pixel frame is rejected so all 8 neighbours are in bounds. Ties count as a maximum, so
	 * equal plateau pixels can all pass.
	 */
	boolean isLocalMax(float[] q, int u, int v) {
		if (u <= 0)
			return false;
		if (u >= m_Width - 1)
			return false;
		if (v >= m_Height - 1)
			return false;
		if (v <= 0)
			return false;

		int i1 = u + (v - 1) * m_Width;
		int i2 = u + v * m_Width;
		int i3 = u + (v + 1) * m_Width;

		float val = q[i2];
		if (val < q[i1 - 1])
			return false;
		if (val < q[i1])
			return false;
		if (val < q[i1 + 1])
			return false;
		if (val < q[i2 - 1])
			return false;
		if (val < q[i2 + 1])
			return false;
		if (val < q[i3 - 1])
			return false;
		if (val < q[i3])
			return false;
		if (val < q[i3 + 1])
			return false;
		return true;
	}

	/**
	 * Orders by descending q, so Collections.sort puts the strongest corners first. Equal q
	 * compares as 0, and the stable list sort keeps scan order for ties.
	 */
	static class Corner implements Comparable {
		int u, v;
		float q;

		Corner(int u, int v, float q) {
			this.u = u;
			this.v = v;
			this.q = q;
		}

		public String toString() {
			return String.format("%d %d %f", u, v, q);
		}

		public int compareTo(Object arg0) {
			Corner c = (Corner) arg0;

			if (this.q > c.q)
				return -1;
			if (this.q < c.q)
				return 1;
			return 0;
		}

		/**
		 * Integer squared distance; corners (3,4) apart give 25.
		 */
		double dist2(Corner c) {
			int dv2, du2;

			dv2 = v - c.v;
			du2 = u - c.u;
			return dv2 * dv2 + du2 * du2;
		}
	}

	/**
	 * Convolve an image with a kernel of mw columns and mh rows; pixels
	 * outside the image are clamped to the border.
	 * 
	 * @param src
	 *            the image
	 * @param kmat
	 *            the kernel values, row by row
	 * @param mw
	 *            the kernel width
	 * @param mh
	 *            the kernel height
	 * @return the filtered image
	 */

	public static BufferedImage convolve(BufferedImage src, float[] kmat, int mw, int mh) {
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(),
				src.getType());

		int w = src.getWidth();
		int h = src.getHeight();

		short[] tmparr = ((DataBufferUShort) dst.getRaster().getDataBuffer())
				.getData();
		short[] data = ((DataBufferUShort) src.getRaster().getDataBuffer())
				.getData();

		int i = 0, k;

		for (i = 0; i < w * h; i++)
			tmparr[i] = 0;

		double tmp, scale = 1;
		int x, y;

		int mw2 = mw / 2;
		int mh2 = mh / 2;

		for (y = 0; y < h; y++) {
			boolean edge = false;
			if((y < mh2) || (y >= h - mh2) )
				edge = true;
			for (x = 0; x < w; x++) {
				tmp = 0;
				k = 0;
				if((x < mw2) || (x >= h - mw2) )
					edge = true;
				for (int _y = -mh2; _y <= mh2; _y++) {

					// base is the kernel row's offset into data. It is only used on the non-edge
					// path, where all taps are in bounds.
					int base = x + (y + _y) * w;
					for (int _x = -mw2; _x <= mw2; _x++, k++) {
						if (edge)
							tmp += getPixel(x + _x, y + _y, data, w, h)
									* kmat[k];
						else
							tmp += data[base + _x] * kmat[k];
					}
				}
				tmparr[(x) + (y) * w] = (short) (tmp * scale);
			}
		}

		return dst;
	}
	
	/**
	 * Computes (dx² + dy²) / intensity per pixel, then maps it into the short range. md1 responds
	 * to x changes and md2 to y changes, each a 3x3 kernel scaled by 0.1. src must be
	 * USHORT-backed.
	 */
	public static BufferedImage findSharpEdges(BufferedImage src) {
		
		float[] md1 = new float[]{-0.1F,0F,0.1F,-0.1F,0F,0.1F,-0.1F,0F,0.1F};
		float[] md2 = new float[]{-0.1F,-0.1F,-0.1F,0F,0F,0F,0.1F,0.1F,0.1F};
		int mw = 3;
		int mh = 3;
				
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(),
				src.getType());

		int w = src.getWidth();
		int h = src.getHeight();

		short[] tmparr = ((DataBufferUShort) dst.getRaster().getDataBuffer())
				.getData();
		short[] data = ((DataBufferUShort) src.getRaster().getDataBuffer())
				.getData();

		int i = 0, k;

		for (i = 0; i < w * h; i++)
			tmparr[i] = 0;

		double tmp, scale = 1;
		int x, y;

		int mw2 = mw / 2;
		int mh2 = mh / 2;

		for (y = 0; y < h; y++) {
			boolean edge = false;
			if((y < mh2) || (y >= h - mh2) )
				edge = true;
			for (x = 0; x < w; x++) {
				tmp = 0;
				k = 0;
				if((x < mw2) || (x >= h - mw2) )
					edge = true;
				for (int _y = -mh2; _y <= mh2; _y++) {

					int base = x + (y + _y) * w;
					for (int _x = -mw2; _x <= mw2; _x++, k++) {
						if (edge)
							tmp += getPixel(x + _x, y + _y, data, w, h)
									* md1[k];
						else
							tmp += data[base + _x] * md1[k];
					}
				}
				// conv(dx)^2/imag + conv(dy)^2/imag
				tmparr[(x) + (y) * w] = (short) (tmp * scale * (tmp * scale) / (data[x + y * w] == 0 ? 1 : data[x + y * w]));
			}
		}
		
		// The second pass adds the md2 term onto the md1 term already stored in tmparr.
		for (y = 0; y < h; y++) {
			boolean edge = false;
			if((y < mh2) || (y >= h - mh2) )
				edge = true;
			for (x = 0; x < w; x++) {
				tmp = 0;
				k = 0;
				if((x < mw2) || (x >= h - mw2) )
					edge = true;
				for (int _y = -mh2; _y <= mh2; _y++) {

					int base = x + (y + _y) * w;
					for (int _x = -mw2; _x <= mw2; _x++, k++) {
						if (edge)
							tmp += getPixel(x + _x, y + _y, data, w, h)
									* md2[k];
						else
							tmp += data[base + _x] * md2[k];
					}
				}
				tmparr[(x) + (y) * w] = (short) (tmparr[(x) + (y) * w] + tmp * scale * (tmp * scale) / (data[x + y * w] == 0 ? 1 : data[x + y * w]) );
			}
		}
		
		// stretch the range [min, max] to [0, 32767]
		int min = 10;
		// Linear stretch: 10 maps to 0, 12 maps to 2*32767/5 = 13106, and anything at 15 or above
		// is clipped to 32767.
		int max = 15;
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				int newVal = (int)tmparr[(x) + (y) * w];
				newVal = (newVal - min)*(32767-0)/(max - min);
				if (newVal < 0) newVal = 0;
				if (newVal > 32767) newVal = 32767;
				tmparr[(x) + (y) * w] = (short)newVal;
			}
		}

		return dst;
	}

	/**
	 * Clamps coordinates into the image, so out-of-range taps repeat the nearest border pixel.
	 */
	private static short getPixel(int x, int y, short[] data, int width,
			int height) {
		if (x <= 0)
			x = 0;
		if (x >= width)
			x = width - 1;
		if (y <= 0)
			y = 0;
		if (y >= height)
			y = height - 1;

		return data[x + y * width];
	}

}
