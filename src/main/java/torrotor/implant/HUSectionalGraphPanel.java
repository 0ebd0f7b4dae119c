/*
 * Swing panel that plots, row by row, the mean HU values inside and outside an implant as two step
 * curves over a horizontal axis of 30 steps of 100 HU, so the left edge is -500 HU and the right
 * edge 2500 HU. A caller sizes the picture with setupPanel, then supplies profiles through
 * setHUValues or flags errorState, and may add pseudo-color bands. paint layers the background
 * bands, the curves with translucent implant bands, the implant outline and the HU ruler, in that
 * order, so later layers cover earlier ones. The mouse wheel changes m_ZoomFactor, and setScale
 * turns it into m_ScaleFactor and the offsets that the drawing routines read. Picture row
 * 0.125*m_Height marks the slice center, where both curves and the implant start.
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
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

public class HUSectionalGraphPanel extends JPanel{
    /**
     * Rebuilt on every paint in realistic mode, at the current scaled picture size.
     */
    private BufferedImage m_PlanImage;
    
    protected Vec3 m_UnitHeight = new Vec3(0, 1, 0);
    protected Vec3 m_UnitWidth  = new Vec3(1, 0, 0);
    protected Vec3 m_Corner     = new Vec3();

    protected Vec3 m_Normal     = new Vec3();

    protected int  m_Width  = 100;
    protected int  m_Height;
    protected int  m_MinZ;
    protected int  m_MaxZ;
    protected int  BORDER = 1;

    protected ImageController m_ImageController;
    private CubeOrientation m_SliceOrientation;
    private CubeOrientation m_ImplantOrientation;

    protected Color m_Color;
    
    protected int    m_AxialSlice;
    protected int    m_VisibleAxialCnt;
    protected int    m_FocusAxial;
    protected double m_AxialDistance;
    protected double m_Thickness;
    protected double m_Distance;

    protected int    m_VisibleCrossCnt;
    protected int    m_FocusCross;
    protected double m_CrossDistance;

    protected int    m_CurrentCross;
    
    protected double m_PixelSize_mm;
    
    /**
     * Kept inside the open range 0.4 to 2.0 by the wheel listener.
     */
    protected double m_ZoomFactor    = 1.0;
    protected int m_Xoffset          = 0;
    protected int m_Yoffset          = 0;
    
    /**
     * A value of -1 means no wheel zoom is pending, so setScale centers the picture instead of
     * anchoring it at a point.
     */
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;
    
    /**
     * Screen pixels per picture unit; it is used both for HU steps across and for rows down.
     */
    protected double m_ScaleFactor    = 1.0;
    
    protected MouseWheelListener m_MouseWheelListener;
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;

    protected int m_Position         ;
    protected int m_FullRangePosition = 0; 
    protected int m_Focus            = 2;
    protected int m_VisibleCnt       = 5;
    protected int m_CurrentSlice     = 0;
    protected double   m_FocusSlice;

    protected boolean m_AngleMeasuring   = false;
    protected boolean m_LengthMeasuring  = false;
    protected boolean m_PolyLength       = false;
    protected boolean m_MeasuringOn      = false;
    protected boolean m_ShowRulers       = true;
    protected boolean m_ShowNumbers      = true;
    protected boolean m_OrdinalSectionLabels = true;

    protected boolean    m_ShowAxial      = true;
    protected boolean    m_ShowAllAxial   = true;
    protected boolean    m_ShowCross      = true;
    protected boolean    m_ShowAllCross   = true;

    protected boolean    m_ClearView      = false;
    
    protected final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    
    protected final static Cursor penCursor     = ResImg3D.getCursor("pencil.png", new Point(1,30));
    
    protected final static Cursor handCursor    = ResImg3D.getCursor("hand.gif", new Point(12,8));
    protected final static Cursor emptyCursor    = ResImg3D.getCursor("nothing.png", new Point(16,16));
    protected final static Cursor rotateCursor  = ResImg3D.getCursor("rotate.gif", new Point(8,8));
    
    protected int m_HU;
    
    /**
     * The x of each point is a fraction of the HU axis width and marks the right end of one color
     * band.
     */
    private Point2D[] m_PseudoPnts;
    
    private Color[] m_PseudoColors;
    
    private boolean m_PseudoMode = false;
    
    private HUDlg m_HUDlg;
    
    private Implant2D m_Implant2D;
    
    /**
     * One mean per picture row, with index 0 at row 0.125*m_Height; both arrays must hold at least
     * one entry before painting.
     */
    private double[] m_MeanIn;
    private double[] m_MeanOut;
    private double m_TotalMeanIn;
    private double m_TotalMeanOut;
    
    private boolean m_RealisticImplant = false;
    
    private double m_ImplantDiam;
    private double m_ImplantHeight;
    
    /**
     * While set, all three paint routines skip their content and paintCursors shows an
     * out-of-bounds message instead.
     */
    private boolean m_ErrorState = false;
    
    /**
     * Until setupPanel is called, the picture height is the image depth (size in z) and the width
     * is the field default.
     */
    public HUSectionalGraphPanel(ImageController image , CubeOrientation sliceOrientation, CubeOrientation implantOrientation, HUDlg dlg){
	m_ImageController = image;
	m_SliceOrientation = sliceOrientation;
	m_ImplantOrientation = implantOrientation;
	m_MinZ = 0;
	m_MaxZ = m_ImageController.getSizeZ();
		
	m_Height = m_MaxZ;
	
	m_HUDlg = dlg;
	
	setBackground(Color.BLACK);
	setZoomMode();
    }
    
    /**
     * Removes every wheel listener before adding the zoom listener, so calling this repeatedly
     * never stacks listeners; the listener is created only once and then reused.
     */
    public void setZoomMode() {
	MouseWheelListener[] list = getMouseWheelListeners();
	for(MouseWheelListener listener : list) {
	    removeMouseWheelListener(listener);
	}
	    
	if(m_ZoomMouseWheelListener == null) {
	    m_ZoomMouseWheelListener = new MouseWheelListener() 
	    { 
		public void mouseWheelMoved(MouseWheelEvent e)
		{ 
		    Point pnt = e.getPoint();
		    // Converts the mouse position from screen pixels to picture coordinates and clamps it
		    // into the picture, so the anchor always lies on the image.
		    m_WheelZoomCenterX = (int) ((pnt.x-m_Xoffset)/m_ScaleFactor);
		    m_WheelZoomCenterY = (int) ((pnt.y-m_Yoffset)/m_ScaleFactor);
		    if(m_WheelZoomCenterX < 0) {
			m_WheelZoomCenterX = 0;
		    }
		    if(m_WheelZoomCenterY < 0) {
			m_WheelZoomCenterY = 0;
		    }
		    if(m_WheelZoomCenterX > m_Width -1) {
			m_WheelZoomCenterX = m_Width -1;
		    }
		    if(m_WheelZoomCenterY > m_Height - 1) {
			m_WheelZoomCenterY = m_Height - 1 ;
		    }
		    double nf;
		    // Each notch one way shrinks the factor by 5% and the other way grows it by 1/0.95;
		    // for example, 1.0 becomes 0.95 or about 1.0526.
		    if(e.getWheelRotation() > 0) {
			nf = m_ZoomFactor*0.95;
		    } else {
			nf = m_ZoomFactor/0.95;
		    }
		    // A step that would leave the range is dropped entirely, and no rescale or repaint
		    // happens.
		    if(nf < 2.0 && nf > 0.4){
			m_ZoomFactor = nf;
			setScale();
			repaint();
		    }
		} 
	    }; 
	}
	m_MouseWheelListener = m_ZoomMouseWheelListener;
	addMouseWheelListener(m_MouseWheelListener);
    }
    
    /**
     * Picks the smaller of the two fit scales so the whole picture fits the panel minus the
     * border. For example, a 400x300 panel at zoom 1 with a 100x200 picture gives 3.98 across and
     * 1.49 down, so 1.49 is used. It returns whether the scale changed.
     */
    public boolean setScale() {
	double oldScale = m_ScaleFactor;
	boolean changed = false;
	Dimension d = getSize();
	double nHScale = (d.width*m_ZoomFactor - 2 * BORDER)/m_Width;
	double nVScale = (d.height*m_ZoomFactor - 2 * BORDER)/m_Height;
	if(nHScale >= nVScale) {
	    if(m_ScaleFactor != nVScale){
		m_ScaleFactor = nVScale;
		changed = true;
	    }
	} else {
	    if(m_ScaleFactor != nHScale) {
		m_ScaleFactor = nHScale;
		changed = true;
	    }
	}
	if(m_WheelZoomCenterX >= 0) {
	    // keep the zoom center under the mouse pointer
	    double dx = m_WheelZoomCenterX*m_ScaleFactor - m_WheelZoomCenterX*oldScale;
	    double dy = m_WheelZoomCenterY*m_ScaleFactor - m_WheelZoomCenterY*oldScale;
	    // For example, with the anchor at x 50 and the scale going from 2.0 to 2.1, dx is 5, so
	    // the offset moves 5 pixels left and that picture point stays under the pointer. The
	    // compound subtraction truncates to int.
	    int containerWidth = d.width  - 2*BORDER;
	    int containerHeight = d.height  - 2*BORDER;
	    
	    int pictureWidth = (int)(m_Width*m_ScaleFactor);
	    int pictureHeight = (int)(m_Height*m_ScaleFactor);

	    // A picture narrower than the container is centered. Otherwise the offset is clamped so
	    // the left edge never moves right of 0 and the right edge never ends inside the container.
	    if(pictureWidth < containerWidth) {
		m_Xoffset = (int) (d.width  - 2*BORDER - m_Width*m_ScaleFactor)/2 + BORDER;
	    }  else {
		m_Xoffset -= dx;
		if(m_Xoffset < 0) {
		    if(pictureWidth + m_Xoffset < containerWidth)m_Xoffset += containerWidth - (pictureWidth + m_Xoffset);
		} else {
		    m_Xoffset = 0;
		}
	    }
	    if(pictureHeight < containerHeight) {
		m_Yoffset = (int) (d.height - 2*BORDER - m_Height*m_ScaleFactor)/2 + BORDER;
	    } else {
		m_Yoffset -= dy;
		if(m_Yoffset < 0) {
		    if(pictureHeight + m_Yoffset < containerHeight)m_Yoffset += containerHeight - (pictureHeight + m_Yoffset);
		} else {
		    m_Yoffset = 0;
		}
	    }
	} else {
	    // With no anchor, the picture is centered both ways.
	    m_Xoffset = (int) (d.width  - 2*BORDER - m_Width*m_ScaleFactor)/2 + BORDER;
	    m_Yoffset = (int) (d.height - 2*BORDER - m_Height*m_ScaleFactor)/2 + BORDER;
	}
	return changed;
    }
    
    public void setAxialSlice(int pos) {
        m_AxialSlice = pos;
        repaint();
    }

    public void setPseudoMode(boolean pseudo) {
        m_PseudoMode = pseudo;
        repaint();
    }
    
    /**
     * Rescales each x from a 0..1 fraction of 4096 values to a fraction of the 3000-HU axis
     * starting at -500. For example, 0.5 gives (2048-500)/3000, about 0.516. pnts and colors are
     * expected to have matching lengths.
     */
    public void setPseudoParameters(Point2D[] pnts, Color[] colors, boolean repaint) {
	
	m_PseudoPnts = new Point2D.Double[pnts.length];
	
	for(int i = 0; i < pnts.length; i++) {
	    Point2D pnt = pnts[i];
	    m_PseudoPnts[i] = new Point2D.Double( (pnt.getX()*4096-500)/3000.0, pnt.getY());
	}
	
	m_PseudoColors = colors;
	if(repaint) {
	    repaint();
	}
    }
    
    public void setupPanel(int width, int height, boolean realisticImplant) {
	
        m_PixelSize_mm = m_ImageController.getPixelSizeMM();

	m_Width = width;
	m_Height = height;
	m_RealisticImplant = realisticImplant;
	
	m_Corner = new Vec3(m_SliceOrientation.getCenter());
	m_UnitWidth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
	m_Normal = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
	m_UnitHeight = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));
	// The corner sits half the width to one side of the slice center and an eighth of the height
	// above it, so the center falls at horizontal middle, row 0.125*m_Height.
	m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5*m_Width)).add(m_UnitHeight.scale(-0.125*m_Height));
	
	// reset wheel zoom center
	m_WheelZoomCenterX = -1;
	m_WheelZoomCenterY = -1;
	// With the anchor cleared, this call recenters the picture at its new size.
	setScale();
	
	if(m_RealisticImplant) {
	    Vec3 implCorner = new Vec3(m_ImplantOrientation.getCenter());
	    Vec3 unitWidth = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_X));
	    Vec3 uthHeight = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Z));
	    // This corner is shifted by the full width rather than half, which places the implant
	    // center on the right edge of the picture. That matches the implant drawn at x m_Width
	    // minus half the diameter in the other paint routines.
	    implCorner = implCorner.add(unitWidth.scale(-m_Width)).add(uthHeight.scale(-0.125*m_Height));
	    m_Implant2D =  m_HUDlg.getImplantProjection(implCorner, unitWidth, uthHeight, m_Height, m_Width);
	}

	m_ImplantHeight = m_HUDlg.getImplantHeight();
	m_ImplantDiam = m_HUDlg.getImplantDiameter();
	
        repaint();        
    }
    
    /**
     * The color is passed on only when a realistic projection exists; otherwise it is just
     * repainted.
     */
    public void setImplantColor(Color c) {
	if(m_RealisticImplant) {
	    m_Implant2D.setColor(c);
	}
	repaint();
    }
    
    /**
     * This does not repaint by itself, and it leaves error mode.
     */
    public void setHUValues(double[] mIn, double[] mOut, double tmIn, double tmOut) {
	m_MeanIn = mIn;
	m_MeanOut = mOut;
	m_TotalMeanIn = tmIn;
	m_TotalMeanOut = tmOut;
	m_ErrorState = false;
    }
    
    public void errorState() {
	m_ErrorState = true;
    }

    
    /**
     * The order matters: super.paint clears to black, and each later layer draws over the earlier
     * ones.
     */
    public void paint(Graphics g) {
	Graphics2D g2 = (Graphics2D) g;
	super.paint(g2);
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
	paintHUColors(g2);
	
	paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true);

	paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
	
	paintScale(g2, m_ScaleFactor, BORDER, false);
    } 
    
    /**
     * Fills full-height vertical bands, each from the previous point's x to this one's. Points are
     * expected in ascending x; a decreasing x gives a negative width and fillRect draws nothing.
     */
    private void paintHUColors(Graphics2D g2) {
	if(m_PseudoMode && m_PseudoColors != null) {
	    int oY = 0;
	    int height = getHeight();
	    double oldX = 0;
	    for(int i = 0; i < m_PseudoPnts.length; i++ ) {
		Point2D p = m_PseudoPnts[i];
		int oX1 = (int) (oldX*m_Width*m_ScaleFactor) + m_Xoffset;
		int width = (int) (m_Width*(p.getX() - oldX)*m_ScaleFactor);
		g2.setColor(m_PseudoColors[i]);
		g2.fillRect(oX1, oY, width, height);
		oldX = p.getX();
	    }
	}
    }
    
    public void paintCursors(Graphics2D g2, double scale, int oX, int oY, boolean wholePicture, boolean tdd) {
	if(!m_ErrorState) {
	    
	    g2.setStroke( new BasicStroke(1) );

	    // x coordinate of the scale
	    double step = (m_ScaleFactor*m_Width)/30; // step is 100 HU
	    // The curves begin at row y0, and each further mean sits one picture row lower.
	    double y0 = 0.125*m_Height;
	    double hu = m_MeanIn[0];
	    // Converts HU to steps from the left edge; for example, 0 HU gives step 5 and 1000 HU
	    // gives step 15, the middle of the axis.
	    double xPos = hu/100 + 5;
	    
	    GeneralPath inPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
	    inPath.moveTo(oX, (float) (oY + scale*y0));
	    inPath.lineTo((float) (oX+xPos*step), (float) (oY + scale*y0));
	    
	    // Forms a step curve: it drops one row at the previous value, then moves sideways to the
	    // new value. The path is then closed back along the left edge.
	    for(int i = 1; i < m_MeanIn.length; i++) {
		inPath.lineTo((float) (oX+xPos*step), (float) (oY + scale*(y0+i)));
		hu = m_MeanIn[i];
		xPos = hu/100 + 5;
		inPath.lineTo((float) (oX+xPos*step), (float) (oY + scale*(y0+i)));
	    }
	    inPath.lineTo(oX, (float) (oY + scale*(y0+m_MeanIn.length)));
	    inPath.lineTo(oX, (float) (oY + scale*y0)); // closes the polygon
	    
	    Color c = m_HUDlg.getInsideColor();
    	    // Keeps the RGB of the inside color but replaces its alpha with 100 of 255, so the
    	    // implant bands stay translucent.
    	    Color newColor = new Color( 100 << 24 | (c.getRGB() & 0xFFFFFF), true );

    	    // draw implant projection
    	    double inThick = m_HUDlg.getInnerThickness();
    	    double outThick = m_HUDlg.getOuterThickness();
    	    
	    // The implant's axis is on the right edge and its half-width extends left, so only one
	    // half of the cross-section is shown.
	    int implRX = (int) ((m_Width - 0.5*m_ImplantDiam)*m_ScaleFactor) + oX;
	    int implRY = (int) (0.125*m_Height*m_ScaleFactor) + oY;
	    int implHeight = (int) ((m_ImplantHeight - inThick)*m_ScaleFactor + 0.5);	
	    int implWidth = (int) (inThick*m_ScaleFactor + 0.5);
	    int outWidth = (int) (outThick*m_ScaleFactor + 0.5);
	    int implWidth2 = (int) (0.5*m_ImplantDiam*m_ScaleFactor + 0.5);
	    
	    g2.setColor(newColor);
	    // The inner band runs down the implant's left side, with width equal to the inner
	    // thickness and height equal to the implant height minus that thickness.
	    g2.fillRect(implRX,                implRY,               implWidth,         implHeight);
	    // A band of the same thickness under the implant closes the inner zone along the bottom.
	    g2.fillRect(implRX,                implRY + implHeight, implWidth2,        implWidth );

	    g2.setColor(c);
	    
	    g2.setStroke( new BasicStroke(2) );
	    
	    g2.draw(inPath);
		
    	    Font oldFont = g2.getFont();
	    g2.setFont(oldFont.deriveFont(Font.BOLD, 12));
	    
	    g2.drawString(ResImg3D.L_INSIDE, 10, 37);
	    
	    g2.setFont(oldFont);

	    
	    // The overall inside mean is drawn as a vertical line over the full panel height, on the
	    // same HU axis.
	    double meanHU = m_TotalMeanIn/100 + 5;
	    int xPosMean = (int) (oX + meanHU*step);
	    int yUpper = 0;
	    int yLower = this.getHeight();
	    g2.setColor(c);
	    g2.setStroke( new BasicStroke(1) );
	    g2.drawLine(xPosMean, yUpper, xPosMean, yLower);

	    hu = m_MeanOut[0];
	    xPos = hu/100 + 5;
	    
	    GeneralPath outPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
	    outPath.moveTo(oX, (float) (oY + scale*y0));
	    outPath.lineTo((float) (oX + xPos*step), (float) (oY + scale*y0));
	    
	    for(int i = 1; i < m_MeanOut.length; i++) {
		outPath.lineTo((float) (oX + xPos*step), (float) (oY + scale*(y0+i)));
		hu = m_MeanOut[i];
		xPos = hu/100 + 5;
		outPath.lineTo((float) (oX + xPos*step), (float) (oY + scale*(y0+i)));
	    }
	    outPath.lineTo(oX, (float) (oY + scale*(y0+m_MeanOut.length)));
	    outPath.lineTo(oX, (float) (oY + scale*y0)); // closes the polygon
	    
	    c = m_HUDlg.getOutsideColor();
	    newColor = new Color( 100 << 24 | (c.getRGB() & 0xFFFFFF), true );
    	    g2.setColor(newColor);
	    g2.setStroke( new BasicStroke(1) );
    	    // The outer zone wraps the inner one: a band to its left that reaches past the inner
    	    // bottom band, then a band beneath covering the half-width plus the outer thickness.
    	    g2.fillRect(implRX - outWidth,    implRY,               outWidth,          implHeight + implWidth);
	    g2.fillRect(implRX - outWidth,    implRY + implHeight + implWidth, implWidth2 + outWidth, outWidth);
    	    
    	    g2.setColor(c);
	    
	    g2.setStroke( new BasicStroke(2) );
	    
	    g2.draw(outPath);
	    
	    g2.setFont(oldFont.deriveFont(Font.BOLD, 12));
	    g2.drawString(ResImg3D.L_OUTSIDE, 10, 17);
	    g2.setFont(oldFont);

	    meanHU = m_TotalMeanOut/100 + 5;
	    xPosMean = (int) (oX + meanHU*step);
	    yUpper = 0;
	    yLower = this.getHeight();
	    g2.setColor(c);
	    g2.setStroke( new BasicStroke(1) );
	    g2.drawLine(xPosMean, yUpper, xPosMean, yLower);
	    
	    int x1, x2;
	    // The axial marker spans either the scaled picture or the whole panel width minus a
	    // 2-pixel margin.
	    if(wholePicture) {
		x1 = oX;
		x2 = (int) (m_Width*scale) + oX;
	    } else {
		x1 = 2;
		x2 = this.getWidth() - 2;
	    }
	    // The marker row is the axial slice position in picture rows, scaled and offset like the
	    // curves.
	    int y1 = (int) (m_AxialSlice*scale) + oY;
	    int y2 = y1;
	    
	    if(m_ShowAxial) {
		g2.setColor(Color.BLUE);
		g2.drawLine(x1, y1, x2, y2);
	    }
	    
	} else {
	    Font oldFont = g2.getFont();
	    g2.setFont(oldFont.deriveFont(Font.BOLD, 14));
	    
	    g2.setColor(Color.RED);

	    g2.drawString(ResImg3D.L_MEASUREMENT_ARE_OUT_OF_BOUNDS, 5, 100);
	    
	    
	    g2.setFont(oldFont);
	}
    }
    
    public void paintAccessories(Graphics2D g2, int oX, int oY, boolean noText, boolean tdd) {
	if(!m_ErrorState) {
	    if(m_RealisticImplant) {
		int w = (int) (m_Width*m_ScaleFactor);
		int h = (int) (m_Height*m_ScaleFactor);
		// The image is first filled with fully transparent color so only what the projection draws
		// shows over the curves.
		m_PlanImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2D  = m_PlanImage.createGraphics();
		Color c = new Color(0, 0, 255, 0);
		g2D.setColor(c); 
		g2D.drawRect(0, 0, w, h);
		g2D.fillRect(0, 0, w, h);
		if(m_Implant2D != null) {
   		    m_Implant2D.drawOnImage(m_PlanImage, noText, tdd, m_ScaleFactor, m_MinZ, m_MaxZ, true);
		    g2.drawImage(m_PlanImage, oX, oY, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
		}
   	    } else {
		    // Without a realistic projection, the right half of the implant is outlined and filled
		    // with the implant color at alpha 64.
		    int implRX = (int) ((m_Width - 0.5*m_ImplantDiam)*m_ScaleFactor) + oX;
		    int implRY = (int) (0.125*m_Height*m_ScaleFactor) + oY;
		    int implHeight = (int) (m_ImplantHeight*m_ScaleFactor);	
		    int implWidth = (int) (0.5*m_ImplantDiam*m_ScaleFactor);
		    Color c = m_HUDlg.getImplantColor();
		    g2.setColor(c);
		    g2.drawRect(implRX, implRY, implWidth, implHeight);
		    Color newColor = new Color( 64 << 24 | (c.getRGB() & 0xFFFFFF), true );
		    g2.setColor(newColor);
		    g2.fillRect(implRX, implRY, implWidth, implHeight);
	    }
	}
    }
    
    /**
     * The ruler is drawn only when a positive pixel size is known; step is one thirtieth of the
     * scaled width, matching the curve axis.
     */
    public void paintScale(Graphics2D g2, double scale, int oX, boolean wholePicture) {
	if(!m_ErrorState) {
	 g2.setColor(m_Color);
	    
	    if(!m_ClearView && m_ShowRulers){
		    double step = -1;
		
		    if(m_PixelSize_mm > 1e-6) {
			step = ((m_ScaleFactor*m_Width)/30); // step is 100 HU
		    }
		    if(step > 0) {
			// This value is passed as the ruler's length, the full scaled picture width.
			int oY = (int) (m_Width*m_ScaleFactor);
    			// When the picture is scrolled left, the first tick is the one nearest the left
    			// edge. For example, an offset of -250 with step 100 gives pos 2.5 and num 3, so
    			// the ticks start at x 50, where tick 3 falls.
    			if(m_Xoffset < 0) {
    			    double pos = -1*m_Xoffset/step;
    			    int num = (int) (pos + 0.5);
    			    paintScaleX(g2, num, (int) ((num - pos)*step), getHeight() - 2*BORDER, oY, 1, true, step, false);
		    	} else {
		    	    paintScaleX(g2, 0, m_Xoffset, getHeight() - 2*BORDER, oY, 1, true, step, false);
    			}
		    }
	    	}
	    }    
    }
    
    /**
     * Draws a baseline of length w at height y0, a short tick every step, and at every fifth tick
     * a full-height line with its HU label. markLine chooses gray over white.
     */
    public void paintScaleX(Graphics2D g2, int num, int oX, int y0, int w, double scale, boolean markLine, double step, boolean reverse) {
    	if(!m_ClearView && m_ShowRulers) {
    	    int currentNum = num; 
    	    if(markLine){
    		g2.setColor(Color.GRAY);
    	    } else {
    		g2.setColor(Color.WHITE);
    	    }
    	    g2.drawLine(oX, y0, oX + w, y0);
	    
    	    FontMetrics fm = g2.getFontMetrics();
	    
    	    // for the main line
    	    for(double x = 0; x < w+1; x += step) {
    		int curX = oX + (int) x;
    		// marks on the scale
    		g2.drawLine(curX, y0, curX, y0 - 5);
    	        	
    		if((currentNum%5) == 0 || currentNum == 0){
    		    // section lines
    		    g2.drawLine(curX, y0, curX, 0);
		    
    		    // HU value of the section line
    		    String number = "" + (-5 + currentNum)*100;
    		    g2.drawString(number, curX - fm.stringWidth(number)/2, y0 - 13);
    		}
	    	currentNum++;
    	    }
    	}
        }
}
