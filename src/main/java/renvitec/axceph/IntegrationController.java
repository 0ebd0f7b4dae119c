/*
 * Runs one cephalometric analysis session in an external Ceph Module process and imports what it
 * returns into the imaging server. Analysis-type files are first synced from the server to a local
 * folder, then the executable is launched with the path of integration.xml in a temp folder. While
 * the process runs, one thread keeps status.xml fresh and another polls result.xml and the exit
 * value behind a modal wait dialog. When polling ends, handleIntegrationFiles imports each
 * document from integration.xml on its own worker thread, refreshes the image list and opens the
 * new images. lookForEarlierSessionFiles sends files left by an earlier session through the same
 * import, sharing the temp path, process handle, progress dialog, imagesToOpen and keep-files
 * flag.
 */
package renvitec.axceph;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ListSelectionModel;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.CommandLine;

import renvitec.module.XRayModule;
import renvitec.tools.AxCephXMLHandler;
import renvitec.tools.ImgImporter;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * This class is used to handle the integration between Romexis and AxCeph.
 */
public class IntegrationController implements IPatientSelection
{
	/**
	 * Server proxy used for every image read, insert, update, thumbnail and attribute call made by
	 * the import workers.
	 */
	private IImagingProxy m_ImagingProxy;
	private MainImageFrame m_ImageFrame;
	/**
	 * The caller's component, cast from Component in the constructor; it is the parent of every
	 * dialog shown here and is asked to refresh and select images after an import.
	 */
	protected XRayModule m_Source;
	/**
	 * Handle set by startCephModuleProcess and read by both polling threads; exitValue() throws
	 * IllegalThreadStateException while the process is alive, which the pollers use as their
	 * "still running" signal.
	 */
	private Process m_axCephProcess;
	private int m_clientWsID;
	private ImgOverviewPanel2 m_overviewPanel;
	private IResourceProxy m_resourceProxy;
	/**
	 * Folder holding integration.xml, status.xml, result.xml and the returned files; file names
	 * are appended to it directly, so it must end with a path separator.
	 */
	private String m_IntegrationTempPath = "";
	private IRxApplication m_App;
    /**
     * Patient this controller was built for; an import only refreshes the image list and opens
     * images when the target patient has the same person ID.
     */
    private CPatient m_cPatient;
    private CStudy m_cStudy;
    
	/**
	 * Owner frame for the patient selection dialog opened when rescued files cannot be matched to
	 * exactly one patient.
	 */
	Frame m_frame;
	
	/**
	 * Rebuilt by createProgressDialog before each import and hidden and cleared at the end of
	 * handleIntegrationFiles; the progress bar is shared by all worker threads of one import.
	 */
	private JDialog progressDialog;
	private JProgressBar progressBar;
	/**
	 * Only ever increased: each document adds fullProgressCoeff/3 three times in its worker and
	 * once more when the main import thread joins it.
	 */
	private int progressState = 0;
	/**
	 * Volatile because worker threads set it and the thread running handleIntegrationFiles reads
	 * it after joining them; true stops the temp folder from being deleted.
	 */
	private volatile boolean m_keepIntegrationFiles = false;
	
	/**
	 * Relative to the working directory and written with backslash separators, so the module
	 * folder must sit under the directory the application was started from.
	 */
	private final String CEPH_MODULE_LAUNCH_PATH = ".\\CephModule\\AxCeph.exe";
	private final String CEPH_MODULE_ANALYSIS_TYPES_PATH = ".\\CephModule\\AnalysisTypes\\";
	private final String CEPH_MODULE_ANALYSIS_TYPE_SUFFIX = ".acxT";
	/**
	 * Inserted into the name of a changed file the user declines to upload; any name containing it
	 * is skipped when syncing to the server.
	 */
	private final String CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION = "_local";
	
	/**
	 * Filled by the import workers with the infos of images to open once all workers have
	 * finished; replaced with a new list at the start of each import.
	 */
	LinkedList<ImageInfo> imagesToOpen;

	/**
	 * Leaves the proxies, frame and patient null, so the session methods need the full
	 * constructor.
	 */
	public IntegrationController()
	{
	}

	/**
	 * The source argument must be an XRayModule or the cast throws ClassCastException; every other
	 * argument is stored as given.
	 */
	public IntegrationController(Component source, Frame frame, IImagingProxy imagingProxy, MainImageFrame imageFrame, int clientWsID, ImgOverviewPanel2 overviewPanel, 
			String integrationTempPath, IResourceProxy resourceProxy, IRxApplication app, CPatient cPatient, CStudy cStudy)
	{
		m_Source = (XRayModule)source;
		m_frame = frame;
		m_ImagingProxy = imagingProxy;
		m_ImageFrame = imageFrame;
		m_clientWsID = clientWsID;
		m_overviewPanel = overviewPanel;
		m_IntegrationTempPath = integrationTempPath;
		m_resourceProxy = resourceProxy;
		m_App = app;
		m_cPatient = cPatient;
		m_cStudy = cStudy;
	}

    /**
     * Loads the analysis type files that the AxCeph Module will use, from the server to the local AnalysisTypes folder.
     * The files are overwritten only if the files have changed.
     */
	public void getAnalysisTypesFromServer()
    {
    	// Setting 1600 with default 0; a value of 0 turns off analysis-type syncing here and in
    	// syncChangedLocalAnalysisTypeFilesToServer.
    	if(RxSettings.getGN(1600, 0) == 0)
		{
			return;
		}
    	
    	// Starts as an empty array so that a failed remote listing leaves the copy loop with
    	// nothing to do.
    	File[] analysisTypeServerFiles = new File[0];
    	try
    	{
    		analysisTypeServerFiles = m_App.getBaseProxy().getAnalysisTypes();
    	}
    	catch (RemoteException e)
    	{
			e.printStackTrace(System.out);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
    	
    	// Create Folder for analysis types, if it does not already exist
    	File analysisTypeFolder = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH);
		// The folder is created before the loop so writeByteArr has a directory to write into.
		if(analysisTypeFolder.exists() == false)
		{
			analysisTypeFolder.mkdirs(); // create folder
		}
    	
    	// Copy the files from the server to the correct path
    	for (File analysisTypeServerFile : analysisTypeServerFiles)
		{
			// Only the name of each server file is used; the local copy always goes into the fixed
			// analysis types folder.
			String analysisTypeLocalFilePath = CEPH_MODULE_ANALYSIS_TYPES_PATH + analysisTypeServerFile.getName();
			
			File localFile = new File(analysisTypeLocalFilePath);
			// Stays empty when the local file is missing or hashing fails, in which case the file
			// is downloaded again.
			String localFileChecksum = "";
			try
			{
				if(localFile.exists())
				{
					localFileChecksum = FileTools.getMD5Checksum(localFile);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace(System.out);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
			
			// The server MD5 is fetched per file by name; a failed call leaves the empty default
			// for the comparison below.
			String serverFileChecksum = "";
			try
			{
				serverFileChecksum = m_App.getBaseProxy().getAnalysisTypeFileMD5(analysisTypeServerFile.getName());
			}
			catch (RemoteException e)
			{
				e.printStackTrace(System.out);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
			
			// Only copy if local does not exist, or if it differs from the server file
			if((localFile.exists() == false) || (localFileChecksum.equals(serverFileChecksum) == false))
			{
				// Stays null when the download fails, and the local file is then left as it was.
				byte[] axCephFileArr = null;
				try
				{
					System.out.println("Transfer analysisTypeFile: " + analysisTypeServerFile.getName());
					axCephFileArr = m_App.getBaseProxy().getAnalysisTypeFile(analysisTypeServerFile.getName());
				}
				catch (RemoteException e)
				{
					e.printStackTrace(System.out);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}
				if(axCephFileArr != null)
				{
					try
					{
						System.out.println("Saving analysisTypeFile: " + analysisTypeServerFile.getName());
						FileTools.writeByteArr(analysisTypeLocalFilePath, axCephFileArr, false);
					}
					catch (IOException e)
					{
						e.printStackTrace(System.out);
					}
				}
			}
			else
			{
				System.out.println("Local file was up to date, no need to load from server: " + analysisTypeServerFile.getName());
			}
		}
    }
    
	/**
     * Saves all the analysis type files that the AxCeph Module has used, to the server so that they can be loaded to other computers. 
     */
    private void syncChangedLocalAnalysisTypeFilesToServer()
    {
    	// Same on/off setting as getAnalysisTypesFromServer, so uploads and downloads are enabled
    	// together.
    	if(RxSettings.getGN(1600, 0) == 0)
		{
			return;
		}
    	
    	System.out.println("Listing local .acxT files...");
    	File analyisTypesDir = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH);
    	
		if(analyisTypesDir.exists() == false)
		{
			analyisTypesDir.mkdirs(); // create folder if it does not exist
		}
		
		// Only files ending with the analysis-type suffix are considered; listFiles returns them
		// in no guaranteed order.
		File[] analysisTypeLocalFiles = analyisTypesDir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(CEPH_MODULE_ANALYSIS_TYPE_SUFFIX);
			}
		});
		
		// Sort out files that have changed checksums
		LinkedList<String> localFilesWithChangedChecksumPaths = new LinkedList<String>();
		LinkedList<String> localFilesWithoutChangedChecksumPaths = new LinkedList<String>();
		for (File analysisTypeLocalFile : analysisTypeLocalFiles)
		{
			System.out.println("Local file: " + analysisTypeLocalFile.getName());
			
			// Renamed local-only variants are never compared or offered for upload.
			if(analysisTypeLocalFile.getName().contains(CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION))
			{
				// This is a local file, do not synchronize it to the server
				continue;
			}
			
			// If reading or hashing fails, the checksum keeps its default and the file is compared
			// with that value.
			byte[] analysisTypeLocalFileBytes = new byte[0];
			String analysisTypeLocalFileChecksum = "";
			try
			{
				analysisTypeLocalFileBytes = FileTools.readAsBytes(analysisTypeLocalFile);
				analysisTypeLocalFileChecksum = FileTools.getMD5Checksum(analysisTypeLocalFileBytes);
			}
			catch (IOException e)
			{
				e.printStackTrace(System.out);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
			
			String analysisTypeServerFileChecksum = "";
			try
			{
				analysisTypeServerFileChecksum = m_App.getBaseProxy().getAnalysisTypeFileMD5(analysisTypeLocalFile.getName());
			}
			catch (RemoteException e)
			{
				e.printStackTrace(System.out);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
			
			// A match means the server already holds identical content under the same name, so
			// nothing needs to be asked.
			if(analysisTypeLocalFileChecksum.equals(analysisTypeServerFileChecksum))
			{
				// Checksums match
				localFilesWithoutChangedChecksumPaths.add(analysisTypeLocalFile.getAbsolutePath());
			}
			else
			{
				RxLogWriter.writeLogMsg("Checksums do not match, the file " + analysisTypeLocalFile.getName() + " has changed", true);
				localFilesWithChangedChecksumPaths.add(analysisTypeLocalFile.getAbsolutePath());
			}
		}
		
		if(localFilesWithChangedChecksumPaths.isEmpty() == false)
		{
			// Declared outside the loop: users with PERM_ALL get one dialog per changed file,
			// while other users are never asked, so answer stays NO_OPTION and each of their
			// changed files is renamed to a local variant.
			int answer = JOptionPane.NO_OPTION;
			for (String analysisTypeLocalFilePath : localFilesWithChangedChecksumPaths)
			{
				File analysisTypeLocalFile = new File(analysisTypeLocalFilePath);
				
				if(m_App.getCurrentUser().hasPermission(CUser.PERM_ALL))
				{
					// Ask only from users with the required permission
					answer = JOptionPane.showConfirmDialog(m_Source, 
						ResImg.MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART + " "
							+ "\"" + analysisTypeLocalFile.getName() + "\" " 
							+ ResImg.MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER, 
						ResImg.L_CEPH_NEW_ANALYSIS_TYPES, 
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				}
				
				// Uploading under the same name makes the next getAnalysisTypesFromServer find
				// matching checksums and skip the download.
				if(answer == JOptionPane.YES_OPTION)
				{
					byte[] analysisTypeLocalFileBytes = null;
					try
					{
						analysisTypeLocalFileBytes = FileTools.readAsBytes(analysisTypeLocalFile);
					}
					catch (IOException e)
					{
						e.printStackTrace(System.out);
					}
					if(analysisTypeLocalFileBytes != null)
					{
						try
						{
							m_App.getBaseProxy().saveAnalysisTypeFile(analysisTypeLocalFile.getName(), analysisTypeLocalFileBytes);
						}
						catch (RemoteException e)
						{
							e.printStackTrace(System.out);
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
						}
					}
				}
				else
				{
					// Name with local
					String newLocalName = analysisTypeLocalFile.getName().split("\\.")[0] 
							+ CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION
							+ CEPH_MODULE_ANALYSIS_TYPE_SUFFIX;
					// The new name is the part before the first dot plus the local marker and
					// suffix: "Basic.acxT" becomes "Basic_local.acxT", and "a.b.acxT" becomes
					// "a_local.acxT".
					File analysisTypeFileLocal = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH + newLocalName);
					
					try
					{
						// Copying and then deleting the original renames the file, so it is
						// skipped by later syncs, and the next download restores the server
						// version under the original name.
						FileTools.copyFile(analysisTypeLocalFile, analysisTypeFileLocal);
						FileTools.deleteAllFiles(analysisTypeLocalFile);
					}
					catch (Exception e)
					{
						e.printStackTrace(System.out);
					}
				}
			}
		}
    }
    
    /**
     * Starts the process of launching the AxCeph Module and analyzing the case.
     * @param patientChooseDlg -dialog that is disposed once the module has been launched
     */
	public void startCephModuleProcess(JDialog patientChooseDlg)
	{		
		// The module reads this file and writes its returned documents back into it, and the
		// import step reads it again from the same path.
		String integrationXmlPath = m_IntegrationTempPath + "integration.xml";
		if(integrationXmlPath == null)
		{
			return;
		}
		// Adds quotes when a space occurs after the first character and the path is not already
		// quoted, e.g. C:\My Temp\integration.xml becomes "C:\My Temp\integration.xml".
		if(integrationXmlPath.indexOf(' ') > 0 && integrationXmlPath.charAt(0) != '"') // If path contains space, but is not already own quote marks,
		{
			integrationXmlPath = "\"" + integrationXmlPath + "\""; // add own quote marks
		}
		
		// The "%O" pattern is expanded by CommandLine with the current patient and the XML path to
		// build the argument string.
		String formattedCommandLine = CommandLine.formatCommandLine("%O", m_cPatient, integrationXmlPath);
		try
		{
			String args = formattedCommandLine;
			
			// Place args in quotes, so that spaces are recognized, and then finally launch the Ceph process
			RxLogWriter.writeLogMsg("Launching: " + CEPH_MODULE_LAUNCH_PATH + " \"" + args + "\"");
			// The executable path and the quoted arguments are passed to Runtime.exec as one
			// command string; on success the process handle is kept for the polling threads.
			m_axCephProcess = Runtime.getRuntime().exec(CEPH_MODULE_LAUNCH_PATH + " \"" + args + "\"");
		}
		catch (Throwable e)
		{
			// Any Throwable from formatting or launching is logged and shown, and the method
			// returns with the patient dialog still open and no polling started.
			String errorMsg = "Failed to launch " + CEPH_MODULE_LAUNCH_PATH + "\nCommand Line: " + formattedCommandLine +  "\n" + e;
			RxLogWriter.writeLogMsg(errorMsg, false);
			JOptionPane.showMessageDialog(m_Source, 
					errorMsg, 
					ResImg.L_CEPH_MODULE_STARTING, 
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Started only after a successful launch, so the status thread always has a process handle
		// to poll.
		new StatusUpdateThread().start(); // Start a thread to update our local status.xml -file
		
		// The patient dialog is closed before waitForCephModule, because that call blocks in a
		// modal dialog until polling ends.
		patientChooseDlg.dispose();
		patientChooseDlg = null;
		waitForCephModule(); // Show prompt showing that we are waiting for AxCeph.exe to end
	}
	
	/**
     * Keeps status.xml in the integration folder up to date while the Ceph Module process is running.
     */
	private class StatusUpdateThread extends Thread
	{
		public StatusUpdateThread()
		{
		}
		
		@Override
		public void run()
		{
			// The loop only exits when exitValue returns, so the thread lives exactly as long as
			// the module process.
			while(true)
			{
				// Every second try to update status.xml
				Integer cephModuleExitValue = null;
				
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				// Check if still alive
				try
				{
					// While the process is alive this throws IllegalThreadStateException, which is
					// swallowed so the exit value stays null.
					cephModuleExitValue = m_axCephProcess.exitValue();
				}
				catch (IllegalThreadStateException e)
				{
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
					
				if(cephModuleExitValue == null)
				{
					// The Ceph module is still running
					String localStatusXmlPath = m_IntegrationTempPath + "status.xml";
					// A missing or unreadable status.xml gives null and a new one is written.
					RxStatusXML localStatusXml = AxCephXMLHandler.readStatusXml(m_IntegrationTempPath + "status.xml");
					if(localStatusXml == null)
					{
						// There was no local status.xml, write one
						localStatusXml = new RxStatusXML();
						AxCephXMLHandler.writeXml(localStatusXmlPath, localStatusXml);
					}
					else
					{
						// Age of the stored status value in milliseconds: written at t and checked
						// at t+3500 gives 3500 > 3000, so it is rewritten;
						// lookForEarlierSessionFiles treats a status younger than 10000 ms as a
						// session still in progress.
						long msDiffLocalStatus = new Date().getTime() - localStatusXml.getStatusValue();
						
						if(msDiffLocalStatus > 3000L)
						{
							// Only update when status.xml in this folder has old timestamp
							localStatusXml = new RxStatusXML();
							AxCephXMLHandler.writeXml(localStatusXmlPath, localStatusXml);
						}
					}
				}
				else
				{
					break;	// AxCephModule is no longer running, end this thread.
				}
			}
		}
	}
	
	/**
     * Creates the prompt dialog leaving a place to wait for AxCephModule process to end.
     */
	private void waitForCephModule()
	{
		// A plain information pane with only the default OK button, wrapped in a dialog owned by
		// the source component.
		JDialog waitDlg = new JOptionPane(ResImg.MSG_CEPH_MODULE_LAUNCHED,
                						  JOptionPane.INFORMATION_MESSAGE)
		.createDialog(m_Source, ResImg.L_CEPH_MODULE_RUNNING);
		
		// Modal, so setVisible below blocks the calling thread until the dialog is closed or
		// disposed by the poller.
		waitDlg.setModal(true);
		// Relabels the only button as Cancel; closing the dialog that way is what the poller
		// treats as a request to stop waiting.
		changeButtonText(waitDlg.getContentPane(),"Ok","Cancel");
		
		// The poller must start before setVisible because setVisible does not return until the
		// dialog goes away.
		new HoldForCephModuleAndReadXml(waitDlg).start();
		waitDlg.setVisible(true);
	}

	/**
     * Changes the displayed names of JButtons inside a given Container. 
     * @param container -the method looks through this
     * @param from -button label, compared ignoring case
     * @param to -the label written to the button if a match to from happens
     */
    public static void changeButtonText(Container container, String from, String to)
    {
        // Depth-first over every child: each JButton whose text matches is relabelled, then any
        // Container, buttons included, is searched in turn.
        for (Component component : container.getComponents())
        {
            if (component instanceof JButton)
            {
				if(((JButton)component).getText().equalsIgnoreCase(from) == true)
				{
					((JButton) component).setText(to);
				}
            }

            if (component instanceof Container)
            {
                changeButtonText((Container) component, from, to);
            }
        }
    }
	
	/**
     * Polls the Ceph Module result and imports the returned files once the module has ended.
     */
	private class HoldForCephModuleAndReadXml extends Thread
	{
		/**
		 * Set to null when polling ends or when the user chooses to keep waiting, in which case a
		 * new dialog and poller take over.
		 */
		JDialog waitDlg;
		
		public HoldForCephModuleAndReadXml(JDialog waitDlg)
		{
			this.waitDlg = waitDlg;
		}
		
		@Override
		public void run()
		{
			System.out.println("Poller thread started...");
			
			// Holds the last status read; 1 means the module is still working and any other value
			// ends the loop.
			Integer resultCodeValue = null;
			AxCephResultXML resultXml = null;
			
			while(true)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				AxCephResultXML localResultXml = AxCephXMLHandler.readResultXml(m_IntegrationTempPath + "result.xml");
				if(localResultXml != null)
				{
					resultCodeValue = localResultXml.getResultStatus();
				}
				else
				{
					// A missing or unreadable result.xml counts as code 404 and ends polling on
					// the next check, so the module must have written status 1 before the first
					// poll one second after launch.
					resultCodeValue = 404; // any unhandled error option
				}
				
				boolean allOk = true;
				Integer cephModuleExitValue = null;
				try
				{
					cephModuleExitValue = m_axCephProcess.exitValue();
				}
				catch (IllegalThreadStateException e)
				{
					
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
				
				// An exit value means the process has ended; allOk false turns a lingering status
				// 1 into 402 below.
				if(cephModuleExitValue != null)
				{
					System.out.println("AxCeph exit value was: " + (cephModuleExitValue == null ? "null" : cephModuleExitValue));
					allOk = false;
				}
				
				// The value read here is the one that decides whether polling continues.
				resultXml = AxCephXMLHandler.readResultXml(m_IntegrationTempPath + "result.xml");
				
				if(resultXml != null)
				{
					resultCodeValue = resultXml.getResultStatus();
				}
				else
				{
					resultCodeValue = 404; // any unhandled error option
				}
				
				// The wait dialog being hidden or cleared is taken as the user asking to stop
				// waiting, so a confirmation is shown from this thread.
				if(waitDlg == null || waitDlg.isVisible() == false)
				{
					int answer = JOptionPane.showConfirmDialog(
							m_Source, 
							"<html>" + ResImg.MSG_CEPH_MODULE_CONFIRM_ABORT1 
										+ "<br />" 
										+ ResImg.MSG_CEPH_MODULE_CONFIRM_ABORT2 
									+ "</html>", 
							ResImg.L_CEPH_MODULE_RUNNING, 
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
					
					// Yes kills the process and sets 403, which ends the loop below and later
					// shows the ended-by-user message.
					if(answer == JOptionPane.YES_OPTION) 
					{
						// Proceed to stop polling
						System.out.println(":: Stop polling.");
						m_axCephProcess.destroy();
						resultCodeValue = 403;
					}
					else if(answer == JOptionPane.NO_OPTION)
					{
						// No opens a fresh wait dialog with its own poller via waitForCephModule,
						// which blocks this thread until that dialog closes; this poller then
						// returns and the new one carries on. Closing the confirmation instead
						// keeps polling and asks again on the next check.
						System.out.println(":: Continue polling.");
						waitDlg = null;
						waitForCephModule(); // Old wait dialog was closed - start again
						return;
					}
				}
				
				// Still reported as running, but the process has exited
				if(resultCodeValue == 1 && allOk == false)
				{
					resultCodeValue = 402;
				}
				
				// Every code other than 1 ends polling: the license is released, changed analysis
				// types are offered for upload, and the wait dialog is disposed.
				if(resultCodeValue != 1)
				{
					m_App.releaseLicense(29); // Release the Ceph Module license
					
					// update analysis type files
					syncChangedLocalAnalysisTypeFilesToServer();
					
					// Disposing makes setVisible return in the thread that called
					// waitForCephModule, so startCephModuleProcess can finish.
					if(waitDlg != null && waitDlg.isShowing())
					{
						waitDlg.dispose();
						waitDlg = null;
					}
					break; // End thread and continue
				}
			}
			
			String errorMsg = "";
			if(resultXml != null)
			{
				errorMsg = resultXml.getResultMessage();
				System.out.println("Error status code: " + resultXml.getResultStatus());
			}
			
			// 0 is success; for any other code an error is logged and shown, using the message
			// from result.xml (empty if it could not be read) except for 402 and 403, which get
			// fixed texts.
			if(resultCodeValue != 0)
			{
				String detailedErrMsg = errorMsg;
				
				if(resultCodeValue == 402)
				{
					detailedErrMsg = ResImg.E_CEPH_PROCESS_ENDED;
				}
				
				if(resultCodeValue == 403)
				{
					detailedErrMsg = ResImg.E_CEPH_PROCESS_ENDED_BY_USER;
				}
				
				RxLogWriter.writeLogMsg("Ceph Module Error: " + detailedErrMsg, true);
				JOptionPane.showMessageDialog(m_Source, 
						detailedErrMsg, 
						ResImg.L_CEPH_MODULE_ERROR,
						JOptionPane.ERROR_MESSAGE);
			}
			
			if(resultCodeValue == 100 || resultCodeValue == 101)
			{
				// These result codes end the process without importing
				return;
			}
			
			System.out.println("Beginning to read integration xml from Ceph Module...");
			AxCephRomexisXML integrationXml = null;
			
			// Documents returned by the module are listed in the same integration.xml that was
			// passed at launch.
			integrationXml = AxCephXMLHandler.readAxCephRomexisXml(m_IntegrationTempPath + "integration.xml");
			
			boolean imgImportProgress = false;
			boolean refreshFromDatabase = true;
			
			if(integrationXml == null)
			{
				// integration.xml could not be read, refresh the image list from the database
				m_Source.refreshImageListInCurrentThread(imgImportProgress, refreshFromDatabase);
				
				// The temp folder is not deleted on this path, so its files stay in place.
				JOptionPane.showMessageDialog(m_Source, 
						ResImg.E_CEPH_FILES_NOT_RESCUED, 
						ResImg.L_CEPH_MODULE_STARTING, 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			Romexis romexisNode = integrationXml.getRomexis();
			
			// A shallow clone gives the worker thread its own list of the parsed documents.
			@SuppressWarnings("unchecked")
			LinkedList<AxDocument> romexisXmlDocuments = (LinkedList<AxDocument>)romexisNode.getDocuments().clone();
			
			// With no documents there is nothing to import, so the list is refreshed and the temp
			// folder removed.
			if(romexisXmlDocuments.size() < 1)
			{
				m_Source.refreshImageListInCurrentThread(imgImportProgress, refreshFromDatabase);
				
				RxLogWriter.writeLogMsg("No changed files were returned to Romexis.", true);
				destroyIntegrationTempPath(m_IntegrationTempPath);
				return;
			}
				
			// Import runs on its own thread because the modal progress dialog blocks this thread
			// in setVisible until handleIntegrationFiles hides it.
			Thread handleIntegrationFilesThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
	                handleIntegrationFiles(m_cPatient, m_cStudy, romexisXmlDocuments, m_IntegrationTempPath);
				}
			});
			
			// The dialog and bar must exist before the worker starts, since the workers update
			// progressBar right away.
			createProgressDialog();
			handleIntegrationFilesThread.start();
			// Blocks here until handleIntegrationFiles hides the dialog near its end.
			progressDialog.setVisible(true);
			
			try
			{
				// Waits for the rest of the import after the dialog is hidden, including the temp
				// folder cleanup.
				handleIntegrationFilesThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace(System.out);
			}
		}
		
	}
	
	/**
	 * Looks for integration files left over from an earlier session and offers to import them.
	 * @param oldIntegrationPath - The potential path where files from last use still exist.
	 */
	public void lookForEarlierSessionFiles(String oldIntegrationPath)
	{
		// The folder path must end with a separator, since the file name is appended directly.
		File intergationXmlFile = new File(oldIntegrationPath + "integration.xml");
		System.out.println("integration xml path: " + intergationXmlFile);
		
		// Without integration.xml there is nothing to rescue, so the whole folder is removed.
		if(intergationXmlFile.exists() == false)
		{
			System.out.println("Old INTEGRATION_XML was NOT found");
			destroyIntegrationTempPath(oldIntegrationPath);
			return;
		}

		System.out.println("Old INTEGRATION_XML WAS found");
		
		// When status.xml is missing or unreadable, the age check is skipped and the user is asked
		// straight away.
		RxStatusXML localStatusXml = AxCephXMLHandler.readStatusXml(oldIntegrationPath + "status.xml");
		
		// Check for status xml timestamp
		if(localStatusXml != null)
		{
			long msDiffLocalStatus = new Date().getTime() - localStatusXml.getStatusValue();
			// Example: a status written 4000 ms ago is under 10000 ms, so the files are left
			// alone, because StatusUpdateThread rewrites it every few seconds while a module runs.
			if(msDiffLocalStatus < 10000L)
			{
				RxLogWriter.writeLogMsg("Session that was found may still be in progress.", true);
				return;
			}
	
			RxLogWriter.writeLogMsg("Session files that were found are likely not in use anymore. Files may be imported to Romexis.", true);
		}
		
		// Stays NO_OPTION when integration.xml cannot be parsed, so that case falls to the else
		// branch and the folder is deleted.
		int answer = JOptionPane.NO_OPTION;
		AxCephRomexisXML integrationDataXml = null;
		// These defaults appear in the prompts and are used for matching when the XML holds no
		// patient data.
		String patientExternalId = "unknown";
		String patienName = "unknown";
		
		// Try to read integration.xml to be able to verify patient
		integrationDataXml = AxCephXMLHandler.readAxCephRomexisXml(intergationXmlFile.getAbsolutePath());
		if(integrationDataXml != null)
		{
			if(integrationDataXml.getPatient() != null)
			{
				// Both values are trimmed here, and stored patient values are trimmed the same way
				// before comparison.
				patientExternalId = (integrationDataXml.getPatient().getPIDOutside() != null) ? (integrationDataXml.getPatient().getPIDOutside().trim()) : ("unknown");
				patienName = (integrationDataXml.getPatient().getNameOfPatient() != null) ? (integrationDataXml.getPatient().getNameOfPatient().trim()) : ("unknown");
			}
			
			String messageStr = 
					"<html>" 
						+ ResImg.MSG_CEPH_RESCUE_FILES 
					+ "<br /> " 
						+ ResImg.L_NAME + ": '" + patienName + "', ID: '" + patientExternalId + "'" 
					+ "</html>";
			
			answer = JOptionPane.showConfirmDialog(
					m_Source, 
					messageStr,
					ResImg.L_CEPH_TRACING_FILES_FOUND, 
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
		}
		
		if(answer == JOptionPane.YES_OPTION) 
		{
			// Proceed to try running integration code
			System.out.println("Beginning to read old integration xml from integration path: " + intergationXmlFile.getAbsolutePath());
			AxCephRomexisXML oldRomexisXml = null;
			oldRomexisXml = integrationDataXml;
			if(oldRomexisXml == null)
			{
				JOptionPane.showMessageDialog(m_Source, 
						ResImg.E_CEPH_FILES_NOT_RESCUED, 
						ResImg.L_CEPH_MODULE_STARTING, 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// A failed patient lookup leaves the list empty, so no patient matches and the user
			// has to choose one.
			ArrayList<CPatient> cPatients = new ArrayList<CPatient>();
			try
			{
				cPatients = m_resourceProxy.getCPatients();
			}
			catch (RemoteException e)
			{
				e.printStackTrace(System.out);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
			
			CPatient oldCPatient = null;
			int patientMatchCount = 0;
			
			// -1 forces the manual selection path below.
			if(patientExternalId == null || patientExternalId.isEmpty() || patienName == null || patienName.isEmpty())
			{
				patientMatchCount = -1;
			}
			else
			{
				// check how many patients match the external id and name
				for (CPatient cPatient : cPatients)
				{
					// Built as "Last First" and trimmed: last name "A" and first name "B" give "A
					// B", which matches an XML name of "a b" because the comparison ignores case.
					String nameToCompare = (cPatient.getLastName() + " " + cPatient.getFirstName()).trim();
					
					// A patient counts only when both the external ID and the name match; every
					// match is counted and oldCPatient holds the last one found.
					if(cPatient.getExternalID().trim().equalsIgnoreCase(patientExternalId) &&
							nameToCompare.equalsIgnoreCase(patienName))
					{
						oldCPatient = cPatient;
						patientMatchCount++;
					}
				}
			}
			
			// Exactly one match imports straight to that patient; zero or several matches lead to
			// the selection dialog.
			if(patientMatchCount == 1)
			{
				// All okay, importing will proceed
			}
			else
			{
				// User must choose a patient
				String messageStr = 
						"<html>" 
							+ "From next dialog, please select the patient for whom you want to import the found case files. They seem to belong to:" 
						+ "<br /> " 
							+ ResImg.L_NAME + ": '" + patienName + "', ID: '" + patientExternalId + "'" 
						+ "</html>";
				JOptionPane.showMessageDialog(m_Source, 
						messageStr, 
						ResImg.L_CEPH_TRACING_FILES_FOUND, 
						JOptionPane.ERROR_MESSAGE);
				
				// The controller is passed as the selection receiver, but its callback is empty;
				// the choice is read from the dialog after setVisible returns.
				PatientSelectionDlg patSelDlg = new PatientSelectionDlg(m_frame, m_resourceProxy, this); // this receives the patient selection
				patSelDlg.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		    	patSelDlg.setVisible(true);
		    	
		    	// Only OK with a selected patient replaces oldCPatient.
		    	int dialogResult = patSelDlg.getReturnValue();
		    	
		    	if(dialogResult == JOptionPane.OK_OPTION)
		    	{
			    	CPatient oldCPatientSelected = patSelDlg.getSelectedPatient();
			    	
			    	if(oldCPatientSelected != null)
			    	{
			    		oldCPatient = oldCPatientSelected;
			    	}
		    	}
		    	else
		    	{
		    		System.out.println("No patient selected for Ceph Module import");
		    	}
			}
			
			// Without a target patient the files are left in the folder.
			if(oldCPatient == null)
			{
				RxLogWriter.writeLogMsg("Patient in xml was not found. No files are brought to Romexis.");
			}
			else
			{
				final CPatient oldCPatientFinal = oldCPatient;
				
				// An empty document list means nothing to import, so the folder is removed.
				LinkedList<AxDocument> oldRomexisXmlDocuments = oldRomexisXml.getRomexis().getDocuments();
				
				if(oldRomexisXmlDocuments.size() < 1)
				{
					RxLogWriter.writeLogMsg("No changed files were returned to Romexis.", true);
					destroyIntegrationTempPath(oldIntegrationPath);
					return;
				}
					
				RxLogWriter.writeLogMsg("Importing Ceph Module content to patient with ext id: " + oldCPatientFinal.getExternalID());
				Thread handleOldIntegrationFilesThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
			            // No study is passed for rescued files; the patient is the one matched or
			            // chosen above, not the controller's own patient.
			            handleIntegrationFiles(oldCPatientFinal, null, oldRomexisXmlDocuments, oldIntegrationPath);
					}
				});
				
				// Same blocking pattern as after a normal session: the modal dialog stays up until
				// the worker hides it, then the worker is joined.
				createProgressDialog();
				handleOldIntegrationFilesThread.start();
				progressDialog.setVisible(true);
				
				try
				{
					handleOldIntegrationFilesThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace(System.out);
				}
			}
		}
		else
		{
			// Declining the rescue, or an unreadable integration.xml, deletes the leftover folder.
			destroyIntegrationTempPath(oldIntegrationPath);
		}
	}
	
	/**
	 * Shows the manual patient-selection notice with fixed name and ID strings.
	 */
	public static void main(String[] args)
	{
		JOptionPane.showMessageDialog(null, 
				"<html>" 
					+ "From next dialog, please select the patient for whom you want to import the found case files. They seem to belong to:" 
				+ "<br /> " 
					+ ResImg.L_NAME + ": '" + "Potilaan Nimi" + "', ID: '" + "PatientExternalId" + "'" 
				+ "</html>", 
				ResImg.L_CEPH_TRACING_FILES_FOUND, 
				JOptionPane.ERROR_MESSAGE);
	}
    
    /**
     * Hands the whole folder to FileTools.deleteAllFiles; called after an import, when nothing was
     * returned, or when rescued files are declined.
     */
    private void destroyIntegrationTempPath(String oldIntegrationPath)
	{
		File tempPathFile = new File(oldIntegrationPath);
		FileTools.deleteAllFiles(tempPathFile);
	}

	/**
	 * Builds the same layout as createProgressDialog but closable, non-modal, and sized after it
	 * is shown.
	 */
	public static void main_(String[] args)
    {
    	JDialog progressDialog = new JDialog();
		progressDialog.setTitle("Taltalor Romexis");
		progressDialog.setIconImage(ResBase.loadIcon("romexis_icon_s.png").getImage());
		JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(260, 20));
		progressBar.setMinimumSize(new Dimension(260, 20));
		progressBar.setMaximumSize(new Dimension(260, 20));
		
		JPanel flowPanel = new JPanel();
		flowPanel.setLayout(new BoxLayout(flowPanel, BoxLayout.Y_AXIS));
		flowPanel.add(Box.createVerticalStrut(20));
		flowPanel.add(new JLabel(ResImg.L_CEPH_MODULE));
		flowPanel.add(Box.createVerticalStrut(2));
		flowPanel.add(new JLabel(ResImg.MSG_PROCESSING_CEPH_FILES));
			
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
		progressPanel.add(Box.createVerticalStrut(9));
		progressPanel.add(progressBar);
		progressDialog.add(BorderLayout.CENTER, progressPanel);
		
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
		JPanel flowPanelWrapper = new JPanel();
		flowPanelWrapper.setLayout(new BoxLayout(flowPanelWrapper, BoxLayout.X_AXIS));
		flowPanelWrapper.add(Box.createVerticalStrut(20));
		flowPanelWrapper.add(flowPanel);
		progressDialog.add(BorderLayout.NORTH, flowPanelWrapper);
		
		progressDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		progressDialog.setVisible(true);
		progressDialog.setSize(new Dimension(400,170));
    }
	
	/**
	 * Builds a fresh modal progress dialog and bar for each import and stores them in the shared
	 * fields the worker threads update.
	 */
	private void createProgressDialog()
	{
		// Each call replaces the previous dialog and bar, so only one import at a time can drive
		// them.
		progressDialog = new JDialog();
		progressDialog.setTitle("Taltalor Romexis");
		progressDialog.setIconImage(ResBase.loadIcon("romexis_icon_s.png").getImage());
		progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(260, 20));
		progressBar.setMinimumSize(new Dimension(260, 20));
		progressBar.setMaximumSize(new Dimension(260, 20));
			
		JPanel flowPanel = new JPanel();
		flowPanel.setLayout(new BoxLayout(flowPanel, BoxLayout.Y_AXIS));
		flowPanel.add(Box.createVerticalStrut(20));
		flowPanel.add(new JLabel(ResImg.L_CEPH_MODULE));
		flowPanel.add(Box.createVerticalStrut(2));
		flowPanel.add(new JLabel(ResImg.MSG_PROCESSING_CEPH_FILES));
			
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
		progressPanel.add(Box.createVerticalStrut(9));
		progressPanel.add(progressBar);
		progressDialog.add(BorderLayout.CENTER, progressPanel);
		
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
		JPanel flowPanelWrapper = new JPanel();
		flowPanelWrapper.setLayout(new BoxLayout(flowPanelWrapper, BoxLayout.X_AXIS));
		flowPanelWrapper.add(Box.createVerticalStrut(20));
		flowPanelWrapper.add(flowPanel);
		progressDialog.add(BorderLayout.NORTH, flowPanelWrapper);
			
		// The user cannot close it; it goes away only when handleIntegrationFiles hides it at the
		// end of the import.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progressDialog.setSize(new Dimension(400,170));
		progressDialog.setPreferredSize(new Dimension(400,170));
		progressDialog.setLocationRelativeTo(m_Source);
		// Modal, so the thread that calls setVisible waits until the import hides it.
		progressDialog.setModal(true);
	}
    
    /**
     * Imports the integration files, each document in its own thread, then refreshes the image list and opens the new images.
     * @param patient - patient the files are imported to
     * @param cStudy - study the new images are inserted to, can be null
     * @param documents - List of AxDocument objects, as parsed from integration.xml
     * @param integrationTempPath - folder containing the files to import
     */
    private void handleIntegrationFiles(CPatient patient, CStudy cStudy, LinkedList<AxDocument> documents, String integrationTempPath)
    {
    	// Reset per import; only a RemoteException while inserting a new image sets it, which
    	// keeps the temp files.
    	m_keepIntegrationFiles = false;
    	LinkedList<AxDocument> imgDocuments = new LinkedList<AxDocument>();
    	LinkedList<AxDocument> analysisDocuments = new LinkedList<AxDocument>();
    	LinkedList<AxDocument> superimpositionDocuments = new LinkedList<AxDocument>();
    	LinkedList<AxDocument> vtoDocuments = new LinkedList<AxDocument>();
    	
    	// Documents with any other type are dropped; matching on type ignores case.
    	for (AxDocument axDoc : documents)
		{
    		if(axDoc.getDocType().equalsIgnoreCase("image"))
    		{
    			imgDocuments.add(axDoc);
    		}
    		else if(axDoc.getDocType().equalsIgnoreCase("analysis"))
    		{
    			analysisDocuments.add(axDoc);
    		}
    		else if(axDoc.getDocType().equalsIgnoreCase("superimposition"))
    		{
    			superimpositionDocuments.add(axDoc);
    		}
    		else if(axDoc.getDocType().equalsIgnoreCase("vto"))
    		{
    			vtoDocuments.add(axDoc);
    		}
		}
    	
    	// Order matters: images, then analyses, superimpositions and VTOs, because each worker
    	// joins all lower-index workers and superimpositions look up imported analysis IDs in the
    	// map below.
    	LinkedList<AxDocument> allDocuments = new LinkedList<AxDocument>();
    	allDocuments.addAll(imgDocuments);
    	allDocuments.addAll(analysisDocuments);
    	allDocuments.addAll(superimpositionDocuments);
    	allDocuments.addAll(vtoDocuments);
    	
    	// Shared by all workers: analysis workers add their document ID with the new image ID, and
    	// superimposition workers read it after joining the earlier workers.
    	HashMap<Object, Object> axCephIDImportedImageIDMap = new HashMap<Object, Object>(); //HashMap<AxCephImageID, ImportedImageID> in order to set up superimposition attributes.
    	
    	// Example: 4 documents give 100 / 5 = 20; each document then adds 20/3 = 6 four times, 24
    	// in all, so the bar reaches 96 before being set to 99.
    	int fullProgressCoeff = 100 / (allDocuments.size() + 1);
    	
    	int availableCores = Runtime.getRuntime().availableProcessors();
    	System.out.println("Available processors: " + availableCores);
    	Thread[] handleIntegrationFilesThreads = new Thread[allDocuments.size()];
    	// Example: 8 cores allow 6 live workers before a new one waits; with 1 or 2 cores the
    	// limit is 0, so each worker starts only after all earlier ones have ended.
    	int maxSimultaneousThreads = (availableCores > 1) ? (availableCores - 2) : (availableCores - 1);
    	
    	// Workers append here and the list is read after all of them have been joined.
    	imagesToOpen = new LinkedList<ImageInfo>();
    	
		for (int i = 0; i < allDocuments.size(); i++)
		{
			int waitDuration = 0;
			int amountOfWorkingThreads = 0;
			
			// Polls the earlier workers every 20*i ms until few enough are alive; for i = 0 there
			// is no delay and no live worker, so the first worker starts at once.
			do
			{
				try
				{
					Thread.sleep(20 * i);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace(System.out);
				}
				
				amountOfWorkingThreads = 0;
				for (int j = 0; j < handleIntegrationFilesThreads.length; j++)
				{
					if(handleIntegrationFilesThreads[j] != null && handleIntegrationFilesThreads[j].isAlive())
					{
						amountOfWorkingThreads++;	
					}
				}
			}
			while(amountOfWorkingThreads > maxSimultaneousThreads);
			
			// Final copies so the anonymous worker can capture the index and its document.
			final int threadNumber = i;
			final AxDocument document = allDocuments.get(i);
			
			handleIntegrationFilesThreads[i] = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					System.out.println("Thread started: " + threadNumber);
					
					System.out.println("::Document type: " + document.getDocType());
					
					CImage imp_cImage = null;
					
					String docType = document.getDocType();
					ImageInfo imgInfo = new ImageInfo();
					
					// IDs starting with "ax" are created by the module for new documents; numeric
					// IDs point to existing server images.
					String docId = document.getId();
					int imgId = -1;
                    if(docId != "" && !docId.startsWith("ax")) // Romexis side images have numeric IDs
                    {
                    	try
						{
                    		imgId = Integer.parseInt(docId);
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace(System.out);
						}
                    }
					else
					{
						imgId = -1;
					}
					
                    // A document without files ends its worker at once, without progress updates
                    // or joins.
                    LinkedList<AxFile> files = document.getFiles();
                    
					if(files == null)
					{
						return;
					}
					
					AxFile previewFileElement = null;
					// Only the first preview file is used as image content.
					LinkedList<AxFile> previewFiles = document.getFilesByFileType("preview");
					if(previewFiles != null && previewFiles.size() > 0)
					{
						previewFileElement = previewFiles.get(0);
					}
					
					// A document without a positive Romexis image ID is new
                    boolean isNew = (imgId > 0) ? false : true;
                    System.out.println((isNew == true) ? "Document is new." : "Document existed.");
					
					// First of the three progress steps a worker adds.
					progressState = progressState + fullProgressCoeff/3;
					progressBar.setValue(progressState);
					if(previewFileElement == null) // When no image file element was introduced in document, only the attribute values have been changed
					{
						System.out.println("No image file element was introduced in current document element. Attributes of an existing image will be updated...");
						
						// Fetches the existing image and its attributes so the file elements below
						// are attached to it.
						imgInfo.setImageID(imgId);
						
						try
						{
							 imp_cImage = m_ImagingProxy.getCImage(imgInfo, true, false);
						}
						catch (RemoteException e)
						{
							e.printStackTrace(System.out);
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
						}
					}
					else
					{
						if(isNew == true) // New image: import it
						{
							System.out.println("INFO: Importing new image and it's attributes.");
							int iParamNumber = -1;

	                        try
	                        {
	                        	CImage sourceImage = null;
	                        	ImageInfo sourceImageInfo = null;
	                        	// For an analysis, the image file's refID must be the numeric ID
	                        	// of the source image; a non-numeric refID throws inside this try,
	                        	// the image stays null and the worker returns.
	                        	if(document.getDocType().equalsIgnoreCase("analysis"))
	                        	{
	                        		LinkedList<AxFile> sourceImageFiles = document.getFilesByFileType("image");
		    						if(sourceImageFiles != null && sourceImageFiles.size() > 0)
		    						{
		    							ImageInfo sourceImageInfoReadParam = new ImageInfo();
		                        		sourceImageInfoReadParam.setImageID(Integer.parseInt(sourceImageFiles.get(0).getRefID()));
		                        		
		                        		// read image and related header data
		                        		sourceImage = m_ImagingProxy.getCImage(sourceImageInfoReadParam, true, false);
		                        		sourceImageInfo = sourceImage.getImageInfo();
		    						}
	                        	}
	                        	
	                        	ImgImporter imgImporter = new ImgImporter();
	                        	String fileToImportFullPath = integrationTempPath + previewFileElement.getFileName();
	                        	// The importer returns the image at index 0 and, when present, a
	                        	// thumbnail at index 1.
	                        	LinkedList<CImage> imgList = imgImporter.read2dEMFImageAndThumbnail(new File(fileToImportFullPath), true);

	                        	if(imgList != null && imgList.isEmpty() == false)
	                        	{
	                        		imp_cImage = imgList.get(0);
	                        	}
	                        	
	                        	if(imp_cImage == null)
	                        	{
	                        		// Returning here ends this worker only; later workers waiting
	                        		// on it via join continue.
	                        		return;
	                        	}

	                        	// populates thumbnail with the image info from the imported image 
	                        	CImage cThumb = null;
	                        	if(imgList != null && imgList.size() > 1 && imgList.get(1) != null)
	                        	{	                        		
	                        		cThumb = imgList.get(1);
	                        	}
	                        	else
	                        	{
	                        		// Without a separate thumbnail, a copy of the imported image
	                        		// is used for it.
	                        		cThumb = new CImage(imp_cImage);
	                        	}

	                        	// Decoding supplies the bit depth recorded below; a decode failure
	                        	// is only printed.
	                        	CDecodedImage decodedImage = new CDecodedImage(imp_cImage);
	                        	try
	                        	{
	                        		decodedImage.decode(false, false);
	                        	}
	                        	catch (Exception e)
	                        	{
	                        		e.printStackTrace(System.out);
	                        	}

								byte[] img_byteArr = new byte[0];
								if(imp_cImage.getArrImage() != null)
								{
									img_byteArr = imp_cImage.getArrImage();
								}
	                        	
								ImageInfo importImageInfo = imp_cImage.getImageInfo();
								importImageInfo.setPatientID(patient.getPersonID());
								// Cast to int from millimetres; overwritten by the source image's
								// pixel size when the analysis has a source image.
								importImageInfo.setPixelSize((int)imp_cImage.getPixelSize_mm());
								importImageInfo.setBitDepth(decodedImage.getBitsPerPixel());
								importImageInfo.setImageSubType(CImage.IST_CEPH_TRACING);
								importImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
								importImageInfo.setUpdatedDate(0);
								importImageInfo.setUpdatedTime(0);
								importImageInfo.setImageType(CImage.TYPE_CEPH);
								importImageInfo.setImageSize(img_byteArr.length);
								
								if(sourceImageInfo != null)
								{
									importImageInfo.setPixelSize(sourceImageInfo.getPixelSize());
									importImageInfo.setImageDate(sourceImageInfo.getImageDate());
									importImageInfo.setImageTime(sourceImageInfo.getImageTime());
								}

								if(sourceImage != null)
								{
									// Parameter 106 of the source image is moved onto the new
									// image; it is the only parameter copied.
									ImageParam imageParam = sourceImage.getImageParam(106);
									if(imageParam != null)
									{
										imageParam.setImageID(imp_cImage.getImageID()); 
										LinkedList<ImageParam> imgPar_parList = new LinkedList<ImageParam>();
										imgPar_parList.add(imageParam);
										imp_cImage.setImageParams(imgPar_parList);
									}
									importImageInfo.setImageSource(sourceImage.getImageInfo().getImageSource()); // from original image
									importImageInfo.setOperatorID(sourceImage.getImageInfo().getOperatorID());
									
									imp_cImage.replaceAttribute(CImage.AT_OPERATOR_ID, sourceImage.getImageInfo().getOperatorID()); // from original image
								
								}
	                        	
	                        	imp_cImage.setImageInfo(importImageInfo);
	
	                        	// reference the source image from an analysis image
	                        	if(document.getDocType().equalsIgnoreCase("analysis") && sourceImage != null)
	                        	{
		                        	// Attribute 803 stores the source image ID on the analysis
		                        	// image, linking the two.
		                        	iParamNumber = 803;
		                        	ImageAttrib iAt = new ImageAttrib();
		                        	iAt.setImageID(imp_cImage.getImageID());
		                        	iAt.setAttribType(iParamNumber);
		                        	iAt.setIntValue(sourceImage.getImageID());
		                        	imp_cImage.replaceAttribute(iAt);
	                        	}
	                        	
	                        	// The server returns the stored image with its assigned ID, which
	                        	// every later attribute and attachment uses.
	                        	imp_cImage = m_ImagingProxy.insertImage(patient, cStudy, imp_cImage, img_byteArr, m_clientWsID, true, null);
								
	                        	// The thumbnail takes the stored image's info so replaceThumbnail
	                        	// targets the new image.
	                        	cThumb.setImageInfo(imp_cImage.getImageInfo());
	
								// save thumbnail
								BufferedImage image = ImageIO.read(new ByteArrayInputStream(cThumb.getArrImage()));
								TransferImage transferImage = new TransferImage(image);

								cThumb.setImageArr(cThumb.getArrImage());
								cThumb.setTransferImage(transferImage);

								CImage newThumbnail = m_ImagingProxy.replaceThumbnail(cThumb);								
								// The thumbnail path from the server's answer is copied onto the
								// local image object.
								imp_cImage.replaceAttribute(new ImageAttrib(newThumbnail.getAttrib(CImage.AT_THUMBNAIL_PATH)));
								
								// add the ID for the ax ceph images. to be used by dependent images
								if(document.getDocType().equalsIgnoreCase("analysis") && sourceImage != null)
								{
									// Only analyses with a source image are entered;
									// superimposition documents later resolve their "ax"
									// references through this map.
									axCephIDImportedImageIDMap.put(document.getId(), imp_cImage.getImageID());
								}
	                        	
	                        	System.out.println("imported image id: " + imp_cImage.getImageID());
	                        }
	                        catch (RemoteException e)
	                        {
	                        	e.printStackTrace(System.out);
	                        	imp_cImage = null; // nothing to attach the files to
	                        	// Keeps the temp folder so the files can be offered again later;
	                        	// other exceptions are only printed.
	                        	m_keepIntegrationFiles = true;
	                        }
							catch (Exception e)
							{
								e.printStackTrace(System.out);
							}
						}
						else // Existing image: update it
						{
							System.out.println("INFO: Updating existing image and it's attributes.");
							imgInfo.setImageID(imgId); 
							try
							{
								 imp_cImage = m_ImagingProxy.getCImage(imgInfo, true, false);
							}
							catch (RemoteException e)
							{
								e.printStackTrace(System.out);
							}
							catch (Exception e)
							{
								e.printStackTrace(System.out);
							}
							
							if(imp_cImage == null)
	                    	{
	                    		return;
	                    	}
							
                        	try
                        	{
	                        	ImgImporter imgImporter = new ImgImporter();
	                        	String fileToImportFullPath = integrationTempPath + previewFileElement.getFileName();
								System.out.println("Importing image from: " + fileToImportFullPath);
								
	                        	LinkedList<CImage> imgList = imgImporter.read2dEMFImageAndThumbnail(new File(fileToImportFullPath), true);
	                        	if(imgList != null && imgList.isEmpty() == false)
	                        	{
		                        	CImage importedImage = imgList.get(0);
		                        	
		                        	CImage cThumb = null;
		                        	if(imgList != null && imgList.size() > 1 && imgList.get(1) != null)
		                        	{
		                        		cThumb = imgList.get(1);
		                        	}
		                        	else
		                        	{
		                        		cThumb = imgList.get(0);
		                        	}
	
		                        	ImageInfo updatedImageInfo = imp_cImage.getImageInfo();
		                        	// A copy of the info before the changes below, passed as the
		                        	// old value to updateImageInfo.
		                        	ImageInfo existingImageInfo = new ImageInfo(updatedImageInfo);
	    	                    	updatedImageInfo.setImageSubType(CImage.IST_CEPH_TRACING);
								    updatedImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
								    updatedImageInfo.setUpdatedDate(0);
								    updatedImageInfo.setUpdatedTime(0);
	
	                        		// Replaces the stored pixel data and thumbnail; if there is no
	                        		// separate thumbnail the image bytes are used for it.
	                        		imp_cImage = m_ImagingProxy.updateExistingImage(imp_cImage, importedImage.getArrImage(), cThumb.getArrImage());
	                        		imgInfo = m_ImagingProxy.updateImageInfo(existingImageInfo, updatedImageInfo);
	                        		imp_cImage.setImageInfo(imgInfo);
	    	                    	System.out.println("imported image id: " + imp_cImage.getImageID());
	                        	}
                        	}
                        	catch (RemoteException e)
	                        {
	                        	e.printStackTrace(System.out);
	                        }
							catch (Exception e)
							{
								e.printStackTrace(System.out);
							}
						}
					}
					
					if(imp_cImage == null)
					{
						return; // Nothing to attach the files to
					}
					
					// Waits for every lower-index worker, so files are attached in list order and
					// analysis IDs are in the map before a superimposition needs them.
					System.out.println("Waiting for previous threads to finish... Current thread nr: " + threadNumber);
					for (int i = 0; i < threadNumber; i++)
					{
						try
						{
							Thread currentThread = handleIntegrationFilesThreads[i];
							currentThread.join();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace(System.out);
						}
					}
					
					try
					{
						Thread currentThread = handleIntegrationFilesThreads[threadNumber];
						// Staggers workers by index: worker 4 sleeps 200 ms before attaching its
						// files.
						Thread.sleep(threadNumber * 50); // stagger the threads
					}
					catch (InterruptedException e)
					{
						e.printStackTrace(System.out);
					}
					
					progressState = progressState + fullProgressCoeff/3;
					progressBar.setValue(progressState);
					
					// Each file element is handled in its own try, so one failing file does not
					// stop the rest of the document.
					for (AxFile element : files)
					{
						// Insert or Update attribute values with element data, either for the current image, or for a newly generated image.
						try
						{
							int attribCount = -1;
							
							// An image file in an image document gets only its stage attributes.
							if(element.getFileType().equalsIgnoreCase("image") == true 
									&& document.getDocType().equalsIgnoreCase("image"))
							{
								// Image file: only the stage attributes are stored
								attribCount = -1;
								updateStageAttribs(imp_cImage, element);
								
								// With the reference cleared, the remaining elements of this
								// document get no attribute step, and the image is not queued for
								// opening.
								imp_cImage = null; // do not reference this object any more
							}
							else if(element.getFileType().equalsIgnoreCase("analysis") == true 
									&& document.getDocType().equalsIgnoreCase("analysis"))
							{
								// Analysis file
								attribCount = 800; // attribute where the analysis file itself is stored
								
								String newFileName = element.getFileName();
								
								// Store the analysis file name
								ImageAttrib iAt = new ImageAttrib();
								iAt.setImageID(imp_cImage.getImageID());
								iAt.setAttribType(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
								iAt.setStringValue(newFileName);
									
								// The file name attribute is written only when none exists or the
								// name differs, ignoring case.
								ImageAttrib oldFileNameAttrib = imp_cImage.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
								
								if(oldFileNameAttrib == null ||
										iAt.getStringValue().equalsIgnoreCase(oldFileNameAttrib.getStringValue()) == false) // Replace attribute only when there is actual change
								{
									imp_cImage.replaceAttribute(m_ImagingProxy.updateImageAttrib(oldFileNameAttrib, iAt));									
								}
								
								updateStageAttribs(imp_cImage, element);
							}
							else if(element.getFileType().equalsIgnoreCase("exportreport") == true) // exportreport
							{
								if(element.getFileTypeSuffix().equals("emf"))
								{
									ImageAttrib currEmfCountAttrib = imp_cImage.getAttrib(CImage.AT_AXCEPH_REPORT_EMF_COUNT);
									
									int emfCountOld = 0;
									if(currEmfCountAttrib != null)
									{
										emfCountOld = currEmfCountAttrib.getIntValue();
									}
									// EMF reports use attribute types 951 to 998: with a stored
									// count of 2 the slot is 953 and the count becomes 3.
									attribCount = 951 + emfCountOld;
									
									// Slots run out once the count reaches 48, since 951 + 48 =
									// 999; the user is then told and the file gets no slot.
									if(attribCount < 999)
									{
										emfCountOld++;
										
										ImageAttrib iAt = new ImageAttrib();
										iAt.setImageID(imp_cImage.getImageID());
										iAt.setAttribType(CImage.AT_AXCEPH_REPORT_EMF_COUNT);
										iAt.setIntValue(emfCountOld);
										
										if(currEmfCountAttrib != null)
										{
											iAt.setAttribID(currEmfCountAttrib.getAttribID());
										}
										
										
										if(currEmfCountAttrib == null ||
												iAt.getIntValue() != currEmfCountAttrib.getIntValue()) // Update only if we have a change to report
										{
											imp_cImage.replaceAttribute(m_ImagingProxy.updateImageAttrib(currEmfCountAttrib, iAt));
											RxLogWriter.writeLogMsg("AT_AXCEPH_REPORT_EMF_COUNT Updated: " + emfCountOld, true);
										}
									}
									else
									{
										JOptionPane.showMessageDialog(m_Source, 
												"No more EMF report files can be saved for current patient.", 
												ResImg.L_CEPH_MODULE_ERROR,
												JOptionPane.ERROR_MESSAGE);
										
										attribCount = -1;
									}
									
									// Store the report file name
									String newFileName = element.getFileName();
									
									// The report file name is stored as its own attribute, with
									// the slot number as its int value.
									ImageAttrib iAt = new ImageAttrib();
									iAt.setImageID(imp_cImage.getImageID());
									iAt.setAttribType(CImage.AT_AXCEPH_REPORT_FILENAME);
									iAt.setIntValue(attribCount);
									iAt.setStringValue(newFileName);
									
									// A null old attribute makes the server add a new attribute.
									m_ImagingProxy.updateImageAttrib(null, iAt);
								}
								else if(element.getFileTypeSuffix().equals("pdf"))
								{
									ImageAttrib currPdfCountAttrib = imp_cImage.getAttrib(CImage.AT_AXCEPH_REPORT_PDF_COUNT);
									
									int pdfCountOld = 0;
									if(currPdfCountAttrib != null)
									{
										pdfCountOld = currPdfCountAttrib.getIntValue();
									}
									
									// PDF reports use attribute types 901 to 948 the same way: a
									// count of 0 gives slot 901, and a count of 48 gives 949,
									// which is refused.
									attribCount = 901 + pdfCountOld;
									
									if(attribCount < 949)
									{
										pdfCountOld++;

										ImageAttrib iAt = new ImageAttrib();
										iAt.setImageID(imp_cImage.getImageID());
										iAt.setAttribType(CImage.AT_AXCEPH_REPORT_PDF_COUNT);
										iAt.setIntValue(pdfCountOld);
										
										if(currPdfCountAttrib != null)
										{
											iAt.setAttribID(currPdfCountAttrib.getAttribID());
										}
										
										if(currPdfCountAttrib == null ||
												iAt.getIntValue() != currPdfCountAttrib.getIntValue()) // Update only if we have a change to report
										{
											imp_cImage.replaceAttribute(m_ImagingProxy.updateImageAttrib(currPdfCountAttrib, iAt));
											RxLogWriter.writeLogMsg("AT_AXCEPH_REPORT_PDF_COUNT Updated: " + pdfCountOld, true);
										}
									}
									else
									{
										JOptionPane.showMessageDialog(m_Source, 
												"No more PDF report files can be saved for current patient.", 
												ResImg.L_CEPH_MODULE_ERROR,
												JOptionPane.ERROR_MESSAGE);
										
										attribCount = -1;
									}
								}
								else if(element.getFileTypeSuffix().equals("png"))
								{
									// PNG reports are stored at once as separate photo images
									// linked by parent ID; attribCount keeps its initial -1, so
									// the generic step below skips them.
									byte[] attributeFileArr = FileTools.readAsBytes(new File(integrationTempPath + element.getFileName()));
									if(attributeFileArr != null)
									{
										ImageInfo iI = new ImageInfo();
										iI.setPatientID(patient.getPersonID());
										iI.setUpdatedBy(m_App.getCurrentUser().getPersonID());
										iI.setUpdatedDate(0);
										iI.setUpdatedTime(0);
										
										iI.setImageType(CImage.TYPE_PHOTO);
										iI.setImageSubType(CImage.IST_CEPH_TRACING);
										
										iI.setImageSize(attributeFileArr.length);
										final String suffix = "png";
										iI.setImageFormat(suffix);
										iI.setOperatorID(m_App.getCurrentUser().getPersonID());
										
										CImage cImage = new CImage(iI, attributeFileArr);
										cImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix.toString());
										cImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationTempPath + element.getFileName());
										cImage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, imp_cImage.getImageID());
										
										cImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
										
										m_ImagingProxy.insertImage(patient, cStudy, cImage, attributeFileArr, m_clientWsID, false, null);
										RxLogWriter.writeLogMsg("png exportreport imported");
									}
									else
									{
										RxLogWriter.writeLogMsg("FAILED to import png exportreport");
									}
								}
							}
							else if(element.getFileType().equalsIgnoreCase("superimposition") == true)
							{
								// Types 801 and 806 are saved by the generic step below as binary
								// files on the image, after the stage attributes are written.
								attribCount = 801;
								
								updateStageAttribs(imp_cImage, element);
							}
							else if(element.getFileType().equalsIgnoreCase("vto") == true)
							{
								attribCount = 806;
								
								updateStageAttribs(imp_cImage, element);
							}
							else if(element.getFileType().equalsIgnoreCase("vtoprediction") == true)
							{
								// Type 807 is stored below as a separate photo image linked to
								// this image.
								attribCount = 807;
							}
							else if(element.getFileType().equalsIgnoreCase("analysis") == true &&
									document.getDocType().equalsIgnoreCase("superimposition") == true)
							{
								// Analysis attached to a superimposition document
								// Do nothing, the references are written after the files have been handled
								attribCount = -1;
							}
							else if(element.getFileType().equalsIgnoreCase("analysis") == true &&
									document.getDocType().equalsIgnoreCase("vto") == true)
							{
								// Analysis attached to a vto document
								// Do nothing
								attribCount = -1;
							}
							else if(element.getFileType().equalsIgnoreCase("image") != true &&
									element.getFileType().equalsIgnoreCase("preview") != true)
							{
								// Image and preview elements in other documents fall through every
								// branch and are ignored without logging.
								RxLogWriter.writeLogMsg("Unexpected element type detected in xml: " + element.getFileType(), true);
								attribCount = -1;
							}
							
							// Runs only for elements that chose an attribute type and while the
							// image is still referenced; the file is read from the temp folder by
							// its name.
							if(attribCount != -1 && imp_cImage != null) // saves the file as a new image or as a binary attribute
							{
								byte[] attributeFileArr = null;
								
								attributeFileArr = FileTools.readAsBytes(new File(integrationTempPath + element.getFileName()));
								
								System.out.println("attributeFileArr '" + element.getFileName() + "' of type '" + element.getFileType() + "' was of length: " + attributeFileArr.length);
								
								ImageAttrib iAt = null;
								// The range 901–999 covers both report kinds; types below 949 are
								// PDF slots and the rest are EMF slots.
								if(901 <= attribCount && attribCount <= 999) // pdf and emf reports
								{
									String suffix = "";
									if(attribCount < 949)
									{
										suffix = "pdf";
									}
									else
									{
										suffix = "emf";
									}
									
									ImageInfo iI = new ImageInfo();
									iI.setPatientID(patient.getPersonID());
									iI.setUpdatedBy(m_App.getCurrentUser().getPersonID());
									iI.setUpdatedDate(0);
									iI.setUpdatedTime(0);
									
									iI.setImageType(CImage.TYPE_BINARY);
									iI.setImageSize(attributeFileArr.length);
									iI.setImageFormat(suffix);
									iI.setOperatorID(m_App.getCurrentUser().getPersonID());
									
									CImage cImage = new CImage(iI, attributeFileArr);
									cImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix.toString());
									cImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationTempPath + element.getFileName());
									cImage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, imp_cImage.getImageID());
									cImage.replaceAttribute(CImage.AT_AXCEPH_REPORT_FILENAME, element.getFileName());
									cImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
									
									// The report becomes its own binary image, and the attribute
									// at the slot type on the parent stores the new image's ID.
									CImage newStoredImage = m_ImagingProxy.insertImage(patient, cStudy, cImage, attributeFileArr, m_clientWsID, false, null);
									iAt = new ImageAttrib();
									iAt.setAttribType(attribCount);
									iAt.setImageID(imp_cImage.getImageID());
									iAt.setIntValue(newStoredImage.getImageID());
								}
								else if(attribCount == 807)
								{
									ImageInfo iI = new ImageInfo();
									iI.setPatientID(patient.getPersonID());
									iI.setUpdatedBy(m_App.getCurrentUser().getPersonID());
									iI.setUpdatedDate(0);
									iI.setUpdatedTime(0);
									
									iI.setImageType(CImage.TYPE_PHOTO);
									iI.setImageSubType(CImage.IST_CEPH_TRACING);
									
									iI.setImageSize(attributeFileArr.length);
									
									// The suffix is the text after the last dot, e.g.
									// "pred.v2.png" gives "png"; it is only recorded as the
									// original type, since the format is set to png.
									String[] suffixArr = new String(element.getFileName()).split("\\.");
									String suffix = "png";
									if(suffixArr != null && suffixArr.length > 0)
									{
										suffix = suffixArr[suffixArr.length - 1];
									}
									
									System.out.println("Suffix for vto preview: " + suffix);
									
									iI.setImageFormat("png");
									iI.setOperatorID(m_App.getCurrentUser().getPersonID());
									
									CImage cImage = new CImage(iI, attributeFileArr);
									cImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix.toString());
									cImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationTempPath + element.getFileName());
									cImage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, imp_cImage.getImageID());
									
									cImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
									
									CImage newStoredImage = m_ImagingProxy.insertImage(patient, cStudy, cImage, attributeFileArr, m_clientWsID, false, null);
									iAt = new ImageAttrib();
									iAt.setAttribType(attribCount);
									iAt.setImageID(imp_cImage.getImageID());
									iAt.setIntValue(newStoredImage.getImageID());
								}
								else
								{
									// Other types (800, 801, 806) go to the server as a binary
									// file on the image, which returns the attribute to store.
									iAt = m_ImagingProxy.saveImageSpecificBinaryFile(m_ImageFrame.getUser().getPersonID(), imp_cImage, attribCount, attributeFileArr);
								}
								
								// An existing attribute of the same type decides below between
								// inserting a new one and updating it.
								final ImageAttrib oldAttribToDe = (imp_cImage != null) ? imp_cImage.getAttrib(attribCount) : null;
								
								if(iAt != null)
								{
									if(oldAttribToDe == null) // If there existed no previous attribute.
									{
										imp_cImage.replaceAttribute(m_ImagingProxy.updateImageAttrib(null, iAt));
										RxLogWriter.writeLogMsg("New binaryAttribute created", true);
									}
									else
									{
										// Updates when the new attribute has no string value or
										// its string differs from the old one.
										if(imp_cImage != null && (iAt.getStringValue() == null || iAt.getStringValue().equals(oldAttribToDe.getStringValue()) == false))
										{
											imp_cImage.replaceAttribute(m_ImagingProxy.updateImageAttrib(oldAttribToDe, iAt));
											RxLogWriter.writeLogMsg("Old binaryAttribute updated", true);
										}
									}
								}
							}
						}
						catch (IOException e)
						{
							e.printStackTrace(System.out);
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
						}
					}
					
					// Third of the worker's three progress steps.
					progressState = progressState + fullProgressCoeff/3;
					progressBar.setValue(progressState);
					
					// we need to decide whether or not to open the decoded image in the UI
                	// check if the current id is the same as the selected id from the UI
                	if(imp_cImage != null && patient.getPersonID() == m_cPatient.getPersonID())
					{
                		// Only images imported for the controller's own patient are queued; the
                		// decoded copy supplies the info used to open the image later.
                		CDecodedImage decodedImage = new CDecodedImage(imp_cImage);
                		try
                        {
                        	decodedImage.decode(false, false);
                        }
                        catch (Exception e)
                        {
                        	e.printStackTrace(System.out);
                        }
                        imagesToOpen.add(decodedImage.getImageInfo());
	                	
	                	System.out.println("New image in frame; width: " + decodedImage.getWidth() + ", height: " + decodedImage.getHeight());
	                	System.out.println("New image ID " + decodedImage.getImageID());
					}
					else
					{
						// the image is not added to the frame
						RxLogWriter.writeLogMsg("Imported patient id (" + patient.getPersonID() + ") was not same as current patient id (" + m_cPatient.getPersonID() + "). Image not added to frame.");
					}
				
				if(document.getDocType().equalsIgnoreCase("superimposition") == true)
				{
					if(imp_cImage != null)
					{
						try
						{
							// update attribute of the analysis list, referencing the imported analysis files.
							LinkedList<AxFile> sourceSuperimpositionFiles = document.getFilesByFileType("analysis");
							
							// Attribute 804 lists the superimposed analyses as refIDs each
							// followed by "|": refs "12" and "ax3", with ax3 imported as 57, give
							// "12|57|".
							int attribTypeToUpdate = 804;
							String newAttribValue = "";
							
							ImageAttrib iAt = new ImageAttrib();
							iAt.setImageID(imp_cImage.getImageID());
							iAt.setAttribType(attribTypeToUpdate);
							final ImageAttrib oldAttribIfAny = (imp_cImage != null) ? imp_cImage.getAttrib(attribTypeToUpdate) : null;
							
							if(oldAttribIfAny != null)
							{
								iAt.setAttribID(oldAttribIfAny.getAttribID());
							}
							
							// References starting with "ax" are replaced by the ID the matching
							// analysis worker put into the map.
							for (AxFile superimpositionSourceFile : sourceSuperimpositionFiles)
							{
								String refID = superimpositionSourceFile.getRefID();
								
								if(refID.startsWith("ax"))
								{
									// Lookup the ID of the corresponding imported image, as stored in axCephIDImportedImageIDMap.
									refID = axCephIDImportedImageIDMap.get(refID) + "";
								}
								
								newAttribValue += refID + "|";
							}
							
							String oldAttribValueIfAny = "";
							if(oldAttribIfAny != null)
							{
								oldAttribValueIfAny = oldAttribIfAny.getStringValue();
							}
							
							// Written only when the list is not empty and differs from the stored
							// one, ignoring case.
							if(newAttribValue.equals("") == false && newAttribValue.equalsIgnoreCase(oldAttribValueIfAny) == false)
							{
								iAt.setStringValue(newAttribValue);
								imp_cImage.replaceAttribute(m_ImagingProxy.updateImageAttrib(oldAttribIfAny, iAt));
							}
						}
						catch (RemoteException e)
						{
							e.printStackTrace(System.out);
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
						}
					}
				}
			}
			});
			
			System.out.println("Thread starting: " + i);
			handleIntegrationFilesThreads[i].start();
		}
		
		// Joins the workers in order, adding a fourth progress step per document as each one
		// finishes.
		for (int i = 0; i < handleIntegrationFilesThreads.length; i++)
		{
			try
			{
				Thread currentThread = handleIntegrationFilesThreads[i];
				currentThread.join();
				
				progressState = progressState + fullProgressCoeff/3;
				progressBar.setValue(progressState);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		boolean imgImportProgress = false;
		boolean refreshFromDatabase = true;
		
		// Set to 99 after all workers are joined.
		progressBar.setValue(99);
		
		// Only an import for the controller's own patient refreshes the list; the open images are
		// then closed and replaced by the imported ones, if any were queued.
		if(patient.getPersonID() == m_cPatient.getPersonID()) // check that imported patient is same as chosen
		{
			RxLogWriter.writeLogMsg("Refreshing images after other integration processes...");

			m_Source.refreshImageListInCurrentThread(imgImportProgress, refreshFromDatabase);

			if(imagesToOpen != null && imagesToOpen.isEmpty() == false)
			{
				m_ImageFrame.closeAll();
				m_Source.setSelectedWithImages(imagesToOpen); 
			}
		}
		else
		{
			RxLogWriter.writeLogMsg("Imported patient id (" + patient.getPersonID() + ") was not same as current patient id (" + m_cPatient.getPersonID() + "). Image list will not be refreshed.");
		}
		
		System.out.println("Integration process ending...");
		
		// Hiding the modal dialog releases the thread blocked in its setVisible call.
		progressDialog.setVisible(false);
		progressDialog = null;
		
		// The temp folder is deleted unless an insert failed with a RemoteException during this
		// import.
		if(m_keepIntegrationFiles == false)
		{
			destroyIntegrationTempPath(integrationTempPath);
		}
    }
    
    /**
     * Stores the stageID and stagedate data from current file object to the imported image object 
     * @param img - imported image referencing to all results from current case. Can be null.
     * @param file - processed file, be it the edited cephalometric original image itself, or the other files from current analysis
     */
    private void updateStageAttribs(CImage img, AxFile file)
    {
    	// A null image, e.g. after an image document's reference was cleared, or a null file does
    	// nothing.
    	if(img != null && file != null)
		{
			// A stage ID is stored only when present: it is inserted when the image has none, and
			// otherwise updated only when the string differs exactly, case included.
			if(file.getStageID() != null && file.getStageID().isEmpty() == false)
			{
				try
				{
					ImageAttrib iAt = new ImageAttrib();
					iAt.setImageID(img.getImageID());
					iAt.setAttribType(CImage.AT_AXCEPH_STAGE_ID);
					iAt.setStringValue(file.getStageID());
					
					final ImageAttrib oldStageIDAttribToDe = (img != null) ? img.getAttrib(CImage.AT_AXCEPH_STAGE_ID) : null;
					
					if(iAt != null)
					{
						if(oldStageIDAttribToDe == null) // If there existed no previous attribute.
						{
							img.replaceAttribute(m_ImagingProxy.updateImageAttrib(null, iAt));
							RxLogWriter.writeLogMsg("New stageAttrib (stageID) created", true);
						}
						else
						{
							if(img != null && iAt.getStringValue().equals(oldStageIDAttribToDe.getStringValue()) == false) 
							{
								img.replaceAttribute(m_ImagingProxy.updateImageAttrib(oldStageIDAttribToDe, iAt));
								RxLogWriter.writeLogMsg("Old stageAttrib (stageID) updated", true);
							}
						}
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace(System.out);
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
			
			// The stage date follows the same insert-or-update rule as the stage ID, under its own
			// attribute type.
			if(file.getStagedate() != null && file.getStagedate().isEmpty() == false)
			{
				try
				{
					ImageAttrib iAt = new ImageAttrib();
					iAt.setImageID(img.getImageID());
					iAt.setAttribType(CImage.AT_AXCEPH_STAGEDATE);
					iAt.setStringValue(file.getStagedate());
					
					final ImageAttrib oldStageDateAttribToDe = (img != null) ? img.getAttrib(CImage.AT_AXCEPH_STAGEDATE) : null;
					
					if(iAt != null)
					{
						if(oldStageDateAttribToDe == null) // If there existed no previous attribute.
						{
							img.replaceAttribute(m_ImagingProxy.updateImageAttrib(null, iAt));
							RxLogWriter.writeLogMsg("New stageAttrib (stagedate) created", true);
						}
						else
						{
							if(img != null && iAt.getStringValue().equals(oldStageDateAttribToDe.getStringValue()) == false) 
							{
								img.replaceAttribute(m_ImagingProxy.updateImageAttrib(oldStageDateAttribToDe, iAt));
								RxLogWriter.writeLogMsg("Old stageAttrib (stagedate) updated", true);
							}
						}
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace(System.out);
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		}
    }

	/**
	 * Required by IPatientSelection and left empty; the rescue flow reads the chosen patient from
	 * the dialog with getSelectedPatient instead.
	 */
	@Override
	public void processPatientSelection(LinkedList<CPatient> users)
	{
	}
}
