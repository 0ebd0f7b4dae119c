/*
 * Shows a modal dialog for editing TWAIN import settings, either the general defaults or those of
 * one TWAIN source picked from a combo box. The source list comes from a separate loader JVM,
 * which writes source names to a temp file, and is merged with sources from the database.
 * Selecting an entry fires a listener that reloads the form from stored settings, with per-source
 * values falling back to the general ones. OK writes back only values that differ from what is
 * stored. Per-source settings sit at offsets 0 to 19 from the source's key, and the save and
 * remove paths both use that range.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxClientTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

import pelvanex.TwainSource;

/**
 * Controls are created in the constructor and kept in fields because the panel builders, the
 * selection listener and both save paths read them later.
 */
public class TwainSettingsDlg extends RxDialog
{
	/**
	 * Parent for the folder chooser and for the error message shown when listing sources fails.
	 */
	private Frame m_MainFrame;
	/**
	 * Parent for the error message shown when writing a setting fails.
	 */
	private Frame m_Owner;

	private JPanel m_DirectoryPanel;
	private JPanel m_QuickLaunchPanel;
	private JPanel m_SourceSettingPanel;

	private JButton m_ShowToolBarIconDialog;
	private JButton m_RemoveSetting;

	private JCheckBox m_AutoImport;
	private JCheckBox m_WaitForClose;
	private JCheckBox m_PreferMemoryXfer;
	private JCheckBox m_ShowLaunchDialog;
	private JCheckBox m_ShowImportDialog;
	private JCheckBox m_ShowInToolBar;
	private JCheckBox m_UseStudy;

	private JComboBox m_DefaultOrientation;
	private JComboBox m_DefaultType;
	private JComboBox m_TwainSource;

	/**
	 * Starts with the TWAIN source icon; setDefaultValues and refreshValues replace it with the
	 * stored or default quick-launch icon.
	 */
	private JLabel m_ToolbarIcon = new JLabel(ResImg.loadIcon("icon_twain_source.png"));

	private JTextField m_ErrorDir, m_InputDir, m_ToolBarToolTip;
	private RxTextField m_ToolBarText;

	/**
	 * Width 300 and the preferred height of a 256-column text field; used to fix text field sizes
	 * and to match button heights to the fields.
	 */
	private Dimension m_DefaultSize = new Dimension(300, new JTextField(256).getPreferredSize().height);
	/**
	 * Set only by the per-source save; onOK reads it to decide whether to show the restart notice.
	 */
	private boolean m_UpdateNeedsRestart;

	/**
	 * Result of the icon chooser. Element 0 is shown at once, and all three elements are saved
	 * only when the array has exactly three entries.
	 */
	private String[] m_RxIcon;

	private CLocalSettings m_CLocalSettings;
	private Device m_ClientWS;
	private IBaseProxy m_BaseProxy;

	public TwainSettingsDlg(Frame mainFrame, Frame owner, Component c, IBaseProxy baseProxy, CLocalSettings localSettings, Device device)
	{
		super(owner, ResImg.L_TWAIN_SETTINGS, true, true);
		// Image types are stored as the selected index, so this order must match stored values;
		// the default index 2 selects RxText.L_INTRAORAL.
		String[] strings = new String[] { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
		// Orientation is likewise stored as an index into this array; the default index 3 selects
		// the fourth entry.
		String[] chars = new String[] { "\u21E7", "\u21E6", "\u21E9", "\u21E8", };
		AbstractAction ia = iconBrowserAction();

		m_CLocalSettings = localSettings;
		m_ClientWS = device;
		m_BaseProxy = baseProxy;
		m_Owner = owner;
		m_MainFrame = mainFrame;

		// getSources starts the loader process and waits for it, so the constructor blocks until
		// the source list is known.
		m_TwainSource = new JComboBox(getSources());
		m_TwainSource.setMaximumSize(m_DefaultSize);
		// The default-source string at index 0 is selected first; the listener is attached only
		// afterwards, so no item event fires before m_RemoveSetting and the panels exist.
		m_TwainSource.insertItemAt(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME, 0);
		m_TwainSource.setSelectedIndex(0);
		m_TwainSource.addItemListener(sourceListener());
		m_ShowInToolBar = new JCheckBox(ResImg.L_TWAIN_SHOW_QUICKLAUNCH);
		m_ShowInToolBar.setEnabled(false);
		m_UseStudy = new JCheckBox(ResImg.L_TWAIN_USE_STUDY);
		m_UseStudy.setEnabled(true);
		m_ToolBarText = new RxTextField(15);
		setTextFieldSize(m_ToolBarText);
		m_ToolBarText.setEnabled(false);
		m_ToolBarToolTip = new JTextField(256);
		setTextFieldSize(m_ToolBarToolTip);
		m_ToolBarToolTip.setEnabled(false);
		m_ShowToolBarIconDialog = new JButton(ia);
		m_ShowToolBarIconDialog.setEnabled(false);
		m_AutoImport = new JCheckBox(ResImg.L_TWAIN_AUTO_IMPORT);
		m_WaitForClose = new JCheckBox(ResImg.L_TWAIN_WAIT_FOR_CLOSE);
		m_PreferMemoryXfer = new JCheckBox(ResImg.L_TWAIN_PREFER_MEMXFER);
		m_ShowLaunchDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_LAUNCH_DIALOG);
		m_ShowImportDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_IMPORT_DIALOG);
		m_DefaultType = new JComboBox(strings);
		m_DefaultOrientation = new JComboBox(chars);
		m_DefaultOrientation.setFont(new Font("Sans Serif", Font.PLAIN, m_DefaultOrientation.getFont().getSize()));
		m_InputDir = new JTextField(256);
		setTextFieldSize(m_InputDir);
		m_ErrorDir = new JTextField(256);
		setTextFieldSize(m_ErrorDir);

		// The panels must exist before createGUI, which adds them to the content pane and retitles
		// their borders.
		sourceQuickLaunchPanel();
		sourceSettingPanel();
		sourceDirectoryPanel();
		createGUI(owner, c);
	}

	/**
	 * Setting all four sizes to the same value keeps the layout from stretching or shrinking the
	 * field.
	 */
	private void setTextFieldSize(JTextField compo)
	{
		compo.setSize(m_DefaultSize);
		compo.setMinimumSize(m_DefaultSize);
		compo.setPreferredSize(m_DefaultSize);
		compo.setMaximumSize(m_DefaultSize);
	}

	/**
	 * Builds the command line for a separate JVM that runs the TWAIN loader. It uses the 32-bit
	 * Java command when RxClientTools supplies one and plain "java" otherwise. The final argument
	 * chooses between listing source names and opening source selection. The classpath is quoted
	 * and joined to TwainLoader.jar with ';'.
	 */
	private static LinkedList<String> getSourcenamesCommand(boolean getSources)
	{
		LinkedList<String> cmd = new LinkedList<String>();
		String classPath = System.getProperty("java.class.path");
		String java32bitCmd = RxClientTools.get32bitJavaCmd();
		if (java32bitCmd == null)
			java32bitCmd = "java";
		cmd.add(java32bitCmd);
		cmd.add("-Xss10m");
		cmd.add("-Xmx300m");
		cmd.add("-classpath");
		cmd.add("\"" + classPath + ";TwainLoader.jar\"");
		cmd.add("renvitec.ui.twainloader.TwainLoader");
		if (getSources)
			cmd.add("getsourcenames=true");
		else
			cmd.add("selectSource=true");
		return cmd;
	}

	/**
	 * Parses only the first line: entries are split on ';' and fields on ','. Entries with fewer
	 * than three fields are skipped and extra fields are ignored, so "A,B,C;D,E" yields one
	 * source. The file is deleted after reading so a later call never sees the same list.
	 */
	private static HashSet<TwainSource> readTwainSourcesFromFile(File twainSourcesText) throws FileNotFoundException, IOException
	{
		HashSet<TwainSource> twainSources = new HashSet<TwainSource>();
		FileReader fileReader = new FileReader(twainSourcesText);
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		String firstLine = bufferedReader.readLine();
		String[] sourceStrings = firstLine.split(";");
		for (String modelInfo : sourceStrings)
		{
			String[] args = modelInfo.split(",");
			if (args.length >= 3)
				twainSources.add(new TwainSource(args[0], args[1], args[2]));
		}
		try
		{
			bufferedReader.close();
			fileReader.close();
		} catch (Exception e)
		{}
		twainSourcesText.delete();
		return twainSources;
	}

	/**
	 * Runs the loader with selectSource=true and waits for the child process to exit before the
	 * action returns; failures are only logged.
	 */
	private static AbstractAction selectSourceAction()
	{
		return new AbstractAction(ResImg.L_TWAIN_SELECT_SOURCE)
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					Process process = new ProcessBuilder(getSourcenamesCommand(false)).start();
					process.waitFor();
					System.out.println("XRayModule:setSettings: TwainSettings process ended");
				} catch (Exception e)
				{
					RxLogWriter.writeLogMsg("Failed to select Twain source", e);
				}
			}
		};
	}

	/**
	 * Both folder actions pass the field's current text to selectFolder, so cancelling the chooser
	 * leaves the field unchanged.
	 */
	private AbstractAction chooseErrorAction()
	{
		return new AbstractAction("...")
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				String newErrorDir = selectFolder(m_ErrorDir.getText(), ResImg.L_TWAIN_SELECT_ERROR_DIR);
				m_ErrorDir.setText(newErrorDir);
			}
		};
	}

	private AbstractAction chooseInputAction()
	{
		return new AbstractAction("...")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String newInputDir = selectFolder(m_InputDir.getText(), ResImg.L_TWAIN_SELECT_INPUT_DIR);
				m_InputDir.setText(newInputDir);
			}
		};
	}

	/**
	 * Marks every stored setting of the selected source as status 3 and then closes the dialog
	 * without saving the other fields. Offsets 0 to 19 cover every key written by
	 * updateSettings(TwainSource), from key+0 up to key+19. Each existing setting is sent through
	 * the proxy and then through updateSetting. A failure on one key is logged and the loop goes
	 * on.
	 */
	private AbstractAction removeSettingAction()
	{
		return new AbstractAction(ResImg.L_TWAIN_REMOVE_SETTINGS)
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Nothing to remove when the default-source string is selected.
				if (!(m_TwainSource.getSelectedItem() instanceof TwainSource))
					return;
				int key = ((TwainSource) m_TwainSource.getSelectedItem()).getSourceIdKey();
				for (int i = 0; i < 20; i++)
				{
					LocalSetting setting = new LocalSetting();
					LocalSetting remSetting = CLocalSettings.getSetting(key + i);
					if (remSetting != null)
					{
						setting.setStatus(3);
						setting.setSKey(remSetting.getSKey());
						try
						{
							m_BaseProxy.updateLocalSetting(remSetting, setting);
						} catch (Exception e)
						{
							RxLogWriter.writeLogMsg("Failed to set source settings deleted. Skey " + remSetting.getSKey(), e);
						}
						updateSetting(key + i, setting);
					}
				}
				dispose();
			}
		};
	}

	/**
	 * Stacks the source combo and the three setting panels with 8-pixel gaps, then fills the form
	 * with the general defaults before pack so the packed size fits the filled form.
	 */
	private void createGUI(Frame mainFrame, Component c)
	{
		Container contentPane = getContentPane();
		JPanel sourceNamePanel = PanelFactory.createEmptyPanel(2);
		JComponent[] panels = new JComponent[] { sourceNamePanel, m_QuickLaunchPanel, m_SourceSettingPanel, m_DirectoryPanel };
		JButton[] customButtons = getRemoveSettingButton();
		sourceNamePanel.add(m_TwainSource);
		sourceNamePanel.setBorder(BorderFactory.createEmptyBorder());
		LayoutTools.makeSameSize(panels, (short) 1);
		contentPane.add(sourceNamePanel);
		contentPane.add(Box.createVerticalStrut(8));
		contentPane.add(m_QuickLaunchPanel);
		contentPane.add(Box.createVerticalStrut(8));
		contentPane.add(m_SourceSettingPanel);
		contentPane.add(Box.createVerticalStrut(8));
		contentPane.add(m_DirectoryPanel);
		addCustomButtonsPanel(customButtons);
		updateBorderTitles(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME);
		setDefaultValues();
		pack();

		if (c != null)
			setLocationRelativeTo(c);
		else
			setLocationRelativeTo(mainFrame);
		setLocationRelativeTo(mainFrame);
	}

	/**
	 * The remove button starts disabled; the selection listener enables it only while a real
	 * source is selected.
	 */
	private JButton[] getRemoveSettingButton()
	{
		JButton[] cReturn = new JButton[1];
		AbstractAction remSetting = removeSettingAction();
		m_RemoveSetting = new JButton(remSetting);
		m_RemoveSetting.setToolTipText(ResImg.L_TWAIN_REMOVE_SETTINGS_TOOLTIP);
		m_RemoveSetting.setEnabled(false);
		cReturn[0] = m_RemoveSetting;
		return cReturn;
	}

	/**
	 * Returns the help page id for this dialog.
	 * 
	 * @return the help page id for this dialog
	 */
	@Override
	protected int getHelpCode()
	{
		return 412;
	}

	/**
	 * Deletes any old temp file first so only output from this run is read. The loader runs as a
	 * child JVM; after it exits, bytes available on its output and error streams are read. Names
	 * from the temp file are then merged with database sources in a HashSet, so duplicates
	 * collapse by TwainSource equality. On any Throwable the error is logged and shown, and
	 * whatever was collected so far is returned.
	 */
	private TwainSource[] getSources()
	{
		Process process = null;
		HashSet<TwainSource> twainSources = new HashSet<TwainSource>();
		try
		{
			String tempdir = System.getProperty("java.io.tmpdir");
			File twainSourcesText = new File(tempdir + "twainsources.txt");
			twainSourcesText.delete();
			process = new ProcessBuilder(getSourcenamesCommand(true)).start();

			process.waitFor();
			int subp;
			subp = process.getInputStream().available();
			if (subp > 0)
			{
				byte[] b = new byte[subp];
				process.getInputStream().read(b);
			}
			subp = process.getErrorStream().available();
			if (subp > 0)
			{
				byte[] b = new byte[subp];
				process.getErrorStream().read(b);
			}
			// A missing or empty file still lets the database sources through.
			if (twainSourcesText.exists() && twainSourcesText.length() > 0)
				twainSources.addAll(readTwainSourcesFromFile(twainSourcesText));
			else
				System.out.println("TwainSettingsDlg: No TWAIN sources found");
			twainSources.addAll(TwainSource.getTwainSourcesFromDb());
		} catch (Throwable e)
		{
			RxLogWriter.writeLogMsg("TWAIN/Failed to get source info", e);
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
		}
		return twainSources.toArray(new TwainSource[] {});
	}

	/**
	 * Saves to the selected source's keys or, for the default entry, to the general keys, then
	 * closes. Only the per-source save can set m_UpdateNeedsRestart, so saving general defaults
	 * never shows the restart notice.
	 */
	@Override
	public void onOK()
	{
		if (m_TwainSource.getSelectedItem() instanceof TwainSource)
			updateSettings((TwainSource) m_TwainSource.getSelectedItem());
		else
			updateSettings();
		this.dispose();
		if (m_UpdateNeedsRestart)
			JOptionPane.showMessageDialog(this, AdmText.L_SETTINGS_SAVED + "\n" + AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
	}

	/**
	 * Used for the default-source entry: general values plus titles carrying that name.
	 */
	private void refreshValues(String sourceName)
	{
		updateBorderTitles(sourceName);
		setDefaultValues();
	}

	/**
	 * Loads a source's values, where each source key falls back to its matching general key and
	 * then to a literal. For example, input dir reads key+2, else general key 81, else "". Offsets
	 * 13 and 19 and the quick-launch text, tooltip and icon have no general fallback.
	 */
	private void refreshValues(TwainSource twainSource)
	{
		if (twainSource == null)
		{
			setDefaultValues();
			updateBorderTitles(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME);
		} else
		{
			// Source specific values fall back to the general TWAIN defaults.
			updateBorderTitles(twainSource.getProductName());
			String defaultInputDir = CLocalSettings.getStringVal(81, "");
			m_InputDir.setText(twainSource.getStringSetting(2, defaultInputDir));
			defaultInputDir = CLocalSettings.getStringVal(82, "");
			m_ErrorDir.setText(twainSource.getStringSetting(3, defaultInputDir));
			m_ToolBarText.setText(twainSource.getStringSetting(14, ""));
			m_ToolBarToolTip.setText(twainSource.getStringSetting(15, ""));
			int defaultAutoImport = CLocalSettings.getIntVal(80, 0);
			m_AutoImport.setSelected(twainSource.getIntSetting(1, defaultAutoImport) == 1);
			defaultAutoImport = CLocalSettings.getIntVal(83, 0);
			m_WaitForClose.setSelected(twainSource.getIntSetting(4, defaultAutoImport) == 1);
			defaultAutoImport = CLocalSettings.getIntVal(84, 0);
			m_PreferMemoryXfer.setSelected(twainSource.getIntSetting(5, defaultAutoImport) == 1);
			defaultAutoImport = CLocalSettings.getIntVal(85, 1);
			m_ShowLaunchDialog.setSelected(twainSource.getIntSetting(6, defaultAutoImport) == 1);
			defaultAutoImport = CLocalSettings.getIntVal(86, 1);
			m_ShowImportDialog.setSelected(twainSource.getIntSetting(7, defaultAutoImport) == 1);
			defaultAutoImport = CLocalSettings.getIntVal(87, 2);
			m_DefaultType.setSelectedIndex(twainSource.getIntSetting(8, defaultAutoImport));
			defaultAutoImport = CLocalSettings.getIntVal(88, 3);
			m_DefaultOrientation.setSelectedIndex(twainSource.getIntSetting(9, defaultAutoImport));
			m_ShowInToolBar.setSelected(twainSource.getIntSetting(13, 0) == 1);
			m_UseStudy.setSelected(twainSource.getIntSetting(19, 0) == 1);
			m_ToolbarIcon.setIcon(ResImg.loadIcon(twainSource.getStringSetting(16, "icon_twain.png")));
		}
	}

	/**
	 * Prefixes each panel title with the source name. The quick-launch title omits the prefix for
	 * the default entry, so it shows only ResImg.L_TWAIN_SOURCE_QUICK_LAUNCH there.
	 */
	private void updateBorderTitles(String sourceName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(sourceName);
		sb.append(" ");
		sb.append(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS);
		m_DirectoryPanel.setBorder(BorderFactory.createTitledBorder(sb.toString()));
		sb = new StringBuilder();
		sb.append(sourceName);
		sb.append(" ");
		sb.append(ResImg.L_TWAIN_SOURCE_SETTINGS);
		m_SourceSettingPanel.setBorder(BorderFactory.createTitledBorder(sb.toString()));
		sb = new StringBuilder();
		if (!sourceName.equals(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME))
		{
			sb.append(sourceName);
			sb.append(" ");
		}
		sb.append(ResImg.L_TWAIN_SOURCE_QUICK_LAUNCH);
		m_QuickLaunchPanel.setBorder(BorderFactory.createTitledBorder(sb.toString()));
	}

	/**
	 * Reads general keys 80 to 89 with literal defaults and clears the quick-launch fields, which
	 * have no general values.
	 */
	private void setDefaultValues()
	{
		String defaultInputDir = CLocalSettings.getStringVal(81, "");
		m_InputDir.setText(defaultInputDir);
		defaultInputDir = CLocalSettings.getStringVal(82, "");
		m_ErrorDir.setText(defaultInputDir);
		int defaultAutoImport = CLocalSettings.getIntVal(80, 0);
		m_AutoImport.setSelected(defaultAutoImport == 1);
		defaultAutoImport = CLocalSettings.getIntVal(83, 0);
		m_WaitForClose.setSelected(defaultAutoImport == 1);
		defaultAutoImport = CLocalSettings.getIntVal(84, 0);
		m_PreferMemoryXfer.setSelected(defaultAutoImport == 1);
		defaultAutoImport = CLocalSettings.getIntVal(85, 1);
		m_ShowLaunchDialog.setSelected(defaultAutoImport == 1);
		defaultAutoImport = CLocalSettings.getIntVal(86, 1);
		m_ShowImportDialog.setSelected(defaultAutoImport == 1);
		defaultAutoImport = CLocalSettings.getIntVal(87, 2);
		m_DefaultType.setSelectedIndex(defaultAutoImport);
		defaultAutoImport = CLocalSettings.getIntVal(88, 3);
		m_DefaultOrientation.setSelectedIndex(defaultAutoImport);
		defaultAutoImport = CLocalSettings.getIntVal(89, 0);
		m_UseStudy.setSelected(defaultAutoImport == 1);
		m_ShowInToolBar.setSelected(false);
		m_ToolBarText.setText("");
		m_ToolBarToolTip.setText("");
		m_ToolbarIcon.setIcon(ResImg.loadIcon("icon_twain.png"));
	}

	/**
	 * Returns currentFolder unchanged when the chooser returns null. Otherwise it uses the first
	 * selected file, or that file's parent when it is not an existing directory.
	 */
	private String selectFolder(String currentFolder, String browseTitle)
	{
		File[] selectedFiles = UITools.openFileChooser(m_MainFrame, null, (currentFolder != null && currentFolder.length() > 0) ? new File(currentFolder) : null, browseTitle, RxText.L_OK, false, false, false, true, true);
		if (selectedFiles != null)
		{
			File selectedFile = selectedFiles[0];
			if (!selectedFile.exists() || !selectedFile.isDirectory())
				selectedFile = selectedFile.getParentFile();
			currentFolder = selectedFile.getAbsolutePath();
		}
		return currentFolder;
	}

	/**
	 * Each directory field is paired with a "..." chooser button in its own row, and the button is
	 * given the field's height.
	 */
	private void sourceDirectoryPanel()
	{
		JPanel p1 = PanelFactory.createEmptyPanel(0);
		JPanel p2 = PanelFactory.createEmptyPanel(0);
		JComponent[] fields = new JComponent[] { p1, p2 };
		String[] labels = new String[] { ResImg.L_TWAIN_INPUT_DIR, ResImg.L_TWAIN_ERROR_DIR };
		AbstractAction c1 = chooseInputAction();
		AbstractAction c2 = chooseErrorAction();
		JButton ib = new JButton(c1);
		JButton eb = new JButton(c2);
		p1.add(m_InputDir);
		p1.add(ib);
		ib.setPreferredSize(new Dimension(ib.getPreferredSize().width, m_DefaultSize.height));
		p2.add(m_ErrorDir);
		p2.add(eb);
		eb.setPreferredSize(new Dimension(eb.getPreferredSize().width, m_DefaultSize.height));
		JPanel dirPanel = PanelFactory.createInputPanel(labels, fields, null);
		m_DirectoryPanel = PanelFactory.createEmptyPanel(1);
		m_DirectoryPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS));
		LayoutTools.setComponentSize(dirPanel, 380, dirPanel.getPreferredSize().height);
		m_DirectoryPanel.add(dirPanel);
		m_DirectoryPanel.add(m_AutoImport);
	}

	/**
	 * Reacts only to SELECTED events. A TwainSource loads that source's values, and the default
	 * String loads general values. The quick-launch controls and the remove button are enabled
	 * only for a real source, since quick-launch data is stored per source.
	 */
	private ItemListener sourceListener()
	{

		return new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (e == null || (e.getStateChange() != ItemEvent.SELECTED) || (e.getItem() == null))
					return;
				TwainSource twainSource = null;
				if (e.getItem() instanceof TwainSource)
				{
					twainSource = (TwainSource) e.getItem();
					refreshValues(twainSource);
				} else if (e.getItem() instanceof String)
					refreshValues((String) e.getItem());
				m_ToolBarText.setEnabled(twainSource != null);
				m_ToolBarToolTip.setEnabled(twainSource != null);
				m_ShowInToolBar.setEnabled(twainSource != null);
				m_ShowToolBarIconDialog.setEnabled(twainSource != null);
				m_RemoveSetting.setEnabled(twainSource != null);
			}
		};
	}

	/**
	 * Groups the transfer options, the default type and orientation combos, and the button that
	 * opens source selection in the loader.
	 */
	private void sourceSettingPanel()
	{
		JPanel p1 = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + RxText.L_IMAGE_TYPE, m_DefaultType);
		JPanel p2 = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + ResBase.L_ORIENTATION, m_DefaultOrientation);
		AbstractAction selectSource = selectSourceAction();
		JButton selectSourceButton = new JButton(selectSource);
		m_SourceSettingPanel = PanelFactory.createEmptyPanel(1);
		m_SourceSettingPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SOURCE_SETTINGS));
		m_SourceSettingPanel.add(m_WaitForClose);
		m_SourceSettingPanel.add(m_PreferMemoryXfer);
		m_SourceSettingPanel.add(m_ShowLaunchDialog);
		m_SourceSettingPanel.add(m_ShowImportDialog);
		m_SourceSettingPanel.add(m_UseStudy);
		m_SourceSettingPanel.add(p1);
		m_SourceSettingPanel.add(p2);
		m_SourceSettingPanel.add(selectSourceButton);
		selectSourceButton.setPreferredSize(new Dimension(selectSourceButton.getPreferredSize().width, m_DefaultSize.height));
	}

	/**
	 * The quick-launch panel holds the show-in-toolbar box, text, tooltip and icon rows;
	 * constructor code keeps these disabled until a source is selected.
	 */
	private void sourceQuickLaunchPanel()
	{
		JPanel p1 = PanelFactory.createEmptyPanel(0);
		JPanel p2 = PanelFactory.createEmptyPanel(0);
		JPanel p3 = PanelFactory.createEmptyPanel(2);
		p3.add(m_ToolbarIcon);
		p3.add(Box.createHorizontalStrut(20));
		p3.add(m_ShowToolBarIconDialog);
		JComponent[] fields = new JComponent[] { p1, p2, p3 };
		String[] labels = new String[] { ResImg.L_TWAIN_QUICKLAUNCH_TEXT, ResImg.L_TWAIN_QUICKLAUNCH_TOOLTIP, ResImg.L_TWAIN_QUICKLAUNCH_ICON };
		p1.add(m_ToolBarText);
		p2.add(m_ToolBarToolTip);
		JPanel qlPanel = PanelFactory.createInputPanel(labels, fields, null);
		m_QuickLaunchPanel = PanelFactory.createEmptyPanel(1);
		m_QuickLaunchPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SELECT_QUICK_LAUNCH_ICON));
		LayoutTools.setComponentSize(qlPanel, 380, qlPanel.getPreferredSize().height);

		m_QuickLaunchPanel.add(Box.createVerticalStrut(4));
		m_QuickLaunchPanel.add(m_ShowInToolBar);
		m_QuickLaunchPanel.add(qlPanel);
	}

	/**
	 * Stores the chooser result even when empty, but changes the shown icon only for a non-empty
	 * result.
	 */
	private AbstractAction iconBrowserAction()
	{
		return new AbstractAction(ResImg.L_TWAIN_SELECT_QUICK_LAUNCH_ICON)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_RxIcon = selectIcon();
				if (m_RxIcon != null && m_RxIcon.length > 0)
					m_ToolbarIcon.setIcon(ResImg.loadIcon(m_RxIcon[0]));
			}
		};
	}

	/**
	 * Passes the selected source to the icon chooser when there is one; otherwise it passes only
	 * the toolbar text.
	 */
	protected String[] selectIcon()
	{
		Object selSource = m_TwainSource.getSelectedItem();
		RxIconChooserDlg dialog;
		if (selSource instanceof TwainSource)
			dialog = new RxIconChooserDlg(this, selSource.toString(), (TwainSource) selSource);
		else
			dialog = new RxIconChooserDlg(this, m_ToolBarText.getText());
		return dialog.getValue();
	}

	/**
	 * Writes only when the value differs from the stored one, with defaultValue standing in for an
	 * absent key, and reports whether it wrote. With default -1, a new source's unchecked box (0)
	 * differs and is written; with default 0 it is not.
	 */
	private boolean updateSetting(int key, int intValue, int defaultValue)
	{
		if (intValue != CLocalSettings.getIntVal(key, defaultValue))
		{
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(intValue);
			updateSetting(key, setting);
			return true;
		}
		return false;
	}

	/**
	 * Every write goes through DbTools with this workstation's device ID. A failure is shown to
	 * the user and not rethrown, so callers still report the value as changed.
	 */
	private void updateSetting(int key, LocalSetting setting)
	{
		try
		{
			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, key, m_ClientWS.getDeviceID(), setting);
		} catch (Throwable e)
		{
			JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * An absent key compares as null, so any non-null text is written the first time.
	 */
	private boolean updateSetting(int key, String stringValue)
	{
		if (!stringValue.equals(CLocalSettings.getStringVal(key, null)))
		{
			LocalSetting setting = new LocalSetting();
			setting.setStringValue(stringValue);
			updateSetting(key, setting);
			return true;
		}
		return false;
	}

	/**
	 * General keys use the same literal defaults as setDefaultValues, so untouched defaults are
	 * not written.
	 */
	private void updateSettings()
	{
		updateSetting(80, m_AutoImport.isSelected() ? 1 : 0, 0);
		updateSetting(81, m_InputDir.getText());
		updateSetting(82, m_ErrorDir.getText());
		updateSetting(83, m_WaitForClose.isSelected() ? 1 : 0, 0);
		updateSetting(84, m_PreferMemoryXfer.isSelected() ? 1 : 0, 0);
		updateSetting(85, m_ShowLaunchDialog.isSelected() ? 1 : 0, 1);
		updateSetting(86, m_ShowImportDialog.isSelected() ? 1 : 0, 1);
		updateSetting(87, m_DefaultType.getSelectedIndex(), 2);
		updateSetting(88, m_DefaultOrientation.getSelectedIndex(), 3);
		updateSetting(89, m_UseStudy.isSelected() ? 1 : 0, 0);
	}

	/**
	 * Offsets 0 and 10 to 12 store the source's identity (toString, product name, family,
	 * manufacturer) alongside the form values. Nothing is saved when the source has no key.
	 */
	private void updateSettings(TwainSource twainSource)
	{
		Integer key = twainSource.getSourceIdKey();
		if (key == null)
			return;
		// Source settings are stored at fixed offsets from the source's key.
		updateSetting(key, twainSource.toString());
		updateSetting(key + 1, m_AutoImport.isSelected() ? 1 : 0, -1);
		updateSetting(key + 2, m_InputDir.getText());
		updateSetting(key + 3, m_ErrorDir.getText());
		updateSetting(key + 4, m_WaitForClose.isSelected() ? 1 : 0, -1);
		updateSetting(key + 5, m_PreferMemoryXfer.isSelected() ? 1 : 0, -1);
		updateSetting(key + 6, m_ShowLaunchDialog.isSelected() ? 1 : 0, -1);
		updateSetting(key + 7, m_ShowImportDialog.isSelected() ? 1 : 0, -1);
		updateSetting(key + 8, m_DefaultType.getSelectedIndex(), -1);
		updateSetting(key + 9, m_DefaultOrientation.getSelectedIndex(), -1);
		updateSetting(key + 10, twainSource.getProductName());
		updateSetting(key + 11, twainSource.getProductFamily());
		updateSetting(key + 12, twainSource.getManufacturer());
		updateSetting(key + 13, m_ShowInToolBar.isSelected() ? 1 : 0, 0);
		// Offset 19 is written first so its result can count as a change of both text and tooltip.
		boolean useStudyChanged = updateSetting(key + 19, m_UseStudy.isSelected() ? 1 : 0, 0);
		// updateSetting sits left of || so it always runs; with the operands swapped,
		// short-circuiting would skip the write whenever useStudyChanged is true.
		boolean textChanged = updateSetting(key + 14, m_ToolBarText.getText()) || useStudyChanged;
		boolean toolTipOrIconChanged = updateSetting(key + 15, m_ToolBarToolTip.getText()) || useStudyChanged;
		// The icon keys 16 to 18 are written only after the chooser returned three values.
		if (m_RxIcon != null && m_RxIcon.length == 3)
		{
			toolTipOrIconChanged = updateSetting(key + 16, m_RxIcon[0]) || toolTipOrIconChanged;
			toolTipOrIconChanged = updateSetting(key + 17, m_RxIcon[1]) || toolTipOrIconChanged;
			toolTipOrIconChanged = updateSetting(key + 18, m_RxIcon[2]) || toolTipOrIconChanged;
		}
		// && binds tighter than ||, so a restart is needed when the text changed, or when the
		// toolbar box is checked and the tooltip or icon changed. For example, an icon change with
		// the box unchecked gives false.
		m_UpdateNeedsRestart = textChanged || m_ShowInToolBar.isSelected() && toolTipOrIconChanged;
	}
}
