/*
 * Builds a Swing panel where a user enters an account name and two API keys for a remote service,
 * opens the service's app-registration page in the default browser, and runs two test GET calls
 * against it. The constructor reads the host and proxy from RxSettings and then builds the panel,
 * so every field exists before setUser copies a person's keys and account (attribute 153) into
 * them. saveOrUpdateChangedCloudValues writes back only what differs and stores the user through
 * the resource proxy. Each test call sends a request through DDXDentalTools, which writes the XML
 * reply to a file in the working directory; the method parses the file with Simple XML, deletes it
 * and shows the result in dialogs.
 */
package belsatec.ddx;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.admin.ResAdmin;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import ralradex.tools.DDXDentalTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * Holds the connection settings read at construction and the Swing fields the user edits; the
 * button actions and the public methods read those fields on demand.
 */
public class DDXConnector {

    /**
     * Taken from the application once; only the save path uses it, to look up the stored user and
     * update it.
     */
    private IResourceProxy m_ResourceProxy;
    private IRxApplication m_App;

    // DDX host and optional proxy settings
    String m_DDX_Site;
    /**
     * The proxy host may be null when setting 953 is absent, and the port stays 0 when setting 954
     * is missing or not a number; both go unchanged to every DDXDentalTools instance.
     */
    String m_proxy_host;
    int m_proxy_port;

    // Name key/value
    RxTextField m_AppNameField;
    /**
     * The default name shown in the disabled app-name field; the register action sends whatever
     * that field holds as the name parameter.
     */
    String m_AppName = "Taltalor Romexis";
    String m_oldAppName = "";

    // AccountName String
    RxTextField m_AccountField;
    /**
     * Starts empty; setUserValues later overwrites the account field from person attribute 153.
     */
    String m_AccountName = "";

    // PublicKey String
    RxPasswordField m_PubKeyField;
    /**
     * Any non-empty value makes the register action warn that new keys will be created;
     * registration still goes ahead.
     */
    String m_oldPubKey = "";

    // PrivateKey String
    RxPasswordField m_PrvKeyField;
    String m_oldPrvKey = "";

    /**
     * The user loaded by setUser; the save path compares the fields against this person's values
     * and writes changes into it. While it is null, saving does nothing.
     */
    private CUser       m_CUser;
    private JPanel      m_basePanel;
    /**
     * The keys as read from the person in setUserValues, before any edits in the fields.
     */
    private String m_PublicKey;
    private String m_PrivateKey;

   /**
    * The order matters: the settings are read first and createPanel runs last, so the fields do
    * not exist until construction is complete and setUser can only be called afterwards.
    */
   public DDXConnector(IRxApplication app) {

        m_App = app;
        m_ResourceProxy = m_App.getResourceProxy();

        // Site name exam:  www.ddxdental.com
        RxSettings.getGS(955, "Taltalor Romexis");
        m_DDX_Site = RxSettings.getGS(950, "www.ddxdental.com");
        m_proxy_host = RxSettings.getGS(953, null);

        // Example: a stored "8080" yields port 8080; "abc" throws, prints a message and leaves the
        // port at 0.
        String tmp = RxSettings.getGS(954, "0");
        m_proxy_port = 0;
        try {
            m_proxy_port = Integer.parseInt(tmp);
        } catch(Exception ex) {
            System.out.println("Could not parse '" + tmp + "' to int");
        }

        createPanel();
    }

    /**
     * Stacks two titled sections vertically: the registration inputs with the register button,
     * then the two test buttons.
     */
    private void createPanel(){

        m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel appNamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_AppNameField = new RxTextField(25, 0);
        // The field is disabled, so the name sent to the registration page is always the default
        // set just below.
        m_AppNameField.setEnabled(false);
        m_AppNameField.setText(m_AppName);
        appNamePanel.add(m_AppNameField);

        // Register action
        AbstractAction registerAction = new AbstractAction(ResAdmin.L_DDX_REGISTER_BUT) {
            @Override
            public void actionPerformed(ActionEvent arg0) {

                  // Practice routine
                if (m_AccountField.getText().isEmpty()) {
                    try {
                        JOptionPane.showMessageDialog(null,
                                "Please give DDX account name (email address) \n",
                                "DDX Account User Registration",
                                JOptionPane.WARNING_MESSAGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }

                // Check has user given the DDX Address
                String url = m_DDX_Site;
                if (url == null) {
                    try {
                        JOptionPane.showMessageDialog(null,
                                "Please give a name for DDX host in Romexis Config\n",
                                "DDX Account User Registration",
                                JOptionPane.WARNING_MESSAGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (url.length() < 1) {
                    try {
                        JOptionPane.showMessageDialog(null,
                                "Please give a name for DDX host in Romexis Config\n",
                                "DDX Account User Registration",
                                JOptionPane.WARNING_MESSAGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (!url.contains("https://")) {
                    url = "https://" + url;
                }

            	// Check has user declared an APP name
                String app_name = m_AppNameField.getText();
                // The name is read from the field at click time, not taken from m_AppName.
                if (app_name.length() < 1) {
                    try {
                        JOptionPane.showMessageDialog(null,
                                "Please give a name for remote app\n",
                                "DDX Account User Registration",
                                JOptionPane.WARNING_MESSAGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }

                // Check are we reregistering this application. Update keys carefully
                if (m_oldPubKey.length() > 0) {
                    try {
                        JOptionPane.showMessageDialog(null,
                                "Warning! Keys already saved. New keys will be created!\n",
                                "DDX Account User Registration",
                                JOptionPane.WARNING_MESSAGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Build web registration URL with name
                String reg_url = url + "/application_register";
                reg_url += "?name=";
                String app_name_encoded = app_name;
                try {
                    app_name_encoded = URLEncoder.encode(app_name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    System.out.println("URLEncoder exception");
                }
                reg_url += app_name_encoded;
                reg_url += "&role=PRACTICE";

                // Open registration URL in default web browser
                boolean link_found = false;
                // browse() logs a failure and then throws it on. So link_found stays false
                // whenever the browser could not be opened.
                try {
                    // DesktopWrapper is an inner class, so it is created through this connector
                    // instance. When browse throws, the next line is skipped and link_found stays
                    // false.
                    DesktopWrapper dw = new DesktopWrapper();
                    dw.browse(reg_url);
                    link_found = true;
                } catch(Throwable e) {
                    e.printStackTrace(System.out);
                }

                // The warning includes the full URL so the user can copy it into a browser.
                if (!link_found) {
                    try {
                        JOptionPane.showMessageDialog(null,
                                "Web link not found at\n" + reg_url,
                                "DDX Connection",
                                JOptionPane.WARNING_MESSAGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        appNamePanel.add(new JButton(registerAction));

        JPanel accPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_AccountField = new RxTextField(40, 0);
        m_AccountField.setText(m_AccountName);
        accPanel.add(m_AccountField);

        JPanel pubPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Both key fields take at most 64 characters. Their contents are read with getPassword
        // when the values are saved and when a test request is made.
        m_PubKeyField =  new RxPasswordField(40);
        m_PubKeyField.setEnabled(true);
        m_PubKeyField.setMaxLength(64);
        pubPanel.add(m_PubKeyField);

        JPanel prvPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_PrvKeyField =  new RxPasswordField(40);
        m_PrvKeyField.setEnabled(true);
        m_PrvKeyField.setMaxLength(64);
        prvPanel.add(m_PrvKeyField);

        JPanel [] panels = {
                appNamePanel, accPanel, pubPanel, prvPanel
        };
        // Labels and row panels are paired by position: four labels for the app name, account,
        // public key and private key rows.
        JPanel panel = PanelFactory.createInputPanel(
                new String[] {
                   ResAdmin.L_DDX_APP_NAME,
                   ResAdmin.L_DDX_ACCOUNT_NAME,
                   ResAdmin.L_DDX_PUB_KEY,
                   ResAdmin.L_DDX_PRV_KEY
                },
                panels,
                null);

        panel.setBorder(BorderFactory.createTitledBorder(ResAdmin.L_DDX_REGISTER));
        // End of Register panel

        // DDX Connection Link Test panel  Start
        JPanel infoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        AbstractAction getPracticeInfoAction = new AbstractAction("Test: Get Practice Info") {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                onDDXGetAppInfo();
            }
        };
        infoPanel.add(new JButton(getPracticeInfoAction));

        JPanel accPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        AbstractAction getAccountsInfoAction = new AbstractAction("Test: Get Accounts Info") {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                onDDXGetAccInfo();
            }
        };
        accPanel2.add(new JButton(getAccountsInfoAction));

        JPanel[] panels2 = {
            infoPanel, accPanel2
        };
        // The labels here are only dotted placeholders in front of the two test buttons.
        JPanel panel2 = PanelFactory.createInputPanel(
            new String[] {
                 "..........", ".........."
            },
            panels2, null);

        panel2.setBorder(BorderFactory.createTitledBorder("Test of DDX Link"));

        // Add panels to base panel
        m_basePanel.add(panel);
        m_basePanel.add(panel2);

    }

    /**
     * Returns the DDX connection panel
     *
     * @return the panel
     */
    public JPanel getPanel() {
        return m_basePanel;
    }

    /**
     * A null user is stored but leaves the fields as they are, and a later save then does nothing.
     */
    public void setUser(CUser cuser){
        m_CUser = cuser;
        if( m_CUser != null ){
            setUserValues(m_CUser.getCPerson());
        }
    }

    /**
     * Loads both keys and the account into the fields. The account comes from attribute 153, the
     * same attribute the save path writes.
     */
    private void setUserValues(CPerson cperson){
        m_PublicKey = cperson.getDDXPublicKey();
        m_PrivateKey = cperson.getDDXPrivateKey();
        m_PubKeyField.setText(m_PublicKey);
        m_PrvKeyField.setText(m_PrivateKey);
        m_AccountField.setText(cperson.getAttribString(153));
    }

    /**
     * Copies the three field values into the given user's person without checking their content.
     * It returns false, and changes nothing, only when that user has no person record.
     */
    public boolean validateCloudValues(CUser cuser){
        boolean ok = false;
        // getPassword returns a char array; wrapping it in a String gives the text that gets
        // stored.
        String pubKey = new String( m_PubKeyField.getPassword() );
        String prvKey = new String( m_PrvKeyField.getPassword() );
        String account = new String( m_AccountField.getText() );
       
        CPerson cperson = cuser.getCPerson();
        if( cperson != null ){
            cperson.setDDXPublicKey( pubKey );
            cperson.setDDXPrivateKey( prvKey );
            cperson.setAttrib(153, account);
            ok = true;
        }
        return ok;
    }
    /**
     * Compares two users' keys and account and does not read the UI fields. Example: original
     * public key "A" and current "B" gives true. A missing account attribute on both sides counts
     * as "" and so is unchanged.
     */
    public boolean cloudValuesChanged(CUser cuser, CUser orig){  	
        CPerson cperson = cuser.getCPerson();
        CPerson cpersonOrig = orig.getCPerson();
        
        String oPubKey = cpersonOrig.getDDXPublicKey();
        String oPrvKey =cpersonOrig.getDDXPrivateKey();
        
        // A missing attribute leaves the account as "", so an absent original and an empty current
        // account compare equal.
        PersonAttrib ac = cpersonOrig.getAttrib(153);
        String oAccount = "";
        if(ac != null)
            oAccount = ac.getStringValue();
        
        String pubKey = cperson.getDDXPublicKey();
        String prvKey =cperson.getDDXPrivateKey();
                
        PersonAttrib acinUi = cperson.getAttrib( 153 );
        String accountInUi = "";
        if(acinUi != null)
            accountInUi = acinUi.getStringValue();
        
        boolean recordChanged = false;
        // Each check below runs only when the original value is non-null, since equals is called
        // on it.
        if(oAccount != null){
            if(!oAccount.equals(accountInUi)){
                recordChanged = true;
            }
        }
        if(oPubKey != null){
        	if(!oPubKey.equals(pubKey)){
        	    recordChanged = true;
            }
        }
        if(oPrvKey != null){
        	if(!oPrvKey.equals(prvKey)){
        	    recordChanged = true;
            }
        }
        // This covers a first-time save: it reports a change only when both original keys are null
        // and both current keys are non-null.
        if(oPubKey == null && pubKey != null){
        	if(oPrvKey == null && prvKey != null){
        	    recordChanged = true;
            }
        }

        return recordChanged;
     }
     /**
      * Compares the fields with the user loaded by setUser, writes any differences into that
      * user's person, and then stores the user through the resource proxy only if something
      * changed.
      */
     public void saveOrUpdateChangedCloudValues(){

        String curPubKey = new String( m_PubKeyField.getPassword() );
        String curPrvKey = new String( m_PrvKeyField.getPassword() );
        String curAccount = new String( m_AccountField.getText() );

          // Without a loaded user, the field values are read but nothing is written or stored.
          if( m_CUser != null ){
        	CPerson cpersonOrig = m_CUser.getCPerson();

        	String oPubKey = cpersonOrig.getDDXPublicKey();
            PersonAttrib userVal = cpersonOrig.getAttrib(153);
            // A missing attribute counts as "", so an empty account field with no stored attribute
            // is not a change.
            String oAccount = userVal != null ? userVal.getStringValue() : "";

            boolean valuesChanged = false;
            // A change in either key writes the keys, and then both keys are written
            // together.
            if(curPubKey != null){
                // Example: stored keys "A"/"B" and field values "A"/"C" differ in the private key,
                // so both keys are written.
                if(!curPubKey.equals(oPubKey) || !curPrvKey.equals(cpersonOrig.getDDXPrivateKey())){
                	m_CUser.getCPerson().setDDXPublicKey(curPubKey);
                	m_CUser.getCPerson().setDDXPrivateKey(curPrvKey);
                	valuesChanged = true;
                }
            }
            if(!curAccount.equals(oAccount)){
            	m_CUser.getCPerson().setAttrib(153, curAccount);
            	valuesChanged = true;
        	}
            if(valuesChanged){
                // The stored user is looked up by username alone. updateUser then receives that
                // stored record first and the edited user second.
                User tempUser = new User();
                tempUser.setUsername(m_CUser.getUser().getUsername());
                try{
                    User tmp = m_ResourceProxy.getUser(tempUser);
                    CUser cuser = m_ResourceProxy.getCUser(tmp);
              	    m_ResourceProxy.updateUser(cuser, m_CUser);
                }
                catch(Exception e){
            	    // Any failure in the lookup or the update shows an error dialog. The edits
            	    // stay in m_CUser either way.
            	    JOptionPane.showMessageDialog(null,ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB, "DDX Interface", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    // Call the DDX Connection Test Method GET
     public void onDDXGetAppInfo() {

        // Check has user given the DDX Address
        String url = m_DDX_Site;
        // Only an empty host is rejected here. The host is passed to DDXDentalTools without adding
        // a scheme.
        if (url.length() < 1) {
            try {
                JOptionPane.showMessageDialog(m_basePanel,
                        "Please give a name for DDX host\n",
                        "DDX Connection",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The keys are read from the fields, not from the saved person, so a test can run on edits
        // that have not been saved.
        String pk = new String( m_PubKeyField.getPassword() );
        String sk = new String( m_PrvKeyField.getPassword() );
        if (pk.length() < 1 || sk.length() < 1) {
            try {
                JOptionPane.showMessageDialog(m_basePanel,
                        "Please register Romexis application and get the keys on browser windows (copy & paste)\n",
                        "DDX Connection",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Call the method using the Resource String
        DDXDentalTools ddx = new DDXDentalTools(url, pk, sk, m_proxy_host, m_proxy_port);

        // DDXDentalTools joins this base path with the endpoint name to form the request.
        String baseURL  = "/service/default/";
        String endPoint = "application_get_info";

        // The request carries the app key and a nonce from the tools object, the method name
        // "MD5", an ISO-8601 timestamp, version 1.0 and the XML format.
        Map<String,String> params = new HashMap();
        params.put("ddx_app_key", ddx.getAppKey());
        params.put("ddx_signature_method", "MD5");
    	params.put("ddx_timestamp", RxTimeTools.getISO8601DateTime());
      	params.put("ddx_nonce", ddx.getNonce());
        params.put("ddx_version", "1.0");
        params.put("format", "XML");

        // A relative name, so the reply is written to and read from the process's working
        // directory.
        String file_xml = "Test.xml";

        // Calling the method and catch the returning status.
        int status = ddx.executeGetXMLFile(baseURL, params, endPoint, file_xml).getStatusLine().getStatusCode();
        // On any status other than 200, only the code is shown; the reply file is not read and not
        // deleted.
        if( status != HttpURLConnection.HTTP_OK ) {
           // Something went wrong
           System.out.println("FAILED");
            try {
                JOptionPane.showMessageDialog(m_basePanel,
                "HTTP response code: \n" + status,
                        "DDX Connection",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {

            try {
                // Now XML reply is in to the file in current directory
                Serializer serializer = new Persister();
                File source = new File(file_xml);
                // Persister maps the reply onto PracticeInfoXML. If parsing throws, control jumps
                // to the outer catch and the file is left in place.
                PracticeInfoXML sync = serializer.read(PracticeInfoXML.class, source);
                // The file is deleted right after parsing; a failed delete is only logged, and a
                // leftover file is simply overwritten by the next call that uses the same name.
                boolean deleted = source.delete();
                if (!deleted) {
                    System.out.println("Failed to delete file: " + file_xml);
                }

                // Build up reply information string
                String res = "";
                res += "Application Info\r\n";
                res += "=================\r\n";
                res += "Registration Name:...." + sync.getName() + "\r\n";
                res += "Registered:..........." + sync.getRegistered() + "\r\n";
                res += "Role:................." + sync.getRole() + "\r\n";
                res += "\r\n";
                res += "Practice Info\r\n";
                res += "=================\r\n";

                PracticeAddressXML addr = sync.getAddress();
                // The address block is optional in the reply; when it is missing, only the
                // application section is shown.
                if (addr != null) {
                   res += "Practice Name:......" + addr.getName() + "\r\n";
                   res += "Address:............" + addr.getAddress() + "\r\n";
                   res += "Telephone:.........." + addr.getTelephone() + "\r\n";
                   res += "City:..............." + addr.getCity() + "\r\n";
                   res += "ZIP:................" + addr.getZipcode() + "\r\n";
                   res += "State:.............." + addr.getState() + "\r\n";
                   res += "Country:............" + addr.getCountry() + "\r\n";
                   res += "Time Zone:.........." + addr.getTimezone() + "\r\n";
                }

                // Show success
                try {
                    // A null parent centres this dialog on the screen, while the error dialogs are
                    // placed over the panel.
                    JOptionPane.showMessageDialog(null, res);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception e) {
                // Parse and display failures are only printed; the user sees no dialog for them.
                e.printStackTrace();
            }
        }

        // Close connection
        ddx.closeConnection();
    }

    /**
     * Follows the same steps as onDDXGetAppInfo but calls the account-list endpoint, writes to its
     * own reply file, and shows one dialog per listed account.
     */
    public void onDDXGetAccInfo() {

        // Check has user given the DDX Address
        String url = m_DDX_Site;
        if (url.length() < 1) {
            try {
                JOptionPane.showMessageDialog(m_basePanel,
                        "Please give a name for DDX host\n",
                        "DDX Connection",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        String pk = new String( m_PubKeyField.getPassword() );
        String sk = new String( m_PrvKeyField.getPassword() );
        if (pk.length() < 1 || sk.length() < 1) {
            try {
                JOptionPane.showMessageDialog(m_basePanel,
                        "Please register application and get the app keys on browser window (copy & paste)\n",
                        "DDX Connection",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Call the method using the Resource String
        DDXDentalTools ddx = new DDXDentalTools(url, pk, sk, m_proxy_host, m_proxy_port);

        // A different service path from the app-info call; the query parameters are built the same
        // way.
        String baseURL  = "/service/practice_portal/";
        String endPoint = "accounts_get";

        Map<String,String> params = new HashMap();
        params.put("ddx_app_key", ddx.getAppKey());
        params.put("ddx_signature_method", "MD5");
    	params.put("ddx_timestamp", RxTimeTools.getISO8601DateTime());
      	params.put("ddx_nonce", ddx.getNonce());
        params.put("ddx_version", "1.0");
        params.put("format", "XML");

        // A file name separate from the app-info test, so each test has its own reply file.
        String file_xml = "TestAccounts.xml";

        // Calling the method and catch the returning status.
        int status = ddx.executeGetXMLFile(baseURL, params, endPoint, file_xml).getStatusLine().getStatusCode();
        if( status != HttpURLConnection.HTTP_OK ) {
           // Something went wrong
           System.out.println("FAILED");
            try {
                JOptionPane.showMessageDialog(m_basePanel,
                    "HTTP response code: \n" + status,
                    "DDX Connection",
                     JOptionPane.WARNING_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {

            try {
                // Now XML reply is in to the file in current directory
                Serializer serializer = new Persister();
                File source = new File(file_xml);
                AccountsInfoXML sync = serializer.read(AccountsInfoXML.class, source);
                boolean deleted = source.delete();
                if (!deleted) {
                    System.out.println("Failed to delete file: " + file_xml);
                }

                // Build up reply information string
                String res = "";
                // Three separate messages distinguish the failures: no parsed result, no account
                // list, and an empty list.
                if (sync != null) {

                    // Get account list
                    List<AccountXML> accList = sync.getAccountList();
                    if (accList != null) {
                        int cnt = accList.size();
                        if (cnt > 0) {
                            AccountXML info = null;

                            // The text is reset for each account. Example: three accounts produce
                            // three dialogs shown one after another, since each message dialog
                            // blocks until it is closed.
                            for (int i=0 ; i<cnt ; i++) {
                                res = "";

                                // Go thru listed LABs for this PRACTICE
                                info = accList.get(i);
                                res += "Account id:.........." + info.getId() + "\r\n";
                                res += "Role:................" + info.getRole() + "\r\n";
                                res += "Subdomain:..........." + info.getSubdomain() + "\r\n";
                                res += "Name:................" + info.getName() + "\r\n";
                                res += "Address:............." + info.getAddress() + "\r\n";
                                // Optional fields are printed blank when null instead of being
                                // printed as "null".
                                if (info.getAddress_2() != null)
                                    res += "Address_2:..........." + info.getAddress_2() + "\r\n";
                                else
                                    res += "Address_2:...........\r\n";
                                res += "City:................" + info.getCity() + "\r\n";
                                res += "State:..............." + info.getState() + "\r\n";
                                res += "Zipcode:............." + info.getZipcode() + "\r\n";
                                res += "Country:............." + info.getCountry() + "\r\n";
                                res += "Telephone:..........." + info.getTelephone() + "\r\n";
                                if (info.getTelephone_2() != null)
                                    res += "Telephone_2:........." + info.getTelephone_2() + "\r\n";
                                else
                                    res += "Telephone_2:........." + "\r\n";
                                if (info.getFax() != null)
                                    res += "Fax:................." + info.getFax() + "\r\n";
                                else
                                    res += "Fax:................." + "\r\n";
                                res += "Email:..............." + info.getEmail() + "\r\n";
                                res += "Timezone:............" + info.getTimezone() + "\r\n";
                                res += "Add_date:............" + info.getAdd_date() + "\r\n";
                                res += "Update_date:........." + info.getUpdate_date() + "\r\n";
                                res += "Api:................." + info.getApi() + "\r\n";
                                res += "Remote:.............." + info.getRemote() + "\r\n";
                                res += "Version:............." + info.getVersion() + "\r\n";
                                res += "Status:.............." + info.getPractice_status() + "\r\n";

                                // Show success
                                try {
                                    JOptionPane.showMessageDialog(m_basePanel, res);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        else {
                            res = "No LAB defined for this PRACTICE";

                            // Show error message
                            try {
                                JOptionPane.showMessageDialog(m_basePanel, res);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else {
                        res = "Could not get account info list! No LAB yet added for this PRACTICE";

                        // Show error message
                        try {
                            JOptionPane.showMessageDialog(m_basePanel, res);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    res = "( ERROR) Could not get account info!";

                    // Show error message
                    try {
                        JOptionPane.showMessageDialog(m_basePanel, res);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Close connection
        ddx.closeConnection();
    }

    /**
     * Opens a URL in the default browser, logging any failure
     */
    public class DesktopWrapper {

        /**
         * The constructor does no work; the instance only carries the browse method.
         */
        public DesktopWrapper() throws Error {}

        /**
         * The text must first parse as a URL and then convert to a URI before the desktop browser
         * is asked to open it.
         */
        public void browse(String url) {
            try {
                // The text must form a valid URL and URI. Otherwise the exception is logged and
                // thrown on, so the caller shows the link instead.
                URL urlLink = new URL(url);
                Desktop.getDesktop().browse(urlLink.toURI());
            } catch (Exception ex) {
                RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: " + ex.getMessage());
                // The failure is wrapped in an unchecked exception so it reaches the caller's
                // catch, which then shows the link in a warning.
                throw new IllegalStateException(ex);
            }
        }
    }

}
