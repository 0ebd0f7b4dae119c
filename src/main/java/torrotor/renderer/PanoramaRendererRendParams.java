/*
 * Holds the settings of one panoramic rendering as public fields with no behavior: volume and
 * panorama sizes, a Z range and slab thickness, tone and transparency controls, mode and preview
 * flags, and a pseudo-color map.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;

/*
 * container for the panoramic parameters
 * 
 */
public class PanoramaRendererRendParams {
	public int m_minZ;
	public int m_maxZ;
	public int m_panthickness;
	public int m_threshold;
	public int m_panWidth;
	public int m_panHeight;
	public int m_sizeX;
	public int m_sizeY;
	public int m_sizeZ;
	public int m_rendMode;
	public int m_brightness;
	public int m_contrast;
	public double m_gamma;
	public int m_transparency;
	public boolean m_preview;
	public int m_smoothing;
	public boolean m_sliceData;
	
	// Pseudocolors
	public Point2D[] m_pseudoPoints;
	public Color[] m_pseudoColors;

}
