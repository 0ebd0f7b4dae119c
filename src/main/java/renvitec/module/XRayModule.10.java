package renvitec.module;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.cam.IRMIEventListener;
import renvitec.pspcapture.ProScannerCaptureDlg;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;

import vallanix.cloud.CloudLoginDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import zendania.rmissl.RMISSLClientSocketFactory;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import pelvanex.TwainWrapper;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
		
	//------------------------------------
	//	members
	
	protected IImagingProxy m_ImagingProxy = null;
	private Device	m_ClientWorkstation = null;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	public CLocalSettings m_CLocalSettings;
	
	protected CPatient m_CPatient = null;
	
	protected ImgLoader m_ImgContext = null;
	
	protected CUser m_CUser = null;
	
	public CWorklistEntry m_WorklistEntry = null;
	
	private static TwainWrapper m_TwainWrapper = null;
	
	
	protected MainImageFrame	m_ImageFrame;

	IRMIEventListener 		m_RMIEventListener = null;
	Process m_IntraCamProcess 						= null;
    
    public volatile boolean m_IntraCamActive		= false;
    volatile boolean m_IntraCamLaunching	= false;

	/**
	 * Check if an external authentication needs to be performed. If not options
	 * 906 is set, simply consider the user as being authenticated.
	 */
	private boolean checkExtraAuthentication()
	{
		boolean bAuth = true;
		
		final int N_EXTRA_AUTH = RxSettings.getGN(906, 0);
		if( N_EXTRA_AUTH <= 0) return bAuth;
		
		bAuth = false;
		int comparisonResult;
		CloudLoginDlg clDlg = new CloudLoginDlg(m_App, m_CUser, ResBase.L_CLOUD_LOGIN, true, true);
		do {
			clDlg.compareLoginToActiveCredentials();
			comparisonResult = clDlg.getComparisonResult();
			if( comparisonResult == 0)
			{
				bAuth = true;
			} else if ( comparisonResult == 1)
			{
				bAuth = false;
				JOptionPane.showMessageDialog(m_MainFrame, ResBase.L_CLOUD_CREDS_DONT_MATCH, ResBase.L_CLOUD_LOGIN, JOptionPane.ERROR_MESSAGE);
			}
		} while ( !bAuth && (comparisonResult != 2));      // repeat until the credentials match or the result is 2


		return bAuth;
	}
	
	
	@Override
	public String exportSTLToCloudPackage(String resultDirPath,
			CImage stlImg, String title, boolean bAdjustBottom) {
		return null;
	}

	@Override
	public LinkedList<String> export3x3DforCloudPackage(String dirPath,
			String title, boolean bAutoAdjustMiddleOfRenderedCube,
			boolean bAdjustBottom) {
		return null;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean dummy)
	{
		return (new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, dummy, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false)).getApproval(this);
	}

	/**
	 * Writes the info file of a cloud export image, using the person of the
	 * currently active user as creator.
	 */
	@Override
	public void writeCloudImageInfoFile(CDecodedImage img, String rootDir, CPatient cPat, String outPath, boolean bUncryptedImg, String imgFormat)
	{
		CPerson cPerson = this.m_CUser.getCPerson();
		String targetPath = outPath + ".txt";
		RxLogWriter.writeLogMsg("Cloud: Writing info file " + targetPath);
		ImgExporter.writeInfoFile(img, rootDir, cPat, cPerson, targetPath, bUncryptedImg, imgFormat);
	}



	@Override
	public void exportDicomImage(CDecodedImage cdi, File targetFile, String exportType) {
		ImgExporter.exportDicomImage(m_ImageFrame.getMainPanel(), this.m_CPatient, this.m_CLocalSettings, this.m_CUser, this.m_App, cdi, targetFile.getPath(), exportType);
	}


    /**
     * Capture with intracam device
     */
    public void onCaptureCamThread()
    {
    	CDicomAe mppsAE = null;
    	boolean isMPPSOn = false;
    	CStudy study = null;
    	MppsSenderThread mppsSenderThread = null;
    	CSeries series = null;
    	PerformedProcedureStep pps = null;
    	try
    	{
    		m_IntraCamLaunching = true;
	    	
    		final int DEFAULT_REG_PORT = 6910;									                     // Default Port for RMI Registry
    		final int REG_PORT   = CLocalSettings.getIntVal( 44, DEFAULT_REG_PORT);  // Port for RMI Registry
    		
    		String strJarName = "IntraCamExe.jar";
    		if(  UITools.isMac()) strJarName = "IntraCamQTExe.jar"; 
    		String classPathURL = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
    		File f = null;
    		boolean bWebStart = false;
    		if( classPathURL.toLowerCase().startsWith("http") )
    		{
    			System.out.println("XRayModule:onCaptureCam:WebStart detected, check for " + strJarName); 
    			final String RMS_CAM_EXE = classPathURL.replaceFirst("Romexis.jar", strJarName);
    			bWebStart = true;
    			f = new File(System.getProperty("java.io.tmpdir") + strJarName);
    			File fIni = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
    			strJarName = f.getAbsolutePath();
    			System.out.println("XRayModule:onCaptureCam:downloading " + strJarName + " to temp from:"+RMS_CAM_EXE);
    			FileTransfer ft = new FileTransfer();
    			ft.download(new URL(RMS_CAM_EXE), f);
    			
    			if( !UITools.isMac()) // intracam.ini, intracam.dll, intracamJ.dll  
    			{
	    			File fJ = new File(System.getProperty("java.io.tmpdir") + "intracamJ.dll");
	    			String RMS_CAM_J = RMS_CAM_EXE.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
	    			ft.download(new URL(RMS_CAM_J), fJ);
	    			
	    			File fC = new File(System.getProperty("java.io.tmpdir") + "intracam.dll");
	    			String RMS_CAM = RMS_CAM_J.replaceFirst("intracamJ.dll", "intracam.dll");
	    			ft.download(new URL(RMS_CAM), fC);
	
	    			fIni = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
	    			String RMS_CAM_INI = RMS_CAM.replaceFirst("intracam.dll", "intracam.ini");
	    			ft.download(new URL(RMS_CAM_INI), fIni);
    			}
    		}

    		String tmpDir = System.getProperty("java.io.tmpdir");
    		String exeCmd = "";
    		LinkedList<String> cmdList = new LinkedList<String>();
    		
    		if( !UITools.isMac())
    		{
    			String java32 = RxClientTools.get32bitJavaCmd();
    			if( java32 == null) { RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java"); java32="java";}
	    		if ( bWebStart)
	    		{
	    			exeCmd = "cmd /C cd "+ tmpDir + " & " + java32 + " -Xmx300m -jar " + strJarName +" " + REG_PORT + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
	    		}
	    		else
	    		{
	    			cmdList.add(java32);
	    			cmdList.add("-Xmx300m");
	    			cmdList.add("-jar");
	    			cmdList.add(strJarName);
	    			cmdList.add("" + REG_PORT);
	    			cmdList.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
	    		}
    		}else
    		{
    			String java32 = RxClientTools.get32bitJavaCmd();
    			if( java32 == null) { RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java");java32 ="/System/Library/Java/JavaVirtualMachines/1.6.0.jdk/Contents/Home/bin/java";}
	    		if( bWebStart)
	    		{
	    			exeCmd = "cd "+ tmpDir + " & " + java32 + "-d32 -Xmx300m -jar " + strJarName +" " + REG_PORT;
	    		}
	    		else
	    		{
	    			cmdList.add(java32);
	    			cmdList.add("-d32");
	    			cmdList.add("-Xmx300m");
	    			cmdList.add("-jar");
	    			cmdList.add(strJarName);
	    			cmdList.add("" + REG_PORT);
	    		}
    		}

    
    		int nSendMPPS   = RxSettings.getGN(192, 0);
    		isMPPSOn = nSendMPPS == 1;
    		if( m_WorklistEntry == null) isMPPSOn = false;
    		if( isMPPSOn )
    		{
    			System.out.println("Sending DICOM MPPS messages");
    			// look if AE with ID=191 ('DICOM MPPS') is defined 
    			mppsAE = DbTools.getDicomAE(m_ImagingProxy, this, 191 /*AE ID*/, "DICOM MPPS");
    			if( mppsAE == null) 
    			{
    				RxLogWriter.writeLogMsg("MPPS enabled but AE not defined!" ); return;
    			} else
    			{
	    			Series ser = new Series();
		    		ser.setSeriesNumber(10);
		    		if( study != null) ser.setStudyID( study.getStudy().getStudyID());						    		
		    		ser.setSeriesInstanceUID( DicomTools.generateUID( m_CPatient.getPersonID()));
		    		int nDate = RxTimeTools.getDateInt();
		    		int nTime = RxTimeTools.getTimeInt();
		    		ser.setSeriesDate( nDate);
		    		ser.setSeriesTime( nTime);									    									    		
		    		ser.setModality( "XC");
		    		series = new CSeries( ser);
		    		
					RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
					pps = new PerformedProcedureStep();
					if (mppsSenderThread != null)
						mppsSenderThread.interruptThread();
					int nDevID = m_ClientWorkstation.getDeviceID();
					mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, pps, m_CPatient, m_WorklistEntry, study, series, nDevID, mppsAE, this.m_CLocalSettings);
					mppsSenderThread.startThread();
    			}
    		}

    		m_IntraCamActive = true;
    		m_IntraCamLaunching = false;
    		System.out.println("XRayModule:onCaptureCam:starting intracam process:");
    		if( bWebStart)
    		{
    			RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: starting (WebStart): " + exeCmd, true);
    			m_IntraCamProcess = Runtime.getRuntime().exec(exeCmd);
    		}
    		else
    		{
    			RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: starting: " + Arrays.toString(cmdList.toArray()), true);
    			ProcessBuilder pb = new ProcessBuilder(cmdList);
    			m_IntraCamProcess = pb.start();
    		}

			boolean bRetry = true;
    		try
    		{
    			Thread.sleep(1000 );
    			Registry registry = LocateRegistry.getRegistry( "127.0.0.1", REG_PORT, new RMISSLClientSocketFactory());

    			Remote remoteObject = registry.lookup( "ROMEXIS_INTRACAM");
    			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam communication started: remote:"+remoteObject.getClass().getName());
    			m_RMIEventListener = (IRMIEventListener) remoteObject;

    			m_RMIEventListener.eventReceived( 8);
    			bRetry = false;
    		}catch( Exception ex)
    		{
    			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam process not found: retry after 10 seconds" );
    		}

			// retry once after a longer wait
    		if( bRetry)
    		{
    			try
    			{
    				Thread.sleep(10000);
    				Registry registry = LocateRegistry.getRegistry( "127.0.0.1", REG_PORT, new RMISSLClientSocketFactory());

	    			Remote remoteObject = registry.lookup( "ROMEXIS_INTRACAM");
	    			RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam communication started: remote:"+remoteObject.getClass().getName());
	    			m_RMIEventListener = (IRMIEventListener) remoteObject;
	    			bRetry = false;
    			}catch( Exception ex)
	    		{
	    			System.out.println("XRayModule:onCaptureCam:error looking up remote in registry:"+ex);
	    			ex.printStackTrace(System.out);
	    			RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: ERROR: Communication with intracam process failed", ex);
	    		}
    		}


    		m_IntraCamProcess.waitFor();

    		// copy the remaining output of the process to System.out
    		int iBla = 0;
    		iBla = m_IntraCamProcess.getInputStream().available();
    		if( iBla > 0)
    		{
    			byte buf[] = new byte[iBla];
    			m_IntraCamProcess.getInputStream().read(buf);
    			System.out.write( buf);
    		}
    		iBla = m_IntraCamProcess.getErrorStream().available();
    		if( iBla > 0)
    		{
    			byte buf[] = new byte[iBla];
    			m_IntraCamProcess.getErrorStream().read(buf);
    			System.out.write( buf);
    		}
    		
    		RxLogWriter.writeLogMsg("XRayModule:onCaptureCam:intracam process ended");

    	} catch ( Exception e)
    	{
    		RxLogWriter.writeLogMsg("XRayModule: onCaptureCamThread: ERROR, intraCam process", e);
    		JOptionPane.showMessageDialog(this, "Failed to start intracam process, "+e.getMessage(), ResImg.L_INTRACAM_ERR, JOptionPane.ERROR_MESSAGE);
    	}
    	finally
    	{
    		m_IntraCamActive = false;
    		m_RMIEventListener = null;
    		m_IntraCamLaunching = false;
    	}
    	
    	
    	// read the PNG images PmIntraCam<n>.png left by the intracam process; the name of a file
    	// beginning with 'PmIntraCam_' holds the serial number of the device
    	try
    	{
    		int nCam = 0;
    		BufferedImage bi 							= null;
    		AbstractList<CDecodedImage>lstSaved         = new ArrayList<CDecodedImage>();
    		String strSerial                            = null;
    		do
    		{
    			try 
    			{
    				bi = null;
    				File f = null;
    				String strFile = FileTools.getTempDir() + "PmIntraCam" + nCam +".png";
    				bi = ImageIO.read(new File(strFile));
    				new File(strFile).delete();
    				LinkedList<File> llFiles = FileTools.findFilesBeginFromFolder(new File(FileTools.getTempDir()),"PmIntraCam_");
    				if( llFiles != null && llFiles.size() > 0)
    				{
    					for( int j = 0; j < llFiles.size(); j++)
    					{
    						f = llFiles.get(j);
    						strSerial = StrTools.getSubStringBetweenSeps( f.getName(), "_", "\\.");
    						if( strSerial == null) RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: Could not find/parse USB serial number");
    						else RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: Serial number: " + strSerial);
    						f.delete(); 
    					}    				
    				}
    			} catch ( Exception ex)
    			{
    				RxLogWriter.writeLogMsg("XRayModule:onCaptureCam:no image from intracam:" + ex);
    				break;
    			}
    			
    			if( bi != null)
    			{
	    			ImageInfo imgInfo   = new ImageInfo();
	    			imgInfo.setBitDepth( ImageTools.getBitDepth(bi));
	    			imgInfo.setImageFormat("jpg");
					if( m_CPatient != null) imgInfo.setPatientID( m_CPatient.getPersonID());
					if( m_CUser != null) imgInfo.setUpdatedBy( m_CUser.getPersonID());
					imgInfo.setImageType( 4);
					imgInfo.setImageSource( 2);
					
					try
					{
						byte byteArr[] = ImageTools.getImageAsByteArr(bi, imgInfo.getImageFormat());
						CImage newImage = new CImage( imgInfo, byteArr);
							
						if(m_CUser != null)
						{
								newImage.replaceAttribute(23, m_CUser.getPersonID());
								imgInfo.setOperatorID(m_CUser.getPersonID());							
						}
						if( strSerial != null) newImage.replaceAttribute( 19, strSerial);

						CStudy parentStudy = null;
						if(this.m_WorklistEntry != null)
						{
							PMDcmTools.addWorklistInfo( newImage, this.m_WorklistEntry);
						}
					    CImage imgObj = m_ImagingProxy.insertImage( m_CPatient, parentStudy, newImage, byteArr, m_ClientWorkstation.getDeviceID(), false);				    
						CDecodedImage cdimg = new CDecodedImage( imgObj);
						cdimg.setImage( bi);
						lstSaved.add( cdimg);
						
						// for MPPS: add image to MPPS series
						if( isMPPSOn ) { series.addImage( cdimg);}
					} catch( Throwable ex)
					{
						ex.printStackTrace(System.out);
						JOptionPane.showMessageDialog(this, "Failed to save image\n" + ex.getMessage(), ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
					}
				}
				nCam++;
    		}while(true);
    		
    		if( !lstSaved.isEmpty())
    		{
    			setCapturedImages( lstSaved, null, false, 2);    			
    		}
    		
    	}catch( Exception ex)
    	{
    		RxLogWriter.writeLogMsg("XRayModule:onCaptureCam: intracam error:" + ex);
    	}

    	if( isMPPSOn ) 
    	{
			if( mppsSenderThread != null) mppsSenderThread.interruptThread();
    		mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, null, pps, m_CPatient, m_WorklistEntry, study, series, m_ClientWorkstation.getDeviceID(), mppsAE, this.m_CLocalSettings);
    		mppsSenderThread.startThread();
    	}
    }

	
	private boolean initTwainLib()
	{
		if (m_TwainWrapper == null)
		{
	        final boolean IS_TWAIN_LOADED = TwainWrapper.isLoaded();
	        if( IS_TWAIN_LOADED == false)
	        {
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to load library PmTwainJ\n", ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
	        }
	        m_TwainWrapper = new TwainWrapper();                         // call init() only once
	        try
			{
	        	m_TwainWrapper.init();
			} catch (Throwable t)
			{
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to initialize TWAIN\n"+t.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
			}
    	}
		return true;
	}
	

	/**
	 * Wrap call to proscanner modal dialog
	 * 
	 * @param path
	 *            folder from which the ProScanner files are deleted
	 */
	private LinkedList<CDecodedImage> captureProScanner(CStudy study, CImagingPlan plan, String path)
	{
		Frame		frame = this.m_MainFrame;
		LinkedList<CDecodedImage> lstCdi = null;

		// delete (if existing) any file from previous scanner captures
		LinkedList<File> delFiles = FileTools.findFilesBeginFromFolder(new File(path), "_pm_proscanner_files_");
		for (File f : delFiles )
		{
			if (f.exists())
			{
				f.delete();
			}
		}

		// call modal dialog
		ProScannerCaptureDlg pscd = new ProScannerCaptureDlg(frame, (ResImg.L_TB_H_PROSCANNER + " - " + getPatientNameString(m_CPatient)),
				this.m_ImagingProxy, this.m_CPatient, this.isPatientPregnant(), this.getPrimaryToothMask(), 
				this.m_WorklistEntry, this.m_CUser, this.m_ClientWorkstation.getDeviceID(), study, plan, this.m_CLocalSettings, false);
		pscd.setVisible(true);

		// after dialog has been closed, get the images in variable 'lstCdi', and
		// (in case of plan) get updated plan, and set the images into the main panel
		if (pscd.getReturnValue() == JOptionPane.OK_OPTION )
		{
			lstCdi = pscd.getCapturedImages();

			if (lstCdi != null && plan != null && lstCdi.size() > 0)
			{
				// update plan
				plan = updatePlan(lstCdi, plan, study);

				// without a study, add retaken images to the study of the original image
				if (study == null)
				{
					for (PlanImage pi : plan.getPlanImages())
					{
						int rOfId = pi.getRetakeOfImageID();
						int imgID = pi.getImageID();

						if (rOfId > 0 && imgID > 0)
						{
							// run thru the images
							for (CDecodedImage cdi : lstCdi)
							{
								if (cdi.getImageID() == imgID)
								{
									// add the image to study defined by 'rOfId'
									try
									{
										study = m_ImgContext.addRetakeToStudy(m_ImagingProxy, rOfId, cdi, m_CUser.getPersonID());
									} catch (Throwable t)
									{
										JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" + t.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
				}

			}

			// delete the ProScanner files from the folder
			if ((lstCdi != null) && (lstCdi.size() > 0))
			{
				LinkedList<File> delProscannerFiles = FileTools.findFilesBeginFromFolder(new File(path), "_pm_proscanner_");
				for (File f : delProscannerFiles )
				{
					if (f.exists())
					{
						f.delete();
					}
				}
			}

			// set the captured images into the main panel
			if (lstCdi != null && lstCdi.size() > 0)
			{
				if ((study != null) && ((study.getStudy() == null) || (study.getStudy().getStudyID() == 0)))
				{
					study = null;
				}
				setCapturedImages(lstCdi, study, (study != null), 2);
			}
		}

		return lstCdi;
	}		

	
	
}
