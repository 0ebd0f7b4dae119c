/*
 * Shows one planar cross-section through a 3-D image volume, overlaid with an implant outline,
 * nerve projections, length and angle annotations, rulers, crosshair lines and the HU value under
 * the mouse. setupPanel builds the slice plane (corner plus width and height unit vectors) from
 * the slice orientation and gets implant and nerve projections from the dialog, then calls
 * regenerate. regenerate samples the volume through getSliceAsBufferedImage into m_Image, either
 * as a colour image or as a pseudo-coloured one. paint draws m_Image scaled by m_ScaleFactor at
 * m_Xoffset/m_Yoffset and layers the overlays on top. The wheel zoom and the mouse-to-volume
 * mapping in handleMouseMove share the same scale and offsets, so setScale must run before they
 * are used.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.Spline2D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.tools.PseudoColors;

public class HUSectionalPanel extends JPanel implements IPrintablePanel, IScrollablePanel
{
	private boolean m_Attached = false;
	private PointProjection m_AttachedPoint = null;
	private Model2D m_AttachedObject = null;
	protected Length2D m_CurrentLength = null;
	protected Angle2D m_CurrentAngle = null;
	private BufferedImage m_PlanImage;
	/**
	 * Plane basis in volume coordinates: section pixel (x, y) lies at m_Corner + x*m_UnitWidth +
	 * y*m_UnitHeight; setupPanel replaces these defaults.
	 */
	protected Vec3 m_UnitHeight = new Vec3(0, 1, 0);
	protected Vec3 m_UnitWidth = new Vec3(1, 0, 0);
	protected Vec3 m_Corner = new Vec3(); // upper left corner
	protected Vec3 m_Normal = new Vec3();
	/**
	 * Section size in volume pixels, not screen pixels; a zero in either dimension makes
	 * regenerate and imageAvailable give up.
	 */
	protected int m_Width = 80;
	protected int m_Height;
	protected int m_MinZ, m_MaxZ;
	protected int BORDER = 1;
	private CubeOrientation m_SliceOrientation;
	private CubeOrientation m_ImplantOrientation;

	protected Color m_Color;
	private Color m_CrossColor;
	private Color m_SecondaryCrossColor;

	protected BufferedImage m_Image;
	protected BufferedImage m_LastImage;
	protected boolean m_FullRangePrint = false;
	protected boolean m_GenerationState = true;
	protected boolean m_SliceGenerationNeeded = true;
	protected boolean m_AnnoGenerationNeeded = false;
	/**
	 * Checked between sampled layers in getSliceAsBufferedImage; a set flag is consumed there and
	 * the colour image build returns null.
	 */
	private volatile boolean regenAbortRequested;
	protected int m_AxialSlice;
	protected int m_VisibleAxialCnt;
	protected int m_FocusAxial;
	protected double m_AxialDistance;
	protected double m_Thickness;
	protected double m_Distance;
	protected int m_VisibleCrossCnt;
	protected int m_FocusCross;
	protected double m_CrossDistance;
	protected int m_CurrentCross;
	protected ArrayList<Vec3[]> m_RotSections;
	protected ArrayList<Vec3[]> m_Sections;
	// Scaling
	protected double m_PixelSize_mm;
	/**
	 * Kept strictly between 0.4 and 2 by the zoom wheel handler; multiplies the panel size before
	 * the fit-to-panel division in setScale.
	 */
	protected double m_ZoomFactor = 1;
	protected int m_Xoffset = 0;
	protected int m_Yoffset = 0;
	/**
	 * -1 means no wheel position is set, and setScale then centres the image instead of zooming
	 * around a point.
	 */
	protected int m_WheelZoomCenterX = -1;
	protected int m_WheelZoomCenterY = -1;
	/**
	 * Screen pixels per section pixel, derived in setScale; paint, rulers, overlays and mouse
	 * mapping all divide or multiply by it.
	 */
	protected double m_ScaleFactor = 1.0;
	
	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener;
	
	protected int m_Position;
	protected int m_FullRangePosition = 0;
	protected int m_Focus = 2;
	protected int m_VisibleCnt = 5;
	protected int m_CurrentSlice = 0;
	protected double m_FocusSlice;
	protected boolean m_AngleMeasuring = false;
	protected boolean m_LengthMeasuring = false;
	protected boolean m_PolyLength = false;
	protected boolean m_MeasuringOn = false;
	protected boolean m_ShowRulers = true;
	protected boolean m_ShowNumbers = true;
	protected boolean m_OrdinalSectionLabels = true;
	protected boolean m_ShowAxial = true;
	protected boolean m_ShowAllAxial = true;
	protected boolean m_ShowCross = true;
	protected boolean m_ShowAllCross = true;
	protected boolean m_ShowNerves = true;
	protected boolean m_ShowImplants = true;
	protected boolean m_ClearView = false;
	protected boolean m_MouseOn = false;
	protected boolean m_Mirrored = true;

	private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png",
	        new Point(1, 30));
	protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif",
	        new Point(12, 8));
	protected static final Cursor emptyCursor = ResImg3D.getCursor(
	        "nothing.png", new Point(16, 16));
	protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif",
	        new Point(8, 8));
	protected String m_ModuleKey;
	/**
	 * Set by handleMouseMove; -1000 when the pointer is outside the section.
	 */
	protected int m_HU;

	protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
	protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
	private boolean m_Selected = false;
	/**
	 * Starts true so the first build always samples the volume; cleared once a full sampling pass
	 * has run.
	 */
	private boolean m_OldDataInvalid = true;
	private int m_OrdinalLabel;
	private double m_PanoramicLabel;
	private boolean m_Blank = false;

	protected Point m_LastMousePoint;
	private Object m_MovementDir;
	private boolean m_Crossing;
	private Point2D[] m_PseudoPnts;
	private Color[] m_PseudoColors;
	private boolean m_PseudoMode = false;
	private HUDlg m_HUDlg;
	private Implant2D m_Implant2D;
	private boolean m_RealisticImplant = false;
	private double m_ImplantDiam;
	private double m_ImplantHeight;
	private Vector<Spline2D> m_N2d = new Vector<Spline2D>();
	private ImageController m_ImageController;

	/**
	 * Crossing panels swap the main and cross colours, so each panel's cross line uses the other
	 * panel's colour. The panel starts in zoom mode, and mouse moves are ignored while m_Blank is
	 * set.
	 */
	public HUSectionalPanel(ImageController controller, CubeOrientation sliceOrientation,
	        CubeOrientation implantOrientation, boolean crossing, HUDlg hUDlg)
	{
		super();
		m_ImageController = controller;
		m_SliceOrientation = sliceOrientation;
		m_ImplantOrientation = implantOrientation;
		m_MinZ = 0;
		m_MaxZ = m_ImageController.getSizeZ();
		m_Height = m_MaxZ;
		m_Crossing = crossing;
		m_HUDlg = hUDlg;
		if (m_Crossing)
		{
			m_Color = Color.RED;
			m_CrossColor = Color.GREEN;
		}
		else
		{
			m_Color = Color.GREEN;
			m_CrossColor = Color.RED;
		}
		setBackground(Color.BLACK);
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				if (m_Blank)
					return;
				handleMouseMove(e);
			}
		});
		setZoomMode();
	}

	/**
	 * Undoes the paint transform: with m_Xoffset 10 and m_ScaleFactor 2, a pointer at x 50 maps to
	 * section column 20. The volume point is then corner + x*width + y*height, and its HU is
	 * sampled only inside the section. The repaint lets paintCursors show the new value.
	 */
	public void handleMouseMove(MouseEvent e)
	{
		Point p = e.getPoint();
		int x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
		int y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
		y += m_MinZ;
		if (m_MouseOn)
		{
			if (x >= 0 && x < m_Width && y >= 0 && y < m_Height)
			{
				Vec3 vec = new Vec3(m_Corner);
				vec = vec.add(m_UnitWidth.scale(x));
				vec = vec.add(m_UnitHeight.scale(y));
				m_HU = m_ImageController.getHU3x3(new Point3d(vec.x, vec.y, vec.z), CubeOrientation.DIR_Z);
			}
			else
				m_HU = -1000;
			repaint();
		}
	}

	/**
	 * Removes every wheel listener first so only one wheel behaviour is ever active; the layer
	 * listener is created once and reused on later switches.
	 */
	public void setLayerAdjMode() // Layer adjustment
	{
		MouseWheelListener[] listeners = getMouseWheelListeners();
		for (MouseWheelListener l : listeners)
			removeMouseWheelListener(l);
		if (m_LayerMouseWheelListener == null)
		{
			m_LayerMouseWheelListener = new MouseWheelListener()
			{
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					if (e.getWheelRotation() > 0)
					{
						// Rounds the neighbouring focus position to the nearest slice: a focus of
						// 2.3 gives (int)1.8 = 1 downward and (int)3.8 = 3 upward.
						int down = (int) (m_FocusSlice - 1 + 0.5);
						if (down >= 0)
						{
						}
					}
					else
					{
						int up = (int) (m_FocusSlice + 1 + 0.5);
						if (up < getSliceCount())
						{
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * Same remove-all-then-add pattern as setLayerAdjMode, with a lazily created zoom listener
	 * that is reused.
	 */
	public void setZoomMode()
	{
		MouseWheelListener[] listeners = getMouseWheelListeners();
		for (MouseWheelListener l : listeners)
			removeMouseWheelListener(l);
		if (m_ZoomMouseWheelListener == null)
		{
			m_ZoomMouseWheelListener = new MouseWheelListener()
			{
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					Point p = e.getPoint();
					// The wheel point is converted to section pixels and clamped into [0, width-1]
					// x [0, height-1], so setScale zooms around a point that lies on the image.
					m_WheelZoomCenterX = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
					if (m_WheelZoomCenterX < 0)
						m_WheelZoomCenterX = 0;
					if (m_WheelZoomCenterY < 0)
						m_WheelZoomCenterY = 0;
					if (m_WheelZoomCenterX > m_Width - 1)
						m_WheelZoomCenterX = m_Width - 1;
					if (m_WheelZoomCenterY > m_Height - 1)
						m_WheelZoomCenterY = m_Height - 1;
					double f;
					// Each notch scales the zoom by 0.95 outward or by 1/0.95 inward, e.g. 1.0
					// becomes 0.95 or about 1.0526. A step that would leave (0.4, 2) is dropped
					// entirely rather than clamped.
					if (e.getWheelRotation() > 0)
						f = m_ZoomFactor * 0.95;
					else
						f = m_ZoomFactor / 0.95;
					if (f < 2 && f > 0.4)
					// Zoom Factor Bounds
					{
						m_ZoomFactor = f;
						setScale();
						regenerate(true,true);
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	public String getModuleKey()
	{
		return m_ModuleKey;
	}

	/**
	 * While generationState is false, paint draws only the background.
	 */
	public void setSelected(boolean selected, boolean generationState)
	{
		m_Selected = selected;
		m_GenerationState = generationState;
	}
	
	/**
	 * Picks the smaller of the horizontal and vertical fit factors, so at zoom 1 the whole section
	 * fits inside the border. Example: a 402x302 panel with an 80x300 section gives 400/80 = 5 and
	 * 300/300 = 1, so the scale is 1. Returns true only when the scale actually changed.
	 */
	public boolean setScale()
	{
		double oldScFactor = m_ScaleFactor;
		boolean rc = false;
		Dimension d = getSize();
		double mdp = (d.width * m_ZoomFactor - 2 * BORDER) / m_Width;
		double tmp = (d.height * m_ZoomFactor - 2 * BORDER) / m_Height;
		if (mdp >= tmp)
		{
			if (m_ScaleFactor != tmp)
			{
				m_ScaleFactor = tmp;
				rc = true;
			}
		}
		else
		{
			if (m_ScaleFactor != mdp)
			{
				m_ScaleFactor = mdp;
				rc = true;
			}
		}
		// The image keeps the wheel point fixed on screen by moving the offset by how far that
		// point moved under the new scale. Example: center column 20, old scale 1, new 1.05 shifts
		// the offset left by 1 pixel.
		if (m_WheelZoomCenterX >= 0)
		{
			double centerShiftX = m_WheelZoomCenterX * m_ScaleFactor
			        - m_WheelZoomCenterX * oldScFactor;
			double centerShiftY = m_WheelZoomCenterY * m_ScaleFactor
			        - m_WheelZoomCenterY * oldScFactor;
			int availableWidth = d.width - 2 * BORDER;
			int availableHeight = d.height - 2 * BORDER;
			int imageScaledWidth = (int) (m_Width * m_ScaleFactor);
			int imageScaledHeight = (int) (m_Height * m_ScaleFactor);
			// An image narrower than the available width is centred. A wider one is clamped: a
			// positive offset resets to 0 so no gap shows on the left, and a negative offset is
			// pulled back until the right edge meets the border.
			if (imageScaledWidth < availableWidth)
			{
				m_Xoffset = (int) (d.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2
				        + BORDER;
			}
			else
			{
				m_Xoffset = (int) (m_Xoffset - centerShiftX);
				if (m_Xoffset < 0)
				{
					if (imageScaledWidth + m_Xoffset < availableWidth)
						m_Xoffset += (availableWidth -(imageScaledWidth + m_Xoffset));
				}
				else
				{
					m_Xoffset = 0;
				}
			}
			// Same centring and clamping as the horizontal case, applied to the top and bottom
			// edges.
			if (imageScaledHeight < availableHeight)
			{
				m_Yoffset = (int) (d.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2
				        + BORDER;
			}
			else
			{
				m_Yoffset = (int) (m_Yoffset - centerShiftY);
				if (m_Yoffset < 0)
				{
					if (imageScaledHeight + m_Yoffset < availableHeight)
					{
						m_Yoffset += (availableHeight - (imageScaledHeight + m_Yoffset));
					}
				}
				else
					m_Yoffset = 0;
			}
		}
		else
		{
			// Without a wheel point the image is simply centred inside the border in both
			// directions.
			m_Xoffset = (int) (d.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2
			        + BORDER;
			m_Yoffset = (int) (d.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2
			        + BORDER;
		}
		return rc;
	}

	public void setPseudoMode(boolean mode)
	{
		m_PseudoMode = mode;
		regenerate(true,false);
	}

	/**
	 * The points are copied with the x shift applied, while the colour array is kept by reference;
	 * regen lets a caller set parameters without an immediate rebuild.
	 */
	public void setPseudoParameters(Point2D[] pPnts, Color[] pColors,
	        boolean regen)
	{
		m_PseudoPnts = new Point2D.Double[pPnts.length];
		double dev = 0.244140625; // added to the x value of every point
		for (int i = 0; i < pPnts.length; i++)
		{
			Point2D pnt = pPnts[i];
			m_PseudoPnts[i] = new Point2D.Double(pnt.getX() + dev, pnt.getY());
		}
		m_PseudoColors = pColors;
		if (regen)
			regenerate(true,false);
	}

	/**
	 * Must run before the panel shows anything useful, because it fixes the plane, the scale and
	 * the overlays and then builds the image. A crossing panel swaps the X and Y base vectors for
	 * width and normal.
	 */
	public void setupPanel( int w, int h, boolean realImplant)
	{
		m_PixelSize_mm = m_ImageController.getPixelSizeMM();
		m_Width = w;
		m_Height = h;
		m_RealisticImplant = realImplant;
		m_Corner = new Vec3(m_SliceOrientation.getCenter());
		if (m_Crossing)
		{
			m_UnitWidth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
			m_Normal = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
		}
		else
		{
			m_UnitWidth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
			m_Normal = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
		}
		m_UnitHeight = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));
		// Places the orientation centre at mid-width and one eighth of the height below the top
		// edge. Example: w=80, h=200 moves the corner 40 pixels back along the width and 25 along
		// the height.
		m_Corner = m_Corner.add(m_UnitWidth.scale(m_Width * -0.5));
		m_Corner = m_Corner.add(m_UnitHeight.scale(m_Height * -0.125));
		// Resetting the wheel point makes setScale centre the image for the new size.
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
		setScale();
		// Implant Projection
		Vec3 imPlantCenter = new Vec3(m_ImplantOrientation.getCenter());
		Vec3 implantDirx, imPlantCorner;
		Vec3 implantDiry = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Z));
		if (m_Crossing)
		{
			implantDirx = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Y));
		}
		else
		{
			implantDirx = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_X));
		}
		// The implant projection uses the same half-width and one-eighth-height layout, so it
		// lines up with the image built from the slice orientation.
		imPlantCorner = imPlantCenter.add(implantDirx.scale(m_Width * -0.5))
		        .add(implantDiry.scale(m_Height * -0.125));
		if (m_RealisticImplant)
		{
			m_Implant2D = m_HUDlg.getImplantProjection( imPlantCorner,
			        implantDirx, implantDiry, m_Height, m_Width);
		}
		else
		{
			// Without a realistic projection, only the height and diameter are kept;
			// paintAccessories draws a rectangle from them.
			m_ImplantHeight = m_HUDlg.getImplantHeight();
			m_ImplantDiam = m_HUDlg.getImplantDiameter();
		}
		// Nerves are projected with the full slice basis plus an axis vector chosen by the
		// crossing flag, sized to this section.
		m_N2d = m_HUDlg.getNerveSProjection(new Vec3(
		        m_SliceOrientation.getCenter()), new Vec3(
		        m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)), new Vec3(
		        m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)),
		        new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)),
		        m_Crossing ? new Vec3(0,1,0) : new Vec3(1,0,0), m_Width, m_Height);
		regenerate(true,false);
	}

	/**
	 * In rectangle mode the colour is read from the dialog at every paint, so a repaint is enough.
	 */
	public void setImplantColor(Color col )
	{
		if (m_RealisticImplant)
		{
			m_Implant2D.setColor(col);
		}
		repaint();
	}

	public Color getColor()
	{
		return m_Color;
	}

	public int getPosition()
	{
		return m_Position;
	}

	/**
	 * Angle in radians of the point around the panel centre; y grows downward, and integer halving
	 * drops the odd pixel.
	 */
	protected double getAngle(Point p)
	{
		int w = getWidth();
		int h = getHeight();
		return Math.atan2(p.y - h / 2, p.x - w / 2);
	}

	public void setAxialSlice(int position)
	{
		m_AxialSlice = position;
		repaint();
	}

	public int getSliceCount()
	{
		return m_RotSections.size();
	}

	/**
	 * Drawing order matters: the image first, then the ruler frame, overlays, cursor lines and
	 * labels, each painted over the previous layer. Nothing is drawn while m_Image is null, for
	 * example after an aborted build.
	 */
	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		super.paint(g2);
		if (!m_GenerationState) return;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
		        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (m_Image == null || !m_ImageController.imageAvailable() )
			return;
		int imageW = m_Image.getWidth();
		int imageH = m_Image.getHeight();
		int scaledWidth = (int) (imageW * m_ScaleFactor);
		int scaledHeight = (int) (imageH * m_ScaleFactor);
		g2.drawImage(m_Image, m_Xoffset, m_Yoffset, scaledWidth, scaledHeight, null);
		paintScale(g2, m_ScaleFactor, BORDER, false);
		paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
		paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
		paintOrientationLabels( g2, getWidth(), getHeight());
	}

	/**
	 * Draws a vertical cross line at the section's middle column and a blue horizontal line at
	 * m_AxialSlice. With omitNumbers the lines are limited to the image area at cx/cy; otherwise
	 * they span the panel. The HU text sits 61 by 31 pixels in from the bottom-right corner.
	 */
	public void paintCursors( Graphics2D g2, double zoomFactor, int cx, int cy, boolean omitNumbers, boolean playmode, boolean[] showData)
	{
		int height = getHeight();
		int width = getWidth();
		if (!m_ClearView)
		{
			g2.setStroke(new BasicStroke(1.0F));
			String s = ResImg3D.L_SCALE + " " + m_ValueFormat.format(m_ScaleFactor);
			if (!omitNumbers)
			{
				if (m_ShowNumbers)
					CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 17);
				if (m_MouseOn)
				    CubeOrientation.paintHUText(g2, m_HU, getWidth()-61, getHeight()-31);
			}
			int axStart, axEnd;
			axStart = axEnd = (int) (m_Width * 0.5 * zoomFactor) + cx;
			int deltaY;
			int axStopH;
			if (omitNumbers)
			{
				deltaY = cy;
				axStopH = (int) (m_Height * zoomFactor) + cy;
			}
			else
			{
				deltaY = 2;
				axStopH = height;
			}
			g2.setColor(m_CrossColor);
			g2.drawLine(axStart, deltaY, axEnd, axStopH);
			if (omitNumbers)
			{
				axStart = cx;
				axEnd = (int) (m_Width * zoomFactor) + cx;
			}
			else
			{
				axStart = 2;
				axEnd = width - 2;
			}
			deltaY = axStopH = (int) (m_AxialSlice * zoomFactor) + cy;
			if (m_ShowAxial)
			{
				g2.setColor(Color.BLUE);
				g2.drawLine(axStart, deltaY, axEnd, axStopH);
			}
		}
	}

	/**
	 * Millimetres divided by 10, i.e. centimetres: slice 50 at 0.2 mm per pixel gives 1.0.
	 */
	public double getPanoramaPosition()
	{
		return m_PixelSize_mm * m_CurrentSlice / 10;
	}

	/**
	 * The overlay is rebuilt on every call as an ARGB image the size of the scaled section, filled
	 * fully transparent (alpha 0) so only the implant and nerves show. It is then drawn at cx/cy,
	 * aligned with the image.
	 */
	public void paintAccessories(Graphics2D g2, int cx, int cy, boolean omitNumbers, boolean paintMarkers)
	{
		int imageW, imageH; 

		if (m_RealisticImplant || m_N2d != null)
		{
			imageW = (int) (m_Width * m_ScaleFactor);
			imageH = (int) (m_Height * m_ScaleFactor);
			m_PlanImage = new BufferedImage(imageW, imageH, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2D = m_PlanImage.createGraphics();
			g2D.setColor(new Color(0, 0, 255, 0));
			g2D.drawRect(0, 0, imageW, imageH);
			g2D.fillRect(0, 0, imageW, imageH);
			if (m_RealisticImplant && m_Implant2D != null)
			{
				m_Implant2D.drawOnImage(m_PlanImage, omitNumbers, paintMarkers, m_ScaleFactor, m_MinZ, m_MaxZ,true);
			}
			for (int i = 0; i < m_N2d.size(); i++)
				m_N2d.get(i).drawOnImage(m_PlanImage, false, omitNumbers, paintMarkers, m_ScaleFactor);
			g2.drawImage(m_PlanImage, cx , cy,m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
		}
		if (!m_RealisticImplant)
		{
			// The fallback implant rectangle is centred across the width, with its top at one
			// eighth of the height, matching the corner offset from setupPanel.
			int x = (int) ((m_Width - m_ImplantDiam) * 0.5 * m_ScaleFactor) + cx;
			int y = (int) (m_Height * 0.125 * m_ScaleFactor) + cy;
			int h = (int) (m_ImplantHeight * m_ScaleFactor);
			int w = (int) (m_ImplantDiam * m_ScaleFactor);
			Color col = m_HUDlg.getImplantColor();
			g2.setColor(col);
			g2.drawRect(x, y, w, h);
			// Keeps the implant colour's RGB and sets alpha 0x40, about 25%, for a translucent
			// fill; opaque red 0xFFFF0000 becomes 0x40FF0000.
			g2.setColor(new Color(0x40000000 | col.getRGB() & 0xffffff, true));
			g2.fillRect(x, y, w, h);
		}
		paintAnnotations(g2, omitNumbers, paintMarkers);
	}

	/**
	 * Array order is orientation, width vector, height vector; callers index it by position.
	 */
	public Object[] getOrientationInfo()
	{
		return new Object[]{ m_SliceOrientation,m_UnitWidth,m_UnitHeight};
	}
	
	public void paintOrientationLabels( Graphics2D g2, int width, int height, int dummy1, int dummy2, boolean dummy3, boolean dummy4 )
	{
	}
	
	/**
	 * labs[0] goes on the right edge and labs[1] on the left, 30 pixels above mid-height. Each is
	 * drawn in black one pixel down-right, then in white, which gives a shadow behind the text.
	 */
	public void paintOrientationLabels( Graphics2D g2, int width, int height)
	{
		if ( !m_ClearView)
		{
			int y = height /2 - 30;
			String[] labs = m_SliceOrientation.getLabels(m_UnitWidth);
			Font old = g2.getFont();
			g2.setFont(old.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));
			g2.setColor(Color.BLACK);
			g2.drawString(labs[0], width-14, y+1);
			g2.setColor(Color.WHITE);
			g2.drawString(labs[0], width-15, y);
			g2.setColor(Color.BLACK);
			g2.drawString(labs[1], 13, y+1);
			g2.setColor(Color.WHITE);
			g2.drawString(labs[1], 14, y);
			g2.setFont(old);
		}
	}
	
	/**
	 * Lengths are drawn before angles, so angles end up on top where they overlap.
	 */
	protected void paintAnnotations(Graphics2D g2, boolean omitNumbers, boolean paintMarkers)
	{
		for (int i = 0; i < m_Lengths.size(); i++)
		{
			Length2D l = m_Lengths.get(i);
			l.drawOnImage(g2, omitNumbers, m_ScaleFactor,paintMarkers,false);
		}
		for (int i = 0; i < m_Angles.size(); i++)
		{
			Angle2D a = m_Angles.get(i);
			a.drawOnImage(g2, omitNumbers, m_ScaleFactor, paintMarkers,false);
		}
	}

	/**
	 * Draws a frame, around the section at cx-1 when omitNumbers is set or around the panel border
	 * otherwise, then millimetre rulers. Without rulers only the left and top edges are drawn.
	 */
	public void paintScale(Graphics2D g, double zoomFactor, int cx, boolean omitNumbers)
	{
		if (!m_ClearView)
		{
			g.setColor(m_Color);
			if (m_ShowRulers)
			{
				if (omitNumbers)
				{
					int h = m_Height;
					int w = m_Width;
					int topY = cx - 1;
					int bottomY = h + cx - 1;
					int leftX = cx - 1;
					int rightX = w + cx - 1;
					g.drawLine(leftX, topY, leftX, bottomY);
					g.drawLine(leftX, topY, rightX, topY);
					g.drawLine(rightX, topY, rightX, bottomY);
					g.drawLine(leftX, bottomY, rightX, bottomY);
				}
				else
				{
					int h = getHeight();
					int w = getWidth();
					int topY = 0;
					int bottomY = h - BORDER;
					int leftX = BORDER;
					int rightX = w - BORDER;
					g.drawLine( leftX, topY, leftX, bottomY);
					g.drawLine( leftX, topY, rightX, topY);
					g.drawLine( rightX, topY, rightX, bottomY);
					g.drawLine( leftX, bottomY, rightX, bottomY);
				}
				// Screen pixels per millimetre: scale factor 2 at 0.25 mm per pixel gives 8. A
				// pixel size at or below 0.000001 leaves scale at -1, which skips the rulers.
				double scale = -1;
				if (m_PixelSize_mm > 0.000001)
					scale = m_ScaleFactor * ((1.0) / m_PixelSize_mm);
				if (scale > 0)
				{
					if (m_Image != null)
					{
						int maxImageWidth = (int) (m_Image.getWidth() * m_ScaleFactor);
						int maxImageHeight = (int) (m_Image.getHeight() * m_ScaleFactor);
						// When the image is scrolled left, the bottom ruler starts from the
						// rounded millimetres hidden off-screen instead of 0.
						if (m_Xoffset < 0)
						{
							double x = (-1 * m_Xoffset) / scale;
							int cxnum = (int) (x + 0.5);
							paintScaleX( g, cxnum, (int) ((cxnum - x) * 10),
							        getHeight() - 2 * BORDER, maxImageWidth, 1,
							        true, scale, false);
						}
						else
							paintScaleX( g, 0, m_Xoffset, getHeight() - 2 * BORDER,
							        maxImageWidth, 1, true, scale, false);
						// The side ruler counts down from the section height in millimetres, e.g.
						// 300 pixels at 0.25 mm gives 75 at the top edge.
						double mmheight = m_Height * m_PixelSize_mm;
						if (m_Yoffset < 0)
						{
							double y = mmheight + (m_Yoffset / scale);
							int cynum = (int) (y + 0.5);
							paintScaleY( g, cynum, BORDER, (int) ((y - cynum) * 10),
							        getHeight() - 2 * BORDER, 1, true, scale, false);
						}
						else
							paintScaleY( g, (int) (mmheight + 0.5), BORDER, m_Yoffset,
							        maxImageHeight, 1, true, scale, false);
					}
				}
			}
			else
			{
				int h = getHeight();
				int w = getWidth();
				int topY = BORDER - 1;
				int bottomY = h - BORDER;
				int leftX = BORDER - 1;
				int rightX = w - BORDER;
				g.drawLine( leftX, topY, leftX, bottomY);
				g.drawLine( leftX, topY, rightX, topY);
			}
		}
	}

	/**
	 * Ticks go every `scale` pixels along the baseline, pointing up: 5 pixels per mm, 7 every 5
	 * mm, and 10 with a centimetre label every 10 mm, with 0 left unlabelled. Example: start 0 and
	 * scale 8 put the label "1" at x+80.
	 */
	public void paintScaleX( Graphics g, int startint, int startx, int starty,
	        int length, double direction, boolean vertical, double scale,
	        boolean omitNumbers)
	{
		if (m_ClearView || !m_ShowRulers)
			return;
		int xNumber = startint;
		if (vertical)
			g.setColor(getColor());
		else
			g.setColor(Color.WHITE);
		g.drawLine(startx, starty, startx + length, starty);
		double d = 0.0;
		while (d < length + 1)
		{
			int scv = (int) d + startx;
			g.drawLine(scv, starty, scv, starty - 5);
			if (xNumber % 5 == 0)
			{
				g.drawLine(scv, starty, scv, starty - 7);
			}
			if (xNumber % 10 == 0)
			{
				g.drawLine(scv, starty, scv, starty - 10);
				if (xNumber != 0)
					g.drawString( xNumber / 10 + "", scv - 3, starty - 13);
			}
			xNumber++;
			d += scale;
		}
	}
	/**
	 * Works like paintScaleX turned vertical, with ticks pointing right. The number drops by one
	 * per tick, so the highest value sits at the top and values fall going down.
	 */
	public void paintScaleY(Graphics g, int startint, int startx, int starty,
	        int length, double direction, boolean vertical, double scale,
	        boolean omitNumbers) {

		if (m_ClearView)
			return;

		if (!m_ShowRulers)
			return;

		int zNumber = startint;

		if (vertical)
			g.setColor(getColor());
		else
			g.setColor(Color.WHITE);
		g.drawLine(startx, starty, startx, starty + length);
		g.drawLine(startx, starty, startx, starty + length);

		double d = 0.0;
		while (d < length) {
			int scv = (int) d + starty;

			g.drawLine(startx, scv, startx + 5, scv);
			if (zNumber % 5 == 0)
			{
				g.drawLine(startx, scv, startx + 7, scv);
			}

			if (zNumber % 10 == 0) {

				g.drawLine(startx, scv, startx + 10, scv);

				if (zNumber != 0)
				{
					g.drawString(zNumber / 10 + "", startx + 13,
					        scv + 5);
				}

			}
			zNumber--;
			d += scale;
		}

	}

	public boolean imageAvailable() {
		boolean result = true;
		if (m_Width == 0)
			result = false;
		if (m_Height == 0)
			result = false;
		return result;
	}

	/**
	 * Uses the full volume depth instead of m_Height; the argument has no effect.
	 */
	public BufferedImage getFullSizeImage(boolean realImage) {
		return getSliceAsBufferedImage(true, false, false, true);
	}

	/**
	 * Returns the cached colour image from the last build if there is one; otherwise it builds a
	 * new one.
	 */
	public BufferedImage getImage(boolean textured)
	{
		if (m_LastImage == null)
			return getSliceAsBufferedImage(true, false, false, false);
		else
			return m_LastImage;
	}

	/**
	 * Builds a fresh 12-bit grayscale image, which never replaces the cached colour image.
	 */
	public BufferedImage getImage16(boolean dummy) {
		return getSliceAsBufferedImage(true, true, false, false);
	}

	/**
	 * The colour path reuses m_LastImage only when its size still matches. Otherwise it allocates
	 * a new image and result buffer, grows the shared clear buffer under SlicePanel.synchObj, and
	 * forces use to false so the volume is sampled again. The grayscale path always allocates a
	 * new 12-bit image.
	 */
	public BufferedImage getSliceAsBufferedImage(	boolean multidir, boolean grayscale, boolean use,
													boolean fullHeight)
	{
		Vec3[] pos = getOffsets(multidir);
		int czList = m_Height;
		if (fullHeight)
			czList = m_ImageController.getSizeZ();
		BufferedImage bImage = null;
		short[] des16 = null;
		if (grayscale)
		{
			bImage = ImageTools.createGrayscaleImage(m_Width, czList, 12);
			des16 = ImageTools.getArray16(bImage);
		}
		else
		{
			if (m_LastImage == null || m_OldWidth != m_Width || m_OldHeight != czList)
			{
				bImage = new BufferedImage(m_Width, czList, BufferedImage.TYPE_INT_RGB);
				m_ResultBuffer = new int[m_Width * czList];
				if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < (m_Width * czList))
				{
					synchronized (SlicePanel.synchObj)
					{
						SlicePanel.m_ClearBufferInt = new int[m_Width * czList];
					}
				}
				use = false;
			}
			else
				bImage = m_LastImage;
		}
		m_OldWidth = m_Width;
		m_OldHeight = czList;
		int multRes = pos.length;
		if ( use && !m_OldDataInvalid)
		{
			;
		}
		else
		{
			m_OldDataInvalid = false;
			// The result buffer is reset from the shared clear buffer before the layers are
			// sampled into it; the per-layer division below depends on this starting state.
			System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
			Vec3 tempCorner = new Vec3(m_Corner);
			// For a full-height image, the corner moves back m_MinZ rows along the height vector
			// so that row 0 covers the top of the volume range.
			if (fullHeight)
				tempCorner = m_Corner.sub(m_UnitHeight.scale(m_MinZ));
			for (int i = 0; i < pos.length; i++)
			{
				m_ImageController.getSlicePixels(m_ResultBuffer, m_Width, czList, tempCorner.add(pos[i]), m_UnitWidth, m_UnitHeight, multidir, true);
				// Only colour builds can be aborted; the flag is cleared and null is returned, and
				// regenerate leaves m_Image null.
				if ( regenAbortRequested && ! grayscale)
				{
					regenAbortRequested = false;
					return null;
				}
			}
			if (multRes > 1) // average over the sampled layers
			{
				for (int i = 0; i < m_ResultBuffer.length; i++)
				{
					m_ResultBuffer[i] /= multRes;
				}
			}
			// m_SharpenBuffer keeps the unsharpened samples, and m_LastSharpen resets to 0 so the
			// sharpening step below runs again on the fresh data.
			m_LastSharpen = 0;
			if (m_ImageController.getSharpen() != 0)
			{
				if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length)
				{
					m_SharpenBuffer = new int[m_ResultBuffer.length];
				}
				System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
			}
		}
		int sharpen = m_ImageController.getSharpen();
		if (sharpen != 0 && (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length))
		{
			m_SharpenBuffer = new int[m_ResultBuffer.length];
			System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
		}
		// Sharpening always reads from m_SharpenBuffer into m_ResultBuffer, so a new level starts
		// from the unsharpened copy instead of stacking on earlier passes.
		if (m_LastSharpen != sharpen)
		{
			if (m_LastSharpen == 0)
			{
				System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
			}
			AbstractSlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, czList);
		}
		m_LastSharpen = sharpen;
		int[] colorModel = m_ImageController.getRGBLookupTable();
		short[] bufferRe = null;
		int[] bufferIm = null;
		if (!grayscale)
			bufferIm = ImageTools.getArray24(bImage);
		if (grayscale)
		{
			for (int i = 0; i < des16.length && i < m_ResultBuffer.length; i++)
			{
				des16[i] = (short) m_ResultBuffer[i];
			}
		}
		else
		{
			for (int i = 0; i < bufferIm.length && i < m_ResultBuffer.length; i++)
			{
				// Sample values are clamped into the lookup table: -50 maps to entry 0, and
				// anything past the end maps to the last entry.
				int scanvalue = m_ResultBuffer[i];
				if (scanvalue < 0)
					scanvalue = 0;
				if (scanvalue >= colorModel.length - 1)
					scanvalue = colorModel.length - 1;
				bufferIm[i] = colorModel[scanvalue];
			}
		}
		// Only colour results are cached; grayscale images are never reused.
		if (!grayscale)
			m_LastImage = bImage;
		return bImage;
	}

	static int[] m_ClearBufferInt = null;
	short[] m_FetchBuffer;
	/**
	 * Row-major samples, width by height, indexed the same way as the image's pixel array.
	 */
	int[] m_ResultBuffer;
	int[] m_ClearBufferRe;
	short[] m_ClearBufferShort;
	int[] m_SharpenBuffer;
	int m_LastSharpen;
	/**
	 * Layer count is the thickness in pixels, rounded. Example: 1.0 mm at 0.25 mm gives 4 offsets,
	 * -2, -1, 0 and 1, while 0.75 mm gives -1, 0 and 1. The offsets run along the plane normal,
	 * i.e. the cross product of the width and height vectors. With dir false or fewer than 2
	 * layers, a single zero offset is used.
	 */
	private Vec3[] getOffsets(boolean dir)
	{
		int down = (int) (m_Thickness / m_PixelSize_mm + 0.5);
		if (!dir || down < 2)
		{
			return new Vec3[] { new Vec3(0, 0, 0) };
		}
		double[] offsets = new double[down];
		int oc = 0;
		int start = -down / 2;
		int end = down / 2;
		if (down % 2 == 0) // Odd even numbers adjustment
			end--;
		for (int i = start; i <= end; i++)
			offsets[oc++] = i;
		Vec3[] returnVal = new Vec3[down];
		Vec3 crossVec = Vec3.crossProduct(m_UnitWidth, m_UnitHeight);
		for (int i = 0; i < returnVal.length; i++)
			returnVal[i] = crossVec.scale(offsets[i]);
		return returnVal;
	}
	/**
	 * Size of the last colour image, compared on the next build to decide whether it can be
	 * reused.
	 */
	int m_OldWidth;
	int m_OldHeight;
	BufferedImage m_OneToOne = null;
	int[] m_ClearBuffer = null;
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;
	BufferedImage m_OrigPlanImage = null;
	
	/**
	 * Clearing m_LastImage first means the colour path always allocates a new image and ignores
	 * the use flag. Missing volume data or a zero-sized section leaves m_Image null.
	 */
	public void regenerate(	boolean genPlanImage, boolean use )
	{
		m_Image = null;
		m_LastImage = null;
		boolean avail = m_ImageController.imageAvailable();
		if (!avail || m_Width == 0 || m_Height == 0)
			return;
		// The pseudo path builds a 12-bit grayscale slice, redraws it as 8-bit gray, and maps that
		// through the stored points and colours into an ARGB image. The result buffer is resized
		// here because the grayscale path does not allocate it.
		if (m_PseudoMode && m_PseudoColors != null)
		{
			if (m_ResultBuffer.length != m_Width * m_Height)
			{
				m_ResultBuffer = new int[m_Width * m_Height];
			}
			BufferedImage i = getSliceAsBufferedImage(true, true, use,false);
			int w = i.getWidth();
			int h = i.getHeight();
			BufferedImage dest = new BufferedImage(w, h,
			        BufferedImage.TYPE_BYTE_GRAY);
			dest.getGraphics().drawImage(i, 0, 0, w, h, null);
			m_Image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			PseudoColors.getPseudoImage(dest, m_Image, m_PseudoPnts, m_PseudoColors);
			repaint();
		}
		else
		{
			BufferedImage a = getSliceAsBufferedImage( true, false, use,false);
			if ( a != null)
			{
				m_Image = a;
				repaint();
			}
		}
	}

	private Point convertTo2D(Point3d pnt) {
		return null;
	}

	/**
	 * Converts the pixel distance to millimetres.
	 */
	public double getDistance() {
		return m_Distance * m_PixelSize_mm;
	}

	public double getThickness() {
		return m_Thickness;
	}

	public double getFullRangeInMM()
	{
		return m_RotSections.size() * m_PixelSize_mm;
	}

	public void setFullRangePrintPosition(int pos)
	{
		m_FullRangePosition = pos;
	}

	/**
	 * Slice index times pixel size, e.g. slice 40 at 0.25 mm gives 10 mm.
	 */
	public double getPositionInMM() {
		return m_PixelSize_mm * (m_CurrentSlice);
	}

	public double getFocusInMM() {
		return m_PixelSize_mm * (m_FocusSlice);
	}

	/**
	 * Always reports 1.0, independent of m_ScaleFactor.
	 */
	public double getScale() {
		return 1.0;
	}
}
