/*
 * Offers two ways to import CAD/CAM data: hand off to the single-case import dialog, or
 * bulk-import every case found under one or more chosen patient folders. Browsing scans each
 * chosen folder for a "restorations" subfolder whose subfolders hold case marker files, and
 * records matches as CadCamPatient entries in ccPatients. tryEnableImportButton enables Next only
 * when single-case import is chosen or the last browse found at least one patient folder. In bulk
 * mode, Next derives first and last names from each folder name. Each case is then either passed
 * to a prompting import dialog or imported directly into an auto-created patient through the 3D
 * module, and the dialog finally disposes itself.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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

import vallanix.tools.CadCamImporter;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Most of the collaborators passed to the constructor are only stored so they can be forwarded
 * unchanged to CadCamImportDlg or used for the bulk import; m_ButtonOK and m_ButtonCancel are
 * inherited and used once addOkCancelPanel has run.
 */
public class CadCamMassImportDlg extends RxDialog {

	protected Frame m_Owner;
	protected ImgLoader m_ImgLoader;
	protected CUser m_CUser;
	protected CPatient m_CurrentCPatient; // if case is imported to opened patient
	protected CPatient m_NewCPatient;
	protected CPatient m_SelectedCPatient;
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	protected IResourceProxy m_ResourceProxy;
	protected IBaseProxy m_BaseProxy;
	private ICadCamServices m_CadCamService;
	protected String m_ClientAeTitle;
	protected int m_ClientWsID;
	
	/**
	 * Starting folder for the file chooser; starts at C:\ and, after a non-empty selection,
	 * becomes the parent of the first chosen entry.
	 */
	private File m_browsingDir;
	/**
	 * Replaced by a fresh empty list at the start of every browse, so a cancelled or fruitless
	 * browse also discards earlier results.
	 */
	private ArrayList<CadCamPatient> ccPatients;
	/**
	 * True only when the latest browse found at least one patient folder; tryEnableImportButton
	 * checks it together with the list size.
	 */
	private boolean m_pathSelectionValid;
	private RxTextField m_CadCamPatientDirFile;
	private Border m_originalPathBorder;
	private ButtonGroup m_patientPromptGroup;
	private JRadioButton patientGenPrompt;
	private JRadioButton patientGenAuto;
	private ButtonGroup m_importTypePromptGroup;
	private JRadioButton impPatientsPrompt;
	private JRadioButton impCasePrompt;
	private JLabel m_patientAmountLabel;
	private JButton m_browseButton;

	public CadCamMassImportDlg(Frame owner, ImgLoader imgLoader, CUser user,
			CPatient currentCPatient, MainImageFrame imageFrame,
			IRxApplication app, IImagingProxy imagingProxy,
			IResourceProxy resourceProxy, IBaseProxy baseProxy,
			String aeTitle, int wsID) {
		super(owner, ResImg3D.L_IMPORT_CADCAM_CASE_OR_PATIENTS, true, true);
		m_Owner = owner;
		m_ImgLoader = imgLoader;
		m_CUser = user;
		m_CurrentCPatient = currentCPatient;
		m_ImageFrame = imageFrame;
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_ResourceProxy = resourceProxy;
		m_BaseProxy = baseProxy;
		m_ClientAeTitle = aeTitle;
		m_ClientWsID = wsID;
		m_CadCamService = (ICadCamServices)app.getServiceProvider(ICadCamServices.class);
		m_browsingDir = new File("C:\\");
		ccPatients = new ArrayList<CadCamPatient>();
		// Order matters: greateGUI creates the buttons that the next two calls dereference.
		// Because single-case import is preselected, onToggleSelection disables Browse and the
		// patient options, and tryEnableImportButton enables Next, overriding the
		// setEnabled(false) done while building the GUI.
		greateGUI();
		onToggleSelection();
		tryEnableImportButton();
	}

	/**
	 * Method for creating GUI for dialog
	 * 
	 */
	private void greateGUI() {
		// main dialog panel
		JPanel mainPrompt = new JPanel(new BorderLayout());
		JPanel bottomSelections = PanelFactory.createEmptyPanel(1);
		
		// Import type common
		impCasePrompt = new JRadioButton(ResImg3D.L_IMPORT_SINGLE_CADCAM);
		// Single-case import is the default, so Next is usable as soon as the dialog opens.
		impCasePrompt.setSelected(true);
		impCasePrompt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onToggleSelection();
			}
		});
		impPatientsPrompt = new JRadioButton(ResImg3D.L_IMPORT_ONE_OR_MORE_CADCAM);
		impPatientsPrompt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onToggleSelection();
			}
		});
		// The group keeps the two import types mutually exclusive; both listeners call
		// onToggleSelection so every switch re-evaluates which controls and buttons are enabled.
		m_importTypePromptGroup = new ButtonGroup();
		m_importTypePromptGroup.add(impCasePrompt);
		m_importTypePromptGroup.add(impPatientsPrompt);
		bottomSelections.add(impCasePrompt);
		bottomSelections.add(Box.createVerticalStrut(5));
		
		// panel for patients selection
		JPanel patientsSelection = PanelFactory.createEmptyPanel(0);
		// panel for patients metadata
		JPanel patientMetaDataPanel = PanelFactory.createEmptyPanel(1);
		patientMetaDataPanel.setBorder(new TitledBorder(""));
		
		// select CAD/CAM root dir input path
		JPanel cadCamRootPanel = PanelFactory.createEmptyPanel(0);
		JLabel selDirFromLabel = new JLabel(ResImg3D.L_SELECT_ONE_OR_MORE_CADCAM_DIRS);
		m_browseButton = new JButton(ResImg.L_BROWSE);
		m_browseButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSelectCadCamDir();
			}
		});
		cadCamRootPanel.add(selDirFromLabel);
		cadCamRootPanel.add(Box.createHorizontalStrut(10));
		cadCamRootPanel.add(m_browseButton);
		patientMetaDataPanel.add(cadCamRootPanel);
		
		// Label for found patients amount
		m_patientAmountLabel = new JLabel(ResImg3D.L_PATIENT_FOLDERS_FOUND);
		patientMetaDataPanel.add(m_patientAmountLabel);
		patientMetaDataPanel.add(Box.createVerticalStrut(10));
		
		// create patient info selections
		JPanel patientMetaDataSelections = PanelFactory.createEmptyPanel(1);
		patientGenPrompt = new JRadioButton(ResImg3D.L_PROMPT_FOR_EACH_PATIENT);
		patientGenPrompt.setSelected(true);
		patientGenAuto = new JRadioButton(ResImg3D.L_AUTO_GEN_PATIENT_INFOS);
		// Prompting for each patient is the default; these radio states are only read when the
		// bulk import runs.
		m_patientPromptGroup = new ButtonGroup();
		m_patientPromptGroup.add(patientGenPrompt);
		m_patientPromptGroup.add(patientGenAuto);
		patientMetaDataSelections.add(patientGenPrompt);
		patientMetaDataSelections.add(patientGenAuto);
		patientMetaDataPanel.add(patientMetaDataSelections);
		// add patient info gen below indentations now
		patientsSelection.add(Box.createHorizontalStrut(19));
		patientsSelection.add(patientMetaDataPanel);
		
		// patients import selection
		bottomSelections.add(impPatientsPrompt);
		JPanel openPatientsWarning = PanelFactory.createEmptyPanel(0);
		openPatientsWarning.add(Box.createHorizontalStrut(20));
		JLabel warnLabel = new JLabel(ResImg3D.L_PATIENTS_MUST_BE_CLOSED);
		// disable patient import if there's already patient open
		if (m_CurrentCPatient == null) {
			impPatientsPrompt.setEnabled(true);
		}
		else {
			impPatientsPrompt.setEnabled(false);
			warnLabel.setForeground(Color.gray);
		}
		openPatientsWarning.add(warnLabel);
		bottomSelections.add(openPatientsWarning);
		bottomSelections.add(Box.createVerticalStrut(5));
		bottomSelections.add(patientsSelection);
		
		// add selections to dialog
		mainPrompt.add(bottomSelections, BorderLayout.CENTER);
		add(mainPrompt);
		addOkCancelPanel();
		// addOkCancelPanel must run before this, since it provides m_ButtonOK and m_ButtonCancel;
		// the inherited OK button is relabelled as Next.
		m_ButtonOK.setText(ResImg3D.L_NEXT);
		m_ButtonOK.setEnabled(false);
		// onOK is overridden empty, so the work for Next is wired entirely through this listener.
		m_ButtonOK.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onButtonOkPress();
			}
		});
		m_ButtonCancel.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onButtonCancelPress();
			}
		});
		// Sized only after every panel has been added.
		pack();
	}

	/**
	 * Enable browse button and patient info options only when patients import is selected.
	 */
	private void onToggleSelection() {
		// Browse and the two patient-info options follow the bulk radio; e.g. choosing single case
		// disables all three and tryEnableImportButton then enables Next regardless of any earlier
		// browse result.
		boolean isSelected = impPatientsPrompt.isSelected();
		m_browseButton.setEnabled(isSelected);
		patientGenPrompt.setEnabled(isSelected);
		patientGenAuto.setEnabled(isSelected);
		tryEnableImportButton();
	}
	
	/**
	 * Handle next button press
	 */
	private void onButtonOkPress() {
		// For a single case, the next dialog is built and shown on a new thread while this dialog
		// is disposed right away, so this method returns without waiting; the currently open
		// patient, possibly null, is passed on.
		if (impCasePrompt.isSelected()) {
			// case import, open cadcam import dialog and close this
			Thread t = new Thread() {
				@Override
				public void run() {
					CadCamImportDlg importDlg = new CadCamImportDlg(m_Owner, m_ImgLoader, m_CUser, m_CurrentCPatient, m_ImageFrame, m_App, 
							m_ImagingProxy, m_ResourceProxy, m_BaseProxy, m_ClientAeTitle, m_ClientWsID);
					importDlg.setVisible(true);
				}
			};
			t.start();
			dispose();
		}
		else {
			// patients import, want to import every case in selected dir(s)
			launchPatientsImport();
		}
	}

	/**
	 * Method to import every case under multiple patient CADCAM dirs
	 */
	private void launchPatientsImport() {
		String ccPatientDirName;
		ArrayList<File> ccCaseIdDirs;
		// Folders are processed in the order the browse found them. ccPatientHolder is reset for
		// each folder, so cases of one folder share one patient but folders never share one.
		for (CadCamPatient cc : ccPatients) {
			ccCaseIdDirs = cc.getScanIdDirs();
			ccPatientDirName = cc.getPatientDir().getName();
			CPatient ccPatientHolder = null;
			String patientLastName = "";
			String patientFirstName = "";
			String displayName = "";
			// parse display name
			String[] nameParts = ccPatientDirName.split(" ");
			String[] nameDivider = ccPatientDirName.split(" - ");
			// A folder name made only of spaces splits into an empty array, leaving both names
			// empty.
			if (nameParts.length > 0) {
				// loop name parts, assume first half is first name and second last name
				if (nameParts.length == 1) {
					patientLastName = nameParts[0];
					patientFirstName = nameParts[0];
				}
				else if (nameDivider.length > 1) {
					// if name divided with ' - ' assume first part is firstname and the rest last name formed together
					patientFirstName = nameDivider[0];
					for (int i=1; i < nameDivider.length; i++) {
						patientLastName += " " + nameDivider[i];
					}
				}
				else {
					int fNameAmount = nameParts.length/2;
					for (int i=0; i < fNameAmount; i++) {
						patientFirstName += " " + nameParts[i];
					}
					for (int i=fNameAmount; i < nameParts.length; i++) {
						patientLastName += " " + nameParts[i];
					}
				}
			}
			// Copies one name into the other when it is empty, so neither stays empty unless both
			// are.
			if (patientLastName.isEmpty()) {
				patientLastName = patientFirstName;
			}
			if (patientFirstName.isEmpty()) {
				patientFirstName = patientLastName;
			}
			// trim extra spaces
			patientLastName = patientLastName.trim();
			patientFirstName = patientFirstName.trim();
			// create auto display name which might be used
			Calendar lastModDate = Calendar.getInstance();
			lastModDate.setTimeInMillis(Long.valueOf(cc.getPatientDir().lastModified()));
			displayName = RxTimeTools.getDateString(lastModDate) + "_" + RxTimeTools.getTimeString(lastModDate);
			// import each case for selected patient
			System.out.println("scanIdDirs size: " + ccCaseIdDirs.size());
			for (File caseDir : ccCaseIdDirs) {
				// Prompt mode shows an import dialog per case, pre-filled with the parsed names
				// and display name; the patient returned for one case is handed to the next, and a
				// null result is passed on as null.
				if (patientGenPrompt.isSelected()) {
					// prompt user for each case, pass previous used patient
					ccPatientHolder = new CadCamImportDlg(m_Owner, m_ImgLoader, m_CUser, null, m_ImageFrame, m_App, 
							m_ImagingProxy, m_ResourceProxy, m_BaseProxy, m_ClientAeTitle, m_ClientWsID, caseDir, ccPatientHolder, 
							patientLastName, patientFirstName, displayName).setVisibleAndReturnResultPatient();
					if (ccPatientHolder != null) {
						System.out.println("Case imported for patient: " + ccPatientHolder.getPersonID());
					}
				}
				else if (patientGenAuto.isSelected()) {
					// create patient or reuse created in previous case import as with normal single case import
					if (ccPatientHolder == null) {
						ccPatientHolder = CadCamImportDlg.createNewPatient(m_Owner, m_ResourceProxy, 
								patientLastName, patientFirstName, displayName);
					}
					String caseDirName = caseDir.getName();
					// creating new patient can fail
					if (ccPatientHolder != null) {
						// Do case import directly to new made patient
						String childDirPath = caseDir.getAbsolutePath(); 
						int highestLevel = 3;
						CImage newEntry = null;
						File pDirParent = cc.getPatientDir().getParentFile();
						
						Img3DModule img3dModule;
						String ccPatientDirName1 = null;
						Thread overrideExistingAeTitle = null;
						
						// The 3D module is fetched or built and pointed at this patient before the
						// import uses its imaging proxy.
						img3dModule = ensure3DModuleInited(ccPatientHolder);
						LinkedList attList = new LinkedList();
						String destImportTempFieName = null;
						// Zip target is <temp dir>/CadCamTemp/<case folder name>.zip; the
						// CadCamTemp folder is created on first use.
						String destZipTempFolder = FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp";
						File aDest = new File(destZipTempFolder);
						if(!aDest.isDirectory()) {
							aDest.mkdirs();
						}
						destImportTempFieName = destZipTempFolder + FileTools.getFileSeparator() + caseDirName + ".zip";
						// A patient folder at a filesystem root has no parent, so null is passed
						// instead of a path; the same guard applies to the patient folder name.
						String ccCaseParentDir = pDirParent != null ? pDirParent.getAbsolutePath() : null;
						ccPatientDirName1 = cc.getPatientDir() != null ? cc.getPatientDir().getName() : null;
						CadCamImporter.importCadcamContents(img3dModule, img3dModule.m_ImagingProxy, newEntry, ccPatientHolder, attList, childDirPath, 
								overrideExistingAeTitle, ccCaseParentDir, ccPatientDirName1, caseDirName, destImportTempFieName, highestLevel, null, getServerTime(), true, true);
						// A failed list refresh is only logged, so the loop still goes on to the
						// next case.
						try{
							IImagingServices imSrv = (IImagingServices)img3dModule.m_App.getServiceProvider(IImagingServices.class);
							imSrv.refreshImageList(true);
						}catch(Exception e){
							RxLogWriter.writeLogMsg("Exception on refreshing (2d) image list after attachment import: " + e.getMessage());
						}
					}
					else {
						System.out.println("Was not able to import case '" + caseDirName + "' as patient creation failed.");
					}
				}
			}
		}
		System.out.println("CAD/CAM patients import done.");
		// Disposes after all folders, whether or not each case was imported.
		dispose();
	}
	
	/**
	 * Method to get server time in millis on base of base proxy
	 * @return server time in millis, 0 if it could not be fetched
	 */
	private long getServerTime() {
		// Returns 0 when the call throws; both catch branches write the same log message. The
		// proxy is taken from the application rather than from m_BaseProxy.
		long timeNow = 0;
		try {
			timeNow = m_App.getBaseProxy().getServerTime().m_Millis;
		} catch (RemoteException e) {
			RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
		}
		return timeNow;
	}

	/**
	 * To just close this dialog
	 */
	private void onButtonCancelPress() {
		dispose();
	}
	
	/**
	 * Method to open file open dialog where cad/cam root(s) dir are browsed
	 */
	private void onSelectCadCamDir() {
		// clear selections if any were found before
		ccPatients = new ArrayList<CadCamPatient>();
		UITools.setSystemLookAndFeel();
		RxFileFilter imageFileFilter = new RxFileFilter(new String[]{""});
		File[] inputFiles = UITools.openFileChooser(m_App.getMainFrame(), imageFileFilter, m_browsingDir, 
				ResImg3D.L_SELECT_ONE_OR_MORE_CADCAM_DIRS, RxText.L_OPEN, true, true, false, true, 
				true, false, -1, null, true);
        
		if (inputFiles != null && inputFiles.length > 0) {
			// root dirs chosen, find all patient dirs
			m_browsingDir = inputFiles[0].getParentFile() != null ? inputFiles[0].getParentFile() : new File("C:\\");
			// Each chosen entry is treated as one patient folder; entries that are not directories
			// are skipped.
			for (File caseRootDir : inputFiles) {
				if (caseRootDir != null && caseRootDir.isDirectory()) {
					// check for local cad cam
	        		// "restorations" dir and folders with id under it
					ArrayList<File> scanIdDirs = new ArrayList<File>();
		        	for (File cadCamFolders : caseRootDir.listFiles()) {
		        		// Expected layout is <patient folder>/restorations/<scan folder>; the
		        		// "restorations" name is matched case-insensitively.
		        		if (cadCamFolders.isDirectory() && cadCamFolders.getName().equalsIgnoreCase("restorations")) {
		        			// check patient scan dirs (presumably)
		        			for (File dentalScanIdFolder : cadCamFolders.listFiles()) {
		        				if (dentalScanIdFolder.isDirectory()) {
		        					String invenName = "inventory.txt";
		                    		String dbName = "persistence.db";
		                    		String d4dName = "d4d";
		                    		LinkedList<File> inDir = FileTools.findFilesFromFolder(dentalScanIdFolder, null, false);
		                    		// A scan folder counts as a case if any returned entry is
		                    		// named inventory.txt or persistence.db (case-insensitive) or
		                    		// has a name ending in d4d; the d4d test is case-sensitive, so
		                    		// "x.d4d" matches but "X.D4D" does not.
		                    		boolean isScanIdDir = false;
		                    		for (File f : inDir) {
		    	                		String fName = f.getName();
		    	                		if (fName.equalsIgnoreCase(invenName)) {
		    	                			isScanIdDir = true;
		    	                		}
		    	                		if (fName.equalsIgnoreCase(dbName)) {
		    	                			isScanIdDir = true;
		    	                		}
		    	                		if (fName.endsWith(d4dName)) {
		    	                			isScanIdDir = true;
		    	                		}
		    	                	}
		                    		if (isScanIdDir) {
		                    			// folder contains case data
		                    			scanIdDirs.add(dentalScanIdFolder);
		                    		}
		        				}
		        			}
		        		}
		        	}
		        	// if has scandir(s) add as patient dir
		        	if (scanIdDirs.size() > 0) {
		        		CadCamPatient ccPatient = new CadCamPatient(caseRootDir, scanIdDirs);
		        		ccPatients.add(ccPatient);
		        	}
				}
			}
		}
		// result for file open dialog
		if (ccPatients != null && ccPatients.size() > 0) {
			m_pathSelectionValid = true;
			m_patientAmountLabel.setText(ResImg3D.L_PATIENT_FOLDERS_FOUND + " " + ccPatients.size());
		}
		else {
			m_pathSelectionValid = false;
			m_patientAmountLabel.setText(ResImg3D.L_PATIENT_FOLDERS_FOUND + " 0");
			JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_NO_CADCAM_DIRS_FOUND, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
		}
		tryEnableImportButton();
	}
	
	/**
	 * Evaluate if button can be used, single import always possible, 
	 * patients import only when valid CAD/CAM patient dirs are selected
	 */
	private void tryEnableImportButton() {
		// Next is enabled for single-case import, or for bulk import only after a browse that
		// found folders; e.g. bulk selected with no browse yet gives false || (false && ...), so
		// Next stays disabled.
		if (impCasePrompt.isSelected() || (m_pathSelectionValid && ccPatients.size() > 0)) {
			m_ButtonOK.setEnabled(true);
		}
		else {
			m_ButtonOK.setEnabled(false);
		}
		repaint();
	}
	
	/**
	 * Recursive method to hide ok and cancel buttons in sub comps
	 * @param panel component whose buttons are hidden
	 */
	private void removeDialogButtons(JComponent panel) {
		// Hides every JButton at any depth, not only OK and Cancel, and recurses only into
		// children that hold components of their own.
		Component[] panelComponents = panel.getComponents();
		for (Component c : panelComponents) {
			if (c instanceof JButton) {
				c.setVisible(false);
			}
			else if (((JComponent)c).getComponentCount() > 0) {
				removeDialogButtons((JComponent)c);
			}
		}
	}
	
	/**
	 * Method to ensure img3d module is setup
	 * @param patient case patient
	 * @return 3D module
	 */
	private Img3DModule ensure3DModuleInited(CPatient patient) {
		Object module = null;
		// Uses the 3D service already registered with the application when there is one; otherwise
		// it builds one in the order initModule, loadServices, createUI, then sets patient and
		// user. If any step throws, the trace is printed and the partly set up instance is still
		// returned.
		Img3DModule img3dModule = (Img3DModule)m_App.getServiceProvider(I3DImagingServices.class);
		if (img3dModule == null) {
			// load 3D service
			try{
				img3dModule = new Img3DModule();
				img3dModule.initModule(m_App);
				img3dModule.loadServices();
				img3dModule.createUI();
				img3dModule.setPatient(patient);
				img3dModule.setUser(m_CUser);
				System.out.println("#Img3dModule inited for CAD/CAM import");
			}catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// The patient is set on every call, so a reused module switches to the patient of the case
		// now being imported.
		if (img3dModule != null) {
			img3dModule.setPatient(patient);
		}
		return img3dModule;
	}

	/**
	 * Deliberately empty: Next is handled by the listener added in greateGUI.
	 */
	@Override
	protected void onOK() {}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * Pairs one chosen patient folder with the scan folders that the browse identified as cases
	 * under its "restorations" subfolder.
	 */
	class CadCamPatient {
		
		File patientDir;
		ArrayList<File> scanIdDirs;
		CPatient linkedPatient;

		public CadCamPatient(File patientDir, ArrayList<File> scanIdDirs) {
			this.patientDir = patientDir;
			this.scanIdDirs = scanIdDirs;
		}

		public File getPatientDir() {
			return patientDir;
		}

		public void setPatientDir(File patientDir) {
			this.patientDir = patientDir;
		}

		public ArrayList<File> getScanIdDirs() {
			return scanIdDirs;
		}

		public void setScanIdDirs(ArrayList<File> scanIdDirs) {
			this.scanIdDirs = scanIdDirs;
		}

		public CPatient getLinkedPatient() {
			return linkedPatient;
		}

		public void setLinkedPatient(CPatient linkedPatient) {
			this.linkedPatient = linkedPatient;
		}
		
	}
	
}
