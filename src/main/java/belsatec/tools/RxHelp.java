/*
 * Maps help codes for modules, screens and dialogs to pages of a manual and opens them in an
 * external reader program. initialize fetches the manual configuration for the current language
 * through the server proxy and passes the resulting enabled flag to RxDialog. launchHelp then
 * works on a background thread: it finds or downloads the document and any extra manual files into
 * the temp directory, checks that the reader and document exist, and starts the reader with the
 * document id for the code. Shared static fields hold the proxy, parent frame, paths and last
 * reader process, and launchHelp only shows an error until initialize has loaded a manual.
 */
package belsatec.tools;

import java.awt.Cursor;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;
import ralradex.types.Manual;

/**
 * Launches Manual.
 *
 */

public class RxHelp
{
	// Base
	static public final int UNDEFINED 						= 0;
	/**
	 * Codes mostly go in blocks of a hundred per module, with the module code ending in 00 and its
	 * screens and dialogs numbered after it; they are only used as keys passed to Manual.getDocId.
	 */
	static public final int DLG_DICOM_AE_SELECTION		 	= 10;
	static public final int DLG_DICOM_AE_EDIT				= 11;
	static public final int DLG_COLOR_CHOOSER		 		= 20;
	static public final int DLG_QUICK_COLOR_CHOOSER		 	= 21;
	static public final int DLG_IMPORT_DICOMDIR			 	= 30;
	static public final int DLG_EXPORT_DICOMDIR			 	= 31;
	static public final int DLG_EXPORT					 	= 32;
	static public final int DLG_PRINT_SETUP					= 40;

	// Patients
	static public final int PATIENTS_MODULE 					= 100;
	static public final int PATIENTS_DLG_PATIENT_ID_CONFLICT	= 101;
	static public final int PATIENTS_DLG_PATIENT_NAME_CONFLICT	= 102;
	static public final int PATIENTS_DLG_PATIENT_SELECTION	 	= 103;
	static public final int PATIENTS_ALL_PATS_TABLE		 		= 110;
	static public final int PATIENTS_DLG_ACCESS_REASON	 	= 111;
	static public final int PATIENTS_DLG_VIEW_ASSIGNMENTS	 	= 112;
	static public final int PATIENTS_DLG_ASSIGN		 		= 113;
	static public final int PATIENTS_DICOM_WL				 	= 120;
	static public final int PATIENTS_DICOM_Q_R				 	= 130;
	static public final int PATIENTS_DLG_DICOM_Q_R_STUDY	 	= 131;
	static public final int PATIENTS_FIND_BY_IMAGE			 	= 140;

	// Files
	static public final int FILES_MODULE 						= 200;
	static public final int FILES_DEMOGRAPHICS_GENERAL		 	= 210;
	static public final int FILES_DEMOGRAPHICS_ADDITIONAL	 	= 211;
	
	// DR
	static public final int DR_MODULE 						= 300;
	static public final int DR_IMAGING_MODULE 			 	= 301;
	static public final int DR_MDH 					 		= 310;
	static public final int DR_CLINICAL_RECORD 			 	= 320;
	
	// 2D Img
	static public final int IMG_2D_MODULE 						= 400;
	static public final int IMG_2D_DLG_EDIT_TEMPLATE 			= 410;
	static public final int IMG_2D_DLG_IMG_PROPERTIES 			= 411;
	static public final int IMG_2D_DLG_TWAIN_PROPERTIES 		= 412;	
	static public final int IMG_2D_DLG_CAPTURE					= 420;
	static public final int IMG_2D_DLG_CAPTURE_INTRA 			= 421;
	static public final int IMG_2D_DLG_CAPTURE_PSP 				= 422;
	static public final int IMG_2D_PRINT_EDITOR 	 			= 430;
	static public final int IMG_2D_DLG_PRINT_EDITOR_PAGE_SETUP 	= 431;
	static public final int IMG_2D_PRINT_DICOM	 				= 432;
	
	// 3D Img
	static public final int IMG_3D_MODULE 						= 500;
	static public final int IMG_3D_DLG_CBCT_CAPTURE 			= 510;
	static public final int IMG_3D_DLG_STITCH 					= 511;
	static public final int IMG_3D_DLG_IMG_PROPERTIES 			= 520;
	static public final int IMG_3D_DLG_EXPORT 					= 521;
	static public final int IMG_3D_DLG_PROMODEL					= 522;
	static public final int IMG_3D_TAB_VOLUMES 					= 530;
	static public final int IMG_3D_TAB_EXPLORER 				= 540;
	static public final int IMG_3D_TAB_PAN 						= 550;
	static public final int IMG_3D_TAB_CROSS_SECTION 			= 560;
	static public final int IMG_3D_TAB_IMPLANT 					= 570;
	static public final int IMG_3D_DLG_IMPLANT_LIB 				= 571;
	static public final int IMG_3D_DLG_IMPLANT_LIST 			= 572;
	static public final int IMG_3D_DLG_IMPLANT_PROPERTIES 		= 573;
	static public final int IMG_3D_TAB_TMJ 						= 580;
	static public final int IMG_3D_TAB_SURFACE_SCAN 			= 590;

	// Clinic
	static public final int CLINIC_MODULE 						= 600;
	static public final int CLINIC_OVERVIEW 					= 610;
	static public final int CLINIC_DLG_FIND 					= 611;
	static public final int CLINIC_DLG_GROUPS 					= 612;
	static public final int CLINIC_MONITORING 					= 620;
	static public final int CLINIC_LOG	 						= 630;
	static public final int CLINIC_SUMMARY 						= 640;
	static public final int CLINIC_DLG_EVENT_LOG 				= 641;
	static public final int CLINIC_INFO 						= 650;
	
	// Reports
	static public final int REPORT_MODULE 						= 700;
	static public final int REPORT_GENERATION 					= 710;
	static public final int REPORT_DLG_EDIT_REPORTS 			= 711;
	static public final int REPORT_DLG_EXPORT_TABLE 			= 712;
	static public final int REPORT_IMAGE_VIEW 					= 720;
	static public final int REPORT_ERGO_VIEW 					= 730;

	// Login
	static public final int LOGIN_MODULE 						= 800;	
	
	// Administrator
	static public final int ADMIN_MODULE 						= 900;
	static public final int ADMIN_RESOURCE_GROUPS 				= 910;
	static public final int ADMIN_DLG_EDIT_GROUP 				= 911;
	static public final int ADMIN_RESOURCE_USERS 				= 912;
	static public final int ADMIN_DLG_EDIT_USER					= 913;
	static public final int ADMIN_DEVICE_ALERTS 				= 920;
	static public final int ADMIN_DLG_CONFIG_DEVICE_ALERTS 		= 921;
	static public final int ADMIN_USER_ALERTS 					= 922;
	static public final int ADMIN_DR_MATERIALS 					= 930;
	static public final int ADMIN_DR_DLG_EDIT_MATERIALS 		= 931;
	static public final int ADMIN_IMG_TEMPLATES 				= 940;
	static public final int ADMIN_IMG_DICOM 					= 941;
	static public final int ADMIN_LOCAL_SETTINGS 				= 950;
	
	static public final int ADMIN_DLG_LAUNCH_TARGET				= 951;
	
	static public final int DLG_CHANGE_PASSWORD					= 990;

	// Scheduler module
	static public final int SCHED_MODULE 						= 1000;
	
	
	// Smile module
	static public final int SMILE_MODULE 						= 1100;
			

	/**
	 * Computed once when the class loads; file names are appended to it by plain string
	 * concatenation with no separator added.
	 */
	private static final String DOC_DOWNLOAD_PATH = FileTools.getTempDir();
	private static IBaseProxy m_baseProxy = null;
	private static JFrame m_parent = null;
	
	/**
	 * Copied from the manual in initialize, and replaced by the temp-dir path when the reader is
	 * found only there.
	 */
	private static String m_appPath;
	private static String m_appArgs;
	/**
	 * Set only by downloadMissingFiles, either to a file found locally or to the path the download
	 * returns.
	 */
	private static String m_docPath;
	private static Manual m_manual = null;
	/**
	 * Set inside the synchronized launchHelp and cleared in the worker's finally block, so only
	 * one launch runs at a time.
	 */
	private static boolean m_launching = false;
	private static boolean m_helpEnabled = false;
	/**
	 * The reader started last by showHelp, kept so the next showHelp can end it before starting
	 * another.
	 */
	private static Process m_process = null;
	
	private RxHelp()
	{
	}
	
	/**
	 * The configuration is copied only when getManual returns a non-null manual; if the call
	 * throws, the error is logged and m_manual keeps whatever value it had before, so the returned
	 * flag is simply whether m_manual is non-null afterwards.
	 */
	public static boolean initialize(IBaseProxy baseProxy, JFrame parent)
	{
		m_baseProxy = baseProxy;
		m_parent = parent;

		try
		{
			// Load manual configuration for the current language
			m_manual = m_baseProxy.getManual(RxRes.getLanguage());
			if (m_manual != null) 
			{
				m_appPath = m_manual.getAppPath();
				m_appArgs = m_manual.getAppArgs();
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.writeLogMsg("RxHelp: initialize: " + ex);
		}
		
		m_helpEnabled = false;
		if (m_manual != null)
		{
			m_helpEnabled = true;
		}
		RxDialog.setHelpEnabled(m_helpEnabled);
		
		return m_helpEnabled;
	}
	
	public static boolean isEnabled()
	{
		return m_helpEnabled;
	}
	
	/**
	 * Checks only that the loaded manual maps the code to a document id; it does not check that
	 * any file exists, and it is false whenever no manual is loaded.
	 */
	public static boolean isHelpCodeConfigured(int helpCode)
	{
		boolean ret = false;
		if (m_manual != null)
		{
			String docId = m_manual.getDocId(helpCode);
			if (docId != null)
			{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * A null path gives false rather than an exception, which lets callers pass m_appPath or
	 * m_docPath before they are set.
	 */
	private static boolean isFileFound(String path)
	{
		boolean ret = false;
		if (path != null) 
		{
			File file = new File(path);
			ret = file.exists();
		}
		return ret;
	}
	
	/**
	 * Works in a fixed order: it looks for the document at the server base path, then in the temp
	 * directory, and downloads it only if both are missing. Next it fetches any extra manual files
	 * not already in the temp directory, then falls back to the temp directory for the reader. It
	 * returns true unless an exception escapes, so a missing reader is left for launchHelp to
	 * report.
	 */
	private static boolean downloadMissingFiles()
	{
		boolean ret = false;

		try
		{
			boolean downloadDoc = true;
			String basePath = m_manual.getServerBasePath();
			String docFileName = m_manual.getDocFilename();
			
			// Check if document is installed
			File file = RxTools.findClientFile(basePath + docFileName);
			if (file == null)
			{
				// Check if doc already downloaded to temp folder
				file = RxTools.findClientFile(DOC_DOWNLOAD_PATH + docFileName);
			}
			
			if (file != null)
			{
				// Document found
				downloadDoc = false;
				m_docPath = file.getAbsolutePath();
			}
			
			if (downloadDoc)
			{
				// Download document to temp folder
				String destFullPath = DOC_DOWNLOAD_PATH + docFileName;
				m_docPath = ExportTools.downloadFile(m_baseProxy, basePath, docFileName, destFullPath);
				RxLogWriter.writeLogMsg("Manual document downloaded succesfully from server: " + m_docPath);
			}
			
			// Download external files if configured ad hoc
			LinkedList<String> externalFiles = null;
			try
			{
				// A failure to list extra files is logged and treated as having none; it does not
				// fail the whole download.
				externalFiles = m_baseProxy.getManualFileNames();
			}
			catch (Exception ex)
			{
				RxLogWriter.writeLogMsg("RxHelp: No external files found in server");
			}
			
			if (externalFiles != null)
			{
				LinkedList<String> files = new LinkedList<String>();
				for (String name : externalFiles)
				{
					// Only names missing from the temp directory are fetched, so files already
					// there are never refreshed.
					if (!isFileFound(DOC_DOWNLOAD_PATH + name))
					{
						System.out.println("Downloading external file: " + name);
						files.add(name);
					}
				}

				if (files.size() > 0)
				{
					ExportTools.downloadFilesFromServerFolder(m_baseProxy, "tools/manuals/", files, DOC_DOWNLOAD_PATH);
					RxLogWriter.writeLogMsg("External manual-files downloaded succesfully from server");
				}
			}
			
			// Once m_appPath has been switched to the temp path, that path exists on later calls,
			// so the prefix is not added a second time.
			if (!isFileFound(m_appPath))
			{
				// Try download dir
				String tempFull = DOC_DOWNLOAD_PATH + m_appPath;
				if (isFileFound(tempFull))
				{
					m_appPath = tempFull;
				}
			}
			
			ret = true;
		}
		catch (Exception ex)
		{
			RxLogWriter.writeLogMsg("RxHelp : downloadMissingFiles: ", ex);
		}
		
		return ret;
	}

	/**
	 * Static synchronized, so it shares the class lock with showHelp. The worker's checks run in
	 * order and each failure shows its own message; the finally block clears m_launching even
	 * after an early return or an exception, so a failed launch does not block later ones.
	 */
	public static synchronized void launchHelp(final int helpCode)
	{
		if (m_manual == null)
		{
			showMessage("Error in manual configuration");
			return;
		}
		
		if (m_launching) 
		{
			// Launch cancelled due to other active launch process
			System.out.println("Help already launching...");
			return;
		}
		
		// Set before the thread starts so that a second call made before the worker runs is
		// rejected.
		m_launching = true;

		// Launch in a background thread
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (!downloadMissingFiles())
					{
						showMessage("Failed to download necessery files from server");
						return;
					}
					
					if (!isFileFound(m_appPath))
					{
						showMessage("Manual Reader not configured");
						return;
					}
					
					if (!isFileFound(m_docPath))
					{
						showMessage("Failed to find document: " + m_docPath);
						return;
					}
				
					showHelp(helpCode);
				
				}
				catch (Exception ex)
				{
					RxLogWriter.writeLogMsg("RxHelp: launchHelp(): helpcode:" + helpCode, ex);
					
				}
				finally
				{
					m_launching = false;
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Builds the dialog on the event dispatch thread, which lets the background launch thread call
	 * it directly.
	 */
	private static void showMessage(final String msg)
	{
		// Show on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(m_parent, msg, "Romexis Manual", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}	
	
	/**
	 * Applies one of the predefined Cursor types to the parent frame on the event dispatch thread;
	 * m_parent must have been set by initialize first.
	 */
	private static void changeCursor(final int cursor)
	{	
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_parent.setCursor(Cursor.getPredefinedCursor(cursor));
			}
		});
	}
	
	/**
	 * The command is the reader path, the space-split arguments with the document id joined to the
	 * last one, and the document path. For example, with arguments "-a -p=" and document id X12 it
	 * becomes reader, "-a", "-p=X12", document. If the arguments are null, the command is just
	 * reader and document and the id is not passed. An empty argument string splits to one empty
	 * element, so the id becomes an argument by itself.
	 */
	private static synchronized void showHelp(int helpCode)
	{
		try
		{
			String docId = m_manual.getDocId(helpCode);
						
			if (docId == null)
			{
				showMessage("Help code not configured");
				return;
			}
			
			// Ends the reader started by the previous call before starting a new one, so at most
			// one reader started here is tracked.
			if (m_process != null)
			{
				// Close already running process
				m_process.destroy();
			}

			int parms = 0;
			String[] a = {};
			
			if (m_appArgs != null)
			{
				a = m_appArgs.split(" ");
				parms = a.length;
			}
			
			// The two extra slots hold the reader path at the start and the document path at the
			// end.
			String[] cmd = new String[parms + 2];
			int cmdIdx = 0;
			
			cmd[cmdIdx++] = m_appPath;
			
			// The document id is appended to the last argument
			for (int idx = 0; idx < parms; idx++)
			{
				String str = a[idx];
				if (idx == parms - 1)
				{
					str += docId;
				}
				cmd[cmdIdx++] = str;
			}
			
			cmd[cmdIdx++] = m_docPath;
			
			ProcessBuilder pb = new ProcessBuilder();
		    pb.command(cmd);
		    // A failure to start the process is only logged and shows no message to the user.
		    m_process = pb.start();
		    
		}
		catch (Exception ex)
		{
			RxLogWriter.writeLogMsg("RxHelp: showHelp(): ", ex);
		}
	}
	
}
