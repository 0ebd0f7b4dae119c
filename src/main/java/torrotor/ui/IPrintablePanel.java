/*
 * Declares what a panel must provide for printing: rendered images, painting of cursors, axis
 * scales, accessories and orientation labels onto a caller-supplied graphics context for a page
 * size and shift, and millimetre values for position, range, focus, distance and thickness.
 */
package torrotor.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * IPrintablePanel
 * 
 * Class for panels from where printer data is needed
 * 
 *
 */
public interface IPrintablePanel {

	public BufferedImage getImage(boolean showAll);
	public BufferedImage getImage16(boolean showAll);
	public void paintCursors(Graphics2D g, double scale, int xShift, int yShift, boolean x, boolean y, boolean[] flags);
	public void paintScaleX(Graphics g, int pageWidth, int pageHeight, int bottom, int xShift, double xScale, boolean drawNumbers, double pixelSize, boolean reversed);
	public void paintScaleY(Graphics g, int pageWidth, int pageHeight, int bottom, int xShift, double xScale, boolean drawNumbers, double pixelSize, boolean reversed);
	public void paintAccessories(Graphics2D g, int pageWidth, int pageHeight, boolean info, boolean date);
	public void paintOrientationLabels(Graphics2D g, int pageWidth, int pageHeight);
	/**
	 * An overload that adds horizontal and vertical shifts and axis inversion flags to the plain
	 * page-size version.
	 */
	public void paintOrientationLabels(Graphics2D g, int pageWidth, int pageHeight, int hShift, int vShift, boolean invertX, boolean invertY);
	public String getModuleKey();
	public double getDistance();
	public double getThickness();
	public double getFullRangeInMM();
	public void setFullRangePrintPosition(int pos);
	public double getPositionInMM();
	public double getFocusInMM();
	public Object[] getOrientationInfo();
	public double getScale();
	
}
