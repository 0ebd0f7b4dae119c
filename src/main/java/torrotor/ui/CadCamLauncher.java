/*
 * Launches an external CAD/CAM program as a child process for the current patient, waits for it to
 * exit, and then stores the case folder it wrote in the imaging database. The public onRun* and
 * onOpenRestoration methods set m_runningMode and the input files. prepareProcessParams builds the
 * command line and also rescues or schedules deletion of leftover local case folders. runProcess
 * starts and watches the process on worker threads, then calls importContents, which finds the new
 * scan folder against a snapshot taken before launch, copies it aside, and imports STLs and the
 * zipped case in parallel threads. progressPhase records the current stage for the owning module
 * through the isIn*Phase methods. Each launch path ends by calling endLauncherProcess on the
 * module, and local folders follow the layout patients/<person id>/<patient
 * name>/restorations/<scan id>.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;
import torrotor.res.ResImg3D;

import vallanix.tools.CadCamImporter;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.TxtEncrypter;
import ralradex.tools.zip4jWrapper;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import sellemex.cadcam.ExistingStlFile;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * UI helper for launching PlanCAD and importing the resulting case content.
 *
 */
public class CadCamLauncher extends CadCamImporter
{
	/**
	 * Name of the launch-repository entry whose path and command line prepareProcessParams uses;
	 * if no entry has this name, nothing is launched and a not-configured message is shown.
	 */
	static final String L_TARGET_NAME = "PRESET_PLANCAD";

	ImgCadCamModule m_CadCamModule;
	Img3DModule m_Module;
	IBaseProxy m_baseProxy;
	IImagingProxy m_ImagingProxy;
	CPatient m_cpatient;
	private LaunchTarget m_LaunchTarget; // The target from launch repository
	/**
	 * Name of the case folder under restorations. In open mode it comes from an image attribute or
	 * the case file name; for new cases it is discovered after the process exits. When known
	 * before launch it is passed as -casetimestamp.
	 */
	String m_ScanId;
	CImage m_caseCimage;
	JDialog wait;
	JDialog m_waitOpening;
	JDialog waitImport;
	/**
	 * Child process handle, written by the launch thread in runProcess and read by the
	 * output-draining thread it starts.
	 */
	Process process = null;
	/**
	 * <patients path>/<person id>, created by prepareProcessParams and passed to the child as
	 * -datapath; all case folder lookups start here.
	 */
	String m_patientIdPath;
	/**
	 * Starts as the sanitised name sent as -patientname, but getCurrentPatientPathAndScanId may
	 * replace it with the name of the folder the child actually created.
	 */
	String m_patientName;
	String m_basePatientName;
	/**
	 * Cleared when no launch target or no licence code is available; runProcess launches only when
	 * this is true and the builder is non-null.
	 */
	boolean ableTolaunch = true;
	int m_runningMode = 0; // 1 new, 4 open, 5 settings
	HashMap<String, ExistingStlFile> m_origStlFiles; // Map of <orign stl image name in lower case, ExistingStlFile object>
	/**
	 * Read by prepareProcessParams at each launch to choose the licence code, so setLicenses takes
	 * effect on the next run.
	 */
	boolean m_designLicensed = false;
	boolean m_scanLicensed = false;
	/**
	 * Prep and opposing STL paths given to onRunCadCam; forwarded as -prepSTL/-opposingSTL and
	 * reused by importOrigPrepAndOpposing after the session.
	 */
	private String m_modelPrepSTL;
	private String m_modelOpposingSTL;
	
	/**
	 * Crown and coping inputs; the mill startup mode is chosen only when all four are non-empty
	 * and each names an existing file.
	 */
	private String m_crownStlPath;
	private String m_crownPtsPath;
	private String m_copingStlPath;
	private String m_copingPtsPath;
	
	boolean m_importOrigPrepAndOpposing = false; // For importing the original prep and opposing in 3D Model import -case.
	
	/**
	 * Wall-clock milliseconds taken just before launch in open mode; importContents counts the
	 * case as edited only if some non-pinfopath file has a later lastModified.
	 */
	long m_timeOfCaseOpening = 0;
	/**
	 * Set by a -removescans=true token in the launch command; CleanAndRescue then also deletes the
	 * other scan folders of the current patient.
	 */
	boolean m_removeOtherScans = false;
	/**
	 * Set through setIsReopened; when true, importContents skips the zip upload and only waits for
	 * the prep/opposing import before registering the case.
	 */
	boolean m_isReOpened = false;
	/**
	 * Constructor
	 * @param cadCamMod the parent module
	 */
	public CadCamLauncher(ImgCadCamModule cadCamMod, Img3DModule m_Module,IBaseProxy m_baseProxy,CPatient patient,boolean m_designLicensed
			,boolean m_scanLicensed)
	{
		// The imaging proxy is taken from the module's application, not from the arguments; the
		// licence flags given here can later be replaced by setLicenses.
		super();
		this.m_CadCamModule = cadCamMod;
		this.m_Module = m_Module;
		this.m_baseProxy=m_baseProxy;
		this.m_cpatient=patient;
		this.m_ImagingProxy=m_Module.m_App.getImagingProxy();
		this.m_designLicensed=m_designLicensed;
		this.m_scanLicensed= m_scanLicensed;
		// Only when features 31 and 32 both have fewer than one valid day and feature 57 is
		// licensed is isStlTransactionEnabled cleared; that flag gates every STL import done in
		// this class.
		int sdDaysValid = m_Module.m_App.getModuleOrFeatureExpirationDays(31);
		int meshmixerExportDaysValid = m_Module.m_App.getModuleOrFeatureExpirationDays(32);
		if(sdDaysValid < 1 && meshmixerExportDaysValid < 1){
			// Feature 57 licensed without the STL features: disable STL import/export
			if(m_Module.m_App.isModuleOrFeatureLicensed(57))
			{
				isStlTransactionEnabled = false;
			}
		}
	}
	
	/**
	 * Replaces the flags prepareProcessParams reads; a process already started keeps the licence
	 * argument it was given.
	 */
	public void setLicenses(boolean m_designLicensed
			,boolean m_scanLicensed){
		this.m_designLicensed=m_designLicensed;
		this.m_scanLicensed=m_scanLicensed;
	}
	
	/** Run the CadCam process  (New) */
	public void onRunCadCam()
	{
		// With both paths null, no -prepSTL/-opposingSTL arguments are added.
		onRunCadCam(null,null);
	}
	
	/** Run the CadCam process  (New) with prep and opposing STLs */
	public void onRunCadCam(String _modelPrepSTL, String _modelOpposingSTL)
	{
		// The mode must be set before prepareProcessParams runs, because that method picks the
		// startup mode string from it and gives settings mode a licence of its own.
		m_runningMode = 1;
		m_modelPrepSTL = _modelPrepSTL;
		m_modelOpposingSTL = _modelOpposingSTL;		

		runProcess(prepareProcessParams(m_modelPrepSTL,m_modelOpposingSTL));
	}
	
	/** Run the CadCam process  (New) with crown and coping files */
	public void onRunCadCam(String m_crownStlPath, String m_crownPtsPath, String m_copingStlPath, String m_copingPtsPath)
	{
		m_runningMode = 1;
		this.m_crownStlPath =  m_crownStlPath;
		this.m_crownPtsPath = m_crownPtsPath;
		this.m_copingStlPath = m_copingStlPath;
		this.m_copingPtsPath = m_copingPtsPath;

		// Prep and opposing stay null here; if any of the four files is missing, the startup mode
		// falls back to the one chosen from m_runningMode.
		runProcess(prepareProcessParams(null,null,false,m_crownStlPath,m_crownPtsPath,m_copingStlPath,m_copingPtsPath));
	}

	/** Run the CadCam process  (New)  (3M import case) */
	public void onRunCadCamImport3M()
	{
		m_runningMode = 1;

		// The import flag overrides the startup mode string that m_runningMode would give.
		runProcess(prepareProcessParams(null,null,true));
	}
	
	

	
	/** Run the CadCam process  (Run CadCam settings)*/
	public void onRunSettings()
	{
		// Settings mode is given a licence code even with neither licence flag set, and runProcess
		// skips the import step after the process exits.
		m_runningMode = 5;

		runProcess(prepareProcessParams(null,null));
	}
	
	/**
	 * Open (Existing) case
	 * @param cimage (Database) the image object
	 * @param origStls A list of referenved original stl images.
	 */
	public void onOpenRestoration(CImage cimage,ArrayList<CImage> origStls)
	{
		// The map is created only in this method; keys are lower-case file names, so later lookups
		// of files found in the stl folder ignore case.
		m_origStlFiles = new HashMap<String, ExistingStlFile>();
		m_runningMode = 4;
		m_caseCimage = cimage;
		setOriginalStlImages(origStls);
		
		RxLogWriter.writeLogMsg("Opening existing restoration...");
		long currentServerTime = 0;
		// Attribute 1104, when present, is parsed as a long and later compared with the local
		// caseinfo timestamp; if it is missing the value stays 0, which forces a fresh download. A
		// non-numeric value throws out of this method before anything is launched.
		ImageAttrib atNewestLocale = cimage.getAttrib(1104);
		if (atNewestLocale != null) {
			String newestLocale = atNewestLocale.getStringValue();
			currentServerTime = Long.parseLong(newestLocale);
		}

		// Without attribute 623, the method returns having done nothing: no launch and no
		// endLauncherProcess call.
		ImageAttrib in = cimage.getAttrib(623);
		if(in != null)
		{
			Thread waitOpeningThread = new Thread()
			{
				public void run()
				{
					ToolTipManager.sharedInstance().setEnabled(false);
					JOptionPane jPane = new JOptionPane(ResImg3D.L_PLEASE_WAIT + "...", JOptionPane.INFORMATION_MESSAGE);
					m_waitOpening = jPane.createDialog(m_Module, ResImg3D.MSG_OPENING_CADCAM_CASE + "...");
					m_waitOpening.setDefaultCloseOperation(
							JDialog.DO_NOTHING_ON_CLOSE);
					removeDialogButtons(jPane);
					boolean isModal = true;
					// Non-modal dialog when SmileDesign CAD/CAM export is on
					if (RxProperties.getBoolProperty(
							RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON)) 
					{
						isModal = false;
					}
					m_waitOpening.setModal(isModal);
					m_waitOpening.setVisible(true);
					ToolTipManager.sharedInstance().setEnabled(true);
				}
			};
			String caseFileName = in.getStringValue();
			// Only the file name is kept. Example: "a/b\c.zip" has its separators unified and
			// becomes "c.zip".
			if(caseFileName.contains("/") || caseFileName.contains("\\"))
			{
				// Remove path from caseFileName
				try
				{
					caseFileName = caseFileName.replace("/", FileTools.getFileSeparator());
					caseFileName = caseFileName.replace("\\", FileTools.getFileSeparator());

					File caseZipFile = new File(caseFileName);
					caseFileName = caseZipFile.getName();
				}
				catch(Exception ex)
				{
					ex.printStackTrace(System.out);
				}
			}

			// The scan id falls back to the case file name without its extension: "c.zip" gives
			// "c", and a name with no dot gives "-".
			ImageAttrib atScanId = cimage.getAttrib(1103);
			if(atScanId != null && atScanId.getStringValue() != null)
			{
				m_ScanId = atScanId.getStringValue();
			}
			else
			{
				int c = caseFileName.lastIndexOf('.');
				if(c >= 0)
					m_ScanId = caseFileName.substring(0,c);
				else
					m_ScanId = "-";
			}
			RxLogWriter.writeLogMsg("Existing scan_id: " + m_ScanId);

			//check for possible previous case folders (with same scanId) that are already open in another PlanCAD session 
			// and prevent second session with same case
			if(m_CadCamModule.isLauncherInProcess(m_ScanId, true)) {
				JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_CADCAM_IMPORT_UNFINISHED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				m_CadCamModule.endLauncherProcess(this);
				m_CadCamModule.releaseLicenses();
				return;
			}

			progressPhase = CASE_OPEN;
			// Called before any download because it sets m_patientIdPath and m_patientName, which
			// the restoration path below is built from; it also runs the clean-and-rescue pass.
			ProcessBuilder pb = prepareProcessParams(null,null);  // open
			String tempZipPath = null;
			try
			{
				// m_patientName is still null when prepareProcessParams returned before building
				// it (no target or no licence code); then only a log line is written.
				if(m_patientName != null)
				{

					boolean updateNeeded = true;
					//Check already existing restoration path for case contents fetched from server (in another session)
					String pathtoRestorationsBase = m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator()
							+ "restorations" + FileTools.getFileSeparator();
					String restorationsScanIdPath = pathtoRestorationsBase + m_ScanId;
					File scanIdPath = new File(restorationsScanIdPath);
					// An existing local folder is reused only when its caseinfo timestamp is at
					// least the server value and the server value is non-zero. Example: local 2000
					// and server 1500 keeps it; local 1000 deletes it and downloads again. Without
					// a caseinfo file, updateNeeded stays true and the folder is not deleted
					// first.
					if(scanIdPath != null && scanIdPath.isDirectory()){
						String timeStampFilePath = restorationsScanIdPath + FileTools.getFileSeparator() + "pinfopath"
					 + FileTools.getFileSeparator() + "caseinfo.txt";
						File caseTimeStampFile = new File(timeStampFilePath);
						if(caseTimeStampFile != null && caseTimeStampFile.isFile()){
							LinkedList<String> caseTimestampStrs = new LinkedList<String>();
							try {
								caseTimestampStrs = FileTools.readTextFile(caseTimeStampFile, false);
							} catch (Exception ex) {
								System.out.println("Failed to read caseinfo txt file: " + ex.getMessage());
							}
							if(caseTimestampStrs != null && caseTimestampStrs.size() > 0){
								long localCaseTimestamp = 0;
								// Only the first line containing "timestamp|" is used, and its
								// value is the text after the last '|'; an unparsable value leaves
								// 0.
								for (String timestampStr : caseTimestampStrs) {
									if (!timestampStr.contains("timestamp|")) {
										continue;
									}
									String[] parts = timestampStr.split("\\|");
									try {
										if (parts.length > 0) {
											localCaseTimestamp = Long.parseLong(parts[parts.length - 1]);
										}
									} catch (Exception ex) {
										System.out.println("failed to parse timestamp: " + ex.getMessage());
									}
									break;
								}

								updateNeeded = (currentServerTime != 0 && localCaseTimestamp >= currentServerTime) ? false : true;

								// Delete previous case contents
								if(updateNeeded){
									if(!FileTools.deleteAllFiles(scanIdPath)){
										System.out.println("FAILED to delete Cad Cam case folder contents at " + scanIdPath.getAbsolutePath());
									}
									if(scanIdPath.exists() && !scanIdPath.delete()){
										System.out.println("FAILED to delete Cad Cam case folder at " + scanIdPath.getAbsolutePath());
									}

								}
							}
						}
					}

					if(updateNeeded){
						// No restoration path found for case, or old case version found 
					
						// Fetch the case contents from the server
						RxLogWriter.writeLogMsg("Get and unzip the case zip from server");
						boolean zipSuccesfullyWritten = false;
						
						byte[] bytesOfNewestPlanCadData = null;
						try {
							bytesOfNewestPlanCadData = m_Module.m_App.getImagingProxy().getOrigImageData(m_caseCimage);
						} catch(Exception ex){
							ex.printStackTrace(System.out); 
						}
						// The downloaded bytes go to the temp directory under the case file name
						// and are extracted into the restorations folder; the finally block
						// deletes this file.
						tempZipPath = FileTools.getTempDir() + caseFileName;

						if(bytesOfNewestPlanCadData != null && bytesOfNewestPlanCadData.length > 0){
								try {
									FileTools.writeByteArr(tempZipPath, bytesOfNewestPlanCadData, false);
									// The flag is set as soon as the bytes are written, so a
									// failed extraction is only printed and the launch still
									// continues.
									zipSuccesfullyWritten = true;
						
									File restorationPath = new File(pathtoRestorationsBase);
									if (!restorationPath.exists()){
										restorationPath.mkdirs();
									}

									zip4jWrapper zipFileMan = new zip4jWrapper(tempZipPath,false);
									zipFileMan.extractAllFiles(pathtoRestorationsBase);
								} catch (IOException e) {
									e.printStackTrace(System.out); 
								} catch (Exception e1){
									e1.printStackTrace(System.out); 
								}
						} else {
							RxLogWriter.writeLogMsg("PlanCAD data was empty!");
						}
						if(!zipSuccesfullyWritten){
							JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_FAILED_TO_OPEN_CASE, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
							// end process and release the licuences.
							m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
							m_CadCamModule.releaseLicenses();
							RxLogWriter.writeLogMsg("Failed to open scan " + m_ScanId);
							return;
						}
					} else {
						RxLogWriter.writeLogMsg("Using the case files in local path, no need for fetching zip from server");
					}
					// Update variables to correct restoration path
					getCurrentPatientPathAndScanId();
					String scanIdPathFile = restorationsScanIdPath;
					File stlImgPath = new File(scanIdPathFile + FileTools.getFileSeparator() + "stl");
					if(stlImgPath.isDirectory()){
						LinkedList<File> stlChildFiles = FileTools.findFilesFromFolder(stlImgPath, "stl");

						// For each STL in the case, the absolute path and MD5 are set on the entry
						// from m_origStlFiles with the same lower-case name, or on a new object
						// when no entry matches.
						for (File stlFile : stlChildFiles) {
							ExistingStlFile eStlFile = m_origStlFiles.get(stlFile.getName().toLowerCase());
							RxLogWriter.writeLogMsg("ExistingStlFile entry found, updating file path and checksum");
							if(eStlFile == null){
								eStlFile = new ExistingStlFile();
							}
							
							eStlFile.setStlFilePath(stlFile.getAbsolutePath());
							eStlFile.setOrigStlMd5(getMd5ForFile(stlFile));
						}
					}

					// Copy pinfo.txt from CadCam case folder to current patients cadcam folder
					String pinfoPath = scanIdPathFile + FileTools.getFileSeparator() 
						+ "pinfopath" + FileTools.getFileSeparator() + "pinfo.txt";
					File pinfoFile = new File(pinfoPath);

					String cadCamPinfoPath = m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator()
					 + "pinfo.txt";
					File cadCamPinfoFile = new File(cadCamPinfoPath);
					
					// A copy failure is printed and does not stop the launch.
					if(pinfoFile != null && pinfoFile.isFile()){
						try {
							FileTools.copyFile(pinfoFile, cadCamPinfoFile);
						} catch (Exception excFiletools) {
							excFiletools.printStackTrace(System.out);
						}
					}
					
					// The opening time is recorded after the files are in place and before launch,
					// so files unpacked above are not later counted as edits. It is also handed to
					// updateCaseInfoFile.
					m_timeOfCaseOpening = new Date().getTime();
					
					
					updateCaseInfoFile(scanIdPathFile, m_ScanId, m_caseCimage.getImageID(), -1, m_timeOfCaseOpening, m_cpatient);
					if(m_waitOpening != null && m_waitOpening.isVisible()){
						m_waitOpening.setVisible(false);
					}

					// runProcess returns once its threads are started, so the finally below
					// deletes the temp zip and hides the dialog without waiting for the child to
					// exit.
					runProcess(pb);
				}
				else
					RxLogWriter.writeLogMsg("FAILED to open existing CAD/CAM case, patient_name not valid");
			}
			catch(Exception ex)
			{
				RxLogWriter.writeLogMsg("FAILED to open existing CAD/CAM case or run the process: " + ex.getMessage());
				ex.printStackTrace(System.out); 
				// end process and release the licuences.
				m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
				m_CadCamModule.releaseLicenses();
			}
			finally{
				if(m_waitOpening != null && m_waitOpening.isVisible()){
					m_waitOpening.setVisible(false);
				}

				// Runs in every outcome once a download path was chosen, so the temporary zip
				// never outlives this call.
				if(tempZipPath != null){
					File zipFile  = new File(tempZipPath);
					if(zipFile.isFile()){
						if(!zipFile.delete()){
							System.out.println("Failed to delete temporary zip file " + tempZipPath);
						}
					}
				}
			}
		}
	}


	/**
	 * Reloads each image from the server (on failure the passed object is used), takes attribute
	 * 1000 reduced to its file name, and maps its lower-case form to a new ExistingStlFile. Later
	 * duplicates replace earlier ones, and a null list changes nothing. m_origStlFiles must
	 * already exist when the list is non-empty.
	 */
	public void setOriginalStlImages(ArrayList<CImage> camageToBeAdded){
		if(camageToBeAdded == null) return;

		for (CImage cmageEntry : camageToBeAdded) {
			if(cmageEntry != null){
				try {
					cmageEntry = m_Module.m_App.getImagingProxy().getCImage(cmageEntry.getImageInfo(), false, false);
				} catch(Exception ex){
					ex.printStackTrace(System.out); 
				}
			}

			String cmageInfoStr = cmageEntry.getStringAttrib(1000);
			if(cmageInfoStr != null && (cmageInfoStr.contains("/") || cmageInfoStr.contains("\\"))){
				try {
					File stlFile = new File(cmageInfoStr);
					// Example: a stored value "/x/y/Prep.STL" becomes "Prep.STL" with key
					// "prep.stl".
					cmageInfoStr = (stlFile.getName() != null) ? stlFile.getName() : cmageInfoStr;
				} catch (Exception ex) {
					RxLogWriter.writeLogMsg("FAILED to parse original stl name for '" + cmageInfoStr + "' : " + ex.getMessage());
				}
			}

			if(cmageInfoStr == null || cmageInfoStr.isEmpty()) continue;
			
			String key  = cmageInfoStr.toLowerCase();
			ExistingStlFile eStlFile = new ExistingStlFile(cmageEntry, cmageInfoStr);
			m_origStlFiles.put(key, eStlFile);
		}
	}

	/** Construct the parameters to use in the process call
	 * @return the process builder object to run the process
	 */
	private ProcessBuilder prepareProcessParams(String stl1, String stl2)
	{
		// Overload for runs without import mode or crown/coping files.
		return prepareProcessParams(stl1,stl2,false);
	}
	private ProcessBuilder prepareProcessParams(String stl1, String stl2,boolean m_export3MImpression)
	{
		return prepareProcessParams(stl1,stl2,m_export3MImpression,null,null,null,null);
	}

	/**
	 * Returns null whenever nothing may be launched. Besides building the argument list, it sets
	 * m_LaunchTarget, the patient paths and names, and the flags read from command tokens, and it
	 * synchronously rescues unsaved case folders and schedules deletion of old ones.
	 */
	private ProcessBuilder prepareProcessParams(String stl1, String stl2,boolean m_export3MImpression,String crownStlPath, String crownPtsPath, String copingStlPath, String copingPtsPath)
	{
		ProcessBuilder pBuilder = null;
		LinkedList<String> prms = new LinkedList<String>();

		// The first target with the expected name wins; since the field is only assigned on a
		// match, a target found by an earlier call on this instance is kept.
		for(LaunchTarget target : DbTools.getLaunchTargets(m_Module.m_App.getBaseProxy(), 0))
		{
			if(L_TARGET_NAME.equals(target.getName()))
			{
				m_LaunchTarget = target;
				break;
			}
		}
		// Do we have a target?
		if(m_LaunchTarget != null)
		{
			// Prepare license parameter
			String newStartLic = null;
			String newLicCodes = null;
			Calendar calendar = Calendar.getInstance();
			String days = "" + calendar.get(Calendar.DAY_OF_MONTH);
			String months = "" + (calendar.get(Calendar.MONTH) + 1);
			String years = "" + calendar.get(Calendar.YEAR);
			String pLicense = "";

			// Set the available licenses
			if(m_designLicensed)
			{

				if(m_scanLicensed){
					pLicense = "ROMESCDE";
				}else{
					pLicense = "ROMEDSGN";
				}
			}else{
				if(m_scanLicensed){
					pLicense = "ROMESCAN";
				}else{
					// Settings run is also given a license
					if(m_runningMode==5) pLicense = "ROMESCDE";
				}
			}
			// With no code the launch is refused; runProcess then sees a null builder and only
			// ends the launcher.
			if(pLicense.isEmpty() || pLicense.length() < 2){
				RxLogWriter.writeLogMsg("CAD/CAM module was not licensed (or all licenses in use)");
				ableTolaunch = false;
				return null;
			}

			// License string: ddMMyyyy + license code
			days = (days.length() < 2) ? ("0" + days) : days; 
			months = (months.length() < 2) ? ("0" + months) : months;
			days += months;
			days += years;

			days += pLicense;


			String licenseValue = "";
			String planLicString = "REPLACE_ME_KEY16";
			// The date-plus-code text is AES-encrypted through TxtEncrypter; if that throws,
			// licenseValue stays empty and the launch still proceeds with an empty -license
			// argument.
			try {
				licenseValue = TxtEncrypter.encryptUsingAES(planLicString.getBytes("UTF-8"),
						days.getBytes("UTF-8"));	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace(System.out); 
			}catch(Exception ex){
				ex.printStackTrace(System.out); 
			}
			
			// Prepare main launcher command
			String command = m_LaunchTarget.getCommandLine();
			String path = m_LaunchTarget.getPath();

			// Surrounding quotes from the configured path are stripped so File resolves it;
			// "\"/opt/app/run\"" becomes /opt/app/run, and its parent becomes the working
			// directory.
			if (path.startsWith("\"")) {
				path = path.substring(1, path.length());
			}
			if (path.endsWith("\"")) {
				path = path.substring(0, path.length() - 1);
			}
			File plancadFilePath = new File(path);
			File wDir = plancadFilePath.getParentFile();
			String exec = plancadFilePath.getAbsolutePath();			
			prms.add(exec);

			RxLogWriter.writeLogMsg("Launching!!: " + command);

			// Each match is either a whole double-quoted run, quotes included, or a run without
			// whitespace. Example: `-a "-b=x y" %O` yields `-a`, `"-b=x y"` and `%O`.
			Scanner lineParamScanner = new Scanner(command);  //  Scanning paramenters from the Launde repository command line
			Pattern regex = Pattern.compile("\"([^\"]*)\"|(\\S+)");  // Special pattern to scan strings
			String param; // Command line token
			int imgId = 0;
			String patientsPath = FileTools.getTempDir() + "CadCamTemp" + FileTools.getFileSeparator() + "patients";
			boolean isUsingRectSettings = true;
			while ((param = lineParamScanner.findInLine(regex)) != null) // Read the parameters
			{
				// Tests are case-insensitive substring checks, so an intercepted keyword anywhere
				// in a token keeps that token off the forwarded list. For -pdpath the text between
				// the first and second '=' replaces the default temp path; a quoted token leaves a
				// trailing quote that is stripped further down.
				if (param.toLowerCase().contains("-pdpath"))
				{
					String paths[] = param.split("=");
					if (paths != null && paths.length > 1)
						patientsPath = paths[1];
				} 
				else if (param.toLowerCase().contains("-patientname")) {

					// The token is dropped because the name argument is always generated from the
					// patient record below.
					System.out.println("Setting \"-patientname\" in command line params NOT supported");
				}
				else if (param.toLowerCase().contains("-rect=full")) {
					System.out.println("Setting \"-rect=full\" detected -> disabling -rect settings from process commands");
					isUsingRectSettings = false;

				}
				else if (param.toLowerCase().contains("-originals=true")) {
					System.out.println("-originals: Importing original prep and opposing in case of '3D Model Import' case");
					m_importOrigPrepAndOpposing = true;
				}
				else if (param.toLowerCase().contains("-removescans=true")) {
					System.out.println("-m_removeOtherScans: Remove scans");
					m_removeOtherScans = true;
				}
				else if (!param.toUpperCase().equals("%O")) {   // %O is not passed to PlanCAD
					prms.add(param);

				}
			}			            
			// Build the ASCII-only patient folder name
			m_basePatientName = "";
			if (m_cpatient.getLastName() != null) {
				m_basePatientName = m_cpatient.getLastName().toUpperCase().trim() + " ";
			}
			if (m_cpatient.getFirstName() != null) {
				m_basePatientName = m_basePatientName + m_cpatient.getFirstName().toUpperCase().trim();
			}
			if (m_basePatientName.trim().length() < 1) {
				m_basePatientName = "name_not_found";
			}
			m_basePatientName = m_basePatientName.replace("\u00e4", "a").replace("\u00f6", "o").replace("\u00e5", "a")
					.replace("\u00fc", "u").replace("\u00c4", "A").replace("\u00d6", "O").replace("\u00c5", "A")
					.replace("\u00dc", "U");
			m_basePatientName = m_basePatientName.replaceAll("[^\\x00-\\x7F]", "");
			m_basePatientName = new String(m_basePatientName.getBytes()).trim();
			m_basePatientName = validateAllowedChars(m_basePatientName);
			m_patientName = m_basePatientName;
			// Generated arguments use the form "-key='value'" wrapped in double quotes, like the
			// ones below.
			prms.add("\"-patientname='" + m_patientName + "'\"");
			// Prepare parameters 
			if (patientsPath == null || patientsPath.length() < 1){
				JOptionPane.showMessageDialog(m_Module, "Edit PRESET_PLANCAD settings in Local Settings - External Applications"
					, "Set -datapath Parameter In Scan Command",
				JOptionPane.ERROR_MESSAGE);
				return null;
			} else {
				if (patientsPath.startsWith("\"")) {
					patientsPath = patientsPath.substring(1, patientsPath.length());
				}
				if (patientsPath.endsWith("\"")) {
					patientsPath = patientsPath.substring(0, patientsPath.length() - 1);
				}
			}
			// The folder uses the person id of the application's current patient, not m_cpatient.
			// Example: patients path "/data/p" and id 42 give "/data/p/42", and no separator is
			// doubled when the path already ends with one.
			String patIdPath = Integer.toString(m_Module.m_App.getCurrentPatient().getPersonID());
			m_patientIdPath = patientsPath + 
					(patientsPath.endsWith(FileTools.getFileSeparator()) ? "" : FileTools.getFileSeparator()) + patIdPath;
			File patientIdDir = new File(m_patientIdPath);
			if(!patientIdDir.exists()) {
				patientIdDir.mkdirs();
			}
			prms.add("\"-datapath='" + m_patientIdPath + "'\"");
			prms.add("\"-license='" + licenseValue + "'\"");

			// Running modes 1, 4 and 5 map to new, open and settings; any other value is treated
			// as new.
			String mode = "";
			switch (m_runningMode) {
			case 1:
				mode = "new";
				break;
			case 4:
				mode = "open";
				break;
			case 5:
				mode = "settings";
				break;
			default:
				mode = "new"; 

			}

			if(m_export3MImpression){
				mode="import_3m";
			}

			// This check comes after the import flag, so existing crown and coping files win over
			// import mode; otherwise the four paths are not passed at all.
			if(crownStlPath!=null && !crownStlPath.isEmpty() && crownPtsPath!=null && !crownPtsPath.isEmpty() 
					&& copingStlPath!=null && !copingStlPath.isEmpty() && copingPtsPath!=null && !copingPtsPath.isEmpty()){
				if(new File(crownStlPath).isFile() && new File(crownPtsPath).isFile() && new File(copingStlPath).isFile() && new File(copingPtsPath).isFile()){
					mode="mill_coping";
					prms.add("\"-crownSTL='" + crownStlPath + "'\"");	
					prms.add("\"-crownMarginPTS='" + crownPtsPath + "'\"");	
					prms.add("\"-copingSTL='" + copingStlPath + "'\"");	
					prms.add("\"-copingMarginPTS='" + copingPtsPath + "'\"");	
				}
			}
			prms.add("\"-startupmode='" + mode + "'\"");
			prms.add("\"-mode='planmeca'\"");
			

			// The scan id is known before launch in open mode, or when an earlier run on this
			// instance already set it.
			if(m_ScanId != null && !m_ScanId.isEmpty()){
				prms.add("\"-casetimestamp='" + m_ScanId + "'\"");

			}

			// Prep and opposing STL files
			if(stl1!=null && stl1.isEmpty()==false && stl2!=null && stl2.isEmpty()==false){
				if(new File(stl2).isFile() && new File(stl1).isFile()){
				prms.add("\"-prepSTL='" + stl1 + "'\"");	
				prms.add("\"-opposingSTL='" + stl2 + "'\"");	
				}
			}
			// Window rect: x 0, y below a 57-pixel bar, and screen size minus the bar, raised to
			// at least 1920x1000. Example: a 1366x768 screen gives height 711 and
			// "-rect='0,57,1920,1000'". A -rect=full token skips this block.
			int taskBarHeight = 57;
			m_Module.m_App.getMainFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
			if(isUsingRectSettings) {
				Dimension frameSize = UITools.getScreenSize(m_Module.m_App.getMainFrame());
				int x = 0;  // Location of launched window (top left corner)
				int y = 0 + taskBarHeight; // move below taskbar height
				int width = (int) frameSize.getWidth();  // Width of the launched window, use same as with Romexis
				int height = (int) frameSize.getHeight() - taskBarHeight;   // Height of the launched window  use same as with Romexis
				if (height < 1000) height = 1000;
				if (width < 1920) width = 1920;
				String rectStr = "\"-rect='" + x + "," + y + "," + width + "," + height + "'\""; //-rect=full will ignore this
				RxLogWriter.writeLogMsg("Using rect setting: '" + rectStr + "'");
				prms.add(rectStr);
			} 
			// else must allow app to open itself with its own previous rect settigns (even if dual screen layout)

			String toothNumberSystem = (RxSettings.getGN(100, 0) == 1) ? "ada" : "fdi";
			prms.add("\"-toothnumbersystem='" + toothNumberSystem + "'\"");

			// The command port is passed only when the module reports a positive port.
			if(m_CadCamModule.getPlanScanCmdPort() > 0){
				prms.add("\"-cmdport='" + m_CadCamModule.getPlanScanCmdPort() + "'\"");
			}

			// PlanCAD Premium/3Shape export settings
			boolean isPlanCADPremiumExportOn = m_Module.m_App.getLocalSettings().getIntVal(421, 0) == 1 ? true : false;
			boolean is3ShapeExportOn = m_Module.m_App.getLocalSettings().getIntVal(422, 0) == 1 ? true : false;
			if(isPlanCADPremiumExportOn && is3ShapeExportOn){
				prms.add("\"-export='<plancad_premium|3shape>'\"");
			}else if(isPlanCADPremiumExportOn){
				prms.add("\"-export='<plancad_premium>'\"");
			} else if(is3ShapeExportOn){
				prms.add("\"-export='<3shape>'\"");
			}


			RxLogWriter.writeLogMsg("new process builder:" + wDir);
			// ableTolaunch is set to true only here, so a builder returned by this method is
			// always launchable.
			pBuilder = new ProcessBuilder(prms);   // Prepare the launcher
			ableTolaunch = true;
			File session = new File("log");

			// Merging stderr into stdout lets the single reader thread in runProcess drain both
			// streams.
			pBuilder.redirectErrorStream(true);

			pBuilder.directory(wDir);  // Set the working directory (important case if GUI elements resources are loaded from app's local folder)

			// The scan of the patients folder runs synchronously, so rescue dialogs appear before
			// the child starts, while deletion of old folders runs on a background thread.
			CleanAndRescue cleanAndRescue = new CleanAndRescue(patientsPath, m_ScanId, patIdPath);

			cleanAndRescue.fillCleanAndRescueLists();

			ArrayList<UnsavedCaseObj> rescuableTempCases = cleanAndRescue.getRescuableCases();

			// Rescue the possible existing unsaved case folders
			rescueUnsavedCaseFolders(rescuableTempCases);

			// Delete old already uploaded case folders
			ArrayList<File> deletableTempCases = cleanAndRescue.getDeletableCases();

			removeUnusedCasefoldersFromLocal(deletableTempCases);
		}
		else
		{
			// No target: the launcher is ended here and null is returned, and runProcess then ends
			// it again on the null builder.
			ableTolaunch = false;
			m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
			JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED,
					ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			return pBuilder;
		}
		return pBuilder;


	}

	// instance fields for holding process state
	private HashMap<File, LinkedList<File>> m_initialFolderData;
	/**
	 * Shared by importOrigPrepAndOpposing and the STL-directory thread in importCaseFileInThread,
	 * which both append to it; the collected images are then registered with addToCaseList.
	 */
	LinkedList<CImage> m_importedSTLs = new LinkedList<CImage>(); // Holds the stl images that are to be associated to final CAD/CAM case 

	/**
	 * Every subfolder of patientDataPath is recorded, with an empty list when it has no
	 * restorations folder; a missing patientDataPath leaves the map empty. The patientName
	 * argument is not used.
	 */
	private void listInitialFolderContents(String patientDataPath, String patientName) {

		this.m_initialFolderData = new HashMap<File, LinkedList<File>>();

		File patientDataDir = new File(patientDataPath);
		if (patientDataDir != null && patientDataDir.isDirectory()) {
			for (File f : patientDataDir.listFiles()) {
				if (f.isDirectory()) {
					File restorationsDir = new File(f.getAbsolutePath() + FileTools.getFileSeparator() + "restorations"
							+ FileTools.getFileSeparator());
					LinkedList<File> content = new LinkedList<File>();
					if (restorationsDir != null && restorationsDir.isDirectory()) {
						for (File f1 : restorationsDir.listFiles()) {
							if (f1.isDirectory()) {
								content.add(f1);
							}

						}
					}
					this.m_initialFolderData.put(f, content);
				}
			}
		}
	}

	/**
	 * For each rescuable folder the user is told or asked whether to import it, depending on
	 * whether its patient matches the current one. Accepted folders are imported with zipping
	 * applied, added to the module's case list, and recorded in caseinfo.txt.
	 */
	private void rescueUnsavedCaseFolders(ArrayList<UnsavedCaseObj> rescuables) {
		if (rescuables != null && rescuables.size() > 0) {
			RxLogWriter.writeLogMsg("Possibly unsaved case folders found: " + rescuables.size());
			// Each rescued case is zipped to <scan id>.zip in this folder, which is deleted after
			// the import.
			String importDirPath = FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp"
					+ FileTools.getFileSeparator() + "importing";
			File importDirFile = new File(importDirPath);
			if (!importDirFile.isDirectory()) {
				importDirFile.mkdirs();
			}

			CPatient currentPatient = m_Module.m_App.getCurrentPatient();
			String currentPersonId = Integer.toString(currentPatient.getPersonID());
			int currentMode = 1;

			for (UnsavedCaseObj obj : rescuables) {
				CImage parent = null;
				boolean askForImport = true;
				LinkedList<CImage> stlList = new LinkedList<CImage>();
				// The folder layout gives the names: the scan folder's parent is restorations,
				// whose parent is the patient-name folder, whose parent is the person-id folder.
				File scanFile = obj.getScanIdPath();
				File parentScanImgDir = scanFile.getParentFile();
				File patientDir = null;
				File patientNamePath = null;
				if (parentScanImgDir != null) {
					patientDir = parentScanImgDir.getParentFile();
				}
				if (patientDir != null) {
					patientNamePath = patientDir.getParentFile();
				}

				String scanIdPath = scanFile.getAbsolutePath();
				String personIdStr = (patientNamePath != null) ? patientNamePath.getName() : "";

				String patIdPathStr = (patientNamePath != null) ? patientNamePath.getAbsolutePath() : null;
				String patientNameStr = (patientDir != null) ? patientDir.getName() : null;
				String scanIdStr = (scanFile != null && scanFile.isDirectory()) ? scanFile.getName() : "";
				String tempCaseZipPath = importDirPath + FileTools.getFileSeparator() + scanFile.getName() + ".zip";

				// Get the server time for updating value in caseinfo.txt
				long serverTimestamp = getServerTime();
				String queryMsg = "";
				// A new case can only be imported when its person-id folder name matches the
				// current patient's id; otherwise the user is told and the case is skipped.
				if (obj.isNewCase) {
					if (personIdStr.equalsIgnoreCase(currentPersonId)) {
						queryMsg = "<html>" + "A new unsaved CAD/CAM case folder was found: "
								+ scanFile.getAbsolutePath() + "<br />"
								+ ((patientDir != null) ? ("Patient name: " + patientDir.getName() + ". ") : "")
								+ ((patientNamePath != null) ? ("Patient id: " + patientNamePath.getName() + ". ") : "")
								+ "<br /><br />" + "Select Yes to import the case to current patient.<br />"
								+ "To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case."
								+ "</html>";
						askForImport = askForImport(queryMsg);
					} else {
						queryMsg = "<html>" + "An unsaved CAD/CAM case folder was found: "
								+ scanFile.getAbsolutePath() + "<br />"
								+ ((patientDir != null) ? ("Patient name: " + patientDir.getName() + ". ") : "")
								+ ((patientNamePath != null) ? ("Patient id: " + patientNamePath.getName() + ". ") : "")
								+ "<br /><br />"
								+ "The patient of the case seems to be different than the current patient and the case cannot be imported at the moment.<br />"
								+ "If you want to save the case in Romexis you must either open PlanCAD on specified patient or import the case folder manually via File > Import > Import CAD/CAM Case."
								+ "</html>";
						JOptionPane.showMessageDialog(m_Module, queryMsg, "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
						continue;
					}
				}
				// Previously saved case
				else {
					// A previously saved case: the parent image is loaded by the id read from
					// caseinfo, and the patient is looked up by the stored person id and names.
					currentMode = 4;
					ImageInfo iinfo = new ImageInfo();
					iinfo.setImageID(obj.getOrigImageId());

					try {
						parent = m_ImagingProxy.getCImage(iinfo, false, false);
					} catch (RemoteException ex) {
						ex.printStackTrace(System.out);
					} catch (Exception ex){
						ex.printStackTrace(System.out);
					}
					Person person = new Person();
					ArrayList<CPatient> found = new ArrayList<CPatient>();
					try {
						person.setFirstName(obj.getPatientFirstName());
						person.setLastName(obj.getPatientLastName());
						// A non-numeric stored id is logged and leaves found empty, so the
						// external-id and other-id lookups below still run.
						person.setPersonID(Integer.parseInt(obj.getPatientPersonId()));
						found = m_Module.m_App.getResourceProxy().selectCPatient(person, false, null);
					} catch (RemoteException ex) {
						ex.printStackTrace(System.out);
					} catch (Exception exp) {
						RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Failed to parse patient id from scan folder path data '" + obj.getPatientPersonId() + "': " + exp.getMessage());
					}

					// Patient not found? Set external id and check that way.
					try {
						if (found.isEmpty()) {
							person.setPersonID(0);
							person.setExternalID(obj.getPatientPersonId());
							found = m_Module.m_App.getResourceProxy().selectCPatient(person, false, null);
							if(!found.isEmpty()) RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Patient search results found with ext id '" + obj.getPatientPersonId() + "'");
						}
						if (found.isEmpty()) {
							person.setExternalID("");
							person.setOtherID(obj.getPatientPersonId());
							found = m_Module.m_App.getResourceProxy().selectCPatient(person, false, null);
							if(!found.isEmpty()) RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Patient search results found with other id '" + obj.getPatientPersonId() + "'");
						}
					} catch(RemoteException ex) {
						ex.printStackTrace(System.out); 
					} catch (Exception ex) {
						ex.printStackTrace(System.out); 
					}

					CPatient parentPat = null;

					// Only one ? Check is same person
					if (found.size() == 1) {
						if (!isSamePatient(currentPatient, found.get(0))) {
							queryMsg = "<html>" + "A modified but unsaved CAD/CAM case folder was found: "
									+ scanFile.getAbsolutePath() + "<br />"
									+ ((patientDir != null) ? ("Patient name: " + patientDir.getName() + ". ") : "")
									+ ((patientNamePath != null) ? ("Patient id: " + patientNamePath.getName() + ". ") : "")
									+ "<br /><br />"
									+ "The patient of the case seems to be different than the current patient and the case cannot be imported at the moment.<br />"
									+ "If you want to save the case in Romexis you must either open PlanCAD on specified patient or import the case folder manually via File > Import > Import CAD/CAM Case."
									+ "</html>";
							JOptionPane.showMessageDialog(m_Module, queryMsg, "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
							continue;
						}
						queryMsg = "<html>" + "A modified but unsaved CAD/CAM case folder was found: "
								+ scanFile.getAbsolutePath() + "<br />"
								+ ((patientDir != null) ? ("Patient name: " + patientDir.getName() + ". ") : "")
								+ ((patientNamePath != null) ? ("Patient id: " + patientNamePath.getName() + ". ") : "")
								+ "<br /><br />" + "Select Yes to save the case of current patient.<br />"
								+ "To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case."
								+ "</html>";
						askForImport = askForImport(queryMsg);
					} else {
						// Check patient amongst list of found (Might be multiple
						// links present in restorations)
						boolean samePatientFound = false;
						for (CPatient entry : found) {
							if (isSamePatient(currentPatient, entry)) {
								samePatientFound = true;
								break;
							}
						}
						if (samePatientFound) {
							queryMsg = "<html>" + "An unsaved CAD/CAM case folder was found: "
									+ scanFile.getAbsolutePath() + "<br />"
									+ ((patientDir != null) ? ("Patient name: " + patientDir.getName() + ". ") : "")
									+ ((patientNamePath != null) ? ("Patient id: " + patientNamePath.getName() + ". ") : "")
									+ "<br /><br />" + "Multible patients were found with these criteria.<br />"
									+ "Select Ok to save the case of current patient.<br />"
									+ "To save the case to another patient select No and re-open the case with the other patient.<br />"
									+ "You can import the case folder manually via File > Import > Import CAD/CAM Case."
									+ "</html>";
							askForImport = askForImport(queryMsg);
						}
						// No same patients found among multible possible
						else {
							queryMsg = "<html>" + "An unsaved CAD/CAM case folder was found: "
									+ scanFile.getAbsolutePath() + "<br />"
									+ ((patientDir != null) ? ("Patient name: " + patientDir.getName() + ". ") : "")
									+ ((patientNamePath != null) ? ("Patient id: " + patientNamePath.getName() + ". ") : "")
									+ "<br /><br />"
									+ "The patient of the case seems to be different than the current patient and the case cannot be imported at the moment.<br />"
									+ "If you want to save the case in Romexis you must either open PlanCAD on specified patient or import the case folder manually via File > Import > Import CAD/CAM Case."
									+ "</html>";
							JOptionPane.showMessageDialog(m_Module, queryMsg, "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
							continue;
						}
					}

				}

				if (askForImport) {
					// Import the folder to database (new or previously saved case)
					if (obj.isNewCase) {
						parent = importCadcamContents(m_Module, m_Module.m_ImagingProxy, parent, currentPatient,
								stlList, scanIdPath, null, patIdPathStr, patientNameStr, scanIdStr, tempCaseZipPath,
								currentMode, null, serverTimestamp, true, isStlTransactionEnabled);
					} else {
						HashMap<String, ExistingStlFile> origStlsOfCase = getOrigStlsOfCase(parent, scanIdPath);
						parent = importCadcamContents(m_Module, m_Module.m_ImagingProxy, parent, currentPatient,
								stlList, scanIdPath, null, patIdPathStr, patientNameStr, scanFile.getName(),
								tempCaseZipPath, currentMode, origStlsOfCase, serverTimestamp, true, isStlTransactionEnabled);
					}

				} else {
					RxLogWriter.writeLogMsg("User skipped import of unsaved cad/cam case");
					parent = null;
					stlList = null;
				}


				// After a successful import the case is registered with the module and
				// caseinfo.txt is updated; for new cases, duplicate patient folders are merged.
				// The success message is shown whenever the user answered Yes.
				if (askForImport) {
					if (parent != null) {
						m_CadCamModule.addToCaseList(parent, stlList);
						updateCaseInfoFile(scanIdPath, scanFile.getName(), parent.getImageID(), serverTimestamp, 0,
								currentPatient);
						if(currentMode == 1) removeExtraPatientDirs(patIdPathStr, patientNameStr, m_basePatientName, currentMode, scanIdStr, true);
					}
					File tempZip = (tempCaseZipPath != null) ? new File(tempCaseZipPath) : null;
					if (tempZip != null && tempZip.isFile()) {
						if (!tempZip.delete()) {
							RxLogWriter
									.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + tempZip.getAbsolutePath());
						}
					}
					JOptionPane.showMessageDialog(m_Module, "CAD/CAM case folder was imported", "CAD/CAM",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Builds the original-STL map for a rescued case. It loads every image of type 8, subtype 0
	 * and keeps those whose attribute 625 equals the parent image id, keyed by the lower-case file
	 * name from attribute 1000 with the MD5 set to "update". This runs only when the local stl
	 * folder exists, and any exception (including a null parent) is logged and the map built so
	 * far is returned.
	 */
	private HashMap<String, ExistingStlFile> getOrigStlsOfCase(CImage parent, String scanIdPath) {
		HashMap<String, ExistingStlFile> result = new HashMap<String, ExistingStlFile>();
		try {
			File stlDir = new File(scanIdPath + FileTools.getFileSeparator() + "stl");
			if (stlDir.isDirectory()) {
				LinkedList<File> stlFiles = FileTools.findFilesFromFolder(stlDir, "stl");
				// now find orig stls from db
				ImageInfo imageI = new ImageInfo();
				imageI.setImageType(8);
				imageI.setImageSubType(0);
				LinkedList<ImageInfo> stlImgInfos = m_Module.m_App.getImagingProxy().getImageInfos(imageI);
				CImage cimage = null;
				for (ImageInfo imgInf : stlImgInfos) {
					cimage = m_Module.m_App.getImagingProxy().getCImage(imgInf, false, false);
					if (cimage != null) {
						ImageAttrib parattr = cimage.getAttrib(625);
						if (parattr != null && parattr.getIntValue() == parent.getImageID()) {
							String cmageInfoStr = cimage.getStringAttrib(1000);
							if (cmageInfoStr != null
									&& (cmageInfoStr.contains("/") || cmageInfoStr.contains("\\"))) {
								try {
									File stlFile = new File(cmageInfoStr);
									cmageInfoStr = (stlFile.getName() != null) ? stlFile.getName() : cmageInfoStr;
								} catch (Exception ex) {
									RxLogWriter
											.writeLogMsg("FAILED to parse original stl name for '" + cmageInfoStr + "' : "
													+ ex.getMessage());
								}
							}

							if (cmageInfoStr != null && !cmageInfoStr.isEmpty()) {
								String key = cmageInfoStr.toLowerCase();
								ExistingStlFile stlF = new ExistingStlFile(cimage, cmageInfoStr);
								stlF.setOrigStlMd5("update");
								result.put(key, stlF);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to determine original STLs of case: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Only an explicit Yes returns true; No or closing the dialog returns false.
	 */
	private boolean askForImport(String message) {
		int result = JOptionPane.showConfirmDialog(m_Module, message, ResApp.T_CADCAM, JOptionPane.YES_NO_OPTION);

		if (result == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when person ids match and both first and last names are non-null and equal with
	 * case respected.
	 */
	private boolean isSamePatient(CPatient currentPatient, CPatient entry) {
		String idOfCurrentPat = Integer.toString(currentPatient.getPersonID());
		String idOfEntryPat = Integer.toString(entry.getPersonID());
		if (idOfCurrentPat != null && idOfEntryPat != null
				&& idOfCurrentPat.equalsIgnoreCase(idOfEntryPat) && currentPatient.getLastName() != null
				&& entry.getLastName() != null && currentPatient.getLastName().equals(entry.getLastName())
				&& currentPatient.getFirstName() != null && entry.getFirstName() != null
				&& currentPatient.getFirstName().equals(entry.getFirstName())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the listed punctuation, collapses whitespace runs to one space and trims. Example:
	 * "Ab, C. (D)" gives "Ab C D"; input made only of removed characters gives "noname".
	 */
	static public String validateAllowedChars(String str){
 		String newAllowedStr = str.replaceAll("[/\\*\\[\\]\\\\'\u00b4'\u0091<>|?\":(),.;]", ""); 
 		newAllowedStr = newAllowedStr.replaceAll("\\s+", " ").trim();  // cleanup whitespaces
		if(newAllowedStr.isEmpty()) newAllowedStr = "noname";
		return newAllowedStr;
	}

	/**
	 * Hides buttons at any depth of the option pane so the wait dialog cannot be dismissed; every
	 * non-button child is cast to JComponent.
	 */
	private void removeDialogButtons(JComponent comp) {

		for (Component c : comp.getComponents()) {

			if (c instanceof JButton) {
				c.setVisible(false);
			} else if (((JComponent) c).getComponentCount() > 0) {
				removeDialogButtons((JComponent) c);
			}
		}

	}

	/**
	 * True while importContents polls the module for another launcher importing the same scan.
	 */
	public boolean isWaitingMovePhase(){
		return progressPhase == CASE_WAITING_MOVE;
	}

	/**
	 * Starts the child on worker threads and returns at once. One thread shows a wait dialog, and
	 * another waits until that dialog is visible, starts the process, drains its output, waits for
	 * exit, then releases licences and imports. Every path ends with endLauncherProcess.
	 */
	private void runProcess(final ProcessBuilder pBuilder) {
		// Set before the launch checks, so a refused launch also reports the open phase until the
		// module ends this launcher.
		progressPhase = CASE_OPEN;
		try{
			if(pBuilder != null && ableTolaunch){
				// The snapshot must be taken before the child starts, so folders it creates can be
				// told apart afterwards.
				listInitialFolderContents(m_patientIdPath, m_patientName);
				// setVisible on a modal dialog blocks until the dialog is hidden, so the dialog
				// gets its own thread; the launch thread or importContents hides it later.
				new Thread() {
					public void run() {
						// Disable tooltips while waiting
						ToolTipManager.sharedInstance().setEnabled(false);
						JOptionPane jPane = new JOptionPane(ResImg3D.L_PLEASE_WAIT + "...", JOptionPane.INFORMATION_MESSAGE);
						wait = jPane.createDialog(m_Module, ResImg3D.MSG_CADCAM_IN_PROGRESS);
						wait.setDefaultCloseOperation(
								JDialog.DO_NOTHING_ON_CLOSE);
						removeDialogButtons(jPane);
						boolean isModal = true;
						// Non-modal dialog when SmileDesign CAD/CAM export is on
						if (RxProperties.getBoolProperty(
								RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON)) 
						{
							isModal = false;
						}
						wait.setModal(isModal);
						wait.setVisible(true);
						ToolTipManager.sharedInstance().setEnabled(true);
					}
				}.start();

				// Start the process
				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						try {
						// Polls every 200 ms until the wait dialog is visible, so the dialog is up
						// before the child starts.
						while(true)
						{
							if(wait != null && wait.isVisible())
								break;
							else
							{
								try {
									System.out.println("Waiting for dlg");
									Thread.sleep(200);
								} catch (InterruptedException e) {

									e.printStackTrace(System.out); 
								}
							}
						}
						boolean isRunning = false;
						boolean triedToLoad = true;


						Runtime rt = Runtime.getRuntime();
						long start = new Date().getTime();
						{
							try
							{
								process = pBuilder.start();
								isRunning = true;
								// Read the input strem
								new Thread()
								{
									public void run()
									{
										try
										{
											BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
											String s = null;

											while((s = br.readLine()) != null) {
											}
											br.close();
										}
										catch(Exception ex)
										{
											ex.printStackTrace(System.out); 
										}
									}
								}.start();
							}
							catch(Exception ex) 
							{
								// If start fails, process stays null and waitFor below throws and
								// is caught, so rtn stays 0, isRunning stays false, and the
								// not-configured message is shown.
								ex.printStackTrace(System.out); 
								triedToLoad = false;
							}
						}

						System.out.println("WAITING:" + process);


						int rtn = 0;

						try
						{
							rtn = process.waitFor();
							long end = new Date().getTime();
							long passedTime = end - start;
							// Exit code 3 within 1500 ms counts as a failed start. Example: code 3
							// after 800 ms shows the check-installation message; code 3 after 5 s
							// still leads to import.
							if(rtn == 3 && passedTime < 1500) {   // Quick exit with code 3: treated as not run
								isRunning = false;
							}

						}
						catch (InterruptedException ex)
						{
							ex.printStackTrace(System.out); 
						} catch(Exception ex)
						{
							ex.printStackTrace(System.out); 
						}

						RxLogWriter.writeLogMsg("RETURN CODE:" + rtn);

						// Licences are released as soon as the child exits, before the import,
						// which can take long.
						m_CadCamModule.releaseLicenses();
						if(isRunning)
						{
							if(m_runningMode != 5){
								importContents(); // Might take a while...
							
							}
						}
						if(!isRunning)
						{
							if(!triedToLoad)
								JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED,
										ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
							else
								JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_CHECK_PLANCAD_INSTALLATION,
										ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
						}
						if(wait != null && wait.isVisible())
							wait.setVisible(false);

					} catch(Exception excRunProcess){
						excRunProcess.printStackTrace(System.out); 
						m_CadCamModule.releaseLicenses();

					}
					finally{
						// Runs after import or failure, so the module drops this launcher only
						// when all work of this thread is over.
						m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
					}
					}

				}).start();

				// End process
			}
			else{
				RxLogWriter.writeLogMsg("Not able to launch CAD/CAM process this time...");
				m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
			}

		} catch(Exception e){
			e.printStackTrace(System.out); 
			// end process + release image when exception is thrown.
			m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
			m_CadCamModule.releaseLicenses();
		}
	}

	/**
	 * Runs after the child exits. It finds the case folder, decides whether it holds new or edited
	 * content, and then either saves it (database import, copy to staging, parallel STL import and
	 * zip upload) or cleans up and reports that nothing was saved.
	 */
	private void importContents(){
		// The saving dialog thread is not started here; it is handed to importCadcamContents.
		Thread importDialogThread = new Thread()
		{
			public void run()
			{
				ToolTipManager.sharedInstance().setEnabled(false);
				JOptionPane jPane = new JOptionPane(ResImg3D.MSG_SAVING_CONTENTS + "...", JOptionPane.INFORMATION_MESSAGE);
				waitImport = jPane.createDialog(m_Module, ResApp.T_CADCAM);
				if(wait != null)
					wait.setVisible(false);
				removeDialogButtons(jPane);
				waitImport.setDefaultCloseOperation(
						JDialog.DO_NOTHING_ON_CLOSE);
				waitImport.setModal(true);

				waitImport.setVisible(true);
				ToolTipManager.sharedInstance().setEnabled(true);
			}
		};

		File folder = null;
		String idPathStr = null;
		// Without a resolvable patient folder and scan id, folder stays null and the nothing-saved
		// path below runs; open mode also shows an error.
		if(getCurrentPatientPathAndScanId()){
			idPathStr = m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "restorations"+ FileTools.getFileSeparator() + m_ScanId;
			RxLogWriter.writeLogMsg("Process finished, looking files from " + idPathStr);
			folder = new File(idPathStr);
		}else{
			RxLogWriter.writeLogMsg("Import not possible, pat_name:" + m_patientName + " id:" + m_ScanId);
			if(m_runningMode==4) JOptionPane.showMessageDialog(m_Module, "Patient data folder OR scan timestamp folder was missing, nothing to import.", ResImg.L_LAUNCH_APP, JOptionPane.ERROR_MESSAGE);
		}

		boolean contentFound = false;
		if(folder!=null && folder.exists() && folder.isDirectory()){
			// Fewer than three entries means no content: the folder is deleted when it has a
			// pinfopath subfolder or fewer than two entries. Example: entries pinfopath and one
			// file are deleted; two plain files are kept but still count as no content.
			int filesInFolder = folder.listFiles().length;
			if(filesInFolder<3){
				String dummyFolderPathStr = idPathStr + FileTools.getFileSeparator() + "pinfopath";
				File dummyFolder = new File(dummyFolderPathStr);
				if(dummyFolder.isDirectory()  || folder.listFiles().length<2){
					RxLogWriter.writeLogMsg("Case path '" + folder + "' did not contain importable files. Deleting folder from temp.");
					if(!FileTools.deleteAllFiles(folder)){
						RxLogWriter.writeLogMsg("FAILED to delete case folder contents at " + folder.getAbsolutePath());
					}
					if(folder.exists() && !folder.delete()){
						RxLogWriter.writeLogMsg("FAILED to delete case folder at " + folder.getAbsolutePath());
					}
				}
			}
			else{
				// check if edited during cadcam session (last modified newer than case opening)
				if(m_runningMode == 4){
					try {
						LinkedList<File> checkables = FileTools.findFilesFromFolder(folder, true);
						if(checkables != null && checkables.size() > 0){
							for (File checkable : checkables) {
								// Skip pinfopath files
								if(!checkable.isFile() || checkable.getAbsolutePath().toLowerCase().contains("pinfopath")) continue;
								// Check last-modified vs date opened
								if(checkable.lastModified() > m_timeOfCaseOpening){
									contentFound = true;
									System.out.println("File changed during cad/cam session: " + checkable.getAbsolutePath());
									break;
								}
							}
						}
					} catch (Exception excModCheck) {
						contentFound = true;
						RxLogWriter.writeLogMsg("FAILED to get count of Case content files in id path");
					}
				} else {
					contentFound = true;
				}

			}
		}

		RxLogWriter.writeLogMsg("Case content in id path found for saving: " + contentFound);

		// Staging folder <temp>/CadCamTemp/stemp/<current millis>/<scan id>/, unique per run
		// through the timestamp and deleted at the end of this method.
		String sTempPath = FileTools.getTempDir() + "CadCamTemp"  + FileTools.getFileSeparator() + "stemp" + FileTools.getFileSeparator();
		String timeNow = "" +  new Date().getTime();
		sTempPath += timeNow + FileTools.getFileSeparator();
		File sTempScanPath = new File(sTempPath + m_ScanId + FileTools.getFileSeparator());

		if(contentFound){
			RxLogWriter.writeLogMsg("New or updated cad/cam content found, updating case files to db.");
			progressPhase = CASE_SAVING;
			String tempPath =  FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp";
			File tempFile = new File(tempPath);
			if(!tempFile.isDirectory())
				tempFile.mkdirs();

			String tempCaseZipPath = tempPath + FileTools.getFileSeparator() + m_ScanId + ".zip";

			m_Module.m_STLImports = new LinkedList<>();
			// Get the server time for updating value in caseinfo.txt
			long serverTimestamp = getServerTime();

			// Kept false so that zipping and upload are done here by importCaseFileInThread; the
			// rescue path passes true.
			boolean applyZip = false;

			m_caseCimage = importCadcamContents(m_Module, m_Module.m_ImagingProxy, m_caseCimage, m_cpatient,
					m_importedSTLs, idPathStr, importDialogThread, m_patientIdPath, m_patientName, m_ScanId,
					tempCaseZipPath, m_runningMode, m_origStlFiles, serverTimestamp, applyZip, isStlTransactionEnabled);
			try
			{
				
				((IImagingServices) m_Module.m_App.getServiceProvider(IImagingServices.class)).refreshImageList(true);
			} catch(Exception exp)
			{
				RxLogWriter.writeLogMsg("Exception on refreshing (2d) image list after attachment import: " + exp.getMessage());
			}
			if(waitImport != null){
				waitImport.setVisible(false);
			}

			// Waits up to 60 checks for another launcher on the same scan to leave its import
			// phase, sleeping one second before every check after a positive one, so at most about
			// 59 s.
			progressPhase = CASE_WAITING_MOVE;
			int launcherLoops = 0;
			boolean processInImport = false;
			do
			{
				System.out.println("Checking other importers: " + launcherLoops);
				if(processInImport)
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace(System.out); 
					}
				processInImport = m_CadCamModule.isAnotherLauncherForSameCaseInImportPhase(m_ScanId);
				launcherLoops++;
			} while(processInImport && launcherLoops < 60);



			progressPhase = CASE_MOVING;
			long time_a = new Date().getTime();
			try {
				System.out.println("Start moving SCAN dir for saving...");
				// The case folder is copied to the staging folder, and the STL-directory import
				// and zipping below read from the copy.
				FileTools.copyDirectory(new File(idPathStr), sTempScanPath);

				System.gc();
			} catch (IOException e) {
				e.printStackTrace(System.out); 
			}

			long time_b = new Date().getTime();
			System.out.println("Moved case content in " + (time_b-time_a) + "ms");

			progressPhase = CASE_IMPORTING_STLS;
			Thread importStlThread = null;
			
			// Import original prep and opposing in a separate thread
			importStlThread = importOrigPrepAndOpposing(); 

			Thread beginImportThread = null;
			// A first session imports STLs and uploads the zip in parallel; a reopened case only
			// waits for prep/opposing and registers the case, with no upload.
			if(m_caseCimage!=null && !applyZip){
				// New PlanCAD session: always import full content to caseimage 
				if(!m_isReOpened){
					// Import prep&opposing and saving are done in parallel. 
					beginImportThread = importCaseFileInThread(m_caseCimage, idPathStr, tempCaseZipPath, serverTimestamp, sTempScanPath);
				}
				else{
					// Wait prep&opposing storing to be completed.
					if(importStlThread != null){
						try {
							importStlThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace(System.out);
						}
					}
					m_CadCamModule.addToCaseList(m_caseCimage, m_importedSTLs);
					m_Module.m_STLImports.clear();
					RxLogWriter.writeLogMsg("Case was reopened while content was being zipped -> aborting zip update to server.");
				}
			}

			// Joining the upload thread keeps the staging folder, deleted below, alive until the
			// upload has read it.
			if(!applyZip && beginImportThread != null){
				try {
					beginImportThread.join();
					System.out.println("Case content zip import DONE");
				} catch (InterruptedException e) {
					e.printStackTrace(System.out); 
				}
			}

			m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
		}else{
			RxLogWriter.writeLogMsg("CAD/CAM:no session files to import");
			m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
			// Update the case info if re-opened and nothing to save (for future temp clearing)
			if(m_runningMode==4 && m_caseCimage!=null){
				updateCaseInfoFile(idPathStr, m_ScanId, m_caseCimage.getImageID(), -1, 0, m_cpatient);
			}
			// Cleanup temp patient dirs from extra dirs
			removeExtraPatientDirs(m_patientIdPath, m_patientName, m_basePatientName, m_runningMode, m_ScanId, false);
			JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_NOTHING_SAVED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
		}
		FileTools.deleteAllFiles(new File(sTempPath));
		m_CadCamModule.deleteTempExportedSTLs();
	}

	/**
	 * Imports the original prep and opposing STLs under the case image and appends each returned
	 * image to m_importedSTLs. It runs only when the originals token was set, the mode is new,
	 * both paths are known, each file exists and STL transactions are enabled. The caller may join
	 * the returned thread.
	 */
	private Thread importOrigPrepAndOpposing(){
		Thread importOrigStlThread = new Thread(){
			public void run() {
				if(m_importOrigPrepAndOpposing && m_runningMode == 1){
					if(m_modelPrepSTL != null && m_modelOpposingSTL != null){
						File m_modelPrepSTLFile = new File(m_modelPrepSTL);
						File m_modelOpposingSTLFile = new File(m_modelOpposingSTL);
						if(m_modelPrepSTLFile.isFile() && isStlTransactionEnabled){
							CImage returnedImage = CadCamImporter.importStl(m_Module, m_Module.m_ImagingProxy, m_caseCimage, null, null, m_modelPrepSTLFile,
							"Prep", 6, m_ScanId, m_runningMode);
							if(returnedImage != null){
								m_importedSTLs.add(returnedImage);
							}
						}
						if(m_modelOpposingSTLFile.isFile() && isStlTransactionEnabled){
							CImage returnedImage = CadCamImporter.importStl(m_Module, m_Module.m_ImagingProxy, m_caseCimage, null, null, m_modelOpposingSTLFile,
							"Opposing", 4, m_ScanId, m_runningMode);
							if(returnedImage != null){
								m_importedSTLs.add(returnedImage);
							}
						}

					}
				}
			}
		};
		importOrigStlThread.start();
		return importOrigStlThread;
	}

	/**
	 * Runs the STL-directory import and the zipping of caseContentPath in parallel and registers
	 * the imported STLs. It then starts and returns a thread that uploads the zip as new content
	 * of the case image, updates caseinfo.txt, optionally re-checks the stl folder, and tidies the
	 * patient folders.
	 */
	private Thread importCaseFileInThread(final CImage cadcamParentImage, final String parentPath, final String zipFileStr,
			final long serverTimestamp, final File caseContentPath){

		// m_origStlFiles is refilled from the module's current STLs of the case, so the directory
		// import can recognise files that already exist.
		setOriginalStlImages(m_CadCamModule.getCurrentCaseSTLs(cadcamParentImage.getImageID())); // Fill references from db to local object
		Thread importPrepAndOpposing = new Thread() {
			public void run() {
				if(isStlTransactionEnabled)
				{
					CadCamImporter.importSTLdir(m_Module, m_Module.m_ImagingProxy,
							m_caseCimage, m_importedSTLs,
							caseContentPath.getAbsolutePath(), m_ScanId,
							m_runningMode, m_origStlFiles);
				}
			}
		};
		importPrepAndOpposing.start();
		Thread zipDirToFileThread = new Thread() {
			public void run() {
				CadCamImporter.zipDirectoryInFile(caseContentPath.getAbsolutePath(), zipFileStr);
			}
		};
		zipDirToFileThread.start();

		// STLs are joined first so they can be registered while zipping may still run; the zip
		// thread is joined before the upload thread reads the file.
		try {
			importPrepAndOpposing.join();
			ArrayList<CImage> importAtts = new ArrayList<CImage>();
			for (CImage imagE : m_importedSTLs) {
				importAtts.add(imagE);
			}
			m_CadCamModule.addToCaseList(m_caseCimage, m_importedSTLs);
			m_Module.m_STLImports.clear();
		} catch (InterruptedException e) {
			e.printStackTrace(System.out); 
		}

		int amountSTLsFoundInCase = (m_importedSTLs != null) ? m_importedSTLs.size() : 0;
		progressPhase = CASE_IMPORTING_CASE_FILE;
		try {
			zipDirToFileThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace(System.out); 
		}

		// The upload works on a copy of the parent image, whose size is set from the zip bytes
		// before updateExistingImage.
		final CImage currImage = new CImage(cadcamParentImage);

		Thread importFileThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RxLogWriter.writeLogMsg("Case file import (thread)...");
				long importStartTime = new Date().getTime();
				byte[] caseZipBytes = null;
				try
				{
					caseZipBytes = FileTools.readAsBytes(zipFileStr);
					RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + caseZipBytes.length);
				} catch(Exception ex)
				{
					RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + ex.getMessage());
					ex.printStackTrace(System.out); 
				}
				try
				{
					currImage.getImageInfo().setImageSize((caseZipBytes != null ? caseZipBytes.length : 0));
					CImage updatedCImage = m_Module.m_ImagingProxy.updateExistingImage(currImage, caseZipBytes, null);
					if(updatedCImage != null)
					{
						m_Module.m_ImagingProxy.updateImage(updatedCImage);
						updateCaseInfoFile(parentPath, m_ScanId, currImage.getImageID(),  serverTimestamp, 0, m_cpatient);

						try {
							// Re-check the STL folder when no STLs were imported
							if(RxSettings.getGN(1500, 0) < 1 && amountSTLsFoundInCase < 1 && !m_isReOpened
								&& isStlTransactionEnabled){
								long millisNow = new Date().getTime();
								long diffMillis = millisNow - importStartTime;

								// Wait at least the extra sleep time for new cases
								long extraSleepTime = 4000;
								// CASE_OPEN has value 1, the same as the new running mode, so new
								// cases wait until 4000 ms have passed since the upload began.
								// Example: upload took 1500 ms, so the thread sleeps 2500 ms.
								if(m_runningMode == CASE_OPEN &&  diffMillis < extraSleepTime){
									long sleepTimeRemaining = extraSleepTime - diffMillis;
									System.out.println("Sleep for " + sleepTimeRemaining);
									Thread.sleep(sleepTimeRemaining);
								}

								// Double check that STLs were not missed
								List<File> findedStlFiles = new LinkedList<File>();

								// read and parse files from saved folder
								File srcDir = new File(caseContentPath.getAbsolutePath()
									+ FileTools.getFileSeparator() + "stl");

								if (srcDir.isDirectory()) {
									findedStlFiles = FileTools.findFilesFromFolder(srcDir, "stl");
								}

								if(findedStlFiles.size() > 0){
									RxLogWriter.writeLogMsg("Re-check STL dir...");
									// If the re-import finds STLs, the staging folder is zipped
									// again and uploaded again so the stored case matches; with
									// the originals token set, the re-import is skipped.
									if(!m_importOrigPrepAndOpposing){
										// Import STLs from the folder, re-zip if new ones were imported
										LinkedList<CImage> reImportedSTls = new LinkedList<CImage>();
										CadCamImporter.importSTLdir(m_Module, m_Module.m_ImagingProxy,
										currImage, reImportedSTls,
										caseContentPath.getAbsolutePath(), m_ScanId,
										m_runningMode, m_origStlFiles);
										if(reImportedSTls != null && reImportedSTls.size() > 0){
											RxLogWriter.writeLogMsg("New STLs have appeared in STL folder during delay time. Restart STL import...");					
											RxLogWriter.writeLogMsg("RE-pack the case zip...");
											CadCamImporter.zipDirectoryInFile(caseContentPath.getAbsolutePath(), zipFileStr);
											byte[] caseZipBytesNew = null;
											try
											{
												caseZipBytesNew = FileTools.readAsBytes(zipFileStr);
												RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + caseZipBytesNew.length);
											} catch(Exception ex)
											{
												RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + ex.getMessage());
												ex.printStackTrace(System.out); 
											}

											currImage.getImageInfo().setImageSize((caseZipBytesNew != null ? caseZipBytesNew.length : 0));

											RxLogWriter.writeLogMsg("RE-importing the case file zip to server");
											updatedCImage = m_Module.m_ImagingProxy.updateExistingImage(currImage, caseZipBytesNew, null);
											if(updatedCImage != null) {
												m_Module.m_ImagingProxy.updateImage(updatedCImage);
												updateCaseInfoFile(parentPath, m_ScanId, currImage.getImageID(),  serverTimestamp, 0, m_cpatient);
												RxLogWriter.writeLogMsg("RE-importing done.");
											}

											// Add the newly imported entries to the case
											m_CadCamModule.addToCaseList(currImage, reImportedSTls);
											m_Module.m_STLImports.clear();
										}
									}
									else{
										RxLogWriter.writeLogMsg("Restarting STL import cancelled due to IMPORT STL launch type...");
									}
								} else {
									RxLogWriter.writeLogMsg("No STLs found from: " + srcDir.getAbsolutePath());
								}
							}
						} catch(Exception exRecheck) {
							RxLogWriter.writeLogMsg("Error occurred during STL folder re-check... " + exRecheck.getMessage());
						}
						
						RxLogWriter.writeLogMsg("Case file import thread finished!");

						// Runs only after a successful upload, and moves the scan folder from a
						// renamed duplicate patient folder into the base-name folder.
						removeExtraPatientDirs(m_patientIdPath, m_patientName, m_basePatientName, m_runningMode, m_ScanId, true);
					}

					File caseZipFile = (zipFileStr != null) ? new File(zipFileStr) : null;
					if(caseZipFile != null && caseZipFile.isFile()){
						if(!caseZipFile.delete()){
							RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + caseZipFile.getAbsolutePath());
						}
					}

				} catch(Exception ex)
				{
					ex.printStackTrace(System.out); 
				}

			}
		});
		importFileThread.start();
		return importFileThread;

	}

	/**
	 * Returns the server clock in milliseconds, or 0 when the call fails.
	 */
	private long getServerTime(){
		// Get the server time for updating value in caseinfo.txt
		long serverTimestamp = 0;
		try {
			serverTimestamp = m_baseProxy.getServerTime().m_Millis;
		} catch (RemoteException e) {
			RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
		}

		return serverTimestamp;
	}

	/**
	 * Tidies duplicate patient-name folders created during a new-case session. Among siblings
	 * whose name contains, or is contained in, patientPreNamePath, the newest is chosen. If its
	 * name contains that text and ends with ")", its scan folder for scanID is optionally copied
	 * to the folder named patientName (when absent there) and then deleted, and the duplicate
	 * folder itself is deleted when that scan was its only entry or its restorations folder was
	 * empty.
	 */
	private static void removeExtraPatientDirs(String patientPath, String patientPreNamePath, String patientName, int importMODE, String scanID, boolean transferToParentFolder){ // 

		// Check that plancad-based copy of the patient name does not exists
		try{
			String sPath = patientPath + FileTools.getFileSeparator() + patientPreNamePath;
			File suspected = new File(sPath);
			String sPathPatientName = patientPath + FileTools.getFileSeparator() + patientName;
			// CASE_OPEN equals the new running mode value 1, so open and settings runs are left
			// untouched.
			if(importMODE == CASE_OPEN && suspected.isDirectory() && suspected.getParentFile().isDirectory()){
				// New case mode and patient dir exists
				File[] transferrablesParentParent = suspected.getParentFile().listFiles();
				if(transferrablesParentParent.length > 1){
					// Remove possible extra folders, hold the latest edited
					ArrayList<File> suspectedFolders = new ArrayList<File>();
					for (File sibling : transferrablesParentParent) {
						// Example: with base "AB CD", siblings "AB CD" and "AB CD (1)" both match;
						// if "AB CD (1)" is newer, its scan folder is merged into "AB CD".
						if(sibling.isDirectory() && (patientPreNamePath.contains(sibling.getName()) 
						|| sibling.getName().contains(patientPreNamePath ))){
							suspectedFolders.add(sibling);
						}
					}

					if(suspectedFolders.size() > 1){
						File newestSuspectedFolder = suspectedFolders.get(0);
						// Check newest
						for (File entry : suspectedFolders) {
							if(entry.lastModified() > newestSuspectedFolder.lastModified()) {
								newestSuspectedFolder = entry;
							}
						}
						// Newest folder looks like a renamed copy of the patient dir
						String newestName = newestSuspectedFolder.getName().trim();
						if(newestName.contains(patientPreNamePath) && newestName.endsWith(")")){

							String suspectedOrigScanDirStr = newestSuspectedFolder.getAbsolutePath() 
							                                        + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator();
							boolean deleteOld = false;
							File suspectedOrigScanDir = new File(suspectedOrigScanDirStr);
							if(suspectedOrigScanDir.isDirectory() ){
								File[] suspectedScanFiles = suspectedOrigScanDir.listFiles();
								if(suspectedScanFiles.length > 0){
									for (File suspectedScanFile : suspectedScanFiles) {
										if(suspectedScanFile.getName().equalsIgnoreCase(scanID)){
											// The duplicate folder is removed only when the
											// matched scan was its single entry, so other scans
											// inside it survive.
											if(suspectedScanFiles.length == 1){
												deleteOld = true;
											}
											if(transferToParentFolder){
												// Move CAD/CAM scan folder to the base patient name folder
												try {
													String targetScanDirStr = sPathPatientName + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + scanID;
													File targetScanDir = new File(targetScanDirStr);
													if(!targetScanDir.exists()){
														FileTools.copyDirectory(suspectedScanFile, targetScanDir);
														RxLogWriter.writeLogMsg("Scan dir '" + scanID + "' moved to: " + targetScanDir);
													} else{
														RxLogWriter.writeLogMsg("Scan dir '" + scanID + "' was NOT moved because the target existed: " + targetScanDir);
													}
												} catch(Exception ex){
													ex.printStackTrace(System.out); 
												}
											}
											emptyAndDeleteDir(suspectedScanFile);
										}
									}
								} else{
									deleteOld = true;
								}
							}

							// clean older restoration dir with equal scan id
							if(deleteOld){
								emptyAndDeleteDir(newestSuspectedFolder);
							}
						}
					}
				}
			}
		}catch(Exception ex){
			RxLogWriter.writeLogMsg("removeExtraPatientDirs exp: " + ex.getMessage());
		}


	}

	/**
	 * Deletes the contents and then the folder, printing failures; null or non-directory input is
	 * ignored.
	 */
	private static void emptyAndDeleteDir(File suspectedFolderToDelete){
		if(suspectedFolderToDelete != null && suspectedFolderToDelete.isDirectory()){
			if(!FileTools.deleteAllFiles(suspectedFolderToDelete))
				System.out.println("Failed to empty dir: " +  suspectedFolderToDelete.getAbsolutePath());
			if(!suspectedFolderToDelete.delete())
				System.out.println("Failed to delete dir: " +  suspectedFolderToDelete.getAbsolutePath());
		}
	}

	/**
	 * Resolves which patient-name and scan folders the finished session used, updating
	 * m_patientName and m_ScanId, and returns false when none can be found. Open mode only checks
	 * that the expected folders exist. New cases prefer a scan folder missing from the pre-launch
	 * snapshot, then a new patient folder whose name starts with the base name.
	 */
	private boolean getCurrentPatientPathAndScanId(){

		String newPatPathStr = m_patientIdPath + FileTools.getFileSeparator() + m_patientName;
		File newPatPathFile = new File(newPatPathStr);

		// Open mode returns before m_initialFolderData is touched, which matters because
		// onOpenRestoration calls this before runProcess takes the snapshot.
		if(m_runningMode==4){
			String patientNameRestorations = newPatPathStr + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + m_ScanId;
			File patientNameFile = new File(patientNameRestorations);
			if(newPatPathFile != null && newPatPathFile.isDirectory())
				if(patientNameFile != null && patientNameFile.isDirectory())
					return true;
				else
					return false;	
			else
				return false;	
		}

		if(newPatPathFile.isDirectory()){
			LinkedList<File> previousRestoratiosFiles = null;
			if(m_initialFolderData != null && !m_initialFolderData.isEmpty())
				previousRestoratiosFiles = m_initialFolderData.get(newPatPathFile);

			String patientNameRestorations = newPatPathStr + FileTools.getFileSeparator() + "restorations";
			File patientNameFile = new File(patientNameRestorations);

			if(patientNameFile.isDirectory()){
				boolean newest = true;
				// The first directory not present in the snapshot becomes the scan id; the listing
				// order decides if several are new.
				for (File folder : patientNameFile.listFiles()) {
					if(!folder.isDirectory())
						continue;
					newest = true;
					if(previousRestoratiosFiles != null){
						for (File entry : previousRestoratiosFiles) {
							if(folder.equals(entry))
								newest = false;
						}
					}
					if(newest){
						m_ScanId = folder.getName();
						System.out.println("New case dir found: " + m_patientName + " : " + m_ScanId);
						return true;
					}	
				}
			}
		}

		// IF NEW CASE: PlanCAD may reformat the same name patient names to other variations, for instance remove special chars
		// Multiple folders may appear to patient-id path
		File patientIdPathFile = new File(m_patientIdPath);
		if(patientIdPathFile.isDirectory()){
			File[] origPatFiles = patientIdPathFile.listFiles();
			if(origPatFiles.length != 1){
				System.out.println("Detected " + origPatFiles.length + " files/dirs in CAD/CAM case temp path: " + m_patientIdPath);
			}

			if(m_basePatientName != null){
				File matchablePatDir = null;
				for (File suspectedPatDir : origPatFiles) {
					if(suspectedPatDir.isDirectory() && 
						suspectedPatDir.getName().toLowerCase().startsWith(m_basePatientName.toLowerCase())){

						if(matchablePatDir == null){
							matchablePatDir = suspectedPatDir;
						} else if(suspectedPatDir.lastModified() > matchablePatDir.lastModified()){
							// Match against last modified
							matchablePatDir = suspectedPatDir;
						}
					}
				}
				if(matchablePatDir != null && matchablePatDir.isDirectory()){
					// IF NEW CASE Folder was already detected: m_initialFolderData contains previously detected patient folder
					// repeat not allowed
					if(this.m_initialFolderData.containsKey(matchablePatDir)){
						RxLogWriter.writeLogMsg("New patient CAD/CAM dir NOT found");
						return false;
					}

					// Update the name
					m_patientName = matchablePatDir.getName();
					System.out.println("Possible (new) patient CAD/CAM dir found: " + m_patientName);
				}
			}
		}

		// Last fallback: the first directory under the chosen patient folder's restorations
		// becomes the scan id.
		String patientNameRestorations = m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator();
		File patientNameRestorationsFile = new File(patientNameRestorations);
		if(patientNameRestorationsFile.isDirectory()){

			File[] possibleNewPatScanIds = patientNameRestorationsFile.listFiles();
			if(possibleNewPatScanIds.length != 1)
				RxLogWriter.writeLogMsg("Detected " + possibleNewPatScanIds.length + " entrys in CAD/CAM pat restorations path: " + patientNameRestorationsFile);
			for (File origScanId : possibleNewPatScanIds) {
				if(origScanId.isDirectory()){
					m_ScanId = origScanId.getName();
					RxLogWriter.writeLogMsg("CAD/CAM scan '" + m_ScanId + "' dir found: " + origScanId.getAbsolutePath());
					return true;
				}
			}
		}

		return false;

	}

	/**
	 * Deletes the given folders on a background thread so the launch does not wait; a failure on
	 * one folder is logged and the rest continue.
	 */
	private void removeUnusedCasefoldersFromLocal(final ArrayList<File> oldSessions){
		// Delete the old case folders in a background thread
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				for (File folder : oldSessions) {
					RxLogWriter.writeLogMsg("Found a case folder older than one month. Deleting "+folder.getAbsolutePath());
					if(!FileTools.deleteAllFiles(folder)){
						RxLogWriter.writeLogMsg("FAILED to delete cad/cam case folder contents at " + folder.getAbsolutePath());
					}
					if(folder.exists() && !folder.delete()){
						RxLogWriter.writeLogMsg("FAILED to delete cad/cam case folder at " + folder.getAbsolutePath());
					}

				}
				RxLogWriter.writeLogMsg("Case path cleaner thread finished");
			}


		}).start();
	}

	public void setIsReopened(){
		m_isReOpened = true;
	}

	public String getScanId(){
		return m_ScanId;
	}

	/**
	 * Launch stages held in progressPhase; runProcess sets the open stage, importContents moves
	 * through saving, waiting, moving, STL import and case-file import.
	 */
	static final int CASE_INITIATE =0; 
	static final int CASE_OPEN =1;
	static final int CASE_WAITING_MOVE=2;
	static final int CASE_SAVING=3;
	static final int CASE_MOVING=4;
	static final int CASE_IMPORTING_STLS=5;
	static final int CASE_IMPORTING_CASE_FILE=6;
	int progressPhase = CASE_INITIATE; 

	private static int PID_USAGE = 2;

	public boolean isInInitPhase(){
		return progressPhase==CASE_INITIATE;
	}
	public boolean isInOpenPhase(){
		return progressPhase==CASE_OPEN;
	}
	public boolean isInSavingPhase(){
		return progressPhase==CASE_SAVING;
	}
	public boolean isInMovingPhase(){
		return progressPhase==CASE_MOVING;
	}
	public boolean isInStlImportPhase(){
		return progressPhase==CASE_IMPORTING_STLS;
	}
	public boolean isInZipImportPhase(){
		return progressPhase==CASE_IMPORTING_CASE_FILE;
	}

	/**
	 * Cleared by the constructor for one licence combination; when false, no STL files are
	 * imported or re-imported.
	 */
	boolean isStlTransactionEnabled= true;

	/**
	 * A local case folder offered for rescue. The full constructor marks a saved case with the
	 * patient data and image id read from caseinfo.txt, trimming each text value. The short
	 * constructor marks a new case and leaves those fields unset.
	 */
	class UnsavedCaseObj {
		File scanIdPath;

		String patientFirstName;
		String patientLastName;
		String patientPersonId;

		int origImageId;

		boolean isNewCase;

		public UnsavedCaseObj(File scanPath,
		String patientFirstName, String patientLastName, String patientId, int imageId)
		{
			scanIdPath = scanPath;
			this.patientFirstName = patientFirstName.trim();
			this.patientLastName = patientLastName.trim();
			this.patientPersonId = patientId.trim();
			origImageId = imageId;
			isNewCase = false;
		}

		public UnsavedCaseObj(File scanPath, boolean m_isNewCase){
			scanIdPath = scanPath;
			isNewCase = m_isNewCase;
		}
		/**
		 * @return the scanIdPath
		 */
		public File getScanIdPath() {
			return scanIdPath;
		}
		/**
		 * @param scanIdPath the scanIdPath to set
		 */
		public void setScanIdPath(File scanIdPath) {
			this.scanIdPath = scanIdPath;
		}
		/**
		 * @return the patientFirstName
		 */
		public String getPatientFirstName() {
			return patientFirstName;
		}
		/**
		 * @param patientFirstName the patientFirstName to set
		 */
		public void setPatientFirstName(String patientFirstName) {
			this.patientFirstName = patientFirstName.trim();
		}
		/**
		 * @return the patientLastName
		 */
		public String getPatientLastName() {
			return patientLastName;
		}
		/**
		 * @param patientLastName the patientLastName to set
		 */
		public void setPatientLastName(String patientLastName) {
			this.patientLastName = patientLastName.trim();
		}
		/**
		 * @return the patientPersonId
		 */
		public String getPatientPersonId() {
			return patientPersonId;
		}
		/**
		 * @param patientPersonId the patientPersonId to set
		 */
		public void setPatientPersonId(String patientPersonId) {
			this.patientPersonId = patientPersonId.trim();
		}
		/**
		 * @return the origImageId
		 */
		public int getOrigImageId() {
			return origImageId;
		}
		/**
		 * @param imageId the origImageId to set
		 */
		public void setOrigImageId(int imageId) {
			this.origImageId = imageId;
		}
	}

	/**
	 * Walks patients/<id>/<name>/restorations/<scan> and sorts case folders into rescuable ones
	 * (changed but not saved) and deletable ones (uploaded long ago), skipping scans active in any
	 * launcher and folders flagged to skip.
	 */
	class CleanAndRescue {

		String patientsPath = "";
		String skipScanId = "";
		ArrayList<File> deletableTempCases;
		ArrayList<UnsavedCaseObj> rescuableTempCases;
		String currentDispId = "";

		public CleanAndRescue(String patientsPath, String skipScanId, String PID) {
			this.patientsPath = patientsPath;
			this.skipScanId = skipScanId;
			currentDispId = PID;
			deletableTempCases = new ArrayList<File>();
			rescuableTempCases = new ArrayList<UnsavedCaseObj>();
		}

		public ArrayList<File> getDeletableCases() {
			return deletableTempCases;
		}

		public ArrayList<UnsavedCaseObj> getRescuableCases(){
			return rescuableTempCases;
		}

		public void run(){
			fillCleanAndRescueLists();
		}

		public void fillCleanAndRescueLists() {

			Calendar calendar = Calendar.getInstance();
			long millisNow = calendar.getTimeInMillis();
			// Calendar subtracts one calendar month, so the cutoff follows month lengths rather
			// than a fixed day count.
			calendar.add(Calendar.MONTH, -1);
			long millisOneMonthAgo = calendar.getTimeInMillis();

			System.out.println("millisNow:" + millisNow + ";millisOneMonthAgo:" + millisOneMonthAgo);

			// Layout: patients/<patient id>/<patient name>/restorations/<scan id>
			File plancadTempPath = new File(patientsPath);
			for (File patientIdPath : plancadTempPath.listFiles()) {
				if(!patientIdPath.isDirectory())
					continue;
				for (File patientNamePath : patientIdPath.listFiles()) {
					if(!patientNamePath.isDirectory())
						continue;
					for (File ptRestorationsCase : patientNamePath.listFiles()) {
						if(!ptRestorationsCase.isDirectory())
							continue;
						if (!ptRestorationsCase.getName().equalsIgnoreCase("restorations"))
							continue;

						for (File singleCase : ptRestorationsCase.listFiles()) {
							if (!singleCase.isDirectory())
								continue;

							// Skip all sessions that are active in another launcher
							if(m_CadCamModule.isLauncherInProcess(singleCase.getName(), false)){
								continue;
							}
							// Read information from caseinfo.txt in defined format if present

							String pinfopathStr = singleCase.getAbsolutePath() + FileTools.getFileSeparator()
								+ "pinfopath" + FileTools.getFileSeparator() + "caseinfo.txt";

							File caseInfoTxtFile = new File(pinfopathStr);
							// Without caseinfo the timestamp defaults to now, so such folders are
							// never old enough to be deleted by age.
							long timestamp = millisNow;
							long opentime = 0;
							int imgId = 0; // image id in database
							String fName = "", lName = "", pid = "";
							boolean skipThisCase = false;
							
							if (caseInfoTxtFile != null && caseInfoTxtFile.isFile()) {
								LinkedList<String> caseTimestampStrs = new LinkedList<String>();
								try {
									caseTimestampStrs = FileTools.readTextFile(caseInfoTxtFile, false);
								} catch (Exception ex) {
									System.out.println("Failed to read caseinfo txt file: " + ex.getMessage());
								}
								if (caseTimestampStrs != null && caseTimestampStrs.size() > 0) {
									// Each line of the form key|value sets the matching field to
									// the text after the last '|'; a value that fails to parse is
									// printed and the field keeps its default.
									for (String timestampStr : caseTimestampStrs) {
										try {
											if (timestampStr.contains("timestamp|")) {
												String[] parts = timestampStr.split("\\|");
												if (parts.length > 0) {
													timestamp = Long.parseLong(parts[parts.length - 1]);
												}
											}
											if (timestampStr
													.contains("caseopen_time|")) {
												String[] parts = timestampStr.split("\\|");
												if (parts.length > 0) {
													opentime = Long.parseLong(parts[parts.length - 1]);
												}
											}
											if (timestampStr
													.contains("case_image_id|")) {
												String[] parts = timestampStr.split("\\|");
												if (parts.length > 0) {
													imgId = Integer.parseInt(parts[parts.length - 1]);
												}
											}
											if (timestampStr.contains(
													"skipcleanandrescue|")) {
												String[] parts = timestampStr.split("\\|");
												if (parts.length > 0) {
													skipThisCase = Boolean.parseBoolean(parts[parts.length - 1]);
												}
											}
											if (timestampStr.contains(
													"first_name|")) {
												String[] parts = timestampStr.split("\\|");
												if (parts.length > 0) {
													fName = parts[parts.length-1];
												}
											}
											if (timestampStr.contains(
													"last_name|")) {
												String[] parts = timestampStr.split("\\|");
												if (parts.length > 0) {
													lName = parts[parts.length-1];
												}
											}
											if (timestampStr.contains(
													"patient_id|")) {
												String[] parts = timestampStr.split("\\|");
												if (parts.length > 0) {
													pid = parts[parts.length-1];
												}
											}
											

										} catch (Exception exParser) {
											System.out.println("failed to parse param: " + exParser.getMessage());
										}

									}

								}
							} else {
								// No caseinfo: a case folder with content is a new unsaved case
								File singleCaseFolder = new File(singleCase.getAbsolutePath());
								// Without caseinfo, a folder with more than two entries is taken
								// as a new unsaved case.
								if (singleCaseFolder.listFiles().length > 2) {
									UnsavedCaseObj lastScanId = new UnsavedCaseObj(singleCase, true);
									rescuableTempCases.add(lastScanId);
								}
							}
							// Skip when setting set to skipped
							if (skipThisCase){
								System.out.println("Skipping CleanAndRescue for scan path " + singleCase);
								continue;
							}
							// With no open time and a non-zero timestamp, the folder is only a
							// deletion candidate. A zero timestamp with no open time, or a
							// positive open time, leads to the modification check.
							if(opentime <= 0 && (timestamp != 0 || opentime != 0)){
								// If older than a month: Delete
								if (0 < timestamp && timestamp < millisOneMonthAgo) {
									// If timestamp found and it is older -> delete
									if (!patientIdPath.getName().equalsIgnoreCase(currentDispId)
											&& !singleCase.getName().equalsIgnoreCase(skipScanId))
										deletableTempCases.add(singleCase);
								} else if(m_removeOtherScans){
									// When requested, remove other scans of the current patient
									try {
										if(patientIdPath.getName().equalsIgnoreCase(currentDispId) && !singleCase.getName().equalsIgnoreCase(skipScanId)){
											deletableTempCases.add(singleCase);
										}
									}catch(Exception ex) {
										System.out.println("Error processing removable scans of current patient: " + ex.getMessage());
									}
								}
							} else {
								// Check whether the case was modified after opening
								LinkedList<File> checkables = FileTools.findFilesFromFolder(singleCase, true);
								if(checkables != null && checkables.size() > 0){
									for (File checkable : checkables) {
										// Skip pinfopath files
										if(!checkable.isFile() || checkable.getAbsolutePath().toLowerCase().contains("pinfopath")) continue;
										// Check last-modified vs date opened
										if(checkable.lastModified() > opentime){
											System.out.println("File changed after opening cad/cam case: " + checkable.getAbsolutePath());
											UnsavedCaseObj lastScanId = null;

											if(timestamp == 0 && opentime == 0){
												lastScanId = new UnsavedCaseObj(singleCase, true);
											}else{
												lastScanId = new UnsavedCaseObj(singleCase, fName, lName, pid, imgId);
											}
											if(lastScanId != null) rescuableTempCases.add(lastScanId);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			long millisEndTime = new Date().getTime();
			System.out.println("time passed (sec): " + (((double) millisEndTime - millisNow) / 1000.0));
			System.out.println("CleanAndRescue thread finished");

		}
	}
}
