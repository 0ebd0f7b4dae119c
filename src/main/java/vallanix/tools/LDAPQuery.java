/*
 * Authenticates to a directory server with Kerberos through a JAAS LoginContext, then opens an
 * LDAP directory context as the logged-in Subject and queries groups, organizational units and
 * user accounts. The constructor derives the "dc=" search base from the domain part of a user
 * principal name. AuthSignedOnUserForLDAP or AuthNonSignedOnUser must succeed before
 * CreateContext, which runs the inner JndiAction under that Subject to fill m_ctx; the query
 * methods read m_ctx and m_szDC, and CloseContext logs out. Group walks append to two public lists
 * that stay index-aligned, and every Kerberos method needs krb5.ini and login.conf in the working
 * directory and sets JVM-wide system properties.
 */
package vallanix.tools;

import java.io.File;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

import belsatec.adgroups.LoginCallbackHandler;

import vallanix.module.LoginModule;

import ralradex.tools.RxTools;
import ralradex.tools.ServerCertificateTools;

public class LDAPQuery {

	private String m_szIPAddr;
	private String m_szDNAcc;
	/**
	 * Part of the principal before the first '@'.
	 */
	private String m_szDNUser;
	/**
	 * Search base built from the principal's domain; stays null when the principal is empty or has
	 * no domain part, which findAccountByAccountName treats as "no result".
	 */
	private String m_szDC;
	/**
	 * Filled only by JndiAction while CreateContext runs; null means no connection, and several
	 * query methods check for that.
	 */
	private DirContext m_ctx = null;
	/**
	 * Group names in the order found; entry i belongs with entry i of m_ListGroupQuery.
	 */
	public LinkedList<String> m_ListGroup = new LinkedList<String>();
	/**
	 * Full name of the entry under which the group at the same index of m_ListGroup was found.
	 */
	public LinkedList<String> m_ListGroupQuery = new LinkedList<String>();;
	private JndiAction m_JNDIAction = null;
	private static Oid krb5Oid;
	/**
	 * Set by either authentication method and read by CreateContext (for its Subject) and
	 * CloseContext (to log out).
	 */
	private LoginContext m_loginContext = null;
	/**
	 * Chooses ldaps on port 636 when true, plain ldap on port 389 when false.
	 */
	private boolean m_bUseSSL = false;

	public LDAPQuery(String szIPAddr, String szDNAcc) {

		this.m_szIPAddr = szIPAddr;
		this.m_szDNAcc = szDNAcc;
		m_szDNUser = "";

		// userPrincipalName typically "username@domain.com"
		if (m_szDNAcc.isEmpty()) {
			System.out.println("No userPrincipalName given");
			return;
		}

		// StringTokenizer merges adjacent delimiters, so "alice@@corp" still yields "corp" as the
		// domain.
		StringTokenizer st = new StringTokenizer(m_szDNAcc, "@");

		m_szDNUser = st.nextToken();
		// Without a domain part m_szDC is left unset.
		if (!st.hasMoreTokens()) {
			System.out
					.println("(ERROR)Wrong principalname, should contain domain addess! IP:"
							+ m_szIPAddr
							+ "; userPrincipalName:"
							+ m_szDNAcc
							+ "; Domain:" + m_szDNUser);
			return;
		}

		String szDN = st.nextToken();

		// Each dot-separated label becomes one "dc=" component, in the same order as the domain.
		this.m_szDC = "dc=";
		StringTokenizer st2 = new StringTokenizer(szDN, ".");

		m_szDC += st2.nextToken();

		while (st2.hasMoreTokens()) {
			m_szDC = m_szDC + ",dc=" + st2.nextToken();
		}

		System.out.println("IP:" + m_szIPAddr + " User:" + m_szDNUser
				+ " Domain:" + m_szDC);

	}

    /**
     * Delegates parsing to the two-argument constructor; the flag is read only later, when
     * JndiAction builds its environment.
     */
    public LDAPQuery(String szIPAddr, String szDNAcc, boolean useSSL)
    {
        this(szIPAddr,szDNAcc);
        this.m_bUseSSL = useSSL;
    }

		/**
		 * Repeats the constructor's parsing for a new principal without the success log,
		 * overwriting m_szDNAcc, m_szDNUser and m_szDC; AuthSignedOnUserForLDAP calls it with the
		 * lowercased ticket principal, so the base then follows the ticket's realm.
		 */
		private void SetUserProperties(String szDNAcc) {

		this.m_szDNAcc = szDNAcc;
		m_szDNUser = "";

		// userPrincipalName typically "username@domain.com"
		if (m_szDNAcc.isEmpty()) {
			System.out.println("(SetUserProperties) No userPrincipalName given");
			return;
		}

		StringTokenizer st = new StringTokenizer(m_szDNAcc, "@");

		m_szDNUser = st.nextToken();
		if (!st.hasMoreTokens()) {
			System.out
					.println("(ERROR (SetUserProperties))Wrong principalname, should contain domain addess! IP:"
							+ m_szIPAddr
							+ "; userPrincipalName:"
							+ m_szDNAcc
							+ "; Domain:" + m_szDNUser);
			return;
		}

		String szDN = st.nextToken();

		this.m_szDC = "dc=";
		StringTokenizer st2 = new StringTokenizer(szDN, ".");

		m_szDC += st2.nextToken();

		while (st2.hasMoreTokens()) {
			m_szDC = m_szDC + ",dc=" + st2.nextToken();
		}

	}

	// Obtain the JndiAction for Kerberos authentication
	public JndiAction getJNDIAction() {
		// Builds a new action on every call and keeps it in m_JNDIAction; it only gets Kerberos
		// credentials when run through Subject.doAs.
		String[] userArgs = { "" }; // adding attributes to filter
		m_JNDIAction = new JndiAction(userArgs);
		return m_JNDIAction;
	}

	/**
	 * Walks the tree one level at a time: a null SearchControls means default controls, whose
	 * scope is one level, so the method recurses with each match's full name as the new base.
	 * Groups directly under each match are added to both lists. It returns the text built for the
	 * last match, with the deeper result prepended and a comma between them, or "" when nothing
	 * matched.
	 */
	public String searchQuery(DirContext ctx, String baseDn, String filter) {
		String szFound = "";
		try {
			// Search for objects using the filter
			NamingEnumeration answer = ctx.search(baseDn, filter, null);

			// Loop through the search results
			while (answer.hasMore()) {
				NameClassPair sr = (NameClassPair) answer.next();

				String szRet = sr.getName();

				String szDC = sr.getNameInNamespace();
				System.out.println(szDC);

				System.out.println("=======================");

				try {
					// Search for groups below the found object
					NamingEnumeration answer2 = ctx.search(szDC,
							"(objectclass=group)", null);

					// Loop through the search results
					while (answer2.hasMore()) {
						NameClassPair sr2 = (NameClassPair) answer2.next();

						szRet = String.format(
								"%1$40s     **DC: %2$s", sr2.getName(), szDC);

						m_ListGroup.add(sr2.getName());
						m_ListGroupQuery.add(szDC);

					}

				} catch (NamingException nm) {

					System.out.println("Group name not found");

				}

				// Recursing into the matched entry reaches nested entries of the same kind.
				String szDN2 = searchQuery(ctx, szDC, filter);

				if (!szDN2.isEmpty())
					szRet = szDN2 + "," + szRet;

				szFound = szRet;
			}

		} catch (NamingException nm) {

			// A failing search ends this level but keeps what was found before the failure.
			return szFound;

		}

		return szFound;
	}

	// Kerberos support

	public static boolean AuthSignedOnUserStatic(String szUserName) {

		/*
		 * userPrincipalName typically "username@domain.com"
		 */
		LoginContext lc = null;
		// Checks the two configuration files, logs in with the "SignedOnUserLoginContext" entry
		// without a callback handler, and logs out again; true means the login succeeded. The
		// argument is not read.
		boolean bAuth = false;

		String szKRB5File = "krb5.ini";
		File fcheck = new File(szKRB5File);
		if (!fcheck.exists()) {
			System.out.println("(Exception) Kerberos '" + szKRB5File
					+ "' file missing (on working path)");
			return false;
		}

		String szLoginConf = "login.conf";
		File fcheck2 = new File(szLoginConf);
		if (!fcheck2.exists()) {
			System.out.println("(Exception) Kerberos '" + szLoginConf
					+ "' file missing (on working path)");
			return false;
		}

		// some system properties required for Kerberos
		System.setProperty("java.security.krb5.conf", szKRB5File);
		System.setProperty("java.security.auth.login.config", szLoginConf);

		try {
			lc = new LoginContext("SignedOnUserLoginContext");
			lc.login();
			bAuth = true;

			Subject s = lc.getSubject();
			String szTest = s.getPrincipals().toString();
			szTest = szTest.toLowerCase();
			szTest = szTest.substring(1, szTest.length() - 1);

			// Logging out here means no credentials remain held after the check.
			lc.logout();

		} catch (LoginException le) {
			System.out.println("(Exception) login context");
			le.printStackTrace();

		}

		return bAuth;

	}

	// Kerberos support

	public static String GetTicketPrincipalName() {

		/*
		 * userPrincipalName typically "username@domain.com"
		 */
		String szName = null;
		LoginContext lc = null;

		String szKRB5File = "krb5.ini";
		File fcheck = new File(szKRB5File);
		if (!fcheck.exists()) {
			System.out.println("(Exception) Kerberos '" + szKRB5File
					+ "' file missing (on working path)");
			return szName;
		}

		String szLoginConf = "login.conf";
		File fcheck2 = new File(szLoginConf);
		if (!fcheck2.exists()) {
			System.out.println("(Exception) Kerberos '" + szLoginConf
					+ "' file missing (on working path)");
			return szName;
		}

		// some system properties required for Kerberos
		System.setProperty("java.security.krb5.conf", szKRB5File);
		System.setProperty("java.security.auth.login.config", szLoginConf);

		try {
			lc = new LoginContext("SignedOnUserLoginContext");
			lc.login();

			Subject s = lc.getSubject();
			// The subject's principal set prints no elements; a list of it prints "[user@realm]".
			szName = new LinkedList<>(s.getPrincipals()).toString();
			szName = szName.toLowerCase();
			szName = szName.substring(1, szName.length() - 1);

		} catch (LoginException le) {
			System.out
					.println("(Exception) GetTicketPrincipalName: Ticket Problem ( 'krb5.ini' or 'login.conf'");
			le.printStackTrace();

		}

		return szName;

	}

	/*
	 * Fails if user is not aware of his own domain (ticket may contain any
	 * domain) (AD accounts may have same names in each domain)
	 */
	public boolean AuthSignedOnUserForLDAP(String szUserName) {

		/*
		 * userPrincipalName typically "username@domain.com"
		 */

		boolean bAuth = false;

		// Signed on kerberos ticket

		String szKRB5File = "krb5.ini";
		File fcheck = new File(szKRB5File);
		if (!fcheck.exists()) {
			System.out.println("(Exception) Kerberos '" + szKRB5File
					+ "' file missing (on working path)");
			return false;
		}

		String szLoginConf = "login.conf";
		File fcheck2 = new File(szLoginConf);
		if (!fcheck2.exists()) {
			System.out.println("(Exception) Kerberos '" + szLoginConf
					+ "' file missing (on working path)");
			return false;
		}

		// some system properties required for Kerberos
		System.setProperty("java.security.krb5.conf", szKRB5File);
		System.setProperty("java.security.auth.login.config", szLoginConf);

		try {

			m_loginContext = new LoginContext("SignedOnUserLoginContext");
			m_loginContext.login();
			bAuth = true; // Authenticated - Good to go

			Subject s = m_loginContext.getSubject();
			String szTest = new LinkedList<>(s.getPrincipals()).toString();
			szTest = szTest.toLowerCase();
			szTest = szTest.substring(1, szTest.length() - 1);

			// Replaces the constructor's search base with one built from the ticket's realm.
			SetUserProperties(szTest);

			// ================================================================================
			// Check kerberos ticket VS signed on user
			// ================================================================================

			StringTokenizer st = new StringTokenizer(szTest, "@");

			String szSSOUserName = "";
			String szSSOUserDN = "";

			// A ticket principal without '@' leaves szSSOUserName empty, so any non-empty user
			// name then fails the comparison.
			if (st.countTokens() > 1) {

				szSSOUserName = st.nextToken();
				szSSOUserDN = st.nextToken();

			}

			st = new StringTokenizer(szUserName, "@");

			String szSignedOnUser = szUserName; // Keep as is
			String szSignedOnDN = "";

			// With more than one '@' only the first two tokens are used.
			if (st.countTokens() > 1) {

				szSignedOnUser = st.nextToken();
				szSignedOnDN = st.nextToken();

			}

			// The ticket side has been lowercased, so the names are compared ignoring case.
			if (szSignedOnUser.compareToIgnoreCase(szSSOUserName) != 0) {

				bAuth = false;

				System.out
						.println("System environment username different than kerberos ticket user. Env hacked!!???!");
				System.out.println("Found username : " + szSignedOnUser
						+ " Ticket name: " + szSSOUserName);

			}

			// An empty domain on the caller's side skips the domain comparison.
			if (!szSignedOnDN.isEmpty()
					&& szSignedOnDN.compareToIgnoreCase(szSSOUserDN) != 0) {

				bAuth = false;

				System.out
						.println("Configurated DNS name different than kerberos ticket DNS");
				System.out.println("Check conf setting of Security");
				System.out.println("Found DNS name : " + szSignedOnDN
						+ " Ticket DNS name: " + szSSOUserDN);

			}


		} catch (LoginException le) {

			System.out
					.println("(Exception) AuthSignedOnUserForLDAP: Problem with 'krb5.ini' or 'login.conf'");
			le.printStackTrace();
			// LoginException comes only from login(), before bAuth is set, so this returns false.
			return bAuth;

		}

		return bAuth;

	}

	/**
	 * Needs a prior successful authentication; runs JndiAction as the login Subject so the GSSAPI
	 * bind uses that Subject's Kerberos credentials. Success is judged only by m_ctx being
	 * non-null afterwards, since JndiAction reports failures by printing, not by throwing.
	 */
	public boolean CreateContext() {

		boolean bCreated = false;

		if (m_loginContext == null) {

			System.out.println("Login context null!");
			return bCreated;

		}

		Subject ctx = null;
		try {
			ctx = m_loginContext.getSubject();
		}catch (Exception e){
			System.out.println("Could not get subject for loginContext");
			e.printStackTrace();
			return bCreated;
		}

		// Get the unique Subject associated with the context
		// and perform queries
		Subject.doAs(ctx, getJNDIAction());

		if (m_ctx != null)
			bCreated = true;

		return bCreated;

	}

	/**
	 * Returns false unless both a login context and a directory context exist; otherwise logs the
	 * login context out and reports whether that succeeded. m_ctx keeps its value.
	 */
	public boolean CloseContext() {
		boolean bClosed = false;

		if (m_loginContext == null)
			return bClosed;

		if (m_ctx == null)
			return bClosed;

		try {
			m_loginContext.logout();
			bClosed = true;

		} catch (javax.security.auth.login.LoginException le) {

			System.out.println("Could not close connection to AD");
		}

		return bClosed;

	}

	/**
	 * Logs in with the "NonSignedOnUserLoginContext" entry, handing the user name and password to
	 * LoginCallbackHandler, and replaces m_loginContext; on failure m_loginContext holds the
	 * context whose login failed.
	 */
	public boolean AuthNonSignedOnUser(String szUserName, String szPasswd) {

		boolean bAuth = false;

		String szLoginConf = "login.conf";

		File fcheck2 = new File(szLoginConf);
		if (!fcheck2.exists()) {
			System.out.println("(Exception) Kerberos '" + szLoginConf
					+ "' file missing (on working path)");
			return false;
		}

		// Set before krb5.ini is checked, so a missing krb5.ini still leaves this property
		// changed.
		System.setProperty("java.security.auth.login.config", szLoginConf);

		// some system properties required for Kerberos

		String szKRB5File = "krb5.ini";

		File fcheck = new File(szKRB5File);
		if (!fcheck.exists()) {
			System.out.println("(Exception) Kerberos '" + szKRB5File
					+ "' file missing (on working path)");
			return false;
		}

		System.setProperty("java.security.krb5.conf", szKRB5File);

		try {
			m_loginContext = new LoginContext("NonSignedOnUserLoginContext",
					new LoginCallbackHandler(szUserName, szPasswd));
			m_loginContext.login();
			bAuth = true;

		} catch (LoginException le) {

			System.out
					.println("(Exception) AuthNonSignedOnUser: Problem with 'user or password'/'krb5.ini'/'login.conf'/'SSL cert'");

		}

		return bAuth;

	}

	/**
	 * Returns 0 on success and 1 when there is no context or the top-level search fails. Lists
	 * groups in each organizational unit directly under m_szDC and recurses through searchQuery
	 * for nested units. Both lists are appended, never cleared, so a second call records every
	 * group again.
	 */
	public int getOUUnits() {
		// return 0 as got OK
		if (m_ctx == null)
			return 1;

		int iRet = 0;

		String szSearch = "(objectclass=organizationalUnit)"; // Organizational
																// units
		String szBaseDN = m_szDC;
		String szGroupName = "";
		String szDC = "";
		String szFull = "";

		try {

			NamingEnumeration answer = m_ctx.search(szBaseDN, szSearch, null);

			// Loop through the search results
			while (answer.hasMore()) {
				NameClassPair sr = (NameClassPair) answer.next();

				szFull = sr.getName();

				szDC = sr.getNameInNamespace();

				try {

					NamingEnumeration answer2 = m_ctx
							.search(szDC, "(objectclass=group)", null);

					while (answer2.hasMore()) {
						NameClassPair sr2 = (NameClassPair) answer2.next();

						szGroupName = sr2.getName();
						String szGroupFull = String.format("%1$40s     **DC: %2$s",
								szGroupName, szDC);

						System.out.println(szGroupFull);
						m_ListGroup.add(szGroupName);
						m_ListGroupQuery.add(szDC);

					}

				} catch (NamingException nm) {

					System.out.println("Group name not found");

				}

				// Walks units below this one; the groups it finds go into the same lists.
				String szDN = searchQuery(m_ctx, szDC, szSearch);

				if (!szDN.isEmpty())
					szFull = szDN + "," + szFull;

				System.out.println(szFull);

			}

		} catch (NamingException nm) {

			System.out.println("OU name not found");
			iRet = 1; // Got exception
		}

		System.out.println(" ");
		System.out.println("DONE!!");

		return iRet;

	}

	/**
	 * Finds the first account under userBaseDN (whole subtree) whose sAMAccountName equals the
	 * name and returns the first RDN value of each memberOf DN. It returns null when the search
	 * fails, nothing matches, a name fails to parse, or the account has no memberOf values.
	 */
	public LinkedList<String> memberOfGroups(String _userName, String userBaseDN) {

		NamingEnumeration results = null;
		String[] attrIDs = { "memberOf" };
		String filterTemplate = "(sAMAccountName={0})";
		String groupTemplate = "(&(objectCategory=group)(cn={0}))";
		SearchResult sr = null;

		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setReturningAttributes(attrIDs);

		try {
			// user name is passed as a filter argument so that it gets escaped
			results = m_ctx.search(userBaseDN, filterTemplate,
					new Object[] { _userName }, constraints);

		} catch (NamingException nm) {

			System.out.println("(membOfGr) Context error");
			return null;
		}

		try {
			if ((results == null) || (!results.hasMore())) {
				System.out.println("No result found");
				return null;
			}
		} catch (NamingException e1) {

			System.out
					.println("((memberOfGr) Exception - results.hasMore");
			return null;
		}

		try {
			sr = (SearchResult) results.next();
		} catch (NamingException e1) {

			System.out.println("(memberOfGr) Exception - results.next");
			return null;
		}

		// Check the names with the context's name parser
		NameParser parser = null;
		try {
			parser = m_ctx.getNameParser("");
		} catch (NamingException e) {

			System.out.println("(memberOfGr) Exception - Context nameParser()");
			return null;
		}

		try {
			parser.parse(m_ctx.getNameInNamespace());
		} catch (NamingException e) {

			System.out
					.println("(memberOfGr) Exception parser.parse(ctx.getName..)");
			return null;
		}

		try {
			parser.parse(userBaseDN);

		} catch (NamingException e) {

			System.out.println("(memberOfGr) Exception parser.parse(userBaseDN)");
		}

		try {
			// The result name is a composite name relative to the search base; its first component
			// is the LDAP name.
			parser.parse(new CompositeName(sr.getName()).get(0));
		} catch (NamingException e) {

			System.out.println("(memberOfGr) Exception - parser.parse(CompositeName())");
			return null;
		}

		Attributes attrs = sr.getAttributes();
		Attribute attr = attrs.get(attrIDs[0]); // 'member-of' attr

		if (attr == null) {
			System.out.println("No attribute found");
			return null;
		}

		NamingEnumeration groups = null;

		// Get all groups.
		try {
			groups = attr.getAll();
		} catch (NamingException e1) {

			System.out.println("(memberOfGr) Exception - attr.getAll()");
			return null;
		}

			
			System.out.println("Member of");
			LinkedList<String> listGroups = new LinkedList<String>();

			try {
				while (groups.hasMore()) {
				
					String groupString = (String) groups.next();
					// For a value such as "CN=Staff,OU=Groups,DC=corp,DC=example" the first token
					// is "CN=Staff" and substring(3) drops "CN=", giving "Staff". A value with a
					// single RDN has one token and is skipped.
					StringTokenizer token = new StringTokenizer(groupString,",");

							if (token.countTokens() > 1) {

							String cn = token.nextToken(); // Group name:

        			listGroups.add(cn.substring(3));
						}

					}

				} catch (NamingException nm) {

					// A failure while reading values ends the loop; groups read before it are
					// still returned.
					System.out.println("(memberOfGr) Exception - attr.next()/saving name into list");
				}

				if (listGroups.size() > 0) {
					for (String s : listGroups) {
						System.out.println("Group = " + s);
					}
				}

		return listGroups;

	}

	// Check if membership exists
	public boolean isMemberOfADGroup(String DN, String cnName) {

		// Looks up the group entry named by DN and scans its member values; returns false when
		// none matches or the lookup fails. Only the leading CN is compared, so members with equal
		// CNs in different containers all match.
		boolean isGroupMember = false;

		String userDN = null;
		try {
			DirContext dirContext = (DirContext) m_ctx.lookup(DN);

			Attributes groupAttributes = dirContext.getAttributes("");

			Attribute members = groupAttributes.get("member");

			for (int pos = 0; pos < members.size(); pos++) {

				userDN = (String) members.get(pos);
				// The member's leading CN must equal cnName, ignoring case, so a cnName of "Ann"
				// does not match "CN=Anna,...".
				String szPrefix = "CN=" + cnName + ",";
				if (userDN.regionMatches(true, 0, szPrefix, 0, szPrefix.length())) {
					isGroupMember = true;
					break;
				}
			}

		} catch (NamingException e) {
			String szMsg = "There has been an error trying to determin a group membership for AD user with cnName: "
					+ cnName;
			System.out.println(szMsg);
			e.printStackTrace();
		}

		return isGroupMember;

	}

	/**
	 * Returns the only user under m_szDC with that sAMAccountName, with all attributes, or null
	 * when there is no context or base, no match, or more than one match. Search errors propagate
	 * to the caller.
	 */
	public javax.naming.directory.SearchResult findAccountByAccountName(String accountName)
			throws NamingException {

		if ((m_szDC == null) || (m_szDC.isEmpty()) || (m_ctx == null))
			return null;

		// account name is passed as a filter argument so that it gets escaped
		String searchFilter = "(&(objectClass=user)(sAMAccountName={0}))";

		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		NamingEnumeration results = m_ctx.search(m_szDC, searchFilter,
				new Object[] { accountName }, searchControls);

		javax.naming.directory.SearchResult searchResult = null;
		if (results.hasMoreElements()) {
			searchResult = (javax.naming.directory.SearchResult)results.nextElement();

			// make sure there is not another item available, there should be
			// only 1 match
			if (results.hasMoreElements()) {
				System.err.println("Matched multiple users for the accountName: "
								+ accountName);
				return null;
			}
		}

		return searchResult;
	}

	/**
	 * A user's SID is the domain SID plus a final relative ID; replacing that last part with
	 * primaryGroupID gives the primary group's SID, e.g. "S-1-5-21-1-2-3-1105" with "600" becomes
	 * "S-1-5-21-1-2-3-600". objectSid arrives as byte[] because JndiAction lists it as binary.
	 */
	public String getPrimaryGroupSID(javax.naming.directory.SearchResult srLdapUser)
			throws NamingException {
		byte[] objectSID = (byte[]) srLdapUser.getAttributes().get("objectSid")
				.get();
		String primaryGroupID = (String) srLdapUser.getAttributes()
				.get("primaryGroupID").get();

		String strObjectSid = decodeSID(objectSID);

		return strObjectSid.substring(0, strObjectSid.lastIndexOf('-') + 1)
				+ primaryGroupID;
	}

	public String findGroupBySID(DirContext ctx, String ldapSearchBase, String sid)
			throws NamingException {

		// The SID text is inserted into the filter as given.
		String searchFilter = "(&(objectClass=group)(objectSid=" + sid + "))";

		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		NamingEnumeration results = ctx.search(ldapSearchBase, searchFilter,
				searchControls);
		// Returns the group's sAMAccountName only for exactly one match; null for none or several.
		if (results.hasMoreElements()) {
			javax.naming.directory.SearchResult searchResult = (javax.naming.directory.SearchResult) results
					.nextElement();

			// make sure there is not another item available, there should be
			// only 1 match
			if (results.hasMoreElements()) {
				System.err
						.println("Matched multiple groups for the group with SID: "
								+ sid);
				return null;
			} else {
				return (String) searchResult.getAttributes()
						.get("sAMAccountName").get();
			}
		} else {
			return null;
		}
	}

	/**
	 * Turns a binary SID into "S-revision-authority-sub1-..."; e.g. bytes
	 * {1,2,0,0,0,0,0,5,21,0,0,0,16,39,0,0} give "S-1-5-21-10000". The array must hold at least 8 +
	 * 4 × count bytes.
	 */
	public static String decodeSID(byte[] SID) {

		/*
		 *
		 * The binary data is in the form: byte[0] - revision level byte[1] - count
		 * of sub-authorities byte[2-7] - 48 bit authority (big-endian) and then
		 * count x 32 bit sub authorities (little-endian)
		 *
		 */

		StringBuilder strSID = new StringBuilder("S-");

		// get version
		int revision = SID[0];
		strSID.append(Integer.toString(revision));

		// next byte is the count of sub-authorities
		int countSubAuths = SID[1] & 0xFF;

		// get the authority
		long authority = 0;

		for (int i = 2; i <= 7; i++) {
			// Byte i lands at shift 8 × (7 − i), so byte 7 is the least significant.
			authority |= ((long) SID[i]) << (8 * (5 - (i - 2)));
		}
		strSID.append("-");
		// The authority is written in hex, so an authority of 16 appears as "10".
		strSID.append(Long.toHexString(authority));

		// iterate all the sub-auths
		int offset = 8;
		int size = 4; // 4 bytes for each sub auth

		for (int j = 0; j < countSubAuths; j++) {
			long temp = 0;
			// already in little-endian order ! get a long with this
			for (int k = 0; k < size; k++) {
				// Masking with 0xFF keeps bytes above 127 from turning negative; e.g. 16 and 39
				// give 16 + 39 × 256 = 10000.
				temp |= (((long) (SID[offset + k] & 0xFF)) << (k * 8));
			}

			strSID.append("-");
			strSID.append(temp);

			offset += size;
		}

		return strSID.toString();

	}

	public String getUserAttributes(javax.naming.directory.SearchResult result)
			throws NamingException {

		if (result == null)
			return "";

		// 1st thing
		String szUserName = (String) result.getAttributes().get("cn").get();
		szUserName = "CN=" + szUserName;
		szUserName += "; PRINCIPAL=";

		String szRet = szUserName
				+ (String) result.getAttributes().get("userPrincipalName")
						.get();

		String szExt = null;
		try {
			szExt = (String) result.getAttributes().get("givenName").get();
		} catch (Exception e) {
		}
		if ((szExt != null) && (!szExt.isEmpty())) {
			szRet += ";";
			szRet += "FIRSTNAME=" + szExt;
		}

		szExt = null;
		try {
			szExt = (String) result.getAttributes().get("initials").get();

		} catch (Exception e) {
		}
		if ((szExt != null) && (!szExt.isEmpty())) {
			szRet += ";INITIALS=" + szExt;
		}

		szExt = null;
		try {
			szExt = (String) result.getAttributes().get("sn").get();

		} catch (Exception e) {
		}
		if ((szExt != null) && (!szExt.isEmpty())) {
			szRet += ";LASTNAME=" + szExt;
		}


		szExt = null;
		try {
			szExt = (String) result.getAttributes().get("personalTitle").get();

		} catch (Exception e) {
		}
		// Unlike the fields above, an empty title is still appended.
		if (szExt != null) {
			szRet += ";TITLE=" + szExt;
		}


		return szRet;

	}

	/**
	 * Only HttpsURLConnection's default socket factory is replaced; any failure is ignored and
	 * leaves the previous factory in place.
	 */
	public static void disableCertificateValidation() {
		// Install a socket factory using the platform's default trust managers
		// (picks up the currently configured javax.net.ssl.trustStore)
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		}
	}

	/**
	 * Expects the server address and a principal name, then runs login, context creation and each
	 * query in turn, ending with System.exit.
	 */
	public static void main(String[] args) throws GSSException {

		boolean bUseSSL = true;
		String szDomain = "";
		String szUserName = "";

		// ------------------------------------------------
		// 1st parameter IP Address of LDAP server
		// 2nd parameter user name (full name with domain)
		// ------------------------------------------------
		if (args.length > 1) {
			// Get the used specified parameter(s).
			String szIPAddr = args[0];
			String szUserName2 = args[1];

			if (RxTools.isWindowsOS()) {

				// The returned name is discarded; the call still sets both Kerberos system
				// properties.
				GetTicketPrincipalName();
				// Domain user connectivity
				System.setProperty("javax.net.ssl.trustStore", "C:\\projects\\Romexis\\Romexis_All\\InstallCert\\jssecacerts");
				String szName = System.getProperty("user.name");
				String szDNSDomain = System.getenv("USERDNSDOMAIN");

				// On Windows the principal is rebuilt as user.name@USERDNSDOMAIN and replaces the
				// argument when they differ, ignoring case.
				szUserName = szName + "@" + szDNSDomain;
				if (!szUserName2.toLowerCase().equals(szUserName.toLowerCase())) {
					// Given user name differs from the signed on user
					System.out.println("Given name not a principal: " + szUserName2);
					szUserName2 = szUserName;
				}
			} else {

				String szServer = "dc01.example";
				String szCACertFile = "jssecacerts_" + szServer;
				try {

					// Check if SS0 certificate exists

					File fcheck = new File(szCACertFile);
					boolean bExists = fcheck.exists();
					if (!bExists) {


						// When the keystore file is absent and LoginModule.getAndSetSSLCertificate
						// returns false, the server certificate from port 636 is saved into that
						// file and set as the trust store.
						if (!LoginModule
								.getAndSetSSLCertificate(
										"corp.example",
										null)) {

											ServerCertificateTools.AddServerCertificate(szServer, 636, bUseSSL);
											System.out.println("Keystore:'" + szCACertFile + "' created");

																	// Set to environment for addtional certificates.
										System.setProperty( "javax.net.ssl.trustStore", szCACertFile);
										}

					} else {

												// Set to environment for addtional certificates.
						System.setProperty( "javax.net.ssl.trustStore", szCACertFile);

					}

				}catch(Exception e){

					e.printStackTrace(System.out);

				}

			}

			// for performing the JNDI lookups:

			LDAPQuery ldap = new LDAPQuery(szIPAddr, szUserName2, bUseSSL);

			String szUser = "testaccount";
			String szPwd = "<password>";
			// Authentication must come first because CreateContext reads the Subject of
			// m_loginContext.
			boolean bAuth = ldap.AuthNonSignedOnUser(szUser, szPwd);
			if (bAuth)
				System.out
						.println("Non SS0 user '" + szUser + "'  authenticated successfully");
			else
				System.out
						.println("ERROR: Non SS0 user '" + szUser + "'  FAILED to authenticate!!");

			// If success .. we can create the context now.

			if (!ldap.CreateContext()) {
				System.out.println("ERROR: Could not create context!!");
				// Make sure we close contect (which might have authenticated!)!!!......
				ldap.CloseContext();
				System.exit(0);
			}

			int iRet = 0;

			String szPrincName = "testuser";
			String szBaseDomain = "DC=CORP,DC=EXAMPLE";

			System.out.println("Get groups of user: " + szPrincName);
			ldap.memberOfGroups(szPrincName, szBaseDomain);

			javax.naming.directory.SearchResult result = null;

			System.out.println("Lookup user info of given account");
			System.out.println("===============================================");
			try {
				result = ldap.findAccountByAccountName("testuser");
				System.out
						.println("Account's 'testuser'  contentname (cn) = "
								+ ldap.getUserAttributes(result));
			} catch (NamingException nm) {
				System.out.println("naming exception");
				ldap.CloseContext();
				System.exit(0);
			}

			System.out.println("Get all Groups in all OUs");
			System.out.println("===========");
			iRet = ldap.getOUUnits();

			// Both lists are walked together, relying on them having the same length.
			ListIterator it = ldap.m_ListGroup.listIterator();
			ListIterator it2 = ldap.m_ListGroupQuery.listIterator();

			String szName;
			String szOU;

			System.out.println("LINKED LISTS");
			while (it.hasNext()) {

				szName = it.next().toString();
				szOU = it2.next().toString();

				String szFull = String.format("%1$62s  ***OUS: %2$s", szName,
						szOU);

				System.out.println(szFull);

			}

			System.out.println("Return code " + iRet);
			System.exit(0);

		} else {

			System.out.println("Usage: LDAP IPAddess ADAccountOperator");

		}

	}

	// event handling callback to bind and perform JNDI operations
	class JndiAction implements PrivilegedAction {

		/**
		 * A non-static inner class, so it writes the outer m_ctx and reads m_szIPAddr and
		 * m_bUseSSL; run returns null and the result is delivered through m_ctx.
		 */
		private String[] args; // JNDI operation arguments

		// initialize this action object
		public JndiAction(String[] args) {
			this.args = args.clone();
		}

		public Object run() {
			performJndiOperation(args);
			return null;
		}

		private void performJndiOperation(String[] args) {
			Object obj = null;

			// list of JNDI properties
			Hashtable env = null;

			if (m_bUseSSL) {

				System.out.println("Using LDAP over SSL");
				env = new Hashtable(11);
				env.put("java.naming.factory.initial",
						"com.sun.jndi.ldap.LdapCtxFactory");
				env.put("java.naming.security.protocol", "ssl");
				env.put("java.naming.provider.url", "ldaps://" + m_szIPAddr + ":636");

				// Use (java.naming.security.authentication) Kerberos GSSAPI to
				// leverage
				// on the already established Kerberos ticket as referred in the
				// login.conf/krb5.ini for the signed on user
				env.put("java.naming.security.authentication", "GSSAPI");
				// GSSAPI with useSubjectCredsOnly takes Kerberos credentials from the Subject
				// active under Subject.doAs, which is why CreateContext runs this action that way.
				env.put("javax.security.auth.useSubjectCredsOnly", "true");
				env.put("javax.security.sasl.maxbuf", "16384");

				// Values of this attribute are returned as byte[], which getPrimaryGroupSID casts
				// to.
				env.put("java.naming.ldap.attributes.binary", "objectSID");

			} else {

				// Same settings as the SSL branch except for the missing security protocol and the
				// plain ldap URL on port 389.
				System.out.println("NOTE! Using LDAP without security (SSL)");
				env = new Hashtable(11);
				env.put("java.naming.factory.initial",
						"com.sun.jndi.ldap.LdapCtxFactory");
				env.put("java.naming.provider.url", "ldap://" + m_szIPAddr + ":389");

				// Use (java.naming.security.authentication) Kerberos GSSAPI to
				// leverage
				// on the already established Kerberos ticket as referred in the
				// login.conf/krb5.ini for the signed on user
				env.put("java.naming.security.authentication", "GSSAPI");
				env.put("javax.security.auth.useSubjectCredsOnly", "true");
				env.put("javax.security.sasl.maxbuf", "16384");

				env.put("java.naming.ldap.attributes.binary", "objectSID");

			}

			try {

				// get a handle to an Initial DirContext
				m_ctx = new InitialDirContext(env);

			} catch (NamingException ne) {
				// On failure m_ctx keeps its previous value.
				ne.printStackTrace();
			}
		}
	}

}
