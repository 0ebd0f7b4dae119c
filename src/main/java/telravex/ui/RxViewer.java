/*
 * Runs a standalone image viewer. main sets platform system properties, then on the Swing event
 * thread builds an RxViewer and calls startApplication. The constructor parses arguments, opens
 * the log, reads capture settings and queues zip imports found in the export folder. It also
 * creates three proxies over one shared ViewerData. startApplication builds the frame, a 2D module
 * ("xray") and a 3D module ("img3d") in a CardLayout, a side toolbar and a File menu. It then
 * either runs a capture and exits, or calls loadStartupImages to choose what to open. Modules
 * reach the shared user, patient, proxies and registered services through the IRxViewer methods,
 * and every patient change first asks each module whether it can close.
 */
package telravex.ui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxModule;
import belsatec.imodule.IRxViewer;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;
import renvitec.module.XRayViewerModule;
import renvitec.ui.DicomDirDlg;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.module.Img3DViewerModule;

import telravex.dicom.DcmFileInfo;
import telravex.dicom.DicomImportDlg;
import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;
import telravex.proxy.ImagingProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;
import telravex.tools.ViewerCaptureSettings;
import telravex.tools.ViewerCapturer;
import telravex.tools.ViewerImporter;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;

import obrera.types.ILicense;
import obrera.types.ViewerLicense;

import zendania.iserver.IRomexisProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import ixdanex.iserver.ISchedulerProxy;

/**
 * Answers the modules' IRxViewer calls locally: user, patient and the imaging, resource and base
 * proxies come from in-process objects, while dicom, scheduler, dental record, clinic and cloud
 * services return null, and most login, worklist and listener hooks do nothing.
 */
public class RxViewer extends RxApplicationAdapter implements IRxViewer {

	/**
	 * Heap estimate used by loadStartupImages: minimum bytes = largest volume in voxels times K
	 * plus A, with the WIN pair used on every non-Mac platform and the MAC pair on Mac.
	 */
	private final double MIN_MEM_EST_K_WIN = 5.2;
	private final int MIN_MEM_EST_A_WIN = 225000000;

	private final double MIN_MEM_EST_K_MAC = 5.2;
	private final int MIN_MEM_EST_A_MAC = 200000000;
	private JFrame	 	 				m_MainFrame;				// the frame holding the main panel
	/**
	 * Shows one module panel at a time; its card names are the same strings as the m_ModuleTable
	 * keys and the toolbar buttons' action commands, so all three must stay in step.
	 */
	private CardLayout 	 				m_cardLayout;
	private JPanel 		 				m_MainPanel;
	/**
	 * Card container for the module main panels; the resize listener in startApplication keeps its
	 * size equal to the frame size minus the offsets measured at first show.
	 */
	private JPanel 		 				m_ModulePanel;
	private JPanel 		 				m_toolbarPanel;
	/**
	 * Patient name panel placed at the right end of the menu bar; createMenu reads its maximum
	 * height to size the bar, so it must exist before createMenu runs.
	 */
	private ViewerPatientPanel			m_ActivePatientPanel;
	private JMenuBar					m_menuBar;
	private JPanel						m_contentPane;

	/**
	 * Null until the first successful setSelectedModule; loadStartupImages casts it to the 2D or
	 * 3D module type according to the import's open type, so that cast relies on
	 * openProperViewAfterImport having selected the matching module.
	 */
	private IRxModule					m_CurrentModule;

	/**
	 * Maps an interface Class to its implementation; filled through registerService and read
	 * through getServiceProvider, for example when openProperViewAfterImport asks for
	 * IImagingServices. Hashtable rejects null keys and values with a NullPointerException.
	 */
	private final Hashtable 			m_ServiceProviders 	= new Hashtable();
	/**
	 * The three proxies are built in the constructor over the same ViewerData instance, and
	 * modules receive them through the getters below.
	 */
	private IImagingProxy 				m_ImagingProxy;
	private IResourceProxy 				m_ResourceProxy;
	private IBaseProxy 	 				m_BaseProxy;
	private ViewerData					m_ViewerData;

	/**
	 * The single local user from createUser; set once in startApplication and passed to the
	 * resource proxy, each module and the toolbar.
	 */
	private CUser 						m_CUser;
	/**
	 * Current patient, replaced by each import path; it can be null if createPatient failed to
	 * insert the new patient.
	 */
	private CPatient 					m_CPatient;
	/**
	 * Stays null when viewer.lic is missing or cannot be read; isModuleOrFeatureLicensed then
	 * grants only id 1.
	 */
	private ILicense					m_License;

	/**
	 * LinkedHashMap keeps insertion order, so initModules, setUser, changePatient and
	 * canChangePatient always visit "xray" before "img3d".
	 */
	private LinkedHashMap<String,IRxModule>
										m_ModuleTable	= new LinkedHashMap();
	/**
	 * Toolbar buttons in creation order; createRxToolBar lays them out in this order and
	 * findButton searches it by action command.
	 */
	private final LinkedList<JToggleButton>		
										m_ButtonTable 	= new LinkedList();
	/**
	 * One title label per toolbar button, added by createRxToolBar in the same order as
	 * m_ButtonTable.
	 */
	private final LinkedList<JLabel>		
										m_LabelTable 	= new LinkedList();

	/**
	 * APP_NAME prefixes the frame title and is passed to the DICOMDIR dialog; LOG_FILE is appended
	 * to the log folder path in openLogFile.
	 */
	public static final String
										APP_NAME		= "Taltalor Romexis Viewer",
										LOG_FILE 			= "RomexisViewer.log";

	/**
	 * Set once in startApplication when the screen is under 1280 pixels wide or 1024 high,
	 * mirrored into UITools, and reported by isInSmallXMode and isInSmallYMode.
	 */
	private boolean 					m_inSmallXMode 		= false,
										m_inSmallYMode 		= false;

	/**
	 * True only after a setPatient call that was allowed to change the patient and received a
	 * non-null patient.
	 */
	private boolean						m_PatientSelected;
	/**
	 * Static so it is shared across instances; set by the -no3d argument, inverted by
	 * isRenderingEnabled and reported to modules as local setting 9 by getLocalSettings.
	 */
	private static boolean				m_No3D 				= false;	
	/**
	 * The constructor sets this to true before parsing arguments, so isNewRenderingEnabled returns
	 * true for every instance built through the constructor whether or not -new3d is given.
	 */
	private boolean						m_New3D = false;
	
	/**
	 * Non-null means capture mode: startApplication iconifies the frame, sets the patient from
	 * these settings, runs the capture and exits. A read failure resets it to null so the viewer
	 * starts normally.
	 */
	private ViewerCaptureSettings		m_capSettings = null;

	/**
	 * Created by an altimages* or altimagepath* argument, by zip files found in the export folder,
	 * or by the Open Cloud Case menu item; null when none of these happened.
	 */
	private ViewerImporter				m_autoImporter = null;
	
	/**
	 * Remembers start locations between imports, so each File menu dialog reopens where the last
	 * one finished.
	 */
	private ImageLoadSettings			m_imgLoadSettings = new ImageLoadSettings();
	private ProgressMonitor				m_ProgressMonitor;
	
	/**
	 * Non-modal please-wait dialog shown while loadStartupImages runs on a separate thread; it is
	 * hidden when loading ends or before the out-of-memory error message.
	 */
	private JOptionPane					m_LoadingMessage;
	private JDialog						m_LoadingDialog;
	/**
	 * Set when the 3D module has been shown; onImageClose only offers to save 3D view changes when
	 * it is true.
	 */
	private boolean						m_Visited3D = false;
	/* DEBUG_MODE is enabled with the system property debug=true */
	private static boolean				DEBUG_MODE						= "true".equals(System.getProperty("debug")); 

	/* Difference between the frame size and the module panel size, measured when the frame is first shown */
	private int							m_XOffset = 0;
	private int							m_YOffset = 0;
							
	public static boolean isDebug() {
		return DEBUG_MODE;
	}
	
	/**
	 * Prepares state only, without creating any window. The log is opened before arguments are
	 * logged, the locale and resource path are applied after the whole argument loop, and capture
	 * settings are read before zip packages are queued.
	 */
	public RxViewer(String args[]) {
		
		// Marks the process as the viewer before anything else reads the shared properties.
		RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER, Boolean.valueOf(true));

		// A Throwable from the antialias setting is ignored so that startup still continues on
		// platforms that reject it.
		try {
			RomexisLookAndFeel.setTextAntialias(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		}
		catch (Throwable e) {
		}
		RomexisLookAndFeel.setFontName("SansSerif");

		RxTools.setLogFileName(LOG_FILE);
		openLogFile();
		String language = null, altResourcePath = null;
	
		m_New3D = true;
		
		// Registers quit and about handlers only on Mac; elsewhere it does nothing.
		addMacApplicationListener();

		String initConfig = null,
				dolphinInputFile = null,
				rechost = null, recport = null;

		boolean 
			isDolphinCapture = false, isEaglesoftCapture = false;
		
		RxLogWriter.writeLogMsg("App Argument count : " + args.length);
		/* Extract command line arguments */
		
		for (int i=0;i<args.length;i++) {
			RxLogWriter.writeLogMsg(args[i]);
			// Matching uses the lower-cased copy, but values are cut from the original args[i] so
			// they keep their case; each substring index is the prefix length, e.g. "language=" 9,
			// "altresourcepath=" 16, "ini=" 4, "rechost=" 8, "searchfolder=" 13, "altimages*" 10,
			// "altimagepath*" 13.
			String arg = args[i].toLowerCase();
			
			if (arg.equals("-no3d")) {
				m_No3D = true;
			} else if (arg.equals("-new3d")) {
				m_New3D = true;
			} else if (arg.startsWith("language=") || arg.startsWith("language:")) {
				// "language=" and "language:" are both 9 characters long, so substring(9) yields
				// the value for either form, e.g. "language:fi" gives "fi".
				language = args[i].substring(9);
			} else if (arg.startsWith("altresourcepath=")) {
				altResourcePath = args[i].substring(16);
			} else if (arg.startsWith("ini=")) {
				initConfig = args[i].substring(4);
				// An empty "ini=" value leaves capture off, while any non-empty value switches on
				// the ini-file capture source read after the loop.
				if (initConfig.length() > 0) {
					isEaglesoftCapture = true;
				}
			} else if (arg.equals("-capdolphin")) {
				// This capture source needs two more arguments after the option: with the option
				// at index 0, args must have at least 3 entries. A leading "-" is stripped from
				// each, so "-in.txt" becomes "in.txt".
				if (args.length > i+2) {
					initConfig = args[i+1];
					if (initConfig.startsWith("-")) {
						initConfig = initConfig.substring(1);
					}
					
					dolphinInputFile = args[i+2];
					if (dolphinInputFile.startsWith("-")) {
						dolphinInputFile = dolphinInputFile.substring(1);
					}
					isDolphinCapture = true;
				} else {
					RxLogWriter.writeLogMsg("Dolphin-capture requires following input-parameters:   rechost=IP recport=PORT -capDolphin -INPUTFILEPATH(.txt) -OUTPUTFILEPATH(.txt)");
				}
			} else if (arg.startsWith("rechost=")) {
				rechost = args[i].substring(8);
			} else if (arg.startsWith("recport=")) {
				recport = args[i].substring(8);
			} else if (arg.startsWith("searchfolder=")) {
				m_imgLoadSettings.initialSearchFolder = args[i].substring(13);
			} else if (arg.startsWith("-demo")) {
				RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER_DEMO_MODE, Boolean.TRUE);
			} else if (arg.startsWith("altimages*")) {
				// Each altimages* or altimagepath* argument creates a new importer, so only the
				// importer from the last such argument is kept.
				String strImageList = args[i].substring(10);
				m_autoImporter = new ViewerImporter(this);
				m_autoImporter.parseAutoImportImages(strImageList);
			} else if (arg.startsWith("altimagepath*")) {
				String strImagePath = args[i].substring(13);
				m_autoImporter = new ViewerImporter(this);
				m_autoImporter.parseAutoImportFile(strImagePath);
			}  else {
				// Any other argument that names an existing file or folder becomes InFile, and a
				// later one replaces an earlier one; arguments naming nothing are only logged.
				File check = new File(args[i]);
				if (check.exists()) {
					RxLogWriter.writeLogMsg("InFile:" + args[i]);
					m_imgLoadSettings.InFile = check;
				}
			}
				
		}
		// Applied after the loop so that a language or resource path argument takes effect
		// wherever it appears among the arguments.
		if (language != null) {
			RxRes.setLocale(language, "");
		}
		if (altResourcePath != null) {
			RxRes.setAltPath(altResourcePath);
		}
		// The constructor runs inside invokeLater from main, so the current thread given here is
		// the Swing event thread.
		RxTools.setDefaultUncatchedExpHandler(true);
		RxTools.setUncatchedExpHandler(Thread.currentThread(), true);
		
		RxDialog.setDialogTitleToViewer();
		
		/*
		 * init capture if needed
		 */
		if (isDolphinCapture) {
			/*
			 * Capture with parameters from **.txt file
			 */
			try {
				m_capSettings = new ViewerCaptureSettings();
				m_capSettings.read(ViewerCaptureSettings.SOURCE_DOLPHIN, initConfig);
				
				m_capSettings.updateParam(ViewerCaptureSettings.PARAM_DOL_OUTPUT_TXT_FILE, dolphinInputFile);
				
				// Only this capture source gets defaults, localhost and port 5000; the ini-file
				// source keeps whatever its file holds unless rechost= or recport= is given.
				if (rechost == null) {
					rechost = "localhost";
				}			
				if (recport == null) {
					recport = Integer.toString(5000);
				}
				m_capSettings.updateParam(ViewerCaptureSettings.PARAM_RECO_PC_IP, rechost);
				m_capSettings.updateParam(ViewerCaptureSettings.PARAM_RECO_PC_PORT, recport);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Failed to read Dolphin capture-parameters: ", e);
				m_capSettings = null;
			}
		} else if (isEaglesoftCapture) {
			/*
			 * Capture with parameters from the given ini file
			 */
			try {
				m_capSettings = new ViewerCaptureSettings();
				m_capSettings.read(ViewerCaptureSettings.SOURCE_EAGLESOFT, initConfig);
				if (rechost != null) {
					m_capSettings.updateParam(ViewerCaptureSettings.PARAM_RECO_PC_IP, rechost);
				}
				if (recport != null) {
					m_capSettings.updateParam(ViewerCaptureSettings.PARAM_RECO_PC_PORT, recport);
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Failed to read Eaglesoft capture-parameters: ", e);
				m_capSettings = null;
			}
		} // end capture

		// Only capture mode looks for a simulation volume in the working directory.
		if (m_capSettings != null) {
			searchForSimulationVolumes(m_capSettings);
		}
		
		/* 
		 * import zip packages found in the viewer export folder
		 */
		File baseDir = getBaseDir(true);
		LinkedList fileNames = null;
		if (baseDir != null && baseDir.isDirectory()) {
			File inputFolder = baseDir;
			fileNames = FileTools.findFileNamesFromFolder(inputFolder, ".zip", false);
			// Any .zip found is handed to the importer by folder path, creating the importer if no
			// argument already did; loadStartupImages later sees its queued data.
			if (fileNames != null && fileNames.size() > 0) {
				/*
				 * import all found files as zip files,
				 * we may have Cloud-export files and we must support other possible cases also 
				 */
				if (m_autoImporter == null) {
					m_autoImporter = new ViewerImporter(this); 
				}
				m_autoImporter.importZipFilesFromFolder(inputFolder.getPath());
			}
		}
		
		// The data model and proxies are created last; startApplication and every import path rely
		// on them being non-null.
		m_ViewerData = new ViewerData();
		m_BaseProxy = new BaseProxyAdapter(m_ViewerData);
		m_ImagingProxy = new ImagingProxyAdapter(m_ViewerData);
		m_ResourceProxy = new ResourceProxyAdapter(m_ViewerData);
	}
	
	/**
	 * Runs on the event thread after the constructor. Order matters: license before the UI, module
	 * panels before buttons (createModuleButton returns null for an unknown module), menu before
	 * createPanels (which adds the menu bar), buttons before the toolbar, and UI before
	 * initModules and setUser.
	 */
	private void startApplication() throws Exception {
		
		RxLogWriter.writeLogMsg("Initialization 40%!");
		UITools.setRomexisLookAndFeel();

		if (UITools.isMac()) {
			System.out.println("RxViewer:startApplication:setting mac inputmap");
			/* Mac needs custom setting of shortcut keys for copy-paste from text-fields */
			InputMap fieldInputMap = (InputMap) UIManager.get("TextField.focusInputMap");
			// Changes the shared UIManager input map, so every text field created afterwards gets
			// Command-C, V and X for copy, paste and cut.
			fieldInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), DefaultEditorKit.copyAction);
			fieldInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), DefaultEditorKit.pasteAction);
			fieldInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), DefaultEditorKit.cutAction);
		}
		
		/* Read licensed modules first */
		readLicense();
		
		Dimension	screenSize = UITools.getScreenSize(m_MainFrame);

		RxLogWriter.writeLogMsg("Initialization 50%!");
		
		// Each axis is checked separately: a 1366x768 screen turns on only small Y mode, while
		// 1280x1024 turns on neither.
		if (screenSize.width < 1280) {
			UITools.setSmallXMode(true);
			m_inSmallXMode = true;
		}

		if (screenSize.height < 1024) {
			UITools.setSmallYMode(true);
			m_inSmallYMode = true;
		}
		if (UITools.isMac()) {
			RxSettings.replaceGN(206, 1);
		}
		
		m_MainFrame = new JFrame(APP_NAME + " " + new RomexisVersion());
		if (UITools.isMac()) {
			/* Allow the frame to use Mac full screen mode */
			try {
				// Called through reflection so that the code does not link against this class; any
				// failure is printed and the frame simply lacks full-screen support. invoke
				// receives the class as its target, which a static method ignores.
				Class fullScreenUtilities = Class.forName("com.apple.eawt.FullScreenUtilities");
				fullScreenUtilities.getMethod("setWindowCanFullScreen", Window.class, boolean.class)
						.invoke(fullScreenUtilities, m_MainFrame, true);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		// Closing the window goes through exitViewer, so 3D view changes are offered for saving
		// before the process ends.
		m_MainFrame.addWindowListener(new RxWAdapter());
		m_MainFrame.setIconImage( ResBase.loadIcon("romexis_icon.png").getImage());

		RxLogWriter.writeLogMsg("Initialization 70%!");

		// A JFrame's default content pane is a JPanel, which is why this cast holds; its layout is
		// replaced with a horizontal BoxLayout.
		m_contentPane = (JPanel) m_MainFrame.getContentPane();
		m_contentPane.setLayout(new BoxLayout(m_contentPane, BoxLayout.X_AXIS));

		createModulePanels();
		createButtons();
		createMenu();
		createPanels();
		createRxToolBar();

		RxLogWriter.writeLogMsg("Initialization 90%!");

		initModules();

		// The toolbar receives the user only after setUser, so it gets the same object that the
		// proxy and modules received.
		RomexisToolBar toolbar = new RomexisToolBar(this, null);

		CUser myUser = createUser();
		setUser(myUser);
		toolbar.setUser(m_CUser);
		// Forced, so the 2D module is shown regardless of its button's enabled state.
		setSelectedModule("xray", true);

		// The 1280x1024 size is what pack and a later un-maximize fall back to; the extended state
		// below then iconifies for capture or maximizes otherwise.
		Dimension ss = new Dimension(1280, 1024);
		m_MainFrame.setPreferredSize(ss);
		m_MainFrame.setSize(ss);

		boolean isCaptureStart = m_capSettings != null;
		m_MainFrame.pack();
		if (isCaptureStart) {
			/* CBVT -capture is iconified */
			m_MainFrame.setExtendedState(Frame.ICONIFIED);
		} else {
			/* Maximize Viewer normally*/
			m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}

		// Keeps the module panel sized to the frame minus fixed offsets. For example, a 1280x1024
		// frame with a 1200x950 module panel at first show gives offsets 80 and 74, so resizing to
		// 1600x1200 sets the panel to 1520x1126.
		m_MainFrame.addComponentListener(new ComponentListener() {
			
			public void componentResized(ComponentEvent e) {
				System.out.println("RxViewer:ComponentAdapter:componentResized:" + m_MainFrame.getSize());
				// Zero means the offsets have not been measured yet, so resizes before the first
				// show only redo the card layout.
				if (m_XOffset != 0) {
					final Dimension d = m_MainFrame.getSize();
					d.width -= m_XOffset;
					d.height -= m_YOffset;
					m_ModulePanel.setSize(d);
					// The preferred size and revalidation are deferred to a later event so that
					// they run after the current resize has been processed.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_ModulePanel.setPreferredSize(d);
							m_ModulePanel.setSize(d);
							m_ModulePanel.invalidate();
							m_ModulePanel.revalidate();
							m_ModulePanel.validate();
						}
					});
				}

				m_cardLayout.layoutContainer(m_ModulePanel);
			}

			public void componentMoved(ComponentEvent e) {

			}

			public void componentHidden(ComponentEvent e) {

			}

			public void componentShown(ComponentEvent e) {
				System.out.println("RxViewer:ComponentAdapter:componentShown:" + m_MainFrame.getSize() + ":" + m_ModulePanel.getSize());
				// Measured only once, on the first show, so later shows keep the original offsets.
				if (m_XOffset == 0) {
					m_XOffset = m_MainFrame.getSize().width - m_ModulePanel.getSize().width;
					m_YOffset = m_MainFrame.getSize().height - m_ModulePanel.getSize().height;
				}
			}
		});

		m_MainFrame.setVisible(true);

		// Toggling always-on-top brings the new frame in front of other windows once without
		// leaving it pinned above them.
		m_MainFrame.setAlwaysOnTop(true);
		m_MainFrame.toFront();
		m_MainFrame.setAlwaysOnTop(false);

		RxLogWriter.writeLogMsg("GUI Initialized!");

		// Capture settings may carry patient details, which createPatient copies into a newly
		// inserted patient; otherwise an empty-named patient is created.
		CPatient optionalPatient = null;

		if (m_capSettings != null) {
			optionalPatient = m_capSettings.getCPatient();
		}
		CPatient patientToSet;
		if (optionalPatient != null) {
			patientToSet = createPatient(optionalPatient);
		} else {
			patientToSet = createPatient(null);
		}
		
		// Capture mode never reaches the normal loading path, because captureAndExit ends the
		// process.
		if (isCaptureStart) {
			m_CPatient = patientToSet;
			setPatient(patientToSet);
			captureAndExit(m_capSettings);
		} else {
			// With auto-import data, the dialog is non-modal and loading runs on a new thread so
			// the event thread stays free to paint the wait message; otherwise loading runs
			// directly on the event thread.
			if (m_autoImporter != null && 
				(m_autoImporter.hasAutoimportImages() || m_autoImporter.hasAutoImportViewerFiles())) {
				
				m_LoadingMessage = new JOptionPane(ResImg.L_PLEASE_WAIT,
					  JOptionPane.INFORMATION_MESSAGE);
				m_LoadingDialog = m_LoadingMessage.createDialog(m_MainFrame, ResImg.L_LOADING_IMAGES);
				m_LoadingDialog.setModal(false);
				m_LoadingDialog.setVisible(true);
				
				new Thread(new Runnable() {
					public void run() {
						loadStartupImages();
						m_LoadingDialog.setVisible(false);
					}
					
				}).start();
				
			} else {
				loadStartupImages();
			}
		}

	}
	
	/**
	 * Picks one image source by priority: auto-import images, then the InFile argument, then
	 * auto-import viewer files, then a folder search. Afterwards the importer's open-type list
	 * decides which image or volume to display first.
	 */
	private void loadStartupImages() {
		if (m_imgLoadSettings.InFile != null || (m_autoImporter != null && (m_autoImporter.hasAutoimportImages() || m_autoImporter.hasAutoImportViewerFiles()))) {
			/*
			 * check 3d volume size in case there are auto import parameters 
			 * 
			 * If not enough memory for imported CBVT then display error message and exit
			 */
			long voxelSize = m_autoImporter != null ? m_autoImporter.getLargestAutoimportVolumeSize() : 0;
			long vMem = Runtime.getRuntime().maxMemory();
			
			double k = MIN_MEM_EST_K_WIN;
			int a = MIN_MEM_EST_A_WIN;
			if (UITools.isMac()) {
				k = MIN_MEM_EST_K_MAC;
				a = MIN_MEM_EST_A_MAC;
			}
			// For example, a 100,000,000-voxel volume off Mac needs 100,000,000 times 5.2 plus
			// 225,000,000, which is 745,000,000 bytes, so a 512 MB heap (536,870,912 bytes) fails
			// the check.
			long minHeapRequirement = (long)((double)voxelSize * k) + (long)a;
			
			RxLogWriter.writeLogMsg("Largest autoimported volume (voxels): " + voxelSize);
			RxLogWriter.writeLogMsg("Current heap size: " + vMem);
			RxLogWriter.writeLogMsg("Estimated minimum memory requirement: " + minHeapRequirement);
			
			if (vMem < minHeapRequirement) {
				if (m_LoadingDialog != null) {
					m_LoadingDialog.setVisible(false);
				}

				JOptionPane.showMessageDialog(m_MainFrame, ResViewer.E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				// exitViewer calls System.exit, so nothing after this line runs when memory is
				// short.
				exitViewer();
			}
		}
		
		if (m_autoImporter != null && m_autoImporter.hasAutoimportImages()) {
			m_autoImporter.autoImport(this, m_ViewerData);
			// Remembering the opened DICOMDIR makes the next Open DICOMDIR dialog start from it.
			m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
			this.m_CPatient = m_autoImporter.getPatientToSet();
			setPatient(this.m_CPatient);
			openProperViewAfterImport();
		} else if (m_imgLoadSettings.InFile != null) {
			RxLogWriter.writeLogMsg("Trying to open input-file: " + m_imgLoadSettings.InFile.getAbsolutePath());
			openDcmFile(m_imgLoadSettings.InFile);
		} else if (m_autoImporter != null && m_autoImporter.hasAutoImportViewerFiles()) {
			m_autoImporter.autoImport(this, m_ViewerData);
			m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
			this.m_CPatient = m_autoImporter.getPatientToSet();
			setPatient(this.m_CPatient);
			openProperViewAfterImport();
		} else {
			
			// The search stops at the first hit, in this order: .dcm in the base folder with the
			// export subfolder, a DICOMDIR in the base folder without it, 2D files with it, and
			// then the same three checks in the working directory.
			int fileOpenDone = 0; 
			
			boolean foundImageFiles = tryToOpenDcmFiles(getBaseDir(true));
			if (!foundImageFiles) {
				foundImageFiles = tryToOpenDicomDirFiles(getBaseDir(false));
			}
			if (!foundImageFiles) {
				foundImageFiles = tryToOpen2dFiles(getBaseDir(true));
			}
			File baseSubDir = new File(".");
			if (!foundImageFiles) {
				foundImageFiles = tryToOpenDcmFiles(baseSubDir);
			}
			if (!foundImageFiles) {
				foundImageFiles = tryToOpenDicomDirFiles(baseSubDir);
			}
			if (!foundImageFiles) {
				foundImageFiles = tryToOpen2dFiles(baseSubDir);
			}
			
			// Ensures modules always receive some patient, even when the search found nothing.
			if (this.m_CPatient == null) {
				CPatient patientToSet = createPatient(null);
				this.m_CPatient = patientToSet;
				setPatient(patientToSet);
			}

			if (foundImageFiles) {
				openProperViewAfterImport();
			} else {
				// Nothing was found, so the DICOMDIR dialog opens without a preselected file.
				importDicomDir(null);
			}
		}
		LinkedList openTypeList = null;
		if (this.m_autoImporter != null) {
			openTypeList = this.m_autoImporter.getOpenTypeList();
		}
		if (openTypeList != null) {
			// A single open type decides the view: "2d" or "2d_dicom" add the first image of the
			// 2D context, "combined" and "dicomdir" have their own rules, and any other type opens
			// the current 3D image.
			if (openTypeList.size() == 1) {
				if (((String)openTypeList.getFirst()).toLowerCase().compareTo("2d") == 0 
					|| ((String)openTypeList.getFirst()).toLowerCase().compareTo("2d_dicom") == 0) {
					ImgContext ctxt = ((XRayModule)this.m_CurrentModule).getImageContext();
					if (ctxt != null) {
						if (ctxt.getImages() != null) {
							ArrayList imageList = ctxt.getImages();
							((XRayModule)this.m_CurrentModule).addImageToView(((CDecodedImage)imageList.get(0)).getImageID(), false);
						}
					}
				} else if (((String)openTypeList.getFirst()).compareTo("combined") == 0 && this.m_CurrentModule.getName() == "3D Imaging") {
					LinkedList ctImageList = ((Img3DModule)this.m_CurrentModule).m_CTImages;
					for (int i=0;i<ctImageList.size();i++) {
						if (((ImageInfo)ctImageList.get(i)).getImageType() == CImage.TYPE_CBCT && ((ImageInfo)ctImageList.get(i)).getImageSource() == CImage.SOURCE_DICOM) {
							((Img3DModule)this.m_CurrentModule).m_ComboImageList.setSelectedIndex(i);
							((Img3DModule)this.m_CurrentModule).onViewImage();
							m_Visited3D = true;
							break;
						}
					}

				} else if (((String)openTypeList.getFirst()).toLowerCase().compareTo("dicomdir") == 0) {
					if (this.m_CurrentModule.getName() == "3D Imaging") {
						LinkedList ctImageList = ((Img3DModule)this.m_CurrentModule).m_CTImages;
						if (ctImageList.size() == 1) {
							((Img3DModule)this.m_CurrentModule).onViewImage();
							m_Visited3D = true;
						}
					} else if (this.m_CurrentModule.getName() == "2D Imaging") {
						ArrayList imageList = null;
						ImgContext ctxt = ((XRayModule)this.m_CurrentModule).getImageContext();
						if (ctxt != null) {
							imageList = ctxt.getImages();
						}
						if (imageList != null && imageList.size() == 1) {
							((XRayModule)this.m_CurrentModule).addImageToView(((CDecodedImage)imageList.get(0)).getImageID(), false);
						}
					}
				} else {
					if (this.m_CurrentModule.getName() == "3D Imaging") {
						((Img3DModule)this.m_CurrentModule).onViewImage();
						m_Visited3D = true;
					}
				}
			} else {
				// With several types, entries equal to "3D" or "combined" are counted with a
				// case-sensitive comparison; for example, ["2D","3D"] gives 1, so the first DICOM
				// CBCT volume is opened.
				int count3d = 0;
				for (int i=0;i<openTypeList.size();i++) {
					if (((String)openTypeList.get(i)).compareTo("3D") == 0 || ((String)openTypeList.get(i)).compareTo("combined") == 0) {
						count3d++;
					}
				}
				if (count3d == 1) {
					// The cast relies on the 3D module being current, which
					// openProperViewAfterImport ensures whenever any CBCT 3D image was imported.
					LinkedList ctImageList = ((Img3DModule)this.m_CurrentModule).m_CTImages;
					for (int i=0;i<ctImageList.size();i++) {
						if (((ImageInfo)ctImageList.get(i)).getImageType() == CImage.TYPE_CBCT && ((ImageInfo)ctImageList.get(i)).getImageSource() == CImage.SOURCE_DICOM) {
							((Img3DModule)this.m_CurrentModule).m_ComboImageList.setSelectedIndex(i);
							((Img3DModule)this.m_CurrentModule).onViewImage();
							m_Visited3D = true;
							break;
						}
					}
				}
			}
		}
		if (this.m_CPatient == null) {
			RxLogWriter.writeLogMsg("RxViewer Internal error, images are loaded but patient is null.");
		}

	}
	
	/**
	 * An existing searchfolder= folder wins regardless of the flag. Otherwise the result is ./../,
	 * or ./../ plus the export image folder when the flag is true, and null when that path does
	 * not exist.
	 */
	private File getBaseDir(boolean lookForExpFolder) {
		File baseDir = null;
		if (m_imgLoadSettings.initialSearchFolder != null) {
			File searchFolder = new File(m_imgLoadSettings.initialSearchFolder);
			
			if (searchFolder.exists()) {
				baseDir = searchFolder;
			} else {
				RxLogWriter.writeLogMsg("Requested input folder doesn't exists: " + m_imgLoadSettings.initialSearchFolder);
			}
		} 
		if (baseDir == null) {
			String baseDirPath = "." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator();
			if (lookForExpFolder) {
				baseDirPath = "." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER;
			}
			File directory = new File(baseDirPath);
			if (directory.exists()) {
				baseDir = directory;
			}
		}
		return baseDir;
	}
	
	/**
	 * @return true if any .dcm files were found
	 */
	private boolean tryToOpenDcmFiles(File baseDir) {
		// Exactly one file opens directly, while several files open the import dialog at this
		// folder. The method returns true as soon as files exist, even if that dialog is then
		// cancelled, which stops the remaining searches.
		boolean fileOpenDone = false;
		if (baseDir != null) {
			RxLogWriter.writeLogMsg("Searching dcm-files from folder: " + baseDir.getAbsolutePath());
			LinkedList fileList = FileTools.findFilesFromFolder(baseDir, ".dcm", true);
			if (fileList != null) {
				if (fileList.size() > 0) {
					RxLogWriter.writeLogMsg("Found " + fileList.size() + " .dcm file(s)");
					fileOpenDone = true;
					m_imgLoadSettings.initialDcmFolder = baseDir;
					if (fileList.size() == 1) {
						File loadFile = (File)fileList.getFirst();
						RxLogWriter.writeLogMsg("Opening file " + loadFile.getAbsolutePath());
						openDcmFile(loadFile);
					} else {
						importDcmFiles(baseDir);
					}
				}
			}
		}
		return fileOpenDone;
	}
	
	private boolean tryToOpenDicomDirFiles(File baseDir) {
		boolean fileOpenDone = false;
		if (baseDir != null) {
			RxLogWriter.writeLogMsg("Searching dicomdir-files from folder: " + baseDir.getAbsolutePath());
			File dicomDirFile = findDicomDirFile(baseDir);
			// Overwritten even with null when no DICOMDIR is found, which clears the remembered
			// start file.
			m_imgLoadSettings.initialDicomDirFile = dicomDirFile;
			if (m_imgLoadSettings.initialDicomDirFile != null) {
				RxLogWriter.writeLogMsg("Found DICOMDIR file " + dicomDirFile.getAbsolutePath());
				ArrayList dicomDirList = new ArrayList();
				dicomDirList.add(dicomDirFile);
				// nextPatient reserves a new patient slot before the import, and the patient the
				// import produced then becomes current.
				m_ViewerData.nextPatient();
				new ViewerImporter(this).autoImportDicomDirs(dicomDirList, this, m_ViewerData);
				this.m_CPatient = m_ViewerData.getLastImportedPatient();
				setPatient(this.m_CPatient);
				fileOpenDone = true;
			}
		}
		return fileOpenDone;
	}
	
	private boolean tryToOpen2dFiles(File baseDir) {
		boolean fileOpenDone = false;
		if (baseDir != null) {
			RxLogWriter.writeLogMsg("Searching 2d-files from folder: " + baseDir.getAbsolutePath());
			LinkedList fileList = new LinkedList();
			// Only the folder itself and its direct subfolders are scanned, not deeper levels.
			LinkedList validFileList = find2DImagesFromDirAndFirstLevelSubFolders(baseDir);
			if (validFileList != null && validFileList.size() > 0) {
				RxLogWriter.writeLogMsg("Found " + validFileList.size() + " 2d file(s)");
				if (validFileList.size() > 0) {
					m_ViewerData.nextPatient();
					ViewerImporter importer = new ViewerImporter(this);
					// Only a positive import count counts as found; if several patients were
					// imported, a demo patient is shown instead of the last one.
					if (importer.autoImport2dFiles(validFileList) > 0) {
						if (importer.wasMultiplePatientsImported(m_ViewerData)) {
							this.m_CPatient = importer.createDemoPatient();
						} else {
							this.m_CPatient = m_ViewerData.getLastImportedPatient();
						}
						setPatient(this.m_CPatient);
						fileOpenDone = true;
					}
				}
			}
		}
		return fileOpenDone;
	}
	
	private LinkedList<File> find2DImagesFromDirAndFirstLevelSubFolders(File importFolder) {
		LinkedList<File> filesFound = new LinkedList();
		File[] subDirs = importFolder.listFiles(new FileFilter() {
			
			public boolean accept(final File pathname) {
				return pathname.isDirectory();
			}
		});
		
		File importDirToScan = importFolder;
		filesFound.addAll(Arrays.asList(list2DImagesInGivenDir(importDirToScan)));
		for (File subDir : subDirs) {
			importDirToScan = subDir;
			filesFound.addAll(Arrays.asList(list2DImagesInGivenDir(importDirToScan)));
		}
		
		return filesFound;
	}

	private File[] list2DImagesInGivenDir(File importDir) {
		return importDir.listFiles(new FileFilter() {

			public boolean accept(File file) {
				String lCaseName = file.getName().toLowerCase();
				// Matches the name suffix case-insensitively without a dot, so ".TIF" matches but
				// ".tiff" does not.
				return (lCaseName.endsWith("bmp") || lCaseName.endsWith("jpg") || lCaseName.endsWith("png") || lCaseName.endsWith("tif")); 
				
			}
		});
	}

	/**
	 * Looks only at the folder's direct entries and returns the first one named dicomdir in any
	 * case, in the order File.list gives; it returns null when the path is not a readable
	 * directory.
	 */
	private File findDicomDirFile(File initialSearchFolder) {
		File dir = initialSearchFolder;
		String[] fileList = dir.list();
		if (fileList == null) {
			return null;
		}
		for (int i=0;i<fileList.length;i++) {
			String fName = fileList[i];
			System.out.println("found file: " + fName);
			if (fName.equalsIgnoreCase("dicomdir")) {
				return new File(dir.getAbsolutePath() + File.separator + fName);
			}
		}
		return null;
	}
	
	private void openDcmFile(File previousDcmDir) {
		// Imports the single file into a fresh patient slot, makes the imported patient current
		// and switches to the module that fits the data.
		m_ViewerData.nextPatient();
		new ViewerImporter(this).importDcmFile(previousDcmDir, m_ViewerData);
		this.m_CPatient = m_ViewerData.getLastImportedPatient();
		setPatient(this.m_CPatient);
		openProperViewAfterImport();
	}

	/**
	 * Reserves a patient slot before the dialog; on Cancel, rollBackNextPatient undoes that call.
	 * On OK without a selected file the slot stays and the patient is unchanged, but the chosen
	 * folder is still remembered.
	 */
	private void importDcmFiles(File previousDcmDir) {
		m_ViewerData.nextPatient();
		DicomImportDlg dlg = new DicomImportDlg(m_MainFrame, m_ResourceProxy, m_ImagingProxy);
		
		if (previousDcmDir != null) {
			dlg.setDcmFolderForViewer(previousDcmDir);
		}
		dlg.setVisible(true);
		if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
			DcmFileInfo fileToOpen = dlg.getSelectedDcmFileInfo();

			if (fileToOpen != null) {
				// The 3D file paths from the dialog must be recorded before the patient is set, so
				// that modules see them when setPatient notifies them.
				m_ViewerData.update3dFilePaths(dlg.getImported3dFilePaths());
				CPatient patientToSet = createPatient(fileToOpen.getCPatient());
				this.m_CPatient = patientToSet;
				setPatient(patientToSet);
			}

			m_imgLoadSettings.initialDcmFolder = dlg.getSelectedFolder();
		} else {
			m_ViewerData.rollBackNextPatient();
		}
		File xmlFile = null;
		
	}
	
	/**
	 * Copies each chosen zip into the export folder, creating it if needed, then imports the
	 * copies on a background thread behind the wait dialog. Copy failures are printed and that
	 * file is skipped; if nothing importable results, the reserved patient slot is rolled back.
	 */
	private void importCloudZip(File previousCloudDir) {
		m_ViewerData.nextPatient();
		
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("zip");
		filter.setDescription("Zip file");

		File[] files = UITools.openFileChooser(m_MainFrame, filter, previousCloudDir, 
				"Select encrypted Cloud zip package", 
				null, true, true, false, false, false);
		boolean hasAutoImportData = false;
		if (files != null && files.length > 0) {
			ArrayList cloudZipList = new ArrayList();
			// getBaseDir(true) returns the searchfolder= folder when one was given, so the copies
			// land there instead of in the export folder.
			File outputPath = getBaseDir(true);
			if (outputPath == null) {
				outputPath = new File("." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator()
								+ ExportTools.VIEWER_EXPORT_IMAGE_FOLDER);
				outputPath.mkdirs();
			}
			for (File file : files) {
				File targetFile = new File(outputPath.getAbsolutePath() + FileTools.getFileSeparator() + file.getName());
				try {
					FileTools.copyFile(file, targetFile);
					cloudZipList.add(targetFile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
			
			if (m_autoImporter == null) {
				m_autoImporter = new ViewerImporter(this); 
			}
			if (m_autoImporter != null) {
				m_autoImporter.autoImportZipFiles(cloudZipList);
				if (m_autoImporter.hasAutoimportImages() || m_autoImporter.hasAutoImportViewerFiles()) {
					hasAutoImportData = true;
					m_LoadingMessage = new JOptionPane(ResImg.L_PLEASE_WAIT,
							  JOptionPane.INFORMATION_MESSAGE);
					m_LoadingDialog = m_LoadingMessage.createDialog(m_MainFrame, ResImg.L_LOADING_IMAGES);
					m_LoadingDialog.setModal(false);
					m_LoadingDialog.setVisible(true);
					
					new Thread(new Runnable() {
						public void run() {
							loadStartupImages();
							m_LoadingDialog.setVisible(false);
						}
						
					}).start();
				}
			}
		}
		if (!hasAutoImportData) {
			m_ViewerData.rollBackNextPatient();
		}
	}
	
	/**
	 * Same slot handling as importDcmFiles: reserve with nextPatient, commit on OK, roll back on
	 * Cancel. A given file is loaded immediately into the dialog.
	 */
	private void importDicomDir(File previousDicomDir) {
		m_ViewerData.nextPatient();
		DicomDirDlg dicomDirDlg = new DicomDirDlg(true, m_MainFrame, 
				m_CUser, m_CPatient, m_ImagingProxy, m_ResourceProxy, APP_NAME, true);

		if (previousDicomDir != null) {
			try {
				dicomDirDlg.setFileAndStartLoading(previousDicomDir.getCanonicalPath());

			} catch (IOException e) {
				// If the canonical path cannot be resolved, the error is logged and the dialog
				// still opens without a preloaded file.
				RxLogWriter.writeAllStackTraces();
				e.printStackTrace();
			}
		}
		dicomDirDlg.setVisible(true);
		if (dicomDirDlg.getReturnValue() == JOptionPane.OK_OPTION) {
			m_ViewerData.update3dFilePaths(dicomDirDlg.getImported3dFilePaths());
			String lastFileName = dicomDirDlg.getLastOpenedFilename();
			if (lastFileName != null) {
				File lastOpenedFile = new File(lastFileName);
				if (lastOpenedFile.exists()) {
					m_imgLoadSettings.initialDicomDirFile = lastOpenedFile;
				}
			}
			// The imported patient is copied into a new inserted patient through createPatient
			// rather than used directly.
			CPatient patientToSet = createPatient(m_ViewerData.getLastImportedPatient());
			this.m_CPatient = patientToSet;
			setPatient(this.m_CPatient);			
		} else {
			m_ViewerData.rollBackNextPatient();
		}
	}
	
	/**
	 * Chooses the module from the imported images: the loop stops at the first 3D CBCT image or
	 * surface scan, and either opens the 3D module. Otherwise the 2D module opens, and when all
	 * images seen share one type the browser mode is set to 4. Exceptions are printed and ignored.
	 */
	private void openProperViewAfterImport() {
		try {
			boolean hasOnly3DData = false;
			boolean hasProfaceData = false;
			LinkedList<Integer> imgTypeList = new LinkedList();
			for (ImageInfo imageInfo : m_ViewerData.getImageInfos()) {
				if (imageInfo.getImageType() == CImage.TYPE_CBCT 
						&& imageInfo.getImageSubType() == CImage.IST_3D_IMAGE) {
					hasOnly3DData = true;
					break;
				} else if (imageInfo.getImageType() == CImage.TYPE_SURFACE_SCAN) {
					hasProfaceData = true;
					break;
				}
				Integer imgTypeInt = new Integer(imageInfo.getImageType());
				if (!imgTypeList.contains(imgTypeInt)) {
					imgTypeList.add(imgTypeInt);
				}
			}
			
			if ((hasOnly3DData == false) && (hasProfaceData == false)) {
				System.out.println("opening 2d module");
				setSelectedModule("xray", true);
				if (imgTypeList.size() == 1) {
					IImagingServices svcs = (IImagingServices) getServiceProvider(IImagingServices.class);
					svcs.setBrowserMode(4);
				}
			} else {
				System.out.println("Has 3d or proface data, opening 3d module");
				setSelectedModule("img3d", true);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	private boolean readLicense() {
		
		// viewer.lic is resolved against the working directory; a read error is logged and leaves
		// m_License null.
		if (new File("viewer.lic").exists()) {
			try {
				m_License = ViewerLicense.readFromFile("viewer.lic");
			} catch (Exception ex) {
				RxLogWriter.writeLogMsg("RxViewer: readLicense: ", ex);
				RxLogWriter.writeAllStackTraces();
			}
		} else {
			RxLogWriter.writeLogMsg("Can't find license file: viewer.lic");
		}
		if (m_License != null) {
			// Returns true only for a license whose software id is 2; any license read is still
			// kept in m_License either way.
			if (m_License.getLicensedSoftwareId() == 2) {
				return true;
			}
		}
		return false;
	}
	
	private void openLogFile() {
		String logFolder = RxTools.getLogFilePath();
		String path = logFolder + LOG_FILE;
		
		try {
			// A failure is printed to standard output, and the viewer keeps running without a log
			// file.
			RxLogWriter.openLogFile(path);
		}
		catch (Throwable e) {
			System.out.println("Failed to open log file\n" + path + "\n" + e);
		}
	}

	private CUser createUser() {
		// Builds the single local user from an empty person with user id array {1}.
		CPerson cPerson = new CPerson(new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		User dbUser = new User();
		int[] userIds = { 1 };
		return new CUser(cPerson, dbUser, new LinkedList<>(), userIds);
	}
	
	public void exitViewer() {
		// Gives the 3D module's save prompt a chance before the process ends with status 0.
		onImageClose();
		System.exit(0);
	}
	
	private void addMacApplicationListener() {

		if (UITools.isMac()) {
			Application mac = Application.getApplication();
			if (mac != null) {
				mac.addApplicationListener(new ApplicationAdapter() {
					// Quit from the Mac application menu takes the same path as closing the
					// window.
					public void handleQuit(ApplicationEvent e) {
						exitViewer();
						e.setHandled(false);
					}

					public void handleAbout(ApplicationEvent e) {
						e.setHandled(true);
					}
				});
			}
		}
	}
	/**
	 * Offers to save 3D view changes only when the 3D module was shown and an image with an
	 * existing image-path folder is open; each missing piece returns silently. Only Yes saves,
	 * while No or closing the prompt discards.
	 */
	public void onImageClose() {
		if (m_ViewerData != null) {
			if (m_Visited3D) {
				IRxModule module = m_ModuleTable.get("img3d");
				if (module == null)
					return;
				ImageController ic = ((Img3DViewerModule) module).getImageController();
				if (ic == null) 
					return;
				CImage cim = ic.getCImage();
				if (cim == null) 
					return;
				ImageAttrib attIFolder = cim.getAttrib(CImage.AT_IMAGE_PATH);
				CStudy m_CStudy = null;
				String path = null;
				if (attIFolder == null) 
					return;
				path = attIFolder.getStringValue();
				File impFolder = new File(path);
				if (!impFolder.exists()) 
					return;
				String[] options = { RxText.L_YES, RxText.L_NO };
				int n = JOptionPane.showOptionDialog(null,
						null, ResBase.L_SAVE_CHANGES + "?",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null, options, options[0]);
				if (n == JOptionPane.YES_OPTION) {
					ic.storeCurrentView();
					for (CImplant cImplant : cim.getImplants()) {
						Implant implant = cImplant.getImplant();
						// Surface scans and segmented teeth are exported under their source file's
						// name before the image values are written to the image folder.
						if (cImplant.isSurfaceScan() || cImplant.isSegmentedTooth()) {
							File orgSrcFile = new File(implant.getSourceFile());
							cImplant.setExportName(orgSrcFile.getName());
						}
					}
					boolean success = TransferTools.exportCImageValues(cim, path);
					if (!success) {
						JOptionPane.showMessageDialog(null, "Unable to write to directory "
							+ impFolder.getParent(), "Failed to save changes", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}
	
	/**
	 * Runs two passes, so every module has run initModule and loadServices before any module's
	 * createUI. A failure in one module is logged and the rest still run.
	 */
	private void initModules() {

		Collection<IRxModule> coll = m_ModuleTable.values();
		Iterator<IRxModule> iter = coll.iterator();

		while (iter.hasNext()) {
			IRxModule module = iter.next();

			try {
				module.initModule(this);
				module.loadServices();
			}
			catch (Exception e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("Init modules failed. ", e);
				StackTraceElement ste[] = e.getStackTrace();
				for (int i = 0; i < ste.length; i++) {
					System.out.println(ste[i].toString());
				}
			}
		}

		iter = coll.iterator();

		while (iter.hasNext()) {
			IRxModule module = iter.next();

			try {
				module.createUI();
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("Init modules failed at createUI. ", e);
				StackTraceElement ste[] = e.getStackTrace();
				for (int i = 0; i < ste.length; i++) {
					System.out.println(ste[i].toString());
				}
			}
		}
	}


	private void setUser(CUser user) {

		m_CUser = user;

		try {
			// The proxy gets the user before the modules do, and a failure there is logged without
			// stopping the module loop.
			m_ResourceProxy.setCurrentUser(m_CUser);
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("SetUser failed at m_ResourceProxy.setCurrentUser()", e);
		}

		Collection<IRxModule> coll = m_ModuleTable.values();
		Iterator<IRxModule> iter = coll.iterator();

		while (iter.hasNext()) {
			IRxModule module = iter.next();

			try {
				module.setUser(m_CUser);
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("SetUser failed! ", e);
			}
		}
	}


	/**
	 * Registers each module under one key used three times: in the module table, as the card name
	 * and, through createButtons, as the button command.
	 */
	private void createModulePanels() {
		m_ActivePatientPanel 	= new ViewerPatientPanel(JLabel.CENTER, getMainFrame());
		m_cardLayout 			= new CardLayout();
		m_ModulePanel 			= new JPanel(m_cardLayout);
		
		IRxModule module = new XRayViewerModule(this);
		m_ModuleTable.put("xray", module);
		m_ModulePanel.add(module.getMainPanel(), "xray");
		
		module = new Img3DViewerModule(this);
		m_ModuleTable.put("img3d", module);
		m_ModulePanel.add(module.getMainPanel(), "img3d");

	}

	private void createButtons() {

		// Both actions take the module key from the button's action command, which
		// createModuleButton sets, and select without force.
		Action forVideo = new AbstractAction(null,
				ResApp.loadIcon("tb_xray.png")) {

			public void actionPerformed(ActionEvent evt) {

				String name = evt.getActionCommand();
				setSelectedModule(name, false);
			}
		};
		createModuleButton(forVideo, "xray", ResApp.TIP_XRAY,
				"tb_img2d.png", "tb_img2d_s.png", "tb_img2d_d.png",
				ResApp.T_IMG2D);

		Action img3DAction = new AbstractAction(null, ResApp.loadIcon("tb_img3d.png")) {

			public void actionPerformed(ActionEvent evt) {

				String commandString = evt.getActionCommand();
				setSelectedModule(commandString, false);
			}
		};

		createModuleButton(img3DAction, "img3d",
				ResApp.TIP_IMG3D,
				"tb_img3d.png",
				"tb_img3d_s.png",
				"tb_img3d_d.png",
				ResApp.T_IMG3D);
	}

	/**
	 * Returns null and makes no button when no module is registered under the command. The button
	 * is sized to its normal icon, and the second icon serves for the selected, rollover and
	 * rollover-selected states.
	 */
	JToggleButton createModuleButton(Action action, String command,
			String tooltiptext, String iconSpec, String iconSpec2,
			String disabledIconSpec, 
			String title) {

		IRxModule m = m_ModuleTable.get(command);

		if (m == null)
			return null;

		action.putValue(Action.ACTION_COMMAND_KEY, command);
		action.putValue(Action.SHORT_DESCRIPTION, tooltiptext);

		JToggleButton tb = new JToggleButton(action);
		tb.setHorizontalTextPosition(JButton.CENTER);
		tb.setVerticalTextPosition(JButton.BOTTOM);
		tb.setAlignmentX(Component.CENTER_ALIGNMENT);
		Icon icon = ResApp.loadIcon(iconSpec);
		
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();
		tb.setIcon(icon);
		LayoutTools.setComponentSize(tb, width, height);

		tb.setSelectedIcon(ResApp.loadIcon(iconSpec2));

		if (disabledIconSpec != null) {
			ImageIcon disabledIcon = ResApp.loadIcon(disabledIconSpec);
			if (disabledIcon != null)
				tb.setDisabledIcon(disabledIcon);
		}

		tb.setRolloverIcon(ResApp.loadIcon(iconSpec2));
		tb.setRolloverSelectedIcon(ResApp.loadIcon(iconSpec2));

		tb.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
		tb.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
		tb.setRolloverEnabled(true);

		m_ButtonTable.add(tb); // remember what we created

		// createRxToolBar reads this property to build the label under the button.
		tb.putClientProperty("Romexis.ButtonTitle", title);

		return tb;
	}

	private void setSelectedTbButton(String command) {

		// Clears every button first so that at most the one matching the command stays selected.
		Iterator<JToggleButton> iter = m_ButtonTable.iterator();
		JToggleButton button;

		while (iter.hasNext()) {
			button = iter.next();
			button.setSelected(false);
		}

		// if command == null we unselect all buttons
		setButtonSelected(command, true);
	}

	private void setButtonSelected(String command, boolean onOff) {

		JToggleButton button;

		if ((button = findButton(command)) != null) {
			button.setSelected(onOff);
		}
	}

	/**
	 * Linear search by action command that returns the first match; a null command matches
	 * nothing, because equals(null) is false.
	 */
	private JToggleButton findButton(String command) {

		Iterator<JToggleButton> iter = m_ButtonTable.iterator();
		JToggleButton button;

		while (iter.hasNext()) {
			button = iter.next();

			if (button.getActionCommand().equals(command))
				return button;
		}
		return null;
	}

	/**
	 * Lays out the toolbar column on the left and a column on the right holding the menu bar, the
	 * module cards and glue that takes up the leftover height.
	 */
	private void createPanels() {

		m_toolbarPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// CONTENT panels
		JPanel contentPanel = PanelFactory
				.createEmptyPanel(BoxLayout.Y_AXIS);

		if (m_menuBar != null) {
			contentPanel.add(m_menuBar);
		}

		m_ModulePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		contentPanel.add(m_ModulePanel);

		contentPanel.add(Box.createVerticalGlue());

		// ------------------------------------------------------------------
		// all stuff together
		m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MainPanel.add(m_toolbarPanel);
		m_MainPanel.add(contentPanel);

		m_MainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		m_contentPane.add(m_MainPanel, BorderLayout.CENTER);
	}

	/**
	 * Builds the vertical toolbar: logo, a 10-pixel gap, then for each button in m_ButtonTable the
	 * button, its title label in a fixed 55x14 panel and an 8-pixel strut, and finally glue.
	 */
	private void createRxToolBar() {

		JToolBar rxtoolBar = new JToolBar(JToolBar.VERTICAL);
		JLabel logoButton = null;
		JPanel labelPanel;

		ImageIcon logoicon = ResApp.loadIcon("i_rome.gif");
		logoButton = new JLabel(logoicon);
		logoButton.setFocusable(false);
		logoButton.setHorizontalTextPosition(JButton.CENTER);
		logoButton.setVerticalTextPosition(JButton.BOTTOM);
		logoButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		logoButton
				.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
		rxtoolBar.add(logoButton);

		rxtoolBar.setBackground(LAFConstants.BACKGROUND);
		rxtoolBar.setLayout(new BoxLayout(rxtoolBar, BoxLayout.Y_AXIS));
		rxtoolBar.add(Box.createRigidArea(new Dimension(0, 10)));
		boolean floatable = false;
		boolean rollover = true;

		rxtoolBar.setFloatable(floatable);
		rxtoolBar.setRollover(rollover);

		Iterator<JToggleButton> iter = m_ButtonTable.iterator();
		JToggleButton button;

		while (iter.hasNext()) {

			labelPanel = new JPanel(new BorderLayout());
			labelPanel.setBackground(LAFConstants.BACKGROUND);
			button = iter.next();
			rxtoolBar.add(button);
			String label = (String) button
					.getClientProperty("Romexis.ButtonTitle");

			JLabel buttonLabel = new JLabel(label, JLabel.CENTER);
			m_LabelTable.add(buttonLabel);
			// A button without a title still gets its label in m_LabelTable but no label panel in
			// the toolbar.
			if (label != null) {

				String firstRow = label;

				String text = "<html><font color=white><center><b><small>"
						+ firstRow;
				text += "</html>";
				buttonLabel.setForeground(Color.white);
				buttonLabel.setFont(new Font(RomexisLookAndFeel.getFontName(),
						Font.BOLD, 11));
				labelPanel.add(buttonLabel, BorderLayout.CENTER);
				Dimension ds = buttonLabel.getSize();
				ds.width = 55;
				ds.height = 14;
				labelPanel.setMinimumSize(ds);
				labelPanel.setMaximumSize(ds);
				labelPanel.setPreferredSize(ds);
				rxtoolBar.add(labelPanel);

			}

			int space = 8;
			rxtoolBar.add(Box.createVerticalStrut(space));
		}
		rxtoolBar.add(Box.createVerticalGlue());
		rxtoolBar.add(Box.createVerticalStrut(8));

		m_toolbarPanel.add(rxtoolBar);
	}

	/**
	 * The DCM and DICOMDIR items start from the remembered locations, and Open Cloud Case passes
	 * the remembered DICOMDIR file as the chooser's start.
	 */
	void createMenu() {

		// Create the menu bar.
		m_menuBar = new JMenuBar();
		m_menuBar.setBackground(LAFConstants.BACKGROUND);
		m_menuBar.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
		m_menuBar.setAlignmentX(Component.LEFT_ALIGNMENT);

		JMenu fileMenu = newJMenu("  " + ResApp.L_FILE_MENU + "  ");

		AbstractAction openDcm = new AbstractAction(ResViewer.L_OPEN_DCM_FILE) {

			public void actionPerformed(ActionEvent evt) {
				importDcmFiles(m_imgLoadSettings.initialDcmFolder);
			}
		};
		fileMenu.add(new JMenuItem(openDcm));
		
		AbstractAction openDicomDir = new AbstractAction(ResViewer.L_OPEN_DICOM_DIR) {

			public void actionPerformed(ActionEvent evt) {
				importDicomDir(m_imgLoadSettings.initialDicomDirFile);
			}
		};
		fileMenu.add(new JMenuItem(openDicomDir));
 
		AbstractAction openCloudZip = new AbstractAction("Open Cloud Case") {

			public void actionPerformed(ActionEvent evt) {
				importCloudZip(m_imgLoadSettings.initialDicomDirFile);
			}
		};
		fileMenu.add(new JMenuItem(openCloudZip));
		
		fileMenu.addSeparator();

		AbstractAction exit1 = new AbstractAction(ResApp.L_EXIT_MENU, ResImg
				.loadIcon("i_image_close_16.png")) {

			public void actionPerformed(ActionEvent evt) {
				exitViewer();
			}
		};
		fileMenu.add(new JMenuItem(exit1));

		m_menuBar.add(fileMenu);

		// The bar's height is fixed to the patient panel's maximum height, and its maximum width
		// of 10000 lets it stretch across the window.
		int h = m_ActivePatientPanel.getMaximumSize().height;
		int w = m_menuBar.getPreferredSize().width;

		m_menuBar.setMinimumSize(new Dimension(w, h));

		m_menuBar.setPreferredSize(new Dimension(w, h));
		m_menuBar.setMaximumSize(new Dimension(10000, h));

		m_menuBar.add(Box.createHorizontalGlue());
		m_menuBar.add(m_ActivePatientPanel);
	}


	private JMenu newJMenu(String title) {

		JMenu menu = new JMenu(title);
		menu.setBackground(LAFConstants.BACKGROUND);
		menu.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
		return menu;
	}

	/**
	 * Returns false when the command has no button or module, when an unforced call hits a
	 * disabled button, or when the current module refuses to close. In that last case a warning is
	 * shown and the clicked button is unselected unless it belongs to the current module.
	 */
	public boolean setSelectedModule(String command, boolean force) {

		String moduleName = command;
		JToggleButton button = findButton(command);
		IRxModule module = m_ModuleTable.get(moduleName);

		if (button == null || module == null) {
			return false;
		}

		if (!force) {
			if (!button.isEnabled()) {
				return false;
			}
		}

		// canClose is asked even when the requested module is already current.
		if (m_CurrentModule != null && m_CurrentModule.canClose() == false) {
			JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY,
					ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);

			if (m_CurrentModule != module)
				button.setSelected(false);
			return false;
		}

		m_cardLayout.show(m_ModulePanel, moduleName);

		module.setSelected();

		setSelectedTbButton(command);
		m_CurrentModule = module;
		// Showing the 3D module marks it visited, which makes onImageClose offer a save on exit.
		if (m_CurrentModule.getName() == "3D Imaging") {
			m_Visited3D = true;
		}

		return true;
	}

	/**
	 * Returns the name of the first module that refuses to close, or null if all agree. An
	 * exception is logged and counts as agreement, because ok keeps its previous value.
	 */
	public String canChangePatient() {

		Collection<IRxModule> c = m_ModuleTable.values();
		Iterator<IRxModule> iter = c.iterator();
		IRxModule module;
		boolean ok = true;

		while (ok && iter.hasNext()) {
			module = iter.next();

			try {
				ok = module.canClose();

				if (!ok)
					return module.getName();
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("RomexisApp: canChangePatient(): Exception ", e);
			}
		}

		return null;
	}
	
	/**
	 * Changes the patient only when every module can close; the proxy is told first and then every
	 * module through changePatient. The 2D overview is shown for any non-null patient, even when
	 * the change was refused.
	 */
	public boolean setPatient(CPatient cPatient) {

		boolean canClose = canChangePatient() == null;

		if (canClose) {
			try {
				m_ResourceProxy.setSelectedPatient(cPatient);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			changePatient(cPatient);
		}
		m_PatientSelected = canClose && cPatient != null;

		// Ensure that we show the imaging overview panel
		if (cPatient != null) {
			try {
				XRayModule xrm = (XRayModule) m_ModuleTable
						.get("xray");
				if (xrm != null) {
					xrm.showOverview(true);
				}
			}
			catch (Throwable e) {
				String msg = "Failed to add user event [patient selected]\n" + e;
				RxLogWriter.writeLogMsg(msg, false);
			}
		}
		return canClose;
	}
	
	/**
	 * Each module failure shows an error dialog titled with that module's name and is logged with
	 * its stack trace; the remaining modules are still notified.
	 */
	private void changePatient(CPatient cPatient) {
		m_CPatient = cPatient;

		m_ActivePatientPanel.setPatient(cPatient);

		Collection<IRxModule> c = m_ModuleTable.values();
		Iterator<IRxModule> iter = c.iterator();
		IRxModule module;
		while (iter.hasNext()) {
			module = iter.next();

			try {
				module.setPatient(cPatient);
			}
			catch (Throwable e) {
				String moduleName = module.getName();
				String msg = e.toString();
				JOptionPane.showMessageDialog(m_MainFrame, e, moduleName,

				JOptionPane.ERROR_MESSAGE);
				RxLogWriter.writeLogMsg(msg, true);
				StackTraceElement[] ste = e.getStackTrace();
				for (int i = 0; i < ste.length; i++) {
					RxLogWriter.writeLogMsg(ste[i].toString(), false);
				}
			}
		}
	}

	/**
	 * Looks at .dcm files in the working directory, and the first one whose name equals the
	 * simulation file name, ignoring case, switches the capture into simulation with that file as
	 * input.
	 */
	private void searchForSimulationVolumes(ViewerCaptureSettings settings) {
		
		String currentDir = System.getProperty("user.dir");
		if (currentDir != null) {
			File workingFolder = new File(currentDir);
			LinkedList fileList = FileTools.findFilesFromFolder(workingFolder, ".dcm", false);
			for (Iterator iterator = fileList.iterator(); iterator.hasNext();) {
				File focFile = (File) iterator.next();
				if (focFile.getName().equalsIgnoreCase(ViewerCaptureSettings.SIMULATION_CAPTURE_FILENAME)) {
					settings.setIsSimulation(true);
					settings.updateParam(ViewerCaptureSettings.PARAM_SIMULATION_INPUTFILE_FULLPATH, focFile.getAbsolutePath());
					return;
				}
			}
		}
	
	}

	/**
	 * Selects the 3D module without force, runs the capture through the registered 3D imaging
	 * service, and always exits afterwards, even when settings is null.
	 */
	private void captureAndExit(ViewerCaptureSettings settings) {
		if (settings != null) {
			RxLogWriter.writeLogMsg("Starting CBVT-capture!");
			setSelectedModule("img3d", false);
			I3DImagingServices services = (I3DImagingServices) getServiceProvider(I3DImagingServices.class);
			new ViewerCapturer(services).captureCBVT(settings);
		}
		exitViewer();
	}
	
	/**
	 * Loads a DICOM volume; when the decoded image holds neither raw nor array data, the whole
	 * file's bytes become the image array. Any error yields null.
	 */
	private CImage readCBVTDemoImage(File dcmVolume) {
		CImage image = null;
		try {
			DcmImage cdimg1 = new DcmImage(false);
			cdimg1.loadFile(dcmVolume);
			CImage cimg2 = cdimg1.getCDImage().getCImage();
			if (cimg2.getRawImage() == null && cimg2.getArrImage() == null) {
				cimg2.setImageArr(FileTools.readAsBytes(dcmVolume));
			}
			image = cimg2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	//// RXIMPLEMENTATION METHODS BEGIN

	public void showOpenDicomDirDialog() {
		// Opens the DICOMDIR dialog at the last remembered DICOMDIR file.
		importDicomDir(m_imgLoadSettings.initialDicomDirFile);
	}

	public void showOpenDcmDialog() {
		importDcmFiles(m_imgLoadSettings.initialDcmFolder);
	}
	
	/**
	 * Always inserts a fresh patient through the resource proxy. A null input gives empty first
	 * and last names; otherwise name, external id, birth date and gender are copied. Returns null
	 * if building or inserting fails.
	 */
	public CPatient createPatient(CPatient cpatient) {
		CPatient newPatient = null;
		Person newPerson = new Person();
		if (cpatient == null) {
			newPerson.setFirstName("");
			newPerson.setLastName("");
		} else {
			newPerson.setFirstName(cpatient.getFirstName());
			newPerson.setLastName(cpatient.getLastName());
			newPerson.setExternalID(cpatient.getExternalID());
			newPerson.setDateOfBirth(cpatient.getBirthDateAsInt());
			newPerson.setGender(cpatient.getGender());
		}
		try {
			CPerson pat = new CPerson(newPerson, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
			newPatient = new CPatient(pat);
			newPatient = m_ResourceProxy.insertCPatient(newPatient);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxViewer: createPatient:", e);
			RxLogWriter.writeAllStackTraces();
		}
		return newPatient;
	}

	/**
	 * Fills only fields that are still unset before storing: patient id 0, operator id below 1,
	 * and date, time or source 0. For example, an image with date 0 gets today's date. Returns -1
	 * when the insert fails.
	 */
	public int insertImage(CImage cimage, CPatient cpatient) {
		cimage.resetShapes();
		ImageInfo info = cimage.getImageInfo();
		if (cpatient != null && info.getPatientID() == 0) {
			info.setPatientID(cpatient.getPerson().getPersonID());
		}
		if (m_CUser != null) {
			info.setUpdatedBy(m_CUser.getPersonID());
			cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
			if (info.getOperatorID() < 1) {
				info.setOperatorID(m_CUser.getPersonID());
			}
		}
		info.setImageType(cimage.getImageType());
		if (info.getImageDate() == 0) {
			info.setImageDate(RxTimeTools.getDateInt());
		}
		if (info.getImageTime() == 0) {
			info.setImageTime(RxTimeTools.getTimeInt());
		}
		if (info.getImageSource() == 0) {
			info.setImageSource(CImage.SOURCE_IMPORTED);
		}
		int newID = -1;
		try {
			boolean fso = false;
			CStudy study = null;
			// getClientWorkstation returns a new Device when the proxy throws, so the device id
			// never comes from a failed lookup.
			int deviceID = getClientWorkstation().getDeviceID();
			byte[] imageArr = cimage.getArrImage();
			newID = m_ImagingProxy.insertImage(cpatient, study, cimage, imageArr, deviceID, fso).getImageID();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxViewer: insertImage: ", e);
			RxLogWriter.writeStackTrace(e);
		}
		return newID;
	}
	// RXIMPLEMENTATION METHODS END

	private class RxWAdapter extends WindowAdapter {

		/**
		 * Routes window closing through exitViewer, which may prompt to save before the process
		 * ends.
		 */
		public void windowClosing(WindowEvent e) {
			exitViewer();
		}
	}

	public void loginDone(CUser loggedUser) {

	}

	public void logout() {

	}

	public boolean closePatient() {
		return false;
	}

	/**
	 * Unlike setPatient, this stores the patient before asking the modules and never notifies
	 * them; only the proxy is updated, and only when every module can close.
	 */
	public boolean setActivePatient(CPatient cpatient) {

		this.m_CPatient = cpatient;
		boolean canClose = canChangePatient() == null;

		if (canClose) {
			try {
				m_ResourceProxy.setSelectedPatient(cpatient);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return canClose;
	}

	public boolean setWorklistEntry(CWorklistEntry we) {

		return false;
	}

	public LinkedList<CUser> getUserList(boolean b) {

		return new LinkedList<CUser>();
	}

	public CUser getCurrentUser() {

		return m_CUser;
	}

	public CPatient getCurrentPatient() {

		return m_CPatient;
	}

	public IBaseProxy getBaseProxy() {

		return m_BaseProxy;
	}

	public IImagingProxy getImagingProxy() {

		return m_ImagingProxy;
	}

	public IDentalRecordProxy getDentalRecordProxy() {

		return null;
	}

	public IDicomProxy getDicomProxy() {

		return null;
	}

	public IResourceProxy getResourceProxy() {

		return m_ResourceProxy;
	}

	public ISchedulerProxy getSchedulerProxy() {

		return null;
	}

	/**
	 * Builds a fresh single-entry settings list on each call, so a change to m_No3D is reflected
	 * the next time it is called.
	 */
	public CLocalSettings getLocalSettings() {
		LinkedList lsList = new LinkedList();
		// setting 9 turns the 3D rendering on; the viewer renders unless started with -no3d
		LocalSetting rendering = new LocalSetting();
		rendering.setSKey(9);
		rendering.setIntValue(isRenderingEnabled() ? 1 : 0);
		lsList.add(rendering);
		return new CLocalSettings(lsList);
	}

	public Device getClientWorkstation() {

		try {
			return m_ResourceProxy.getClientPC();
		}
		catch (Exception ex) {
			return new Device();
		}
	}

	public void unitConnected(LocalUnit unit) {

	}

	public LocalUnit getConnectedUnit() {

		return null;
	}

	/**
	 * A second registration for the same class replaces the first.
	 */
	public void registerService(Class clazz, Object service) {

		m_ServiceProviders.put(clazz, service);
	}

	public Object getServiceProvider(Class clazz) {

		return m_ServiceProviders.get(clazz);
	}

	public void addAppListener(IRxAppListener listener) {

	}

	public void showBusyAnim(boolean b) {

	}

	public boolean isModuleEnabled(IRxModule module) {

		return false;
	}

	/**
	 * Finds the module's key by identity and selects it; a module not in the table is ignored.
	 */
	public void selectModule(IRxModule module, boolean force) {

		Object[] keys = m_ModuleTable.keySet().toArray();
		String moduleKey = null;
		for (Object key : keys) {
			IRxModule irmodule = m_ModuleTable.get(key);
			if (module == irmodule) {
				moduleKey = (String) key;
			}
		}
		if (moduleKey != null) {
			setSelectedModule(moduleKey, force);
		}
	}

	public void selectClinicCareModule(String title, boolean isOverview) {

	}
	
	public int getModuleOrFeatureExpirationDays(int id) {
		
		return 0;
	}

	/**
	 * Id 1 is always licensed. With a license, id 21 being licensed grants every id; otherwise the
	 * license is asked for the given id. Without a license every other id is unlicensed.
	 */
	public boolean isModuleOrFeatureLicensed(int id) {
		boolean isLicensed = false;
		if (id == 1) {
			isLicensed = true;
		} else if (m_License != null) {
			if (m_License.isModuleOrFeatureLicensed(21)) {
				isLicensed = true;
			} else {
				isLicensed = m_License.isModuleOrFeatureLicensed(id);
			}
		}
		return isLicensed;
	}

	public boolean isInSmallXMode() {

		return m_inSmallXMode;
	}

	public boolean isInSmallYMode() {

		return m_inSmallYMode;
	}

	public boolean isInClinicCareMode() {

		return false;
	}
	
	public boolean isInPmBridgeMode() {

		return false;
	}	

	public JFrame getMainFrame() {

		return m_MainFrame;
	}
	
	public boolean isRenderingEnabled() {
		return !m_No3D;
	}
	
	public boolean isNewRenderingEnabled() {
		return m_New3D;
	}
	
	/**
	 * Sets system properties before any AWT or Swing class initializes, because the platform reads
	 * many of them only once. A Mac is detected by "mac" appearing anywhere in os.name, ignoring
	 * case.
	 */
	public static void main(final String[] args) {
		
		// The Java 3D scene is drawn over the ray-traced rendering, so its off-screen background
		// must stay transparent.
		System.setProperty("j3d.transparentOffScreen", "true");
		String os = System.getProperty("os.name");
		if (os != null && os.toLowerCase().indexOf("mac") >= 0) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.textantialiasing", "on");
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			UITools.setIsMac(true);
		} else {
			System.setProperty("sun.java2d.ddoffscreen", "false");
			System.setProperty("sun.java2d.noddraw", "true");
			System.setProperty("swing.aatext", "true");
			System.setProperty("awt.useSystemAAFontSettings", "lcd");		
			System.setProperty("sun.awt.noerasebackground", "true");
			
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		}
		
		boolean disableCustomPainting = true;
		boolean disable3DOnly = true;
		
		for (String argument : args) {
			String lArg = argument.toLowerCase();
			if (lArg.startsWith("-no3d")) {
				disable3DOnly = false;
			} else if (lArg.startsWith("-version")) {
				disableCustomPainting = false;
			} else if (lArg.startsWith("monitor=")) {
				try {
					// monitor= is 1-based on the command line and stored 0-based, so monitor=2
					// gives 1, while 0 or negative values clamp to 0; a non-numeric value is
					// ignored.
					int monNumber = Integer.parseInt(argument.substring(8));
					if (--monNumber < 0) {
						monNumber = 0;
					}
					RxProperties.setProperty(RxProperties.KEY_N_MONITOR, monNumber);
				} catch (NumberFormatException e) {
				}
			}
		}

		// Only a -version in first position prints the version and skips the UI entirely.
		if (args.length > 0 && args[0].equals("-version")) {
			RomexisVersion version = new RomexisVersion();
			System.out.println("Client Version: " + version.toString());
		} else {
			
			RxLogWriter.writeLogMsg("Initialization 40%!");

			// The constructor and startApplication both run on the event thread; any Throwable
			// from either is logged with all stack traces.
			SwingUtilities.invokeLater(new Runnable() {
	
				public void run() {
	
					try {
						new RxViewer(args).startApplication();
					}
					catch (Throwable e) {
						RxLogWriter.writeLogMsg("RxViewer: main(): ", e);
						RxLogWriter.writeAllStackTraces();
						e.printStackTrace();
					}
				}
			});
		}
	}

	public IRxModule getCurrentModule() {
		return m_CurrentModule;
	}

	/**
	 * Acquire and release are delegated directly to the license read from viewer.lic.
	 */
	public boolean getLicense(int moduleID) {
		return m_License.acquireModule(moduleID);
	}

	public void releaseLicense(int moduleID) {
		m_License.releaseModule(moduleID);
	}

	public String[] getLicenseIdentifiers() {
		return null;
	}

	public CloudServicesProxyFacade getCloudServices() {
		return null;
	}

	public IRomexisProxy getClinicProxy() {
		return null;
	}

	public IUserAdminPanel getUserAdminPanel(String title) {
		return null;
	}

	public ILocalSettingsPanel getLocalSettingsPanel(String title) {
		return null;
	}

	/**
	 * Remembered locations: the DICOMDIR file and DCM folder seed the next import dialogs, InFile
	 * comes from a command-line path, and initialSearchFolder comes from searchfolder= and takes
	 * priority in getBaseDir.
	 */
	class ImageLoadSettings {
		File initialDicomDirFile = null;
		File initialDcmFolder 	= null;
		File InFile 			= null;
		String initialSearchFolder = null;
	}
}
