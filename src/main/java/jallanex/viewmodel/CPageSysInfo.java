/*
 * Builds a page that shows host details: operating system name and version, architecture and data
 * model, temp directory, user name, and the workstation name and IP address taken from the CSetup
 * passed in. It can also write those details to a text report. The constructor stores the setup,
 * then createGUI reads system properties into the m_str fields, stacks one horizontal row per item
 * and calls CreateListeners. When the report button is clicked, its listener reads those same
 * fields, so the report holds the values captured when the page was built, not values read at
 * click time.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSetup;
import jallanex.uitools.PanelFactory;
import jallanex.uitools.UITools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CPageSysInfo  extends CBasePagePanel
{
	final 	JLabel 				m_staticOSText 			= new JLabel( "Operating System:   " );
	final	JLabel				m_staticProcText 		= new JLabel( "Processor:          " );
	final	JLabel				m_staticUser 			= new JLabel( "User Name:          " );
	final JLabel				m_staticWSName 			= new JLabel( "Workstation ID:     " );
	final JLabel				m_staticIPAddr 			= new JLabel( "IP Address:          " );
	final JLabel				m_staticTemp 			= new JLabel( "Temp Directory:     " );
	final String 			    CHOOSEINPUT 			= "Create Report File...";
	/**
	 * The m_str fields are filled once, here or in createGUI, and read again by the report
	 * listener; %s formatting writes any that are still null as "null".
	 */
	String 	 				    m_strOSSysName 		= null;
	String						m_strProcessorName 	= null;
	String						m_strTempDirName   	= System.getProperty("java.io.tmpdir").toString();
	String						m_strUserName			= System.getProperty("user.name").toString();
	String 						m_strWSName		   	= null;
	/**
	 * This is the source of the workstation name and IP address; it must be assigned before
	 * createGUI runs.
	 */
	CSetup 						m_setup		   		 	= null;
	String 						m_strIP					= null;
	JButton					 	m_butReport 			= new JButton( CHOOSEINPUT );

	/**
	 * This pattern is used by DateNow: zero-padded year-month-day, then a 24-hour time with
	 * seconds.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	public CPageSysInfo( CSetup dataSetup )
	{
		m_setup = dataSetup;
		// createGUI reads m_setup, so it has to come after the assignment above.
		createGUI();
		try {
			// Any exception from jbInit is printed and swallowed, so construction still completes.
			jbInit();
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	void createGUI()
	{
		// Using a vertical box lets the row panels stack top to bottom in the order they are added
		// below.
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(20,55,25,25));

		// create one panel for each of the required entries.
		// first panel is the OS config.
		JPanel panelOS = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panelOS.add(m_staticOSText);
		// Each row sets its own gap between caption and value: 30 here, then 47, 38, 45, 43 and
		// 45.
		panelOS.add(Box.createHorizontalStrut( 30 ) );      
		String szTemp = System.getProperty("os.name").toString();
		JLabel labelOSSysName = null;
		if( szTemp != null )
		{
			String szTemp1 = System.getProperty("os.version").toString();
			if( szTemp1 != null )
			{
				// For example, os.name "Linux" with os.version "5.15" gives "Linux 5.15".
				m_strOSSysName = szTemp + " " + szTemp1;
			}
			else
			{
				m_strOSSysName = szTemp;
			}
			labelOSSysName = new JLabel( m_strOSSysName );
			panelOS.add( labelOSSysName );
		}
		// second panel is the Processor name
		JPanel panelProcessor = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panelProcessor.add(m_staticProcText);
		panelProcessor.add(Box.createHorizontalStrut( 47 ) );      		
		szTemp = System.getProperty("os.arch").toString();
		JLabel labelProcessorName = null;
		if( szTemp != null )
		{
			String szTemp1 = System.getProperty("sun.arch.data.model").toString();
			if( szTemp1 != null )
			{
				// For example, os.arch "amd64" with a data model of "64" gives "amd64 / 64".
				m_strProcessorName = szTemp + " / " + szTemp1;
			}
			else
			{
				m_strProcessorName = szTemp;
			}
			labelProcessorName = new JLabel( m_strProcessorName );
			panelProcessor.add( labelProcessorName);
		}
		// third panel is the Temp Directory name
		JPanel panelTemp = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panelTemp.add(m_staticTemp);
		panelTemp.add(Box.createHorizontalStrut( 38 ) );
		JLabel labelTempDirName = new JLabel( m_strTempDirName );
		panelTemp.add( labelTempDirName);
		// fourth panel is the User Name.
		JPanel panelUser = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panelUser.add(m_staticUser);
		panelUser.add(Box.createHorizontalStrut( 45 ) );

		JLabel labelUserName = new JLabel( m_strUserName );
		panelUser.add( labelUserName );

		// fifth panel is the Workstation ID.
		JPanel panelWS = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panelWS.add(m_staticWSName);
		panelWS.add(Box.createHorizontalStrut( 43 ) );
		// This is kept in a field so the report writes the same name the page shows.
		m_strWSName = m_setup.getWSName();
		// The label shows "..." when the setup returns no name, while the report still receives
		// the null value.
		JLabel labelWSName = new JLabel( "..." );
		if( m_strWSName != null )
		{
			labelWSName.setText( m_strWSName );
		}

		panelWS.add( labelWSName );

		// sixth panel is the IP Address.
		JPanel panelIPAddr = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panelIPAddr.add(m_staticIPAddr);
		panelIPAddr.add(Box.createHorizontalStrut( 45 ) );
		// The IP label shows whatever the setup returns, with no placeholder.
		m_strIP =  m_setup.getWSIPAddr();
		JLabel labelIP = new JLabel( m_strIP );
		panelIPAddr.add( labelIP );

		// seventh panel holds the report button
		JPanel inputPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

		// report button
		inputPanel.add(m_butReport );

		add(panelOS);

		Dimension v5Size = new Dimension(5, 5);	
		Dimension v8Size = new Dimension(8, 8);	
		Dimension rigid = new Dimension(50, 15);	

		add(panelProcessor);
		add(panelTemp);
		add(panelUser);
		add(panelWS);
		add(panelIPAddr);
		add(inputPanel);
		
		// A fixed 20 by 350 blank area below the rows keeps them grouped at the top of the page.
		add(Box.createRigidArea(new Dimension(20, 350)));
		CreateListeners();
	}



	public void CreateListeners()
	{
		m_butReport.addActionListener(
				new ActionListener()
				{    
					public void actionPerformed(ActionEvent ae)
					{
						String os = System.getProperty("os.name");
						// The first three characters of os.name choose the line ending: "Win" (as
						// in "Windows 11") gives CRLF, "Mac" gives CR, and anything else gives LF.
						os = os.substring(0,3);
						String retString = "\n";
						if( os.equals( "Win" ) == true )
							retString = "\r\n";
						else if( os.equals( "Mac" ) == true )
							retString = "\r";
						// pop up a folder selector and get the target report folder.
						String strFolder = null;
						// The chooser only accepts folders; if it is cancelled or closed,
						// strFolder stays null and the handler returns without writing.
						JFileChooser chooser = new JFileChooser("");
						chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						File file  = null;
						int nRetVal =  chooser.showOpenDialog(null);
						if( nRetVal == JFileChooser.APPROVE_OPTION )
						{
							file = chooser.getSelectedFile();
							strFolder = file.getAbsolutePath();
						}
						if( strFolder == null )
							return;
						// save a file...
						String strFileName = strFolder + System.getProperty("file.separator") + "DidapiReport.txt";
						// save the report to a plain txt file.
						try
						{
							BufferedWriter bWriter = null;
							Writer writer = null;
							try
							{
								// The report is always named DidapiReport.txt inside the chosen
								// folder, and FileWriter replaces any existing content. If opening
								// fails, the trace is printed and bWriter stays null, so the first
								// write below throws into the outer catch.
								writer = new FileWriter( strFileName );
								bWriter = new BufferedWriter( writer  );
							}
							catch( IOException ioe )
							{
								ioe.printStackTrace();
							}

							String strOut = null;
							strOut = "*****************************************************************************" + retString;
							bWriter.write( strOut );
							strOut = "*****        DIDAPI SYSTEM REPORT FILE                                  *****" + retString;
							bWriter.write( strOut );
							strOut = "*****************************************************************************" + retString;
							bWriter.write( strOut );

							// Each line is a format string with the chosen line ending appended,
							// and %s takes the field value.
							String szTemp = "Date: %s" + retString;
							// The date is taken at click time, unlike the other fields.
							strOut = String.format( szTemp, DateNow() );
							bWriter.write( strOut );
							szTemp = "Computer Name:\t\t%s" + retString;
							strOut = String.format( szTemp, m_strWSName );
							bWriter.write(  strOut );
							szTemp = "User Name:\t\t%s" + retString;
							strOut = String.format( szTemp, m_strUserName );
							bWriter.write(  strOut );
							szTemp = "Operating System:\t%s" + retString;
							strOut = String.format( szTemp, m_strOSSysName );
							bWriter.write(  strOut );
							szTemp = "Processor:\t\t%s" + retString;
							strOut = String.format( szTemp, m_strProcessorName );
							bWriter.write(  strOut );
							szTemp = "Temp Directory:\t\t%s" + retString;
							strOut = String.format( szTemp, m_strTempDirName );
							bWriter.write(  strOut );
							szTemp = "IP Adress:\t\t%s" + retString;
							strOut = String.format( szTemp, m_strIP );
							bWriter.write(  strOut );
							bWriter.flush();
							// Closing the writer releases the file handle.
							bWriter.close();
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
						}
					}
				});
	}

	public static String DateNow() 
	{
		// This uses the current time in the default time zone and locale.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat( DATE_FORMAT_NOW );

		return( sdf.format( cal.getTime() ));
	}


	@Override
	public void OnOK()
	{
		// Confirming the page only logs to standard output.
		System.out.println("PageSysInfo - OnOK)");
	}
	/**
	 * A main() method for testing.
	 * Displays a CPageSysInfo page in a frame.
	 */
	public static void main(String[] args)
	{
		// This builds a standalone frame around the page, using a fresh CSetup for the workstation
		// data.
		UITools.setSystemLookAndFeel();
		JFrame frame = new JFrame ("'System Info' Page Unit Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 800);
		CSetup setup = new CSetup();
		CPageSysInfo cpagesysinfo = new CPageSysInfo( setup );
		cpagesysinfo.setSize(800,600);
		cpagesysinfo.setVisible(true);
		frame.setContentPane(cpagesysinfo);
		// pack resizes the frame to the page's preferred size, replacing the 800 by 800 set above.
		frame.pack();
		frame.setVisible(true);
	}


	private void jbInit() throws Exception
	{
	}
}
