/*
 * Builds a Swing panel for a user's cloud account and runs the checks that tie together its
 * username and password fields, a working public/private key pair, the public key registered in
 * the cloud and the stored user record. Callers construct it with an application, pass the user
 * being edited to setUser, and then call connectCloud, checkCloudKeys, validateCloudValues or
 * saveOrUpdateChangedCloudValues. Each of these reads the two entry fields and the
 * m_PublicKey/m_PrivateKey pair, which setUserValues, importKeys and generateCloudKeys overwrite.
 * Authentication and key upload go through the application's cloud services facade, and only HTTP
 * status 200 counts as success. Other statuses are reported through cloudAuthentFailed, and
 * accepted changes are written back through the resource proxy's getUser, getCUser and updateUser
 * sequence.
 */
package vallanix.cloud;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.KeysGenerator;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.ICloudServices;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.User;

public class CloudConnector
{
    private int									m_retCode			= HttpClientTools.E_HTTPCLIENT_OK;

    /**
     * Index constants into the parallel label and field arrays built in createPanel.
     * NUM_U_FIELDSONLINE is the length of both arrays.
     */
    private static final int					IDXU_USERNAMEONLINE	= 0;
    private static final int					IDXU_PASSWORDONLINE	= 1;
    private static final int					NUM_U_FIELDSONLINE	= 2;
    
    /**
     * Result codes returned by connectCloud, checkCloudKeys and saveOrUpdateChangedCloudValues.
     * Callers compare against these constants, so their numeric values must stay distinct from one
     * another.
     */
    public static final int						NOT_CONNECTED   = 3;
    public static final int                     CONNECTED       = 5;
    public static final int                     CANCEL          = 6;
    public static final int                     LOGIN_FAILED    = 7;
    public static final int                     KEYS_MATCH      = 8;
    
    /** Keys found on the machine but public key on the cloud is unique compared to ours. */
    public static final int                     KEYS_DONT_MATCH = 9;
    
    private CloudServicesProxyFacade			m_CloudServices;		// Used for validating login credentials
    /**
     * Used to reload the stored user by username and to write the edited user back after keys or
     * credentials change.
     */
    private IResourceProxy						m_ResourceProxy;
    private IRxApplication 						m_App;
    
    private Frame       						m_Frame;

    /**
     * User whose cloud values are shown and saved. It is set only by setUser, and
     * compareLoginToActiveCredentials, the generateNewKeys worker and the final step of
     * validateCloudValues dereference it without a null check, so setUser must run first.
     */
    private CUser								m_CUser;
    
    private JFileChooser m_FileChooser;
    /**
     * Key buttons built in createPanel. Export starts disabled, and setUserValues enables it only
     * when the user's person carries a public key.
     */
    private JButton								m_importKeys;
    private JButton								m_exportKeys;
    private JButton								m_generateKeys;

    /**
     * Parallel arrays indexed by IDXU_USERNAMEONLINE and IDXU_PASSWORDONLINE. The password slot
     * holds an RxPasswordField, which is stored as a JTextField so that getText works the same way
     * for both slots.
     */
    private String[]							m_labelStringsOnlineAccount;
    private JTextField[]						m_entryFieldsOnlineAccount;												// contains also the password field
	private JCheckBox							m_CheckBoxUseOtherAccount;
	private JTextField							m_InputSubscription;

    /**
     * Panel returned by getPanel. It is assigned at the start of createPanel and replaced near its
     * end, and the second instance is the one that holds the content.
     */
    private JPanel								basePanel;
    /**
     * Working key pair. setUserValues fills it from the person, while importKeys and
     * generateCloudKeys replace it, so it can differ from the person's stored keys until a save
     * method copies it across.
     */
    private String								m_PublicKey			= null;
    private String								m_PrivateKey			= null;
    
    /**
     * Maximum number of characters accepted by the username field. Neither field is capped in
     * columns beyond their width of 40.
     */
    static final int							FIELD_TEXT_MAX_LENGTH	= 256;
    private static final String					passwE					= "<PLACEHOLDER_PASSWORD>";
    
    /**
     * When true, setUser leaves the fields empty, and the panel omits the description, the web
     * link button and the key buttons, showing only the login fields.
     */
    private boolean                             m_onlyCredentialComparison;

    public CloudConnector( IRxApplication app )
    {
    	// Delegates with false, so this constructor builds the full panel, including the key
    	// buttons.
    	this(app,false); 
    }
    
    public CloudConnector( IRxApplication app, boolean onlyCredentialComparison )
    {
       	// The proxy and services are taken once from the application and reused for every later
       	// call. The panel is built here so that its fields exist before setUser or any check reads
       	// them.
       	m_App = app;
    	m_onlyCredentialComparison = onlyCredentialComparison;
        m_ResourceProxy = m_App.getResourceProxy();
        m_CloudServices = m_App.getCloudServices();
        createPanel();
    }

    public JPanel getPanel()
    {
        return basePanel;
    }

    public void setUser( CUser currentUser )
    {
        // In credential-only mode the fields are not prefilled, so the user has to type the login
        // that compareLoginToActiveCredentials then compares against this user.
        m_CUser = currentUser;
        if ( !m_onlyCredentialComparison )
        	setUserValues();
    }

    private void setUserValues()
    {
        // Null-safe wrapper. connectCloud calls it after each attempt to put the fields and the
        // working pair back to the stored user's values.
        if ( m_CUser != null )
            setUserValues( m_CUser.getCPerson() );
    }

    private void setUserValues( CPerson person )
    {
        // Only non-empty stored values overwrite the fields, so a person without a cloud username
        // leaves whatever text is already typed. The keys, by contrast, are copied
        // unconditionally, even when null, which discards any imported or generated pair that has
        // not yet been saved.
        String userName = person.getCloudUserName();
        // Decrypt password for the fields
        String pw = CloudTools.decryptCloudUserPassword( person.getCloudPassword() );
        if( userName != null && !userName.isEmpty() )
            m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE].setText( userName );
        
        if( pw != null && !pw.isEmpty() )
            m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE].setText( pw );
        
        m_PublicKey = person.getPublicKey();
        m_PrivateKey = person.getPrivateKey();
        
        // Export is possible only with a public key. Example: a person whose public key is null
        // gets a disabled export button even when a private key is present.
        if( m_PublicKey != null )
        	m_exportKeys.setEnabled( true );
        else
        	m_exportKeys.setEnabled( false );
    }
    
    /**
     * Returns 0 when the stored username and decrypted password are both non-empty and match the
     * trimmed fields, and 1 otherwise. The username comparison ignores case and the password
     * comparison does not. Example: stored "Anna"/"pw1" with fields "anna"/"pw1" gives 0, fields
     * "anna"/"pw2" give 1, and a person with no stored password always gives 1.
     */
    public int compareLoginToActiveCredentials()
    {
    	boolean changed = false;
    	CPerson person = m_CUser.getCPerson();
    	String fieldUname = person.getCloudUserName();
    	String fieldPW = CloudTools.decryptCloudUserPassword( person.getCloudPassword() );
    	String uname = getUsernameFromField();
    	String pw = getPasswordFromField();
    	
    	if( !changed )
    	{
    		if( fieldUname != null && !fieldUname.isEmpty() && fieldPW != null && !fieldPW.isEmpty() )
    			if( uname != null && fieldUname.equalsIgnoreCase(uname))
                    if( pw != null && fieldPW.equals(pw) )
                    {
                    	changed = true;
                    }
    	}

    	// 0: no changes, 1: changed
    	return (changed ? 0 : 1 );
    }
    
    /**
     * Compares the four stored cloud values of cuser against copy, checking the password in its
     * stored encrypted form. A value counts as changed when the copy's value is non-null and
     * differs, which includes cuser holding null. A null copy value is flagged only for the
     * username when cuser has one. Example: a copy password of null and a cuser password of "x" is
     * not flagged.
     */
    public boolean cloudValuesChanged( CUser cuser, CUser copy)
    {
    	boolean changed = false;
        CPerson person = cuser.getCPerson();
        CPerson copyPerson = copy.getCPerson();
    	String copyUserName = copyPerson.getCloudUserName();
        String copyPw = copyPerson.getCloudPassword();
        String copyPublicKey = copyPerson.getPublicKey();
        String copyPrivateKey = copyPerson.getPrivateKey();
    	
    	String uname = person.getCloudUserName();
        String pw = person.getCloudPassword();
        String publickey = person.getPublicKey();
        String privateKey = person.getPrivateKey();
    	
        if( copyUserName != null && !copyUserName.equals(uname) )
        {
            changed = true;
        }
        if( copyPw != null && !copyPw.equals(pw) )
        {
            changed = true;
        }
        if( copyPublicKey != null && !copyPublicKey.equals(publickey) )
        {
            changed = true;
        }
        if( copyPrivateKey != null && !copyPrivateKey.equals(privateKey) )
        {
            changed = true;
        }
        if( copyUserName == null && uname != null )
        {
            changed = true;
        }
    	
        return changed;
    }
    
    
    /**
     * Return null if username is empty
     */
    private String getUsernameFromField()
    {
    	// Trimming makes whitespace-only input count as empty. Example: "  " returns null, so
    	// callers only need to test for null.
    	String uname = m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE].getText().trim();
        if( uname.isEmpty() )
            uname = null;
        return uname;
    }
    
    /**
     * Return null if password is empty
     */
    private String getPasswordFromField()
    {
    	// The password is trimmed as well, so leading or trailing spaces typed into it are dropped
    	// before authentication and storage. Example: " pw " is used as "pw".
    	String password = m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE].getText().trim();
        if( password.isEmpty() )
            password = null;
        return password;
    }

    private void createPanel()
    {
        basePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

        // Create fields for entering the online account
        m_labelStringsOnlineAccount = new String[NUM_U_FIELDSONLINE];
        m_entryFieldsOnlineAccount = new JTextField[NUM_U_FIELDSONLINE];
        m_labelStringsOnlineAccount[IDXU_USERNAMEONLINE] = ResResource.L_ONLINE_USER;
        m_labelStringsOnlineAccount[IDXU_PASSWORDONLINE] = ResourceLabels.L_Password;
        RxTextField usernameField = new RxTextField( 40 );
        // Caps the username at FIELD_TEXT_MAX_LENGTH characters, while the password field gets no
        // explicit maximum.
        usernameField.setMaxLength( FIELD_TEXT_MAX_LENGTH );
        m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE] = usernameField;
        m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE] = new RxPasswordField( 40 );

        boolean[] marginStretch = { true, false };
        // create top area with description texts and opening web link button

        JTextField descField = new JTextField( ResResource.L_ONLINE_DESCRIPTION1 );
        descField.setEditable( false );

        JTextField subDescField = new JTextField( ResResource.L_ONLINE_DESCRIPTION2 );
        subDescField.setEditable( false );

        JPanel descPanel = PanelFactory.createVerticalComponentPanel( new JComponent[] { descField }, marginStretch );

        JButton linkBtn = new JButton( ResResource.L_ONLINE_SHOP_LINK );
        linkBtn.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Any Throwable from DesktopWrapper, whether from its construction or from browse,
                // is logged and turns into the fallback dialog that names the address.
                boolean ok = true;
                try
                {
                    DesktopWrapper browser = new DesktopWrapper();
                    browser.browse( "http://online.vendor.example" );
                }
                catch ( Throwable e1 )
                {
                    ok = false;
                    e1.printStackTrace( System.out );
                    RxLogWriter.writeLogMsg( "UserAdmDlg: Failed to open browser: " + e1.getMessage() );
                }
                if ( ok == false )
                    try
                    {
                        JOptionPane.showMessageDialog( null, "Web link not found at\nhttp://online.vendor.example" );
                    }
                    catch ( Exception e1 )
                    {
                        e1.printStackTrace();
                    }
            }
        } );

        JPanel linkBtnPanel = null;
        linkBtnPanel = PanelFactory.createButtonPanel( new JComponent[] { linkBtn } );

        JPanel inputPanel = PanelFactory.createInputPanel( m_labelStringsOnlineAccount, m_entryFieldsOnlineAccount, null );
        inputPanel.setBorder( BorderFactory.createTitledBorder( ResResource.L_ONLINE_ACCOUNT_GB ) );
        JPanel subPanel = createOnlineSubscriptionPanel();

        LayoutTools.makeSameSize( new JComponent[] { descPanel, linkBtnPanel, inputPanel, subPanel }, (short) 1 );
        
        JPanel buttonsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Each key button only forwards to its private method: import to importKeys, export to
        // exportKeys and generate to generateNewKeys.
        m_importKeys = new JButton(ResBase.L_IMPORT_KEYS);
        m_importKeys.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent arg0 )
			{
				importKeys();
			}
		});
        m_exportKeys = new JButton(ResBase.L_EXPORT_KEYS);
        // Stays disabled until setUserValues finds a public key on the person, because exportKeys
        // writes the person's keys rather than the working pair.
        m_exportKeys.setEnabled(false);
        m_exportKeys.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent arg0 )
			{
				exportKeys();
			}
		});
        m_generateKeys = new JButton( ResBase.L_GENERATE_NEW_KEYS );
        m_generateKeys.setEnabled(true);
        m_generateKeys.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent arg0 )
			{
				generateNewKeys();
			}
		});
        
        
        // Add panels
        buttonsPanel.add(Box.createHorizontalGlue());
        
        buttonsPanel.add(m_importKeys);
        buttonsPanel.add(Box.createHorizontalStrut(8));
        buttonsPanel.add(m_exportKeys);
        buttonsPanel.add(Box.createHorizontalStrut(8));
        buttonsPanel.add(m_generateKeys);
        
        buttonsPanel.add(Box.createHorizontalGlue());
        
        // Fixes the button row at 500 pixels wide and its natural height by setting preferred,
        // minimum and maximum sizes alike. This keeps the Y-axis BoxLayout of basePanel from
        // stretching it.
        Dimension d = new Dimension(500,buttonsPanel.getPreferredSize().height);
        buttonsPanel.setPreferredSize(d);
        buttonsPanel.setSize(d);
        buttonsPanel.setMaximumSize(d);
        buttonsPanel.setMinimumSize(d);

        // In credential-only mode only the input panel and the fillers are added, so the
        // description, the link and the key buttons are never shown.
        basePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        
        if ( !m_onlyCredentialComparison )
        {
	        basePanel.add( descPanel );
		    basePanel.add( linkBtnPanel );
        }
        basePanel.add( inputPanel );
	    basePanel.add( PanelFactory.createFillerY() );
	    basePanel.add( PanelFactory.createFillerY() );
	    if ( !m_onlyCredentialComparison )
            basePanel.add( buttonsPanel );
	    basePanel.add( PanelFactory.createFillerY() );
    }
    
    /**
     * Re-applies the system look and feel on every call. An open dialog filters to TXT files and
     * selects files, while a save dialog has no filter and selects a directory, because
     * chooseFiles is !saveDialog. Returns the absolute path of the first selection, or null when
     * nothing is returned.
     */
    protected String browseFile ( String title, boolean saveDialog )
    {
    	UITools.setSystemLookAndFeel();
        RxFileFilter filter = null;
        
        if ( !saveDialog )
        {
            filter = new RxFileFilter();
            filter.addExtension( "TXT" );
            filter.setDescription( "Text file" );
        }
        
        File retFiles[] = UITools.openFileChooser( m_Frame, 
                 filter, 
                 null, // No preview
                 title, 
                 null,
                 false,
                 !saveDialog,//chooseFiles
                 false, //multi
         		 saveDialog, 
                 false);
        
        if ( retFiles != null )
        {
        	File file = retFiles[0];
            if (file != null)
            {
            	return file.getAbsolutePath();
            }
      	}
    	
    	return null;
    }

    private JPanel createOnlineSubscriptionPanel()
    {
        // The checkbox, the subscription field and the verify button all start disabled, and
        // nothing in this class enables them.
        final AbstractAction controlUseOtherSubscriptionCB = new AbstractAction( ResResource.L_ONLINE_CB_OTHER_ACC )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                AbstractButton cb = (AbstractButton) e.getSource();
                if ( !cb.isSelected() )
                {
                }
            }
        };

        m_CheckBoxUseOtherAccount = new JCheckBox( controlUseOtherSubscriptionCB );
        m_CheckBoxUseOtherAccount.setEnabled( false );

        final AbstractAction verifyOnlineAccountUsernameAction = new AbstractAction( ResResource.L_ONLINE_VERIFY )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                AbstractButton cb = (AbstractButton) e.getSource();
                if ( !cb.isSelected() )
                {
                }
            }
        };

        AbstractButton button = new JButton( verifyOnlineAccountUsernameAction );
        button.setEnabled( false );

        m_CheckBoxUseOtherAccount.setAlignmentX( Component.LEFT_ALIGNMENT );
        m_CheckBoxUseOtherAccount.setAlignmentY( Component.TOP_ALIGNMENT );

        m_InputSubscription = new JTextField( 40 );
        m_InputSubscription.setEnabled( false );

        JPanel subPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        subPanel.setBorder( BorderFactory.createTitledBorder( ResResource.L_ONLINE_SUBSCRIPTION_GB ) );
        JPanel inputRow = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        inputRow.add( PanelFactory.createFillerX() );
        inputRow.add( PanelFactory.createFillerX() );
        JLabel label = new JLabel( ResResource.L_ONLINE_SUBSCR_USER );
        inputRow.add( label );
        inputRow.add( m_InputSubscription );
        inputRow.add( button );
        subPanel.add( m_CheckBoxUseOtherAccount );
        subPanel.add( inputRow );
        return subPanel;
    }
    
	/**
	 * Returns false without a user. A cancelled chooser returns true without writing. The saved
	 * keys come from the person, not the working pair, so a pair that was imported or generated
	 * but not yet saved is not exported.
	 */
	private boolean exportKeys()
    {
    	boolean retval = true;
    	
    	if ( m_CUser == null )
    		return false;
    	
    	String path = browseFile(ResBase.L_EXPORT_KEYS, true);
    	System.out.println("KEY output " + path);
    	
    	String privkey = m_CUser.getCPerson().getPrivateKey();
    	String pubkey = m_CUser.getCPerson().getPublicKey();
    	
    	if ( privkey != null && path != null )
    	{
    		// The path is the chosen directory plus a fixed prefix, the typed username and ".txt".
    		// An empty username field yields the text "null" through string concatenation.
    		File outFile = new File(path + FileTools.getFileSeparator() + "Romexis_cloud_keychain_"+getUsernameFromField()+".txt");
    		File outPath = outFile.getParentFile();
    		// Creates missing parent directories first. The mkdirs result is not checked, so a
    		// failure surfaces as an exception from FileOutputStream and is caught below.
    		if ( !outPath.exists() || !outPath.isDirectory() )
    		{
    			outPath.mkdirs();
    		}
    		
    		try
			{
    			OutputStream outStream;
			
				FileOutputStream fos = new FileOutputStream( outFile );
				// Every byte written passes through the Crypt stream, and importKeys reads the
				// file back with getCryptedFileAsByteArray. The format is the public key, one
				// colon and the private key, each encoded with getBytes in the platform default
				// charset.
				outStream = new Obfuscator.Crypt( fos );
					
				outStream.write( pubkey.getBytes());
				outStream.write( ":".getBytes() );
				outStream.write( privkey.getBytes());
				
				outStream.flush();				
				outStream.close();
				
				JOptionPane.showMessageDialog( null,
						ResBase.L_KEY_EXPORTED_TO+":\n" + 
						outFile.getAbsolutePath(), ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE );
			}
			catch ( Exception e1 )
			{
				// Any exception while writing ends in the error dialog and a false result. The
				// success dialog is shown only after close returns.
				JOptionPane.showMessageDialog( null,
    					ResBase.E_KEY_EXPORT_FAILED, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );

				e1.printStackTrace();
				retval = false;
			}
    	}
    	
    	return retval;
    }
	
	/**
	 * The decoded file must split on ":" into exactly two parts, the public key and then the
	 * private key. Example: "AAA:BBB" imports, while "AAA", "A:B:C" and "AAA:" are all rejected,
	 * since split drops the trailing empty part.
	 */
	private void importKeys()
    {
    	String path = browseFile(ResBase.L_IMPORT_KEYS, false);
    	if ( path == null )
    		return;
    	
    	try
		{
    		byte data[] = Obfuscator.getCryptedFileAsByteArray(path);
    		String keys = new String( data );
    		String keyArray[] = keys.split( ":" );
    		if ( keyArray.length == 2)
    		{
    			// The imported pair goes only into the working pair and the cloud services facade.
    			// The person and the database change later, through saveOrUpdateChangedCloudValues
    			// or validateCloudValues, and the export button is not re-enabled here.
    			m_PublicKey = keyArray[0];
    			m_PrivateKey = keyArray[1];
    			
    			// Set the keys so they can be sent to the cloud
    			m_CloudServices.setKeys( m_PublicKey, m_PrivateKey );
    			
    			JOptionPane.showMessageDialog( null, "Cloud keys imported.", ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE );
    		}
    		else
    		{
    			JOptionPane.showMessageDialog( null, ResBase.L_INVALID_KEY+".", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
    		}
		}
		catch ( Exception e1 )
		{
			JOptionPane.showMessageDialog( null, ResBase.L_KEY_IMPORT_FAILED+".", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
			e1.printStackTrace();
		}

    }
	
	/**
	 * Proceeds only when generateNewPrivateKeyBtnAction returns YES_OPTION, which is the generate
	 * choice confirmed a second time. The cloud calls then run on a new thread.
	 */
	private void generateNewKeys()
	{
		// Generate keys and update the public key to cloud
		if ( generateNewPrivateKeyBtnAction( true ) == JOptionPane.YES_OPTION )
		{
			// Run the cloud calls in a background thread so the event thread is not blocked
			Thread t1 = new Thread( new Runnable()
			{
				public void run()
				{
					boolean success = false;
        	        // The worker authenticates with the typed credentials and the person's current
        	        // keys. On status 200 it generates a pair, uploads the public key, copies the
        	        // pair into the person and the services, and saves the user. Any other outcome
        	        // goes to cloudAuthentFailed.
        	        CPerson person = m_CUser.getCPerson();
        	        String uname = getUsernameFromField();
        	        String pw = getPasswordFromField();
        	        
        	        // Authenticate
        	        ICloudServices cs = m_CloudServices.getAuthenticatedCloudServices( uname, pw, person.getPrivateKey(), person.getPublicKey() );  
        	        CloudResponseCarrier response = null;
        	        try
                    {
        	        	response = cs.getAuthenticationResponse();
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace( System.out );
                    }
                    
        	        // Zero stands for no response: an exception or a null response ends in the
        	        // failure branch, where cloudAuthentFailed does nothing for a null response.
        	        int status = 0;
        	        if ( response != null )
        	        	status = response.getHttpStatusCode();
        	        
        	        if ( status == 200 )
        	        {
        	        	// The old key is captured before generateCloudKeys overwrites m_PublicKey,
        	        	// so that the comparison below can detect the change. If the upload fails,
        	        	// the working pair still holds the new keys while the person keeps the old
        	        	// ones.
        	        	String oldPublicKey = m_PublicKey;
        	        	String publicKey = generateCloudKeys( null ); // Sets new keys to m_PublicKey and m_PrivateKey
        	        	String privateKey = m_PrivateKey;
        	        	
        	        	boolean ok = true;
        	        	if ( ok )
                        {
                            status = 0;
                            try
                            {
                            	status = cs.setUsersPublicKey( publicKey, uname );
                            }
                            catch ( Exception e )
                            {
                                e.printStackTrace( System.out );
                            }
                            if ( status != 200 )
                            {
                                JOptionPane.showMessageDialog( null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_CLOUD+".\n" + ResBase.L_CONNECTION_FAILED+".", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE );
                                success = false;
                            }
                            else
                            {
                            	m_PublicKey = publicKey;
                            	success = true;
                            }
                                
                            
                            if ( success )
                            {
                            	// The person, and then the services, receive the new pair only
                            	// when it differs from the previous public key. The two case
                            	// updates run after the keys are set.
                            	if ( m_PublicKey != null && !m_PublicKey.equals(oldPublicKey) )
                            	{
                            		// Update new keys in memory
                            		m_CUser.getCPerson().setPublicKey( m_PublicKey );
                    		        m_CUser.getCPerson().setPrivateKey( privateKey );
                            		
                    		        // Update new keys in drivers
                            		try
                            		{
                                		cs.setPrivKey( privateKey );
                                		cs.setPubKey( m_PublicKey );
                                		cs.updateReceivingCases();
                                		cs.updateSentCases();
                            		}
                            		catch ( Exception e )
                            		{
										e.printStackTrace( System.out );
									}
                            	}
                            	
                                // Update the user to the database
                                User u = new User();
                                u.setUsername( m_CUser.getUser().getUsername() );
                                User dbUser = null;
                                try
                                {
                                    dbUser = m_ResourceProxy.getUser( u );
                                    CUser cDbUser = m_ResourceProxy.getCUser( dbUser );
                                    m_ResourceProxy.updateUser( cDbUser, m_CUser );
                                }
                                catch ( Exception e )
                                {
                                    JOptionPane.showMessageDialog( null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB+".\n"+ ResBase.L_CONNECTION_FAILED+".", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
                                }
                            }
                        }
        	        }
        	        else
        	        {
        	        	cloudAuthentFailed( response );
        	        }
				}
			});

        	// The thread is started and not joined, so this method returns before any cloud call
        	// finishes, and callers cannot read the new keys right away.
        	t1.start();
        	
		}
	}
	
	/**
     * Validate the content in online account fields in the panel.
     * 
     * Store CPerson fields (encrypt pw)
     * 
     * @param currentUser
     *            User whose person receives the cloud values
     * @return True if the values are stored to the person, false in case that something went wrong.
     */
    public boolean validateCloudValues( CUser currentUser )
    {
    	// Decides what cloud values to store on currentUser's person, returning true when the
    	// caller may save. The snapshot below of m_CUser's values is what every keep-previous
    	// branch restores. Typed credentials are checked against the cloud with the working pair,
    	// and the local and cloud public keys are then reconciled.
    	String uname = getUsernameFromField();
    	String pw = getPasswordFromField();
    	
    	String currentUsername = null; // current username in db/copied user 
    	String currentPw = null; // current pw in db/copied user
    	String oldKey = null;// current public key in db/copied user
    	String privateKey = null;// current private key in db/copied user
    	
    	if(m_CUser != null)
    	{
            CPerson currentPerson = m_CUser.getCPerson(); 
        	currentUsername = currentPerson.getCloudUserName(); 
        	currentPw = currentPerson.getCloudPassword(); 
        	oldKey = currentPerson.getPublicKey();
        	privateKey= currentPerson.getPrivateKey();
    	}
    	
    	// All writes go to this person. currentUser may be m_CUser itself or a copy of it, and
    	// generateCloudKeys also writes the new pair onto it.
    	CPerson storedPerson= currentUser.getCPerson();
    	
    	// The result stays false, and storedPerson stays untouched, when the password is missing,
    	// on a 401, when the import prompt is answered yes, when the conflict dialog picks import
    	// or is closed, and when changed credentials cannot be validated and are not accepted.
    	boolean ok = false; 
    	
    	// No need to validate if nothing is written
    	if ( uname == null || uname.isEmpty() )
        {
    		// Both fields empty clears the stored username and password to null and leaves the
    		// keys alone. An empty username with a typed password restores all four previous
    		// values and ignores the password.
    		if ( pw == null || pw.isEmpty() )
        	{
    			// Just create an empty reference to db
    			storedPerson.setCloudUserName( uname );
    	        storedPerson.setCloudPassword( pw );
    	        ok = true;
        	}
    		else
    		{
    			storedPerson.setCloudUserName( currentUsername );
    			storedPerson.setCloudPassword( currentPw );
    			storedPerson.setPublicKey( oldKey );
    			storedPerson.setPrivateKey( privateKey );
    			ok = true;
    		}
        }
    	else if ( pw == null )
    	{
    		// A username without a password shows an error and returns false without any cloud
    		// call.
    		JOptionPane.showMessageDialog( null, ResBase.L_PW_FOR_CLOUD_IS_MISSING + ".",
                                           ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
    	}
    	else
    	{
    		// Authenticate new username and password
    		ICloudServices facade = null;
    		// Authenticates with the typed credentials and the working pair, not with the keys
    		// stored on the person.
    		if ( uname != null && !uname.isEmpty() && pw != null && !pw.isEmpty() )
    			facade = m_CloudServices.getAuthenticatedCloudServices( uname, pw, m_PrivateKey, m_PublicKey );

    		CloudResponseCarrier response = null;
    		try
            {
    			if ( facade != null )
    				response = facade.getAuthenticationResponse();
            }
            catch ( Exception e )
            {
                e.printStackTrace( System.out );
            }
            

            
    		// Zero stands for no response or an exception. That case falls through to the final
    		// else branch, which skips the 401 message and compares the typed values against the
    		// stored ones offline.
    		int status = 0;
    		if ( response != null )
    			status = response.getHttpStatusCode();
    		
    		// Check if username and password is ok
    		if ( facade != null && status == 200 )
        	{
        		int serverStatus = 0;
        		String pub = null;
        		// If encryption yields null, the previous values are restored and true is returned
        		// at once. Like the key-fetch failure below, this early return skips the
        		// re-authentication step at the end.
        		String pw_crypted = CloudTools.encryptCloudUserPassword( pw );
        		if ( pw_crypted == null )
        		{
        			storedPerson.setCloudUserName( currentUsername );
        			storedPerson.setCloudPassword( currentPw );
        			storedPerson.setPublicKey( oldKey );
        			storedPerson.setPrivateKey( privateKey );
        			return true;
        		}
        		else
        		{
            		// Fetch the current set public key for the username from the cloud
	        		String cPubKey = null;
	        		try
					{
	        			cPubKey = facade.getUsersPublicKey( uname );
					}
					catch ( Exception e )
					{
						RxLogWriter.writeLogMsg( "Failed to fetch current public key: " + e.getMessage() );
						storedPerson.setCloudUserName( currentUsername );
	        			storedPerson.setCloudPassword( currentPw );
	        			storedPerson.setPublicKey( oldKey );
	        			storedPerson.setPrivateKey( privateKey );
	        			return true;
					}
	        		
	        		// An empty key string from the cloud counts as no key, so "" is treated like
	        		// null in the four-way comparison below.
	        		if ( cPubKey != null && cPubKey.isEmpty() )
	        			cPubKey = null;
	        		
	        		// Check the local public key with the one in cloud
	        		if ( m_PublicKey == null )
	        		{
	        			if ( cPubKey == null )
	        			{
	        				// No keys on the cloud for this account, generate new ones and upload the public key
	        				pub = generateCloudKeys( currentUser );
        						
                            storedPerson.setPublicKey( pub );
                            storedPerson.setPrivateKey( m_PrivateKey );
                            storedPerson.setCloudUserName(uname);
                            storedPerson.setCloudPassword(pw_crypted);
                            
                            try
	                        {
	                            facade.setUsersPublicKey( pub, uname );
	                        }
	                        catch ( Exception e )
	                        {
	                            e.printStackTrace( System.out );
	                        }
                                
	        				ok = true;
	        			}
	        			else
	        			{
	        				String msg = ResBase.L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER+".\n" + 
	        							 ResBase.L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT;
	        				int ret = JOptionPane.showConfirmDialog( null, msg, ResBase.L_TALTALOR_ONLINE, 
	        														 JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE );
	        				// Only "no" keeps the previous values and returns true. "Yes", or
	        				// closing the dialog, stores nothing and returns false, so the caller
	        				// does not save and the user can import the matching keys.
	        				if ( ret == JOptionPane.NO_OPTION )
	        				{
	        					// Keep the previous values
	        					storedPerson.setCloudUserName( currentUsername );
	                    		storedPerson.setCloudPassword( currentPw );
	                    		storedPerson.setPublicKey( oldKey );
	                    		storedPerson.setPrivateKey( privateKey );
	        					ok = true;
	        				}
	        			}
	        		}
	        		else
	        		{
	        			if ( cPubKey == null )
	        			{
	        				// The cloud has no key for this account, so the existing working pair
	        				// is stored and its public key uploaded. The upload status is not
	        				// checked.
	        				pub = m_PublicKey;
        						
                            storedPerson.setPublicKey( pub );
                            storedPerson.setPrivateKey( m_PrivateKey );
                            storedPerson.setCloudUserName(uname);
                            storedPerson.setCloudPassword(pw_crypted);
                            
                            try
	                        {
	                            facade.setUsersPublicKey( pub, uname );
	                        }
	                        catch ( Exception e )
	                        {
	                            e.printStackTrace( System.out );
	                        }
	        				
	        				ok = true;
	        			}
	        			else if ( !m_PublicKey.equals( cPubKey ) )
	        			{
	        				// 1 means generate, already confirmed a second time inside
	        				// openKeyConflictOptions, and 2 means ignore. 0 (import) and -1
	        				// (dialog closed) leave ok false and storedPerson unchanged.
	        				int choosen = openKeyConflictOptions( true );
	        				if ( choosen == 1 ) // generate new
	        				{
		        				pub = generateCloudKeys( currentUser );
		        				
		        				try
		        				{
		        					serverStatus = facade.setUsersPublicKey( pub, uname );
		        				}
		        				catch ( Exception e )
		        				{
		        					e.printStackTrace( System.out );
		        				}

		    				    // Only a 200 on the upload commits the new pair and credentials.
		    				    // Otherwise the previous values are restored on storedPerson,
		    				    // although the working pair keeps the newly generated keys.
		    				    if ( serverStatus == 200 )
		    				    {
		    				        storedPerson.setPublicKey( pub );
		    				        storedPerson.setPrivateKey( m_PrivateKey );
		    			            storedPerson.setCloudUserName(uname);
		    			            storedPerson.setCloudPassword(pw_crypted);
		    			            ok = true;
		    				    }
		    				    else 
		    				    {
		    				        storedPerson.setCloudUserName( currentUsername );
		    				        storedPerson.setCloudPassword( currentPw );
		    			            storedPerson.setPublicKey( oldKey );
		    			            storedPerson.setPrivateKey( privateKey );
		    				    }
	        				}
	        				else if ( choosen == 2 ) // ignore
	        				{
	        					ok = true;
	        					
	        					storedPerson.setCloudUserName( currentUsername );
	        					storedPerson.setCloudPassword( currentPw );
	                            storedPerson.setPublicKey( oldKey );
	                            storedPerson.setPrivateKey( privateKey );
	        				}
	        			}
	        			else
	        			{
	        				// Local and cloud keys are equal, so the validated credentials are
	        				// stored together with the working pair.
	        				storedPerson.setCloudUserName(uname);
                            storedPerson.setCloudPassword(pw_crypted);
                            storedPerson.setPublicKey( m_PublicKey );
	                        storedPerson.setPrivateKey( m_PrivateKey );
	                            
	        				ok = true;
	        			}
	        		}
        		}
        	}
    		else if ( status == 401 )
			{
				// The server rejected the typed credentials, so an error message is shown and the
				// result stays false.
				JOptionPane.showMessageDialog( null, ResBase.L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT+".",
                        ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
			}
    		else
    		{
                // Any other status, including 0 for no response, is reported, and the decision is
                // then made offline. Example: stored "anna" with the same password, typed again
                // while the server returns 503, keeps the old values and returns true.
                cloudAuthentFailed( response );
                
                String pw_crypted = CloudTools.encryptCloudUserPassword( pw );
                
                if ( pw_crypted == null )
        		{

                    storedPerson.setCloudUserName( currentUsername );
        			storedPerson.setCloudPassword( currentPw );
        			storedPerson.setPublicKey( oldKey );
        			storedPerson.setPrivateKey( privateKey );

        			ok = true;
        		}
                else if ( pw_crypted.equals(currentPw) && uname.equals(currentUsername) )
    			{
                    ok = true;
                    
                    
                    storedPerson.setCloudUserName( currentUsername );
        			storedPerson.setCloudPassword( currentPw );
        			storedPerson.setPublicKey( oldKey );
        			storedPerson.setPrivateKey( privateKey );
    			}
    			// Either password or username differs, store the information and keys
    			else
    			{
    				// Copied user is empty and connects to cloud for the first time. This will fail
    				// and input changes cannot be validated.
    				if ( currentUsername == null )
            		{
	    				// Saving anyway stores the unvalidated credentials and the working pair.
	    				// If the person already had a cloud username, changed credentials are not
	    				// stored and the result stays false.
	    				int retCode = JOptionPane.showConfirmDialog( null, 
	                                                                 ResBase.L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS+".\n"
	                                                                         + ResBase.L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY, 
	                                                                 ResBase.L_TALTALOR_ONLINE, 
	                                                                 JOptionPane.YES_NO_OPTION, 
	                                                                 JOptionPane.WARNING_MESSAGE );
	    				
	    				if ( retCode == JOptionPane.YES_OPTION )
	    				{
	    					ok = true;
	    					storedPerson.setPublicKey( m_PublicKey );
	    					storedPerson.setPrivateKey( m_PrivateKey );
	                        storedPerson.setCloudUserName(uname);
	                        storedPerson.setCloudPassword(pw_crypted);
	    				}
            		}
    			}
    		}
        }
    	
    	// The current user was edited: re-authenticate the cloud services with the stored credentials
    	if ( ok && uname != null && storedPerson.getPersonID() > 0 && currentUser.getPersonID() == m_CUser.getPersonID() )
    	{
    		// setUserValues refreshes the fields and the working pair from the saved person. The
    		// services are then re-authenticated with the decrypted stored password and the saved
    		// keys. This step needs m_CUser to be set whenever ok is true and a username is typed.
    		if ( storedPerson.getCloudUserName() != null && !storedPerson.getCloudUserName().isEmpty() )
    		{
    			System.out.println("Updated current user, changing CS instance by cloud user...");
    			setUserValues( storedPerson );
    			String cpw = CloudTools.decryptCloudUserPassword( storedPerson.getCloudPassword() );
    			m_CloudServices.setAuthenticated( storedPerson.getCloudUserName(), 
    											  cpw, 
    											  storedPerson.getPrivateKey(), 
    											  storedPerson.getPublicKey() );
    		}
    	}
    	
    	return ok;
    }
    
    private int openKeyConflictOptions(boolean confirm)
    {
        // Returns the index of the chosen option: 0 import, 1 generate, 2 ignore, or -1 when the
        // dialog is closed. Ignore is preselected.
        Object[] options = { ResBase.L_IMPORT_NEW_KEY, ResBase.L_GENERATE_NEW_KEYS,
                             ResBase.L_IGNORE };
        String msg = ResBase.L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY+".\n\n" + 
                     ResBase.L_DO_YOU_WANT_TO_IMPORT_NEW_KEY+"\n" + 
                     ResBase.L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST+"\n" +
                     ResBase.L_IGNORE_FOR_NOW+"\n";
        int ret = JOptionPane.showOptionDialog( null,
                                                msg,
                                                ResBase.L_TALTALOR_ONLINE,
                                                JOptionPane.YES_NO_CANCEL_OPTION,
                                                JOptionPane.WARNING_MESSAGE,
                                                null, options, options[2] );
        
        // Generate needs a second confirmation when confirm is true. "Yes" keeps 1, "no" reopens
        // this dialog recursively, and closing the confirmation also keeps 1. Every caller here
        // passes true.
        if( ret == JOptionPane.NO_OPTION && confirm )
        {
            String msg2 = ResBase.L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED;
            int val = JOptionPane.showConfirmDialog(null, msg2, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if(val == JOptionPane.YES_OPTION)
                ret = JOptionPane.NO_OPTION;
            else if(val == JOptionPane.NO_OPTION)
                ret= openKeyConflictOptions( true );
        }
        
        return ret;
    }
    
    private int generateNewPrivateKeyBtnAction(boolean confirm)
    {
        // Returns 0 for generate or 1 for cancel, with cancel preselected, or -1 when the dialog
        // is closed.
        Object[] options = { ResBase.L_GENERATE_NEW_KEYS, ResBase.L_CANCEL };
        int ret = JOptionPane
                .showOptionDialog( null,
                                   ResBase.L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD+".\n" + 
                                   ResBase.L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST+"\n" +
                                   ResBase.L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT+".\n",
                                                         ResBase.L_TALTALOR_ONLINE,
                                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                                         JOptionPane.WARNING_MESSAGE,
                                                         null, options, options[1] );

        // Generate needs a second confirmation when confirm is true. "Yes" or closing it keeps 0,
        // while "no" re-asks from the start through recursion.
        if( ret == JOptionPane.YES_OPTION && confirm )
        {
            String msg = ResBase.L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED;
            int val = JOptionPane.showConfirmDialog(null, msg, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if(val == JOptionPane.YES_OPTION)
                ret = JOptionPane.YES_OPTION;
            else if(val == JOptionPane.NO_OPTION)
                ret= generateNewPrivateKeyBtnAction( true );
        }
        
        return ret;
    }
    
    
    /**
     * Validate cloud connection with username and password in gui.
     * 
     * Validate public and private keys in db with keys in cloud
     */
    public int connectCloud( boolean interactive )
    {
    	// Returns NOT_CONNECTED without a user. With a user, it authenticates with the typed
    	// credentials and the person's stored keys, then returns checkCloudKeys' result on 200,
    	// LOGIN_FAILED on 401 or on a missing field, and NOT_CONNECTED otherwise.
    	int status = 0;
    	int retval = NOT_CONNECTED;
    	if ( m_CUser != null )
        {
    		CPerson person = m_CUser.getCPerson();
    		String uname=getUsernameFromField();
    		String pw=getPasswordFromField();
    		
            if( uname == null || pw== null )
            {
            	retval = LOGIN_FAILED;
                if ( interactive )
                {
                	// A missing username or password reuses the wrong-credentials message for 401,
                	// without contacting the server.
                	cloudAuthentFailed( 401 );
                }
                else
                	RxLogWriter.writeLogMsg( "Cloud connecting error. Missing username or pw" );
            }
            else
            {
            	// Check if the authentication info given is ok
            	CloudResponseCarrier response = m_CloudServices.setAuthenticated( uname, 
            											  					pw, 
            				                    								person.getPrivateKey(), 
            				                    								person.getPublicKey() );
                if ( response != null )
                	status = response.getHttpStatusCode();

                if ( status == 200 )
                {
                	retval = checkCloudKeys( interactive );
                }
                else
                {
                	if ( status == 401 )
                		retval = LOGIN_FAILED;
                	
                	// In interactive mode a null response produces no message, because
                	// cloudAuthentFailed does nothing for null.
                	if ( interactive )
                		cloudAuthentFailed( response );
                	else if ( response != null )
                		RxLogWriter.writeLogMsg( "Cloud connecting error. Error " + response.getHttpStatusMessage() + " (" + response.getHttpStatusCode() + ")" );
                	else
                		RxLogWriter.writeLogMsg( "Cloud connecting error. No response" );
                }
            }
            
            // Reset the fields to the values of the current user
            setUserValues();
        }
    	
    	return retval;
    }
    
    /**
     * Check if present public-private key pair is the one that matches the public key in cloud.
     * 
     */
    public int checkCloudKeys( boolean interactive )
    {
    	if ( m_CUser == null )
    		return NOT_CONNECTED;
    	
    	// Starts at KEYS_DONT_MATCH. In non-interactive mode nothing is uploaded or asked, so the
    	// result is KEYS_MATCH only when the local key equals both the cloud key and the stored
    	// key, NOT_CONNECTED when the fetch fails, and KEYS_DONT_MATCH in every other case.
    	int retval = KEYS_DONT_MATCH;
    	
    	CPerson person = m_CUser.getCPerson();
        String uname = getUsernameFromField();
        String pw = getPasswordFromField();
        
        // Fetch the public key from current person
        String dbPublicKey = person.getPublicKey();
        
        // Get the current public key set to cloud
        String rdata = null;
        // A null result means no key in the cloud. Unlike validateCloudValues, an empty string is
        // not mapped to null here, so "" is compared against the local key.
        try
        {
        	// A failed fetch ends the check as not connected, so no local key is uploaded.
        	rdata = m_CloudServices.getUsersPublicKey( uname );
        }
        catch ( Exception e )
        {
        	e.printStackTrace( System.out );
        	return NOT_CONNECTED;
        }
        
        String publicKeyFromCloud = null;
        if ( rdata != null )
        	publicKeyFromCloud = rdata;
        
        boolean saveKeyToCloud = false;
        
        // No local keys
        if ( m_PublicKey == null )
        {
        	// With no local key, only interactive mode acts. If the cloud has no key either, a
        	// pair is generated for upload below; otherwise the user is asked.
        	if ( interactive )
        	{
        		if ( publicKeyFromCloud == null )
        		{
        			// No keys exists in the cloud for the given username. We will generate the keys
        			// and save them to the cloud
        			m_PublicKey = generateCloudKeys( null ); // m_PrivateKey is also set on this
        			saveKeyToCloud = true;
        		}
        		else
        		{
        			// A key is already set in cloud for this account
        			String msg = ResBase.L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER+".\n" + 
        						 ResBase.L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT;
        			int ret = JOptionPane.showConfirmDialog( null,
                                                             msg,
                                                             ResBase.L_TALTALOR_ONLINE,
                                                             JOptionPane.YES_NO_OPTION,
                                                             JOptionPane.ERROR_MESSAGE );

        			// "No" returns CANCEL, while "yes" or closing the dialog returns
        			// KEYS_DONT_MATCH without importing anything.
        			if ( ret == JOptionPane.NO_OPTION )
        				retval = CANCEL;
        			else if( ret == JOptionPane.YES_OPTION )
        				retval = KEYS_DONT_MATCH;
        		}
        	}
        	
        }
        // Local keys exist, compare them with the cloud and db
        else  
        {
        	if ( publicKeyFromCloud == null )
        	{
        		// Overwrite public key from cloud with local key
        		saveKeyToCloud = true;
        	}
        	else if ( !m_PublicKey.equals( publicKeyFromCloud ) )
        	{
        		// Key set in cloud differs from the local one. Let the user decide to import keys,
        		// generate new keys or ignore
        		if ( interactive )
        		{
        	        int choosen = openKeyConflictOptions( true );
                
        	        // For import, importKeys opens the chooser and replaces the working pair. Only
        	        // an imported public key equal to the cloud key is saved to the person and
        	        // database and returns KEYS_MATCH. A cancel or a different key leaves
        	        // KEYS_DONT_MATCH.
        	        if ( choosen == 0 )
        			{
        				// Import case button.
        				importKeys();
        				
        				if ( publicKeyFromCloud.equals( m_PublicKey ) )
        				{
        					saveOrUpdateChangedCloudValues();
        					
        					retval = KEYS_MATCH;
        				}
        			}
        			// Generate new keys
        			else if ( choosen == 1 )
        			{
        				// Generate replaces the working pair, and the upload below stores it.
        				// openKeyConflictOptions has already asked for confirmation.
        				m_PublicKey = generateCloudKeys( null );
        				saveKeyToCloud = true;
        			}
        			else if ( choosen == 2 )
        			{
        				// Ignored
        	            retval = CANCEL;
        			}
        		}
        	}

        	// The currently present values match with the values in db, continue without any save-op
        	else if ( dbPublicKey != null && dbPublicKey.equals( m_PublicKey ) )
        	{
        		saveKeyToCloud = false;
        		retval = KEYS_MATCH;
        	}
        	// Local keys match the cloud but differ from db, save the current set keys.
        	else
        	{
        	    // The local key equals the cloud key but not the stored one. Setting this flag
        	    // re-uploads the same key and saves it to the person and database.
        	    saveKeyToCloud = true;
        	}
        	
        }

        // Write the keys to cloud and store keys also to db
        if( saveKeyToCloud && interactive )
        {
        	int status = 0;
            try
            {
            	// Only a 200 on the upload saves the values and returns KEYS_MATCH. That result
            	// holds even when the database step inside saveOrUpdateChangedCloudValues fails,
            	// because its return value is ignored.
            	status = m_CloudServices.setUsersPublicKey( m_PublicKey, uname );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            if ( status != 200 )
            {
                JOptionPane.showMessageDialog( null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_CLOUD+".\n" + ResBase.L_CONNECTION_FAILED+".", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE );
                retval = KEYS_DONT_MATCH;
            }
            else
            {
            	saveOrUpdateChangedCloudValues();
            	retval = KEYS_MATCH;
            }
        }
        
        return retval;
    }
    
    /**
     * Store or update the values in form to person in CUser and to db.
     */
    public int saveOrUpdateChangedCloudValues()
    {
    	// Returns CONNECTED only after a successful database update. It returns NOT_CONNECTED when
    	// there is no user, when nothing changed, or when the update fails, so the return value
    	// alone cannot tell "no change" from failure.
    	int retval = NOT_CONNECTED;
    	
    	String uname = getUsernameFromField();
    	String pw = getPasswordFromField();
    	String pubkey = m_PublicKey;
    	String privkey = m_PrivateKey;
    	
    	if ( m_CUser != null )
    	{
    		CPerson person = m_CUser.getCPerson();
    		String currentUsername = person.getCloudUserName();
    		String currentPW = person.getCloudPassword();
    		String currentPublicKey = person.getPublicKey();
    		
    		// Encrypted once up front, and used only if the password branch below applies.
    		String pw_crypted = CloudTools.encryptCloudUserPassword( pw );
    		
    		// Check that current values differ from the ones in db. If not, no need to connect to db
    		boolean personChanged = false;
    		// Each typed, non-null value that differs from the stored one updates the person. An
    		// empty field becomes null and never clears a stored value.
    		if ( uname != null && !uname.equals(currentUsername) )
    		{
    			m_CUser.getCPerson().setCloudUserName( uname );
    			personChanged = true;
    		}
    		if ( pw != null && !pw.equals(currentPW) )
    		{
    			m_CUser.getCPerson().setCloudPassword( pw_crypted );
    			personChanged = true;
    		}
    		// The private key follows the public key and is written whenever the public key
    		// changes, even if the working private key is null.
    		if ( pubkey != null && !pubkey.equals(currentPublicKey) )
    		{
    			m_CUser.getCPerson().setPublicKey( pubkey );
    			m_CUser.getCPerson().setPrivateKey( privkey );
    			personChanged = true;
    		}
    		
    		if ( personChanged )
    		{
    			// Same sequence as in generateNewKeys: look up the stored user by username,
    			// convert it, then call updateUser with the stored and edited users.
    			User u = new User();
                u.setUsername( m_CUser.getUser().getUsername() );

                User dbUser = null;

                try
                {
                    dbUser = m_ResourceProxy.getUser( u );
                    CUser cDbUser = m_ResourceProxy.getCUser( dbUser );
                    m_ResourceProxy.updateUser( cDbUser, m_CUser );
                    retval = CONNECTED;
                }
                catch ( Exception e )
                {
                    JOptionPane.showMessageDialog( null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB+".\n" + ResBase.L_CONNECTION_FAILED+".", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
                    retval = NOT_CONNECTED;
                }
    		}
    	}
    	
    	return retval;
    }
    
    /**
     * Show and log a failed cloud response.
     * 
     * @param response
     */
    public static void cloudAuthentFailed( CloudResponseCarrier response )
    {
        // A null response shows and logs nothing. This overload does not map status codes to
        // messages the way the int overload does.
        if( response != null )
        {
        	int status = response.getHttpStatusCode();

            JOptionPane.showMessageDialog( null, 
								           "<html>" + 
								           response.getHttpStatusMessage()+
								           " (" + status + ")" +
								           "</html>", 
								           ResBase.L_TALTALOR_ONLINE,
								           JOptionPane.ERROR_MESSAGE );
            
            RxLogWriter.writeLogMsg( "Cloud error. Error code " + response.getHttpStatusMessage() + " (" + status + ")" );

        }
    }
    
    /**
     * Maps a status code to a message and logs it: 307 maintenance, 401 wrong credentials, 403
     * denied with a server and port hint, 500 server failure, 503 unreachable server, and any
     * other code a generic failure with that code. connectCloud passes 401 for an empty field.
     */
    public static void cloudAuthentFailed( int errorCode )
    {
        if( errorCode == 307 )
        {
            JOptionPane.showMessageDialog( null, 
                                            ResBase.L_SERVER_UNDER_MAINTENANCE+". " + ResBase.L_CHECK_TALTALOR_ONLINE+".", 
                                            ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
            String err = "Cloud: Login failed. Error code " + errorCode;
            RxLogWriter.writeLogMsg( err );
        }
        else if( errorCode == 401 )
        {
            JOptionPane.showMessageDialog( null, RxText.E_LOGIN_FAILED + ". " + ResBase.L_WRONG_CREDENTIALS, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
            String err = "Cloud: Login failed. Error code " + errorCode;
            RxLogWriter.writeLogMsg( err );
        }
        else if ( errorCode == 403 )
        {
            JOptionPane.showMessageDialog( null,
                "<html>" + RxText.E_LOGIN_FAILED + ". " + ResBase.L_SERVER_DENIED + " ("+ errorCode + ")." +"<br />" + ResBase.L_CHECK_SERVER_AND_PORT +"." +
                "</html>", ResBase.L_TALTALOR_ONLINE,
                JOptionPane.ERROR_MESSAGE );
            String err = "Cloud: Login failed. Error code " + errorCode;
            RxLogWriter.writeLogMsg( err );
        }
        else if ( errorCode == 500 )
        {
            JOptionPane.showMessageDialog( null, ResBase.E_SERVER_UNABLE_TO_PROCESS + " ("
                    + Integer.toString( errorCode )  + ")" + ". " + ResBase.L_TRY_AGAIN_LATER, ResBase.L_TALTALOR_ONLINE,
                    JOptionPane.ERROR_MESSAGE );
            String err = "Cloud: Login failed. Internal server error " + errorCode;
            RxLogWriter.writeLogMsg( err );
        }
        else if ( errorCode == 503 )
        {
            JOptionPane.showMessageDialog( null, 
                                          "<html>" + 
                                          ResBase.E_CLOUD_SERVER_NOT_REACHED+
                                          " (" + RxText.E_ERROR + " " + Integer.toString( errorCode ) + ")."
                                          + "<br />" +
                                          ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS
                                          +"</html>",
                                         ResBase.L_TALTALOR_ONLINE,
                                         JOptionPane.ERROR_MESSAGE );
            String err = "Cloud: Login failed. Service unavailable " + errorCode;
            RxLogWriter.writeLogMsg( err );
        }
        else
        {
            JOptionPane.showMessageDialog( null, 
            		RxText.E_LOGIN_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString( errorCode ) + ")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE );
            String err = "Cloud: Login failed. Error code " + errorCode;
            RxLogWriter.writeLogMsg( err );
        }
            
    }
    
    /**
     * Creates a fresh pair and always writes it into the working pair. It also writes it onto
     * user's person when user is non-null, and returns the public key. Callers that update the
     * person themselves pass null.
     */
    private String generateCloudKeys( CUser user )
    {
    	String pub = null;
    	KeysGenerator gen = new KeysGenerator();
        if ( gen != null )
        {
            gen.createKeys();
            pub = gen.getPublicKey();
            String priv = gen.getPrivateKey();
            if ( user != null )
            {
	            user.getCPerson().setPublicKey( pub );
	            user.getCPerson().setPrivateKey( priv );
            }
            
            m_PublicKey = pub;
            m_PrivateKey = priv;
        }
        
        return pub;
    }

    /**
     * Opens an address in the system browser through java.awt.Desktop. The link button creates one
     * for each click.
     */
    public class DesktopWrapper
    {

        public DesktopWrapper() throws Error
        {
            super();
        }

        public void browse( String address )
        {

            // Failures are logged here and thrown on, so the caller shows its fallback message.
            try
            {
                // The URL constructor rejects malformed addresses, and Desktop.getDesktop throws
                // where no desktop is supported. All such exceptions land in the catch below.
                URL url = new URL( address );
                Desktop.getDesktop().browse( url.toURI() );
            }
            catch ( Exception exc )
            {
                RxLogWriter.writeLogMsg( "DesktopWrapper:browse() - Failed to open browser: " + exc.getMessage() );
                throw new IllegalStateException( exc );
            }
        }
    }
}
