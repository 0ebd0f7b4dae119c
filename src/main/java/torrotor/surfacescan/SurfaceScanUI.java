/*
 * Builds and runs a Java 3D viewer for surface scans. createGUI sets up a virtual universe with
 * one main camera and four extra cameras, and a scene branch. That branch's root transform group
 * holds one compiled BranchGroup per loaded scan. Beside the view sits a column of collapsible
 * control sections kept in a PanelFiFo. setCImage loads the main scan and every scan listed in its
 * SurfaceParams. addCImage and the trim, deviation and grouping handlers add or rebuild
 * ControllableShape3D wrappers whose user data is the SurfaceModel. Fitting marks one shape as
 * group A and one as group B, runs JICP on their selected points and moves group A through the
 * IFittingReporter callbacks. The object-browser JTree recomputes its rows from the scene graph on
 * every query, so scene changes end by queueing m_OBTreeUpdater on the event thread.
 */
package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import com.taltalor.jicp.JICP;
import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.AbstractUI;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import cyrerex.RomexisSplitPaneUI;
import java.awt.image.BufferedImage;
import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.media.j3d.Texture2D;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import torrotor.renderer.MatrixOp;
import torrotor.ui.ProfaceObjectBrowserGroup;
import ralradex.tools.RxLogWriter;
import sellemex.types.ProFaceImage;
import sellemex.typesg.SurfaceParams;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImageReader;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import javax.media.j3d.Shape3D;
import javax.swing.JCheckBox;
import sellemex.types.CAnnotation;
import javax.vecmath.Vector3f;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import ralradex.tools.FileTools;
import sellemex.tools.RxMeshTools;
import sellemex.types.ProFaceToOBJConverter;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.vecmath.AxisAngle4d;
import java.util.HashMap;
import javax.media.j3d.BoundingBox;
import norrevia.NorreVia;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.panoramic.Model2D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import sellemex.types.CDecodedImage;
import sellemex.types.CView3d;
import sellemex.typesg.ViewAttrib;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The three interfaces are served by three groups of methods. actionModeChangePerformed turns
 * canvas snapshot events into 2D images. moduleChangePerformed attaches or detaches the shared
 * renderer panel when the active module changes. reportIntermediateResult and reportFinalResult
 * receive JICP progress and write each fitted pose into group A.
 */
public class SurfaceScanUI extends AbstractUI implements
		ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

	/**
	 * Empty filler panels placed at the far left and far right of the horizontal box layout built
	 * at the end of createGUI.
	 */
	protected JPanel m_BufferPanelLeft, m_BufferPanelRight;
	
	/**
	 * The upper panel holds the main Canvas3D. The two lower panels form the left and right sides
	 * of m_LowerPanel: the object tree on the left, the renderer panel on the right.
	 */
	protected JPanel m_UpperPanel, m_LowerLeftPanel, m_LowerRightPanel;
	protected JPanel m_RendControlsPanel, m_RendLabelPanel;
	/**
	 * Created in the constructor before createGUI. The fitting buttons open it, and
	 * onFitAfterToBefore reads iterations, overlap and point thinning from it.
	 */
	protected FittingSettingsDlg m_FittingSettingsDlg;
	/**
	 * Created lazily by initFittingDialog, either the first time the parallel-projection button is
	 * switched on or on the first fitting-wizard press, whichever comes first.
	 */
	protected FittingDialog m_FittingDialog = null;
	protected PropertyChangeListener m_LowerPanelListener;
	/**
	 * Image adjuster for the main scan's texture. updateProfaceTexture creates it on first use and
	 * again whenever m_ImageChanged is set.
	 */
	protected ProFaceImageControl m_ProfaceImageControl = null;
	/**
	 * Adjustment values for the main scan. The slider ranges in createAdjustPanel keep contrast
	 * and brightness within -50..50 and sharpness within -30..0. setCImage loads them from scan
	 * attributes (-1 means absent), and clearAllSurfaceScans writes them back and resets them to
	 * 0.
	 */
	private int m_Contrast = 0, m_Brightness = 0, m_Sharpen = 0;
	/**
	 * When true, the next updateProfaceTexture builds a fresh ProFaceImageControl.
	 * clearAllSurfaceScans sets it, and so does addCImage when it applies a textured appearance;
	 * it is cleared once the new control has been given a texture.
	 */
	private boolean m_ImageChanged = false;
	/**
	 * Set by saveNewProFaceImage for an imported model. The task queued at the end of setCImage
	 * uses it once, for subtype 100 or 111 scans, to render and store a thumbnail.
	 */
	private boolean m_DoSnap;


	/**
	 * Content panel and clickable label panel of each collapsible section. Every pair is
	 * registered in m_PanelFiFo at a fixed slot: general 0, adjust 1, render mode 2, ROI 3, trim
	 * 4, measurement 5, fitting 6.
	 */
	protected JPanel m_GeneralControlsPanel,
	m_GeneralControlsLabelPanel,
	m_AdjustPanel,
	m_AdjustLabelPanel,
	m_ROIControlsPanel,
	m_ROIControlsLabelPanel,
	m_TrimControlsPanel,
	m_TrimControlsLabelPanel,
	m_RendModeControlsPanel,
	m_RendModeControlsLabelPanel,
	m_MeasurementControlsPanel,
	m_MeasurementControlsLabelPanel,
	m_FittingControlsPanel,
	m_FittingControlsLabelPanel;

	/**
	 * Last mode entered through a mode button. Show-measurements, measure and angle-measure record
	 * SHOW_DEVIATION here when the deviation view was active. Turning show-measurements off then
	 * returns to the deviation view instead of the plain view.
	 */
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

	/** General interface buttons **/
	protected JToggleButton
	m_MoveButton,
	m_ROIButton,
	m_WireframeButton,
	m_SurfaceButton,
	m_ShowMeasButton,
	m_MeasureButton,
	m_AngleMeasureButton,
	m_2SurfaceMeasButton,
	m_SelectMeasButton,
	m_ShowGridButton,
	m_DeviationButton;

	/** ROI interface buttons **/
	protected JToggleButton
	m_BeforePaintbrush,
	m_AfterPaintbrush,
	m_EraserPaintbrush,
	m_TrimPaintbrush;

	/**
	 * Flat list with each section's title string followed by that section's buttons, in the order
	 * the create*Panel methods run. getPopupButtonList exposes it.
	 */
	protected LinkedList<Object>	m_ButtonList = new LinkedList<Object>();
	/**
	 * Static, so every instance of this UI shares one PhysicalBody and one PhysicalEnvironment.
	 */
	protected final static PhysicalBody physBody = new PhysicalBody();
	protected final static PhysicalEnvironment physEnv = new PhysicalEnvironment();
	/**
	 * Created once in createGUI. The scene branch and the root branches of all five cameras are
	 * attached to the single Locale m_Locale.
	 */
	private VirtualUniverse m_Universe = null;
	private Locale m_Locale;
	private PMCanvas3D m_Canvas;
	private View m_View;
	private ViewPlatform m_ViewPlatform;
	/**
	 * Root transform of m_RootTG. createSceneGraph multiplies the identity by m_Translation, which
	 * keeps its identity default in this class.
	 */
	private Transform3D m_T3d;
	private Transform3D m_Translation = new Transform3D();
	/**
	 * Parent of one BranchGroup per loaded scan or phantom. setCImage and clearAllSurfaceScans
	 * remove all of its children, addCImage and the calibration loaders append, and trim and
	 * deviation code replace a child at the same index. These edits on a live, compiled graph
	 * depend on the capabilities set in createSceneGraph before compile.
	 */
	private TransformGroup m_RootTG;
	/**
	 * The only directional light. setPrintablePanels turns it toward each extra camera in turn and
	 * afterwards restores the direction it had.
	 */
	private DirectionalLight m_Light1;
	private BranchGroup m_Scene;
	private Background m_Background;				// The background
	/**
	 * Control-widget switch supplied by ControllableShape3D. It is the first child added under the
	 * scene root.
	 */
	private Switch m_ControlWidgetSwitch;
	/**
	 * Stays null; every ControllableShape3D constructor call in this class passes it unchanged.
	 */
	private TransformGroup m_ControlInWorldTfxGrp = null;
	/**
	 * True while the overlay calibrator runs in its background thread. m_OBTreeUpdater and
	 * CSListener skip tree repaints while it is set.
	 */
	private boolean m_calibrating = false;
	private JTree m_OBTree;
	/**
	 * Model whose children are computed from m_Scene on each call. The tree therefore shows
	 * exactly the ControllableShape3D instances the scene holds at repaint time.
	 */
	private ObjectBrowserModel m_OBModel;
	// ROOT node of the Object Browser
	public RootNode m_ROOT = new RootNode();
	/**
	 * Runnable queued with SwingUtilities.invokeLater after each scene change, so updateUI runs on
	 * the event thread after the change is complete.
	 */
	private Runnable m_OBTreeUpdater;
	/**
	 * Row component returned for the tree's root by CheckRenderer and CheckEditor. It holds only
	 * the upper-case IMAGES label.
	 */
	JPanel m_ChkBoxPanel;
	JLabel m_ChkBoxLabel;
	/**
	 * Main scan shown by setCImage. addProFaceImage, selectControllableShape3DToGroup and
	 * saveNewProFaceImage add SurfaceParams for extra scans to it, and trim saves cut data to it.
	 * clearAllSurfaceScans stores camera and adjustment values in it before setting it to null.
	 */
	CImage m_CurrentScan;
	/**
	 * Image ID of the main scan. Only the shape with this ID gets texture adjustments; setSliders
	 * disables the sliders for any other ID.
	 */
	int m_MainImageId = 0;
	int m_SelectedImageId = 0;
	/**
	 * Reused output vector for Euler angles in the two fitting callbacks.
	 */
	Vector3d m_EulerAngles = new Vector3d();
	/**
	 * Mutually exclusive mode buttons, filled at the end of createGUI once all sections exist.
	 * untoggleModeButtons clicks any selected button in it other than the caller.
	 */
	JToggleButton m_ModeButtons[] = null;
	/**
	 * Prints fitting MSE and calibration scores with three decimals, for example 0.0934 as 0.093.
	 */
	DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");
	/**
	 * Prints areas with one decimal, for example 12.345 as 12.3.
	 */
	DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");
	Cursor m_OldCursor = null;

	/** ICP Fitting **/
	JICP m_JICP = null;
	/**
	 * Glass pane of the main frame. It is shown while a fitting runs, so a mouse press on it can
	 * check the progress monitor for cancel. It is hidden when fitting finishes, is cancelled or
	 * fails.
	 */
	Component m_OldGlassPane = null;
	/**
	 * Non-null while a fitting is active. onFitAfterToBefore waits until it is null before
	 * starting. reportFinalResult, a cancel in reportIntermediateResult, or the fitting thread's
	 * error path sets it back to null.
	 */
	ProgressMonitor m_ProgressMonitor = null;
	/**
	 * Counts intermediate JICP reports. It is reset to 0 before each fitting and shown as the
	 * monitor's progress.
	 */
	int m_Progress = 0;

	private ControllableShape3D m_GroupA = null;
	private ControllableShape3D m_GroupB = null;
	/**
	 * Images that selectControllableShape3DToGroup looks up when a caller asks it to create a
	 * group from images. setCImagesForAfterAndBeforeGroup stores the before image as A and the
	 * after image as B.
	 */
	private CImage m_CImageA;
	private CImage m_CImageB;
	/**
	 * Shape whose model shows the deviation colour map. When the map is turned off,
	 * updateDeviationColors(null) restores this shape's normal look.
	 */
	private ControllableShape3D m_DeviationControlCS = null;

	/** Calibration phantom models **/
	private ControllableShape3D m_CALIB_ProFaceCS = null;
	/**
	 * Set in pairs by checkForCalibrationObjects during fitting. saveProFaceCalibration needs all
	 * four to be non-null.
	 */
	private ControllableShape3D m_CALIB_STLProFaceCS = null;
	private ControllableShape3D m_CALIB_CBVTCS = null;
	private ControllableShape3D m_CALIB_STLCBVTCS = null;
	private final String CALIBRATION_MODEL_FOLDER = "tools/proface/";
	private final String CALIBRATION_MODEL_FILE_PROFACE_STL = "phantom_proface.stl";
	private final String CALIBRATION_MODEL_FILE_PROFACE_XYZ = "phantom_proface.xyz";
	private final String CALIBRATION_MODEL_FILE_CBVT_STL = "phantom_cbvt.stl";
	private final String CALIBRATION_MODEL_FILE_CBVT_XYZ = "phantom_cbvt.xyz";
	private final String CALIBRATION_MODEL_FILE_PROFACE_PRO = "phantom_proface.pro";
	private final String CALIBRATION_MODEL_FILE_CBVT_PRO = "phantom_cbvt.pro";
	/**
	 * Created with this UI as its owner. Its calibrateOverlay runs from the autocalibration worker
	 * thread.
	 */
	private ProFaceOverlayCalibrator pfOLCalibrator = new ProFaceOverlayCalibrator(this);

	/**
	 * Volume dimensions read from the image controller in the constructor.
	 */
	private int m_xDim;
	private int m_yDim;
	private int m_zDim;
	/**
	 * View platform transform group of the main camera. It is passed to the canvas and to every
	 * ControllableShape3D built here.
	 */
	private TransformGroup m_VpTG;
	/**
	 * CameraView(true, ...) supplies the main Canvas3D. The four built with false are posed by
	 * setPrintablePanels for print snapshots.
	 */
	private CameraView m_MainCamera = null;
	private CameraView m_Camera1 = null;
	private CameraView m_Camera2 = null;
	private CameraView m_Camera3 = null;
	private CameraView m_Camera4 = null;
	private boolean m_OverlayAlreadyAdjusted = false;
	/**
	 * Two 200x200 background images built in createSceneGraph. The gradient is the normal
	 * background; the black one is shown only while setPrintablePanels takes snapshots.
	 */
	private ImageComponent2D m_BlackBackground;
	private ImageComponent2D m_GradientBackground;
	/**
	 * Set by the fitting dialog through setOverlayOffset and setShowDeviationMap. The fitting
	 * thread acts on them after doICP returns and then clears both.
	 */
	private boolean m_SaveOverlayOffset = false;
	private boolean m_ShowDeviationMap = false;

	/** Surface deviation **/
	DeviationMapAdjustmentPanel m_AdjustmentPanel = null;
	/**
	 * m_Sdc is used for two ProFaceImage models (double points plus grid sizes); m_SdcF for two
	 * ImportModel models (float points). showDeviationMap treats both being null as a failed
	 * calculation.
	 */
	SurfaceDeviationCalculatorF m_SdcF = null;
	SurfaceDeviationCalculator m_Sdc = null;
	/**
	 * m_SmDeviationA holds group A's model once a map has been computed. updateDeviationColors
	 * picks its colouring path from that model's type.
	 */
	SurfaceModel m_SmDeviationA = null;
	SurfaceModel m_SmDeviationB = null;


	/**
	 * The constructor hands the panoramic orientations from the image controller to AbstractUI.
	 * The PanelFiFo and the fitting settings dialog are created before createGUI, because every
	 * section registers in that FiFo and the fitting buttons open that dialog.
	 */
	public SurfaceScanUI(JFrame parent, boolean builtInScanner,
			RendererPanelRT rendererPanel, Img3DModule module,
			ImageController model, ActionController ac, PlanController pc){
		super(parent, model.getPanoramicOrientations(), builtInScanner, rendererPanel, module, model, ac, pc);
		m_PanelFiFo = new PanelFiFo();
		m_RendererPanel = rendererPanel;

		m_FittingSettingsDlg = new FittingSettingsDlg(parent);
                    
        // Volume sizes are read before createGUI, which does not use them.
        m_xDim = m_ImageController.getSizeX();
        m_yDim = m_ImageController.getSizeY();
        m_zDim = m_ImageController.getSizeZ();
                    
        createGUI();
	}

  /**
   * Builds the whole UI in order: picks a monitor, then the Java 3D universe and cameras, then the
   * scene, then the control sections in FiFo slots 0-8, then the split panes, and finally the
   * glass-pane cancel hook. The slider listeners are attached only after createAdjustPanel has
   * built the sliders.
   */
  private void createGUI() {
    m_DrawArrowButton = new JToggleButton();
    m_DrawTextButton = new JToggleButton();
    m_DrawRectButton = new JToggleButton();
    m_DrawEllipseButton = new JToggleButton();

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //Find Main Monitor for 3D-Viewer
    int monIndex = 0;
    // Takes a probe point 100 px right of and below the main frame's top-left corner. The first
    // device whose configuration bounds contain it sets the monitor index. The labelled break
    // leaves both loops before monIndex++, so if the second listed device contains the point the
    // result is 1.
    Point p = m_Img3DModule.m_App.getMainFrame().getLocationOnScreen();
    p.x = p.x+100; p.y = p.y+100;  //point just inside the upper left corner of MainFrame
    boolean m_containsPoint = false;
    deviceLoop:
    for (GraphicsDevice vc : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
      for (GraphicsConfiguration vcf : vc.getConfigurations()) {
        if (vcf.getBounds().contains(p)) {
          m_containsPoint = true;
          break deviceLoop;
        }
      }
      monIndex++;
    }
    // If no device contains the probe point, monIndex would equal the device count, so it falls
    // back to the first device.
    if (!m_containsPoint) {
        monIndex = 0;
    }
    System.out.println("SurfaceScanUI:createGUI:MainFrame running on monitor:"+monIndex);


    // All cameras are created on the same monitor index. Their root branches are attached to the
    // Locale only after the scene has been built.
    m_Universe = new VirtualUniverse();
    m_Locale = new Locale(m_Universe);
    m_MainCamera = new CameraView(true, monIndex);
    m_VpTG = m_MainCamera.getViewPlatformTransformGroup();

    m_View = m_MainCamera.getView();


    m_Camera1 = new CameraView(false, monIndex);
    m_Camera2 = new CameraView(false, monIndex);
    m_Camera3 = new CameraView(false, monIndex);
    m_Camera4 = new CameraView(false, monIndex);

    m_Canvas = m_MainCamera.getCanvas3D();
    m_Scene = new BranchGroup();
    // createSceneGraph must run before setUniverse, because it creates m_Light1 and m_Background,
    // which are passed there. Registering this UI as mode listener lets canvas snapshot events
    // reach actionModeChangePerformed.
    createSceneGraph(m_Scene);
    m_Canvas.addModeChangeListener(this);

    m_Canvas.setUniverse(m_Scene, m_Light1, m_Background, m_Universe, m_View, m_Locale, m_VpTG);

    // Attaching the camera roots and then the compiled scene makes them live. Capabilities needed
    // later were set in createSceneGraph before this point.
    m_Locale.addBranchGraph(m_MainCamera.getRootBG());
    m_Locale.addBranchGraph(m_Camera1.getRootBG());
    m_Locale.addBranchGraph(m_Camera2.getRootBG());
    m_Locale.addBranchGraph(m_Camera3.getRootBG());
    m_Locale.addBranchGraph(m_Camera4.getRootBG());
    m_Locale.addBranchGraph(m_Scene);

    ///////////
    // build panel for everything but control panel

    m_UpperPanel = new JPanel();
    m_UpperPanel.setLayout(new BorderLayout());
    // A zero minimum and maximum size let the vertical split pane shrink the canvas side
    // completely.
    m_UpperPanel.setMaximumSize(new Dimension(0, 0));
    m_UpperPanel.setMinimumSize(new Dimension(0, 0));
    JPanel m_RendPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_RendPanel.setBackground(new Color(255, 255, 255));
    // On Mac a vertical strut pushes the view column down: 104 px normally (20*5+4) or 74 px in
    // small-Y mode (20*4-6).
    if(UITools.isMac()){
        JPanel rendPart2 = new JPanel();
        rendPart2.setLayout(new BoxLayout(rendPart2, BoxLayout.Y_AXIS));
        int verticalSpace = 20*5+4;
        if(UITools.isInSmallYMode()){
          verticalSpace = 20*4-6;
        }
        m_RendPanel.add(Box.createVerticalStrut(verticalSpace));
      }

    m_UpperPanel.add(m_Canvas);
    m_UpperPanel.setBackground(new Color(250, 251, 253));

    m_LowerLeftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerLeftPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_LowerRightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerRightPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //////////////////////
    // build control panel

    m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Keeps the control column at most 100 px wide while letting it grow in height.
    m_ControlPanel.setMaximumSize(new Dimension(100, 9999));
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    RoundedBorder border = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
    Border outerBorder = BorderFactory.createEmptyBorder(0, 4, 0, 3);
    m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outerBorder, border));
    m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    // general control box

    m_GeneralControlsPanel = createGeneralControlsPanel();
    // Each section follows one pattern. Pressing the label closes the section's FiFo slot if it is
    // visible and opens it otherwise, then resizes the object browser to the remaining height. The
    // slot number must match the one passed to addElement and the ones in closeAllPanels and
    // openDefaultPanels.
    m_GeneralControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_GENERAL, true);
    m_GeneralControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_GeneralControlsPanel.isVisible()) {
          m_PanelFiFo.close(0);
        }
        else {
          m_PanelFiFo.open(0);
        }
        updateObjectBrowserSize();
      }
    });

    m_PanelFiFo.addElement(0, m_GeneralControlsPanel, m_GeneralControlsLabelPanel, 18, false);
    m_GeneralControlsPanel.setVisible(true);
    m_ControlPanel.add(m_GeneralControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_GeneralControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // adjust images box
    m_AdjustPanel = createAdjustPanel();

    m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_IMAGE_PROCESSING, true);
    m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_AdjustPanel.isVisible()) {
          m_PanelFiFo.close(1);
        }
        else {
          m_PanelFiFo.open(1);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(1, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
    m_AdjustPanel.setVisible(true);
    m_ControlPanel.add(m_AdjustLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_AdjustPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));
    ////////////////////////////////
    // Window Slider Change Listener
    m_WindowSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {
        JSlider source = (JSlider) event.getSource();
        // The three slider listeners differ only in the action code passed to
        // updateProfaceTexture: 1 for the window (contrast) slider, 2 for level (brightness), 3
        // for sharpen. setSliders runs first, so selecting a non-main image disables the sliders
        // instead of adjusting it.
        ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (cs != null && cs.getUserData() != null  && cs.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel)cs.getUserData();
          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(cs, 1);
          }
        }
      }
    };

    // The slider objects come from AbstractUI; createAdjustPanel set their ranges before these
    // listeners are added.
    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

    ////////////////////////////////
    // Level Slider Change Listener
    m_LevelSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {
        JSlider source = (JSlider) event.getSource();
        ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (cs != null && cs.getUserData() != null  && cs.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel)cs.getUserData();
          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(cs, 2);
          }
        }
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

    ////////////////////////////////
    // Sharpen Slider Change Listener
    m_SharpenSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged( ChangeEvent event ) {
        JSlider source = (JSlider)event.getSource();
        ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (cs != null && cs.getUserData() != null  && cs.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel)cs.getUserData();
          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(cs, 3);
          }
        }
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

    // Passes the initial slider positions to the inherited setters before any scan is loaded.
    setWindow(m_WindowSlider.getValue());

    setLevel(m_LevelSlider.getValue());

    setSharpen(m_SharpenSlider.getValue());
    //////////////////////////////////////
    // Rendering Mode controls panel

    m_RendModeControlsPanel = createRendModeControlsPanel();
    m_RendModeControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_REND_MODE, true);
    m_RendModeControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_RendModeControlsPanel.isVisible()) {
          m_PanelFiFo.close(2);
        }
        else {
          m_PanelFiFo.open(2);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(2, m_RendModeControlsPanel, m_RendModeControlsLabelPanel, 18, false);
    m_RendModeControlsPanel.setVisible(true);
    m_ControlPanel.add(m_RendModeControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_RendModeControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

// region of interest controls
    m_ROIControlsPanel = createROIControlsPanel();
    m_ROIControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_ROI, true);
    m_ROIControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_ROIControlsPanel.isVisible()) {
          m_PanelFiFo.close(3);
        }
        else {
          m_PanelFiFo.open(3);
        }
        updateObjectBrowserSize();
      }
    });

    m_PanelFiFo.addElement(3, m_ROIControlsPanel, m_ROIControlsLabelPanel, 18, false);
    m_ROIControlsPanel.setVisible(true);
    m_ControlPanel.add(m_ROIControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_ROIControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // trim controls
    m_TrimControlsPanel = createTrimControlsPanel();
    m_TrimControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_TRIM, true);
    m_TrimControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_TrimControlsPanel.isVisible()) {
          m_PanelFiFo.close(4);
        }
        else {
          m_PanelFiFo.open(4);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(4, m_TrimControlsPanel, m_TrimControlsLabelPanel, 18, false);
    m_TrimControlsPanel.setVisible(true);
    m_ControlPanel.add(m_TrimControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_TrimControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // Measurement controls
    m_MeasurementControlsPanel = createMeasurementControlsPanel();
    m_MeasurementControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_MEAS, true);
    m_MeasurementControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_MeasurementControlsPanel.isVisible()) {
          m_PanelFiFo.close(5);
        }
        else {
          m_PanelFiFo.open(5);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(5, m_MeasurementControlsPanel, m_MeasurementControlsLabelPanel, 18, false);
    m_MeasurementControlsPanel.setVisible(true);
    m_ControlPanel.add(m_MeasurementControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_MeasurementControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // Fitting controls
    m_FittingControlsPanel = createFittingControlsPanel();
    m_FittingControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_FITTING, true);
    m_FittingControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_FittingControlsPanel.isVisible()) {
          m_PanelFiFo.close(6);
        }
        else {
          m_PanelFiFo.open(6);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(6, m_FittingControlsPanel, m_FittingControlsLabelPanel, 18, false);
    m_FittingControlsPanel.setVisible(true);
    m_ControlPanel.add(m_FittingControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_FittingControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // The rendering section exists only when a renderer panel is present and rendering is enabled.
    // It takes slot 7 and starts hidden.
    if (m_RendererPanel != null && m_RendereringEnabled) {

      // rend mode label panel

      m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_CBVT_REND, false);

      // rendering controls
      m_RendControlsPanel = createRendCntlPanel(false);
      // The settings combo goes in at index 0 and a 2 px strut at index 1, so both sit above the
      // controls that createRendCntlPanel built.
      m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
      m_RendControlsPanel.add(m_RendSettingsSelectionPanel, 0);
      m_RendControlsPanel.add(Box.createVerticalStrut(2), 1);

      m_RendLabelPanel.addMouseListener(new MouseAdapter() {
        boolean isVisible = false;

        @Override
        public void mousePressed(MouseEvent event) {
          // Unlike the other sections, the open state is kept in this listener's own flag, which
          // flips on every press. If no image is available the open is skipped, and the next press
          // then calls close.
          if (isVisible) {
            m_PanelFiFo.close(7);
          }
          else {
            if (m_ImageController.imageAvailable()) {
              m_PanelFiFo.open(7);
            }
          }
          SurfaceScanUI.this.updateObjectBrowserSize();
          isVisible = !isVisible;
        }
      });

      m_PanelFiFo.addElement(7, m_RendControlsPanel, m_RendLabelPanel, 18,false);
      m_RendControlsPanel.setVisible(false);

      m_ControlPanel.add(m_RendLabelPanel);
      m_ControlPanel.add(Box.createVerticalStrut(8));
      m_ControlPanel.add(m_RendControlsPanel);
      m_ControlPanel.add(Box.createVerticalStrut(10));
    }

    // The object browser takes slot 8 and is added to the control column after all the sections.
    addObjectBrowserGroup(8);

    /////////////////////////////
    // build panel for lower left part with object browser on it

    m_LowerLeftPanel = new JPanel();
    // The new lower-left panel replaces the one made earlier in this method. It holds the object
    // tree in a 1x3 grid at half the centre panel's width.
    m_LowerLeftPanel.setLayout(new GridLayout(1, 3));
    m_LowerLeftPanel.setBackground(Color.BLACK);
    m_LowerLeftPanel.setPreferredSize(  new Dimension( m_Img3DModule.m_VoxelCubeUI.getCenterPanelWidth()/2,300));

    // The selection listener does nothing. Shapes are selected by pressing the name label inside
    // each row panel (OBTreePanelMouseListener).
    m_OBModel = new ObjectBrowserModel();
    m_OBTree = new JTree(m_OBModel);
    m_OBTree.addTreeSelectionListener(new TreeSelectionListener() {

      LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();

      @Override
      public void valueChanged(TreeSelectionEvent event) {
      }
    });
    m_OBTree.setBackground(Color.BLACK);
    // Tree refreshes are skipped while calibration runs, so the background calibration thread does
    // not cause repaints.
    m_OBTreeUpdater = new Runnable() {
      @Override
      public void run() {
          if (!m_calibrating)
              m_OBTree.updateUI();
      }
    };
    // Header row used for the tree root, 125x24 px, white text on black.
    m_ChkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ChkBoxPanel.setPreferredSize(new Dimension(125,24));
    m_ChkBoxLabel = new JLabel(" " + ResImg3D.L_IMAGES.toUpperCase());
    m_ChkBoxLabel.setForeground(Color.WHITE);
    m_ChkBoxPanel.setBackground(Color.BLACK);
    m_ChkBoxPanel.add(m_ChkBoxLabel);



    m_LowerLeftPanel.add(m_OBTree);

    // Class.forName checks that the Java 3D canvas class can be loaded. Catching Throwable also
    // covers linkage errors, so without the library this only logs and skips registering the
    // renderer panel for image changes.
    if (m_RendereringEnabled) {
      try {
        Class.forName("javax.media.j3d.Canvas3D");
        m_ImageController.addImageChangeListener(m_RendererPanel);
      }
      catch (Throwable e) {
        System.out.println("Java3D Init Error");
        e.printStackTrace(System.out);
      }
    }


    if (m_RendererPanel != null) {
    // On the first restore, with no saved divider positions, it uses defaults of height/2.5 and
    // width/1.4. The renderer is made square at the smaller free space minus 30. Example: width
    // 1400, height 1000 gives dividers 400 and 1000, sizes 370 and 570, so the canvas is 370x370.
    m_ActionRestore = new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent event) {
        if (m_PrevCenterLocation < 0) {
          m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
          m_PrevUpperLocation = (m_CenterPanel.getWidth() / 2);
          m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
        }
        m_IsMaximized = false;
        int rendSize = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int rendSize2 = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        if (rendSize > rendSize2) {
          rendSize = rendSize2;
        }
        m_RendererPanel.setCanvasSize(new Dimension(rendSize, rendSize));
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
        m_RendererPanel.setIsMaximized(false);
      }

    };

    // Acts only when not already maximized. It saves both divider positions for restore, moves
    // both to their minimum, and sizes the renderer canvas to the centre height minus 8 px.
    m_ActionMaxR = new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent event) {
        if (m_IsMaximized == false) {
          m_IsMaximized = true;
          m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
          m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
          m_CenterPanel.setDividerLocation(m_MinCenterLocation);
          m_LowerPanel.setDividerLocation(m_MinLowerLocation);
          m_RendererPanel.setIsMaximized(true);
          m_RendererPanel.setVisible(true);
          int rendSize = m_CenterPanel.getHeight() - 8;
          m_RendererPanel.setCanvasSize(new Dimension(rendSize, rendSize));
        }
      }
    };

  }
    // Replaced by the panel from createRendPanel when a renderer exists, so the black background
    // applies only without a renderer.
    m_LowerRightPanel.setBackground( Color.BLACK );
    if (m_RendererPanel != null) {
      m_LowerRightPanel = createRendPanel(false);
    }

    // The static m_Black flag is turned on only while the two split panes are created, then put
    // back to its previous value.
    boolean oldBlack = RomexisSplitPaneUI.m_Black;
    RomexisSplitPaneUI.m_Black = true;
    m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                  m_LowerLeftPanel,
                                  m_LowerRightPanel);

    // The property listener does nothing; it is kept in m_LowerPanelListener.
    m_LowerPanelListener = new PropertyChangeListener(){

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
      }
    };

    m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

    // Zero sizes on the right component let the lower divider collapse the renderer side
    // completely.
    m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
    m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
    m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
    // Continuous layout is turned off except on Mac, so the panes re-layout only when the divider
    // is released.
    if(!UITools.isMac()){
      m_CenterPanel.setContinuousLayout(false);
    }

    RomexisSplitPaneUI.m_Black = oldBlack;
    m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CenterPanel.setOneTouchExpandable(true);
    Dimension workingSpace = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
    // Places the horizontal divider at half the usable screen height, for example 520 for a usable
    // height of 1040.
    m_CenterPanel.setDividerLocation((int) (1.0 * workingSpace.getHeight() / 2));
    m_CenterPanel.setDividerSize(m_DividerSize);

    /////////////////
    // extreme left edge buffer panel

    m_BufferPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //////////////////
    // extreme right edge buffer panel

    m_BufferPanelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //////////////////////////
    // build full window

    add(m_BufferPanelLeft);
    m_RendPanel.add(m_CenterPanel);
    add(m_RendPanel);

    add(m_BufferPanelRight);
    add(m_ControlPanel);

    // The FiFo limits the total height of open sections to the module's maximum height.
    int maxSize = m_Img3DModule.getMaxSize().height;
    m_PanelFiFo.setMaxSize(maxSize);
    // Built after all sections exist, because the section builders create these buttons.
    // m_ShowGridButton and m_DeviationButton call untoggleModeButtons but are not in this array.
    m_ModeButtons = new JToggleButton[] {m_MoveButton, m_ROIButton,m_ShowMeasButton,m_MeasureButton,m_AngleMeasureButton,m_2SurfaceMeasButton, m_SelectMeasButton};
     // Each tree row shows the JPanel made by createOBTreeLeafPanel. The tree is editable so a
     // click turns the row into that same panel through CheckEditor, and its checkbox and label
     // receive the mouse.
     m_OBTree.setCellRenderer(new CheckRenderer());
     m_OBTree.setCellEditor(new CheckEditor());
    m_OBTree.setEditable(true);
    m_OldGlassPane = getMainFrame().getGlassPane();
 // onFitAfterToBefore shows this glass pane during fitting. A press here then checks whether the
 // progress monitor was cancelled and, if so, stops JICP and hides the pane.
 m_OldGlassPane.addMouseListener( new MouseAdapter()
 {
  @Override
  public void mousePressed( MouseEvent e )
  {
   m_OldGlassPane.setVisible( true );
   m_OldGlassPane.validate();
   if ( m_ProgressMonitor != null && m_ProgressMonitor.isCanceled() && m_JICP != null)
   {
	    m_JICP.cancel();
	    m_OldGlassPane.setVisible( false );
	    return;
	}
   }
   }
  );


    setVisible(true);
  }
	
	@Override
    protected void createObjectBrowserGroups() {
    	if(m_RendererPanel != null){
    		m_ProfaceObjGrp = new ProfaceObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth);
    	}
    }
	
	 @Override
		public void closeAllPanels() {
			try {
		      m_PanelFiFo.close(0);
		      m_PanelFiFo.close(1);
		      m_PanelFiFo.close(2);
		      m_PanelFiFo.close(3);
		      m_PanelFiFo.close(4);
		      m_PanelFiFo.close(5);
		      m_PanelFiFo.close(6);
		      m_PanelFiFo.close(7);
		      m_PanelFiFo.close(8);
			} catch (Exception e) {
				e.printStackTrace();
			};

		}

		@Override
		public void openDefaultPanels() {
			try {
		      m_PanelFiFo.open(8);
		      if(m_ImageController.imageAvailable(0))
		    	  m_PanelFiFo.open(7);
		      else
		    	  m_PanelFiFo.close(7);
		      m_PanelFiFo.open(6);
		      m_PanelFiFo.open(5);
		      m_PanelFiFo.open(4);
		      m_PanelFiFo.open(3);
		      m_PanelFiFo.open(2);
		      m_PanelFiFo.open(1);
		      m_PanelFiFo.open(0);
			} catch (Exception e) {
				e.printStackTrace();
			};

		}

	@Override
    protected void clearObjectBrowserGroups() {
    	m_ProfaceObjGrp.clearElements();
    }
    
    @Override
    protected int addObjectBrowserGroup(final int fifoIndex) {
    	JPanel p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	if(m_RendererPanel != null){
    		p.add(m_ProfaceObjGrp.getBasePanel());
    	}
    	JScrollPane sp = new JScrollPane( 
    			p,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    	
    	p.setAlignmentX(Component.LEFT_ALIGNMENT);
    	// A zero-size vertical scrollbar hides the bar but keeps scrolling. Its model is stored in
    	// m_ObjectBrowserScrollBarModel.
    	sp.getVerticalScrollBar().setPreferredSize(new Dimension(0,0));
		sp.setBorder(null);
		sp.getViewport().setBorder(null);
		sp.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    	
    	m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	m_ObjectBrowserPanel.add(sp);
    	m_ObjectBrowserPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    	m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    	m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
    	m_ObjectBrowserLabelPanel.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {	
						// A press closes a visible browser. A hidden one opens only when an image
						// is available, and is resized before opening so the FiFo sees its height.
						if(m_ObjectBrowserPanel.isVisible())
							m_PanelFiFo.close(fifoIndex);
						else if(m_ImageController.imageAvailable()) {
							updateObjectBrowserSize();
							m_PanelFiFo.open(fifoIndex);
						}
					}
				} );
		
		// Add this to FIFO
		m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
		m_ObjectBrowserPanel.setVisible(false);
		
		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);
    	m_ObjectBrowserScrollBarModel = sp.getVerticalScrollBar().getModel();
    	// Always returns 0, whatever slot was used.
    	return 0;
    }
    
    @Override
    public void updateObjectBrowserSize() {
    	if(m_ObjectBrowserPanel == null)
			return;
    	int height = 0;
    	if(m_RendererPanel != null){
    		height += m_ProfaceObjGrp.getHeight();
    	}
    	int maxAvailHeight = m_PanelFiFo.getMaxAvailableForResize();
    	if(height > maxAvailHeight)
    		LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth, maxAvailHeight);
    	else
    		LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth, height);
    	m_ObjectBrowserPanel.revalidate();
    }
	
	/**
	 * Only the main image's texture can be adjusted. Any other image ID disables all three sliders
	 * and explains why in their tooltips; the main ID enables them and restores the normal
	 * tooltips.
	 */
	private void setSliders(int imageID){
		if(imageID != m_MainImageId){
			m_WindowSlider.setEnabled(false);
			m_WindowSlider.setToolTipText("Only main image contrast can be changed");
			m_LevelSlider.setEnabled(false);
			m_LevelSlider.setToolTipText("Only main image brightness can be changed");
			m_SharpenSlider.setEnabled(false);
			m_SharpenSlider.setToolTipText("Only main image softness can be changed");
		}
		else{
			m_WindowSlider.setEnabled(true);
			m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
			m_LevelSlider.setEnabled(true);
			m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
			m_SharpenSlider.setEnabled(true);
			m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		}
	}
	
	/**
	 * Resolves the selected shape, or the only shape, and adjusts it only if its model is the main
	 * image.
	 */
	private void updateProfaceTexture(int action){
		ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if( obj != null && obj.getUserData() != null && obj.getUserData() instanceof SurfaceModel){
			SurfaceModel model = (SurfaceModel)obj.getUserData();
			setSliders(model.getSurfaceParams().getImageID());
			if(model.getSurfaceParams().getImageID() == m_MainImageId) {
				updateProfaceTexture(obj, action);
			}
		}
	}
	
	/*
	 * This is applied only to main image. All other images are not
	 * adjusted.
	 */
	private void updateProfaceTexture(ControllableShape3D obj, int action){
		
		// Works only on SurfaceModel user data and only for ProFaceImage. Other model types leave
		// the sliders without effect.
		if( obj != null && obj.getUserData() != null && obj.getUserData() instanceof SurfaceModel){
			SurfaceModel model = (SurfaceModel)obj.getUserData();
			if(model instanceof ProFaceImage){
				// A new control is made on first use or after an image change. Clearing the
				// model's adjust flag makes the block below hand the new control a texture.
				if(m_ProfaceImageControl == null || m_ImageChanged) {
					m_ProfaceImageControl = new ProFaceImageControl();
					((ProFaceImage)model).setAdjustBrightnessContrastSharpness(false);
				}
				// Runs once per control. It hands over the model's current Texture2D, Appearance
				// and texture image, turns texture display on, and puts the appearance back on the
				// shape.
				if(model != null && model.getTextureSupport() &&
						((ProFaceImage)model).getAdjustBrightnessContrastSharpness() == false) {
					model.setShowTexture(true);
					((ProFaceImage)model).setAdjustmentStarted(true);
					Appearance appear = model.getAppearance();
					Texture2D tex = (Texture2D)appear.getTexture();
					BufferedImage img = model.getTexture();
					m_ProfaceImageControl.setFields(tex, appear, img);
					m_ImageChanged = false;
					if(appear != null && obj.getShape() != null)
						obj.getShape().setAppearance(appear);
				}
				// 1 = contrast, 2 = brightness, anything else = sharpness
				if(action == 1 || action == 2) {
					// Contrast and brightness are both re-read and applied together, so moving one
					// slider keeps the other slider's value. The labels show the new values.
					m_Contrast = m_WindowSlider.getValue();
					m_Brightness = m_LevelSlider.getValue();
					m_WindowLabel.setText(Integer.toString(m_Contrast));
					m_LevelLabel.setText(Integer.toString(m_Brightness));
					if(model != null && model.getTextureSupport())
						m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
				}
				else{
					// Any action code other than 1 or 2 applies sharpness alone.
					m_Sharpen = m_SharpenSlider.getValue();
					m_SharpenLabel.setText(Integer.toString(m_Sharpen));
					if(model != null && model.getTextureSupport())
						m_ProfaceImageControl.updateImage(m_Sharpen);
				}
			}
		}
	}
	
	protected void untoggleModeButtons(JToggleButton except) {
		// Untoggle all other selected buttons
		for(JToggleButton t : m_ModeButtons) {
			// doClick runs the other button's action, so its deselect branch runs first and
			// usually sets the canvas back to VIEW. Callers therefore set their own canvas mode
			// after this call.
			if(t != null && !t.equals(except) && t.isSelected())
				t.doClick();
		}
	}
	
	/**
	 * Wraps the general button panel centred in a vertical box.
	 */
	protected JPanel createGeneralControlsPanel() {
		JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		innerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		JPanel buttonPanel = createGeneralButtonPanel();
		innerPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return innerPanel;
	}
    
    /**
     * Builds four buttons: the move toggle, reset offset, add image and remove image. They are
     * laid out in rows and recorded in m_ButtonList under the General title.
     */
    private JPanel createGeneralButtonPanel() {
		JPanel panel;
	    // Initialize button params
	    AbstractAction action = null;
	    ImageIcon icon = null;
	    ImageIcon iconSelected = null;
	    ImageIcon iconHighlighted = null;
	    String toolTip = null;
	    boolean isToggleButton = true;

	    LinkedList btnList = new LinkedList();
	    
	    action = new AbstractAction() {
	    	
		    public void actionPerformed(ActionEvent ev) {
			    if(m_Canvas == null)
				    return;
				    // Move mode makes every shape movable through the static ControllableShape3D
				    // flag, shows the coordinate system when a shape is selected or is the only
				    // one, and untoggles the other modes.
				    if(m_MoveButton.isSelected()) {
					    ControllableShape3D.setMovable(true);
					    ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
					    if(obj != null)
					    	ControllableShape3D.setShowCoordSys(true);
					    untoggleModeButtons(m_MoveButton);
					    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MOVE);
					    m_LastGUIMode = PMCanvas3D.GUIMode.MOVE;
				    } else {
					    // Leaving move mode removes the static movable and coordinate-system flags
					    // and goes back to plain viewing.
					    ControllableShape3D.setMovable(false);
					    ControllableShape3D.setShowCoordSys(false);
					    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				    }
			    }
		    };			   		   
   
	    icon = ResImg3D.loadIcon("i_prof_move.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_move_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_move_h.png");
	    toolTip = ResImg3D.TIP_SET_MOVE_MODE;
	    isToggleButton = true;
	    m_MoveButton = (JToggleButton) ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null); 	    
	    btnList.add(m_MoveButton);
	    
	    action = new AbstractAction() {
	        public void actionPerformed(ActionEvent ev) {
	    	    onResetImageOffset();
	        }
	    };
	    
	    icon = ResImg3D.loadIcon("i_prof_restore.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_restore_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_restore_h.png");
	    toolTip = ResImg3D.TIP_RESET_OFFSET;
	    isToggleButton = false;
	    btnList.add((JButton) ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null));

	    action = new AbstractAction() {
	        public void actionPerformed(ActionEvent ev) {
	    	    // Opens the selection dialog for the current patient. Only OK with a non-null
	    	    // image adds it to the scene.
	    	    SurfaceScanSelectionDlg dlg =
	    	    	new SurfaceScanSelectionDlg(null, m_Img3DModule.m_ImagingProxy, m_Img3DModule.m_CPatient);
	    	    dlg.setPreferredSize(new Dimension(400,400));
	    	    dlg.setMinimumSize(new Dimension(400,400));
	    	    dlg.setLocationRelativeTo(SurfaceScanUI.this);
	    	    dlg.setVisible(true);
	    	    if(dlg.getReturnValue() == JOptionPane.OK_OPTION) {
	    	    	CImage image = dlg.getSelectedImage();
	    	    	if(image != null)
	    	    		addProFaceImage(image);
	    	    }
	        }
	    };
	    
	    icon = ResImg3D.loadIcon("i_prof_addface.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_addface_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_addface_h.png");
	    toolTip = ResImg3D.TIP_ADD_PROFACE_IMAGE;
	    isToggleButton = false;
	    btnList.add(ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null)); 
	    
	    action = new AbstractAction() {
	        public void actionPerformed(ActionEvent ev) {
	        	// Removes the selected or only shape. The main image, which is the canvas's
	        	// current shape, is refused with a message.
	        	ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
	    	    if(obj == null)
		            return;
	    	    // Check if it is a main image. If yes, not removed
	    	    if(m_Canvas != null && m_Canvas.getCurrentCS() != null) {
	    	    	if(m_Canvas.getCurrentCS().equals(obj)) {
	    	    		JOptionPane.showMessageDialog(m_DialogOwner,
	    	    				ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED,
	    	    				ResImg3D.MSG_WARNING,
        						JOptionPane.INFORMATION_MESSAGE );
	        				return;
	    	    	}
	    	    }
	    	    SurfaceModel model = (SurfaceModel)obj.getUserData();
	    	    if(model != null) {
	    	    	SurfaceParams param = model.getSurfaceParams();
	    	    	// The params object stays in the main scan's list with this status; only the
	    	    	// shape leaves the scene.
	    	    	if(param != null)
	    	    		param.setStatus(3);	// Deleted
	    	    }
	    	    if(obj == null)
	    	    	return;
	    	    // User data is cleared before detaching, so later handlers no longer treat the
	    	    // shape as a model.
	    	    obj.setUserData(null);
	    	    BranchGroup bg = null;
	    	    Group g = null;
	    	    // The shape's parent BranchGroup is detached from its group. Any failure here is
	    	    // ignored.
	    	    try {
	    	    	bg = (BranchGroup)obj.getParent();
	    	    	g = (Group)bg.getParent();
	    	    	g.removeChild(bg);
	    	    }
	    	    catch(Exception ex){}
        		
    		    if(m_OBTree != null && m_OBTree.isVisible())
    		    	SwingUtilities.invokeLater(m_OBTreeUpdater);
	        }
	    };
	    
	    icon = ResImg3D.loadIcon("i_prof_removeface.png");
	    iconSelected = ResImg3D.loadIcon("i_prof_removeface_s.png");
	    iconHighlighted = ResImg3D.loadIcon("i_prof_removeface_h.png");
	    toolTip = ResImg3D.TIP_REMOVE_PROFACE_IMAGE;
	    isToggleButton = false;
	    btnList.add((JButton) ButtonFactory.createButton(action, icon, iconSelected,
			  						iconHighlighted, toolTip, isToggleButton, null)); 
	    // Specify number of buttons per row
	    int buttonsPerRow = UITools.DEFAULT_BUTTONS_PER_ROW;
	    
	    panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    // Lays the buttons out in rows of UITools.DEFAULT_BUTTONS_PER_ROW.
	    UITools.addButtonsToPanel(panel, btnList, buttonsPerRow);
	    panel.setOpaque(false);
	    m_ButtonList.add(new String(ResImg3D.L_GENERAL));
	    m_ButtonList.addAll(btnList);
	    return panel;
	}
	
	/**
	 * The image is fetched again from its ImageInfo through the imaging proxy. A SurfaceParams is
	 * made for it, and then addCImage shows it.
	 */
	public void addProFaceImage(CImage image) {
		try {
			image = m_Img3DModule.m_ImagingProxy.getCImage(image.getImageInfo(), true, false);
			SurfaceParams surfaceParams = new SurfaceParams();
			surfaceParams.setImageID(image.getImageID());
			surfaceParams.setName("");
			// For subtypes 110 and 111, the stored offset attributes become the starting pose when
			// the X offset attribute exists; otherwise the pose stays at its defaults.
			if(image.getImageSubType() == 110 ||
					image.getImageSubType() == 111) {
				if(image.getAttrib(CImage.AT_PF_OFFSET_X) != null) {
					surfaceParams.setX(image.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
					surfaceParams.setY(image.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
					surfaceParams.setZ(image.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
					surfaceParams.setRotX(image.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
					surfaceParams.setRotY(image.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
					surfaceParams.setRotZ(image.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
				}
			}
			// Registering the params in the main scan means setCImage loads this image again the
			// next time the main scan is opened.
			if(m_CurrentScan != null) {
				surfaceParams.setRefImageID(m_CurrentScan.getImageID());
				m_CurrentScan.addSurfaceParams(surfaceParams);
			}
			// Subtype 111 is read as an ImportModel; all other subtypes as ProFaceImage.
			addCImage(image, surfaceParams,
					image.getImageSubType() == 111,
					null);
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - "
				+ "Failed to add image (id=" + String.valueOf(image.getImageID()) + ") - " + ex.getMessage(), true);
		}
		if(m_OBTree != null && m_OBTree.isVisible())
	    	SwingUtilities.invokeLater(m_OBTreeUpdater);
	}
	
	/**
	 * Moves the selected or only shape back to its model's reset offset, or to identity if none is
	 * stored. Non-model shapes always go to identity.
	 */
	public void onResetImageOffset(){
		ControllableShape3D obj = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if(obj == null)
			return;
		if(obj.getUserData() != null && obj.getUserData() instanceof SurfaceModel){
			SurfaceModel model = (SurfaceModel)obj.getUserData();
			Matrix4d m = model.getResetOffset();
			Vector3d v = new Vector3d();
			if(m == null){
				m = new Matrix4d();
				m.setIdentity();
			}
			// The translation column m03/m13/m23 and the Euler angles of the matrix are written
			// into the SurfaceParams, so the stored pose matches the shape.
			MatrixOp.getEulerAngles(m, v);
			SurfaceParams surfParam = model.getSurfaceParams();
			if(surfParam != null) {
				surfParam.setX(m.m03);
				surfParam.setY(m.m13);
				surfParam.setZ(m.m23);
				surfParam.setRotX(v.x);
				surfParam.setRotY(v.y);
				surfParam.setRotZ(v.z);
			}
			obj.setMatrix(m);
		}
		else{
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			obj.setMatrix(m);
		}
	}

	/**
	 * Builds the three adjust sliders with their labels. It runs before the slider listeners
	 * exist, so setting values here does not change any texture.
	 */
	@Override
	protected JPanel createAdjustPanel() {		
		
	    // Use vertical layout: first slider and label and under those elements of next slider
	    JPanel panel;
	    JPanel contrastPanel;
	    JPanel brightnessPanel;
		JPanel sharpenPanel;
		
		panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		contrastPanel = PanelFactory.createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
		// Contrast and brightness both range from -50 to 50.
		m_WindowSlider.setMaximum(50);
		m_WindowSlider.setMinimum(-50);
	    m_WindowSlider.setInverted(false);
	    m_WindowSlider.setValue(m_Contrast);
	    m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
	    m_WindowLabel.setFont(PanelFactory.m_SmallFont);
	    // Show the slider value
	    m_WindowLabel.setText(Integer.toString(m_Contrast));
 
		brightnessPanel = PanelFactory.createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
		m_LevelSlider.setMaximum(50);
		m_LevelSlider.setMinimum(-50);
	    m_LevelSlider.setInverted(false);
	    m_LevelSlider.setValue(0);
	    m_LevelSlider.setValue(m_Brightness);
	    m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
	    m_LevelLabel.setFont(PanelFactory.m_SmallFont);
	    // Show the slider value
	    m_LevelLabel.setText(Integer.toString(m_Brightness));
	    
		sharpenPanel = PanelFactory.createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);
		// Sharpness ranges from -30 to 0, with the softness tooltip.
		m_SharpenSlider.setMaximum(0);
		m_SharpenSlider.setMinimum(-30);
		m_SharpenSlider.setInverted(false);
		m_SharpenSlider.setValue(0);
		m_SharpenSlider.setValue(m_Sharpen);
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		m_SharpenLabel.setFont(PanelFactory.m_SmallFont);
	    // Show the slider value
		m_SharpenLabel.setText(Integer.toString(m_Sharpen));
		
		JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		innerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		innerPanel.add(contrastPanel);
	    innerPanel.add(Box.createRigidArea(new Dimension(0,2)));
		innerPanel.add(brightnessPanel);
		innerPanel.add(Box.createRigidArea(new Dimension(0,2)));
	    innerPanel.add(sharpenPanel);
	    panel.add(innerPanel);
	    panel.add(Box.createVerticalStrut(10));
	    return panel;
	}
	
	/**
	 * Builds an empty button list; only the Image Processing title is added to m_ButtonList.
	 */
	@Override
	protected JPanel createAdjustButtonPanel() {
		JPanel panel;
	    
	    LinkedList btnList = new LinkedList();
	    
	    // Specify number of buttons per row
	    int buttonsPerRow = UITools.DEFAULT_BUTTONS_PER_ROW;
	    
	    panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    UITools.addButtonsToPanel(panel, btnList, buttonsPerRow);
	    panel.setOpaque(false);
	    m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
	    m_ButtonList.addAll(btnList);
	    return panel;
	}
	
	
	
	/**
	 * Creates the panel containing settings for
	 * scan region of interest. 
	 */
	protected JPanel createROIControlsPanel()
	{
		// Builds the ROI section with a draw-ROI toggle and a clear-ROI button.
		JPanel retValue = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		retValue.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		retValue.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		

		JButton currentButton = null;
		int tmp_flexiblyRowButtonCount = 0;		// The amount of buttons currently in the flexible row.
		int tmp_flexibleRowCount = 0;		// Number of flexible rows lined up
	
		Object gLayoutConstraints = null;	// Determines the positioning.
		
		LinkedList buttonList = new LinkedList();
				
		// ---------------------
		// Draw ROI. Toggle button, which activates the general path ROI mode:
		m_ROIButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction()
													{
														@Override
														public void actionPerformed(ActionEvent e)
														{
														    // Every paintbrush toggle is cleared first, so path
														    // ROI never overlaps a paintbrush mode. This happens
														    // even when the canvas is missing.
														    m_TrimPaintbrush.setSelected(false);
															m_EraserPaintbrush.setSelected(false);
															m_AfterPaintbrush.setSelected(false);
															m_BeforePaintbrush.setSelected(false);

															if (m_Canvas == null) return;
															// Selecting the button switches the canvas to
															// general-path ROI. Deselecting clears the drawn ROI
															// and returns to VIEW.
															if (m_ROIButton.isSelected())
															{
																untoggleModeButtons(m_ROIButton);
																m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
																m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
																m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
															}
															else
															{
																m_Canvas.clearROI();
																m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
															}
														}
													},
													ResImg3D.loadIcon("i_prof_drawroi.png"),
													ResImg3D.loadIcon("i_prof_drawroi_s.png"), 
													ResImg3D.loadIcon("i_prof_drawroi_h.png"),
													ResImg3D.TIP_DRAW_ROI, 
													true, 
													null);
		buttonList.add(m_ROIButton);
		
		// ---------------------
		// Clear ROI. Just a plain button:
		currentButton = (JButton) ButtonFactory.createButton(new AbstractAction()
													{
														@Override
														public void actionPerformed(ActionEvent e)
														{
														    m_TrimPaintbrush.setSelected(false);
															m_EraserPaintbrush.setSelected(false);
															m_AfterPaintbrush.setSelected(false);
															m_BeforePaintbrush.setSelected(false);


															if (m_Canvas == null) return;
															// Only the drawn ROI is erased; the current mode
															// stays.
															m_Canvas.clearROI();
														}
													},
													ResImg3D.loadIcon("i_prof_trimface.png"),
													ResImg3D.loadIcon("i_prof_trimface_s.png"),
													ResImg3D.loadIcon("i_prof_trimface_h.png"),
													ResImg3D.TIP_CLEAR_ROI, 
													false, 
													null);
		
		buttonList.add(currentButton);
		
		/*
		 * 
		 * Adds the buttons to the panel which is returned
		 * also adds some space.
		 * 
		 */
		
		int buttonSpacing = 4;
		
		JPanel ROIPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		UITools.addButtonsToPanel(ROIPanel,
				buttonList,
				UITools.DEFAULT_BUTTONS_PER_ROW);			// Adds the buttons listed above to the panel
				
		ROIPanel.setOpaque(false);
		
		m_ButtonList.add(new String(ResImg3D.L_ROI));
		m_ButtonList.addAll(buttonList);							// Adds all the buttons above into the GUI

		retValue.add(ROIPanel);
		ROIPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);			
		
		return retValue;
	}


	/**
	 * Shown when a model reports that it does not support ROI operations.
	 */
	private void showROIOpsNotSupportedError()
	{
		JOptionPane.showMessageDialog(m_DialogOwner, 
				"This image does not support ROI operations.", 
				ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Builds the trim section: the trim paintbrush toggle, a trim button and a reset-trim button.
	 */
	protected JPanel createTrimControlsPanel()
	{
		JPanel retValue = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		retValue.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		retValue.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		

		JButton currentButton = null;
		int tmp_flexiblyRowButtonCount = 0;		// The amount of buttons currently in the flexible row.
		int tmp_flexibleRowCount = 0;		// Number of flexible rows lined up
	
		Object gLayoutConstraints = null;	// Determines the positioning.
		
		LinkedList buttonList = new LinkedList();
		
		// ---------------------
		// Trim paintbrush
		
		m_TrimPaintbrush = (JToggleButton)(ButtonFactory.createButton(new AbstractAction()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
						
								// The other paintbrushes and the ROI toggle are deselected
								// directly with setSelected, so their actions do not run.
								m_BeforePaintbrush.setSelected(false);
								m_EraserPaintbrush.setSelected(false);
								m_AfterPaintbrush.setSelected(false);
								m_ROIButton.setSelected(false);
								if(m_Canvas == null) return;
								if (m_TrimPaintbrush.isSelected())
								{

									untoggleModeButtons(m_TrimPaintbrush);
									m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
									m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
	
									// Red paintbrush ROI. The trim action is handed to the canvas
									// so the canvas itself can start onTrim.
									m_Canvas.setROIType(PMCanvas3D.ROIType.TRIM_PAINTBRUSH);

									m_Canvas.setSelectionColor(Color.RED);		// Marking area is with red color.
									AbstractAction trimAction = new AbstractAction()						// internal class
									{
										@Override
										public void actionPerformed(ActionEvent e)
										{
											onTrim();
										}
									};
									m_Canvas.setTrimAction (trimAction);
								}
								else
								{
									// Deselecting also restores GENERAL_PATH, so a later ROI
									// toggle starts in path mode.
									m_Canvas.clearROI();
									m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
									m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
								} 

							}
						}, 
						ResImg3D.loadIcon("i_ROI_trim_eraser.png"),
						ResImg3D.loadIcon("i_ROI_trim_eraser_s.png"),
						ResImg3D.loadIcon("i_ROI_trim_eraser_h.png"),
						ResImg3D.TIP_TRIM_PAINTBRUSH, true, null) );				// Toggle button
		buttonList.add(m_TrimPaintbrush);
		
				
		currentButton = (JButton) ButtonFactory.createButton			// Creates the trim button
		(
			new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onTrim();
				}
			},
			ResImg3D.loadIcon("i_prof_trimface.png"),
			ResImg3D.loadIcon("i_prof_trimface_s.png"),
			ResImg3D.loadIcon("i_prof_trimface_h.png"),
			ResImg3D.L_TRIM,
			false,
			null
		);
		
		buttonList.add(currentButton);	// Adds the trim button
		
		/*
		 * 
		 * Creates the reset trim button
		 * 
		 */
		
		currentButton = (JButton) ButtonFactory.createButton
		(
			new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Reset trim restores the model's cut, saves the cut array if it changed, and
					// rebuilds the shape in place. For the main image it also saves the cut to the
					// main scan and refreshes the overlay.
					ControllableShape3D currentShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
					if (currentShape == null) return; // No group was active
								        
					SurfaceModel sModel = null;
					if (currentShape.getUserData() == null || (currentShape.getUserData() instanceof SurfaceModel) == false )
					{
						return;
					}
					else if (currentShape.getUserData() instanceof SurfaceModel)
					{
						sModel = (SurfaceModel) currentShape.getUserData();
					}
							        
					Transform3D currentT3D = new Transform3D();
					currentShape.getTransform(currentT3D);

			        
			        // resetCut runs before the dirty check, so a save happens only when resetting
			        // changed the cut.
			        sModel.resetCut();
			        boolean bSaveComponent = false;
			        if (sModel instanceof ProFaceImage)
			        {
			        	bSaveComponent = ((ProFaceImage) sModel).isCutDirty();
			        }
			        else if (sModel instanceof ImportModel)
			        {
			        	bSaveComponent = ((ImportModel) sModel).isCutDirty();
			        }
			        
			        if (bSaveComponent)
			        {
			            // Save component
			    		try 
			    		{
			    			// The image is reloaded by ID and the boolean cut array is packed into
			    			// bytes. It is stored as binary file 300 under the current user's
			    			// person ID, the returned attribute replaces the old one, and
			    			// updateImage persists it. Failures are only printed.
			    			ImageInfo imgInfo = new ImageInfo();
			    			imgInfo.setImageID(sModel.m_ImageID);
							CImage cImg = m_Img3DModule.m_ImagingProxy.getCImage(imgInfo, true, false);
			    			if (cImg != null)
			    			{
			    				// First save the deleted faces as a binary attribute
								byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(sModel.getDisabledTriangleArray());
								
			    				// Exports the Profile image to the Database.
								if (faceCutData != null)
								{
									int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
									ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
										personID, 
										cImg, 
										300, 
										faceCutData
									);		     

									if (img_attr != null)
				     					cImg.replaceAttribute(img_attr);      

									m_Img3DModule.m_ImagingProxy.updateImage(cImg);
			    				}
			    			}		    					    		
			    		} catch (Exception eee) {
			    			System.out.println("Failed to save disable triangle array");
			    		}																		    						        	
					}
					
                    // The comment and the child index are saved, so the rebuilt group takes the
                    // old one's place and the tree order does not change.
                    String comment = currentShape.getComment();
                    BranchGroup currentBG = null;
                    Group parentGroup = null;
                    int childIndex = 0; 
                    try 
                    {
                    	currentBG = (BranchGroup) currentShape.getParent();
                    	parentGroup = (Group) currentBG.getParent();
                    	childIndex = parentGroup.indexOfChild(currentBG);
                    	parentGroup.removeChild(currentBG);
                    } 
                    catch (Exception ex) {
                    }
                    // The main-image and fitting-group membership are carried over.
                    // getImageBranchGroup registers the new shape as current shape and in the same
                    // group.
                    boolean isCSGroup = currentShape.equals(m_Canvas.getCurrentCS());
                    FITGroup fitGroup = FITGroup.NONE;
					if (getM_GroupA() == currentShape)
						fitGroup = FITGroup.A;
					else if (getM_GroupB() == currentShape)
						fitGroup = FITGroup.B;

					// This will make the ControllableShape3D to stop caring about old
					// ImageData cache. Reset is not necessary.
					currentShape.setUserData(null);
					
					// Insert new updated, trimmed group. Do not reset ImageData...
					
					Group insertedGroup = getImageBranchGroup(sModel,
															currentT3D,
	                                                        null,
	                                                        fitGroup,
	                                                        isCSGroup,
	                                                        true,
	                                                        comment);
					// Inserting at the old index keeps the shape's position among the root's
					// children.
					parentGroup.insertChild(insertedGroup, childIndex);
					
					if (m_OBTree != null && m_OBTree.isVisible())
						SwingUtilities.invokeLater(m_OBTreeUpdater);
					
					// When the main image is trimmed and overlay 1 belongs to the main scan, the
					// cut is also saved to the main scan using the model's grid size. The overlay
					// is then removed and added again in the renderer so it shows the cut.
					if (sModel instanceof ProFaceImage && isCSGroup)
					{
						ProFaceImage pfi = (ProFaceImage) sModel; 
						
			        	Overlay ovl = m_ImageController.getOverlay (1);
			        	if (ovl != null && ovl.getPfImageID() == m_CurrentScan.getImageID())
			        	{
			        		try
			        		{
			        			boolean [] aFaceMarks = pfi.getDisabledTriangleArray();
			        			if (aFaceMarks != null)
			        			{
									// Exports the Profile image to the Database.
									byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(
										pfi.getGridWidth(), // Image width
										pfi.getGridHeight(), // Image Height
										aFaceMarks);
									if (faceCutData != null)
									{
										int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
										ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
											personID, 
											m_CurrentScan, 
											300, 
											faceCutData
										);		     
										
										if (img_attr != null)
					     					m_CurrentScan.replaceAttribute(img_attr);      
				    				}
			        			}
			        		}
			        		catch(Exception ex)
			        		{
			        		}			        		
							
			        		if (m_RendererPanel != null)
			        		{
				        		m_RendererPanel.deleteOverlay(ovl, false);
				        		m_RendererPanel.addOverlay(ovl, true);		
				        		m_RendererPanel.update();
			        		}
			        	}
					}
				}
			},
			ResImg3D.loadIcon("i_prof_trimreset.png"),
			ResImg3D.loadIcon("i_prof_trimreset_s.png"),
			ResImg3D.loadIcon("i_prof_trimreset_h.png"),
			ResImg3D.TIP_RESET_TRIM,
			false,
			null			
		);
		buttonList.add(currentButton);							// Adds restore cut button
		
				
		int buttonSpacing = 4;
		
		JPanel ROIPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		UITools.addButtonsToPanel(ROIPanel,
				buttonList,
				UITools.DEFAULT_BUTTONS_PER_ROW);			// Adds the buttons listed above to the panel
				
		ROIPanel.setOpaque(false);
		
		m_ButtonList.add(new String(ResImg3D.L_TRIM));
		m_ButtonList.addAll(buttonList);

		retValue.add(ROIPanel);
		ROIPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);			
		
		return retValue;
	}
	
	
	
	/**
	 * Cuts the part of the selected or only model that lies within the current ROI, saves the cut
	 * if dirty, then rebuilds the shape at the same child index. For the main image it also saves
	 * the cut to the main scan and refreshes the overlay.
	 */
	public void onTrim()
	{
		ControllableShape3D currentShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);

		if (currentShape == null)												// Nothing to trim if nothing is selected.
			return; // No group was active
        
		SurfaceModel sModel = null;
		if (currentShape.getUserData() == null || (currentShape.getUserData() instanceof SurfaceModel) == false )
		{
			return;
		}
		else if (currentShape.getUserData() instanceof SurfaceModel)
		{
			sModel = (SurfaceModel) currentShape.getUserData();
		}
		
        
        if (sModel.getSupportsROIOperations() == false)
        {
        	showROIOpsNotSupportedError();
        	return;
        }
        
		
		int [] iCutTriangles = null;	// List of triangles which are not cut and 
										// form indices onto the mesh nodes.
		boolean [] aCutArray = null;

		Transform3D currentT3D = new Transform3D ();
		currentShape.getTransform(currentT3D);
		// tfmPICS is the shape transform multiplied by m_TfxOffset; the ImportModel branch uses
		// it. The ProFaceImage branch passes currentT3D alone.
		Transform3D tfmPICS = new Transform3D(currentT3D);
		tfmPICS.mul(currentShape.m_TfxOffset);
        if (sModel instanceof ProFaceImage)
        {										// Separate action when trimming scan image
        	int [] indices = sModel.getIndices();
	        Point3d [] nodes = sModel.getMesh ();
	    	
	        // With a path ROI, the canvas is asked again and again. Each pass takes the entries
	        // within the ROI from the remaining ones, adds them to iTempTriangles, and continues
	        // on the outside list the canvas reports. Example: 100 entries, pass 1 takes 30, pass
	        // 2 takes 5 of the remaining 70, pass 3 finds none, so 35 are cut.
	        if (m_TrimPaintbrush.isSelected() == false)								// Goes in if the paintbrush is not selected
	        {
	        	int [] iTempTriangles = new int [indices.length];
	        	int collected = 0;
	        	boolean bContinue = true;
	        	do
	        	{
	        		Point3d eye = null;
	        		iCutTriangles = m_Canvas.getTrianglesWithinROI(indices, nodes, eye, currentT3D, true, false);
	                if (iCutTriangles.length == 0)
	                	bContinue = false;
	                // If one pass would take every remaining entry, the method returns before
	                // cutData, so the model is left unchanged.
	                if (indices.length == iCutTriangles.length)
	                	{	// Do not allow the whole mesh to be removed!
	                    	JOptionPane.showMessageDialog(m_DialogOwner, 
	                    			"All triangles can't be removed from mesh.", 
			 					  	ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
	                 	return;
	                	}
	                System.arraycopy(iCutTriangles, 0, iTempTriangles, collected, iCutTriangles.length);
	                collected += iCutTriangles.length;
	                // The next pass works on a new array sized to what remains, filled from the
	                // canvas's outside list. Without that list the loop ends after this pass.
	                indices = new int[indices.length - iCutTriangles.length];
	                if (m_Canvas.getTrianglesOutsideROI() != null)
	                	System.arraycopy(m_Canvas.getTrianglesOutsideROI(), 0, indices, 0, indices.length);
	                else
	                	bContinue = false;
	        	} while (bContinue);
	        	
	        	// The collected entries are copied into an array of exactly the collected length.
	        	iCutTriangles = new int [collected];
	        	System.arraycopy(iTempTriangles, 0, iCutTriangles, 0, collected);
	        }
	        else
	        {
	        	// A paintbrush ROI takes a single call with no repeated passes.
	        	iCutTriangles = m_Canvas.getTrianglesWithinPaintedROI(indices, nodes, null, currentT3D);
	        }
	    
	        sModel.cutData(iCutTriangles);						// Marks the selected triangles as removed
        }
        else if (sModel instanceof ImportModel)
        {
        	int [] indices = sModel.getIndices();
        	Point3f [] nodes = sModel.getNodes();
        	
        	boolean bCutInsideROI = false;
        	// Only the trim paintbrush passes true to getTrimmedSTL; the path ROI passes false.
        	if (m_TrimPaintbrush.isSelected())
        	{
				bCutInsideROI = true;
        	}
	    	
        	final boolean [] aOldCut = sModel.getDisabledTriangleArray();
        	aCutArray = m_Canvas.getTrimmedSTL(indices, nodes, tfmPICS, bCutInsideROI);
        	
        	// When both arrays have the same length, the new cut is merged into the old one.
        	// Example: old [T,F,F] with new [F,T,F] gives [T,T,F]. Otherwise aOldCut is passed on
        	// unchanged.
        	if (aOldCut != null && aOldCut.length == aCutArray.length)
        	{
        		for (int iFace = 0; iFace < aOldCut.length; iFace++)
        		{
        			if (aCutArray[iFace] == true)
        				aOldCut[iFace] = true;
        		}
        	}
        	// If no triangle would remain outside the ROI, the method returns before
        	// setDisabledTriangleArray, so the stored cut is left as it was.
        	if (m_Canvas.getTriangleCountOutsideROI() == 0)
        	{   // Do not allow the whole mesh to be removed!
	        	JOptionPane.showMessageDialog(m_DialogOwner, 
	        			"All triangles can't be removed from mesh.", 
 					  	ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		        return;
        	}

        	sModel.setDisabledTriangleArray(aOldCut);
        }
		
        // Same save as in reset trim: only a dirty cut is written to binary file 300 and the image
        // is updated. Failures are only printed.
        boolean bSaveComponent = false;
        if (sModel instanceof ProFaceImage)
        {
        	bSaveComponent = ((ProFaceImage) sModel).isCutDirty();
        }
        else if (sModel instanceof ImportModel)
        {
        	bSaveComponent = ((ImportModel) sModel).isCutDirty();
        }
        
        if (bSaveComponent)
        {
            // Save component
    		try 
    		{
    			ImageInfo imgInfo = new ImageInfo();
    			imgInfo.setImageID(sModel.m_ImageID);
				CImage cImg = m_Img3DModule.m_ImagingProxy.getCImage(imgInfo, true, false);
    			if (cImg != null)
    			{
    				// First save the deleted faces as a binary attribute
					byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(sModel.getDisabledTriangleArray());
					
    				// Exports the Profile image to the Database.
					if (faceCutData != null)
					{
						int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
						ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
							personID, 
							cImg, 
							300, 
							faceCutData
						);		     

						if (img_attr != null)
	     					cImg.replaceAttribute(img_attr);      

						m_Img3DModule.m_ImagingProxy.updateImage(cImg);
    				}
    			}		    					    		
    		} catch (Exception eee) {
    			System.out.println("Failed to save disable triangle array");
    		}
        	
		}
        
        String comment = currentShape.getComment();
        BranchGroup currentBG = null;
        Group parentGroup = null;
        int childIndex = 0; 
        try 
        {
        	currentBG = (BranchGroup) currentShape.getParent();
        	parentGroup = (Group) currentBG.getParent();
        	childIndex = parentGroup.indexOfChild(currentBG);
        	parentGroup.removeChild(currentBG);
        } 
        catch (Exception e) {}
        // The rebuilt shape keeps its main-image flag, its fitting group and its comment.
        // getImageBranchGroup is called with makeCurrent true, so the new shape starts selected.
        boolean isCSGroup = currentShape.equals(m_Canvas.getCurrentCS());
        FITGroup fitGroup = FITGroup.NONE;
		if (getM_GroupA() == currentShape)
			fitGroup = FITGroup.A;
		else if (getM_GroupB() == currentShape)
			fitGroup = FITGroup.B;

		// This will make the ControllableShape3D to stop caring about old
		// ImageData cache. Reset is not necessary.
		currentShape.setUserData(null);
		
		// Insert new updated, trimmed group. Do not reset ImageData...
		
		Group insertedGroup = getImageBranchGroup(sModel,
												currentT3D,
                                                null,
                                                fitGroup,
                                                isCSGroup,
                                                true,
                                                comment);
		// Reinserting at the saved index keeps the scene and tree order unchanged.
		parentGroup.insertChild(insertedGroup, childIndex);
		
		if (sModel instanceof ProFaceImage && isCSGroup)
		{
			ProFaceImage pfi = (ProFaceImage) sModel; 
			
        	Overlay ovl = m_ImageController.getOverlay (1);
        	if (ovl != null && ovl.getPfImageID() == m_CurrentScan.getImageID())
        	{
        		try
        		{
        			boolean [] aFaceMarks = pfi.getDisabledTriangleArray();
        			if (aFaceMarks != null)
        			{
						// Exports the Profile image to the Database.
						byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(
							pfi.getGridWidth(), // Image width
							pfi.getGridHeight(), // Image Height
							aFaceMarks);
						if (faceCutData != null)
						{
							int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
							ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
								personID, 
								m_CurrentScan, 
								300, 
								faceCutData
							);		     
							
							if (img_attr != null)
		     					m_CurrentScan.replaceAttribute(img_attr);      
	    				}
        			}
        		}
        		catch(Exception ex)
        		{
        		}			        		
				
        		if (m_RendererPanel != null)
        		{
	        		m_RendererPanel.deleteOverlay(ovl, false);
	        		m_RendererPanel.addOverlay(ovl, true);		
	        		m_RendererPanel.update();
        		}
        	}
		}
		if (m_OBTree != null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);
	}
	
	
	
	/**
	 * Same as the seven-argument variant,
	 * with false passed as its sixth argument.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel model,
			   								Transform3D t3d,
			   								Color3f[] color3fs,
			   								FITGroup fitGroup,
			   								boolean touchable,
			   								String comment)
	{
		return getImageBranchGroup(model, t3d, color3fs, fitGroup, touchable, false, comment);
	}

    /**
     * Selects the given shape (and deselects all others in the scene) when
     * its tree leaf is pressed.
     */
    private class OBTreePanelMouseListener extends MouseAdapter {
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;

		public OBTreePanelMouseListener(ControllableShape3D m_CS) {
		    this.m_CS = m_CS;
		}

		@Override
		public void mousePressed(MouseEvent e) {
		    // The shared list is cleared and refilled on every press. All shapes are deselected
		    // and then only this row's shape is selected.
		    controlledShapes.clear();
		    ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		    for (ControllableShape3D cs : controlledShapes) {
		    	cs.setSelected(false);
		    }
		    m_CS.setSelected(true);
		}

		@Override
		public void finalize() {
		}
    }

    /**
     * Wraps a model in a ControllableShape3D inside a detachable BranchGroup. It sets up the tree
     * row, visibility, current-shape role, fitting group and deviation role, then compiles the
     * group. Callers add or insert the result themselves.
     */
    protected BranchGroup getImageBranchGroup(SurfaceModel model,
		    Transform3D localTfx, Color3f[] colors, FITGroup group,
		    boolean recolorIfCurrent, boolean makeCurrent,
		    String comment) {
		Transform3D worldTfx = null;
		Shape3D model3D = null;
		// With no colours the model's plain shape is used; a colour array (from the deviation map)
		// produces a coloured shape.
		if (colors == null)
		    model3D = model.getShape3D();
		else
		    model3D = model.getShape3D(colors);

		// Gray marks the current (main) shape and dark gray the others. The row label is white for
		// the current shape and gray otherwise.
		Color indColor = (recolorIfCurrent ? Color.GRAY : Color.DARK_GRAY);
		ControllableShape3D modelCS = new ControllableShape3D(m_View,
			m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, model3D,
			model.getName(), indColor, model instanceof ImportModel);
		modelCS.setUserData(model);

		if (true)
		    modelCS.setSkipControlVolume(true);

		modelCS.setComment(comment);

		Color color = (recolorIfCurrent ? Color.WHITE : Color.GRAY);

		boolean visible = true;
		// SurfaceParams.getVisible() == 0 means shown. ChkBoxAction writes 0 when the box is
		// ticked and 1 when it is cleared.
		if (model.getSurfaceParams() != null) {
		    visible = model.getSurfaceParams().getVisible() == 0;
		    if (!visible)
		    	modelCS.setVisible(false);
		}

		// Every new wrapper needs its own row panel, because the tree draws the panel attached to
		// each shape.
		createOBTreeLeafPanel(modelCS, model.getName(), color, visible,
			comment);

		if (localTfx != null) {
		    modelCS.setTransform(localTfx);
		}
		if (recolorIfCurrent) {
		    m_Canvas.setCurrentCS(modelCS);
		}

		// Groups are stored by reference, so after a rebuild the group fields point at the new
		// wrapper rather than the removed one.
		if (group == FITGroup.A)
		    setM_GroupA(modelCS);
		else if (group == FITGroup.B)
		    setM_GroupB(modelCS);

		// A model that is showing its colour map becomes the shape that turning the deviation map
		// off will restore.
		if (model.getShowColorMap())
		    m_DeviationControlCS = modelCS;

		modelCS.setSelected(makeCurrent);
		BranchGroup ibg = new BranchGroup();
		ibg.setCapability(BranchGroup.ALLOW_DETACH);
		// ALLOW_CHILDREN_EXTEND is granted before compile() on the line
		// below, so it survives compilation and can be exercised once the group is live.
		ibg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		ibg.addChild(modelCS);
		ibg.compile();

		return ibg;
    }

    /**
     * Builds a tree row: name label, 10 px strut, visibility checkbox, 10 px strut, comment label.
     * The checkbox must stay at component index 2, because the two-surface button finds it there.
     * The panel is attached to the shape and kept up to date by a CSListener.
     */
    private JPanel createOBTreeLeafPanel(ControllableShape3D cs, String name,
	    Color color, boolean chkStatus, String comment) 
    {
    	JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    	panel.setBackground(Color.BLACK);
		// Rows are 300x24 px with a fixed 100 px name column, so checkboxes line up.
		panel.setPreferredSize(new Dimension(300, 24));
	
		JLabel label = new JLabel(name);
		label.setMinimumSize(new Dimension(100, 24));
		label.setPreferredSize(new Dimension(100, 24));
		label.setMaximumSize(new Dimension(100, 24));
	
		label.setSize(new Dimension(100, 24));
	
		// Pressing the name selects this shape alone.
		label.addMouseListener(new OBTreePanelMouseListener(cs));
		label.setForeground(color);
		label.setBackground(Color.BLACK);
	
		JCheckBox chkBox = new JCheckBox();
		chkBox.setSelected(chkStatus);
		// The checkbox toggles the shape's visibility and the stored visible flag through
		// ChkBoxAction.
		chkBox.addActionListener(new ChkBoxAction(cs));
	
		panel.add(label);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(chkBox);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
	
		JLabel commentText = new JLabel(comment);
		commentText.setForeground(color);
		commentText.setBackground(Color.BLACK);
		panel.add(commentText);
	
		cs.setAttachedObject(panel);
		// One listener handles both selection (border, sliders) and visibility (checkbox state).
		CSListener listener = new CSListener(panel, label, chkBox);
		cs.addSelectionListener(listener);
		cs.addVisibilityListener(listener);
	
		return panel;
    }

    /**
     * Builds the render-mode section: wireframe toggle, surface (texture off) toggle and
     * parallel-projection toggle.
     */
    protected JPanel createRendModeControlsPanel() {

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
	
		// ----------------------------------------------------------------------
		// TOP BUTTONS PANEL
		// ----------------------------------------------------------------------
		final String buttonsPanel = null;
		int orientation = 1;
		boolean rollover = true;
		LinkedList buttonVect = new LinkedList();
	
		m_WireframeButton = (JToggleButton) ButtonFactory
				.createButton(new AbstractAction() {
		
					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * java.awt.event.ActionListener#actionPerformed(java.awt
					 * .event.ActionEvent)
					 */
					public void actionPerformed(ActionEvent e) {
						// Applies to every model shape in the scene: fill is the opposite of the
						// wireframe toggle, and the rebuilt appearance is put back on each shape.
						JToggleButton trg = (JToggleButton) e.getSource();
		
						LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
						ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		
						for (ControllableShape3D cs : controlledShapes) {
		
							if (cs != null && cs.getUserData() != null
									&& cs.getUserData() instanceof SurfaceModel) {
								SurfaceModel img3d = (SurfaceModel) cs
										.getUserData();
								if (img3d != null) {
									img3d.setFill(!trg.isSelected());
		
									Appearance ap = img3d.getAppearance();
									if (ap != null) {
										if (cs.getShape() != null)
											cs.getShape().setAppearance(ap);
									}
								}
							}
						}
		
					}
				},
		
				ResImg3D.loadIcon("i_prof_wireframe.png"), ResImg3D
						.loadIcon("i_prof_wireframe_s.png"), ResImg3D
						.loadIcon("i_prof_wireframe_h.png"),
				ResImg3D.TIP_WIREFRAME, rollover, buttonsPanel);
		buttonVect.add(m_WireframeButton);
	
		m_SurfaceButton = (JToggleButton) ButtonFactory
			.createButton(new AbstractAction() {
	
		        /*
		         * (non-Javadoc)
		         *
		         * @see
		         * java.awt.event.ActionListener#actionPerformed(java.awt.event
		         * .ActionEvent)
		         */
		        public void actionPerformed(ActionEvent e) {
		
		    	JToggleButton trg = (JToggleButton) e.getSource();
		
		    	LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		    	ControllableShape3D.recurseAllControlledShapes(
		    		m_Scene, controlledShapes);
		
		    	for (ControllableShape3D cs : controlledShapes) {
		
		    	    if (cs != null && cs.getUserData() != null
		    		    && cs.getUserData() instanceof SurfaceModel) {
		    		SurfaceModel img3d = (SurfaceModel) cs.getUserData();
		    		if (img3d == null)
		    		    continue;
		
		    		// Imported models never show texture. Other models show texture unless the
		    		// surface toggle is selected.
		    		if (img3d instanceof ImportModel) {
		    		    img3d.setShowTexture(false);
		    		} else {
		    		    img3d.setShowTexture(!trg.isSelected());
		
		    		    Appearance ap = img3d.getAppearance();
		    		    if (ap != null)
		    			if (cs.getShape() != null)
		    			    cs.getShape().setAppearance(ap);
		    		}
		    	    }
		    	}
		        }
		
		    },
		    ResImg3D.loadIcon("i_prof_surface.png"), ResImg3D
		    	.loadIcon("i_prof_surface_s.png"), ResImg3D
		    	.loadIcon("i_prof_surface_h.png"), ResImg3D.TIP_SURFACE,
		    rollover, buttonsPanel);
	
		buttonVect.add(m_SurfaceButton);
		
		buttonVect
		.add((JToggleButton) ButtonFactory
			.createButton(new AbstractAction() {
	
			        public void actionPerformed(ActionEvent e) {
			
			        	JToggleButton trg = (JToggleButton) e
			    	    .getSource();
			
				        // Parallel projection also creates the fitting dialog if it does not exist
				        // yet. The dialog is built with the projection mode that is current at
				        // that time.
				        if (trg.isSelected()) {
				        	m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PARALLEL);
				        	if (m_FittingDialog == null)
				        		initFittingDialog();
			        	} else {
			        		m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PERSPECTIVE);
			        	}
	
			        }
	
			    },
	
			    ResImg3D.loadIcon("i_show_vbox.png"), ResImg3D
				    .loadIcon("i_show_vbox_s.png"), ResImg3D
				    .loadIcon("i_show_vbox_h.png"),
				    ResImg3D.TIP_PARALLEL_PROJECTION, rollover,
				    buttonsPanel));
	
		final int buttonsPerRow = UITools.DEFAULT_BUTTONS_PER_ROW;
	
		JPanel buttons = PanelFactory.createEmptyPanel(orientation);
	
		// Add buttons to panel and position them properly
		//
		UITools.addButtonsToPanel(buttons, buttonVect, buttonsPerRow);
	
		buttons.setOpaque(false);
	
		m_ButtonList.add(new String(ResImg3D.L_REND_MODE));
		m_ButtonList.addAll(buttonVect);
	
		// ----------------------------------------------------------------------
		// Alignmets set'up
		// ----------------------------------------------------------------------
	
		panel.add(buttons);
	
		buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
	
		return panel;
    }
	
	/**
	 * Creates the panel displaying the buttons used in the "Measurement" section
	 * of the GUI.
	 */	
	protected JPanel createMeasurementControlsPanel()
	{
		// Builds the measurement section. Its toggles are show, polyline, angle, two-surface,
		// select and grid; its plain buttons are delete selected, delete all and ROI area.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        LinkedList buttonList ;
        
        final boolean stat = true;		// true for toggle buttons, false for plain buttons
        
        buttonList = new LinkedList<Object>();
        
        /* Create buttons. */
        
        m_ShowMeasButton = (JToggleButton)ButtonFactory.createButton
        (new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e) 
			{
				// If the deviation view is active when this button is turned on, turning it off
				// later returns to the deviation view instead of VIEW.
				if(m_ShowMeasButton.isSelected())
				{
					untoggleModeButtons(m_ShowMeasButton);
					
					if(m_Canvas.getGUIMode() == PMCanvas3D.GUIMode.SHOW_DEVIATION)
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
					else
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_MEASUREMENTS;
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);
				}
				else if(m_LastGUIMode == PMCanvas3D.GUIMode.SHOW_DEVIATION)		// back to 3D deviation mode
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_DEVIATION);
				else															// back to normal view
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
								
			}
				
		}, ResImg3D.loadIcon("i_prof_measureshow.png"),
		ResImg3D.loadIcon("i_prof_measureshow_s.png"),
		ResImg3D.loadIcon("i_prof_measureshow_h.png"),
		ResImg3D.L_SHOW_MEASUREMENTS, stat, null);
        buttonList.add(m_ShowMeasButton);
        
        m_MeasureButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e)
			{
				// Measuring turns show-measurements on with setSelected, which does not run that
				// button's action. Deselecting falls back to showing measurements.
				if(m_MeasureButton.isSelected())
				{				
					untoggleModeButtons(m_MeasureButton);
					
					if(m_Canvas.getGUIMode() == PMCanvas3D.GUIMode.SHOW_DEVIATION)
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
					else
						m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE;
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE);
					m_ShowMeasButton.setSelected(true);
				}
				else
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);
					
			}
				
		}, ResImg3D.loadIcon("i_prof_measadd.png"),
		ResImg3D.loadIcon("i_prof_measadd_s.png"),
		ResImg3D.loadIcon("i_prof_measadd_h.png"),
		ResImg3D.TIP_POLYLINE_MEASUREMENT, stat, null);
		buttonList.add(m_MeasureButton);
		
		
		m_AngleMeasureButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e)
			{
				// Works like the polyline button but in angle-measure mode.
				if(m_AngleMeasureButton.isSelected())
				{				
					untoggleModeButtons(m_AngleMeasureButton);
					
					if(m_Canvas.getGUIMode() == PMCanvas3D.GUIMode.SHOW_DEVIATION)
						m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
					else
						m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE_ANGLE;
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE_ANGLE);
					m_ShowMeasButton.setSelected(true);
				}
				else
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);			
			}
				
		}, ResImg3D.loadIcon("proface_meas_angle.png"),
		ResImg3D.loadIcon("proface_meas_angle_s.png"),
		ResImg3D.loadIcon("proface_meas_angle_h.png"),
		ResImg3D.TIP_ANGLE_MEASUREMENT, stat, null);
		buttonList.add(m_AngleMeasureButton);
        
        
		/* NOTE: this button has a double purpose: it activates 2-surface measurement, but can also cause all hidden objects
		 * to become visible, if the user presses this button with fewer than two objects visible. */
		m_2SurfaceMeasButton = (JToggleButton)ButtonFactory.createButton
        (new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e)
			{
				if(m_2SurfaceMeasButton.isSelected())
				{				
					LinkedList<ControllableShape3D> shapeList = new LinkedList<ControllableShape3D>();
					
					ControllableShape3D.recurseAllControlledShapes(m_Scene, shapeList);
					
					// With exactly one shape and fewer than two visible, the button refuses. With
					// two or more shapes but fewer than two visible, it asks whether to show them
					// all; any answer except No, including closing the dialog, shows them. With no
					// shapes at all, neither check applies and the mode is entered.
					int visCount = 0;
					
					/* Count visible objects. */
					for(ControllableShape3D shape : shapeList)
						if(shape.isVisible())
							visCount++;
						
					/* Check how many visible objects we have. If we have < 2, ask the user if he
					 * wants to make all of them visible.
					 */
					if(visCount < 2 && shapeList.size() == 1)
					{
						JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
						m_2SurfaceMeasButton.setSelected(false);
						shapeList.clear();
						return;
					}
					else if(visCount < 2 && shapeList.size() >= 2)
					{
						if(JOptionPane.showConfirmDialog(SurfaceScanUI.this, ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES + " " + ResImg3D.MSG_DO_YOU_WANT_TO_SET_ALL_IMAGES_VISIBLE, ResImg3D.MSG_WARNING,
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.NO_OPTION)
						{
							// After showing the shape, its row checkbox is clicked if not ticked.
							// This keeps the checkbox and the stored visible flag in step through
							// ChkBoxAction.
							for(ControllableShape3D shape : shapeList)
							{
								shape.setVisible(true);
								
								/* Simulate a click on the "show" checkbox, so that the checkbox is updated
								 * correctly and the state of the shape is updated. */
								Object user = shape.getAttachedObject();
								if(user != null && user instanceof JPanel)
								{
									JPanel panel = (JPanel)user;
									JCheckBox cb = (JCheckBox)panel.getComponent(2);	// the checkbox is in slot 2
								
									if(cb != null && !cb.isSelected())
										cb.doClick();
								}
							}
						}
						else
						{
							m_2SurfaceMeasButton.setSelected(false);
							shapeList.clear();
							return;
						}
					}
					
					/* Untoggle the other buttons. */
					untoggleModeButtons(m_2SurfaceMeasButton);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE_2SURF);
					m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE_2SURF;
				}
				else
				{
					// Leaving two-surface mode brings back the shapes the canvas had hidden, then
					// returns to VIEW.
					m_Canvas.resetHiddenCS();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_measure2face.png"),
		ResImg3D.loadIcon("i_prof_measure2face_s.png"),
		ResImg3D.loadIcon("i_prof_measure2face_h.png"),
		ResImg3D.TIP_TWO_SURFACE_MEASUREMENT, stat, null);
		buttonList.add(m_2SurfaceMeasButton);
        
        
        m_SelectMeasButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e) 
			{
				if(m_SelectMeasButton.isSelected())
				{
					untoggleModeButtons(m_SelectMeasButton);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SELECT_MEASUREMENT);
					m_LastGUIMode = PMCanvas3D.GUIMode.SELECT_MEASUREMENT;
				}					
				else
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			}
				
		}, ResImg3D.loadIcon("i_prof_measedit.png"),
		ResImg3D.loadIcon("i_prof_measedit_s.png"),
		ResImg3D.loadIcon("i_prof_measedit_h.png"),
		ResImg3D.TIP_SELECT_MEASUREMENT, stat, null);
		buttonList.add(m_SelectMeasButton);
        
		
		m_ShowGridButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The grid toggle is not in m_ModeButtons. It untoggles the mode buttons, but they
				// do not untoggle it.
				if(m_ShowGridButton.isSelected())
				{
					untoggleModeButtons(m_ShowGridButton);
	
					m_Canvas.setShowProfaceGrid(true);
				}
				else
				{
					m_Canvas.setShowProfaceGrid(false);
				}
			}
				
		}, ResImg3D.loadIcon("i_meas_grid.png"),
		ResImg3D.loadIcon("i_meas_grid_s.png"),
		ResImg3D.loadIcon("i_meas_grid_h.png"),
		ResImg3D.TIP_SHOW_GRID_PLANE, stat, null);
		buttonList.add(m_ShowGridButton);
		
        
		/* Create a button to delete measurements. */
        buttonList.add((JButton)ButtonFactory.createButton(new AbstractAction() 
        {
			public void actionPerformed(ActionEvent e) 
			{
				LinkedList<ControllableShape3D> shapeList = new LinkedList<ControllableShape3D>();
				
				ControllableShape3D.recurseAllControlledShapes(m_Scene, shapeList);
				
				if(shapeList != null)
				{				
					for(ControllableShape3D shape : shapeList)
					{
						if(shape != null && shape.getUserData() != null && shape.getUserData() instanceof SurfaceModel)
						{
							SurfaceModel surf = (SurfaceModel)shape.getUserData();
							// Each selected measurement is marked with status 3 and loses its
							// shapes. The model's measurements are redrawn only if at least one
							// was marked.
							boolean modified = false;
							
							// search for selected measurement(s)
							for(CAnnotation ca : surf.getMeasurements())
							{
								if(ca.isSelected())
								{
									ca.getAnnotation().setStatus(3);		// mark the annotation as deleted
									ca.setShapes(null);						// delete the visual representation of the annotation.
									modified = true;
								}
							}
							
							// re-draw measurements if we deleted at least one
							if(modified)
								surf.startMeasurement();
						}
					}
					
					// clean up
					shapeList.clear();
					shapeList = null;
					
					// update the canvas
					m_Canvas.updateView();
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_measdel.png"),
		ResImg3D.loadIcon("i_prof_measdel_s.png"),
		ResImg3D.loadIcon("i_prof_measdel_h.png"),
		ResImg3D.TIP_DELETE_MEASUREMENT, !stat, null));
		
		/* Create a button to delete all measurements. */
		buttonList.add((JButton)ButtonFactory.createButton(new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Only an explicit No cancels. Closing the dialog still clears every model's
				// measurements.
				if(JOptionPane.showConfirmDialog(SurfaceScanUI.this, ResImg3D.L_CLEAR_ALL_MEASUREMENTS + "?",
						ResImg3D.L_MEASUREMENTS.toUpperCase(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
					return;
				
				LinkedList<ControllableShape3D> shapeList = new LinkedList<ControllableShape3D>();
				
				ControllableShape3D.recurseAllControlledShapes(m_Scene, shapeList);
				
				if(shapeList != null)
				{				
					for(ControllableShape3D shape : shapeList)
					{
						if(shape != null && shape.getUserData() != null && shape.getUserData() instanceof SurfaceModel)
						{
							SurfaceModel surf = (SurfaceModel)shape.getUserData();
							surf.clearMeasurements();						
						}
					}
					
					// clean up
					shapeList.clear();
					shapeList = null;
					
					// update the canvas
					m_Canvas.updateView();
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_measdelall.png"),
		ResImg3D.loadIcon("i_prof_measdelall_s.png"),
		ResImg3D.loadIcon("i_prof_measdelall_h.png"),
		ResImg3D.L_CLEAR_ALL_MEASUREMENTS, !stat, null));
		
		
		// Add a button to calculate area within ROI
		buttonList.add(ButtonFactory.createButton(new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				/* Check for selected object. */
				ControllableShape3D selected = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				
				// if no selected object, return immediately
				if(selected == null)
					return;
				
				/* Calculate area. */
				double area = 0.0;
				// Area works only for a model that supports ROI operations. Imported models give
				// float nodes; other models give a double mesh.
				Object userData = selected.getUserData();
				
				if(userData != null && userData instanceof SurfaceModel)
				{				
					SurfaceModel model = (SurfaceModel)userData;
					
					if(!model.getSupportsROIOperations())
					{
						showROIOpsNotSupportedError();
						return;
					}
					
					Point3d[] meshPoints = null;
					Point3f[] meshNodes = null;
					
					// imported models provide nodes, other models provide a mesh
					if(model instanceof ImportModel)
					{
						meshNodes = model.getNodes();
					}
					else
					{
						meshPoints = model.getMesh();
					}
					
					int[] indices = model.getIndices();
					
					/* Find triangles within our ROI. */
					boolean useShapes = false;
					
					/* Get the model-to-world transform of the selected shape. */
					Transform3D roiTfx = new Transform3D();
					selected.getTransform(roiTfx);
					
					Transform3D model2worldTfx = new Transform3D(roiTfx);
					model2worldTfx.mul(selected.m_TfxOffset);
					
					// Triangles within the ROI are found in world space: the shape transform times
					// m_TfxOffset.
					int[] roiIndices = m_Canvas.getTrianglesWithinROI(indices, meshPoints, meshNodes, model2worldTfx, true, useShapes);
					
					boolean ignoreZ = false;
					TriangleAreaCalculator tac = null;
					
					// The calculator takes whichever point array exists and sums the area of the
					// selected triangles. The result is shown in mm² and printed.
					if(meshNodes == null)
						tac = new TriangleAreaCalculator(meshPoints, roiIndices, ignoreZ);
					else
						tac = new TriangleAreaCalculator(meshNodes, roiIndices, ignoreZ); 
						
					area = tac.calculateArea();					
					
					/* Show the area to the user. */
					JOptionPane.showMessageDialog(m_DialogOwner, "Area within ROI: " + m_AreaDecFormat.format(area) + " mm\u00b2",
							"Area Measurement", JOptionPane.INFORMATION_MESSAGE);
					
					System.out.println("AREA: " + m_AreaDecFormat.format(area) + " mm\u00b2");        			    		
				}
			}
				
		}, ResImg3D.loadIcon("i_prof_drawroi.png"),
		ResImg3D.loadIcon("i_prof_drawroi_s.png"),
		ResImg3D.loadIcon("i_prof_drawroi_h.png"),
		ResImg3D.TIP_CALCULATE_AREA, !stat, null));
		
		
        // add buttons to rows, specify maximum amount of buttons per row
        final int maxButtonsInRow = 6;
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
        buttonPanel.setOpaque(false);
        
        /* Keep the section label and its buttons in the shared button list. */
        m_ButtonList.add(new String(ResImg3D.L_MEAS));
        m_ButtonList.addAll(buttonList);
        
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);        
	
        return panel;
	}

    /**
     * Builds the fitting section. Blue buttons put whole models or ROI points into group B and
     * green ones into group A; then come the three paintbrushes, grouping removal, fit, deviation
     * map, settings, snapshot, saving the overlay offset and the fitting wizard.
     */
    protected JPanel createFittingControlsPanel(){
      JPanel m_Panel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
      m_Panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      m_Panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
      JPanel buttonPanel;
      JButton button;
      boolean isTriState = false; 

      LinkedList buttonList = new LinkedList();
      
      button = (JButton) ButtonFactory.createButton(
          new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  // Adds the selected or only model to group B in blue; false means the shape is
                  // not looked up by image.
                  addToGroup(Color.BLUE, FITGroup.B, false, null);
          }
          }, 
      ResImg3D.loadIcon("i_prof_addblue.png"), 
      ResImg3D.loadIcon("i_prof_addblue_s.png"), 
      ResImg3D.loadIcon("i_prof_addblue_h.png"), 
      ResImg3D.TIP_ADD_TO_BEFORE_GROUP, isTriState, null );
         buttonList.add(button);

         button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        addToGroup(Color.GREEN, FITGroup.A, false, null);
                }
                }, 
            ResImg3D.loadIcon("i_prof_addgreen.png"), 
            ResImg3D.loadIcon("i_prof_addgreen_s.png"), 
            ResImg3D.loadIcon("i_prof_addgreen_h.png"), 
            ResImg3D.TIP_ADD_TO_AFTER_GROUP, isTriState, null );
               
      buttonList.add(button);

         button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        // A null corner array makes addROIToGroup take the points inside the
                        // canvas ROI.
                        addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
                }
                }, 
            ResImg3D.loadIcon("i_prof_addroiblue.png"), 
            ResImg3D.loadIcon("i_prof_addroiblue_s.png"), 
            ResImg3D.loadIcon("i_prof_addroiblue_h.png"), 
            ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP, isTriState, null );
               
         buttonList.add(button);

         button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
                }
                }, 
            ResImg3D.loadIcon("i_prof_addroigreen.png"), 
            ResImg3D.loadIcon("i_prof_addroigreen_s.png"), 
            ResImg3D.loadIcon("i_prof_addroigreen_h.png"), 
            ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP, isTriState, null );
               
         buttonList.add(button);
         
         // The blue paintbrush puts painted points into group B. Its ROI action is given to the
         // canvas so painting can call addROIToGroup directly.
         m_BeforePaintbrush = (JToggleButton) ButtonFactory.createButton(
                new AbstractAction() {
                  public void actionPerformed(ActionEvent e) {
                    m_TrimPaintbrush.setSelected(false);
                    m_EraserPaintbrush.setSelected(false);
                    m_AfterPaintbrush.setSelected(false);
                    m_ROIButton.setSelected(false);
                    if(m_Canvas == null)
                      return;
                    if(m_BeforePaintbrush.isSelected()) {
                      untoggleModeButtons(m_BeforePaintbrush);
                      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                      m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                      m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
                      m_Canvas.setSelectionColor(Color.BLUE);
                      AbstractAction aa =  new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                          addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
                        }
                      };
                      m_Canvas.setROIAction(aa);
                    } 
                    else {
                      m_Canvas.clearROI();
                      m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                      m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
                    }
                   }}, 
            ResImg3D.loadIcon("i_ROI_beforegroup_pen.png"), 
            ResImg3D.loadIcon("i_ROI_beforegroup_pen_s.png"), 
            ResImg3D.loadIcon("i_ROI_beforegroup_pen_h.png"), 
            ResImg3D.TIP_BEFORE_PAINTBRUSH, true, null );
         buttonList.add(m_BeforePaintbrush);
 
          // The green paintbrush does the same for group A.
          m_AfterPaintbrush = (JToggleButton) ButtonFactory.createButton(
            new AbstractAction() {
              public void actionPerformed(ActionEvent e) {
                m_BeforePaintbrush.setSelected(false);
                m_EraserPaintbrush.setSelected(false);
                m_TrimPaintbrush.setSelected(false);
                m_ROIButton.setSelected(false);
                if(m_Canvas == null)
                  return;
                if(m_AfterPaintbrush.isSelected()) {
                  untoggleModeButtons(m_AfterPaintbrush);
                  m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                  m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                  m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
                  m_Canvas.setSelectionColor(Color.GREEN);
                  AbstractAction aa =  new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                      addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
                    }
                  };
                  m_Canvas.setROIAction(aa);
                } 
                else {
                  m_Canvas.clearROI();
                  m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                  m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
                }
               }}, 
            ResImg3D.loadIcon("i_ROI_aftergroup_pen.png"), 
            ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png"), 
            ResImg3D.loadIcon("i_ROI_aftergroup_pen_h.png"), 
            ResImg3D.TIP_AFTER_PAINTBRUSH, true, null );
          buttonList.add(m_AfterPaintbrush);
          
          m_EraserPaintbrush = (JToggleButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  m_BeforePaintbrush.setSelected(false);
                  m_TrimPaintbrush.setSelected(false);
                  m_AfterPaintbrush.setSelected(false);
                  m_ROIButton.setSelected(false);
                  if(m_Canvas == null)
                    return;
                  if(m_EraserPaintbrush.isSelected()) {
                    untoggleModeButtons(m_EraserPaintbrush);
                    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                    m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                    m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
                    m_Canvas.setSelectionColor(Color.DARK_GRAY);
                    AbstractAction aa =  new AbstractAction() {
                      @Override
                      public void actionPerformed(ActionEvent e) {
                        // The eraser passes append=true with no group or colour. addROIToGroup
                        // then takes both from the shape's current group.
                        addROIToGroup(null, null, true, null, null);
                      }
                    };
                    m_Canvas.setROIAction(aa);
                  } 
                  else {
                    m_Canvas.clearROI();
                    m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                    m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
                  }
                 }}, 
              ResImg3D.loadIcon("i_ROI_group_eraser.png"), 
              ResImg3D.loadIcon("i_ROI_group_eraser_s.png"), 
              ResImg3D.loadIcon("i_ROI_group_eraser_h.png"), 
              ResImg3D.TIP_ERASER_PAINTBRUSH, true, null );
          buttonList.add(m_EraserPaintbrush);
      
          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  ControllableShape3D shape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                  // Clears the grouping of the selected or only shape, if it has one.
                  onRemoveGrouping(shape);
            }
            }, 
            ResImg3D.loadIcon("i_prof_removegroup.png"), 
            ResImg3D.loadIcon("i_prof_removegroup_s.png"), 
            ResImg3D.loadIcon("i_prof_removegroup_h.png"), 
            ResImg3D.TIP_REMOVE_GROUPING, isTriState, null );
                 
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        onRemoveAllGroupings();
                }
                }, 
            ResImg3D.loadIcon("i_prof_removeallgroups.png"), 
            ResImg3D.loadIcon("i_prof_removeallgroups_s.png"), 
            ResImg3D.loadIcon("i_prof_removeallgroups_h.png"), 
            ResImg3D.TIP_REMOVE_ALL_GROUPINGS, isTriState, null );
                 
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
                new AbstractAction() {
                      public void actionPerformed(ActionEvent e) {
                        // true runs the fitting in its own thread, so this handler returns at
                        // once.
                        onFitAfterToBefore(true);
                }
                }, 
            ResImg3D.loadIcon("i_prof_fitgreento.png"), 
            ResImg3D.loadIcon("i_prof_fitgreento_s.png"), 
            ResImg3D.loadIcon("i_prof_fitgreento_h.png"), 
            ResImg3D.TIP_FIT_AFTER_TO_BEFORE, isTriState, null );
          buttonList.add(button);
           
          m_DeviationButton = (JToggleButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  showDeviationMap();
                }}, 
              ResImg3D.loadIcon("i_prof_deviation.png"), 
              ResImg3D.loadIcon("i_prof_deviation_s.png"), 
              ResImg3D.loadIcon("i_prof_deviation_h.png"), 
              ResImg3D.TIP_SHOW_DEVIATION_MAP, true, null);
          buttonList.add(m_DeviationButton);
           
          button = (JButton) ButtonFactory.createButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  m_FittingSettingsDlg.setVisible(true);
                }}, 
                ResImg3D.loadIcon("i_prof_fittingset.png"),
                ResImg3D.loadIcon("i_prof_fittingset_s.png"), 
                ResImg3D.loadIcon("i_prof_fittingset_h.png"),
                ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG, isTriState, null );
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  onSaveRenderingSnapshot();
                }}, 
              ResImg3D.loadIcon("i_prof_snapshot.png"), 
              ResImg3D.loadIcon("i_prof_snapshot_s.png"), 
              ResImg3D.loadIcon("i_prof_snapshot_h.png"),
              ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT, isTriState, null );
          buttonList.add(button);
          
          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  saveOverlayOffset();
                }}, 
              ResImg3D.loadIcon("i_overlay_offset.png"), 
              ResImg3D.loadIcon("i_overlay_offset_s.png"), 
              ResImg3D.loadIcon("i_overlay_offset_h.png"), 
              ResImg3D.TIP_SAVE_OVERLAY_OFFSET, isTriState, null );
          buttonList.add(button);

          button = (JButton) ButtonFactory.createButton(
              new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                  onFitSurfaceScans();
                }}, 
              ResImg3D.loadIcon("i_prof_fitting_wizard.png"), 
              ResImg3D.loadIcon("i_prof_fitting_wizard_s.png"), 
              ResImg3D.loadIcon("i_prof_fitting_wizard_h.png"), 
              ResImg3D.TIP_LAUNCH_FITTING_WIZARD, isTriState, null );
          buttonList.add(button);
      
      buttonPanel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
      UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
      buttonPanel.setOpaque(false);
      m_ButtonList.add(new String(ResImg3D.L_FITTING));
      m_ButtonList.addAll(buttonList);
      m_Panel.add(buttonPanel);
      buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
      
      return m_Panel;
    }
    
    /**
     * Deselecting the button and then calling showDeviationMap goes through the turn-off path.
     */
    public void turnOffDeviationMap() {
      m_DeviationButton.setSelected(false);
      showDeviationMap();
    }
    
    /**
     * Turning on computes the map. If no calculator resulted, the button is deselected again.
     * Otherwise it enters deviation mode, opens the adjustment panel, colours group A and ungroups
     * B. Turning off clears the colours, mode, calculators, panel and both groups.
     */
    private void showDeviationMap() {
      if(m_DeviationButton.isSelected()){
        onShowDeviation();
        if(m_Sdc == null && m_SdcF == null) {
          m_DeviationButton.setSelected(false);
          return;
        }
        // The other mode buttons are untoggled before the mode is set, because their deselect
        // actions would reset it.
        untoggleModeButtons(m_DeviationButton);  
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_DEVIATION);
        m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
        m_AdjustmentPanel = new DeviationMapAdjustmentPanel(m_DialogOwner, this, m_Sdc, m_SdcF, m_Canvas);
        int defaultSpectrumWidth = m_AdjustmentPanel.getDefaultSpectrumWidth();
        if(m_AdjustmentPanel != null) {
          m_AdjustmentPanel.init();
          // The panel is placed 15 px inside the canvas's top-left corner and is not focusable, so
          // keyboard focus stays in the view.
          Point loc = m_Canvas.getLocationOnScreen();
          loc.x += 15;
          loc.y += 15;
          m_AdjustmentPanel.setLocation(loc);
          m_AdjustmentPanel.setFocusable(false);
          m_AdjustmentPanel.setVisible(true);
        }
        Color3f[] deviationColorArray = null;
        // When the float calculator exists it is used; otherwise the double one is.
        if(m_SdcF != null)
          deviationColorArray = m_SdcF.getDeviationColorArray(defaultSpectrumWidth, null, true);
        else
          deviationColorArray = m_Sdc.getDeviationColorArray(defaultSpectrumWidth, null);
        updateDeviationColors(deviationColorArray);
        // Group B is cleared so only group A shows the map; removeGrouping resets B's selection
        // display.
        setM_GroupB(null);
        removeGrouping(FITGroup.B, null);
        m_Canvas.setSurfaceDeviationCalculator(m_Sdc, m_SdcF);
      }
      else {
        updateDeviationColors(null);
        m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
        m_Canvas.setDeviationMapCS(null);
        m_Canvas.setSurfaceDeviationCalculator(null, null);
        if(m_Sdc != null) {
          m_Sdc.cleanUp();
          m_Sdc = null;
        }
        if(m_SdcF != null) {
          m_SdcF.cleanUp();
          m_SdcF = null;
        }
        if(m_AdjustmentPanel != null) {
          m_AdjustmentPanel.dispose();
          m_AdjustmentPanel = null;
        }

        m_SmDeviationA = null;
        m_SmDeviationB = null;
        // Both groups are cleared, so a new map needs both groups chosen again.
        onRemoveAllGroupings();
      }
    }
    
    /**
     * The dialog is created on first use. Later calls reset its panel with the current image
     * availability and projection mode before showing it.
     */
    private void onFitSurfaceScans() {
      if(m_FittingDialog == null) {
        initFittingDialog();
        m_FittingDialog.setVisible(true);
      }
      else {
        m_FittingDialog.resetPanel(
            m_ImageController.getCImage() != null,
            m_Canvas.m_IsParallelProjection);
        m_FittingDialog.setVisible(true); 
      }
    }
    
    /**
     * Builds the fitting dialog at 700x700, centred on this panel, for the current projection
     * mode.
     */
    private void initFittingDialog() {
      m_FittingDialog = new FittingDialog(
          m_Img3DModule, m_DialogOwner, SurfaceScanUI.this, ResImg3D.L_FITTING_DIALOG, true, m_Canvas.m_IsParallelProjection);

      m_FittingDialog.setPreferredSize(new Dimension(700,700));
      m_FittingDialog.setMinimumSize(new Dimension(700,700));
      m_FittingDialog.setLocationRelativeTo(this);
      m_FittingDialog.resetPanel(
          m_ImageController.getCImage() != null,
          m_Canvas.m_IsParallelProjection);
    }

	/**
	 * Enabled / disables deviation map view
	 */
	public void onShowDeviation() {
		// Builds a deviation calculator from groups A and B. Both must hold models of the same
		// kind (two ProFaceImage or two ImportModel); otherwise it returns without a calculator.
		// Point copies are moved into world space with each group's matrix, so the models' own
		// arrays stay as they are.
		boolean showDeviationMap = m_DeviationButton.isSelected();
		if (showDeviationMap) {
			if (getM_GroupA() != null && getM_GroupB() != null) {
				SurfaceModel smA = (SurfaceModel) getM_GroupA()
						.getUserData();
				SurfaceModel smB = (SurfaceModel) getM_GroupB()
						.getUserData();

				if (smA == null || smB == null)
					return;

				if (!(smA instanceof ProFaceImage && smB instanceof ProFaceImage)
						&& !(smA instanceof ImportModel && smB instanceof ImportModel))
					return;

				m_DeviationControlCS = getM_GroupA();
				smA.setShowColorMap(true);
				long tTime = System.currentTimeMillis();
				if (smA instanceof ProFaceImage
						&& smB instanceof ProFaceImage) {
					Point3d[] free = smA.getMesh();
					Point3d[] total = smB.getMesh();
					Vector3f[] nrmsA = smA.getNormals();
					ProFaceImage _pfm1 = (ProFaceImage) smA;
					ProFaceImage _pfm2 = (ProFaceImage) smB;
					// Group B's disabled vertices are left out of its copy.
					boolean[] disabledV = _pfm2.getDisabledVerticesArray();
					Point3d[] free_trans = new Point3d[free.length];
					Point3d[] total_trans = new Point3d[total.length];
					Vector3f[] nrmsA_trans = new Vector3f[nrmsA.length];
					for (int i = 0; i < free.length; i++) {
						if (free[i] != null) {
							free_trans[i] = new Point3d(free[i]);
						}
					}
					for (int i = 0; i < total.length; i++) {
						if (!disabledV[i]) {
							if (total[i] != null) {
								total_trans[i] = new Point3d(total[i]);
							}
						}
					}
					// Single points are removed from B's copy before the calculation.
					_pfm2.removeSinglePoints(total_trans);

					for (int i = 0; i < nrmsA.length; i++) {
						if (nrmsA[i] != null) {
							nrmsA_trans[i] = new Vector3f(nrmsA[i]);
						}
					}
					Matrix4d mA = getM_GroupA().getMatrix();
					Matrix4d mB = getM_GroupB().getMatrix();
					for (int i = 0; i < free_trans.length; i++) {
						if (free_trans[i] != null) {
							mA.transform(free_trans[i]);
							// Normals are given only the rotation part, as Matrix4d.transform does
							// for vectors; points are also translated.
							mA.transform(nrmsA_trans[i]);
						}
					}
					for (int i = 0; i < total_trans.length; i++) {
						if (total_trans[i] != null)
							mB.transform(total_trans[i]);
					}

					Cursor cr = getCursor();
					try {

						// A wait cursor is shown during the calculation, and the finally block
						// restores the old cursor whether or not the calculation fails.
						setCursor(Cursor
								.getPredefinedCursor(Cursor.WAIT_CURSOR));
						m_Sdc = new SurfaceDeviationCalculator(
								nrmsA_trans, free_trans, total_trans,
								_pfm2.getGridWidth(), _pfm2.getGridHeight(),
								_pfm1.getGridWidth(), _pfm1.getGridHeight());

					} catch (Exception e) {
						JOptionPane.showMessageDialog(
								m_DialogOwner,
								ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP,
								ResImg3D.MSG_WARNING,
								JOptionPane.INFORMATION_MESSAGE);
						RxLogWriter
								.writeLogMsg(
										"SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "
												+ e.getMessage(), true);
					} finally {
						setCursor(cr);
					}
					// The large copies are released once the calculator has been built.
					nrmsA_trans = null;
					free_trans = null;
					total_trans = null;
				}
				if (smA instanceof ImportModel
						&& smB instanceof ImportModel) {
					Point3f[] free = smA.getNodes();
					Point3f[] total = smB.getNodes();
					Vector3f[] nrmsA = smA.getNormals();
					ImportModel _mA = (ImportModel) smA;
					ImportModel _mB = (ImportModel) smB;
					// For imported models, disabled vertices are left out of both copies.
					boolean[] disabledVA = _mA.getDisabledVerticesArray();
					boolean[] disabledVB = _mB.getDisabledVerticesArray();
					Point3f[] free_trans = new Point3f[free.length];
					Point3f[] total_trans = new Point3f[total.length];
					for (int i = 0; i < free.length; i++) {
						if (!disabledVA[i] && free[i] != null) {
							free_trans[i] = new Point3f(free[i]);
						}
					}
					for (int i = 0; i < total.length; i++) {
						if (!disabledVB[i] && total[i] != null) {
							total_trans[i] = new Point3f(total[i]);
						}
					}
					Matrix4d mA = getM_GroupA().getMatrix();
					Matrix4d mB = getM_GroupB().getMatrix();
					for (int i = 0; i < free_trans.length; i++) {
						if (free_trans[i] != null) {
							mA.transform(free_trans[i]);
						}
					}
					for (int i = 0; i < total_trans.length; i++) {
						if (total_trans[i] != null)
							mB.transform(total_trans[i]);
					}

					Cursor cr = getCursor();
					try {
						setCursor(Cursor
								.getPredefinedCursor(Cursor.WAIT_CURSOR));
						m_SdcF = new SurfaceDeviationCalculatorF(
								free_trans, total_trans, tTime);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(
								m_DialogOwner,
								ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP,
								ResImg3D.MSG_WARNING,
								JOptionPane.INFORMATION_MESSAGE);
						RxLogWriter
								.writeLogMsg(
										"SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "
												+ e.getMessage(), true);
					} finally {
						setCursor(cr);
					}
					nrmsA = null;
					free_trans = null;
					total_trans = null;
				}
				// Recorded even if the calculation failed; showDeviationMap checks for the
				// calculators instead.
				m_SmDeviationA = smA;
			} else {
				JOptionPane.showMessageDialog(m_DialogOwner,
						ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		if (m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}

	/**
	 * Applies or removes the deviation colours. An imported model takes the colours directly. A
	 * ProFaceImage group A is rebuilt with a coloured shape at the same child index while every
	 * other shape is hidden. A null array or a deselected button restores m_DeviationControlCS.
	 */
	public void updateDeviationColors(Color3f[] deviation) {
		if (m_DeviationButton.isSelected() && deviation != null) {
			if (m_SmDeviationA instanceof ImportModel) {
				((ImportModel) m_SmDeviationA).setColors(deviation);
				m_Canvas.setDeviationMapCS(getM_GroupA());
			} else if (m_SmDeviationA instanceof ProFaceImage) {
				// Every shape except group A is hidden, and A's comment is kept for its rebuilt
				// row.
				LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
				String oldComment = "";
				// Hide all shapes except group A
				for (ControllableShape3D cs : csList) {
					if (cs == getM_GroupA()) {
						oldComment = cs.getComment();
					} else {
						cs.setVisible(false);
					}
				}
				m_Canvas.setDeviationMapCS(getM_GroupA());
				Transform3D oldTransform = new Transform3D();
				getM_GroupA().getTransform(oldTransform);
				FITGroup whichGroup = FITGroup.A;
				BranchGroup group = null;
				Group _parent = null;
				int _index = 0;
				try {
					group = (BranchGroup) getM_GroupA().getParent();
					_parent = (Group) group.getParent();
					_index = _parent.indexOfChild(group);
					_parent.removeChild(group);
				} catch (Exception e) {
				}
				// The rebuilt A stays the current shape only if it already was.
				boolean select = getM_GroupA().equals(m_Canvas.getCurrentCS());
				_parent.insertChild(
						getImageBranchGroup(m_SmDeviationA, oldTransform,
								deviation, whichGroup, select, oldComment),
						_index);
				if (m_OBTree != null && m_OBTree.isVisible()) {
					SwingUtilities.invokeLater(m_OBTreeUpdater);
				}
			}
		} else {
			// Texture and fill are restored from the render-mode toggles and the colour map is
			// turned off. The normal appearance is put back, or the selection shape is replaced by
			// an empty one.
			if (m_DeviationControlCS != null
					&& m_DeviationControlCS.getUserData() != null
					&& m_DeviationControlCS.getUserData() instanceof SurfaceModel) {
				SurfaceModel sm = (SurfaceModel) m_DeviationControlCS
						.getUserData();
				sm.setShowTexture(!m_SurfaceButton.isSelected());
				sm.setFill(!m_WireframeButton.isSelected());
				sm.setShowColorMap(false);
				if (sm.getShowSelectionAsAppearance()) {
					m_DeviationControlCS.getShape().setAppearance(
							sm.getAppearance());
				} else {
					m_DeviationControlCS.setSelectionShape(new Shape3D());
					m_DeviationControlCS.showSelection(false);
				}
			}
		}
	}

	/**
	 * Clears both fitting groups
	 */
	public void onRemoveAllGroupings() {
		// Clearing the fields first and then calling removeGrouping with no exclusion resets every
		// shape marked A or B.
		this.setM_GroupA(null);
		this.setM_GroupB(null);
		this.removeGrouping(FITGroup.A, null);
		this.removeGrouping(FITGroup.B, null);
	}

	public void onRemoveGrouping(ControllableShape3D cs3d) {
		if (cs3d != null && cs3d.getUserData() != null
				&& cs3d.getUserData() instanceof SurfaceModel) {
			SurfaceModel sm = (SurfaceModel) cs3d.getUserData();
			sm.clearPointSelection();
			if (sm instanceof ImportModel) {
				((ImportModel) sm).resetColors();
			}
			// The model stores its group as the FITGroup ordinal, so it is compared with
			// A.ordinal() and B.ordinal().
			int group = sm.getGroup();
			if (group == FITGroup.A.ordinal()) {
				this.setM_GroupA(null);
				this.removeGrouping(FITGroup.A, null);
			} else if (group == FITGroup.B.ordinal()) {
				this.setM_GroupB(null);
				this.removeGrouping(FITGroup.B, null);
			}
		}
	}

	/**
	 * A renderer snapshot is saved as a new image and shown in the view. Without one, the message
	 * depends on the renderer: rendering type 1 with mode below 2 gets the "not in this rendering
	 * mode" message, type 1 with mode 2 or more gets the "needs CBVT" message, anything else gets
	 * the first message.
	 */
	protected void onSaveRenderingSnapshot() {

		ProFaceImage _snapshotPFI = (m_RendererPanel != null) ? m_RendererPanel.getRenderingSnapshot() : null;

		if (_snapshotPFI != null) {
			saveNewProFaceImage(_snapshotPFI, null, null, true, null, null,
					null, 0);
		} else if (m_RendererPanel != null
				&& m_RendererPanel.getRenderingType() == 1) {
			if (m_RendererPanel.getMode() < 2) {
				JOptionPane.showMessageDialog(m_DialogOwner,
						ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(m_DialogOwner,
						ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			JOptionPane
					.showMessageDialog(
							m_DialogOwner,
							ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
							ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public int viewCalibrationResult(double proFaceScore, double xRayScore) {
		String proFaceResult = "FAIL";
		String xRayResult = "FAIL";
		// Both scores are graded with strict less-than limits. Example: a ProFace score of 0.095
		// is OK, and an X-ray score of 0.031 is FAIL. The return value is the index of the chosen
		// option (0 Yes, 1 No) or -1 if the dialog was closed.
		if (proFaceScore < 0.09)
			proFaceResult = "Very Good";
		else if (proFaceScore < 0.1)
			proFaceResult = "OK";
		else if (proFaceScore < 0.12)
			proFaceResult = "Bad";

		if (xRayScore < 0.023)
			xRayResult = "Very Good";
		else if (xRayScore < 0.026)
			xRayResult = "OK";
		else if (xRayScore < 0.03)
			xRayResult = "Bad";

		Object[] options = { "Yes", "No" };
		return JOptionPane
				.showOptionDialog(
						m_DialogOwner,
						"Proface Scan Fitting: " + proFaceResult + " ("
								+ m_FitDecFormat.format(proFaceScore) + ")\n"
								+ "Xray Scan Fitting: " + xRayResult + " ("
								+ m_FitDecFormat.format(xRayScore) + ")\n\n"
								+ "Would you like to save the calibration result?",
						"Calibration Result", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[0]);

	}
   
	/** Selects the group A or group B model to the group.*/
	private ControllableShape3D selectControllableShape3DToGroup(FITGroup group, boolean doCreateGroup, Matrix4d transform)
	{
		// With doCreateGroup false, this returns the selected or only shape. With true, it looks
		// for the shape of image A or B and updates its pose parameters; if the shape is missing,
		// it loads and adds the image first. It may return null when loading fails.
		ControllableShape3D controlledShape = null; 
		
		if (doCreateGroup) {
			
			int desiredImageID = m_CImageA.getImageID();
			if (group == FITGroup.B) 
				desiredImageID = m_CImageB.getImageID();
			
			// Find the ControllableShape from the scene graph, if it's already there.
	    	boolean found = false;
		    	
	    	// Every shape whose model has the wanted image ID is matched. There is no break, so
	    	// the last match found wins.
	    	LinkedList list = new LinkedList();
	    	ControllableShape3D.recurseAllControlledShapes(m_Scene, list);
	    	for (Object obj : list) {
		    	 ControllableShape3D shape = (ControllableShape3D)obj;
		    	 if (shape != null) {
			    	  if (shape.getUserData() == null)
			    		  continue; 
			    	  if (shape.getUserData() instanceof SurfaceModel) {
				    	  SurfaceModel model = (SurfaceModel)shape.getUserData();
			    		  if (model.m_ImageID == desiredImageID) {
			    		   		controlledShape = shape;
                                                found = true;
					  }
				   }
                                   
				}
		    }
            CImage img = m_CImageB;
            if (group == FITGroup.A)
                img = m_CImageA;
			if (img != null) {
			  if (found) {
				// Found it, set params
				if (img.getImageID() == m_CImageB.getImageID()) 
				{
					// A found group-B shape of subtype 110 takes its pose from the image's offset
					// attributes, which are written into its params and applied as a transform.
					if (img.getImageSubType() == 110) { // RIDS retake
						SurfaceParams params = null;
						LinkedList list2 = m_CurrentScan.getSurfaceParamsList();
						if (list2 != null) {
							for (Object obj : list2) {
								params = (SurfaceParams)obj;
								if (params.getImageID() == img.getImageID()) {
			    	        		params.setX(img.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
			    	        		params.setY(img.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
			    	        		params.setZ(img.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
			    	        		params.setRotX(img.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
			    	        		params.setRotY(img.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
			    	        		params.setRotZ(img.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
			    	        		
			    	                Transform3D tfx = new Transform3D();
			    	                Vector3d euler = new Vector3d(params.getRotX(), params.getRotY(), params.getRotZ());
			    	                tfx.setEuler(euler);
			    	                tfx.setTranslation(new Vector3d(params.getX(), params.getY(), params.getZ()));
			    	                controlledShape.setTransform(tfx);
								}
							}
						}
					}
					controlledShape.setVisible(true);
					m_Canvas.updateView();
				}
				
				// If importing a RIDS retake, the surfaceparams for group B
				// must be set into group A's surfaceparams
				if (img.getImageID() == m_CImageA.getImageID())
				{
					// A found group-A shape gets new params according to its subtype and B's
					// subtype, and that pose is then applied to the shape.
					SurfaceParams params = null;
					LinkedList list2 = m_CurrentScan.getSurfaceParamsList();
					if (list2 != null) {
						for (Object obj : list2) {
							params = (SurfaceParams)obj;
							// Change params in original image
							if (params.getImageID() == img.getImageID()) 
							{

								if (img.getImageSubType() == 100) 
								{ // overlay
									if (m_CImageB.getImageSubType() == 110)
									{ // RIDS retake, reset params
								   		params.setX(0.0f);
								   		params.setY(0.0f);
								   		params.setZ(0.0f);
								   		params.setRotX(0.0f);
								   		params.setRotY(0.0f);
								   		params.setRotZ(0.0f);
									} 
									else 
									{ // normal group, use group B model's parameters to move original model
										// The pose of the shape holding image B is copied, so A
										// takes B's current placement.
										for (Object obj2 : list) 
										{
											ControllableShape3D tempShape = (ControllableShape3D)obj2;
									    	if (tempShape != null) {
										    	SurfaceModel pm = (SurfaceModel)tempShape.getUserData();
										    	if (pm.m_ImageID == m_CImageB.getImageID()) {
											   		params.setX(pm.getSurfaceParams().getX());
											   		params.setY(pm.getSurfaceParams().getY());
											   		params.setZ(pm.getSurfaceParams().getZ());
											   		params.setRotX(pm.getSurfaceParams().getRotX());
											   		params.setRotY(pm.getSurfaceParams().getRotY());
											   		params.setRotZ(pm.getSurfaceParams().getRotZ());
										    	}
									    	}
										}
									}
								} 
								else  if (img.getImageSubType() == 111) 
								{ // retake_pre + retake_post
						            for (Object obj2 : list) {
						            	ControllableShape3D tempShape = (ControllableShape3D)obj2;
								    	if (tempShape != null) {
									    	SurfaceModel pm = (SurfaceModel)tempShape.getUserData();
									    	if (pm.m_ImageID == m_CImageB.getImageID()) {
									    		// The caller's matrix is premultiplied in place by
									    		// B's stored pose. Its translation column and Euler
									    		// angles then become A's params.
									    		Transform3D postT = new Transform3D();
							    	            postT.setEuler(new Vector3d(pm.getSurfaceParams().getRotX(),
			    	                            					    		pm.getSurfaceParams().getRotY(), 
						    	                            					    pm.getSurfaceParams().getRotZ()));
							    	            postT.setTranslation(new Vector3d(pm.getSurfaceParams().getX(),
						    	                            					  pm.getSurfaceParams().getY(), 
						    	                            					  pm.getSurfaceParams().getZ()));
							    	            Matrix4d temp = new Matrix4d();
							    	            postT.get(temp);
							    	            
							    	            transform.mul(temp, transform);
							    	            Vector3d euler = new Vector3d();
							    	            MatrixOp.getEulerAngles(transform, euler);
							    	            
								   				params.setX(transform.m03);
								   				params.setY(transform.m13);
								   				params.setZ(transform.m23);
								   				params.setRotX(euler.x);
								   				params.setRotY(euler.y);
								   				params.setRotZ(euler.z);
							    			}
								    	}
									}
								}
								
								// Ok, set params in A
								Transform3D tfx = new Transform3D();
				                // The params just computed are turned into an Euler plus
				                // translation transform for the shape.
				                Vector3d euler = new Vector3d(params.getRotX(), params.getRotY(), params.getRotZ());
				                tfx.setEuler(euler);
				                tfx.setTranslation(new Vector3d(params.getX(), params.getY(), params.getZ()));
				                controlledShape.setTransform(tfx);
				                
								controlledShape.setVisible(true);
			            		m_Canvas.updateView();
							}
						}
					}
				}
			  }
			  else 
			  {

	        	  // The image is not in the scene yet: it is reloaded, given params, registered in
	        	  // the main scan and added. The scene is then searched again for its new shape.
	        	  try {
				      // Find the source image and add to scene
	        		  img = m_Img3DModule.m_ImagingProxy.getCImage(img.getImageInfo(), true, false);

	        		  SurfaceParams params = new SurfaceParams();
	        		  params.setImageID(img.getImageID());
	        		  params.setName(""); 
	        			  
	        		  // Image B of subtype 110 starts at its stored offset attributes.
	        		  if ((img.getImageID() == m_CImageB.getImageID()) &&
				    	    (img.getImageSubType() == 110) &&
				    	    (img.getAttrib(CImage.AT_PF_OFFSET_X) != null) )
					  {
				    	params.setX(img.getDoubleAttrib(CImage.AT_PF_OFFSET_X));
				    	params.setY(img.getDoubleAttrib(CImage.AT_PF_OFFSET_Y));
				    	params.setZ(img.getDoubleAttrib(CImage.AT_PF_OFFSET_Z));
				    	params.setRotX(img.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X));
				    	params.setRotY(img.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y));
				    	params.setRotZ(img.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z));
					  }
				      else if (img.getImageID() == m_CImageA.getImageID()) 
				      {
				    	    // Image A of subtype 100, with B not 110, copies B's pose from the
				    	    // shapes found in the first search.
				    	    if ((img.getImageSubType() == 100) && m_CImageB.getImageSubType() != 110) {
								SurfaceModel  pm;
				    	    	// Overlay, copy params from B
							   	for (Object obj : list) {
							   		ControllableShape3D tempShape = (ControllableShape3D)obj;  
							    	if (tempShape != null) {
								    	pm = (SurfaceModel)tempShape.getUserData();
								    	if (pm.m_ImageID == m_CImageB.getImageID()) {
									   		params.setX(pm.getSurfaceParams().getX());
									   		params.setY(pm.getSurfaceParams().getY());
									   		params.setZ(pm.getSurfaceParams().getZ());
									   		params.setRotX(pm.getSurfaceParams().getRotX());
									   		params.setRotY(pm.getSurfaceParams().getRotY());
									   		params.setRotZ(pm.getSurfaceParams().getRotZ());
								    	}
							    	}
							   	}
						} 
						else if (img.getImageSubType() == 111) 
						{ // retake_pre + retake_post
				            for (Object obj : list) {
				            	ControllableShape3D tempShape = (ControllableShape3D)obj;
						    	if (tempShape != null) {
							    	SurfaceModel pm = (SurfaceModel)tempShape.getUserData();
							    	if (pm.m_ImageID == m_CImageB.getImageID()) {
							    		Transform3D postT = new Transform3D();
					    	            postT.setEuler(new Vector3d(pm.getSurfaceParams().getRotX(),
	    	                            					    		pm.getSurfaceParams().getRotY(), 
				    	                            					    pm.getSurfaceParams().getRotZ()));
					    	            postT.setTranslation(new Vector3d(pm.getSurfaceParams().getX(),
				    	                            					  pm.getSurfaceParams().getY(), 
				    	                            					  pm.getSurfaceParams().getZ()));
					    	            Matrix4d temp = new Matrix4d();
					    	            postT.get(temp);
					    	            
					    	            transform.mul(temp, transform);
					    	            Vector3d euler = new Vector3d();
					    	            MatrixOp.getEulerAngles(transform, euler);
					    	            
						   				params.setX(transform.m03);
						   				params.setY(transform.m13);
						   				params.setZ(transform.m23);
						   				params.setRotX(euler.x);
						   				params.setRotY(euler.y);
						   				params.setRotZ(euler.z);
					    			}
						    	}
							}
						}
					}
					if (img.getImageID() == m_CImageB.getImageID() && 
							img.getImageSubType() == 111 )
						;
					
					// The new params are registered in the main scan so the image is reloaded with
					// it later.
					if (m_CurrentScan != null) {
						params.setRefImageID(m_CurrentScan.getImageID());
	        		    m_CurrentScan.addSurfaceParams(params);
					}
	        		  
					// With no main scan, image B becomes the main scan through setCImage;
					// otherwise it is added as an extra shape.
					if (img.getImageID() == m_CImageB.getImageID() && m_CurrentScan == null)
						setCImage(img);
					else 
						addCImage(img, params, (img.getImageSubType() == 111), null);
	        		  
					LinkedList list2 = new LinkedList();
			    	ControllableShape3D.recurseAllControlledShapes(m_Scene, list2);
			    	for (Object obj : list2) {
				    	 ControllableShape3D shape = (ControllableShape3D)obj;
				    	 if (shape != null) {
					    	  if (shape.getUserData() == null) 
					    		  continue;
					    	  if (shape.getUserData() instanceof SurfaceModel) {
						    	  SurfaceModel model = (SurfaceModel)shape.getUserData();
					    		  if (model.m_ImageID == desiredImageID) {
					    		   		controlledShape = shape;
					    		  }
						   }
		                 
						}
				    }
	        	  } catch (Exception e) {
	        		  RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - " +
	        				  	"Failed to add image (id=" + String.valueOf(img.getImageID()) + ")" +
	        				  	" - " + e.getMessage(), true);
	        	  }
		      }
				  
		      // The shape is still missing if adding the image failed
		      if (controlledShape != null)
		    	  controlledShape.setVisible(true);
			      
		      if (m_OBTree != null && m_OBTree.isVisible()) 
		    	  SwingUtilities.invokeLater(m_OBTreeUpdater);
		      
		    }
			
		} else {
			controlledShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		}

		return controlledShape;
		
	}
	/** Sets the images of group A (before) and group B (after). */
	public void setCImagesForAfterAndBeforeGroup(CImage after, CImage before) {
		m_CImageA = before; // group a is before 
		m_CImageB = after; // group b is after

	}
	/**
	 * Marks a model as a whole-model member of the group, shows it in the group colour, and turns
	 * off any deviation map. It then resets every other shape in that group, so each group ends up
	 * with one shape.
	 */
	public void addToGroup(Color newColor, FITGroup group, boolean doCreateGroup, Matrix4d transform)
	{
		ControllableShape3D controlledShape =  selectControllableShape3DToGroup(group, doCreateGroup, transform);
		if (controlledShape != null) {
			if (controlledShape.getUserData() == null)
				return;
			if (controlledShape.getUserData() instanceof SurfaceModel) {
				SurfaceModel pm = (SurfaceModel)controlledShape.getUserData();

		      	pm.setToGroup(group.ordinal());
		      	if (group == FITGroup.A)
		      		setM_GroupA(controlledShape);
		      	else
		      		setM_GroupB(controlledShape);
		      	
		      	pm.clearPointSelection();
		      	pm.setIsSelectionActive(true);
		      	pm.setSelectionColor(newColor);
		      	pm.setShowColorMap(false);
		      	// Changing a group turns the deviation toggle off with setSelected and closes its
		      	// panel. The canvas mode itself is not changed here.
		      	m_DeviationButton.setSelected(false);
		      	if (m_AdjustmentPanel != null) {
		      		m_AdjustmentPanel.dispose();
		      		m_AdjustmentPanel = null;
		      	}
		      	
		      	// Models that show selection through their appearance get that appearance.
		      	// Imported models switch to their selection colour. Other models get a separate
		      	// selection shape in the group colour.
		      	controlledShape.removeSelectionShape();
		      	controlledShape.showSelection(false);
		      	
		      	if (pm.getShowSelectionAsAppearance()) {
		      		controlledShape.getShape().setAppearance(pm.getAppearance());
		      	} else {
			      	if (pm instanceof ImportModel) {
			      		ImportModel im = (ImportModel)pm;
			      		im.setUseSelectionColor();
			      	} else {
				      	controlledShape.setSelectionShape(pm.getSelectionShape3D(newColor));
				      	controlledShape.showSelection(true);
			      	
			      	}
		      	}	      	
		      	removeGrouping(group, controlledShape);
			}
		}
	}

	public void addROIToGroup(Color newColor, 
							  FITGroup group, 
							  boolean append, 
							  int[] nearestCornerIndices, 
							  Matrix4d transform)
	{

		boolean isImageFit = false;
		// Corner indices from a caller (image fitting) mean the shape is found by image ID and
		// those points are used in place of the canvas ROI.
		if (nearestCornerIndices != null)
			isImageFit = true;
		
		ControllableShape3D controlledShape =  selectControllableShape3DToGroup(group, isImageFit, transform);
		if (controlledShape != null) {
			if (controlledShape.getUserData() == null)
				return;
			if (controlledShape.getUserData() instanceof SurfaceModel) {
				SurfaceModel pm = (SurfaceModel)controlledShape.getUserData();
				
				if (!pm.getSupportsROIOperations()) {
					showROIOpsNotSupportedError();
					return;
				}	
				
				boolean isImportModel = false;
				if (pm instanceof ImportModel) 
					isImportModel = true;
				
				// Append needs an existing selection and keeps the shape's membership: group A
				// stays green and anything else counts as B in blue. This lets the eraser work
				// without knowing the group.
				if (append) {
			      	int indicies[] = pm.getIndicesInSelection();
			      	if (indicies == null)
			      		return;
			      	if (getM_GroupA() == controlledShape) 
			      	{
			      		group = FITGroup.A; 
			      		newColor = Color.GREEN;
			      		
			      	} 
			      	else
			      	{
			      		group = FITGroup.B;
			      		newColor = Color.BLUE;
			      		
			      	} 
				}
				else if (group == FITGroup.B) {
			      	pm.setToGroup(FITGroup.B.ordinal());
			      	setM_GroupB(controlledShape);
				} else {
		      		pm.setToGroup(FITGroup.A.ordinal());
		      		setM_GroupA(controlledShape);
		      	}
				
				Point3d points3d[] = null;
				Point3f points3f[] = null;
				if (isImportModel) 
					points3f = pm.getNodes();
				else
					points3d = pm.getMesh();
				int indices[] = pm.getIndices();

				// The world transform includes m_TfxOffset, so ROI tests match what is drawn.
				Transform3D transform3D = new Transform3D();
				controlledShape.getTransform(transform3D);
				transform3D.mul(controlledShape.m_TfxOffset);
				
				int[] nearestCornersFinal;
				if (nearestCornerIndices == null) {
					boolean intersectionTest = true;
					// Paintbrush ROIs ask the canvas for its rectangle-style test (isRectollege
					// true); path ROIs pass false.
					boolean isRectollege = false;
					if (m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH) 
						isRectollege = true;
					
					nearestCornersFinal = m_Canvas.getPointsWithinROI(indices, points3d, points3f, transform3D, intersectionTest, isRectollege);

				}
				else
				{
					nearestCornersFinal = nearestCornerIndices;
				}
				
			    // append decides whether the new points are added to the current selection.
			    pm.setPointsInSelection(nearestCornersFinal, append);
				
				pm.setIsSelectionActive(true);
		      	pm.setSelectionColor(newColor);
		      	pm.setShowColorMap(false);
		      	m_DeviationButton.setSelected(false);
		      	if (m_AdjustmentPanel != null) {
		      		m_AdjustmentPanel.dispose();
		      		m_AdjustmentPanel = null;
		      	}
		      	
		      	controlledShape.removeSelectionShape();
		      	controlledShape.showSelection(false);

		      	if (pm.getShowSelectionAsAppearance()) {
		      		controlledShape.getShape().setAppearance(pm.getAppearance());
		      	} else {
			      	if (pm instanceof ImportModel) {
			      		ImportModel im = (ImportModel)pm;
			      		im.setUseSelectionColor();
			      	} else {
				      	controlledShape.setSelectionShape(pm.getSelectionShape3D(newColor));
				      	controlledShape.showSelection(true);
			      	}
		      	}	  

		      	if (group == FITGroup.B) 
		      		removeGrouping(FITGroup.B, controlledShape);
		      	else 
		      		removeGrouping(FITGroup.A, controlledShape);
		      	
			}
		}
	}
	/**
	 * Like addROIToGroup, but it always uses the selected or only shape and the canvas ROI, and
	 * always registers the shape in the given group.
	 */
	public void removeROIFromGroup(Color newColor, 
								 FITGroup group,
								 boolean append)
	{
		ControllableShape3D controlledShape =  ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (controlledShape != null) {
			if (controlledShape.getUserData() == null)
				return;
			if (controlledShape.getUserData() instanceof SurfaceModel) {
				SurfaceModel pm = (SurfaceModel)controlledShape.getUserData();
				
				if (!pm.getSupportsROIOperations()) {
					showROIOpsNotSupportedError();
					return;
				}	
				
				boolean isImportModel = false;
				if (pm instanceof ImportModel) 
					isImportModel = true;
				
				if (group == FITGroup.B) {
			      	pm.setToGroup(FITGroup.B.ordinal());
			      	setM_GroupB(controlledShape);
				} else {
		      		pm.setToGroup(FITGroup.A.ordinal());
		      		setM_GroupA(controlledShape);
		      	}
				
				Point3d points3d[] = null;
				Point3f points3f[] = null;
				if (isImportModel) 
					points3f = pm.getNodes();
				else
					points3d = pm.getMesh();
				int indices[] = pm.getIndices();

				Transform3D transform3D = new Transform3D();
				controlledShape.getTransform(transform3D);
				transform3D.mul(controlledShape.m_TfxOffset);

				Object nearestCornerIndicesAsObj[] = null;
				
				int[] nearestCornersFinal;
			
				boolean intersectionTest = true;
				boolean isRectollege = false;
				if (m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH) 
					isRectollege = true;
				
				nearestCornersFinal = m_Canvas.getPointsWithinROI(indices, 
																  points3d, 
																  points3f, 
																  transform3D, 
																  intersectionTest, 
																  isRectollege);

			    pm.setPointsInSelection(nearestCornersFinal, append);
				
				pm.setIsSelectionActive(true);
		      	pm.setSelectionColor(newColor);
		      	pm.setShowColorMap(false);
		      	m_DeviationButton.setSelected(false);
		      	if (m_AdjustmentPanel != null) {
		      		m_AdjustmentPanel.dispose();
		      		m_AdjustmentPanel = null;
		      	}
		      	
		      	controlledShape.removeSelectionShape();
		      	controlledShape.showSelection(false);

		      	if (pm.getShowSelectionAsAppearance()) {
		      		controlledShape.getShape().setAppearance(pm.getAppearance());
		      	} else {
			      	if (pm instanceof ImportModel) {
			      		ImportModel im = (ImportModel)pm;
			      		im.setUseSelectionColor();
			      	} else {
				      	controlledShape.setSelectionShape(pm.getSelectionShape3D(newColor));
				      	controlledShape.showSelection(true);
			      	}
		      	}	  

		      	if (group == FITGroup.B) 
		      		removeGrouping(FITGroup.B, controlledShape);
		      	else 
		      		removeGrouping(FITGroup.A, controlledShape);
		      	
			}
		}
	}
	
	/**
	 * Read by the fitting thread after JICP ends: true there calls saveOverlayOffset.
	 */
	public void setOverlayOffset(boolean offset)
	{
		m_SaveOverlayOffset = offset;
	}
	
	/**
	 * Read by the fitting thread after JICP ends: true there turns the deviation map on.
	 */
	public void setShowDeviationMap(boolean show)
	{
		m_ShowDeviationMap = show;
	}
    
    /**
     * Does the actual fitting: aligns selected group A to selected group B. 
     * 
     * @param showProgressDlg true to run the fitting in a separate thread
     * @return MSE error of the fitting, or -1 if it is not available
     */
    public double onFitAfterToBefore(boolean showProgressDlg) {
        // Returns -1 unless both groups hold models with points. In synchronous mode it returns
        // JICP's MSE after the run.
        double resultError = -1;

        if (!(getM_GroupA()!=null && getM_GroupB()!=null)) {
            return -1;
        }
        
        SurfaceModel sBeforeSModel = (SurfaceModel) getM_GroupA().getUserData();
        SurfaceModel sAfterSModel = (SurfaceModel) getM_GroupB().getUserData();

        if(sAfterSModel!=null&&sBeforeSModel!=null) {
            
            // Group B is passed first, so its model is checked first for the CBVT and then the
            // ProFace calibration type.
            checkForCalibrationObjects(getM_GroupB(), getM_GroupA());
        } else {
            return -1;
        }

        // Group A's selected points form the moving set (sAfterPnts) and group B's the fixed set
        // (sBeforePnts).
        Point3d[] sAfterPnts = sBeforeSModel.getPointsInSelection();
        Point3d[] sBeforePnts = sAfterSModel.getPointsInSelection();

        if(sAfterPnts.length==0||sBeforePnts.length==0) {
            JOptionPane.showMessageDialog(m_DialogOwner,
                    "Both point sets must contain points",
                    ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            return -1;
        }

        // Copy initial transformations
        Matrix4d afterTfx = getM_GroupA().getMatrix();
        // Group A's matrix is the ICP starting transform; group B's matrix moves B's points into
        // world space below.
        Matrix4d beforeTfx = getM_GroupB().getMatrix();

        Matrix4d initTfx = afterTfx;
        Matrix4d resultMatrix = new Matrix4d();

        // If the moving set is larger, it is thinned by stepping through it at the integer size
        // ratio, keeping one point fewer than the fixed set. Example: 10 and 4 points give step 2
        // and 3 kept points, at indices 0, 2 and 4.
        if(sAfterPnts.length>sBeforePnts.length) {
            System.out.println("*********** Remove points from after group  **********");            
            int jump=sAfterPnts.length/sBeforePnts.length;
            Point3d[] tmp=new Point3d[sBeforePnts.length-1];
            int x=0;
            int i=0;
            do {
                tmp[i]=sAfterPnts[x];
                i++;
                x+=jump;
            } while(i<tmp.length);
            sAfterPnts=tmp;
        }
        
        // Optional halving keeps the even indices. Example: 5 points keep indices 0, 2 and 4,
        // which is ceil(2.5) = 3.
        if(m_FittingSettingsDlg.getUseEverySecondPnt()) {
            if(sAfterPnts.length>1) { 
                double len=sAfterPnts.length/2.0;
                Point3d[] tmp=new Point3d[(int)Math.ceil(len)];
                for(int i=0; i<sAfterPnts.length; i+=2) {
                    tmp[i/2]=sAfterPnts[i];
                }
                sAfterPnts=tmp;
            }
            if(sBeforePnts.length>1) { 
                double len=sBeforePnts.length/2.0;
                Point3d[] tmp=new Point3d[(int)Math.ceil(len)];
                for(int i=0; i<sBeforePnts.length; i+=2) {
                    tmp[i/2]=sBeforePnts[i];
                }
                sBeforePnts=tmp;
            }
        }
        
        // Progress restarts at 0. The loop below polls every 100 ms until an earlier fitting has
        // cleared m_ProgressMonitor, blocking the calling thread until then.
        m_Progress=0;
        
        // Wait until previous fitting progress monitor closes
        while (m_ProgressMonitor != null) {                 
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Initialize progress monitor
        m_ProgressMonitor = new ProgressMonitor(
                m_MoveButton, "Fitting data sets", "", 0,
                m_FittingSettingsDlg.getMaxIterations());
        // The monitor runs from 0 to the configured iteration count and shows at once, because the
        // popup delay is 0.
        m_ProgressMonitor.setNote("Please wait..");
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setProgress(0);
        
        // JICP gets this object as its reporter, so every iteration calls reportIntermediateResult
        // and the end calls reportFinalResult.
        m_JICP = new JICP(m_FittingSettingsDlg.getMaxIterations(), 0.005, 0.00000000000001,
                this);
        
        // Before model transformation has not been applied at this point, 
        // so we apply it here.
        for(int i=0; i<sBeforePnts.length; i++) {
            // The fixed points are moved by group B's matrix, so both sets are in world
            // coordinates.
            beforeTfx.transform(sBeforePnts[i]);
        }
        
        System.out.println("after size = "+sAfterPnts.length);
        System.out.println("before size = "+sBeforePnts.length);
        
        // The glass pane is shown so a mouse press can reach the cancel check set up in createGUI.
        m_OldGlassPane.setVisible(true);
        
        ControllableShape3D lastShape = m_Canvas.getCurrentCS();        
        if(lastShape!=null && lastShape.getUserData()!=null && lastShape.getUserData() instanceof SurfaceModel) {
            SurfaceModel lastModel = (SurfaceModel) lastShape.getUserData();
            LinkedList<CAnnotation> mss=lastModel.getMeasurements();
            if(mss!=null) {
                synchronized(mss) {
                    for(CAnnotation ann : mss) {
                        // Mark deviation measurements as being processed
                        if(ann.getType()==19) {
                            ann.getAnnotation().setStatus(3);
                        }
                    }
                }                    
            }
        }
        
        // Final copies so the anonymous thread can use the matrices and point sets.
        final Matrix4d resultMatrixFinal = resultMatrix;
        final Point3d[] After = sAfterPnts;
        final Point3d[] Before = sBeforePnts;
        
        Thread t = new Thread("CBVT Fitting Thread") { 
        // doICP moves group A through the reporter callbacks. Afterwards the dialog's flags may
        // save the overlay offset and show the deviation map, and then both flags are cleared.
        public void run() {
            try {
                // Align as-is
                m_JICP.doICP(After, Before, initTfx,
                        resultMatrixFinal, m_FittingSettingsDlg.getOverlap());
                
                System.out.println("Result matrix: "+resultMatrixFinal);
                System.out.println("JICP end reason: "+m_JICP.getEndReason());
    
                if(m_SaveOverlayOffset) {
                    saveOverlayOffset();
                }           
                
                if(m_ShowDeviationMap) {
                    m_DeviationButton.setSelected(true);
                    showDeviationMap();
                }
            
                m_SaveOverlayOffset=false;
                m_ShowDeviationMap=false;
                
            } catch(Exception ex) {
                // On failure the monitor is closed and set to null and the glass pane hidden, so a
                // later fitting does not wait on the stale monitor.
                if (m_ProgressMonitor != null) {
                    m_ProgressMonitor.close();
                    m_ProgressMonitor = null;
                }
                m_OldGlassPane.setVisible(false);
                JOptionPane.showMessageDialog(m_DialogOwner,
                        ResImg3D.MSG_COULD_NOT_FIT_CHOSEN_OBJECTS,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to fit chosen objects  - " + ex.getMessage(), true);
            }
        }
        };
        
        // If showProgressDlg is true, the fit runs in the background and this returns -1.
        // Otherwise run() executes here, the wait loop ends once reportFinalResult clears the
        // monitor, and JICP's MSE is returned.
        if(showProgressDlg) {
            t.start();
        } else {
            t.run();
            // Wait until the fitting progress monitor closes
            while (m_ProgressMonitor != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            resultError = m_JICP.getMSEError();
        }
        
        return resultError;

    }
    
    
    /**
     * Checks if either of the given models is a CBVT or ProFace calibration object
     * and stores the pair for later use.
     * @param stlCbvt
     * @param proface
     */
    private void checkForCalibrationObjects(ControllableShape3D stlCbvt, ControllableShape3D proface) {       
        // Checks in order: first model CBVT, second model CBVT, first model ProFace, second model
        // ProFace. The first match stores that model as the CAD side and the other as the scan
        // side.
        SurfaceModel sStlCbvtModel = (SurfaceModel) stlCbvt.getUserData();
        SurfaceModel sProFaceModel = (SurfaceModel) proface.getUserData();
        
        if(sStlCbvtModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.CBVT) {
            m_CALIB_STLCBVTCS = stlCbvt;
            m_CALIB_CBVTCS = proface;
        }
        else if(sProFaceModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.CBVT) {
            m_CALIB_STLCBVTCS = proface;
            m_CALIB_CBVTCS = stlCbvt;
        } 
        else if(sStlCbvtModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.PROFACE) {
            m_CALIB_STLProFaceCS = stlCbvt;
            m_CALIB_ProFaceCS = proface;
        }
        else if(sProFaceModel.getCalibrationModelType()==SurfaceModel.CalibrationModelType.PROFACE) {
            m_CALIB_STLProFaceCS = proface;
            m_CALIB_ProFaceCS = stlCbvt;
        }             
        
    }
    
    
    /**
     * Combines two calibrations. The CBVT pose is cbvt = Ccal⁻¹·C, the ProFace pose is pf =
     * Pcal⁻¹·P, and the result is cbvt⁻¹·pf = C⁻¹·Ccal·Pcal⁻¹·P. The input matrices are copied
     * before inversion, so they stay unchanged.
     */
    public Matrix4d getProFaceInCBVTTransform(Matrix4d proFace, Matrix4d proFaceCalib, Matrix4d stlCbvtTfx, Matrix4d stlCbvtCalTfx) {
       
        // calculate location of CBVT object in CBVT camera coordinates
        Matrix4d cbvtInCBVTPosTfx = new Matrix4d(stlCbvtCalTfx);
        cbvtInCBVTPosTfx.invert();
        cbvtInCBVTPosTfx.mul(cbvtInCBVTPosTfx, stlCbvtTfx);   
        
        // calculate location of ProFace model in CBVT camera coordinates
        Matrix4d proFaceInProFacePosTfx = new Matrix4d(proFaceCalib);
        proFaceInProFacePosTfx.invert();
        proFaceInProFacePosTfx.mul(proFaceInProFacePosTfx, proFace);
        
        Matrix4d matrixToUse = new Matrix4d(cbvtInCBVTPosTfx);
        matrixToUse.invert();
        matrixToUse.mul(matrixToUse, proFaceInProFacePosTfx);
        return matrixToUse;
    }
    
    
    /**
     * Every model in the given group except the excluded shape goes back to NONE. Texture and fill
     * are restored from the render-mode toggles and the point selection and its display are
     * cleared.
     */
    public void removeGrouping(FITGroup group, ControllableShape3D exclude) {
       
        LinkedList<ControllableShape3D> l=new LinkedList<ControllableShape3D>();
        ControllableShape3D.recurseAllControlledShapes(m_Scene, l);
        
        for(ControllableShape3D sh : l) {
           if(sh!=null && sh!=exclude && sh.getUserData()!=null && sh.getUserData() instanceof SurfaceModel) {
               SurfaceModel m=(SurfaceModel)sh.getUserData();
               if(m.getGroup()==(group.ordinal())) {
                   
                    m.setShowTexture(!m_SurfaceButton.isSelected());
                    m.setFill(!m_WireframeButton.isSelected());
                    m.setToGroup(FITGroup.NONE.ordinal());
                    m.setIsSelectionActive(false);
                    
                    // If this point hull was selected, mark it also unselected.
                    if (m.getShowSelectionAsAppearance()) {
                        Shape3D shape = sh.getShape();                                            
                        shape.setAppearance(m.getAppearance());
                        m.clearPointSelection();
                    } else {
                        m.clearPointSelection();
                        if(m instanceof ImportModel) {
                            ((ImportModel)m).resetColors();
                        }
                        sh.setSelectionShape(new Shape3D());
                        sh.showSelection(false);
                    }                   
                 
               }    
           }            
        }        
        
    }        
    
    /**
     * Returns 0 when nothing is selected or the shape has no model params.
     */
    public int getCImageIDForSelected() {
        return getCImageIDForControllableShape(ControllableShape3D.getSelectedOrOnlyShape(m_Scene));
    }
    
    private int getCImageIDForControllableShape(ControllableShape3D cs) {
        int imageID = 0;
        
        if (cs == null) {
            return 0;
        }

        SurfaceModel sModel = null;
                
        if (cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
            sModel = (SurfaceModel) cs.getUserData();
            if(sModel.getSurfaceParams() != null ) {
                imageID = sModel.getSurfaceParams().getImageID();             
            }
            
        } 
        
        return imageID;
    }
    
    /**
     * Collects positive image IDs of all shapes, or only the visible ones when displayedOnly is
     * true.
     */
    public ArrayList<Integer> getSurfaceScansImageIDs(boolean displayedOnly) {
        ArrayList<Integer> al = new ArrayList<Integer>();
        
        LinkedList<ControllableShape3D> l=new LinkedList<ControllableShape3D>();
        ControllableShape3D.recurseAllControlledShapes(m_Scene, l);
        
        for(ControllableShape3D sh : l) {
            
            if (!displayedOnly || sh.isVisible()) {
                int imageID = getCImageIDForControllableShape(sh);
                if (imageID > 0) {
                    al.add(imageID);
                }
            }
        }
        
        return al;
    }
    
    
    /**
     * Looks the shape up in m_Scene through ControllableShape3D.
     */
    public ControllableShape3D getControllableShapeWithImageId(int imageId) {       
        return ControllableShape3D.getControllableShapeWithImageId(m_Scene, imageId);
    }
    
    /**
     * True when a shape is selected or is the only one.
     */
    public boolean isShapeSelected() {
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        if (cs == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Only ProFaceImage and ImportModel shapes count as exportable.
     */
    public boolean isShapeExportable() {
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        if (cs == null) {
            return false;
        }

        if (cs.getUserData() == null  
            || !(cs.getUserData() instanceof ProFaceImage || (cs.getUserData() instanceof ImportModel))) {
            return false; 
        }
        
        
        return true;
    }
    
    public boolean isShapeImportModel() {
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        if (cs == null) {
            return false;
        }

        if (cs.getUserData() == null  
            || !(cs.getUserData() instanceof ImportModel)) {
                return false;
        }
        
               
        return true;
    }
    
    /**
     * 
     * @param saveToFolder destination folder
     * @param saveFileName file name without extension
     * @param saveExt export format
     * @param addOverlayOffset
     * @param forceSave
     * @return path to the saved file, or empty string if saving was not done
     */
    public String exportSurfaceScan(String saveToFolder, String saveFileName, int saveExt, boolean addOverlayOffset, boolean forceSave) {
        // Exports the selected or only shape through the six-argument overload.
        ControllableShape3D cs = null;
        
        cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        
        return exportSurfaceScan(saveToFolder, saveFileName, saveExt, addOverlayOffset, forceSave, cs);
    }


    
    /**
     * Exports each shape the traversal returns, naming the files saveFileName_1, _2 and so on.
     * Only non-empty paths are returned, so a skipped shape still uses up its number.
     */
    public LinkedList<String> exportAllVisibleSurfaceScans(String saveToFolder, String saveFileName, int saveExt, boolean addOverlayOffset, boolean forceSave) {
        LinkedList<ControllableShape3D> l=new LinkedList<ControllableShape3D>();
        ControllableShape3D.recurseAllControlledShapes(m_Scene, l, false);
        int count=1;
        LinkedList<String> exportedFiles=new LinkedList<String>();
        for(ControllableShape3D sh : l) {
            String ret=exportSurfaceScan(saveToFolder, saveFileName+"_"+count, saveExt, addOverlayOffset, forceSave, sh);
            System.out.println("SurfaceScanUI:exportAllVisibleSurfaceScans:exported:"+ret);
            if(ret.length()>0) {
                exportedFiles.add(ret);
            }
            count++;
        }
        return exportedFiles;
    }
    
    /**
     * saveExt 0 writes PRO, 1 writes OBJ and 2 writes STL. The return value is the saved path, or
     * an empty string if nothing was saved.
     */
    public String exportSurfaceScan(String saveToFolder, String saveFileName, int saveExt, boolean addOverlayOffset, boolean forceSave, ControllableShape3D cs) {
        
        // A missing shape means nothing is exported and the empty path is returned.
        if(cs==null)
            return "";
        
        // Export is refused with a message when module or feature 51 is licensed and the shape's
        // image carries the CAD/CAM STL attribute.
        boolean isCADCAMFile=isCadCamSTL(cs);
        if (m_Img3DModule.m_App.isModuleOrFeatureLicensed(51) && isCADCAMFile) {
            JOptionPane.showMessageDialog(m_DialogOwner,
                    ResImg3D.MSG_NO_PLANCAD_STL_EXPORT,
                    ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            return "";
        }
        
        ProFaceImage pf = null;
        boolean saved = false;

        
        
        if ((cs.getUserData() == null  
            || !(cs.getUserData() instanceof ProFaceImage || cs.getUserData() instanceof ImportModel)) && !forceSave) {
            return "";             
        }           

        
        SurfaceModel sModel = (SurfaceModel) cs.getUserData();

        boolean isImport = false;
        String filePath="";
        if (cs.getUserData() instanceof ImportModel) {
            isImport = true;
        } 
       
        ImportModel iModel = null;
        
        ProFaceImageWriter pfw = null;
        // PRO export: an imported model is written through its ProFaceImage. The separator is
        // added to the path only when the folder lacks one. With addOverlayOffset, overlay 1's
        // pose (or a default Overlay) is written into the file.
        if (saveExt == 0) {           
            if (isImport) {
                iModel = (ImportModel) sModel;
                pf = iModel.getProFaceImage();
            } else {
                pf = (ProFaceImage) sModel;
            }

            pfw = new ProFaceImageWriter();
            
            if (saveToFolder.endsWith(FileTools.getFileSeparator())) {
                filePath = saveToFolder
                        + saveFileName + ".pro";
            } else {
                filePath = saveToFolder
                        + FileTools.getFileSeparator() + saveFileName + ".pro";
            }
            
            if (addOverlayOffset && m_ImageController!=null) {
                Overlay o = m_ImageController.getOverlay(1);
                if(o==null) {
                    o=new Overlay();
                }

                saved = pfw.writeFile(filePath, pf, o.getX(), o.getY(), o.getZ(), o.getRotX(), o.getRotY(), o.getRotZ());
            } else {                
                saved = pfw.writeFile(filePath, pf, isImport);
            }

        } else if (saveExt == 1) {

            // OBJ export uses the first path the converter returns.
            if (isImport) {
                iModel = (ImportModel) sModel;
                pf = iModel.getProFaceImage();
            } else {
                pf = (ProFaceImage) sModel;
            }
            pf.getIndices();            

            filePath = new ProFaceToOBJConverter().convert(pf, saveToFolder, saveFileName)[0];
            saved = true;
            
        } else if (saveExt == 2) {
            
            // STL export: imported nodes are copied and moved into world space by the shape
            // transform times its geometry offset. ProFaceImage meshes are written as stored.
            // Missing parent folders are created first.
            Point3f[] nodes = null;
            Point3d[] mesh = null;
            int[] indices = null;
            
            try {         
                if (isImport) {
                    iModel = (ImportModel) sModel;
                    nodes = new Point3f[iModel.getNodes().length];
                    indices = iModel.getRefIndices();
                    
                    Transform3D tx = new Transform3D();
                    cs.getTransform(tx);                    
                    tx.mul(tx, new Transform3D(cs.getGeometryOffsetTfx()));
                    
                    for (int i = 0; i < nodes.length; i++) {
                        if (iModel.getNodes()[i] != null) {
                            nodes[i] = new Point3f(iModel.getNodes()[i]);
                            tx.transform(nodes[i]);                        
                        }
                    }
                } else {
                    pf = (ProFaceImage) sModel;
                    mesh = pf.getMesh();
                    indices = pf.getIndices();
                }
    
                if (saveToFolder.endsWith(FileTools.getFileSeparator())) {
                    filePath = saveToFolder
                            + saveFileName + ".stl";
                } else {
                    filePath = saveToFolder
                            + FileTools.getFileSeparator() + saveFileName + ".stl";
                }
                
                File f = new File(filePath);
                
                File parentDir = new File(filePath).getParentFile();
                if (parentDir!=null) {
                    parentDir.mkdirs();
                }
                
                RxMeshTools.writeSTL(nodes, mesh, indices, f);
                saved = true;
                
            } catch (Exception e) {
                // The fallback repeats the export with plain indices, without the geometry offset,
                // and always adds a separator. If the retry also fails a dialog shows the first
                // error, and saved is set true either way.
                nodes = null;
                mesh = null;
                indices = null;
                
                // Retry with the plain indices and without the geometry offset
                if (isImport) {
                    iModel = (ImportModel) sModel;
                    nodes = new Point3f[iModel.getNodes().length];
                    indices = iModel.getIndices();
                    
                    Transform3D tx = new Transform3D();
                    cs.getTransform(tx);                    
                    
                    for (int i = 0; i < nodes.length; i++) {
                        if (iModel.getNodes()[i] != null) {
                            nodes[i] = new Point3f(iModel.getNodes()[i]);
                            tx.transform(nodes[i]);                        
                        }
                    }
                } else {
                    pf = (ProFaceImage) sModel;
                    mesh = pf.getMesh();
                    indices = pf.getIndices();
                }
    
                
                filePath = saveToFolder
                        + FileTools.getFileSeparator() + saveFileName + ".stl";
                
                File f = new File(filePath);
                try {
                    RxMeshTools.writeSTL(nodes, mesh, indices, f);
                } catch (Exception e1) {
                    e.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(this, e.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
                }
                
                saved = true;
            }
        }

        if (saved) {
            return filePath;  
        }
        return "";
    }
    
    
    /**
     * Loads the image by ID without full data and checks for the CAD/CAM STL attribute. A load
     * failure counts as no attribute.
     */
    private boolean isCadCamSTL(ControllableShape3D cs) {
        int imageID=getCImageIDForControllableShape(cs);
        ImageInfo ii=new ImageInfo();
        ii.setImageID(imageID);
        CImage cimg=null;
        try {
            cimg = m_Img3DModule.m_App.getImagingProxy().getCImage(ii, false, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
       return ((cimg != null) ? cimg.getAttrib(CImage.AT_CADCAM_STL_TYPE) : null) != null;
    }
    
    /**
     * Export the given overlay to a PRO file
     * @param filePath Destination file
     * @param ic Image controller to be used
     * @param o Overlay to be exported
     * @return true if the surface could be exported, else false
     */
    public static boolean exportProFace(String filePath, ImageController ic, Overlay o) {

        // Reads the overlay's scan bytes into a ProFaceImage and writes a PRO file that carries
        // the overlay pose. It returns false if the image can't be fetched or writing fails.
        ProFaceImage pf = null;
        boolean saved = false;
        
        CImage img=null;
        try {
            img=ic.getProFaceCImage(o);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("SurfaceScanUI." +
                    "exportProFace: Error fetching active overlay, "+
                    e.getMessage());
            return false;
        }

                    
        ProFaceImageReader pfr=null;
        pfr=new ProFaceImageReader(img.getSurfaceScanImage());
        pf=pfr.getProFaceImage();
            
        ProFaceImageWriter pfw = new ProFaceImageWriter();              
               
        try {
            pfw.writeFile(filePath, pf, o.getX(), o.getY(), o.getZ(), o.getRotX(), o.getRotY(), o.getRotZ());
            saved = true;
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("SurfaceScanUI." +
                    "exportProFace: Error writing overlay: "+
                    e.getMessage());         
        }
                    
        
        return saved;
    }
    
    
    /**
     * Builds geometry and, when resolution and voxelSize are both non-zero, moves the mesh by the
     * overlay pose plus half the volume size on each axis, then writes OBJ. Example: resolution
     * 512 and voxel size 0.2 give an offset of 51.2.
     */
    public static boolean exportProFaceObj(String saveToFolder,
            String saveFileName, ImageController ic, Overlay o, int resolution, double voxelSize) {

        ProFaceImage pf = null;
        boolean saved = false;

        CImage img=null;
        try {
            img=ic.getProFaceCImage(o);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("SurfaceScanUI." +
                    "exportProFace: Error fetching active overlay, "+
                    e.getMessage());
            return false;
        }

                    
        ProFaceImageReader pfr=null;
        pfr=new ProFaceImageReader(img.getSurfaceScanImage());
        pf=pfr.getProFaceImage();
        
        pf.createGeometryInfo(true, null);
            
        if (resolution != 0 && voxelSize != 0) {
            Point3d[] mesh = pf.getMesh();
            
            Transform3D tx1=new Transform3D();
            
            double dim = resolution / 2.0 * voxelSize;
            
            tx1.setEuler(new Vector3d(o.getRotX(), o.getRotY(), o.getRotZ()));
            tx1.setTranslation(new Vector3d(o.getX()+dim, o.getY()+dim, o.getZ()+dim));
            
            Matrix4d m=new Matrix4d();
            tx1.get(m);     
            
            // Mesh entries are replaced with transformed copies, so the ProFaceImage itself holds
            // the moved mesh afterwards.
            for(int i=0; i<mesh.length; i++) {
                if(mesh[i]!=null) {                
                    Point3d p=new Point3d(mesh[i]);
                    tx1.transform(p);
                    mesh[i]=p;
                }
            }
                        
            new ProFaceToOBJConverter().convert(pf, saveToFolder,
                    saveFileName);
        }
        
        return saved;
    }
	
	/**
	 * Builds the fixed scene: control widget, root transform group, directional and ambient
	 * lights, and the gradient background. Capabilities are set before compile so the root can
	 * gain children and the background image can be swapped once live.
	 */
	public BranchGroup createSceneGraph(BranchGroup objRoot) 
	{
		ControllableShape3D.setAxisControlMode(ControllableShape3D.AxisControlMode.OBJECT);
		
		// Create a switch to control the visibility of the control widget
		m_ControlWidgetSwitch = ControllableShape3D.getControlWidget();
		objRoot.addChild(m_ControlWidgetSwitch);

		m_T3d = new Transform3D();
		// The rotation is built but not applied to the root transform
		Transform3D TVominousReset = new Transform3D();

		TVominousReset.setRotation(new AxisAngle4d(0.57,0.57,-0.57,Math.PI/4.0));
		m_T3d.mul(m_Translation);
		// Create a transform group node to scale and position the object.
		m_RootTG = new TransformGroup(m_T3d);
		// The root needs transform write and children extend/write, because scans are added,
		// replaced and cleared after the scene goes live.
		m_RootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		objRoot.addChild(m_RootTG);

		//Bound the lights by the bounding sphere
		BoundingSphere bounds =
		new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
		
		// Set up the directional light
		Color3f ambientColor = new Color3f(.75f, .75f, .75f);
		Vector3f lightDirection  = new Vector3f(0.0f, 0.0f, -1.0f);
		
		// Light at 0.75 grey pointing along -Z, affecting objects within 1000 units of the origin.
		m_Light1 = new DirectionalLight(ambientColor, lightDirection);
		m_Light1.setInfluencingBounds(bounds);
		m_Light1.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
		objRoot.addChild(m_Light1);
		
		// Set up the ambient light
		Color3f alColor = new Color3f(0.5f, 0.5f, 0.5f);
		
		AmbientLight aLgt = new AmbientLight(alColor);
		aLgt.setInfluencingBounds(bounds);
		objRoot.addChild(aLgt);
		
		// Lets the live scene root accept new children.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		
		// Solid black 200x200 image for print snapshots.
		BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D biContext = bi.createGraphics();
		biContext.setColor(Color.BLACK);
		biContext.fillRect(0, 0, 200, 200);
		biContext.dispose();
		bi.flush();
		m_BlackBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA,
									bi);
		
		bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		biContext = bi.createGraphics();
		
		// Vertical gradient from white at the top to dark blue at 200 px.
		GradientPaint gp = new GradientPaint(0,0,Color.WHITE, 0,200,UITools.DARK_BLUE);
		biContext.setPaint(gp);
		biContext.fill(new Rectangle2D.Double(0,0,200,200));
		
		
		biContext.dispose();
		bi.flush();
		m_GradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA,
							bi);
		
		// The background covers a 100000-unit sphere and scales the image to fit. Image read and
		// write capabilities let setPrintablePanels swap images while the scene is live.
		m_Background = new Background(m_GradientBackground);
		BoundingSphere infiniteBounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
		m_Background.setApplicationBounds(infiniteBounds);
		m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
		m_Background.setCapability(Background.ALLOW_IMAGE_READ);
		m_Background.setCapability(Background.ALLOW_IMAGE_WRITE);
		m_Background.setCapability(Background.ALLOW_COLOR_READ);
		m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
		objRoot.addChild(m_Background);

		// Compiled last, after every capability is set.
		objRoot.compile();
		return objRoot;
	}
	
	/**
	 * An overlay's pose takes priority. Without one, the image's offset attributes are used if the
	 * X offset attribute exists. Otherwise the identity is returned, so the result is never null.
	 */
	protected Matrix4d getResetOffsetFromCImage(CImage im, Overlay overlay)
	{
		Matrix4d resetOffset = new Matrix4d();
		
		Transform3D t = new Transform3D();
		
		resetOffset.setIdentity();
		
		double dX = 0;
		double dY = 0;
		double dZ = 0;
		double dRotX = 0;
		double dRotY = 0;
		double dRotZ = 0;
		
		if (overlay != null)
		{
			dX = overlay.getX();
			dY = overlay.getY();
			dZ = overlay.getZ();
			dRotX = overlay.getRotX();
			dRotY = overlay.getRotY();
			dRotZ = overlay.getRotZ();
			
			t.setEuler(new Vector3d(dRotX, dRotY, dRotZ));
			t.setTranslation(new Vector3d(dX, dY, dZ));
			t.get(resetOffset);
			
		}
		else if (im.getAttrib(CImage.AT_PF_OFFSET_X) != null)
		{
			dX = im.getDoubleAttrib(CImage.AT_PF_OFFSET_X);
			dY = im.getDoubleAttrib(CImage.AT_PF_OFFSET_Y);
			dZ = im.getDoubleAttrib(CImage.AT_PF_OFFSET_Z);
			dRotX = im.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X);
			dRotY = im.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y);
			dRotZ = im.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z);
			
			t.setEuler(new Vector3d(dRotX, dRotY, dRotZ));
			t.setTranslation(new Vector3d(dX, dY, dZ));
			t.get(resetOffset);
		}
		
		return resetOffset;
	}
	
	public CImage getCurrentScan()
	{
		return m_CurrentScan;
	}
	
	/**
	 * Zeroes the adjustments, re-enables the sliders, clears every paintbrush, measure and move
	 * toggle, and resets the canvas to VIEW with a general-path ROI and brush size 40.
	 */
	private void resetButtons()
	{
		m_Contrast = 0;
		m_Brightness = 0;
		m_Sharpen = 0;

		m_WindowSlider.setEnabled(true);
		m_LevelSlider.setEnabled(true);
		m_SharpenSlider.setEnabled(true);

		m_BeforePaintbrush.setSelected(false);
		m_AfterPaintbrush.setSelected(false);
		m_EraserPaintbrush.setSelected(false);
		m_TrimPaintbrush.setSelected(false);
		m_MeasureButton.setSelected(false);
		m_AngleMeasureButton.setSelected(false);
		m_MoveButton.setSelected(false);
		
		ControllableShape3D.setMovable(false);
		ControllableShape3D.setShowCoordSys(false);

		m_Canvas.setPBSize(40);
		m_Canvas.clearROI();
		m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
		m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);

		if(m_RendererPanel != null)
			updateRendButtonStates();
	}

	
	/**
	 * Sets the CImage shown in the 3D window.
	 * If the image already carries a SurfaceModel, that model is used.
	 * Otherwise the ProFaceImageReader turns the surface scan data
	 * into a SurfaceModel for display.
	 * @param cImg the image to show, may be null
	 */
	public void setCImage(final CImage cImg)
	{
		// Default panels are opened and the buttons reset first, because the new model's fill and
		// texture are read from those toggles below.
		setImageVisible();
		resetButtons();

		// Only surface-scan images or images with a cached model are loaded. Other images still
		// reach the slider and layout updates below.
		if ((cImg != null) && (cImg.isSurfaceScanImage() || cImg.getSurfaceModel() != null))
		{
			if(m_DeviationButton != null)
			{
				m_DeviationButton.setSelected(false);

				if(m_AdjustmentPanel != null)
				{
					m_AdjustmentPanel.dispose();
					m_AdjustmentPanel = null;
				}
			}
			
			// Groups, calibration pairs and the deviation shape refer to shapes about to be
			// removed, so they are cleared.
			setM_GroupA(null);
			setM_GroupB(null);
			m_CALIB_STLCBVTCS = null;
			m_CALIB_CBVTCS = null;
			m_CALIB_STLProFaceCS = null;
			m_CALIB_ProFaceCS = null;
			m_DeviationControlCS = null;
			
			LinkedList<SurfaceParams> transFormParamsList = cImg.getSurfaceParamsList();
			SurfaceParams transFormParam = cImg.getSurfaceParamsWithImageID(cImg.getImageID());
			
			boolean isImportModel = (cImg.getImageSubType() == 111);
			
			// With no params of its own, the scan gets new params that refer to itself. For
			// subtype 111 they start at the reset offset's translation and Euler angles.
			if (transFormParam == null || transFormParamsList.isEmpty())
			{
				transFormParam = new SurfaceParams();
				transFormParam.setImageID(cImg.getImageID());
				transFormParam.setRefImageID(cImg.getImageID());
				transFormParam.setName("");
				
				if (getResetOffsetFromCImage(cImg, null) != null && isImportModel)
				{
					Matrix4d resetOffset = new Matrix4d(getResetOffsetFromCImage(cImg, null));
					
					Vector3d euler = new Vector3d();
					
					MatrixOp.getEulerAngles(resetOffset, euler);
					
					transFormParam.setX(resetOffset.m03);
					transFormParam.setY(resetOffset.m13);
					transFormParam.setZ(resetOffset.m23);
					transFormParam.setRotX(euler.x);
					transFormParam.setRotY(euler.y);
					transFormParam.setRotZ(euler.z);
				}
				
				cImg.addSurfaceParams(transFormParam);
			}
			
			// Collect the measurement annotations of the scan
			LinkedList<CAnnotation> measurements = new LinkedList<CAnnotation>();
			// Annotations of types 19, 20 and 21 are collected as measurements.
			if (cImg.getCAnnotations() != null)
			{
				for (CAnnotation item : cImg.getCAnnotations())
				{
					if (item.getType() == 20 ||
							item.getType() == 19 ||
							item.getType() == 21)
						measurements.add(item);
				}
			}

			SurfaceModel proFaceModel = null;
			
			// A cached model is reused; otherwise the bytes are read as an ImportModel for subtype
			// 111 and as a ProFaceImage otherwise. Either way the model gets params, reset offset,
			// measurements, the date-time name and the image ID.
			if (cImg.getSurfaceModel() == null)
			{
				ProFaceImageReader r = new ProFaceImageReader(cImg.getSurfaceScanImage());
				proFaceModel = isImportModel ? r.getImportModel() : r.getProFaceImage();
				proFaceModel.setSurfaceParams(transFormParam);
				proFaceModel.setResetOffset(getResetOffsetFromCImage(cImg, null));
				proFaceModel.setMeasurements(measurements);
				proFaceModel.setName(cImg.getImageDateTime());
				proFaceModel.m_ImageID = cImg.getImageID();

			}
			else
			{
				System.out.println("SurfaceScanUI:setCImage:using cached SurfaceModel");
				
				proFaceModel = (SurfaceModel) cImg.getSurfaceModel();
				proFaceModel.setSurfaceParams(transFormParam);
				proFaceModel.setResetOffset(getResetOffsetFromCImage(cImg, null));
				proFaceModel.setMeasurements(measurements);
				proFaceModel.setName(cImg.getImageDateTime());
				proFaceModel.m_ImageID = cImg.getImageID();
			}
			// Native scans are marked as CBVT snapshots for subtype 110 and load their cut from
			// binary file 300 using the grid size.
			if(proFaceModel instanceof ProFaceImage)
			{
				((ProFaceImage) proFaceModel).setIsCBVTSnapshot(cImg.getImageSubType() == 110);
				
				try
				{
					byte[] triArregt = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cImg, 300);
					
					if(triArregt != null)
					{
						boolean[] disabledTriangles = ProFaceImageReader.getDisabledTriangleArray(
								((ProFaceImage) proFaceModel).getGridWidth(),
								((ProFaceImage) proFaceModel).getGridHeight(), triArregt);
						
						if(disabledTriangles != null)
							((ProFaceImage) proFaceModel).setDisabledTriangleArray(disabledTriangles);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array "
							+ " - " + e.getMessage(), true);
				}
			}
			
			BranchGroup branchGroup = new BranchGroup();
			branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
			
			// Fill and texture follow the render-mode toggles; the base colour is black.
			proFaceModel.setFill(!m_WireframeButton.isSelected());
			proFaceModel.setShowTexture(!m_SurfaceButton.isSelected());
			proFaceModel.setColor(Color.BLACK);

			Shape3D shape3D = null;
			
			long before = System.nanoTime();
				
			if(proFaceModel instanceof ImportModel)
			{
				// The cut file is fetched while the cached model is detached from the image, and
				// the model is put back afterwards.
				byte[] triArregt = null;
				try
				{
					// Fetch the file without the cached model attached
					Object tmpMdl = cImg.getSurfaceModel();
					cImg.setSurfaceModel(null);
					triArregt = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cImg, 300);
					cImg.setSurfaceModel(tmpMdl);
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array "
							+ " - " + e.getMessage(), true);
				} 
				
				// The geometry is built first so that the triangle count is known
				if(triArregt != null)
				{
					ImportModel importModel = ((ImportModel) proFaceModel);
					// The shape is built first so the triangle count is known. It is built again
					// if a cut array could be decoded and applied.
					shape3D = proFaceModel.getShape3D();
					boolean[] disabledTriangles = ProFaceImageReader.getDisabledTriangleArray(
										importModel.getDisabledTriangleArray().length, triArregt);
					
					if(disabledTriangles != null)
					{
						System.out.println("SurfaceScanUI:setCImage:getShape3D:recalling getShape3D due to disabled triangle array");
						importModel.setDisabledTriangleArray(disabledTriangles);
						shape3D = proFaceModel.getShape3D();
					}
				}
				else // no disabled triangle array stored
					shape3D = proFaceModel.getShape3D(); 
			}
			else
				shape3D = proFaceModel.getShape3D();
			
			// Prints the shape build time in milliseconds.
			long took = System.nanoTime() - before;
			System.out.println("SurfaceScanUI:setCImage:getShape3D:took:" + (float)(took / 1000000d));
			
			// The main scan's wrapper is marked gray as the current shape. Only native scans start
			// selected.
			final ControllableShape3D cs3d = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp,
					shape3D, proFaceModel.getName(), 
					Color.GRAY, proFaceModel instanceof ImportModel);

			cs3d.setUserData(proFaceModel);
			cs3d.setSkipControlVolume(true);
			
			// Only a native scan is selected on load
			if(!isImportModel)
				cs3d.setSelected(true);
			
			
			boolean vVisible = true;
			if(proFaceModel.getSurfaceParams() != null)
			{
				vVisible = proFaceModel.getSurfaceParams().getVisible() == 0;
				if(!vVisible)
					cs3d.setVisible(false);
			}
			
			// The row label is white and the row comment comes from the image's comment attribute.
			createOBTreeLeafPanel(cs3d, proFaceModel.getName(), Color.WHITE, vVisible, cImg.getStringAttrib(CImage.AT_IMAGE_COMMENTS));
			
			// The selected ID is set only for native scans, while the main ID always follows the
			// loaded scan.
			if(!isImportModel)
				m_SelectedImageId = proFaceModel.getSurfaceParams().getImageID();
			m_MainImageId = proFaceModel.getSurfaceParams().getImageID();

			m_Canvas.setCurrentCS(cs3d);
			
			Transform3D t = new Transform3D();
			// The stored params pose becomes the shape transform: Euler rotation plus translation.
			t.setEuler(new Vector3d(transFormParam.getRotX(), transFormParam.getRotY(), transFormParam.getRotZ()));
			t.setTranslation(new Vector3d(transFormParam.getX(), transFormParam.getY(), transFormParam.getZ()));
			
			// Apply the stored transformation
			cs3d.setTransform(t);
			
			branchGroup.addChild(cs3d);
			
			branchGroup.compile();
			
			//clear previous root and add new children
			m_RootTG.removeAllChildren();
			// The previous scans were removed from the root just before this group is added.
			m_RootTG.addChild(branchGroup);
			
			m_CurrentScan = cImg;
			
			// See if there are models to be added to the main image
			if (transFormParamsList != null)
			{
				// Every other image listed in the scan's params is loaded and added. Images that
				// fail to load are skipped.
				Iterator<SurfaceParams> iterator = transFormParamsList.iterator();
				
				while(iterator.hasNext())
				{
					SurfaceParams transformImage = iterator.next();
					if(transformImage.getImageID() != cImg.getImageID()) //skip main image
					{
						CImage proFaceImage = null;
						try
						{
							ImageInfo ii = new ImageInfo();  
							ii.setImageID(transformImage.getImageID());
							proFaceImage = m_Img3DModule.m_ImagingProxy.getCImage(ii, true, false);
						}
						catch(Exception e)
						{
							// images that cannot be loaded are skipped
						}

						if(proFaceImage != null)
							addCImage(
									proFaceImage, 
									transformImage, 
									proFaceImage.getImageSubType() == 111, 
									null);
					}
				}
			}
			
			// A stored camera is restored from eight attributes. Imported models without one use
			// pan 180, tilt -90, distance 400, FOV 60 and the current zoom, aimed at the model's
			// params position. Anything else resets the camera.
			if (cImg.getAttrib(CImage.AT_PF_CAM_PAN) != null)
			{
				double[] camPos = new double[8];
				
				camPos[0] = cImg.getDoubleAttrib(CImage.AT_PF_CAM_PAN);
				camPos[1] = cImg.getDoubleAttrib(CImage.AT_PF_CAM_TILT);
				camPos[2] = cImg.getDoubleAttrib(CImage.AT_PF_CAM_DIST);
				camPos[3] = cImg.getDoubleAttrib(CImage.AT_PF_CAM_FOV);
				camPos[4] = cImg.getDoubleAttrib(CImage.AT_PF_CAM_ZOOM);
				camPos[5] = cImg.getDoubleAttrib(CImage.AT_PF_COI_X);
				camPos[6] = cImg.getDoubleAttrib(CImage.AT_PF_COI_Y);
				camPos[7] = cImg.getDoubleAttrib(CImage.AT_PF_COI_Z);
				if (m_Canvas != null)
					m_Canvas.setCameraPos(camPos[0], camPos[1], camPos[2], camPos[3], camPos[4], camPos[5], camPos[6], camPos[7]);
			}
			else if(proFaceModel instanceof ImportModel)
			{
				double[] camPos = new double[8];
				
				camPos[0] = 180.0;
				camPos[1] = -90.0;
				camPos[2] = 600.0;
				camPos[3] = 60.0;
				camPos[4] = m_Canvas.m_Zoom;
				camPos[5] = 0.0;
				camPos[6] = 0.0;
				camPos[7] = 50.0;
				
				camPos[2] = 400.0;
				
				camPos[5] = transFormParam.getX();
				camPos[6] = transFormParam.getY();
				camPos[7] = transFormParam.getZ();
				
				if (m_Canvas != null)
					m_Canvas.setCameraPos(camPos[0], camPos[1], camPos[2], camPos[3], camPos[4], camPos[5], camPos[6], camPos[7]);
				
			}
			else
			{
				m_Canvas.resetCamera();
			}
			
			// -1 means the attribute is absent, so the value stays at 0 from resetButtons.
			if (m_CurrentScan.getIntAttrib(CImage.AT_CONTRAST) != -1)
			{
				m_Contrast =  m_CurrentScan.getIntAttrib(CImage.AT_CONTRAST);
			}
			
			if (m_CurrentScan.getIntAttrib(CImage.AT_BRIGHTNESS) != -1)
			{
				m_Brightness =  m_CurrentScan.getIntAttrib(CImage.AT_BRIGHTNESS);
			}
			
			if (m_CurrentScan.getIntAttrib(CImage.AT_SHARPNESS) != -1)
			{
				m_Sharpen =  m_CurrentScan.getIntAttrib(CImage.AT_SHARPNESS);
			}
		}
		
		// When the stored value already equals the slider, setValue below fires no change event,
		// so the adjustment is applied here. Otherwise the slider listener applies it.
		if (m_Contrast == m_WindowSlider.getValue())
		{
			updateProfaceTexture(1);
		}
		
		if (m_Brightness == m_LevelSlider.getValue())
		{
			updateProfaceTexture(2);
		}
		
		if (m_Sharpen == m_SharpenSlider.getValue())
		{
			updateProfaceTexture(3);
		}
		
		// The flag is set only while the sliders are updated and cleared right afterwards.
		m_OverlayAlreadyAdjusted = true;
		
		// Set slider value to shown value
				m_SharpenSlider.setValue(m_Sharpen);
				m_SharpenLabel.setText(Integer.toString(m_Sharpen));
				m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
				
				// Set slider value to shown value
				m_WindowSlider.setValue(m_Contrast);
				m_WindowLabel.setText(Integer.toString(m_Contrast));
				m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
				
				// Set slider value to shown value
				m_LevelSlider.setValue(m_Brightness);
				m_LevelLabel.setText(Integer.toString(m_Brightness));
				m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
				
				m_OverlayAlreadyAdjusted = false;

		// Non-zero adjustments are applied again after pending events, once the control exists.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (m_ProfaceImageControl != null)
				{
					if(m_Sharpen != 0)
						m_ProfaceImageControl.updateImage(m_Sharpen);
					if (m_Contrast != 0 || m_Brightness != 0)
						m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
				}
			} 
		});

		// A thumbnail is rendered and stored once, right after an imported model is saved
		// (m_DoSnap).
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if ((cImg != null) &&
						((cImg.getImageSubType() == 111) ||
								(cImg.getImageSubType() == 100)) &&
								m_DoSnap) {
					m_DoSnap = false;
					BufferedImage bi = m_Canvas.generateSnapShot(true);
					if (bi != null) {
						m_Img3DModule.updateProFaceThumbnail(cImg, bi);
						
					}
				}
			}
		});
				
		if(m_OBTree != null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);

		// Deferred so layout has finished. The vertical divider goes to half the usable height and
		// the lower one to half the width left of the controls. Example: width 1920 and a 120 px
		// control column give 900.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Dimension screenSize = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
				
				m_CenterPanel.setDividerLocation((int)(1.0d * screenSize.getHeight() / 2.0d));
				m_LowerPanel.setDividerLocation((int)((1.0d * screenSize.getWidth() - m_ControlPanel.getWidth()) / 2.0d));
				
			}
		});
	}

	/**
	 * Calculate overlay offset for the image pair from the group matrices and the
	 * transform matrix obtained by automatic superimposition. The given matrix is
	 * inverted in place.
	 * 
	 * @param auto_mat The transform matrix
	 * @return the offset, or null if either group is undefined
	 */
	public Matrix4d getOverlayOffset(Matrix4d auto_mat) {
		// Returns A' = auto·B⁻¹·A: B is multiplied by auto⁻¹ and inverted, then multiplies A. When
		// A is a CBVT snapshot the two matrices swap roles. auto_mat is inverted in place.
		if ((getM_GroupA() == null) || (getM_GroupB() == null)) {
			return null;
		}

		// get source and target matrices
		Matrix4d m_matA = getM_GroupA().getMatrix();
		Matrix4d m_matB = getM_GroupB().getMatrix();

		Object m_AUserData = getM_GroupA().getUserData();
		if (m_AUserData instanceof SurfaceModel && ((SurfaceModel) m_AUserData).isCBVTSnapshot()) {
			m_matB = getM_GroupA().getMatrix();
			m_matA = getM_GroupB().getMatrix();
		}

		auto_mat.invert();
		m_matB.mul(auto_mat);

		m_matB.invert();
		m_matA.mul(m_matB, m_matA);

		return m_matA;
	}

	/**
	 * Saves the calculated overlay offsets to overlays
	 */
	public void saveOverlayOffset() {

		// Computes A's pose relative to B's stored position and writes it into every overlay of
		// image A. Both groups must be set.
		if ((getM_GroupA() == null) || (getM_GroupB() == null)) {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_GROUPS_HAVE_TO_BE_DEFINED, ResImg3D.MSG_ERROR,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// get source and target matrices
		Matrix4d m_matA = getM_GroupA().getMatrix();
		Matrix4d m_matB = getM_GroupB().getMatrix();

		// tmp variable;
		Vector3d rot = new Vector3d();

		// Selected Overlays
		int alignA = 0;
		int alignB = 0;

		SurfaceModel m_AUserData = null;

		// The two image IDs are read from the groups' params. When A is a CBVT snapshot, the
		// matrices and the IDs swap roles.
		if (getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel) {
			m_AUserData = (SurfaceModel) getM_GroupA().getUserData();
			if (m_AUserData.getSurfaceParams() != null) {
				alignA = m_AUserData.getSurfaceParams().getImageID();
				alignB = ((SurfaceModel) getM_GroupB().getUserData()).getSurfaceParams().getImageID();
			}

			if (m_AUserData.isCBVTSnapshot()) {
				m_matB = getM_GroupA().getMatrix();
				m_matA = getM_GroupB().getMatrix();
				alignA = ((SurfaceModel) getM_GroupB().getUserData()).getSurfaceParams().getImageID();
				alignB = m_AUserData.getSurfaceParams().getImageID();
			}

		}

		// Do alignment
		if (m_ImageController != null) {

			HashMap<Integer, ProfaceObjectBrowserGroup.ProfaceElement> profaceElements = m_ImageController
					.getProfaceElements();
			// Transform m_matB to "normal" position
			for (Integer i : profaceElements.keySet()) {
				// Deform images only, skip CBVT-snapshot
				if (profaceElements.get(i).getOverlay().getPfImageID() == alignB) {
					// B's matrix is multiplied by the inverse of its stored reset offset, except
					// for subtype 110 images, taking it back to the stored position.
					CImage cimage = m_ImageController.getProFaceCImage(profaceElements.get(i).getOverlay());
					if (cimage.getImageSubType() != 110) {
						Matrix4d imageMatrix = getResetOffsetFromCImage(cimage,
								profaceElements.get(i).getOverlay());

						imageMatrix.invert();
						m_matB.mul(imageMatrix);
					}
				}
			}

			// transform m_matA based on invert matrix of m_matB
			// so that m_matB goes into identity position
			// (which is the position of saved overlay offsets)
			m_matB.invert();
			// A = B⁻¹·A, so B sits at the identity, which is where saved overlay offsets are
			// measured from.
			m_matA.mul(m_matB, m_matA);

			Overlay align_A_overlay = null;
			for (Integer i : profaceElements.keySet()) {
				// Each overlay of image A gets the new pose, followed by updateProfaceOverlay and
				// a controller update for overlay 1.
				if (profaceElements.get(i).getOverlay().getPfImageID() == alignA) {
					align_A_overlay = profaceElements.get(i).getOverlay();
				}

				if (align_A_overlay != null) {
					MatrixOp.getEulerAngles(m_matA, rot);
					align_A_overlay.setX(m_matA.m03);
					align_A_overlay.setY(m_matA.m13);
					align_A_overlay.setZ(m_matA.m23);
					align_A_overlay.setRotX(rot.x);
					align_A_overlay.setRotY(rot.y);
					align_A_overlay.setRotZ(rot.z);
					updateProfaceOverlay(0, align_A_overlay, true);
					m_ImageController.updateOverlays(1);
					align_A_overlay = null;
				}
			}

		} else {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY,
					ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
		}

	}

	/**
	 * Saves a ProFace image or an imported model as a new image
	 */
	public CImage saveNewProFaceImage(ProFaceImage profaceImage, ImportModel importModel, CImage parentCI,
			boolean showInView, String name, String operator, String view, int parentSeriesId) {
		// Stores a ProFaceImage snapshot or an imported model as a new image for the current
		// patient. It computes its offset attributes, inserts it, registers its params with the
		// main scan, and then shows it or caches the model on it.
		ImageInfo iInfo = new ImageInfo();

		iInfo.setPatientID(m_Img3DModule.m_CPatient.getPerson().getPersonID());
		if (m_Img3DModule.getCUser() != null) {
			iInfo.setUpdatedBy(m_Img3DModule.getCUser().getPersonID());
			iInfo.setOperatorID(m_Img3DModule.getCUser().getPersonID());
		}

		byte[] imageByteArray = null;
		int gridWidth;
		int gridHeight;

		boolean fileIsNew = false;

		// A null profaceImage means an imported model (subtype 111); otherwise subtype 110. The
		// image source is taken from the parent or set to 7.
		if (profaceImage == null) {
			fileIsNew = true;
		}

		iInfo.setImageType(8);
		iInfo.setImageSubType(fileIsNew ? 111 : 110);
		iInfo.setBitDepth(8);
		iInfo.setImageFormat("pro");
		if (parentCI != null) {
			iInfo.setImageSource(parentCI.getImageInfo().getImageSource());
			iInfo.setPixelSize(parentCI.getImageInfo().getPixelSize());
		} else {
			iInfo.setImageSource(7);
		}
		CImage newImage = null;
		// image params
		LinkedList m_ImgParamList = null;
		if (fileIsNew) {
			imageByteArray = ProFaceImageWriter.getImageAsByteArray(importModel);
			gridWidth = importModel.getGridWidth();
			gridHeight = importModel.getGridHeight();
		} else {
			imageByteArray = ProFaceImageWriter.getImageAsByteArray(profaceImage);
			gridWidth = profaceImage.getGridWidth();
			gridHeight = profaceImage.getGridHeight();
		}

		try {
			// Image params and attributes are copied from the parent when there is one.
			if (parentCI == null) {
				m_ImgParamList = new LinkedList<>();
			} else {
				m_ImgParamList = parentCI.getImageParams();
			}

			// Creating new image-object
			newImage = new CImage(iInfo, null);
			newImage.setSurfaceScanImage(imageByteArray);
			newImage.setImageParams(m_ImgParamList);
			if (parentCI != null) {
				newImage.setAttributes(parentCI.getAttributes());
			}

			// Set grid width & height based on model values
			newImage.replaceAttribute(CImage.AT_WIDTH, gridWidth);
			// Grid width and height come from the model, not from the parent.
			newImage.replaceAttribute(CImage.AT_HEIGHT, gridHeight);
			if (operator != null) {
				// Operator and view go into attributes 2 and 740 when given.
				newImage.replaceAttribute(2, operator);
			}

			if (view != null) {
				newImage.replaceAttribute(740, view);
			}

			if (name != null && !name.isEmpty())
				newImage.replaceAttribute(CImage.AT_IMPORTED_FILE_ORIG_NAME, name);

			Matrix4d themat = new Matrix4d();
			themat.setIdentity();
			Vector3d euler = new Vector3d();

			// Set Scan position attributes based on saved offsets (overlays)
			if (!fileIsNew) {
				// A snapshot's offset is the inverse of overlay 1's pose. It is stored in
				// attributes and as the snapshot's reset offset.
				Overlay overlay = m_ImageController.getOverlay(1);
				if (overlay != null) {
					Transform3D tf3d = new Transform3D();
					tf3d.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
					tf3d.setTranslation(new Vector3d(overlay.getX(), overlay.getY(), overlay.getZ()));
					tf3d.get(themat);

					themat.invert();
					MatrixOp.getEulerAngles(themat, euler);

					newImage.replaceAttribute(CImage.AT_PF_OFFSET_X, themat.m03);
					newImage.replaceAttribute(CImage.AT_PF_OFFSET_Y, themat.m13);
					newImage.replaceAttribute(CImage.AT_PF_OFFSET_Z, themat.m23);
					newImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_X, euler.x);
					newImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Y, euler.y);
					newImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Z, euler.z);
					profaceImage.setResetOffset(themat);
				}
			}

			Matrix4d resetOffsetMatrix = new Matrix4d();
			resetOffsetMatrix.setIdentity();

			// Set importModel offset from shape center
			if (fileIsNew) {
				// An imported model's offset is the centre of its bounding box with no rotation.
				// Example: lower (0,0,0) and upper (10,20,30) give (5,10,15).
				Shape3D shape3D = importModel.getShape3D();

				BoundingBox bb = new BoundingBox(shape3D.getBounds());
				Point3d lower = new Point3d();
				Point3d upper = new Point3d();
				bb.getLower(lower);
				bb.getUpper(upper);

				double centerx = lower.x + (upper.x - lower.x) / 2.0;
				double centery = lower.y + (upper.y - lower.y) / 2.0;
				double centerz = lower.z + (upper.z - lower.z) / 2.0;
				resetOffsetMatrix.m03 = centerx;
				resetOffsetMatrix.m13 = centery;
				resetOffsetMatrix.m23 = centerz;

				newImage.replaceAttribute(CImage.AT_PF_OFFSET_X, resetOffsetMatrix.m03);
				newImage.replaceAttribute(CImage.AT_PF_OFFSET_Y, resetOffsetMatrix.m13);
				newImage.replaceAttribute(CImage.AT_PF_OFFSET_Z, resetOffsetMatrix.m23);
				newImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_X, 0);
				newImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Y, 0);
				newImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Z, 0);

				importModel.setResetOffset(resetOffsetMatrix);
			}

			// Attach operator id to attribute
			if (m_Img3DModule.getCUser() != null) {
				newImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_Img3DModule.getCUser().getPersonID());
			}

			if (parentSeriesId > 0) {
				// A positive parent series ID is stored in attribute 625.
				newImage.replaceAttribute(625, parentSeriesId);
			}

			if (m_Img3DModule.m_ImagingProxy != null) {

				// Add image in integration layer
				newImage = m_Img3DModule.insertImage(newImage);

				// Snapshots that carry a thumbnail have it stored on the inserted image.
				if (!fileIsNew && profaceImage.getThumbnail() != null)
					m_Img3DModule.updateProFaceThumbnail(newImage, profaceImage.getThumbnail());
			}

			// Restore the scan data on the image
			newImage.setSurfaceScanImage(imageByteArray);

			// The params repeat the offset pose, so the new image appears where its attributes
			// say.
			SurfaceParams surfaceParams = new SurfaceParams();

			if (fileIsNew) {
				surfaceParams.setX(resetOffsetMatrix.m03);
				surfaceParams.setY(resetOffsetMatrix.m13);
				surfaceParams.setZ(resetOffsetMatrix.m23);
			} else {
				surfaceParams.setX(themat.m03);
				surfaceParams.setY(themat.m13);
				surfaceParams.setZ(themat.m23);
				surfaceParams.setRotX(euler.x);
				surfaceParams.setRotY(euler.y);
				surfaceParams.setRotZ(euler.z);
			}

			surfaceParams.setImageID(newImage.getImageID());
			surfaceParams.setName("");
			if (m_CurrentScan != null) {
				surfaceParams.setRefImageID(m_CurrentScan.getImageID());
				m_CurrentScan.addSurfaceParams(surfaceParams);
			}
			// Flags the first setCImage after an import to store a thumbnail.
			if (fileIsNew)
				m_DoSnap = true;

			// show the snapshot in the view
			if (showInView) {
				// When shown, the image is added to the scene. When not shown, the model is
				// attached to the image and its bytes are dropped, so setCImage later reuses the
				// model.
				if (fileIsNew)
					addCImage(newImage, surfaceParams, fileIsNew, importModel);
				else
					addCImage(newImage, surfaceParams, fileIsNew, profaceImage);
			} else {
				if (fileIsNew)
					newImage.setSurfaceModel(importModel);
				else
					newImage.setSurfaceModel(profaceImage);

				newImage.setSurfaceScanImage(null);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg(
					"SurfaceScanUI:saveRenderingSnapshot() - Failed to save rendering snapshot  - " + e.getMessage(),
					true);
		}
		return newImage;
	}

	/**
	 * Refresh view and remove all loaded SurfaceScans
	 */
	public void clearAllSurfaceScans() {

		// Before clearing, camera pose and adjustments are stored on the main scan, measurements
		// are moved into its annotations, and it is saved if anything changed. Then the scene is
		// emptied and the camera reset.
		if (m_CurrentScan != null) {

			// Reset shape controls and store camera and view settings in the scan's
			// attributes
			ControllableShape3D.setMovable(false);
			ControllableShape3D.setShowCoordSys(false);

			if (m_Canvas != null) {
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_PAN, m_Canvas.getCamPan());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_TILT, m_Canvas.getCamTilt());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_DIST, m_Canvas.getCamDist());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_FOV, m_Canvas.getCamFOV());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_CAM_ZOOM, m_Canvas.getCamZoom());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_COI_X, m_Canvas.getCOI_X());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_COI_Y, m_Canvas.getCOI_Y());
				m_CurrentScan.replaceAttribute(CImage.AT_PF_COI_Z, m_Canvas.getCOI_Z());
				m_CurrentScan.replaceAttribute(CImage.AT_CONTRAST, m_Contrast);
				m_Contrast = 0;
				m_CurrentScan.replaceAttribute(CImage.AT_BRIGHTNESS, m_Brightness);
				m_Brightness = 0;
				m_CurrentScan.replaceAttribute(CImage.AT_SHARPNESS, m_Sharpen);
				m_Sharpen = 0;

				// The adjustment control is removed from this panel, and the next adjustment
				// builds a new one.
				if (m_ProfaceImageControl != null) {
					this.remove(m_ProfaceImageControl);
				}

				m_ImageChanged = true;
			}
			// Handles transaction commit of ProFaceImage view related info

			boolean doTrxUpdate = m_CurrentScan.isDirty();

			SurfaceModel sModel = null;

			// empty measurements
			ControllableShape3D tmpObj = m_Canvas.getCurrentCS();

			// measurements
			if (tmpObj != null && tmpObj.getUserData() != null && tmpObj.getUserData() instanceof SurfaceModel) {
				// The model's measurement list is replaced with an empty one. Measurements the
				// scan lacks are appended to its annotations (contains avoids duplicates) and
				// force an update.
				sModel = (SurfaceModel) tmpObj.getUserData();
				LinkedList<CAnnotation> mlist = sModel.getMeasurements();
				sModel.setMeasurements(new LinkedList<CAnnotation>());

				LinkedList<CAnnotation> mlist2 = m_CurrentScan.getCAnnotations();
				if (mlist != null && mlist2 != null) {
					synchronized (mlist) {
						for (CAnnotation m : mlist) {
							if (!mlist2.contains(m)) {
								mlist2.add(m);
								doTrxUpdate = true;
							}
						}
					}
				}
			}

			// An imported model is detached from the scan before the update.
			if (doTrxUpdate) {
				try {
					// an imported model is dropped from the scan before the update
					if (m_CurrentScan.getSurfaceModel() instanceof ImportModel)
						m_CurrentScan.setSurfaceModel(null);

					m_Img3DModule.m_ImagingProxy.updateImage(m_CurrentScan);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			m_CurrentScan = null;
		}

		m_RootTG.removeAllChildren();

		m_Canvas.resetCamera();

		if (m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}

	}

	/**
	 * Adds CImage to canvas
	 * 
	 * @param ci
	 * @param sp
	 */
	public void addCImage(CImage ci, SurfaceParams sp, boolean isNew, SurfaceModel sModel) {
		// Images without surface-scan data are ignored. Without a given model, the bytes are read
		// as an ImportModel when isNew and as a ProFaceImage otherwise.
		if (!ci.isSurfaceScanImage())
			return;

		if (sModel == null) {
			ProFaceImageReader profaceReader = new ProFaceImageReader(ci.getSurfaceScanImage());

			if (isNew) {
				sModel = profaceReader.getImportModel();
			} else {
				sModel = profaceReader.getProFaceImage();
			}

		}

		System.out.println("SurfaceScanUI:addCImage:" + sModel.getClass().getName());
		sModel.setName(ci.getImageDateTime());
		sModel.setSurfaceParams(sp);
		// The reset offset comes only from the image's attributes, not from an overlay.
		sModel.setResetOffset(getResetOffsetFromCImage(ci, null));
		sModel.m_ImageID = ci.getImageID();

		// load disabled triangle data
		ProFaceImage profaceImage = null;
		ImportModel importModel = null;

		if (sModel instanceof ProFaceImage) {
			profaceImage = (ProFaceImage) sModel;
			profaceImage.setIsCBVTSnapshot((ci.getImageSubType() == 110));

			byte[] disabledTriangles = null;
			try {
				disabledTriangles = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(ci, 300);

				if (disabledTriangles != null) {

					boolean[] disabledTriangleArray = ProFaceImageReader.getDisabledTriangleArray(
							profaceImage.getGridWidth(), profaceImage.getGridHeight(), disabledTriangles);

					if (disabledTriangleArray != null) {
						profaceImage.setDisabledTriangleArray(disabledTriangleArray);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				RxLogWriter
						.writeLogMsg("SurfaceScanUI:addCImage() - Failed to load disabled triangle array  - "
								+ e.getMessage(), true);
			}
		}

		BranchGroup TG = new BranchGroup();
		TG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		TG.setCapability(BranchGroup.ALLOW_DETACH);

		sModel.setShowTexture(!m_SurfaceButton.isSelected());
		sModel.setFill(!m_WireframeButton.isSelected());
		sModel.setColor(Color.BLACK);

		Shape3D sShape = sModel.getShape3D();

		if (sModel instanceof ImportModel) {
			importModel = (ImportModel) sModel;
			// An imported model's triangle count is taken from the shape built above. The shape is
			// rebuilt if a stored cut is decoded and applied.
			int numTriangles = importModel.getDisabledTriangleArray().length;

			byte[] disabledTriangles = null;
			try {
				disabledTriangles = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(ci, 300);

				if (disabledTriangles != null) {

					boolean[] disabledTriangleArray = ProFaceImageReader.getDisabledTriangleArray(numTriangles,
							disabledTriangles);

					if (disabledTriangleArray != null) {
						importModel.setDisabledTriangleArray(disabledTriangleArray);
						// rebuild the shape with the disabled triangles applied
						sShape = sModel.getShape3D();
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				RxLogWriter
						.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - "
								+ e.getMessage(), true);
			}

		}

		// Extra scans are marked dark gray; only the main scan is gray.
		ControllableShape3D box = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, sShape,
				sModel.getName(), Color.DARK_GRAY, sModel instanceof ImportModel);

		box.setComment(ci.getStringAttrib(CImage.AT_IMAGE_COMMENTS));

		if (!isNew) {
			box.setUserData(profaceImage);
		} else {
			box.setUserData(importModel);
		}

		box.setSkipControlVolume(true);

		boolean visibility = true;

		if (sModel.getSurfaceParams() != null) {
			visibility = (sModel.getSurfaceParams().getVisible() == 0) ? true : false;
			if (!visibility) {
				box.setVisible(false);
			}
		}

		if (!isNew) {
			int contrast = 0;
			int brightness = 0;
			int sharpen = 0;

			if (ci.getIntAttrib(CImage.AT_CONTRAST) != -1)
				contrast = ci.getIntAttrib(CImage.AT_CONTRAST);
			if (ci.getIntAttrib(CImage.AT_BRIGHTNESS) != -1)
				brightness = ci.getIntAttrib(CImage.AT_BRIGHTNESS);
			if (ci.getIntAttrib(CImage.AT_SHARPNESS) != -1)
				sharpen = ci.getIntAttrib(CImage.AT_SHARPNESS);

			// A textured appearance is put on the shape and m_ImageChanged is set, so the next
			// adjustment builds a new control.
			Appearance attributes = sModel.getAppearance();

			// if appearance got attributes (texture), set them.
			if (attributes != null && (box.getShape() != null) && sModel.getTextureSupport()) {
				box.getShape().setAppearance(attributes);
				m_ImageChanged = true;
			}

		}

		createOBTreeLeafPanel(box, sModel.getName(), Color.GRAY, visibility, box.getComment());

		// The params pose becomes the shape transform; with null params the transform is left
		// unchanged.
		if (sp != null) {
			Transform3D tf3d = new Transform3D();
			tf3d.setEuler(new Vector3d(sp.getRotX(), sp.getRotY(), sp.getRotZ()));
			tf3d.setTranslation(new Vector3d(sp.getX(), sp.getY(), sp.getZ()));
			box.setTransform(tf3d);
		}

		TG.addChild(box);
		TG.compile();
		// The group is compiled and then appended to the root.
		m_RootTG.addChild(TG);

		if (m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}

	/**
	 * Creates a branch group holding the given model as a controllable shape
	 * 
	 * @param name
	 * @param element
	 * @param tf3d
	 * @return the compiled branch group
	 */
	private BranchGroup addObjectToView(String name, SurfaceModel element, Transform3D tf3d) {

		// Like addCImage for a model already in memory: nothing is fetched from the server, no
		// comment is shown, and the caller attaches the returned group.
		boolean rendering = element instanceof ImportModel;

		BranchGroup TG = new BranchGroup();
		TG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		TG.setCapability(BranchGroup.ALLOW_DETACH);

		element.setShowTexture(!m_SurfaceButton.isSelected());
		element.setFill(!m_WireframeButton.isSelected());

		ControllableShape3D box = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp,
				element.getShape3D(), name, Color.DARK_GRAY, rendering);

		box.setUserData(element);

		box.setSkipControlVolume(true);

		if (tf3d != null) {
			box.setTransform(tf3d);
		}

		boolean visibility = true;
		if (element.getSurfaceParams() != null) {
			visibility = (element.getSurfaceParams().getVisible() == 0) ? true : false;
			if (!visibility) {
				box.setVisible(false);
			}
		}

		createOBTreeLeafPanel(box, name, Color.GRAY, visibility, null);

		TG.addChild(box);
		TG.compile();
		return TG;
	}
    	
    /**
     * Load ProFace and CBVT phantom models and start overlay calibration (ProFace only)
     * @return true if the calibration was started
     */
    public boolean loadProFaceCalibrationModelsAndAutocalibrate()
    {
        // Keeps only the current scan, loads the two phantom models next to it, and starts a
        // thread. That thread saves a rendering snapshot, poses the scans and runs the overlay
        // calibrator. It returns false only if loading fails.
        try
        {
            
            m_RendererPanel.panTiltZoom(Math.PI/2, 0, 1);
            m_RendererPanel.setThreshold(200, false);
            
            // Calibration fitting uses 100 overlap and 500 iterations.
            m_FittingSettingsDlg.setOverlap(100);
            m_FittingSettingsDlg.setMaxIterations(500);
            
           
            m_RendererPanel.m_RayTracingPanel.paint(null);
            
            LinkedList<ControllableShape3D> list = new LinkedList<ControllableShape3D>();
            list.clear();
            ControllableShape3D.recurseAllControlledShapes(m_Scene,list);
            // Every shape except the current one is marked with status 3, loses its user data and
            // is detached.
            for(ControllableShape3D shape3d : list)
            {
                if( !((m_Canvas != null) && ( m_Canvas.getCurrentCS()!=null) &&  m_Canvas.getCurrentCS().equals(shape3d)) )
                {
                    SurfaceModel sModel;
                    sModel = (SurfaceModel)shape3d.getUserData();
                    if(sModel!=null)
                    {
                        SurfaceParams sParams = sModel.getSurfaceParams();
                        if(sParams!=null)
                            sParams.setStatus(3);
                    }
                    if(shape3d == null) continue;
                    shape3d.setUserData(null);

                    //at least following code removes scan! :S
                    java.awt.Graphics2D g2 = null;
                    BranchGroup stlObjectBG = null;
                    try
                    {
                    	stlObjectBG = (BranchGroup)shape3d.getParent();
                        Group parent = ((Group)stlObjectBG.getParent());
                        parent.removeChild(stlObjectBG);
                    }
                    catch(Exception e) {}
                    stlObjectBG=null;
                    shape3d = null;
                    g2 = null;
                }
            }
            
            list=null;
            
            /*create phantom calibration models*/
            SurfaceModel sModelPF, sModelCT;
            
            // bUseCBVTCS is false here, so the phantoms are read from the two .pro files.
            boolean bUseCBVTCS = false; //true: CAD models (STL + XYZ point cloud), false: ProFace models
            if(bUseCBVTCS){
	            //Load ProFace calibration object from server     
	            byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
	            
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
	            
	            //Point cloud models
	            byte[] barrPF3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
	            byte[] barrCT3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
	            
	            if(barrPF3D == null || barrCT3D == null || barrPF3DXYZ == null || barrCT3DXYZ == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (CAD)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            
	            //Phantom color
	            sModelPF = new ProFaceSurfaceCalObject(barrPF3D, barrPF3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	            
	            sModelCT = new ProFaceXRayCalObject(barrCT3D, barrCT3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	    	}
	    	else{
	    		byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");
	            
	            if(barrPF3D == null || barrCT3D == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (ProFace)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            ProFaceImageReader pfirPF = new ProFaceImageReader(barrPF3D);
	            sModelPF = pfirPF.getProFaceImage();
	            
	            ProFaceImageReader pfirCT = new ProFaceImageReader(barrCT3D);
	            sModelCT = pfirCT.getProFaceImage();
	    	}
            
            // The calibration types let checkForCalibrationObjects recognise the phantoms after
            // fitting.
            sModelPF.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
            sModelPF.setSurfaceParams(new SurfaceParams());
            
            sModelCT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
            sModelCT.setSurfaceParams(new SurfaceParams());
            //Default transforms
            Transform3D transPF = new Transform3D();
            Transform3D transCBVT = new Transform3D();
            // Both phantoms start at the identity pose.
            BranchGroup bgPF = addObjectToView("Phantom (ProFace)", sModelPF, transPF);
            BranchGroup bgCT = addObjectToView("Phantom (CBVT)", sModelCT, transCBVT);
            
            m_RootTG.addChild(bgPF);
            m_RootTG.addChild(bgCT);
                        
            
            Thread t = new Thread("CalibrationThread")
                    {
                        ControllableShape3D csPFScan = null;
                        ControllableShape3D csPFPhantom = null;
                        ControllableShape3D csCTScan = null;
                        ControllableShape3D csCTPhantom = null;
                        
                        public void run()
                        {
                            //first save a screen snapshot of visible objects
                            try
                            {
                                // invokeAndWait runs the snapshot on the event thread and waits
                                // for it, so the snapshot shape exists before the count below.
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {onSaveRenderingSnapshot();
                                    	
                                    	if(m_OBTree!=null && m_OBTree.isVisible())
                                    		SwingUtilities.invokeLater(m_OBTreeUpdater);
                                    }
                                });
                            } 
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            
                            int nCSCount = 0;
                            
                            LinkedList<ControllableShape3D> lstCS = new LinkedList<ControllableShape3D>();
                            lstCS.clear();
                            ControllableShape3D.recurseAllControlledShapes(m_Scene,lstCS);
                            // The first four shapes in traversal order are taken as ProFace scan,
                            // ProFace phantom, CBVT phantom and CBVT scan. Any count other than
                            // four stops with a message.
                            for(ControllableShape3D cs: lstCS)
                            {
                                if( ++nCSCount == 1 ) csPFScan = cs;
                                if( nCSCount == 2 ) csPFPhantom = cs;
                                if( nCSCount == 3 ) csCTPhantom = cs;
                                if( nCSCount == 4 ) csCTScan = cs;
                            }
                            
                            if(nCSCount != 4)
                            {
                                JOptionPane.showMessageDialog(
                                        m_DialogOwner,"ProFace scan image is missing!", 
                                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            
                            //Dynamic scans to their new locations
                            
                            //First the ProFace scan
                            Transform3D pfStart = new Transform3D();
                            // Fixed starting poses are applied: the ProFace scan is rotated 3.14
                            // rad about Z and translated, the CBVT scan only translated.
                            Vector3d translatePFphantomStart = new Vector3d();
                            Vector3d rotatePFphantomStart = new Vector3d();
                            
                            //set initial translation
                            translatePFphantomStart.x = -1.0905222990268064;
                            translatePFphantomStart.y = -2.6248544649809156;
                            translatePFphantomStart.z = -16.794473075847744;
                            //set initial rotations
                            rotatePFphantomStart.x = 0d;        rotatePFphantomStart.y = 0d;
                            rotatePFphantomStart.z = 3.14;
                            
                            pfStart.setEuler(rotatePFphantomStart);
                            pfStart.setTranslation(translatePFphantomStart);
                            Matrix4d m = new Matrix4d();
                            pfStart.get(m);
                            csPFScan.setMatrix(m);
                                                        
                            //set initial CT scan location
                            Transform3D ctStart = new Transform3D();
                            Vector3d translateCTan = new Vector3d();
                            Vector3d rotateCTan = new Vector3d();
                            
                            translateCTan.x =-3.310827491450329;
                            translateCTan.y =0.14204336766767717;
                            translateCTan.z =-5.100057861651258;
                            
                            rotateCTan.x = 0d;        rotateCTan.y = 0d;        rotateCTan.z =0d;
                                        
                            //set initial scan transformation
                            ctStart.setEuler(rotateCTan);
                            ctStart.setTranslation(translateCTan);
                            m = new Matrix4d();
                            ctStart.get(m);
                            csCTScan.setMatrix(m);
                            
                            //Start the calibration process in a background thread so that AWT is not blocked
                            new Thread()
                            {
                                public void run()
                                {
                                    // m_calibrating suppresses tree repaints until the calibrator
                                    // finishes and the renderer view is turned back.
                                    m_calibrating = true;

                                    pfOLCalibrator.calibrateOverlay(csPFScan, csPFPhantom, csCTScan, csCTPhantom);
                                    
                                    m_RendererPanel.panTiltZoom(-Math.PI/2, 0, 3);

                                    m_calibrating = false;
                                }
                            }.start();
                            
                        }//run

                    };
            
            
            if(m_OBTree!=null && m_OBTree.isVisible())
            	SwingUtilities.invokeLater(m_OBTreeUpdater);
            
            t.start();
            
            
            
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("SurfaceScanUI:" + "loadProFaceCalibrationModelsAndAutocalibrate() - Failed to load ProFace calibration models - " + e.getMessage(), true);
            e.printStackTrace();
            m_calibrating = false;
            
           
            
            JOptionPane.showMessageDialog(
                    m_DialogOwner, "Failed to load ProFace calibration models - " + e.getMessage(), 
                    ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Like the autocalibration loader, but it only loads and places the phantoms. The snapshot
     * thread is started without waiting for it.
     */
    public boolean loadProFaceCalibrationModels()
    {
        try
        {
            
            m_RendererPanel.panTiltZoom(Math.PI/2, 0, 1);
            m_RendererPanel.setThreshold(200, false);
            
           
            
            LinkedList<ControllableShape3D> list = new LinkedList<ControllableShape3D>();
            list.clear();
            ControllableShape3D.recurseAllControlledShapes(m_Scene,list);
            for(ControllableShape3D shape3d : list)
            {
                if( !((m_Canvas != null) && ( m_Canvas.getCurrentCS()!=null) &&  m_Canvas.getCurrentCS().equals(shape3d)) )
                {
                    SurfaceModel sModel;
                    sModel = (SurfaceModel)shape3d.getUserData();
                    if(sModel!=null)
                    {
                        SurfaceParams sParams = sModel.getSurfaceParams();
                        if(sParams!=null)
                            sParams.setStatus(3);
                    }
                    if(shape3d == null) continue;
                    shape3d.setUserData(null);

                    //at least following code removes scan! :S
                    java.awt.Graphics2D g2 = null;
                    BranchGroup stlObjectBG = null;
                    try
                    {
                        stlObjectBG = (BranchGroup)shape3d.getParent();
                        Group parent = ((Group)stlObjectBG.getParent());
                        parent.removeChild(stlObjectBG);
                    }
                    catch(Exception e) {}
                    stlObjectBG=null;
                    shape3d = null;
                    g2 = null;
                }
            }
            Thread t = new Thread("SnapshotThread")
            	{
                public void run()
                {
                   
                    //first save a screen snapshot of visible objects
                    try
                    {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                onSaveRenderingSnapshot();
                                if(m_OBTree!=null && m_OBTree.isVisible())
                	            	SwingUtilities.invokeLater(m_OBTreeUpdater);
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }                    
                }
            	};
           t.start();
           t=null;
            list=null;
            
            /*create phantom calibration models*/
            SurfaceModel sModelPF, sModelCT;
            
            boolean bUseCBVTCS = false; //true: CAD models (STL + XYZ point cloud), false: ProFace models
            if(bUseCBVTCS){
	            //Load ProFace calibration object from server     
	            byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
	            
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
	            
	            //Point cloud models
	            byte[] barrPF3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
	            byte[] barrCT3DXYZ = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
	            
	            if(barrPF3D == null || barrCT3D == null || barrPF3DXYZ == null || barrCT3DXYZ == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (CAD)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            
	            //Phantom color
	            sModelPF = new ProFaceSurfaceCalObject(barrPF3D, barrPF3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	            
	            sModelCT = new ProFaceXRayCalObject(barrCT3D, barrCT3DXYZ, new Color(0.2f, 0.2f, 0.2f));
	        }
	        else{
	            byte[] barrPF3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
	            //Load CBVT calibration object from server 
	            byte[] barrCT3D = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");
	            
	            if(barrPF3D == null || barrCT3D == null )
	            {
	                JOptionPane.showMessageDialog(
	                        m_DialogOwner, "Could not load calibration models (ProFace)", 
	                        ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
	                return false;
	            }
	            ProFaceImageReader pfirPF = new ProFaceImageReader(barrPF3D);
	            sModelPF = pfirPF.getProFaceImage();
	            
	            ProFaceImageReader pfirCT = new ProFaceImageReader(barrCT3D);
	            sModelCT = pfirCT.getProFaceImage();
	        }
            
            sModelPF.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
            sModelPF.setSurfaceParams(new SurfaceParams());
            
            sModelCT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
            sModelCT.setSurfaceParams(new SurfaceParams());
            
            //Default transforms
            Transform3D transPF = new Transform3D();
            // The CBVT phantom is rotated π about Z and then given translation (125,0,0). Example:
            // the point (1,0,0) ends at (124,0,0).
            transPF.setTranslation(new Vector3d(0, 0, 0));
            Transform3D transCBVT = new Transform3D();
        	
            Transform3D fliptrans = new Transform3D();
            fliptrans.rotZ(Math.PI);
        	transCBVT.mul(fliptrans);
            transCBVT.setTranslation(new Vector3d(125,0,0));
            
            /*New reset locations for CAD models*/
            Matrix4d pfResetTransform = new Matrix4d();
            transPF.get(pfResetTransform);
            Matrix4d ctResetTransform = new Matrix4d();
            transCBVT.get(ctResetTransform);
            
            // The start poses become the phantoms' reset offsets, so reset offset returns them
            // here.
            sModelPF.setResetOffset(pfResetTransform);
            sModelCT.setResetOffset(ctResetTransform);
            /*New reset locations for CAD models end*/
            
                        
            
            BranchGroup bgPF = addObjectToView("Phantom (ProFace)", sModelPF, transPF);
            BranchGroup bgCT = addObjectToView("Phantom (CBVT)", sModelCT, transCBVT);
            
            m_RootTG.addChild(bgPF);
            m_RootTG.addChild(bgCT);
            
            if(m_OBTree!=null && m_OBTree.isVisible())
            	SwingUtilities.invokeLater(m_OBTreeUpdater);
            
            
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("SurfaceScanUI:" + "loadProFaceCalibrationModels() - Failed to load ProFace calibration models - " + e.getMessage(), true);
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Needs all four calibration shapes. It derives the ProFace-in-CBVT transform, subtracts the
     * model's target differences from its translation, and saves it with the serial number.
     */
    public boolean saveProFaceCalibration(NorreVia api)
    {
        if( m_CALIB_ProFaceCS != null && m_CALIB_STLProFaceCS != null && m_CALIB_CBVTCS != null && m_CALIB_STLCBVTCS != null )
        {
            Matrix4d mRel = getProFaceInCBVTTransform( m_CALIB_ProFaceCS.getMatrix(), 
                    m_CALIB_STLProFaceCS.getMatrix(), 
                    m_CALIB_CBVTCS.getMatrix(), 
                    m_CALIB_STLCBVTCS.getMatrix());
            
            String sSerial = "";
            if(m_CALIB_ProFaceCS.getUserData() != null &&
                    m_CALIB_ProFaceCS.getUserData() instanceof ProFaceImage)
            {                
                ProFaceImage pfImage = (ProFaceImage)m_CALIB_ProFaceCS.getUserData();
                
                
                sSerial = pfImage.getSerialNumber();
                
                //Calculate the XYZ angles
                Vector3d rot = MatrixOp.getEulerAngles(mRel);
                
                //Target positions relative to ProFace models initial position
                double rX = pfImage.getTargetX() - pfImage.getXRayTargetX();
                // Target offsets are subtracted per axis. Example: targets 5 and 3 on X give rX =
                // 2, so the saved X is m03 - 2.
                double rY = pfImage.getTargetY() - pfImage.getXRayTargetY();
                double rZ = pfImage.getTargetZ() - pfImage.getXRayTargetZ();
                
                if (api.saveProFaceOverlayCalibration(m_Img3DModule.m_CLocalSettings.getStringVal(1),
                        m_Img3DModule.m_CLocalSettings.getIntVal(1),
                        sSerial, 
                        mRel.m03-rX, mRel.m13-rY, mRel.m23-rZ, 
                        rot.x, rot.y, rot.z))
                    JOptionPane.showMessageDialog(
                            m_DialogOwner, "Calibration values saved succesfully.", "Calibration",
                            JOptionPane.INFORMATION_MESSAGE);
                else
                    JOptionPane.showMessageDialog(
                            m_DialogOwner, "Failed to save calibration values.", "Calibration",
                            JOptionPane.INFORMATION_MESSAGE);
            }
            
            System.out.println(mRel);
        }
        else if(m_CALIB_ProFaceCS == null || m_CALIB_STLProFaceCS == null)
        {
            JOptionPane.showMessageDialog(
                    m_DialogOwner, "ProFace/CAD calibration is not done. Please fit models.", "Calibration",
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        else if(m_CALIB_CBVTCS == null || m_CALIB_STLCBVTCS == null)
        {
            JOptionPane.showMessageDialog(
                    m_DialogOwner, "CBVT/CAD calibration is not done. Please fit models.", "Calibration",
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /******************************************************************************************
     ProFace specific features <-
    ******************************************************************************************/
    
  /**
   * Returns the current image, either from the image controller
   * Or if there is no image available there (ProFace/CBVT overlay), then fetch it from m_CurrentScan
   */
  public CImage getCurrentImage()
  {
      // Falls back to the main scan when the controller has no image.
      CImage img;
      img = m_ImageController.getCImage();
      if(img == null && m_CurrentScan != null)
          img = m_CurrentScan;
      return img;
  }
  
  /** Adapts UI to current size selected in the Img3D. */
  public void setSizes() {
      // Applies the module's maximum size to this panel and to the FiFo height limit.
      Dimension maxSize = m_Img3DModule.getMaxSize();
      int height = maxSize.height;
      
      if(m_PanelFiFo != null) {
          m_PanelFiFo.setMaxSize(height);
          updateObjectBrowserSize();
      }
      setSize(maxSize);
      setPreferredSize(maxSize);
      setMinimumSize(maxSize);
      setMaximumSize(maxSize);
      revalidate();
  }
    
    /**
     * set UI component visible
     */
    protected void setImageVisible(){
    	// Opens the default panels, creates overlay elements if there are none yet, and updates
    	// the object browser group.
    	openDefaultPanels();
    	if(m_ImageController.imageAvailable()) {
    		if(m_ImageController.getProfaceElements()==null || m_ImageController.getProfaceElements().size()==0)
    			m_ImageController.createProfaceElements();
    		m_ProfaceObjGrp.updateProfaces(m_ImageController.getProfaceElements());
    	}
    	
    	if(!m_ImageController.imageAvailable(0))
    		clearObjectBrowserGroups();
    	
    	updateObjectBrowserSize();
    }
    
    @Override
    public void setDefaultEditState() {}
    
    @Override
    public void updateViews() {}
    
    @Override
    public void resetView()
    {
        
        // Only the current main shape is reset. Subtype 111 scans get a fixed camera and their
        // reset offset pose; others just reset the camera.
        LinkedList<ControllableShape3D> list = new LinkedList<ControllableShape3D>();
        
        ControllableShape3D.recurseAllControlledShapes(m_Scene,list);
        for(ControllableShape3D shape3d : list)
        {
            if(shape3d!=null && (shape3d.getUserData() != null)&& (shape3d.getUserData() instanceof SurfaceModel) )
            {
                SurfaceModel sModel = (SurfaceModel)shape3d.getUserData();                                
                if(shape3d == m_Canvas.getCurrentCS())
                {
                    //Reset also view point if current shape is scan image
                    if(m_CurrentScan.getImageSubType() == 111)
                    {
                        if( m_Canvas != null )
                            m_Canvas.setCameraPos(180,-90,400,60, m_Canvas.m_Zoom, 0, 0, 0);
                    }
                    else
                    {
                        if( m_Canvas != null )
                            m_Canvas.resetCamera();
                    }

                    if(sModel.getSurfaceParams() != null && m_CurrentScan.getImageSubType() == 111)
                    {
                    	SurfaceParams p = sModel.getSurfaceParams();
                		Matrix4d m = sModel.getResetOffset();
                		Vector3d rot = new Vector3d();
                		MatrixOp.getEulerAngles(m, rot);
                		//Apply the reset offsets to get correct placement.
                		p.setX(m.m03); p.setY(m.m13); p.setZ(m.m23);
                		p.setRotX(rot.x); p.setRotY(rot.y); p.setRotZ(rot.z);
                		Transform3D trans = new Transform3D();
                		trans.setEuler(new Vector3d(p.getRotX(), p.getRotY(), p.getRotZ()));
                		trans.setTranslation(new Vector3d(p.getX(), p.getY(), p.getZ()));
                		shape3d.setTransform(trans);
                    }
                    

                    
                }

            }
           
            
        }
    }

	
	/**
	 * Builds menu items from saved views. Type 4 names split on ':' form TA, left or right groups.
	 * Type 1 names form the user group only when tagged with this UI's key. Items delete the view
	 * when addRemove is true and apply it otherwise.
	 */
	public void setViews(LinkedList<CView3d> viewList, JPopupMenu theMenu, boolean addRemove)
	{
		JRadioButtonMenuItem 	btn;
		String 					btnName = null;
		String 					tmpName;
		Hashtable 				menuItems = new Hashtable();
		Vector 					vect = null;
		String 					groupName = null;
		boolean 				viewAttr = false;
		
		for (final CView3d view : viewList)
		{
			viewAttr = false;
			
			// Example: "A:TA:3" becomes "A <axial label>: 3", and "A:5L:2" becomes "A Left: 2". A
			// name whose middle part is none of these is skipped.
			if (view.getViewType() == 4)
			{
				String[] tokens = view.getViewName().split(":");
				
				tmpName = tokens[1];
				
				if (tmpName.equals("TA"))
				{
					groupName = "TA";
					
					btnName = tokens[0] + " " + ResImg3D.L_AXIAL + ": " + tokens[2];
					
					viewAttr = true;
				}
				else if (tmpName.endsWith("L"))
				{
					groupName = "L";
					
					btnName = tokens[0] + " Left: " + tokens[2];
					
					viewAttr = true;
				}
				else if (tmpName.endsWith("R"))
				{
					groupName = "R";
					
					btnName = tokens[0] + " Right: " + tokens[2];
					
					viewAttr = true;
				}
			}
			else if (view.getViewType() == 1)
			{
				// Example: "Front:S" becomes "Front" because "S" is this UI's key; untagged names
				// are skipped.
				groupName = "user";
				
				String[] tokens = view.getViewName().split(":");
				
				if (tokens.length > 1)
				{
					if (tokens[1].equals(getUIKey()))
					{
						btnName = tokens[0];
						
						viewAttr = true;
					}
				}
			}
			
			if (viewAttr == false)
				continue;
			
			if (addRemove)
			{
				AbstractAction actionDeleteView = new AbstractAction(btnName)
				{
					public void actionPerformed(ActionEvent evt)
					{
						deleteView(view);
					}
				};
				
				btn = new JRadioButtonMenuItem(actionDeleteView);
			}
			else
			{
				AbstractAction actionSetView = new AbstractAction(btnName)
				{
					public void actionPerformed(ActionEvent evt)
					{
						setView(0, view, true, true);
					}
				};
				
				btn = new JRadioButtonMenuItem(actionSetView);
			}

			if (groupName != null)
			{
				if (!menuItems.containsKey(groupName))
				{
					vect = new Vector();
					
					menuItems.put(groupName, vect);
				}
				else
					vect = (Vector) menuItems.get(groupName);

				vect.add(btn);
			}
		}
		
		// Groups are added in the order user, TA, R, L, with a separator only between groups that
		// have items.
		boolean separator = true;
		
		groupName = "user";
		
		if (menuItems.containsKey(groupName))
		{
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}
		
		groupName = "TA";
		
		if (menuItems.containsKey(groupName))
		{
			if (!separator)
				theMenu.addSeparator();
			
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}

		groupName = "R";
		
		if (menuItems.containsKey(groupName))
		{
			if (!separator)
				theMenu.addSeparator();
			
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}
		
		groupName = "L";
		
		if (menuItems.containsKey(groupName))
		{
			if (!separator)
				theMenu.addSeparator();
			
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}		
	}
	
	public void onMeasureMode(boolean activated, int cubeID)
	{
	}
	
	/**
	 * Removes the named view from cube 0 and refreshes the views for type 4.
	 */
	public void deleteView(CView3d view)
	{
		m_ImageController.removeVoxelCubeView(0, view.getViewName());
		
		if (view.getViewType() == 4)
		updateViews();		
	}

	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}

	/**
	 * Deletes the view behind the current 2D model when it has one.
	 */
	public void deleteCurrentModel2D()
	{
		if (m_CurrentModel2D != null)
		{
			if (m_CurrentModel2D.viewType())
			deleteView(m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber()));	
		}
	}

	public void setGenerationState(boolean state)
	{
		
	}
	
	public LinkedList<ViewAttrib> getViewAttributes(int cubeID, boolean measure)
	{
		return null;
	}

	public void reportIntermediateResult(int iteration, double mse, Matrix4d TMatrix)
	{
		// Singular matrices are skipped. The result is multiplied by the inverse of group A's
		// geometry transform, applied to group A, and written into its params as translation and
		// Euler angles.
		if ((TMatrix!=null) && (TMatrix.determinant() != 0.0))
		{
			Transform3D tx3d = new Transform3D(TMatrix);
			
			// Total transformation
			tx3d.mulInverse(getM_GroupA().getGeometryTfx());
			
			Matrix4d matrix = new Matrix4d();
			
			tx3d.get(matrix);
			getM_GroupA().setMatrix(matrix);
			
			SurfaceModel sm = null;
			
			if ((getM_GroupA().getUserData() != null) && (getM_GroupA().getUserData() instanceof SurfaceModel))
			{
				sm = (SurfaceModel)getM_GroupA().getUserData();
			}
			
			MatrixOp.getEulerAngles(matrix, m_EulerAngles);
			
			if (sm.getSurfaceParams()!=null)
			{
				sm.getSurfaceParams().setX(matrix.m03);
				sm.getSurfaceParams().setY(matrix.m13);
				sm.getSurfaceParams().setZ(matrix.m23);
				
				sm.getSurfaceParams().setRotX(m_EulerAngles.x);
				sm.getSurfaceParams().setRotY(m_EulerAngles.y);
				sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
			}
		}

		// If cancelled, JICP is stopped, the glass pane hidden and the monitor dropped. Otherwise
		// the note shows, for example, "Iteration 7/500" and progress moves up by one.
		if (m_ProgressMonitor != null)
		{
			if (m_ProgressMonitor.isCanceled() && (m_JICP != null))
			{
				m_JICP.cancel();
				
				m_OldGlassPane.setVisible(false);
				
				m_ProgressMonitor = null;
			}
			else
			{
				m_ProgressMonitor.setNote("Iteration " + String.valueOf(iteration) + "/" + String.valueOf(m_FittingSettingsDlg.getMaxIterations()));
				
				m_Progress++;
				
				m_ProgressMonitor.setProgress(m_Progress);
			}
		}		
	}
	
	/**
	 * Applies the final matrix as the intermediate callback does, shows the MSE, and then clears
	 * the glass pane and monitor. A synchronous onFitAfterToBefore waits for that last step.
	 */
	public void reportFinalResult(int iteration, double mse, Matrix4d TMatrix)
	{
		if (m_ProgressMonitor != null)
		{
			m_ProgressMonitor.close();
		}
		
		if (TMatrix.determinant() != 0.0)
		{
			SurfaceModel sm = null;
			
			Transform3D tx3d = new Transform3D(TMatrix);
			
			// Total transformation
			tx3d.mulInverse(getM_GroupA().getGeometryTfx());
			
			Matrix4d matrix = new Matrix4d();
			
			tx3d.get(matrix);
			getM_GroupA().setMatrix(matrix);
			
			if ((getM_GroupA().getUserData() != null) && (getM_GroupA().getUserData() instanceof SurfaceModel))
			{
				sm = (SurfaceModel)getM_GroupA().getUserData();
			}
			
			MatrixOp.getEulerAngles(matrix, m_EulerAngles);
			
			if (sm.getSurfaceParams()!=null)
			{	
				sm.getSurfaceParams().setX(matrix.m03);
				sm.getSurfaceParams().setY(matrix.m13);
				sm.getSurfaceParams().setZ(matrix.m23);
				
				sm.getSurfaceParams().setRotX(m_EulerAngles.x);
				sm.getSurfaceParams().setRotY(m_EulerAngles.y);
				sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
			}
		}
		
		JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_FITTING_READY + ", " + ResImg3D.MSG_MSE + ": " + m_FitDecFormat.format(m_JICP.getMSEError()), ResImg3D.MSG_FITTING_RESULT, JOptionPane.INFORMATION_MESSAGE);
		
		m_OldGlassPane.setVisible(false);

		if (m_ProgressMonitor != null)
		{
			m_ProgressMonitor.close();
			
			m_ProgressMonitor = null;
		}		
	}
	
	public LinkedList getPopupButtonList()
	{
		return m_ButtonList;
	}
	
	public ActionController getController()
	{
		return m_Controller;
	}
	
	/**
	 * "S" tags this UI's saved views and is matched against module change keys.
	 */
	public String getUIKey()
	{
		return "S";
	}
	
	public void setView(int cubeID, CView3d view, boolean update, boolean releaseRend)
	{
	}
	
	/**
	 * Turns a canvas snapshot into a one-image 2D layer in a worker thread, after waiting for any
	 * earlier worker. The result reaches process2DImage; this method returns null.
	 */
	public LinkedList<CDecodedImage> onProfaceQuickshot(final BufferedImage bImage)
	{
		if (bImage == null)
		{
			System.out.println("SurfaceScanUI:onProfaceQuickshot:null image");
			
			return null;
		}
		
		if ((m_GeneratePrintImages != null) && (m_GeneratePrintImages.isAlive()))
		{
			try{	m_GeneratePrintImages.join();	}catch(InterruptedException ie){}
		}
		
		m_GeneratePrintImages = new Thread(new Runnable()
		{
			public void run()
			{
				m_PrintedCDimages = new LinkedList<CDecodedImage>();

				CDecodedImage 	cdImg;
				CImage 			img = new CImage(new ImageInfo(), null);
				ImageInfo 		info = new ImageInfo(img.getImageInfo());
				
				info.setImageID(0);
				// The new image is type 4, subtype 2, with the canvas snapshot scale as pixel
				// size.
				info.setImageType(4);
				info.setImageSubType(2);
				info.setPixelSize((int)m_Canvas.getScaleFor2DSnapshot());

				CImage myImg = new CImage(info, null);
				
				myImg.setAttributes(img.cloneAttributes());
				myImg.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, img.getImageInfo().getImageID());
				myImg.replaceAttribute(190, 13);
				myImg.setImageParams(img.getImageParams());
				
				cdImg = new CDecodedImage(myImg);
				cdImg.setImage(bImage);
				
				m_PrintedCDimages.add(cdImg);

				// add image in 3d module as a new layer
				m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);

				m_PrintedCDimages = null;
			}
		});

		m_GeneratePrintImages.start();

		// wait for the image generating thread to stop, at most about 9 sec
		new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The watcher checks 89 times (i = 10..98) at 100 ms, about 8.9 s, and
						// ends early once the worker is done.
						for (int i=10;i<99;i++)
						{
							Thread.sleep(100);
							
							if ((m_GeneratePrintImages == null) || (!m_GeneratePrintImages.isAlive()))
								break;
						}
					}
					catch(Exception e){}
				}
			}
		).start();
		
		return null;
	}
	
	protected ArrayList<Integer> getVisiblePanelPositions(String ID)
	{
		return null;
	}

	/**
	 * Only PROFACE_SNAPHOT events are handled here, using the canvas that sent them.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent moe)
	{
		super.actionModeChangePerformed(moe);
		
		int		eid = moe.getID();
		
		moe.on();
		
		switch(eid)
		{
			case ActionModeChangeEvent.PROFACE_SNAPHOT:
				PMCanvas3D canvas = (PMCanvas3D) moe.getSource();
				
				onProfaceQuickshot(canvas.getSnapShot());

				break;
		}
	}

	/**
	 * When this UI becomes active with rendering and an image, the renderer panel is moved into
	 * the lower-right panel with maximize controls. It is sized once on the first visit and its
	 * controls refreshed. When another module becomes active, the panel and controls are removed.
	 */
	public void moduleChangePerformed(ModuleChangeEvent moe)
	{
		int eid = moe.getID();

		moe.on();
		
		switch(eid)
		{
			case ModuleChangeEvent.MODULE_CHANGED:
				m_Controller.setDefaultEditState(getUIKey());

				m_CurrentModel2D = null;

				String moduleName = moe.getModuleKey();
				
				if (m_RendereringEnabled && m_ImageController.imageAvailable())
				{
					if (getUIKey().equals(moduleName))
					{
						m_LowerRightPanel.add(m_RendererPanel);
						
						m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
							
						m_Selected = true;
						
						m_Controller.setGenerationState(getUIKey(), true);
						
						if (m_FirstVisit)
						{
							setSizes();
							
							m_FirstVisit = false;
						}
						
						m_RendererPanel.setCanvasSize(new Dimension(300,300));
							
						updateRendButtonStates();
						
						updateRendSliderValues();
						
						m_ProfaceObjGrp.updateProfaceButtonStates();
						
						updateRenderingPlaneVisibility();

						if (m_RendThresholdSlider != null)
							m_RendThresholdSlider.requestFocus();
					}
					else
					{
						m_Selected = false;
						
						m_Controller.setGenerationState(getUIKey(), false);
							
						m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
						
						m_LowerRightPanel.remove(m_RendererPanel);					
					}
				}
				else
				{
					if (getUIKey().equals(moduleName))
					{
						if (m_FirstVisit)
						{
							m_FirstVisit = false;
						}
					}
				}
				
				break;
		}
	}
	
	/**
	 * Clearing cube 0's image drops all overlay elements and empties the browser group.
	 */
	public void imageChangePerformed(ImageChangeEvent ie) 
	{
		int id = ie.getID();
		
		if ((id == ImageChangeEvent.CLEAR_IMAGE) && (ie.getCubeId() == 0))
		{
			m_ImageController.clearProfaceElements();
			
			m_ProfaceObjGrp.updateProfaces(null);
		}
	}

	protected void updateRenderingPlaneVisibility()
	{
		m_RendererPanel.onClearAllPlanes();
		
		m_RendererPanel.update();
	}

	/**
	 * Poses the four extra cameras at pan 90, 45, -90 and -45 degrees. Each view, and the main
	 * one, is snapshotted on black with the light turned toward that camera; background and light
	 * are then restored. Panels are registered in the order 90, 45, main, -45, -90.
	 */
	protected void setPrintablePanels()
	{
		Transform3D t3d1 = m_Canvas.getCameraTfx(90, 0);
		Transform3D t3d2 = m_Canvas.getCameraTfx(45, 0);
		Transform3D t3d3 = m_Canvas.getCameraTfx(-90, 0);
		Transform3D t3d4 = m_Canvas.getCameraTfx(-45, 0);
		
		m_Camera1.getViewPlatformTransformGroup().setTransform(t3d1);
		m_Camera2.getViewPlatformTransformGroup().setTransform(t3d2);
		m_Camera3.getViewPlatformTransformGroup().setTransform(t3d3);
		m_Camera4.getViewPlatformTransformGroup().setTransform(t3d4);
		
		Point panoPoint = m_Canvas.getLocationOnScreen();
		
		Dimension panoSize = m_Canvas.getSize();
		
		m_Background.setImage(m_BlackBackground);
		
		Vector3f vec3fPanoLight1 = new Vector3f();
		
		m_Light1.getDirection(vec3fPanoLight1);
		
		// The main view is captured first, while the light still has its original direction.
		m_Canvas.generateSnapShot(m_Canvas, panoPoint, panoSize, m_Canvas.getView());
		
		Vector3f vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d1.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera1.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera1.getView());

		vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d2.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera2.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera2.getView());

		vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d3.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera3.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera3.getView());

		vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d4.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera4.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera4.getView());
		
		m_Background.setImage(m_GradientBackground);
		
		m_Light1.setDirection(vec3fPanoLight1);
		
		m_ViewSaveDlg.setActionController(m_Controller);
		
		if (m_RendererPanel != null)
		{
			IPrintablePanel [] grpArr = new IPrintablePanel[1];
			
			grpArr[0] = m_Camera1.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);

			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Camera2.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
			
			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Canvas;
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
			
			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Camera4.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
			
			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Camera3.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
		}
		
		m_ViewSaveDlg.setupDialog();	
	}
	
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}

	/**
	 * Only X and Z are accepted and both return null; Y or any other value throws.
	 */
	public SlicePanel getPanel(Object dir)
	{
		if (dir == CubeOrientation.DIR_X)
			return null;
		else
		if (dir == CubeOrientation.DIR_Z)
			return null;
		
		throw new IllegalArgumentException();
	}
	
	/**
	 * Every valid direction (X, Y, Z) returns slice 0; other values throw.
	 */
	public int getSlice(Object dir)
	{
		if (dir == CubeOrientation.DIR_X)
			return 0;
		else
		if (dir == CubeOrientation.DIR_Y)
			return 0;
		else
		if (dir == CubeOrientation.DIR_Z)
			return 0;
		
		throw new IllegalArgumentException();
	}

	public int getHelpCode()
	{
		return 0;
	}

	public void setM_GroupA(ControllableShape3D m_GroupA)
	{
		this.m_GroupA = m_GroupA;
	}

	public ControllableShape3D getM_GroupA()
	{
		return m_GroupA;
	}

	public void setM_GroupB(ControllableShape3D m_GroupB)
	{
		this.m_GroupB = m_GroupB;
	}

	public ControllableShape3D getM_GroupB()
	{
		return m_GroupB;
	}

	/**
	 * Writes the matrix pose into a copy of overlay 1 and stores it through the imaging proxy. If
	 * storing fails, the renderer is still given the local copy.
	 */
	public void saveOverlayOffset(Matrix4d tfx)
	{
		Overlay activeOverlay = m_ImageController.getOverlay(1);
		
		if (activeOverlay != null)
		{
			Vector3d eAngles = new Vector3d();
			
			MatrixOp.getEulerAngles(tfx, eAngles);
			
			Overlay tempOverlay = new Overlay(activeOverlay);
			
			tempOverlay.setX(tfx.m03);
			tempOverlay.setY(tfx.m13);
			tempOverlay.setZ(tfx.m23);
			
			tempOverlay.setRotX(eAngles.x);
			tempOverlay.setRotY(eAngles.y);
			tempOverlay.setRotZ(eAngles.z);
			
			try
			{
				tempOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(activeOverlay, tempOverlay);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);

				String detail = ex.getMessage();
				
				RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + String.valueOf(activeOverlay.getOverlayID()) + ") - " + detail , true);
			}
			
			if (m_RendererPanel != null)
			{
				m_RendererPanel.updateOverlay(tempOverlay, true);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
		}
	}

    /**	Specifies type of image FITting.*/
    public enum FITGroup {
        /** Image is not FITted.*/
        NONE,
        /** Image is FITted to image model A.*/
        A,
        /** Image is FITted to image model B.*/
        B}

    /**
     * Keeps a tree row in step with its shape: a gray border when selected, slider enabling for
     * the selected model, coordinate system in move mode, and the checkbox following visibility.
     */
    private class CSListener implements CSSelectionListener, CSVisibilityListener {

        JPanel m_Panel;
        JLabel m_Label;
        JCheckBox m_ChkBox;
        Border	m_NotSelectedBorder;
        Border	m_SelectedBorder;

        public CSListener(JPanel panel, JLabel label, JCheckBox chkbox) {
            this.m_Panel = panel;
            this.m_Label = label;
            this.m_ChkBox = chkbox;
            this.m_NotSelectedBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
            this.m_SelectedBorder = BorderFactory.createLineBorder(Color.GRAY);
            this.m_Panel.setBorder(this.m_NotSelectedBorder);
        }

        /**
         * Interface for CSSelectionListener
         */
        public void selectionChanged(boolean selected) {
                        
            if (selected)
                this.m_Panel.setBorder(this.m_SelectedBorder);
            else
                this.m_Panel.setBorder(this.m_NotSelectedBorder);

            // If only one selected shape set it to be displayed in SliderUI
            ControllableShape3D selectedShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);

            // In move mode, the coordinate system shows only while this shape is selected and its
            // checkbox is ticked.
            if (selectedShape != null && selectedShape.getUserData() !=null) {

                if (selectedShape.getUserData() instanceof SurfaceModel) {

                    SurfaceModel img3d = (SurfaceModel) selectedShape.getUserData();
                    setSliders(img3d.getSurfaceParams().getImageID());

                    if (m_MoveButton.isSelected()) {
                        if (selected && this.m_ChkBox.isSelected())
                            ControllableShape3D.setShowCoordSys(true);
                        else
                            ControllableShape3D.setShowCoordSys(false);
                    }
                }
            }
            
            if (m_calibrating==false)
            	m_OBTree.updateUI();

        }

        /**
         * Interface for CSVisibilityListener
         */
        public void visibilityChanged(boolean show) {

            this.m_ChkBox.setSelected(show);
            if (m_calibrating==false)
            	m_OBTree.updateUI();
        }
        
        public void overlaySelectionChanged(boolean fitted) {
            if (m_calibrating==false)
            	m_OBTree.updateUI();
        }
        
    }

    /**
     * Draws each shape as its attached row panel and the root as the header panel.
     */
    class CheckRenderer implements javax.swing.tree.TreeCellRenderer {

        public CheckRenderer() {
        }

        public java.awt.Component getTreeCellRendererComponent(javax.swing.JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            if (value instanceof ControllableShape3D) {

                return (JPanel) ((ControllableShape3D) value).getAttachedObject();
            } else {
                return m_ChkBoxPanel;
            }
        }
    }

    /**
     * Returns the same row panel as the renderer, so the checkbox and label inside it receive
     * clicks.
     */
    class CheckEditor implements javax.swing.tree.TreeCellEditor {

        public CheckEditor() {
        }

        public java.awt.Component getTreeCellEditorComponent(javax.swing.JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

            if (value instanceof ControllableShape3D) {

                return (JPanel) ((ControllableShape3D) value).getAttachedObject();
            } else {
                return m_ChkBoxPanel;
            }
        }

        public Object getCellEditorValue() {
            return this;
        }

        public void addCellEditorListener(javax.swing.event.CellEditorListener l) {
        }

        public void removeCellEditorListener(javax.swing.event.CellEditorListener l) {
        }

        public void cancelCellEditing() {
        }

        public boolean stopCellEditing() {
            return true;
        }

        /**
         * Editing starts on a single click or without an event, so one click reaches the row's
         * controls.
         */
        public boolean isCellEditable(EventObject event) {
            if (event == null) {
                return true;
            }
            if (event instanceof MouseEvent && ((MouseEvent) event).getClickCount() == 1) {
                return true;
            }

            return false;
        }

        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }
    }

    /**
     * A class to represent the root of the object browser tree
     */
    private class RootNode implements TreeNode {

        /**
         * The list is cleared and refilled from the scene on every call.
         */
        LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

        public Enumeration children() {
            this.m_CSList.clear();
            return (Enumeration) Collections.enumeration(ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList));
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public TreeNode getChildAt(int childIndex) {

            this.m_CSList.clear();
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

            if (resultList != null && resultList.size() > 0) {
                return (TreeNode) resultList.get(childIndex);
            } else {
                return null;
            }

        }

        public int getChildCount() {
            this.m_CSList.clear();
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

            if (resultList != null) {
                return resultList.size();
            } else {
                return 0;
            }
        }

        /**
         * Returns the list size when the node is not a child.
         */
        public int getIndex(TreeNode node) {

            int count = 0;
            this.m_CSList.clear();
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

            if (resultList != null) {
                Iterator<ControllableShape3D> iter = resultList.iterator();
                while (iter.hasNext()) {
                    ControllableShape3D cs3D = iter.next();
                    if (cs3D.equals(node)) {
                        return count;
                    }
                    count++;
                }
            }
            return count;
        }

        public TreeNode getParent() {
            return null;
        }

        public boolean isLeaf() {
            return false;
        }

        public String toString() {
            return " " + ResImg3D.L_IMAGES.toUpperCase();
        }
    }

    /**
     * Children are recomputed from m_Scene on every query. Listener registration does nothing, so
     * the tree gets no model events and is refreshed only by updateUI from m_OBTreeUpdater and
     * CSListener. m_ROOT is set in its field initializer, before createGUI builds this model.
     */
    public class ObjectBrowserModel extends DefaultTreeModel {

        LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

        public ObjectBrowserModel() {
            super(m_ROOT);
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#addTreeModelListener()
         */
        @Override
        public void addTreeModelListener(javax.swing.event.TreeModelListener l) {
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getChild()
         */
        @Override
        public Object getChild(Object parent, int index) {

            // Only the root has children. A shape is a leaf, and getChild returns null for any
            // other parent.
            if (parent.equals(m_ROOT)) {
                this.m_CSList.clear();
                LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
                if (resultList != null && resultList.size() > 0) {
                    return resultList.get(index);
                } else {
                    return null;
                }
            } else {
                return null;
            }

        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getChildCount()
         */
        @Override
        public int getChildCount(Object parent) {
            if (parent.equals(m_ROOT)) {
                this.m_CSList.clear();
                LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);

                return resultList.size();
            } else {
                return 0;
            }
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getIndexOfChild()
         */
        @Override
        public int getIndexOfChild(Object parent, Object child) {
            // Returns 0 when the child is not found.
            this.m_CSList.clear();

            int count = 0;
            LinkedList<ControllableShape3D> resultList = ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
            if (resultList != null && resultList.size() > 0) {
                for (Iterator<ControllableShape3D> iter = resultList.iterator(); iter.hasNext();) {
                    ControllableShape3D shape = iter.next();
                    if (shape.equals(child)) {
                        return count;
                    }
                    count++;
                }
            }
            return 0;
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#getRoot()
         */
        @Override
        public Object getRoot() {
            return m_ROOT;
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#isLeaf()
         */
        @Override
        public boolean isLeaf(Object node) {
            // Images are leaves of root
            if (node instanceof ControllableShape3D) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#removeTreeModelListener()
         */
        @Override
        public void removeTreeModelListener(javax.swing.event.TreeModelListener l) {
        }

        /**
         * @see javax.swing.tree.DefaultTreeModel#valueForPathChanged()
         */
        @Override
        public void valueForPathChanged(javax.swing.tree.TreePath path, Object newValue) {
        }
    }

    /**
     * Checkbox handler for one shape. It sets visibility, deselects the shape when hidden, and
     * stores 0 (shown) or 1 (hidden) in the model's params.
     */
    private class ChkBoxAction extends javax.swing.AbstractAction {

        ControllableShape3D m_CS = null;

        public ChkBoxAction() {
        }

        public ChkBoxAction(ControllableShape3D cs) {
            super();
            this.m_CS = cs;
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {

            JCheckBox box = (JCheckBox) e.getSource();

            if (this.m_CS != null) {
                this.m_CS.setVisible(box.isSelected());
                m_Canvas.updateView();

                if (box.isSelected() == false) {
                    this.m_CS.setSelected(false);
                }

                //Image is Visible or InVisible - according the check box values.
                if (this.m_CS.getUserData() != null && this.m_CS.getUserData() instanceof SurfaceModel) {

                    SurfaceModel img3d = (SurfaceModel) this.m_CS.getUserData();
                    if (img3d.getSurfaceParams() != null) {

                        int visible = 1;
                        if (box.isSelected()) {
                            visible = 0;
                        }

                        img3d.getSurfaceParams().setVisible(visible);                        
                    }
                }
            }
            // Revalidate and repaint are used here instead of updateUI.
            m_OBTree.revalidate();
            m_OBTree.repaint();
        }
        
        
    }  


}
