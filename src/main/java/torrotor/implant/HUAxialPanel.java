/*
 * Shows one axial slice of a 3D image volume in a Swing panel, with drawings laid over it.
 * setupPanel fixes the slice plane from two CubeOrientation objects, and regenerate samples that
 * plane through the ImageController. The samples become a color-mapped or pseudo-colored image,
 * scaled to the panel, which paint draws with rulers, cursor lines, the implant ring or
 * projection, nerve splines, measurements and orientation labels. Mouse movement reports the HU
 * value under the pointer, presses and drags edit measurements or rotate sections through HUDlg,
 * and the wheel steps the slice or zooms. The mapping between screen and image, m_ScaleFactor with
 * m_Xoffset and m_Yoffset, is shared by the mouse handlers, setScale, scaleImage and all painting.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.Vec3;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.tools.PseudoColors;

/**
 * Acts as an IScrollablePanel: setScale and setSelected are the hooks through which the container
 * resizes the panel and switches image generation on or off.
 */
public class HUAxialPanel extends JPanel implements IScrollablePanel {

    /**
     * Image pixel (x, y) on slice s lies at m_Corner + x*m_UnitWidth + y*m_UnitHeight +
     * s*m_UnitDepth in volume coordinates. The four fields below hold the same frame for the
     * implant orientation.
     */
    private Vec3 m_UnitHeight;
    private Vec3 m_UnitWidth;
    private Vec3 m_Corner;
    private Vec3 m_UnitDepth;
    private Vec3 m_UnitHeightImp;
    private Vec3 m_UnitWidthImp;
    private Vec3 m_CornerImp;
    private Vec3 m_UnitDepthImp;

    /**
     * Size of the sampled slice in image pixels. It is 100x100 until setupPanel replaces it.
     */
    protected int m_Width, m_Height;
    /**
     * Upper bound used by setSlice and by the slice wheel. Only a quarter of it is used when
     * placing the corner.
     */
    private int m_Depth;
    protected int BORDER = 1;

    private Object m_Dir;
    protected CubeOrientation m_SliceOrientation;
    protected CubeOrientation m_ImplantOrientation;

    protected int m_Slice = 0;

    /**
     * Slab thickness in millimetres. getDepthOffsets divides it by m_PixelSize_mm to get how many
     * neighbouring slices are averaged.
     */
    protected double m_Thickness;
    protected double m_PixelSize_mm;


    protected double m_ZoomFactor = 1.0;

    protected Color m_Color;

    protected BufferedImage m_Image;

    protected boolean m_GenerationState = true; //image generation on or off
    protected boolean m_GenerationNeeded = true;
    /**
     * Checked while a color slice is being built. When set, the build clears the flag and returns
     * null.
     */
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
     * Image-pixel point under the last zoom wheel event. A value of -1 means no wheel zoom has
     * happened, so setScale just centers the image.
     */
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;

    /**
     * Screen pixels per image pixel. Screen point p maps to image coordinate (p - offset) /
     * m_ScaleFactor.
     */
    protected double m_ScaleFactor = 0.75; //this determines the ratio screen_image; unzoomed default 0.75
    /**
     * Screen position of image pixel (0, 0). It becomes negative when a zoomed image is larger
     * than the panel.
     */
    protected int m_Xoffset = 0;
    protected int m_Yoffset = 0;

    protected MouseWheelListener m_MouseWheelListener;
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;

    protected PointProjection m_AttachedPoint;
    protected Model2D m_AttachedObject = null;
    protected Length2D m_CurrentLength = null;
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
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));

    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(16, 8));

    /**
     * Unscaled color slice from the last build. Zooming rescales this instead of sampling the
     * volume again.
     */
    private BufferedImage m_LastImage;
    protected String m_ModuleKey;
    ImageController m_ImageController;
    /**
     * m_HU holds the value under the pointer that handleMouseMove found last. paintCursors prints
     * it while the mouse is over the panel.
     */
    protected int m_HU, m_Position, m_Focus, m_VisibleCnt;

    protected boolean m_Selected = false;
    protected int m_HighlightedPanorama = -1;
    private HUDlg m_HUDlg;

    protected Point m_LastMousePoint;

    private Vec3 m_CrossX;
    private Vec3 m_CrossY;
    private Vec3 m_CrossZ;

    private boolean m_PseudoMode = false;
    /**
     * Breakpoints and colors for pseudo-color mode. setPseudoParameters replaces the default
     * six-slot arrays.
     */
    private Point2D[] m_PseudoPnts = new Point2D[6];
    private Color[] m_PseudoColors = new Color[6];

    private Implant2D m_Implant2D;

    /**
     * Radius of the ring in image pixels. Drawing multiplies it by m_ScaleFactor just like widths
     * and heights.
     */
    private double m_RingRadius;
    private boolean m_RealisticImplant = false;

    private double m_ImplantLength;
    private double m_ImplantHeight;
    /**
     * Nerve splines projected onto the current slice. They are rebuilt whenever the slice changes.
     */
    private Vector<Spline2D> m_N2d = new Vector<Spline2D>();


    /**
     * Installs a default frame until setupPanel is called: 100x100 pixels, identity axes and a
     * corner at depth 50. The mouse wheel starts in slice-stepping mode.
     */
    public HUAxialPanel(ImageController imageController, CubeOrientation sliceOrientation, CubeOrientation implantOrientation, HUDlg hudlg) {

        m_ImageController = imageController;

        m_HUDlg = hudlg;
        m_SliceOrientation = sliceOrientation;
        m_ImplantOrientation = implantOrientation;

        m_Dir = CubeOrientation.DIR_Z;
        m_Color = Color.BLUE;
        m_UnitWidth = new Vec3(1, 0, 0);
        m_UnitHeight = new Vec3(0, 1, 0);
        m_UnitDepth = new Vec3(0, 0, 1);
        m_Corner = new Vec3(0, 0, 50);

        m_Width = 100;
        m_Height = 100;

        m_Depth = m_ImageController.getSizeZ();
        setBackground(Color.BLACK);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // When handleMousePress returns false, meaning no measuring mode is active, the
                // press goes to the handleModelessPress hook instead.
                if (!HUAxialPanel.this.handleMousePress(e)) {
                    HUAxialPanel.this.handleModelessPress(e);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                HUAxialPanel.this.m_MouseOn = true;
            }

            @Override
            public void mouseExited(MouseEvent e) {
                HUAxialPanel.this.m_MouseOn = false;
                repaint();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                handleMouseMove(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                handleMouseDrag(e);
            }
        });

        setLayerAdjMode();
    }

    /**
     * Finds the HU value under the pointer and repaints so the value is shown.
     */
    public void handleMouseMove(MouseEvent e) {
        Point p = e.getPoint();
        // The int cast truncates toward zero. With offset 51 and scale 2.98, screen x 50 gives
        // -0.33 → 0, so one pixel left of the image still samples column 0.
        int img_x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
        int img_y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
        int hu;
        // Outside the slice the value shown is -1000 and the volume is not sampled.
        if ((img_x < 0) || (img_x >= m_Width) || (img_y < 0) || (img_y >= m_Height)) {
            hu = -1000;
        } else {

            // Applies the slice-plane formula to the pointer's pixel at the current slice. It
            // starts from a copy of m_Corner.
            Vec3 point = (new Vec3(m_Corner))
                    .add(m_UnitWidth.scale(img_x))
                    .add(m_UnitHeight.scale(img_y))
                    .add(m_UnitDepth.scale(m_Slice));
            hu = m_ImageController.getHU3x3(new Point3d(point.x, point.y, point.z), CubeOrientation.DIR_Z);
        }
        m_HU = hu;
        repaint();
    }

    /**
     * Converts the press to image coordinates before adding points, but m_LastMousePoint keeps the
     * raw screen point because getAngle works in screen space. Returns true only when a measuring
     * mode consumed the press.
     */
    public boolean handleMousePress(MouseEvent e) {
        boolean handled = false;
        Point p = e.getPoint();
        p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
        p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
        m_LastMousePoint = e.getPoint();
        if (m_LengthMeasuring) { //length measurements
            if (m_MeasuringOn) {
                // A length measurement has any number of points until a right click or a double
                // click. Angles have no such stop here: their end comes from handleMouseRelease
                // once done() reports true.
                if (SwingUtilities.isRightMouseButton(e) || e.getClickCount() > 1) {//right click or double click ends the measurement
                    m_MeasuringOn = false;
                } else {
                    m_CurrentLength.addPoint(p);
                }
            } else {
                // The first press registers the m_CurrentLength object itself in m_Lengths. A new
                // measurement therefore needs a different object placed in m_CurrentLength
                // beforehand.
                m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
                m_CurrentLength.addPoint(p);
                m_Lengths.add(m_CurrentLength);
                m_MeasuringOn = true;
            }
            repaint();
            handled = true;
        } else if (m_AngleMeasuring) {
            if (m_MeasuringOn) {
                m_CurrentAngle.addPoint(p);

            } else {
                m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
                m_CurrentAngle.addPoint(p);
                m_Angles.add(m_CurrentAngle);
                m_MeasuringOn = true;
            }
            repaint();
            handled = true;
        } else { //attaching objects
            // With no measuring mode active, the press only marks attachment, which lets
            // handleMouseDrag rotate sections.
            m_Attached = true;
        }
        return handled;
    }

    public boolean handleModelessPress(MouseEvent e) {
        return false;
    }

    public void openDialog() {
    }

    /**
     * Scans lengths first and then angles, activating every object that contains p and
     * deactivating the rest. If several objects contain p, the last one scanned becomes
     * m_AttachedObject.
     */
    public void activateObject(Point p) {

        Vector<? extends Model2D> tmpVector = m_Lengths;
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                tmpVector = m_Angles;
            }
            Iterator<? extends Model2D> it = tmpVector.iterator();
            while (it.hasNext()) {
                Model2D tmpObject = it.next();
                if (tmpObject.contains(p, m_ScaleFactor, 0)) {
                    tmpObject.setActivated(true);
                    m_AttachedObject = tmpObject;
                    m_Attached = true;
                } else {
                    tmpObject.setActivated(false);
                }
            }
        }
    }

    /**
     * In measuring modes the last point follows the pointer, so the segment under construction
     * stretches like a rubber band. Otherwise the drag turns the sections around the image centre.
     */
    public void handleMouseDrag(MouseEvent e) {
        Point p = e.getPoint();
        p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
        p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
        if (m_LengthMeasuring) { //length measurements
            Point3d p3 = new Point3d();
            p3.x = p.x;
            p3.y = p.y;
            p3.z = m_Slice;
            m_CurrentLength.replaceLastPnt(p);
            repaint();
        } else if (m_AngleMeasuring) {
            Point3d p3 = new Point3d();
            p3.x = p.x;
            p3.y = p.y;
            p3.z = m_Slice;
            m_CurrentAngle.replaceLastPnt(p);
            repaint();
        } else {//rotating sections
            double a1 = 0.0;
            double a2 = 0.0;
            // Without attachment both angles stay 0, dif is 0 and nothing rotates. The last point
            // is still updated, so a later attached drag starts from the current position.
            if (m_Attached) {
                a1 = getAngle(m_LastMousePoint);
                a2 = getAngle(e.getPoint());
            }
            double dif = a2 - a1;
            // Brings dif into (-π, π] so the shortest turn is used. For a1 = 3.0 and a2 = -3.0,
            // dif = -6.0 becomes 2π - 6 = 0.283, not almost a full turn. rotateSections gets the
            // negated value.
            if (dif != 0) {
                while (dif > 2 * Math.PI) dif = dif - 2 * Math.PI;
                while (dif < -2 * Math.PI) dif = dif + 2 * Math.PI;
                if (dif > Math.PI) dif = -2 * Math.PI + dif;
                if (dif < -Math.PI) dif = 2 * Math.PI + dif;
                m_HUDlg.rotateSections(-dif);
            }
            m_LastMousePoint = e.getPoint();
        }
    }

    /**
     * Ends an angle measurement, or a single-segment length measurement, once the object reports
     * done(). In poly-length mode the release does not end the measurement, so it goes on until
     * handleMousePress sees a right click or double click.
     */
    public void handleMouseRelease(MouseEvent e) {
        if (m_AngleMeasuring) {
            if (m_CurrentAngle.done()) {
                m_MeasuringOn = false;
            }
        } else if (m_LengthMeasuring && !m_PolyLength) {
            if (m_CurrentLength.done()) {
                m_MeasuringOn = false;
            }
        } else if (m_Attached) {
            if (m_AttachedObject.moved() && m_AttachedObject.getType() != 3 && m_AttachedObject.getType() == 4) {
            }
            // Whenever m_Attached is true, m_AttachedObject must be non-null here.
            m_AttachedObject.setAttached(false);
            repaint();
        }
        m_Attached = false;
        m_Drag = false;
    }

    /**
     * Angle of a screen point around the screen position of the image centre. Screen y grows
     * downward, so a positive result means clockwise on screen.
     */
    protected double getAngle(Point p) {
        double x0 = m_Width * 0.5 * m_ScaleFactor + m_Xoffset;
        double y0 = m_Height * 0.5 * m_ScaleFactor + m_Yoffset;
        return Math.atan2(p.y - y0, p.x - x0);
    }

    /**
     * Regenerates at most once for a pending change, and only when generation is switched on.
     */
    private void setGenerationState(boolean state) {

        m_GenerationState = state;
        if (m_GenerationState && m_GenerationNeeded) {
            regenerate(true);
            m_GenerationNeeded = false;
        }
    }

    /**
     * Clamps to [0, m_Depth]. The slice wheel only steps within [0, m_Depth - 1].
     */
    public void setSlice(int slice) {
        if (slice < 0) {
            slice = 0;
        }
        if (slice > m_Depth) {
            slice = m_Depth;
        }

        m_Slice = slice;
    }

    public void setPseudoMode(boolean mode) {
        m_PseudoMode = mode;
        regenerate(true);
    }

    /**
     * Copies the breakpoints, shifting each x by a fixed delta and keeping y. The color array is
     * stored by reference.
     */
    public void setPseudoParameters(Point2D[] linePoints,
                                    Color[] colors, boolean updateImg) {
        //Move the line-points slightly in x direction
        m_PseudoPnts = new Point2D.Double[linePoints.length];
        double xMoveDelta = 0.244140625; //50/204.8 = 0.244140625
        for (int i = 0; i < linePoints.length; i++) {
            Point2D pt = linePoints[i];
            m_PseudoPnts[i] = new Point2D.Double(pt.getX() + xMoveDelta, pt.getY());
        }
        m_PseudoColors = colors;
        if (updateImg) {
            regenerate(true);
        }
    }

    /**
     * Sets up both frames from their orientations. With depth 80, each corner moves back
     * 0.5*80*0.25 = 10 along depth and m_Slice becomes 10, so the starting slice plane passes
     * through the orientation centre. It also projects the implant and nerves for that slice and
     * builds the first image.
     */
    public void setupPanel(double ringRadius, int depth, int w, int h, boolean realisticImplant) {

        m_RingRadius = ringRadius;
        m_PixelSize_mm = m_ImageController.getPixelSizeMM();

        m_Width = w;
        m_Height = h;
        m_RealisticImplant = realisticImplant;
        m_Corner = new Vec3(m_SliceOrientation.getCenter());

        m_UnitWidth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X));
        m_UnitHeight = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y));
        m_UnitDepth = new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z));

        m_Depth = depth;

        // move corner to left upper front corner...
        m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5 * m_Width)).
                add(m_UnitHeight.scale(-0.5 * m_Height)).
                add(m_UnitDepth.scale(-0.5 * m_Depth * 0.25));

        // Must run after m_Width and m_Height are set, because the scale depends on them.
        setScale();

        m_Slice = (int) (m_Depth * 0.25 * 0.5); // set slice to 1/8 depth

        //implant
        m_CornerImp = new Vec3(m_ImplantOrientation.getCenter());

        m_UnitWidthImp = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_X));
        m_UnitHeightImp = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Y));
        m_UnitDepthImp = new Vec3(m_ImplantOrientation.getBaseVec(CubeOrientation.DIR_Z));
        m_CornerImp = m_CornerImp.add(m_UnitWidthImp.scale(-0.5 * m_Width)).
                add(m_UnitHeightImp.scale(-0.5 * m_Height)).
                add(m_UnitDepthImp.scale(-0.5 * m_Depth * 0.25));

        if (m_RealisticImplant) {
            m_Implant2D = m_HUDlg.getImplantProjection(m_CornerImp.add(m_UnitDepthImp.scale(m_Slice)), m_UnitWidthImp, m_UnitHeightImp, m_Height, m_Width);
        }


        //nerve projection
        Vec3 corner = new Vec3(m_SliceOrientation.getCenter());
        // The nerve projection gets a corner moved only along depth, not by the half width and
        // height, plus fresh copies of the three axes and the slice index.
        m_N2d = m_HUDlg.getNerveAProjection(corner.add(m_UnitDepth.scale(-0.5 * m_Depth * 0.25)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)), m_Width, m_Height, m_Slice);


        regenerate(true);

    }

    /**
     * Sets the in-plane directions of the two cursor lines. paintCursors dereferences m_CrossX and
     * m_CrossY, so this must be called before the first normal paint.
     */
    public void updateCross(Vec3 x, Vec3 y, Vec3 z) {
        m_CrossX = x;
        m_CrossY = y;
        m_CrossZ = z;
        repaint();
    }

    public void setImplantColor(Color color) {
        // The color is forwarded only when a realistic projection exists. Otherwise the ring color
        // comes from HUDlg at paint time.
        if (m_RealisticImplant) m_Implant2D.setColor(color);
        repaint();
    }


    /**
     * Fits the slice into the panel less the border, using the smaller of the two scales. For a
     * 400x300 panel, zoom 1 and a 100x100 slice, scale_x = 3.98 and scale_y = 2.98, so the scale
     * is 2.98, m_Xoffset = (398-298)/2+1 = 51 and m_Yoffset = 1. Returns whether the scale
     * changed.
     */
    @Override
    public boolean setScale() {
        double oldScale = m_ScaleFactor;
        boolean scaleChanged = false;
        Dimension dim = getSize();
        double scale_x = ((dim.width * m_ZoomFactor) - 2 * BORDER) / (double) m_Width;
        double scale_y = ((dim.height * m_ZoomFactor) - 2 * BORDER) / (double) m_Height;

        if (scale_x >= scale_y) {
            if (m_ScaleFactor != scale_y) {
                m_ScaleFactor = scale_y;
                scaleChanged = true;
            }
        } else {
            if (m_ScaleFactor != scale_x) {
                m_ScaleFactor = scale_x;
                scaleChanged = true;
            }
        }
        // After a wheel zoom, the offset moves by center*(new-old) so the pixel under the pointer
        // stays roughly in place. Zooming 2.98 → 3.2 at center x 50 shifts it by 11. An image
        // narrower than the area is centered instead.
        if (m_WheelZoomCenterX >= 0) {

            double centerShiftX = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldScale;
            double centerShiftY = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldScale;
            int maxWidth = dim.width - 2 * BORDER;
            int maxHeight = dim.height - 2 * BORDER;
            int nowX = (int) (m_Width * m_ScaleFactor);
            int nowY = (int) (m_Height * m_ScaleFactor);

            if (nowX < maxWidth) {
                m_Xoffset = (int) ((dim.width - 2 * BORDER - (double) m_Width * m_ScaleFactor) / 2) + BORDER;
            } else {
                m_Xoffset -= centerShiftX;
                // A positive offset on an oversized image is reset to 0. A negative offset whose
                // right edge would leave a gap is pushed right until the image ends at maxWidth.
                if (m_Xoffset < 0) {
                    if ((m_Xoffset + nowX) < (maxWidth)) {
                        m_Xoffset = m_Xoffset + (maxWidth - (m_Xoffset + nowX));
                    }
                } else
                    m_Xoffset = 0;
            }
            if (nowY < maxHeight) {
                m_Yoffset = (int) ((dim.height - 2 * BORDER - (double) m_Height * m_ScaleFactor) / 2) + BORDER;
            } else {

                m_Yoffset -= centerShiftY;
                if (m_Yoffset < 0) {
                    if ((m_Yoffset + nowY) < (maxHeight)) {
                        m_Yoffset = m_Yoffset + (maxHeight - (m_Yoffset + nowY));
                    }
                } else
                    m_Yoffset = 0;
            }

        } else {
            m_Xoffset = (int) ((dim.width - 2 * BORDER - (double) m_Width * m_ScaleFactor) / 2) + BORDER;
            m_Yoffset = (int) ((dim.height - 2 * BORDER - (double) m_Height * m_ScaleFactor) / 2) + BORDER;
        }

        return scaleChanged;
    }

    @Override
    public void setSelected(boolean active, boolean genState) {
        m_Selected = active;
        m_GenerationState = genState;
    }

    /*
     * Layer Window Listener is removed whenever zoom becomes active, because they use mouse wheel.
     */
    public void setLayerAdjMode() {
        // Removes every wheel listener on the panel, not just the zoom one, so slice stepping and
        // zooming never both react to the wheel.
        MouseWheelListener[] wheelListeners = getMouseWheelListeners();
        for (MouseWheelListener lsnr : wheelListeners) {
            removeMouseWheelListener(lsnr);
        }
        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {

                    // Rotating the wheel toward the user (positive rotation) moves to the previous
                    // slice and the other direction to the next. Steps that would leave [0,
                    // m_Depth - 1] are ignored.
                    if (e.getWheelRotation() > 0) {
                        int tmp = m_Slice - 1;
                        if (tmp >= 0) {
                            // After the slice changes, the implant and nerve projections are
                            // rebuilt for the new slice before regenerating. HUDlg is then told
                            // the new index so other views can follow.
                            setSlice(tmp);
                            //implant
                            if (m_RealisticImplant) m_Implant2D = m_HUDlg.getImplantProjection(m_CornerImp.add(m_UnitDepthImp.scale(m_Slice)), m_UnitWidthImp, m_UnitHeightImp, m_Height, m_Width);
                            //nerve
                            Vec3 corner = new Vec3(m_SliceOrientation.getCenter());
                            m_N2d = m_HUDlg.getNerveAProjection(corner.add(m_UnitDepth.scale(-0.5 * m_Depth * 0.25)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)), m_Width, m_Height, m_Slice);

                            regenerate(true);
                            m_HUDlg.setAxialSlice(m_Slice);
                        }
                    } else {
                        int tmp = m_Slice + 1;
                        if (tmp < m_Depth) {
                            setSlice(tmp);

                            //implant
                            if (m_RealisticImplant) m_Implant2D = m_HUDlg.getImplantProjection(m_CornerImp.add(m_UnitDepthImp.scale(m_Slice)), m_UnitWidthImp, m_UnitHeightImp, m_Height, m_Width);
                            //nerve
                            Vec3 corner = new Vec3(m_SliceOrientation.getCenter());
                            m_N2d = m_HUDlg.getNerveAProjection(corner.add(m_UnitDepth.scale(-0.5 * m_Depth * 0.25)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_X)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Y)), new Vec3(m_SliceOrientation.getBaseVec(CubeOrientation.DIR_Z)), m_Width, m_Height, m_Slice);

                            regenerate(true);
                            m_HUDlg.setAxialSlice(m_Slice);
                        }
                    }
                }
            };
        }
        m_MouseWheelListener = m_LayerMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);
    }

    /**
     * Swaps the wheel into zoom mode. Each notch scales the zoom by 0.95 or 1/0.95 around the
     * image pixel under the pointer.
     */
    public void setZoomMode() {
        MouseWheelListener[] wheelListeners = getMouseWheelListeners();
        for (MouseWheelListener lsnr : wheelListeners) {
            removeMouseWheelListener(lsnr);
        }
        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {

                    Point device_pt = e.getPoint();
                    m_WheelZoomCenterX = (int) ((device_pt.x - m_Xoffset) / m_ScaleFactor);
                    m_WheelZoomCenterY = (int) ((device_pt.y - m_Yoffset) / m_ScaleFactor);
                    // Clamps the zoom centre into the slice so setScale's offset shift uses a real
                    // pixel.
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
                    double newZoom;
                    if (e.getWheelRotation() > 0) {
                        newZoom = m_ZoomFactor * 0.95;
                    } else {
                        newZoom = m_ZoomFactor / 0.95;
                    }

                    // Zoom stays strictly between 0.4 and 2. From 1.0, fourteen notches outward
                    // reach about 0.49, and the next step (0.464) is still allowed.
                    if (newZoom < 2 && newZoom > 0.4) {
                        m_ZoomFactor = newZoom;
                        setScale();
                        // Rescaling the cached unscaled slice avoids sampling the volume again.
                        if (m_LastImage != null) {
                            m_Image = scaleImage(m_LastImage, true, false);
                            repaint();
                        } else {
                            regenerate(true);
                        }
                    }

                }
            };
        }
        m_MouseWheelListener = m_ZoomMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);
    }

    @Override
    public String getModuleKey() {
        return m_ModuleKey;
    }

    public Color getColor() {
        return m_Color;
    }

    /**
     * Draws nothing beyond the background until an image exists, the volume is available and
     * generation is on. In clear view only measurements are drawn, on a transparent overlay, and
     * only while a measuring mode is active.
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        //Paint background
        super.paint(g);

        if (m_Image != null && m_ImageController.imageAvailable() && m_GenerationState) {
            g.drawImage(m_Image, m_Xoffset, m_Yoffset, m_Image.getWidth(), m_Image.getHeight(), null);
        } else {
            return;
        }
        g2.setColor(java.awt.Color.WHITE);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        if (!m_ClearView) {
            paintScale(g2, m_ScaleFactor, BORDER, false);
            paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true);
            paintOrientationLabels(g2, getWidth(), getHeight());
        } else if (m_AngleMeasuring || m_LengthMeasuring) {

            // Creates a transparent overlay at image size, then scales it to screen size, because
            // paintAnnotations draws into m_PlanImage in screen pixels.
            m_PlanImage = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2D = m_PlanImage.createGraphics();
            g2D.setColor(new Color(0, 0, 255, 0));
            g2D.drawRect(0, 0, m_Width, m_Height);
            g2D.fillRect(0, 0, m_Width, m_Height);
            m_PlanImage = scaleImage(m_PlanImage, true, false);

            paintAnnotations(false, true);
            g2.drawImage(m_PlanImage, m_Xoffset, m_Yoffset, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
        }

    }

    /**
     * Draws a panorama number only if it is the first one (prev_x < 0) or lies more than 10 pixels
     * from the previous one. From (0,0) to (6,8) the distance is exactly 10, so that label is
     * skipped. Returns whether it was drawn, so the caller can track the last drawn position.
     */
    private boolean paintPanoramaLabel(Graphics2D g, int number, float x, float y, float prev_x, float prev_y, Color color) {
        boolean paintLabel = false;
        String num = "" + number;

        if (prev_x < 0) {
            paintLabel = true;
        } else {
            float diff_x = prev_x - x;
            float diff_y = prev_y - y;
            int dist = (int) (Math.sqrt(diff_x * diff_x + diff_y * diff_y));

            if (dist > 10) {//paint number only if two adjacent are far enough from each other
                paintLabel = true;
            }
        }
        if (paintLabel) {

            CubeOrientation.paintOrdinalText(g, num, (int) (x), (int) (y) + 5, color);
        }

        return paintLabel;
    }

    /**
     * Paints cursor axises.
     */
    public void paintCursors(Graphics2D g, double scaleFactor, int xOffset, int yOffset, boolean rotate, boolean rotateCursor) {

        // Both lines run through the image centre with length half the image size. node and the
        // cross vectors are used only in x and y, scaled and offset into screen space.
        Vec3 node = new Vec3(0.5 * m_Width, 0.5 * m_Height, 0);
        //vertical cursor centered on chosen
        Vec3 n1 = node.add(m_CrossY.scale(-0.25 * m_Width));
        Point2D.Double pnt_1 = new Point2D.Double(n1.x * scaleFactor + xOffset, n1.y * scaleFactor + yOffset);
        n1 = n1.add(m_CrossY.scale(0.5 * m_Width));

        Point2D.Double pnt_2 = new Point2D.Double(n1.x * scaleFactor + xOffset, n1.y * scaleFactor + yOffset);
        g.setColor(Color.RED);
        g.draw(new Line2D.Double(pnt_1, pnt_2));

        int cursorNum = 2;

        CubeOrientation.paintOrdinalText(g, "" + cursorNum, (int) (pnt_1.getX()), (int) (pnt_1.getY()), Color.RED);

        //horizontal cursor centered on chosen
        n1 = node.add(m_CrossX.scale(-0.25 * m_Height));
        pnt_1 = new Point2D.Double(n1.x * scaleFactor + xOffset, n1.y * scaleFactor + yOffset);
        n1 = n1.add(m_CrossX.scale(0.5 * m_Height));

        pnt_2 = new Point2D.Double(n1.x * scaleFactor + xOffset, n1.y * scaleFactor + yOffset);
        g.setColor(Color.GREEN);
        g.draw(new Line2D.Double(pnt_1, pnt_2));

        cursorNum = 1;

        CubeOrientation.paintOrdinalText(g, "" + cursorNum, (int) (pnt_1.getX()), (int) (pnt_1.getY()), Color.GREEN);
        //circle for original ring radius
        g.setColor(Color.CYAN);
        // Adding 0.5 before the int cast rounds to the nearest pixel. The oval's box is the ring
        // radius around the image centre.
        g.drawOval((int) ((0.5 * m_Width - m_RingRadius) * m_ScaleFactor + 0.5) + xOffset, (int) ((0.5 * m_Height - m_RingRadius) * m_ScaleFactor + 0.5) + yOffset, (int) (m_RingRadius * 2.0 * m_ScaleFactor + 0.5), (int) (m_RingRadius * 2.0 * m_ScaleFactor + 0.5));

        // The HU readout is placed 61 and 31 pixels in from the bottom-right corner of the panel.
        if (m_MouseOn) CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
    }

    public void paintAccessories(Graphics2D g, int xOffset,
                                 int yOffset, boolean rotate, boolean rotateCursor) {


        //implant and nerve
        if (m_RealisticImplant || m_N2d != null) {
            // The overlay is made at screen size so the implant, nerves and measurements draw with
            // m_ScaleFactor from origin 0. It is then copied at the current offset.
            int wi = (int) (m_Width * m_ScaleFactor);
            int hh = (int) (m_Height * m_ScaleFactor);

            m_PlanImage = new BufferedImage(wi, hh, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2D = m_PlanImage.createGraphics();
            g2D.setColor(new Color(0, 0, 255, 0));
            g2D.drawRect(0, 0, m_Width, m_Height);
            g2D.fillRect(0, 0, m_Width, m_Height);

            if (m_RealisticImplant && m_Implant2D != null) m_Implant2D.drawOnImage(m_PlanImage, rotate, rotateCursor, m_ScaleFactor, 0, 0, true);

            Spline2D n2d;
            for (int i = 0; i < m_N2d.size(); i++) {
                n2d = m_N2d.get(i);
                n2d.drawOnImage(m_PlanImage, false, rotate, rotateCursor, m_ScaleFactor);
            }

            paintAnnotations(rotate, rotateCursor);
            g.drawImage(m_PlanImage, xOffset, yOffset, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
        }

        if (!m_RealisticImplant) {

            // Without a realistic projection, a ring is drawn only for slices from depth*0.125 up
            // to depth*0.792. With depth 80 that is slices 10 to 63.
            if ((m_Slice >= m_Depth * 0.25 * 0.5) && (m_Slice <= m_Depth * 0.792)) {//slice range in which the implant ring is drawn
                Color lineColor = m_HUDlg.getImplantColor();
                g.setColor(lineColor);
                g.drawOval((int) ((0.5 * m_Width - m_RingRadius) * m_ScaleFactor + 0.5) + xOffset, (int) ((0.5 * m_Height - m_RingRadius) * m_ScaleFactor + 0.5) + yOffset, (int) (m_RingRadius * 2.0 * m_ScaleFactor + 0.5), (int) (m_RingRadius * 2.0 * m_ScaleFactor + 0.5));
                // Keeps the RGB of the implant color and sets alpha to 0x40 (64 of 255), so the
                // filled disc is translucent over the outline.
                g.setColor(new Color((0x40 << 24) | (lineColor.getRGB() & 0xffffff), true));
                g.fillOval((int) ((0.5 * m_Width - m_RingRadius) * m_ScaleFactor + 0.5) + xOffset, (int) ((0.5 * m_Height - m_RingRadius) * m_ScaleFactor + 0.5) + yOffset, (int) (m_RingRadius * 2.0 * m_ScaleFactor + 0.5), (int) (m_RingRadius * 2.0 * m_ScaleFactor + 0.5));
            }
        }
    }

    /**
     * Draws every length and angle into m_PlanImage. Each caller must create that image first.
     */
    protected void paintAnnotations(boolean rotate, boolean rotateCursor) {


        for (int i = 0; i < m_Lengths.size(); i++) {
            m_Lengths.get(i).drawOnImage(m_PlanImage, rotate, m_ScaleFactor, rotateCursor, false);

        }
        for (int i = 0; i < m_Angles.size(); i++) {
            m_Angles.get(i).drawOnImage(m_PlanImage, rotate, m_ScaleFactor, rotateCursor, false);
        }
    }

    /**
     * Labels 0 to 3 go to the top, right, bottom and left edges. Each is drawn black one or two
     * pixels off and then white on top, as a shadow. The caller's font is restored.
     */
    public void paintOrientationLabels(Graphics2D g, int widthContainer, int heightContainer) {

        int c_width = widthContainer / 2;
        int c_height = heightContainer / 2;

        Font actualFont = g.getFont();
        g.setFont(actualFont.deriveFont(Font.BOLD, 12f));
        String labels[] = m_SliceOrientation.getLabels(m_Dir, 1, 1);
        if (labels[0] != null) {
            g.setColor(Color.BLACK);
            g.drawString(labels[0], c_width + 1, 21);
            g.setColor(Color.WHITE);
            g.drawString(labels[0], c_width, 19);
        }
        if (labels[1] != null) {
            g.setColor(Color.BLACK);
            g.drawString(labels[1], widthContainer - 19, c_height + 1);
            g.setColor(Color.WHITE);
            g.drawString(labels[1], widthContainer - 21, c_height);
        }
        if (labels[2] != null) {
            g.setColor(Color.BLACK);
            g.drawString(labels[2], c_width + 1, heightContainer - 11);
            g.setColor(Color.WHITE);
            g.drawString(labels[2], c_width, heightContainer - 13);
        }
        if (labels[3] != null) {
            g.setColor(Color.BLACK);
            g.drawString(labels[3], 16, c_height + 1);
            g.setColor(Color.WHITE);
            g.drawString(labels[3], 14, c_height);
        }
        g.setFont(actualFont);
    }

    /**
     * Draws a frame, either around the image area in image pixels or around the panel. It then
     * draws millimetre rulers when the pixel size is known.
     */
    public void paintScale(Graphics2D g, double scaleFactor, int border, boolean import_image) {

        if (!m_ClearView && m_ShowRulers) {

            g.setColor(m_Color);

            if (import_image) {

                int cnt_height = m_Height;
                int cnt_width = m_Width;

                int y1 = border - 1;
                int y2 = cnt_height + border - 1;
                int x1 = border - 1;
                int x2 = cnt_width + border - 1;
                g.drawLine(x1, y1, x1, y2);
                g.drawLine(x1, y1, x2, y1);

                g.drawLine(x2, y1, x2, y2);

                g.drawLine(x1, y2, x2, y2);


            } else {

                int cnt_height = getHeight();
                int cnt_width = getWidth();

                int y1 = 0 + BORDER;
                int y2 = cnt_height - BORDER;
                int x1 = 0 + BORDER;
                int x2 = cnt_width - BORDER;
                g.drawLine(x1, y1, x1, y2);
                g.drawLine(x1, y1, x2, y1);
                g.drawLine(x2, y1, x2, y2);
                g.drawLine(x1, y2, x2, y2);
            }

            double coeff = -1;
            if (m_PixelSize_mm > 0.000001) {
                // coeff is screen pixels per millimetre. With a 0.25 mm pixel and scale 2 it is 8,
                // so ruler ticks fall every 8 screen pixels.
                coeff = (1 / m_PixelSize_mm) * m_ScaleFactor;
            }

            if (coeff > 0) {
                if (m_Image != null) {
                    int wi = m_Image.getWidth();
                    int hh = m_Image.getHeight();
                    //horizontal scale
                    if (m_Xoffset < 0) {

                        // When the image is shifted left, the ruler starts from the number of
                        // millimetres hidden to the left, rounded.
                        double offs = (double) (((-1) * m_Xoffset)) / coeff;
                        int of_r = (int) (offs + 0.5);
                        double of_2 = (of_r - offs) * (double) 10;
                        int decimalyValue = (int) (of_2);
                        paintScaleX(g, of_r, decimalyValue, getHeight() - 2 * BORDER, wi, 1, true, coeff, false);

                    } else {
                        int of_r = 0;
                        paintScaleX(g, of_r, m_Xoffset, getHeight() - 2 * BORDER, wi, 1, true, coeff, false);
                    }
                    //vertical scale
                    double hh_double = (double) m_Height * m_PixelSize_mm;
                    if (m_Yoffset < 0) {
                        double offs = (((double) m_Yoffset / coeff));
                        double newOffs = hh_double + offs;
                        int of_r = (int) (newOffs + 0.5);
                        double of_2 = (newOffs - of_r) * (double) 10;
                        int decimalyValue = (int) (of_2);
                        paintScaleY(g, of_r, BORDER, decimalyValue, getHeight() - 2 * BORDER, 1, true, coeff, false);
                    } else {
                        int of_r = (int) (hh_double + 0.5);
                        paintScaleY(g, of_r, BORDER, m_Yoffset, hh, 1, true, coeff, false);
                    }
                }
            }
        }
    }

    /**
     * Walks right in steps of coeff pixels, one tick per millimetre starting at innerVal. Ticks
     * are longer at multiples of 5 and longest at multiples of 10, where the value divided by 10
     * is printed unless it is 0.
     */
    public void paintScaleX(Graphics g, int innerVal, int x0, int y0, int hh,
                            double zoom_coeff, boolean draw, double coeff, boolean use_offset) {
        if (!m_ClearView && m_ShowRulers) {
            int xval = innerVal;
            if (draw) {
                g.setColor(getColor());
            } else {

                g.setColor(Color.WHITE);
            }

            int x;
            g.drawLine(x0, y0, x0 + hh, y0);
            for (double xIn = 0; xIn < hh + 1; xIn = xIn + coeff) {
                x = x0 + (int) xIn;
                g.drawLine(x, y0, x, y0 - 5);
                if (xval % 5 == 0) {
                    g.drawLine(x, y0, x, y0 - 7);
                }
                if (xval % 10 == 0) {
                    g.drawLine(x, y0, x, y0 - 10);
                    if (xval != 0) g.drawString((xval / 10) + "", x - 3, y0 - 13);
                }
                xval++;
            }
        }
    }

    /**
     * Same tick scheme as paintScaleX along a vertical line, but the value decreases by one per
     * step going down.
     */
    public void paintScaleY(Graphics g, int innerVal, int x0, int y0, int hh,
                            double zoom_coeff, boolean draw, double coeff, boolean use_offset) {
        if (!m_ClearView && m_ShowRulers) {
            int yval = innerVal;
            if (draw) {
                g.setColor(getColor());
            } else {
                g.setColor(Color.WHITE);
            }
            int y;
            g.drawLine(x0, y0, x0, y0 + hh);
            g.drawLine(x0, y0, x0, y0 + hh);
            for (double yIn = 0; yIn < hh; yIn = yIn + coeff) {

                y = y0 + (int) yIn;
                g.drawLine(x0, y, x0 + 5, y);
                if (yval % 5 == 0) {
                    g.drawLine(x0, y, x0 + 7, y);
                }
                if (yval % 10 == 0) {
                    g.drawLine(x0, y, x0 + 10, y);
                    if (yval != 0) g.drawString((yval / 10) + "", x0 + 13, y + 5);
                }
                yval--;
            }
        }
    }

    /**
     * Returns the cached color slice, or builds one, which also fills the cache.
     */
    public BufferedImage getImage() {
        if (m_LastImage == null) {
            return getSliceAsBufferedImage(true, false);
        }
        return m_LastImage;
    }

    /**
     * Builds a 12-bit grayscale slice of averaged raw values. This path never changes m_LastImage.
     */
    public BufferedImage getImage16() {
        return getSliceAsBufferedImage(true, true);
    }

    public int getSlice() {
        return m_Slice;
    }

    /**
     * Samples the slice plane once per depth offset and averages the samples per pixel. For
     * example, 100, 110 and 120 give 110. The 16-bit result keeps the average, while the color
     * result looks it up in the controller's RGB table.
     */
    public BufferedImage getSliceAsBufferedImage(boolean useInterpolation, boolean greyScale16) {
        Vec3[] depthOffsets = getDepthOffsets(useInterpolation);
        Vec3 cnt_corner = null;
        BufferedImage im;

        if (greyScale16) {
            im = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
        } else {
            im = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
        }

        int depths = depthOffsets.length;
        short[][] slices = new short[depths][];
        for (int i = 0; i < depths; i++) {
            slices[i] = new short[m_Width * m_Height];
        }

        // The current slice plane's origin. The other slab layers are offset from it along
        // m_UnitDepth.
        cnt_corner = m_Corner.add(m_UnitDepth.scale(m_Slice));
        // get first slice
        m_ImageController.getSlicePixels(slices[0], m_Width, m_Height, cnt_corner, m_UnitWidth, m_UnitHeight, useInterpolation);


        int rgb[] = null;
        short[] gl = null;

        if (greyScale16) {
            gl = ImageTools.getArray16(im);
        } else {
            rgb = ImageTools.getArray24(im);
        }

        int colorLUT[] = m_ImageController.getRGBLookupTable();

        // get others and compute...
        if (depths > 1) {
            // get other slices

            for (int i = 1; i < depths; i++) {
                m_ImageController.getSlicePixels(
                        slices[i],
                        m_Width, m_Height,
                        cnt_corner.add(depthOffsets[i]),
                        m_UnitWidth,
                        m_UnitHeight,
                        useInterpolation);
                // An abort in the color path resets the flag and returns null, leaving m_LastImage
                // as it was. The grayscale path ignores the flag.
                if (regenAbortRequested && !greyScale16) {
                    regenAbortRequested = false;
                    return null;
                }
            }
            for (int j = m_Width * m_Height - 1; j >= 0; j--) {
                if (regenAbortRequested && !greyScale16) {
                    regenAbortRequested = false;
                    return null;
                }
                int res = 0;
                for (int ind = 0; ind < depths; ind++) {
                    res += slices[ind][j];
                }
                if (greyScale16) {
                    gl[j] = (short) (res / depths);
                } else {
                    int rVal = res / depths;
                    // Clamps the index into the lookup table. Negative values use entry 0 and
                    // large values use the last entry.
                    if (rVal < 0) rVal = 0;
                    if (rVal >= (colorLUT.length - 1)) rVal = colorLUT.length - 1;
                    rgb[j] = colorLUT[rVal];
                }
            }
        } else {

            for (int j = m_Width * m_Height - 1; j >= 0; j--) {
                if (greyScale16) {
                    gl[j] = slices[0][j];
                } else {
                    int rVal = slices[0][j];
                    if (rVal < 0) rVal = 0;
                    if (rVal >= (colorLUT.length - 1)) rVal = colorLUT.length - 1;

                    rgb[j] = colorLUT[rVal];
                }
            }
        }

        // Only color images are cached, since getImage and the zoom wheel expect the color form.
        if (!greyScale16) {
            m_LastImage = im;
        }

        return im;
    }

    /**
     * Returns the input unchanged while the scale is not positive. With smooth_3d_border at scale
     * 1 or more, a border derived from the offsets is cropped equally from each side first. The
     * flag maps to method 2 or 1 for ImageTools.
     */
    public BufferedImage scaleImage(BufferedImage inputImage, boolean interpolation, boolean smooth_3d_border) {

        if (m_ScaleFactor > 0) {
            BufferedImage im2 = inputImage;

            if (m_ScaleFactor >= 1.0 && smooth_3d_border) {
                //smaller bounding box
                int x_ul = (int) (((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor));
                int y_ul = (int) (((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor));

                im2 = inputImage.getSubimage(x_ul, y_ul, inputImage.getWidth() - 2 * x_ul, inputImage.getHeight() - 2 * y_ul);
            }

            return ImageTools.scaleImage(im2, m_ScaleFactor, (interpolation ? 2 : 1));
        }

        return inputImage;
    }

    // get offsets for depth averaging
    private Vec3[] getDepthOffsets(boolean useSlices) {
        // Rounds thickness/pixel size to a layer count. Below 2, or without interpolation, only
        // the plane itself is used. Four layers give positions -2, -1, 0, 1, and five give -2 to
        // 2, so even counts lean one layer toward negative depth.
        int slices = (int) (m_Thickness / m_PixelSize_mm + 0.5);
        if (!useSlices || slices < 2) {
            return new Vec3[]{new Vec3(0, 0, 0)};
        }
        double positions[] = new double[slices];
        int ptr = 0;

        int beginH = -slices / 2;
        int endH = slices / 2;
        if ((slices % 2) == 0) {
            endH--;
        }
        for (int i = beginH; i <= endH; i++) {
            positions[ptr++] = i;
        }

        Vec3[] result = new Vec3[slices];

        for (int i = 0; i < result.length; i++) {
            result[i] = m_UnitDepth.scale(positions[i]);
        }

        return result;
    }

    // regenerates the displayed slice image
    public void regenerate(boolean interpolation) {

        // Both images are cleared first, so a failed or skipped build leaves nothing stale on
        // screen.
        m_Image = null;
        m_LastImage = null;

        if (!m_ImageController.imageAvailable()) return;
        // A zero-sized frame is skipped because the sampling buffers would be empty.
        if (m_Width == 0 || m_Height == 0) return;
        if (m_PseudoMode && m_PseudoColors != null) {

            // Pseudo-color builds the 16-bit slice, draws it into an 8-bit gray image, maps the
            // gray levels through the breakpoints to colors and then scales the result. Scaling
            // always uses interpolation here.
            BufferedImage image = getSliceAsBufferedImage(interpolation, true);
            int width = image.getWidth();
            int height = image.getHeight();
            BufferedImage greyImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            greyImage.getGraphics().drawImage(image, 0, 0, width, height, null);
            m_Image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            PseudoColors.getPseudoImage(greyImage, m_Image, m_PseudoPnts, m_PseudoColors);

            //Scale psImage
            m_Image = scaleImage(m_Image, true, false);

        } else {
            m_Image = scaleImage(getSliceAsBufferedImage(interpolation, false), interpolation, false);
        }
        repaint();
    }

    /**
     * Converts a Point which lies on the 2D image to the 3D image by adding the slice number
     * to the Z component of the Point
     *
     * @param point a 2D Point on the image
     * @return the 2D Point as 3D Point in the image
     */
    protected Point3d convertTo3D(Point point) {
        // The slice index serves directly as z. It is not transformed into volume coordinates.
        Point3d point3D = new Point3d();
        point3D.x = point.x;
        point3D.y = point.y;
        point3D.z = m_Slice;
        return point3D;
    }

}
