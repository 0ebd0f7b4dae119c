/*
 * Builds a settings page for logging: a workstation ID field, a read-only log file path, a
 * two-choice log level, and buttons that view, copy or mail the log file. The constructor stores
 * the shared CSetup and calls createGUI. createGUI lays out the components, fills them from the
 * setup through setResourceValues, and then wires the button handlers through createListeners. The
 * handlers read the path from the log file field at click time. OnOK writes the chosen level and
 * workstation ID back into the setup and into its INI reader under the "Log" section.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CEmail;
import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.RxIniReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CPageLog extends CBasePagePanel {
	
	// Return codes for sending emails
	
	final int SUCCESS_SUCCESS                    =  0;
	/**
	 * Some codes carry two names with one value (1, 3 and 21). The email switch uses only one name
	 * of each pair, since two case labels with equal constants would not compile.
	 */
	final int MAPI_USER_ABORT                    =  1;
	final int MAPI_E_USER_ABORT                  =  1;
	final int MAPI_E_FAILURE                     =  2;
	final int MAPI_E_LOGON_FAILURE               =  3;
	final int MAPI_E_LOGIN_FAILURE               =  3;
	final int MAPI_E_DISK_FULL                   =  4;
	final int MAPI_E_INSUFFICIENT_MEMORY         =  5;
	final int MAPI_E_ACCESS_DENIED               =  6;
	/**
	 * Codes 8, 20 and 24 have no case in the email switch, so they print the default cause text.
	 */
	final int MAPI_E_TOO_MANY_SESSIONS           =  8;
	final int MAPI_E_TOO_MANY_FILES              =  9;
	final int MAPI_E_TOO_MANY_RECIPIENTS         = 10;
	final int MAPI_E_ATTACHMENT_NOT_FOUND        = 11;
	final int MAPI_E_ATTACHMENT_OPEN_FAILURE     = 12;
	final int MAPI_E_ATTACHMENT_WRITE_FAILURE    = 13;
	final int MAPI_E_UNKNOWN_RECIPIENT           = 14;
	final int MAPI_E_BAD_RECIPTYPE               = 15;
	final int MAPI_E_NO_MESSAGES                 = 16;
	final int MAPI_E_INVALID_MESSAGE             = 17;
	final int MAPI_E_TEXT_TOO_LARGE              = 18;
	final int MAPI_E_INVALID_SESSION             = 19;
	final int MAPI_E_TYPE_NOT_SUPPORTED          = 20;
	final int MAPI_E_AMBIGUOUS_RECIPIENT         = 21;
	final int MAPI_E_AMBIG_RECIP                 = 21;
	final int MAPI_E_MESSAGE_IN_USE              = 22;
	final int MAPI_E_NETWORK_FAILURE             = 23;
	final int MAPI_E_INVALID_EDITFIELDS          = 24;
	final int MAPI_E_INVALID_RECIPS              = 25;
	final int MAPI_E_NOT_SUPPORTED               = 26;
	
	
	/**
	 * Shared setup: it supplies the log level, paths and workstation ID, and OnOK writes the
	 * user's choices back into it.
	 */
	CSetup m_setup = null;
	CSensorCfgData m_cfgData = null;	

	// Log Level goup box
	final String LOGLEVELGB = "Log Level";
	
	// Log File Workstation ID 
	final String WSID = "Log File Workstation ID: ";
	/**
	 * Filled from the setup in setResourceValues and read back in OnOK.
	 */
	private JTextField m_inpWSID = new JTextField("");

	// Log File
	final String LOGFILE ="Log File: ";
	/**
	 * Holds the full log file path that the Open, Save a Copy and Email handlers all read.
	 * createGUI disables it, so the user cannot type a different path.
	 */
	private JTextField m_inpLogFile = new JTextField("");
	
	// Radio Buttons - Normal/Trobleshoot
	final String LOGLEVELNORMAL = "Normal/ Troubleshoot";
	
	// Radio Buttons - Full/ Debug
	final String LOGLEVELFULL = "Full/ Debug";

	// Buttons
	final String OPEN ="Open";
	private JButton m_butOpen = new JButton(OPEN);
	final String SAVECOPYAS = "Save a Copy As...";
	private JButton m_butSaveCopyAs = new JButton(SAVECOPYAS);

	final String SAVECONFIGAS = "Save DidapiConfig.log As...";
	private JButton m_butSaveConfigAs = new JButton(SAVECONFIGAS);
	
	final String OPENCONFIG = "Open DidapiConfig.log";
	private JButton m_butOpenConfig = new JButton(OPENCONFIG);

	final String DEFAULTLOC = "Default Location";
	private JButton m_butDefaultLoc = new JButton(DEFAULTLOC);

	final String ALTERNATIVE = "Alternative Location Browse...";
	private JButton m_butAlternativeBrowse = new JButton(ALTERNATIVE);
	
	// Email Button 
	private JButton m_butEmail = new JButton("Email log file");

	/**
	 * Index 0 is the normal level and index 1 the full level. These indexes are the log level
	 * numbers kept in the setup and in the INI data.
	 */
	private JRadioButton [] m_rbuttLogLevel = null;

	// Constructor
	public CPageLog(CSetup setup) {
		m_setup = setup;
		createGUI();
	}

	public void createGUI() {
		// Make sure everything is empty, even at re-initialization
		m_cfgData = new CSensorCfgData();

		// Two rows and a computed column count. Only the single main panel is added below, so the
		// layout gives one column and the panel takes the top half of the page.
		setLayout(new GridLayout(2,0) );
		setBorder(javax.swing.BorderFactory.createEmptyBorder(25, 25, 25, 25));	

		// Setup parameters for items on the panel
		boolean [] separatorIdx = { true,false,true,true,false }; // Leading space=true, separator= false, trailing space = true
		boolean [] separatorIdxV = { true,true,true,false }; //For ROWS type component (to be used to place components VERTICAL order)
		Dimension minHorSize = new Dimension(150, 1); 
		Dimension maxHorSize = new Dimension(160, 3); 
		Dimension minSize = new Dimension(0, 5); 
		Dimension maxSize = new Dimension(0, 10); 

		// Row 1 Col 1
		JLabel labelWSID = new JLabel (WSID);		
		JComponent [] row1comp1 = new JComponent [4];
		row1comp1[0] = labelWSID;
		// Width 304 and height 18 are set as minimum, preferred and maximum size so that the field
		// keeps that size.
		setPreferredSizeTxt(304, 18, m_inpWSID);
		row1comp1[1] = m_inpWSID;
		row1comp1[2] = m_butOpen;
		JPanel row1Pane1 = PanelFactory.createHorizontalComponentPanel(row1comp1, separatorIdx); 

		// Row 2 Col 1
		JLabel labelLogFile = new JLabel (LOGFILE);		
		JComponent [] row2comp1 = new JComponent [4];
		row2comp1[0] = labelLogFile;
		Dimension d = new Dimension( 130, 16);
		// At 380 the log file field is wider than the 304 of the ID field, because it holds a full
		// path.
		setPreferredSizeTxt(380, 18, m_inpLogFile);
		row2comp1[1] = m_inpLogFile;
		row2comp1[2] = m_butSaveCopyAs;
		JPanel row2Pane1 = PanelFactory.createHorizontalComponentPanel(row2comp1, separatorIdx); 

		JComponent [] rowsForSub1 = new JComponent [3];
		rowsForSub1[0] = row1Pane1;
		rowsForSub1[1] = row2Pane1;

		JPanel vertPan1 = PanelFactory.createVerticalComponentPanel(rowsForSub1, separatorIdxV);

		JPanel filler = new JPanel();
		// Spacer about 150 to 160 pixels wide between the log level group and the button column.
		filler.add(new Box.Filler(minHorSize, maxHorSize,minHorSize));

		m_rbuttLogLevel = new JRadioButton[2];		
		m_rbuttLogLevel[0] = new JRadioButton(LOGLEVELNORMAL);
		m_rbuttLogLevel[1] = new JRadioButton(LOGLEVELFULL);
		
		JPanel logRadioGBPan = PanelFactory.createRadioButtonPanel(LOGLEVELGB, m_rbuttLogLevel);

		JComponent [] rowsvert2 = new JComponent [5]; 
		rowsvert2[0] = m_butOpenConfig ;
		rowsvert2[1] = m_butSaveConfigAs;
		rowsvert2[2] = m_butDefaultLoc;
		rowsvert2[3] = m_butAlternativeBrowse;
		m_butEmail.setEnabled(true);
		rowsvert2[4] = m_butEmail; 

		JPanel vertCol = PanelFactory.createVerticalComponentPanel ( rowsvert2, separatorIdxV );

		JComponent [] row1comp2 = new JComponent [4];
		row1comp2[0] = logRadioGBPan;
		row1comp2[1] = filler;
		row1comp2[2] = vertCol;
		JPanel vertPan2 = PanelFactory.createHorizontalComponentPanel(row1comp2, separatorIdx);

		JComponent [] mainRows = new JComponent [3];
		mainRows [0] = vertPan1;
		mainRows [1] = vertPan2;

		JPanel vertMainPan = PanelFactory.createVerticalComponentPanel(mainRows, separatorIdxV);

		this.add(vertMainPan);

		// Only the workstation ID field and the Open, Save a Copy and Email buttons stay usable.
		// The four disabled config buttons also get no handler in createListeners.
		m_inpLogFile.setEnabled(false);
		m_butOpenConfig.setEnabled(false);
		m_butSaveConfigAs.setEnabled(false);
		m_butDefaultLoc.setEnabled(false);
		m_butAlternativeBrowse.setEnabled(false);

		// Must follow the radio button creation above, because it selects one of those buttons by
		// index.
		setResourceValues();
		createListeners();
	}

	public void createListeners() {
		
		// Shows the current log file in a new scrollable 800 by 600 window. Each click opens
		// another window.
		m_butOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 	   
			{		
				// Get log file name	
				File file = new File(m_inpLogFile.getText());
				
				// Line separator depends on the OS
				String os = System.getProperty("os.name").substring(0, 3);
				String retString = "\n";
	
				if(os.equals("Win")){retString = "\r\n";}
				else if (os.equals("Mac")){retString = "\r\n";}
								
				JTextArea logArea = new JTextArea();
				Font font = new Font("Verdana", Font.BOLD, 12);
				logArea.setFont(font);	
				logArea.setEditable(true);

				JScrollPane logPane = new JScrollPane(logArea);			       
				logPane.setPreferredSize(new Dimension(800, 600));		
		
				// If the file is missing or unreadable the error is ignored, and whatever was read
				// before the failure, possibly nothing, is still shown.
				try {
					// Read the file stored in input stream reader
					InputStreamReader in = new InputStreamReader(new FileInputStream(file));
					BufferedReader br = new BufferedReader(in);
					String line;
				
					// Append the log file line by line
					while ((line = br.readLine()) != null) {
						// readLine strips each line's terminator, so the chosen separator is
						// appended after every line, including the last.
						logArea.append(line);
						logArea.append(retString);					
					}		 
				}
				catch (Exception ex){
				}
				
				JFrame logFrame = null;
				
				try {
					logFrame = new JFrame("DIDAPI log");
				}
				catch (Exception ex){
				}
					
				logFrame.setLayout(new BorderLayout()); 
				logFrame.add(logPane,BorderLayout.CENTER);
				logFrame.pack();
				// A null argument centres the window on the screen.
				logFrame.setLocationRelativeTo(null);
				logFrame.setVisible(true);
			}
		});
	
		// Copies the log file to a place the user picks. The chooser starts in the setup's config
		// file path.
		m_butSaveCopyAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 	
			{
				// Log file is the source, destination is chosen by the user
				String strFileSrcName = m_inpLogFile.getText();
				String strFileDstName = null;
			
				// Open file selector dialog browser
				JFileChooser chooser = new JFileChooser(m_setup.getConfigFilePath());

				File file = null;
				// An open dialog is used to pick the destination. A chosen file that already
				// exists is truncated and overwritten by FileOutputStream.
				int nRetVal = chooser.showOpenDialog(null);
				if(nRetVal == JFileChooser.APPROVE_OPTION) 
				{
					file = chooser.getSelectedFile();
					strFileDstName = file.getAbsolutePath();
					System.out.println(strFileDstName);
				}
				if (strFileDstName == null) // Dialog cancelled
				{
					return;
				}
			
				try {  
					// Requests the whole source, from position 0 for srcChannel.size() bytes, in
					// one transferFrom call.
					FileChannel srcChannel = new FileInputStream(strFileSrcName).getChannel();  
					FileChannel dstChannel = new FileOutputStream(strFileDstName).getChannel();  
					dstChannel.transferFrom(srcChannel, 0, srcChannel.size());  
					srcChannel.close();  
					dstChannel.close();  
				} catch (IOException ex) {
					// A failure to open, copy or close is only printed to the console, and the
					// user sees no message.
					System.out.println("ERROR: Could not copy calibration files");
				}  
			}
		});
		
		// Mails a fresh copy of the log file as the attachment instead of the file itself.
		m_butEmail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 	
			{
			     // InitLib runs only when the library is not loaded yet. A failed init stops the
			     // handler before any copy is made.
			     if (!CEmail.IsLoaded() && !CEmail.InitLib()) // Load library  if load it not loaded
			     {
			    	 System.out.println("Failed to init mail library");
			        return;
			     }
			     // Make temp copy of log file and attach that
			     
			     String strLogPath = m_setup.getLogFilePath();
			     if (strLogPath.length()<1) // Top priority if any defined by user
			     {
			    	 strLogPath = m_setup.getTempPath(); // Otherwise fall back to the temp path
				         
			     }
			     // No separator is inserted, so the stored path must end with one. For example, a
			     // log path of logs/ gives logs/CopyOf_Didapi.log.
			     String strOutName = strLogPath + "CopyOf_Didapi.log";
			
			     // copyfile only prints failures, so the mail is still sent even if the copy could
			     // not be written.
			     copyfile(m_inpLogFile.getText(), strOutName);
				
			     String [] strFullPathNames = new String[1];
			     strFullPathNames[0] = strOutName;
			     String strSubject = "DIDAPI Log File";
			     
			     int nRes = CEmail.SendMmail(strSubject, strFullPathNames);
			     
			     // A result of SUCCESS_SUCCESS (0) ends the handler silently. Any other code is
			     // printed along with its cause.
			     if (nRes != SUCCESS_SUCCESS)
			     {
			        System.out.println("Mail send error: " + Integer.toString(nRes));
			
			        // For example, code 3 matches MAPI_E_LOGIN_FAILURE and prints Login failure,
			        // while an unlisted code such as 8 falls through to the default text.
			        switch (nRes) 
			        {
			            case MAPI_E_USER_ABORT		   	 : System.out.println("Cause: User abort"); break;    
			            case MAPI_E_FAILURE			  	 : System.out.println("Cause: Failure"); break;    
			            case MAPI_E_LOGIN_FAILURE	  	 : System.out.println("Cause: Login failure"); break;   
			            case MAPI_E_DISK_FULL		  	 : System.out.println("Cause: Disk full!!!"); break;  
			            case MAPI_E_INSUFFICIENT_MEMORY	 : System.out.println("Cause: Insufficient memory"); break;  
			            case MAPI_E_ACCESS_DENIED		 : System.out.println("Cause: Access denied"); break;
			            case MAPI_E_TOO_MANY_FILES 		 : System.out.println("Cause: Too many files"); break;   
			            case MAPI_E_TOO_MANY_RECIPIENTS 	 : System.out.println("Cause: Too many recipients"); break; 
			            case MAPI_E_ATTACHMENT_NOT_FOUND	 : System.out.println("Cause: Attachment not found"); break; 
			            case MAPI_E_ATTACHMENT_OPEN_FAILURE:	 System.out.println("Cause: Attachment open failure"); break;
			            case MAPI_E_UNKNOWN_RECIPIENT 	 : System.out.println("Cause: Unknown recipient"); break;  
			            case MAPI_E_BAD_RECIPTYPE       	 : System.out.println("Cause: Bad reciptype"); break;  
			            case MAPI_E_NO_MESSAGES			 : System.out.println("Cause: No messages"); break;  
			            case MAPI_E_INVALID_MESSAGE		 : System.out.println("Cause: Invalid message"); break;  
			            case MAPI_E_TEXT_TOO_LARGE		 : System.out.println("Cause: Text too large"); break;  
			            case MAPI_E_INVALID_SESSION		 : System.out.println("Cause: Invalid  session"); break;  
			            case MAPI_E_MESSAGE_IN_USE		 : System.out.println("Cause: Message in use"); break;  
			            case MAPI_E_NETWORK_FAILURE		 : System.out.println("Cause: Network failure"); break;  
			            case MAPI_E_INVALID_RECIPS		 : System.out.println("Cause: Invalid recips"); break;  
			            case MAPI_E_NOT_SUPPORTED		 : System.out.println("Cause: Not supported"); break;  
			                                                               
			            default: System.out.println("Cause: Code not yet decoded in application as text"); break;
			        }
			    }
			}
		});
		
	}

	// Copy file
	private static void copyfile(String srFile, String dtFile){
		// Copies in 1024-byte chunks until read returns -1 at the end of the stream. The
		// destination is created, or truncated, before the first write.
		try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  InputStream in = new FileInputStream(f1);
		              
		  OutputStream out = new FileOutputStream(f2);

		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
		  out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  System.out.println("File copied.");
		  }
		  catch(FileNotFoundException ex){
		  System.out.println(ex.getMessage() + " in the specified directory.");
		  // A missing source or destination is only printed. It is not reported back to
		  // the caller.
		  return;
		  }
		  catch(IOException e){
		  // FileNotFoundException must be caught first because it is a subclass of IOException.
		  // This general handler covers read, write and close errors.
		  System.out.println(e.getMessage());		
		  }
	 }

	
	
	/**
	 * Must run after m_rbuttLogLevel is built. getLogLevel must return 0 or 1, because the value
	 * indexes the two-element radio array.
	 */
	public void setResourceValues() {
		
		int nLevel = m_setup.getLogLevel();
		m_rbuttLogLevel[nLevel].setSelected(true);

		String strLogPath = m_setup.getLogFilePath(); 
		
		if (strLogPath.length()<1) // Top priority if any defined by user
	     {
	    	 strLogPath = m_setup.getTempPath(); // Otherwise fall back to the temp path
		         
	     }
	    String strLogFile = null;
		// The file name is appended directly to the chosen path. For example, a temp path of tmp/
		// gives tmp/Didapi.log.
		strLogFile = strLogPath + "Didapi.log";
		
		m_inpLogFile.setText(strLogFile); 

		m_inpWSID.setText(m_setup.getLogConfigWSID());
		
	}

	public void setPreferredSizeTxt(int nWidth, int nHeight, JTextField panel ) // Fixes the text field to the given size
    {
	    // Starts from the field's current minimum size and overwrites both dimensions, so the
	    // result depends only on the two arguments.
	    Dimension gd =  panel.getMinimumSize();	
	    gd.width  = nWidth;
	    gd.height = nHeight;
	    
	    // Setting minimum, preferred and maximum to the same value keeps layouts that honour these
	    // limits from resizing the field.
	    panel.setMinimumSize(gd);
	    panel.setPreferredSize(gd);
	    panel.setMaximumSize(gd);
	    panel.setSize(gd);
    }
	
	/**
	 * Saves only the level and the workstation ID. The log file path is derived rather than
	 * edited, so it is not saved.
	 */
	@Override
	public void OnOK() {

		System.out.println("PageLog - OnOK)");
		// Read selected log level
		int nLevel = 0;
		// Saves level 1 only when the second button is selected. Any other state, including
		// neither button selected, saves 0.
		if (m_rbuttLogLevel[1].isSelected())
		{
			nLevel = 1;
		}
		
		m_setup.setLogLevel(nLevel);
		m_setup.setLogConfigWSID(m_inpWSID.getText());
		// Save into INI data
		m_setup.m_IniReader.setParameter("Log", "WorkstationID", m_setup.getLogConfigWSID());
		m_setup.m_IniReader.setParameter("Log", "LogLevel", Integer.toString(nLevel));

	}
	
	/////////////////////////////////////////////////
	// MAIN FUNC
	/////////////////////////////////////////////////

	public static void main(String[] args) {
	}
}
