/*
 * Hosts a ray traced view of one or more voxel volumes and keeps the scene objects that a
 * CubeRenderer draws over it in step with the application. Slice, annotation, model, module, image
 * and action-mode events become plane, overlay and visibility attributes on the CubeRenderer and
 * dirty flags on the RayTracingPanel (m_NeedToTrace, m_NeedToUpdateJava3D, m_NeedToDrawSurface).
 * update() then requests a repaint. Changes for module groups whose generation state is off are
 * recorded as pending and replayed on a REGENERATE event. Volumes load on background threads, and
 * static helpers trim black borders and map displayed pixels back to 12 bit values.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Vec3;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.ProFaceImage;
import sellemex.types.RawImage;
import sellemex.typesg.Overlay;
import sellemex.typesg.View3d;

public class RendererPanelRT
        extends JPanel
        implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener
{
    /**
     * getRenderingType always reports RAYTRACE_RENDERING. getRenderingSnapshot compares the
     * panel's render mode with TEXTURE_RENDERING and returns null when they are equal.
     */
    public static final int TEXTURE_RENDERING = 0;
    public static final int RAYTRACE_RENDERING = 1;

    /**
     * Indices into m_SliceGenerationNeeded, one per group of module keys that share plane updates.
     * Explorer covers "E"/"S", PAN_CROSS_SEC covers panoramic and cross-section keys, then TMJ and
     * compare.
     */
    private static final int EXPLORER = 0;
    private static final int PAN_CROSS_SEC = 1;
    private static final int TMJ = 2;
    private static final int COMPARE = 3;

    /**
     * Per-group generation switches, written only by setGenerationState from GENERATION_STATE
     * action events. When a group's switch is off, slice events for that group only mark it
     * pending instead of recomputing planes.
     */
    protected boolean m_GenerationStateExp = false;
    protected boolean m_GenerationStatePanSec = false;

    protected boolean m_GenerationStateTMJ = false;
    protected boolean m_GenerationStateCompare = false;
    /**
     * Pending flags indexed by EXPLORER..COMPARE. They are set when an event arrives for a group
     * that is not generating, or as a side effect of generationState returning false. generate
     * clears the flag for its group, so a later REGENERATE event rebuilds only the stale groups.
     */
    private boolean[] m_SliceGenerationNeeded = new boolean[4];

    /**
     * Module key of the module currently shown, replaced on MODULE_CHANGED. generationState,
     * canAttachJaws and canAttachIOScans compare against it, and it starts as "E", so jaws may
     * attach before any module event arrives.
     */
    private String m_SelectedModule = "E";
    /**
     * Module keys whose annotation changes arrived while their group was not generating. The
     * REGENERATE branch of annotationChangePerformed applies them and then resets the entry to
     * false.
     */
    protected HashMap<String, Boolean> m_AnnoGenerationNeeded = new HashMap<String, Boolean>();
    /**
     * Set when a region change arrives while the explorer group is not generating. The next
     * annotation REGENERATE event pushes all regions to the CubeRenderer and clears it.
     */
    protected boolean m_RegionGenerationNeeded = false;
    /**
     * While true, jaw tracking markers and segmented volumes are shown, and jaws are neither
     * attached nor allowed to attach (canAttachJaws returns false).
     */
    private boolean m_JawSegmentationMode = false;

    /**
     * Remembered choice for Java3D annotation overlays. It is restored to the panel after
     * resetImage, resetCropRawImage and an unrotated crop, because a rotated crop turns the
     * overlay off.
     */
    private boolean m_ShowAnnotationOverlaySelected = true;
    private boolean m_ShowTangentCrossSec = false;
    private boolean m_ImplantCentricMode = false;

    /**
     * Orientations taken once from the controller in the constructor. Explorer and panoramic
     * planes use entry 0. Compare planes use m_SuperimposeOrientations[0], and the compare volume
     * transform comes from entry 1.
     */
    private CrossCubeOrientation m_ExpOrientation;
    private CubeOrientation m_PanOrientation;
    private CrossCubeOrientation[] m_SuperimposeOrientations;

    private CubeRenderer m_CubeRenderer;
    public RayTracingPanel m_RayTracingPanel;
    /**
     * Guards setCanvasSize so the ray tracing panel is added to m_CanvasPanel only once.
     */
    private boolean m_RayTracingPanelAdded;

    private JPanel m_BarPanel;
    public JProgressBar m_Progress;
    protected int m_CurrentRendMode = 2;
    private RxDialog m_OpsDialog;
    protected JSlider m_SmoothingSlider;
    protected boolean m_IsMaximized;
    private CImage m_CImageBinned;

    protected Img3DModule m_3DModule;
    protected ImageController m_ImageController;

    /**
     * Two independent loader slots. The first loads the main volume (setImageToRenderer), the
     * second loads additional compare volumes (addImageToRenderer). Each thread field is nulled by
     * its runnable when it finishes.
     */
    protected Runnable m_RendererRunnable = null;
    protected Thread m_RendererRunnableThread = null;
    protected Runnable m_RendererRunnable2 = null;
    protected Thread m_RendererRunnableThread2 = null;


    protected int m_TextureQuality = 1;
    protected int m_RendererFactor;

    /**
     * Volume dimensions in voxels copied by updateImageParameters. The plane setters divide by
     * them, so they must be set before planes are computed; while they stay 0 the plane positions
     * become infinite or NaN.
     */
    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;

    /**
     * Volatile because the loader threads clear them while the event thread reads them. While
     * m_InSetImageToRenderer is true, update() does not repaint.
     */
    public volatile boolean m_InSetImageToRenderer;
    public volatile boolean m_InSetImageToRenderer2;

    public volatile boolean m_InSetCImage;

    /**
     * Painting starts paused. It is released by setInitDone or by setGenerationState when any
     * group is on, and paused again when all four groups are off.
     */
    private boolean m_PausePaint = true;


    /**
     * Rotated copy of the volume produced by doCrop when the explorer orientation is not the
     * identity. It stays null for unrotated crops and after a reset.
     */
    protected RawImage m_CropRawImage = null;

    /**
     * Mirror flags from MIRROR action events. changeView uses them for camera angles, and the
     * plane updates use them as the sign (+1 or -1) of the width and height vectors.
     */
    protected boolean m_Left = true;
    protected boolean m_Up = true;
    protected boolean m_Front = true;

    /**
     * Pixel size reported by the last slice controller event. It divides the cross-section width
     * and is passed with annotations and regions to the CubeRenderer.
     */
    protected double m_PixelSize = 1;

    /**
     * Last crop box received from the slice controller. An extent may be negative when the box was
     * dragged backwards; doCrop turns it into a positive extent and a shifted origin.
     */
    protected int m_CropOriginX = 0;
    protected int m_CropOriginY = 0;
    protected int m_CropOriginZ = 0;
    protected int m_CropX = 0;
    protected int m_CropY = 0;
    protected int m_CropZ = 0;

    /**
     * A value of -1 means no crop bound is set. resetImage and resetCropMinMax restore it, and
     * doCrop fills in real bounds.
     */
    protected int m_CropMinX = -1;
    protected int m_CropMinY = -1;
    protected int m_CropMinZ = -1;
    protected int m_CropMaxX = -1;
    protected int m_CropMaxY = -1;
    protected int m_CropMaxZ = -1;

    /**
     * Last annotation table applied for each module key. A new table is pushed to the CubeRenderer
     * only when it differs from this one in size or content.
     */
    protected Hashtable<String, Hashtable<CView3d, CAnnotation>> m_Annotations = new Hashtable<String, Hashtable<CView3d, CAnnotation>>();

    boolean m_WasAdjusting = false;

    JPanel m_CanvasPanel;
    JButton m_ButtonMaximize;
    JButton m_ButtonRestore;
    JButton m_ButtonQuickshot;
    JButton m_ButtonTools;
    // Buttons for switching the control mode
    JButton m_ButtonControlSwing;
    JButton m_ButtonControlObject;
    JButton m_ButtonControlWorld;
    JButton m_ButtonControlCamera;

    public CubeRenderer getCubeRenderer()
    {
        return m_CubeRenderer;
    }

    public RayTracingPanel getRayTracingPanel()
    {
        return m_RayTracingPanel;
    }

    public boolean getIsMaximized()
    {
        return m_IsMaximized;
    }


    /**
     * Updates both the remembered choice and the panel, then requests a Java3D update so the
     * overlay appears or disappears on the next repaint.
     */
    public void showAnnotationOverlay(boolean show)
    {
        m_ShowAnnotationOverlaySelected = show;
        m_RayTracingPanel.setShowJava3D(show);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }

    /**
     * The ray tracing panel is created before any layout so later calls can use it. It is only
     * placed in m_CanvasPanel by setCanvasSize. The showTitleBar flag is passed to it inverted.
     */
    public RendererPanelRT(Img3DModule module, ImageController controller, CubeRenderer cubeRenderer, boolean showTitleBar)
    {
        m_ImageController = controller;
        m_3DModule = module;

        CrossCubeOrientation[] expOrients = m_ImageController.getExplorerOrientations();
        CubeOrientation[] panOrients = m_ImageController.getPanoramicOrientations();

        m_SuperimposeOrientations = m_ImageController.getCompareOrientations();


        m_ExpOrientation = expOrients[0];
        m_PanOrientation = panOrients[0];

        m_CubeRenderer = cubeRenderer;
        m_RayTracingPanel = new RayTracingPanel(m_3DModule, m_ImageController, m_CubeRenderer, !showTitleBar, this);
        m_RayTracingPanel.setLayout(new BorderLayout());
        m_RayTracingPanel.setInstanceId("RenderPanelRT");
        // With preview enabled the panel renders at a reduced resolution first. The divisor is 3
        // or 2 depending on Img3DModule.m_UsePreview. A stored quality of 0 turns preview off and
        // forces full resolution (divisor 1).
        m_RayTracingPanel.m_Divisor = Img3DModule.m_UsePreview ? 3 : 2;
        m_RayTracingPanel.m_RendQual = CLocalSettings.getIntVal(13);
        if (m_RayTracingPanel.m_RendQual == 0)
        {
            m_RayTracingPanel.m_DoPreview = false;
            m_RayTracingPanel.m_Divisor = 1;
        }
        else
            m_RayTracingPanel.m_DoPreview = true;

        setLayout(new BorderLayout());
        setBackground(Color.BLACK);

        // Empty black canvas that becomes the CENTER of this panel. The ray tracing panel is added
        // to it later by setCanvasSize.
        m_CanvasPanel = PanelFactory.createEmptyPanel(0);
        m_CanvasPanel.setBackground(Color.BLACK);
        m_CanvasPanel.setLayout(new BorderLayout());


        // Toolbar holding restore, maximize, quickshot and tools buttons. It is hidden at the end
        // of the constructor and handed to UITools.initScrollerPanel together with this panel.
        m_BarPanel = PanelFactory.createEmptyPanel(1);
        m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BarPanel.setOpaque(false);

        m_ButtonMaximize = UITools.createButton(null, ResImg.loadIcon("i_maximize_white_20.png"), ResImg.loadIcon("i_maximize_white_20_h.png"), ResImg.loadIcon("i_maximize_white_20_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);
        m_ButtonRestore = UITools.createButton(null, ResImg.loadIcon("i_restore_white_20.png"), ResImg.loadIcon("i_restore_white_20_h.png"), ResImg.loadIcon("i_restore_white_20_s.png"), ResImg.TIP_IMAGE_RESTORE, true);
        m_ButtonTools = UITools.createButton(null, ResImg.loadIcon("i_properties_white_20.png"), ResImg.loadIcon("i_properties_white_20_h.png"), ResImg.loadIcon("i_properties_white_20_s.png"), ResImg3D.L_SET_RENDERING_OPTIONS, true);
        m_ButtonQuickshot = UITools.createButton(null, ResImg.loadIcon("i_snapshot_white_20.png"), ResImg.loadIcon("i_snapshot_white_20_h.png"), ResImg.loadIcon("i_snapshot_white_20_s.png"), ResImg3D.TIP_QUICKSHOT, true);

        m_ButtonControlSwing = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
                "Swing Control", true);
        m_ButtonControlObject = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
                "Object Control", true);
        m_ButtonControlWorld = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
                "World Control", true);
        m_ButtonControlCamera = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
                "Camera Control", true);

        m_ButtonMaximize.setOpaque(false);
        m_ButtonRestore.setOpaque(false);
        m_ButtonQuickshot.setOpaque(false);
        m_ButtonTools.setOpaque(false);
        m_ButtonControlSwing.setOpaque(false);
        m_ButtonControlObject.setOpaque(false);
        m_ButtonControlWorld.setOpaque(false);
        m_ButtonControlCamera.setOpaque(false);

        JPanel shotPanel = PanelFactory.createEmptyPanel(1);
        shotPanel.add(m_ButtonRestore);
        shotPanel.add(m_ButtonMaximize);
        shotPanel.add(m_ButtonQuickshot);

        shotPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        shotPanel.setBackground(Color.BLACK);
        shotPanel.setOpaque(false);

        m_ButtonRestore.setBackground(Color.BLACK);
        m_ButtonMaximize.setBackground(Color.BLACK);
        m_ButtonTools.setBackground(Color.BLACK);
        m_ButtonControlSwing.setBackground(Color.BLACK);
        m_ButtonControlObject.setBackground(Color.BLACK);
        m_ButtonControlWorld.setBackground(Color.BLACK);
        m_ButtonControlCamera.setBackground(Color.BLACK);

        setRendOptions();
        // Opens the rendering options dialog next to the tools button
        AbstractAction a = new AbstractAction()
        {
            // Only one options dialog is shown at a time: a click while it is showing is ignored.
            // Otherwise a new RendOptions is placed just left of the tools button and centred
            // vertically on this panel. For example, with the panel at screen y 100, panel height
            // 600 and dialog height 200, the dialog y is 100 + (600 - 200) / 2 = 300.
            public void actionPerformed(ActionEvent e)
            {
                if (m_OpsDialog != null)
                {
                    if (m_OpsDialog.isShowing())
                    {
                        return;
                    }
                }
                m_OpsDialog = new RendOptions(m_3DModule.m_App, RendererPanelRT.this, m_ImageController, m_3DModule.m_CurrentUI);

                if (m_OpsDialog != null)
                {
                    Point imgComponentPos = getLocationOnScreen();
                    Point dlgPos = m_ButtonTools.getLocationOnScreen();
                    dlgPos.x -= m_OpsDialog.getWidth();
                    dlgPos.y = imgComponentPos.y + (getHeight() - m_OpsDialog.getHeight()) / 2;
                    m_OpsDialog.setLocation(dlgPos);
                    m_OpsDialog.setFocusable(false);
                    m_OpsDialog.setVisible(true);
                }
            }
        };

        m_ButtonTools.addActionListener(a);
        // Hides the options dialog whenever the tools button's showing state changes, for example
        // when this panel is hidden or removed, so the dialog is not left floating without its
        // view.
        HierarchyListener hierarchyListener = new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent e)
            {
                // Hide the options dialog when the showing state changes
                long flags = e.getChangeFlags();

                if ((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
                {
                    if (m_OpsDialog != null)
                        m_OpsDialog.setVisible(false);
                }
            }
        };

        m_ButtonTools.addHierarchyListener(hierarchyListener);

        // Each control button switches the CubeRenderer handles and the panel's control mode
        // together. Swing mode shows the swing control; object, world and camera modes all show
        // the axis control and differ only in the panel mode set.
        m_ButtonControlSwing.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_CubeRenderer.showImplantSwingControl();
                m_RayTracingPanel.setSwingControlMode();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
        });

        m_ButtonControlObject.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_CubeRenderer.showImplantAxisControl();
                m_RayTracingPanel.setObjectControlMode();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
        });
        m_ButtonControlWorld.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_CubeRenderer.showImplantAxisControl();
                m_RayTracingPanel.setWorldControlMode();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
        });
        m_ButtonControlCamera.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_CubeRenderer.showImplantAxisControl();
                m_RayTracingPanel.setCameraControlMode();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
        });

        // Bar order is strut, shot panel, control panel. createProgressBar removes the component
        // at index 1 when a progress bar already exists.
        m_BarPanel.add(Box.createVerticalStrut(16));
        m_BarPanel.add(shotPanel);

        JPanel controlButtonPanel = PanelFactory.createEmptyPanel(1);
        controlButtonPanel.add(m_ButtonTools);
        controlButtonPanel.setOpaque(false);

        m_BarPanel.add(controlButtonPanel);

        m_BarPanel.setBackground(Color.BLACK);


        add(m_CanvasPanel, BorderLayout.CENTER);

        m_BarPanel.setVisible(false);

        UITools.initScrollerPanel(this, m_3DModule.getAppFrame(), m_BarPanel, 0);
    }


    public void paintScale(Graphics2D g2d, double zoom, int zoomOffset, boolean isPrinting)
    {
    }

    public void paintCursors(Graphics2D td, double zoom, int offsetX, int offsetY, boolean isPrinting, boolean tickMarks, boolean[] drawDirs)
    {
    }

    public void paintScaleX(Graphics g, int offsetX, int offsetY, int width, int height, double zoom, boolean tickMarks, double ratio, boolean isPrinting)
    {
    }

    public void paintScaleY(Graphics g, int offsetX, int offsetY, int width, int height, double zoom, boolean tickMarks, double ratio, boolean isPrinting)
    {
    }

    public void paintAccessories(Graphics2D g2d, int w, int h, boolean isPrinting, boolean paintOrientationLabels)
    {
    }

    public void paintOrientationLabels(Graphics2D g2d, int w, int h)
    {
    }

    public void paintOrientationLabels(Graphics2D g2d, int w, int h, int offsetX, int offsetY, boolean twoColumns, boolean onRightSide)
    {
    }

    /**
     * Builds a fresh vertical 0..100 progress bar and appends it with a 4 pixel strut. The 9999
     * pixel preferred height lets the layout stretch it to the bar's full height.
     */
    private void createProgressBar()
    {
        if (m_Progress != null && m_BarPanel.getComponentCount() > 1)
        {
            m_BarPanel.remove(1);
        }
        JPanel pgBarPanel = PanelFactory.createEmptyPanel(0);
        pgBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_Progress = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
        m_Progress.setBackground(Color.DARK_GRAY);
        m_Progress.setForeground(Color.GRAY);
        m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_Progress.setBorderPainted(false);
        m_Progress.setPreferredSize(new Dimension(15, 9999));

        pgBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        pgBarPanel.add(Box.createHorizontalStrut(1));
        pgBarPanel.add(m_Progress);

        pgBarPanel.setOpaque(false);
        m_BarPanel.add(Box.createVerticalStrut(4));
        m_BarPanel.add(pgBarPanel);
    }

    /**
     * Returns the current rendered image, optionally trimmed of black edges.
     */
    public java.awt.image.BufferedImage getImage(boolean includeBlackEdges)
    {
        if (includeBlackEdges)
            return m_RayTracingPanel.m_BufImgDbl;
        else
        {
            return trimBlackEdges(m_RayTracingPanel.m_BufImgDbl, null);
        }
    }

    /**
     * Finds the content box by scanning each row from both ends until the first pixel that is
     * neither 0 nor opaque black (0xFF000000), then copies that box plus about one black pixel of
     * margin into a new image. The overlay, when given, is drawn with the same mapping. The cast
     * needs an int-packed raster, or a ClassCastException is thrown. An all black image gives a
     * non-positive width, so the input image itself is returned.
     */
    public static BufferedImage trimBlackEdges(BufferedImage bi, BufferedImage overlay)
    {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] rgb = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        int maxY = (h - 1), minX = (w - 1), startX = 0, maxX = 0;
        boolean firstY = false;
        int noMatch = 1;
        boolean yToBottom = false;

        for (int y = 0; y < h; y += noMatch)
        {
            // Index of the last black pixel before content in this row: 0 when the first pixel is
            // content, w - 1 when the whole row is black. The minimum over all rows becomes minX,
            // one column left of the leftmost content.
            int xxDown = 0;	//Last x position reached due to 0 RGB

            int x = 0;
            while (x < w)
            {
                if ((rgb[y * w + x] == 0) || (rgb[y * w + x] == 0xFF000000))
                {
                    if (x > xxDown) //Get the biggest X value
                        xxDown = x; //Pixel found with 0 RGB

                    x += noMatch;
                }
                else
                {
                    break; //Non trimmable pixel found
                }
            }
            // startX actually tracks rows. It ends as the last all-black row before the first
            // content row, so one black row stays above the content.
            if ((x == w) && (!firstY)) //Whole row is black and no content row was found yet
                startX = y;
            else
            {
                if (!firstY)
                {
                    firstY = true;
                }
            }
            // maxY is set at the first black row after content. If content appears again,
            // yToBottom resets, so maxY ends at the start of the final trailing black run, or
            // stays h - 1 when the last row has content.
            if (firstY)
            {
                if (!yToBottom)
                {
                    if (x == w) //First black row after content
                    {
                        maxY = y;
                        yToBottom = true;
                    }
                }
                else
                {
                    if (x != w)
                        yToBottom = false;
                }
            }
            if (xxDown < minX)
                minX = xxDown;

            // Mirror of the left scan. xxUp is the first black pixel right of the content, or 0
            // for an all-black row. The maximum over rows gives maxX, one column right of the
            // rightmost content.
            int xxUp = w - 1;		//Last x position reached due to 0 RGB
            x = w - 1;
            while (x >= 0)
            {
                if ((rgb[y * w + x] == 0) || (rgb[y * w + x] == 0xFF000000))
                {
                    if (x < xxUp) //Get the smallest X value
                        xxUp = x; //Pixel found with 0 RGB

                    x -= noMatch;
                }
                else
                {
                    break; //Non trimmable pixel found
                }
            }
            if (xxUp > maxX)
                maxX = xxUp;
        }

        // Worked case: w = 10, h = 8, content in columns 3..6 of rows 2..5. This gives minX = 2,
        // maxX = 7, startX = 1 and maxY = 6, so the crop is 6 by 6 and covers columns 2..7 and
        // rows 1..6. The checks below keep the box ending before the last column and row.
        int newWidth = maxX - minX + 1;
        int newHeight = maxY - startX + 1;

        if (minX + newWidth > w - 1)
            newWidth = w - 1 - minX;
        if (startX + newHeight > h - 1)
            newHeight = h - 1 - startX;
        if ((newWidth <= 0) || (newHeight <= 0))
            return bi;

        BufferedImage dst =
                new BufferedImage(newWidth, newHeight, bi.getType());

        Graphics2D g = dst.createGraphics();

        g.drawImage(bi, 0, 0, newWidth - 1, newHeight - 1, minX, startX, minX + newWidth - 1, startX + newHeight - 1, null);
        if (overlay != null)
            g.drawImage(overlay, 0, 0, newWidth - 1, newHeight - 1, minX, startX, minX + newWidth - 1, startX + newHeight - 1, null);
        g.dispose();

        return dst;

    }

    /**
     * Orientation info is not available for the renderer.
     */
    public Object[] getOrientationInfo()
    {
        return null;
    }

    /**
     * Returns 16 bit grayscale image.
     */
    public BufferedImage getImage16(boolean includeBlackEdges)
    {
        BufferedImage trimmedImg16 = null;
        try
        {
            BufferedImage bufImgDbl = getImage(includeBlackEdges);
            if (bufImgDbl == null)
                return bufImgDbl;

            int w = bufImgDbl.getWidth();
            int h = bufImgDbl.getHeight();

            trimmedImg16 = ImageTools.createGrayscaleImage(w, h, 12);
            short[] pixels = ImageTools.getArray16(trimmedImg16.getRaster().getDataBuffer());
            int[] pixTrim = ImageTools.getArray24(bufImgDbl);
            short[] reverseLut = createReverseLUT(m_ImageController.getGammaValue(), m_ImageController.getWindowValue(), m_ImageController.getLevelValue());

            for (int y = h; --y >= 0; )
            {
                int base = y * w;
                for (int x = w; --x >= 0; )
                {
                    int sum = pixTrim[base + x];
                    // The channel mean 0..255 is stretched to 0..4080 to index the 4096 entry
                    // reverse table. For pixel 0x806040 the channels are 64, 96 and 128; 288 / 3 =
                    // 96, times 16 gives index 1536. Division happens before multiplication, so
                    // indices are multiples of 16.
                    pixels[base + x] = reverseLut[((sum & 0xff) + ((sum & 0xff00) >> 8) + ((sum & 0xff0000) >> 16)) / 3 * 16];
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        return trimmedImg16;
    }

    /**
     * Creates a reverse look up table mapping display values back to 12 bit values.
     */
    public static short[] createReverseLUT(double gamma, int window, int level)
    {
        int loX = level - (window / 2);
        int hiX = level + (window / 2);

        if (loX < 1)
            loX = 1;
        if (hiX > 4095)
            hiX = 4095;

        short[] lut = new short[4096];
        short[] rLut = new short[4096];
        Lut.calcLut16(lut, 4095, true, loX, hiX, gamma);

        for (int in = 0; in < 4096; in++)
        {
            int min = 99999;
            int pos = 0;
            for (int i = 0; i < 4096; i++)
            {
                int d = lut[i] - in;
                if (d < 0)
                    d = -d;
                if (d == 0)
                {
                    pos = i;
                    break;
                }
                if (d < min)
                {
                    min = d;
                    pos = i;
                }
            }

            rLut[in] = (short) pos;
        }

        return rLut;
    }

    /**
     * Adds listeners without removing earlier ones, so calling this twice with the same actions
     * makes each click fire them twice. removeMaximizeButton is the counterpart.
     */
    public void addMaximizeButton(Action maxAction, Action restoreAction)
    {
        m_ButtonMaximize.addActionListener(maxAction);
        m_ButtonRestore.addActionListener(restoreAction);
    }

    public void removeMaximizeButton(final Action maxAction, final Action restoreAction)
    {
        if (m_ButtonRestore != null && m_ButtonMaximize != null)
        {
            m_ButtonMaximize.removeActionListener(maxAction);
            m_ButtonRestore.removeActionListener(restoreAction);
        }
    }

    public void addQuickshotButton(Action quickshotAction)
    {
        if (m_ButtonQuickshot != null)
            m_ButtonQuickshot.addActionListener(quickshotAction);
    }

    /**
     * Writes the volume box toggle into both the CubeRenderer attribute and the panel, then
     * rebuilds the scene switches before requesting a Java3D update, so the switch state is
     * current when the scene is repainted.
     */
    public void onShowVBox(boolean showVBox)
    {
        m_CubeRenderer.voiBoxAttr.set(showVBox);
        m_RayTracingPanel.setShowVBox(showVBox);
        m_CubeRenderer.updateSwitches();
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }

    public void onShowProfile(boolean showProfile)
    {
        m_RayTracingPanel.setShowProfile(showProfile);
        m_CubeRenderer.updateSwitches();
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }

    /**
     * Perspective changes the projection of the traced volume, so this requests a full retrace
     * rather than only a Java3D scene update.
     */
    public void onShowPerspective(boolean showPerspective)
    {
        m_CubeRenderer.perspectiveAttr.set(showPerspective);
        m_RayTracingPanel.m_NeedToTrace = true;

        m_RayTracingPanel.showPerspective(showPerspective);

        update();
    }

    public void onShowMeasurements(boolean showMeas)
    {
        m_CubeRenderer.onShowMeasurements(showMeas, m_SelectedModule);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }

    public void onShowNerves(boolean showNerves)
    {
        m_CubeRenderer.onShowNerves(showNerves);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }

    /**
     * Implants can only be dragged while they are visible: hiding them also turns off controlling
     * on the panel.
     */
    public void onShowImplants(boolean showImplants)
    {
        m_CubeRenderer.onShowImplants(showImplants);
        m_RayTracingPanel.setAllowControlling(showImplants);		//Set as controllable if imp are showed
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }

    public void changeOScanVisibility(int curr, boolean toothOScanVisible)
    {
        m_CubeRenderer.changeOScanVisibility(curr, toothOScanVisible);
    }

    public void changeToothVisibility(int curr, boolean selectedToothVisible)
    {
        m_CubeRenderer.changeToothVisibility(curr, selectedToothVisible);
    }

    public void onQuickshot(boolean showShot)
    {
        m_RayTracingPanel.onQuickshot(showShot);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }


    /**
     * When showing, adds every controller overlay whose id is not yet among the CubeRenderer's
     * rendered overlays; ones already present are left alone. When hiding, or without a
     * controller, it calls setOverlaysVisible instead. Both dirty flags are set, but no repaint is
     * requested here; the caller must call update().
     */
    public void setShowOverlays(boolean showOvls)
    {
        if (showOvls && m_ImageController != null)
        {
            ArrayList<Overlay> drawnOverlays = m_CubeRenderer.getRenderedOverlays();
            int lastIdx = 0;
            LinkedList<Overlay> currentOverlays = m_ImageController.getOverlays();

            if (currentOverlays != null && currentOverlays.size() > 0)
            {
                for (int overlays = 0; overlays < currentOverlays.size(); overlays++)
                {
                    boolean found = false;
                    for (int drawn = 0; drawn < drawnOverlays.size(); drawn++)
                    {
                        if (currentOverlays.get(overlays).getOverlayID() == drawnOverlays.get(drawn).getOverlayID())
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        addOverlay(currentOverlays.get(overlays), false);
                    }
                }

            }
        }
        else
        {
            m_CubeRenderer.setOverlaysVisible();
        }
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        m_RayTracingPanel.m_NeedToTrace = true;
    }

    /**
     * Same add-missing-by-id logic as setShowOverlays, but for a list supplied by the caller, and
     * without a check on the image controller.
     */
    public void setShowOverlaysInVirtualCeph(LinkedList<Overlay> overlays, boolean showOvls)
    {

        if (showOvls)
        {
            ArrayList<Overlay> drawnOverlays = m_CubeRenderer.getRenderedOverlays();
            int lastIdx = 0;

            if (overlays != null && overlays.size() > 0)
            {
                for (int ovl = 0; ovl < overlays.size(); ovl++)
                {
                    boolean found = false;
                    for (int drawn = 0; drawn < drawnOverlays.size(); drawn++)
                    {
                        if (overlays.get(ovl).getOverlayID() == drawnOverlays.get(drawn).getOverlayID())
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        addOverlay(overlays.get(ovl), false);
                    }
                }

            }
        }
        else
        {
            m_CubeRenderer.setOverlaysVisible();
        }
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        m_RayTracingPanel.m_NeedToTrace = true;
    }


    /**
     * Types 0 and 3 are threshold surfaces drawn by the panel itself (type 3 drawn faint) and only
     * take effect when enabled is above 0. Type 1 with enabled equal to 3 is a photo surface
     * loaded into the CubeRenderer. Null returns false; every other overlay returns true, even if
     * nothing was applied.
     */
    public boolean addOverlay(Overlay ovl, boolean updateSwitches)
    {
        if (ovl == null)
            return false;
        if ((ovl.getType() == 0) || (ovl.getType() == 3))
        {
            if (ovl.getEnabled() > 0)
            {
                m_RayTracingPanel.setThresholdFaint(ovl.getType() == 3 ? true : false);
                m_RayTracingPanel.setThreshold2(ovl.getThreshold());
                m_RayTracingPanel.setThresholdColor(ovl.getColor());
                m_RayTracingPanel.setThresholdTransparency(ovl.getTransparency());
                m_RayTracingPanel.m_NeedToTrace = true;
            }
        }
        else if (ovl.getType() == 1)
        {
            if (ovl.getEnabled() == 3)
            {
                CImage pfImage = m_ImageController.getProFaceCImage(ovl);
                if (pfImage != null)
                {
                    if (pfImage.getSurfaceScanImage() != null)
                    {
                        byte[] btData = null;
                        try
                        {
                            // If fetching the extra binary data fails, the error is logged and
                            // btData stays null; the surface is still added with only its scan
                            // data.
                            btData = m_3DModule.m_ImagingProxy.getImageSpecificBinaryFile(pfImage, 300);

                        }
                        catch (Exception e)
                        {
                            RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
                        }
                        byte[] byData = pfImage.getSurfaceScanImage();
                        m_CubeRenderer.add3DPhotoOverlay(ovl, byData, btData, m_ImageController);
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        // When switches are rebuilt here, tracing is switched off because only
                        // scene geometry changed, not the volume.
                        if (updateSwitches)
                        {
                            m_CubeRenderer.updateSwitches();
                            m_RayTracingPanel.m_NeedToTrace = false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * For threshold surfaces, a changed threshold (0 when the overlay is disabled) forces a fast
     * retrace. Otherwise only the surface is redrawn, plus a retrace when the faint flag flipped.
     * Other types go to the CubeRenderer and repaint only when doRefresh is set. A null overlay
     * throws a NullPointerException at the first getType call.
     */
    public boolean updateOverlay(Overlay pfImage, boolean doRefresh)
    {
        if ((pfImage.getType() == 0) || (pfImage.getType() == 3))
        {
            boolean needToTrace = false;
            if (pfImage.getType() == 3)
            {
                if (!m_RayTracingPanel.getThresholdFaint())
                    needToTrace = true;
                m_RayTracingPanel.setThresholdFaint(true);
            }
            else
            {
                if (m_RayTracingPanel.getThresholdFaint())
                    needToTrace = true;
                m_RayTracingPanel.setThresholdFaint(false);
            }
            m_RayTracingPanel.setThresholdColor(pfImage.getColor());
            m_RayTracingPanel.setThresholdTransparency(pfImage.getTransparency());
            int thresh = pfImage.getThreshold();
            if (pfImage.getEnabled() == 0)
                thresh = 0;
            if (m_RayTracingPanel.getThreshold2() != thresh)		//If it is a change
            {
                m_RayTracingPanel.setThreshold2(thresh);
                m_RayTracingPanel.m_NeedToTrace = true;
                m_RayTracingPanel.m_FastRendering = true;
            }
            else
            {
                m_RayTracingPanel.m_NeedToTrace = needToTrace;	//If only faintness is different just repaint the image
                m_RayTracingPanel.m_NeedToDrawSurface = true;
            }
            update();
            return true;
        }
        if (m_CubeRenderer != null)
            m_CubeRenderer.updateOverlay(pfImage);
        if (doRefresh)
        {
            m_RayTracingPanel.m_NeedToUpdateGeometry = false;
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            update();
        }
        return true;

    }

    /**
     * Removes the overlay from the CubeRenderer. When refreshing, geometry is not flagged for
     * rebuild; a plain repaint is requested instead.
     */
    public boolean deleteOverlay(Overlay pfImage, boolean doRefresh)
    {
        if (m_CubeRenderer != null)
            m_CubeRenderer.deleteOverlay(pfImage);
        if (doRefresh)
        {
            m_RayTracingPanel.m_NeedToUpdateGeometry = false;
            update();
        }
        return true;
    }

    /**
     * Switches are looked up by the overlay's image id. An overlay missing from the switch is
     * first added through addOverlay without a switch rebuild, so updateOverlaySwitches always has
     * an entry to toggle.
     */
    public boolean updateOverlaySwitches(Overlay pfImage, boolean add, boolean doRefresh)
    {
        int currOid = pfImage.getPfImageID();
        if (m_CubeRenderer != null)
        {
            if (!m_CubeRenderer.findOverlayInSwitch(currOid)) //Add it first if not present
            {
                addOverlay(pfImage, false);
            }
            m_CubeRenderer.updateOverlaySwitches(currOid, add);
        }
        if (doRefresh)
        {
            m_RayTracingPanel.m_NeedToUpdateGeometry = false;
            update();
        }
        return true;
    }


    /**
     * Changes current view of the 3D rendered image.
     */
    public void changeView(boolean left, boolean front, boolean up)
    {
        double panAngle = 0;
        double tiltAngle = 0;
        {
            if (front)
            {
                panAngle += -90;
                panAngle += (left) ? +30 : -30;
            }
            else
            {
                panAngle += 90;
                panAngle += (left) ? -30 : +30;
            }

            tiltAngle += (up) ? 30 : -30;
        }

        panAngle = panAngle * Math.PI / 180;
        tiltAngle = tiltAngle * Math.PI / 180;

        double rollAngle = 0;


        if (m_RayTracingPanel != null)
        {
            m_RayTracingPanel.setPan(panAngle);
            m_RayTracingPanel.setTilt(tiltAngle);
            m_RayTracingPanel.setRoll(rollAngle);
            m_RayTracingPanel.m_NeedToTrace = true;
            update();
        }
    }

    /**
     * Unlike changeView, the values are passed on unchanged, so the caller supplies angles in the
     * units the panel expects.
     */
    public void panTiltZoom(double pan, double tilt, double zoom)
    {
        if (m_RayTracingPanel != null)
        {
            m_RayTracingPanel.setPan(pan);
            m_RayTracingPanel.setTilt(tilt);
            m_RayTracingPanel.setZoom(zoom);
            m_RayTracingPanel.m_NeedToTrace = true;
            update();
        }
    }

    /**
     * Copies the controller's translation, rotations, scale and cut distance to the panel and
     * requests a retrace without repainting. The bubble radius is half the diagonal of a cube
     * whose edge is sizeX times the pixel size in mm.
     */
    public void updateViewOperations()
    {
        // retrieves the GUI factors
        Vector3d rendTrans = m_ImageController.getRendTranslation();
        double rendTilt = m_ImageController.getRendTilt();
        double rendRoll = m_ImageController.getRendRoll();
        double rendRot = m_ImageController.getRendRotation();
        double rendScale = m_ImageController.getRendScale();
        double rendCut = m_ImageController.getRendCut();

        double boxDiameter = (double) m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        double bubbleRadius = Math.sqrt(3 * boxDiameter * boxDiameter) / 2.0;

        // Cut distances outside (-r - 600, r - 600] snap to r - 600. Example: sizeX 500 at 0.2 mm
        // gives an edge of 100 and r ≈ 86.6, so the range is about -686.6..-513.4, and a cut of 0
        // becomes -513.4.
        if (rendCut > bubbleRadius - 600.0 || rendCut < -bubbleRadius - 600.0)
            rendCut = bubbleRadius - 600.0;	//Cutter wont go further

        // pushes the changes to the RendererPanel
        m_RayTracingPanel.setCOI(rendTrans);
        m_RayTracingPanel.setTilt(rendTilt);
        m_RayTracingPanel.setRoll(rendRoll);
        m_RayTracingPanel.setPan(rendRot);
        m_RayTracingPanel.setCutterPlaneDist(rendCut);
        m_RayTracingPanel.setZoom(rendScale);
        m_RayTracingPanel.m_NeedToTrace = true;
    }

    /**
     * Loads the main volume into the panel. It returns early only when the same data array is
     * already loaded and newImage is false. Missing pseudo points or colors fall back to the
     * defaults. A null image clears the panel's buffers instead.
     */
    public void setImage(RawImage rawImg, int rendererFactor, int textureQuality, boolean newImage)
    {
        if (rawImg != null)
        {
            if ((m_RayTracingPanel.getData() != null) && (m_RayTracingPanel.getData() == rawImg.getData16()))
            {
                if (!newImage)
                {
                    System.out.println("RendererPanelRT:setImage:same data set already");
                    return;
                }
            }
            m_RayTracingPanel.m_NeedToTrace = true;

            Point2D[] pseudoPoints = m_ImageController.getCImage().getPseudoPoints();
            if (pseudoPoints == null)
                pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();

            Color[] pseudoColors = m_ImageController.getCImage().getPseudoColors();
            if (pseudoColors == null)
                pseudoColors = PseudoColors.getDefaultPseudoColors(0);

            m_RayTracingPanel.init(m_ImageController.getImageID(0),
                    rawImg.getData16(), rawImg.getWidth(), rawImg.getHeight(),
                    rawImg.getNumFrames(),
                    rawImg.getWidth() * m_ImageController.getPixelSizeMM(),
                    rawImg.getHeight() * m_ImageController.getPixelSizeMM(),
                    rawImg.getNumFrames() * m_ImageController.getPixelSizeMM(),
                    pseudoPoints, pseudoColors, newImage);

            // Controlled objects may move within a box that extends half the volume size beyond
            // each side. A 400 voxel width at 0.25 mm (100 mm) allows x from -50 to 150 mm.
            double stretchCubicFactor = 1.5;
            javax.vecmath.Point3d lesserCorner = new javax.vecmath.Point3d((1.0 - stretchCubicFactor) * (rawImg.getWidth() * m_ImageController.getPixelSizeMM()),
                    (1.0 - stretchCubicFactor) * (rawImg.getHeight() * m_ImageController.getPixelSizeMM()),
                    (1.0 - stretchCubicFactor) * (rawImg.getNumFrames() * m_ImageController.getPixelSizeMM()));
            javax.vecmath.Point3d greaterCorner = new javax.vecmath.Point3d(stretchCubicFactor * (rawImg.getWidth() * m_ImageController.getPixelSizeMM()),
                    stretchCubicFactor * (rawImg.getHeight() * m_ImageController.getPixelSizeMM()),
                    stretchCubicFactor * (rawImg.getNumFrames() * m_ImageController.getPixelSizeMM()));
            ControlledShape3D.setControllableVolume(lesserCorner, greaterCorner);
        }
        else
            m_RayTracingPanel.clearBuffers();
    }


    /**
     * Adds a compare volume placed by tfx, using the compare pseudo colors or the compare defaults
     * (index 1). A null image does nothing and does not change any flag.
     */
    public void addImage(RawImage rawImg, int rendererFactor, int textureQuality, double pixelSize_mm, Matrix4d tfx, int imageID)
    {
        if (rawImg != null)
        {
            m_RayTracingPanel.m_NeedToTrace = true;

            Point2D[] compPseudoPoints = m_ImageController.getComparePseudoPoints();
            if (compPseudoPoints == null)
                compPseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();

            Color[] pseudoColors = m_ImageController.getComparePseudoColors();
            if (pseudoColors == null)
                pseudoColors = PseudoColors.getDefaultPseudoColors(1);

            m_RayTracingPanel.addVolume(rawImg.getData16(), rawImg.getWidth(), rawImg.getHeight(), rawImg.getNumFrames(),
                    rawImg.getWidth() * pixelSize_mm,
                    rawImg.getHeight() * pixelSize_mm,
                    rawImg.getNumFrames() * pixelSize_mm,
                    compPseudoPoints, pseudoColors, tfx, imageID);


        }

    }

    public String getModuleKey()
    {
        return "R";
    }

    public int getRenderingType()
    {
        return RAYTRACE_RENDERING;
    }

    /**
     * Clears the crop bounds and the rotated crop copy, restores the remembered overlay setting,
     * and resets data in both the panel and the CubeRenderer. It does not repaint.
     */
    public void resetImage()
    {
        m_CropMinX = -1;
        m_CropMaxX = -1;
        m_CropMinY = -1;
        m_CropMaxY = -1;
        m_CropMinZ = -1;
        m_CropMaxZ = -1;

        m_CropRawImage = null;
        m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
        m_RayTracingPanel.resetData();
        m_CubeRenderer.resetImage();

    }

    /**
     * Exactly one of restore and maximize is visible, matching the state. A retrace is requested
     * because the view size changes, but only when the buttons exist.
     */
    public void setIsMaximized(boolean isMaximized)
    {
        m_IsMaximized = isMaximized;
        if (m_ButtonRestore != null && m_ButtonMaximize != null)
        {
            m_ButtonRestore.setVisible(isMaximized);
            m_ButtonMaximize.setVisible(!isMaximized);

            m_RayTracingPanel.m_NeedToTrace = true;
        }
    }

    /**
     * The first call places the ray tracing panel in the canvas. Later calls do nothing. If adding
     * throws, the error is printed and the flag stays true, so the add is not retried.
     */
    public void setCanvasSize(Dimension imageSize)
    {
        if (!m_RayTracingPanelAdded)
        {
            try
            {
                m_RayTracingPanelAdded = true;
                m_CanvasPanel.add(m_RayTracingPanel, BorderLayout.CENTER);
            }
            catch (Exception e)
            {
                System.out.println("RendererPanelRT:setCanvasSize:error adding canvas3D:" + e);
            }
        }
    }

    /**
     * Forwards only positive thresholds that differ from the current one. The comparison is
     * against the value cast to short, so values above 32767 wrap before comparing.
     */
    public void updateThreshold(int threshold, boolean isPanThresh)
    {
        if (m_RayTracingPanel != null)
        {
            if (m_RayTracingPanel.getThreshold() != (short) threshold)
            {
                if (threshold > 0)
                    m_RayTracingPanel.updateThreshold(threshold, isPanThresh);
            }
        }
    }

    public void setThreshold2(int pThreshold)
    {
        if (m_RayTracingPanel != null)
        {
            if (m_RayTracingPanel.getThreshold2() != (short) pThreshold)
            {
                if (pThreshold > 0)
                    m_RayTracingPanel.setThreshold2(pThreshold);
            }
        }
    }

    public void setThreshold(int threshold, boolean isPanZoom)
    {
        if (m_RayTracingPanel != null)
        {
            if (m_RayTracingPanel.getThreshold() != (short) threshold)
            {
                if (threshold > 0)
                {
                    m_RayTracingPanel.updateThreshold(threshold, false);
                }
            }
        }
    }

    public int getThreshold()
    {
        return m_RayTracingPanel.getThreshold();
    }

    public void setMode(int mode)
    {
        m_RayTracingPanel.setRendMode(mode);
    }

    public int getMode()
    {
        return m_RayTracingPanel.getRendMode();
    }

    /**
     * Transparency maps to a voxel trace count of 30 times the value, capped at 0.95. For example,
     * 0.5 gives 15 and 0.95 gives 28.5, stored as 28. A retrace is requested whenever the computed
     * value differs from the stored count.
     */
    public void setTransparency(double transparency, boolean isPanTransp)
    {
        if (transparency > 0.95)
            transparency = 0.95;
        double temp = 30 * transparency;

        if (m_RayTracingPanel.getVoxelTraceCount() != temp)
        {
            if (temp == 0)
                m_RayTracingPanel.setVoxelTraceCount(0);
            else
                m_RayTracingPanel.setVoxelTraceCount((int) temp);
            m_RayTracingPanel.m_NeedToTrace = true;
        }
    }

    /**
     * Inverse of setTransparency: 15 traced voxels read back as 0.5. The result is capped at 1.0
     * because the count can be set elsewhere above 30.
     */
    public double getTransparency()
    {
        double val = m_RayTracingPanel.getVoxelTraceCount() / 30d;
        if (val > 1.0)
            val = 1.0;
        return val;
    }

    public void removeVolume(int cubeID)
    {
        m_RayTracingPanel.removeVolume(cubeID);
    }


    public boolean isBusy()
    {
        return false;
    }

    public void updateAnnotations(LinkedList<CAnnotation> anns, LinkedList<View3d> faces, double pixelSize_mm)
    {
    }

    public int[] getResultHistogram()
    {
        return m_RayTracingPanel.m_RenderedHistogram;
    }

    /**
     * The int table becomes the panel's slice LUT, and nothing is redrawn or retraced.
     */
    public void setLookupTable(int[] lut)
    {
        m_RayTracingPanel.m_SliceLUT = lut;
    }

    /**
     * A grayscale table only needs the already traced surface redrawn, except in compare mode,
     * where a retrace is requested.
     */
    public void setLookupTable(short[] lut)
    {
        m_RayTracingPanel.m_LUT = lut;

        m_RayTracingPanel.m_NeedToTrace = false;
        if (m_RayTracingPanel.m_IsCompare)
            m_RayTracingPanel.m_NeedToTrace = true;

        m_RayTracingPanel.m_NeedToDrawSurface = true;
    }

    /**
     * Copies the new colors into the panel's existing pseudo table in place, element by element,
     * so lut must be at least as long as that table. Without a table nothing happens. Only the
     * surface is redrawn and repainted, with no retrace.
     */
    public void setColorLookupTable(int[] lut)
    {
        int[] plut = m_RayTracingPanel.getPseudoLUT();

        if (plut == null)
            return;

        for (int i = 0; i < plut.length; i++)
        {
            plut[i] = lut[i];
        }

        m_RayTracingPanel.m_NeedToDrawSurface = true;
        m_RayTracingPanel.m_NeedToTrace = false;
        update();
    }


    public void updatePseudoColors(int curVMode, Point2D[] pseudoPoints, Color[] pseudoColors)
    {
        m_RayTracingPanel.updatePseudoLUT(curVMode, pseudoPoints, pseudoColors);
        m_RayTracingPanel.m_NeedToDrawSurface = true;
        m_RayTracingPanel.m_NeedToTrace = false;
    }

    public boolean getShowAnnotationOverlays()
    {
        return m_RayTracingPanel.showAnnotationOverlay();
    }

    /**
     * Reads the toggle back from the CubeRenderer context by its attribute name. Renaming the
     * attribute there breaks this cast and lookup.
     */
    public boolean getShowVBox()
    {
        ToggleAttr vBoxAttr = (ToggleAttr) m_CubeRenderer.getContext().getAttr("Volume boundaries");
        return vBoxAttr.getValue();
    }

    public boolean getShowPerspective()
    {
        ToggleAttr perspAttr = (ToggleAttr) m_CubeRenderer.getContext().getAttr("Perspective");
        return perspAttr.getValue();

    }

    /**
     * Explorer module keys read the explorer plane flag; any other key reads the compare plane
     * flag. getShowY and getShowZ use the same split.
     */
    public boolean getShowX(String moduleKey)
    {
        if (Constant3D.keyOfExplorer(moduleKey))
        {
            return m_CubeRenderer.m_ShowXPlane;
        }
        else
            return m_CubeRenderer.m_ShowCXPlane;
    }

    public boolean getShowZ(String moduleKey)
    {
        if (Constant3D.keyOfExplorer(moduleKey))
            return m_CubeRenderer.m_ShowZPlane;
        else
            return m_CubeRenderer.m_ShowCZPlane;
    }

    public boolean getShowY(String moduleKey)
    {
        if (Constant3D.keyOfExplorer(moduleKey))
            return m_CubeRenderer.m_ShowYPlane;
        else
            return m_CubeRenderer.m_ShowCYPlane;
    }

    public boolean getShowSagittal()
    {
        return m_CubeRenderer.m_ShowSagittalPlane;
    }

    public boolean getShowPanAxial()
    {
        return m_CubeRenderer.m_ShowAxialPAPlane;
    }

    public boolean getShowCrossSecAxial()
    {
        return m_CubeRenderer.m_ShowAxialCAPlane;
    }

    public boolean getShowPanoramic()
    {
        return m_CubeRenderer.m_ShowPanoramicPlane;
    }

    public boolean getShowCrossSection()
    {
        return m_CubeRenderer.m_ShowCrossSecPlane;
    }

    public boolean getShowTMJAxial()
    {
        return m_CubeRenderer.m_ShowTAPlane;
    }

    public boolean getShowRightPA()
    {
        return m_CubeRenderer.m_ShowPARPlane;
    }

    public boolean getShowLeftPA()
    {
        return m_CubeRenderer.m_ShowPALPlane;
    }

    public boolean getShowRightCross()
    {
        return m_CubeRenderer.m_ShowCRPlane;
    }

    public boolean getShowLeftCross()
    {
        return m_CubeRenderer.m_ShowCLPlane;
    }


    public boolean getShowPseudo()
    {
        return true;
    }


    /**
     * Requests a repaint first and rebuilds the CubeRenderer switches after it.
     */
    public void updateSwitches()
    {
        update();
        m_CubeRenderer.updateSwitches();
    }

    /**
     * The only repaint gate in this class. Nothing is drawn while painting is paused (before init,
     * or with every generation group off) or while the main volume is being loaded.
     */
    public void update()
    {
        if (!m_PausePaint && !m_InSetImageToRenderer)
            m_RayTracingPanel.repaint();
    }

    public void updateJava3D()
    {
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
    }


    /**
     * Traces the volume again but leaves the Java3D scene as it is.
     */
    public void updateRaytracing()
    {
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_NeedToUpdateJava3D = false;
        update();
    }

    /**
     * These plane visibility handlers only flag a Java3D update; the caller must call update() to
     * see the change.
     */
    public void onShowExplorerPlanes(boolean x, boolean y, boolean z)
    {
        m_CubeRenderer.onShowExplorerPlanes(x, y, z);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }

    public void onShowPanoramicPlanes(boolean pa, boolean ca, boolean ps)
    {
        m_CubeRenderer.onShowPanoramicPlanes(pa, ca, ps);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }

    public void onShowCrossSectionPlanes(boolean cc, boolean pc, boolean ap)
    {
        // Cross-section visibility also depends on the tangent and implant-centric flags, so those
        // are passed along from this panel's state.
        m_CubeRenderer.onShowCrossSectionPlanes(cc, pc, ap, m_ShowTangentCrossSec, m_ImplantCentricMode);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }

    public void onShowTMJPlanes(boolean pa, boolean cc, boolean ap)
    {
        m_CubeRenderer.onShowTMJPlanes(pa, cc, ap);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }

    public void onShowComparePlanes(boolean cx, boolean cy, boolean cz)
    {
        m_CubeRenderer.onShowComparePlanes(cx, cy, cz);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }


    public void onClearAllPlanes()
    {
        m_CubeRenderer.clearOtherSwitches(null);
    }

    public void setShowPseudo(boolean showPseudo)
    {
    }

    public void setCrop(int ox, int rx, int oy, int ry, int oz, int rz)
    {
    }

    public void setLightDirection(boolean left)
    {
        m_RayTracingPanel.setLightMode(left);
    }

    /**
     * Mode 2 is reported as true; any other light mode reads as false.
     */
    public boolean getLightDirection()
    {
        return m_RayTracingPanel.m_LightMode == 2;
    }

    public void setSmoothing(boolean smooth)
    {
        m_RayTracingPanel.setSmoothing(smooth);
    }

    public boolean getSmoothing()
    {
        return m_RayTracingPanel.m_Smoothing > 0;
    }

    public void setDistanceBlur(boolean blur)
    {
        m_RayTracingPanel.setDistanceBlur(blur);
    }

    public boolean getDistanceBlur()
    {
        return m_RayTracingPanel.m_DoDistanceBlur;
    }

    public void setAutoLevels(boolean autoLevel)
    {
        m_RayTracingPanel.setAutoLevels(autoLevel);
    }

    public boolean getAutoLevels()
    {
        return m_RayTracingPanel.m_AutoLevels;
    }

    public void setRendOptions()
    {
    }

    /**
     * Only SliceControllerPan sources are used; any other source is ignored. The spline is rotated
     * into the render frame and stored with the data range and 1 / pixel size, the voxels per mm.
     */
    public void updatePanoramicPlaneValues(Object source)
    {
        if(source instanceof SliceControllerPan)
        {
            SliceControllerPan slice = (SliceControllerPan) source;
            int dataRangeMin = slice.getDataRangeMin();
            int dataRangeMax = slice.getDataRangeMax();

            m_CubeRenderer.m_PanoramicPlaneValueAttr.set(slice.getRendRotatedVec3Spline(slice.getCurrentVec3Spline()), dataRangeMin, dataRangeMax, 1.0f / m_ImageController.getPixelSizeMM());
        }
    }

    /**
     * Stores the regular panoramic spline and then the autofocus curve in the same attribute. The
     * volume dimensions are set after each, so both curves use the current size.
     */
    public void updatePanoramicAutofocusPlaneValues(Object source)
    {
        if(source instanceof SliceControllerPan)
        {
            SliceControllerPan slice = (SliceControllerPan) source;
            int dataRangeMin = slice.getDataRangeMin();
            int dataRangeMax = slice.getDataRangeMax();

            m_CubeRenderer.m_PanoramicPlaneValueAttr.set(slice.getRendRotatedVec3Spline(slice.getCurrentVec3Spline()),
                    dataRangeMin, dataRangeMax, 1.0f / m_ImageController.getPixelSizeMM());
            m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX(),
                    m_ImageController.getSizeY(), m_ImageController.getSizeZ(), m_ImageController.getPixelSizeMM());
            // Autofocus plane as well
            m_CubeRenderer.m_PanoramicPlaneValueAttr.setPlane3D(slice.getPanoramicAutofocusCurveRendRotated(),
                    dataRangeMin, dataRangeMax, 1.0f / m_ImageController.getPixelSizeMM());
            m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX(),
                    m_ImageController.getSizeY(), m_ImageController.getSizeZ(), m_ImageController.getPixelSizeMM());
        }
    }

    /**
     * Dispatches on the event id. Each handled change either recomputes the affected planes,
     * informs the CubeRenderer and repaints only if such a plane is visible, or, when the group is
     * not generating, marks that group pending for REGENERATE. Sources are cast to the controller
     * type the event id implies; another type throws a ClassCastException.
     */
    public void sliceChangePerformed(SliceChangeEvent e)
    {
        int id = e.getID();
        boolean isAdjusting = e.getChangeState();
        SliceController source = (SliceController) e.getSource();
        String moduleKey = source.getUIKey();

        // Autofocus planes are rebuilt only when the drag has ended, so interactive adjustment
        // does not recompute the curve for every step.
        if (!isAdjusting && id == SliceChangeEvent.PANORAMIC_AUTOFOCUS_CHANGE)
        {
            if (m_GenerationStatePanSec)
            {

                SliceControllerPan slicePan = (SliceControllerPan) source;
                m_PixelSize = slicePan.getPixelSize();
                updatePanoramicAutofocusPlaneValues(slicePan);
                m_CubeRenderer.updatePanoramicAutofocusPlane();
                if (getShowPanoramic())
                {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }

            }
            else
                m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
        }
        else if (id == SliceChangeEvent.PANORAMIC_TYPE_CHANGE)
        {
            if (m_GenerationStatePanSec)
            {
                System.out.println("RenderPanelRT::sliceChangePerformed PANORAMIC_TYPE_CHANGE - repaint");
                SliceControllerPan slicePan = (SliceControllerPan) source;
                m_CubeRenderer.onPanoramicTypeChange(slicePan.getPanoramicAutofocus());
                if (getShowPanoramic())
                {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }
            else
                m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
        }
        else if (id == SliceChangeEvent.FOCUS_CHANGE)
        {
            // FOCUS_CHANGE carries the plane name in the event key. X, Y and Z are explorer
            // planes; CX, CY and CZ are compare planes; PA, CA and PS are panoramic planes; TA is
            // the TMJ axial plane. Other names are ignored.
            String volName = e.getKey();
            if (volName.equals("X"))
            {
                if (m_GenerationStateExp)
                {
                    // The mirror flags decide the sign of the width and height vectors, so a
                    // mirrored view draws the plane with a flipped orientation, matching generate.
                    updateExplorerPlane(((SliceController)e.getSource()).getCurrentSlice("X"), CubeOrientation.DIR_X, (m_Left ? 1 : -1), 1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowX(moduleKey))
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }

                }
                else
                    m_SliceGenerationNeeded[EXPLORER] = true;
            }
            else if (volName.equals("Y"))
            {
                if (m_GenerationStateExp)
                {
                    updateExplorerPlane(((SliceController)e.getSource()).getCurrentSlice("Y"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowY(moduleKey))
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }

                }
                else
                    m_SliceGenerationNeeded[EXPLORER] = true;
            }
            else if (volName.equals("Z"))
            {
                if (m_GenerationStateExp)
                {
                    updateExplorerPlane(((SliceController)e.getSource()).getCurrentSlice("Z"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowZ(moduleKey))
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }

                }
                else
                    m_SliceGenerationNeeded[EXPLORER] = true;
            }
            else if (volName.equals("CX"))
            {
                if (m_GenerationStateCompare)
                {
                    updateComparePlane(((SliceController)e.getSource()).getCurrentSlice("CX"), CubeOrientation.DIR_X, (m_Left ? 1 : -1), 1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowX(moduleKey))
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }

                }
                else
                    m_SliceGenerationNeeded[COMPARE] = true;
            }
            else if (volName.equals("CY"))
            {
                if (m_GenerationStateCompare)
                {
                    updateComparePlane(((SliceController)e.getSource()).getCurrentSlice("CY"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowY(moduleKey))
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }

                }
                else
                    m_SliceGenerationNeeded[COMPARE] = true;
            }
            else if (volName.equals("CZ"))
            {
                if (m_GenerationStateCompare)
                {
                    updateComparePlane(((SliceController)e.getSource()).getCurrentSlice("CZ"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowZ(moduleKey))
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }

                }
                else
                    m_SliceGenerationNeeded[COMPARE] = true;
            }
            else if (volName.equals("PA"))
            {
                if (m_GenerationStatePanSec)
                {
                    updateAxialPAPlane(((SliceControllerPan) e.getSource()).getCurrentSlice(volName));
                    m_CubeRenderer.updatePanoramicPlanes();

                    if (getShowPanAxial())
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                }
                else
                    m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
            }
            else if (volName.equals("CA"))
            {
                if (m_GenerationStatePanSec)
                {
                    updateAxialCAPlane(((SliceControllerPan) e.getSource()).getCurrentSlice(volName));
                    m_CubeRenderer.updatePanoramicPlanes();

                    if (getShowCrossSecAxial())
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                }
                else
                    m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
            }
            // Same but for sagittal
            else if (volName.equals("PS"))
            {
                if (m_GenerationStatePanSec)
                {
                    updateSagittalPlane(((SliceControllerPan) e.getSource()).getCurrentSlice("PS"));
                    m_CubeRenderer.updatePanoramicPlanes();

                    if (getShowSagittal())
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                }
                else
                    m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
            }
            else if (volName.equals("TA"))
            {
                if (m_GenerationStateTMJ)
                {
                    updateTMJAxialPlane(((SliceControllerTMJ) e.getSource()).getCurrentSlice("TA"));
                    m_CubeRenderer.updateTMJPlanes();
                    if (getShowTMJAxial())
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                }
                else
                    m_SliceGenerationNeeded[TMJ] = true;
            }
        }
        else if (id == SliceChangeEvent.SECTIONAL_FOCUS_CHANGE || id == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE)
        {
            if (m_GenerationStatePanSec)
            {
                SliceControllerPan slicePan = (SliceControllerPan) source;
                // The section width is converted with the current pixel size, and the slice
                // position is rounded to the nearest section index (for example, 12.6 becomes 13).
                updateCrossSectionPlane(slicePan.getRendRotatedSections(), slicePan.getSectionWidth("CC") / m_PixelSize, (int)(slicePan.getCurrentSlice("CC") + 0.5),
                        slicePan.getDataRangeMin(), slicePan.getDataRangeMax(),slicePan.getCentricViewAngle());
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowCrossSection())
                {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }
            else
            {
                m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
            }
        }
        else if (id == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE || id == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE)
        {
            if (m_GenerationStatePanSec)
            {
                updatePanoramicPlaneValues((SliceControllerPan) source);
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowPanoramic())
                {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }
            else
            {
                m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
            }
        }
        else if (id == SliceChangeEvent.CROP_AREA_CHANGE)
        {
            SliceController sc = (SliceController) e.getSource();
            // Crops are applied only when the change state is true, and only if some crop value
            // actually differs. When the explorer is not generating, the crop is left for the next
            // regeneration.
            if (e.getChangeState())
            {
                if (setCropValues((int)sc.getCropOriginX(), (int)sc.getCropOriginY(), (int)sc.getCropOriginZ(),
                        (int) sc.getCropX(), (int) sc.getCropY(), (int) sc.getCropZ()))
                {
                    if (m_GenerationStateExp)
                    {
                        doCrop();
                    }
                    else
                        m_SliceGenerationNeeded[EXPLORER] = true;
                }

            }
        }
        else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED)
        {
            // Whole-cube changes rebuild every plane of the event's group, but only when that
            // group is generating and its module is selected. Otherwise generationState has
            // already marked it pending.
            if (generationState(moduleKey))
            {
                generate(source, moduleKey);
                update();
            }
        }
        else if (id == SliceChangeEvent.CUBE_EXPLORED || id == SliceChangeEvent.CUBE_TURNED)
        {
            m_PixelSize = source.getPixelSize();
            if (generationState(moduleKey))
            {
                generate(source, moduleKey);
                update();
            }
        }
        else if (id == SliceChangeEvent.CUBE_CHANGED || id == SliceChangeEvent.DEFAULT_STATE)
        {
            m_PixelSize = source.getPixelSize();
            if (generationState(moduleKey))
            {
                generate(source, moduleKey);
                update();
            }
        }
        else if (id == SliceChangeEvent.REGENERATE)
        {
            // Replays the pending planes for the group without repainting. generate only flags a
            // Java3D update.
            m_PixelSize = source.getPixelSize();
            if (generationNeeded(moduleKey))
            {
                generate(source, moduleKey);
            }
        }
        else if (id == SliceChangeEvent.DATA_TURNED)
        {
            // The compare volume follows the second superimpose orientation, so turning the data
            // only updates the transform, not the planes.
            Matrix4d compareTfx = m_SuperimposeOrientations[1].getCompareTfx();
            m_RayTracingPanel.setCompareTransform(compareTfx);
        }
        else if (id == SliceChangeEvent.TMJ_SECTIONAL_FOCUS_CHANGE)
        {
            if (m_GenerationStateTMJ)
            {
                SliceControllerTMJ sliceCtrlTMJ = (SliceControllerTMJ) source;
                updateRightPAPlane(sliceCtrlTMJ.getRendRotatedRightPASections(), sliceCtrlTMJ.getRightPASectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("PAR") + 0.5),
                        sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                updateLeftPAPlane(sliceCtrlTMJ.getRendRotatedLeftPASections(), sliceCtrlTMJ.getLeftPASectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("PAL") + 0.5),
                        sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                updateRightCrossPlane(sliceCtrlTMJ.getRendRotatedRightSections(), sliceCtrlTMJ.getRightSectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("CR") + 0.5),
                        sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                updateLeftCrossPlane(sliceCtrlTMJ.getRendRotatedLeftSections(), sliceCtrlTMJ.getLeftSectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("CL") + 0.5),
                        sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                m_CubeRenderer.updateTMJPlanes();
                if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross())
                {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }
            else
                m_SliceGenerationNeeded[TMJ] = true;
        }
        else if (id == SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE)
        {
            String key = e.getKey();
            SliceControllerTMJ sliceCtrlTMJ = (SliceControllerTMJ) source;
            // A null key updates both sides; "R" or "L" updates one. With a null key the right
            // side does not repaint on its own, so at most the left branch repaints.
            if (key == null || key.equals("R"))
            {
                if (m_GenerationStateTMJ)
                {
                    updateRightPAPlane(sliceCtrlTMJ.getRendRotatedRightPASections(), sliceCtrlTMJ.getRightPASectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("PAR") + 0.5),
                            sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                    updateRightCrossPlane(sliceCtrlTMJ.getRendRotatedRightSections(), sliceCtrlTMJ.getRightSectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("CR") + 0.5),
                            sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                    if (key != null && (getShowRightPA() || getShowRightCross()))
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                }
                else
                    m_SliceGenerationNeeded[TMJ] = true;
            }
            if (key == null || key.equals("L"))
            {

                if (m_GenerationStateTMJ)
                {
                    updateLeftPAPlane(sliceCtrlTMJ.getRendRotatedLeftPASections(), sliceCtrlTMJ.getLeftPASectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("PAL") + 0.5),
                            sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                    updateLeftCrossPlane(sliceCtrlTMJ.getRendRotatedLeftSections(), sliceCtrlTMJ.getLeftSectionWidth(), (int)(sliceCtrlTMJ.getCurrentSlice("CL") + 0.5),
                            sliceCtrlTMJ.getDataRangeMin(), sliceCtrlTMJ.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                    if (getShowLeftPA() || getShowLeftCross())
                    {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }


                }
                else
                    m_SliceGenerationNeeded[TMJ] = true;
            }
        }else if (id == SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED)
        {
            if (m_GenerationStatePanSec)
            {
                SliceControllerPan slicePan = (SliceControllerPan) source;
                updateImplantCentricPlane(slicePan.getCentricViewWidth(), slicePan.getCentricViewHeight(),
                                        slicePan.getCentricViewAngle(), slicePan.getSections());
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowCrossSection())
                {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }
            else
            {
                m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
            }
        }
    }

    /**
     * Builds the top-left corner in voxel units: start from the centre shifted by -sizeX in z,
     * then subtract half the extent along width, height and base. For example, 400 voxels per axis
     * moves the corner 200 voxels back along each. The slice offset along the base is added after
     * scaling by ps.
     */
    private void updateExplorerPlane(double abs, Object dir, int wDir, int hDir)
    {
        Vec3 wVec = (new Vec3(m_ExpOrientation.getWidthVec(dir))).scale((double) wDir);
        Vec3 hVec = (new Vec3(m_ExpOrientation.getHeightVec(dir))).scale((double) hDir);
        Vec3 bVec = new Vec3(m_ExpOrientation.getBaseVec(dir));
        int wSize = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
        int hSize = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
        int bSize = m_ExpOrientation.getSize(dir);
        Vec3 topleft = (new Vec3(m_ExpOrientation.getCenter(dir))).add(new Vec3(0, 0, -m_ImageController.getSizeX()));
        topleft = topleft.add(wVec.scale((double) wSize * (-(1 / (double) 2))));
        topleft = topleft.add(hVec.scale((double) hSize * (-(1 / (double) 2))));
        topleft = topleft.add(bVec.scale((double) bSize * (-(1 / (double) 2))));
        double ps = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        // With ps = sizeX × mm per voxel and setExplorerPlane later dividing by the axis size, the
        // sizeX factors cancel when the sizes match, leaving the position in mm. The width and
        // height vectors keep the ps factor.
        setExplorerPlane(dir, topleft.scale(ps).add(bVec.scale(abs).scale(ps)), hVec.scale(ps), wVec.scale(ps));
    }

    private void updateComparePlane(double abs, Object dir, int wDir, int hDir)
    {
        CrossCubeOrientation cOrient = m_SuperimposeOrientations[0];
        Vec3 wVec = (new Vec3(cOrient.getWidthVec(dir))).scale((double) wDir);
        Vec3 hVec = (new Vec3(cOrient.getHeightVec(dir))).scale((double) hDir);
        Vec3 bVec = new Vec3(cOrient.getBaseVec(dir));
        int wSize = cOrient.getSize(cOrient.getWidthDir(dir));
        int hSize = cOrient.getSize(cOrient.getHeightDir(dir));
        int bSize = cOrient.getSize(dir);
        Vec3 topleft = (new Vec3(cOrient.getCenter(dir))).add(new Vec3(0, 0, -m_ImageController.getSizeX()));
        topleft = topleft.add(wVec.scale((double) wSize * (-(1 / (double) 2))));
        topleft = topleft.add(hVec.scale((double) hSize * (-(1 / (double) 2))));
        topleft = topleft.add(bVec.scale((double) bSize * (-(1 / (double) 2))));
        // Here ps uses the base size, and setComparePlane divides by the same bSize, so the
        // position ends up as (topleft + base × abs) × mm per voxel.
        double ps = (double) bSize * m_ImageController.getPixelSizeMM();
        setComparePlane(dir, topleft.scale(ps).add(bVec.scale(abs).scale(ps)), hVec.scale(ps), wVec.scale(ps),1/(double)bSize);
    }

    /**
     * Each direction is normalized by its own axis size, and z is negated before storing, the same
     * sign flip every plane update in this class applies. An unknown direction stores nothing.
     */
    private void setExplorerPlane(Object dir, Vec3 pos, Vec3 hVec, Vec3 wVec)
    {
        pos = (new Vec3(pos));
        if (dir == CubeOrientation.DIR_X)
        {
            pos = pos.scale(1f / (double) m_XSize);
            pos.z = -pos.z;
            m_CubeRenderer.m_XPlaneValueAttr.set(pos, hVec, wVec);
        }
        else if (dir == CubeOrientation.DIR_Y)
        {
            pos = pos.scale(1f / (double) m_YSize);
            pos.z = -pos.z;
            m_CubeRenderer.m_YPlaneValueAttr.set(pos, hVec, wVec);
        }
        else if (dir == CubeOrientation.DIR_Z)
        {
            pos = pos.scale(1f / (double) m_ZSize);
            pos.z = -pos.z;
            m_CubeRenderer.m_ZPlaneValueAttr.set(pos, hVec, wVec);
        }
    }

    private void setComparePlane(Object dir, Vec3 pos, Vec3 hVec, Vec3 wVec, double dVal)
    {
        pos = (new Vec3(pos));

        if (dir == CubeOrientation.DIR_X)
        {
            pos = pos.scale(dVal);
            pos.z = -pos.z;
            m_CubeRenderer.m_CXPlaneValueAttr.set(pos, hVec, wVec);
        }
        else if (dir == CubeOrientation.DIR_Y)
        {
            pos = pos.scale(dVal);
            pos.z = -pos.z;
            m_CubeRenderer.m_CYPlaneValueAttr.set(pos, hVec, wVec);
        }
        else if (dir == CubeOrientation.DIR_Z)
        {
            pos = pos.scale(dVal);
            pos.z = -pos.z;
            m_CubeRenderer.m_CZPlaneValueAttr.set(pos, hVec, wVec);
        }
    }

    /**
     * Panoramic axial plane: height is flipped and the slice offset is added before dividing by
     * m_ZSize and scaling by ps. The pixel size and its inverse go with the attribute as cube
     * values.
     */
    private void updateAxialPAPlane(double abs)
    {
        Object dir = CubeOrientation.DIR_Z;
        Vec3 wVec = new Vec3(m_PanOrientation.getWidthVec(dir));
        Vec3 hVec = (new Vec3(m_PanOrientation.getHeightVec(dir))).scale(-1.0f);
        Vec3 bVec = new Vec3(m_PanOrientation.getBaseVec(dir));
        int wSize = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int hSize = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int bSize = m_PanOrientation.getSize(dir);
        Vec3 topleft = (new Vec3(m_PanOrientation.getCenter(dir))).add(new Vec3(0, 0, -m_ImageController.getSizeX()));
        topleft = topleft.add(wVec.scale((double) wSize * (-(1 / (double) 2))));
        topleft = topleft.add(hVec.scale((double) hSize * (-(1 / (double) 2))));
        topleft = topleft.add(bVec.scale((double) bSize * (-(1 / (double) 2))));

        topleft = topleft.add(bVec.scale(abs));
        topleft = topleft.scale(1f / (double) m_ZSize);
        topleft.z = -topleft.z;
        double ps = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr aAP = m_CubeRenderer.m_AxialPAPlaneValueAttr;
        aAP.set(topleft.scale(ps), hVec.scale(ps), wVec.scale(ps));
        aAP.setCubeValues(m_ImageController.getPixelSizeMM(), 1f / m_ImageController.getPixelSizeMM());

    }

    private void updateAxialCAPlane(double abs)
    {
        // Uses the linked orientation when the panoramic orientation has one, so the cross-section
        // axial plane follows the cube that the cross sections are cut from.
        CubeOrientation pOrient = (m_PanOrientation.hasLinkedOrientation()) ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
        Object dir = CubeOrientation.DIR_Z;
        Vec3 wVec = new Vec3(pOrient.getWidthVec(dir));
        Vec3 hVec = (new Vec3(pOrient.getHeightVec(dir))).scale(-1.0f);
        Vec3 bVec = new Vec3(pOrient.getBaseVec(dir));
        int wSize = pOrient.getSize(pOrient.getWidthDir(dir));
        int hSize = pOrient.getSize(pOrient.getHeightDir(dir));
        int bSize = pOrient.getSize(dir);
        Vec3 topleft = (new Vec3(pOrient.getCenter(dir))).add(new Vec3(0, 0, -m_ImageController.getSizeX()));
        topleft = topleft.add(wVec.scale(((double) wSize) * (-(1 / (double) 2))));
        topleft = topleft.add(hVec.scale(((double) hSize) * (-(1 / (double) 2))));
        topleft = topleft.add(bVec.scale(((double) bSize) * (-(1 / (double) 2))));

        topleft = topleft.add(bVec.scale(abs));
        topleft = topleft.scale(1f / (double) m_ZSize);
        topleft.z = -topleft.z;
        double ps = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr aCA = m_CubeRenderer.m_AxialCAPlaneValueAttr;
        aCA.set(topleft.scale(ps), hVec.scale(ps), wVec.scale(ps));
        aCA.setCubeValues(m_ImageController.getPixelSizeMM(), 1f / m_ImageController.getPixelSizeMM());
    }

    private void updateSagittalPlane(double abs)
    {
        // Same construction as the axial planes along the X direction, normalized by m_XSize and
        // with the height vector not flipped.
        Object dir = CubeOrientation.DIR_X;
        Vec3 wVec = new Vec3(m_PanOrientation.getWidthVec(dir));
        Vec3 hVec = new Vec3(m_PanOrientation.getHeightVec(dir));
        Vec3 bVec = new Vec3(m_PanOrientation.getBaseVec(dir));
        int wSize = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int hSize = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int bSize = m_PanOrientation.getSize(dir);
        Vec3 topleft = (new Vec3(m_PanOrientation.getCenter(dir))).add(new Vec3(0, 0, -m_ImageController.getSizeX()));
        topleft = topleft.add(wVec.scale((double) wSize * (-(1 / (double) 2))));
        topleft = topleft.add(hVec.scale((double) hSize * (-(1 / (double) 2))));
        topleft = topleft.add(bVec.scale((double) bSize * (-(1 / (double) 2))));

        topleft = topleft.add(bVec.scale(abs));
        topleft = topleft.scale(1f / (double) m_XSize);
        topleft.z = -topleft.z;
        double ps = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr aSS = m_CubeRenderer.m_SagittalPlaneValueAttr;
        aSS.set(topleft.scale(ps), hVec.scale(ps), wVec.scale(ps));
        aSS.setCubeValues(m_ImageController.getPixelSizeMM(), 1f / m_ImageController.getPixelSizeMM());
    }


    private void updateCrossSectionPlane(ArrayList<Vec3[]> sections, double width, double index, int dataRangeMin, int dataRangeMax, double viewAngle)
    {
        // Only the upper bound is checked, so a negative index throws from get. The tangent plane
        // reuses the converted points 0, 3 and 2, which requires the converted set to hold at
        // least four points.
        if (index < sections.size())
        {
            Vec3[] section = sections.get((int) (index + 0.5));
            section = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(section, false);
            m_CubeRenderer.m_CrossSecPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());

            Vec3[] sectionTangent = { section[0], section[3], section[2]  };
            m_CubeRenderer.m_TangentCrossSecPlaneValueAttr.set(sectionTangent, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
    }

    private void updateImplantCentricPlane(double centricW, double centricH, double centricVA, ArrayList<Vec3[]> sections)
    {
        //Plane explores the current panoramic cube
        CubeOrientation pOrient = (m_PanOrientation.hasLinkedOrientation()) ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;

        Vec3[] section = new Vec3[3];
        double ix = m_ImageController.getSizeX() * 0.5;
        double iy = m_ImageController.getSizeY() * 0.5;
        double diff = 9999999.0;
        Vec3[] minSection = null;
        Point3d mapped = null;

        // Find the section closest to the rotated volume center

        if (sections != null)
        {

            // The volume centre (half of sizeX and sizeY at z 0) is rotated into the panoramic
            // frame, and the section whose first point lies nearest to it in x,y is chosen. Null
            // sections skip the search.
            mapped = pOrient.getRotationMatrix().rotatePnt(new Point3d(ix, iy, 0));

            for (Vec3[] curve : sections)
            {
                // Compare the x,y of the section's first point with the rotated center
                double currDiff = RxMathTools3D.distBetweenPoints(mapped.x, mapped.y, 0, curve[0].x, curve[0].y, 0);
                if (diff > currDiff) // To find the one with least diff
                {
                    diff = currDiff;
                    minSection = curve;
                }
            }
        }

        // Plane rotation is derived from the view angle
        double angle = centricVA - (Math.PI / 2);

        if (minSection != null)
        {
            minSection = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(pOrient.getRotationMatrix().unrotateVecPoint(minSection), false);
            Vec3 secDir = new Vec3(minSection[1]);
            secDir.z = 0;
            // The chosen section's in-plane direction adds its angle from the x axis. acos returns
            // 0..π, so directions mirrored across x give the same angle.
            double secAngle = Math.acos(secDir.normalize().x);
            angle = angle + secAngle;
        }


        // Example: a view angle of π/2 with no section gives angle 0, so the plane runs through
        // the centre along +x with z as its second axis.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        section[0] = new Vec3(ix, iy, 0);
        section[1] = new Vec3(ix + cos, iy + sin, 0);
        section[2] = new Vec3(ix, iy, 1);
        int dataRangeMin = 0;
        int dataRangeMax = m_ImageController.getSizeZ();

        // The three points are rotated into the render frame and converted to the unit set. The
        // plane spans the full z range and its width is sizeX. The tangent plane again uses
        // converted points 0, 3 and 2.
        section = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(pOrient.getRotationMatrix().rendRotateVecPoint(section), false);
        m_CubeRenderer.m_ImplantCentricPlaneValueAttr.set(section, m_ImageController.getSizeX(), dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());


        Vec3[] tanSection = { section[0], section[3], section[2]  };

        m_CubeRenderer.m_ImplantCentricTangentPlaneValueAttr.set(tanSection, m_ImageController.getSizeX(), dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
    }

    private void updateTMJAxialPlane(double abs)
    {
        // Uses the panoramic orientation directly, without following a linked orientation as the
        // cross-section axial plane does.
        CubeOrientation pOrient = m_PanOrientation;
        Object dir = CubeOrientation.DIR_Z;
        Vec3 wVec = new Vec3(pOrient.getWidthVec(dir));
        Vec3 hVec = (new Vec3(pOrient.getHeightVec(dir))).scale(-1.0f);
        Vec3 bVec = new Vec3(pOrient.getBaseVec(dir));
        int wSize = pOrient.getSize(pOrient.getWidthDir(dir));
        int hSize = pOrient.getSize(pOrient.getHeightDir(dir));
        int bSize = pOrient.getSize(dir);
        Vec3 topleft = (new Vec3(pOrient.getCenter(dir))).add(new Vec3(0, 0, -m_ImageController.getSizeX()));
        topleft = topleft.add(wVec.scale((double) wSize * (-(1 / (double) 2))));
        topleft = topleft.add(hVec.scale((double) hSize * (-(1 / (double) 2))));
        topleft = topleft.add(bVec.scale((double) bSize * (-(1 / (double) 2))));

        topleft = topleft.add(bVec.scale(abs));
        topleft = topleft.scale(1f / (double) m_ZSize);
        topleft.z = -topleft.z;
        double ps = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr aAP = m_CubeRenderer.m_AxialTMJPlaneValueAttr;
        aAP.set(topleft.scale(ps), hVec.scale(ps), wVec.scale(ps));
        aAP.setCubeValues(m_ImageController.getPixelSizeMM(), 1f / m_ImageController.getPixelSizeMM());
    }

    private void updateRightPAPlane(ArrayList<Vec3[]> sections, double width, int index, int dataRangeMin, int dataRangeMax)
    {
        // A missing section (index -1 or past the end) stores three zero vectors, which gives the
        // attribute a degenerate plane. The left PA and both cross planes below handle missing
        // sections the same way.
        if (index > -1 && index < sections.size())
        {
            Vec3[] section = sections.get(index);
            section = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(section, false);
            m_CubeRenderer.m_RightPAPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
        else
        {
            // No PA is available
            Vec3[] section = new Vec3[3];
            section[0] = new Vec3();
            section[1] = new Vec3();
            section[2] = new Vec3();
            m_CubeRenderer.m_RightPAPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
    }

    private void updateLeftPAPlane(ArrayList<Vec3[]> sections, double width, int index, int dataRangeMin, int dataRangeMax)
    {
        if (index > -1 && index < sections.size())
        {
            Vec3[] section = sections.get(index);
            section = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(section, false);
            m_CubeRenderer.m_LeftPAPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
        else
        {
            // No PA is available
            Vec3[] section = new Vec3[3];
            section[0] = new Vec3();
            section[1] = new Vec3();
            section[2] = new Vec3();
            m_CubeRenderer.m_LeftPAPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
    }

    private void updateRightCrossPlane(ArrayList<Vec3[]> sections, double width, int index, int dataRangeMin, int dataRangeMax)
    {
        if (index > -1 && index < sections.size())
        {
            Vec3[] section = sections.get(index);
            section = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(section, false);
            m_CubeRenderer.m_RightCrossPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
        else
        {
            // No cross section is available
            Vec3[] section = new Vec3[3];
            section[0] = new Vec3();
            section[1] = new Vec3();
            section[2] = new Vec3();
            m_CubeRenderer.m_RightCrossPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
    }

    private void updateLeftCrossPlane(ArrayList<Vec3[]> sections, double width, int index, int dataRangeMin, int dataRangeMax)
    {
        if (index > -1 && index < sections.size())
        {
            Vec3[] section = sections.get(index);
            section = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(section, false);
            m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
        else
        {
            // No cross section is available
            Vec3[] section = new Vec3[3];
            section[0] = new Vec3();
            section[1] = new Vec3();
            section[2] = new Vec3();
            m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(section, width, dataRangeMin, dataRangeMax, 1f / m_ImageController.getPixelSizeMM());
        }
    }

    /**
     * Releases the initial paint pause. setGenerationState can pause painting again.
     */
    public void setInitDone()
    {
        m_PausePaint = false;
    }


    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        int id = event.getID();
        boolean newState = event.on();

        // A mirror event updates the flag for the named axis and moves the camera at once. Planes
        // pick up the new signs at their next update.
        if (id == ActionModeChangeEvent.MIRROR)
        {
            String moduleKey = event.getModuleKey();

            if (moduleKey.equals("X"))
            {
                m_Left = newState;
                changeView(m_Left, m_Front, m_Up);
            }
            else if (moduleKey.equals("Y"))
            {
                m_Front = newState;
                changeView(m_Left, m_Front, m_Up);
            }
            else if (moduleKey.equals("Z"))
            {
                m_Up = newState;
                changeView(m_Left, m_Front, m_Up);
            }
        }
        else if (id == ActionModeChangeEvent.SHOW_ANNOTATIONS)
        {
            onShowMeasurements(newState);
        }
        else if (id == ActionModeChangeEvent.SHOW_IMPLANTS)
        {
            onShowImplants(newState);
        }
        else if (id == ActionModeChangeEvent.SHOW_NERVES)
        {
            onShowNerves(newState);
        }
        else if (id == ActionModeChangeEvent.SHOW_CUBE)
        {
            int cubeId = event.getCubeId();
            m_RayTracingPanel.setVolumeVisibility(cubeId, newState);
        }
        else if (id == ActionModeChangeEvent.JAW_SEGMENTATION)
        {
            // Leaving segmentation mode hides the segmented volume, removes marker spheres, and
            // reattaches jaws and their markers when the explorer is the selected module. It
            // repaints only when the selected group is generating.
            m_JawSegmentationMode = newState;
            if (newState)
            {
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
            else
            {
                m_RayTracingPanel.setShowSegmentation(false);
                m_CubeRenderer.removeTrackingMarkerSpheres();
                if (canAttachJaws())
                {
                    m_CubeRenderer.attachJawMarkers();
                    m_CubeRenderer.attachJaws();
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    if (generationState(m_SelectedModule))
                        update();
                }
            }
        }
        else if (id == ActionModeChangeEvent.SHOW_TANGENT_CROSS_SECTION)
        {
            // Toggling the tangent or implant-centric option re-applies the current cross-section
            // visibility, so the CubeRenderer switches on the matching plane variant.
            m_ShowTangentCrossSec = newState;
            onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
            update();
        }
        else if (id == ActionModeChangeEvent.CENTRIC_VIEW_MODE)
        {
            m_ImplantCentricMode = newState;
            onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
            update();
        }
        else if (id == ActionModeChangeEvent.GENERATION_STATE)
        {
            String moduleKey = event.getModuleKey();
            setGenerationState(event.getCubeId(), moduleKey, newState);
        }
    }

    @Override
    public void annotationChangePerformed(AnnotationChangeEvent e)
    {
        AnnotationController annCtrl = (AnnotationController) e.getSource();
        int id = e.getID();

        // Annotation changes are applied only when the group is generating and the table differs
        // from the last applied one. Otherwise the module key is marked pending. Region changes
        // follow the explorer group alone.
        if (id == AnnotationChangeEvent.MODEL_CHANGED ||
                id == AnnotationChangeEvent.ANGLE_MODEL_CHANGED ||
                id == AnnotationChangeEvent.LEGTH_MODEL_CHANGED ||
                id == AnnotationChangeEvent.ROI_MODEL_CHANGED ||
                id == AnnotationChangeEvent.ROI_MODEL_3D_CHANGED)
        {
            String moduleKey = annCtrl.getUIKey();

            if (generationState(moduleKey))
            {
                Hashtable<CView3d, CAnnotation> annotations = annCtrl.getAnnotations();
                Hashtable<CView3d, CAnnotation> previousAnnotations = m_Annotations.get(moduleKey);

                if (previousAnnotations == null || annotations.size() != previousAnnotations.size() || annotationsHasChanged(annotations, previousAnnotations))
                {
                    m_Annotations.put(moduleKey, annotations);
                    m_CubeRenderer.updateAnnotations(annotations, m_PixelSize, moduleKey);
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }
            else
            {
                m_AnnoGenerationNeeded.put(moduleKey, true);
            }
        }
        else if (id == AnnotationChangeEvent.REGION_MODEL_CHANGED)
        {
            if (m_GenerationStateExp)
            {
                m_CubeRenderer.updateRegions(annCtrl.getAllRegions(), m_PixelSize, m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ(), m_ExpOrientation.getRotationMatrix());
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
            else
                m_RegionGenerationNeeded = true;
        }

        // On REGENERATE, pending annotations and regions are pushed and their flags cleared. A
        // Java3D update is flagged only if something changed, with no repaint requested.
        if (id == AnnotationChangeEvent.REGENERATE)
        {
            boolean changed = false;
            String moduleKey = annCtrl.getUIKey();

            if (m_AnnoGenerationNeeded.containsKey(moduleKey) && m_AnnoGenerationNeeded.get(moduleKey))
            {
                Hashtable<CView3d, CAnnotation> annotations = annCtrl.getAnnotations();
                Hashtable<CView3d, CAnnotation> previousAnnotations = m_Annotations.get(moduleKey);

                if (previousAnnotations == null || annotations.size() != previousAnnotations.size() || annotationsHasChanged(annotations, previousAnnotations))
                {
                    m_Annotations.put(moduleKey, annotations);
                    m_CubeRenderer.updateAnnotations(annotations, m_PixelSize, moduleKey);
                    changed = true;
                }
                m_AnnoGenerationNeeded.put(moduleKey, false);
            }
            if (m_RegionGenerationNeeded)
            {

                m_CubeRenderer.updateRegions(annCtrl.getAllRegions(), m_PixelSize, m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ(), m_ExpOrientation.getRotationMatrix());
                changed = true;
                m_RegionGenerationNeeded = false;
            }
            if (changed)
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        }
    }

    @Override
    public void modelChangePerformed(ModelChangeEvent e)
    {
        int id = e.getID();
        if (id == ModelChangeEvent3D.JAW_TRACKING_MARKERS_CHANGED)
        {
            // Marker spheres are rebuilt from scratch each time: all are removed, then upper
            // markers are added with true and lower ones with false. Events outside segmentation
            // mode are ignored.
            JawTrackingController jawCtrl = (JawTrackingController) e.getSource();
            if (m_JawSegmentationMode)
            {
                m_CubeRenderer.removeTrackingMarkerSpheres();
                Point3d[] upperTPs = jawCtrl.getUpperTrackingCenterPoints(true).getMarkers().toArray(new Point3d[0]);
                Point3d[] lowerTPs = jawCtrl.getLowerTrackingCenterPoints(true).getMarkers().toArray(new Point3d[0]);
                for (Point3d markerP : upperTPs)
                    m_CubeRenderer.addTrackingMarkerSphere(markerP, true);
                for (Point3d markerP : lowerTPs)
                    m_CubeRenderer.addTrackingMarkerSphere(markerP, false);
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
        }
        else if (id == ModelChangeEvent3D.JAW_LOWER_TRACKING_SEGMENTATION_CHANGED ||
                id == ModelChangeEvent3D.JAW_UPPER_TRACKING_SEGMENTATION_CHANGED)
        {
            if(m_JawSegmentationMode)
            {
                JawTrackingController jawCtrl = (JawTrackingController) e.getSource();
                short[][] upperSeg = jawCtrl.getUpperJawSegmentation();
                short[][] lowerSeg = jawCtrl.getLowerJawSegmentation();
                // Each voxel is multiplied by the matching mask entry, so zero mask entries blank
                // the voxel. Data, masks and results are indexed [slice][row × width + column]. If
                // either mask is missing, segmentation is hidden instead.
                if (upperSeg != null && lowerSeg != null)
                {
                    int w = m_ImageController.getSizeX();
                    int h = m_ImageController.getSizeY();
                    int d = m_ImageController.getSizeZ();
                    short[][] imgData = m_ImageController.getCImage(0).getRawImage().getData16();
                    short[][] imgDataUpper = new short[d][w * h];
                    short[][] imgDataLower = new short[d][w * h];

                    for (int i = 0; i < d; i++)
                        for (int j = 0; j < w * h; j++)
                        {
                            imgDataUpper[i][j] = (short) (imgData[i][j] * upperSeg[i][j]);
                            imgDataLower[i][j] = (short) (imgData[i][j] * lowerSeg[i][j]);
                        }

                    m_RayTracingPanel.addSegmentedVolume(imgDataUpper, imgDataLower, new Color(255, 186, 255), new Color(165, 225, 194));
                }
                else
                    m_RayTracingPanel.setShowSegmentation(false);
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }

        }
        else if (id == ModelChangeEvent3D.STL_LOCK_STATE_CHANGED ||
                id == ModelChangeEvent.IMPLANT_FOCUS_CHANGED ||
                id == ModelChangeEvent.MODEL_FOCUS_LOST)
        {
            // Implant focus, lock and focus loss only change scene geometry, so the Java3D scene
            // is flagged on every event while repainting waits for a generating group.
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if (generationState(m_SelectedModule))
            {
                update();
            }
        }
        else if (id == ModelChangeEvent3D.JAW_SEGMENTATION_MARKERS_CHANGED)
        {
            JawTrackingController jawCtrl = (JawTrackingController) e.getSource();
            m_CubeRenderer.updateJawMarkers(jawCtrl.getUpperMarkerBranch(), jawCtrl.getLowerMarkerBranch());
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;

            // Marker and mesh branches are always updated, but they are attached only when jaws
            // may attach (explorer selected, not segmenting).
            if (canAttachJaws())
            {
                m_CubeRenderer.attachJawMarkers();
                if (generationState(m_SelectedModule))
                    update();
            }
        }
        else if (id == ModelChangeEvent3D.JAW_SEGMENTATION_MESHES_CHANGED)
        {
            JawTrackingController jawCtrl = (JawTrackingController) e.getSource();
            m_CubeRenderer.updateJaws(jawCtrl.getUpperJawBranch(), jawCtrl.getLowerJawBranch());
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if (canAttachJaws())
            {
                m_CubeRenderer.attachJaws();
                if (generationState(m_SelectedModule))
                    update();
            }
        }
        else if (id == ModelChangeEvent3D.STL_IMPLANT_MODEL_CHANGED)
        {
            // Intraoral scans are attached and tooth visibility is re-applied except in the "J"
            // and "M" modules.
            if (canAttachIOScans())
            {
                m_CubeRenderer.attachIOScans();
                m_CubeRenderer.onToothVisibilityChange();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if (generationState(m_SelectedModule))
                    update();
            }
        }
        else if (id == ModelChangeEvent.IMPLANT_MODEL_CHANGED ||
                id == ModelChangeEvent3D.NERVE_MODEL_CHANGED)
        {
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if (generationState(m_SelectedModule))
                update();
        }
        else if (id == ModelChangeEvent3D.JAW_SEGMENTATION_VISIBILITY_CHANGED)
        {
            if (!m_JawSegmentationMode)
            {
                m_CubeRenderer.onJawSegmentationVisibilityChange();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if (generationState(m_SelectedModule))
                    update();
            }
        }
        else if (id == ModelChangeEvent3D.IOSCAN_VISIBILITY_CHANGED)
        {
            m_CubeRenderer.onIOScanVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if (generationState(m_SelectedModule))
                update();
        }
        else if (id == ModelChangeEvent3D.TOOTH_VISIBILITY_CHANGED)
        {
            m_CubeRenderer.onToothVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if (generationState(m_SelectedModule))
                update();
        }
    }



    @Override
    public void imageChangePerformed(ImageChangeEvent e)
    {

        // Refresh the lookup table on every image change
        setLookupTable(m_ImageController.getRGBLookupTable());
        // OPEN_IMAGE for cube 0 starts the main volume loader. Other cubes are added with the
        // compare transform if the controller has them. CLEAR_IMAGE for cube 0 clears the buffers,
        // resets crops and data, and returns the camera to left/front/up (pan -60, tilt 30
        // degrees); other cubes are removed. The grayscale table is refreshed before every event.
        int id = e.getID();
        if (id == ImageChangeEvent.OPEN_IMAGE)
        {
            int cubeId = e.getCubeId();
            if (cubeId == 0)
            {
                CImage cImage = m_ImageController.getCImage();
                if (cImage != null)
                {
                    setImageToRenderer(cImage.getRawImage());
                    cImage = null;
                }
            }
            else if (m_ImageController.imageAvailable(cubeId))
            {
                CImage tempCImg = m_ImageController.getCImage(cubeId);
                if (tempCImg != null)
                {
                    Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
                    addImageToRenderer(tempCImg.getRawImage(), tempCImg.getPixelSize_mm(), tfx, tempCImg.getImageID());
                    tempCImg = null;
                }
            }

        }
        else if (id == ImageChangeEvent.CLEAR_IMAGE)
        {
            int cubeId = e.getCubeId();
            if (cubeId == 0)
            {
                setImage(null, 1, 0, false);
                resetImage();
                changeView(true, true, true);
            }
            else
            {
                removeVolume(cubeId);
            }
        }
        else if (id == ImageChangeEvent.PSEUDO_COLORS_CHANGED)
        {
            int cubeId = e.getCubeId();
            // Pseudo color changes are applied in mode 1 with the compare points and colors, then
            // repainted.
            updatePseudoColors(1, m_ImageController.getComparePseudoPoints(), m_ImageController.getComparePseudoColors());
            update();
        }
    }

    @Override
    public void moduleChangePerformed(ModuleChangeEvent e)
    {
        int id = e.getID();
        boolean onState = e.on();

        // In compare modules the main volume uses the default 3D pseudo colors; elsewhere it uses
        // the colors stored with the image. Jaws and markers are attached for the explorer, and
        // detached elsewhere or while segmenting.
        if (id == ModuleChangeEvent.MODULE_CHANGED)
        {
            m_SelectedModule = e.getModuleKey();
            m_CubeRenderer.setSelectedModule(m_SelectedModule);
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if (Constant3D.keyOfCompare(m_SelectedModule))
            {
                m_RayTracingPanel.setIsCompare(true);
                updatePseudoColors(0, PseudoColors.getDefaultPseudoPointsFor3D(), PseudoColors.getDefaultPseudoColors(0));
            }
            else
            {
                m_RayTracingPanel.setIsCompare(false);

                if (m_ImageController.imageAvailable())
                {
                    updatePseudoColors(0, m_ImageController.getCImage().getPseudoPoints(), m_ImageController.getCImage().getPseudoColors());
                }

            }
            if (canAttachIOScans())
            {
                if (m_CubeRenderer.attachIOScans())
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            }
            if (canAttachJaws())
            {
                m_CubeRenderer.attachJaws();
                m_CubeRenderer.attachJawMarkers();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            }
            else
            {
                if (m_CubeRenderer.detachJawsAndMarkers())
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;

            }
        }
    }

    @Override
    public String getUIKey()
    {
        return "R";
    }

    /**
     * Walks the keys of the previous table and reports a change at the first key missing from
     * either table or whose annotations are not equal. Tables of different size return false here,
     * so callers compare sizes first.
     */
    private boolean annotationsHasChanged(Hashtable<CView3d, CAnnotation> annotations, Hashtable<CView3d, CAnnotation> previousAnnotations)
    {
        boolean hasChanged = false;
        int size1 = previousAnnotations.size();
        int size2 = annotations.size();

        if (size1 == size2)
        {
            Iterator<CView3d> it = previousAnnotations.keySet().iterator();
            for (int i = 0; i < size2; i++)
            {
                CView3d view3d = it.next();
                CAnnotation ann1 = previousAnnotations.get(view3d);
                CAnnotation ann2 = annotations.get(view3d);
                if (ann1 == null || ann2 == null)
                    return true;
                else
                {
                    if (!ann1.isEqual(ann2))
                        return true;
                }
            }
        }

        return hasChanged;
    }

    /**
     * Stores every coordinate and reports whether any of them differed, so doCrop runs only for a
     * real change.
     */
    private boolean setCropValues(int ox, int oy, int oz, int cx, int cy, int cz)
    {

        boolean changed = false;
        if (m_CropOriginX != ox)
        {
            changed = true;
            m_CropOriginX = ox;
        }
        if (m_CropOriginY != oy)
        {
            changed = true;
            m_CropOriginY = oy;
        }
        if (m_CropOriginZ != oz)
        {
            changed = true;
            m_CropOriginZ = oz;
        }
        if (m_CropX != cx)
        {
            changed = true;
            m_CropX = cx;
        }
        if (m_CropY != cy)
        {
            changed = true;
            m_CropY = cy;
        }
        if (m_CropZ != cz)
        {
            changed = true;
            m_CropZ = cz;
        }

        return changed;
    }

    public void doCrop()
    {
        if (m_CubeRenderer == null)
            return;

        // Calculate the max/min x,y,z values
        m_CropMinX = m_CropOriginX;
        // A negative extent moves the minimum back and flips the extent. Origin 100 with extent
        // -40 gives min 60, extent 40, max 100. The stored extent becomes positive, so repeating
        // the same negative value later counts as a change.
        if (m_CropX < 0)
        {
            m_CropMinX += m_CropX;
            m_CropX = -m_CropX;
        }
        m_CropMaxX = m_CropMinX + m_CropX;

        m_CropMinY = m_CropOriginY;
        if (m_CropY < 0)
        {
            m_CropMinY += m_CropY;
            m_CropY = -m_CropY;
        }
        m_CropMaxY = m_CropMinY + m_CropY;

        m_CropMinZ = m_CropOriginZ;
        if (m_CropZ < 0)
        {
            m_CropMinZ += m_CropZ;
            m_CropZ = -m_CropZ;
        }
        m_CropMaxZ = m_CropMinZ + m_CropZ;

        System.out.println("RendererPanel:doCrop:minX:" + m_CropMinX + ":maxX:" + m_CropMaxX + ":minY:" + m_CropMinY + ":maxY:" + m_CropMaxY + ":minZ:" + m_CropMinZ + ":maxZ:" + m_CropMaxZ);


        Vec3 xBase = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
        Vec3 yBase = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
        Vec3 zBase = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));
        System.out.println("RendererPanel:doCrop:baseX:" + xBase + ":baseY:" + yBase + ":baseZ:" + zBase);

        RawImage croppedImage = null;

        // A rotated image is only needed when the explorer orientation is not the identity
        if (xBase.x == 1 && xBase.y == 0 && xBase.z == 0 &&
                yBase.x == 0 && yBase.y == 1 && yBase.z == 0 &&
                zBase.x == 0 && zBase.y == 0 && zBase.z == 1)
        {

            System.out.println("RendererPanel:doCrop:no rotated instance needed");
            CImage img = m_ImageController.getCImage();
            m_CropRawImage = null;
            m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);

        }
        else
        {
            // For a rotated explorer orientation the rotated volume is loaded synchronously with
            // newImage true, and Java3D overlays are hidden, since they stay in the unrotated
            // frame.
            CImage croppedCImage = m_ImageController.getRotatedCImage(m_ExpOrientation);
            m_CropRawImage = croppedCImage.getRawImage();
            m_RayTracingPanel.setShowJava3D(false);

            setImage(croppedCImage.getRawImage(), -1, -1, true);
        }

        // Apply the crop bounds
        m_RayTracingPanel.setCrop(m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);
        // The crop bounds are in the loaded volume's voxel grid, so they apply to the rotated copy
        // when one was just loaded.
        m_RayTracingPanel.m_NeedToTrace = true;
        update();
    }


    /**
     * These IPrintablePanel measures have no meaning for the 3D view and return fixed values (0,
     * or 1 for the scale).
     */
    @Override
    public double getDistance()
    {
        return 0;
    }

    @Override
    public double getThickness()
    {
        return 0;
    }

    @Override
    public double getFullRangeInMM()
    {
        return 0;
    }

    @Override
    public void setFullRangePrintPosition(int printPosition)
    {
    }

    @Override
    public double getPositionInMM()
    {
        return 0;
    }

    @Override
    public double getFocusInMM()
    {
        return 0;
    }

    @Override
    public double getScale()
    {
        return 1;
    }

    /*
     * Returns a <code>ProFaceImage</code> snapshot of the current rendering, or null in texture mode.
     */
    public ProFaceImage getRenderingSnapshot()
    {
        // No snapshot is available when the panel is in texture mode.
        if (m_RayTracingPanel != null && m_RayTracingPanel.getRendMode() != TEXTURE_RENDERING)
        {
            return m_RayTracingPanel.getRenderingSnapshot();
        }
        else
            return null;
    }

    public void updateContrastAndBrightness(int contrast, int brightness)
    {
        if (m_CubeRenderer != null)
            m_CubeRenderer.updateContrastAndBrightness(contrast, brightness);
    }

    public void updateSoftness(int softness)
    {
        if (m_CubeRenderer != null)
            m_CubeRenderer.updateSharpen(softness);
    }

    /**
     * These rendering parameters are written straight into the panel fields without setting any
     * dirty flag. Callers must request a retrace or redraw themselves.
     */
    public void setRendBrightness(int brightness)
    {
        m_RayTracingPanel.m_RendBrightness = brightness;
    }

    public int getRendBrightness()
    {
        return m_RayTracingPanel.m_RendBrightness;
    }

    public void setRendContrast(int contrast)
    {
        m_RayTracingPanel.m_RendContrast = contrast;
    }

    public int getRendContrast()
    {
        return m_RayTracingPanel.m_RendContrast;
    }

    public void setRendGamma(double gamma)
    {
        m_RayTracingPanel.m_RendGamma = gamma;
    }

    public double getRendGamma()
    {
        return m_RayTracingPanel.m_RendGamma;
    }

    /**
     * Rendering presets are read once, on the first volume load, and cached for later loads.
     */
    Vector<RendPreset> presets;

    /**
     * Must run before plane updates, because the plane setters divide by m_XSize, m_YSize and
     * m_ZSize. It also passes the sizes, factor, quality and pixel size to the CubeRenderer.
     */
    public void updateImageParameters()
    {
        m_TextureQuality = m_ImageController.getTextureQuality();
        m_RendererFactor = m_ImageController.getRendererFactor();

        m_XSize = m_ImageController.getSizeX();
        m_YSize = m_ImageController.getSizeY();
        m_ZSize = m_ImageController.getSizeZ();

        m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_ImageController.getPixelSizeMM());
    }


    public void setImageToRenderer(RawImage rawImg)
    {
        setImageToRenderer(rawImg, true);
    }

    /**
     * Sets image to the 3D renderer.
     */
    public void setImageToRenderer(RawImage rawImg, boolean newImage)
    {
        m_InSetImageToRenderer = true;
        final RawImage rawImage = rawImg;

        double size = Math.max(rawImage.getWidth(), rawImage.getHeight());

        int preset = 2;

        // Apply the default rendering preset from the local settings
        if (m_3DModule != null && m_3DModule.m_CLocalSettings != null)
        {
            // The stored preset index defaults to 2 and is also published as
            // RendOptions.m_DefaultPreset. An index past the preset list skips applying any
            // preset.
            int index = CLocalSettings.getIntVal(63, 2);
            RendOptions.m_DefaultPreset = index;
            if(presets == null)
            {
                presets = RendOptions.readPresets(m_3DModule.m_App);
            }

            if(index < presets.size())
            {
                System.out.println("AbstractRenderingPanel:setImageToRenderer:setting preset:"+index);
                RendOptions.setPreset(m_3DModule.m_CurrentUI, m_ImageController, this, presets.get(index));
            }
        }

        // Do not start another renderer thread while the previous one is still running
        if(m_RendererRunnableThread != null)
        {
            try
            {
                if (m_RendererRunnableThread.isAlive())
                {
                    System.out.println("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
                    m_InSetImageToRenderer = false;
                    return;
                }
            }
            catch (Throwable t)
            {
                // Ignore
            }
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
            }
        }
        m_RendererRunnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    setCursor(UITools.WAIT_CURSOR);
                    long start1 = System.nanoTime();
                    // A new volume drops the old crop bounds before loading. After a successful
                    // load, the Swing thread refreshes the sliders, overlays and view operations,
                    // then repaints if painting is not paused.
                    if (newImage)
                        resetCropMinMax();
                    setImage(rawImage, m_RendererFactor, m_TextureQuality, newImage);
                    m_InSetImageToRenderer = false;
                    setCursor(null);
                }
                catch (Throwable ex)
                {
                    // On failure the wait cursor is cleared, the load flag released and both
                    // loader fields nulled, so a later call can start again. The error is logged
                    // and shown in a dialog on the Swing thread.
                    setCursor(null);

                    ex.printStackTrace(System.out);
                    m_InSetImageToRenderer = false;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            String errMsg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER+"\n\n"+ex;
                            RxLogWriter.writeLogMsg(errMsg, false);
                            JOptionPane.showMessageDialog(RendererPanelRT.this, errMsg, null, JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    m_RendererRunnable = null;
                    m_RendererRunnableThread = null;
                    return;
                }
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
                        setShowOverlays(true);
                        updateViewOperations();
                        if (!m_PausePaint)
                            update();
                    }
                });

                m_RendererRunnable = null;
                m_RendererRunnableThread = null;
            }
        };

        try
        {
            m_RendererRunnableThread = new Thread(m_RendererRunnable, "RendererThread " + RxTimeTools.getDateTimeString());
            m_RendererRunnableThread.start();
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("Failed to create RendererThread", t);
            RxLogWriter.writeAllStackTraces();
            m_InSetImageToRenderer = false;
        }
    }


    /**
     * Same single-loader rule as setImageToRenderer, with its own thread slot so the main volume
     * and a compare volume can load concurrently. On success only a repaint is posted to the Swing
     * thread.
     */
    public void addImageToRenderer(RawImage rawImg, final double pixSizeMM, final Matrix4d tfx, final int imageID)
    {
        m_InSetImageToRenderer2 = true;
        final RawImage rawImage = rawImg;
        // Do not start another renderer thread while the previous one is still running
        if(m_RendererRunnableThread2 != null)
        {
            try
            {
                if (m_RendererRunnableThread2.isAlive())
                {
                    System.out.println("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
                    m_InSetImageToRenderer2 = false;
                    return;
                }
            }
            catch (Throwable t)
            {
                // Ignore
            }
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
            }
        }

        m_RendererRunnable2 = new Runnable()
        {
            public void run()
            {
                try
                {
                    long start1 = System.nanoTime();
                    addImage(rawImage, m_RendererFactor, m_TextureQuality, pixSizeMM, tfx, imageID);
                    m_InSetImageToRenderer2 = false;
                    setCursor(null);
                }
                catch (Throwable ex)
                {
                    setCursor(null);

                    ex.printStackTrace(System.out);
                    m_InSetImageToRenderer2 = false;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            String errMsg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER+"\n\n"+ex;
                            RxLogWriter.writeLogMsg(errMsg, false);
                            JOptionPane.showMessageDialog(RendererPanelRT.this, errMsg, null, JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    m_RendererRunnable2 = null;
                    m_RendererRunnableThread2 = null;
                    return;
                }
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        update();
                    }
                });

                m_RendererRunnable2 = null;
                m_RendererRunnableThread2 = null;
            }
        };

        try
        {
            m_RendererRunnableThread2 = new Thread(m_RendererRunnable2, "RendererThread " + RxTimeTools.getDateTimeString());
            m_RendererRunnableThread2.start();
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("Failed to create RendererThread", t);
            RxLogWriter.writeAllStackTraces();
            m_InSetImageToRenderer2 = false;
        }
    }

    /**
     * Crop bounds of -1 mean no crop is applied.
     */
    private void resetCropMinMax()
    {
        m_CropMinX = -1;
        m_CropMaxX = -1;
        m_CropMinY = -1;
        m_CropMaxY = -1;
        m_CropMinZ = -1;
        m_CropMaxZ = -1;
    }

    public RawImage getCropRawImage()
    {
        return m_CropRawImage;
    }

    /**
     * Drops the rotated crop copy, restores the overlay setting and reloads the controller's
     * original image through the background loader. Without an original image, only the first two
     * steps happen.
     */
    public void resetCropRawImage()
    {
        m_CropRawImage = null;
        m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
        // Reload the original image to remove the crop
        CImage orgImage = m_ImageController.getCImage();
        if (orgImage != null)
        {
            setImageToRenderer(orgImage.getRawImage());
            orgImage = null;
            update();
        }
    }


    /**
     * Recomputes every plane of the group the key belongs to from the controller's current slices,
     * then clears that group's pending flag. A Java3D update is flagged only when one of the
     * group's planes is visible; no repaint is requested.
     */
    private void generate(Object source, String key)
    {
        if (Constant3D.keyOfExplorer(key))
        {
            SliceController slice = (SliceController) source;
            updateExplorerPlane(slice.getCurrentSlice("X"), CubeOrientation.DIR_X, (m_Left ? 1 : -1), 1);
            updateExplorerPlane(slice.getCurrentSlice("Y"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
            updateExplorerPlane(slice.getCurrentSlice("Z"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
            m_CubeRenderer.updateExplorerPlanes();
            if (getShowX(key) || getShowY(key) || getShowZ(key))
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_SliceGenerationNeeded[EXPLORER] = false;
        }
        else if (Constant3D.keyOfPanoramic(key) || Constant3D.keyOfCrossSec(key))
        {
            SliceControllerPan slicePan = (SliceControllerPan) source;
            updateAxialPAPlane(slicePan.getCurrentSlice("PA"));
            updateAxialCAPlane(slicePan.getCurrentSlice("CA"));
            updateSagittalPlane(slicePan.getCurrentSlice("PS"));

            updatePanoramicPlaneValues(source);
            updateCrossSectionPlane(slicePan.getRendRotatedSections(), slicePan.getSectionWidth("CC") / m_PixelSize, (int)(slicePan.getCurrentSlice("CC") + 0.5),
                    slicePan.getDataRangeMin(), slicePan.getDataRangeMax(),slicePan.getCentricViewAngle());

            updateImplantCentricPlane(slicePan.getCentricViewWidth(), slicePan.getCentricViewHeight(),
                    slicePan.getCentricViewAngle(), slicePan.getSections());

            m_CubeRenderer.updatePanoramicPlanes();

            m_CubeRenderer.onPanoramicTypeChange(slicePan.getPanoramicAutofocus());
            if (getShowPanAxial() || getShowCrossSecAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection() )
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_SliceGenerationNeeded[PAN_CROSS_SEC] = false;
        }
        else if (Constant3D.keyOfTMJ(key))
        {
            SliceControllerTMJ sliceControllerTMJ = (SliceControllerTMJ) source;
            updateTMJAxialPlane(sliceControllerTMJ.getCurrentSlice("TA"));

            updateRightPAPlane(sliceControllerTMJ.getRendRotatedRightPASections(), sliceControllerTMJ.getRightPASectionWidth(), (int)(sliceControllerTMJ.getCurrentSlice("PAR") + 0.5),
                    sliceControllerTMJ.getDataRangeMin(), sliceControllerTMJ.getDataRangeMax());
            updateLeftPAPlane(sliceControllerTMJ.getRendRotatedLeftPASections(), sliceControllerTMJ.getLeftPASectionWidth(), (int)(sliceControllerTMJ.getCurrentSlice("PAL") + 0.5),
                    sliceControllerTMJ.getDataRangeMin(), sliceControllerTMJ.getDataRangeMax());
            updateRightCrossPlane(sliceControllerTMJ.getRendRotatedRightSections(), sliceControllerTMJ.getRightSectionWidth(), (int)(sliceControllerTMJ.getCurrentSlice("CR") + 0.5),
                    sliceControllerTMJ.getDataRangeMin(), sliceControllerTMJ.getDataRangeMax());
            updateLeftCrossPlane(sliceControllerTMJ.getRendRotatedLeftSections(), sliceControllerTMJ.getLeftSectionWidth(), (int)(sliceControllerTMJ.getCurrentSlice("CL") + 0.5),
                    sliceControllerTMJ.getDataRangeMin(), sliceControllerTMJ.getDataRangeMax());
            m_CubeRenderer.updateTMJPlanes();

            if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross())
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_SliceGenerationNeeded[TMJ] = false;
        }
        else if (Constant3D.keyOfCompare(key))
        {
            SliceController slice = (SliceController) source;
            updateComparePlane(slice.getCurrentSlice("CX"), CubeOrientation.DIR_X, (m_Left ? 1 : -1), 1);
            updateComparePlane(slice.getCurrentSlice("CY"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
            updateComparePlane(slice.getCurrentSlice("CZ"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
            m_CubeRenderer.updateComparePlanes();
            if (getShowX(key) || getShowY(key) || getShowZ(key))
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_SliceGenerationNeeded[COMPARE] = false;
        }

    }

    /**
     * True only when the group's switch is on and the selected module belongs to the same group.
     * Every false answer for a known key also marks that group pending. Null keys return false
     * without marking.
     */
    private boolean generationState(String moduleKey)
    {
        if ((moduleKey == null) || (m_SelectedModule == null))
            return false;

        if (Constant3D.keyOfExplorer(moduleKey))
        {
            if (m_GenerationStateExp && Constant3D.keyOfExplorer(m_SelectedModule))
                return true;
            else
                m_SliceGenerationNeeded[EXPLORER] = true;
        }
        else if (Constant3D.keyOfPanoramic(moduleKey) || Constant3D.keyOfCrossSec(moduleKey))
        {
            if (m_GenerationStatePanSec && (Constant3D.keyOfPanoramic(m_SelectedModule) || Constant3D.keyOfCrossSec(m_SelectedModule)))
                return true;
            else
                m_SliceGenerationNeeded[PAN_CROSS_SEC] = true;
        }
        else if (Constant3D.keyOfTMJ(moduleKey))
        {
            if (m_GenerationStateTMJ && Constant3D.keyOfTMJ(m_SelectedModule))
                return true;
            else
                m_SliceGenerationNeeded[TMJ] = true;
        }
        else if (Constant3D.keyOfCompare(moduleKey))
        {
            if (m_GenerationStateCompare && Constant3D.keyOfCompare(m_SelectedModule))
                return true;
            else
                m_SliceGenerationNeeded[COMPARE] = true;
        }

        return false;
    }

    /**
     * Answers from the pending flags alone, without checking whether the group is generating or
     * selected.
     */
    private boolean generationNeeded(String moduleKey)
    {
        if (Constant3D.keyOfExplorer(moduleKey))
        {
            if (m_SliceGenerationNeeded[EXPLORER])
                return true;
        }
        else if (Constant3D.keyOfPanoramic(moduleKey) || Constant3D.keyOfCrossSec(moduleKey))
        {
            if (m_SliceGenerationNeeded[PAN_CROSS_SEC])
                return true;
        }
        else if (Constant3D.keyOfTMJ(moduleKey))
        {
            if (m_SliceGenerationNeeded[TMJ])
                return true;
        }
        else if (Constant3D.keyOfCompare(moduleKey))
        {
            if (m_SliceGenerationNeeded[COMPARE])
                return true;
        }
        return false;
    }

    private boolean canAttachIOScans()
    {
        if(m_SelectedModule.equals("J") || m_SelectedModule.equals("M"))
            return false;
        else
            return true;
    }

    /**
     * Jaws are attached only in the "E" module and only outside segmentation mode.
     */
    private boolean canAttachJaws()
    {
        if(m_SelectedModule.equals("E") && !m_JawSegmentationMode)
            return true;
        else
            return false;
    }

    private void setGenerationState(int cubeId, String moduleKey, boolean on)
    {
        // Compares literal keys: "E"/"S" for explorer, "P"/"C" for panoramic and cross section,
        // "T" for TMJ, and "M" for compare, which only cubes 0 and 1000 may switch. Painting
        // pauses exactly when all four groups are off.
        if (moduleKey.equals("E") || moduleKey.equals("S"))
            m_GenerationStateExp = on;
        else if (moduleKey.equals("P") || moduleKey.equals("C"))
            m_GenerationStatePanSec = on;
        else if (moduleKey.equals("T"))
            m_GenerationStateTMJ = on;
        else if (moduleKey.equals("M") && (cubeId == 0 || cubeId == 1000))
            m_GenerationStateCompare = on;
        m_PausePaint = !((m_GenerationStateExp == true) || (m_GenerationStatePanSec == true) || (m_GenerationStateTMJ == true) || (m_GenerationStateCompare == true));
    }
}
