/*
 * Modal dialog that lets the user search patients by ID or by name, list the matches in a table
 * and pick one or several of them. Both constructors run init, which builds the search row, the
 * table and the OK/Cancel panel through create_GUI and then sizes the dialog to the owner's width.
 * Find, or Enter in the text field, runs onFind, which fills m_PatientList from the resource proxy
 * and hands that same list to the table, so table row indexes map directly onto list indexes in
 * the selection getters. onOK stores the choice for getSelectedPatient. When a parent
 * IPatientSelection was given and the table allows more than single selection, onOK also passes
 * the chosen patients to it on a background thread before disposing. In strict mode the search row
 * is hidden and Cancel becomes a new-patient button; setTableData lets callers fill the table
 * directly.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.res.ResBase;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Patient selection dialog. Can select existing patient or add new one.
 */
public class PatientSelectionDlg extends RxDialog
{
   // Constants
   private static final Color LIGHT_BLUE = new Color(242, 242, 255);
   /**
    * Text field background in find-by-ID mode; LIGHT_BLUE above marks find-by-name mode, and
    * selectionTypeChanged switches between them.
    */
   private static final Color LIGHT_GRAY = new Color(245, 245, 245);

   // GUI fields
   private RxTextField m_NameOrIDField;
   private JComboBox m_SelectionCombo;
   private DateComboBox m_DateOfBirthCombo;

   // Combo indexes
   private static final int IDX_ID   = 0;  // find by ID
   /**
    * These indexes follow the order of the two strings handed to the combo in create_GUI; onFind
    * and selectionTypeChanged branch on them.
    */
   private static final int IDX_NAME = 1;  // find by Name

   // Variables
   private AbstractList<CPatient> m_PatientList;
   private LinkedList<CUser> m_CUsers;
   private CUser m_CUser;
   /**
    * Set only by onOK; it stays null until a row has been confirmed, and multi-selection mode
    * resets it to null when no rows are selected.
    */
   private CPatient m_SelectedPatient;

   // Table
   private JPanel m_TablePanel;
   /**
    * Rows are drawn from m_PatientList, and a selected row index n is read back as
    * m_PatientList.get(n), so the table data and the list must be replaced together, as onFind and
    * setTableData do.
    */
   private RxTable m_PatientTable;

   // Resource proxy
   private IResourceProxy m_ResourceProxy;

   // Reference to parent
   private IPatientSelection m_PatientSelection;

   // Strict patient selection, search panel hidden
   private boolean m_StrictSelection = false;

   /**
    * Construct patient selection dialog
    *
    * @param owner          Parent frame
    * @param pRes           Resource proxy
    * @param ps             parent patient selection implementation
    */
   public PatientSelectionDlg(Frame owner, IResourceProxy pRes, IPatientSelection ps)
   {
      // Non-strict mode: m_StrictSelection keeps its default false, so the search row is shown;
      // the parent callback is stored after init, which does not read it.
      super(owner, ResResource.L_SELECT_PATIENT, true, true);
      init(owner, pRes);
      m_PatientSelection = ps;
   }

   /**
    * Construct patient selection dialog
    *
    * @param owner          Parent frame
    * @param pRes           Resource proxy
    * @param strict         strict selection mode
    */
   public PatientSelectionDlg(Frame owner, IResourceProxy pRes, boolean strict)
   {
      super(owner, ResResource.L_SELECT_PATIENT, true, true);
      // The flag must be set before init, because create_GUI reads it to hide the search row and
      // to relabel Cancel.
      m_StrictSelection = strict;
      if(m_StrictSelection)
         setHelpText(ResBase.L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS + ". " + ResBase.L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT);
      init(owner, pRes);
   }

   /**
    * Shared by both constructors; pack sizes the dialog from its components before the width is
    * overridden.
    */
   private void init(Frame owner, IResourceProxy pRes) {
      m_ResourceProxy = pRes;

      // Create
      create_GUI();

      // Show
      pack();
      m_NameOrIDField.requestFocusInWindow();
      // Width comes from the owner frame, height from the packed layout.
      resizeDlg(owner, owner.getWidth(), getHeight());
      // Single selection is the default; a caller that widens it through setSelectionMode switches
      // onOK into its multi-patient branch.
      setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
   }
   
   /**
    * Set selecion mode of patients 
    * @see DefaultListSelectionModel#SINGLE_SELECTION
    * @see DefaultListSelectionModel#SINGLE_INTERVAL_SELECTION 
    * @see DefaultListSelectionModel#MULTIPLE_INTERVAL_SELECTION 
    * @param selectionMode
    */
   public void setSelectionMode(int selectionMode) {
      // Guard for calls made before create_GUI has built the table.
      if (m_PatientTable != null) {
         m_PatientTable.getSelectionModel().setSelectionMode(selectionMode);
      }
   }

   /**
    * Return patient that user has selected.
    *
    * @return Selected patient
    */
   public CPatient getSelectedPatient()
   {
      return m_SelectedPatient;
   }

   @Override
   protected int getHelpCode() {
      return 103;
   }

   /**
    * Check if OK button has been pressed (patient selected)
    */
   @Override
   protected void onOK()
   {
      // Null means no row was chosen and a "please select" message was shown; the dialog then
      // stays open.
      CPatient selPat = getSelectedPatient(m_ButtonOK);
      if (selPat == null)
         return;
      m_SelectedPatient = selPat;
      if (m_PatientSelection != null) {
         if (DefaultListSelectionModel.SINGLE_SELECTION == m_PatientTable.getSelectionModel().getSelectionMode()) {
            LinkedList<CPatient> selectedPatients = new LinkedList<CPatient>();
            selectedPatients.add(selPat);
         } else {
            // Multi-selection: the first selected patient becomes the getSelectedPatient result
            // and the whole list goes to the parent.
            final LinkedList<CPatient> selected = getMultipleSelectedPatient(m_ButtonOK);
            if (!selected.isEmpty()) {
               m_SelectedPatient = selected.getFirst();
               // The callback runs on a new thread named with the current time, so dispose below
               // proceeds without waiting for it.
               Thread patientProcessThread = new Thread("PatientSelection_ProcessPatientSelectionThread " + RxTimeTools.getDateTimeString()) {
                  @Override
                  public void run() {
                     m_PatientSelection.processPatientSelection(selected);
                     System.out.println("patientProcessThread run() done");
                  }
               };
               patientProcessThread.start();
            } else {
               m_SelectedPatient = null;
            }
         }
      }
      // Reached on every path where a row was selected, including the single-selection path, which
      // gives no callback to the parent.
      dispose();
   }

   /**
    * Create visual components
    */
   private void create_GUI()
   {
      // Create top components - combo and text field
      String strings[] = { ResResource.L_FIND_BY + " " + ResourceLabels.L_PersonID,
         ResResource.L_FIND_BY + " " + ResResource.L_NAME };
      // Text field about 32 columns wide, with input capped at 64 characters.
      m_NameOrIDField = new RxTextField(32);
      m_NameOrIDField.setMaxLength(64);

      AbstractAction findAction = new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onFind();
         }
      };
      // Enter in the text field starts the same search as the Find button.
      m_NameOrIDField.addActionListener(findAction);
      m_Fields = new RxTextField[] { m_NameOrIDField };

      // Top selection combo box setup
      m_SelectionCombo = new JComboBox(strings);
      m_SelectionCombo.setEditable(false);
      // Capping the maximum size at the preferred size keeps BoxLayout from stretching the combo
      // across the row.
      m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
      m_SelectionCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
      AbstractAction selAction = new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            selectionTypeChanged();
         }
      };
      m_SelectionCombo.addActionListener(selAction);
      // The listener is registered first, and JComboBox fires an action event on setSelectedIndex,
      // so the field starts with the ID-mode gray background.
      m_SelectionCombo.setSelectedIndex(IDX_ID);

      // Create top search panel
      JPanel hbox = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      hbox.add(m_SelectionCombo);
      hbox.add(PanelFactory.createFillerX());
      hbox.add(m_NameOrIDField);
      hbox.add(PanelFactory.createFillerX());

      // Create DateOfBirthCombo
      Calendar cal = Calendar.getInstance();
      // Birth-year range runs from 1900 up to the current year.
      int currentYear = cal.get(Calendar.YEAR);
      int startYear = 1900;
      // information is not used
      m_DateOfBirthCombo = new DateComboBox(startYear, currentYear, true);
      m_DateOfBirthCombo.setMaximumSize(m_DateOfBirthCombo.getPreferredSize());

      // Create buttons panel
      JButton[] jb = createButtons();
      for (int i = 0; i < jb.length; i++)
      {
         hbox.add(PanelFactory.createFillerX());
         hbox.add(jb[i]);
         if (i == 3)
            hbox.add(Box.createHorizontalGlue());
      }
      hbox.setCursor(null);

      // In strict mode the search row is never added, so the user can only choose among rows
      // supplied through setTableData.
      if (!m_StrictSelection)
         getContentPane().add(hbox);

      // Create table panel
      m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

      // Patient table panel
      m_TablePanel.setCursor(null);
      String[] colNames = { ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResourceLabels.L_DateOfBirth, ResResource.L_AGE,
            ResourceLabels.L_Gender, ResResource.L_PHONE_NUMBER, ResResource.L_PROVIDER, ResResource.L_TYPE, ResResource.L_ASSIGNMENTS };
      // The model starts with no data; rows arrive from onFind or setTableData.
      TableModelPatient tm = new TableModelPatient(colNames, null);
      m_PatientTable = new RxTable(tm);
      m_PatientTable.setCursor(null);
      JScrollPane scrollpane = new JScrollPane();
      scrollpane.getViewport().setBackground(m_PatientTable.getBackground());
      scrollpane.getViewport().add(m_PatientTable);
      scrollpane.setCursor(null);
      m_TablePanel.add(scrollpane);
      m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
      setBackground(LAFConstants.TAB_BLUE);
      MouseAdapter mouseAdapter = new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent event)
         {
            // A double-click on a row acts like pressing OK.
            if (event.getClickCount() == 2)
               onOK();
         }
      };
      m_PatientTable.addMouseListener(mouseAdapter);

      getContentPane().add(PanelFactory.createFillerY());
      getContentPane().add(m_TablePanel);

      // Column widths are computed from the panel's preferred width after the scroll pane has been
      // added.
      tm.setColumnWidths(m_TablePanel.getPreferredSize().width);

      // OK & Cancel
      addOkCancelPanel();
      if (m_StrictSelection) {
          // Strict mode: Cancel becomes "new patient" and the window close button does nothing, so
          // the user must either pick a listed patient or choose the new-patient button.
          m_ButtonCancel.setText(ResBase.L_NEW_PATIENT);
          super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      }
   }

   private void selectionTypeChanged()
   {
      int selectedIndex = m_SelectionCombo.getSelectedIndex();

      if (selectedIndex == IDX_ID)
      {
         m_NameOrIDField.setBackground(LIGHT_GRAY);
      }
      else if (selectedIndex == IDX_NAME)
      {
         m_NameOrIDField.setBackground(LIGHT_BLUE);
      }
   }

   /**
    * Create Find and Clear buttons
    */
   private JButton[] createButtons()
   {
      AbstractAction actFind = new AbstractAction(RxText.L_FIND)
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onFind();
         }
      };

      AbstractAction actClear = new AbstractAction(RxText.L_CLEAR)
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onClear();
         }
      };

      JButton jbFind = new JButton(actFind);
      JButton jbClear = new JButton(actClear);

      JButton[] jb = { jbFind, jbClear };

      return jb;
   }

   /**
    * Get patient user has selected
    *
    * @param cpt
    *            Parent component
    * @return Patient user selected
    */
   private CPatient getSelectedPatient(Component cpt)
   {
      // JTable returns -1 when no row is selected; that case, or a missing list or a null entry,
      // falls through to the message.
      int n = m_PatientTable.getSelectedRow();
      if ((n >= 0) && (m_PatientList != null))
      {
         CPatient selPat = m_PatientList.get(n);
         if (selPat != null)
            return selPat;
      }
      JOptionPane.showMessageDialog(
            cpt,
            ResResource.MSG_PLEASE_SELECT_PATIENT,
            null, JOptionPane.DEFAULT_OPTION);
      return null;
   }
   /**
    * Get multiple patients user has selected
    *
    * @param cpt
    *            Parent component
    * @return Patient user selected
    */
   private LinkedList<CPatient> getMultipleSelectedPatient(Component cpt)
   {
      LinkedList<CPatient> selPatients = new LinkedList<CPatient>();
      if ((m_PatientTable.getSelectedRowCount() >= 0) && (m_PatientList != null))
      {
         // Each selected view row index is used directly as an index into m_PatientList.
         for (int i : m_PatientTable.getSelectedRows()) {
            selPatients.add(m_PatientList.get(i));
         }
         return selPatients;
      }
      JOptionPane.showMessageDialog(cpt,
            ResResource.MSG_PLEASE_SELECT_PATIENT,
            null, JOptionPane.DEFAULT_OPTION);
      return selPatients;
   }

   /**
    * Clear table content.
    */
   protected void onClear()
   {
      // Empties the table and then the search field.
      if (m_PatientTable != null)
         m_PatientTable.resetTable();
      clearFields();
   }
   
   /**
    * Find patients matching the given criteria and show them in the table
    */
   protected void onFind()
   {
      boolean bFound = false;
      String title = ResResource.L_FIND_PATIENTS;
      boolean isExactPatientSearch = (RxSettings.getGN(54,0)==1);

      // Check values
      String val = m_NameOrIDField.getText();
      // Only null text is rejected; empty text passes and, in a name search, ends up with no
      // last-name criterion.
      if (val == null)
      {
         JOptionPane.showMessageDialog(this,
               ResResource.L_PLEASE_SPECIFY_CRITERIA,
               title,
               JOptionPane.WARNING_MESSAGE);
         return;
      }

      int idx = m_SelectionCombo.getSelectedIndex();
      Person findPerson = new Person();

      // Wait cursor until the end of the search, or until the error branch resets it.
      setCursor(UITools.WAIT_CURSOR);
      // Clear first all data
      m_PatientTable.setTableData(null);
      repaint(0);
      Person selPat = null;
      // The user's "*" wildcard becomes the SQL-style "%", for example "Mil*" becomes "Mil%".
      String value = val.replaceAll("[*]", "%");
      
      if (idx == IDX_ID)// Find by external ID
         selPat = PatientSelectionPanel.getPersonWithID(findPerson, value);
      else    // Find by name
      {
         selPat = PatientSelectionPanel.getPersonWithName(findPerson, value);
         // Empty name text sets the last name to null, which also skips the "%%" retry below.
         if(value.length() == 0) selPat.setLastName(null);
      }

      try
      {
         boolean bIDValue = (idx == IDX_ID);
         String users = null;
         
         //Get FirebirdDBInfo. If NULL, Using DB version
         boolean isNotDBVersion = false;
         try {
            if (m_ResourceProxy.getFirebirdDBInfo()!=null)
               isNotDBVersion=true;
         } catch (Exception e) {
            // An exception is treated like a null result, meaning the DB variant.
            isNotDBVersion=false;
         }
         
         // In the non-DB variant the whole patient list is fetched and filtered locally below,
         // except for a search by numeric or other ID. In the DB variant the server applies the
         // criteria.
         if ((selPat != null) && (!isNotDBVersion || (bIDValue && selPat.getExternalID() == null))){
            // The users argument is always null here.
            m_PatientList = m_ResourceProxy.selectCPatient(selPat, bIDValue, users);
         } else {
            m_PatientList = m_ResourceProxy.getCPatients();
         }

         // Fallback when nothing matched: the last name is retried as a prefix, for example
         // "Smith" is sent as "Smith%%".
         if ((m_PatientList == null) || m_PatientList.isEmpty())     // No patients with defined criteria --> ... '*'
         {
            String str = selPat.getLastName();
            if ((str != null) && (str.length() > 0))
            {
               selPat.setLastName("" + str + "%%");
               m_PatientList = m_ResourceProxy.selectCPatient(selPat, bIDValue, users);
            }
         }


         // Without DB version, filter the patient list by the criteria
         if ((m_PatientList != null)  && (!m_PatientList.isEmpty()) && (m_PatientTable != null) )
         {
            String ln = selPat.getLastName();
            String fn = selPat.getFirstName();
            String personID = selPat.getExternalID();
            
            // Name search in the non-DB variant: doubled quotes are collapsed first, so "O''Brien"
            // matches as "O'Brien". Each pattern from StrTools.makeRegExp is searched
            // case-insensitively anywhere in the field.
            if (isNotDBVersion && (ln!=null || fn!=null) && idx!=IDX_ID){
               Pattern ls = null;
               Pattern fs = null;
               Pattern ps = null;
               
               if(ln != null){
                  ls=Pattern.compile(StrTools.makeRegExp(ln.replace("''", "'")), Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
               }
               if(fn != null){
                  fs=Pattern.compile(StrTools.makeRegExp(fn.replace("''", "'")), Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
               }
               
               LinkedList<CPatient> filteredPatients = new LinkedList<CPatient>();
               boolean check = false;
               
               // A patient is kept only if every non-null pattern finds a match in its field; a
               // null field or a miss skips to the next patient through continue.
               for(CPatient patient : m_PatientList){
                  Person person = patient.getPerson();
                  if(ls != null){
                     check = false;
                     if(person.getLastName() != null && ls.matcher(person.getLastName()).find())
                        check = true;
                     else continue;
                  }
                  if(fs != null){
                     check = false;
                     if(person.getFirstName() != null && fs.matcher(person.getFirstName()).find())
                        check = true;
                     else continue;
                  }
                  if(check){
                     filteredPatients.add(patient);
                  }
               }
               m_PatientList = filteredPatients;
               
            } else if (isNotDBVersion && personID!=null && idx==IDX_ID){
               Pattern ps = null;
               ps=Pattern.compile(StrTools.makeRegExp(personID), Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
               
               LinkedList<CPatient> filteredPatients = new LinkedList<CPatient>();
               boolean check = false;
               for(CPatient patient : m_PatientList){
                  Person person = patient.getPerson();
                  if(ps != null){
                     check = false;
                     if(ps.matcher(person.getExternalID()).find())
                        check = true;
                     else continue;
                  }
                  if(check){
                     filteredPatients.add(patient);
                  }
               }
               m_PatientList = filteredPatients;
            }
            // The table receives the same list instance that the selection getters index into.
            m_PatientTable.setTableData(m_PatientList);
            // Set once a non-empty list has been fetched, so the "no patients" warning appears
            // only when the server returned nothing.
            bFound = true;
         }
      }
      catch (Exception e)
      {
         // On failure the cursor is reset, the error is shown, and the method returns without the
         // "not found" warning.
         setCursor(null);
         String title2 = RxText.T_ERR_DB;
         e.printStackTrace();
         JOptionPane.showMessageDialog( this,
               "Failed to find patients\n\n" + e.getMessage(),
               title2,
               JOptionPane.ERROR_MESSAGE);
         return;
      }

      if (bFound == false)
      {
         JOptionPane.showMessageDialog(this,
               ResResource.MSG_NO_PATIENTS_FOUND,
               title,
               JOptionPane.WARNING_MESSAGE);
      }

      setCursor(null);
      getContentPane().repaint();
   }
   
   /**
    * Set the given persons into the table
    *
    * @param mwlPersonList persons to show
    */
   public void setTableData(LinkedList<Person> mwlPersonList)
   {
      // A null list is ignored and leaves the table and m_PatientList unchanged.
      if (mwlPersonList != null)
      {
         LinkedList<CPatient> mwlPatients = new LinkedList<CPatient>();
         
         // convert to patient info
         for (Person person : mwlPersonList) {
          // Each Person is wrapped as a CPatient with null as the second argument.
          mwlPatients.add(new CPatient(person, null));
         }
         
         // The list and the table data are replaced together, keeping row indexes aligned for
         // onOK.
         m_PatientList = mwlPatients;
         m_PatientTable.setTableData(m_PatientList);
         setCursor(null);
         getContentPane().repaint();
      }
   }
}
