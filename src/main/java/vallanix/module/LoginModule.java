/*
 * Provides a login screen panel and the static routines that authenticate a user against the
 * application's user store and, for names of the form name@domain, against an LDAP directory
 * server. The panel hosts a LoginDialog subclass built in createUI; its OK and change-password
 * actions call back into onOK and onChangePassword, which call login and pass the outcome to the
 * host application through loginDone. For local names, login compares the typed password with the
 * stored value and applies a lockout counter and a password-age rule kept in person attributes.
 * For directory names, it binds to the server and then syncs the local user's group memberships
 * from mapped directory groups, or creates the local user from directory data. initModule must run
 * before createUI, since the dialog needs the application frame and resource proxy.
 */
package vallanix.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.RxCr;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import vallanix.admin.resource.ADGroupDlg;
import vallanix.admin.resource.ADGroupMap;
import vallanix.admin.resource.InCorrectGroupException;
import vallanix.admin.resource.UserAdmDlg;
import vallanix.res.ResResource;
import vallanix.tools.ChangePasswordDlg;
import vallanix.tools.LDAPQuery;
import vallanix.tools.LoginDialog;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.tools.ServerCertificateTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.ChangePasswordException;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Device;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

public class LoginModule extends javax.swing.JPanel implements IRxModule {

	/**
	 * User ID that getDefaultUser looks up.
	 */
	private static final int DEFAULT_UID = 1;
	private RxTextField		m_FieldUsername;
	private RxPasswordField	m_FieldPassword;
	private String			m_LastUsername;
	private boolean			m_bPwdRequired;
	private boolean			m_bSwipeRequired;
	/**
	 * Created in createUI and null until then; onOK, onCancel, onChangePassword and getUser all
	 * dereference it.
	 */
	private LoginDialog	m_LD;
	/**
	 * Set to this in createUI; LoginDialogM forwards OK and change-password through it.
	 */
	private LoginModule m_LM; // inner class käyttöön
	/**
	 * Holds the dialog's fields; createUI pins its size to its preferred size, and paintComponent
	 * centres the logo on its width.
	 */
	private JPanel			m_InnerPanel;
	private Component		m_parentComponent;
	private IResourceProxy	m_ResourceProxy;
	private JLabel m_BufferV;
	/**
	 * Invisible label; paintComponent only reads its bounds to get a Rectangle whose width it then
	 * overwrites.
	 */
	private JLabel m_BufferH;
	private Frame m_ParentFrame; 
	private String m_ImageName = null;
	boolean m_isClinicCare; 
	private static final Color m_BGC = LAFConstants.BACKGROUND;
	private static final Object IncorrectUserException = null;
	private IRxApplication m_App;
	private JLabel	m_LoggedInUser;
	private JPanel	m_LogoutPanel;
	/**
	 * When true, the constructor leaves out the logout row and createUI disables AD logon in the
	 * dialog.
	 */
	private boolean m_bIsConfig = false;
	private boolean once=true;
	/**
	 * onOK passes this to login, where AD logon is tried only if it is set and the username
	 * contains '@'.
	 */
	private boolean m_bADLogonRequired=false;
	/**
	 * Selects LDAP over SSL for the bind that login makes.
	 */
	private boolean m_bADSSLRequired=false;
	
	/**
	 * Panel-sized copy of the stretched background, rebuilt when the panel size changes or when
	 * calcSize clears it.
	 */
	private BufferedImage backgroundImage;
	/**
	 * Recomputed on each paint and static, so every instance sees the values from the last one
	 * painted.
	 */
	public static int m_SplashPosX;
	public static int m_SplashPosY;
	
	
	/**
	 * Fills with the background colour and draws the cached background. On panels at least 500 by
	 * 500 it also draws the logo above the centred login box. The superclass paints last; because
	 * the panel is not opaque, that call does not fill over what was drawn here.
	 */
	@Override
    public void paintComponent(Graphics g) {

		
		//painting background
		g.setColor(m_BGC);
		int height = getHeight();
		int width = getWidth();
		g.fillRect(0,0, width, height);
		
        
        // Rebuilding only on a size change keeps the bilinear scaling out of ordinary repaints.
        if (backgroundImage == null
                || backgroundImage.getWidth() != width
                || backgroundImage.getHeight() != height)
        {
        	    ImageIcon icon = ResApp.loadIcon("background_romexis_stretched.png");
        	    
        	    backgroundImage = GraphicsEnvironment
        		        .getLocalGraphicsEnvironment().getDefaultScreenDevice()
        		        .getDefaultConfiguration()
        		        .createCompatibleImage(getWidth(), getHeight(),Transparency.OPAQUE);

			// Draw the scaled instance
			Graphics2D g2d = backgroundImage.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(icon.getImage(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), null);
			g2d.dispose();
        }
        // draw the pre-rendered image
        g.drawImage(backgroundImage, 0, 0,null);
		
		// Below 500 in either direction no logo is drawn.
		if (getWidth() >= 500 && getHeight() >= 500){
			
			Rectangle r=m_BufferH.getBounds();
			// Left edge of the centred inner panel: for a 1000-wide panel and a 300-wide inner
			// panel this is 500 - 150 = 350.
			r.width = getSize().width/2 - m_InnerPanel.getWidth()/2;
			Image buffered_Image = ResBase.loadIcon("romexis_splash.png").getImage();
			
			// paint the logo
			int imgW = buffered_Image.getWidth(null);
			int imgH = buffered_Image.getHeight(null);
			
			// On small screens the logo goes to the top
			if (height > 700){
				// Centres the logo on the inner panel: with r.width 350, inner width 300 and logo
				// width 400, x = 350 - 50 = 300, so the logo spans 300 to 700 around the centre at
				// 500.
				m_SplashPosX =  r.width - (imgW - m_InnerPanel.getWidth()) / 2;
				// Places the logo just above the logout row and the login box: with height 800,
				// inner 200, logout 30 and logo 100, y = 400 - 230 - 100 = 70.
				m_SplashPosY = ((getHeight()/2)) - (m_InnerPanel.getHeight()+ m_LogoutPanel.getHeight()) - imgH;
			}else{
				m_SplashPosX =  r.width - (imgW - m_InnerPanel.getWidth()) / 2;
				m_SplashPosY = 0;
			}
			
			g.drawImage(buffered_Image, m_SplashPosX,  m_SplashPosY , null);
			super.paintComponent(g);
			
			
		}else{
			super.paintComponent(g);
		
		}

		
	
	}
	
	boolean never=false;
	Dimension m_OldParentSize=null;
	public LoginModule(boolean isClinicCare) {
		
		// Regular login screen, with the logout row shown.
		this(isClinicCare, false);
	}
	
	boolean m_CreateUIDone = false;
	
	/**
	 * Builds only the surrounding layout; the login fields are added later by createUI. Horizontal
	 * glue on both sides and vertical glue above and below centre the column that holds the logout
	 * row and the inner panel.
	 */
	public LoginModule(boolean isClinicCare,boolean isConfig) {
	
		m_bIsConfig = isConfig;
		
		
		m_isClinicCare = isClinicCare; 
		if(m_isClinicCare){ 		   
		    m_ImageName = "bg_compacti_silhouette.png";
		}
		
		
		
		m_InnerPanel=new JPanel();
		m_InnerPanel.setLayout(new BoxLayout(m_InnerPanel,BoxLayout.Y_AXIS));
		
		
		
		// Left non-opaque so the superclass painting does not cover the background image drawn in
		// paintComponent.
		this.setOpaque(false);
		this.setBackground(m_BGC);
		m_InnerPanel.setBackground(m_BGC);
		m_InnerPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_InnerPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
	
		m_BufferV=new JLabel(" ");
		m_BufferV.setVisible(false);
		m_BufferH=new JLabel("");
		m_BufferH.setVisible(false);
		JPanel xp=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		xp.setOpaque(false);
		xp.add(Box.createVerticalGlue());
		
		m_LogoutPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_LogoutPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_LogoutPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		m_LogoutPanel.setOpaque(false);
		JButton	b=new JButton(ResApp.T_LOGOUT);
		
		// Logs out through the application and resets the label; the login fields are not cleared
		// here.
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_App.logout();
				m_LoggedInUser.setText(ResResource.L_LOGGED_NONE);
			}
		});
		
		JLabel	loggedinusr=new	JLabel(ResResource.L_CURRENTLY_LOGGED_IN+ ": ");
		m_LoggedInUser=new JLabel(ResResource.L_LOGGED_NONE);
		loggedinusr.setForeground(Color.WHITE);
		m_LoggedInUser.setForeground(Color.WHITE);
		m_LoggedInUser.setFont(m_LoggedInUser.getFont().deriveFont(Font.BOLD));
		
		m_LogoutPanel.add(Box.createHorizontalGlue());
		m_LogoutPanel.add(loggedinusr);
		m_LogoutPanel.add(m_LoggedInUser);
		m_LogoutPanel.add(Box.createHorizontalStrut(8));
		m_LogoutPanel.add(b);
		m_LogoutPanel.add(Box.createHorizontalGlue());
		Dimension d=m_LogoutPanel.getMinimumSize();
		
		// A large maximum width lets BoxLayout stretch the row across the column while its height
		// stays at the minimum.
		d.width=9999;
		m_LogoutPanel.setMaximumSize(d);
		
		if (!m_bIsConfig) {
			xp.add(m_LogoutPanel);
			xp.add(Box.createVerticalStrut(8));
		} 
		xp.add(m_InnerPanel);
		xp.add(Box.createVerticalGlue());
		xp.setBackground(m_BGC);
		this.add(Box.createHorizontalGlue());
		this.add(xp);
		this.add(Box.createHorizontalGlue());
	
		// Each resize re-runs calcSize so the background image is rebuilt for the new size.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				calcSize(getParent().getSize(),false);
							
			}
		});
		
	}
	/**
	 * Makes the panel exactly as large as its parent. The values passed in parentSize are ignored
	 * and overwritten in place with the parent's current size, so the caller's Dimension object
	 * changes too. Clearing backgroundImage makes paintComponent rebuild it. A parent must be
	 * present, since getParent() is dereferenced.
	 */
	public void calcSize(Dimension parentSize, boolean force){
		
		Dimension d = getParent().getSize();
		m_OldParentSize = new Dimension(d);
		
		// the given size is replaced by the parent's current size
		d = getParent().getSize();
		parentSize.width = d.width;
		parentSize.height = d.height;
		
		backgroundImage=null;
		this.setPreferredSize(parentSize);
		this.setSize(parentSize);
		repaint();		
		
	}
	
	/**
	 * The dialog's constructor reads the swipe and password flags, so they must be set before
	 * createUI; the password flag is also read on each login and in setInitialFocus.
	 */
	public void setSwipeRequired(boolean req) { m_bSwipeRequired=req; }
	public void setPwdRequired(boolean req) { m_bPwdRequired=req; }
	public void setLastUsername(String s) { m_LastUsername=s; }
	public void setADLogonRequired(boolean req) { m_bADLogonRequired=req;}
	public void setADSSLRequired(boolean req) { m_bADSSLRequired=req;}
	
	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App=app;
		m_ResourceProxy=app.getResourceProxy();
		m_parentComponent=app.getMainFrame();
		
		
		
	}

	
	 @Override
	 public String isBusyOnBackground(){
		    return null;
	 }
	 
	@Override
	public void loadServices() {
		
		// Do nothing
	}

	@Override
	public void exitModule() {
		// Do nothing
		
	}
	
	@Override
	public String getName() {
		return "Login";
	}
	
	@Override
	public int[] getVersion() {
		return new int[] { 0,0,0,1 };
	}
	
	@Override
	public int getHelpCode() {
		return 800;
	}

	@Override
	public void setSelected() {
		
			if (m_App != null && m_App.getCurrentUser() != null && m_LoggedInUser != null) {
				m_LoggedInUser.setText(m_App.getCurrentUser() == null ? ResResource.L_LOGGED_NONE :
					 m_App.getCurrentUser().getName());
			}
		
		
		setInitialFocus();
	}

	@Override
	public void frameMoved() {
		// Do nothing
	}
	
	@Override
	public void setPatient(CPatient patient) {
		
	}

	@Override
	public void setUser(CUser user) {
		if (m_App != null && m_App.getCurrentUser() != null && m_LoggedInUser != null) {
			m_LoggedInUser.setText(m_App.getCurrentUser() == null ? ResResource.L_LOGGED_NONE :
				 m_App.getCurrentUser().getName());
		}
	
		
	}

	@Override
	public boolean needsPatient() {
		// This class never needs a patient in order to operate
		return false;
	}
	
	@Override
	public JComponent getMainPanel() {
		return this;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	/**
	 * Deferred with invokeLater so focus is requested after pending events and layout; before the
	 * dialog exists only the panel gets focus. When no password is needed the username is cleared;
	 * otherwise only the password is cleared, so the last name stays for retyping the password.
	 */
	public void setInitialFocus() {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				LoginModule.this.requestFocusInWindow();
				if (m_LD!=null) {
					m_LD.setUsernameFocus();
					if (!m_bPwdRequired) {
						m_LD.clearUsername();
					}	else {
						m_LD.clearPassword();
					}
				}
				
			}
		});
		
	}

	/**
	 * Runs when the dialog's OK fires. Errors are matched by exact class, so subclasses of the two
	 * login exceptions take the other branch and get a stack trace. Every failure shows its
	 * message in an error box, and a ChangePasswordException then opens the change-password
	 * dialog. On success the user goes to the application through loginDone and both fields are
	 * cleared.
	 */
	protected void onOK() {
		
		User user=getUser();
		CUser uu = null;
		Device dev;
		try {
			dev=m_App.getClientWorkstation();
			// onlyUserGroupUpdate is passed as false, so AD logons also run group sync and, when
			// needed, user creation.
			uu=login(m_ResourceProxy,dev,m_bPwdRequired,user,m_bADLogonRequired, false, m_bADSSLRequired);
		} catch (Exception e) {
			
			if(e.getClass()==IncorrectUserException.class || e.getClass()==ChangePasswordException.class){
				// With swipe input the username came from the card, so it is cleared along with
				// the password.
				if (m_LD.isSwipe()) {
					m_LD.clearUsername();
				}
				m_LD.clearPassword();
				
				
			}else{
				e.printStackTrace();
			}
			String s=ResResource.T_ERR_LOGIN;
			JOptionPane.showMessageDialog(m_parentComponent,e.getMessage(),s,JOptionPane.ERROR_MESSAGE);
			if(e.getClass()==ChangePasswordException.class){
					onChangePassword();
				}
			
			return;
		}
		
		
		
		m_App.loginDone(uu);
		m_LD.clearPassword();
		m_LD.clearUsername();
	}
	
	protected void onChangePassword() {
		
		// The dialog receives a User built from the current field values.
		User user=getUser();
		try {
			ChangePasswordDlg dlg=new ChangePasswordDlg(m_ParentFrame,user,m_ResourceProxy, m_App);
			dlg.setVisible(true);
			m_LD.clearPassword();
			
		} catch (Exception e) {
			String s="";
			String t=ResResource.T_ERR_LOGIN;
			JOptionPane.showMessageDialog(this,e.getMessage(),t,JOptionPane.ERROR_MESSAGE);
		}	
	}
	
	/**
	 * Reports a cancelled login to the application as a null user; the dialog's own cancel,
	 * defined in createUI, does not call this.
	 */
	protected void onCancel() {
		m_App.loginDone(null);
		m_LD.clearPassword();
	}

	@Override
	public boolean createUIDone(){
		
		return m_CreateUIDone;
	}
	

	@Override
	public void createUI(){
	
		m_LM=this;

		 // Local subclass that renders into the module's inner panel and routes OK and
		 // change-password to the module after the base handlers run; its cancel only clears the
		 // fields and refocuses.
		 class LoginDialogM extends LoginDialog{
		    	
		    	LoginDialogM(Frame parent){
			   	
		    		super(parent);
		    		    		
		    		setHelpText("Welcome to Taltalor Romexis");
		    		this.createUI(LoginModule.this.m_InnerPanel, LoginModule.this.m_ResourceProxy,false, LoginModule.this.m_bPwdRequired, ResResource.L_LOGIN, ResResource.T_ERR_LOGIN,false,LoginModule.this.m_bSwipeRequired, true, true);
		    		
			    }
		    	
		    	@Override
		    	public void onOK(){
		    		super.onOK();
		    		LoginModule.this.m_LM.onOK();
			    }
		    	
		    	@Override
		    	public void onChangePassword(){
		    		super.onChangePassword();
		    		LoginModule.this.m_LM.onChangePassword();
			    }
			    
		    	@Override
		    	public void onCancel(){
		    		LoginModule.this.m_LD.clearUsername();
			    	LoginModule.this.m_LD.clearPassword();
			    	LoginModule.this.setInitialFocus();
			    }			    
			
		    }
		
		m_LD = new LoginDialogM(m_App.getMainFrame());
		
		if (m_bIsConfig) {
			m_LD.disableADLogonRequired();
		}
		
		 // Pinning minimum, maximum and size to the preferred size stops the vertical BoxLayout
		 // from stretching the form.
		 Dimension d=m_InnerPanel.getPreferredSize();
		 m_InnerPanel.setMinimumSize(d);
		 m_InnerPanel.setMaximumSize(d);
		 m_InnerPanel.setSize(d);
		 
		 if(getParent() != null){
			 getParent().setBackground(m_BGC);
		 }
		 m_CreateUIDone = true;
	}

	/**
	 * A new User carrying only the typed username and password, built on each call.
	 */
	public User getUser() {
		User user=new User();
		user.setUsername(m_LD.getUsername());
		user.setPassword(m_LD.getPassword());
		return user;
	}
	
	public static String crPwd(String pwd) {
		return RxCr.crypt(pwd);
	}

	/**
	 * Returns false only when a positive maximum age is set in setting 3 and the gap that
	 * getDateDiff gives between the change date and today exceeds it. A value of 0 or less,
	 * including the default -1, turns the check off. With a maximum of 90, an age of 90 passes and
	 * 91 fails.
	 */
	public static boolean checkPasswordAge(int dPasswordChanged,int dToday) {
		
		boolean ret=false;
		int iPasswordAge;
		int iPasswordMaxDays = 0;
		iPasswordMaxDays= RxSettings.getGN(3,-1);
		if (iPasswordMaxDays > 0){ 
			iPasswordAge=RxTimeTools.getDateDiff(dPasswordChanged,dToday);
			if (iPasswordAge > iPasswordMaxDays) ret= false;
			else							     ret= true;	
		}else{
			ret=true;
		}
		return ret;

	}


	/**
	 * Reloads the user by username rather than using uu's copy, sets attribute 109 to today's date
	 * on a clone, and stores the clone together with the original. Any failure in these steps is
	 * rethrown as an IncorrectUserException with a fixed message, dropping the cause.
	 */
	public static void updatePwdUpdateDate(CUser  uu, IResourceProxy resourceProxy) throws Exception{

		
		User searchU = new User();
		searchU.setUsername(uu.getUser().getUsername());
		LinkedList l=null;
		User userNow = null;
		CUser uuNow=null;
		CPerson pNow = null;
		try {
			userNow = resourceProxy.getUser(searchU);
			uuNow=resourceProxy.getCUser(userNow);
			pNow = uuNow.getCPerson().clone(); 
			// password update date
			pNow.setAttrib(109,RxTimeTools.getDateInt());
			resourceProxy.updateCPerson(uuNow.getCPerson(), pNow);
		} catch (Exception e){
			throw new IncorrectUserException(ResResource.E_PWD_UPDATE_MISSED);
		}
		
		return;
	}
	
	/**
	 * The result is just the directory bind made with the given name and password.
	 */
	public boolean authenticateADUser(LDAPQuery ldapquery, String username, String password){
		
		int cntr = 0;
		
		if (ldapquery.AuthNonSignedOnUser(username, password)==false) { // AD authentication
		return false;
		}
		
		
		return true;
	}

	
	
	/**
	 * Returns one membership for each existing local group whose ID is in the set mapped from the
	 * user's directory groups, in the order the local groups are listed. Each early failure, from
	 * a missing domain server to no mapped groups, closes the LDAP context and returns null. A
	 * mapped ID with no existing group is dropped silently, so an empty list can also come back.
	 */
	private static LinkedList<GroupMembership> getADUserGroupMemberships(IResourceProxy resourceProxy, String actualusername, boolean tryssl, String password, boolean onlyNonSSO) {
				
		int cntr = 0;

		LinkedList<GroupMembership> ret = null;		
		String actn = "";
		StringTokenizer st1 = new StringTokenizer(actualusername,"@");
		String base = "";
		
		// For name@domain the first token is the account name; a name without '@' leaves it empty.
		if (st1.countTokens() > 1) {
			actn = st1.nextToken();
		}
		
		// Single sign-on stays on only when onlyNonSSO allows it, the domain environment variable
		// exists, and the ticket principal is null or equals the full username.
		boolean sso=true; // single sign on
		if (onlyNonSSO) {sso = false;}
		
		// single sign on is possible only inside a Windows domain
		if (System.getenv("USERDNSDOMAIN")==null ) { 
			sso = false;
		}
		// single sign on only for the user signed in to Windows
		if (sso) {
			String	username_sso=LDAPQuery.GetTicketPrincipalName();
			if (username_sso != null && username_sso.contentEquals(actualusername)==false) {
				// not actual windows authenticated user
				sso = false;
			}
		}
		
		
		// Second token for name@domain; with no '@' the whole name is taken as the domain.
		String dnsdomain = st1.nextToken(); 
		
		if (dnsdomain==null) {
			JOptionPane.showMessageDialog(null, "FAILED: Could not parse user dns domaain", "LDAP Query",JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
			dnsdomain = dnsdomain.toLowerCase();
			
			String map_ky = dnsdomain;
			// get address
			Map domains = ADGroupDlg.getDomainServerMap();
			if (domains==null) {
				System.out.println("getADUserGroupMemberships: (ERROR) Could not create map for domains/servers!");
				return null;
			}
			String address = (String)domains.get(map_ky);
			if (address==null) {
				System.out.println("getADUserGroupMemberships: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
				return null;
			}

			
			// create base parameter from actual domain (example address "a.b.c" -> base = "DC=a,DC=b,DC=c" )
			if (dnsdomain.length() > 0) {
				StringTokenizer st2 = new StringTokenizer(dnsdomain,".");	
				if (st2.countTokens() > 1) {
					base = "DC=" + st2.nextToken();
					while (st2.hasMoreElements()) {
						base += ",DC=" + st2.nextToken();
					}
				}else{
					// A single-label domain such as corp gives DC=corp.
					base = "DC=" + dnsdomain;
				}
			}
			
			// Created per call and closed on every return path below.
			LDAPQuery ldapquery = new LDAPQuery(address, actualusername, tryssl);
	
		   
				
			if (sso) {
				if (!ldapquery.AuthSignedOnUserForLDAP(actualusername)) {
					System.out.println("(Problem) SSO user NOT authenticated!");
					
					ldapquery.CloseContext();
					return ret;
				}
					
		    } 
		    else {
		    	
		    	if (ldapquery.AuthNonSignedOnUser(actn, password)==false) {
					System.out.println("(Problem) No-Signed user NOT authenticated!");
				 	
					ldapquery.CloseContext();
					return ret;
				}
		    }
		    
		    	
				if (ldapquery.CreateContext()==false) {
					System.out.println("(Problem) Could not create LDAP context even user authentication OK!");
					
					ldapquery.CloseContext();
					return ret;
				}
				
				// Groups are searched by the account name before '@', under the DC base built
				// above.
				LinkedList<String> userGroups = ldapquery.memberOfGroups(actn, base);
		
					
				if (userGroups == null) {
					System.out.println("(Note) User's AD groups NULL");
					
					ldapquery.CloseContext();
					return ret;
				}
				if (userGroups.size() == 0) {
					System.out.println("(Note) No AD groups in AD server found for User");
			
					ldapquery.CloseContext();
					return ret;
				}
				
				// Translates directory group names into local group IDs through the stored
				// mapping.
				LinkedHashSet<Integer> agroupIDlist = ADGroupMap.getMappedIDList(resourceProxy,userGroups);
				if (agroupIDlist == null) {
					System.out.println("User Group AD mapping NULL");
					ldapquery.CloseContext();
					return ret;
				}
				if (agroupIDlist.size() == 0 || agroupIDlist.isEmpty()) {
					System.out.println("(Note) User Group AD mapping empty. User is not member of any mapped AD group?");
					ldapquery.CloseContext();
					return ret;
				}
				
				
	 			ret = new LinkedList<GroupMembership>();
				
				// The nested loop intersects the mapped IDs with groups that exist locally.
				LinkedList<CGroup> RomexisGroups = AdmTools.getCGroups(null, resourceProxy);
				
				int len = RomexisGroups.size();
				
				for (int i=0;i<len;i++) {
					
					CGroup cg = RomexisGroups.get(i);
					
					Iterator<Integer> itr = agroupIDlist.iterator();
					while(itr.hasNext()){
						int gID = itr.next();
						if (cg.getGroup().getGroupID()==gID) {
							GroupMembership gu = new GroupMembership();
							gu.setGroupID(cg.getGroup().getGroupID());
							ret.add(gu);
						}
					}
				}
				
				
				System.out.println("User AD group(s) mapped to Romexis group(s) [if any]");
				ldapquery.CloseContext();
				return ret;
	
	}
	// supposed to use only when try to create new user in Romexis
	private static Person getADPerson(String actualusername, boolean tryssl, String password,boolean onlyNONSSO) {
		
		// Returns a Person filled from the directory's attributes for the account, or null when
		// the domain has no server, the bind or context creation fails, or the attribute lookup
		// throws NamingException.
		Person ret = null;		
		
		String actn = "";
		
		StringTokenizer st1 = new StringTokenizer(actualusername,"@");
		
		if (st1.countTokens() > 1) {
			actn = st1.nextToken();
		}
		
		boolean sso=true; // single sign on
		
		// single sign on is possible only inside a Windows domain
		if (System.getenv("USERDNSDOMAIN")==null ) { 
			sso = false;
		}
		// single sign on only for the user signed in to Windows
		if (sso) {
			String	username_sso=LDAPQuery.GetTicketPrincipalName();
			if (username_sso !=null && username_sso.equals(actualusername)==false) {
				// not actual windows authenticated user
				sso = false;
			}
		}
		
		
		String dnsdomain = st1.nextToken(); 
		
		if (dnsdomain==null) {
			JOptionPane.showMessageDialog(null, "FAILED: Could not parse user dns domaain", "LDAP Query",JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
			dnsdomain = dnsdomain.toLowerCase();
			
			Map domains = ADGroupDlg.getDomainServerMap();
			
			if (domains==null) {
				return null;
			}
			
			String address = (String)domains.get(dnsdomain);
			if (address==null) {
				System.out.println("getADPerson: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
				return null;
			}

			
			LDAPQuery ldapquery = new LDAPQuery(address, actualusername, tryssl);
	
		    if (sso) {
				if (ldapquery.AuthSignedOnUserForLDAP(actualusername)==false) {
					System.out.println("(Problem) SSO user NOT authenticated!");
					ldapquery.CloseContext();
					return ret;
				}
					
		    } 
		    else {
		    	
		    	if (ldapquery.AuthNonSignedOnUser(actn, password)==false) {
					System.out.println("(Problem) Non-Signed user NOT authenticated!");
				 	ldapquery.CloseContext();
					return ret;
				}
		    }
		    
				if (ldapquery.CreateContext()== false) {
					System.out.println("(Problem) Could not create LDAP context even SSO user authenticated OK!");
					ldapquery.CloseContext();
					return ret;
				}
					
	
					String account = actn;
	
					System.out.println("Lookup user info of given account in AD: " + actn);
					
					
					// Get user info from AD, valuable if need to create a new user in Romexis
				    String firstname = "";
				    String lastname = "";
				    String initials = "";
				    String title = "";
					try {	
						
						String uinfo = ldapquery.getUserAttributes(ldapquery.findAccountByAccountName(account));
						
						// The attribute text is read as name=value pairs separated by ';'. A pair
						// without '=' is skipped, and only the text up to a second '=' is kept as
						// the value. For FIRSTNAME=x;LASTNAME=y the names become x and y.
						StringTokenizer st2 = new StringTokenizer(uinfo,";");
						while (st2.hasMoreTokens()) {
							
							String ttok = st2.nextToken();
							
							StringTokenizer st3 = new StringTokenizer(ttok,"=");
							
							String attname="";
							String attval="";
							
							if (st3.countTokens() > 1) {
								attname = st3.nextToken();
								attval = st3.nextToken();
							}
							
							// Names are matched by substring in this order, so the first keyword
							// found wins.
							if (attname.contains("FIRSTNAME")) {	firstname = attval;
							} else
							if (attname.contains("LASTNAME")) {	lastname = attval;
							} else
							if (attname.contains("INITIALS")) {	initials = attval;
							} else	
							if (attname.contains("TITLE")) {  title = attval;    // role
							}
					    }
					} 
					catch (NamingException e) {
						System.out.println("naming exception");
						ldapquery.CloseContext();
						return ret;
						
				}
					 
				// Attributes that were not found stay as empty strings.
				Person user = new Person();
				user.setFirstName(firstname);
				user.setLastName(lastname);
				user.setInitials(initials);
				user.setTitle(title);
				
	            ldapquery.CloseContext();
				return user;
	
	}
	
	/**
	 * Replaces the user's group memberships with those mapped from the directory when they differ.
	 * It returns the same uu object when nothing changed, the updated user after a database
	 * update, or null when no mapped groups exist or the update failed. login tells these cases
	 * apart by object identity.
	 */
	public static CUser checkAndUpdateADUserGroup(CUser uu, IResourceProxy resourceProxy, String actualusername, boolean tryssl, String password,boolean onlyNonSSO) {
	
		CUser newCU = null;
		
		LinkedList<GroupMembership> agroups = LoginModule.getADUserGroupMemberships(resourceProxy, actualusername, tryssl, password,onlyNonSSO);
		// update user's groups
		
		if ( agroups ==null || agroups.isEmpty()) {
			// The message dialog is modal, so it blocks the login call until it is dismissed.
			JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED, "<html>User Group Problem <br>1. No mapping to any Romesis group? 2. SSO User is a member of Local Admin Group? ...</html>", JOptionPane.WARNING_MESSAGE);
			return newCU;
		}
		
		CPerson per = uu.getCPerson(); 
		User user = uu.getUser();

		CUser newCUdiff = new CUser(per, user, agroups, null);
		
		boolean update=false;
		
		// is required update? --------------
		if(UserAdmDlg.areMembershipsEqual(uu, newCUdiff)==false)  
		{
				update=true;
			}
		if(update){
			try {
				newCU = resourceProxy.updateUser(uu, newCUdiff);
				System.out.println("User group membership updated in DB");
				
			} catch (Exception e1) {
				System.out.println("(DB error) Could not update user group");
			}
		}else{ 
			newCU = uu;
		}
		
		return newCU;
	}
	/**
	 * Creates a local user from directory data and returns a status: 0 done, 1 certificate setup
	 * failed, 2 person data unreadable, 3 no mapped groups, 4 insert threw. login turns 1, 2 and 4
	 * into errors and lets 3 surface when its reload fails. insertUser returns null without
	 * throwing when the person or username already exists, and that still yields 0.
	 */
	public static int createNewUserofAD(IResourceProxy resourceProxy, String actualusername, boolean tryssl, String password,boolean NONSSO) {
		
		// return non-zero, if error
		int ret = 0;
		
		String actn = "";
		StringTokenizer st1 = new StringTokenizer(actualusername,"@");
		if (st1.countTokens() > 1) {
			actn = st1.nextToken();
		}

		// Keystore
		if (tryssl) {
			// The part after '@'; the certificate step runs only when tryssl is set.
			String dnsdomain = st1.nextToken(); 
			if (getAndSetSSLCertificate(dnsdomain,null)==false) {
				System.out.println("Could not get SSL certification. Unable to fecth person data from AD server");
				ret = 1;
				return ret;
			}
			
		}
		
		// -- Person
		Person userofAD = getADPerson(actualusername,tryssl, password, NONSSO);
		if (userofAD==null) {
			System.out.println("Could not get person data from AD server");
			ret = 2;
			return ret;
		}
		
		// -- User
		User user = new User();
		// The local username keeps the full name@domain form, which is the key login uses when it
		// reloads the user.
		user.setUsername(actualusername);
		// AD user name without the domain
		user.setAduserName(actn);
		
		// The person starts with no groups; memberships are attached to the CUser below.
		LinkedList groups = new LinkedList(); 		
		
		// Create new ---------
		CPerson person = new CPerson(userofAD, groups, null);
		// ----------
		
		LinkedList<GroupMembership> ugroups = LoginModule.getADUserGroupMemberships(resourceProxy, actualusername, tryssl, password,NONSSO);
		
		if (ugroups ==null || ugroups.isEmpty()) {
			JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED, "Create User", JOptionPane.WARNING_MESSAGE);
			ret = 3;
			return ret;
		}

		CUser newCU = new CUser(person, user, ugroups, null);
		try {
			insertUser(resourceProxy,newCU);
			
		} catch (Exception e) {
				e.printStackTrace();
				ret = 4;
				return ret;
		}
		
		return ret;
	}
	
	/**
	 * Authenticates a user and returns the reloaded CUser. For names with '@' and attemptADLogon
	 * set, it binds against the directory first, then loads the local record and syncs its groups,
	 * or creates the record from directory data if loading fails. For other names, when a password
	 * is required, it checks the password against the stored value using the lockout and age
	 * rules. Failures come out mostly as IncorrectUserException, or as ChangePasswordException for
	 * an expired password.
	 */
	public static CUser login(IResourceProxy resourceProxy,Device dsWsID, boolean bPwdReq,User u, boolean attemptADLogon, boolean onlyUserGroupUpdate, boolean useSSLLoginToClinicCare) throws Exception {
		String actualusername=u.getUsername();
		
		if (actualusername == null || actualusername.length()==0) {
			throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
		}
		
		String actn = "";
		StringTokenizer st1 = new StringTokenizer(actualusername,"@");
		// A single token means no '@', so the rest of the method treats the name as a local user
		// even when AD was requested.
		if (st1.countTokens() < 2) {
			attemptADLogon = false;  // It was just ordinary user name.
		}
		
		
		String passwd=u.getPassword();
		if (bPwdReq&&(passwd==null || passwd.length()==0)) {
			throw new IncorrectUserException(ResResource.E_PASSWORD_REQUIRED);
		}
		
		if(attemptADLogon){ // Authenticate to AD server
			
			// The tokenizer has not been read yet, so with AD on there are at least two tokens and
			// this takes the account part.
			if (st1.countTokens() > 1) {
				actn = st1.nextToken();
			}else {
				actn = actualusername;
			}
					
			String dnsdomain = st1.nextToken(); 
			
			Map domains = ADGroupDlg.getDomainServerMap();
			
			if (domains==null) {
				System.out.println("login: (ERROR) Could not create map for domains/servers!");
				throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
			}
			String address = (String)domains.get(dnsdomain);
			
			if (address==null) {
				System.out.println("login: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
				throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
			}
			
			// The certificate and truststore step runs before every AD bind, whatever the SSL
			// flag.
			if (getAndSetSSLCertificate(dnsdomain,null)==false) {
				System.out.println("login: (ERROR) Could not get & set SSL certification");
				throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
			}
			
			// This bind only proves the password; the context is closed right after, and group
			// data is fetched later through a new query.
			LDAPQuery ldapquery = new LDAPQuery(address, actualusername, useSSLLoginToClinicCare);
		   
			if (ldapquery.AuthNonSignedOnUser(actn, passwd)==false) {
				ldapquery.CloseContext();
				// password does not match the AD account
				throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
			}else {
				ldapquery.CloseContext();
				System.out.println("Non-SSO user '" + actualusername + "' authenticated");
				// continue (account is authenticated at ldap server)
			}
			
		}
		
		
		User OckyUser = new User();
		OckyUser.setUsername(u.getUsername());
		
		User ulog=null;
		CUser uuNow=null;
		CPerson pNow=null;
		
		try {
			
			ulog = resourceProxy.getUser(OckyUser);
			uuNow=resourceProxy.getCUser(ulog);
			// Changes go to a clone, so the original and the changed person can be passed together
			// to updateCPerson.
			pNow = uuNow.getCPerson().clone();
			
			if(attemptADLogon && !onlyUserGroupUpdate){ // Check AD group membership
				
					/* get user permissions from AD server */
					
			    	CUser newCU = checkAndUpdateADUserGroup(uuNow, resourceProxy, actualusername, true, passwd,true);
			    	
			    	// A different object means the database was updated, so contents are copied
			    	// and permissions recomputed; the same object means the memberships were
			    	// already equal.
			    	if (!(newCU == null) && !(newCU == uuNow) ) {
			    		uuNow.updateContents(newCU); // use updated (AD group and permission changes in Romexis database)
						uuNow.setPermissions(resourceProxy.getPermissions(uuNow.getGroupMemberships()));
						
					}else {
						if (newCU == null) {
						    // No group membership found in AD server or AD group not mapped to
						    // any remaining group in Romexis  
							throw new InCorrectGroupException("User AD group not mapped to any Romexis Group!");
						}
					}
			}
			
			
				
		} 
		
		catch (Exception e){
			
			// Check user group memership in AD, and if user is member of one of Romexis's mapped (AD <-> Romexis) -> allow login
			if (attemptADLogon && !onlyUserGroupUpdate) {
				
				// Any other failure, such as the local user not existing yet, leads to creating
				// the user from directory data and loading it again.
				if (e.getClass() != InCorrectGroupException.class) { 
					
					boolean NONSSO = true; // non sso password login
					
					// Note: it is mandatory that user is already a member in mapped AD group in AD server!
					int status = createNewUserofAD(resourceProxy,  actualusername,  useSSLLoginToClinicCare,  passwd, NONSSO);
					if (status == 1) {
						throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
					}else
					if (status == 2) {
						throw new IncorrectUserException("Could not read account data!");
					}else
					if (status == 4) {
						throw new IncorrectUserException("Could not add user into database!");
					}
					
					try { // get user from local database (Romexis)
						
						ulog = resourceProxy.getUser(OckyUser);
						
						uuNow=resourceProxy.getCUser(ulog);
						pNow = uuNow.getCPerson().clone();   
					}
					catch (Exception ez){
						// The rethrown message comes from the first failure, not from the reload.
						throw new IncorrectUserException(e.getMessage());	
					}

				}else{
				
					// Mapped as a group in AD, but not member of any group
					throw new IncorrectUserException(e.getMessage());
				}
			}else{
				throw new IncorrectUserException(e.getMessage());
			}
					
		}
		
		// Maximum failed attempts, from setting 17; 0 disables lockout. If any of attributes 107,
		// 108 or 109 is missing, all three are reset, so a partly filled record restarts both its
		// counter and its password date.
		int nMaxAttempts = RxSettings.getGN(17,0);

		// 108: login attempts, 107: login attempted, 109: password update date
		if (pNow.getAttrib(108) == null || pNow.getAttrib(107) == null || pNow.getAttrib(109) == null) {
			// stored below
			pNow.setAttrib(108, 0);
			pNow.setAttrib(107,0);
			pNow.setAttrib(109,RxTimeTools.getDateInt());
		}
		
		int loginAttempts = pNow.getAttribInteger(108); 
		int dl = pNow.getAttribInteger(109);
			
		int  ctr = 0;
		// AD logons skip this block because the directory bind already checked the password.
		// Holders of permission 168 are exempt from the age check and from failure counting.
		if (bPwdReq && !attemptADLogon) {// pwd check
			
			if (uuNow.hasPermission(168)==false) {
				if (checkPasswordAge(pNow.getAttribInteger(109), RxTimeTools.getDateInt())==false) {
					throw new ChangePasswordException(ResResource.E_CHANGE_PASSWORD);
				}
			}
			
			// Checked before the password, so a locked account is refused even with the right
			// password. With a maximum of 3, the third wrong password sets the count to 3 and
			// marks attribute 107; every later attempt stops here while the count stays at 3.
			if (loginAttempts >= nMaxAttempts && nMaxAttempts != 0) {
				
				// User is disabled: the last wrong password locked it below
     	  		String errorbuffer=ResResource.E_TOO_MANY_WRONG_PASSWORDS;
				
				throw new IncorrectUserException(errorbuffer);
			}
			
			
			
			int i = ulog.getPassword().length();
			
			// The stored value and the typed password both go to crypt, and the result is compared
			// with the stored value.
			String pwdC = RxCr.crypt(ulog.getPassword(), u.getPassword());
		
			// Stored values shorter than 14 characters are compared on their first 12 characters
			// only; longer ones must match exactly.
			if (i < 14){
    	   
    	   		if (!pwdC.substring(0, 12).equals(ulog.getPassword().substring(0, 12))) { 
    		   		if (uuNow.hasPermission(168)==false) {
    		   			loginAttempts = loginAttempts + 1;
		   				pNow.setAttrib(108, loginAttempts);
		   				// The locked event is logged only on the attempt that reaches the maximum,
		   				// not on later ones.
		   				boolean lockNow = loginAttempts == nMaxAttempts && nMaxAttempts != 0;
		   				if (lockNow) pNow.setAttrib(107,1);
		   				resourceProxy.updateCPerson(uuNow.getCPerson(), pNow);
		   				if (lockNow) addUserEvent(resourceProxy,dsWsID, uuNow, CUser.EVENT_USER_LOCKED, null);
    		   		}
    	   			throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
    	   		}
    	   	} else {
    	   		if (!pwdC.equals(ulog.getPassword())) {
    	   			if (uuNow.hasPermission(168)==false) {
		   				loginAttempts = loginAttempts + 1;
		   				pNow.setAttrib(108, loginAttempts);
		   				boolean lockNow = loginAttempts == nMaxAttempts && nMaxAttempts != 0;
		   				if (lockNow) pNow.setAttrib(107,1);
		   				resourceProxy.updateCPerson(uuNow.getCPerson(), pNow);
		   				if (lockNow) addUserEvent(resourceProxy,dsWsID, uuNow, CUser.EVENT_USER_LOCKED, null);
    	   			}
    	   			throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
    	   		}

    	   	}
		}
		// reset counter
		ctr = 0;
		// Reached only after a successful check or AD bind; the failure count is cleared and the
		// record, with any attributes set up above, is stored.
		pNow.setAttrib(108, ctr);
		resourceProxy.updateCPerson(uuNow.getCPerson(), pNow);
		// Reloaded so the returned user reflects the stored changes.
		CUser uu=resourceProxy.getCUser(ulog);
		
		// Event type 1 is logged only when a workstation device is given, since addUserEvent reads
		// the device's ID.
		if (dsWsID != null){
			addUserEvent(resourceProxy,dsWsID, uu, 1, null);
		}
		
		return uu;
	}
	
	
	/**
	 * Refuses to insert, showing a warning and returning null, when a person with the same
	 * external ID is found (any non-null list counts) or the username is taken. Otherwise it
	 * returns what the proxy's insert returns.
	 */
	private static CUser insertUser(IResourceProxy resourceProxy, CUser cu)throws Exception{
		
		User user = cu.getUser();
		
		CPerson cpers = cu.getCPerson();

		//Lets check if cperson is already in db
		LinkedList<Person> personInDB = ResTools.findPersonByExtID(resourceProxy, cpers.getPerson().getExternalID(), null);
		
		if(personInDB != null){
			JOptionPane.showMessageDialog(null,ResResource.E_PERSON_EXISTS,ResResource.T_PERSON_EXISTS,JOptionPane.WARNING_MESSAGE);
			return null;	
		}
		
		LinkedList uid=findUser(resourceProxy,user);
		if (uid!=null && uid.size()>0) { // user with this name does exist
			JOptionPane.showMessageDialog(null,AdmText.M_USER_EXISTS,AdmText.T_USER_EXISTS, JOptionPane.WARNING_MESSAGE);
			return null;
		}

		return resourceProxy.insertUser(cu);
		
	}

  
	/**
	 * Searches by username only; other fields of user are not copied into the query.
	 */
	private static LinkedList findUser(IResourceProxy resourceProxy,User user) throws Exception {

		User OUser = new User();
		OUser.setUsername(user.getUsername());

		return resourceProxy.selectUser(OUser);
	}
	
	public static CUser getDefaultUser(IResourceProxy resourceProxy) throws Exception {
		User u = new User();
		u.setUserID(DEFAULT_UID);
		u = resourceProxy.getUser(u);
		return resourceProxy.getCUser(u);
	}
	
	/**
	 * Looks the user up by AD account name alone.
	 */
	public static CUser getADUser(IResourceProxy resourceProxy, String ADuser) throws Exception {
		User u = new User();
		u.setAduserName(ADuser);
		u = resourceProxy.getUser(u);
		return resourceProxy.getCUser(u);
	}
	
	/**
	 * Records a timestamped event for the user on the given device, which must not be null. Types
	 * 4 and 5 with a patient also store the patient ID and access reason. Type 3 first refreshes
	 * the password update date, and if that throws, the event is not inserted.
	 */
	public static void addUserEvent(IResourceProxy resourceProxy,Device dev, CUser u, int eventType, CPatient patient) throws Exception {
		RxDateTime   dt=RxTimeTools.getRxDateTime();
		UserEvent ue=new UserEvent();
		
		
		ue.setUserID(u.getUser().getUserID());
		ue.setEventType(eventType);
		ue.setEventDate(dt.m_Date);
		ue.setEventTime(dt.m_Time);
		ue.setClientWsID(dev.getDeviceID());

		if(eventType == 4 && patient != null){
			ue.setPatientID(patient.getPersonID());
			ue.setEventParam(patient.getAccessReason());
		}
		
		if(eventType == 5 && patient != null){
			ue.setPatientID(patient.getPersonID());
			ue.setEventParam(patient.getAccessReason());
		}
		if (eventType == 3) {
			updatePwdUpdateDate(u,resourceProxy);
			
		}
		resourceProxy.insertUserEvent(ue);
	}

	/**
	 * Makes sure a truststore file for the domain's server exists and points the process-wide
	 * javax.net.ssl.trustStore property at it. The server comes from the given map or, when map is
	 * null, from the stored domain-server map, keyed by the lowercased domain. Returns false for a
	 * null domain, an unknown server or a failed certificate fetch.
	 */
	public static boolean getAndSetSSLCertificate(String domain, Map<String,String> map) {
		
		if (domain==null) {
			return false;
		}
		
		boolean keystore_available=false;
		boolean acceptAll=false;
		
		int stage = 0;
		String keystoreTempName = null;
		
		domain=domain.toLowerCase();
		
		String address="";
		if (map==null) {
			Map domains = ADGroupDlg.getDomainServerMap();
			
			if (domains == null) {
				return false;
			}
			// get address
			address = (String)domains.get(domain);
			
			if (address==null) {
				System.out.println("(ERROR) Could not find user's domain server address from map (DB)(of domains vs servers)");
				return false;
			}
			
		}else {
			// get address
			address = map.get(domain);
			
			if (address==null) {
				System.out.println("(ERROR) Could not find user's domain server address from given map (of domains vs servers)");
				return false;
			}
		}
		
		if (stage==0) { // Have we already got a keystore (of jssecacerts_a.b.c file)?
			
			// The file name is relative, so it resolves against the process's working directory,
			// with one file per server address.
			keystoreTempName = "jssecacerts_"+ address;
			
			if 	(new File(keystoreTempName).exists()) {
				
					keystore_available = true;
			
			 } else {
				
	   			System.out.println("Creating SSL certificate for AD connection to host: " +address);
	   			System.out.println(" ");
	   			
	   			try {
	   				// 636 is the standard LDAPS port.
	   				ServerCertificateTools.AddServerCertificate(address, 636, acceptAll);
	   				keystore_available = true;
	   				System.out.println("Keystore:'" + keystoreTempName + "' created");
	   			} catch (Exception exc) {
	   				keystore_available = false;
	   				exc.printStackTrace(System.out);
	   			}	     
 		     }
			if (keystore_available) {
					// The property applies to the whole process, so each successful call replaces
					// the value set by earlier ones.
					System.setProperty("javax.net.ssl.trustStore",keystoreTempName);
			}
		}
		return keystore_available;
	}
}
