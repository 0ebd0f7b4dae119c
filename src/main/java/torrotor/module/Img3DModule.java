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
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import belsatec.iadmin.IAdminModule;
import torrotor.implant.ImplantModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.res.ResImg3D;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import javax.swing.SwingUtilities;
import belsatec.ui.FadeBoxPanel;
import ralradex.tools.RxTimeTools;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.VolumesAnimatedPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.compare.AnnotationControllerCompare;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.AnnotationControllerPan;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.tmj.AnnotationControllerTMJ;
import torrotor.tmj.SliceControllerTMJ;
import cyrerex.LAFConstants;
import java.awt.Graphics;
import cyrerex.RomexisSplitPaneUI;
import ralradex.tools.RxLogWriter;
import belsatec.ui.GradientJPanel;
import javax.swing.JRadioButtonMenuItem;
import belsatec.tools.DbTools;
import renvitec.module.XRayModule;
import java.awt.Image;
import java.awt.Point;
import java.util.Locale;
import javax.swing.Action;
import javax.swing.JToggleButton;
import torrotor.ui.IPopupMenuButtons;
import vallanix.tools.GlobalStatusText;
import ralradex.types.RxSettings;
import sellemex.typesg.ImageAttrib;
import vallanix.tools.LoginDialog;
import sellemex.types.RawImage;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import belsatec.ddx.DDXServices;
import belsatec.types.CommandLine;
import renvitec.ui.SendToiPhoneDlg;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.ui.PlanScan;
import ralradex.tools.FileTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import java.rmi.RemoteException;
import java.util.Collection;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import belsatec.tools.ExportTools;
import renvitec.tools.ImgExporter;
import torrotor.surfacescan.ControllableShape3D;
import vallanix.cloud.CloudLoginDlg;
import ralradex.cloud.CloudResponseCarrier;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.ICadCamServices;
import sellemex.tools.RxMeshTools;
import sellemex.types.IImplantModel;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceParams;
import solmetra.types.CPerson;
import java.io.FileOutputStream;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import valroro.pmdicom.PMDcmTools;
import sellemex.typesg.ImageParam;
import java.awt.Frame;
import belsatec.uikit.RxDialog;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.SmartPanRecoverer;
import torrotor.ui.SlicePanelPainter;
import evronia.iclient.IDentalRecordServices;
import java.util.ListIterator;
import javax.swing.JFrame;
import torrotor.event.ImageChangeEvent;
import torrotor.ui.CephDialog;
import torrotor.ui.STLImportDialog;
import vallanix.patient.PatientSelectionDlg;
import sellemex.types.CView3d;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.GuideOrder;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RecordingsXML;
import sellemex.types.ToothMask;
import torrotor.ui.Export3DDlg;
import valroro.service.DcmImage;
import sellemex.tools.TransferTools;
import sellemex.types.CStudy;
import java.awt.image.DataBufferInt;
import java.util.Set;
import torrotor.implant.Implant2D;
import torrotor.implant.OverlayModel;
import torrotor.panoramic.SplineModel;
import torrotor.ui.ExportSurfaceScanDlg;
import torrotor.ui.ProModel;
import java.awt.image.DataBufferUShort;
import javax.swing.JSlider;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import torrotor.renderer.MatrixOp;
import sellemex.types.TransferImage;
import java.io.IOException;
import java.util.UUID;
import org.simpleframework.xml.core.Persister;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxFileFilter;
import torrotor.renderer.STLObjectJ3D;
import ralradex.tools.RxTools;
import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.TagFromName;
import java.io.FileInputStream;
import belsatec.archive.ArchiveRetriever;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.RayTracingPanel;
import torrotor.ui.CadCamImportDlg;
import ralradex.tools.RxDateTime;
import sellemex.types.ImgContext;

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
					OverlayModel overlay = conimp.getOverlayModel();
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
					OverlayModel overlay = conimp.getOverlayModel();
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
	
	public UserSettingsDlg getUserSettingsDialog()
	{
		if(m_UserSettingsDlg == null)
		{
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_ImplantEnabled);
			// The dialog is assigned before these calls, so their null checks do not build a
			// second one.
			loadLocalSettings();
			loadSecondaryModuleLocalSettings();
		}
		return m_UserSettingsDlg;
	}
	
	public ImplantPropertiesDlg getImplantPropertiesDialog()
	{
		if(m_ImplantPropertiesDlg == null)
		{
			// Both dialogs must exist first because the properties dialog constructor takes them.
			getImplantLibraryDialog();
			getAbutmentDialog();
			m_ImplantPropertiesDlg = new ImplantPropertiesDlg(m_App.getMainFrame(), m_ActionController, m_ImplantLibraryDlg, m_AbutmentDlg, m_ImplantEnabled, m_ImplantEnabled);
			m_ImplantPropertiesDlg.setCurrentImplant(m_PlanController.getCurrentImplant());
		}
		return m_ImplantPropertiesDlg;
	}
	public ImplantLibraryDlg getImplantLibraryDialog()
	{
		if(m_ImplantLibraryDlg == null)
		{
			m_ImplantLibraryDlg = new ImplantLibraryDlg(m_App.getMainFrame(), m_ActionController, true, m_RenderingEnabled, !m_IsViewer, false);
			m_ImplantLibraryDlg.populateLibraries(m_ImplantLibrary);
			m_ImplantLibraryDlg.setCurrentImplant(m_PlanController.getCurrentImplant());
			// Listeners are registered once only, since this block runs only while the dialog is
			// still null.
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg);
		}
		return m_ImplantLibraryDlg;
	}
	public AbutmentDialog getAbutmentDialog()
	{
		if(m_AbutmentDlg == null)
		{
			m_AbutmentDlg = new AbutmentDialog(m_App.getMainFrame(), m_ActionController, m_RenderingEnabled);
			m_AbutmentDlg.setCurrentImplant(m_PlanController.getCurrentImplant());
		}
		return m_AbutmentDlg;
	}
	
	public HUDlg getHUDlg() {
		if(m_HUDlg == null)
		{
			m_HUDlg = new HUDlg(m_App.getMainFrame(), m_ImageController, m_ActionController);
			ImplantModel model = m_PlanController.getCurrentImplantModel();
			
			// Crown models are not passed to the dialog; it then falls back to the current surface
			// overlay model.
			if(model != null && model.isCrown())
				model = null;
			SurfaceOverlayModel surfaceModel = m_PlanController.getCurrentSurfaceOverlayModel();
			m_HUDlg.setCurrentModel(model != null? model : surfaceModel);
			m_HUDlg.setCurrentNerves(m_PlanController.getNerves());
			m_HUDlg.updateBrowseButtonState(m_PlanController.getOverlayModels());
		}
		return m_HUDlg;
	}
	
	public void loadLocalSettings()
	{
		// Creates the dialog on demand, so the null check below always passes.
		if(m_UserSettingsDlg == null)
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_ImplantEnabled);
		
		if(m_UserSettingsDlg != null)
			m_UserSettingsDlg.loadLocalSettingsValues();
	}
	
	public void loadSecondaryModuleLocalSettings()
	{
		if(m_UserSettingsDlg == null)
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_ImplantEnabled);
		
		if(m_UserSettingsDlg != null)
			m_UserSettingsDlg.loadSecondaryModuleLocalSettingsValues();
	}
	
	@Override
	public void setSelected()
	{
		m_LaunchTarget = null;
		setInitialFocus();
	}
	
	@Override
	public boolean canClose() {
		// The deviation map is switched off before any check, so it stays off even when closing is
		// then refused.
		if(m_SurfaceScanInitDone && m_CurrentUI == m_SurfaceScanUI)
			m_SurfaceScanUI.turnOffDeviationMap();
		if(m_VoxelCubeUI == null)
			return true;
		// With a jaw tracking controller, closing is refused during segmentation and otherwise
		// left to the current view; without one, only the voxel cube's busy state decides.
		if(m_JawTrackingController != null)
		{
			if(m_JawTrackingController.isSegmenting())
				return false;

			return m_CurrentUI.canChangeModule();
		}
		else
			return !m_VoxelCubeUI.isBusy();
	}
	
	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public void setPatient(CPatient cPatient)
	{
		// The old look selects the first tab; the new look clears the status text and shows the
		// volume card.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
		{
			if (m_TabbedPane == null)
				return;
			if (m_TabbedPane.getTabCount() < 1)
				return;
			try
			{
				m_TabbedPane.setSelectedIndex(0);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		else
		{
			// Until the panels exist the method returns here, so neither the patient field nor the
			// image list is updated.
			if (m_MainPanel == null)
				return;
			if(m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText("");
			m_MainCardLayout.show(m_MainPanel, "VOLS");
		}
	
		// Cleared before the patient is stored; setWorklistEntry relies on this order and assigns
		// its entry only after setPatient returns.
		m_WorklistEntry = null;
		// The name is misleading: this is true whenever any patient was set before, even the same
		// one, so the collection below runs on every non-null reassignment.
		boolean bPatientChanged = this.m_CPatient != null;
		this.m_CPatient = cPatient;
		boolean bOn = this.m_CPatient != null;
		for (AbstractButton jButton : m_Buttons)
		{
			if (jButton != null)
			{
				jButton.setEnabled(bOn);
			}
		}
		// Always forces a reload, both when clearing and when loading the list.
		boolean bForce = true;
		if (!bOn)
		{
			System.out.println("Img3DModule:setPatient");
			setImageList(null, false, bForce);
		}
		else
		{
			updateImageList(bForce);
			if (bPatientChanged)
				System.gc();
		}
	
		return;
	}
	
	@Override
	public void setWorklistEntry(CWorklistEntry cwe) {
		setPatient(cwe.getCPatient());
		// Must come after setPatient, which resets m_WorklistEntry to null.
		this.m_WorklistEntry = cwe;
	}
	
	public boolean isModuleOrFeatureLicensed(int intModule) {
		return m_App.isModuleOrFeatureLicensed(intModule);
	}
	
	@Override
	public JComponent getMainPanel() {
		return this;
	}
	
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}
	
	@Override
	public void updateImageList(boolean forceReload) {
		
		// The same query object is reused for the surface scan lookup below, so the patient ID
		// carries over and only type and subtype change.
		ImageInfo imageinfo_query = new ImageInfo();
		// Requires a current patient; setPatient calls this only when one is set.
		imageinfo_query.setPatientID(m_CPatient.getPersonID());
		imageinfo_query.setImageType(5);
		imageinfo_query.setImageSubType(1);
		LinkedList<ImageInfo> imageinfos = null;
		try {
			imageinfos = m_ImagingProxy.getImageInfos(imageinfo_query);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.out.println("Img3DModule:updateImageList:" + t);
			StackTraceElement elements[] = t.getStackTrace();
			for (StackTraceElement stack : elements) {
				System.out.println(stack);
			}
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		if(m_SurfaceScanEnabled)
		{
			try
			{
				imageinfo_query.setImageType(8);
				imageinfo_query.setImageSubType(0);
				LinkedList<ImageInfo> imageinfos_scan = m_ImagingProxy.getImageInfos(imageinfo_query);
				// The scan results are merged into the volume list, then the whole list is
				// re-sorted so both kinds interleave by ID.
				imageinfos.addAll(imageinfos_scan);
				// newest image (highest id) first
				Collections.sort(imageinfos,  new Comparator()
				{                       
					@Override
					public int compare( Object o1, Object o2 )
					{
						ImageInfo i1 = (ImageInfo)o1;
						ImageInfo i2 = (ImageInfo)o2;
						
						if(i1.getImageID() < i2.getImageID())
						{
							return 1;
						}
						else if(i1.getImageID() > i2.getImageID())
						{
							return -1;
						}
						else
							return 0;
					}
				});
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				System.out.println("Img3DModule:updateImageList:" + t);
				StackTraceElement elements[] = t.getStackTrace();
				for (StackTraceElement stack : elements) {
					System.out.println(stack);
				}
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		setImageList(imageinfos, true, forceReload);
	}
	
	/**
	 * Keeps every image whose subtype is not 110 and empties the list passed in, so callers must
	 * use the returned list.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> imageinfos) {
		LinkedList<ImageInfo> proface_images = new LinkedList<ImageInfo>();
		for(ImageInfo pf : imageinfos) {
			if(pf.getImageSubType() != 110) {
				proface_images.add(pf);
			}
		}
		imageinfos.clear();
		return proface_images;
	}
	
	@Override
	public void setUser(CUser cUser) {
		this.m_CUser = cUser;
	}

	@Override
	public CUser getCUser() {
		return m_CUser;
	}

	public ImageController getImageController() {
		return m_ImageController;
	}
	
	public VoxelCubeUI getVoxelCubeUI()
	{
		if(m_VoxelCubeUI != null)
		{
			return m_VoxelCubeUI;
		}
		return null;
	}
	
	@Override
	public IAdminModule getAdminModule() {
		return null;
	}
	
	@Override
	public void frameMoved()
	{
	}
	
	@Override
	public void startLeap(boolean currentSliceCheck)
	{
		// Only the first call initializes, so currentSliceCheck is ignored while a control already
		// exists.
		if(m_LeapMotionControl == null)
		{
			m_LeapMotionControl = new LeapMotionControl();
			LeapMotionModuleHandler handler = new LeapMotionModuleHandler(this);
			m_LeapMotionControl.setHandler(handler);
			m_LeapMotionControl.init(currentSliceCheck);
			m_LeapGestureMonitorUI = new LeapGestureMonitorUI(m_App, m_LeapMotionControl);
		}
	}
	
	@Override
	public void stopLeap()
	{
		if(m_LeapMotionControl != null)
		{
			m_LeapMotionControl.disconnect();
			m_LeapMotionControl = null;
		}
	}
	
	@Override
	public void showLeapMonitor()
	{
		// The monitor exists only after startLeap has run and before closeLeapMonitor clears it.
		m_LeapGestureMonitorUI.showLeapPopUp();
	}
	
	@Override
	public void closeLeapMonitor()
	{
		if(m_LeapGestureMonitorUI != null)
		{
			m_LeapGestureMonitorUI.closeDialog();
			m_LeapGestureMonitorUI = null;
		}
	}
	
	public void selectJawTrackingModule() {
		setSelectedCard(m_JawTrackingIndex);
	}
	
	public void setSelectedCard(int intIndex)
	{
		if (m_MainCardLayout == null)
			return;
		// Before the CBCT panels are built, the request is handed to initCBCTPanels and the module
		// label is not created.
		if(!m_CBCTInitDone)
		{
			initCBCTPanels(intIndex, false);
			return;			
		}
		
		// The label is built once and placed on a layer of the main frame's layered pane at a
		// fixed position, above the module content.
		if(m_ModuleLabel == null)
		{
			m_ModuleLabel = new JButton("Volumes", ResResource.loadIcon("volumes_list_24.png"));
			m_ModuleLabel.putClientProperty("CYREREX_PLAIN_BUTTON",true);
			m_ModuleLabel.setIconTextGap(8);
			m_ModuleLabel.setOpaque(false);
			
		
			m_ModuleLabel.setForeground(Color.WHITE);
			m_ModuleLabel.setHorizontalAlignment(SwingConstants.LEFT);
			m_ModuleLabel.setFont(m_ModuleLabel.getFont().deriveFont(Font.BOLD, 16f));
			m_App.getMainFrame().getLayeredPane().add(m_ModuleLabel, new Integer(702));

			Dimension d = m_ModuleLabel.getPreferredSize();
			m_ModuleLabel.setBounds(70, 1, 140, d.height);
			
			m_ModuleLabel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					// With no volume loaded, the menu offers only volumes and surface, and only
					// when a surface scan is loaded; otherwise the click does nothing.
					if(m_ImageController.getCImage() == null)
					{
						if(m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null)
						{
							JPopupMenu p = new JPopupMenu();
							JMenuItem mi;
							mi = new JMenuItem(ResImg3D.L_VOLUMES, ResResource.loadIcon("volumes_list_16x.png"));
							mi.addActionListener(new ActionListener()
							{
								@Override
								public void actionPerformed(ActionEvent arg0)
								{
									setIndex(0);
								}
							});
							p.add(mi);

							mi = new JMenuItem(m_ProFaceEnabled?ResImg3D.L_PROFACE:ResImg3D.L_SURFACE, ResResource.loadIcon("proface_16x.png"));
							mi.addActionListener(new ActionListener()
							{
								@Override
								public void actionPerformed(ActionEvent arg0)
								{
									setIndex(m_SurfaceScanIndex);
								}
							});
							p.add(mi);

							p.show(m_ModuleLabel, 0, m_ModuleLabel.getPreferredSize().height);
						}
						return;
					}
					JPopupMenu p = new JPopupMenu();
					JMenuItem mi;
					mi = new JMenuItem(ResImg3D.L_VOLUMES, ResResource.loadIcon("volumes_list_16x.png"));
					mi.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							setIndex(0);
						}
					});
					p.add(mi);

					mi = new JMenuItem(ResImg3D.L_EXPLORER, ResResource.loadIcon("explore_16x.png"));
					mi.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							setIndex(1);
						}
					});
					p.add(mi);

					mi = new JMenuItem(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?ResImg3D.L_CURVED_REF:ResImg3D.L_PANORAMIC, ResResource.loadIcon("panoramic_16x.png"));
					mi.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							// Menu items read the index fields when clicked, so they follow any
							// change to those fields.
							setIndex(m_PanoramicIndex);
						}
					});
					p.add(mi);

					// One entry serves both modes; the implant label wins when both flags are set.
					if(m_SectionalEnabled || m_ImplantEnabled)
					{
						mi = new JMenuItem(m_ImplantEnabled?ResImg3D.L_IMPLANTS:ResImg3D.L_CROSS_SECTION, ResResource.loadIcon("implant_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_SectionIndex);
							}
						});
						p.add(mi);
					}
					if(m_TMJEnabled)
					{
						mi = new JMenuItem(ResImg3D.L_TMJ, ResResource.loadIcon("tmj_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_TMJIndex);
							}
						});
						p.add(mi);
					}
					if(m_CompareEnabled)
					{
						mi = new JMenuItem(ResImg3D.L_SUPERIMPOSE, ResResource.loadIcon("superimpose_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_CompareIndex);
							}
						});
						p.add(mi);
					}
					if(m_SurfaceScanEnabled)
					{
						mi = new JMenuItem(m_ProFaceEnabled?ResImg3D.L_PROFACE:ResImg3D.L_SURFACE, ResResource.loadIcon("proface_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_SurfaceScanIndex);
							}
						});
						p.add(mi);
					}
					if(m_JawTrackingEnabled)
					{
						mi = new JMenuItem("Jaw Motion", ResResource.loadIcon("jawtracking_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_JawTrackingIndex);
							}
						});
						p.add(mi);
					}
					
					p.show(m_ModuleLabel, 0, m_ModuleLabel.getPreferredSize().height);
				}
			});
		}
		setIndex(intIndex);
	}
	
	/**
	 * Switches to the view for the given index. The view changes only if that view is enabled and
	 * the needed data is loaded. Otherwise m_CurrentUI stays the same, but the hiding panel is
	 * still shown and the module change event is still sent for the current UI.
	 */
	public void setIndex(int index)
	{
		//init availability of image and surface scan
		boolean imgAvail = false;
		boolean scAvail = false;
		this.setCursor(WAIT_CURSOR);
		// A surface scan is counted only when no image is loaded. So scAvail is never true while
		// imgAvail is true.
		if(m_ImageController.getCImage() != null)
		{
			imgAvail = true;
		}
		else if(m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null)
		{
			scAvail = true;
		}

		// The current view can refuse the switch. The wait cursor set above must be reset here,
		// because the deferred reset at the end is never reached.
		if (!m_CurrentUI.canChangeModule())
		{
			this.setCursor(DEFAULT_CURSOR);
			return;
		}
		//show the hiding panel; the jaw tracking view hides it again
		{
			m_HidingPanel.setVisible(true);
		}
		// The volumes list needs no data. With neither an image nor a scan, its label text and
		// icon are left empty.
		if (index == 0)
		{
			m_ModuleLabel.setText((imgAvail || scAvail) ? ResImg3D.L_VOLUMES : "");
			m_ModuleLabel.setIcon((imgAvail || scAvail) ? ResResource.loadIcon("volumes_list_24.png"):null);
			enableExplorerButtons(true);
			enableImagingButtons(false);
			m_CurrentUI = m_VoxelCubeUI;
			m_MainCardLayout.show(m_MainPanel, "VOLS");
			// The black mode buffer is hidden only for the volumes list. Every other view shows
			// it.
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(false);
			}
		}
		else if (index == 1 && imgAvail)
		{
			m_ModuleLabel.setText(ResImg3D.L_EXPLORER);
			m_ModuleLabel.setIcon(ResResource.loadIcon("explorer_24.png"));
			enableExplorerButtons(true);
			enableImagingButtons(m_ImageController.getCImage() != null);
			m_CurrentUI = m_VoxelCubeUI;
			m_MainCardLayout.show(m_MainPanel, "EXPL");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_PanoramicIndex && m_PanoramicEnabled && imgAvail)
		{
			m_ModuleLabel.setText(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue() ? 
					ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC);
			m_ModuleLabel.setIcon(ResResource.loadIcon("panoramic_24.png"));
			m_CurrentUI = m_PanoramicUI; 
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "PANO");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}			
		else if (index == this.m_SectionIndex && m_SectionalEnabled && imgAvail)
		{
			m_ModuleLabel.setText(m_ImplantEnabled ? ResImg3D.L_IMPLANTS : ResImg3D.L_CROSS_SECTION);
			m_ModuleLabel.setIcon(ResResource.loadIcon("implant_24.png"));
			m_CurrentUI = m_SectionUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "SECT");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_SectionIndex && m_ImplantEnabled && imgAvail)
		{
			m_ModuleLabel.setText(ResImg3D.L_IMPLANTS);
			m_ModuleLabel.setIcon(ResResource.loadIcon("implant_24.png"));
			m_CurrentUI = m_SectionUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "IMPL");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_TMJIndex && m_TMJEnabled && imgAvail)
		{
			m_ModuleLabel.setText(ResImg3D.L_TMJ);
			m_ModuleLabel.setIcon(ResResource.loadIcon("tmj_24.png"));
			m_CurrentUI = m_TMJUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "TMJ");
			
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_CompareIndex && m_CompareEnabled && imgAvail)
		{
			m_ModuleLabel.setText("Superimpose");
			m_ModuleLabel.setIcon(ResResource.loadIcon("superimpose_24.png"));
			m_CurrentUI = m_CompareUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			enableCompareButtons(true);
			m_MainCardLayout.show(m_MainPanel, "COM");
			
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
			
			// When no second image is loaded, it is imported on a new thread so that this call
			// does not wait for it.
			if (!m_ImageController.imageAvailable(1))
			{
				try
				{
		            Thread imreadT = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString())
		            {
		            	@Override
		            	public void run() 
		            	{
		            		m_CompareUI.importVolume();
		            	}
		            };

		            // Runs one priority step below the caller, but never below
		            // Thread.MIN_PRIORITY.
		            imreadT.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
		            imreadT.start();		            	                    		                    
		        }
		        catch (Throwable th)
		        {
		        }
			}
		}
		else if (index == m_SurfaceScanIndex && m_SurfaceScanEnabled
				&& (imgAvail || scAvail))
		{
			m_ModuleLabel.setText(m_ProFaceEnabled? ResImg3D.L_PROFACE : ResImg3D.L_SURFACE);
			m_ModuleLabel.setIcon(ResResource.loadIcon("proface_24.png"));
			// The surface scan panel is built only on first use. m_SurfaceScanInitDone marks that
			// it has been built.
			if (!m_SurfaceScanInitDone)
			{
				initSurfaceScanPanel(index);
			}
			m_CurrentUI 			= m_SurfaceScanUI;
			enableExplorerButtons(false);
			enableImagingButtons(false);
			//need to update the proface image here
			if ( (m_ImageController.getCImage() != null) && (m_ImageController != null) )
			{
				LinkedList<Overlay> lTmpOvlList = m_ImageController.getOverlays();
				if ( (lTmpOvlList != null) && (lTmpOvlList.isEmpty() == false) )
				{
					for (Overlay temp : lTmpOvlList )
					{
						// Only overlays of type 1 are used. The first one that yields a ProFace
						// image becomes the target, and only while no scan is loaded.
						if (  (temp == null) || (temp.getType() != 1) )
							continue;
						CImage tempProfaceImage = m_ImageController.getProFaceCImage(temp);
						if ( (tempProfaceImage != null) && (m_SurfaceScanUI.getCurrentScan() == null))
						{
							m_SurfaceScanUI.setCImage(tempProfaceImage);// set this image as target image
							break;	
						}
					}
				}
			}
			enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
			m_MainCardLayout.show(m_MainPanel, "SURF");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == m_JawTrackingIndex && m_JawTrackingEnabled && imgAvail)
		{
			// This undoes the setVisible(true) done for every switch above.
			m_HidingPanel.setVisible(false);
			m_ModuleLabel.setText("Jaw Motion");
			m_ModuleLabel.setIcon(ResResource.loadIcon("jawtracking_24.png"));
			if(!m_JawTrackingInitDone)
			{
				initJawTrackingPanel(index);
			}
			m_CurrentUI = m_JawTrackingUI;
			enableExplorerButtons(false);
			enableImagingButtons(false);
			enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);
			m_MainCardLayout.show(m_MainPanel, "JAW");
			
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		
		fireModuleChangeEvent(ModuleChangeEvent.MODULE_CHANGED, m_CurrentUI.getUIKey());
		
		// The cursor is reset only after events already queued have been handled, so the wait
		// cursor stays on while the new card is laid out.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Img3DModule.this.setCursor(DEFAULT_CURSOR);
			}
		}); 
		
	} 

	/**
	 * Maps a UI key to a view index. An unmatched key gives 1, the explorer. m_JawTrackingIndex is
	 * never returned.
	 */
	public int getIndex(String key)
	{
		if (Constant3D.keyOfExplorer(key))
			return m_ExplorerIndex;
		if (Constant3D.keyOfPanoramic(key))
			return m_PanoramicIndex;
		if (Constant3D.keyOfCrossSec(key))
			return m_SectionIndex;
		if (Constant3D.keyOfTMJ(key))
			return m_TMJIndex;
		if (Constant3D.keyOfCompare(key))
			return m_CompareIndex;
		if (Constant3D.keyOfSurfaceScan(key))
			return m_SurfaceScanIndex;
		return 1;
	}
	
	@Override
	public boolean createUIDone()
	{
		return m_CreateUIDone;
	}
  @Override
  public void createUI()
  {
    // The Leap start is the first step, before any component exists.
    if (LEAP_AUTORUN_ENABLED)
      startLeap(false);
    
    
    setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

    // Must run before line 189, which adds m_ToolBarPanel.
    createToolBar();
    
    JPanel leapPanel = createComboPanel();
    leapPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
    leapPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
    
    add( m_ToolBarPanel, BorderLayout.NORTH );

    fillButtonArrays();
    
    m_TabbedPane = new JTabbedPane(SwingConstants.LEFT);
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
    }
    
    m_TabbedPane.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

    // m_ImageController must already be set when createUI runs.
    m_ExplorerOrientations = m_ImageController.getExplorerOrientations();
    m_PanoramicOrientations = m_ImageController.getPanoramicOrientations();

    // The one-letter keys tie each slice controller to its annotation controller and to the
    // mode-change listeners below. The same letter must be used in all three places.
    SliceController explorerSliceController = new SliceController(m_ImageController, true, "E");
    SliceControllerTMJ explorerSliceController_TMJ = new SliceControllerTMJ(m_ImageController);
    SliceControllerPan explorerSliceController_Panoramic = new SliceControllerPan(m_ImageController, "P", m_App.getMainFrame(), false);
    SliceControllerPan explorerSliceController_CrossSection = new SliceControllerPan(m_ImageController, "C", m_App.getMainFrame(), false);
    SliceController explorerSliceController_Compare = new SliceController(m_ImageController, true, "M");
    m_SliceFactory = new SliceFactory();
    m_SliceFactory.addSliceController("E", explorerSliceController);
    m_SliceFactory.addSliceController("T", explorerSliceController_TMJ);
    m_SliceFactory.addSliceController("P", explorerSliceController_Panoramic);
    m_SliceFactory.addSliceController("C", explorerSliceController_CrossSection);
    m_SliceFactory.addSliceController("M", explorerSliceController_Compare);
        
    AnnotationController explorerAnnotationController = new AnnotationController(m_ImageController, explorerSliceController, "E");
    AnnotationControllerCompare explorerAnnotationController_Compare = new AnnotationControllerCompare(m_ImageController, explorerSliceController_Compare, "M");    
    AnnotationControllerPan explorerAnnotationController_Panoramic = new AnnotationControllerPan(m_ImageController, explorerSliceController_Panoramic, "P");
    AnnotationControllerPan explorerAnnotationController_CrossSection = new AnnotationControllerPan(m_ImageController, explorerSliceController_CrossSection, "C");
    AnnotationControllerTMJ explorerAnnotationController_TMJ = new AnnotationControllerTMJ(m_ImageController, explorerSliceController_TMJ, "T");
    // "S" and "J" have no slice controller of their own. They share the panoramic ("P") slice
    // controller.
    AnnotationControllerPan explorerAnnotationController_Surface = new AnnotationControllerPan(m_ImageController, explorerSliceController_Panoramic, "S");
    AnnotationControllerPan explorerAnnotationController_JawMotion = new AnnotationControllerPan(m_ImageController, explorerSliceController_Panoramic, "J");
    
    m_AnnotationFactory = new AnnotationFactory();
    m_AnnotationFactory.addAnnotationController("E", explorerAnnotationController);
    m_AnnotationFactory.addAnnotationController("P", explorerAnnotationController_Panoramic);
    m_AnnotationFactory.addAnnotationController("C", explorerAnnotationController_CrossSection);
    m_AnnotationFactory.addAnnotationController("T", explorerAnnotationController_TMJ);
    m_AnnotationFactory.addAnnotationController("S", explorerAnnotationController_Surface);
    m_AnnotationFactory.addAnnotationController("M", explorerAnnotationController_Compare);
    m_AnnotationFactory.addAnnotationController("J", explorerAnnotationController_JawMotion);
    
    m_PlanController = new PlanController(this.m_ImageController, this.m_RenderingEnabled);
    m_JawTrackingController = new JawTrackingController(this.m_ImageController);
    m_ImplantLibrary = new ImplantLibrary(m_ImageController);
    m_ActionController = new ActionController(m_ImageController, m_SliceFactory, m_AnnotationFactory, m_PlanController, m_JawTrackingController, m_ImplantLibrary);

    // Only the "P", "C" and "T" annotation controllers receive mode changes.
    m_ActionController.addModeChangeListener("P", explorerAnnotationController_Panoramic);
    m_ActionController.addModeChangeListener("C", explorerAnnotationController_CrossSection);
    m_ActionController.addModeChangeListener("T", explorerAnnotationController_TMJ);
    

    CubeRenderer cubeRenderer = null;
    
    if (this.m_RenderingEnabled)
    {
      cubeRenderer = new CubeRenderer( this.m_ImageController, m_ActionController, 1, null, null);
      m_RendererPanel = new RendererPanelRT(this, this.m_ImageController, cubeRenderer, true);
      addModuleChangeListener(m_RendererPanel);
    }
    
    m_PlanController.setCubeRenderer(cubeRenderer);
    m_ActionController.setRendererPanel(m_RendererPanel);

    m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), this.m_RenderingEnabled, m_RendererPanel, this, m_ImageController, m_ActionController, m_PlanController);
    
    addModuleChangeListener( m_VoxelCubeUI );
    m_ImageController.addImageChangeListener( m_VoxelCubeUI );

    JPanel explorerPanel = PanelFactory.createEmptyPanel( 1 );
    explorerPanel.setLayout( new BorderLayout());
    
    explorerPanel.add( m_VoxelCubeUI);
    explorerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_VoxelCubeUI.setOpaque(false);
    
    m_TabbedPane.addChangeListener( new ChangeListener(){
      public void stateChanged( ChangeEvent e )
      {
        int index = m_TabbedPane.getSelectedIndex();
        
        // m_CurrentUI still holds the previously shown UI here. This turns the deviation map off
        // when the surface scan tab is left or reselected.
        if (m_SurfaceScanInitDone == true)
          if (m_CurrentUI == m_SurfaceScanUI)
            m_SurfaceScanUI.turnOffDeviationMap();

        // The first switch away from the Volumes tab (0) starts the CBCT initialization and
        // returns early. setSelectedIndex fires this listener again, synchronously, before
        // m_GoToAfterCBCTInit is stored. The remembered index is the tab to show once
        // initialization finishes.
        if (index > 0 && m_CBCTInitDone == false)
        {
          initCBCTPanels(index, false);
          if (index > 1)
          {
        	  if (index != m_SurfaceScanIndex || index != m_JawTrackingIndex)
        		  m_TabbedPane.setSelectedIndex(1);
            m_GoToAfterCBCTInit = index;
          }
          return;
        }
        
        // While initialization runs, only Volumes (0) and Explorer (1) may be shown. Any later tab
        // is redirected to Explorer and remembered in m_GoToAfterCBCTInit.
        if (m_CBCTInitInProgress == true)
        {
          System.out.println("Img3DModule:CBCTInitInProgress");
          if (index > 1)
          {
            m_TabbedPane.setSelectedIndex(1);
            m_GoToAfterCBCTInit = index;
          }
          return;
        }

        if (m_CBCTInitDone == false && index == 0)
        {
          enableExplorerButtons(true);
          enableImagingButtons(false);
        }

        if (m_CBCTInitDone == false && index == 1)
        {
          enableExplorerButtons(true);
          enableImagingButtons(m_ImageController.imageAvailable());
          
          initCBCTPanels(index, false);
        }
        
        if (m_CBCTInitDone == false && index > 1 && index < m_SurfaceScanIndex)
        {
          m_TabbedPane.setSelectedIndex(1);
          
          initCBCTPanels(index, true);
        }

        if (m_SurfaceScanInitDone == false && index == m_SurfaceScanIndex && m_SurfaceScanEnabled == true)
        {
          m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
          initSurfaceScanPanel(index);
          enableExplorerButtons(false);
          enableImagingButtons(false);
          enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
        }

        if (m_JawTrackingInitDone == false && index == m_JawTrackingIndex && m_JawTrackingEnabled == true)
        {
          m_TabbedPane.setSelectedIndex(m_JawTrackingIndex);
          initJawTrackingPanel(index);
          enableExplorerButtons(false);
          enableImagingButtons(false);
          enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);
        }
        
        if (index == 0 || index == 1)
          m_CurrentUI = m_VoxelCubeUI;
        
        if (m_CBCTInitDone == true 
            && index != m_SurfaceScanIndex 
            && index != m_JawTrackingIndex)
        {
          if (index == 0)
          {
            enableImagingButtons(false);

            enableExplorerButtons(true);            
          }
          else if (index == 1)
          {
            enableImagingButtons(m_ImageController.imageAvailable());
            
            enableExplorerButtons(true);
          }
          else
          {
            // Without an image, selection is moved back to Explorer. That nested event runs first,
            // and this call still continues with the old index.
            if( !m_ImageController.imageAvailable() )
              m_TabbedPane.setSelectedIndex(1);
            
            if (index == m_PanoramicIndex && m_PanoramicEnabled)
            {
              m_CurrentUI = m_PanoramicUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());

              enableExplorerButtons(false);
            }
            else if( index == m_SectionIndex && m_SectionalEnabled )
            {
              m_CurrentUI = m_SectionUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());

              enableExplorerButtons(false);
            }
            else if( index == m_TMJIndex && m_TMJEnabled )
            {
              m_CurrentUI = m_TMJUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());

              enableExplorerButtons(false);
            }
            else if( index == m_CompareIndex && m_CompareEnabled )
            {
              m_CurrentUI = m_CompareUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());
              
              enableExplorerButtons(false);
              
              enableCompareButtons(true);
            }
          }
        }

        if (m_SurfaceScanInitDone == true && index == m_SurfaceScanIndex && m_SurfaceScanEnabled == true)
        {
          m_CurrentUI = m_SurfaceScanUI;

          enableImagingButtons(false);

          enableExplorerButtons(false);

          // show the ProFace scan of the image's overlays when no scan is shown yet
          if (m_ImageController != null && m_ImageController.imageAvailable())
          {
            LinkedList<Overlay> overlays = m_ImageController.getOverlays();

            if (overlays != null && !overlays.isEmpty()) 
            {
              for (Overlay overlay : overlays) 
              {
                if (overlay != null && overlay.getType() == 1) 
                {
                  CImage pfImage = m_ImageController.getProFaceCImage(overlay);
                  if (pfImage != null && m_SurfaceScanUI.getCurrentScan() == null) 
                  {
                    m_SurfaceScanUI.setCImage(pfImage);
                    break;
                  }
                }
              }
            }
          }
          enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
        }
        
        if (m_JawTrackingInitDone == true && index == m_JawTrackingIndex && m_JawTrackingEnabled == true)
        {
          m_CurrentUI = m_JawTrackingUI;

          enableImagingButtons(false);

          enableExplorerButtons(false);

          enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);

        }
        
        // m_CurrentUI is never null here, because line 469 assigns it before any tab is added. The
        // first addTab already fires this listener.
        if (m_CBCTInitDone == true || m_SurfaceScanInitDone == true)
        {  
          fireModuleChangeEvent( ModuleChangeEvent.MODULE_CHANGED, m_CurrentUI.getUIKey());    
        }
      }
    });

    m_MainPanel = PanelFactory.createEmptyPanel( 1 );
    
    // The classic look shows the tabbed pane. The new look uses the card layout with the cards
    // "VOLS" and "EXPL" added at the end of createUI. There the tabbed pane is created but never
    // added to m_MainPanel.
    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      m_MainPanel.setLayout( new BorderLayout() );
      m_MainPanel.add( m_TabbedPane );
    }
    else 
    {
    	m_MainCardLayout = new MyCardLayout();
    	m_MainPanel.setLayout(m_MainCardLayout);
    }
    
    m_MainPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

    // volume list
    m_VolumePanel = PanelFactory.createEmptyPanel(1);
    m_VolumePreview = new VolumePreview(this);
    m_VolumePreview.addVolumeList(m_VolumePanel);
    
    // Must stay before the first addTab. Adding the first tab selects it and fires the change
    // listener, and the key dispatcher also dereferences m_CurrentUI.
    m_CurrentUI = m_VoxelCubeUI;
    
    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      
      m_TabbedPane.addTab(ResImg3D.L_VOLUMES, m_VolumePanel);
      m_TabbedPane.addTab( ResImg3D.L_EXPLORER, explorerPanel );
      m_CurrentUI = m_VoxelCubeUI;

      // placeholders for the tabs that are initialized on first use
      class EPanel extends JPanel
      {
        public EPanel()
        {
          super();
          setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
          setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
          add(new JLabel(ResImg3D.MSG_NO_IMAGE_LOADED));
        }

        @Override
        public void setVisible(boolean b)
        {
          super.setVisible(b);

          try
          {
            if (getComponentCount() > 0)
            {
              Component comp = getComponent(0);
              if (comp != null)
                comp.setVisible(b);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace(System.out);
          }
        }
      }

      if( m_PanoramicEnabled && !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) )
      {
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))
          m_TabbedPane.addTab( ResImg3D.L_CURVED_REFORMAT, new EPanel() );
        else
          m_TabbedPane.addTab( m_App.isInSmallYMode() ? RxText.L_PANO : ResImg3D.L_PANORAMIC, new EPanel() );
      }

      if( m_SectionalEnabled || m_ImplantEnabled )
        m_TabbedPane.addTab( m_ImplantEnabled ? ResImg.L_IMPLANT : ResImg3D.L_CROSS_SECTION, new EPanel() );

      if ( m_TMJEnabled )
        m_TabbedPane.addTab ( ResImg3D.L_TMJ, new EPanel() );
      
      if( m_CompareEnabled )
        m_TabbedPane.addTab( ResImg3D.L_SUPERIMPOSE, new EPanel() );
      
      if ( m_SurfaceScanEnabled)
      {
        if ( m_ProFaceEnabled)
          m_TabbedPane.addTab( m_App.isInSmallYMode() ? ResImg3D.L_PROFACE : ResImg3D.L_PROFACE_SURFACE, new EPanel());
        else
          m_TabbedPane.addTab( ResImg3D.L_SURFACE, new EPanel());
      }
      
      if (m_JawTrackingEnabled)
      {
        m_TabbedPane.addTab( m_JawTrackingEnabled ? (m_App.isInSmallYMode() ? ResImg3D.L_JAW_MOTION : ResImg3D.L_JAW_MOTION) : ResImg3D.L_JAW_MOTION, new EPanel());
      }

    }

    // spacer bar for black mode, hidden at start
    if (FadeBoxPanel.m_BlackMode)
    {
      m_BlackModeBuffer = PanelFactory.createEmptyPanel(1);
      m_BlackModeBuffer.setOpaque(false);
      m_BlackModeBuffer.add(Box.createRigidArea(new Dimension(36, 36)));
      add(m_BlackModeBuffer, BorderLayout.NORTH);
      setBackground(new Color(0x69, 0xA2, 0xD2));
      
      m_BlackModeBuffer.setVisible(false);
    }
    
    add( m_MainPanel, BorderLayout.CENTER );
    
    addComponentListener( new ModuleAdapter() );

    // This dispatcher is installed on the global KeyboardFocusManager and is never removed, so it
    // sees every key event in the application. Each branch checks m_MainPanel.isShowing() so keys
    // only act while this module is on screen. Returning true consumes the event; returning false
    // lets normal dispatch go on.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher(){
      public boolean dispatchKeyEvent(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getID() == KeyEvent.KEY_PRESSED)
        {
          if (m_MainPanel.isShowing())
          {
            m_CurrentUI.deleteCurrent(); 
            
            // consume the key event
            return true;
          }
        }
        if (((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_DOWN)) && (e.getID() == KeyEvent.KEY_PRESSED)) {
          if (m_MainPanel.isShowing())
          {
            if (m_CurrentUI.scrollObjectBrowser(e.getKeyCode()))
              return true;
          }
        }
        if (e.getKeyCode() == KeyEvent.VK_F8)
        {
          if (m_MainPanel.isShowing())
          {
            if (m_CurrentUI.equals(m_CompareUI))
            {
              m_CurrentUI.pressedFB();
              return true;
            }
          }
        }
        // ALT events are consumed even when m_MainPanel is not showing, so this applies to the
        // whole application once createUI has run.
        if (e.getKeyCode() == KeyEvent.VK_ALT)
        {
          return true;
        }
        
        // Ctrl and Shift presses and releases are forwarded to the current UI but not consumed
        // (false), so focused components still receive them.
        int[] specialKeys = {KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT};
        
        if (m_MainPanel.isShowing())
        {
          int keyCode = e.getKeyCode();
          int keyID = e.getID();

          if ((keyID == KeyEvent.KEY_PRESSED) || (keyID == KeyEvent.KEY_RELEASED))
          {
            for (int i = 0; i < specialKeys.length; i++)
            {
              if (specialKeys[i] == keyCode)
              {
                switch (keyID)
                {
                case KeyEvent.KEY_PRESSED:
                  m_CurrentUI.keyPressed(keyCode);
                  return false;
                case KeyEvent.KEY_RELEASED:
                  m_CurrentUI.keyReleased(keyCode);
                  return false;
                }
              }
            }
          }
        }
        return false;
      }
    });
    
    if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
        // --------------- CAPTURE --------------------
        AbstractAction aaCapture = new AbstractAction(){
      
          @Override
          public void actionPerformed(ActionEvent e)
          {
            System.out.println("CLICKID:"+e.getID());
            // The ids tested here line up with the index k handed to each PseudoButtonPanel below.
            if (e.getID()==0) onCaptureCBCT(false,false,null,false);
            if (e.getID()==1) onCaptureCBCT(false,false,null,true);
            if (e.getID()==2) {
            }
          }
        };
        
        final JPanel captureButtonsPanel = PanelFactory.createEmptyPanel(1);
        captureButtonsPanel.setOpaque(false);
        final String[] captureTitles = {ResImg.L_TB_3DH_CAPTURE, ResImg3D.L_IMPRESSION_CAPTURE };
        final String[] captureTooltips = {ResImg3D.TIP_CAPTURE, ResImg3D.TIP_IMPRESSION_CAPTURE };
        final Icon[] captureIcons = {ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("i_ximpression.png")};
      
        JPanel[] captureBoxes = new JPanel[captureTitles.length];
        PseudoButtonPanel captureButtons[] = new PseudoButtonPanel[captureTitles.length];

        int k = 0;
        for (JPanel p: captureBoxes)
        {
          captureButtons[k] = new PseudoButtonPanel(null, k, aaCapture, 
                  captureIcons[k], captureTitles[k], captureTooltips[k]);
          k++;
        }
        // All three button groups take their maximum height from the first capture button. The
        // 9999 width lets them stretch across the panel.
        Dimension preferredSize = captureButtons[0].getPreferredSize();
        preferredSize.width = 9999; // let the buttons stretch horizontally
        
        for (PseudoButtonPanel b : captureButtons)
        {
          b.setMaximumSize(preferredSize);
        }

        for (PseudoButtonPanel b: captureButtons)
        {
          captureButtonsPanel.add(b);
        }
        // --------------- CAPTURE END --------------------
        // --------------- PROCESS BUTTONS --------------------
        final JPanel svgPanelStitch = PanelFactory.createEmptyPanel(1);
        svgPanelStitch.setOpaque(false);
        final AbstractAction aaStitch = new AbstractAction(){
          
          @Override
          public void actionPerformed(ActionEvent e)
          {
            System.out.println("CLICKID:"+e.getID());
            if (e.getID()==0) onCaptureCBCT(false,true,null,false);
            if (e.getID()==1) 
            { 
              // The stitch minimums start at 1000 and are reset to 0 before a stitch started from
              // this button.
              m_MinStitchX=0;
              m_MinStitchY=0;
              onStitch(null,false);
            }
          }
        };
      
        
        final String[] stitchTitles = {ResImg.L_TB_3DH_ARTEFACT_REMOVAL, ResImg.L_TB_3DH_STITCHING};
        final String[] stitchTooltips = {ResImg3D.TIP_ARTEFACT_REMOVAL, ResImg3D.TIP_STITCHING};
        final Icon[] processIcons = {ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("i_stitch.png")};
        final JPanel[] processBoxes = new JPanel[stitchTitles.length];
        final PseudoButtonPanel processButtons[] = new PseudoButtonPanel[stitchTitles.length];
        
        k = 0;
        for (JPanel p: processBoxes)
        {
          processButtons[k] = new PseudoButtonPanel(null, k, aaStitch, 
                  processIcons[k], stitchTitles[k], stitchTooltips[k]);
          k++;
        }
      
        preferredSize = captureButtons[0].getPreferredSize();
        preferredSize.width = 9999; // let the buttons stretch horizontally
        
        for (PseudoButtonPanel b : processButtons)
        {
          b.setMaximumSize(preferredSize);
        }
        
        // Add
        for (PseudoButtonPanel b: processButtons)
        {
          svgPanelStitch.add(b);
        }        
        // --------------- PROCESS BUTTONS  END --------------------
        
        // --------------- IMPORT --------------------
    
        final JPanel importPanel = PanelFactory.createEmptyPanel(1);
        importPanel.setOpaque(false);
        
        final AbstractAction aa3DImport = new AbstractAction(){
      
          @Override
          public void actionPerformed(ActionEvent e)
          {
            System.out.println("CLICKID:"+e.getID());
            if (e.getID()==0) onImport3DFiles();
            if (e.getID()==1)
            {
            	if (m_ImageController.getCImage() != null)
            	{
            		setIndex(1);
            		onImportIOS(e);
            	}
            	else 
            	{
            		// Polls every 500 ms until getCImage() is non-null, with no upper limit and
            		// ignoring interrupts. The import is then run on the event dispatch thread.
            		if (m_VolumePreview.openSelectedImage())            		
            		{
            			// wait for the selected volume to load, then start the import
            			new Thread(new Runnable()
            			{

							@Override
							public void run()
							{
								do
								{
						        try
						        {
						          Thread.sleep(500);
						        }
						        catch(InterruptedException ie) {
						        }
								} while(m_ImageController.getCImage() == null);
								SwingUtilities.invokeLater(new Runnable() {

									@Override
									public void run()
									{
				            		onImportIOS(e);
									}
								});
							}
            			}).start();

            		}
            		else
            		{
                  JOptionPane.showMessageDialog(Img3DModule.this, 
                          ResImg3D.L_GUIDE_ORDER_SEND_NO_VOLUME, 
                          ResImg3D.L_IOS_IMPORT, 
                          JOptionPane.WARNING_MESSAGE);
            		}
            	}
            }
          }
        };

        final String[] importTitles = {ResImg3D.L_3D_IMPORT, ResImg3D.L_IOS_IMPORT};
        final String[] importTooltips = {ResImg3D.TIP_3D_IMPORT, ResImg3D.TIP_IOS_IMPORT};
        final Icon[] importIcons = {ResImg.loadIcon("icon_import_proface.png"), ResImg3D.loadIcon("i_imp_planscan.png")};
      
        final JPanel[] importBoxes = new JPanel[importTitles.length];
        final PseudoButtonPanel importButtons[] = new PseudoButtonPanel[importTitles.length];

        k = 0;
        for (JPanel p: importBoxes)
        {
          importButtons[k] = new PseudoButtonPanel(null, k, aa3DImport, 
                   importIcons[k], importTitles[k], importTooltips[k]);
          k++;
        }
      
        preferredSize = captureButtons[0].getPreferredSize();
        preferredSize.width = 9999; // let the buttons stretch horizontally
        
        for (PseudoButtonPanel b : importButtons)
        {
          b.setMaximumSize(preferredSize);
        }

        for (PseudoButtonPanel b: importButtons)
        {
          importPanel.add(b);
        }
    
        if (FadeBoxPanel.m_BlackMode)
        {
          m_VolumePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        }
        else
        {
          Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
          m_VolumePanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, RoundedBorder.createRoundedBorder(16, 6.f, LAFConstants.TAB_BLUE, LAFConstants.TAB_BLUE)));
        }
        
        // comps, altComps, alternateBoxes, can_maximize, titles, helps and icons are parallel
        // arrays of four sections. Only the fourth (volume list) has an alternate view and can be
        // maximized.
        JComponent[] comps = new JComponent[] { captureButtonsPanel, svgPanelStitch, importPanel, m_VolumePanel };
        m_VolumePanel.setBackground(LAFConstants.TAB_BLUE);

        JComponent[] altComps = new JComponent[] { null, null, null, m_VolumePanel };
        
        VolumesAnimatedPanel volAnimatedPanel = new VolumesAnimatedPanel(1);
        
        final JPanel maxPreviewBox = PanelFactory.createEmptyPanel(0);
        maxPreviewBox.setOpaque(false);
        AbstractAction aaOpenHidden = new AbstractAction(){
          @Override
          public void actionPerformed(ActionEvent e)
          {
        	  if (!m_VolumePreview.openSelectedImage()) {
                  JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.TIP_SELECT_VOLUME, ResImg.L_VIEW_SELECTED, JOptionPane.WARNING_MESSAGE);
        	  }
          }};
      
            PseudoButtonPanel maxPreview = new PseudoButtonPanel(null, 0, aaOpenHidden, ResBase.loadIcon("i_open_file.png"), ResImg.L_VIEW_SELECTED, ResImg.T_OPEN_CURRENTLY_SELECTED, false);
            maxPreviewBox.add(maxPreview);

            JPanel[] alternateBoxes = new JPanel[] { null, null, null, maxPreviewBox };

            FadeBoxPanel fadeBoxPanel = new FadeBoxPanel(m_App, ResApp.TIP_IMG3D, comps, altComps, volAnimatedPanel, alternateBoxes);
        
            fadeBoxPanel.m_FadePercent = 0.7f;
            fadeBoxPanel.comps = new int[] { 16, 1 };
            fadeBoxPanel.can_maximize = new boolean[] { false, false, false, true };
            fadeBoxPanel.titles = new String[] { ResImg3D.L_CAPTURE_NEW_IMAGES, ResImg3D.L_PROCESS_EXISTING_VOLUMES, ResImg3D.L_IMPORT_3D_IMAGES, ResImg3D.L_PATIENTS_3D_IMAGES };
            fadeBoxPanel.helps = new String[] { null, null, null, ResImg3D.T_DOUBLE_CLICK_3D_TO_OPEN };
            fadeBoxPanel.icons = new ImageIcon[] { ResResource.loadIcon("new_xray.png"), ResResource.loadIcon("new_xray_plus.png"), ResResource.loadIcon("import_images.png"), ResResource.loadIcon("browse_images.png") };

            m_NewMainPanel = fadeBoxPanel;
        
           m_MainPanel.add(m_NewMainPanel, "VOLS");
           m_MainPanel.add(explorerPanel, "EXPL");

           m_ToolBarPanel.setOpaque(true);
           m_ToolBarPanel.setBackground(FadeBoxPanel.m_ToolBarColor);
           m_HidingPanel = new HidingPanel( m_App, m_ToolBarPanel, this, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL );
           
    }
    
  
    // Set only after every component and listener has been created.
    m_CreateUIDone = true;
    

    // size the current UI after the pending UI events
    SwingUtilities.invokeLater( new Runnable(){        
      public void run()
      {
        if( m_CurrentUI != null )
        {
          m_CurrentUI.setSizes();
        }
      }     
    });
  }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Drawn after super.paint, so the pointer appears on top of all child components.
        if(m_LeapMotionControl != null) {
            m_LeapMotionControl.paintPointer(g);
        }

    }

    /**
     * Create 3D Radiology dlg
     */

    protected void create3dRadiologyModule() {

        // Without this license, m_RadiologyDlg and m_RadiologyCtrl stay null and no image change
        // listener is added.
        if(! m_App.isModuleOrFeatureLicensed(25)) {
            return;
        }

        m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
        // m_ImageController must already be created, since the controller is built from it and
        // registered on it.
        m_RadiologyCtrl = new RadiologyCtrl3d(m_ImageController, m_RadiologyDlg.getPanel());
        m_ImageController.addImageChangeListener(m_RadiologyCtrl);
    }


    private boolean initCBCTPanels(final int selectViewIndex, final boolean showprogress) {

        if(m_CBCTInitDone) {
            System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitDone == true");
            // Returns false when init is already done or in progress, and true only when a new
            // init thread was started.
            return false;
        }
        if (m_CBCTInitInProgress) {
            System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitInProgress == true");

            // While an init is running, a later request with a positive index replaces the view to
            // open once init finishes. An index of 0 or less keeps the earlier target.
            if (selectViewIndex > 0) {
                m_GoToAfterCBCTInit = selectViewIndex;
            }
            return false;
        }

        // The flag is raised on the calling thread before the worker starts, so a second call
        // arriving before the worker runs still sees it. It is cleared only at the end of the
        // worker's run.
        m_CBCTInitInProgress = true; // set it here to prevent reentry

        try {
            if (showprogress) {
                m_InitMonitor = new ProgressMonitor(this, ResImg3D.MSG_INIT_PANSEC_VIEWS, null, 0, 100);
                // Zero delays make the progress dialog pop up at once instead of waiting for a
                // time estimate.
                m_InitMonitor.setMillisToDecideToPopup(0);
                m_InitMonitor.setMillisToPopup(0);
                m_InitMonitor.setProgress(1);
            }

            m_GoToAfterCBCTInit = selectViewIndex;

            Thread initThread = new Thread("InitPanAndSecThread "+RxTimeTools.getDateTimeString()) {
                public void run() {
                    System.out.println("Img3DModule:initCBCTPanels:init thread started");
                    // Held true for the whole init and reset at the end of run.
                    RomexisSplitPaneUI.m_Black = true;

                    setCursor(WAIT_CURSOR);
                    if (showprogress)m_InitMonitor.setProgress(10);
                    if (m_PanoramicEnabled) {
                        m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                        addModuleChangeListener(m_PanoramicUI);
                        m_ImageController.addImageChangeListener(m_PanoramicUI);
                        if (m_RenderingEnabled)
                            m_PanoramicUI.addAnnotationListener(m_RendererPanel);

                        // Only the view matching the requested index becomes current. The other
                        // views are built but not selected.
                        if (selectViewIndex == m_PanoramicIndex) m_CurrentUI = m_PanoramicUI;
                        // A card is added only in the card-layout variant, which is when
                        // m_MainCardLayout has been created.
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_PanoramicUI, "PANO");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(20);
                    if (m_SectionalEnabled || m_ImplantEnabled) {
                        // Built when either sectional view or implant planning is enabled.
                        // m_ImplantEnabled is passed to the SectionUI constructor.
                        m_SectionUI = new SectionUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController, m_ImplantEnabled);
                        addModuleChangeListener(m_SectionUI);
                        m_ImageController.addImageChangeListener(m_SectionUI);
                        if (m_RenderingEnabled)
                            m_SectionUI.addAnnotationListener(m_RendererPanel);

                        if (selectViewIndex == m_SectionIndex) m_CurrentUI = m_SectionUI;
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_SectionUI, "SECT");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(30);
                    if (showprogress) m_InitMonitor.setProgress(40);
                    if (m_TMJEnabled) {
                        m_TMJUI = new TMJUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                        addModuleChangeListener(m_TMJUI);
                        m_ImageController.addImageChangeListener(m_TMJUI);
                        if (selectViewIndex == m_TMJIndex) m_CurrentUI = m_TMJUI;
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_TMJUI, "TMJ");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(50);
                    if (m_CompareEnabled) {
                        m_CompareUI = new CompareUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                        addModuleChangeListener(m_CompareUI);
                        m_ImageController.addImageChangeListener(m_CompareUI);
                        if (m_RenderingEnabled) {
                            m_CompareUI.addAnnotationListener(m_RendererPanel);
                        }
                        if (selectViewIndex == m_CompareIndex) m_CurrentUI = m_CompareUI;
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_CompareUI, "COM");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(60);
                    int tablen = m_TabbedPane.getTabCount();
                    // Tabs 0 and 1 are never touched here. The surface scan and jaw tracking tabs
                    // keep their content because their own init methods fill them.
                    for (int ii = 2; ii < tablen; ii++) {
                        Component currTabComp = m_TabbedPane.getComponentAt(ii);
                        if (currTabComp instanceof JPanel) {
                            JPanel tabpanel = (JPanel) currTabComp;
                            if (tabpanel.getComponentCount() > 0 && ii != m_SurfaceScanIndex && ii != m_JawTrackingIndex) {
                                try {
                                    // Drops the tab's current first child before the real view is
                                    // added. For indices 2 to 5 this runs even when that view is
                                    // disabled, which leaves the tab empty.
                                    tabpanel.remove(0);  // njega treba momentalno izbrisati
                                } catch (Exception ee) {
                                    ee.printStackTrace(System.out);
                                }
                            }
                            if (ii == m_PanoramicIndex && m_PanoramicUI != null) {
                                tabpanel.add(m_PanoramicUI);
                            }
                            if (ii == m_SectionIndex && (m_SectionalEnabled || m_ImplantEnabled) && m_SectionUI != null) {
                                tabpanel.add(m_SectionUI);
                            }
                            if (ii == m_TMJIndex && m_TMJEnabled && m_TMJUI != null) {
                                tabpanel.add(m_TMJUI);
                            }
                            if (ii == m_CompareIndex && m_CompareEnabled && m_CompareUI != null) {
                                tabpanel.add(m_CompareUI);
                            }
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(70);
                    setCursor(DEFAULT_CURSOR); // Set the cursor back to its original shape
                    if (showprogress) m_InitMonitor.setProgress(80);
                    // The monitor's maximum is 100, so reaching 100 closes the dialog. The later
                    // 110 goes past the maximum.
                    if (showprogress) m_InitMonitor.setProgress(100);
                    // register VoxelCubeUI
                    m_ImageController.addImageChangeListener(m_VoxelCubeUI);
                    // Set before setInitDone, so any call to initCBCTPanels from this point
                    // returns false even though m_CBCTInitInProgress is still true.
                    m_CBCTInitDone = true;
                    m_ImageController.setInitDone();
                    if (showprogress) m_InitMonitor.setProgress(110);

                    // only now the view may be changed and m_ImageController may react to changes
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                                    // m_CurrentUI changes only when selectViewIndex matched one of
                                    // the built views. Otherwise the event carries the key of the
                                    // UI that was current before.
                                    fireModuleChangeEvent(ModuleChangeEvent.MODULE_CHANGED, m_CurrentUI.getUIKey());
                                    m_TabbedPane.setSelectedIndex(m_GoToAfterCBCTInit);
                                } else {
                                    setSelectedCard(m_GoToAfterCBCTInit);
                                }
                            }
                            catch (Throwable e) {
                                e.printStackTrace(System.out);
                            }
                        }
                    });
                    // Cleared after the selection has been queued, not after it has run.
                    m_CBCTInitInProgress = false; // done
                    RomexisSplitPaneUI.m_Black = false;
                }
            };
            // Without a visible progress dialog the init runs as background work at the lowest
            // priority.
            if (!showprogress) initThread.setPriority(Thread.MIN_PRIORITY);
            initThread.start();
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }

        // returns immediately; initialisation may go on in separate threads
        return true;
    }


    private void initSurfaceScanPanel(int selectViewIndex) {

        // Default overload that also adds the panel as the "SURF" card.
        initSurfaceScanPanel(selectViewIndex, true);

    }


    private void initSurfaceScanPanel(int selectViewIndex, boolean selectCard) {

        try {


            if (m_SurfaceScanEnabled) {

                // The UI is built and registered as a listener only once. Later calls reuse it, so
                // listeners are not added twice.
                if (m_SurfaceScanUI == null) {

                    m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                    addModuleChangeListener(m_SurfaceScanUI);
                    m_ImageController.addImageChangeListener(m_SurfaceScanUI);
                }

                if (selectViewIndex == m_SurfaceScanIndex) m_CurrentUI = m_SurfaceScanUI;

                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

                    Component currTabComp = m_TabbedPane.getComponentAt(m_SurfaceScanIndex);
                    if (currTabComp instanceof JPanel) {
                        JPanel tabpanel = (JPanel) currTabComp;
                        // Replaces the tab's content only if it has any. On a repeat call the
                        // first child is the surface scan UI itself, which is removed and added
                        // back.
                        if (tabpanel.getComponentCount() > 0) {
                            try {
                                tabpanel.remove(0);  // njega treba momentalno izbrisati
                                tabpanel.add(m_SurfaceScanUI);
                            } catch (Exception ee) {
                                ee.printStackTrace(System.out);
                            }

                        }
                    }
                }
            }

            if (m_MainCardLayout != null && selectCard) {
                m_MainPanel.add(m_SurfaceScanUI, "SURF");
            }

            m_SurfaceScanInitDone = true;
            m_SurfaceScanUI.openDefaultPanels();
            // A negative index initializes the panel without firing a module change or switching
            // views.
            if (selectViewIndex >= 0) {
                // m_CurrentUI must be non-null here. It is set above only when the index equals
                // m_SurfaceScanIndex.
                fireModuleChangeEvent(ModuleChangeEvent.MODULE_CHANGED, m_CurrentUI.getUIKey());
                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                    System.out.println("initSurfaceScanUI:index: " + selectViewIndex);
                    m_TabbedPane.setSelectedIndex(selectViewIndex);
                } else {
                    if (m_MainCardLayout != null) {
                        m_MainCardLayout.show(m_MainPanel, "SURF");
                    }
                }
            }

        }

        catch (Exception e) {

            RxLogWriter.writeLogMsg("Img3DModule: failed to init SurfaceScanPanel: " + e.getMessage());
            e.printStackTrace();

        }

    }

    private void initJawTrackingPanel(final int selectViewIndex) {

        try {


            if (m_JawTrackingEnabled) {

                // Built and registered once, and reused on later calls, as with the surface scan
                // UI.
                if (m_JawTrackingUI == null) {

                    m_JawTrackingUI = new JawTrackingUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_JawTrackingController, m_PlanController);
                    addModuleChangeListener(m_JawTrackingUI);
                    m_ImageController.addImageChangeListener(m_JawTrackingUI);
                }

                if (selectViewIndex == m_JawTrackingIndex) m_CurrentUI = m_JawTrackingUI;

                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

                    Component currTabComp = m_TabbedPane.getComponentAt(m_JawTrackingIndex);
                    if (currTabComp instanceof JPanel) {
                        JPanel tabpanel = (JPanel) currTabComp;
                        if (tabpanel.getComponentCount() > 0) {
                            try {
                                tabpanel.remove(0);  // njega treba momentalno izbrisati
                                tabpanel.add(m_JawTrackingUI);
                            } catch (Exception ee) {
                                ee.printStackTrace(System.out);
                            }

                        }
                    }
                }
            }


            if (m_MainCardLayout != null) {
                m_MainPanel.add(m_JawTrackingUI, "JAW");
            }

            m_JawTrackingInitDone = true;

            if (selectViewIndex >= 0) {
                // Fires with m_CurrentUI's key, which is the jaw tracking UI only when
                // selectViewIndex equals m_JawTrackingIndex.
                fireModuleChangeEvent(ModuleChangeEvent.MODULE_CHANGED, m_CurrentUI.getUIKey());
                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                    m_TabbedPane.setSelectedIndex(selectViewIndex);
                } else {
                    if (m_MainCardLayout != null) {
                        m_MainCardLayout.show(m_MainPanel, "JAW");
                    }
                }

            }

            // initialize and openDefaultPanels are deferred to the event thread, so this method
            // returns without waiting on them. They run after the view selection above.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_JawTrackingUI.initialize();  // some initialization that we don't have to wait on
                    m_JawTrackingUI.openDefaultPanels();
                }
            });

        }

        catch (Exception e1) {

            RxLogWriter.writeLogMsg("Img3DModule: failed to init JawTrackingPanel: " + e1.getMessage());
            e1.printStackTrace(System.out);

        }

    }

    /**
     * Method to create combobox
     */
    private JPanel createComboPanel() {
        m_ComboImageList = new JComboBox();
        m_ComboImageList.setEditable(false);

        final AbstractAction actionViewImage = new AbstractAction(ResImg3D.L_VIEW_IMAGE) {
            public void actionPerformed(ActionEvent e) {
                onViewImage();
            }
        };
        m_ButtonViewImage = new JButton(actionViewImage);
        int bvw = m_ButtonViewImage.getPreferredSize().width;
        final AbstractAction actionProperties = new AbstractAction(ResImg.L_PROPERTIES) {
            public void actionPerformed(ActionEvent e) {
                onShowProperties();
            }
        };
        JPanel toolPanel = PanelFactory.createEmptyPanel(0);

        if (! UITools.isInSmallXMode()) {
            toolPanel.add(m_ComboImageList);
            toolPanel.add(Box.createRigidArea(new Dimension(4, 0)));
        }
        // These additions mirror the spacers added to toolPanel (4, 2 and 10). The 4 is counted
        // even in small-X mode, where its rigid area is not added.
        bvw += 4;
        toolPanel.add(m_ButtonViewImage);
        toolPanel.add(Box.createHorizontalStrut(2));
        bvw += 2;
        toolPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        bvw += 10;

        // m_ToolBarPanel must already exist, because its preferred width is taken before the combo
        // width is worked out.
        int bmw = m_ToolBarPanel.getPreferredSize().width;
        int ww = UITools.getScreenSize(m_App.getMainFrame()).width;
        // Example: screen 1920, toolbar 600, view button 100 gives bvw 116, so cbw = 1920 - 70 -
        // 600 - 116 - 26 = 1108.
        int cbw = ww - 70 - bmw - bvw - 26; // 26 sollte locker reichen für comboviewer icons + puffer links
        if (UITools.isInSmallXMode()) {
            // In small-X mode the combo is left off toolPanel, but it still gets this fixed width
            // of 88.
            cbw = 88;
        }
        int cbh = m_ComboImageList.getMinimumSize().height;
        // Preferred, minimum and maximum are all set to the same size, so the layout can neither
        // stretch nor shrink the combo.
        m_ComboImageList.setPreferredSize(new Dimension(cbw, cbh));
        m_ComboImageList.setMinimumSize(new Dimension(cbw, cbh));
        m_ComboImageList.setMaximumSize(new Dimension(cbw, cbh));
        return toolPanel;
    }


	protected void createToolBar() {

		// The button lists are read by createToolBarPanel below, so this must run before any group
		// is built.
		createButtons();

		final ImageIcon rcl = ResBase.loadIcon("i_rounded_corner.png");
		final ImageIcon rcr = ResBase.loadIcon("i_rounded_corner_right.png");

		// This property is read again below, and both checks must agree so the old look keeps its
		// matching border and trailing glue.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			// Old look: gradient background with rounded bottom corners
			m_ToolBarPanel = new GradientJPanel(
					new Color(222, 228, 241), false, false) {
				@Override
				public void paint(Graphics graphics) {
					// The corners are painted after the gradient so they are drawn on top of it.
					super.paint(graphics);
					// The icon sits flush with the bottom-left corner. For a 30 px tall panel and
					// a 6 px icon, y is 24.
					rcl.paintIcon(m_ToolBarPanel, graphics, 0,
							(m_ToolBarPanel.getHeight() - rcl.getIconHeight()));
					rcr.paintIcon(m_ToolBarPanel, graphics,
							(m_ToolBarPanel.getWidth() - rcl.getIconWidth()),
							(m_ToolBarPanel.getHeight() - rcr.getIconHeight()));
				}
			};
		} else {
			m_ToolBarPanel = new JPanel();
		}

		m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));

		m_ToolBarPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(TOP_ALIGNMENT);
		
		RomexisToolBar.registerMainToolBar(m_ToolBarPanel,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);

		m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1,
				m_InputButtons, 0, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S1));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3,
				m_OutputButtons, 0,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S2));

		// These three struts together leave a 6 px gap, three times the gap between the other
		// groups.
		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1,
				m_ViewButtons, 0,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S4));

		m_ToolBarPanel.add(Box.createHorizontalStrut(2));

		m_ToolBarPanel.add(RomexisToolBar
				.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons,
						0, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL,
						RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S5));

		m_ToolBarPanel.setAlignmentX(LEFT_ALIGNMENT);

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

			// Old look only: a 1 px top inset. The new look uses a 1 px strut instead.
			m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));

			// The trailing glue absorbs the spare width so the groups stay packed to the left.
			m_ToolBarPanel.add(Box.createHorizontalGlue());
		} else {
			m_ToolBarPanel.add(Box.createHorizontalStrut(1));
			m_ToolBarPanel.add(Box.createHorizontalGlue());
		}
	}

	/**
	 * Builds every toolbar button and sorts it into m_Buttons and the group lists. m_App,
	 * m_SettingsDelegator, m_BaseProxy and m_CLocalSettings must be set before this runs, because
	 * m_App is used on the first line and m_SettingsDelegator further down. Some buttons are
	 * always created but only added to the lists when a license or setting allows it, so the
	 * fields are never null after this call even when the button is hidden.
	 */
	protected void createButtons()
	{
		//--3D----------------------------------------------------------------

		boolean bAppCeph = m_App.isModuleOrFeatureLicensed(4);

		// 3D capture

		m_ButtonCaptureCBCT = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The flags here and in the next two actions differ only in their boolean
					// values. The impression button passes true as the last argument, and the
					// artifact button passes true as the second argument.
					onCaptureCBCT(false, false, null,false);
				}
			}, ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("icon_xcbct_s.png"), ResImg3D.loadIcon("icon_xcbct_h.png"), ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE); // NOI18N
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);
		m_InputButtons.add(m_ButtonCaptureCBCT);

		// Impression capture
		m_ButtonCaptureImpression = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCBCT(false, false, null,true);
				}
			}, ResImg3D.loadIcon("i_ximpression.png"),
			ResImg3D.loadIcon("icon_xcbct_s.png"), ResImg3D.loadIcon("icon_xcbct_h.png"),
			ResImg3D.TIP_IMPRESSION_CAPTURE, false, false, ResImg3D.L_IMPRESSION_CAPTURE); // NOI18N
		m_Buttons.add(m_ButtonCaptureImpression);
		m_CaptureButtons.add(m_ButtonCaptureImpression);
		m_InputButtons.add(m_ButtonCaptureImpression);

		// Eliminate artifacts

		m_ButtonEliminateArtifacts = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCBCT(false, true, null,false);
				}
			}, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), ResImg3D.loadIcon("icon_xartefact_h.png"), ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL); // NOI18N
		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);
		m_InputButtons.add(m_ButtonEliminateArtifacts);

		// Stitch panorama
		AbstractAction stitch_action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
					// These two fields must be reset before onStitch is called, not after, because
					// onStitch runs with whatever values they hold at that moment.
					m_MinStitchX=0;
					m_MinStitchY=0;
				onStitch(null,false);
			}
		};
		
		// The medical property changes only the icons. Both branches share stitch_action, its tip
		// and its label.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			m_ButtonStitch = XRayModule.createButton(
				stitch_action,
				ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), ResImg3D.loadIcon("i_stitch2_h.png"), ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING);    // NOI18N
		} else {
			m_ButtonStitch = XRayModule.createButton(
				stitch_action,
				ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), ResImg3D.loadIcon("i_stitch_h.png"), ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING);    // NOI18N
		}

		m_Buttons.add(m_ButtonStitch);
		m_InputButtons.add(m_ButtonStitch);

		// Import packed 3D files

		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImport3DFiles();
				}
			}, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), ResImg.loadIcon("icon_import_dicom_h.png"), ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF); // NOI18N

		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImport3DFiles();
				}
			}, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), ResImg.loadIcon("icon_import_dicom_sf_h.png"), ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF); // NOI18N

		// Import from 3D
		AbstractButton b3DImport = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImport3DFiles();
				}
			}, ResImg.loadIcon("icon_import_proface.png"), ResImg.loadIcon("icon_import_proface_s.png"), ResImg.loadIcon("icon_import_proface_h.png"), ResImg3D.TIP_3D_IMPORT, false, false, ResImg3D.L_3D_IMPORT); // NOI18N
		m_App.isModuleOrFeatureLicensed(27);
		m_Buttons.add(b3DImport);
		m_InputButtons.add(b3DImport);


		// IO-Scan input

		m_ButtonIOScanImport = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onImportIOS(e);
				}
			}, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), ResImg3D.loadIcon("i_imp_planscan_h.png"), ResImg3D.TIP_IOS_IMPORT, false, false, ResImg3D.L_IOS_IMPORT); // NOI18N
		m_Buttons.add(m_ButtonIOScanImport);
		m_InputButtons.add(m_ButtonIOScanImport);
		
		// The PlanScan launcher button is never added to the toolbar
		boolean is_license_valid = false;

		// A null element is added to m_Buttons on purpose here, after the input group and at the
		// end. Any code that walks m_Buttons must therefore allow null entries.
		m_Buttons.add(null);
		AbstractAction action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The remaining license days are read on each click rather than once at startup.
				// Zero or fewer days shows an error and does not launch. From 1 to 30 days shows a
				// warning and then still launches; for example, 12 days warns "will Expire in 12
				// days" and then calls onLaunchApp. More than 30 days launches with no dialog.
				int days=m_App.getModuleOrFeatureExpirationDays(31);
				System.out.println("Img3DModule:onLaunchPlanScan:license days:"+days);

				if (days <= 0) {
					JOptionPane.showMessageDialog(Img3DModule.this,
							"Please Contact Your Dealer for an Updated License",
							"PlanScan License has Expired", JOptionPane.ERROR_MESSAGE);
					return;
				} else if (days <= 30) {
					JOptionPane.showMessageDialog(Img3DModule.this,
							"Please Contact Your Dealer for an Updated License",
							"PlanScan License will Expire in " + days + " days", JOptionPane.WARNING_MESSAGE);
				}
				onLaunchApp("PRESET_PLANSCAN");
			}
		};

		String tip_launch = ResImg.TIP_LAUNCH_APP;


		m_ButtonLaunchPlanScan = XRayModule.createButton(
			action, ResApp.loadIcon("icon_launch_planscan.png"), ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP, false, false, "PlanScan"); // NOI18N
		// This call replaces the tooltip that was passed to createButton.
		m_ButtonLaunchPlanScan.setToolTipText(
		"Start the Acme PlanScan Intraoral Scanner to Create a New Case");

		// is_license_valid is never changed from false, so this block never runs and the PlanScan
		// button is not added to any list. It is still created and given its action.
		if(is_license_valid)
		{
			m_Buttons.add(m_ButtonLaunchPlanScan);
			m_InputButtons.add(m_ButtonLaunchPlanScan);
		}

		//--Output------------------------------------------------------------

		// Export selected view or panoram

		m_ButtonExport = XRayModule.createButton(
				new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage(false);
			}
		}, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"),
				ResImg.loadIcon("icon_export_h.png"), ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT); // NOI18N

		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		// Print view

		m_ButtonPrint = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onPrint(e);
				}
			}, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"), ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_PRINT_EDITOR); // NOI18N
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);

		// DICOM print

		m_ButtonDicomPrint = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDicomPrint();
				}
			}, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), ResImg.loadIcon("icon_dicom_print_h.png"), ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_DICOM_PRINT); // NOI18N
		boolean b1 = m_App.isModuleOrFeatureLicensed(7);
		boolean b2 = m_App.isModuleOrFeatureLicensed(8);
		// DICOM print is shown when either feature 7 or 8 is licensed. DICOM storage below needs
		// feature 8 (b2) alone.
		if (b1 || b2) {
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}

		// DICOM storage

		m_ButtonDicomStorage = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDicomStorage(false);
				}
			}, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"), ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_3DH_DICOM_STORAGE); // NOI18N
		if (b2) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		// External application launcher
		action = new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchApp(null);
				}
			};

		tip_launch = ResImg.TIP_LAUNCH_APP;
		LaunchTarget td = null;
		// The launcher tooltip falls back to ResImg.TIP_LAUNCH_APP. It is replaced only when a
		// default launch target exists and has a non-null name.
		td = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0,
			null, m_CLocalSettings, 8);

		if (td != null && td.getName() != null) {
			tip_launch = td.getName();
		}

		m_ButtonLaunchApp = XRayModule.createButton(
			action,
			ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH); // NOI18N    // NOI18N
		// This is set after createButton so that the target name overrides the generic tip given
		// there.
		m_ButtonLaunchApp.setToolTipText(tip_launch);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		// Send to iPhone

		m_ButtonSendiPhone = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSendToiPhone();
				}
			}, ResImg.loadIcon("i_send_iphone.png"), ResImg.loadIcon("i_send_iphone_s.png"), ResImg.loadIcon("i_send_iphone_h.png"), ResImg.TIP_SEND_TO_IPHONE, false, false, ResImg.L_SEND_TO_IPHONE); // NOI18N                                                                   // NOI18N
		// The iPhone button is listed only when setting 403 equals exactly 1.
		if (m_SettingsDelegator.getIntVal(
			403) == 1) {
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}


		// Send file to ProModel

		m_ButtonSendProModel = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSendProModel();
				}
			}, ResImg3D.loadIcon("icon_3D-print.png"), ResImg3D.loadIcon("icon_3D-print_s.png"), ResImg3D.loadIcon("icon_3D-print_h.png"), ResImg3D.TIP_PROMODEL, false, false, ResImg.L_TB_3DH_PROMODEL); // NOI18N

		m_Buttons.add(m_ButtonSendProModel);
		m_OutputButtons.add(m_ButtonSendProModel);

		m_Buttons.add(null);

		// Show as 2D

		m_ButtonSave2D = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSave2D(e);
				}
			}, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), ResImg3D.loadIcon("i_2D_dlg_h.png"), ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW); // NOI18N
		m_Buttons.add(m_ButtonSave2D);
		m_OutputButtons.add(m_ButtonSave2D);


		// Create cephalogram

		action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCreateCeph(e);
			}
		};

		// As with stitching, the medical property changes only the icons, tip and label; both
		// variants run onCreateCeph.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			// Transilluminator
			m_ButtonCeph = XRayModule.createButton(
				action,
				ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"), ResImg3D.loadIcon("i_transilu_h.png"), ResImg3D.TIP_TRANSILU, false, false, ResImg3D.L_TRANSILU); // NOI18N 
		} else {
			// Cephalogram
			m_ButtonCeph = XRayModule.createButton(
				action,
				ResImg3D.loadIcon("i_view_right.png"), ResImg3D.loadIcon("i_view_right_s.png"), ResImg3D.loadIcon("i_view_right_h.png"), ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH); // NOI18N 
		}

		m_Buttons.add(m_ButtonCeph);
		m_OutputButtons.add(m_ButtonCeph);

		
		m_ButtonCloud = XRayModule.createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCloudExport(false, null, null, null);
			}
		}, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT);
		
		m_ButtonDDXCloud = XRayModule.createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onDDXExport();
			}
		}, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), ResImg.loadIcon("i_ddx_export_h.png"), ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT);
		// With a default of 1, the cloud export button is shown unless setting 407 is explicitly
		// stored with a value other than 1.
		if(CLocalSettings.getIntVal(407,1)==1){
				
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}
		
		if(CLocalSettings.getIntVal(406)==1){
				
			m_Buttons.add(m_ButtonDDXCloud);
			m_OutputButtons.add(m_ButtonDDXCloud);
		}


		m_ButtonExportToMaterialise = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					exportImplantsToMaterialise(0);
				}
			}, ResImg3D.loadIcon("i_materialise_order.png"), ResImg3D.loadIcon("i_materialise_order_s.png"), ResImg3D.loadIcon("i_materialise_order_h.png"), ResImg3D.TIP_ORDER_GUIDE, false, false, ResImg3D.L_ORDER_GUIDE); // NOI18N
		// Both order buttons need module 4 (bAppCeph). This one reads setting 419 through
		// CLocalSettings, while the next one reads 416 through m_SettingsDelegator.
		if(bAppCeph && CLocalSettings.getIntVal(419)==1){
			m_Buttons.add(m_ButtonExportToMaterialise);
			m_OutputButtons.add(m_ButtonExportToMaterialise);
		}

		m_ButtonExportTo3DDiagnostix = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					exportImplantsToMaterialise(1);
				}
			}, ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), ResImg3D.loadIcon("i_materialise_order_s.png"), ResImg3D.loadIcon("i_materialise_order_h.png"), ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false, ResImg3D.L_ORDER_SERVICES); // NOI18N
		if(bAppCeph && m_SettingsDelegator.getIntVal(416)==1){
			m_Buttons.add(m_ButtonExportTo3DDiagnostix);
			m_OutputButtons.add(m_ButtonExportTo3DDiagnostix);
		}

		//--View--------------------------------------------------------------

		// Save 3D view

		AbstractButton b = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSave3DView();
				}
			}, ResImg3D.loadIcon("i_xplor_save2.png"), ResImg3D.loadIcon("i_xplor_save2_s.png"), ResImg3D.loadIcon("i_xplor_save2_h.png"), ResImg3D.TIP_SAVE_VIEW, false, false, ResImg.L_TB_3DH_SAVE_VIEW); // NOI18N
		m_Buttons.add(b);
		// This cast requires createButton to return a JButton here; any other AbstractButton would
		// throw ClassCastException. The same applies to m_ButtonReset3DView below.
		m_ButtonSave3DView = (JButton) b;
		m_ViewButtons.add(b);

		// Select 3D view
		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onSelectView((Component) e.getSource());
				}
			}, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VIEW, false, false, ResImg.L_TB_3DH_SELECT_VIEW).setSelected(
				false);

		// DELETE 3D view

		XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDeleteView((Component) e.getSource());
				}
			}, ResImg3D.loadIcon("i_xplor_delete.png"), ResImg3D.loadIcon("i_xplor_delete_s.png"), ResImg3D.loadIcon("i_xplor_delete_h.png"), ResImg3D.TIP_DELETE_VIEW, false, false, ResImg.L_TB_3DH_DELETE_VIEW).setSelected(false);

		// Reset default 3D view

		b = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onResetView();
				}
			}, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), ResImg3D.loadIcon("i_xplor_reset_h.png"), ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW);
		b.setSelected(false);
		m_Buttons.add(b);
		m_ButtonReset3DView = (JButton) b;
		m_ViewButtons.add(b);
		//--Tools-------------------------------------------------------------

		// Open radiology findings dialog.
		m_ButtonRadiology = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onRadiologyButton();
				}
			}, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"), ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS); // NOI18N
		m_ButtonRadiology.setSelected(false);
		// The radiology button is created and reset even when feature 25 is not licensed, and it
		// is listed only when that feature is licensed.
		if (m_App.isModuleOrFeatureLicensed(25)) {
			m_Buttons.add(m_ButtonRadiology);
			m_ViewButtons.add(m_ButtonRadiology);
		}

		//--Image---------------------------------------------------------------
		m_SelectImage = XRayModule.createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The menu is rebuilt on every click, so it always lists the combo's current items
				// and selection. With an empty combo it shows only the disabled title and the
				// separator.
				JPopupMenu menu = new JPopupMenu(ResImg3D.L_VOLUMES);
				JMenuItem miTitle = new JMenuItem(ResImg3D.L_SELECT_VIEW);
				miTitle.setEnabled(false);
				menu.add(miTitle);
				menu.addSeparator();
				
				int count = m_ComboImageList.getItemCount();
				int iSel = m_ComboImageList.getSelectedIndex();
				for (int i = 0; i < count; ++i) {         
					final int iX = i;
					// Every combo item must be non-null, because toString is called on it
					// directly.
					String preset = m_ComboImageList.getItemAt(i).toString();

					AbstractAction action = new AbstractAction(preset) {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Choosing a menu entry only changes the combo's selected index. The
							// menu itself keeps no state.
							m_ComboImageList.setSelectedIndex(iX);
						}
					};
					JRadioButtonMenuItem mi = new JRadioButtonMenuItem(action);
					menu.add(mi);
					// getSelectedIndex returns -1 when nothing is selected, and then no entry is
					// marked.
					if(i==iSel)mi.setSelected(true);
				}
				Component target = (Component) e.getSource();
				// The menu opens 16 pixels right of and below the top-left corner of the clicked
				// button.
				menu.show(target, 16, 16);

				}
			}, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image");
			// m_SelectImage is not added to any button list, so code that goes only through the
			// lists will not reach it.
			m_SelectImage.setSelected(false);
			m_SelectImage.setEnabled(true);

// Show properties dialog of current image.

			b = XRayModule.createButton(
				new AbstractAction() {

					@Override
					public void actionPerformed(ActionEvent e) {
						onShowProperties();
					}
				}, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES); // NOI18N
			// The properties button and the inactivate button below go only into m_ImageButtons,
			// not into m_Buttons.
			m_ImageButtons.add(b);
			m_ButtonProperties = b;

		// Inactivate selected image.

		b = XRayModule.createButton(
			new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onDelete();
				}
			}, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE);    // NOI18N
		m_ImageButtons.add(b);
		m_ButtonDeleteImage = b;

		//--Applications------------------------------------------------------


		int[] oe_codes = {
			410,
			411,
			412,
			413,
			414,
			417
		};

		String[] tip_codes = {
			ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX,
			ResImg3D.L_LAUNCH_PRESET_DOLPHIN,
			ResImg3D.L_LAUNCH_PRESET_NLITEN,
			ResImg3D.L_LAUNCH_PRESET_NOBEL,
			ResImg3D.L_LAUNCH_PRESET_SIMPLANT,
			ResImg3D.L_LAUNCH_PRESET_MAESTRO
		};

		String[] preset_codes = {
			"PRESET_CODIAGNOSTIX",
			"PRESET_DOLPHIN",
			"PRESET_NLITEN",
			"PRESET_NOBEL",
			"PRESET_SIMPLANT",
			"PRESET_ORTHOSTUDIO"
		};

		// Three icons (normal, selected, hover) per application
		String[] icons = {
			"i_quick_launch_codiagnostix.png",
			"i_quick_launch_codiagnostix_s.png",
			"i_quick_launch_codiagnostix_h.png",
			"i_quick_launch_dolphin.png",
			"i_quick_launch_dolphin_s.png",
			"i_quick_launch_dolphin_h.png",
			"i_quick_launch_nliten.png",
			"i_quick_launch_nliten_s.png",
			"i_quick_launch_nliten_h.png",
			"i_quick_launch_nobel.png",
			"i_quick_launch_nobel_s.png",
			"i_quick_launch_nobel_h.png",
			"i_quick_launch_simplant.png",
			"i_quick_launch_simplant_s.png",
			"i_quick_launch_simplant_h.png",
			"i_quick_launch_maestro.png",
			"i_quick_launch_simplant_s.png",
			"i_quick_launch_simplant_h.png"
		};

		// The four arrays above are parallel: entry i of oe_codes, tip_codes and preset_codes
		// belongs with icons i*3 to i*3+2 (normal, selected, hover). For example, i = 2 uses
		// setting 412, PRESET_NLITEN and icons 6 to 8, and the switch below stores it in
		// m_ButtonLaunchNliten. Adding or reordering an entry means changing all four arrays and
		// the switch together.
		for (int i = 0; i < oe_codes.length; ++i) {
			// The loop index is copied to a final local so that each action keeps its own preset;
			// the lambda-like inner class cannot capture the changing i.
			final int ii = i;
			action = new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchApp(preset_codes[ii]);
				}
			};
			AbstractButton bOE = XRayModule.createButton(
				action,
				ResApp.loadIcon(icons[i * 3 + 0]), ResApp.loadIcon(icons[i * 3 + 1]), ResApp.loadIcon(icons[i * 3 + 2]), ResImg.TIP_LAUNCH_APP, false, false, tip_codes[i]); // NOI18N
			// A default of 0 means a launcher whose setting is absent stays off the toolbar. The
			// button is still created and stored in its field either way.
			int iVal = m_SettingsDelegator.getIntVal(oe_codes[i], 0);
			if (iVal == 1) {
				m_Buttons.add(bOE);
				m_OutputButtons.add(bOE);
			}

			// The case numbers follow the array order above, so index 5 (setting 417,
			// PRESET_ORTHOSTUDIO) is stored in m_ButtonExportToMaestro.
			switch (i) {
				case 0:
					m_ButtonLaunchCodiagnostix = bOE;
					break;
				case 1:
					m_ButtonLaunchDolphin = bOE;
					break;
				case 2:
					m_ButtonLaunchNliten = bOE;
					break;
				case 3:
					m_ButtonLaunchNobel = bOE;
					break;
				case 4:
					m_ButtonLaunchSimplant = bOE;
					break;
				case 5:
					m_ButtonExportToMaestro = bOE;
					break;
			}
		}

		m_Buttons.add(null);
	}
	
	/**
	 * Only one tool popup exists at a time. The previous one is cancelled and disposed before the
	 * new one replaces it.
	 */
	public void showPopup(Point p, Object o)
	{
		
		if(m_ToolPopUp != null)
		{
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			m_ToolPopUp = null;
		}
		m_ToolPopUp = new ToolPopup(m_App, m_ViewButtons, m_CurrentUI);
		if(o instanceof IPopupMenuButtons)
		{
			IPopupMenuButtons licenseSpecific = (IPopupMenuButtons) o;
			m_ToolPopUp.addRowButtons(licenseSpecific.getPopupMenuButtons());
		}
		
		Dimension usableScreenSize = UITools.getUsableScreenSize(m_App.getMainFrame());
		int screenHeight = usableScreenSize.height;

		// This moves the caller's Point up so the popup's bottom edge stays on the usable screen.
		// Example: y=900, popup height 300, screen height 1000 gives y=700.
		if (p.y + m_ToolPopUp.getPreferredSize().height > screenHeight) {
			p.y -= p.y + m_ToolPopUp.getPreferredSize().height - screenHeight;
		}

		
		m_ToolPopUp.setLocation(p);
		m_ToolPopUp.setVisible(true);
	}
	
	public static AbstractButton createButton(Action a, ImageIcon icon, ImageIcon icon2, ImageIcon rolloverIcon,
			String toolTip, boolean bToggleButton)
	{
		a.putValue(Action.SHORT_DESCRIPTION, toolTip);
		AbstractButton btn;
		if (bToggleButton)
		{
			btn = new JToggleButton(a);
		}
		else
		{
			btn = new JButton(a);
		}
		if (icon != null)
		{
			btn.setIcon(icon);
		}
		if (icon2 != null)
		{
			btn.setSelectedIcon(icon2);
			btn.setPressedIcon(icon2);
		}
		if (rolloverIcon != null)
		{
			btn.setRolloverIcon(rolloverIcon);
		}
		// Buttons start disabled; the enable methods turn them on once a suitable image is open.
		btn.setAlignmentX(0);
		btn.setEnabled(false);
		btn.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		Image showImage = icon.getImage();
		int w = showImage.getWidth(null);
		int h = showImage.getHeight(null);

		// Minimum, preferred and maximum size are all pinned to the icon's pixel size, so layouts
		// cannot stretch the button.
		btn.setMinimumSize(new Dimension(w, h));
		btn.setPreferredSize(new Dimension(w, h));
		btn.setMaximumSize(new Dimension(w, h));
		btn.setOpaque(false);
		return btn;
	}

	/**
	 * The arrays hold the field values at call time, so this must run after the buttons are
	 * created. A button such as m_ButtonCaptureCBCT can sit in several arrays, so enabling one
	 * group can also change another group's button.
	 */
	protected void fillButtonArrays()
	{
		m_ImagingButtons = new AbstractButton[] {
				m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp, m_ButtonSendiPhone,
				m_ButtonSendProModel,
				m_ButtonExportToMaterialise, m_ButtonExportTo3DDiagnostix, m_ButtonExportToMaestro,
				m_ButtonLaunchCodiagnostix, m_ButtonLaunchDolphin, m_ButtonLaunchNliten, m_ButtonLaunchNobel,
				m_ButtonLaunchSimplant, m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint,
				m_ButtonProperties, m_ButtonDeleteImage, m_ButtonSave3DView, m_ButtonReset3DView,
				m_ButtonIOScanImport, m_ButtonRadiology, m_ButtonCloud, m_ButtonDDXCloud, };

		m_ExplorerButtons = new AbstractButton[] {
				m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonEliminateArtifacts, m_ButtonStitch, m_ButtonViewImage,
				m_ButtonLaunchPlanScan };

		m_ProFaceButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression,
				m_ButtonSave2D, m_ButtonPrint, m_ButtonLaunchPlanScan, m_ButtonViewImage, m_ButtonProperties,
				m_ButtonDeleteImage, m_ButtonSendiPhone, m_ButtonExport, m_ButtonLaunchApp, m_ButtonReset3DView,
				m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportToMaestro };

		m_CompareButtons = new AbstractButton[] { m_ButtonSave2D, m_ButtonPrint, m_ButtonDicomPrint, m_ButtonSave3DView,
				m_ButtonReset3DView };
	}

	public void openToJawTracking()
	{
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}
	public void setCImage(CImage a_CImage, boolean openNeeded)
	{
		
		// Nothing can be shown before the voxel cube UI exists, so the call is ignored.
		if(m_VoxelCubeUI == null)
			return;
		
		call_count++;
		CImage oldImage = m_ImageController.getCImage();
		if ((oldImage == null) && (a_CImage == null))
		{
			System.out.println("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}
		
		// This flag is cleared only by the invokeLater block at the end. The early returns above
		// happen before it is set.
		if(m_RendererPanel != null)
			m_RendererPanel.m_InSetCImage = true;

		setcimage_start_time = System.nanoTime();

		// store and update the old image
		if ((oldImage != null) && (oldImage.getImageInfo().getStatus() == 1)
				&& (oldImage.getImageType() != 8))
		{
			// When global setting 175 is 1, a PM image without attribute 102 gets it set to 1. The
			// author is 0 when no user is known.
			if ((RxSettings.getGN(175, 0) == 1))
			{
				if (oldImage.isPmImage() && oldImage.getAttrib(102) == null)
				{
					ImageAttrib attrib = new ImageAttrib();
					attrib.setImageID(oldImage.getImageID());
					attrib.setAttribType(102);
					attrib.setIntValue(1);
					if (m_CUser != null)
						attrib.setUpdatedBy(m_CUser.getPersonID());
					else
						attrib.setUpdatedBy(0);

					oldImage.replaceAttribute(attrib);

				}
			}
			System.out.println("Img3DModule:setCImage()");
			m_ImageController.storeCurrentView();
			if (oldImage.isDirty())
			{
				System.out.println("Img3DModule:setCImage:updating image");
				m_ImageController.updateCurrentImage();
			}
			else
				System.out.println("Img3DModule:setCImage:no image update needed");
		}

		// The first call clears both controller slots even though no old image exists. The flag
		// stays set until an image of type 5 arrives.
		if ((oldImage != null) || first)
		{
			if (!m_isMPRClient)
			{
				if ((a_CImage != null) && (a_CImage.getImageInfo() != null)
						&& (a_CImage.getImageInfo().getImageType() == 5))
				{
					first = false;
				}
				m_ImageController.clearImage(0);
				m_ImageController.clearImage(1);
			}
		}

		if (oldImage != null)
		{
			oldImage = null;
			System.runFinalization();
			System.gc();
		}

		// Add CImage to the 3D image-combo first.
		if (a_CImage != null && openNeeded)
		{
			ImageInfo iInfo = new ImageInfo(a_CImage.getImageInfo()); // Get a copy of the ImageInfo
																// object to be put to the image list
			if (m_CTImages == null)
				m_CTImages = new LinkedList<ImageInfo>();
			m_CTImages.addFirst(iInfo); // Add the ImageInfo of CImage to the list
			setImageList(m_CTImages, true, true); // And reset 3D tools image-list
		}

		// For no image or type 5, old surface scans are dropped, the image goes into slot 0 and
		// slot 1 is emptied. Other types go to the surface-scan or jaw-tracking panel.
		if (a_CImage == null || (a_CImage.getImageInfo() != null 
				&& a_CImage.getImageInfo().getImageType() == 5))
		{
			if(m_SurfaceScanUI != null)
				m_SurfaceScanUI.clearAllSurfaceScans(); 
			
			m_ImageController.setCImage(a_CImage, 0);
			m_ImageController.setCImage(null, 1);
		}
		else
		{
			if ((m_SurfaceScanEnabled) || (m_JawTrackingEnabled)) 
			{
				// Subtype 112, or an explicit request through openToJawTracking, selects jaw
				// tracking. Both panels are built lazily on first use.
				if(!m_UseJawTrackingTab
						&& a_CImage.getImageInfo().getImageSubType() != 112)
				{
					if (!m_SurfaceScanInitDone || m_SurfaceScanUI == null)
						initSurfaceScanPanel(m_SurfaceScanIndex);

					m_SurfaceScanUI.setCImage(a_CImage);
				}
				else
				{
					if(!m_JawTrackingInitDone || m_JawTrackingUI == null)
						initJawTrackingPanel(m_JawTrackingIndex);
				}
			}
		}

		// reset orientations
		m_ImageController.resetExplorerOrientations();
		m_ImageController.resetPanoramicOrientations();

		// The imaging buttons are only switched here for no image (disabled) or type 5 (enabled).
		// Other types enable their own button groups below.
		if ((a_CImage == null) || (a_CImage.getImageType() == 5))
		{
			enableImagingButtons(a_CImage != null);
		}

		int targetTab = 0;
		if (a_CImage != null)
		{
			// open image and set tab accordingly
			m_ImageController.openImage();
			
			// Sets the top information text on 3D-window.
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			{
				if(a_CImage.getImageType() == 5)
				{
					double a_ImagePixelSize_mm = a_CImage.getPixelSize_mm();
					int a_ImageSizeX = a_CImage.getIntAttrib(140);
					// Attributes 140, 141 and 142 give the volume size. A value of zero or less
					// falls back to the raw image dimensions.
					if (a_ImageSizeX <= 0)
						a_ImageSizeX = a_CImage.getRawImage().getWidth();
					
					int a_ImageSizeY = a_CImage.getIntAttrib(141);
					if (a_ImageSizeY <= 0)
						a_ImageSizeY = a_CImage.getRawImage().getHeight();

					int a_ImageSizeZ = a_CImage.getIntAttrib(142);
					if (a_ImageSizeZ <= 0)
						a_ImageSizeZ = a_CImage.getRawImage().getNumFrames();

							
					double kv =a_CImage.getDoubleParam(100);
					double ma =a_CImage.getDoubleParam(101);
					double s =a_CImage.getDoubleParam(102);
					double fov =a_CImage.getDoubleParam(107);
													
					String kv_3D = null;
					String ma_3D = null;
					String s_3D = null;
					String fov_3D = null;
					// The numeric exposure values are used only when kV, mA and time are all
					// positive; otherwise the stored text attributes 11 to 14 are shown. Locale.US
					// keeps a dot as the decimal separator.
					if(s>0 && ma >0 && kv >0 )
					{
						kv_3D =String.format(Locale.US, "%.0f", kv);
						ma_3D =  String.format(Locale.US,"%.1f", ma);
						s_3D =  String.format(Locale.US,"%.3f", s);
						if(fov >0)
							fov_3D =  String.format(Locale.US,"%.0f", fov);
					}
					else
					{
						kv_3D =a_CImage.getStringAttrib(11, "");
						ma_3D =a_CImage.getStringAttrib(12, "");
						s_3D =a_CImage.getStringAttrib(13, "");
						fov_3D =a_CImage.getStringAttrib(14, "");
					}
					// The FOV is given in cm as a diameter from the larger of X and Y, times the
					// height from Z. Example: 500×500×400 voxels at 0.2 mm gives "Ø10.0 × 8.0 cm
					// (500 × 500 × 400)".
					double fovSize = Math.max(a_ImageSizeX, a_ImageSizeY);
					double fovfloat =  (fovSize*a_ImagePixelSize_mm) / 10.0;
					String fovLen =  "\u00D8"+String.format(Locale.US,"%.01f", fovfloat);
					fovfloat =  (a_ImageSizeZ*a_ImagePixelSize_mm) / 10.0;
					fovLen += " \u00D7 " +String.format(Locale.US,"%.01f", fovfloat);
					fovLen += " cm ("+(a_ImageSizeX)+" "  +"\u00D7 "+(a_ImageSizeY) +" "+"\u00D7"+" "+(a_ImageSizeZ)+")";					
					m_GlobalStatusText = a_CImage.getImageDateTime() + " - " +  
							fovLen + " - " +  
							String.format(Locale.US,"%.03f", a_ImagePixelSize_mm) + " mm - " +
							kv_3D + " kV " +  
							ma_3D + " mA " +  
							s_3D + " s - " + 
							a_CImage.getStringAttrib(2, "");
				}
				else
				{
					m_GlobalStatusText = a_CImage.getImageDateTime() + " - " + a_CImage.getStringAttrib(2, "");
				}
				// The label is added to the frame's layered pane once and reused afterwards. Later
				// calls only change its text.
				if(m_GlobalStatusLabel == null)
				{
					m_GlobalStatusLabel = new JLabel(m_GlobalStatusText);
					m_GlobalStatusLabel.setOpaque(false);
					m_GlobalStatusLabel.setForeground(Color.WHITE);
					m_GlobalStatusLabel.setFont(m_GlobalStatusLabel.getFont().deriveFont(Font.BOLD, 14f));
					m_App.getMainFrame().getLayeredPane().add(m_GlobalStatusLabel, new Integer(702));
				}
				else
				{
					m_GlobalStatusLabel.setText(m_GlobalStatusText);
				}
				Dimension preferredSize = m_GlobalStatusLabel.getPreferredSize();
				int a = preferredSize.width;
				// The label is capped to the module width minus 720 pixels, so a long status
				// string is cut short instead of overlapping other items.
				int availableWidth = getWidth() - 720;
				if(availableWidth< a){
					preferredSize.width = availableWidth; 
				}
				m_GlobalStatusLabel.setMaximumSize(preferredSize); // Needed for long status strings
																	
				if(m_IsViewer)
					m_GlobalStatusLabel.setBounds(120,5, preferredSize.width, preferredSize.height);
				else
					m_GlobalStatusLabel.setBounds(220,11, preferredSize.width, preferredSize.height);
			}
			m_CurrentUI = m_VoxelCubeUI;
			if (a_CImage.getImageType() == 5)
			{
				targetTab = 1;
			}
			else
			{
				if ((m_SurfaceScanEnabled) || (m_JawTrackingEnabled)) {
					if(m_UseJawTrackingTab ||
							a_CImage.getImageInfo().getImageSubType() == 112)
					{
						targetTab = m_JawTrackingIndex;
						enableJawTrackingButtons(true);
						m_CurrentUI = m_JawTrackingUI;
					}
					else
					{
						targetTab = m_SurfaceScanIndex;
						enableProFaceButtons(true);
						m_CurrentUI = m_SurfaceScanUI;
					}
				}
				else
				{
					// This tab is selected at once; targetTab also stays 0, so the common
					// selection below picks the same tab.
					if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
						m_TabbedPane.setSelectedIndex(0);
					else
						setIndex(0);
				}
			}
		}
		else
		{
			if(m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText("");
			m_GlobalStatusText = null;

			GlobalStatusText.clearStatus();
		}

		// select correct tab
		try
		{
			if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
				m_TabbedPane.setSelectedIndex(targetTab);
			}else{
				if(m_ProgressMonitor != null)
					m_ProgressMonitor.close();
				setSelectedCard(targetTab);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}

		a_CImage = null;

		if(openNeeded && m_RendererPanel != null) {
			m_RendererPanel.updateSwitches();
		} 
		if(m_RendererPanel != null) {
			// The flag is cleared and raytracing updated on a later event-thread turn. Java3D and
			// generation state "E" wait one more turn, so both run after the tab change has been
			// processed.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_RendererPanel.m_InSetCImage = false;
					m_RendererPanel.updateRaytracing();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_RendererPanel.updateJava3D();
							m_ActionController.setGenerationState("E", true);
						}
					});
				}
			});
		} 
		System.out.println("Img3DModule:setCImage:took:"+ (float)((System.nanoTime() - setcimage_start_time)/1E09) +" s");
	}

	private void addImageToCombo(ImageInfo iInfo)
	{
		// Get attributes for the 3D image
		String sComment = null;
		try
		{
			ImageAttrib imageAttrib = new ImageAttrib();
			imageAttrib.setImageID(iInfo.getImageID());
			imageAttrib.setAttribType(2);

			// The comment is attribute type 2. If the lookup fails, the failure is logged and the
			// entry shows only date and time.
			LinkedList text = m_ImagingProxy.selectImageAttrib(imageAttrib);

			if (text != null && !text.isEmpty())
			{
				imageAttrib = (ImageAttrib) text.getFirst();
				sComment = imageAttrib.getStringValue();
			}
		}
		catch (Throwable ex)
		{
			RxLogWriter.writeLogMsg("Failed to get 3D image attribute (comment)", ex);
		}

		String date = RxTimeTools.formatDate(iInfo.getImageDate());
		String time = RxTimeTools.formatTimeWithSecs(iInfo.getImageTime());
		String dateTime = date + " " + time;
		if (sComment != null)
			dateTime += " - " + sComment;

		// Lets ensure that we don't have two images having the same text in the combo-box
		int iCount = m_ComboImageList.getItemCount();
		// Items are checked in order, and each match appends another "(2)". Example: with "X" and
		// "X(2)" already listed, a third "X" becomes "X(2)(2)".
		for (int i = 0; i < iCount; i++)
		{
			String item = (String) m_ComboImageList.getItemAt(i);
			if (item.equals(dateTime))
			{
				dateTime += "(2)";
			}
		}
		m_ComboImageList.addItem(dateTime);

	}

	public void setImageList(LinkedList<ImageInfo> imageList, boolean selectFirst, boolean refreshView)
	{
		m_CTImages = imageList;

		// Reset the list
		m_ComboImageList.removeAllItems();

		if (refreshView)
			enableImagingButtons(false);

		if (m_RadiologyCtrl != null)
		{
			m_RadiologyCtrl.set3DImageList(imageList);
		}

		// A null or empty list leaves the combo empty.
		if (imageList != null && !m_CTImages.isEmpty())
		{
			Iterator iterator = imageList.iterator();
			while (iterator.hasNext())
			{
				ImageInfo iInfo = (ImageInfo) iterator.next();
				addImageToCombo(iInfo);
			}

			if (selectFirst)
			{
				// Select first item in the list
				m_ComboImageList.setSelectedIndex(0);
			}
		}

		// If no image was set, lets set it to null, to display empty 3D module
		if (refreshView)
		{
			setCImage(null, false);
		}

		repaint();
		
		m_VolumePreview.setVolumeImagesToVolumesTab();

	}

	/**
	 * Only the first image with this ID is used. With no match, nothing changes and the module is
	 * not selected.
	 */
	@Override
	public void setSelectedWithImage(int imageID)
	{
		int selectedImgIndex = -1;
		int i = -1;

		// Search image from the list
		Iterator iterator = m_CTImages.iterator();
		while (iterator.hasNext())
		{
			i++;
			ImageInfo iInfo = (ImageInfo) iterator.next();
			if (iInfo.getImageID() == imageID)
			{
				// Found the matching image
				selectedImgIndex = i;
				break;
			}
		}

		if (selectedImgIndex == -1)
		{
			System.out.println("(setSelectedWithImage) 3D image having the given ID " + "NOT found!\r\n");
			return;
		}

		try
		{
			// Select the matching index from the list
			m_ComboImageList.setSelectedIndex(selectedImgIndex);
		}
		catch (Throwable ex)
		{
			System.out.println("(setSelectedWithImage) The given 3D Combo box index " + "out of range!\r\n");
			return;
		}

		onViewImage();

		// Assure that main view is set on 3D module, just the image has changed.
		m_App.selectModule(this, true);
	}

    @Override
    public CImage getPreviewImage(int iImageID)
    {
        // Stays -1 when no usable row matches, and then the method returns null.
        int iImage = -1;
        int a = 0;

        CImage previewImage = null;
        CImage foundImage = null;
        for (CImage cImage : m_VolumePreview.m_VolumeTableModel.m_CImages)
        {
            // Counted before the skip checks, so null and archived rows still advance it and a - 1
            // is a position in m_CImages, not among the listed rows.
            a++;
            if (cImage == null || cImage.isArchived())
                continue;

            if (cImage.getImageID() == iImageID)
            {
                iImage = a - 1; // Index of the matching row
                foundImage = cImage;
                break;
            }
        }

        if (iImage != -1)
        {
            // First try to read the preview image from database
            try
            {
                previewImage = m_ImagingProxy.getPreviewCImage(m_VolumePreview.m_VolumeTableModel.m_CImages[iImage], -1);
            }
            catch (Exception e)
            {
                System.out.println("(getPreviewImage:3D) Can not get preview image from DB\r\n");

                // Try to read the preview image from DICOM file
                File file = m_VolumePreview.m_VolumeTableModel.m_Files[iImage];
                // The file handle is retried once after one second. If it is still null, null is
                // returned rather than a preview.
                if (file == null)
                {
                    // Wait if the file handles are not ready yet
                    System.out.println("Img3DModule: getPreviewImage() - could not get file handle. Read  from database.");
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e2)
                    {
                    }
                    // Try to get file handle once more
                    file = m_VolumePreview.m_VolumeTableModel.m_Files[iImage];
                    if (file == null)
                        return null;
                }

                // Read the preview image from the DICOM file
                RawImage rawImage = m_VolumePreview.readDicomPreview(file, foundImage, -1);
                // A copy of the row's image is returned even when the DICOM read yields no raw
                // image, just without pixel data.
                previewImage = new CImage(foundImage);
                if (rawImage != null)
                {
                    previewImage.setRawImage(rawImage);
                }
            }
        }
        return previewImage;
    }

    protected void enableImagingButtons(boolean enable)
    {
        if (m_ImagingButtons != null)
        {
            for (int a = 0; a < m_ImagingButtons.length; a++)
                m_ImagingButtons[a].setEnabled(enable);
        }
    }

    private void enableExplorerButtons(boolean enable)
    {
        if (m_ExplorerButtons != null)
        {
            for (int a = 0; a < m_ExplorerButtons.length; a++)
                m_ExplorerButtons[a].setEnabled(enable);
        }
    }

    private void enableProFaceButtons(boolean enable)
    {
        if (m_ProFaceButtons != null)
        {
            for (int a = 0; a < m_ProFaceButtons.length; a++)
                m_ProFaceButtons[a].setEnabled(enable);
        }
    }

    private void enableCompareButtons(boolean enable)
    {
        if (m_CompareButtons != null)
        {
            for (int a = 0; a < m_CompareButtons.length; a++)
                m_CompareButtons[a].setEnabled(enable);
        }
        // The import button is always set opposite to the compare buttons, and unlike them it is
        // not null-checked. It must exist before this is called.
        m_ButtonIOScanImport.setEnabled(!enable);
    }

    private void enableJawTrackingButtons(boolean enable)
    {
        if (m_ProFaceButtons != null)
        {
            for (int a = 0; a < m_ProFaceButtons.length; a++)
                m_ProFaceButtons[a].setEnabled(enable);
        }
    }

    protected void onStitch(final LinkedList<Integer> checkedImages, final boolean vertical)
    {
        // The dialog is built once and reused until a stitch finishes or the dialog closes without
        // a stitch thread. checkedImages and vertical only take effect when it is built, so the
        // retry with null keeps the earlier selection.
        if (m_StitchDialog == null)
            m_StitchDialog = new StitchDialog(Img3DModule.this, m_App.getMainFrame(), m_CTImages, m_ComboImageList,
                    m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), checkedImages, vertical);

        LoginDialog.centerOnComponent(this, m_StitchDialog);

        m_StitchDialog.setVisible(true);

        // The dialog leaves a thread behind only when a stitch was requested. Its run and the wait
        // happen on a separate thread so the caller is not blocked.
        if (StitchDialog.m_StitchThread != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The trailing spaces widen the message label, and so the popup.
                    m_ProgressMonitor = new ProgressMonitor(Img3DModule.this,
                            ResImg3D.MSG_STITCHING_IMAGE + "                        ",
                            ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
                    // Both delays at zero plus the first setProgress call make the monitor pop up
                    // at once instead of after the default wait.
                    m_ProgressMonitor.setMillisToDecideToPopup(0);
                    m_ProgressMonitor.setMillisToPopup(0);
                    m_ProgressMonitor.setProgress(1);

                    StitchDialog.m_StitchThread.start();
                    try
                    {
                        StitchDialog.m_StitchThread.join();

                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace(System.out);
                    }
                    m_ProgressMonitor.close();
                    // A negative code reopens the same dialog on the event thread. Otherwise the
                    // result is shown and the next stitch builds a fresh dialog.
                    if (StitchDialog.m_StitchReturnCode < 0)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onStitch(null, vertical);
                            }
                        });
                    }
                    else
                    {
                        if (m_StitchDialog.getSavedImage() != null)
                            setCImage(m_StitchDialog.getSavedImage(), true);
                        m_StitchDialog = null;
                    }
                }
            }).start();
        }
        else
        {
            m_StitchDialog = null;
        }

    }

    //////////////////////////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////////////////////////

    public void deleteImage(CImage cImage)
    {
        // Nothing happens without a services object that grants delete rights.
        if (m_ImagingServices != null && m_ImagingServices.authorizedForDelete(this))
        {
            if (JOptionPane.showConfirmDialog(this, ResImg.Q_INACTIVATE_IMAGE,
                    RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }
            else
            {
                try
                {
                    // Shapes and image data are cleared before the server update, so they stay
                    // cleared even if the update fails.
                    cImage.resetShapes();
                    cImage.resetImageData();

                    ImageInfo imageInfo = cImage.getImageInfo();
                    // The copy is taken before any setter runs, so the proxy receives the values
                    // both before and after the change.
                    ImageInfo imageInfoOld = new ImageInfo(imageInfo);
                    imageInfo.setStatus(5);
                    imageInfo.setUpdatedBy(m_CUser.getPersonID());
                    imageInfo.setUpdatedDate(0);
                    imageInfo.setUpdatedTime(0);
                    cImage.setImageInfo(m_ImagingProxy.updateImageInfo(imageInfoOld, imageInfo));
                }
                catch (Throwable e)
                {
                    String strError = ResImg.E_UPDATE_IMAGE + " " + cImage.getImageID();
                    RxLogWriter.writeLogMsg(strError, e);
                    strError += "\n";
                    JOptionPane.showMessageDialog(this,
                            strError + e.getMessage(), RxText.L_INACTIVATE,
                            JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    // The displayed image is cleared whether or not the update succeeded, and the
                    // list is refreshed afterwards.
                    setCImage(null, false);
                }
                updateImageList(false);
            }

        }
    }

    private void onDelete()
    {
        // Deleting while the volume view is busy is refused.
        if (m_VoxelCubeUI.isBusy())
        {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
            return;
        }

        CImage cImage = m_ImageController.getCImage();

        // On the surface scan tab the current scan is deleted instead of the controller's image.
        if (m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null && m_TabbedPane != null
                && m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)
        {
            cImage = m_SurfaceScanUI.getCurrentScan();
        }
        deleteImage(cImage);
    }

    public void showProperties(CImage cImage)
    {
        // A null image opens nothing. Only one dialog of each kind is shown at a time.
        if (cImage != null && cImage.is3dVolume())
        {
            if (m_PropertiesDlg != null && m_PropertiesDlg.isShowing())
                return;

            m_PropertiesDlg = new Img3DPropertiesDlg(m_App.getMainFrame(), m_App
                    .getMainFrame(), m_ImagingProxy, cImage);

            // The volume dialog is modal only on the first tab. Elsewhere setVisible returns at
            // once and the return value is read before the user answers.
            if (m_TabbedPane.getSelectedIndex() == 0)
            {
                m_PropertiesDlg.setModal(true);
            }
            m_PropertiesDlg.setVisible(true);

            // A return value of 0 pushes the edited image back through the controller.
            if (m_PropertiesDlg.getReturnValue() == 0)
                m_ImageController.updateImage(this, cImage);
        }
        else if (cImage != null && cImage.getImageType() == 8)
        {
            if (m_SurfaceScanPropertiesDlg != null && m_SurfaceScanPropertiesDlg.isShowing())
                return;

            m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg(m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cImage);
            m_SurfaceScanPropertiesDlg.setModal(true);
            m_SurfaceScanPropertiesDlg.setVisible(true);

            if (m_SurfaceScanPropertiesDlg.getReturnValue() == 0)
            {
                m_ImageController.updateImage(this, cImage);
            }

        }
    }

    private void onShowProperties()
    {
        CImage cImage = m_ImageController.getCImage();

        if (m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null)
        {
            Object cardControl = m_MainCardLayout.getCurrentCard();

            // On the surface card a shape must be selected. Its image is the current scan when the
            // IDs match, and otherwise it is fetched by ID alone.
            if (cardControl.equals("SURF"))
            {
                if (m_SurfaceScanUI != null && !m_SurfaceScanUI.isShapeSelected())
                {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                int iImageID = m_SurfaceScanUI.getCImageIDForSelected();

                if (m_SurfaceScanUI.getCurrentScan().getImageID() == iImageID)
                {
                    cImage = m_SurfaceScanUI.getCurrentScan();
                }
                else
                {
                    ImageInfo tempInfo = new ImageInfo();
                    tempInfo.setImageID(iImageID);

                    try
                    {
                        cImage = m_ImagingProxy.getCImage(tempInfo, false, false);
                    }
                    catch (Exception e)
                    {
                        // On failure cImage keeps the controller's image.
                        RxLogWriter.writeLogMsg("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
                    }
                }
            }

        }

        if (cImage == null)
        {
            // Fall back to the image selected in the volume table
            if (m_VolumePreview.m_VolumeTable.getSelectedRow() >= 0)
                cImage = m_VolumePreview.m_VolumeTableModel.m_CImages[m_VolumePreview.m_VolumeTable.getSelectedRow()];

            if (cImage == null)
                return;
        }

        showProperties(cImage);
    }

	/**
	 * Launches the configured external application with the exported current image.
	 * PRESET_PLANSCAN is handled inside this module instead.
	 */
	private void onLaunchApp(final String target_name) {
		if(target_name!=null) {
			if(target_name.equals("PRESET_PLANSCAN")) {
				if (!m_SurfaceScanEnabled) {
					JOptionPane.showMessageDialog(this, ResImg3D.L_NO_SURFACE_MODULE);
					return;
				}

				// The panels are initialised only if either the CBCT or the surface scan setup has
				// not yet run.
				if(!m_CBCTInitDone || !m_SurfaceScanInitDone) {
					System.out.println("Img3DModule:onLaunchApp:planscan:init panels");
					initCBCTPanels(m_SurfaceScanEnabled ? m_SurfaceScanIndex : 1, false);
					if(m_SurfaceScanEnabled)initSurfaceScanPanel(m_SurfaceScanIndex);
				}

				// Waits half a second after panel setup, then reads the current surface scan and
				// opens PlanScan on the event thread.
				new Thread(new Runnable() {

					public void run() {
						try { Thread.sleep(500); } catch (Exception e) {}

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String fileName = null;
								CImage current = m_SurfaceScanUI.getCurrentImage();
								if(current != null) {
									fileName = current.getStringAttrib(740);
								}
								PlanScan ps = new PlanScan(Img3DModule.this);
								ps.onPlanScan(target_name, fileName);
							}
						});
					}
				}).start();


				return;
			}	
		}

		// The target lookup, the export and the process start run off the event thread, so the UI
		// stays responsive while files are written.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(target_name!=null) {
					String target_to_find = target_name;
					// With the surface scan tab current, the OrthoStudio preset is looked up under
					// its surface variant name.
					if((target_to_find.equalsIgnoreCase("PRESET_ORTHOSTUDIO"))&&(m_CurrentUI==m_SurfaceScanUI)) {
						target_to_find = "PRESET_ORTHOSTUDIO_SURFACE";
					}
					LinkedList<LaunchTarget> nameTargetList = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
					// The first target with a matching name wins. If none matches, m_LaunchTarget
					// keeps its earlier value.
					for (LaunchTarget target : nameTargetList) {
						if(target_to_find.equals(target.getName())) {
							m_LaunchTarget = target;
							break;
						}
					}
				}
				else {
					LaunchTarget defaultTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, m_CLocalSettings, 8);
					// only the 3D preset module IDs 5..8 are accepted as default target
					if((defaultTarget!=null)
							&&(((defaultTarget.getModuleID()&0xff)==5)
							||((defaultTarget.getModuleID()&0xff)==6)
							||((defaultTarget.getModuleID()&0xff)==7)
							||((defaultTarget.getModuleID()&0xff)==8))) {
						m_LaunchTarget = defaultTarget;
					}
				}

				if ( m_LaunchTarget == null ) {
					JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
				}

				boolean export2STL = false;
				// Module 7 exports a surface scan to STL rather than the volume, so the image must
				// come from the surface scan tab.
				if((m_LaunchTarget.getModuleID()&0xff)==7) {
					export2STL = true;
				}

				int imageID;
				if(!export2STL) {
					CImage cImage = m_ImageController.getCImage();
					if(cImage == null) {
						return;
					}
					imageID = cImage.getImageID();
				}
				else {
					if((m_CurrentUI!=m_SurfaceScanUI)||(m_SurfaceScanUI==null)) {
						System.out.println("Img3DModule:onLaunchApp:no image to launch with");
						return;
					}
					// An ID of 0 means nothing is selected. The first surface scan ID from the
					// list is used instead.
					if(m_SurfaceScanUI.getCImageIDForSelected() == 0) {
						ArrayList<Integer> imageIDs = m_SurfaceScanUI.getSurfaceScansImageIDs(true);
						if((imageIDs == null)||(imageIDs.isEmpty())) {
							System.out.println("Img3DModule:onLaunchApp:no image to launch with");
							return;
						}
						imageID = imageIDs.get(0);
					}
					else {
						imageID = m_SurfaceScanUI.getCImageIDForSelected();
					}
				}
				
				// Clamps the stored orientation to 1..3, so 0 becomes 1 and 5 becomes 3.
				int iOrhienation = CLocalSettings.getIntVal(10, 1);
				if(iOrhienation < 1)iOrhienation = 1;
				else if(iOrhienation > 3)iOrhienation = 3;

				m_ImageController.resetCursor();
				Img3DModule.this.setCursor(WAIT_CURSOR);
				// Export the image, which the imaging module is handling.

				boolean onefile_per_image = true;
				// Module 6 writes several files into a directory named after the image. Every
				// other module writes a single file.
				if((m_LaunchTarget.getModuleID()&0xff)==6) onefile_per_image = false;

				boolean forceDicomdir = false;
				// Bits above the low byte are option flags, and the low byte selects the preset
				// module. Either 0x100 or 0x200 forces a DICOMDIR, so a module ID of 0x206 means
				// module 6 with DICOMDIR, with raw files kept.
				if( (((m_LaunchTarget.getModuleID() & 0x100) >> 8) != 0 )||
						( (m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0) forceDicomdir = true;

				boolean deleterawAfterExport = true;
				// Flag 0x200 both forces a DICOMDIR and keeps the raw files after export.
				if( ((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0) deleterawAfterExport=false;				  

				boolean skipDICOM = false;
				if( ((m_LaunchTarget.getModuleID()&0x400) >> 8) != 0) skipDICOM = true;

				boolean android = false;
				// Module 8 always skips DICOM, whether or not flag 0x400 is set.
				if(((m_LaunchTarget.getModuleID()&0xff)==8)) {
					android = true;
					skipDICOM = true;
				}

				String directory=null;
				String filename=null;
				if(!onefile_per_image) {
					// For image 1234 this gives the directory "<temp>1234" and the file prefix
					// "1234_".
					File imgdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
					if(!imgdir.exists())imgdir.mkdir();
					directory = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
					filename = Integer.toString(imageID) + "_";
				}
				else {
					directory = FileTools.getTempDir();
					if(export2STL)filename = Integer.toString(imageID);
					else filename = Integer.toString(imageID) + ".dcm";
				}

				LinkedList<String> exportedImagesList = null;
				try {
					System.out.println("Img3DModule:onLaunchApp:exporting data");
					exportedImagesList = onExportImage(false, true, directory, filename, onefile_per_image,forceDicomdir, deleterawAfterExport, skipDICOM,  android,iOrhienation,false);
					// The export runs on export_progressthread. Polling every 100 ms makes the
					// external application start only after that thread has finished writing.
					if(export_progressthread.isAlive()) {
						System.out.println("Img3DModule:onLaunchApp:waiting for export to finish");
						do {
							Thread.sleep(100);
						}while(export_progressthread.isAlive());
					}
					System.out.println("Img3DModule:onLaunchApp:export finished");
					System.runFinalization();
					System.gc();
					Img3DModule.this.setCursor(null);
				}
				catch(Throwable e) {
					Img3DModule.this.setCursor(null);
					String szMsg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
					RxLogWriter.writeLogMsg(szMsg, e);
					szMsg += "\n";
					szMsg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, szMsg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					return ;
				}

				// If the export returns no paths, the paths in alternativeImagePathList are passed
				// instead.
				if((exportedImagesList==null)||(exportedImagesList.size()<1))
				{
					System.out.println("Using altimgpathlist");
					exportedImagesList = alternativeImagePathList;
				}
				m_ImageController.resetCursor();

				String folder = null;
				if(!onefile_per_image) {
					folder = FileTools.getTempDir() + Integer.toString(imageID)  + FileTools.getFileSeparator();
				}
				else {
					// In single-file mode the launched application gets the full file path, for
					// example "<temp>1234.dcm", or "<temp>1234" for STL.
					folder = directory + filename;
				}

				LinkedList<String> arguments = new LinkedList<String>();
				arguments.add(m_LaunchTarget.getPath());
				try {
					arguments.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_CPatient, folder, exportedImagesList));
					ProcessBuilder pb = new ProcessBuilder(arguments);
					RxLogWriter.writeLogMsg("Launching: " + arguments.toString());
					pb.start();
				}
				catch (Throwable e) {
					String szMsg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " ";
					szMsg += m_LaunchTarget.getName();
					szMsg += "\n";
					szMsg += m_LaunchTarget.getPath();
					szMsg += "\n";
					szMsg += "Command Line: ";
					szMsg += arguments.toString();
					szMsg += "\n";
					RxLogWriter.writeLogMsg(szMsg, e);
					szMsg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, szMsg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
				}
			}
		}).start();
	}

	private void onSendToiPhone() {
		CDecodedImage rxImage = null;
		BufferedImage previewImage = null;

		if ( m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex ) {
			if(m_SurfaceScanUI != null) {		
				int imageID = m_SurfaceScanUI.getCImageIDForSelected();
				// IDs below 1 mean no surface scan is selected.
				if(imageID < 1) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageID(imageID);

				CImage cImage = null;
				try {
					cImage = m_App.getImagingProxy().getCImage(imageInfo, false, true);
					// If the first fetch carries no surface scan data, the image is fetched again
					// with the other flag pair, and that copy is sent.
					if(cImage.getSurfaceScanImage() != null) {
						rxImage = new CDecodedImage(cImage);
					}
					else {
						cImage = m_App.getImagingProxy().getCImage(imageInfo, true, false);
						rxImage = new CDecodedImage(cImage);
					}
					previewImage = ImageIO.read(new ByteArrayInputStream(cImage.getArrImage()));
				}
				catch(Exception ex) {
					ex.printStackTrace(System.out);
				}
				//No preview image, replace it with surface scan icon
				if((previewImage == null) && (cImage != null)) {
					System.out.println("Img3DModule:onSendToiPhone:No preview image");
					ImageIcon iconimage;
					// Attribute 1100 selects the placeholder icon. Phases not listed fall back to
					// the restoration icon, and a missing attribute gives the STL icon.
					ImageAttrib phase_attrib = cImage.getAttrib(1100);
					if(phase_attrib != null) {
						int phase = phase_attrib.getIntValue();
						if(phase == 5) {
							iconimage = VolumePreview.m_CadCamPreop;
						}
						else if(phase == 6) {
							iconimage = VolumePreview.m_CadCamPrep;
						}   			
						else if(phase == 4) {
							iconimage = VolumePreview.m_CadCamOpposing;
						}
						else if(phase == 3) {
							iconimage = VolumePreview.m_CadCamBuccal;
						}
						else if(phase == 1) {
							iconimage = VolumePreview.m_CadCamBite;
						}
						else {
							iconimage = VolumePreview.m_CadCamRestoration;
						}
					}
					else {
						iconimage = VolumePreview.m_STLImage;
					}
					// ARGB keeps the icon's transparency in the preview.
					previewImage = new BufferedImage(iconimage.getIconWidth(), iconimage.getIconHeight(), BufferedImage.TYPE_INT_ARGB); 
					Graphics2D bGr = previewImage.createGraphics();
					bGr.drawImage(iconimage.getImage(), 0, 0, null);
					bGr.dispose();
				}
			}
		}
		else {
			// The preview comes from a separately fetched copy. If that fetch fails, the image is
			// still sent, without a preview.
			CImage cImage = m_ImageController.getCImage();
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setImageID(cImage.getImageID());
			CImage cImage2 = null;
			try {
				cImage2 = m_App.getImagingProxy().getCImage(imageInfo, false, true);	
				CDecodedImage decodedImage = new CDecodedImage(cImage2);
				previewImage = decodedImage.getDisplayImage(false);
			}
			catch(Exception ex) {
				ex.printStackTrace(System.out);
			}
			rxImage = new CDecodedImage(cImage);
		}

		if(rxImage == null) {
			System.out.println("Img3DModule:onSendToiPhone:No image to send");
			return ;     		
		}

		SendToiPhoneDlg stiPhonedlg = new SendToiPhoneDlg(m_App, m_App.getMainFrame(), rxImage, previewImage, m_CLocalSettings, m_CPatient);
		stiPhonedlg.setVisible(true);

	}

	private void onDicomStorage(boolean aForceDepartment)
	{
		CDicomAe cDicomAe = m_ImagingServices.getStorageAE(aForceDepartment ? null : this);
		Boolean viewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		// Returns only when there is no storage AE, the department is not forced and the client is
		// not a viewer. Otherwise a missing AE is built from settings 400 to 402.
		if (cDicomAe == null && aForceDepartment == false && viewer == false) {
			return;
		}
		
		if(cDicomAe == null)
		{
			DicomAe dicomAe = new DicomAe();
			String hostname = m_SettingsDelegator.getStringVal(400, "myphone.addr");
			String aetitle  = m_SettingsDelegator.getStringVal(402, "iPhone");
			// The default port 0x1000 is 4096.
			int port        = m_SettingsDelegator.getIntVal(401, 0x1000);

			dicomAe.setAeTitle(aetitle);
			dicomAe.setHostName(hostname);
			dicomAe.setPortNumber(port);
			LinkedList imageAttributeList = new LinkedList(); 
			cDicomAe = new CDicomAe(dicomAe,imageAttributeList);
		}

		String sourceAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

		CImage cImage = m_ImageController.getCImage();
		if (cImage == null) {
			return;
		}
		// The current window center and width are also written into attributes 181 and 180 of the
		// image being stored.
		CDecodedImage decodedImage = new CDecodedImage(cImage);
		// The window center is the voxel cube level shifted by -1000, so a level of 1400 gives a
		// center of 400.
		decodedImage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
		decodedImage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

		//Settings update
		cImage.replaceAttribute(181, decodedImage.m_WindowCenter);
		cImage.replaceAttribute(180, decodedImage.m_WindowWidth);

		LinkedList<CDecodedImage> selectedImages = new LinkedList<CDecodedImage>();
		selectedImages.add(decodedImage);

		DicomStorage3DDlg dicomStorage3DDlg = new DicomStorage3DDlg(m_App, m_VoxelCubeUI, m_ImagingProxy, m_CPatient, m_CUser, cDicomAe, sourceAeTitle, selectedImages, null, aForceDepartment);
		dicomStorage3DDlg.setVisible(true);
	}

	@Override
	public IImagingServices getImagingServices() {
		return m_ImagingServices;
	}

	protected void onPrint(ActionEvent aActionEvent){
		m_CurrentUI.onSave2D(m_ImagingServices , true, false);
	}

	protected void onDicomPrint() {
		m_CurrentUI.onSave2D(m_ImagingServices , true, true);
	}
	private void onDDXExport() {
		String publickey = null;
		String privatekey = null;
		CUser cuser = m_App.getCurrentUser();
		if(cuser != null) {
			publickey = cuser.getCPerson().getDDXPublicKey();
			privatekey = cuser.getCPerson().getDDXPrivateKey();
			// setUserKeys is called only when both keys are present and longer than 20 characters.
			boolean keysvalid = ((privatekey != null) && (publickey != null) &&
					(privatekey.length() > 20) && (publickey.length() > 20));
			if(keysvalid) {
				m_DDXServices.setUserKeys(publickey, privatekey);
			}
		} 

		boolean export_started = false;
		// While a send is running, no new export starts. The existing dialog is only shown again,
		// and the method returns at the check further down.
		if(m_ddxSenderDlg != null) {
			export_started = m_ddxSenderDlg.isSendingThreadRunning();
		}

		boolean onefile_per_image = true;   //false will export multiple files to single directory

		if(!export_started) {
			m_DDXServices.setExportStatusFlag(DDXServices.EXPORT_STARTED);
			onExportImage(true);
		}

		if(m_ddxSenderDlg == null) {
			// The sender dialog is created once and reused on later calls.
			m_ddxSenderDlg = new DDXSenderDlg(m_App, m_ImagingProxy, this, getAppFrame(), "DDX Cloud", false, null);
		}
		m_ddxSenderDlg.setVisible(true);
		if(export_started) return;

		m_ddxSenderDlg.updateAccounts();

		// patient related
		CImage cimg = null;
		ImageInfo[] imginfo = null;
		ImageInfo filed_img = null;

		if(onefile_per_image) {
			if(m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex) {
				int imageID = m_SurfaceScanUI.getCImageIDForSelected();
				ImageInfo getimageInfo = new ImageInfo();
				getimageInfo.setImageID(imageID);
				try {
					cimg = m_ImagingProxy.getCImage(getimageInfo, false, false);
					filed_img = cimg.getImageInfo();
				}
				catch (Exception ex) { RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", ex); }
			}
			else {   	  	
				cimg = m_ImageController.getCImage();   	
				if(cimg != null) {
					filed_img = cimg.getImageInfo();
				}
			}
			// With no image, the dialog stays open without image data.
			if(cimg == null) {
				return;
			}

			imginfo = new ImageInfo[1];
			imginfo[0] = filed_img;
			LinkedList[] attribs1 = new LinkedList[1];
			LinkedList attributes = cimg.getAttributes();
			attribs1[0] = attributes;

			m_ddxSenderDlg.setImageData(imginfo, attribs1);

			createDDXInfo(filed_img, attribs1);

		}
	}

	public void createDDXInfo(ImageInfo filed_img,
			LinkedList[] attribs1
					) {

		String imgfiles[] = new String[1];
		ImageInfo imgfilednames[] = new ImageInfo[1];
		imgfilednames[0] = filed_img;

		try {

			String exportfilename = m_DDXServices.getExportFileName();
			int filecount = -1;
			// This loop runs once, and filecount goes from -1 to 0. With no export file name,
			// imgfiles[0] stays null and the unmodified ImageInfo is kept.
			for (int i = 0; i < 1; i++) {

				ImageInfo modimgt = new ImageInfo(filed_img);

				if (exportfilename != null) {
					filecount++;
					// The file length is narrowed to int, so only sizes up to Integer.MAX_VALUE
					// carry over unchanged.
					modimgt.setImageSize((int) new File(exportfilename).length());
					imgfiles[filecount] = exportfilename;
					imgfilednames[filecount] = modimgt;
				}

			}

			m_ddxSenderDlg.setFileNames(imgfiles);

		} catch (Exception e) {
			System.out.println(e);
		} finally {
			// The image data and accounts are refreshed even when reading the export file fails.
			m_ddxSenderDlg.setImageData(imgfilednames, attribs1);
			m_ddxSenderDlg.updateAccounts();
		}
	}

	public void onCloudExport(boolean isCadcamExport, CImage cadcamCaseCimage, ArrayList<Integer> cadcamSurfaceModelsImageIds, ArrayList<CImage> exportablePDFs) {
		CUser currentUser = m_App.getCurrentUser();
		boolean cloudLoginOk = true;
		int authStepCount = 1;
		//1. Authenticate... if needed
		if (!m_CloudServices.isAuthenticated(currentUser.getCPerson().getCloudUserName())) {
			//Log in to cloud
			CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
			cloudLoginDlg.connectCloud();
			cloudLoginOk = cloudLoginDlg.isConnectionOk();
			cloudLoginDlg.setVisible(false);
			cloudLoginDlg = null;
		}
		else {
			//already authenticated: check cloud keys
			CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
			cloudLoginOk = cloudLoginDlg.checkCloudKeys();
			cloudLoginDlg.setVisible(false);
			cloudLoginDlg = null;
		}
		
		if(cloudLoginOk) {
			//2. Get cloud account information
			CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
			boolean checkExtraAuthentication = checkExtraAuthentication();
			if(accInfo == null) {
				System.out.println("onCloudExport(): Account info null.");
				CloudResponseCarrier authenticationResponse = m_CloudServices.getAuthenticationResponse();
				// An error dialog is shown only when a response exists and its status is not 200.
				// A null response or a 200 ends the export silently.
				if(authenticationResponse != null && authenticationResponse.getHttpStatusCode() == 200) {
					//no error shown
				}
				else if(authenticationResponse == null)  {
					//no error shown
				}
				else {
					CloudSenderDlg.showCloudError(authenticationResponse.getHttpStatusCode());
				}
			}
			else if(!checkExtraAuthentication) {
				System.out.println("onCloudExport(): Extra login FAILED or CANCELLED.");
			} else {
				//3.Select files for sending
				Img3DModule thisObject = this;
				// This is reset first so the worker below waits for the dialog built for this call
				// and not for one left from an earlier export.
				m_cloudSenderDlg = null;
				boolean isSurfaceScanTab = m_CurrentUI == m_SurfaceScanUI;
				// The dialog is built on the event thread, while the worker thread below fills it,
				// so the two meet only through m_cloudSenderDlg.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(isSurfaceScanTab) {
							Object objectView = m_SurfaceScanUI.getCurrentScan();
						}
						m_cloudSenderDlg = new CloudSenderDlg(thisObject, m_CUser, m_App, m_ImagingProxy, (ICloudSteward) thisObject, getAppFrame(), "Cloud Export", true, false, accInfo, isSurfaceScanTab, isCadcamExport, cadcamCaseCimage != null, false);
					}
				});

				new Thread(new Runnable() {
               @Override
                public void run() {
						int i = 0;
						// The worker polls up to 50 times at 100 ms, about 5 seconds. If the
						// dialog is still null after that, the export ends without any message.
						while(m_cloudSenderDlg == null && i < 50) {
							System.out.println("m_cloudSenderDlg null, waiting other thread to initialize it... turn: " + i);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace(System.out);
							}
							i++;
						}
						
						if(m_cloudSenderDlg == null) {
							return;
						}
						m_cloudSenderDlg.updateContactList();
						m_cloudSenderDlg.clearSelectedAttachmentsList();
						// An inactive order status is only logged, and the export still goes on.
						if(accInfo.getOrderStatus() == 0) {
							System.out.println("Cloud order status inactive");
						}
						
						m_ImageController.storeCurrentView();
						LinkedList<CImage> strPdfList = new LinkedList<CImage>();
						ImageInfo imageInfo = new ImageInfo();
						imageInfo.setPatientID(m_CPatient.getPersonID());
						imageInfo.setImageType(9);

                        try {
                            LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(imageInfo);
                            strPdfList = m_ImagingProxy.getCImagesForImageInfos(imageInfos);
                        } catch (RemoteException e1) {
                            RxLogWriter.writeLogMsg("Error (RemoteException) while listing attachment images for cloud sender dlg.");
                            e1.printStackTrace();
                        }
                        catch (Exception e) {
                            RxLogWriter.writeLogMsg("Error (Exception) while listing attachment images for cloud sender dlg.");
                            e.printStackTrace();
                        }

                        ArrayList<CDecodedImage> cdiList = new ArrayList<CDecodedImage>();
                        for(CImage cim : strPdfList) {
                            cdiList.add(new CDecodedImage(cim));
                        }
						m_cloudSenderDlg.setAvailableAttachments(cdiList, exportablePDFs);
						
						CImage cloudExportImage = null;
						LinkedList<CImage> cloudDataImages = new LinkedList<CImage>();
						ArrayList<IImplantModel> stlImplants = new ArrayList<IImplantModel>();
						ArrayList<CImage> profaceOverlays = new ArrayList<CImage>();
						
						// The data comes from one source only. That is the given CAD/CAM model
						// ids, or every surface scan on the scan tab, or else the fitted STL
						// implants and active ProFace overlays.
						if(isCadcamExport) {
							if(cadcamSurfaceModelsImageIds != null) {
								Iterator<Integer> sit = cadcamSurfaceModelsImageIds.iterator();
								while(sit.hasNext()) {
									int next = sit.next();
									imageInfo = new ImageInfo();
									imageInfo.setImageID(next);
									Overlay miOverlay = null;
									CImage miDataSet = null;
									try {
										miDataSet = m_ImagingProxy.getCImage(imageInfo, false, false);
										if(miDataSet != null) {
											cloudDataImages.add(miDataSet);
										}
									} catch (Exception e) {
										System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
									}
								}
							}
							
						}
						else if(isSurfaceScanTab) {
							Iterator<Integer> sit = m_SurfaceScanUI.getSurfaceScansImageIDs(true).iterator();
							while(sit.hasNext()) {
								int next = sit.next();
								imageInfo = new ImageInfo();
								imageInfo.setImageID(next);
								Overlay miOverlay = null;
								CImage miDataSet = null;
								try {
									miDataSet = m_ImagingProxy.getCImage(imageInfo, false, false);
									if(miDataSet != null) {
										cloudDataImages.add(miDataSet);
									}
								} catch (Exception e) {
									System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
								}
							}
						}
						else {
							stlImplants = getFittedSTLImplants();
							profaceOverlays = getActiveProfaceCImages();
						}

						// A given CAD/CAM case image takes priority over the image open in the
						// viewer. With neither present, null is packaged.
						if(cadcamCaseCimage != null) {
							cloudExportImage = cadcamCaseCimage;
						}
						else if(m_ImageController.imageAvailable()) {
							cloudExportImage = m_ImageController.getCImage();
						}
						
						m_cloudSenderDlg.setAccountInfo(accInfo);
						// These fields are cleared on the image object itself before packaging.
						// That object is the caller's case image or the one returned by the image
						// controller.
						if(cloudExportImage != null) {
							cloudExportImage.setImageArr(null);
							cloudExportImage.setPseudoPoints(null);
							cloudExportImage.setSurfaceScanImage(null);
						}
						
						m_cloudSenderDlg.init3DCloudPackage(cloudExportImage, cloudDataImages, m_CloudServices.getKonakartId(), stlImplants, profaceOverlays);
						m_cloudSenderDlg.setVisible(true);
					}
				}).start();

			}
		}
	}
	
	/**
	 * Check for extra authentication
	 */
	private boolean checkExtraAuthentication() {
		boolean checkExtraAuthentication = true;
		// Extra authentication runs only when setting 906 is above 0, and otherwise passes at
		// once. The loop repeats until the login matches (0) or is cancelled (2). A mismatch (1)
		// shows an error and asks again, and any other result asks again without a message.
		if(RxSettings.getGN(906, 0) > 0) {
			checkExtraAuthentication = false;
			int authStepCount = 1;
			//Log in to cloud
			CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, m_CUser, ResBase.L_CLOUD_LOGIN, true, true);
			do {
				cloudLoginDlg.compareLoginToActiveCredentials();
				
				int comparisonResult = cloudLoginDlg.getComparisonResult();
				
				if(comparisonResult == 0) { //match
					checkExtraAuthentication = true;
				}
				else if(comparisonResult == 1) { //mismatch
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.L_CLOUD_CREDS_DONT_MATCH, ResBase.L_CLOUD_LOGIN, JOptionPane.ERROR_MESSAGE);
				}
				else if(comparisonResult == 2) { //cancelled
					break;
				}
			}while(!checkExtraAuthentication);
		}
		return checkExtraAuthentication;
	}

	public void beginDDXExport(boolean isCadcamExport, ArrayList<Integer> cadcamSurfaceModelsImageIds, CImage cadcamCaseCimage, ICadCamServices cadCamServices) {
		ImageInfo imageInfo = null;
		CUser currentUser = m_App.getCurrentUser();
		if(currentUser != null) {
			String pubKey  = currentUser.getCPerson().getDDXPublicKey();
			String privKey = currentUser.getCPerson().getDDXPrivateKey();
			
			boolean keys = false;
			if(privKey != null && pubKey != null) {
				// Keys count only when both are present and longer than 20 characters. Otherwise
				// setUserKeys is not called and the DDX service keeps whatever keys it had.
				if(privKey.length() > 20 && pubKey.length() > 20) {
					keys = true;
				}
			}
			
			if(keys) {
				m_DDXServices.setUserKeys(pubKey, privKey);
			}
		}

		boolean addCalibrationFile = true;
		boolean hasCaseImage = (cadcamCaseCimage != null);

		Img3DModule thisObject = this;
		// The DDX dialog is created once and reused on later calls. It is shown and its accounts
		// are refreshed before the package is built.
		if(m_ddxSenderDlg == null) {
			m_ddxSenderDlg = new DDXSenderDlg(m_App, m_ImagingProxy, thisObject, getAppFrame(), "DDX Cloud", false, cadCamServices);
		}
		m_ddxSenderDlg.setVisible(true);
		
		m_ddxSenderDlg.updateAccounts();
		
		CImage miDataSet = null;
		LinkedList<CImage> cloudDataImages = new LinkedList<CImage>();
		// Model ids that fail to load are logged and skipped, so the package may hold fewer images
		// than ids given.
		if(cadcamSurfaceModelsImageIds != null) {
			Iterator<Integer> sit = cadcamSurfaceModelsImageIds.iterator();
			while(sit.hasNext()) {
				int next = sit.next();
				imageInfo = new ImageInfo();
				imageInfo.setImageID(next);
				miDataSet = null;
				try {
					miDataSet = m_ImagingProxy.getCImage(imageInfo, false, false);
					if(miDataSet != null) {
						cloudDataImages.add(miDataSet);
					}
				} catch (Exception e) {
					System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
				}
			}
		}
		
		m_ddxSenderDlg.init3DCloudPackage(cadcamCaseCimage, cloudDataImages, addCalibrationFile, hasCaseImage);
	}
	
	private ArrayList<IImplantModel> getFittedSTLImplants() {
		ArrayList<IImplantModel> stlImplantsList = new ArrayList<IImplantModel>();
		
		Collection<SurfaceOverlayModel> stlImplants = m_PlanController.getSTLImplants().values();
		for(SurfaceOverlayModel osm : stlImplants) {
			stlImplantsList.add(osm);
		}
		
		return stlImplantsList;
	}
	
	private ArrayList<CImage> getActiveProfaceCImages() {
		ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
		
		try {
			// Overlays are refreshed before being read so the enabled states below are current.
			m_ImageController.updateOverlays(1);
			if (m_ImagingProxy != null && m_ImageController.imageAvailable()) {
				LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
				if (overlays != null) {
					HashMap<Integer, ProfaceObjectBrowserGroup.ProfaceElement> mProfaceElements = m_ImageController.getProfaceElements();
					for (Overlay overlay : overlays) {
						CImage miDataSet = null;
						// Only overlays of type 1 that have a browser element whose overlay status
						// is 3 are collected.
						if(overlay.getType() == 1) {
							int enabledStatus = 0;
							int overlayID = overlay.getOverlayID();
							
							if(mProfaceElements != null) {
								if(mProfaceElements.containsKey(overlayID)) {
									ProfaceObjectBrowserGroup.ProfaceElement profaceElement = mProfaceElements.get(overlay.getOverlayID());
									Overlay profaceOverlay = profaceElement.getOverlay();
									enabledStatus = profaceElement.getOverlay() == null ? 0 : profaceOverlay.getEnabled();
									
									if(enabledStatus == 3) {
										try {
											miDataSet = m_ImageController.getProFaceCImage(overlay, false, false);
										} catch (Exception e) {
											RxLogWriter.writeLogMsg("Img3DModule.getActiveProfaceCImages: Error fetching active overlay, " + e.getMessage());
											// A failed fetch returns the overlays gathered so far,
											// and the rest are not tried.
											return profaceCImages;
										}
									}
								}
							}
							if(miDataSet != null) {
								profaceCImages.add(miDataSet);
							}
						}
					}
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace(System.out);
		}
		
		return profaceCImages;
	}
	
	
	@Override
	public String exportSTLToCloudPackage(String destinationDir, CImage exportImage, String filename, boolean exportInfoFile) {
		// The surface scan tab is built on demand on the event thread, with the CBCT panels first
		// if needed. invokeAndWait blocks until it is done, and a failure is only printed before
		// the export continues.
		if(!m_SurfaceScanInitDone) {
			System.out.println("Img3DModule:exportSTLToCloudPackage:init Surface Scan module");
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if (!m_CBCTInitDone) {
							initCBCTPanels(m_SurfaceScanIndex, false);
						}
						m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
						initSurfaceScanPanel(m_SurfaceScanIndex);
						enableExplorerButtons(false);
						enableImagingButtons(false);
						enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null); // enable proface buttons when a scan is present
					}
				});
			}
			catch (Exception exc) {
				exc.printStackTrace(System.out);
			}
		}
		String stlPathWritten = "";
		boolean exportOK = false;
		int exportType = 2;
		// Subtypes 100 and 110 use export type 0 and always go through the surface scan UI. Others
		// use type 2 and are read from the database when the image has fewer than 2 array entries
		// or none at all.
		int imageType = exportImage != null ? exportImage.getImageInfo().getImageSubType() : 0;
		if(imageType == 100 || imageType == 110) {
			exportType = 0;
		}
		if(exportImage != null && (exportImage.getArrImage() == null || exportImage.getArrImage().length < 2) && exportType != 0) {
			stlPathWritten = exportStlFromDb(exportImage, destinationDir, filename);
			if(stlPathWritten != null && !stlPathWritten.isEmpty()) {
				exportOK = true;
			}
			else {
				RxLogWriter.writeLogMsg("ERROR Surface scan export (from DB) failed: " + exportOK);
			}
		}
		else if(exportImage != null) {
			int imageID = exportImage.getImageID();
			ControllableShape3D controllableShape3D = m_SurfaceScanUI.getControllableShapeWithImageId(imageID);
			stlPathWritten = m_SurfaceScanUI.exportSurfaceScan(destinationDir, filename, exportType, true, true, controllableShape3D);
			if(stlPathWritten != null && !stlPathWritten.isEmpty()) {
				exportOK = true;
			}
			else {
				RxLogWriter.writeLogMsg("ERROR Surface scan export failed: " + exportOK);
			}
		}
		
		if(exportOK) {
			if(exportInfoFile) {
				// No separator is inserted here, so destinationDir must end with one. For example
				// "out/" plus "case" gives "out/case.txt".
				String infoFileName = destinationDir + filename + ".txt";
				try {
					ExportTools.writeImageInfoFile(exportImage, m_CPatient, m_CUser.getCPerson(), infoFileName, false);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Img3DModule.exportSTLToCloudPackage() - Failed to write image info file for surface scan - " + infoFileName, e);
				}
			}
		}
		
		return stlPathWritten;
	}

	private String exportStlFromDb(CImage exportImage, String destinationDir, String filename) {
		String path = null;
		
		boolean loadWithImage = true;
		boolean loadOverlays = false;
		try {
			CImage loadedImage = m_App.getImagingProxy().getCImage(exportImage.getImageInfo(), loadWithImage, loadOverlays);
			
			SurfaceParams surfaceParams = new SurfaceParams();
			surfaceParams.setImageID(loadedImage.getImageID());
			surfaceParams.setName("");

			SurfaceModel model = null;
			ProFaceImageReader reader = new ProFaceImageReader(loadedImage.getSurfaceScanImage());
			model = reader.getSurfaceModel();
			
			Point3d[] mesh = null;
			Point3f[] nodes = null;
			int[] indexes = null;
			model.getShape3D();
			if (model instanceof ImportModel) {
				ImportModel importedModel = (ImportModel) model;
				int disabledTrianglesLength = 0;
				boolean[] disabledTriangleArray = null;
				if(importedModel.getDisabledTriangleArray() != null) {
					// The length comes from the array already on the model and is 0 when there is
					// none. It sizes the array decoded from the file.
					disabledTrianglesLength = importedModel.getDisabledTriangleArray().length;
				}
				
				Object surfaceModel = null;
				byte[] disabledFileBytes = null;
				try {
					surfaceModel = loadedImage.getSurfaceModel();
					// The surface model is detached only for the duration of the file request. If
					// the request throws, it is not put back.
					loadedImage.setSurfaceModel(null);
					disabledFileBytes = m_App.getImagingProxy().getImageSpecificBinaryFile(loadedImage, 300);
					loadedImage.setSurfaceModel(surfaceModel);
					
					if(disabledFileBytes != null) {
						disabledTriangleArray = ProFaceImageReader.getDisabledTriangleArray(disabledTrianglesLength, disabledFileBytes);
					
						if(disabledTriangleArray != null) {
							importedModel.setDisabledTriangleArray(disabledTriangleArray);
							model.getShape3D();
						}
					}
				}
				catch (Exception exc) {
					exc.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array " + " - " + exc.getMessage(), true);
				}
				mesh = importedModel.getMesh();
				nodes = importedModel.getNodes();
				indexes = importedModel.getIndices();
			}
			else {
				// Any model other than ImportModel is cast to ProFaceImage, and nodes stays null
				// for writeSTL.
				ProFaceImage profaceModel = (ProFaceImage) model;
				mesh = profaceModel.getMesh();
				indexes = profaceModel.getIndices();
			}
			
			String filePathString = "";
			// This avoids a doubled separator. "out/" and "out" both give "out/case.stl" for
			// filename "case".
			if(destinationDir.endsWith(FileTools.getFileSeparator())) {
				filePathString = destinationDir + filename + ".stl";
			}
			else {
				filePathString = destinationDir + FileTools.getFileSeparator() + filename + ".stl";
			}
			File stlFile = new File(filePathString);
			RxLogWriter.writeLogMsg("CAD/CAM -> Cloud/PmBridge, exporting stl: " + filePathString);
			try {
				RxMeshTools.writeSTL(nodes, mesh, indexes, stlFile);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				// A failed write only shows a dialog. The path is still returned, so callers
				// checking for a non-empty path take it as written.
				JOptionPane.showMessageDialog(this, e.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
			}
		
			path = filePathString;
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		return path;
	}

	@Override
	public LinkedList<String> export3x3DforCloudPackage(String destinationDir, String filename, boolean exportInfoFile, boolean isCadcamExport) {
		boolean cbct 							= true;
		boolean topoData 					= false;
		boolean surfaceScans = true;
		boolean proface 						= false;
		boolean stlImplants 				= false;
		boolean profaceOverlays	= false;
		boolean treatmentPlans 			= true;
		
		// Image quality defaults to 1 and is clamped to the range 1 to 3.
		int imageQuality = m_SettingsDelegator.getIntVal(10, 1);
		if(imageQuality < 1) imageQuality = 1;
		else if(imageQuality > 3) imageQuality = 3;
		
		// The plan controller is notified before the case is exported.
		m_PlanController.onExport();
		alternativeImagePathList = export3DCase(cbct, destinationDir, filename, treatmentPlans, exportInfoFile, surfaceScans, isCadcamExport, topoData, imageQuality, false, false);
		
		
		return alternativeImagePathList;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean b) {
		LoginDialog loginDialog = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, b, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false);
		
		return loginDialog.getApproval(this);
	}

	@Override
	public void writeCloudImageInfoFile(CDecodedImage img, String destinationDir, CPatient patient, String infoFileName, boolean info3D, String commentsOrNull) {
		CPerson cPerson = m_CUser.getCPerson();
		// The ".txt" suffix is added here, so callers pass the name without it.
		infoFileName += ".txt";
		RxLogWriter.writeLogMsg("Cloud: Writing info file " + infoFileName);
		ImgExporter.writeInfoFile(img, destinationDir, patient, cPerson, infoFileName, info3D, commentsOrNull);
	}

	public void exportDicomImage(CDecodedImage img, File file, String pixelValueUnits) {
	}
	
	public void fetchDataSet() {
		String 				host = m_SettingsDelegator.getStringVal(1);
		final int 			port = m_SettingsDelegator.getIntVal(1);
		if(host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(m_VoxelCubeUI.isBusy()){
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		if(m_NORREVIA == null)
			m_NORREVIA = new NorreVia(null, host, port);

		// Set before the dataset ID is looked up, so it is still set even when the lookup fails
		// and the method returns.
		m_VoxelCubeUI.m_ReReconstruct = true;

		final String idstring = getDataSetID(m_ImageController.getCImage(), m_NORREVIA, host, port, false, true);
		if(idstring == null || idstring.length() < 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_FETCH_DATASET_ERROR, ResImg3D.L_FETCH_DATASET_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				// Runs on a worker thread, so the blocking getDebugDataset call does not freeze
				// the window that called fetchDataSet.
				JDialog 		jd =
					new JOptionPane(ResImg.L_PLEASE_WAIT + "...",
	                      JOptionPane.INFORMATION_MESSAGE).createDialog(
	                      m_App.getMainFrame(), ResImg3D.L_FETCHING_DATASET);
				// Non-modal, so setVisible returns at once and the download below can start while
				// the wait dialog shows.
				jd.setModal(false);
				jd.setVisible(true);
				long nanon = System.nanoTime();

				System.out.println("Img3DModule:fetchDataSet:calling NORREVIA:getDebugDataset("+host+", "+port+", "+idstring+")");
				byte[] dsdata = m_NORREVIA.getDebugDataset(host, port, idstring);
				System.out.println("Img3DModule:fetchDataSet:NORREVIA:getDebugDataset() took:"+((float)((System.nanoTime() - nanon)/1E9))+" s");
				jd.setVisible(false);
				if(dsdata != null) {
					// The chooser is built under the system look and feel, and the application
					// look is restored right after the dialog closes.
					UITools.setSystemLookAndFeel();
					JFileChooser 	jfc = new JFileChooser();
					jfc.setMultiSelectionEnabled(false);
					jfc.setDialogType(JFileChooser.SAVE_DIALOG);
					jfc.setSelectedFile(new File(idstring+".tar.gz"));
					int status = jfc.showSaveDialog(m_App.getMainFrame());
					UITools.setRomexisLookAndFeel();
					if(status != JFileChooser.APPROVE_OPTION)
						return;
					File 		f = jfc.getSelectedFile();
					if(f.exists()) {
						int 	res = JOptionPane.showConfirmDialog(Img3DModule.this, 
								RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+f.getPath(), ResImg3D.L_FETCH_DATASET, JOptionPane.YES_NO_OPTION);
						if(res != JOptionPane.YES_OPTION)
							return;
					}
					try {
						FileOutputStream fos = new FileOutputStream(f);
						int index = 0;
						/* Write the dataset in chunks of 1 MB, then the remainder. */
						int part_number = 1048576;// 1MB
						int glen = dsdata.length;
						// Example: 2,621,440 bytes gives npieces 2, two writes of 1,048,576, and
						// then the remainder write of 524,288 bytes.
						int npieces = glen/part_number;
						int part_length = part_number;
						for(int i=0;i<npieces;i++){
							fos.write(dsdata,index,part_length);
							index+=part_length;
						}
						// Covers both the partial last chunk and a dataset smaller than 1 MB,
						// where npieces is 0 and this is the only write.
						if(index<glen){
							part_length=glen-index;
							fos.write(dsdata,index,part_length);
							index+=part_length;
						}
						fos.close();
					} catch(Exception ie) {
						JOptionPane.showMessageDialog(Img3DModule.this, ie.getMessage(),
							ResImg3D.MSG_FETCH_DATASET_ERROR_WRITING, JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else
					JOptionPane.showMessageDialog(Img3DModule.this, null,
							ResImg3D.MSG_FETCH_DATASET_NO_DATA, JOptionPane.ERROR_MESSAGE);
			}
		}).start();
	}

	public void partialReconstruction() {
			if(!m_ImageController.imageAvailable()) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_VOLUME,
					ResImg3D.L_ROI_RECO_NO_VOLUME, JOptionPane.INFORMATION_MESSAGE);
				return;
			}

		int value = m_ImageController.getCImage().getIntAttrib(610);
		// Attribute 610 is set to 1 on every partial copy made below, so a partial result cannot
		// be reconstructed again.
		if(value==1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_ALREADY_ROI,
					ResImg3D.L_ROI_RECO_ALREADY_ROI, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// dataset ID might be stored in image param or attrib
		String stitchedID = m_ImageController.getCImage().getStringAttrib(611);
		// The stitched ID in attribute 611 takes priority; param 605 is used only when that
		// attribute is null.
		final String datasetID = stitchedID == null ? m_ImageController.getCImage().getStringParam(605) : stitchedID;
		System.out.println("Img3DModule:partialReconstruction:datasetID:"+datasetID+":stitchedID:"+stitchedID);
			if(datasetID == null) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_ID,
					ResImg3D.L_ROI_RECO_NO_ID, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			boolean isstitched = false;
			if(m_ImageController.getCImage().getDoubleParam(619)>0.0)
				isstitched = true;
			// check whether program is the accepted one ...
			if(m_NORREVIA == null) {
				String host = m_SettingsDelegator.getStringVal(1);
				int port = m_SettingsDelegator.getIntVal(1);
				m_NORREVIA = new NorreVia(null, host, port);
			}
			int [] srcinf = new int[10];
			if(!m_NORREVIA.fastPartialHighResPossible(datasetID, srcinf)) {
				JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_ROI_RECO_NON_SUPPORTED_PROGRAM,
					ResImg3D.L_ROI_RECO_NON_SUPPORTED_PROGRAM, JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Okay, launch processing

			Thread th = new Thread(new Runnable() {
				public void run() {
					ImageInfo imf = m_ImageController.getCImage().getImageInfo();
					int oldimid = imf.getImageID();
					int val = 0;
					CImage scimg = m_ImageController.getCImage();
					NorreVia dapi = m_NORREVIA;
					int source = (int)scimg.getDoubleParam(1000);
					boolean isspc = false;
					if(source == 211)
						isspc = true;
					LinkedList
					attributes = m_ImageController.getCImage().cloneAttributes();
					LinkedList<ImageParam> excparams = m_ImageController.getCImage().getImageParams();

					int xfrom, xto, yfrom, yto, zfrom, zto, voxfrom, voxto;
					voxfrom = imf.getPixelSize();
					// Halves the voxel size to double the resolution; integer division rounds
					// down, so 75 becomes 37.
					voxto = voxfrom/2;
						int sx = m_ImageController.getSizeX();
						int sy = m_ImageController.getSizeY();
						int sz = m_ImageController.getSizeZ();
						int stframes=0, stwidth=0, stheight=0; // values of the stitched datasets
						try
						{
							int stid = m_ImageController.getCImage().getIntAttrib(611);
							System.out.println("stitchedID:" + stid);
							if (stid > 0) {
								// match ID from stitch first
								for (CImage ci : m_VolumePreview.m_VolumeTableModel.m_CImages) {
									System.out.println("ci:" + ci.getImageID());
									if (ci.getImageID() == stid) {
										stframes = ci.getIntAttrib(142);
										stwidth = ci.getIntAttrib(140);
										stheight = ci.getIntAttrib(141);
										System.out.println("prestitchedframes:found1:" + stframes);
										break;
									}
									String dsid = ci.getStringParam(605);
									if (datasetID.equals(dsid)) {
										stframes = ci.getIntAttrib(142);
										stwidth = ci.getIntAttrib(140);
										stheight = ci.getIntAttrib(141);
										System.out.println("prestitchedframes:found2:" + stframes);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace(System.out);
						}
						Point3d pos = m_ExplorerOrientations[0].getCrossPositionInData();
						int x = (int)pos.x;
						int y = (int)pos.y;
						int z = (int)pos.z;
						System.out.println("Img3DModule:partialReconstruction:cube center: "+pos+" cube dimensions " + sx + " "+sy+" "+sz);
						// Moves the cross position from display cube coordinates to the original
						// volume, which is centred in the cube. Example: sz 500 and 400 frames
						// subtract 50 from z.
						int sframes=m_ImageController.getCImage().getIntAttrib(142);
						if(sframes>0)
							z-=(sz-sframes)/2;
						int sheight=m_ImageController.getCImage().getIntAttrib(141);
						if(sheight>0)
							y-=(sy-sheight)/2;
						int swidth=m_ImageController.getCImage().getIntAttrib(140);
						if(swidth>0)
							x-=(sx-swidth)/2;
						System.out.println("Img3DModule:partialReconstruction:pos:x:"+x+":y:"+y+":z:"+z+":oframes:"+sframes+
							":oheight:"+sheight+":owidth:"+swidth);
						// For stitched data, shifts again by the difference between this volume's
						// size and the matching source volume found above.
						if(stframes>0)
							z-=sframes-stframes;
						if(stwidth>0)
							x-=swidth-stwidth;
						if(stheight>0)
							y-=sheight-stheight;
						System.out.println("Img3DModule:partialReconstruction:pos:x:"+x+":y:"+y+":z:"+z+":psframes:"+stframes+
							":psheight:"+stheight+":pswidth:"+stwidth);
						// Each axis takes a window half the cube size, centred on the cross and
						// clamped inside [0, size]. Example: sx 400 and x 380 give xfrom 280,
						// clamped to 200, and xto 400.
						xfrom = x - sx/4;
						if(xfrom < 0)
							xfrom = 0;
						if(xfrom>(sx- (sx/2)))
							xfrom = sx- (sx/2);
						xto = xfrom + sx/2;
						yfrom = y - sy/4;
						if(yfrom < 0)
							yfrom = 0;
						if(yfrom>(sy- (sy/2)))
							yfrom = sy- (sy/2);
						yto = yfrom + sy/2;
						zfrom = z - sz/4;
						if(zfrom < 0)
							zfrom = 0;
						// Uses >= where x and y use >, but both clamp to the same limit, so the
						// result is the same.
						if(zfrom>= (sz- (sz/2)))
							zfrom = sz- (sz/2);
						zto = zfrom + sz/2;
				// Reset the preview panel
				setCImage(null, false);
				if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
					m_TabbedPane.setSelectedIndex(0);
				else
					setIndex(0);
				m_App.selectModule(Img3DModule.this, false);

				System.out.println("Img3DModule:partialReconstruction:x:"+xfrom+"-"+xto+":y:"+yfrom+"-"+yto+":z:"+zfrom+"-"+zto+
					":vso:"+voxfrom+":vsn:"+voxto+":ID:"+datasetID);
				int [] newinf = new int[5];
				short[][] newvox = m_NORREVIA.getPartOfAnOldReconstruction(newinf, xfrom, xto, yfrom, yto, zfrom,
					zto, voxfrom, voxto, datasetID);
				
				if(newvox != null) {
					System.out.println("Img3DModule:partialReconstruction:got data dimensions:x:"+newinf[1]+":y:"+newinf[2]+
						":z:"+newinf[3]);
					m_ProgressMonitor.setProgress(50);
					m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
					RawImage newraw = new RawImage(newinf[1],newinf[2],newinf[3],newvox,null);
					ImageInfo newimf = new ImageInfo(imf);
					newimf.setPixelSize(voxto);
					// ID 0 marks a new image; the source image ID is kept in attribute 8 instead.
					newimf.setImageID(0);
					if(m_CUser != null) {
						newimf.setUpdatedBy(m_CUser.getPersonID());
						newimf.setOperatorID(m_CUser.getPersonID());
					}
					// Create new image params, skipping param 107
					LinkedList<ImageParam>  iph = new LinkedList<ImageParam>();
					Iterator<ImageParam> it = excparams.iterator();
					// Every param except 107 carries over to the new image.
					while(it.hasNext()) {
						ImageParam ipa = it.next();
						if(ipa.getParamNumber() != 107)
							iph.add(ipa);
					}

					CImage iht = new CImage(newimf, iph, attributes);
					iht.setRawImage(newraw);
					iht.replaceAttribute(8,oldimid);
					iht.replaceAttribute(610,1); // is partial copy
					try
					{
						if(m_CUser != null)
							iht.replaceAttribute(23, m_CUser.getPersonID());
						if(m_WorklistEntry != null)
							PMDcmTools.addWorklistInfo(iht, m_WorklistEntry);
						PMDcmTools.addWorkstationInfo(iht);
	
						iht.updateContents(insertImage(iht));
						// Raw voxels are set again after updateContents, so the stored image keeps
						// the fetched data.
						iht.setRawImage(newraw);
					}
					catch(Exception e1)
					{
						e1.printStackTrace(System.out);
					}
	
					setCImage(iht, true);
				} else { // check error code
					System.out.println("Img3DModule:partialReconstruction:no data from recopc:"+newinf[0]);
					String title = ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
					String msg = "Code:"+newinf[0];
					// Codes -1 to -6 have their own messages; any other code is shown as its
					// number.
					switch(newinf[0]) {
					case  -1: msg=ResImg3D.MSG_ROI_RECO_ERROR_1; break;
					case  -2: msg=ResImg3D.MSG_ROI_RECO_ERROR_2; break;
					case  -3: msg=ResImg3D.MSG_ROI_RECO_ERROR_3; break;
					case  -4: msg=ResImg3D.MSG_ROI_RECO_ERROR_4; break;
					case  -5: msg=ResImg3D.MSG_ROI_RECO_ERROR_5; break;
					case  -6: msg=ResImg3D.MSG_ROI_RECO_ERROR_6; break;
					}
					JOptionPane.showMessageDialog(Img3DModule.this, msg, title, JOptionPane.WARNING_MESSAGE);
				}
				m_ProgressMonitor.setProgress(100);
				m_ProgressMonitor.close();
				}
			});
			// Created before th.start() because the worker thread reads m_ProgressMonitor when it
			// finishes.
			m_ProgressMonitor = new ProgressMonitor(this, ResApp.L_PARTIAL_RECONSTRUCTION,
				ResImg3D.MSG_ROI_RECO_FETCHING, 0, 100);
			// Both delays are zero, so the monitor pops up at once instead of waiting to estimate
			// the duration.
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			th.start();
	}

	public void reconstructVolume() {
		String ds_id = null;

		if(m_ImageController.imageAvailable()) {
			ds_id = m_ImageController.getCImage().getStringParam(605);
		}
		// Reset the preview panel
		setCImage(null, false);
		if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			m_TabbedPane.setSelectedIndex(0);
		else
			setIndex(0);
		m_App.selectModule(this, false);
		// Same as reReconstructVolume except that the first argument is false.
		this.onCaptureCBCT(false, true, ds_id, false);
	}

	public void reReconstructVolume() {
		String ds_id = null;

		if(m_ImageController.imageAvailable()) {
			ds_id = m_ImageController.getCImage().getStringParam(605);
		}
		// Reset the preview panel
		setCImage(null, false);
		if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			m_TabbedPane.setSelectedIndex(0);
		else
			setIndex(0);
		m_App.selectModule(this, false);
		this.onCaptureCBCT(true, true, ds_id, false);
	}

	public void onCaptureCBCT(final boolean reReconstruct, final boolean artefactElim, final String datasetID,
		final boolean permit3DProcessing)
	{
		// Once the panels are initialised, the capture runs directly on the calling thread.
		if(m_CBCTInitDone)
		{
			onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, permit3DProcessing);
			return;
		}
		// On first use the panels are built first. The inner call is then queued with invokeLater
		// from a separate thread, so it runs on the event thread after the events already pending
		// from initialisation.
		initCBCTPanels(1, false);
		new Thread(new Runnable()
		{
			public void run()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() {
						onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, permit3DProcessing);

					}
				});
			}
		}).start();
	}

  /**
   * Launches the modal CBCT capture dialog. When not in measuring mode the module's components are hidden
   * while the dialog is shown; afterwards they are shown again and the captured images are displayed.
   */
  public void onCaptureCBCTInner(boolean askHuCorrection, boolean inMeasuringMode, String dataSetID, boolean inARSMode) {
    //
    // do nothing while the voxel cube is busy
    //
    if (m_VoxelCubeUI.isBusy() == true) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
      return;
    }
    //
    // now get the reconstruction IP and port
    //
    String sReconstructionIP = m_SettingsDelegator.getStringVal(1);
    int reconstructionPort = m_SettingsDelegator.getIntVal(1);
    //
    // If we are not running in Viewer Mode and Reconstructionstation is not configured then do not allow
    // the user to use this feature
    //
    Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
    // Outside viewer mode a reconstruction link is required. A missing or empty address, or a
    // negative port, stops the capture here.
    if (!isViewer &&
      (sReconstructionIP == null || sReconstructionIP.length() == 0 || reconstructionPort < 0)) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED,
        null, JOptionPane.WARNING_MESSAGE);
      return;
    }
    //
    // in viewer mode use fixed reconstruction link values
    //
    if (isViewer) {
      // Viewer mode ignores the configured link and always uses these fixed values.
      sReconstructionIP = "10.0.0.5";
      reconstructionPort = 5000;
    }
    boolean stitched = false;
    //
    // reset the vertical stitch flag
    //
    m_VerticalStitchingMode = false;
    //
    // prepare a list we will use for determining what has been stitched
    //
    LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();

    try {
      CImage cimage = null;
      VoxelCubeUI voxelCubeUIToPass = null;
      SlicePanelPainter painter = null;
      //
      // if this is the first time the user is trying to capture, create a new one
      //
      if (m_NORREVIA == null) {
        // The API object is created on first use with the link values current at that moment and
        // is reused by later calls. The station address is still passed explicitly to each
        // request.
        m_NORREVIA = new NorreVia(null, sReconstructionIP, reconstructionPort);
      }
      //
      // when not in measuring mode, hide the module's components during the capture
      //
      if (inMeasuringMode == false) {
        // The current image is cleared before the components are hidden, and the components are
        // shown again once the modal dialog returns.
        setCImage(null, false);
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
          m_MainPanel.setVisible(false);
        } else {
          m_TabbedPane.setVisible(false);
        }
        m_ToolBarPanel.setVisible(false);
      } else {
        cimage = m_ImageController.getCImage();
        if (cimage != null) {
          //
          // a CImage is given, so this run is meant for removing artifacts
          //
          m_VoxelCubeUI.m_ReReconstruct = false;
          // An image whose attribute 8 is positive is refused for artifact removal before any
          // dataset lookup.
          if (cimage.getIntAttrib(8) > 0) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL,
              ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
            return;
          }
          //
          // reuse the dataset id stored in the CImage if there is one, otherwise ask for it
          //
          dataSetID = cimage.getStringParam(605);
          if (dataSetID == null || dataSetID.trim().length() < 1) {
            dataSetID = getDataSetID(cimage, m_NORREVIA, sReconstructionIP, reconstructionPort, false, false);
          }
          if (dataSetID == null) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID,
              ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
            return;
          }
        } else { //there was no CImage passed to us
          //
          // re-reconstruction
          //
          m_VoxelCubeUI.m_ReReconstruct = true;
          //
          // ask whether to do the HU Correction on Re-Reconstruction if needed,
          // then ask the user for the dataset id. If the user cancels return.
          //
          if (askHuCorrection) {
            String[] list = {ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION,
              ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
            Object selected = JOptionPane.showInputDialog(m_VoxelCubeUI,
              ResImg3D.MSG_RERECONSTRUCTION,
              ResApp.L_RERECONSTRUCTION, JOptionPane.QUESTION_MESSAGE, null, list, list[0]);
            if (selected == null) {
              // cancelled: show the components again
              if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                m_MainPanel.setVisible(true);
              } else {
                m_TabbedPane.setVisible(true);
              }
              m_ToolBarPanel.setVisible(true);
              return;
            } else if (selected == list[0]) {
              m_VoxelCubeUI.m_HUCorrection = true;
            } else {
              m_VoxelCubeUI.m_HUCorrection = false;
            }

            if (dataSetID == null) {
              // this is used only if we dont have a cimage passed to us and
              // if we dont have a dataset id passed to us
              //
              dataSetID = getDataSetID(cimage, m_NORREVIA, sReconstructionIP, reconstructionPort, false, false);
            }
          } else {
            dataSetID = getDataSetID(cimage, m_NORREVIA, sReconstructionIP, reconstructionPort, false, false);
          }
          if (dataSetID == null) {
            return;
          }
        }
        //
        // embedded versions of the SlicePanelPainter(s) are used any way.
        //
        voxelCubeUIToPass = m_VoxelCubeUI;
        // In measuring mode the dialog draws into the embedded Z-direction slice painter. Outside
        // it, painter and voxelCubeUIToPass stay null.
        painter = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
      }

      boolean showStraightenForSelectedVolume = m_App.isModuleOrFeatureLicensed(8);
      //
      // this is the modal dialog controlling the capture and reconstruction of images.
      // In measuring mode we pass the VoxelCubeUI and its slice painter.
      //
      CBCTCaptureDlg dlg = new CBCTCaptureDlg(m_App.getMainFrame(), painter, this,
        m_NORREVIA, m_ImagingProxy, sReconstructionIP, reconstructionPort, m_CPatient, m_CUser, m_WorklistEntry,
        m_ClientWorkstation.getDeviceID(), inMeasuringMode, voxelCubeUIToPass,
        dataSetID, showStraightenForSelectedVolume, inARSMode);
      dlg.setVisible(true);

      if (inMeasuringMode == false) {
        // show the components again since the capture dlg is done
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
          m_MainPanel.setVisible(true);
        } else {
          m_TabbedPane.setVisible(true);
        }
        m_ToolBarPanel.setVisible(true);
      }

      //
      // if we have a 2D image we exit now
      //
      if (m_NORREVIA.wasIt2DImage()) {
        m_VoxelCubeUI.setVisible(true);
        // clear the selected image
        m_ImagingServices.setSelectedWithCDImages(null);
        return;
      }

      //
      // we may have stitched volumes in here
      //
      if (dlg.getReturnValue() == 0) {
        // The return value 0 is taken as a completed capture. An empty saved list still counts as
        // a failure, and the saved images are reset before returning.
        if (dlg.getSavedImages().size() < 1) {
          System.out.println("SAVED:" + dlg.getSavedImage());
          JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" +
            ResImg3D.MSG_NO_IMAGE_RECEIVED, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
          dlg.resetSavedImage();
          return;
        }
        setCImage(null, false);
        //
        // ensure any old data pointers are finalized
        //
        System.gc();

        //
        // check whether the saved volumes are to be stitched
        //
        stitched = initStitching(dlg.getSavedImages(), imagesToOpen);

        if (!inARSMode) {
          if (!stitched) {
            System.out.println("Img3DModule:onCaptureCBCT:only one volume:calling setCImage");
            //
            // check if there is a ProFace volume in the list
            //
            boolean profaceVolumeInSavedImages = false;
            boolean normalVolumeInSavedImages = false;
            // flag to indicate the ProFace image had existed in the list before
            boolean volumeInListBeforeReconstruction = false;
            int index = 0;
            CImage profaceSavedImage = null;
            for (CImage ci : dlg.getSavedImages()) {
              if (ci.getImageType() == 8) {
                System.out.println("Img3DModule:onCaptureCBCT:ProFace image found in SavedImages:" + index);
                profaceVolumeInSavedImages = true;
                profaceSavedImage = ci;
                //
                // check whether the ProFace image is already in the list
                //
                for (ImageInfo info : m_CTImages) {
                  if (info.getImageID() == profaceSavedImage.getImageID()) {
                    volumeInListBeforeReconstruction = true;
                  }
                }
              } else if (ci.getImageType() == 5) {
                normalVolumeInSavedImages = true;
              }
              index++;
            }
            boolean bothExisted =
              profaceVolumeInSavedImages && normalVolumeInSavedImages;
            //
            // handle the case that both ProFace and CT volumes exist
            //
            if (bothExisted) {
              ImageInfo infoProface = new ImageInfo(profaceSavedImage.getImageInfo());
              if (m_CTImages == null) {
                m_CTImages = new LinkedList<ImageInfo>();
              }
              // addFirst puts the ProFace entry at the head of the list before the list is
              // reapplied.
              m_CTImages.addFirst(infoProface);
              // move the ProFace image to the front of the list
              setImageList(m_CTImages, false, false);
            }
            // we have to make the profaceSavedImage the best m_CImage
            else if (profaceVolumeInSavedImages) {
              if (profaceSavedImage != null) {
                setCImage(profaceSavedImage, !volumeInListBeforeReconstruction);
              }
            }
            // nothing more is selected if the first image is a ProFace image and ProFace is not enabled
            if (dlg.getSavedImages().getFirst() == null ||
              dlg.getSavedImages().getFirst().getImageType() != 8 ||
              m_ProFaceEnabled) {
              if (dlg.getSavedImages().getFirst().getImageType() == 8
                && (dlg.getSavedImages().size() > 1)) {
                // there are multiple images but the first image is a ProFace image
                setCImage(dlg.getSavedImages().get(1), /*notifySelection*/ true);
              } else if (!profaceVolumeInSavedImages || profaceSavedImage == null || bothExisted) {
                setCImage(dlg.getSavedImages().getFirst(), true);
              }
            }

          } else {
            //
            // case of adding a series of volumes
            //
            System.out.println("Img3DModule:onCaptureCBCT:multiple volumes:adding to list:" + dlg.getSavedImages().size());
            for (CImage ci : dlg.getSavedImages()) {
              ImageInfo info = new ImageInfo(ci.getImageInfo());
              if (m_CTImages == null) {
                m_CTImages = new LinkedList<ImageInfo>();
              }
              // skip ProFace images unless ProFace is enabled
              if (info.getImageType() == 8 && !m_ProFaceEnabled) {
                continue;
              }
              // addFirst reverses the saved order: saved A then B gives a list starting B, A,
              // followed by the earlier entries.
              m_CTImages.addFirst(info);
            }
            setImageList(m_CTImages, false, false);
          }
        }
        //
        // finalize the PM3D captured images
        //
        dlg.resetSavedImage();
      } else {
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
          this.setIndex(0); // display first image
        }
      }
    } catch (Throwable ex) {
      //
      // an unexpected error occured
      //
      ex.printStackTrace(System.out);
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + ex, ResImg3D.L_CAPTURE_CBCT,
        JOptionPane.ERROR_MESSAGE);
      return;
    } finally {
      // This finally block also runs after every early return inside the try, so the cube is shown
      // again and the lookup table refreshed on each exit path, including the error path.
      m_VoxelCubeUI.setVisible(true);
      //
      // if we have several volumes carry on with stitching now
      //
      if (true == stitched) {
        // Stitching is queued with invokeLater so it starts only after this method and its finally
        // block have finished on the event thread. imagesToOpen and m_VerticalStitchingMode must
        // already be filled by initStitching at that point. The stitch is started even in ARS
        // mode.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            onStitch(imagesToOpen, m_VerticalStitchingMode);
          }
        });
      }
      m_VoxelCubeUI.lookupTableChanged();
    }
  }

  /**
   * support function
   * initialize the stitching logic and return whether this is a stitching case;
   * the ids of the volumes are added to volumeList
   */
  protected boolean initStitching(LinkedList<CImage> allVolumes, LinkedList<Integer> volumeList) {
    try {
      //
      // only stitch if the list contains more than one single volume
      //
      int volumeCounter = 0;
      for (CImage ci : allVolumes) {
        if ((ci.getImageType() == 5) && (ci.getRawImage() != null)) {
          volumeCounter++;
        }
      }
      // A stitch needs at least two entries of image type 5 that carry raw image data. Other
      // entries do not count here, but they are still added to volumeList below.
      if (volumeCounter <= 1) {
        return false;
      }
      //
      // reset the minimal stitch coordinates
      //
      m_MinStitchX = 1000;
      m_MinStitchY = 1000;

      //
      // check all volumes for the vertical stitching mode and the minimal x,y coordinates
      //
      for (CImage ci : allVolumes) {
        ImageParam irotationidc = ci.getImageParam(1000);
        //
        // check for vertical stitching mode By checking for the Rotation
        // Ids for all of the currently supported vertical stitch modes
        //
        if (irotationidc != null &&
          (((int) irotationidc.getDoubleValue() == 203) ||
          ((int) irotationidc.getDoubleValue() == 216) ||
          ((int) irotationidc.getDoubleValue() == 225) ||
          ((int) irotationidc.getDoubleValue() == 320))) {
          m_VerticalStitchingMode = true;
        }
        ImageParam irxx = ci.getImageParam(601);
        ImageParam irxy = ci.getImageParam(602);

        if (irxx != null && irxx.getDoubleValue() < m_MinStitchX) {
          m_MinStitchX = irxx.getDoubleValue();
        }
        if (irxy != null && irxy.getDoubleValue() < m_MinStitchY) {
          m_MinStitchY = irxy.getDoubleValue();
        }
        volumeList.add(new Integer(ci.getImageID()));
      }
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("Init stitching failed!", e);
    }
    // Callers read true as "stitch these volumes". Once the count check has passed, true is
    // returned even if the loop below failed partway, so volumeList may be incomplete.
    return true;
  }

  @Override
  public CImage stitchForViewer(LinkedList<CImage> images) {
    return null;
  }

  //
  // Smart Pan Reconstruction
  //
  @Override
  public void reconstructSmartPan(IImagingServices imagingServices) {
    //
    // Check to see if recon provider, if configured than get a framesetId
    //
    String sReconstructionIP = m_SettingsDelegator.getStringVal(1);
    int reconstructionPort = m_SettingsDelegator.getIntVal(1);
    //
    // if reconstruction station is not configured then do not allow the user to use this feature
    //
    if (sReconstructionIP == null || sReconstructionIP.length() == 0 || reconstructionPort < 0) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
      return;
    }
    // check if DIDAPI available for SmartPan recon.
    boolean isAvailable = false;
    if (imagingServices != null) {
      isAvailable = imagingServices.isDidapiAvailable();
    }
    if (isAvailable == false) {
      JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
      return;
    }

    //
    // Get the Data Set Id
    //
    // if this is the first time the user is trying to capture, create a new one
    if (m_NORREVIA == null) {
      m_NORREVIA = new NorreVia(null, sReconstructionIP, reconstructionPort);
    }

    // Here the dataset list is requested with testRPCOffline set. Recovery starts only for a
    // non-empty id.
    String dataSetID = getDataSetID(null, m_NORREVIA, sReconstructionIP, reconstructionPort, true, false);
    if (dataSetID != null && dataSetID.length() > 0) {
      (new SmartPanRecoverer(m_NORREVIA, imagingServices, m_ImagingProxy, this,
        sReconstructionIP, reconstructionPort, m_ClientWorkstation.getDeviceID())).
        startRecovery(dataSetID, m_CUser.getPersonID(), m_CPatient, isPatientPregnant());
    }
  }

  @Override
  public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
    // Without a surface scan UI these calls report false and do nothing.
    return m_SurfaceScanUI != null ? m_SurfaceScanUI.loadProFaceCalibrationModelsAndAutocalibrate() : false;
  }

  @Override
  public boolean loadProFaceCalibrationModels() {
    return m_SurfaceScanUI != null ? m_SurfaceScanUI.loadProFaceCalibrationModels() : false;
  }

  @Override
  public boolean saveProFaceCalibration() {
    if (m_SurfaceScanUI != null) {
      String sReconstructionIP = m_SettingsDelegator.getStringVal(1);
      int reconstructionPort = m_SettingsDelegator.getIntVal(1);
      // Creates the shared API object with the configured link if no capture has created it yet.
      if (m_NORREVIA == null) {
        m_NORREVIA = new NorreVia(null, sReconstructionIP, reconstructionPort);
      }
      return m_SurfaceScanUI.saveProFaceCalibration(m_NORREVIA);
    } else {
      return false;
    }
  }

  /**
   * Returns true if the current patient is reported pregnant by the dental record services.
   * Returns false if there is no patient or no such service.
   */
  private boolean isPatientPregnant() {
    boolean isPregnant = false;
    IDentalRecordServices dentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
    if (m_CPatient != null && dentalRecordServices != null) {
      isPregnant = dentalRecordServices.isPatientPregnant();
    }
    return isPregnant;

  }

  /**
   * get the dataset id: requests the list of known datasets from the reconstruction station.
   * A dataset matching the image date and time exactly is returned directly; otherwise the user
   * chooses one in a dialog, with the closest match preselected.
   */
  private String getDataSetID(CImage ci, NorreVia pmApi, String sIP, int port, boolean testRPCOffline, boolean fetch) {
    //
    // ask the user for the dataset id.
    //
    class FrameIDDialog extends RxDialog {

      public FrameIDDialog(Frame parent, String title, boolean modal,
        boolean resizable, CImage ci, String dateTime,
        String interval, JComboBox choice) {
        super(parent, title, modal, resizable);
        setHelpText((ci == null) ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);
        JLabel lapplies = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + dateTime);
        JLabel linterval = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + interval);

        lapplies.setAlignmentX(0f);
        choice.setAlignmentX(0f);
        add(Box.createVerticalStrut(8));
        add(linterval);
        add(lapplies);
        add(choice);
        addOkCancelPanel();
        pack();
      }

      @Override
      public void onOK() {
        this.setVisible(false);
      }

      @Override
      protected int getHelpCode() {
        return 0;
      }
    }

    JComboBox choice = new JComboBox();
    // image time of the current image
    String cit1 = "" + ((ci == null) ? "         " : ci.getImageInfo().getImageTime());

    // pad the time to nine digits
    if (cit1.length() < 9) {
      cit1 = "0" + cit1;
    }
    //
    // build the date and time down to the first six digits of the time
    //
    String time = cit1.substring(0, 6);
    String dateTime = "" + ((ci == null) ? "-       " : ci.getImageInfo().getImageDate()) + time;
    Object testFrameID = null;

    String[] frameSetList = null;
    //
    // wrap the api call in a try / catch block due to possible exceptions (bad connection to reco pc etc)
    //
    try {
      // A failure to reach the reconstruction station is reported to the user and yields null.
      frameSetList = pmApi.getFrameSetList(sIP, port, testRPCOffline);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO,
        JOptionPane.ERROR_MESSAGE);
      return null;
    }
    // The station time is only displayed in the dialog. "-" stands in when it is not available.
    String interval = pmApi.getRecPCTime(sIP, port);
    if (interval == null) {
      interval = "-";
    }
    System.out.println("Img3DModule:getDataSetID:Reco PC Time:" + interval);
    //
    // show all values, preselect the one that matches the most.
    //
    if ((frameSetList != null) && frameSetList.length >= 1) {
      LinkedList<String> sortedList = new LinkedList<String>();
      int highMatch = 0;
      String sHighId = null;
      for (String id : frameSetList) {
        // if the match is perfect, return this id without asking the user
        if (id.equals(dateTime)) {
          return id;
        }
        int match = 0;
        int lid = id.length();
        int ldt = dateTime.length();
        // Counts the leading characters shared with dateTime. For example, "ABCDEF" against
        // "ABCXYZ" gives 3. The first id with the longest shared prefix is preselected, and later
        // ties do not replace it.
        while ((match < lid && match < ldt) &&
          (id.charAt(match) == dateTime.charAt(match))) {
          match++;
        }
        if (match > highMatch) {

          sHighId = id;
          highMatch = match;
        }
        sortedList.add(id);
      }
      Collections.sort(sortedList, new Comparator<String>() {

        @Override
        public int compare(String obj1, String obj2) {
          // The comparison is negated to sort in descending order, so "a", "c", "b" is listed as
          // "c", "b", "a".
          return -(obj1.compareTo(obj2));
        }
      });
      for (String sid : sortedList) {
        choice.addItem(sid);
      }
      if (sHighId != null) {
        choice.setSelectedItem(sHighId);
      }
    } else {
      choice.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
    }
    String L_RERECONSTRUCTION = (ci == null) ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
    if (fetch) {
      L_RERECONSTRUCTION = ResApp.L_FETCH_DATASET_FROM_RECO;
    }

    FrameIDDialog d = new FrameIDDialog(m_App.getMainFrame(), L_RERECONSTRUCTION, true, true, ci, dateTime,
      interval, choice) {
      };
    //
    // center the dialog and show it.
    //
    LoginDialog.centerOnComponent(m_App.getMainFrame(), d);
    d.setVisible(true);
    if (d.getReturnValue() == 0) {
      // The placeholder entry shown when the station returned no datasets counts as no selection.
      // null is returned for it, just as on cancel or on a failed list request, and callers treat
      // null as "abort".
      if (!((String) choice.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO)) {
        return (String) choice.getSelectedItem();
      }
    }
    return null;
  }
	
	/**
	 * Read image from database.
	 */
	public void onViewImage() {
		
		// A new read is refused while the voxel cube is busy or a read or retrieval is in
		// progress, so only one reader thread runs at a time.
		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		if (m_CurrentImage != null) {
			if (m_CurrentImage == (String) m_ComboImageList.getSelectedItem()) {
				return;
			}
		}

		m_App.selectModule(this, false);
		
		// Set before the thread starts so that a second call made in the meantime hits the busy
		// check.
		m_ReadingImage = true;
		
		m_ComboImageList.setEnabled(false);
		m_ImageController.resetCursor();
		this.setCursor(WAIT_CURSOR);
		
		// Clears the shown image before the new one is read.
		setCImage(null, false);
		
		
		m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
		// Zero decide and popup delays plus a first setProgress call make the monitor appear at
		// once instead of after its default delay.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1); // to show immediately
		
		
		try {
			
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
				
				/**
				 * Run the actual thread.
				 */
				public void run() {
					readImageFromDB(null, true);
					// If a retrieval is flagged after the read, the thread returns here without
					// closing the monitor, clearing m_ReadingImage or calling imageLoadFinished.
					if (m_RetreavingImage) {
						return;
					}
					
					if (m_ProgressMonitor != null) {
						// A failure while closing the monitor is ignored so the flag reset and the
						// tab switch below still run.
						try { m_ProgressMonitor.close();
						} catch (Exception ex) { }
					}
					m_ReadingImage = false;
					imageLoadFinished();
				}
			};

			// One step below the caller's priority, but never below 1. Caller at 5 gives 4, and
			// caller at 1 stays 1.
			thread.setPriority(Math.max(Thread.currentThread().getPriority()-1, 1));
			thread.start();

		} catch (Throwable t) {
			t.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create ImageReaderThread ", t);
			RxLogWriter.writeAllStackTraces();
			m_ReadingImage = false;
			
			m_ComboImageList.setEnabled(true);
			this.setCursor(DEFAULT_CURSOR);
		}
	}

	
	private void imageLoadFinished() {
		// This is called from the reader thread, so the cursor and tab changes are posted to the
		// Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setCursor(DEFAULT_CURSOR);
				// A loaded image whose type is not 8 goes to the explorer card or tab 1. Otherwise
				// the surface or jaw tracking view is shown, if either is enabled.
				if (m_ImageController.imageAvailable() && m_ImageController.getCImage().getImageInfo() != null &&
				m_ImageController.getCImage().getImageInfo().getImageType() != 8) {
					if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
						m_MainCardLayout.show(m_MainPanel, "EXPL");
					} else {
						m_TabbedPane.setSelectedIndex(1);
					}
				} else if (m_SurfaceScanEnabled || m_JawTrackingEnabled) {
					if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
						m_MainCardLayout.show(m_MainPanel, "SURF");
					} else if (m_UseJawTrackingTab) {
						m_TabbedPane.setSelectedIndex(m_JawTrackingIndex);
						// The jaw tracking tab request is one-shot. The next load falls back to
						// the surface scan tab.
						m_UseJawTrackingTab = false;
					} else {
						m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
					}
				}
			}
		});
	}
	

	
	/**
	 * Save 2D viewport as image.
	 */
	protected void onSave2D(ActionEvent e) {
		m_CurrentUI.onSave2D(m_ImagingServices, false, false);
	}

	
	/**
	 * Import IOS scan.
	 */
	protected void onImportIOS(ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		
		if (m_SectionUI == null) {
			// Polls every 100 ms for up to 1000 rounds, which is about 100 s, on the calling
			// thread. Interrupts are ignored and the polling goes on.
			int iLoops = 0;
			do {
				try {
					Thread.sleep(100); // wait 0.1s
				} catch (InterruptedException ex) { }
				iLoops++;
			} while (m_SectionUI == null && iLoops < 1000);
			
			if (m_SectionUI == null) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_IOS_IMPORT_IMPLANT_NOT_INITIALIZED,
					ResImg3D.L_IMPLANT_NOT_INITIALIZED, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		STLImportDialog dlg = new STLImportDialog(this, m_PlanController, m_RendererPanel, m_ImageController, m_ImageController.getCImage(),
			m_App.getMainFrame(), ResImg3D.L_STLIMPORT, true);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);

		if (m_RendererPanel != null) {
			m_RendererPanel.updateSwitches();
		}
		
		dlg = null;
	}
	
	/**
	 * Open Ceph dialog and create Ceph.
	 */
	protected void onCreateCeph(ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		
		// The dialog title depends on the medical property. The dialog itself is the same either
		// way.
		CephDialog dlg = new CephDialog(this, m_ImageController, m_App.getMainFrame(), RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ?
			ResImg3D.L_TRANSILU_DIALOG : ResImg3D.L_CEPH_DIALOG, true);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		dlg = null;
	}
	
	/**
	 * Run when radiology button is clicked.
	 */
	private void onRadiologyButton() {
		try {
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: onRadiologyButton: ", e);
		}
	}
	
	/**
	 * Create radiology module if not already created.
	 * Show or hide 3d radiology module.
	 * @param setVisible
	 */
	public void setRadiologyDlgVisible(boolean setVisible) {
		
		// The radiology module is created lazily, only when it is being shown, and never for an
		// MPR client.
		if (m_RadiologyDlg == null && setVisible && !m_isMPRClient) {
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null) {
				m_RadiologyCtrl.m_ctrl.moduleChanged("img3d");			
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(this, ImageChangeEvent.OPEN_IMAGE));
			}
		}
		
		if (m_RadiologyDlg != null) {
			m_RadiologyDlg.setVisible(setVisible);		
		}
			
		// Keeps the toggle button in step with the requested state, including when it is called
		// directly rather than from the button.
		if (m_ButtonRadiology != null) {
			m_ButtonRadiology.setSelected(setVisible);
		}
	}
	
	/**
	 * Create radiology view.
	 * @param viewName
	 * @return View.
	 */
	public CView3d createRadiologyView(String viewName) {
		if (!m_ImageController.imageAvailable()) {
			return null;
		}
		CView3d view3d = m_CurrentUI.createRadiologyView(viewName);
		return m_ImageController.addRadiologyView(view3d);
	}
	
	/**
	 * Set exposure view.
	 * @param viewid	Id of the view.
	 * @return Always false.
	 */
	public boolean setRadiologyView(int viewid) {
		boolean result = false;
		try {
			CView3d selectedv = null;
			CImage cimage = m_ImageController.getCImage();
			if (cimage != null) {
				selectedv = cimage.getView3d(viewid);
			}

			if (selectedv != null) {
				// Only views of type 7 are handled. Attribute 28 carries the module key, and its
				// absence throws into the catch below.
				if (selectedv.getViewType() == 7) {

					String moduleName = selectedv.getViewAttribute(28)
					.getStringValue();
	
					setSelectedCard(getIndex(moduleName));

					// The view is applied only if the card switch above made the matching UI
					// current.
					if (moduleName.equals(m_CurrentUI.getUIKey())) {
						m_CurrentUI.setView(0, selectedv, true, true);
					}

				}
			} else {
				System.out
				.println("Img3dModule: setRadiologyView: cannot find radiology view ID " + viewid
				+ " for current cimage");
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3dModule: setRadiologyView, Exception : ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Store current image in viewport.
	 */
	public void storeCurrentCImage() {
		if (m_ImageController.imageAvailable()) {
			m_ImageController.storeCurrentView();
			m_ImageController.updateImage(this, m_ImageController.getCImage());
		}		
	}

	
	/**
	 * Save 3d view function.
	 */
	public void onSave3DView() {
		
		// In UI "M" with no second volume loaded, this action imports a volume instead of saving a
		// view.
		if (m_CurrentUI.getUIKey().equals("M") && !m_ImageController.imageAvailable(1)) {
			((CompareUI) m_CurrentUI).importVolume();
			return;
		}

		Object selectionValues[] = null; // array of values, or null
		String selectedValue = new String();

		Object o = JOptionPane.showInputDialog(
			this,ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,
			ResImg3D.MSG_SAVE_3D_VIEW_TITLE,
			JOptionPane.QUESTION_MESSAGE,
			null,
			selectionValues, selectedValue);
		if (o != null){
			// Colons are replaced because ":" separates the user's name from the UI key. For
			// example, "a:b" in UI "X" becomes "a b:X".
			o = ((String) o).replaceAll(":", " ");
			String viewName = o + ":" + m_CurrentUI.getUIKey();
			if (viewName != null && viewName.trim().length() > 0) {
				
				LinkedList views = m_ImageController.getViews(true);
				boolean nameIsDuplicate = false;
				Iterator itView = views.iterator();
				while (itView.hasNext()) {
					CView3d v = (CView3d) itView.next();
					// The comparison uses the full name including the UI key, so the same name may
					// be reused under a different UI.
					if (v != null && v.getViewName() != null && v.getViewName().equals(viewName)) {
						nameIsDuplicate = true;
						break;
					}
				}
				
				if (!nameIsDuplicate) {
				
					CubeOrientation cubeOrientations[] = m_CurrentUI.getOrientations();
					
					// The saved view comes from the first orientation. The UI's attributes come
					// first, and the view's own attributes are appended after them.
					CView3d cview = cubeOrientations[0].getView(m_CurrentUI);
					cview.setViewName(viewName);
					cview.setViewType(1);
					
					// get the view's own view3d attribs
					LinkedList attribs = cview.getViewAttributes();
					// get view3d attributes from the current UI
					LinkedList orientationAttribs = m_CurrentUI.getViewAttributes(cview.getViewID(), true);
	
					if (attribs != null) {
						orientationAttribs.addAll(attribs);
					}
					
					cview.setViewAttributes(orientationAttribs);
					
					cview.setGroupID(m_ImageController.getCurrentGroupId());
	
					
					// A sub view of type 12 is attached only when the UI has a second orientation
					// and a second image is loaded.
					if (cubeOrientations.length > 1 && m_ImageController.imageAvailable(1)) {
	
						CView3d subv = cubeOrientations[1].getView(m_CurrentUI);
						subv.setViewName(viewName);
						subv.setViewType(12);
						
						LinkedList oAtribs = new LinkedList();
						
						// get the sub view's own view3d attribs
						LinkedList subAttribs = subv.getViewAttributes();
	
						if (subAttribs != null) {
							oAtribs.addAll(subAttribs);
						}
						subv.setViewAttributes(oAtribs);
	
						subv.setGroupID(m_ImageController.getCurrentGroupId());
	
						cview.setSubImageView(1, subv);
					}
	
					// add view to image controller voxel cube
					m_ImageController.addVoxelCubeView(0, cview, 1);
	
				}
				
				if (nameIsDuplicate) {
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
				}
				
			}
		}
	}

	/**
	 * Update saved views.
	 * @param comp
	 */
	protected void onSelectView(Component comp) {
		
		LinkedList views = m_ImageController.getViews(true);

		if (views == null || views.size() < 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);

			return;
		}
		
		JPopupMenu viewPopup = new JPopupMenu(ResImg3D.L_SAVED_3DVIEWS);
		
		JMenuItem selectInfo = new JMenuItem(ResImg3D.L_SELECT_VIEW);
		selectInfo.setEnabled(false);
		viewPopup.add(selectInfo);
		viewPopup.addSeparator();
		
		m_CurrentUI.setViews(views, viewPopup, false);
		
		// The count excludes the disabled header item and the separator, so the popup is shown
		// only if setViews added entries.
		if (viewPopup.getComponentCount()-2 > 0) {
			viewPopup.show(comp, 0, comp.getHeight());
		} else {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
		}
	}

	
	/**
	 * Delete saved view.
	 * @param comp
	 */
	protected void onDeleteView(Component comp) {
		
		LinkedList views = m_ImageController.getViews(true);
		
		if (views == null || views.size() < 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// When a 2D model is selected, this action deletes it after confirmation (0 is the Yes
		// answer) and does not offer view deletion.
		Object model2D = m_CurrentUI.getCurrentModel2D();
		if (model2D != null) {
			if(JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?",
				RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) == 0) {
				m_CurrentUI.deleteCurrentModel2D();
			}
			return;
		}

		JPopupMenu viewPopup = new JPopupMenu(ResImg3D.L_DELETE_VIEW);
		
		JMenuItem selectInfo = new JMenuItem(ResImg3D.L_DELETE_VIEW);
		selectInfo.setEnabled(false);
		viewPopup.add(selectInfo);
		viewPopup.addSeparator();
		
		m_CurrentUI.setViews(views, viewPopup, true);
		
		if (viewPopup.getComponentCount()-2 > 0) {
			viewPopup.show(comp, 0, comp.getHeight());
		} else {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
				ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Reset 3D view to initial view.
	 * Remember the rotation, tilt and roll values of the recently reset view.
	 */
	public void onResetView()  {
		m_CurrentUI.resetView();
		// Read after resetView so the stored values are the renderer's orientation after the
		// reset.
		rotationOld = m_ImageController.getRendRotation();
		tiltOld = m_ImageController.getRendTilt();
		rollOld = m_ImageController.getRendRoll();
	}
	
	/**
	 * Move image from current patient to another patient.
	 * @param image
	 */
	public void onMoveImageToOtherPatient(CImage image) {
		
		JFrame mainFrame = m_App.getMainFrame();
		
		// A user without permission 76 needs approval from a user who has it. Setting 7 equal to 1
		// forbids switching user in the dialog, and setting 12 above 0 allows cancelling.
		if (!m_CUser.hasPermission(76)) {
			boolean allowUserChange = true;
			if (RxSettings.getGN(7, -1) == 1) {
				allowUserChange = false;
			}

			boolean allowCancel = (RxSettings.getGN(12, 0) > 0);

			LoginDialog appDiag = new LoginDialog(mainFrame, m_App.getResourceProxy(),
				true, allowUserChange, ResImg.L_APPROVAL_FOR_MOVE_IMAGE, RxText.T_ERR_APPROVAL, true, allowCancel);
			appDiag.setLocationRelativeTo(this);
			CUser user = appDiag.getApproval(this);
			if (user == null || !user.hasPermission(76)) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE, ResImg.L_MOVE_IMAGE,
					JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		
		PatientSelectionDlg dlg = new PatientSelectionDlg(mainFrame, m_App.getResourceProxy(), false);
		
		dlg.setVisible(true);
		if (dlg.getReturnValue() == 0) {
			CPatient suggestedPatient = dlg.getSelectedPatient();
			
			// check if current patient has been suggested
			if (suggestedPatient.getPersonID() == m_CPatient.getPersonID()) {
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT,
					ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// update patient ID
			ImageInfo movedInfo = new ImageInfo(image.getImageInfo());
			movedInfo.setPatientID(suggestedPatient.getPersonID());
			movedInfo.setUpdatedBy(m_CUser.getPersonID());
			movedInfo.setUpdatedDate(0);
			movedInfo.setUpdatedTime(0);
			
			CImage movedImage = new CImage(movedInfo, null);
			
			try {
				m_ImagingProxy.updateImage(movedImage);
				JOptionPane.showMessageDialog(this, ResImg.MSG_IMG_MOVED_TO + " " + suggestedPatient.getName(
					RxSettings.getGN(51, 0)), ResImg.L_MOVE_IMAGE,
					JOptionPane.PLAIN_MESSAGE);
			} catch (Throwable t) {
				String errorMsg = ResImg.E_UPDATE_IMAGE + " " + image.getImageID() + "\n" + t;
				RxLogWriter.writeLogMsg(errorMsg, true);
				JOptionPane.showMessageDialog(this, errorMsg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				// On failure the local image list is left unchanged.
				return;
			}
			
			int movedImageId = image.getImageID();

			// remove from image list
			if (m_CTImages != null) {
				// Every entry with the moved image's ID is removed, not just the first.
				ListIterator li = m_CTImages.listIterator();
				while (li.hasNext()) {
					if (movedImageId == ((ImageInfo) li.next()).getImageID()) {
						li.remove();
					}
				}
			}
			// The list is refreshed even when m_CTImages is null.
			setImageList(m_CTImages, false, true);

		}
	}

	/**
	 * Load and process a 2D image, with the last flag off.
	 */
	public void process2DImage(LinkedList<CDecodedImage> images, boolean setImageListCombo,
	ProgressMonitor progressMonitor, boolean reset, boolean handle2DIcon, boolean loadFromFile) {
		process2DImage(images, setImageListCombo, progressMonitor, reset, handle2DIcon, loadFromFile, false);
	}




    public void process2DImage(LinkedList<CDecodedImage> p_ImageList, boolean p_NoLevels, ProgressMonitor p_ProgressMonitor, boolean is_selected_in, boolean keep_UID_in, boolean append_in, boolean from_xray_in)
    {
        CImage t_CImage;
        BufferedImage t_BufferedImage;
        ImageInfo t_ImageInfo;
        // Progress runs from 1 to the list size, counting the image being processed.
        int t_Index = 1;
        boolean t_LevelsApplied;
        boolean t_DuplicateCheck = false;
        String t_ImageData;

        for (CDecodedImage t_DecodedImage : p_ImageList)
        {
            if (p_ProgressMonitor != null)
            {
                p_ProgressMonitor.setProgress(t_Index);
                p_ProgressMonitor.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " + t_Index + "/" + p_ImageList.size());
            }

            byte t_ImageAsByteArr[] = null;

            // First get image and make a proper DB image from it
            try
            {
                t_ImageInfo = t_DecodedImage.getImageInfo();
                // The format is set to png to match the bytes encoded from the original image
                // below.
                t_ImageInfo.setImageFormat("png");
                t_ImageInfo.setPatientID(m_CPatient.getPersonID());
                t_ImageInfo.setUpdatedBy(m_CUser.getPersonID());
                // Image id and update stamps are zeroed before the insert, whatever the decoded
                // image carried.
                t_ImageInfo.setUpdatedDate(0);
                t_ImageInfo.setUpdatedTime(0);
                t_ImageInfo.setImageID(0);
                t_BufferedImage = t_DecodedImage.getOrigImage();
                t_ImageAsByteArr = ImageTools.getImageAsByteArr(t_BufferedImage, "png");
                t_ImageInfo.setBitDepth(ImageTools.getBitDepth(t_BufferedImage));
            }
            catch (Throwable t_Throwable)
            {
                String t_Message = torrotor.res.ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG + "\n" + t_Throwable;
                ralradex.tools.RxLogWriter.writeLogMsg(t_Message, true);
                JOptionPane.showMessageDialog(this, t_Message, torrotor.res.ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                // Any failure returns from the whole method. Images inserted in earlier iterations
                // stay in the database, the rest are skipped, and the 2D module is never updated.
                return;
            }

            // We try to make sure that decoded image instance UID is valid, new STUDY UID is created
            // and valid Worklist related data is inserted
            try
            {
                t_CImage = t_DecodedImage.getCImage();
                t_ImageData = DicomTools.generateImageInstanceUID(t_CImage);
                // A new instance UID is generated on every call, so saving the same decoded image
                // again stores it under a new UID.
                t_CImage.replaceAttribute(3, t_ImageData);
                
                // Clear image status if not from xray
                if (! from_xray_in) {
                	// Attributes 194 and 16 survive only for images coming from the x-ray module.
                	t_CImage.replaceAttribute(194, null);
                	t_CImage.replaceAttribute(16, null);	
                }
                
                t_ImageData = t_CImage.getStringAttrib(4);

                // do not generate new study UID, if called from XRay
                if (! keep_UID_in && (t_ImageData == null || t_ImageData.length() == 0) && m_ImageController.imageAvailable())
                {
                    // check if the volume has a StudyUID
                    String t_VolImageData = null;

                    t_VolImageData = m_ImageController.getCImage().getStringAttrib(4);
                    // if volume doesn't have StudyUID, we create StudyUID and set it into the volume
                    if ( (t_VolImageData == null || t_VolImageData.length()==0) )
                    {
                        // we have none, generate StudyUID and add it to the volume
                        t_VolImageData = DicomTools.generateUID(0);
                        // Writing the new value into the volume as well means later 2D saves from
                        // the same volume reuse it instead of generating another.
                        m_ImageController.getCImage().replaceAttribute(4, t_VolImageData);
                        System.out.println("Img3DModule:process2DImage:adding StudyInstanceUID to volume:" +t_VolImageData);
                    }

                    t_CImage.replaceAttribute(4, t_VolImageData);
                }
                else
                    System.out.println("Img3DModule:process2DImage:using volume original StudyInstanceUID:" +t_ImageData);

                t_CImage.replaceAttribute(102, 3);
                t_CImage.replaceAttribute(103, 0);
                t_CImage.replaceAttribute(103, 0.0);
                if (m_WorklistEntry != null)
                    PMDcmTools.addWorklistInfo(t_CImage, m_WorklistEntry);
                PMDcmTools.addWorkstationInfo(t_CImage);
            }
            catch (Throwable e)
            {
                e.printStackTrace(System.out);
                String t_Message = torrotor.res.ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + e;
                ralradex.tools.RxLogWriter.writeLogMsg(t_Message, true);
                JOptionPane.showMessageDialog(this, t_Message, torrotor.res.ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }

            try
            {
                // setting levels
                if (!p_NoLevels)
                {
                    // Check whether levels attributes are already stored
                    if (t_CImage.getAttrib(181) != null)
                        System.out.println("Img3DModule:process2DImage:already has levels attrs");

                    // Check if the loaded image has levels operation
                    t_LevelsApplied = false;
                    if (t_CImage.getImageOps() != null)
                    {
                        for (CImageOp t_ImgOp : t_CImage.getImageOps())
                        {
                            // Any op with code 2 counts, wherever it sits in the list.
                            if (t_ImgOp.getOperationCode() == 2)
                                t_LevelsApplied = true;
                        }
                    }
                    if (t_LevelsApplied)
                        System.out.println("Img3DModule:process2DImage:already has levels op");

                    // ImageController always has a 3D volume loaded when saving 2D
                    int t_WindowLevel = 0;
                    int t_ImageWindow = 0;

                    // NOTE: DICOM scale has to not scaled, hence the subtraction from level
                    {
                        // Voxel cube level 1400 gives 400 and level 0 gives -1000. Level -50 would
                        // give -1050 and is raised to -1000. A window below 1 becomes 1.
                        t_WindowLevel = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
                        t_ImageWindow = m_ImageController.getVoxelCubeWindow();
                        if (t_WindowLevel < Integer.parseInt("-1000"))
                            t_WindowLevel = Integer.parseInt("-1000");
                        if (t_ImageWindow < 1)
                            t_ImageWindow = 1;

                        t_DecodedImage.m_WindowCenter = t_WindowLevel;
                        t_DecodedImage.m_WindowWidth = t_ImageWindow;
                    }

                    // Set window and level attributes in CImage and CImageInfo to the actual processed values
                    t_CImage.replaceAttribute(181, t_DecodedImage.m_WindowCenter);
                    t_CImage.replaceAttribute(180, t_DecodedImage.m_WindowWidth);

                    // An image that already carries a levels op keeps it unchanged, and no second
                    // one is added.
                    if (!t_LevelsApplied)
                    {
                        // Levels have not been applied
                        CImageOp t_ImageOp = new CImageOp(2);

                        t_ImageOp.setGamma(m_ImageController.getGammaValue());
                        int t_Level = m_ImageController.getLevelValue();
                        int t_Window = m_ImageController.getWindowValue();
                        // Integer halving: level 2000 with window 5000 gives 1 to 4095 after
                        // clamping, and window 5 gives level-2 to level+2.
                        int t_MinVal = t_Level - t_Window / 2;
                        int t_MaxVal = t_Level + t_Window / 2;
                        if (t_MinVal < 1)
                            t_MinVal = 1;
                        if (t_MaxVal > 4095)
                            t_MaxVal = 4095;
                        t_ImageOp.setMinVal(t_MinVal);
                        t_ImageOp.setMaxVal(t_MaxVal);
                        t_CImage.addImageOp(t_ImageOp);
                    }
                }

                if (from_xray_in == false && p_ProgressMonitor != null)
                    p_ProgressMonitor.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " + t_Index + "/" + p_ImageList.size());

                // Insert this image into the database
                CImage t_DBImage = m_ImagingProxy.insertImage(m_CPatient, null, t_CImage, t_ImageAsByteArr,
                        m_ClientWorkstation.getDeviceID(), t_DuplicateCheck);
                t_DecodedImage.getCImage().updateContents(t_DBImage);

                // Cleanup resources
                System.gc();

            }
            catch (Throwable t_Throwable)
            {
                t_Throwable.printStackTrace(System.out);
                String t_Message = torrotor.res.ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + t_Throwable;
                ralradex.tools.RxLogWriter.writeLogMsg(t_Message, true);
                JOptionPane.showMessageDialog(this, t_Message, torrotor.res.ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (m_ImagingServices != null)
            {
                if (from_xray_in == false && p_ProgressMonitor != null)
                    p_ProgressMonitor.setNote(torrotor.res.ResImg3D.L_SAVE2D_APPLY_LEVELS + " " + t_Index + "/" + p_ImageList.size());

                // Apply levels to image to save generated image and thumbnail information
                t_DecodedImage.regenerateImage();

            }
            t_Index++;
        }

        if (p_ProgressMonitor != null)
            p_ProgressMonitor.close();

        // Both x-ray paths cast, so m_ImagingServices must be an XRayModule there. The selected
        // path needs only the interface.
        if (from_xray_in && m_ImagingServices != null)
             ((XRayModule)m_ImagingServices).setSelectedWithCDImageStack(p_ImageList);

        // After succesful save update 2D module to include new image(s) as selected image
        else if (m_ImagingServices != null && ! from_xray_in)
        {
            if (is_selected_in)
                m_ImagingServices.setSelectedWithCDImages(p_ImageList);
            else
                ((XRayModule)m_ImagingServices).insertCDImages(p_ImageList,append_in);

        }

    }
    
    /**
     * Exports the fitted intraoral scans and segmented teeth, and optionally the jaw surfaces
     * and jaw tracking records, to files in the given folder.
     * @return paths in disk to the exported files
     */
    private LinkedList<String> exportFittedSTL(String name, String folder, LinkedList<String> filenamelist, boolean include_scans, boolean include_teeth, boolean include_jaws) {
    	int j =1;
    	float t_PS = (float)m_ImageController.getPixelSizeMM();
    	float t_Height = m_ImageController.getSizeZ() * t_PS;
    	HashMap<?,SurfaceOverlayModel> t_Surfaces = m_PlanController.getSTLImplants();
    	LinkedList<SurfaceOverlayModel> t_SortedSurfaces = new LinkedList<SurfaceOverlayModel>();
    	// A surface flagged as both scan and tooth is added twice. The export loop then writes it
    	// twice under scan naming, with two different numbers.
    	for(SurfaceOverlayModel t_SOM: t_Surfaces.values()) {
    		if (t_SOM.isIOScan() && include_scans==true) {
    			System.out.println("exportFittedSTL (implant.isIOScan() && includeIOScan)");
    			t_SortedSurfaces.add(t_SOM);
    		}
    		if (t_SOM.isSegmentedTooth() && include_teeth) {
    			System.out.println("exportFittedSTL (implant.isSegmentedTooth() && includeTeeth)");
    			t_SortedSurfaces.add(t_SOM);
    		}
    	}
    	
    	System.out.println("Img3DModule:exportFittedSTL:sorted stl list size:"+t_SortedSurfaces.size());
    	
    	if (! t_SortedSurfaces.isEmpty())
    	{
    		// sort according to ID
    		Collections.sort(t_SortedSurfaces, new Comparator<SurfaceOverlayModel>()
    				{
    			public int compare(SurfaceOverlayModel t_ImplantA, SurfaceOverlayModel t_ImplantB)
    			{
    				int t_AID = t_ImplantA.getId();
    				int t_BID = t_ImplantB.getId();
    				return t_AID - t_BID;
    			}
    				});
    	}
    	
    	for (SurfaceOverlayModel surf : t_SortedSurfaces)
		{
    		Point3f[] coords = null;
    		
    		if (surf.isIOScan()) {
    			coords = surf.getImplant().getExportCoords();
    			
    			// A surface without export coordinates is skipped: no file, no list entry and no
    			// number used.
    			if (coords != null)
    			{
    				File implantFile = null;
    				// Only a doubled trailing separator is cut down to one. The file name is
    				// appended with no separator of its own, so folder must already end with one.
    				if (folder.endsWith(FileTools.getFileSeparator()))
    					if (folder.substring(0, folder.length() - 1).endsWith(FileTools.getFileSeparator()))
    						folder = folder.substring(0, folder.length() - 1);
    				
    					String stlname = null;
    					// j advances for every exported scan and tooth, but only scan names use
    					// it, so scan numbers skip over teeth. With a scan of id 2, a tooth of id
    					// 3 and a scan of id 5, the files are name_1.stl, name_TOOTH_<label>.stl
    					// and name_3.stl.
    					String counter = Integer.toString(j);
    					stlname = name + "_" + counter + ".stl";
    					surf.getImplant().setExportName(stlname); 
    					stlname = folder + stlname;    				
    					implantFile = new File(stlname);  	
    					
    					System.out.println("folder:"+folder+":name:"+name+":stlname:"+stlname);
    				
    				j+=1;
    				// The path is listed and j advanced before the write, so a failed write still
    				// leaves its path in the list, and the loop goes on with the next surface.
    				filenamelist.add(stlname);
    				try {
    					RxMeshTools.writeSTL(coords, null, null, implantFile);
    				} catch (Exception t_Exception) {
    					t_Exception.printStackTrace(System.out);
    					JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
    				}
    			}
    		} else if (surf.isSegmentedTooth()) {
    			coords = surf.getImplant().getExportCoords();
    			
    			if (coords != null)
    			{
    				File implantFile = null;
    				if (folder.endsWith(FileTools.getFileSeparator()))
    					if (folder.substring(0, folder.length() - 1).endsWith(FileTools.getFileSeparator()))
    						folder = folder.substring(0, folder.length() - 1);
    				
    					String stlname = null;
    					String counter = Integer.toString(j);
    					String tooth = surf.getModel();
    					
    					// When general setting 100 is 1, the tooth label is converted by ToothMask
    					// before it goes into the file name.
    					if (RxSettings.getGN(100, 0) ==1) {
    						tooth = ToothMask.convertPermanentToothLabel(tooth, 0);
    					}
    					
    					stlname = name + "_TOOTH_" + tooth + ".stl";
    					surf.getImplant().setExportName(stlname); 
    					stlname = folder + stlname;    				
    					implantFile = new File(stlname);  	
    					
    					System.out.println("folder:"+folder+":name:"+name+":stlname:"+stlname);
    				
    				j+=1;
    				filenamelist.add(stlname);
    				try {
    					RxMeshTools.writeSTL(coords, null, null, implantFile);
    				} catch (Exception t_Exception) {
    					t_Exception.printStackTrace(System.out);
    					JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
    				}
    			}
    		}
		}
    	
    	if (include_jaws) {
    		
	    	CSurfaceOverlay t_UpperSurface =  m_JawTrackingController.getUpperJawOverlay();
	        Point3f t_UpperVerts[] = t_UpperSurface.getVertices();
	        int t_UpperFaces[] = t_UpperSurface.getIndices();
	        if (t_UpperVerts != null && t_UpperFaces != null)
	        {
	        	File jawFile = null;
	        	
	            String stlname = name + "_UPPER_JAW.stl";
	            t_UpperSurface.setExportName(stlname);
	            // Unlike the scan and tooth paths, folder is used here as given, with no trimming
	            // of a doubled separator.
	            stlname = folder + stlname;
	            jawFile = new File(stlname);
	            // Write contents of this file
	            filenamelist.add(stlname);
	            
	            try {
	                RxMeshTools.writeSTL(t_UpperVerts, null, t_UpperFaces, jawFile);
	            }
	            catch (Exception t_Exception) {
	                t_Exception.printStackTrace(System.out);
	                JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
	            }
	        }
	        CSurfaceOverlay t_LowerSurface =  m_JawTrackingController.getLowerJawOverlay();
	        Point3f t_LowerVerts[] = t_LowerSurface.getVertices();
	        int t_LowerFaces[] = t_LowerSurface.getIndices();
	        if (t_LowerVerts != null && t_LowerFaces != null)
	        {
	        	File jawFile = null; 	        	
	            String stlname = name + "_LOWER_JAW.stl";
	            t_LowerSurface.setExportName(stlname);
	            stlname = folder + stlname;
	            jawFile = new File(stlname);
	            // Write contents of this file
	            filenamelist.add(stlname);
	            
	            try {
	                RxMeshTools.writeSTL(t_LowerVerts, null, t_LowerFaces, jawFile);
	            }
	            catch (Exception t_Exception) {
	                t_Exception.printStackTrace(System.out);
	                JOptionPane.showMessageDialog(this, t_Exception.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
	            }
	        }

	        // Write jaw tracking records
	        try {
	             CImage t_CImage = m_ImageController.getCImage();
	             ArrayList t_RecordList = t_CImage.getJawTrackingRecords();

	             // Without records no XML is written and attribute 1504 is left as it was.
	             if (t_RecordList != null && ! t_RecordList.isEmpty() ) {

	                 RecordingsXML t_RecordsXML = new RecordingsXML(t_RecordList);

	                 byte[] t_Bytes = FileTools.convertObjectToByteArray(t_RecordsXML);

	                 String t_RecName = name + "_RECS.xml";
	                 FileTools.writeByteArr(folder + t_RecName, t_Bytes, false);

	                 ImageAttrib t_ImageAttrib = new ImageAttrib();
	                 t_ImageAttrib.setAttribType(1504);
	                 // The attribute stores only the record file name, not the folder.
	                 t_ImageAttrib.setStringValue(t_RecName);
	                 t_CImage.replaceAttribute(t_ImageAttrib);
	             }
	         }
	         catch (Exception t_Exception) {
	             t_Exception.printStackTrace(System.out);
	             JOptionPane.showMessageDialog(this, t_Exception.getMessage(), "Jaw tracking records export failed!", JOptionPane.ERROR_MESSAGE);
	         }
    	}
    	
    	return filenamelist;
    }
    

    @Override
    public void exportSTL()
    {
        if (!m_ImageController.imageAvailable())
            return;

        int t_RendererMode = 0;
        int t_RendererThreshold = 0;
        double t_RendererTransparency = 0;
        if (m_RendererPanel != null)
        {
            t_RendererMode = m_RendererPanel.getMode();
            t_RendererThreshold = m_RendererPanel.getThreshold();
            t_RendererTransparency = m_RendererPanel.getTransparency();
            // Mode, threshold and transparency are read before the temporary preset is applied, so
            // the dialog gets the values that were in effect beforehand. With no renderer panel,
            // zeros are passed.
            if (t_RendererMode < 3)
            {
                // Create a temporary rendering preset for this rendering
                RendPreset t_RendPreset = new RendPreset();
                t_RendPreset.setMode(5);
                t_RendPreset.setTransparency(0);
                t_RendPreset.setThreshold(1100);
                t_RendPreset.setBrightness(2500);
                t_RendPreset.setSmoothing(true);
                RendOptions.setPreset(m_VoxelCubeUI, m_ImageController, m_RendererPanel, t_RendPreset);
            }
        }

        ExportSTLDlg t_ExportSTLDlg = new ExportSTLDlg(m_App.getMainFrame(), m_ImageController.getCImage(), m_RendererPanel, t_RendererMode, t_RendererThreshold, t_RendererTransparency);
        t_ExportSTLDlg.setVisible(true);
    }

    @Override
    public void exportImplantsToMaterialise() {
        exportImplantsToMaterialise(0);
    }

    /**
     * exportType 1 opens the guide dialog even with no implants. Any other value needs at least
     * one implant whose manufacturer is not the surface import one.
     */
    public void exportImplantsToMaterialise(int exportType)
    {
    	System.out.println("Img3DModule:exportImplantsToMaterialise:"+exportType);
        if (this.m_ImplantEnabled)
        {
            try
            {
                CImage t_CImage = m_ImageController.getCImage();
                LinkedList<CImplant> t_ImplantList = t_CImage.getImplants();
                // Parsed as (list present and non-empty) or exportType 1, so a null list still
                // goes ahead for type 1.
                if (t_ImplantList != null && ! t_ImplantList.isEmpty() || exportType==1)
                {
                    int t_ImplantCount = 0;
                    if (t_ImplantList != null)
                        for (CImplant t_Implant : t_ImplantList)
                        {
                            // Surfaces imported as implants carry this manufacturer and are not
                            // counted as implants.
                            if (STLImportDialog.SURFACE_MANUFACTURER.equals(t_Implant.getImplant().getManufacturer()))
                                continue;
                            t_ImplantCount++;
                        }

                    if (t_ImplantCount > 0 || exportType==1)
                    {
                    	(new GuideOrder(this, m_ImageController, exportType)).setVisible(true);
                    }
                    else
                        JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
                }
                else
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception t_Exception)
            {
                t_Exception.printStackTrace(System.out);
            }
        }
        else
            JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.L_IMPLANT_NOT_INITIALIZED, JOptionPane.INFORMATION_MESSAGE);
    }

    
    /**
     * Local export with every option off, default path and name, and binning 1.
     */
    protected void onExportImage(boolean is_cloud_in) {
    	onExportImage(is_cloud_in, false, null, null, false, false, false, false, false, 1, false);
    }
    
    /**
     * Main 3D volume export
     */
    public LinkedList<String> onExportImage(boolean is_cloud_in, boolean use_defaults, String path_in, String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted, boolean skip_volume, int binning_in, boolean includeJaws)
    {

    	alternativeImagePathList = new LinkedList<String>();
    	
        m_CurrentUI.setDefaultEditState();

        boolean t_Surface = false;
        // The classic look tells a surface scan by the selected tab index; the new look tells it
        // by the current card name.
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
        {
            if (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)
                t_Surface = true;
        }
        else
        {
            if (m_MainCardLayout.getCurrentCard().equals("SURF"))
                t_Surface = true;

        }

        if (t_Surface) {
            // Surface export runs on the calling thread, unlike the volume export below.
            exportSurfaceImage(is_cloud_in, use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in);
        } 
        else {
            String t_Path = "";
            String t_Name = "";

            boolean is_cloud = is_cloud_in;

            if (is_cloud) {
                CImage t_CImage = null;
                try {
                    t_CImage = m_ImageController.getCImage();
                }
                catch (Exception t_Ex) {
                    RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", t_Ex);
                }
                t_Path = m_DDXServices.getExportFolderName();

                LinkedList<ImageAttrib> t_AttList = t_CImage.getAttributes();
                t_Name = "3Dvolume";

                // Use the image instance UID of the volume as the export name if it has one
                int t_Len = t_AttList.size();
                for (int i = 0; i < t_Len; i++) {
                    ImageAttrib t_ImageAttrib = t_AttList.get(i);

                    if (t_ImageAttrib.getAttribType() == 3) {
                        t_Name = t_ImageAttrib.getStringValue();
                        break;
                    }
                }
            }

            if (is_cloud)
                t_Name = "3D_" + t_Name;

            final String cloud_path_in = t_Path;
            final String cloud_name_in = t_Name;

            final boolean useCloud = is_cloud;
            this.export_progressthread = new Thread("Export3DThread " + RxTimeTools.getDateTimeString()) {
                public void run()
                {
                    if (useCloud)
                    {
                        // Cloud export ignores the caller's options and always uses these fixed
                        // values.
                        boolean useDefaults = false;
                        boolean includePro = true;
                        boolean proFormat = false;
                        boolean includeFitted = true;
                        boolean skipVolume = false;
                        boolean includeMultiframe = true;
                        // Setting 10, default 1, is clamped to binning 1 to 3.
                        int t_Bin=m_SettingsDelegator.getIntVal(10,1);
                        if (t_Bin < 1)
                            t_Bin = 1;
                        else if (t_Bin > 3)
                            t_Bin = 3;
                        // The export file name registered with the DDX services is folder,
                        // separator, name and .dcm.
                        String t_LastUsedFileName = cloud_path_in + FileTools.getFileSeparator() + cloud_name_in + ".dcm";
                        m_DDXServices.setExportFileName(t_LastUsedFileName);

                        export3DCase(useDefaults,cloud_path_in,cloud_name_in, includeMultiframe,includePro,proFormat,includeFitted, skipVolume, t_Bin, true, false);

                        CImage t_CImage  = m_ImageController.getCImage();                   
                        ImageInfo[] t_ImageInfos = new ImageInfo[1];
                        t_ImageInfos[0] = t_CImage.getImageInfo();                                    	                    
                        LinkedList<ImageAttrib>[] t_AttribLists = new LinkedList[1];	                    
                        t_AttribLists[0] = t_CImage.getAttributes();
                        
                        // The sender dialog gets the volume's info and attributes only after
                        // export3DCase has returned on this thread.
                        m_ddxSenderDlg.setImageData(t_ImageInfos, t_AttribLists);
                        createDDXInfo(t_ImageInfos[0], t_AttribLists);
                    }
                    else {
                        // includeJaws reaches export3DCase only on the local path; the cloud path
                        // always passes false.
                        export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in, false, includeJaws);
                    }
                }
            };
            export_progressthread.start();

        }
        

		// The export runs on its own thread, so this list is returned before the export has
		// finished. Nothing in this method adds to it, and each call replaces it with a new empty
		// list.
		return alternativeImagePathList;

    }

	/**
	 * @param skipDialog If true and destFolder and fileName are given, no dialog is shown
	 * @param destFolder Null if dialog to be shown, otherwise all destination parameters
	 * @return Paths to exported surface files, or null if cancelled or failed
	 */
	private LinkedList<String> export3DCase(boolean skipDialog, String destFolder, String fileName, boolean exportTypeNewImage,   boolean exportPros, boolean exportProForAsDcm, boolean exportIoScanPro, boolean skipRealExport,int rescaleFactor, boolean useDlgFields, boolean withFittedImplant) {
		// Reset on every call so paths from an earlier export are never returned again.
		alternativeImagePathList = new LinkedList<String>();

		String exportPath  = null;
		// The dialog is built even when it is not shown, because the folder, file name and export
		// type are read back from it.
		Export3DDlg dlg		= new Export3DDlg( this, m_ButtonExport, m_CLocalSettings, m_ImageController.getPixelSizeMM(),useDlgFields);

		// The dialog is skipped only when skipDialog is set and both destFolder and fileName are
		// non-null.
		boolean showSettings = !skipDialog || destFolder==null || fileName==null;

		//Set files when using showSettings mode
		if(showSettings){
			// Pre-fills the dialog with the caller's values. Export type 0 is the value that later
			// sets exportToFiles.
			if(useDlgFields){
				dlg.setFolder(destFolder);
				dlg.setFileName(fileName);
				dlg.setExportType(exportTypeNewImage ? 0 : 1);
			}

			UITools.centerOnComponent(this, dlg);
			dlg.setVisible(true);
			// Any nonzero return value means the dialog was cancelled. Nothing has been written
			// and no folder has been touched yet.
			if(dlg.getReturnValue() != 0 )
				return null;
		}else {//Set files if showSettings is false
			dlg.setFolder(destFolder);
			dlg.setFileName(fileName);
			dlg.setExportType(exportTypeNewImage ? 0 : 1);
		}

		// Without the dialog the defaults are 12-bit output and no annotations, cropping or
		// anonymizing.
		int scaleFactor = showSettings ? dlg.getRescaleFactor() : rescaleFactor;
		int bitDepth = showSettings ? dlg.getBitDepth() : 12;
		boolean exportAnnotation = showSettings ? dlg.getIncludeAnnotations() : false;
		boolean exportNerveCanal = showSettings ? dlg.getBurnNervesAndImlants() : false;
		boolean exportImplantsCylinders = showSettings ? dlg.getIncludeImplantsAndNerves() : false;
		boolean exportCroppedVolume = showSettings ? dlg.getExportCropped() : false;
		boolean exportAnonymized = showSettings ? dlg.getAnonymize() : false;
		// Without the dialog, exportPros writes either DICOM-style .pro files or .obj files, never
		// both, depending on exportProForAsDcm.
		boolean exportPro = showSettings ? 	dlg.getExportProface() 	: exportPros 	&& exportProForAsDcm;
		boolean exportProObj = showSettings ? 	dlg.getExportProfaceObj()	: exportPros 	&& !exportProForAsDcm;
		boolean exportIoScan = showSettings ? 	dlg.getExportIoScan() 	: exportIoScanPro;
		// Without the dialog, the segmented tooth export follows the same flag as the IO scan.
		boolean exportSegmentedTooth = showSettings ? 	dlg.getExportSegmentedTooth()	: exportIoScanPro;
		// A fitted implant can only be requested by the caller; the dialog path always uses false.
		boolean exportWithFittedImplant = showSettings ? 	false: withFittedImplant;
		boolean burnOnlySegmentedTooth = showSettings ? 	dlg.getBurnOffSegmentedTooth() : false;

		// Read from the dialog even when it was not shown.
		m_AutoStart = 				  dlg.getLauncherAutostart();
		int exportType				= dlg.getExportType();
		dlg.getViewSelection();

		boolean exportOriginal 		= showSettings ?	dlg.getExportOriginal() : true;
		boolean exportCompressed 	= showSettings ? 	dlg.getExportCompressed() : false;
		boolean exportAsNewImage 	= showSettings ? 	dlg.getExportAsNewImage() : false;
		boolean exportToFiles		= exportType == 0;
		// DICOM output is used for file exports (type 0) and for exports inserted as a new image.
		boolean exportToDicom		= exportToFiles || exportAsNewImage;
		boolean exportToISOImage 	= showSettings ? 	dlg.getExportToISOImage()			: false;
		boolean exportWithViewer 	= showSettings  && !exportAsNewImage ?  dlg.getExportWithViewer() : false;
		boolean exportToCD 			= showSettings ?	dlg.getExportToCD()				: false;
		String language  			= showSettings ?	dlg.getExportLanguage()			: "en";
		if(exportToCD || exportToISOImage || exportAsNewImage){
			// Temporary folder for CD, ISO and new image exports
			m_ExportFolder = FileTools.getTempDir() + "viewer" + File.separator;
			File fExportFolder = new File(m_ExportFolder);
			if(fExportFolder.exists()){
				// Emptied first because the new-image step imports every .pro and .dcm file in
				// this folder, and the CD and ISO steps package the folder's contents.
				FileTools.deleteAllFiles(fExportFolder); //Clean
			}
			fExportFolder.mkdirs();
		}else{
			// Makes sure the folder ends with a separator, since file names are appended to it
			// directly.
			m_ExportFolder = dlg.getFolder();
			if(! m_ExportFolder.endsWith(File.separator))
				m_ExportFolder = m_ExportFolder + File.separator;
			//Ensure destination exist
			File exportFolder = new File(m_ExportFolder);
			exportFolder.mkdirs();
		}

		// Original raw image, put back when the export ends
		RawImage originalRawImage = null;

		// Both popup delays are 0, so the monitor appears at once.
		m_ProgressMonitor = new ProgressMonitor(this,ResImg3D.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 	0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		boolean exportDone 		= false;
		boolean guaranteeHeaderDone = false;
		CImage cimg  						= null;
		try {
			if(exportOriginal){
				// Only the full-scale original is used unchanged. The downsampled and scaled
				// copies set guaranteeHeaderDone, which is passed on to burnOverlayModels.
				if(scaleFactor == 1){
					cimg 		    = m_ImageController.getCImage();

				} else {
					System.out.println("Img3DModule:onExportImage:getting downsampled:"+scaleFactor);
					cimg = m_ImageController.getDownSampledCImage(scaleFactor);
					guaranteeHeaderDone = true;
				}
			}else{
				// Uses the first orientation of the explorer view when the UI key is "E", and of
				// the panoramic view otherwise.
				cimg = m_ImageController.getScaledCImage(scaleFactor, 2, (m_CurrentUI.getUIKey().equals("E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]));
				guaranteeHeaderDone = true;
			}
			m_ProgressMonitor.setProgress(10);
		}catch(Throwable exp){

			// A preparation failure is logged and shown, and the method returns null before any
			// file is written.
			exp.printStackTrace(System.out);
			String note  = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.writeLogMsg(note, exp);
			note += "\n";
			JOptionPane.showMessageDialog(this, note + exp, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);

			return null;
		}

		// Requests finalization and collection after a possibly large volume copy has been built.
		System.runFinalization();
		System.gc();

		if(cimg != null){
			// Saved so the image's raw data can be put back after burning and cropping.
			originalRawImage = cimg.getRawImage();
			// Overlays are burned for 12-bit output or when nerves or segmented teeth are
			// requested. Otherwise the maximum value is set to 32767.
			if(bitDepth == 12 || exportNerveCanal || burnOnlySegmentedTooth) {
				burnOverlayModels(cimg, bitDepth, exportNerveCanal, burnOnlySegmentedTooth, exportOriginal,  scaleFactor, guaranteeHeaderDone);
			} else {
				cimg.getRawImage().setMaxValue(Short.MAX_VALUE);
			}
			if(exportCroppedVolume) {
				SliceController sliceController = m_SliceFactory.getCorrectController("E");
				Point3d origoCrop = sliceController.getCropOrigin();
				Point3d cropSize = sliceController.getCrop();
				// The crop box comes from the explorer controller and is applied using the export
				// scale factor.
				ImageTools.cropRawImage(cimg.getRawImage(), origoCrop, cropSize, scaleFactor);
			}
			CStudy study = null;
			// The wait cursor is always replaced by the default cursor in the finally block below.
			m_ImageController.resetCursor();
			setCursor(WAIT_CURSOR);
			//			Step2: export cImg to series.
			String exportFileName = null;
			// Layout is folder + viewer image folder + file name + separator, for example
			// ".../<image folder>/case/".
			exportPath = m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator()  + dlg.getFileName() + FileTools.getFileSeparator() ;

			String filenameList[] = null;

			try {
				String clientAETtitle  = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

				CDecodedImage cimgValue = new CDecodedImage(cimg);
				// Window centre is the cube level minus 1000. For example, a level of 1400 gives a
				// centre of 400.
				cimgValue.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
				cimgValue.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
				//Original RawImage maxVoxelValue must be set on cloned object
				cimgValue.setMaxValue(cimg.getRawImage().getMaxValue());

				boolean writeScInfo			= false;
				String sliceNumberArg[]		= null;
				String sliceYLocArg[]		= null;

				if(exportWithViewer){
					File dstPathFile = new File(exportPath);
					dstPathFile.mkdirs();

					// When setting 56 is positive, the file name is built from the patient's name
					// instead of the dialog's name.
					if(m_CPatient != null && RxSettings.getGN( 56, 0)	> 0)
						exportFileName = ExportTools.getExportFilenameFromPatientName(m_CPatient, null, "Rx3D.DCM");
					else
						exportFileName = dlg.getFileName();

					//fileName may have .dcm extension
					filenameList = null;
					if(exportToDicom){
						// A name already ending in ".dcm" (any case) is used as is. Its last 4
						// characters are then dropped so that sibling files share the base name,
						// for example "case.DCM" gives "case_1.pro".
						if(!exportFileName.toLowerCase().endsWith(".dcm")){
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName + ".dcm";
						}else {
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName;
							// Name of file minus .dcm extension
							exportFileName = exportFileName.substring(0, exportFileName.length() - 4);
						}
					}else {
						filenameList = new String[1];
						// Non-DICOM output uses the name plus "_" as the file path passed to
						// saveImage.
						filenameList[0] = exportPath+exportFileName + "_";
					}

					m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);

					LinkedList<String> exportedFiles = new LinkedList<>();
					// With skipRealExport no volume is written and the list stays empty, so
					// dstFile falls back to filenameList[0].
					if(! skipRealExport){
						exportedFiles = DcmImage.saveImage(
								clientAETtitle,
								m_CPatient,
								cimgValue,
								true,
								exportToDicom,
								study,
								filenameList[0] ,
								null,
								false,
								false,
								exportAnonymized,
								1,
								writeScInfo,
								sliceNumberArg,
								sliceYLocArg,
								null,//fileIndex
								exportCompressed);
					}
					if(exportPro){
						m_ImageController.updateOverlays(1);
						try{
							if(m_ImagingProxy != null && m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									// Only overlays of type 1 with enabled state 3 are exported.
									// They are numbered from 1 in list order, for example
									// case_1.pro and case_2.pro.
									int proFaceCount = 1;
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName = exportPath + exportFileName + "_" + Integer.toString(proFaceCount)+".pro";
											alternativeImagePathList.add(proFileName);
											RxLogWriter.writeLogMsg("Exporting ProFaces.");
											SurfaceScanUI.exportProFace(proFileName, m_ImageController, ol);
											proFaceCount++;
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
					if(exportProObj){
						m_ImageController.updateOverlays(1);
						try{
							if(m_ImagingProxy != null && m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									int proFaceCount = 1;
									double pixelSizeMM = m_ImageController.getPixelSizeMM();
									// The largest of the three volume dimensions, passed to the
									// .obj writer.
									int maxcoord = Math.max(m_ImageController.getSizeX(), Math.max(m_ImageController.getSizeY(),m_ImageController.getSizeZ()));
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName =  exportFileName + "_" + Integer.toString(proFaceCount);
											String newPath = exportPath;
											RxLogWriter.writeLogMsg("Exporting ProFaces as .obj.");
											SurfaceScanUI.exportProFaceObj(newPath,proFileName, m_ImageController, ol,  maxcoord,  pixelSizeMM);
											proFaceCount++;
											this.alternativeImagePathList.add(newPath+proFileName+".obj");
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}

					if (exportIoScan || exportSegmentedTooth) {
						m_PlanController.onExport();
						// The returned list replaces alternativeImagePathList, so the STL paths
						// are added to the list that writeImageInfoFile receives.
						alternativeImagePathList=exportFittedSTL(exportFileName,exportPath,alternativeImagePathList, exportIoScan, exportSegmentedTooth,exportWithFittedImplant);
					}

					String dstFile = filenameList[0];
					// For non-DICOM output the written files are sorted and the first one stands
					// for the series.
					if(! exportToDicom && exportedFiles != null && exportedFiles.size() > 0)
					{
						Collections.sort(exportedFiles);
						dstFile = exportedFiles.getFirst();
					}
					// Image values are only exported for the uncropped original at scale factor 1.
					if(! exportCroppedVolume && exportOriginal && scaleFactor == 1){
						m_ImageController.storeCurrentView();
						TransferTools.exportCImageValues(cimg, filenameList[0], exportAnnotation, exportImplantsCylinders,exportIoScan,exportSegmentedTooth, exportWithFittedImplant, m_App.isModuleOrFeatureLicensed(3)||m_App.isModuleOrFeatureLicensed(4));
					}
					writeImageInfoFile(dstFile, cimgValue,	exportAnonymized, exportToDicom,alternativeImagePathList);
				}else{
					filenameList = null;
					exportFileName = dlg.getFileName();
					// An empty file name falls back to "foo".
					if (exportFileName.length() == 0)
						exportFileName = "foo";

					if(exportWithViewer)
					{
						File dstPathFile = new File(exportPath);
						dstPathFile.mkdirs();
					}
					else
					{
						exportPath = m_ExportFolder;
					}

					if(exportToDicom){
						if(!exportFileName.toLowerCase().endsWith(".dcm")){
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName + ".dcm";
						}else {
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName;
							// Name of file minus .dcm extension
							exportFileName = exportFileName.substring(0, exportFileName.length() - 4);
						}
					}else {
						filenameList = new String[1];
						filenameList[0] = exportPath + exportFileName + "_";
					}
					LinkedList<String> exportedFiles = new LinkedList<>();
					if(! skipRealExport){
						exportedFiles = DcmImage.saveImage(
								clientAETtitle,
								m_CPatient,
								cimgValue,
								true,
								exportToDicom,
								study,
								filenameList[0] ,
								null,
								false,
								false,
								exportAnonymized,
								1,
								writeScInfo,
								sliceNumberArg,
								sliceYLocArg,
								null,
								exportCompressed);
					}
					if(exportPro){
						m_ImageController.updateOverlays(1);
						try{
							if(m_ImagingProxy != null && m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									int proFaceCount = 1;
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName = exportPath + exportFileName + "_" + Integer.toString(proFaceCount)+".pro";
											alternativeImagePathList.add(proFileName);
											RxLogWriter.writeLogMsg("Exporting ProFaces.");
											SurfaceScanUI.exportProFace(proFileName, m_ImageController, ol);
											proFaceCount++;
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
					if(exportProObj){
						try{
							m_ImageController.updateOverlays(1);
							if(m_ImagingProxy != null &&  m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									int proFaceCount = 1;
									double pixelSizeMM = m_ImageController.getPixelSizeMM();
									int maxcoord = Math.max(m_ImageController.getSizeX(), Math.max(m_ImageController.getSizeY(),m_ImageController.getSizeZ()));
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName =  exportFileName + "_" + Integer.toString(proFaceCount);
											String newPath = exportPath;
											RxLogWriter.writeLogMsg("Exporting ProFaces as .obj.");
											// The .obj path is listed before the write, so it
											// stays listed even if the write throws.
											this.alternativeImagePathList.add(newPath+proFileName+".obj");
											SurfaceScanUI.exportProFaceObj(newPath,proFileName, m_ImageController, ol,  maxcoord,  pixelSizeMM);
											proFaceCount++;
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
					if(exportIoScan||exportSegmentedTooth){
						System.out.println("Img3DModule:export3DCase:includeIOScan:"+alternativeImagePathList.size());
						m_PlanController.onExport();
						alternativeImagePathList=exportFittedSTL(exportFileName,exportPath,alternativeImagePathList, exportIoScan, exportSegmentedTooth,exportWithFittedImplant);
						System.out.println("Img3DModule:export3DCase:includeIOScan:"+alternativeImagePathList.size());
					}

					String dstFile = filenameList[0];
					if(! exportToDicom && exportedFiles != null && exportedFiles.size() > 0)
					{
						Collections.sort(exportedFiles);
						dstFile = exportedFiles.getFirst();
					}
					// In this branch the info file is written only when the dialog fields were not
					// pre-filled.
					if(!useDlgFields)
						writeImageInfoFile(dstFile, cimgValue,	exportAnonymized, exportToDicom,alternativeImagePathList);
					if(!exportCroppedVolume && exportOriginal && scaleFactor == 1){
						m_ImageController.storeCurrentView();
						TransferTools.exportCImageValues(cimg, filenameList[0], exportAnnotation, exportImplantsCylinders, exportIoScan,exportSegmentedTooth, exportWithFittedImplant, m_App.isModuleOrFeatureLicensed(3)||m_App.isModuleOrFeatureLicensed(4));
					}
				}

				// Reached only when every step above succeeded. Only then are the settings saved
				// below.
				exportDone = true;

			}catch(Throwable exp){
				exp.printStackTrace(System.out);
				String msg  = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + (filenameList != null ? filenameList[0] : null) + "\n" + exp;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
			finally{
				setCursor(DEFAULT_CURSOR);
			}

			//		Step3: burn, write ISO, add viewer or insert as new image
			if(exportToCD){

				// Burning and ISO creation report progress from 25 to 100, and the temp folder
				// contents are deleted afterwards.
				ExportTools.exportWithViewerAndBurn(this, m_ExportFolder, m_App, m_ProgressMonitor,25, 100,exportWithViewer, m_AutoStart,language);
				deleteExportTempFiles();
			}
			else if(exportToISOImage){
				String isoPath = dlg.getFolder() + File.separator + exportFileName;
				String isoFolder = dlg.getFolder() + File.separator;
				new File(isoFolder).mkdirs();
				// ".iso" is appended unless the name already ends with it (any case).
				if(isoPath.toLowerCase().endsWith(".iso") == false)
					isoPath += ".iso";

				ExportTools.exportWithViewerToISO(this, isoPath, m_ExportFolder, m_App, m_ProgressMonitor,25, 100,exportWithViewer, m_AutoStart, language);
				deleteExportTempFiles()  ;
			}
			else if(exportWithViewer) {
				// Here the viewer files are added in the chosen folder itself, so nothing is
				// deleted afterwards.
				ExportTools.exportWithViewer(this, m_ExportFolder, m_App, m_ProgressMonitor,99, 100, m_AutoStart, language);
			}
			else if(exportAsNewImage) {
				try {
					File exportFolder = new File(m_ExportFolder);
					if(exportFolder.exists()){
						File[] resultFiles = exportFolder.listFiles();
						CImage newCImage = null;
						// Each .pro file is imported as a surface, and each .dcm file is inserted
						// as a new image under the current patient with no study. newCImage keeps
						// the last inserted one.
						for(File f : resultFiles){
							if(f.getName().toLowerCase().endsWith(".pro")) {
								onImportProFaceImage(f,false);
							}else if(f.getName().toLowerCase().endsWith(".dcm")) {
								DcmImage dcmImage = new DcmImage();
								dcmImage.loadFile(f);
								CImage toInsertCImage =  dcmImage.getCDImage().getCImage();
								toInsertCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
								toInsertCImage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());
								// The series description is prefixed with the file name only if it
								// exists. A missing description stays null.
								String serDescr = toInsertCImage.getStringAttrib(2);
								if(serDescr != null)
									serDescr = dlg.getFileName() + " " + serDescr;
								if(m_WorklistEntry != null)
									PMDcmTools.addWorklistInfo(toInsertCImage, m_WorklistEntry);
								else
									PMDcmTools.addWorkstationInfo(toInsertCImage);

								newCImage = m_ImagingProxy.insertImage( m_CPatient, /*CStudy study*/ null, toInsertCImage, toInsertCImage.getArrImage(), 0, false);
								TransferTools.importCImageValues(newCImage, f.getAbsolutePath());

								// update serie description
								ImageAttrib serDescAttrib = new ImageAttrib();
								serDescAttrib.setAttribType(2);
								serDescAttrib.setStringValue(serDescr);
								newCImage.replaceAttribute(serDescAttrib);
								DicomTools.generateImageInstanceUID(newCImage);

								m_ImageController.updateImage(this, newCImage);

								findAndImportRelatedIOScanImplants(f);

							}
						}
						// The prompt and temp file cleanup happen only when at least one DICOM
						// file was inserted.
						if(newCImage != null){
							if(m_ProgressMonitor != null)
								m_ProgressMonitor.close();
							int returnVal = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST +  ". " + ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING + "?", ResImg3D.L_EXPORT, JOptionPane.YES_NO_OPTION);

							if(returnVal == JOptionPane.YES_OPTION){
								// The current image is cleared before the new volume is read back
								// from the database.
								setCImage(null, false);
								ImageInfo imginfo = newCImage.getImageInfo();
								CImage cImage  = readImageFromDB(imginfo, false);
								setCImage(cImage, true);
							}else {
								// update the images view
								ImageInfo newVolume = new ImageInfo(newCImage.getImageInfo());
								if(m_CTImages == null)
									m_CTImages = new LinkedList<ImageInfo>();
								// The new volume goes to the front of the list so it is shown
								// first.
								m_CTImages.addFirst(newVolume);

								setImageList(m_CTImages, false,false);
							}
							deleteExportTempFiles() ;
						}

					}
				}catch(Exception exp){
					exp.printStackTrace(System.out);
				}
			}

		}

		// The monitor is closed and the raw image is restored whether or not the export succeeded.
		if(m_ProgressMonitor != null)
			m_ProgressMonitor.close();
		// restore raw image
		if(originalRawImage != null)
			cimg.setRawImage(originalRawImage);

		if(exportDone)
			try {
				// Settings are stored for this workstation's device ID. A failure here is shown
				// but does not change the return value.
				dlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			} catch (Throwable exp) {
				exp.printStackTrace(System.out);
				String msg  = exp.getMessage();
				RxLogWriter.writeLogMsg(msg,true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}

	// Only a cancelled dialog or a failed preparation returns null. A failed write still returns
	// the paths collected so far.
	return  alternativeImagePathList ;
	}
    
    
    
	/**
	 * The export itself runs on a background thread, so this returns before any file is written.
	 * When use_defaults is set and folder and filename are given, the dialog is skipped and STL
	 * export (type 2) with the active offset and without the viewer is forced.
	 */
	public void exportSurfaceImage(boolean for_cloud, final boolean use_defaults, final String folder, final String filename,
			boolean create_panorama_patient, boolean create_explorer_patients, boolean overwrite_share, 
			boolean add_import_studies, boolean add_sliced_studies, final int exportFileType) {
		
	    final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport, m_CLocalSettings, for_cloud);
		
		// The selection checks apply only when the dialog is shown; a cloud export skips the
		// exportable check.
		if (m_SurfaceScanUI != null && use_defaults == false)
		{
			if (m_SurfaceScanUI.isShapeSelected()==false)
			{
				// No shape is currently selected!
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (m_SurfaceScanUI.isShapeExportable()==false && for_cloud == false)
			{
				// The currently selected can not be exported!
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}

		// Disable the formats that the selected shape does not support
		exportSurfaceScanDlg.enableObjType(!m_SurfaceScanUI.isShapeImportModel()); // Do not allow for OBJ import models
		
		if(use_defaults == true && folder != null && filename != null)
		{
			exportSurfaceScanDlg.setFolder(folder);
			exportSurfaceScanDlg.setFilename(filename);
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		}
		else
		{
			exportSurfaceScanDlg.setVisible(true);
			
			if (exportSurfaceScanDlg.getReturnValue()!=JOptionPane.OK_OPTION)
			{
				// Aborted by the user!
				return;
			}
		}
		
		final int exportType = exportSurfaceScanDlg.getExportType();
		final boolean exportWithActiveOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
		final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
		final boolean use_cloud = for_cloud;
		final String exportFolder;
		final String exportFilename;
		CImage c_orig = null;
		ImageInfo orig_info = null;
		
		if(for_cloud == true)
		{
			// For cloud export the folder comes from the DDX services and the file name from the image attributes
			
			int imgID = m_SurfaceScanUI.getCImageIDForSelected();
			
			ImageInfo ii = new ImageInfo();
			ii.setImageID(imgID);
			try{
				 c_orig = m_ImagingProxy.getCImage(ii, false, false);
			     orig_info = c_orig.getImageInfo();
			}
			catch (Exception e) {
				RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
			}
			
			exportFolder = m_DDXServices.getExportFolderName();
			String name = "image";
			
			LinkedList ltemp = c_orig.getAttributes();
			int n = ltemp.size();
			for (int i=0; i<n; i++) {
				ImageAttrib attr = (ImageAttrib)ltemp.get(i);
				// The first attribute of type 3 gives the cloud file name; without one the name
				// stays "image".
				if (attr.getAttribType() == 3) {
					name = attr.getStringValue ();
					break;				
				}
			}
			exportFilename = name;
		}
		else
		{
			// Get the data from the dialog which we need to perform the export right-away
			exportFolder = exportSurfaceScanDlg.getFolder();
			exportFilename = exportSurfaceScanDlg.getFilename();
		}
		
		final String folder_final = exportFolder;
		final String filename_final = exportFilename;
		
		if (m_SurfaceScanUI != null)
		{
			// The export runs in a separate thread, so show a progress dialog
			m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100);
			// With zero delays the monitor pops up on the first setProgress call rather than after
			// its default wait.
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);
			
			// c_orig and orig_info are assigned inside a try block, so they are copied into final
			// locals for the thread to capture.
			final ImageInfo rp_orig_info = orig_info;
			final CImage rp_c_orig = c_orig;
			
			export_progressthread = new Thread("ExportSurfaceScanThread " + RxTimeTools.getDateTimeString())
			{
				public void run()
				{
					try
					{
						String export_folder = folder_final;
						
						// When intended to export with viewer, use slightly different path and copy the VIEWER files
						if (exportWithViewer)
						{
							// Add the viewer image folder and the file name to the path
							export_folder = export_folder+FileTools.getFileSeparator()+ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()+filename_final+FileTools.getFileSeparator();
							m_SurfaceScanUI.exportSurfaceScan(export_folder, filename_final, exportType, exportWithActiveOffset, use_cloud);							
							
							// Then copy the VIEWER files to the export folder
							ExportTools.exportWithViewer(Img3DModule.this, folder_final, m_App, m_ProgressMonitor, 2, 100);
							
						}
						else
						{
							if (use_defaults)
							{
								// Exports every visible scan and keeps the written paths in
								// alternativeImagePathList.
								alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(export_folder, filename_final, exportType, exportWithActiveOffset, use_cloud);
							}
							else
							{
								m_SurfaceScanUI.exportSurfaceScan(export_folder, filename_final, exportType, exportWithActiveOffset, use_cloud);
							}
						}
						
						if(use_cloud == true)
						{
							// The cloud path does not include the viewer subfolder. For example,
							// "out", "jaw" and type 2 give out/jaw.STL; any other type leaves the
							// name ending in a dot.
							String path_with_file = folder_final+FileTools.getFileSeparator()+filename_final+".";
							
							if (exportType==2)
							{
								path_with_file = path_with_file+"STL";
							}
							else if (exportType==1)
							{
								path_with_file = path_with_file+"OBJ";
							}
							else if (exportType==0)
							{
								path_with_file = path_with_file+"PRO";
							}
							
							// Set the exported file path for the cloud export
							m_DDXServices.setExportFileName(path_with_file);
							
							// Set the image info data to Ddx dialog
							int image_count	= 1;
							ImageInfo	ii_array[] = new ImageInfo[image_count];
							LinkedList	al_array[] = new LinkedList[image_count];
							
                            ii_array[0] = rp_orig_info;
                                    
                            // Adding CImage.Attributes to the Ddx dialog
                            al_array[0] = rp_c_orig.getAttributes();
                                    
                            m_ddxSenderDlg.setImageData (ii_array, al_array);
                            
                            createDDXInfo(rp_orig_info, al_array);
						}
						else
						{
							if (exportWithViewer)
							{
								export_folder = folder_final+FileTools.getFileSeparator()+ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()+filename_final+FileTools.getFileSeparator();
							}
							
							// The image is fetched again for the info file; if that fails, c_orig
							// stays null and the write failure below is only logged.
							CImage c_orig = null;

							int imgID = m_SurfaceScanUI.getCImageIDForSelected();
						    
						    ImageInfo ii = new ImageInfo();
						    ii.setImageID(imgID);
						    try{
						    	c_orig = m_ImagingProxy.getCImage(ii, false, false);
						    }
						    catch (Exception e) {
						    	RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
						    }
							
							
							// The extension is cut at the last dot only when that dot is not the
							// first character, so "jaw.stl" gives "jaw.txt" and ".x" gives
							// ".x.txt".
							String infoName = export_folder+FileTools.getFileSeparator()+filename_final + ".txt";
							int extIndex = filename_final.lastIndexOf(".");
							if (extIndex > 0)
								infoName = export_folder + FileTools.getFileSeparator() + filename_final.substring(0, extIndex) + ".txt";

							try{
								ExportTools.writeImageInfoFile(c_orig, m_CPatient, m_CUser.getCPerson(), infoName, false);
							}
							catch (Exception e) {
								e.printStackTrace(System.out);
								RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to write image info file for surface scan - "+infoName, e);
							}
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace (System.out);
						String errMsg = e.getMessage();
						RxLogWriter.writeLogMsg(errMsg,true);
						JOptionPane.showMessageDialog (Img3DModule.this, errMsg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);			
					}
					finally
					{
						// Close dialog
						m_ProgressMonitor.close();

						// Always save the values of export dialog elements
						try 
						{
							// The dialog settings are saved for this workstation even when the
							// export failed; a failure to save is only logged.
							exportSurfaceScanDlg.updateSettings(m_BaseProxy,m_ClientWorkstation.getDeviceID());
						} 
						catch (Throwable e) 
						{
							e.printStackTrace (System.out);
							RxLogWriter.writeLogMsg(e.getMessage(),true);
						}
					}
				}
			};
			export_progressthread.start();
		}
	}
	/**
	 * The info file name follows the same rule as the surface scan export, and the file is written
	 * with format "dcm".
	 */
	private void writeImageInfoFile(String imagePath, CDecodedImage image, boolean isGeneratedFromLabel, boolean anonymize,
			LinkedList<String> exportFilesList) {

		String infoFileName = imagePath + ".txt";
		int extIndex = imagePath.lastIndexOf(".");
		if (extIndex > 0)
			infoFileName = imagePath.substring(0, extIndex) + ".txt";

		CPerson doctor = m_CUser.getCPerson();

		ImgExporter.writeInfoFile(image, "dcm", m_CPatient, doctor,
				infoFileName, isGeneratedFromLabel, anonymize, exportFilesList,
				null);
	}
	
	/**
	 * Before overlays are burnt in, every voxel is clamped to usedImageRange, so the values above
	 * it are left free as labels. Each nerve, implant and abutment gets the next label, starting
	 * at usedImageRange + 1. For example, 12-bit data (maxValue 12) with 2 nerves and no implants
	 * clamps at 4093, and the nerves are drawn as 4094 and 4095. If maxValue is not 12 and nothing
	 * is to be burnt, only the max value is set to 32767 and the data is left as it is.
	 */
	public void burnOverlayModels(CImage img, int maxValue, boolean burnNerves, boolean burnImplants, 
			boolean usePlanesFromExplorer, int sizeReductionFactor, boolean reuseRawImageData)
	{
		try
		{
			if (maxValue != 12 && !burnNerves && !burnImplants)
			{
				img.getRawImage().setMaxValue(32767);
			}
			else
			{
				RawImage rawImage = img.getRawImage();
				
				// Create a new raw image for the output, which will have the overlay models burnt into image
				short[][] burntImageData = null;
				// With reuseRawImageData the clamping writes into the source arrays themselves, so
				// the original raw data is changed. This is only correct because each voxel is
				// read before it is written.
				if (reuseRawImageData)
					burntImageData = rawImage.getData16();
				else
					burntImageData = new short[rawImage.getNumFrames()][rawImage.getWidth()*rawImage.getHeight()];
				RawImage out = new RawImage(rawImage.getWidth(), rawImage.getHeight(), rawImage.getNumFrames(), burntImageData, null);
				
				short[][] data16 = rawImage.getData16();
				
				// Next, burn the objects into image data to get the nerves included (if any)
				int usedImageRange = 32767;
				if (maxValue == 12)
					usedImageRange = 4095;
				
				// The first branch uses a fresh reset orientation. The second builds a new one
				// from the Z orientation of the first explorer element. The third uses the first
				// panoramic element itself, not a new one.
				CubeOrientation cubeOrientation;
				if (usePlanesFromExplorer)
				{
					cubeOrientation = m_ImageController.getNewCubeOrientation(0, false);
					cubeOrientation.resetView(true);
				}
				else if (m_CurrentUI.getUIKey().equals("E"))
				{
					// Use orientation from explorer plane
					cubeOrientation = m_ImageController.getNewCubeOrientation(0, false);
					cubeOrientation.resetView(true);
					CubeOrientation.Orientation orientation = m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
	                cubeOrientation.setOrientation(orientation.m_BaseX, orientation.m_BaseY, orientation.m_BaseZ, orientation.getCenter(), true);
				}
				// Use orientation from panoramic plane
				else
				{
					cubeOrientation = m_PanoramicOrientations[0];
				}
				
				// Model counts are taken for the same orientation that is used for burning, so the
				// reserved label range matches what gets drawn.
				HashMap existingNerves = m_ImageController.getNerves(cubeOrientation);
				if (burnNerves && existingNerves != null && !existingNerves.isEmpty())
					usedImageRange -= existingNerves.size();
				
				HashMap existingImplants = m_ImageController.getImplants(cubeOrientation);
				if (burnNerves && existingImplants != null && !existingImplants.isEmpty())
					usedImageRange -= existingImplants.size();
								
				HashMap existingSTLImplants = m_ImageController.getSTLImplants(cubeOrientation);
				if (burnImplants && existingSTLImplants != null && !existingSTLImplants.isEmpty())
					usedImageRange -= existingSTLImplants.size();

				for (int i = 0; i < burntImageData.length; i++)
				{
					for (int j = 0; j < burntImageData[i].length; j++)
					{
						int value = data16[i][j];
						if (value > usedImageRange)
							value = usedImageRange;
						burntImageData[i][j] = (short)value;
					}
				}
				
				if (maxValue == 12)
					out.setMaxValue(4095);
				else
					out.setMaxValue(32767);
				// The image already holds the new raw data from here on, so a failure while
				// burning leaves it clamped but only partly burnt.
				img.setRawImage(out);
				double scaleFactor = sizeReductionFactor;
				if (burnNerves || burnImplants)
				{
					int colorValueForModels = usedImageRange + 1;
					int imageWidth = rawImage.getWidth();
					int imageHeight = rawImage.getHeight();
					int imageNumFrames = rawImage.getNumFrames();
									
					if (existingNerves != null && burnNerves)
					{
						for (Integer ixn : (Set<Integer>) existingNerves.keySet())
						{
							SplineModel splineModel = (SplineModel)existingNerves.get(ixn);
							
							// Burn the "current" rectangle into image
							double pixelDiameter = splineModel.getDiameter_mm() / 2.0d / img.getPixelSize_mm();
							int pixelRadiusMaxDistance = (int)(pixelDiameter + 0.5d);
							for (Point3d m_pt : splineModel.getSplineAsPoints((usePlanesFromExplorer) ? null : cubeOrientation))
							{
								// Model coordinates are in full-size voxels, and dividing by the
								// reduction factor and rounding maps them to output pixels. For
								// example, x = 101 with a factor of 2 gives pixel 51.
								int pixelX = (int)(m_pt.x / scaleFactor + 0.5d);
								int pixelY = (int)(m_pt.y / scaleFactor + 0.5d);
								int pixelZ = (int)(m_pt.z / scaleFactor + 0.5d);
								
								// Spline points outside the volume are skipped; neighbour voxels
								// are bounds-checked one by one below.
								if ((pixelX >= 0 && pixelX < imageWidth && pixelY >= 0 && pixelY < imageHeight && pixelZ >= 0 && pixelZ < imageNumFrames))
								{
									burntImageData[pixelZ][pixelY*imageWidth+pixelX] = (short)colorValueForModels;	
									if (pixelRadiusMaxDistance > 1)
									{
										for (int dz = pixelZ - pixelRadiusMaxDistance; dz < pixelZ + pixelRadiusMaxDistance; dz++)
										{
											for (int dy = pixelY - pixelRadiusMaxDistance; dy < pixelY + pixelRadiusMaxDistance; dy++)
											{
												for (int dx = pixelX - pixelRadiusMaxDistance; dx < pixelX + pixelRadiusMaxDistance; dx++)
												{
													if (Math.sqrt((dz-pixelZ)*(dz-pixelZ)+(dy-pixelY)*(dy-pixelY)+(dx-pixelX)*(dx-pixelX)) <= pixelDiameter)
													{
														if ((dx >= 0 && dx < imageWidth && dy >= 0 && dy < imageHeight && dz >= 0 && dz < imageNumFrames))													
															burntImageData[dz][dy*imageWidth+dx] = (short)colorValueForModels;	
													}													
												}
											}
										}
									}
								}
							}
							// A nerve uses up its label even if none of its points fell inside the
							// volume.
							colorValueForModels++;
						}
					}
					// One ARGB buffer is shared by all models and slices; burnOverlayModel clears
					// it before every slice.
					BufferedImage buf = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
					if (existingImplants != null && burnNerves)
					{
						for (Integer ixi : (Set<Integer>) existingImplants.keySet())
						{
							ImplantModel implantModel = (ImplantModel)existingImplants.get(ixi);
							
							burnOverlayModel(implantModel, cubeOrientation, imageWidth, imageHeight, imageNumFrames, sizeReductionFactor, colorValueForModels, burntImageData, buf);
							colorValueForModels++;
							if (implantModel.hasAbutment())
							{
								burnOverlayModel(implantModel.getAbutmentModel(), cubeOrientation, imageWidth, imageHeight, imageNumFrames, sizeReductionFactor, colorValueForModels, burntImageData, buf);
								colorValueForModels++;
							}
						}
					}
					if (existingSTLImplants != null && burnImplants)
					{
						for (Integer ixi : (Set<Integer>) existingSTLImplants.keySet())
						{
							SurfaceOverlayModel soModel = (SurfaceOverlayModel)existingSTLImplants.get(ixi);
							// Only segmented teeth are burnt from the STL set.
							if (soModel.isSegmentedTooth() == true)
							{
								burnOverlayModel(soModel, cubeOrientation, imageWidth, imageHeight, imageNumFrames, sizeReductionFactor, 8, burntImageData, buf);
								colorValueForModels++;
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			String errMsg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.writeLogMsg(errMsg, e);
			errMsg = errMsg + "\n";
			JOptionPane.showMessageDialog (this, errMsg+e, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Output slice n is projected at source slice n * sizeReductionFactor and drawn scaled by
	 * 1/sizeReductionFactor. Every non-black pixel of the projection becomes color in that slice.
	 */
	private void burnOverlayModel(OverlayModel ovModel, CubeOrientation cubeOrientation, int width, int height, int numberOfSlices, int sizeReductionFactor, int color, short[][] out, BufferedImage buf)
	{
		// Project the model slice by slice and burn it into the image data
		ovModel.setPlanController(m_PlanController);
		ovModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
		
		Implant2D i2d;
		
		final String windowBitMaskKey = "CA";
		int surfaceScanMeshColor = 1;
		// If it is a tooth model, use mask-model style as fill-color
		if (ovModel.isSegmentedTooth() == true)
		{
			surfaceScanMeshColor = 15;
		}
		
		for (int n = 0; n < numberOfSlices; n++)
		{
			i2d = null;
			if (ovModel.isRealistic())
			{
				// Try to get realistic projection, fall back to cylinder projection
				i2d = ovModel.get2DPlaneRealisticProjection(cubeOrientation, windowBitMaskKey, n*sizeReductionFactor, null, surfaceScanMeshColor);
				// If the model has no realistic shape, the cylinder projection is used instead.
				if (!i2d.hasRealisticShape())
					i2d = ovModel.get2DPlaneCylinderProjection(windowBitMaskKey, cubeOrientation, n*sizeReductionFactor, surfaceScanMeshColor);
			}
			else
				i2d = ovModel.get2DPlaneCylinderProjection(windowBitMaskKey, cubeOrientation, n*sizeReductionFactor, surfaceScanMeshColor);
			if (i2d != null)
			{
				// Clear whole image to black
				Graphics2D g2d = buf.createGraphics();
        		g2d.setColor(Color.BLACK);
        		g2d.fillRect(0, 0, width, height);
        		g2d.dispose();
        		
        		// Overwrite with the 2D plane surface
				i2d.drawOnImage(buf, true, false, 1.0d/sizeReductionFactor ,0 ,0 , false);
				// The int buffer cast holds only because the caller creates buf as TYPE_INT_ARGB
				// with the same width and height.
				int[] newData = ((DataBufferInt)buf.getRaster().getDataBuffer()).getData();
				// Black is taken as transparent, so model pixels drawn in pure black are not
				// burnt.
				int transparentColor = Color.BLACK.getRGB();
				for (int i = 0; i < height; i++)
				{
					for (int j = 0; j < width; j++)
					{
						if (newData[i*width + j] != transparentColor)
							out[n][i*width+j] = (short)color;
					}
				}
			}
		}
	}
	
	
	/**
     * Deletes the temporary viewer export files.
     */
	private void deleteExportTempFiles()
	{
		try {
			// The temporary viewer folder and its jre subfolder are removed; errors are only
			// logged.
			String folder = FileTools.getTempDir() + "viewer" + File.separator;
			
			File tmp_file = new File(folder);
			if(tmp_file.exists())
			{
				FileTools.deleteAllFiles(tmp_file);
			}
			
			File jre_file = new File(folder+"jre/");
			if(jre_file.exists())
			{
				FileTools.deleteAllFiles(jre_file);
			}
			
		} 
		catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: deleteExportTempFiles: ",e);
		}
	}
	
	
	/**
	 * Gets single (mode == false) or multiple files (mode == true) from user
	 * 
	 * @param selectMode
	 * 			True for multiple file selection mode and false for single file selection mode
	 * @return either chosen files, or null
	 */
	private File[] chooseDicomFiles(boolean selectMode)
	{
		JFrame frame = m_App.getMainFrame();
		File[] ret = null;
		JFileChooser fc = null;
		
		// The system look and feel is used only while the chooser is open and is restored whatever
		// the user chose.
		UITools.setSystemLookAndFeel();

		if (m_ImportFolder != null)
			fc = new JFileChooser(m_ImportFolder);
		else
			fc = new JFileChooser();

		fc.setMultiSelectionEnabled(selectMode);
		int retval = fc.showOpenDialog(frame);
		UITools.setRomexisLookAndFeel();
		if (retval == JFileChooser.APPROVE_OPTION)
		{
			// The folder is remembered for the next call only when a file was approved.
			m_ImportFolder = fc.getCurrentDirectory();
			if (selectMode) {
				ret = fc.getSelectedFiles();
			} else {
				File file = fc.getSelectedFile();
				// Single selection is wrapped in a one-element array so callers handle both modes
				// alike.
				ret = new File[1];
				ret[0] = file;
			}
		}

		return ret;
	}

	

    protected void onSendProModel() {
		new ProModel(this, m_ImageController).setVisible(true);
	}

    /**
     * Imports single-frame files as one multi-frame image on a background thread. A null array
     * does nothing, and the current image is unloaded before reading starts.
     */
    protected void onImportDicomImageSF(final File[] files) {
		if (files == null) {
            return;
        }
        setCImage(null, false);
        m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);
        new Thread("Import3DThread " + RxTimeTools.getDateTimeString()) {
            @Override
            public void run() {
                // read all images
                LinkedList cdimages = new LinkedList();
                int i;
                int nOtherImages = 0;
                double d, d_step;
				// progress step per file
                d = 0;   d_step = (double)90 / (double)files.length;
				int areaWidth;
            	for (i = 0; i < files.length; i++) {
                	m_ProgressMonitor.setProgress((int)d); d += d_step;
                	m_ProgressMonitor.setNote(ResImg3D.L_FRAME + " " + (i + 1) + "/" + files.length);
	            	String filename = files[i].getName();
                    if (filename.toLowerCase().endsWith(".tiff") ||
                        filename.toLowerCase().endsWith(".tif")||
                        filename.toLowerCase().endsWith(".jpg")||
                        filename.toLowerCase().endsWith(".png")) {
	                        LinkedList attribs;
	                        byte[] iData = null;
	                        try { iData = FileTools.readAsBytes(files[i]); } catch (Throwable t) {
	                            t.printStackTrace(System.out); return;
	                        }
	                    	ImageInfo imgi = new ImageInfo();
	                    	imgi.setImageFormat("dcm");
	                        imgi.setImageSource(3);
	                        areaWidth = 160;
	                        imgi.setPixelSize(areaWidth);
	                        CDecodedImage cdimg = new CDecodedImage(imgi, iData);
	                        BufferedImage awtImg = null;
	                        try {
	                            awtImg = ImageTools.loadFromByteArr(iData, imgi.getImageFormat());
	                            cdimg.setImage(awtImg, false); // slow
	                            cdimg.getCImage().resetImageArr();
	                        }
	                        catch (Throwable th) { th.printStackTrace(System.out); }
	                        attribs = cdimg.getCImage().getAttributes();
	                        attribs = (attribs == null) ? new LinkedList() : attribs;
	                        ImageAttrib iat = new ImageAttrib();
	                        iat.setAttribType(15); iat.setDoubleValue(0.16);
	                        attribs.add(iat);
	                        cdimg.getCImage().setAttributes(attribs);
	                        cdimages.add(cdimg);
                    } else if (filename.toLowerCase().endsWith(".dcm") || (filename.toLowerCase().indexOf(".") < 0)) {
                        DcmImage dcm = new DcmImage();
                        // Garbage collection is turned off while the file loads and turned back on
                        // after a successful read.
                        dcm.m_DoGarbaceCollection = false;
                        try { dcm.loadFile(files[i]); }
                        catch (Throwable t) {
                            if (JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                                ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" +
                                files[i].getAbsolutePath() + "\n" + t +
                                ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
                                    ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                                        m_ProgressMonitor.close(); return; }
									   else {
											   continue;
											   }
                        }
                        DcmImage.m_DoGarbaceCollection = true;
                        CDecodedImage cdi = dcm.getCDImage();
                        String imgType = cdi.getCImage().getStringAttrib(6);
                        int bpa = cdi.getBitsPerPixel();
                        // Only 16-bit MR, CT or SC images are kept; any other DICOM is counted as
                        // rejected.
                        if ((imgType.equals("MR") ||
                             imgType.equals("CT") ||
                             imgType.equals("SC")) &&
                             bpa == 16)
                        {
                            cdimages.add(dcm.getCDImage());
                        }
                        else { nOtherImages++; }
                    }
                }
                // warn user if images were rejected
	            if (nOtherImages > 0) {
	                // Non-image files such as xml are neither added nor counted here. The whole
	                // import therefore aborts only when every file was a rejected DICOM.
	                if (nOtherImages == files.length) {
			            m_ProgressMonitor.close();
						JOptionPane.showMessageDialog(Img3DModule.this,
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES, 
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
			            return;
					}
					JOptionPane.showMessageDialog(Img3DModule.this,
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
	            }
	            // if series information is available, sort and trim images by series
	            CDecodedImage cdi0 = cdimages.isEmpty() ? null : (CDecodedImage)cdimages.getFirst();
	            // Series sorting happens only when the first image carries attribute 16.
	            // sortAndTrimBySeries may shrink the list, and the returned string names the
	            // series for the warning.
	            if (cdi0 != null && cdi0.getCImage().getStringAttrib(16) != null) {
	            	int orig = cdimages.size();
		            String sUIDs = sortAndTrimBySeries(cdimages);
		            // Notify if several series were included
		            if (orig != cdimages.size()) {
						JOptionPane.showMessageDialog(Img3DModule.this,
								ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + sUIDs +
									ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,	
											ResImg.L_IMPORT_DICOM_SF,JOptionPane.WARNING_MESSAGE);
		            }
	            }
	        	// check size - if fewer than 2 images, warn user
	        	int nCImages = cdimages.size();
	        	// A multi-frame image needs at least 2 frames; with fewer, the import stops here.
	        	if (nCImages < 2) {
		            m_ProgressMonitor.close();
					JOptionPane.showMessageDialog(Img3DModule.this, 
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES, 
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
		            return;
				}
	        	// let user preview images
	        	final String sTitle = ResImg.L_IMPORT_DICOM_SF;
	        	CDecodedImage cdio = (CDecodedImage)cdimages.getFirst();
	            // Frame size comes from the first image, and the preview paints every frame at
	            // this size.
	            final int width = cdio.getWidth(); final int height = cdio.getHeight();
	            final int numFrames = nCImages;
				class SFImport extends RxDialog {
                public SFImport(String title) {
                    super(Img3DModule.this.m_App.getMainFrame(), title, true, true);
                    final Dimension ds = new Dimension(width, height);
					final Container container = getContentPane();
                    container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
                    // The slider runs from 0 to numFrames inclusive, one step past the last list
                    // index; the paint code skips that extra position. It starts near the middle:
                    // 10 frames start at index 4.
                    final JSlider frameSlider = new JSlider(JSlider.HORIZONTAL, 0, numFrames, numFrames / 2-1);
                    final JPanel framePanel = new JPanel() {
                        @Override
                        public void paint(Graphics g) {
                            super.paint(g);
                            // draw frame according to index
                            int index = frameSlider.getValue();
                            if (index >= 0 && index < cdimages.size()) {
                                CDecodedImage frameImg = (CDecodedImage)cdimages.get(index);
                                BufferedImage biCD11_Tmp = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                                short[] newData = ((DataBufferUShort)biCD11_Tmp.getRaster().getDataBuffer()).getData();
                                short[] srcData = ImageTools.getArray16(frameImg.getImage());
                                int size = width * height;
                                int color;
                                for (int cx = 0; cx < size; cx++) {
                                    // Scales each 16-bit sample by 16 and caps it at 65535, so
                                    // 12-bit data fills the gray range. For example, 4095 becomes
                                    // 65520, and 5000 would become 80000, which is capped to
                                    // 65535.
                                    color = (srcData[cx] & 65535) * 16;
                                    if (color > 65535) color = 65535;
                                    newData[cx] = (short) color;
                                }
                                g.drawImage(biCD11_Tmp, 0, 0, null);
                                g.setColor(Color.WHITE);
                                g.drawString("" + index + "/" + numFrames, 20, 20);
                            }
                        } };
                    frameSlider.getModel().addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            framePanel.repaint();
                        }
                    });
                    container.add(framePanel);
                    container.add(frameSlider);
                    framePanel.setSize(ds); framePanel.setPreferredSize(ds);
                    framePanel.setMaximumSize(ds); framePanel.setMinimumSize(ds);
                    addOkCancelPanel();
                    pack();
                }
				@Override
                public void onOK() {
                    dispose();
                }
				@Override
				protected int getHelpCode() { return 0; }
            };
			SFImport sfimport = new SFImport(sTitle);
            // The dialog is modal, so this call blocks the import thread until the user closes the
            // preview.
            sfimport.setVisible(true);
	        // create CImage from list
	        m_ProgressMonitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
	        m_ProgressMonitor.setProgress(90);
	        CImage cim = null;
	        try { cim = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient); }
	        catch (Throwable t) {
	            // The caller's file array is nulled entry by entry before the error is shown.
	            for (int i1 = 0; i1 < files.length; i1++) { files[i1] = null; }
		            cdimages.clear();
					m_ProgressMonitor.close();
					JOptionPane.showMessageDialog(Img3DModule.this,
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + t,
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
	            return;
	        }
	        String XMLPath = null;
	        // The last file whose name ends in "xml", matched case-sensitively, supplies
	        // CImageValues. The caller's file array is cleared as it is scanned.
	        for (int k1 = 0; k1 < files.length; k1++) {
	        	if (files[k1].getName().endsWith("xml")) {
				XMLPath = files[k1].getAbsolutePath();
	        	}
	        	files[k1] = null;
	        }
	        cdimages.clear();
	        m_ProgressMonitor.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
	        m_ProgressMonitor.setProgress(91);
	        // Save image to db
	        try {
	            // keep the raw image across updateContents
	            RawImage ri0 = cim.getRawImage();
	            cim.updateContents(insertImage(cim));
	            cim.setRawImage(ri0); // restore raw image
                boolean loadRaw = true;
                // Import CImageValues from the accompanying xml file, if one was found
                if (XMLPath != null)
                    TransferTools.importCImageValues(cim, XMLPath);
	            setCImage(cim, loadRaw);
	            m_ProgressMonitor.close();
	        } catch (Throwable t) {
	            t.printStackTrace(System.out);
	            m_ProgressMonitor.close();
	            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + t,
	                    RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
	        }
            }
        }.start();
    }

	/* Imports a ProFace image from file; in surface scan mode it is shown as
	   the current image, otherwise it is added to the image list */
	public void onImportProFaceImage(File file, boolean surfaceScanMode) {

		if (file == null) {
			return;
		}

		// Read image into CImage
		CImage cImg = importProFaceImage(file, m_CPatient);

		if (surfaceScanMode) {

			// Check whether surface scan init done
			if (!m_SurfaceScanInitDone) {
				// Initialization runs whenever the flag is still false.
				initSurfaceScanPanel(m_SurfaceScanIndex);
			}

			// Unload old image
			setCImage(null, false);

			// Set as current image in 3D surface scan module
			setCImage(cImg, true);

		} else {
			// A null result from a failed import adds nothing to the list.
			if (cImg != null) {

				// A copy of the image info goes to the front of the list, and the list is created
				// on first use.
				ImageInfo imgi = new ImageInfo(cImg.getImageInfo());
				if (m_CTImages == null) { m_CTImages = new LinkedList(); }
				m_CTImages.addFirst(imgi);
				setImageList(m_CTImages, true, false);
			}
		}
	}

	// Imports a ProFace image file into a CImage instance
	@Override
	public CImage importProFaceImage(File file, CPatient patient) {

		byte[] data = null;
		ProFaceImageReader reader;
		SurfaceModel model = null;

		// Read model from file
		try {
			data = FileTools.readAsBytes(file);
			reader = new ProFaceImageReader(data);
			model = reader.getSurfaceModel();

			// A null model is turned into an exception so that it takes the same failure path and
			// returns null.
			if (model == null) {
				throw new Exception("ProFaceImage Error");
			}

		} catch (Exception ex) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
			return null;
		}

		BufferedImage thumbnail = model.getThumbnail();

		// Create CImage instance and add to server patient if imaging proxy available
		CImage cImg = null;

		// Any failure here is only printed. The returned image may be null, or inserted on the
		// server but not updated.
		try {

			// Create CImage instance from ProFace data
			CImage newImg = createCImageFromProfaceData(data, model, patient, m_CUser);

			// Add to patient if imaging proxy available
			if (m_ImagingProxy != null) {

				// Add to patient
				cImg = insertImage(newImg, patient);

				// Save disabled triangle information from model into separate binary file if not null
				boolean[] disTriangles = model.getDisabledTriangleArray();

				if (disTriangles != null) {

					// Disabled triangles are packed into a bit array over the grid and stored as
					// binary file type 300 for the inserted image.
					byte[] data64 = ProFaceImageReader.getDisabledTriangleBitArray(model.getGridWidth(),
							model.getGridHeight(), disTriangles);

					if (data64 != null) {

						int user = m_CUser.getPersonID();
						ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile(user, cImg,
								300, data64);

						// Add returned attribute if save successful
						if (attrib != null) {
							cImg.replaceAttribute(attrib);
						}
					}
				}

				// Update image
				cImg = m_ImagingProxy.updateImage(cImg);

				// Add ProFace thumbnail
				if (thumbnail != null) {
					updateProFaceThumbnail(cImg, thumbnail);
				}
			}

			// Set surface scan image
			cImg.setSurfaceScanImage(data);

		}

		catch (Throwable th) { th.printStackTrace(); }

		return cImg;
	}

	// Creates CImage from ProFaceImage data
	private CImage createCImageFromProfaceData(byte[] data, SurfaceModel model, CPatient patient, CUser user) throws Exception {

		ImageParam param;
		Matrix4d mat;
		Vector3d rot;
		LinkedList imgp;

		ImageInfo imgi = new ImageInfo();

		if (patient != null) {
			imgi.setPatientID(patient.getPerson().getPersonID());
		}

		if (user != null) {
			imgi.setUpdatedBy(user.getPersonID());
		}

		boolean isImportModel = (model instanceof ImportModel);

		imgi.setImageType(8);
		// Subtype 111 marks an ImportModel; any other model gets 100.
		imgi.setImageSubType((isImportModel ? 111 : 100));
		imgi.setBitDepth(8);
		imgi.setImageFormat("pro");
		imgi.setImageSource(7);

		// Set serial number of scanner as image parameter
		imgp = new LinkedList();
		param = new ImageParam();
		param.setParamNumber(500);
		param.setStringValue(model.getSerialNumber());
		imgp.add(param);

		// Create CImage
		CImage cImg = new CImage(imgi, null);

		// Set image data
		cImg.setSurfaceScanImage(data);
		cImg.setImageParams(imgp);

		// Set date and time
		imgi.setImageDate(model.getDate());
		imgi.setImageTime(model.getTime());

		// Set grid size
		cImg.replaceAttribute(600, model.getGridWidth());
		cImg.replaceAttribute(601, model.getGridHeight());

		// Get offset matrix from model, if not null, extract information and add to attributes
		mat = model.getOffset();
		rot = new Vector3d();

		// Without an offset matrix, attributes 301 to 306 are not set. Translation is read from
		// the matrix's fourth column (m03, m13, m23), and the Euler angles are written into rot.
		if (mat != null) {

			MatrixOp.getEulerAngles(mat, rot);

			// Add translation information
			cImg.replaceAttribute(301, mat.m03);
			cImg.replaceAttribute(302, mat.m13);
			cImg.replaceAttribute(303, mat.m23);

			// Add rotation information
			cImg.replaceAttribute(304, rot.x);
			cImg.replaceAttribute(305, rot.y);
			cImg.replaceAttribute(306, rot.z);

		}

		return cImg;

	}

	// Updates thumbnail for proface image
	public boolean updateProFaceThumbnail(CImage cImg, BufferedImage thumbnail) {

		// Create a separate CImage with information from original CImage, thumbnail and attributes
		ImageInfo imgi = new ImageInfo(cImg.getImageInfo());
		LinkedList atts = cImg.getAttributes();
		TransferImage timg = new TransferImage(thumbnail);

		// A separate CImage carries the thumbnail, so the original gets no transfer image. Only
		// the attributes returned by the server are copied back to it.
		CImage tImg = new CImage(imgi, null);
		tImg.setTransferImage(timg);
		tImg.setAttributes(atts);

		// Replace thumbnail and set returned attributes to original CImage, if operation successful
		try {
			// On failure an error dialog is shown and false is returned; the original attributes
			// stay as they were.
			tImg = m_ImagingProxy.replaceThumbnail(tImg);
			cImg.setAttributes(tImg.getAttributes());
			return true;
		} catch (Throwable ex) {
			javax.swing.JOptionPane.showMessageDialog(this, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE + "\n\n" + ex.getMessage(),
					ralradex.res.RxText.T_ERR_DB, javax.swing.JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.out);
			return false;
		}
	}

    public CImage insertImage(CImage cimage) throws Exception {
		return insertImage(cimage, m_CPatient);
	}

    public CImage insertImage(CImage cimage, CPatient patient) throws Exception {

		CImage cimgOut = null;

		int imgT;
	    // Only image type 5 goes through the 12-bit clamp and the local DICOM write.
	    if ((imgT = cimage.getImageInfo().getImageType()) != 5) {
			// Other image types are inserted into db as is
			cimgOut = m_ImagingProxy.insertImage(patient, null, cimage,
					cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), false);
	    }
	    else {

		// check bit limit
		int bitLimit = RxSettings.getGN(185, 0);
		// Setting 185 defaults to 0, which turns the 12-bit clamp on. The raw data is changed in
		// place, so the caller's image keeps the clamped values.
		if (bitLimit == 0) {
		    System.out.println("Img3DModule:insertImage:12-bit check on");
		    RawImage ri = cimage.getRawImage();
		    if (ri != null) {
			short[] pix;
			short[][] p16 = ri.getData16();
			if (p16 != null) {
			    for (int cy = p16.length; --cy >= 0;) {
				pix = p16[cy];
				for (int cx = pix.length; --cx >= 0;) {
				    // The mask reads the short as unsigned, so stored value -1 counts as 65535 and
				    // is clamped to 4095, as is 5000.
				    if (((int)pix[cx] & 65535) > 4095) {
						pix[cx] = 4095;
				    }
				}
			    }
			}
		    }
		}

		String sImagePath = null;
		// A failed path lookup leaves sImagePath null, which falls back to the default insert.
		try { sImagePath = m_ImagingProxy.getImagePath(cimage.getImageInfo()); }
		catch (Exception e) { }

		boolean isDefaultInsert = true;
		String sImageName = null;

		if (sImagePath != null) {
		    // The local write path is used only when the server returns a path that exists on this
		    // machine; otherwise the default insert below runs.
		    if (sImagePath != null && (new File(sImagePath)).exists()) {
			isDefaultInsert = false;

			// avoid sending rawImage to server, image will be saved from arrimage
			RawImage ri0 = cimage.getRawImage();
			// An empty RawImage is sent to the server in place of the pixel data, because the file
			// is written locally from the array image below. The original is put back straight
			// after the insert, so the caller still holds its raw data.
			cimage.setRawImage(new RawImage(0, 0, 0, (short[][])null, null));
			cimgOut = m_ImagingProxy.insertImage(patient, null, cimage,
					cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), false, sImagePath);
			cimage.setRawImage(ri0);

			// get saved filename
			sImageName = cimgOut.getStringAttrib(1);

			if (sImageName == null || sImageName.trim().length() < 1) {
			    throw new Exception("Could Not Get FileName Attr From Server");
			}

			CDecodedImage imageToSave = new CDecodedImage(cimage);
			String reader = "ROMEXIS";

			boolean protectPrivateInfo = false;
			boolean softwareSign = false;
			String[] excludeTags = null;
			String[] includeTags = null;

			System.out.println("Img3DModule:insertImage:writing image to local file:" + sImageName);
			DcmImage.saveImage(reader, patient, imageToSave, false, true, null,
					sImageName, null, protectPrivateInfo, softwareSign, excludeTags, includeTags);
	    }
		}

		// Used for type 5 images when no existing local path was found.
		if (isDefaultInsert) {
	        cimgOut = m_ImagingProxy.insertImage(patient, null, cimage,
					cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), false);
		}
	    }

	    return cimgOut;
	}

    /**
     * Lets the user choose DICOM, ProFace and STL files and imports them.
     */
    private void onImport3DFiles()
    {
    	// Without imaging services or import rights the method returns silently.
    	if (m_ImagingServices != null && m_ImagingServices.authorizedForImport()) {
    		// A busy 3D view blocks the import before any file is chosen.
    		if (m_VoxelCubeUI.isBusy()) {
    			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
    			return;
    		}
    		File startFolder = m_ImportFolder != null ? new File(m_ImportFolder, null) : null;
    		RxFileFilter filter = new RxFileFilter();
    		filter.addExtension("DCM");
    		filter.addExtension("PRO");
    		filter.addExtension("STL");
    		filter.addExtension("DICOM");
    		filter.setDescription("DICOM, ProFace, Surface Models");
    		File[] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, startFolder, null, null, true, true, false,
    				false, true);
    		if (selectedFiles != null && selectedFiles.length > 0) {
    			if (selectedFiles.length > 1) {
    				boolean containsDicom = false;
    				int dicomCount = 0;
    				int importCount = 0;
    				for (int f = 0; f < selectedFiles.length; f++) {
    					String lowerName = selectedFiles[f].getName().toLowerCase();
    					// A name without a dot is counted as DICOM, like one ending in ".dcm".
    					if (!lowerName.endsWith(".dcm") && lowerName.indexOf(".") >= 0) {
    						if (lowerName.endsWith(".pro")) {
    							importCount++;
    						} else if (lowerName.endsWith(".stl")) {
    							importCount++;
    						}
    					} else {
    						containsDicom = true;
    						dicomCount++;
    						importCount++;
    					}
    				}
    				// Exactly one DICOM file gets the ordered mixed import; several DICOM files
    				// are treated as one single-frame set; with none, only the first selected file
    				// is imported.
    				if (containsDicom && dicomCount == 1) {
    					// import order: ProFace files first, then STL files, then the DICOM file
    					int[] importOrder = new int[importCount];
    					int ix = 0;
    					for (int f = 0; f < selectedFiles.length; f++) {
    						if (selectedFiles[f].getName().toLowerCase().endsWith(".pro")) {
    							importOrder[ix] = f;
    							ix++;
    						}
    					}
    					for (int f = 0; f < selectedFiles.length; f++) {
    						if (selectedFiles[f].getName().toLowerCase().endsWith(".stl")) {
    							importOrder[ix] = f;
    							ix++;
    						}
    					}
    					for (int f = 0; f < selectedFiles.length; f++) {
    						if (selectedFiles[f].getName().toLowerCase().endsWith(".dcm")) {
    							importOrder[ix] = f;
    							ix++;
    						}
    					}
    					Vector<String> addedImplants = new Vector<String>();
    					for (int k = 0; k < importOrder.length; k++) {
    						File current = selectedFiles[importOrder[k]];
    						String name = current.getName();
    						System.out.println("FILE:" + name);
    						// Only ProFace and DICOM entries are acted on in this loop.
    						if (name.toLowerCase().endsWith(".pro")) {
    							onImportProFaceImage(current, false);
    						} else if (name.toLowerCase().endsWith(".dcm")) {
    							boolean imported = onImportDicomImageMF(current, true);
    							if (!m_IsViewer && imported) {
    								// Related files are searched only after a successful DICOM
    								// import, and never in viewer mode.
    								addedImplants.addAll(findAndImportRelatedIOScanImplants(current));
    							}
    						}
    					}
    				} else if (containsDicom && dicomCount > 1) {
    					onImportDicomImageSF(parseDicomSFSet(selectedFiles));
    				} else {
    					System.out.println("FILE:" + selectedFiles[0].getName());
    					if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
    						onImportProFaceImage(selectedFiles[0], true);
    					} else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
    						onImportSTLFile(selectedFiles[0], null, null, true, false);
    					} else {
    						boolean imported = onImportDicomImageMF(selectedFiles[0], true);
    						if (!m_IsViewer && imported) {
    							findAndImportRelatedIOScanImplants(selectedFiles[0]);
    						}
    					}
    				}
    			} else {
    				System.out.println("FILE:" + selectedFiles[0].getName());
    				if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
    					onImportProFaceImage(selectedFiles[0], true);
    				} else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
    					onImportSTLFile(selectedFiles[0], null, null, true, false);
    				} else {
    					boolean imported = onImportDicomImageMF(selectedFiles[0], true);
    					if (!m_IsViewer && imported) {
    						findAndImportRelatedIOScanImplants(selectedFiles[0]);
    					}
    				}
    			}
    		}
    		return;
    	}
    }

    /**
     * 
     * Returns an array with the source files and found with/without existing view xml-files
     */
    private File[] parseDicomSFSet(File[] sourceSF)
    {
	    	File [] mixedDicomSet = null; 
	    	File singleFile = null;
	    	File singleFileViewXML = null;
	    	Vector<File> files = new Vector<File>();
	    	
	    	for (int f=0;f<sourceSF.length;f++){
	    		singleFile = sourceSF[f];
	    		files.add(singleFile);
	    	}
	    	
	    	// singleFile is the last file of the set, and the view XML name is derived from it.
	    	if(singleFile!=null){//try to get view xml file

	    		String name = singleFile.getName();
	    		
	    		if(name.contains("_")){
	    			
	    			// Everything before the last underscore is kept, e.g. "a_b_7.dcm" in the same
	    			// folder gives "a_b_view.xml".
	    			String number = name.substring(0, name.lastIndexOf("_"));
	    			
	    			singleFileViewXML = new File(singleFile.getParent()+FileTools.getFileSeparator()+number+"_view.xml");

	    			// The view XML is added only if it already exists next to the DICOM files.
	    			if(singleFileViewXML.exists() && !files.isEmpty()){
	    				files.add(singleFileViewXML);
	    			}
	    		}
	    	}
	    	
	    	mixedDicomSet = new File[files.size()];
	    	int dix = 0;
	    	for (Iterator iterator = files.iterator(); iterator.hasNext();) {
				File file = (File) iterator.next();
				mixedDicomSet[dix++] = file;
			}

    	return mixedDicomSet;
    }
    
    /**
     * Looks in the folder of the imported DICOM file for related implant, jaw and jaw record files
     * and imports them.
     * Returns the names of the imported implant files.
     */
    private Vector<String> findAndImportRelatedIOScanImplants(File dicomImportedFile){
    	
	    String dicomImportedPath = dicomImportedFile.getName();
	    
	     // The extension is stripped so related files are matched by prefix, e.g. "scan.dcm"
	     // matches "scan_..." files.
	     int dotIndex = dicomImportedPath.lastIndexOf(".");
	      if(dotIndex!=-1){
	      	dicomImportedPath = dicomImportedPath.substring(0,dotIndex);
	      }
		
	    File folder = dicomImportedFile.getParentFile();
	    Vector <String> addedImplants = new Vector<String> ();
	  	for(File f:folder.listFiles()){
	  		
	  		String currentFname = f.getName();

	  		// The jaw suffixes are tested before the generic ".stl" branch, so
	  		// "scan_upper_jaw.stl" goes to importRelatedJaw and never to the implant import.
	  		if(currentFname.startsWith(dicomImportedPath+"_")
	  		   && (currentFname.toLowerCase().endsWith("_upper_jaw.stl") || currentFname.toLowerCase().endsWith("_lower_jaw.stl"))){
	  			importRelatedJaw(f, m_ImageController.getCImage());
	  		}
	  		
	  		
	  		else if(currentFname.startsWith(dicomImportedPath+"_")
	  		   && currentFname.toLowerCase().endsWith(".stl")){

	  			if(importRelatedIOScanImplant(f)){
	  				addedImplants.add(currentFname);
	  			}
	  		}	
	  		else if(currentFname.startsWith(dicomImportedPath+"_")
	  				&& currentFname.toLowerCase().endsWith("_recs.xml")){
	  			
	  			importJawRecords(f,m_ImageController.getCImage() );
	  		}
	  		
	  	}
	  	
	  	return addedImplants;
    }
    
public boolean importRelatedIOScanImplant(File stlImplant) {
	return importRelatedIOScanImplant(stlImplant, m_ImageController.getCImage());
}

   /**
    * NOTE CImplant objects need to be set before adding any stl files
    */
@Override
public boolean importRelatedIOScanImplant(File stlImplant, CImage cimage2Add2) {
	
	boolean importedOK = false;
	
	LinkedList<CImplant> implants = cimage2Add2.getImplants();
	
	CImplant potentialMatch = null;
	
	for(CImplant c:implants){

		String implantName = c.getImplant().getSourceFile();
		
		// Matching compares only file names, so the implant's stored directory does not matter.
		if( implantName!=null && new File(implantName).getName().equals(stlImplant.getName())){
			
			potentialMatch = c;
			// True as soon as a match is found, even in viewer mode or if storing the copy fails
			// afterwards.
			importedOK = true;
			break;
		}
	}
	
	// In viewer mode nothing is stored; the implant keeps its current source file.
	if(potentialMatch!=null && !m_IsViewer){	
		
		try {
			byte[] stl = FileTools.readAsBytes(stlImplant.getAbsolutePath());

			// A fresh UUID names every stored copy of the STL bytes.
			String uniqueID = UUID.randomUUID().toString();

			String savedFilePath = m_ImageController.saveSTLFileBytes(stl, uniqueID, cimage2Add2,".stl");
			
			// The implant now points at the stored copy, not at the file from the import folder.
			potentialMatch.getImplant().setSourceFile(savedFilePath);
	   }
	   catch (IOException e) {
		  System.out.println("Failed to read STL file "+stlImplant.getAbsolutePath() + " as bytes");
		  e.printStackTrace();
	   }
	}	
	
	return importedOK;
}

public void importRelatedJaw(File stlJawFile,CImage stitchedImage) {
	
	// find the active surface overlay whose original file matches the jaw file
	CSurfaceOverlay jaw = null;
	LinkedList<CSurfaceOverlay> surfaceOverlays = stitchedImage.getActiveCSurfaceOverlays();
	for(CSurfaceOverlay cso : surfaceOverlays){

		String file = cso.getSurfaceOverlay().getOriginalFile();

		
		// Only active overlays are searched, matched by file name alone.
		if(file!=null && new File(file).getName().equals(stlJawFile.getName())){

			jaw = cso;
			break;
		}
	}
	
	if(!m_IsViewer && jaw!=null){	
		
	     try {
			byte[] stl = FileTools.readAsBytes(stlJawFile.getAbsolutePath());

			String uniqueID = UUID.randomUUID().toString();

			String savedFilePath = m_ImageController.saveSTLFileBytes(stl, uniqueID, stitchedImage, ".stl");
			
			jaw.getSurfaceOverlay().setOriginalFile(savedFilePath);

		}
		catch (IOException e) {
			System.out.println("Failed to read STL file "+stlJawFile.getAbsolutePath() + " as bytes");
			e.printStackTrace();
		}
	}
}

public void importJawRecords(File recFile,CImage stitchedImage) {

		ImageAttrib attrib = stitchedImage.getAttrib(1504);
		
		if(attrib!=null){
			
			String fileNameTransferByte = attrib.getStringValue();
			
			if(fileNameTransferByte!=null){
				
				File realFileName = new File(fileNameTransferByte);
				
				System.err.println("file.getName() "+realFileName.getName()+ " recFile.getName() " +recFile.getName() +" rec file absolute "
						+recFile.getAbsolutePath());
				
				// Records are loaded only when the file name equals the name kept in the image
				// attribute.
				if(realFileName.getName().equals(recFile.getName())){
					
					try {
						byte[] recBytes = FileTools.readAsBytes(recFile.getAbsolutePath());
						if(recBytes!=null){
							ByteArrayInputStream in = new ByteArrayInputStream(recBytes);
							// Non-strict reading lets the XML carry elements RecordingsXML does
							// not declare.
							RecordingsXML recs2Add = new Persister().read(RecordingsXML.class, in, false);
							// The parsed list replaces whatever jaw tracking records the image
							// held.
							stitchedImage.setJawTrackingRecords(recs2Add.getList());
						}
					}
					catch(Exception e){
					   System.out.println("Failed to read jaw records file "+recFile.getAbsolutePath());
					   e.printStackTrace(System.out);
					}
				}
			}
		}
}
    
	@Override
	public void importSTLToViewer(File file, CImage cimage, int implantIx) {
	
		byte [] bytearr = null;
		try {
			bytearr = FileTools.readAsBytes(file);			
		} catch (Exception e) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading STL image failed.");			
		}
	
		int dbPatientId = m_CUser.getPersonID();
		
		try {
			// The slot number depends on the implant index: implantIx 0 gives 1400, 1 gives 1420,
			// 2 gives 1440.
			m_ImagingProxy.saveImageSpecificBinaryFile(dbPatientId, cimage, 1400+20*implantIx, bytearr);
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
    public void onImportSTLFile(File file, byte [] bytearr,CImage cimage2Add,boolean makeTab, boolean wait){
		onImportSTLFile(file,bytearr,cimage2Add,makeTab,wait,null,null);
	}

    public void onImportSTLFile(File file, byte [] bytearr,CImage cimage2Add2,boolean makeTab, boolean wait,String nameToSet, String idToSet){
	if(!m_SurfaceScanEnabled){
	       JOptionPane.showMessageDialog(this, torrotor.res.ResImg3D.L_NO_SURFACE_MODULE);		   
	       return ;
	}

       // Created before the worker starts, so the worker can add to it without a null check.
       if (this.m_STLImports == null){
          this.m_STLImports = new LinkedList<CImage>();
       }
        
       // With wait false the caller returns at once and the worker shows the image itself; with
       // wait true the image is only queued in m_STLImports and m_CTImages, and the caller joins
       // the worker.
       Thread job = new Thread(new Runnable() {
          @Override
          public void run() {
            try{
                   m_ProgressMonitor = new ProgressMonitor(Img3DModule.this,torrotor.res.ResImg3D.MSG_STLIMPORT_LOADING, "Init Surface Module", 0, 100);
            	   // Zero delays make the monitor pop up immediately instead of waiting to judge
            	   // the duration.
            	   m_ProgressMonitor.setMillisToDecideToPopup(0);
            	   m_ProgressMonitor.setMillisToPopup(0);
            	   m_ProgressMonitor.setProgress(1);
                
            	   // With neither a file nor bytes the worker does nothing more and the monitor
            	   // stays open.
            	   if(file!=null || bytearr!=null){
	                  CImage cimage = importSTLFile(file,bytearr,cimage2Add2,m_ProgressMonitor,nameToSet,idToSet,0,true,true);                  
	               
	                  if(!wait){
	                     setCImage(cimage,true);
	                  }
	                  else {
	                   if(cimage!=null){
	                     
	                     m_STLImports.add(cimage);
	                     
	            		 ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());

	               		if(m_CTImages == null)
	            		   m_CTImages = new LinkedList<ImageInfo>();
	            		
	            		// Added at the front, so the most recent import heads the list.
	            		m_CTImages.addFirst(imageInfo);
	            		
		                }
	                }
	               
		            m_ProgressMonitor.close();
            	  }					
            }
            catch(Exception x){x.printStackTrace(System.out);}
          }
        });
		
        job.start();
        
        if(wait){
           try { job.join(); } catch (InterruptedException e) {}
        }
	}
      
    @Override
	public void onDigitalCast() {
		if (m_VoxelCubeUI != null) {
			m_VoxelCubeUI.onDigitalCast();
		}
	}
    
    /**
     * Imports an STL file or STL bytes with default options.
     * 
     * Returns cimage
     */
    @Override
    public CImage importSTLFile(File inputFile,byte[] scanBytes, CImage cimage2Add2,  ProgressMonitor  pm){

	// On macOS addToViewerAfterInit is false, which makes the import take the blocking-rendering
	// path and re-initialise on every call.
	return importSTLFile(inputFile,scanBytes, cimage2Add2,  pm,null,null,0,true,!RxTools.isMacOS());
    }
    
    /**
     * Initialises the CBCT and surface scan panels if not yet done, builds an ImportModel
     * from the STL data and saves it as a new surface image.
     * 
     * Returns the saved cimage, or null if the STL data is malformed.
     */
    @Override
    public CImage importSTLFile(File inputFile,byte[] scanBytes, CImage cimage2Add2,  ProgressMonitor  pm,String nameToSet,String idToSet,int ix,boolean 
    		createThread,boolean addToViewerAfterInit){

        boolean blockingRendering = false;
    	// initialize CBCT-Panels if not yet done, then switch to Surface Scan Tab
        if (!this.m_SurfaceScanInitDone) {
        	
        	System.out.println("Img3DModule:importSTLFile:init Surface Scan module");

        	
        	if(!addToViewerAfterInit){
        		blockingRendering = true;
        	}
        	
            try {
            		if(createThread){
	                    Thread job = new Thread(new Runnable() {
	    	                @Override
	    	                public void run() {
	    	                    if (m_CBCTInitDone == false) {
	    	                        initCBCTPanels(m_SurfaceScanIndex, false);
	    	                    }
	    	                    // The new look shows the "SURF" card of the card layout; the old
	    	                    // look selects the surface scan tab by index.
	    	                    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
	    	                        m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
	    	                    else
	    	                        m_MainCardLayout.show(m_MainPanel,"SURF");
	    	
	    	                    initSurfaceScanPanel(m_SurfaceScanIndex,addToViewerAfterInit);
	                            enableExplorerButtons(false);
	                            enableImagingButtons(false);
	                            // ProFace buttons stay enabled only while a scan is current.
	                            enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
	    	                }
	                    });
	                    job.start();
	                    // Joined straight away, so the caller still blocks until the panels are
	                    // initialised even though the work runs on another thread.
	                    job.join();
            		}
            		else{
	                    if (m_CBCTInitDone == false) {
	                        initCBCTPanels(m_SurfaceScanIndex, false);
	                    }
	                    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
	                        m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
	                    else
	                        m_MainCardLayout.show(m_MainPanel,"SURF");
	
	                    initSurfaceScanPanel(m_SurfaceScanIndex,addToViewerAfterInit);
	                    enableExplorerButtons(false);
	                    enableImagingButtons(false);
	                    enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
            		}
            } 
            catch (Exception x) {
                x.printStackTrace(System.out);                		
            }
        }

        // Load STL file
        
        if(pm!=null ){
           m_ProgressMonitor.setNote("Reading STL File");
           m_ProgressMonitor.setProgress(10);
        }
        

		STLObjectJ3D stlObjectJ3D = null;
		
		// Bytes take precedence; the file is read only when no bytes are given.
		if(scanBytes!=null){
			stlObjectJ3D = new STLObjectJ3D(scanBytes,new Color(255,255,255),false);
		}
		else
			stlObjectJ3D = new STLObjectJ3D(inputFile.getAbsolutePath(),new Color(255,255,255),false);

        Point3f []vertices = stlObjectJ3D.getVerticesF();
        if(vertices==null) vertices = new Point3f[0];
        // Vertices come three per facet and are handed over as a w by 3 grid, e.g. 36 vertices
        // give w=12 and h=3.
        int w = vertices.length/3;
        int h = 3;
        System.out.println("Vertices:"+vertices.length+":w:"+w+":H:"+h);	
         
        // Fewer than three vertices cannot form one facet, so the import stops and returns null
        // without saving anything.
        if(vertices.length<3){
        	 if(pm!=null)
                 m_ProgressMonitor.close();
                 
            if(vertices!=null && scanBytes!=null)
            	JOptionPane.showMessageDialog(this, "Vertices:"+vertices.length+" Bytes:"+scanBytes.length,"Malformed STL Received",JOptionPane.ERROR_MESSAGE);
            
            return null;
        }
        
        boolean []colorsUChar = null;

        Matrix4d m = new Matrix4d();
        m.setIdentity();
        
		// The main image is left as created, all zero, while the second image is filled with a
		// dark cyan.
		BufferedImage mainImage = new BufferedImage(300, 300,
				BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage secondImage = new BufferedImage(300, 300,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = secondImage.createGraphics();
		graphics.setColor(Color.CYAN.darker());
		graphics.fillRect(0, 0, 300, 300);
		graphics.dispose();
		
        if(pm!=null ){
           pm.setNote("Creating 3D Model");
           pm.setProgress(20);
        }
		
        ImportModel  importModel = new ImportModel(3,ralradex.tools.RxTimeTools.getDateInt(),ralradex.tools.RxTimeTools.getTimeInt(),"ROMEXIS",
                                              w,h,null,
                                              vertices,null,colorsUChar,
                                              secondImage,mainImage,m);
        
        if(nameToSet!=null){
        	System.out.println("Img3DModule:importSTLFile:setting ImportModel name:"+nameToSet);
        	importModel.setName(nameToSet);
        }
        
        if(pm!=null ){
           pm.setNote("Saving 3D Model");
           pm.setProgress(40);
        }

        // Stays empty when the model came from bytes only.
        String inputFileName ="";
        
        if(inputFile !=null){
        	
        	inputFileName = inputFile.getName();
        }
        
        CImage savedProFaceCImage = m_SurfaceScanUI.saveNewProFaceImage(null, importModel, cimage2Add2,
        		false,inputFileName,nameToSet,idToSet,ix);
        
        System.out.println("savedProFaceCImage: "+savedProFaceCImage);
        System.out.println("Img3DModule:onImportSTLFile:calling setCImage:"+savedProFaceCImage);

        if(pm!=null ){
           pm.setNote("Rendering 3D Model");
           pm.setProgress(60);
        }
       
        // When addToViewerAfterInit is false, the init flag is cleared again, so the next import
        // runs the surface scan panel initialisation once more.
        if(blockingRendering)
           this.m_SurfaceScanInitDone = false;
        
        return savedProFaceCImage;

    }

	private boolean onImportDicomImageMF(File file,boolean makeNewViewer){
       if(file!=null){		
          // The current image is cleared and a garbage collection requested before the dialog
          // loads the new file.
          setCImage(null,false);
          System.runFinalization(); System.gc();
          ImageParamDlg imageParamUI = new ImageParamDlg(m_App.getMainFrame(), ResImg.L_IMPORT_DICOM,
                                                   file,true, m_ImagingProxy, m_CPatient, m_CUser,m_ClientWorkstation.getDeviceID(),
                                                   false, false, -1, null, -1.0, m_WorklistEntry);

          imageParamUI.setVisible(true);
          int ret_code_1 = imageParamUI.getReturnValue();
          // Return code 0 makes this method return true even if no decoded image came back, and
          // the caller then searches for related files.
          if (ret_code_1 == 0){
              CDecodedImage dimage = imageParamUI.getImage();
              if (dimage != null){
                 CImage cimage = dimage.getCImage();
                 TransferTools.importCImageValues(cimage, file.getAbsolutePath());
                 // An image without raw data goes to the 2D imaging module instead, which requires
                 // m_ImagingServices to be an XRayModule.
                 if(cimage.getRawImage() == null){
                    if (this.m_ImagingServices != null)
                        ((XRayModule) m_ImagingServices).setSelectedWithImage(dimage);
                 }
                 else {
                    // Without a new viewer the image is only put at the front of the CT list,
                    // which is then shown again.
                    if(makeNewViewer)
                       setCImage(cimage, true);
                    else if(cimage!=null){
                    	
                    	//Add image nonetheless
                        ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
                        if(this.m_CTImages == null) 
                        	this.m_CTImages = new LinkedList<ImageInfo>();
                        this.m_CTImages.addFirst(imageInfo);
    					setImageList(m_CTImages,true,false);

                    }
                 }
              }
              imageParamUI.resetImage();
              return true;
          }
    }
            
    	return false;
	}

	public CImage readImageDataForStitching(ImageInfo className){
		return readImageFromDB(className,false);
	}

    /** Reads image from database and loads its raw data from the local file. <br> - calls getCImage in RMI API
     * <p>
     * NOTE!!! Does not show cImage by itself!!! <br> Use setCImage(CImage) <br>
     * 
     * @param info info to image to read
     * 
     * @return cimage consisting of image info and rawimage, or null if the local file could not be read
     * 
     * @throws RemoteException
     * @throws Exception */
    public CImage readImageFromDB(ImageInfo info) throws RemoteException, Exception {
        CImage cimage=m_ImagingProxy.getCImage(info, false, false);
        ImageAttrib fileParam=cimage.getAttrib(1);
        // No progress monitor and no server fallback are used here. The result is null when
        // attribute 1 has no path, the file is missing or the load yields no raw data.
        if (fileParam!=null&&fileParam.getStringValue()!=null) {
            File file=new File(fileParam.getStringValue());
            if (file.exists()) {
                System.out.println("Img3DModule:readImageFromDB:reading local file:"+fileParam.getStringValue());
                DcmImage dcmimage=new DcmImage();
                dcmimage.loadFile(file);
                RawImage raw=dcmimage.getCDImage().getCImage().getRawImage();
                if (raw!=null) {
                    // Logs the buffer shape next to the header, e.g. 400 frames of 512*512 =
                    // 262144 values each, so that a mismatch between data and header shows in the
                    // log.
                    System.out.println("Img3DModule:readImageFromDB:frames in buffer:"+raw.getData16().length+":framel:"
                                       +raw.getData16()[0].length+":header frames:"+raw.getNumFrames()
                                       +":header framel:"+raw.getWidth()*raw.getHeight());
                    cimage.setRawImage(raw);

                    return cimage;
                }
            }
        }

        return null;
    }

    /**
     * Reads the image with the given id from the local file and opens it as the second image of the image controller.
     * If the image is no longer in the image list, it is removed from the current group.
     * 
     * @param imageId id of the image to read
     * @return true if the image was read and opened
     */
    public boolean readSubImageFromDB(int imageId) {
        boolean result=false;
        CImage cimage=null;
        if (m_ImagingProxy!=null&&m_CTImages!=null) {
            ImageInfo info=null;
            // The id is looked up in m_CTImages. When it is absent, the image is dropped from the
            // current group instead of being read.
            for (Iterator<ImageInfo> iterator=m_CTImages.iterator(); iterator.hasNext();) {
                ImageInfo element=iterator.next();
                if (element.getImageID()==imageId) {
                    info=element;
                    break;
                }
            }
            if (info!=null) {
                // The monitor is created only when none exists, so one instance is shared by later
                // reads.
                if (m_ProgressMonitor==null) {
                    m_ProgressMonitor=
                    new ProgressMonitor(Img3DModule.this, ResImg3D.MSG_READING_IMAGE,
                                        ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
                    // we always show progressmonitor
                    m_ProgressMonitor.setMillisToDecideToPopup(0);
                    m_ProgressMonitor.setMillisToPopup(0);
                    m_ProgressMonitor.setProgress(1);
                }
                try {
                    RawImage raw=null;
                    m_CurrentImage=(String)m_ComboImageList.getSelectedItem();
                    boolean readHeaderOnly=false;

                    // try to load image info from database
                    cimage=m_ImagingProxy.getCImage(info, readHeaderOnly, false);

                    if (cimage!=null) {
                        ImageAttrib fileParam=cimage.getAttrib(1);
                        if (fileParam!=null&&fileParam.getStringValue()!=null) {
                            File file=new File(fileParam.getStringValue());
                            // Only image type 5, the type handled as a CT volume, is loaded into
                            // the second slot. Any other type leaves the result false.
                            if (file.exists()&&cimage.getImageType()==5) {
                                System.out.println("Img3DModule:readImageFromDB:reading local file:"
                                                   +fileParam.getStringValue());
                                raw=readDicomFile(file);
                                if (raw!=null) {

                                    System.out.println("Img3DModule:readImageFromDB:frames in buffer:"+raw.getData16().length+":framel:"
                                                       +raw.getData16()[0].length+":header frames:"+raw.getNumFrames()
                                                       +":header framel:"+raw.getWidth()*raw.getHeight());
                                    m_ProgressMonitor.setProgress(90);

                                    cimage.setRawImage(raw);
                                    m_ImageController.setCImage(cimage,1);
                                    // The image in slot 1 is scaled to the pixel size of the image
                                    // in slot 0, e.g. 0.2 mm over 0.4 mm gives 0.5. The exact
                                    // comparison with 1 skips scaling only for identical pixel
                                    // sizes.
                                    double currentScale=cimage.getPixelSize_mm()/m_ImageController.getCImage(0).getPixelSize_mm();
                                    if(currentScale!=1){
                                    	m_ImageController.scaleData(currentScale,1);
                                    }
                                    m_ImageController.openImage(1);
                                    // done; close progress monitor if open
                                    m_ProgressMonitor.close();
                                    result=true; 
                                 }
                            }else {
                                // local file not found or image is not a CT volume
                            }
                        }
                    } else {
                        // image not found
                    }

                } catch (Throwable th) {
                    System.out.println("Img3DModule:readImageFromDB:"+th);
                    StackTraceElement[] stack=th.getStackTrace();
                    for (int elem=0; elem<stack.length; elem++) {
                        System.out.println(stack[elem]);
                    }
                    JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED+"\n"+th, RxText.T_ERR_DB,
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }else{
                //image not found, probably overwritten   
                m_ImageController.removeImageFromCurrentGroup(imageId);                
            }
        }

        return result;
    }

    /** Reads image from database. <br> - calls getCImage in RMI API
     * <p>
     * Archived images are offered for retrieval, surface scan images are shown in the surface scan panel.
     * 
     * @param info info to image to read, or null to read the image selected in the drop down list
     * @param displayImage if false, image is not displayed
     * 
     * @return cimage consisting of image info and rawimage */
    public CImage readImageFromDB(ImageInfo info, boolean displayImage) {
        CImage cimage=null;
        if (m_ProgressMonitor==null) {
            m_ProgressMonitor=
            new ProgressMonitor(Img3DModule.this, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0,
                                100);
            // we always show progressmonitor
            m_ProgressMonitor.setMillisToDecideToPopup(0);
            m_ProgressMonitor.setMillisToPopup(0);
            m_ProgressMonitor.setProgress(1);
        }
        if (m_ImagingProxy!=null&&m_CTImages!=null) {
            int index=m_ComboImageList.getSelectedIndex();
            if (index>=0||info!=null) {
                ImageInfo currImage;
                // depending on the call, we get image info either directly from function parameter, or
                // we pick it up from list based on the current selection in drop down list
                if (info!=null) {
                    currImage=info;
                } else {
                    // With no info given, the combo selection index is used directly as an index
                    // into m_CTImages, so both lists must keep the same order.
                    currImage=m_CTImages.get(index);
                }
                try {
                    RawImage raw=null;
                    // m_CurrentImage is set from the combo even when info is passed in. It is
                    // cleared again when the read fails or the image is archived.
                    m_CurrentImage=(String)m_ComboImageList.getSelectedItem();

                    // try to load image info from database
                    cimage=m_ImagingProxy.getCImage(currImage, false, false);
                    // check if image is archived and issue retrieve image here...
                    if (cimage!=null) {
                        if (cimage.isArchived()) {
                            // An archived image has no readable data yet. The monitor is closed
                            // before the dialog, and the archived cimage is returned at once while
                            // retrieval continues on its own thread.
                            m_CurrentImage=null;
                            if (m_ProgressMonitor!=null) {
                                m_ProgressMonitor.close();
                            }

                            String id="unknown";
                            ImageAttrib archiveIdAttr=cimage.getAttrib(131);
                            if (archiveIdAttr!=null) {
                                id=Integer.toString(archiveIdAttr.getIntValue());
                            }
                            if (JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_IMAGE_ARHIVED_INTO
                                                                                +" ID "+id+". "
                                                                                +ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA,
                                                              JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                                // m_RetreavingImage stays true until the retrieve thread ends,
                                // whether it succeeds or fails.
                                m_RetreavingImage=true;
                                m_ReadingImage=false;  
                                final CImage retrieveImage=cimage;                                
                                Thread retrieveThread=
                                                new Thread("ImageRetrieveThread "+RxTimeTools.getDateTimeString()) {
                                                    public void run() {
                                                        try {
                                                            // Only a result that is no longer archived counts as
                                                            // success. A null or still archived image goes to
                                                            // the failure path, whose message is shown to the
                                                            // user.
                                                            CImage c=retrieveImage(retrieveImage);
                                                            m_RetreavingImage=false;
                                                            if(c!=null&&!c.isArchived()) {
                                                                m_VolumePreview.setVolumeImagesToVolumesTab();
                                                                onViewImage();
                                                                m_CurrentImage=(String)m_ComboImageList.getSelectedItem();
                                                            }
                                                            else {
                                                                throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);                                                              
                                                            }
                                                        }catch(Exception e) {
                                                            m_RetreavingImage=false;
                                                            RxLogWriter.writeLogMsg("Img3DModule: retrieveThread: ", e);
                                                            RxLogWriter.writeAllStackTraces();
                                                            String msg=e.getMessage();
                                                            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, ResBase.L_LTA, JOptionPane.OK_OPTION);
                                                            // imageLoadFinished is called only on failure; on
                                                            // success onViewImage takes over the display.
                                                            imageLoadFinished();
                                                        }
                                                    }
                                                };
                                retrieveThread.start();
                            }else {
                                // On refusal both flags are cleared and the cursors are restored.
                                m_RetreavingImage=false;
                                m_ReadingImage=false;
                                m_ImageController.resetCursor();
                                setCursor(DEFAULT_CURSOR);
                            }
                            return cimage;

                        }
                        // Attribute 1 holds the path of a local copy. When it is missing, the file
                        // is absent or the DICOM load yields no raw data, control falls through to
                        // the server read below.
                        ImageAttrib fileParam=cimage.getAttrib(1);
                        if (fileParam!=null&&fileParam.getStringValue()!=null) {
                            File file=new File(fileParam.getStringValue());
                            if (file.exists()) {
                                if (cimage.getImageType()!=5) {
                                    //
                                    // this image is surface scanner image, not CT
                                    //
                                    byte[] contents=null;

                                    // A failed file read is only printed, and setSurfaceScanImage
                                    // then receives null.
                                    try {
                                        contents=FileTools.readAsBytes(fileParam.getStringValue());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    cimage.setSurfaceScanImage(contents);
                                    // The surface scan panel is built once, when the first surface
                                    // scan image is shown.
                                    if (!m_SurfaceScanInitDone)
                                        initSurfaceScanPanel(m_SurfaceScanIndex);

                                    setCImage(cimage,false);
                                    enableImagingButtons(false);
                                    enableProFaceButtons(m_SurfaceScanUI.getCurrentScan()!=null);
                                    return cimage;
                                } else {
                                    // image could be loaded from local computer
                                    System.out.println("Img3DModule:readImageFromDB:reading local file:"
                                                       +fileParam.getStringValue());

                                    // pass the progress monitor to the DICOM loader for progress updates
                                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                                    DcmImage dcmimage=new DcmImage();
                                    // DcmImage.m_ProgressMonitor is static, so every DcmImage
                                    // reports into it. It is cleared right after loading so that
                                    // later loads do not update this monitor.
                                    DcmImage.m_ProgressMonitor=m_ProgressMonitor;

                                    dcmimage.loadFile(file);
                                    
                                    raw=dcmimage.getCDImage().getCImage().getRawImage();
                                    DcmImage.m_ProgressMonitor=null;

                                    if (raw!=null) {
                                        System.out.println("Img3DModule:readImageFromDB:frames in buffer:"+raw.getData16().length+":framel:"
                                                           +raw.getData16()[0].length+":header frames:"+raw.getNumFrames()
                                                           +":header framel:"+raw.getWidth()*raw.getHeight());
                                        m_ProgressMonitor.setProgress(90);
                                        m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);

                                        cimage.setRawImage(raw);
                                        if (displayImage) {
                                            setCImage(cimage,false);
                                            // update tabs only if display true,
                                            // else this is readImage, select of current data etc
                                            enableImagingButtons(cimage!=null);
                                        }
                                        // done; close progress monitor if open
                                        m_ProgressMonitor.close();
                                        return cimage;

                                    } else {
                                        // failed to read image; terminate
                                        m_CurrentImage=null;
                                    }
                                }
                            }
                        }
                    } else {
                        System.out.println("Img3DModule:readImageFromDB:no cimages");
                    }

                    // ******** READ PART **********************************************************
                    // add thread to update progressmonitor from the server progress while the image is read.
                    final ImageInfo ii=currImage;
                    // Polls the server every 100 ms and maps its progress steps onto the monitor,
                    // e.g. server step 30 shows 40 and step 60 shows 70. Polling stops after step
                    // 60 or on any other value, including the -1 left when the remote call fails.
                    Thread t=new Thread("ImageProgressUpdaterThread "+RxTimeTools.getDateTimeString()) {
                        public void run() {
                            while (true) {
                                if (m_ProgressMonitor!=null) {
                                    int value=-1;
                                    try {
                                        value=m_ImagingProxy.getCImageProgress(ii.getImageID());
                                    } catch (RemoteException e) {
                                    } catch (Exception e) {
                                    }
                                    switch (value) {
                                        case 0:
                                            m_ProgressMonitor.setProgress(5);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
                                            break;
                                        case 10:
                                            m_ProgressMonitor.setProgress(10);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
                                            break;
                                        case 20:
                                            m_ProgressMonitor.setProgress(15);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                                            break;
                                        case 30:
                                            m_ProgressMonitor.setProgress(40);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
                                            break;
                                        case 40:
                                            m_ProgressMonitor.setProgress(50);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
                                            break;
                                        case 50:
                                            m_ProgressMonitor.setProgress(60);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
                                            break;
                                        case 60:
                                            m_ProgressMonitor.setProgress(70);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
                                            // last server side progress step
                                            return;
                                        default:
                                            // unknown or failed progress; stop updating
                                            return;
                                    }
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    };
                    t.start();

                    boolean readHeaderOnly=true;

                    // The server read asks for the header only, except for subtype 112, which is
                    // read in full.
                    if (currImage.getImageSubType()==112) {
                        readHeaderOnly=false;
                    }

                    // try to load image info from database
                    cimage=m_ImagingProxy.getCImage(currImage, readHeaderOnly, false);
                    if (m_ProgressMonitor!=null) {
                        m_ProgressMonitor.setProgress(95);
                        m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
                    }

                    if (displayImage) {
                        setCImage(cimage,false);
                        // update tabs only if display true,
                        // else this is readImage, select of current data etc

                        // activate correct tab
                        enableImagingButtons(cimage!=null);

                    }

                } catch (Throwable th) {
                    System.out.println("Img3DModule:readImageFromDB:"+th);
                    StackTraceElement[] stack=th.getStackTrace();
                    for (int elem=0; elem<stack.length; elem++) {
                        System.out.println(stack[elem]);
                    }

                    JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED+"\n"+th, RxText.T_ERR_DB,
                                                  JOptionPane.ERROR_MESSAGE);
                    m_CurrentImage=null;
                }
            }

        }
        // Closing here covers the server path and the failures. The local DICOM path and the
        // archive path close the monitor themselves before returning.
        if (m_ProgressMonitor!=null) {
            m_ProgressMonitor.close();
        }

        return cimage;
    }

    private CImage retrieveImage(CImage selectedImage) throws Exception {
        CImage cimage=null;
        if(selectedImage==null) {
            return null;
        }
        ArchiveRetriever retriever=new ArchiveRetriever(m_ImagingProxy);
        ImageAttrib archiveIdAttribute=selectedImage.getAttrib(131);
        // Attribute 131 holds the archive ID the retriever needs; without it there is nothing to
        // retrieve.
        if(archiveIdAttribute==null) {
            throw new Exception("Could not find Archive ID. Cannot retrieve image.");
        }
        int archiveId=archiveIdAttribute.getIntValue();
        // With no stored directory in attribute 132, the chooser starts in the working directory.
        String recentDir=".";
        ImageAttrib recentDirAtr=selectedImage.getAttrib(132);
        if(recentDirAtr!=null) {
            recentDir=recentDirAtr.getStringValue();
        }      
        
        File retrieveDir=retriever.showFileChooser(this, recentDir, archiveId);
        if(retrieveDir==null) {
            // A cancelled chooser is reported as an exception; its message is the text the
            // retrieve thread shows in its dialog.
            throw new Exception("Select folder to retrieve image.");
        }
        cimage=retriever.retrieveImage(m_CPatient, selectedImage, retrieveDir, false);
        return cimage;
       
    }
    
    /** read multi-frame 16 bit DICOM volume file
     * 
     * @param file -> file to read
     * 
     * @return the image if read ok, else null */
    protected RawImage readDicomFile(File file) {
        DcmImage dcmImage=new DcmImage();
        int width=0;
        int height=0;
        int framen=0;
        int depth=0;
        RawImage image=null;

        try {
            // The monitor is used only for non-MPR clients and must then be non-null.
            // readSubImageFromDB creates it before calling here.
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(10);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                DcmImage.m_ProgressMonitor=m_ProgressMonitor;
            }
            FileInputStream fis=new FileInputStream(file);
            DicomInputStream dis=new DicomInputStream(fis);
            AttributeList aList=new AttributeList();

            aList.read(dis);
            dis.close();
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(90);
            }

            // read image geometry
            width=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.Columns, 0);
            height=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.Rows, 0);
            depth=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.BitsAllocated, 0);
            framen=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.NumberOfFrames, 1);
            // Only multi-frame volumes with 16 bits allocated are read. A single frame or another
            // bit depth returns null without an error dialog.
            if (framen>1) {
                if (depth==16) {
                    short[] in;
                    Attribute al2=aList.get(TagFromName.PixelData);
                    if (al2 instanceof PixelDataAttribute) {
                        short[][] c=((PixelDataAttribute)al2).getPixelValues();
                        image=new RawImage(width, height, framen, c, null);
                        double itc=Attribute.getSingleDoubleValueOrDefault(aList, TagFromName.RescaleIntercept, -1);
                        // The shift is applied only when the intercept is exactly 0. A missing
                        // RescaleIntercept tag yields the default -1 and leaves the data
                        // unchanged.
                        if (itc==0) {
                            System.out
                            .println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                            for (int j=0; j<c.length; j++) {
                                for (int i=0; i<c[j].length; i++) {
                                    // The sum is stored back into a short, so it wraps: a stored
                                    // value of 31768 becomes -32768.
                                    c[j][i]+=1000;
                                }
                            }
                        }
                    } else {
                        in=al2.getShortValues();
                        image=new RawImage(width, height, framen, in, null);
                        double itc=Attribute.getSingleDoubleValueOrDefault(aList, TagFromName.RescaleIntercept, -1);
                        if (itc==0) {
                            System.out
                            .println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                            for (int i=0; i<in.length; i++) {
                                // shift value upwards
                                in[i]+=1000;
                            }
                        }
                    }
                    // The value range is fixed at 0..4095, whatever the pixel data contains.
                    image.setMinValue(0);
                    image.setMaxValue(4095);
                }
            }

            // Clears the static monitor set above so that later DcmImage loads do not report into
            // this one.
            DcmImage.m_ProgressMonitor=null;

        } catch (Throwable e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_READ_DICOM + '\n' + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return image;
    }

    /**
     * import reconstructed images <br> - showfilechooser <br> - add to db and show the imported image
     */
    @Override
    public void importRawImage() {
        RxFileFilter filter=new RxFileFilter();
        filter.addExtension("rec");
        filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);
        JFrame frame=m_App.getMainFrame();
        // The system look and feel is active only while the chooser is open and is restored right
        // after it closes.
        UITools.setSystemLookAndFeel();
        JFileChooser fc=new JFileChooser();
        fc.setFileFilter(filter);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(true);
        int returnVal=fc.showOpenDialog(frame);
        UITools.setRomexisLookAndFeel();

        if (returnVal==JFileChooser.APPROVE_OPTION) {
            File filet=fc.getSelectedFile();
            String fname=filet.getAbsolutePath();
            // save to image db
            m_ImageController.resetCursor();
            setCursor(WAIT_CURSOR);
            CImage cimage=saveImageToDB(fname);
            setCImage(cimage,true);
            setCursor(DEFAULT_CURSOR);
        }
    }

    /**
     * Reads a raw reconstruction file and inserts it into the database as a new 3D image of the current patient.
     * 
     * @param filename file to read
     * @return the saved image, or null if reading or saving failed
     */
    private CImage saveImageToDB(String filename) {
        ImageInfo iinfo=new ImageInfo();
        // Requires an open patient. m_CUser may be null, in which case UpdatedBy stays unset.
        iinfo.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser!=null) {
            iinfo.setUpdatedBy(m_CUser.getPersonID());
        }
        iinfo.setImageType(5);
        iinfo.setImageSubType(1);
        iinfo.setBitDepth(16);
        iinfo.setImageFormat("dcm");
        iinfo.setImageSource(1);

        // init default image params
        // image params just stored into db
        ImageParam imgparam;
        LinkedList<ImageParam> images=new LinkedList<ImageParam>();
        imgparam=new ImageParam();
        imgparam.setParamNumber(106);
        imgparam.setDoubleValue(100);
        images.add(imgparam);

        RawImage raw=null;
        try {
            raw=RawImage.readRawImage(filename, true);
        } catch (Throwable th) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_READ_FAILED + " "+filename+"\n"+th,
                                          "", JOptionPane.ERROR_MESSAGE);

            return null;
        }
        // The pixel size comes from the reconstruction file itself.
        iinfo.setPixelSize(raw.getRawPixelSize());

        CImage cimage=new CImage(iinfo, null);
        cimage.setRawImage(raw);
        cimage.setImageParams(images);
        try {
            cimage.updateContents(m_ImagingProxy.insertImage(m_CPatient, null, cimage, cimage
                                                             .getArrImage(), m_ClientWorkstation.getDeviceID(), false));
        } catch (Throwable th) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_FAILED+"\n"+th, "",
                                          JOptionPane.ERROR_MESSAGE);

            return null;
        }
        // set the raw image again after the contents update
        cimage.setRawImage(raw);
        return cimage;
    }


	protected class CDecodedImageZComparator implements Comparator {
		protected boolean m_bSortAsc;
		
		public CDecodedImageZComparator(boolean bSortAsc) { 
			m_bSortAsc = bSortAsc;
		}

		/**
		 * compares 2 images by Z coordinate
		 */ 
		@Override
		public int compare(Object o1, Object o2) {
			int ret = 0;
			if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) { 
				CDecodedImage i1 = (CDecodedImage) o1;
				CDecodedImage i2 = (CDecodedImage) o2;
				// attribute 15: slice thickness
				System.out.println("Z1 "+i1.getZCoord() + " Z2 "+i2.getZCoord()+"  Thickness "+i1.getCImage().getDoubleAttrib(15) );
				CImage im1 = i1.getCImage();
				CImage im2 = i2.getCImage();
				
				System.out.println("I1 "+im1.getStringAttrib(16)+" "+im1.getStringAttrib(17)
						+"I2 "+im2.getStringAttrib(16)+" "+im2.getStringAttrib(17));

				double z1 = i1.getZCoord();
				double z2 = i2.getZCoord();

				ret = z1 < z2  ? -1 : z1 > z2 ? 1 : 0;
				if (!m_bSortAsc) ret = -ret;
			}
			return ret;
		}
	}
	
	
	/**
	 * compare images by image series of them
	 */
	protected class CDecodedImageSeriesComparator implements Comparator {
		protected boolean m_bSortAsc;
		
		public CDecodedImageSeriesComparator(boolean bSortAsc) { 
			m_bSortAsc = bSortAsc;
		}

		/**
		 * compares 2 images by image series
		 */ 
		@Override
		public int compare(Object o1, Object o2) {
			int ret = 0;
			if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) { 
				CDecodedImage i1 = (CDecodedImage) o1;
				CDecodedImage i2 = (CDecodedImage) o2;

				CImage im1 = i1.getCImage();
				CImage im2 = i2.getCImage();
				String seriesID1 = im1.getStringAttrib(16);
				String seriesID2 = im2.getStringAttrib(16);

				if (seriesID1 != null && seriesID2 != null) {
					ret = seriesID1.compareTo(seriesID2);
				}

				if (!m_bSortAsc) ret = -ret;
			}
			return ret;
		}
	}

	
	 
	/**
	 * sorts the given list by series id (descending) and then removes all images
	 * that are NOT of the same series id as the first one
	 * @return the series id that was kept
	 */
	private String sortAndTrimBySeries(LinkedList<CDecodedImage> images) {
		// The list must be non-empty, since getFirst throws on an empty list. The sort is
		// descending by attribute 16, and the comparator treats a null on either side as equal.
		Collections.sort(images, new  CDecodedImageSeriesComparator(false));
		
		CDecodedImage lastDecImage;
		String         lastSernID = images.getFirst().getCImage().getStringAttrib(16);
		
		// When the first image has a series id, this loop stops at that same first image, so the
		// kept id is the first one's. When it is null, the kept id stays null.
		if (lastSernID != null) {
			for (CDecodedImage im:images) {
				lastSernID = im.getCImage().getStringAttrib(16);
				if ( lastSernID != null ) break;
			}
		}
		
		boolean done = false;
		// Each pass removes the first image whose id differs from the kept one, until none are
		// left. A null kept id matches nothing, so every image is removed.
		while (!done) {
			String         actSernID;
			lastDecImage = null;
			for (CDecodedImage im:images) {
				actSernID = im.getCImage().getStringAttrib(16);
				if ( lastSernID == null || !lastSernID.equals(actSernID) ) {
					lastDecImage = im;
					break;
				}
			}
			
			if ( lastDecImage != null) {
				images.remove(lastDecImage);
			} else {
				done = true;
			}
		}
		
		return lastSernID;
	}
	

	@Override
	public void imagesLoaded(ImgContext context) {
		ArrayList<CDecodedImage> imgs = context.getImages(5);
		// The image list is refreshed only when at least one of the loaded images carries today's
		// date.
		if ( imgs == null || imgs.isEmpty()  ) return;

		RxDateTime today =  RxTimeTools.getRxDateTime();
		boolean newImage = false;
		for (CDecodedImage im: imgs) {
			if ( im.getImageInfo().getImageDate() == today.m_Date ) {
				newImage = true;
				break;
			}
		}
		
		if ( newImage ) {
			updateImageList(false);
		}

	}

	public JFrame getAppFrame() {
		return m_App.getMainFrame();
	}

	// ModuleChangeListener management

	public void addModuleChangeListener(ModuleChangeListener l) {
		// The listener list holds class objects and listeners side by side. A listener equal to
		// one already registered is ignored, so it is notified only once.
		for (Object onel: m_EventListeners.getListenerList() ) {
			if (onel.equals(l)) {
				System.out.println("ActionController:addModeChangeListener:already a listener:"+l.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(ModuleChangeListener.class, l);
	}


	public void removeModuleChangeListener(ActionModeChangeListener l) {
		m_EventListeners.remove(ActionModeChangeListener.class, l);
	}

	protected void fireModuleChangeEvent(int id, boolean enabled) {
		try {
			ModuleChangeEvent event = new ModuleChangeEvent(this, id, enabled);
			Object[] listeners = m_EventListeners.getListenerList();
			// Listeners are walked from the newest to the oldest, as (class, listener) pairs. A
			// Throwable from any listener ends the loop, so the ones not yet reached are not
			// notified.
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i]==ModuleChangeListener.class) {
					((ModuleChangeListener)listeners[i+1]).moduleChangePerformed(event);
				}
			}   
		} catch (Throwable e) {	e.printStackTrace(System.out); }
	}
	
	
	protected void fireModuleChangeEvent(int id, String uiKey) {
		try {
			ModuleChangeEvent event = new ModuleChangeEvent(this, id, uiKey);
			Object[] listeners = m_EventListeners.getListenerList();
			int listenerIdx = -1;
			// The listener whose UI key equals uiKey is notified last, after all the others. If
			// several match, the last one found in this backward walk, the oldest of them, is the
			// one notified.
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i]==ModuleChangeListener.class) {
					ModuleChangeListener ml = ((ModuleChangeListener)listeners[i+1]);
					String listenerUIKey = ml.getUIKey();
					if (ml.getUIKey().equals(uiKey)) {
						listenerIdx = i+1;
					}else{
						ml.moduleChangePerformed(event);
					}
				} 
			}   
			if ( listenerIdx >= 0 && listeners.length > listenerIdx) {
				((ModuleChangeListener)listeners[listenerIdx]).moduleChangePerformed(event);
			}
		} catch (Throwable e) { e.printStackTrace(System.out); }
	}


	public Dimension getMaxSize() {

		Container cp = m_App.getMainFrame().getContentPane();
		Dimension d = new Dimension( cp.getSize() );

		// With the classic look, a 1280x1024 content pane and a 60 px toolbar give 1180x937
		// (1024-60-27). With the new look it gives 1280x986, and the toolbar height is not
		// subtracted.
		int newLookV = RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ? 38 : 27;

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

			d.height -= m_ToolBarPanel.getHeight() + newLookV;
			d.width -= 100;


		}else{
			d.height -= newLookV;
			System.out.println("****************************************************:"+d);
		}

		return d;
	}

	public RayTracingPanel getRayTracingPanel() {
		if ( m_RendererPanel instanceof RendererPanelRT) {
			return m_RendererPanel.getRayTracingPanel();
		}
		return null;
	}	
	public boolean isMPRClient() {
		return m_isMPRClient;
	}

	public void setMPRClient(boolean isMPRClient) {
		m_isMPRClient = isMPRClient;
	}
	 

	protected class ModuleAdapter extends ComponentAdapter {
		@Override
		public void componentMoved(ComponentEvent e) { }

		@Override
		public void componentShown(ComponentEvent e) {
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setVisible(true);

			if (m_ModuleLabel != null)
				m_ModuleLabel.setVisible(true);

			if ( RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			}

			// The CBCT panels are built only on the first show. Later shows only restore the
			// status labels.
			if ( ! m_ShownFirstTime  ) { 
				m_ShownFirstTime = true;
				initCBCTPanels(0,false);
			}
		}

		@Override
		public void componentHidden(ComponentEvent e) { 
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setVisible(false);
			if (m_ModuleLabel != null)
				m_ModuleLabel.setVisible(false);
		}

		@Override
		public void componentResized(ComponentEvent e) {
			if ( m_CurrentUI != null ) {
				m_CurrentUI.setSizes();
			}
		}
	}

	public void onInit(boolean everythingElseIsDone) {}


	public void onLeapHandsOn(boolean handsOn){
		// Status codes: 0 means hands are off or no target, 1 means slice scrolling in a maximized
		// view, 2 means rotating the visible 3D renderer. The pose and slice read here are the
		// baseline that later frames are measured from. An empty maximized-view key means no view
		// is maximized.
		m_LeapMotionStatus = 0;
		if (!handsOn) return;
		rotationOld = m_ImageController.getRendRotation();
		tiltOld = m_ImageController.getRendTilt();
		rollOld = m_ImageController.getRendRoll();
		String uiKey = m_CurrentUI.getUIKey();
		SliceController ctrl = m_ActionController.getSliceController(uiKey);
		String currentView = m_CurrentUI.getMaximizedView();

		if (!currentView.isEmpty()) {
			sliceOld = (int)ctrl.getCurrentSlice(currentView);
			System.out.println(" MAXIMIZED VIEW: " + currentView );
			m_LeapMotionStatus = 1;
		}else if (m_RendererPanel != null){
			if (m_RendererPanel.isVisible()) {
				m_LeapMotionStatus = 2;
			}	
		}
	}

	public void onLeapFrameRotate(LeapMotionPos pos){
		// Any status other than 2 is routed to slice change, which itself does nothing unless a
		// view is maximized.
		if (m_LeapMotionStatus == 2) onLeapFrameRotate3DVolume(pos.dx, pos.dy, pos.roll);
		else onLeapSliceChange(pos.dx,pos.dy, pos.dx); 
	}

	public void onLeapSliceChange(double dx, double dy, double dz){
		
		String uiKey = m_CurrentUI.getUIKey();
		SliceController ctrl = m_ActionController.getSliceController(uiKey);

		String currentView = m_CurrentUI.getMaximizedView();
		if (!currentView.isEmpty()) {

			int sliceActual = (int)ctrl.getCurrentSlice(currentView);
			// A baseline of 0 is taken as unset and replaced by the current slice.
			if(sliceOld == 0) sliceOld = sliceActual;

			// Example: a baseline of 100 with dx 30 gives 115, and dx -250 gives -25, which is
			// clamped to 0. No upper bound is applied here.
			int sliceNew = (int)(sliceOld + 0.5*dx);
			if (sliceNew < 0) sliceNew = 0;

			if (sliceActual != sliceNew) {
				m_ActionController.sliceChange(currentView, sliceNew, false);
			}
		}
	}

	public void onLeapFrameRotate3DVolume(double dx, double dy, double roll) {
		// Outside 3D mode, the baseline is refreshed instead, so entering the mode starts from the
		// current pose.
		if (m_LeapMotionStatus != 2) {
			rotationOld = m_ImageController.getRendRotation();
			tiltOld = m_ImageController.getRendTilt();
			rollOld = m_ImageController.getRendRoll();
			return;
		}
		double sensitivity = 0.22;

		if (m_RendererPanel == null || m_ImageController == null || ! m_ImageController.imageAvailable() ) return;

		double thetaRotX = 0;
		double thetaRotY = 0;
		double thetaRotZ = 0;

		double rotX = rotationOld;  // current value
		double rotY = tiltOld;     // current value
		double rotZ = rollOld;
		
		// Angles are offsets from the hands-on baseline, not from the previous frame. A dx of 10
		// degrees gives about -0.0384 rad after the 0.22 scale. dy is not scaled, so 10 degrees
		// gives about 0.1745 rad.
		double dx1 = -dx*(Math.PI/180)*sensitivity; 
		double dy1 = dy*(Math.PI/180);
		double roll1 = -roll;

		rotX = rotX + dx1;          // increment from current value
		rotY = rotY + dy1;
		rotZ = rotZ + roll1;

		m_ImageController.setRendRotation(rotX);
		m_ImageController.setRendTilt(rotY);
		m_RendererPanel.updateViewOperations();
		m_RendererPanel.update();
	}
	

	@Override
	public String exportSTLfromDBService(CImage image, String dirPath, String fileName) {
		return exportStlFromDb(image, dirPath,fileName);
	}
	
	@Override
	public Device getClientWorkstation() {
		return m_ClientWorkstation;		
	}
	
	@Override
	public String isBusyOnBackground() {
		// Returns null when nothing blocks. Otherwise it returns a message for the user.
		if ( m_JawTrackingController != null ) {
			if (m_JawTrackingController.isSegmenting()) {
				System.out.println("isBusyOnBackground(): jaw segmentation is on");
				return "Jaw segmentation still in progress. Please wait few moments and try again.";
			}
		}
		return null;
	}
	
	
	@Override
	public void importCadCamDlg(final CUser user, final CPatient patient, final Frame frame, final String fileDir) {
		// The device id and AE title are resolved on the calling thread. The dialog runs on its
		// own thread, so this method returns at once.
		final int       actDeviceID = getClientWorkstation().getDeviceID();
		final String defaultAETitle = m_App.getLocalSettings().getDefaultClientAeTitle(actDeviceID);
		
		Thread dlgThr = new Thread() {
			public void run() {
				CadCamImportDlg dlg = new CadCamImportDlg(frame,
						null, user, patient,
						null,
						m_App,m_ImagingProxy, null, m_BaseProxy,
						defaultAETitle,actDeviceID);
				dlg.setCadCamDirFile(fileDir);
				dlg.setVisible(true);
			}
		};
		dlgThr.start();
	}

	@Override
	public void import3DService(String fileName) { // auto detect by extension
		
		// The import is silently skipped when the user is not authorized.
		if (!m_ImagingServices.authorizedForImport()) return;

		File f = new File(fileName);
		// The extension check ignores case. Any name that is not .pro or .stl is imported as
		// DICOM.
		if (f.getName().toLowerCase().endsWith(".pro")) {
			System.out.println("(import3DService) Importing PRO file:"+fileName);
			onImportProFaceImage(f,true);
			System.out.println("(import3DService) OK");
		} else if (f.getName().toLowerCase().endsWith(".stl")) {
			System.out.println("(import3DService) Importing STL file:"+fileName);
			onImportSTLFile(f,null, null, true, false);
			System.out.println("(import3DService) OK");
		} else {				// assumes that it is DCM file
			System.out.println("(import3DService) Importing DCM file:"+fileName);
			onImportDicomImageMF(f, true);
			System.out.println("(import3DService) OK");
		}
	}
	
}
