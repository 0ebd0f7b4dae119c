package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import belsatec.cloud.CloudCaseHistory;
import belsatec.cloud.CloudPackageHandler;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.ImageFactory;
import cyrerex.RomexisLookAndFeel;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.IImplantModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/** Class for the dialog to upload
 *  data to Cloud servers directly from manual client
 */
public class CloudSenderDlg 
	extends RxDialog 
	implements Serializable 
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Pieces for multi-line message text: a JLabel or JOptionPane renders its text as HTML only when
   * the text starts with HTML_BEGIN, so HTML_BR line breaks work only inside such a string.
   */
  static final String HTML_BEGIN = "<html>";
  static final String HTML_BR = "<br />";
  static final String HTML_END = "</html>";
  /**
   * Tab indexes; they are valid only while createGUI adds the tabs in this same order (new case,
   * additional, contacts).
   */
  static final int TAB_NEW_CASE = 0;
  static final int TAB_ADDITIONAL = 1;
  static final int TAB_CONTACTS = 2;
  /**
   * Length limit for the receiver, user and space text fields; setAccountInfo also cuts its
   * strings to 255 characters once they reach this length.
   */
  static final int FIELD_TEXT_MAX_LENGTH = 256;
  /**
   * Name of the images subfolder inside the case assembly folder, where the package handler places
   * image files and where the attachment dialog is pointed.
   */
  static final String F_IMAGES = "images";
  /**
   * Owner frame, kept so the attachment dialog can be created later with the same owner.
   */
  Frame m_Frame;
  private JTabbedPane m_tabPane;
  private JPanel m_panelSelection;
  /**
   * Read-only account usage field; createUserAccountPanel puts a placeholder in it and
   * setAccountInfo replaces that with "used / max (percent)".
   */
  RxTextField m_SpaceField;
  /**
   * Read-only field that shows the account email set by setAccountInfo.
   */
  RxTextField m_CloudUser;
  /**
   * Log text area on the additional tab; it is also handed to CloudAttachmentDlg and is appended
   * to from worker threads during sending.
   */
  JTextArea m_log;
  JButton m_btnTest;
  /**
   * Starts onSendNormal, which checks the sender's own account before compiling the case.
   */
  JButton m_SendButton;
  /**
   * Enabled only while the receiver text matches, case-insensitively, a contact whose
   * isAcceptReversed is true; both the document listener and the contact menu listener recompute
   * this.
   */
  JButton m_SendAsReversedButton;
  /**
   * Opens CloudAttachmentDlg through openAttachmentDialog.
   */
  JButton m_AddAttachments;
  JButton m_RemoveAttachment;
  RxTextField		m_PackageIdField		= null;
  // m_SendToField + m_EmailList filled later
  RxTextField		m_SendToField		    = null;  
  /**
   * Read-only estimate in KB, written only by updateTotalSizeField.
   */
  RxTextField		m_TotalSzField		  = null;
  // patient's LSF, Case Description 
  RxTextField		m_PatientNameField	= null;
  /**
   * Read-only patient external id, filled once while the new-case panel is built.
   */
  RxTextField		m_PatientIDField		= null;
  // images subpanel
  JPanel 				m_ImagesPanel 			= null;
  /**
   * Header row above the images table; init3DCloudPackage hides it together with m_ImagesPanel in
   * surface-scan or cadcam mode.
   */
  JPanel 				m_expImagesPanel		= null;
  JPanel 				m_SurfaceModelsPanel	= null;
  JPanel 				m_expSurfaceModelsPanel= null;
  JPanel				m_AttachmentsPanel		= null;
  /**
   * Holds the four cadcam format radio buttons; created only when both cadcam flags are true at
   * construction.
   */
  JPanel        m_cadcamSelectionPanel  = null;
  // JTextArea: Case Description notes 
  JTextArea 		m_NotesTextArea;
  // JTable		new 
  private 		    DefaultTableModel m_ImagesTableModel;
  /**
   * Non-editable model behind m_SurfaceModelTable; setSurfaceModelsData replaces its rows and
   * columns.
   */
  private 		    DefaultTableModel m_SurfaceModelsTableModel;
  /**
   * Five columns; gatherImageData builds each row in this same order (type, size KB, exposure
   * date, updated date, comment).
   */
  private 		    String[] m_NewCaseImageHeaders = { 
      RxText.L_IMAGE_TYPE, 
      ResBase.L_SIZE + " (" + ResBase.L_KB + ")", 
      ResBase.L_EXPOSURE_DATE,  
      ResBase.L_UPDATED_DATE,
      ResBase.L_COMMENT 
  };
  /**
   * Six columns for the surface model table; gatherSurfaceModelsData fills values[0] to values[5]
   * in this order.
   */
  private 		    String[] m_NewCaseSurfacemodelHeaders = {
      ResImg.L_CloudCaseFileType,
      ResBase.L_FORMAT, 
      ResBase.L_SIZE + " (" + ResBase.L_KB + ")", 
      ResBase.L_EXPOSURE_DATE,  
      ResBase.L_UPDATED_DATE,
      ResBase.L_COMMENT 
  };
  /**
   * Column titles shared by the attachments table model and the attachment dialog, so both show
   * the same layout.
   */
  private 				String[] m_AttachmentsTableHeaders = {
      ResBase.L_FILE_NAME,
      ResBase.L_FORMAT,
      ResBase.L_FILE_DATE,
      ResBase.L_ATTACHMENT_DATE,
      ResBase.L_ADDED_BY,
      ResBase.L_COMMENT,
  };
  /**
   * Images table; its row content comes only from setImageData.
   */
  private 		    JTable 			m_ImageTable;
  private         JTable      m_SurfaceModelTable;
  /**
   * Attachments table; its TableModelImages data list is the list handed to the package handler on
   * every add, remove or clear.
   */
  private 			  RxTable					m_AttachmentsTable;
  // JLabel: usename; JPanel: Log list
  String 				m_strUserName;
  /**
   * Patient read once in the constructor; the name and id fields and the encrypted patient name in
   * compileCaseAndSend all come from it, so it must not be null.
   */
  CPatient			m_curPatient;
  boolean 			m_bLogged;
  // CASE STRUCT
  //	|-<m_CasePath>
  // |---<m_CaseAssemblyPath>
  //	|-----<IMAGES>
  String 				m_CaseId = "none"; 
  /**
   * Case creation time taken from the server's Case_Timestamp header after a successful
   * createCase, then used for the case object's creation date, time, time zone and update
   * timestamp.
   */
  long            m_caseTimestamp = 0;
  /**
   * Temporary folder for this case, from CloudTools.getZipAssemblyFolder via setCaseKeys; it is
   * empty until a case id is set, and it is deleted by close(false) or after the upload.
   */
  String        m_CaseAssemblyPath = "";
  // New Case; Addittional
  JPanel				m_NewCasePanel;
  // Cloud Utilities's panel 
  CloudServicesProxyFacade m_CloudServices;
  // Email List
  private List<CloudContact> m_contactList;
  /**
   * Popup listing contact emails; setContactList rebuilds it, and the contacts button shows it
   * only when it has items.
   */
  private JPopupMenu         m_EmailList;
  /**
   * One listener shared by every contact menu item; it copies the item text into the receiver
   * field.
   */
  private ActionListener     m_MenuListener;
  // include viewer option
  private JCheckBox             m_IncludeViewerBox;
  // send as link option
  private JCheckBox             m_SendAsEmailLink;
  // send processed images (with all 2D steps) or original
  private JCheckBox             m_processedImage;
  // Smile design export options
  private JRadioButton          m_SD_sendMainImageElink;
  private JRadioButton          m_SD_sendProjectElink;
  private JRadioButton          m_SD_sendProjectToRomexis;
  // application objects
  private IRxApplication      m_App;
  private boolean             m_2DSend = true; // 2D if true or 3D if false
  // final sizes
  private Dimension           m_TextAreaSize = new Dimension(780, 50);
  private Dimension           m_AttachmentsSize = new Dimension(775, 80);
  private Dimension           m_ImagesSize = new Dimension(775, 74);
  // case history panel
  private CloudCaseHistory    m_CaseHistory;
  // compressed zip estimated sizes (submitted to the server).
  private long                m_ImageZipEstimate = 0;
  /**
   * Fixed size in KB that updateTotalSizeField adds to the total whenever the include-viewer box
   * is selected.
   */
  private long                m_ViewerZipEstimate = 199799;
  /**
   * Set from outside through set2dDcmZipEstimate.
   */
  private long                m_2dDcmZipEstimate = 0;
  /**
   * Lab file estimate in bytes, built up in init3DCloudPackage; updateTotalSizeField converts it
   * to KB when the lab-files or m_sendOnlyCadcam3ShapeFiles option is selected.
   */
  private long                m_LabZipEstimateBytes = 0;
  /**
   * Used to read file sizes on disk for images, surface models and attachments, and passed on to
   * the package handler.
   */
  private IImagingProxy       m_ImagingProxy;
  // Cloud Maintenance Steward
  private ICloudSteward       m_CloudSteward;
  // encrypt password in sent cases list
  private boolean             m_EncryptPassword = true;
  // expand case history panel
  private JButton             m_expandCaseHistoryButton;
  // expand user account information
  private JButton             m_AccountButton;
  // expand log details
  private JButton             m_ExpandLogButton;
  /**
   * Wrapper around the log label and log panel; setLogVisible shows it only when the
   * development-environment property is true.
   */
  private JPanel              m_expLogPanel;
  /**
   * Account fields panel; it must be assigned before setAccountVisible runs, because that method
   * dereferences it.
   */
  private JPanel              m_UserAccountGBPanel;
  // attachement dialog
  CloudAttachmentDlg          m_AttachmentDialog;
  // Cloud package initializer and updater
  CloudPackageHandler         m_cloudPackageHandler;
  // cloud contacts tab
  CloudContactsPanel          m_cloudContacts;
  // Current logged-in user. 
  private CUser               m_CUser;
  /**
   * When true (or when m_isCadcamModule is true), init3DCloudPackage takes the surface-model
   * branch and checking the email-link box does not enable the include-viewer box.
   */
  private boolean             m_isSurfaceScanTab;
  private boolean             m_isCadcamModule;
  private boolean             m_isCadcamCaseSelected;
  /**
   * The four cadcam radio buttons exist only when m_isCadcamModule and m_isCadcamCaseSelected were
   * both true at construction; elsewhere they are null, which is why every reader checks them for
   * null.
   */
  JRadioButton 				        m_sendOnlyCadcamSTLs;
  JRadioButton                m_sendOnlyCadcamLabFiles;
  JRadioButton 				        m_sendOnlyCadcam3ShapeFiles;
  JRadioButton                m_sendCadcamCase;
  /**
   * Size of the cadcam case image in bytes; updateTotalSizeField shows it, converted to KB, when
   * m_sendCadcamCase is selected.
   */
  private long                m_cadcamCaseSizeBytes = 0;
  /**
   * Modality of this dialog, reused for the attachment dialog so both behave alike.
   */
  private boolean             m_Modal = false;
  /**
   * Result of the feature check in the constructor; when true the receiver field is not
   * user-editable and the contacts panel gets the same restriction.
   */
  boolean                     m_limitedReceivers = false;
  // parent
  private Component           m_parent = null;
  // Case obj 
  private volatile CCloudCase             m_caseObj;
  /**
   * These three flags are set in init3DCloudPackage when lab files exist; compileCaseAndSend
   * combines the summary and pts flags with the lab-files selection.
   */
  boolean                     m_hasPlyFiles = false;
  boolean                     m_hasPtsFile = false;
  boolean                     m_hasSummaryXmlFile = false;
  /**
   * Sender's account info; preSelectReceiver compares its email with the found receiver so the
   * sender's own address is not filled in.
   */
  CloudAccountInfo            m_AccInfo;
  boolean                     m_isSmileDesignExport;
  
  // Store original value before changing to always selected
  boolean 					  m_SendAsEmailLinkOrigValue = false;

  /** Constructor
   * @param parent
   * @param curUser 
   * @param caller 
   * @param imagingProxy
   * @param cloudSteward
   * @param frame
   * @param Title
   * @param bModal 
   * @param twoDSend
   * @param accInfo
   * @param isSurfaceScanTab
   * @param isSmileDesignExport
   */
  public CloudSenderDlg(
      Component parent,
      CUser curUser,
      IRxApplication caller, 
      IImagingProxy imagingProxy,
      ICloudSteward cloudSteward,
      Frame frame,
      String Title, 
      boolean bModal,
      boolean twoDSend,
      CloudAccountInfo accInfo,
      boolean isSurfaceScanTab,
      boolean isSmileDesignExport
  )
  {	
    
    // Delegates with both cadcam flags false, so the cadcam format radio buttons are never created
    // through this constructor.
    this(
        parent, 
        curUser, 
        caller, 
        imagingProxy, 
        cloudSteward, 
        frame, 
        Title, 
        bModal, 
        twoDSend, 
        accInfo, 
        isSurfaceScanTab, 
        false, // is CadCam module
        false // is CadCam case 
        , isSmileDesignExport
    );
    
  }
  /** Constructor
   * @param parent
   * @param curUser 
   * @param caller 
   * @param imagingProxy
   * @param cloudSteward
   * @param frame
   * @param Title
   * @param bModal 
   * @param twoDSend
   * @param accInfo
   * @param isSurfaceScanTab
   * @param isCadcamModule
   * @param isCadcamCaseSelected
   * @param isSmileDesignExport
   */
  public CloudSenderDlg(
	      Component parent,
	      CUser curUser,
	      IRxApplication caller, 
	      IImagingProxy imagingProxy,
	      ICloudSteward cloudSteward,
	      Frame frame,
	      String Title, 
	      boolean bModal,
	      boolean twoDSend,
	      CloudAccountInfo accInfo,
	      boolean isSurfaceScanTab,
	      boolean isCadcamModule,
	      boolean isCadcamCaseSelected,
	      boolean isSmileDesignExport
	  )
  {
    // The superclass call must come first; it creates the dialog with its owner frame, title and
    // modality before any field or layout is set.
    super(frame, Title, bModal);
    // parent
    m_parent	= parent;
    // user
    m_CUser = curUser;
    // The calling application supplies the cloud services, the current patient, the license check
    // and the current user's private key used during sending.
    m_App = caller;
    m_ImagingProxy = imagingProxy;
    m_CloudSteward = cloudSteward;
    // 2D or 3D
    m_2DSend = twoDSend;
    // get instance of Cloud Services
    m_CloudServices = caller.getCloudServices();
    // Read here, before createGUI, because createNewCasePanel puts the patient's id and name into
    // read-only fields.
    m_curPatient = m_App.getCurrentPatient();
    // cloud case history
    m_CaseHistory = new CloudCaseHistory(
        m_ImagesSize,
        m_TextAreaSize,
        m_CloudServices
    );
    // cloud maintenence account information
    m_AccInfo = accInfo;
    // These flags must be set before createGUI, because createNewCasePanel decides from them which
    // controls exist and which are added.
    m_isSurfaceScanTab = isSurfaceScanTab;
    m_isCadcamModule = isCadcamModule;
    m_isCadcamCaseSelected = isCadcamCaseSelected;
    m_isSmileDesignExport = isSmileDesignExport;
    m_Frame = frame;
    m_Modal = bModal;
    // The content pane gets a vertical BoxLayout before createGUI adds the selection panel to it.
    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
    // limit receiver list (licensed feature 51)
    m_limitedReceivers = m_App.isModuleOrFeatureLicensed(51);
    // Builds all tabs and packs the dialog; every field it reads (services, patient, mode flags,
    // m_limitedReceivers) is set above.
    createGUI();
    setLocationRelativeTo(this);
  }
  
  /** Initialize dialog
   * @param frame
   */
  void intidlg(Frame frame)
  {
    //-- Set layout and size
    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
    //-- Set Location
    this.setLocationRelativeTo(frame);
  }
  
  /** create base panel (New case tab) 
   */
  private void createBasePanel()
  {
    // New case panel
    m_NewCasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // empty GB
    m_NewCasePanel.setBorder(PanelFactory.createFillerBorder(5));
    // create new case subpanel
    JPanel panelNew = createNewCasePanel();
    // The new-case content panel returned by createNewCasePanel is placed as the only child of
    // m_NewCasePanel.
    panelNew.setEnabled(true);
    // add panels
    m_NewCasePanel.add(panelNew);
  }

  /** createAdditionalInfo: user account, case history, log list
   * @return JPanel
   */
  private JPanel createAdditionalInfoPanel()
  {
    // set panel
    JPanel AdditionalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // set empty GB
    AdditionalPanel.setBorder(PanelFactory.createFillerBorder(5));
    // 1st: Account panel
    JLabel accountLabel = new JLabel(ResBase.L_USER_ACCOUNT);
    // user account label
    accountLabel.setOpaque(false);
    // Same bold 12-point look-and-feel font used for every section label in this dialog.
    accountLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
    JPanel accountLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    accountLabelPanel.setOpaque(false);
    // label
    accountLabelPanel.add(accountLabel);
    // user account panel
    this.m_UserAccountGBPanel = createUserAccountPanel();
    // set visible
    setAccountVisible(true);
    // The account label goes first, then the account fields panel built just above.
    AdditionalPanel.add(accountLabelPanel);
    AdditionalPanel.add(m_UserAccountGBPanel);
    // separator
    AdditionalPanel.add(PanelFactory.createSeparatorY());
    // 2nd: Case History	
    JLabel caseHistoryLabel = new JLabel(ResBase.L_CASE_HISTORY);
    // case history label
    caseHistoryLabel.setOpaque(false);
    caseHistoryLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
    JPanel caseHistoryLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    caseHistoryLabelPanel.setOpaque(false);
    // label
    caseHistoryLabelPanel.add(caseHistoryLabel);
    // Add Cloud case history mgr's base panel to dialog
    JPanel caseHistoryBasePanel = m_CaseHistory.getCaseHistoryBasePanel(m_TextAreaSize);
    // The case history panel comes from CloudCaseHistory, which was created in the constructor
    // with the same services object.
    caseHistoryBasePanel.setVisible(true);
    AdditionalPanel.add(caseHistoryLabelPanel);
    AdditionalPanel.add(caseHistoryBasePanel);
    // separator
    AdditionalPanel.add(PanelFactory.createSeparatorY());
    // 3rd: Log list
    JLabel expLogLabel = new JLabel(ResBase.L_LOG_LIST);
    // log list label
    expLogLabel.setOpaque(false);
    expLogLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
    // The log label and log panel share this wrapper so setLogVisible can hide both with one call.
    this.m_expLogPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    this.m_expLogPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    this.m_expLogPanel.setOpaque(false);
    this.m_expLogPanel.add(expLogLabel);
    // get log content with buttons
    JPanel logPanel = createLogPanel();
    // log panel visible only in development environment
    setLogVisible(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV));
    this.m_expLogPanel.add(logPanel);
    AdditionalPanel.add(this.m_expLogPanel);
    return AdditionalPanel;
  }
  
  /** set visible / invisible
   * @param isVisible
   */
  private void setAccountVisible(boolean isVisible)
  {
    // pack resizes the dialog to its preferred size after the visibility change; during
    // construction it runs before the tab pane is added, and createGUI packs again at the end to
    // set the final size.
    this.m_UserAccountGBPanel.setVisible(isVisible);
    this.pack();
  }
  
  /** set visible / invisible
   * @param isVisible
   */
  private void setLogVisible(boolean isVisible)
  {
    // Same pattern as setAccountVisible: toggles the panel and repacks so the dialog shrinks or
    // grows with it.
    this.m_expLogPanel.setVisible(isVisible);
    this.pack();
  }
  
  /** create GUI 
   */
  private void createGUI()
  {
    // Selection panel, for Tab panel
    this.m_panelSelection = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Left alignment keeps this panel flush with the left edge inside the content pane's vertical
    // BoxLayout.
    this.m_panelSelection.setAlignmentX(Component.LEFT_ALIGNMENT);
    this.m_panelSelection.setEnabled(true);
    // Tabbed panel
    this.m_tabPane = new JTabbedPane();
    // base
    // create new case panel without title
    createBasePanel();
    // additional panel
    JPanel AdditionalPanel = createAdditionalInfoPanel();
    // panel
    m_NewCasePanel.setEnabled(true);
    // tab change listener, nothing to do on change
    m_tabPane.addChangeListener(new ChangeListener() {
      // The tab listener is registered but does nothing; tab switching needs no extra work here.
      @Override
      public void stateChanged(ChangeEvent evt) {
      }
    });
    // Cloud conatcts panel
    this.m_cloudContacts = new CloudContactsPanel(BoxLayout.Y_AXIS, null, this.m_CloudServices, this, this.m_limitedReceivers);
    // add tabs
    m_tabPane.add(this.m_NewCasePanel, ResBase.L_NEW_CASE);
    // The additional tab is second, matching TAB_ADDITIONAL.
    m_tabPane.add(AdditionalPanel, ResBase.L_ADDITIONAL);
    // The contacts tab is third, matching TAB_CONTACTS; its panel receives the full contact list
    // from setContactList.
    m_tabPane.add(m_cloudContacts, ResBase.L_CONTACTS);
    // enable tabs,  initial state
    m_tabPane.setEnabledAt(TAB_NEW_CASE, true);
    this.m_panelSelection.add(this.m_tabPane);
    getContentPane().add(this.m_panelSelection);
    // Final pack after all tabs are added; this is also what gives the content pane the width that
    // the deferred attachment dialog creation reads.
    pack();
  }

  /** Create Dialog buttons
   * @return JPanel
   */
  private JPanel createSendOrCancelPanel()
  {
    // createOkCancelButtons, from RxDialog, creates m_ButtonOK and m_ButtonCancel; OK is hidden
    // because onOK does nothing and sending goes through the two send buttons.
    createOkCancelButtons();
    m_ButtonOK.setVisible(false);
    // cancel
    m_ButtonCancel.setText(ResImg.L_CANCEL);
    //Send button
    m_SendButton = new JButton(ResBase.L_SEND);
    m_SendButton.addActionListener(new ActionListener() {			
      @Override
      public void actionPerformed(ActionEvent e) {
        // A normal send charges the sender's own account, so onSendNormal checks that account.
        onSendNormal();
      }
    });
    // The normal send button starts enabled; the init methods disable it when the patient has no
    // external id.
    m_SendButton.setEnabled(true);

    //Send as reverse charged button
    m_SendAsReversedButton = new JButton(ResBase.L_REVERSE_CHARGED);
    m_SendAsReversedButton.addActionListener(new ActionListener() {     
      @Override
      public void actionPerformed(ActionEvent e) {
        // A reverse-charged send checks the receiver's account instead of the sender's.
        onSendReverseCharged();
      }
    });
    // disabled by default
    m_SendAsReversedButton.setEnabled(false);

    // The horizontal glue pushes the three buttons to the right edge of the row.
    JPanel okcancelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    okcancelPanel.add(Box.createHorizontalGlue());
    okcancelPanel.add(m_SendButton);
    okcancelPanel.add(PanelFactory.createFillerX(10));
    okcancelPanel.add(m_SendAsReversedButton);
    okcancelPanel.add(PanelFactory.createFillerX(10));
    okcancelPanel.add(m_ButtonCancel);
    return okcancelPanel;
  }

  /** create new case - panel - BoxLayout.Y_AXIS
   * @return
   */
  private JPanel createNewCasePanel()
  {
    // set panel
    JPanel ncNew = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // extra Smile Design area on the top
    if (m_isSmileDesignExport) {
      // In m_isSmileDesignExport mode a top banner image is added; if loading fails, the stack
      // trace is printed and the panel is built without it.
      try {
        ImageIcon smilleDesignImg = ResImg.loadIcon("i_pmcloud_filler1.png");
        JLabel smile1 = new JLabel(smilleDesignImg);
        ncNew.add(smile1);
        ncNew.add(PanelFactory.createFillerY(35));
      }
      catch(Exception e) {
        e.printStackTrace(System.out);
      }
    }
    // set Label + TextField panel
    JPanel LabeTextlPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // set label + text
    JLabel lb = new JLabel(ResBase.L_SEND_TO + ":");
    // get receiver id
    m_SendToField = new RxTextField(30, 0);
    // max length
    m_SendToField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
    // set editable
    m_SendToField.setEditable(!m_limitedReceivers);
    // make editable
    m_SendToField.setFocusable(true);
    // Each edit of the receiver text recalculates whether the reverse-charged button is enabled,
    // so it follows typing, pasting and setText calls from the contact menu or preSelectReceiver.
    m_SendToField.getDocument().addDocumentListener(new DocumentListener() {
      // -Document Listener Methods--------------------
      @Override
      public void changedUpdate(final DocumentEvent documentEvent) {
        valueChanged();
      }

      @Override
      public void removeUpdate(final DocumentEvent documentEvent) {
        valueChanged();
      }

      @Override
      public void insertUpdate(final DocumentEvent documentEvent) {
        valueChanged();
      }

      // Compares the whole text, case-insensitively, with each contact's alternate email and takes
      // isAcceptReversed from the first match; no match, or no contacts loaded yet, disables the
      // button.
      public void valueChanged() {
        // get current text
        String txt = m_SendToField.getText();
        boolean fEnableReverseCharged = false;
        // The contact list is loaded on a background thread by updateContactList and is null until
        // then.
        if (m_contactList != null) {
          for (CloudContact contact : m_contactList) {
            if (contact.getAltEmail().equalsIgnoreCase(txt)) {
              fEnableReverseCharged = contact.isAcceptReversed();
              break;
            }
          }
        }
        final boolean fAcceptReversed = fEnableReverseCharged;
        // The button change is queued on the event thread instead of being made inside the
        // document notification.
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            m_SendAsReversedButton.setEnabled(fAcceptReversed);
            validate();
          }  
        });
      }
    });
    // init sender list button
    m_EmailList = new JPopupMenu();
    // add menu item listener 
    m_MenuListener = new ActionListener() {

      // Choosing a menu item writes its text into the receiver field, which also triggers the
      // document listener, and then repeats the same reverse-charge lookup itself.
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        String txt = ((JMenuItem) actionEvent.getSource()).getText();
        m_SendToField.setText(txt);
        boolean fEnableReverseCharged = false;
        for (CloudContact contact : m_contactList) {
          if (contact.getAltEmail().equalsIgnoreCase(txt)) {
            fEnableReverseCharged = contact.isAcceptReversed();
            break;
          }
        }
        final boolean fAcceptReversed = fEnableReverseCharged;
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            m_SendAsReversedButton.setEnabled(fAcceptReversed);
            validate();
          }  
        });
      }
    };

    // customized to manage click
    JButton ContactsButton = new JButton(new AbstractAction() {
      // ok listener
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // show contacts popup, if any
        if (m_EmailList.getComponentCount() > 0) {
          // The popup opens just below the button (y equals the button height) and only when it
          // has at least one item.
          JButton eventButton = (JButton) actionEvent.getSource();
          m_EmailList.show(eventButton, 0, eventButton.getHeight());
        }
      }
    });
    // set text
    ContactsButton.setText(ResBase.L_SELECT_CONTACT);
    // add to panel
    LabeTextlPanel.add(lb);
    LabeTextlPanel.add(PanelFactory.createFillerX(10));
    LabeTextlPanel.add(m_SendToField);
    LabeTextlPanel.add(PanelFactory.createFillerX(20));
    LabeTextlPanel.add(ContactsButton);
    LabeTextlPanel.setEnabled(true);
    LabeTextlPanel.setFocusable(true);
    // Vertical fillers give fixed gaps: 5 pixels above the receiver row and 8 below it.
    ncNew.add(PanelFactory.createFillerY(5));
    ncNew.add(LabeTextlPanel);
    ncNew.add(PanelFactory.createFillerY(8));
    // set Label + TextField panel
    JPanel LabeTextPIDlPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    LabeTextPIDlPanel.add(new JLabel(ResBase.L_PATIENT));
    LabeTextPIDlPanel.add(PanelFactory.createFillerX(20));
    // Patient ID text
    m_PatientIDField = new RxTextField(20, 0);
    // make NOT EDITABLE
    m_PatientIDField.setEditable(false);
    // set text
    String PatIdTxt = m_curPatient.getExternalID();
    // The external id is shown read-only; the init methods refuse to build a package when the id
    // they are given is null or empty.
    m_PatientIDField.setText(PatIdTxt);
    LabeTextPIDlPanel.add(m_PatientIDField);
    LabeTextPIDlPanel.add(PanelFactory.createFillerX(20));
    // Patient NM text
    m_PatientNameField = new RxTextField(40, 0);
    // make NOT EDITABLE
    m_PatientNameField.setEditable(false);
    // set text
    String PatNameTxt = m_curPatient.getLastName() + " " + m_curPatient.getFirstName();
    // Same "last first" order that compileCaseAndSend encrypts as the patient name for the case.
    m_PatientNameField.setText(PatNameTxt);
    LabeTextPIDlPanel.add(m_PatientNameField);
    ncNew.add(LabeTextPIDlPanel);
    ncNew.add(PanelFactory.createFillerY(8));
    ncNew.add(new JSeparator());
    ncNew.add(PanelFactory.createFillerY(5));
    // set GroupBox panel
    JPanel GBContentPanel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
    // Titled group box that holds the images, surface models and attachments sections.
    TitledBorder imageGB = new TitledBorder(ResBase.L_CLOUD_PACKAGE_CONTENTS);
    imageGB.setTitleFont(new Font(RomexisLookAndFeel.getFontName(), java.awt.Font.BOLD, 12));
    GBContentPanel.setBorder(imageGB); 
    // LIST OF IMAGES
    // set Panel
    m_ImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // A null cursor makes the component use its parent's cursor.
    m_ImagesPanel.setCursor(null);
    // exp panel: Images
    JLabel expImagesLabel = new JLabel(ResBase.L_IMAGES);
    // set label options
    expImagesLabel.setOpaque(false);
    expImagesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
    m_expImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // label panel
    m_expImagesPanel.add(expImagesLabel);
    GBContentPanel.add(m_expImagesPanel);
    // set table
    String[][] data = new String[0][5];
    // An empty 0x5 array gives a table with headers only until setImageData fills it.
    m_ImagesTableModel = new CloudObjTableModel(data, m_NewCaseImageHeaders) ;
    // Create the table.
    m_ImageTable = new JTable(m_ImagesTableModel);
    m_ImageTable.setCursor(null);
    m_ImageTable.setPreferredScrollableViewportSize(m_ImagesSize);
    // Add the scroll pane to panel.
    JScrollPane scrollPane = new JScrollPane();
    // The viewport background matches the table, so the area below the last row looks like part of
    // the table.
    scrollPane.getViewport().setBackground(m_ImageTable.getBackground());
    scrollPane.getViewport().add(m_ImageTable);
    // Equal preferred, minimum and maximum sizes keep BoxLayout from stretching or squeezing the
    // scroll pane.
    scrollPane.setPreferredSize(m_ImagesSize);
    scrollPane.setMinimumSize(m_ImagesSize);
    scrollPane.setMaximumSize(m_ImagesSize);
    scrollPane.setSize(m_ImagesSize);  
    scrollPane.setCursor(null);
    // mouse class
    MouseAdapter clickListener = new MouseAdapter() { 
      // click listener
      @Override
      // Mouse clicked method
      public void mouseClicked(MouseEvent e) {
        // Clicking a row only prints to standard output; the selection is not used elsewhere.
        System.out.println("Image selected ");
      }
    };
    // add them to both
    m_ImageTable.addMouseListener(clickListener);
    m_ImagesPanel.add(scrollPane);
    GBContentPanel.add(m_ImagesPanel);
    // The processed-image check box exists only when m_2DSend was true at construction; elsewhere
    // it stays null, and readers check for that.
    if(m_2DSend) {
      // set exporte processed images
      this.m_processedImage = new JCheckBox(ResBase.L_SEMD_PROCESSED);
      GBContentPanel.add(m_processedImage);
    }
    GBContentPanel.add(PanelFactory.createFillerY(8));
    // SURFACE MODELS
    // set Panel
    m_SurfaceModelsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_SurfaceModelsPanel.setCursor(null);
    // exp panel: Surface Models
    JLabel expSurfaceModelsLabel = new JLabel(ResBase.L_SURFACE_MODELS + " (.stl, .pro)");
    // set label options
    expSurfaceModelsLabel.setOpaque(false);
    expSurfaceModelsLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
    m_expSurfaceModelsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // label panel
    m_expSurfaceModelsPanel.add(expSurfaceModelsLabel);
    GBContentPanel.add(m_expSurfaceModelsPanel);
    // The surface models label and table start hidden; init3DCloudPackage shows them when there
    // are models to list.
    m_expSurfaceModelsPanel.setVisible(false);
    // set table
    String[][] surfaceModelsData = new String[0][5];
    // Built with the image headers here; setSurfaceModelsData later replaces the columns with
    // m_NewCaseSurfacemodelHeaders.
    m_SurfaceModelsTableModel = new CloudObjTableModel(surfaceModelsData, m_NewCaseImageHeaders) ;
    // Create the table.
    m_SurfaceModelTable = new JTable(m_SurfaceModelsTableModel);
    m_SurfaceModelTable.setCursor(null);
    m_SurfaceModelTable.setPreferredScrollableViewportSize(m_ImagesSize);
    // Add the scroll pane to panel.
    JScrollPane scrollPane2 = new JScrollPane();
    scrollPane2.getViewport().setBackground(m_SurfaceModelTable.getBackground());
    scrollPane2.getViewport().add(m_SurfaceModelTable);
    scrollPane2.setPreferredSize(m_ImagesSize);
    scrollPane2.setMinimumSize(m_ImagesSize);
    scrollPane2.setMaximumSize(m_ImagesSize);
    scrollPane2.setSize(m_ImagesSize);	
    scrollPane2.setCursor(null);
    // The surface models scroll pane uses the same fixed size as the images pane.
    m_SurfaceModelsPanel.add(scrollPane2);
    // mouse class
    MouseAdapter surfaceModelClickListener = new MouseAdapter() { 
      // click listener
      @Override
      // Mouse clicked method
      public void mouseClicked(MouseEvent e) {
        // As with the images table, a click only prints to standard output.
        System.out.println("Surface Model selected ");
      }
    };
    // add them to both
    m_SurfaceModelTable.addMouseListener(surfaceModelClickListener);
    GBContentPanel.add(m_SurfaceModelsPanel);
    // Hidden again at the panel level; both this and the label panel must be set visible for the
    // section to show.
    m_SurfaceModelsPanel.setVisible(false);
    GBContentPanel.add(PanelFactory.createFillerY(8));
    // exp panel: Attachments
    JLabel expAttachmentsLabel = new JLabel(ResBase.L_ATTACHMENTS);
    // set label options
    expAttachmentsLabel.setOpaque(false);
    expAttachmentsLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
    // Despite its prefix this is a local variable; only the label row is built here.
    JPanel m_expAttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_expAttachmentsPanel.setOpaque(false);
    // label panel
    m_expAttachmentsPanel.add(expAttachmentsLabel);
    // createAttachmentsPanel also creates the add and remove buttons and schedules creation of the
    // attachment dialog.
    JPanel attachmentsPanel = createAttachmentsPanel();
    GBContentPanel.add(m_expAttachmentsPanel);
    GBContentPanel.add(attachmentsPanel);
    GBContentPanel.add(PanelFactory.createFillerY(10));
    // if not smile design, add package contents
    if (!m_isSmileDesignExport) {
      // In m_isSmileDesignExport mode the contents group box is never added, but its tables still
      // exist so the init and attachment methods can fill them without null checks.
      ncNew.add(GBContentPanel);
      ncNew.add(PanelFactory.createFillerY(5));
    }
    // smile design export type controls 
    m_SD_sendMainImageElink = new JRadioButton(ResBase.L_SEND_IMAGE_AS_SHOWN);
    m_SD_sendProjectElink = new JRadioButton(ResBase.L_SEND_SD_PROJECT);
    m_SD_sendProjectToRomexis = new JRadioButton(ResBase.L_SEND_SD_TO_ROMEXIS);
    final ButtonGroup smileDesignExportType = new ButtonGroup();
    smileDesignExportType.add(m_SD_sendMainImageElink);
    smileDesignExportType.add(m_SD_sendProjectElink);
    smileDesignExportType.add(m_SD_sendProjectToRomexis);
    
    if (m_isSmileDesignExport) {
      // select as default
      m_SD_sendMainImageElink.setSelected(true);
      // In m_isSmileDesignExport mode the first option, sending the main image as a link, is the
      // default selection.
      ncNew.add(PanelFactory.createFillerY(10));
      ncNew.add(m_SD_sendMainImageElink);
      ncNew.add(m_SD_sendProjectElink);
      // The third option is added only when the app is not the standalone variant reported by
      // UITools.
      if (!UITools.isSmileDesignStandalone()) {
        ncNew.add(m_SD_sendProjectToRomexis);
      }
      ncNew.add(PanelFactory.createFillerY(20));
    }
    // description
    JLabel expCaseDescLabel = new JLabel(ResBase.L_CASE_DESCRIPTION);
    // set label options
    expCaseDescLabel.setOpaque(false);
    expCaseDescLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
    JPanel expCaseDescLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    expCaseDescLabelPanel.add(expCaseDescLabel);
    ncNew.add(expCaseDescLabelPanel);
    // text area
    JPanel NotesTextAreaPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Add the scroll pane to panel.
    JScrollPane notesscrollPane = new JScrollPane();
    // set table
    m_NotesTextArea = new JTextArea(15, 10);
    // The notes area borrows the images table background, so m_ImageTable must already exist at
    // this point.
    notesscrollPane.getViewport().setBackground(m_ImageTable.getBackground());
    notesscrollPane.getViewport().add(m_NotesTextArea);
    // The notes scroll pane is fixed to m_TextAreaSize the same way the tables are fixed.
    notesscrollPane.setPreferredSize(m_TextAreaSize);
    notesscrollPane.setMinimumSize(m_TextAreaSize);
    notesscrollPane.setMaximumSize(m_TextAreaSize);
    notesscrollPane.setSize(m_TextAreaSize);  
    NotesTextAreaPanel.add(notesscrollPane);
    ncNew.add(NotesTextAreaPanel);
    ncNew.add(PanelFactory.createFillerY(5));
    // CBCT case format suboptions
    if (m_isCadcamModule && m_isCadcamCaseSelected) {
      // This section is built only when the cadcam module is active and a cadcam case is selected.
      JLabel exportFormat = new JLabel(ResBase.L_CASE_FORMAT);
      // set label options
      exportFormat.setOpaque(false);
      exportFormat.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
      JPanel exportFormatLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      exportFormatLabelPanel.add(exportFormat);
      ncNew.add(exportFormatLabelPanel);
      // Horizontal row for the four mutually exclusive format options.
      m_cadcamSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      final ButtonGroup exportformatLabelButtons = new ButtonGroup();
      // Each format radio calls onCadcamSelectionChanged, which may force link mode and always
      // refreshes the size estimate.
      m_sendOnlyCadcamSTLs = new JRadioButton(ResBase.L_SEND_ONLY_CADCAM_STLS);
      m_sendOnlyCadcamSTLs.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent arg0) {
          onCadcamSelectionChanged();
        }
      });
      m_sendOnlyCadcamLabFiles = new JRadioButton(ResBase.L_SEND_CADCAM_LAB_FILES);
      m_sendOnlyCadcamLabFiles.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent arg0) {
          onCadcamSelectionChanged();
        }
      });
      m_sendOnlyCadcam3ShapeFiles = new JRadioButton(ResBase.L_SEND_3SHAPE_LAB_FILES);
      m_sendOnlyCadcam3ShapeFiles.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent arg0) {
          onCadcamSelectionChanged();
        }
      });
      m_sendCadcamCase = new JRadioButton(ResBase.L_SEND_NATIVE_PLANCAD);
      m_sendCadcamCase.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent arg0) {
          onCadcamSelectionChanged();
        }
      });
      // One ButtonGroup keeps exactly one format selected; STLs only is selected by default just
      // below.
      exportformatLabelButtons.add(m_sendOnlyCadcamSTLs);
      exportformatLabelButtons.add(m_sendOnlyCadcamLabFiles);
      exportformatLabelButtons.add(m_sendOnlyCadcam3ShapeFiles);
      exportformatLabelButtons.add(m_sendCadcamCase);
      m_cadcamSelectionPanel.add(m_sendOnlyCadcamSTLs);
      m_cadcamSelectionPanel.add(m_sendOnlyCadcamLabFiles);
      m_cadcamSelectionPanel.add(m_sendOnlyCadcam3ShapeFiles);
      m_cadcamSelectionPanel.add(m_sendCadcamCase);
      // default selection
      m_sendOnlyCadcamSTLs.setSelected(true);
      // The row is added below the case description and above the send-option check boxes.
      ncNew.add(m_cadcamSelectionPanel);
      ncNew.add(PanelFactory.createFillerY(4));
    }
    // check boxes panel
    JPanel checkBoxLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JPanel checkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // add 'Send as email link' - initially not selected
    this.m_SendAsEmailLink = new JCheckBox(ResBase.L_SEND_EMAIL_DL_LINK);
    // Checking the link box enables the include-viewer box only outside surface-scan and cadcam
    // modes; unchecking it also clears the viewer box, so the viewer size drops out of the total.
    this.m_SendAsEmailLink.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        if (m_SendAsEmailLink.isSelected()) {
          // enable options
          m_IncludeViewerBox.setEnabled(!m_isSurfaceScanTab && !m_isCadcamModule);
        }
        else {
          m_IncludeViewerBox.setEnabled(false);
          m_IncludeViewerBox.setSelected(false);
        }
        // update size label 
        long selectedZipSize = m_IncludeViewerBox.isSelected() && m_2dDcmZipEstimate > 0 ?
            m_2dDcmZipEstimate :
              m_ImageZipEstimate;
            // Recomputes the displayed total from the current check box and radio states.
            updateTotalSizeField();
      }
    });
    // Link mode starts off, so by default a case is sent encrypted with the receiver's public key.
    this.m_SendAsEmailLink.setSelected(false);
    // add include viewer -box - initially disabled
    this.m_IncludeViewerBox = new JCheckBox(ResBase.L_INCLUDE_ROMEXIS_VIEWER);
    // Toggling the viewer box adds or removes m_ViewerZipEstimate in updateTotalSizeField.
    this.m_IncludeViewerBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        // update size label 
        long selectedZipSize = m_IncludeViewerBox.isSelected() && m_2dDcmZipEstimate > 0 ?
            m_2dDcmZipEstimate :
              m_ImageZipEstimate;
        updateTotalSizeField();
      }
    });
    // default selection
    this.m_IncludeViewerBox.setSelected(false);
    // Starts disabled; only the link box listener enables it.
    this.m_IncludeViewerBox.setEnabled(false);
    checkBoxLabelPanel.add(this.m_SendAsEmailLink);
    // adjust position
    checkBoxPanel.add(PanelFactory.createFillerX(25));
    checkBoxPanel.add(this.m_IncludeViewerBox);
    // Outside m_isSmileDesignExport mode the send options rows are placed here first.
    if (!m_isSmileDesignExport) {
      ncNew.add(checkBoxLabelPanel);
      ncNew.add(checkBoxPanel);
    }
    ncNew.add(PanelFactory.createSeparatorY());
    ncNew.add(new JSeparator());
    ncNew.add(PanelFactory.createSeparatorY());
    if (m_isSmileDesignExport) {
      ncNew.add(PanelFactory.createFillerY(10));
    }
    // total size initially empty
    JPanel totalSizePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JPanel totalSizePanelTotal = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    totalSizePanelTotal.add(new JLabel(ResBase.L_PACKAGE_SIZE_ESTIMATE));
    totalSizePanelTotal.add(PanelFactory.createFillerX(5));
    // Read-only, eleven columns wide; it starts empty and is filled by updateTotalSizeField.
    m_TotalSzField = new RxTextField(11, 0);
    m_TotalSzField.setEditable(false);
    // initially 
    m_TotalSzField.setText("");
    totalSizePanelTotal.add(m_TotalSzField);
    totalSizePanelTotal.add(PanelFactory.createFillerX(5));
    totalSizePanelTotal.add(new JLabel(ResBase.L_KB));
    if (!m_isSmileDesignExport) {
      // Adding the same two panels again moves them, since a Swing component has only one parent;
      // they end up below the first separators, followed by another separator group.
      ncNew.add(checkBoxLabelPanel);
      ncNew.add(checkBoxPanel);
      ncNew.add(PanelFactory.createSeparatorY());
      ncNew.add(new JSeparator());
      ncNew.add(PanelFactory.createSeparatorY());
    }
    totalSizePanel.add(totalSizePanelTotal);
    // The send and cancel buttons share the row with the size estimate.
    totalSizePanel.add(createSendOrCancelPanel());
    ncNew.add(totalSizePanel);
    ncNew.add(PanelFactory.createSeparatorY());
    if (m_isSmileDesignExport) {
      try {
        ncNew.add(PanelFactory.createFillerY(10));
        // In m_isSmileDesignExport mode a second banner goes at the bottom; a load failure is
        // printed and skipped.
        ImageIcon smilleDesignImg2 = ResImg.loadIcon("i_pmcloud_filler2.png");
        JLabel smile2 = new JLabel(smilleDesignImg2);
        ncNew.add(smile2);
      }
      catch(Exception e) {
        e.printStackTrace(System.out);
      }
    }
    return ncNew;
  }

  /** Create Attachments Panel
   * @return
   */
  private JPanel createAttachmentsPanel()
  {
    // Outer panel holding the attachments table and the add/remove button row.
    JPanel attachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // set panel
    m_AttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_AttachmentsPanel.setCursor(null);
    // table model
    TableModelImages tableModel = new TableModelImages(m_AttachmentsTableHeaders, null);
    // table
    m_AttachmentsTable = new RxTable(tableModel);
    // table size
    m_AttachmentsTable.setCursor(null);
    // The attachments viewport uses m_AttachmentsSize, a little taller than the images table.
    m_AttachmentsTable.setPreferredScrollableViewportSize(m_AttachmentsSize);
    // add custom cell renderer - icon and file name on first column
    m_AttachmentsTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The default renderer supplies the label, colours and focus state first; this code then
        // only changes the icon and text.
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // icon
        if (comp instanceof JLabel) {
          // Other value types keep the default rendering unchanged.
          if (value instanceof CDecodedImage) {
            int examNotes = 0;
            ImageIcon decodedImageIcon = null;
            // exam notes count (attribute 621); same icon either way
            examNotes = ((CDecodedImage)value).getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL);
            // Both branches load the same icon, so the approval count has no visible effect.
            if (examNotes > 0) {
              decodedImageIcon = ImageFactory.loadIcon("tree_leaf.png");
            }
            else {
              decodedImageIcon = ImageFactory.loadIcon("tree_leaf.png");
            }
            ((JLabel) comp).setIcon(decodedImageIcon);
            // temporary file path (attribute 623)
            String fileName = ((CDecodedImage)value).getCImage().getStringAttrib(
                CImage.AT_ATTACHMENT_ORIG_NAME
            );
            // A missing stored name is shown as "<unknown>".
            if (fileName == null) {
              fileName = "<unknown>";
            }
            else {
              // file name
              int sepIndex = fileName.lastIndexOf(FileTools.getFileSeparator());
              // Directory and extension are cut only when the separator or dot is at index 2 or
              // later; for example "ab.pdf" shows "ab", while "b.pdf" keeps its extension because
              // its dot is at index 1.
              if (sepIndex > 1) {
                fileName = fileName.substring(sepIndex + 1, fileName.length());
              }
              // extension
              sepIndex = fileName.lastIndexOf(".");
              if (sepIndex > 1) {
                fileName = fileName.substring(0, sepIndex);
              }
            }
            ((JLabel) comp).setText(" " + fileName);
            // set style
            RxTable.setLabelStyle(table, ((JLabel) comp), isSelected, hasFocus, row, column, false);
          }
        }
        return comp;
      }
    });
    //  Add the scroll pane to panel.
    JScrollPane AttachmentsPanScrolnel = new JScrollPane();
    AttachmentsPanScrolnel.getViewport().setBackground(m_AttachmentsTable.getBackground());
    AttachmentsPanScrolnel.getViewport().add(m_AttachmentsTable);
    AttachmentsPanScrolnel.setPreferredSize(m_AttachmentsSize);
    AttachmentsPanScrolnel.setMinimumSize(m_AttachmentsSize);
    AttachmentsPanScrolnel.setMaximumSize(m_AttachmentsSize);
    AttachmentsPanScrolnel.setSize(m_AttachmentsSize);	
    AttachmentsPanScrolnel.setCursor(null);
    m_AttachmentsPanel.add(AttachmentsPanScrolnel);
    // Any selection change enables Remove, including one that leaves nothing selected;
    // removeSelectedAttachments and openAttachmentDialog disable it again when no row is selected.
    m_AttachmentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
      @Override
      public void valueChanged(ListSelectionEvent e) {
        System.out.println("Attachment selected");
        m_RemoveAttachment.setEnabled(true);
      }
    });
    attachmentsPanel.add(m_AttachmentsPanel);
    // add button
    m_AddAttachments = new JButton(ResBase.L_ADD);
    // Add opens the attachment chooser; the chooser is created lazily if the deferred creation has
    // not run yet.
    m_AddAttachments.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        openAttachmentDialog();
      }
    });
    // remove button
    m_RemoveAttachment = new JButton(ResBase.L_REMOVE);
    // Remove takes every selected row out of the table and out of the size estimate.
    m_RemoveAttachment.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        removeSelectedAttachments();
      }
    });
    // Remove stays disabled until a row is selected.
    m_RemoveAttachment.setEnabled(false);
    // set panel
    JPanel addRemovePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    addRemovePanel.add(Box.createHorizontalGlue());
    addRemovePanel.add(m_AddAttachments);
    addRemovePanel.add(PanelFactory.createFillerX(10));
    addRemovePanel.add(m_RemoveAttachment);
    attachmentsPanel.add(PanelFactory.createFillerY(8));
    attachmentsPanel.add(addRemovePanel);
    // create Attachments Dialog later on the event dispatch thread
    if (m_AttachmentDialog == null) {
      // Creation is deferred to the event queue; when the constructor runs on the event thread,
      // the task runs after construction, by which time createAdditionalInfoPanel has assigned
      // m_log and pack has given the content pane its width.
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          m_AttachmentDialog = new CloudAttachmentDlg(m_Frame, ResBase.L_SELECT_ATTACHMENTS, m_Modal, m_App, m_log, m_AttachmentsTableHeaders, getContentPane().getWidth());
        }
      });
    }
    return attachmentsPanel;
  }

  /** On Cadcam case format selection changed
   */
  private void onCadcamSelectionChanged() {
    // Lab files and m_sendOnlyCadcam3ShapeFiles can be sent only as an email link, so selecting
    // either forces the link box on and locks it; any other choice restores the value saved in
    // m_SendAsEmailLinkOrigValue and unlocks it.
    if (
        this.m_sendOnlyCadcamLabFiles != null && m_sendOnlyCadcamLabFiles.isSelected()
        ||
        this.m_sendOnlyCadcam3ShapeFiles != null && m_sendOnlyCadcam3ShapeFiles.isSelected()) {
      // Saves the user's choice before forcing it, so it can be put back when a format without
      // this rule is chosen.
      m_SendAsEmailLinkOrigValue = m_SendAsEmailLink.isSelected();
      this.m_SendAsEmailLink.setSelected(true);
      this.m_SendAsEmailLink.setEnabled(false);
    }
    else {
      // Restores the saved choice; setSelected does not fire the box's action listener.
      this.m_SendAsEmailLink.setSelected(m_SendAsEmailLinkOrigValue);
      this.m_SendAsEmailLink.setEnabled(true);
    }
    // update size
    updateTotalSizeField();
  }
  /** Open Attachments dialog
   */
  private void openAttachmentDialog() {
    // Fallback for when the deferred creation in createAttachmentsPanel has not run yet.
    if (m_AttachmentDialog == null) {
      m_AttachmentDialog = new CloudAttachmentDlg(m_Frame, ResBase.L_SELECT_ATTACHMENTS, m_Modal, m_App, m_log, m_AttachmentsTableHeaders, getContentPane().getWidth());
    }
    // The attachment dialog receives this dialog as its parent for its own use.
    m_AttachmentDialog.setParentDialog(this);
    // set case path
    m_AttachmentDialog.setCasePath(m_CaseAssemblyPath + FileTools.getFileSeparator() + F_IMAGES + FileTools.getFileSeparator());
    // show dialog
    m_AttachmentDialog.setVisible(true);
    // For a modal attachment dialog this runs after it closes; Remove is disabled when no table
    // row is selected.
    if (m_AttachmentsTable.getSelectedRows() == null
        || 
        m_AttachmentsTable.getSelectedRows().length < 1) {
      m_RemoveAttachment.setEnabled(false);
    }
  }

  /** Set available attachments
   * @param images
   */
  public void setAvailableAttachments(final ArrayList<CDecodedImage> images) {
    // Same as the two-argument form, with no PDF exports to add.
    setAvailableAttachments(images, null);
  }

  /** Set available attachments
   * @param images
   * @param exportablePDFs 
   */
  public void setAvailableAttachments(final ArrayList<CDecodedImage> images, final ArrayList<CImage> exportablePDFs) {
    // Runs on a background thread because it may wait up to 4 seconds for the attachment dialog to
    // exist.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // filter out Smile Design files (subtype 140)
        ArrayList<CDecodedImage> availableAttachments = new ArrayList<CDecodedImage>();
        // The images list must not be null; entries with subtype 140 are left out of the available
        // list.
        for (CDecodedImage img : images) {
          int subtype = img.getImageInfo().getImageSubType();
          if (subtype != 140) {
            availableAttachments.add(img);
          }
        }
        // add possible PDF exports (subtype 141) to selected attachments
        if (exportablePDFs != null && !exportablePDFs.isEmpty()) {
          ArrayList<CDecodedImage> availableAttachments2 = new ArrayList<CDecodedImage>();
          for (CImage img : exportablePDFs) {
            int subtype = img.getImageInfo().getImageSubType();
            // Only order PDFs (IST_CADCAM_ORDER_PDF) are wrapped and taken; other exportable
            // images are ignored.
            if (subtype == CImage.IST_CADCAM_ORDER_PDF) {
              availableAttachments2.add(new CDecodedImage(img));
            }
          }
          // The PDFs go straight to the selected attachments table, not to the chooser's available
          // list.
          addSelectedAttachments(availableAttachments2);
        }
        // wait for the dialog to be created, at most 40 turns
        for (int turns = 0; m_AttachmentDialog == null && turns < 40; turns++) {
          // Polls every 100 ms, at most 40 times (about 4 seconds), for the deferred dialog
          // creation.
          System.out.println("m_AttachmentDialog null, waiting other thread to initialize it... turn: " + turns);
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException e) {
            e.printStackTrace(System.out);
          }
        }
        // If the dialog still does not exist, the available list is dropped and only a message is
        // printed.
        if (m_AttachmentDialog != null) {
          System.out.println("CloudSenderDlg.setAttachments(): Adding " + availableAttachments.size() + " attachments to list of available cloud attachments...");
          m_AttachmentDialog.setAttachments(availableAttachments);
        }
        else {
          System.out.println("m_AttachmentDialog was null, no attachments added.");
        }
      }
    }).start();
  }

  /**
   * @param newImages
   */
  public void addSelectedAttachments(ArrayList<CDecodedImage> newImages) {
    // Builds a new list: the existing table rows first, then the new images that are not already
    // present.
    ArrayList<CDecodedImage> images = new ArrayList<CDecodedImage>();
    // if not empty, add all existing
    ArrayList<CDecodedImage> existingImages = (ArrayList) ((TableModelImages) m_AttachmentsTable.getModel()).getData();
    // An empty or missing table list simply adds nothing.
    if (existingImages != null && existingImages.size() > 0) {
      images.addAll(existingImages);
    }
    // don't add existing duplicates
    if (newImages != null && newImages.size() > 0) {
      for (CDecodedImage newImage : newImages) {
        // Duplicates are detected with contains, which uses the images' equals.
        if (existingImages == null || !existingImages.contains(newImage)) {
          // update size info
          try {
            // file size
            Long size = this.m_ImagingProxy.getImageSizeOnDisk(newImage.getCImage(), 1);
            // update values
            if (size != null) {
              // ImageInfo stores the size as an int, so the long from disk is narrowed with
              // intValue.
              newImage.getCImage().getImageInfo().setImageSize(size.intValue());
            }
            // update total 
            this.addToTotalSize(newImage.getCImage().getImageInfo(), (size / 1024));
          }
          catch(Exception e) {
            // If the size cannot be read, the attachment is still added, but the estimate is not
            // changed for it.
            System.out.println("failed to update size info for attachment: " + e.getMessage());
          }
          // Each new image is appended after the existing rows, keeping their order.
          images.add(newImage);
        }
      }
    }
    // The handler and the table get the same list, so what is shown is what gets packed.
    if (this.m_AttachmentsTable != null) {
      // add to cloud package handler
      if (this.m_cloudPackageHandler != null) {
        this.m_cloudPackageHandler.setAttachmentList(images);
      }
      ((TableModelImages) m_AttachmentsTable.getModel()).setData(images);
      ((TableModelImages) m_AttachmentsTable.getModel()).fireTableDataChanged();
    }
  }

  /**
   * @return
   */
  public ArrayList<CDecodedImage> getSelectedAttachments() {
    // Returns the model's own data list, not a separate copy made here.
    return (ArrayList) ((TableModelImages) m_AttachmentsTable.getModel()).getData();
  }

  /**
   * remove selected attachments
   */
  private void removeSelectedAttachments() {
    // Selected images are collected as objects first and then removed by object, so removing one
    // row does not shift the indexes of the rows still to be removed.
    ArrayList<CDecodedImage> images = (ArrayList) ((TableModelImages) m_AttachmentsTable.getModel()).getData();
    ArrayList<CDecodedImage> selectedImages = new ArrayList<CDecodedImage>();
    // get selected indexes
    int[] selected = m_AttachmentsTable.getSelectedRows();
    // get Objects indexes
    for(Integer i : selected) {
      // Row indexes from the table are used directly as indexes into the model's data list.
      selectedImages.add((CDecodedImage) ((TableModelImages) m_AttachmentsTable.getModel()).getData().get(i));
    }
    // remove all the selections
    if (selectedImages.size() > 0) {
      // remove
      for(CDecodedImage i : selectedImages) {
        try {
          ImageInfo info = i.getCImage().getImageInfo();
          // Passing the negative KB applies the same format rate, so removal undoes the addition:
          // a 2929 KB attachment of an unlisted format adds (long)(2929*0.75)=2196 KB, and removal
          // adds (long)(-2196.75)=-2196 KB.
          this.addToTotalSize(info, -(info.getImageSize() / 1024));
        }
        catch(Exception e) {
          System.out.println("Failed to remove attachment size from list: " + e.getMessage());
        }
        // remove deletes the first element equal to this image.
        images.remove(i);
      }
      // add to cloud package handler
      if (this.m_AttachmentsTable != null) {
        if (this.m_cloudPackageHandler != null) {
          this.m_cloudPackageHandler.setAttachmentList(images);
        }
        ((TableModelImages) m_AttachmentsTable.getModel()).setData(images);
        ((TableModelImages) m_AttachmentsTable.getModel()).fireTableDataChanged();
      }
    }
    // Remove is disabled once nothing is selected after the rows are taken out.
    if (m_AttachmentsTable.getSelectedRows().length < 1) {
      m_RemoveAttachment.setEnabled(false);
    }
  }

  /** clear attachments 
   */
  public void clearSelectedAttachmentsList() {
    // Empties both the handler's attachment list and the table; the size estimate is left as it
    // is.
    if (m_AttachmentsTable != null) {
      // set cloud package handler
      if (this.m_cloudPackageHandler != null) {
        this.m_cloudPackageHandler.setAttachmentList(new ArrayList<CDecodedImage>());
      }
      if (m_AttachmentsTable.getModel() != null) {
        ((TableModelImages) m_AttachmentsTable.getModel()).setData(new ArrayList<CDecodedImage>());
        ((TableModelImages) m_AttachmentsTable.getModel()).fireTableDataChanged();
      }
      else {
        // A missing table model is only logged.
        RxLogWriter.writeLogMsg(
            "WARN: Attachments table model was not found."
        );
      }
    }
  }

  /** create user account panel
   * @return
   */
  private JPanel createUserAccountPanel()
  {
    // set panel
    JPanel accountPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // username
    JPanel userPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // Account row: a label and a read-only email field, with trailing glue so the field stays
    // left-aligned.
    userPanel.add(new JLabel(ResBase.L_USER));
    userPanel.add(PanelFactory.createFillerX(10));
    // user name text
    m_CloudUser = new RxTextField(25, 0);
    // max size
    m_CloudUser.setMaxLength(FIELD_TEXT_MAX_LENGTH);
    // make NOT EDITABLE
    m_CloudUser.setEditable(false);
    // trailing glue
    userPanel.add(m_CloudUser);
    // Glue takes up the extra width so the user field keeps its preferred width.
    userPanel.add(Box.createHorizontalGlue());
    accountPanel.add(userPanel);
    accountPanel.add(PanelFactory.createSeparatorY());
    // space
    JPanel spacePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // space label
    spacePanel.add(new JLabel(ResBase.L_ACCOUNT_USAGE));
    spacePanel.add(PanelFactory.createFillerX(10));
    // remaining space text
    m_SpaceField = new RxTextField(20, 0);
    // max size
    m_SpaceField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
    // make NOT EDITABLE
    m_SpaceField.setEditable(false);
    // set space text
    m_SpaceField.setText(" / " + ResBase.L_MB);		    
    // The space field sits after its label; setAccountInfo overwrites the placeholder text.
    spacePanel.add(m_SpaceField);	
    spacePanel.add(PanelFactory.createFillerX(5));
    accountPanel.add(spacePanel);
    return accountPanel;
  }

  /** create Log panel
   * @return
   */
  private JPanel createLogPanel()
  {
    // log panel
    JPanel logPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // test connection
    m_btnTest = new JButton(ResBase.L_TEST_CONNECTION);
    // Logs the formatted status from onTestConnButton, then the raw result code of another
    // testConnection call, to both standard output and m_log.
    m_btnTest.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String s = onTestConnButton();
        System.out.println(s);
        m_log.append(s + "\n");
        int nRes = m_CloudServices.testConnection();
        System.out.println(nRes);
        m_log.append(nRes + "\n");
        validate();
      }
    });
    // Log list panel
    m_log = new JTextArea(15, 30);
    // not EDITABLE
    m_log.setEditable(false);
    // The log area scrolls inside a pane sized to m_TextAreaSize.
    JScrollPane scrollPane = new JScrollPane();
    scrollPane.getViewport().add(m_log);
    scrollPane.setPreferredSize(m_TextAreaSize);
    logPanel.add(scrollPane);
    // set log list panel & test connection
    logPanel.add(m_btnTest);
    return logPanel;
  }

  /**
   * OK is hidden in createSendOrCancelPanel, so this is never the path for sending.
   */
  @Override
  protected void onOK() {
    // nothing
  }

  @Override
  protected void onCancel() {
    // Cancel counts as "not sent", so close deletes the assembly folder and still stores contacts.
    close(false);
  }

  // close dialog
  private void close(boolean caseSent) {
    // new
    if (!caseSent) {
      // When nothing was sent, the temporary assembly folder is deleted on a background thread so
      // the dialog can close at once.
      Thread deletionThread = new Thread() {
        // safe delete of images and folders
        @Override
        public void run() {
          try {
            RxLogWriter.writeLogMsg("Cloud: User canceled export");
            File toRemove = new File(m_CaseAssemblyPath);
            RxLogWriter.writeLogMsg("Cloud: Deleting folder: " + toRemove.getAbsolutePath());
            // The folder's contents are deleted first, because File.delete does not remove a
            // directory that still has files in it.
            if(toRemove.exists() && toRemove.isDirectory()) {
              if(!FileTools.deleteAllFiles(toRemove)) {
                RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
              }
            }
            if(toRemove.exists()) {
              toRemove.delete();
            }
          } catch(Exception e) {
            e.printStackTrace(System.out);
          }	
        }		
      };
      deletionThread.start();
    }
    // update contacts
    new Thread(new Runnable() {
      // Stores contact changes in the background whether or not the case was sent.
      @Override
      public void run() {
        // if added, else ignore
        String newContact = m_SendToField.getText().trim();
        // Set when the trimmed receiver text already matches some contact, compared
        // case-insensitively.
        boolean isInContacts = false;
        if (m_contactList != null) {
          // first update all existing
          for (CloudContact c : m_contactList) {
            if (newContact != null
                && 
                c.getAltEmail() != null
                &&
                c.getAltEmail().equalsIgnoreCase(newContact)) {
              isInContacts = true;
            }
            // update only 'dirty' contacts
            if (c.isDirty()) {
              // Only contacts flagged dirty are written back to the server.
              m_CloudServices.setOrUpdateContact(c.getAltName(), c.getAltEmail(),c.getAltCompany(),c.getAltCity(),c.getStatus());
            }
          }
        }
        // A receiver longer than 2 characters that is not yet a contact is stored as a new contact
        // with status 1; "ab" is ignored, while "a@b" is stored.
        if (newContact != null && newContact.length() > 2 && isInContacts == false) {
          // new contact with status 1
          m_CloudServices.setOrUpdateContact(null, newContact, null, null, 1);
        }
      }
    }).start();

    // The dialog is disposed right away; the deletion and contact threads keep running after it.
    dispose();
  }

  /** Creates a Smile Design package without Cloud upload and copies it to the given file path
   * @param imgList
   * @param filePath
   * @param isProjectExport
   * @return
   */
  public String createSmileDesignNonCloudPackage(LinkedList<CDecodedImage> imgList, String filePath,
      boolean isProjectExport
      ) {
    // Builds a package locally, without the cloud upload, and copies the zip to filePath.
    File fileObj = new File(filePath);
    String fileName = fileObj.getName();
    // set case Id
    String caseName = fileName.substring(0, fileName.length()-4);
    // The file name minus its last four characters becomes the case id (for example "smile.zip"
    // gives "smile"), which also sets the assembly path; names shorter than four characters make
    // substring throw.
    setCaseKeys(caseName);
    // zip name contains case name
    String zipFileName = CloudTools.makeZipFileName(m_CaseId);

    // non-cloud file names
    boolean viewerInCase = false;
    // images folder
    File imagesFolder = new File(m_CaseAssemblyPath + F_IMAGES);
    // create assembly directory
    imagesFolder.mkdirs();

    // 2D cloud package handler
    m_cloudPackageHandler = new CloudPackageHandler(this.m_ImagingProxy, this.m_CloudSteward, this, this.m_CaseId, this.m_curPatient, imagesFolder.getPath(), "", false, false, this.m_caseTimestamp, m_isSmileDesignExport);
    // set Image list
    m_cloudPackageHandler.setImageList(imgList);																
    // add images or links
    m_cloudPackageHandler.updateCloudContent2DAndFiles(
        viewerInCase,
        false,		   
        "Smile Design export",
        isProjectExport,
        m_CaseAssemblyPath,
        false
    );
    
    // Outside project export a case XML is written into the folder before zipping.
    if (!isProjectExport) {
      // write xml file
      m_cloudPackageHandler.writeCloudCaseXmlToCaseFolder(true, zipFileName);
    }

    // create a case obj
    m_caseObj = new CCloudCase(null, false, CloudServicesProxyFacade.STATUS_LABELS_MAP);
    // m_caseObj must exist before generateCloudCaseZip, which reads its case id, password and
    // parameters and updates its progress.
    m_caseObj.setCaseId(caseName);
    // zip to be generated when all content ready
    String fullZipPath = this.generateCloudCaseZip(
        false,
        viewerInCase,
        null, // no viewer to process
        zipFileName
    );
    // includeViewer is false, so the zip is made by the plain, non-viewer branch of
    // generateCloudCaseZip, in the upload folder.
    File fullZipObj = new File(fullZipPath);
    try {
      // create target folder if missing
      File parentFile = fileObj.getParentFile();
      // The target folder is created when missing.
      if(!parentFile.exists()) {
        parentFile.mkdirs();
      }
      // Copies the zip from the upload folder to the requested path, then removes the temporary
      // zip.
      FileTools.copyFile(fullZipObj, fileObj);
      // delete temp file
      FileTools.deleteAllFiles(fullZipObj);
      fullZipObj.delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returns the upload-folder path of the zip, not filePath.
    return fullZipPath;
  }

  /**
   * @param imgList
   * @param patientExtId
   */
  public void init2DCloudPackage(final LinkedList<CDecodedImage> imgList, final String patientExtId)
  {
    // error is set as below
    boolean fSetError = true;
    // Cloud Status, patient ext ID is needed
    if(patientExtId != null && !patientExtId.equals(""))  {
      // A package is built only when the patient external id is non-empty; otherwise an error
      // dialog is shown and sending is disabled.
      fSetError = false;
    }
    // On success the case id and assembly path are set, the images folder is created and a 2D
    // CloudPackageHandler is made before the background work starts.
    if (!fSetError)
    {
      // generate keys
      generateCaseIdAndName();
      // set image folder
      File imagesFolder = new File(m_CaseAssemblyPath + F_IMAGES);
      // if fails to create 
      imagesFolder.mkdirs();
      // 2D cloud package handler
      m_cloudPackageHandler = new CloudPackageHandler(this.m_ImagingProxy, m_CloudSteward, this, this.m_CaseId, this.m_curPatient, imagesFolder.getPath(), patientExtId, false, false, this.m_caseTimestamp,
          m_isSmileDesignExport);
      // Set image data in separate thread
      new Thread(new Runnable() {
        // File sizes come from the imaging proxy, which may be slow, so the table is filled on a
        // worker thread.
        @Override
        public void run()
        {
          // An empty or null image list is logged; preSelectReceiver still runs after it.
          try {
            // image list exists
            if (imgList != null && imgList.size() > 0) {
              // Any failure while building the rows is printed, and the receiver preselection
              // still runs.
              try {
                // Label for the Image Group Box
                ImageInfo[] arrImageInfos = new ImageInfo[imgList.size()];
                // Raw LinkedList array, one attribute list per image, in the same order as the
                // ImageInfo array.
                @SuppressWarnings("unchecked")
                LinkedList[] arrImageAttribs = new LinkedList[arrImageInfos.length];
                // Each row gets a new ImageInfo built from the image's info, with the size
                // replaced by the on-disk size when one is returned.
                if(!imgList.isEmpty()) {
                  if (arrImageInfos != null && arrImageInfos.length > 0) {
                    // Index i matches imgList, arrImageInfos and arrImageAttribs, so row order
                    // follows the list.
                    for (int i = 0; i < imgList.size(); i++) {
                      // current image
                      CImage currentImage = imgList.get(i).getCImage();
                      // image info should not be null
                      ImageInfo newinfo = new ImageInfo(currentImage.getImageInfo());
                      // calculates image file size
                      try {
                        // sets expected
                        Long size = m_ImagingProxy.getImageSizeOnDisk(currentImage, 1);
                        // A null size leaves the size from the image's own info in place.
                        if (size != null) {
                          newinfo.setImageSize(size.intValue());
                        }
                      } catch(RemoteException e) {
                        e.printStackTrace(System.out);
                      }catch(Exception e) {
                        e.printStackTrace(System.out);
                      }
                      // Each image's info and attributes are stored at the same index.
                      arrImageInfos[i] = newinfo;
                      arrImageAttribs[i] = currentImage.getAttributes();

                    } // for
                  } // if arrImageInfos
                  // update tableview
                  setImageData(arrImageInfos, arrImageAttribs);
                  // The table is filled first, then the handler gets the same list for packing.
                  m_cloudPackageHandler.setImageList(imgList);
                }
              }
              catch(Exception e) {
                e.printStackTrace(System.out);
              }
            } else {
              // An empty list only logs; the table keeps its earlier rows.
              RxLogWriter.writeLogMsg("Cloud export dlg: Image list was empty");
            }
            // preselect receiver
            preSelectReceiver(imgList);
          } catch(Exception e) {
            // Errors in the preselection path are printed and then the dialog is repacked.
            e.printStackTrace(System.out);
          }
          // fixes resize of the Cloud panel
          pack();
        }
      }).start();
    }
    else
    {
      // display Cloud status msg
      JOptionPane.showMessageDialog(null, ResBase.ERR_CONNECTION_ERROR, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // disable sending
      if (m_SendButton != null) {
        // Only a visible send button is disabled; the reverse-charged button is not touched.
        if (m_SendButton.isVisible()) {
          m_SendButton.setEnabled(false);
        }
      }
    }
  }

  /** @param facialScan
   * @param surfaceModels
   * @param patientExtId
   * @param arrFittedSTLs
   * @param arrFittedProFaces
   */
  public void init3DCloudPackage(
      final CImage facialScan,
      final LinkedList<CImage> surfaceModels,
      final String patientExtId, 
      final ArrayList<IImplantModel> arrFittedSTLs,
      final ArrayList<CImage> arrFittedProFaces
  )
  {
    // error is set as below
    boolean fSetError = true;
    // Cloud Status, patient ext ID is needed
    if(patientExtId != null && !patientExtId.equals(""))  {
      // Same external-id rule as init2DCloudPackage.
      fSetError = false;
    }
    // On success: case id, images folder and a 3D handler, then the table work in the background.
    if (!fSetError)
    {
      // generate keys
      generateCaseIdAndName();
      // set image folder
      File imagesFolder = new File(m_CaseAssemblyPath + F_IMAGES);
      // if fails to create 
      imagesFolder.mkdirs();
      // full asm has proface and/or STL's
      boolean fFullAsm = arrFittedSTLs != null && arrFittedSTLs.size() > 0;
      // Note the argument order: the ProFace flag comes before the STL flag in the handler's
      // constructor call.
      boolean fFullAsmPro = arrFittedProFaces != null && arrFittedProFaces.size() > 0;
      // 3D cloud package handler
      m_cloudPackageHandler = new CloudPackageHandler(this.m_ImagingProxy, m_CloudSteward, this, this.m_CaseId, this.m_curPatient, imagesFolder.getPath(), patientExtId, fFullAsmPro, fFullAsm, this.m_caseTimestamp,
          m_isSmileDesignExport);
      // Set image data in separate thread
      new Thread(new Runnable() {
        // Worker thread, because every row needs a size lookup through the imaging proxy.
        @Override
        public void run()
        {
          // The if/else below chooses between the volume layout (images plus optional fitted
          // models) and the surface-scan or cadcam layout (surface models only).
          try {
            // current cbct exists
            if (!m_isSurfaceScanTab && !m_isCadcamModule) {
              // Volume mode shows the images section and hides surface models until fitted models
              // are found below.
              m_expImagesPanel.setVisible(true);
              m_ImagesPanel.setVisible(true);
              m_expSurfaceModelsPanel.setVisible(false);
              m_SurfaceModelsPanel.setVisible(false);
              // With no volume image, only the fitted models, if any, are listed.
              if (facialScan != null) {
                // image info should not be null
                ImageInfo newinfo = new ImageInfo(facialScan.getImageInfo());
                // calculates image file size
                try {
                  // Size lookup for the volume; a failure keeps the size from its info.
                  Long size = m_ImagingProxy.getImageSizeOnDisk(facialScan, 1);
                  // update value if size is expected (not null)
                  if (size != null) {
                    newinfo.setImageSize(size.intValue());
                  }
                }
                catch(RemoteException e) {
                  e.printStackTrace(System.out);
                }
                catch(Exception e) {
                  e.printStackTrace(System.out);
                }
                // One row for the single volume.
                ImageInfo[] arrImageInfos = new ImageInfo[1];
                arrImageInfos[0] = newinfo;
                @SuppressWarnings("unchecked")
                LinkedList[] arrImageAttribs = new LinkedList[1];
                // Attributes are taken from the volume itself, so its comment appears in the
                // table.
                arrImageAttribs[0] = facialScan.getAttributes();
                // update tableview
                setImageData(arrImageInfos, arrImageAttribs);
                // set image to Cloud Cbct objet
                m_cloudPackageHandler.set3DImage(facialScan);
              }
              // create Cad models
              int nModelCnt = 0;
              // Row count is STLs plus fitted surfaces; for example 2 STLs and 1 surface give 3
              // rows, STLs at indexes 0 and 1 and the surface at index 2.
              if (arrFittedSTLs != null) {
                nModelCnt += arrFittedSTLs.size();
              }
              if (arrFittedProFaces != null) {
                nModelCnt += arrFittedProFaces.size();
              }
              // image array
              if (nModelCnt > 0) {
                // The surface models section is shown only when there is at least one model.
                m_expSurfaceModelsPanel.setVisible(true);
                m_SurfaceModelsPanel.setVisible(true);
                ImageInfo[] arrSufaceModelInfos = new ImageInfo[nModelCnt];
                @SuppressWarnings("unchecked")
                LinkedList[] arrSurfaceModelAttribs = new LinkedList[nModelCnt];
                // Shared write index across both loops, so the surfaces follow the STLs.
                int cntAddIndex = 0;
                if (arrFittedSTLs != null && !arrFittedSTLs.isEmpty()) {
                  for (IImplantModel fSTL : arrFittedSTLs) {
                    // image info 
                    ImageInfo newinfo = new ImageInfo();
                    // The format string "pro" feeds the 0.25 rate in addToTotalSize; the table's
                    // type and format columns come from the subtype set below.
                    newinfo.setImageFormat("pro");
                    // empty attributes
                    LinkedList linkedList_attribs = new LinkedList();
                    // sets:
                    // (1) file size
                    // (2) sub type
                    // (3) image date
                    // (4) updated date
                    try {
                      // name of surface model
                      String strModelPath = fSTL.getSourceFile();
                      // model path
                      Long size = m_ImagingProxy.getImageSizeOnDisk(strModelPath);
                      // sets expected
                      if (size != null) {
                        // STL sizes are read by source file path, not through a CImage.
                        newinfo.setImageSize(size.intValue());
                      }
                      // STL sub type
                      newinfo.setImageSubType(
                          CImage.IST_IMPORT_MODEL
                      );
                      // An image date of 0 shows as empty in the date column.
                      newinfo.setImageDate(0);
                      // The updated date comes from the implant behind the fitted model.
                      newinfo.setUpdatedDate(fSTL.getImplant().getImplant().getUpdatedDate());
                    } catch(RemoteException e) {
                      e.printStackTrace(System.out);
                    }catch(Exception e) {
                      e.printStackTrace(System.out);
                    }
                    // Even when a lookup fails, the row is stored with whatever info was set
                    // before the exception.
                    arrSufaceModelInfos[cntAddIndex] = newinfo;
                    arrSurfaceModelAttribs[cntAddIndex] = linkedList_attribs;
                    cntAddIndex = cntAddIndex + 1;
                  }
                }
                // add proface surfaces
                if (arrFittedProFaces != null && !arrFittedProFaces.isEmpty()) {
                  // Fitted surfaces carry their own image info and attributes.
                  for (CImage fProList : arrFittedProFaces) {
                    // current image
                    CImage currentImage = fProList;
                    // image info should not be null
                    ImageInfo newinfo = new ImageInfo(currentImage.getImageInfo());
                    // calculates image file size
                    try {
                      // sets expected
                      Long size = m_ImagingProxy.getImageSizeOnDisk(currentImage, 1);
                      // sets size if expected
                      if (size != null) {
                        // On-disk size replaces the stored size when available.
                        newinfo.setImageSize(size.intValue());
                      }
                    } catch(RemoteException e) {
                      e.printStackTrace(System.out);
                    }
                    catch(Exception e) {
                      e.printStackTrace(System.out);
                    }
                    // add processed
                    arrSufaceModelInfos[cntAddIndex] = newinfo;
                    // The attributes give the surface row its comment column.
                    arrSurfaceModelAttribs[cntAddIndex] = currentImage.getAttributes();
                    cntAddIndex = cntAddIndex + 1;
                  }
                }
                // update tableview
                setSurfaceModelsData(arrSufaceModelInfos, arrSurfaceModelAttribs);
              }
            }
            else {
              // Surface-scan or cadcam layout: only the surface models section is visible.
              m_expImagesPanel.setVisible(false);
              m_ImagesPanel.setVisible(false);
              m_expSurfaceModelsPanel.setVisible(true);
              m_SurfaceModelsPanel.setVisible(true);
              // local array
              ImageInfo[] arrImageInfos = new ImageInfo[surfaceModels != null ? surfaceModels.size() : 0];
              // Raw attribute list array matching arrImageInfos by index.
              @SuppressWarnings("unchecked")
              LinkedList[] arrImageAttribs = new LinkedList[arrImageInfos.length];
              // With no surface models both arrays stay empty, giving an empty table.
              if(surfaceModels != null && !surfaceModels.isEmpty() && arrImageInfos != null && arrImageInfos.length > 0) {
                // Each model's size is read and, when it has a PLY path, the PLY size is added to
                // the lab estimate.
                for (int i = 0; i < surfaceModels.size(); i++) {
                  // current image
                  CImage currentImage = surfaceModels.get(i);
                  // image info should not be null
                  ImageInfo newinfo = new ImageInfo(currentImage.getImageInfo());
                  // calculates image file size
                  try {
                    // sets expected
                    Long size = m_ImagingProxy.getImageSizeOnDisk(currentImage, 1);
                    // sets size if expected
                    if (size != null) {
                      // The on-disk size goes into the row.
                      newinfo.setImageSize(size.intValue());
                    }
                    // PLY file path (attribute 1121)
                    String plyFilePath = currentImage.getStringAttrib(CImage.AT_CADCAM_PLY_BINARY);
                    // sets if exists
                    if (plyFilePath != null && !plyFilePath.isEmpty()) {
                      // add to list
                      size = m_ImagingProxy.getImageSizeOnDisk(currentImage, 1121);
                      // sets PLY flag on
                      if (size != null) {
                        // Half of the PLY size counts toward the lab estimate; a 40,000,000-byte
                        // PLY adds 20,000,000 bytes.
                        m_LabZipEstimateBytes += (long)(size.longValue() * 0.5);
                        // The PLY flag is set only when a size was returned.
                        m_hasPlyFiles = true;
                      }
                    }
                  } catch(RemoteException e) {
                    e.printStackTrace(System.out);
                  }
                  catch(Exception e) {
                    e.printStackTrace(System.out);
                  }
                  // Row data is stored even if a lookup threw part way through.
                  arrImageInfos[i] = newinfo;
                  arrImageAttribs[i] = currentImage.getAttributes();

                } // for
              } // if arrImageInfos
              // cad/cam case selected
              if (m_isCadcamCaseSelected && facialScan != null) {
                // current image
                CImage currentImage = facialScan;
                // Runs only for a selected cadcam case with a scan object.
                ImageInfo newinfo = new ImageInfo(currentImage.getImageInfo());
                // calculates image file size, sets value if successful 
                try {
                  Long size = m_ImagingProxy.getImageSizeOnDisk(currentImage, 1);
                  if (size != null) {
                    // The case image size (as an int) becomes the value shown when the native case
                    // option is selected.
                    m_cadcamCaseSizeBytes = size.intValue();
                  }
                } catch(RemoteException e) {
                  e.printStackTrace(System.out);
                }catch(Exception e) {
                  e.printStackTrace(System.out);
                }
                // The same surface arrays are also passed to the images table, whose section is
                // hidden in this layout.
                setImageData(arrImageInfos, arrImageAttribs);
                m_cloudPackageHandler.setCadcamCaseCImage(facialScan);
                // disable exporting only STL's for abutments and implants
                if (surfaceModels == null || surfaceModels.isEmpty()) {
                  // With no surface models the STL-only option is disabled and the native case
                  // option is selected instead.
                  if (m_sendOnlyCadcamSTLs != null) {
                    m_sendOnlyCadcamSTLs.setEnabled(false);
                  }
                  if (m_sendCadcamCase != null) {
                    m_sendCadcamCase.setSelected(true);
                  }
                }
                // point cloud file (attribute 1200), estimated size
                ImageAttrib ptsAttrib = currentImage.getAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
                // A missing point-cloud attribute adds nothing.
                if (ptsAttrib != null) {
                  // correct value expected
                  if (ptsAttrib.getIntValue() >= 0) {
                    // sets PTS available
                    m_hasPtsFile = true;
                    // Each index unit counts as 10,000 bytes; an index of 3 adds 30,000 bytes, and
                    // an index of 0 still sets the flag but adds nothing.
                    m_LabZipEstimateBytes += ptsAttrib.getIntValue() * 10000L;
                  }
                }
                // summary xml (attribute 1102)
                ImageAttrib summaryXmlAttrib = currentImage.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE);
                // The summary XML counts only when its attribute value is above zero and adds 100
                // bytes.
                if (summaryXmlAttrib != null && summaryXmlAttrib.getIntValue() > 0) {
                  // sets summary xml available
                  m_hasSummaryXmlFile = true;
                  m_LabZipEstimateBytes += (long)(100);
                }
                // any lab file available
                if (
                    (m_hasPlyFiles
                        ||
                        m_hasPtsFile
                        || 
                        m_hasSummaryXmlFile
                    )
                    &&
                    m_sendOnlyCadcamLabFiles != null
                ) {
                  // Adds another 1,000 bytes when any lab file exists, and enables the lab-files
                  // option.
                  m_LabZipEstimateBytes += 1000;
                  // sets enabled for export lab files
                  m_sendOnlyCadcamLabFiles.setEnabled(true);
                }
                // finally 3Shape package file
                String _3ShapePPPPackagePath = currentImage.getStringAttrib(CImage.AT_CADCAM_3OXZ_BINARY);
                // sets if exists
                if (_3ShapePPPPackagePath != null && !_3ShapePPPPackagePath.isEmpty()) {
                  // Size is read by the attribute id of the package path; half of it counts toward
                  // the lab estimate.
                  Long size = m_ImagingProxy.getImageSizeOnDisk(currentImage, CImage.AT_CADCAM_3OXZ_BINARY);
                  if (size != null) {
                    m_LabZipEstimateBytes += (long)(size.longValue() * 0.5);
                    System.out.println("3Shape file size: " + size.longValue());
                  }
                  // This option is enabled only when a package path exists.
                  if (m_sendOnlyCadcam3ShapeFiles != null) {
                    m_sendOnlyCadcam3ShapeFiles.setEnabled(true);
                  }
                }
              }
              // update tableview
              setSurfaceModelsData(arrImageInfos, arrImageAttribs);
              // The handler receives the surface models as given, which may be null.
              m_cloudPackageHandler.setSurfaceModels(surfaceModels);
            }
            // preselect receiver
            preSelectReceiver(facialScan);
          }  
          catch(Exception e) {
            // Failures are printed; the dialog is repacked afterwards either way.
            e.printStackTrace(System.out);
          }
          // fixes resize of the Cloud panel
          pack();
        }
      }).start();
    }
    else
    {
      // display Cloud status msg
      JOptionPane.showMessageDialog(null, ResBase.ERR_CONNECTION_ERROR, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // disable sending
      if (m_SendButton != null) {
        // Same error handling as init2DCloudPackage.
        if (m_SendButton.isVisible()) {
          m_SendButton.setEnabled(false);
        }
      }
    }
  }

  //--------  MAIN METHODs  -------------------- 
  private void generateCaseIdAndName()
  {
    // sets case keys
    setCaseKeys(
        m_CloudServices.getNewCloudCaseId()
    );
  }

  /** get reiceiver email
   * @param fCheckEmptyField 
   * @return
   */
  private String getReceiverEmail(boolean fCheckEmptyField)
  {
    // Returns "" when the check is on and the field is empty, after showing an error; callers
    // treat "" as "stop". Otherwise the text is returned as typed, without trimming.
    String result = "";
    try {
      // check sendToField
      if (fCheckEmptyField && m_SendToField.getText().isEmpty()) {
        // display error message
        JOptionPane.showMessageDialog(null, ResBase.ERR_RECEIVER_ADDRESS_IS_MISSING, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        m_log.append("Set the cloud receiver ID (email address)\n");
      }
      else {
        result = m_SendToField.getText();
      }
    }
    catch (Exception e) {
      // A failure here also yields "", which stops the send.
      e.printStackTrace(System.out);
    }
    return result;
  }
  
  /**
   * sends as reverse charged
   */
  private void onSendReverseCharged() {
    // get receiver E-Mail
    final String receiverEmail = getReceiverEmail(true);
    // The receiver's account must exist, be within quota and have order status 1; a warning is
    // shown only for status 0 or an exceeded quota, while a null result or any other status stops
    // silently.
    if (!receiverEmail.isEmpty()) {
      // get info
      CloudAccountInfo info = m_CloudServices.getCloudAccountInformation(receiverEmail);
      // if null, failed. Second condition shows Max. Quota exceeded
      // order of receiver can be inactive 
      if (
          info == null || 
          info.getUsedSpaceBytes() > info.getMaxSpaceBytes() || info.getOrderStatus() != 1) {
        // Status 0 gets the "inactive" message first, even if the quota is also exceeded.
        if (info != null && info.getOrderStatus() == 0) {
          // display error message
          JOptionPane.showMessageDialog(
              null,
              "<html>" + ResBase.MSG_RECEIVER_INACTIVE +"</html>",
              ResBase.L_TALTALOR_ONLINE,
              JOptionPane.WARNING_MESSAGE
            );
        }
        else if (info != null && info.getUsedSpaceBytes() > info.getMaxSpaceBytes()) {
          // display error message
          JOptionPane.showMessageDialog(
              null,
              "<html>" + ResBase.MSG_RECEIVER_QUOTA_EXCEEDED + HTML_BR +
              ResBase.MSG_CAN_STILL_SEND +"</html>",
              ResBase.L_TALTALOR_ONLINE,
              JOptionPane.WARNING_MESSAGE
            );
        }
      }
      else {
        // Only a receiver with an active order within quota reaches compileCaseAndSend with
        // reverse charging.
        RxLogWriter.writeLogMsg(
            "Receiver order status ok, allow sending cloud case."
        );
        // true marks the case as reverse charged in createCase.
        compileCaseAndSend(true, receiverEmail);
      }
    }
  }

  /**
   * sends as normal, not reverse charged
   */
  private void onSendNormal() {
    // get receiver E-Mail
    final String receiverEmail = getReceiverEmail(true);
    // Same rules as the reverse-charged path, but checking the sender's own account (null
    // argument).
    if (!receiverEmail.isEmpty()) {
      // get info
      CloudAccountInfo info = m_CloudServices.getCloudAccountInformation(null);
      // if null, failed. Second condition shows Max. Quota exceeded
      // order of user can be inactive 
      if (info == null || info.getUsedSpaceBytes() > info.getMaxSpaceBytes() || info.getOrderStatus() != 1) {
        // Status 0 shows the order-not-valid dialog; a null result or another status stops
        // silently.
        if (info != null && info.getOrderStatus() == 0) {
          // display error message
          showOrderNotValid();
        }
        else if (info != null && info.getUsedSpaceBytes() > info.getMaxSpaceBytes()) {
          // display error message
          JOptionPane.showMessageDialog(
              null,
              ResBase.L_CLOUD_QUOTA_EXCEEDED, 
              ResBase.L_TALTALOR_ONLINE,
              JOptionPane.WARNING_MESSAGE
            );
        }
      }
      else {
        // Logged before compiling, so the log shows that the account check passed.
        RxLogWriter.writeLogMsg(
            "Sender order status ok, allow sending cloud case."
        );
        // false: the sender's account pays.
        compileCaseAndSend(false, receiverEmail);
      }
    }
  }

  /**
   * @param isReverseCharged
   * @param receiverEmail
   */
  private void compileCaseAndSend(
      final boolean isReverseCharged, 
      final String receiverEmail
  ) {
    // The approving user is checked here; the case is built by the worker thread below.
    CUser curUser = null;
    // export permission (73) needed, otherwise approval from another user
    if (!m_CUser.hasPermission(73)) {
      // get security level
      boolean fDoctorApprovalNeeded = true;
      // When global setting 7 equals 1 the steward is asked for approval without requiring a
      // doctor.
      if (RxSettings.getGN(7, -1) == 1) {
        fDoctorApprovalNeeded = false;
      }
      // The approver must also hold permission 73; anything else shows a warning and stops with no
      // side effects.
      CUser approvedUser = m_CloudSteward.getCUserApprovalForExport(fDoctorApprovalNeeded);
      // check approval
      if (approvedUser != null && approvedUser.hasPermission(73)) {
        curUser = approvedUser;
      }
      else {
        // Returns before any case object, thread or deletion, so the dialog stays open with its
        // data.
        JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
        // return w/o effect
        return;
      }
    }
    else {
      // A user who has the permission is used directly.
      curUser = m_CUser;
    }
    // get receiver's public key
    String key = null;
    // A failed key lookup is logged and leaves the key null, which stops non-link sends below.
    try {
      key = m_CloudServices.getUsersPublicKey(receiverEmail);
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("Cloud services: getUsersPublicKey failed: " + e);
    }
    // Final copy for use inside the worker thread.
    final String pubKeyReceiver = key;
    // send as link?
    final boolean fsendAsEmailLink = this.m_SendAsEmailLink.isSelected()
    || this.m_SD_sendMainImageElink.isSelected()
    || this.m_SD_sendProjectElink.isSelected();
    // The viewer choice is read now, on the event thread, because the dialog is closed before the
    // worker reads it.
    final boolean finlcudeViewer = this.m_IncludeViewerBox.isSelected();
    // check public key
    if (!fsendAsEmailLink && (pubKeyReceiver == null || pubKeyReceiver.isEmpty())) {
      // Without a receiver key the case password cannot be encrypted, so non-link sends stop here.
      m_log.append("Public key of receiver is missing. Receiver has not created it?\n");
      // Shown before any server call, so nothing needs cleaning up.
      JOptionPane.showMessageDialog(null, ResBase.ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // nothing to do from here
      return;
    }
    // patient's and case description
    String caseDescription = m_NotesTextArea.getText();
    // if less than three chars, add spaces
    if (caseDescription.length() > 0 && caseDescription.length() < 3) {
      // One- or two-character descriptions get two spaces so they pass the worker's length > 2
      // test: "ok" becomes "ok  " and is encrypted, while an empty description stays empty and is
      // skipped.
      caseDescription += "  ";
    }
    // Final copy of the possibly padded description for the thread.
    final String notes = caseDescription;
    // pateint's LSF
    final String patientNmLSF = m_curPatient.getLastName() + " " + m_curPatient.getFirstName();
    // get sender's private key
    final String RsaPrivateKey = m_App.getCurrentUser().getCPerson().getPrivateKey();
    // final images of zip name
    final String zipFileName = CloudTools.makeZipFileName(m_CaseId);
    // init case
    m_caseObj = new CCloudCase(null, false, CloudServicesProxyFacade.STATUS_LABELS_MAP);
    // set zip file name
    m_caseObj.setFileName(zipFileName);
    // set sender's email
    m_caseObj.setSenderEmail(
        m_App.getCurrentUser().getCPerson().getCloudUserName()
    );
    // set status
    m_caseObj.setFileStatus(
        -1
    );
    // Initial statuses: file status -1 and internal status 21; later the upload sets 22, then 23
    // on success or 35 on failure.
    m_caseObj.setInternalStatus(
        21
    );
    // show case initially
    m_caseObj.setShowOnList(true);
    // Case sending in separate thread, so it has lesser performance hit to event dispatch thread
    Thread caseSend = new Thread(new Runnable() {

      // Runs the server round trips: case parameters, createCase, XML upload and then
      // processCloudUpload.
      @Override
      public void run() {
        // Get case creation params from server
        CloudCaseParams params = m_CloudServices.getCloudCaseParams(receiverEmail);
        // File type combines 2D or 3D mode, link-with-viewer, link-without-viewer and the password
        // encryption flag.
        int fileType = CloudTools.createFileType(
            m_2DSend, fsendAsEmailLink && finlcudeViewer, fsendAsEmailLink && !finlcudeViewer, m_EncryptPassword);
        // The receiver key may be null here for link sends.
        m_log.append("Got public key of receiver:" + pubKeyReceiver + " \n");
        // create password from sender user
        String transientCasePwd = CloudTools.createUniqueCasePassword(
            RsaPrivateKey, zipFileName, params.getEncryptionMethod()
        );
        // case creating //
        RxLogWriter.writeLogMsg("Cloud: Creating case " + zipFileName + " for receiver " + receiverEmail);
        // pwd to return
        String generatedCasePwd = "";
        // if email link flag selected, pwd empty
        if (!fsendAsEmailLink) {
          // encrypt password to send to server
        	if (m_EncryptPassword) {
        		// The case password is encrypted with the receiver's public key so only the
        		// receiver can recover it.
        		generatedCasePwd = CloudTools.encryptPassword(
        				transientCasePwd, pubKeyReceiver
        				);
        	} 
        	else {
        		// Without encryption the raw transient password is sent.
        		generatedCasePwd = transientCasePwd;
        	}
        }
        // create notes
        String decryptedNotes = "";
        // Descriptions of 2 characters or fewer stay empty; the padding above makes 1–2 character
        // input pass.
        if (notes.length() > 2) {
          // Although named "decrypted", this holds the encrypted description.
          decryptedNotes = CloudTools.encryptString(
              notes,
              transientCasePwd,
              params
          );
        }
        // create patient's lsf
        String decryptedLSF = CloudTools.encryptString(
            patientNmLSF,
            transientCasePwd,
            params
        );
        // image processed check box
        boolean fImageProcessed = m_processedImage != null ? m_processedImage.isSelected() : false;
        // create case 
        int caseCreationResult = 0;
        // Creates the case on the server; only HTTP 200 continues, and a null carrier counts as 0.
        CloudResponseCarrier carrier = m_CloudServices.createCase(
            zipFileName, 
            receiverEmail, 
            fileType, 
            m_CaseId,
            params,
            generatedCasePwd,
            decryptedLSF,
            decryptedNotes,
            isReverseCharged,
            m_isSmileDesignExport,
            fImageProcessed
        );
        //Code 200 indicates the case was created
        if (carrier != null) {
          // The HTTP status decides whether this is the success path.
          caseCreationResult = carrier.getHttpStatusCode();
        }
        // On 200 the case object is filled, stored locally, the files are written, the XML is
        // uploaded and the zip upload is started.
        if (caseCreationResult == 200) {
          // if successful, add to 'Sent Cases', updated to server w/ case upload
          System.out.println("Case created");
          // Shown in the dialog's log even though the dialog is already closed.
          m_log.append("Case created\n");
          // get timestamp from server
          String tsString = HttpClientTools.getHeader(carrier.getHttpHeaders(), "Case_Timestamp");
          // Without a timestamp header m_caseTimestamp keeps its earlier value.
          if (tsString != null && !tsString.isEmpty()) {
            long newTimestamp = 0;
            try {
              // A value that does not parse is logged and ignored.
              newTimestamp = Long.parseLong(tsString);
              // set to cloud service instance
              m_caseTimestamp = newTimestamp;
            }
            catch(Exception e) {
              RxLogWriter.writeLogMsg(
                  "Failed to parse timestamp for new case: " + e.getMessage()
              );
            }
          }
          // sets 
          m_caseObj.setReceiverEmail(receiverEmail);
          // The file type stored in the case object matches the one sent to createCase.
          m_caseObj.setFileType(fileType);
          m_caseObj.setCaseId(m_CaseId);
          // cd keys belong to case object 
          m_caseObj.setCaseParams(params);
          // The transient password stays in the case object; generateCloudCaseZip uses it to
          // encrypt the zip.
          m_caseObj.setTrasientCasePwd(transientCasePwd);
          m_caseObj.setCreateTimestamp(m_caseTimestamp);
          m_caseObj.setCaseDescription(decryptedNotes);
          m_caseObj.setDecDescription(notes);
          m_caseObj.setPatientName(decryptedLSF);
          m_caseObj.setDecPatientName(patientNmLSF);
          // set time & date
          Calendar cal = Calendar.getInstance(); 
          // The server timestamp is taken as epoch milliseconds in the local time zone.
          cal.setTimeInMillis(m_caseTimestamp);
          // Date and time integers come from the same calendar instance.
          int date = RxTimeTools.getDateInt(cal);
          int time = RxTimeTools.getTimeInt(cal);
          m_caseObj.setCreateDate(date);
          m_caseObj.setCreateTime(time);
          // timezone
          m_caseObj.setTimezoneId(
              cal.getTimeZone().getID()
          );
          // The update timestamp starts equal to the creation timestamp.
          m_caseObj.setUpdTimestamp(
              m_caseTimestamp
          );
          // reset values
          m_caseObj.resetValues(
              null, // senderEmail
              RsaPrivateKey
          );
          // A failure while decrypting or storing the case is printed, and sending continues.
          try {
            // decrypt values
            m_caseObj.decryptAndParseViewValues(RsaPrivateKey);
            // add to local cloud sent cases
            m_CloudServices.addCaseToSentCases(m_caseObj);
          }
          catch(Exception e) {
            // The local sent-case list may lack this case, but the upload goes ahead.
            e.printStackTrace(System.out);
          }
          // write the case xml
          String cloudCaseXmlFilePath = "";
          // 2D packages use the single 2D update; the else branch handles 3D and cadcam.
          if (m_cloudPackageHandler != null && m_2DSend) {
            // send processed images with all the modifications added?
            boolean sendProcessedImage = false;
            // The processed flag is read only when the box exists (2D mode at construction).
            if (m_processedImage != null) {
              sendProcessedImage = m_processedImage.isSelected() ? true : false;
            }
            boolean sendMainImageElink = false;
            // True only in m_isSmileDesignExport mode, where this option was shown and selected.
            if (m_SD_sendMainImageElink != null) {
              sendMainImageElink = m_SD_sendMainImageElink.isSelected() ? true : false;
            }
            // main Smile Design image is sent processed too
            boolean sendProcessed = sendProcessedImage || sendMainImageElink;
            // set files to target path (package handler). 
            m_cloudPackageHandler.updateCloudContent2DAndFiles(
                fsendAsEmailLink,
                finlcudeViewer,
                notes,
                sendProcessed,
                // Cloud Path
                m_CaseAssemblyPath,
                sendMainImageElink
            );
            // When sending the main image as a link no case XML is written, so the XML path stays
            // empty.
            if (!sendMainImageElink) {
              // true selects the 2D form of the case XML.
              cloudCaseXmlFilePath = m_cloudPackageHandler.writeCloudCaseXmlToCaseFolder(true, zipFileName);
            }
          }
          else if (m_cloudPackageHandler != null) {
            // send cadcam case
            boolean sendCadcamCase = false; 
            // With no cadcam radio buttons all three flags stay false.
            if (m_sendCadcamCase != null) {
              sendCadcamCase = m_sendCadcamCase.isSelected();
            }
            // cad/cam lab, TWS, TRS and pts files
            boolean sendCadcamLabFiles = false; 
            if (m_sendOnlyCadcamLabFiles != null ) {
              sendCadcamLabFiles = m_sendOnlyCadcamLabFiles.isSelected();
            }
            // last option is 3Shape lab package .ppp
            boolean sendCadcam3ShapePkg = false; 
            if (m_sendOnlyCadcam3ShapeFiles != null ) {
              sendCadcam3ShapePkg = m_sendOnlyCadcam3ShapeFiles.isSelected();
            }
            // xml contains summary xml info, set false if not selected
            boolean fSendSummaryXml = m_hasSummaryXmlFile && sendCadcamLabFiles;
            // pts file
            boolean fSend3Dparser = m_hasPtsFile && sendCadcamLabFiles;
            // update case content by sending cadcam files
            boolean is3DContentSaved = m_cloudPackageHandler.updateCloudContent3D(
                fsendAsEmailLink,
                m_isSurfaceScanTab || m_isCadcamModule, // send only STL or all content
                notes,
                sendCadcamCase,
                sendCadcamLabFiles,
                m_CaseAssemblyPath,
                sendCadcam3ShapePkg
            );
            // a volume that could not be saved fails the case, as a failed upload does
            if (!is3DContentSaved) {
              // A failed 3D save shows error -11, marks the case 35, deletes the assembly folder
              // and skips the upload.
              showCloudError(-11);
              m_CloudServices.updateInternalStatus(
                  m_caseObj, 35
              );
              close(false);
              return;
            }
            // updates 2d imaging files. Selected module: send entrie case as is
            m_cloudPackageHandler.updateCloudContent2DAndFiles(
                fsendAsEmailLink,
                finlcudeViewer,
                notes,
                false, // send processed
                sendCadcamCase,
                m_CaseAssemblyPath,
                fSendSummaryXml,
                // pts file
                fSend3Dparser,
                false 
            );
            // false selects the 3D/cadcam form of the case XML.
            cloudCaseXmlFilePath = m_cloudPackageHandler.writeCloudCaseXmlToCaseFolder(false, zipFileName);
          }
          else {
            // No handler means no files and no XML; the encryption and upload below still run.
            RxLogWriter.writeLogMsg("ERROR: Failed to compile Cloud case package, handler is missing");
          }
          // encrypt xml file to upload folder
          String cloudCaseXmlFilePathEncrypted = cloudCaseXmlFilePath + ".crypt";	
          // Encrypt the file
          boolean isFileEncrypted = CloudTools.encryptFile(cloudCaseXmlFilePath, cloudCaseXmlFilePathEncrypted, transientCasePwd, params);
          // upload XML file
          if (isFileEncrypted && m_CloudServices.setXMLFile(zipFileName, cloudCaseXmlFilePathEncrypted) == 200) {
            // delete encrypted file
            File xmlfile = new File(cloudCaseXmlFilePathEncrypted);
            // The encrypted XML is deleted only after a 200 upload.
            xmlfile.delete();
            // Printed only on the success path of the XML upload.
            System.out.println("XML added ok");
          }
          // finally upload case
          processCloudUpload(
              zipFileName,
              fsendAsEmailLink && finlcudeViewer,
              fsendAsEmailLink && !finlcudeViewer
          );
        }
        else 
        {
          // Any status other than 200, including 0 for a null carrier, ends up here.
          RxLogWriter.writeLogMsg("Cloud: Case creation failed. Error " + caseCreationResult);
          // The failure code goes to the log and to standard output.
          System.out.println("Case creation FAILED: " + Integer.toString(caseCreationResult));
          // Also written to the dialog log.
          m_log.append("Case creation FAILED:  " + Integer.toString(caseCreationResult) + "\n");
          // display error message
          JOptionPane.showMessageDialog(null, ResBase.ERR_UPLOAD_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(caseCreationResult) + ")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
          // dispose 
          close(false);		
        }				
      }
    }
        );
    // Logged just before the sender thread starts.
    RxLogWriter.writeLogMsg("Cloud case sending in separate thread, away from event dispatch thread.");
    // The send thread starts and this method goes on at once on the event thread.
    caseSend.start();

    /* MAIN THREAD GOES ON */
    // show notification that case is being sent
    //---------------------------------------------------------------------------
    Thread successfulThread = new Thread(new Runnable() {

      // Shows the "case uploaded" notice on its own thread so the blocking message box does not
      // hold up the event thread.
      @Override
      public void run()  {					
        // Waits 200 ms before building the notice.
        try {
          // additional sleep at least: sync issue
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Show the notification						
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Uses the root frame's font so the notice matches other option panes.
        panel.setFont(JOptionPane.getRootFrame().getFont());
        JLabel notificationMsg = new JLabel(
            "<html>" 
                + ResBase.MSG_CASE_UPLOADED 
                + HTML_BR 
                + ResBase.MSG_MONITOR_PROCESS
                + "</html>"
        );
        // Smile Design standalone
        if (UITools.isSmileDesignStandalone()) {
          // The standalone variant's text points to the additional tab of this dialog instead.
          notificationMsg = new JLabel(
              "<html>" +
                  ResBase.MSG_CASE_UPLOADED + HTML_BR +
                  "You can monitor its progress in '" + ResBase.L_ADDITIONAL + "' tab of Cloud Export dialog"
          );
        }
        // add
        panel.add(PanelFactory.createFillerY(5));
        // The message label comes first, then the optional progress bar.
        panel.add(notificationMsg);
        // show progress, if
        if (m_caseObj != null && m_caseObj.getProgressBar() != null) {
          // The case's own progress bar is shown when present, so the notice follows the upload.
          JPanel progressPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
          progressPanel.add(PanelFactory.createFillerX(5));
          // The bar is read again and checked for null before adding.
          JProgressBar pBar = m_caseObj.getProgressBar();
          if (pBar != null) {
            // The bar is shown to the right of a 5-pixel filler.
            progressPanel.add(pBar);
          }
          // The 10-pixel gap separates the bar from the message.
          panel.add(PanelFactory.createFillerY(10));
          // The progress row goes at the bottom of the notice.
          panel.add(progressPanel);
        }
        // A failure while showing the notice is only printed.
        try {
          // A null parent centers the box on screen, because this dialog is already being
          // disposed.
          JOptionPane.showMessageDialog(
              null,
              panel,
              ResBase.L_TALTALOR_ONLINE,
              JOptionPane.INFORMATION_MESSAGE
          );
        }
        catch(Exception e) {
          // Only printed; the upload continues.
          System.out.println("Failed to show 'Case sent' dialog... " + e.getMessage());
        }
      }
    });
    // start notification thread
    successfulThread.start();

    // close dialog, case sending goes on
    close(true);
  }

  /**
   * @param zipFileName
   * @param includeViewer
   * @param isEmailLinkCase
   */
  private synchronized void processCloudUpload(
      final String zipFileName, 
      final boolean includeViewer, 
      final boolean isEmailLinkCase
  ) {
    // upload in separate thread
    Thread asyncUpload = new Thread(new Runnable() {

      // Builds the zip and uploads it on its own thread, and always deletes the assembly folder
      // afterwards.
      @Override
      public void run() {
        // create/get assembly path
        String casePath = m_CaseAssemblyPath;
        // The local viewer folder reference stays null in this method.
        File assemblyFolder = null;
        // Only the finally block reads this reference.
        File viewerFolder   = null; 
        // create case folder, is it exists?
        assemblyFolder = new File(casePath);
        // The assembly folder is recreated if it is missing, so zipping has a folder to work in.
        if(!assemblyFolder.exists() || !assemblyFolder.isDirectory()) {						
          // mkdirs also creates missing parent folders.
          boolean success = assemblyFolder.mkdirs();
          // A failed creation is logged, and the zip attempt still runs.
          if (!success) {
            // Directory creation failed
            RxLogWriter.writeLogMsg(
                "ERROR: Failed to make Cloud case assembly dir: " + casePath
            );
          }
        }				
        // Errors from zipping or uploading are printed; the finally block then cleans up.
        try {
          //--Action based on zip file creation
          String fullZipPath = generateCloudCaseZip(
              includeViewer,
              isEmailLinkCase,
              viewerFolder,
              zipFileName
          );
          // Logs the path of the zip built in the upload folder.
          RxLogWriter.writeLogMsg("Cloud: Exporting file: " + fullZipPath);
          // The file object is used to record the package size on the case.
          File createdZip = new File(fullZipPath);
          // set size of the package to case's object
          m_caseObj.setPackageSizeBytes(createdZip.length());
          // Progress steps: 2 when zipping starts, 3 or 4 after zipping, 5 when the zip is ready
          // and 100 after a 200 upload.
          try{
            // zip ready, update progress
            m_caseObj.setNonCloudProgress(5);
            // starting to upload
            m_caseObj.setInternalStatus(
                22
            );
            // call WS exportFileWS() to upload the package
            int result = m_CloudServices.exportFileWS(m_caseObj, fullZipPath, includeViewer || isEmailLinkCase);
            //If file was uploaded successfully
            //---------------------------------
            if (result == 200) {
              // ready, updated progress
              m_caseObj.setNonCloudProgress(100);
              // change Internal status if complete
              m_CloudServices.updateInternalStatus(
                  m_caseObj, 23
              );
            }
            //File the file upload
            //--------------------
            else {
              // show error msg
              showCloudError(result);
              // update status failed
              m_CloudServices.updateInternalStatus(
                  m_caseObj, 35
              );
            }
          } catch (Exception e) {
            // An exception during upload skips the status update to 35.
            e.printStackTrace(System.out);
          }
        }catch (Exception e) {
          // Outer failures, for example while zipping, are printed here.
          e.printStackTrace(System.out);
        }
        finally {
        	// Runs on success and failure alike, so the temporary assembly folder never outlives
        	// the upload attempt.
        	RxLogWriter.writeLogMsg("Cloud export finished. Removing temp files... " + casePath);
        	// delete assembly folder
        	RxLogWriter.writeLogMsg("Cloud: Deleting folder: " );
        	// The folder's contents are deleted first.
        	if(!FileTools.deleteAllFiles(assemblyFolder)) {
        		RxLogWriter.writeLogMsg("Cloud: N Deleting FAILED");
        	}
        	// Then the now-empty folder itself.
        	if(assemblyFolder.exists()) {
        		assemblyFolder.delete();
        	}
        	// The viewer folder is cleaned only when this method holds a non-null reference to it.
        	if(viewerFolder != null && viewerFolder.exists()) {
        		if(!FileTools.deleteAllFiles(viewerFolder)) {
        			RxLogWriter.writeLogMsg("Cloud: W Deleting FAILED");
        		}
        		if(viewerFolder.exists()) {
        			viewerFolder.delete();
        		}
        	}
        }
      }
    });
    // start upload thread 
    asyncUpload.start(); 
  }

  /**
   * @param includeViewer
   * @param isEmailLinkCase
   * @param viewerFolder
   * @param zipFileName
   * @return
   */
  private String generateCloudCaseZip(
      final boolean includeViewer,
      final boolean isEmailLinkCase,
      File viewerFolder,
      String zipFileName
  ) {
    // The zip is named after the case and placed in the shared upload folder; that path is
    // returned.
    String targetPath = CloudTools.getUploadFolder() + zipFileName;
    // A log file next to the target zip receives the zip log.
    File targetFile = new File(targetPath);
    // log & progress
    RxLogWriter.openLogFile(targetFile.getAbsolutePath() + ".log", false);
    // update progress
    m_caseObj.setNonCloudProgress(2);
    // does it requires viewer?
    if (includeViewer) {
      // The viewer package uses depersonalized content and is not in link form.
      boolean fIsDePersonalized = true;
      boolean fSendAsEmailLink = false;
      // export viewer to non-cloud location
      String viewerZipPackagePath = CloudTools.getViewerZipAssemblyFolder(
          m_caseObj.getCaseId()
      );
      // create export folder, if missing
      viewerFolder = new File(viewerZipPackagePath);
      // The viewer folder is created when missing.
      if(!viewerFolder.exists() || !viewerFolder.isDirectory()) {						
        viewerFolder.mkdirs();
      }
      // we assume here if genuine exists, it's not corrupted...
      File fileSystem = new File(viewerZipPackagePath + FileTools.getFileSeparator() + "Romexis_Viewer.exe");
      // The viewer is exported only when its executable is not already in the folder; an existing
      // one is reused as is.
      if (!fileSystem.exists()) {
        RxLogWriter.writeLogMsg("Cloud: Exporting viewer");
        // Fixed arguments for the viewer export; the parent component is m_parent from the
        // constructor.
        ExportTools.exportWithViewer(
            // parent
            m_parent,
            // folder
            viewerZipPackagePath,
            m_App,
            null, // _2DDicomsPath
            0, // export type
            1, // FPD_export_form 
            true,
            "en",
            false
        );
      }
      // compose viewer images path
      String viewerImagePath = viewerZipPackagePath + 
          FileTools.getFileSeparator() + "data" + 
          FileTools.getFileSeparator() + "images";
      // image data file
      File imagesDataFile = new File(viewerImagePath);
      // The encrypted case zip is written inside the viewer's data/images folder under the same
      // file name as the target.
      File viewerImageFile = new File(viewerImagePath + FileTools.getFileSeparator() + targetFile.getName());
      // create images container
      if(!imagesDataFile.exists()) {						
        // data/images is created when missing before the zip is written there.
        imagesDataFile.mkdirs();
      }
      // Creating zip
      CloudTools.createZipFile(
          m_caseObj.getCaseId(),
          viewerImageFile.getAbsolutePath(), 
          fSendAsEmailLink, 
          fIsDePersonalized,
          m_caseObj.getTrasientCasePwd(),
          m_caseObj.getCaseParams()
      );
      // zip ready, update progress
      m_caseObj.setNonCloudProgress(3);
      // The outer package is an unencrypted zip of the whole viewer folder, which contains the
      // encrypted case zip.
      RxLogWriter.writeLogMsg("Cloud: Creating w zip file " + targetPath);
      // create non-encrypted viewer folder compressed 
      CloudTools.createUncryptedZip(targetPath, viewerFolder);
    }
    else
    {
      // Progress 4 marks the plain (non-viewer) zip path.
      m_caseObj.setNonCloudProgress(4);
      // Logs the target path of the plain zip.
      RxLogWriter.writeLogMsg("Cloud: Creating n zip file '" + targetPath);
      // Zips the case straight to the target path, using the case's transient password and
      // parameters.
      CloudTools.createZipFile(
          m_caseObj.getCaseId(), 
          targetPath, 
          includeViewer,
          isEmailLinkCase, 
          m_caseObj.getTrasientCasePwd(),
          m_caseObj.getCaseParams()
      );
    }
    // Same path in both branches: the upload folder plus zipFileName.
    return targetPath;
  }

  /**
   * @param result
   */
  public static void showCloudError(int result) {
    // webservice failed, error msg
    if (result == 500) {
      // display error message
      JOptionPane.showMessageDialog(
          null, 
          "<html>" + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR +
          ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" + Integer.toString(result) + "). " + ResBase.L_TRY_AGAIN_LATER + 
          HTML_BR,
          ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // 500: server could not process the upload.
      RxLogWriter.writeLogMsg("Cloud: Upload failed. Internal server error " + result);
    } else if (result == 503) {
      JOptionPane.showMessageDialog(
          null, 
          "<html>" + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR +
          ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " " + Integer.toString(result) + ").<br />" + 
          ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
          ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // 503: service not reachable.
      RxLogWriter.writeLogMsg("Cloud: Upload failed. Service unavailable " + result);
    }
    else if (result == -11) {
      // -11 is the code used when the 3D package content could not be saved.
      JOptionPane.showMessageDialog(
          null, 
          "<html>" + 
              ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR +
              "Error during Cloud package creation. Please try again." + HTML_END, 
              ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // Logged together with the code.
      RxLogWriter.writeLogMsg("Error during Cloud package creation. " + result);
    }
    else if (result == -12) {
      // -12 reports a generic failure during upload.
      JOptionPane.showMessageDialog(
          null, 
          "<html>" + 
              ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR +
              "Error occurred during Cloud upload. Please try again." + HTML_END,
              ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // Logged with the code.
      RxLogWriter.writeLogMsg("Undetermined error occurred during Cloud export. " + result);
    }
    else 
    {
      // Other codes fall through to showGeneralCloudError, whose texts are worded as login
      // failures.
      showGeneralCloudError(result);
    }
  }

  /**
   * @param result
   */
  public static void showGeneralCloudError(int result) {
    // webservice failed, error msg
    if (result == 307) {
      // display error message
      JOptionPane.showMessageDialog(
          null, 
          ResBase.L_SERVER_UNDER_MAINTENANCE + ". " + 
              ResBase.L_CHECK_TALTALOR_ONLINE + ".", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // 307: server under maintenance.
      RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + result);				
    } else if (result == 401) {
      // display error message
      JOptionPane.showMessageDialog(
          null, 
          RxText.E_LOGIN_FAILED + ". " + 
              ResBase.L_WRONG_CREDENTIALS, 
              ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // 401: wrong credentials.
      RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + result);
    } else if (result == 403) {
      // display error message
      JOptionPane.showMessageDialog(
          null, 
          "<html>" + RxText.E_LOGIN_FAILED + ". " + 
              ResBase.L_SERVER_DENIED + " (" + result + ").<br />" + 
              ResBase.L_CHECK_SERVER_AND_PORT + 
              "." + HTML_END, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // 403: server denied access.
      RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + result);					
    } else if (result == 500) {
      // display error message
      JOptionPane.showMessageDialog(
          null, 
          ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" + Integer.toString(result) + "). " + ResBase.L_TRY_AGAIN_LATER, 
          ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // 500: server could not process the request.
      RxLogWriter.writeLogMsg("Cloud: Login failed. Internal server error " + result);
    } else if (result == 503) {
      JOptionPane.showMessageDialog(
          null, 
          "<html>" + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " " + Integer.toString(result) + ").<br />" + 
              ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
              ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // 503: service not reachable.
      RxLogWriter.writeLogMsg("Cloud: Login failed. Service unavailable " + result);
    }
    // another error code
    else {
      // display error message
      JOptionPane.showMessageDialog(
          null, 
          RxText.E_LOGIN_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(result) + ")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
      // Any other code gets a generic login-failed message with the code.
      RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + result);
    }
  }

  @Override
  protected int getHelpCode() {
    // No help topic for this dialog.
    return 0;
  }

  /** update contact list
   */
  public void updateContactList()
  {
    // The contact list is fetched on a background thread; m_contactList is assigned before the
    // menu is rebuilt, so listeners see the list first.
    new Thread(new Runnable() {

      @Override
      public void run() {

        // This assignment is what the receiver listeners and preSelectReceiver check for null.
        m_contactList = m_CloudServices.getContactList();
        // The same list object goes to setContactList.
        setContactList(m_contactList);	
      }
    }).start();
  }

  /** set contact list
   * @param contactList
   */
  protected void setContactList(List<CloudContact> contactList)
  {
    // Old menu items are removed first, so calling this again replaces the menu.
    m_EmailList.removeAll(); 
    // Create a button-group for the menu radio button menu items
    final ButtonGroup menuButtonGroup = new ButtonGroup();
    // contactList must not be null; contacts with status 3 get no menu item.
    for (CloudContact contact : contactList) {
      // skip deleted contacts (status 3)
      if (contact.getStatus() != 3) {
        // The menu shows each contact's alternate email, the same value the listeners compare
        // with.
        String email = contact.getAltEmail();
        // The item's text is what the menu listener copies into the receiver field.
        JMenuItem newMenuItem = new JMenuItem(email);
        // add to list
        menuButtonGroup.add(newMenuItem);
        // add item to emailList
        m_EmailList.add(newMenuItem);
        // add listener (onClick)
        newMenuItem.addActionListener(m_MenuListener);
      }
    }
    // add contact list to 'Cloud Contacts' tab
    this.m_cloudContacts.setContactList(contactList);
  }

  /** Tests connection
   * @return String
   */
  protected String onTestConnButton() {
    // Test connection
    int connectTest = m_CloudServices.testConnection();
    // String - return value
    String strConnectionSTatus =  null;
    // Any result other than E_HTTPCLIENT_OK is shown as its raw code.
    if(connectTest == HttpClientTools.E_HTTPCLIENT_OK) {
      strConnectionSTatus = "Connection OK";
    }
    else {
      strConnectionSTatus = "Connection status: " + connectTest;
    }
    return strConnectionSTatus;
  }

  /**
   * @param accountInfo
   */
  public void setAccountInfo(CloudAccountInfo accountInfo)
  {
    // max holds the used space and total holds the maximum, both as the byte values divided by
    // 1024; for example 2048 and 8192 give "2 / 8" with 25 %.
    m_log.append("Get account information from Cloud...\n");
    int max = accountInfo.getUsedSpaceBytes() / 1024;
    int total = accountInfo.getMaxSpaceBytes() / 1024;			
    int percent = 0;
    // A zero maximum leaves percent at 0 instead of dividing by zero.
    if (total != 0) {
      percent = (int)(((double)max / (double)total) * 100.0);
    }
    String strSpace = max + " / " + total + "  " + ResBase.L_MB + "  (" + percent + " %)";
    // set max 256 chars to Cloud space field fix
    if (strSpace.length() < FIELD_TEXT_MAX_LENGTH) {
      m_SpaceField.setText(strSpace);
    }
    else {
      m_SpaceField.setText(strSpace.substring(0, 255));
    }
    // set user
    String strEmail = accountInfo.getUserEmail();
    // max 255
    if (strEmail.length() < FIELD_TEXT_MAX_LENGTH) {
      // Same length rule for the email.
      m_CloudUser.setText(strEmail);
    }
    else {
      m_CloudUser.setText(strEmail.substring(0, 255));
    }
    // update
    validate();
  }

  /**
   * 
   */
  public void showOrderNotValid() {
    // Logs, then shows a three-line warning over the application's main frame; nothing is disabled
    // here.
    m_log.append("Order of this cloud account is not active, disabling cloud send...\n");
    
    // display error message
    JOptionPane.showMessageDialog(
        m_App.getMainFrame(),
        "<html>" + ResBase.MSG_ORDER_NOT_VALID_LINE1 + HTML_BR +
        ResBase.MSG_ORDER_NOT_VALID_LINE2 + HTML_BR +
        ResBase.MSG_ORDER_NOT_VALID_LINE3 + HTML_END,
        ResBase.L_TALTALOR_ONLINE,
        JOptionPane.WARNING_MESSAGE
    );
    // update
    validate();
  }
  
  /**
   * 
   */
  public void showAccountSpaceFull() {
    // Same pattern as showOrderNotValid, for a full account.
    m_log.append("Account space full, disabling cloud send temporarily...\n");
    
    // display error message
    JOptionPane.showMessageDialog(
        m_App.getMainFrame(),
        "<html>" + ResBase.MSG_ORDER_ORDER_FULL_LINE1 + HTML_BR +
        ResBase.MSG_ORDER_ORDER_FULL_LINE2 + HTML_BR +
        ResBase.MSG_ORDER_ORDER_FULL_LINE3 + HTML_END,
        ResBase.L_TALTALOR_ONLINE,
        JOptionPane.WARNING_MESSAGE
    );
    // update
    validate();
  }

  /** updates image data to Cloud cbct table, refreshes dialog
   * @param imageInfo
   * @param attrList
   */
  public void setImageData(ImageInfo[] imageInfo, LinkedList[] attrList)
  {
    // not zipped by default
    if (imageInfo != null && imageInfo.length > 0 && m_ImageZipEstimate == 0)
    {
      // set to -1, if selected updated later
      m_ImageZipEstimate = -1;
      // The first non-empty call switches 0 to -1 ("pending"); gatherImageData then adds the known
      // sizes, so with every size 0 the field keeps showing "calculating".
      updateTotalSizeField();
    }
    // update jtable
    String[][] data = gatherImageData(imageInfo, attrList);
    // setDataVector replaces all rows and resets the columns to the image headers.
    m_ImagesTableModel.setDataVector(
        data, 
        m_NewCaseImageHeaders
    );
    // update jpanel
    m_ImagesPanel.validate();
  }

  /**
   * @param imageInfo
   * @param attrList
   */
  private String[][] gatherImageData(
      ImageInfo[] imageInfo,
      LinkedList[] attrList
  )
  {
    // Set again for each row from the image type.
    String imageTypeString;
    // One five-column row per ImageInfo.
    String[][] data = new String[imageInfo.length][5];
    // Declared outside the loop, so it is overwritten only when a row has an ImageInfo.
    double fileSizeKB = 0;
    for (int i = 0; i < imageInfo.length; i++)
    {
      // Info and attribute lists are read at the same index.
      ImageInfo imageInfo1 = imageInfo[i];
      LinkedList attrList1 = attrList[i];
      String comment = null;
      if(attrList1 != null) {
        // The first comment attribute wins; the loop stops there.
        for(int j = 0; j < attrList1.size(); j++) {
          ImageAttrib attr = (ImageAttrib)attrList1.get(j);
          // comment attribute
          if(attr.getAttribType() == CImage.AT_IMAGE_COMMENTS) {
            comment = attr.getStringValue();
            break;
          }
        }
      }
      // image type, CBCT if unknown
      int imageType = CImage.TYPE_CBCT;
      // set info, if it exists
      if (imageInfo1 != null) {
        imageType = imageInfo1.getImageType();
        // Integer division: 1,500 bytes give 1 KB, and anything under 1,024 bytes gives 0, shown
        // as "calculating".
        fileSizeKB = imageInfo1.getImageSize() / 1024;
      }
      // make image type value
      if (imageType == CImage.TYPE_PAN) {
        // Each known type maps to its own label; anything else falls through to the CBCT label.
        imageTypeString = RxText.L_PANORAMIC;
      }
      else if (imageType == CImage.TYPE_CEPH) {
        imageTypeString = RxText.L_CEPHALOMETRIC;
      }
      else if (imageType == CImage.TYPE_INTRA) {
        imageTypeString = RxText.L_INTRAORAL;   
      }
      else if (imageType == CImage.TYPE_PHOTO) {
        imageTypeString = RxText.L_PHOTO;
      }
      else if (imageType == CImage.TYPE_SURFACE_SCAN) {
        imageTypeString = RxText.L_SURFACE;
      } 
      else {
        // Unknown or missing types are shown as CBCT.
        imageTypeString = RxText.L_CBCT;
      }	

      // Every listed row also adds to the running size estimate.
      addToTotalSize(imageInfo1, fileSizeKB);
      // set data
      String[] values = {
          imageTypeString,
          // "" if unknown to calculate by user
          fileSizeKB == 0 ? ResBase.L_CALCULATES : "" + fileSizeKB,
              RxTimeTools.formatDate(imageInfo1.getImageDate()),
              imageInfo1.getUpdatedDate() > 0 ? RxTimeTools.formatDate(imageInfo1.getUpdatedDate()) : "",
                  comment != null ? comment : ""
      };
      // Row i of the table matches index i of the input arrays.
      data[i] = values;
    }
    return data;
  }

  /**
   * @param imageInfo
   * @param attrList
   */
  public void setSurfaceModelsData(ImageInfo[] imageInfo, LinkedList[] attrList)
  {	
    // update jtable
    String[][] data = gatherSurfaceModelsData(imageInfo, attrList);
    // set model
    m_SurfaceModelsTableModel.setDataVector(
        data, 
        m_NewCaseSurfacemodelHeaders
    );
    // update jpanel
    m_SurfaceModelsPanel.validate();
  }

  /**
   * Builds six-column rows for the surface models table and adds each known size to the estimate.
   */
  private String[][] gatherSurfaceModelsData(
      ImageInfo[] imageInfo,
      LinkedList[] attrList
  )
  {
    // Six columns, matching m_NewCaseSurfacemodelHeaders.
    String[][] data = new String[imageInfo.length][6];
    double fileSizeKB = 0;
    for (int i = 0; i < imageInfo.length; i++)
    {
      // Info and attributes are read at the same index.
      ImageInfo imageInfo1 = imageInfo[i];
      LinkedList attrList1 = attrList[i];
      String comment = null;
      if(attrList1 != null) {
        // The first comment attribute wins.
        for(int j = 0; j < attrList1.size(); j++) {
          ImageAttrib attr = (ImageAttrib)attrList1.get(j);
          // comment attribute
          if(attr.getAttribType() == CImage.AT_IMAGE_COMMENTS) {
            comment = attr.getStringValue();
            break;
          }
        }
      }
      // subtype, STL (111) if unknown
      int imageSubtype = CImage.IST_IMPORT_MODEL;
      // set info, if it exists
      if (imageInfo1 != null) {
        // A missing info keeps the import-model subtype default.
        imageSubtype = imageInfo1.getImageSubType();
        fileSizeKB = imageInfo1.getImageSize() / 1024;
      }
      String modelType;
      String modelFormat;
      // The import-model subtype is listed with format stl; every other subtype gets the other
      // label with format pro.
      if (imageSubtype == CImage.IST_IMPORT_MODEL) {
        modelType = "IO-Scan";
        modelFormat = "stl";
      }
      else {
        modelType = "ProFace";
        // Lower-casing does not change the literal.
        modelFormat = "pro".toLowerCase(new Locale("UTF-8"));
      }
      String[] values = new String[6];
      // A row without info stays an array of six nulls.
      if (imageInfo1 != null) {
        values[0] = modelType;
        values[1] = modelFormat;
        // "" if unknown to calculate by user
        values[2] = (fileSizeKB == 0) ? ResBase.L_CALCULATES : "" + fileSizeKB;
        // The size is added only for rows that have info.
        addToTotalSize(imageInfo1, fileSizeKB);
        // Dates of 0 or less are shown as empty.
        values[3] = imageInfo1.getImageDate() > 0 ? RxTimeTools.formatDate(imageInfo1.getImageDate()) : "";
        values[4] = imageInfo1.getUpdatedDate() > 0 ? RxTimeTools.formatDate(imageInfo1.getUpdatedDate()) : "";
        values[5] = (comment != null) ? comment : "";
      }
      data[i] = values;
    }
    return data;
  }

  /** adds image size to total size field
   * @param imageInfo
   * @param sizeKB
   */
  private void addToTotalSize(ImageInfo imageInfo, double sizeKB)
  {
    // Rates by format: bmp and dcm count 50 %, pro and STL 25 %, other formats 75 %, and a missing
    // info 75 %; a null format adds nothing. For example, a 10,000 KB dcm adds 5,000 KB.
    if (sizeKB != 0) {
      if (imageInfo != null) {
        String imgFormat = imageInfo.getImageFormat();
        // estimated compression rate by format
        if (imgFormat != null) {
          if (imgFormat.equalsIgnoreCase("bmp")) {
            // The cast to long drops the fraction.
            m_ImageZipEstimate += (long) (sizeKB * 0.50);
          }
          else if (imgFormat.equalsIgnoreCase("dcm")) {
            m_ImageZipEstimate += (long) (sizeKB * 0.50);
          }
          else if (imgFormat.equalsIgnoreCase("pro")) {
            m_ImageZipEstimate += (long) (sizeKB * 0.25);
          }
          else if (imgFormat.equalsIgnoreCase("STL")) {
            m_ImageZipEstimate += (long) (sizeKB * 0.25);
          }
          else {
            m_ImageZipEstimate += (long) (sizeKB * 0.75);
          }
        }
      }
      else {
        m_ImageZipEstimate += (long) (sizeKB * 0.75);
      }
    }
    // The field is refreshed even when nothing was added.
    updateTotalSizeField();
  }

  /** Updates size field
   */
  private synchronized void updateTotalSizeField() {
    // Synchronized because both the event thread and the worker threads call it.
    boolean fReady = true;
    // While the image estimate is negative (pending), "calculating" is shown unless the viewer or
    // the native cadcam case is selected, because those totals don't rely on it.
    if (m_ImageZipEstimate < 0
        &&
        !m_IncludeViewerBox.isSelected()
        &&
        !(m_sendCadcamCase != null && m_sendCadcamCase.isSelected())
    ) {
      fReady = false;
    }
    if (!fReady) {
      m_TotalSzField.setText(ResBase.L_CALCULATES + "...");
    }
    else {
      // Priority: native cadcam case size, then the lab estimate for lab or
      // m_sendOnlyCadcam3ShapeFiles, then the image estimate; the viewer size is added last.
      long totalSizeKb = m_ImageZipEstimate;
      // cadcam selection 
      if (m_sendCadcamCase != null && m_sendCadcamCase.isSelected()) {
        totalSizeKb = this.bytesToKilobytes(m_cadcamCaseSizeBytes);
      }
      else if (this.m_sendOnlyCadcamLabFiles != null && 
          this.m_sendOnlyCadcamLabFiles.isSelected()
      ) {
        // to KB's
        totalSizeKb = this.bytesToKilobytes(m_LabZipEstimateBytes);
      }
      else if (this.m_sendOnlyCadcam3ShapeFiles != null && 
          this.m_sendOnlyCadcam3ShapeFiles.isSelected()
      ) {
        // to KB's
        totalSizeKb = this.bytesToKilobytes(m_LabZipEstimateBytes);
      }
      // For example, lab files of 2,048,000 bytes show 2000 KB, or 201799 with the viewer
      // selected.
      long viewerSize = m_IncludeViewerBox.isSelected() ? m_ViewerZipEstimate : 0;
      // sets value to be displayed
      m_TotalSzField.setText(
          Long.toString(
              totalSizeKb + viewerSize
          )
      );
    }
    // The field is revalidated after its text changes.
    m_TotalSzField.validate();
  }

  /**
   * @param cadcamZipSizeBytes
   * @return
   */
  private long bytesToKilobytes(long cadcamZipSizeBytes)
  {
    // Truncating division: 1,023 bytes give 0 KB.
    return cadcamZipSizeBytes / 1024;
  }

  /**
   * @return
   */
  public boolean getLoggedStatus() {
    // Returns the stored flag as is.
    return m_bLogged;
  }

  /** set case keys
   * @param caseId
   */
  public void setCaseKeys(String caseId) {
    // The id names the zip and, through getZipAssemblyFolder, the temporary assembly folder.
    m_CaseId = caseId;
    // The path is recomputed each time the id changes.
    m_CaseAssemblyPath = CloudTools.getZipAssemblyFolder(m_CaseId);
    System.out.println(
        "generated m_CasePath: " + m_CaseAssemblyPath
    );
  }

  /**
   * Focus is requested on the receiver field before the dialog is shown.
   */
  @Override
  public void setVisible(boolean b) {
    // first time, if allowed
    setInitialFocus();
    // For a modal dialog this call blocks until the dialog closes.
    super.setVisible(b);
  }

  /**
   * @param facialScanObj
   */
  public void preSelectReceiver(final CImage facialScanObj)
  {
    // A null scan does nothing; otherwise the scan is wrapped in a one-element list.
    if (facialScanObj != null) {
      LinkedList<CDecodedImage> facialScans = new LinkedList<CDecodedImage>();
      facialScans.add(
          new CDecodedImage(facialScanObj)
      );
      preSelectReceiver(facialScans);
    }				
  }

  /**
   * @param facialScans
   */
  public void preSelectReceiver(final LinkedList<CDecodedImage> facialScans) {
    // Server lookups run on their own thread so opening the dialog is not held up.
    Thread httpM = new Thread(new Runnable() {

      @Override
      public void run() {
        // Nothing happens until the contacts have been loaded by updateContactList.
        if (m_contactList != null && !m_contactList.isEmpty()) {
          for (CDecodedImage image : facialScans) {
            // Entries without a CImage are skipped.
            if (image.getCImage() == null) {
              continue;
            }
            // case id of the original case (attribute 105)
            ImageAttrib imAttr = image.getCImage().getAttrib(CImage.AT_CLOUD_ID);
            // Images without a cloud id attribute are skipped.
            if (imAttr != null) {
              String strReceiverID = imAttr.getStringValue();
              // The first image with a non-empty cloud id ends the search: either its creator is
              // filled in or the method returns without filling anything.
              if (strReceiverID != null && !strReceiverID.isEmpty()) {
                // from server
                int nUserId = m_CloudServices.getCaseCreatorId(strReceiverID);
                // Only a positive id is looked up in the contacts.
                if (nUserId > 0) {
                  CloudContact creator = null;
                  // The creator is matched by contact user id.
                  for (CloudContact contact : m_contactList) {
                    if (contact.getContactUserId() == nUserId) {
                      creator = contact;
                      break;
                    }
                  }
                  // not in contacts, try next image
                  if (creator == null) {
                    // Goes on to the next image when the creator is not a contact.
                    continue;
                  }
                  String email = creator.getAltEmail();
                  // The sender's own email is never filled in as receiver.
                  if (m_AccInfo != null && 
                          m_AccInfo.getUserEmail().equalsIgnoreCase(email)
                  ) {
                    System.out.println("Original sender was self, not prefilling to receiver field");
                    return;
                  }
                  // Setting the text also runs the reverse-charge check through the document
                  // listener.
                  m_SendToField.setText(email);
                }
                // done here
                return;
              }
            }
          }
        }
      }
    });
    httpM.start();
  }

  /**
   * 
   */
  public void setInitialFocus()
  {
    // Focus goes to the receiver field once it exists.
    if(m_SendToField != null) {
      m_SendToField.requestFocusInWindow();
    }
  }

  /**
   * @param value
   */
  public void setProgress(int value) {
    // no progress shown in this dialog
  }

  /**
   * @param size
   */
  public void set2dDcmZipEstimate(long size) {
    // Stored only; this dialog does not use it for the total.
    m_2dDcmZipEstimate = size;
  }

  /**
   * @param twoDSend
   */
  public void set2DSendingMode(boolean twoDSend) {
    // Changes the mode read by compileCaseAndSend for the file type and the 2D or 3D branch; the
    // processed-image box existed or not from construction.
    m_2DSend = twoDSend;
  }

  /*******************************************************
   * INNER CLASSES
   ************************************************************/
  /** Table model 
   *
   */
  class CloudObjTableModel extends DefaultTableModel{
    /**
     * Table model over a String matrix, used for the images and surface models tables.
     */
    public CloudObjTableModel(String[][] data, String[] tableColumnName){
      super(data, tableColumnName);
    }
    @Override
    public boolean isCellEditable(int x, int y){
      // Every cell is read-only.
      return false;
    }
  }
}
