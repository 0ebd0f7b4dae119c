package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.datamodel.intrasensors.CBaseIntraBox;
import jallanex.datamodel.panxraydevs.CBasePanDevices;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.RxIniReader;
import jallanex.uitools.UITools;
import jallanex.viewmodel.interfaces.IRefreshListener;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings page for the Ethernet interfaces: the folder (MapFileUrl) holding the Ethernet
 * configuration file of the intra control box (section ETHERNET_DIXI2) and of the pan device
 * (section ETHERNET_PROMAX). The page shows which Ethernet device is selected on the setup page and
 * the name of its configuration file. Values are read through CSetup on build and written back only
 * in OnOK.
 */
public class CPageEthernet extends CBasePagePanel implements IRefreshListener {

	/**
	 * The setup shared by all pages; paths are read from it on build and written back to it in
	 * OnOK.
	 */
	CSetup m_setup = null;
	RxIniReader m_reader = null;
	CSensorCfgData m_cfgData = null;

	/**
	 * Must match the three entries put into m_GroupPanels and the count passed to PanelFactory.
	 */
	final int NGROUPS = 3;
	JPanel[] m_GroupPanels = new JPanel[NGROUPS];

	final String INTRAGB = "Intra Ethernet Interface";
	final String PANGB = "Pan X-Ray Ethernet Interface";
	final String DEVICE = "Device: ";
	final String CONFFILE = "Configuration File: ";
	final String PATH = "Configuration File Path: ";
	final String BROWSE = "Browse...";
	final String NOETHDEVICE = "No Ethernet device selected";

	// intra group
	JLabel m_labelIntraDevice = new JLabel(NOETHDEVICE);
	/**
	 * "..." stands for no known configuration file; setGroupState puts it back whenever the file
	 * is unknown.
	 */
	JLabel m_labelIntraConfFile = new JLabel("...");
	JTextField m_inpIntraPath = new JTextField("");
	JButton m_butIntraBrowse = new JButton(BROWSE);
	/** Components enabled only while an intra Ethernet box is selected */
	JComponent[] m_compsIntra = new JComponent[3];

	// pan group
	JLabel m_labelPanDevice = new JLabel(NOETHDEVICE);
	JLabel m_labelPanConfFile = new JLabel("...");
	JTextField m_inpPanPath = new JTextField("");
	JButton m_butPanBrowse = new JButton(BROWSE);
	/** Components enabled only while a pan Ethernet device is selected */
	JComponent[] m_compsPan = new JComponent[3];

	/**
	 * Builds the page on the shared setup.
	 *
	 * @param setup the one CSetup of the application
	 */
	public CPageEthernet(CSetup setup) {
		super();
		// Registered before createGUI, so OnRefresh can run after the setup page changes the
		// selected devices.
		AddRefreshListener(this);
		m_setup = setup;
		m_reader = m_setup.m_IniReader;
		createGUI();
	}

	/**
	 * Order matters: the groups fill m_compsIntra and m_compsPan, which GetSetAndDisableComponents
	 * then enables or disables.
	 */
	void createGUI() {
		m_cfgData = new CSensorCfgData();

		setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));

		boolean[] separatorIdx = new boolean[] { true, false, true, false };
		boolean[] verLineArr = new boolean[] { false, true, true };
		Dimension minSize = new Dimension(0, 5);
		Dimension maxSize = new Dimension(0, 10);

		// Group 1 ------------------------------------------------
		m_GroupPanels[0] = createInterfaceGroup(INTRAGB, m_labelIntraDevice, m_labelIntraConfFile,
				m_inpIntraPath, m_butIntraBrowse, m_compsIntra, separatorIdx, verLineArr);

		// Group 2 ------------------------------------------------
		m_GroupPanels[1] = createInterfaceGroup(PANGB, m_labelPanDevice, m_labelPanConfFile,
				m_inpPanPath, m_butPanBrowse, m_compsPan, separatorIdx, verLineArr);

		// The third group only takes the remaining height, keeping the others at the top.
		JPanel fillerV = new JPanel();
		fillerV.add(new Box.Filler(minSize, maxSize, minSize));
		m_GroupPanels[2] = fillerV;

		// Lays out the two interface groups and the filler top to bottom.
		PanelFactory.createGroupGridbagVertPanel(this, m_GroupPanels, NGROUPS);

		// Values are loaded after the fields exist and before the listeners are attached.
		setINIValues();
		GetSetAndDisableComponents();
		CreateListeners();
	}

	// one titled group: device row, configuration file row, path row with browse button
	JPanel createInterfaceGroup(String strTitle, JLabel labelDevice, JLabel labelConfFile,
			JTextField inpPath, JButton butBrowse, JComponent[] comps, boolean[] separatorIdx,
			boolean[] verLineArr) {
		// The path row's label, field and button go into comps so the whole row can be enabled or
		// disabled together.
		JPanel groupPane = PanelFactory.createGroupGridVertPanel(strTitle, 1);

		JComponent[] rowDevice = new JComponent[2];
		rowDevice[0] = new JLabel(DEVICE);
		rowDevice[1] = labelDevice;
		JPanel rowDevicePane = PanelFactory.createHorizontalComponentPanel(rowDevice, separatorIdx);

		JLabel labelFile = new JLabel(CONFFILE);
		JComponent[] rowFile = new JComponent[2];
		rowFile[0] = labelFile;
		rowFile[1] = labelConfFile;
		JPanel rowFilePane = PanelFactory.createHorizontalComponentPanel(rowFile, separatorIdx);

		JLabel labelPath = new JLabel(PATH);
		// Gives the path field a fixed 360 x 20 size so the layout neither stretches nor squeezes
		// it.
		setPreferredSizeTxt(360, 20, inpPath);
		JComponent[] rowPath = new JComponent[3];
		rowPath[0] = labelPath;
		rowPath[1] = inpPath;
		rowPath[2] = butBrowse;
		JPanel rowPathPane = PanelFactory.createHorizontalComponentPanel(rowPath,
				new boolean[] { true, false, true });

		JComponent[] rows = new JComponent[3];
		rows[0] = rowDevicePane;
		rows[1] = rowFilePane;
		rows[2] = rowPathPane;
		groupPane.add(PanelFactory.createVerticalComponentPanel(rows, verLineArr));

		comps[0] = labelPath;
		comps[1] = inpPath;
		comps[2] = butBrowse;
		return groupPane;
	}

	/**
	 * Fills the path fields from the paths CSetup read from the INI file.
	 */
	public void setINIValues() {
		// The intra path belongs to section ETHERNET_DIXI2 and the pan path to ETHERNET_PROMAX;
		// OnOK writes them back under those names.
		m_inpIntraPath.setText(m_setup.getConfigFilePath());
		m_inpPanPath.setText(m_setup.getProMaxConfigFilePath());
	}

	/**
	 * Shows the selected Ethernet devices and their configuration file names, and enables a
	 * group's path only while its device is in use and has an Ethernet configuration file.
	 */
	void GetSetAndDisableComponents() {
		// intra control box
		String szFile = null;
		// A name alone is not enough: the device must be in use and found in the setup's hash, and
		// it must return a file name.
		String szName = m_setup.getIntraCtrlName();
		if (m_setup.getUseIntraSensor() && szName != null) {
			Hashtable hashIntra = m_setup.getIntraHash();
			// The Hashtable is raw, so the cast relies on the setup storing only CBaseIntraBox
			// values under intra names.
			CBaseIntraBox box = (CBaseIntraBox) hashIntra.get(szName);
			// only the Ethernet boxes carry a configuration file name
			if (box != null)
				szFile = box.getMapFileName();
		}
		setGroupState(szName, szFile, m_labelIntraDevice, m_labelIntraConfFile, m_compsIntra);

		// pan x-ray device
		szFile = null;
		szName = m_setup.getPanDeviceName();
		if (m_setup.getUsePanDevice() && szName != null) {
			Hashtable hashPan = m_setup.getPanHash();
			// A name missing from the hash gives null and leaves the group disabled.
			CBasePanDevices device = (CBasePanDevices) hashPan.get(szName);
			if (device != null)
				szFile = device.getMapFileName();
		}
		setGroupState(szName, szFile, m_labelPanDevice, m_labelPanConfFile, m_compsPan);
	}

	// sets the labels of one group and enables its components when szFile is known
	void setGroupState(String szName, String szFile, JLabel labelDevice, JLabel labelFile,
			JComponent[] comps) {
		// The file name alone decides the state: with no file, the device name is hidden as well,
		// even if a device is selected.
		boolean bEth = (szFile != null);
		labelDevice.setText(bEth ? szName : NOETHDEVICE);
		labelFile.setText(bEth ? szFile : "...");
		for (int i = 0; i < comps.length; i++)
			comps[i].setEnabled(bEth);
	}

	public void CreateListeners() {
		m_butIntraBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each button writes only its own group's field; nothing is stored until OnOK.
				browseFolder(m_inpIntraPath);
			}
		});
		m_butPanBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseFolder(m_inpPanPath);
			}
		});
	}

	// lets the user pick a folder and puts its path into the field; cancel leaves the field as is
	void browseFolder(JTextField inpPath) {
		// The chooser opens at the folder currently typed in the field.
		JFileChooser chooser = new JFileChooser(inpPath.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int nRetVal = chooser.showOpenDialog(this);
		if (nRetVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			inpPath.setText(file.getAbsolutePath());
		}
	}

	@Override
	public void OnRefresh() {
		// Only the device labels and enabled states follow the setup page; the typed paths are
		// kept.
		GetSetAndDisableComponents();
	}

	// fixes a text field's size by setting its minimum, preferred, maximum and current size
	public void setPreferredSizeTxt(int nWidth, int nHeight, JTextField panel) {
		// All four sizes are set, so layouts that honour either the minimum or the maximum keep
		// the field at this size.
		Dimension gd = panel.getMinimumSize();
		gd.width = nWidth;
		gd.height = nHeight;
		panel.setMinimumSize(gd);
		panel.setPreferredSize(gd);
		panel.setMaximumSize(gd);
		panel.setSize(gd);
	}

	/**
	 * Stores both paths in CSetup and in the INI data. The file itself is written by the caller.
	 */
	@Override
	public void OnOK() {
		System.out.println("PageEthernet - OnOK)");

		// Both paths are stored even when their group is disabled, and surrounding blanks are
		// trimmed first.
		String strPath = m_inpIntraPath.getText().trim();
		m_setup.setConfigFilePath(strPath);
		// The key and section names have to match what CSetup reads at start-up.
		m_reader.setParameter("ETHERNET_DIXI2", "MapFileUrl", strPath);

		strPath = m_inpPanPath.getText().trim();
		m_setup.setProMaxConfigFilePath(strPath);
		m_reader.setParameter("ETHERNET_PROMAX", "MapFileUrl", strPath);
	}

	public static void main(String[] args) {
		UITools.setSystemLookAndFeel();
		JFrame frame = new JFrame("'Ethernet Interface' Page Unit Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Standalone test harness on a fresh CSetup, showing only this page.
		CSetup setup = new CSetup();
		CPageEthernet page = new CPageEthernet(setup);
		frame.setContentPane(page);
		frame.pack();
		frame.setVisible(true);
	}
}
