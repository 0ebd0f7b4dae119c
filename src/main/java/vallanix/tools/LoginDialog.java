/*
 * Shows a login or approval dialog that takes a user name and password by keyboard, or reads them
 * from card-swipe text typed into the user name field, and then passes them to LoginModule.login.
 * A constructor reads flags from RxSettings and calls createUI, which builds the panels and wires
 * the document, Enter and timer listeners that set m_UserName and m_Password and hide the dialog.
 * getApproval calls getSwipeAndPassword, which resets that state and shows the dialog, then reads
 * the results and attempts the login. The listeners, checkUsername and checkPassword share
 * m_RowPos, m_IsSwipe and m_TimerOn, so the reset in getSwipeAndPassword must run before each
 * showing. The username-field paste override leaves input to typing or a reader.
 */
package vallanix.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.User;

/**
 * Login dialog
 */
public class LoginDialog extends RxDialog{
	/**
	 * Points at whichever of m_UserNameFieldNP or m_UserNameFieldNPP createUI built, so every
	 * listener and reader goes through this one reference.
	 */
	private JTextField m_UserNameField;
	private JTextFieldNP m_UserNameFieldNP;
	/**
	 * Used as the user name field when no password is required, so the entered name is masked.
	 */
	private JPasswordFieldNP m_UserNameFieldNPP;
	private JPasswordFieldNP m_PasswordField;	
	private JComboBox m_DomainsCombo;
	private JLabel m_domainLabel;
	/**
	 * Combo items in display order; index 0 is always the no-domain entry, which getUsername
	 * relies on to decide whether to append a domain.
	 */
	private Vector< String > m_comboBoxItems = new Vector< String >();
	
	/**
	 * Set by onOK, onChangePassword or onCancel; cleared to null before each showing so
	 * getApproval can tell that none of them ran.
	 */
	private String m_UserName;
	private String m_Password;
	private int m_SwipeInputCount;
	private IResourceProxy m_ResourceProxy;
	private String m_Title;
	private String m_Error;
	private JPanel m_Container;
	private JPanel m_OuterContainer;
	/**
	 * Set only by onCancel; getApproval checks it to suppress the login error message after a
	 * cancel.
	 */
	private boolean m_WasCancelled;
	
	/**
	 * True while the swipe-completion timer is pending, so a further Enter stops the old timer
	 * before starting a new one.
	 */
	private boolean m_TimerOn = false;
	private Timer m_Timer;
	
	private boolean m_PasswordRequired;
	private boolean m_SwipeRequired;
	private boolean m_bADLogonRequired  = false;
	private boolean m_bADSLLRequired  = false;
	
	/**
	 * Start and exclusive end of the user name inside the chosen swipe track, as used by
	 * checkUsername.
	 */
	private int m_UIDBeg;
	private int m_UIDEnd;
	/**
	 * Index into m_RowPos selecting where the user name track begins in the field text.
	 */
	private int m_TrackNo;
	/**
	 * Start, exclusive end and track index of the password inside the swipe text, mirroring the
	 * user name fields.
	 */
	private int m_PassBeg;
	private int m_PassEnd;
	private int m_PassTrackNo;
	private JLabel m_SwipeError;
	
	/**
	 * Text lengths recorded at each Enter, starting with 0, so entry n holds where track n begins;
	 * for example Enters at lengths 20 and 41 give {0, 20, 41}.
	 */
	private int[] m_RowPos = { 0 };
	/**
	 * True while the field text starts with "%" or ";", which this class treats as swipe input.
	 */
	private boolean m_IsSwipe;
	private static String m_HiddenText;
	private boolean m_Approval = false;
	private boolean m_GradeEvaluate = true;
	private boolean m_FreeEvaluate = true;
	private boolean m_EnforceEvaluate = true;
	/**
	 *  whether the evaluation panel is shown for this approval when evaluation is not enforced
	 */
	private boolean m_MustEvaluate = true;
	private String m_FreeEvaluation;
	/**
	 * initialize to -1
	 */
	private int m_GradeEvaluation = -1;
	private JTextField m_FreeEvalTextField; 
	private JComboBox m_GradeComboBox;
	private JPanel m_EvaluationPanel;

	/**
	 * Horizontal box panel creation
	 * @return JPanel a horizontal box panel
	 */
	public static JPanel createHorizontalBox(){
		JPanel panel = new JPanel(); 
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		// A large maximum size lets BoxLayout stretch the row to the available width.
		panel.setMaximumSize( new Dimension( 10000, 10000 ) );	
		return panel;
	}

	/**
	 * Create a login dialog
	 * @param frame <code>Frame</code> container frame
	 * @param proxy <code>IResourceProxy</code> resourceproxy
	 * @param modal <code>boolean</code> modal dialog 
	 * @param pw <code>boolean</code> whether password should be inputable
	 * @param title <code>String</code> title of the dialog
	 * @param error <code>String</code> error message
	 * @param cancancel <code>boolean</code> whether the dialog may be cancelled 
	 * @param swipe <code>boolean</code> whether swipe login must be done
	 */
	public LoginDialog( Frame frame, IResourceProxy proxy, boolean modal, boolean pw, 
			String title, String error, boolean cancancel, boolean swipe ){
		super( frame, title, modal, true );		
		// Settings 21 and 24 are read as flags: any value above 0 turns them on.
		m_bADLogonRequired = RxSettings.getGN( 21, 0 ) > 0;
		m_bADSLLRequired = RxSettings.getGN( 24, 0 )>0;
		createUI( getContentPane(), proxy, modal, pw, title, error, cancancel, swipe, false, false );
		pack();
		setResizable( false );
	}
	
	/**
	 * Create a login dialog
	 * @param frame <code>Frame</code> container frame
	 * @param proxy <code>IResourceProxy</code> resourceproxy
	 * @param modal <code>boolean</code> modal dialog 
	 * @param pw <code>boolean</code> whether password should be inputable
	 * @param title <code>String</code> title of the dialog
	 * @param error <code>String</code> error message
	 * @param cancancel <code>boolean</code> whether the dialog may be cancelled 
	 * @param swipe <code>boolean</code> whether swipe login must be done
	 * @param m_Approval <code>boolean</code> if Panel Approval modal dialog 
	 */
	public LoginDialog( Frame frame, IResourceProxy proxy, boolean modal, boolean pw, 
			String title, String error, boolean cancancel, boolean swipe , boolean m_Approval) {
		super( frame, title, modal, true );		
		
		this.m_Approval = m_Approval;
		// Only this constructor reads the evaluation flags; the others keep their defaults, which
		// createUI uses only when m_Approval is true.
		m_FreeEvaluate =RxSettings.getGN( 304, 0 ) > 0;
		m_GradeEvaluate = RxSettings.getGN( 303, 0 ) > 0;
		m_EnforceEvaluate = RxSettings.getGN( 305, 0 ) > 0;
		m_bADLogonRequired = RxSettings.getGN( 21, 0 ) > 0;
		m_bADSLLRequired = RxSettings.getGN( 24, 0 )>0;
		createUI( getContentPane(), proxy, modal, pw, title, error, cancancel, swipe, false, false );
		pack();
		setResizable( false );
	}
	
	
	/**
	 * Builds no UI, so createUI must be called with a container before any method that touches the
	 * fields, which stay null until then.
	 */
	public LoginDialog(Frame frame) {
		super(frame,"Romexis",false,true);
		m_bADLogonRequired = RxSettings.getGN( 21, 0 ) > 0;
		m_bADSLLRequired = RxSettings.getGN( 24, 0 )>0;
	}
	public String getEvaluationString() {
		return m_FreeEvaluation;
	}
	public void disableADLogonRequired()
	{
		m_bADLogonRequired = false;
		if( m_DomainsCombo!=null && 	  m_domainLabel!=null)
		{
			m_DomainsCombo.setVisible(false);
			m_domainLabel.setVisible(false);
		}
	}
	public int getEvaluationInt() {
		return m_GradeEvaluation;
	}
	public String getUsername(){
		String res = m_UserName;
		if (m_bADLogonRequired && m_DomainsCombo != null && m_DomainsCombo.getSelectedIndex()>0)
			res=res+"@"+(String)m_DomainsCombo.getSelectedItem();
		System.out.println("Username : "+res);
		return res;
	}
	public String getPassword(){
		return m_Password; 
	}
	public void clearPassword(){
		m_PasswordField.setText( "" );
		m_Password = null;
	}
	public void clearUsername(){
		// Resets the recorded Enter positions so the next swipe is measured from the start of an
		// empty field.
		m_RowPos = new int[] { 0 };
		m_UserNameField.setText( "" );
		m_UserNameField.setForeground( Color.BLACK );
		m_IsSwipe = false;   
		m_UserName = null;
	}
	public void setUsernameFocus(){
		m_UserNameField.requestFocusInWindow();
	}

	/**
	 * Creates UI for the login dialog
	 * @param container <code>Container</code> container panel
	 * @param proxy <code>IResourceProxy</code> resource proxy
	 * @param modal <code>boolean</code> modal?
	 * @param pw <code>boolean</code> password input allowed
	 * @param title <code>String</code> title of the dialog
	 * @param error <code>String</code> error message
	 * @param cancancel <code>boolean</code> X (cancel button) may be pressed
	 * @param swipe <code>boolean</code> whether swipe login must be done
	 * @param transparent <code>boolean</code> makes the background of the container transparent 
	 * @param showChangePassword <code>boolean</code> shows the "change password" -button  
	 */
	public void createUI( final Container container, IResourceProxy proxy, boolean modal, boolean pw, 
			String title, String error, final boolean cancancel, boolean swipe, boolean transparent, boolean showChangePassword ){
		
		if( m_Approval){
			setHelpText( "-" );
		}
		
		m_ResourceProxy = proxy;
		m_Title = title;
		m_Error = error;
		m_PasswordRequired = pw;
		m_SwipeRequired = swipe;
		
    
		// The end setting is inclusive and is made exclusive by the increment; with the defaults 1
		// and 9 the name is characters 1 to 9, nine in all.
		m_UIDBeg = RxSettings.getGN( 4, 1 );
    	m_UIDEnd = RxSettings.getGN( 5, 9 );
    	m_UIDEnd++;
    	// Falls back to 1 and 9 when the range is empty or negative; this fallback is not
    	// incremented, so it yields eight characters.
    	if( m_UIDBeg >= m_UIDEnd || m_UIDBeg < 0 || m_UIDEnd < 0 ){
    		m_UIDBeg = 1;
    		m_UIDEnd = 9;
    	}
    	// The track index is not range-checked here; an index past m_RowPos is caught in
    	// checkUsername as an IndexOutOfBoundsException.
    	m_TrackNo = RxSettings.getGN( 6, 0 );
    	
    	m_PassBeg = RxSettings.getGN( 8, 1 );
    	m_PassEnd = RxSettings.getGN( 9, 9 );
    	m_PassEnd++;
    	if( m_PassBeg >= m_PassEnd || m_PassBeg < 0 || m_PassEnd < 0 ){
    		m_PassBeg = 1;
    		m_PassEnd = 9;
    	}
    	// Password track index, checked the same way in checkPassword.
    	m_PassTrackNo = RxSettings.getGN( 10, 0 );
    	
    	m_IsSwipe = false;
    	int width = 25;
		// With a password the name is plain text and a domain combo may be added; without one the
		// name field itself masks its input.
		if( m_PasswordRequired ){
	    	m_UserNameFieldNP = new JTextFieldNP( (short)width );
	    	m_UserNameField = m_UserNameFieldNP;
	    	if(m_bADLogonRequired)
	    		m_DomainsCombo= createDomainComboBox();
		}
		else{
			m_UserNameFieldNPP = new JPasswordFieldNP( (short)width );
			m_UserNameField = m_UserNameFieldNPP;
		}
		// Caps the height at 24 so BoxLayout does not stretch the field vertically.
		m_UserNameField.setMaximumSize( new Dimension( m_UserNameField.getPreferredSize().width, 24 ) );
    	
    	m_PasswordField = new JPasswordFieldNP( (short) 25 );
    	m_PasswordField.setMaximumSize( new Dimension( m_PasswordField.getPreferredSize().width, 24 ) );
    	m_Container = new JPanel();
    	m_Container.setLayout( new BoxLayout( m_Container, BoxLayout.Y_AXIS ) );
    	JPanel temp = createHorizontalBox();
    	JLabel unameLabel = new JLabel( ResResource.L_USERNAME );
    	temp.setOpaque( false );
    	unameLabel.setOpaque( false );
        unameLabel.setHorizontalAlignment( SwingConstants.RIGHT );
    	temp.add( unameLabel );
    	temp.add( PanelFactory.createFillerX() );
    	temp.add( m_UserNameField );
    	m_Container.add( temp );
    	if( m_PasswordRequired ){
    		m_Container.add( Box.createVerticalStrut( 8 ) );
    		temp = createHorizontalBox();
    		temp.setOpaque( false );
        	JLabel pwLabel = new JLabel( ResResource.L_PASSWORD );
        	pwLabel.setOpaque( false );
            pwLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        	temp.add( pwLabel );
        	temp.add( PanelFactory.createFillerX() );
        	temp.add( m_PasswordField );    
        	m_Container.add( temp );

        	// Stays null unless the domain row exists, so it is read below only under the same
        	// flag.
        	Dimension domainLabelPrefSize = null;   
        	if(m_bADLogonRequired)
        	{
	    		JPanel temp2 = createHorizontalBox();
	    		m_domainLabel = new JLabel("Domain");
	    		m_domainLabel.setOpaque( false );
	    		m_domainLabel.setHorizontalAlignment( SwingConstants.RIGHT );
	    		
	    		temp2.add( m_domainLabel  );
	    		
	    		((JLabel)m_DomainsCombo.getRenderer()).setHorizontalAlignment( SwingConstants.LEFT );
	        	temp2.add(m_DomainsCombo); 
    			setDefaultADDomain();
	        	m_Container.add(temp2);

	        	domainLabelPrefSize = m_domainLabel.getPreferredSize();	        	
	    	}    
        	Dimension pwLabelPrefSize = pwLabel.getPreferredSize();
        	Dimension unameLabelPrefSize = unameLabel.getPreferredSize();           
        	// All row labels get the widest label's width so the fields to their right line up in
        	// one column.
        	int maxWidth = Math.max((int)pwLabelPrefSize.getWidth(),(int)unameLabelPrefSize.getWidth());
        	if(m_bADLogonRequired)
        		maxWidth =  Math.max(maxWidth,(int)domainLabelPrefSize.getWidth());
        	Dimension SizePassword = new Dimension(maxWidth,(int)pwLabelPrefSize.getHeight());
        	Dimension SizeUnameLabel = new Dimension(maxWidth,(int)unameLabelPrefSize.getHeight());
        	pwLabel.setPreferredSize(SizePassword); 
            pwLabel.setMinimumSize(SizePassword);
            pwLabel.setMaximumSize(SizePassword);
        	unameLabel.setPreferredSize(SizeUnameLabel); 
            unameLabel.setMinimumSize(SizeUnameLabel);
            unameLabel.setMaximumSize(SizeUnameLabel);
        	if(m_bADLogonRequired)
        	{
        		Dimension SizeContainerLabel = new Dimension(maxWidth,(int)domainLabelPrefSize.getHeight());
        		m_domainLabel.setPreferredSize(SizePassword); 
        		m_domainLabel.setMinimumSize(SizePassword);
        		m_domainLabel.setMaximumSize(SizePassword);
        	}
    	}
		
    	m_OuterContainer = new JPanel();
    	m_OuterContainer.setAlignmentX( Component.CENTER_ALIGNMENT );
    	m_OuterContainer.setAlignmentY( Component.CENTER_ALIGNMENT );
    	m_OuterContainer.setLayout( new BoxLayout( m_OuterContainer, BoxLayout.Y_AXIS ) );
		
    	TitledBorder help;
    	
		if( m_SwipeRequired ){
			help = BorderFactory.createTitledBorder( ResResource.L_LOGIN_HELP_SWIPE );
			setHelpText( ResResource.L_LOGIN_HELP_SWIPE );
		}
    	else if( m_PasswordRequired ){
    		help = BorderFactory.createTitledBorder( ResResource.L_LOGIN_HELP );
    		setHelpText( ResResource.L_LOGIN_HELP );
    	}
    	else{
    		help = BorderFactory.createTitledBorder( ResResource.L_LOGIN_HELP_NOPW );
    		setHelpText( ResResource.L_LOGIN_HELP_NOPW );
    	}
    	// The help text appears as a titled border only in approval mode; otherwise it is shown
    	// only through setHelpText.
    	if( m_Approval)
    		m_Container.setBorder( help );
    	
        JTabbedPane tabbedPane = new JTabbedPane();
        
        //*************** LOGIN PANEL ****************//
        JPanel loginPanel = new JPanel();
        loginPanel.setLayout( new BoxLayout( loginPanel, BoxLayout.Y_AXIS ) );
        // Holds a blank placeholder so the label keeps its height and the layout does not jump
        // when a swipe error is shown.
        m_SwipeError = new JLabel( "  ", SwingConstants.CENTER );
        loginPanel.add( m_SwipeError );
        loginPanel.add( m_Container );

        if( m_Approval ){
        	//*************** EVALUATION PANEL ****************//
            m_EvaluationPanel = new JPanel();
            m_EvaluationPanel.setLayout( new BoxLayout( m_EvaluationPanel, BoxLayout.Y_AXIS ) );
            m_EvaluationPanel.setBorder( BorderFactory.createTitledBorder("Evaluation") );
            boolean hasEvaluation = false; 
            
            /****	Grade Evaluation	*****/
            if( m_GradeEvaluate ){
            	JPanel gradePanel = createHorizontalBox();         
            	
            	m_GradeComboBox = new JComboBox();
            	m_GradeComboBox.addActionListener( new ActionListener() {
            			@Override
						public void actionPerformed(ActionEvent arg0) {
            				// Shifts by one for the "Choose" entry: index 0 gives -1, the first
            				// grade gives 0.
            				m_GradeEvaluation = m_GradeComboBox.getSelectedIndex() - 1; 
						}           		
                });
            	// Adding the first item to the empty combo selects it and fires the listener
            	// above, so the grade starts at -1.
            	m_GradeComboBox.addItem(new String("Choose"));
            	
            	// Up to ten grade labels come from these settings; blank ones are skipped, so a
            	// combo index matches a position in the non-blank list, not a setting id, for
            	// example 311 blank and 312 set make 312 grade 0.
            	int[] gradeIds = { 311, 312, 313, 314, 315, 316, 317, 318, 319, 320 };
            	for( int i = 0; i < gradeIds.length; ++i ){
            		String grade = RxSettings.getGS( gradeIds[ i ], "" );
            		if( grade != null && grade.trim().length() > 0 ){
            			m_GradeComboBox.addItem(new String( grade       ));
            		}
            	}
            	
            	// Item count 1 means only "Choose" was added, so the grade row is left out.
            	if( m_GradeComboBox.getItemCount() > 1 ){
            		gradePanel.add( new JLabel("Grade:") ); 
            		gradePanel.add( Box.createHorizontalStrut( 2 ) );
				  gradePanel.add(m_GradeComboBox);
				  
				  m_EvaluationPanel.add( gradePanel );
				  hasEvaluation = true;
			  }
            }
        		
            /****	Free Evaluation	*****/
            if( m_FreeEvaluate ){
            	JPanel evaluatePanel = createHorizontalBox();         
            	
            	evaluatePanel.add( new JLabel("Free Evaluation:") );
            	evaluatePanel.add( Box.createHorizontalStrut( 2 ) );
            	
            	m_FreeEvalTextField = new JTextField( 20 );
            	// Keeps m_FreeEvaluation in step with the text on every edit, so
            	// getEvaluationString needs no read from the field.
            	m_FreeEvalTextField.getDocument().addDocumentListener(new DocumentListener() {
            		@Override
					public void changedUpdate(DocumentEvent e) {
            				m_FreeEvaluation = m_FreeEvalTextField.getText();						
					}
            		@Override
					public void removeUpdate(DocumentEvent e) {
            				m_FreeEvaluation = m_FreeEvalTextField.getText();	
					}
            		@Override
					public void insertUpdate(DocumentEvent e) {
            				m_FreeEvaluation = m_FreeEvalTextField.getText();
					}
                });
            	evaluatePanel.add( m_FreeEvalTextField );
            	
				  m_EvaluationPanel.add( evaluatePanel );
				  hasEvaluation = true;
            }
            
            // adding the result
            if( hasEvaluation ){
            	// The evaluation panel is added above the login panel only if at least one
            	// evaluation row exists; getSwipeAndPassword still toggles its visibility later.
            	m_OuterContainer.add( m_EvaluationPanel );
            }
            
			m_OuterContainer.add( loginPanel );
			container.add( m_OuterContainer );
			addOkCancelPanel();
			// In approval mode addOkCancelPanel always runs before this, so m_ButtonCancel is not
			// checked for null here.
			if( !cancancel ){
				m_ButtonCancel.setVisible( false );
			}

        }
        else { // !Approval 
        	
        	m_OuterContainer.add( loginPanel );
			container.add( m_OuterContainer );
	    	m_Container.setOpaque( false );
	    	m_OuterContainer.setOpaque( false );
	    	tabbedPane.setOpaque( false );
	    	loginPanel.setOpaque( false );
	            
	    	super.setTitle( m_Title );
	    	JPanel p =new JPanel();
	    
			if( m_PasswordRequired ){
				// The password layout gets the OK and change-password panel; the no-password
				// layout gets the OK/cancel panel.
				addPanel( createLoginButtonPanel( showChangePassword ), container );
			}
	        else{
	        	addPanel( createOkCancelPanel(), container );
	        }

			if( container instanceof JPanel ){
				((JPanel)container).setOpaque(false);
			}
			
			// Runs after the button panel is added, so the buttons are made transparent too.
			if( transparent ){
				makeTransparent( container, new Color( 195, 207, 230 ) );
			}
		  
			// The cancel button may not exist in this branch, as createLoginButtonPanel does not
			// build one, hence the null check.
			if( !cancancel ){
				if( m_ButtonCancel != null ){
					m_ButtonCancel.setVisible( false );
				}
			} 
        }
        
		//*************** HANDLERS ****************//
        
		// enable keyboard focus when the dialog has been made visible
		this.addComponentListener( new ComponentAdapter(){
			@Override
			public void componentShown( ComponentEvent arg0 ){
				m_UserNameField.requestFocus();
			}
		});

		// Detect swipe input in the username field and reject keyboard input when a swipe is required
		m_UserNameField.getDocument().addDocumentListener( new DocumentListener() {
			int oldlen = -1;
			@Override
			public void insertUpdate( DocumentEvent e ){
				changedUpdate( e );
			}

			@Override
			public void removeUpdate( DocumentEvent e ){
				changedUpdate( e );
			}

			@Override
			public void changedUpdate( DocumentEvent e ){
				// Any text starting with "%" or ";" switches to swipe mode and turns the text
				// white; removing that prefix switches back to black.
				if( !m_IsSwipe && ( m_UserNameField.getText().startsWith( "%" ) || m_UserNameField.getText().startsWith( ";" ) ) ){
					m_IsSwipe = true;
					SwingUtilities.invokeLater( new Runnable(){
						@Override
						public void run(){
							m_UserNameField.setForeground( Color.WHITE );					
						}
					});					
				}
				else if( m_IsSwipe && !m_UserNameField.getText().startsWith( "%" ) && !m_UserNameField.getText().startsWith( ";" ) ){
					m_IsSwipe = false;
					m_UserNameField.setForeground( Color.BLACK );
				}
				// When a swipe is required, any non-swipe text brings up the error; the follow-up
				// is deferred because a Swing document must not be changed from inside its own
				// listener.
				if( m_UserNameField.getText().length() > 0 && m_SwipeRequired && !m_IsSwipe ){	
					JOptionPane.showMessageDialog( container, "To authorize you must use a valid swipe card.", "Swipe Card Input Required", JOptionPane.ERROR_MESSAGE );					
					SwingUtilities.invokeLater( new Runnable(){
						@Override
						public void run(){
							// Clearing the field fires removeUpdate with empty text, so the error
							// does not repeat.
							if( cancancel ){
								onCancel();
							}else{
								m_UserNameField.setText( "" );
							}
						}
					});					
				}
			}
		});		
		
		// Enter pressed in the username field (keyboard or swipe reader)
		m_UserNameField.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed( ActionEvent ae ){
				m_SwipeInputCount++;
				
				// Record the position that the input ended at.				
				int len = m_RowPos.length;
				// Appends the current text length to m_RowPos; for example one Enter at length 20
				// turns {0} into {0, 20}, marking where the next track starts.
				int[] newpos = new int[ len + 1 ];
				int j = 0;
				for( j = 0; j < len; ++j ){
					newpos[ j ] = m_RowPos[ j ];
				}
				newpos[ j ] = m_UserNameField.getText().length();
				m_RowPos = newpos;					
				
				// Check if swipe input or if keyboard input
				if( !m_UserNameField.getText().startsWith( "%" ) && !m_UserNameField.getText().startsWith( ";" ) ){
					// Keyboard input: Enter moves to the password field, or confirms at once when
					// no password is asked.
					m_IsSwipe = false;
					m_SwipeError.setText( " " );
					if( m_PasswordRequired ){
						m_PasswordField.requestFocus();
					}
					else{
						onOK();
					}
				}
				else{
					// Swipe input may end with several Enters, so each one restarts a 500 ms timer
					// and only the last Enter leads to the check.
					m_IsSwipe = true;

					// Start timer that will check that all swiping is over.
					if( m_TimerOn ){
						m_Timer.stop();
						m_TimerOn = false;
					}
					if( !m_TimerOn ){
						m_TimerOn = true;						
				    	AbstractAction timertask = new AbstractAction(){
							@Override
							public void actionPerformed( ActionEvent e ){
								m_Timer.stop();
								// checkUsername returns "" on any range error, so a short or cut
								// swipe fails this length test, clears the field and shows the
								// swipe error.
								if( checkUsername( m_UserNameField.getText() ).length() < m_UIDEnd - m_UIDBeg ){
									clearUsername();
									m_TimerOn = false;								
									m_SwipeError.setText( ResResource.T_ERR_SWIPE );
								}
								else{
									m_SwipeError.setText( " " );
									if( m_PasswordRequired ){
										// A password shorter than its configured range is left for
										// the user to type; a full one is placed in the field and
										// the dialog confirms.
										String pw = checkPassword( m_UserNameField.getText() );
										if( pw.length() < m_PassEnd - m_PassBeg ){
											m_PasswordField.requestFocus();
										}
										else{
											m_PasswordField.setText( pw );									
											onOK();
										}
									}
									else{
										onOK();
									}
								}
							}
						};
				    	// The task stops the timer itself on its first run, so it runs once per
				    	// restart.
				    	m_Timer = new Timer( 500, timertask );
						m_Timer.start();
					}
				}
			}
		});

		// enter action for password field
		m_PasswordField.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed( ActionEvent e ){
				onOK();
			}
		});
	}
	/**
	 * Appends to the shared m_comboBoxItems, which setDefaultADDomain later searches by position.
	 */
	protected JComboBox createDomainComboBox() {
		m_comboBoxItems.add(ResResource.L_AD_NO_DOMAIN);
		// Setting 23 holds a ";"-separated list; each part is lowercased and trimmed, so "
		// Corp.Local;Lab " gives "corp.local" and "lab".
		String allDomainsStr = RxSettings.getGS( 23, "" );
		if (allDomainsStr.isEmpty())
		{
			System.out.println("Do domains given for AD Domains field");
		}
		else
		{   
			allDomainsStr= allDomainsStr.toLowerCase();
			StringTokenizer st = new StringTokenizer(allDomainsStr, ";");

			String tmp = st.nextToken().trim();		
			m_comboBoxItems.add(tmp); 

			while (st.hasMoreElements())
			{
				tmp = st.nextToken().trim();				
				m_comboBoxItems.add(tmp); 		
			}
		 
		}
		return new JComboBox(m_comboBoxItems); 
	}
	protected void setDefaultADDomain() {
		// Only tried on Windows and when at least one real domain exists beyond the no-domain
		// entry.
		if (RxTools.isWindowsOS() && m_comboBoxItems.size()>1)
		{
			// The environment value is lowercased to match the lowercased items; with no match the
			// selection stays at the no-domain entry.
			String defaultVal = System.getenv("USERDNSDOMAIN");
			if (defaultVal!=null)
			{
				defaultVal=defaultVal.toLowerCase();
				int i =-1;
				for (Iterator<String> iterator = m_comboBoxItems.iterator(); iterator.hasNext();) {
					String elem = iterator.next();
					i++;
					if (elem.equals(defaultVal))
					{
						m_DomainsCombo.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		this.validate();
	}
	protected JPanel createLoginButtonPanel( boolean showChangePassword ){
		// create ok button
		JComponent[] bs = createOkButton();
		LayoutTools.checkMinWidth( bs );

		// create change password button
		AbstractAction aa = new AbstractAction( RxText.L_CHANGE_PWD ){
			@Override
			public void actionPerformed( ActionEvent ae ){
				onChangePassword();
			}
		};
		JButton changePassword = new JButton( aa );
		changePassword.setAlignmentX( Component.LEFT_ALIGNMENT );
		
		JPanel panel = PanelFactory.createEmptyPanel ( 0 );

		// The change-password button is left out whenever m_bADLogonRequired is set.
		if( showChangePassword && !m_bADLogonRequired ){
			panel.add( changePassword );
		}
		// The glue pushes the OK button to the right edge.
		panel.add( Box.createHorizontalGlue() );
		panel.add( bs[0] );

		return panel;
	}
	
	/**
	 * Walks the whole component tree; each JComponent whose background differs in RGB from the
	 * given color and is not white becomes non-opaque, and such labels get white text.
	 */
	private void makeTransparent( Container con, Color color ){
		int count = con.getComponentCount();
		for( int i = 0; i < count; ++i ){
			Component c = con.getComponent( i );
			
			if( c instanceof JComponent ){
				Color bg = ((JComponent)c).getBackground();

				if( ( bg.getRed() != color.getRed() || bg.getGreen() != color.getGreen() || bg.getBlue() != color.getBlue() ) &&
					!bg.equals( Color.WHITE ) ){
					((JComponent)c).setOpaque( false );			
					if( c instanceof JLabel ){
						((JLabel)c).setForeground( Color.WHITE );
					}
				}
			}
			// Recurses into every container, whether or not it was changed, so nested panels are
			// reached.
			if( c instanceof Container ){
				makeTransparent( (Container)c, color );
			}
		}
	}
	
	// Find toplevel container 
	private static final Frame getFrame( Component comp ){
		Component tmp;
		// Climbs parents to the root; the root must be a Frame or the cast throws
		// ClassCastException.
		for( tmp = comp; tmp.getParent() != null; tmp = tmp.getParent() );
		return (Frame)tmp;
	}
	
	/** Center the reference window on the target component.
	 * @param targetComponent component to center on
	 * @param referenceComponent window to be positioned
	*/ 
	public static void centerOnComponent( Component targetComponent,
				 	Window referenceComponent ){   

	   	// Example: a 400x300 window on an 800x600 target at screen (100,50) is placed at
	   	// (300,200).
	   	Dimension dim = referenceComponent.getSize();
	    referenceComponent.setLocation(
	    	(targetComponent.getWidth()-dim.width)/2 +
	    	targetComponent.getLocationOnScreen().x,
	    	(targetComponent.getHeight()-dim.height)/2 +
	    	targetComponent.getLocationOnScreen().y);
	}	
	
	/**
	 * Must run before each showing: it clears the fields and every value the listeners set, so
	 * results from an earlier showing cannot leak into this one.
	 */
	private void getSwipeAndPassword( Component parent, String title ){
		if( !m_Approval ){
			setTitle( title );
		}
		clearUsername();
		clearPassword();

		if(m_GradeComboBox!=null)
			m_GradeComboBox.setSelectedIndex( 0 );
		if(m_FreeEvalTextField!=null)
			m_FreeEvalTextField.setText( "" );
		if(m_Approval){
			// The evaluation panel is hidden only when neither this call nor the setting enforces
			// evaluation.
			if( !m_MustEvaluate && !m_EnforceEvaluate ){
				m_EvaluationPanel.setVisible( false );
			}
			else{
				m_EvaluationPanel.setVisible( true );
			}
			
		}
		m_FreeEvaluation = null;
		m_GradeEvaluation = -1;
		
		
		m_SwipeError.setText( " " );
		m_SwipeInputCount = 0;
		m_TimerOn = false;
		m_WasCancelled = false;
		
		centerOnComponent( LoginDialog.getFrame(parent), this );
		pack();
		// For a modal dialog this blocks until onOK, onCancel or onChangePassword hides it, and
		// getApproval reads the results only after that.
		setVisible( true );
	}
	
	public CUser getApproval( Component parent, boolean mustUseEvaluation ){
		// Sets m_MustEvaluate for this and later calls, as nothing else resets it.
		m_MustEvaluate = mustUseEvaluation;
		return getApproval( parent );		
	}
	public CUser getApproval( Component parent ){
		getSwipeAndPassword( parent, m_Title );
		// When the dialog was closed without any of the handlers, the name and password are read
		// from the fields instead.
		if( m_UserName == null ){
			m_UserName = m_UserNameField.getText();
		}
		if( m_Password == null ){
			m_Password = new String( m_PasswordField.getPassword() );
		}
		if( m_UserName == null ){
			return null;
		}
		else{
			try{
				CUser result = null;
				User aUser = new User();
				aUser.setUsername( m_UserName );
				aUser.setPassword( m_Password );
				// After a cancel m_UserName is "", so a login is still attempted; the error it
				// raises is then not shown.
				result = LoginModule.login( m_ResourceProxy, null, m_PasswordRequired, aUser, m_bADLogonRequired,true,m_bADSLLRequired);
				return result;
			}
			catch( IncorrectUserException ex ){
				// Only IncorrectUserException is shown to the user; other exceptions are printed
				// and also give null.
				if( !m_WasCancelled ){
					JOptionPane.showMessageDialog( getFrame( parent ), m_Error + ": " + ex.getMessage(), m_Title, JOptionPane.ERROR_MESSAGE );
				}
				return null;
			}
			catch( Exception e ){
				e.printStackTrace();
				return null;
			}
		}
	}

	private String checkUsername( String usernameraw ){
		String ret = "";
		try{
			// Cuts the field text at the start of track m_TrackNo, then takes [m_UIDBeg,
			// m_UIDEnd); for example m_RowPos {0, 20}, track 1, range 1 to 10 gives characters 21
			// to 29 of the text, and too short a text or a missing track gives "".
			ret = usernameraw.substring( m_RowPos[ m_TrackNo ] ).substring( m_UIDBeg, m_UIDEnd );
		}
		catch( IndexOutOfBoundsException ex ){
			System.out.println( "Username too short." );
		}
		return ret;
	}
	private String checkPassword( String usernameraw ){
		String ret = "";
		try{
			// Same extraction as checkUsername using the password range and track.
			ret = usernameraw.substring( m_RowPos[ m_PassTrackNo ] ).substring( m_PassBeg, m_PassEnd );
		}
		catch( IndexOutOfBoundsException ex ){
			System.out.println( "Password too short." );
		}
		return ret;
	}
	public boolean isSwipe(){
		return m_IsSwipe;
	}

    @Override
    public void onOK(){
		m_WasCancelled = false;
		setVisible( false );
		m_UserName = m_UserNameField.getText();
		StringTokenizer st = new StringTokenizer( m_UserName, "@" );
		if( st.countTokens() > 1 ){
			String username = st.nextToken();
			m_UserName = username + "@" + st.nextToken().toLowerCase(); 
		}
		
		// A swipe keeps its raw text in the field, so the name is replaced by the extracted range
		// while the password comes from the password field.
		m_Password = new String( m_PasswordField.getPassword() );
		if( m_UserName.startsWith( "%" ) || m_UserName.startsWith( ";" ) ){
			m_UserName = checkUsername( m_UserName );
		}
    }
    
    /**
     * Records only the name; the password stays null and getApproval fills it from the field.
     */
    public void onChangePassword(){
		m_WasCancelled = false;
		setVisible( false );
		m_UserName = m_UserNameField.getText();
    }    
    
	@Override
	protected int getHelpCode(){
		return 0;
	}

	@Override
	public void onCancel(){
		// Clearing the field triggers the swipe listener with empty text, and the empty name marks
		// the cancel for getApproval.
		m_UserNameField.setText( "" );
		m_UserName = "";
		m_WasCancelled = true;
		setVisible( false );
	}

	/**
	 * Overrides paste to do nothing, so this text field accepts only typed or reader input.
	 */
	public class JTextFieldNP extends JTextField{
		public JTextFieldNP( short width ){
			super( width );
		}
		@Override
		public void paste(){
		}
	}
	/**
	 * Same empty paste override, for the masked fields.
	 */
	public class JPasswordFieldNP extends JPasswordField{
		public JPasswordFieldNP( short width ){
			super( width );
		}
		@Override
		public void paste(){
		}
	}
}
