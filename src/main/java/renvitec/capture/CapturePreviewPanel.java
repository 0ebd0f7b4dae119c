package renvitec.capture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import sellemex.types.CDecodedImage;

/**
 * Shows the image that a capture dialog has just saved, scaled to fit and centred.
 */
@SuppressWarnings("serial")
public class CapturePreviewPanel extends JPanel {
	
	/** The image shown, null before the first capture */
	private CDecodedImage m_PreviewImage;
	
	/**
	 * Create an empty preview of the given size.
	 * @param width preferred width
	 * @param height preferred height
	 */
	public CapturePreviewPanel(int width, int height) {
		setBackground(Color.BLACK);
		setPreferredSize(new Dimension(width, height));
	}
	
	/**
	 * Shows the given image; null clears the preview.
	 * @param image the captured image
	 */
	public void setPreviewImage(CDecodedImage image) {
		m_PreviewImage = image;
		// Repaints at once so that a cleared or replaced image shows without waiting for another
		// event.
		repaint();
	}
	
	/**
	 * @return the image shown, or null
	 */
	public CDecodedImage getPreviewImage() {
		return m_PreviewImage;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_PreviewImage == null)
			return;
		BufferedImage bi = m_PreviewImage.getImage();
		// A zero width or height would divide by zero in the scale below.
		if (bi == null || bi.getWidth() <= 0 || bi.getHeight() <= 0)
			return;
		// The smaller ratio keeps the whole image inside. A 1024x768 image in a 512x300 panel
		// scales by min(0.5, 0.39) = 0.39, to 400x300.
		double scale = Math.min((double) getWidth() / bi.getWidth(), (double) getHeight() / bi.getHeight());
		int w = (int) (bi.getWidth() * scale);
		int h = (int) (bi.getHeight() * scale);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Half of the free space on each side centres the image. The scale can exceed 1, so small
		// images are enlarged.
		g2.drawImage(bi, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
	}
}
