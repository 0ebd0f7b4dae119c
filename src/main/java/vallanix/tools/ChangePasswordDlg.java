/*
 * Modal dialog that lets a user replace their password after proving the old one. The constructor
 * looks the user up through the resource proxy by username alone, keeps the returned CUser, builds
 * a four-row form and fills in a read-only username. onOK, which Enter in the retype field also
 * triggers, checks the old password against the stored value, then that both new entries match,
 * then the digit, special-character and length rules driven by RxSettings. Only when all checks
 * pass is the new value encoded with LoginModule.crPwd, written through updateUser and recorded as
 * a password-changed user event; a failing check shows a message and leaves the dialog open.
 */
package vallanix.tools;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.RxCr;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Device;
import solmetra.typesg.User;

/**
 * Dialog for changing the password of a user.
 */
public final class ChangePasswordDlg extends RxDialog
{
   /**
    * The local User object.
    */
   private CUser         m_CUser              = null;

   /**
    * Used both to look the user up and to store the update; set in the constructor before either
    * call.
    */
   private IResourceProxy  m_ResourceProxy;
   /**
    * Supplies the client workstation recorded with the password-changed event.
    */
   private IRxApplication m_App;
   
   /**
    * Both arrays get NUM_U_FIELDS entries and are filled position by position with the IDXU_
    * constants, so index i of the labels belongs with index i of the fields.
    */
   private String[]     m_labelStringsUser;
   
   private JTextField[] m_entryFieldsUser;
   private JTabbedPane  m_TabbedPane;
   private JPanel       m_TabUser;
   protected JButton    m_ButtonChangePwd;
   
   /**
    * Row positions of the form in display order; NUM_U_FIELDS must stay one past the highest index
    * or the arrays are too short.
    */
   private static final int IDXU_USERNAME           = 0;
   private static final int IDXU_OLD_PASSWORD       = 1;
   private static final int IDXU_NEW_PASSWORD       = 2;
   private static final int IDXU_RT_NEW_PASSWORD    = 3;
   
   private static final int NUM_U_FIELDS = 4;
   
   // ---------------------------------------------------------------------------------------
   /**
    * This constructor fetches the user by username, initiates member
    * variables and inserts the username into the dialog.
    * 
    * @param frame owner frame
    * @param user user whose password is changed
    * @param resourceProxy resource proxy used to fetch and update the user
    * @param app application providing the client workstation
    */
   public ChangePasswordDlg (final Frame      frame,
		   							final User      user,
		   							final IResourceProxy resourceProxy,
		   							final IRxApplication   app) throws Exception
   {
      // The title is left empty here and set once the form exists.
      super(frame, "", true,true);

      // A missing or empty username is rejected before any lookup, since the username is the only
      // key used to fetch the user.
      if (user.getUsername() == null ||
          user.getUsername().length() == 0)
      {
         throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
      }
      
      //-----------------------------------------------------------
      // Fetch user
      //-----------------------------------------------------------
      
      {
          // Only the username is put into a fresh User, so the lookup is by username and the
          // caller's other fields play no part.
          final User medUser = new User();

          medUser.setUsername(user.getUsername());

          m_ResourceProxy = resourceProxy;
          m_App = app;

          // Any failure from either fetch is replaced by an IncorrectUserException, so the caller
          // never sees the original cause.
          try
            {
            	User newUser = m_ResourceProxy.getUser(medUser);
            	m_CUser = m_ResourceProxy.getCUser(newUser);
            }
          catch(Exception e)
            {
               throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
            }
      }

      //-----------------------------------------------------------
      // Create user interface
      //-----------------------------------------------------------

      create_GUI(frame);
      setLocationRelativeTo(frame);
      setTitle(AdmText.L_CHANGE_PASSWORD);
      
      //-----------------------------------------------------------
      // Set contents of user interface
      //-----------------------------------------------------------

      setUserFields();

      pack();
   }
//--------------------------------------------------------------------------------------------------

   private void create_GUI(final Frame frame)
   {
		// Wraps onOK so a field action event runs the same validation and save.
		AbstractAction acOK = new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				onOK();
			}
		};

      createUserFields();
      final JPanel panel = PanelFactory.createInputPanel(m_labelStringsUser,
														 m_entryFieldsUser,
														 null);
      
      LayoutTools.makeSameSize(new JComponent[]{panel}, (short) 1);

      // Enter in the last field confirms the dialog
      m_entryFieldsUser[IDXU_RT_NEW_PASSWORD] .addActionListener(acOK);

      ((JPanel)getContentPane()).add(panel);
      ((JPanel)getContentPane()).setBorder( PanelFactory.createFillerBorder());

      String helpStr = null;
      // These are the same settings onOK enforces; with their defaults of -1, 0 and 0 no help text
      // is built.
      int minPwdLen = RxSettings.getGN ( 2, -1 );
      int minPwdDgt = RxSettings.getGN ( 18, 0 );
      int minPwdSChrs = RxSettings.getGN ( 19, 0 );
      
      // Each rule gets its own list item only when its value is set; for example minPwdLen 8 with
      // both other values 0 gives a single item reading "Minimum password length is 8 characters".
      if ( minPwdLen > 0 || minPwdDgt != 0 || minPwdSChrs != 0 )
      {
    	  helpStr = "<html>Password requirements: <br><ul>";
    	  if ( minPwdLen > 0)
        	  helpStr+=" <li> Minimum password length is "+minPwdLen+" characters </li>";
          if (minPwdDgt != 0) 
        	  helpStr+=" <li> At least one digit required </li>";
          if ( minPwdSChrs != 0)
        	  helpStr+=" <li> At least one special character required <br></li></ul>";
          helpStr+=" <ul>";
      }
      
      if (helpStr != null )
    	  setHelpText(helpStr);
      
      addOkCancelPanel();
      pack();
      m_entryFieldsUser[IDXU_USERNAME].requestFocusInWindow();
   }
   
//------------------------------------------------------------------------------------
// Create the user fields
//------------------------------------------------------------------------------------

   private void createUserFields()
   {
      m_labelStringsUser  = new String     [NUM_U_FIELDS];
      m_entryFieldsUser = new JTextField[NUM_U_FIELDS];

      m_labelStringsUser[IDXU_USERNAME]          = ResourceLabels.L_Username;
      m_labelStringsUser[IDXU_OLD_PASSWORD]      = ResourceLabels.L_OldPassword;
      m_labelStringsUser[IDXU_NEW_PASSWORD]      = ResourceLabels.L_NewPassword;
      m_labelStringsUser[IDXU_RT_NEW_PASSWORD]   = ResResource.L_RETYPE_NEW_PASSWORD;

      // The username field is capped at 85 characters; the three password fields mask input and
      // are read back as char arrays in onOK.
      m_entryFieldsUser[IDXU_USERNAME]          = new RxTextField(25);
      ((RxTextField)m_entryFieldsUser[IDXU_USERNAME]).setMaxLength(85);
      m_entryFieldsUser[IDXU_OLD_PASSWORD]      = new RxPasswordField(25);
      m_entryFieldsUser[IDXU_NEW_PASSWORD]      = new RxPasswordField(25);
      m_entryFieldsUser[IDXU_RT_NEW_PASSWORD]   = new RxPasswordField(25);
   }
//--------------------------------------------------------------------------------------------------

   private void setUserFields()
   {
      // Though we may fetch person object, we do not use it -
      // user is associated directly to current person.  
      
      final CPerson cPerson = m_CUser.getCPerson();
      final User    user       = m_CUser.getUser();
      
      m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());
      
      // The username can not be changed
      m_entryFieldsUser[IDXU_USERNAME].setEditable(false);
      // Not focusable, so keyboard traversal skips it and moves among the password fields.
      m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);
   }
   
   /**
    * True when pwd has at least the configured minimum number of characters; with the default of
    * -1 every string passes, the empty one included.
    */
   public static boolean checkPasswordLength ( String pwd )
   {
	   int minPwdLen = RxSettings.getGN ( 2, -1 );
	   if ( pwd.length() >= minPwdLen )
		   return true;
	   else return false;
   }
   
   /**
    * Returns true at the first character Character.isDigit accepts, which includes non-ASCII
    * digits; empty input returns false.
    */
   public static boolean checkPasswordDigit ( String pwd )
   {
	   for ( int i=0; i<pwd.length(); i++ )
	   {
		   if ( Character.isDigit(pwd.charAt(i)) == true )
			   return true; 
	   }
	   return false;
   }
   
   /**
    * Anything neither a digit nor a letter counts as special, so spaces and punctuation qualify:
    * "abc 1" returns true at the space, "abc1" returns false.
    */
   public static boolean checkPasswordSpecialChars ( String pwd )
   {
	   for ( int i=0; i<pwd.length(); i++ )
	   {
		   if ( Character.isDigit(pwd.charAt(i)) == false && 
			   Character.isLetter(pwd.charAt(i)) == false )  
			   return true;
	   }
	   return false;
   }
   
   protected int getHelpCode()
   {
	   return 990;  
   }
   
   @Override
   protected void onOK()
   {
	   // origUser carries the stored password that the entered old password is checked against.
	   User origUser                 = null;
	   //----------------------------------------------------------------
	   // Copy the current user and create the updated user object.
	   //----------------------------------------------------------------

	   if (m_CUser != null)
	   {
	      origUser = new User(m_CUser.getUser());
	      origUser.setUpdatedBy(m_CUser.getPersonID());
	   }

	   // New User, CPerson and CUser objects are built from m_CUser's parts and only newUser's
	   // password is changed; m_CUser goes to updateUser unchanged as the prior state.
	   final User     newUser      = new User(m_CUser.getUser());
	   final CPerson  newCPerson   = new CPerson(m_CUser.getCPerson());
	   final CUser    newCUser     = new CUser(newCPerson,
											   newUser,
											   m_CUser.getGroupMemberships(),
											   m_CUser.getPermissions());
	   // JPasswordField hands back char arrays; they become Strings for comparison and encoding.
	   String oldPwd = new String ( (((JPasswordField)m_entryFieldsUser[IDXU_OLD_PASSWORD]).getPassword()) );
	   String newPwd = new String ( (((JPasswordField)m_entryFieldsUser[IDXU_NEW_PASSWORD]).getPassword() ));
	   String confirmNewPwd = new String ( (((JPasswordField)m_entryFieldsUser[IDXU_RT_NEW_PASSWORD]).getPassword() ));
	   
	   // newUser holds the entered old password only for the check below; it is overwritten with
	   // the encoded new password once all checks pass.
	   newUser.setPassword(oldPwd);

	   // Verify the entered old password against the stored hash
	   if ( RxCr.crypt(origUser.getPassword(),newUser.getPassword()).substring(0,origUser.getPassword().length()).equals(origUser.getPassword()) == false)
	   {
		   // The stored value is passed to RxCr.crypt with the entered password, the result is cut
		   // to the stored value's length and compared to it; any difference ends here without
		   // saving.
		   JOptionPane.showMessageDialog(this, ResResource.E_PASSWORDS_DONT_MATCH,"Password quality error", JOptionPane.ERROR_MESSAGE);
		   return;
	   }
	   
	   // Both new entries must be identical before the quality rules are applied to the retyped
	   // value.
	   if ( confirmNewPwd.equals(newPwd) == false )
	   {
		   JOptionPane.showMessageDialog(this, ResResource.E_PASSWORDS_ARE_NOT_EQUAL,"Password quality error", JOptionPane.ERROR_MESSAGE);
		   return;
	   }
	   
	   // password quality checks
	   
	   if ( RxSettings.getGN ( 18, 0 ) > 0 && checkPasswordDigit(confirmNewPwd) == false )
	   {
		   // Reached only when the digit setting is positive and the retyped password has no
		   // digit.
		   JOptionPane.showMessageDialog(this, ResResource.E_PASSWORD_CHECK_DIGIT,"Password quality error", JOptionPane.ERROR_MESSAGE);
		   return;
	   }
	   
	   if ( RxSettings.getGN ( 19, 0 ) > 0 && checkPasswordSpecialChars(confirmNewPwd) == false )
	   {
		   JOptionPane.showMessageDialog(this, ResResource.E_PASSWORD_CHECK_SPECIAL_CHAR,"Password quality error", JOptionPane.ERROR_MESSAGE);
		   return;
	   }
		   
	   // The length check runs unconditionally but never fails while the minimum is at its default
	   // of -1.
	   if ( checkPasswordLength(confirmNewPwd) == false )
	   {
		   JOptionPane.showMessageDialog(this, ResResource.E_PASSWORD_CHECK_LENGTH,"Password quality error", JOptionPane.ERROR_MESSAGE);
		   return;
	   }
	   
	   // The encoded form from LoginModule.crPwd replaces the plaintext old password placed here
	   // for verification.
	   newUser.setPassword(LoginModule.crPwd(confirmNewPwd));

	   try
	   {
			if ( m_CUser == null )
				return;
			else
			{
				// The event is logged only after updateUser returns normally; if it throws, the
				// event is skipped and the error path below runs.
				m_ResourceProxy.updateUser(m_CUser,newCUser);
				
				Device device = m_App.getClientWorkstation();
				LoginModule.addUserEvent(m_ResourceProxy, device, m_CUser, CUser.EVENT_PASSWORD_CHANGED, null);
		      }
	   }
	   catch(Exception e)
	   {
	      // A failed save goes to the stack trace, the log and a message box, and the dialog still
	      // closes afterwards.
	      e.printStackTrace();
	      RxLogWriter.writeLogMsg(AdmText.M_PWD_CHANGE_FAILED + "\n" + e, true);
	      JOptionPane.showMessageDialog(this, AdmText.M_PWD_CHANGE_FAILED + "\n\n" +
				      e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
	   }
      
      // Reached after a successful save or a reported save error; validation failures returned
      // earlier and leave the dialog open.
      dispose();
   }
}
