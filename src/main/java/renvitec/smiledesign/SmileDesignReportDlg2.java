/*
 * Builds a dialog that collects clinic, contact and patient details plus free-text comments, lets
 * the user pick a target PDF path, and exports a report through SmileDesignReportGenerator. The
 * constructor builds the panels, fills the clinic fields from per-user Preferences and the patient
 * fields from the given CPatient. Browse sets the target path and enables the save button. Saving
 * stores the clinic entries back to Preferences, confirms any overwrite, optionally takes report
 * data from a ReportDataProvider, copies the field values into the SmileDesignReportData and
 * exports it. After a successful export the dialog closes, and getFile returns the written file.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.ExtJarLoader;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.SmileDesignReportGenerator;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Callers read the result through getFile once the dialog has closed; it stays null unless an
 * export returned a file.
 */
public class SmileDesignReportDlg2 extends RxDialog {
    private static final long serialVersionUID = -8753163656270102158L;
    
    /**
     * Parent window for every confirmation and error box that this dialog shows.
     */
    Frame m_owner;
    JPanel m_basePanel;

    JPanel m_OrderInfoPanel;

    RxTextField m_clinicField;
    RxTextField m_emailField;
    RxTextField m_dentistField;
    JTextArea m_notesTextArea;

    RxTextField m_patNameField;
    RxTextField m_patIdField;
    RxTextField m_patAgeField;
    JComboBox m_comboGender;

    /**
     * Holds the full output path, not just a folder; it is read-only, so only the Browse button
     * can change it.
     */
    private RxTextField m_Folder;
    private JButton m_btnFile;
    /**
     * Preferences key for the folder that chooseFile starts in; it differs from
     * KEY_LAST_USED_FOLDER, which storeInfoInputFields uses to store the full report path in the
     * same node.
     */
    private static final String LAST_USED_FOLDER = "Romexis.SmileDesign.ReportDlg.LastUsedFolder";
    /**
     * File name appended when Browse returns a directory instead of a file.
     */
    private static final String SD_REPORT_DEF = "RomexisSmileDesignReport.pdf";
    JButton m_addButton;

    /**
     * These sizes are set as minimum, maximum and preferred size at once, which pins each panel to
     * a fixed size inside its BoxLayout parent.
     */
    Dimension m_orderDims = new Dimension(720, 335);
    Dimension m_TextAreaSize = new Dimension(200, 70);
    Dimension m_PatientAreaDim = new Dimension(200, 134);
    Dimension m_ClinicAreaDim = new Dimension(200, 134);
    Dimension m_CommentsAreaDim = new Dimension(200, 120);
    Dimension m_FileAreaDim = new Dimension(200, 80);

    /**
     * Created empty in the constructor and then replaced by setOrder or by the ReportDataProvider;
     * updateMainPageInfosToOrder copies the field contents into it before each cancel check and
     * each export.
     */
    SmileDesignReportData m_order;
    
    /**
     * Only swaps the data object; the input fields keep their text until refillInfoInputFields
     * copies the order into them, as main does.
     */
    public void setOrder(SmileDesignReportData order){
        this.m_order = order;
    }
    
    public SmileDesignReportData getOrder(){
        return m_order;
    }

    public static final Color ORDERFORM_LABEL_COLOR = new Color( 16, 57, 106 );
    public static final Color LIST_BORDER_COLOR = new Color( 171, 171, 159 );


    IBaseProxy m_baseProxy;

    // Test entry point: shows the dialog with sample patient and report data
    public static void main(String[] args) {
        RxProperties.setProperty(RxProperties.KEY_B_IS_DEV_ENV, true);

        UITools.setRomexisLookAndFeel();

        Person person = new Person();
        person.setGender("U");
        person.setFirstName("Patient");
        person.setLastName("Doe");
        person.setPersonID(12345);
        person.setDateOfBirth(20000101);
        CPatient patient = new CPatient(person, null);

        // Null owner and proxies are enough to show the layout; the patient fills the fields
        // first, then the test order overwrites them and updateMainPageInfosToOrder copies the
        // displayed values back.
        SmileDesignReportDlg2 sd = new SmileDesignReportDlg2(null, null, null, patient, null);
        SmileDesignReportData data = new SmileDesignReportData();
        data.setTestData();
        sd.setOrder(data);
        sd.refillInfoInputFields();
        sd.updateMainPageInfosToOrder();

        sd.setResizable(false);
        sd.pack();
        sd.setVisible(true);
    }

    CUser m_currentUser;

    /**
     * The call order matters: createGUI creates the text fields that autofillFieldValues and
     * fillPatientInfo write to, and prefs must be set before autofillFieldValues reads it. The
     * KEY_ strings are instance fields with initializers, so they already hold their values when
     * the constructor body runs.
     */
    public SmileDesignReportDlg2(Frame owner, IImagingProxy proxy, IBaseProxy baseProxy, CPatient patient, CUser user) {
        super(owner, ResImg.L_SMILEDESIGN_CREATE_REPORT, true, true);
        m_owner = owner;
        m_baseProxy = baseProxy;
        m_currentUser = user;
        
        // A fresh order means the cancel action and the save path never see a null m_order, even
        // when setOrder is never called.
        m_order = new SmileDesignReportData();
        
        prefs = Preferences.userRoot().node(KEY_SMILEDESIGN_SETTINGS);

        createGUI();
        autofillFieldValues();
        // patient must not be null, because fillPatientInfo calls its getters directly.
        fillPatientInfo(patient);

        pack();
        validate();
        setLocationRelativeTo(owner);
        this.setTitle(ResImg.L_SMILEDESIGN_CREATE_REPORT);
        super.setDialogTitle("Romexis Smile Design");
        this.setResizable(false);
    }

    //TODO change this name....
    private void refillInfoInputFields(){
        if (m_order == null)
            return;

        m_clinicField.setText(m_order.getReferringClinic());
        m_emailField.setText(m_order.getContactEmail());
        m_dentistField.setText(m_order.getContactName());
        m_notesTextArea.setText(m_order.getDocumentComments());

        m_patNameField.setText(m_order.getPatientName());
        m_patIdField.setText(m_order.getPatientId());
        // Exceptions from the age getter are printed, and the age field keeps whatever it showed
        // before.
        try {
            m_patAgeField.setText(m_order.getPatientAge());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        String strGender = m_order.getPatientGender();
        // The gender string is matched against ResResource.GENDER_CODES to choose the combo entry.
        UITools.setComboBoxSelection( m_comboGender, ResResource.GENDER_CODES, strGender );

    }

    /**
     * An empty stored value ("" default) is ignored by HintTextField.setText, so a first run shows
     * the gray hints instead.
     */
    private void autofillFieldValues() {
        m_clinicField.setText(prefs.get(KEY_CLINIC, ""));
        m_emailField.setText(prefs.get(KEY_EMAIL, ""));
        m_dentistField.setText(prefs.get(KEY_CONTACT, ""));
    }

    /**
     * Each name part is trimmed before joining with one space, so " Ann " and "Lee" become "Ann
     * Lee"; both parts must be non-null.
     */
    private void fillPatientInfo(CPatient patient) {
        String name = patient.getFirstName().trim() + " " + patient.getLastName().trim(); 
        m_patNameField.setText(name);
        String newTxt = m_patNameField.getText();
        System.out.println("m_patNameField: " + newTxt);
        
        String dispID = patient.getDispID(RxSettings.getGN(52, 0));
        m_patIdField.setText(dispID);
        String strAge = patient.getAge();
        m_patAgeField.setText(strAge);

        String strGender = patient.getGender();
        UITools.setComboBoxSelection( m_comboGender, ResResource.GENDER_CODES, strGender );
        
    }

    /**
     * Builds the fixed-size form, adds the OK/Cancel panel, and then rewires both buttons: Cancel
     * gets a confirming action, OK starts the export.
     */
    private void createGUI() {

        m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_OrderInfoPanel = createOrderInfoPanel(); 
        m_OrderInfoPanel.setMinimumSize(m_orderDims);
        m_OrderInfoPanel.setMaximumSize(m_orderDims);
        m_OrderInfoPanel.setSize(m_orderDims);
        m_OrderInfoPanel.setPreferredSize(m_orderDims);

        m_basePanel.add(m_OrderInfoPanel);

        getContentPane().add( m_basePanel );

        addOkCancelPanel();

        // Field values are first copied into the order so that isDirty can reflect them. A
        // confirmation appears only when the order is dirty and the comments are non-empty;
        // choosing option 0 (discard) closes the dialog, while Cancel or closing the box (-1)
        // keeps it open.
        AbstractAction cancelAction = new AbstractAction() 
        {

            @Override
            public void actionPerformed(ActionEvent event) 
            {
                updateMainPageInfosToOrder();
                boolean bDirty = m_order.isDirty();
                boolean bNote = (m_order.getDocumentComments() != null) ? !m_order.getDocumentComments().isEmpty() : false;

                if (bDirty && bNote) {
                    String[] options = new String[] { ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL };
                    int exit = JOptionPane.showOptionDialog(m_owner, ResImg.M_CLOSE_AND_DISCARD, ResApp.T_SMILEDESIGN, 
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

                    if (exit != 0)
                        return;
                    SmileDesignReportDlg2.this.dispose();
                } else {
                    SmileDesignReportDlg2.this.dispose();
                }
            }
        };

        // setAction replaces the button's text with the action's, which is empty here, so the
        // label is set again right after.
        m_ButtonCancel.setAction( cancelAction );
        m_ButtonCancel.setText(ResImg.L_CANCEL);

        // Save stays disabled until Browse has put a path into m_Folder, so onCreateReport never
        // starts without a target.
        m_ButtonOK.setEnabled(false);
        m_ButtonOK.setText(RxText.L_SAVE);

        // The export runs from this listener; onOK is left empty so the base dialog's OK path adds
        // nothing.
        m_ButtonOK.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCreateReport();
            }
        });
    }

    /**
     * Exports the report and closes the dialog only on success. Any failure shows a message and
     * leaves the dialog open for another try, and the finally block always restores the cursor.
     */
    protected void onCreateReport() {
        try {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The clinic entries and path are saved to Preferences before any check, so they persist
        // even if the overwrite is declined or the export fails.
        storeInfoInputFields();
        boolean bCancelled = false;     //TODO separate bCancelled from used internal error(s)

        // Check/create exporting file
        File outFile = new File(m_Folder.getText());

        // For an existing target, OK deletes it first; a failed delete stops the export with an
        // error, and declining (276) stops it silently.
        if (outFile.exists()){
            int result = JOptionPane.showConfirmDialog(m_owner, ResImg.L_REPLACE_FILE_CONFIRMATION, ResImg.L_SMILEDESIGN_REPORT, JOptionPane.OK_CANCEL_OPTION); 
            if (result == JOptionPane.OK_OPTION){
                boolean bdeleted = outFile.delete();
                if (!bdeleted){
                    String msg = ResImg.L_FILE_CANT_DELETE + " " + outFile.getAbsolutePath();
                    JOptionPane.showMessageDialog(m_owner, msg, ResImg.L_SMILEDESIGN_REPORT, JOptionPane.ERROR_MESSAGE);
                    bCancelled = true;
                }
                // A new File for the same path is checked again, so a file that still exists but
                // cannot be written also stops the export.
                outFile = new File(m_Folder.getText());
                if (!bCancelled && outFile.exists() && !outFile.canWrite()) {
                    String smsg = ResImg.L_CANT_WRITE_REPORT_TO_FILE + " " + outFile.getAbsolutePath();
                    JOptionPane.showMessageDialog(m_owner, smsg, ResImg.L_CANT_CREATE_SD_REPORT, JOptionPane.ERROR_MESSAGE);
                    bCancelled = true;
                }
            }else {
                bCancelled = true;
            }
        }

        if (!bCancelled) {
            try {
                // Data from a provider replaces the current order, but updateMainPageInfosToOrder
                // runs afterwards, so the form's clinic, patient and comment values overwrite the
                // provider's values for those properties.
                if (this.m_ReportDataProvider != null)
                    this.m_order = m_ReportDataProvider.getReportData();
                
                updateMainPageInfosToOrder();
                m_pdfFile = generatePdfFromOrder();
            } catch (Exception ex) {
                // Any exception from the provider, the library loading or the export is shown with
                // its message and cancels the save.
                System.out.println(ex);
                JOptionPane.showMessageDialog(m_owner, ex.getMessage(), ResImg.L_CANT_CREATE_SD_REPORT, JOptionPane.ERROR_MESSAGE);
                bCancelled = true;
            }
        }
        
        if (!bCancelled) {
            // A null result without an exception still counts as a failure: the error is shown and
            // the dialog stays open.
            if (m_pdfFile == null) {
                JOptionPane.showMessageDialog(m_owner, ResImg.L_CANT_CREATE_SD_REPORT, ResImg.L_SMILE_DESIGN, JOptionPane.ERROR_MESSAGE);
            } else {
                dispose();
            }
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    @Override
    protected void onOK() {
        // NOP, the report is created by the OK button's own listener
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
    /**
     * Null until onCreateReport has received a file from the export.
     */
    public File getFile() {
        return m_pdfFile;
    }

    
    private File m_pdfFile;
    /**
     * Set to true together with enabling Save once Browse has produced a path.
     */
    protected boolean     m_SaveEnabled;

    /**
     * Opens a save chooser under the system look and feel and restores the application look
     * afterwards. It starts at the given path, else at the remembered folder, else at the working
     * directory. On approval it stores the parent folder, e.g. "/home/u/r.pdf" stores "/home/u",
     * and returns the absolute path; on cancel it returns an empty string, which callers test with
     * isEmpty.
     */
    public String chooseFile(String defaultFile) {
        UITools.setSystemLookAndFeel();
        if (defaultFile == null || defaultFile.isEmpty())
            defaultFile = prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath());

        JFileChooser fc = new JFileChooser( defaultFile );
        fc.setDialogType(JFileChooser.SAVE_DIALOG);

        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle(ResImg.L_SAVE_TO_PDF_FILE);
        fc.setApproveButtonText(RxText.L_OK);

        // Shows folders for navigation and files whose lower-cased name ends in "pdf", so "A.PDF"
        // is listed too.
        FileFilter filter = new FileFilter() {
            String description = "Smile Design Report Files (*.PDF)";
            String extension = "pdf";

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public boolean accept(File f) {
                if (f == null)
                    return false;
                if (f.isDirectory())
                    return true;
                return f.getName().toLowerCase().endsWith(extension);
            }
        };

        fc.addChoosableFileFilter(filter);

        // A null parent lets the chooser place itself without an owner window.
        int result = fc.showSaveDialog(null);
        UITools.setRomexisLookAndFeel();

        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            String fname = file.getAbsolutePath();
            String fnamepath = fname.substring(0, fname.lastIndexOf(File.separator));
            prefs.put(LAST_USED_FOLDER, fnamepath);
            return file.getAbsolutePath();
        }
        return new String("");
    }

    /**
     * Per-user node opened in the constructor; every KEY_ name below is stored relative to it.
     */
    private Preferences prefs;
    
    private String KEY_SMILEDESIGN_SETTINGS = "Romexis.SmileDesign.Settings.ReportDlg";
    private String KEY_LAST_USED_FOLDER = "ReportDlg.LastUsedFolder";
    private String KEY_CLINIC = "ReportDlg.Clinic";
    private String KEY_EMAIL = "ReportDlg.Email";
    private String KEY_CONTACT = "ReportDlg.Contact";
    
    /**
     * HintTextField.getText returns "" while a hint is shown, so hint text is never written into
     * Preferences.
     */
    protected void storeInfoInputFields() {
        prefs.put(KEY_LAST_USED_FOLDER, m_Folder.getText());
        prefs.put(KEY_CLINIC, m_clinicField.getText());
        prefs.put(KEY_EMAIL, m_emailField.getText());
        prefs.put(KEY_CONTACT, m_dentistField.getText());
    }

    /**
     * Copies every form value into m_order, trimmed, so entries of spaces only become empty
     * strings. Fields that show their hint contribute "". This must run before isDirty is checked
     * and before export, because the fields hold the only current values.
     */
    private void updateMainPageInfosToOrder() {
        m_order.setReferringClinic(m_clinicField.getText().trim());
        m_order.setContactEmail(m_emailField.getText().trim());
        m_order.setContactName(m_dentistField.getText().trim());
        m_order.setDocumentComments(m_notesTextArea.getText().trim());
        
        m_order.setPatientName(m_patNameField.getText().trim());
        m_order.setPatientId(m_patIdField.getText().trim());
        try {
            String str = m_patAgeField.getText();
            // The age goes in as raw text; exceptions from the setter are printed and the old age
            // is kept.
            m_order.setPatientAge(str);    //TODO parse this to integer!
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // The selected gender entry is turned back into a code from ResResource.GENDER_CODES, the
        // same table refillInfoInputFields uses for the reverse step.
        String strGender = UITools.getSelectedComboBoxCode( m_comboGender, ResResource.GENDER_CODES );
        m_order.setPatientGender(strGender);
    }

    /**
     * Returns null without loading anything when no path is set. Otherwise it loads the report
     * jars, then calls init, setReport and exportToPdf on a new generator in that order, and
     * returns whatever exportToPdf yields.
     */
    private File generatePdfFromOrder() {
        System.out.println("SmileDesign:generatePdfFromOrder:called");
        String filename = m_Folder.getText();
        
        File retVal = null;

        if (!filename.isEmpty()){
            loadJasperLibraries() ;
            SmileDesignReportGenerator rcgn = new SmileDesignReportGenerator();
            rcgn.init(this.m_baseProxy);
            rcgn.setReport(m_order);
            retVal = rcgn.exportToPdf(filename);
        }
        return retVal;
    }

    /**
     * Puts the report engine's jar files on the class path through ExtJarLoader at run time, on
     * every export. Any Throwable, including linkage errors, is printed and shown in a message
     * box; generatePdfFromOrder then carries on with the export regardless.
     */
    public void loadJasperLibraries() {
        try {
            ExtJarLoader.addFile("jasperreports-6.0.0.jar");
            ExtJarLoader.addFile("jasperreports-fonts-6.0.0.jar");
            ExtJarLoader.addFile("htmlcomponent.jar");
            ExtJarLoader.addFile("jasperreports-javaflow-6.0.0.jar");
            ExtJarLoader.addFile("commons-beanutils-1.9.2.jar");
            ExtJarLoader.addFile("commons-collections-3.2.1.jar");
            ExtJarLoader.addFile("commons-digester-2.1.jar");
            ExtJarLoader.addFile("itextpdf-5.5.0.jar");
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            String message = t.getMessage();
            JOptionPane.showMessageDialog(m_owner, message, "SmileDesign Report jasper jar loading", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    
    
    

    /**
     * Lays out the form on a grid: the clinic panel in columns 0-1 and the patient panel in
     * columns 2-3 of row 0, then comments from row 1 spanning four rows and the file panel in row
     * 5. The file panel has weighty 1, so it takes any extra height. One constraints object is
     * reused, which works because GridBagLayout copies the constraints on each add, so later
     * changes do not affect components already added.
     */
    private JPanel createOrderInfoPanel() {
        JPanel retval = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The factory's BoxLayout is replaced; only the grid bag layout is used here.
        retval.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.5;
        c.weighty = 0;
        c.gridwidth = 2; // space for two components on the left
        c.gridx = 0;
        c.gridy = 0;
        c.ipady = 0;
        c.insets = new Insets( 0, 0, 0, 2 );
        c.anchor = GridBagConstraints.NORTH;
        retval.add( referringInfoPanel(), c );

        JPanel infopanel = patientInfoPanel();
        c.gridy = 0;
        c.gridx = 2;
        c.gridwidth = 2;
        c.insets = new Insets( 0, 2, 0, 0 );
        retval.add( infopanel, c );

        c.gridheight=4;
        c.gridx=0;
        c.gridy=1;
        JPanel commentsPanel = orderCommentsPanel();
        c.gridwidth=10;
        c.insets = new Insets( 4, 0, 4, 0 );
        retval.add(commentsPanel,c);
        
        JPanel selectPanel = orderFilePanel();
        c.gridheight=1;
        c.gridx=0;
        c.gridy=5;
        c.gridwidth=10;
        c.insets = new Insets( 0, 0, 0, 0 );
        c.weighty = 1;
        retval.add(selectPanel, c);

        return retval;
    }

    /**
     * A word-wrapping comment area inside a scroll pane pinned to m_TextAreaSize; since horizontal
     * scrolling is off, long text only scrolls vertically.
     */
    private JPanel orderCommentsPanel() {

        TitledGridBagPanel retval = new TitledGridBagPanel(this.m_CommentsAreaDim, ResImg.L_COMMENTS);
        
        retval.setColor(Color.WHITE );
        JPanel selectionPanel = retval.getSelectionPanelGridbag();

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 10, 10, 10, 10);
        c.weightx = 0.5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipady = 0;      // no height

        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        
        JScrollPane scrollpane = new JScrollPane();

        // The 1x1 row and column count has no effect on size, because the scroll pane's fixed size
        // decides the visible area.
        m_notesTextArea = new JTextArea(1, 1);
        m_notesTextArea .setLineWrap(true);
        m_notesTextArea .setWrapStyleWord(true);
        
        scrollpane.getViewport().add(m_notesTextArea);
        scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollpane.setPreferredSize(this.m_TextAreaSize);
        scrollpane.setMinimumSize(this.m_TextAreaSize);
        scrollpane.setMaximumSize(this.m_TextAreaSize);
        scrollpane.setSize(this.m_TextAreaSize);

        c.gridwidth = 1;
        c.gridheight = 1;
        selectionPanel.add(scrollpane, c);

        
        return retval;
    }

    /**
     * Three label/field rows (clinic name, email, contact) built with TwoColumnPanel so that
     * labels are right-aligned against their fields.
     */
    private JPanel referringInfoPanel() {
        TitledGridBagPanel retval = new TitledGridBagPanel(this.m_ClinicAreaDim, ResImg.L_CLINIC);
        retval.setColor(Color.WHITE );
        JPanel selectionPanel = retval.getSelectionPanelGridbag();

        final TwoColumnPanel infoPanel = new TwoColumnPanel();
        // The background must be set before addRow, because each row copies the panel's background
        // at the moment it is added.
        infoPanel.setBackground( Color.WHITE );

        JLabel label = new JLabel( ResImg.TIP_NAME );
        label.setForeground(ORDERFORM_LABEL_COLOR);

        m_clinicField = new HintTextField(20, 0, ResImg.TIP_NAME );   
        m_clinicField.setMaxLength(80);

        infoPanel.addRow(label , m_clinicField );


        label = new JLabel(ResImg.L_CLINIC_EMAIL);
        label.setForeground(ORDERFORM_LABEL_COLOR);
        m_emailField = new HintTextField(20, 0, "example@email.com" );   
        m_emailField.setMaxLength(80);
        infoPanel.addRow(label , m_emailField );


        label = new JLabel( ResImg.L_CONTACT_NAME );
        label.setForeground(ORDERFORM_LABEL_COLOR);
        m_dentistField = new HintTextField(20, 0, ResImg.TIP_NAME );   
        m_dentistField.setMaxLength(80);
        infoPanel.addRow(label , m_dentistField );


        GridBagConstraints g = new GridBagConstraints(); 
        g.gridx = 0;  //column 0
        g.gridy = 0; // row 0
        g.ipadx = 0;
        g.ipady = 0;
        // A gridwidth and gridheight of REMAINDER make the info panel the last cell in its row
        // and column.
        g.gridheight = GridBagConstraints.REMAINDER;
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.anchor = GridBagConstraints.NORTHEAST;
        g.weightx = 1.0;
        g.weighty = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL; // use all space
        selectionPanel.add( infoPanel, g );

        // DEBUG is a false instance flag; when true, colored borders show the panel bounds.
        if (DEBUG) {
            selectionPanel.setBorder( BorderFactory.createLineBorder(Color.RED, 1) );
            infoPanel.setBorder( BorderFactory.createLineBorder(Color.BLUE, 1) );
        }

        return retval;
    }


    /**
     * Patient name, ID, age and gender rows. The name label sits in a panel with leading glue so
     * it stays right-aligned like the plain labels below it.
     */
    private JPanel patientInfoPanel() {

        TitledGridBagPanel retval = new TitledGridBagPanel(this.m_PatientAreaDim, ResImg.L_PATIENT);
        retval.setColor(Color.WHITE );
        JPanel selectionPanel = retval.getSelectionPanelGridbag();

        final TwoColumnPanel infoPanel = new TwoColumnPanel();
        infoPanel.setBackground( Color.WHITE );

        JLabel label = new JLabel( ResImg.TIP_NAME );
        JPanel glue = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        glue.setBackground( Color.WHITE );
        glue.add(Box.createHorizontalGlue());
        glue.add(label);
        label.setForeground(ORDERFORM_LABEL_COLOR);

        m_patNameField = new HintTextField(20, 0, ResImg.TIP_NAME );   
        m_patNameField.setMaxLength(120);

        infoPanel.addRow( glue , m_patNameField );

        label = new JLabel(ResImg.L_PATIENT_ID);
        label.setForeground(ORDERFORM_LABEL_COLOR);
        m_patIdField = new HintTextField(20, 0, ResImg.L_PATIENT_ID);
        m_patIdField.setMaxLength(120);
        infoPanel.addRow(label , m_patIdField );


        label  = new JLabel(ResImg.L_PATIENT_AGE);
        label.setForeground(ORDERFORM_LABEL_COLOR);

        m_patAgeField = new HintTextField(3, 4, ResImg.L_PATIENT_AGE);   
        m_patAgeField.setMaxLength(3);

        infoPanel.addRow(label , m_patAgeField );


        // The combo lists ResResource.GENDER_STRINGS, while codes are translated through
        // ResResource.GENDER_CODES when the combo is read or set.
        m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS );
        label  = new JLabel( ResImg.L_PATIENT_GENDER );
        label.setForeground(ORDERFORM_LABEL_COLOR);
        infoPanel.addRow(label , m_comboGender );

        GridBagConstraints g = new GridBagConstraints(); 
        g.gridx = 0;  //column 0
        g.gridy = 0; // row 0
        g.ipadx = 0;
        g.ipady = 0;
        // A value of 0 equals GridBagConstraints.REMAINDER, so this gives the same spanning as the
        // referring panel's explicit REMAINDER.
        g.gridheight = 0;
        g.gridwidth = 0;
        g.anchor = GridBagConstraints.NORTHEAST;
        g.weightx = 1.0;
        g.weighty = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL; // use all space
        selectionPanel.add( infoPanel, g );

        if (DEBUG) {
            selectionPanel.setBorder( BorderFactory.createLineBorder(Color.RED, 1) );
            infoPanel.setBorder( BorderFactory.createLineBorder(Color.BLUE, 1) );
        }

        return retval;
    }

    /**
     * A read-only path field and a Browse button. Browse is the only way to set the path and
     * enable Save.
     */
    private JPanel orderFilePanel()
    {
        TitledGridBagPanel retval = new TitledGridBagPanel(this.m_FileAreaDim, ResImg.L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE);
        
        retval.setColor(Color.WHITE );
        JPanel selectionPanel = retval.getSelectionPanelGridbag();

        this.m_Folder = new RxTextField(500, 0);
        m_Folder.setEditable(false);
        m_btnFile = new JButton(RxText.L_BROWSE);
        m_btnFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                
                // chooseFile returns "" on cancel, which skips the whole update.
                String filename = chooseFile(m_Folder.getText());
                if ( !filename.isEmpty()) {
                    File newFile = new File(filename); // just the selected file or directory
                    if (newFile.isDirectory()) {
                        // only a directory was selected, use the default report file name in it
                        filename =  newFile.getAbsolutePath() + File.separator + SD_REPORT_DEF;
                        newFile = new File(filename);
                    } else {
                        // check if extension is missing
                        String sname = newFile.getAbsolutePath().toLowerCase();
                        // The check ignores case, so "/tmp/x.Pdf" is kept and "/tmp/report"
                        // becomes "/tmp/report.PDF".
                        if (!sname.endsWith(".pdf"))
                            filename = filename + ".PDF";
                        newFile = new File(filename);
                    }
                    m_Folder.setText(filename);

                    m_ButtonOK.setEnabled(true);
                    m_SaveEnabled = true;
                }
            }
        });
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 0, 10, 0, 10);
        c.weightx = 0.5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipady = 0;      // no height

        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 2;
        // With weight 120 against the button's 0, all extra width goes to the path field and the
        // button keeps its own width.
        c.weightx = 120;
        selectionPanel.add(this.m_Folder, c);

        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 0;
        selectionPanel.add(this.m_btnFile, c);
        
        

        return retval;
    }


    /**
     * Text field that shows a gray hint text while it is empty.
     */
    class HintTextField extends RxTextField implements FocusListener {
        private final String hint;
        private boolean showingHint;

        public HintTextField(int textlen, int align, final String hint) {
            super(textlen, align);
            this.hint = hint;
            this.showingHint = true;
            // The normal text color is saved before the hint turns the text gray, so setText and
            // focusGained can restore it; savedColor has no initializer, so this value is not
            // overwritten later.
            this.savedColor = super.getForeground();

            // Calling focusLost directly shows the hint at once: getText returns "" because
            // showingHint is true, so the hint is set.
            this.focusLost(null);
            super.addFocusListener(this);
        }

        @Override
        public void focusGained(FocusEvent e) {
            // When the hint is showing, getText reports empty, so gaining focus clears the hint
            // and restores the text color before typing starts.
            if (this.getText().isEmpty()) {
                super.setText("");
                super.setForeground( savedColor );
                showingHint = false;
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Only an empty field gets the hint back; typed text stays as it is.
            if (this.getText().isEmpty()) {
                super.setText(hint);
                super.setForeground( Color.GRAY );
                showingHint = true;
            }
        }

        @Override
        public String getText() {
            return showingHint ? "" : super.getText();
        }

        @Override
        public void setText(String strText) {
            // Null or empty input is ignored, so this method cannot clear a field; any non-empty
            // text shows in the normal color and ends hint mode.
            if (strText == null || strText.length() <= 0) {
                return; // NOP!
            }
            super.setText( strText );
            super.setForeground( savedColor );
                showingHint = false;
        }
        
        private Color savedColor;
    }

    /**
     * Static save chooser with a caller-given title; it returns the absolute path on approval and
     * null on cancel, unlike chooseFile, which returns "".
     */
    public static String chooseFileSave(String arg, final String title) {

        UITools.setSystemLookAndFeel();
        JFileChooser fc = new JFileChooser(arg);
        fc.setDialogType(JFileChooser.SAVE_DIALOG);

        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle(title);
        fc.setApproveButtonText(RxText.L_OK);

        // The empty extension matches every name, so this filter accepts all files and folders.
        FileFilter filter = new FileFilter() {
            String description = "*.*";
            String extension = "";

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public boolean accept(File f) {
                if (f == null)
                    return false;
                if (f.isDirectory())
                    return true;
                return f.getName().toLowerCase().endsWith(extension);
            }
        };

        fc.addChoosableFileFilter(filter);
        int result = fc.showSaveDialog(null);
        UITools.setRomexisLookAndFeel();
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Static open chooser; its filter accepts every entry because any name ends with the empty
     * string. It returns the absolute path on approval and null otherwise.
     */
    public static String chooseFileOpen(String arg, final String title) {
        String fname = null;
        UITools.setSystemLookAndFeel();
        JFileChooser fc = new JFileChooser(arg);
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle(title);
        fc.setApproveButtonText(RxText.L_OK);

        FileFilter filter = new FileFilter() {
            String description = "*.*";
            String extension = "";

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public boolean accept(File f) {
                if (f == null)
                    return false;
                if (f.isDirectory())
                    return true;
                return f.getName().toLowerCase().endsWith(extension);
            }
        };

        fc.addChoosableFileFilter(filter);
        int result = fc.showOpenDialog(null);
        UITools.setRomexisLookAndFeel();

        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            fname = file.getAbsolutePath();
        }
        return fname;
    }

    /**
     * Two vertical boxes side by side, labels on the left and components on the right. Rows line
     * up only because addRow gives each label cell at least the height of its component cell.
     */
    public class TwoColumnPanel extends JPanel
    {
        private static final long  serialVersionUID = 1490591661696673051L;
        /**
         * These initial panels are replaced in the constructor before anything is added to them.
         */
        private JPanel             leftPanel        = new JPanel();
        private JPanel             rightPanel       = new JPanel();

        /**
         * Instantiates a new two column panel.
         */
        public TwoColumnPanel() {
            super();
            leftPanel = new JPanel();
            leftPanel.setLayout( new BoxLayout( leftPanel, BoxLayout.Y_AXIS) );
            leftPanel.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
            leftPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);

            rightPanel = new JPanel();
            rightPanel.setLayout( new BoxLayout( rightPanel, BoxLayout.Y_AXIS) );
            rightPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            rightPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);

            setLayout( new BoxLayout( this, BoxLayout.X_AXIS) );
            add( leftPanel );
            add( rightPanel );
        }

        /**
         * Adds the row.
         * 
         * @param title the title
         * @param panel the panel
         */
        public void addRow( JComponent title, JComponent panel ) {
            // Centers the title vertically against its component by padding above and below by
            // half the minimum-height difference. For a title of 16 and a field of 24, that adds 4
            // above and 4 below (left cell 24); for a difference of 9, integer division gives 4
            // each, so the left cell is 1 pixel shorter. A title taller than its component gets no
            // padding.
            JPanel leftTmpPanel = new JPanel();

            leftTmpPanel.setLayout( new BoxLayout( leftTmpPanel, BoxLayout.Y_AXIS) );
            leftTmpPanel.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
            leftTmpPanel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
            // Row panels copy the background at call time, so later setBackground calls on the
            // TwoColumnPanel do not reach rows already added.
            leftTmpPanel.setBackground(super.getBackground());

            JPanel rightTmpPanel = new JPanel();
            rightTmpPanel.setLayout( new BoxLayout( rightTmpPanel, BoxLayout.Y_AXIS) );
            rightTmpPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            rightTmpPanel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
            rightTmpPanel.setBackground(super.getBackground());

            // left size - right aligned
            JPanel leftTopPan = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
            leftTopPan.add(Box.createHorizontalGlue());
            leftTopPan.add( title );
            leftTopPan.add(PanelFactory.createFillerX(7));
            leftTopPan.setBackground(getBackground());

            // right size - left aligned
            JPanel righBottomPan = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
            righBottomPan.add( panel );
            righBottomPan.add(PanelFactory.createFillerX(7));
            righBottomPan.add(Box.createHorizontalGlue());
            righBottomPan.setBackground(getBackground());

            // title cmp MUST have keep it's height
            int leftHeight = title.getMinimumSize().height;
            int rightHeight = panel.getMinimumSize().height;
            int minYPadding = 0;

            // component height includes a border height
            // box has a border on all the sides.
            if (rightHeight > leftHeight) {
                minYPadding = (rightHeight - leftHeight) / 2;
            }

            if (minYPadding > 0) {
                // left hand side Y padding
                leftTmpPanel.add(Box.createVerticalStrut( minYPadding ) );
            }
            leftTmpPanel.add( leftTopPan );

            if (minYPadding > 0) {
                // left hand side bottom Y padding
                leftTmpPanel.add(Box.createVerticalStrut( minYPadding));
            }
            rightTmpPanel.add(righBottomPan);

            leftPanel.add(leftTmpPanel);
            rightPanel.add(rightTmpPanel);

            if (DEBUG) {
                leftPanel.setBackground(Color.yellow);
                rightPanel.setBackground(Color.cyan);

                leftTmpPanel.setBorder( BorderFactory.createLineBorder(Color.BLACK, 1) );
                rightTmpPanel.setBorder( BorderFactory.createLineBorder(Color.BLACK, 1) );
            }
        } // END addRow()

        /**
         * Gets the left panel.
         * 
         * @return the left panel
         */
        public JPanel getLeftPanel() {
            return leftPanel;
        }

        /**
         * Gets the right panel.
         * 
         * @return the right panel
         */
        public JPanel getRightPanel() {
            return rightPanel;
        }

        /**
         * The JPanel constructor can call setBackground while the look and feel installs its
         * colors, before leftPanel and rightPanel exist, hence the null checks.
         */
        @Override
        public void setBackground(Color col) {
            super.setBackground(col);
            if (leftPanel != null) {
                leftPanel.setBackground(col);
            }
            if (rightPanel != null) {
                rightPanel.setBackground(col);
            }
        } // end setBackground

    } // eclass

    /**
     * Read by the layout code and by the inner classes; when true, panels get colored backgrounds
     * and borders.
     */
    private boolean DEBUG = false;

    /**
     * A fixed-size vertical box: filler, a title row, filler, then a grid bag panel that callers
     * fill through getSelectionPanelGridbag.
     */
    public class TitledGridBagPanel extends JPanel {

        // main panel
        // +- label panel
        // +- grid bag panel

        JPanel labelPanel;
        JPanel selectionPanelGridbag;

        public TitledGridBagPanel(Dimension areaDim, String strTitle) {
            super();

            setLayout( new BoxLayout( this, BoxLayout.Y_AXIS) );
            setMinimumSize(areaDim);
            setMaximumSize(areaDim);
            setSize(areaDim);
            setPreferredSize(areaDim);

            labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            JLabel titlePanelTitle = new JLabel(strTitle);
            titlePanelTitle.setForeground(ORDERFORM_LABEL_COLOR);
            
            labelPanel.add(PanelFactory.createFillerX(10));
            labelPanel.add(titlePanelTitle);

            super.add( PanelFactory.createFillerY(5));
            super.add(labelPanel); // label panel
            super.add(PanelFactory.createFillerY(10));

            selectionPanelGridbag = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            selectionPanelGridbag.setLayout(new GridBagLayout());
            super.add(selectionPanelGridbag); // selection panel
        }

        public JPanel getLabelPanel() {
            return labelPanel;
        }

        /**
         * Changes only the stored reference; the panel added in the constructor stays in the
         * layout.
         */
        public void setLabelPanel(JPanel labelPanel) {
            this.labelPanel = labelPanel;
        }

        public JPanel getSelectionPanelGridbag() {
            return selectionPanelGridbag;
        }

        public void setSelectionPanelGridbag(JPanel selectionPanelGridbag) {
            this.selectionPanelGridbag = selectionPanelGridbag;
        }


        /**
         * Colors the whole panel, title row and grid panel alike; in DEBUG mode the green set last
         * overrides the orange.
         */
        public void setColor(Color theColor) {
            this.setBackground( theColor );
            labelPanel.setBackground(theColor);
            if (selectionPanelGridbag != null) {
                selectionPanelGridbag.setBackground(theColor);
                if (DEBUG) super.setBackground(Color.orange);
            }
            if (DEBUG) {
                super.setBackground(Color.green);
                super.setBorder( BorderFactory.createLineBorder(Color.BLACK, 1) );
            }
        }
    }

    /**
     * Optional; when set, onCreateReport replaces m_order with its data just before the export.
     */
    private ReportDataProvider m_ReportDataProvider;
    public void setReportDataProvider(ReportDataProvider reportDataProvider) {
        this.m_ReportDataProvider = reportDataProvider;
    }
}
