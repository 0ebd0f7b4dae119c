package belsatec.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.config.Config;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.res.app.ResApp;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.RxSplashWindow;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import renvitec.module.DRImagingModule;
import renvitec.module.SmileDesignModule;
import renvitec.module.XRayModule;

import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;

import vallanix.module.FilesModule;
import vallanix.module.LoginModule;
import vallanix.module.PatientModule;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iserver.ICloudServices;
import sellemex.iserver.IImagingProxy;

import obrera.types.FeatureCode;
import obrera.types.LicenseExpiredException;

import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * The full client: connects to the server, holds a client license for its whole run and hosts the
 * modules (login, patients, files and the imaging modules) in one main frame, switching them in a
 * card layout from the buttons of the vertical toolbar.
 * <p>
 * Started with key=value arguments: server_host and server_port override SERVER_HOSTNAME and
 * SERVER_RMI_PORT of {@link Config}.
 */
public class RxApplication extends RxApplicationAdapter {

	private JFrame	 	 				m_MainFrame;				// the frame holding the main panel
	private CardLayout 	 				m_cardLayout;
	private JPanel 		 				m_MainPanel;
	private JPanel 		 				m_ModulePanel;
	private JPanel 		 				m_toolbarPanel;
	private JPanel						m_contentPane;
	private RomexisToolBar				m_ToolBar;

	private IRxModule					m_CurrentModule;

	/**
	 * These defaults are replaced by server_host= and server_port= arguments in the constructor.
	 */
	private String						m_ServerHost		= Config.SERVER_HOSTNAME;
	private String						m_ServerPort		= Config.SERVER_RMI_PORT;
	private RxConnection				m_Connection;
	private IImagingProxy 				m_ImagingProxy;
	private IResourceProxy 				m_ResourceProxy;
	private IBaseProxy 	 				m_BaseProxy;
	private IDentalRecordProxy			m_DentalRecordProxy;
	private IDicomProxy					m_DicomProxy;
	private CloudServicesProxyFacade	m_CloudServices;
	private LinkedList<GlobalSetting>	m_GlobalSettings;
	private CLocalSettings				m_CLocalSettings;
	private Device						m_ClientWS;

	private CUser 						m_CUser;
	private CPatient 					m_CPatient;

	/**
	 * Insertion order is the toolbar order and also the order in which modules are initialised,
	 * loaded and built, so where addModule is called matters.
	 */
	private LinkedHashMap<String,IRxModule>
										m_ModuleTable	= new LinkedHashMap();
	/* license ids of the modules that need one; any one of them enables the module */
	private final HashMap<String,int[]>	m_ModuleLicenses = new HashMap();
	/**
	 * Filled by createModuleButton in the order of the addModule calls; createRxToolBar lays the
	 * buttons out in this order.
	 */
	private final LinkedList<JToggleButton>		
										m_ButtonTable 	= new LinkedList();

	public static final String			LOG_FILE 		= "RxClient.log";
	private static final String			BUTTON_TITLE	= "Rx.ButtonTitle";

	/**
	 * Set only in openMainWindow, from the screen size, before any module is built.
	 */
	private boolean 					m_inSmallXMode 		= false,
										m_inSmallYMode 		= false;

	/**
	 * Parses the command line and opens the log. Nothing is connected or built here; that happens
	 * in startApplication.
	 */
	public RxApplication(String args[]) {

		// A failure here is ignored and the look and feel's default antialiasing stays.
		try {
			RomexisLookAndFeel.setTextAntialias(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		}
		catch (Throwable e) {
		}
		RomexisLookAndFeel.setFontName("SansSerif");

		RxTools.setLogFileName(LOG_FILE);
		openLogFile();

		// Keys are matched case-insensitively, but the value is cut from the original argument, so
		// its case is kept. Both prefixes are 12 characters long. Any other argument is only
		// logged.
		for (int i = 0; i < args.length; i++) {
			RxLogWriter.writeLogMsg(args[i]);
			String arg = args[i].toLowerCase();

			if (arg.startsWith("server_host=")) {
				m_ServerHost = args[i].substring(12);
			} else if (arg.startsWith("server_port=")) {
				m_ServerPort = args[i].substring(12);
			}
		}
		// The current thread is the event thread when started from main, since main runs the
		// constructor through invokeLater.
		RxTools.setDefaultUncatchedExpHandler(true);
		RxTools.setUncatchedExpHandler(Thread.currentThread(), true);
	}

	/**
	 * Connects under the splash, takes the client license and then opens the main window. A failed
	 * connection or a refused license ends the program.
	 */
	private void startApplication() {

		UITools.setRomexisLookAndFeel();

		RxSplashWindow splash = new RxSplashWindow(120000, false);
		splash.setMessage(ResApp.MSG_SPLASH_CONNECTING_TO_SERVER);
		splash.setVisible(true);

		// Any Throwable from connect, including a null proxy dereferenced inside it, ends the
		// program here. The connection is closed only if it was created.
		try {
			connect();
		}
		catch (Throwable e) {
			RxLogWriter.writeLogMsg("RxApplication: connect: ", e);
			splash.closeSplash();
			JOptionPane.showMessageDialog(null, e.getMessage(), ResApp.T_ERROR_CONNECTING_TO_SERVER,
					JOptionPane.ERROR_MESSAGE);
			if (m_Connection != null) {
				m_Connection.close();
			}
			System.exit(1);
		}

		// A refusal without an exception shows this default. An expired license's own message
		// replaces it when it has one. Other exceptions from acquireLicense leave this method and
		// are only logged by main.
		String message = ResApp.MSG_NO_FREE_LICENSES;
		boolean licensed = false;
		try {
			licensed = m_Connection.acquireLicense();
		}
		catch (LicenseExpiredException e) {
			RxLogWriter.writeLogMsg("RxApplication: acquireLicense: ", e);
			if (e.getMessage() != null) {
				message = e.getMessage();
			}
		}
		if (!licensed) {
			splash.closeSplash();
			JOptionPane.showMessageDialog(null, message, ResApp.T_CANT_GET_LICENSE,
					JOptionPane.ERROR_MESSAGE);
			m_Connection.close();
			System.exit(1);
		}

		// An empty name leaves the splash unchanged.
		String licensedTo = m_Connection.getLicensedTo();
		if (licensedTo.length() > 0) {
			splash.setLicensedTo(licensedTo);
		}
		splash.setMessage(ResApp.MSG_SPLASH_INIT_MODULES);
		// The splash stays up while the modules are built and closes only after the frame is
		// shown.
		openMainWindow();
		splash.closeSplash();
	}

	/**
	 * Opens the connection and the session's proxies, checks that the server runs this client's
	 * version, registers this workstation and reads the global and local settings.
	 */
	void connect() throws Exception {

		// The security manager is installed before the connection is made.
		RxTools.installSecurityManager();
		String clientName = RxTools.getClientName();
		m_Connection = new RxConnection(m_ServerHost, m_ServerPort, clientName);
		IRomexisSession session = m_Connection.getSession();

		// Each proxy may be null when the session lacks it (see getProxy). The base and resource
		// proxies are used below, so a missing one makes connect throw.
		m_BaseProxy = (IBaseProxy) getProxy(session, IBaseProxy.class);
		m_ImagingProxy = (IImagingProxy) getProxy(session, IImagingProxy.class);
		m_ResourceProxy = (IResourceProxy) getProxy(session, IResourceProxy.class);
		m_DentalRecordProxy = (IDentalRecordProxy) getProxy(session, IDentalRecordProxy.class);
		m_DicomProxy = (IDicomProxy) getProxy(session, IDicomProxy.class);
		m_CloudServices = new CloudServicesProxyFacade((ICloudServices) getProxy(session, ICloudServices.class));

		// Client and server versions must match exactly. The exception's message is what the
		// connect error dialog shows.
		RomexisVersion clientVersion = new RomexisVersion();
		RomexisVersion serverVersion = m_BaseProxy.getServerVersion();
		if (!clientVersion.isEqual(serverVersion)) {
			throw new Exception("Version conflict.\nClient Version: " + clientVersion
					+ "\nServer Version: " + serverVersion);
		}

		// Registers this workstation under the client name. Its device id keys the local settings
		// read below.
		m_ClientWS = m_ResourceProxy.setClientName(clientName);

		m_GlobalSettings = m_BaseProxy.selectGlobalSettings();
		// Global settings are published to RxSettings here; createModulePanels reads them through
		// RxSettings.getGN, so connect must run first.
		RxSettings.setGlobalSettings(m_GlobalSettings);

		// Missing local settings are not fatal. The failure is logged and an empty
		// CLocalSettings(null) is used.
		try {
			LocalSetting lSettingTemplate = new LocalSetting();
			lSettingTemplate.setClientWsID(m_ClientWS.getDeviceID());
			m_CLocalSettings = new CLocalSettings(m_BaseProxy.selectLocalSettings(lSettingTemplate));
		}
		catch (Throwable e) {
			RxLogWriter.writeLogMsg("RxApplication: local settings: ", e);
			m_CLocalSettings = new CLocalSettings(null);
		}
	}

	/**
	 * Returns the session's proxy of the interface, or null when the session has none.
	 */
	private IRomexisProxy getProxy(IRomexisSession session, Class proxyInterface) {
		// Exceptions are logged and turned into null, so the caller decides whether a missing
		// proxy matters.
		try {
			return session.getProxy(proxyInterface);
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("RxApplication: no proxy " + proxyInterface.getName() + ": " + e);
			return null;
		}
	}

	/**
	 * Builds the main frame and the modules and shows the frame at the login module. Runs once the
	 * client license is held.
	 */
	void openMainWindow() {

		Dimension	screenSize = UITools.getScreenSize(m_MainFrame);

		// Width under 1280 switches on small X mode, height under 1024 small Y mode. For example,
		// a 1366x768 screen gives small Y mode only. Both are set before the modules' createUI
		// runs.
		if (screenSize.width < 1280) {
			UITools.setSmallXMode(true);
			m_inSmallXMode = true;
		}

		if (screenSize.height < 1024) {
			UITools.setSmallYMode(true);
			m_inSmallYMode = true;
		}

		m_MainFrame = new JFrame(RxDialog.DEFAULT_TITLE + " " + new RomexisVersion());
		// Closing goes through RxWAdapter to exitApplication, which can refuse while a module is
		// busy.
		m_MainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		m_MainFrame.addWindowListener(new RxWAdapter());

		// Sized before the modules are built: their createUI lays out from the frame's size.
		Dimension ss = new Dimension(1280, 1024);
		m_MainFrame.setPreferredSize(ss);
		m_MainFrame.setSize(ss);

		m_contentPane = (JPanel) m_MainFrame.getContentPane();
		m_contentPane.setLayout(new BoxLayout(m_contentPane, BoxLayout.X_AXIS));

		// createModulePanels fills m_ButtonTable, and createRxToolBar iterates it, so this order
		// is required.
		createModulePanels();
		createPanels();
		createRxToolBar();

		initModules();

		// Built after the modules; setUser checks for null because m_ToolBar is unset until here.
		m_ToolBar = new RomexisToolBar(this, m_GlobalSettings);

		// With no user yet, only the login button is enabled; login is selected with force.
		updateButtons();
		setSelectedModule(IRxModule.CMD_LOGIN, true);

		// The 1280x1024 preferred size is the frame's size when not maximised.
		m_MainFrame.pack();
		m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		m_MainFrame.setVisible(true);

		// Briefly making the frame always-on-top brings it in front of other applications; it is
		// reset so it does not stay on top.
		m_MainFrame.setAlwaysOnTop(true);
		m_MainFrame.toFront();
		m_MainFrame.setAlwaysOnTop(false);

		RxLogWriter.writeLogMsg("GUI Initialized!");
	}

	private void openLogFile() {
		String path = RxTools.getLogFilePath() + LOG_FILE;

		// A log that cannot be opened is reported on standard output and the program continues.
		try {
			RxLogWriter.openLogFile(path);
		}
		catch (Throwable e) {
			System.out.println("Failed to open log file\n" + path + "\n" + e);
		}
	}

	/**
	 * The module table: each module under its command, in the order of the toolbar. Login and
	 * patients come first; a module needing a patient is enabled only while one is open.
	 */
	private void createModulePanels() {
		// The order of the addModule calls below is the toolbar order and the module
		// initialisation order.
		m_cardLayout 			= new CardLayout();
		m_ModulePanel 			= new JPanel(m_cardLayout);

		LoginModule login = new LoginModule(false);
		login.setPwdRequired(RxSettings.getGN(1, 0) == 0);
		login.setSwipeRequired(RxSettings.getGN(11, 0) > 0);
		login.setADLogonRequired(RxSettings.getGN(21, 0) > 0);
		login.setADSSLRequired(RxSettings.getGN(24, 0) > 0);

		addModule(IRxModule.CMD_LOGIN, login, "tb_login", ResApp.TIP_LOGIN, ResApp.T_LOGIN);
		addModule(IRxModule.CMD_PATIENTS, new PatientModule(), "tb_patients", ResApp.TIP_PATIENTS, ResApp.T_PATIENTS);
		addModule(IRxModule.CMD_FILES, new FilesModule(), "tb_files", ResApp.TIP_FILES, ResApp.T_FILES);
		addModule(IRxModule.CMD_XRAY, new XRayModule(), "tb_img2d", ResApp.TIP_XRAY, ResApp.T_IMG2D);
		// CAD/CAM reads the 3D module's service in its initModule, so 3D comes first.
		addModule(IRxModule.CMD_IMG3D, new Img3DModule(), "tb_img3d", ResApp.TIP_IMG3D, ResApp.T_IMG3D,
				FeatureCode.RX_3D_EXPLORER);
		addModule(IRxModule.CMD_CADCAM, new ImgCadCamModule(), "tb_cadcam", ResApp.TIP_CADCAM, ResApp.T_CADCAM,
				FeatureCode.RX_PLANSCAN_LAUNCH, FeatureCode.RX_PLANCAD_LAUNCH);
		addModule(IRxModule.CMD_RECORD, new DRImagingModule(false), "tb_record", ResApp.TIP_RECORD, ResApp.T_RECORD,
				FeatureCode.RX_DENTAL_RECORD_MODULE);
		addModule(IRxModule.CMD_SMILEDESIGN, new SmileDesignModule(), "tb_smiledesign", ResApp.TIP_SMILEDESIGN,
				ResApp.T_SMILEDESIGN, FeatureCode.RX_SMILEDESIGN_MODULE, FeatureCode.RX_SMILEDESIGN_STANDALONE);
		// The admin module's tabs follow the table order of the modules before it.
		addModule(IRxModule.CMD_ADMIN, new AdminPagesModule(), "tb_options", ResApp.TIP_ADMIN, ResApp.T_ADMIN);
	}

	/**
	 * The admin module: the admin pages of the other modules (IRxModule.getAdminModule), one tab
	 * each, built after the modules' own UI and given the user, whose permissions each page
	 * applies.
	 */
	private class AdminPagesModule implements IRxModule {

		/**
		 * Tabs and pages are added together and only on success, so tab index i always matches
		 * m_Pages index i.
		 */
		private final JTabbedPane			m_Tabs = new JTabbedPane();
		private final LinkedList<IAdminModule>	m_Pages = new LinkedList<IAdminModule>();

		public void initModule(IRxApplication _application) {
		}

		public void loadServices() {
		}

		/**
		 * Builds the pages that the modules hand out, which every module's initModule has made by
		 * now; a page that fails is left out.
		 */
		public void createUI() {
			for (IRxModule module : m_ModuleTable.values()) {
				// The admin module skips itself.
				IAdminModule page = (module != this) ? module.getAdminModule() : null;
				if (page != null) {
					try {
						page.createUI();
						m_Tabs.addTab(page.getTitle(), page.getMainPanel());
						m_Pages.add(page);
					}
					catch (Throwable e) {
						RxLogWriter.writeLogMsg("Admin page of " + module.getName() + " failed at createUI", e);
					}
				}
			}
		}

		public boolean createUIDone() {
			return true;
		}

		public void exitModule() {
		}

		public String getName() {
			return ResApp.T_ADMIN;
		}

		public int[] getVersion() {
			return new int[] { 1, 0 };
		}

		/**
		 * The help code of the page shown.
		 */
		public int getHelpCode() {
			int index = m_Tabs.getSelectedIndex();
			// With no pages no tab is selected (index -1), and the fixed code 900 is returned.
			return (index >= 0) ? m_Pages.get(index).getHelpCode() : 900;
		}

		public void setSelected() {
		}

		public void frameMoved() {
		}

		public JComponent getMainPanel() {
			return m_Tabs;
		}

		public IAdminModule getAdminModule() {
			return null;
		}

		public boolean needsPatient() {
			return false;
		}

		public boolean canClose() {
			return true;
		}

		public void setPatient(CPatient _patient) {
		}

		/**
		 * Reaches only the pages that were built in createUI; before that the list is empty.
		 */
		public void setUser(CUser _user) {
			for (IAdminModule page : m_Pages) {
				page.setUser(_user);
			}
		}

		public String isBusyOnBackground() {
			return null;
		}
	}

	/**
	 * Puts the module in the module table and its panel in the card layout under the command, and
	 * creates its toolbar button from the icon triple iconName.png, iconName_s.png and
	 * iconName_d.png. A module given license ids is enabled only when one of them is licensed.
	 */
	private void addModule(String command, IRxModule module, String iconName, String tooltip,
			String title, int... licenses) {

		m_ModuleTable.put(command, module);
		m_ModulePanel.add(module.getMainPanel(), command);
		// A module given no license ids never needs a license to be enabled.
		if (licenses.length > 0) {
			m_ModuleLicenses.put(command, licenses);
		}

		// The action has no name, so the button shows no text; the title is drawn as a separate
		// label by createRxToolBar.
		Action action = new AbstractAction(null, ResApp.loadIcon(iconName + ".png")) {

			public void actionPerformed(ActionEvent evt) {

				// The command comes from ACTION_COMMAND_KEY, set in createModuleButton. The switch
				// is not forced, so the button-enabled check applies.
				setSelectedModule(evt.getActionCommand(), false);
			}
		};
		createModuleButton(action, command, tooltip, iconName + ".png", iconName + "_s.png",
				iconName + "_d.png", title);
	}

	/**
	 * Returns null, with no button created, when no module is registered under the command. The
	 * same icon serves the selected and rollover states.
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
		// The button is sized to the normal icon; the selected and rollover icons share one size
		// with it.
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

		// findButton and setSelectedTbButton search this list by action command.
		m_ButtonTable.add(tb); // remember what we created

		tb.putClientProperty(BUTTON_TITLE, title);

		return tb;
	}

	/**
	 * Clears all buttons first so that at most one stays selected. An unknown command leaves them
	 * all cleared.
	 */
	private void setSelectedTbButton(String command) {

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

	private JToggleButton findButton(String command) {

		Iterator<JToggleButton> iter = m_ButtonTable.iterator();
		JToggleButton button;

		while (iter.hasNext()) {
			button = iter.next();

			// The command is compared with equals, so a null command matches no button.
			if (button.getActionCommand().equals(command))
				return button;
		}
		return null;
	}

	/**
	 * Enables each module button as isModuleEnabled says; called when the user or the patient
	 * changes.
	 */
	private void updateButtons() {

		for (JToggleButton button : m_ButtonTable) {
			// Each button's action command is the module's table key.
			button.setEnabled(isModuleEnabled(m_ModuleTable.get(button.getActionCommand())));
		}
	}

	private void createPanels() {

		m_toolbarPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// CONTENT panels
		JPanel contentPanel = PanelFactory
				.createEmptyPanel(BoxLayout.Y_AXIS);

		m_ModulePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		contentPanel.add(m_ModulePanel);

		contentPanel.add(Box.createVerticalGlue());

		// ------------------------------------------------------------------
		// all stuff together
		m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MainPanel.add(m_toolbarPanel);
		m_MainPanel.add(contentPanel);

		m_MainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// The content pane has a BoxLayout, which ignores this constraint; the panel is simply
		// appended.
		m_contentPane.add(m_MainPanel, BorderLayout.CENTER);
	}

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

		rxtoolBar.setFloatable(false);
		rxtoolBar.setRollover(true);

		// Each button is followed by its title label at a fixed 55x14 and an 8-pixel gap. The glue
		// after the loop keeps the buttons at the top.
		Iterator<JToggleButton> iter = m_ButtonTable.iterator();
		JToggleButton button;

		while (iter.hasNext()) {

			labelPanel = new JPanel(new BorderLayout());
			labelPanel.setBackground(LAFConstants.BACKGROUND);
			button = iter.next();
			rxtoolBar.add(button);
			String label = (String) button.getClientProperty(BUTTON_TITLE);

			if (label != null) {

				JLabel buttonLabel = new JLabel(label, JLabel.CENTER);
				buttonLabel.setForeground(Color.white);
				buttonLabel.setFont(new Font(RomexisLookAndFeel.getFontName(),
						Font.BOLD, 11));
				labelPanel.add(buttonLabel, BorderLayout.CENTER);
				Dimension ds = new Dimension(55, 14);
				labelPanel.setMinimumSize(ds);
				labelPanel.setMaximumSize(ds);
				labelPanel.setPreferredSize(ds);
				rxtoolBar.add(labelPanel);
			}

			rxtoolBar.add(Box.createVerticalStrut(8));
		}
		rxtoolBar.add(Box.createVerticalGlue());
		rxtoolBar.add(Box.createVerticalStrut(8));

		m_toolbarPanel.add(rxtoolBar);
	}

	/**
	 * Every module is initialised, then every module loads the services of the others, and only
	 * then does any module build its UI. One module's failure does not stop the others.
	 */
	private void initModules() {

		// Three separate passes: all modules finish initModule before any loadServices, and all
		// finish loadServices before any createUI.
		Collection<IRxModule> coll = m_ModuleTable.values();

		for (IRxModule module : coll) {
			try {
				module.initModule(this);
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("Init modules failed. " + module.getName(), e);
			}
		}

		for (IRxModule module : coll) {
			try {
				module.loadServices();
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("Init modules failed at loadServices. " + module.getName(), e);
			}
		}

		for (IRxModule module : coll) {
			try {
				module.createUI();
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("Init modules failed at createUI. " + module.getName(), e);
			}
		}
	}

	/**
	 * Sets the user on the server, in every module and in the toolbar, and tells the listeners. A
	 * null user is the state after a logout.
	 */
	private void setUser(CUser user) {

		// Stored before modules and listeners are called, so getCurrentUser already returns the
		// new user during their callbacks.
		m_CUser = user;

		try {
			// A server-side failure is only logged; the user still changes locally.
			m_ResourceProxy.setCurrentUser(m_CUser);
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("SetUser failed at m_ResourceProxy.setCurrentUser()", e);
		}

		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.setUser(m_CUser);
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("SetUser failed! ", e);
			}
		}
		if (m_ToolBar != null) {
			m_ToolBar.setUser(m_CUser);
		}
		if (m_listeners != null) {
			for (IRxAppListener listener : m_listeners) {
				listener.userChanged(m_CUser);
			}
		}
		// Button states depend on the user, so they are refreshed last.
		updateButtons();
	}

	/**
	 * force skips only the button-enabled check. A busy current module always blocks the switch
	 * and un-presses the clicked button.
	 */
	public boolean setSelectedModule(String command, boolean force) {

		JToggleButton button = findButton(command);
		IRxModule module = m_ModuleTable.get(command);

		// Both the button and the module must exist under the command.
		if (button == null || module == null) {
			return false;
		}

		if (!force) {
			if (!button.isEnabled()) {
				return false;
			}
		}

		// The current module is asked even when the requested module is the current one.
		if (m_CurrentModule != null && m_CurrentModule.canClose() == false) {
			JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY,
					ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);

			// The click has already toggled the clicked button; it is un-pressed unless it belongs
			// to the current module.
			if (m_CurrentModule != module)
				button.setSelected(false);
			return false;
		}

		// m_CurrentModule changes only after module.setSelected, so during that call
		// getCurrentModule still returns the previous module.
		m_cardLayout.show(m_ModulePanel, command);

		module.setSelected();

		setSelectedTbButton(command);
		m_CurrentModule = module;

		if (m_listeners != null) {
			for (IRxAppListener listener : m_listeners) {
				listener.moduleChanged(command);
			}
		}
		return true;
	}

	/**
	 * Returns the name of the first module that refuses to close, or null when all agree.
	 * Exceptions count as agreement.
	 */
	public String canChangePatient() {

		// Modules are asked in table order, and the first refusal wins.
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				if (!module.canClose())
					return module.getName();
			}
			catch (Throwable e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("RxApplication: canChangePatient(): Exception ", e);
			}
		}

		return null;
	}
	
	/**
	 * The patient is applied to the server and the modules only when every module can close. The
	 * 2D overview is shown for any non-null patient even when the change was refused.
	 */
	public boolean setPatient(CPatient cPatient) {

		boolean canClose = canChangePatient() == null;

		if (canClose) {
			try {
				// A server-side failure is only printed; the modules still receive the patient.
				m_ResourceProxy.setSelectedPatient(cPatient);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			changePatient(cPatient);
		}

		// Ensure that we show the imaging overview panel
		if (cPatient != null) {
			IRxModule xrm = m_ModuleTable.get(IRxModule.CMD_XRAY);
			if (xrm instanceof XRayModule) {
				((XRayModule) xrm).showOverview(true);
			}
		}
		return canClose;
	}
	
	private void changePatient(CPatient cPatient) {
		// Stored first, so modules see the new patient through getCurrentPatient while their
		// setPatient runs.
		m_CPatient = cPatient;

		for (IRxModule module : m_ModuleTable.values()) {
			try {
				// Each module's failure is reported separately, and the remaining modules still
				// receive the patient.
				module.setPatient(cPatient);
			}
			catch (Throwable e) {
				// Shown once per failing module, so several modules can each show a dialog for one
				// change.
				JOptionPane.showMessageDialog(m_MainFrame, e, module.getName(),
						JOptionPane.ERROR_MESSAGE);
				RxLogWriter.writeLogMsg(module.getName() + ": setPatient: ", e);
			}
		}
		if (m_listeners != null) {
			for (IRxAppListener listener : m_listeners) {
				listener.patientChanged(cPatient);
			}
		}
		updateButtons();
	}

	/**
	 * Asks every module whether it can close, then ends the modules, gives the client license
	 * back, closes the connection and exits. A busy module keeps the program running.
	 */
	public void exitApplication() {

		// Any module that refuses to close blocks the exit, named in the warning.
		String busy = canChangePatient();
		if (busy != null) {
			JOptionPane.showMessageDialog(m_MainFrame, busy + ": " + ResApp.MSG_MODULE_BUSY,
					ResApp.T_CANT_EXIT_ROMEXIS, JOptionPane.WARNING_MESSAGE);
			return;
		}
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.exitModule();
			}
			catch (Throwable e) {
				RxLogWriter.writeLogMsg(module.getName() + ": exitModule: ", e);
			}
		}
		// The license is given back before the connection closes.
		m_Connection.releaseLicense();
		m_Connection.close();
		RxLogWriter.closeLogFile();
		System.exit(0);
	}

	private class RxWAdapter extends WindowAdapter {

		public void windowClosing(WindowEvent e) {
			exitApplication();
		}
	}

	/**
	 * A user starts the session on the patients module; null (a cancelled login) stays on login.
	 */
	public void loginDone(CUser loggedUser) {

		if (loggedUser == null) {
			setSelectedModule(IRxModule.CMD_LOGIN, true);
			return;
		}
		setUser(loggedUser);
		setSelectedModule(IRxModule.CMD_PATIENTS, true);
	}

	/**
	 * Closes the patient, clears the user and returns to login, unless a module is busy.
	 */
	public void logout() {

		if (!closePatient()) {
			JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_CANT_LOGOUT,
					ResApp.T_UNABLE_LOGOUT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		setUser(null);
		setSelectedModule(IRxModule.CMD_LOGIN, true);
	}

	/**
	 * Closes the open patient; a module that needs a patient gives way to the patients module.
	 */
	public boolean closePatient() {

		// Fails, leaving the current patient open, when any module refuses to close.
		if (!setPatient(null)) {
			return false;
		}
		if (m_CurrentModule != null && m_CurrentModule.needsPatient()) {
			setSelectedModule(IRxModule.CMD_PATIENTS, true);
		}
		return true;
	}

	/**
	 * Opens the patient in every module and records the opening as the user's type-4 event, which
	 * the recent patients list reads. Runs on the event thread, waited for when called from another.
	 */
	public boolean setActivePatient(CPatient cpatient) {

		// Off the event thread the call is handed over and waited for. The result is false if that
		// hand-over fails.
		if (!SwingUtilities.isEventDispatchThread()) {
			return onEventThread(cpatient, null);
		}
		boolean canClose = setPatient(cpatient);

		// The event is recorded only when the change was accepted, a patient is given and a user
		// is logged in. A failure to record it does not undo the change.
		if (canClose && cpatient != null && m_CUser != null) {
			try {
				LoginModule.addUserEvent(m_ResourceProxy, m_ClientWS, m_CUser, 4, cpatient);
			}
			catch (Throwable e) {
				RxLogWriter.writeLogMsg("Failed to add user event [patient selected]", e);
			}
		}
		return canClose;
	}

	/**
	 * Runs setActivePatient, or with a worklist entry setWorklistEntry, on the event thread and
	 * waits for it: the worklist box and the query/retrieve box's status open patients from
	 * threads of their own, and the modules' patient changes only on the event thread.
	 */
	private boolean onEventThread(final CPatient _patient, final CWorklistEntry _entry) {

		// The array carries the result out of the Runnable and stays false when invokeAndWait
		// throws. This method is reached only off the event thread, where invokeAndWait may be
		// called.
		final boolean[] done = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {

				public void run() {
					done[0] = (_entry != null) ? setWorklistEntry(_entry) : setActivePatient(_patient);
				}
			});
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("RxApplication: patient change: ", e);
		}
		return done[0];
	}

	/**
	 * Opens the worklist entry's patient as setActivePatient does, then hands the entry to the
	 * imaging modules, which keep it for their captures. Runs on the event thread, waited for
	 * when called from another (the worklist box selects an entry on a thread of its own).
	 */
	public boolean setWorklistEntry(final CWorklistEntry wlEntry) {

		if (!SwingUtilities.isEventDispatchThread()) {
			return onEventThread(null, wlEntry);
		}
		// If the patient change is refused, no imaging module receives the entry.
		if (!setActivePatient(wlEntry.getCPatient())) {
			return false;
		}
		// Each imaging module's failure is logged alone; the others still get the entry and true
		// is returned.
		for (IRxModule module : m_ModuleTable.values()) {
			if (module instanceof IRxImagingModule) {
				try {
					((IRxImagingModule) module).setWorklistEntry(wlEntry);
				}
				catch (Throwable e) {
					RxLogWriter.writeLogMsg(module.getName() + ": setWorklistEntry: ", e);
				}
			}
		}
		return true;
	}

	/**
	 * All users from the server; with onlyActive those whose user status is active (1).
	 */
	public LinkedList<CUser> getUserList(boolean onlyActive) {

		LinkedList<CUser> users = new LinkedList<CUser>();
		try {
			// A failure to read the users returns the list as far as it was filled, possibly
			// empty.
			for (CUser user : m_ResourceProxy.selectAllCUsers()) {
				if (!onlyActive || user.getUser().getStatus() == 1) {
					users.add(user);
				}
			}
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("RxApplication: getUserList: ", e);
		}
		return users;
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

		return m_DentalRecordProxy;
	}

	public IDicomProxy getDicomProxy() {

		return m_DicomProxy;
	}

	public IResourceProxy getResourceProxy() {

		return m_ResourceProxy;
	}

	public CloudServicesProxyFacade getCloudServices() {

		return m_CloudServices;
	}

	public CLocalSettings getLocalSettings() {

		return m_CLocalSettings;
	}

	public Device getClientWorkstation() {

		return m_ClientWS;
	}

	/**
	 * Only the login module is enabled until a user logs in. After that a module is enabled when
	 * its license (if it needs one) is held and, if it needs a patient, a patient is open.
	 */
	public boolean isModuleEnabled(IRxModule module) {

		String command = findCommand(module);
		// A module not in the table is never enabled.
		if (command == null) {
			return false;
		}
		if (m_CUser == null) {
			return IRxModule.CMD_LOGIN.equals(command);
		}
		int[] licenses = m_ModuleLicenses.get(command);
		if (licenses != null) {
			boolean licensed = false;
			// Holding any one of the listed ids is enough.
			for (int id : licenses) {
				licensed = licensed || isModuleOrFeatureLicensed(id);
			}
			if (!licensed) {
				return false;
			}
		}
		return !module.needsPatient() || m_CPatient != null;
	}

	/**
	 * Reverse lookup by identity; null when the module is not in the table.
	 */
	private String findCommand(IRxModule module) {

		for (String key : m_ModuleTable.keySet()) {
			// Compared by identity, not equals; a null module finds nothing.
			if (module != null && m_ModuleTable.get(key) == module) {
				return key;
			}
		}
		return null;
	}

	/**
	 * When no module matches, nothing is selected.
	 */
	public void selectModule(IRxModule module, boolean force) {

		String moduleKey = findCommand(module);
		if (moduleKey != null) {
			setSelectedModule(moduleKey, force);
		}
	}

	/**
	 * Asks the server through the connection's license.
	 */
	public boolean isModuleOrFeatureLicensed(int id) {

		// Throws if called before connect has created the connection.
		return m_Connection.isModuleOrFeatureLicensed(id);
	}

	public int getModuleOrFeatureExpirationDays(int id) {

		return m_Connection.getModuleOrFeatureExpirationDays(id);
	}

	public boolean getLicense(int moduleID) {

		return m_Connection.acquireModule(moduleID);
	}

	public void releaseLicense(int moduleID) {

		m_Connection.releaseModule(moduleID);
	}

	public boolean isInSmallXMode() {

		return m_inSmallXMode;
	}

	public boolean isInSmallYMode() {

		return m_inSmallYMode;
	}

	public JFrame getMainFrame() {

		return m_MainFrame;
	}

	public boolean isRenderingEnabled() {

		return true;
	}

	public IRxModule getCurrentModule() {

		return m_CurrentModule;
	}

	public static void main(final String[] args) {
		
		// The Java 3D scene is drawn over the ray-traced rendering, so its off-screen background
		// must stay transparent.
		System.setProperty("j3d.transparentOffScreen", "true");
		// All of these properties are set before Swing is first used, which is when they take
		// effect.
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
			
			// Heavyweight popups keep menus from being hidden behind heavyweight components.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		}

		// Construction and startup both run on the event thread.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {

				try {
					// A Throwable escaping startup is only logged. The fatal paths inside
					// startApplication call System.exit themselves.
					new RxApplication(args).startApplication();
				}
				catch (Throwable e) {
					RxLogWriter.writeLogMsg("RxApplication: main(): ", e);
					e.printStackTrace();
				}
			}
		});
	}
}
