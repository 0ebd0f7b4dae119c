package jallanex.app;

import jallanex.datamodel.CSetup;
import jallanex.uitools.UITools;
import jallanex.viewmodel.CBasePagePanel;
import jallanex.viewmodel.CPageCommon;
import jallanex.viewmodel.CPageDixi;
import jallanex.viewmodel.CPageEthernet;
import jallanex.viewmodel.CPageLog;
import jallanex.viewmodel.CPagePCI;
import jallanex.viewmodel.CPagePan;
import jallanex.viewmodel.CPagePreProc;
import jallanex.viewmodel.CPageProSensor;
import jallanex.viewmodel.CPageSetup;
import jallanex.viewmodel.CPageSysInfo;
import jallanex.viewmodel.CPreprocessCephPage;
import jallanex.viewmodel.CPreprocessIntraPage;
import jallanex.viewmodel.CPreprocessPanPage;
import jallanex.viewmodel.CTabbedPane;
import jallanex.viewmodel.CViewCnst;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Main configuration frame. Every page is built on the one shared CSetup. OK and Apply commit only
 * the currently selected page before writing the INI file.
 */
public class JallaNex extends JFrame {
	/*
	 * Major GUI elements
	 */
	private CTabbedPane 		m_tabbedPane; // Tabbed dialog
																			// layout
	private CPageSetup 			m_panelSetup; // JPanel for device settings
	private CPageSysInfo 		m_panelSysInfo; // JPanel for system settings
	private CPagePreProc 		m_panelPreProc; // JPanel for preprocessing
													// settings
	private CPagePan 			m_panelPan; // JPanel for pan settings
	private CPageDixi 			m_panelDixi; // JPanel for threshold settings
	private CPageProSensor		m_panelProSensor; // Pansensor threshold
													// settings
	private CPageEthernet 		m_panelEthernet; // Ethernet interface
													// page
	private CPagePCI 			m_panelPCI; // PCI interface page
	private CPageCommon 		m_panelCommon; // Common settings page
	private CPageLog 			m_panelLog; // Logging page
	private JPanel 				m_HandlerPan; // Panel for the buttons at the
												// bottom of the screen
	private CSetup 				m_dataSetup;
	public JButton 				m_OKButton;
	public JButton 				m_CancelButton;
	public JButton 				m_ApplyButton;

	public JallaNex() {
		setTitle("Didapi Config J");
		setSize(800, 760);
		setBackground(Color.gray);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		getContentPane().add(topPanel);

		// Must run before the panels are placed and the listeners are attached. It creates
		// m_tabbedPane, m_HandlerPan and the three buttons, which are null until then.
		createGUI();
		topPanel.add(m_tabbedPane, BorderLayout.CENTER);
		topPanel.add(m_HandlerPan, BorderLayout.SOUTH);

		m_OKButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OKButton_actionPerformed(e);
			}
		});

		m_ApplyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ApplyButton_actionPerformed(e);
			}
		});

		m_CancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CancelButton_actionPerformed(e);
			}
		});
	}

	void createGUI() {
		m_dataSetup = new CSetup();
		new CViewCnst();

		// The main dialog window with the tabbed layout
		m_tabbedPane = new CTabbedPane(m_dataSetup);

		// ------------------------------------------------------------
		// --- 1. SETUP PAGE - SETTINGS FOR THE INTRA SENSORS
		// ------------------------------------------------------------

		createPageSetup();

		m_tabbedPane.addTab( "Setup", null, m_panelSetup,
				"Intra sensor and Pan device selection" );
		// Registering the page is what lets GetPageClass find it by class name. A page added only
		// with addTab is never committed by OK or Apply.
		m_tabbedPane.addObjectList( m_panelSetup );

		// ------------------------------------------------------------
		// --- 2. SYSTEM INFO PAGE - GENERAL INFORMATIONS
		// ------------------------------------------------------------

		createPageSysInfo();

		m_tabbedPane.addTab( "System Info", null, m_panelSysInfo,
				"OS/PC specific info" );
		m_tabbedPane.addObjectList( m_panelSysInfo );

		// ------------------------------------------------------------
		// --- 3. NETWORK PAGE - SETTINGS FOR THE ETHERNET INTERFACE
		// ------------------------------------------------------------

		createPageEthernet();

		m_tabbedPane.addTab( "Ethernet Interface", null, m_panelEthernet,
				"Configuration, Interface Paths" );
		m_tabbedPane.addObjectList( m_panelEthernet );

		// ------------------------------------------------------------
		// --- 4. PREPROCESSING PAGE - IMAGE SETTINGS
		// ------------------------------------------------------------

		{
			createPagePreProc();

			m_tabbedPane.addTab( "Image Preprocessing", null, m_panelPreProc,
					"Setting values for image" );
			m_tabbedPane.addObjectList( m_panelPreProc );
		}

		// ------------------------------------------------------------
		// --- 5. PROSENSOR SETTINGS - PROMAX THRESHOLD SETTINGS
		// ------------------------------------------------------------

		createPageProSensor();

		m_tabbedPane.addTab( "ProSensor Settings", null, m_panelProSensor,
				"Theshold values" );
		m_tabbedPane.addObjectList( m_panelProSensor );

		// ------------------------------------------------------------
		// --- 6. PAN SETTINGS - PROMAX SETTINGS
		// ------------------------------------------------------------

		createPagePan();

		m_tabbedPane.addTab( "Pan Settings", null, m_panelPan,
				"ProMax specific settings" );
		m_tabbedPane.addObjectList( m_panelPan );

		// ------------------------------------------------------------
		// --- 7. COMMON SETTINGS
		// ------------------------------------------------------------
		createPageCommon();

		m_tabbedPane.addTab( "Common", null, m_panelCommon,
				"Calibration handling" );
		m_tabbedPane.addObjectList( m_panelCommon );

		// ------------------------------------------------------------
		// --- 8. LOG File Page - LOGGING SETTINGS
		// ------------------------------------------------------------
		createPageLog();

		m_tabbedPane.addTab( "Log", null, m_panelLog,
				"Log file and level settings" );
		m_tabbedPane.addObjectList( m_panelLog );

		// ----------------------------------------
		// 9. DIXI PAGE
		// ----------------------------------------

		if (CSetup.isWindows()) {
			// dixi page only on windows required
			createPageDixi();

			m_tabbedPane.addTab( "Dixi Settings", null, m_panelDixi,
					"Threshold values, Auto Exposure" );
			m_tabbedPane.addObjectList( m_panelDixi );

			// -------------------------------------
			// 10. PCI INTERFACE PAGE
			// -------------------------------------
			createPagePCI();
			m_tabbedPane.addTab( "PCI Interface", null, m_panelPCI,
					"PLANET setting" );

			m_tabbedPane.addObjectList( m_panelPCI );
		}

		// Called once, after every tab has been added.
		m_tabbedPane.ForceRefresh();

		// --------------------------------------------------------------------
		// --- Handlerpanel get OK, Apply, and Cancel buttons
		// --------------------------------------------------------------------
		m_HandlerPan = new JPanel();
		m_HandlerPan.setSize( 700, 150 );

		m_OKButton = new JButton( "OK" );
		m_OKButton.setToolTipText( "Save changes and exit" );
		m_HandlerPan.add( m_OKButton );

		m_ApplyButton = new JButton( "Apply" );
		m_ApplyButton.setToolTipText( "Save changes" );
		m_HandlerPan.add( m_ApplyButton );

		m_CancelButton = new JButton( "Cancel" );
		m_CancelButton.setToolTipText( "Exit without saving changes" );
		m_HandlerPan.add( m_CancelButton );
	}

	//------------------------------------------------------------------------
	// Handles the clicking of the OK, Cancel, or Apply buttons
	//------------------------------------------------------------------------
	
	/**
	 * Handle the clicking of the OK button. Save data and exit.
	 * 
	 * @param e
	 */
	void OKButton_actionPerformed(ActionEvent e) {
		// Everything selected by the OK button gets saved to disk
		
		//--- get current selected tab
		int nCur = m_tabbedPane.getSelectedIndex();
		//--- get current window component
		Component page = m_tabbedPane.getComponent(
				 nCur);
		//--- get current windows class of current component
		Class tabClass = page.getClass();
		String tabClassName =  tabClass.getSimpleName();
		CBasePagePanel compPage = null;
		// Null when the page was not registered with addObjectList. In that case nothing is
		// committed, but the INI file is still saved.
		compPage = GetPageClass(tabClassName);
		if(compPage != null) {
			// The preprocessing page holds its own nested tabs. The sub-page index picks which one
			// commits: 0 intra, 1 pan, 2 ceph. Any other index commits nothing.
			if(tabClassName.compareToIgnoreCase("CPagePreProc") == 0) {
				CPagePreProc preObj = (CPagePreProc) compPage;
				int nSel = preObj.m_tabbedPane.getSelectedIndex();
				if(nSel == 0) {
					CPreprocessIntraPage temp = preObj.m_pageIntraPre;
					temp.OnOK();
				}else if(nSel == 1) {
					CPreprocessPanPage temp = preObj.m_pagePanPre;
					temp.OnOK();
				}else if(nSel == 2) {
					CPreprocessCephPage temp = preObj.m_pageCephPre;
					temp.OnOK();
				}
			}else 
				compPage.OnOK();
		}
			
		System.out.println( "Saving INI values and Exit" );
		m_dataSetup.m_IniReader.saveIni();
		// Ends the JVM right after saving; the frame is not disposed first.
		System.exit( 0 );
	}

	/**
	 * Handle the clicking of the Cancel button. Exit.
	 * 
	 * @param e
	 */
	void CancelButton_actionPerformed(ActionEvent e) {
		// Exits without saveIni, so uncommitted edits are lost. Anything already written by Apply
		// stays on disk.
		System.out.println( "Cancel" );
		System.exit( 0 );
	}

	/**
	 * Handle the clicking of the Apply button. Save data and remain in the app.
	 * 
	 * @param e
	 */
	void ApplyButton_actionPerformed(ActionEvent e) {
		// Save data and remain in the app
		int nCur = m_tabbedPane.getSelectedIndex();
		//--- get current window component
		Component page = m_tabbedPane.getComponent(
				 nCur);
		//--- get current windows class of current component
		Class tabClass = page.getClass();
		String tabClassName =  tabClass.getSimpleName();
		CBasePagePanel compPage = null;
		compPage = GetPageClass(tabClassName);
		if(compPage != null) {
			if(tabClassName.compareToIgnoreCase("CPagePreProc") == 0) {
				CPagePreProc preObj = (CPagePreProc) compPage;
				int nSel = preObj.m_tabbedPane.getSelectedIndex();
				if(nSel == 0) {
					CPreprocessIntraPage temp = preObj.m_pageIntraPre;
					temp.OnOK();
				}else if(nSel == 1) {
					CPreprocessPanPage temp = preObj.m_pagePanPre;
					temp.OnOK();
				}else if(nSel == 2) {
					CPreprocessCephPage temp = preObj.m_pageCephPre;
					temp.OnOK();
				}
			}else 
				compPage.OnOK();
		}
			
		System.out.println( "Saving INI values" );
		m_dataSetup.m_IniReader.saveIni();
	}

	/**
	 * Get tab class for current tab selection
	 * @param tabClassName
	 * @return 
	 */
	public CBasePagePanel GetPageClass( String tabClassName ) {
		// Linear, case-insensitive search by simple class name; the first match wins. Returns null
		// when no registered page matches. Every entry in the object list must be a
		// CBasePagePanel, or the cast throws ClassCastException.
		CBasePagePanel retClass = null;
		CBasePagePanel compPage = null;
		boolean bFoundObject = false;
		LinkedList<JComponent> pages = m_tabbedPane.getObjectList();
		String nameListClass = null;
		Class listClass = null;

		for ( int i = 0; i < pages.size(); i++ ) {
			compPage = (CBasePagePanel) pages.get( i );
			listClass = compPage.getClass();
			nameListClass = listClass.getSimpleName();
			if ( tabClassName.compareToIgnoreCase( nameListClass ) == 0 ) {
				System.out.println( "****Found: " + tabClassName );
				bFoundObject = true;
				break;
			}
		}
		// After a full loop without a match, compPage still holds the last entry. The flag keeps
		// that entry from being returned.
		if ( bFoundObject ) {
			retClass = compPage;
		}
		return retClass;
	}
	/**
	 * Create System info tab
	 */
	public void createPageSysInfo() {
		this.m_panelSysInfo = new CPageSysInfo( m_dataSetup );

	}

	public void createPagePreProc() {
		m_panelPreProc = new CPagePreProc( m_dataSetup );
	}

	public void createPagePan() {
		m_panelPan = new CPagePan( m_dataSetup );
	}

	public void createPageDixi() {
		//- Panel for DIXI
		m_panelDixi = new CPageDixi( m_dataSetup );

	}

	public void createPageProSensor() {
		// new ProMax Panel
		m_panelProSensor = new CPageProSensor( m_dataSetup );
	}

	public void createPageEthernet() {
		//--- Add Ethernet interface panel
		m_panelEthernet = new CPageEthernet( m_dataSetup );
	}

	public void createPagePCI() {
		m_panelPCI = new CPagePCI( m_dataSetup );

	}

	public void createPageCommon() {
		m_panelCommon = new CPageCommon( m_dataSetup );

	}

	public void createPageLog() {
		m_panelLog = new CPageLog( m_dataSetup );

	}

	public void createPageSetup() {
		m_panelSetup = new CPageSetup( m_dataSetup );

	}

	
	/**
	 * Two-card dialog. The first card shows the file chooser, the second a label summarizing the
	 * choice. Back and Next switch between the cards.
	 */
	static class WizardDialog extends JDialog implements ActionListener {
		CardLayout cardLayout;

		JPanel cardPanel;

		JLabel messageLabel;

		JButton backButton;

		JButton nextButton;

		JButton closeButton;

		JFileChooser chooser = new JFileChooser();

		FileFilter m_bothFilter;

		/** Creates the wizard dialog */
		WizardDialog( JFrame frame, boolean modal ) {
			super( frame, "JFileChooser Wizard", modal );

			// --- Set some custom file chooser properties ----
			chooser.setMultiSelectionEnabled( true );

			// Set the card layout to hold a card showing the chooser and
			// another showing a label
			cardLayout = new CardLayout();
			cardPanel = new JPanel( cardLayout );
			getContentPane().add( cardPanel, BorderLayout.CENTER );
			messageLabel = new JLabel( "", SwingConstants.CENTER );
			cardPanel.add( chooser, "fileChooser" );
			cardPanel.add( messageLabel, "label" );
			cardLayout.show( cardPanel, "fileChooser" );
			// add an action listener to the chooser itself
			// in order to see button presses
			chooser.addActionListener( this );

			// create and add button panel and wizard buttons
			// Make Back, Next, and Close buttons
			JPanel buttonPanel = new JPanel();
			backButton = new JButton( "< Back" );
			nextButton = new JButton( "Next >" );
			closeButton = new JButton( "Close" );
			buttonPanel.add( backButton );
			buttonPanel.add( nextButton );
			buttonPanel.add( closeButton );
			getContentPane().add( buttonPanel, BorderLayout.SOUTH );
			// configure components
			backButton.setEnabled( false );
			// Enter triggers Next while the chooser card is shown.
			getRootPane().setDefaultButton( nextButton );

			// register as listener for wizard events
			backButton.addActionListener( this );
			nextButton.addActionListener( this );
			closeButton.addActionListener( this );
			pack();
			// set location relative to parent
			setLocationRelativeTo( frame );
		}

		/** Reacts to wizard button actions and file chooser events */
		public void actionPerformed( ActionEvent evt ) {
			Object src = evt.getSource();
			String cmd = evt.getActionCommand();
			if ( src == backButton ) {
				back();
			} else if ( src == nextButton ) {
				FileChooserUI ui = chooser.getUI();
				// Invoking the approve action makes the chooser fire APPROVE_SELECTION back to
				// this listener, which then calls next(). Other look-and-feels skip straight to
				// next().
				if ( ui instanceof BasicFileChooserUI ) {
					( (BasicFileChooserUI) ui ).getApproveSelectionAction()
							.actionPerformed( null );
				} else {
					// Can't call the JFileChooser's approve action.
					// Will have to code a full implemenation
					// for a JFileChooser using a platform LAF
					next();
				}
			} else if ( src == closeButton ) {
				close();
			} else if ( cmd == JFileChooser.APPROVE_SELECTION ) {
				next();
			} else if ( cmd == JFileChooser.CANCEL_SELECTION ) {
				close();
			}
		}

		/** Turns to the previous card */
		private void back() {
			backButton.setEnabled( false );
			nextButton.setEnabled( true );
			cardLayout.show( cardPanel, "fileChooser" );
			// Restores Enter to Next, which next() had moved to Close.
			getRootPane().setDefaultButton( nextButton );
			chooser.requestFocus();
		}

		/** Turns to the next card */
		private void next() {
			backButton.setEnabled( true );
			nextButton.setEnabled( false );
			messageLabel.setText( getResultString() );
			cardLayout.show( cardPanel, "label" );
			getRootPane().setDefaultButton( closeButton );
			closeButton.requestFocus();
		}

		/**
		 * Hides the wizard, you must call dispose() to actually get rid of it
		 */
		private void close() {
			setVisible( false );
		}

		/** Disposes the wizard an removes the chooser from the card panel. */
		public void dispose() {
			// get rid of the chooser so we can re-add it later
			chooser.removeActionListener( this );
			cardPanel.remove( chooser );
			chooser.setVisible( true );
			super.dispose();
		}

		/** Generates result string for the label card. */
		private String getResultString() {
			String resultString = null;
			String filter = chooser.getFileFilter().getDescription();
			String path = null;
			int fileSelectionMode = chooser.getFileSelectionMode();
			boolean isDirMode = ( fileSelectionMode == JFileChooser.DIRECTORIES_ONLY );
			boolean isMulti = chooser.isMultiSelectionEnabled();
			if ( isMulti ) {
				File[] files = chooser.getSelectedFiles();
				if ( files != null && files.length > 0 ) {
					// Each path gets a leading "<br>". For example, files "a b" and "c" give
					// "<br>a b<br>c" before the space replacement.
					path = "";
					for ( int i = 0; i < files.length; i++ ) {
						path += "<br>" + files[i].getPath();
					}
				}
			} else {
				File file = chooser.getSelectedFile();
				if ( file != null ) {
					path = "<br>" + file.getPath();
				}
			}
			if ( path != null ) {
				// make sure spaces will show up correctly in HTML
				path = path.replace( " ", "&nbsp;" );
				filter = filter.replace( " ", "&nbsp;" );
				resultString = "<html>You chose " + ( isMulti ? "these" : "this" )
						+ " "
						+ ( isDirMode ? ( isMulti ? "directories" : "directory" )
								: ( isMulti ? "files" : "file" ) ) + ": <code>" + path
						+ "</code><br><br>with filter: <br><code>" + filter;
			} else {
				// Plain text, because no HTML markup is needed here.
				resultString = "Nothing was chosen";
			}
			return resultString;
		}
	}

	public static void main( String[] args ) {
		UITools.setSystemLookAndFeel();
		JallaNex mainFrame = new JallaNex();
		mainFrame.setVisible( true );
		// Closing the window exits without saving, the same as Cancel.
		mainFrame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
	}
}
