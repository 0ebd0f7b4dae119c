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
		m_DentalRecordServices = m_App.getServiceProvider(IDentalRecordServices.class);
		m_3DImagingServices = m_App.getServiceProvider(I3DImagingServices.class);
		// Cloud services are on by default (setting 407 defaults to 1). DDX services are off
		// unless setting 406 is 1. Either field may stay null.
		if(CLocalSettings.getIntVal(407, 1) == 1)
			m_CloudServices = m_App.getCloudServices();
		if(CLocalSettings.getIntVal(406, 0) == 1)
			m_DDXServices = m_App.getServiceProvider(IDDXServices.class);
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
}
