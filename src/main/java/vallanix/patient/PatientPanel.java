/*
 * Builds the patient selection screen in one of two layouts: a tabbed pane of detail panels, or,
 * when the KEY_B_NEWLOOK property is set, a FadeBoxPanel of tiles. The tiles are search/recent
 * patients, DICOM worklist, DICOM query/retrieve, find-by-image, cloud cases, or a standalone
 * layout of patient tiles. The constructor reads the cloud setting and calls createUI. createUI
 * builds PatientSelectionPanel, WorklistPanel, DicomQRPanel, FindByImagePanel and optionally
 * CloudManagementTabPanel, then either adds them as tabs or passes them to addFadeBoxPanel. Each
 * tile copies its own search fields into the matching detail panel's fields, runs that panel's
 * query, and lists the results in a PatientListScrollPane whose click events carry a person ID,
 * which the tile's action maps back to a patient or table row. The shared m_PatientList is
 * replaced by refreshPatientList on a worker thread, guarded by the volatile m_RefreshRunning
 * flag; setPatient appends to it and setUser clears it on logout.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.PatientListElement;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModelCloud;
import belsatec.uikit.UITools;

import vallanix.module.FilesModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;

import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;

import obrera.tools.TimeTools;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.UserEvent;

/**
 * Apart from its component tree, the panel owns the shared patient list, the refresh flag, the
 * result lists of each tile and references to the detail panels whose fields the tiles write
 * before calling their query methods.
 */
public final class PatientPanel extends RxPanel
{
  
  
  /**
   * Set once in the constructor before createUI runs, and never changed afterwards. When false,
   * m_CloudManagement is never constructed and stays null, and no cloud tab or tile exists.
   */
  private boolean m_CloudEnabled = false;
  
  
  /**
   * In the new look this is the recent-patients list of the search tile, taken from m_TablePanel
   * in addFadeBoxPanel. Nothing in this class assigns it in the tabbed look, where setPatient
   * therefore skips the list update.
   */
  public PatientListScrollPane m_PatientListScrollPane;
  /**
   * Besides being the "all patients" tab, its m_PatientOpening flag is polled by setPatient, and
   * refreshPatientList writes its m_PatientList and table data.
   */
  public PatientSelectionPanel m_PatientSelectionPanel; 
  private WorklistPanel m_WorklistPanel;
  private DicomQRPanel m_DicomQRPanel;
  private FindByImagePanel m_FindByImagePanel;
  private CloudManagementTabPanel m_CloudManagement;
  /**
   * Created in both looks but only shown in the tabbed look; in the new look no tab is ever added,
   * so its selected index stays -1.
   */
  private JTabbedPane m_tabPane;
    
 
  
  private IResourceProxy m_ResourceProxy;
  private IImagingProxy m_ImagingProxy;
  private IDicomProxy m_DicomProxy;
  private IPatientChangedListenerRegister m_PCLRegister; 
  private IRxApplication m_App;
  
  /**
   * Last patient passed to setPatient, or null. getSelectedPatientListElement looks it up, and the
   * inactivate popup compares against it to close the open patient first.
   */
  private CPatient m_CPatient;
  /**
   * Exists only in the standalone tile layout; setPatient enables it while a patient is set and
   * disables it otherwise.
   */
  private PseudoButtonPanel m_GoToSmileDesign;
  
  
  public PatientPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy p, IDicomProxy dicomProxy, IFiles files, IPatientChangedListenerRegister pcReg)
  {
    super(BoxLayout.Y_AXIS, null);
    m_App = app;
    m_ResourceProxy = resourceProxy;
    m_ImagingProxy = p;
    m_DicomProxy = dicomProxy;
    m_PCLRegister = pcReg;
    // cloud features depend on a local setting
    m_App.getLocalSettings();
    // Only the value 1 enables the cloud features. The default passed here is 1, so they are on
    // unless the stored value is something else. The getLocalSettings() result on the line above
    // is discarded; the read is done through the static CLocalSettings accessor.
    if(CLocalSettings.getIntVal(407, 1)==1)
    {
      m_CloudEnabled=true;
    }
  
    
  
    // Must run after the proxies and m_CloudEnabled are assigned, because the detail panels are
    // constructed with the proxies and the cloud tab or tile is created only when m_CloudEnabled
    // is true.
    createUI(files);
  }
  
  /**
   * Get help topic code for this component
   * @return Help topic code for this component
   */
  public int getHelpCode()
  {
    // The result is picked by the selected tab's title: 110 all patients, 120 worklist, 130
    // query/retrieve, 140 find-by-image. 100 is returned when no tab is selected (index -1, as
    // always in the new look) or the title matches none of these, for example the cloud tab.
    int ret = 100;
    int tabIndex = m_tabPane.getSelectedIndex();
    if(tabIndex >= 0)
    {
      String title = m_tabPane.getTitleAt(tabIndex);
      if(title.equals(ResResource.L_ALL_PATIENTS))
        ret = 110;
      else if(title.equals(ResResource.L_DICOM_WORKLIST))
        ret = 120;
      else if(title.equals(ResResource.L_DICOM_QR))
        ret = 130;
      else if(title.equals(ResResource.L_FIND_BY_IMAGE))
        ret = 140;
    }
    return ret;
  }

  /**
   * Records the patient, puts it into the recent list and the shared list, and toggles the
   * standalone button. A null patient clears m_CPatient, leaves both lists unchanged and disables
   * the button.
   */
  public void setPatient(final CPatient cPatient) 
  {
    m_CPatient = cPatient;
    
    if(m_PatientListScrollPane!=null&&cPatient!=null)
    {
      // While PatientSelectionPanel is still opening a patient, the insertion is deferred. A
      // throwaway thread waits for the flag to drop and then adds the patient from that thread, so
      // the caller is not blocked.
      if( m_PatientSelectionPanel.m_PatientOpening )
      {
        new Thread( new Runnable() 
        {
          public void run()
          {
            // Polls every 100 ms; an interrupt is swallowed and the loop simply continues until
            // m_PatientOpening is false.
            do
            {
              try
              {
                Thread.sleep( 100 );
              } 
              catch( InterruptedException e )
              {
              }
            }
            while( m_PatientSelectionPanel.m_PatientOpening );
            
            addPatientToLists( cPatient );
            
          }
        } ).start();
      }
      else
      {
        addPatientToLists( cPatient );
      }
      
    }
    
    if( m_GoToSmileDesign != null )
    {
      if(cPatient != null )
        m_GoToSmileDesign.setEnabled(true);
      else
        m_GoToSmileDesign.setEnabled(false);
    }
    
  }


  private void addPatientToLists( final CPatient cPatient )
  {
    // The scroll pane update is queued on the event dispatch thread. If addPatient throws, it is
    // retried with a 500 ms sleep on that same thread: failures 1 to 9 continue and the tenth
    // breaks, so there are at most ten attempts, about 5 s in total.
    SwingUtilities.invokeLater( new Runnable(){
      public void run()
      {
        int count = 0;
        while(true)
        {
          try
          {
            m_PatientListScrollPane.addPatient(cPatient); 
            break;
          }
          catch( Exception e )
          {
            try {Thread.sleep( 500 );} catch( Exception e1) {}
            count++;
            if(count<10)
              continue;
            else
              break;
          }
        }
        
      }
    } );
   
    
    // This part runs on the caller's thread, which may be the polling thread from setPatient, and
    // not inside the queued task. A patient whose person ID is already in the shared list is not
    // added twice. A null list is left null.
    if(m_PatientList!=null)
    {
      boolean exists = false;
      for( CPatient p : m_PatientList )
      {
        if( p.getPersonID() == cPatient.getPersonID() )
        {
          exists = true;
          break;
        }
      }
      if( !exists )
      {
        m_PatientList.add(cPatient);
      }
    }
    
  }


  /**
   * Pushes the user to the three detail panels. The new look then refreshes or clears the patient
   * lists; the tabbed look instead enables tabs by permission.
   */
  public void setUser(CUser cUser)
  {
    // Read before the panel is given the new user, so a switch from one user to another can be
    // told apart from a first login (old user null).
    CUser oldUser = m_PatientSelectionPanel.getUser();
    m_PatientSelectionPanel.setUser(cUser);
    m_DicomQRPanel.setUser(cUser);
    m_FindByImagePanel.setUser(cUser);
    
    if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      if(cUser!=null)
      {
        // Switching users while the panel is on screen refreshes at once; refreshPatientList
        // starts its own worker. A first login, or a panel that is not showing, takes the deferred
        // path below.
        if(oldUser!=null && isShowing())
        {
          refreshPatientList(m_PatientListScrollPane);
        }
        else
        {
          new Thread( new Runnable()
          {
            @Override
            public void run()
            {
              System.out.println("PatientPanel:setUser:refresh due to user set:" + isShowing());
              // The wait loop runs only when a refresh is running or the panel is hidden. It polls
              // every 100 ms until both are false, so a panel that never becomes visible keeps
              // this thread waiting. The refresh itself is then posted to the event dispatch
              // thread.
              if(m_RefreshRunning==true||!isShowing())
              {
                do
                {
                  try
                  {
                    Thread.sleep( 100 );
                  }
                  catch( InterruptedException e )
                  {

                  }
                }
                while( m_RefreshRunning==true || isShowing()!=true);
              }
              
              SwingUtilities.invokeLater( new Runnable()
              {
                
                @Override
                public void run()
                {
                  refreshPatientList(m_PatientListScrollPane);
                }
              } );
              
            }
          } ).start();
          
        }
        
      }
      else
      {
        // On logout the shared list is emptied, or created empty, so that a later
        // addPatientToLists has a list to add to. The visible recent list is cleared too.
        if(m_PatientList!=null)
        {
          m_PatientList.clear();      
        }
        else
        {
          m_PatientList= new ArrayList<CPatient>();
        }
        if(m_PatientListScrollPane!=null)
          m_PatientListScrollPane.clearPatientList();
      }
      
      // The permission handling below applies only to the tabbed look.
      return;
    }
    
    // A null user in the tabbed look leaves every tab and button as it was.
    if(cUser != null)
    {
      // Enable or disable according to permissions
      if(m_AddPatient!=null)
      {
        if(cUser.hasPermission(CUser.PERM_ALL)||cUser.hasPermission(CUser.PERM_ADD_PATIENTS))
        {
          m_AddPatient.setEnabled(true);
        }
        else
        {
          m_AddPatient.setEnabled(false);
        }
      }

      // The worklist and query/retrieve tabs exist only when full DICOM is licensed, so their
      // enabling is guarded by the same flag used when they were added in createUI.
      if(m_FullDICOM)
      {
        if(cUser.hasPermission(CUser.PERM_ALL) || cUser.hasPermission(CUser.PERM_VIEW_WORKLIST))
        {
          m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), true);
        }
        else
        {
          m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), false);
        }
      }
      
      if(m_FullDICOM)
      {
        if(cUser.hasPermission(CUser.PERM_ALL) || cUser.hasPermission(CUser.PERM_VIEW_QR))
        {
          m_tabPane.setEnabledAt(m_tabPane.indexOfComponent( m_DicomQRPanel), true);
        }
        else
        {
          m_tabPane.setEnabledAt(m_tabPane.indexOfComponent( m_DicomQRPanel), false);
        }
      }
      
      // Any one of the three permissions enables the find-by-image tab.
      if(cUser.hasPermission(CUser.PERM_ALL) || cUser.hasPermission(CUser.PERM_VIEW_ALL_PATIENTS) || cUser.hasPermission(CUser.PERM_VIEW_FIND_BY_IMAGE))
      {
        m_tabPane.setEnabledAt(m_tabPane.indexOfComponent( m_FindByImagePanel), true);
      }
      else
      {
        m_tabPane.setEnabledAt(m_tabPane.indexOfComponent( m_FindByImagePanel), false);
      }
      
      // With cloud enabled, each user change returns the selection to the first tab, which also
      // moves it off the cloud tab (added last).
      if(m_CloudEnabled)
      {
        m_tabPane.setSelectedIndex( 0 );
        
      }
    }
  }
  
 
  /**
   * Returns the class of the selected tab's component, so a tab must be selected when this is
   * called.
   */
  protected Class getSelectedTabCLass()
  {
    return m_tabPane.getSelectedComponent().getClass();
  }


  private void createUI(IFiles files)
  {   
    
    // Created first because DicomQRPanel takes it as a constructor argument and because the new
    // look's search tile hands its list to it.
    m_PatientSelectionPanel = new PatientSelectionPanel(m_App, m_ResourceProxy, m_ImagingProxy, files);
    JPanel contentPanel = m_PatientSelectionPanel;
    
    JPanel viewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    contentPanel.setAlignmentX(LEFT_ALIGNMENT);
    
    m_tabPane = new JTabbedPane(); 
    
    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      m_tabPane.add(contentPanel, ResResource.L_ALL_PATIENTS); 
    }
    
    m_WorklistPanel = new WorklistPanel(m_App, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, files);
    // The licence check result is stored here and drives every later DICOM branch: the tabs below,
    // the tab enabling in setUser, and the tile layout in addFadeBoxPanel.
    m_FullDICOM = m_App.isModuleOrFeatureLicensed(8);
    
    if(m_FullDICOM)
    {
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
      {
        m_tabPane.add(m_WorklistPanel, ResResource.L_DICOM_WORKLIST); 
      }
      else
      {
        // In the new look the worklist panel is never a tab, and it is initialised here with
        // init(false) instead.
        m_WorklistPanel.init(false);
      }
       
    }
    
    m_DicomQRPanel = new DicomQRPanel(m_App, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_PCLRegister, m_PatientSelectionPanel);
    if(m_FullDICOM&& !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
      m_tabPane.add(m_DicomQRPanel, ResResource.L_DICOM_QR);
    else if(m_FullDICOM)
      m_DicomQRPanel.setVisible(true); // new look: no tab shows the panel, so its node is looked up here
    
    m_FindByImagePanel = new FindByImagePanel(m_App, m_ResourceProxy, m_ImagingProxy, files);
    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
      m_tabPane.add(m_FindByImagePanel, ResResource.L_FIND_BY_IMAGE);
    
    // Receives this panel as an argument. It is constructed in both looks but added as a tab only
    // in the tabbed look.
    if(m_CloudEnabled) 
    {
      m_CloudManagement = new CloudManagementTabPanel(m_App, m_ResourceProxy, m_ImagingProxy, this);
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
        m_tabPane.add(m_CloudManagement,ResResource.L_CLOUD_MANAGEMENT);
    }
    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      // In the tabbed look index 0 is always the "all patients" tab, added first above.
      m_tabPane.setEnabledAt(0, true);
    }
    
    m_tabPane.setAlignmentX(LEFT_ALIGNMENT);
   
    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      // Selecting the last tab starts the cloud connections on a worker thread. The last tab is
      // the cloud tab only when cloud is on, because that tab is added last.
      m_tabPane.addChangeListener(new ChangeListener(){

        @Override
        public void stateChanged( ChangeEvent arg0 )
        {
          final int cindex_ = m_tabPane.getSelectedIndex();
          final int last_ = m_tabPane.getTabCount()-1;
          if( m_CloudEnabled && m_CloudManagement != null && cindex_ == last_ )
          {
            new Thread( new Runnable() {

              @Override
              public void run()
              {
                // last_ is captured at selection time. On a failed connection the selection
                // returns to index 0 only if the user has not since moved to another tab.
                if( !m_CloudManagement.initCloudConnections( true ) ){
                  // fall back to the first tab only if the cloud tab is still selected
                  if( m_tabPane.getSelectedIndex() == last_ ){
                    m_tabPane.setSelectedIndex( 0 );
                  }
                }
              }
              
            } ).start();
          }
        }
        
      });
    }
    viewPanel.setAlignmentX(LEFT_ALIGNMENT);
    viewPanel.add(m_tabPane);
    
    // In the tabbed look the tab pane, wrapped in viewPanel, becomes this panel's only child. In
    // the new look viewPanel is built but never added, and the tiles are used instead.
    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      add(viewPanel);
    }
    else
    {
      addFadeBoxPanel();
    }
  }
  
  /**
   * Set only by addFadeBoxPanel, so it is null in the tabbed look; setSelectedCard depends on it.
   */
  FadeBoxPanel njuupanel;
  
  /**
   * Builds the tiles for the new look in one of three layouts: standalone, full DICOM, or basic.
   * compos holds each tile's content and actions the matching detail panel, position by position.
   * The titles, helps and icons arrays follow the same order.
   */
  private void addFadeBoxPanel()
  {
    Dimension appSize = m_App.getMainFrame().getSize();
    // Tile width is the frame width minus fixed margins, divided by three with integer division.
    // For example, a frame 1280 wide gives (1280 - 161) / 3 = 373.
    int p_width = (appSize.width -1 -40 -40 - 80)/3;
    int p_height = appSize.height - 30 -200 -40;
    
    // Must come first: createSearchPanel creates m_AddPatient and the recent list, hands that list
    // to PatientSelectionPanel, and the list is then published as m_PatientListScrollPane.
    m_TablePanel =  createSearchPanel( m_PatientSelectionPanel );
    
    m_PatientListScrollPane = m_TablePanel.m_PatientListScrollPane;
    JPanel cloudScrollPanel = null;
    // The cloud tile is built only when cloud is on; otherwise cloudScrollPanel stays null and is
    // left out of every compos array.
    if(m_CloudEnabled)
    {
      cloudScrollPanel = createCloudPanel(p_width);
      cloudScrollPanel.setOpaque( false );
    }
    
    JPanel panel3 = createFindByImagePanel(p_width);
    
    if( UITools.isSmileDesignStandalone() )
    {
      // The IFiles service is cast to FilesModule because its tile components and setFadePanel are
      // used below.
      FilesModule f = (FilesModule)m_App.getServiceProvider( IFiles.class );
      JPanel smile_tasks = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
      smile_tasks.setOpaque( false );
      
      // Ignores every event whose id is not 1; the button below is constructed with 1. On a match,
      // it switches the application to the module registered under ISmileDesignServices.
      AbstractAction smile_action = new AbstractAction(){
        @Override
        public void actionPerformed( ActionEvent e )
        {
          System.out.println("CLICKID:"+e.getID());
          if(e.getID()!= 1)
            return;
          ISmileDesignServices is = (ISmileDesignServices)m_App.getServiceProvider( ISmileDesignServices.class );
          m_App.selectModule( (IRxModule)is, false );
        }
      };
      
      JPanel title0Panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
      title0Panel.setOpaque( false );
      JLabel goto_smile_l = new JLabel( "  "+ResResource.L_GO_TO_SMILEDESIGN );
      goto_smile_l.setFont(goto_smile_l.getFont().deriveFont(Font.PLAIN, 18));
      goto_smile_l.setForeground( FadeBoxPanel.m_TextColor );
      title0Panel.add(Box.createVerticalStrut( 10 ));
      title0Panel.add(goto_smile_l);
      
      ImageIcon smileico = ResApp.loadIcon( "smiledesign_100_tr_dark.png" );
      // The icon is inverted unless the fade panel is in black mode.
      if(!FadeBoxPanel.m_BlackMode)
        smileico = UITools.getNegative(smileico);
      ImageIcon []ic = UITools.createButtonGraphics(smileico );
      m_GoToSmileDesign = new PseudoButtonPanel( null, 1, smile_action, ic[0], title0Panel );
      m_GoToSmileDesign.m_TitleLabel = goto_smile_l;
      m_GoToSmileDesign.setEnabled( false );
      smile_tasks.add( m_GoToSmileDesign );
      int ps_height = (int)m_GoToSmileDesign.getPreferredSize().getHeight();
      // A width of 9999 lets BoxLayout stretch the button across the tile, while the height stays
      // at its preferred value.
      m_GoToSmileDesign.setMaximumSize( new Dimension(9999, ps_height) );
      
      
      // Five tiles: the search tile, three components supplied by the files module, and the
      // next-steps button. No tile has a detail panel, so every action is null.
      JComponent compos[] = new JComponent[] 
      {
          m_TablePanel,
          f.getGeneralCompo( ),
          f.getCommentsCompo( ), 
          f.getPatientPhotoCompo( ), 
          smile_tasks
      };
      JComponent actions[] = new JComponent [] {null, null, null, null, null };
      
      PatientsAnimatedPanel dummy_anim = new PatientsAnimatedPanel( 1 );
      njuupanel = new FadeBoxPanel( m_App, ResResource.L_PATIENT_RELATED_TASKS, compos, 
          actions, 
          dummy_anim, null );
      njuupanel.comps = new int[]
      {
          1, 12, 12
      };
      njuupanel.can_maximize = new boolean[]{false, false, false, false, false};
      njuupanel.titles = new String[]
      {
          ResResource.L_SEARCH_OR_ADD_PATIENTS, ResImg.L_PATIENT_INFO, 
          ResResource.L_REG_COMMENTS, ResResource.L_PATIENT_PHOTO, ResResource.L_NEXT_STEPS };
      njuupanel.helps = new String[]
      {
          ResResource.T_SEARCH_PATIENTS, ResResource.T_PATIENTS_PERSONAL_INFORMATION,
          ResResource.T_PATIENTS_COMMENTS, ResResource.T_PATIENTS_ID_PHOTO, ResResource.T_CHOOSE_NEXT_STEP
      };
      njuupanel.icons = new ImageIcon[]
      {
          ResResource.loadIcon("patient_search.png" ),
          ResResource.loadIcon( "patient_info.png" ),
          ResResource.loadIcon( "patient_comment.png" ),
          ResApp.loadIcon( "no_photo.png" ),
          ResResource.loadIcon( "next_steps.png" )
      };
      f.setFadePanel( njuupanel, 3, 5);
    }
    else
    if(this.m_FullDICOM)
    {
      // Full DICOM adds the worklist and query/retrieve tiles between search and find-by-image.
      // The actions array pairs each tile with the detail panel it drives, position by position.
      JPanel panel1 = createDICOMWorklistPanel(p_width);
      JPanel panel2 = createDICOMQRPanel(p_width);

      JComponent compos[] = null;
      if(m_CloudEnabled)
      {
        compos = new JComponent[]
            {
                m_TablePanel,
                panel1, 
                panel2,
                panel3,
                cloudScrollPanel
            };
      }
      else
      {
        compos = new JComponent[]
            {
                m_TablePanel,
                panel1, 
                panel2,
                panel3
            };
      }
      
      JComponent actions[] = null;
      if(m_CloudEnabled)
      {
        actions = new JComponent [] 
            {
                m_PatientSelectionPanel,
                m_WorklistPanel, 
                m_DicomQRPanel,
                m_FindByImagePanel, 
                m_CloudManagement
            };
      }
      else
      {
        actions = new JComponent [] 
            {
                m_PatientSelectionPanel, 
                m_WorklistPanel, 
                m_DicomQRPanel,
                m_FindByImagePanel
            };
      }
       
      
      
      PatientsAnimatedPanel dummy_anim = new PatientsAnimatedPanel( 1 );
      njuupanel = new FadeBoxPanel( m_App, ResResource.L_PATIENT_RELATED_TASKS, compos, 
          actions, 
          dummy_anim, null );
      
      if(m_CloudEnabled)
      {
        njuupanel.comps = new int[]
        {
            1, 2, 2
        };
      }
      else
      {
        njuupanel.comps = new int[]
        {
            1, 2, 1
        };
      }
       
      // These arrays always have five entries in tile order. Without cloud there are only four
      // tiles, and the fifth (cloud) entry has no tile to match.
      njuupanel.titles = new String[]{ResResource.L_SEARCH_PATIENTS,ResResource.L_DICOM_WORKLIST, ResResource.L_DICOM_QR, ResResource.L_FIND_BY_IMAGE, ResResource.L_CLOUD_MANAGEMENT};
      njuupanel.helps = new String[]{ResResource.T_SEARCH_PATIENTS,ResResource.T_DICOM_WORKLIST, ResResource.T_DICOM_QR, ResResource.T_FIND_BY_IMAGE, ResResource.T_CLOUD_MANAGEMENT};
      njuupanel.icons = new ImageIcon[]{ResResource.loadIcon( "patient_search.png" ),ResResource.loadIcon( "dicom_worklist.png" ), ResResource.loadIcon( "dicom_worklist.png" ), ResResource.loadIcon( "find_by_image.png" ), ResResource.loadIcon( "cloud_management.png" )};
    }
    else
    {
      // Basic layout: search and find-by-image, plus cloud when enabled.
      JComponent compos[] = null;
      if(m_CloudEnabled)
      {
       compos= new JComponent[]
        {
            m_TablePanel,
            panel3, 
            cloudScrollPanel
        };
      }
      else
      {
        compos= new JComponent[]
         {
             m_TablePanel,
             panel3, 
         };
      }
      JComponent actions[] = null;
      if(m_CloudEnabled)
      {
        actions = new JComponent [] 
          {m_PatientSelectionPanel, m_FindByImagePanel, m_CloudManagement };
      }
      else
      {
        actions = new JComponent [] 
          {m_PatientSelectionPanel, m_FindByImagePanel};
      }
      
      
      PatientsAnimatedPanel dummy_anim = new PatientsAnimatedPanel( 1 );
      njuupanel = new FadeBoxPanel( m_App, ResResource.L_PATIENT_RELATED_TASKS, compos, 
          actions, 
          dummy_anim, null ); 
      
      if(m_CloudEnabled)
      {
        njuupanel.comps = new int[]{1,1,1};
      }
      else
      {
        njuupanel.comps = new int[]{1,1};
      }
      
      // Three entries in tile order; without cloud the third (cloud) entry has no matching tile.
      njuupanel.titles = new String[]{ResResource.L_SEARCH_PATIENTS,ResResource.L_FIND_BY_IMAGE, ResResource.L_CLOUD_MANAGEMENT};
      njuupanel.helps = new String[]{ResResource.T_SEARCH_PATIENTS,ResResource.T_FIND_BY_IMAGE, ResResource.T_CLOUD_MANAGEMENT};
      njuupanel.icons = new ImageIcon[]{ResResource.loadIcon( "patient_search.png" ), ResResource.loadIcon( "find_by_image.png" ), ResResource.loadIcon( "cloud_management.png" )};
    }

    // The search tile is made transparent so the fade panel's background shows through it.
    njuupanel.m_IsPatientPanel = true;
    m_TablePanel.setOpaque( false );
    this.add( njuupanel );
    njuupanel.setVisible( true );
    
    // The visibility call is repeated in a task queued behind the current events on the event
    // dispatch thread.
    SwingUtilities.invokeLater( new Runnable()
    {
      @Override
      public void run()
      {
        njuupanel.setVisible( true );
        new Thread( new Runnable()
        {
          @Override
          public void run()
          {
          }
        } ).start();
      }
    });
  }
  
  /**
   * i is a tile position in compos order (0 is the search tile). This works only in the new look,
   * where njuupanel exists.
   */
  public void setSelectedCard(int i)
  {
    njuupanel.maximizeComponent(i);
  }
  /**
   * Builds the worklist tile: scheduled AE field, modality and date filters, a find button, and a
   * result list. A query copies these filters into m_WorklistPanel and runs its query on the
   * calling thread. Results are listed under synthetic negative IDs, and a click maps that ID back
   * to a worklist row.
   */
  private JPanel createDICOMWorklistPanel(int width)
  {
    JPanel ret = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    ret.setOpaque(false);

    // Set up search panel
    JPanel searchPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    
    
    searchPanel.setOpaque(false);
    searchPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),RoundedBorder.createRoundedBorder(16, 6, Color.WHITE, null)));
    
    JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    findpanel.setBackground(Color.WHITE);
    
    // While the field is empty, its hint text is drawn in gray at x=4, y=16 on top of the normal
    // painting. The same pattern is repeated for every search field in this class.
    JTextField m_FindBySearch = new JTextField("",20)
    {

      @Override
      public void paintComponent( Graphics g )
      {
        super.paintComponent( g );
        if(this.getText().length()==0)
        {
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
          g.setColor( Color.GRAY );
          g.drawString( ResResource.L_SCHEDULED_AE_TITLE, 4, 16 );
        }
      }
      
    };
    
    // The text comes from local setting 405, falling back to this workstation's default client AE
    // title. The field is filled only when the result is non-empty.
    String aetitle = m_App.getLocalSettings().getDefaultClientAeTitle( m_App.getClientWorkstation().getDeviceID() );
    m_App.getLocalSettings();
    String aeTitle = (CLocalSettings.getStringVal( 405,aetitle ));
    
    if(aeTitle!=null&&aeTitle.length()>0)
      m_FindBySearch.setText( aeTitle );
    
    // Every focus loss stores the current text in setting 405 for this workstation, even when it
    // is unchanged. A failing update is printed and otherwise ignored.
    m_FindBySearch.addFocusListener( new FocusListener()
    {

      @Override
      public void focusGained( FocusEvent e )
      {
      }

      @Override
      public void focusLost( FocusEvent e )
      {
        System.out.println("PatientPanel:ScheduledAeField:focusLost:update local setting");
        LocalSetting l = new LocalSetting();
        l.setUpdatedBy(m_App.getCurrentUser().getPersonID());
        l.setStringValue( m_FindBySearch.getText() );
        try
        {
          DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 405, m_App.getClientWorkstation().getDeviceID(), l );
        }
        catch(Throwable th)
        {
          th.printStackTrace(System.out);
        }
      }
      
    });
    
    
    // Form the date combos
    int curYear = RxTimeTools.getCurrentYear();
    // Both date combos span 1900 to the current year and are set to today further down.
    DateComboBox m_DateFromCombo = new DateComboBox(1900, curYear, true); 
    m_DateFromCombo.setOpaque(false);
    DateComboBox m_DateToCombo = new DateComboBox(1900, curYear, true);
    m_DateToCombo.setOpaque(false);
    Dimension d = m_DateFromCombo.getPreferredSize();
    d.height+=4; // make them a bit taller
    m_DateFromCombo.setMaximumSize(d);
    m_DateToCombo.setMaximumSize(d);
    
    
    
    
    // Only the selected index is copied into m_WorklistPanel.m_ModalityCombo, so the two combos
    // are matched by position.
    String modalities[] = DcmConstants.QUERY_MODALITIES;
        
    JComboBox modalityCombo = new JComboBox<String>(modalities);
    
    d = modalityCombo.getPreferredSize();
    d.width = d.width;
    modalityCombo.setMinimumSize(d);
    modalityCombo.setMaximumSize(d);
    modalityCombo.setPreferredSize(d);
    modalityCombo.setSize(d);
    
    // A click delivers the person ID of the clicked result, which here is the synthetic negative
    // ID assigned by the query action. Sorting the list reorders rows but not IDs, so the lookup
    // still finds the right patient. An ID not found in the list is logged and ignored.
    AbstractAction find_a = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        int id = e.getID();
        
        CPatient selected = null;
        for(CPatient p:m_WorklistPatientList.getPatientList())
        {
          if(p.getPersonID()==id)
          {
            selected=p;
            break;
          }
        }
        if(selected!=null)
        {
          System.out.println("PatientPanel:Worklist:clicked patient found in list:"+id+":"+selected.getExternalID());
        }
        else
        {
          System.out.println("PatientPanel:Worklist:clicked patient not found in list:"+id);
          return;
        }
        
        
        
        // Matching is by external ID, so when one patient has several worklist entries the first
        // one wins. cnt is that entry's row in m_WorklistTable; the row is selected before the
        // worker runs onSelectWorklistEntry.
        int cnt=0;
        for(CWorklistEntry w:m_WorklistPanel.m_Worklist)
        {
          if(w.getCPatient().getExternalID().equals(selected.getExternalID()))
          {
            m_App.showBusyAnim( true );
            
            m_WorklistPanel.m_WorklistTable.setRowSelectionInterval( cnt, cnt );
            new Thread(new Runnable(){

              @Override
              public void run()
              {
                m_WorklistPanel.onSelectWorklistEntry();
                
              }}).start();
            
            break;
          }
          cnt++;
        }
      }
    };
    
    m_WorklistPatientList = new PatientListScrollPane( m_App, m_ResourceProxy, find_a, ResResource.L_RESULTS, null );
    
    // Shared by Enter in the AE field and by the find button.
    AbstractAction a = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        m_WorklistPanel.m_StartDateFromCombo.setDateInt(m_DateFromCombo.getDateInt());
        m_WorklistPanel.m_StartDateToCombo.setDateInt(m_DateToCombo.getDateInt());
        m_WorklistPanel.m_ModalityCombo.setSelectedIndex(modalityCombo.getSelectedIndex());
        m_WorklistPanel.m_ScheduledAeField.setText( m_FindBySearch.getText() );
        
        // The query runs synchronously on the event dispatch thread, between the wait cursor and
        // the default cursor.
        m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        m_WorklistPanel.onMakeWorklistQuery();
        
        m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        
        ArrayList<CPatient> patients=new ArrayList<CPatient>();
        ArrayList<Integer> dates=new ArrayList<Integer>();
        if(m_WorklistPanel.m_Worklist!=null)
        {
          
          // Results are numbered -1, -2, ... in worklist order. The number goes onto a new Person
          // built from the entry's person, and the click action above matches on it. For example,
          // the third entry gets ID -3.
          int cnt=-1;
          for(CWorklistEntry we:m_WorklistPanel.m_Worklist)
          {
            
              CPatient pt = we.getCPatient();
            
              System.out.println("P:"+pt.getPersonID()+":N:"+pt.getName(0)+":"+cnt);
              
              int date = we.getStartDate();
              String pr = we.getRequestedProcedureDescription();
              
              if(pr==null)
              {
                pr=we.getScheduledProcedureStepDescription();
              }
              Person tmpP = new Person(pt.getPerson());
              tmpP.setPersonID(cnt);
              
              CPatient tmp_cp = new CPatient(tmpP,pt.getAttributes(),pt.getAddresses()); 
              
              tmp_cp.setAttrib(204, we.getAccessionNumber());
              tmp_cp.setAttrib(203, we.getDescription());
              patients.add(tmp_cp);
   
              dates.add(new Integer(date));
              cnt--;
              
          }
          
        }
        
        // dates runs parallel to patients and holds each entry's start date. The title shows the
        // count, e.g. five entries give the results label followed by " (5)".
        m_WorklistPatientList.setPatientList(patients, dates);
        m_WorklistPatientList.sortPatients();
        m_WorklistPatientList.setTitle(ResResource.L_RESULTS+" ("+patients.size()+")");
      }
    };
    
    m_FindBySearch.addActionListener( a );
    
    // The text field is capped at its preferred size, while the white row around it may stretch to
    // 9999 wide.
    Dimension maxSize = m_FindBySearch.getPreferredSize();
    maxSize.width=9999;
    m_FindBySearch.setMaximumSize( m_FindBySearch.getPreferredSize() );
    findpanel.setMaximumSize( maxSize );
    
    m_FindBySearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
    m_FindBySearch.setFont(m_FindBySearch.getFont().deriveFont(14.0f));
    
    findpanel.add(m_FindBySearch);
    findpanel.add(Box.createHorizontalGlue());
    findpanel.add(modalityCombo);
    
    String labels[] = new String[] {ResResource.L_FROM, ResResource.L_TO};
    JComponent dates[] = new JComponent[] {m_DateFromCombo, m_DateToCombo};
    RxDateTime now = RxTimeTools.getRxDateTime();
    m_DateFromCombo.setDateInt(now.m_Date);
    m_DateToCombo.setDateInt(now.m_Date);
    
    
    findpanel.add(new JLabel(ResResource.L_FROM));
    findpanel.add(m_DateFromCombo);
    
    // The "to" combo is shown only outside small-X mode. When hidden, it still holds today's date
    // and is still copied into the query.
    if(!UITools.isInSmallXMode())
    {
      findpanel.add(new JLabel(ResResource.L_TO));
      findpanel.add(m_DateToCombo);  
    }
    
    
    
    // Set up find button
    JButton findButton = new JButton(RxText.L_FIND);
    
    findButton.addActionListener(a);
    
    findpanel.add(findButton);
    
    searchPanel.add( findpanel );
    ret.add(searchPanel);
    
    ret.add(Box.createVerticalStrut(8));
    ret.add(m_WorklistPatientList);
    ret.add(Box.createVerticalGlue());
    
    return ret;
  }
  
  
  /**
   * Builds the query/retrieve tile: person ID and last-name fields, a query button and a result
   * list. The query runs DicomQRPanel.doQuery on a worker thread. The panel's log text is mirrored
   * into the list's error area while a query runs, and that mirroring is detached while images are
   * retrieved.
   */
  private JPanel createDICOMQRPanel(int width)
  {
    JPanel ret = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    ret.setOpaque(false);
    
    
    
    // Set up search panel
    JPanel searchPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    
    
    searchPanel.setOpaque(false);
    searchPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),RoundedBorder.createRoundedBorder(16, 6, Color.WHITE, null)));
    
    JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    findpanel.setBackground(Color.WHITE);
    
    JTextField m_QRIDSearch = new JTextField("",20)
    {
      
      @Override
      public void paintComponent( Graphics g )
      {
        super.paintComponent( g );
        if(this.getText().length()==0)
        {
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
          g.setColor( Color.GRAY );
          g.drawString( ResResource.L_PERSON_ID, 4, 16 );
        }
      }
      
    };
    
    JPanel findBorderPanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    findBorderPanel1.setOpaque( false );
    findBorderPanel1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),RoundedBorder.createRoundedBorder(16, 6, Color.WHITE, null)));
    
    JPanel findpanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    findpanel1.setBackground(Color.WHITE);
    
    JTextField m_QRLastNameSearch = new JTextField("",20)
    {
      
      @Override
      public void paintComponent( Graphics g )
      {
        super.paintComponent( g );
        if(this.getText().length()==0)
        {
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
          g.setColor( Color.GRAY );
          g.drawString( RxText.L_LAST_NAME, 4, 16 );
        }
      }
      
    };
    
    // The DicomQRPanel keeps references to these two fields and lists them, with the query button
    // further down, among its own controls.
    m_DicomQRPanel.m_PersonIdFieldExternal = m_QRIDSearch;
    m_DicomQRPanel.m_LastNameFieldExternal = m_QRLastNameSearch;
    
    m_DicomQRPanel.m_TextFieldList.add( m_QRIDSearch );
    m_DicomQRPanel.m_TextFieldList.add( m_QRLastNameSearch );
    
    // Each change to the DicomQRPanel log shows the complete log text in the result list's error
    // area. It runs on whichever thread edits the log document.
    final DocumentListener dlist = new DocumentListener(){

      @Override
      public void insertUpdate( DocumentEvent arg0 )
      {
        doSomething();
      }

      @Override
      public void removeUpdate( DocumentEvent arg0 )
      {
        doSomething();
      }

      @Override
      public void changedUpdate( DocumentEvent arg0 )
      {
        doSomething();
      }
      
      void doSomething()
      {
        System.out.println("UPDATE:");
        System.out.println(m_DicomQRPanel.m_LogArea.getText());
        m_QRPatientList.showErrorArea( m_DicomQRPanel.m_LogArea.getText() );
      }
      
    }; 
   
    m_DicomQRPanel.m_LogArea.getDocument().addDocumentListener( dlist );
    
    // A click carries the synthetic negative ID given by the query action. The matching QR entry
    // is found by external ID, its row is selected in m_PatientTable, and the images are retrieved
    // on a worker thread.
    AbstractAction find_a = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        int id = e.getID();
        
        CPatient selected = null;
        for(CPatient p:m_QRPatientList.getPatientList())
        {
          if(p.getPersonID()==id)
          {
            selected=p;
            break;
          }
        }
        if(selected!=null)
        {
        }
        else
        {
          System.out.println("PatientPanel:QR:clicked patient not found in list:"+id);
          return;
        }
        
        
        
        // cnt advances for every entry, including entries without a patient, and is used as the
        // row index in m_DicomQRPanel.m_PatientTable.
        int cnt=0;
        for(CQREntry qe:m_DicomQRPanel.m_QRList)
        {
          if(qe.getCPatient()!=null&&qe.getCPatient().getExternalID().equals(selected.getExternalID()))
          {
            m_App.showBusyAnim( true );
            
            m_DicomQRPanel.m_PatientTable.setRowSelectionInterval( cnt, cnt );
            new Thread(new Runnable(){

              @Override
              public void run()
              {
                // The log listener is detached before retrieval, so the retrieval log no longer
                // replaces the "Retrieving Images..." busy message. The next query attaches it again.
                m_DicomQRPanel.m_LogArea.getDocument().removeDocumentListener( dlist );
                m_QRPatientList.showBusy( "Retrieving Images..." );
                m_DicomQRPanel.doRetrieve();
              
                
              }}).start();
            
            break;
          }
          cnt++;
        }
      }
    };
    
    
    
    m_QRPatientList = new PatientListScrollPane( m_App, m_ResourceProxy, find_a, ResResource.L_RESULTS, null );
    
    // Copies both search fields into DicomQRPanel's own fields, then runs the query and builds the
    // result list on a worker thread.
    AbstractAction query_patients = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        m_DicomQRPanel.m_PersonIdField.setText( m_QRIDSearch.getText() );
        m_DicomQRPanel.m_LastNameField.setText( m_QRLastNameSearch.getText() );
        
        Thread tr = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            m_DicomQRPanel.doQuery();
            m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
            // Entries without a patient are skipped. The others are numbered -1, -2, ... in list
            // order on a new Person, like the worklist tile's results.
            ArrayList<CPatient> patients=new ArrayList<CPatient>();
            ArrayList<Integer> dates=new ArrayList<Integer>();
            if(m_DicomQRPanel.m_QRList!=null)
            {
              int cnt=-1;
              for(CQREntry q:m_DicomQRPanel.m_QRList)
              {
                if(q.getCPatient()==null)
                   continue;
                Person tmpP = new Person(q.getCPatient().getPerson());
                tmpP.setPersonID(cnt);
                CPatient tmp_cp = new CPatient(tmpP,q.getCPatient().getAttributes(),q.getCPatient().getAddresses());
                patients.add(tmp_cp);
                // The date shown is the largest study date stored under the patient's external ID.
                // If no study has a date above 0, or none is stored, today is shown. For example,
                // studies dated 3 and 7 give 7.
                int acc_date = TimeTools.getDateInt(); 
                ArrayList<CQRStudyEntry> ss = m_DicomQRPanel.m_QRStudyEntryMap.get( q.getCPatient().getExternalID() );
                if(ss!=null&&!ss.isEmpty())
                {
                  int new_acc_date=0;
                  ListIterator<CQRStudyEntry> iter = ss.listIterator();
                  while(iter.hasNext())
                  {
                    CQRStudyEntry se = iter.next();
                    if(se.getDate()>new_acc_date)
                      new_acc_date=se.getDate();
                  }
                  
                  if(new_acc_date>0)
                  {
                    acc_date=new_acc_date;
                  }
                }
                dates.add(new Integer(acc_date));
                cnt--;
              }
            }
            // An empty result leaves the list untouched, so it keeps the busy message unless log
            // text mirrored by the listener has replaced it.
            if(patients.size()>0)
            {
              m_QRPatientList.setPatientList(patients, dates);
              m_QRPatientList.sortPatients();
              m_QRPatientList.setTitle(ResResource.L_RESULTS+" ("+patients.size()+")");
            }
          }
        });
        // These steps run on the event dispatch thread before the worker starts, so the busy
        // message is in place before any query log output can replace it.
        m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        m_QRPatientList.showBusy("Executing Query...");
        // The log listener, detached by a retrieve, is attached again (removed first, so only once).
        m_DicomQRPanel.m_LogArea.getDocument().removeDocumentListener( dlist );
        m_DicomQRPanel.m_LogArea.getDocument().addDocumentListener( dlist );

        tr.start();
      }
    };
    
    
    // Each white field row may stretch to 9999 wide, while keeping its preferred height.
    Dimension maxSize = m_QRIDSearch.getPreferredSize();
    maxSize.width=9999;
    findpanel.setMaximumSize( maxSize );
    m_QRIDSearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
    m_QRIDSearch.setFont(m_QRIDSearch.getFont().deriveFont(14.0f));
    
    findpanel.add(m_QRIDSearch);
    
    
    
    maxSize = m_QRLastNameSearch.getPreferredSize();
    maxSize.width=9999;
    findpanel1.setMaximumSize( maxSize );
    m_QRLastNameSearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
    m_QRLastNameSearch.setFont(m_QRLastNameSearch.getFont().deriveFont(14.0f));
    
    findpanel1.add(m_QRLastNameSearch);
    
    findpanel1.add(Box.createHorizontalGlue());
    
    
    
    // Set up find button
    JButton findButton = new JButton(ResResource.L_QUERY);
    
    findButton.addActionListener(query_patients);
    // Registered with DicomQRPanel alongside the two fields.
    m_DicomQRPanel.m_ButtonList.add( findButton );
    findpanel1.add(findButton);
    findpanel1.add(Box.createHorizontalStrut( 4 ));
    searchPanel.add( findpanel );
    findBorderPanel1.add( findpanel1 );
    
    
    // The two rounded field boxes sit side by side. The row is capped 4 pixels below its preferred
    // height and may grow to 9999 wide.
    JPanel whole_ = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
    whole_.setOpaque( false );
    
    whole_.add(searchPanel);
    whole_.add(Box.createHorizontalStrut( 4 ));
    whole_.add( findBorderPanel1 );
    Dimension wsize = whole_.getPreferredSize();
    wsize.width=9999;
    wsize.height-=4;
    whole_.setMaximumSize( wsize );
    
    ret.add(whole_);
    
    ret.add(Box.createVerticalStrut(8));
    ret.add(m_QRPatientList);
    ret.add(Box.createVerticalGlue());
    
    return ret;
  }
  
  
  /**
   * Field initializers run before the constructor body, so createUI and addFadeBoxPanel always
   * find this placeholder. In the new look it is replaced by createSearchPanel's result. In the
   * tabbed look the placeholder stays, and its null m_PatientTable makes refreshPatientList skip
   * it.
   */
  SearchPanel m_TablePanel = new SearchPanel();
  
  /**
   * Filled in place by createCloudPanel rather than replaced.
   */
  SearchPanel m_CloudPanel = new SearchPanel();
    
 
  /**
   * Null until the first refresh, or a logout in the new look. refreshPatientList replaces it with
   * the fetched list, addPatientToLists appends to it, and logout clears it. The click actions of
   * the search and find-by-image tiles look patients up here.
   */
  AbstractList<CPatient> m_PatientList;
  JTextField m_Search;
  JButton m_AddPatient;
  PatientListScrollPane m_WorklistPatientList;
  PatientListScrollPane m_QRPatientList;
  
  /**
   * Builds the find-by-image tile. A comment/diagnosis field, an image type and a date range are
   * copied into m_FindByImagePanel, and its onFindPatients result is listed.
   */
  @SuppressWarnings("serial")
  private JPanel createFindByImagePanel(int width)
  {
    JPanel ret = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    ret.setOpaque(false);
    
    String[] actionRowColNames = new String[]{ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, 
                                  ResourceLabels.L_DateOfBirth, ResResource.L_PHONE_NUMBER};

    TableModelPatient recentPatientModel = new TableModelPatient(actionRowColNames, null);
        
    RxTable recentTable = new RxTable(recentPatientModel);
    recentTable.m_Black=true;
    recentTable.setCursor(null);
    recentTable.setTableHeader(null);
    final JScrollPane sp = new JScrollPane();
    sp.setOpaque(false);
    sp.getViewport().setOpaque(false);
    sp.getViewport().setBackground(recentTable.getBackground());
    sp.getViewport().add(recentTable);
    sp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    
    if(!UITools.isMac())
      sp.getVerticalScrollBar().setUnitIncrement(recentTable.getRowHeight()/3);
    
    
    
    sp.setCursor(null);
    Border b = BorderFactory.createEmptyBorder();
    sp.setBorder(b);
    sp.setAlignmentX(LEFT_ALIGNMENT);
    sp.setAlignmentY(TOP_ALIGNMENT);
    recentTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
    {
      @Override
      public void valueChanged( ListSelectionEvent arg0 )
      {
        sp.repaint();
        
      }
    });
    
    recentTable.setBorder(b);
    recentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    JPanel searchPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    searchPanel.setOpaque( false );
    searchPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),RoundedBorder.createRoundedBorder(16, 6, Color.WHITE, null)));
    
    JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    findpanel.setBackground(Color.WHITE);
    
    JTextField m_FindBySearch = new JTextField("",20)
    {
      @Override
      public void paintComponent( Graphics g )
      {
        super.paintComponent( g );
        if(this.getText().length()==0)
        {
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
          g.setColor( Color.GRAY );
          g.drawString( ResResource.T_COMMENT_OR_DIAGNOSIS, 4, 16 );
        }
      }
    };
    
    // Form the date combos
    int curYear = RxTimeTools.getCurrentYear();
    DateComboBox m_DateFromCombo = new DateComboBox(1900, curYear, true); 
    m_DateFromCombo.setOpaque(false);
    DateComboBox m_DateToCombo = new DateComboBox(1900, curYear, true);
    m_DateToCombo.setOpaque(false);
    Dimension d = m_DateFromCombo.getPreferredSize();
    d.height+=4; // make them a bit taller
    m_DateFromCombo.setMaximumSize(d);
    m_DateToCombo.setMaximumSize(d);
    
    JComboBox imageTypeCombo = new JComboBox(new String[]{RxText.L_ANY,RxText.L_PANO,RxText.L_CEPH,
                                                          RxText.L_INTRA,RxText.L_PHOTO,RxText.L_CBCT});
    
    d = imageTypeCombo.getPreferredSize();
    d.width = d.width-8;
    imageTypeCombo.setMinimumSize(d);
    imageTypeCombo.setMaximumSize(d);
    imageTypeCombo.setPreferredSize(d);
    imageTypeCombo.setSize(d);
    
    // Results here keep their real person IDs. A click is resolved against the shared
    // m_PatientList, so a result missing from that list does nothing. A found patient is opened
    // through PatientSelectionPanel.onSelect on a worker thread.
    AbstractAction a = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
            int id = e.getID();
            for(final CPatient fp:m_PatientList)
            {
              if(fp.getPersonID()==id)
              {
                m_App.showBusyAnim(true);
                new Thread(new Runnable() {

                  @Override
                  public void run()
                  {
                    m_PatientSelectionPanel.onSelect(fp);
                  }
                }).start();
                break;
              }
            }
      }
    };
    
    PatientListScrollPane recentpanel_outer = new PatientListScrollPane( m_App, m_ResourceProxy, a, ResResource.L_RESULTS, null );
   
    
    // Runs on the thread that fires the action, normally the event dispatch thread, and
    // onFindPatients runs synchronously inside it.
    AbstractAction find_a = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        recentpanel_outer.showBusy();
        m_FindByImagePanel.m_DateFromCombo.setDateInt(m_DateFromCombo.getDateInt());
        m_FindByImagePanel.m_DateToCombo.setDateInt(m_DateToCombo.getDateInt());
        // The combo's position is copied as the type value, so the list order defines it: 0 for
        // any, then pano, ceph, intra, photo and CBCT as 1 to 5.
        m_FindByImagePanel.m_ImageType = imageTypeCombo.getSelectedIndex();
        m_FindByImagePanel.m_CommentsField.setText( m_FindBySearch.getText() );
        
        m_FindByImagePanel.onFindPatients();
        ArrayList<CPatient> patients=new ArrayList<CPatient>();
        ArrayList<Integer> dates=new ArrayList<Integer>();
        
        if(m_FindByImagePanel.m_PatientList!=null)
        {
          for(CPatient p:m_FindByImagePanel.m_PatientList)
          {
            patients.add(p);
            // The list date is read from attribute 200, defaulting to 0. Each result's access
            // reason is set to 0 as it is listed.
            int date = p.getAttribInt(200, 0);
            dates.add(new Integer(date));
            p.setAccessReason(0);
          }
          
        }
        recentpanel_outer.setPatientList(patients, dates);
        recentpanel_outer.sortPatients();
        recentpanel_outer.setTitle(ResResource.L_RESULTS+" ("+patients.size()+")");
      }
    };
    
    m_FindBySearch.addActionListener( find_a );
    
    Dimension maxSize = m_FindBySearch.getPreferredSize();
    maxSize.width=9999;
    m_FindBySearch.setMaximumSize( m_FindBySearch.getPreferredSize() );
    findpanel.setMaximumSize( maxSize );
    
    m_FindBySearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
    m_FindBySearch.setFont(m_FindBySearch.getFont().deriveFont(14.0f));
    
    findpanel.add(m_FindBySearch);
    findpanel.add(Box.createHorizontalGlue());
    findpanel.add(imageTypeCombo);
    
    String labels[] = new String[] {ResResource.L_FROM, ResResource.L_TO};
    JComponent dates[] = new JComponent[] {m_DateFromCombo, m_DateToCombo};
    RxDateTime now = RxTimeTools.getRxDateTime();
    m_DateFromCombo.setDateInt(now.m_Date);
    m_DateToCombo.setDateInt(now.m_Date);
    
    findpanel.add(new JLabel(ResResource.L_FROM));
    findpanel.add(m_DateFromCombo);
    
    if(!UITools.isInSmallXMode())
    {
      findpanel.add(new JLabel(ResResource.L_TO));
      findpanel.add(m_DateToCombo);
    }
    
    // Set up find button
    JButton findButton = new JButton(RxText.L_FIND);
    
    findButton.addActionListener(find_a);
    
    findpanel.add(findButton);
    
    searchPanel.add( findpanel );

    ret.add(searchPanel);
    ret.add(Box.createVerticalStrut(8));
    ret.add(recentpanel_outer);
    ret.add(Box.createVerticalGlue());   
    
    return ret;
  }

  /**
   * Builds the search tile: a filter field over the recent-patients list, add-patient and refresh
   * buttons, and a context menu on the list entries. A click on an entry opens the patient, with a
   * fading snapshot overlay in standalone mode. The list is passed to the given
   * PatientSelectionPanel.
   */
  public SearchPanel createSearchPanel( final PatientSelectionPanel patientSelectionPanel )
  {
    
    SearchPanel topPanel = new SearchPanel();
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
    topPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
    topPanel.setAlignmentY( Component.TOP_ALIGNMENT );
    
    
    topPanel.setCursor(null);
    JPanel searchPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    searchPanel.setOpaque( false );
    searchPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),RoundedBorder.createRoundedBorder(16, 6, Color.WHITE, null)));
    
    // The click carries a real person ID, which is looked up in m_PatientList; only the first
    // match is handled. The wait cursor is set before the patient opens.
    AbstractAction a = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        int id = e.getID();
        for(final CPatient fp:m_PatientList)
        {
          if(fp.getPersonID()!=id)
          {
            continue;
          }
          m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          
          // Used only in standalone mode. It captures the main window from a worker thread, then
          // on the event dispatch thread shows that image in an undecorated frame over the window
          // and fades it while the patient opens.
          Thread t = new Thread( new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                Robot robot = new Robot();
                // The position is replaced by the on-screen location, so the capture and the
                // overlay frame cover exactly the same rectangle.
                final Rectangle screenrec = m_App.getMainFrame().getBounds(); 
                Point p = m_App.getMainFrame().getLocationOnScreen();
                screenrec.x = p.x;
                screenrec.y = p.y;
                
                final BufferedImage bg = robot.createScreenCapture( screenrec );
                SwingUtilities.invokeLater( new Runnable()
                {
                  @Override
                  public void run()
                  {
                    final JFrame frame= new JFrame()
                    {
                      @Override
                      public void setVisible(boolean arg0)
                      {
                        super.setVisible( arg0 );
                      }
                    };
                    
                    
                    
                    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    JPanel p = new JPanel()
                    {
                      
                      @Override
                      public void paintComponent( Graphics g )
                      {
                        super.paintComponent( g );
                        // The clip is cleared, so the whole captured image is drawn whatever clip
                        // the repaint requested.
                        g.setClip( null );
                        g.drawImage( bg, 0, 0, null );  
                      }
                      
                    };
                    p.setLayout( new BoxLayout( p, BoxLayout.Y_AXIS ));
                    p.add(Box.createHorizontalGlue());
                    p.add(Box.createVerticalGlue());
                    
                    
                    frame.add( p );
                    frame.setUndecorated( true );
                    frame.setBounds(screenrec);
                    // The overlay cannot take focus, so keyboard focus stays with the main window.
                    frame.setFocusableWindowState( false );
                    
                    try
                    {
                      // Where the window cannot be translucent the overlay appears fully opaque
                      // and simply closes after the timer.
                      frame.setOpacity((float)0.01);
                    }
                    catch( Exception e1 )
                    {
                      
                    }
                    
                    frame.setVisible( true );
                    
                    
                    
                    
                    // Ticks every 20 ms with count 0, 2, 4, ... The patient is opened on the first
                    // tick, on the event dispatch thread. At count 12 the frame is hidden and
                    // disposed and the timer stops, so the whole fade takes about seven ticks.
                    Timer t = new Timer( 20, new ActionListener(){
                      
                      int count = 0;
                      
                      @Override
                      public void actionPerformed( ActionEvent ex )
                      {
                        if(count>10)
                        {
                          frame.setVisible( false );
                          frame.dispose();
                          ((Timer)ex.getSource()).stop();
                        }
                        // Opacity per tick: count 0 gives 0.99, 2 gives 0.79, 4 gives 0.59, 6
                        // gives 0.39, 8 gives 0.19. At 10 and 12 the value drops below zero and
                        // the exception from setOpacity is swallowed. The first tick makes the
                        // snapshot nearly opaque over the window, up from the initial 0.01.
                        float alpha = (10-count)/((float)10);
                        alpha-=0.01f;
                       
                        try
                        {
                          frame.setOpacity(alpha);
                        }
                        catch( Exception ex1 )
                        {
                          
                        }
                        
                        frame.repaint();
                        // On the first tick, repaint has been requested at 0.99 opacity before
                        // onSelect runs in the same tick.
                        if(count==0)
                          patientSelectionPanel.onSelect( fp );
                        count+=2;        
                      }} );
                    t.start();
                   
                    
                    
                  }
                  
                });
                
              }
              catch( Throwable e )
              {
                // Any failure, such as Robot not being available, skips the overlay; the patient
                // is then opened directly on the EDT.
                e.printStackTrace(System.out);
                System.gc();
                SwingUtilities.invokeLater( new Runnable()
                {
                  @Override
                  public void run()
                  {
                    patientSelectionPanel.onSelect( fp );
                  }
                });
              }
            }
            
          });
          
         
          // Outside standalone mode the prepared thread is never started, and the patient opens
          // directly on the event dispatch thread.
          if(UITools.isSmileDesignStandalone())
          {
            t.start();
          }
          else
          {
            patientSelectionPanel.onSelect( fp );
          }
          
          break;
        }
      }
    };
    
    // The label reads delete in standalone mode and inactivate otherwise, and the same flag is
    // passed to onInactivate.
    JPopupMenu search_pop = new JPopupMenu( );
      AbstractAction act = new AbstractAction( UITools.isSmileDesignStandalone()?RxText.L_DELETE:RxText.L_INACTIVATE )
      {

        @Override
        public void actionPerformed( ActionEvent arg0 )
        {
          // The invoker is cast to PseudoButtonPanel and must carry a PatientListElement client
          // property, so the menu must be shown from the list's entry panels.
          PatientListElement pse = (PatientListElement)((PseudoButtonPanel)search_pop.getInvoker()).getClientProperty( "Romexis.PatientListElement" );
          System.out.println("PATIENT:"+pse.id+":"+pse.name);
          // If the entry is the patient currently set through setPatient, the application closes
          // that patient before it is inactivated.
          if(m_CPatient!=null&&m_CPatient.getPersonID() == pse.patient_id)
          {
            m_App.closePatient();
          }
          if(patientSelectionPanel!=null)
          {
            patientSelectionPanel.onInactivate( pse.patient, UITools.isSmileDesignStandalone());
            // After inactivation, the patient module, when available, is asked to refresh its
            // patient list.
            IPatientModule ip = (IPatientModule)m_App.getServiceProvider( IPatientModule.class );
            if(ip!=null)
            {
              ip.refreshPatientList();
            }
          }
        }
      };
      
      search_pop.add( new JMenuItem( act ) );
    // The list title is shorter in small-X mode. The popup is attached to the entries, and the
    // open action a handles clicks.
    topPanel.m_PatientListScrollPane = new PatientListScrollPane( m_App, m_ResourceProxy, a, 
        UITools.isInSmallXMode() ? ResResource.L_RECENT : ResResource.L_RECENTLY_OPENED, search_pop );
    
    if(patientSelectionPanel!=null)
      patientSelectionPanel.setPatientListScroll( topPanel.m_PatientListScrollPane );
    
    // The list shows a busy state until the first refresh or addPatient fills it.
    topPanel.m_PatientListScrollPane.showBusy();
    
    JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    findpanel.setBackground(Color.WHITE);
    
    topPanel.m_SearchText = new JTextField("",50)
    {
      @Override
      public void paintComponent( Graphics g )
      {
        super.paintComponent( g );
        if(this.getText().length()==0)
        {
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
          g.setColor( Color.GRAY );
          g.drawString( ResResource.T_TYPE_IN_ID_OR_NAME, 4, 16 );
        }
      }
    };
    
    // Insert, remove and attribute events all funnel into insertUpdate. The list is filtered only
    // when the text differs from the last filtered text, so an attribute change with the same text
    // does nothing. The first event always filters because m_OldText starts null.
    topPanel.m_SearchText.getDocument().addDocumentListener(new DocumentListener(){
      String m_OldText = null;
      @Override
      public void changedUpdate( DocumentEvent arg0 )
      {
        insertUpdate( arg0 );
      }

      @Override
      public void removeUpdate( DocumentEvent arg0 )
      {
        insertUpdate( arg0 );
      }

      @Override
      public void insertUpdate( DocumentEvent arg0 )
      {
        String text = topPanel.m_SearchText.getText();
        if(m_OldText==null||!m_OldText.equals(text))
        {           
          topPanel.m_PatientListScrollPane.filterPatients( text );
          m_OldText = new String(text);
        }
      }
    });
    Dimension h = topPanel.m_SearchText.getPreferredSize();
    h.width=9999;
    topPanel.m_SearchText.setMaximumSize( h );
    topPanel.m_SearchText.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
    topPanel.m_SearchText.setFont(topPanel.m_SearchText.getFont().deriveFont(14.0f));
    
    findpanel.add(topPanel.m_SearchText);
    
    // Overwrites m_AddPatient, so this button is the one whose enabling setUser controls.
    m_AddPatient = new JButton(ResResource.L_ADD_PATIENT);
    m_AddPatient.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if(patientSelectionPanel!=null)
          patientSelectionPanel.onAddPatient();
      }
    });
    findpanel.add(m_AddPatient);
    topPanel.m_AddPatientButton=m_AddPatient;
    
    // Created in every mode but added only outside standalone mode. It refreshes this tile's own
    // list.
    JButton b = new JButton(RxText.L_REFRESH);
    b.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        refreshPatientList(topPanel.m_PatientListScrollPane);
      }
    });

    if(!UITools.isSmileDesignStandalone())
      findpanel.add(b);
    
    searchPanel.add( findpanel );
    topPanel.add(searchPanel);

    topPanel.add(Box.createVerticalStrut(8));
    topPanel.add(topPanel.m_PatientListScrollPane);
    topPanel.add(Box.createVerticalGlue());
    
    topPanel.setBackground(LAFConstants.TAB_BLUE);
    // The outer panel gets the same background as the tile.
    setBackground(LAFConstants.TAB_BLUE);
    
    return topPanel;
  }
  
  /**
   * Redraws and then sorts the recent list. The sort is queued as a second task, so it runs after
   * the redraw and after any events queued in between.
   */
  public void redrawPatientList( )
  {
    System.out.println("PatientPanel:redrawPatientList:********************************************************");
    SwingUtilities.invokeLater( new Runnable(){

      @Override
      public void run()
      {
        m_PatientListScrollPane.redrawPatients();
        SwingUtilities.invokeLater( new Runnable(){

          @Override
          public void run()
          {
            m_PatientListScrollPane.sortPatients();
          }} );
        
      }} );
    
  }
  
  /**
   * Returns null when no patient is set or when the set patient's ID is not in the recent list's
   * current entries. It requires the new look's list, since m_PatientListScrollPane is null
   * otherwise.
   */
  public PatientListElement getSelectedPatientListElement( )
  {
    if( m_CPatient == null )
    {
      System.out.println(
          "PatientPanel:getSelectedPatientListElement:no patient selected!" );
      return null;
    }
    
    for( PatientListElement pe : 
      m_PatientListScrollPane.m_CurrentPatientList )
    {
      if( pe.patient_id == m_CPatient.getPersonID() )
      {
        return pe;
      }
    }
    return null;
  }
  
  
  /**
   * Set by refreshPatientList before its worker starts and cleared in that worker's finally block.
   * setUser's deferred refresh polls it from another thread, hence volatile.
   */
  volatile boolean m_RefreshRunning = false;
  
  /**
   * Fetches the current user's events of type 4 and keeps the latest one per patient. It then
   * fetches all patients, drops unowned ones for users lacking the view-all permission, feeds the
   * patient tables, stamps each patient with its last access date and time, and fills the given
   * list. All of this runs on one worker thread.
   */
  public void refreshPatientList(final PatientListScrollPane panel_)
  {
    
    // A call made while a refresh runs is dropped, not queued, so the running refresh decides the
    // result.
    if(m_RefreshRunning==true)
    {
      System.out.println("PatientPanel:refreshPatientList:previous refresh already running, do nothing...");
      return;
    }
    System.out.println("PatientPanel:refreshPatientList:called...");
    Thread th1 = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          long time1 = System.nanoTime();
          m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          
          UserEvent ue = new UserEvent();
          ue.setUserID(m_App.getCurrentUser().getUser().getUserID());
          ue.setEventType(4);
          // Events are requested by a template UserEvent carrying the current user's ID and event
          // type 4.
          LinkedList<UserEvent> events = m_ResourceProxy.getUserEvents(ue);
          
          System.out.println("Get user events:"+(float)((System.nanoTime()-time1)/1E06));
          time1 = System.nanoTime();
          // Sorted newest first by date, then by time. The per-patient map below keeps the maximum
          // itself, so it does not depend on this order.
          Collections.sort(events, new Comparator<UserEvent>() {
  
            @Override
            public int compare(UserEvent a, UserEvent b)
            {
              if(a.getEventDate()!=b.getEventDate())
              {
                return b.getEventDate()-a.getEventDate();
              }
              else
              {
                return b.getEventTime()-a.getEventTime();
              }
            }});
          System.out.println("Sort user events:"+(float)((System.nanoTime()-time1)/1E06));
          time1 = System.nanoTime();
       
          LinkedList<UserEvent> finalevents = new LinkedList<UserEvent>();
          // Maps a patient ID to its latest event as {date, time}.
          HashMap<Integer,Integer[]> number_map = new HashMap<Integer,Integer[]>(); 
          ArrayList<Integer> patient_event_index = new ArrayList<Integer>();
          ArrayList<Integer[]> patient_event_time = new ArrayList<Integer[]>();
          
          // keep the latest event date and time for each patient
          for(UserEvent e:events)
          {
            Integer p = new Integer(e.getPatientID());
            Integer[] old = number_map.get(p);
            if(old==null)
            {
              number_map.put( p, new Integer[]{new Integer(e.getEventDate()), new Integer(e.getEventTime())});
            }
            else
            {
              // A newer date replaces the stored pair whatever its time; on the same date only a
              // later time does. For example, patient events (D, 900) and (D, 1200) keep 1200, and
              // an event on D+1 at 100 then wins over both.
              if(e.getEventDate()==old[0])
              {
                if(e.getEventTime()>old[1])
                {
                  number_map.put( p, new Integer[]{new Integer(e.getEventDate()), new Integer(e.getEventTime())});
                }
              }
              else if(e.getEventDate()>old[0])
              {
                number_map.put( p, new Integer[]{new Integer(e.getEventDate()), new Integer(e.getEventTime())});
              }

            }
          }
          System.out.println("Index user events:"+(float)((System.nanoTime()-time1)/1E06));
          time1 = System.nanoTime();
          int s_users = events.size();
          events = finalevents;
          ArrayList<CPatient> finalpatients = new ArrayList<CPatient>();
          ArrayList<Integer> finaldates = new ArrayList<Integer>();
          ArrayList<Long> finaltimes = new ArrayList<Long>();
          
          // 0 marks a first load, or a load after logout emptied the list. Only then is the result
          // sorted here by access time; otherwise the panel's own sortPatients orders it at the
          // end.
          int old_patient_count = 0;
          if(m_PatientList!=null)
          {
            old_patient_count = m_PatientList.size();
          }
          
          ArrayList<CPatient> patients = null;
          
          try
          {
            // A failing fetch leaves patients null; the refresh then ends without replacing the
            // shared list.
            patients=m_ResourceProxy.getCPatients();
          }
          catch( Exception e1 )
          {
            e1.printStackTrace();
          }
          if(patients==null)
            return;
          System.out.println("Get patients:"+(float)((System.nanoTime()-time1)/1E06));
          time1 = System.nanoTime();
          
          // m_PatientList and patients are the same list object, so whatever removeNotOwned does
          // to patients is seen through m_PatientList and every table fed from it below.
          m_PatientList = patients;
          ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));
          
          if(!m_App.getCurrentUser().hasPermission(CUser.PERM_VIEW_ALL_PATIENTS))
          {
            ResTools.removeNotOwned(m_App.getCurrentUser(), patients);
          }
          if(m_TablePanel!=null&&m_TablePanel.m_PatientTable!=null)
          {
            m_TablePanel.m_PatientTable.setTableData(m_PatientList);  
          }
          
          m_PatientSelectionPanel.m_PatientList = m_PatientList;
          m_PatientSelectionPanel.m_PatientTable.setTableData(m_PatientList);
          
          // Every patient is kept. Those with an event get its date and time; the others get -666
          // for both, which sorts after any larger access date.
          for(CPatient p:patients)
          {
            Integer[] pevent = number_map.get(p.getPersonID());
            if(pevent!=null)
            {
              finalpatients.add(p);  
              p.setAccessDate(pevent[0]);
              p.setAccessTime(pevent[1]);
            }
            else
            {
              finalpatients.add(p);
              p.setAccessDate(-666);
              p.setAccessTime(-666);
            }
          }
          
          // Descending by access date, then by access time. For example, (D, 1200) comes before
          // (D, 900), and both come before a patient stamped -666.
          if(old_patient_count==0)
            Collections.sort(finalpatients, new Comparator<CPatient>()
            {
              @Override
              public int compare(CPatient a, CPatient b)
              {
                int dif = b.getAccessDate()-a.getAccessDate();
                if(dif==0)
                {
                  dif = b.getAccessTime()-a.getAccessTime();
                  
                }
                return dif;
              }
            });
         
          System.out.println("Sort patients:"+(float)((System.nanoTime()-time1)/1E06));
          
          // Called from the worker thread with the access-stamped patients and no dates.
          panel_.setPatientList(finalpatients, null, null);
          
          if(old_patient_count!=0)
            panel_.sortPatients();
          
          m_RefreshRunning=false;
        }
        catch( Exception e )
        {
          e.printStackTrace(System.out);
          m_RefreshRunning=false;
        }
        finally
        {
          m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          m_RefreshRunning=false;
        }
        
      }
    });
    // Set before the thread starts, so a second call arriving before the worker runs already sees
    // it.
    m_RefreshRunning=true;
    th1.start();
  }
  
  /**
   * The patients last shown in the cloud list. The poll thread compares against it, by person ID
   * and order, to skip unchanged updates, and then replaces it.
   */
  ArrayList<CPatient> m_RecentCloudCases = new ArrayList<CPatient>();
  
  /**
   * Builds the cloud tile: a list of active cases whose click selects the case row and downloads,
   * imports and opens it. A background thread waits for login and cloud authentication, then
   * mirrors the case table into the list once a second.
   */
  @SuppressWarnings("serial")
  private JPanel createCloudPanel( int width ){
    
    m_CloudPanel.setLayout(new BoxLayout(m_CloudPanel, BoxLayout.Y_AXIS));
    m_CloudPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
    m_CloudPanel.setAlignmentY( Component.TOP_ALIGNMENT );
    
    
    m_CloudPanel.setCursor(null);
    JPanel searchPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    searchPanel.setOpaque( false );
    
    searchPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),RoundedBorder.createRoundedBorder(16, 6, Color.WHITE, null)));
    
    AbstractAction a = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        int id = e.getID();
        
        // Rows are scanned for a CCloudCase in column 1 whose patient has the clicked ID. The
        // first match is selected in the case table, and onDownloadImportOpen(false) runs on a
        // worker thread with the wait cursor around it.
        RxTableModelCloud tableModel = m_CloudManagement.m_caseTable.getTableModel();
        
        int rows = m_CloudManagement.m_caseTable.getTableModel().getRowCount();
        if(rows>0)
        {
          int cnt =0;
          for(; cnt<rows;cnt++)
          {
            CCloudCase cc = (CCloudCase)tableModel.getValueAt(cnt, 1);
            final CPatient p = cc.getCPatient();
            if(p!=null&&p.getPersonID()==id)
            {
              m_CloudManagement.m_caseTable.setRowSelectionInterval(cnt, cnt);
              m_App.showBusyAnim(true);
              new Thread(new Runnable()
              {
                public void run()
                {
                  m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  m_CloudManagement.onDownloadImportOpen(false);
                  m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                }
              }).start();
              break;
            }
          }
        }
       
      }
    };
    
    // The actions argument here is a; the list title is the active-cases label.
    PatientListScrollPane recentpanel_outer = new PatientListScrollPane( m_App, m_ResourceProxy, a, ResBase.L_ACTIVE_CASES, null );
    
    Thread writer1 = new Thread(){
      @Override
      public void run(){
        
        // Cloud data needs a logged-in user, so this thread polls every 100 ms until there is one.
        // It keeps that user: a logout meanwhile sets the application's user to null.
        CUser user = m_App.getCurrentUser();
        if( user == null )
        {
          //wait for user to login
          System.out.println("PatientPanel:createCloudPanel:waiting until user logs in to Romexis...");
          do
          {
            try
            {
              Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {

            }
          }while((user = m_App.getCurrentUser())==null);
        }
        String cloudUserName = user.getCPerson().getCloudUserName();
        // Authentication is checked up to ten times, 200 ms apart (about 2 s). The check after the
        // loop then decides.
        int count=0;
        //wait until authenticated
        while(!m_CloudManagement.m_CloudServices.isAuthenticated( cloudUserName))
        {
          try
          {
            Thread.sleep( 200 );
          }
          catch( Exception e1)
          {
            
          }
          count++;
          if(count==10)
            break;
        }
        
        if(!m_CloudManagement.m_CloudServices.isAuthenticated( cloudUserName))
        {
          System.out.println("PatientPanel:createCloudPanel:user is not authenticated:"+cloudUserName);
          // Without authentication, an error message replaces the list and this thread ends, so no
          // polling starts for the cloud list.
          SwingUtilities.invokeLater( new Runnable(){

            @Override
            public void run()
            {
              recentpanel_outer.showErrorMsg( "<html><center>No Connection to Cloud.<br>Please check Cloud Account<br>and Network Settings.</center>" );
            }} );
          return;
        }
        else
        {
          recentpanel_outer.showBusy("Waiting for Case Information...");
        }
        
        // The polling thread is started from a task on the event dispatch thread. It loops until
        // an exception, such as an interrupted sleep, ends it.
        SwingUtilities.invokeLater( new Runnable(){

          @Override
          public void run()
          {
            new Thread(new Runnable(){
              @Override
              public void run()
              {
                try
                {
                  while(true)
                  {
                    // An empty case table leaves the list untouched for that round.
                    int rows = m_CloudManagement.m_caseTable.getTableModel().getRowCount();
                    if(rows>0)
                    {
                      RxTableModelCloud tableModel = m_CloudManagement.m_caseTable.getTableModel();
                      final ArrayList<CPatient> patients = new ArrayList<CPatient>();
                      final ArrayList<Integer> activeDates = new ArrayList<Integer>();
    
                      int cnt1;
                      for(cnt1=0;cnt1<rows;cnt1++)
                      {
                        String status = (String) tableModel.getValueAt(cnt1, 0);
                        CCloudCase cc = (CCloudCase)tableModel.getValueAt(cnt1, 1);
    
                        CPatient p = cc.getCPatient();
                        // Rows without a patient are skipped. Each kept patient gets the file
                        // status string as attribute 201 and, when present, the description as
                        // attribute 202. The case creation date becomes its list date.
                        if(p!=null)
                        {
                          p.setAttrib( 201, cc.getFileStatusStr() );
                          if(cc.getDecDescription()!=null)
                            p.setAttrib( 202, cc.getDecDescription() );
                          patients.add(p);
                          activeDates.add( cc.getCreateDate() );  
                        }
                        
                      }
                      
                      // Person IDs are compared in order, so only a change in the set or order of
                      // cases updates the list. For example, previous [5, 8] and new [5, 8] are
                      // the same, while [8, 5] updates. An empty previous list always counts as
                      // different.
                      boolean same = false;
                      if(m_RecentCloudCases!=null&&!m_RecentCloudCases.isEmpty()&&patients.size()==m_RecentCloudCases.size())
                      {
                        
                        int si = patients.size();
                        int cnt=0;
                        while(cnt<si)
                        {
                          if(patients.get( cnt ).getPersonID()!=m_RecentCloudCases.get(cnt).getPersonID())
                          {
                            break;
                          }
                          cnt++;
                        }
                        if(cnt==si)
                        {
                          same=true;
                        }
                      }
                      
                      if(!same)
                      {
                        SwingUtilities.invokeLater( new Runnable(){

                          @Override
                          public void run()
                          {
                            recentpanel_outer.setPatientList(patients, activeDates); 
                          }} );
                        
                        // Replaced on the poll thread after the list update is queued.
                        m_RecentCloudCases=patients;
                      }
                    }
                    Thread.sleep( 1000 );
                  }
                }
                catch( Exception e1 )
                {
                  e1.printStackTrace(System.out);
                }
                
              }
            }).start();
          }} );
        
      }

    };
    // The thread starts before the list is added to the tile. The method returns m_CloudPanel
    // itself, which addFadeBoxPanel places in the cloud tile.
    writer1.start();
    m_CloudPanel.add(recentpanel_outer);
    m_CloudPanel.add(Box.createVerticalGlue());
    m_CloudPanel.setBackground(LAFConstants.TAB_BLUE);
    setBackground(LAFConstants.TAB_BLUE);
    return m_CloudPanel;
    
    
  }



  /**
   * Intentionally does nothing.
   */
  public void setSelected()
  {
  }

  @Override
  protected void onOK()
  {
    
  }

  /**
   * Cancel only revalidates the layout.
   */
  @Override
  protected void onCancel()
  {
    revalidate();
  }

  /**
   * The new look sets no initial focus; the tabbed look passes the call to the "all patients"
   * panel.
   */
  @Override
  public void setInitialFocus()
  {
    if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
      return;
    
    if(m_PatientSelectionPanel!=null)
      m_PatientSelectionPanel.setInitialFocus();
  }
  
  /**
   * Holds the components of one tile so other code can reach them. Only createSearchPanel fills
   * them, and m_PatientTable is never set in this class. Being an inner class, each instance is
   * tied to this PatientPanel.
   */
  public class SearchPanel extends JPanel implements IStretchableModePanel{
    
    public RxTable m_PatientTable;
    public PatientListScrollPane m_PatientListScrollPane;
    public JButton m_AddPatientButton;
    public JTextField m_SearchText;
    
    /**
     * The mode is ignored.
     */
    @Override
    public void setMode( int mode )
    {
    }
    
  }
  
  /**
   * Modes 1 to 3 are mini, tile and maximised; SearchPanel accepts and ignores them.
   */
  public interface IStretchableModePanel
  {
    public static final int MODE_MINI = 1;
    public static final int MODE_TILE = 2;
    public static final int MODE_MAX = 3;
    
    void setMode(int mode);
  }
  
  /**
   * Declared last, but field initializers still run before the constructor body, so the value
   * assigned in createUI is not overwritten.
   */
  boolean m_FullDICOM = false;

}
