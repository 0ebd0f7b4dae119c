package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.JColorChooser;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3f;

import javax.swing.JOptionPane;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.FreeROI2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.panoramic.tools.Shape3DCalculationCache;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.CubeRenderer;

/**
 * Base of the 2D slice views (explorer, panoramic, cross-section, TMJ). A slice panel is not a
 * component: it is painted by its SlicePanelPainter, which also forwards the mouse to it. It holds
 * the slice geometry (data size, slice, scale and offsets on the painter), the annotations of the
 * current slice, the action mode and the shared painting helpers (rulers, sharpening, plane cuts).
 */
public abstract class AbstractSlicePanel implements IPrintablePanel, IScrollablePanel, ActionModeChangeListener, SliceChangeListener, ModelChangeListener,
        AnnotationChangeListener
{
    /** Scale of the annotation labels when printing. */
    public static double m_PrintScale = 1.0;
    /** Font size of the measurement labels. */
    public static float m_MeasurementLabelSize = 12.0f;
    /** Font size of the orientation labels. */
    public static float m_OrientationLabelSize = 14.0f;
    /** Zeroed buffer copied over reused images to clear them; grown under synchObj. */
    public static int[] m_ClearBufferInt;
    /** Zeroed 16 bit buffer, as m_ClearBufferInt. */
    public static short[] m_ClearBuffer;
    /** Lock for growing the clear buffers. */
    public static final Object synchObj = new Object();

    public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
    public static final Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    public static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    public static final Cursor rotateCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    /**
     * A new TYPE_INT_ARGB image is fully transparent, so this cursor shows nothing over the panel.
     */
    public static final Cursor emptyCursor = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(
            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "empty");

    /** Margin around the image on the painter in pixels. */
    protected int BORDER = 10;

    protected ActionController m_ActionController;
    protected ImageController m_ImageController;
    protected AbstractUI m_CubeContainer;
    protected SlicePanelPainter m_Painter;
    protected CubeOrientation m_Orientation;
    public String m_ModuleKey;
    protected int m_Position;
    protected boolean m_IsManiPan;
    protected int m_CubeId = 0;
    protected Color m_Color = Color.WHITE;
    protected String m_Title = "";
    protected boolean m_ShowTitle = false;
    protected boolean m_Selected = false;

    // ---- slice geometry ----
    protected Object m_Dir;
    /**
     * m_WDir and m_HDir are only ever 1 or -1. A value of -1 mirrors the width or height, and the
     * sign is multiplied into the sampling and the hit tests.
     */
    protected int m_WDir = 1;
    protected int m_HDir = 1;
    protected int m_Width;
    protected int m_Height;
    protected int m_Depth;
    /**
     * Slice index along m_Dir, in data layers. setSlice truncates, so 12.7 shows layer 12.
     */
    protected int m_Slice;
    protected double m_FocusSlice;
    protected int m_Focus;
    protected int m_FocusW;
    protected int m_FocusH;
    protected int m_VisibleCnt = 1;
    protected double m_Distance;
    protected double m_Thickness;
    protected double m_PixelSize_mm = 1.0;
    protected double m_ScaleFactor = 1.0;
    protected double m_ZoomFactor = 1.0;
    protected int m_Xoffset;
    protected int m_Yoffset;
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;
    protected int m_SubImageXOff, m_SubImageYOff, m_SubImageWidth, m_SubImageHeight;
    protected int m_HighlightedVertical = -1;
    protected int m_HighlightedHorizontal = -1;
    protected int m_CurrX, m_CurrY, m_CurrZ;
    protected int m_HU;
    protected int m_FullRangePosition;
    protected boolean m_FullRangePrint;
    protected int m_FullRangePrintPosition;

    // ---- images ----
    /** The slice scaled to the painter. */
    public BufferedImage m_Image;
    /** m_Image with the scale and overlays, as painted. */
    protected BufferedImage m_ScaleCopy;
    protected BufferedImage m_GrayScaleCopy;
    protected BufferedImage m_PlanImage;
    protected boolean m_ResetScaleCopy = true;
    protected Object m_LastView;

    // ---- state ----
    protected int m_CurrentActionMode = BASIC;
    protected int m_PreviousActionMode = BASIC;
    protected boolean m_GenerationState = false;
    protected boolean m_SliceGenerationNeeded = false;
    protected boolean m_AnnoGenerationNeeded = false;
    protected boolean m_ModelGenerationNeeded = false;
    protected boolean m_MouseOn = false;
    protected boolean m_Drag = false;
    protected boolean m_PopUp = false;
    protected boolean m_AllowToolPop = true;
    protected boolean m_Quickshot = false;
    public boolean m_ClearView = false;
    protected boolean m_ShowNumbers = true;
    protected boolean m_ShowRulers = true;
    protected boolean m_ShowRulersInMM = false;
    protected boolean m_ShowAnnotations = true;
    protected boolean m_ShowNerves = true;
    protected boolean m_ShowImplants = true;
    protected boolean m_ImplantCentricMode = false;
    protected boolean m_PolyLength = false;
    protected boolean m_MeasuringOn = false;
    protected boolean m_isMPR = false;
    protected boolean m_ReadyForMPR = false;
    protected int m_OverlaysToDraw = 0;
    /** Per controlled shape: true hides its cut in paintOverlays. */
    protected boolean[] m_coords_checked;
    public Point m_LastMousePoint;
    protected Point m_LastCropMousePoint;
    protected Point2D.Double m_FirstMousePoint;
    protected MouseWheelListener m_MouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected SlicePanelToolPopup m_ToolPopup;
    protected SliceViewOptions m_ImageOpts = new SliceViewOptions();
    protected DecimalFormat m_ValueFormatNoDes = new DecimalFormat("0");
    protected DecimalFormat m_ValueFormatOneDes = new DecimalFormat("0.0");

    // ---- annotations of the current slice ----
    protected Model2D m_AttachedObject;
    protected boolean m_Attached = false;
    protected PointProjection m_AttachedPoint;
    protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
    protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
    protected Vector<Text2D> m_Texts = new Vector<Text2D>();
    protected Vector<ROI2D> m_2DROIs = new Vector<ROI2D>();
    protected Vector<ROI3D> m_3DROIs = new Vector<ROI3D>();
    protected Vector<Spline2D> m_N2d = new Vector<Spline2D>();
    protected Vector<Implant2D> m_I2d = new Vector<Implant2D>();
    protected Vector<Implant2D> m_SI2d = new Vector<Implant2D>();
    protected Length2D m_CurrentLength;
    protected Angle2D m_CurrentAngle;
    protected Text2D m_CurrentText;
    protected ROI2D m_Current2DROI;
    protected ROI3D m_Current3DROI;
    protected FreeROI2D m_CurrentFree2DROI;
    protected SplineModel m_PanCurveModel;
    protected Spline2D m_PanCurve2D;
    /** The annotation controller of the panel's UI, as its events give it; null before the first. */
    protected AnnotationController m_AnnotationSource;

    /**
     * @param actionController the action controller
     * @param imageController the image manager
     * @param moduleKey the module key of the view
     * @param cubeContainer the UI holding the panel
     * @param position the position of the panel in the grid
     * @param orientation the data orientation
     * @param isManiPan true for a panel that manipulates the panoramic curve
     */
    public AbstractSlicePanel(ActionController actionController, ImageController imageController, String moduleKey,
            AbstractUI cubeContainer, int position, CubeOrientation orientation, boolean isManiPan)
    {
        m_ActionController = actionController;
        m_ImageController = imageController;
        m_ModuleKey = moduleKey;
        m_CubeContainer = cubeContainer;
        m_Position = position;
        m_Orientation = orientation;
        m_IsManiPan = isManiPan;
        // This runs inside this constructor, before any subclass field initializers, so an
        // override may only use the fields assigned above.
        createSlicePanePopup();
    }

    // ------------------------------------------------------------------ hooks with a default

    /** Creates the tool popup; panels with a popup override it. */
    protected void createSlicePanePopup()
    {
    }

    /** Sets the displayed slice. */
    protected void setSlice(double slice)
    {
        m_Slice = (int) slice;
    }

    /** Fits the scale and offsets to the painter; true when the scale changed. */
    @Override
    public boolean setScale()
    {
        // Without a painter or a data size nothing is fitted, and the old scale and offsets stay.
        if (m_Painter == null || m_Width <= 0 || m_Height <= 0 || m_Painter.getWidth() <= 0)
            return false;
        // Fit factor per axis. For example, an 800 pixel wide painter at zoom 1, with BORDER 10
        // and 400 data columns, gives (800 - 20) / 400 = 1.95. A zoom above 1 lets the image grow
        // past the painter.
        double fw = (m_Painter.getWidth() * m_ZoomFactor - 2 * BORDER) / m_Width;
        double fh = (m_Painter.getHeight() * m_ZoomFactor - 2 * BORDER) / m_Height;
        // The smaller factor keeps the aspect ratio and, at zoom 1, the whole slice in view.
        double f = Math.min(fw, fh);
        boolean changed = f != m_ScaleFactor;
        m_ScaleFactor = f;
        // Centres the scaled image: 800 - 400 * 1.95 = 20 gives an offset of 10. When zoomed, the
        // image is wider than the painter and the offsets turn negative.
        m_Xoffset = (int) ((m_Painter.getWidth() - m_Width * f) / 2 + 0.5);
        m_Yoffset = (int) ((m_Painter.getHeight() - m_Height * f) / 2 + 0.5);
        return changed;
    }

    /** Scales an image by m_ScaleFactor, bilinear when smooth. */
    public BufferedImage scaleImage(BufferedImage img, boolean smooth, boolean crop)
    {
        if (img == null || m_ScaleFactor <= 0)
            return img;
        // Rounded to the nearest pixel and at least 1, since a BufferedImage can't have a zero
        // side.
        int w = Math.max(1, (int) (img.getWidth() * m_ScaleFactor + 0.5));
        int h = Math.max(1, (int) (img.getHeight() * m_ScaleFactor + 0.5));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        if (smooth)
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Rebuilds m_ScaleCopy from m_Image at the painter size with the scale. */
    protected void generateScaleCopy()
    {
        if (m_Painter == null || m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0)
            return;
        // Reused while the painter keeps its size, so only a resize allocates.
        if (m_ScaleCopy == null || m_ScaleCopy.getWidth() != m_Painter.getWidth() || m_ScaleCopy.getHeight() != m_Painter.getHeight())
            m_ScaleCopy = new BufferedImage(m_Painter.getWidth(), m_Painter.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = m_ScaleCopy.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, m_ScaleCopy.getWidth(), m_ScaleCopy.getHeight());
        m_ResetScaleCopy = false;
        // The grey copy is derived from this one, so it is dropped here and rebuilt on demand by
        // drawGrayScaleCopyImage.
        m_GrayScaleCopy = null;
        if (m_Image != null)
            g.drawImage(m_Image, 0, 0, null);
        paintScale(g, m_ScaleFactor, false, true);
        g.dispose();
    }

    /** Paints the panel on the painter. */
    public void paintPanel(Graphics g)
    {
        // Nothing is painted before the first regenerate, or while generation is off for this UI.
        if (m_Image == null || !isGenerationState())
            return;
        if (m_ScaleCopy == null || m_ResetScaleCopy)
            generateScaleCopy();
        if (m_ScaleCopy != null)
            g.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
    }

    /** Paints what lies over all panels of the painter; the panels paint their annotations with paintAccessories. */
    public void paintOverlay(Graphics g)
    {
    }

    /** Paints the measurements, texts and ROIs of the slice. */
    protected void paintAnnotations(Graphics2D g2, int offx, int offy, boolean clipping, boolean paintImageCopy, double mag)
    {
        java.awt.geom.AffineTransform old = g2.getTransform();
        g2.translate(offx, offy);
        // Angles, texts and 2D ROIs all go into a Vector<Length2D>, so they must stay subtypes of
        // Length2D. begin and storeAnnotation rely on the same.
        Vector<Length2D> all = new Vector<Length2D>(m_Lengths);
        all.addAll(m_Angles);
        all.addAll(m_Texts);
        all.addAll(m_2DROIs);
        for (Length2D l : all)
            l.drawOnImage(g2, m_WDir, m_HDir, clipping, mag, paintImageCopy, false);
        // the cut of each 3D ROI (and of the one being drawn) with the slice, named by its axis
        String plane = m_Dir == CubeOrientation.DIR_X ? "X" : m_Dir == CubeOrientation.DIR_Y ? "Y" : "Z";
        Vector<ROI3D> rois = new Vector<ROI3D>(m_3DROIs);
        // The 3D ROI being drawn may already be stored; the contains test keeps it from being
        // drawn twice.
        if (m_Current3DROI != null && !rois.contains(m_Current3DROI))
            rois.add(m_Current3DROI);
        for (ROI3D roi : rois)
            if (roi.visibleOnSlice(plane, m_Slice))
                roi.drawOnImage(g2, m_WDir, m_HDir, clipping, mag, paintImageCopy, plane, m_Slice, 0);
        g2.setTransform(old);
    }

    /** Paints the segmented jaws at the offsets; panels showing them override it. */
    protected void paintJawSegmentations(Graphics2D g2, int offx, int offy, boolean clipping, boolean paintImageCopy, double mag)
    {
    }

    /** Paints the nerve projections of the slice on a width x height image. */
    protected void paintNerves(Graphics2D g, int width, int height, boolean print, boolean colored, double scale)
    {
        if (m_N2d != null)
            for (Spline2D n : m_N2d)
                n.drawOnImageShinyCached(g, width, height, m_Drag, print, colored, scale);
    }

    /** Paints the implant projections of the slice on a width x height image. */
    protected void paintImplants(Graphics2D g, int width, int height, boolean print, boolean colored, double scale)
    {
        if (m_I2d != null)
            for (Implant2D i : m_I2d)
                i.drawOnImage(g, width, height, print, colored, scale, true);
    }

    /** Paints the visible surface model (STL) projections of the slice on a width x height image. */
    protected void paintSurfaceOverlays(Graphics2D g, int width, int height, boolean print, boolean colored, double scale)
    {
        if (m_SI2d != null)
            for (Implant2D i : m_SI2d)
                if (i.isVisible())
                    i.drawOnImage(g, width, height, print, colored, scale, true);
    }

    /** Paints the rulers of the panel. */
    public void paintScale(Graphics2D g2, double scale, boolean clipping, boolean paintImageCopy)
    {
        if (m_ClearView || !m_ShowRulers || m_PixelSize_mm <= 0)
            return;
        // Screen pixels per millimetre; for example, scale 2 with 0.25 mm voxels gives 8.
        double pixPerMM = scale / m_PixelSize_mm;
        paintScaleX(g2, 0, m_Xoffset, m_Yoffset + (int) (m_Height * scale), (int) (m_Width * scale), pixPerMM, m_Color, false);
        // The vertical ruler starts at the slice height in mm, so its labels count down to 0 at
        // the bottom edge.
        paintScaleY(g2, (int) (m_Height * m_PixelSize_mm + 0.5), m_Xoffset, m_Yoffset, (int) (m_Height * scale), pixPerMM, m_Color, false);
    }

    /** The mouse wheel steps through the layers. */
    public void setLayerAdjMode()
    {
        if (m_Painter == null)
            return;
        // Only one wheel listener is attached at a time. The old one must go first, or both would
        // act on each notch.
        if (m_MouseWheelListener != null)
            m_Painter.removeMouseWheelListener(m_MouseWheelListener);
        // Built once and kept, so that the same instance can be removed later.
        if (m_LayerMouseWheelListener == null)
            m_LayerMouseWheelListener = e -> {
                // in the tooth segmentation the wheel sizes the brush
                if (m_CurrentActionMode == LEVELSET_SEGMENTATION_ACTION_MODE)
                    changeToothSegmentationBrush(e.getWheelRotation());
                else
                    moveLayer(e.getWheelRotation());
            };
        m_MouseWheelListener = m_LayerMouseWheelListener;
        m_Painter.addMouseWheelListener(m_MouseWheelListener);
    }

    /** The mouse wheel zooms the panel; with Ctrl the zoom goes to all panels of the module. */
    public void setZoomMode()
    {
        if (m_Painter == null)
            return;
        if (m_MouseWheelListener != null)
            m_Painter.removeMouseWheelListener(m_MouseWheelListener);
        if (m_ZoomMouseWheelListener == null)
            m_ZoomMouseWheelListener = e -> {
                if (m_CurrentActionMode == LEVELSET_SEGMENTATION_ACTION_MODE)
                {
                    changeToothSegmentationBrush(e.getWheelRotation());
                    return;
                }
                // the zoom centre in data pixels, within the image
                m_WheelZoomCenterX = Math.max(0, Math.min(m_Width - 1, (int) ((e.getX() - m_Xoffset) / m_ScaleFactor)));
                m_WheelZoomCenterY = Math.max(0, Math.min(m_Height - 1, (int) ((e.getY() - m_Yoffset) / m_ScaleFactor)));
                // One notch scales the zoom by 0.95 or by 1/0.95. A step that would leave the open
                // range 0.4 to 4.0 is dropped rather than clamped, so the zoom stops at the last
                // value inside.
                double zoom = e.getWheelRotation() > 0 ? m_ZoomFactor * 0.95 : m_ZoomFactor / 0.95;
                if (zoom > 0.4 && zoom < 4.0)
                {
                    if (e.isControlDown())
                        m_ActionController.zoomChanged(m_ModuleKey, zoom, m_WheelZoomCenterX, m_WheelZoomCenterY);
                    else
                        setZoom(zoom);
                }
            };
        m_MouseWheelListener = m_ZoomMouseWheelListener;
        m_Painter.addMouseWheelListener(m_MouseWheelListener);
    }

    /** Moves the slice by offset layers through the controller, so that the other views follow. */
    public void moveLayer(int offset)
    {
        // The slice isn't set here; it changes through the controller's slice change, which
        // reaches every view of the module.
        m_ActionController.sliceChange(m_ModuleKey, m_ActionController.getCurrentSlice(m_ModuleKey) + offset, false);
    }

    public void debugPanel(String str)
    {
    }

    /** Changes the brush of the tooth segmentation. */
    protected void changeToothSegmentationBrush(int brushSize)
    {
    }

    // ------------------------------------------------------------------ events

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent e)
    {
        // Every mode event invalidates the painted copy.
        m_ResetScaleCopy = true;
        // GENERATION_STATE (ActionController.setGenerationState) turns the slices of one UI on or off; on
        // only where the painter is placed, as a grid leaves the panels it doesn't show out
        if (e.getID() == ActionModeChangeEvent.GENERATION_STATE && m_ModuleKey != null && e.getModuleKey() != null && e.getModuleKey().equals(Constant3D.getUIKey(m_ModuleKey)) && e.eventForThisCube(m_CubeId))
            m_GenerationState = e.on() && (m_Painter == null || m_Painter.getParent() != null);
        // ZOOM (ActionController.setZoomMode) gives the mouse wheel to the zoom or to the layers
        else if (e.getID() == ActionModeChangeEvent.ZOOM)
        {
            if (e.on())
                setZoomMode();
            else
                setLayerAdjMode();
        }
        // the shared tools of ActionController: each event turns its mode on or off
        else if (e.getID() == ActionModeChangeEvent.ANGLE_MEASURING)
            setToolMode(ANGLE_MEASURING, e.on());
        else if (e.getID() == ActionModeChangeEvent.LENGTH_MEASURING)
        {
            // the event's mode tells a poly-length from a single length
            m_PolyLength = e.mode();
            setToolMode(LENGTH_MEASURING, e.on());
        }
        else if (e.getID() >= ActionModeChangeEvent.ADD_TEXT && e.getID() <= ActionModeChangeEvent.ADD_SHPERE && e.getID() != ActionModeChangeEvent.ALLOW_TOOL_POPUP)
        {
            // 61 text, 62 arrow, 64 rectangle, 65 ellipse, 66 cube, 67 sphere
            int[] modes = { TEXT_ADDING, ARROW_ADDING, 0, SQUARE_ROI_ADDING, CIRCLE_ROI_ADDING, CUBE_ROI_ADDING, SHPERE_ROI_ADDING };
            // The index is the ID minus ADD_TEXT, so these IDs must stay consecutive in this
            // order. The 0 fills the slot that the ALLOW_TOOL_POPUP test keeps out.
            setToolMode(modes[e.getID() - ActionModeChangeEvent.ADD_TEXT], e.on());
        }
        else if (e.getID() == ActionModeChangeEvent.REGION_GROW)
            setToolMode(REGION_GROW, e.on());
        else if (e.getID() == ActionModeChangeEvent.FREE_REGION_GROW)
            setToolMode(FREE_REGION_GROW, e.on());
        else if (e.getID() == ActionModeChangeEvent.SHOW_ANNOTATIONS)
        {
            m_ShowAnnotations = e.on();
            if (m_Painter != null)
                m_Painter.repaint();
        }
        // DEFAULT_STATE (ActionController.setDefaultEditState) ends the current mode, a tool or a panel's
        // own (curve drawing or editing, crop), before the panel's handler sees the event
        else if (e.getID() == ActionModeChangeEvent.DEFAULT_STATE)
            setToolMode(m_CurrentActionMode, false);
    }

    /**
     * Enters the tool mode, or leaves it for the basic mode if it is the current one. The mode
     * entered is kept as the previous mode, the one a panel's own passing mode (drawing a curve,
     * cropping) goes back to when it ends; a tool left meanwhile is not gone back to.
     */
    private void setToolMode(int mode, boolean on)
    {
        // Leaving a mode that is only remembered as the previous one forgets it, so a passing mode
        // doesn't return to a tool already switched off.
        if (!on && m_PreviousActionMode == mode)
            m_PreviousActionMode = BASIC;
        // Switching off a mode that isn't current changes nothing else. For example, length on,
        // then angle on, then length off leaves angle active.
        if (!on && m_CurrentActionMode != mode)
            return;
        m_CurrentActionMode = on ? mode : BASIC;
        m_PreviousActionMode = m_CurrentActionMode;
        // A measurement half done in the old mode isn't continued by the new one.
        m_MeasuringOn = false;
        if (m_Painter != null)
            m_Painter.setCursor(on ? crossHairCursor : DEFAULT_CURSOR);
    }

    @Override
    public void sliceChangePerformed(SliceChangeEvent e)
    {
        m_ResetScaleCopy = true;
    }

    @Override
    public void modelChangePerformed(ModelChangeEvent e)
    {
        m_ModelGenerationNeeded = true;
    }

    /**
     * Takes the annotations of the slice from the annotation controller when those of this
     * panel's module change (9: all modules), and the 3D ROI being drawn when one is begun (10);
     * the 3D ROIs, which all slices show, on every event.
     */
    @Override
    public void annotationChangePerformed(AnnotationChangeEvent e)
    {
        m_ResetScaleCopy = true;
        // Events from other sources only invalidate the painted copy.
        if (!(e.getSource() instanceof AnnotationController))
            return;
        AnnotationController source = (AnnotationController) e.getSource();
        m_AnnotationSource = source;
        // Taken on every event, as the 3D ROIs show on all slices.
        m_3DROIs = source.get3DROIs();
        int id = e.getID();
        if (id == AnnotationChangeEvent.NEW_3DROI)
        {
            m_Current3DROI = source.getRoi3DinTheMaking();
            m_MeasuringOn = m_Current3DROI != null;
        }
        else if (id == AnnotationChangeEvent.REGENERATE || (id >= AnnotationChangeEvent.ANGLE_MODEL_CHANGED && id <= AnnotationChangeEvent.VIEWPOINT_CHANGED && m_ModuleKey.equals(e.getModuleKey())))
        {
            // the length or angle being measured was interrupted
            if (id == AnnotationChangeEvent.LEGTH_INTERRUPTED || id == AnnotationChangeEvent.ANGLE_INTERRUPTED)
                m_MeasuringOn = false;
            // REGENERATE reloads in every module; the IDs in the model change range reload only in
            // the module that fired them. The test calls equals on m_ModuleKey, so the key must be
            // set by then.
            loadAnnotations(source);
        }
        // Repaints on every event from the controller, also when nothing was reloaded.
        if (m_Painter != null)
            m_Painter.repaint();
    }

    /** Takes the lengths, angles, texts and 2D ROIs of the current slice from the controller. */
    private void loadAnnotations(AnnotationController source)
    {
        // These are the lists of m_Slice at the time of the call; regenerate calls this again
        // after the slice moves.
        m_Lengths = source.getLengths(m_ModuleKey, m_Slice);
        m_Angles = source.getAngles(m_ModuleKey, m_Slice);
        m_Texts = source.getTexts(m_ModuleKey, m_Slice);
        m_2DROIs = source.getROIs(m_ModuleKey, m_Slice);
        // The annotations are now current, so no annotation generation is pending.
        m_AnnoGenerationNeeded = false;
    }

    // ------------------------------------------------------------------ mouse

    /**
     * Begins (or goes on with) a length, angle, text or arrow, or 2D ROI at the press in those
     * tool modes and returns true; false leaves the press to the subclass.
     */
    public boolean handleMousePress(UserActionAdapter e)
    {
        // The press is kept in painter pixels. p below is in data pixels, not yet mirrored; for
        // example, x 120 with offset 20 and scale 2 gives 50.
        m_LastMousePoint = e.getPoint();
        // the press in data pixels
        Point p = new Point((int) ((e.getPoint().x - m_Xoffset) / m_ScaleFactor), (int) ((e.getPoint().y - m_Yoffset) / m_ScaleFactor));
        boolean handled = false;
        if (m_CurrentActionMode == LENGTH_MEASURING)
        {
            if (m_MeasuringOn)
            {
                // a right or double click ends a poly-length, another click adds a point
                if (e.isRightDown() || e.getClickCount() > 1)
                {
                    // The finished length is stored under the UI key of the module, while the
                    // other stores here take the module key.
                    m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                }
                else if (m_CurrentLength != null)
                    m_CurrentLength.addPoint(p, m_WDir, m_HDir);
                // While measuring, every press is taken, even one outside the image.
                handled = true;
            }
            else if (e.isLeftDown() && pointInsideImage(p))
            {
                // Only a left press inside the image begins a length; begin also sets
                // m_MeasuringOn.
                m_CurrentLength = begin(m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength), m_Lengths, p);
                handled = true;
            }
        }
        else if (m_CurrentActionMode == ANGLE_MEASURING && pointInsideImage(p))
        {
            if (m_MeasuringOn)
            {
                m_CurrentAngle.addPoint(p, m_WDir, m_HDir);
                handled = true;
            }
            else if (e.isLeftDown())
            {
                // Following presses while m_MeasuringOn add the angle's further points to this
                // one.
                m_CurrentAngle = begin(m_ActionController.newAngle(m_ModuleKey, m_Slice), m_Angles, p);
                handled = true;
            }
        }
        else if (m_CurrentActionMode == TEXT_ADDING || m_CurrentActionMode == ARROW_ADDING)
        {
            if (pointInsideImage(p))
            {
                // no text (cancelled, or blank) adds nothing
                String s = (String) JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText,
                        JOptionPane.INFORMATION_MESSAGE, null, null, "");
                // A cancelled dialog returns null.
                if (s != null && !s.trim().equals(""))
                {
                    m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode);
                    m_CurrentText.setValue(s);
                    m_CurrentText.setDataDimensions(m_Width, m_Height, -1);
                    m_CurrentText.addPoint(p, m_WDir, m_HDir);
                    // true stores a text, false an arrow; both are made from the same Text2D.
                    m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == TEXT_ADDING);
                }
            }
            // Taken even outside the image, so the subclass never sees presses in these modes.
            handled = true;
        }
        else if ((m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING) && pointInsideImage(p))
        {
            if (m_MeasuringOn)
                m_Current2DROI.addPoint(p, m_WDir, m_HDir);
            else
                m_Current2DROI = begin(m_ActionController.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode), m_2DROIs, p);
            handled = true;
        }
        if (handled && m_Painter != null)
            m_Painter.repaint();
        return handled;
    }

    /** Places the first point of a measurement or ROI just made and shows it with those of the slice. */
    private <T extends Length2D> T begin(T made, Vector<T> shown, Point p)
    {
        // -1 is passed as the depth for a 2D annotation.
        made.setDataDimensions(m_Width, m_Height, -1);
        made.addPoint(p, m_WDir, m_HDir);
        shown.add(made);
        // Following presses add points until the measurement is ended.
        m_MeasuringOn = true;
        return made;
    }

    public boolean handleModelessPress(UserActionAdapter e)
    {
        return false;
    }

    public boolean handleMouseDrag(UserActionAdapter e)
    {
        // Stays set until release; paintNerves passes it on to the nerve drawing.
        m_Drag = true;
        return false;
    }

    public void handleMouseRelease(UserActionAdapter e)
    {
        m_Drag = false;
    }

    public void handleMouseMove(UserActionAdapter e)
    {
    }

    public void handleMouseEntering()
    {
        m_MouseOn = true;
    }

    public void handleMouseExiting()
    {
        m_MouseOn = false;
    }

    /** Shows the tool popup at the mouse. */
    public void handlePopUp(MouseEvent e)
    {
        // No popup is shown while an object is attached.
        if (!m_Attached && m_AllowToolPop && m_CubeContainer != null)
            m_CubeContainer.showPopup(e.getPoint());
    }

    public boolean popUpAllowed()
    {
        return m_PopUp;
    }

    public void popUpAllowed(boolean allowed)
    {
        m_PopUp = allowed;
    }

    protected boolean isBasicMode(UserActionAdapter e)
    {
        return m_CurrentActionMode == BASIC;
    }

    /** Cube editing with the left button rotates. */
    protected boolean isRotationMode(UserActionAdapter e)
    {
        // A left press with control translates instead of rotating (isTranslationMode).
        return m_CurrentActionMode == CUBE_EDITING && e.isLeftDown() && !e.isControlDown();
    }

    /** Cube editing with the right button or control translates. */
    protected boolean isTranslationMode(UserActionAdapter e)
    {
        return m_CurrentActionMode == CUBE_EDITING && (e.isRightDown() || e.isControlDown());
    }

    /** Angle of a painter point around the image centre. */
    protected double getAngle(Point p)
    {
        // Centre of the scaled image in painter pixels. With y pointing down, the angle grows
        // clockwise, in the range -pi to pi.
        double cx = m_Xoffset + m_Width * m_ScaleFactor / 2.0;
        double cy = m_Yoffset + m_Height * m_ScaleFactor / 2.0;
        return Math.atan2(p.y - cy, p.x - cx);
    }

    /** True when a data point lies on the slice. */
    protected boolean pointInsideImage(Point p)
    {
        return p != null && p.x >= 0 && p.y >= 0 && p.x < m_Width && p.y < m_Height;
    }

    /**
     * Activates the object under a data point chosen by findTarget and deactivates the others;
     * a point hitting nothing (or null) detaches.
     */
    protected void activateObject(Point p, boolean cycle)
    {
        Model2D found = null;
        // Annotations only, at the current scale; nerves and implants are not hit here.
        Vector<Model2D> hits = p == null ? new Vector<Model2D>() : gatherHitObjects(p, m_ScaleFactor, 0, m_WDir, m_HDir, false);
        int pick = hits.isEmpty() ? -1 : findTarget(m_AttachedObject, hits, cycle);
        // The old object is turned off first, as it may not be among the hits.
        if (m_AttachedObject != null)
            m_AttachedObject.setActivated(false);
        for (int i = 0; i < hits.size(); i++)
        {
            hits.get(i).setActivated(i == pick);
            if (i == pick)
                found = hits.get(i);
        }
        // m_Attached follows whether an object is attached; handlePopUp is blocked while it is
        // true.
        m_AttachedObject = found;
        m_Attached = found != null;
        if (m_CubeContainer != null)
            m_CubeContainer.setCurrentModel2D(found);
        if (m_Painter != null)
            m_Painter.repaint();
    }

    /**
     * The annotations (and with models the nerves and implants) containing a data point. The
     * point is mirrored by wdir and hdir and shifted down by minZ first.
     */
    protected Vector<Model2D> gatherHitObjects(Point p, double scale, int minZ, int wdir, int hdir, boolean models)
    {
        // no point (deactivate all) hits nothing
        if (p == null)
            return new Vector<Model2D>();
        // Undoes the mirroring into the annotation's own coordinates; for example, width 400 with
        // wdir -1 maps x 10 to 389.
        Point q = new Point(wdir < 0 ? m_Width - 1 - p.x : p.x, (hdir < 0 ? m_Height - 1 - p.y : p.y) + minZ);
        Vector<Model2D> all = new Vector<Model2D>();
        all.addAll(m_Lengths);
        all.addAll(m_Angles);
        all.addAll(m_Texts);
        all.addAll(m_2DROIs);
        if (models)
        {
            if (m_N2d != null)
                all.addAll(m_N2d);
            if (m_I2d != null)
                all.addAll(m_I2d);
        }
        Vector<Model2D> hits = new Vector<Model2D>();
        for (Model2D m : all)
            if (m != null && m.contains(q, scale, 0))
                hits.add(m);
        return hits;
    }

    /**
     * Index in hits of the object to activate: the current one, or with cycle the one after it,
     * so repeated clicks step through overlapping objects; the first when current is not hit.
     */
    protected int findTarget(Model2D current, Vector hits, boolean cycle)
    {
        // If the current object is not under the point, indexOf gives -1 and the first hit is
        // taken.
        int i = hits.indexOf(current);
        if (i < 0)
            return 0;
        // Wraps around; for example, with 3 hits and the current one at index 2, the next click
        // picks 0.
        return cycle ? (i + 1) % hits.size() : i;
    }

    /** Lets the user pick a new colour for the attached annotation and stores it. */
    protected void colorChangeAction(ActionController controller)
    {
        if (m_AttachedObject == null)
            return;
        Color c = JColorChooser.showDialog(m_Painter, null, m_AttachedObject.getColor());
        // null means the chooser was cancelled, and the colour stays.
        if (c == null)
            return;
        m_AttachedObject.setColor(c);
        storeAnnotation(controller, m_AttachedObject);
        regenerate(true);
    }

    /** Hands a changed annotation to the controller; false when it is no annotation. */
    private boolean storeAnnotation(ActionController controller, Model2D m)
    {
        if (controller == null)
            return false;
        // Length2D is tested last because Text2D, Angle2D and ROI2D are Length2D too and would be
        // caught by it first.
        if (m instanceof Text2D)
            controller.updateText(m_ModuleKey, (Text2D) m);
        else if (m instanceof Angle2D)
            controller.updateAngle(m_ModuleKey, (Angle2D) m);
        else if (m instanceof ROI2D)
            controller.updateROI(m_ModuleKey, (ROI2D) m);
        else if (m instanceof Length2D)
            controller.updateLength(m_ModuleKey, (Length2D) m);
        else
            return false;
        return true;
    }

    /**
     * Stores the moved attached annotation. Returns true when it was an annotation and is done,
     * false when the object is some other model for the subclass to move.
     */
    protected boolean handleMouseReleaseAttachedMovement()
    {
        // false leaves models that are not annotations to the subclass's release handling.
        if (m_AttachedObject == null || !storeAnnotation(m_ActionController, m_AttachedObject))
            return false;
        m_AnnoGenerationNeeded = true;
        regenerate(true);
        return true;
    }

    /** Asks for a new value of the attached text or arrow and stores it. */
    protected void openDialog()
    {
        if (!(m_AttachedObject instanceof Text2D))
            return;
        Text2D text = (Text2D) m_AttachedObject;
        String message = (String) JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText,
                JOptionPane.INFORMATION_MESSAGE, null, null, text.getValue());
        // A cancel keeps the text. An empty text is accepted here, unlike on creation.
        if (message != null)
        {
            text.setValue(message);
            m_ActionController.updateText(m_ModuleKey, text);
        }
    }

    /** Mean, deviation, minimum and maximum HU inside the ROI on the current slice. */
    protected void calculate2DHUStatistics(ROI2D roi)
    {
        if (roi == null || m_ImageController == null)
            return;
        // sum2 is a double, since a sum of squared HU values over a whole slice soon exceeds an
        // int.
        double sum = 0, sum2 = 0;
        int n = 0, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int y = 0; y < m_Height; y++)
        {
            for (int x = 0; x < m_Width; x++)
            {
                Point p = new Point(x, y);
                // Containment is tested in data pixels at scale 1.
                if (!roi.contains(p, 1.0, 0))
                    continue;
                int hu = m_ImageController.getHU3x3(dataPoint(x, y), m_Dir);
                sum += hu;
                // The cast comes before the product, so the square is taken in double.
                sum2 += (double) hu * hu;
                min = Math.min(min, hu);
                max = Math.max(max, hu);
                n++;
            }
        }
        if (n > 0)
        {
            double mean = sum / n;
            // Deviation as sqrt(E[x²] - mean²). For example, values 10 and 20 give mean 15 and 250
            // - 225 = 25, so the deviation is 5. max(0, ...) absorbs rounding that would go
            // slightly negative. With no pixel inside the ROI, the old statistics stay.
            roi.setStatistics(mean, Math.sqrt(Math.max(0, sum2 / n - mean * mean)), min, max);
        }
    }

    /** Mean, deviation, minimum and maximum HU of the voxels inside the 3D ROI. */
    protected void calculate3DHUStatistics(ROI3D roi)
    {
        if (roi == null || m_ImageController == null || roi.getCtrlPoints() == null)
            return;
        // The bounding box of the control points bounds the voxel loops. Null points are skipped;
        // if none are left, lo stays above hi and the loops don't run.
        Point3d lo = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point3d hi = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (Point3d c : roi.getCtrlPoints())
        {
            if (c == null)
                continue;
            lo.set(Math.min(lo.x, c.x), Math.min(lo.y, c.y), Math.min(lo.z, c.z));
            hi.set(Math.max(hi.x, c.x), Math.max(hi.y, c.y), Math.max(hi.z, c.z));
        }
        double sum = 0, sum2 = 0;
        int n = 0, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // From the floor of the lower corner up to the upper corner inclusive, in voxel steps.
        for (int z = (int) Math.floor(lo.z); z <= hi.z; z++)
            for (int y = (int) Math.floor(lo.y); y <= hi.y; y++)
                for (int x = (int) Math.floor(lo.x); x <= hi.x; x++)
                {
                    if (!roi.contains(x, y, z))
                        continue;
                    // The voxel is given in volume x, y, z, so the direction is DIR_Z whatever the
                    // panel shows.
                    int hu = m_ImageController.getHU3x3(new Point3d(x, y, z), CubeOrientation.DIR_Z);
                    sum += hu;
                    sum2 += (double) hu * hu;
                    min = Math.min(min, hu);
                    max = Math.max(max, hu);
                    n++;
                }
        if (n > 0)
        {
            double mean = sum / n;
            roi.setStatistics(mean, Math.sqrt(Math.max(0, sum2 / n - mean * mean)), min, max);
        }
    }

    /** Voxel of a data point of the slice. */
    private Point3d dataPoint(int x, int y)
    {
        // Puts m_Slice on the m_Dir axis and the slice's x and y on the other two volume axes.
        if (m_Dir == CubeOrientation.DIR_X)
            return new Point3d(m_Slice, x, y);
        if (m_Dir == CubeOrientation.DIR_Y)
            return new Point3d(x, m_Slice, y);
        return new Point3d(x, y, m_Slice);
    }

    // ------------------------------------------------------------------ state

    public boolean isGenerationState()
    {
        return m_GenerationState;
    }

    /**
     * The values of the slice m_Slice of direction m_Dir on a width x height image: scaled by scale,
     * data point (0, 0) at the offsets, mirrored by m_WDir and m_HDir. A thickness of two layers or
     * more is averaged over the layers around the slice, and the values are sharpened as set.
     * interpolate samples trilinearly. Null without a volume or size.
     */
    protected int[] getSliceValues(int width, int height, double scale, int xoffset, int yoffset, boolean interpolate)
    {
        // Null means there is nothing to sample; regenerate then keeps its last image.
        if (width <= 0 || height <= 0 || m_Width <= 0 || m_Height <= 0 || scale <= 0 || m_ImageController == null
                || !m_ImageController.imageAvailable())
            return null;
        // one image pixel steps 1/scale voxels
        Vec3 w = new Vec3(m_Orientation.getWidthVec(m_Dir)).scale(m_WDir / scale);
        Vec3 h = new Vec3(m_Orientation.getHeightVec(m_Dir)).scale(m_HDir / scale);
        Vec3 d = new Vec3(m_Orientation.getBaseVec(m_Dir));
        // The top left image pixel: from the centre, back by half the scaled data size plus the
        // offset in image pixels along w and h, and along d from the middle layer to m_Slice.
        Vec3 start = new Vec3(m_Orientation.getCenter(m_Dir)).add(w.scale(m_Width * scale * -0.5 - xoffset))
                .add(h.scale(m_Height * scale * -0.5 - yoffset)).add(d.scale(m_Slice - m_Depth * 0.5));
        // Thickness in layers, rounded. For example, at 0.3 mm per voxel, 1.2 mm gives 4 layers
        // and 0.5 mm gives 2. Anything below 2 samples the slice alone.
        int layers = m_PixelSize_mm > 0 ? (int) (m_Thickness / m_PixelSize_mm + 0.5) : 1;
        if (layers < 2)
            layers = 1;
        int[] sum = new int[width * height];
        // The layers run from -layers/2 to layers - layers/2 - 1 around the slice; for example
        // -1..1 for 3 layers and -2..1 for 4.
        for (int i = -layers / 2; i < layers - layers / 2; i++)
            m_ImageController.getSlicePixels(sum, width, height, start.add(d.scale(i)), w, h, interpolate, true);
        // Integer division by the layer count gives the mean over the layers.
        for (int i = 0; i < sum.length; i++)
            sum[i] /= layers;
        // The sharpening writes into a separate array, leaving sum as its unsharpened source.
        int[] sharp = sum.clone();
        sharpenSlice(m_ImageController.getSharpen(), sum, sharp, width, height);
        return sharp;
    }

    /**
     * Samples the slice (getSliceValues) into m_Image at the painter size, scaled by m_ScaleFactor
     * and placed at the offsets, in the volume's colours, and repaints. interpolate samples
     * trilinearly (off while the slice is being dragged).
     */
    public void regenerate(boolean interpolate)
    {
        m_AnnoGenerationNeeded = true;
        m_ResetScaleCopy = true;
        if (m_Painter == null)
            return;
        int paW = m_Painter.getWidth();
        int paH = m_Painter.getHeight();
        // Sampled at the full painter size, so the image already holds the offsets and
        // generateScaleCopy draws it at 0, 0.
        int[] sharp = getSliceValues(paW, paH, m_ScaleFactor, m_Xoffset, m_Yoffset, interpolate);
        if (sharp != null)
        {
            int[] lut = m_ImageController.getRGBLookupTable();
            BufferedImage image = new BufferedImage(paW, paH, BufferedImage.TYPE_INT_RGB);
            int[] rgb = ImageTools.getArray24(image);
            for (int i = 0; i < rgb.length; i++)
                rgb[i] = lut[Math.max(0, Math.min(lut.length - 1, sharp[i]))];
            m_Image = image;
            // the MPR client sends the slices once all are regenerated
            m_ReadyForMPR = true;
        }
        // the annotations of the slice shown, which may be another one now
        if (m_AnnotationSource != null)
            loadAnnotations(m_AnnotationSource);
        // Repaints even when nothing could be sampled.
        m_Painter.repaint();
    }

    /** Drops the images. */
    public void resetImage()
    {
        m_Image = null;
        m_ScaleCopy = null;
        m_GrayScaleCopy = null;
        m_PlanImage = null;
        m_ResetScaleCopy = true;
    }

    public void resetImageCaches()
    {
        m_ScaleCopy = null;
        m_GrayScaleCopy = null;
        m_ResetScaleCopy = true;
    }

    /** Empties the annotations of the slice. */
    public void clearAnnotations()
    {
        m_Lengths = new Vector<Length2D>();
        m_Angles = new Vector<Angle2D>();
        m_Texts = new Vector<Text2D>();
        m_2DROIs = new Vector<ROI2D>();
        m_3DROIs = new Vector<ROI3D>();
        m_CurrentLength = null;
        m_CurrentAngle = null;
        m_CurrentText = null;
        m_Current2DROI = null;
        m_Current3DROI = null;
        m_CurrentFree2DROI = null;
        m_AttachedObject = null;
        m_Attached = false;
    }

    /** true keeps the width direction, false mirrors it. */
    protected void mirrorWidthDir(boolean keep)
    {
        m_WDir = keep ? 1 : -1;
        regenerate(true);
    }

    /** true keeps the height direction, false mirrors it. */
    protected void mirrorHeightDir(boolean keep)
    {
        m_HDir = keep ? 1 : -1;
        regenerate(true);
    }

    /** Takes a copy of the options, so that a change in the controller's options shows as a difference. */
    public void setSliceViewOptions(SliceViewOptions options)
    {
        // A copy, so later changes to the caller's object are not seen here until it is set again.
        m_ImageOpts = options.clone();
    }

    public int getPosition()
    {
        return m_Position;
    }

    public int getCubeId()
    {
        return m_CubeId;
    }

    public void setCubeId(int id)
    {
        m_CubeId = id;
    }

    public Color getColor()
    {
        return m_Color;
    }

    @Override
    public String getModuleKey()
    {
        return m_ModuleKey;
    }

    public SlicePanelPainter getSlicePanelPainter()
    {
        return m_Painter;
    }

    public void setSlicePanelPainter(SlicePanelPainter painter)
    {
        m_Painter = painter;
    }

    public void showTitle(boolean show)
    {
        m_ShowTitle = show;
    }

    /** Selects the panel (a grid shows it) and sets its generation state, as the grid hands it on. */
    @Override
    public void setSelected(boolean selected, boolean generationState)
    {
        m_Selected = selected;
        m_GenerationState = generationState;
    }

    public boolean isMouseOn()
    {
        return m_MouseOn;
    }

    public double getZoom()
    {
        return m_ZoomFactor;
    }

    public void setZoom(double zoom)
    {
        // There is no range check here; the wheel listener checks 0.4 to 4.0 before it calls.
        m_ZoomFactor = zoom;
        setScale();
        // Without interpolation, for speed while wheeling.
        regenerate(false);
    }

    /** Zooms in or out by 10 %; repaint also repaints at once. */
    public void zoom(boolean in, boolean repaint)
    {
        // 10 % per step, with no limits, unlike the wheel.
        m_ZoomFactor = in ? m_ZoomFactor * 1.1 : m_ZoomFactor / 1.1;
        setScale();
        m_ResetScaleCopy = true;
        regenerate(true);
        if (repaint && m_Painter != null)
            m_Painter.repaint();
    }

    public void setIsMPR(boolean isMPR)
    {
        m_isMPR = isMPR;
    }

    public boolean isReadyForMPR()
    {
        return m_ReadyForMPR;
    }

    public void setReadyForMPR(boolean ready)
    {
        m_ReadyForMPR = ready;
    }

    // ------------------------------------------------------------------ images

    /** The painted copy, without (false) or with (true) being drawn over other panels. */
    public void drawScaleCopyImage(Graphics2D g2, boolean overlay)
    {
        if (m_ScaleCopy == null || m_ResetScaleCopy)
            generateScaleCopy();
        if (m_ScaleCopy != null)
            g2.drawImage(m_ScaleCopy, 0, 0, null);
    }

    public void drawGrayScaleCopyImage(Graphics2D g2)
    {
        if (m_ScaleCopy == null || m_ResetScaleCopy)
            generateScaleCopy();
        if (m_GrayScaleCopy == null && m_ScaleCopy != null)
        {
            // Converted once and kept until generateScaleCopy drops it.
            m_GrayScaleCopy = new BufferedImage(m_ScaleCopy.getWidth(), m_ScaleCopy.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            m_GrayScaleCopy.getGraphics().drawImage(m_ScaleCopy, 0, 0, null);
        }
        if (m_GrayScaleCopy != null)
            g2.drawImage(m_GrayScaleCopy, 0, 0, null);
    }

    /** The slice with its annotations at data size; only the annotations for an overlay. */
    public BufferedImage getUnScaledImage(boolean overlay)
    {
        // Sides are at least 1, since a BufferedImage can't be empty.
        BufferedImage img = new BufferedImage(Math.max(1, m_Width), Math.max(1, m_Height), overlay ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (!overlay)
            g.drawImage(getImage(false), 0, 0, null);
        paintAnnotations(g, 0, 0, false, true, 1.0);
        g.dispose();
        return img;
    }

    /** The slice at data size as 12 bit grey. */
    public BufferedImage getUnscaledImage16(boolean overlay)
    {
        return getImage16(false);
    }

    /** The panel as shown on the painter (showAll), else the slice at data size in the volume's colours. */
    @Override
    public BufferedImage getImage(boolean showAll)
    {
        if (showAll && m_Painter != null && m_Painter.getWidth() > 0 && m_Painter.getHeight() > 0)
        {
            BufferedImage img = new BufferedImage(m_Painter.getWidth(), m_Painter.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            paintPanel(g);
            paintOverlay(g);
            g.dispose();
            return img;
        }
        BufferedImage img = new BufferedImage(Math.max(1, m_Width), Math.max(1, m_Height), BufferedImage.TYPE_INT_RGB);
        int[] values = getSliceValues(m_Width, m_Height, 1.0, 0, 0, true);
        if (values != null)
        {
            int[] lut = m_ImageController.getRGBLookupTable();
            int[] rgb = ImageTools.getArray24(img);
            for (int i = 0; i < rgb.length; i++)
                rgb[i] = lut[Math.max(0, Math.min(lut.length - 1, values[i]))];
        }
        return img;
    }

    /**
     * The slice's 12 bit values (on which the 2D module puts the volume's window): at the painter
     * size with the scale, annotations, cursors and orientation labels (showAll), else at data size.
     */
    @Override
    public BufferedImage getImage16(boolean showAll)
    {
        // showAll falls back to the data size when there is no painter or it has no size yet.
        boolean shown = showAll && m_Painter != null && m_Painter.getWidth() > 0 && m_Painter.getHeight() > 0;
        int w = shown ? m_Painter.getWidth() : Math.max(1, m_Width);
        int h = shown ? m_Painter.getHeight() : Math.max(1, m_Height);
        int[] values = shown ? getSliceValues(w, h, m_ScaleFactor, m_Xoffset, m_Yoffset, true) : getSliceValues(w, h, 1.0, 0, 0, true);
        short[] grey = new short[w * h];
        // Without values, the image stays all 0.
        for (int i = 0; values != null && i < grey.length; i++)
            grey[i] = (short) Math.max(0, Math.min(4095, values[i]));
        BufferedImage img = ImageTools.createGrayscaleImage(w, h, 12, new DataBufferUShort(grey, grey.length));
        if (shown)
        {
            BufferedImage overlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = overlay.createGraphics();
            paintScale(g, m_ScaleFactor, false, false);
            paintAccessories(g, m_Xoffset, m_Yoffset, false, false);
            paintCursors(g, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
            paintOrientationLabels(g, w, h);
            g.dispose();
            drawOnGrey(img, overlay);
        }
        return img;
    }

    /**
     * Draws a colour overlay (of the grey image's size) on a grey image: each overlay pixel at the
     * grey's full scale times its brightest channel, so that coloured lines and labels show light
     * as on the screen, blended by its alpha.
     */
    public static void drawOnGrey(BufferedImage grey, BufferedImage overlay)
    {
        WritableRaster raster = grey.getRaster();
        // Full scale of the grey band: 4095 for 12 bits.
        int max = (1 << grey.getColorModel().getComponentSize(0)) - 1;
        for (int y = 0; y < grey.getHeight(); y++)
        {
            for (int x = 0; x < grey.getWidth(); x++)
            {
                int c = overlay.getRGB(x, y);
                double a = (c >>> 24) / 255.0;
                // Fully transparent overlay pixels leave the grey as it is.
                if (a == 0)
                    continue;
                double light = Math.max((c >> 16) & 0xFF, Math.max((c >> 8) & 0xFF, c & 0xFF)) / 255.0;
                // For example, a pure red label (light 1) at alpha 0.5 over a 12 bit grey of 1000
                // gives 1000 * 0.5 + 4095 * 0.5 = 2547.5, stored as 2548.
                raster.setSample(x, y, 0, (int) (raster.getSample(x, y, 0) * (1 - a) + light * max * a + 0.5));
            }
        }
    }

    // ------------------------------------------------------------------ printing (IPrintablePanel)

    @Override
    public void paintCursors(Graphics2D g, double scale, int xShift, int yShift, boolean x, boolean y, boolean[] flags)
    {
    }

    @Override
    public void paintScaleX(Graphics g, int pageWidth, int pageHeight, int bottom, int xShift, double xScale, boolean drawNumbers, double pixelSize, boolean reversed)
    {
        // A pixel size of 0 or less takes the panel's own.
        double mm = pixelSize > 0 ? pixelSize : m_PixelSize_mm;
        paintScaleX(g, 0, pageHeight, bottom, (int) (m_Width * xScale), xScale / mm, m_Color, reversed);
    }

    @Override
    public void paintScaleY(Graphics g, int pageWidth, int pageHeight, int bottom, int xShift, double xScale, boolean drawNumbers, double pixelSize, boolean reversed)
    {
        double mm = pixelSize > 0 ? pixelSize : m_PixelSize_mm;
        // Starts at the slice height in mm, so the labels count down to 0 at the bottom.
        paintScaleY(g, (int) (m_Height * mm + 0.5), pageHeight, bottom, (int) (m_Height * xScale), xScale / mm, m_Color, reversed);
    }

    /**
     * Paints the segmented jaws and the annotations of the slice (paintAnnotations) at the image
     * offsets, unless the view is cleared.
     */
    @Override
    public void paintAccessories(Graphics2D g, int xoffset, int yoffset, boolean printing, boolean colored)
    {
        if (m_ClearView)
            return;
        // the jaws' cut paths are in scaled image pixels: they are drawn on g moved to the image
        java.awt.geom.AffineTransform old = g.getTransform();
        g.translate(xoffset, yoffset);
        paintJawSegmentations(g, 0, 0, printing, colored, m_ScaleFactor);
        g.setTransform(old);
        if (m_ShowAnnotations)
            paintAnnotations(g, xoffset, yoffset, printing, colored, m_ScaleFactor);
    }

    @Override
    public void paintOrientationLabels(Graphics2D g, int pageWidth, int pageHeight)
    {
        paintOrientationLabels(g, pageWidth, pageHeight, 0, 0, false, false);
    }

    @Override
    public void paintOrientationLabels(Graphics2D g, int pageWidth, int pageHeight, int hShift, int vShift, boolean invertX, boolean invertY)
    {
        Object[] info = getOrientationInfo();
        // the info holds what CubeOrientation.getLabels takes: orientation, direction, width and height signs
        if (info == null || info.length != 4 || !(info[0] instanceof CubeOrientation))
            return;
        // info[2] and info[3] are the Integer width and height signs from getOrientationInfo.
        String[] labels = ((CubeOrientation) info[0]).getLabels(info[1], (Integer) info[2], (Integer) info[3]);
        Font old = g.getFont();
        g.setFont(old.deriveFont(Font.BOLD, m_OrientationLabelSize));
        g.setColor(m_Color);
        // top, right, bottom, left, the order of the labels
        int[][] at = { { pageWidth / 2, vShift + 20 }, { pageWidth - hShift - 20, pageHeight / 2 }, { pageWidth / 2, pageHeight - vShift - 5 }, { hShift + 5, pageHeight / 2 } };
        for (int i = 0; i < labels.length && i < 4; i++)
        {
            // invertX swaps right (1) and left (3) as 4 - i; invertY swaps top (0) and bottom (2)
            // as 2 - i.
            int k = (invertX && i % 2 == 1) ? 4 - i : (invertY && i % 2 == 0) ? 2 - i : i;
            if (labels[i] != null)
                g.drawString(labels[i], at[k][0], at[k][1]);
        }
        g.setFont(old);
    }

    @Override
    public double getDistance()
    {
        // m_Distance is in data pixels and is returned in mm.
        return m_Distance * m_PixelSize_mm;
    }

    @Override
    public double getThickness()
    {
        return m_Thickness;
    }

    @Override
    public double getFullRangeInMM()
    {
        return m_Depth * m_PixelSize_mm;
    }

    @Override
    public void setFullRangePrintPosition(int pos)
    {
        m_FullRangePrintPosition = pos;
    }

    @Override
    public double getPositionInMM()
    {
        return m_Slice * m_PixelSize_mm;
    }

    @Override
    public double getFocusInMM()
    {
        return m_FocusSlice * m_PixelSize_mm;
    }

    /** What paintOrientationLabels takes: the orientation, the slice direction, the width and height signs. */
    @Override
    public Object[] getOrientationInfo()
    {
        return new Object[] { m_Orientation, m_Dir, m_WDir, m_HDir };
    }

    @Override
    public double getScale()
    {
        return m_ScaleFactor;
    }

    // ------------------------------------------------------------------ drawing helpers

    /** The line through (x0, y0) along dir, clipped to rect. */
    protected Line2D.Double calculateLine(double x0, double y0, Vector2d dir, Rectangle2D.Double rect)
    {
        // The clip parameters along dir. The loop narrows them to where the line lies inside rect
        // on both axes.
        double tMin = -Double.MAX_VALUE, tMax = Double.MAX_VALUE;
        double[] o = { x0, y0 };
        double[] d = { dir.x, dir.y };
        double[] lo = { rect.x, rect.y };
        double[] hi = { rect.x + rect.width, rect.y + rect.height };
        for (int i = 0; i < 2; i++)
        {
            // An axis the line runs parallel to doesn't bound t.
            if (Math.abs(d[i]) < 1e-12)
                continue;
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
        }
        // A line that misses rect, or a direction of length 0 that leaves tMin unbounded, gives a
        // zero length line at (x0, y0).
        if (tMin > tMax || tMin == -Double.MAX_VALUE)
            return new Line2D.Double(x0, y0, x0, y0);
        // For example, from (5, 5) along (1, 0) in a 10 x 10 rect at the origin, t runs from -5 to
        // 5, giving (0, 5) to (10, 5).
        return new Line2D.Double(x0 + d[0] * tMin, y0 + d[1] * tMin, x0 + d[0] * tMax, y0 + d[1] * tMax);
    }

    /**
     * Millimetre ticks along the cursor line through (x0, y0) with direction along, ticks drawn
     * along across; milP is mm per screen pixel. Every 10th tick is long.
     */
    protected void paintScaleTicks(Graphics2D g, double milP, double x0, double y0, Vector2d along, Vector2d across,
            Rectangle2D.Double rect, double scale, int xoffset, int yoffset, boolean labels, boolean bothSides)
    {
        if (milP <= 0)
            return;
        Line2D.Double line = calculateLine(x0, y0, along, rect);
        double len = line.getP1().distance(line.getP2());
        double step = 1.0 / milP;
        // Below 2 pixels per mm the ticks would crowd, so none are drawn.
        if (step < 2)
            return;
        double ax = along.x, ay = along.y;
        double n = Math.hypot(ax, ay);
        ax /= n;
        ay /= n;
        double cx = across.x, cy = across.y;
        double m = Math.hypot(cx, cy);
        cx /= m;
        cy /= m;
        // Starts a whole number of steps back from (x0, y0) toward P1, so the ticks fall on whole
        // millimetres counted from (x0, y0). For example, P1 25 pixels back with a 10 pixel step
        // starts at -20.
        double start = -Math.floor(x0 == line.x1 && y0 == line.y1 ? 0 : line.getP1().distance(x0, y0) / step) * step;
        for (double t = start; t <= len; t += step)
        {
            double px = x0 + ax * t, py = y0 + ay * t;
            // -10 % 10 and -5 % 5 are 0 in Java, so the longer ticks stay on multiples of 5 and 10
            // before (x0, y0) too.
            int k = (int) Math.round(t / step);
            double l = k % 10 == 0 ? 6 : k % 5 == 0 ? 4 : 2;
            g.draw(new Line2D.Double(px, py, px + cx * l, py + cy * l));
            if (bothSides)
                g.draw(new Line2D.Double(px, py, px - cx * l, py - cy * l));
        }
    }

    /** Millimetre ticks on the horizontal line y from x1 to x2, counted from center. */
    protected void paintStraightScaleXTicks(Graphics2D g, double milP, float x1, float x2, float y, float center, boolean labels, boolean bothSides)
    {
        if (milP <= 0 || 1.0 / milP < 2)
            return;
        double step = 1.0 / milP;
        // The first tick at or right of x1 that lies a whole number of millimetres from center.
        for (int k = (int) Math.ceil((x1 - center) / step); center + k * step <= x2; k++)
        {
            double x = center + k * step;
            double l = k % 10 == 0 ? 6 : k % 5 == 0 ? 4 : 2;
            g.draw(new Line2D.Double(x, y, x, y - l));
            if (bothSides)
                g.draw(new Line2D.Double(x, y, x, y + l));
        }
    }

    /** Millimetre ticks on the vertical line x from y1 to y2, counted from center. */
    protected void paintStraightScaleYTicks(Graphics2D g, double milP, float y1, float y2, float x, float center, boolean labels, boolean bothSides)
    {
        if (milP <= 0 || 1.0 / milP < 2)
            return;
        double step = 1.0 / milP;
        for (int k = (int) Math.ceil((y1 - center) / step); center + k * step <= y2; k++)
        {
            double y = center + k * step;
            double l = k % 10 == 0 ? 6 : k % 5 == 0 ? 4 : 2;
            g.draw(new Line2D.Double(x, y, x - l, y));
            if (bothSides)
                g.draw(new Line2D.Double(x, y, x + l, y));
        }
    }

    /**
     * Horizontal millimetre ruler at height y from x for length pixels; labels count from
     * startMM every 10 mm, downwards when reversed.
     */
    public static void paintScaleX(Graphics g, int startMM, int x, int y, int length, double pixPerMM, Color color, boolean reversed)
    {
        if (pixPerMM <= 0)
            return;
        g.setColor(color);
        int y0 = y - 2;
        g.drawLine(x, y0, x + length, y0);
        for (int k = 0; k * pixPerMM <= length; k++)
        {
            int px = x + (int) (k * pixPerMM);
            int l = k % 10 == 0 ? 6 : k % 5 == 0 ? 4 : 2;
            // Below 2 pixels per mm only the 10 mm ticks are drawn; their labels always are.
            if (pixPerMM >= 2 || k % 10 == 0)
                g.drawLine(px, y0, px, y0 - l);
            if (k % 10 == 0)
                g.drawString(String.valueOf(reversed ? startMM - k : startMM + k), px + 2, y0 - 8);
        }
    }

    /**
     * Vertical millimetre ruler at x from y for length pixels; labels count down from startMM at
     * the top every 10 mm, upwards when reversed.
     */
    public static void paintScaleY(Graphics g, int startMM, int x, int y, int length, double pixPerMM, Color color, boolean reversed)
    {
        if (pixPerMM <= 0)
            return;
        g.setColor(color);
        int x0 = x + 2;
        g.drawLine(x0, y, x0, y + length);
        for (int k = 0; k * pixPerMM <= length; k++)
        {
            int py = y + (int) (k * pixPerMM);
            int l = k % 10 == 0 ? 6 : k % 5 == 0 ? 4 : 2;
            if (pixPerMM >= 2 || k % 10 == 0)
                g.drawLine(x0, py, x0 + l, py);
            if (k % 10 == 0)
                g.drawString(String.valueOf(reversed ? startMM + k : startMM - k), x0 + 8, py + 4);
        }
    }

    /** Sharpens (amount > 0) or blurs (amount < 0) the raw slice values src into dst; 0 copies. */
    public static void sharpenSlice(int amount, int[] src, int[] dst, int width, int height)
    {
        // Copies only the shorter length, so arrays of different sizes don't throw.
        if (amount == 0)
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        else
            SliceSharpen.sharpenSlice(amount, src, dst, width, height);
    }

    /** Sharpens (amount > 0) or blurs (amount < 0) 12 bit grey values src into dst; 0 copies. */
    public static void sharpenSlice(int amount, short[] src, short[] dst, int width, int height)
    {
        if (amount == 0)
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        else
            SliceSharpen.sharpenSlice(amount, src, dst, width, height);
    }

    /**
     * Cut of the triangle (v0, v1, v2) with the plane through p with normal n. Returns 2 and the
     * segment ends in out1 and out2 when the triangle crosses the plane, otherwise 0.
     */
    public static int Intersection(Point3f p, Vector3f n, Point3f v0, Point3f v1, Point3f v2, Point3f out1, Point3f out2)
    {
        Point3f[] v = { v0, v1, v2 };
        float[] d = new float[3];
        // Signed distance of each vertex from the plane, scaled by the length of n.
        for (int i = 0; i < 3; i++)
            d[i] = n.x * (v[i].x - p.x) + n.y * (v[i].y - p.y) + n.z * (v[i].z - p.z);
        Point3f[] out = { out1, out2 };
        int found = 0;
        for (int i = 0; i < 3 && found < 2; i++)
        {
            int j = (i + 1) % 3;
            // An edge whose ends lie on the same side isn't cut; a vertex on the plane counts as
            // the non-negative side. The equality test avoids dividing by zero.
            if ((d[i] < 0) == (d[j] < 0) || d[i] == d[j])
                continue;
            // Fraction of the edge up to the zero crossing; for example, distances 2 and -1 give t
            // = 2/3.
            float t = d[i] / (d[i] - d[j]);
            out[found++].interpolate(v[i], v[j], t);
        }
        // A triangle that touches the plane in one point only, or not at all, gives 0.
        return found == 2 ? 2 : 0;
    }

    /**
     * Paints where the controlled shapes of the renderer (implants and other 3D objects) cut the
     * plane with corner c, axes w and h and normal d, in voxels, onto a width x height image at
     * (xoff, yoff). The renderer is taken from ui when null; hidden[i] true skips shape i.
     */
    public static void paintOverlays(Graphics2D g, int xoff, int yoff, AbstractUI ui, double scale, double pixelSize, Vec3 w, Vec3 h, Vec3 d, Vec3 c,
            int width, int height, int sizeZ, boolean[] hidden, CubeRenderer renderer, boolean all)
    {
        if (renderer == null && ui != null && ui.getRenderingPanel() != null)
            renderer = ui.getRenderingPanel().getCubeRenderer();
        if (renderer == null || renderer.getControlledShapes() == null)
            return;
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(1.5f));
        g.translate(xoff, yoff);
        // k counts every shape, skipped ones too, so hidden[k] matches the shape's place in the
        // renderer's list.
        int k = -1;
        // One cache is shared by all shapes of this paint.
        Shape3DCalculationCache cache = new Shape3DCalculationCache();
        for (ControlledShape3D s : renderer.getControlledShapes())
        {
            k++;
            // Shapes past the end of hidden are shown; without all, only the selected ones are.
            if (s.getShape() == null || (hidden != null && k < hidden.length && hidden[k]) || (!all && !s.isSelected()))
                continue;
            Transform3D tfx = new Transform3D();
            s.getTransform(tfx);
            GeneralPath path = RxMathTools3D.calculateIntersectionPathOfPlaneAndShape(cache, s.getShape(), tfx, scale, w, h, d, c, width, height, sizeZ);
            if (path == null)
                continue;
            g.setColor(s.isSelected() ? Color.YELLOW : Color.GREEN);
            g.draw(path);
        }
        // Undoes the translate, so g is handed back as it came.
        g.translate(-xoff, -yoff);
        g.setStroke(old);
    }

    /** paintOverlays for the axis aligned slice slice of direction dir (depth layers deep). */
    protected void paintOverlays(Graphics2D g, int xoff, int yoff, AbstractUI ui, CubeOrientation orientation, double scale, double pixelSize,
            Object dir, int slice, int depth, int wdir, int hdir, boolean[] hidden, boolean all)
    {
        Vec3 w, h, d, c;
        // For X and Y slices h points to lower z, so the corner c sits at z = m_Height when not
        // mirrored, and the image's top row is the highest z.
        if (dir == CubeOrientation.DIR_X)
        {
            w = new Vec3(0, wdir, 0);
            h = new Vec3(0, 0, -hdir);
            d = new Vec3(1, 0, 0);
            // When mirrored, the corner moves to the far end, so the reversed w still steps into
            // the volume.
            c = new Vec3(slice, wdir < 0 ? m_Width : 0, hdir < 0 ? 0 : m_Height);
        }
        else if (dir == CubeOrientation.DIR_Y)
        {
            w = new Vec3(wdir, 0, 0);
            h = new Vec3(0, 0, -hdir);
            d = new Vec3(0, 1, 0);
            c = new Vec3(wdir < 0 ? m_Width : 0, slice, hdir < 0 ? 0 : m_Height);
        }
        else
        {
            w = new Vec3(wdir, 0, 0);
            h = new Vec3(0, hdir, 0);
            d = new Vec3(0, 0, 1);
            // The Z layer is counted from the other end; for example, depth 300 with slice 0 gives
            // z 299.
            c = new Vec3(wdir < 0 ? m_Width : 0, hdir < 0 ? m_Height : 0, depth - 1 - slice);
        }
        // The image size is in scaled pixels, matching the scale at which the cut paths are drawn.
        paintOverlays(g, xoff, yoff, ui, scale, pixelSize, w, h, d, c, (int) (m_Width * scale), (int) (m_Height * scale), depth, hidden, null, all);
    }
}
