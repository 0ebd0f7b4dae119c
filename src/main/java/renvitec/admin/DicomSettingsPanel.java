/*
 * Builds an administration panel for DICOM settings: a row per application-entity type with Select
 * and Setup buttons, the server's own SCU and SCP titles, auto-storage with storage-commitment
 * retry and deletion, MPPS retries, the query/retrieve port and a default character set. Showing
 * the panel fetches the AE list once through checkList, then onRestore copies cached global
 * settings into the widgets. Save writes back only the values that differ from the cache, one
 * setting at a time, and stops at the first failed write. Choosing a default AE in a row writes
 * its setting at once, without waiting for Save.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RxDialog;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import valroro.iserver.IDicomProxy;
import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.typesg.Device;

/**
 * DICOM settings panel.
 */
public class DicomSettingsPanel extends RxPanel
{ 
  /**
   * Parent frame for the selection and setup dialogs that the AE rows open.
   */
  private Frame              m_Owner;
  private IBaseProxy         m_BaseProxy;
  private IImagingProxy      m_ImagingProxy;
  private IDicomProxy        m_DicomProxy;
  /**
   * AE list fetched by checkList and shared with every AeTypeUI row, which looks up its default AE
   * in it and passes it to the selection dialog; it stays null until a fetch succeeds.
   */
  private ArrayList<CDicomAe> m_CAeList;
  /**
   * Time value that checkList subtracts from the current time to decide whether the cached AE list
   * has aged out.
   */
  private int                m_ListReadAt = 0;
  // Input fields
  private RxTextField        m_ServerScuAETitleField;
  private RxTextField        m_ServerScpAETitleField;
  /**
   * Days to wait before deleting images whose storage commitment succeeded; stored as setting
   * 1202.
   */
  private RxTextField        m_SCDeletionDelayTextField;
  private RxTextField        m_QueryRetrievePort;
  private JCheckBox          m_AutoStorageCB;
  private JCheckBox          m_SCRetryStorageCB;
  /**
   * Number of storage retries after a failed commitment; stored as setting 1203.
   */
  private RxTextField        m_SCRetryLimitTextField;
  private JCheckBox          m_SCDeleteAfterCommitmentCB;
  private JCheckBox          m_MppsEnabled;
  private RxTextField        m_MppsMaxRetryTextField;
  private RxTextField        m_MppsRetryIntervalTextField;
  /**
   * The selected index, not the item text, is what gets stored as setting 176.
   */
  private JComboBox          m_CharacterSetCB;
  // UI elements
  private AeTypeUI           m_AeTypes[];
  /**
   * Passed unchanged to the AE selection dialog together with m_ClientWorkstation.
   */
  CLocalSettings             m_CLocalSettings;
  Device                     m_ClientWorkstation;

  
  // AE Types for DICOM devices
  private final static int AE_STORAGE    = 170;
  private final static int AE_PRINTER    = 171;
  private final static int AE_WORKLIST   = 172;
  private final static int AE_MPPS       = 191;
  private final static int AE_QR         = 173;
  
  /**
   * The default deletion delay in days for a successful storage commitment.
   */
  public final static int DEFAULT_DELETION_DELAY_FOR_SC = 14;

  /**
   * Create a new DICOM adminstration panel. 
   * 
   * @param owner Owner frame. 
   * @param baseProxy A Base proxy.
   * @param imagingProxy An imaging proxy.
   * @param dicomProxy A DICOM proxy.
   * @param localSettings The local settings whose scope is this workstation.
   * @param workstation The device entry whose CID is this workstation.
   */
  public DicomSettingsPanel(Frame owner, 
                            final IBaseProxy baseProxy, 
                            final IImagingProxy imagingProxy,
                            final IDicomProxy dicomProxy,
                            final CLocalSettings localSettings,
                            final Device workstation)
  {
    super(BoxLayout.Y_AXIS, null);
    m_Owner           = owner;
    m_BaseProxy       = baseProxy;
    m_ImagingProxy    = imagingProxy;
    m_DicomProxy      = dicomProxy;
    m_CLocalSettings  = localSettings;
    m_ClientWorkstation = workstation;
    // Builds every widget with empty contents; nothing is loaded from settings until the panel is
    // shown.
    create_GUI();  
  }

  /**
   * When shown, the AE list is checked and the settings are restored later on
   * the event thread. If the visibility is set to false, a dialog asks whether
   * unsaved changes should be saved.
   */
  @Override
  public void setVisible(boolean visible)
  {
    if (visible)
    {
      // Because super.setVisible at the end runs before this queued task, the list fetch and
      // restore happen only after the panel has become visible, still on the event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // If the AE list could not be read, onRestore is skipped and the fields keep whatever
          // they showed before.
          if (checkList()) onRestore();
        }
      });
    }
    else if (isDirty())
    {
      // The dirty flag is cleared before asking, so answering No discards the pending edits and
      // hiding the panel again will not ask a second time; Yes runs onSave, which clears it again
      // after a full save.
      setClean();
      if (JOptionPane.showConfirmDialog(this,
                                        AdmText.Q_SAVE_SETTINGS,
                                        AdmText.L_TITLE_DICOM_SETTINGS, 
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) 
          == 
          JOptionPane.YES_OPTION) 
        onSave();
    }
    // Reached in both branches, so the save prompt appears while the panel is still visible.
    super.setVisible(visible);
  }
  
  /**
   * Make sure that the list has been read.
   * @return True if list exists, false if reading it failed.
   */
  private boolean checkList()
  {
    if (m_CAeList != null)
    {
      int diff = RxTimeTools.getRxDateTime().m_Time - m_ListReadAt;      
      if (diff < 0 && diff > 60000) m_CAeList = null;
    }
    
    // Once a list is held, the remote fetch below runs only if the age check above has cleared it.
    if (m_CAeList == null)
    {
      try
      {
        // A null result still makes this method return true, but the rows are then not filled with
        // their default titles.
        m_CAeList = m_ImagingProxy.selectDicomAes();
        if (m_CAeList != null)
        {
          // Fills each row's read-only title field from its stored default AE, which needs the
          // freshly loaded list.
          for (int i = 0; i < m_AeTypes.length; i++) m_AeTypes[i].initDefaultAe();
        }
      }
      catch (Throwable t)
      {
        RxLogWriter.writeLogMsg("DicomSettingsPanel: Failed to get DICOM AE's", t);
        return false;
      }
    }
    return true;
  }

  /**
   * Crate the GUI.
   */
  private void create_GUI()
  {
    // Application Entities 
    AeTypeUI mppsUi = new AeTypeUI(AE_MPPS, AdmText.DEFAULT_AE_MPPS);
    // setupAe has no MPPS branch, so this row gets a disabled Setup button while Select still
    // works.
    mppsUi.getSetupButton().setEnabled(false);
    
    // The array order fixes the vertical order of the rows and the indices used in the
    // makeSameSize call below.
    m_AeTypes = new AeTypeUI[] {
      new AeTypeUI(AE_STORAGE,  AdmText.DEFAULT_AE_STORAGE),
      new AeTypeUI(AE_PRINTER,  AdmText.DEFAULT_AE_PRINTER),
      new AeTypeUI(AE_WORKLIST, AdmText.DEFAULT_AE_WORKLIST),
      mppsUi,
      new AeTypeUI(AE_QR,       AdmText.DEFAULT_AE_QR)
    };
    // Gives all five labels the same size so the title fields and buttons of the rows line up in
    // columns.
    LayoutTools.makeSameSize(new JComponent[] {m_AeTypes[0].getLabel(),
                                               m_AeTypes[1].getLabel(),
                                               m_AeTypes[2].getLabel(),
                                               m_AeTypes[3].getLabel(),
                                               m_AeTypes[4].getLabel()},
                             (short) 4);
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    for (int i = 0; i < m_AeTypes.length; i++)
    {
      // Each row is followed by two vertical fillers for spacing.
      panel.add(m_AeTypes[i].getPanel());
      panel.add(PanelFactory.createFillerY());
      panel.add(PanelFactory.createFillerY());
    }
    panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_AE_APPLICATIONS));
    add(panel);
    // AE title for own server
    m_ServerScuAETitleField = new RxTextField(16);
    String label          = AdmText.L_AE_TITLE_FOR_SERVER;
    m_ServerScpAETitleField = new RxTextField(16);
    String label2         = AdmText.L_AE_TITLE_FOR_SERVER_SCP;    
    JPanel serverPanel = PanelFactory.createInputPanel(new String[]{label,label2}, 
                                          new JTextField[]{ m_ServerScuAETitleField, m_ServerScpAETitleField }, 
                                          null);
    serverPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_RX_SERVER));
    add(serverPanel);
    
    // Auto store
    m_AutoStorageCB       = new JCheckBox(AdmText.L_STORE_AUTOMATICALLY);
    JPanel autoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    autoPanel.add(m_AutoStorageCB);
    
    JPanel inset = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // An 8-pixel rigid area indents the storage-commitment options under the auto-storage
    // checkbox; the auto-storage listener enables them only while that box is ticked.
    inset.add(Box.createRigidArea(new Dimension(8, 1)));
    // Store Commitment
    JPanel scPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel scPanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_SCRetryStorageCB = new JCheckBox(AdmText.L_SC_RETRY_STORAGE_FOR_FAILED);
    scPanel1.add(m_SCRetryStorageCB);
    scPanel1.add(Box.createHorizontalGlue());
    m_SCRetryLimitTextField = new RxTextField(3, 4);
    // The field accepts whole numbers from -1 to 999, but onSave writes only values of 0 or more,
    // so an entered -1 leaves the stored limit as it was.
    m_SCRetryLimitTextField.setMinValue(-1);
    m_SCRetryLimitTextField.setMaxValue(999);
    m_SCRetryLimitTextField.setNumberOfDecimals(0);
    m_SCRetryLimitTextField.setHorizontalAlignment(JTextField.RIGHT);
    scPanel1.add(m_SCRetryLimitTextField);
    JLabel l = new JLabel(AdmText.L_SC_TIMES);
    l.setMinimumSize(new Dimension(40, 0));
    l.setPreferredSize(new Dimension(40, 0));
    scPanel1.add(l);
    scPanel1.add(PanelFactory.createFillerX());
    scPanel.add(scPanel1);
    JPanel scPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_SCDeleteAfterCommitmentCB = new JCheckBox(AdmText.L_SC_DELETE_SUCCESSFUL_AFTER);
    m_SCDeletionDelayTextField = new RxTextField(3, 4);
    // Whole days from 0 to 999; a 0 passes the num >= 0 check in onSave and is stored.
    m_SCDeletionDelayTextField.setMinValue(0);
    m_SCDeletionDelayTextField.setMaxValue(999);
    m_SCDeletionDelayTextField.setNumberOfDecimals(0);
    m_SCDeletionDelayTextField.setHorizontalAlignment(JTextField.RIGHT);
    scPanel2.add(m_SCDeleteAfterCommitmentCB);
    scPanel2.add(Box.createHorizontalGlue());
    scPanel2.add(m_SCDeletionDelayTextField);
    l = new JLabel(AdmText.L_SC_DAYS);
    l.setMinimumSize(new Dimension(40, 0));
    l.setPreferredSize(new Dimension(40, 0));
    scPanel2.add(l);
    scPanel2.add(PanelFactory.createFillerX());
    scPanel.add(scPanel2);
    inset.add(scPanel);
    autoPanel.add(inset);
    
    autoPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SERVER_AUTO_STORAGE));
    add(autoPanel);

    // MPPS
    JPanel mppsPanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_MppsEnabled = new JCheckBox(AdmText.L_ENABLE_MPPS);
    mppsPanel1.add(m_MppsEnabled);
    
    JPanel mppsPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // A 225-pixel rigid area indents the MPPS retry inputs to the right under the enable checkbox.
    mppsPanel2.add(Box.createRigidArea(new Dimension(225, 1)));
    JPanel q = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_MppsMaxRetryTextField = new RxTextField(2, 4);
    m_MppsRetryIntervalTextField = new RxTextField(2, 4);
    String[] labels = {AdmText.L_MPPS_MAX_RETRIES, AdmText.L_MPPS_RETRY_INTERVAL};
    JComponent[] fields = {m_MppsMaxRetryTextField, m_MppsRetryIntervalTextField};
    boolean[] reqs = { true, true };
    JPanel mppsInputPanel = PanelFactory.createInputPanel(labels, fields, null);
    mppsInputPanel.setBorder(BorderFactory.createTitledBorder(""));
    mppsPanel1.add(PanelFactory.createFillerY());
    q.add(mppsInputPanel);
    mppsPanel2.add(q);
    mppsPanel2.add(PanelFactory.createFillerX());
    mppsPanel1.add(mppsPanel2);
    mppsPanel1.add(PanelFactory.createFillerY());
    mppsPanel1.setBorder(BorderFactory.createTitledBorder(AdmText.L_MPPS));
    add(mppsPanel1);
    
    // Enables both MPPS fields only while MPPS is ticked; onRestore repeats this logic because
    // JCheckBox.setSelected does not fire an ActionEvent.
    m_MppsEnabled.addActionListener( new AbstractAction(){
      public void actionPerformed(ActionEvent e)
      {
        if (m_MppsEnabled.isSelected())
        {
          m_MppsMaxRetryTextField.setEnabled(true);
          m_MppsRetryIntervalTextField.setEnabled(true);
        }
        else
        {
          m_MppsMaxRetryTextField.setEnabled(false);
          m_MppsRetryIntervalTextField.setEnabled(false);
        }
      }
    });
    
    // Query Retrieve
    JPanel qrPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Whole numbers from 0 to 65535 are accepted, but onSave stores only values above 0, so
    // entering 0 keeps the previous port.
    m_QueryRetrievePort = new RxTextField(5, 4);
    m_QueryRetrievePort.setMinValue(0);
    m_QueryRetrievePort.setMaxValue(65535);
    m_QueryRetrievePort.setNumberOfDecimals(0);
    m_QueryRetrievePort.setHorizontalAlignment(JTextField.RIGHT);
    label = AdmText.L_QR_PORT;
    qrPanel.add(PanelFactory.createInputPanel(new String[]{label}, 
                                            new JTextField[]{ m_QueryRetrievePort }, 
                                            null));
    // This border title is a literal string, not a text resource like the other sections.
    qrPanel.setBorder(BorderFactory.createTitledBorder("Query/Retrieve"));
    add(qrPanel);

    // Default Character Set
    String[] items = {
        "ISO 646 IR 6    - US-ASCII              ASCII      ",
        "ISO_IR 100      - Latin Alphabet #1     ISO8859_1  ",
        "ISO_IR 101      - Latin Alphabet #2     ISO8859_2  ",
        "ISO_IR 109      - Latin Alphabet #3     ISO8859_3  ",
        "ISO_IR 110      - Latin Alphabet #4     ISO8859_4  ",
        "ISO_IR 144      - Cyrillic Alphabet     ISO8859_5  ",
        "ISO_IR 127      - Arabic Alphabet       ISO8859_6  ",
        "ISO_IR 126      - Greek Alphabet        ISO8859_7  ",
        "ISO_IR 138      - Hebrew Alphabet       ISO8859_8  ",
        "ISO_IR 148      - Latin Alphabet #5     ISO8859_9  ",
        "ISO_IR 13       - JIS X 0201, Japanese  JIS0201    ",
        "ISO_IR 87       - JIS X 0208, Japanese  JIS0208    ",
        "ISO_IR 149      - KS X 1001, Korean     CP949      ",
        "ISO_IR 159      - JIS X 0212, Japanese  JIS0212    ",
        "ISO_IR 166      - TIS-620, Thai         TIS620     ",
        "ISO_IR 192      - UTF-8                 UTF8       ",
        "ISO 2022 IR 13  - ISO 2022 JP, Japanese ISO-2022-JP",
        "ISO 2022 IR 149 - ISO 2022 KR, Korean   ISO-2022-KR",
        "GB18030         - Simplified Chinese    GB18030    ",
    };
    m_CharacterSetCB = new JComboBox(items);
    // A fixed-width font keeps the space-padded columns of the entries aligned.
    m_CharacterSetCB.setFont(new Font("Monospaced", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
    // Setting 176: default character set
    int currentIndex = RxSettings.getGN(176, 1);
    m_CharacterSetCB.setSelectedIndex(currentIndex);
    JPanel charSetPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    charSetPanel.add(m_CharacterSetCB);
    charSetPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_DEFAULT_CHAR_SET));
    add(charSetPanel);

    // Enables the retry and deletion options only while auto-storage is ticked; onRestore repeats
    // this because setSelected fires no ActionEvent.
    m_AutoStorageCB.addActionListener( new AbstractAction(){
      public void actionPerformed(ActionEvent e)
      {
        if (m_AutoStorageCB.isSelected())
        {
          m_SCRetryStorageCB.setEnabled(true);
          m_SCRetryLimitTextField.setEnabled(true);
          m_SCDeleteAfterCommitmentCB.setEnabled(true);
          m_SCDeletionDelayTextField.setEnabled(true);
        }
        else
        {
          m_SCRetryStorageCB.setEnabled(false);
          m_SCRetryLimitTextField.setEnabled(false);
          m_SCDeleteAfterCommitmentCB.setEnabled(false);
          m_SCDeletionDelayTextField.setEnabled(false);
        }
      }
    });

    LayoutTools.makeSameSize(new JComponent[] {panel, serverPanel, autoPanel, charSetPanel},
                             (short) 1);
    
    // Other elements
    addButtonPanel();
    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    // Hands the two AE title fields to the m_Fields array inherited from RxPanel; this is done
    // after both fields exist.
    m_Fields = new JTextField[] { m_ServerScuAETitleField, m_ServerScpAETitleField };
  }

  /**
   * Add the save/ restore buttons.
   */
  private void addButtonPanel()
  {
    AbstractAction action = new AbstractAction(RxText.L_SAVE)
    {
      public void actionPerformed(ActionEvent e)
      {
        onSave();
      }
    };
    JButton bSave = new JButton(action);
    action = new AbstractAction(RxText.L_RESTORE)
    {
      public void actionPerformed(ActionEvent e)
      {
        onRestore();
      }
    };
    JButton bRestore = new JButton(action);
    JPanel panel = PanelFactory.createButtonPanel(new JButton[] {bSave, bRestore});
    panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
    // Vertical glue pushes the button panel to the bottom when the panel is taller than its
    // contents.
    add(Box.createVerticalGlue());
    add(panel);
  }
  
  
  /**
   * Save changes. Saves any changes to global settings.
   */
  private void onSave()
  {
    // Own AE title
    boolean restartRequired = false;
    // The SCU title is written only when it is non-empty and differs from the cached value, so
    // clearing the field keeps the stored title.
    String str = m_ServerScuAETitleField.getText();
    String val = RxSettings.getGS(174, null);
    if (str != null && str.length() > 0 && (val == null || !str.equals(val)))
    {
      // When a write reports failure, onSave returns at once: later settings are not written, no
      // confirmation is shown and the panel stays dirty, while settings written earlier in this
      // call stay as they are.
      if (!DbTools.replaceGlobalSettingS(m_BaseProxy,
                                         174, 
                                         str, 
                                         this))
        return;
    }

    // Own SCP AE title
    str = m_ServerScpAETitleField.getText();
    val = RxSettings.getGS(189, null);
    if (str != null && str.length() > 0 && (val == null || !str.equals(val)))
    {
      if (!DbTools.replaceGlobalSettingS(m_BaseProxy,
                                         189, 
                                         str, 
                                         this))
        return;
    }
    
    // Auto store
    int n = m_AutoStorageCB.isSelected() ? 1 : 0;
    // Checkboxes are stored as 1 or 0 and compared with the cached value, whose default here is 0.
    if (n != RxSettings.getGN(175,  0))
    {
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 
                                         175, 
                                         n, 
                                         this))
        return;
    }
    
    // MPPS
    n = m_MppsEnabled.isSelected() ? 1 : 0;
    if (n != RxSettings.getGN(192, 0))
    {
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy,
                                         192, 
                                         n, 
                                         this))
        return;
    }

    // An unparsable entry falls back to the default limit; for example " 7 " trims and parses to
    // 7, and if 3 is stored, 7 is written to setting 193 and a restart is requested, whereas "x"
    // keeps the default and writes nothing when the stored value already equals it.
    int val2 = DcmConstants.DEFAULT_MPPS_RETRY_LIMIT;
    try{ val2 = Integer.valueOf(m_MppsMaxRetryTextField.getText().trim()); }
    catch(NumberFormatException e){}  
    int val3 = RxSettings.getGN(193, DcmConstants.DEFAULT_MPPS_RETRY_LIMIT);
    if (val2 >= 0 && val2 != val3)
    {
      // The restart flag is set before the write, but if the write fails the method returns before
      // any message is shown.
      restartRequired = true;
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy,
                                         193, 
                                         val2, 
                                         this))
        return;
    }

    // Same parse, fallback and compare rule as the retry limit, using the default delay and
    // setting 194.
    val2 = DcmConstants.DEFAULT_MPPS_RETRY_DELAY;
    try{ val2 = Integer.valueOf(m_MppsRetryIntervalTextField.getText().trim()); }
    catch(NumberFormatException e){}  
    val3 = RxSettings.getGN(194, DcmConstants.DEFAULT_MPPS_RETRY_DELAY);
    if (val2 >= 0 && val2 != val3)
    {
      restartRequired = true;
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy,
                                         194, 
                                         val2, 
                                         this))
        return;
    }
    
    // Storage retry
    n = m_SCRetryStorageCB.isSelected() ? 1 : 0;
    // Retry-after-failed-commitment flag, setting 1200.
    if (n != RxSettings.getGN(1200,  0))
    {
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 
                                         1200, 
                                         n, 
                                         this))
        return;
    }

    // Storage deletion
    n = m_SCDeleteAfterCommitmentCB.isSelected() ? 1 : 0;
    // Delete-after-successful-commitment flag, setting 1201.
    if (n != RxSettings.getGN(1201,  0))
    {
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 
                                         1201, 
                                         n, 
                                         this))
        return;
    }

    // Storage retry
    int num = DcmConstants.DEFAULT_STORAGE_CMT_RETRY_LIMIT;
    // Same parse and fallback rule for the storage-commitment retry limit; negative results are
    // skipped by the num >= 0 check.
    try{ num = Integer.valueOf(m_SCRetryLimitTextField.getText().trim()); }
    catch(NumberFormatException e){}  
    int val4 = RxSettings.getGN(1203, DcmConstants.DEFAULT_STORAGE_CMT_RETRY_LIMIT);
    if (num >= 0 && num != val4)
    {
      restartRequired = true;
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy,
                                         1203, 
                                         num, 
                                         this))
        return;
    }
    
    // Storage deletion
    num = DEFAULT_DELETION_DELAY_FOR_SC;
    // A non-numeric delay falls back to DEFAULT_DELETION_DELAY_FOR_SC, 14 days.
    try{ num = Integer.valueOf(m_SCDeletionDelayTextField.getText().trim()); }
    catch(NumberFormatException e){}  
    val4 = RxSettings.getGN(1202, DEFAULT_DELETION_DELAY_FOR_SC);
    if (num >= 0 && num != val4)
    {
      restartRequired = true;
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy,
                                         1202, 
                                         num, 
                                         this))
        return;
    }

    // Query/Retrieve port
    num = 104;
    // Falls back to 104 when the text does not parse; for example "11112" with 104 stored is
    // written to setting 179 and requests a restart.
    try{ num = Integer.valueOf(m_QueryRetrievePort.getText().trim()); }
    catch(NumberFormatException e){}  
    val4 = RxSettings.getGN(179, 104);
    if (num > 0 && num != val4)
    {
      restartRequired = true;
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy,
                                         179, 
                                         num, 
                                         this))
        return;
    }
    
    // Default character set
    n = m_CharacterSetCB.getSelectedIndex();
    if (n != RxSettings.getGN(176, 0))
    {
      if (!DbTools.replaceGlobalSettingN(m_BaseProxy, 
                                         176, 
                                         n, 
                                         this))
        return;
    }
    // The restart notice is added only when a changed value for an MPPS retry or interval,
    // storage-commitment retry or delay, or query/retrieve port was written.
    if (restartRequired)
    {
      JOptionPane.showMessageDialog(this, 
                                    AdmText.L_SETTINGS_SAVED 
                                    + "\n" + AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
    }
    else JOptionPane.showMessageDialog(this, AdmText.L_SETTINGS_SAVED);
    // Reached only after every changed setting was written without failure.
    setClean();
  }
  
  /**
   * Restore the settings.
   */
  private void onRestore()
  {
    // Own AE title
    String str = RxSettings.getGS(174, null);
    // Fallback title used when setting 174 is not stored.
    if (str == null) str = "ROMEXIS_SCU";
    m_ServerScuAETitleField.setText(str);
    // Own SCP AE title
    str = RxSettings.getGS(189, null);
    // Fallback title used when setting 189 is not stored.
    if (str == null) str = "ROMEXIS_SCP";
    m_ServerScpAETitleField.setText(str);
    // Auto store
    int n = RxSettings.getGN(175, 0);
    // Any non-zero stored value counts as ticked.
    m_AutoStorageCB.setSelected(n != 0);
    // MPPS
    n = RxSettings.getGN(192, 0);
    m_MppsEnabled.setSelected(n != 0);
    // Retry numbers fall back to the DcmConstants defaults when the settings are not stored.
    n = RxSettings.getGN(193, DcmConstants.DEFAULT_MPPS_RETRY_LIMIT);
    m_MppsMaxRetryTextField.setText(String.valueOf(n));
    n = RxSettings.getGN(194, DcmConstants.DEFAULT_MPPS_RETRY_DELAY);
    m_MppsRetryIntervalTextField.setText(String.valueOf(n));
    // Repeats the MPPS checkbox listener's logic because setSelected above does not fire it.
    if (m_MppsEnabled.isSelected())
    {
      m_MppsMaxRetryTextField.setEnabled(true);
      m_MppsRetryIntervalTextField.setEnabled(true);
    }
    else
    {
      m_MppsMaxRetryTextField.setEnabled(false);
      m_MppsRetryIntervalTextField.setEnabled(false);
    }
    // Storage commitment retry (retry and deletion)
    n = RxSettings.getGN(1200, 0);
    m_SCRetryStorageCB.setSelected(n != 0);
    n = RxSettings.getGN(1201, 0);
    m_SCDeleteAfterCommitmentCB.setSelected(n != 0);
    n = RxSettings.getGN(1203, DcmConstants.DEFAULT_STORAGE_CMT_RETRY_LIMIT);
    m_SCRetryLimitTextField.setText(String.valueOf(n));
    n = RxSettings.getGN(1202, DcmConstants.DEFAULT_STORAGE_CMT_DELETION_DELAY);
    m_SCDeletionDelayTextField.setText(String.valueOf(n));
    
    // Query/Retrieve port
    n = RxSettings.getGN(179, 104);
    // Shows 104 when setting 179 is not stored.
    m_QueryRetrievePort.setText(String.valueOf(n));
    // Enable/Disable fields
    if (m_AutoStorageCB.isSelected()) 
    {
      m_SCRetryStorageCB.setEnabled(true);
      m_SCRetryLimitTextField.setEnabled(true);
      m_SCDeleteAfterCommitmentCB.setEnabled(true);
      m_SCDeletionDelayTextField.setEnabled(true);
    }
    else
    {
      m_SCRetryStorageCB.setEnabled(false);
      m_SCRetryLimitTextField.setEnabled(false);
      m_SCDeleteAfterCommitmentCB.setEnabled(false);
      m_SCDeletionDelayTextField.setEnabled(false);
    }
    // Values just loaded from the cache must not count as unsaved edits when the panel is later
    // hidden.
    setClean();
  }

  /**
   * Setup the apropriate device.
   * 
   * @param anchor An anchoring component. 
   * @param aeType The AE type.
   * @param ae The AE.
   */
  private void setupAe(Component anchor, int aeType, CDicomAe ae)
  {
    // Opens the setup dialog matching the AE type, passing the imaging proxy and the AE; a type
    // with no branch here, such as AE_MPPS, opens nothing.
    if (aeType == AE_PRINTER)
    { 
      DicomPrinterSetupDlg dlg = 
        new DicomPrinterSetupDlg(m_Owner,
                                 anchor, 
                                 AdmText.L_TITLE_DICOM_PRINTER_SETUP, 
                                 m_ImagingProxy,
                                 ae);
      dlg.setVisible(true);
    }
    else if (aeType == AE_STORAGE)
    {
      DicomStorageSetupDlg dlg = 
        new DicomStorageSetupDlg(m_Owner,
                                 anchor, 
                                 AdmText.L_TITLE_DICOM_STORAGE_SETUP, 
                                 m_ImagingProxy,
                                 ae);
      dlg.setVisible(true);
    }
    else if (aeType == AE_WORKLIST)
    {
      DicomWorklistSetupDlg dlg = 
         new DicomWorklistSetupDlg(m_Owner,
                                 anchor, 
                                 AdmText.L_TITLE_DICOM_WORKLIST_SETUP, 
                                 m_ImagingProxy,
                                 ae);
      dlg.setVisible(true);
    }
    else if (aeType == AE_QR)
    {
      DicomQRSetupDlg dlg = 
         new DicomQRSetupDlg(m_Owner,
                             anchor, 
                             AdmText.L_TITLE_DICOM_QR_SETUP, 
                             m_ImagingProxy,
                             ae);
      dlg.setVisible(true);
    }
  }

  /**
   * Sub class for managing UI components and actions for a type of devices.
   */
  private class AeTypeUI
  {
    /**
     * Both the AE type and the global-setting key that holds this row's default AE ID.
     */
    private int           m_AeType;
    private JLabel        m_Label;
    private JTextField    m_AeField;
    private JButton       m_SelectionButton;
    private JButton       m_SetupButton;
    private JPanel        m_Panel;
    
    /**
     * Create a new Application Entity type UI.
     * @param aeType The type of entity, e.g. Storage Entity.
     * @param label The label for the entity UI.
     */
    public AeTypeUI(int aeType, String label)
    {
      m_AeType = aeType;
      m_Label = new JLabel(label);
      m_AeField = new JTextField(16);
      // Not editable: the text changes only through initDefaultAe or a successful
      // replaceDefaultAe.
      m_AeField.setEditable(false);
      Dimension dim = m_AeField.getPreferredSize();
      // Capping the maximum at the preferred size keeps the row's BoxLayout from stretching the
      // field.
      m_AeField.setMaximumSize(new Dimension(dim));
      AbstractAction action = new AbstractAction(RxText.L_SELECT)
      {
        public void actionPerformed(ActionEvent e)
        {
          onSelectAe();
        }
      };
      m_SelectionButton = new JButton(action);
      action = new AbstractAction(RxText.L_SETUP)
      {
        public void actionPerformed(ActionEvent e)
        {
          onSetup();
        }
      };
      m_SetupButton = new JButton(action);
      // Lays out label, title field, Select and Setup buttons left to right, with two horizontal
      // fillers between neighbours.
      m_Panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      m_Panel.add(m_Label);
      m_Panel.add(PanelFactory.createFillerX());
      m_Panel.add(PanelFactory.createFillerX());
      m_Panel.add(m_AeField);
      m_Panel.add(PanelFactory.createFillerX());
      m_Panel.add(PanelFactory.createFillerX());
      m_Panel.add(m_SelectionButton);
      m_Panel.add(PanelFactory.createFillerX());
      m_Panel.add(PanelFactory.createFillerX());
      m_Panel.add(m_SetupButton);
    }

    /**
     * Get the button for setting up the device for this type. 
     * @return The button for device setup.
     */
    public JButton getSetupButton()
    {
      return m_SetupButton;
    }
    
    /**
     * Get the label for this UI.
     * @return The label.
     */
    public JLabel getLabel()
    {
      return m_Label;
    }
    
    /**
     * Get the panel for this UI.
     * @return The panel.
     */
    public JPanel getPanel()
    {
      return m_Panel;
    }
    
    /**
     * Initialize the text field value from existing settings.
     */
    public void initDefaultAe()
    {
      try
      {
        // Any exception during lookup is printed to standard output and the field keeps its
        // previous text.
        CDicomAe cdae = getDefaultAe();
        // With no default AE stored, the field is left as it is.
        if (cdae != null)
        {
          DicomAe dae = cdae.getAe();
          m_AeField.setText(dae.getAeTitle());
        }
      }
      catch (Throwable e)
      {
        System.out.println(e);
      }
    }
    
    /**
     * Get the default AE or null if no default set.
     * 
     * @return The pre-selected default AE.
     */
    private CDicomAe getDefaultAe()
    {
      CDicomAe ae = null;
      // Reads the stored AE ID with -1 as the unset default and looks up only positive IDs; for
      // example a stored 12 is looked up in m_CAeList, while 0 or -1 gives null.
      int aeID = RxSettings.getGN(m_AeType, -1);
      if (aeID > 0) ae = CDicomAe.getAe(m_CAeList, aeID);
      return ae;
    }
    
    /**
     * Replace the selected AE in the settings.
     * @param newAe The new default AE.
     */
    private void replaceDefaultAe(DicomAe newAe)
    {
      // Writes the new default right away through the base proxy, separate from the panel's Save
      // button and its dirty flag.
      GlobalSetting gs = new GlobalSetting();
      gs.setSKey(m_AeType);
      gs.setIntValue(newAe.getAeID());
      try
      {
        gs = m_BaseProxy.replaceGlobalSettingValue(gs);
        // The local cache is updated from the record the server returned, so getDefaultAe and the
        // title field reflect the new choice.
        RxSettings.replaceGN(gs.getSKey(), gs.getIntValue());
        m_AeField.setText(newAe.getAeTitle());        
      }
      catch (Throwable t)
      {
        // On failure the cache and the title field keep the previous default, and the error text
        // is shown in a dialog.
        JOptionPane.showMessageDialog(DicomSettingsPanel.this, 
                                      RxText.T_ERR_DB + "\n" + t.getMessage(), 
                                      RxText.T_ERR_DB,
                                      JOptionPane.ERROR_MESSAGE);  
      }
    }
    
    /**
     * The select button action for this device type.
     */
    public void onSelectAe()
    {
      // Opens the selection dialog anchored at the Select button, giving it the shared AE list,
      // the current default and the workstation context.
      DicomAeSelectionDlg dlg = 
             new DicomAeSelectionDlg(m_Owner, 
                                     m_SelectionButton, 
                                     m_Label.getText(),
                                     m_ImagingProxy,
                                     m_DicomProxy,
                                     m_CAeList,
                                     getDefaultAe(),
                                     m_CLocalSettings,
                                     m_ClientWorkstation);
      // The return value is read only after setVisible returns.
      dlg.setVisible(true);
      // IDOK is the accepted result; any other value leaves the default AE unchanged.
      if (dlg.getReturnValue() == RxDialog.IDOK)
      {
        CDicomAe ae = dlg.getSelectedAe();
        // A confirmed dialog with nothing selected leaves the default unchanged.
        if (ae != null) replaceDefaultAe(ae.getAe());
      }
    }
    
    /**
     * The setup button action for this device type.
     */
    private void onSetup()
    {
      CDicomAe cdae = getDefaultAe();
      // Without a stored default AE the Setup button does nothing; otherwise the dialog is
      // anchored at this row's Select button.
      if (cdae == null) return;
      setupAe(m_SelectionButton, m_AeType, cdae);
    }
    
  }
  
}
