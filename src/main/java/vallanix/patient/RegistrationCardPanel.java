/*
 * Builds a patient registration card that shows one CPatient read-only and can switch into add or
 * edit mode, spreading the data over person, home address, contact, additional, comments and
 * free-access inputs. setPatient fills the panels from a patient and locks them. onAddPatient
 * clears them for a new record and onEditPatient unlocks the loaded one. onSavePatient inserts
 * when m_CPatient is null and updates otherwise: it validates required fields and duplicates,
 * builds a new CPatient from the panels, sends it through the resource proxy or the
 * virtual-patient service, and may add a provider assignment. The parent component is disabled
 * while the card is blank or being filled, and re-enabled once a patient is loaded or saved.
 * setUser must be called before adding or saving, because both paths read m_CUser.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.imodule.IRxApplication;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxSimpleImagePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Assignment;
import solmetra.typesg.Person;

/**
 * View and edit patient data
 */
public class RegistrationCardPanel extends RxPanel
{
   /**
    * Edit is enabled only for a loaded patient, and only when the user has an update permission or
    * no user is set; Save is enabled on an empty card, in add mode and in edit mode.
    */
   private JButton m_ButtonEditPatient;
   private JButton m_ButtonSavePatient;

   /**
    * True only between onEditPatient and a save or cancel; onAddPatient leaves it false, so
    * cancelling a new record returns to the patient module instead of restoring a patient.
    */
   private boolean m_bEdit;
   /**
    * Only its tab count and selection are read, by onSavePatient, to bring the first tab forward
    * when validation fails.
    */
   private JTabbedPane m_TabbedPane;

   private JTabbedPane m_GenAddTabbedPane; //general and additional tabbed panel

   /**
    * Disabled in the constructor and in onAddPatient, and re-enabled when a non-null patient is
    * set or a save succeeds, so the caller stays blocked while the card holds unsaved input.
    */
   private JComponent m_ParentComponent;
 
   private static final short IDX_PERSON        = 0;
   private static final short IDX_PATIENT       = 1;
   private static final short IDX_CONTACT       = 2;
   
   private static final short MARGIN        = 2;
   private static final short MARGIN_TOP    = 6;
   private static final short MARGIN_LEFT   = 4;
   
   public InputPanelPerson         m_PanelPersonInput;
   public JPanel         m_RightPanel;
   public InputPanelAddress        m_PanelHomeAddressInput;
   public InputPanelAddress        m_PanelWorkAddressInput;
   public InputPanelContact        m_PanelContactInput;
   public InputPanelAdditional     m_PanelAdditionalInput;
   /**
    * Always created, but added to the layout only in the old look, with aPhoto set and the
    * application not in small X mode; setPatient and onAddPatient refresh its photo either way.
    */
   public InputPanelPhoto          m_InputPanelPhoto;
   public JPanel         m_AssignmentPanel;
   public JPanel         m_CommentsPanel;
   /**
    * Shown only when a provider adds a patient; if it is ticked and the assignment panel is
    * visible when a save succeeds, addAssignment links the new patient to that provider.
    */
   private JCheckBox       m_AssignmentCheckBox;
   /**
    * Mirrors attribute 32: it is checked when that attribute is a non-zero integer, and every save
    * writes it back as 1 or 0.
    */
   public JCheckBox       m_FreeAccessCheckBox;
   /**
    * Shows attribute 31; on save the attribute is set on the new CPatient only when the text is
    * non-empty.
    */
   public JTextArea       m_CommentsField;
   private RxSimpleImagePanel m_photoPanel;
   private JLabel m_labelName;
   
   private IRxApplication m_App;
   private IResourceProxy m_ResourceProxy;
   private IImagingProxy  m_ImagingProxy;
   private IDRPatient     m_DRPatientService;
   /**
    * The patient on display; null while a new record is entered, then set to the inserted patient.
    * An update changes this object in place instead of replacing it.
    */
   private CPatient       m_CPatient;
   /**
    * Sent with the new patient to the virtual-patient service when a type 2 patient is inserted;
    * setPatient and onCancel clear it.
    */
   private CPatient       m_TemplatePatient;
   /**
    * 0 for a loaded patient, set by onAddPatient for new ones and written to attribute 5 on save
    * when positive; type 1 hides the assignment panel, and 1 or 2 tint the person panel.
    */
   private int            m_PatientType;
   private CUser          m_CUser;
   
   /**
    * Shared user list; addAssignment adds the new assignment to the first entry whose person ID
    * matches m_CUser.
    */
   private LinkedList<CUser>  m_CUsers; //Assignments
   
  /**
   * Constructor
   * @param aApp             current application
   * @param aParentComponent the component who creates this dialog;
   * this component is dimmed while card is displayed
   */
   public RegistrationCardPanel(IRxApplication      aApp,
                                IResourceProxy      aResourceProxy,
                                IImagingProxy       aImagingProxy, 
                                boolean             aPhoto,
                                JComponent          aParentComponent)
   {
      // Children are stacked top to bottom: the tabbed content, fillers and the button panel.
      super(BoxLayout.Y_AXIS, null);

      m_App = aApp;
      m_ResourceProxy = aResourceProxy;
      m_ImagingProxy = aImagingProxy;
      m_CPatient = null;

      m_ParentComponent = aParentComponent;
      // The card starts with no patient, so the parent is blocked at once, just as in
      // onAddPatient.
      if (m_ParentComponent != null)
      {
         m_ParentComponent.setEnabled(false);
      }
      
      m_bEdit = false;
      // create_GUI passes m_ParentComponent and m_App to the input panels, so both must be
      // assigned before this call.
      create_GUI(aPhoto);
   }

  /**
   * Get help code for current help panel
   */
   public int getHelpCode()
   {
      // Returns 200 when the pane is missing or neither tab is selected, 210 for the General tab
      // (index 0) and 211 for the Additional tab (index 1), following the order of addTab in
      // create_GUI.
      int nHelpCode = 200;    

      if (m_GenAddTabbedPane != null)
      {
         int i = m_GenAddTabbedPane.getSelectedIndex();
         if (i == 0)
         {
            nHelpCode = 210;
         }
         else if (i == 1)
         {
            nHelpCode = 211;
         }
      }

      return nHelpCode;
   }

  /**
   * Get current CPatient
   */
   public CPatient getPatient()
   {
      return m_CPatient;
   }

  /**
   * Set CPatient object
   * @param aCPatient CPatient to be set or null clean the input panel
   */
   public void setPatient(CPatient aCPatient)
   {
      // Passing the patient already shown, including null twice, only refreshes the photo and
      // keeps edits and edit state; onCancel clears m_CPatient first to force a full reload.
      if (m_CPatient == aCPatient)
      {
         m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
         return;
      }
      
      // A loaded patient is never a new or virtual one, so the type and the template are reset.
      m_PatientType = 0;

      m_TemplatePatient = null;
      m_CPatient = aCPatient;

      Address aHomeAddress = null;

      if (m_CPatient != null)
      {
         // Only address 1 is shown; it goes to the home address panel, which is built with the
         // same number.
         aHomeAddress = m_CPatient.getAddress(1);
         
         m_PanelPersonInput.setPerson(m_CPatient.getPerson());
         m_PanelPersonInput.setAttributeTexts(m_CPatient);
         
         String comment = m_CPatient.getAttribString(31);
         if(comment!=null)
            m_CommentsField.setText(comment);
         else
            m_CommentsField.setText("");
         // Attribute 5 picks the tint: 1 gives yellow, 2 gives green, and a missing value (-1) or
         // any other value gives the default background.
         int nPatientType = (m_CPatient != null) ? m_CPatient.getAttribInt(5, -1) : -1;
         setBackgroundByType(nPatientType);
      }
      else
      {
         // With no patient, every input is blanked and the photo is locked.
         m_PanelPersonInput.setPerson(null);
         clearFields();
         setBackgroundByType(-1);
         m_InputPanelPhoto.setEditable(false);
      }
      
      m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
      m_PanelHomeAddressInput.setAddress(aHomeAddress);
      m_PanelContactInput.setAttributeTexts(m_CPatient);
      m_PanelAdditionalInput.setAttributeTexts(m_CPatient);
      // A missing attribute and a zero value both leave the box unchecked.
      Integer aFreeAccess = (m_CPatient != null) ? m_CPatient.getAttribInteger(32) : null;
      m_FreeAccessCheckBox.setSelected((aFreeAccess != null && aFreeAccess.intValue() != 0));
      // setPatient always ends read-only; editing needs onEditPatient.
      setPanelsEditable(false);

      boolean bEmpty = (m_CPatient == null);

      // Edit is enabled for a loaded patient when the user holds any of the three update
      // permissions, or when no user is set at all; otherwise it stays off.
      if (m_CUser != null &&
        (m_CUser.hasPermission(CUser.PERM_UPDATE_PATIENTS) ||
         m_CUser.hasPermission(CUser.PERM_UPDATE_ALL_PATIENTS) ||
         m_CUser.hasPermission(CUser.PERM_ALL)))
      {
         m_ButtonEditPatient.setEnabled(!bEmpty);
      }
      else if(m_CUser == null)
      {
         m_ButtonEditPatient.setEnabled(!bEmpty);
      }
      else
      {
         m_ButtonEditPatient.setEnabled(false);
      }
      
      // Save is on for an empty card and off for a loaded one until onEditPatient enables it.
      m_ButtonSavePatient.setEnabled(bEmpty);

      if (m_ParentComponent != null)
      {
         // The parent is usable only while a patient is shown.
         m_ParentComponent.setEnabled(!bEmpty);
      }
      
      // The loaded values become the baseline, so isDirty reports only later changes.
      setClean();

      // The assignment option belongs to new patients only, so it is hidden and reset here.
      m_AssignmentCheckBox.setVisible(false);
      m_AssignmentCheckBox.setSelected(false);
   }
   
  /**
   * Set current CUser object
   * @param aCUser CUser to be set
   * @param aCUsers user list
   */
   public void setUser(CUser aCUser, LinkedList<CUser> aCUsers)
   {
      // Keeps the references as given; addAssignment later changes both the user and the list
      // entry.
      m_CUser = aCUser;
      m_CUsers = aCUsers;
   }

  /**
   * Check if there is something to save
   * @return        true if there is something to save
   */
   @Override
   public boolean isDirty()
   {
      // Returns true at the first of the five input panels that reports a change, skipping any
      // that are null.
      boolean bIsDirty = false;

      if (m_PanelPersonInput != null)
      {
         bIsDirty = m_PanelPersonInput.isDirty();
      }

      if (!bIsDirty && m_PanelHomeAddressInput != null)
      {
         bIsDirty = m_PanelHomeAddressInput.isDirty();
      }

      if (!bIsDirty && m_PanelWorkAddressInput != null)
      {
         bIsDirty = m_PanelWorkAddressInput.isDirty();
      }
      
      if (!bIsDirty && m_PanelContactInput != null)
      {
         bIsDirty = m_PanelContactInput.isDirty();
      }

      if (!bIsDirty && m_PanelAdditionalInput != null)
      {
         bIsDirty = m_PanelAdditionalInput.isDirty();
      }
      
      return bIsDirty;
   }

  /**
   * Clean the dirty data
   */
   @Override
   public void setClean()
   {
      // Resets change tracking on every input panel and then on the base class.
      if (m_PanelPersonInput != null)
      {
         m_PanelPersonInput.setClean();
      }

      if (m_PanelHomeAddressInput != null)
      {
        m_PanelHomeAddressInput.setClean();
      }

      if (m_PanelWorkAddressInput != null)
      {
         m_PanelWorkAddressInput.setClean();
      }
      
      if (m_PanelContactInput != null)
      {
         m_PanelContactInput.setClean();
      }

      if (m_PanelAdditionalInput != null)
      {
         m_PanelAdditionalInput.setClean();
      }

      super.setClean();
   }

  /**
   * Enable or disable the input panels depending on
   * the parameter setting.
   * @param aEnable  true if all input panels should be enabled
   */
   public void setPanelsEditable(boolean aEnable)
   {
      m_PanelPersonInput.setEditable(aEnable);
      m_PanelHomeAddressInput.setEditable(aEnable);
      m_PanelContactInput.setEditable(aEnable);
      m_PanelAdditionalInput.setEditable(aEnable);
      m_FreeAccessCheckBox.setEnabled(aEnable);
      // Photo editing needs a stored patient: enabling while m_CPatient is null, as onAddPatient
      // does, keeps the photo locked.
      if(aEnable && m_CPatient==null)
         m_InputPanelPhoto.setEditable(false);
      else
         m_InputPanelPhoto.setEditable(aEnable);
      super.setEditable(aEnable);
   }

   @Override
   public void setInitialFocus()
   {
      // Focus goes to the card first and then to the person panel's first field.
      this.requestFocusInWindow();
      m_PanelPersonInput.setInitialFocus();
   }
   
  /**
   * Create panel GUI
   */
   private void create_GUI(boolean aPhoto)
   {
      // Two tabs are added, General then Additional; getHelpCode depends on that order.
      m_GenAddTabbedPane = new JTabbedPane();

      JPanel aGeneralPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      JPanel aPersonalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

      JPanel aAdditionalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

      m_GenAddTabbedPane.setAlignmentX(Component.LEFT_ALIGNMENT);
      m_GenAddTabbedPane.setAlignmentY(Component.TOP_ALIGNMENT);

      m_GenAddTabbedPane.addTab(ResResource.L_GENERAL, aGeneralPanel);
      m_GenAddTabbedPane.addTab(ResResource.L_ADDITIONAL, aAdditionalPanel);

      m_PanelPersonInput = new InputPanelPerson(false, m_ParentComponent);
      m_PanelPersonInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_PERSONAL));

      // Built with 1, matching the getAddress(1) call in setPatient.
      m_PanelHomeAddressInput = new InputPanelAddress(1);
      m_PanelWorkAddressInput = new InputPanelAddress(2);

      m_PanelContactInput = new InputPanelContact();
      // In the new look, panels drop their titled borders and become transparent, and several are
      // left out of the layout altogether.
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
         m_PanelContactInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_CONTACT));
      else
         m_PanelContactInput.setOpaque(false);
      m_PanelAdditionalInput = new InputPanelAdditional();

      aAdditionalPanel.add(m_PanelAdditionalInput);

      // Holds both the assignment and free-access check boxes; in the new look this panel is never
      // added, so neither box appears.
      m_AssignmentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_AssignmentCheckBox = new JCheckBox();
      m_AssignmentPanel.add(m_AssignmentCheckBox);
      m_AssignmentPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ASSIGNMENT));
      
      //Free access for all provider (option)
      m_FreeAccessCheckBox = new JCheckBox(ResResource.L_FREE_ACCESS);
      m_AssignmentPanel.add(m_FreeAccessCheckBox);
      if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
         m_AssignmentPanel.setOpaque(false);         
      
      m_TabbedPane = new JTabbedPane();

      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
         m_PanelHomeAddressInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ADDRESS));
      else
         m_PanelHomeAddressInput.setOpaque(false);
      
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      JPanel cPersPan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_CommentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
         m_CommentsPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_COMMENTS));
      else
      {
         // New look: a 5-pixel empty margin around a rounded white border with the shared box arc.
         Border emptyBrd = BorderFactory.createEmptyBorder(5, 5, 5, 5);
         Border roundBrd = RoundedBorder.createRoundedBorder(FadeBoxPanel.m_BoxBorderArc, 6f, Color.WHITE, null);
         Border totalBrd = BorderFactory.createCompoundBorder(emptyBrd, roundBrd);
         m_CommentsPanel.setBorder(totalBrd);
      }

      m_CommentsField = new JTextArea(4, 80);
      m_CommentsField.setLineWrap(true);
      m_CommentsField.setWrapStyleWord(true);

      m_Fields = new JComponent[1];
      m_Fields[0] = m_CommentsField;

      m_CommentsPanel.add(m_CommentsField);
      
      // Old look: the comments panel takes the person panel's preferred width, so the two stack
      // flush, and the text area is 10 pixels narrower than its panel.
      Dimension sizePers = m_PanelPersonInput.getPreferredSize();
      Dimension sizeComm = m_CommentsPanel.getPreferredSize();
      
      // In the new look nothing is added to cPersPan, so it stays empty.
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
      {
         LayoutTools.setComponentSize(m_CommentsPanel, sizePers.width, sizeComm.height);
         LayoutTools.setComponentSize(m_CommentsField, sizePers.width-10, sizeComm.height);
         
         cPersPan.add(m_PanelPersonInput);
         cPersPan.add(m_CommentsPanel);
      }
      
      panel.add(cPersPan);
      
      m_RightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_RightPanel.add(m_PanelHomeAddressInput);
      // A 12-pixel strut separates the address and contact panels, except in small Y mode.
      if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
      {
         if(!UITools.isInSmallYMode())
            m_RightPanel.add(Box.createVerticalStrut(12));
         m_RightPanel.setOpaque(false);
      }
      m_RightPanel.add(m_PanelContactInput);
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
         m_RightPanel.add(m_AssignmentPanel);
      
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
         panel.add(m_RightPanel);

      // Gives the three right-column panels a common size so they line up.
      LayoutTools.makeSameSize(new JComponent[]{m_PanelHomeAddressInput, m_PanelContactInput, m_AssignmentPanel}, (short)1);

      m_TabbedPane.setAlignmentX(Component.LEFT_ALIGNMENT);      
      
      aPersonalPanel.add(panel);      
      aGeneralPanel.add(aPersonalPanel);

      // m_CUser and m_CPatient are still null here; setPatient and onAddPatient later pass the
      // real values through setPatientPhoto.
      m_InputPanelPhoto = new InputPanelPhoto(m_App, m_CUser, m_CPatient);
      
      // In the new look the tabbed pane and photo are not added; only the glue and the button
      // panel end up in the card.
      if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
      {
         if(aPhoto && !m_App.isInSmallXMode() && m_InputPanelPhoto!=null)
         {
            aGeneralPanel.add(Box.createHorizontalGlue());
            aGeneralPanel.add(m_InputPanelPhoto);
         }
         
         add(m_GenAddTabbedPane);
         add(PanelFactory.createFillerY());
      }
      
      add(Box.createVerticalGlue());
      // createButtonPanel adds its panel to the card itself, so the return value is not needed.
      createButtonPanel();

      // The card starts read-only and clean, and createButtonPanel has already disabled Edit.
      setPanelsEditable(false);
      setClean();
      
      m_TabbedPane.setEnabled(false);
   }

  /**
   * Create Edit, Save and Cancel buttons
   * @return buttonPanel
   */
   private JPanel createButtonPanel()
   {
      // Each button calls a handler: Edit calls onEditPatient, Save calls onSavePatient(true) so
      // the saved patient becomes active, and Cancel calls onCancel.
      AbstractAction aEditAction = new AbstractAction(ResResource.L_REG_EDIT)
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
           onEditPatient();
         }
      };

      AbstractAction aOKAction = new AbstractAction(ResResource.L_REG_SAVE)
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onSavePatient(true);
         }
      };
      
      AbstractAction aCancelAction = new AbstractAction(RxText.L_CANCEL)
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onCancel();
         }
      };

      m_ButtonEditPatient = new JButton(aEditAction);
      m_ButtonSavePatient = new JButton(aOKAction);
      JButton aButtonCancel = new JButton(aCancelAction);

      JPanel aButtonPanel = PanelFactory.createButtonPanel(new JComponent[] { m_ButtonEditPatient,
                                                                              m_ButtonSavePatient,
                                                                              aButtonCancel });
      // Edit stays off until setPatient loads a patient.
      m_ButtonEditPatient.setEnabled(false);
      add(aButtonPanel);
      return aButtonPanel;
   }

  /**
   * Return index of the field that is empty but required to save Person
   * @param  aPerson   Person to save
   * @return -1 if nothing is missing, index of the missing field in the person input panel otherwise
   */
   private int getMissingFieldIndex(Person aPerson)
   {
      // Checks the external ID, then the first name, then the last name, and returns the first one
      // missing as a person panel field index (2, 10 or 13) for getFieldLabel; null and empty
      // count alike. Example: ID present and first name empty gives 10, and the last name is not
      // checked.
      int nMissingFieldIndex = -1;

      if (aPerson.getExternalID() == null || aPerson.getExternalID().length() == 0)
      {
         // external ID may be empty only with mandatory fields setting 2
         if (RxSettings.getGN(52, 0) != 0x02)
         {
            nMissingFieldIndex = 2;
         }
      }

      if (nMissingFieldIndex < 0 &&
          (aPerson.getFirstName() == null || aPerson.getFirstName().length() == 0))
      {
         nMissingFieldIndex = 10;
      }

      if (nMissingFieldIndex < 0 &&
          (aPerson.getLastName() == null || aPerson.getLastName().length() == 0))
      {
         nMissingFieldIndex = 13;
      }

      return nMissingFieldIndex;
   }

  /**
   * Create assignment if in appropriate mode and displayed
   */
   private void addAssignment()
   {
      // Builds a primary assignment of the current patient to the current user, who is also
      // recorded as the updater; it is called only after a successful save, so m_CPatient has a
      // person ID.
      Assignment aAssignment = new Assignment();
      aAssignment.setIsPrimary(1);
      aAssignment.setProviderID(m_CUser.getPersonID());
      aAssignment.setPatientID(m_CPatient.getPersonID());
      aAssignment.setUpdatedBy(m_CUser.getPersonID());

      Assignment aNewAssignment = null;
      try
      {
         // On failure the error is logged and shown, and no local object is changed, so the
         // patient stays saved without an assignment.
         aNewAssignment = m_ResourceProxy.insertAssignment(aAssignment);
      }
      catch(Exception e)
      {
         String sError = ResResource.E_CREATE_ASSIGNMENT + "\n" + e;
         RxLogWriter.writeLogMsg(sError, true);
         JOptionPane.showMessageDialog(this, sError, "Assignment", JOptionPane.ERROR_MESSAGE);
         return;
      }

      //Refresh CPatient
      m_CPatient.setProvider(m_CUser.getCPerson());

      //Refresh current CUser
      m_CUser.addAssignment(aNewAssignment);

      //Refresh CUsers list
      int nCurrCPersonID = m_CUser.getPersonID();
      for (CUser aCU : m_CUsers)
      {
        // Only the first matching user is updated; if none matches, the list is left as it is.
        if (aCU.getPersonID() == nCurrCPersonID)
        {
          aCU.addAssignment(aNewAssignment);
          break;
        }
      }
   }


   /**
    * Tints the first JPanel child of the person panel; a null background makes it take its
    * parent's colour again. Nothing happens in the new look or when the panel has no JPanel child.
    */
   private void setBackgroundByType(int aType)
   {
      if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
         return;
      
      JPanel aBackGrPanel = null;
      Component aComps[] = m_PanelPersonInput.getComponents();
      for(int it=0; it<aComps.length; it++)
      {
         if(aComps[it] instanceof JPanel)
         {
            aBackGrPanel = (JPanel)aComps[it];
            break;
         }
      }

      if(aBackGrPanel==null)
         return;

      if (aType == 1)
      {
         aBackGrPanel.setBackground(Color.YELLOW);
      }
      else if (aType == 2)
      {
         aBackGrPanel.setBackground(Color.GREEN);
      }
      else
      {
         aBackGrPanel.setBackground(null);
      }
   }


  /**
   * Is card opened in edit or add mode
   */
   public boolean isEditing()
   {
      return m_bEdit;
   }

   @Override
   protected void onOK()
   {
   }

   @Override
   public void onCancel()
   {
      // Cancel during an edit clears m_CPatient so that setPatient skips its same-object shortcut
      // and reloads every panel from the unchanged stored patient, discarding the edits.
      if (m_bEdit)
      {
         CPatient aCPatient = m_CPatient; // bSetPatient makes restore

         m_CPatient = null;
         m_TemplatePatient = null;
         m_PatientType = 0;
         m_bEdit = false;

         setPatient(aCPatient);
         setPanelsEditable(false);
         setInitialFocus();
         setClean();
      }
      else
      {
         // Outside edit mode, including while adding, control goes back to the patient module if
         // the application provides one.
         IPatientModule aResMgm = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
         if(aResMgm != null)
         {
            aResMgm.activatePatientModule();
         }
      }
   }

   /**
    * Stores the template and service, then opens a blank type 2 card; when the user saves it, the
    * insert goes through the virtual-patient service.
    */
   public void onAddVirtaulPatient(CPatient aTemplateCPatient, IDRPatient aDRPatient)
   {
      m_TemplatePatient = aTemplateCPatient;
   	m_DRPatientService = aDRPatient;
      onAddPatient(2);
   }
 
   /**
    * Adds a type 2 patient with no user input: the form is cleared, filled from aPerson and saved
    * without becoming active. Returns the inserted patient, null if the save is rejected
    * (onAddPatient cleared m_CPatient), and null when no user is set.
    */
   public CPatient onAddVirtualPatient(CPatient aTemplateCPatient, IDRPatient aDRPatient, Person aPerson)
   {
      if (m_CUser == null)
      {
         return null;
      }
      m_TemplatePatient = aTemplateCPatient;
      m_DRPatientService = aDRPatient;
      onAddPatient(2);
      m_AssignmentCheckBox.setSelected(false);
      Person aNewPerson = new Person(aPerson);
      m_PanelPersonInput.setPerson(aNewPerson);
      if(aPerson.getLanguageID()==null || aPerson.getLanguageID().length()<1)
         m_PanelPersonInput.setDefaults(null, null);
      onSavePatient(false);
      return m_CPatient;
   }
 
   /**
    * Switches to add mode: the type is kept for the save, m_CPatient is cleared so the save
    * inserts, and all panels are cleared, unlocked and given defaults. Nothing happens when no
    * user is set.
    */
   public void onAddPatient(int aPatientType)
   {
      if (m_CUser == null)
      {
         return;
      }
      
      m_PatientType = aPatientType;

      m_CPatient = null;
      
      m_bEdit = false;
      setPanelsEditable(true);

      m_PanelAdditionalInput.clearFields();
      m_PanelContactInput.clearFields();
      m_PanelHomeAddressInput.clearFields();
      m_PanelWorkAddressInput.clearFields();
      m_PanelPersonInput.clearFields();
      m_AssignmentCheckBox.setSelected(false);
      m_FreeAccessCheckBox.setSelected(false);
      // Only providers see the assignment option, labelled with their name in the format chosen by
      // setting 51.
      if(m_CUser.isProvider())
      {
         int nProviderNameSettings = RxSettings.getGN(51, 0);
         m_AssignmentCheckBox.setVisible(true);
         m_AssignmentCheckBox.setText("Assign to " + m_CUser.getCPerson().getName(nProviderNameSettings));
      }
      else
      {
        m_AssignmentCheckBox.setVisible(false);
      }
      
      m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);

      // Type 1 patients get no assignment panel, which also keeps onSavePatient from calling
      // addAssignment.
      m_AssignmentPanel.setVisible(m_PatientType != 1);
      
      clearFields();
      setBackgroundByType(m_PatientType);

      m_PanelHomeAddressInput.setDefaults(null);
      m_PanelWorkAddressInput.setDefaults(null);
      m_PanelPersonInput.setDefaults(null, null);
      m_ButtonEditPatient.setEnabled(false);
      m_ButtonSavePatient.setEnabled(true);

      if (m_ParentComponent != null)
      {
         m_ParentComponent.setEnabled(false);
      }

      // Focus is requested through the event queue, so it runs after the pending layout changes
      // are handled.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            setInitialFocus();
         }
      });
    
      // The cleared and defaulted fields become the baseline, so isDirty stays false until the
      // user types.
      setClean();
   }

   public void onEditPatient()
   {
     // In the new look the panels are not unlocked here.
     if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
        setPanelsEditable(true);

     // The flag lets onCancel restore the patient; whether Save updates depends only on m_CPatient
     // being non-null.
     m_bEdit = true;
     m_ButtonSavePatient.setEnabled(true);
     m_AssignmentCheckBox.setSelected(false);
     m_AssignmentCheckBox.setVisible(false);
     setClean();
   }

   public void onEditPatient(CPatient aTempPatient)
   {
      // If aTempPatient is already shown, setPatient only refreshes the photo before edit mode
      // starts.
      setPatient(aTempPatient);
      onEditPatient() ;
   }

  /**
   * Save patient data
   * @param setActive true if the saved patient should become the active patient
   * @return true if patient was saved successfully - the information
   *         can be discarded at this point
   */
   public boolean onSavePatient(boolean setActive)
   {
      // Each validation step returns false and keeps the input; Save is disabled and the server
      // called only once all of them pass.
      boolean bPatientUpdated = false;
      
      Person aOriginal = null;

      if (m_CPatient != null)
      {
         aOriginal = m_CPatient.getPerson();
      }

      // getPerson gets the stored person on update and null on add; a null result stops the save.
      Person aPerson = m_PanelPersonInput.getPerson(aOriginal);

      if (aPerson == null)
      {
         return false;
      }

      String sMissing = null;
      int nMissingFieldIndex = -1;

      // A missing field brings the first tab forward and focuses the person panel; the warning
      // then names the field by its label.
      if ((nMissingFieldIndex = getMissingFieldIndex(aPerson)) >= 0)
      {
         sMissing = m_PanelPersonInput.getFieldLabel(nMissingFieldIndex);
         if (m_TabbedPane.getTabCount() > 0)
         {
            m_TabbedPane.setSelectedIndex(0);
         }
         m_PanelPersonInput.setInitialFocus();
      }

      if (sMissing != null)
      {
         String sTitle = RxText.E_REQ_FIELD_MISSING;
         JOptionPane.showMessageDialog(this, sTitle + "\n" + sMissing, sTitle, JOptionPane.WARNING_MESSAGE);
         return false;
      }
      
      boolean bExists = false;

      // New patients are checked with personExists. Existing ones are checked only when the
      // external ID or other ID changed, and a match counts only if it belongs to another person.
      // Example: editing person 7 with an external ID owned by person 9 sets bExists.
      if (m_CPatient == null)
      {
         bExists = ResTools.personExists(this, m_ResourceProxy, aPerson);
      }
      else
      {
         String sExtID = m_CPatient.getExternalID();
         String sOtherID = m_CPatient.getPerson().getOtherID();
         boolean bNeedCheck = (StrTools.safeCompare(sExtID, aPerson.getExternalID()) != 0);
         if(!bNeedCheck)
            if(StrTools.safeCompare(sOtherID, aPerson.getOtherID()) != 0)
               bNeedCheck = true;
         if(bNeedCheck)
         {
            try
            {
               LinkedList<Person> aPersonList = ResTools.findPersonByExtID(m_ResourceProxy, aPerson.getExternalID(),
                     aPerson.getOtherID());
               if(aPersonList!=null && aPersonList.size()>0)
                  for(Person aPers: aPersonList)
                  {
                     if(aPers.getPersonID() != m_CPatient.getPersonID())
                        bExists = true;
                  }
            }
            catch(Exception e)
            {
               // A failed lookup counts as a duplicate, so the save is blocked.
               RxLogWriter.writeLogMsg("RegistrationCardPanel: onSavePatient: findPersonByExtID:", e);
               bExists = true;
            }
            
            if(bExists)
            {
               String sTitle = ResResource.T_PERSON_EXISTS;
               JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, sTitle, JOptionPane.WARNING_MESSAGE);
            }
         } 
      }

      if (bExists)
      {
         if (m_TabbedPane.getTabCount() > 0)
         {
            m_TabbedPane.setSelectedIndex(0);
         }
         m_PanelPersonInput.setInitialFocus();         
         return false;
      }
      
      // An invalid PIN asks for confirmation, and any answer other than Yes cancels the save.
      if(!m_PanelPersonInput.isPinValid())
      {
         int nRet = JOptionPane.showConfirmDialog(this, ResResource.Q_SAVE_ANYWAY, ResResource.E_MSG_INVALID_SSN_NUMBER,
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
         if(nRet!=JOptionPane.YES_OPTION)
            return false;
      }

      // Disabled before the server call; a successful save leaves it disabled.
      m_ButtonSavePatient.setEnabled(false);

      // Attributes are gathered from the contact, additional and person panels into one list, in
      // that order.
      LinkedList aAttributes = new LinkedList();

      m_PanelContactInput.getAttributes(aAttributes);
      m_PanelAdditionalInput.getAttributes(aAttributes);
      m_PanelPersonInput.getAttributes(aAttributes);

      Address aHomeAddress = m_PanelHomeAddressInput.getAddress();

      LinkedList<Address> aAddresses = new LinkedList<Address>();
      // Only the home address is sent, and it takes on the person's language ID.
      if (aHomeAddress != null)
      {
         aHomeAddress.setLanguageID(aPerson.getLanguageID());
         aAddresses.add(aHomeAddress);
      }

      // A new CPatient is always built from the panels; on update it carries the changes to the
      // server while m_CPatient keeps its identity.
      CPatient aCPatient = new CPatient(aPerson, aAttributes, aAddresses);
      aCPatient.setAttrib(CPerson.AT_PERSON_TYPE, 1);

      // Attribute 5 is written only for added patients, because setPatient resets m_PatientType to
      // 0.
      if (m_PatientType > 0)
      {
         aCPatient.setAttrib(5, m_PatientType);
      }

      String sComment = m_CommentsField.getText();
      if(sComment!=null && sComment.length() > 0)
         aCPatient.setAttrib(31, sComment);
      
      aCPatient.getPerson().setUpdatedBy(m_CUser.getPersonID()) ;
      aCPatient.setAttrib(32, m_FreeAccessCheckBox.isSelected() ? 1 : 0) ;
      
      try
      {
         // Insert: type 2 goes to the virtual-patient service with the template, and other types
         // go to the resource proxy; the returned patient becomes m_CPatient.
         if (m_CPatient == null) // add
         {
            aCPatient.setAccessReason(1);
            if(m_PatientType == 2)
            {
               if((m_TemplatePatient != null) && (m_DRPatientService != null))
                  aCPatient = m_DRPatientService.insertVirtualPatient(m_TemplatePatient, aCPatient);
            }
            else
               aCPatient = m_ResourceProxy.insertCPatient(aCPatient);
            m_CPatient = aCPatient;
         }
         else // update
         {
           // Update: the stored person ID is copied so the server updates the right record;
           // afterwards the person, attributes and home address are moved into m_CPatient so
           // holders of that object see the changes.
           m_CPatient.attributesEqual(aCPatient, true);
           aCPatient.setPersonID(m_CPatient.getPerson().getPersonID());

           m_ResourceProxy.updateCPatient(m_CPatient, aCPatient);

           // do not replace m_CPatient
           m_CPatient.setPerson(aCPatient.getPerson());
           m_CPatient.setAttributes(aCPatient.getAttributes());

           if (aHomeAddress != null)
           {
              m_CPatient.setAddress(aHomeAddress);
           }

           bPatientUpdated = true;
         }
      }
      catch (Throwable ex)
      {
         // Any Throwable is logged and shown under an insert or update title, picked by whether
         // m_CPatient is still null, and false is returned with the form untouched.
         String sTitle = (m_CPatient == null) ? ResResource.E_INSERT_PATIENT : ResResource.E_UPDATE_PATIENT;
         RxLogWriter.writeLogMsg(sTitle, ex);
         String sMessage = sTitle + "\n" + ex.getMessage();
         ex.printStackTrace();
         JOptionPane.showMessageDialog(this, sMessage, sTitle, JOptionPane.ERROR_MESSAGE);
         return false; // do not erase data
      }

      setPanelsEditable(false);
         
      // The assignment is made only when the panel is visible and the box is ticked, once
      // m_CPatient holds the saved patient's ID.
      if(m_AssignmentPanel.isVisible() && m_AssignmentCheckBox.isSelected())
         addAssignment();
      
      if (m_ParentComponent != null)
      {
         m_ParentComponent.setEnabled(true);
      }

      // Uses the same permission rule as setPatient.
      m_ButtonEditPatient.setEnabled(m_CUser == null || m_CUser.hasPermission(CUser.PERM_UPDATE_PATIENTS) ||
                                     m_CUser.hasPermission(CUser.PERM_UPDATE_ALL_PATIENTS) || m_CUser.hasPermission(CUser.PERM_ALL));
      m_bEdit = false; // set flag after saving
      if (bPatientUpdated)
      {
         // The default phone number is reset only after an update.
         m_CPatient.resetDefaultPhoneNumber();
      }
      setClean();
      m_AssignmentCheckBox.setVisible(false);
      
      // Only the Save button passes true; onAddVirtualPatient saves without changing the active
      // patient.
      if(setActive)
         m_App.setActivePatient(m_CPatient);

      return true;
   }

}
