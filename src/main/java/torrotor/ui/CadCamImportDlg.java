/*
 * Shows a dialog that imports a CAD/CAM case, given as a folder or a zip archive, into one target
 * patient through the imaging proxy. The user picks the source with a file chooser; a zip is
 * extracted into a temp folder, and a caseinfo.txt inside it may fill in the new-patient fields.
 * Three radio options (current, new or existing patient) are kept exclusive by
 * onChangeRadiobutton, and tryEnableImportButton enables Import only when the path is valid and
 * the chosen option has a patient object. On Import, importCadcamCase refuses a case name the
 * patient already has, runs the importer, removes the temp zip and any extracted folder, and
 * disposes the dialog. setVisibleAndReturnResultPatient then returns the patient the case went to,
 * or null.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;
import vallanix.res.ResourceLabels;
import vallanix.tools.CadCamImporter;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.zip4jWrapper;
import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Implements IPatientSelection so it can be handed to PatientSelectionDlg, but the chosen patient
 * is read back from that dialog's getSelectedPatient, and processPatientSelection does nothing.
 */
public class CadCamImportDlg extends RxDialog implements IPatientSelection
{
	protected Frame					m_Owner;
	protected ImgLoader				m_ImgLoader;
	protected CUser							m_CUser;
	/**
	 * Patient open when the dialog was built; when null, the import-to-current radio is disabled
	 * in tryPreSelectCurrentPat.
	 */
	protected CPatient						m_CurrentCPatient;
	/**
	 * Set only after onCreateNewPatient has inserted the patient on the server, so import targets
	 * this stored patient even if the name fields are edited afterwards.
	 */
	protected CPatient						m_NewCPatient;
	protected CPatient						m_SelectedCPatient;
	/**
	 * Set only once the importer has returned without an exception; stays null otherwise.
	 */
	protected CPatient						m_ImportedCPatient;
	protected MainImageFrame					m_ImageFrame;
	protected IRxApplication				m_App;
	protected IImagingProxy					m_ImagingProxy;
	protected IResourceProxy				m_ResourceProxy;
	private ICadCamServices					m_CadCamService;
	protected String						m_ClientAeTitle;
	protected int							m_ClientWsID;
	private RxTextField						m_CadCamDirFile;
	private CImage							m_caseCimage;
	/**
	 * The path the user chose and the text field shows: a folder, or the zip file itself.
	 */
	private File							m_CadcamCaseIdDir;
	/**
	 * The folder actually read by the import: the chosen folder, or the first top-level entry of
	 * the extraction folder for a zip; null when extraction failed.
	 */
	private File							m_importCadcamCaseIdDir;
	private JRadioButton					m_importToCurrPatRb;
	private JRadioButton					m_importToNewPatRb;
	private JRadioButton					m_importToSelectedRb;
	private RxTextField						m_currentPatientName;
	private RxTextField						m_patFirstName;
	private RxTextField						m_patLastName;
	private RxTextField						m_patientId;
	private RxTextField						m_selectedPatientName;
	private JButton							m_createPatientBtn;
	private JButton							m_browsePatientsButton;
	/**
	 * Values stored in m_SelectedPatMethod; onChangeRadiobutton switches on them, and any other
	 * value changes no radio button.
	 */
	static final int						NONE_SELECTED = 0, IMPORT_TO_CURRENT = 1, IMPORT_TO_NEW = 2, IMPORT_TO_SELECTED = 3;
	private int								m_SelectedPatMethod;
	private JPanel							m_createNewPatOuter;
	/**
	 * Grandparent of the import folder, and below its parent, both set only in onSelectCadCamDir
	 * and passed to the importer (the first by name only).
	 */
	private File							m_PatientNamePath;
	private File							m_BaseCasePath;
	/**
	 * Gate for the Import button; set by onSelectCadCamDir, setCadCamDirFile and the preset-case
	 * constructor.
	 */
	private boolean							m_pathSelectionValid = false;
	/**
	 * Saved before any change so a valid selection can undo the grey border that marks a rejected
	 * one.
	 */
	private Border							m_originalPathBorder;
	private JButton							m_browseButton;
	private static final String				UNZIP_FOLDER = "unzip"; //Subfolder of the temp dir that zipped cases are extracted to
	/**
	 * Both must be set for importCadcamCase to delete the extraction folder; the folder is
	 * recorded only when extraction did not throw.
	 */
	boolean									m_unzippedCaseDir = false;
	File									m_zipFileDirToDelete;
	
	/**
	 * Preset-case variant: currentCase must be non-null and is used as the import folder directly,
	 * without unzipping or the marker-file check, and the browse button is disabled so it cannot
	 * be changed.
	 */
	public CadCamImportDlg(
		Frame owner,
		ImgLoader imgLoader, 
		CUser user,
		CPatient currentCPatient,
		MainImageFrame imageFrame,
		IRxApplication app,
		IImagingProxy imagingProxy,
		IResourceProxy resourceProxy,
		IBaseProxy baseProxy,
		String clientAeTitle, 
		int clientWsID,
		File currentCase,
		CPatient selectedPat,
		String patientFirstName,
		String patientLastName,
		String patientId)
	{
		// Must run first: it builds every widget the lines below fill in.
		this(
			owner, 
			imgLoader, 
			user, 
			currentCPatient, 
			imageFrame, 
			app, 
			imagingProxy, 
			resourceProxy, 
			baseProxy, 
			clientAeTitle, 
			clientWsID);
		m_CadcamCaseIdDir = currentCase;
		m_importCadcamCaseIdDir = currentCase;
		m_CadCamDirFile.setText(m_CadcamCaseIdDir.getAbsolutePath());
		
		// A preset patient wins; the name and ID arguments are used only when selectedPat is null.
		if (null != selectedPat)
		{
			m_SelectedCPatient = selectedPat;
			String patientName = m_SelectedCPatient.getFirstName() + " " + m_SelectedCPatient.getLastName();
			m_selectedPatientName.setText(patientName);
			// setSelected works even on a radio that tryPreSelectCurrentPat disabled, so the
			// preset target replaces the current-patient preselection.
			onChangeRadiobutton(IMPORT_TO_SELECTED);
		}
		else
		{
			m_patFirstName.setText(patientFirstName);
			m_patLastName.setText(patientLastName);
			m_patientId.setText(patientId);
			// Import stays disabled here until the user presses Add patient, because m_NewCPatient
			// is still null.
			onChangeRadiobutton(IMPORT_TO_NEW);
		}
			
		m_browseButton.setEnabled(false);
		m_pathSelectionValid = true;
		tryEnableImportButton();
	}
	
	public CadCamImportDlg(
		Frame owner,
		ImgLoader imgLoader, 
		CUser user,
		CPatient currentCPatient,
		MainImageFrame imageFrame,
		IRxApplication app,
		IImagingProxy imagingProxy,
		IResourceProxy resourceProxy,
		IBaseProxy baseProxy,
		String clientAeTitle, 
		int clientWsID)
	{
		super(owner, ResImg3D.L_IMPORT_CADCAM_CASE, true, true);
		m_Owner = owner;
		m_ImgLoader = imgLoader;
		m_CUser = user;
		m_CurrentCPatient = currentCPatient;
		m_ImageFrame = imageFrame;
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_ResourceProxy = resourceProxy;
		m_ClientAeTitle = clientAeTitle;
		m_ClientWsID = clientWsID;
		// May be null; importCadcamCase checks it before adding the result to the case list.
		m_CadCamService = (ICadCamServices)m_App.getServiceProvider(ICadCamServices.class);
		
		//Initial folder for the file chooser
		m_CadcamCaseIdDir = new File("C:\\");
		
		m_unzippedCaseDir = false;
		
		// Widgets are built first because tryPreSelectCurrentPat and tryEnableImportButton read
		// the radios and m_ButtonOK.
		greateGUI();
		tryPreSelectCurrentPat();
		tryEnableImportButton();
	}
	
	private void greateGUI()
	{
		JPanel mainPanel = new JPanel(new BorderLayout());
		JPanel selectPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JPanel cadcamSelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cadcamSelPanel.setBorder(new TitledBorder(ResImg3D.L_SELECT_FOLDER_OR_ZIP));

		m_CadCamDirFile = new RxTextField(37);
		m_originalPathBorder = m_CadCamDirFile.getBorder();
		// Not editable, so the path can only come from the chooser, setCadCamDirFile or the preset
		// constructor.
		m_CadCamDirFile.setEditable(false);
		m_CadCamDirFile.setMaxLength(256);
		m_browseButton = new JButton(ResImg.L_BROWSE);
		m_browseButton.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelectCadCamDir();
			}
		});
		cadcamSelPanel.add(m_CadCamDirFile);
		cadcamSelPanel.add(Box.createHorizontalGlue());
		cadcamSelPanel.add(m_browseButton);
		selectPanel.add(cadcamSelPanel);
		
		JPanel patientMainRow = createPatientPanel();
		selectPanel.add(patientMainRow);

		mainPanel.add(selectPanel, BorderLayout.CENTER);
		add(mainPanel);
		
		// Called before the inherited OK and Cancel buttons are relabelled and wired below.
		addOkCancelPanel();
		
		m_ButtonOK.setText(ResImg.L_IMPORT);
		// Starts disabled; only tryEnableImportButton turns it on.
		m_ButtonOK.setEnabled(false);
		
		// Import runs through this listener; the overridden onOK at the end of the class is empty.
		m_ButtonOK.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent evt)
			{
				onButtonOkPress();
			}
		});
		
		// Cancel only disposes; an extracted temp folder is removed only by importCadcamCase.
		m_ButtonCancel.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent evt)
			{
				onButtonCancelPress();
			}
		});

		pack();
	}
	
	//Creates panel with selection components (for current, new and already existing pats)
	private JPanel createPatientPanel()
	{
		JPanel patPanelMain = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		patPanelMain.setBorder(new TitledBorder(ResImg3D.L_SELECT_OR_CREATE_PATIENT));
		
		//Add the current pat panel...
		JPanel currentPatRow = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel currentPatNamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The three radios share no ButtonGroup; exclusivity comes from onChangeRadiobutton
		// clearing the other two.
		m_importToCurrPatRb = new JRadioButton(ResImg3D.L_IMPORT_TO_CURRENT_PATIENT);
		m_importToCurrPatRb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onChangeRadiobutton(IMPORT_TO_CURRENT);
			}
		});
		m_importToCurrPatRb.setSelected(false);
		m_currentPatientName = new RxTextField(37);
		m_currentPatientName.setEditable(false);
		m_currentPatientName.setMaxLength(256);
		currentPatRow.add(m_importToCurrPatRb);
		currentPatNamePanel.add(m_currentPatientName);
		currentPatRow.add(currentPatNamePanel);
		patPanelMain.add(currentPatRow);
		
		//Add the new pat panel
		m_createNewPatOuter = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel newPatRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_importToNewPatRb = new JRadioButton(ResImg3D.L_CREATE_NEW_PATIENT);
		m_importToNewPatRb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onChangeRadiobutton(IMPORT_TO_NEW);
			}
		});
		m_importToNewPatRb.setSelected(false);
		
		// Same setting as read in newPatientOk and createNewPatient: value 1 chooses the
		// patient-ID label, check and setOtherID; any other value uses the external ID.
		int idIsPatSID = RxSettings.getGN(52, 0);
      
		JPanel patFNamePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel patFNameLabel = new JLabel(ResImg3D.L_FIRST_NAME);
		m_patFirstName = new RxTextField(10);
		m_patFirstName.setEditable(true);
		m_patFirstName.setMaxLength(256);
		patFNamePanel.add(patFNameLabel);
		patFNamePanel.add(m_patFirstName);
		
		JPanel patLNamePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel patLNameLabel = new JLabel(ResImg3D.L_LAST_NAME);
		m_patLastName = new RxTextField(10);
		m_patLastName.setEditable(true);
		m_patLastName.setMaxLength(256);
		patLNamePanel.add(patLNameLabel);
		patLNamePanel.add(m_patLastName);
		
		JPanel patidPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The combined label text is always replaced by one of the two branches below.
		JLabel patIdLabel = new JLabel(ResourceLabels.L_PatientID + " / " + ResourceLabels.L_ExternalID);
		if (idIsPatSID == 1)
		{
			patIdLabel.setText(ResourceLabels.L_PatientID);
		}
		else
		{
			patIdLabel.setText(ResourceLabels.L_ExternalID);
		}
			
		m_patientId = new RxTextField(10);
		m_patientId.setEditable(true);
		m_patientId.setMaxLength(256);
		patidPanel.add(patIdLabel);
		patidPanel.add(m_patientId);
		
		// Add patient inserts the patient on the server at once, before and independent of the
		// import.
		m_createPatientBtn = new JButton(ResImg.L_ADD_PATIENT);
		m_createPatientBtn.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCreateNewPatient();
			}
		});
		
		m_createNewPatOuter.add(m_importToNewPatRb);
		newPatRow.add(Box.createHorizontalGlue());
		newPatRow.add(patFNamePanel);
		newPatRow.add(Box.createHorizontalGlue());
		newPatRow.add(patLNamePanel);
		newPatRow.add(Box.createHorizontalGlue());
		newPatRow.add(patidPanel);
		newPatRow.add(Box.createHorizontalGlue());
		newPatRow.add(m_createPatientBtn);
		m_createNewPatOuter.add(newPatRow);
		patPanelMain.add(m_createNewPatOuter);
		
		JPanel selPatRow = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel selPatNamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_importToSelectedRb = new JRadioButton(ResImg3D.L_SELECT_EXISTING_PATIENT);
		m_importToSelectedRb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onChangeRadiobutton(IMPORT_TO_SELECTED);
			}
		});
		m_importToSelectedRb.setSelected(false);
		m_selectedPatientName = new RxTextField(37);
		m_selectedPatientName.setEditable(false);
		m_selectedPatientName.setMaxLength(256);

		m_browsePatientsButton = new JButton(RxText.L_SELECT);
		m_browsePatientsButton.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelectPatient();
			}
		});

		selPatRow.add(m_importToSelectedRb);
		selPatNamePanel.add(m_selectedPatientName);
		selPatNamePanel.add(Box.createHorizontalGlue());
		selPatNamePanel.add(m_browsePatientsButton);
		selPatRow.add(selPatNamePanel);
		patPanelMain.add(selPatRow);
		
		return patPanelMain;
	}
	
	/**
	 * Selects exactly the radio for the given method and enables only its panel (NONE disables all
	 * three), then re-evaluates Import so the button follows the choice.
	 */
	private void onChangeRadiobutton(int selectedMethod)
	{
		m_SelectedPatMethod = selectedMethod;
		
		switch(m_SelectedPatMethod)
		{
		case NONE_SELECTED:
			m_importToCurrPatRb.setSelected(false);
			setCurrentPatientPanelEnabled(false);
			m_importToNewPatRb.setSelected(false);
			setNewPatientPanelEnabled(false);
			m_importToSelectedRb.setSelected(false);
			setSelectedPatientPanelEnabled(false);
			break;
		case IMPORT_TO_CURRENT:
			m_importToCurrPatRb.setSelected(true);
			setCurrentPatientPanelEnabled(true);
			m_importToNewPatRb.setSelected(false);
			setNewPatientPanelEnabled(false);
			m_importToSelectedRb.setSelected(false);
			setSelectedPatientPanelEnabled(false);
			break;
		case IMPORT_TO_NEW:
			m_importToCurrPatRb.setSelected(false);
			setCurrentPatientPanelEnabled(false);
			m_importToNewPatRb.setSelected(true);
			setNewPatientPanelEnabled(true);
			m_importToSelectedRb.setSelected(false);
			setSelectedPatientPanelEnabled(false);
			break;
		case IMPORT_TO_SELECTED:
			m_importToCurrPatRb.setSelected(false);
			setCurrentPatientPanelEnabled(false);
			m_importToNewPatRb.setSelected(false);
			setNewPatientPanelEnabled(false);
			m_importToSelectedRb.setSelected(true);
			setSelectedPatientPanelEnabled(true);
			break;
		}
		
		tryEnableImportButton();
	}
	
	private void setCurrentPatientPanelEnabled(boolean enabled)
	{
		m_currentPatientName.setEnabled(enabled);
	}
	
	/**
	 * Disabling this panel also disables Add patient, so a new patient can only be created while
	 * that option is chosen.
	 */
	private void setNewPatientPanelEnabled(boolean enabled)
	{
		m_patFirstName.setEnabled(enabled);
		m_patLastName.setEnabled(enabled);
		m_patientId.setEnabled(enabled);
		m_createPatientBtn.setEnabled(enabled);
	}
	
	private void setSelectedPatientPanelEnabled(boolean enabled)
	{
		m_selectedPatientName.setEnabled(enabled);
		m_browsePatientsButton.setEnabled(enabled);
	}
	
	private void onButtonOkPress()
	{
		importCadcamCase();
	}
	
	private void onButtonCancelPress()
	{
		this.dispose();
	}
	
	@SuppressWarnings("static-access")
	private void onSelectCadCamDir()
	{
		// Sets the system look and feel before the chooser opens.
		UITools.setSystemLookAndFeel();
		// Chooser accepts zip files and, through FILES_AND_DIRECTORIES, folders too.
		RxFileFilter zipFileFilter = new RxFileFilter(new String[]{"zip"});
		// Chooser opens at the last chosen path, initially the C: drive root set in the
		// constructor.
		File currentFolder = this.m_CadcamCaseIdDir;
		File[] domFiles = UITools.openFileChooser(
			m_App.getMainFrame(),
			zipFileFilter,
			currentFolder,
			ResImg3D.L_SELECT_CADCAM_FOLDER,
			RxText.L_SELECT, 
			false, 
			true, 
			false,
			false, 
			true, 
			false, 
			JFileChooser.FILES_AND_DIRECTORIES, 
			null,
			true);
		
		// A cancelled chooser changes nothing; only the button state is re-evaluated.
		if (domFiles != null && domFiles.length > 0)
		{
			this.m_CadcamCaseIdDir = domFiles[0];
			
			// The suffix test is case-sensitive: a name ending in .ZIP takes the folder branch and
			// then fails the isDirectory test.
			if (m_CadcamCaseIdDir.getName().endsWith(".zip"))
			{
				// May return null, and may also fill in the new-patient fields and switch to that
				// option from caseinfo.txt.
				m_importCadcamCaseIdDir = unzipCaseContent(m_CadcamCaseIdDir);
				m_unzippedCaseDir = true;
			}
			else
			{
				m_importCadcamCaseIdDir = m_CadcamCaseIdDir;
				m_unzippedCaseDir = false;
			}
			
			// If unzipping failed or the result is not a folder, the selection is marked invalid.
			if (m_importCadcamCaseIdDir != null && m_importCadcamCaseIdDir.isDirectory())
			{
				System.out.println("Importing PlanCAD data from dir: " + m_importCadcamCaseIdDir.getAbsolutePath());
				m_importCadcamCaseIdDir.getName();
				
				// Example: for import folder A/B/C/D the parent is A/B/C, the patient-name path
				// A/B and the base path A; if a parent is missing the field keeps its value from
				// an earlier selection.
				File tempFile = m_importCadcamCaseIdDir.getParentFile();
				if (tempFile != null)
				{
					m_PatientNamePath = tempFile.getParentFile();
				}
				if (m_PatientNamePath != null)
				{
					m_BaseCasePath = m_PatientNamePath.getParentFile();
				}
				
				//Check for expected files/dirs in said dir 
				String invStr = "inventory.txt", perStr = "persistence.db", domFolderEnd="d4d";
				boolean foundOne = false;
				LinkedList<File> dirFiles = FileTools.findFilesFromFolder(m_importCadcamCaseIdDir, null, false);
				for (File dirFile : dirFiles)
				{
					String name = dirFile.getName();
					if (name.equalsIgnoreCase(invStr))
					{
						foundOne = true;
					}
					if (name.equalsIgnoreCase(perStr))
					{
						foundOne = true;
					}
					if (name.endsWith(domFolderEnd))
					{
						foundOne = true;
					}
				}
				if (foundOne)
				{
					// Shows the chosen path, which for a zip is the archive, not the extracted
					// folder.
					m_CadCamDirFile.setText(m_CadcamCaseIdDir.getAbsolutePath());
					m_pathSelectionValid = true;
					m_CadCamDirFile.setBorder(m_originalPathBorder);
				}
				else
				{
					m_pathSelectionValid = false;
					// Grey bevel border marks the rejected path until a valid selection restores
					// the saved border.
					Border newBorder = BorderFactory.createBevelBorder(0, Color.GRAY, Color.GRAY);
					m_CadCamDirFile.setBorder(newBorder);
					JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_FOLDER_NOT_EXPECTED, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
				}
				
			}
			else
			{
				// No message here; for a failed zip, unzipCaseContent has already shown one.
				m_pathSelectionValid = false;
			}
		}
		
		tryEnableImportButton();
	}
	
	/**
	 * The given path is always treated as a zip and unpacked, with no marker-file check, and it
	 * counts as valid unless unzipping returns null.
	 */
	public void setCadCamDirFile(String aCadcamCaseIdDir)
	{
		// The path is shown as given and used as the archive to extract.
		m_CadCamDirFile.setText(aCadcamCaseIdDir);
		// java.io.File normalizes separators, so the stored path uses the platform form.
		String curCase = new File(aCadcamCaseIdDir).getPath();
		m_CadcamCaseIdDir = new File(curCase);
		
		m_importCadcamCaseIdDir = unzipCaseContent(m_CadcamCaseIdDir);
		m_unzippedCaseDir = true;
		
		// Import's state is left as the last tryEnableImportButton call set it, and that call may
		// have run inside unzipCaseContent before this flag changed.
		m_pathSelectionValid = m_importCadcamCaseIdDir != null;
		m_CadCamDirFile.setBorder(m_originalPathBorder);
		m_browseButton.setEnabled(false);
	}
	
	/**
	 * Extracts sourceFile under the temp CadCamTemp/unzip folder and returns its first top-level
	 * entry, or null on any failure; a wait cursor is shown meanwhile and reset in finally.
	 */
	private File unzipCaseContent(File sourceFile)
	{
		File unzipDir = null;
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// Example: case01.zip gives case01, the name of the extraction subfolder.
			String baseName = getFilenameWithoutSuffix(sourceFile.getName());
			
			// Example: for case01.zip the target is getTempDir()+"CadCamTemp/unzip/case01/", the
			// temp prefix used exactly as returned.
			String zipOutPath = FileTools.getTempDir() + "CadCamTemp" + FileTools.getFileSeparator() + UNZIP_FOLDER + FileTools.getFileSeparator() + baseName + FileTools.getFileSeparator();
			
			ArrayList<String> zipFileNames = new ArrayList<String>();
			boolean zipExtracted = false;
			try
			{
				zip4jWrapper wrapper = new zip4jWrapper(sourceFile.getAbsolutePath(), false);
				zipFileNames = wrapper.getFileNamesInZIP();
				zipExtracted = wrapper.extractAllFiles(zipOutPath);
				m_zipFileDirToDelete = new File(zipOutPath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (zipExtracted && zipFileNames != null && zipFileNames.size() > 0)
			{
				//Set the inner DOM dir as the source dir
				File[] innerFiles = new File(zipOutPath).listFiles();
				if (innerFiles != null && innerFiles.length > 0)
				{
					unzipDir = innerFiles[0];
					
					//Read case info from .txt file
					for (String filePath : zipFileNames)
					{
						// Matches any entry whose path ends in caseinfo.txt in any case; each such
						// entry overwrites the fields again.
						if (filePath.toLowerCase().endsWith("caseinfo.txt"))
						{
							LinkedList<String> caseInfoLines = CadCamImporter.readLinesFromFile(new File(zipOutPath, filePath));
							// Only non-empty values replace what is already typed.
							String firstName = CadCamImporter.readValueFromLines(caseInfoLines, "first_name|");
							if (null != firstName && !firstName.isEmpty())
							{
								m_patFirstName.setText(firstName);
							}
							
							String lastName = CadCamImporter.readValueFromLines(caseInfoLines, "last_name|");
							if (null != lastName && !lastName.isEmpty())
							{
								m_patLastName.setText(lastName);
							}
							// Patient ID is built from the zip's last-modified time as date
							// string, underscore, time string in RxTimeTools format; lastModified
							// gives 0 if the file is gone.
							Calendar caseTime = Calendar.getInstance();
							caseTime.setTimeInMillis(Long.valueOf(sourceFile.lastModified()));
							String patIDStr = RxTimeTools.getDateString(caseTime) + "_" + RxTimeTools.getTimeString(caseTime);
							m_patientId.setText(patIDStr);
							// Switches to the new-patient option even when the current patient was
							// preselected.
							onChangeRadiobutton(IMPORT_TO_NEW);
						}
					}
				}
				
			}
			else if (!zipExtracted)
			{
				String cadFileName = sourceFile != null ? sourceFile.getName() : "";
				JOptionPane.showMessageDialog(m_Owner, "An error prevented opening the contents of file " + cadFileName + ". Please retry with another file.", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
		return unzipDir;
	}
	
	/**
	 * Cuts at the last dot only when it is not the first character: a.b.zip gives a.b, while .zip
	 * and a name with no dot are returned unchanged.
	 */
	private static String getFilenameWithoutSuffix(String fileName)
	{
		String newName = fileName;
		int idx = fileName.lastIndexOf(".");
		if (idx > 0)
		{
			newName = fileName.substring(0, idx);
		}
		return newName;
	}
	
	private void onSelectPatient()
	{
		PatientSelectionDlg dlg = new PatientSelectionDlg(m_Owner, m_ResourceProxy, this);
		// Only one patient can be picked.
		dlg.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dlg.setVisible(true);
		// A return value of IDOK is treated as confirmation. Any other value shows the "no patient
		// selected" notice and keeps any earlier selection.
		if (dlg.getReturnValue() == RxDialog.IDOK)
		{
			CPatient pat = dlg.getSelectedPatient();
			// IDOK with no patient returned keeps any earlier selection and shows no message.
			if (pat != null)
			{
				m_SelectedCPatient = pat;
				String patientName = m_SelectedCPatient.getFirstName() + " " + m_SelectedCPatient.getLastName();
				m_selectedPatientName.setText(patientName);
			}
		}
		else
		{
			System.out.println("No patient selected for cad/cam import");
			String dlgTitle = ResApp.T_CADCAM;
			JOptionPane.showMessageDialog(m_Owner, ResImg3D.L_NO_PATIENT_SELECTED, dlgTitle, JOptionPane.INFORMATION_MESSAGE);
		}
		
		tryEnableImportButton();
	}
	
	@Override
	public void processPatientSelection(LinkedList<CPatient> patients)
	{
	}
	
	/**
	 * Example: path valid and new-patient option chosen, but m_NewCPatient still null before Add
	 * patient succeeds, so Import stays disabled.
	 */
	private void tryEnableImportButton()
	{
		if (m_pathSelectionValid)
		{
			if (
				(m_CurrentCPatient != null && m_importToCurrPatRb.isSelected()) || 
				(m_NewCPatient != null && m_importToNewPatRb.isSelected()) || 
				(m_SelectedCPatient != null && m_importToSelectedRb.isSelected())
				)
			{
				m_ButtonOK.setEnabled(true);
			}
			else
			{
				m_ButtonOK.setEnabled(false);
			}
			
		}
		else
		{
			m_ButtonOK.setEnabled(false);
		}
		repaint();
	}
	
	/**
	 * Validates the fields, inserts the patient and keeps it as m_NewCPatient; on failure an
	 * earlier created patient stays.
	 */
	private void onCreateNewPatient()
	{
		if (newPatientOk())
		{
			String firstName = m_patFirstName.getText();
			String lastName = m_patLastName.getText();
			String patId = m_patientId.getText();
			
			CPatient newCPat = createNewPatient(m_Owner, m_ResourceProxy, firstName, lastName, patId);
			
			if (newCPat != null)
			{
				JOptionPane.showMessageDialog(m_Owner, ResImg3D.L_NEW_PATIENT_INSERTED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				m_NewCPatient = newCPat;
			}
			
			tryEnableImportButton();
		}
	}
	
	/**
	 * Reports only the first empty field, checked in the order ID, first name, last name;
	 * whitespace counts as filled because the test is for exactly empty text.
	 */
	private boolean newPatientOk()
	{
		String msg = null;

		if( m_patientId.getText().equals( "" ))
		{
			int idIsPatSID = RxSettings.getGN( 52, 0 );
            if (idIsPatSID == 1)
            {
            	msg = ResourceLabels.L_PatientID;
            }
            else
            {
            	msg = ResourceLabels.L_ExternalID;
            }
		}
		else if( m_patFirstName.getText().equals( "" ))
			msg = ResourceLabels.L_FirstName;
		else if( m_patLastName.getText().equals( "" ))
			msg = ResourceLabels.L_LastName;
       
        if( msg != null )
        {
            JOptionPane.showMessageDialog(this, msg, RxText.E_REQ_FIELD_MISSING, JOptionPane.INFORMATION_MESSAGE );
            return false;
        }
		
		return true;
	}
	
	/**
	 * Returns the server's stored patient, or null when a matching person exists (message shown)
	 * or the insert throws (trace printed only).
	 */
	public static CPatient createNewPatient(Frame owner, IResourceProxy resourceProxy, String firstName, String lastName, String patId)
	{
		CPatient newCPat = null;
		Person newPerson = new Person();
		boolean isInsertAllowed = false;
		int idIsPatSID = RxSettings.getGN( 52, 0 );
		
		Person newPat = new Person();
		newPat.setFirstName(firstName);
		newPat.setLastName(lastName);
		// ID goes to setOtherID or setExternalID by the same setting read at dialog build.
		if (idIsPatSID == 1)
		{
			newPat.setOtherID(patId);
		}
		else
		{
			newPat.setExternalID(patId);
		}
		isInsertAllowed = tryIsInsertPatientAllowed(resourceProxy, newPat);
		
		if (isInsertAllowed)
		{
			// The local object is replaced by what insertCPatient returns.
			newCPat = new CPatient(newPat, null);
			try
			{
				newCPat = resourceProxy.insertCPatient(newCPat);
			}
			catch (RemoteException e)
			{
				e.printStackTrace(System.out);
				newCPat = null;
			}
			catch (Exception e1)
			{
				e1.printStackTrace(System.out);
				newCPat = null;
			}
		}
		else
		{
			// Message shows last name before first name.
			String patName = lastName + " " + firstName;
			String errHeader = ResApp.T_CADCAM;
			String errMsg = ResImg3D.MSG_COULD_NOT_CREATE_PATIENT + " '" + patName + "'. " + ResImg3D.MSG_PATIENT_SAME_NAME_AND_ID + " (" + patId + ")";
			JOptionPane.showMessageDialog(owner, errMsg, errHeader, JOptionPane.ERROR_MESSAGE );
		}
		
		return newCPat;
	}
	
	/**
	 * Allows insertion only when the lookup returns null or an empty list; any exception yields
	 * false, which createNewPatient reports as a duplicate.
	 */
	private static boolean tryIsInsertPatientAllowed(IResourceProxy resourceProxy, Person newCPatient)
	{
		boolean isOK = false;
		LinkedList<?> result = null;
		try
		{
			result = resourceProxy.selectPerson(newCPatient);
			if (result == null || result.size() < 1)
			{
				isOK = true;
			}
		}
		catch( RemoteException ex )
		{
			ex.printStackTrace(System.out);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
		return isOK;
	}
	
	/**
	 * Imports the selected CAD/CAM case to the selected target patient.
	 */
	public void importCadcamCase()
	{
		// Needs a non-null import folder; Import is enabled only after a path was accepted, and
		// each accepting path sets it.
		String sourceDir = m_importCadcamCaseIdDir.getAbsolutePath();
		String caseName = m_importCadcamCaseIdDir.getName();
		int attType = 3;
		// Target is taken in order current, new, selected, from radio state rather than
		// m_SelectedPatMethod.
		boolean targetCurPat = m_importToCurrPatRb.isSelected();
		boolean targetNewPat = m_importToNewPatRb.isSelected();
		boolean targetSelPat = m_importToSelectedRb.isSelected();
		
		CPatient targetPatient = null; //Set the CPatient by selection (cur, new, sel)
		if (targetCurPat)
		{
			targetPatient = m_CurrentCPatient;
		}
		else if (targetNewPat)
		{
			targetPatient = m_NewCPatient;
		}
		else if (targetSelPat)
		{
			targetPatient = m_SelectedCPatient;
		}
		String zipPath = null;
		String basePath = null;
		// Stay null unless onSelectCadCamDir ran; for an extracted zip at
		// temp/CadCamTemp/unzip/case01/X they give base temp/CadCamTemp and patient-name path
		// unzip.
		if (m_BaseCasePath != null)
		{
			basePath = m_BaseCasePath.getAbsolutePath();
		}
		String patNamePath = null;
		if (m_PatientNamePath != null)
		{
			patNamePath = m_PatientNamePath.getName();
		}
		CImage resultImg = null;
		
		// getAbsolutePath and getName never return null, so this test turns on targetPatient.
		if (targetPatient != null && sourceDir != null && caseName != null)
		{
			// Returns before any work and leaves the dialog open, so another target can be chosen.
			if (checkForExistingScanIds(targetPatient, caseName))
			{		
				String errTitle = ResApp.T_CADCAM;
				JOptionPane.showMessageDialog(m_Owner, "<html>" + ResImg3D.MSG_PATIENT_HAS_SAME_CASE + ": '" + caseName + "'. <br />" + ResImg3D.MSG_CANNOT_IMPORT_WITH_SAME_ID + ".</html>", errTitle, JOptionPane.ERROR_MESSAGE );
				return;
			}
			try
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				Img3DModule img3DModule = ensure3DModuleInited(targetPatient);
				
				//Images created by the import, for the case list
				LinkedList<CImage> extraCases = new LinkedList<CImage>();
				
				//Create temp dir and zip
				String zipOutPath = FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp";
				File zipOut = new File(zipOutPath);
				if (!zipOut.isDirectory())
				{
					zipOut.mkdirs();
				}
				// Example: case case01 gives temp/CadCamTemp/case01.zip, removed after the import
				// below.
				zipPath = zipOutPath + FileTools.getFileSeparator() + caseName + ".zip";
				// 0 when the server time could not be read.
				long timeStamp = getServerTime();
				resultImg = CadCamImporter.importCadcamContents(
						img3DModule, m_App.getImagingProxy(), 
						m_caseCimage, 
						targetPatient, 
						extraCases, 
						sourceDir, 
						null, 
						basePath, 
						patNamePath, 
						caseName, 					
						zipPath, 
						attType, 
						null, 
						timeStamp, 
						true,
						true);
				
				// A failed list refresh is only logged and does not undo the import.
				try
				{
					((IImagingServices)img3DModule.m_App.getServiceProvider(IImagingServices.class)).refreshImageList(true);
					
				}
				catch (Exception ex1)
				{
					RxLogWriter.writeLogMsg("Exception on refreshing (2d) image list after attachment import: " + ex1.getMessage());
				}
				
				// Recorded only if the importer returned, so setVisibleAndReturnResultPatient
				// reports a completed import.
				m_ImportedCPatient = targetPatient;
				
				//If imported to the current patient, add the result to the case list
				if (targetCurPat && m_CadCamService != null && resultImg != null)
				{
					m_CadCamService.addToCaseList(resultImg, extraCases);
				}
				
				File zipFile = null;
				if (zipPath != null)
				{
					zipFile = new File(zipPath);
				}
				
				//Remove zipFile
				if (zipFile != null && zipFile.isFile())
				{
					if (!zipFile.delete())
					{
						RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + zipFile.getAbsolutePath());
					}
				}
				
				//Launch dialog here, for keeping control on when to clean up tempdir after import
				JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_CADCAM_FOLDER_IMPORTED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				
			}
			catch (Exception imgE)
			{
				imgE.printStackTrace(System.out);
			}
			finally
			{
				setCursor(Cursor.getDefaultCursor());
			}
			
			// Runs after success or failure, removing the extraction folder of a zip source.
			if (m_unzippedCaseDir && m_zipFileDirToDelete != null)
			{
				if (!FileTools.deleteAllFiles(m_zipFileDirToDelete))
				{
					System.out.println("Failed to delete temp data: " + m_zipFileDirToDelete);
				}
			}
			
			this.dispose();
		}
		else
		{
			String errTitle = ResApp.T_CADCAM;
			JOptionPane.showMessageDialog( m_Owner, ResImg3D.MSG_IMPORT_WAS_NOT_DONE, errTitle, JOptionPane.ERROR_MESSAGE );
		}
	}
	
	/**
	 * Check for image IDs in DB, matching the filename (without suffix) given in importDir. We expect the base (image) filename to be
	 * unique for the target patient.
	 */
	@SuppressWarnings({ "unchecked" })
	private boolean checkForExistingScanIds(CPatient targetPatient, String caseName)
	{
		boolean foundSameName = false;
		LinkedList<ImageInfo> tempList = new LinkedList<ImageInfo>();
		// Query is limited to the target patient's images of one fixed type and subtype.
		ImageInfo ii = new ImageInfo();
		ii.setPatientID(targetPatient.getPersonID());
		ii.setImageType(9);
		ii.setImageSubType(130);
		CImage cadcamCase = null;
		try
		{
			tempList = m_App.getImagingProxy().getImageInfos(ii);
			for (ImageInfo ii2 : tempList)
			{
				// Loads every matching image, one remote call each, to read its attributes.
				cadcamCase = m_App.getImagingProxy().getCImage(ii2, false, false);
				if (cadcamCase != null)
				{
					String origFileName = ""; //Base dicom filename
					String scanIdStr = "";
					// Two attributes are read by number: one is a path whose file name, minus its
					// last suffix, is compared, the other a string compared as is.
					ImageAttrib aaTemp = cadcamCase.getAttrib(623);
					ImageAttrib ida = cadcamCase.getAttrib(1103);
					if (ida != null)
					{
						scanIdStr = ida.getStringValue();
					}
					if (aaTemp != null)
					{
						String firstFileName = aaTemp.getStringValue();
						File imgFile = new File(firstFileName);
						String imgFileName = imgFile.getName();
						// A file name with no dot leaves origFileName empty, which never matches.
						int ext = imgFileName.lastIndexOf('.');
						if (ext >= 0)
						{
							origFileName = imgFileName.substring(0, ext);
						}
					}
					
					// Example: a stored path ending case01.dcm gives case01, which matches
					// caseName CASE01 because case is ignored.
					if (scanIdStr != null && !scanIdStr.isEmpty() && caseName.equalsIgnoreCase(scanIdStr))
					{
						foundSameName = true;
						break;
					}
					else if (origFileName != null && !origFileName.isEmpty() && caseName.equalsIgnoreCase(origFileName))
					{
						foundSameName = true;
						break;
					}
				}
			}
		}
		catch (RemoteException e)
		{
			// Lookup errors return false, so the import proceeds.
			e.printStackTrace(System.out);
		}
		catch (Exception e1)
		{
			e1.printStackTrace(System.out);
		}
		
		return foundSameName;
	}
	
	private long getServerTime() 
	{
		// Stays 0 if the server call fails; both failures are only logged.
		long serverTime = 0;
		try
		{
			serverTime = m_App.getBaseProxy().getServerTime().m_Millis;
		}
		catch( RemoteException ex )
		{
			RxLogWriter.writeLogMsg("Failed to get server time: " + ex.getMessage());
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
		}
		return serverTime;
	}
	
	/**
	 * With a current patient, the other two radios are disabled and current is selected; without
	 * one, the current radio is disabled and nothing is selected.
	 */
	private void tryPreSelectCurrentPat()
	{
		if (m_CurrentCPatient != null)
		{
			String currentPatName = m_CurrentCPatient.getFirstName() + " " + m_CurrentCPatient.getLastName();
			m_currentPatientName.setText(currentPatName);
			m_SelectedPatMethod = NONE_SELECTED;
			m_importToNewPatRb.setEnabled(false);
			m_importToSelectedRb.setEnabled(false);
			onChangeRadiobutton(IMPORT_TO_CURRENT);
		}
		else
		{
			m_importToCurrPatRb.setEnabled(false);
			onChangeRadiobutton(NONE_SELECTED);
		}
	}

	/**
	 * Creates a modal wait dialog with its buttons hidden.
	 */
	private JDialog createWaitDialog()
	{
		// Tooltips stay off while the dialog is shown; because it is modal, setVisible returns
		// only once it is hidden.
		ToolTipManager.sharedInstance().setEnabled(false);
		
		String msgStr = ResImg3D.MSG_SAVING_CONTENTS;
		JOptionPane pane = new JOptionPane(msgStr + "...", JOptionPane.INFORMATION_MESSAGE);
		String dialogHdr = ResApp.T_CADCAM;
		JDialog dialog = pane.createDialog(m_Owner, dialogHdr);
		
		// Hides the option pane's buttons so only the message remains.
		removeDialogButtons(pane);
		
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setModal(true);
		dialog.setVisible(true);
		
		ToolTipManager.sharedInstance().setEnabled(true);
		
		return dialog;
	}
	
	/**
	 * Walks the component tree depth first, hiding each JButton and searching any child that has
	 * children.
	 */
	private void removeDialogButtons(JComponent comp)
	{
		Component[] comps = comp.getComponents();
		for (Component component : comps)
		{
			if (component instanceof JButton)
			{
				component.setVisible(false);
			}
			else if (((JComponent)component).getComponentCount() > 0)
			{
				removeDialogButtons((JComponent)component);
			}
		}
	}
	
	/**
	 * Makes sure the 3D imaging module is initialized and set to the given patient, then returns it.
	 */
	private Img3DModule ensure3DModuleInited(CPatient importPat)
	{
		// Reuses the registered module if there is one; otherwise creates one and calls
		// initModule, loadServices, createUI, then sets patient and user, printing rather than
		// rethrowing any exception.
		Img3DModule img3DModule = null;
		img3DModule = (Img3DModule) m_App.getServiceProvider(I3DImagingServices.class);
		if (null == img3DModule)
		{
			//If null, initialize object, add to main map, and init UI
			try
			{
				img3DModule = new Img3DModule();
				img3DModule.initModule(m_App);
				img3DModule.loadServices();
				img3DModule.createUI();
				img3DModule.setPatient(importPat);
				img3DModule.setUser(m_CUser);
				
				System.out.println("#Img3dModule inited for CAD/CAM import");
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		//If we have non-null img3dModule, set the import patient
		if (img3DModule != null)
		{
			// Runs for an existing module too, so it always points at the import target.
			img3DModule.setPatient(importPat);
		}
		
		return img3DModule;
	}
	
	/**
	 * Returns after setVisible returns; null unless an import reached the point of recording its
	 * patient.
	 */
	public CPatient setVisibleAndReturnResultPatient()
	{
		this.setVisible(true);
		return m_ImportedCPatient;
	}
	
	/**
	 * Empty: the import is triggered by the listener on m_ButtonOK.
	 */
	@Override
	protected void onOK()
	{
	}
	
	@Override
	protected int getHelpCode()
	{
		return 0;
	}
	
}
