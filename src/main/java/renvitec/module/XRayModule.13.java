package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.AbstractList;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PartitionDialog;
import renvitec.ui.StudySelectionDlg;
import renvitec.ui.TwainSettingsDlg;
import vallanix.tools.LoginDialog;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

import pelvanex.TwainSource;

/***************************************************************************************************************************************
 * XRayModule X-ray and windows based imaging services
 **************************************************************************************************************************************/
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices,IImgOverviewListener, ICloudSteward
{

	/** Module proxies */
	protected IImagingProxy    m_ImagingProxy;
	private IResourceProxy     m_ResourceProxy;
	private IBaseProxy		   m_BaseProxy;
	
	private Device m_ClientWorkstation;

	/** Application reference */
	protected IRxApplication m_App;
	/** Main Frame */
	protected Frame m_MainFrame;
	
	/** Client preferences */
	public CLocalSettings m_CLocalSettings;

	/** current patient */
	protected CPatient m_CPatient;

	/** current image context */
	protected ImgLoader m_ImgContext;
	/** current user */
	protected CUser m_CUser;
	
	// image frame
	protected MainImageFrame m_ImageFrame;
	private Frame m_Owner;
	
	private Device m_ClientWS;


	// imports scanned proscanner files left in the proscanner temp folder for the current patient,
	// or warns about files left there for other patients
	public boolean getProScannerTempFiles(String proscannertempfolder, boolean autoImport)
	{
		String filenamelist = null;
		
		File proscannerfolder = new File(proscannertempfolder);  
		
		String psearchstring ="_pm_proscanner_";
		
		LinkedList<Integer> otherpatientIDs = new LinkedList<Integer>();
		LinkedList<File> filesinproscannerfolder = FileTools.findFilesBeginFromFolder(proscannerfolder, psearchstring);
		
		if (filesinproscannerfolder != null && filesinproscannerfolder.size()>0 )
		{
			
			
			int withfiles = 0;
				
			boolean foundownpatientfiles = false;
			int ownpatientfileindex = 0;
			//check if this patient has files
			int ownpatient = m_CPatient.getPersonID();
			// The trailing underscore keeps patient 12 from matching files of patient 123, e.g.
			// "_pm_proscanner_12_" is not contained in "_pm_proscanner_123_...".
			String ownpatientfileIDstring = psearchstring + Integer.toString(ownpatient) + "_";
			
			int otherpatientfilecount = 0;
			int pid;

			String otherpatientscanpatientse;
			
			
			String fileIDstring = "";
					
		
			
			for (int fh = 0; fh < filesinproscannerfolder.size(); fh++)
			{
				int iteminlist = 0;
				String filename = filesinproscannerfolder.get(fh).getName();
				
				// Parameter .txt files, list files and files saved without a patient are skipped,
				// so they neither count as this patient's files nor trigger the other-patient
				// warning.
				if (!(filename.endsWith(".txt")||filename.contains("_proscanner_files_")||filename.contains("_NOPATGIVEN")))
				{
					// check if patientID part is found in folder
					if (filename.contains(ownpatientfileIDstring))
					{
						foundownpatientfiles = true;
						ownpatientfileindex++;
			        	withfiles=1;
						// The first matching file starts the list with the folder, giving
						// "folder;file1;file2;...", the layout that the import code splits on ';'
						// and reads the first token as the directory.
						if (ownpatientfileindex==1)
			        	{filenamelist=proscannertempfolder+";"+filename+";";}
						else
						{filenamelist=filenamelist+filename+";";}
					}
					else
					{
						 otherpatientfilecount++;
						 otherpatientscanpatientse = "";
						 // read the patient ID of the other patient's file
						 int firstchar = 10; // index where the pid starts
							String lastchar="_";// put char that delimits digits '_'
						    int thislen =filename.indexOf(lastchar, firstchar);
						    fileIDstring = "";
						    if (thislen > 0) 
						    {
						        fileIDstring = filename.substring(firstchar, thislen );
	
						        pid=0;
						        try {
						        	pid = Integer.decode(fileIDstring);
						        	otherpatientIDs.add(new Integer(pid));
								} 
						        catch (NumberFormatException e) {            	
								}
						        
						       	        
						     }
						    		       	         
					}
					
					
				}
			}
			
			String defaultfilename=new String();
			
			if (withfiles ==1 && ownpatientfileindex > 0)
			{
				// files found for this patient, import them
				
				
				Object[] options = { RxText.L_OK };
				
				String message;
				try
				{
					message = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1, ownpatientfileindex );
				}
				catch (IllegalFormatException e) 
				{
					message = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\nImages are imported now. After that please start TWAIN scanning again!";
				}
				JOptionPane.showOptionDialog(null,
											 message,
											 ResImg.L_TB_H_PROSCANNER,
											 JOptionPane.OK_CANCEL_OPTION,
											 JOptionPane.WARNING_MESSAGE, 
											 null, //do not use a custom Icon 
											 options, //the titles of buttons
											 options[0]); //default button title
								
				
				System.out.println(
						"XRayModule:onProScannerAcquire: Import unsaved PROSCANNER images");
				try 
				{
					fetchProScannerFiles(filenamelist, autoImport, false);
				} 
				catch (Throwable e)
				{		
					RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images", e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(),
								ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				
				// After this patient's leftover files are imported the method returns false, so
				// the caller does not go on to a new scan in the same call.
				return false;
				
			}
			else // other patients
			{
				if (otherpatientfilecount>0)
				{
					// warn
					int n=999;
					Object[] options = { RxText.L_OK, RxText.L_CANCEL };
					Person sp =null;
					sp = new Person();
					// loop through patientIDs and show info of who those patients were
					int maxpatientfiles = otherpatientIDs.size();
					int dsid=52;
					Object obj = null;
					String dispID="";
					String listofnames="";
					int nextlistpid = -1;
					for (int npf = 0; npf < maxpatientfiles;npf++)
					{
						// Only consecutive duplicate IDs are skipped, so a patient's name appears
						// once only when that patient's files were listed next to each other.
						if (otherpatientIDs.get(npf)!=nextlistpid)
						{
							nextlistpid = otherpatientIDs.get(npf);
							sp.setPersonID(otherpatientIDs.get(npf));
							
							String fullsearch = null;
							
							AbstractList<?> allpatients;
							try
							{
								allpatients = m_ResourceProxy.selectCPatient(sp, false, fullsearch);
							}
							catch (Exception e)
							{
								System.out.println("Could not initialize patientlist\r\n");
								// Returning true when the patient lookup fails lets the caller
								// continue without showing the warning.
								return true;
							}
							int patlistsize=allpatients.size();
							Object lastitem=null;
							
			                int gndev = 0;
			                dispID="";
							// Setting 52 selects the display-ID form passed to getDispID for each
							// patient named in the warning.
							gndev = RxSettings.getGN(dsid, gndev);
			                
							if ((patlistsize >= 0)&& (allpatients != null))
							{		
								
								for (int nn = 0; nn < patlistsize; nn++)
								{
									CPatient currentPatient = (CPatient) allpatients.get(nn);
									obj = currentPatient.getDispID(gndev);
								
									dispID =(String) obj;
									listofnames=listofnames+"\""+dispID+"\" ";
				     			}
			                 }		
						}
					}
					
					String message2;
					try
					{
						message2 = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2, otherpatientfilecount,listofnames );
					}
					catch (IllegalFormatException e) 
					{
						message2 = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\nYou may continue with this patient!";
					}
					
					// When no other-patient ID could be parsed, no dialog is shown and n stays
					// 999, which falls through to returning true.
					if (maxpatientfiles>0)
					{
						
						n = new JOptionPane().showOptionDialog(null,
		 									message2,
											 ResImg.L_TB_H_PROSCANNER,
											 JOptionPane.DEFAULT_OPTION,
											 JOptionPane.QUESTION_MESSAGE, 
											 null, //do not use a custom Icon 
											 options, //the titles of buttons
											 options[0]); //default button title
					
		 			}
					// Index 1 is the Cancel entry of options; OK or closing the dialog returns
					// true.
					if (n == 1)// Cancel was decided
					{return false;}
					else
					{return true;}

				}
			}
		}
		
		return true;
	}

	



	private void hideButtons(Container c)
	{
		int numbOfComps = c.getComponentCount();

		for (int kn = 0; kn < numbOfComps; kn++)
		{
			Component comp = c.getComponent(kn);
			if (comp instanceof JButton)
			{
				comp.setVisible(false);
			}

			if (comp instanceof Container)
			{
				hideButtons((Container) comp);
			}
		}
	}
	
	
//	 scanned files from TWAIN
	private void fetchTWAINFiles(String filenamelist, boolean autoImport) throws Exception {
		
		fetchTWAINFiles(filenamelist, autoImport, null);
	}

     
    private void fetchTWAINFiles(String filenamelist, boolean autoImport, TwainSource twainSource)throws Exception {
	
	boolean hide_progress = true; 
	if (twainSource == null)
	{    
		// Progress display follows local setting 86 (default 1, hidden); a given TWAIN source may
		// override it with its own setting 7.
		hide_progress = CLocalSettings.getIntVal(86, 1) != 0 ;
	}
	else
	{
		hide_progress = twainSource.getIntSetting(7, CLocalSettings.getIntVal(86, 1)) != 0;				
	}
	
	
	// With no file list and no auto import there is nothing to process.
	if (filenamelist == null && !autoImport)
	{
		System.out.println("XRayModule:onTwainAcquire:No new files");
		return;
	}
	
	boolean pacs_write = m_App.isModuleOrFeatureLicensed(8);

	String autoImportFolder = CLocalSettings.getStringVal(81, "");
	String autoImportFolderError = CLocalSettings.getStringVal(82, "");
	if (twainSource != null)
	{
		autoImportFolder = twainSource.getStringSetting(2, autoImportFolder);
		autoImportFolderError = twainSource.getStringSetting(3, autoImportFolderError);
	}
	boolean auto_import = false;
	
	// Without names from TWAIN, every regular file in the auto import folder is gathered into the
	// same "folder;file;..." list used for TWAIN results.
	if (filenamelist == null && autoImport)
	{		
		auto_import = true;
		System.out.println("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + autoImportFolder + "'");
		if (autoImportFolder != null && autoImportFolder.trim().length() >= 1)
		{
			try
			{					
				File f = new File(autoImportFolder);
				String[] files = f.list();			
				// File.list returns null for a missing or unreadable folder; the resulting
				// exception is caught below and clears the list.
				for(String fn : files)
				{					
					String file_full = f.getCanonicalPath() + '/' + fn;
					if (new File(file_full).isFile())
					{
						System.out.println("XRayModule:onTwainAcquire:auto import:" + file_full);
						if (filenamelist == null)
							filenamelist = f.getCanonicalPath() + ";";
						filenamelist += fn + ";";
					}
				}
				
			}
			catch (Exception e)
			{
				System.out.println("XRayModule:onTwainAcquire:auto import failed");
				e.printStackTrace(System.out);
				filenamelist = null;
			}
		}
		else
		{
			System.out.println("XRayModule:onTwainAcquire:bad auto import dir");			
		}
	}
	
	// The dialog is created only when progress is shown, so prog is used only under
	// !hide_progress.
	ProgressMonitor prog = hide_progress?null:
	new ProgressMonitor(	this,
							"Processing Images from TWAIN",
							"Inserting Images To Database (0/0)         ",//to keep the width of dialog constant
							1,
							1);
	// A list without ';' is treated as one full file path rather than a folder followed by names.
	if (filenamelist == null || !filenamelist.contains(";"))
	{
		if (filenamelist != null)
		{
			importImage(ResImg.L_IMPORT, new File(filenamelist), false, new ImageInfo(), autoImport,
					-1, null, -1, true, true, pacs_write, null, twainSource);
		}
	}
	else
	{
		StringTokenizer st = new StringTokenizer(filenamelist, ";");
		if (st.hasMoreTokens() == false)
			return;
		
		String directory = st.nextToken();
		// Counted after the folder token was taken, so max is the number of files only.
		int max = st.countTokens();
		int act = 1;
		if (!hide_progress)
		{
			prog.setMaximum(max);
			prog.setMillisToDecideToPopup(0);
			prog.setMillisToPopup(0);
			prog.setProgress(1);
		}
		while (st.hasMoreTokens())
		{
			if (!hide_progress)
			{
				System.out.println("XRayModule:fetchTWAINFiles:image:" + act + ":" + max);			
				prog.setNote("Inserting Images To Database (" + act + "/" + max + ")");
				prog.setProgress(act - 1);
				act++;
			}

			String filename = st.nextToken();
			File f = new File(directory + "/" + filename);
			if (!f.exists())
			{
				RxLogWriter.writeLogMsg("File from scanner does not exist\n" + f.getCanonicalPath(), false);
				continue;
			}
		
			int twain_auto_img_type2 = CLocalSettings.getIntVal(87, 2);
			if (twainSource != null)
			{
				twain_auto_img_type2 = twainSource.getIntSetting(8, twain_auto_img_type2);
			}
			
			// The stored setting is zero-based; adding 1 turns the default 2 into import type 3.
			int twain_auto_img_type = (twain_auto_img_type2+1);			

			String device = null;
			double resolution = -1;
			File f_param = new File(directory + "/" + filename + ".txt");
			if (f_param.exists())
			{
				Properties p=new Properties();
				FileInputStream in=new FileInputStream(f_param);
				p.load(in);
				device = p.getProperty("Device");
				
				String resolution_str = p.getProperty("Resolution");
				try
				{
					resolution = Double.parseDouble(resolution_str);
				}
				catch (NumberFormatException e)
				{
					// A missing or non-numeric Resolution gives -1, the same value passed when
					// there is no parameter file.
					resolution = -1;
				}
				String image_type_str = p.getProperty("Imagetype");
				int image_type = 0;
				try
				{
					image_type = Integer.parseInt(image_type_str);
				}
				catch (NumberFormatException e)
				{
					image_type = 0;
				}
				// map the Imagetype value of the parameter file to the import image type
				switch (image_type)
				{
					case 1:
						twain_auto_img_type = 3;
						break;
					case 16:
						twain_auto_img_type = 1;
						break;
					case 32:
						twain_auto_img_type = 2;
						break;
				}
				
				System.out.println("XRayModule:fetchTWAINFiles:param file:type:" + twain_auto_img_type + "/" + image_type + ":device:" + device + ":resolution:" + resolution);
				in.close();
			}

			boolean ok = false;
			try
			{
				ok = importImage(ResImg.L_IMPORT, f, false, new ImageInfo(), autoImport, twain_auto_img_type, device, resolution, hide_progress, 
						true, pacs_write, null, twainSource);
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("XRayModule: importImage(): ", e);
			}
			
			// Only auto-imported files that fail are moved to the error folder; failed TWAIN files
			// stay where they are, as logged below.
			if (auto_import && !ok)
			{
				if (autoImportFolderError != null && autoImportFolderError.trim().length() >= 1)
				{
					try
					{	
						File fdest = new File(autoImportFolderError);				
						String fn = fdest.getCanonicalPath() + File.separatorChar + f.getName();
						System.out.println("XRayModule:onTwainAcquire:moving failed import to error dir:" + fn);	
						File fnn = new File(fn);
						// An existing file of the same name is deleted first, since renameTo may
						// not replace an existing target.
						if (fnn.exists())
						{
							try
							{
								fnn.delete();
							}
							catch (Exception e)
							{
							}
						}
						f.renameTo(new File(fn));
					}
					catch (Exception e)
					{
						System.out.println("XRayModule:onTwainAcquire:moving to error dir failed");
						e.printStackTrace(System.out);							
					}									
				}
				else
				{
					System.out.println("XRayModule:onTwainAcquire:bad auto import dir");			
				}
			}	
			else if (ok)
			{
				try
				{
					// The image is deleted only after a successful import, so a failed import
					// never loses the scanned file.
					f.delete();

					// delete the accompanying text file (same filename + .txt)
					String txtfilestring = directory + "/" + filename + ".txt";
					System.out.println("Text file: " + txtfilestring);
					f = new File(txtfilestring);
					if (f.exists() == false)
					{
						RxLogWriter.writeLogMsg("Text file from scanner in temp folder does not exist\n" + f.getCanonicalPath(), false);
						// Continue only skips to the next file; the image itself is already
						// deleted.
						continue;
					}
					else
					{
						if (!f.delete())
						{
							System.out.println("Could not delete TWAIN text file :" + txtfilestring);
						}
					}
				}
				catch (Exception e)
				{
					System.out.println("XRayModule:onTwainAcquire:error deleting TWAIN file:" + f.getCanonicalFile());
					e.printStackTrace(System.out);
				}
			}
			else
			{
				RxLogWriter.writeLogMsg("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");
			}
		}
	}
	
	// Listeners and the overview are refreshed once after all files, not per image.
	notifyImageLoadListeners();
	setOverviewImages(false);
	if (!hide_progress)
	{
		prog.close();
	}
}

	public void setSettings(Frame mo, 
							Component mf, 
							Device ClientWS,
							IBaseProxy BaseProxy, 
							CLocalSettings CLocalSettings)
    {
	    m_Owner = mo;
	    
	    m_ClientWS = ClientWS;
	    
		// The dialog receives the fields m_BaseProxy and m_CLocalSettings, not the BaseProxy and
		// CLocalSettings arguments, which are not stored.
		new TwainSettingsDlg(m_MainFrame, m_Owner, mf, m_BaseProxy, m_CLocalSettings, m_ClientWS).setVisible(true);
		
    }
	
	// open the TWAIN settings
	private void onTwainSelectSource()
	{
		// A null result means neither the current user nor an approving login has permission 80.
		if (authorizedForTWAIN() == null)
			return;
		
		try
				{
            setSettings(m_MainFrame,
            			m_ImageFrame.getMainPanel(),
            			m_ClientWorkstation,
						m_BaseProxy,
						m_CLocalSettings);
        } catch (Throwable e) {
        	JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), ResImg.T_TWAIN_ERROR,
        		JOptionPane.ERROR_MESSAGE);
       	}
	}

	private void onNewStudy()
	{
		/**
		 * For selecting study
		 */
		final Frame m_MainFrame = this.m_MainFrame;

		StudySelectionDlg seldlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE, false, false);
			if (seldlg.fill(m_ImagingProxy,m_ImgContext,false,true) == false)
				return;

//		 and show it to user
			seldlg.setVisible(true);

		if (seldlg.getReturnValue() != 0)
		{
			return;
		}
		CStudy study = seldlg.getSelectedStudy();
		insertNewStudy(study);
	}

	private void onPartitionImage()
	{
		LinkedList<CDecodedImage> imgs = new LinkedList<CDecodedImage>();
		imgs = m_ImageFrame.getViewedImages(imgs);
		// Partitioning works on exactly one viewed image; none or several are refused.
		if (imgs.size() != 1)
		{
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), "Open only one image for partitioning",
					"Partition Image", JOptionPane.WARNING_MESSAGE);
			return;
		}

			/**
	         * For selecting study
	         */
	        final Frame m_MainFrame = this.m_MainFrame;

			StudySelectionDlg seldlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE, false, false);
			if (seldlg.fill(m_ImagingProxy,m_ImgContext,false,true) == false)
				return;

			CStudy template_study = null;
			// Local setting 900 names a template ID that is used without showing the study dialog;
			// 0 or an ID not found falls back to the dialog.
			int partition_new_selected = m_App.getLocalSettings().getIntVal(900, 0);
			if (partition_new_selected > 0)
			{
				for (CStudy check_study : seldlg.getStudies())
				{
					if (check_study.getCTemplate().getTemplateID() == partition_new_selected)
					{
						template_study = check_study;
						break;
					}
				}
			}

			if (template_study == null)
			{
//		         and show it to user
				seldlg.setVisible(true);
			}

		// A non-zero return value means the dialog was cancelled.
		if (template_study == null && seldlg.getReturnValue() != 0)
		{
			return;
		}
			if (template_study == null)
			{
				template_study = seldlg.getSelectedStudy();
			}
			PartitionDialog partitiondlg = new PartitionDialog(m_MainFrame, template_study, imgs.getFirst(), seldlg,
					m_CPatient, m_CUser, m_ImagingProxy, m_ClientWorkstation.getDeviceID(), m_App);
			partitiondlg.setVisible(true);

			if (partitiondlg.getReturnValue() == 0)
			{
				setCapturedImages(partitiondlg.getSavedImages(), partitiondlg.getStudy(), true, -1);
			}
			
	}

	private void insertNewStudy(CStudy astudy)
	{
		Study newstudy = astudy.getStudy();
		try
		{
			// The study UID is built from the patient ID, and date and time are taken from one
			// RxDateTime so they agree.
			newstudy.setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
			newstudy.setPatientID(m_CPatient.getPersonID());
			newstudy.setUpdatedBy(m_CUser.getPersonID());
			RxDateTime rx_dt = RxTimeTools.getRxDateTime();
			newstudy.setStudyDate(rx_dt.m_Date);
			newstudy.setStudyTime(rx_dt.m_Time);
		newstudy = m_ImagingProxy.insertStudy(newstudy);
		astudy.setStudy(newstudy);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			String msg = "Failed to save study\n" + e;
        	JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        	RxLogWriter.writeLogMsg(msg, true);
			return;

		}
			
		// The empty image list only opens the new study; a failed insert returned above, so no
		// layout is set for an unsaved study.
		setCapturedImages(new LinkedList<CDecodedImage>(), astudy, true, -1);
		m_ImageFrame.setStudyLayout(astudy);

	}

	protected CUser authorizedForPrinting()
	{
		// Without permission 63 another user must approve; the approver is returned so the action
		// can be recorded against them.
		if (!m_CUser.hasPermission(63))
		{
			boolean optional = true;
			// Global setting 7 equal to 1 makes the approval login mandatory instead of optional.
			if (RxSettings.getGN(7, -1) == 1)
			{
				 optional = false;
			}
			int gn = RxSettings.getGN(12, 0);
			// Global setting 12 above zero turns on test_auth for the login dialog.
			boolean test_auth = (gn>0);
					
			LoginDialog u_and_p_dialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, optional, ResImg.L_APPROVAL_FOR_PRINTING, RxText.T_ERR_APPROVAL, true, test_auth);
			CUser approval = u_and_p_dialog.getApproval(this);
			if (approval == null || !approval.hasPermission(63))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_PRINTING, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return approval;
		}
		return m_CUser;
	}
	
	protected CUser authorizedForTWAIN()
	{
		if (!m_CUser.hasPermission(80))
		{
			boolean optional = true;
			if (RxSettings.getGN(7, -1) == 1)
			{
				 optional = false;
			}

			int gn = RxSettings.getGN(12, 0);
			boolean test_auth = (gn>0);
			
			// check username&password
			LoginDialog u_and_p_dialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, optional, ResImg.L_APPROVAL_FOR_TWAIN, RxText.T_ERR_APPROVAL, true, test_auth);
			CUser approval = u_and_p_dialog.getApproval(this);
			if (approval == null || !approval.hasPermission(80))
			{
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_TWAIN, ResImg.L_TWAIN_SETTINGS, JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return approval;
		}
		return m_CUser;
	}
	
	public void onAutoImportImagesFromFolder()
	{		
		String selectedFilePath = null;
		File[] selectedFile = UITools.openFileChooser(m_MainFrame, 
				null, 
				null, 
				ResImg.L_IMPORT_ALL,
				RxText.L_OK, 
				false,
				false, 
				false, 
				true, 
				true);
		if (selectedFile != null)
		{	
			// If the chooser returns a file rather than a folder, its parent folder is imported.
			File formFile = selectedFile[0];
			if (!formFile.exists() || !formFile.isDirectory())
			formFile = formFile.getParentFile();
			selectedFilePath = formFile.getAbsolutePath();
		}
		
		if (selectedFilePath != null)
		{	
			
			File[] singleFiles = new File(selectedFilePath).listFiles(new FilenameFilter() {
				public boolean accept(File directory, String fileName) {
					// Only names without whitespace ending in tif, tiff, bmp, jpg, jpeg or png, in
					// any case, are accepted.
					return fileName.matches("([^\\s]+(\\.(?i)(tif|bmp|jpeg|jpg|png|tiff))$)"); 
				}
			});

			StringBuilder errorFiles = new StringBuilder();
			
			if (singleFiles != null)
			{
				for (File singleFile : singleFiles)
				{
					if(singleFile.isFile())
					{
						// Insert to DB
						try {
								
							boolean ok = importImage(ResImg.L_IMPORT, singleFile,
									false, new ImageInfo(), true,
									4, null, -1, false,
									false, false, 
											false, 
											null, null);

							// Files whose import throws are only logged and are not listed in the
							// error message.
							if (!ok)
							{
							// collect the files that could not be imported
							errorFiles.append(singleFile.getName());
							errorFiles.append("\n");
							}
						} catch (Exception e) {
							RxLogWriter.writeLogMsg("XRayModule: autoImportImage(): ", e);
						}							
					}
				}
			
				notifyImageLoadListeners();
				setOverviewImages(false);
				
				// Report error
				if (errorFiles.length() > 0)
				JOptionPane.showMessageDialog(m_Owner, ResBase.ERR_FAILED_TO_DECODE_IMAGE + ":\n" + errorFiles.toString());
			}
		}		
	}
	
	
}
