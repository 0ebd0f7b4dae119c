/*
 * Lets the user choose one of several remote application accounts, list that account's open cases,
 * download one case's description and attached files, and then import them for a matching or new
 * patient. Account and case selections come in through ddxChangeActionPerformed and are stored in
 * fields. onDownloadCase and onImportCase later read those fields. The download runs on two
 * background threads, coordinated through the shared flags m_bDownloadThreadRunning and
 * m_bStopDownloading. The case XML written to disk by onDownloadCase is read again by
 * onImportCase, so the Download button must be used before Import.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.InputSource;

import belsatec.ddx.AppInfos;
import belsatec.ddx.CaseFileXMLImport;
import belsatec.ddx.CaseListXMLBulk;
import belsatec.ddx.CaseXMLBulk;
import belsatec.ddx.CaseXMLImport;
import belsatec.ddx.CasesBulk;
import belsatec.ddx.DDXChangeEvent;
import belsatec.ddx.DDXChangeListener;
import belsatec.ddx.DDXServices;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.PatientXML;
import belsatec.ddx.PracticeInfoXML;
import belsatec.ddx.TaskProgDDX;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;

import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Modal or modeless dialog that reacts to two sources of callbacks: DDX change events from the
 * account and case tables, and "progress" property changes from each per-file TaskProgDDX.
 */
public class DDXImportCaseDlg extends RxDialog implements DDXChangeListener, PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    private IRxApplication m_App;
    private IResourceProxy m_ResourceProxy;

    private JPanel m_BasePanel;
    private JPanel m_appsGBPanel; // apps list grid bag panel  
     
    /**
     * Hidden until a download starts, then shows the percentage of the file being transferred as
     * reported through propertyChange.
     */
    JProgressBar m_progressBar;
    /**
     * Progress task of the file currently being transferred. A new one is created for each file,
     * and onCancel uses the latest one to request cancellation.
     */
    TaskProgDDX m_taskProg=null;
    /**
     * Shows "Downloading File: n/total Name: x" during a download and is hidden otherwise.
     */
    private RxTextField m_downloadInfo;
    
    /**
     * Written by the download threads and read by the UI handlers. While true, onOK only hides the
     * dialog, onCancel asks for confirmation, and new downloads and imports are refused.
     */
    boolean m_bDownloadThreadRunning = false;
    /**
     * Set by onCancel and checked by the inner download thread before each file, so a stop takes
     * effect between files rather than mid-file.
     */
    boolean m_bStopDownloading = false;
    
    private AppInfos m_AppInfos;
    /**
     * Accounts gathered by onGetAppInfo, each carrying its registered name and key pair. It is
     * handed to both tables and searched by getAppKeys.
     */
    private ArrayList<PracticeInfoXML> m_appsToShow = null;

    private CasesBulk m_Cases;
    /**
     * Only non-null while onCasesGetBulk is collecting pages. parseCasesBulkXMLFile appends to it
     * and refuses to run when it is null.
     */
    private ArrayList<CaseXMLBulk> m_casesToShow = null;
 
    JButton m_appInfoExpandButton;
    private IDDXServices m_DDXServices; 
    
    /**
     * Role, registered name and lab name of the account picked in the accounts table.
     * onCasesGetBulk and onDownloadCase check whether the role contains "LAB".
     */
    private String m_appRole = "";
    private String m_regName = "";
    private String m_LabName = "";
    /**
     * Key pair of the selected account, filled by getAppKeys. An empty public key blocks both case
     * listing and download.
     */
    private String m_pubKey = "";
    private String m_prvKey = "";    
    /**
     * Row of the selected account. -1 means none, and onDownloadCase accepts only 0 to 999.
     */
    private int m_appTableIndex = -1;    
    private String m_appIDSelected  = "";
    private String m_labIDSelected  = "";
    private String m_caseIDSelected = "";
    /**
     * Case description parsed from the downloaded case XML. The download thread reads its file
     * list, and onImportCase reads its patient and file list.
     */
    CaseXMLImport m_CaseImport;

    private Dimension m_AppTextAreaSize = new Dimension(100, 80);
    private Dimension m_AppTableSize = new Dimension(1000, 100); 

    private Dimension m_CaseTextAreaSize = new Dimension(100, 80);
    private Dimension m_CaseTableSize = new Dimension(1000, 300); 
    
    private Frame m_frame;
    /**
     * Patient the case files are imported for, set by ddxInsertPatient either to an existing
     * database patient or to the newly inserted one.
     */
    private CPatient m_cpatientSelected;
    /**
     * Local path of the case XML named after the case ID, shared between onDownloadCase and
     * onImportCase.
     */
    private String m_caseFileSelectedName;
    
    private Thread m_downloadThread;     
  
    /**
     * Registers this dialog as listener on both table helpers before createGUI builds their
     * panels, then queries the accounts. That query needs the GUI and m_AppInfos to exist, because
     * it fills the account table and may show error dialogs.
     */
    public DDXImportCaseDlg(IRxApplication application, IResourceProxy resourceProxy, Frame parent, String title, boolean modal)
    {
    	super(parent, title, modal);
        
        m_App = application;
        m_ResourceProxy = resourceProxy;
        m_frame = parent;
        
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        m_AppInfos = new AppInfos(m_AppTableSize,m_AppTextAreaSize);
        m_AppInfos.addDDXChangeListener(this);  

        m_Cases = new CasesBulk(m_CaseTableSize, m_CaseTextAreaSize);
        m_Cases.addDDXChangeListener(this);
              
        createGUI();
        onGetAppInfo();
		setLocationRelativeTo(this);  
    }    
    
    /**
     * Lays out the tables, the hidden download info and progress widgets, and the OK and Cancel
     * buttons. OK starts disabled and labelled Import, because nothing is downloaded yet.
     */
    private void createGUI(){
    
        createBasePanel();
        m_downloadInfo= new RxTextField(80);
        m_downloadInfo.setMaxLength(120);
        m_downloadInfo.setVisible(false);
        m_BasePanel.add(m_downloadInfo);
        
        m_progressBar = new JProgressBar(0,100);
        m_progressBar.setValue(0);
        m_progressBar.setStringPainted(true);
        m_progressBar.setForeground(Color.RED);
        m_BasePanel.add(m_progressBar);
        m_progressBar.setVisible(false);
        
        getContentPane().add(m_BasePanel);
        // m_ButtonOK and m_ButtonCancel are only configured after addOkCancelPanel, so this call
        // has to stay before the lines below.
        addOkCancelPanel();
        
        m_ButtonOK.setVisible(true);
        m_ButtonOK.setText(ResImg.L_IMPORT);
        m_ButtonOK.setEnabled(false);
        m_ButtonCancel.setText(ResImg.L_CANCEL);
        m_ButtonCancel.setVisible(true);
            
        pack();
        validate();
	}    
    
    /**
     * Builds the vertical layout: accounts label, accounts panel with its expand/collapse button,
     * the "OPEN Cases" label and table, and a Download button that calls onDownloadCase.
     */
    private void createBasePanel()
    {
        JPanel CasesPanel;      
        
        ImageIcon arrow_down_big = ResImg.loadIcon("i_expand_down.png");       
        
        m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));
        
        JLabel appinfoLabel = new JLabel("Registered Application Accounts ");
        appinfoLabel.setOpaque(false);
        appinfoLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        m_BasePanel.add( appinfoLabel );
        
        m_appsGBPanel = createAppinfoPanel();  
             
        m_appInfoExpandButton = new JButton(arrow_down_big);
        m_appInfoExpandButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_appInfoExpandButton.setOpaque(false);
        // Toggles the accounts panel from its current visibility, so the icon and the panel state
        // stay in step.
        m_appInfoExpandButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                  if (m_appsGBPanel.isVisible())              
                      setAppInfoPanVisible(false);
                  else
                      setAppInfoPanVisible(true);
            }
        });
        
        m_BasePanel.add(m_appsGBPanel);
        
        m_BasePanel.add(m_appInfoExpandButton);
        
        m_BasePanel.add( PanelFactory.createFillerY(30) );  // separator

        JLabel casesLabel = new JLabel("OPEN Cases");
        casesLabel.setOpaque(false);
        casesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        m_BasePanel.add( casesLabel );

        CasesPanel = createCasesPanel();
        m_BasePanel.add(CasesPanel );
        
        JPanel defaultPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        JButton importButton= new JButton("Download");
        // The return code of onDownloadCase is ignored here. Failures only show up in the console,
        // the log or dialogs raised inside it.
        importButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                onDownloadCase();                  
            }
        });

        defaultPanel.add(importButton);
        m_BasePanel.add(defaultPanel);
        
        m_BasePanel.add( PanelFactory.createFillerY(30) );  // separator
     }

    private JPanel createCasesPanel()
    {
        return m_Cases.createCasesPanel();
    }
    
    /**
     * Swaps between the up and down icons and packs the dialog again, so the window grows or
     * shrinks with the accounts panel.
     */
    private void setAppInfoPanVisible(boolean bState){       
        if (bState) {
              m_appInfoExpandButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
              m_appsGBPanel.setVisible(true);
              pack();
        } else {                  
              m_appInfoExpandButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
              m_appsGBPanel.setVisible(false);
              pack();
        }              
    }
      
    private JPanel createAppinfoPanel()
    {
        return m_AppInfos.createAccountsPanel();
    }
    
    /**
     * Collects accounts from three sources in order: the current user's own keys, the default keys
     * from settings, and a numbered list of extra accounts in settings. Each successful info
     * request appends one PracticeInfoXML to m_appsToShow. A failed request shows its HTTP code
     * and moves on to the next source.
     */
    protected void onGetAppInfo()
    {
       String DDX_HOSTNAME_response;

       // Without a host the method returns before m_appsToShow is created, so the field stays null
       // and no account reaches the table.
       DDX_HOSTNAME_response = RxSettings.getGS(950, "");
       if (DDX_HOSTNAME_response.isEmpty()){
           JOptionPane.showMessageDialog(this, "DDX hostname not defined", "DDX Error", JOptionPane.ERROR_MESSAGE);
           return;
       }
           
       m_appsToShow= new ArrayList<PracticeInfoXML>();
       
       // All three sources download into this same file. parseAppInfoXMLFile deletes it after each
       // parse, so each response is read before the next one overwrites it.
       String appInfoFileName = DDXTools.createCasePath("RegRemoteApp.xml");
       int  HTTP_Myfilegetresp = 0;
       String defAppPubKey ="";
       String appPrvKey = "";
       
       String sAcquireKey = RxSettings.getGS(953, ""); 
       int sAcquireID = RxSettings.getGN(954, 0);  
       // Account of the current user
       CPerson taltaLorUsr = m_App.getCurrentUser().getCPerson();
       defAppPubKey = taltaLorUsr.getDDXPublicKey();
       // The user's own keys are only tried when the public key is present and longer than 20
       // characters. Shorter values skip straight to the settings-based accounts.
       if (defAppPubKey!=null) {
           if (defAppPubKey.length()>20) {
               appPrvKey = taltaLorUsr.getDDXPrivateKey();
               IDDXServices ddxServices = new DDXServices(DDX_HOSTNAME_response, defAppPubKey, appPrvKey,sAcquireKey,sAcquireID);
               HTTP_Myfilegetresp = ddxServices.appGetInfo(defAppPubKey, appInfoFileName);
               if (HTTP_Myfilegetresp != 200){
                   System.out.println("FAILED");
                   try {
                       JOptionPane.showMessageDialog(null,"HTTP response code: " + HTTP_Myfilegetresp + "\r\n");
                   } catch (Exception e1) {
                       e1.printStackTrace();
                   }
               } else  {// success from DDX
                   // The registered name combines a settings value with the user's first name
                   // field. A setting of "Main" and a user "user1" gives "Main(user1)".
                   String plmcaName = RxSettings.getGS(955, "") + "(" + taltaLorUsr.getName(0) + ")";
                   parseAppInfoXMLFile(appInfoFileName, plmcaName, defAppPubKey, appPrvKey);
               }
           }   
       }    
       
       // Default from Romexis settings
       String defPracPubKey=RxSettings.getGS(951, "");
       String defPracPrvKey=RxSettings.getGS(952, "");
       
       // The default account is skipped when its public key setting is empty. The private key is
       // not checked.
       if (defPracPubKey.isEmpty()==false) {
           IDDXServices ddxServices = new DDXServices(DDX_HOSTNAME_response, defPracPubKey, defPracPrvKey,sAcquireKey,sAcquireID);
           HTTP_Myfilegetresp = ddxServices.appGetInfo(defPracPubKey, appInfoFileName);
           if (HTTP_Myfilegetresp != 200) {
               System.out.println("FAILED");
               try {
                   JOptionPane.showMessageDialog(null,"HTTP response code: " + HTTP_Myfilegetresp + "\r\n");
               } catch (Exception e1) {
                   e1.printStackTrace();
               }
           } else {
               parseAppInfoXMLFile(appInfoFileName, RxSettings.getGS(955, ""),defPracPubKey,defPracPrvKey);
           } 
       }   
     
       // Additional accounts
       String CurrRegUsername = null;
       String CurrAppKeyP = null;
       String CurrAppKeyS = null;
      
       int lastIndex= RxSettings.getGN(956, 0);
       int idof1stLabName=959;
       int iDelta=0;
       
       // Setting 956 gives the count of extra accounts, and each one uses a block of four setting
       // IDs, of which the first three are read. For arrayIndex 1 the IDs are 960, 961 and 962.
       // For arrayIndex 2 they are 959+3+2 = 964, 965 and 966, so 963 is skipped. A count of 0
       // skips the loop.
       for (int arrayIndex=1;arrayIndex<=lastIndex;arrayIndex++){
           // each account has its registered name, public key and private key in consecutive settings
           iDelta=(idof1stLabName+(arrayIndex-1)*3+arrayIndex);
           CurrRegUsername = RxSettings.getGS(iDelta, "");  
           iDelta=iDelta+1;
           CurrAppKeyP = RxSettings.getGS(iDelta, "");  
           iDelta=iDelta+1;
           CurrAppKeyS = RxSettings.getGS(iDelta, "");
           IDDXServices ddxServices = new DDXServices(DDX_HOSTNAME_response, CurrAppKeyP, CurrAppKeyS,sAcquireKey,sAcquireID); 
           HTTP_Myfilegetresp = ddxServices.appGetInfo(CurrAppKeyP, appInfoFileName);
           if (HTTP_Myfilegetresp != 200) {
               System.out.println("FAILED");
               try {
                   JOptionPane.showMessageDialog(null,"HTTP response code: " + HTTP_Myfilegetresp + "\r\n");
               } catch (Exception e1) {
                   e1.printStackTrace();
               }
           } else {
             parseAppInfoXMLFile(appInfoFileName, CurrRegUsername, CurrAppKeyP,CurrAppKeyS);
           }
       }
          
       
       // The table is only updated when at least one account was read. Otherwise it keeps whatever
       // it showed before.
       if (m_appsToShow.isEmpty()==false) { 
           m_AppInfos.setAccounts(m_appsToShow);
       }
      
    }
    
   /**
    * Reads one account info response with Simple XML, attaches the registered name and both keys
    * that fetched it, and adds it to m_appsToShow. It returns false on any read error. The
    * temporary file is deleted on both paths.
    */
   private boolean parseAppInfoXMLFile(String sFileName, String regName, String appPubKey, String appPrvKey){   
 
        boolean bresp=true;
        File fXmlFile = null;
        Serializer serializer = new Persister();
        PracticeInfoXML remoteAppInfo;
      
        try {   
             fXmlFile = new File(sFileName);                               
             remoteAppInfo = serializer.read(PracticeInfoXML.class, fXmlFile);    
             remoteAppInfo.setRegName(regName);                    
             remoteAppInfo.setPubKey(appPubKey);
             remoteAppInfo.setPrvKey(appPrvKey);
             
             // The file is removed right after parsing, because the next account request reuses
             // the same name.
             if (fXmlFile.delete()==false){
                 System.out.println("Failed to delete file: " + sFileName);
             }
               
             if (remoteAppInfo!=null){
                  m_appsToShow.add(remoteAppInfo);
             }
        } catch (Exception e) {
              e.printStackTrace();
              // fXmlFile is only null if the File constructor itself failed, so deletion is tried
              // whenever a path was built.
              if (fXmlFile!=null && fXmlFile.delete()==false){
                  System.out.println("Failed to delete file: " + sFileName);
              }
              bresp=false;
        }
     
    return bresp;
   }
    
   
   // Parse a page of bulk cases into m_casesToShow
   private boolean parseCasesBulkXMLFile(String sFileName){   
       // Reads one page of cases from the response file and appends every case it holds to
       // m_casesToShow. Cases from earlier pages are kept.
       boolean bresp=true;
       File fXmlFile = null;
       Serializer serializer = new Persister();
       CaseListXMLBulk remoteCasesBulk=null;
   
       // Guards against use outside onCasesGetBulk, the only place that creates the list before
       // parsing.
       if (m_casesToShow==null){
           System.out.println("ERROR: m_casesToShow=null !");
           return false;
       }
       
       try {
             fXmlFile = new File(sFileName);
             // On success the page file is left in place. The next page request writes to the same
             // path.
             remoteCasesBulk = serializer.read(CaseListXMLBulk.class, fXmlFile);
    
             if (remoteCasesBulk!=null){ 
                  for (CaseXMLBulk nextCase : remoteCasesBulk.getCaseList()) 
                  {
                       System.out.println("Case: " + nextCase.getId()); 
                       m_casesToShow.add(nextCase);
                  }
             }
      } catch (Exception e) {
            e.printStackTrace();
            if (fXmlFile!=null && fXmlFile.delete()==false){
                   System.out.println("Failed to delete file: " + sFileName);
            }
            bresp=false;
      }
      
      return bresp;    
   }
    
   /**
    * Loads the full case description into m_CaseImport. On success the XML stays on disk for
    * onImportCase. On failure it is deleted and m_CaseImport keeps its previous value, because the
    * assignment is never reached.
    */
   private boolean parseCaseXMLImport(String sFileName){
    boolean bresp=true;
    File fXmlFile = null;
    Serializer serializer = new Persister();

      try
      {
           fXmlFile = new File(sFileName);
           m_CaseImport = serializer.read(CaseXMLImport.class, fXmlFile);
      } catch (Exception e) {
           e.printStackTrace();
         
           if (fXmlFile!=null && fXmlFile.delete()==false){
                   System.out.println("Failed to delete file: " + sFileName);
           }
           bresp=false;
      }
      
    return bresp;    
   } 

   /**
    * Closing during a download needs a Yes answer. It then asks the current file task and the file
    * loop to stop, and waits two seconds before disposing so the threads can notice the requests.
    */
   @Override
   protected void onCancel()  {
       if (m_bDownloadThreadRunning){   
           if (JOptionPane.showConfirmDialog(this, ResImg.Q_CANCEL_DDXSEND, "", JOptionPane.YES_NO_OPTION)!= JOptionPane.YES_OPTION) {
               return;
           }
           if (m_taskProg!=null)
               m_taskProg.setCancelRequest(true);
           m_bStopDownloading=true;
           try {
               Thread.sleep(2000);       // wait 2 seconds
           } catch (InterruptedException e) {
           }
       }
       dispose();
   }   
    
   /**
    * During a download the OK button reads Hide and only hides the dialog, which keeps the
    * download running. Otherwise it imports the selected case and closes only on success.
    */
   @Override
   protected void onOK() 
   {
       if (m_bDownloadThreadRunning) {
           System.out.println("Downloding is still running. Hide import dialog");      
           this.setVisible(false);
           return;
       }
           
       if (m_caseIDSelected.isEmpty()){
           System.out.println("No import case selected!");
           return;
       }
     
       // A failed import keeps the dialog open. onImportCase has already disabled OK in most
       // failure paths.
       if (onImportCase() == false)
           return;
     
       this.validate();
       dispose();
    }

	@Override
	protected int getHelpCode() 
	{
		return 0;
	}

	/**
	 * Event 401 comes from the accounts table. It copies the selected account's ID, role, names
	 * and row, then reloads the case list. Event 402 comes from the cases table and only records
	 * the case ID and the lab/practice ID for later download and import.
	 */
	@Override
	public void ddxChangeActionPerformed(DDXChangeEvent e){
       
        int id = e.getId();

        if (id == 401) {
              System.out.println("(DEBUG DDXImportCaseDlg)" + "EVENT FROM AppInfos object");                
              // From AppInfos object
              m_appIDSelected = m_AppInfos.getAppID();
              m_appRole = m_AppInfos.getAppRole(); 
              m_regName = m_AppInfos.getRegName(); 
              m_LabName  = m_AppInfos.getLabName();
              m_appTableIndex = m_AppInfos.getTabIndex();
              System.out.println("(DEBUG DDXImportCaseDlg) From TABLE MODEL: Index =" + m_appTableIndex + " Role ='" + m_appRole + "' User Reg Name='" +m_regName + "'LabName='" +m_LabName + "'");               
              System.out.println("(DEBUG DDXImportCaseDlg) AppID = " + m_appIDSelected);               
              // Each account selection fetches the case list again, replacing the previous
              // account's cases.
              onCasesGetBulk();
        }
       else if (id == 402) {
          // retrieve from table model the case id itself and Pract/Lab ID(s)
          System.out.println("(DEBUG DDXImportCaseDlg) EVENT from CasesBulk object");       
          // A new case selection does not clear m_CaseImport or the downloaded files. onImportCase
          // works from the file named after this ID.
          m_caseIDSelected = m_Cases.getCaseID();
          m_labIDSelected = m_Cases.getLabid();
          System.out.println("(DEBUG DDXImportCaseDlg) FROM MODEL: Case ID=" + m_caseIDSelected + " Selected index =" +  m_Cases.getSelectedTableIndex() + "\r\n " + "Lab/Pract ID= "+m_labIDSelected + " Patient Name =" + m_Cases.getPatientName());     
                    
        }
    }
        
    /**
     * Looks up the keys of the selected account by comparing each account's parent ID with
     * m_appIDSelected. When several accounts match, the last one wins. When none match, both keys
     * stay empty, which callers treat as "no account".
     */
    private void getAppKeys(){
         
        m_pubKey="";
        m_prvKey="";
      
        for (PracticeInfoXML nextApp : m_appsToShow ) {
            if (nextApp.getParentID().contentEquals(m_appIDSelected)) { 
                m_pubKey = nextApp.getPubKey();
                m_prvKey = nextApp.getPrvKey();
            }
        }        
    }
    
    /**
     * Fetches the open cases of the selected account page by page into m_casesToShow, then shows
     * them in the cases table. A LAB account requests cases for its own ID and gets only page 1. A
     * practice account pages until a stop condition.
     */
    protected void onCasesGetBulk(){
        String DDX_HOSTNAME_response;    
        boolean checkLabIdxml = false;
     
        // The cases table receives the current account list before any request, so it is updated
        // even when the host or keys turn out to be missing.
        m_Cases.setAccountList(m_appsToShow);
  
        DDX_HOSTNAME_response = RxSettings.getGS(950, "");
        if (DDX_HOSTNAME_response.isEmpty()){
            JOptionPane.showMessageDialog(this, "DDX hostname not defined", "DDX Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
           
        int  HTTP_Myfilegetresp = 0;      
        String filePath = DDXTools.createCasePath("BulkCases.xml");
        
        getAppKeys();
        if (m_pubKey.isEmpty() == true){
            System.out.println("(onCasesGetBulk)ERROR: Empty application keys!");  
            return;
        }
           
        String sAcquireKey = RxSettings.getGS(953, ""); 
        int sAcquireID = RxSettings.getGN(954, 0);  
       
        // Check if the current selected application is LAB!
        checkLabIdxml = m_appRole.contains("LAB");
        // A LAB request needs the account ID as the lab ID. Without one, the method returns before
        // contacting the server.
        if (checkLabIdxml == true){
            if (m_appIDSelected.isEmpty()){
                System.out.println("(ERROR) onCasesGetBulk(): LAB id empty");   	
                return;
            }
        }
        
        IDDXServices ddxServices = new DDXServices(DDX_HOSTNAME_response,m_pubKey, m_prvKey,sAcquireKey,sAcquireID);
        String state="OPEN";
        String pageToRquest=null;
        int arrayIndex=1;  // pages from 1
        boolean bgetnextpage = true;
        // A fresh list for each call, so cases from a previously selected account never mix in.
        m_casesToShow = new ArrayList<CaseXMLBulk>();
        
        // The loop ends on a non-200 response, an error element, a page without any case ID, more
        // than 10 pages, or a LAB account. Example: pages 1 to 3 succeed and page 4 has no case,
        // so arrayIndex reaches 5 and the three pages are shown. If page 2 returns 500, page 1's
        // cases are still shown.
        do {
            pageToRquest = Integer.toString(arrayIndex);
         
            if (checkLabIdxml) // LAB
                HTTP_Myfilegetresp = ddxServices.getCasesGetLab(m_appIDSelected,state, pageToRquest, filePath);
            else
                HTTP_Myfilegetresp = ddxServices.getCasesGetPractice(state, pageToRquest, filePath);
           
            if (HTTP_Myfilegetresp != 200) {
                System.out.println("FAILED. HTTP response code=" + HTTP_Myfilegetresp + "Page=" + pageToRquest + "\r\n");
                // Only a failure on the first page returns early. In that case the table and
                // m_casesToShow are left as they were.
                if (arrayIndex==1) // if the first failed immediately return
                    return;
            } else {  // Success http 200
                InputSource xmlFilePath = new InputSource(filePath);
                // Both values are read from the same response file. An error element takes
                // priority over any cases the page may also contain.
                String errorMessageFromDDX = DDXTools.evaluateFirstValue("//response/error", xmlFilePath);
                String currentCase = DDXTools.evaluateFirstValue("//response/cases/case/id", xmlFilePath);
                 
                if (errorMessageFromDDX.isEmpty()==false){                  
                    System.out.println("Error: " + errorMessageFromDDX);
                    errorMessageFromDDX = DDXTools.evaluateFirstValue("//response/error_message", xmlFilePath);
                    System.out.println("Error_message: " + errorMessageFromDDX);            	                      
                    bgetnextpage = false;
                } else if (currentCase.isEmpty()){ // no <case> ID on this page
                          bgetnextpage = false;
                } else {
                    parseCasesBulkXMLFile(filePath);
                }

                // After a successful page 10, arrayIndex becomes 11 and the check below stops
                // paging, so at most 10 pages are requested.
                arrayIndex++;
                if (arrayIndex> 10) // at most 10 pages
                    bgetnextpage = false;
            } 
            
            if (checkLabIdxml) // if LAB shall NOT check next page/s
                bgetnextpage = false;            
        } while (HTTP_Myfilegetresp == 200 && bgetnextpage);
      
        // Both branches clear the table, so an empty result leaves the table empty rather than
        // showing the previous account's cases.
        if (m_casesToShow.isEmpty() == false) {           
            m_Cases.clearTable();
            System.out.println("(DEBUG) Set cases to table model");
            m_Cases.setCases(m_casesToShow);
        } else {            	
            m_Cases.clearTable();
            m_Cases.repaint();
         }
        // Reset to null so that parseCasesBulkXMLFile refuses any parse outside this method.
        m_casesToShow = null;
    }

                 
    /**
     * Downloads the selected case's XML, checks it, and starts background threads that fetch every
     * attached file into the case folder. It returns 0 once the threads start or while a download
     * is running. It returns -1 for a missing selection, keys or a bad case ID, -2 for no host,
     * the HTTP code on a failed request, the numeric DDX error code from the XML, and -3 for a
     * parse failure or a case ID mismatch.
     */
    protected int onDownloadCase(){ 
        String DDX_HOSTNAME_response;
        String sXmlErrorCode;
        String sErrorMesg;  
        int errorCode=0;
     
        if (m_bDownloadThreadRunning){
            System.out.println("(WARNING) Downloading file(s) still running!\r\n");
            return 0;
        }
     
        // m_appTableIndex stays -1 until an account row is picked through event 401.
        if (m_appTableIndex< 0 || m_appTableIndex> 999){
            System.out.println("Select a LAB/PRACTICE!");
            return -1;
        }
      
        if (m_pubKey.isEmpty() == true){
            System.out.println("(onDownloadCase)ERROR: Empty application keys");  
            return -1;
        }

        // The case ID becomes part of local file names, so an ID with a path separator, a drive
        // colon, "." or ".." is rejected before any file is touched.
        if (!isPlainFileName(m_caseIDSelected)){
            System.out.println("(onDownloadCase)ERROR: Invalid case id");
            RxLogWriter.writeLogMsg("OnDownloadCase: invalid case id '" + m_caseIDSelected + "'");
            return -1;
        }
     
        DDX_HOSTNAME_response = RxSettings.getGS(950, "");
        if (DDX_HOSTNAME_response.isEmpty()){
            JOptionPane.showMessageDialog(this, "DDX hostname not defined", "DDX Error", JOptionPane.ERROR_MESSAGE);
            return -2;
        }
       
        // An empty folder argument places the case XML directly in the import root. The attached
        // files go into a folder named after the case ID.
        m_caseFileSelectedName = DDXTools.createImportFilePath("", m_caseIDSelected + ".xml");  // this will be the parsed case...                    
        File xmlFile = new File(m_caseFileSelectedName);
        // A stale case XML from an earlier download is removed first, so the checks below only see
        // this response.
        if (xmlFile.exists()){ // remove an old case file
            if (!xmlFile.delete()){
                System.out.println("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                RxLogWriter.writeLogMsg("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
            }
        }

        String sAcquireKey = RxSettings.getGS(953, ""); 
        int sAcquireID = RxSettings.getGN(954, 0);  
       
        // Kept in a field because the download thread uses the same service object for every file
        // request.
        m_DDXServices = new DDXServices(DDX_HOSTNAME_response, m_pubKey, m_prvKey,sAcquireKey,sAcquireID);
     
        // get the XML case information, parse it, if no errors download ALL files related with the case
        String LabIDget=m_labIDSelected;
        String PracticeIDget = m_appIDSelected;
        boolean labReq = false;

        // a LAB account swaps lab and practice IDs
        labReq = m_appRole.contains("LAB");
        if (labReq){
             LabIDget = m_appIDSelected;
             PracticeIDget = m_labIDSelected;
             System.out.println("LAB role on onDownloadCase: Lab id = " + LabIDget + " practice ID=" +  PracticeIDget);
        }
        
        // Lab and practice IDs are passed in this fixed order. For a LAB account the selected
        // account ID fills the lab slot and the case's ID fills the practice slot.
        int HTTP_Myfilegetresp = m_DDXServices.getCaseGet(LabIDget, m_caseIDSelected, PracticeIDget, m_caseFileSelectedName);
        
        // Each failure path below removes the case XML, so onImportCase cannot later import a
        // response that was rejected here.
        if (HTTP_Myfilegetresp != 200) {
           System.out.println("FAILED. HTTP response code=" + HTTP_Myfilegetresp + ".\r\n");     
           RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: "+HTTP_Myfilegetresp);
           // delete the trash..
           xmlFile = new File(m_caseFileSelectedName);
           if (xmlFile.exists()){
              if (!xmlFile.delete()){
                  System.out.println("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                  RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: "+HTTP_Myfilegetresp);
              }
           }
           return HTTP_Myfilegetresp;
        } 

        // Parse the XML to case import
        InputSource xmlFilePath = new InputSource(m_caseFileSelectedName);            
        sXmlErrorCode = DDXTools.evaluateFirstValue("//response/error", xmlFilePath);          
        if (sXmlErrorCode.isEmpty() == false){
        	sErrorMesg = DDXTools.evaluateFirstValue("//response/error_message", xmlFilePath);
        	System.out.println("OnDownloadCase(): Error message = " + sErrorMesg);
        	RxLogWriter.writeLogMsg("OnDownloadCase: DDX Error message = " + sErrorMesg);
        	
            // delete the trash..
            xmlFile = new File(m_caseFileSelectedName);
            if (xmlFile.exists()){
                if (!xmlFile.delete()){
                    System.out.println("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                    RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: "+HTTP_Myfilegetresp);
                }
            }                                
            // The DDX error code text is returned as the method's result, so callers see the
            // server's own numeric code.
            return Integer.parseInt(sXmlErrorCode);                  
        }
        
        // A mismatched case ID is treated like a parse failure. The file is deleted and -3
        // returned, so files are never downloaded under a case folder the response does not
        // describe.
        if (parseCaseXMLImport(m_caseFileSelectedName)==false){
           RxLogWriter.writeLogMsg("(ERROR) onDownloadCase: Failed to parse XML file!");
           System.out.println("(ERROR) onDownloadCase: Failed to parse XML file!");
           errorCode = -3;
        } else if (m_CaseImport.getId().contentEquals(m_caseIDSelected)==false){
           System.out.println("onDownloadCase() Case id read from DDX response file is not the same as selected");
           RxLogWriter.writeLogMsg("onDownloadCase() Case id read from DDX response file is not the same as selected!");
           errorCode = -3;
        }  
   
        if (errorCode<0){
           // delete the trash..
           xmlFile = new File(m_caseFileSelectedName);
           if (xmlFile.exists()){
               if (!xmlFile.delete()){
                   System.out.println("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                   RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: "+HTTP_Myfilegetresp);
               }
           }
           return errorCode;
        }
        
        // Final copies let the anonymous thread classes read the IDs chosen above.
        final String LabIDget4t=LabIDget;
        final String PracticeIDget4t=PracticeIDget;          
              
        // An outer thread turns OK into an enabled Hide button, starts the inner file loop, and
        // polls it every five seconds. When the loop ends, it restores the Import label and hides
        // the progress widgets. OK stays enabled, so the user can then import.
        m_downloadThread = new Thread(new Runnable(){
   		
            public void run()  {
                try {
                    m_bStopDownloading=false;
                    
                    m_ButtonOK.setText(ResImg.L_HIDE);
                    m_ButtonOK.setEnabled(true);

                    validate();
        
                    // Download the case files
                    Thread myThread = new Thread(new Runnable(){   		
                        public void run(){                   
                            int retcodefile;
                            int totalnumoffiles=0;
                            int currFileID=0;
                            String description=null;
                            String sLabelSRC = null;
                            String mime_type;
                            String planmecafilelocated;
                                     
                            // The running flag is set inside the inner thread, so it only becomes
                            // true once the inner thread has started.
                            m_bDownloadThreadRunning=true;

                            List<CaseFileXMLImport> filesTodownload = m_CaseImport.getFileList();
                            totalnumoffiles = filesTodownload.size();
                            // Skip generated cad objects
                            String[] restrictedFiles = {"summary.xml", "order.3osz", "margin30.pts" };
                            // Three generated file names are skipped. Files whose names fail
                            // isPlainFileName are skipped before any path is built from them.
                            boolean isnotrestrictedFile = true;
                            if (totalnumoffiles>0){
                                System.out.println("Import number of files. 3shapes and PlanCad files skipped: " + totalnumoffiles);

                                m_progressBar.setVisible(true);
                                m_downloadInfo.setVisible(true);

                                for (CaseFileXMLImport nextItem: filesTodownload){	
                                    currFileID++;
                                    // A stop request from onCancel ends the loop before the next
                                    // file. The outer thread still runs its clean-up once the
                                    // inner thread is dead.
                                    if (m_bStopDownloading==true) return;

                                    isnotrestrictedFile = true;
                                    description=nextItem.getDescription();  
                                    sLabelSRC = nextItem.getSrc();  
                                
                                    for (String nextRestrictedName : restrictedFiles ) {
                                        if (sLabelSRC.equals(nextRestrictedName)) 
                                            isnotrestrictedFile = false;
                                    }

                                    if (!isPlainFileName(sLabelSRC)){
                                        System.out.println("onDownloadCase(): Skip file with invalid name: " + sLabelSRC);
                                        RxLogWriter.writeLogMsg("onDownloadCase(): Skip file with invalid name: " + sLabelSRC);
                                        continue;
                                    }
                                    
                                    if (isnotrestrictedFile){ // skip 3shape/cadcad objects summary.xml, order.3osz, pts file.
                                        String sinfo= String.format("Downloading File: %d/%d Name: %s", currFileID, totalnumoffiles, sLabelSRC);
                                    	m_downloadInfo.setText(sinfo);
                                        validate();

                                    	// Each file gets its own progress task. This dialog
                                    	// listens to it, so propertyChange moves the progress bar
                                    	// for this file only.
                                    	m_taskProg= new TaskProgDDX();
                                    	m_taskProg.setCancelRequest(false);
                                    	m_taskProg.execute();
                                    	addChangeListerTask(m_taskProg);

                                    	mime_type=nextItem.getMime_type();									
                                    	System.out.println("Description=" + description + " Src= " + sLabelSRC + "  Mime= " + mime_type);  
                                
                                    	// create the local name
                                    	planmecafilelocated = DDXTools.createImportFilePath(m_caseIDSelected, sLabelSRC);
                                    	// Files that already exist locally are not fetched again,
                                    	// so repeating a download only fetches what is missing.
                                    	// This continue also skips resetting the progress bar.
                                    	if (new File(planmecafilelocated).exists()){
                                    		System.out.println("Skip. Downloaded already : " + planmecafilelocated);
                                    		continue;
                                    	}

                                    	try {
                                            // A non-200 code or an exception for one file is
                                            // logged, and the loop goes on with the next file.
                                            retcodefile=m_DDXServices.getFileGet(LabIDget4t,m_caseIDSelected,PracticeIDget4t, sLabelSRC, planmecafilelocated,m_taskProg );
                                            if (retcodefile != 200){
                                    		    System.out.println("onDownloadCase(): FAILED to get file: http retcode=" + retcodefile);                               
                                                RxLogWriter.writeLogMsg("onDownloadCase(): FAILED to get file: http retcode=" + retcodefile);                               
                                            } 
                                        } catch (Exception e1) {
                                        	System.out.println("onDownloadCase():FAILED to read attached file! Try - cath error" );
                                        	e1.printStackTrace();	   
                                    	}
                                    }
                                    // The bar is reset after each file. propertyChange never
                                    // writes 100, so the bar does not show a finished file as
                                    // full.
                                    m_progressBar.setValue(0);
                                }
                            }
                        }
                    }
                );

                // Wait until thread stop
                myThread.start();     
                // Polls every five seconds, so the UI can be restored up to five seconds after the
                // last file finishes.
                while(true && myThread.isAlive()){
                    try {
                        Thread.sleep(5000);       // wait 5 seconds
                    } catch (InterruptedException e) {
        	
                    }
                }

                m_bDownloadThreadRunning=false;
                m_ButtonOK.setText(ResImg.L_IMPORT);
                m_progressBar.setVisible(false);
                m_downloadInfo.setVisible(false);
                } catch (Exception e) {
                        e.printStackTrace();
                }
            }
        });
       
        m_downloadThread.start();
        return 0;
        
    }
    
    /**
     * Imports a downloaded case. It reads the case XML again, ensures the patient exists,
     * refreshes the patient list, and then hands each attached file to an import service chosen by
     * a marker in its local path. On success it deletes the case XML and returns true. On failure
     * it returns false, usually with OK disabled.
     */
    private boolean onImportCase(){
        String sXmlErrorCode;
        String sErrorMesg;
        
        if (m_bDownloadThreadRunning){
          System.out.println("(WARNING) Downloading file(s) still running!\r\n");
          return false;
        }

        if (!isPlainFileName(m_caseIDSelected)){
          System.out.println("Invalid case id. Cannot import case!");
          m_ButtonOK.setEnabled(false);
          return false;
        }

        // Must produce the same path onDownloadCase wrote to, because the file is found only by
        // this name and the case ID.
        m_caseFileSelectedName = DDXTools.createImportFilePath("", m_caseIDSelected + ".xml");  // this will be the parsed case
        if (m_caseFileSelectedName==null){
                System.out.println("File name null. Cannot import case!");
                m_ButtonOK.setEnabled(false);
                return false;
        }
                                  
        // An error element in the stored response means the download did not yield a usable case.
        // The file is deleted so that a second Import fails at the parse step below.
        InputSource xmlFilePath = new InputSource(m_caseFileSelectedName);            
        sXmlErrorCode = DDXTools.evaluateFirstValue("//response/error", xmlFilePath);          
        if (sXmlErrorCode.isEmpty() == false){
                sErrorMesg = DDXTools.evaluateFirstValue("//response/error_message", xmlFilePath);
                System.out.println("Error message: " + sErrorMesg);               
                RxLogWriter.writeLogMsg("onImportCase: DDX Error message: "+sErrorMesg);
                // delete the trash..
                File xmlFile = new File(m_caseFileSelectedName);
                if (xmlFile.exists()){
                    if (!xmlFile.delete()){
                        System.out.println("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                        RxLogWriter.writeLogMsg("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                    }
                }                                
                return false;                  
        }            
        
        // A failed parse stops the import, so a case from an earlier parse is never used.
        if (parseCaseXMLImport(m_caseFileSelectedName)==false){
              m_ButtonOK.setEnabled(false);
              return false;
        }
        
        // INSERT PATIENT TO ROMEXIS
        PatientXML patientInfoInXML = m_CaseImport.getPatient();
        System.out.println(patientInfoInXML.getExternal_id()+ "  " + patientInfoInXML.getFirst_name() + " " + patientInfoInXML.getLast_name());
        System.out.println("Import patient to Romexis if not existing");
        
        // No file is imported unless a patient has been found or created, because the CAD/CAM
        // import needs m_cpatientSelected.
        boolean ddxInsertPatient = ddxInsertPatient();
        if (ddxInsertPatient==false){
             m_ButtonOK.setEnabled(false);   
             return false;
        }
           
        // Refreshes the patient list so a newly inserted patient shows up. A missing patient
        // module is tolerated.
        IPatientModule patientMod =  (IPatientModule) m_App.getServiceProvider(IPatientModule.class);  // update patient list...
        if (patientMod!=null)
              patientMod.refreshPatientList();

        I3DImagingServices import3DServ = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
        CUser currUser = m_App.getCurrentUser();
        
        // The file list comes from the case XML, not from the folder, so files skipped or failed
        // during download are still listed here.
        List<CaseFileXMLImport> filesForImport = m_CaseImport.getFileList();      
        // Import the case files by their name prefix
        String planmecafilelocated;
        for (CaseFileXMLImport nextItem: filesForImport){		
            String sSRCfileLabel = nextItem.getSrc();
            if (!isPlainFileName(sSRCfileLabel)){
                System.out.println("onImportCase(): Skip file with invalid name: " + sSRCfileLabel);
                continue;
            }
            planmecafilelocated = DDXTools.createImportFilePath(m_caseIDSelected,sSRCfileLabel);
                
            // The markers are searched in the whole local path from createImportFilePath, checked
            // in this order: "CADCAM_" before "3D_", then "2D_". A path matching none of them is
            // only logged.
            if (planmecafilelocated.contains("CADCAM_")){  // CAD/CAM files
                System.out.println("Import Taltalor CAD/CAM file");
                import3DServ.importCadCamDlg(currUser, m_cpatientSelected, m_frame, planmecafilelocated );
            } else if (planmecafilelocated.contains("3D_")){ // 3D volume DICOM files
                System.out.println("Import Taltalor 3D volume (dcm). NOT IMPLEMENTED YET!");
                // Only paths ending in DCM, STL, PRO or DICOM, in any letter case, are passed on.
                // Other "3D_" files are only logged, and "2D_" files are never imported.
                if ( (planmecafilelocated.toUpperCase().endsWith("DCM")) || (planmecafilelocated.toUpperCase().endsWith("STL")) || (planmecafilelocated.toUpperCase().endsWith("PRO")) || (planmecafilelocated.toUpperCase().endsWith("DICOM")) )
                    import3DServ.import3DService(planmecafilelocated);
            } else if (planmecafilelocated.contains("2D_")){ // 2D images 
             	System.out.println("Import Taltalor 2D image.NOT IMPLEMENTED YET!");
            } else
                System.out.println("onImportCase(): case file name prefix not detected on :" + planmecafilelocated + ". \nCannot start any import module!");        
        } // for end
      
        // OK is disabled after an import, so the same case cannot be imported twice without a new
        // download and selection.
        m_ButtonOK.setEnabled(false);
        File xmlFile = new File(m_caseFileSelectedName);
        if (xmlFile.exists()){
            if (!xmlFile.delete()){
                System.out.println("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");  
                RxLogWriter.writeLogMsg("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");                
            }
        }
   
		// ddxInsertPatient was true to get this far, so the method returns true here.
		return ddxInsertPatient;
    }
    
   /**
    * Finds or creates the patient described in the case XML and stores it in m_cpatientSelected.
    * The lookup uses the trimmed external ID. No match inserts a new patient. One match with the
    * same last name, first name and date of birth is reused silently. One differing match asks the
    * user. More than one match, a failed lookup or a failed insert returns false.
    */
   private boolean ddxInsertPatient(){
       PatientXML cPatientInfoInXML = m_CaseImport.getPatient();
       Person cPerson = new Person();

       cPerson.setExternalID(cPatientInfoInXML.getExternal_id());

       cPerson.setLastName(cPatientInfoInXML.getLast_name());
       cPerson.setFirstName(cPatientInfoInXML.getFirst_name());
       
       // The date of birth is stored as an integer. Text that does not parse is ignored, leaving
       // the Person's default date, which then takes part in the match below.
       String DOBget = cPatientInfoInXML.getDob();
       if (DOBget.isEmpty()==false){
           try {
               cPerson.setDateOfBirth(Integer.parseInt(DOBget));
           } catch (Exception e){
           }
       }

       String PatGender = cPatientInfoInXML.getGender();
       if (PatGender.isEmpty()==false)
           cPerson.setGender(PatGender);

       // Provisional patient built from the case data. It is replaced below when an existing
       // patient is reused or the insert returns the stored patient.
       m_cpatientSelected = new CPatient(cPerson, null);

        // The trimmed ID is used for lookup and messages, while the Person built above keeps the
        // untrimmed value.
        String externalId = cPerson.getExternalID().trim();
        Person person2  = null;
        ArrayList<CPatient> patientList = null;

        try {
           person2 = new Person();
           person2.setExternalID(externalId);
           // Only the external ID is set on the search template, so the lookup matches on that ID
           // alone.
           patientList = m_ResourceProxy.selectCPatient(person2, true, null);
        } catch (Throwable t) {
             String errorMsg = "ddxInsertPatient(): error while trying to find person with external ID";
             RxLogWriter.writeLogMsg(errorMsg, t);
             return false;
        }

        if (patientList != null) {
           if (patientList.size() > 1) {
                 // more than one result for an exact search, so something is wrong
               String errorMsg = "ddxInsertPatient(): More than one patient found with (external) ID " + externalId;
               RxLogWriter.writeLogMsg(errorMsg, false);
               return false;
           } else {
               // An exact match of both names and the date of birth reuses the database patient.
               // Any difference is shown to the user with both records.
               if (patientList.size() == 1) {
                    person2 = patientList.get(0).getPerson();
                 
                    if (person2.getLastName().equals(cPerson.getLastName()) &&
                        person2.getFirstName().equals(cPerson.getFirstName()) &&
                        person2.getDateOfBirth() == cPerson.getDateOfBirth())
                    {
                         System.out.println("Patient already exists");
                         // Makes the existing patient active and selects it for the import.
                         m_cpatientSelected = patientList.get(0);
                         m_App.setActivePatient(patientList.get(0));
                         return true;
                    } else {
                         String conflictMsg = "Patient ID conflict: "+externalId+ " " + cPerson.getLastName() + " " + cPerson.getFirstName()+
                         " DOB: " + cPerson.getDateOfBirth() + 
                         "\nExisting patient: " + person2.getLastName() + " " + person2.getFirstName() + " DOB: " + person2.getDateOfBirth();
                         RxLogWriter.writeLogMsg("ddxInsertPatient/insertPatient:" + conflictMsg,false);
                         System.out.println(conflictMsg);
                         // Yes makes the existing database record the import target even though
                         // its names or date differ. No cancels the import.
                         int answer = JOptionPane.showConfirmDialog(m_frame, conflictMsg, "Do you want to use database patient?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                         if (answer == JOptionPane.YES_OPTION) {
                              m_cpatientSelected = patientList.get(0);
                              m_App.setActivePatient(patientList.get(0));                                             
                              return true;
                         }
                         else{
                              return false;                                             
                         }
                    }                  
               }
           }
        }

        try  {
              cPerson.setLanguageID(RxSettings.getGS(60, " "));   // 60 is the key for default language
              // The inserted patient returned by the server replaces the provisional object, so
              // later imports use the stored record.
              m_cpatientSelected = m_ResourceProxy.insertCPatient(m_cpatientSelected);
        } catch (Throwable t) {
              RxLogWriter.writeLogMsg("ddxInsertPatient/insertCPatient failed, personID: " + externalId, t);
              System.out.println("ddxInsertPatient/insertCPatient failed, personID: " + externalId);
              return false;
        }
     
        return true;
   }
   
 
   // A name given by DDX must denote a single entry inside its folder
   private static boolean isPlainFileName(String name) {
       // Examples: "scan.stl" passes, while "../x", "a/b", "a\b", "C:x", "." and ".." fail. A null
       // name fails, so a missing value is treated like an unsafe one.
       return name != null && !name.equals(".") && !name.equals("..")
               && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0;
   }

   /**
    * Subscribes this dialog to a task's progress events. A null task is only reported on the
    * console.
    */
   public void addChangeListerTask(TaskProgDDX x) {
    	if (x!=null)
    		x.addPropertyChangeListener(this);
    	else
    		System.out.println("(ERROR) addChangeListerTask - could not add taks");
   }
	    
   /**
    * Handles "progress" events from the per-file tasks. Values below 100 move the bar. At 100 the
    * dialog unsubscribes from that finished task instead of updating the bar.
    */
   public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            TaskProgDDX  ttemp = (TaskProgDDX)evt.getSource();	

            if (progress==100){
                // task finished
                ttemp.removePropertyChangeListener(this);
            } else{
                m_progressBar.setValue(progress);
            }   
        }
    }
       
   /**
    * Standalone check that reads a bulk-cases test file from a fixed local folder and prints each
    * case ID, without opening the dialog or contacting the server.
    */
   public static void main(String[] args) {
	                    
       String xmlFolder="C:\\ProgramData\\Planmeca\\Romexis\\DDXCases\\";
       String casesFile = xmlFolder +"BulkCasesTEST.xml";
       File fXmlFile = null;
       Serializer serializer = new Persister();
       
       try {
            fXmlFile = new File(casesFile);
            CaseListXMLBulk remoteCasesBulk  = serializer.read(CaseListXMLBulk.class, fXmlFile);
                        
            for (CaseXMLBulk nextCase : remoteCasesBulk.getCaseList()) 
            {
                System.out.println("Case: " + nextCase.getId()); 
            }         	
       } catch (Exception e) {
            e.printStackTrace();
       }
    }	       
}
