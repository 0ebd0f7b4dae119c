package torrotor.capture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;

import belsatec.res.img.ResImg;

import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiTools;

import torrotor.res.ResImg3D;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;

/**
 * 
 *	Re-downloads original images from RecoPC and saves them to local database.
 *
 * 
 */
public class SmartPanRecoverer{
	NorreVia m_NORREVIA;
	IImagingServices m_didapiServices;
	IImagingProxy m_ImagingProxy;
	JComponent m_parent;
	String m_host;
	int m_port;
	
	private String m_basePath;
	private static boolean m_recoveryInProgress = false;
	private int m_wsId;
	private LinkedList<ImageParam> m_params = null;			//The params from Didapi are requested from Didapi only once.
	private int m_curLayer = 0;
	private String m_SmartPanUID = null;	//All images must have the same UID.
	private ProgressMonitor m_progMon;
	private static final int MIN_PROGRESS = 0;
	private static final int MAX_PROGRESS = 100;
	private static final int STARTED = 1;
	private static final int INIT_DONE = 10;
	private static final int IMAGES_MAX_PROGRESS = 90;
	private int m_curProgress = MIN_PROGRESS;
	
	
	/**
	 * 
	 * @param NORREVIA			NORREVIA connection for getting the metadata and images from RecoPC
	 * @param didapiServices	Services to send image contents to Didapi for reprocessing
	 * @param proxy				Proxy to save the image contents  
	 * @param parent			The parent JComponent
	 * @param host				The RecoPC host 
	 * @param port				NORREVIA port
	 * @param wsId				The id of the workstation
	 * 
	 */
	public SmartPanRecoverer(NorreVia NORREVIA, IImagingServices didapiServices, IImagingProxy proxy, JComponent parent, String host, int port,int wsId) {
		m_NORREVIA = NORREVIA;
		m_didapiServices = didapiServices;
		m_ImagingProxy = proxy;
		m_host = host;
		m_port = port;
		m_parent = parent;
		m_wsId = wsId;
	}
	
	
	/**
	 * 
	 * Starts the SmartPan recovery and shows a warning message, if the recovery is already in progress.
	 * 
	 * @param frameSetId					The identifier for the image
	 * @param operatorId					The operator id
	 * @param patient						The patient info
	 * @param patientIsPregnant				Whether a patient is pregnant 
	 */
	public void startRecovery(final String frameSetId, final int operatorId, final CPatient patient, final boolean patientIsPregnant) {
		if(m_recoveryInProgress){
			JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_RECOVERY_ALREADY_IN_PROGRESS, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(m_host == null || m_host.length() == 0 || m_port < 0){
			JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);	
			return;			
		}
		
		boolean didapiAvailable = false;
		if(m_didapiServices != null){
			didapiAvailable = m_didapiServices.isDidapiAvailable();
		}
		if(!didapiAvailable){
			JOptionPane.showMessageDialog(m_parent, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		m_progMon = new ProgressMonitor(m_parent, "", ResImg3D.MSG_SMARTPAN_RECOVERY_IN_PROGRESS, MIN_PROGRESS, MAX_PROGRESS);
		// With zero delays the monitor shows at once rather than after its default waiting time.
		m_progMon.setMillisToDecideToPopup(MIN_PROGRESS);
		m_progMon.setMillisToPopup(MIN_PROGRESS);
		
		m_progMon.setProgress(STARTED);
		RxLogWriter.writeLogMsg("SmartPanRecoverer: starting smartpan recovery for frameset: " + frameSetId);
		// Per-run state is cleared here, before the worker thread starts, so a second recovery
		// does not inherit the layer counter, UID or cached parameters of the first.
		m_params = null; 
		m_curLayer = 0;
		m_SmartPanUID = null;
		
		// The flag is set before the worker thread starts and is shared by all
		// recoverers, so a second call is refused by the in-progress check above.
		m_recoveryInProgress = true;
		new Thread(new Runnable(){	
			@Override
			public void run() {
				try {				
					boolean success = recover(frameSetId, operatorId, patient, patientIsPregnant);
					m_recoveryInProgress = false;
					if(success){					
						m_didapiServices.refreshImageListAndChangeModule();
					}
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("SmartPanRecoverer: exception in recovery thread!: ", e);
				} finally {
					m_recoveryInProgress = false;
				}
			}				
		}).start();	
		
	}

	
	/**
	 * 
	 * @return Whether recovery was canceled via the progress monitor. 
	 */
	private boolean isCanceled(){
		boolean canceled = false;		
		if(m_progMon != null){
			canceled = (m_progMon.isCanceled());
		}
		return canceled;
	}
	
	
	/**
	 * 
	 * Closes the progress monitor and shows up an error message.
	 * 
	 * @param msg 	Error message 
	 */
	private void showErrMessage(final String msg){
		// The message runs on the Swing event thread because callers are on the recovery thread.
		SwingUtilities.invokeLater(new Runnable(){
			@Override  
			public void run(){
				if(m_progMon != null){
					m_progMon.close();
				}				
				String title = ResImg3D.T_RECOVERY_FAILED;				
				JOptionPane.showMessageDialog(m_parent, msg, title, JOptionPane.ERROR_MESSAGE);
			}
		});
	}
	
	
	/**
	 * 
	 * Updates the progress bar
	 * 
	 * @param progress  New progress to be set 
	 */
	private void updateProgMon(final int progress){
		// m_curProgress is updated immediately on the worker thread so the next increment builds
		// on it, while the monitor itself is changed only on the event thread.
		m_curProgress = progress;
		SwingUtilities.invokeLater(new Runnable(){
			@Override  
			public void run(){	
				if(m_progMon != null){
					m_progMon.setProgress(progress);
				}
			}
		});	
	}

	
	/**
	 * 	Performs the SmartPan recovery:
	 * 	
	 * 	1. Fetches the list of available images and the metadata files from RecoPC
	 * 	2. Parses the images and the metadata
	 * 	3. Downloads the image files one by one and sends them to Didapi for reprocessing with sensor params from the metadata
	 * 	4. The images are then sent to ImagingProxy and saved locally to the database
	 * 	5. The temporary files are deleted.
	 * 
	 * @param frameSetId     			frameSetId to identify the images  
	 * @param operatorId				the operator Id of the user initiating the recovery
	 * @param patient					the currently selected Patient  
	 * @param patientIsPregnant			if the currently selected Patient is pregnant
	 * @return 							return, whether the recovery was successful or not.  
	 */
	public boolean recover(String frameSetId, int operatorId, CPatient patient, boolean patientIsPregnant){
		boolean success = false;
		try{
			String[]smartPanFiles = m_NORREVIA.getFileListForFrameSet(m_host, m_port, frameSetId);
			if(smartPanFiles == null || smartPanFiles.length == 0){			
				showErrMessage(ResImg3D.MSG_NO_IMAGES_FOR_FRAMESET);
				return success;
			}
			
			if(isCanceled()){
				showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);	
				return success;
			}
			
			
			// Any leftovers from an earlier run for the same frame set are wiped before new files
			// are fetched.
			m_basePath = initTargetFolder(frameSetId);
			File metadata = getMetadata(m_basePath, frameSetId);
			if(metadata == null){
				showErrMessage(ResImg3D.MSG_COULDNT_GET_IMG_PARAMS);
				return success;
			}
			
			if(isCanceled()){
				showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);	
				return success;
			}
			
			ArrayList<String> mergeLayers = m_NORREVIA.parseSmartPanImagesFromFileList(smartPanFiles);	
			if(mergeLayers.size() == 0){
				showErrMessage(ResImg3D.MSG_NO_IMAGES_FOR_FRAMESET);
				return success;
			}
			
			updateProgMon(INIT_DONE);
			
			m_curLayer = sortImagesByLayer(mergeLayers);			
			
			int[] reprocListParams = DidapiCaptureDlg.getImageFormat((short) 1);
			// Format code 1 selects JPEG output; any other code falls back to TIFF.
			String reprocFormat = (reprocListParams[0] == 1 ? "jpg" : "tif");					

			int pIdx = 0;		//Index, that adds the identifier 'processed' to the names of the processed files			
			// Integer division spreads the 90 image points over the layers; with 7 layers each
			// step is 12, ending at 10 + 84 = 94 rather than 90.
			int increment = IMAGES_MAX_PROGRESS / mergeLayers.size();
			
			for(String iLayer : mergeLayers){

				if(isCanceled()){
					showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);	
					return success;
				}
				
				
				//Actual drill down at the image level starts here
				String merLayerRawImgFile = m_basePath + iLayer; 
				// The canonical-path check rejects layer names such as "../x" that would resolve
				// outside the temporary folder, before anything is fetched or written there.
				if(!isInsideFolder(m_basePath, merLayerRawImgFile)){
					RxLogWriter.writeLogMsg("SmartPanRecoverer: image name outside of target folder: " + iLayer);
					showErrMessage(ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC);
					return success;
				}
				if(!m_NORREVIA.fetchSmartPanFile(m_host, m_port, iLayer, frameSetId, merLayerRawImgFile)){			
					showErrMessage(ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC);
					return success;
				}
				
				if(isCanceled()){
					showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);	
					return success;
				}
				
				
				// Each raw layer gets its own copy of the converted metadata named "<image>.txt"
				// beside it, for Didapi to pick up during reprocessing.
				File iLayerMetadataFile = new File(merLayerRawImgFile + ".txt");
				FileTools.copyFile(metadata, iLayerMetadataFile);
				
				// pIdx gives every processed file its own name, e.g. "processed0.jpg",
				// "processed1.jpg", so one layer's output never overwrites another's.
				String processedFileName = m_basePath + "processed" + pIdx + "." + reprocFormat;				
				pIdx++;
				int iResult = m_didapiServices.applyImageReprocessing(merLayerRawImgFile, processedFileName, (short)reprocListParams[1]);		

				// Didapi signals success with 1; any other code aborts the whole recovery and is
				// shown to the user.
				if(iResult != 1){
					showErrMessage(ResImg3D.MSG_FAILED_TO_REPROCESS_IMG + "\n\n" + ResImg.L_DIDAPI_CODE + ":" + iResult);
					return success;
				}
				
				if(isCanceled()){
					showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);	
					return success;
				}

				CImage cImg = createCImage(processedFileName, reprocFormat, patient, operatorId);
				// A layer whose CImage could not be built is skipped without saving, but the loop
				// continues and the layer counter is not advanced.
				if(cImg != null){
					addParameters(cImg, operatorId, patientIsPregnant);
					addProcessing(cImg);
					if(saveCImage(cImg, patient) == null){
						showErrMessage(ResImg3D.MSG_IMAGE_SAVE_FAILED);
						return success;
					}
				}
				updateProgMon(m_curProgress + increment);
			}
			success = true;
		} catch (Exception e){
			RxLogWriter.writeLogMsg("Img3DModule: failed to refetch Smartpan images", e);
		}finally{
			// Cleanup runs on every exit path, including cancellation and errors. The temporary
			// folder and everything downloaded into it are deleted.
			if(m_progMon != null){
				m_progMon.close();
			}
			if(m_basePath != null){
				FileTools.deleteAllFiles(new File(m_basePath)); 
			}
		}	
		return success;
	}
	

	
	/*
	 * 
	 * Whether the given file path resolves to a location inside the given folder.
	 */
	private static boolean isInsideFolder(String basePath, String filePath) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		// Appending the separator keeps a sibling folder that shares the prefix, e.g. base
		// "/tmp/abc" against "/tmp/abcd/x", from passing the startsWith test.
		if(!base.endsWith(File.separator)){
			base += File.separator;
		}
		return new File(filePath).getCanonicalPath().startsWith(base);
	}
	
	
	/*
	 * 
	 * The lower layers must be first. The lower layer has an alphabetically lower name,
	 * by definition.
	 */
	private int sortImagesByLayer(ArrayList<String> mergeLayers){
		// Plain lexicographic order, so "layer10" sorts before "layer2"; names must be padded for
		// the order to match the layers.
		Collections.sort(mergeLayers, new Comparator<String>(){
			@Override
			public int compare(String arg0, String arg1) {
				return arg0.compareTo(arg1);
			}		
		});
		// Always returns 1, which is used as the first layer number.
		return 1;
	}
	
	
	/**
	 * 
	 * @param cImg 		CImage to be saved
	 * @param patient	The patient info
	 * @return 			the saved CImage
	 */
	private CImage saveCImage(CImage cImg, CPatient patient){
		try{
			// When the insert fails, the error is logged and null is returned.
			cImg = m_ImagingProxy.insertImage(patient, null, cImg, cImg.getArrImage(), m_wsId, false);
		} catch (Exception e){
			RxLogWriter.writeLogMsg("SmartPanRecoverer: saveCImage: ", e);
			cImg = null;
		}
		return cImg;
	}

	
	
	/**
	 * 
	 * @param fileName		path and fileName of the file  
	 * @param imageFormat	the format of the image
	 * @param patient		the patient oject for which the image is to be saved
	 * @param operatorId	The operator id
	 * 
	 * This method creates the CImage object from the image file.
	 * 
	 * @return 				the CImage object that was created
	 */
	private CImage createCImage(String fileName, String imageFormat, CPatient patient, int operatorId){
		CImage cImg = null;
		try{
			ImageInfo imgInfo = new ImageInfo();
			imgInfo.setImageFormat(imageFormat);
			imgInfo.setPatientID(patient.getPersonID());
			imgInfo.setOperatorID(operatorId);
			imgInfo.setUpdatedBy(operatorId);
			imgInfo.setImageSource(1);
			imgInfo.setImageType(1);
			imgInfo.setPixelSize(127);
			imgInfo.setBitDepth((short)RxSettings.getGN(110, 16));

			byte[] bImg = FileTools.readAsBytes(fileName);
			cImg = new CImage(imgInfo, bImg);
		}catch (Exception e){
			RxLogWriter.writeLogMsg("SmartPanRecoverer: createCImage: ", e);
		}
		return cImg;
	}
	
	
	

	/* 
	 * 
	 * Adds the parameters of the physical sensor. The parameters are requested from Didapi only once. 
	 * 
	 * 
	 *  Add information on the layer, which is an increasing integer.
	 *  Also, all of the layers of a smartpan image must be tagged with the same UID.
	 */
	private void addParameters(CImage cImg, int userID, boolean isPregnant){
		if(isPregnant)cImg.replaceAttribute(CImage.AT_IS_PATIENT_PREGNANT, 1);
		cImg.replaceAttribute(CImage.AT_OPERATOR_ID, userID);
		// Layers are numbered from the value returned by sortImagesByLayer, so after sorting the
		// lowest name gets layer 1, the next 2, and so on.
		cImg.replaceAttribute(CImage.AT_SMARTPAN_LAYER, m_curLayer);			 
		m_curLayer++;
		// The UID is generated on the first saved layer and shared by all later layers, so they
		// stay grouped as one SmartPan image.
		if(m_SmartPanUID == null){
			m_SmartPanUID = DicomTools.generateUID(1);
		}
		cImg.replaceAttribute(CImage.AT_SMARTPAN_INSTANCE_UID, m_SmartPanUID);
		
		
		// Only the first layer gets the full Didapi parameter list; it is requested once per
		// recovery and later layers reuse the cached copy without parameter 107.
		if(m_params == null){
			LinkedList<ImageParam> iParams = m_didapiServices.getParamsFromDidapi();
			cImg.setImageParams(iParams);	//Parameters from Didapi, can be more than one parameter. Per image.
			/*	The following images get the parameters without parameter 107.    */
			m_params = new LinkedList<ImageParam>();
			for(ImageParam iParam : iParams){
				if(iParam.getParamNumber() != 107){
					m_params.add(iParam);
				}	
			}
		}else{
			cImg.setImageParams(m_params);
		}
	}
	


	/**
	 *	Processing information only for ImagingProxy  
	 *  
	 *  @param cImg	CImage
	 */
	private void addProcessing(CImage cImg){
		ImageInfo imgInfo = cImg.getImageInfo();
		if(DidapiTools.isBitewingProgram(cImg)){
			imgInfo.setImageSubType(20);
			ImageTools.addPreprocessOp(cImg, 155, 156, 157, 158, 159);
		}else{
			ImageTools.addPreprocessOp(cImg, 116, 117, 118, 119, 120);
		}
	}
	

	
	/**
	 * 
	 * Creates a temporary folder to save files for reprocessing. 
	 * Deletes all data from it, if there is any.
	 * 
	 * @param frameSetId base folder for all kind of images. This is added to the temporary folder.
	 * @return the path of the temporary folder
	 */
	private String initTargetFolder(String frameSetId){
		String tmpFileFolder = FileTools.getTempDir() + frameSetId + File.separator;
		File iFolder = new File(tmpFileFolder);
		FileTools.deleteAllFiles(iFolder);
		iFolder.mkdirs();
		return tmpFileFolder;
	}

	
	/**
	 * 	Fetches only the metadata from the Server!
	 * 
	 * @param basePath		Base path of the file
	 * @param frameSetId	Identifier for the image
	 * @return				The metadata file
	 */
	private File getMetadata(String basePath, String frameSetId){
		String metaDataPath = basePath + "metadata";
		File recoMetaFile = null;
		try{
			if(m_NORREVIA.fetchSmartPanFile(m_host, m_port, "metadata", frameSetId, metaDataPath)){
				String convertedMetadataBasePath = basePath + "didapiMetadata";
				if(RecoveryTools.convertMetadataFileToDidapiFormat(metaDataPath, convertedMetadataBasePath)){
					String finalMetadataFileName = convertedMetadataBasePath + ".txt";
					File finalMetadataFile = new File(finalMetadataFileName);
					// The converted file is copied to a ".txt" name and that copy is encrypted;
					// the unconverted and unencrypted copies stay in the base folder until
					// cleanup.
					FileTools.copyFile(new File(convertedMetadataBasePath), finalMetadataFile);
					RecoveryTools.encryptMetadataFile(finalMetadataFileName);
					recoMetaFile = finalMetadataFile;
				}else{
					RxLogWriter.writeLogMsg("SmartPanRecoverer: could not convert metadata to didapi format");
				}
			} 
		}catch (Exception e){
			RxLogWriter.writeLogMsg("SmartPanRecoverer: getMetadata for id: " + frameSetId, e);
		}
		return recoMetaFile;
	}
}
