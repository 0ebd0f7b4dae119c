package torrotor.module;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import norrevia.NorreVia;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibrary;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.DDXSenderDlg;
import belsatec.ui.HidingPanel;
import belsatec.uikit.RxPanel;
import torrotor.compare.CompareUI;
import torrotor.implant.HUDlg;
import torrotor.implant.PlanController;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationFactory;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.SliceFactory;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.renderer.ControlledImplant3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.ProfaceObjectBrowserGroup;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements
	IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {

	/**
	 * Records the name of the last card passed to show(), because CardLayout itself does not
	 * report which card is visible.
	 */
	class MyCardLayout extends CardLayout {

		String card;

		public MyCardLayout() {
			super();
		}

		public void show(Container parent, String name) {
			super.show(parent, name);
			// This is stored even when no card has that name. CardLayout then leaves the display
			// unchanged, so getCurrentCard() can name a card that is not showing.
			card = new String(name);
		}

		/**
		 * Returns null until show() has been called once.
		 */
		public String getCurrentCard() {
			return card;
		}
	}

	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;
	public IDicomProxy m_DicomProxy;	
	private CloudServicesProxyFacade m_CloudServices;
	private IDDXServices m_DDXServices;
	
	protected CloudSenderDlg m_cloudSenderDlg = null;
	protected DDXSenderDlg m_ddxSenderDlg = null;
	
	public LinkedList<ImageInfo> m_CTImages;

	public IRxApplication m_App;
	public CLocalSettings m_CLocalSettings;
	public Device m_ClientWorkstation;
	private SettingsDelegator m_SettingsDelegator;
	public CWorklistEntry m_WorklistEntry;
	private File m_ImportFolder;

	private IImagingServices m_ImagingServices;

	private LaunchTarget m_LaunchTarget;

	
	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
	public CompareUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	
	private JPanel m_MainPanel;
	private UserSettingsDlg m_UserSettingsDlg;
	private ImplantLibraryDlg m_ImplantLibraryDlg;
	private ImplantPropertiesDlg m_ImplantPropertiesDlg;
	private AbutmentDialog m_AbutmentDlg;
	private HUDlg m_HUDlg;

	private MyCardLayout m_MainCardLayout;

	public ImageController m_ImageController;

	protected CrossCubeOrientation[] m_ExplorerOrientations;
	protected CubeOrientation[] m_PanoramicOrientations;

	protected RendererPanelRT m_RendererPanel;
	protected CubeRenderer m_CubeRenderer;
	protected JTabbedPane m_TabbedPane;

	public AbstractUI m_CurrentUI;

	private NorreVia m_NORREVIA;

	public CPatient m_CPatient;
	protected CUser m_CUser;

	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonSelect3DView;
	protected AbstractButton m_ButtonDelete3DView;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology; 
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonDicomPrint;
	private AbstractButton m_ButtonDicomStorage;

	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonLaunchPlanScan;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNliten;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	
	private AbstractButton m_ButtonSendiPhone;
	
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonSendProModel;
	protected AbstractButton m_ButtonExportToMaterialise;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportToMaestro;
	
	protected AbstractButton m_ButtonCeph;
	
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;

	protected AbstractButton m_SelectImage;
	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;

	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();	
	
	protected LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();
	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	protected AbstractButton[] m_CompareButtons;

	public JComboBox m_ComboImageList;
	public JPanel m_ToolBarPanel;
	private HidingPanel m_HidingPanel;
	
	private CImage m_saveSTL;
	protected boolean m_VerticalStitchingMode = false;
	private double m_MinStitchX = 1000;
	private double m_MinStitchY = 1000;

	
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	public ProgressMonitor m_ProgressMonitor;
	public VolumePreview m_VolumePreview;
	JPanel m_VolumePanel;
	JPanel m_NewMainPanel;

	public static final String TEMP_VOLUME_NAME = "Rx3D.DCM";
	private static final String JRE_FOLDER = "jre/";
	private static final String TEMP_ISO_FILE = "temp.iso";
	private static final String ROMEXIS_LIC_FILE = "Romexis.lic";

	/**
	 * Defaults only: initModule overwrites every one of these flags from licensing and settings.
	 */
	protected boolean m_PanoramicEnabled = false;
	protected boolean m_SectionalEnabled = false;
	protected boolean m_ImplantEnabled   = false;
	protected boolean m_TMJEnabled       = true;
	protected boolean m_SurfaceScanEnabled       = true;
	protected boolean m_CompareEnabled = false;
	protected boolean m_ProFaceEnabled = false;
	protected boolean m_JawTrackingEnabled = false;
	protected boolean m_ToothSegmentationEnabled = false;
		
	/**
	 * Default tab indices, which initModule reassigns consecutively for enabled tabs.
	 */
	protected int m_VolumesIndex      = 0;
	protected int m_ExplorerIndex     = 1;
	protected int m_PanoramicIndex    = 2;
	protected int m_SectionIndex      = 3;
	protected int m_TMJIndex          = 4;
	protected int m_CompareIndex      = 5;
	protected int m_SurfaceScanIndex  = 6;
	protected int m_JawTrackingIndex  = 7;
	
	protected boolean m_AutoStart = false;

	public boolean m_RenderingEnabled = false;
	public static boolean m_UsePreview = false;

	private String m_CurrentImage;
	private boolean m_PolyMode = false;
	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;

	ActionController m_ActionController;

	private PlanController m_PlanController;
	private JawTrackingController m_JawTrackingController;
	private ImplantLibrary m_ImplantLibrary;
	private SliceFactory m_SliceFactory;
	private AnnotationFactory m_AnnotationFactory;
	private Boolean m_IsViewer = new Boolean(false);
	

	private boolean m_isMPRClient;
	private JPanel m_BlackModeBuffer;
	public boolean LEAP_AUTORUN_ENABLED = false;
	private final boolean LEAP_DEBUG = false;
	private LeapMotionControl m_LeapMotionControl = null;
	private boolean m_SuperImposeTesting = true;
	private LeapGestureMonitorUI m_LeapGestureMonitorUI = null;

	
	JButton m_ModuleLabel;
	boolean m_CreateUIDone =false;
	int m_ToolBarBorderPos = 0;
	boolean m_ToolBarIn = false;
	Timer    m_ToolBarTimer;
	public boolean m_CBCTInitDone = false;
	/**
	 * Volatile, so a write from one thread is seen by others without locking.
	 */
	public volatile boolean m_CBCTInitInProgress = false;
	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;
	/**
	 * Volatile for the same reason as m_CBCTInitInProgress.
	 */
	public volatile int  m_GoToAfterCBCTInit = 1;

	ProgressMonitor m_InitMonitor;
	ToolPopup m_ToolPopUp;
	ChangeListener m_ButtonMeasureLengthCL;
	ChangeListener m_ButtonMeasureLengthPopupCL;
	ChangeListener m_ButtonMeasureAngleCL;
	ChangeListener m_ButtonMeasureLengthPolyCL;
	
	protected boolean first = true;
	private boolean m_UseJawTrackingTab = false;
	int call_count = 0;
	long setcimage_start_time = 0;
	protected StitchDialog m_StitchDialog;
	Img3DPropertiesDlg m_PropertiesDlg;
	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;
	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;
	Thread export_progressthread;
	LinkedList<String> alternativeImagePathList;
	String m_ExportFolder;
	public LinkedList<CImage> m_STLImports;
	



	public Img3DModule() {
		super(1, null);
	}
	
    protected EventListenerList m_EventListeners = new EventListenerList ();
	private int m_XOffset = 0;
	private int m_YOffset = 0;
	String m_GlobalStatusText = null;
	JLabel m_GlobalStatusLabel = null;
	boolean m_ShownFirstTime = false;
	Dimension m_OldMaxSize = null;
	double rotationOld = 0, tiltOld = 0, rollOld = 0;
	
	/**
	 * Values for m_LeapMotionStatus. It starts at LEAPMOTION_OFF.
	 */
	public static final int LEAPMOTION_OFF = 0;
	public static final int LEAPMOTION_VIEW = 1;
	public static final int LEAPMOTION_REND = 2;

	int m_LeapMotionStatus = LEAPMOTION_OFF;
    
	int sliceOld= 0;

	// degrees to radians
	private static final double dDEG2RAD = 0.017453292519943295;
	
	/**
	 * Must run before loadServices(), which relies on m_App. It registers this module as the
	 * I3DImagingServices provider before any proxy is read.
	 */
	public void initModule(IRxApplication _app) throws Exception {

        m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		this.m_App = _app;
		this.m_App.registerService(I3DImagingServices.class, this);

		this.m_BaseProxy = m_App.getBaseProxy();
		this.m_ImagingProxy = m_App.getImagingProxy();
		this.m_DicomProxy = m_App.getDicomProxy();
		this.m_CLocalSettings = m_App.getLocalSettings();
		this.m_ClientWorkstation = m_App.getClientWorkstation();
		this.m_SettingsDelegator = new SettingsDelegator(m_App);

		// Setting 9 turns rendering on. The application can still force it off in the next check,
		// so both must allow it.
		m_RenderingEnabled = (m_SettingsDelegator.getIntVal(9) == 1);
		// m_UsePreview is static, so this value is shared by every instance of the module.
		m_UsePreview = (m_SettingsDelegator.getIntVal(62) == 1);

		if (m_App!=null && !m_App.isRenderingEnabled()) {
			m_RenderingEnabled = false;
		}

		m_ImageController = new ImageController(m_App.getMainFrame(), m_ImagingProxy,
				m_BaseProxy, m_CUser, m_RenderingEnabled, m_SettingsDelegator, this);

		

		// licensed tabs get consecutive indices after the volumes and explorer tabs
		int tabCount= 2;
		m_PanoramicEnabled = this.m_App.isModuleOrFeatureLicensed(2) && !m_isMPRClient;

		if (m_PanoramicEnabled) {
			m_PanoramicIndex = tabCount;
			tabCount++;
		}

		m_SectionalEnabled = this.m_App.isModuleOrFeatureLicensed(3) && !m_isMPRClient;
		m_ImplantEnabled   = this.m_App.isModuleOrFeatureLicensed(4) && !m_isMPRClient;

		// Sectional and implant share one tab, which is indexed if either one is licensed.
		if (m_SectionalEnabled || m_ImplantEnabled) {
			m_SectionIndex = tabCount;
			tabCount++;
		}

		m_TMJEnabled = this.m_App.isModuleOrFeatureLicensed(22) && !m_isMPRClient;

		if (m_TMJEnabled) {
			m_TMJIndex = tabCount;
			tabCount++;
		}

		// Compare, jaw tracking and tooth segmentation are also withheld in viewer mode.
		m_CompareEnabled = this.m_App.isModuleOrFeatureLicensed(54) && !m_isMPRClient && !m_IsViewer;
		if (m_CompareEnabled) {
			m_CompareIndex = tabCount;
			tabCount++;
		}		

		// ProFace and tooth segmentation are only flagged here and do not take a tab index.
		m_ProFaceEnabled = this.m_App.isModuleOrFeatureLicensed(27) && !m_isMPRClient;

		
		// The surface scan tab needs no license, but it requires rendering, a non-MPR client, and
		// no KEY_B_NO_SURFACE property.
		m_SurfaceScanEnabled = true;
		m_SurfaceScanEnabled &= m_RenderingEnabled && !m_isMPRClient;
		
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NO_SURFACE)) {
			System.out.println("Img3DModule:initModule:Surface Tab Disabled with command line option");
			m_SurfaceScanEnabled = false;
		}
		
		if (m_SurfaceScanEnabled) {
			m_SurfaceScanIndex = tabCount;
			tabCount++;
		}
		
		m_JawTrackingEnabled = this.m_App.isModuleOrFeatureLicensed(55) && !m_isMPRClient && !m_IsViewer;
		if (m_JawTrackingEnabled) {
			m_JawTrackingIndex = tabCount;
			tabCount++;
		}		
		
		m_ToothSegmentationEnabled = this.m_App.isModuleOrFeatureLicensed(56) && !m_isMPRClient && !m_IsViewer;
		

		// Neither listener is installed for an MPR client.
		if (!m_isMPRClient) {
			addHierarchyListener(new HierarchyListener() {

				// Fires on any hierarchy change. Dialogs of the current UI are concluded whenever
				// this panel is not showing, for example when it is hidden or removed.
				public void hierarchyChanged(HierarchyEvent e) {
					if (!isShowing()) {
						if (m_CurrentUI != null) {
							m_CurrentUI.concludeDialogs();
						}
					}
				}
			});

			m_App.addAppListener(new RxAppListenerAdapter() {
				@Override
				public void moduleChanged(String lastModule) {
					// The radiology dialog is hidden whenever the application switches module.
					setRadiologyDlgVisible(false);
				}
			});
		}
	}

	public boolean isImplantModuleEnabled() {
		return m_ImplantEnabled;
	}
	
	public boolean isCompareModuleEnabled() {
		return m_CompareEnabled;
	}

	public boolean isJawTrackingModuleEnabled() {
		return m_JawTrackingEnabled;
	}
	
	public boolean isToothSegmentationEnabled() {
		return m_ToothSegmentationEnabled;
	}

	/**
	 * Returns null when no image is loaded, which callers must tell apart from an empty implant
	 * list.
	 */
	public LinkedList<Implant> getCurrentImplants() {
		if (!m_ImageController.imageAvailable()) 
			return null;
		return m_ImageController.getCurrentImplants();
	}
	
	/**
	 * True if any ProFace element's overlay has type 1 and enabled state 3. False for a null or
	 * empty map. The map keys are iterated as Integer and its values are cast to ProfaceElement.
	 */
	public boolean checkOverlayList() {
		boolean ret = false;
		HashMap pfmap = m_ImageController.getProfaceElements();
		if (pfmap!=null && pfmap.size()>0) {
			for (Iterator<Integer> iterator = pfmap.keySet().iterator(); iterator.hasNext();) {
				ProfaceObjectBrowserGroup.ProfaceElement profaceElement = (ProfaceObjectBrowserGroup.ProfaceElement) pfmap.get(iterator.next());
				Overlay ol = profaceElement.getOverlay();
				if (ol.getType() == 1) {
					if (ol.getEnabled() == 3) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * True if any ControlledImplant3D among the renderer's shapes carries an IO scan overlay.
	 * Other shape types are ignored. A missing panel, renderer or shape list gives false.
	 * m_VoxelCubeUI must already exist.
	 */
	public boolean checkIOScans() {
		boolean ret = false;
    	RendererPanelRT renderingPanel = m_VoxelCubeUI.getRenderingPanel();
    	if (renderingPanel == null) {
    		System.out.println("SlicePanel:paintOverlays:AbstractRenderingPanel == null");
    		return false;
    	}
		CubeRenderer cubeRenderer = renderingPanel.getCubeRenderer();
		if (cubeRenderer == null) {
			System.out.println("SlicePanel:paintOverlays:CubeRenderer == null");
			return false;
		}
		Vector controlledShapes = cubeRenderer.getControlledShapes();
		if(controlledShapes != null && controlledShapes.size() > 0) { 
			for (Iterator iterator = controlledShapes.iterator(); iterator.hasNext();) {
				ControlledShape3D controlledShape3D = (ControlledShape3D) iterator.next();
				if (controlledShape3D instanceof ControlledImplant3D) {
					ControlledImplant3D conimp = (ControlledImplant3D) controlledShape3D;
					Overlay overlay = conimp.getOverlayModel();
					if (overlay.isIOScan()) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same scan as checkIOScans, but this one looks for a segmented-tooth overlay.
	 */
	public boolean checkSegmentedTeeth() {
		boolean ret = false;
    	RendererPanelRT renderingPanel = m_VoxelCubeUI.getRenderingPanel();
    	if (renderingPanel == null) {
    		System.out.println("SlicePanel:paintOverlays:AbstractRenderingPanel == null");
    		return false;
    	}
		CubeRenderer cubeRenderer = renderingPanel.getCubeRenderer();
		if (cubeRenderer == null) {
			System.out.println("SlicePanel:paintOverlays:CubeRenderer == null");
			return false;
		}
		Vector controlledShapes = cubeRenderer.getControlledShapes();
		if(controlledShapes != null && controlledShapes.size() > 0) { 
			for (Iterator iterator = controlledShapes.iterator(); iterator.hasNext();) {
				ControlledShape3D controlledShape3D = (ControlledShape3D) iterator.next();
				if (controlledShape3D instanceof ControlledImplant3D) {
					ControlledImplant3D conimp = (ControlledImplant3D) controlledShape3D;
					Overlay overlay = conimp.getOverlayModel();
					if (overlay.isSegmentedTooth()) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Must run after initModule, since m_App is used here and this module registers for image load
	 * events.
	 */
	public void loadServices() {
		m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		m_ImagingServices.registerImageLoadListener(this);
		
		m_App.getLocalSettings();
    	// Cloud services default to on (setting 407 absent means 1). When disabled,
    	// m_CloudServices stays null.
    	int cloud_server_enabled = CLocalSettings.getIntVal(407, 1);
    	if (cloud_server_enabled == 1) {
    		m_CloudServices = m_App.getCloudServices();
		}
    	
    	m_App.getLocalSettings();
    	// DDX defaults to off (setting 406 absent means 0), so m_DDXServices stays null unless it
    	// is explicitly enabled.
    	int ddx_server_enabled = CLocalSettings.getIntVal(406, 0);
    	if (ddx_server_enabled == 1) {
    		m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
		}
	}

	/**
	 * The edit state is reset before the image is cleared, so the current UI leaves its edit mode
	 * while its image is still loaded.
	 */
	public void exitModule() {

		if (m_CurrentUI!=null)
			m_CurrentUI.setDefaultEditState();

		setCImage(null, false);
	}

	public String getName() {
		return "3D Imaging";
	}

	public int[] getVersion() {
		return new int[]{0, 0, 0, 1};
	}

	/**
	 * Requires a current UI. With m_CurrentUI null this throws NullPointerException.
	 */
	public int getHelpCode() {
		return m_CurrentUI.getHelpCode();
	}
	
}
