/*
 * Modal dialog that edits one workstation's image print settings: the four margins, the
 * orientation, the shrink-to-fit and system-print-dialog flags, and, if enabled at construction, a
 * scale percentage. The constructor stores the workstation, proxy and settings object before
 * createGUI builds the controls and fills them from the stored local settings. On OK, each value
 * is compared with its stored value, and only changed ones are passed to updateSetting, which
 * writes them through DbTools under the workstation's device ID. Cancel discards all edits by
 * disposing the dialog.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

public final class ImgPrintSetupDlg extends RxDialog {

  /** conn. to the main frame */
  private Frame        m_Owner;

  private JTextField   m_ScaleFactorField;

  private JTextField   m_MarginLeftField;

  private JTextField   m_MarginRightField;

  private JTextField   m_MarginTopField;

  private JTextField   m_MarginBottomField;

  private JComboBox    m_OrientationCombo;

  private JCheckBox    m_ShowSysPrintDlgCB;

  private JCheckBox    m_FitToPageCB;

  /** workstation of this client */
  private Device       m_ClientWS;

  private CLocalSettings m_CLocalSettings;

  private IBaseProxy   m_BaseProxy;

  /**
   * Set once by the constructor; when false the scale field is never created, so every use of that
   * field is guarded by this flag.
   */
  private boolean      m_ScaleEnabled;

  /***********************************************************
   ** ctor
   **
   **********************************************************/
  public ImgPrintSetupDlg(Frame           owner,
                          Component       whereToCenter,
                          Device          clientWS,
                          IBaseProxy      proxy,
                          CLocalSettings  cLocalSettings,
                          boolean         scaleEnabled )
  {
    super( owner, RxText.L_PRINT_SETUP, true, true );

    m_Owner          = owner;

    m_ClientWS       = clientWS;

    m_BaseProxy      = proxy;

    m_CLocalSettings = cLocalSettings;

    m_ScaleEnabled   = scaleEnabled;

    // Called only after all fields are assigned, because createGUI reads m_ScaleEnabled and
    // m_CLocalSettings.
    createGUI();

    if ( whereToCenter != null )
      setLocationRelativeTo( whereToCenter );
    else
      setLocationRelativeTo( owner );
  }

  @Override
  public void onCancel() {
    dispose();
  }

  @Override
  protected int getHelpCode() {
	return 40;
  }
  
  @Override
  public void onOK() {
    if ( m_ScaleEnabled ) {
      String  s     = m_ScaleFactorField.getText();
      // Empty text keeps 100, and unparsable text also falls back to 100, so typing "abc" over a
      // stored 150 saves 100.
      int     scale = 100;
      if (s != null && s.length() > 0) {
        try {
          scale = Integer.parseInt( s );
        }
        catch( Exception e ) {
          System.out.println("ImgPrintSetup, invalid number: " + s);
          scale = 100;
        }
      }
      // setting 35: scale for intraoral images
      int scalePrev = CLocalSettings.getIntVal(35, 100);
      if (scale != scalePrev) {
        // The range check runs only when the value changed. Its early return leaves the dialog
        // open before any margin, orientation or flag has been saved.
        if (scale < 100) {
          JOptionPane.showMessageDialog(this, "Only scales >= 100 accepted", getTitle(), JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        LocalSetting setting = new LocalSetting();
        setting.setIntValue(scale);
        updateSetting( 35, setting );
      }
    }

    // Each margin field is paired with its setting ID here, and createGUI reads the same IDs to
    // fill the same fields.
    updateMargin(m_MarginTopField,    72);
    updateMargin(m_MarginBottomField, 73);
    updateMargin(m_MarginLeftField,   70);
    updateMargin(m_MarginRightField,  71);

    // orientation is stored 1-based, the combo index is 0-based
    int orientation = m_OrientationCombo.getSelectedIndex();
    // An index of -1 means nothing is selected, as createGUI leaves it for an unknown stored
    // value, and then the orientation is not written.
    if (orientation >= 0) {
      // An unset value read as -1 becomes -2 here, which never equals a combo index, so a first
      // selection is always saved.
      int orientationPrev = CLocalSettings.getIntVal(74, -1) - 1;
      if (orientation != orientationPrev) {
        LocalSetting setting = new LocalSetting();
        setting.setIntValue( orientation + 1 );
        updateSetting( 74, setting );
      }
    }

    int showSysPrintDlg = m_ShowSysPrintDlgCB.isSelected() ? 1 : 0;
    // The default of 1 matches createGUI, so an unset flag shows as checked, and leaving it
    // checked writes nothing.
    if (showSysPrintDlg != CLocalSettings.getIntVal(75, 1)) {
      LocalSetting setting = new LocalSetting();
      setting.setIntValue( showSysPrintDlg );
      updateSetting( 75, setting );
    }

    int fitToPage = m_FitToPageCB.isSelected() ? 1 : 0;
    if (fitToPage != CLocalSettings.getIntVal(76, 1)) {
      LocalSetting setting = new LocalSetting();
      setting.setIntValue(fitToPage);
      updateSetting(76, setting);
    }

    // The dialog closes even if updateSetting reported a failure, since that method only shows the
    // error.
    dispose();
  }

  private void createGUI() {
    Container cPane = getContentPane();

    //
    // margins
    //
    m_MarginLeftField   = new RxTextField( 4, 5 );
    m_MarginRightField  = new RxTextField( 4, 5 );
    m_MarginTopField    = new RxTextField( 4, 5 );
    m_MarginBottomField = new RxTextField( 4, 5 );

    //
    // orientation
    //
    String[] items = { "PORTRAIT", "LANDSCAPE" };
    m_OrientationCombo = new JComboBox<String>(items);

    JPanel inputPanel;

    // The scale row comes first only when enabled. Labels and components are passed as parallel
    // arrays, so their order must match.
    if (m_ScaleEnabled) {
      m_ScaleFactorField = new RxTextField(3, 4);
      JPanel scalePanel  = PanelFactory.createEmptyPanel(0);
      scalePanel.add(m_ScaleFactorField);
      scalePanel.add(PanelFactory.createFillerX());
      scalePanel.add(new JLabel("%"));
      inputPanel = PanelFactory.createInputPanel(
                                new String[] { "Scale factor for intraoral images",
                                               "Top Margin (cm)", "Bottom Margin (cm)",
                                               "Left Margin (cm)", "Right Margin (cm)",
                                               "Orientation" },
                                new JComponent[] { scalePanel,
                                                   m_MarginTopField, m_MarginBottomField,
                                                   m_MarginLeftField, m_MarginRightField,
                                                   m_OrientationCombo },
                                null );
    }
    else {
      inputPanel = PanelFactory.createInputPanel(
                                new String[] { "Top Margin (cm)", "Bottom Margin (cm)", "Left Margin (cm)", "Right Margin (cm)", "Orientation" },
                                new JComponent[] { m_MarginTopField, m_MarginBottomField, m_MarginLeftField, m_MarginRightField, m_OrientationCombo },
                                null );
    }

    m_FitToPageCB = new JCheckBox("Shrink To Fit To Page");
    cPane.add(m_FitToPageCB);

    cPane.add(inputPanel);

    m_ShowSysPrintDlgCB = new JCheckBox( "Show operating system's Print dialog" );
    cPane.add(m_ShowSysPrintDlgCB);

    addOkCancelPanel();

    pack();

    if ( m_ScaleEnabled ) {
      int scale = CLocalSettings.getIntVal(35, 100);
      m_ScaleFactorField.setText(Integer.toString(scale));
    }

    // A stored margin of zero or less, including the -1 default when none is stored, leaves the
    // field empty, which updateMargin treats as a reset.
    double margin = m_CLocalSettings.getDoubleValue( 72, -1 );
    if (margin > 0) {
      m_MarginTopField.setText( Double.toString(margin) );
    }

    margin = m_CLocalSettings.getDoubleValue( 73, -1 );
    if (margin > 0) {
      m_MarginBottomField.setText( Double.toString(margin) );
    }

    margin = m_CLocalSettings.getDoubleValue( 70, -1 );
    if (margin > 0) {
      m_MarginLeftField.setText( Double.toString(margin) );
    }

    margin = m_CLocalSettings.getDoubleValue( 71, -1 );
    if (margin > 0) {
      m_MarginRightField.setText( Double.toString(margin) );
    }

    int orientation = CLocalSettings.getIntVal( 74, 0 );
    // Only stored values 1 and 2 map to combo indices 0 and 1; for example, a stored 2 selects
    // LANDSCAPE.
    if (orientation > 0 && orientation < 3) {
      m_OrientationCombo.setSelectedIndex(orientation - 1);
    }
    else {
      m_OrientationCombo.setSelectedIndex(-1);
    }

    int showDailog = CLocalSettings.getIntVal( 75, 1 );
    m_ShowSysPrintDlgCB.setSelected( showDailog == 1 );

    int fitToPage = CLocalSettings.getIntVal(76, 1);
    m_FitToPageCB.setSelected(fitToPage == 1);
  } // createGUI


  /** Stores the margin if changed; an emptied field resets a previously set margin. */
  private void updateMargin(JTextField textField, int valueID) {
    String s = textField.getText();
    if (s != null && s.length() > 0) {
      double marginNew;
      try {
        marginNew = Double.valueOf(s);
      }
      catch( Exception e ) {
        System.out.println("ImgPrintSetup, invalid number: " + s);
        // Unparsable text keeps the stored margin, and onOK goes on with the other settings.
        return;
      }
      double marginPrev = m_CLocalSettings.getDoubleValue( valueID, -1 );
      // This is an exact double comparison. Retyping "2.0" over a stored 2.0 writes nothing, but
      // any other value, including zero or a negative one, is stored as typed.
      if (marginNew != marginPrev) {
        LocalSetting setting = new LocalSetting();
        setting.setDoubleValue( marginNew );
        updateSetting( valueID, setting );
      }
    }
    else {
      double marginPrev = m_CLocalSettings.getDoubleValue( valueID, -1 );
      // Only a positive stored margin counts as set, so clearing a field that was never set writes
      // nothing.
      if (marginPrev > 0) {
        LocalSetting setting = new LocalSetting();
        updateSetting( valueID, setting );
      }
    }
  } // updateMargin


  /**
   * Any Throwable is caught and its message shown over the owner frame instead of being
   * propagated, so onOK goes on with its remaining settings.
   */
  private void updateSetting(int id, LocalSetting setting) {
    try {
      DbTools.updateSetting( m_BaseProxy, m_CLocalSettings, id, m_ClientWS.getDeviceID(), setting );
    }
    catch (Throwable e) {
      JOptionPane.showMessageDialog( m_Owner, e.getMessage(), "Local Settings", JOptionPane.ERROR_MESSAGE );
    }
  } // updateSetting

} // ImgPrintSetupDlg
