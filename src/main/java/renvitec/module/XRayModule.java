package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.LocalUnit;
import belsatec.res.img.ResImg;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.DDXSenderDlg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.ToolBarInfo;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import sytavio.radiology.RadiologyController;

import renvitec.admin.AdminModuleImg;
import renvitec.cam.IRMIEventListener;
import renvitec.types.ImgLoader;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;
import pelvanex.TwainWrapper;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.GradientJPanel;
import belsatec.ui.HidingPanel;
import belsatec.ui.XraysAnimatedPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import vallanix.res.ResResource;
import cyrerex.LAFConstants;
import ralradex.types.RxProperties;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import belsatec.archive.ArchiveTools;
import sytavio.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.ui.ImgPrintEditor;
import ralradex.res.RxText;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageParam;
import java.util.Collection;
import belsatec.tools.DbTools;
import belsatec.ui.ImageParamDlg;
import renvitec.ui.StudyPreviewDlg;
import renvitec.ui.StudySelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.tools.DicomTools;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import pelvanex.TwainSource;
import java.util.AbstractList;
import belsatec.archive.ArchiveRetriever;
import belsatec.ui.ImageControl;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImageBrowserPanel;
import sellemex.typesg.Study;
import java.awt.Graphics;
import vallanix.patient.PatientSelectionDlg;
import javax.swing.Action;
import java.awt.Image;
import java.io.IOException;
import java.util.Enumeration;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import belsatec.uikit.RxFileFilter;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiCapturePanDlg;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;
import sellemex.types.DidapiParams;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Vector;
import belsatec.ddx.DDXTools;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.LayoutChooserDlg;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.tools.ImagePaintTools;
import vallanix.cloud.CloudLoginDlg;
import ralradex.cloud.CloudResponseCarrier;
import sellemex.cloud.CloudAccountInfo;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;
import sellemex.types.ImageLayout;
import solmetra.types.CPerson;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import javax.imageio.ImageIO;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import renvitec.pspcapture.ProScannerCaptureDlg;
import ralradex.tools.FileTools;
import ralradex.tools.StrTools;
import valroro.pmdicom.PMDcmTools;
import sellemex.tools.ImageTools;
import zendania.rmissl.RMISSLClientSocketFactory;
import java.awt.GraphicsDevice;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.ProgressMonitor;
import renvitec.pspcapture.TWAINCaptureDlg;
import java.util.IllegalFormatException;
import solmetra.typesg.Person;
import java.io.FilenameFilter;
import renvitec.ui.PartitionDialog;
import renvitec.ui.TwainSettingsDlg;
import ralradex.tools.RxDateTime;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.PlanChooserDlg;
import renvitec.ui.SendToiPhoneDlg;
import sellemex.iclient.ISmileDesignServices;
import sellemex.types.CStudyImage;
import sellemex.typesg.DicomAe;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnitEvent;
import renvitec.types.IImgLoaderListener;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
	/**
	 * Filter modes for selecting imaging plans: any plan, plans with a study, or plans without a
	 * study.
	 */
	private static final int PLAN_ANY = 0;
	private static final int PLAN_WITH_STUDY = 1;
	private static final int PLAN_NO_STUDY = 2;
	
	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;
	private IDicomProxy m_DicomProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	private IAdminModule m_AdminModule;
	protected Frame m_MainFrame;
	
	public static XRayModule m_Instance = null;
	private LocalUnit m_listenedUnit;
	private File m_ImportFolder;
	public CLocalSettings m_CLocalSettings;
	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<>();
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;
	public CWorklistEntry m_WorklistEntry;
	private LinkedList<CImagingPlan> m_AcceptedPlans;
	public static DidapiWrapper m_DidapiWrapper = null;
	private static TwainWrapper m_TwainWrapper = null;
	private CDicomAe m_PrinterAE;
	private CDicomAe m_StorageAE;
	private LaunchTarget m_LaunchTarget;
	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();


	protected HttpClientTools m_httpclient;
	
	protected CloudSenderDlg m_cloudSenderDlg = null;
	protected DDXSenderDlg m_ddxSenderDlg = null;
	
	protected String m_strCloudUser;

	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonPrintSetup;
	private AbstractButton m_ButtonPrintEditor;
	private AbstractButton m_ButtonDicomPrint;
	private AbstractButton m_ButtonDicomPrintEditor;
	private AbstractButton m_ButtonDicomStorage;
	private AbstractButton m_ButtonExport;
	private AbstractButton m_ButtonLaunchApp;
	private AbstractButton m_ButtonSendiPhone;
	protected AbstractButton m_ButtonShowOverview;

	protected JPanel m_ToolBarPanel;
	private JDialog m_OverviewDialog;
	private ImgOverviewPanel m_OverviewPopup;

	protected JPanel m_UpperPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;

	protected JPanel m_RadiologyPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();

	protected MainImageFrame m_ImageFrame;
	private RadiologyController m_RadiologyController;

	JPanel m_Xray_Tasks;
	JPanel m_Input_Tasks;
	JPanel m_Import_Tasks;

	public IDentalRecordServices m_DentalRecordServices;
	public I3DImagingServices m_3DImagingServices;
	private CloudServicesProxyFacade m_CloudServices;
	private IDDXServices m_DDXServices;
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();
	JPanel m_SideButtonPanel;
	boolean m_CreateUIDone = false;

	JPanel fullscreenmain;
	JPanel panelmain;
	JPanel m_MainXPanel;
	JPanel m_InnerYPanel;
	PseudoButtonPanel m_PBP_Browse = null;
	PseudoButtonPanel m_PBP_Studies = null;
	PseudoButtonPanel m_PBP_Radiology = null;
	PseudoButtonPanel m_PBP_Attachments = null;
	private volatile boolean m_PreparingImage;
	private volatile int m_PrepareMax;
	private volatile int m_PrepareCount;
	ImageAdjustment m_ImageAdjustmentDlg;
	Container m_OldParent = null;
	int m_OldParentIndex;
	volatile boolean m_PreparingAdjustmentDlg = false;
	IRMIEventListener m_RMIEventListener = null;

	Process m_IntraCamProcess;
	public volatile boolean m_IntraCamActive = false;
	volatile boolean m_IntraCamLaunching = false;
	boolean m_ProScanning;
	Process m_PROScannerProcess;
	Thread m_proscannerThread;
	JDialog m_ProScannerDialog;
	boolean m_bProScannerProcess;
	Timer oneShotTimer = null;

	Process m_TWAINProcess;
	JDialog m_ScannerDialog;
	boolean m_DIDAPICapturing;
	boolean m_TWAINScanning;
	boolean m_bTwainProcess;
	boolean m_bCalledByPmBridge;
	Thread m_scannerThread;
	private Frame m_Owner;
	private Device m_ClientWS;


	/**
	 * Each new instance replaces the static m_Instance, so it always points to the module created
	 * last.
	 */
	public XRayModule()
	{
		super(1, null);
		m_Instance = this;
	}

	@Override
	public void setVisible(final boolean visible)
	{
		super.setVisible(visible);
	}

	@Override
	public void initModule(final IRxApplication app) throws Exception
	{
		m_App = app;
		m_App.registerService(IImagingServices.class, this);
		m_ImagingProxy = m_App.getImagingProxy();
		m_ResourceProxy = m_App.getResourceProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_ClientWorkstation = m_App.getClientWorkstation();
		m_CLocalSettings = m_App.getLocalSettings();
		final IBaseProxy baseProxy = m_App.getBaseProxy();
		m_MainFrame = m_App.getMainFrame();
		
		m_AdminModule = new AdminModuleImg(m_MainFrame, m_App, baseProxy, m_ImagingProxy);
		
		// Setting 34 turns DIDAPI on only when its value is exactly 1. Viewer-only modules and the
		// SmileDesign standalone build always turn it off below.
		boolean useDidapi = CLocalSettings.getIntVal(34) == 1 ? true : false;
		
		if(this instanceof XRayViewerModule) useDidapi = false;
		
		if(UITools.isSmileDesignStandalone())
			useDidapi = false; // do not use DIDAPI for the SmileDesign standalone version.

		// The wrapper is static, so only the first module instance that wants DIDAPI creates and
		// initializes it. Later instances reuse it.
		if(useDidapi && m_DidapiWrapper == null)
		{
			try
			{
				m_DidapiWrapper = new DidapiWrapper();
				final short[] didClientID =
				{ 0 };
				final short err = m_DidapiWrapper.Initialize(didClientID);
				// A return code other than 1 is only printed. The wrapper stays assigned, so
				// exitModule will still call Exit on it.
				if(err != 1)
				{
					System.out.println("Failed to initialize DIDAPI. Error code: " + err);
				}
			}
			catch(UnsatisfiedLinkError e)
			{
				RxLogWriter.writeLogMsg("Could not load the wrapper module for DIDAPI", false);
				m_DidapiWrapper = null;
				e.printStackTrace(System.out);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_MSG_LOADING_DIDAPI, ResImg.E_LOADING_DIDAPI, JOptionPane.ERROR_MESSAGE);
			}
			catch(final Throwable e)
			{
				System.out.println(e);
			}

		}
	}

	@Override
	public void loadServices()
	{
		m_DentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		m_3DImagingServices = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
		// Cloud services are on by default (setting 407 defaults to 1). DDX services are off
		// unless setting 406 is 1. Either field may stay null.
		if(CLocalSettings.getIntVal(407, 1) == 1)
			m_CloudServices = m_App.getCloudServices();
		if(CLocalSettings.getIntVal(406, 0) == 1)
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
	}

	@Override
	public void exitModule()
	{
		// The shared DIDAPI wrapper is released here, before the image frame saves its pending
		// changes.
		if(m_DidapiWrapper != null)
			m_DidapiWrapper.Exit();
		if(m_ImageFrame != null)
			m_ImageFrame.saveModified();
		if(m_OverviewPanel != null) m_OverviewPanel.clearImages();

	}

	@Override
	public String getName()
	{
		return ("2D Imaging");
	}

	@Override
	public int[] getVersion()
	{
		return new int[]
		{
				0, 0, 0, 1
		};
	}

	@Override
	public int getHelpCode()
	{
		return 400;
	}

	/**
	 * Runs each time the module is shown. It rebuilds thumbnails, reloads the accepted imaging
	 * plans and drops the cached printer and launch target, so they are looked up again.
	 */
	@Override
	public void setSelected()
	{
		setInitialFocus();
		if(m_ImgContext != null)
			m_ImgContext.resetThumbnails(true);
		getAcceptedImagingPlans();

		m_PrinterAE = null;
		m_LaunchTarget = null;
		selectionChanged();
	}

	@Override
	public void frameMoved()
	{
		if(m_ImageFrame != null)
		{
			m_ImageFrame.frameMoved();
		}
	}

	@Override
	public JComponent getMainPanel()
	{
		return this;
	}

	@Override
	public IAdminModule getAdminModule()
	{
		return m_AdminModule;
	}

	/**
	 * Closing is refused while a TWAIN scan, an IntraCam session or a DIDAPI capture is running.
	 * The cached DICOM printer and storage targets are cleared only when closing is allowed.
	 */
	@Override
	public boolean canClose()
	{
		if(m_TWAINScanning)
		{
			RxLogWriter.writeLogMsg("XRayModule:canClose:TWAIN scanning active, cannot close");
			return false;
		}

		if(m_IntraCamActive)
		{
			RxLogWriter.writeLogMsg("XRayModule:canClose:IntraCam active, cannot close");
			return false;
		}

		if(m_DIDAPICapturing)
		{
			RxLogWriter.writeLogMsg("XRayModule:canClose:DIDAPI capture active, cannot close");
			return false;
		}

		m_PrinterAE = null;
		m_StorageAE = null;

		return true;
	}

	@Override
	public boolean needsPatient()
	{
		return true;
	}

	@Override
	public void setPatient(final CPatient patient)
	{
		// The image context from the previous patient is dropped first, so nothing keeps loading
		// or showing that patient's thumbnails. A new loader starts only when the patient is not
		// null.
		m_ImgContext = null;
		System.out.println("XRayModule:setPatient:setting worklist to null");
		m_WorklistEntry = null;
		final boolean porg = m_CPatient != null;
		m_CPatient = patient;
		boolean bEnable = m_CPatient != null;

		m_AcceptedPlans = null;

		for(final AbstractButton b : m_Buttons)
		{
			b.setEnabled(bEnable);
		}
		// Without a DIDAPI wrapper, the capture buttons stay disabled even when a patient is set.
		// This loop runs after the general button loop so it can override it.
		if(m_DidapiWrapper == null)
		{
			for(final AbstractButton b : m_CaptureButtons)
			{
				b.setEnabled(false);
			}
		}

		clearUI();

		// m_ImageFrame is dereferenced without a null check, unlike in clearUI, so setPatient
		// needs the image frame to exist already.
		m_ImageFrame.setPatient(patient);
		if(m_CPatient != null)
		{
			startImageLoader(false);
		}
	}

	/**
	 * Every step is null checked so this can run before the UI is built. The image frame layout is
	 * reset to 2.
	 */
	protected void clearUI()
	{
		if(m_IntraNavigatorState != null)
			m_IntraNavigatorState.initState();

		if(m_ImageFrame != null)
			m_ImageFrame.resetLayout(2);

		if(m_OverviewPanel != null)
			m_OverviewPanel.clearImages();
		if(m_OverviewPopup != null)
			m_OverviewPopup.clearImages();
	}

	/**
	 * Copies the visibility of the toolbar info panels onto the task panels, matching them by
	 * position. Task panels past the end of the info list keep their current visibility. This
	 * needs the 2D imaging horizontal entry in m_SubToolBars, because tiList is not null checked.
	 */
	private void showHideButtons()
	{
		LinkedList<ToolBarInfo> tiList;

		tiList = RomexisToolBar.m_SubToolBars.get(RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL);
		ToolBarInfo tools = null;
		ToolBarInfo secButs = null;

		// If a sub ID appears more than once, the last match wins.
		for(final ToolBarInfo t : tiList)
		{
			if(t.subID == RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S1)
				tools = t;
			if(t.subID == RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S2)
				secButs = t;
		}

		if(m_Xray_Tasks != null && tools != null)
		{
			final Component[] prnt = m_Xray_Tasks.getComponents();
			int len = prnt.length;

			for(int i = 0; i < len; i++)
			{
				if(tools.panels.size() > i)
				{
					if(tools.panels.get(i).isVisible())
					{
						prnt[i].setVisible(true);
					}
					else
					{
						prnt[i].setVisible(false);
					}
				}
			}
		}
		else
		{
			System.out.println("XRayModule:showHideButtons:xray tasks is null!");
		}

		if(m_Input_Tasks != null && secButs != null)
		{
			final Component[] prnt = m_Input_Tasks.getComponents();
			int len = prnt.length;

			for(int i = 0; i < len; i++)
			{
				if(secButs.panels.size() > i)
				{
					if(secButs.panels.get(i).isVisible())
					{
						prnt[i].setVisible(true);
					}
					else
					{
						prnt[i].setVisible(false);
					}
				}
			}

			if(m_Import_Tasks != null)
			{
				// import panels follow the input panels in the same toolbar info
				final Component[] importPrnt = m_Import_Tasks.getComponents();
				int importLen = importPrnt.length;
				for(int i = 0; i < importLen; i++)
				{
					if(secButs.panels.size() > i + len)
					{
						if(secButs.panels.get(i + len).isVisible())
						{
							importPrnt[i].setVisible(true);
						}
						else
						{
							importPrnt[i].setVisible(false);
						}
					}
				}
			}
		}
		else
		{
			System.out.println("XRayModule:showHideButtons:xray tasks is null!");
		}
	}

	/**
	 * The admin module, image frame and overview panel must already exist, since none of them are
	 * null checked. The button visibility is refreshed for the new user.
	 */
	@Override
	public void setUser(final CUser user)
	{
		m_CUser = user;
		m_AdminModule.setUser(user);
		m_ImageFrame.setUser(user);
		m_OverviewPanel.setUser(user);

		showHideButtons();
	}

	@Override
	public void setWorklistEntry(final CWorklistEntry en)
	{
		System.out.println("XRayModule:setWorklistEntry:setting worklist to:" + en);
		// setPatient clears m_WorklistEntry, so the entry must be assigned after it. Swapping
		// these two lines would leave the worklist always null. A null entry throws here before
		// any state changes.
		setPatient(en.getCPatient());
		m_WorklistEntry = en;
	}

	public JPanel getSideButtonPanel() {
		return m_SideButtonPanel;
	}

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

    @Override
    public void createUI() {
        fullscreenmain = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MainXPanel = new GradientJPanel(new Color(110, 155, 191), false, false, 0, 0, 0);
        m_MainXPanel.setBackground(new Color(66, 119, 161));
        m_MainXPanel.setLayout(new BoxLayout(m_MainXPanel, BoxLayout.X_AXIS));
        m_MainXPanel.setAlignmentX(LEFT_ALIGNMENT);
        m_MainXPanel.setAlignmentY(TOP_ALIGNMENT);
        m_InnerYPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_InnerYPanel.setOpaque(false);
        }
        m_SideButtonPanel = new GradientJPanel(new Color(222, 228, 241), false, true);
        m_SideButtonPanel.setLayout(new BoxLayout(m_SideButtonPanel, BoxLayout.Y_AXIS));
        m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
        m_SideButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
        m_SideButtonPanel.setAlignmentY(TOP_ALIGNMENT);
        m_MainXPanel.add(m_InnerYPanel);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_MainXPanel.add(m_SideButtonPanel);
        }
        m_MainXPanel.setOpaque(true);
        //ToolBar
        createToolBar();
        //ImageFrame
        m_ImageFrame = new MainImageFrame(m_MainFrame, m_ImagingProxy, m_BaseProxy, this, m_App);
        //  OverviewPanel
        m_IntraNavigatorState.initState();
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, true, false);
        } else {
            PanelFactory.LazyJPanel llp = null;
            // Radiology is added only when feature 25 is licensed; otherwise the overview panel
            // gets a null lazy panel.
            if (m_App.isModuleOrFeatureLicensed(25)) {
                // radiology panel is built only when first shown
                llp = new PanelFactory.LazyJPanel(0) {
                    @Override
                    public void lazyInit() {
                        // When the radiology controller already exists, it is told the current
                        // module and given the loaded images and thumbnails so the new panel
                        // starts in step with the view.
                        RadiologyModule rm = createRadiologyModule();
                        m_RadiologyPanel = null;
                        if (rm != null) {
                            m_RadiologyPanel = rm.getXrayRadiologyPanel();
                            if (m_RadiologyController != null) {
                                m_RadiologyController.moduleChanged("xray");
                                m_RadiologyController.imagesLoaded(m_ImgContext);
                                m_RadiologyController.updateThumbnails(m_ImgContext);
                            }
                            this.add(m_RadiologyPanel);
                            this.revalidate();
                        }
                    }
                };
            }
            m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, llp, true, false);
        }
        m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_SideButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_OverviewPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_MainXPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_InnerYPanel.add(m_ToolBarPanel);
        } else {
            m_OverviewPanel.setBackground(LAFConstants.DARK_BLUE);
            m_MainXPanel.setBackground(new Color(51, 105, 146));
        }
        m_InnerYPanel.add(m_ImageFrame.getMainPanel());
        fullscreenmain.add(m_MainXPanel);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            fullscreenmain.add(m_OverviewPanel);
        }
        m_UpperPanel = m_MainXPanel;
        //
        int hbig = m_OverviewPanel.getPreferredSize().height;
        int hsmall = m_OverviewPanel.getMinimumSize().height;
        Dimension sd = this.getSize();
        Dimension upd = new Dimension(sd.width, hsmall);
        Dimension lod = new Dimension(sd.width, sd.height - hsmall);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_MainXPanel.setBounds(0, 0, lod.width, lod.height);
            m_OverviewPanel.setBounds(0, lod.height, upd.width, upd.height);
        } else {
            m_OverviewPanel.setPreferredSize(new Dimension(m_OverviewPanel.getMinimumSize()));
            m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(lod));
        }
        // dragging the top edge of the overview panel resizes it
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

            boolean dragon = false;
            Point dragstart = null;
            boolean notsupported = false;
            Rectangle origbounds = null;
            boolean cursor_changed = true;

            @Override
            public void eventDispatched(AWTEvent arg0) {
                if (notsupported) {
                    return;
                }
                try {
                    if (!XRayModule.this.isShowing()) {
                        return;
                    }
                    if (!m_OverviewPanel.isShowing()) {
                        return;
                    }
                    if (panelmain != null) {
                        if (panelmain.isVisible()) {
                            return;
                        }
                    }
                    if (!(arg0 instanceof MouseEvent)) {
                        return;
                    }
                    MouseEvent me = (MouseEvent) arg0;
                    if ((me.getID() == MouseEvent.MOUSE_DRAGGED) || (me.getID() == MouseEvent.MOUSE_MOVED)) {
                        m_OverviewPanel.trackMouse(me.getLocationOnScreen());
                    }
                    // Drag, enter and exit events that are not part of an active resize are
                    // ignored, so a drag that starts elsewhere never turns into a resize.
                    if (((me.getID() == MouseEvent.MOUSE_DRAGGED) || (me.getID() == MouseEvent.MOUSE_EXITED) || (me.getID() == MouseEvent.MOUSE_ENTERED)) && !dragon) {
                        return;
                    }
                    Point p = m_OverviewPanel.getLocationOnScreen();
                    boolean leftb = SwingUtilities.isLeftMouseButton(me);
                    //
                    if (((leftb) && (dragon)) || (((p.y - 5) < me.getYOnScreen()) && ((p.y + 5) > me.getYOnScreen()))) {
                        cursor_changed = true;
                        XRayModule.this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        if (leftb) {
                            if (!dragon) {
                                dragstart = me.getLocationOnScreen();
                                origbounds = m_OverviewPanel.getBounds();
                                dragon = true;
                            }
                            Point onscr = me.getLocationOnScreen();
                            // ydelta is measured from the press point, not the previous event, so
                            // the bounds are always rebuilt from origbounds; dragging up 40 pixels
                            // moves the top up 40 and adds 40 to the height.
                            int ydelta = dragstart.y - onscr.y;
                            Rectangle resized = new Rectangle(origbounds);
                            resized.y -= ydelta;
                            resized.height += ydelta;
                            // The panel's top edge may not rise above the toolbar, and its height
                            // is capped at the module height minus the toolbar height.
                            if (resized.y < m_ToolBarPanel.getHeight()) {
                                resized.y = m_ToolBarPanel.getHeight();
                            }
                            if (resized.height > (XRayModule.this.getHeight() - m_ToolBarPanel.getHeight())) {
                                resized.height = XRayModule.this.getHeight() - m_ToolBarPanel.getHeight();
                            }
                            // The overview panel never gets shorter than 245 pixels; the missing
                            // height is added by moving the top edge up, so a height of 200
                            // becomes 245 with y lowered by 45.
                            if (resized.height < 245) {
                                int k = 245 - resized.height;
                                resized.height += k;
                                resized.y -= k;
                            }
                            // Both panels get preferred sizes so the layout splits the module
                            // height between them; the stored height is kept on the overview panel
                            // after each drag step.
                            m_OverviewPanel.setPreferredSize(new Dimension(XRayModule.this.getWidth() - 300, resized.height));
                            m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(XRayModule.this.getWidth() - 300, XRayModule.this.getHeight() - resized.height));
                            m_UpperPanel.revalidate();
                            m_OverviewPanel.revalidate();
                            m_OverviewPanel.resize();
                            m_OverviewPanel.m_StoredHeight = resized.height;
                            // Consuming the event keeps the drag from also reaching the component
                            // under the pointer.
                            me.consume();
                            return;
                        } else {
                            // A move or release inside the band without the left button ends any
                            // drag in progress.
                            dragon = false;
                            return;
                        }
                    } else {
                        // The cursor is reset only once after leaving the edge band, not on every
                        // move, because cursor_changed is cleared on the first reset.
                        if (cursor_changed) {
                            cursor_changed = false;
                            XRayModule.this.setCursor(Cursor.getDefaultCursor());
                            m_App.getMainFrame().setCursor(Cursor.getDefaultCursor());
                        }
                        dragon = false;
                        return;
                    }
                } catch (Throwable t) {
                    // Any failure disables the resize handling for good by setting notsupported,
                    // so a persistent error is logged once instead of on every mouse event.
                    t.printStackTrace(System.out);
                    notsupported = true;
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        addComponentListener(new ModuleAdapter());
        //
        m_listenedUnit = m_App.getConnectedUnit();
        if (m_listenedUnit != null) {
            RxLogWriter.writeLogMsg("XRayModule : Connected to dental unit " + m_listenedUnit.getUnitName());
            m_listenedUnit.addEventListener(new IntracamControlListener());
        }
        m_App.addAppListener(new RxAppListenerAdapter() {
            @Override
            public void dentalUnitConnected(LocalUnit xlunit) {
                if (xlunit == null) {
                    return;
                }
                m_listenedUnit = xlunit;
                RxLogWriter.writeLogMsg("XRayModule : Connected to dental unit " + m_listenedUnit.getUnitName());
                m_listenedUnit.addEventListener(new IntracamControlListener());
            }
        });
        // Without the new look, the module shows only the classic layout and none of the task
        // panels below are built.
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            add(fullscreenmain);
            return;
        }
        AbstractAction capture_act = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                System.out.println("CLICKID:" + arg0.getID());
                // The event ID is the button index given to each PseudoButtonPanel, so the order
                // of the header, help and icon arrays must match these branches.
                if (arg0.getID() == 0) {
                    onCapturePan();
                } else if (arg0.getID() == 1) {
                    onCaptureCeph();
                } else if (arg0.getID() == 2) {
                    onCaptureIntra(true, false);
                } else if (arg0.getID() == 3) {
                    onCaptureIntra(false, false);
                } else if (arg0.getID() == 4) {
                    onExposePsp((Component) arg0.getSource());
                }
            }
        };
        m_Xray_Tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_Xray_Tasks.setOpaque(false);
        String[] pb_headers = new String[]{
            ResImg.L_PANORAMIC_EXP,
            ResImg.L_CEPHALOMETRIC_EXP,
            ResImg.L_INTRA_STUDY_EXP,
            ResImg.L_INTRA_EXP,
            ResImg.L_INTRA_PSP_EXP
        };
        String[] pb_help = new String[]{
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE
        };
        Icon[] pb_icon = new Icon[]{
            ResImg.loadIcon("icon_xpan.png"),
            ResImg.loadIcon("icon_xceph.png"),
            ResImg.loadIcon("icon_xintra_study.png"),
            ResImg.loadIcon("icon_xintra.png"),
            ResImg.loadIcon("icon_xintra_psp.png")
        };
        JPanel[] panarr = new JPanel[pb_headers.length];
        PseudoButtonPanel[] pbparr = new PseudoButtonPanel[pb_headers.length];
        int pssk = 0;
        for (JPanel jp : panarr) {
            pbparr[pssk] = new PseudoButtonPanel(null, pssk, capture_act, pb_icon[pssk], pb_headers[pssk], pb_help[pssk]);
            pssk++;
        }
        // Every button is made as tall as the first one and may stretch to any width; 9999 stands
        // for an unbounded width in the BoxLayout.
        Dimension pfds = pbparr[0].getPreferredSize();
        pfds.width = 9999;
        for (PseudoButtonPanel arrarr : pbparr) {
            arrarr.setMaximumSize(pfds);
        }
        pssk = 0;
        for (PseudoButtonPanel prr : pbparr) {
            m_Xray_Tasks.add(prr);
        }
        // With the pro scanner on and feature 20 licensed, ID 1 is the study scan and every later
        // ID moves up by one; studysetting holds that extra offset.
        final boolean proscanner = CLocalSettings.getIntVal(308) == 1;
        final int studysetting = m_App.isModuleOrFeatureLicensed(20) ? 1 : 0;
        AbstractAction scan_act = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                System.out.println("CLICKID:" + arg0.getID());
                if (arg0.getID() == 0) {
                    onCaptureCam();
                } else if (proscanner) {
                    if ((arg0.getID() == 1) && (studysetting == 1)) {
                        onProScannerAcquire(false, true, false);
                    } else if (arg0.getID() == (1 + studysetting)) {
                        onProScannerAcquire(false, false, false);
                    } else if (arg0.getID() == (2 + studysetting)) {
                        onTwainSelectSource();
                    } else if (arg0.getID() == (3 + studysetting)) {
                        onTwainAcquire(false, false, true);
                    } else if (!m_CustomTWAINButtons.isEmpty()) {
                        int pqqs = arg0.getID() - (4 + studysetting);
                        if (pqqs < m_CustomTWAINButtons.size()) {
                            arg0.setSource(m_CustomTWAINButtons.get(pqqs));
                            for (ActionListener al : m_CustomTWAINButtons.get(pqqs).getActionListeners()) {
                                al.actionPerformed(arg0);
                            }
                        }
                    }
                } else {
                    if (arg0.getID() == 1) {
                        onTwainSelectSource();
                    } else if (arg0.getID() == 2) {
                        onTwainAcquire(false, false, true);
                    } else if (!m_CustomTWAINButtons.isEmpty()) {
                        int pqqs = arg0.getID() - 3;
                        if (pqqs < m_CustomTWAINButtons.size()) {
                            arg0.setSource(m_CustomTWAINButtons.get(pqqs));
                            for (ActionListener al : m_CustomTWAINButtons.get(pqqs).getActionListeners()) {
                                al.actionPerformed(arg0);
                            }
                        }
                    }
                }

            }
        };
        m_Input_Tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_Input_Tasks.setOpaque(false);
        String[] pb2_headers = null;
        String[] pb2_help = null;
        Icon[] pb2_icon = null;
        // The four header, help and icon variants must have the same length and order as the ID
        // mapping in scan_act.
        if (studysetting == 1) {
            pb2_headers = proscanner ? new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_PROSCANNER_STUDY,
                ResImg.L_TB_H_PROSCANNER,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            }
                    : new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_PROSCANNER,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            };
            pb2_help = proscanner ? new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.L_INTRA_PSP_EXP_STUDY,
                ResImg.L_INTRA_PSP_EXP,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            }
                    : new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.L_INTRA_PSP_EXP,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            };
            pb2_icon = proscanner ? new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            }
                    : new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            };
        } else {
            pb2_headers = proscanner ? new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_PROSCANNER,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            }
                    : new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            };
            pb2_help = proscanner ? new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.L_INTRA_PSP_EXP,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            }
                    : new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            };
            pb2_icon = proscanner ? new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            }
                    : new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            };
        }
        // Custom TWAIN buttons are appended after the built-in entries, so their indexes line up
        // with the offsets used in scan_act.
        if (!m_CustomTWAINButtons.isEmpty()) {
            // append the custom TWAIN buttons after the built-in entries
            int cbtns = m_CustomTWAINButtons.size();
            int cncnt = pb2_headers.length;
            String[] comb_h = new String[cncnt + cbtns];
            String[] comb_hh = new String[cncnt + cbtns];
            Icon[] comb_ii = new Icon[cncnt + cbtns];
            for (int j = 0; j < cncnt; j++) {
                comb_h[j] = pb2_headers[j];
                comb_hh[j] = pb2_help[j];
                comb_ii[j] = pb2_icon[j];
            }
            for (AbstractButton mmb : m_CustomTWAINButtons) {
                comb_h[cncnt] = mmb.getName();
                // The help text is read from the button's Action, so each custom button needs an
                // Action set.
                comb_hh[cncnt] = (String) mmb.getAction().getValue("ShortDescription");
                comb_ii[cncnt] = mmb.getIcon();
                cncnt++;
            }
            pb2_headers = comb_h;
            pb2_help = comb_hh;
            pb2_icon = comb_ii;
        }
        //
        panarr = new JPanel[pb2_headers.length];
        pbparr = new PseudoButtonPanel[pb2_headers.length];
        pssk = 0;
        for (JPanel jp : panarr) {
            pbparr[pssk] = new PseudoButtonPanel(null, pssk, scan_act, pb2_icon[pssk], pb2_headers[pssk], pb2_help[pssk]);
            pssk++;
        }
        pfds = pbparr[0].getPreferredSize();
        pfds.width = 9999;
        for (PseudoButtonPanel arrarr : pbparr) {
            arrarr.setMaximumSize(pfds);
        }
        pssk = 0;
        for (PseudoButtonPanel prr : pbparr) {
            m_Input_Tasks.add(prr);
        }
        PseudoButtonPanel[] scanPanels = pbparr;
        //
        m_Import_Tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_Import_Tasks.setOpaque(false);
        //
        AbstractAction imp_act = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                System.out.println("CLICKID:" + arg0.getID());
                if (arg0.getID() == 0) {
                    onImportImage();
                }
                if (arg0.getID() == 1) {
                    onImportDicomImage();
                }
                if (arg0.getID() == 2) {
                    onImportDicomDirImages();
                }
            }
        };
        pb_headers = new String[]{
            ResImg.L_TB_H_IMPORT_IMAGE,
            ResImg.L_TB_H_DICOM_IMPORT,
            ResImg.L_TB_H_DICOMDIR_IMPORT
        };
        pb_help = new String[]{
            ResImg.TIP_IMPORT,
            ResImg.TIP_IMPORT_DICOM,
            ResImg.TIP_IMPORT_DICOMDIR
        };
        pb_icon = new Icon[]{
            ResImg.loadIcon("icon_import.png"),
            ResImg.loadIcon("icon_import_dicom.png"),
            ResImg.loadIcon("icon_import_dicomdir.png")
        };
        panarr = new JPanel[pb_headers.length];
        pbparr = new PseudoButtonPanel[pb_headers.length];
        pssk = 0;
        for (JPanel jp : panarr) {
            pbparr[pssk] = new PseudoButtonPanel(null, pssk, imp_act, pb_icon[pssk], pb_headers[pssk], pb_help[pssk]);
            pssk++;
        }
        // import buttons take the size of the scan buttons
        pfds = scanPanels[0].getPreferredSize();
        pfds.width = 9999;
        for (PseudoButtonPanel arrarr : pbparr) {
            arrarr.setMaximumSize(pfds);
        }
        pssk = 0;
        for (PseudoButtonPanel prr : pbparr) {
            m_Import_Tasks.add(prr);
        }
        JPanel rfp = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        rfp.setBackground(LAFConstants.TAB_BLUE);
        rfp.setOpaque(false);
        if (!FadeBoxPanel.m_BlackMode) {
            rfp.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5), RoundedBorder.createRoundedBorder(16, 6.0f, LAFConstants.TAB_BLUE, LAFConstants.TAB_BLUE)));
        }
        rfp.add(m_OverviewPanel);
        JComponent[] content_cons = new JComponent[]{
            m_Xray_Tasks, m_Input_Tasks, m_Import_Tasks, rfp
        };
        m_OverviewPanel.setBackground(LAFConstants.DARK_BLUE);
        JComponent[] content_cons2 = new JComponent[]{
            null, null, null, rfp
        };
        XraysAnimatedPanel xap = new XraysAnimatedPanel(1);
        JPanel bpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        bpanel.setOpaque(false);
        // bidx counts the tab buttons added so far, so each tab's card index follows which
        // optional tabs are licensed: Browse is 0, and Attachments comes last.
        int bidx = 0;
        AbstractAction slctv = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Only the selected tab button is highlighted; the optional ones are null when
                // their feature is unlicensed, hence the null checks.
                m_PBP_Browse.setSelected(true);
                if (m_PBP_Studies != null) {
                    m_PBP_Studies.setSelected(false);
                }
                if (m_PBP_Radiology != null) {
                    m_PBP_Radiology.setSelected(false);
                }
                if (m_PBP_Attachments != null) {
                    m_PBP_Attachments.setSelected(false);
                }
                m_OverviewPanel.cardShow(0);
            }
        };
        m_PBP_Browse = new PseudoButtonPanel(null, 0, slctv, ResImg.loadIcon("icon_navigator.png"), ResImg.L_BROWSE_IMAGES, ResImg.T_BROWSE_IMAGES, false);
        bpanel.add(m_PBP_Browse);
        m_PBP_Browse.setSelected(true);
        bidx++;
        if (m_App.isModuleOrFeatureLicensed(20)) {
            final int bibi = bidx;
            AbstractAction slctv2 = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    m_PBP_Browse.setSelected(false);
                    m_PBP_Studies.setSelected(true);
                    if (m_PBP_Radiology != null) {
                        m_PBP_Radiology.setSelected(false);
                    }
                    if (m_PBP_Attachments != null) {
                        m_PBP_Attachments.setSelected(false);
                    }
                    m_OverviewPanel.cardShow(bibi);
                }
            };
            m_PBP_Studies = new PseudoButtonPanel(null, 0, slctv2, ResImg.loadIcon("icon_new_study.png"), ResImg.L_STUDIES, ResImg.T_STUDIES, false);
            bpanel.add(Box.createHorizontalStrut(8));
            bpanel.add(m_PBP_Studies);
            bidx++;
        }
        if (m_App.isModuleOrFeatureLicensed(25)) {
            final int ibckibk = bidx;
            AbstractAction slctv3 = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    m_PBP_Browse.setSelected(false);
                    if (m_PBP_Studies != null) {
                        m_PBP_Studies.setSelected(false);
                    }
                    m_PBP_Radiology.setSelected(true);
                    if (m_PBP_Attachments != null) {
                        m_PBP_Attachments.setSelected(false);
                    }
                    m_OverviewPanel.cardShow(ibckibk);
                }
            };
            m_PBP_Radiology = new PseudoButtonPanel(null, 0, slctv3, ResImg.loadIcon("i_dentalreco2.png"), ResImg.L_RADIOLOGY, ResImg.T_RADIOLOGY, false);
            bpanel.add(Box.createHorizontalStrut(8));
            bpanel.add(m_PBP_Radiology);
            bidx++;
        }
        final int ibfff = bidx;
        AbstractAction slctv4 = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                m_PBP_Browse.setSelected(false);
                if (m_PBP_Studies != null) {
                    m_PBP_Studies.setSelected(false);
                }
                if (m_PBP_Radiology != null) {
                    m_PBP_Radiology.setSelected(false);
                }
                m_PBP_Attachments.setSelected(true);
                m_OverviewPanel.cardShow(ibfff);
            }
        };
        m_PBP_Attachments = new PseudoButtonPanel(null, 0, slctv4, ResImg.loadIcon("icon_import.png"), ResBase.L_ATTACHMENTS, ResImg.T_ATTACHMENTS, false);
        bpanel.add(Box.createHorizontalStrut(8));
        bpanel.add(m_PBP_Attachments);
        // Unlicensed buttons are passed to makeSameSize as null entries.
        LayoutTools.makeSameSize(new JComponent[]{m_PBP_Browse, m_PBP_Studies, m_PBP_Radiology, m_PBP_Attachments}, (short) 1);
        JPanel[] content_cons3 = new JPanel[]{
            null, null, null, bpanel
        };
        FadeBoxPanel fadeBoxPanel = new FadeBoxPanel(m_App, ResApp.TIP_XRAY, content_cons, content_cons2, xap, content_cons3);
        fadeBoxPanel.m_FadePercent = 0.7f;
        fadeBoxPanel.comps = new int[]{4, 4, 4};
        fadeBoxPanel.can_maximize = new boolean[]{false, false, false, true};
        fadeBoxPanel.titles = new String[]{ResImg.L_CAPTURE_NEW_IMAGES, ResImg.L_SCAN_NEW_IMAGES, ResImg.L_IMPORT_IMAGES, ResImg.L_BROWSE_DATA};
        fadeBoxPanel.helps = new String[]{null, null, null, ResImg.T_BROWSE_DATA};
        fadeBoxPanel.icons = new ImageIcon[]{
            ResResource.loadIcon("new_xray.png"), ResResource.loadIcon("new_xray_plus.png"),
            ResResource.loadIcon("import_images.png"), ResResource.loadIcon("browse_images.png"),};
        this.add(fadeBoxPanel);
        this.add(fullscreenmain);
        // The task panel is shown first; while it is visible the resize listener stays inactive.
        fullscreenmain.setVisible(false);
        panelmain = fadeBoxPanel;
        m_ToolBarPanel.setOpaque(true);
        m_ToolBarPanel.setBackground(FadeBoxPanel.m_ToolBarColor);
        new HidingPanel(m_App, m_ToolBarPanel, this, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL);
        // This flag is set only once the whole UI exists; in the classic layout it is never set,
        // because that path returns earlier.
        m_CreateUIDone = true;
    }

	/**
	   Expands or collapses the image overview panel.
	*/
	public void expandCollapseOverview(){
		System.out.println("##########################XRayModule:expandCollapseOverview");
		int overviewPanMinHeight = this.m_OverviewPanel.getMinimumSize().height;
		Rectangle bounds = this.m_OverviewPanel.getBounds();
		
		//fill bounds with new dimensions
		int overviewPanTopY = 0;
		// The panel is treated as expanded whenever it is taller than its minimum height, so each
		// call toggles between the minimum height and the full module height.
		if (bounds.height > overviewPanMinHeight){
			//collapse
			bounds.height = overviewPanMinHeight;
			// When collapsing, the panel is pinned to the bottom edge. For example, a module 900
			// high and a minimum of 150 give y = 750.
			bounds.y = getHeight() - overviewPanMinHeight;
			
		}else{
			//expand
			//with the new look the panel is not placed below the toolbar panel
			if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
				overviewPanTopY = m_ToolBarPanel.getHeight();
			}

			bounds.y = overviewPanTopY;
			// When expanding with the old look, the panel starts below the toolbar. For example, a
			// module 900 high and a toolbar 40 high give a height of 860.
			bounds.height = this.getHeight() - overviewPanTopY;	
		}		
		
		// Both preferred sizes leave 300 pixels of width. The image frame's main panel gets the
		// height the overview does not use, so the two heights together equal the module height.
		m_OverviewPanel.setPreferredSize(new Dimension(this.getWidth() - 300, bounds.height));
		
		// set preferred size for the main panel in ImageFrame cl.
		// the main panel contains image frame and its side panels.
		
		m_ImageFrame.getMainPanel().setPreferredSize(
					new Dimension(this.getWidth()-300, this.getHeight()-bounds.height));
			
		m_UpperPanel.revalidate();
		
		m_OverviewPanel.revalidate();
		m_OverviewPanel.resize();
		
		// update field "m_StoredHeight"
		m_OverviewPanel.m_StoredHeight = bounds.height;

	}	
	
	/**
	 * hides and disposes the overview popup and its dialog, if they exist
	*/
	public void closeOverviewPopup(){
		if (m_OverviewPopup != null){
			m_OverviewPopup.setVisible(false);
			m_OverviewPopup = null;	
		}

		if (m_OverviewDialog != null){
			m_OverviewDialog.setVisible(false);
			m_OverviewDialog.dispose();
			m_OverviewDialog = null;
		}				
	}
	

	/**
	   setOverviewPopupAlwaysOnTop.
	   Has an effect only after overviewPopup() has created the popup.
	   */
	public void setOverviewPopupAlwaysOnTop(boolean alwaysOnTop){
		if ((m_OverviewPopup != null)&& (m_OverviewDialog != null)) {
			m_OverviewDialog.setAlwaysOnTop(alwaysOnTop);
		}

	}


	public void overviewPopup() {
		Rectangle bounds = this.m_MainFrame.getBounds();
		// An existing popup is reused: only its bounds are recomputed from the current main frame,
		// so the dialog keeps its contents and listeners across calls.
		if (m_OverviewPopup != null) {
			int overPanHeight = m_OverviewPopup.getMinimumSize().height;
			int overViewPping = bounds.height - overPanHeight;
			bounds.height = overPanHeight;
			bounds.y=overViewPping;
			// This dereferences m_OverviewDialog before the null check below, so the popup and the
			// dialog are expected to exist together.
			this.m_OverviewDialog.setBounds(bounds);

			if (this.m_OverviewDialog != null){				
				this.m_OverviewDialog.setVisible(true);
			}
			return;
		}
		
			this.m_OverviewDialog = new JDialog(m_MainFrame, "Imaging Workstation", false);
			JDialog.setDefaultLookAndFeelDecorated(false);
		      Container contentPane = m_OverviewDialog.getContentPane();
		      contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));
		      contentPane.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		      m_OverviewPopup = new ImgOverviewPanel(m_App, m_IntraNavigatorState, this, true, false);
		      m_OverviewDialog.add(m_OverviewPopup);

		      int overPanHeight = m_OverviewPopup.getMinimumSize().height;
		      // The popup is anchored to the bottom of the main frame. For example, a frame 1000
		      // high and a panel minimum height of 180 give y = 820 and height = 180.
		      int overViewPping = bounds.height - overPanHeight;
		      // Set dialog height = height of the Overview panel.
		      // OverviewPanel.getMinimumSize.height = minimum height of the OverviewPanel.
		      bounds.height = overPanHeight;
		      bounds.y=overViewPping;
		      
		      new AbstractAction("Close") {
		        @Override
		        public void actionPerformed(ActionEvent e) {
		          m_OverviewDialog.setVisible(false);
		          m_OverviewPopup = null;
		        }
		      };

		      // Only windowClosed clears m_OverviewPopup, so the next overviewPopup() call builds
		      // a new panel. m_OverviewDialog itself is left set.
		      m_OverviewDialog.addWindowListener(new WindowListener() {
		        public void windowDeactivated(WindowEvent e) {}
		        public void windowActivated(WindowEvent e) {}
		        public void windowDeiconified(WindowEvent e) {}
		        public void windowIconified(WindowEvent e) { }
		        public void windowClosing(WindowEvent e) {}
		        public void windowOpened(WindowEvent e) {   }
		        public void windowClosed(WindowEvent e) {
					    m_OverviewPopup = null;
		        }
		      });
		      
		      // pack() runs before setBounds(), so the computed bounds override the packed size
		      // and the dialog height stays at the panel's minimum height.
		      m_OverviewDialog.pack();
		      m_OverviewDialog.setBounds(bounds);

		      // Images are only pushed into a new popup when they have already been loaded.
		      // Otherwise the popup starts empty.
		      if (m_ImgContext != null && m_ImgContext.imagesLoaded()) {
		        m_OverviewPopup.setImages(m_ImgContext, true);
		      }
		      m_OverviewDialog.setAlwaysOnTop(true);
		      m_OverviewDialog.setVisible(true);

	}

	/** implementation of image load listener interface */
	@Override
	public void notifyImageLoadListeners(){
		notifyImageLoadListeners(m_ImgContext);
	}
	public void notifyImageLoadListeners(ImgContext imgContext){
		// The listeners are iterated over a copy, so a listener may register or remove listeners
		// from inside imagesLoaded without a ConcurrentModificationException on
		// m_ImgLoadListeners.
		LinkedList<IImageLoadListener> listenersCopy = new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		for (Iterator<IImageLoadListener> iter = listenersCopy.iterator(); iter.hasNext();){
		    IImageLoadListener listener = iter.next();
		    listener.imagesLoaded(imgContext);
		}
	}	
	
	/**
	 * return TRUE if Didapi is enabled in the local settings and available
	 * 
	 * Note that in Viewer this is never true
	 */
	public boolean isDidapiAvailable() {
		boolean ret = false;
		// All three checks must pass: local setting 34 equals 1, this is not the viewer module,
		// and the static wrapper has been set.
		if (CLocalSettings.getIntVal(34) == 1) {
			ret = true;
		}
		if (this instanceof XRayViewerModule)
			ret = false;			// no Didapi in viewer
		if (m_DidapiWrapper == null)
			ret = false;
		return ret;
	}	
	
	/**
	 * Reprocesses an image file through Didapi and logs a failure.
	 * @param inFileName - file to reprocess
	 * @param outFileName - file to write
	 * @param processParams is a collection of flags which tells what operations to perform
	 * 
	 * returns 1 on success, else some error code
	 */
	public int applyImageReprocessing(String inFileName, String outFileName,
			short processParams) {
		// This assumes m_DidapiWrapper is non-null. Callers are expected to check
		// isDidapiAvailable() first.
		short res = m_DidapiWrapper.ReprocessImage(inFileName, outFileName,
				processParams);
		if ((int) res != 1)
			RxLogWriter.writeLogMsg("Image reprocessing for file "+inFileName+" failed with errorcode: "+res);
		return (int) res;
	}


	/**
	 * calls DidapiTools functions to fill a list of ImageParam objects
	 */
	public LinkedList<ImageParam> getParamsFromDidapi() {
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}	
	
	public void registerImageLoadListener(IImageLoadListener listener) {
	    m_ImgLoadListeners.add(listener);
	}
	public void removeImageLoadListener(IImageLoadListener listener) {
		m_ImgLoadListeners.remove(listener);
	}

	/**
	 * calls refreshImageList and then selectModule.
	 */
	public void refreshImageListAndChangeModule() {
		refreshImageList(false);
		m_App.selectModule(this, true);
	}


	/** 
	 * Reset current image layout and start reloading images.
	 * @param saveChangedToDB   if true, the patient's image list is cleared first
	 */ 
	public void refreshImageList(boolean saveChangedToDB) {
		m_ImageFrame.resetLayout(2);
		// Clearing the patient's image list makes the loader fetch the list again instead of
		// reusing a cached one.
		if (saveChangedToDB && m_CPatient != null)
			m_CPatient.setImageList(null);

		startImageLoader(true);
	}


	/** reloads the patient's images in the current thread */
	public void refreshImageListInCurrentThread(boolean fullQuality,
			boolean hideToolBar) {

		if (hideToolBar)
			m_ToolBarPanel.setVisible(false);

		// A missing patient returns after the toolbar may already have been hidden.
		if (m_CPatient == null)
			return;

		m_CPatient.setImageList(null);

		ImageLoaderSimpleClass loader = new ImageLoaderSimpleClass(m_CPatient,
				true, fullQuality);
		loader.refreshImages();
	}	


	/**
	 * get image in full quality if it is not there even if in thumb nail mode
	 * return TRUE if success
	 */
	public boolean getFullSizedImage(CDecodedImage origCDImage) {
		
		CImage cimg = origCDImage.getCImage();
		// Only non-archived thumbnails are fetched. Full-quality or archived images return true
		// straight away without any server call.
		if (cimg.isThumbnail() && (cimg.isArchived() == false)) {

			System.nanoTime();
			// The current display image is kept as the thumbnail before the full image replaces
			// it.
			origCDImage.setImageThumbnail(origCDImage.getDisplayImage(true));

			CImage img = null;
			try {
				System.nanoTime();
				// Every failure on the fetch, decode and regenerate steps is logged, shown in a
				// dialog and returns false. A failure at decode or regenerate can leave the image
				// partly updated.
				img = m_ImagingProxy.getCImage(cimg.getImageInfo(), true, false);
			} catch (Throwable e) {
				String s = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimg
						.getImageID() + "\n\n" + e;
				RxLogWriter.writeLogMsg(s, true);
				JOptionPane.showMessageDialog(m_MainFrame, s, RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			System.nanoTime();
			CDecodedImage iToDecode = new CDecodedImage(img);
			try {
				System.nanoTime();
				iToDecode.decode(true);
			} catch (Throwable e) {
				String s = ResImg.E_DECODE_IMAGE + " image id: " + cimg
						.getImageID() + "\n\n" + e;
				RxLogWriter.writeLogMsg(s, true);
				JOptionPane.showMessageDialog(m_MainFrame, s, RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			System.nanoTime();

			cimg.updateContents(img);
			origCDImage.setImage(iToDecode.getOrigImage());
	
			// The thumbnail flag is cleared before regenerateImage(), so a later call will not
			// fetch again even if regeneration fails.
			cimg.setIsThumbnail(false);
			try {
				System.out.println("XRayModule:getFullSizedImage:calling regenerateImage()");
				origCDImage.regenerateImage();
			}catch (Throwable e) {
				String s = ResImg.E_REGENERATE_IMAGE + " image id: " + origCDImage
						.getImageID() + "\n\n" + e;
				RxLogWriter.writeLogMsg(s, true);
				JOptionPane.showMessageDialog(m_MainFrame, s, RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			m_OverviewPanel.m_Resize = true;
			m_OverviewPanel.repaint();
			
			// The dental record's overview is only refreshed when the module or feature licensed
			// as 25 is absent. It may be either overview panel type.
			if (m_DentalRecordServices != null && ! m_App.isModuleOrFeatureLicensed(25)){
				DentalRecord dr = (DentalRecord)m_DentalRecordServices.getDentalRecord();
				if (dr != null){
					Object overPan =  dr.getDRImaginServices().getOverview();
					if (overPan instanceof ImgOverviewPanel){
						 ImgOverviewPanel tempOVPan = (ImgOverviewPanel) overPan;
						 if (tempOVPan != null){
							 tempOVPan.m_Resize = true;
							 tempOVPan.repaint();
						 }
					}
					if (overPan instanceof ImgOverviewPanel2){
						 ImgOverviewPanel2 tempOVPan = (ImgOverviewPanel2) overPan;
						 if (tempOVPan != null){
							 tempOVPan.m_Resize = true;
							 tempOVPan.repaint();
						 }
					}					
				}
			}
		}
		return true;
	}

	/**
	 * add image by image id to current view set
	 */
	public void addImageToView(int imageID, boolean foreceSMPPanoTo2DPlanes ) {
		// m_ImgContext is created lazily from the current patient. If there is no patient, the
		// call does nothing.
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
	        CDecodedImage cdimg = m_ImgContext.findImage(imageID);
			if (cdimg != null) {
				if (foreceSMPPanoTo2DPlanes){
					m_ImageFrame.closeAll();
				}
				// Archived images are not opened directly; the user is asked to retrieve them
				// instead.
				if (cdimg.isArchived()) {
					askForImageRetrieval(cdimg, true);
				} else {
					
					addImageToFrame(cdimg);
					selectionChanged();
				}
			}
		}
	}


	/**	 
	 * add imagestack by stack id to current view set.
	 */
	public void addImageToView(String checkSum, boolean closeAll ) {
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
			ArrayList<CDecodedImage> cdimageStack = m_ImgContext.findSmartpanStack(checkSum);
			if (cdimageStack != null) {	
				if (closeAll){
					m_ImageFrame.closeAll();
				}
				addImageToFrame(cdimageStack);
				selectionChanged();
			}else{
				System.out.println("Could not find stack for uid : "+checkSum);
			}
		}
	}


	/**
	 * this calls m_ImageFrame.isImageOpen(cimage, null).
	 */
	public boolean isImageOpen(CDecodedImage cImg) {
		return m_ImageFrame.isImageOpen(cImg, null);
	}


	/** same as setSelectedWithImage(cdimage, true) */   
	public void setSelectedWithImage(CDecodedImage cdimage) {
		setSelectedWithImage(cdimage, true);
	}
	
	/**
	 * set selected image for current view set.
	 * 
	 * If image is archived then ask for retrieving it from the archive.
	 * If tabToXRay is set, this module is selected. 	 */
	public void setSelectedWithImage(CDecodedImage cdimage,
			boolean tabToXRay) {
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}

		// If the user declines retrieval of an archived image, the module tab is not switched even
		// when tabToXRay is true.
		if (cdimage.getCImage().isArchived()) {
			if (!askForImageRetrieval(cdimage, true))
				tabToXRay = false;
		} else {
			if (m_ImgContext != null) {
				// An image that is not yet in the context is added and the list re-sorted, so the
				// overview shows it before it opens in the frame.
				if (m_ImgContext.findImage(cdimage.getImageInfo().getImageID()) == null) {
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				m_ImageFrame.closeAll();
				addImageToFrame(cdimage);
			}
		}
		if (tabToXRay)
			m_App.selectModule(this, true);

		selectionChanged();
	}


	/**
	 * change the browsing mode of the image overview panel
	 * @param mode image overview panel mode
	 */
	public void setBrowserMode(int mode) {
		m_OverviewPanel.setBrowserMode(mode);
	}

	
	/**
	 * View the image list in full quality mode.
	 * @param imageList images to add
	 */
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> imageList) {
		if (imageList == null){
			m_App.selectModule(this, true);
			return;
		}
		// Archived entries are dropped first, so only images that are not archived are loaded at
		// full size and opened.
		LinkedList<CDecodedImage> realImages = ArchiveTools.removeArchivedImages(imageList);
		
		m_ImageFrame.closeAll();
		prepareImageView();
		
		for (Iterator<CDecodedImage> iterImage = realImages.iterator(); iterImage.hasNext();) {
			CDecodedImage cdimage = iterImage.next();
			
			if (m_ImgContext == null && m_CPatient != null) {
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null) {
				if (m_ImgContext.findImage(cdimage.getImageInfo().getImageID()) == null) {
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// An image whose full-size load fails is still kept in the context and the
				// overview, but it is not opened in the frame.
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			}
		}
		
		m_App.selectModule(this, true);
		selectionChanged();
		
		// Preparing the view and showing the overview are deferred to the event queue, so they run
		// after the module switch and the selection change have been processed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});

	}

	
	/**
	 * View the image STACK in full quality mode.
	 * @param imageList cdimage stack to add
	 */
	 
	public void setSelectedWithCDImageStack(LinkedList<CDecodedImage> imageList) {

	    ReslicerSliceComparator slicec = new  ReslicerSliceComparator();

		if (imageList == null){
			m_App.selectModule(this, true);
			return;
		}
		LinkedList<CDecodedImage> realImages_tmp = ArchiveTools.removeArchivedImages(imageList);
		// Stack slices are ordered with ReslicerSliceComparator before being added, so the frame
		// receives them in that order.
		Collections.sort(realImages_tmp, slicec);
		ArrayList<CDecodedImage> realImages = new ArrayList<CDecodedImage>(realImages_tmp);

		m_ImageFrame.closeAll();
			
			
		// Unlike the other entry points, m_ImgContext is not created here, so it must already
		// exist.
		m_ImgContext.addImages(realImages);
		setOverviewImages(false);
		
		addImageToFrame(realImages);
		
		m_App.selectModule(this, true);
		selectionChanged();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}

	
	/**
	 * Insert image items to current view set.
	 * @param imageList images to add
	 */
	public void insertCDImages(LinkedList<CDecodedImage> imageList, boolean closeAllImages) {

		LinkedList<CDecodedImage> realImages = ArchiveTools.removeArchivedImages(imageList);
		
		if (closeAllImages){
			m_ImageFrame.closeAll();
		}
		// The overview is shown before the images are inserted. It is shown again on the event
		// queue after all insertions are done.
		m_ButtonShowOverview.setSelected(true);
		prepareOverview();
		onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
		
		for (Iterator<CDecodedImage> iterImage = realImages.iterator(); iterImage.hasNext();) {
			CDecodedImage cdimage = iterImage.next();
			
			if (m_ImgContext == null && m_CPatient != null) {
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null) {
				if (m_ImgContext.findImage(cdimage.getImageInfo().getImageID()) == null) {
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			} 
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	
	}
	
	
	/**
	 * Opens the print editor for the given images.
	 * @param cdImgList images to print
	 */
	public void printCDImages(final LinkedList<CDecodedImage> cdImgList, final boolean dicom) {
		// The print editor is opened on the event queue. The list and the flag are final so that
		// the Runnable can capture them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(),
		                 m_ClientWorkstation, m_BaseProxy, m_ImagingProxy, 
		                 m_DentalRecordServices, 
		                 m_CLocalSettings, 
		                 dicom, m_App, m_IntraNavigatorState,
		                 m_ImgContext, m_ImageFrame, XRayModule.this, m_CPatient, m_CUser, cdImgList,m_ImageFrame.getSTLSplitter())
		                 .setVisible(true);
			}
		});
	}

    /** Listener for image retrieve from LTA. */
    private class LTARetrieveListener implements IImageLoadListener {
        private LinkedList<ImageInfo> m_imageList;

        public LTARetrieveListener(LinkedList<ImageInfo> imageList) {
            m_imageList = imageList;
        }

        @Override
        public void imagesLoaded(ImgContext context) {
            // Images missing from the loaded context are logged and skipped, so a partly failed
            // retrieve still opens the rest.
            for (ImageInfo imgi : m_imageList) {
                CDecodedImage cImage = context.findImage(imgi.getImageID());
                if (cImage == null) {
                    System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + imgi.getImageID());
                    continue;
                }
                // Only add if NOT in LTA
                if (cImage.getCImage().isArchived() == false) {
                    addImageToFrame(cImage);
                }
            }
            // Removal happens inside the callback, so the listener sees exactly one load.
            removeImageLoadListener(this);
        }
    }

    @Override
    public void setSelectedWithImages(LinkedList<ImageInfo> images) {
        if (m_ImgContext == null) {
            // The loader is bound to the patient active at this moment; a later patient change
            // does not rebuild it here.
            m_ImgContext = new ImgLoader(m_CPatient);
            this.registerImageLoadListener(new IImageLoadListener() {
                @Override
                public void imagesLoaded(ImgContext context) {
                    // Everything open is closed first, so the frame ends up holding only the
                    // requested images.
                    m_ImageFrame.closeAll();
                    ArrayList<CDecodedImage> cImages = new ArrayList<CDecodedImage>();
                    boolean stack = false;
                    ArrayList collection;
                    for (ImageInfo imgi : images) {
                        CDecodedImage cImage = context.findImage(imgi.getImageID());
                        if (cImage == null) {
                            System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + imgi.getImageID());
                            continue;
                        }
                        // Only add if still NOT in LTA
                        if (cImage.getCImage().isArchived() == false) {
                            // One SmartPan or reslice image is enough to ask the stack question;
                            // the flag is never cleared inside the loop.
                            if (!stack && (cImage.getCImage().isSmartPanImage() || cImage.getCImage().isResliceStackImage()))
                                stack = true;
                            cImages.add(cImage);
                        }
                    }
                    if (stack) {
                        // ASK IF OPEN AS STACK
                        int decision = JOptionPane.showConfirmDialog(null, ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN,
                                JOptionPane.YES_NO_OPTION);
                        // Only an explicit No cancels stacking; closing the dialog keeps stack
                        // mode on.
                        if (decision == JOptionPane.NO_OPTION)
                            stack = false;
                    }
                    if (stack) {
                        collection = new ArrayList<>();
                        // Fills collection with single images and grouped stacks; singles open as
                        // one frame each and each group opens as one frame.
                        ImgOverviewPanel2.stackSmartPanAndReslicerImages(cImages, collection);
                        for (Object obj : collection) {
                            if (obj instanceof CDecodedImage) {
                                CDecodedImage cImage = (CDecodedImage) obj;
                                addImageToFrame(cImage);
                            } else if (obj instanceof Collection) {
                                ArrayList cImageStack = (ArrayList) obj;
                                addImageToFrame(cImageStack);
                            }
                        }
                    } else {
                        for (CDecodedImage cImage : cImages)
                            addImageToFrame(cImage);
                    }
                }
            });
        } else {
            ArrayList<CDecodedImage> cImages = new ArrayList<CDecodedImage>();
            boolean stack = false;
            for (ImageInfo imgi : images) {
                CDecodedImage cImage = m_ImgContext.findImage(imgi.getImageID());
                if (cImage == null) {
                    System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + imgi.getImageID());
                    continue;
                }
                // Only add if still NOT in LTA
                if (cImage.getCImage().isArchived() == false) {
                    if (!stack && (cImage.getCImage().isSmartPanImage() || cImage.getCImage().isResliceStackImage()))
                        stack = true;
                    cImages.add(cImage);
                }
            }
            if (stack) {

                // Same question as the deferred branch, but parented to this panel.
                int decision = JOptionPane.showConfirmDialog(this, ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN,
                        JOptionPane.YES_NO_OPTION);
                if (decision == JOptionPane.NO_OPTION)
                    stack = false;
            }
            if (stack) {
                ArrayList collection = new ArrayList<>();
                ImgOverviewPanel2.stackSmartPanAndReslicerImages(cImages, collection);
                for (Object obj : collection) {
                    if (obj instanceof CDecodedImage) {
                        CDecodedImage cImage = (CDecodedImage) obj;
                        addImageToFrame(cImage);
                    } else if (obj instanceof Collection) {
                        ArrayList cImageStack = (ArrayList) obj;
                        addImageToFrame(cImageStack);
                    }
                }
            } else {
                for (CDecodedImage cImage : cImages)
                    addImageToFrame(cImage);
            }
        }

        // Show main tab
        m_App.selectModule(this, true);
        // show overview
        selectionChanged();
        // Deferred to the event thread so view preparation and overview selection run after the
        // module switch and selection change above have been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                prepareImageView();
                m_ButtonShowOverview.setSelected(true);
                // A synthetic event is passed to the handler because setSelected alone does not
                // fire the button's action listeners.
                onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
            }
        });
    }

    @Override
    public void closeAllImages() {
        // In the new look the main panel is shown again and the fullscreen panel hidden before
        // frames are closed.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            panelmain.setVisible(true);
            fullscreenmain.setVisible(false);
        }
        m_ImageFrame.closeAll();
        m_OverviewPanel.clearSelection();
    }

    /**
     * Get the printer AE title.
     *
     * @return AE title or <code>null</code> if none found.
     */
    @Override
    public CDicomAe getPrinterAE(Component p) {
        // m_PrinterAE:
        // - caching enabled
        // - cached as a clone
        if (m_PrinterAE == null) {
            m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, p, 171, ResImg.L_DICOM_PRINT);
            if (m_PrinterAE != null)
                m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);
        }
        return m_PrinterAE;
    }

    /**
     * Get the storage AE title.
     *
     * @return AE title or <code>null</code> if none found.
     */
    @Override
    public CDicomAe getStorageAE(Component p) {
        // Unlike the printer AE this is looked up on every call; the field only keeps the last
        // result.
        m_StorageAE = DbTools.getDicomAE(m_ImagingProxy, p, 170, ResImg.L_DICOM_STORAGE);
        return m_StorageAE;
    }

    /**
     * Request CImagingPlan from a template. NOT SAVED.
     *
     * @param p
     *        Parent frame.
     * @return requested CImagingPlan
     */
    @Override
    public CImagingPlan requestTemplate(Frame p, Component component) {
        StudySelectionDlg studySelectionDlg = new StudySelectionDlg(p, "Select Template for Imaging Plan", true, false);
        if (component != null) {
            studySelectionDlg.setLocationRelativeTo(component);
        }
        if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true) == false)
            return null;

        studySelectionDlg.setVisible(true);
        if (studySelectionDlg.getReturnValue() != RxDialog.IDOK)
            return null;

        CStudy cStudy = studySelectionDlg.getSelectedStudy();
        if (cStudy == null)
            return null;
        CTemplate cTemplate = cStudy.getCTemplate();
        // Create ImagingPlan
        ImagingPlan plan = new ImagingPlan();
        plan.setTemplateID(cTemplate.getTemplateID());

        LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
        boolean selectionTemplate = cTemplate.isSelection();
        // Create plan images for this template
        LinkedList<CTemplateImage> templateImages = cTemplate.getCTemplateImages();
        if (templateImages == null)
            return null;
        for (CTemplateImage cti : templateImages) {
            // For a selection template only the images marked as selected become plan images; for
            // any other template every image is used.
            if (selectionTemplate && cti.isSelected() == false) {
                // Ignore. It has not been selected among those used to create the selection template
                continue;
            }

            PlanImage pi = new PlanImage();
            pi.setTemplateImageID(cti.getTemplateImageID());
            pi.setToothMask(cti.getToothMask());
            pi.setImageType(cti.getImageType());
            planImages.add(pi);
        }
        return new CImagingPlan(plan, planImages);
    }

    /**
     * Saves new plan into database.
     *
     * @param p
     *        Parent frame.
     * @param cImagingPlan
     *        the plan with a not yet insert ID
     * @return the new inserted imaging plan including new ID,
     * <code>null</code> if insert failed
     */
    @Override
    public CImagingPlan insertImagingPlan(Frame p, CImagingPlan cImagingPlan) {
        try {
            return m_ImagingProxy.insertCImagingPlan(cImagingPlan);
        } catch (Throwable ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(p, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Saves new data of plan into database.
     *
     * @param p
     *        Parent frame.
     * @param oldCImagingPlan
     *        old CImagingPlan
     * @param newCImagingPlan
     *        the plan with all data
     * @return the new saved imaging plan,
     * <code>null</code> if error
     */
    @Override
    public CImagingPlan updateImagingPlan(Frame p, CImagingPlan oldCImagingPlan, CImagingPlan newCImagingPlan) {
        try {
            ImagingPlan plan = newCImagingPlan.getPlan();
            // A zero expiry date is replaced with today's date before saving; note this changes
            // the caller's plan object.
            if (plan.getExpiryDate() == 0)
                plan.setExpiryDate(RxTimeTools.getDateInt());
            return m_ImagingProxy.updateCImagingPlan(oldCImagingPlan, newCImagingPlan);
        } catch (Throwable ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(p, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Select all imaging plans complying with the argument plan.
     *
     * @param p
     *        Parent frame.
     * @param plan
     *        argument plan, e.g. having patient ID to get all plans of a patient
     * @return list of plans or <code>null</code> if error
     */
    @Override
    public LinkedList<CImagingPlan> selectImagingPlans(Frame p, ImagingPlan plan) {
        // Stays null when the query throws, after the error dialog has been shown.
        LinkedList<CImagingPlan> cImagingPlans = null;
        try {
            cImagingPlans = m_ImagingProxy.selectCImagingPlans(plan, false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(p, ResImg.E_GET_IMAGING_PLANS + "\n" + ex.getMessage(), RxText.T_ERR_DB,
                    JOptionPane.ERROR_MESSAGE);
        }
        return cImagingPlans;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Gets the current group of studies.
     *
     * @return list of studies or <code>null</code> if no image context
     */
    @Override
    public ArrayList<CStudy> getStudies() {
        // These lookups return null, "" or 0 until an image context exists, and the name and count
        // lookups do the same for template IDs of zero or below.
        if (m_ImgContext == null)
            return null;
        return m_ImgContext.getCStudies();
    }

    public String getTemplateName(int templateId) {
        if (m_ImgContext == null || templateId <= 0)
            return "";
        return m_ImgContext.getTemplateName(templateId, m_ImagingProxy);
    }

    public int getTemplateImageCount(int templateId) {
        if (m_ImgContext == null || templateId <= 0)
            return 0;
        return m_ImgContext.getTemplateImageCount(templateId, m_ImagingProxy);
    }

    /**
     * Finds the study for a CImagingPlan and shows it.
     *
     * @param p
     *        Parent component.
     * @param cImagingPlan
     *        The CImagingPlan to view
     */
    @Override
    public void viewStudyForImagingPlan(Component p, CImagingPlan cImagingPlan) {
        CStudy cStudy = getStudyForImagingPlan(cImagingPlan);
        if (cStudy != null) {
            StudyPreviewDlg dlg = new StudyPreviewDlg(m_MainFrame, p, "Study Preview", cStudy);
            dlg.setVisible(true);
        } else {
            System.out.println("No study found for the imaging plan");
        }
    }

    /**
     * Check permission to export images and if denied, ask for approval and verify it.
     */
    public boolean authorizedForExport() {
        // Without the permission, a second login must come from a user who holds it; a cancelled
        // login (null) counts as denial. Setting 7 equal to 1 turns off switching users in that
        // dialog and setting 12 above 0 makes the login optional. The same pattern repeats for
        // import and delete.
        if (m_CUser.hasPermission(CUser.PERM_EXPORT_IMAGE) == false) {
            // Export not permitted for current user
            boolean enableUserSwitch = true;
            if (RxSettings.getGN(7, -1) == 1)
                enableUserSwitch = false;

            boolean optionalLogin = RxSettings.getGN(12, 0) > 0;
            CUser approvalUser = (new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, enableUserSwitch,
                    ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, optionalLogin)).getApproval(this);
            if (approvalUser == null || approvalUser.hasPermission(CUser.PERM_EXPORT_IMAGE) == false) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT,
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Check permission to import images and if denied, ask for approval and verify it.
     */
    @Override
    public boolean authorizedForImport() {
        if (m_CUser.hasPermission(CUser.PERM_IMPORT_IMAGE) == false) {
            // Import not permitted for current user
            boolean enableUserSwitch = true;
            if (RxSettings.getGN(7, -1) == 1)
                enableUserSwitch = false;
            boolean optionalLogin = RxSettings.getGN(12, 0) > 0;
            CUser approvalUser = (new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, enableUserSwitch,
                    ResImg.L_APPROVAL_FOR_IMPORT, RxText.T_ERR_APPROVAL, true, optionalLogin)).getApproval(this);
            if (approvalUser == null || approvalUser.hasPermission(CUser.PERM_IMPORT_IMAGE) == false) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT,
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Check permission to delete images and if denied, ask for approval and verify it.
     */
    @Override
    public boolean authorizedForDelete(Component p) {
        if (m_CUser.hasPermission(CUser.PERM_DELETE_IMAGE) == false) {
            // Delete not permitted for current user
            boolean enableUserSwitch = true;
            if (RxSettings.getGN(7, -1) == 1)
                enableUserSwitch = false;
            boolean optionalLogin = RxSettings.getGN(12, 0) > 0;
            LoginDialog logindialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, enableUserSwitch,
                    ResImg.L_APPROVAL_FOR_DELETE_IMAGE, RxText.T_ERR_APPROVAL, true, optionalLogin);
            // Unlike export and import, the delete dialog is placed over the given component and
            // takes it as parent.
            logindialog.setLocationRelativeTo(p);
            CUser approvalUser = logindialog.getApproval(p);
            if (approvalUser == null || approvalUser.hasPermission(CUser.PERM_DELETE_IMAGE) == false) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE, RxText.L_DELETE,
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Import a file.
     *
     * @param title
     *        Title for image parameter dialog.
     * @param file
     *        File.
     * @param allowDeny
     *        If true the file can also be rejected using a button in the parameter dialog.
     * @param defaultParams
     *        Default parameters for the image.
     * @param requireImage
     *        true=show the parameter dialog only if it holds an image.
     * @param index
     *        Index in file (=0 for one image per file, >=1 if a file contains a sequence of images).
     * @param scale
     *        Positive image scale (0.0 if not used).
     * @param showDialog
     *        true=Show parameter dialog (user input), <br>
     *        false=Don't show dialog, accept proposed settings.
     * @param useMpps
     *        true=send DICOM MPPS messages if enabled in the settings.
     * @return save status of the parameter dialog
     */
    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            LinkedList<ImageParam> importedImageInfo) {
        // The overloads fill in defaults: no TWAIN source, add the image to the frame when no
        // dialog is shown, and no auto-close.
        return importImage(title, file, allowDeny, defaultParams, requireImage, index, info, scale, showDialog,
                noTabMpps, useMpps, importedImageInfo, null);
    }

    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            LinkedList<ImageParam> importedImageInfo, TwainSource defaultTwainSource) {
        return importImage(title, file, allowDeny, defaultParams, requireImage, index, info, scale, showDialog,
                noTabMpps, useMpps, true, importedImageInfo, defaultTwainSource);
    }

    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            boolean addIfImgLoaded, LinkedList<ImageParam> importedImageInfo, TwainSource defaultTwainSource) {
        return importImage(title, file, allowDeny, defaultParams, requireImage, index, info, scale, showDialog,
                noTabMpps, useMpps, addIfImgLoaded, importedImageInfo, defaultTwainSource, false);
    }

    /**
     *
     * @param title
     *        Title for image parameter dialog.
     * @param file
     *        File.
     * @param allowDeny
     *        If true the file can also be rejected using a button in the parameter dialog.
     * @param defaultParams
     *        Default parameters for the image.
     * @param requireImage
     *        true=show the parameter dialog only if it holds an image.
     * @param index
     *        Index in file (=0 for one image per file, >=1 if a file contains a sequence of images).
     * @param scale
     *        Positive image scale (0.0 if not used).
     * @param showDialog
     *        true=Show parameter dialog (user input), <br>
     *        false=Don't show dialog, accept proposed settings.
     * @param useMpps
     *        true=send DICOM MPPS messages if enabled in the settings.
     * @param addIfImgLoaded
     *        true=addImageToFrame (when no dialog is shown)
     *        false=leave to caller to addImageToFrame
     * @param defaultTwainSource
     *        default source
     * @return save status of the parameter dialog
     */
    public boolean importImage(String title, File file, boolean allowDeny, ImageInfo defaultParams, boolean requireImage,
            int index, String info, double scale, boolean showDialog, boolean noTabMpps, boolean useMpps,
            boolean addIfImgLoaded, LinkedList<ImageParam> importedImageInfo, TwainSource defaultTwainSource,
            boolean autoClose) {
        // Stays -2 without a TWAIN source, or is read from that source's setting 9 with -1 as its
        // default.
        int sourceDevice = -2;
        if (defaultTwainSource != null) {
            sourceDevice = defaultTwainSource.getIntSetting(9, -1);
        }
        int deviceID = 0;
        // Device ID 0 is passed when no client workstation is cached.
        if (m_ClientWorkstation != null) {
            deviceID = m_ClientWorkstation.getDeviceID();
        }
        ImageParamDlg dlg_ImageParam = new ImageParamDlg(m_MainFrame, title, file, allowDeny, m_ImagingProxy,
                m_CPatient, m_CUser, deviceID, requireImage, false, index, info, scale, m_WorklistEntry,
                noTabMpps, importedImageInfo, sourceDevice, autoClose);

        /** MPPS enabled */
        boolean mppsEnabled = false;
        // Never assigned in this method, so the series and MPPS messages always carry no study.
        CStudy cStudy = null;
        /** AE title for MPPS messages */
        CDicomAe mppsAE = null;
        /** thread sending MPPS messages */
        MppsSenderThread mppsSenderThread = null;
        /** CSeries for image import. */
        CSeries cSeries = null;
        /** PerformedProcedureStep object. */
        PerformedProcedureStep pps = null;

        // -------------------------------------------------------------------------------
        // DICOM MPPS if enabled and worklist entries are given
        if (useMpps) {
            int mppsInt = RxSettings.getGN(192, 0);
            mppsEnabled = (mppsInt == 1);
        }
        // MPPS is dropped when no worklist entry is set, because the messages are tied to that
        // entry.
        if (m_WorklistEntry == null && mppsEnabled) {
            System.out.println("DICOM Mpps enabled, but no worklist set. Worlist/MPPS server not running? "
                    + "NOT sending MPSS messages\r\n");
            mppsEnabled = false;
        }

        if (mppsEnabled) {
            System.out.println("Sending DICOM MPPS messages");
            mppsAE = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
        }

        // Creates one series for this import with series number 10, a UID generated from the
        // patient's person ID and the current date and time. The modality starts as CR and is
        // reset after the import.
        if (mppsEnabled && m_WorklistEntry != null) {
            // Start series for MPPS
            Series series = new Series();
            series.setSeriesNumber(10);
            if (cStudy != null)
                series.setStudyID(cStudy.getStudy().getStudyID());
            series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
            int studyDate = RxTimeTools.getDateInt();
            int studyTime = RxTimeTools.getTimeInt();
            series.setSeriesDate(studyDate);
            series.setSeriesTime(studyTime);
            series.setModality("CR");
            cSeries = new CSeries(series);

            // send N-CREATE
            RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
            pps = new PerformedProcedureStep();
            // Start a thread for sending N-CREATE MPPS message
            if (mppsSenderThread != null)
                mppsSenderThread.interruptThread(); // stop old thread
            // the workstation device ID is passed as serial number
            int serialNumber = m_ClientWorkstation.getDeviceID();
            try {
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, pps, m_CPatient, m_WorklistEntry, cStudy,
                        cSeries, serialNumber, mppsAE, m_CLocalSettings);
                mppsSenderThread.startThread();
            } catch (Exception e) {
                System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
            }
        }
        // -------------------------------------------------------------------------------

        // Add and insert into DB
        boolean doReturn = true;
        if (showDialog) {
            // Show the dialog unless an image is required but missing
            if (requireImage == false || dlg_ImageParam.getImage() != null) {
                dlg_ImageParam.setVisible(true);
            }

            // IDOK means the dialog was confirmed; any other value adds nothing, and
            // doReturn keeps its initial true.
            if (dlg_ImageParam.getReturnValue() == RxDialog.IDOK) {
                // Insert into DB
                CDecodedImage addedImage = dlg_ImageParam.getImage();
                doReturn = dlg_ImageParam.getSaveStatus();

                if (addedImage != null) {
                    // Update image list (add the new CDecodedImage to list)
                    m_ImgContext.addImage(addedImage);
                    m_ImgContext.sortData();
                    addImageToFrame(addedImage);
                    revalidate();

                    // MPPS N-Create:
                    if (mppsEnabled) {
                        int imgType = addedImage.getImageType();
                        // Image type 2 maps to DX, type 1 to PX, and any other type to IO; the
                        // last image added sets the series modality.
                        String modality = "IO";
                        if (imgType == CImage.TYPE_CEPH) {
                            modality = "DX";
                        } else if (imgType == CImage.TYPE_PAN) {
                            modality = "PX";
                        }
                        if (cSeries != null) {
                            cSeries.getSeries().setModality(modality);
                            cSeries.addImage(addedImage);
                        }
                    }
                }
            }
        } else {
            // immediately accept proposed settings
            dlg_ImageParam.onOK();
            doReturn = dlg_ImageParam.getSaveStatus();
            CDecodedImage addedImage = dlg_ImageParam.getImage();

            if (addedImage != null) {
                // Update image list (add the new CDecodedImage to list)
                m_ImgContext.addImage(addedImage);
                m_ImgContext.sortData();
                // When false, the caller must add the image to the frame itself.
                if (addIfImgLoaded) {
                    addImageToFrame(addedImage);
                    revalidate();
                }

                // MPPS N-Create:
                if (mppsEnabled) {
                    int imgType = addedImage.getImageType();
                    String modality = "IO";
                    if (imgType == CImage.TYPE_CEPH) {
                        modality = "DX";
                    } else if (imgType == CImage.TYPE_PAN) {
                        modality = "PX";
                    }
                    if (cSeries != null) {
                        cSeries.getSeries().setModality(modality);
                        cSeries.addImage(addedImage);
                    }
                }
            }
        }

        // -------------------------------------------------------------------------------
        // MPPS N-SET if enabled
        if (mppsEnabled && m_WorklistEntry != null) {
            // check if we had a problem sending the N_CREATE:
            mppsSenderThread.getCreateOK();
            boolean createMppsOK = true;
            // Interrupt the MPPS sender thread
            if (mppsSenderThread != null) {
                boolean statusOK = mppsSenderThread.getCreateOK();
                if (statusOK == false)
                    createMppsOK = false;
                mppsSenderThread.interruptThread();
            }

            // Stays null, so N-SET is sent with no status value.
            String mppsStatus = null;

            // N-SET is skipped when N-CREATE did not succeed, so it is never sent for a step that
            // was not created.
            if (createMppsOK) // only send MPPS NSET, if successful N_CREATE
                new MppsSenderThread(DcmMppsScu.N_SET, mppsStatus, pps, m_CPatient, m_WorklistEntry, cStudy, cSeries,
                        m_ClientWorkstation.getDeviceID(), mppsAE, m_CLocalSettings).startThread();
        }
        // -------------------------------------------------------------------------------

        return doReturn;
    }

    /**
     * Asks whether to retrieve an archived image. After a successful retrieve it reopens the
     * currently open images, and the given image if addSelectedImages is set, through a one-shot
     * listener once the list is refreshed. It returns true only if the retrieve reported more than
     * zero images.
     */
    private boolean askForImageRetrieval(final CDecodedImage cImage, boolean addSelectedImages) {
        /** Image could be retrieved. */
        boolean doRet = false;
        final CImage cImg = cImage.getCImage();
        if (cImg == null)
            return doRet;

        final String iid;
        String imageId = "unknown";
        // Attribute 131 provides the ID shown to the user; "unknown" is shown when it is missing.
        ImageAttrib ia = cImg.getAttrib(CImage.AT_LTA_ID);
        if (ia != null) {
            iid = Integer.toString(ia.getIntValue());
            imageId = iid;
        }

        int yesNoAnswer = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                ResImg.L_IMAGE_ARHIVED_INTO + " ID " + imageId + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA,
                JOptionPane.YES_NO_OPTION);
        if (yesNoAnswer == JOptionPane.YES_OPTION) {
            // Retrieve image
            LinkedList<CDecodedImage> list = new LinkedList<>();
            list.add(cImage);
            int ret = retrieveImages(list);
            if (ret > 0) {
                doRet = true;
                LinkedList<ImageInfo> retImgInfos = new LinkedList<ImageInfo>();
                if (addSelectedImages)
                    retImgInfos.add(cImage.getImageInfo());
                // add currently opened images
                LinkedList<CDecodedImage> currentFrames = m_ImageFrame.getImageList();
                if (currentFrames != null) {
                    for (CDecodedImage img : currentFrames) {
                        retImgInfos.add(img.getImageInfo());
                    }
                }
                // Registered before the refresh so the listener sees the reload that the refresh
                // starts.
                registerImageLoadListener(new LTARetrieveListener(retImgInfos));
                refreshImageList(false);
            }

        }
        return doRet;
    }

	/**
	 * Call back method that is executed when the selection has changed.
	 */
	@Override
	public void selectionChanged() {
		m_OverviewPanel.selectionChanged();
	}

	@Override
	public boolean askForImageRetrieval(CDecodedImage decodedImage) {
		return askForImageRetrieval(decodedImage, false);
	}

	@Override
	public void imageRightClicked(Object mouseSrc, int x, int y) {
		// do nothing here
	}

	@Override
	public void prepareImageDblClicked(Object obj) {

		// retrieve the full sized images first

		if (obj instanceof CDecodedImage) {

			System.out.println("XRayModule:prepareImageDblClicked:preparing single full size image...");

			// The flag is volatile so other threads polling progress see it while the full-size
			// image loads.
			m_PreparingImage = true;

			// The counters are 1-based progress values. For a stack of 3, the count runs 1, 2, 3
			// and ends at 4 after the loop, while the preparing flag is cleared.
			m_PrepareCount = 1;
			m_PrepareMax = 1;

			CDecodedImage cdimage = (CDecodedImage) obj;

			getFullSizedImage(cdimage);

			m_PreparingImage = false;

		} else if (obj instanceof ArrayList) {

			ArrayList<CDecodedImage> cdimageStack = (ArrayList) obj;

			System.out.println("XRayModule:prepareImageDblClicked:preparing image stack:" + cdimageStack.size());

			m_PrepareMax = cdimageStack.size();
			m_PrepareCount = 1;
			m_PreparingImage = true;

			for (CDecodedImage decodedImage2 : cdimageStack) {

				getFullSizedImage(decodedImage2);

				m_PrepareCount++;

			}
			m_PreparingImage = false;

		}

	}

	@Override
	public void imageDblClicked(Object obj) {

		boolean bRetrievalRequested = false;

		// something happens by double or single click from the overview
		if (obj instanceof CDecodedImage) {
			CDecodedImage local_img = (CDecodedImage) obj;
			if (local_img.getCImage().isArchived()) {
				askForImageRetrieval(local_img, true);
				bRetrievalRequested = true;
			}
		} else if (obj instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			ArrayList<CDecodedImage> imageList = (ArrayList<CDecodedImage>) obj;
			for (CDecodedImage label : imageList) {
				if (label.getCImage().isArchived()) {
					askForImageRetrieval(label, true);
					bRetrievalRequested = true;
				}
			}
		}

		// If any image needs retrieval, nothing is opened, not even the non-archived images in the
		// same stack.
		if (bRetrievalRequested == true) {
			return;
		}
		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);

		if (obj instanceof CDecodedImage) {
			CDecodedImage cdimage = (CDecodedImage) obj;

			addImageToFrame(cdimage);

			cdimage.setSelected(false);

		} else if (obj instanceof Collection<?>) {

			@SuppressWarnings("unchecked")
			ArrayList<CDecodedImage> dimageStack = (ArrayList<CDecodedImage>) obj;
			this.addImageToFrame(dimageStack);
			for (CDecodedImage label : dimageStack) {
				label.setSelected(false);
			}

		}

		this.selectionChanged();
		setCursor(UITools.DEFAULT_CURSOR);

		// When the overview popup is in use, it is hidden after a double-click so the opened
		// images are visible in the main frame.
		if (m_OverviewPopup != null) {
			m_OverviewDialog.setVisible(false);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_MainFrame.setExtendedState(Frame.NORMAL);
					m_MainFrame.toFront();
				}
			});
		}
	}

	/**
	 * Exports selected images.
	 */
	@Override
	public void exportImages(AbstractList<CDecodedImage> listSelectedImages) {
		exportImages(listSelectedImages, false, true, true);
	}

	public void exportImages(AbstractList<CDecodedImage> listSelectedImages, boolean bOrientationTag,
			boolean bStudyTag) {

		exportImages(listSelectedImages, false, bOrientationTag, bStudyTag);

	}

	public void exportImages(AbstractList<CDecodedImage> listSelectedImages, boolean exportAllImages) {

		exportImages(listSelectedImages, exportAllImages, true, true);

	}

	public void exportImages(AbstractList<CDecodedImage> listSelectedImages, boolean exportAllImages,
			boolean bOrientationTag, boolean bStudyTag) {
		// An empty selection and a selection made up only of archived images get different
		// warnings. Neither one reaches the exporter.
		if (listSelectedImages == null || listSelectedImages.size() == 0) {
			JOptionPane.showMessageDialog(XRayModule.this, "Select at least one image to export", ResImg.L_EXPORT,
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		LinkedList<CDecodedImage> listNonArchivedImages = ArchiveTools.removeArchivedImages(listSelectedImages);
		if (listNonArchivedImages == null || listNonArchivedImages.size() == 0) {
			JOptionPane.showMessageDialog(XRayModule.this, "Retrieve archived images before exporting them",
					ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			LinkedList<CDecodedImage> list_full_size = new LinkedList<CDecodedImage>();
			for (CDecodedImage cdim : listNonArchivedImages) {
				// Only images whose full-size load succeeds are exported. An image that fails to
				// load is dropped without a message.
				if (getFullSizedImage(cdim)) {
					list_full_size.add(cdim);
				}
			}
			if (exportAllImages) {
				ImgExporter.exportAllImages(this, m_CLocalSettings, m_CUser, m_CPatient, m_App, list_full_size);
			} else {
				ImgExporter.exportImages(this, m_CLocalSettings, m_CUser, m_CPatient, m_App, list_full_size,
						bOrientationTag, bStudyTag);
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("XRayModule: exportImages: ", ex);
			RxLogWriter.writeStackTrace(ex);
			ex.printStackTrace();
		} finally {
			// The default cursor is restored even when the export throws.
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Views all selected images by removing the selection flag
	 */
	private void viewSelected(AbstractList<CDecodedImage> listSelectedImages) {
		// Each image is added to the frame and then has its selection flag cleared, so a repeated
		// call does not open it twice.
		if (listSelectedImages != null) {
			for (CDecodedImage label : listSelectedImages) {
				if (label.isSelected()) {
					addImageToFrame(label);
					label.setSelected(false);
				}
			}
			// The overview popup is hidden, and the main frame is restored and brought to front on
			// the event thread after the current event finishes.
			if (m_OverviewPopup != null) {
				m_OverviewDialog.setVisible(false);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_MainFrame.setExtendedState(Frame.NORMAL);
						m_MainFrame.toFront();
					}
				});
			}
		}
	}

	/**
	 * Returns null for a null list and an empty list when nothing is selected. The input list is
	 * not changed.
	 */
	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> listSelectedImages) {

		if (listSelectedImages == null) {
			return null;
		}
		LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
		for (CDecodedImage label : listSelectedImages) {
			if (label.isSelected()) {
				list.add(label);
			}
		}
		return list;
	}

	private void prepareImageView() {
		this.prepareImageView(-1);
	}

	private void prepareImageView(int imageIdtoSelect) {

		// Everything in this method applies only to the new look. With the old look, viewing skips
		// the adjustment panel and browser layout.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			return;
		}

		ImageBrowserPanel imgBrowser = (ImageBrowserPanel) m_OverviewPanel.getImagePanel();

		if (imgBrowser.closeOnDoubleClick()) {
			m_ButtonShowOverview.setSelected(false);
		} else {
			m_ButtonShowOverview.setSelected(true);

		}

		// The adjustment panel is built and added to the main panel once. Later calls only stretch
		// its preferred and maximum height to the current module height.
		if (m_ImageAdjustmentDlg != null) {

			System.out.println("XRayModule:prepareImageView:ImageAdjustment exists already");

			JPanel adjustmentPanel = m_ImageAdjustmentDlg.getInnerPanel();

			Dimension adjDimn = adjustmentPanel.getMinimumSize();

			adjustmentPanel.setPreferredSize(new Dimension(adjDimn.width, getSize().height));
			adjustmentPanel.setMaximumSize(new Dimension(adjDimn.width, getSize().height));

			adjustmentPanel.revalidate();
			adjustmentPanel.validate();
			adjustmentPanel.invalidate();

		} else {

			// This stays true until the deferred task below has set up the adjustment dialog's
			// image control.
			m_PreparingAdjustmentDlg = true;

			m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), this, m_App, m_ImageFrame);
			m_ImageAdjustmentDlg.setLocation(getWidth() - 300, 200);

			m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg);

			GradientJPanel p3 = new GradientJPanel(FadeBoxPanel.m_ToolBarBGBottom, false, false, 0, 0, 16);

			p3.setBackground(FadeBoxPanel.m_ToolBarBGTop);

			p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));

			JPanel adjustmentPanel = m_ImageAdjustmentDlg.getInnerPanel();

			adjustmentPanel.setOpaque(false);
			adjustmentPanel.setBorder(null);
			p3.setBorder(null);

			p3.add(PanelFactory.wrapInAScrollPane(adjustmentPanel, true));

			m_MainXPanel.add(Box.createHorizontalStrut(6));
			m_MainXPanel.add(p3);
			m_MainXPanel.add(Box.createHorizontalStrut(6));

			Dimension adjDimn = adjustmentPanel.getMinimumSize();

			adjustmentPanel.setPreferredSize(adjDimn);
			adjustmentPanel.setMaximumSize(new Dimension(adjDimn.width, getSize().height));

			p3.setOpaque(false);

			int HeightFIP = m_OverviewPanel.getMinimumSize().height;
			// A stored browser height from an earlier layout takes precedence over the panel's
			// minimum height.
			if (m_OverviewPanel.m_StoredHeight > 0) {
				HeightFIP = m_OverviewPanel.m_StoredHeight;
				System.out.println("XRayModule:onShowOverview:using stored height:" + HeightFIP);
			}
			Dimension dimn = getSize();

			Dimension dim_browser = new Dimension(dimn.width, HeightFIP);

			// reduce width by the adjustment panel
			dim_browser.width = (int) (dim_browser.width - adjDimn.getWidth());

			System.out.println("ControlPanel WIDTH:" + adjDimn.getWidth() + ":xray width:" + dimn.width
					+ ":lower width:" + dim_browser.width);

			// adjust width
			sizeImageBrowser(dim_browser);

		}

		// find a control showing an image, preferring the requested image
		ImageControl control = null;

		// An ID of 0 or less means no preference, so the first control that shows an image is used
		// instead.
		if (imageIdtoSelect > 0) {
			for (ImageControl label : m_ImageFrame.m_ImageControls) {
				if (label.getImageView() != null) {
					if (label.getImageView().getViewImage() != null) {
						if (label.getImageView().getCImage().getImageID() == imageIdtoSelect) {
							control = label;
							break;
						}
					}
				}
			}

		}

		if (control == null) {
			for (ImageControl label : m_ImageFrame.m_ImageControls) {
				if (label.getImageView() != null) {
					if (label.getImageView().getViewImage() != null) {
						control = label;
						break;
					}
				}
			}
		}
		// If no control shows an image, the deferred selection and the switch to the full-screen
		// panel are both skipped.
		if (control == null) {
			// incase none have images
			return;
		}
		final ImageControl finalControl = control;
		// This is deferred so it runs after the panels added above have been laid out. It
		// deselects every image control, then selects only the chosen one.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_ImageAdjustmentDlg.setImageControl(finalControl);
				// deselect all controls that show an image
				for (ImageControl control : m_ImageFrame.m_ImageControls) {
					if (control.getImageView() != null) {
						if (control.getImageView().getViewImage() != null) {
							control.setSelected(false);
						}
					}
				}

				// select the chosen control
				finalControl.setSelected(true);
				m_PreparingAdjustmentDlg = false;
				prepareOverview();
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
				XRayModule.this.revalidate();
				XRayModule.this.repaint();
				m_ImageFrame.getMainPanel().revalidate();
				m_ImageFrame.getMainPanel().repaint();
			}
		});

		if (panelmain != null) {
			if (panelmain.isVisible()) {
				panelmain.setVisible(false);
			}
		}
		if (!fullscreenmain.isVisible()) {
			fullscreenmain.setVisible(true);
			fullscreenmain.revalidate();

			getSize();
			if (imgBrowser.closeOnDoubleClick()) {
			}
		}
	}

	/**
	 * Views all selected images.
	 */
	@Override
	public void viewSelected(boolean bCurrent) {
		// With no images loaded, the view is not prepared and nothing is opened.
		if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) {
			return;
		}
		prepareImageView();

		try {

			LinkedList<CDecodedImage> listSelectedImages = new LinkedList<CDecodedImage>();
			listSelectedImages.addAll(m_ImgContext.getImages(1));
			listSelectedImages.addAll(m_ImgContext.getImages(2));
			listSelectedImages.addAll(m_ImgContext.getImages(4));
			listSelectedImages.addAll(m_ImgContext.getImages(7));
			listSelectedImages.addAll(m_ImgContext.getImages(5));
			if (bCurrent)
				listSelectedImages.addAll(m_ImgContext.getImages(3));
			else
				listSelectedImages.addAll(m_IntraNavigatorState.getImageSelection());
			// Only images flagged as selected survive. The retrieval prompt and the opening below
			// both work on this filtered list.
			LinkedList<CDecodedImage> listSelectedAndOpened = keepOnlySelected(listSelectedImages);

			LinkedList<CDecodedImage> listArchivedImages = ArchiveTools.getArchivedImages(listSelectedAndOpened);
			boolean retrieve = false;

			// When the user declines retrieval, the archived images are dropped and only the
			// remaining ones are opened.
			if (listArchivedImages.size() > 0) {
				int response = JOptionPane.showConfirmDialog(this, ResImg.L_RETRIEVE_IMAGES_QUERY, ResBase.L_LTA,
						JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.YES_OPTION) {
					retrieve = true;
				}
			}

			if (retrieve) {
				int numberOfImagesRetrieved = retrieveImages(listArchivedImages);
				if (numberOfImagesRetrieved > 0) {
					// Info is collected before the refresh because the reload replaces the decoded
					// image objects, and the listener looks them up again by ID.
					LinkedList<ImageInfo> imageList = new LinkedList<ImageInfo>();
					for (CDecodedImage msImg : listArchivedImages) {
						imageList.add(msImg.getImageInfo());
					}
					LinkedList<CDecodedImage> listDecodedImages = m_ImageFrame.getImageList();
					if (listDecodedImages != null) {
						for (CDecodedImage cd : listDecodedImages) {
							imageList.add(cd.getImageInfo());
						}
					}
					// The listener opens the retrieved images once the reload finishes. It is
					// registered before the refresh so that the load event is not missed. The list
					// also holds the images already in the frame, so they are opened again after
					// the reload.
					this.registerImageLoadListener(new LTARetrieveListener(imageList));
					refreshImageList(false);
				}
			} else {
				LinkedList<CDecodedImage> listNonArchivedImages = ArchiveTools
						.removeArchivedImages(listSelectedAndOpened);
				m_ImageFrame.resetCursor();
				setCursor(UITools.WAIT_CURSOR);
				this.viewSelected(listNonArchivedImages);
				m_OverviewPanel.clearSelection();
				if (m_OverviewPopup != null) {
					m_OverviewPopup.clearSelection();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		repaint();
		setCursor(UITools.DEFAULT_CURSOR);
	}

	@Override
	public void viewStudy(CStudy cStudy) {

		if (cStudy == null) {
			return;
		}

		this.setStudyLayout(cStudy);
		m_ButtonShowOverview.setSelected(true);
		prepareOverview();
		onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));

	}

	/**
	 * Deletes a study from the database and removes all the images from the overview table.
	 */
	@Override
	public boolean deleteStudy(CStudy cStudy) {
		boolean bApproved = false;

		// check for the delete permission
		if (!m_CUser.hasPermission(CUser.PERM_DELETE_STUDY)) {
			// The first-login-close behaviour and the extra auto-approval panel both come from
			// global settings and only change how the approval dialog behaves.
			boolean bFirstLoginFailedCloseApp = true;
			if (RxSettings.getGN(7, -1) == 1) {
				bFirstLoginFailedCloseApp = false;
			}
			boolean bExtraPanelForAutoApproval = RxSettings.getGN(12, 0) > 0;
			LoginDialog approvalDialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true,
					bFirstLoginFailedCloseApp, ResImg.L_APPROVAL_FOR_DELETE_STUDY, RxText.T_ERR_APPROVAL, true,
					bExtraPanelForAutoApproval);
			CUser user = approvalDialog.getApproval(this);
			// Approval counts only if the approving user holds the same delete permission.
			if (user != null && user.hasPermission(CUser.PERM_DELETE_STUDY)) {
				bApproved = true;
			}
			if (!bApproved) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY, RxText.L_DELETE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		if (bApproved == false) {
			int answer = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE,
					JOptionPane.YES_NO_OPTION);

			if (answer != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		try {
			Study iiStudy = cStudy.getStudy();
			m_ImagingProxy.deleteStudy(iiStudy);
			// The study is removed from the local context only after the server delete returns. If
			// that delete throws, the overview is left unchanged.
			m_ImgContext.removeStudy(iiStudy.getStudyID());

			m_ImageFrame.resetLayout(2);

			this.setOverviewImages(false);
			this.notifyImageLoadListeners();

			return true;
		} catch (Throwable ex) {
			String err = ResImg.E_DELETE_STUDY + " " + cStudy.getStudy().getStudyID() + "\n" + ex;
			RxLogWriter.writeLogMsg(err, true);
			JOptionPane.showMessageDialog(this, err, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
		}
		return false;

	}

	@Override
	public boolean moveImage(Component comp, CDecodedImage cDecodedImg) {
		// A single image is wrapped in a one-element list so single and multiple moves share one
		// code path.
		ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>(1);
		imageList.add(cDecodedImg);
		boolean bResult = moveImage(comp, imageList);
		imageList.clear();
		imageList = null;
		return bResult;
	}

	/**
	 * Returns how many images came back non-null from the retriever. It returns 0 for a null or
	 * empty list, or when an error outside the per-image handling stops the loop.
	 */
	private int retrieveImages(LinkedList<CDecodedImage> listArchivedImages) {
		int numberOfImagesRetrieved = 0;
		if (listArchivedImages != null && listArchivedImages.size() != 0) {
			try {
				LinkedList<CImage> listImages = new LinkedList<CImage>();
				for (CDecodedImage cDecodedImg : listArchivedImages) {
					CImage cImage = cDecodedImg.getCImage();
					if (cImage != null) {
						listImages.add(cImage);
					}
				}
				// Sorting groups images from the same archive next to each other, so the folder
				// chooser below opens once per run of equal archive numbers. For example, archives
				// 2, 2, 5 in that order give two choosers, not three.
				Collections.sort(listImages, ArchiveTools.getArchiveComparator());
				ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);
				// If this is set a new archive is searched. If not, the last one is
				// used.
				int prevArchiveNo = -1;
				File directory = null;
				for (CImage cImage : listImages) {
					// Images without this attribute cannot be located in an archive and are
					// silently left out of the count.
					ImageAttrib attrib = cImage.getAttrib(CImage.AT_LTA_ID);
					if (attrib == null) {
						continue;
					}
					int archiveNo = attrib.getIntValue();
					boolean bNewArchive = true;
					// A remembered folder is reused only when it is non-null. If the user cancels
					// the chooser, the next image from the same archive asks again, so one cancel
					// does not skip the whole archive.
					if (archiveNo == prevArchiveNo && directory != null) {
						bNewArchive = false;
					}
					prevArchiveNo = archiveNo;
					if (bNewArchive) {
						attrib = cImage.getAttrib(CImage.AT_LTA_PATH);
						String defaultDir = ".";
						if (attrib != null) {
							defaultDir = attrib.getStringValue();
						}

						directory = retriever.showFileChooser(XRayModule.this, defaultDir, archiveNo);
						System.out.println("Archive dir = " + directory);
					}
					// A failure on one image is logged and shown, and the loop goes on with the
					// rest, so the returned count can be lower than the number of images passed
					// in.
					try {
						if (directory == null) {
							continue;
						}
						CImage retImage = retriever.retrieveImage(m_CPatient, cImage, directory, false);
						if (retImage != null) {
							numberOfImagesRetrieved++;
						}
					} catch (Exception e) {
						RxLogWriter.writeLogMsg(
								"XRayModule: retrieveImages: retrieveImage: imageID: " + cImage.getImageID(), e);
						e.printStackTrace();
						JOptionPane.showMessageDialog(XRayModule.this, e.getMessage(), ResBase.L_LTA,
								JOptionPane.ERROR_MESSAGE);
					}

				}

			} catch (Exception e) {
				RxLogWriter.writeLogMsg("XRayModule, retrieveImages:", e);
				RxLogWriter.writeAllStackTraces();
			}
		}
		return numberOfImagesRetrieved;
	}


   /**
    * Moves the given images to another patient selected in a dialogue.
    * Asks for approval if the user has no permission to move images.
    * @param parent  Component to be used as parent for next dialogue windows 
    * @param moveList  List of images to be moved
    * @return true on success.</br>Error messages are shown and logged.
    */
   @Override
   public boolean moveImage(final Component parent, final ArrayList<CDecodedImage> moveList)
   {
      // Without permission 76 the user must get approval through a login dialogue. That approver
      // must hold permission 76, otherwise nothing is moved and false is returned.
      if (! m_CUser.hasPermission(CUser.PERM_MOVE_IMAGE))
      {
         final boolean approveOptional = RxSettings.getGN(7, -1) != 1;
         final boolean overridePermitted = RxSettings.getGN(12, 0) > 0;
         final LoginDialog authDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approveOptional,
               ResImg.L_APPROVAL_FOR_MOVE_IMAGE, RxText.T_ERR_APPROVAL, true, overridePermitted);
         authDlg.setLocationRelativeTo(parent);
         final CUser pc = authDlg.getApproval(this);
         if (pc == null || !pc.hasPermission(CUser.PERM_MOVE_IMAGE))
         {
            JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return false;
         }
      }
      final PatientSelectionDlg patDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(), false);
      patDlg.setVisible(true);
      if (patDlg.getReturnValue() != RxDialog.IDOK)
         return false;
      final CPatient targetPatient = patDlg.getSelectedPatient();
      // Moving images to the patient they already belong to is refused with a warning. Comparison
      // is by person ID, not by object identity.
      if (targetPatient.getPersonID() == m_CPatient.getPersonID())
      {
         JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
         return false;
      }
      // A failure on any image stops the loop and returns false. Images earlier in the list stay
      // moved, and the contexts are not reloaded in that case.
      for (int i = 0; i < moveList.size(); i++)
      {
         final CDecodedImage selImg = moveList.get(i);
         // A failure while cleaning up attributes is only logged. The move itself still goes ahead
         // for that image.
         try
         {
            // clean up study and series instance UID attributes of the moved image
            final ImageAttrib studyAttr = selImg.getCImage().getAttrib(CImage.AT_STUDY_INSTANCE_UID);
            if (studyAttr != null)
            {
               final ImageAttrib newStudyAttr = new ImageAttrib(studyAttr);
               newStudyAttr.setStatus(3);
               newStudyAttr.setUpdatedBy(m_CUser.getPersonID());
               // A date and time of 0 are passed for the update stamp. This pattern is repeated
               // for every attribute and info update in this class.
               newStudyAttr.setUpdatedDate(0);
               newStudyAttr.setUpdatedTime(0);
               m_ImagingProxy.updateImageAttrib(studyAttr, newStudyAttr);
            }
            final ImageAttrib seriesAttr = selImg.getCImage().getAttrib(CImage.AT_SERIES_INSTANCE_UID);
            if (seriesAttr != null)
            {
               final ImageAttrib newSeriesAttr = new ImageAttrib(seriesAttr);
               newSeriesAttr.setStatus(3);
               newSeriesAttr.setUpdatedBy(m_CUser.getPersonID());
               newSeriesAttr.setUpdatedDate(0);
               newSeriesAttr.setUpdatedTime(0);
               m_ImagingProxy.updateImageAttrib(seriesAttr, newSeriesAttr);
            }
            final ImageAttrib flagAttr = selImg.getCImage().getAttrib(CImage.AT_DICOM_STORAGE);
            // Attribute 102 is written only when it is present and not already 1, which avoids a
            // redundant server update.
            if (flagAttr != null && flagAttr.getIntValue() != 1)
            {
               final ImageAttrib newFlagAttr = new ImageAttrib(flagAttr);
               newFlagAttr.setIntValue(1);
               newFlagAttr.setUpdatedBy(m_CUser.getPersonID());
               newFlagAttr.setUpdatedDate(0);
               newFlagAttr.setUpdatedTime(0);
               m_ImagingProxy.updateImageAttrib(flagAttr, newFlagAttr);
            }
         }
         catch (final Throwable t)
         {
            RxLogWriter.writeLogMsg("XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs",
                  true);
         }
         final ImageInfo newii = new ImageInfo(selImg.getImageInfo());
         newii.setPatientID(targetPatient.getPersonID());
         newii.setUpdatedBy(m_CUser.getPersonID());
         newii.setUpdatedDate(0);
         newii.setUpdatedTime(0);
         // The moved image is sent as a new CImage carrying only the changed info, with null as
         // the second argument. It is then detached from its studies on the server.
         final CImage movedImg = new CImage(newii, null);
         try
         {
            m_ImagingProxy.updateImage(movedImg);
            m_ImagingProxy.detachImageFromStudies(movedImg.getImageInfo());
            // The success message is shown once, after the last image only, rather than once per
            // image.
            if (i == moveList.size() - 1)
            {
               JOptionPane.showMessageDialog(this,
                     ResImg.L_IMAGE_MOVED_TO + " " + targetPatient.getName(RxSettings.getGN(51, 0)),
                     ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
            }
         }
         catch (final Throwable t)
         {
            final String err = ResImg.E_UPDATE_IMAGE + " " + selImg.getImageID() + "\n" + t;
            RxLogWriter.writeLogMsg(err, true);
            JOptionPane.showMessageDialog(this, err, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
            return false;
         }
         // The image is dropped from the local context only after the server update has succeeded.
         m_ImgContext.removeImage(selImg.getImageID());
      }
      // Studies are reloaded and images regrouped once after the loop. The overview is then
      // refreshed while keeping the current selection.
      m_ImgContext.loadStudies(m_ImagingProxy);
      m_ImgContext.addImagesToStudies();
      setOverviewImages(false);
      return true;
   }

   @Override
   public ImgContext getImageContext()
   {
      return m_ImgContext;
   }

   @Override
   public IRxApplication getApp()
   {
      return m_App;
   }

   /**
    * Deletes a single image, see deleteImage(Component, ArrayList).
    */
   @Override
   public boolean deleteImage(final Component comp, final CDecodedImage selImg)
   {
      // Wraps the single image in a one-element list so both delete paths go through the same
      // code.
      final ArrayList<CDecodedImage> deleteList = new ArrayList<CDecodedImage>(1);
      deleteList.add(selImg);
      return deleteImage(comp, deleteList);
   }
   
   /**
    * May delete more than one image.  
    * e.g. includes pop-up dialogue which may be used by all through functions/subfunctions.
    * <pre>
    * function calls
    *   authorizedForDelete() -> user login dialogue
    *   delete images in DB
    *   delete onthe database relations
    *   reload images: loadStudies()
    *   update: setOverviewImages(false)
    * </pre>
    * @param comp  Component to be used as parent for next dialogue windows 
    * @param deleteList  List of images to be deleted
    * @return true on success.</br>Error messages are shown and logged.
    */
   public boolean deleteImage(final Component comp, final ArrayList<CDecodedImage> deleteList)
   {
      // Stops before any image is touched if authorization fails or the user does not answer OK.
      // YES_OPTION and OK_OPTION share the same value, so the Yes button passes this check.
      if ((! authorizedForDelete(XRayModule.this)) ||
          (JOptionPane.showConfirmDialog(comp, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE,
                                         JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION)) return false;
      for (final CDecodedImage selImg : deleteList) 
      {
         try
         {
            // delete image on server, reset shapes to avoid image shape relationship conflier
            // before deleting
            selImg.getCImage().resetShapes();
            m_ImagingProxy.deleteImage(selImg.getCImage());
            // update info attribute in client for the maintenance module 
            selImg.getCImage().getImageInfo().setStatus(3);
            // Studies are reloaded only when the image was actually present in the context. The
            // overview is refreshed either way.
            if (m_ImgContext.removeImage(selImg.getImageID()))
            {
               // created the relations on the database.
               m_ImgContext.loadStudies(m_ImagingProxy);
               // connecting image to series and studies
               m_ImgContext.addImagesToStudies();
            }
            // refresh imgOverview panels display
            setOverviewImages(false);
            notifyImageLoadListeners();
         }
         catch (final Throwable t)
         {
            // On the first failure, deletion stops and false is returned. Images already deleted
            // stay deleted.
            final String err = ResImg.E_DELETE_IMAGE + " " + selImg.getImageID() + "\n" + t;
            RxLogWriter.writeLogMsg(err, true);
            JOptionPane.showMessageDialog(this, err, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            return false;
         }
      }
      return true;
   }  
   
   /**
    * Inactivate image; returns if succcessful; error handling is done here.
    * Requests permission to inactivate image, permission is made by pop-up window with 
    *           asking approval.<p>
    * <pre>
    * function call tree:
    *    -> permission       approval dialogue or confirmation
    *    -> does m_ImagingProxy.updateImageInfo()
    *    -> does m_ImgContext.removeImage(cimg.getImageID()) for each image in the list,
    *    -> loadStudies() -> reload of images; 
    * </pre>
    * 
    * @param parent  Component to be used as parent for next dialogue windows 
    * @param clistInactivate  List of images to be inactivated
    */
   @Override
   public boolean inactivateImage(final Component parent, final ArrayList<CDecodedImage> clistInactivate, final boolean inactivateDXM)
   {
      // Users holding permission 75 or 77 only confirm. With more than one image, the dialog title
      // shows the image count.
      if (m_CUser.hasPermission(CUser.PERM_DELETE_IMAGE) ||
          m_CUser.hasPermission(CUser.PERM_INACTIVATE_IMAGE))
      {
         int conf = 0;
         if (clistInactivate.size() > 1) // more than one image, main difference is the confirmation message
         {
            final String msg = " " + clistInactivate.size() + " " + ResImg.Q_INACTIVATE_IMAGES2;
            conf = JOptionPane.showConfirmDialog(parent, ResImg.Q_INACTIVATE_IMAGES1, RxText.L_INACTIVATE + msg, JOptionPane.YES_NO_OPTION);
         }
         else
         {
            conf = JOptionPane.showConfirmDialog(parent, ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
         }
         if (conf != JOptionPane.YES_OPTION) 
            return false;
      }
      else
      {
         final boolean approveOptional = RxSettings.getGN(7, -1) != 1;
         final boolean overridePermitted = RxSettings.getGN(12, 0) > 0;
         final LoginDialog authDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approveOptional,
               ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE, RxText.T_ERR_APPROVAL, true, overridePermitted);
         authDlg.setLocationRelativeTo(parent);
         final CUser pc = authDlg.getApproval(this);
      // The approver must hold permission 75, unless the current user holds 77. If the dialog is
      // cancelled and returns null, the inactivation is always refused.
      if (pc == null
            || (!pc.hasPermission(CUser.PERM_DELETE_IMAGE) 
                  && !m_CUser.hasPermission(CUser.PERM_INACTIVATE_IMAGE))) 
      { 
         JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_INACTIVATE, RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
         return false;
      }
      }
      boolean ret = true;
      // perform here the inactivation in the image.
      // then update the preLoadedImages in ImgContent

      // unloading selected interactive images from imgContent (ImagePreLoader)
      // they will be loaded again in "loadstudies" after inactivation on the database
      for (final CDecodedImage selImg : clistInactivate) 
      {
         try
         {
            final ImageInfo ii = selImg.getCImage().getImageInfo();
            // newii is an unmodified copy, while ii itself is changed to status 5. Both are passed
            // to updateImageInfo, and the returned info replaces the image's info.
            final ImageInfo newii = new ImageInfo(ii);
            ii.setStatus(5);
            ii.setUpdatedBy(m_CUser.getPersonID());
            ii.setUpdatedDate(0);
            ii.setUpdatedTime(0);
            final ImageInfo finalii = m_ImagingProxy.updateImageInfo(newii, ii);
            selImg.getCImage().setImageInfo(finalii);
            // call "imgContext" method to unload the images
            m_ImgContext.removeImage(selImg.getImageID());
         }
         catch (final Throwable t)
         {
            final String err = ResImg.E_DELETE_IMAGE + " " + selImg.getImageID() + "\n" + t;
            RxLogWriter.writeLogMsg(err, true);
            JOptionPane.showMessageDialog(this, err, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            // A failed image does not stop the loop. The remaining images are still processed, and
            // false is reported at the end.
            ret = false; // just for communicating an error. (for bookeepinging)
         }
      }
      // Reloading happens even if some images failed, so the display matches the server state.
      m_ImgContext.loadStudies(m_ImagingProxy);
      // Only organise the database relations
      m_ImgContext.addImagesToStudies();
      // reset viewpane if any of the inactivated image is loaded in a viewPane
      setOverviewImages(false);
      notifyImageLoadListeners();
      return ret;
   }


   /**
    * Called if an image is selected for inactivation.
    * Request permission to inactivate image, permission is made by popup window with asking 
    * approval.<p>
    * The image is put into a temporary ArrayList and "inactivateImage()" is called for 
    * that list.  
    */
   @Override   
   public boolean inactivateImage(final Component parent, final CDecodedImage selImg) 
   {
      final ArrayList<CDecodedImage> clistInactivate = new ArrayList<CDecodedImage>(1);
      clistInactivate.add(selImg);

      // The list is cleared after the call, so the caller's image is not kept alive through it.
      final boolean ret = inactivateImage(parent, clistInactivate);

      clistInactivate.clear();
      return ret;
   }
   
   /**
    * Called if images are selected for inactivation.
    * Request permission to inactivate image, permission is made by popup window with asking 
    * approval.<p>
    * Calls "inactivateImage()" for the given group with the flag set to false.  
    */
   @Override   
   public boolean inactivateImage(final Component parent, final ArrayList<CDecodedImage> clistInactivate)
   {
      // The inactivateDXM flag is always passed as false from this overload.
      return inactivateImage(parent, clistInactivate, false);
   }
   

   @Override
   public boolean getSelectedAsFullSized() {return false;}

   @Override
   public void setOverviewImages(boolean removeAll) 
   {
       // removeAll resets the navigator state and the frame layout, and also clears the selection
       // when images are set.
       if (removeAll)
       {
           m_IntraNavigatorState.initState();
       }
       if (removeAll)
           m_ImageFrame.resetLayout(2);
       // The overview is cleared when there is no context or no images are loaded yet.
       if (m_ImgContext == null || m_OverviewPanel == null || !m_ImgContext.imagesLoaded()) 
       {
           m_OverviewPanel.clearImages();
           if (m_OverviewPopup != null)
              m_OverviewPopup.clearImages();
       }
       else
       {
          m_ImgContext.resetThumbnails(false); 
          final boolean resetSelection = removeAll;
          // The navigator state is saved before setting images so that a refresh without removeAll
          // keeps the user's position.
          if (! resetSelection) {
             m_OverviewPanel.saveNavigatorState();
             if (m_OverviewPopup != null)
                m_OverviewPopup.saveNavigatorState();
          }
          m_OverviewPanel.setImages(m_ImgContext, resetSelection);
          // Images of type 9 are passed separately as attachments.
          m_OverviewPanel.setAttachments(m_ImgContext.getImages(9));
          if (m_OverviewPopup != null)
             m_OverviewPopup.setImages(m_ImgContext, resetSelection);
          if (m_RadiologyController != null)
          {
             m_RadiologyController.updateThumbnails(m_ImgContext);
          }
       }
       repaint();
  }

   
  /**
   * Create if licensed and return radiology module
   */
  protected RadiologyModule createRadiologyModule()
  {
     RadiologyModule radioModule = null;
     // The radiology module is created only when feature 25 is licensed. Otherwise null is
     // returned and m_RadiologyController stays unset, so thumbnail updates skip it.
     if (m_App.isModuleOrFeatureLicensed(25))
     {
        // createModule registers the instance, which getInstance then returns.
        RadiologyModule.createModule(m_App, this, m_ImageFrame, this);
        radioModule = RadiologyModule.getInstance();
        m_RadiologyController = radioModule.getRadiologyController();
     }
     return radioModule;
  }

  /**
   * Creates the toolbar layout, steps: First creating the buttons, 
   * then setting toolbar layout, and adding
   * created components (capture, input, view, output) in a horizontal layout.
   *
   */
  protected void createToolBar()
  {
     // create buttons in each toolbar panel
     createButtons();
     // create the main toolbar panel
     if (! RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
     {
        final ImageIcon roundedCorner = ResBase.loadIcon("i_rounded_corner.png");
        m_ToolBarPanel = new GradientJPanel(new Color(222, 228, 241), false, false)
        {
           @Override
           public void paint(final Graphics g)
           {
				super.paint(g);
				// The corner icon is painted after the children, at the bottom-left, so that it
				// stays on top of the toolbar contents.
				roundedCorner.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - roundedCorner.getIconHeight());
           }
        };
     }
     else
     {
        m_ToolBarPanel = new JPanel();
        m_ToolBarPanel.setBackground(new Color(0x6e82b7));
     }
     m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
     m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
     m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);
     RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL);
     // The capture group is added only when a Didapi wrapper exists. The static field is shared by
     // all instances.
     if (m_DidapiWrapper != null) 
     {
        // CAPTURE 
        final JPanel pnlCap = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0, 
              RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S1);
        m_ToolBarPanel.add(pnlCap);
     }
     m_ToolBarPanel.add(Box.createHorizontalStrut(2));

     JPanel tmpButtonPanel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, 
           RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S2);
     // The input group is made transparent so the toolbar background shows through.
     tmpButtonPanel.setOpaque(false);
     m_ToolBarPanel.add(tmpButtonPanel);
     m_ToolBarPanel.add(Box.createHorizontalStrut(2));

     m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0, 
           RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S3));

     m_ToolBarPanel.add(Box.createHorizontalStrut(2));
     // OUTPUT 
     m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, 
           m_OutputButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S4));
     m_ToolBarPanel.add(Box.createHorizontalStrut(2));
     // GLUE
     m_ToolBarPanel.add(Box.createHorizontalGlue());

     m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
     m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
  }

	@SuppressWarnings("serial")
	protected void createButtons() {

		Action action;
		ImageIcon icon, icon_s, icon_h;
		String tip;
		boolean tgl;

		AbstractButton buttonCapturePan = null;
		AbstractButton buttonCaptureCeph = null;
		AbstractButton buttonCaptureIntra = null;
		AbstractButton buttonCaptureIStud = null;
		AbstractButton buttonCapturePsp = null;
		
		// The five exposure buttons exist only when the wrapper is present. Each goes into both
		// m_Buttons and m_CaptureButtons.
		if (m_DidapiWrapper != null) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onCapturePan();
				}
			};
			icon = ResImg.loadIcon("icon_xpan.png");
			icon_s = ResImg.loadIcon("icon_xpan_s.png");
			icon_h = ResImg.loadIcon("icon_xpan_h.png");
			tip = ResImg.L_PANORAMIC_EXP;
			tgl = false;
			buttonCapturePan = createButton(action, icon, icon_s, icon_h, tip, tgl, true, ResImg.L_TB_H_PAN_EXP);
			m_Buttons.add(buttonCapturePan);
			m_CaptureButtons.add(buttonCapturePan);

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onCaptureCeph();
				}
			};
			icon = ResImg.loadIcon("icon_xceph.png");
			icon_s = ResImg.loadIcon("icon_xceph_s.png");
			icon_h = ResImg.loadIcon("icon_xceph_h.png");
			tip = ResImg.L_CEPHALOMETRIC_EXP;
			tgl = false;
			buttonCaptureCeph = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_CEPH_EXP);
			m_Buttons.add(buttonCaptureCeph);
			m_CaptureButtons.add(buttonCaptureCeph);

			// Feature number 20 also gates the new-study button, the partition button and the
			// study variant of the scanner button. Without it there is no study-mode intraoral
			// exposure; the plain intraoral button is still created.
			if (m_App.isModuleOrFeatureLicensed(20)) {
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						onCaptureIntra(true, false);
					}
				};
				icon = ResImg.loadIcon("icon_xintra_study.png");
				icon_s = ResImg.loadIcon("icon_xintra_study_s.png");
				icon_h = ResImg.loadIcon("icon_xintra_study_h.png");
				tip = ResImg.L_INTRA_STUDY_EXP;
				tgl = false;
				buttonCaptureIStud = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
						ResImg.L_TB_H_INTRA_STUDY);
				m_Buttons.add(buttonCaptureIStud);
				m_CaptureButtons.add(buttonCaptureIStud);
			}

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onCaptureIntra(false, false);
				}
			};
			icon = ResImg.loadIcon("icon_xintra.png");
			icon_s = ResImg.loadIcon("icon_xintra_s.png");
			icon_h = ResImg.loadIcon("icon_xintra_h.png");
			tip = ResImg.L_INTRA_EXP;
			tgl = false;
			buttonCaptureIntra = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_INTRA_EXP);
			m_Buttons.add(buttonCaptureIntra);
			m_CaptureButtons.add(buttonCaptureIntra);

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onExposePsp((Component) e.getSource());
				}
			};
			icon = ResImg.loadIcon("icon_xintra_psp.png");
			icon_s = ResImg.loadIcon("icon_xintra_psp_s.png");
			icon_h = ResImg.loadIcon("icon_xintra_psp_h.png");
			tip = ResImg.L_INTRA_PSP_EXP;
			tgl = false;
			buttonCapturePsp = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_INTRA_PSP);
			m_Buttons.add(buttonCapturePsp);
			m_CaptureButtons.add(buttonCapturePsp);
		}

		// The camera button passes this as the seventh createButton argument, so that argument
		// depends on whether the exposure driver is present. Without the driver it is true, as it
		// is for the panoramic, new-study, export and partition buttons.
		boolean removeFromToolBar = (m_DidapiWrapper == null);
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCaptureCam();
			}
		};
		icon = ResImg.loadIcon("icon_cam.png");
		icon_s = ResImg.loadIcon("icon_cam_s.png");
		icon_h = ResImg.loadIcon("icon_cam_h.png");
		tip = ResImg.L_CAPTURE_CAM;
		tgl = false;
		AbstractButton buttonCaptureCam = createButton(action, icon, icon_s, icon_h, tip, tgl, removeFromToolBar,
				ResImg.L_TB_H_INTRA_CAM);
		m_Buttons.add(buttonCaptureCam);
		m_InputButtons.add(buttonCaptureCam);

		// The scanner and TWAIN buttons go into the input lists here, after the camera button and
		// before the import buttons, so the input list keeps that order.
		createProScannerButtons();
		
		createTwainButtons();

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onImportImage();
			}
		};
		icon = ResImg.loadIcon("icon_import.png");
		icon_s = ResImg.loadIcon("icon_import_s.png");
		icon_h = ResImg.loadIcon("icon_import_h.png");
		tip = ResImg.TIP_IMPORT;
		tgl = false;
		AbstractButton buttonImportImage = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_IMPORT_IMAGE);
		m_Buttons.add(buttonImportImage);
		m_InputButtons.add(buttonImportImage);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onImportDicomImage();
			}
		};
		icon = ResImg.loadIcon("icon_import_dicom.png");
		icon_s = ResImg.loadIcon("icon_import_dicom_s.png");
		icon_h = ResImg.loadIcon("icon_import_dicom_h.png");
		tip = ResImg.TIP_IMPORT_DICOM;
		tgl = false;
		AbstractButton buttonImportImageFromDicom = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_DICOM_IMPORT);
		m_Buttons.add(buttonImportImageFromDicom);
		m_InputButtons.add(buttonImportImageFromDicom);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onImportDicomDirImages();
			}
		};
		icon = ResImg.loadIcon("icon_import_dicomdir.png");
		icon_s = ResImg.loadIcon("icon_import_dicomdir_s.png");
		icon_h = ResImg.loadIcon("icon_import_dicomdir_h.png");
		tip = ResImg.TIP_IMPORT_DICOMDIR;
		tgl = false;
		AbstractButton buttonImportImagesFromDicomDir = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_DICOMDIR_IMPORT);
		m_Buttons.add(buttonImportImagesFromDicomDir);
		m_InputButtons.add(buttonImportImagesFromDicomDir);

		if (m_App.isModuleOrFeatureLicensed(20)) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onNewStudy();
				}
			};
			icon = ResImg.loadIcon("icon_new_study.png");
			icon_s = ResImg.loadIcon("icon_new_study_s.png");
			icon_h = ResImg.loadIcon("icon_new_study_h.png");
			tip = ResImg.TIP_NEW_STUDY;
			tgl = false;
			AbstractButton buttonNewStudy = createButton(action, icon, icon_s, icon_h, tip, tgl, true,
					ResImg.L_TB_H_NEW_STUDY);
			m_Buttons.add(buttonNewStudy);
			m_ViewButtons.add(buttonNewStudy);
		}

		action = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				onShowOverview(e);
			}
		};
		icon = ResImg.loadIcon("icon_navigator.png");
		icon_s = ResImg.loadIcon("icon_navigator_s.png");
		icon_h = ResImg.loadIcon("icon_navigator_h.png");
		tip = ResImg.TIP_IMAGE_BROWSER;
		tgl = true;
		m_ButtonShowOverview = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_IMAGE_BROWSER);
		// The overview toggle starts selected. The selection is set directly rather than through
		// the action, so onShowOverview does not run at start.
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSelectLayout();
			}
		};
		icon = ResImg.loadIcon("icon_layout.png");
		icon_s = ResImg.loadIcon("icon_layout_s.png");
		icon_h = ResImg.loadIcon("icon_layout_h.png");
		tip = ResImg.TIP_SET_LAYOUT;
		tgl = false;
		AbstractButton buttonSelectLayout = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_SET_LAYOUT);
		m_Buttons.add(buttonSelectLayout);
		m_ViewButtons.add(buttonSelectLayout);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCloseAll();
			}
		};
		icon = ResImg.loadIcon("icon_close_all.png");
		icon_s = ResImg.loadIcon("icon_close_all_s.png");
		icon_h = ResImg.loadIcon("icon_close_all_h.png");
		tip = ResImg.TIP_CLOSE_ALL;
		tgl = false;
		AbstractButton buttonCloseAll = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_CLOSE_ALL);
		m_Buttons.add(buttonCloseAll);
		m_ViewButtons.add(buttonCloseAll);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};
		icon = ResImg.loadIcon("icon_export.png");
		icon_s = ResImg.loadIcon("icon_export_s.png");
		icon_h = ResImg.loadIcon("icon_export_h.png");
		tip = ResImg.TIP_EXPORT;
		tgl = false;
		m_ButtonExport = createButton(action, icon, icon_s, icon_h, tip, tgl, true, ResImg.L_TB_H_EXPORT_IMAGE);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onExportDicomImage();
			}
		};
		icon = ResImg.loadIcon("icon_export_dicom.png");
		icon_s = ResImg.loadIcon("icon_export_dicom_s.png");
		icon_h = ResImg.loadIcon("icon_export_dicom_h.png");
		tip = ResImg.TIP_EXPORT_DICOM;
		tgl = false;
		// m_ButtonExport is assigned again here, so after this line the field refers to the DICOM
		// export button, not the plain export button. Both buttons have already been added to the
		// lists.
		m_ButtonExport = createButton(action, icon, icon_s, icon_h, tip, tgl, true, ResImg.L_TB_H_DICOM_EXPORT);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onExportDicomDir();
			}
		};
		icon = ResImg.loadIcon("icon_export_dicomdir.png");
		icon_s = ResImg.loadIcon("icon_export_dicomdir_s.png");
		icon_h = ResImg.loadIcon("icon_export_dicomdir_h.png");
		tip = ResImg.TIP_EXPORT_DICOMDIR;
		tgl = false;
		AbstractButton buttonExportDicomDir = createButton(action, icon, icon_s, icon_h, tip, tgl, false,
				ResImg.L_TB_H_DICOMDIR_EXPORT);
		m_Buttons.add(buttonExportDicomDir);
		m_OutputButtons.add(buttonExportDicomDir);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(false);
			}
		};
		icon = ResImg.loadIcon("icon_print_editor.png");
		icon_s = ResImg.loadIcon("icon_print_editor_s.png");
		icon_h = ResImg.loadIcon("icon_print_editor_h.png");
		tip = ResImg.TIP_PRINT_EDITOR;
		tgl = false;
		m_ButtonPrintEditor = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_PRINT_EDITOR);
		m_Buttons.add(m_ButtonPrintEditor);
		m_OutputButtons.add(m_ButtonPrintEditor);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(true);
			}
		};
		icon = ResImg.loadIcon("icon_dicom_print_editor.png");
		icon_s = ResImg.loadIcon("icon_dicom_print_editor_s.png");
		icon_h = ResImg.loadIcon("icon_dicom_print_editor_h.png");
		tip = ResImg.TIP_DICOM_PRINT_EDITOR;
		tgl = false;
		// This button is always created, but it is listed only when feature 7 or feature 8 is
		// licensed. When it is not listed, the field still refers to it.
		m_ButtonDicomPrintEditor = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_DICOM_PRINT);

		boolean hasDicomCloudStorage = m_App.isModuleOrFeatureLicensed(7);
		boolean hasDicomLocalStorage = m_App.isModuleOrFeatureLicensed(8);
		if (hasDicomCloudStorage || hasDicomLocalStorage) {
			m_Buttons.add(m_ButtonDicomPrintEditor);
			m_OutputButtons.add(m_ButtonDicomPrintEditor);
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDicomStorage(false);
			}
		};
		icon = ResImg.loadIcon("icon_dicom_storage.png");
		icon_s = ResImg.loadIcon("icon_dicom_storage_s.png");
		icon_h = ResImg.loadIcon("icon_dicom_storage_h.png");
		tip = ResImg.TIP_DICOM_STORAGE;
		tgl = false;
		// This button is listed only when feature 8 alone is licensed. Feature 7 by itself is not
		// enough.
		m_ButtonDicomStorage = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_DICOM_STORAGE);

		if (hasDicomLocalStorage) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onLaunchApp();
			}
		};
		icon = ResImg.loadIcon("icon_launch_app.png");
		icon_s = ResImg.loadIcon("icon_launch_app_s.png");
		icon_h = ResImg.loadIcon("icon_launch_app_h.png");
		tip = ResImg.TIP_LAUNCH_APP;
		tgl = false;
		m_ButtonLaunchApp = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_LAUNCH);

		// The tooltip shows the default launch target's name when one is configured
		tip = ResImg.TIP_LAUNCH_APP;
		// If a default launch target is found and it has a name, that name replaces the generic
		// tooltip. A null target or a null name keeps ResImg.TIP_LAUNCH_APP.
		LaunchTarget appLaunchTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null,
				m_CLocalSettings, 33);

		if (appLaunchTarget != null) {
			if (appLaunchTarget.getName() != null)
				tip = appLaunchTarget.getName();
		}

		m_ButtonLaunchApp.setToolTipText(tip);

		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSendToiPhone();
			}
		};
		icon = ResImg.loadIcon("i_send_iphone.png");
		icon_s = ResImg.loadIcon("i_send_iphone_s.png");
		icon_h = ResImg.loadIcon("i_send_iphone_h.png");
		tip = ResImg.TIP_SEND_TO_IPHONE;
		tgl = false;
		m_ButtonSendiPhone = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_SEND_TO_IPHONE);

		// This uses the one-argument getIntVal, unlike the two-argument calls below. The button is
		// always built but is listed only when the setting equals 1.
		if (CLocalSettings.getIntVal(403) == 1) {
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}
		
		// The default passed is 1, so the cloud export button appears unless setting 407 is set to
		// some other value.
		if (CLocalSettings.getIntVal(407, 1) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCloudExport();
				}
			};
			icon = ResImg.loadIcon("i_cloud_export.png");
			icon_s = ResImg.loadIcon("i_cloud_export_s.png");
			icon_h = ResImg.loadIcon("i_cloud_export_h.png");
			tip = ResImg.TIP_EXPORT_CLOUD;
			tgl = false;
			AbstractButton exportCloudButton = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_CLOUD_EXPORT);

			m_Buttons.add(exportCloudButton);
			m_OutputButtons.add(exportCloudButton);
		}

		// The default passed is 0, so this export button appears only when setting 406 is
		// explicitly 1.
		if (CLocalSettings.getIntVal(406, 0) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onDDXExport();
				}
			};
			icon = ResImg.loadIcon("i_ddx_export.png");
			icon_s = ResImg.loadIcon("i_ddx_export_s.png");
			icon_h = ResImg.loadIcon("i_ddx_export_h.png");
			tip = ResImg.TIP_EXPORT_DDX;
			tgl = false;
			AbstractButton exportDDXButton = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_DDX_EXPORT);

			m_Buttons.add(exportDDXButton);
			m_OutputButtons.add(exportDDXButton);
		}
		
		//Cephalometric module button...
		if (m_App.isModuleOrFeatureLicensed(29))
		{
			action=new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onLaunchCephModule();
				}
			};
			icon = ResImg.loadIcon("i_ceph_module.png");
			icon_s = ResImg.loadIcon("i_ceph_module_s.png");
			icon_h = ResImg.loadIcon("i_ceph_module_h.png");
			tip = ResImg.TIP_CEPH_MODULE;
			tgl = false;
			AbstractButton launchCephModuleBtn=createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_CEPH_MODULE);
			m_Buttons.add(launchCephModuleBtn);
			m_OutputButtons.add(launchCephModuleBtn);
		}

		if (m_App.isModuleOrFeatureLicensed(20)) {
			action=new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onPartitionImage();
				}
			};
			// This reuses the new-study icons. The tooltip and label are literal strings, not
			// ResImg constants.
			icon = ResImg.loadIcon("icon_new_study.png");
			icon_s = ResImg.loadIcon("icon_new_study_s.png");
			icon_h = ResImg.loadIcon("icon_new_study_h.png");
			tip = "Divide image into smaller subimages";
			tgl = false;
			AbstractButton partitionBtn=createButton(action, icon, icon_s, icon_h, tip, tgl, true, "Partition Image");
			m_Buttons.add(partitionBtn);
			m_OutputButtons.add(partitionBtn);
		}
		
	}
	
	@SuppressWarnings("serial")
	private void createProScannerButtons() {
		
		Action action;
		ImageIcon icon, icon_s, icon_h;
		String tip;
		boolean tgl;
		
		if (CLocalSettings.getIntVal(308) == 1) {
			if (m_App.isModuleOrFeatureLicensed(20)) {
				action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onProScannerAcquire(false, true, false);
					}
				};
				icon = ResImg.loadIcon("icon_twain_psp_scanner.png");
				icon_s = ResImg.loadIcon("icon_twain_psp_scanner_s.png");
				icon_h = ResImg.loadIcon("icon_twain_psp_scanner_h.png");
				tip = ResImg.L_INTRA_PSP_EXP_STUDY;
				tgl = false;
				AbstractButton buttonProScannerStudy = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_PROSCANNER_STUDY);
				m_Buttons.add(buttonProScannerStudy);
				m_InputButtons.add(buttonProScannerStudy);
			}

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onProScannerAcquire(false, false, false);
				}
			};
			icon = ResImg.loadIcon("icon_twain_psp_scanner.png");
			icon_s = ResImg.loadIcon("icon_twain_psp_scanner_s.png");
			icon_h = ResImg.loadIcon("icon_twain_psp_scanner_h.png");
			tip = ResImg.L_INTRA_PSP_EXP;
			tgl = false;
			AbstractButton buttonProScanner = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_PROSCANNER);
			m_Buttons.add(buttonProScanner);
			m_InputButtons.add(buttonProScanner);
		}
	}
	
	@SuppressWarnings("serial")
	private void createTwainButtons()
	{
		Action action;
		ImageIcon icon, icon_s, icon_h;
		String tip;
		boolean tgl;
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onTwainSelectSource();
			}
		};
		icon = ResImg.loadIcon("icon_twain_source.png");
		icon_s = ResImg.loadIcon("icon_twain_source_s.png");
		icon_h = ResImg.loadIcon("icon_twain_source_h.png");
		tip = ResImg.TIP_TWAIN_SOURCE;
		tgl = false;
		AbstractButton buttonSourceTwain = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_TWAIN_SETUP);
		m_Buttons.add(buttonSourceTwain);
		m_InputButtons.add(buttonSourceTwain);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onTwainAcquire(false, false, true);
			}
		};
		icon = ResImg.loadIcon("icon_twain.png");
		icon_s = ResImg.loadIcon("icon_twain_s.png");
		icon_h = ResImg.loadIcon("icon_twain_h.png");
		tip = ResImg.TIP_TWAIN;
		tgl = false;
		AbstractButton buttonCaptureTwain = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ResImg.L_TB_H_TWAIN_CAPTURE);

		m_Buttons.add(buttonCaptureTwain);
		m_InputButtons.add(buttonCaptureTwain);

		// User defined TWAIN device capture buttons
		for (final TwainSource ts : TwainSource.getTwainSourcesFromDb()) {

			// A value of 0 skips the source entirely, and 0 is also the default when setting 13 is
			// missing, so sources without it get no button.
			int val = ts.getIntSetting(13, 0).intValue();
			if (val == 0) {
				continue;
			}

			String inm;
			String sinm;
			String hinm;
			// Icon names fall back to the standard TWAIN icons when a source has no custom
			// setting.
			inm = ts.getStringSetting(16, "icon_twain.png");
			sinm = ts.getStringSetting(17, "icon_twain_s.png");
			hinm = ts.getStringSetting(18, "icon_twain_h.png");
			val = ts.getIntSetting(19, 0).intValue();
			// Only the value 1 turns on study mode; any other value, including a missing one,
			// means no study. The flag and ts are final so the action captures the values for this
			// source.
			final boolean bUseStudy = val == 1;

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onTwainAcquire(false, ts, bUseStudy, true);
				}
			};
			icon = ResImg.loadIcon(inm);
			icon_s = ResImg.loadIcon(sinm);
			icon_h = ResImg.loadIcon(hinm);
			// The tooltip and label fall back to empty strings when settings 15 and 14 are unset.
			tip = ts.getStringSetting(15, "");
			tgl = false;
			AbstractButton buttonCaptureTwain_2 = createButton(action, icon, icon_s, icon_h, tip, tgl, false, ts.getStringSetting(14, ""));

			m_Buttons.add(buttonCaptureTwain_2);
			m_InputButtons.add(buttonCaptureTwain_2);
			m_CustomTWAINButtons.add(buttonCaptureTwain_2);
		}
	}

    private void onLaunchCephModule() {
        // Pending edits are saved before the ceph module takes over the current patient and
        // overview.
        this.m_ImageFrame.saveModified();
        this.m_ImageFrame.launchCephModule(this, this.m_CPatient,
                this.m_ClientWorkstation.getDeviceID(), this.m_OverviewPanel,
                this.m_ResourceProxy);
    }

    /**
     * Builds a toolbar button that starts disabled and is fixed to the size of its default icon.
     * defIcon must not be null, even though the icon setter checks for null, because its image
     * sets the size.
     */
    public static AbstractButton createButton(Action action, ImageIcon defIcon,
            ImageIcon pressedIcon, ImageIcon rollOverIcon, String desc,
            boolean toggle, boolean overviewButton, String jbuttonName) {
        action.putValue("ShortDescription", desc);
        AbstractButton item;
        if (toggle) {
            item = new JToggleButton(action);
        } else {
            item = new JButton(action);
        }
        if (jbuttonName != null) {
            item.setName(jbuttonName);
        }
        if (defIcon != null) {
            item.setIcon(defIcon);
        }
        if (pressedIcon != null) {
            item.setSelectedIcon(pressedIcon);
            item.setPressedIcon(pressedIcon);
        }
        if (rollOverIcon != null) {
            item.setRolloverIcon(rollOverIcon);
        }
        item.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        item.setAlignmentX(Component.LEFT_ALIGNMENT);
        item.setEnabled(false);
        // A null defIcon throws here. An image not yet loaded reports -1 for both sides, which
        // gives a negative size.
        Image defImage = defIcon.getImage();
        int imgWidth = defImage.getWidth(null);
        int imgHeight = defImage.getHeight(null);
        // Minimum, preferred and maximum are all set to the icon size so layouts never stretch or
        // shrink the button.
        item.setMinimumSize(new Dimension(imgWidth, imgHeight));
        item.setPreferredSize(new Dimension(imgWidth, imgHeight));
        item.setMaximumSize(new Dimension(imgWidth, imgHeight));
        if (jbuttonName != null) {
            item.putClientProperty("Romexis.ButtonTitle", jbuttonName);
        }
        return item;
    }

    /**
     * Adds the captured images to the context and shows them. A null list does nothing. With a
     * study and useStudyLayout the study layout is applied; otherwise the frame is reset to
     * panoLayout and each non-null image is added.
     */
    private void setCapturedImages(AbstractList<CDecodedImage> ar, CStudy study, boolean useStudyLayout, int panoLayout) {
        Frame owner = this.m_MainFrame;
        if (ar != null) {
            this.m_ImgContext.addImages(ar);
            if (study != null) {
                this.m_ImgContext.addCStudy(study);
            }
            // Sorting and notifying come before the overview refresh, so listeners and the
            // overview see the new images in order.
            this.m_ImgContext.sortData();
            notifyImageLoadListeners();
            setOverviewImages(true);
            if ((study != null) && (useStudyLayout)) {
                setStudyLayout(study);
            } else {
                this.m_ImageFrame.resetLayout(panoLayout);

                for (CDecodedImage image : ar) {

                    if (image != null) {
                        addImageToFrame(image);
                    }

                }
            }
            revalidate();
            // The overview toggle is selected before the synthetic event is fired, so
            // onShowOverview sees the selected state.
            this.m_ButtonShowOverview.setSelected(true);
            prepareOverview();
            onShowOverview(new ActionEvent(this.m_ButtonShowOverview, 0, null));
        }
    }

    /**
     * Runs a panoramic or cephalometric exposure and stores the result. Type 2 is ceph; any other
     * type is pano. Returns the last non-null image from a normal capture, and null on cancel, on
     * refused permission and after a SmartPan capture.
     */
    private CDecodedImage captureImage(int nImageType, CStudy study) {
        Frame owner = this.m_MainFrame;
        CDecodedImage image = null;
        LinkedList capturedImages = null;
        boolean addLicensed = this.m_App.isModuleOrFeatureLicensed(8);
        short gn;
        String title;
        short modality;
        if (nImageType == CImage.TYPE_CEPH) {
            title = ResImg.L_CEPHALOMETRIC_EXP;
            modality = DidapiWrapper.DIDAPI_XRAY_CEPH;
            gn = (short) RxSettings.getGN(126, 0);
        } else {
            title = ResImg.L_PANORAMIC_EXP;
            modality = DidapiWrapper.DIDAPI_XRAY_PAN;
            gn = (short) RxSettings.getGN(111, 0);
        }
        title = title + " - "
                + getPatientNameString(this.m_CPatient);
        CImagingPlan plan = getPlanForImageType(nImageType, PLAN_ANY);
        // With no imaging plan, capture needs permission 74. Otherwise it is allowed only for a
        // patient whose attribute 5 equals 2 and a user who has permission 79.
        if ((plan == null) && (!this.m_CUser.hasPermission(CUser.PERM_CAPTURE_XRAY_WITHOUT_APPROVAL))) {
            int patSex = -1;
            if (this.m_CPatient != null) {
                patSex = this.m_CPatient.getAttribInt(5, -1);
            }
            if ((this.m_CPatient == null) || (patSex != 2)
                    || (!this.m_CUser.hasPermission(CUser.PERM_CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, title, JOptionPane.WARNING_MESSAGE);

                return null;
            }
            System.out.println("XRayModule:captureImage:permission for virtual patients");
        }
        // A plan with no given study is tied to the study that belongs to that plan.
        if ((plan != null) && (study == null)) {
            study = getStudyForImagingPlan(plan);
        }
        // When local setting 40 is 1, reprocessing replaces capture and the dialog never opens.
        if (CLocalSettings.getIntVal(40) == 1) {
            return onDidapiReprocessing(modality);
        }
        DidapiCapturePanDlg dlg = new DidapiCapturePanDlg(owner, title, this.m_ImagingProxy, this.m_CPatient, isPatientPregnant(), this.m_WorklistEntry, this.m_CUser, this.m_ClientWorkstation.getDeviceID(), plan, m_DidapiWrapper, modality, gn, this.m_CLocalSettings, addLicensed);

        // The modal setVisible blocks until the dialog closes, so the flag covers the whole
        // exposure.
        this.m_DIDAPICapturing = true;
        dlg.setVisible(true);
        this.m_DIDAPICapturing = false;
        // A return value of IDOK means success. The last capture path is saved to setting 43, where
        // reprocessing reads it back. A failed save is only logged.
        if (dlg.getReturnValue() == RxDialog.IDOK) {
            try {
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(DidapiCapturePanDlg.m_LastCapture);
                DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 43, this.m_ClientWorkstation.getDeviceID(), setting);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            boolean studyUsed = true;
            capturedImages = dlg.getImages();
            // SmartPan gives several slices. Without a study, image param 1000 on the first image
            // picks a mode, and a template with a matching description is turned into a new study.
            if (dlg.isSmartPan()) {
                boolean templateTried = false;
                this.m_ImgContext.addImages(capturedImages);
                if (study != null) {
                    this.m_ImgContext.addCStudy(study);
                } else {
                    CDecodedImage currentImage = (CDecodedImage) capturedImages.getFirst();

                    ImageParam info = currentImage.getCImage().getImageParam(1000);

                    Enumeration templateIter = DidapiParams.m_SmartPanModes.keys();

                    if (info != null) {
                        boolean tplFound = false;
                        int mode = (int) info.getDoubleValue();
                        // This fallback is used only when the mode is not found. A null value read
                        // from the map blocks the template lookup.
                        String autoTemplate = "SmartPan + TMJ";

                        while (templateIter.hasMoreElements()) {
                            Integer key = (Integer) templateIter.nextElement();

                            if (mode == key.intValue()) {
                                tplFound = true;
                                autoTemplate = DidapiParams.m_SmartPanModes.get(key);
                                break;
                            }
                        }

                        System.out.println("XRayModule:captureImage:auto template:" + tplFound + ":" + autoTemplate);

                        if (tplFound && (autoTemplate != null)) {
                            ArrayList tplList = null;
                            try {
                                tplList = this.m_ImagingProxy.selectCTemplates();
                            } catch (Throwable t) {
                                t.printStackTrace(System.out);
                                JOptionPane.showMessageDialog(this.m_Owner, t.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                            }

                            if (tplList != null && !tplList.isEmpty()) {
                                Iterator tplIter = tplList.iterator();
                                while (tplIter.hasNext()) {
                                    CTemplate tpl = (CTemplate) tplIter.next();
                                    // Only the first template whose description matches exactly is
                                    // used. A null description throws here.
                                    if (tpl.getDescription().equals(autoTemplate)) {
                                        Study sgs = new Study();
                                        sgs.setTemplateID(tpl.getTemplateID());
                                        CStudy cs = new CStudy(sgs, tpl);
                                        insertNewStudy(cs);
                                        study = cs;
                                        templateTried = true;
                                        break;
                                    }
                                }
                            }
                        }

                    }

                }
                this.m_ImgContext.sortData();
                notifyImageLoadListeners();
                if (study != null) {
                    int nTotalSlices = dlg.getSmartPanSlices();
                    // Each slice fills the next free template slot for that slice index. On the
                    // first failed save the study is dropped and the later slices are skipped.
                    for (int slice = 0; slice < nTotalSlices; slice++) {
                        CTemplateImage ti = study.getCTemplate().getNextFree(nImageType, slice, null);
                        System.out.println("XRayModule:captureImage:slot:" + slice + ":" + (ti != null));

                        if (ti != null) {
                            if (!dlg.addSavedImageToStudy(owner, study, ti, slice)) {
                                study = null;
                                break;
                            }
                        }
                    }
                }
                // When a template study was created, the study layout is shown. Otherwise the
                // slices are sorted by layer and added directly.
                setOverviewImages(!templateTried);
                if (!templateTried) {
                    ArrayList smartPanImages = dlg.getSmartPanImages();
                    Collections.sort(smartPanImages, this.smartPanComparator);
                    addImageToFrame(smartPanImages);
                    smartPanImages.clear();
                } else {
                    this.m_ImageFrame.setStudyLayout(study);
                    this.m_ImageFrame.onZoomUniform();
                }
            } else {
                // The update clause runs after each image, including skipped nulls, so the study
                // is added to the context only for the first element of the list.
                for (Iterator it = capturedImages.iterator(); it.hasNext(); studyUsed = false) {
                    image = (CDecodedImage) it.next();
                    if (image == null) {
                        continue;
                    }
                    this.m_ImgContext.addImage(image);

                    if ((study != null) && (studyUsed)) {
                        this.m_ImgContext.addCStudy(study);
                    }
                    this.m_ImgContext.sortData();
                    notifyImageLoadListeners();

                    if (study != null) {
                        CTemplateImage ti = study.getCTemplate().getNextFree(nImageType, 0, null);

                        // If saving into the study fails, the study is dropped, so later images
                        // are not linked to it.
                        if ((ti != null)
                                && (!dlg.addSavedImageToStudy(owner, study, ti, 0))) {
                            study = null;
                        }
                    }

                    setOverviewImages(true);
                    addImageToFrame(image);
                }

            }

        }

        // Only a normal capture sets image, so only its last image updates the plan.
        if ((image != null) && (plan != null)) {
            LinkedList capturedImagesList = new LinkedList();

            capturedImagesList.add(image);
            updatePlan(capturedImagesList, plan, study);
        }
        return image;
    }

    /**
     * Lets the user reprocess a raw exposure instead of capturing. Options are 0 latest, 1 choose
     * a file, 2 launch DidapiConfig, 3 turn reprocessing off. Always returns null.
     */
    private CDecodedImage onDidapiReprocessing(short modality) {
        CDecodedImage image = null;
        boolean isMac = UITools.isMac();
        String rawName = null;
        Object[] options = {ResImg.L_REPROCESS_LATEST, ResImg.L_REPROCESS_CHOOSE, ResImg.L_REPROCESS_CALL_DIDAPI, ResImg.L_REPROCESS_TURN_OFF};

        int reprocOption = JOptionPane.showOptionDialog(this, ResImg.MSG_REPROCESSING_ON, ResImg.MSG_REPROCESSING_TITLE, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        // Chooses which DIDAPI string holds the last raw file name: 4 for ceph, 5 for modality 3,
        // 3 for pano, 2 otherwise. A null result falls back to setting 43.
        int col = 2;
        if (modality == DidapiWrapper.DIDAPI_XRAY_CEPH) {
            col = 4;
        } else if (modality == DidapiWrapper.DIDAPI_XRAY_INTRA) {
            col = 5;
        } else if (modality == DidapiWrapper.DIDAPI_XRAY_PAN) {
            col = 3;
        }
        int[] data = new int[2048];
        short[] len = new short[1];
        rawName = m_DidapiWrapper.getString(col, data, len);
        System.out.println("XRayModule:onDidapiReprocessing:Didapi.getString:" + len[0] + ":" + rawName);
        if (rawName == null) {
            rawName = CLocalSettings.getStringVal(43);
        }
        int[] rep = DidapiCaptureDlg.getImageFormat(modality);
        String sep = System.getProperty("file.separator");
        String ext = "tif";
        // Format 1 writes jpg; any other value writes tif. rep[1] is passed to ReprocessImage
        // unchanged.
        if (rep[0] == 1) {
            ext = "jpg";
        }
        // The old output is deleted first, so the exists check below only finds a file written by
        // this call.
        String outName = System.getProperty("java.io.tmpdir") + "Repro." + ext;
        try {
            new File(outName).delete();
        } catch (Exception exception) {
        }

        // A missing raw name switches to the file chooser. A path that is not found, or one that
        // names LastExp, is replaced by the newest file in the temp Images folder.
        if (reprocOption == 0) {
            if ((rawName == null) || (rawName.length() < 1)) {
                reprocOption = 1;
            } else if ((!new File(rawName).exists()) || (rawName.contains("LastExp"))) {
                // fall back to the newest file in the temporary image folder
                File fl = new File(System.getProperty("java.io.tmpdir") + "Images");
                if ((fl.exists()) && (fl.isDirectory())) {
                    long latestTime = 0L;
                    File latestFile = null;
                    File[] files = fl.listFiles();
                    // listFiles returns null if the folder cannot be read, and this loop would
                    // then throw.
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].lastModified() > latestTime) {
                            latestTime = files[i].lastModified();
                            latestFile = files[i];
                        }
                    }

                    if (latestFile != null) {
                        if (latestFile.getAbsolutePath().endsWith(".txt")) {
                            int idx = latestFile.getAbsolutePath().lastIndexOf(".");
                            if (idx > 0) {
                                rawName = latestFile.getAbsolutePath().substring(0, idx);
                            } else {
                                rawName = null;
                            }
                        } else {
                            rawName = latestFile.getAbsolutePath();
                        }
                    } else {
                        rawName = null;
                    }
                }

                if (rawName == null) {
                    reprocOption = 1;
                } else {
                    m_DidapiWrapper.ReprocessImage(rawName, outName, (short) rep[1]);
                }
            } else {
                m_DidapiWrapper.ReprocessImage(rawName, outName, (short) rep[1]);
            }
        }

        if (reprocOption == 1) {
            if ((rawName == null) || (rawName.contains("LastExp"))) {
                rawName = System.getProperty("java.io.tmpdir") + "Images";
            }
            File fl = new File(rawName);
            String title = fl.getPath();
            RxFileFilter pf = new RxFileFilter();
            pf.addExtension("jpg");
            pf.addExtension("tif");
            pf.addExtension("png");
            pf.addExtension("bmp");
            pf.setDescription("JPG, TIF, PNG & BMP Images");
            File[] sel = UITools.openFileChooser(this.m_MainFrame, pf, fl, null, null, false, true, true, false, true);

            if (sel != null) {
                fl = sel[0];
                if (fl != null) {
                    String selName = fl.getAbsolutePath();
                    System.out.println("XRayModule:captureImage:reprocessed fileChooser:sel:" + selName);
                    short ret = m_DidapiWrapper.ReprocessImage(selName, outName, (short) rep[1]);

                    // Return values 0 and 1 are not shown as errors. The chosen file is saved to
                    // setting 43 even when reprocessing fails.
                    if (ret > 1) {
                        DidapiCaptureDlg.showErrorMsg(this, ResImg.MSG_REPROCESSING_ERROR, null, ret, m_DidapiWrapper);
                    }
                    try {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(selName);
                        DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 43, this.m_ClientWorkstation.getDeviceID(), setting);
                    } catch (Throwable t) {
                        t.printStackTrace(System.out);
                    }
                }
            } else {
                System.out.println("XRayModule:captureImage:reprocessed fileChooser cancelled");
            }
        }

        // A successful import returns at once, so options 2 and 3 run only when no output was
        // imported.
        File fl = new File(outName);
        if (fl.exists()) {
            if (importImage(ResImg.L_IMPORT, fl, false, new ImageInfo(), false, -1, null, -1.0D, true, false, false, null)) {
                notifyImageLoadListeners();
                setOverviewImages(false);
                return image;
            }
        } else {
            System.out.println("XRayModule:captureImage:reprocessed file does not exist:" + outName);
        }

        if (reprocOption == 2) {
            try {
                if (isMac) {
                    Runtime.getRuntime().exec("java -Xdock:name=DidapiConfig -jar /Applications/ExampleVendor/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
                } else if (RxTools.is64bitWindowsProcess()) {
                    Runtime.getRuntime().exec("DidapiConfig.exe");
                } else {
                    Runtime.getRuntime().exec("DidapiConfig.exe");
                }
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this.m_Owner, e.getMessage(), ResImg.MSG_REPROCESSING_LAUNCH_ERROR, JOptionPane.ERROR_MESSAGE);
            }

            return image;
        }
        // This writes 0 to setting 40, which turns reprocessing off for this workstation on later
        // captures.
        if (reprocOption == 3) {
            try {
                LocalSetting setting = new LocalSetting();
                setting.setIntValue(0);
                DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 40, this.m_ClientWorkstation.getDeviceID(), setting);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
        return image;
    }

    /**
     * Builds the display name, with the display ID first when setting 57 is 1. cp must not be
     * null.
     */
    public static String getPatientNameString(CPatient cp) {
        int idAlgorithm = RxSettings.getGN(52, 0);

        int nameAlgorithm = RxSettings.getGN(51, 0);
        String patientName;
        if (RxSettings.getGN(57, 0) == 1) {
            patientName = cp.getDispID(idAlgorithm) + " "
                    + cp.getName(nameAlgorithm);
        } else {
            patientName = cp.getName(nameAlgorithm);
        }
        return patientName;
    }

    /**
     * Runs an intraoral capture. Returns the captured list, or null on cancel.
     */
    private LinkedList<CDecodedImage> captureIntra(CStudy study, CImagingPlan plan) {
        Frame owner = this.m_MainFrame;
        LinkedList capturedImages = null;
        short gn = (short) RxSettings.getGN(141, 0);
        boolean addLicensed = this.m_App.isModuleOrFeatureLicensed(8);
        DidapiCaptureIntraDlg dlg = new DidapiCaptureIntraDlg(owner, ResImg.L_INTRA_EXP + " - " + getPatientNameString(this.m_CPatient), this.m_ImagingProxy, this.m_CPatient, isPatientPregnant(), getPrimaryToothMask(), this.m_WorklistEntry, this.m_CUser, this.m_ClientWorkstation.getDeviceID(), study, plan, m_DidapiWrapper, gn, this.m_CLocalSettings, addLicensed);

        this.m_DIDAPICapturing = true;
        dlg.setVisible(true);
        this.m_DIDAPICapturing = false;
        if (dlg.getReturnValue() == RxDialog.IDOK) {
            try {
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(DidapiCaptureIntraDlg.m_LastCapture);
                DbTools.updateSetting(this.m_BaseProxy, this.m_CLocalSettings, 43, this.m_ClientWorkstation.getDeviceID(), setting);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            capturedImages = dlg.getCapturedImages();
            // For a plan with no study, each plan retake whose new image was captured is added to
            // the study of the original image. The last successful add sets the study.
            if ((capturedImages != null) && (plan != null) && (study == null)) {
                for (PlanImage pi : plan.getPlanImages()) {
                    int imageID = pi.getRetakeOfImageID();
                    int newImageID = pi.getImageID();
                    if ((imageID > 0) && (newImageID > 0)) {
                        for (Iterator it = capturedImages.iterator(); it.hasNext();) {
                            CDecodedImage image = (CDecodedImage) it.next();
                            if (image.getImageID() == newImageID) {
                                try {
                                    study = this.m_ImgContext.addRetakeToStudy(this.m_ImagingProxy, imageID, image, this.m_CUser.getPersonID());
                                } catch (Throwable t) {
                                    JOptionPane.showMessageDialog(this.m_MainFrame, "Failed to add image to study\n" + t.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    }
                }
            }
            // A study that has no row or has ID 0 is treated as none, so the images are shown with
            // plain layout 2.
            if ((study != null) && ((study.getStudy() == null) || (study.getStudy().getStudyID() == 0))) {
                study = null;
            }
            setCapturedImages(capturedImages, study, study != null, 2);
        }

        return capturedImages;
    }
    

	/**
	 * Implements IRxImagingModule:showOverview
	 */
	@Override
	public void showOverview(boolean show) {
		if (panelmain != null && show)  {
			fullscreenmain.setVisible(false);
			panelmain.setVisible(true);
		}
		if (m_ImageAdjustmentDlg != null && show) {
			// Only the setVisible call depends on isShowing. The panel restore below runs whenever
			// the adjustment dialog exists and show is true.
			if (m_ImageAdjustmentDlg.isShowing())
				m_ImageAdjustmentDlg.setVisible(false);
				// Puts the overview panel back into the parent saved by prepareOverview.
				// m_OldParent is then cleared so that the move can happen again.
				if (m_OldParent != null && m_OverviewPanel.getParent() != null) {
					m_OverviewPanel.getParent().remove(m_OldParent);
					m_OldParent.add(m_OverviewPanel);
					sizeImageBrowser(m_OldParent.getSize());
					m_OverviewPanel.showTabButtons(false);
					m_OverviewPanel.resize();
					m_OldParent = null;
				}	
		}
		m_ButtonShowOverview.setSelected(show);
		// The overview layout is skipped while an image is being prepared. The button's selected
		// state is still updated.
		if (!m_PreparingImage)
			onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		revalidate();
		repaint();
	}
	
	/**
	 * Runs only once until m_OldParent is cleared. The size limits are reset to null first so that
	 * getMinimumSize reports the panel's natural height before the new split is set.
	 */
	private void prepareOverview() {
		// Moves the overview panel from its original parent into the inner panel
		if (m_OldParent == null) {
			m_OldParent = m_OverviewPanel.getParent();
			m_OverviewPanel.getParent().remove(m_OverviewPanel);
			m_OverviewPanel.setMinimumSize(null);
			m_OverviewPanel.setPreferredSize(null);
			m_OverviewPanel.setMaximumSize(null);
			m_OverviewPanel.getComponent(0).setMinimumSize(null);
			m_OverviewPanel.getComponent(0).setPreferredSize(null);
			m_OverviewPanel.getComponent(0).setMaximumSize(null);
			int height = m_OverviewPanel.getMinimumSize().height;
			// Reserves 300 pixels of width beside the overview and the main image panel. The same
			// offset is used in onShowOverview.
			m_OverviewPanel.setPreferredSize(new Dimension(getWidth() - 300,height));
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(getWidth() - 300,getHeight() - height));
			m_InnerYPanel.add(m_OverviewPanel);
			m_OverviewPanel.showTabButtons(true);
		}
	}

	/**
	 * Invoked when show overview button is clicked
	 */
	protected void onShowOverview(ActionEvent evt) {
		AbstractButton src = (AbstractButton)evt.getSource();
		m_OverviewPanel.setVisible(src.isSelected());
		if (src.isSelected()) {
			int height = m_OverviewPanel.getMinimumSize().height;
			// A stored height greater than 0 overrides the minimum height. The main image panel
			// gets the rest of this module's height.
			if (m_OverviewPanel.m_StoredHeight > 0) {
				height = m_OverviewPanel.m_StoredHeight;
				System.out.println("XRayModule:onShowOverview:using stored height:" + height);
			}
			Dimension dim = getSize();
			Dimension upperDim = new Dimension(dim.width,height);
			Dimension lowerDim = new Dimension(dim.width,dim.height - height);
			if (m_ImageAdjustmentDlg != null) {
				JPanel ipanel = m_ImageAdjustmentDlg.getInnerPanel();
				// The upper area is narrowed by the adjustment panel's width. Only
				// sizeImageBrowser uses it, and it ignores the size.
				upperDim.width -= ipanel.getWidth();
				System.out.println("ControlPanel WIDTH:" + ipanel.getWidth() + ":xray width:" + dim.width + ":lower width:" + upperDim.width);
			}
			m_OverviewPanel.setPreferredSize(new Dimension(getWidth() - 300,height));
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(getWidth() - 300,getHeight() - height));
			sizeImageBrowser(upperDim);
		}
		else  {
			System.out.println("XRayModule:onShowOverview:Source Button Was Not Selected");
			int height = m_OverviewPanel.getPreferredSize().height;
			Dimension dim = getSize();
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(getWidth() - 300,getHeight()));
		}
		repaint();
	}

	protected void onSelectLayout() {
		ImageLayout selectedLayout = m_ImageFrame.getCurrentLayout();
		LayoutChooserDlg dlg = new LayoutChooserDlg(m_MainFrame,selectedLayout);	

		dlg.setVisible(true);
		if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
			try {
				selectedLayout = dlg.getSelectedLayout();
				if (selectedLayout != null) {
					m_ImageFrame.setImageLayout(selectedLayout,true);
					repaint();
				}

			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
		}
	}

	protected void onCloseAll() {
		m_ImageFrame.closeAll();
		// The full-screen and panel reset runs only with the new look enabled. In either case,
		// closing all images shows the overview again if it is hidden.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			if (fullscreenmain != null) 
				fullscreenmain.setVisible(false);
			if (panelmain != null)
				panelmain.setVisible(true);
			if (m_ImageAdjustmentDlg != null) {
				m_ImageAdjustmentDlg.setVisible(false);
				m_ImageAdjustmentDlg.clear();
			}
				if (m_OldParent != null && m_OverviewPanel.getParent() != null) {
					m_OverviewPanel.getParent().remove(m_OldParent);
					m_OldParent.add(m_OverviewPanel);
					Dimension d = m_OldParent.getSize();
					System.out.println("OLDPARENT SIZE:" + d + ":P:" + m_OldParent.getClass().getName());
					sizeImageBrowser(d);
					m_OverviewPanel.showTabButtons(false);
					m_OverviewPanel.resize();
					m_OldParent = null;
				}	
			m_OverviewPanel.clearSelection();

		}

		if (!m_OverviewPanel.isVisible())
			showOverview(true);
	}
	
	/**
	 * The dimension is not used. The panel is flagged to resize and repainted, and revalidate is
	 * deferred to the event queue so it runs after the current layout change.
	 */
	private void sizeImageBrowser(final Dimension dimension) {
		m_OverviewPanel.m_Resize = true;
		m_OverviewPanel.repaint();
		SwingUtilities.invokeLater(new Runnable() {		
			public void run () {
				m_OverviewPanel.revalidate();
			}
		});
	}
	
    public void onCapturePan() {
    	if (m_DidapiWrapper == null)
    		return;
    	
    	captureImage(1, null);
	}

	public void onCaptureCeph() {
    	if (m_DidapiWrapper == null)
    		return;
    	
		captureImage(2, null);
	}

	public void onCaptureIntra(boolean withPatient, boolean withMapping) {
    	if (m_DidapiWrapper == null)
    		return;
    	
		CImagingPlan cip = getPlanForImageType(3, withPatient ? PLAN_WITH_STUDY : PLAN_NO_STUDY);

		// Permission 74 allows exposure without a plan. Otherwise the patient must exist, have
		// attribute 5 equal to 2, and the user must hold permission 79, or a warning is shown and
		// nothing is captured.
		if (cip == null && !m_CUser.hasPermission(CUser.PERM_CAPTURE_XRAY_WITHOUT_APPROVAL)) {
			// without a plan, only test patients may be exposed, and only with the matching right
			int pflag = -1;
			if (m_CPatient != null)
				pflag = m_CPatient.getAttribInt(5, -1);
			if (m_CPatient == null ||
					pflag != 2 || 
					!m_CUser.hasPermission(CUser.PERM_CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL)) {
				JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_XRAY,ResImg.L_INTRA_EXP,JOptionPane.WARNING_MESSAGE);
				return;
			} else {
				System.out.println("XRayModule:captureImage:permission for virtual patients");
			}
		}

		CStudy cstudy = null;
		Frame pframe = m_MainFrame;
		if (cip != null)
			cstudy = getStudyForImagingPlan(cip);
		// The study selection is offered only when a patient is wanted and the plan gave no study.
		// If fill returns false, capture goes on with whatever cstudy holds, which may be null.
		if (withPatient && cstudy == null) {
			StudySelectionDlg sd = new StudySelectionDlg(pframe,ResImg.L_SELECT_STUDY_OR_TEMPLATE,false,withMapping);//false: no patient selection
			if (sd.fill(m_ImagingProxy, m_ImgContext,true,true)) {
				sd.setVisible(true);
				if (sd.getReturnValue() == JOptionPane.OK_OPTION) {
					cstudy = sd.getSelectedStudy();
				} else if (sd.getReturnValue() == RxDialog.IDOTHER) {
					cstudy = null;
				} else {
					return;
				}
			}
		}

		captureIntra(cstudy,cip);// cstudy may be null
	}


	private void onExposePsp(Component invoker) {
    	if (m_DidapiWrapper == null)
    		return;


		CImagingPlan cip = getPlanForImageType(3, PLAN_ANY);

		if (cip == null && !m_CUser.hasPermission(CUser.PERM_CAPTURE_XRAY_WITHOUT_APPROVAL)) {
			// without a plan, only test patients may be exposed, and only with the matching right
			int pflag = -1;
			if (m_CPatient != null)
				pflag = m_CPatient.getAttribInt(5, -1);
			if (m_CPatient == null ||
					pflag != 2 || 
					!m_CUser.hasPermission(CUser.PERM_CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL)) {
				JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_XRAY,ResImg.L_INTRA_EXP,JOptionPane.WARNING_MESSAGE);
				return;
			} else {
				System.out.println("XRayModule:captureImage:permission for virtual patients");
			}
		}

		DidapiPspExposureDlg psdlg = new DidapiPspExposureDlg(m_MainFrame,m_ImageFrame.getMainPanel(),ResImg.L_INTRA_PSP_EXP,m_ImagingProxy,cip,m_CPatient,m_CUser, m_DidapiWrapper);
		psdlg.setVisible(true);
	}
		
	
	/*
	 * Intraoral camera RMI connection
	 */
	public IRMIEventListener getIntraIRMIEventListener() {
		return m_RMIEventListener;
	}

	public boolean sendCamRMIShutdown() {
		boolean flag = true;
		try {
			// Event 1 is the shutdown request. Any exception, including a missing listener, gives
			// false instead of being thrown.
			m_RMIEventListener.eventReceived(IRMIEventListener.INTRACAM_SHUTDOWN_CMD_TYPE);
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	public void sendRMICommand(int command) throws Exception {
		m_RMIEventListener.eventReceived(command);
	}
	
	public void clearCamStatusFlag() {
		m_IntraCamActive = false;
		m_IntraCamLaunching = false;
	}

	public InputStream getIntraCamProcErrorStream() {
		return m_IntraCamProcess.getErrorStream();
	}	
	/*
	 * CAM connector
	 */
	public void onCaptureCam() {
		// This checks only m_IntraCamActive, not m_IntraCamLaunching. The camera work runs on a
		// new thread so that starting the process does not block the event thread.
		if (m_IntraCamActive == false) {
			new Thread(new Runnable() {
				public void run() {
					onCaptureCamThread();
				}
			}).start();
		} else {
			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam process already running or trying to start");
			JOptionPane.showMessageDialog(m_MainFrame,ResResource.MSG_ANOTHER_INTRACAM_PROCESS ,ResResource.T_MULTIPLE_PROCESS, JOptionPane.ERROR_MESSAGE);			
		}
	}
		
	
	/*
	 * DDX sender
	 */
	public void onDDXExport() {
		
		String dB = ResResource.L_DDX_DIALOG;
		CUser cu = m_App.getCurrentUser();
		if (cu != null)	{
			String pbk = cu.getCPerson().getDDXPublicKey();
			String prk = cu.getCPerson().getDDXPrivateKey();
			boolean uDDX = false;
			// Both keys must be present and longer than 20 characters before they are passed to
			// the DDX services. Only then is the user's name appended to the dialog title.
			if (prk != null && pbk != null && prk.length() > 20 && pbk.length() > 20)
				uDDX = true;

			if (uDDX) {
				m_DDXServices.setUserKeys(pbk, prk);

				if (cu != null) {
					String fn = cu.getFirstName();
					String ln = cu.getLastName();
					dB += " (" + fn + " " + ln + ")";
				}
			}
			
			
		}
		
		LinkedList tmpList = m_ImageFrame.getImageList();
		
		int tcount = m_ImageFrame.getImageCount();
		
		

		boolean noSync = tmpList.isEmpty();
		
		ImageInfo[] imageInfos = new ImageInfo[tcount];
		LinkedList[] imageTags = new LinkedList[tcount];

		// Because noSync is tmpList.isEmpty(), this runs exactly when the list is not empty. It
		// assumes getImageCount() is not larger than the list size, since get(i) runs up to
		// tcount.
		if (tmpList.size() != 0 || !noSync) { //if the imagefolder is empty
		    for (int i = 0; i < tcount; i++) {                   
	            CDecodedImage di = (CDecodedImage) tmpList.get(i);
	            CImage ci = di.getCImage();
	            ImageInfo ii = ci.getImageInfo();
	            imageInfos[i]= ii;
	            imageTags[i] = ci.getAttributes();
	        }	        
		} 
		// The dialog is created once and reused. Later calls only refresh its image data and
		// accounts.
		if (m_ddxSenderDlg == null) {		
			m_ddxSenderDlg = new DDXSenderDlg(m_App, m_ImagingProxy, null, m_MainFrame, dB, false, null);
		}

		m_ddxSenderDlg.setImageData(imageInfos, imageTags);
		m_ddxSenderDlg.setVisible(true);		
		m_ddxSenderDlg.updateAccounts();
		
		// Export the image files in the background and hand them to the dialog
		new Thread(new Runnable() {
			public void run() {
				try {
					fetchFilesForDDXExport();
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}).start();
	}
	
	/**
	 * Exports the viewed images to the DDX export folder on the calling thread. It then replaces
	 * the dialog's image data and file names with the results. The DDX dialog must already exist,
	 * since m_ddxSenderDlg is used without a null check.
	 */
	public void fetchFilesForDDXExport() {
		
		LinkedList allImages = new LinkedList();
		LinkedList viewedImages = m_ImageFrame.getViewedImages(allImages);
		
		int pcount = 1;	
		int tcount = viewedImages.size();
		String[] filesToSend = new String[tcount];
		
		ImageInfo[] imageInfos = new ImageInfo[tcount];
		LinkedList[] imageTags = new LinkedList[tcount];
		String folderName = DDXTools.getDDXExportFolder();	
		String imageName;
		int mtsize = 0;
		
		for (Iterator it = viewedImages.iterator(); it.hasNext();) {
			CDecodedImage di = (CDecodedImage) it.next();

			String imagetype = di.getImageInfo().getImageFormat();
			String defaultType = "jpg";
			
			// Works on a copy of the image info, so setImageSize below changes only the exported
			// metadata and not the loaded image.
			ImageInfo ii = new ImageInfo(di.getImageInfo());
			CPatient pCreator = m_CPatient;
			CPerson person = null;
			person = ExportTools.getOperatorForImage(m_ResourceProxy, ii);
			CImage ci = di.getCImage();
        	LinkedList implantsToMeta = ci.getImplants();
        	ImageView iv = new ImageView(di);
        	iv.setShowAnnotationsMode(true);
        	iv.setShowMeasurementsMode(true);
        	STLSplitter splitter = m_ImageFrame.getSTLSplitter();
        	// Implants marked deleted are skipped. Those with a source file get their voxel bytes
        	// from the frame's STL splitter, so the exported view draws the implant shapes.
        	if (implantsToMeta != null && implantsToMeta.size() > 0) {

            	Vector implantsV = new Vector();
            	double pxSize = ci.getCalibScale();
            	if (implantsToMeta != null) {
	                for (Iterator it1 = implantsToMeta.iterator(); it1.hasNext();) {
	                    CImplant implant = (CImplant) it1.next();
	                    if (implant.isDeleted())
	                    	continue;
	                    ImplantShape2D is = new ImplantShape2D(implant,pxSize);
	                    String stlfile = implant.getImplant().getSourceFile();
	                    if (stlfile != null) {
	                    	is.setVoxelBytes(splitter.getVoxelBytes(stlfile));
	                    }
	                    implantsV.add(is);
	                }
	            }
	        	iv.updateImplants(implantsV);
            }
			// pcount goes 1, 2, 3 across the loop and tcount is the total. With three viewed
			// images, the calls get (3,1), (3,2) and (3,3).
			imageName = ImgExporter.exportImage(this, folderName, DDXTools.createImageFileName(ii, ci.getAttributes()), di, tcount, pcount++, 0, false,defaultType , m_ImagingProxy, false, false, false, pCreator, person, iv,true);

			// A null name means the export of that image failed. Only successful exports go into
			// the arrays, packed from index 0 by mtsize. With 3 images where the second fails, the
			// slots are [img1, img3, null], and the trailing entries stay null.
			if (imageName != null) {
				mtsize++;
				File outputFile = new File(imageName);
				ii.setImageSize((int)outputFile.length());
				filesToSend[mtsize-1] = imageName;
				imageInfos[mtsize-1] = ii;
				imageTags[mtsize-1] = ci.getAttributes();
			}
		}	
		
		m_ddxSenderDlg.setImageData(imageInfos, imageTags);
		m_ddxSenderDlg.setFileNames(filesToSend);
		
	}

	public void onSmileDesignZipExport(LinkedList<CDecodedImage> allImages, String title, boolean exportXml)
	{
		new CloudSenderDlg(this, m_CUser, m_App, m_ImagingProxy,
				this, m_MainFrame, "Cloud Export", true, true, null, false, true)
				.createSmileDesignNonCloudPackage(allImages, title, exportXml);
	}
	
	
	/**
	 * Smile-Cloud exporter dialog
	 */
	public void onCloudExport() {
		onCloudExport(m_ImageFrame.getImageList(), false);
	}
	
	/**
	 * Smile-Cloud exporter dialog
	 */
	public void onCloudExport(LinkedList<CDecodedImage> allImages, final boolean exportXml) {

		final CUser loggedUser = m_App.getCurrentUser();
		String pib = loggedUser.getCPerson().getCloudUserName();

		boolean authenticationSuccess = false;

		// Without a session, a login is attempted. With one, only the cloud keys are checked.
		// Export goes ahead only if that step succeeds and the service still reports the user as
		// authenticated.
		if (!m_CloudServices.isAuthenticated(pib)) {
			CloudLoginDlg loginDlg = new CloudLoginDlg(
					m_App, loggedUser, ResBase.L_CLOUD_LOGIN, true);

			loginDlg.connectCloud();
			authenticationSuccess = loginDlg.isConnectionOk();
			loginDlg.setVisible(false);
		} else {
			CloudLoginDlg loginDlg = new CloudLoginDlg(
					m_App, loggedUser, ResBase.L_CLOUD_LOGIN, true);
			authenticationSuccess = loginDlg.checkCloudKeys();
			loginDlg.setVisible(false);
		}

		CUser cu = m_App.getCurrentUser();
		pib = cu.getCPerson().getCloudUserName();

		if (authenticationSuccess && m_CloudServices.isAuthenticated(pib)) {
			final CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);

			boolean ok = checkExtraAuthentication();

			if (accInfo == null) {
				System.out.println("onCloudExport(): Account info null.");
				CloudResponseCarrier crc = m_CloudServices.getAuthenticationResponse();
				// A missing account with HTTP status 200 shows no message. Any other status shows
				// a cloud error, and a null response shows nothing.
				if (crc != null && crc.getHttpStatusCode() == 200){
					// All OK no messages!
				} else if(crc != null){
					CloudSenderDlg.showCloudError(crc.getHttpStatusCode());
				}
			} else if (!ok) {
				System.out.println("onCloudExport(): Extra login FAILED or CANCELLED.");
			} else {
				final XRayModule thisObject = this;
				// This is cleared before the invokeLater is queued so that the polling thread
				// below only sees the new dialog. A dialog left from an earlier export would
				// otherwise pass the null check at once.
				m_cloudSenderDlg = null;

				SwingUtilities.invokeLater(new Runnable() {
					public void run () {
						m_cloudSenderDlg = new CloudSenderDlg(XRayModule.this, XRayModule.this.m_CUser, m_App,
								m_ImagingProxy, thisObject, m_MainFrame, "Cloud Export",
								true, true, accInfo, false, exportXml);
					}

				});

				// Copied into a final local because the anonymous Runnable below can only capture
				// final variables, and the allImages parameter is not final.
				final LinkedList<CDecodedImage> allImages2 = allImages;
				new Thread(new Runnable() {
					public void run () {

						// Polls up to 50 times at 100 ms, about 5 seconds, for the dialog that the
						// invokeLater block builds on the event thread. If it is still null after
						// that, the export quietly stops, with no message to the user.
						for (int i = 0; m_cloudSenderDlg == null && i < 50; ++i) { // 5 second allowance for GUI to set m_cloudSenderDlg
							System.out.println("m_cloudSenderDlg null, waiting other thread to initialize it... turn: " + i);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace(System.out);
							}
						}

						if (m_cloudSenderDlg  == null) {
							return;
						}

						m_cloudSenderDlg.updateContactList();
						m_cloudSenderDlg.clearSelectedAttachmentsList();

						if (accInfo.getOrderStatus() == 0)
							System.out.println("Cloud order status inactive");

						m_cloudSenderDlg.setAvailableAttachments(m_ImgContext.getImages(9));

						// Without the XML export, each image is flattened with its annotations and
						// measurements drawn in. The result is stored as the processed image, so
						// the cloud package sends what the user sees.
						if (exportXml == false) {
							for (Iterator<CDecodedImage> it = allImages2.iterator(); it.hasNext();) {
								CDecodedImage di = it.next();
								ImageView imageview = new ImageView(di);
								imageview.setShowAnnotationsMode(true);
								imageview.setShowMeasurementsMode(true);												   
								BufferedImage printImage = ImagePaintTools.getPaintedImage(di, imageview);
								di.setProcessedImage(printImage);
							}
						}

						m_cloudSenderDlg.setAccountInfo(accInfo);
						m_cloudSenderDlg.init2DCloudPackage(allImages2, m_CloudServices.getKonakartId());
						m_cloudSenderDlg.setVisible(true);
					}
				}).start();
			} // extra auth ok
		} // cloud authentication ok
	}

	/**
	 * Check if an external authentication needs to be performed. If not options
	 * 906 is set, simply consider the user as being authenticated.
	 */
	private boolean checkExtraAuthentication()
	{
		boolean bAuth = true;
		
		final int N_EXTRA_AUTH = RxSettings.getGN(906, 0);
		if( N_EXTRA_AUTH <= 0) return bAuth;
		
		bAuth = false;
		int comparisonResult;
		CloudLoginDlg clDlg = new CloudLoginDlg(m_App, m_CUser, ResBase.L_CLOUD_LOGIN, true, true);
		do {
			clDlg.compareLoginToActiveCredentials();
			comparisonResult = clDlg.getComparisonResult();
			if( comparisonResult == 0)
			{
				bAuth = true;
			} else if ( comparisonResult == 1)
			{
				bAuth = false;
				JOptionPane.showMessageDialog(m_MainFrame, ResBase.L_CLOUD_CREDS_DONT_MATCH, ResBase.L_CLOUD_LOGIN, JOptionPane.ERROR_MESSAGE);
			}
		} while ( !bAuth && (comparisonResult != 2));      // repeat until the credentials match or the result is 2


		return bAuth;
	}
	
	
	@Override
	public String exportSTLToCloudPackage(String resultDirPath,
			CImage stlImg, String title, boolean bAdjustBottom) {
		return null;
	}

	@Override
	public LinkedList<String> export3x3DforCloudPackage(String dirPath,
			String title, boolean bAutoAdjustMiddleOfRenderedCube,
			boolean bAdjustBottom) {
		return null;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean dummy)
	{
		return (new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, dummy, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false)).getApproval(this);
	}

	/**
	 * Writes the info file of a cloud export image, using the person of the
	 * currently active user as creator.
	 */
	@Override
	public void writeCloudImageInfoFile(CDecodedImage img, String rootDir, CPatient cPat, String outPath, boolean bUncryptedImg, String imgFormat)
	{
		CPerson cPerson = this.m_CUser.getCPerson();
		String targetPath = outPath + ".txt";
		RxLogWriter.writeLogMsg("Cloud: Writing info file " + targetPath);
		ImgExporter.writeInfoFile(img, rootDir, cPat, cPerson, targetPath, bUncryptedImg, imgFormat);
	}



	@Override
	public void exportDicomImage(CDecodedImage cdi, File targetFile, String exportType) {
		ImgExporter.exportDicomImage(m_ImageFrame.getMainPanel(), this.m_CPatient, this.m_CLocalSettings, this.m_CUser, this.m_App, cdi, targetFile.getPath(), exportType);
	}


    /**
     * Capture with intracam device
     */
    public void onCaptureCamThread()
    {
    	CDicomAe mppsAE = null;
    	boolean isMPPSOn = false;
    	CStudy study = null;
    	MppsSenderThread mppsSenderThread = null;
    	CSeries series = null;
    	PerformedProcedureStep pps = null;
    	try
    	{
    		m_IntraCamLaunching = true;
	    	
    		final int DEFAULT_REG_PORT = IRMIEventListener.INTRACAM_RMI_PORT;									                     // Default Port for RMI Registry
    		final int REG_PORT   = CLocalSettings.getIntVal( 44, DEFAULT_REG_PORT);  // Port for RMI Registry
    		
    		String strJarName = "IntraCamExe.jar";
    		if(  UITools.isMac()) strJarName = "IntraCamQTExe.jar"; 
    		String classPathURL = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
    		File f = null;
    		boolean bWebStart = false;
    		if( classPathURL.toLowerCase().startsWith("http") )
    		{
    			System.out.println("XRayModule:onCaptureCam:WebStart detected, check for " + strJarName); 
    			final String RMS_CAM_EXE = classPathURL.replaceFirst("Romexis.jar", strJarName);
    			bWebStart = true;
    			f = new File(System.getProperty("java.io.tmpdir") + strJarName);
    			File fIni = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
    			strJarName = f.getAbsolutePath();
    			System.out.println("XRayModule:onCaptureCam:downloading " + strJarName + " to temp from:"+RMS_CAM_EXE);
    			FileTransfer ft = new FileTransfer();
    			ft.download(new URL(RMS_CAM_EXE), f);
    			
    			if( !UITools.isMac()) // intracam.ini, intracam.dll, intracamJ.dll  
    			{
	    			File fJ = new File(System.getProperty("java.io.tmpdir") + "intracamJ.dll");
	    			String RMS_CAM_J = RMS_CAM_EXE.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
	    			ft.download(new URL(RMS_CAM_J), fJ);
	    			
	    			File fC = new File(System.getProperty("java.io.tmpdir") + "intracam.dll");
	    			String RMS_CAM = RMS_CAM_J.replaceFirst("intracamJ.dll", "intracam.dll");
	    			ft.download(new URL(RMS_CAM), fC);
	
	    			fIni = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
	    			String RMS_CAM_INI = RMS_CAM.replaceFirst("intracam.dll", "intracam.ini");
	    			ft.download(new URL(RMS_CAM_INI), fIni);
    			}
    		}

    		String tmpDir = System.getProperty("java.io.tmpdir");
    		String exeCmd = "";
    		LinkedList<String> cmdList = new LinkedList<String>();
    		
    		if( !UITools.isMac())
    		{
    			String java32 = RxClientTools.get32bitJavaCmd();
    			if( java32 == null) { RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java"); java32="java";}
	    		if ( bWebStart)
	    		{
	    			exeCmd = "cmd /C cd "+ tmpDir + " & " + java32 + " -Xmx300m -jar " + strJarName +" " + REG_PORT + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
	    		}
	    		else
	    		{
	    			cmdList.add(java32);
	    			cmdList.add("-Xmx300m");
	    			cmdList.add("-jar");
	    			cmdList.add(strJarName);
	    			cmdList.add("" + REG_PORT);
	    			cmdList.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
	    		}
    		}else
    		{
    			String java32 = RxClientTools.get32bitJavaCmd();
    			if( java32 == null) { RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java");java32 ="/System/Library/Java/JavaVirtualMachines/1.6.0.jdk/Contents/Home/bin/java";}
	    		if( bWebStart)
	    		{
	    			exeCmd = "cd "+ tmpDir + " & " + java32 + "-d32 -Xmx300m -jar " + strJarName +" " + REG_PORT;
	    		}
	    		else
	    		{
	    			cmdList.add(java32);
	    			cmdList.add("-d32");
	    			cmdList.add("-Xmx300m");
	    			cmdList.add("-jar");
	    			cmdList.add(strJarName);
	    			cmdList.add("" + REG_PORT);
	    		}
    		}

    
    		int nSendMPPS   = RxSettings.getGN(192, 0);
    		isMPPSOn = nSendMPPS == 1;
    		if( m_WorklistEntry == null) isMPPSOn = false;
    		if( isMPPSOn )
    		{
    			System.out.println("Sending DICOM MPPS messages");
    			// look if AE with ID=191 ('DICOM MPPS') is defined 
    			mppsAE = DbTools.getDicomAE(m_ImagingProxy, this, 191 /*AE ID*/, "DICOM MPPS");
    			if( mppsAE == null) 
    			{
    				RxLogWriter.writeLogMsg("MPPS enabled but AE not defined!" ); return;
    			} else
    			{
	    			Series ser = new Series();
		    		ser.setSeriesNumber(10);
		    		if( study != null) ser.setStudyID( study.getStudy().getStudyID());						    		
		    		ser.setSeriesInstanceUID( DicomTools.generateUID( m_CPatient.getPersonID()));
		    		int nDate = RxTimeTools.getDateInt();
		    		int nTime = RxTimeTools.getTimeInt();
		    		ser.setSeriesDate( nDate);
		    		ser.setSeriesTime( nTime);									    									    		
		    		ser.setModality( "XC");
		    		series = new CSeries( ser);
		    		
					RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
					pps = new PerformedProcedureStep();
					if (mppsSenderThread != null)
						mppsSenderThread.interruptThread();
					int nDevID = m_ClientWorkstation.getDeviceID();
					mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, pps, m_CPatient, m_WorklistEntry, study, series, nDevID, mppsAE, this.m_CLocalSettings);
					mppsSenderThread.startThread();
    			}
    		}

    		m_IntraCamActive = true;
    		m_IntraCamLaunching = false;
    		System.out.println("XRayModule:onCaptureCam:starting intracam process:");
    		if( bWebStart)
    		{
    			RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: starting (WebStart): " + exeCmd, true);
    			m_IntraCamProcess = Runtime.getRuntime().exec(exeCmd);
    		}
    		else
    		{
    			RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: starting: " + Arrays.toString(cmdList.toArray()), true);
    			ProcessBuilder pb = new ProcessBuilder(cmdList);
    			m_IntraCamProcess = pb.start();
    		}

			boolean bRetry = true;
    		try
    		{
    			Thread.sleep(1000 );
    			Registry registry = LocateRegistry.getRegistry( "127.0.0.1", REG_PORT, new RMISSLClientSocketFactory());

    			Remote remoteObject = registry.lookup( "ROMEXIS_INTRACAM");
    			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam communication started: remote:"+remoteObject.getClass().getName());
    			m_RMIEventListener = (IRMIEventListener) remoteObject;

    			m_RMIEventListener.eventReceived( 8);
    			bRetry = false;
    		}catch( Exception ex)
    		{
    			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam process not found: retry after 10 seconds" );
    		}

			// retry once after a longer wait
    		if( bRetry)
    		{
    			try
    			{
    				Thread.sleep(10000);
    				Registry registry = LocateRegistry.getRegistry( "127.0.0.1", REG_PORT, new RMISSLClientSocketFactory());

	    			Remote remoteObject = registry.lookup( "ROMEXIS_INTRACAM");
	    			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam communication started: remote:"+remoteObject.getClass().getName());
	    			m_RMIEventListener = (IRMIEventListener) remoteObject;
	    			bRetry = false;
    			}catch( Exception ex)
	    		{
	    			System.out.println("XRayModule:onCaptureCam:error looking up remote in registry:"+ex);
	    			ex.printStackTrace(System.out);
	    			RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: ERROR: Communication with intracam process failed", ex);
	    		}
    		}


    		m_IntraCamProcess.waitFor();

    		// copy the remaining output of the process to System.out
    		int iBla = 0;
    		iBla = m_IntraCamProcess.getInputStream().available();
    		if( iBla > 0)
    		{
    			byte buf[] = new byte[iBla];
    			m_IntraCamProcess.getInputStream().read(buf);
    			System.out.write( buf);
    		}
    		iBla = m_IntraCamProcess.getErrorStream().available();
    		if( iBla > 0)
    		{
    			byte buf[] = new byte[iBla];
    			m_IntraCamProcess.getErrorStream().read(buf);
    			System.out.write( buf);
    		}
    		
    		RxLogWriter.writeLogMsg("XRayModule:onCaptureCam:intracam process ended");

    	} catch ( Exception e)
    	{
    		RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: ERROR, intraCam process", e);
    		JOptionPane.showMessageDialog(this, "Failed to start intracam process, "+e.getMessage(), ResImg.L_INTRACAM_ERR, JOptionPane.ERROR_MESSAGE);
    	}
    	finally
    	{
    		m_IntraCamActive = false;
    		m_RMIEventListener = null;
    		m_IntraCamLaunching = false;
    	}
    	
    	
    	// read the PNG images PmIntraCam<n>.png left by the intracam process; the name of a file
    	// beginning with 'PmIntraCam_' holds the serial number of the device
    	try
    	{
    		int nCam = 0;
    		BufferedImage bi 							= null;
    		AbstractList<CDecodedImage>lstSaved         = new ArrayList<CDecodedImage>();
    		String strSerial                            = null;
    		do
    		{
    			try 
    			{
    				bi = null;
    				File f = null;
    				String strFile = FileTools.getTempDir() + "PmIntraCam" + nCam +".png";
    				bi = ImageIO.read(new File(strFile));
    				new File(strFile).delete();
    				LinkedList<File> llFiles = FileTools.findFilesBeginFromFolder(new File(FileTools.getTempDir()),"PmIntraCam_");
    				if( llFiles != null && llFiles.size() > 0)
    				{
    					for( int j = 0; j < llFiles.size(); j++)
    					{
    						f = llFiles.get(j);
    						strSerial = StrTools.getSubStringBetweenSeps( f.getName(), "_", "\\.");
    						if( strSerial == null) RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: Could not find/parse USB serial number");
    						else RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: Serial number: " + strSerial);
    						f.delete(); 
    					}    				
    				}
    			} catch ( Exception ex)
    			{
    				RxLogWriter.writeLogMsg("XRayModule:onCaptureCam:no image from intracam:" + ex);
    				break;
    			}
    			
    			if( bi != null)
    			{
	    			ImageInfo imgInfo   = new ImageInfo();
	    			imgInfo.setBitDepth( ImageTools.getBitDepth(bi));
	    			imgInfo.setImageFormat("jpg");
					if( m_CPatient != null) imgInfo.setPatientID( m_CPatient.getPersonID());
					if( m_CUser != null) imgInfo.setUpdatedBy( m_CUser.getPersonID());
					imgInfo.setImageType( CImage.TYPE_PHOTO);
					imgInfo.setImageSource( CImage.SOURCE_PM_CAMERA);
					
					try
					{
						byte byteArr[] = ImageTools.getImageAsByteArr(bi, imgInfo.getImageFormat());
						CImage newImage = new CImage( imgInfo, byteArr);
							
						if(m_CUser != null)
						{
								newImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
								imgInfo.setOperatorID(m_CUser.getPersonID());							
						}
						if( strSerial != null) newImage.replaceAttribute( CImage.AT_DETECTOR_ID, strSerial);

						CStudy parentStudy = null;
						if(this.m_WorklistEntry != null)
						{
							PMDcmTools.addWorklistInfo( newImage, this.m_WorklistEntry);
						}
					    CImage imgObj = m_ImagingProxy.insertImage( m_CPatient, parentStudy, newImage, byteArr, m_ClientWorkstation.getDeviceID(), false);				    
						CDecodedImage cdimg = new CDecodedImage( imgObj);
						cdimg.setImage( bi);
						lstSaved.add( cdimg);
						
						// for MPPS: add image to MPPS series
						if( isMPPSOn ) { series.addImage( cdimg);}
					} catch( Throwable ex)
					{
						ex.printStackTrace(System.out);
						JOptionPane.showMessageDialog(this, "Failed to save image\n" + ex.getMessage(), ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
					}
				}
				nCam++;
    		}while(true);
    		
    		if( !lstSaved.isEmpty())
    		{
    			setCapturedImages( lstSaved, null, false, 2);    			
    		}
    		
    	}catch( Exception ex)
    	{
    		RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam error:" + ex);
    	}

    	if( isMPPSOn ) 
    	{
			if( mppsSenderThread != null) mppsSenderThread.interruptThread();
    		mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, null, pps, m_CPatient, m_WorklistEntry, study, series, m_ClientWorkstation.getDeviceID(), mppsAE, this.m_CLocalSettings);
    		mppsSenderThread.startThread();
    	}
    }

	
	private boolean initTwainLib()
	{
		if (m_TwainWrapper == null)
		{
	        final boolean IS_TWAIN_LOADED = TwainWrapper.isLoaded();
	        if( IS_TWAIN_LOADED == false)
	        {
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to load library PmTwainJ\n", ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
	        }
	        m_TwainWrapper = new TwainWrapper();                         // call init() only once
	        try
			{
	        	m_TwainWrapper.init();
			} catch (Throwable t)
			{
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to initialize TWAIN\n"+t.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
			}
    	}
		return true;
	}
	

	/**
	 * Wrap call to proscanner modal dialog
	 * 
	 * @param path
	 *            folder from which the ProScanner files are deleted
	 */
	private LinkedList<CDecodedImage> captureProScanner(CStudy study, CImagingPlan plan, String path)
	{
		Frame		frame = this.m_MainFrame;
		LinkedList<CDecodedImage> lstCdi = null;

		// delete (if existing) any file from previous scanner captures
		LinkedList<File> delFiles = FileTools.findFilesBeginFromFolder(new File(path), "_pm_proscanner_files_");
		for (File f : delFiles )
		{
			if (f.exists())
			{
				f.delete();
			}
		}

		// call modal dialog
		ProScannerCaptureDlg pscd = new ProScannerCaptureDlg(frame, (ResImg.L_TB_H_PROSCANNER + " - " + getPatientNameString(m_CPatient)),
				this.m_ImagingProxy, this.m_CPatient, this.isPatientPregnant(), this.getPrimaryToothMask(), 
				this.m_WorklistEntry, this.m_CUser, this.m_ClientWorkstation.getDeviceID(), study, plan, this.m_CLocalSettings, false);
		pscd.setVisible(true);

		// after dialog has been closed, get the images in variable 'lstCdi', and
		// (in case of plan) get updated plan, and set the images into the main panel
		if (pscd.getReturnValue() == JOptionPane.OK_OPTION )
		{
			lstCdi = pscd.getCapturedImages();

			if (lstCdi != null && plan != null && lstCdi.size() > 0)
			{
				// update plan
				plan = updatePlan(lstCdi, plan, study);

				// without a study, add retaken images to the study of the original image
				if (study == null)
				{
					for (PlanImage pi : plan.getPlanImages())
					{
						int rOfId = pi.getRetakeOfImageID();
						int imgID = pi.getImageID();

						if (rOfId > 0 && imgID > 0)
						{
							// run thru the images
							for (CDecodedImage cdi : lstCdi)
							{
								if (cdi.getImageID() == imgID)
								{
									// add the image to study defined by 'rOfId'
									try
									{
										study = m_ImgContext.addRetakeToStudy(m_ImagingProxy, rOfId, cdi, m_CUser.getPersonID());
									} catch (Throwable t)
									{
										JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" + t.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
				}

			}

			// delete the ProScanner files from the folder
			if ((lstCdi != null) && (lstCdi.size() > 0))
			{
				LinkedList<File> delProscannerFiles = FileTools.findFilesBeginFromFolder(new File(path), "_pm_proscanner_");
				for (File f : delProscannerFiles )
				{
					if (f.exists())
					{
						f.delete();
					}
				}
			}

			// set the captured images into the main panel
			if (lstCdi != null && lstCdi.size() > 0)
			{
				if ((study != null) && ((study.getStudy() == null) || (study.getStudy().getStudyID() == 0)))
				{
					study = null;
				}
				setCapturedImages(lstCdi, study, (study != null), 2);
			}
		}

		return lstCdi;
	}		
	
	
	/**
	 * Shows the TWAIN capture dialog and returns the images it captured, or null if the dialog was
	 * not accepted.
	 */
	private LinkedList<CDecodedImage> captureTWAINStudy(CStudy cs,CImagingPlan ip,String proScannerTempFile,TwainSource ts ){
		Frame f = m_MainFrame;
		TWAINCaptureDlg d;
		CImagingPlan plan;
		LinkedList<CDecodedImage> li = null;
		File fdir = new File(proScannerTempFile);
		// Leftover "twainfiles" files are removed first so that files from an earlier run cannot
		// mix into this capture.
		for (File fx : FileTools.findFilesBeginFromFolder(fdir, "twainfiles")) if (fx.exists()) fx.delete();
		plan = ip;
		d = new TWAINCaptureDlg(f, getPatientNameString(m_CPatient),m_ImagingProxy, m_CPatient,isPatientPregnant(),getPrimaryToothMask(),m_WorklistEntry,m_CUser,m_ClientWorkstation.getDeviceID(),cs,ip,m_CLocalSettings,false,ts);
		d.setVisible(true);
		// A return value of IDOK means the dialog was accepted; any other value leaves li null.
		if (d.getReturnValue() == RxDialog.IDOK)
		{
			li = d.getCapturedImages();
			if (li != null && plan !=null && li.size()>0)
			{
				plan= updatePlan(li,plan,cs);
				// retaken images are added to the study of the image they replace
				if (cs == null)
					for (final PlanImage pli : plan.getPlanImages() )
					{
						// A plan image counts as a retake only when both its own image ID and the
						// ID it replaces are positive.
						int riid = pli.getRetakeOfImageID();
						int iid = pli.getImageID();
						if (riid > 0 && iid > 0 )
							for ( CDecodedImage p : li)
								if ( p.getImageID() == iid )
									try {
										// cs is replaced by the study the retake was added to, so
										// the setCapturedImages call below links the images to
										// that study.
										cs= m_ImgContext.addRetakeToStudy(m_ImagingProxy, riid, p, m_CUser.getPersonID());
									}
									catch(Throwable t)
									{
										javax.swing.JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" + t.getMessage(),RxText.T_ERR_DB,javax.swing.JOptionPane.ERROR_MESSAGE);
									}
					}
			}
			if (li != null && li.size() > 0)
			{
				for (File fx : FileTools.findFilesBeginFromFolder(fdir, "_PM_TWAIN_")) if (fx.exists()) fx.delete();
			}
			if (li != null && li.size() > 0)
			{
				if (cs != null)
				{
					// A study with no study object or with study ID 0 is handled as no study, and
					// the images are stored without one.
					if (cs.getStudy() == null || cs.getStudy().getStudyID() == 0)
						cs = null;
				}
				setCapturedImages(li, cs, (cs != null),2);
			}
		}
		return li;
	}
	/**
	 * XRayModule.onProScannerAcquire
	 * Acquires images from ProScanner, either into a capture study or by running
	 * the scanner application and importing the files it produces.
	 */
	public void onProScannerAcquire(boolean bCalledByPmBridge,boolean proScanToCapture,boolean isAdmin) {
		
		Object parent = null;
		
		CImagingPlan plan = null;
		CStudy study = null;
       String tempst;
		
		// This temp folder path must match the one built in readProScannerFiles, because the
		// scanner's file list is looked up there.
		if (!UITools.isMac()) {
			tempst = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		}else{
			tempst = "/Library/Preferences/Taltalor/ProScanner/";
		}
		final String tempdir = tempst;
		// Acquisition stops here if the temp folder check fails.
		if (!getProScannerTempFiles(tempdir,true)) {
			return;
		}
		
		m_bCalledByPmBridge = bCalledByPmBridge;
		
		// The second argument depends on whether the scan goes into a capture study.
		plan = getPlanForImageType(3, (proScanToCapture ? PLAN_WITH_STUDY : PLAN_NO_STUDY));
		parent = m_MainFrame;
		study = null;
		if (plan != null) {

			study = getStudyForImagingPlan(plan);
		}

		// The study selection dialog is shown only when the plan gave no study.
		if (proScanToCapture && (study == null)) {
			final StudySelectionDlg dlg = new StudySelectionDlg((Frame)parent, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false,isAdmin);

			if (dlg.fill(m_ImagingProxy, m_ImgContext, true, true)) {
				dlg.setVisible(true);

				// IDOK uses the selected study, IDOTHER continues without a study, and any other value
				// cancels the whole acquisition.
				if (dlg.getReturnValue() == RxDialog.IDOK)
					study = dlg.getSelectedStudy();
				else if (dlg.getReturnValue() == RxDialog.IDOTHER) {
					study = null;
				} else {
					return;
				}
			}
		}

		if (proScanToCapture) {
			captureProScanner(study, plan,tempdir);
			return;
		}
		// otherwise run the scanner application and import the files it writes
		
		m_OverviewPanel.clearSelection();
		
		m_bCalledByPmBridge = bCalledByPmBridge;
		
		// we create the thread that runs the scanner application
		m_proscannerThread = new Thread(new Runnable() { 
			public void run() {
				try {
				int pn = m_CPatient.getPersonID();
				// The list file name carries the patient ID. For patient 42 it is
				// "_pm_proscanner_files_42.txt", the same name readProScannerFiles reads.
				final File flst = new File(tempdir +  "_pm_proscanner_files_" + pn + ".txt");
				// we try to delete the list of files if exists due to error(s) in previous scanning rounds	
				flst.delete();
				LinkedList<String> params = new LinkedList<String>();
				int proscannerPictureQuality = RxSettings.getGN(223,0);
				int proscannerPictureCompression = RxSettings.getGN(222,0);
				if( !UITools.isMac() ) { //windows case	
					params.add("ProScannerApp.exe");
					params.add("-p:" + Integer.toString(pn));
					// The quality argument is passed only when the compression setting equals 1.
					if (proscannerPictureCompression == 1) {
						params.add("-q:" + Integer.toString(proscannerPictureQuality));
					}
				} else { //mac case				
					params.add("./ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
					// first argument on mac is the patient id
					params.add(Integer.toString(pn));
					if (proscannerPictureCompression == 1)
					{
						params.add("-Jpeg ");
						params.add(Integer.toString(proscannerPictureQuality));
					}
				}//else isMac
				
				//instantiate and start the process
				m_PROScannerProcess = new ProcessBuilder(params).start();
				System.out.println("XRayModule:onProScannerAcquire:starting scanner process");
				// This blocks only the worker thread. The UI thread is held by the modal dialog
				// shown after start().
				m_PROScannerProcess.waitFor(); 
				System.out.println("XRayModule:onProScannerAcquire:scanner process ended");
				
				// pass on whatever the scanner process wrote to its output streams
				int iAvailable = 0;
				// available() reports only what is already buffered, so one read per stream is
				// done and any later output is not read.
				if ((iAvailable = m_PROScannerProcess.getInputStream().available()) > 0) {
					byte[] rawdata = new byte[iAvailable];
					m_PROScannerProcess.getInputStream().read(rawdata);
					System.out.write(rawdata);
				}
				if ((iAvailable = m_PROScannerProcess.getErrorStream().available()) > 0) {
					byte[] puhdata = new byte[iAvailable];
					m_PROScannerProcess.getErrorStream().read(puhdata);
					System.out.write(puhdata);
					
				}
				
				// Disposing the modal dialog lets setVisible(true) below return on the UI thread.
				if (m_ProScannerDialog != null && m_ProScannerDialog.isShowing()) {
					m_ProScannerDialog.dispose();
					m_ProScannerDialog = null;
				}					
			}//try
			catch(Throwable t)
			{
				RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images",t);
				t.printStackTrace(System.out);
				javax.swing.JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED+"\n"+t.getMessage(), ResImg.T_PROSCANNER_ERROR,javax.swing.JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				if (m_ProScannerDialog != null && m_ProScannerDialog.isShowing()) {
					m_ProScannerDialog.dispose();
					m_ProScannerDialog = null;
					m_ProScanning = false;
				}
				
			}
		}// run()
			
		});
			
		//	Change mouse pointer
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The dialog is modal, so the code after setVisible waits until the worker disposes it or
		// the user closes it.
		m_ProScannerDialog = new JOptionPane(ResImg.MSG_PRO_SCANNING_STARTED,
				JOptionPane.INFORMATION_MESSAGE).createDialog(m_MainFrame, ResImg.L_PRO_SCANNING_STARTED);
		m_ProScannerDialog.setModal(true);
		hideButtons(m_ProScannerDialog.getContentPane());
		m_ProScanning = true;
		m_bProScannerProcess = true;
		m_proscannerThread.start();
		
		m_ProScannerDialog.setVisible(true);
		
		
		// If the thread has finished and no process object exists, the process never started. The
		// error was already shown by the worker.
		if ((!m_proscannerThread.isAlive()) && (m_PROScannerProcess == null)) {
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bProScannerProcess = false;
			return;
		}
	
		Integer exitVal = null;
		try {
			// exitValue() throws while the process is still running, so exitVal stays null in that
			// case.
			exitVal = m_PROScannerProcess.exitValue();
		} catch (Exception ex) {
		}
		
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		if (exitVal == null)
		{
			System.out.println("XRayModule:onProScannerAcquire:Scanner Process still running");
			
			if (JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_PROSCANNER_CONFIRM_ABORT, ResImg.MSG_PROSCANNER_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)
					== JOptionPane.OK_OPTION)
			{
				System.out.println("XRayModule:onProScannerAcquire:Killing scanner process");
	        int maxval = 100;
        final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_PROSCANNER_TRYING_ABORT, null, 0, maxval);
		    m_Monitor.setMillisToDecideToPopup(0);
		    m_Monitor.setMillisToPopup(0);
		    m_Monitor.setProgress(1);
		    Thread task = new Thread(new Runnable(){
				public void run() {
				Integer exitVal = null;
				// i takes the values 1, 6, 11, and so on, so there are at most 20 tries with a 500
				// ms wait between them, about 10 seconds.
				int i = 1;
                    do
                    {
                        m_PROScannerProcess.destroy();
                        exitVal = null;
                        try
                        {
                            int returnValue = m_PROScannerProcess.exitValue();
                            exitVal = Integer.valueOf(returnValue);
                            System.out.println((new StringBuilder("XRayModule:onProScannerAcquire:ProScanner Process exit value:")).append(exitVal).toString());
                        }
                        catch(Exception ex)
                        {
                            //ok. process probably still alive.
                        }
                        i++;
                        i += 4;
                        m_Monitor.setProgress(i);
                        if(exitVal == null)
                            try
                            {
                                Thread.sleep(500L);
                            }
                            catch(InterruptedException ex) { }
                    } while(i < 100 && exitVal == null);
                    m_Monitor.close();
				}});
		    // run() executes the loop on the calling thread, so this call returns only when the
		    // loop ends.
		    task.run();
		}
	}
		// When called by the bridge, the worker is joined so the scanner has finished before the
		// files are read.
		if (m_bCalledByPmBridge) {
			try {
				m_proscannerThread.join();
			} catch (InterruptedException e) {
			}
		}
		m_bProScannerProcess = false;
		m_ProScanning = false;
		
		// read the scanned files a second later
		oneShotTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				oneShotTimer.stop();
				
				readProScannerFiles();
			}
		});
		oneShotTimer.start();
		
		if(UITools.isMac()) {
			
			toggleFullScreen(m_MainFrame);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			m_MainFrame.setPreferredSize(screenSize);
			m_MainFrame.setSize(screenSize);
			m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			m_MainFrame.toFront();
			m_MainFrame.setVisible(true);

		}
	}
	
	/**
	 * Switches the frame into full screen, or back out of it when it is already full screen.
	 */
	private static void toggleFullScreen(Frame frame) {
		GraphicsDevice gd = frame.getGraphicsConfiguration().getDevice();
		gd.setFullScreenWindow(gd.getFullScreenWindow() == frame ? null : frame);
	}
	
	/**
	 * Reads the file list the scanner wrote for the current patient and imports the files named in
	 * it.
	 */
	private void readProScannerFiles() {
		
		if(UITools.isMac()) {
			
			toggleFullScreen(m_MainFrame);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			m_MainFrame.setPreferredSize(screenSize);
			m_MainFrame.setSize(screenSize);
			m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			m_MainFrame.toFront();
			m_MainFrame.setVisible(true);

		}
		
		File ftxtList = null;
		String tempst;
		
        String s2 = "";
        if (!UITools.isMac()) {
            s2 = s2 + FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
        } else {
            s2 = s2 + "/Library/Preferences/Taltalor/ProScanner/";
        }
		
		tempst = s2.toString();
		
		int pn = m_CPatient.getPersonID();
		ftxtList  = new File(tempst +  "_pm_proscanner_files_" + pn + ".txt");
		String filenames = null;
		// Only the first line is read. It holds the whole ';'-separated list.
		if (ftxtList.exists() && ftxtList.length() > 0) {
			// if we got txt in proscanner temp then fetching attached filenames
 	        FileReader fr;
			try {
				fr = new FileReader(ftxtList);
		        BufferedReader br = new BufferedReader(fr);
		        filenames = br.readLine();
		        try {br.close() ; fr.close(); } catch (Exception mex) {}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The list is deleted after reading so it is not imported twice.
			ftxtList.delete();
		}
		else {
			System.out.println("XRayModule:onProScannerAcquire:no file list from scanner process");
		}
		
		int s = RxSettings.getGN(222,0);
		boolean bb=false;
		// Duplicate files are skipped only when the setting read here equals 4.
		if (s==4)
			bb = true;
		try {
			fetchProScannerFiles(filenames, true,bb);
		} catch (Exception e) {
			System.out.println("Failed to read proscannerfile in fetchProScannerFiles() via readProScannerFiles()");
		}
		
	}

	// allFiles: folder followed by the file names, separated by ';'; or a single file
	private void fetchProScannerFiles(String allFiles, boolean hasNewFiles,boolean skipDuplicatedFiles) throws Exception
	{
		boolean bImportSilent = (CLocalSettings.getIntVal(86, 1) != 0);
		// A null list with no new files means there is nothing to import.
		if ((allFiles == null) && (!hasNewFiles))
		{
			System.out.println("XRayModule::fetchProScannerFiles:No new files");
			
		}
		else
		{
			boolean isImportAccepted = m_App.isModuleOrFeatureLicensed(8);
			String sImportDir = CLocalSettings.getStringVal(81,"");
			String sErrDir = CLocalSettings.getStringVal(82,"");
			boolean	 isImportConfig =	false;
			
			String sName2Canon;

			// With no list from the scanner, the auto import folder is scanned, and a list in the
			// same form is built: "folder;file1;file2;".
			if ((allFiles == null) && (hasNewFiles)) {
				isImportConfig = true;
				System.out.println( "XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'" + sImportDir + "'" );
				if ((sImportDir == null) || (sImportDir.trim().length() < 1))
				{
					System.out.println( "XRayModule:fetchProScannerFiles:bad auto import dir" );
				}
				else
				{
					try
					{
						String sDirName = "";
						File fDir = new File(sImportDir);
						// list() returns null when the folder is missing. The loop then fails, the
						// exception is caught below, and allFiles becomes null.
						String[] sLabels = fDir.list();

						for (String sFName : sLabels)
						{
							sName2Canon = fDir.getCanonicalPath()+"/"+sFName;
							if (new File(sName2Canon).isFile()) {
								System.out.println("XRayModule:fetchProScannerFiles:auto import:"+sName2Canon);
								if (allFiles == null) {
									sDirName = fDir.getCanonicalPath();
									sDirName += ";";
									allFiles = sDirName;
								}
								allFiles += sFName+";";
							}
						}

					}
					catch (Exception ex)
					{
						System.out.println("XRayModule:fetchProScannerFiles:auto import failed");
						ex.printStackTrace(System.out);
						allFiles = null;
					}
				}

			}

			ProgressMonitor pmImg = bImportSilent ? null : new ProgressMonitor(this, "Processing Images from ProScanner", "Inserting Images To Database (0/0)         ", 1, 1);
			// A value without ';' is taken as the path of a single file.
			if ((allFiles == null) || (!allFiles.contains(";")))
			{
				if (allFiles != null) {
					File file = new File(allFiles);
					importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), hasNewFiles,-1,null,-1.0d,true,true,true,isImportAccepted,null,null,skipDuplicatedFiles);
				}
			}
			else
			{
				StringTokenizer filelist = new StringTokenizer(allFiles, ";");
				if (!filelist.hasMoreTokens()) return;
				// The first token is the folder, and the rest are file names.
				String fn = filelist.nextToken();
				// For "D:\\scan;a.png;b.png;" fn is "D:\\scan" and iTotalFiles is 2, because the
				// folder token was already taken.
				int iTotalFiles= filelist.countTokens();
				int i = 1;
				if (!bImportSilent)
				{
					pmImg.setMaximum(iTotalFiles);
					pmImg.setMillisToDecideToPopup(0);
					pmImg.setMillisToPopup(0);
					pmImg.setProgress(1);
				}

				int imgType;
				File txtfiles;
				while (filelist.hasMoreTokens())
				{
					if(!bImportSilent) {
						System.out.println("XRayModule:fetchProScannerFiles:image:"+i+":"+iTotalFiles);
						pmImg.setNote("Inserting Images To Database (" + i + "/" + iTotalFiles+")");
						pmImg.setProgress(i-1);
						i++;
					}
					String fns = filelist.nextToken();
					File file = new File(fn + "/" + fns);

					// A file named in the list but not on disk is logged and skipped.
					if (!file.exists()) {
						RxLogWriter.writeLogMsg("File from scanner does not exist\n" + file.getCanonicalPath(),false);
						continue;
					}
                    
                    CLocalSettings.getIntVal(87, 2);
                    imgType = 3;
                    
					String devicePN = null;
					String rfid = null;
					String size = null;
					double resolution = -1D;
					double pixelSize = 0D;

					LinkedList imgParams = new LinkedList();

					// read the parameter file written next to the image
					txtfiles = new File(fn + "/" + fns + ".txt");
					if (txtfiles.exists()) {

						Properties iniParameters = new Properties();
						FileInputStream fis = new FileInputStream(txtfiles);
						iniParameters.load(fis);
						devicePN = iniParameters.getProperty("PN");
						size = iniParameters.getProperty("SIZE");
						rfid = iniParameters.getProperty("RFID");
						String sRes = iniParameters.getProperty("RES");
						
						try {
							int s = Integer.parseInt(sRes);
							// A RES of 0 gives a resolution of 64 and pixelSize 64e-6. Any other
							// number gives 35 and 35e-6. A missing or non-numeric RES keeps
							// resolution at -1 and pixelSize at 0.
							if (s == 0) {
								resolution = 64.0;
							} else {
								resolution = 35.0;
							}
							pixelSize = resolution * 1E-06D;

						} catch (NumberFormatException px) {
							// RES missing or not a number
						}
						
						System.out.println("XRayModule:fetchProScannerFiles:param file:" + imgType + "/SIZE:" + size + "/RFID:" + rfid + "/devicePN:" + devicePN + ":resolution:" + resolution);
						fis.close();
                        
						// These parameters are added only when the parameter file exists.
						// Otherwise imgParams stays empty.
						ImageParam ip0x = new ImageParam();
						ip0x.setParamNumber(9999);
						imgParams.add(ip0x);
						
						ImageParam ip1 = new ImageParam();
						ip1.setParamNumber(19);
						ip1.setStringValue(rfid);
						imgParams.add(ip1);

						ImageParam ip2 = new ImageParam();
						ip2.setParamNumber(151);
						ip2.setStringValue(devicePN);
						imgParams.add(ip2);

						ImageParam ip3 = new ImageParam();
						ip3.setParamNumber(20);
						ip3.setDoubleValue(pixelSize);
						imgParams.add(ip3);

					}

					boolean ok = false;

					try {
						ok = importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), hasNewFiles,imgType,devicePN,resolution,bImportSilent,true,isImportAccepted,true,imgParams,null,skipDuplicatedFiles);
					}
					catch (Exception e)
					{
						RxLogWriter.writeLogMsg("XRayModule: importImage(): ", e);
						ok = false;
					}

					// A failed import from the auto import folder is moved to the error folder,
					// replacing a file of the same name there.
					if ((isImportConfig) && (!ok))
					{
						if ((sErrDir != null) && (sErrDir.trim().length() >= 1)) {
                    
							try {
								File fErrDir = new File(sErrDir);
								sName2Canon = fErrDir.getCanonicalPath()+File.separatorChar+file.getName();
								System.out.println("XRayModule:fetchProScannerFile:moving failed import to error dir:"+sName2Canon);
								File fDestErr = new File(sName2Canon);
								if (fDestErr.exists()) {
									try { fDestErr.delete(); } catch (Exception exx) {}
								}
								ok = file.renameTo(new File(sName2Canon));
							}
							catch (Exception ex)
							{
								System.out.println("XRayModule:fetchProScannerFiles:moving to error dir failed");
								ex.printStackTrace(System.out);
							}
						}
						else {
							System.out.println("XRayModule:fetchProScannerFiles:bad auto import dir");
						}
					}
					else if(ok)
					{
						// After a successful import, both the image and its parameter file are
						// deleted from the temp folder.
						try {
							file.delete();
							String txtfile2del = fn + "/" + fns + ".txt";
							System.out.println("Text file: "+txtfile2del);
							file = new File(txtfile2del);
							if (!file.exists()) {
								RxLogWriter.writeLogMsg("Text file from scanner in (temp) folder does not exist\n" + file.getCanonicalPath(),false);
								continue;
							}
							if (!file.delete()) {
								System.out.println("Could not delete proscanner text file :" + txtfile2del);
							}
						} catch (Exception ex) {
							System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:" + file.getCanonicalFile());
							ex.printStackTrace(System.out);
                    	}
					}
					else
					{
						// A failed import outside auto import leaves the image in place for a
						// later attempt.
						RxLogWriter.writeLogMsg("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
					}
				}
			}
			notifyImageLoadListeners();
			setOverviewImages(false);

			// pmImg is null in silent mode, so it is closed only when it was created.
			if (!bImportSilent)
				pmImg.close();
		}
		
		if(UITools.isMac()) {
			
			toggleFullScreen(m_MainFrame);
		}
		
	}


    public void onTwainAcquire(final boolean calledByPmBridge, final boolean importOnly, final boolean bMoudal) {
        onTwainAcquire(calledByPmBridge, null, importOnly, bMoudal);
    }


    public void onTwainAcquire(final boolean calledByPmBridge, final TwainSource source, final boolean importOnly, final boolean bMoudal) {
        if (authorizedForTWAIN() == null) {
            return;
        }

        m_bCalledByPmBridge = calledByPmBridge;

        m_TWAINProcess = null;

        boolean autoimport;
        boolean waitforclose;
        boolean prefermemxfer;
        boolean showDialog;
        boolean capture;

        Frame mainframe = m_MainFrame;

        // Per-source settings fall back to the local settings
        if (source != null && !importOnly) {
            showDialog = source.getIntSetting(6, CLocalSettings.getIntVal(85, 1)) != 0;
            autoimport = source.getIntSetting(1, CLocalSettings.getIntVal(80, 0)) != 0;
            waitforclose = source.getIntSetting(4, CLocalSettings.getIntVal(83, 0)) != 0;
            prefermemxfer = source.getIntSetting(5, CLocalSettings.getIntVal(84, 0)) != 0;
            capture = source.getIntSetting(19, 0) != 0;
        } else {
            showDialog = CLocalSettings.getIntVal(85, 1) != 0;
            autoimport = CLocalSettings.getIntVal(80, 0) != 0;
            waitforclose = CLocalSettings.getIntVal(83, 0) != 0;
            prefermemxfer = CLocalSettings.getIntVal(84, 0) != 0;
            capture = CLocalSettings.getIntVal(89, 0) != 0;
        }

        final String tempDir = System.getProperty("java.io.tmpdir");

        if (!getTwaintempFiles(tempDir, autoimport))
            return;



        boolean bRomImagingOk = m_App.isModuleOrFeatureLicensed(20);


        CImagingPlan imagingPlan = getPlanForImageType(3, capture ? PLAN_WITH_STUDY : PLAN_NO_STUDY);
        CStudy study = null;

        if (imagingPlan != null && bRomImagingOk) {
            study = getStudyForImagingPlan(imagingPlan);
        }

        if (capture && study == null && bRomImagingOk) {

            StudySelectionDlg selStudyDlg = new StudySelectionDlg(mainframe, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, bMoudal);

            if (selStudyDlg.fill(m_ImagingProxy, m_ImgContext, true, true)) {
                selStudyDlg.setVisible(true);

                if (selStudyDlg.getReturnValue() == RxDialog.IDOK) {
                    study = selStudyDlg.getSelectedStudy();
                } else if (selStudyDlg.getReturnValue() == RxDialog.IDOTHER) {

                    study = null;
                    capture = false;
                } else {
                    return;
                }
            }
        }


        if (capture && bRomImagingOk) {
            captureTWAINStudy(study, imagingPlan, tempDir, source);
            return;
        }


        m_scannerThread = new Thread(new Runnable() {

            public void run() {


                String fileNames = null;

                try {


                    final String LIBRARY_PATH = "java.library.path";
                    final String CLASS_PATH = "java.class.path";


                    String pathes = System.getProperty(LIBRARY_PATH);
                    String classes = System.getProperty(CLASS_PATH);

                    StringBuffer newpathes = new StringBuffer(pathes.length());

                    for (int i = 0; i < pathes.length(); i++) {
                        char cc = pathes.charAt(i);
                        if (cc == '"') {
                            continue;
                        }
                        newpathes.append(pathes.charAt(i));
                    }

                    classes = newpathes.toString();


                    //Delete old filenames file
                    File fileNamesFile = new File(tempDir + "twainfiles.txt");

                    fileNamesFile.delete();


                    String Romexis_jar = "TwainLoader.jar";

                    Class thisClass = getClass();
                    URL jarFileURL = thisClass.getProtectionDomain().getCodeSource().getLocation();
                    String jarFileName = jarFileURL.toString();


                    boolean webStart = false;

                    if (jarFileName.toLowerCase().startsWith("http")) {
                        webStart = true;
                        System.out.println("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");

                        Romexis_jar = "TwainLoader.jar";

                        String jarFileURLNew = jarFileName.replaceFirst("Romexis.jar", Romexis_jar);

                        File twainloaderjar = new File(System.getProperty("java.io.tmpdir") + Romexis_jar);

                        File jpegDll8 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
                        File jpegDll12 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");

                        String fileNme = twainloaderjar.getAbsolutePath();
                        if (twainloaderjar.exists() == false || jpegDll8.exists() == false || jpegDll12.exists() == false) {
                            System.out.println("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:" + jarFileURLNew);

                            FileTransfer transport = new FileTransfer();
                            transport.download(new URL(jarFileURLNew), twainloaderjar);

                            File pmTwainJ = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
                            String pmTwainJFileURLNew = jarFileURLNew.replaceFirst(Romexis_jar, "PmTwainJ.dll");
                            transport.download(new URL(pmTwainJFileURLNew), pmTwainJ);


                            jpegDll8 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");

                            String jpegDll8FileURLNew = pmTwainJFileURLNew.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
                            transport.download(new URL(jpegDll8FileURLNew), jpegDll8);

                            jpegDll12 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");

                            String jpegDll12FileURLNew = jpegDll8FileURLNew.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
                            transport.download(new URL(jpegDll12FileURLNew), jpegDll12);
                        }
                    }


                    String javacmd = System.getProperty("java.io.tmpdir");


                    String java32bit = RxClientTools.get32bitJavaCmd();

                    if (java32bit == null) {
                        java32bit = "java";
                    }

                    int patientid = m_CPatient.getPersonID();


                    // One argument each, so a space in a path or a source name does not split it
                    LinkedList<String> cmdLine = new LinkedList<String>(Arrays.asList(java32bit, "-Xss10m", "-Xmx300m", "-jar", Romexis_jar, "waitforclose=" + waitforclose, "prefermemxfer=" + prefermemxfer, "patid=" + patientid));

                    if (!webStart && source != null) {
                        cmdLine.add("setsource=" + source.getManufacturer().trim() + "," + source.getProductFamily().trim() + "," + source.getProductName().trim());
                    }


                    // a web start runs in the temp folder, where TwainLoader.jar was downloaded
                    m_TWAINProcess = new ProcessBuilder(cmdLine).directory(webStart ? new File(javacmd) : null).start();

                    System.out.println("XRayModule:onTwainAcquire:starting scanner process");
                    System.out.println(cmdLine);

                    m_TWAINProcess.waitFor();

                    System.out.println("XRayModule:onTwainAcquire:scanner process ended");


                    int estavailable = m_TWAINProcess.getInputStream().available();

                    if (estavailable > 0) {
                        byte[] err = new byte[estavailable];
                        m_TWAINProcess.getInputStream().read(err);
                        System.out.write(err);
                    }

                    estavailable = m_TWAINProcess.getErrorStream().available();
                    if (estavailable > 0) {
                        //Read errorstream data
                        byte[] err = new byte[estavailable];
                        m_TWAINProcess.getErrorStream().read(err);
                        System.out.write(err);
                    }


                    //Read the filenames
                    File fileNamesFile2 = new File(tempDir + "twainfiles.txt");

                    if (fileNamesFile2.exists() && fileNamesFile2.length() > 0) {
                        FileReader fInput = new FileReader(fileNamesFile2);
                        BufferedReader fNameReader = new BufferedReader(fInput);

                        fileNames = fNameReader.readLine();
                        System.out.println("XRayModule:onTwainAcquire:fileNames:" + fileNames);

                        try {
                            fNameReader.close();
                            fInput.close();
                        } catch (Exception ee) {
                            ;
                        }

                        fileNamesFile2.delete();


                    } else {
                        System.out.println("XRayModule:onTwainAcquire:no file list from scanner process");
                    }


                    if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
                        m_ScannerDialog.dispose();
                        m_ScannerDialog = null;
                    }

                    fetchTWAINFiles(fileNames, autoimport, source);
                } catch (Throwable ex) {
                    RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", ex);
                    ex.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + ex.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                } finally {

                    if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
                        m_ScannerDialog.dispose();
                        m_ScannerDialog = null;
                        m_TWAINScanning = false;
                    }


                }
            }
        });


        m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


        m_ScannerDialog = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE).createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
        m_ScannerDialog.setModal(true);

        hideButtons(m_ScannerDialog.getContentPane());

        m_TWAINScanning = true;
        m_bTwainProcess = true;

        if (showDialog) {

            m_scannerThread.start();
            m_ScannerDialog.setVisible(true);

        } else {
            m_scannerThread.start();
        }

        if (!m_scannerThread.isAlive() && m_TWAINProcess == null) {
            m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            m_bTwainProcess = false;
            return;
        }

        if (!showDialog) {
            // Poll until the scanner process has exited
            while (true) {
                Integer exitvalue = null;

                try {
                    exitvalue = m_TWAINProcess.exitValue();
                } catch (Exception ex) {
                }

                if (exitvalue != null) {
                    if (m_bCalledByPmBridge) {
                        try {
                            m_scannerThread.join();
                        } catch (InterruptedException iex) {
                        }
                    }

                    m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                    break;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException exc) {
                }
            }
        } else {
            Integer exitvalue = null;

            try {
                exitvalue = m_TWAINProcess.exitValue();
            } catch (Exception ex) {
            }

            m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            if (exitvalue == null) {
                System.out.println("XRayModule:onTwainAcquire:Scanner Process still running");

                if (JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT, ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

                    System.out.println("XRayModule:onTwainAcquire:Killing scanner process");

                    final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
                    m_Monitor.setMillisToDecideToPopup(0);
                    m_Monitor.setMillisToPopup(0);
                    m_Monitor.setProgress(1);

                    Thread m_ThreadKill = new Thread(new Runnable() {
                        public void run() {
                            int cc = 1;

                            while (true) {
                                m_TWAINProcess.destroy();

                                Integer exitvalue = null;

                                try {
                                    exitvalue = m_TWAINProcess.exitValue();
                                    System.out.println("XRayModule:onTwainAcquire:TWAIN Process exit value:" + exitvalue);
                                } catch (Exception ex) {
                                }

                                cc += 5;
                                m_Monitor.setProgress(cc);


                                if (exitvalue == null) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException exc) {
                                    }
                                }

                                if ((cc >= 100) || (exitvalue != null)) {
                                    m_Monitor.close();
                                    break;
                                }

                            }
                        }
                    });

                    m_ThreadKill.run();
                }
            }

            if (m_bCalledByPmBridge) {
                try {
                    m_scannerThread.join();
                } catch (InterruptedException iex) {
                }
            }
            m_bTwainProcess = false;
        }

        m_TWAINScanning = false;
    }

    public boolean getTwaintempFiles(String tempDir, boolean autoimport) {


        String fileNames = null;

        File file = null;
        file = new File(tempDir);

        String beginChars = "_pm_twain_";

        LinkedList twainfilesList = null;
        LinkedList patientNrList = new LinkedList();

        twainfilesList = FileTools.findFilesBeginFromFolder(file, beginChars);

        if (twainfilesList != null && twainfilesList.size() > 0) {
            int currentNr = 0;
            boolean currentExists = false;

            int thisPatID = m_CPatient.getPersonID();
            String filestoFindStr = beginChars + Integer.toString(thisPatID);

            int otherFileNr = 0;
            int currentFileNr = 0;


            for (int i = 0; i < twainfilesList.size(); i++) {
                boolean currentfile = false;
                File thisfile = (File) twainfilesList.get(i);

                String fileName = thisfile.getName();

                if (fileName.endsWith(".txt")) continue;

                if (fileName.contains(filestoFindStr)) {
                    currentExists = true;
                    currentfile = true;
                    currentFileNr++;
                } else {
                    otherFileNr++;
                    // The patient id follows the "_pm_twain_" prefix
                    String patientTmp = "";
                    int patLenght = 10;
                    int endPos = fileName.indexOf("_", patLenght);

                    if (endPos > 0) {
                        patientTmp = fileName.substring(patLenght, endPos);

                        try {
                            int aPatNr = Integer.decode(patientTmp).intValue();
                            patientNrList.add(new Integer(aPatNr));
                        } catch (NumberFormatException exc) {
                        }
                    }
                }


                if (currentfile && currentFileNr == 1) {
                    fileNames = tempDir + ";" + fileName;
                } else {
                    if (currentfile) {
                        fileNames += fileName;
                    }
                }


                if (currentfile) {
                    fileNames += ";";
                }

            }

            String msg1 = "";
            String msg2 = "";


            if (currentExists && currentFileNr > 0) {
                Object[] options1 = {RxText.L_OK};

                try {
                    msg1 = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, currentFileNr);

                } catch (IllegalFormatException ex) {

                    msg1 = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\nImages are imported now. After that please start TWAIN scanning again!";
                }

                JOptionPane.showOptionDialog(null, msg1, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options1, options1[0]);
                System.out.println("XRayModule:onTwainAqcuire: Import unsaved TWAIN images");

                try {
                    fetchTWAINFiles(fileNames, autoimport);
                } catch (Throwable ex) {
                    RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", ex);
                    ex.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + ex.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                }

                return false;

            } else if (otherFileNr > 0) {
                Object[] options2 = {RxText.L_OK, RxText.L_CANCEL};
                JOptionPane operPane = null;
                boolean bReturn = false;
                Person person = null;


                AbstractList patientCollect = null;

                int patNr = 0;
                patNr = patientNrList.size();

                String patientsNamesList = "";
                String patStr = "";

                person = new Person();


                int currentPatID = -1;

                for (int ii = 0; ii < patNr; ii++) {
                    int aPatNrInt = ((Integer) patientNrList.get(ii)).intValue();

                    if (aPatNrInt != currentPatID) {

                        currentPatID = aPatNrInt;
                        person.setPersonID(aPatNrInt);

                        try {
                            patientCollect = m_ResourceProxy.selectCPatient(person, bReturn, null);
                        } catch (Exception ex) {
                            System.out.println("Could not initialize patientlist" + "\r\n");

                            return true;
                        }

                        int patSize = patientCollect.size();
                        CPatient thisPat = null;

                        int patIDType = RxSettings.getGN(52, 0);

                        if (patSize >= 0 && patientCollect != null) {
                            Iterator patPatientIterCollect2 = patientCollect.iterator();

                            for (int kk = 0; kk < patSize; kk++) {
                                thisPat = (CPatient) patPatientIterCollect2.next();
                                String tmpNm = thisPat.getDispID(patIDType);
                                patStr += "\"" + tmpNm + "\" ";
                            }
                        }
                    }
                }


                patientsNamesList = patStr;

                try {
                    msg2 = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, otherFileNr, patientsNamesList);

                } catch (IllegalFormatException ex) {
                    msg2 = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\nYou may continue with this patient!";
                }

                if (patNr > 0) {

                    operPane = new JOptionPane();
                    int aReturn = 0;

                    aReturn = JOptionPane.showOptionDialog(null, msg2, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options2, options2[0]);

                    if (aReturn == JOptionPane.NO_OPTION) {

                        return false;
                    } else {

                        return true;
                    }
                }
            }
        }

        return true;
    }


	// imports scanned proscanner files left in the proscanner temp folder for the current patient,
	// or warns about files left there for other patients
	public boolean getProScannerTempFiles(String proscannertempfolder, boolean autoImport)
	{
		String filenamelist = null;
		
		File proscannerfolder = new File(proscannertempfolder);  
		
		String psearchstring ="_pm_proscanner_";
		
		LinkedList<Integer> otherpatientIDs = new LinkedList<Integer>();
		LinkedList<File> filesinproscannerfolder = FileTools.findFilesBeginFromFolder(proscannerfolder, psearchstring);
		
		if (filesinproscannerfolder != null && filesinproscannerfolder.size()>0 )
		{
			
			
			int withfiles = 0;
				
			boolean foundownpatientfiles = false;
			int ownpatientfileindex = 0;
			//check if this patient has files
			int ownpatient = m_CPatient.getPersonID();
			// The trailing underscore keeps patient 12 from matching files of patient 123, e.g.
			// "_pm_proscanner_12_" is not contained in "_pm_proscanner_123_...".
			String ownpatientfileIDstring = psearchstring + Integer.toString(ownpatient) + "_";
			
			int otherpatientfilecount = 0;
			int pid;

			String otherpatientscanpatientse;
			
			
			String fileIDstring = "";
					
		
			
			for (int fh = 0; fh < filesinproscannerfolder.size(); fh++)
			{
				int iteminlist = 0;
				String filename = filesinproscannerfolder.get(fh).getName();
				
				// Parameter .txt files, list files and files saved without a patient are skipped,
				// so they neither count as this patient's files nor trigger the other-patient
				// warning.
				if (!(filename.endsWith(".txt")||filename.contains("_proscanner_files_")||filename.contains("_NOPATGIVEN")))
				{
					// check if patientID part is found in folder
					if (filename.contains(ownpatientfileIDstring))
					{
						foundownpatientfiles = true;
						ownpatientfileindex++;
			        	withfiles=1;
						// The first matching file starts the list with the folder, giving
						// "folder;file1;file2;...", the layout that the import code splits on ';'
						// and reads the first token as the directory.
						if (ownpatientfileindex==1)
			        	{filenamelist=proscannertempfolder+";"+filename+";";}
						else
						{filenamelist=filenamelist+filename+";";}
					}
					else
					{
						 otherpatientfilecount++;
						 otherpatientscanpatientse = "";
						 // read the patient ID of the other patient's file
						 int firstchar = 10; // index where the pid starts
							String lastchar="_";// put char that delimits digits '_'
						    int thislen =filename.indexOf(lastchar, firstchar);
						    fileIDstring = "";
						    if (thislen > 0) 
						    {
						        fileIDstring = filename.substring(firstchar, thislen );
	
						        pid=0;
						        try {
						        	pid = Integer.decode(fileIDstring);
						        	otherpatientIDs.add(new Integer(pid));
								} 
						        catch (NumberFormatException e) {            	
								}
						        
						       	        
						     }
						    		       	         
					}
					
					
				}
			}
			
			String defaultfilename=new String();
			
			if (withfiles ==1 && ownpatientfileindex > 0)
			{
				// files found for this patient, import them
				
				
				Object[] options = { RxText.L_OK };
				
				String message;
				try
				{
					message = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1, ownpatientfileindex );
				}
				catch (IllegalFormatException e) 
				{
					message = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\nImages are imported now. After that please start TWAIN scanning again!";
				}
				JOptionPane.showOptionDialog(null,
											 message,
											 ResImg.L_TB_H_PROSCANNER,
											 JOptionPane.OK_CANCEL_OPTION,
											 JOptionPane.WARNING_MESSAGE, 
											 null, //do not use a custom Icon 
											 options, //the titles of buttons
											 options[0]); //default button title
								
				
				System.out.println(
						"XRayModule:onProScannerAcquire: Import unsaved PROSCANNER images");
				try 
				{
					fetchProScannerFiles(filenamelist, autoImport, false);
				} 
				catch (Throwable e)
				{		
					RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images", e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(),
								ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				
				// After this patient's leftover files are imported the method returns false, so
				// the caller does not go on to a new scan in the same call.
				return false;
				
			}
			else // other patients
			{
				if (otherpatientfilecount>0)
				{
					// warn
					int n=999;
					Object[] options = { RxText.L_OK, RxText.L_CANCEL };
					Person sp =null;
					sp = new Person();
					// loop through patientIDs and show info of who those patients were
					int maxpatientfiles = otherpatientIDs.size();
					int dsid=52;
					Object obj = null;
					String dispID="";
					String listofnames="";
					int nextlistpid = -1;
					for (int npf = 0; npf < maxpatientfiles;npf++)
					{
						// Only consecutive duplicate IDs are skipped, so a patient's name appears
						// once only when that patient's files were listed next to each other.
						if (otherpatientIDs.get(npf)!=nextlistpid)
						{
							nextlistpid = otherpatientIDs.get(npf);
							sp.setPersonID(otherpatientIDs.get(npf));
							
							String fullsearch = null;
							
							AbstractList<?> allpatients;
							try
							{
								allpatients = m_ResourceProxy.selectCPatient(sp, false, fullsearch);
							}
							catch (Exception e)
							{
								System.out.println("Could not initialize patientlist\r\n");
								// Returning true when the patient lookup fails lets the caller
								// continue without showing the warning.
								return true;
							}
							int patlistsize=allpatients.size();
							Object lastitem=null;
							
			                int gndev = 0;
			                dispID="";
							// Setting 52 selects the display-ID form passed to getDispID for each
							// patient named in the warning.
							gndev = RxSettings.getGN(dsid, gndev);
			                
							if ((patlistsize >= 0)&& (allpatients != null))
							{		
								
								for (int nn = 0; nn < patlistsize; nn++)
								{
									CPatient currentPatient = (CPatient) allpatients.get(nn);
									obj = currentPatient.getDispID(gndev);
								
									dispID =(String) obj;
									listofnames=listofnames+"\""+dispID+"\" ";
				     			}
			                 }		
						}
					}
					
					String message2;
					try
					{
						message2 = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2, otherpatientfilecount,listofnames );
					}
					catch (IllegalFormatException e) 
					{
						message2 = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\nYou may continue with this patient!";
					}
					
					// When no other-patient ID could be parsed, no dialog is shown and n stays
					// 999, which falls through to returning true.
					if (maxpatientfiles>0)
					{
						
						n = new JOptionPane().showOptionDialog(null,
		 									message2,
											 ResImg.L_TB_H_PROSCANNER,
											 JOptionPane.DEFAULT_OPTION,
											 JOptionPane.QUESTION_MESSAGE, 
											 null, //do not use a custom Icon 
											 options, //the titles of buttons
											 options[0]); //default button title
					
		 			}
					// Index 1 is the Cancel entry of options; OK or closing the dialog returns
					// true.
					if (n == 1)// Cancel was decided
					{return false;}
					else
					{return true;}

				}
			}
		}
		
		return true;
	}

	



	private void hideButtons(Container c)
	{
		int numbOfComps = c.getComponentCount();

		for (int kn = 0; kn < numbOfComps; kn++)
		{
			Component comp = c.getComponent(kn);
			if (comp instanceof JButton)
			{
				comp.setVisible(false);
			}

			if (comp instanceof Container)
			{
				hideButtons((Container) comp);
			}
		}
	}
	
	
//	 scanned files from TWAIN
	private void fetchTWAINFiles(String filenamelist, boolean autoImport) throws Exception {
		
		fetchTWAINFiles(filenamelist, autoImport, null);
	}

     
    private void fetchTWAINFiles(String filenamelist, boolean autoImport, TwainSource twainSource)throws Exception {
	
	boolean hide_progress = true; 
	if (twainSource == null)
	{    
		// Progress display follows local setting 86 (default 1, hidden); a given TWAIN source may
		// override it with its own setting 7.
		hide_progress = CLocalSettings.getIntVal(86, 1) != 0 ;
	}
	else
	{
		hide_progress = twainSource.getIntSetting(7, CLocalSettings.getIntVal(86, 1)) != 0;				
	}
	
	
	// With no file list and no auto import there is nothing to process.
	if (filenamelist == null && !autoImport)
	{
		System.out.println("XRayModule:onTwainAcquire:No new files");
		return;
	}
	
	boolean pacs_write = m_App.isModuleOrFeatureLicensed(8);

	String autoImportFolder = CLocalSettings.getStringVal(81, "");
	String autoImportFolderError = CLocalSettings.getStringVal(82, "");
	if (twainSource != null)
	{
		autoImportFolder = twainSource.getStringSetting(2, autoImportFolder);
		autoImportFolderError = twainSource.getStringSetting(3, autoImportFolderError);
	}
	boolean auto_import = false;
	
	// Without names from TWAIN, every regular file in the auto import folder is gathered into the
	// same "folder;file;..." list used for TWAIN results.
	if (filenamelist == null && autoImport)
	{		
		auto_import = true;
		System.out.println("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + autoImportFolder + "'");
		if (autoImportFolder != null && autoImportFolder.trim().length() >= 1)
		{
			try
			{					
				File f = new File(autoImportFolder);
				String[] files = f.list();			
				// File.list returns null for a missing or unreadable folder; the resulting
				// exception is caught below and clears the list.
				for(String fn : files)
				{					
					String file_full = f.getCanonicalPath() + '/' + fn;
					if (new File(file_full).isFile())
					{
						System.out.println("XRayModule:onTwainAcquire:auto import:" + file_full);
						if (filenamelist == null)
							filenamelist = f.getCanonicalPath() + ";";
						filenamelist += fn + ";";
					}
				}
				
			}
			catch (Exception e)
			{
				System.out.println("XRayModule:onTwainAcquire:auto import failed");
				e.printStackTrace(System.out);
				filenamelist = null;
			}
		}
		else
		{
			System.out.println("XRayModule:onTwainAcquire:bad auto import dir");			
		}
	}
	
	// The dialog is created only when progress is shown, so prog is used only under
	// !hide_progress.
	ProgressMonitor prog = hide_progress?null:
	new ProgressMonitor(	this,
							"Processing Images from TWAIN",
							"Inserting Images To Database (0/0)         ",//to keep the width of dialog constant
							1,
							1);
	// A list without ';' is treated as one full file path rather than a folder followed by names.
	if (filenamelist == null || !filenamelist.contains(";"))
	{
		if (filenamelist != null)
		{
			importImage(ResImg.L_IMPORT, new File(filenamelist), false, new ImageInfo(), autoImport,
					-1, null, -1, true, true, pacs_write, null, twainSource);
		}
	}
	else
	{
		StringTokenizer st = new StringTokenizer(filenamelist, ";");
		if (st.hasMoreTokens() == false)
			return;
		
		String directory = st.nextToken();
		// Counted after the folder token was taken, so max is the number of files only.
		int max = st.countTokens();
		int act = 1;
		if (!hide_progress)
		{
			prog.setMaximum(max);
			prog.setMillisToDecideToPopup(0);
			prog.setMillisToPopup(0);
			prog.setProgress(1);
		}
		while (st.hasMoreTokens())
		{
			if (!hide_progress)
			{
				System.out.println("XRayModule:fetchTWAINFiles:image:" + act + ":" + max);			
				prog.setNote("Inserting Images To Database (" + act + "/" + max + ")");
				prog.setProgress(act - 1);
				act++;
			}

			String filename = st.nextToken();
			File f = new File(directory + "/" + filename);
			if (!f.exists())
			{
				RxLogWriter.writeLogMsg("File from scanner does not exist\n" + f.getCanonicalPath(), false);
				continue;
			}
		
			int twain_auto_img_type2 = CLocalSettings.getIntVal(87, 2);
			if (twainSource != null)
			{
				twain_auto_img_type2 = twainSource.getIntSetting(8, twain_auto_img_type2);
			}
			
			// The stored setting is zero-based; adding 1 turns the default 2 into import type 3.
			int twain_auto_img_type = (twain_auto_img_type2+1);			

			String device = null;
			double resolution = -1;
			File f_param = new File(directory + "/" + filename + ".txt");
			if (f_param.exists())
			{
				Properties p=new Properties();
				FileInputStream in=new FileInputStream(f_param);
				p.load(in);
				device = p.getProperty("Device");
				
				String resolution_str = p.getProperty("Resolution");
				try
				{
					resolution = Double.parseDouble(resolution_str);
				}
				catch (NumberFormatException e)
				{
					// A missing or non-numeric Resolution gives -1, the same value passed when
					// there is no parameter file.
					resolution = -1;
				}
				String image_type_str = p.getProperty("Imagetype");
				int image_type = 0;
				try
				{
					image_type = Integer.parseInt(image_type_str);
				}
				catch (NumberFormatException e)
				{
					image_type = 0;
				}
				// map the Imagetype value of the parameter file to the import image type
				switch (image_type)
				{
					case 1:
						twain_auto_img_type = 3;
						break;
					case 16:
						twain_auto_img_type = 1;
						break;
					case 32:
						twain_auto_img_type = 2;
						break;
				}
				
				System.out.println("XRayModule:fetchTWAINFiles:param file:type:" + twain_auto_img_type + "/" + image_type + ":device:" + device + ":resolution:" + resolution);
				in.close();
			}

			boolean ok = false;
			try
			{
				ok = importImage(ResImg.L_IMPORT, f, false, new ImageInfo(), autoImport, twain_auto_img_type, device, resolution, hide_progress, 
						true, pacs_write, null, twainSource);
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("XRayModule: importImage(): ", e);
			}
			
			// Only auto-imported files that fail are moved to the error folder; failed TWAIN files
			// stay where they are, as logged below.
			if (auto_import && !ok)
			{
				if (autoImportFolderError != null && autoImportFolderError.trim().length() >= 1)
				{
					try
					{	
						File fdest = new File(autoImportFolderError);				
						String fn = fdest.getCanonicalPath() + File.separatorChar + f.getName();
						System.out.println("XRayModule:onTwainAcquire:moving failed import to error dir:" + fn);	
						File fnn = new File(fn);
						// An existing file of the same name is deleted first, since renameTo may
						// not replace an existing target.
						if (fnn.exists())
						{
							try
							{
								fnn.delete();
							}
							catch (Exception e)
							{
							}
						}
						f.renameTo(new File(fn));
					}
					catch (Exception e)
					{
						System.out.println("XRayModule:onTwainAcquire:moving to error dir failed");
						e.printStackTrace(System.out);							
					}									
				}
				else
				{
					System.out.println("XRayModule:onTwainAcquire:bad auto import dir");			
				}
			}	
			else if (ok)
			{
				try
				{
					// The image is deleted only after a successful import, so a failed import
					// never loses the scanned file.
					f.delete();

					// delete the accompanying text file (same filename + .txt)
					String txtfilestring = directory + "/" + filename + ".txt";
					System.out.println("Text file: " + txtfilestring);
					f = new File(txtfilestring);
					if (f.exists() == false)
					{
						RxLogWriter.writeLogMsg("Text file from scanner in temp folder does not exist\n" + f.getCanonicalPath(), false);
						// Continue only skips to the next file; the image itself is already
						// deleted.
						continue;
					}
					else
					{
						if (!f.delete())
						{
							System.out.println("Could not delete TWAIN text file :" + txtfilestring);
						}
					}
				}
				catch (Exception e)
				{
					System.out.println("XRayModule:onTwainAcquire:error deleting TWAIN file:" + f.getCanonicalFile());
					e.printStackTrace(System.out);
				}
			}
			else
			{
				RxLogWriter.writeLogMsg("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");
			}
		}
	}
	
	// Listeners and the overview are refreshed once after all files, not per image.
	notifyImageLoadListeners();
	setOverviewImages(false);
	if (!hide_progress)
	{
		prog.close();
	}
}

	public void setSettings(Frame mo, 
							Component mf, 
							Device ClientWS,
							IBaseProxy BaseProxy, 
							CLocalSettings CLocalSettings)
    {
	    m_Owner = mo;
	    
	    m_ClientWS = ClientWS;
	    
		// The dialog receives the fields m_BaseProxy and m_CLocalSettings, not the BaseProxy and
		// CLocalSettings arguments, which are not stored.
		new TwainSettingsDlg(m_MainFrame, m_Owner, mf, m_BaseProxy, m_CLocalSettings, m_ClientWS).setVisible(true);
		
    }
	
	// open the TWAIN settings
	private void onTwainSelectSource()
	{
		// A null result means neither the current user nor an approving login has permission 80.
		if (authorizedForTWAIN() == null)
			return;
		
		try
				{
            setSettings(m_MainFrame,
            			m_ImageFrame.getMainPanel(),
            			m_ClientWorkstation,
						m_BaseProxy,
						m_CLocalSettings);
        } catch (Throwable e) {
        	JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), ResImg.T_TWAIN_ERROR,
        		JOptionPane.ERROR_MESSAGE);
       	}
	}

	private void onNewStudy()
	{
		/**
		 * For selecting study
		 */
		final Frame m_MainFrame = this.m_MainFrame;

		StudySelectionDlg seldlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE, false, false);
			if (seldlg.fill(m_ImagingProxy,m_ImgContext,false,true) == false)
				return;

//		 and show it to user
			seldlg.setVisible(true);

		if (seldlg.getReturnValue() != RxDialog.IDOK)
		{
			return;
		}
		CStudy study = seldlg.getSelectedStudy();
		insertNewStudy(study);
	}

	private void onPartitionImage()
	{
		LinkedList<CDecodedImage> imgs = new LinkedList<CDecodedImage>();
		imgs = m_ImageFrame.getViewedImages(imgs);
		// Partitioning works on exactly one viewed image; none or several are refused.
		if (imgs.size() != 1)
		{
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), "Open only one image for partitioning",
					"Partition Image", JOptionPane.WARNING_MESSAGE);
			return;
		}

			/**
	         * For selecting study
	         */
	        final Frame m_MainFrame = this.m_MainFrame;

			StudySelectionDlg seldlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE, false, false);
			if (seldlg.fill(m_ImagingProxy,m_ImgContext,false,true) == false)
				return;

			CStudy template_study = null;
			// Local setting 900 names a template ID that is used without showing the study dialog;
			// 0 or an ID not found falls back to the dialog.
			int partition_new_selected = m_App.getLocalSettings().getIntVal(900, 0);
			if (partition_new_selected > 0)
			{
				for (CStudy check_study : seldlg.getStudies())
				{
					if (check_study.getCTemplate().getTemplateID() == partition_new_selected)
					{
						template_study = check_study;
						break;
					}
				}
			}

			if (template_study == null)
			{
//		         and show it to user
				seldlg.setVisible(true);
			}

		// A return value other than IDOK means the dialog was cancelled.
		if (template_study == null && seldlg.getReturnValue() != RxDialog.IDOK)
		{
			return;
		}
			if (template_study == null)
			{
				template_study = seldlg.getSelectedStudy();
			}
			PartitionDialog partitiondlg = new PartitionDialog(m_MainFrame, template_study, imgs.getFirst(), seldlg,
					m_CPatient, m_CUser, m_ImagingProxy, m_ClientWorkstation.getDeviceID(), m_App);
			partitiondlg.setVisible(true);

			if (partitiondlg.getReturnValue() == RxDialog.IDOK)
			{
				setCapturedImages(partitiondlg.getSavedImages(), partitiondlg.getStudy(), true, -1);
			}
			
	}

	private void insertNewStudy(CStudy astudy)
	{
		Study newstudy = astudy.getStudy();
		try
		{
			// The study UID is built from the patient ID, and date and time are taken from one
			// RxDateTime so they agree.
			newstudy.setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
			newstudy.setPatientID(m_CPatient.getPersonID());
			newstudy.setUpdatedBy(m_CUser.getPersonID());
			RxDateTime rx_dt = RxTimeTools.getRxDateTime();
			newstudy.setStudyDate(rx_dt.m_Date);
			newstudy.setStudyTime(rx_dt.m_Time);
		newstudy = m_ImagingProxy.insertStudy(newstudy);
		astudy.setStudy(newstudy);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			String msg = "Failed to save study\n" + e;
        	JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        	RxLogWriter.writeLogMsg(msg, true);
			return;

		}
			
		// The empty image list only opens the new study; a failed insert returned above, so no
		// layout is set for an unsaved study.
		setCapturedImages(new LinkedList<CDecodedImage>(), astudy, true, -1);
		m_ImageFrame.setStudyLayout(astudy);

	}

	protected CUser authorizedForPrinting()
	{
		// Without permission 63 another user must approve; the approver is returned so the action
		// can be recorded against them.
		if (!m_CUser.hasPermission(CUser.PERM_PRINT_CLINICAL_INFO))
		{
			boolean optional = true;
			// Global setting 7 equal to 1 makes the approval login mandatory instead of optional.
			if (RxSettings.getGN(7, -1) == 1)
			{
				 optional = false;
			}
			int gn = RxSettings.getGN(12, 0);
			// Global setting 12 above zero turns on test_auth for the login dialog.
			boolean test_auth = (gn>0);
					
			LoginDialog u_and_p_dialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, optional, ResImg.L_APPROVAL_FOR_PRINTING, RxText.T_ERR_APPROVAL, true, test_auth);
			CUser approval = u_and_p_dialog.getApproval(this);
			if (approval == null || !approval.hasPermission(CUser.PERM_PRINT_CLINICAL_INFO))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_PRINTING, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return approval;
		}
		return m_CUser;
	}
	
	protected CUser authorizedForTWAIN()
	{
		if (!m_CUser.hasPermission(CUser.PERM_CAPTURE_TWAIN))
		{
			boolean optional = true;
			if (RxSettings.getGN(7, -1) == 1)
			{
				 optional = false;
			}

			int gn = RxSettings.getGN(12, 0);
			boolean test_auth = (gn>0);
			
			// check username&password
			LoginDialog u_and_p_dialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, optional, ResImg.L_APPROVAL_FOR_TWAIN, RxText.T_ERR_APPROVAL, true, test_auth);
			CUser approval = u_and_p_dialog.getApproval(this);
			if (approval == null || !approval.hasPermission(CUser.PERM_CAPTURE_TWAIN))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_TWAIN, ResImg.L_TWAIN_SETTINGS, JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return approval;
		}
		return m_CUser;
	}
	
	public void onAutoImportImagesFromFolder()
	{		
		String selectedFilePath = null;
		File[] selectedFile = UITools.openFileChooser(m_MainFrame, 
				null, 
				null, 
				ResImg.L_IMPORT_ALL,
				RxText.L_OK, 
				false,
				false, 
				false, 
				true, 
				true);
		if (selectedFile != null)
		{	
			// If the chooser returns a file rather than a folder, its parent folder is imported.
			File formFile = selectedFile[0];
			if (!formFile.exists() || !formFile.isDirectory())
			formFile = formFile.getParentFile();
			selectedFilePath = formFile.getAbsolutePath();
		}
		
		if (selectedFilePath != null)
		{	
			
			File[] singleFiles = new File(selectedFilePath).listFiles(new FilenameFilter() {
				public boolean accept(File directory, String fileName) {
					// Only names without whitespace ending in tif, tiff, bmp, jpg, jpeg or png, in
					// any case, are accepted.
					return fileName.matches("([^\\s]+(\\.(?i)(tif|bmp|jpeg|jpg|png|tiff))$)"); 
				}
			});

			StringBuilder errorFiles = new StringBuilder();
			
			if (singleFiles != null)
			{
				for (File singleFile : singleFiles)
				{
					if(singleFile.isFile())
					{
						// Insert to DB
						try {
								
							boolean ok = importImage(ResImg.L_IMPORT, singleFile,
									false, new ImageInfo(), true,
									4, null, -1, false,
									false, false, 
											false, 
											null, null);

							// Files whose import throws are only logged and are not listed in the
							// error message.
							if (!ok)
							{
							// collect the files that could not be imported
							errorFiles.append(singleFile.getName());
							errorFiles.append("\n");
							}
						} catch (Exception e) {
							RxLogWriter.writeLogMsg("XRayModule: autoImportImage(): ", e);
						}							
					}
				}
			
				notifyImageLoadListeners();
				setOverviewImages(false);
				
				// Report error
				if (errorFiles.length() > 0)
				JOptionPane.showMessageDialog(m_Owner, ResBase.ERR_FAILED_TO_DECODE_IMAGE + ":\n" + errorFiles.toString());
			}
		}		
	}



  protected void onImportImage ()
  {
    if (!authorizedForImport())
      return;
    RxFileFilter filter = new RxFileFilter();
    filter.addExtension("jpg");
    filter.addExtension("tif");
    filter.addExtension("png");
    filter.addExtension("bmp");
    filter.setDescription("JPG, TIF, PNG & BMP Images");
    File[] files = UITools.openFileChooser(m_MainFrame, filter, m_ImportFolder, null, null, true, true, true, false, true);
    boolean ok = false;
    boolean module3dLicensed = m_App.isModuleOrFeatureLicensed(8);

    if (files != null)
    {
      for (int i = 0; i < files.length; i++)
      {
        if (importImage(ResImg.L_IMPORT,
                        files[i],
                        false,
                        new ImageInfo(),
                        false,
                        -1,
                        null,
                        -1.0,
                        true,
                        false,
                        module3dLicensed,
                        null))
        {
          // The import folder is remembered from the first file that imports successfully only, so
          // the next chooser opens there; if every file fails, the folder stays unchanged.
          if (!ok)
          {
            m_ImportFolder = files[i].getParentFile();
            ok = true;
          }
        }
        else
        {
          // Only asks whether to go on when more files remain; a failure on the last file just
          // ends the loop. Any answer other than Yes stops the import, but files already imported
          // stay imported.
          if (i < files.length - 1)
            if (JOptionPane.showConfirmDialog(m_MainFrame, ResImg.Q_CONTINUE_IMPORTING_IMAGES, ResImg.L_IMPORT,
                                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
              break;
        }
      }
    }
    // Listeners and the overview are refreshed even when the chooser was cancelled or every import
    // failed.
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  /**
   * Adds the image to the loaded images if it belongs to the current patient.
   */
	@Override
	public void addImage(CDecodedImage cDecodedImage) { 
		if(cDecodedImage != null)
		{
			if(m_ImgContext != null)
			{
		     // Images for another patient are ignored silently. This compares IDs with ==, so it
		     // relies on getPersonID and getPatientID returning primitive values.
		     if(m_CPatient.getPersonID() == cDecodedImage.getImageInfo().getPatientID())
		     {
		       // The image is only added if its ID is not yet loaded, so a duplicate is not stored
		       // twice; sorting and refreshing still happen for a duplicate.
		       if (m_ImgContext.findImage(cDecodedImage.getImageID()) == null)
		         m_ImgContext.addImage(cDecodedImage);
		       m_ImgContext.sortData();
		       revalidate();
		       notifyImageLoadListeners();
		       setOverviewImages(false);
		     }
			}
		}
	}

  protected void onImportDicomImage ()
  {
    if (!authorizedForImport())
      return;
    Frame fr = m_MainFrame;
    File[] files = UITools.openFileChooser(this.m_MainFrame, null, null, null, null, true, true, true, false, true);
    if (files != null)
    {
      boolean module3dLicensed = m_App.isModuleOrFeatureLicensed(8);
      for (int i = 0; i < files.length; i++)
      {
        if (!importImage(ResImg.L_IMPORT_DICOM,
                         files[i],
                         true,
                         new ImageInfo(),
                         false,
                         -1,
                         null,
                         -1.0,
                         true,
                         false,
                         module3dLicensed,
                         null))
        {
          if (i < files.length - 1)
            if (JOptionPane.showConfirmDialog(this.m_MainFrame, ResImg.Q_CONTINUE_IMPORTING_IMAGES, ResImg.L_IMPORT_DICOM,
                                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
              break;
        }
      }
    }
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  protected void onImportDicomDirImages ()
  {
    Frame fr = m_MainFrame;
    // Permission 57 is checked before the import authorization, so a user without it gets this
    // warning and is never asked for import approval.
    if (!m_CUser.hasPermission(CUser.PERM_ADD_PATIENTS))
    {
      JOptionPane.showMessageDialog(fr, ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,
                                    ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (!authorizedForImport())
      return;
    String dcmAETitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
    DicomDirDlg dlg = new DicomDirDlg(fr, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame,
                                      m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, null, this, dcmAETitle,
                                      m_ClientWorkstation.getDeviceID(), false, true);
    dlg.setVisible(true);
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  private void onExportDicomDir ()
  {
    if (!authorizedForExport())
      return;
    Frame fr = m_MainFrame;
    String dcmAETitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
    IDentalRecordServices drProvider = (IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
    DicomDirDlg dlg = new DicomDirDlg(fr, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame,
                                      m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, drProvider, this, dcmAETitle,
                                      m_ClientWorkstation.getDeviceID(), true, false);
    dlg.setVisible(true);
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  protected void onPrint ()
  {
    CUser approval = authorizedForPrinting();
    if (approval == null)
      return;
    m_ImageFrame.wsPrint(m_MainFrame, m_CLocalSettings, m_CPatient, m_DentalRecordServices, approval);
  }

  protected void onPrintSetup ()
  {
    if (authorizedForPrinting() == null)
      return;
    new ImgPrintSetupDlg(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation, m_BaseProxy, m_CLocalSettings, true).setVisible(true);
  }

  /**
   *
   * @param dicomFormat
   */
  private void onPrintEditor (final boolean dicomFormat)
  {
    if (authorizedForPrinting() == null)
      return;
    // The overview panel is made visible and laid out first. The editor is opened later on the
    // event thread, so it is built after that layout change has been handled.
    if (!m_OverviewPanel.isVisible())
    {
      m_OverviewPanel.setVisible(true);
      revalidate();
      repaint();
    }

    SwingUtilities.invokeLater(new Runnable()
                               {
                                 @Override
                                 public void run ()
                                 {
                                   ImgPrintEditor dlg = new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(),
                                                                             m_ClientWorkstation, m_BaseProxy, m_ImagingProxy,
                                                                             m_DentalRecordServices, m_CLocalSettings, dicomFormat,
                                                                             m_App, m_IntraNavigatorState, m_ImgContext, m_ImageFrame, XRayModule.this, m_CPatient, m_CUser, null, m_ImageFrame.getSTLSplitter());
                                   // Radiological findings are added to the print layout only
                                   // while the radiology tab of the overview is selected.
                                   if(m_OverviewPanel.isRadiologyTabSelected())
                                       dlg.addRadiologicalFindingsToLayout();
                                   dlg.setVisible(true);
                                 }
                               });

  }

  private void onSendToiPhone ()
  {
    onSendToiPhone(m_ImageFrame.getImageList());
  }

  public void onSendToiPhone(LinkedList<CDecodedImage> allImages)
  {
    CDecodedImage image;
    if (allImages == null || allImages.isEmpty())
      return;
    image = allImages.getFirst();

    // The first image is always passed. A combined single-frame image is added only when more than
    // one image is open; otherwise that argument is null.
    SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App, m_MainFrame, image, 
    		(allImages.size()>1 ?  m_ImageFrame.getFrameAsSingleImage() : null ), m_CLocalSettings, m_CPatient);
    dlg.setVisible(true);
  }

  /**
   *
   * @param toiPhone
   */
  private void onDicomStorage (boolean toiPhone)
  {
    String dcmAETitle;
    if (toiPhone)
    {
      // With toiPhone the argument is always null, so the lookup gets no component. When it finds
      // nothing, an AE is built from the local settings instead of aborting.
      if (getStorageAE(toiPhone ? null : this) == null)
      {
        // fall back to the iPhone AE from the local settings
        DicomAe ae = new DicomAe();
        CLocalSettings local = m_CLocalSettings;
        // The values in quotes are the defaults used when setting 400, 402 or 401 is not stored
        // locally; the port defaults to 4096.
        String host = local.getStringVal(400, "myphone.addr");
        local = m_CLocalSettings;
        String title = local.getStringVal(402, "iPhone");
        local = m_CLocalSettings;
        int port = local.getIntVal(401, 4096);
        ae.setAeTitle(title);
        ae.setHostName(host);
        ae.setPortNumber(port);
        // The AE is created with an empty list of transfer syntaxes.
        LinkedList syntaxes = new LinkedList();
        m_StorageAE = new CDicomAe(ae, syntaxes);
      }
    }
    else if (getStorageAE(this) == null)
      return;
    dcmAETitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
    m_ImageFrame.dicomStorage(m_App, m_StorageAE, dcmAETitle, m_CPatient, toiPhone);
  }

  private void onLaunchApp ()
  {
    // The default launch target is looked up once and cached; later calls reuse it. A failed
    // lookup leaves the field null, so the lookup runs again next time.
    if (m_LaunchTarget == null)
      m_LaunchTarget = DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 4, null,
                                                      m_CLocalSettings, 33);
    if (m_LaunchTarget == null)
    {
      JOptionPane.showMessageDialog(this, ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED, ResImg.L_LAUNCH_APP,
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }
    m_ImageFrame.launchApplication(m_LaunchTarget, this, m_CPatient);
  }

  /**
   * Returns the images currently viewed in the main image frame, or
   * all images of the main image frame.
   */
  @Override
  public LinkedList<CDecodedImage> getOpenImages (boolean onlyVisibleImages)
  {
    if (onlyVisibleImages)
    {
      LinkedList<CDecodedImage> result = new LinkedList<>();
      return m_ImageFrame.getViewedImages(result);
    }
    return m_ImageFrame.getImageList();
  }

  @Override
  public boolean sendEmail()
  {
    CUser approval = null;
    boolean retVal = false;
    if (m_CUser == null || m_CPatient == null)
      return retVal;
    if (!m_CUser.hasPermission(CUser.PERM_EXPORT_IMAGE))
    {
      // The approval dialog is locked to a user unless setting 7 is exactly 1; its user hint is
      // shown when setting 12 is above 0.
      boolean lockUserDlg = RxSettings.getGN(7, -1) != 1;
      boolean userHint = RxSettings.getGN(12, 0) > 0;
      LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, lockUserDlg, ResImg.L_APPROVAL_FOR_EXPORT,
                                        RxText.T_ERR_APPROVAL, true, userHint);
      approval = dlg.getApproval(this);
      // An approver without permission 73 is rejected in the same way as a cancelled dialog.
      if (approval == null || !approval.hasPermission(CUser.PERM_EXPORT_IMAGE))
      {
        JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
        return retVal;
      }
    }
    else
      approval = m_CUser;
    // send email from SmileDesign-window ....
    MainImageFrame imgFrame = m_ImageFrame;
    // The image count is taken from this module's frame before the frame may be replaced by the
    // SmileDesign frame. So the empty check below looks at this module's images, even when the
    // export then uses the other frame.
    int imageCount = imgFrame.getImageCount();
    if ( imgFrame != null && UITools.isSmileDesignStandalone())
    {
      SmileDesignModule smileDesignModule =
        (SmileDesignModule)m_App.getServiceProvider(ISmileDesignServices.class);
      imgFrame = smileDesignModule.getMainImageFrame();
    }
    if (imageCount == 0)
    {
      JOptionPane.showMessageDialog(imgFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT,
                                    ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return retVal;
    }
    ImgExporter.exportImages(imgFrame.getMainPanel(),
                             m_CLocalSettings, approval, m_CPatient, m_App, true, imgFrame, imgFrame.getSTLSplitter(), imgFrame.isShowAnnotations(), imgFrame.isShowMesurements());
    // This always returns false, whether or not the export ran.
    return retVal;
  }

  protected void onExportImage ()
  {
    CUser approval = null;
    boolean lockUserDlg, userHint;
    // The viewer subclass skips the permission check and exports with a null approval.
    if (!(this instanceof XRayViewerModule))
    {
      if (m_CUser == null || m_CPatient == null)
        return;
      if (!m_CUser.hasPermission(CUser.PERM_EXPORT_IMAGE))
      {
        lockUserDlg = RxSettings.getGN(7, -1) != 1;
        userHint = RxSettings.getGN(12, 0) > 0;
        LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, lockUserDlg, ResImg.L_APPROVAL_FOR_EXPORT,
                                                          RxText.T_ERR_APPROVAL, true, userHint);
        approval = dlg.getApproval(this);
        if (approval == null || !approval.hasPermission(CUser.PERM_EXPORT_IMAGE))
        {
          JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
          return;
        }
      }
      else
        approval = m_CUser;
    }
    if (m_ImageFrame.getImageCount() == 0)
    {
      JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT,
                                    ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    ImgExporter.exportImages(m_ImageFrame.getMainPanel(),
                             m_CLocalSettings, approval, m_CPatient, m_App, false, m_ImageFrame, m_ImageFrame.getSTLSplitter(), m_ImageFrame.isShowAnnotations(), m_ImageFrame.isShowMesurements());
  }

  private void onExportDicomImage ()
  {
    CUser approval = null;
    boolean lockUserDlg, userHint;
    if (m_CUser == null || m_CPatient == null)
      return;
    if (!m_CUser.hasPermission(CUser.PERM_EXPORT_IMAGE))
    {
      lockUserDlg = RxSettings.getGN(7, -1) != 1;
      userHint = RxSettings.getGN(12, 0) > 0;
      LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, lockUserDlg, ResImg.L_APPROVAL_FOR_EXPORT,
                                        RxText.T_ERR_APPROVAL, true, userHint);
      approval = dlg.getApproval(this);
      if (approval == null || !approval.hasPermission(CUser.PERM_EXPORT_IMAGE))
      {
        JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
    else
      approval = m_CUser;
    ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient, m_CLocalSettings, approval, m_App, m_ImageFrame);
  }

  private void getAcceptedImagingPlans ()
  {
    // The list is cleared first, so after a missing patient or user, or a failed query, it stays
    // null, and getPlanForImageType then returns null.
    m_AcceptedPlans = null;
    if (m_CPatient == null || m_CUser == null)
      return;
    try
    {
      ImagingPlan plan = new ImagingPlan();
      plan.setPatientID(m_CPatient.getPersonID());
      plan.setUpdatedBy(m_CUser.getPersonID());
      m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan, true);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      String msg = ResImg.E_GET_IMAGING_PLANS + "\n" + t;
      JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      RxLogWriter.writeLogMsg(msg, true);
    }
  }

  /**
   * Finds the accepted imaging plan for the incoming image.
   * If any plans fit the image, then the user must decide.
   *
   * @param imageType - the image-type (panorama, teleradiogram, etc.)
   * @param stlFlag- the STLFlag to indicate which kind of plans (tc or stl-plans)
   *
   * @return the CImagingPlan, that is found for the incoming image
   */
  private CImagingPlan getPlanForImageType (int imageType, int stlFlag)
  {
    if (m_AcceptedPlans == null)
      return null;
    // there may be more than one fitting plan ...
   CImagingPlan retVal = null;
   ArrayList<CImagingPlan> fittingPlans = new ArrayList<>(m_AcceptedPlans.size());
   for (CImagingPlan cPlan : m_AcceptedPlans)
   {
    // With stlFlag 1, plans without a template (ID 0) are skipped. With stlFlag 2, plans with a
    // template are skipped. Any other value keeps all plans.
    if ((stlFlag == PLAN_WITH_STUDY && cPlan.getPlan().getTemplateID() == 0) ||
      (stlFlag == PLAN_NO_STUDY && cPlan.getPlan().getTemplateID() > 0)) {
      continue;
    }

    if (cPlan.findFreeImage(imageType, 0, 0) != null)
    {
      retVal = cPlan;
      fittingPlans.add(cPlan);
    }
   }
   // Whenever at least one plan fits, even just one, the chooser dialog decides. Cancelling it
   // returns null, not the last fitting plan.
   if (fittingPlans.size() > 0)
     retVal = getSelectedPlan(fittingPlans);
   return retVal;
  }

  /**
   * Lets the user select one of the imaging plans that fit the incoming image.
   *
   * @param fittingPlans the plans
   * @return the selected plan or null, if there was no selection.
   */
  private CImagingPlan getSelectedPlan (ArrayList<CImagingPlan> fittingPlans)
  {
    PlanChooserDlg dlg = new PlanChooserDlg(m_MainFrame, null, fittingPlans);
    dlg.setVisible(true);
    if (dlg.getReturnValue() == JOptionPane.OK_OPTION)
    {
      return dlg.getSelectedPlan();
    }
    return null;
  }

  /**
   * Stores the ImagingPlan. If the CImagingPlan has no planID, then a new
   * plan is inserted, otherwise it is updated. The stored plan replaces
   * the old one in the list of accepted plans.
   *
   * @param images the images of the plan
   * @param plan the imaging plan
   * @param refStudy
   *
   * @return the updated imagingPlan
   */
  private CImagingPlan updatePlan (LinkedList<CDecodedImage> images,
                                   CImagingPlan plan,
                                   CStudy refStudy)
  {
    CImagingPlan resultPlan = null, tmp;
    // The ID is read before storing, so a new plan (ID 0) is matched against list entries that
    // still have ID 0.
    int planID = plan.getPlan().getPlanID();
    if (planID == 0)
    {
      resultPlan = insertImagingPlan (m_MainFrame, plan);
    }
    else
    {
      // The update is given both the plan and a copy of it made before the call.
      CImagingPlan planClone = CImagingPlan.cloneCPlan(plan);
      resultPlan = updateImagingPlan(m_MainFrame, plan, planClone);
    }

    tmp = null;
    // update the plan in the list
    if (m_AcceptedPlans != null)
    {
      for (CImagingPlan cplan : m_AcceptedPlans)
      {
        if (cplan.getPlan().getPlanID() == planID)
        {
          tmp = cplan;
          break;
        }
      }
    }
    // Only a plan already in the list is replaced. The stored plan is moved to the front, and a
    // plan that was not in the list is not added.
    if (tmp != null)
    {
      m_AcceptedPlans.remove(tmp);
      m_AcceptedPlans.addFirst(resultPlan);
    }
    return resultPlan;
  }

  /**
   * returns the study from the imaging plan.
   * First a search is done, if there is a cStudy for the plan in the
   * imgContext. If there is no such study, then the template of the
   * plan will be used.
   *
   * @param imgPlan The imaging-plan with or without study
   * @return the study, or null if none is found
   */
  private CStudy getStudyForImagingPlan (CImagingPlan imgPlan)
  {
    int studyID;
    CStudy retVal = null;
    Study selectedStudy;
    CTemplate template;
    int templateID;
    ImagingPlan p = imgPlan.getPlan();
    studyID = p.getStudyID();
    templateID = p.getTemplateID();
    if (studyID > 0)
    {
      // A study ID that is not loaded in the image context falls through to building a new study
      // from the template.
      retVal = m_ImgContext.getCStudy(studyID);
    }
    if (retVal == null && templateID > 0)
    {
      // new study requested
      try
      {
        template = m_ImagingProxy.selectCTemplate(templateID);
        if (template != null)
        {
          selectedStudy = new Study();
          selectedStudy.setPatientID(m_CPatient.getPersonID());
          selectedStudy.setTemplateID(templateID);
          // The new study is not stored here; it only gets the patient and the template ID.
          retVal = new CStudy(selectedStudy, template);
        }
      }
      catch (Throwable t)
      {
        // A database failure is shown to the user, and the method then returns null.
        JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + t, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      }
    }
    return retVal;
  }

  /**
   *
   * @return true, if the selected patient is pregnant.
   */
  private boolean isPatientPregnant ()
  {
    boolean retVal = false;
    // Without a patient or dental record services, the patient counts as not pregnant.
    if (m_CPatient != null && m_DentalRecordServices != null)
    {
      retVal = m_DentalRecordServices.isPatientPregnant();
    }
    return retVal;
  }

  /**
   * Returns the mask for the primary teeth.
   *
   * @return mask for the primary teeth.
   */
  private int getPrimaryToothMask ()
  {
    int retVal = 0;
    // The mask is 0 when there is no patient or no dental record services.
    if (m_CPatient != null && m_DentalRecordServices != null)
    {
      retVal = m_DentalRecordServices.getPrimaryTeethMask();
    }
    return retVal;
  }

  /**
   * Applies a study to the image frame.
   *
   * @param refCStudy the study
   */
  public void setStudyLayout (CStudy refCStudy)
  {
    LinkedList<CStudyImage> studyImages;
    LinkedList<CTemplateImage> templateImages = refCStudy.getCTemplate().getCTemplateImages();
    CDecodedImage cImage;

    m_ImageFrame.resetCursor();
    setCursor(UITools.WAIT_CURSOR);

    for (CTemplateImage cti : templateImages)
    {
      studyImages = cti.getCStudyImages();
      if (studyImages != null)
      {
        for (CStudyImage csi : studyImages)
        {
          cImage = csi.getCDecodedImage();
          if (cImage != null)
          {
            // Every study image that already has a decoded image is loaded at full size before the
            // frame takes over the layout.
            getFullSizedImage(cImage);
          }
        }
      }
    }
    m_ImageFrame.setStudyLayout(refCStudy);
    prepareImageView();
    // The wait cursor is reset only on a normal return; an exception above leaves it showing.
    setCursor(UITools.DEFAULT_CURSOR);
  }

	private void addImageToFrame(final CDecodedImage cdimage) {

		if (m_PreparingImage) {
			System.out.println("XRayModule:addImageToFrame:full size image loader thread still running, wait...");

			final ProgressMonitor m_Monitor = new ProgressMonitor(this, "Processing Image Operations...", null, 0, 100);
			m_Monitor.setMillisToDecideToPopup(0);
			m_Monitor.setMillisToPopup(0);
			m_Monitor.setProgress(50);

			// The wait happens on a separate thread so the event thread stays free while the
			// preparation finishes; this method returns at once and the image is added later.
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Polls every 50 ms until the flag clears. An interrupt is swallowed, so only
					// m_PreparingImage ending the loop lets the image be added.
					while (m_PreparingImage) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ef) {
							// ignore
						}
					}

					// call this on the swing thread !
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_Monitor.close();
							((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
							m_ImageFrame.addImageToFrame(cdimage);
							XRayModule.this.prepareImageView(cdimage.getImageID());
						}
					});
				}
			}).start();

			return;
		}

		// The image is added to the frame only if the full size image could be generated; the
		// zoomer is closed either way.
		if (getFullSizedImage(cdimage)) {
			m_ImageFrame.addImageToFrame(cdimage);
			prepareImageView(cdimage.getImageID());
		}

		((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
	}

	/**
	 * Stack variant of addImageToFrame: same wait-then-add flow, but progress follows
	 * m_PrepareCount out of m_PrepareMax.
	 */
	private void addImageToFrame(final ArrayList<CDecodedImage> cdimageStack) {

		if (m_PreparingImage) {
			System.out.println("XRayModule:addImageToFrame:full size image loader thread still running, wait...");

			final ProgressMonitor m_Monitor = new ProgressMonitor(this, "Processing Image Operations...", null, 0, 100);
			m_Monitor.setMillisToDecideToPopup(0);
			m_Monitor.setMillisToPopup(0);
			// Integer division: with 3 images being prepared each step is 33, so the bar tops out
			// at 99. If m_PrepareMax is 0 while m_PreparingImage is set, this throws
			// ArithmeticException on the calling thread.
			final int prepare_step = 100 / m_PrepareMax;
			m_Monitor.setProgress(prepare_step);

			new Thread(new Runnable() {
				@Override
				public void run() {

					while (m_PreparingImage) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ef) {
							// ignore
						}
						// Runs off the event thread and reads m_PrepareCount without locking; the
						// value only drives the progress bar, so a stale read only delays it.
						m_Monitor.setProgress(prepare_step * m_PrepareCount);
					}

					m_Monitor.close();

					((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();

					// call this on the swing thread !
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {

							// A failed full size image is only logged; the whole stack, failures
							// included, still goes to the frame.
							for (CDecodedImage image : cdimageStack) {
								if (!getFullSizedImage(image)) {
									System.out.println("XRayModule:addImageToFrame:error generating full size image:" + image.getImageID());
								}
							}

							m_ImageFrame.addImageToFrame(cdimageStack);
							XRayModule.this.prepareImageView();

						}

					});
				}
			}).start();

			return;
		}

		// no preparation running: generate the full size images directly
		for (CDecodedImage image : cdimageStack) {
			if (!getFullSizedImage(image)) {
				System.out.println("XRayModule:addImageToFrame:error generating full size image:" + image.getImageID());
			}
		}

		m_ImageFrame.addImageToFrame(cdimageStack);
		prepareImageView();

		((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();

	}

	private void setImageEvaluations(ArrayList<CDecodedImage> list) {
		if (list == null) {
			return;
		}

		// Evaluation abbreviations are set only when dental record services exist and findings
		// mode is off; otherwise the images keep their current text.
		if (m_DentalRecordServices != null && !DRImagingModule.m_FindingsMode) {
			for (CDecodedImage image : list) {
				image.setEvaluationText(m_DentalRecordServices.getImageEvaluationAbbreviation(image.getImageID(), m_ImgContext.getCStudies()));
			}
		}
	}

	/**
	 * Fills evaluation text for the image groups 1, 3, 7, 2 and 4 of the current loader; a group
	 * returning null is skipped.
	 */
	private void setImageEvaluations() {

		setImageEvaluations(m_ImgContext.getImages(1));
		setImageEvaluations(m_ImgContext.getImages(3));
		setImageEvaluations(m_ImgContext.getImages(7));
		setImageEvaluations(m_ImgContext.getImages(2));
		setImageEvaluations(m_ImgContext.getImages(4));

	}

	// -------------------------------------------------------------------------------------------------------

	private void startImageLoader(boolean z) {

		// The toolbar stays hidden while loading; every exit of the loader thread shows it again.
		// A null patient returns here and leaves it hidden.
		m_ToolBarPanel.setVisible(false);

		final boolean bRefresh = z;

		// The patient is captured now so a later patient switch does not change which patient this
		// load is for.
		final CPatient patientToLoad = m_CPatient;

		if (patientToLoad == null) {
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				try {
					new ImageLoaderThread(patientToLoad, bRefresh).start();
				} catch (Throwable exc) {
					RxLogWriter.writeLogMsg("Failed to create image loader thread", exc);
					RxLogWriter.writeAllStackTraces();
				}
			}
		});

	}

	// -------------------------------------------------------------------------------------------------------

	private class ImageLoaderThread extends Thread implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
		private ProgressMonitor m_ProgressMonitor;

		private int n_Images;

		private boolean m_Refresh;

		ImageLoaderThread(CPatient patient, boolean b) {
			super("ImageLoaderThread " + RxTimeTools.getDateTimeString());
			m_ImgLoader = new ImgLoader(patient);
			m_ImgLoader.initLoading();
			m_Refresh = b;
			setPriority(Thread.NORM_PRIORITY);
		}

		@Override
		public void setNumImages(int num) {
			// With no images no progress monitor is created; setNumImagesLoaded then only
			// refreshes the preview.
			if (num > 0) {
				m_ProgressMonitor = new ProgressMonitor(m_App.getMainFrame(), ResImg.L_LOADING_IMAGES, "0/" + num, 0, num);

				n_Images = num;
			}
		}

		@Override
		public void setNumImagesLoaded(int n) {

			if (m_ProgressMonitor != null) {
				m_ProgressMonitor.setProgress(n);
				m_ProgressMonitor.setNote(n + "/" + n_Images);
			}

			// The preview is refreshed after each loaded image so thumbnails appear while loading
			// continues.
			m_OverviewPanel.previewImages(m_ImgLoader);
		}

		// -----------------------------------------------------------------------------------------------------

		public void run() {
			// The patient id is taken before loading so the result can be compared with whatever
			// patient is current when loading ends.
			int patientID = m_ImgLoader.getPatientID();
			try {
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			} catch (Throwable exc) {
				// Even a failed load is kept as the context when its patient is still selected, so
				// partial results stay reachable.
				if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {
					m_ImgContext = m_ImgLoader;
				}

				Frame parent = m_MainFrame;
				exc.printStackTrace(System.out);
				m_ToolBarPanel.setVisible(true);
				// Shown from the loader thread, not the event thread.
				JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + exc.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// A load that finishes after the user moved to another patient is dropped, so stale
			// images never replace the current context.
			if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {

				m_ImgContext = m_ImgLoader;

				// Evaluations are filled on the loader thread before the overview is built, so the
				// first display already shows them.
				setImageEvaluations();

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						setOverviewImages(true);

						m_ToolBarPanel.setVisible(true);

						notifyImageLoadListeners(m_ImgLoader);
					}
				});
			} else {
				m_ToolBarPanel.setVisible(true);
			}
		}
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}

	protected class ModuleAdapter extends ComponentAdapter {

		public void componentHidden(ComponentEvent e) {
			System.out.println("XRayModule:ModuleAdapter:componentHidden");
			if (m_ImageFrame != null) {
				m_ImageFrame.setDefaultMode();
			}
		}

		public void componentResized(ComponentEvent e) {
			if (m_ImageFrame != null) {

			}

			// Holds the overview panel's preferred height despite the name.
			int prevpanelWidth = m_OverviewPanel.getPreferredSize().height;
			Dimension mainDesktopSize = getSize();
			// A tool bar placed on top of the module (HidingPanel) keeps its height.
			if (m_ToolBarPanel.getParent() instanceof HidingPanel && m_ToolBarPanel.getParent().getParent() == XRayModule.this)
				mainDesktopSize.height -= m_ToolBarPanel.getParent().getMinimumSize().height;
			// Pinning minimum, preferred and maximum to the module size makes the fullscreen panel
			// follow this component exactly.
			fullscreenmain.setMinimumSize(mainDesktopSize);
			fullscreenmain.setSize(mainDesktopSize);
			fullscreenmain.setPreferredSize(mainDesktopSize);
			fullscreenmain.setMaximumSize(mainDesktopSize);

			@SuppressWarnings("unused")
			Dimension previewPanelDimension = new Dimension(mainDesktopSize.width, prevpanelWidth);

			@SuppressWarnings("unused")
			Dimension docPanelDimention = new Dimension(mainDesktopSize.width, mainDesktopSize.height - prevpanelWidth);

			if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) && m_ImageAdjustmentDlg != null) {

				JPanel cmd = m_ImageAdjustmentDlg.getInnerPanel();
				Dimension cmdDim = cmd.getMinimumSize();
				// The adjustment panel keeps its minimum width but takes the full module height.
				cmdDim.height = getSize().height;
				cmd.setPreferredSize(new Dimension(cmdDim.width, cmdDim.height));
				cmd.setMaximumSize(new Dimension(cmdDim.width, cmdDim.height));
				cmd.revalidate();
				cmd.invalidate();
				cmd.validate();
			}

		}

		public void componentMoved(ComponentEvent e) {
			System.out.println("XRayModule / Component Moved");
		}
	}

	class IntracamControlListener implements ILocalUnitEventListener {

		@Override
		public void eventReceived(LocalUnitEvent event) {

			LocalUnitEvent.Types type = event.getType();

			// intracam control code forwarded through RMI; -1 means nothing to send
			int camevt = -1;

			switch (type) {

			case CAMERA_DEACTIVATED:

				camevt = IRMIEventListener.INTRACAM_SHUTDOWN_CMD_TYPE;
				break;

			case IMAGE_FREEZE_REQUESTED:

				camevt = IRMIEventListener.INTRACAM_PAUSE_CMD_TYPE;
				break;

			case IMAGE_SAVE_REQUESTED:

				camevt = IRMIEventListener.INTRACAM_SAVE_CMD_TYPE;
				break;

			case CAMERA_ACTIVATED:

				RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener:Sending event through RMI:" + event.getType());

				// The launch check runs on the event thread; launching is skipped if no patient is
				// selected or the camera is already launching or active.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {

						if (m_CPatient != null) {

							if (!m_IntraCamActive && !m_IntraCamLaunching) {

								onCaptureCam();
							} else {

								RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: intra cam already launching or currently active");

							}
						}
					}
				});

				break;

			case CONNECTION_LOST:

				// Once the connection is lost this listener unregisters and forgets the unit, so
				// no further events arrive from it.
				if (m_listenedUnit != null) {
					m_listenedUnit.removeEventListener(this);
				}
				m_listenedUnit = null;

				RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: Connection to dental unit lost", true);

				break;

			default:
				break;
			}

			if (camevt >= 0) {

				// Without an RMI listener the code is only logged and dropped.
				if (m_RMIEventListener == null) {

					RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: Intracam control message received while intracam not active: " + type.toString());

				} else {

					try{
						RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: Sending intracam control command through RMI:" + event.getType());
						m_RMIEventListener.eventReceived(camevt);
					} catch (Exception ex) {
						RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: RMI error :", ex);
						
					}
				}
			}
		}
	}

	/**
	 * Loads on the calling thread with no progress display, unlike ImageLoaderThread; overview and
	 * listeners are updated on that same thread.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
		private boolean m_Refresh;
		private boolean m_ResetImageFrame;

		public ImageLoaderSimpleClass(CPatient patient, boolean refresh, boolean resetImageFrame) {
			super();
			m_ImgLoader = new ImgLoader(patient);
			m_ImgLoader.initLoading();

			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame;
		}

		public void setNumImages(int num) {
		}

		public void setNumImagesLoaded(int n) {
		}

		// -----------------------------------------------------------------------------------------------------
		@SuppressWarnings("unused")
		public void refreshImages() {

			int patientID = m_ImgLoader.getPatientID();
			try {

				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			} catch (Throwable exc) {
				if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {

					m_ImgContext = m_ImgLoader;
				}

				Frame parent = m_MainFrame;
				exc.printStackTrace(System.out);

				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + exc.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {

				m_ImgContext = m_ImgLoader;
				setImageEvaluations();

				// The caller decides whether the image frame is reset, while the background loader
				// always resets it.
				setOverviewImages(m_ResetImageFrame);

				m_ToolBarPanel.setVisible(true);

				notifyImageLoadListeners(m_ImgLoader);

			} else {

				m_ToolBarPanel.setVisible(true);
			}
		}
	}

	public boolean importImageService(String path) {

		// Without import authorization nothing is read and false is returned.
		if (!authorizedForImport()) {
			return false;
		}
		boolean hasOCSLicesne = m_App.isModuleOrFeatureLicensed(8);

		File file = new File(path);

		// The extension check ignores case, so ".DCM" also counts as DICOM; only DICOM files are
		// imported with backup set.
		if (file.getName().toLowerCase().endsWith(".dcm")) {
			boolean backup = true;

			System.out.println("(importImageService) Importing 2D DICOM file:" + path);

			if (!importImage(ResImg.L_IMPORT, file, backup, new ImageInfo(), false, -1, null, -1, true,false,  hasOCSLicesne, null)) {
				System.out.println("(importImageService) FAILED");
				return false;
			} else {
				System.out.println("(importImageService) OK");

			}

		} else {

			System.out.println("(importImageService) Importing 2D file:" + path);

			if (!importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), false, -1, null, -1, true, false, hasOCSLicesne, null)) {
				System.out.println("(importImageService) FAILED");
				return false;
			} else {
				System.out.println("(importImageService) OK");

			}

		}

		return true;
	}
}
