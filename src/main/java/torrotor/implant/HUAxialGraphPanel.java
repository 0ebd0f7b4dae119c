/*
 * Draws a round polar graph of mean HU values in a Swing panel. Each entry passed to setHUValues
 * becomes one angular sector whose radius grows with its value, drawn over gray reference rings
 * and, in pseudo mode, over filled colour rings from setPseudoParameters. setupPanel reads pixel
 * size and basis vectors from the slice orientation and calls setScale, which maps a 100 by 100
 * model square to screen pixels through m_ScaleFactor and the two offsets; the wheel listener from
 * setZoomMode changes m_ZoomFactor and repeats that mapping. paint relies on setHUValues having
 * been called first, because paintCursors reads m_MeanOut whenever errorState has not been set.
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
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.vecmath.Point2d;

import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.tools.PointProjection;

public class HUAxialGraphPanel extends JPanel{



	private Vec3 m_UnitHeight;
	private Vec3 m_UnitWidth;
	/**
	 * Model-space corner of the shown slice, placed by setupPanel half a width and half a height
	 * before the orientation centre and a quarter depth below it.
	 */
	private Vec3 m_Corner;
	private Vec3 m_UnitDepth;
	/**
	 * Side lengths of the model square that setScale fits into the panel and that every drawing
	 * method centres on (0.5*m_Width, 0.5*m_Height).
	 */
	protected int m_Width;
	protected int m_Height;
	private int m_Depth;
	protected int BORDER = 1;
	private Object m_Dir;
	protected ImageController m_ImageController;
	protected CubeOrientation m_SliceOrientation;
	protected int m_Slice=0;
	protected double m_Thickness;
	protected double m_PixelSize_mm;
	protected double m_ZoomFactor = 1.0;
	protected Color m_Color;
	protected BufferedImage m_Image;
	protected boolean m_GenerationState = true;
	protected boolean m_GenerationNeeded = true;
	private volatile boolean regenAbortRequested;
	private double[] splineCatmullPoints;
	private LinkedList<Point> m_SplineCtrlPoints;
	protected ArrayList<ArrayList<Vec3[]>> m_Vec3Splines = new ArrayList<ArrayList<Vec3[]>>();

	protected int m_CurrentPanoramic;
	protected int m_FocusPanoramic;
	protected int m_VisiblePanoramicCnt;
	protected double m_PanoramicDistance;
	private Point2d[] m_PanContourPnts;
	protected boolean m_PanoramicDrawing = false;
	protected boolean m_PanoramicEditing = false;
	protected boolean m_AngleMeasuring = false;
	protected boolean m_LengthMeasuring = false;
	protected boolean m_PolyLength = false;
	protected boolean m_MeasuringOn = false; 
	private boolean m_ShowPanContour = true;
	protected boolean m_ShowPanoramic = true;
	protected boolean m_ShowAllPanoramic = true;
	protected boolean m_ShowRulers = true;
	protected boolean m_ShowNumbers = true; 
	protected boolean m_ClearView = false;



	/**
	 * Model coordinates of the point under the last wheel event; -1 means no wheel zoom yet, so
	 * setScale simply centres the square.
	 */
	protected int m_WheelZoomCenterX = -1;
	protected int m_WheelZoomCenterY = -1;
	/**
	 * Screen pixels per model unit, recomputed by setScale from the panel size and m_ZoomFactor.
	 */
	protected double m_ScaleFactor = 0.75;


	protected int m_Xoffset = 0;
	protected int m_Yoffset = 0;

	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener;
	protected PointProjection m_AttachedPoint;
	protected Model2D m_AttachedObject = null;
	protected Length2D m_CurrentLength =null;
	protected Angle2D m_CurrentAngle = null;
	protected SplineModel m_PanCurveModel;
	protected Spline2D m_PanCurve2D;
	protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
	protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
	protected boolean m_Attached = false;
	protected boolean m_Drag = false;
	protected boolean m_MouseOn = false;

	protected BufferedImage m_PlanImage;
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new java.awt.Point(1,30));
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new java.awt.Point(16,8));


	private BufferedImage m_LastImage;
	protected String m_ModuleKey;
	protected int m_HU; 
	protected int m_Position;
	protected int m_Focus;
	protected int m_VisibleCnt;

	protected boolean m_Selected = false;
	protected int m_HighlightedPanorama =-1;
	private HUDlg m_HUDlg;
	protected Point m_LastMousePoint;

	private Vec3 m_CrossX;
	private Vec3 m_CrossY;
	private Vec3 m_CrossZ;

	//Fields for HU graph
	private boolean m_PseudoMode = false;
	/**
	 * Per-ring radius fractions for pseudo mode; only the X of each point is read when painting.
	 */
	private Point2D[] m_PseudoPnts = new Point2D.Double[6];
	private Color[] m_PseudoColors = new Color[6];
	private Implant2D m_Implant2D;
	private double m_RingRadius;
	/**
	 * One mean HU value per angular sector; its length sets how many sectors paintCursors draws.
	 */
	private double[] m_MeanOut;
	private boolean m_ErrorState = false;
	
	/**
	 * Sets unit basis vectors and a 100 by 100 model square, takes the depth from the image
	 * controller until setupPanel replaces it, and installs the zoom wheel listener.
	 */
	public HUAxialGraphPanel(ImageController c, CubeOrientation orientation, HUDlg huDlg) {

		m_HUDlg = huDlg;
		m_ImageController = c;
		


		m_SliceOrientation = orientation;



		m_Dir = CubeOrientation.DIR_Z;
		m_Color = Color.BLUE;

		m_UnitWidth = new Vec3(1.0, 0.0, 0.0);
		m_UnitHeight = new Vec3(0.0, 1.0, 0.0);
		m_UnitDepth = new Vec3(0.0, 0.0, 1.0);

		m_Corner = new Vec3(0.0, 0.0, 50.0);
		m_Width = 100;
		m_Height = 100;
		m_Depth = m_ImageController.getSizeZ();


		this.setBackground(Color.BLACK);

		setZoomMode();

	}
	

	public void setPseudoMode(boolean mode){
		m_PseudoMode = mode;
		repaint();
	}

	/**
	 * Maps each X by (x*4096-500)/3000 into a radius fraction and keeps Y, so x=0.5 gives
	 * (2048-500)/3000 ≈ 0.516. The colour array is stored as given and is indexed alongside the
	 * points, so it needs at least pnts.length entries. Repaints only when setup is true.
	 */
	public void setPseudoParameters(Point2D[] pnts, Color[] pseudoColors, boolean setup) {
		m_PseudoPnts = new Point2D.Double[pnts.length];
		for(int i=0; i<pnts.length; i++){
			Point2D p = pnts[i];
			Point2D p1 = new Point2D.Double(((p.getX()*4096.0)-500.0)/3000.0, p.getY());
			m_PseudoPnts[i] = p1;
		}
		m_PseudoColors = pseudoColors;
		if(setup)
			repaint();

	}

	public void setupPanel(int visibleSliceZ) {

		m_PixelSize_mm = m_ImageController.getPixelSizeMM();


		// The corner starts at the orientation centre and is shifted back along the three basis
		// vectors below.
		m_Corner = new Vec3(m_SliceOrientation.getCenter());


		m_UnitWidth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
		m_UnitHeight = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
		m_UnitDepth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));


		m_Depth = visibleSliceZ;
		m_Corner = m_Corner.add(m_UnitWidth.scale(m_Width * -0.5)).add(m_UnitHeight.scale(m_Height * -0.5)).add(m_UnitDepth.scale(m_Depth*-0.25));
		setScale();
		

		// Starts on the same quarter-depth plane the corner was shifted to; a depth of 200 gives
		// slice 50.
		m_Slice = (int)(0.25*m_Depth);
		
		repaint();

	
	}

	public void setHUValues(double[] meanOut) {
		
		m_MeanOut = meanOut;
		m_ErrorState = false;
		
	}
	
	public void errorState(){
		m_ErrorState = true;
	}

	/**
	 * Uses the smaller of the two axis factors so the whole square fits. For a 402x302 panel at
	 * zoom 1 with BORDER 1, factorX is 4.0 and factorY is 3.0, so the scale becomes 3.0 and the
	 * plain branch centres with offsets 51 and 1. Returns true only when the scale actually
	 * changed.
	 */
	public boolean setScale() {

		double oldScaleFactor = m_ScaleFactor;
		boolean zoomFactorChanged = false;
		double factorX;
		double factorY;
		Dimension d = this.getSize();
		factorX = (d.width * m_ZoomFactor - 2 * BORDER) / m_Width;
		factorY = (d.height * m_ZoomFactor - 2 * BORDER) / m_Height;
		if (factorX >= factorY) {
			if (m_ScaleFactor != factorY) {
				m_ScaleFactor = factorY;
				zoomFactorChanged = true;
			}
		} else {
			if (m_ScaleFactor != factorX) {
				m_ScaleFactor = factorX;
				zoomFactorChanged = true;
			}
		}

		// sets the xoffset and yoffset, keeping the wheel zoom center in place
		if (m_WheelZoomCenterX >= 0) {
			double zoomDifferenceX, zoomDifferenceY, test;
			// The shift of the zoom-centre point in screen pixels caused by the scale change;
			// subtracting it from the offset keeps that point under the mouse.
			zoomDifferenceX = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldScaleFactor;
			zoomDifferenceY = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldScaleFactor;
			int j = d.width-2*BORDER;
			int k = d.height-2*BORDER;
			int p = (int)(m_Width * m_ScaleFactor);
			int q = (int)(m_Height * m_ScaleFactor);

			// A square narrower than the usable width is centred; a wider one keeps a non-positive
			// offset, pulled back so its right edge never ends inside the panel.
			if (p < j) {
				test = (int)(d.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2;
				m_Xoffset = (int) (test + BORDER);
			} else {
				m_Xoffset = (int) (m_Xoffset - zoomDifferenceX);
				if (m_Xoffset < 0) {
					if ((p + m_Xoffset) < j) {
						m_Xoffset = m_Xoffset + (j - (p + m_Xoffset));
					}
				} else {
					m_Xoffset = 0;
				}
			}
			if (q < k) {
				m_Yoffset = (int) (d.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2;
				m_Yoffset = m_Yoffset + BORDER;
			} else {
				m_Yoffset = (int) (m_Yoffset - zoomDifferenceY);
				if (m_Yoffset < 0) {
					if ((q + m_Yoffset) < k) {
						m_Yoffset = m_Yoffset + (k - (q + m_Yoffset));
					}
				} else {
					m_Yoffset = 0;
				}
			}
			
			return zoomFactorChanged;
			
		}	

		m_Xoffset = (int) (d.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2;
		m_Xoffset = m_Xoffset + BORDER;
		m_Yoffset = (int) (d.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2;
		m_Yoffset = m_Yoffset + BORDER;

		return zoomFactorChanged;
	}

	/**
	 * Removes every wheel listener first so only the zoom listener stays active; the listener is
	 * built once and reused on later calls.
	 */
	public void setZoomMode() {

		MouseWheelListener[] mwl = this.getMouseWheelListeners();
		for (MouseWheelListener list : mwl) {
			this.removeMouseWheelListener(list);
		}

		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					double zoom;
					Point p = e.getPoint();

					// Converts the mouse position to model coordinates and clamps it into
					// 0..m_Width-1 and 0..m_Height-1 before setScale uses it.
					m_WheelZoomCenterX = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
					if (m_WheelZoomCenterX < 0) {
						m_WheelZoomCenterX = 0;
					}
					if (m_WheelZoomCenterY < 0) {
						m_WheelZoomCenterY = 0;
					}
					if (m_WheelZoomCenterX > m_Width - 1) {
						m_WheelZoomCenterX = m_Width - 1;
					}
					if (m_WheelZoomCenterY > m_Height - 1) {
						m_WheelZoomCenterY = m_Height - 1;
					}

					// Each notch multiplies or divides the zoom by 0.95, and a result is accepted
					// only strictly between 0.4 and 2.0; at 1.96 zooming in gives about 2.06 and
					// is ignored.
					if (e.getWheelRotation() > 0) {
						zoom = m_ZoomFactor * 0.95;
					} else {
						zoom = m_ZoomFactor / 0.95;
					}
					if ((zoom < 2.0) && (zoom > 0.4)) {
						m_ZoomFactor = zoom;
						setScale();
						repaint();

					}

				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		this.addMouseWheelListener(m_MouseWheelListener);
	}

	@Override
	public void paint(Graphics drawGraphics) {

		Graphics2D g2 = (Graphics2D) drawGraphics;
		// super.paint fills the black background before the graph layers are drawn over it.
		super.paint(g2);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// Colour rings go down first so the sector outline and the labels stay visible on top of
		// them.
		if (!m_ClearView) {
			paintHUColors(g2);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true);
			paintOrientationLabels(g2, this.getWidth(), this.getHeight());
		}
	}

	private void paintHUColors(Graphics2D g2) {
		if(m_PseudoMode && m_PseudoColors != null){
			double start = 0;
			double sweep = this.getHeight();
			Area area1 = null;
			Area area2 = null;
			// Integer arithmetic on the 100-unit square gives a full radius of 38 model units.
			double r=(m_Width-24)/2;
			
			// each color fills the ring between its circle and the previous one
			for(int i=0; i<m_PseudoPnts.length; i++){
				Point2D p = m_PseudoPnts[i];
				g2.setColor(m_PseudoColors[i]);
				// Both axes use p.getX(), so each shape is a circle of radius 2 + r*x around the
				// model centre.
				double x = (0.5*m_Width-(2+(r*p.getX()))) * m_ScaleFactor + m_Xoffset;
				double y = (0.5*m_Height-(2+(r*p.getX())))*m_ScaleFactor+m_Yoffset;
				double w = (4+(2*(r*p.getX()))) * m_ScaleFactor;
				double h = (4+(2*(r*p.getX()))) * m_ScaleFactor;
				area1 = new Area(new Ellipse2D.Double(x, y, w, h));
				if(i!=0)
					area1.subtract(area2);
				g2.draw(area1);
				g2.fill(area1);
				area2 = new Area(new Ellipse2D.Double(x, y, w, h));
			}
		}
	}

	public void paintCursors(Graphics2D g2, double scaleFactor, int xoffset, int yoffset, boolean forVisualization, boolean prediction) {

		if(!m_ErrorState){
			// outline through all sectors, the radius of each sector follows its mean HU value
			GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			// Sector i spans i*arcLength to (i+1)*arcLength degrees; eight values give 45 degrees
			// each.
			double arcLength = 360.0/m_MeanOut.length;
			// With the 100-unit square r is 76/12 ≈ 6.33, the radial step between reference rings.
			double r=(m_Width-24.0)/12.0;
			double a = 0.0;
			boolean first = true;

			for(int i=0; i<m_MeanOut.length; i++){
				// Radius is 2 + r*(1+value/500), so a mean of 1000 HU reaches 2+3r, the ring
				// labelled 1000, and -500 HU collapses to the centre marker.
				double avg = m_MeanOut[i]/500;

				double x = ((0.5*m_Width-(2+(r*(1+avg)))) * m_ScaleFactor + 0.5);
				x = (int) x + xoffset;
				double y = ((0.5*m_Height-(2+(r*(1+avg))))*m_ScaleFactor+0.5);
				y = (int) y + yoffset;
				double w = ((4+(2*(r*(1+avg)))) * m_ScaleFactor + 0.5);
				w = (int) w;
				double h = ((4+(2*(r*(1+avg)))) * m_ScaleFactor + 0.5);
				h = (int) h;

				Arc2D.Double arc = new Arc2D.Double(x, y, w, h, i*arcLength, arcLength, Arc2D.CHORD);

				Point2D p1 = arc.getStartPoint();
				if(first){
					gp.moveTo(p1.getX(), p1.getY());
					first = false;
				}else{
					// Joining the previous chord end to this chord start draws the radial step
					// between neighbouring sectors.
					gp.lineTo(p1.getX(), p1.getY());
				}

				Point2D p2 = arc.getEndPoint();
				gp.lineTo(p2.getX(), p2.getY());

			}
			gp.closePath();
			Color color = m_HUDlg.getOutsideColor();
			if(!m_PseudoMode){
				// Keeps the RGB of the outside colour and sets alpha to 0x40, about a quarter
				// opacity; the fill is left out in pseudo mode so the colour rings stay visible.
				g2.setColor(new Color((0x40000000)|(0x00FFFFFF&color.getRGB()), true));

				g2.fill(gp);

				g2.setStroke(new BasicStroke(1.0f));
			}	else
				g2.setStroke(new BasicStroke(2.0f));
			g2.setColor(color);
			g2.draw(gp);
			Font f1 = g2.getFont();
			g2.setFont(f1.deriveFont(Font.BOLD, 12));
			g2.drawString(ResImg3D.L_OUTSIDE, 10, 17);
			g2.setFont(f1);

			g2.setColor(Color.CYAN);
			// Centre marker of radius 2 model units, where a sector of -500 HU lands.
			int x = (int)((0.5*m_Width-2) * m_ScaleFactor + 0.5);
			x = x + xoffset;
			int y = (int)((0.5*m_Height-2)*m_ScaleFactor+0.5);
			y = y + yoffset;
			int w = (int)(4 * m_ScaleFactor + 0.5);
			int h = (int)(4 * m_ScaleFactor + 0.5);
			g2.drawOval(x, y, w, h);
			g2.fillOval(x, y, w, h);

			// reference rings, labelled every 500 HU
			g2.setColor(Color.gray);
			int n =-500;
			FontMetrics fontMetrics = g2.getFontMetrics();

			for(int i=1; i<7; i++){
				double dx = (0.5*m_Width-(2+(r*i))) * m_ScaleFactor + xoffset;
				double dy = (0.5*m_Height-(2+(r*i)))*m_ScaleFactor+yoffset;
				double dw = (4+(2*(r*i))) * m_ScaleFactor;
				double dh = (4+(2*(r*i))) * m_ScaleFactor;
				n+=500;
				int sw = fontMetrics.stringWidth(""+n);
				int sh = (sw/2);

				// gap in degrees left at the bottom of the ring for the label
				double angle = 2.0*Math.PI/(Math.PI*dw/(2*sh))*180.0/Math.PI;

				// Java arc angles run counterclockwise from three o'clock, so starting at -90 plus
				// half the gap leaves the opening centred at the bottom of the ring.
				g2.draw(new Arc2D.Double(dx, dy, dw, dh, -90+(angle/2), 360-angle, Arc2D.OPEN));

				x = (int)(0.5*m_Width*m_ScaleFactor+0.5);
				x = x + xoffset;
				// Places the label just below the bottom of ring i, centred by subtracting half
				// its width.
				y = (int)((0.5*m_Height+(2+(r*i)))*m_ScaleFactor+0.5);
				y = y + yoffset;
				y = y + 4;
				g2.drawString(""+n, x-sh, y);
			}

		}else{
			// With no valid values, an out-of-bounds message replaces the graph.
			Font f = g2.getFont();
			g2.setFont(f.deriveFont(Font.BOLD, 14));
			g2.setColor(Color.red);
			g2.drawString(ResImg3D.L_MEASUREMENT_ARE_OUT_OF_BOUNDS, 5, 100);
			g2.setFont(f);
		}

	}

	/**
	 * Draws orientation labels 2 and 3 from the slice orientation at the bottom centre and the
	 * left middle, each as a black copy offset by a pixel or two under a white one; nothing is
	 * drawn in the error state.
	 */
	public void paintOrientationLabels(Graphics2D g2, int width, int height) {
		if(!m_ErrorState){
			int westEastBaseDirectionIndex = 1; //(WEST - EAST)
			int northSouthBaseDirectionIndex = 1; //(NORTH - SOUTH)


			width = width / 2;
			int halfHeight = height / 2;
			Font f = g2.getFont();
			g2.setFont(f.deriveFont(Font.BOLD, 12));

			String[] labels = m_SliceOrientation.getLabels(m_Dir, westEastBaseDirectionIndex, northSouthBaseDirectionIndex);

			if (labels[2] != null) {
				g2.setColor(Color.BLACK);
				g2.drawString(labels[2], width + 1, height - 11);
				g2.setColor(Color.WHITE);
				g2.drawString(labels[2], width, height - 13);
			}

			if (labels[3] != null) {
				g2.setColor(Color.BLACK);
				g2.drawString(labels[3], 16, halfHeight + 1);

				g2.setColor(Color.WHITE);
				g2.drawString(labels[3], 14, halfHeight);
			}

			g2.setFont(f);
		}
	}

}
