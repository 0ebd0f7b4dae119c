package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;

import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class CadCamExportDlg extends RxDialog
{
	// Owner Frame
	protected Frame m_Owner;
	// ImgLoader
	protected ImgLoader m_ImgLoader;
	// Current User
	protected CUser m_CUser;
	// Current patient
	protected CPatient m_CPatient;
	// Image frame
	protected MainImageFrame m_ImageFrame;
	// Current Client Application
	protected IRxApplication m_App;
	// Current Imaging Proxy
	protected IImagingProxy m_ImagingProxy;
	// Current Recource Proxy
	protected IResourceProxy m_ResourceProxy;
	// Service for case launch and import
	private ICadCamServices m_CadCamService;
	// AE title of client application 
	protected String m_ClientAeTitle;
	// Client workstation ID
	protected int m_ClientWsID;
	
	// Export folder
	private File m_CaseExportDir;
	// Export folder path for UI
	private RxTextField m_CadCamDirFile;
	// Export File Name for UI
	private RxTextField m_CadCamFileName;
	// Selected case image
	CImage m_caseImage;
	// Choice for patient name overwrite in export file name
	int m_usePatientName = 0;
	
	
	// Gui Elements
	// Current Patient Name for UI
	private RxTextField m_currentPatientName;
	// Selected Patient Name for UI
	private RxTextField m_selectedPatientName;
	// Patient First Name for UI
	private RxTextField m_patFirstName;
	// Patient Last Name for UI
	private RxTextField m_patLastName;
	// Patient Id for UI
	private RxTextField m_patientId;
	// Export File Name for UI
	String m_exportFileName;
	

	// Constants: NONE_SELECTED - nothing selected, 
	//  			IMPORT_TO_CURRENT - import into current patient, 
	//				IMPORT_TO_NEW - create and import to new patient
	//				IMPORT_TO_SELECTED - selected, but not current patient
	static final int NONE_SELECTED 			= 0;
	static final int IMPORT_TO_CURRENT 		= 1;
	static final int IMPORT_TO_NEW 			= 2;
	static final int IMPORT_TO_SELECTED 	= 3;

	// Selected Patient method - after the user selects an option, the import is handled respectively
	private int m_SelectedPatMethod;

	// Panel for inputing new patient cadcam case data
	private JPanel m_createNewPatOuter;

	// File pointer to write new patient name folder
	private File m_PatientNamePath;
	// File pointer to write new case import - root path
	private File m_BaseCasePath;

	// Panel Border
	private Border m_originalPathBorder;
	
	// Constructor
	//
	public CadCamExportDlg(Frame owner, 
			ImgLoader ImgLoader, CUser CUser, CPatient CPatient, MainImageFrame imgFrame,
			IRxApplication Rxapp, IImagingProxy ImagingProxy, IResourceProxy ResourceProxy,
			IBaseProxy BaseProxy, String aeTitle, int InstanceID)
	{
		super(owner, "Export CAD/CAM Case", true, true);

		m_Owner = owner; 
		m_ImgLoader = ImgLoader;
		m_CUser = CUser;
		m_CPatient = CPatient;
		m_ImageFrame = imgFrame;
		m_App = Rxapp;
		m_ImagingProxy = ImagingProxy;
		m_ResourceProxy = ResourceProxy;
		m_ClientAeTitle = aeTitle;
		m_ClientWsID = InstanceID;
		// The service must exist. updateCaseExportAttribs and checkIsCaseSelected call it without
		// a null check.
		m_CadCamService = (ICadCamServices)m_App.getServiceProvider(ICadCamServices.class);
		// This is the default export folder until the user browses. It is shown in the path field
		// and checked by isDirectory before Export is enabled.
		m_CaseExportDir = new File("C:\\");
		
			// whether the export file is named after the patient
		m_usePatientName = RxSettings.getGN(56, 0);
			// create GUI
		greateGUI();
		// This must run after greateGUI, because it writes into the text fields and the OK button
		// created there.
		updateCaseExportAttribs();
	}
	

	// Create the GUI, essentially a dialog box with options to select directory path and file name for 
	//  exporting the CAD CAM patient case.
	//
	private void greateGUI()
	{
		// Create panel for UI
		//
		JPanel mainPnl = new JPanel(new BorderLayout());
		JPanel exportGrpBox = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		exportGrpBox.setBorder(new TitledBorder("Select the export folder and name for the CAD/CAM case file"));
		
		// Create path panel for UI
		JPanel contentPnl = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_CadCamDirFile = new RxTextField(37);
		// The first capture is overwritten below, so the file name field's border is what is kept.
		m_originalPathBorder = m_CadCamDirFile.getBorder();
		m_CadCamDirFile.setEditable(false);
		m_CadCamDirFile.setMaxLength(256);
		
		// Create Browse button
		JButton browseBtn = new JButton(ResImg.L_BROWSE);
		browseBtn.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{			
				onSelectExportDir();
				
			}
		});
		
		// Add Path Full Path panel and browse button
		//
		contentPnl.add(m_CadCamDirFile);
		contentPnl.add(Box.createHorizontalGlue());
		contentPnl.add(browseBtn);
		exportGrpBox.add(contentPnl);

		// Create file name panel for UI
		//
		exportGrpBox.add(new JLabel("Export file name:"));
		
		contentPnl = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CadCamFileName = new RxTextField(25);
		// This overwrites the border taken from the path field.
		m_originalPathBorder = m_CadCamFileName.getBorder();
		m_CadCamFileName.setEditable(true);
		m_CadCamFileName.setMaxLength(256);
		contentPnl.add(m_CadCamFileName);
		contentPnl.add( new JLabel(".zip"));
		contentPnl.add(Box.createHorizontalGlue());
		exportGrpBox.add(contentPnl);
		
		// Add panel to display
		//
		mainPnl.add(exportGrpBox, BorderLayout.CENTER);
		add(mainPnl);
		addOkCancelPanel();
		m_ButtonOK.setText(ResImg.L_EXPORT);
		// Export starts disabled. tryEnableExportButton enables it once a folder and a non-empty
		// file name exist.
		m_ButtonOK.setEnabled(false);
        
		// Set button actions
		m_ButtonOK.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{ 
				onButtonOkPress();
			}
		});
		
		m_ButtonCancel.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{ 
				onButtonCancelPress();
			}
		});
		
		pack();
	}


	//
	//	Browse button handler
	//
	private void onSelectExportDir()
	{
		// Query for export file location
		UITools.setSystemLookAndFeel();
		RxFileFilter dirFileFilter = new RxFileFilter(new String[]{ "" });
		
		File[] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), dirFileFilter, m_CaseExportDir,
											"Select a folder to export the CAD/CAM case", RxText.L_OPEN,
											false, true, false, true, true, false, -1, null, true);
		
		// Only an existing directory replaces the current folder. Cancelling or choosing a file
		// keeps the previous choice.
		if (selectedFiles != null && selectedFiles.length > 0 && selectedFiles[0] != null && selectedFiles[0].isDirectory())
		{	
			m_CaseExportDir = selectedFiles[0];
			m_CadCamDirFile.setText(m_CaseExportDir.getAbsolutePath());
		}
		
		// Called even when the selection was rejected, so the button state always follows the
		// current folder.
		tryEnableExportButton();
		return;	
	}


	//
	// Retrieves given options for the temporary export folder and export file name
	//
	private void updateCaseExportAttribs()
	{
		// Check if a case is selected
		if (m_caseImage == null)
			m_caseImage = m_CadCamService.getSelectedCaseImage();
		
		// Without a selected case, the fields stay empty, so the Export button stays disabled.
		if (m_caseImage == null)
			return;

		// Get name for .zip file
		if (m_usePatientName > 0)
		{	m_exportFileName = "";
			
			if (m_CPatient.getLastName() != null)
				m_exportFileName = m_exportFileName + m_CPatient.getLastName().toUpperCase().trim();
			
			if (m_CPatient.getFirstName() != null)
				m_exportFileName = m_exportFileName + "_" + m_CPatient.getFirstName().toUpperCase().trim();
		}
		
		// Falls back to case attribute 1101 when patient naming is off or both patient names are
		// null. Because of the short-circuit, m_exportFileName is only read when it was set above.
		if (m_usePatientName < 1 || m_exportFileName.length() < 1)
		{	
			m_exportFileName = m_caseImage.getStringAttrib(1101);
		}
		
		// Set UI values
		m_CadCamFileName.setText(m_exportFileName);
		m_CadCamDirFile.setText(m_CaseExportDir.getAbsolutePath());
		
		tryEnableExportButton();
		return;
	}


	// Helper method to disable Export button if user does not selects required fields
	//
	private void tryEnableExportButton()
	{
				// File name was set?
		if (m_CaseExportDir != null && m_CaseExportDir.isDirectory()
				&& m_CadCamFileName.getText() != null && !m_CadCamFileName.getText().isEmpty())
			m_ButtonOK.setEnabled(true);
		else 
			m_ButtonOK.setEnabled(false);
		
		this.repaint();
	}


	//
	// Handle the OK button click
	//
	private void onButtonOkPress()
	{
		// Check if cad cam case is being saved in
		// a different thread already.
		String patCadCamId = "";
		ImageAttrib patCadCamAtrib = m_caseImage.getAttrib( 1103 );
		if ( patCadCamAtrib != null && patCadCamAtrib.getStringValue() != null )
			patCadCamId = patCadCamAtrib.getStringValue();
		
		// The export is refused while a launcher for this case still waits for a zip import, since
		// the local files may be mid-write. An empty case id is still passed in when attribute
		// 1103 is missing.
		boolean isSaving = m_CadCamService.isLauncherForCaseWaitingZipImport( patCadCamId );
		if ( isSaving )
		{
			JOptionPane.showMessageDialog( m_App.getMainFrame(),
					"Saving in progress for the selected case. Please try again in a moment.",
					ResImg3D.MSG_WARNING,
					JOptionPane.INFORMATION_MESSAGE );
			return;
		}
		
		
		// The dialog is closed even when the export returns early on a validation failure or fails
		// to write.
		exportCadcamCase(patCadCamId);
		dispose();
	}


	//
	//	Export specified CAD CAM case
	//	
	private void exportCadcamCase(String patCadCamId)
	{
		String fileAppend = ".zip";	
		String output_file = "";
		
				// Get selected file name
		String exportFileName = m_CadCamFileName.getText();
		
		// Check that a folder and file name were given
		if (m_CaseExportDir == null || !m_CaseExportDir.isDirectory()
				|| exportFileName == null || exportFileName.isEmpty())
		{	JOptionPane.showMessageDialog(m_Owner, 
					"Please ensure that a valid folder and file name are selected.",
					ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE); 
			
			return;
		}
		
		// Export file name to use
		output_file = m_CaseExportDir + FileTools.getFileSeparator() + exportFileName + fileAppend;
		
				// Is the folder writable?
		if (!this.m_CaseExportDir.canWrite())
		{	JOptionPane.showMessageDialog(m_App.getMainFrame(),
				"No write permission in selected folder. Please select another folder.",
				ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				
			return;						
		}
		
		
		// Log export start
		RxLogWriter.writeLogMsg("Exporting restoration...");
				// Get Export Patient name
		String exportPatientFolder = "";
		
		// The folder name uses "LAST FIRST" with a space, unlike the export file name, which uses
		// "LAST_FIRST".
		if (m_CPatient.getLastName() != null)
			exportPatientFolder = m_CPatient.getLastName().toUpperCase().trim() + " ";
		if (m_CPatient.getFirstName() != null)
			exportPatientFolder = exportPatientFolder + m_CPatient.getFirstName().toUpperCase().trim();
		
		
		
		
		// Try and export locally as some parts of the case may be needed which already exist there
		//
		boolean exportLocal = false;
		String exportFolder = null;
		
		// Get the case folder to export from
		if (patCadCamId != null && !patCadCamId.isEmpty())
		{
			exportFolder = FileTools.getTempDir()+"CadCamTemp"+
						   FileTools.getFileSeparator()+"patients";
			

			int dispIdAtribType = RxSettings.getGN(52, 0);
			// Get current patient disp Id
			String patDispid = CadCamLauncher.validateAllowedChars(this.m_CPatient.getDispID( dispIdAtribType ));
			
			// The local path is built as <temp>CadCamTemp/patients/<dispId>/<LAST
			// First>/restorations/<caseId>. It must match the folder the launcher writes,
			// including the upper-cased, space-joined patient name from above.
			exportFolder += FileTools.getFileSeparator() + patDispid + 
							FileTools.getFileSeparator() + exportPatientFolder + 
							FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + patCadCamId;
			
			// Does the folder exist?
			File expfile = new File( exportFolder );
			if (exportFolder != null && expfile!=null && expfile.isDirectory())
			{
				long prevModifedServer = 0;
				
				ImageAttrib lastModifiedAtrib = m_caseImage.getAttrib( 1104 );
				if ( lastModifiedAtrib != null )
					prevModifedServer = Long.parseLong(lastModifiedAtrib.getStringValue());
				
				// Check if the local files are not the latest files.
				//  Check 'caseInfo.txt' written to 'pinfopath' for the timestamp of files
				
				String caseInfoFilePath = exportFolder + FileTools.getFileSeparator() + "pinfopath" + 
										  FileTools.getFileSeparator() + "caseinfo.txt";
				
				// Parse file attributes for timestamp
				File inFile = new File( caseInfoFilePath );
				if ( inFile != null && inFile.isFile() )
				{
					LinkedList<String> contents = new LinkedList<String>();
					try
					{
						contents = FileTools.readTextFile(inFile, false);
					}
					catch (Exception ioe)
					{
						System.out.println("Failed to read caseinfo txt file");
					}
					if ( contents != null && contents.size() > 0 )
					{
						long prevModifedLocal = 0;
						
						for (String line : contents)
						{
							if( !line.contains( "timestamp" ) )
								continue;
							
							// Only the last "|"-separated field is parsed, e.g. "timestamp|1700"
							// gives 1700. A non-numeric value leaves prevModifedLocal at 0, which
							// forces a server export when the server has a timestamp.
							String[] lineParse = line.split( "\\|" );
							// Get case modified timestamp
							try
							{
								if( lineParse.length > 0 )
									prevModifedLocal = Long.parseLong(lineParse[lineParse.length-1]);
							}
							catch (Exception e)
							{
								System.out.println("failed to parse timestamp");
							}
							// Only the first line containing "timestamp" is used, whether or not
							// it parsed.
							break;
						}
						
						// Can we export locally?
						if ((prevModifedServer == 0) || ( prevModifedLocal < prevModifedServer ))
							exportLocal = false;
						else
							exportLocal = true;
						
					}
				}
			}
			
		}
		
		// Falls back to the server copy unless a local case folder was found and its caseinfo
		// timestamp is not older than the server's. A missing case id or folder also lands here,
		// so the server is the default source.
		if ( !exportLocal || exportFolder == null || exportFolder.isEmpty() || patCadCamId == null || patCadCamId.isEmpty() )
		{
		
			System.out.println("Exporting case content from server");
			
			// Zip file of image in case
			byte[] normalImg = null;
			// Get file data from server
			try
			{	normalImg = m_App.getImagingProxy().getOrigImageData(m_caseImage);
			}
			catch (Exception ex)
			{	ex.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("FAILED to get CAD/CAM case data from server: " + ex.getMessage());
			}
			// Write data into output file
			if (normalImg != null && normalImg.length > 0)
			{	try
				{
					// The server returns the case content as ready zip bytes, which are written
					// unchanged as the output file. If no data arrives, no file is written and the
					// export is reported as failed.
					FileTools.writeByteArr(output_file, normalImg, false);
					
			        JOptionPane.showMessageDialog(m_Owner, 
			        					"CAD/CAM case export complete.",
			        					ResImg.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
				}
				catch (IOException ioex)
				{	ioex.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("FAILED to write CAD/CAM case export: " + ioex.getMessage());
					JOptionPane.showMessageDialog(m_Owner, ResImg.MSG_EXPORT_FAILED + ": " + ioex.getMessage(),
										ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception ex)
				{	ex.printStackTrace(System.out);
				}
			}
			else
			{	JOptionPane.showMessageDialog(m_Owner, ResImg.MSG_EXPORT_FAILED,
									ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			System.out.println("Exporting case content from local folder");
			
							// Export to selected folder
			if (CadCamLauncher.zipDirectoryInFile(exportFolder, output_file))
		        JOptionPane.showMessageDialog(m_Owner, 
		        					"CAD/CAM case export complete.",
		        					ResImg.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(m_Owner, ResImg.MSG_EXPORT_FAILED,
									ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}
		
		return;
	}

	//
	// Handle the Cancel button click
	//
	private void onButtonCancelPress()
	{	dispose();
	}
	
	// Empty
	@Override
	protected void onOK() {}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	
	// Check if case is selected 
	public	boolean checkIsCaseSelected()
	{
		// Caches the first selected case. Later calls do not look at a newer selection.
		if ( m_caseImage == null )
			m_caseImage = m_CadCamService.getSelectedCaseImage();
		
		return m_caseImage != null;
	}
	
}
