/*
 * Renders a curved slice through a 3D volume as a Swing panel. Each column is one entry of the
 * rotated spline list, a Vec3 array whose element 0 is the column origin and element 2 the step
 * per depth row, and each row is one depth step. setupPanel stores the spline and depth, fits the
 * scale and calls regenerate. regenerate fetches pixels through
 * ImageController.getPanoramicPixels, optionally sharpens them, maps them to ARGB by lookup table
 * or pseudo colours and scales them into m_Image. paint layers a cached image-plus-ruler copy,
 * cursor lines, text and an overlay image, all positioned by the shared m_ScaleFactor, m_Xoffset
 * and m_Yoffset. Mouse wheel zoom and mouse-move HU sampling feed back into that same state.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.ImageTools;
import sellemex.tools.PseudoColors;

public class HURingPanel extends JPanel implements IPrintablePanel, IScrollablePanel {
	
	/**
	 * Supplies volume size, pixel size in mm, HU samples, panoramic pixel rows, the sharpen level
	 * and the RGB lookup table.
	 */
	protected ImageController m_ImageController;
	/**
	 * Image width in columns, which is the spline entry count, and height in depth rows; both
	 * divide the panel size in setScale.
	 */
	protected int m_Width;
	protected int m_Height;
	/**
	 * Row range handed to the slice fetch; m_MaxZ starts as the volume Z size and setupPanel
	 * replaces it with the depth.
	 */
	protected int m_MinZ;
	protected int m_MaxZ;
	
	protected int m_Position;
	protected int m_Focus;
	protected double m_Distance_mm;
	protected int m_Slice;
	protected int m_FullRangePosition;
	protected int m_PointsPerPixel;
	protected int m_Thickness;
	protected int m_FocusSlice;
	protected int m_SplineCnt;
	/**
	 * Per column, element 0 is the origin and element 2 the step added once per depth row, as
	 * handleMouseMove uses them.
	 */
	protected ArrayList<Vec3[]> m_SplineVecRotated;
	protected ArrayList<Vec3[]> m_SplineVec;
	
	protected CubeOrientation m_Orientation;
	/**
	 * Pixel margin kept around the image when fitting and centring it.
	 */
	protected int BORDER = 1;
	/**
	 * Multiplies the panel size before fitting; the wheel listener keeps it between 0.4 and 4.0.
	 */
	protected double m_ZoomFactor;
	/**
	 * Screen position of the image's top-left corner; negative when the zoomed image is larger
	 * than the panel and scrolled.
	 */
	protected int m_Xoffset;
	protected int m_Yoffset;
	protected double m_PixelSize_mm;
	/**
	 * Screen pixels per image pixel, chosen in setScale and reused by every paint and coordinate
	 * conversion.
	 */
	protected double m_ScaleFactor;
	/**
	 * Rendered slice already scaled by m_ScaleFactor, drawn at the current offsets.
	 */
	protected BufferedImage m_Image;
	protected BufferedImage m_PlanImage;
	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener;
	
	protected boolean m_MouseOn;
	protected boolean m_Attached;
	
	/**
	 * Image-space point under the wheel during the last zoom; -1 tells setScale to centre the
	 * image instead of zooming about a point.
	 */
	protected int m_WheelZoomCenterX;
	protected int m_WheelZoomCenterY;
	
	protected int m_HighlightedAxial;
	protected int m_HighlightedSagittal;
	
	protected Color m_Color;
	
	protected String m_ModuleKey;
	protected DecimalFormat m_ValueFormat;
	/**
	 * Last HU sample under the mouse, set to -1000 when the pointer is outside the image.
	 */
	protected int m_HU;
	
	protected int m_VisibleCnt;
	protected String m_OrientationLabel = "L";

	protected int m_AxialSlice;
	protected int m_VisibleAxialCnt;
	protected int m_FocusAxial;
	protected double m_AxialDistance;	
	
	protected int m_VisibleSagittalCnt;
	protected int m_FocusSagittal;
	protected double m_SagittalDistance;

	protected boolean m_AngleMeasuring;
	protected boolean m_LengthMeasuring;
	protected boolean m_PolyLength;
	protected boolean m_MeasuringOn;

	protected boolean m_ShowSagittal;
	protected boolean m_ShowAllSagittal;
	protected boolean m_ShowHorizontal;
	protected boolean m_ShowAxial;
	protected boolean m_ShowAllAxial;
	protected boolean m_ShowRulers;
	protected boolean m_ShowNumbers;
	protected boolean m_ClearView;

	protected boolean m_Drag;
	
	protected int m_DepthRange = 99;
	
	protected boolean m_Selected;
	protected boolean m_FullRangePrint;
	
	/**
	 * When false, paint draws only the background.
	 */
	protected boolean m_GenerationState;
	protected boolean m_SliceGenerationNeeded;
	protected boolean m_AnnoGenerationNeeded;

	private volatile boolean regenAbortRequested = false;
	public volatile boolean regenInProgress = false;
	
	/**
	 * Until setupPanel runs, m_Width stays 0, so regenerate returns without producing an image.
	 */
	public HURingPanel(ImageController controller, CubeOrientation orientation, HUDlg panel) {
		super();
		
        m_Thickness = 1;

		m_ShowSagittal = true;
		m_ShowAllSagittal = true;
		m_ShowHorizontal = true;
		m_ShowAxial = true;
		m_ShowAllAxial = true;
		m_ShowRulers = true;
		m_ShowNumbers = true;
		m_ClearView = false;
		m_FullRangePrint = false;
		m_Attached = false;
		m_Drag = false;
		m_Selected = true;
		m_FullRangePosition = 0;
        m_ValueFormat = new DecimalFormat("0.00");
		m_AngleMeasuring = false;
		m_LengthMeasuring = false;
		m_PolyLength = false;
		m_MeasuringOn = false;
		m_MouseOn = false;
		
		m_MinZ = m_MaxZ = 0;
		
		m_GenerationState = true;
		m_SliceGenerationNeeded = false;
		m_AnnoGenerationNeeded = false;
		
		m_Slice = 0;
		m_PointsPerPixel = 1;
		m_Color = Color.CYAN;
		
		m_HighlightedAxial = -1;
		m_HighlightedSagittal = -1;
		m_ZoomFactor = 1;
		m_ScaleFactor = 1;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
		m_Xoffset = 0;
		m_Yoffset = 0;

		m_ImageController = controller;
		m_Color = Color.CYAN;
				
		m_MinZ = 0;
		// Height follows the volume's Z size until setupPanel supplies a depth.
		m_MaxZ = m_ImageController.getSizeZ();
		m_Height = m_MaxZ;
		setBackground(Color.BLACK);
		
		// Installs the zoom wheel listener as the default wheel behaviour.
		setZoomMode();
		
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				handleMouseMove(e);
			}
		});
		
		// m_MouseOn gates the HU readout in paintAccessories; the repaint on exit removes that
		// text once the pointer leaves.
		this.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				m_MouseOn = true;
			}
			public void mouseExited(MouseEvent e) {
				m_MouseOn = false;
				repaint();
			}
		});      
	}
	
	/**
	 * Converts the pointer to image coordinates and samples a 3x3 HU value at the matching 3D
	 * point, repainting either way so the readout follows the mouse.
	 */
	public void handleMouseMove(MouseEvent evt) {
		
		if(!m_ImageController.imageAvailable()) return;
		if(m_SplineVecRotated == null) return;

		Point p = evt.getPoint();
		// Screen to image: subtract the offset and divide by the scale, e.g. offset 10, scale 2
		// and p.x 50 give column 20.
		int xPos = (int)((p.x-m_Xoffset)/m_ScaleFactor);
		int yPos = (int)((p.y-m_Yoffset)/m_ScaleFactor)+m_MinZ;
		
		if(m_MouseOn && xPos >= 0 && xPos < m_SplineVecRotated.size() && yPos >= m_MinZ && yPos < m_MaxZ){
			// 3D point = column origin + yPos times the column's per-row step.
			Vec3 v = new Vec3(m_SplineVecRotated.get(xPos)[0]).add(m_SplineVecRotated.get(xPos)[2].scale(yPos));
			Point3d pos3D = new Point3d(v.x, v.y, v.z);
			m_HU = m_ImageController.getHU3x3(pos3D, CubeOrientation.DIR_Z);
			repaint();
		} else {
			m_HU = -1000;
			repaint();
		}
	}
	
	public void setAxialSlice(int slice) {

		m_AxialSlice = slice;

		repaint();
	}
		
	/**
	 * Fits the image inside the zoomed panel using the smaller of the width and height ratios,
	 * then sets the offsets. Returns whether the scale changed, and does nothing when the panel is
	 * 10 pixels or smaller in either direction.
	 */
	public boolean setScale() {
		boolean scaleChanged = false;
		double ow = m_ScaleFactor;
		Dimension dim = getSize();
		
		if(dim.getHeight() > 10 && dim.getWidth() > 10) {
			// Example: panel 602x402, zoom 1, image 300x100 gives wF=(602-2)/300=2 and
			// hF=(402-2)/100=4; the smaller value, 2, is chosen so both directions fit.
			double wF = (dim.width * m_ZoomFactor - 2 * BORDER) / m_Width;
			double hF = (dim.height * m_ZoomFactor - 2 * BORDER) / m_Height;
			if(wF >= hF){
				if(m_ScaleFactor != hF) {
					m_ScaleFactor = hF;
					scaleChanged = true;
				}
			} else {
				if(m_ScaleFactor != wF) {
					m_ScaleFactor = wF;
					scaleChanged = true;
				}
			}
			
			if(m_WheelZoomCenterX >= 0) {
				int nxcen = m_WheelZoomCenterX;
				int nycen = m_WheelZoomCenterY;
				// nxcen equals the centre, so xdiff is the centre times (new scale - old scale):
				// the screen shift of the zoom point. Subtracting it keeps that image point under
				// the pointer, e.g. centre 50 going from scale 2 to 2.1 moves the offset 5 pixels
				// left.
				double xdiff = m_WheelZoomCenterX * m_ScaleFactor - nxcen * ow;
				double ydiff = m_WheelZoomCenterY * m_ScaleFactor - nycen * ow;
				int width2 = dim.width - 2 * BORDER;
				int height2 = dim.height - 2 * BORDER;
				int swidth = (int)(m_Width * m_ScaleFactor);
				int sheight = (int)(m_Height * m_ScaleFactor);

				// A zoomed image narrower than the panel is centred; a wider one is shifted, and
				// then its right edge is pulled back flush if it left a gap, or it is pinned to 0
				// if it moved past the left edge.
				if(swidth < width2)
					m_Xoffset = (int)(dim.width - 2*BORDER - m_Width*m_ScaleFactor) / 2 + BORDER;
				else {
					m_Xoffset = (int)(m_Xoffset  - xdiff);
					if(m_Xoffset < 0) {
						if(((swidth  + m_Xoffset) < width2)) {
							m_Xoffset += (width2 - (swidth + m_Xoffset));
						}
					} else {
						m_Xoffset = 0;
					}
				}

				// The same rule applied vertically: centre when the image is shorter than the
				// panel, otherwise clamp so no gap opens at the bottom and the top does not move
				// below 0.
				if(sheight < height2)
					m_Yoffset = (int)(dim.height - 2*BORDER - m_Height*m_ScaleFactor) / 2 + BORDER;
				else {
					m_Yoffset = (int)(m_Yoffset - ydiff);
					if(m_Yoffset < 0) {
						if((sheight + m_Yoffset) < height2) {
							m_Yoffset += (height2 - (sheight + m_Yoffset));
						}
					} else {
						m_Yoffset = 0;
					}
				}
			} else {
				// Without a wheel centre, the image is centred in both directions inside the
				// border.
				m_Xoffset = (int)(dim.width - 2*BORDER - m_Width*m_ScaleFactor) / 2 + BORDER;
				m_Yoffset = (int)(dim.height - 2*BORDER - m_Height*m_ScaleFactor) / 2 + BORDER;
			}
		}

		return scaleChanged;
	}
	

	
	public void setSelected(boolean isSelected, boolean generation) {
		m_Selected = isSelected;
		m_GenerationState = generation;
	}
	
	private Point2D[] m_PseudoPnts = new Point2D[6];
	private Color[] m_PseudoColors = new Color[6];
	private boolean m_PseudoMode = false;	
	/**
	 * Fractions of the image width, from 0 to 1, where paintCursors draws the two green (A) and
	 * two red (B) vertical lines.
	 */
	private double m_A1 = 0;
	private double m_A2 = 0.5;
	private double m_B1 = 0.25;
	private double m_B2 = 0.75;

	public void setPseudoMode(boolean mode){
		m_PseudoMode = mode;
		regenerate(true,false);
	}
	
	/**
	 * Copies the points into a new array, shifting each x by a fixed amount and leaving y
	 * unchanged; the colours array is stored as passed. With update set, it rebuilds the image
	 * without reusing the cached pixels.
	 */
	public void setPseudoParameters(Point2D[] pts, Color[] colors, boolean update) {
		m_PseudoPnts = new Point2D.Double[pts.length];
		double add = 0.244140625;
		for(int i=0; i<pts.length; i++){
			Point2D pt = pts[i];
			m_PseudoPnts[i] = new Point2D.Double(pt.getX()+add,pt.getY());
		}

		m_PseudoColors = colors;
		if(update) regenerate(true,false);
	}
	
	/**
	 * Must run before any image can appear. It sets the width from the spline count, resets the
	 * wheel centre so setScale centres the image, and marks the cached pixels invalid so
	 * regenerate fetches fresh data. setScale runs first because regenerate scales with the
	 * resulting factor.
	 */
	public void setupPanel(ArrayList<Vec3[]> splineVecRotated, int depth){
		m_PixelSize_mm = m_ImageController.getPixelSizeMM();
		m_SplineVecRotated = splineVecRotated;
		m_Width = m_SplineVecRotated.size();

		m_Height = depth;
		m_MaxZ = depth;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
	
		setScale();
		m_OldDataInvalid = true;
		regenerate(true,true);
	}
	
	public void updateCross(double A1, double A2, double B1, double B2){
		m_A1 = A1;
		m_A2 = A2;
		m_B1 = B1;
		m_B2 = B2;
		repaint();
	}
	/**
	 * Removes every wheel listener on the panel, then installs the layer listener, which is
	 * created once and reused.
	 */
	public void setLayerAdjMode() {
		MouseWheelListener[] lists = this.getMouseWheelListeners();
		for(MouseWheelListener l : lists) {
			this.removeMouseWheelListener(l);
		}
		if(m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					int incr = 4;

					if(e.getWheelRotation() > 0){
						if((m_FocusSlice+incr) >= 0){
						} 
					} else {
						if((m_FocusSlice-incr) < m_SplineCnt){
						}
					}
				}
			};				
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * Removes every wheel listener, then installs the zoom listener, which is created once and
	 * reused, so switching modes never stacks listeners.
	 */
	public void setZoomMode() {
		MouseWheelListener[] lists = this.getMouseWheelListeners();
		for(MouseWheelListener l : lists) {
			this.removeMouseWheelListener(l);;
		}
		
		if(m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e){
					Point p = e.getPoint();
					// Wheel position in image coordinates, clamped to the image so setScale zooms
					// about a point inside it.
					m_WheelZoomCenterX = (int)((p.x-m_Xoffset)/m_ScaleFactor);
					m_WheelZoomCenterY = (int)((p.y-m_Yoffset)/m_ScaleFactor);

					if(m_WheelZoomCenterX < 0) m_WheelZoomCenterX = 0;
					if(m_WheelZoomCenterY < 0) m_WheelZoomCenterY = 0;
					if(m_WheelZoomCenterX > (m_Width-1)) m_WheelZoomCenterX = m_Width-1;
					if(m_WheelZoomCenterY > (m_Height-1)) m_WheelZoomCenterY = m_Height-1;
					
					double z;
					// Rotation away from the user shrinks the zoom by 5%; any other rotation
					// enlarges it by 1/0.95.
					if(e.getWheelRotation() > 0) {
						z = m_ZoomFactor*0.95;
					} else {
						z = m_ZoomFactor/0.95;
					}
					
					// lets not zoom in/out too far!
					if(z > 4.0) z = 4.0;
					if(z < 0.4) z = 0.4;
					
					// A value clamped onto a limit is not applied, so the zoom stays at its
					// previous value, e.g. 3.9/0.95 clamps to 4.0 and the zoom stays 3.9.
					if(z < 4.0 && z > 0.4) {
						m_ZoomFactor = z;
						setScale();
						// regenerate(true, true) ends up reusing the cached slice pixels, so a
						// zoom step only re-renders and rescales them.
						regenerate(true, true);
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}
	
	public String getModuleKey() {
		return m_ModuleKey;
	}
	
	public Color getColor() {
		return m_Color;
	}
	
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif",new Point(16,16));
	
	/**
	 * The image and rulers are composed once into m_ScaleCopy, which regenerate clears. Cursors,
	 * HU text and the overlay are drawn fresh on every paint, so mouse moves do not rebuild the
	 * cached layer.
	 */
	public void paint(Graphics g) {
		Graphics2D g2D = (Graphics2D)g;
		super.paint(g);
		
		if(m_Image == null || !m_ImageController.imageAvailable() || !m_GenerationState) return;
			
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if(m_ScaleCopy != null) {
			g.drawImage(m_ScaleCopy, 0, 0, null);
		} else {
	        m_ScaleCopy = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D gs2D = m_ScaleCopy.createGraphics();
			gs2D.drawImage(m_Image, m_Xoffset, m_Yoffset, null);
			if (!m_ClearView) {
				paintScale(gs2D, m_ScaleFactor, BORDER, false);
			}
			g.drawImage(m_ScaleCopy, 0, 0, null);
		}
		
		paintCursors(g2D, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);

		paintAccessories(g2D, m_Xoffset, m_Yoffset, false, true);

		g2D.setColor(Color.WHITE);
	}
	
	BufferedImage m_ScaleCopy;
	/**
	 * Mirrored mode outlines the image area; otherwise only the left and top panel edges are
	 * drawn. Both axis rulers are then drawn in mm.
	 */
	public void paintScale(Graphics2D g2D, double scaleFactor, int border, boolean isMirroredView) {
		if (m_ClearView || !m_ShowRulers) {
			return;
		}		

        g2D.setStroke(new BasicStroke(1));
	    g2D.setColor(m_Color);
		if (isMirroredView) {
			int height = m_Height;
			int width = m_Width;
            int top = border -1;
            int bottom = height + border -1;
			int left = border-1;
			int right = width + border-1;

			g2D.drawLine(left, top, left, bottom);
            g2D.drawLine(left, top, right, top);
            g2D.drawLine(right, top, right, bottom);
            g2D.drawLine(left, bottom, right, bottom);
		} else {
            int height = this.getHeight();
            int width = this.getWidth();
            int top = BORDER;
            int bottom = height - BORDER;
			int left = BORDER;
			int right = width - BORDER;
			
            g2D.drawLine(left, top,  left, bottom);
            g2D.drawLine(left,top, right,top);
		}

		double a = -1;
		if(m_PixelSize_mm > 0.000001){
			// a is screen pixels per mm, e.g. pixel size 0.2 mm at scale 2 gives 10.
			a = (1/m_PixelSize_mm)*m_ScaleFactor;
		}
		if(a > 0){
			if (m_Image != null) {
				int width = m_Image.getWidth();
				int height = m_Image.getHeight();

				if(m_Xoffset < 0){
					// With the image scrolled left, x0 is the mm hidden off the left edge and xd1
					// is the rounding gap in tenths of a mm, e.g. offset -35 and a=10 give x0=3.5,
					// xOfs=4 and xd1=5.
					double x0 = ((-1*m_Xoffset)/a);
					int xOfs = (int)(x0+0.5);
					double xd = (xOfs-x0);
					xd = xd*10;
					int xd1 = (int)(xd);
					AbstractSlicePanel.paintScaleX(g2D, xOfs, xd1, getHeight()-2*BORDER, width, a, getColor(), false);
				} else {
					AbstractSlicePanel.paintScaleX(g2D, 0, m_Xoffset, getHeight()-2*BORDER, width, a, getColor(), false);
				}
				
				// Total depth in mm, e.g. 100 rows at 0.2 mm is 20 mm; a negative y offset
				// subtracts the hidden mm above the panel.
				double zc = m_Height*m_PixelSize_mm;
				if(m_Yoffset < 0){
					double z0 = (zc + (m_Yoffset/a));
					int zOfs = (int)(z0+0.5);
					double zd = (z0-zOfs);
					zd = zd*10;
					int zd1 = (int)(zd);
					AbstractSlicePanel.paintScaleY(g2D, zOfs, m_Xoffset, zd1, getHeight()-2*BORDER, a, getColor(), false);
				} else {
					AbstractSlicePanel.paintScaleY(g2D, (int)(zc+0.5), BORDER, m_Yoffset, height, a, getColor(), false);
				}
			}
		}
	}
	
	/**
	 * Draws two fixed horizontal lines, the axial slice line and the four vertical lines set by
	 * updateCross. It is skipped in clear view and full-range print.
	 */
	public void paintCursors(Graphics2D g2, double scale,
			int xOffset, int yOffset, boolean mirrored, boolean calcNeeded,
			boolean[] cornerRect){
		  
		if (m_ClearView || m_FullRangePrint) {
			return;
		}
		  
		g2.setStroke(new BasicStroke(1));
        int left;
        int right; 
		// Mirrored output limits the lines to the scaled image bounds; on screen they span the
		// panel minus a 2-pixel margin.
		if(mirrored) {
            left = xOffset;
            right = xOffset + (int)(m_Width * scale);
		} else {
            left = 2;
            right = getWidth() - 2;
		}
		
		g2.setColor(Color.CYAN);
		// The two cyan lines sit at fixed fractions, 0.125 and 0.792, of the image height.
		int y = (int)(0.125 * m_Height*scale) + yOffset; 
		g2.drawLine(left, y , right, y);
		int y2 = (int)(0.792 * m_Height*scale) + yOffset; 
		g2.drawLine(left, y2 , right, y2);
		
		int ra = (int)(m_AxialSlice * scale) + yOffset;
		if (m_ShowAxial) {
			g2.setColor(Color.BLUE);
			g2.drawLine(left, ra, right, ra);
		}
			
		int top;
		int bottom; 
		if(mirrored) {
			top = yOffset;
			bottom = yOffset + (int)(m_Height*scale);
		} else {
			top = 2;
			bottom = getHeight() - 2; 
		}
		g2.setColor(Color.GREEN);
		// Labels "1" and "2" are drawn 30 pixels above the bottom, beside the first line of each
		// pair.
		int x = (int)(m_A1 * m_Width * scale) + xOffset;
		g2.drawLine(x, top , x, bottom);
		CubeOrientation.paintOrdinalText(g2, "1", x - 3, bottom - 30, Color.GREEN);
		x = (int)(m_A2 * m_Width * scale) + xOffset;
		g2.drawLine(x, top , x, bottom);
		g2.setColor(Color.RED);
		x = (int)(m_B1 * m_Width * scale) + xOffset;
		g2.drawLine(x, top , x, bottom);
		CubeOrientation.paintOrdinalText(g2, "2", x - 3, bottom - 30, Color.RED);
		x = (int)(m_B2 * m_Width * scale) + xOffset;
		g2.drawLine(x, top , x, bottom);
		
		return;
	}

	/**
	 * Mirrored output temporarily swaps m_ScaleFactor for the print scale and restores it at the
	 * end, so everything in between is sized for print.
	 */
	public void paintAccessories(Graphics2D g2, int xOffset, int yOffset, boolean mirrored, boolean calcNeeded) {
		double o_scaleFactor = m_ScaleFactor;
		if (mirrored) {
			m_ScaleFactor = SlicePanel.m_PrintScale;
		}

		boolean isImp = true;
		
		// Taken together, these two blocks leave isImp true exactly when angle or length measuring
		// is on.
		if(isImp && m_AngleMeasuring == false && m_LengthMeasuring == false){
				isImp = false;
		}
		if(m_AngleMeasuring == false && m_LengthMeasuring == false){
		} else {
			isImp = true;
        } 
		
        if (m_ShowNumbers) {
            if(!mirrored) CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 15);

            FontMetrics fm;
			
			// The HU readout appears only on screen, while the pointer is inside and
			// m_PointsPerPixel is below 4, anchored near the bottom-right corner.
			if(!mirrored && m_MouseOn && m_PointsPerPixel < 4){
				CubeOrientation.paintHUText(g2, m_HU,getWidth()-61, getHeight()-31);
			}
			
			if (m_VisibleCnt > 1 || m_FullRangePrint) {
			    String posTxt;
			    // A positive full-range position is shown as is; otherwise the 1-based position
			    // m_Focus+m_Position+1 is shown, right-aligned 8 pixels from the edge.
			    if (m_FullRangePrint && (m_FullRangePosition > 0)) {
			        posTxt = ""+m_FullRangePosition;
			    }
			    else {
			        posTxt = ""+(m_Focus+m_Position+1);
			    }
			    fm = g2.getFontMetrics();
			    int posWidth = fm.stringWidth(posTxt);
			    int posHeight = g2.getFont().getSize() + 3;
			    int posX;
			    int posY;
			    if (mirrored) {
			        posX = xOffset + (int)(m_Width*SlicePanel.m_PrintScale) - 8; 
			        posY = yOffset + posHeight; 
			    }
			    else {
			        posX = getWidth() - 8; 
			        posY = posHeight; 
			    }
			    CubeOrientation.paintOrdinalText(g2, posTxt, posX-posWidth, posY, (calcNeeded) ? CubeOrientation.PANORAMA : Color.DARK_GRAY);
			}
		}
		
		// The overlay is drawn unless clear view is on with no measurement active.
		if (!m_ClearView || isImp) { 
			
			int planW = (int)(m_Width * m_ScaleFactor + 0.5);
			int planH = (int)(m_MaxZ * m_ScaleFactor + 0.5);
			// The overlay is reallocated, fully transparent, only when its scaled size changes.
			// Otherwise it is reset by a bulk copy from the shared static clear buffer, which is
			// grown and filled with a constant whenever it is shorter than the overlay.
			if (m_OrigPlanImage == null || planW != m_PlanImageWidth || planH != m_PlanImageHeight) {
				m_OrigPlanImage = new BufferedImage(planW, planH, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = m_OrigPlanImage.createGraphics();
				g2d.setColor(new Color(128,128,128,0));
				g2d.fillRect(0,0,planW,planH);
				m_PlanImageWidth = planW;
				m_PlanImageHeight = planH;
			}
			else {
				if (m_ClearBufferInt == null || m_ClearBufferInt.length < m_PlanImageWidth*m_PlanImageHeight) {
					m_ClearBufferInt = new int[m_PlanImageWidth*m_PlanImageHeight];
					Arrays.fill(m_ClearBufferInt, 10526880);
				}
				int[] data = ((DataBufferInt)m_OrigPlanImage.getRaster().getDataBuffer()).getData();
				System.arraycopy(m_ClearBufferInt, 0, data, 0, data.length);
			}

			m_PlanImage = m_OrigPlanImage; 

			// Screen rows of m_MinZ and m_MaxZ; their difference bounds the clip height, and im1Y
			// shifts the overlay up so row m_MinZ lands at yOffset.
			int im1Y = (int)(m_ScaleFactor * m_MinZ+0.5);
			int im2Y = (int)(m_ScaleFactor * m_MaxZ+0.5);
			Shape c = g2.getClip();

			int w = planW, x = xOffset, y = yOffset;
			
			// The on-screen clip is the overlay's visible part: origin clamped to 0, size cut at
			// the panel edge. The previous clip is restored after drawing.
			if ( x < 0 ) x = 0;
			if ( y < 0 ) y = 0;
			if ( w > (getWidth()-x) ) w = getWidth()-x;
			int h = im2Y-im1Y;
			if ( h > (getHeight()-y) ) h = getHeight()-y;
			
			if (!mirrored) {
				g2.setClip(x,y,w,h);
			}
			int rangeDel = 0;
			if (im1Y > 0) {
				rangeDel = -im1Y;
			}
			g2.drawImage(m_PlanImage,xOffset,yOffset+rangeDel,null);
			g2.setClip(c);
		}
		
		// Restore the scale factor that was replaced by the print scale.
	    if (mirrored) {
			m_ScaleFactor = o_scaleFactor;
		}
		
	}

	public Object[] getOrientationInfo() {
		Object[] retValues = { m_OrientationLabel };
		return retValues;
	}
	
	/**
	 * Draws the label near the top-right corner, once in black one pixel right and down, then in
	 * white, producing a drop shadow; the original font is restored afterwards.
	 */
	public void paintOrientationLabels(Graphics2D g2, int w, int h)  {
		
		if (!m_ClearView) {
			Font f = g2.getFont();
			g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));
			g2.setColor(Color.BLACK);
			int ws2 = g2.getFont().getSize() + 2;
			g2.drawString(m_OrientationLabel,  w - 2 * ws2, ws2+1);
			g2.setColor(Color.WHITE);
			g2.drawString(m_OrientationLabel,  w - (2 * ws2+ 1), ws2);
			g2.setFont(f);
		}
		return;
	}

	public void paintOrientationLabels(Graphics2D g2, int xOffset, int yOffset, int w, int h, boolean mirrored, boolean calcNeeded) {
		return;
	}
	
	public void paintScaleX(Graphics g, int offset, int xOfs, int y, int len, double a, boolean mirrored, double scaleFactor, boolean isImp){
		if(m_ClearView || !m_ShowRulers) return;
		
		SlicePanel.paintScaleX(g, offset, xOfs, y, len, scaleFactor, mirrored ? getColor() : Color.WHITE, false);
	}
	
	public void paintScaleY(Graphics g, int offset, int xOfs, int y, int len, double a, boolean mirrored, double scaleFactor, boolean isImp){
		if(m_ClearView || !m_ShowRulers) return;
		 
		AbstractSlicePanel.paintScaleY(g, offset, xOfs, y, len, scaleFactor, mirrored ? getColor() : Color.WHITE, false);
	}
	
	public int getSlice() {
		return m_Slice;
	}
		
	/**
	 * Returns the last ARGB rendering if there is one, otherwise builds one over the current row
	 * range.
	 */
	public BufferedImage getImage(boolean makeScreenshot) {
		if(m_LastImage == null)
			return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, false);
		else
			return m_LastImage;
		
	}
	
	/**
	 * Always fetches fresh 12-bit grayscale data, which is never cached as m_LastImage.
	 */
	public BufferedImage getImage16(boolean makeScreenshot) {
		return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, true);
	}
	
	public BufferedImage getFullSizeImage() {
		return getSliceAsBufferedImage(false, 0, m_ImageController.getSizeZ(), false, false, false);
	}
	
	/**
	 * Takes x and y from the column's origin and uses the screen row directly as z.
	 */
	protected Point3d convertTo3D(Point pt) {
		Point3d pos3D = new Point3d();
		Vec3[] v = m_SplineVec.get(pt.x);
		pos3D.set( v[0].x, v[0].y, pt.y );
		return pos3D;
	}
	
	public double getDistance() {
		return m_Distance_mm;
	}

	public double getThickness() {
		return m_Thickness;
	}

	/**
	 * Example: 99 rows at 0.2 mm gives 19.8 mm.
	 */
	public double getFullRangeInMM() {
	    return (m_DepthRange * m_PixelSize_mm);
	}

	public void setFullRangePrintPosition(int position) {
	    m_FullRangePosition = position;
	}
	
	  public double getPositionInMM() {
		    return (m_PixelSize_mm * m_Slice);
	    }

	public double getFocusInMM() {
		return (m_PixelSize_mm * m_FocusSlice);
	}
	
	public double getScale() {
		return 0.0;
	}
	
	/**
	 * Overlay image reused while its size is unchanged; m_ClearBufferInt is static, so all
	 * instances share it.
	 */
	BufferedImage m_OrigPlanImage = null;
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;
	static int[] m_ClearBufferInt = null;

	/**
	 * Set by setupPanel and cleared after a successful fetch; while it is set, the cached slice
	 * buffer is not reused.
	 */
	private boolean m_OldDataInvalid = true;
	private int m_OldByteSize;
	private short[] m_OldSliceBuffer;
	private short[] m_SliceBuffer;
	private BufferedImage m_LastImage;
	/**
	 * Unsharpened copy of the fetched samples, kept for the sharpening step; m_LastSharpen is the
	 * level last applied.
	 */
	private short[] m_SharpenBuffer;
	private int m_LastSharpen = 0;
	
	/**
	 * Fetches width x (y2-y1) samples, e.g. 300 columns x 100 rows = 30000 shorts, or reuses the
	 * cached buffer. It then sharpens if needed and converts to a 12-bit grayscale or ARGB image;
	 * on any exception it prints the trace and returns null.
	 */
	public BufferedImage getSliceAsBufferedImage(boolean jawInclude, int y1, int y2, boolean useOldData, boolean dontUseLookup, boolean returnAs16) {
	
		int width = m_SplineVecRotated.size();
		int byteSize = width * (y2 - y1);
		
		int height = y2 - y1;
        try { 
	        
	        short[] sliceBuffer;
	        if (useOldData && m_OldSliceBuffer != null && m_OldDataInvalid == false) {
	        	sliceBuffer = m_OldSliceBuffer;
	        } else {
	        	
			    // Clearing copies m_SliceBuffer.length values from SlicePanel.m_ClearBuffer, so
			    // that shared buffer must be at least as long; the growth branch enlarges it under
			    // SlicePanel.synchObj.
			    if (m_SliceBuffer == null || m_SliceBuffer.length < byteSize) {
			        m_SliceBuffer = new short[byteSize];
			        //For sharpen:
			        if (SlicePanel.m_ClearBuffer == null || SlicePanel.m_ClearBuffer.length < byteSize) {
	                    synchronized (SlicePanel.synchObj) {
	                        SlicePanel.m_ClearBuffer = new short[byteSize];
	                    }
	                }
		        } else {
			        System.arraycopy(SlicePanel.m_ClearBuffer, 0, m_SliceBuffer, 0, m_SliceBuffer.length);
			    }
	
		        // jawInclude combined with m_PointsPerPixel below 27 selects the flag passed to
		        // the fetch; a null result returns the previous image unchanged.
		        if (jawInclude && m_PointsPerPixel < 27) {
		        	sliceBuffer = m_ImageController.getPanoramicPixels(m_SplineVecRotated, false, y1, y2, m_Thickness, true, m_SliceBuffer);
		            if (sliceBuffer == null) {
		            	System.out.println("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
		                return m_LastImage;
		            }
		        } else {
		        	sliceBuffer = m_ImageController.getPanoramicPixels(m_SplineVecRotated, false, y1, y2, m_Thickness, false, m_SliceBuffer);
		        	if (sliceBuffer == null) {
		            	System.out.println("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
		            	return m_LastImage;
		            }
		        }
	
		        m_OldDataInvalid = false;
		        m_OldSliceBuffer = sliceBuffer;
		        
				// After a fresh fetch, the last level is reset to 0 and the raw samples are
				// copied, so any nonzero level sharpens from the new data below.
				m_LastSharpen = 0;
				/* Since sliceBuffer is m_OldSliceBuffer, set up
				   the sharpen buffer if sharpening will be used. */
				   if (m_ImageController.getSharpen() != 0) {
				        if (m_SharpenBuffer == null || m_SharpenBuffer.length < sliceBuffer.length) {
				            m_SharpenBuffer = new short[sliceBuffer.length];
				        }
				        System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
				   }
	        }
	
     
	        if(regenAbortRequested){
	            regenAbortRequested = false;
	        }
	
	        // Sharpening runs only when the level differs from the last one applied, so a reused
	        // buffer at an unchanged level is not sharpened a second time.
	        int nS = m_ImageController.getSharpen();
	        /* Set up the sharpen buffer since sharpenSlice() requires one. */
	        if (nS != 0 && (m_SharpenBuffer == null || m_SharpenBuffer.length < sliceBuffer.length)) {
	            m_SharpenBuffer = new short[sliceBuffer.length];
	            
	            //Copy so first passes have copy of data in buffer:
	            System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
	        }
	        if (m_LastSharpen != nS) {
	            if (m_LastSharpen == 0) {
	                //Update/set first time sharpening:
	                System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
	            }
	            
	            AbstractSlicePanel.sharpenSlice(nS, m_SharpenBuffer, sliceBuffer, width, height);
	        } 
	        m_LastSharpen = nS;
	        
	        if (dontUseLookup) {
	            // Halves the row count with rounding, e.g. 101 rows give 51.
	            height = (int)(height/2.0+0.5);
	        }
	        int[] lookupTable = m_ImageController.getRGBLookupTable();
	
	    	int w = width;
	        int h = height;
	        BufferedImage newImg = null;
			if (returnAs16) {
				newImg = ImageTools.createGrayscaleImage(w, h, 12);
			}
			else {
				// The ARGB image is reused when its size matches, so callers may receive the same
				// object as an earlier call.
				if (m_LastImage == null || m_LastImage.getWidth() != w
						|| m_LastImage.getHeight() != h) {
					newImg = new BufferedImage(w, h,
							BufferedImage.TYPE_INT_ARGB);
				} else {
					newImg = m_LastImage;
				}
			}
	
			if (returnAs16) {				
				short[] array = ImageTools.getArray16(newImg);
				int j=array.length;
				// Copies from the end; indexes past the sample buffer throw and are filled with 0.
				while(--j >=0) {
					try {
						array[j] = sliceBuffer[j];
					} catch (Exception e) {
						array[j] = 0;
					}
				}			
			}
			else {
	            int cnt2 = 0;
	            int[] array = ImageTools.getArray24(newImg);
				for (int k = 0; k < sliceBuffer.length && k < array.length; k++) {
					try {
						int val = sliceBuffer[k];
						// Samples are clamped into the table range before lookup, e.g. -5 becomes
						// 0 and 5000 with a 4096-entry table becomes 4095.
						if (val < 0) {
							val = 0;
						}
						if (val >= lookupTable.length - 1) {
							val = lookupTable.length-1;
						}
						array[k] = lookupTable[val];
					} catch (Exception e) {
						array[k] = 0;
					}
				}
				if (cnt2 > 0) {
	    			System.out.println("PanoramicPanel:getSliceAsBufferedImage:vals outside lookup:"+cnt2);
				}
			}
			if (!returnAs16) {
				m_LastImage = newImg;
	        }
	
			return newImg;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
	}	
	
	/**
	 * Scales by m_ScaleFactor, bilinear for zoom and nearest-neighbour otherwise, and returns the
	 * input unchanged when the factor is not positive.
	 */
	public BufferedImage scaleImage(BufferedImage raw, boolean isZoom, boolean future){
		if (m_ScaleFactor > 0) {
			BufferedImage source = raw;
		    if (m_ScaleFactor >= 1.0 && future) {
		        // Crop away the part that lies outside the visible area.
		        int inX = (int)((Math.abs(m_Xoffset)-BORDER)/m_ScaleFactor);
		        int inY = (int)((Math.abs(m_Yoffset)-BORDER)/m_ScaleFactor);
		        source = raw.getSubimage(inX, inY, raw.getWidth() - 2*inX, raw.getHeight() - 2*inY);
		    }
	    	return ImageTools.scaleImage(source, m_ScaleFactor, (isZoom ? AffineTransformOp.TYPE_BILINEAR : AffineTransformOp.TYPE_NEAREST_NEIGHBOR));
		}
		return raw;
	}

	volatile boolean m_RegenBusy=false;
	/**
	 * Rebuilds m_Image and clears m_ScaleCopy so the next paint recomposes it. Its first argument
	 * is passed on as jawInclude and its second as useOldData. Without an image or a size, it
	 * drops every cached image.
	 */
	public void regenerate(boolean useOldData, boolean future) {
		if(!m_ImageController.imageAvailable()) {
			m_ScaleCopy = null;
			m_Image = null;
	        m_LastImage = null;
			return;
		}
		if (m_Width == 0 || m_Height == 0) {
			m_ScaleCopy = null;
			m_Image = null;
	        m_LastImage = null;
			return;
		}
		boolean was = false;
		// Waits in 50 ms steps while another regeneration is running, then claims the busy flag;
		// every exit below releases it.
		if (m_RegenBusy) {
			try {
				do {
					Thread.sleep(50);
					was = true;
				}
				while(m_RegenBusy); 
			}catch(Exception e){ }
		}

		if (was) {
			System.out.println("PANORAMIC:REGENERATE:hadtowait!");
		}
		m_RegenBusy = true;
		// Pseudo-colour path: fetches 12-bit gray, draws it into an 8-bit gray image, colours that
		// with the stored points and colours, then scales the result.
		if (m_PseudoMode && m_PseudoColors != null) {
			BufferedImage sliceImgGray = getSliceAsBufferedImage(useOldData, m_MinZ, m_MaxZ, future, false, true);			
			if (sliceImgGray == null) {
				m_RegenBusy = false;
				return;
			}
			
			int wid = sliceImgGray.getWidth();
			int hei = sliceImgGray.getHeight();
			
	        BufferedImage destGray =  new BufferedImage(wid, hei, BufferedImage.TYPE_BYTE_GRAY);
		
	        Graphics g = destGray.getGraphics();
	        g.drawImage(sliceImgGray, 0, 0, wid, hei ,null);	
				
			m_Image = new BufferedImage(wid, hei, BufferedImage.TYPE_INT_ARGB);
			PseudoColors.getPseudoImage(destGray,m_Image,m_PseudoPnts,m_PseudoColors);
			m_ScaleCopy = null;
			m_Image = scaleImage(m_Image,true,false); 
			
			repaint();
			m_RegenBusy = false;
			return;
		}
		BufferedImage sliceImg = getSliceAsBufferedImage(useOldData, m_MinZ, m_MaxZ, future, false, false);

		if(sliceImg != null) {
			m_ScaleCopy = null;
			m_Image = scaleImage(sliceImg,true,false); 
			
			repaint();
		} else {
			m_ScaleCopy = null;
			m_Image = null;
	        m_LastImage = null;
		}
		m_RegenBusy = false;
		
	}  
	
  

}
