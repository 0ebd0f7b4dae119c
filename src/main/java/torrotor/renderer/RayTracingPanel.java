package torrotor.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import sellemex.tools.Lut;
import sellemex.types.ProFaceImage;

import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractSlicePanel;

/**
 * Panel that ray casts one or more volumes (RayTracerData) into an image and shows it. The camera
 * looks at the centre of the volume from the front (along +y) when pan, tilt and roll are 0: image
 * columns follow voxel x and image rows follow the stored slices, top slice first. One worker per
 * processor traces interleaved rows; RayTracerData does the per-ray work and reads the per-thread
 * scratch, the buffers and the render settings straight from this panel.
 */
public class RayTracingPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** Distance of the viewer from the centre of interest in mm; the cutter plane depth counts from there. */
    private static final double EYE_DISTANCE = 600.0;

    // ---- render settings read by RayTracerData ----
    /** 0 MIP, 1 X-ray, 2 X-ray shaded, 3 combo, 4 shiny, 5 surface. */
    public volatile int m_RendMode = 3;
    /** Samples averaged past the surface (and the x-ray attenuation step), 0..28. */
    public volatile int m_VoxelTraceCount = 0;
    /** Traces at the preview divisor and in coarser steps while the view is being moved. */
    public volatile boolean m_FastRendering = false;
    /** Greater than 0 uses central differences for the surface normals. */
    public volatile int m_Smoothing = 0;
    /** Depth of the cutting plane in the view transform; the plane is active below -390. */
    public volatile double m_Cutter = 0;
    /** Width of the trace buffers; pixel index is row * m_BufImgWidth + column. */
    public volatile int m_BufImgWidth;
    /** One surface normal per traced pixel, or null. */
    public Vector3f[] m_NormalBuf;
    /** Pixels whose surface is the cut face of the cutting plane. */
    public boolean[] m_CutImg;
    /** Pixels that crossed the second threshold. */
    public boolean[] m_AlphaImg;
    /** Per thread ray entry point. */
    public Vector3d[] m_T0;
    /** Per thread search position in voxels. */
    public double[] m_tfPosX, m_tfPosY, m_tfPosZ;
    /** Dialog of an STL import; surfaces keep their density while it is open. */
    public JDialog m_STLImportDialog;

    // ---- flags set by the callers ----
    public volatile boolean m_NeedToTrace = true;
    public volatile boolean m_NeedToDrawSurface = true;
    public volatile boolean m_NeedToUpdateJava3D = false;
    public volatile boolean m_NeedToUpdateGeometry = false;
    public volatile boolean m_NeedToUpdateRulers = false;
    public boolean m_DoPreview = true;
    /** Preview resolution divisor used while rendering fast. */
    public int m_Divisor = 2;
    /** Rendering quality: 0 renders at the preview divisor only, higher values at full size. */
    public int m_RendQual = 2;
    /** Draws the Java 3D scene (implants, nerves, their controls) over the rendering; the MPR client turns it off on Windows. */
    public boolean m_UseJ3DRendering = true;
    public boolean m_IsCephDialog;
    public boolean m_IsCompare = false;
    public boolean m_DoDistanceBlur = false;
    public boolean m_AutoLevels = false;
    /** 0 head light, 2 light from the left. */
    public int m_LightMode = 0;
    /** Nonzero forces the size of the rendered image. */
    public int m_ForcedWidth = 0;
    public int m_ForcedHeight = 0;
    public int m_RendBrightness = 2000;
    public int m_RendContrast = 3000;
    public double m_RendGamma = 1.0;
    /** 12 bit to 12 bit display table. */
    public short[] m_LUT;
    /** 256 entry colour table of the slice views. */
    public int[] m_SliceLUT;
    /** 256 bin histogram of the last rendered grey levels. */
    public int[] m_RenderedHistogram = new int[256];
    /** Traced value of every pixel of the last rendering. */
    public short[] m_GrayBuffer;
    /** Size of one image pixel in mm. */
    public double m_TraceStepLen = 1.0;
    /** The last rendering at panel size. */
    public BufferedImage m_BufImgDbl;

    // ---- landmark balls of the volume import ----
    public int m_BallMode = 0;
    public boolean m_CreateBalls = false;
    public ImportCompareVolumeDialog m_ImportVolumeDialog;
    /** Landmarks placed on the surface, each x, y, z in mm from the volume corner. */
    public LinkedList<double[]> m_BallBackupsCoordsVolumeImport = new LinkedList<double[]>();

    public MouseAdapter m_PanelMouseListener;
    public KeyAdapter m_PanelKeyListener;

    // ---- own state ----
    private final Img3DModule m_Module;
    private final ImageController m_ImageController;
    private final RendererPanelRT m_Parent;
    private J3DPanelRT m_J3DPanel;
    private String m_InstanceId = "";

    private RayTracerData m_Data;
    private short[][] m_DataArray;
    private int m_ImageId = -1;
    private final ArrayList<Volume> m_Volumes = new ArrayList<Volume>();
    private Matrix4d m_CompareTfx;
    private int m_Threshold = 1200;
    private int m_Threshold2 = 0;
    private int m_ThresholdColor = 0xFF0000;
    private double m_ThresholdTransparency = 0.5;
    private boolean m_ThresholdFaint = false;
    private int[] m_PseudoLUT = new int[256];

    private double m_Pan, m_Tilt, m_Roll;
    private double m_Zoom = 1.0;
    private Vector3d m_COI = new Vector3d();
    private boolean m_Perspective = false;
    private boolean m_ShowJava3D = true;
    private boolean m_UpdateJava3D = true;
    private int m_ControlMode = 0;
    private boolean m_AllowControlling = false;
    private boolean m_Quickshot = false;
    private boolean m_ShowSegmentation = false;
    private short[][] m_SegUpper, m_SegLower;
    private Color m_SegUpperColor, m_SegLowerColor;

    // camera of the current trace, centre relative mm
    private final Vector3d m_Dir = new Vector3d(), m_Right = new Vector3d(), m_Up = new Vector3d();
    private final Vector3d m_Centre = new Vector3d();
    private double m_Step;
    private int m_TraceW, m_TraceH;
    private final Matrix4d m_ViewTfx = new Matrix4d();
    private final Vector4d m_Eye = new Vector4d();
    /** Per pixel: 0 for the main volume, k for the k-th added volume. */
    private int[] m_Owner;
    private double[] m_HitBuf;
    private BufferedImage m_TraceImg;

    private Thread[] m_WorkerThreads;
    private Worker[] m_Workers;
    private Point m_LastMouse;

    /** One volume beside the first (compare) with its placement. */
    private static class Volume
    {
        /**
         * Each added volume keeps its own data, placement and 256 entry colour table.
         */
        RayTracerData data;
        int id;
        Matrix4d tfx;
        boolean visible = true;
        int[] pseudo = new int[256];
    }

    /**
     * @param module the 3D module or null
     * @param controller the image controller (view angles and scale) or null
     * @param cubeRenderer the Java 3D renderer whose scene is drawn over the rendering, or null
     * @param isCephDialog true inside the virtual ceph dialog (adds the profile plane)
     * @param parent the renderer panel holding this panel, or null
     */
    public RayTracingPanel(Img3DModule module, ImageController controller, CubeRenderer cubeRenderer, boolean isCephDialog, RendererPanelRT parent)
    {
        m_Module = module;
        m_ImageController = controller;
        m_Parent = parent;
        m_IsCephDialog = isCephDialog;
        setBackground(Color.BLACK);
        if (cubeRenderer != null)
            m_J3DPanel = new J3DPanelRT(cubeRenderer, this);
        m_PanelMouseListener = new PanelMouse();
        addMouseListener(m_PanelMouseListener);
        addMouseMotionListener(m_PanelMouseListener);
        addMouseWheelListener(m_PanelMouseListener);
        // Each arrow key press turns the view by 5 mouse pixels' worth, 2.5 degrees.
        m_PanelKeyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_LEFT)
                    rotate(-5, 0);
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                    rotate(5, 0);
                else if (e.getKeyCode() == KeyEvent.VK_UP)
                    rotate(0, -5);
                else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                    rotate(0, 5);
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                // Only ends fast rendering when no drag is in progress, then retraces at full
                // quality.
                if (m_FastRendering && m_LastMouse == null)
                {
                    m_FastRendering = false;
                    m_NeedToTrace = true;
                    repaint();
                }
            }
        };
        addKeyListener(m_PanelKeyListener);
    }

    // ------------------------------------------------------------------ data

    /** Loads the main volume; the pseudo colours fill the colour table. */
    public void init(int imageId, short[][] data, int dimx, int dimy, int dimz, double rx, double ry, double rz,
            Point2D[] pseudoPoints, Color[] pseudoColors, boolean newImage)
    {
        // Added volumes survive a reload of the same array; a new image or different data drops
        // them.
        if (newImage || data != m_DataArray)
            m_Volumes.clear();
        m_DataArray = data;
        m_ImageId = imageId;
        // A new RayTracerData per call; the panel's thresholds are copied in before it is traced.
        m_Data = new RayTracerData(imageId, this, data, dimx, dimy, dimz, rx, ry, rz);
        applyThresholds(m_Data);
        updatePseudoLUT(0, pseudoPoints, pseudoColors);
        // Keeps the Java 3D volume-of-interest box in step with the new volume.
        if (m_J3DPanel != null && m_J3DPanel.getVOIShape() != null)
            m_J3DPanel.getVOIShape().setGeometry(m_Data.getVOIShapeGeometry());
        m_NeedToTrace = true;
    }

    /** Loads the main volume without an image id. */
    public void init(short[][] data, int dimx, int dimy, int dimz, double rx, double ry, double rz, Point2D[] pseudoPoints, Color[] pseudoColors)
    {
        init(-1, data, dimx, dimy, dimz, rx, ry, rz, pseudoPoints, pseudoColors, true);
    }

    /** Loads the main volume with its surface threshold. */
    public void init(int imageId, short[][] data, int dimx, int dimy, int dimz, double rx, double ry, double rz,
            Point2D[] pseudoPoints, Color[] pseudoColors, int threshold, boolean newImage)
    {
        m_Threshold = threshold;
        init(imageId, data, dimx, dimy, dimz, rx, ry, rz, pseudoPoints, pseudoColors, newImage);
    }

    /** Adds a volume placed by tfx (its mm frame centred to the main one's) with its own colours. */
    public void addVolume(short[][] data, int dimx, int dimy, int dimz, double rx, double ry, double rz,
            Point2D[] pseudoPoints, Color[] pseudoColors, Matrix4d tfx, int imageID)
    {
        Volume v = new Volume();
        v.data = new RayTracerData(imageID, this, data, dimx, dimy, dimz, rx, ry, rz);
        v.id = imageID;
        // Copies the matrix, so later changes by the caller do not move the volume.
        v.tfx = tfx == null ? identity() : new Matrix4d(tfx);
        Lut.calculatePseudoLUT(v.pseudo, pseudoPoints, pseudoColors);
        applyThresholds(v.data);
        // Removing first keeps image ids unique among the added volumes, so adding again replaces.
        removeVolume(imageID);
        m_Volumes.add(v);
        m_NeedToTrace = true;
    }

    public void removeVolume(int cubeID)
    {
        // Removes every volume with that id.
        m_Volumes.removeIf(v -> v.id == cubeID);
        m_NeedToTrace = true;
    }

    public void setVolumeVisibility(int cubeId, boolean visible)
    {
        // The main volume's visibility lives in its RayTracerData; added volumes keep theirs in
        // Volume.
        if (m_Data != null && m_ImageId == cubeId)
            m_Data.m_VolumeVisible = visible;
        for (Volume v : m_Volumes)
            if (v.id == cubeId)
                v.visible = visible;
        m_NeedToTrace = true;
    }

    /** Extra placement applied to every added volume. */
    public void setCompareTransform(Matrix4d tfx)
    {
        m_CompareTfx = tfx == null ? null : new Matrix4d(tfx);
        m_NeedToTrace = true;
    }

    public void setIsCompare(boolean compare)
    {
        m_IsCompare = compare;
        m_NeedToTrace = true;
    }

    /** Segmentation masks (nonzero voxels) of the upper and lower jaw with their colours; shows them. */
    public void addSegmentedVolume(short[][] upper, short[][] lower, Color upperColor, Color lowerColor)
    {
        m_SegUpper = upper;
        m_SegLower = lower;
        m_SegUpperColor = upperColor;
        m_SegLowerColor = lowerColor;
        m_ShowSegmentation = true;
        m_NeedToDrawSurface = true;
    }

    public void setShowSegmentation(boolean show)
    {
        m_ShowSegmentation = show;
        m_NeedToDrawSurface = true;
    }

    public short[][] getData()
    {
        return m_DataArray;
    }

    /** Forgets the volumes and the rendering. */
    public void resetData()
    {
        // Keeps threads and buffers; only the data is forgotten and the next paint retraces.
        m_Data = null;
        m_DataArray = null;
        m_Volumes.clear();
        m_BallBackupsCoordsVolumeImport.clear();
        m_GrayBuffer = null;
        m_NeedToTrace = true;
    }

    /** Frees the volumes and every buffer and ends the worker threads. */
    public void clearBuffers()
    {
        // Data buffers are released before resetData drops the references to them.
        if (m_Data != null)
            m_Data.clearDataBuffers();
        for (Volume v : m_Volumes)
            v.data.clearDataBuffers();
        resetData();
        m_NormalBuf = null;
        m_CutImg = null;
        m_AlphaImg = null;
        m_HitBuf = null;
        m_Owner = null;
        m_TraceImg = null;
        m_BufImgDbl = null;
        // Interrupts end the workers; with m_Workers null, the next trace starts new ones.
        if (m_WorkerThreads != null)
            for (Thread t : m_WorkerThreads)
                if (t != null)
                    t.interrupt();
        m_WorkerThreads = null;
        m_Workers = null;
    }

    public void setCrop(int minx, int maxx, int miny, int maxy, int minz, int maxz)
    {
        // Retraces only when setCrop reports a change.
        if (m_Data != null && m_Data.setCrop(minx, maxx, miny, maxy, minz, maxz))
            m_NeedToTrace = true;
    }

    /** minX, maxX, minY, maxY, minZ, maxZ in voxels, or null without a volume. */
    public int[] getCrop()
    {
        return m_Data == null ? null : m_Data.getCrop();
    }

    // ------------------------------------------------------------------ thresholds and tables

    private void applyThresholds(RayTracerData d)
    {
        // RayTracerData keeps its own copies, so every threshold change must be pushed to each
        // volume again.
        d.m_Threshold = m_Threshold;
        d.m_Threshold2 = m_Threshold2;
        d.m_ThresholdColor = m_ThresholdColor;
        d.m_ThresholdTransparency = m_ThresholdTransparency;
        d.m_ThresholdFaint = m_ThresholdFaint;
    }

    private void applyThresholds()
    {
        if (m_Data != null)
            applyThresholds(m_Data);
        for (Volume v : m_Volumes)
            applyThresholds(v.data);
    }

    public int getThreshold()
    {
        return m_Threshold;
    }

    public void setThreshold(int threshold)
    {
        m_Threshold = threshold;
        applyThresholds();
        m_NeedToTrace = true;
    }

    /** New surface threshold from a slider; isPanThresh comes from the panoramic view. */
    public void updateThreshold(int threshold, boolean isPanThresh)
    {
        setThreshold(threshold);
        // The panoramic caller repaints on its own.
        if (!isPanThresh)
            repaint();
    }

    public int getThreshold2()
    {
        return m_Threshold2;
    }

    /** Second (lower) threshold whose crossing is tinted; 0 turns it off. */
    public void setThreshold2(int threshold)
    {
        m_Threshold2 = threshold;
        applyThresholds();
        m_NeedToTrace = true;
    }

    public void setThresholdColor(int rgb)
    {
        m_ThresholdColor = rgb;
        applyThresholds();
        // Colour, transparency and faintness only affect colouring, so the traced values are
        // reused.
        m_NeedToDrawSurface = true;
    }

    public void setThresholdTransparency(double transparency)
    {
        m_ThresholdTransparency = transparency;
        applyThresholds();
        m_NeedToDrawSurface = true;
    }

    public boolean getThresholdFaint()
    {
        return m_ThresholdFaint;
    }

    public void setThresholdFaint(boolean faint)
    {
        m_ThresholdFaint = faint;
        applyThresholds();
        m_NeedToDrawSurface = true;
    }

    /** false makes the next rendering rebuild the coarse grids, as after a change of the voxels. */
    public void setThresholdMarked(boolean marked)
    {
        if (m_Data != null)
            m_Data.m_ThresholdMarked = marked;
        for (Volume v : m_Volumes)
            v.data.m_ThresholdMarked = marked;
        // Setting it true never forces a retrace.
        if (!marked)
            m_NeedToTrace = true;
    }

    public int[] getPseudoLUT()
    {
        return m_PseudoLUT;
    }

    /** Rebuilds the colour table from its nodes; mode is the caller's view mode. */
    public void updatePseudoLUT(int mode, Point2D[] pseudoPoints, Color[] pseudoColors)
    {
        // Falls back to a grey ramp when no table can be built: entry i is opaque grey i, e.g. 128
        // gives 0xFF808080.
        if (!Lut.calculatePseudoLUT(m_PseudoLUT, pseudoPoints, pseudoColors))
            for (int i = 0; i < 256; i++)
                m_PseudoLUT[i] = 0xFF000000 | (i << 16) | (i << 8) | i;
        m_NeedToDrawSurface = true;
    }

    public int getRendMode()
    {
        return m_RendMode;
    }

    public void setRendMode(int mode)
    {
        m_RendMode = mode;
        m_NeedToTrace = true;
    }

    public int getVoxelTraceCount()
    {
        return m_VoxelTraceCount;
    }

    public void setVoxelTraceCount(int count)
    {
        m_VoxelTraceCount = count;
        m_NeedToTrace = true;
    }

    public void setLightMode(boolean left)
    {
        m_LightMode = left ? 2 : 0;
        m_NeedToTrace = true;
    }

    public void setSmoothing(boolean smooth)
    {
        m_Smoothing = smooth ? 1 : 0;
        m_NeedToTrace = true;
    }

    public void setDistanceBlur(boolean blur)
    {
        m_DoDistanceBlur = blur;
        m_NeedToDrawSurface = true;
    }

    public void setAutoLevels(boolean autoLevels)
    {
        m_AutoLevels = autoLevels;
        m_NeedToDrawSurface = true;
    }

    // ------------------------------------------------------------------ view

    public void setPan(double pan)
    {
        // Unlike the mouse rotation, the view setters set no redraw flag; callers request the
        // trace.
        m_Pan = pan;
    }

    public void setTilt(double tilt)
    {
        m_Tilt = tilt;
    }

    public void setRoll(double roll)
    {
        m_Roll = roll;
    }

    /** 1 fits the front face of the volume to the image. */
    public void setZoom(double zoom)
    {
        // Zero or negative zoom is ignored, which keeps the mm per pixel step finite and positive.
        if (zoom > 0)
            m_Zoom = zoom;
    }

    /** Centre of interest as a shift from the volume centre in mm. */
    public void setCOI(Vector3d coi)
    {
        // Null means the volume centre; the vector is copied.
        m_COI = coi == null ? new Vector3d() : new Vector3d(coi);
    }

    public void setCutterPlaneDist(double dist)
    {
        m_Cutter = dist;
    }

    public void showPerspective(boolean perspective)
    {
        m_Perspective = perspective;
        // The Java 3D overlay uses the same projection as the ray casting.
        if (m_J3DPanel != null)
            m_J3DPanel.setProjection(!perspective);
    }

    public void setSwingControlMode()
    {
        // Modes: 0 swing, 1 object, 2 world, 3 camera; in object mode with controlling allowed,
        // drags do not turn the view.
        m_ControlMode = 0;
    }

    public void setObjectControlMode()
    {
        m_ControlMode = 1;
    }

    public void setWorldControlMode()
    {
        m_ControlMode = 2;
    }

    public void setCameraControlMode()
    {
        m_ControlMode = 3;
    }

    public void setAllowControlling(boolean allow)
    {
        m_AllowControlling = allow;
    }

    /** While on, the view renders as a quick preview only. */
    public void onQuickshot(boolean show)
    {
        m_Quickshot = show;
        m_NeedToTrace = true;
    }

    // ------------------------------------------------------------------ Java 3D overlay

    public J3DPanelRT get3DPanel()
    {
        return m_J3DPanel;
    }

    public void setShowJava3D(boolean show)
    {
        m_ShowJava3D = show;
    }

    public boolean showAnnotationOverlay()
    {
        return m_ShowJava3D;
    }

    public void setUpdateJava3D(boolean update)
    {
        m_UpdateJava3D = update;
    }

    public void setUpdateRulers(boolean update)
    {
        m_NeedToUpdateRulers = update;
    }

    public void setShowVBox(boolean show)
    {
        if (m_J3DPanel != null)
            m_J3DPanel.setShowVBox(show);
    }

    public void setShowProfile(boolean show)
    {
        if (m_J3DPanel != null)
            m_J3DPanel.setShowProfile(show);
    }

    public void setIsCephDialog(boolean ceph)
    {
        m_IsCephDialog = ceph;
    }

    public void setInstanceId(String id)
    {
        m_InstanceId = id;
    }

    /** Puts the Java 3D camera where the ray camera is (volume corner at the origin) and repaints. */
    public void updateJava3D()
    {
        if (m_J3DPanel != null && m_Data != null)
        {
            // At least one pixel each way, since setupCamera divides the volume size by width and
            // height.
            setupCamera(Math.max(1, getWidth()), Math.max(1, getHeight()));
            // The Java 3D scene has the volume corner at the origin, so the centre relative
            // position is shifted by the limits.
            Point3d coi = new Point3d(m_Centre.x + m_Data.m_XLimit, m_Centre.y + m_Data.m_YLimit, m_Centre.z + m_Data.m_ZLimit);
            Point3d eye = new Point3d(coi);
            // The eye sits EYE_DISTANCE in front of the centre, as in the ray camera.
            eye.scaleAdd(-EYE_DISTANCE, m_Dir, eye);
            m_J3DPanel.setEye(eye);
            m_J3DPanel.setCOI(coi);
            m_J3DPanel.setUp(new Vector3d(m_Up));
            m_J3DPanel.setFrontClipDistance(EYE_DISTANCE / 2);
            m_J3DPanel.updateView();
        }
        m_NeedToUpdateJava3D = false;
        repaint();
    }

    public Thread[] getWorkerThreads()
    {
        // Empty arrays rather than null before the first trace.
        return m_WorkerThreads == null ? new Thread[0] : m_WorkerThreads;
    }

    public Worker[] getWorkers()
    {
        return m_Workers == null ? new Worker[0] : m_Workers;
    }

    // ------------------------------------------------------------------ mouse

    private class PanelMouse extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // Focus lets the arrow keys reach the key listener.
            requestFocusInWindow();
            handleMPRMousePress(new UserActionAdapter(e), false);
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            handleMPRMouseDrag(new UserActionAdapter(e), m_LastMouse);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // A drag is over; a fast preview made during it is replaced by a full quality trace.
            m_LastMouse = null;
            if (m_FastRendering)
            {
                m_FastRendering = false;
                m_NeedToTrace = true;
                repaint();
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            // Negative wheel rotation (away from the user) zooms in.
            handleMPRMouseZoom(e.getWheelRotation() < 0);
        }
    }

    /** A press starts a rotation; in ball mode it places a landmark on the surface under the point. */
    public void handleMPRMousePress(UserActionAdapter action, boolean repaintNow)
    {
        // The press point is the start of the next drag.
        m_LastMouse = action.getPoint();
        // Only a press without the right button places a landmark.
        if (m_BallMode == 1 && m_CreateBalls && !action.isRightDown())
        {
            double[] hit = pick(action.getX(), action.getY());
            if (hit != null)
            {
                m_BallBackupsCoordsVolumeImport.add(hit);
                m_NeedToDrawSurface = true;
            }
        }
        if (repaintNow)
            repaint();
    }

    /** A drag from prev rotates the view (pan horizontally, tilt vertically). */
    public void handleMPRMouseDrag(UserActionAdapter action, Point prev)
    {
        Point p = action.getPoint();
        // Without a known previous point, the move is zero.
        if (prev == null)
            prev = m_LastMouse == null ? p : m_LastMouse;
        m_LastMouse = p;
        // In object mode with controlling allowed, the drag is left to the Java 3D controls.
        if (m_ControlMode == 1 && m_AllowControlling)
            return;
        rotate(p.x - prev.x, p.y - prev.y);
    }

    public void handleMPRMouseZoom(boolean zoomIn)
    {
        // Each wheel step is 10 %; one step in and one out return to the same zoom up to rounding.
        m_Zoom = zoomIn ? m_Zoom * 1.1 : m_Zoom / 1.1;
        if (m_ImageController != null)
            m_ImageController.setRendScale(m_Zoom);
        m_NeedToTrace = true;
        repaint();
    }

    /** Degrees per pixel of mouse movement is 0.5. */
    private void rotate(int dx, int dy)
    {
        m_Pan += Math.toRadians(dx * 0.5);
        m_Tilt += Math.toRadians(dy * 0.5);
        if (m_ImageController != null)
        {
            m_ImageController.setRendRotation(m_Pan);
            m_ImageController.setRendTilt(m_Tilt);
        }
        // Fast rendering lasts until the mouse or key is released.
        m_FastRendering = true;
        m_NeedToTrace = true;
        m_NeedToUpdateJava3D = true;
        repaint();
    }

    /** Removes the last landmark. */
    public void revertBall()
    {
        if (!m_BallBackupsCoordsVolumeImport.isEmpty())
            m_BallBackupsCoordsVolumeImport.removeLast();
        m_NeedToDrawSurface = true;
        repaint();
    }

    /** Surface point under a panel point, x, y, z in mm from the volume corner, or null. */
    private double[] pick(int px, int py)
    {
        if (m_Data == null || getWidth() <= 0 || getHeight() <= 0)
            return null;
        int w = getWidth(), h = getHeight();
        // Picks in panel pixels at full size, independent of the preview divisor.
        setupCamera(w, h);
        prepareBuffers(w, h);
        prepareData(m_Data);
        double[] rayhit = new double[3];
        Vector3d origin = new Vector3d(), dir = new Vector3d();
        rayFor(py, px, origin, dir);
        int save = m_RendMode;
        // Surface mode makes trace report the surface hit whatever mode is shown; the mode is
        // restored right after.
        m_RendMode = 5;
        // Uses the per-thread scratch of thread 0.
        short v = m_Data.trace(0, origin, dir, py, px, m_ViewTfx, m_Eye, rayhit, null);
        m_RendMode = save;
        if (v <= 0)
            return null;
        // rayhit holds (y, z, x); the landmark is stored as x, y, z.
        return new double[] { rayhit[2], rayhit[0], rayhit[1] };
    }

    // ------------------------------------------------------------------ tracing

    /** Sets the camera basis for a w x h image from pan, tilt, roll, zoom and the centre of interest. */
    private void setupCamera(int w, int h)
    {
        // Roll turns about the view axis first, then tilt about x, then pan about z: Rz(pan) *
        // Rx(tilt) * Ry(roll).
        Matrix4d rot = new Matrix4d();
        rot.rotZ(m_Pan);
        Matrix4d t = new Matrix4d();
        t.rotX(m_Tilt);
        rot.mul(t);
        t.rotY(m_Roll);
        rot.mul(t);
        // Unrotated camera: looking along +y, right is +x, up is +z.
        m_Dir.set(0, 1, 0);
        m_Right.set(1, 0, 0);
        m_Up.set(0, 0, 1);
        rot.transform(m_Dir);
        rot.transform(m_Right);
        rot.transform(m_Up);
        m_Centre.set(m_COI);
        double rx = 1, rz = 1;
        if (m_Data != null)
        {
            rx = m_Data.m_RealSizeX;
            rz = m_Data.m_RealSizeZ;
        }
        // Fits the front face (x by z) into the image at zoom 1. Example: 150 x 100 mm in 300 x
        // 300 pixels gives max(0.5, 0.33) = 0.5 mm per pixel.
        m_Step = Math.max(rx / w, rz / h) / m_Zoom;
        m_TraceStepLen = m_Step;
        // row 0 of the view transform gives the depth towards the viewer, counted from the eye
        m_ViewTfx.setIdentity();
        // Depth is -EYE_DISTANCE at the centre and grows towards the viewer: a point 100 mm nearer
        // the eye is at -500.
        m_ViewTfx.setRow(0, -m_Dir.x, -m_Dir.y, -m_Dir.z, -EYE_DISTANCE + m_Dir.dot(m_Centre));
        m_ViewTfx.setRow(1, m_Right.x, m_Right.y, m_Right.z, 0);
        m_ViewTfx.setRow(2, m_Up.x, m_Up.y, m_Up.z, 0);
        // w = 1 makes the eye a point, not a direction.
        m_Eye.set(m_Centre.x - m_Dir.x * EYE_DISTANCE, m_Centre.y - m_Dir.y * EYE_DISTANCE, m_Centre.z - m_Dir.z * EYE_DISTANCE, 1);
    }

    /**
     * Ray of pixel (row, col) of the trace image, centre relative mm. In the front view column c
     * runs through voxel x = c and row r through stored slice r.
     */
    private void rayFor(int row, int col, Vector3d origin, Vector3d dir)
    {
        // Column offset from the image centre; with integer halves, width 4 gives offsets -2..1
        // and width 5 gives -2..2.
        double sx = (col - m_TraceW / 2) * m_Step;
        // Row 0 is at the top: height 4 gives rows 0..3 at 1, 0, -1, -2 steps.
        double sy = (m_TraceH / 2 - 1 - row) * m_Step;
        origin.set(m_Centre);
        origin.scaleAdd(sx, m_Right, origin);
        origin.scaleAdd(sy, m_Up, origin);
        if (m_Perspective)
        {
            Vector3d eye = new Vector3d(m_Eye.x, m_Eye.y, m_Eye.z);
            // Perspective rays all start at the eye and pass through the pixel on the plane
            // through the centre.
            dir.sub(origin, eye);
            dir.normalize();
            origin.set(eye);
        }
        else
        {
            dir.set(m_Dir);
            // Parallel rays start EYE_DISTANCE before the image plane, in front of the volume.
            origin.scaleAdd(-EYE_DISTANCE, m_Dir, origin);
        }
    }

    private void prepareBuffers(int w, int h)
    {
        int n = w * h;
        m_TraceW = w;
        m_TraceH = h;
        m_BufImgWidth = w;
        // Buffers are reallocated only when the pixel count changes; a new width with the same
        // count keeps them.
        if (m_GrayBuffer == null || m_GrayBuffer.length != n)
        {
            m_GrayBuffer = new short[n];
            m_NormalBuf = new Vector3f[n];
            for (int i = 0; i < n; i++)
                m_NormalBuf[i] = new Vector3f();
            m_CutImg = new boolean[n];
            m_AlphaImg = new boolean[n];
            // Three hit coordinates per pixel.
            m_HitBuf = new double[n * 3];
            m_Owner = new int[n];
        }
        // Per-thread scratch follows the processor count; a changed count also makes startWorkers
        // build new workers.
        int threads = Runtime.getRuntime().availableProcessors();
        if (m_T0 == null || m_T0.length != threads)
        {
            m_T0 = new Vector3d[threads];
            for (int i = 0; i < threads; i++)
                m_T0[i] = new Vector3d();
            m_tfPosX = new double[threads];
            m_tfPosY = new double[threads];
            m_tfPosZ = new double[threads];
        }
    }

    private void prepareData(RayTracerData d)
    {
        applyThresholds(d);
        // markThreshold rebuilds the coarse grids only when not marked, and always the bounds
        d.markThreshold();
    }

    /**
     * Ray-box test (slabs). On a hit, coord receives the entry point, or the origin when it lies
     * inside the box.
     */
    public boolean hitBoundingBox(int thread, double[] minB, double[] maxB, Vector3d origin, Vector3d dir, Vector3d coord)
    {
        double[] o = { origin.x, origin.y, origin.z };
        double[] d = { dir.x, dir.y, dir.z };
        // tNear starts at 0, so a box behind the origin misses and an origin inside the box is its
        // own entry point.
        double tNear = 0, tFar = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++)
        {
            // A ray parallel to a slab hits only if the origin lies between its planes.
            if (d[i] == 0)
            {
                if (o[i] < minB[i] || o[i] > maxB[i])
                    return false;
                continue;
            }
            double t1 = (minB[i] - o[i]) / d[i];
            double t2 = (maxB[i] - o[i]) / d[i];
            // A negative direction component reverses entry and exit.
            if (t1 > t2)
            {
                double s = t1;
                t1 = t2;
                t2 = s;
            }
            if (t1 > tNear)
                tNear = t1;
            if (t2 < tFar)
                tFar = t2;
            // Empty interval: the ray misses; just touching an edge or corner counts as a hit.
            if (tNear > tFar)
                return false;
        }
        coord.set(o[0] + d[0] * tNear, o[1] + d[1] * tNear, o[2] + d[2] * tNear);
        return true;
    }

    /** Work of one worker: every row congruent to its number. Called through Worker. */
    public void traceRows(int thread)
    {
        int threads = m_Workers.length;
        Vector3d origin = new Vector3d(), dir = new Vector3d();
        Vector3d o2 = new Vector3d(), d2 = new Vector3d();
        double[] rayhit = new double[3];
        double[] rayhit2 = new double[3];
        double[] dark = new double[3];
        // Rows are interleaved: with 4 workers, worker 1 takes rows 1, 5, 9; the rows are
        // disjoint, so the pixel buffers need no locking.
        for (int row = thread; row < m_TraceH; row += threads)
        {
            for (int col = 0; col < m_TraceW; col++)
            {
                int idx = row * m_TraceW + col;
                // Cleared before tracing so nothing of the previous rendering remains in this
                // pixel.
                m_CutImg[idx] = false;
                m_AlphaImg[idx] = false;
                m_NormalBuf[idx].set(0, 0, 0);
                rayFor(row, col, origin, dir);
                short v = 0;
                double depth = Double.MAX_VALUE;
                // NaN marks a pixel with no hit position.
                rayhit[0] = rayhit[1] = rayhit[2] = Double.NaN;
                if (m_Data != null && m_Data.m_VolumeVisible)
                {
                    v = m_Data.trace(thread, origin, dir, row, col, m_ViewTfx, m_Eye, rayhit, dark);
                    if (v > 0 && !Double.isNaN(rayhit[2]))
                        depth = depth(m_Data, rayhit, origin);
                }
                int who = 0;
                for (int k = 0; k < m_Volumes.size(); k++)
                {
                    Volume vol = m_Volumes.get(k);
                    if (!vol.visible)
                        continue;
                    // The inverse placement brings the ray into the added volume's frame;
                    // transform on a Vector3d ignores the translation, as a direction should.
                    Matrix4d inv = placement(vol);
                    inv.invert();
                    o2.set(origin);
                    d2.set(dir);
                    Point3d p = new Point3d(o2);
                    inv.transform(p);
                    o2.set(p);
                    inv.transform(d2);
                    rayhit2[0] = rayhit2[1] = rayhit2[2] = Double.NaN;
                    short v2 = vol.data.trace(thread, o2, d2, row, col, m_ViewTfx, m_Eye, rayhit2, null);
                    if (v2 <= 0)
                        continue;
                    double dd = Double.isNaN(rayhit2[2]) ? Double.MAX_VALUE : depth(vol.data, rayhit2, o2);
                    // MIP keeps the brightest value; every other mode keeps the nearest hit.
                    if (m_RendMode == 0 ? v2 > v : dd < depth)
                    {
                        v = v2;
                        depth = dd;
                        who = k + 1;
                        System.arraycopy(rayhit2, 0, rayhit, 0, 3);
                    }
                }
                m_GrayBuffer[idx] = v;
                // Stored as x, y, z, reordered from the (y, z, x) of rayhit.
                m_HitBuf[idx * 3] = rayhit[2];
                m_HitBuf[idx * 3 + 1] = rayhit[0];
                m_HitBuf[idx * 3 + 2] = rayhit[1];
                m_Owner[idx] = who;
            }
        }
    }

    private Matrix4d placement(Volume vol)
    {
        // The volume's own placement applies first, the compare transform after it.
        Matrix4d m = new Matrix4d(vol.tfx);
        if (m_CompareTfx != null)
        {
            Matrix4d c = new Matrix4d(m_CompareTfx);
            c.mul(m);
            m = c;
        }
        return m;
    }

    /** Distance from origin to a hit given as (y, z, x) mm from the volume corner. */
    private static double depth(RayTracerData d, double[] rayhit, Vector3d origin)
    {
        // Hits are relative to the volume corner; subtracting the limits makes them centre
        // relative like origin.
        double x = rayhit[2] - d.m_XLimit - origin.x;
        double y = rayhit[0] - d.m_YLimit - origin.y;
        double z = rayhit[1] - d.m_ZLimit - origin.z;
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static Matrix4d identity()
    {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        return m;
    }

    /** Traces the whole w x h image with the workers and waits for them. */
    private void trace(int w, int h)
    {
        setupCamera(w, h);
        prepareBuffers(w, h);
        if (m_Data != null)
            prepareData(m_Data);
        for (Volume v : m_Volumes)
            prepareData(v.data);
        startWorkers();
        // All workers are started before waiting on any, so they run in parallel.
        for (Worker wk : m_Workers)
            wk.startWork();
        for (Worker wk : m_Workers)
        {
            try
            {
                wk.waitUntilFinished();
            }
            catch (InterruptedException e)
            {
                // Returns with m_NeedToTrace still set, so the next paint traces again.
                Thread.currentThread().interrupt();
                return;
            }
        }
        m_NeedToTrace = false;
        m_NeedToDrawSurface = true;
    }

    private void startWorkers()
    {
        int n = m_T0.length;
        // Workers are kept while the thread count is unchanged.
        if (m_Workers != null && m_Workers.length == n)
            return;
        try
        {
            // The workers call traceRows by reflection, which is why it is public.
            Method work = RayTracingPanel.class.getMethod("traceRows", int.class);
            m_Workers = new Worker[n];
            m_WorkerThreads = new Thread[n];
            for (int i = 0; i < n; i++)
            {
                m_Workers[i] = new Worker(i, work, this);
                m_WorkerThreads[i] = new Thread(m_Workers[i], "RayTracingPanel " + m_InstanceId + " " + i);
                // Daemon threads do not keep the JVM running.
                m_WorkerThreads[i].setDaemon(true);
                m_WorkerThreads[i].start();
            }
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ colouring

    /** Turns the traced values into colours: LUT and colour table, shaded by the normal on surfaces. */
    private void drawSurface()
    {
        int n = m_TraceW * m_TraceH;
        if (m_TraceImg == null || m_TraceImg.getWidth() != m_TraceW || m_TraceImg.getHeight() != m_TraceH)
            m_TraceImg = new BufferedImage(m_TraceW, m_TraceH, BufferedImage.TYPE_INT_ARGB);
        int[] out = ((DataBufferInt) m_TraceImg.getRaster().getDataBuffer()).getData();
        int[] hist = new int[256];
        // Head light is -dir (towards the viewer); mode 2 adds -right, so the light comes in
        // diagonally from the left.
        Vector3f light = m_LightMode == 2 ? new Vector3f((float) -m_Right.x, (float) -m_Right.y, (float) -m_Right.z)
                : new Vector3f(0, 0, 0);
        light.scaleAdd(1f, new Vector3f((float) -m_Dir.x, (float) -m_Dir.y, (float) -m_Dir.z), light);
        light.normalize();
        for (int i = 0; i < n; i++)
        {
            int v = m_GrayBuffer[i];
            if (v <= 0)
            {
                // No value: opaque black, counted in bin 0.
                out[i] = 0xFF000000;
                hist[0]++;
                continue;
            }
            if (v > 4095)
                v = 4095;
            // The LUT output is 12 bit; shifting by 4 gives 8 bit, e.g. 4095 becomes 255.
            int g = (m_LUT != null && v < m_LUT.length ? m_LUT[v] : v) >> 4;
            g = Math.max(0, Math.min(255, g));
            int[] table = m_Owner[i] > 0 && m_Owner[i] <= m_Volumes.size() ? m_Volumes.get(m_Owner[i] - 1).pseudo : m_PseudoLUT;
            // Modes 3 and up colour by the value above the threshold, from 128 upwards. Example:
            // threshold 1200 gives 128 at 1200 and reaches 255 near 2640.
            int c = m_RendMode >= 3 ? table[Math.max(0, Math.min(255, (v - m_Threshold) * 255 / Math.max(1, 4095 - m_Threshold) + 128))] : table[g];
            double shade = 1.0;
            if (m_RendMode >= 3)
            {
                Vector3f nrm = m_NormalBuf[i];
                // The absolute value lights surfaces facing either way; a pixel without a normal
                // is fully lit.
                double lambert = nrm.lengthSquared() > 0 ? Math.abs(nrm.dot(light)) : 1.0;
                // 0.25 ambient keeps surfaces turned away from the light visible.
                shade = 0.25 + 0.75 * lambert;
                if (m_RendMode == 4)
                    shade += Math.pow(lambert, 20) * 0.5;
                // Combo mode scales shading by the grey level, between 0.5 and 1.
                if (m_RendMode == 3)
                    shade *= g / 255.0 * 0.5 + 0.5;
            }
            // Shiny mode can push shade to 1.5, hence the clamp.
            int r = (int) Math.min(255, ((c >> 16) & 0xFF) * shade);
            int gg = (int) Math.min(255, ((c >> 8) & 0xFF) * shade);
            int b = (int) Math.min(255, (c & 0xFF) * shade);
            if (m_AlphaImg[i])
            {
                // a weights the rendering against the tint: transparency 0.5 gives 50/50, or 25/75
                // when faint.
                double a = m_ThresholdFaint ? m_ThresholdTransparency / 2 : m_ThresholdTransparency;
                r = (int) (r * a + ((m_ThresholdColor >> 16) & 0xFF) * (1 - a));
                gg = (int) (gg * a + ((m_ThresholdColor >> 8) & 0xFF) * (1 - a));
                b = (int) (b * a + (m_ThresholdColor & 0xFF) * (1 - a));
            }
            if (m_ShowSegmentation)
            {
                Color seg = segmentColor(i);
                if (seg != null)
                {
                    // The segmentation colour is blended half and half.
                    r = (r + seg.getRed()) / 2;
                    gg = (gg + seg.getGreen()) / 2;
                    b = (b + seg.getBlue()) / 2;
                }
            }
            out[i] = 0xFF000000 | (r << 16) | (gg << 8) | b;
            // Luminance with weights 0.30, 0.59, 0.11; white gives 255, so the bin always exists.
            hist[(r * 30 + gg * 59 + b * 11) / 100]++;
        }
        if (m_AutoLevels)
            autoLevels(out, hist, n);
        m_RenderedHistogram = hist;
        m_NeedToDrawSurface = false;
    }

    private Color segmentColor(int i)
    {
        // Only pixels of the main volume with a recorded hit can be in a mask.
        if (m_Data == null || m_Owner[i] != 0 || Double.isNaN(m_HitBuf[i * 3]))
            return null;
        int x = (int) (m_HitBuf[i * 3] * m_Data.m_ScaleX);
        int y = (int) (m_HitBuf[i * 3 + 1] * m_Data.m_ScaleY);
        int slice = m_Data.m_VoxelsZm1 - (int) (m_HitBuf[i * 3 + 2] * m_Data.m_ScaleZ);
        int p = y * m_Data.m_Sizex + x;
        if (m_SegUpper != null && masked(m_SegUpper, slice, p))
            return m_SegUpperColor;
        if (m_SegLower != null && masked(m_SegLower, slice, p))
            return m_SegLowerColor;
        return null;
    }

    private static boolean masked(short[][] mask, int slice, int p)
    {
        // Any hit outside the mask or on a missing slice gives no colour.
        return slice >= 0 && slice < mask.length && mask[slice] != null && p >= 0 && p < mask[slice].length && mask[slice][p] != 0;
    }

    /** Stretches the 1st to 99th percentile of the grey levels to the full range. */
    private static void autoLevels(int[] out, int[] hist, int n)
    {
        int lo = 1, hi = 255, acc = 0;
        // Background pixels in bin 0 are left out of the percentiles.
        int lit = n - hist[0];
        if (lit <= 0)
            return;
        for (int i = 1; i < 256; i++)
        {
            acc += hist[i];
            // Example: 10000 lit pixels give lo at the last bin below 100 counted and hi at the
            // last bin within 9900.
            if (acc < lit / 100)
                lo = i;
            if (acc <= lit * 99 / 100)
                hi = i;
        }
        // An empty or single-level range leaves the image unchanged.
        if (hi <= lo)
            return;
        for (int i = 0; i < n; i++)
        {
            int c = out[i];
            int r = stretch((c >> 16) & 0xFF, lo, hi), g = stretch((c >> 8) & 0xFF, lo, hi), b = stretch(c & 0xFF, lo, hi);
            out[i] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
    }

    private static int stretch(int v, int lo, int hi)
    {
        // Example: lo 20, hi 220 maps 120 to 127; values outside the range clamp to 0 or 255.
        return Math.max(0, Math.min(255, (v - lo) * 255 / (hi - lo)));
    }

    // ------------------------------------------------------------------ painting

    /** Traces and colours as needed for a w x h result. */
    private void render(int w, int h)
    {
        int div = 1;
        if ((m_FastRendering || m_Quickshot) && m_DoPreview)
            div = Math.max(1, m_Divisor);
        // Quality 0 always traces at half size or less.
        if (m_RendQual == 0)
            div = Math.max(div, 2);
        int tw = Math.max(1, w / div), th = Math.max(1, h / div);
        // A change of trace size forces a retrace.
        if (tw != m_TraceW || th != m_TraceH || m_GrayBuffer == null)
            m_NeedToTrace = true;
        if (m_NeedToTrace)
            trace(tw, th);
        if (m_NeedToDrawSurface || m_TraceImg == null)
            drawSurface();
        if (m_BufImgDbl == null || m_BufImgDbl.getWidth() != w || m_BufImgDbl.getHeight() != h)
            m_BufImgDbl = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = m_BufImgDbl.createGraphics();
        // Bilinear smoothing when a preview is scaled up or blur is on; otherwise sharp pixels.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, m_DoDistanceBlur || div > 1
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(m_TraceImg, 0, 0, w, h, null);
        // Scale is panel pixels per trace pixel.
        paintBalls(g, w / (double) tw);
        g.dispose();
    }

    private void paintBalls(Graphics2D g, double scale)
    {
        if (m_Data == null || m_BallBackupsCoordsVolumeImport.isEmpty())
            return;
        g.setColor(Color.YELLOW);
        for (double[] b : m_BallBackupsCoordsVolumeImport)
        {
            // Landmarks are stored from the volume corner; this makes them centre relative, and
            // the projection below reverses rayFor.
            Vector3d p = new Vector3d(b[0] - m_Data.m_XLimit, b[1] - m_Data.m_YLimit, b[2] - m_Data.m_ZLimit);
            p.sub(m_Centre);
            double col = p.dot(m_Right) / m_Step + m_TraceW / 2;
            double row = m_TraceH / 2 - 1 - p.dot(m_Up) / m_Step;
            // A 9 pixel dot centred on the point.
            g.fillOval((int) (col * scale) - 4, (int) (row * scale) - 4, 9, 9);
        }
    }

    /** Renders at the panel size (or the forced size) and draws the result into g. */
    public void paintRenderedImage(Graphics2D g)
    {
        int w = m_ForcedWidth > 0 ? m_ForcedWidth : getWidth();
        int h = m_ForcedHeight > 0 ? m_ForcedHeight : getHeight();
        if (w <= 0 || h <= 0)
            return;
        render(w, h);
        if (g != null)
            g.drawImage(m_BufImgDbl, 0, 0, null);
    }

    /** Paints the rendering, the Java 3D overlay and the rulers; a null g only renders. */
    @Override
    public void paint(Graphics g)
    {
        // A null Graphics only renders into m_BufImgDbl.
        if (g == null)
        {
            paintRenderedImage(null);
            return;
        }
        super.paint(g);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (m_Data == null && m_Volumes.isEmpty())
            return;
        Graphics2D g2 = (Graphics2D) g;
        paintRenderedImage(g2);
        // Run after rendering, so the Java 3D camera matches the camera of this frame.
        if (m_NeedToUpdateJava3D && m_UpdateJava3D)
            updateJava3D();
        // The overlay is drawn only while the panel is showing.
        if (m_UseJ3DRendering && m_ShowJava3D && m_J3DPanel != null && m_BufImgDbl != null && isShowing())
        {
            try
            {
                BufferedImage overlay = new BufferedImage(m_BufImgDbl.getWidth(), m_BufImgDbl.getHeight(), BufferedImage.TYPE_INT_ARGB);
                g2.drawImage(m_J3DPanel.getCanvasImage(overlay, m_Step), 0, 0, null);
            }
            catch (RuntimeException e)
            {
                // An overlay failure is logged and the rendering still shows.
                System.out.println("RayTracingPanel:" + m_InstanceId + ":no Java 3D overlay:" + e);
            }
        }
        if (m_NeedToUpdateRulers && m_BufImgDbl != null)
        {
            int w = m_BufImgDbl.getWidth(), h = m_BufImgDbl.getHeight();
            // Example: 600 panel pixels over a 300 pixel trace at 0.5 mm per step gives 4 pixels
            // per mm.
            double pixPerMM = w / (double) m_TraceW / m_Step;
            AbstractSlicePanel.paintScaleX(g2, 0, 0, h, w, pixPerMM, Color.WHITE, false);
            AbstractSlicePanel.paintScaleY(g2, w, 0, 0, h, pixPerMM, Color.WHITE, false);
        }
    }

    /** Surface of the current rendering as a grid mesh with the rendering as texture, or null below mode 2. */
    public ProFaceImage getRenderingSnapshot()
    {
        if (m_RendMode < 2 || m_GrayBuffer == null || m_TraceImg == null || m_Data == null)
            return null;
        Point3d[] mesh = new Point3d[m_TraceW * m_TraceH];
        for (int i = 0; i < mesh.length; i++)
            if (m_GrayBuffer[i] > 0 && !Double.isNaN(m_HitBuf[i * 3]))
                mesh[i] = new Point3d(m_HitBuf[i * 3], m_HitBuf[i * 3 + 1], m_HitBuf[i * 3 + 2]);
        long now = System.currentTimeMillis();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now);
        // Date and time packed as decimal digits: year * 10000 + month * 100 + day and hour *
        // 10000 + minute * 100 + second.
        int date = c.get(java.util.Calendar.YEAR) * 10000 + (c.get(java.util.Calendar.MONTH) + 1) * 100 + c.get(java.util.Calendar.DAY_OF_MONTH);
        int time = c.get(java.util.Calendar.HOUR_OF_DAY) * 10000 + c.get(java.util.Calendar.MINUTE) * 100 + c.get(java.util.Calendar.SECOND);
        // RGB texture, so the alpha of the rendering is dropped.
        BufferedImage tex = new BufferedImage(m_TraceW, m_TraceH, BufferedImage.TYPE_INT_RGB);
        tex.getGraphics().drawImage(m_TraceImg, 0, 0, null);
        return new ProFaceImage(1, date, time, "", m_TraceW, m_TraceH, mesh, null, null, null, tex, tex,
                m_Centre.x + m_Data.m_XLimit, m_Centre.y + m_Data.m_YLimit, m_Centre.z + m_Data.m_ZLimit, 0, 0, 0, null, true);
    }
}
