package renvitec.module;

import com.apple.eawt.Application;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.pspcapture.TWAINCaptureDlg;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.StudySelectionDlg;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.PlanImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import pelvanex.TwainSource;

public class XRayModule
extends RxPanel
implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
	protected IImagingProxy m_ImagingProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame  m_MainFrame;
	public CLocalSettings m_CLocalSettings;
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;
	public CWorklistEntry m_WorklistEntry;
	protected ImgOverviewPanel2 m_OverviewPanel;
	boolean m_ProScanning;
	Process m_PROScannerProcess ;
	Thread m_proscannerThread ;
	JDialog m_ProScannerDialog ;
	boolean m_bProScannerProcess ;
	Timer oneShotTimer = null;
	
	boolean  m_bCalledByPmBridge;
	
	
	/**
	 * Shows the TWAIN capture dialog and returns the images it captured, or null if the dialog was
	 * not accepted.
	 */
	private LinkedList<CDecodedImage> captureTWAINStudy(CStudy cs,CImagingPlan ip,String proScannerTempFile,TwainSource ts ){
		Frame f = m_MainFrame;
		TWAINCaptureDlg d;
		CImagingPlan plan;
		LinkedList<CDecodedImage> li = null;
		File fdir = new File(proScannerTempFile);
		// Leftover "twainfiles" files are removed first so that files from an earlier run cannot
		// mix into this capture.
		for (File fx : FileTools.findFilesBeginFromFolder(fdir, "twainfiles")) if (fx.exists()) fx.delete();
		plan = ip;
		d = new TWAINCaptureDlg(f, getPatientNameString(m_CPatient),m_ImagingProxy, m_CPatient,isPatientPregnant(),getPrimaryToothMask(),m_WorklistEntry,m_CUser,m_ClientWorkstation.getDeviceID(),cs,ip,m_CLocalSettings,false,ts);
		d.setVisible(true);
		// A return value of 0 means the dialog was accepted; any other value leaves li null.
		if (d.getReturnValue() == 0)
		{
			li = d.getCapturedImages();
			if (li != null && plan !=null && li.size()>0)
			{
				plan= updatePlan(li,plan,cs);
				// retaken images are added to the study of the image they replace
				if (cs == null)
					for (final PlanImage pli : plan.getPlanImages() )
					{
						// A plan image counts as a retake only when both its own image ID and the
						// ID it replaces are positive.
						int riid = pli.getRetakeOfImageID();
						int iid = pli.getImageID();
						if (riid > 0 && iid > 0 )
							for ( CDecodedImage p : li)
								if ( p.getImageID() == iid )
									try {
										// cs is replaced by the study the retake was added to, so
										// the setCapturedImages call below links the images to
										// that study.
										cs= m_ImgContext.addRetakeToStudy(m_ImagingProxy, riid, p, m_CUser.getPersonID());
									}
									catch(Throwable t)
									{
										javax.swing.JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" + t.getMessage(),RxText.T_ERR_DB,javax.swing.JOptionPane.ERROR_MESSAGE);
									}
					}
			}
			if (li != null && li.size() > 0)
			{
				for (File fx : FileTools.findFilesBeginFromFolder(fdir, "_PM_TWAIN_")) if (fx.exists()) fx.delete();
			}
			if (li != null && li.size() > 0)
			{
				if (cs != null)
				{
					// A study with no study object or with study ID 0 is handled as no study, and
					// the images are stored without one.
					if (cs.getStudy() == null || cs.getStudy().getStudyID() == 0)
						cs = null;
				}
				setCapturedImages(li, cs, (cs != null),2);
			}
		}
		return li;
	}
	/**
	 * XRayModule.onProScannerAcquire
	 * Acquires images from ProScanner, either into a capture study or by running
	 * the scanner application and importing the files it produces.
	 */
	public void onProScannerAcquire(boolean bCalledByPmBridge,boolean proScanToCapture,boolean isAdmin) {
		
		Object parent = null;
		
		CImagingPlan plan = null;
		CStudy study = null;
       String tempst;
		
		// This temp folder path must match the one built in readProScannerFiles, because the
		// scanner's file list is looked up there.
		if (!UITools.isMac()) {
			tempst = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		}else{
			tempst = "/Library/Preferences/Taltalor/ProScanner/";
		}
		final String tempdir = tempst;
		// Acquisition stops here if the temp folder check fails.
		if (!getProScannerTempFiles(tempdir,true)) {
			return;
		}
		
		m_bCalledByPmBridge = bCalledByPmBridge;
		
		// The second argument depends on whether the scan goes into a capture study.
		plan = getPlanForImageType(3, (proScanToCapture ? 1 : 2));
		parent = m_MainFrame;
		study = null;
		if (plan != null) {

			study = getStudyForImagingPlan(plan);
		}

		// The study selection dialog is shown only when the plan gave no study.
		if (proScanToCapture && (study == null)) {
			final StudySelectionDlg dlg = new StudySelectionDlg((Frame)parent, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false,isAdmin);

			if (dlg.fill(m_ImagingProxy, m_ImgContext, true, true)) {
				dlg.setVisible(true);

				// 0 uses the selected study, 3 continues without a study, and any other value
				// cancels the whole acquisition.
				if (dlg.getReturnValue() == 0)
					study = dlg.getSelectedStudy();
				else if (dlg.getReturnValue() == 3) {
					study = null;
				} else {
					return;
				}
			}
		}

		if (proScanToCapture) {
			captureProScanner(study, plan,tempdir);
			return;
		}
		// otherwise run the scanner application and import the files it writes
		
		m_OverviewPanel.clearSelection();
		
		m_bCalledByPmBridge = bCalledByPmBridge;
		
		// we create the thread that runs the scanner application
		m_proscannerThread = new Thread(new Runnable() { 
			public void run() {
				try {
				int pn = m_CPatient.getPersonID();
				// The list file name carries the patient ID. For patient 42 it is
				// "_pm_proscanner_files_42.txt", the same name readProScannerFiles reads.
				final File flst = new File(tempdir +  "_pm_proscanner_files_" + pn + ".txt");
				// we try to delete the list of files if exists due to error(s) in previous scanning rounds	
				flst.delete();
				LinkedList<String> params = new LinkedList<String>();
				int proscannerPictureQuality = RxSettings.getGN(223,0);
				int proscannerPictureCompression = RxSettings.getGN(222,0);
				if( !UITools.isMac() ) { //windows case	
					params.add("ProScannerApp.exe");
					params.add("-p:" + Integer.toString(pn));
					// The quality argument is passed only when the compression setting equals 1.
					if (proscannerPictureCompression == 1) {
						params.add("-q:" + Integer.toString(proscannerPictureQuality));
					}
				} else { //mac case				
					params.add("./ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
					// first argument on mac is the patient id
					params.add(Integer.toString(pn));
					if (proscannerPictureCompression == 1)
					{
						params.add("-Jpeg ");
						params.add(Integer.toString(proscannerPictureQuality));
					}
				}//else isMac
				
				//instantiate and start the process
				m_PROScannerProcess = new ProcessBuilder(params).start();
				System.out.println("XRayModule:onProScannerAcquire:starting scanner process");
				// This blocks only the worker thread. The UI thread is held by the modal dialog
				// shown after start().
				m_PROScannerProcess.waitFor(); 
				System.out.println("XRayModule:onProScannerAcquire:scanner process ended");
				
				// pass on whatever the scanner process wrote to its output streams
				int iAvailable = 0;
				// available() reports only what is already buffered, so one read per stream is
				// done and any later output is not read.
				if ((iAvailable = m_PROScannerProcess.getInputStream().available()) > 0) {
					byte[] rawdata = new byte[iAvailable];
					m_PROScannerProcess.getInputStream().read(rawdata);
					System.out.write(rawdata);
				}
				if ((iAvailable = m_PROScannerProcess.getErrorStream().available()) > 0) {
					byte[] puhdata = new byte[iAvailable];
					m_PROScannerProcess.getErrorStream().read(puhdata);
					System.out.write(puhdata);
					
				}
				
				// Disposing the modal dialog lets setVisible(true) below return on the UI thread.
				if (m_ProScannerDialog != null && m_ProScannerDialog.isShowing()) {
					m_ProScannerDialog.dispose();
					m_ProScannerDialog = null;
				}					
			}//try
			catch(Throwable t)
			{
				RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images",t);
				t.printStackTrace(System.out);
				javax.swing.JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED+"\n"+t.getMessage(), ResImg.T_PROSCANNER_ERROR,javax.swing.JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				if (m_ProScannerDialog != null && m_ProScannerDialog.isShowing()) {
					m_ProScannerDialog.dispose();
					m_ProScannerDialog = null;
					m_ProScanning = false;
				}
				
			}
		}// run()
			
		});
			
		//	Change mouse pointer
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The dialog is modal, so the code after setVisible waits until the worker disposes it or
		// the user closes it.
		m_ProScannerDialog = new JOptionPane(ResImg.MSG_PRO_SCANNING_STARTED,
				JOptionPane.INFORMATION_MESSAGE).createDialog(m_MainFrame, ResImg.L_PRO_SCANNING_STARTED);
		m_ProScannerDialog.setModal(true);
		hideButtons(m_ProScannerDialog.getContentPane());
		m_ProScanning = true;
		m_bProScannerProcess = true;
		m_proscannerThread.start();
		
		m_ProScannerDialog.setVisible(true);
		
		
		// If the thread has finished and no process object exists, the process never started. The
		// error was already shown by the worker.
		if ((!m_proscannerThread.isAlive()) && (m_PROScannerProcess == null)) {
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bProScannerProcess = false;
			return;
		}
	
		Integer exitVal = null;
		try {
			// exitValue() throws while the process is still running, so exitVal stays null in that
			// case.
			exitVal = m_PROScannerProcess.exitValue();
		} catch (Exception ex) {
		}
		
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		if (exitVal == null)
		{
			System.out.println("XRayModule:onProScannerAcquire:Scanner Process still running");
			
			if (JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_PROSCANNER_CONFIRM_ABORT, ResImg.MSG_PROSCANNER_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)
					== JOptionPane.OK_OPTION)
			{
				System.out.println("XRayModule:onProScannerAcquire:Killing scanner process");
	        int maxval = 100;
        final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_PROSCANNER_TRYING_ABORT, null, 0, maxval);
		    m_Monitor.setMillisToDecideToPopup(0);
		    m_Monitor.setMillisToPopup(0);
		    m_Monitor.setProgress(1);
		    Thread task = new Thread(new Runnable(){
				public void run() {
				Integer exitVal = null;
				// i takes the values 1, 6, 11, and so on, so there are at most 20 tries with a 500
				// ms wait between them, about 10 seconds.
				int i = 1;
                    do
                    {
                        m_PROScannerProcess.destroy();
                        exitVal = null;
                        try
                        {
                            int returnValue = m_PROScannerProcess.exitValue();
                            exitVal = Integer.valueOf(returnValue);
                            System.out.println((new StringBuilder("XRayModule:onProScannerAcquire:ProScanner Process exit value:")).append(exitVal).toString());
                        }
                        catch(Exception ex)
                        {
                            //ok. process probably still alive.
                        }
                        i++;
                        i += 4;
                        m_Monitor.setProgress(i);
                        if(exitVal == null)
                            try
                            {
                                Thread.sleep(500L);
                            }
                            catch(InterruptedException ex) { }
                    } while(i < 100 && exitVal == null);
                    m_Monitor.close();
				}});
		    // run() executes the loop on the calling thread, so this call returns only when the
		    // loop ends.
		    task.run();
		}
	}
		// When called by the bridge, the worker is joined so the scanner has finished before the
		// files are read.
		if (m_bCalledByPmBridge) {
			try {
				m_proscannerThread.join();
			} catch (InterruptedException e) {
			}
		}
		m_bProScannerProcess = false;
		m_ProScanning = false;
		
		// read the scanned files a second later
		oneShotTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				oneShotTimer.stop();
				
				readProScannerFiles();
			}
		});
		oneShotTimer.start();
		
		if(UITools.isMac()) {
			
			Application.getApplication().requestToggleFullScreen(m_MainFrame);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			m_MainFrame.setPreferredSize(screenSize);
			m_MainFrame.setSize(screenSize);
			m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			m_MainFrame.toFront();
			m_MainFrame.setVisible(true);

		}
	}
	
	/**
	 * Reads the file list the scanner wrote for the current patient and imports the files named in
	 * it.
	 */
	private void readProScannerFiles() {
		
		if(UITools.isMac()) {
			
			Application.getApplication().requestToggleFullScreen(m_MainFrame);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			m_MainFrame.setPreferredSize(screenSize);
			m_MainFrame.setSize(screenSize);
			m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			m_MainFrame.toFront();
			m_MainFrame.setVisible(true);

		}
		
		File ftxtList = null;
		String tempst;
		
        String s2 = "";
        if (!UITools.isMac()) {
            s2 = s2 + FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
        } else {
            s2 = s2 + "/Library/Preferences/Taltalor/ProScanner/";
        }
		
		tempst = s2.toString();
		
		int pn = m_CPatient.getPersonID();
		ftxtList  = new File(tempst +  "_pm_proscanner_files_" + pn + ".txt");
		String filenames = null;
		// Only the first line is read. It holds the whole ';'-separated list.
		if (ftxtList.exists() && ftxtList.length() > 0) {
			// if we got txt in proscanner temp then fetching attached filenames
 	        FileReader fr;
			try {
				fr = new FileReader(ftxtList);
		        BufferedReader br = new BufferedReader(fr);
		        filenames = br.readLine();
		        try {br.close() ; fr.close(); } catch (Exception mex) {}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The list is deleted after reading so it is not imported twice.
			ftxtList.delete();
		}
		else {
			System.out.println("XRayModule:onProScannerAcquire:no file list from scanner process");
		}
		
		int s = RxSettings.getGN(222,0);
		boolean bb=false;
		// Duplicate files are skipped only when the setting read here equals 4.
		if (s==4)
			bb = true;
		try {
			fetchProScannerFiles(filenames, true,bb);
		} catch (Exception e) {
			System.out.println("Failed to read proscannerfile in fetchProScannerFiles() via readProScannerFiles()");
		}
		
	}

	// allFiles: folder followed by the file names, separated by ';'; or a single file
	private void fetchProScannerFiles(String allFiles, boolean hasNewFiles,boolean skipDuplicatedFiles) throws Exception
	{
		boolean bImportSilent = (CLocalSettings.getIntVal(86, 1) != 0);
		// A null list with no new files means there is nothing to import.
		if ((allFiles == null) && (!hasNewFiles))
		{
			System.out.println("XRayModule::fetchProScannerFiles:No new files");
			
		}
		else
		{
			boolean isImportAccepted = m_App.isModuleOrFeatureLicensed(8);
			String sImportDir = CLocalSettings.getStringVal(81,"");
			String sErrDir = CLocalSettings.getStringVal(82,"");
			boolean	 isImportConfig =	false;
			
			String sName2Canon;

			// With no list from the scanner, the auto import folder is scanned, and a list in the
			// same form is built: "folder;file1;file2;".
			if ((allFiles == null) && (hasNewFiles)) {
				isImportConfig = true;
				System.out.println( "XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'" + sImportDir + "'" );
				if ((sImportDir == null) || (sImportDir.trim().length() < 1))
				{
					System.out.println( "XRayModule:fetchProScannerFiles:bad auto import dir" );
				}
				else
				{
					try
					{
						String sDirName = "";
						File fDir = new File(sImportDir);
						// list() returns null when the folder is missing. The loop then fails, the
						// exception is caught below, and allFiles becomes null.
						String[] sLabels = fDir.list();

						for (String sFName : sLabels)
						{
							sName2Canon = fDir.getCanonicalPath()+"/"+sFName;
							if (new File(sName2Canon).isFile()) {
								System.out.println("XRayModule:fetchProScannerFiles:auto import:"+sName2Canon);
								if (allFiles == null) {
									sDirName = fDir.getCanonicalPath();
									sDirName += ";";
									allFiles = sDirName;
								}
								allFiles += sFName+";";
							}
						}

					}
					catch (Exception ex)
					{
						System.out.println("XRayModule:fetchProScannerFiles:auto import failed");
						ex.printStackTrace(System.out);
						allFiles = null;
					}
				}

			}

			ProgressMonitor pmImg = bImportSilent ? null : new ProgressMonitor(this, "Processing Images from ProScanner", "Inserting Images To Database (0/0)         ", 1, 1);
			// A value without ';' is taken as the path of a single file.
			if ((allFiles == null) || (!allFiles.contains(";")))
			{
				if (allFiles != null) {
					File file = new File(allFiles);
					importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), hasNewFiles,-1,null,-1.0d,true,true,true,isImportAccepted,null,null,skipDuplicatedFiles);
				}
			}
			else
			{
				StringTokenizer filelist = new StringTokenizer(allFiles, ";");
				if (!filelist.hasMoreTokens()) return;
				// The first token is the folder, and the rest are file names.
				String fn = filelist.nextToken();
				// For "D:\\scan;a.png;b.png;" fn is "D:\\scan" and iTotalFiles is 2, because the
				// folder token was already taken.
				int iTotalFiles= filelist.countTokens();
				int i = 1;
				if (!bImportSilent)
				{
					pmImg.setMaximum(iTotalFiles);
					pmImg.setMillisToDecideToPopup(0);
					pmImg.setMillisToPopup(0);
					pmImg.setProgress(1);
				}

				int imgType;
				File txtfiles;
				while (filelist.hasMoreTokens())
				{
					if(!bImportSilent) {
						System.out.println("XRayModule:fetchProScannerFiles:image:"+i+":"+iTotalFiles);
						pmImg.setNote("Inserting Images To Database (" + i + "/" + iTotalFiles+")");
						pmImg.setProgress(i-1);
						i++;
					}
					String fns = filelist.nextToken();
					File file = new File(fn + "/" + fns);

					// A file named in the list but not on disk is logged and skipped.
					if (!file.exists()) {
						RxLogWriter.writeLogMsg("File from scanner does not exist\n" + file.getCanonicalPath(),false);
						continue;
					}
                    
                    CLocalSettings.getIntVal(87, 2);
                    imgType = 3;
                    
					String devicePN = null;
					String rfid = null;
					String size = null;
					double resolution = -1D;
					double pixelSize = 0D;

					LinkedList imgParams = new LinkedList();

					// read the parameter file written next to the image
					txtfiles = new File(fn + "/" + fns + ".txt");
					if (txtfiles.exists()) {

						Properties iniParameters = new Properties();
						FileInputStream fis = new FileInputStream(txtfiles);
						iniParameters.load(fis);
						devicePN = iniParameters.getProperty("PN");
						size = iniParameters.getProperty("SIZE");
						rfid = iniParameters.getProperty("RFID");
						String sRes = iniParameters.getProperty("RES");
						
						try {
							int s = Integer.parseInt(sRes);
							// A RES of 0 gives a resolution of 64 and pixelSize 64e-6. Any other
							// number gives 35 and 35e-6. A missing or non-numeric RES keeps
							// resolution at -1 and pixelSize at 0.
							if (s == 0) {
								resolution = 64.0;
							} else {
								resolution = 35.0;
							}
							pixelSize = resolution * 1E-06D;

						} catch (NumberFormatException px) {
							// RES missing or not a number
						}
						
						System.out.println("XRayModule:fetchProScannerFiles:param file:" + imgType + "/SIZE:" + size + "/RFID:" + rfid + "/devicePN:" + devicePN + ":resolution:" + resolution);
						fis.close();
                        
						// These parameters are added only when the parameter file exists.
						// Otherwise imgParams stays empty.
						ImageParam ip0x = new ImageParam();
						ip0x.setParamNumber(9999);
						imgParams.add(ip0x);
						
						ImageParam ip1 = new ImageParam();
						ip1.setParamNumber(19);
						ip1.setStringValue(rfid);
						imgParams.add(ip1);

						ImageParam ip2 = new ImageParam();
						ip2.setParamNumber(151);
						ip2.setStringValue(devicePN);
						imgParams.add(ip2);

						ImageParam ip3 = new ImageParam();
						ip3.setParamNumber(20);
						ip3.setDoubleValue(pixelSize);
						imgParams.add(ip3);

					}

					boolean ok = false;

					try {
						ok = importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), hasNewFiles,imgType,devicePN,resolution,bImportSilent,true,isImportAccepted,true,imgParams,null,skipDuplicatedFiles);
					}
					catch (Exception xxx)
					{
						RxLogWriter.writeLogMsg("XRayModule: importImage(): ", xxx);
						ok = false;
					}

					// A failed import from the auto import folder is moved to the error folder,
					// replacing a file of the same name there.
					if ((isImportConfig) && (!ok))
					{
						if ((sErrDir != null) && (sErrDir.trim().length() >= 1)) {
                    
							try {
								File fErrDir = new File(sErrDir);
								sName2Canon = fErrDir.getCanonicalPath()+File.separatorChar+file.getName();
								System.out.println("XRayModule:fetchProScannerFile:moving failed import to error dir:"+sName2Canon);
								File fDestErr = new File(sName2Canon);
								if (fDestErr.exists()) {
									try { fDestErr.delete(); } catch (Exception exx) {}
								}
								ok = file.renameTo(new File(sName2Canon));
							}
							catch (Exception ex)
							{
								System.out.println("XRayModule:fetchProScannerFiles:moving to error dir failed");
								ex.printStackTrace(System.out);
							}
						}
						else {
							System.out.println("XRayModule:fetchProScannerFiles:bad auto import dir");
						}
					}
					else if(ok)
					{
						// After a successful import, both the image and its parameter file are
						// deleted from the temp folder.
						try {
							file.delete();
							String txtfile2del = fn + "/" + fns + ".txt";
							System.out.println("Text file: "+txtfile2del);
							file = new File(txtfile2del);
							if (!file.exists()) {
								RxLogWriter.writeLogMsg("Text file from scanner in (temp) folder does not exist\n" + file.getCanonicalPath(),false);
								continue;
							}
							if (!file.delete()) {
								System.out.println("Could not delete proscanner text file :" + txtfile2del);
							}
						} catch (Exception ex) {
							System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:" + file.getCanonicalFile());
							ex.printStackTrace(System.out);
                    	}
					}
					else
					{
						// A failed import outside auto import leaves the image in place for a
						// later attempt.
						RxLogWriter.writeLogMsg("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
					}
				}
			}
			notifyImageLoadListeners();
			setOverviewImages(false);

			// pmImg is null in silent mode, so it is closed only when it was created.
			if (!bImportSilent)
				pmImg.close();
		}
		
		if(UITools.isMac()) {
			
			Application.getApplication().requestToggleFullScreen(m_MainFrame);
		}
		
	}

}
