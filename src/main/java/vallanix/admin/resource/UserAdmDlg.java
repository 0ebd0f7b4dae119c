/*
 * Builds a modal, tabbed dialog that creates a new user or edits an existing one, and saves it
 * through the resource proxy when OK is pressed. The constructor reloads the user by username from
 * the server and builds the tabs with create_GUI. In edit mode it then fills them with
 * setUserFields, and the cloud and DDX connectors supply their own tabs and are told the loaded
 * user. On OK, onOK reads the user, person, attributes and ticked groups back from the tabs and
 * validates them. It then runs insertUser with its duplicate checks, or updateUser, which calls
 * the proxy only when something differs from the stored user. Group checkboxes are matched to
 * m_CGroups by position, and m_CUser holds the loaded, inserted or updated user, or null in insert
 * mode, after cancel or after a rejected insert.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.ddx.DDXConnector;
import belsatec.iadmin.AdmTools;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.cloud.CloudConnector;
import vallanix.module.LoginModule;
import vallanix.patient.InputPanelAddress;
import vallanix.patient.InputPanelContact;
import vallanix.patient.InputPanelPerson;
import vallanix.patient.InputPanelPhoto;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * Lets create or edit user with mandatory group
 */
final public class UserAdmDlg extends RxDialog
{
   /**
    * Null means insert mode. After a successful OK it holds the user returned by the proxy, and
    * onCancel resets it to null so callers of getCUser can tell that nothing was saved.
    */
   private CUser m_CUser = null;
   /**
    * All groups loaded in the constructor. Position n in this list pairs with m_groupBoxes[n] in
    * both setUserFields and getGroupsFromUI.
    */
   private LinkedList<CGroup> m_CGroups = null;
   
   private IResourceProxy m_ResourceProxy;
   private CloudConnector m_CloudConnector;
   private DDXConnector m_DDXConnector;
   private IRxApplication m_App;
   
   /**
    * Labels and fields of the User tab, indexed by the IDXU_ constants; both arrays get
    * NUM_U_FIELDS entries in createUserFields.
    */
   private String [] m_labelStringsUser;
   private JTextField [] m_entryFieldsUser;
   /**
    * Only created by createGroupPanel when groups exist: one box per group name, in the same order
    * as m_CGroups.
    */
   private JCheckBox [] m_groupBoxes;
   
   // Provider Types for Combo box
   private String [] m_ProviderTypes = new String[]{ResResource.L_DOCTOR,
                                                   ResResource.L_STUDENT,
                                                   ResResource.L_HYGIENIST};

   // Database equivalent codes for above
   private int [] m_ProviderCodes    = new int[]   {1,3,2};
   
   // User rooles
   private JCheckBox m_CheckBoxIsProvider;
   private JCheckBox m_CheckBoxIsPatient;
   /**
    * Entry i of m_ProviderTypes is saved as m_ProviderCodes[i]; for example, the second entry is
    * saved as code 3. An index of -1 means no provider type is chosen.
    */
   private JComboBox m_ComboProviderType;
   /**
    * Ticked by setUserFields when stored attribute 107 equals 1; onOK turns its state back into
    * attributes 107, 108 and 109.
    */
   private JCheckBox m_CheckBoxLockedUser;

   // Input panels for UserData
   private InputPanelPerson     m_InputPanelPerson;
   private InputPanelAddress    m_InputPanelHomeAddress;
   private InputPanelContact    m_InputPanelContact;
   private InputPanelPhoto      m_InputPanelPhoto;
   /**
    * Optional extra tab that the application returns under the key "clinic". It is null when the
    * application offers none, and each use here checks for null first.
    */
   private IUserAdminPanel      m_InputPanelClinic;
   
   private JCheckBox            m_CheckBoxUseOtherAccount;
   private JTextField           m_InputSubscription;
   
   // User data panels
   private JTabbedPane m_TabbedPane;
   /**
    * The tab panels are kept as fields so validation and selectCloudTab or selectDDXTab can select
    * a tab by component, since the Photo and Clinic tabs are not always present.
    */
   private JPanel m_TabUser;
   private JPanel m_TabContact;
   private JPanel m_TabPhoto;
   private JPanel m_TabOnline;
   private JPanel m_TabDDX;
   
   // some helpers
   private static final int IDXU_USERNAME       = 0;
   private static final int IDXU_PASSWORD       = 1;
   private static final int IDXU_RT_PASSWORD    = 2;
   private static final int IDXU_ADUSERNAME     = 3;
   

   /**
    * Size of the User tab arrays; it must stay one above the largest IDXU_ index.
    */
   private static final int NUM_U_FIELDS        = 4;
   
   /**
    * "Add/Edit User" Dialog
    * 
    * @param userFrame parent frame
    * @param user user to edit, looked up by its username; null means insert mode.
    * @param resProxy proxy for communication
    * @param app application
    */
   public UserAdmDlg (final Frame userFrame, final CUser user, final IResourceProxy resProxy, final IRxApplication app )
   {
      // Loads the groups, reloads the user by username, builds the GUI, then fills the fields and
      // hands the user to both connectors. If the lookup throws, an error is logged and shown and
      // m_CUser stays null. In that case the dialog falls back to insert mode with the add title.
      super(userFrame, "", true, true);
      
      m_ResourceProxy = resProxy;
      m_App           = app;
      // create cloudConnector to fetch data from Cloud & show state, before CUser is updated
      m_CloudConnector = new CloudConnector(app);
      m_DDXConnector = new DDXConnector(app);
       // remember search context
      User selectedUser = new User();
      
      // Only the username goes into the search key, so the server lookup below matches by username
      // alone and works from the server's current data rather than the passed-in object.
      if (user!=null && user.getUser()!=null)
         selectedUser.setUsername(user.getUser().getUsername());

      // Loaded before create_GUI because createGroupPanel builds one checkbox per group.
      m_CGroups = AdmTools.getCGroups(this, resProxy);
      
      if ( user == null)
      {
         m_CUser = null;
      }
      else
      {
         try
         {
            m_CUser = resProxy.getCUser(resProxy.getUser(selectedUser));
         }
         catch (Exception e)
         {
            e.printStackTrace();
            RxLogWriter.writeLogMsg(AdmText.M_USER_WAS_NOT_FOUND +"\n" + e, true);
            JOptionPane.showMessageDialog(UserAdmDlg.this, AdmText.M_USER_WAS_NOT_FOUND +"\n\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
         }
      }

      // The new-look property is switched off only while create_GUI builds the components, and the
      // saved value is written back right after, so the stored setting is the same once the
      // constructor returns.
      boolean oldStyle = RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK);
      RxProperties.setProperty(RxProperties.KEY_B_NEWLOOK, false);
      create_GUI(userFrame); 
      RxProperties.setProperty(RxProperties.KEY_B_NEWLOOK, oldStyle);
      
      setLocationRelativeTo(userFrame);

      // setUserFields writes into widgets made by create_GUI, so it must run after it; in insert
      // mode the fields stay empty.
      if ( m_CUser == null )
         setTitle(AdmText.L_ADD_USER);
      else
      {
         setTitle(AdmText.L_UPDATE_USER);
         setUserFields();
      }
      // The connectors receive the user only after create_GUI has already taken their panels; in
      // insert mode they are given null.
      m_CloudConnector.setUser(m_CUser); 

      m_DDXConnector.setUser(m_CUser);
      
      // Second pack, after the title and field contents are set; create_GUI already packed once.
      pack();
   }
    
   public CUser getCUser ()
   {
      // Null after cancel, in insert mode before a successful OK, or after insertUser rejected the
      // data.
      return m_CUser;
   }

   /**
    * creates the gui
    */
   private void create_GUI (final Frame userFrame)
   {
      // Builds the tabs in this order: User, Personal, Contact, Photo only when editing, Online,
      // DDX, and Clinic when the application supplies it. The User text fields must exist first,
      // because the user input panel and the final focus request use them.
      createUserFields();
      
      JPanel inputPanelUser;
      JPanel rolePanel;
      JPanel groupPanel;
      JPanel userLockingPanel;
      
      m_TabUser = PanelFactory.createEmptyPanel(1);

      inputPanelUser = PanelFactory.createInputPanel(m_labelStringsUser, m_entryFieldsUser, null);
      inputPanelUser.setBorder(BorderFactory.createTitledBorder(AdmText.L_USER));
      rolePanel = UserAdmDlg.this.createRolePanel();
      groupPanel = createGroupPanel(m_TabUser);
      
      // For the built-in administrator account, the group and role controls are disabled,
      // including components one level inside each child container, so that account's groups and
      // roles cannot be edited here.
      if (m_CUser!=null && m_CUser.getUser()!=null && m_CUser.getUser().getUserID()==CUser.UID_ADMINISTRATOR)
      {
         groupPanel.setEnabled(false);
         int compos=groupPanel.getComponentCount();
         for (int i=0; i<compos; i++)
         {
            Component c = groupPanel.getComponent(i);
            
            c.setEnabled(false);
            if (c instanceof Container)
            {
               int subcompos=((Container)c).getComponentCount();
               for (int j=0; j<subcompos; j++)
               {
                  ((Container)c).getComponent(j).setEnabled(false);
               }
            }
         }
         rolePanel.setEnabled(false);
         compos=rolePanel.getComponentCount();
         for (int i=0; i<compos; i++)
         {
            Component c = rolePanel.getComponent(i);
            c.setEnabled(false);
            if (c instanceof Container)
            {
               int subcompos=((Container)c).getComponentCount();
               for (int j=0; j<subcompos; j++)
               {
                  ((Container)c).getComponent(j).setEnabled(false);
               }
            }
         }
      }
      
      userLockingPanel = createUserLockingPanel();

      JComponent [] panels;
      
      panels = new JComponent[] {inputPanelUser,
                                 m_InputPanelContact,
                                 rolePanel, 
                                 groupPanel,
                                 userLockingPanel};
      LayoutTools.makeSameSize(panels, (short) 1);
      
      m_TabUser.add(inputPanelUser);
      m_TabUser.add(PanelFactory.createFillerY());
      m_TabUser.add(groupPanel);
      m_TabUser.add(PanelFactory.createFillerY());
      m_TabUser.add(rolePanel);
      m_TabUser.add(PanelFactory.createFillerY());
      m_TabUser.add(userLockingPanel);
      
      // Create contact data panel
      m_InputPanelPerson = new InputPanelPerson(true, userFrame);
      m_InputPanelPerson.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_PERSONAL));
      // Address number 1 is the one setUserFields loads into this panel and the only address onOK
      // reads back.
      m_InputPanelHomeAddress = new InputPanelAddress(1);
      m_InputPanelHomeAddress.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ADDRESS));
      m_InputPanelContact = new InputPanelContact();
      m_InputPanelContact.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_CONTACT));   
      
      m_InputPanelPhoto = new InputPanelPhoto(m_App, null, null);
      m_TabContact = PanelFactory.createEmptyPanel(1);
      m_TabContact.add(m_InputPanelHomeAddress);
      m_TabContact.add(PanelFactory.createFillerY());
      m_TabContact.add(m_InputPanelContact);
      
      m_TabPhoto = PanelFactory.createEmptyPanel(0);
      m_TabPhoto.add(Box.createHorizontalGlue());
      m_TabPhoto.add(m_InputPanelPhoto);
      m_TabPhoto.add(Box.createHorizontalGlue());
      
      // get tab from Cloud connector, which handles all the behaviour
      m_TabOnline = m_CloudConnector.getPanel();
      
      m_TabbedPane = new JTabbedPane();
      // Tab order matters: selectCloudTab and selectDDXTab disable tabs 0 to 2 by index, which are
      // User, Personal and Contact.
      m_TabbedPane.add (AdmText.L_USER,m_TabUser);
      m_TabbedPane.add (ResResource.L_REG_PERSONAL,m_InputPanelPerson);
      m_TabbedPane.add (ResResource.L_REG_CONTACT,m_TabContact);
      if (m_CUser != null) // means there is a person, thus a photo can be selected
         m_TabbedPane.add (ResResource.L_PHOTO,m_TabPhoto);
      m_TabbedPane.add (ResResource.L_ONLINE_TAB,m_TabOnline);
      
      // get panel from DDX connector, which handles all the behaviour
        m_TabDDX = m_DDXConnector.getPanel();
        m_TabbedPane.add (ResResource.L_DDX_TAB, m_TabDDX);
      
      // add clinic tab if available
      m_InputPanelClinic = m_App.getUserAdminPanel("clinic");
      // Without a clinic panel, no Clinic tab is added and m_InputPanelClinic stays null.
      if (m_InputPanelClinic != null)
      {
         m_InputPanelClinic.createUI();
         m_TabbedPane.add (ResResource.L_CLINIC,m_InputPanelClinic);
      }
      
      // Set up the dialog's content pane:
      JPanel contentPane = (JPanel)this.getContentPane();
      contentPane.setBorder(PanelFactory.createFillerBorder());
      
      contentPane.add(m_TabbedPane);
      this.addOkCancelPanel();
      this.pack();
      // Focus starts on the username field; in edit mode setUserFields later makes that field
      // non-focusable.
      m_entryFieldsUser[IDXU_USERNAME].requestFocusInWindow();
   }
   
   private boolean exportKeys()
   {
       String keyString = m_CUser.getCPerson().getPrivateKey();
       m_CUser.getCPerson().getPublicKey();
       
       if (keyString != null) {
           String name = m_CUser.getLastName() + m_CUser.getFirstName();
            File file = new File(name + "prvkey");
            try {
                Writer output = new BufferedWriter(new FileWriter(file));
                //FileWriter always assumes default encoding is OK!
                output.write(keyString);
                output.close();
            } catch (Exception ex) {
                System.out.println("Could not export key2 to a file");
            }
            String keyString2 = m_CUser.getCPerson().getPublicKey();
            File file2 = new File(name + "pubvkey");
            try {
                Writer output = new BufferedWriter(new FileWriter(file2));
                //FileWriter always assumes default encoding is OK!
                output.write( keyString2);
                output.close();
            } catch (Exception ex) {
                System.out.println("Could not export key2 to a file");
            }
       }
       return true;
   }
   
   /**
    * @param tabUser used for space caluation
    * @return panel containing a panl of groups
    */
   private JPanel createGroupPanel(final JPanel tabUser)
   {
      // Lays the group checkboxes out in two columns separated by equal margins. Without groups,
      // only the titled border remains and m_groupBoxes is not created.
      JPanel panelGroups = PanelFactory.createEmptyPanel(0);
      
      if (m_CGroups != null && m_CGroups.isEmpty() == false)
      {
         String[] groupNames = AdmTools.getGroupNames();
         
         // The boxes follow the order of AdmTools.getGroupNames. setUserFields and getGroupsFromUI
         // assume this matches the order of m_CGroups.
         m_groupBoxes = UITools.createCheckBoxes(groupNames, true);
        
         // split components to left and right panels
         JComponent[] leftCheckBoxes = new JComponent[m_groupBoxes.length];
         JComponent[] rightCheckBoxes = new JComponent[m_groupBoxes.length];
         // maybe there are more components in left panel than in right
         int divider = m_groupBoxes.length - (m_groupBoxes.length/2);
         if ( m_groupBoxes.length < 4 )
            divider = m_groupBoxes.length;
         
         for(int i=0;i<divider;i++)
            leftCheckBoxes[i]=m_groupBoxes[i];
         for(int i=divider;i<m_groupBoxes.length;i++)
            rightCheckBoxes[i]=m_groupBoxes[i];
         
         JPanel leftGroupPanel = PanelFactory.createVerticalComponentPanel(leftCheckBoxes,null);
         JPanel rightGroupPanel = PanelFactory.createVerticalComponentPanel(rightCheckBoxes,null);
         
         // add it to a panel with flexible width, spreading the free space as margins
         Dimension rDim = leftGroupPanel.getMaximumSize();
         Dimension tDim = rightGroupPanel.getMaximumSize();

         Dimension uDim = tabUser.getMaximumSize();
         // The free width of tabUser minus both columns is split into three gaps. For example, 600
         // - (200 + 160) = 240 gives 80 per gap. No gaps are added when the result is not
         // positive.
         int rFlexWidth = uDim.width - (rDim.width + tDim.width);
         int margin = rFlexWidth / 3;
         
         if (margin > 0)
            panelGroups.add(Box.createRigidArea(new Dimension(margin,0)));
         panelGroups.add(leftGroupPanel);
         if (margin > 0)
            panelGroups.add(Box.createRigidArea(new Dimension(margin,0)));
         panelGroups.add(rightGroupPanel);
         if (margin > 0)
            panelGroups.add(Box.createRigidArea(new Dimension(margin,0)));
      }
      
      panelGroups.setBorder(BorderFactory.createTitledBorder(AdmText.L_MEMBER_OF_GROUPS));
      return panelGroups;
   }
   
   /**
    * Creates a panel for User roles
    */
   private JPanel createRolePanel()
   {
      // The combo is created before the provider action because the action enables or disables it
      // whenever the provider box is clicked.
      m_ComboProviderType = PanelFactory.createComboBox(m_ProviderTypes);
      
      // Provider checkbox
      // act as provider checkbox has a listener
      AbstractAction providerAction;
      
      providerAction = new AbstractAction(AdmText.L_USER_IS_PROVIDER)
      {
         public void actionPerformed(ActionEvent evt)
         {
            AbstractButton button = (AbstractButton)evt.getSource();
            // Unticking clears the choice to index -1, so after ticking again a new type must be
            // chosen before onOK stores attribute 50.
            if (button.isSelected() == false )
            {
               m_ComboProviderType.setSelectedIndex(-1);
               m_ComboProviderType.setEnabled(false);
            }
            else
            {
               m_ComboProviderType.setEnabled(true);
            }
         }
     };
      
      m_CheckBoxIsProvider = new JCheckBox(providerAction);
      m_CheckBoxIsPatient = new JCheckBox(AdmText.L_USER_IS_PATIENT);
      
      m_CheckBoxIsProvider.setAlignmentX(Component.LEFT_ALIGNMENT);
      m_CheckBoxIsProvider.setAlignmentY(Component.TOP_ALIGNMENT);
      m_CheckBoxIsPatient.setAlignmentX(Component.LEFT_ALIGNMENT);
      m_CheckBoxIsPatient.setAlignmentY(Component.TOP_ALIGNMENT);
      

      // Role specific data
      JPanel panelUser = PanelFactory.createEmptyPanel(1);
      panelUser.setBorder(BorderFactory.createTitledBorder (AdmText.L_ROLES));

      JPanel panelPT =  PanelFactory.createEmptyPanel(0);
      panelPT.add( PanelFactory.createFillerX());
      panelPT.add( PanelFactory.createFillerX());
      panelPT.add( new JLabel(AdmText.L_PROVIDER_TYPE));
      panelPT.add(m_ComboProviderType);
      
      panelUser.add(m_CheckBoxIsProvider);
      panelUser.add(panelPT);
      panelUser.add(m_CheckBoxIsPatient);
      
      return panelUser;
   }
   
   /**
    * Panel containing subscription data, ie. user name
    * @return Panel containing subscription data
    */
   private JPanel CreateOnlineSubscriptionPanel()
   {

      AbstractAction altAccountAction;
      AbstractAction altVerifyAction;

      altAccountAction = new AbstractAction(ResResource.L_ONLINE_CB_OTHER_ACC)
      {
         public void actionPerformed(ActionEvent evt)
         {
            AbstractButton button = (AbstractButton)evt.getSource();
            if (button.isSelected() == false )
            {
            }
         }
     };
     
         
     m_CheckBoxUseOtherAccount = new JCheckBox(altAccountAction);m_CheckBoxUseOtherAccount.setEnabled(false);
      
     altVerifyAction = new AbstractAction(ResResource.L_ONLINE_VERIFY)
     {
            public void actionPerformed(ActionEvent evt)
            {
               AbstractButton button = (AbstractButton)evt.getSource();
               if (button.isSelected() == false )
               {
               }
            }
        };
         
        JButton verifyButton = new JButton(altVerifyAction);
        verifyButton.setEnabled(false);
        m_CheckBoxUseOtherAccount.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxUseOtherAccount.setAlignmentY(Component.TOP_ALIGNMENT);
        
        m_InputSubscription = new JTextField(40);
        m_InputSubscription.setEnabled(false);

         
        // Subscription data
        JPanel panelSubs = PanelFactory.createEmptyPanel(1);
        panelSubs.setBorder(BorderFactory.createTitledBorder (ResResource.L_ONLINE_SUBSCRIPTION_GB));

        JPanel panelUserName =  PanelFactory.createEmptyPanel(0);
        panelUserName.add( PanelFactory.createFillerX());
        panelUserName.add( PanelFactory.createFillerX());
        panelUserName.add( new JLabel(ResResource.L_ONLINE_SUBSCR_USER));
        panelUserName.add(m_InputSubscription);
        panelUserName.add(verifyButton);
      
        panelSubs.add(m_CheckBoxUseOtherAccount);
        panelSubs.add(panelUserName);
      
      
      return panelSubs;
   }

    /**
     * Creates a panel for user locking
     */
    JPanel createUserLockingPanel ()
    {
        // Starts unticked; setUserFields ticks it when stored attribute 107 equals 1.
        m_CheckBoxLockedUser = new JCheckBox(AdmText.L_UNLOCK_USER, false);
        m_CheckBoxLockedUser.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxLockedUser.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel userLockingPanel = PanelFactory.createEmptyPanel(1);
        userLockingPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_USER_LOCKING));
        userLockingPanel.add(m_CheckBoxLockedUser);

        return userLockingPanel;
    }

   /**
    * Creates user fields 
    */
   private void createUserFields()
   {
      // Username input is limited to 85 characters. The password slots are cast to JPasswordField
      // later by getUserFromUI and isInputOk, so they must hold password fields.
      m_labelStringsUser = new String[NUM_U_FIELDS];
      m_entryFieldsUser = new JTextField[NUM_U_FIELDS];
      
      m_labelStringsUser[IDXU_USERNAME]      = ResourceLabels.L_Username;
      m_labelStringsUser[IDXU_PASSWORD]      = ResourceLabels.L_Password;
      m_labelStringsUser[IDXU_RT_PASSWORD]   = ResResource.L_RETYPE_PASSWORD;
      m_labelStringsUser[IDXU_ADUSERNAME]    = ResResource.L_AD_USERNAME;
      
      m_entryFieldsUser[IDXU_USERNAME]    = new RxTextField (25);
      ((RxTextField)m_entryFieldsUser[IDXU_USERNAME]).setMaxLength(85);
      m_entryFieldsUser[IDXU_PASSWORD] = new RxPasswordField (25);
      m_entryFieldsUser[IDXU_RT_PASSWORD] = new RxPasswordField (25);
      m_entryFieldsUser[IDXU_ADUSERNAME] = new RxTextField(25);
   }
   
   /**
    * Sets user to GUI
    */
   private final void setUserFields()
   {
       // Copies m_CUser into the widgets and needs create_GUI to have run. Person data, roles,
       // lock state and clinic data are set only when the user has a CPerson; username, passwords
       // and groups are set in either case.
       CPerson cperson = m_CUser.getCPerson();

       
       if (cperson != null ) // can be null
       {
           // Contact data
           m_InputPanelPerson.setPerson(cperson.getPerson());
           m_InputPanelHomeAddress.setAddress(cperson.getAddress(1));
           m_InputPanelContact.setAttributeTexts(cperson);
           // The photo panel gets the current application user and a CPatient wrapped around this
           // user's person.
           m_InputPanelPhoto.setPatientPhoto(m_App.getCurrentUser(), new CPatient(m_CUser.getCPerson()));
        

           PersonAttrib attr;

           // patient attribute
           attr = cperson.getAttrib(CPerson.AT_PERSON_TYPE);
           // A role attribute counts only when its status is 1 and its value is non-zero;
           // otherwise the box keeps its unticked default.
           if ( attr != null && attr.getStatus() == 1 )
           {
               if (attr.getIntValue()!=0)
                  m_CheckBoxIsPatient.setSelected(true);
           }
           // provider attribute
           attr = cperson.getAttrib(2);
           if ( attr != null && attr.getStatus() == 1 )
           {
               if (attr.getIntValue()!=0)
               {
                  m_CheckBoxIsProvider.setSelected(true);

                  // provider type attribute
                  attr = cperson.getAttrib(50);

                  if ( attr != null && attr.getStatus() == 1 )
                  {
                     // Reverse lookup of the stored code in m_ProviderCodes: code 2 gives index 2,
                     // the third combo entry. An unknown code leaves n at -1 and the combo
                     // unchanged.
                     int n=-1;

                     int dbCode = attr.getIntValue();

                     for (int i=0; i<m_ProviderCodes.length; i++)
                        if (dbCode == m_ProviderCodes[i])
                           n = i;
                     if (n>-1)
                        m_ComboProviderType.setSelectedIndex(n);
                  }
               }
           }
           
           // user locked attribute
           attr = cperson.getAttrib(107);
           if ( attr != null && attr.getStatus() == 1 )
           {
              // Any value other than 1 unticks the box.
              if (cperson.getAttribInteger(107).intValue()==1)
                 m_CheckBoxLockedUser.setSelected(true);
              else
                 m_CheckBoxLockedUser.setSelected(false);
           }

           // set clinic data
           if (m_InputPanelClinic != null)
              m_InputPanelClinic.setCPerson(cperson);
       }
      
       User user = m_CUser.getUser();
      
       // The username is shown read-only and is skipped by focus, so an edited user keeps its
       // name.
       m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());
       m_entryFieldsUser[IDXU_USERNAME].setEditable(false);
       m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);
       
       m_entryFieldsUser[IDXU_ADUSERNAME].setText(user.getAduserName());
       
       // Both password fields get the stored value. With untouched fields they match in isInputOk,
       // and updateUser sees no password change and does not hash it again.
       m_entryFieldsUser[IDXU_PASSWORD].setText(user.getPassword());
       m_entryFieldsUser[IDXU_RT_PASSWORD].setText(user.getPassword());
      
       LinkedList groups = m_CUser.getGroupMemberships();

       if ( groups != null)
       {
          for (Iterator<GroupMembership> itr = groups.iterator(); itr.hasNext();)
          {
               GroupMembership groupMem = itr.next();
               // Only memberships with status 1 tick a box. Each group ID is compared with every
               // entry of m_CGroups, and a match ticks the box at that position.
               if ( groupMem.getStatus() == 1 )
               {
                  int groupID = groupMem.getGroupID();
                  // now find groupbox matching that group and select corresponding group box
                  int nGroups = m_CGroups.size();
                  for (int n=0; n<nGroups; n++)
                  {
                     if ( (m_CGroups.get(n)).getGroup().getGroupID() == groupID)
                        m_groupBoxes[n].setSelected(true);
                  }
               }
          }
       }
   }
   
   /**
    * Builds on new User(user) in edit mode or an empty User in insert mode, then sets username,
    * password and AD username from the fields. The password is still plain text here; insertUser
    * and updateUser hash it with LoginModule.crPwd.
    */
   private final User getUserFromUI(final User user)
   {
      User user_ = null ;
      
      if ( user != null )
         user_ = new User (user);
      else
         user_ = new User();
      
      user_.setUsername(m_entryFieldsUser[IDXU_USERNAME].getText());
      user_.setPassword(new String(((JPasswordField)m_entryFieldsUser[IDXU_PASSWORD]).getPassword()));
      user_.setAduserName(m_entryFieldsUser[IDXU_ADUSERNAME].getText());
      
      return user_;
   }
   
   /**
    * @return list of Groupmemberships
    */
   private LinkedList<GroupMembership> getGroupsFromUI()
   {
      // Returns one new GroupMembership per ticked box, holding only the group ID of the m_CGroups
      // entry at the same position. With nothing ticked the list is empty, and onOK rejects that.
      LinkedList<GroupMembership> groups;      
      CGroup group;
      
      groups = new LinkedList<GroupMembership>();

      int nGroups = m_CGroups.size();
      // find selected groups:
      for (int n=0; n<nGroups; n++)
      {
         if ( m_groupBoxes[n].isSelected() )
         {
            group = m_CGroups.get(n);
            GroupMembership groupMem = new GroupMembership();
            groupMem.setGroupID(group.getGroup().getGroupID());
            groups.add(groupMem);
         }
      }
      return groups;
   }
   
   /**
    * @param user user values from the UI
    * @param person person values from the UI
    * @return true if the input is valid
    */
   private boolean isInputOk(final User user, final Person person)
   {
      // A password mismatch is reported at once. The required-field checks all run and each one
      // overwrites field, so only the last missing field is named and its tab shown. For example,
      // with both last name and username empty, the User tab is selected and the username label is
      // reported.
      String field = null;

      
      if (new String (((JPasswordField)m_entryFieldsUser[IDXU_PASSWORD]).getPassword()).equals
          (new String (((JPasswordField)m_entryFieldsUser[IDXU_RT_PASSWORD]).getPassword())) == false )
      {
         JOptionPane.showMessageDialog(UserAdmDlg.this,
                                       ResResource.E_PASSWORDS_DONT_MATCH, "",
                                       JOptionPane.ERROR_MESSAGE);
          
            m_TabbedPane.setSelectedComponent(m_TabUser);
            return false;
      }
      
      if (person.getFirstName().length()==0) 
      {
         field = ResourceLabels.L_FirstName;
         m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
         m_InputPanelPerson.setInitialFocus();
      }
      
      if (person.getLastName().length()==0) 
      {
         field = ResourceLabels.L_LastName;
         m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
         m_InputPanelPerson.setInitialFocus();
      }
      
      if (user.getUsername().length()==0)
      {
         m_entryFieldsUser[IDXU_USERNAME].requestFocus();
         field = m_labelStringsUser[IDXU_USERNAME];
         m_TabbedPane.setSelectedComponent(m_TabUser);
      }
      
      if (field != null)
      {
         String errTxt = RxText.E_REQ_FIELD_MISSING;
         JOptionPane.showMessageDialog(UserAdmDlg.this, errTxt + "\n" + field , errTxt, JOptionPane.ERROR_MESSAGE);
        return false;
      }
      
      return true;
   }
   
   /**
    * Finds user from servers with given username
    * @param user User value object representing user we are looking
    * @return list of User value objects
    * @throws Exception
    */
   private LinkedList findUser(final User user) throws Exception
   {
      // make a dbUser for the search
      User dbUser = new User ();
      
      // The search object carries only the username, so any user with that name is returned;
      // insertUser treats a non-empty result as a duplicate.
      dbUser.setUsername(user.getUsername());
      return m_ResourceProxy.selectUser(dbUser);
   }
   
   /**
    * Finds existing AD logon for given user
    * @param dbUser
    * @return true/false if AD logon found
    */
   private boolean findADlogon (final User dbUser)
   {
      // Counts an AD logon as found when LoginModule.getADUser returns without throwing; any
      // exception means not found. An empty AD username is never looked up and gives false.
      // getAduserName must not return null here, because length is called on it.
      boolean adUserNameFound = false;
      String adUserName = dbUser.getAduserName();
      
      if ( adUserName.length() != 0 ) // not zero, try to get it
      {
         try
         {
            LoginModule.getADUser (m_ResourceProxy, adUserName);
            adUserNameFound = true;
         }
         catch (Exception exc)
         {
            // no AD user, do nothing ...
         }
      }
      
      return adUserNameFound;
   }
   
   /**
    * Compares two users' group memberships by group ID and status, treating a null list as size 0.
    * Different sizes make the result false, but the loop still runs. Each old membership whose
    * group is in the new user with the same status gets setClean on the new entry, as a side
    * effect. Example: old {A:1, B:1} and new {A:1} return false and mark A clean.
    */
   public static boolean areMembershipsEqual(final CUser oldUser, final CUser newUser)
   {
      boolean equal = true;
      
      LinkedList oldUserMemberships = oldUser.getGroupMemberships();
      LinkedList newUserMemberships = newUser.getGroupMemberships();
      
      int oldUserMSize = 0;
      int newUserMSize = 0;
      
      if ( oldUserMemberships != null ) oldUserMSize = oldUserMemberships.size(); 
      if ( newUserMemberships != null ) newUserMSize = newUserMemberships.size();
      
      if ( oldUserMSize != newUserMSize ) 
         equal = false;
      GroupMembership oldMember;
      GroupMembership newMember;
      
      if ( oldUserMemberships != null )
      {
         for (Iterator itr = oldUserMemberships.iterator();itr.hasNext();)
         {
            oldMember = (GroupMembership)itr.next();
            newMember = newUser.getMembership(oldMember.getGroupID());
            if (newMember == null || newMember.getStatus() != oldMember.getStatus())
            {
               equal = false;
            }
            else
               if ( newMember != null )
                  newMember.setClean();
         }
      }
      return equal;
   }
   
   /**  Set status of memberships deleted by admin
    * @param oldUser
    * @param newUser
    */
   private void markRemovedMemberships(final CUser oldUser, final CUser newUser)
   {
      // For each old membership whose group is absent from the new user, appends a copy with
      // status 3 to the new user's list, so the update carries the removal. Example: old {A, B}
      // and new {A} end as {A, B with status 3}.
      LinkedList oldUserMemberships = oldUser.getGroupMemberships();
      LinkedList newUserMemberships = newUser.getGroupMemberships();
      GroupMembership newMember;
      GroupMembership deletedMember;
      
      if ( oldUserMemberships != null )
      {
         for (java.util.Iterator itr = oldUserMemberships.iterator();itr.hasNext();)
         {
            GroupMembership oldMember = (GroupMembership) itr.next();
            newMember = newUser.getMembership(oldMember.getGroupID());
           
            if (newMember == null )
            {
               deletedMember = new GroupMembership(oldMember);
               deletedMember.setStatus(3);
               newUserMemberships.add(deletedMember);
            }
         }
      }
   }
   
   
   /**
    * Inserts values from GUI to role, user, user logins and group memberships
    * Includes checking duplicate users and logins
    */

    private CUser insertUser(final CUser addedUser) throws Exception
    {
       // Runs three duplicate checks in order: person external ID, username, then AD username. It
       // returns null after the first warning that applies, which leaves the dialog open.
       // Otherwise it returns what the proxy's insertUser returns.
       User newUser  = addedUser.getUser();
        Person newPerson = addedUser.getCPerson().getPerson();

        // A non-null result means a person with this external ID already exists; the Personal tab
        // is shown so it can be corrected.
        if (ResTools.findPersonByExtID(m_ResourceProxy, newPerson.getExternalID(), null) != null) {
            JOptionPane.showMessageDialog(UserAdmDlg.this,
                    ResResource.E_PERSON_EXISTS,
                    ResResource.T_PERSON_EXISTS, JOptionPane.WARNING_MESSAGE);

            m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
            m_InputPanelPerson.setInitialFocus();

            return null;
        }

        LinkedList usersInDb = findUser(newUser);
        if (usersInDb != null && usersInDb.size() > 0) {
            JOptionPane.showMessageDialog(UserAdmDlg.this,
                    AdmText.M_USER_EXISTS,
                    AdmText.T_USER_EXISTS, JOptionPane.WARNING_MESSAGE);
            return null;
        }
        if (findADlogon(newUser)) {
            JOptionPane.showMessageDialog(UserAdmDlg.this,
                    AdmText.M_ADUSER_EXISTS,
                    AdmText.T_USER_EXISTS, JOptionPane.WARNING_MESSAGE);
            return null;
        }
       
       // Hashing happens only after all duplicate checks pass. A false result from the cloud
       // validation below still aborts without inserting.
       newUser.setPassword(LoginModule.crPwd(newUser.getPassword()));

       // set password changed date attribute for new user
       addedUser.getCPerson().setAttrib(109, RxTimeTools.getDateInt());

        // check that option values for cloud values (e.g. tenantid) are correct
        if (!m_CloudConnector.validateCloudValues(addedUser)) {
            return null;
        }

       return m_ResourceProxy.insertUser(addedUser);
        
    }
   
   /**
    * @param updatedUser
    * @param updatedPerson
    * @param groups
    * @return false if the update was rejected
    * @throws Exception
    */
    private boolean updateUser(final User updatedUser, final CPerson updatedPerson, final LinkedList<GroupMembership> groups)
            throws Exception {
       // Works out whether anything differs from m_CUser, copies the stored IDs into the new
       // objects, and calls the proxy only when change ends up true. Returns false only on an AD
       // name clash or failed cloud validation. With no changes it returns true without sending an
       // update.
       boolean change = false;
       User u = m_CUser.getUser();
       Person person = m_CUser.getCPerson().getPerson();
       Person updatedPersonPerson = updatedPerson.getPerson();
       
       // The edited Person gets the stored person ID, so the update applies to the same person.
       updatedPersonPerson.setPersonID( person.getPersonID());

       // check for new UserName that it is not duplicate
       if (updatedUser.getAduserName() != null)
       {
          // The AD logon is looked up only when the AD name differs from the stored one, so
          // keeping the user's own AD name does not trigger the duplicate warning.
          if (updatedUser.getAduserName().equals(u.getAduserName()) == false)
          {
             if ( findADlogon (updatedUser) )
             {
                JOptionPane.showMessageDialog(UserAdmDlg.this,
                                             AdmText.M_ADUSER_EXISTS,
                                             AdmText.T_USER_EXISTS, JOptionPane.WARNING_MESSAGE);
                   return false;
             }
          }
       }
       
       
       // check person data
       if ( ((person.getGender()==null && updatedPersonPerson.getGender()!= null) || 
             (person.getInitials()==null && updatedPersonPerson.getInitials()!= null) || 
             (person.getMaidenName() == null && updatedPersonPerson.getMaidenName()!= null) || 
             (person.getMaritalStatus() == null && updatedPersonPerson.getMaritalStatus()!= null) || 
             (person.getNameSuffix()==null && updatedPersonPerson.getNameSuffix()!= null) || 
             (person.getNickName()==null && updatedPersonPerson.getNickName()!= null) || 
             (person.getOccupation()==null && updatedPersonPerson.getOccupation() !=null)  || 
             (person.getSecondName()==null && updatedPersonPerson.getSecondName()!= null) || 
             (person.getThirdName() == null && updatedPersonPerson.getThirdName()!= null) || 
             (person.getTitle() == null && updatedPersonPerson.getTitle()!= null ))) 
          change = true; 
       // next, check the rest of person's data fields 
       else if ( person.isEqual(updatedPersonPerson)== false )
          change = true;
       else if (updatedPerson.isDirty()==false)
       {
          change = true; // there are changes, because some attributes are changed
       }
       else
          updatedPersonPerson.setClean();
       
       // if not dirty yet, check data from tabPerson too:
       if (m_CUser.getCPerson().attributesEqual(updatedPerson,true)==false) 
          change = true;
       
       
       // check user data
       updatedUser.setUserID(m_CUser.getUser().getUserID());
       // IDs are taken from the stored user, so the update targets the same user and person
       // whatever getUserFromUI produced.
       updatedUser.setPersonID(m_CUser.getUser().getPersonID());
       updatedUser.setExternalID(m_CUser.getUser().getExternalID());
       updatedUser.setSystemID(m_CUser.getUser().getSystemID());

       // An AD name that was null before and is set now, or that differs from the stored one,
       // counts as a change.
       if (updatedUser.getAduserName() != null)
       {
          if ( u.getAduserName() != null )
          {
             if (updatedUser.getAduserName().equals(u.getAduserName()) == false)
                change = true;
          }
          else
             change = true;
       }

       if ( updatedUser.getUsername().equals(u.getUsername()) == false ||
            updatedUser.getPassword().equals(u.getPassword())== false || 
            change )
       {
          // The password is compared as stored, so it is hashed only when the field text differs
          // from the stored value. In that case attribute 108 is reset to 0 and attribute 109 is
          // set to today's date.
          if ( updatedUser.getPassword().equals(u.getPassword())== false )
          {
             updatedUser.setPassword(LoginModule.crPwd(updatedUser.getPassword()));
             // reset password strength and set password changed date
             updatedPerson.setAttrib(108, 0);
             updatedPerson.setAttrib(109, RxTimeTools.getDateInt());

          }
          updatedUser.setUpdatedDate(0);
          updatedUser.setUpdatedTime(0);
          change = true;
       }
       else
       {
          updatedUser.setClean();
       }
       
       // Find out if there is a change in groups, as well.

        CUser tempUser = new CUser(updatedPerson, updatedUser, groups, null);

       // The membership comparison runs before markRemovedMemberships appends removed groups to
       // tempUser. It also marks unchanged memberships clean.
       if (areMembershipsEqual(m_CUser, tempUser)==false)
          change = true;
       // go through all memberships, and bookkeep what have been deleted by admin.
       markRemovedMemberships(m_CUser, tempUser);

       // check that option values for cloud values (e.g. tenantid) are correct
       if (!m_CloudConnector.validateCloudValues(tempUser)) {
           return false;
       }
       // check whether there are changes in cloud values (e.g. enabled)
       // if so, we need to change dirty flag to make CPerson bookkeep changes
       boolean cloudStateChanged = m_CloudConnector.cloudValuesChanged(m_CUser, tempUser);
       // A cloud change forces an update even when nothing else changed, and later triggers the
       // restart notice.
       if (cloudStateChanged || change) {
            change = true;
        }

       // check option values for DDX
       m_DDXConnector.validateCloudValues(tempUser);
       // check whether there are changes in DDX values
       // if so, we need to change dirty flag to make CPerson bookkeep changes
       if (m_DDXConnector.cloudValuesChanged(m_CUser, tempUser) || change) {
            change = true;
        }

        if (change) {
           // The proxy's result is merged into m_CUser, so getCUser reflects the saved state;
           // permissions are then reloaded for the new memberships.
           tempUser = m_ResourceProxy.updateUser(m_CUser, tempUser);
           m_CUser.updateContents(tempUser);
           if (groups != null){
              int [] permissions = m_ResourceProxy.getPermissions(m_CUser.getGroupMemberships());
              m_CUser.setPermissions(permissions);
          }

           // if cloud state changed, alert operator about the need to restart client
           if (cloudStateChanged) {
               String message = ResBase.MSG_CLOUD_SETTINGS_REQUIRE_RESTART;
               String title = ResBase.L_TALTALOR_ONLINE;
               JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
           }
        }

        return true;
    }

    protected int getHelpCode() {
        return 913;
    }

    /**
     * Validates the input and inserts or updates the user
     */
    protected void onOK()
   {
      // Reads the tabs into a User, Person and CPerson and validates them. It inserts when m_CUser
      // is null and updates otherwise. The dialog closes only after a successful save; each
      // rejection or failure returns early and keeps it open for corrections.
      LinkedList groups;
      CPerson cperson = null;
      User dbUser = null;
      Person dbPerson = null ;
      
      if (m_CUser != null )
      {
         dbUser = m_CUser.getUser();
      }

      // In edit mode, both getUserFromUI and getPerson build on the stored user and person.
      User newUser = getUserFromUI(dbUser);
      // if user has existing person info, select older data as a base 
      // information for this person
      if ( m_CUser != null )
      {
         dbPerson = m_CUser.getCPerson().getPerson();
         cperson =  m_CUser.getCPerson();
      }
     
      Person updatedPerson = m_InputPanelPerson.getPerson(dbPerson); 
      if (isInputOk(newUser, updatedPerson)==false)
         return;
      
      // add group memberships
      groups = getGroupsFromUI();
      // Check that we have at least one group selected!
      if (groups != null && groups.isEmpty()==false)
      {
         // Contact attributes go into the list before person attributes, and the home address
         // takes the person's language ID.
         LinkedList personAttribs = new LinkedList ();
         
         Address homeAddress;
         LinkedList addresses = new LinkedList ();
         // get person values from pages, first created by user

         m_InputPanelContact.getAttributes(personAttribs);

         m_InputPanelPerson.getAttributes(personAttribs);
        
         homeAddress = m_InputPanelHomeAddress.getAddress ();
         if (homeAddress != null)
         {
            homeAddress.setLanguageID(updatedPerson.getLanguageID());
            addresses.add(homeAddress);
         }


         CPerson updatedCPerson = new CPerson (updatedPerson, personAttribs, addresses);
         // Alert user on invalid social security number format
         if (m_InputPanelPerson.isPinValid() == false){
            String message = ResResource.E_MSG_INVALID_SSN_NUMBER;
            int answer = JOptionPane.showConfirmDialog(UserAdmDlg.this,
                                                       ResResource.Q_SAVE_ANYWAY,
                                                       message,
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.WARNING_MESSAGE );
            // JOptionPane.OK_OPTION has the same value as YES_OPTION, so answering Yes saves
            // anyway, while No or closing the prompt returns without saving.
            if ( answer != JOptionPane.OK_OPTION )
            {
               return;
            }
         }

         // make user as patient
         if (m_CheckBoxIsPatient.isSelected()) 
           updatedCPerson.setAttrib(CPerson.AT_PERSON_TYPE, 1); 
         else if  (cperson != null)
         {
            // For an existing person, an unticked role is sent as a copy of the stored attribute
            // with status 3, the same status markRemovedMemberships uses for removals. A new
            // person simply gets no attribute.
            PersonAttrib ppa = cperson.getAttrib(CPerson.AT_PERSON_TYPE);
            if (ppa != null)
            {
               ppa = new PersonAttrib (ppa);
               ppa.setStatus(3);
               updatedCPerson.addAttrib(ppa);
            }
         }
         
         // make user as provider
         if (m_CheckBoxIsProvider.isSelected()) 
         {
           updatedCPerson.setAttrib(2, 1); 
           // Attribute 50 is written only when a provider type is chosen; with index -1 only the
           // provider flag is stored. Example: the third combo entry stores code 2.
           int comboIndex = m_ComboProviderType.getSelectedIndex();
           if (comboIndex >=0)
              updatedCPerson.setAttrib(50,  
                                       m_ProviderCodes[comboIndex]); 
         }
         else if  ( cperson != null )
         {
            PersonAttrib ppa = cperson.getAttrib(2);
            if (ppa != null)
            {
               ppa = new PersonAttrib (ppa);
               ppa.setStatus(3);
               updatedCPerson.addAttrib(ppa);
            }
         }
          // An unticked lock box sets 107 to 0, resets 108 to 0 and sets 109 to today. A ticked
          // box re-adds the stored 107 with status 1 for an existing person, and adds nothing for
          // a new one.
          if (m_CheckBoxLockedUser.isSelected() == false)
          {
              updatedCPerson.setAttrib(107, 0);
              updatedCPerson.setAttrib(108, 0);
              updatedCPerson.setAttrib(109, RxTimeTools.getDateInt());
          }
          else if (cperson != null) {
              PersonAttrib ppa = cperson.getAttrib(107);
              if (ppa != null) {
                  ppa = new PersonAttrib(ppa);
                  ppa.setStatus(1);
                  updatedCPerson.addAttrib(ppa);
              }
          }
         // make person as user
         updatedCPerson.setAttrib(3, 1);

          // The clinic panel adds its attributes last, so they are part of the CPerson that is
          // inserted or compared.
          if (m_InputPanelClinic != null)
          {
              m_InputPanelClinic.getAttributes(updatedCPerson);
          }
         
         try
         {
               if ( m_CUser == null )
               {
                  // If insertUser rejects the data, m_CUser goes back to null, so the next OK
                  // attempts the insert again.
                  m_CUser = new CUser (updatedCPerson, newUser, groups, null);
                // create the new user
                  m_CUser = insertUser (m_CUser);
                  if ( m_CUser == null )
                     return;
               }
               else
               {
                  if ( updateUser(newUser, updatedCPerson, groups) == false )
                     return;
               }
         }
         catch (Exception exc)
         {
            // Server errors are shown with their message, and the dialog stays open.
            JOptionPane.showMessageDialog(UserAdmDlg.this, exc.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            exc.printStackTrace();;
            return;
         }
          dispose();
      }
      else
      {
         JOptionPane.showMessageDialog(this, AdmText.M_GROUP_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
      }
   }
    /**
     * Cancel pressed ...
     */
   final protected void onCancel()
   {
      // Clearing m_CUser lets the caller see through getCUser that nothing was saved, even in edit
      // mode.
      m_CUser = null;
      dispose();
   }
   
   /**
    * Shows the Online tab and, when asked, disables other tabs. The IDXU_ constants serve as tab
    * indices here: 0, 1 and 2 are the User, Personal and Contact tabs, and index 3 is Photo in
    * edit mode or Online in insert mode. setSelectedComponent throws IllegalArgumentException for
    * a component that is not a tab.
    */
   public void selectCloudTab(boolean disableOthers)
   {
      // If the tab is missing the catch selects another tab instead.
      try{   m_TabbedPane.setSelectedComponent(m_TabOnline);}
      catch(Exception e)
      {  m_TabbedPane.setSelectedIndex(UserAdmDlg.IDXU_ADUSERNAME);}
      
      if (disableOthers)
      {
         m_TabbedPane.setEnabledAt(UserAdmDlg.IDXU_USERNAME, false);
         m_TabbedPane.setEnabledAt(UserAdmDlg.IDXU_PASSWORD, false);
         m_TabbedPane.setEnabledAt(UserAdmDlg.IDXU_RT_PASSWORD, false);
         // The Photo tab exists only in edit mode, so its index is checked before use; create_GUI
         // adds the DDX tab in both modes.
         int photoTab = m_TabbedPane.indexOfComponent(m_TabPhoto);
         if (photoTab >= 0)
            m_TabbedPane.setEnabledAt(photoTab, false);

         m_TabbedPane.setEnabledAt(m_TabbedPane.indexOfComponent(m_TabDDX), false);
      }
   }

    /**
     * Mirrors selectCloudTab with the Online and DDX tabs swapped. It shows the DDX tab and, if
     * asked, disables the first three tabs, the Photo tab and the Online tab; the Clinic tab stays
     * enabled in both methods.
     */
    public void selectDDXTab(boolean disableOthers)
    {
       try{   m_TabbedPane.setSelectedComponent(m_TabDDX);}
       catch(Exception e)
       {  m_TabbedPane.setSelectedIndex(UserAdmDlg.IDXU_ADUSERNAME);}

       if (disableOthers)
       {
          m_TabbedPane.setEnabledAt(UserAdmDlg.IDXU_USERNAME, false);
          m_TabbedPane.setEnabledAt(UserAdmDlg.IDXU_PASSWORD, false);
          m_TabbedPane.setEnabledAt(UserAdmDlg.IDXU_RT_PASSWORD, false);
          int photoTab = m_TabbedPane.indexOfComponent(m_TabPhoto);
          if (photoTab >= 0)
             m_TabbedPane.setEnabledAt(photoTab, false);

          m_TabbedPane.setEnabledAt(m_TabbedPane.indexOfComponent(m_TabOnline), false);
       }
    }

   
}
