package belsatec.adgroups;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

/**
 * ADLoginDlg shows an AD login entry dialog and fires an
 * ADChangeEvent when the user clicks OK.
 * 
 */
public class ADLoginDlg extends RxDialog
{
  /** ref to the application */
  private IRxApplication m_App;

  /** the owner frame */
  private Frame m_Frame;

  /** the label strings */
  private String[] m_labelStringsAccount;

  /** the entry fields */
  private JTextField[] m_entryFieldsAccount;

  /**
   * Indexes of account fields.
   */
  private final static int IDXU_USERNAME = 0;
  private final static int IDXU_PASSWORD = 1;

  /**
   * Number of account fields.
   */
  private final static int NUM_U_FIELDS = 2;

  /**
   * The entered password.
   */
  String m_cryptedPwd;
  
  /**
   * The username value.
   */
  String m_username;

  /**
   * Listeners to Account changes.
   */
  protected EventListenerList m_EventListeners = new EventListenerList();

  /**
   * ADLoginDlg constructor.
   * 
   * @param app
   *          IRxApplication
   * @param title
   *          String
   * @param modal
   *          boolean
   * @param user_name
   *          String
   * @param passwordListener
   *          IADChangeListener
   */
  public ADLoginDlg(
    IRxApplication app,
    String title,
    boolean modal,
    String user_name,
    Object passwordListener)
  {
    // The main frame is also kept in m_Frame and used to centre the dialog.
    super(app.getMainFrame(), title, modal, true);
    if ( passwordListener != null )
    {
      // The listener is added before the UI is built; a non-null argument that is not an
      // IADChangeListener throws ClassCastException here.
      addPasswordListener((IADChangeListener) passwordListener);
    }
    m_App = app;
    m_Frame = m_App.getMainFrame();

    m_username = user_name;
    
    // dialog layout
    JPanel content_panel = (JPanel) getContentPane();
    content_panel.add(createPanel());
    content_panel.add(PanelFactory.createFillerY(200));
    addOkCancelPanel();
    setLocationRelativeTo(m_Frame);
    pack();
  }

  /**
   * ADLoginDlg constructor.
   * 
   * @param owner
   *          Dialog
   * @param title
   *          String
   * @param modal
   *          boolean
   * @param user_name
   *          String
   * @param passwordListener
   *          IADChangeListener
   */
  public ADLoginDlg(
    Dialog owner,
    String title,
    boolean modal,
    String user_name,
    Object passwordListener)
  {
    // This constructor leaves m_App and m_Frame null and does not position the dialog relative to
    // an owner.
    super(owner, title, modal, true);

    if ( passwordListener != null )
    {
      addPasswordListener((IADChangeListener) passwordListener);
    }

    m_username = user_name;

    JPanel content_panel = (JPanel) getContentPane();
    content_panel.add(createPanel());
    content_panel.add(PanelFactory.createFillerY(200));
    addOkCancelPanel();
    pack();
  }

  /**
   * Create the dialog UI.
   * 
   * @return JPanel
   */
  private JPanel createPanel()
  {
    PanelFactory.createEmptyPanel(1);

    // setup account fields
    m_labelStringsAccount = new String[NUM_U_FIELDS];
    m_entryFieldsAccount = new JTextField[NUM_U_FIELDS];

    // username
    m_labelStringsAccount[IDXU_USERNAME] = "User account:";
    // password
    m_labelStringsAccount[IDXU_PASSWORD] = "Password:";

    m_entryFieldsAccount[IDXU_USERNAME] = new RxTextField(40);
    m_entryFieldsAccount[IDXU_USERNAME].setEditable(false);
    // The username field is read-only and filled from the constructor argument, so onOK reads back
    // this same value.
    m_entryFieldsAccount[IDXU_USERNAME].setText(m_username);
    m_entryFieldsAccount[IDXU_PASSWORD] = new RxPasswordField(40);

    boolean[] isEditable =
      {
        true,
        false,
      };

    JPanel uPanel =
      PanelFactory.createInputPanel(
        m_labelStringsAccount,
        m_entryFieldsAccount,
        null);

    JPanel txt_panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    txt_panel.add(uPanel);
    txt_panel.add(PanelFactory.createFillerY());

    return txt_panel;
  }

  /**
   * getPassword gets the entered password.
   * 
   * @return String
   */
  public String getPassword()
  {
    return m_cryptedPwd;
  }

  /**
   * getAccountID gets the user name.
   * 
   * @return String
   */
  public String getAccountID()
  {
    return m_username;
  }
  
  /**
   * OnOK() -  The OK button was pressed, notify listeners of the entered data.
   * 
   */
  public void onOK()
  {
    // read the password
    String pwd = m_entryFieldsAccount[IDXU_PASSWORD].getText().trim();
    // A blank or whitespace-only password is stored as null, not as an empty string.
    if  ( pwd.isEmpty() )
    {
      pwd = null;
    }
    m_cryptedPwd = pwd;
    
    // get the User Name from GUI
    String user_name = m_entryFieldsAccount[IDXU_USERNAME].getText().trim();
    // A blank username is also turned into null before listeners are notified.
    if  ( user_name.isEmpty() )
    {
      user_name = null;
    }
    m_username = user_name;
    
    // notify listeners
    firePasswordEvent(ADChangeEvent.PASSWORD_SENT);

    // The dialog stays open for 800 ms after notification; an interrupt ends the wait early and
    // the interrupt is dropped.
    try {Thread.sleep(800);} catch (InterruptedException e) {}
    dispose();
  }

  /**
   * Dispose() -  Close with Cancel.
   * 
   */
  public void Dispose()
  {
    // This capital-D method cancels; it is different from the inherited dispose().
    onCancel();
  }

  /**
   * OnCancel() -  Close the dialog.
   * 
   */
  public void onCancel()
  {
    dispose();
  }

  /**
   * Get the help code.
   * 
   * @return int
   */
  public int getHelpCode()
  {
    // -1 is returned as the help code.
    return -1;
  }

  /**
   * Add a password change listener.
   * 
   * @param l
   *          IADChangeListener
   */
  public void addPasswordListener(IADChangeListener l)
  {
    // check against duplicate registration
    Object[] list = m_EventListeners.getListenerList();
    // The scan covers both class and listener entries, so a listener already registered is not
    // added again.
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].equals(l))
      {
        System.out.println("Login:IADChangeListener:already a listener:" + l.getClass().getName());
        return;
      }
    }

    // add new one
    m_EventListeners.add(IADChangeListener.class, l);
  }

  /**
   * Remove a password change listener.
   * 
   * @param l
   *          IADChangeListener
   */
  public void removePasswordListener(IADChangeListener l)
  {
    m_EventListeners.remove(IADChangeListener.class, l);
  }

  /**
   * Fire an password event to each registered password change listener.
   * 
   * @param ID
   *          int
   */
  protected void firePasswordEvent(int ID)
  {
    try
    {
      ADChangeEvent e = new ADChangeEvent(this, ID);
      Object[] list = m_EventListeners.getListenerList();
      // Process the listeners last to first, notifying those that are interested in this event
      for (int i = list.length - 2; i >= 0; i -= 2)
      {
        if (list[i] == IADChangeListener.class)
        {
          ((IADChangeListener) list[i + 1]).ADChangeActionPerformed(e);
        }
      }
    } catch (Throwable tt)
    {
      // An exception from one listener stops notification of the rest and is only printed.
      tt.printStackTrace(System.out);
    }
  }

  /**
   * main
   * 
   * @param args
   *          String[]
   */
  public static void main(String[] args)
  {
    ADLoginDlg passwordDlg = null;

    // The test launch has no owner and no listener, so pressing OK notifies nobody.
    passwordDlg = new ADLoginDlg((Dialog) null, "Give AD Server User Data ", true, "testuser", (Object) null);
   
    passwordDlg.setVisible(true);
  }

} // end class
