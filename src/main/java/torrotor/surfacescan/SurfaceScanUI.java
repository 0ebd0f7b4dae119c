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

/**
 * Surface scan view; it receives action-mode and module changes and reports ICP fitting progress
 * through IFittingReporter.
 */
public class SurfaceScanUI extends AbstractUI implements
		ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

	protected JPanel m_BufferPanelLeft, m_BufferPanelRight;
	
	protected JPanel m_UpperPanel, m_LowerLeftPanel, m_LowerRightPanel;
	protected JPanel m_RendControlsPanel, m_RendLabelPanel;
	protected FittingSettingsDlg m_FittingSettingsDlg;
	protected FittingDialog m_FittingDialog = null;
	protected PropertyChangeListener m_LowerPanelListener;
	protected ProFaceImageControl m_ProfaceImageControl = null;
	private int m_Contrast = 0, m_Brightness = 0, m_Sharpen = 0;
	private boolean m_ImageChanged = false;
	private boolean m_DoSnap;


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
	 * The GUI mode starts as VIEW.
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

	protected LinkedList<Object>	m_ButtonList = new LinkedList<Object>();
	/**
	 * Shared by every instance because the field is static, so all surface scan views use the same
	 * physical body and environment.
	 */
	protected final static PhysicalBody physBody = new PhysicalBody();
	protected final static PhysicalEnvironment physEnv = new PhysicalEnvironment();
	private VirtualUniverse m_Universe = null;
	private Locale m_Locale;
	private PMCanvas3D m_Canvas;
	private View m_View;
	private ViewPlatform m_ViewPlatform;
	private Transform3D m_T3d;
	private Transform3D m_Translation = new Transform3D();
	private TransformGroup m_RootTG;
	private DirectionalLight m_Light1;
	private BranchGroup m_Scene;
	private Background m_Background;				// The background
	private Switch m_ControlWidgetSwitch;
	private TransformGroup m_ControlInWorldTfxGrp = null;
	private boolean m_calibrating = false;
	private JTree m_OBTree;
	private ObjectBrowserModel m_OBModel;
	// ROOT node of the Object Browser
	public RootNode m_ROOT = new RootNode();
	private Runnable m_OBTreeUpdater;
	JPanel m_ChkBoxPanel;
	JLabel m_ChkBoxLabel;
	CImage m_CurrentScan;
	/**
	 * Both image ids start at 0.
	 */
	int m_MainImageId = 0;
	int m_SelectedImageId = 0;
	Vector3d m_EulerAngles = new Vector3d();
	JToggleButton m_ModeButtons[] = null;
	/**
	 * Fitting values are shown with three decimals, so 0.12345 is displayed as "0.123".
	 */
	DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");
	/**
	 * Areas are shown with one decimal, so 12.345 is displayed as "12.3".
	 */
	DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");
	Cursor m_OldCursor = null;

	/** ICP Fitting **/
	JICP m_JICP = null;
	Component m_OldGlassPane = null;
	ProgressMonitor m_ProgressMonitor = null;
	/**
	 * Fitting progress counter; it starts at 0.
	 */
	int m_Progress = 0;

	private ControllableShape3D m_GroupA = null;
	private ControllableShape3D m_GroupB = null;
	private CImage m_CImageA;
	private CImage m_CImageB;
	private ControllableShape3D m_DeviationControlCS = null;

	/** Calibration phantom models **/
	private ControllableShape3D m_CALIB_ProFaceCS = null;
	private ControllableShape3D m_CALIB_STLProFaceCS = null;
	private ControllableShape3D m_CALIB_CBVTCS = null;
	private ControllableShape3D m_CALIB_STLCBVTCS = null;
	/**
	 * The phantom model file names below are relative to this folder.
	 */
	private final String CALIBRATION_MODEL_FOLDER = "tools/proface/";
	private final String CALIBRATION_MODEL_FILE_PROFACE_STL = "phantom_proface.stl";
	private final String CALIBRATION_MODEL_FILE_PROFACE_XYZ = "phantom_proface.xyz";
	private final String CALIBRATION_MODEL_FILE_CBVT_STL = "phantom_cbvt.stl";
	private final String CALIBRATION_MODEL_FILE_CBVT_XYZ = "phantom_cbvt.xyz";
	private final String CALIBRATION_MODEL_FILE_PROFACE_PRO = "phantom_proface.pro";
	private final String CALIBRATION_MODEL_FILE_CBVT_PRO = "phantom_cbvt.pro";
	/**
	 * Built during field initialization, so the calibrator gets a reference to this view before
	 * the constructor body runs.
	 */
	private ProFaceOverlayCalibrator pfOLCalibrator = new ProFaceOverlayCalibrator(this);

	private int m_xDim;
	private int m_yDim;
	private int m_zDim;
	private TransformGroup m_VpTG;
	private CameraView m_MainCamera = null;
	private CameraView m_Camera1 = null;
	private CameraView m_Camera2 = null;
	private CameraView m_Camera3 = null;
	private CameraView m_Camera4 = null;
	/**
	 * Starts false, so the overlay is not treated as adjusted yet.
	 */
	private boolean m_OverlayAlreadyAdjusted = false;
	private ImageComponent2D m_BlackBackground;
	private ImageComponent2D m_GradientBackground;
	private boolean m_SaveOverlayOffset = false;
	/**
	 * The deviation map is hidden at first.
	 */
	private boolean m_ShowDeviationMap = false;

	/** Surface deviation **/
	DeviationMapAdjustmentPanel m_AdjustmentPanel = null;
	SurfaceDeviationCalculatorF m_SdcF = null;
	SurfaceDeviationCalculator m_Sdc = null;
	SurfaceModel m_SmDeviationA = null;
	SurfaceModel m_SmDeviationB = null;


	public SurfaceScanUI(JFrame parent, boolean builtInScanner,
			RendererPanelRT rendererPanel, Img3DModule module,
			ImageController model, ActionController ac, PlanController pc){
		super(parent, model.getPanoramicOrientations(), builtInScanner, rendererPanel, module, model, ac, pc);
		// Each instance gets a new panel queue that replaces whatever the superclass constructor
		// left in this field.
		m_PanelFiFo = new PanelFiFo();
		// Assigned again here even though the superclass constructor also receives the renderer
		// panel.
		m_RendererPanel = rendererPanel;

		m_FittingSettingsDlg = new FittingSettingsDlg(parent);
                    
        // The dimensions are read from the image controller before createGUI runs, so GUI
        // construction can use them.
        m_xDim = m_ImageController.getSizeX();
        m_yDim = m_ImageController.getSizeY();
        m_zDim = m_ImageController.getSizeZ();
                    
        // Runs last, after the panel queue, renderer panel, fitting settings dialog and dimensions
        // are all set.
        createGUI();
	}  


}
