package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.RxIniReader;
import jallanex.uitools.UITools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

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
 * Common settings page: where the sensor calibration files are kept (CalibFileUrl of section
 * ETHERNET_DIXI2), and a copy of those files to another folder. The path is read through CSetup on
 * build and written back only in OnOK.
 */
public class CPageCommon extends CBasePagePanel {

	CSetup m_setup = null;
	RxIniReader m_reader = null;
	CSensorCfgData m_cfgData = null;

	final int NGROUPS = 3;
	JPanel[] m_GroupPanels = new JPanel[NGROUPS];

	final String CALIBGB = "Calibration Files";
	final String COPYGB = "Calibration Files Backup";
	final String CALIBPATH = "Calibration File Path: ";
	final String BROWSE = "Browse...";
	final String COPYCALIB = "Copy Calibration Files To...";

	private JTextField m_inpCalibPath = new JTextField("");
	private JButton m_butCalibBrowse = new JButton(BROWSE);
	private JButton m_butCopyCalib = new JButton(COPYCALIB);

	/**
	 * Builds the page on the shared setup.
	 *
	 * @param setup the one CSetup of the application
	 */
	public CPageCommon(CSetup setup) {
		super();
		m_setup = setup;
		m_reader = m_setup.m_IniReader;
		createGUI();
	}

	void createGUI() {
		m_cfgData = new CSensorCfgData();

		setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));

		Dimension minSize = new Dimension(0, 5);
		Dimension maxSize = new Dimension(0, 10);

		// Group 1 ------------------------------------------------
		JPanel calibGBPane = PanelFactory.createGroupGridVertPanel(CALIBGB, 1);

		JComponent[] rowPath = new JComponent[3];
		rowPath[0] = new JLabel(CALIBPATH);
		setPreferredSizeTxt(360, 20, m_inpCalibPath);
		rowPath[1] = m_inpCalibPath;
		rowPath[2] = m_butCalibBrowse;
		JPanel rowPathPane = PanelFactory.createHorizontalComponentPanel(rowPath,
				new boolean[] { true, false, true });

		calibGBPane.add(rowPathPane);
		m_GroupPanels[0] = calibGBPane;

		// Group 2 ------------------------------------------------
		JPanel copyGBPane = PanelFactory.createGroupGridVertPanel(COPYGB, 1);
		JComponent[] rowCopy = new JComponent[1];
		rowCopy[0] = m_butCopyCalib;
		copyGBPane.add(PanelFactory.createHorizontalComponentPanel(rowCopy,
				new boolean[] { true }));
		m_GroupPanels[1] = copyGBPane;

		// The third group only takes the remaining height, keeping the others at the top.
		JPanel fillerV = new JPanel();
		fillerV.add(new Box.Filler(minSize, maxSize, minSize));
		m_GroupPanels[2] = fillerV;

		PanelFactory.createGroupGridbagVertPanel(this, m_GroupPanels, NGROUPS);

		// The field shows the saved path; it is stored again only by OnOK.
		m_inpCalibPath.setText(m_setup.getCalibFilePath());
		CreateListeners();
	}

	public void CreateListeners() {
		m_butCalibBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Browsing starts at whatever the field holds now, even if it is unsaved.
				JFileChooser chooser = new JFileChooser(m_inpCalibPath.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int nRetVal = chooser.showOpenDialog(CPageCommon.this);
				// cancel leaves the path as it was
				if (nRetVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					m_inpCalibPath.setText(file.getAbsolutePath());
				}
			}
		});

		m_butCopyCalib.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copying uses the typed path, not the saved one, so unsaved edits take effect
				// here.
				File srcDir = new File(m_inpCalibPath.getText().trim());
				File[] files = srcDir.listFiles();
				// listFiles gives null when the path is not a readable folder. An empty folder
				// gives an empty array and copies nothing.
				if (files == null) {
					System.out.println("PageCommon: no calibration folder " + srcDir);
					return;
				}
				// The target chooser opens at the saved path from CSetup, not at the field text.
				JFileChooser chooser = new JFileChooser(m_setup.getCalibFilePath());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int nRetVal = chooser.showOpenDialog(CPageCommon.this);
				if (nRetVal != JFileChooser.APPROVE_OPTION) // Dialog cancelled
					return;
				File dstDir = chooser.getSelectedFile();
				try {
					// Canonical paths catch the same folder reached through another spelling or a
					// link. Copying into the source would open each file for writing, truncating
					// it while it is still being read.
					if (dstDir.getCanonicalFile().equals(srcDir.getCanonicalFile())) {
						System.out.println("PageCommon: target is the calibration folder " + srcDir);
						return;
					}
				} catch (IOException ex) {
					System.out.println("PageCommon: could not resolve folder " + dstDir);
					return;
				}
				copyFiles(files, dstDir);
			}
		});
	}

	// copies the plain files (not subfolders) into dstDir, overwriting files of the same name
	static void copyFiles(File[] files, File dstDir) {
		try {
			for (int i = 0; i < files.length; i++) {
				// Subfolders and their contents are not copied.
				if (!files[i].isFile())
					continue;
				FileChannel srcChannel = new FileInputStream(files[i]).getChannel();
				// Opening the output stream empties any existing file of that name before the
				// copy.
				FileChannel dstChannel = new FileOutputStream(new File(dstDir, files[i].getName())).getChannel();
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
				srcChannel.close();
				dstChannel.close();
			}
		} catch (IOException ex) {
			System.out.println("ERROR: Could not copy calibration files");
		}
	}

	// fixes a text field's size by setting its minimum, preferred, maximum and current size
	public void setPreferredSizeTxt(int nWidth, int nHeight, JTextField panel) {
		// Only the size object's type is reused; both of its dimensions are replaced.
		Dimension gd = panel.getMinimumSize();
		gd.width = nWidth;
		gd.height = nHeight;
		panel.setMinimumSize(gd);
		panel.setPreferredSize(gd);
		panel.setMaximumSize(gd);
		panel.setSize(gd);
	}

	/**
	 * Stores the calibration path in CSetup and in the INI data. The file itself is written by the
	 * caller.
	 */
	@Override
	public void OnOK() {
		System.out.println("PageCommon - OnOK)");
		String strPath = m_inpCalibPath.getText().trim();
		// CSetup and the INI data get the same trimmed path, so both stay in step.
		m_setup.setCalibFilePath(strPath);
		m_reader.setParameter("ETHERNET_DIXI2", "CalibFileUrl", strPath);
	}

	/**
	 * Shows the page on its own with a fresh CSetup, for trying out the layout.
	 */
	public static void main(String[] args) {
		UITools.setSystemLookAndFeel();
		JFrame frame = new JFrame("'Common' Page Unit Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		CSetup setup = new CSetup();
		CPageCommon page = new CPageCommon(setup);
		frame.setContentPane(page);
		frame.pack();
		frame.setVisible(true);
	}
}
