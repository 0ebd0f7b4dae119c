package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

/**
 * Fits the colour range of a levels dialog to the data: a mixture of four Gaussians is fitted to
 * the grey level histogram by expectation maximization, the gradient stops of the dialog are
 * placed on the fitted means, and the fitted mixture is drawn over the histogram.
 */
public class EMFit {

	/** Number of mixture components; the gradient has one stop per component. */
	private static final int COMPONENTS = 4;

	/** Most EM iterations. */
	private static final int MAX_ITERATIONS = 200;

	/** The iteration stops when no mean moves further than this many grey levels. */
	private static final double TOLERANCE = 0.01;

	/** The histogram, copied when the fit is built. */
	private final double[] m_Histo;

	/** The histogram panel to draw on and whose gradient panel gets the stops. */
	private final LevelsDlg.HistoPanel m_HistoPanel;

	/** Size of the histogram drawing in pixels. */
	private final int m_Width, m_Height;

	/** The highest grey level taken into the fit. */
	private final int m_MaxValue;

	/** The fitted means, weights and standard deviations. */
	private final double[] m_Mean = new double[COMPONENTS];
	private final double[] m_Weight = new double[COMPONENTS];
	private final double[] m_Sigma = new double[COMPONENTS];

	/**
	 * @param histo the grey level histogram (counts per level); copied here
	 * @param histoPanel the histogram panel of the dialog
	 * @param width width of the histogram drawing
	 * @param height height of the histogram drawing
	 * @param maxValue the highest grey level taken into the fit
	 */
	public EMFit(double[] histo, LevelsDlg.HistoPanel histoPanel, int width, int height, int maxValue) {
		m_Histo = histo.clone();
		m_HistoPanel = histoPanel;
		m_Width = width;
		m_Height = height;
		// maxValue is clamped to the histogram's last index so every loop over 0..m_MaxValue stays
		// in bounds.
		m_MaxValue = Math.min(maxValue, histo.length - 1);
	}

	/**
	 * Runs the fit, moves the gradient stops to the fitted means and updates the renderer.
	 */
	public void StartEM() {
		if (!fit()) {
			return;
		}
		drawFit();
		LevelsDlg.GradientPanel gp = m_HistoPanel.getGradientPanel();
		if (gp != null) {
			// The panel gets a copy, so it cannot change this fit's means.
			gp.setPoints(m_Mean.clone());
			gp.updateRenderer();
		}
	}

	/**
	 * Expectation maximization over the histogram bins.
	 * @return false when the histogram is empty
	 */
	boolean fit() {
		double total = 0;
		for (int i = 0; i <= m_MaxValue; i++) {
			// Negative counts count as zero.
			total += Math.max(0, m_Histo[i]);
		}
		// An empty histogram gives false; nothing is drawn and the stops stay where they were.
		if (total <= 0) {
			return false;
		}
		// start: the means on the quantiles 1/8, 3/8, 5/8, 7/8 of the data
		double cum = 0;
		int k = 0;
		for (int i = 0; i <= m_MaxValue && k < COMPONENTS; i++) {
			cum += Math.max(0, m_Histo[i]);
			// For example, with a total of 800 the thresholds are 100, 300, 500 and 700. When one
			// bin crosses several thresholds, the inner loop puts several means on that level.
			while (k < COMPONENTS && cum >= total * (2 * k + 1) / (2.0 * COMPONENTS)) {
				m_Mean[k++] = i;
			}
		}
		// For example, maxValue 255 gives a start sigma of 256 / 8 = 32 levels; sigma is never
		// below 1.
		double startSigma = Math.max(1.0, (m_MaxValue + 1) / (2.0 * COMPONENTS));
		for (k = 0; k < COMPONENTS; k++) {
			m_Weight[k] = 1.0 / COMPONENTS;
			m_Sigma[k] = startSigma;
		}

		double[] resp = new double[COMPONENTS];
		double[] sumW = new double[COMPONENTS];
		double[] sumX = new double[COMPONENTS];
		double[] sumXX = new double[COMPONENTS];
		for (int it = 0; it < MAX_ITERATIONS; it++) {
			java.util.Arrays.fill(sumW, 0);
			java.util.Arrays.fill(sumX, 0);
			java.util.Arrays.fill(sumXX, 0);
			for (int i = 0; i <= m_MaxValue; i++) {
				double n = m_Histo[i];
				if (n <= 0) {
					continue;
				}
				double s = 0;
				for (k = 0; k < COMPONENTS; k++) {
					resp[k] = m_Weight[k] * gauss(i, m_Mean[k], m_Sigma[k]);
					s += resp[k];
				}
				// Far from every mean all densities can underflow to 0; such bins are skipped so
				// that the division below never has a zero divisor.
				if (s <= 0) {
					continue;
				}
				for (k = 0; k < COMPONENTS; k++) {
					double w = n * resp[k] / s;
					sumW[k] += w;
					sumX[k] += w * i;
					sumXX[k] += w * (double) i * i;
				}
			}
			double moved = 0;
			for (k = 0; k < COMPONENTS; k++) {
				// A component that got no weight keeps its previous mean, sigma and weight.
				if (sumW[k] <= 0) {
					continue;
				}
				double mean = sumX[k] / sumW[k];
				// The variance is E[x²] - mean². It is floored at 1 so sigma stays at least 1, a
				// component cannot collapse onto a single level, and gauss never divides by zero.
				double var = sumXX[k] / sumW[k] - mean * mean;
				moved = Math.max(moved, Math.abs(mean - m_Mean[k]));
				m_Mean[k] = mean;
				m_Sigma[k] = Math.sqrt(Math.max(var, 1.0));
				// Weights are divided by the full total, so bins skipped above make them sum to
				// less than 1.
				m_Weight[k] = sumW[k] / total;
			}
			// The fit stops when the mean that moved furthest moved less than TOLERANCE, or after
			// MAX_ITERATIONS.
			if (moved < TOLERANCE) {
				break;
			}
		}
		return true;
	}

	/**
	 * @return the fitted means
	 */
	double[] getMeans() {
		return m_Mean.clone();
	}

	private static double gauss(double x, double mean, double sigma) {
		double d = (x - mean) / sigma;
		return Math.exp(-0.5 * d * d) / (sigma * Math.sqrt(2 * Math.PI));
	}

	/**
	 * Draws the fitted mixture, scaled to the drawing's height, over the histogram drawing.
	 */
	private void drawFit() {
		BufferedImage histo = m_HistoPanel.getBuffer();
		if (histo == null || m_Width <= 0 || m_Height <= 0) {
			return;
		}
		// The fit is drawn into a new image, so the panel's histogram buffer itself is left
		// unchanged.
		BufferedImage bi = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(histo, 0, 0, m_Width, m_Height, null);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(1.5f));
		g.setColor(new Color(200, 40, 40));
		double[] y = new double[m_MaxValue + 1];
		double max = 0;
		for (int i = 0; i <= m_MaxValue; i++) {
			for (int k = 0; k < COMPONENTS; k++) {
				y[i] += m_Weight[k] * gauss(i, m_Mean[k], m_Sigma[k]);
			}
			max = Math.max(max, y[i]);
		}
		if (max > 0) {
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i <= m_MaxValue; i++) {
				// Level m_MaxValue lands on the right edge.
				double px = i * (double) m_Width / m_MaxValue;
				// The highest point of the curve lands on row 1 and zero lands on row m_Height -
				// 1, so the curve stays inside the image.
				double py = m_Height - 1 - y[i] / max * (m_Height - 2);
				if (i == 0) {
					path.moveTo(px, py);
				} else {
					path.lineTo(px, py);
				}
			}
			g.draw(path);
		}
		g.dispose();
		m_HistoPanel.setPaintBuffer(bi);
	}
}
