/*
 * Shows a modal dialog that lists Active Directory groups read over LDAP and reports the group a
 * user picks to registered listeners. The constructor first registers the caller's listener and
 * builds the table panel from an ADGroups object. It then calls GetLDAPGroups, which authenticates
 * the current user either through a ticket principal or through a typed principal and password,
 * resolves the user's domain to an AD server from stored settings, and fills m_LDAPGroups from the
 * LDAP search. When the table raises event 201, the chosen name is stored in m_ADNameSelected and
 * the IAddADGroup listeners are told; getSelectedADName then returns it.
 */
package vallanix.admin.resource;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import belsatec.adgroups.ADChangeEvent;
import belsatec.adgroups.ADGroups;
import belsatec.adgroups.ADLoginDlg;
import belsatec.adgroups.IADChangeListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.module.LoginModule;
import vallanix.tools.LDAPQuery;

import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CADGroup;
import solmetra.typesg.ADGroup;

public class ADGroupDlg  extends RxDialog implements IADChangeListener{

    private final IResourceProxy m_ResourceProxy;
   
    /**
     * Groups built by GetLDAPGroups. It stays null when that method returns before its final loop,
     * and the constructor then leaves the table without rows.
     */
    private LinkedList<CADGroup> m_LDAPGroups;
    private ADGroups m_ADGroups;
    private Dimension m_TextAreaSize = new Dimension(400, 260);
    private Dimension m_TableSize = new Dimension(400, 300);
    /**
     * Starts as an empty string, so getSelectedADName returns "" until a table selection arrives.
     * It is set only in ADChangeActionPerformed.
     */
    private String m_ADNameSelected = "";
    
    //This variable to get back to other dialog after successful selection
    protected EventListenerList m_EventListeners = new EventListenerList();
    
    /**
     * This and the password field are set only in ADChangeActionPerformed for event id 1, copied
     * from m_logindlg.
     */
    private String m_stringDNUser;
    private String m_stringPWD;
    private ADLoginDlg m_logindlg;
    
    //true when the AD connection has to use SSL
    private boolean m_bADSLLRequired = false;
    
    /**
     * For adding groups to user
     *
     * @param parent
     * @param provider
     * @param listener IAddADGroup listener notified on selection
     */
    public ADGroupDlg(Frame parent, IResourceProxy provider,Object listener)
    {
        super(parent, "", true, true);
        m_ResourceProxy = provider;

        // Any positive value stored under setting 24 makes the LDAP connection use SSL. Zero or a
        // negative value keeps it off.
        int nval = RxSettings.getGN(24,0);
        if(nval> 0)
            m_bADSLLRequired = true;
           
        
        // The ADGroups panel reports table selections back through this dialog's
        // ADChangeActionPerformed, so this dialog is registered with it before the table is built.
        m_ADGroups = new ADGroups(m_TableSize,m_TextAreaSize);
        m_ADGroups.addADChangeListener(this);
        // The listener must implement IAddADGroup. Any other object makes this cast throw
        // ClassCastException, and the dialog is not built.
        addADNameListener((IAddADGroup)listener);
        
        if (!create_GUI(parent))
        {
            onOK();
            return;
        }

        setLocationRelativeTo(parent);
        
        // Authentication and the LDAP search run inside the constructor. Any prompts and error
        // boxes appear before the dialog itself is shown, and the constructor does not return
        // until the search ends.
        GetLDAPGroups();

        // m_LDAPGroups is null whenever GetLDAPGroups returned early, and the table is then left
        // empty.
        if (m_LDAPGroups != null) 
        {
            m_ADGroups.setCases(m_LDAPGroups);
        }
        
        pack();
    } 
    
    public ADGroups getADGroupsObject()
    {
        return m_ADGroups;
    }
    
    public String getSelectedADName()
    {
        return m_ADNameSelected;
    }
    
    private boolean create_GUI(Frame parent)
    {
        // Relies on RxDialog's content pane being a JPanel; otherwise this cast throws.
        JPanel content_panel = (JPanel) this.getContentPane();

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 40, 10, 10));

        panel.add(createADGroupPanel());
        
        content_panel.add(panel);

        addOkCancelPanel();
        pack();
        return true;
    }
    
    /**
     *
     * @param sDomainSplit contains domains: "dom1; dom2; dom3" ....
     * @param sServerSplit contains domain controller server names: "srv1;srv2;srv3"
     * @return map of lower-case domain to server, or null on failure
     */
    public static Map<String,String> createDomainServerMap(String sDomainSplit, String sServerSplit)
    {   
        // Only the domain list is lower-cased, so the keys match the lower-cased domain that
        // GetLDAPGroups looks up, while server names keep their case. Example: domains
        // "Corp.Local; Lab.Local" with servers "dc1;dc2" give {corp.local=dc1, lab.local=dc2}.
        String sDomainsSplit_copy = sDomainSplit.toLowerCase();
        Map<String,String> mapServers = new HashMap<String,String>();
        
        StringTokenizer stk_doms = new StringTokenizer(sDomainsSplit_copy,";");
        
        StringTokenizer stk_csrvList = new StringTokenizer(sServerSplit,";");

        // A domain string with no tokens, such as "" or ";;", returns null here.
        if (stk_doms.countTokens() < 1)
        {
            System.out.println("createDomainServerMap(): (ERROR) No domains parsed from string ");
            return null;
        }

        //get the default domain server for first domain
        String srv = stk_csrvList.nextToken();
        // Domains are trimmed but server names are not, so spaces around a server name stay in the
        // map value.
        String dom = stk_doms.nextToken().trim();
        mapServers.put(dom, srv);
            // Pairs the nth domain with the nth server. Extra servers are ignored, and a domain
            // that appears again later overwrites its earlier entry.
            while(stk_doms.hasMoreElements())
            {
                dom = stk_doms.nextToken().trim();
               
                try
                {
                    srv = stk_csrvList.nextToken();
                }
                catch(Exception ex)
                {
                    // When the servers run out, the domain maps to this text instead of a host.
                    // Example: domains "a;b;c" with servers "s1;s2" map c to "value missing!".
                    srv = "value missing!";
                    System.out.println("createDomainServerMap(): (ERROR) Could not parse server address value from string values!");
                    System.out.println("AD Servers: addr1;addr2;addr3      There should be Server addresses for every DNS ");
                }
                
                mapServers.put(dom ,srv);
            }
        
        if (mapServers.isEmpty())
        {
            System.out.println("createDomainServerMap(): (ERROR) Could not create map for domains/servers!");
            return null;
        }
         
        return mapServers;
    }
    
    public static Map<String,String> getDomainServerMap()
    {
        // Setting 22 is passed as the server list and setting 23 as the domain list.
        String  sDomainServers = RxSettings.getGS(22,"");
        String sDomains = RxSettings.getGS(23,"");

        // Both settings must be non-empty; otherwise an error box is shown and null is returned.
        // createDomainServerMap can also return null itself, and then no message box appears.
        if (sDomainServers!=null && sDomains!=null && !sDomainServers.isEmpty() && !sDomains.isEmpty())
        {
            Map mapServers = createDomainServerMap(sDomains,sDomainServers);// list ;separated
            return mapServers;
        }
                
        JOptionPane.showMessageDialog( null,
        "FAILED: (getDomainServerMap) Could not find any domains or AD server names in DATABASE",
        "AD domains/servers",                
        JOptionPane.ERROR_MESSAGE);

        return null;
    }
    
    private void GetLDAPGroups()
    {
        String sUserAccountName= "";
        String spwd = "";  
        boolean bSingleSignedOn = true;
        
        // A non-null ticket principal means single sign-on: no prompt is shown and no password is
        // used.
        String princialName2 = LDAPQuery.GetTicketPrincipalName();
        
        if (princialName2==null)
        {
            bSingleSignedOn = false;
            //-----------BEGIN GET USER DN NAME AND PASSWORD -------------------------------------------------
            JPanel custom = new JPanel();

            JLabel ldnl = new JLabel("Give AD principal:");
            JTextField tfdn = new JTextField(20);
            
            JLabel lpw = new JLabel("Enter a password:");
            JPasswordField tfpw = new JPasswordField(20);

            custom.add(ldnl);
            custom.add(tfdn);
            
            custom.add(lpw);
            custom.add(tfpw);

            String[] options = new String[] {"OK", "Cancel"};

            // Option index 0 is the OK button. Choosing Cancel (index 1) or closing the window
            // (-1) leaves princialName2 null, and the check below reports that as a failure.
            int option = JOptionPane.showOptionDialog(null, custom, "Authenticate AD User ",
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                            null, options, options[1]);

            if(option == 0) // pressing OK button
            {
                spwd = new String(tfpw.getPassword()); 
                princialName2 =tfdn.getText(); 
            }
            //-----------END GET USER DN NAME AND PASSWORD ---------------------------------------------------
            if (princialName2==null || princialName2.isEmpty())
            {
                // This is also reached when OK is pressed with an empty principal field.
                JOptionPane.showMessageDialog( null, "FAILED: No princiaplName",
                                "Authentication",                
                                JOptionPane.ERROR_MESSAGE);
                return; 
            }
        }
        //principal is expected as user@domain
        StringTokenizer tokendomain = new StringTokenizer(princialName2,"@");
        String sDomain_noreal = "";
        String sNoDomain_NoReal = "";
        
        if (tokendomain.countTokens()>1)
        {
            sNoDomain_NoReal = tokendomain.nextToken();
        }
        sDomain_noreal = tokendomain.nextToken().toLowerCase();
        
        //Get map of domain names to AD server hostnames
        Map<String,String> mapDomainServerHostnames = getDomainServerMap();
        
        if (mapDomainServerHostnames==null)
        {
            JOptionPane.showMessageDialog( null, "FAIL: Could not get map of hostnames for AD domains!",
            "AD Configuration Problem",                
             JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The lookup key is the lower-cased domain, matching the lower-cased keys built by
        // createDomainServerMap.
        String adServer = mapDomainServerHostnames.get(sDomain_noreal);
        
        if (adServer==null)
        {
            JOptionPane.showMessageDialog( null, "FAIL: Could not get hostname for users AD domain!",
            "AD Configuration Problem",                
             JOptionPane.ERROR_MESSAGE);
            return;
        }
     
        // The certificate step runs before any LDAP connection is made. If it fails, the search
        // ends without building the group list.
        if (!LoginModule.getAndSetSSLCertificate(sDomain_noreal, mapDomainServerHostnames))
        {   
            System.out.println("SSL cert not found!");
            
            JOptionPane.showMessageDialog( null, "FAIL: SLL cert not found!",
            "AD Configuration Problem",                
             JOptionPane.ERROR_MESSAGE);
            return;
        }
 
        
        // The full principal, including the domain, goes to the query object, while the
        // authentication calls below get only the account part.
        LDAPQuery ldap  = new LDAPQuery(adServer,princialName2,m_bADSLLRequired);

        // Single sign-on users authenticate without a password; all others use the password typed
        // into the prompt.
        if (bSingleSignedOn)
        {
            if (ldap.AuthSignedOnUserForLDAP(sNoDomain_NoReal)==false)
            {
                System.out.println("Could not authenticate SSO user!");
            
                JOptionPane.showMessageDialog( null, "FAIL: Could not authenticate SSO user!",
                "AD Configuration Problem",                
                 JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else
        {
            if (ldap.AuthNonSignedOnUser(sNoDomain_NoReal, spwd)==false)
            {
                System.out.println("Could not authenticate non-signed user!");
            
                JOptionPane.showMessageDialog( null, "FAIL: Could not authenticate non-signed user!",
                "AD Configuration Problem",                
                 JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
            
                // HERE I HAVE AUTHENTICATED FOR THE FIRST QUERY CONTEXT
                if (ldap.CreateContext()==false)
                {
                    System.out.println("Could not create LDAP context even user is authenticated!");
                
                    JOptionPane.showMessageDialog( null, "FAIL: Could not create LDAP context even user is authenticated!!",
                    "AD Configuration Problem",                
                     JOptionPane.ERROR_MESSAGE);
                     return;
                 }
                 
                
                System.out.println("Get all AD Groups in all OUs");
                System.out.println("==========================");
                
                //here search from LDAP and get the groups and ous
                int n = ldap.getOUUnits();
                
                // A result above 1 ends the method here, before m_LDAPGroups is assigned, so the
                // table gets no rows.
                if (n>1)
                {
                    return;
                }
                
                //Now collect all groups
                ListIterator li_names = ldap.m_ListGroup.listIterator();
                // The two lists are walked in step, pairing each group name with the OU query
                // string at the same position. The loop assumes m_ListGroupQuery has at least as
                // many entries as m_ListGroup.
                ListIterator li_query = ldap.m_ListGroupQuery.listIterator();
                String s1 = null;
                String s2 = null;
                // A fresh list is assigned only after every earlier check has passed, so a partial
                // list is never left behind by an early return.
                m_LDAPGroups=new LinkedList<>();

                while(li_names.hasNext())
                {
                    s1= li_names.next().toString();
                    s2= li_query.next().toString(); 
                
                    // Cuts the OU text to its first 99 characters; a 150-character value keeps
                    // characters 0 to 98.
                    if (s2.length()>99)
                    {
                        s2 = s2.substring(0, 99);
                    }
                    
                    ADGroup adg = new ADGroup();
                    
                    adg.setAdgroupName(s1);
                    adg.setAgOuunit(s2);
                    
                    // Every group read here gets the same ID, 1.
                    adg.setAdgroupID(1);
                   
                    CADGroup cadg = new CADGroup(adg);//contains all info arount this change
                    cadg.AddLDAPnames(s1, s2);
                    m_LDAPGroups.add(cadg);
                }
    }
    
    @Override
    public void ADChangeActionPerformed(ADChangeEvent event)
    {
        // Only two event ids are handled: 1 from the login dialog and 201 from the group table.
        // Any other id is ignored.
        int id = event.getId();
        
        if (id == 1) /// from login dialog 
        {
            System.out.println("(ADGroupDlg) EVENT FROM Login object");
                
            if (m_logindlg!=null)
            {
                m_stringDNUser = m_logindlg.getAccountID();
                m_stringPWD = m_logindlg.getPassword();
            } else
            {
                System.out.println("login dialog not open?");
            }
            
        } else //from ADGroups panel
        if (id == 201) //// From table
        {
            System.out.println("(ADGroupDlg) EVENT FROM ADGroups object");
            String ADName = m_ADGroups.getADName();
            System.out.println("ADName = " + ADName);
            
            // The name is stored before the event fires, so a listener that calls
            // getSelectedADName inside ADNameSelected already sees the new value.
            m_ADNameSelected = ADName;
            
            fireADNameSelectedEvent(JOptionPane.OK_OPTION);
        } 
    }
    
    private JPanel createADGroupPanel()
    {
        return m_ADGroups.createTablePanel();
    }
    
    @Override
    protected void onOK()
    {
        // OK only closes the dialog; the chosen group is handed over through the selection event,
        // not here.
        dispose();
    }
    
    @Override
    protected int getHelpCode() {
        return 0;
    }
    
    /**
     * Adds a listener notified when an AD name is selected.
     *
     * @param listener
     */
    public void addADNameListener(IAddADGroup listener) {
        // getListenerList holds classes and listeners alternately, so this scan compares the new
        // listener against both. A listener that is already registered is reported and not added
        // twice.
        Object[] ls = m_EventListeners.getListenerList();
        for (Object l : ls)
        {
            if (l.equals(listener))
            {
                System.out.println("ADGroups:IADGroups:already a listener:"+listener.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(IAddADGroup.class, listener);
    }

    /**
     * Removes an AD name selection listener.
     *
     * @param listener
     */
    public void removeADNameListener(IAddADGroup listener) {
        m_EventListeners.remove(IAddADGroup.class, listener);
    }

    /**
     * Notifies listeners that an AD name was selected.
     */
    protected void fireADNameSelectedEvent(int i) {
        // The try wraps the whole loop, so an exception from one listener is printed and the
        // listeners not yet reached are skipped.
        try {
            Object[] listeners = m_EventListeners.getListenerList();

            // Walks the class/listener pairs from the end, so the most recently added listener is
            // notified first.
            for (int j = listeners.length - 2; j >= 0; j -= 2) {
                if (listeners[j] == IAddADGroup.class) {
                    ((IAddADGroup) listeners[j + 1]).ADNameSelected();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }
    
}
