/*
 * Searches a remote DICOM query/retrieve node for patients, lists the matches in a table and pulls
 * a whole patient or a single study from that node. The remote AE is set once when the panel first
 * becomes visible, or later through the AE selection dialog. Its attributes decide the calling AE
 * title, whether the search fields can be edited, and whether a retrieve starts on its own when
 * the patient changes. A query builds a patient-level filter into the shared `filter` list and
 * sends it through the DICOM proxy, then copies the results into m_QRList (the table's data) and
 * m_QRStudyEntryMap (read by the study dialog). Each retrieve records an external ID in
 * m_RetrieveId; the proxy reports back through reportStatus, which on code 1 looks that person up
 * and selects them in the patient selection panel.
 */
package vallanix.patient;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.DateAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.ShortStringAttribute;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TimeAttribute;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.query.PMQueryTreeModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.DicomQRLogger;
import valroro.pmdicom.StorageMsgOut;
import valroro.service.DcmImage;
import valroro.types.CQRData;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.IDicomResponseLogger;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;

import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

public class DicomQRPanel extends RxPanel implements IPatientChangedListener, IDicomResponseLogger {
	
	/**
	 * Remote query/retrieve AE in use. It stays null until setVisible or onSelectAe sets it, and
	 * its ATQR_* attributes drive field locking, the calling title and automatic retrieval.
	 */
	private CDicomAe				m_CDicomAe;
	private IRxApplication			m_App;
	private IResourceProxy			m_ResourceProxy;
	private IImagingProxy			m_ImagingProxy;
	private IDicomProxy				m_DicomProxy;
	/**
	 * Register to which the constructor adds this panel, so patientChanged starts arriving from
	 * then on.
	 */
	private IPatientChangedListenerRegister	m_PCLRegister;
	private CLocalSettings			m_CLocalSettings;
	/**
	 * Workstation taken from the application; it is used only to look up the default calling AE
	 * title.
	 */
	private Device					m_ClientWorkstation;
	
	private JButton					m_QueryButton;
	private JButton					m_RetrieveButton;
	private JButton					m_StudyButton;
	
 
  /** Selection Query Parameters */
  private AttributeList filter;
  
  
  /** Swing variables */
	private JPanel m_FilterPanel;
	private JPanel m_TablePanel;
	private JPanel m_DicomPanel;
	private JPanel m_ButtonPanel;
	private JPanel m_LogPanel;
	/**
	 * Log text area shown below the table; messages reach it through m_Log.
	 */
	protected JTextArea m_LogArea;
	
	/**
	 * Its model is built over m_QRList, so getSelectedQREntry and reportStatus use the selected
	 * row directly as an index into that list.
	 */
	protected RxTable m_PatientTable;


  /** list to hold query result entries */
  protected ArrayList<CQREntry> m_QRList;

  /** Text Field for ID and name parameters */
  protected RxTextField m_PersonIdField;
  protected RxTextField m_LastNameField;

  /**
   * Optional mirror field; patientChanged writes to it only when it is non-null, and the same
   * holds for the last-name mirror below.
   */
  protected JTextField m_PersonIdFieldExternal;
  protected JTextField m_LastNameFieldExternal;
  

  /** Text fields for the remote and calling AE titles */
  private RxTextField m_RemoteAeField;
  /**
   * Read-only; it holds either the default client AE title or the fixed server title, depending on
   * the selected AE.
   */
  private RxTextField m_CallingAeField;

  protected DcmImage m_DicomImage;
  
  protected CDecodedImage m_CDImage;
  
  
  private int m_Duplicates;
  
  protected CUser m_CUser;
  protected CPatient m_CPatient;
  
  protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();
  
  protected Vector<String> m_IncludedPatients = new Vector<String>();
  
  protected Vector<String> m_ExcludedPatients = new Vector<String>();
  
  /**
   * Cleared on every new search.
   */
  protected HashMap<String, CQREntry> m_QREntryMap = new HashMap<String, CQREntry>();
  
  /**
   * Study entries keyed by the patient's external ID, replaced on each query and read by
   * doStudyDlg for the selected patient.
   */
  protected HashMap<String, ArrayList<CQRStudyEntry>> m_QRStudyEntryMap = new HashMap<String, ArrayList<CQRStudyEntry>>();
  
  /**
   * Workstation record returned by registering the computer name in the constructor; its device ID
   * is cached in m_ClientWsID.
   */
  private Device m_ClientWS;
  /**
   * Passed to both retrieve calls as the requesting workstation.
   */
  private int    m_ClientWsID;
  /**
   * Created in create_GUI with this panel as the status callback. If creating it throws, it stays
   * null; writeToQRLog swallows the resulting error, and doQuery falls into its catch.
   */
  private DicomQRLogger	m_Log;
  
  
  /** Indicates if automatic retrieval is needed or not. */
  private boolean m_RunAutomaticForPmBridge = false;
  
  /**
   * Handed to the logger together with the log area.
   */
  final JOptionPane	m_OptionPane     = new JOptionPane();

    // Lists used to keep track of the buttons and text fields. These are used to disable and enable them depending on the search mask setting of the DICOM server.
	protected LinkedList<JButton> m_ButtonList    = new LinkedList<JButton>();
	/**
	 * Holds only the two person fields; the AE fields are not locked or unlocked through this
	 * list.
	 */
	protected LinkedList<JTextField> m_TextFieldList = new LinkedList<JTextField>();
	
	/**
	 * Receives onSelect once reportStatus has found the retrieved patient.
	 */
	private PatientSelectionPanel m_PatientSelectionPanel;
	/**
	 * External ID of the patient whose retrieve or study dialog was started last. reportStatus
	 * uses it and falls back to the selected row when it is null.
	 */
	private String					m_RetrieveId;
  /***************************************************** Constructor ***************************************/ 

  public DicomQRPanel(IRxApplication app, IResourceProxy rp, IImagingProxy ip, IDicomProxy dp, IPatientChangedListenerRegister pclr, PatientSelectionPanel  psp) 
  {
  	super(BoxLayout.Y_AXIS, null);
	  
	this.m_App           = app;
	this.m_ResourceProxy = rp;
	this.m_ImagingProxy  = ip;
	this.m_DicomProxy    = dp;
	this.m_PCLRegister   = pclr;
	this.m_PatientSelectionPanel   = psp;
	// Name under which this workstation is registered below.
	String ComputerName = RxTools.getClientName();
	try
	{
		// Registers this workstation by computer name. A failure here is logged and the rest of the
		// constructor, including GUI creation and listener registration, still runs.
		try
		{
			m_ClientWS   = m_ResourceProxy.setClientName(ComputerName);
			m_ClientWsID = m_ClientWS.getDeviceID();
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("DicomQRPanel: Exception at constructor: ", e);
		}
		
		setAlignmentX(Component.LEFT_ALIGNMENT);
		m_DicomImage = new DcmImage();
		m_DicomImage.setProgressMonitor(null);
		
		// Must exist before create_GUI, which passes this same list to the table model.
		m_QRList = new ArrayList<CQREntry>();
		
	    // Create a Attribute list
	    filter = new AttributeList();
	    
	    // Local settings and the workstation are needed for the calling AE title lookup at the end
	    // of the constructor.
	    m_CLocalSettings = m_App.getLocalSettings();
	    m_ClientWorkstation = m_App.getClientWorkstation();
	    
	    // Builds m_CallingAeField and the other widgets, so it must run before the text is set
	    // below.
	    create_GUI();
	    	    
	    // From here on patientChanged may fire and fill the search fields.
	    m_PCLRegister.addPatientChangedListener(this);
	    
	    String CallingAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
	    m_CallingAeField.setText(CallingAeTitle);
	}
	catch(Exception e)
	{
		// Covers settings lookup and GUI building; a failure is logged and leaves the panel partly
		// built.
		RxLogWriter.writeLogMsg("DicomQRPanel: Exception at constructor: ", e);
	}
  }

  
  /**
   * Must be called before any retrieve, because every permission check dereferences m_CUser.
   */
  public void setUser(CUser user) {
    m_CUser = user;
  }
 
  
  /***************************************************** Create GUI *****************************************/
  
  public void create_GUI() 
  {

	
	// Top row that places the patient filter, the DICOM AE fields and the buttons from left to
	// right.
	JPanel q_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	// createButtonPanel also assigns m_ButtonPanel itself and returns the same panel.
	m_ButtonPanel = createButtonPanel();

	//Create a vertical filter panel that holds the person input panel.
	m_FilterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	JPanel InputPanel = createPersonInputPanel();
	m_FilterPanel.add(InputPanel);
	
	m_FilterPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));
	
	m_DicomPanel = createDicomInputPanel();
	m_DicomPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_DICOM));
	
	q_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
	q_panel.setBackground(LAFConstants.TAB_BLUE);
	q_panel.add(m_FilterPanel);
	q_panel.add(m_DicomPanel);
	q_panel.add(m_ButtonPanel);
	
	m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	m_TablePanel.setCursor(null);
	// Five column headers: ID, last name, first name, birth date and image status.
	String[]  patColHeader = new String[]{ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResourceLabels.L_DateOfBirth, ResResource.L_IMAGE_STATUS};
	TableModelQR ptm = new TableModelQR(patColHeader, m_QRList);
	m_PatientTable = new RxTable(ptm);
	m_PatientTable.setCursor(null);
	JScrollPane scroll = new JScrollPane();
	scroll.getViewport().setBackground(m_PatientTable.getBackground());
	scroll.getViewport().add(m_PatientTable);
	scroll.setCursor(null);
	m_TablePanel.add(scroll);
	m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
	m_TablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);


	
	// Fixed 200-pixel height, so the split pane below gives its spare space to the table.
	m_LogArea = new JTextArea(2, 80);
	m_LogArea .setMinimumSize(new Dimension(0, 200));
	m_LogArea .setMaximumSize(new Dimension(0, 200));
	m_LogArea .setPreferredSize(new Dimension(0, 200));
	m_LogArea.setLineWrap(true);
	m_LogArea .setEditable(false);
	m_LogPanel = new JPanel(new BorderLayout());
	
	try {
		// The panel passes itself as the IDicomResponseLogger, so status codes come back to
		// reportStatus. Any exception here is ignored and leaves m_Log null.
		m_Log = new DicomQRLogger(m_LogArea, ResResource.L_DICOM_QR_LOG, m_OptionPane, this);
	}
	catch (Exception e) {}

	JScrollPane sc = new JScrollPane(m_LogArea);
	m_LogPanel.add(sc, BorderLayout.CENTER);
	
	// Table on top and log below, in one vertical split.
	JSplitPane m_Split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TablePanel, m_LogPanel);
	m_Split.setDividerLocation(600);
	// A resize weight of 1.0 gives all extra height to the table, so the log keeps its size when
	// the window grows.
	m_Split.setResizeWeight(1.0);
	
	JPanel ll_panel = new JPanel(new BorderLayout());
	ll_panel.add(m_Split, BorderLayout.CENTER);
	ll_panel.setAlignmentX(Component.LEFT_ALIGNMENT);

	add(q_panel);
	add(ll_panel);
	
	setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
    setBackground(LAFConstants.TAB_BLUE);
	

} 
  
  
  
  /***************************************************** Create Person Input Panel *******************************/
  
  private JPanel createPersonInputPanel() {
    String[] labels = new String[2];
    labels[0] 		= ResourceLabels.L_PersonID;
    labels[1] 		= ResourceLabels.L_LastName;

    // Last-name field width in columns: 32 normally, 21 in small mode.
    int TextFieldLength = 32;
    if (m_App.isInSmallXMode()) TextFieldLength = 21; 

    m_PersonIdField  = new RxTextField(20);
    int maxLength   = RxSettings.getGN(50, 1);
    m_LastNameField = new RxTextField(TextFieldLength, maxLength);
    JComponent[] textFields = {m_PersonIdField, m_LastNameField};
    
    // Registered so that setQueryFieldsEnabled can lock both fields when the AE allows queries
    // only for the current patient.
    m_TextFieldList.add(m_PersonIdField);
    m_TextFieldList.add(m_LastNameField);

    JPanel panel = PanelFactory.createInputPanel(labels, textFields, null);   
	panel.setAlignmentY(Component.TOP_ALIGNMENT);
    return panel;
  } 
  
  
  private JPanel createDicomInputPanel() {
    // Neither AE field can be edited or focused. The remote title is set only by AE selection, and
    // the calling title only from settings.
    m_RemoteAeField  =  new RxTextField(16); 
    m_CallingAeField =  new RxTextField(16);
    
    m_RemoteAeField.setEditable(false);
    m_RemoteAeField.setFocusable(false);
    m_CallingAeField.setEditable(false);
    m_CallingAeField.setFocusable(false);
    
    // The "..." button beside the remote AE field opens onSelectAe.
    AbstractAction actSelectAe = new AbstractAction("...") {
      public void actionPerformed(ActionEvent ae) {
    	onSelectAe();
      }
    };
    JButton btnSelectAe = new JButton(actSelectAe);
    
    JPanel panRemoteAe = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    panRemoteAe.add(m_RemoteAeField);
    panRemoteAe.add(PanelFactory.createFillerX());
    panRemoteAe.add(btnSelectAe);

    String[] labels = new String[2];
    labels[0] = ResResource.L_QR_AE_TITLE;
    labels[1] = ResResource.L_CALLING_AE_TITLE;

    // The remote field and its button share one row, so the input panel gets a composite component
    // in the first slot.
    JComponent[] textFields = {panRemoteAe, m_CallingAeField};


    return PanelFactory.createInputPanel(labels, textFields, null);
  } 
  
  
  private JPanel createButtonPanel() {
	m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_QueryButton = new JButton(ResResource.L_QUERY);
    m_QueryButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        doQuery();
      } //actionPerformed
    }); // addActionListener
    
    m_RetrieveButton = new JButton(ResResource.L_RETRIEVE);
    m_RetrieveButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        doRetrieve();
      } //actionPerformed
    }); // addActionListener
    
    m_StudyButton = new JButton(ResResource.L_STUDY);
    m_StudyButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
    	  doStudyDlg();
      } //actionPerformed
    }); // addActionListener

    m_ButtonPanel.setBackground(LAFConstants.TAB_BLUE);
    m_ButtonPanel.add(m_QueryButton);
    m_ButtonPanel.add(m_RetrieveButton);
    m_ButtonPanel.add(m_StudyButton);
    // Gives the three buttons equal size.
    LayoutTools.makeSameSize(new JComponent[] {m_QueryButton, m_RetrieveButton, m_StudyButton}, (short) 1);
    
	// Listed so that setButtonsEnabled can toggle all three together.
	m_ButtonList.add(m_QueryButton);
	m_ButtonList.add(m_RetrieveButton);
	m_ButtonList.add(m_StudyButton);
    
    m_ButtonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));
 	m_ButtonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
    return m_ButtonPanel;
  } 

  
  /**
   * Lets the user pick another remote AE and then applies the same rules as setVisible. The AE is
   * replaced only on OK with a non-null choice. Cancelling keeps the previous AE, but the steps
   * below still reapply its settings.
   */
  public void onSelectAe()
  {
	  
	  DicomAeSelectionDlg dlg = new DicomAeSelectionDlg(m_App.getMainFrame(), this, ResResource.MSG_SELECT_QR, m_ImagingProxy, null, m_CDicomAe);
	  dlg.setVisible(true);
	  
      if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
          CDicomAe newAe = dlg.getSelectedAe();
          if(newAe != null)
          {
          	m_CDicomAe = newAe;
          	m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
          }
      }
      
      // No AE chosen yet and none selected now: the fields and flags stay as they are.
      if(m_CDicomAe == null)
    	  return;
      
      // A positive flag uses a fixed calling title from the global settings; otherwise the
      // workstation's default client title is used.
      if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_USE_SERVER_AET) > 0)
      {
    	  String AutomaticCallingAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
    	  m_CallingAeField.setText(AutomaticCallingAeTitle);
      }
      else
      {      	
          String CallingAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
          m_CallingAeField.setText(CallingAeTitle);
      }
      
      // Restricted AEs lock the search fields. The buttons turn off only while both fields are
      // blank, and patientChanged turns them back on once it fills a field.
      if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_ONLY_FOR_CURRENT_PATIENT) > 0)
      {
      	setQueryFieldsEnabled(false);
      	  
      	if(isQueryParamSetEmpty())
            setButtonsEnabled(false);
      }
      else
      	{
      		setQueryFieldsEnabled(true);
      		setButtonsEnabled(true);
      	} 
     
      // Read by patientChanged to decide on automatic retrieval.
      if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT) > 0)
      {
      	m_RunAutomaticForPmBridge = true;
      }
      else m_RunAutomaticForPmBridge = false;     
  }
  

  
/**
 * Returns null without a message when the table is empty, and shows a prompt when rows exist but
 * none is selected.
 */
private CQREntry getSelectedQREntry()
{

    if(m_PatientTable.getModel().getRowCount() < 1)
    	return null;

    // -1 when nothing is selected, which falls through to the prompt below.
    int row = m_PatientTable.getSelectedRow();
    
    if (row >= 0 && m_QRList != null) 
    {
    	CQREntry qrEntry = m_QRList.get(row);
    	if(qrEntry != null)
    		return qrEntry;
	} 
 	
	JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);                                    
  	return null;
}



  
  /**
   * The AE is resolved only once. After m_CDicomAe is set, later calls show or hide the panel and
   * return early, and changes go through onSelectAe instead.
   */
  public void setVisible(boolean val) {

	      super.setVisible(val);
		
		if(m_App != null && m_App.isModuleOrFeatureLicensed(8)) {
			if(m_CDicomAe != null )
				return;
			
			// The lookup may return null; the settings below are then applied on a later call.
			m_CDicomAe = DbTools.getDicomAE(m_ImagingProxy,  this, 173, ResResource.L_DICOM_QR, val);
			
			if(m_CDicomAe == null)
				return;
			
			// Same calling-title, field-locking and auto-retrieve rules as onSelectAe, applied to
			// the AE just loaded.
			if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_USE_SERVER_AET) > 0)
		      {
		    	  String AutomaticCallingAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
		    	  m_CallingAeField.setText(AutomaticCallingAeTitle);
		      }
		      else
		      {      	
		          String CallingAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		          m_CallingAeField.setText(CallingAeTitle);
		      }
		      
		      m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
		      
		      if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_ONLY_FOR_CURRENT_PATIENT) > 0)
		      {
		      	setQueryFieldsEnabled(false);
		      	  
		      	if(isQueryParamSetEmpty())
		            setButtonsEnabled(false);
		      }
		      else
		      	{
		      		setQueryFieldsEnabled(true);
		      		setButtonsEnabled(true);
		      	}
		      
		      if(m_CDicomAe.getIntAttrib(CDicomAe.ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT) > 0)
		      {
		      	m_RunAutomaticForPmBridge = true;
		      }
		      else m_RunAutomaticForPmBridge = false;
		}
	}
  
  
  /****************************** QUERY  AND  RETRIEVE METHODS *******************************************/
  
  /** Creates the filter (AttributList) which is used by the Dicom proxy to query the remote ae */
  private AttributeList createSearchCriteriaFilter()
  {
	  // All three are cleared first, so the table shows no rows even if the query that follows
	  // fails.
	  m_QREntryMap.clear();
	  m_QRList.clear();
	  filter.clear();

	  // Character set used for the name and ID attributes; the date, time and accession attributes
	  // are built without it.
	  String charSetString = StorageMsgOut.getCharSetByRxCode(RxSettings.getGN(176, 1)); 
	  SpecificCharacterSet cs = new SpecificCharacterSet(new String[] {charSetString});


	  try 
	  {
	      // QueryRetrieveLevel
	      AttributeTag attrName = TagFromName.QueryRetrieveLevel;
	      Attribute a = new CodeStringAttribute(attrName);
	      // Patient-level query.
	      a.addValue("PATIENT");
	      filter.put(attrName, a);

	      // PatientName
	      attrName = TagFromName.PatientName;
	      PersonNameAttribute pn = new PersonNameAttribute(attrName, cs);
	      String lastname=m_LastNameField.getText();
	      // A wildcard is added after the family-name component, so "Smith" becomes "Smith^*" and
	      // matches any given name. An empty field stays empty, which matches every name.
	      if(lastname.length()>0) {
	    	  lastname+="^*";
	      }
	      pn.addValue(lastname);
	      filter.put(attrName, pn);

	      // PatientNumber (ID)
	      attrName = TagFromName.PatientID;
	      Attribute pid = new ShortStringAttribute(attrName, cs);
	      // Sent as typed; an empty value places no restriction on the ID.
	      pid.addValue(m_PersonIdField.getText());
	      filter.put(attrName, pid);

	      // StudyDate
	      attrName = TagFromName.StudyDate;
	      a = new DateAttribute(attrName);
	      // Empty date, time and accession values ask the server to return these keys without
	      // filtering on them.
	      a.addValue("");
	      filter.put(attrName, a);

	      // StudyTime
	      attrName = TagFromName.StudyTime;
	      a = new TimeAttribute(attrName);
	      a.addValue("");
	      filter.put(attrName, a);

	      // AccessionNumber
	      attrName = TagFromName.AccessionNumber;
	      a = new ShortStringAttribute(attrName);
	      a.addValue(""); 
	      filter.put(attrName, a);
	  } 
	  catch (Exception ex) {
	      // Only printed; the partly filled filter is still returned and queried.
	      System.err.println("DicomQRPanel:createSearchCriteriaFilter - "+ex.getMessage());
	  }
	  

	  return filter;
  }
  

  
  
  /** Called when the user presses the query button */
  public void doQuery()
  {
	  // Needs a remote AE title in the field; otherwise an error dialog appears and nothing is
	  // queried.
	  if(m_RemoteAeField.getText().length() > 0)
	  {
	      doQuery(createSearchCriteriaFilter());
	      // Runs after failures too, so the cleared list shows as an empty table.
	      m_PatientTable.onTableChanged();
	  }
	  else JOptionPane.showMessageDialog(this, AdmText.MSG_DICOM_AE_NOT_DEFINED, ResResource.L_DICOM_QR, JOptionPane.ERROR_MESSAGE);      
  }
  
  
  
 /**
  * Executes a query for the specified filter and stores the results in m_QRList and m_QRStudyEntryMap.
  *
  * @param list The filter to use.
  * @return always null.
  */
  private PMQueryTreeModel doQuery(AttributeList list) {
    
	PMQueryTreeModel patientRoot = null;
    try 
    {
    	String text = ResResource.T_QUERYING_PATIENT_DATA;
    	m_Log.setLogText(text);
    	// Query the server 
	    CQRData qrData = m_DicomProxy.doPatientRootQuery(list, m_CDicomAe, m_CallingAeField.getText(), m_Log);
		// The list is emptied and refilled rather than replaced, because the table model holds
		// this same list object.
		m_QRList.clear();
		m_QRList.addAll(qrData.getQREntryList());
		m_QRStudyEntryMap.clear();
		m_QRStudyEntryMap.putAll(qrData.getQRStudyEntryMap());
		
		return patientRoot;
    
    } 
    catch (Exception ex)
    {
  	  // On failure the message goes to the QR log and the list stays empty.
  	  writeToQRLog(ResResource.L_QUERY + ": " + ex.getMessage());
  	  System.out.println(ex.getMessage());
  	  ex.printStackTrace();
    }
    
    return null;
  } //doQuery
  
  
  /**
   * Button handler; the entry comes from the selected table row.
   */
  public void doRetrieve() {
	  doRetrieve(null);
  }
  
  /**
   * Both permission checks come first, each with its own warning. A null argument means the
   * selected row is used.
   */
  private void doRetrieve(CQREntry qrEntry) {
	  
	  if(!m_CUser.hasPermission(CUser.PERM_ADD_PATIENTS))
	  {
		  JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_ADDING_PATIENTS, ResResource.L_RETRIEVE, JOptionPane.WARNING_MESSAGE);
		  return;
	  }

	  if(!m_CUser.hasPermission(CUser.PERM_IMPORT_IMAGE))
	  {
		  JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_RETRIEVE, ResResource.L_RETRIEVE, JOptionPane.WARNING_MESSAGE);
		  return;
	  }
	  
	  if(qrEntry == null)
		  qrEntry = getSelectedQREntry();
	  
	  // A missing entry or patient is only logged; getSelectedQREntry has already shown a prompt
	  // if no row was selected.
	  if(qrEntry == null || qrEntry.getCPatient() == null)
	  {
		  RxLogWriter.writeLogMsg("DicomQRPanel:doRetrieve -  qrEntry or qrEntry.getCPatient() is null.", true);
		  return;
	  }

      // Send DICOM retrieve message over the chosen interface
    	  
	  m_RetrieveId = qrEntry.getCPatient().getExternalID();  
	  // Clearing the shared filter discards the last query's criteria; the next doQuery rebuilds
	  // them from the fields.
	  filter.clear();
	  
	  String charSetString = StorageMsgOut.getCharSetByRxCode(RxSettings.getGN(176, 1));
	  SpecificCharacterSet cs = new SpecificCharacterSet(new String[] {charSetString});
	  
	  try 
	  {
	      // QueryRetrieveLevel
	      Attribute a = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
	      // Patient-level retrieve keyed by PatientID alone.
	      a.addValue("PATIENT");
	      filter.put(TagFromName.QueryRetrieveLevel, a);

	      Attribute pid = new ShortStringAttribute(TagFromName.PatientID, cs);
	      pid.addValue(qrEntry.getCPatient().getExternalID());
	      filter.put(TagFromName.PatientID, pid);
	      
	      
	  } 
	  catch (Exception ex) {
		  ex.printStackTrace(System.out);
	      System.err.println("DicomQRPanel:doRetrieve - "+ex.getMessage());

	  }
	  
      
      // Log line in the form "<text> Last, First(ID)".
      writeToQRLog(ResResource.T_RETRIEVING_DATA_FOR_PATIENT + " " + qrEntry.getCPatient().getLastName() + ", " + qrEntry.getCPatient().getFirstName() + "(" + qrEntry.getCPatient().getExternalID() + ")");
      
      try {
	      // m_ClientWsID is set in the constructor from the registered workstation; it stays 0 if registration failed.
	      m_DicomProxy.doPatientRootRetrieve(m_CUser, m_ClientWsID, filter, m_CDicomAe, m_CallingAeField.getText(), m_Log);

      } catch(Exception ex) {
	      ex.printStackTrace(System.out);
	      writeToQRLog(ResResource.L_RETRIEVE + ": " + ex.getMessage());
	      RxLogWriter.writeLogMsg("DicomQRPanel:doRetrieve -  Exception while retrieving data: " + ex.getMessage(), true);
	      
      }
  } //doRetrieve
    

  /**
   * Opens the study dialog with the studies stored for the selected patient's external ID. The
   * dialog writes the chosen study UID into the one-element array, which serves as an out
   * parameter.
   */
  private void doStudyDlg() {
	  CQREntry entry = getSelectedQREntry();
	  
	  if(entry == null)    
		  return;
	  
	  String patientName = entry.getCPatient().getLastName() + ", " + entry.getCPatient().getFirstName();
	  String dob = entry.getCPatient().getBirthDate();
	  String id  = entry.getCPatient().getExternalID();
	  // Set even when the dialog is cancelled, so a later status report refers to this patient.
	  m_RetrieveId = id;
	  String[] uid = new String[1];
	  
	  // The map lookup gives null when the last query stored no studies for this ID.
	  DicomQRStudyDlg studyDlg = new DicomQRStudyDlg(m_App.getMainFrame(), patientName, dob, id, m_QRStudyEntryMap.get(id), uid);
	  studyDlg.setVisible(true);
	  
	  // Retrieves only on OK with a non-empty UID.
	  if(studyDlg.getReturnValue() == JOptionPane.OK_OPTION && uid[0] != null && uid[0].length() > 0)
	  {
		  doStudyLevelRetrieve(uid[0]);
	  }

  }
  
  /**
   * Same permission checks as doRetrieve, then a study-level retrieve keyed by StudyInstanceUID
   * through the study-root call.
   */
  private void doStudyLevelRetrieve(String studyUid) {

	  if(!m_CUser.hasPermission(CUser.PERM_ADD_PATIENTS))
	  {
		  JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_ADDING_PATIENTS, ResResource.L_RETRIEVE, JOptionPane.WARNING_MESSAGE);
		  return;
	  }

	  if(!m_CUser.hasPermission(CUser.PERM_IMPORT_IMAGE))
	  {
		  JOptionPane.showMessageDialog(this, ResResource.T_NO_APPROVAL_FOR_RETRIEVE, ResResource.L_RETRIEVE, JOptionPane.WARNING_MESSAGE);
		  return;
	  }

      // Send DICOM retrieve message over the chosen interface

	  filter.clear();
	  
	  try {
		  
		    // Builds the filter without a character set, because it carries only the level and a
		    // UID.
		    Attribute a = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
		    a.addValue("STUDY");
		    filter.put(TagFromName.QueryRetrieveLevel, a);
	  
		    Attribute suid = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
		    suid.addValue(studyUid);
		    filter.put(TagFromName.StudyInstanceUID, suid);
	      } catch (Exception ex) {
		      System.err.println("DicomQRPanel:doStudyLevelRetrieve - "+ex.getMessage());
	
		  }
      writeToQRLog(ResResource.T_RETRIEVING_IMAGES_FOR_STUDY + " " + studyUid);
      
      try {
	      // m_RetrieveId was already set by doStudyDlg, so reportStatus selects that patient on
	      // success.
	      m_DicomProxy.doStudyRootRetrieve(m_CUser, m_ClientWsID, filter, m_CDicomAe, m_CallingAeField.getText(), m_Log);

      } catch(Exception ex) {
	      writeToQRLog(ResResource.L_RETRIEVE + ": " + ex.getMessage());
	      RxLogWriter.writeLogMsg("DicomQRPanel:doStudyLevelRetrieve -  Exception while retrieving data: " + ex.getMessage(), true);
	      
      }
  } 
  
  
  /**
   * Prefills the search fields from the new patient. Only non-null values overwrite them, so a
   * null external ID leaves the previous ID text in place.
   */
  public void patientChanged(CPatient patient) {
	  if(patient != null && patient.getPerson() != null)
	  {
		  if(patient.getPerson().getExternalID() != null)
		  {
			  m_PersonIdField.setText(patient.getPerson().getExternalID());
			  
			  if(m_PersonIdFieldExternal != null)
				  m_PersonIdFieldExternal.setText(patient.getPerson().getExternalID());
		  }
		  
		  if(patient.getPerson().getLastName() != null)
		  {
			  m_LastNameField.setText(String.valueOf(patient.getLastName()));
			  
			  if(m_LastNameFieldExternal != null)
				  m_LastNameFieldExternal.setText(String.valueOf(patient.getLastName()));
		  }
	  }
	  
	  // Only enables the buttons; a blank patient does not disable them here.
	  if(!isQueryParamSetEmpty())
          setButtonsEnabled(true);
	  
	  // In PM bridge mode, with the AE's automatic flag set and the feature licensed, a retrieve
	  // starts at once for the new patient.
	  if(m_App != null && m_App.isInPmBridgeMode() && m_RunAutomaticForPmBridge)
	  {
		  if(m_App.isModuleOrFeatureLicensed(8))
		  {
			  retrieveAutomatically(patient);
		  }
		  else RxLogWriter.writeLogMsg("DicomQRPanel:patientChanged - No license for DICOM QR", true);
	  }

  }
  

  
  /**
   * Permission failures are only logged, because no user started this action. The patient is
   * wrapped in a fresh entry so that doRetrieve skips the table selection. A null patient gives an
   * entry without a patient, which doRetrieve logs and ignores.
   */
  private void retrieveAutomatically(CPatient patient)
  {
	  if( !m_CUser.hasPermission(CUser.PERM_ADD_PATIENTS) || !m_CUser.hasPermission(CUser.PERM_IMPORT_IMAGE))
	    {
		  RxLogWriter.writeLogMsg("DicomQRPanel:retrieveAutomatically - User doesn't have enough permission to perform DICOM Retrieve", true);
		  return;
	    }
	  
	  CQREntry qrEntry = new CQREntry();
	  qrEntry.setCPatient(patient);
	  
	  doRetrieve(qrEntry);
	  
  }
  
  
  /**
   * Text made only of whitespace counts as empty: "  " trims to length 0.
   */
  private boolean isQueryParamSetEmpty()
  {
	  	boolean isEmpty = true;

		if (m_PersonIdField.getText().trim().length() > 0 || m_LastNameField.getText().trim().length() > 0) {
			isEmpty = false;
		} 
		
		return isEmpty;
  }
  
  
  private void setQueryFieldsEnabled(boolean enable)
  {
	    for (JTextField textField :  m_TextFieldList){
	      textField.setEnabled(enable);
	    }
  }
  
  
  private void setButtonsEnabled(boolean enable)
  {
	    for (JButton button :  m_ButtonList){
	      button.setEnabled(enable);
	    }
  }

  
  /**
   * Any failure, including a null m_Log, is swallowed so that logging never breaks a query or
   * retrieve.
   */
  private void writeToQRLog(String msg)
  {
	  try {
		  m_Log.setLogText(msg);    
	  }
  	  catch(Exception e) {}
  }
  
	public void setLogText(String string) throws RemoteException {
	}

	/**
	 * Called back when the DICOM operation using this logger reports a status.
	 * On success (code 1) the retrieved patient is looked up and selected.
	 *
	 * @param	code		an integer value identifying the status
	 * @exception	java.rmi.RemoteException
	 */
	public void reportStatus(int code) throws java.rmi.RemoteException {
		// Reacts only to code 1; other codes are just printed.
		System.out.println("DicomQRPanel:reportStatus:"+code+":id:"+m_RetrieveId);
		if(code == 1) {
			// With no recorded ID, the selected row's patient is used instead.
			if(m_RetrieveId==null) {
				int row = m_PatientTable.getSelectedRow();
		    
				if (row >= 0 && m_QRList != null) 
				{
					CQREntry qrEntry = m_QRList.get(row);
					if(qrEntry != null) {
						String pid=qrEntry.getCPatient().getExternalID();
						if(pid!=null) {
							System.out.println("DicomQRPanel:reportStatus:find patient:"+pid);
							m_RetrieveId = pid;
						}
					}
				}
			}
			if(m_RetrieveId!=null) {
				LinkedList clist;
				try {
					// Any Throwable from the lookup is printed and ends the handling without a
					// selection.
					clist=ResTools.findPersonByExtID(m_ResourceProxy, m_RetrieveId, null);
				}
				catch (Throwable e) {
					e.printStackTrace(System.out);
					return;
				}
				if(clist!=null) {
					// When several persons share the external ID, the first match is taken.
					Person person=(Person) clist.getFirst();
					System.out.println("DicomQRPanel:reportStatus:found patient:"+person.getPersonID()+":"+person.getExternalID());
					try {
						// The person is turned into a CPatient, and the first result becomes the
						// selected patient. m_RetrieveId is not cleared, so a later code 1 selects
						// the same patient again.
						ArrayList rlist=m_ResourceProxy.selectCPatient(person, false, null);
						if(rlist!=null&&rlist.size()>0)
							m_PatientSelectionPanel.onSelect((CPatient) rlist.get(0));
					}
					catch (Exception f) {
						f.printStackTrace(System.out);
					}
				}
			}
		}
	}
}
