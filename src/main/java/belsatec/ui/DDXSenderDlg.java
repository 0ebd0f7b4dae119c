/*
 * Swing dialog that links the current patient's exported images or CAD/CAM models to lab cases on
 * a remote case service reached through IDDXServices, and uploads them. Accounts are fetched into
 * m_Accounts, while a local case list is kept in an XML file through CaseInfoXML and mirrored into
 * the m_Cases table. Selecting a case in ddxChangeActionPerformed fetches its details with
 * onCaseGet and may enable the Add File(s) button. Callers supply files with setFileNames and
 * setImageData, or with init3DCloudPackage for CAD/CAM, and onCaseFileReplace uploads them one by
 * one in background threads while TaskProgDDX progress events drive the progress bar. Shared
 * fields such as m_caseIDSelected, m_labIDSelected and m_practiceIDSelected carry the chosen case
 * between GUI handlers and worker threads, and resetEnvironment clears them after each send or
 * cancel.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import belsatec.cloud.ICloudSteward;
import belsatec.ddx.AccountXML;
import belsatec.ddx.Accounts;
import belsatec.ddx.AccountsInfoXML;
import belsatec.ddx.CCase;
import belsatec.ddx.CaseInfoXML;
import belsatec.ddx.CaseXML;
import belsatec.ddx.Cases;
import belsatec.ddx.DDXChangeEvent;
import belsatec.ddx.DDXChangeListener;
import belsatec.ddx.DDXServices;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.IProgressChangeListener;
import belsatec.ddx.ProgressChangeEvent;
import belsatec.ddx.TaskProgDDX;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Listens to its own Accounts and Cases components through DDXChangeListener and to each upload or
 * download task through PropertyChangeListener. The OK button reads Close, or Hide while a
 * transfer runs, and the Cancel button is shown only during a transfer.
 */
public class DDXSenderDlg extends RxDialog implements DDXChangeListener ,PropertyChangeListener{

	private static final long serialVersionUID = 1L;
	/**
	 * Holds IProgressChangeListener registrations as class/instance pairs, the layout that
	 * fireProgressChangeEvent walks two entries at a time.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	private  Frame 				m_Frame = null;
	private IRxApplication		m_App = null;
	private IImagingProxy 		m_ImagingProxy = null;
	private ICloudSteward 		m_CloudSteward = null;
	private ICadCamServices     m_CadCamServices = null;
	private JPanel 				m_BasePanel = null;
	/**
	 * Account table component; the constructor registers this dialog as its DDXChangeListener, so
	 * a lab selection arrives here as ACC_SELECTED.
	 */
	private Accounts m_Accounts = null;
	/**
	 * Accounts from the last successful onGetAccounts call. readCasesFromXMLFile hands them to
	 * m_Cases, so accounts must be loaded before the case file is read.
	 */
	private ArrayList<AccountXML> m_accountsToShow = null;
	/**
	 * Case table component; its CASE_SELECTED events drive ddxChangeActionPerformed, and setCases
	 * and setCaseFiles refresh what it shows.
	 */
	private Cases m_Cases = null;
	/**
	 * Stays null when no application is given until setTestEnv builds a DDXServices from the test
	 * settings; several handlers log and stop when it is null.
	 */
	private IDDXServices m_DDXServices = null;
	/**
	 * Preferred sizes shared by the log, notes and table scroll panes and passed on to Accounts
	 * and Cases.
	 */
	private Dimension m_TextAreaSize = new Dimension(100,80);
	private Dimension m_TableSize = new Dimension(100,100);
	private JButton m_AccountExpButton;
	private JButton m_ExpandLogButton;
	private JPanel m_LogGBPanel;
	private JPanel m_accountsGBPanel = null;
	private JPanel m_caseNotesPan = null;
	private JPanel m_requestCasesPan = null;
	JButton m_caseInfoExpButton = null;
	JTextArea m_log  = null;
	JTextArea m_notes  = null;
	JButton m_btnTest = null;
	JButton m_btnUpdateSize = null;
		JButton m_DeleteButton = null;
		JButton m_ResentButton = null;
		JButton m_caseNewButton = null;
		JButton m_caseTranslateButton = null;
		JButton  m_caseAddFilesButton = null;
	
	//Select a case from the table
	RxTextField m_SelectCaseField = null;
	
	//File to be sent
	RxTextField m_PatientNameField = null;
	RxTextField m_PatientIDField = null;
	/**
	 * Cached display ID of the current patient, refreshed by setPIDString; it is used in backup
	 * file names, in case file names and as the external_id sent for new cases.
	 */
	private String m_strPID = "";
	
	/**
	 * Most recent upload or download worker; onCaseFileReplace and downloadCaseLabFile both
	 * overwrite it.
	 */
	private Thread m_sendThread;
	
	//Request a case
	private RxTextField m_reqLabID = null;
	private RxTextField m_reqCaseID = null;
	private RxTextField m_reqPracticeID = null;
	
	//DDX-TESTing
	private String m_testHost;
	private String m_testProxy;
	private int m_testProxyPort;
	private String m_appTestKey;
	private String m_appTestPrvKey;
	
	/**
	 * True when the dialog runs without an application, as from main; the constructor then skips
	 * loading accounts and cases, and setTestEnv does that later.
	 */
	private boolean m_bUseAsTestApp = false;
	JProgressBar m_progressBar;
	
	//Table itself for attaching files into new case, and their notes text area
	JPanel m_ImagesPanel = null;
	JTextArea m_NotesTextArea = null;
	
	//Table model for images to be send
	private DefaultTableModel m_NewCaseTableModel = null;
	/**
	 * Column order of the image table; setImageData fills rows of five strings in this order:
	 * type, size in KB, exposure date, updated date, comment.
	 */
	private String m_NewCaseTableHeaders[] = { RxText.L_IMAGE_TYPE, ResBase.L_SIZE+" ("+ResBase.L_KB+")",
			ResBase.L_EXPOSURE_DATE, ResBase.L_UPDATED_DATE, ResBase.L_COMMENT };
	private JTable m_ImageTable = null;
	
	//Variables to add files into host
	ImageInfo[] m_ImageInfos;
	/**
	 * Paths of the files to upload, set by setFileNames; the send loop, deleteImageFiles and onOK
	 * all read this same array.
	 */
	String[] m_fileNames;
	String m_strUserName;
	CPatient m_curPatient;
	
	boolean m_bLogged;
	/**
	 * In-memory form of the local case XML file; replaceCaseXML and addCaseXML edit it through
	 * m_listCaseXML and write it back whole.
	 */
	CaseInfoXML m_caseXMLFile = null;
	/**
	 * List owned by m_caseXMLFile, so entries changed or added through it appear in the next write
	 * of that file.
	 */
	List<CaseXML> m_listCaseXML = null;
	String m_subDomainLAB;
	
	/**
	 * Cleared to null by onCaseTranslateNew once the new case info is read, which makes the Get
	 * New Case Info button log an error instead of asking again.
	 */
	String m_caseToken = null;		//token of a new case created on DDX site
	String m_caseIDSelected = "";	//Case # selected from table
	String m_FileNameTemp = "";
	String m_practiceIDSelected = "";
	String m_patientNameSelected = "";
	String m_labIDSelected = "";
	/**
	 * Response code of the last transfer, written by the inner task thread and read by the waiting
	 * thread. It is preset to 100 and only 200 means success, so a task that ends without a result
	 * counts as failed.
	 */
	int m_ResCode;
	String m_patientID = "";
	/**
	 * Set by setFileNames, and by init3DCloudPackage to the surface model count; the Add File(s)
	 * handler and case selection require it above zero unless m_b3shapeCase is set.
	 */
	int m_nFilesNames = 0;			//Number of files to be sent
	/**
	 * Path of the file holding the new-case token; it starts as a bare name and onCreateNewCase
	 * replaces it with DDXTools.createTokenFilePath.
	 */
	String m_tokenBackupFile = "Backup";
	/**
	 * Path of the file listing the names to upload; setFileNames rewrites it and deleteImageFiles
	 * removes it.
	 */
	String m_imageNamesBackupFile = "Backup";
	String m_caseFileNameResponse = "";
	
	/**
	 * Ends the 60-second polling loop started by onCreateNewCase. Several handlers set it true,
	 * onCancel among them, and the New Case button resets it to false.
	 */
	boolean m_bCaseCreated = false;
	/**
	 * True once the send loop has finished; it keeps Add File(s) from being re-enabled for the
	 * same files and stops onOK from offering to delete them.
	 */
	boolean m_bFilesSent = false;
	/**
	 * Set by init3DCloudPackage when the main model carries the binary attribute or a positive
	 * summary count. It lets Add File(s) proceed with no listed files, because exportCADCAMFiles
	 * creates those files at send time.
	 */
	boolean m_b3shapeCase = false;
	/**
	 * True while an upload loop or download task runs; onOK then only hides the dialog, and
	 * onCancel asks before stopping.
	 */
	boolean m_bSendingThreadRunning = false;
	
	/**
	 * Checked before each file, so a cancel takes effect at the next file; the file in progress is
	 * stopped through m_taskProg instead.
	 */
	boolean m_bStopSending = false; //Stop sending all from current list.
	
	//Task progress
	TaskProgDDX m_taskProg = null;
	
	
	//CADCAM
	private boolean m_isCadCamModule; 
	/**
	 * Set by init3DCloudPackage; when true, the send-type radio panel is shown and its defaults
	 * are adjusted.
	 */
	private boolean m_isCadCamCaseSelected;
	/**
	 * Models exported by exportCADCAMFiles in STL mode; init3DCloudPackage also lists them in the
	 * image table.
	 */
	LinkedList<CImage> m_surfaceModels = null;
	
	//The 3D model given by the cad/cam module... We export files from this...
	CImage m_surf3D = null;
	
	
	/**
	 * Holds the four send-type radio buttons; it stays hidden until a CAD/CAM case is selected,
	 * and resetEnvironment hides it again.
	 */
	JPanel m_cadcamSelectionPanel = null;
	
	
	/******************************************************************/
	/*************************PLY STUFF********/
	private long m_PlyZipEstimateBytes = 0; //estimate of zipped ply
	
	

	
	/******************************************************************/
	/*************************CADCAM new Stuff********/
	
	private JRadioButton m_sendOnlyCadcamSTLs;
	/**
	 * All four buttons share one ButtonGroup, so exactly one is selected. exportCADCAMFiles checks
	 * m_sendCadcamCase first, then m_sendOnlyCadcam3ShapeFiles, and any other choice, including
	 * m_sendOnlyCadcamLabFiles, falls through to STL export.
	 */
	private JRadioButton m_sendOnlyCadcamLabFiles;
	private JRadioButton m_sendOnlyCadcam3ShapeFiles;
	private JRadioButton m_sendCadcamCase;
	
	
	/******************************************************************/
	/*************************CADCAM end********/
	
	
	/***********************************************************/
	//------------- GUI creation----------------------
	//Start DDX dialog
	public DDXSenderDlg(IRxApplication app, IImagingProxy imagingProxy, ICloudSteward cloudSteward
			, Frame frame, String title, boolean modal, ICadCamServices cadcamServices){
		
		// With no application the dialog builds a fixed test patient and waits for setTestEnv;
		// otherwise it takes the current patient and the IDDXServices provider. Accounts are
		// fetched before the case file is read, because readCasesFromXMLFile passes
		// m_accountsToShow to m_Cases.
		super(frame,title,modal);
		
		m_Frame = frame;
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_CloudSteward = cloudSteward;
		m_CadCamServices = cadcamServices;
		
		if(m_App != null){
			m_curPatient = m_App.getCurrentPatient();
		}else{
			Person person = new Person();
			person.setFirstName("FirstName");
			person.setLastName("DDXTest");
			person.setPersonID(98765); 
			Address addr = new Address();
			addr.setCity("Helsinki");
		    m_curPatient = new CPatient(person, addr);
		}
		
		// Must run before createGUI, which puts getPIDString into the patient ID field.
		setPIDString();
		m_Accounts = new Accounts(m_TableSize, m_TextAreaSize);
		m_Accounts.addDDXChangeListener(this);
		m_Cases = new Cases(m_TableSize, m_TextAreaSize);  //table view to select the case into which files are added
		m_Cases.addDDXChangeListener(this);
		
		if(m_App != null){
			m_DDXServices = (IDDXServices)m_App.getServiceProvider(IDDXServices.class);
		}else{ //As a main application
			m_bUseAsTestApp = true;
		}
		
		// Stacks the base panel and the OK/Cancel row vertically.
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
		
		createGUI();
		
		if(!m_bUseAsTestApp){
			onGetAccounts();
			readCasesFromXMLFile();
		}
		
		setLocationRelativeTo(this);
	}
	
	/**
	 * Loads the local case list from DDXTools.getCasesXMLName with the Simple XML Persister and
	 * shows it in m_Cases. It returns true whenever the file was parsed, even if it held no cases,
	 * and an empty list also ends with a message dialog. A missing or unreadable file only logs a
	 * warning and returns false.
	 */
	private boolean readCasesFromXMLFile(){
		boolean bReadOK = false;
		String strMem = "";
		int nCases = 0;
	
		// Accounts go to m_Cases first so the case table can pair cases with labs; without
		// accounts only a log line is written.
		if (m_accountsToShow != null) {
			m_Cases.setAccounts(m_accountsToShow);
		} else{
			m_log.append("No accounts. Accounts should be read before cases? Or no accounts set?\r\n");
			validate();
		}
		Serializer serializer = new Persister();
		File source = null;
		String fin =  DDXTools.getCasesXMLName();
		
		try {
			source = new File( fin );
		} catch (Exception ex) {
			m_log.append("WARNING. No cases file "+fin+ "found (yet) (File is used only with beta demonstration purpose)\r\n");	
			validate();	
			return bReadOK;	
		}	
	    
		try {
		    
			// Any read failure, including a missing file, lands in the catch below.
			m_caseXMLFile = serializer.read(CaseInfoXML.class, source);
			bReadOK = true;
			
		} catch (Exception ex) {
			m_log.append("WARNING. No case lists detected in file 'DDXCases.XML'.\r\n ");	
			validate();
			return bReadOK;
			
		} 
	
		if (m_caseXMLFile != null) {
			m_listCaseXML = m_caseXMLFile.getCaseList();
			ArrayList<CaseXML> cases = new ArrayList<CaseXML>();

			if (m_listCaseXML != null) {
				
				strMem = "";
				nCases = m_listCaseXML.size();
				if (nCases > 0) {
					CaseXML allCases[] = null;
					// The cases are copied into a fresh list, so m_Cases gets its own list rather
					// than the one m_caseXMLFile owns.
					for (int i = 0; i < nCases; i++) {
						 cases.add(m_listCaseXML.get(i));
					}
					m_Cases.setCases(cases);	//Cases  also receives available accounts set previously from DDX.
					return bReadOK;
				} else {
					strMem = "No case";
				}
			} else {
				strMem = "Could not get case list from XML file!";
			}
		} else {
			strMem = "( ERROR) Parse error of XML file!";
		}

		try {
			JOptionPane.showMessageDialog(null, strMem);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bReadOK;
	}

	/**
	 * Looks up ccase by case ID in the local list, ignoring letter case. With bCheckOnly it only
	 * reports whether the ID exists. Otherwise it overwrites the stored entry with the web data
	 * when the update or cancel date differs, or when the stored patient ID or name is missing or
	 * the "..." placeholder, and then rewrites the whole case file. It returns true only when that
	 * write succeeded, so an unchanged entry returns false.
	 */
	private boolean replaceCaseXML(CCase ccase, boolean bCheckOnly){
		
		boolean bReplaced = false;
		boolean bNeedsUpdate = false;
		String strMem = "";
		String caseID = "";
		
		// A missing or empty list only logs and falls through to return false.
		int nCases = m_listCaseXML == null ? 0 : m_listCaseXML.size();
		if(nCases < 1){
			m_log.append("(ERROR) No cases in list!\r\n");
			validate();
		}
		CaseXML caseXML = null;
		
	    int nCase = 0;
	    while(nCase<nCases){
			caseXML = m_listCaseXML.get(nCase);
			caseID = caseXML.getCase_id();
			
			// Example: a stored "A12" matches a web "a12"; the loop stops at the first match.
			if(caseID.compareToIgnoreCase(ccase.getCase_id())!= 0){
				nCase++;
			}else{
				//Found case.
				if(bCheckOnly){
					m_log.append("Case # "+caseID +" already exists.\r\n");
					validate();
					bReplaced = true;
					return bReplaced;
				}
				//Compare dates to case data read from web site. 
				strMem = caseXML.getUpdate_date();
				// The "..." placeholders that the onCaseGet methods store for empty fields take
				// part in these comparisons, so a date that was missing and has now arrived also
				// counts as a change.
				if(strMem.compareToIgnoreCase(ccase.getUpdate_date())!= 0){
					bNeedsUpdate = true; //if difference
				}
				
				//Compare dates
				strMem = caseXML.getCancelled_date();
				if(strMem.compareToIgnoreCase(ccase.getCancelled_date())!= 0){
					bNeedsUpdate = true; //if difference
				}
				
				strMem = caseXML.getPatient_external_id();
				// Example: an external ID stored as "..." because the response lacked it forces a
				// rewrite with the web value.
				if(strMem.contains("...")){  //unknown patient ID
					m_log.append("(ERROR) PatientID is unknown in case XML file. Update file and table!\r\n");
					validate();
					bNeedsUpdate = true; 
				}
				strMem = caseXML.getPatient_name();
				if( strMem == null){
					m_log.append("(WARNING) Patient name not found in case XML file. Update file and table!\r\n");
					validate();
					bNeedsUpdate = true;
				}else{
					if(strMem.isEmpty() || strMem.contains("...")){  //unknown patient name
						m_log.append("(WARNING) Patient name is unknown in case XML file. Update file and table!\r\n");
						validate();
						bNeedsUpdate = true; 
					}
				}	
				// Practice ID is not among the replaced fields, so it keeps the value stored when
				// the case was added.
				if(bNeedsUpdate){
					//replace data 
					caseXML.setLab_id(ccase.getLab_id());
					caseXML.setCase_id(ccase.getCase_id());  //should be the same, if case # found.
					caseXML.setAdd_date(ccase.getAdd_date());
					caseXML.setUpdate_date(ccase.getUpdate_date());
					caseXML.setCancelled_date(ccase.getCancelled_date());
					caseXML.setCancelled_by(ccase.getCancelled_by());
					caseXML.setStatus(ccase.getStatus());
					caseXML.setPatient_external_id(ccase.getPatient_external_id());
					caseXML.setPatient_name(ccase.getPatient_name());
				}
				break;
			}
	    }
	    
	    String strName = "";
		// A failed write leaves the in-memory entry changed but returns false, so callers do not
		// refresh the table.
		if(bNeedsUpdate){
			//Write new case file.
			try {
				Serializer serializer = new Persister();
				strName =  DDXTools.getCasesXMLName();
				File newFile = new File(strName);
				serializer.write(m_caseXMLFile, newFile);
				bReplaced = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				bReplaced = false;
				m_log.append("(ERROR) Failed to update to file:"+strName+"\r\n");
			}	
			validate();
		}
	    return bReplaced;
	}
	
	
	/**
	 * Appends ccase as a new entry, creating the container and list on first use, and rewrites the
	 * whole case file. It does not look for an existing entry with the same ID; onCaseGetNonLocal
	 * checks first with replaceCaseXML(ccase, true). It returns false only when writing fails, and
	 * the entry stays in memory either way.
	 */
	private boolean addCaseXML(CCase ccase){
		boolean bFileOK = true;
		
		if(m_caseXMLFile == null){
			m_caseXMLFile = new CaseInfoXML(); 
			m_listCaseXML = new ArrayList<CaseXML>();
			m_caseXMLFile.setCaseList(m_listCaseXML);
		}
		CaseXML tmpcase = new CaseXML();
		tmpcase.setLab_id(ccase.getLab_id());
		tmpcase.setCase_id(ccase.getCase_id());
		tmpcase.setPractice_id(ccase.getPractice_id());
		tmpcase.setAdd_date(ccase.getAdd_date());
		tmpcase.setUpdate_date(ccase.getUpdate_date());
		tmpcase.setCancelled_date(ccase.getCancelled_date());
		tmpcase.setCancelled_by(ccase.getCancelled_by());
		tmpcase.setStatus(ccase.getStatus());
		tmpcase.setPatient_external_id(ccase.getPatient_external_id());
		tmpcase.setPatient_name(ccase.getPatient_name());
		m_listCaseXML.add(tmpcase);	
		//Write new case file.
		String caseFile = "";
		try {
			Serializer serializer = new Persister();
			caseFile = DDXTools.getCasesXMLName();
			File newFile = new File(caseFile);
			serializer.write(m_caseXMLFile, newFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			bFileOK = false;
		}
		return bFileOK;
	}
	
	/**
	 * Builds the panel tree and relabels the base dialog's buttons: OK serves as Close, and as
	 * Hide during a transfer, while Cancel stays hidden until a transfer starts. pack sizes the
	 * dialog to the collapsed sections.
	 */
	private void createGUI(){
		
		createBasePanel();
		
		getContentPane().add(m_BasePanel);
		
		addOkCancelPanel();
		m_ButtonOK.setVisible(true);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonCancel.setVisible(false);
		
		pack();
		
		validate();
	}
	
	public void setWindowTitle( String strTitle ){
		setTitle(strTitle);
	}
	
	/**
	 * The action listeners are empty; the selection is read only when exportCADCAMFiles runs. STL
	 * is the default, which init3DCloudPackage may change.
	 */
	private JPanel createCadCamSelPanel(){
		JPanel cadcamSelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		ButtonGroup group = new ButtonGroup();
		
		m_sendOnlyCadcamSTLs 		= new JRadioButton("STL (3D Models Only)");  
		m_sendOnlyCadcamSTLs.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent event) {
				
				
			}
		});
		
		m_sendOnlyCadcamLabFiles 		= new JRadioButton(ResBase.L_SEND_CADCAM_LAB_FILES);  
		m_sendOnlyCadcamLabFiles.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent event) {
				
				
			}
		});
		
		m_sendOnlyCadcam3ShapeFiles		= new JRadioButton(ResBase.L_SEND_3SHAPE_LAB_FILES);  
		m_sendOnlyCadcam3ShapeFiles.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent event) {
				
				
			}
		});
		
		m_sendCadcamCase			= new JRadioButton("Native PlanCAD (All Data)");  
		m_sendCadcamCase.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent event) {
				
				
			}
		});
		
		group.add(m_sendOnlyCadcamSTLs);
		group.add(m_sendOnlyCadcamLabFiles);
		group.add(m_sendOnlyCadcam3ShapeFiles);
		group.add(m_sendCadcamCase);
		
		
		cadcamSelPanel.add(m_sendOnlyCadcamSTLs);
		cadcamSelPanel.add(m_sendOnlyCadcamLabFiles);
		cadcamSelPanel.add(m_sendOnlyCadcam3ShapeFiles);
		cadcamSelPanel.add(m_sendCadcamCase);
		
		m_sendOnlyCadcamSTLs.setSelected(true);
		
		return cadcamSelPanel;
	}
	
	/**
	 * Lays out the sections top to bottom: case table, selected-case field, collapsible case
	 * notes, case files, collapsible shared accounts with the web request row, the new case panel,
	 * the hidden CAD/CAM selector and the collapsible log. Each collapsible section starts hidden,
	 * with a down-arrow button that toggles it and swaps the icon.
	 */
	private void createBasePanel(){
		ImageIcon expIcon = ResImg.loadIcon("i_expand_down.png");
		
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));
		
		JLabel lbl = new JLabel(ResImg.L_DDXCasesLabel);
		lbl.setOpaque(false);
		lbl.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		
		m_BasePanel.add(lbl);
		
		JPanel casesPan = createCasesPanel(); 
		m_BasePanel.add(casesPan);
		
		m_BasePanel.add(PanelFactory.createFillerY(30));
		//Selected case
		JPanel selectCasePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		JLabel lblSelectCase = new JLabel(ResBase.L_DDX_SELECTED_CASE);
		// Read-only; ddxChangeActionPerformed writes the chosen case there and colours it green or
		// red, and resetEnvironment clears it.
		m_SelectCaseField = new RxTextField(60, 0);
		m_SelectCaseField.setMaxLength(60-1);
		m_SelectCaseField.setEditable(false);
		
		selectCasePanel.add(lblSelectCase);
		selectCasePanel.add(PanelFactory.createFillerX(10));
		selectCasePanel.add(m_SelectCaseField);
		selectCasePanel.add(PanelFactory.createFillerX(20));

		m_BasePanel.add(selectCasePanel);
		
		m_BasePanel.add(PanelFactory.createFillerY(30));
		/************ CASE INFO *************************************************/
		
		m_caseInfoExpButton = new JButton(expIcon);
		m_caseInfoExpButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		m_caseInfoExpButton.setOpaque(false);
		
		
		JPanel caseinfoBarPan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		caseinfoBarPan.setOpaque(false);
		JLabel lblCaseInfo = new JLabel("Case Info    ");
		lblCaseInfo.setOpaque(false);
		lblCaseInfo.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		caseinfoBarPan.add(lblCaseInfo);
		caseinfoBarPan.add(m_caseInfoExpButton);
		
		m_BasePanel.add (caseinfoBarPan);
		
		// The notes panel wraps m_notes, which onCaseGet clears and setNoteData fills.
		m_caseNotesPan = createNotesPanel();
		m_caseNotesPan.setVisible(false);
		
		m_caseInfoExpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				//onExpand
				if(m_caseNotesPan.isVisible()){
					setNotePanVisible (false);
				}else{
					setNotePanVisible (true);
				}
			}
		});
		
		
		m_BasePanel.add(m_caseNotesPan);
		
		/************ CASE FILES ********************************************/
		m_BasePanel.add(PanelFactory.createFillerY(30));
		JLabel lblCase = new JLabel("Case Files");
		lblCase.setOpaque(false);
		lblCase.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		m_BasePanel.add(lblCase);
		
		JPanel caseInfoPan = createCaseInfoPanel(); 
		m_BasePanel.add(caseInfoPan);
		
		/***********************AccountTable ****************************/
		m_BasePanel.add(PanelFactory.createFillerY(30));
		
		m_AccountExpButton = new JButton(expIcon);
		m_AccountExpButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		m_AccountExpButton.setOpaque(false);
		JLabel lblShared = new JLabel(ResBase.L_DDX_SHARED_ACCOUNTS+"  ");
		lblShared.setOpaque(false);
		lblShared.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		
		JPanel accBar = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		accBar.setOpaque(false);
		accBar.add(lblShared);
		accBar.add(m_AccountExpButton);
		
		m_BasePanel.add(accBar);
		
		// Row for requesting cases by number; the lab and practice ID fields are read-only and are
		// filled from the account and case selections.
		m_requestCasesPan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel reqCaseLab = new JLabel("Request Case(s) # of Selected Lab from Web (2,5,7 or 2-7):");
		reqCaseLab.setOpaque(false);
		reqCaseLab.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		m_requestCasesPan.add(reqCaseLab);
		m_requestCasesPan.add(PanelFactory.createFillerX(10));
		m_reqCaseID = new RxTextField(20, 0);
		m_reqCaseID.setMaxLength(20);
		m_reqCaseID.setEditable(true);
		m_requestCasesPan.add(m_reqCaseID);
		m_requestCasesPan.add(PanelFactory.createFillerX(10));
		
		JLabel reqPractLab = new JLabel("Practice ID");
		reqPractLab.setOpaque(false);
		reqPractLab.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		m_requestCasesPan.add(reqPractLab);
		m_requestCasesPan.add(PanelFactory.createFillerX(10));
		m_reqPracticeID = new RxTextField(15, 0);
		m_reqPracticeID.setMaxLength(15);
		m_reqPracticeID.setEditable(false);
		
		m_requestCasesPan.add(m_reqPracticeID);
		m_requestCasesPan.add(PanelFactory.createFillerX(10));
		
		JLabel reqLabNameLab = new JLabel("Lab ID");
		reqLabNameLab.setOpaque(false);
		reqLabNameLab.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		m_requestCasesPan.add(reqLabNameLab);
		m_requestCasesPan.add(PanelFactory.createFillerX(10));
		m_reqLabID = new RxTextField(15, 0);
		m_reqLabID.setMaxLength(15);
		m_reqLabID.setEditable(false);
		m_requestCasesPan.add(m_reqLabID);
		
		m_requestCasesPan.add(PanelFactory.createFillerX(30));
		JButton btnReqCase = new JButton("Req Web Cases");
		btnReqCase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				requestWebCases();
			} //listener
		});
		m_requestCasesPan.add(btnReqCase);
		
		m_requestCasesPan.setVisible(false);
		
		m_BasePanel.add(PanelFactory.createSeparatorY());
		m_BasePanel.add(m_requestCasesPan);
		m_BasePanel.add(PanelFactory.createSeparatorY());
		
		m_accountsGBPanel = createAccountsPanel();
		m_accountsGBPanel.setVisible(false);
		m_AccountExpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				//onExpand
				if(m_accountsGBPanel.isVisible()){
					setAccountPanVisible (false);
				}else{
					setAccountPanVisible (true);
				}
			}
		});
		m_BasePanel.add(m_accountsGBPanel);
		
		
		
		m_BasePanel.add(PanelFactory.createSeparatorY());
		JPanel newCasePan = createNewCasePanel(); 
		m_BasePanel.add(newCasePan);
		m_BasePanel.add(PanelFactory.createSeparatorY());
		
		
		
		//CAD/CAM send type selection panel
		
		m_cadcamSelectionPanel = createCadCamSelPanel();
		m_BasePanel.add(m_cadcamSelectionPanel);
		m_cadcamSelectionPanel.setVisible(false);
		/************************* LOG **************************************/
		
		m_ExpandLogButton = new JButton(expIcon);
		m_ExpandLogButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		m_ExpandLogButton.setOpaque(false);
		JLabel lblLog = new JLabel(ResBase.L_LOG_LIST+"   ");
		lblLog.setOpaque(false);
		lblLog.setFont(new Font(cyrerex.RomexisLookAndFeel.getFontName(),Font.BOLD, 12));
		
		JPanel logBar = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		logBar.setOpaque(false);
		logBar.add(lblLog);
		logBar.add(m_ExpandLogButton);
		
		
		
		m_BasePanel.add(logBar);
		m_LogGBPanel = createLogPanel();
		m_LogGBPanel.setVisible(false);
		m_BasePanel.add(m_LogGBPanel);
		m_ExpandLogButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				//onExpand
				if(m_LogGBPanel.isVisible()){
					setLogPanVisible(false);
				}else{
					setLogPanVisible(true);
				}
			}
		});
		
		
	}
	
	/**
	 * Parses the case number field and calls onCaseGetNonLocal once per number. It needs a lab
	 * chosen in the accounts table and a practice ID taken from a previously selected case.
	 * Entries are split on commas, and an entry containing "-" is an inclusive range, so "2,5-7"
	 * requests 2, then 5, 6 and 7.
	 */
	private void requestWebCases(){
		if(m_reqLabID.getText().isEmpty()){
			m_log.append("Please select a lab.\r\n");
			validate();
			return;
		}
		if(m_reqCaseID.getText().isEmpty()){
			m_log.append("Please give a case #, cases (l,m,n) nor case limits (m - n).\r\n");
			validate();
			return;
		}
		if(m_practiceIDSelected.isEmpty()){
			m_log.append("No practice ID. Please select first an existing case\r\n");
			validate();
			return;
		}
		// Shared field read by onCaseGetNonLocal; the loop below sets m_caseIDSelected in the same
		// way before each call.
		m_labIDSelected =  m_reqLabID.getText();
		
		String token = "";
		String caseSelection = m_reqCaseID.getText();
		if( caseSelection.isEmpty()){
			m_log.append("Requested case string selection empty!\r\n");
			validate();
			return;
		}
		caseSelection = caseSelection.trim();
		
		String tokens[] = caseSelection.split(",");
		
		
		for(int i=0; i<tokens.length; i++){
			token = tokens[i];
			// An empty token, as in "2,,5", is logged and skipped.
			if(token.isEmpty()){
				m_log.append("(ERROR) Parse error of "+caseSelection+"!\r\n");
				validate();
				continue;
			}
			//if case requested => onGetCaseNonLocal (allow 100 cases per request)
			if(token.contains("-")){  //Have limits
				
				String tstr [] = token.split("-");
				try{
					tstr[0] = tstr[0].trim();
					int n1 = Integer.parseInt(tstr[0]);
					tstr[1] = tstr[1].trim();
					int n2 = Integer.parseInt(tstr[1]);
					// A range spanning more than 100 numbers, such as "1-150" with a span of 149,
					// stops the whole request, including tokens after it; numbers requested before
					// it stay requested.
					if( Math.abs(n2-n1) > 100){
						m_log.append("(ERROR) Parse error of "+token+"?\r\n");
						validate();
						return; //Refuse at all.
					}
					// A reversed range such as "7-2" passes the span check but requests nothing,
					// because the loop needs n1 <= n2.
					for( int nc = n1; nc <= n2; nc++){
						m_caseIDSelected = Integer.toString(nc);
						onCaseGetNonLocal();
					}
				}catch (Exception e){
					m_log.append("(ERROR) Parse error of "+token+"!\r\n");
					validate();
				}
			}else { //Only one
				// Only the whole field was trimmed, so a single number keeps spaces that follow a
				// comma: "2, 5" passes " 5" as the case ID.
				m_caseIDSelected = token;
				onCaseGetNonLocal();
			}
		}//for
		System.out.println("Handled request(s)");
	}
	
	/**
	 * Shows or hides the accounts table and the web request row together, swaps the arrow icon and
	 * repacks so the dialog grows or shrinks with them.
	 */
	private void setAccountPanVisible(boolean bOwn){
		ImageIcon icon;
		if(bOwn){
			icon = ResImg.loadIcon("i_expand_up.png");
			m_AccountExpButton.setIcon(icon);
			m_accountsGBPanel.setVisible(true);
			m_requestCasesPan.setVisible(true);
			pack();
		}else{
			icon = ResImg.loadIcon("i_expand_down.png");
			m_AccountExpButton.setIcon(icon);
			m_accountsGBPanel.setVisible(false);
			m_requestCasesPan.setVisible(false);
			pack();
		}
	}
	
	/**
	 * Builds the patient row, the image table fed by setImageData, the hidden progress bar and the
	 * new-case buttons. Get New Case Info starts disabled until onCreateNewCase has opened a case.
	 * Add File(s) starts disabled until ddxChangeActionPerformed enables it for an open case of
	 * the current patient.
	 */
	private JPanel createNewCasePanel(){
		/******** SELECT ACCOUNT and CASE Panel **********************************/
		JPanel pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		/******** SELECT Patient Panel **********************************/
		JPanel selectPatientPan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		selectPatientPan.add(new JLabel(ResBase.L_PATIENT));
		selectPatientPan.add(PanelFactory.createFillerX(20));
		m_PatientIDField  = new RxTextField(20, 0);
		m_PatientIDField.setEditable(false);
		String strPatientID = getPIDString();
		m_PatientIDField.setText(strPatientID);
		selectPatientPan.add(m_PatientIDField);
		selectPatientPan.add(PanelFactory.createFillerX(20));
		
		m_PatientNameField = new RxTextField(40, 0);
		m_PatientNameField.setEditable(false);
		String strPatient = m_curPatient.getLastName()+" "+m_curPatient.getFirstName(); 
		m_PatientNameField.setText(strPatient);
		
		selectPatientPan.add(m_PatientNameField);
		
		
		pan.add(selectPatientPan);
		
		
		pan.add(PanelFactory.createSeparatorY());
		
		/**************IMAGE table panel*************************************************/
		
		m_ImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		//Mask the cursor here so that the panel does not show a wait cursor
		m_ImagesPanel.setCursor(null);
		// Starts with no rows; setImageData replaces the whole data vector.
		String[][] imageData = new String[0][5];
		m_NewCaseTableModel = new DefaultTableModel( imageData, m_NewCaseTableHeaders );
		
		m_ImageTable = new JTable( m_NewCaseTableModel );
		
		m_ImageTable.setCursor(null); 
		//In DDXSenderDlg there should be a fixed size for the table.
		m_ImageTable.setPreferredScrollableViewportSize ( m_TableSize );
		JScrollPane imgsp = new JScrollPane();
		imgsp.getViewport().setBackground(m_ImageTable.getBackground());
		imgsp.getViewport().add(m_ImageTable);
		imgsp.setPreferredSize( m_TableSize );
		imgsp.setCursor(null);
		m_ImagesPanel.add( imgsp );
		
		//Listener
		MouseAdapter ml = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				System.out.println("Image selected ");
			}
		};
		
		// add mouse listener
		m_ImageTable.addMouseListener(ml);
		
		pan.add(m_ImagesPanel);
		
		pan.add(PanelFactory.createSeparatorY());
		
		/****************** Progress bar ********************************************************************/
		
		m_progressBar = new JProgressBar(0, 100);
		m_progressBar.setValue(0);
		m_progressBar.setStringPainted(true);
		m_progressBar.setForeground(Color.RED);
		pan.add(m_progressBar);
		m_progressBar.setVisible(false); //as default
		
		pan.add(PanelFactory.createSeparatorY());
		
		pan.add(PanelFactory.createSeparatorY());
		/****************** New Case BUTTONS List  *********************************************************************************/
		
		JPanel btns = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		btns.add (PanelFactory.createFillerX());
		
		btns.add (PanelFactory.createFillerX(10));

		m_caseTranslateButton = new JButton( "Get New Case Info" );
		m_caseTranslateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				// A null token means no new case is pending or its info was already read by
				// onCaseTranslateNew.
				if(m_caseToken == null){
					m_log.append("(ERROR) Token=null. No new case created on DDX site,  or info already read\r\n");
					validate();
					return;
				}
				onCaseTranslateNew();
			} //listener
		});
		m_caseTranslateButton.setEnabled(false); //enabled only, if a new case created on DDX site
		btns.add ( m_caseTranslateButton );
		btns.add (PanelFactory.createFillerX(20));
		
		m_caseNewButton = new JButton(ResBase.L_DDX_NEW_CASE_BUT);
		m_caseNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				// Clearing this flag lets the polling thread started by onCreateNewCase run until
				// the new case is found or the dialog is cancelled.
				m_bCaseCreated = false;
				onCreateNewCase();
			} //listener
		});
		btns.add (m_caseNewButton);
		
		m_caseAddFilesButton = new JButton( "Add File(s)");
		m_caseAddFilesButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae){
				// These IDs come from a case selection or from onCaseTranslateNew, and
				// resetEnvironment clears the practice and lab IDs after every send, so a case
				// must be selected again before each upload.
				if(m_practiceIDSelected.isEmpty() || m_caseIDSelected.isEmpty()||m_labIDSelected.isEmpty()){
					m_log.append("No case selected!\r\n Practice ID, case ID or lab ID empty!");
					validate();
					return;
				}
				// A package with m_b3shapeCase set passes with no listed files, because
				// exportCADCAMFiles creates them inside onCaseFileReplace.
				if(m_nFilesNames < 1 && !m_b3shapeCase){
					m_log.append("No Romexis files to be added!\r\n");
					validate();
					try {
						JOptionPane.showMessageDialog(null,"No files to export?\r\n");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				onCaseFileReplace();
			} //listener
		});
		m_caseAddFilesButton.setEnabled(false);
		btns.add (PanelFactory.createFillerX(20));
		btns.add (m_caseAddFilesButton);
		
		pan.add(PanelFactory.createSeparatorY());
		pan.add ( btns);
		pan.add(PanelFactory.createSeparatorY());
		
		return pan;
	}
	
	/**
	 * m_log is the log every handler appends to; it exists only after this runs, so createGUI must
	 * precede any handler that logs.
	 */
	private JPanel createLogPanel(){
		JPanel pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_log = new JTextArea(15,40);
		m_log.setEditable(false);
		
		JScrollPane logsp = new JScrollPane();
		logsp.getViewport().add(m_log);
		logsp.setPreferredSize(m_TextAreaSize);
		pan.add( logsp );
		return pan;
	}
	
	//Case notes panel
	private JPanel createNotesPanel(){
		// m_notes starts invisible and becomes visible only once setNoteData finds a patient first
		// name.
		JPanel pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_notes = new JTextArea(15,40);
		m_notes.setVisible(false);
		m_notes.setEditable(false);
		
		JScrollPane logsp = new JScrollPane();
		logsp.getViewport().add(m_notes);
		logsp.setPreferredSize(m_TextAreaSize);
		
		pan.add( logsp );
		return pan;
	}
	
	/**
	 * The panels come from m_Accounts and m_Cases, which keep their own tables and report
	 * selections back through DDXChangeEvent.
	 */
	private JPanel createAccountsPanel(){
		return  m_Accounts.createAccountsPanel();
	}
	
	private JPanel createCasesPanel(){
		return  m_Cases.createCasesPanel();
	}
	private JPanel createCaseInfoPanel(){
		return  m_Cases.createCaseInfoPanel();
	}
	/***********************************************************/
	
	//------------ Other functions -------
	public void setTestHost( String hName ){
		// The test setters only store values; setTestEnv reads them to build DDXServices, so they
		// must be called before it.
		m_testHost = hName;
	}
	public void setTestKey1( String key ){
		m_appTestKey = key;
	} 
	public void setTestKey2( String key ){
		m_appTestPrvKey = key;
	} 
	
	public void setTestProxy( String proxy ){
		m_testProxy = proxy;
	} 
	public void setTestProxyPort( int port ){
		m_testProxyPort = port;
	} 
	/**
	 * Replaces any service with a DDXServices built from the stored host, keys and proxy, then
	 * loads accounts and the case file, the same steps the constructor takes when an application
	 * is present.
	 */
	public void setTestEnv(){
		m_DDXServices = new DDXServices(m_testHost, m_appTestKey, m_appTestPrvKey, m_testProxy, m_testProxyPort);
		onGetAccounts();
		readCasesFromXMLFile();
	} 
	
	//When selected files are available
	public void setFileNames(String[] fileNames) {
		// Stores the paths and their count. Unless a transfer is running, it also clears
		// m_bFilesSent and writes the paths, each followed by ";", to a backup file named from the
		// patient ID, so ["a.stl","b.stl"] gives "a.stl;b.stl;". A null array only logs. The names
		// and count are replaced before the running check, so that check skips only the flag reset
		// and the backup.
		if(fileNames == null){
			m_log.append("(ERROR) setFileNames() - 'fileNames' = null \r\n");
			validate();
			return;
		}
		m_fileNames = fileNames;
		m_nFilesNames = m_fileNames.length; 
		for (int i = 0; i < m_nFilesNames; i++) {
			System.out.println(m_fileNames[i]);
		}
		
		if (m_bSendingThreadRunning) {
			m_log.append("(WARNING) Adding/downloading file(s) still running!\r\n");
			validate();
			return;
		}
		m_bFilesSent = false;
		m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		//Create a backup file of images to be sent
		String strID = getPIDString();
		if (strID.isEmpty()) {
			m_log.append("(Error) Patient ID empty! \r\n");
			validate();
			return;
		}
		m_imageNamesBackupFile = DDXTools.createNamesOfImagesFilePath(strID);
		File backupFile  = new File(m_imageNamesBackupFile);
		if (backupFile != null) {
			FileWriter fw = null;
			// A write failure is only printed, and the names stay set for upload.
			try {
				fw = new FileWriter(backupFile);
				for (String filename : m_fileNames) {
					fw.write(filename + ";");
				}
				fw.close();
			} catch (IOException ea) {
				ea.printStackTrace();
			}
		} else {
			m_log.append("(Warning) Could not create a backup file: "+ m_imageNamesBackupFile +" for image names!\r\n");
			validate();
		}
	}
	
	/**
	 * Builds one table row per ImageInfo, taking the comment from the attribute list at the same
	 * index of imInfo. The type column follows getImageType: 1 panoramic, 2 cephalometric, 3
	 * intraoral, 4 photo, 8 surface, 9 surface for the CAD/CAM case subtype or other otherwise,
	 * anything else CBCT. ii is also kept in m_ImageInfos, which case selection scans for a
	 * non-zero size.
	 */
	public void setImageData(ImageInfo[] ii, LinkedList imInfo[]){
		m_ImageInfos = ii;
		int listSize = m_ImageInfos.length;
		String imageData[][] = new String[listSize][5];  
		ImageInfo thumb = null;
		double nImageKB = 0; 
		LinkedList attrib = null;
		for(int i=0; i<m_ImageInfos.length; i++){
			thumb = m_ImageInfos[i];
			attrib = imInfo[i];
			String strComment = null;
			if(attrib != null){
				ImageAttrib imAttr;
				for (int nAttr = 0; nAttr < attrib.size(); nAttr++) {
					imAttr = (ImageAttrib) attrib.get(nAttr);
					// Only the first comment attribute in the list is used.
					if (imAttr.getAttribType() == CImage.AT_IMAGE_COMMENTS) //comment attribute
					{
						strComment = imAttr.getStringValue();
						break; //only one comment set by user 
					}
				}
			}
			//Romexis semantics
			int nOrdinal = 5;
			if(thumb != null){
				nOrdinal = thumb.getImageType();
				// The KB column is the size divided by 1024, so 5120 bytes is shown as 5.0; a zero
				// result shows L_CALCULATES instead of a number.
				nImageKB = thumb.getImageSize()/1024;
			}	
			String strType = RxText.L_CBCT; 
			if(nOrdinal == 1){
				strType = RxText.L_PANORAMIC;
			}else if(nOrdinal == 2){
				strType = RxText.L_CEPHALOMETRIC;
			}else if(nOrdinal == 3){
				strType = RxText.L_INTRAORAL;
			}else if(nOrdinal == 4){
				strType = RxText.L_PHOTO;
			}else if(nOrdinal == 8) {  //surface
				strType = RxText.L_SURFACE;
			}
			else if(nOrdinal == 5) {
				strType = RxText.L_CBCT;
			}
			else if(nOrdinal == 9){
				//9 CAD
				if(thumb.getImageSubType() == CImage.IST_CADCAM_CASE ){
					strType = RxText.L_SURFACE;
				} else {
					strType = RxText.L_OTHER;
				}
			}
			else{
				strType = RxText.L_CBCT;
			}
			
			// Fill the table details to be send
			String[] curRow = new String[5];
			curRow[0] = strType;
			if(nImageKB == 0){
				curRow[1] = ResBase.L_CALCULATES;
			}else{
				curRow[1] = ""+nImageKB;
			}
			curRow[2] = RxTimeTools.formatDate(thumb.getImageDate());
			int nUDate = thumb.getUpdatedDate();
			String strUpdated = "";
			// A non-positive updated date leaves the column empty.
			if(nUDate > 0){
				strUpdated = RxTimeTools.formatDate(nUDate);
			} 
			curRow[3] = strUpdated;  
			if(strComment == null){
				strComment = "";
			}
			curRow[4] = strComment;  
			imageData[i] = curRow;
		}	
		// Data available in table 
		m_NewCaseTableModel.setDataVector( imageData, m_NewCaseTableHeaders );
		m_ImageTable.validate();
		m_ImagesPanel.validate();
	}
	
	
	/**
	 * Prepares a CAD/CAM upload. It sets m_b3shapeCase when the main model has the binary
	 * attribute or a positive summary count, then fills the image table from a background thread.
	 * main3dObj must be non-null, because its attributes are read before the thread starts. The
	 * thread sets m_nFilesNames to the surface model count, takes each model's size on disk from
	 * m_ImagingProxy and adjusts the send-type defaults before calling setImageData and pack.
	 */
	public void init3DCloudPackage( CImage main3dObj, LinkedList<CImage> surfaceModels, boolean moduleIsCadCam, boolean isCadCamSelected ) {
		m_b3shapeCase = false;
		m_isCadCamModule = moduleIsCadCam;
		m_isCadCamCaseSelected = isCadCamSelected;
		if(m_isCadCamCaseSelected){
			m_cadcamSelectionPanel.setVisible(true);
			
		}
		
		
		m_surfaceModels = surfaceModels;
		
		m_surf3D = main3dObj;
		
		boolean bShapeBinary = false;
		
		if( m_surf3D.getAttrib(CImage.AT_CADCAM_3OXZ_BINARY) != null ){
			bShapeBinary = true;
		}
		final boolean expShapeBinary = bShapeBinary;
		boolean bShapeSummary = false;
		ImageAttrib attrib = m_surf3D.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE_3SHAPE);
		if(attrib != null){
			// The attribute's int value is a count; only a count above zero marks a summary.
			int nCount = attrib.getIntValue();
			if(nCount > 0){
				bShapeSummary = true;
			}
		}
		final boolean expShapeSummary = bShapeSummary;
		
		if(expShapeBinary || expShapeSummary){
			m_b3shapeCase = true;
		}
		// Everything below runs on this new thread, so m_nFilesNames, the table and the radio
		// defaults are updated only after it gets to run.
		new Thread(new Runnable(){
			public void run(){
				try{
					ImageInfo[] ii = null;
					LinkedList[] listmem = null;
					
					// A null list counts as no surface models.
					int surfaceModelCount = surfaceModels == null ? 0 : surfaceModels.size();
					m_nFilesNames = surfaceModelCount;
					
					ii = new ImageInfo[surfaceModelCount];
					listmem	= new LinkedList[surfaceModelCount];
					if(surfaceModels != null &&  !surfaceModels.isEmpty() && surfaceModelCount > 0 ){
						CImage curSurface;
						
						for (int i=0;i<surfaceModels.size();i++) {
							curSurface = surfaceModels.get(i);
							
							ImageInfo info = new ImageInfo(curSurface.getImageInfo());
							
							try {
								// Sizes are read from disk so the table and the can-send check in
								// ddxChangeActionPerformed see real values; a failed lookup keeps
								// the size taken from getImageInfo.
								Long lg = m_ImagingProxy.getImageSizeOnDisk(curSurface, 1);
								if(lg != null){
									info.setImageSize(lg.intValue());
								}
								
								String lowresImageData = curSurface.getStringAttrib( CImage.AT_CADCAM_PLY_BINARY );
								if(lowresImageData != null && !lowresImageData.isEmpty() ){
									Long size = m_ImagingProxy.getImageSizeOnDisk(curSurface, CImage.AT_CADCAM_PLY_BINARY );
									// Half of each PLY size on disk is added to
									// m_PlyZipEstimateBytes as an estimate, so 10,000,000 bytes
									// adds 5,000,000. The sum accumulates across calls, and this
									// class never resets it.
									if(size != null) {
										//estimate...
										m_PlyZipEstimateBytes += (long)(size.longValue()*0.5);
									}
								}
							} catch (RemoteException ee) {
								ee.printStackTrace(System.out);
							} catch (Exception ea) {
								ea.printStackTrace(System.out);
							} 
							
							ii[i] = info;
							LinkedList memL = curSurface.getAttributes();
							listmem[i] = memL;
						}
					}	
					if (m_isCadCamCaseSelected && main3dObj != null) {
			
						if (main3dObj != null) {
							ImageInfo fii = new ImageInfo(main3dObj.getImageInfo());
							try {
								Long lg = m_ImagingProxy.getImageSizeOnDisk(main3dObj, 1);
							} catch (RemoteException e) {
								e.printStackTrace(System.out);
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}
						}
						
						
						// With no surface models there is nothing to export as STL, so that choice
						// is disabled and the native case is selected.
						if(surfaceModels == null || surfaceModels.isEmpty()){
							//MESH is missing. Do not allow!
							if(m_sendOnlyCadcamSTLs != null){
								m_sendOnlyCadcamSTLs.setEnabled(false);
							}
							if(m_sendCadcamCase != null){
								m_sendCadcamCase.setSelected(true);
							}
						}
						//Is 3SHAPE => overrides default
						if( expShapeBinary || expShapeSummary ){
							if(m_sendCadcamCase != null){
								m_sendCadcamCase.setSelected(false);
							}
							if(m_sendOnlyCadcam3ShapeFiles != null){
								m_sendOnlyCadcam3ShapeFiles.setSelected(true);
							}
						}
		
					}
					setImageData(ii,listmem);
				}catch (Exception ex){
					ex.printStackTrace(System.out);
				}
				
				pack();
			}
		}).start();
		
	
	}
	
	//Refresh accounts from DDX site in a background thread
	public void updateAccounts(){
		// Runs onGetAccounts off the calling thread; any exception is printed and the current
		// accounts stay.
		new Thread (){
			public void run(){
				try {
					onGetAccounts();
				}catch(Exception ex){
					ex.printStackTrace(System.out);
				}
			}
		}.start();
	}
	
	/************* DDX Case/Image mngmnt  *************************************************************************/
	//------ DDX case handling ------
	
	// Opens a new case in web browser on DDX site
	protected void onCreateNewCase(){
		// Opens the new-case page through setCaseNewWB, sending the patient's data and a fresh
		// random UUID token, saves the token to a backup file named from the patient ID and starts
		// polling for the created case. Without services or a patient ID it stops before any token
		// is made, and a failed browser start stops before polling.
		m_log.append("Create new case using Web Browser on DDX site...\r\n");
		validate();
		
		if(m_DDXServices == null){
			m_log.append("DDX services not active. DDXServices=null\r\n");
			validate();
			return;
		}
		Map patInfo = new HashMap();
		patInfo.put("provider", "TODO: Practice Provider from settings");
		patInfo.put("first_name",  m_curPatient.getFirstName().trim()); 
		patInfo.put("last_name", m_curPatient.getLastName().trim());
		// Gender is sent only when it is non-empty.
		if(!m_curPatient.getGender().isEmpty()){
			patInfo.put("gender",m_curPatient.getGender());
		}
		String strID = getPIDString();
		if(strID.isEmpty()){
			m_log.append("(Error)onCreateNewCase():  Patient ID empty! \r\n");
			validate();
			return;
		}
		patInfo.put("external_id",strID);
		Person p = m_curPatient.getPerson();
		// The attribute is optional; pm_id is added only when it exists.
		PersonAttrib pmAttr = m_curPatient.getAttrib( 160 );
		if(pmAttr != null){
			patInfo.put("pm_id",pmAttr.getStringValue());
		}
		// The date of birth is sent in ISO 8601 form.
		patInfo.put("dob",  RxTimeTools.formatISO8601Date(p.getDateOfBirth()) );
	
		// get TOKEN = caseToken
		m_caseToken = UUID.randomUUID().toString(); 
		
		//Create a backup file
		m_tokenBackupFile = DDXTools.createTokenFilePath( strID );
		File backupFile  = new File(m_tokenBackupFile);
		if(backupFile != null){
			FileWriter fw = null;
			
			try{
				fw = new FileWriter(backupFile);
				fw.write(m_caseToken);
				fw.close();
			}catch (IOException exx) {
				m_log.append("(ERROR) Writing token into backup file: "+m_tokenBackupFile+"\r\n");
				validate();
				exx.printStackTrace();
            }
		}else{
			m_log.append("(Warning) Could not create a backup file: "+m_tokenBackupFile+" for token!\r\n");
			validate();
		}
		
		if( !m_DDXServices.setCaseNewWB(m_caseToken, patInfo)){
			m_log.append("FAILED to start a new case WEB Browser!\r\n");
			validate();
			return;
		}
		m_caseTranslateButton.setEnabled(true);
		
		// Calls onCaseTranslateNew at once and then every 60 seconds until m_bCaseCreated is set,
		// by a successful translate or by onCancel, or until an exception ends the loop. An HTTP
		// failure inside onCaseTranslateNew only logs, so polling continues.
		new Thread (){
			public void run(){
				boolean exc = false;
				while (!m_bCaseCreated && !exc) {
					try {		
						m_log.append("Tries to get info about the new case from DDX site when created \r\n");
						validate();
						onCaseTranslateNew( );
						
						try {
							Thread.sleep(60000); 
						} catch (InterruptedException e) {
						}
							
					} catch (Exception ex) {
							exc = true;
							ex.printStackTrace(System.out);
							m_log.append("(ERROR) Exception on 'onCaseTranslatenew()'!\r\n");
							validate();
					}
				}
					if (m_bCaseCreated) {
						m_log.append("New case info got from DDX site.\r\n");
						validate();
					}
			}
		}.start(); //thread
			
		
	}
	
	/*** GET CASE NONLOCAL  ****
	 * User has requested a case from web site. Case is not necessarily created
	 * on romexis site. It is enough given data get without exception.
	 * App "copies" the data for its internal use.
	 */
	
	protected void onCaseGetNonLocal( ) {
		// Fetches one case by m_labIDSelected, m_caseIDSelected and m_practiceIDSelected into
		// ExistingCaseNonLocal.xml and, when the response has no error element, builds a CCase
		// from it, turning empty fields into "..." and the name into "last,first". A case whose ID
		// is not yet in the local list is added with the selected practice ID, and the response
		// file is renamed Case_<external id>_<case>.xml, such as Case_1234_7.xml, or
		// Case_..._7.xml when the ID was missing. A known case leaves the local list and the file
		// unchanged.
		m_log.append( "(Request Web Case) Get info about an existing web case or  about case created on another workstation.\r\n");
		validate();
		
		String 	 strFileName = DDXTools.createCasePath( "ExistingCaseNonLocal.xml" ); //the info storage
		int code = m_DDXServices.getCaseGet( m_labIDSelected, m_caseIDSelected, m_practiceIDSelected, strFileName );
		
		// Only HTTP 200 goes on to parsing; any other code is logged.
		if (code != 200) {
			m_log.append("FAILED. HTTP response code=" + code + ".\r\n");
			validate();
			return;
		}
		// Handle the xml file
		String strQuery = "//response/error";	
		String mem = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
		if (mem.isEmpty()) {
			// No error. 
			strQuery = "//response/lab_id";
			mem = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
			if(!mem.isEmpty()){
				// A non-empty lab_id also ends a pending new-case poll.
				m_bCaseCreated = true;
				m_log.append("Existing case info OK.\r\n");
				
			} 
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Document doc = null;
			InputSource is = new InputSource(strFileName);
			if (is == null) {
				m_log.append("(Error) Could not attach to XML file: " + strFileName + ".\r\n");
				validate();
				return;
			}
			strQuery = "//response/id";
			String caseID = DDXTools.evaluateFirstValue(strQuery, is);
			if (caseID.isEmpty()) {
				m_log.append("(Error on OnCaseGet()) case ID is empty!  \r\n");
				validate();
			}
			strQuery = "//response/patient/last_name";
			String strLName = DDXTools.evaluateFirstValue(strQuery, is);
			if (strLName.isEmpty()) {
				strLName = "...";
			}
			strQuery = "//response/patient/first_name";
			String strFName = DDXTools.evaluateFirstValue(strQuery, is);
			if (strFName.isEmpty()) {
				strFName = "...";
			}
			String patName = strLName + "," + strFName;
			
			
			CCase ccase = new CCase();
			ccase.setLab_id( m_labIDSelected);
			ccase.setCase_id(caseID);
			ccase.setPatient_name(patName);

				 
			strQuery = "//response/add_date";
			String add_date = DDXTools.evaluateFirstValue(strQuery, is);
			if (add_date.isEmpty()) {
				add_date = "...";
			}
			ccase.setAdd_date(add_date);
				
			strQuery = "//response/update_date";
			String update_date = DDXTools.evaluateFirstValue(strQuery, is);
			if (update_date.isEmpty()) {
		
				update_date = "...";
			}
			ccase.setUpdate_date(update_date);

			strQuery = "//response/cancelled_date";
			String cda = DDXTools.evaluateFirstValue(strQuery, is);
			if (cda.isEmpty()) {
				cda = "...";
			}
			ccase.setCancelled_date(cda);
			
			strQuery = "//response/cancelled_by";
			String cby = DDXTools.evaluateFirstValue(strQuery, is);
			if (cby.isEmpty()) {
		
				cby = "...";
			}
			ccase.setCancelled_by(cby);
			strQuery = "//response/status";
			String status = DDXTools.evaluateFirstValue(strQuery, is);
			if (status.isEmpty()) {
				status = "...";
			}
			ccase.setStatus(status);
			strQuery = "//response/patient/external_id";
			String ext_id = DDXTools.evaluateFirstValue(strQuery, is);
			if (ext_id.isEmpty()) {
				ext_id = "...";
			}
			ccase.setPatient_external_id(ext_id);
			// Kept for the rename below, which names the file by the web case's external ID rather
			// than the current patient's.
			String tmp_ext_id = ext_id; //in case renaming of original file will be needed. If case was not yet there
			
			
			//Add case into case list from web site data, if not yet there
			
			
			if( !replaceCaseXML(ccase, true)){  //Case # not found
				String mem_1 = "(onCaseGetNonLocal) case # " + caseID + " not found in local case list. Adding case.\r\n";
				m_log.append(mem_1);
				validate();
				ccase.setPractice_id(m_practiceIDSelected);
				addCaseXML(ccase);
				if (m_caseXMLFile != null) {
					ArrayList<CaseXML> caseList = new ArrayList<CaseXML>();
					if (m_listCaseXML != null) {
						int nCases = m_listCaseXML.size();
						if (nCases > 0) {
							CaseXML allCases[] = null;
							for (int i = 0; i < nCases; i++) {
								caseList.add(m_listCaseXML.get(i));
							}
							m_Cases.setCases(caseList);	//with new case
						} else {
							m_log.append("(ERROR) No case in XML list.\r\n");
							validate();
						}
						//Rename the current file to "Case_<patient>_<case>"
						
						File oldf = new File(strFileName);
						m_caseFileNameResponse = DDXTools.createCasePath("Case_" + tmp_ext_id+"_"+ m_caseIDSelected+ ".xml");
						if (!oldf.renameTo(new File(m_caseFileNameResponse))) {
							mem_1 = "(OS Error - renameTo) Could not create an updated case file as "+m_caseFileNameResponse+"\r\n";	
							m_log.append(mem_1);
							validate();
						}
					} else {
						m_log.append("(ERROR) No case list!?\r\n");
						validate();
					} 
				} 
			} //add case
			return;
		} //error empty
		
		// Reached only when an error element was present; its error_message is logged with the
		// case number.
		strQuery = "//response/error_message";
		String strErrNum = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
		m_log.append("Case # "+m_caseIDSelected+"Error_message: " + strErrNum + "\r\n");
		validate();
	}
	
	
	
	/****** GET INFO OF AN EXISTING CASE ********************/
	/* Get Status and info about CASE ID, within CURRENT PRACTICE on ddx site. */

	protected void onCaseGet( ) {
		// Fetches the selected case into ExistingCase.xml and moves it over
		// Case_<m_patientID>_<case>.xml, keeping the previous file as .backup until the move
		// succeeds. It then parses the file for the case file list and the case fields. The local
		// entry is updated through replaceCaseXML(ccase, false), and the table is refreshed only
		// when that rewrote the file; setNoteData refills the notes. This runs on every case
		// selection and after each upload.
		m_Cases.setCaseFiles(null);
				
		// Notes are cleared and hidden first, so text from the previous case never remains if this
		// call fails.
		m_notes.setVisible(false); //Only updated for Case get
		m_notes.setText("");
		m_log.append("Get info of an existing case from DDX site\r\n");
		validate();
		
		String 	 strFileName = DDXTools.createCasePath( "ExistingCase.xml" ); //the info storage
		int code = m_DDXServices.getCaseGet( m_labIDSelected, m_caseIDSelected, m_practiceIDSelected, strFileName );
		
		if (code != 200) {
			m_log.append("FAILED. HTTP response code=" + code + ".\r\n");
			validate();
			return;
		}
		// Handle the xml file
		String strQuery = "//response/error";
		String mem = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
		if (mem.isEmpty()) { //has no errors
			strQuery = "//response/lab_id";
			mem = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
			if(!mem.isEmpty()){
				m_bCaseCreated = true;
				m_log.append("Existing case info OK.\r\n");
				
			} 
			//Rename original file, if exists
			m_caseFileNameResponse = DDXTools.createCasePath( "Case_" +m_patientID+"_"+ m_caseIDSelected+".xml" );
			try {
				File oldf = new File(m_caseFileNameResponse);
				if (oldf.exists()) {
					// A failed backup rename returns before the new file is moved, so the old file
					// stays in place.
					if (!oldf.renameTo(new File(m_caseFileNameResponse+".backup"))) {
						m_log.append("(OS Error - renameTo) Could not create a backup of file as " + m_caseFileNameResponse + ".backup\r\n");
						validate();
						return;
					}
				} else {
					m_log.append("(Warning) Case file: " + m_caseFileNameResponse + " did not exist on disk \r\n");
					validate();
				}

				File fxml = new File(strFileName);
				if (fxml.renameTo(new File(m_caseFileNameResponse))) {
					File oldfile =new File(m_caseFileNameResponse+".backup");
					if (!oldfile.delete()) {
						m_log.append("(OS Error - onGetCase) Could not delete backup " + m_caseFileNameResponse+ ".backup\r\n");
						validate();
					}
				} else {
					m_log.append("(OS Error - renameTo) Could not create an updated case file as " + m_caseFileNameResponse + ". Cancel backup.\r\n");
					validate();
					File oldfile = new File(m_caseFileNameResponse+".backup");
					//Rename the backup as the original
					if (!oldfile.renameTo(new File(m_caseFileNameResponse))) {
						m_log.append("(OS Error - renameTo) Could not create an original case file from backup of file as " + m_caseFileNameResponse + "\r\n");
						validate();
					}return;
				}
			} catch (Exception ex) {
				m_log.append("(OS Error - renameTo exception ) Could not rename file as\r\n");
				validate();
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// This parser feature makes the parser reject any document that contains a DOCTYPE
				// declaration.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Document doc = null;
			InputSource is = new InputSource(m_caseFileNameResponse);
			if (is == null) {
				m_log.append("(Error) Could not attach to XML file: " + m_caseFileNameResponse + ".\r\n");
				validate();
				return;
			}
			try {
				// A parse failure leaves doc null, and that null is what DDXTools.getFilesOfCase
				// receives below.
				doc = db.parse(is);
			} catch (SAXException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			strQuery = "//response/id";
			String caseID = DDXTools.evaluateFirstValue(strQuery, is);
			if (caseID.isEmpty()) { //Case ID
				m_log.append("(Error on OnCaseGet()) case ID is empty!  \r\n");
				validate();
			}
			strQuery = "//response/patient/last_name";
			String strLName = DDXTools.evaluateFirstValue(strQuery, is);
			if (strLName.isEmpty()) {
				strLName = "...";
			}
			strQuery = "//response/patient/first_name";
			String strFName = DDXTools.evaluateFirstValue(strQuery, is);
			if (strFName.isEmpty()) {
				strFName = "...";
			}
			String patName = strLName + "," + strFName;
			
			// The case's file list is shown in the case files panel of m_Cases.
			ArrayList caseFiles = DDXTools.getFilesOfCase(doc);
			m_Cases.setCaseFiles(caseFiles);
			
			validate();
			
			CCase ccase = new CCase();
			ccase.setLab_id( m_labIDSelected);
			ccase.setCase_id(caseID);
			ccase.setPatient_name(patName);

				 
			strQuery = "//response/add_date";
			String add_date = DDXTools.evaluateFirstValue(strQuery, is);
			if (add_date.isEmpty()) {
				add_date = "...";
			}
			ccase.setAdd_date(add_date);
				
			strQuery = "//response/update_date";
			String update_date = DDXTools.evaluateFirstValue(strQuery, is);
			if (update_date.isEmpty()) {
		
				update_date = "...";
			}
			ccase.setUpdate_date(update_date);

			strQuery = "//response/cancelled_date";
			String cda = DDXTools.evaluateFirstValue(strQuery, is);
			if (cda.isEmpty()) {
				cda = "...";
			}
			ccase.setCancelled_date(cda);
			
			strQuery = "//response/cancelled_by";
			String cby = DDXTools.evaluateFirstValue(strQuery, is);
			if (cby.isEmpty()) {
		
				cby = "...";
			}
			ccase.setCancelled_by(cby);
			strQuery = "//response/status";
			String status = DDXTools.evaluateFirstValue(strQuery, is);
			if (status.isEmpty()) {
				status = "...";
			}
			ccase.setStatus(status);
			strQuery = "//response/patient/external_id";
			String ext_id = DDXTools.evaluateFirstValue(strQuery, is);
			if (ext_id.isEmpty()) {
				ext_id = "...";
			}
			ccase.setPatient_external_id(ext_id);
			
			
			if(replaceCaseXML(ccase, false)){
				if (m_caseXMLFile != null) {
					ArrayList<CaseXML> caseList = new ArrayList<CaseXML>();
					if (m_listCaseXML != null) {
						int nCases = m_listCaseXML.size();
						if (nCases > 0) {
							CaseXML allCases[] = null;
							for (int i = 0; i < nCases; i++) {
								caseList.add(m_listCaseXML.get(i));
							}
							m_Cases.setCases(caseList);
							m_log.append("Cases updated on table model.\r\n");
							validate();
						} else {
							m_log.append("(ERROR) No case in XML list.\r\n");
							validate();
						}
					} else {
						m_log.append("(ERROR) No case list!?\r\n");
						validate();
					}
				}
			}
			
			setNoteData(is);
			
		} else { // has errors
			
			strQuery = "//response/error_message";
			String strErrNum = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
			m_log.append("Error_messagenum: " + strErrNum + "\r\n");
			validate();
			
		}
	}
	
	
	/**
	 * Appends one labelled line to m_notes for each non-empty response field, in a fixed order;
	 * absent fields are skipped. Text is appended, so callers clear m_notes first, as onCaseGet
	 * does. m_notes becomes visible only when a patient first name is present.
	 */
	protected void setNoteData(InputSource is){
		String strQuery;	
		//Note info
		String mem;
		strQuery = "//response/online";
		mem = DDXTools.evaluateFirstValue(strQuery, is);  
		if (!mem.isEmpty()) {
			m_notes.append("Online: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/provider_id";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Provider id: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/provider";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Provider: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/patient_appointment_day";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Patient Appointment Day: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/practice_confirmed";	
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Practice Confirmed: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/send_to_lab_date";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Send to Lab Date: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/arrival_date";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Arrival Date: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/delivery_date";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Delivery Date: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/shipping_type";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Shipping Type: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/ship_tracking_code";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Ship Tracking Code: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/emergency";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Emergency: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/try_in";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Try In: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/shade_comments";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Shade Comments: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/on_hold";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("On Hold: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/patient/external_id";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Patient External ID: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/patient/first_name";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.setVisible(true);
			m_notes.append("Patient First Name: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/patient/last_name";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Patient Last Name: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/patient/dob";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Patient DoB: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/patient/gender";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Patient Gender: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/patient/pm_id";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Patient PM_ID: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/procedures/procedure/code";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Procedure Code: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/procedures/procedure/name";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Procedure Name: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/procedures/procedure/attributes/attribute/type";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Procedure Type: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/procedures/procedure/attributes/attribute/value";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Procedure Type Value: " + mem+"\r\n");
		}
		//Note info
		strQuery = "//response/notes/note/note";
		mem = DDXTools.evaluateFirstValue(strQuery, is); 
		if (!mem.isEmpty()) {
			m_notes.append("Note:" + mem+"\r\n");
		}
		validate();
	}
	
	
	/*** GET INFO OF AN NEW CASE ***/
	// Token given to setCaseNewWB() is used in getCaseTokenTranslate() 
	protected void onCaseTranslateNew( ){
		// Asks the service which case the pending m_caseToken produced and stores the answer in
		// NewCase.xml. With no error element it ends polling, clears the token, disables Get New
		// Case Info and deletes the token backup. It then makes the new case the selected one from
		// its id, lab_id and practice_id, adds it to the local list, renames the response to
		// Case_<patient ID>_<case>.xml and uploads any files already set. An error element is only
		// logged, so the poll tries again.
		String strReq = "";
		
		m_log.append("Get info of a new created case from DDX site\r\n");
		validate();
		String 	 strFileName = DDXTools.createCasePath( "NewCase.xml" ); //the info storage
		
		int code = m_DDXServices.getCaseTokenTranslate(m_caseToken,  strFileName);
		if (code != 200 ) {
			m_log.append("FAILED. HTTP response code=" + code + ".\r\n");
			validate();
			return;
		}
		// Handle the xml file
		String strQuery = "//response/error";
		String mem = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
		if (mem.isEmpty()) {
			// EXISTS. => NO ERRORS
			strQuery = "//response/lab_id";
			mem = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
			// Both branches mark the case as handled: an empty lab_id is logged but still stops
			// polling and clears the token.
			if(!mem.isEmpty()){
				m_bCaseCreated = true;
				m_log.append("OK. New case handled.\r\n");
				m_caseToken = null;
			} 
			else //has errors
			{
				m_bCaseCreated = true;
				m_log.append("ERROR. No response error but LAB_ID is empty!\r\n");
				m_caseToken = null;
				
			}
			validate();
			m_caseTranslateButton.setEnabled(false);
			
			//delete backup token file 
			File oldfile = new File(m_tokenBackupFile);
			if (!oldfile.delete()) {
				m_log.append("(Warning) Failed to delete backup token file: "+m_tokenBackupFile+"\r\n");
				validate();
			}
			File fxml = new File( strFileName);
			InputSource is = new InputSource(strFileName);
			if (is == null) {
				m_log.append("(Error) Could not attach to XML file: " + strFileName + ".\r\n");
				validate();
				return;
			}
			strQuery = "//response/id";
			// These overwrite the selection fields, so the automatic upload below goes to the new
			// case.
			m_caseIDSelected = DDXTools.evaluateFirstValue(strQuery, is);
			if (m_caseIDSelected.isEmpty()) {
				m_log.append("(Error) case ID is empty!  Can not send file(s).\r\n");
				validate();
			}
			strQuery = "//response/lab_id";
			m_labIDSelected = DDXTools.evaluateFirstValue(strQuery, is);
			if (m_labIDSelected.isEmpty()) {
				m_log.append("(Error) labId is empty! Can not send file(s).\r\n");
				validate();
			}
			
			strQuery = "//response/practice_id";
			 m_practiceIDSelected = DDXTools.evaluateFirstValue(strQuery, is);
			if (m_practiceIDSelected.isEmpty()) {
				m_log.append("(Error) practice ID is empty!  Can not send file(s).\r\n");
				validate();
			}
			CCase ccase = new CCase();
			ccase.setLab_id(m_labIDSelected);
			ccase.setCase_id(m_caseIDSelected);
			ccase.setPractice_id(m_practiceIDSelected);
			strQuery = "//response/add_date";
			String add_date = DDXTools.evaluateFirstValue(strQuery, is);
			if (add_date.isEmpty()) {
				add_date = "...";
			}
			ccase.setAdd_date(add_date);
			
			strQuery = "//response/update_date";
			String update_date = DDXTools.evaluateFirstValue(strQuery, is);
			if (update_date.isEmpty()) {
		
				update_date = "...";
			}
			ccase.setUpdate_date(update_date);

			strQuery = "//response/cancelled_date";
			String cda = DDXTools.evaluateFirstValue(strQuery, is);
			if (cda.isEmpty()) {
				cda = "...";
			}
			ccase.setCancelled_date(cda);
			
			strQuery = "//response/cancelled_by";
			String cby = DDXTools.evaluateFirstValue(strQuery, is);
			if (cby.isEmpty()) {
		
				cby = "...";
			}
			ccase.setCancelled_by(cby);
			
			strQuery = "//response/status";
			String status = DDXTools.evaluateFirstValue(strQuery, is);
			if (status.isEmpty()) {
				status = "...";
			}
			ccase.setStatus(status);
		
			strQuery = "//response/patient/external_id";
			String ext_id = DDXTools.evaluateFirstValue(strQuery, is);
			if (ext_id.isEmpty()) {
				ext_id = "...";
			}
			ccase.setPatient_external_id(ext_id);
			
			//Patient name
			strQuery = "//response/patient/last_name";
			String strLName = DDXTools.evaluateFirstValue(strQuery, is);
			if (strLName.isEmpty()) {
				strLName = "...";
			}
			strQuery = "//response/patient/first_name";
			String strFName = DDXTools.evaluateFirstValue(strQuery, is);
			if (strFName.isEmpty()) {
				strFName = "...";
			}
			ccase.setPatient_name(strLName +","+strFName);
					
			// Added without a duplicate check, unlike in onCaseGetNonLocal.
			addCaseXML(ccase);
			if (m_caseXMLFile != null) {
				ArrayList<CaseXML> caseList = new ArrayList<CaseXML>();
				if (m_listCaseXML != null) {
					int nCases = m_listCaseXML.size();
					if (nCases > 0) {
						CaseXML allCases[] = null;
						for (int i = 0; i < nCases; i++) {
							 caseList.add(m_listCaseXML.get(i));
						}
						m_Cases.setCases(caseList);
					} else {
						m_log.append("(ERROR on onCaseTranslateNew) No case in XML list.\r\n");
						validate();
					}
				} else {
					m_log.append("(ERROR on onCaseTranslateNew) No case list!?\r\n");
					validate();
				}
			} 
			// Now we have an existing case on DDX site. 
			
			//rename the case info file into current case settings... 
			 
			String strPatientID = getPIDString();
			if (strPatientID.isEmpty()) {
				m_log.append("(Error) onCaseTranslateNew():  Patient ID empty! \r\n");
				validate();
				return;
			}
			m_caseFileNameResponse = DDXTools.createCasePath("Case_" + strPatientID+"_"+ m_caseIDSelected+ ".xml");
			try {	
				// Only an exception is logged here; the rename's boolean result is kept in bSucc.
				boolean bSucc = fxml.renameTo(new File(m_caseFileNameResponse));
			} catch (Exception ex) {
				m_log.append("(OS Error) Could not rename file as " + m_caseFileNameResponse + "\r\n");
				validate();
			}
			
			//Having case ==> send files (if existing)
			if(m_fileNames != null){
				if(m_fileNames.length > 0){
					m_log.append("New case => Files attached => Send automatically!\r\n");
					onCaseFileReplace();
				}
			}else{
				m_log.append("onCaseTranslateNew: FileNames object NULL. \r\nCan't send automatically attached files.\r\n");
			}
			return;
			
		} else { // has errors
			strQuery = "//response/error_message";
			String strErrNum = DDXTools.evaluateFirstValue(strQuery, new InputSource(strFileName));
			m_log.append("Error message: " + strErrNum + "\r\n");
			validate();
			return;
		}
	}
	
	/**
	 * Writes the CAD/CAM data chosen by the send-type buttons into the service's export folder and
	 * passes the resulting paths to setFileNames. The native case becomes one zip named
	 * CADCAM_<scan id>.zip with whitespace removed, so a scan id "AB 12" gives CADCAM_AB12.zip.
	 * m_sendOnlyCadcam3ShapeFiles has m_CadCamServices write into export_3Shape, and
	 * set3shapefiles names the two files. Otherwise each surface model becomes an STL. This runs
	 * inside the send thread of onCaseFileReplace.
	 */
	private void exportCADCAMFiles(){
		
		// The folder is joined directly to file names, so the returned name must already end with
		// a separator.
		String exportfolder = m_DDXServices.getExportFolderName();
	
		String basename = "image";
		
		String fileNames[] = null;
		
		if(m_sendCadcamCase.isSelected()){
			byte[] dataBytes = null;
			
			try {
				dataBytes = m_ImagingProxy.getOrigImageData(m_surf3D);
			} catch (Exception e1) {
				m_log.append("Could not read Cad/Cam case file \r\n");
				e1.printStackTrace(System.out);
				
			}

			String resid = m_surf3D.getStringAttrib(CImage.AT_CADCAM_SCAN_ID);
			resid = resid.replaceAll("\\s", ""); //just in case, remove spaces
			String zipFileName = "CADCAM_" + resid + ".zip";
			String zipFileLocationWithFilename = exportfolder + zipFileName;
		 
			fileNames = new String[1];
			
			// fileNames[0] is filled only when data was read and the zip was written; otherwise
			// the one-slot array keeps a null entry.
			if (dataBytes != null && dataBytes.length > 0) {
				try {
					FileTools.writeByteArr(zipFileLocationWithFilename, dataBytes, false);
					fileNames[0] = zipFileLocationWithFilename;
				} catch (Exception ex) {
					m_log.append("Could not write ZIP file: ");
					m_log.append(zipFileLocationWithFilename);
					m_log.append("\r\n");
				}
			}	
			
			
		}else if(m_sendOnlyCadcam3ShapeFiles.isSelected()){
			//In this context, the export directory is dictated by 3SHAPE..
			String path = exportfolder + "export_3Shape";
			File f = new File(path);
			if(m_CadCamServices == null || f == null){
				m_log.append("(ERROR on exportCADCAMFiles) 'CadCamservices' or 'folder' pointer null.");
				m_log.append("Could not write 3shape files");
				m_log.append("\r\n");
				return; //abort
			}
			//To 3shape folder, create the files as 3shape provides them... 
			m_CadCamServices.get3ShapeFiles(m_surf3D, f);
			fileNames = new String[2]; //2 FILES => xml summary + .3oxz
			set3shapefiles(fileNames, path);
		}else{
			int nFileCount = -1;
			String filename = null;
			// The array is sized for all models; models with more than one image array and
			// failed exports leave null slots at the end, which are trimmed after the loop.
			fileNames = new String[m_surfaceModels.size()];
			
			// Example: with three models where the second has more than one image array, fileNames
			// has three slots, STLs fill slots 0 and 1, and copyOf trims the array to two. With no
			// successful export the array becomes empty, and onCaseFileReplace stops with its No
			// files message.
			for (CImage nextModel : m_surfaceModels) {
				
				LinkedList lst = nextModel.getAttributes();
				
				String displayname = "image";
				
				
				
				
				for (int n = 0, size = lst.size(); n < size; n++) {
					ImageAttrib curAttr = (ImageAttrib) lst.get(n);
					if (curAttr.getAttribType() == CImage.AT_IMAGE_INSTANCE_UID) {
						// basename is not reset per model: a model without an instance UID
						// attribute reuses the previous model's name, or "image" for the first
						// model.
						basename = nextModel.getStringAttrib(CImage.AT_IMAGE_COMMENTS) == null ? curAttr.getStringValue()
								: nextModel.getStringAttrib(CImage.AT_IMAGE_COMMENTS)+"_"+curAttr.getStringValue();
						break; //only once
					}
				}
				
				boolean createPLY = false;
				if(nextModel.getArrImage() != null){
					if(nextModel.getArrImage().length > 1){
						createPLY = true;
					}
				}
				
				//Only STL export; models with PLY data are skipped
				if(!createPLY){
					// The STL is expected at exportfolder + basename + ".stl"; only a non-empty
					// result counts as written.
					String strResult = m_CloudSteward.exportSTLToCloudPackage(exportfolder, nextModel, basename, false);
					
					if(strResult != null && !strResult.isEmpty()){
						int nExtension = 1; //stl
						filename = exportfolder + basename + ".stl";
						nFileCount++;
						fileNames[nFileCount] = filename;
					}else{
						
						m_log.append("Could not export STL file:");
						m_log.append(strResult);
						m_log.append("\r\n");
					}
				}
				
			}
			fileNames = Arrays.copyOf(fileNames, nFileCount + 1);
			
		}
		
		setFileNames(fileNames);
	}

	
	
	/**
	 * Fills exactly two slots, with summary.xml and order.3oxz under path; the array must have at
	 * least two elements, as exportCADCAMFiles provides.
	 */
	void set3shapefiles(String fileNames[], String path ){
		String name = "summary.xml";
		String name1 = "order.3oxz";
		fileNames[0] = path + FileTools.getFileSeparator() + name;
		
		fileNames[1] = path + FileTools.getFileSeparator() + name1;
	}
	
	
	/**
	 * Uploads every path in m_fileNames to the selected case, one at a time, on a background
	 * thread. For each file an inner thread runs setCaseFileReplaceExt with a fresh TaskProgDDX
	 * whose progress feeds propertyChange, while this thread checks every 2 seconds whether it has
	 * ended. A file counts as sent only with response code 200 and a non-empty okay element in the
	 * response file. Every exit, including the early returns, passes the finally block, which
	 * resets the state and disposes the dialog.
	 */
	protected void onCaseFileReplace( ){
		
		//Start thread to have progress bar visible
		m_progressBar.setVisible(true);  
		m_ButtonCancel.setVisible(true);
		
		m_sendThread = new Thread( new Runnable() {
			public void run(){
				try {
					m_log.append("Add  file(s) to a new or selected existing case\r\n");
					validate();
					if (m_DDXServices == null) {
						m_log.append("DDX services not active. DDXServcices=null.\r\n");
						validate();
						return;
					}

					// CAD/CAM files are produced here, just before sending, and the flags are
					// cleared so a later send does not export again.
					if (m_isCadCamModule) { // Send
						exportCADCAMFiles();
						m_isCadCamModule = false;
						m_isCadCamCaseSelected = false;
					}
					int res = 0;
					
					if (m_fileNames != null) {
						
						int count = m_fileNames.length;
						if(count < 1){
							try {
								JOptionPane.showMessageDialog(null,"No files to export?\r\n");
								return;
							} catch (Exception ex) {
								ex.printStackTrace();
								return;
							}
						}
						m_bCaseCreated = true;	//stands for "IN EDIT MODE"
						m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						m_ButtonOK.setText(ResImg.L_HIDE);
						validate();
						m_bStopSending = false;
						m_bFilesSent = false;
						int reserror = 0;
						m_log.append("Sending #"+count+ " files"+"\r\n");
						for (int num = 0; num < count; num++ ){
							boolean bSucc = true;
							m_bSendingThreadRunning = true;
							m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							if(m_bStopSending){
								break;
							}
							m_progressBar.setValue(0);
							m_FileNameTemp = m_fileNames[num];
							// All files share one response file path, so each upload's answer
							// replaces the previous one before it is checked.
							String fResponse =DDXTools.createExportCasePath( "DDX_case_file_replace_response.xml" );
							/***********************************/
							Thread sendTask = null;
							sendTask = new Thread(new Runnable() {
								public void run() {
									
									// Preset to a non-200 value, so a task that throws before
									// setting it counts as a failure.
									m_ResCode = 100;
									m_taskProg = new TaskProgDDX();
									m_taskProg.setCancelRequest(false);
									m_taskProg.execute();
									addChangeListerTask(m_taskProg);
									System.out.println("Sending started...\r\n");
									m_ResCode = m_DDXServices.setCaseFileReplaceExt(m_labIDSelected, m_caseIDSelected, m_practiceIDSelected
											, m_FileNameTemp, "image/jpeg", fResponse, m_taskProg);
								}//Run
							});

							sendTask.start();
							boolean bTaskAlive = sendTask.isAlive();
							// With 2-second sleeps, a file's result is seen up to 2 seconds after
							// its upload ends.
							while (bTaskAlive) { 
								try {
									Thread.sleep(2000);
								} catch (InterruptedException eo) {
								}
								bTaskAlive = sendTask.isAlive();
							}
							//Handle completed..
							
							//HTTP response failure?...
							if(m_ResCode != 200){
								
								System.out.println("FAILED");
								try {
									JOptionPane.showMessageDialog(null,"Failed to send. HTTP response code: "+m_ResCode+"\r\n");
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								bSucc = false;
							}
							//Handle the xml file (check by OKAY)
							
							if(bSucc){
								String strQuery = "//response/okay";
								String mem = DDXTools.evaluateFirstValue(strQuery, new InputSource(fResponse));
								if (mem.isEmpty()) { 
									m_log.append("(ERROR) Response empty. Failed to send.\r\n");
									validate();
									try {
										JOptionPane.showMessageDialog(null,new File(fResponse).toString());
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								else{
									m_log.append("File #"+(num+1)+" sent OK.\r\n");
								}
							} else{
								m_log.append("File #"+(num+1)+" sent FAILED.\r\n");
							}
							validate();
						}//for - file names
						// Flags and buttons return to idle before onCaseGet, so the case refresh
						// shows the newly uploaded files; the exported files are deleted
						// afterwards.
						m_bSendingThreadRunning = false;
						m_bFilesSent = true;
						m_ButtonOK.setText(ResImg.L_CLOSE);
						m_progressBar.setVisible(false);
						m_ButtonCancel.setVisible(false);
						//Update info from DDX 
						m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						onCaseGet(); //Updates case info, also file names...
						m_caseAddFilesButton.setEnabled(false);
						//Delete all images created automatically (not images in db as objects)
						deleteImageFiles();
					}else {
						m_log.append("(ERROR) onCaseFileReplace: FileNames object NULL   \r\n");
						validate();
						return;
					}
				}catch (Exception e1){
					e1.printStackTrace();
				} finally{
					resetEnvironment();
					validate();
					System.out.println("onCaseFileReplace()end: Dispose dialog.\r\n");
					dispose();
				}
			}
		});
		
		m_sendThread.start();
	}
	
	
	/**
	 * Deletes each file in m_fileNames and then the backup list written by setFileNames. It
	 * returns false when any file or the backup was missing or could not be deleted, and also when
	 * m_fileNames is null. Failures are logged but do not stop the remaining deletions.
	 */
	private boolean deleteImageFiles(){
		boolean bSucc = true;
		
		if (m_fileNames != null) {
			int count = m_fileNames.length;
			for(int i=0; i<count; i++){
				String name = m_fileNames[i];
				File f = new File(name);
				if(f.exists()){
					
					if(! f.delete()){
						m_log.append("(Warning) Failed to delete image file "+name+"\r\n");
						validate();
						bSucc = false;
					}
				}else{
					m_log.append("(Warning) File not exists. Could not delete file: "+name+"\r\n");
					validate();
					bSucc = false;
				}
			}
			//Delete backup of filenames
			File bupfile = new File(m_imageNamesBackupFile);
			if(bupfile.exists()){
				if(! bupfile.delete() ){
					m_log.append("(Warning) Failed to delete backup image names file: "+m_imageNamesBackupFile+"\r\n");
					validate();
					bSucc = false;
			
				}
			}else{
				m_log.append("(Warning) Not exists. Failed to delete backup image names file: "+m_imageNamesBackupFile+"\r\n");
				validate();
				bSucc = false;
			}
		}else{
			m_log.append("deleteImageFiles: FileNames object NULL.   \r\n");
			validate();
			return false;
		}
		return bSucc;
	}
	
	public boolean isSendingThreadRunning(){
		return m_bSendingThreadRunning;
	}
	
	
	
	
	/**
	 * Registers this dialog so propertyChange receives the task's progress; propertyChange removes
	 * the registration when progress reaches 100.
	 */
	public void addChangeListerTask(TaskProgDDX task ){ 

		task.addPropertyChangeListener(this);
		   
	}
	
	/**
	 * The duplicate check scans the raw pair array, comparing the listener with both the class
	 * entries and the registered instances, so the same listener is added once.
	 */
	public void addProgressChangeListener(IProgressChangeListener listener) {
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object curListener : listeners) {
			if (curListener.equals(listener)) {
				System.out.println("IProgressChangeListener:" + "already a listener:" + listener.getClass().getName());
				return;
			}
		}
		
		m_EventListeners.add(IProgressChangeListener.class, listener);
	}

	/**
	 * Walks the pairs from the end, as EventListenerList is meant to be read, and calls each
	 * IProgressChangeListener. An exception from a listener is printed and skips the listeners not
	 * yet called.
	 */
	protected void fireProgressChangeEvent(int type) {
		try {
			ProgressChangeEvent de = new ProgressChangeEvent(this, type);
			Object[] listeners = m_EventListeners.getListenerList();
			// Each listener occupies two elements - the first is the
			// listener class
			// and the second is the listener instance
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == IProgressChangeListener.class) {
					((IProgressChangeListener) listeners[i + 1]).progressChangeActionPerformed(de);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	
 	/**
 	 * Downloads the account list to Accounts.xml, deserializes it with the Simple XML Persister,
 	 * deletes the file and puts every account into both m_accountsToShow and m_Accounts. A non-200
 	 * code shows a dialog with the code, and an empty list shows a message instead of updating the
 	 * table. A parse failure is logged, the file is deleted there too, and the previous accounts
 	 * stay.
 	 */
 	protected void onGetAccounts(){
 		m_log.append("Get accounts  from DDX site.\r\n");
		validate();
		
		if (m_DDXServices == null) {
			m_log.append("DDX services not active. DDXServcices=null.\r\n");
			validate();
			return;
		}
		
		String fin =  DDXTools.createCasePath("Accounts.xml");
		
		int res = m_DDXServices.getAccounts( fin );
		if(res != 200){
			System.out.println("FAILED");
			try {
				JOptionPane.showMessageDialog(null,"HTTP response code: "+res+"\r\n");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		
		AccountsInfoXML accounts = null;
		String strMem = "";
		int nAcc = 0;
		File source = null;
		
		try {
		    
			Serializer serializer = new Persister();
			source = new File(fin);
			accounts = serializer.read(AccountsInfoXML.class, source);
			if( !source.delete() ){
				System.out.println("Failed to delete file: "+fin);
			}
		
			if (accounts != null) {
				List<AccountXML> accountList = accounts.getAccountList();
				if (m_accountsToShow != null) {
					m_accountsToShow.clear();
				}
				m_accountsToShow = new ArrayList<AccountXML>();
				ListIterator<AccountXML> accIter = accountList.listIterator();
				if (accountList != null) {

					strMem = "";
					nAcc = accountList.size();
					if (nAcc > 0) {
						AccountXML allAccounts[] = null;
						for (int i = 0; i < nAcc; i++) {
							AccountXML account = accountList.get(i);
							m_accountsToShow.add(account);
						}
						m_Accounts.setAccounts(m_accountsToShow);
						return;
					} else {
						strMem = "No LAB defined for this PRACTICE";
					}
				} else {
					strMem = "Could not get account info list! No LAB yet added for this PRACTICE.";
				}
			} else {
				strMem = "( ERROR) Could not get account info!";
			}
			try {
				JOptionPane.showMessageDialog(null, strMem);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("XML file parse error: DDX version conflict?.(TODO: Try to read key account data directly from XML file");
			m_log.append("XML file parse error: DDX version conflict? File not found? \r\n");
			validate();
			if (source != null) {
				if(!source.delete()){
					System.out.println("Failed to delete file: "+fin);
				}
			}	
		} 
	}
	
	/**
	 * Resets the content pane layout and centres the dialog on frame.
	 */
	void intidlg( Frame frame ){
		getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS) );
		
		setLocationRelativeTo(frame);
	}
	
	/**
	 * During a transfer the OK button, labelled Hide, only hides the dialog, so the upload or
	 * download continues. Otherwise, when exported files were never sent, the user is asked
	 * whether to delete them; then the state is reset and the dialog disposed.
	 */
	@Override
	protected void onOK(){
		if( m_bSendingThreadRunning ){
			System.out.println("Hide send dialog");
			setVisible(false);
			return;
		}else{
			//Delete potential temporary image file(s) 
			if (m_fileNames != null) {
				if(!m_bFilesSent) {
					if(m_fileNames.length > 0){
						// Unsent exported files are deleted only if the user confirms with Yes.
						int nDel = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_DDXSEND, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
						if(nDel == JOptionPane.YES_OPTION){ 
							System.out.println("remove files" );
							deleteImageFiles();
						}
					}
				}
			}
			m_bFilesSent = false; //Return again to original state
			resetEnvironment();
			validate();
			dispose();
		}
	}
	
	/**
	 * Setting m_bCaseCreated stops a pending new-case poll. During a transfer the user must
	 * confirm. Yes, which equals OK_OPTION in JOptionPane, asks the current task to cancel, stops
	 * the send loop before its next file and waits 2 seconds, the loop's poll period. Any other
	 * answer returns with the transfer still running.
	 */
	@Override
	protected void onCancel(){
		if(!m_bCaseCreated ){
			m_bCaseCreated = true; //if new case waiting to be handled..=> cancel handling 
		}
		if(m_bSendingThreadRunning){
			switch (JOptionPane.showConfirmDialog(this, ResImg.Q_CANCEL_DDXSEND, "",  JOptionPane.YES_NO_OPTION)) {
			default:
				return ; // cancel
			case JOptionPane.OK_OPTION:
				m_log.append("Request to cancel  upload/download a file\r\n");
				if(m_taskProg != null){
					m_taskProg.setCancelRequest(true); 
				}
				m_bStopSending = true;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
				}
				break;
			}
		}
		resetEnvironment();
		validate();
		// The dialog stays open here; only the Cancel button is hidden, and a running send thread
		// disposes the dialog in its finally block.
		m_ReturnValue = IDCANCEL;
		m_ButtonCancel.setVisible(false);
	}
	
	/**
	 * Returns the dialog to its idle state: no transfer marked as running, Add File(s) disabled,
	 * the selected-case field and the table selection cleared, notes and the CAD/CAM selector
	 * hidden, and the practice and lab IDs emptied. m_caseIDSelected is read from m_Cases before
	 * deselecting, so it keeps the last case number while the other two IDs become empty.
	 */
	protected void resetEnvironment(){
		m_bSendingThreadRunning = false;
		m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		m_caseAddFilesButton.setEnabled(false); 
		m_ButtonOK.setText(ResImg.L_CLOSE);
		if (m_progressBar != null) {
			m_progressBar.setValue(0);
		}
		m_SelectCaseField.setText("");
		m_SelectCaseField.setBackground(Color.WHITE);
		m_caseIDSelected = m_Cases.getCaseID();
		//Deselect all cases
		m_Cases.DeselectCaseSelection();
		m_notes.setVisible(false);
		m_practiceIDSelected = "";
		m_labIDSelected = ""; 
		m_cadcamSelectionPanel.setVisible(false); //cadcam
	}
	
	@Override
	protected int getHelpCode(){
		return 0;
	}
	
	
	/**
	 * Same registration as addProgressChangeListener, under the same listener class.
	 */
	public void addListener(IProgressChangeListener listener) {
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object curListener : listeners) {
			if (curListener.equals(listener)) {
				System.out.println("Accounts:IADChangeListener:" + "already a listener:" + listener.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(IProgressChangeListener.class, listener);
	}
	
	
	
	/**
	 * Handles selections from the account and case tables. An account selection fills the lab ID
	 * used by web case requests. A case selection copies the case's IDs into the shared selection
	 * fields and fetches the case with onCaseGet. For an open case of the current patient it
	 * enables Add File(s) when unsent files are waiting and no transfer runs. Export events and
	 * other IDs are ignored.
	 */
	@Override
	public void ddxChangeActionPerformed(DDXChangeEvent forwardingEvt) {
		int nEvtId = forwardingEvt.getId();
		// ---------- DDX CHANGES ----------------------------
		switch (nEvtId) {
		case DDXChangeEvent.EXPORT_PROGRESS:
		case DDXChangeEvent.EXPORT_DONE:
			break;
		case DDXChangeEvent.ACC_SELECTED: //lab (subdomain) selected
			String subDomain = m_Accounts.getSelectedSubDomain();
			System.out.println("Lab id selected : "+subDomain);
			m_reqLabID.setText(subDomain);
			validate();
			break;
		case DDXChangeEvent.CASE_SELECTED:{ //case selected
				m_caseIDSelected = m_Cases.getCaseID();
				m_practiceIDSelected= m_Cases.getPracticeID();
				m_reqPracticeID.setText(m_practiceIDSelected);
				validate();
				m_labIDSelected = m_Cases.getLabID();
				m_patientID = m_Cases.getPatientID();
				String strPatientName = m_Cases.getPatientName();
				String strCaseStatus = m_Cases.getCaseStatus();
				String strCurentPatientID = getPIDString();
				if (strCurentPatientID.isEmpty()) {
					m_log.append("(Error)ddxChangeAction,CASE_SELECTED:  Patient ID empty! \r\n");
					validate();
					try {
						JOptionPane.showMessageDialog(null,"ERROR: Patient ID is empty.\r\n");
					} catch (Exception e) {
						e.printStackTrace();
					}
					return; //can not do anything => atleast tell
				}	
				
				// Open status is tested by substring, so any status containing "OPEN" counts;
				// other statuses colour the patient name orange and show a warning.
				boolean bOpen = strCaseStatus.contains("OPEN");
				if (bOpen) {
					m_PatientNameField.setBackground(Color.GREEN);
				} else {
					m_PatientNameField.setBackground(Color.ORANGE);
					try {
						JOptionPane.showMessageDialog(null,"NOTE! Case is closed!\r\n");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				String strMem = "Case# " + m_caseIDSelected + " of patient '" + strPatientName+"'";
				m_SelectCaseField.setText(strMem);
				// A case of another patient is still fetched so its files show, but the method
				// returns before Add File(s) can be enabled.
				if (!m_patientID.equalsIgnoreCase(strCurentPatientID)) {
					m_SelectCaseField.setBackground(Color.RED);
					try {
						JOptionPane.showMessageDialog(null, "Selected case is not for current patient.\r\n Please, select another case or create a new case\r\n");
					} catch (Exception e) {
						e.printStackTrace();
					}
					//Get file names of case selected to show
					onCaseGet();	//Table model needs image names. 
					return;
				}	
			
			m_SelectCaseField.setBackground(Color.GREEN);
			onCaseGet();
			
			if (m_bFilesSent == false && (m_nFilesNames > 0 || m_b3shapeCase) && bOpen) {	//Files added to be sent
				if (m_bSendingThreadRunning == false) {
					//Check if any image can be sent
					boolean bCanSend = false;
					// m_ImageInfos must have been set through setImageData before this runs.
					// Example: image sizes {0, 2048} enable the button because one entry is above
					// zero, and m_b3shapeCase enables it regardless of sizes.
					for( int i=0; i<m_ImageInfos.length; i++ ){
						ImageInfo ii = 	m_ImageInfos[i];
						if(ii != null){
							if( ii.getImageSize() > 0  ){  //Would have size, only if file exists on disk 
								bCanSend = true;
								break;
							}
						}
					}
					if(bCanSend){
						m_caseAddFilesButton.setEnabled(true);
					}
					if(m_b3shapeCase){
						m_caseAddFilesButton.setEnabled(true); //3Shape
					}
				}else{
					//Inform user.
					m_log.append("Warning: Download/send process still running\r\n Wait until process ends, select case again => \r\n Add button is enabled\r\n"); 
					validate();
				}
			}
		validate();
		}
			break;
		case 301:
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Downloads one file of the selected case into the import path built from its name, asking
	 * first when that file already exists. As in the upload, an inner thread runs getFileGet with
	 * a TaskProgDDX while the outer thread checks every 2 seconds. Only response code 200 counts
	 * as success, and an exception in getFileGet leaves the preset 100, which is logged as a
	 * failure.
	 */
	private void downloadCaseLabFile( String sourcefileName ){
	    m_log.append("Downloading a lab case file\r\n");
		validate();
		String importfolder = DDXTools.createImportFilePath("", sourcefileName);
		
		File createLocalFile = new File(importfolder);
		if( createLocalFile.exists()){
			if(javax.swing.JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE, RxText.L_REFRESH, JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION){
				m_log.append("Already downloaded\r\n");
				validate();
				return;
			}
		}
		
		//Create a thread for download
		m_sendThread = new Thread(new Runnable(){
			public void run(){
				try{
					m_progressBar.setVisible(true);
					m_ButtonCancel.setVisible(true);
					m_ButtonOK.setText(ResImg.L_HIDE);
					validate();
					Thread sendTask = null;
					sendTask = new Thread(new Runnable() {
						public void run() {
							
							// Set inside the task thread, so onOK and onCancel see a running
							// transfer only once the task has started.
							m_bSendingThreadRunning = true;							
							//Response code:
							m_ResCode = 100;
							m_taskProg = new TaskProgDDX();
							m_taskProg.setCancelRequest(false);
							m_taskProg.execute();
							addChangeListerTask(m_taskProg);
							
							try {
								m_ResCode = m_DDXServices.getFileGet(m_labIDSelected, m_caseIDSelected, m_practiceIDSelected, sourcefileName, importfolder, m_taskProg);
							} catch (Exception e) {
							}
						}//Run
					});	
					sendTask.start();
					boolean bTaskAlive = sendTask.isAlive();
					while (bTaskAlive) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException eo) {
						}
						bTaskAlive = sendTask.isAlive();
					}
					//Handle completed..
					m_progressBar.setVisible(false);
					m_ButtonCancel.setVisible(false);
					
					m_bSendingThreadRunning = false;
					m_ButtonOK.setText(ResImg.L_CLOSE);
					if(m_ResCode != 200){
						m_log.append("download FAILED. HTTP response code=" + m_ResCode + ".\r\n");
						validate();
					}else{
						m_log.append(" download SUCCESS.\r\n");
						validate();
					}
				}catch(Exception ex){
					m_log.append("download FAILED. Exception in download thread!\r\n");
					validate();
				}
				}
			});
			m_sendThread.start();
		
	}
	
	/**
	 * Rebuilds the cached patient ID from m_curPatient, using a value read from RxSettings;
	 * getPIDString returns this cache, so it reflects the patient as of the constructor or the
	 * latest setVisible.
	 */
	private void setPIDString(){
		int nID = RxSettings.getGN( 52, 0);
		m_strPID= m_curPatient.getDispID(nID);
	}
	
	private String getPIDString() {
		return m_strPID;
	}

	/**
	 * Each call, whether showing or hiding, reloads the current patient from the application,
	 * refreshes the cached ID and the patient fields and disables Get New Case Info before the
	 * base setVisible runs. In the application's small-Y mode the log section is collapsed.
	 */
	@Override
	public void setVisible(boolean b) {
		if(m_App != null){
			m_curPatient = m_App.getCurrentPatient();
		}
		setPIDString();
		// Shows the current patient's ID.
		m_PatientIDField.setText(getPIDString());
		m_PatientNameField.setText(m_curPatient.getLastName()+" "+m_curPatient.getFirstName());
		if( m_NotesTextArea != null){
			m_NotesTextArea.setText("");
		}
		m_caseTranslateButton.setEnabled(false);
		if(m_App != null && m_App.isInSmallYMode()){
			setLogPanVisible(false);
		}
		super.setVisible(b);
	}

	/**
	 * Same pattern as setAccountPanVisible, for the log: arrow icon, visibility and pack.
	 */
	private void setLogPanVisible(boolean bOwn){
		ImageIcon icon;
		if(bOwn){
			icon = ResImg.loadIcon("i_expand_up.png");
			m_ExpandLogButton.setIcon(icon);
			m_LogGBPanel.setVisible(true);
			pack();
		}else{
			icon = ResImg.loadIcon("i_expand_down.png");
			m_ExpandLogButton.setIcon(icon);
			m_LogGBPanel.setVisible(false);
			pack();
		}
	}
	
	/**
	 * Same pattern again, for the case notes panel.
	 */
	private void setNotePanVisible(boolean bOwn){
		ImageIcon icon;
		if(bOwn){
			icon = ResImg.loadIcon("i_expand_up.png");
			m_caseInfoExpButton.setIcon(icon);
			m_caseNotesPan.setVisible(true);
			pack();
		}else{
			icon = ResImg.loadIcon( "i_expand_down.png" );
			m_caseInfoExpButton.setIcon(icon);
			m_caseNotesPan.setVisible(false);
			pack();
		}
	}

	/**
	 * Handles only "progress" events from a TaskProgDDX. Values below 100 move the bar, while 100
	 * unregisters this dialog from that task instead, so the bar never shows 100; the send loop
	 * resets it to 0 for the next file.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            TaskProgDDX task = (TaskProgDDX) evt.getSource();
        	if(progress == 100){
        		task.removePropertyChangeListener(this);
        	}else{
        		m_progressBar.setValue(progress);
        	}
        } 
	}
	

	//--------TESTING----------------
	public static void main(final String[] args) {
		String st = "[123 456 789. 0123";
		st = st.replaceAll("\\s","");
		
		// Test entry that builds the dialog with no application, imaging or cloud services. The
		// arguments are host and the two test keys, optionally followed by proxy and proxy port,
		// and a non-numeric port prints a message and exits. setTestEnv then connects and loads
		// accounts and cases before the dialog is shown at 1024x768.
		DDXSenderDlg ddxSender = new DDXSenderDlg(null, null, null, null, "TEST", true, null);
		
		
		int numOfArgs = args.length;
		if (numOfArgs > 0 ) { 
			ddxSender.setTestHost(args[0]);
			ddxSender.setTestKey1(args[1]);
			ddxSender.setTestKey2(args[2]);
			if( numOfArgs > 3){
				ddxSender.setTestProxy( args[3] );
				try	{
					ddxSender.setTestProxyPort( Integer.parseInt(args[4]) );
				}catch(NumberFormatException e){
					System.out.println("Format error: argument 5  'proxy port' ="+args[4]);
					System.exit(0);
				}
			}
		} 
		ddxSender.setTestEnv();
		
		Dimension dlgSize = new Dimension(1024,768);
		ddxSender.setMinimumSize (dlgSize);
		ddxSender.setSize (dlgSize);
		ddxSender.setVisible(true);
			
	}

};
