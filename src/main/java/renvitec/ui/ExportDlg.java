/*
 * Builds and runs a modal export dialog that collects what to export, in which image format, where
 * to (folder, ISO image or CD), under which file name, and with which extras (viewer bundle and
 * language, info file, burned-in footer, DICOM anonymizing and header regeneration). Each
 * constructor sets mode flags and then calls init, which seeds the export type, folder and file
 * name from local settings and builds the widgets in create_GUI. onOK validates folder and file
 * name; onOK and onCancel both copy the choices into fields and into static m_Setting* fields, so
 * the next dialog in the same runtime starts from them. After the dialog closes, callers read the
 * getters and may call updateSettings, which writes back each value that differs from the stored
 * setting.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxBurner;
import belsatec.types.ClientLanguage;
import belsatec.types.ClientLanguageList;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxRes;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import solmetra.types.CPatient;

/**
 * The dialog is modal, so callers read results only after it closes. Results live either in fields
 * captured by onOK and onCancel or directly in the widgets, which keep their state after dispose.
 */
public class ExportDlg extends RxDialog {
    /**
     * Export type codes 0 to 2 equal the button index in the normal layout. Codes 3 and 4 are the
     * print editor modes, whose button index is the code minus 3. Code 5 belongs to the third
     * SMILEDESIGN button.
     */
    public static final int TYPE_PROCESSED_IMAGES = 0;

    public static final int TYPE_ORIGINAL_IMAGES = 1;
    // export whole view
    public static final int TYPE_VIEW = 2;
    // print editor
    public static final int TYPE_PRINT_EDITOR_SCREEN_DPI = 3;
    public static final int TYPE_PRINT_EDITOR_PRINT_DPI = 4;

    public static final int TYPE_SMILEDESIGN_PROJECT = 5;

    /**
     * File name length limits for the name field: 100 for plain file export, and 22 while the ISO
     * image or CD destination is selected (see writeChangeListener).
     */
    public final int MAX_FILENAME_LEN = 100;
    public final int MAX_FILENAME_LEN_CD_BURN = 22;

    /**
     * When true, the whole view export button is disabled, the header regeneration checkbox is
     * added, anonymize replaces the footer checkbox, and the image format row is not shown.
     */
    private boolean m_DicomMode = false;

    private CPatient m_CPatient;

    private CLocalSettings m_CLocalSettings;

    private boolean m_disableWholeViewExport = false;

    /**
     * Indices 0 to 4 line up with the TYPE_ codes. Index 5 is the label for
     * TYPE_SMILEDESIGN_PROJECT, which is also 5.
     */
    private final String[] EXPORT_TYPES = { ResImg.L_EXP_TYPE_1, ResImg.L_EXP_TYPE_2, ResImg.L_EXP_TYPE_3,
            ResImg.L_EXP_TYPE_4, ResImg.L_EXP_TYPE_5, ResImg.L_SMILEDESIGNPROJECT };

    /**
     * Holds three buttons in the normal layout, two in the print editor, and two (email) or three
     * in SMILEDESIGN mode. Only those buttons are passed to UITools.getSelectedRadioButton.
     */
    private ExportRadioButton[] m_ExportTypeButtons;

    private RxTextField m_FolderField;
    private JButton m_ButtonBrowseFolder;
    private RxTextField m_NameField;
    private JRadioButton m_RadioExportFile;
    private JRadioButton m_RadioExportISOImage;
    private JRadioButton m_RadioExportToCD;
    private JComboBox m_ImageFormat;
    private JComboBox m_ComboLanguage;
    private JCheckBox m_WriteInfoFile;
    private JCheckBox m_BurnInfoFooter;

    private JCheckBox m_CheckExportFile;

    private JCheckBox m_AnonymizeDICOM;
    private JCheckBox m_RegenerateDICOMHeaders;

    private JCheckBox m_CheckExportAutoLaunch;
    private JCheckBox m_CheckExportWithViewer;
    // get list of supported client languages
    ClientLanguageList m_LanguageList = new ClientLanguageList();

    // default language for the viewer
    ClientLanguage m_DefaultLanguage;

    // "static" members
    // transient within runtime, but will take old values for a new
    // instantiation

    private int m_ExportType = TYPE_PROCESSED_IMAGES;

    /**
     * Set only by the four-argument constructor. It switches the settings keys to 152/150/151,
     * offers only the two DPI buttons, and leaves the destination and viewer panel out of the
     * window.
     */
    private boolean m_PrintEditor = false;

    /**
     * Written by both onOK and onCancel, and read in create_GUI to preset the viewer, autolaunch
     * and anonymize checkboxes of the next dialog.
     */
    private static boolean m_SettingWithViewer, m_SettingWithAutolaunch, m_SettingAnonymize;
    /**
     * Selected destination: 0 folder, 1 ISO image, 2 CD. create_GUI uses it directly as the index
     * into the exportTypes array.
     */
    private static int m_SettingToType = 0;
    /**
     * -1 means no earlier choice, so the combo falls back to the jpg/jpeg position. Otherwise the
     * stored combo index is reapplied as is, which relies on ImageIO yielding the same filtered
     * format list again.
     */
    private static int m_SettingFormat = -1;
    private static String m_SettingLanguage;

    /**
     * Static like the m_Setting fields, so every instance shares one folder, file name and format.
     * A dialog whose init does not overwrite m_FileName shows the name left by the previous
     * dialog.
     */
    private static String m_Format;
    private static String m_Folder;
    private static String m_FileName;

    /**
     * Read from the global settings in init. A value above zero builds the file name from the
     * patient's name and makes the name field read-only.
     */
    private static int m_usePatientName;

    // flag for allow-settings
    private boolean m_writeEnabledAtInit = false;
    /**
     * Initial checkbox states taken from local settings in init. All but m_regenerateHeadersAtInit
     * default to false when no settings object is passed.
     */
    private boolean m_cdBurnEnabledAtInit = false;
    private boolean m_burnEnabledAtInit = false;
    private boolean m_sendEmailAtInit = false;
    private boolean m_regenerateHeadersAtInit = true;

    /**
     * Email mode hides the ISO and CD buttons and the folder and name rows, and onOK skips the
     * folder and file name checks.
     */
    private boolean m_bEmail = false;

    /**
     * Export-all mode starts on the folder destination. It takes the folder from setting 307 and
     * the name from the patient display ID. updateSettings does not save the folder or file name
     * in this mode.
     */
    private boolean m_exportAllImages = false;

    /**
     * SMILEDESIGN mode offers processed and original images plus, outside email mode, a project
     * button. It preselects the info file and adds the footer checkbox in place of the usual
     * option area.
     */
    private boolean SMILEDESIGN = false;

    public ExportDlg(Frame owner, Component currentParent, CPatient cpatient, CLocalSettings localSettings,
            int viewCount, boolean dicomMode) {
        // DICOM variant: whole view export is disabled here before init runs, so init's cleanup
        // already sees the flag.
        super(owner, ResImg.L_EXPORT_DICOM, true, true);
        // dicom mode ... no whole view export
        m_DicomMode = dicomMode;
        if (m_DicomMode)
            m_disableWholeViewExport = true;
        m_CPatient = cpatient;
        m_CLocalSettings = localSettings;
        init(currentParent, localSettings, viewCount);
    }

    public ExportDlg(Frame owner, Component currentParent, CPatient cpatient, CLocalSettings localSettings) {
        // Print editor variant. It passes viewCount -1, but init's whole view button disabling is
        // skipped in print editor mode.
        super(owner, ResImg.L_EXPORT, true, true);
        m_CPatient = cpatient;
        m_CLocalSettings = localSettings;
        m_PrintEditor = true;
        init(currentParent, localSettings, -1);
    }

    public ExportDlg(Frame owner, Component currentParent, CPatient cpatient, CLocalSettings localSettings,
            int viewCount) {
        // Plain image export with whole view export allowed when viewCount is at least 2.
        super(owner, ResImg.L_EXPORT, true, true);
        m_CLocalSettings = localSettings;
        m_CPatient = cpatient;
        init(currentParent, localSettings, viewCount);
    }

    public ExportDlg(Frame owner, Component currentParent, boolean disableWholeViewExport, int viewCount,
            CPatient cpatient, CLocalSettings localSettings) {
        // Lets the caller turn off whole view export regardless of viewCount.
        super(owner, ResImg.L_EXPORT, true, true);
        m_CLocalSettings = localSettings;
        m_CPatient = cpatient;
        m_disableWholeViewExport = disableWholeViewExport;
        init(currentParent, localSettings, viewCount);
    }

    public ExportDlg(Frame owner, Component currentParent, boolean disableWholeViewExport, int viewCount,
            CPatient cpatient, CLocalSettings localSettings, boolean exportAll) {
        // Export-all variant, which also switches the dialog title.
        super(owner, (exportAll ? ResImg.L_EXPORT_ALL_IMAGES : ResImg.L_EXPORT), true, true);
        m_CLocalSettings = localSettings;
        m_CPatient = cpatient;
        m_disableWholeViewExport = disableWholeViewExport;
        m_exportAllImages = exportAll;
        init(currentParent, localSettings, viewCount);
    }

    public ExportDlg(Frame owner, Component currentParent, CPatient cpatient, CLocalSettings localSettings,
            boolean bEmail, int viewCount) {
        // Email variant: only the content type and extras are chosen, because the destination rows
        // are hidden.
        super(owner, ResImg.L_SEND_EMAIL_IMAGE, true, true);
        m_CPatient = cpatient;
        m_CLocalSettings = localSettings;
        m_bEmail = bEmail;
        init(currentParent, localSettings, viewCount);
    }

    public ExportDlg(Frame owner, Component currentParent, CPatient cpatient, CLocalSettings localSettings, int viewCount,
            boolean dicomMode, boolean bEmail, boolean smileDesign) {
        // Full variant that combines the DICOM, email and SMILEDESIGN flags. SMILEDESIGN replaces
        // the DICOM title set by the super call.
        super(owner, ResImg.L_EXPORT_DICOM, true, true);
        // dicom mode ... no whole view export
        m_DicomMode = dicomMode;
        m_bEmail = bEmail;

        if (m_DicomMode)
            m_disableWholeViewExport = true;
        m_CPatient = cpatient;
        m_CLocalSettings = localSettings;

        SMILEDESIGN = smileDesign;
        if (SMILEDESIGN)
            setTitle(ResImg.L_IMAGE_EXPORT);

        init(currentParent, localSettings, viewCount);
    }

    /**
     * Loads stored choices, builds the widgets, and then applies view-count restrictions. The
     * restriction steps come after create_GUI because they touch buttons and fields created there.
     * Settings are loaded only when a settings object was passed, although the reads themselves
     * are static calls on CLocalSettings.
     */
    private void init(Component currentParent, CLocalSettings localSettings, int viewCount) {
        if (m_CLocalSettings != null) {
            // read settings dependent on mode
            if (m_PrintEditor) {
                m_ExportType = CLocalSettings.getIntVal(152, TYPE_PRINT_EDITOR_SCREEN_DPI);
                m_Folder = CLocalSettings.getStringVal(150);
            } else {
                if (m_DicomMode) {
                    m_ExportType = CLocalSettings.getIntVal(31, TYPE_PROCESSED_IMAGES);
                    // A stored whole view type is dropped in DICOM mode, because that button is
                    // disabled there.
                    if (m_ExportType == TYPE_VIEW)
                        m_ExportType = TYPE_PROCESSED_IMAGES;
                    m_Folder = CLocalSettings.getStringVal(29);
                } else {
                    m_ExportType = CLocalSettings.getIntVal(31, TYPE_PROCESSED_IMAGES);
                    m_Folder = CLocalSettings.getStringVal(29);
                }
            }

            // use patient name as file name if configured
            m_usePatientName = RxSettings.getGN(56, 0);
            // use patient data if available
            if (m_CPatient != null) {
                // Example: last name "doe " and first name "jane" give "DOE_JANE". With a null
                // last name the result is "_JANE". If the setting is 0 or there is no patient,
                // m_FileName keeps its previous static value.
                if (m_usePatientName > 0) {
                    m_FileName = "";
                    if (m_CPatient.getLastName() != null) {
                        m_FileName += m_CPatient.getLastName().toUpperCase().trim();
                    }
                    if (m_CPatient.getFirstName() != null) {
                        m_FileName += "_" + m_CPatient.getFirstName().toUpperCase().trim();
                    }
                }
            }

            // allow write info file dependent on database
            if (CLocalSettings.getIntVal(41, 0) > 0)
                m_writeEnabledAtInit = true;
            // allow burn info dependent on database
            if (CLocalSettings.getIntVal(42, 0) > 0)
                m_burnEnabledAtInit = true;
            // allow burn to cd dependent on database
            if (CLocalSettings.getIntVal(305, 0) > 0)
                m_cdBurnEnabledAtInit = true;

            // regenerate DICOM headers unless explicitly disabled
            int current = CLocalSettings.getIntVal(304, -1);
            // An unset value (-1) and any positive value enable header regeneration. Zero or a
            // negative value disables it.
            if (current == -1) {
                m_regenerateHeadersAtInit = true;
            } else {
                if (current <= 0)
                    m_regenerateHeadersAtInit = false;
                else
                    m_regenerateHeadersAtInit = true;
            }

        } // Cleanup: eventually dynamic changes in available exports
        // Example: a stored TYPE_VIEW with viewCount 1 opens with processed images selected
        // instead of a disabled button.
        if (m_ExportType == TYPE_VIEW && (viewCount < 2 || m_disableWholeViewExport)) {
            m_ExportType = TYPE_PROCESSED_IMAGES;
        }

        create_GUI(currentParent);

        if (!m_PrintEditor)
            updateFolderSelectionEnabled();

        // disable whole view-export when only one view
        if (!m_PrintEditor && !SMILEDESIGN && ((viewCount < 2) || m_disableWholeViewExport)) {
            // Index 2 is the whole view button only in the normal layout. In SMILEDESIGN mode
            // index 2 is the project button, which is why that mode is excluded.
            m_ExportTypeButtons[2].setEnabled(false);
        }
    }

    public int getExportType() {
        return m_ExportType;
    }

    public String getFormat() {
        return m_Format;
    }

    public String getFolder() {
        return m_Folder;
    }

    public String getFileName() {
        return m_FileName;
    }

    /**
     * These checkbox and radio getters read the widget directly rather than a captured copy. The
     * widgets exist even when their panel was left out of the window, so the getters still answer.
     */
    public boolean isAnonymizeDICOMSelected() {
        return m_AnonymizeDICOM.isSelected();
    }

    public boolean isWriteInfoFileSelected() {
        return m_WriteInfoFile.isSelected();
    }

    public boolean isBurnFooterSelected() {
        return m_BurnInfoFooter.isSelected();
    }

    public boolean isBurnToCDSelected() {
        return m_RadioExportToCD.isSelected();
    }

    public boolean isExportToISOSelected() {
        return m_RadioExportISOImage.isSelected();
    }

    public boolean isExportWithViewerSelected() {
        return m_CheckExportWithViewer.isSelected();
    }

    public boolean isAutoLaunchSelected() {
        return m_CheckExportAutoLaunch.isSelected();
    }

    public String getSelectedLanguage() {
        // The combo holds the ClientLanguage objects from m_LanguageList, so the cast holds for
        // any selected item.
        return ((ClientLanguage) m_ComboLanguage.getSelectedItem()).getAbbreviation();
    }

    public boolean isRegenerateDICOMHeadersSelected() {
        return m_RegenerateDICOMHeaders.isSelected();
    }

    /**
     * Persists the dialog's choices. For each value it compares against the current stored setting
     * and calls DbTools only when they differ. Reading with default -1 means an unset integer
     * setting always counts as changed and gets written. The keys depend on the mode: print editor
     * uses 152, 150 and 151, the others 31, 29 and 30. The info file, ISO, CD, footer and
     * anonymize flags are written in every mode. Any exception from DbTools propagates, and
     * updates made before it stay in place.
     */
    public void updateSettings(IBaseProxy proxy, int userID) throws Exception {
        int current;
        String currentS;
        // Export settings
        if (m_PrintEditor) {
            current = CLocalSettings.getIntVal(152, -1);
            if (m_ExportType != current) {
                LocalSetting setting = new LocalSetting();
                setting.setIntValue(m_ExportType);
                DbTools.updateSetting(proxy, m_CLocalSettings, 152, userID, setting);
            }
            currentS = CLocalSettings.getStringVal(150);
            // m_Folder is the field text captured by onOK or onCancel, so this should be called
            // after the dialog has closed.
            if (!m_Folder.equals(currentS)) {
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(m_Folder);
                DbTools.updateSetting(proxy, m_CLocalSettings, 150, userID, setting);
            }
            if (m_FileName != null && m_FileName.length() > 0) {
                currentS = CLocalSettings.getStringVal(151);
                if (!m_FileName.equals(currentS)) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(m_FileName);
                    DbTools.updateSetting(proxy, m_CLocalSettings, 151, userID, setting);
                }
            }
        } else {
            current = CLocalSettings.getIntVal(31, -1);
            if (m_ExportType != current) {
                LocalSetting setting = new LocalSetting();
                setting.setIntValue(m_ExportType);
                DbTools.updateSetting(proxy, m_CLocalSettings, 31, userID, setting);
            }

            currentS = CLocalSettings.getStringVal(29);
            // In export-all mode the folder and name came from setting 307 and the patient ID, so
            // they are not stored as the user's usual folder and name.
            if (!m_Folder.equals(currentS) && !m_exportAllImages) {
                LocalSetting setting = new LocalSetting();
                setting.setStringValue(m_Folder);
                DbTools.updateSetting(proxy, m_CLocalSettings, 29, userID, setting);
            }

            if (m_FileName != null && m_FileName.length() > 0 && !m_exportAllImages) {
                currentS = CLocalSettings.getStringVal(30);
                if (!m_FileName.equals(currentS)) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(m_FileName);
                    DbTools.updateSetting(proxy, m_CLocalSettings, 30, userID, setting);
                }
            }

            // The header flag is saved only in DICOM mode, where its checkbox is shown.
            if (m_DicomMode) {
                int headerValue = m_RegenerateDICOMHeaders.isSelected() ? 1 : 0;
                if (headerValue != CLocalSettings.getIntVal(304, -1)) {
                    LocalSetting setting = new LocalSetting();
                    setting.setIntValue(headerValue);
                    DbTools.updateSetting(proxy, m_CLocalSettings, 304, userID, setting);

                }
            }
        }

        int infoFileValue = m_WriteInfoFile.isSelected() ? 1 : 0;
        if (infoFileValue != CLocalSettings.getIntVal(41, -1)) {
            LocalSetting setting = new LocalSetting();
            setting.setIntValue(infoFileValue);
            DbTools.updateSetting(proxy, m_CLocalSettings, 41, userID, setting);
        }

        int isoValue = m_RadioExportISOImage.isSelected() ? 1 : 0;
        if (isoValue != CLocalSettings.getIntVal(306, -1)) {
            LocalSetting setting = new LocalSetting();
            setting.setIntValue(isoValue);
            DbTools.updateSetting(proxy, m_CLocalSettings, 306, userID, setting);
        }

        int burnToCdValue = m_RadioExportToCD.isSelected() ? 1 : 0;
        if (burnToCdValue != CLocalSettings.getIntVal(305, -1)) {
            LocalSetting setting = new LocalSetting();
            setting.setIntValue(burnToCdValue);
            DbTools.updateSetting(proxy, m_CLocalSettings, 305, userID, setting);
        }

        int burnInfoValue = m_BurnInfoFooter.isSelected() ? 1 : 0;
        if (burnInfoValue != CLocalSettings.getIntVal(42, -1)) {
            LocalSetting setting = new LocalSetting();
            setting.setIntValue(burnInfoValue);
            DbTools.updateSetting(proxy, m_CLocalSettings, 42, userID, setting);
        }

        int ainonymizeValue = m_AnonymizeDICOM.isSelected() ? 1 : 0;
        if (ainonymizeValue != CLocalSettings.getIntVal(300, -1)) {
            LocalSetting setting = new LocalSetting();
            setting.setIntValue(ainonymizeValue);
            DbTools.updateSetting(proxy, m_CLocalSettings, 300, userID, setting);
        }

    }

    /**
     * Lays out the left column (export type buttons, format row, option checkboxes) and the right
     * column (destination and viewer options), then the folder row, the name row and OK/Cancel.
     * The checkboxes are created first because the button setup below calls checkBurnInfoCB and
     * checkAnonymizeCB, which use them.
     */
    private void create_GUI(Component parent) {
        Container cont = getContentPane();

        JPanel mainPanel = new JPanel(new GridLayout(1, 2));
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        JPanel panel;

        AbstractAction checkBurnInfoLambda = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // This action is attached only to ExportRadioButton instances, so the cast holds.
                ExportRadioButton source = (ExportRadioButton) event.getSource();
                checkAnonymizeCB(source);
                checkBurnInfoCB(source);
            }
        };
        m_AnonymizeDICOM = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE, m_SettingAnonymize);
        m_WriteInfoFile = new JCheckBox(ResImg.L_CREATE_INFO_FILE);

        // A viewer bundle chosen last time turns the info file off and locks it, matching what the
        // viewer checkbox listener does.
        if (m_SettingWithViewer) {
            m_WriteInfoFile.setEnabled(false);
            m_WriteInfoFile.setSelected(false);
        } else {
            m_WriteInfoFile.setSelected(m_writeEnabledAtInit);
        }

        m_BurnInfoFooter = new JCheckBox(ResImg.L_BURN_INFO_TO_IMAGE, m_burnEnabledAtInit);

        m_RegenerateDICOMHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS, m_regenerateHeadersAtInit);
        // Anonymizing depends on header regeneration: unchecking regeneration clears and locks
        // anonymize, and checking it unlocks anonymize again.
        m_RegenerateDICOMHeaders.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {

                if (event != null && event.getSource() instanceof JCheckBox) {
                    if (!((JCheckBox) event.getSource()).isSelected()) {
                        m_AnonymizeDICOM.setSelected(false);
                        m_AnonymizeDICOM.setEnabled(false);
                    } else
                        m_AnonymizeDICOM.setEnabled(true);
                }

            }
        });

        JPanel outputPanel;
        String title = ResImg.L_EXP_FILETYPE;

        // In SMILEDESIGN mode the stored m_ExportType is ignored and the first button is always
        // preselected.
        if (SMILEDESIGN) {
            m_WriteInfoFile.setSelected(true);
            // create buttons
            if (m_bEmail)
                m_ExportTypeButtons = new ExportRadioButton[2];
            else
                m_ExportTypeButtons = new ExportRadioButton[3];

            AbstractAction syncAction = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (event.getSource() instanceof ExportRadioButton) {
                        ExportRadioButton source = (ExportRadioButton) event.getSource();

                        for (int Count = 0; Count < m_ExportTypeButtons.length; Count++) {
                            if (m_ExportTypeButtons[Count] == source)
                                continue;
                        }
                        // Applies the same checkbox rules as checkBurnInfoLambda to the clicked
                        // button.
                        checkAnonymizeCB(source);
                        checkBurnInfoCB(source);
                    }
                }
            };
            for (int Count = 0; Count < 2; Count++) {
                m_ExportTypeButtons[Count] = new ExportRadioButton(EXPORT_TYPES[Count], Count);
                m_ExportTypeButtons[Count].addActionListener(syncAction);
            }

            if (!m_bEmail) {
                // The project button sits at index 2 but carries code 5. onOK maps index 2 to
                // TYPE_SMILEDESIGN_PROJECT.
                m_ExportTypeButtons[2] = new ExportRadioButton(EXPORT_TYPES[5], TYPE_SMILEDESIGN_PROJECT);
                m_ExportTypeButtons[2].addActionListener(syncAction);
            }

            m_ExportTypeButtons[0].setSelected(true);
        } else {
            if (!m_PrintEditor) {
                // create buttons
                m_ExportTypeButtons = new ExportRadioButton[3];
                for (int Count = 0; Count < 3; Count++) {
                    m_ExportTypeButtons[Count] = new ExportRadioButton(EXPORT_TYPES[Count], Count);
                    m_ExportTypeButtons[Count].addActionListener(checkBurnInfoLambda);
                    // Example: a stored type 1 selects the original images button, then clears and
                    // locks the footer. It also locks anonymize when header regeneration is
                    // unchecked.
                    if (Count == m_ExportType) {
                        m_ExportTypeButtons[Count].setSelected(true);
                        checkBurnInfoCB(m_ExportTypeButtons[Count]);
                        checkAnonymizeCB(m_ExportTypeButtons[Count]);
                    } // endif
                } // endfor
                  // print editor
            } else {
                title = ResImg.L_EXP_DPI;
                m_ExportTypeButtons = new ExportRadioButton[2];
                for (int Count = 0; Count < 2; Count++) {
                    // Button 0 carries code 3 and button 1 carries code 4. onOK adds 3 back to the
                    // selected index.
                    m_ExportTypeButtons[Count] = new ExportRadioButton(EXPORT_TYPES[Count + 3], Count + 3);
                    m_ExportTypeButtons[Count].addActionListener(checkBurnInfoLambda);
                    if (Count + 3 == m_ExportType) {
                        m_ExportTypeButtons[Count].setSelected(true);
                        checkBurnInfoCB(m_ExportTypeButtons[Count]);
                        checkAnonymizeCB(m_ExportTypeButtons[Count]);
                    } // endif
                } // endfor
            } // endif-else
        }
        outputPanel = PanelFactory.createRadioButtonPanel(title, m_ExportTypeButtons);
        outputPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // The header regeneration row is inserted at position 2 of the output panel, after the
        // type buttons that PanelFactory placed there.
        if (!SMILEDESIGN && m_DicomMode) {
            JPanel dicomPanel = PanelFactory.createEmptyPanel(0);
            dicomPanel.add(Box.createRigidArea(new Dimension(8, 4)));
            dicomPanel.add(m_RegenerateDICOMHeaders);
            outputPanel.add(dicomPanel, 2);
        }

        // insert components:
        // image format
        outputPanel.remove(0); // remove "file format"
        // This panel takes the first type button together with the format row, so the combo
        // appears under it. It is put back at position 0 of the output panel further down.
        panel = PanelFactory.createEmptyPanel(1);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.add(m_ExportTypeButtons[0]);

        // File Types
        // 1. only unique imageio names
        // 2. combine jpg/jpeg, tif/tiff and jpeg2000/jpeg 2000
        // 3. skip unwanted formats
        // 4. preselect jpg in case supported

        boolean scanning = true;

        // indexAt counts the formats kept so far. indexOfSuge records the position jpg or jpeg
        // will take in the list.
        int indexAt = 0;
        int indexOfSuge = 0;

        LinkedList<String> holder = new LinkedList<>();

        // Example: writer names JPG, jpeg, image/x-png, png, tif, TIFF, wbmp become jpg (kept,
        // index 0, preselected), jpeg (skipped as jpg is present), png (prefixes stripped, kept),
        // png (duplicate), tif (kept), tiff (skipped), wbmp (excluded), giving [jpg, png, tif].
        // Because "image/" is stripped before "x-", "image/x-png" reduces to "png".
        String[] names = ImageIO.getWriterFormatNames();
        for (String str : names) {
            str = str.toLowerCase();

            scanning = true;

            if (str.startsWith("image/")) {
                str = str.substring("image/".length(), str.length());
            }

            if (str.startsWith("x-")) {
                str = str.substring("x-".length(), str.length());
            }

            if (str.equals("tif") && holder.contains("tiff"))
                scanning = false;
            else if (str.equals("tiff") && holder.contains("tif"))
                scanning = false;
            else if (str.equals("wbmp"))
                scanning = false;
            else if (str.equals("jpeg-ls"))
                scanning = false;
            else if (str.equals("jpeg-lossless"))
                scanning = false;
            else if (str.equals("jfif"))
                scanning = false;
            else if (str.equals("pnm"))
                scanning = false;
            else if (str.equals("jpeg") && holder.contains("jpg"))
                scanning = false;
            else if (str.equals("jpg") && holder.contains("jpeg"))
                scanning = false;
            else if (str.equals("jpeg2000") && holder.contains("jpeg 2000"))
                scanning = false;
            else if (str.equals("jpeg 2000") && holder.contains("jpeg2000"))
                scanning = false;
            else if (str.equals("raw"))
                scanning = false;
            else if (holder.contains(str))
                scanning = false;
            else {
                // Reaching this branch means the entry will be added, so indexAt is exactly its
                // future index. If neither jpg nor jpeg occurs, the preselection stays 0.
                if (str.equals("jpg") || str.equals("jpeg")) {
                    indexOfSuge = indexAt;
                }
            }

            if (scanning) {
                holder.add(str);
                ++indexAt;
            }
        }

        m_ImageFormat = new JComboBox<Object>(holder.toArray());

        m_ImageFormat.setMaximumSize(m_ImageFormat.getPreferredSize());

        if (m_SettingFormat == -1)
            m_ImageFormat.setSelectedIndex(indexOfSuge);
        else {
            m_ImageFormat.setSelectedIndex(m_SettingFormat);
        }

        // The format is captured once here so getFormat has a value even if the combo is never
        // touched. The listener below keeps it current afterwards.
        m_Format = new String((String) m_ImageFormat.getSelectedItem());

        m_ImageFormat.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_Format = new String((String) m_ImageFormat.getSelectedItem());
                System.out.println("ExportDlg:create_GUI:setting format:" + m_Format);
            }
        }); // image format combobox, enabled only for processed images
        // and whole view export
        if (!m_DicomMode) {
            JPanel secondPanel = PanelFactory.createEmptyPanel(0);
            secondPanel.setAlignmentY(Component.TOP_ALIGNMENT);
            secondPanel.add(PanelFactory.createFillerX(25));
            JLabel temp = new JLabel(ResImg.L_IMAGE_FORMAT);
            secondPanel.add(temp);
            secondPanel.add(PanelFactory.createFillerX(3));
            secondPanel.add(m_ImageFormat);
            secondPanel.add(PanelFactory.createFillerX(50));
            panel.add(secondPanel);

            if (!m_PrintEditor && !SMILEDESIGN) {
                ChangeListener imageFormatEnabler = new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent event) {
                        // The format combo stays enabled only while processed images or whole view
                        // is selected. A change on either of these two buttons re-evaluates it.
                        if (!m_ExportTypeButtons[TYPE_PROCESSED_IMAGES].isSelected()
                                && !m_ExportTypeButtons[TYPE_VIEW].isSelected()) {
                            m_ImageFormat.setEnabled(false);
                        } else {
                            m_ImageFormat.setEnabled(true);
                        }
                    }
                };
                m_ExportTypeButtons[TYPE_PROCESSED_IMAGES].addChangeListener(imageFormatEnabler);
                m_ExportTypeButtons[TYPE_VIEW].addChangeListener(imageFormatEnabler);
            }
        }
        outputPanel.add(panel, 0);
        outputPanel.add(PanelFactory.createFillerY());

        if (SMILEDESIGN) {
            // Removes the filler added just above and puts the footer checkbox in its place. A new
            // filler is appended after the option block.
            outputPanel.remove(outputPanel.getComponentCount() - 1);
            outputPanel.add(m_BurnInfoFooter);
        }

        if (!m_PrintEditor && !SMILEDESIGN) {
            // add info burn and anonymization buttons
            outputPanel.add(m_WriteInfoFile);
            // DICOM export offers anonymizing instead of burning the info footer.
            if (m_DicomMode) {
                outputPanel.add(m_AnonymizeDICOM);
            } else {
                outputPanel.add(m_BurnInfoFooter);
            }
        }
        // append filler to outputPanel
        outputPanel.add(PanelFactory.createFillerY());

        mainPanel.add(outputPanel);

        JPanel folderPanel = new JPanel(new GridLayout(2, 1));
        // export destination
        JRadioButton[] exportTypes = new JRadioButton[3];
        exportTypes[0] = m_RadioExportFile = new JRadioButton(ResImg.L_EXP_TOFOLDER);
        exportTypes[1] = m_RadioExportISOImage = new JRadioButton(ResImg.L_EXP_TOISO);
        exportTypes[2] = m_RadioExportToCD = new JRadioButton(ResImg.L_EXP_BURNTOCD);

        // do not allow burning if no burner is present
        if (!RxBurner.isBurnerAvailable()) {
            m_RadioExportISOImage.setEnabled(false);
            m_RadioExportToCD.setEnabled(false);
        }

        // disabled for send email or export all
        if (m_bEmail || m_exportAllImages) {
            m_RadioExportISOImage.setVisible(false);
            m_RadioExportToCD.setVisible(false);
        }

        // The target carried over from the previous dialog is selected even when that button has
        // been disabled for lack of a burner; email and export-all always start with the folder.
        exportTypes[(m_bEmail || m_exportAllImages) ? 0 : m_SettingToType].setSelected(true); // default
        JPanel pa2 = PanelFactory.createRadioButtonPanel(ResImg.L_EXP_EXPORTTO, exportTypes);
        // disable folder selection components, if writing to CD is enabled
        m_RadioExportToCD.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateFolderSelectionEnabled();
            }
        });

        folderPanel.add(pa2);

        JPanel viewerPanel = PanelFactory.createEmptyPanel(1);
        viewerPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_EXP_VIEWEROPTIONS));
        m_CheckExportWithViewer = new JCheckBox(ResImg.L_EXP_WITHVIEWER);
        viewerPanel.add(m_CheckExportWithViewer);
        m_CheckExportWithViewer.setSelected(m_SettingWithViewer);
        // The viewer bundle controls three widgets: checking it unlocks autolaunch and language
        // and turns the info file off. Unchecking it clears autolaunch and restores the info file
        // to the state read in init.
        m_CheckExportWithViewer.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if (m_CheckExportWithViewer.isSelected()) {
                    m_CheckExportAutoLaunch.setEnabled(true);
                    m_ComboLanguage.setEnabled(true);
                    // override "automatically create info file"-checkbox
                    m_WriteInfoFile.setSelected(false);
                    m_WriteInfoFile.setEnabled(false);
                } else {
                    m_CheckExportAutoLaunch.setEnabled(false);
                    m_CheckExportAutoLaunch.setSelected(false);
                    m_ComboLanguage.setEnabled(false);
                    // enable "automatically create info file"-checkbox
                    m_WriteInfoFile.setSelected(m_writeEnabledAtInit);
                    m_WriteInfoFile.setEnabled(true);
                }

            }
        });

        m_CheckExportAutoLaunch = new JCheckBox(ResImg.L_EXP_SKIPLAUNCHER);
        // Autolaunch starts enabled only if the viewer bundle was chosen in the previous dialog.
        m_CheckExportAutoLaunch.setSelected(m_SettingWithAutolaunch);
        m_CheckExportAutoLaunch.setEnabled(m_SettingWithViewer);
        viewerPanel.add(m_CheckExportAutoLaunch);
        // obtain all languages that are supported by the client
        m_LanguageList.sortLanguageList(true);
        String syslang = RxRes.getLanguage();
        // scan this list and select the abbreviation which corresponds to the
        // previous setting or the system language

        for (ClientLanguage language : m_LanguageList.getLanguageList()) {
            if (m_SettingLanguage != null && language.getAbbreviation().equals(m_SettingLanguage)) {
                m_DefaultLanguage = language;
                break;
            } else if (m_SettingLanguage == null && language.getAbbreviation().equals(syslang)) {
                m_DefaultLanguage = language;
                break;
            }
        }
        // add language combo box
        m_ComboLanguage = new JComboBox<Object>(m_LanguageList.getLanguageList().toArray());
        m_ComboLanguage.setEnabled(m_SettingWithViewer);
        // set previously auto-detected language
        if (m_DefaultLanguage != null)
            m_ComboLanguage.setSelectedItem(m_DefaultLanguage);
        JPanel viewerLanguagePanel = PanelFactory.createEmptyPanel(0);
        viewerLanguagePanel.setAlignmentY(Component.TOP_ALIGNMENT);
        viewerLanguagePanel.add(new JLabel(ResImg.L_EXP_VIEWERLANGUAGE));
        viewerLanguagePanel.add(PanelFactory.createFillerX(3));
        viewerLanguagePanel.add(m_ComboLanguage);
        viewerLanguagePanel.setMaximumSize(viewerLanguagePanel.getMinimumSize());
        viewerPanel.add(viewerLanguagePanel);
        folderPanel.add(viewerPanel);

        // The destination and viewer panel is only added to the window in the normal layout
        // outside viewer installations. Its widgets are still built, because onOK, onCancel and
        // the getters read them.
        if (!m_PrintEditor && !SMILEDESIGN && !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
            mainPanel.add(folderPanel);

        cont.add(mainPanel);
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        cont.add(PanelFactory.createFillerY());

        // folder selection components
        AbstractAction select_folder = new AbstractAction("...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectFolder();
            }
        };
        m_FolderField = new RxTextField(35);
        m_FolderField.setMaxLength(256);
        // used by "export all images ... local setting
        if (m_exportAllImages && CLocalSettings.getStringVal(307, true) != null)
            m_FolderField.setText(CLocalSettings.getStringVal(307, true));
        else if (m_Folder != null)
            m_FolderField.setText(m_Folder);
        m_ButtonBrowseFolder = new JButton(select_folder);
        JPanel foldertypePanel = PanelFactory.createEmptyPanel(0);
        JLabel lab_folder = new JLabel(ResBase.L_FOLDER);
        lab_folder.setHorizontalAlignment(SwingConstants.RIGHT);
        foldertypePanel.add(lab_folder);
        foldertypePanel.add(m_FolderField);
        foldertypePanel.add(PanelFactory.createFillerX());
        foldertypePanel.add(m_ButtonBrowseFolder);

        // add the built folder row to the content pane
        cont.add(foldertypePanel);

        cont.add(PanelFactory.createFillerY());

        m_NameField = new RxTextField(35);
        m_NameField.setMaxLength(MAX_FILENAME_LEN);

        // shorter file names when writing an ISO image or burning to CD
        ItemListener writeChangeListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent arg0) {
                // Example: a 30-character name is cut to 22 when ISO or CD is selected.
                // Deselecting raises the limit back to 100 but does not restore the cut
                // characters.
                int textLen = m_NameField.getText().length();

                if (arg0.getStateChange() == ItemEvent.SELECTED) {
                    m_NameField.setMaxLength(MAX_FILENAME_LEN_CD_BURN);
                    m_NameField.setText(m_NameField.getText().substring(0, Math.min(textLen, MAX_FILENAME_LEN_CD_BURN)));

                } else if (arg0.getStateChange() == ItemEvent.DESELECTED) {
                    m_NameField.setMaxLength(MAX_FILENAME_LEN);
                    m_NameField.setText(m_NameField.getText().substring(0, Math.min(textLen, MAX_FILENAME_LEN)));
                }

            }
        };
        m_RadioExportISOImage.addItemListener(writeChangeListener);
        m_RadioExportToCD.addItemListener(writeChangeListener);

        if (m_exportAllImages) {
            // Export File name
            int myInt = RxSettings.getGN(52, 0);
            // Export-all names the file after the patient display ID, in the form chosen by global
            // setting 52. This requires a non-null patient.
            m_NameField.setText(m_CPatient.getDispID(myInt));
        } else {
            if (m_FileName != null)
                m_NameField.setText(m_FileName);
        }

        // In patient-name mode the name built in init cannot be edited.
        if (m_usePatientName > 0) {
            m_NameField.setEditable(false);
            m_NameField.setBackground(new Color(246, 246, 246)); // panel-background
        }

        JPanel filenamePanel = PanelFactory.createEmptyPanel(0);
        JLabel lab_name = new JLabel(ResBase.L_FILENAME);
        lab_name.setHorizontalAlignment(SwingConstants.RIGHT);
        filenamePanel.add(lab_name);
        filenamePanel.add(m_NameField);

        // add the built file name row to the content pane
        cont.add(filenamePanel);

        cont.add(PanelFactory.createFillerY());

        // folder,filename
        LayoutTools.makeSameSize(new JComponent[] { lab_folder, lab_name }, (short) 1);

        cont.add(PanelFactory.createFillerY());

        // hide folder, filename area and browse button when sending email
        if (m_bEmail) {
            m_FolderField.setVisible(false);
            m_NameField.setVisible(false);
            m_ButtonBrowseFolder.setVisible(false);
            lab_folder.setVisible(false);
            lab_name.setVisible(false);
        }

        addOkCancelPanel();

        // adjust
        pack();

        if (parent != null)
            setLocationRelativeTo(parent);
    }

    /**
     * Enables or disables the folder selection components, dependent if writing
     * to CD is selected
     */
    private void updateFolderSelectionEnabled() {
        // The CD destination disables the folder field, and onOK then skips the folder and name
        // checks.
        boolean enable = !m_RadioExportToCD.isSelected();
        m_FolderField.setEnabled(enable);
        m_ButtonBrowseFolder.setEnabled(enable);
    }

    /**
     * Anonymize is locked off only when original images are selected and header regeneration is
     * unchecked. Any other case unlocks it without changing its selection.
     */
    private void checkAnonymizeCB(ExportRadioButton source) {
        if (source.isSelected() && source.getExportType() == TYPE_ORIGINAL_IMAGES
                && !m_RegenerateDICOMHeaders.isSelected()) {
            m_AnonymizeDICOM.setSelected(false);
            m_AnonymizeDICOM.setEnabled(false);
        } else
            m_AnonymizeDICOM.setEnabled(true);

    }

    /**
     * Original images cannot carry a burned-in footer, so selecting them clears and locks the
     * checkbox. Any other type unlocks it without reselecting.
     */
    private void checkBurnInfoCB(ExportRadioButton source) {
        if (source.isSelected() && source.getExportType() == TYPE_ORIGINAL_IMAGES) {
            m_BurnInfoFooter.setSelected(false);
            m_BurnInfoFooter.setEnabled(false);
        } else
            m_BurnInfoFooter.setEnabled(true);

    }

    @Override
    protected int getHelpCode() {
        return 32;
    }

    /**
     * Captures the choices, validates them, remembers them for the next dialog, and closes. On a
     * validation failure it shows a warning and returns with the dialog still open.
     */
    @Override
    protected void onOK() {
        String errorMessage = null;

        m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
        // print editor types start after the image types
        if (m_PrintEditor) {
            m_ExportType += 3;
        }
        // In SMILEDESIGN mode index 2 is the project button, so it maps to code 5. In email mode
        // only two buttons exist, so index 2 cannot occur there.
        if (SMILEDESIGN && m_ExportType == TYPE_VIEW)
            m_ExportType = TYPE_SMILEDESIGN_PROJECT;

        m_Folder = m_FolderField.getText();
        m_FileName = m_NameField.getText();

        // disable folder&filname check when email or export to CD is selected
        boolean pass_checked = false;
        // Email and CD export need neither a folder nor a name, so both checks are bypassed.
        if (m_bEmail || m_RadioExportToCD.isSelected()) {
            pass_checked = true;
        }

        // The folder is checked before the file name, so only one warning appears at a time,
        // folder first.
        if ((m_Folder == null || m_Folder.length() == 0) && pass_checked == false) {
            errorMessage = ResImg.T_CHOOSE_EXPORT_FOLDER;
        } else if ((m_FileName == null || m_FileName.length() == 0) && pass_checked == false) {
            errorMessage = ResImg.MSG_FILENAME_REQUIRED;
        }

        if (errorMessage != null) {
            JOptionPane.showMessageDialog(this, errorMessage, getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // In onOK this fallback only takes effect for CD export, because an empty name with ISO
        // selected has already returned with a warning above.
        if ((m_RadioExportISOImage.isSelected() || m_RadioExportToCD.isSelected())
                && (m_FileName == null || m_FileName.length() == 0)) {
            m_FileName = "image";
        }

        // Stores the choices in the static fields that create_GUI uses to preset the next dialog.
        m_SettingFormat = m_ImageFormat.getSelectedIndex();
        m_SettingWithViewer = m_CheckExportWithViewer.isSelected();
        m_SettingWithAutolaunch = m_CheckExportAutoLaunch.isSelected();
        m_SettingAnonymize = m_AnonymizeDICOM.isSelected();
        if (m_RadioExportFile.isSelected()) {
            m_SettingToType = 0;
        } else if (m_RadioExportISOImage.isSelected()) {
            m_SettingToType = 1;
        } else if (m_RadioExportToCD.isSelected()) {
            m_SettingToType = 2;
        }
        m_SettingLanguage = ((ClientLanguage) m_ComboLanguage.getSelectedItem()).getAbbreviation();
        dispose();
    }

    @Override
    protected void onCancel() {
        // Cancel captures and remembers the same values as onOK, but without validation and
        // without the SMILEDESIGN mapping to code 5.
        m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
        // print editor types start after the image types
        if (m_PrintEditor) {
            m_ExportType += 3;
        }
        m_Folder = m_FolderField.getText();
        m_FileName = m_NameField.getText();

        if ((m_RadioExportISOImage.isSelected() || m_RadioExportToCD.isSelected())
                && (m_FileName == null || m_FileName.length() == 0)) {
            m_FileName = "image";
        }
        m_SettingFormat = m_ImageFormat.getSelectedIndex();
        m_SettingWithViewer = m_CheckExportWithViewer.isSelected();
        m_SettingWithAutolaunch = m_CheckExportAutoLaunch.isSelected();
        m_SettingAnonymize = m_AnonymizeDICOM.isSelected();
        if (m_RadioExportFile.isSelected()) {
            m_SettingToType = 0;
        } else if (m_RadioExportISOImage.isSelected()) {
            m_SettingToType = 1;
        } else if (m_RadioExportToCD.isSelected()) {
            m_SettingToType = 2;
        }
        m_SettingLanguage = ((ClientLanguage) m_ComboLanguage.getSelectedItem()).getAbbreviation();
        dispose();
    }

    /**
     * Opens a directories-only chooser that starts at the folder currently typed, if any, and
     * switches the look and feel around it. If the returned entry is not an existing directory,
     * the chooser's current directory is used instead. Cancelling leaves the field unchanged.
     */
    private void selectFolder() {
        UITools.setSystemLookAndFeel();
        File folder = null;
        String folderName = m_FolderField.getText();
        if (folderName != null && folderName.length() > 0) {
            folder = new File(folderName);
        }
        JFileChooser chooser = new JFileChooser(folder);

        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
        chooser.setApproveButtonText(ResBase.L_OK);

        int retCode = chooser.showSaveDialog(this);
        UITools.setRomexisLookAndFeel();

        if (retCode == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            if (dir.exists() == false || dir.isDirectory() == false) {
                dir = chooser.getCurrentDirectory();
            }
            m_FolderField.setText(dir.getAbsolutePath());
        }
    }

    /**
     * Radio button that carries its export type code, so handlers can check the type without
     * knowing the button's position. The field initializer is always replaced by the constructor
     * argument.
     */
    private class ExportRadioButton extends JRadioButton {

        private int m_type = ExportDlg.this.m_ExportType;

        ExportRadioButton(String display, int exportType) {
            super(display);
            m_type = exportType;
        }

        protected int getExportType() {
            return m_type;
        }
    }
}
