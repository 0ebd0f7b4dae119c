package torrotor.module;
import java.awt.Cursor;
import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.ExportTools;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.implant.PlanController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceFactory;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Export3DDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Panel of the 3D imaging module. Export state (export folder, extra file paths, progress monitor)
 * lives in fields and is overwritten by every export.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices,ICloudSteward{

	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;

	/** The volumes from the database */
	public LinkedList<ImageInfo>	m_CTImages;
	public IRxApplication			m_App;
	public CLocalSettings 			m_CLocalSettings;
	public Device			  		m_ClientWorkstation;
	public CWorklistEntry	  		m_WorklistEntry;
	public ImageController			m_ImageController;

	/** UI Orientations for explorer and panoramic views */
	protected CrossCubeOrientation [] m_ExplorerOrientations;
	protected CubeOrientation [] m_PanoramicOrientations;

	/** current ui toolbar and buttons */
	public AbstractUI m_CurrentUI;

	public CPatient m_CPatient;
	protected CUser m_CUser;

	protected AbstractButton m_ButtonExport;

	protected final static Cursor WAIT_CURSOR 		=	Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR);
	protected final static Cursor DEFAULT_CURSOR 	=	Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR);

	protected boolean			m_AutoStart = false;

	private PlanController m_PlanController;

	private SliceFactory m_SliceFactory;

	public ProgressMonitor m_ProgressMonitor;

	String m_ExportFolder;

	LinkedList<String> alternativeImagePathList;

	/**
	 * @param skipDialog If true and destFolder and fileName are given, no dialog is shown
	 * @param destFolder Null if dialog to be shown, otherwise all destination parameters
	 * @return Paths to exported surface files, or null if cancelled or failed
	 */
	private LinkedList<String> export3DCase(boolean skipDialog, String destFolder, String fileName, boolean exportTypeNewImage,   boolean exportPros, boolean exportProForAsDcm, boolean exportIoScanPro, boolean skipRealExport,int rescaleFactor, boolean useDlgFields, boolean withFittedImplant) {
		// Reset on every call so paths from an earlier export are never returned again.
		alternativeImagePathList = new LinkedList<String>();

		String exportPath  = null;
		// The dialog is built even when it is not shown, because the folder, file name and export
		// type are read back from it.
		Export3DDlg dlg		= new Export3DDlg( this, m_ButtonExport, m_CLocalSettings, m_ImageController.getPixelSizeMM(),useDlgFields);

		// The dialog is skipped only when skipDialog is set and both destFolder and fileName are
		// non-null.
		boolean showSettings = !skipDialog || destFolder==null || fileName==null;

		//Set files when using showSettings mode
		if(showSettings){
			// Pre-fills the dialog with the caller's values. Export type 0 is the value that later
			// sets exportToFiles.
			if(useDlgFields){
				dlg.setFolder(destFolder);
				dlg.setFileName(fileName);
				dlg.setExportType(exportTypeNewImage ? 0 : 1);
			}

			UITools.centerOnComponent(this, dlg);
			dlg.setVisible(true);
			// Any nonzero return value means the dialog was cancelled. Nothing has been written
			// and no folder has been touched yet.
			if(dlg.getReturnValue() != 0 )
				return null;
		}else {//Set files if showSettings is false
			dlg.setFolder(destFolder);
			dlg.setFileName(fileName);
			dlg.setExportType(exportTypeNewImage ? 0 : 1);
		}

		// Without the dialog the defaults are 12-bit output and no annotations, cropping or
		// anonymizing.
		int scaleFactor = showSettings ? dlg.getRescaleFactor() : rescaleFactor;
		int bitDepth = showSettings ? dlg.getBitDepth() : 12;
		boolean exportAnnotation = showSettings ? dlg.getIncludeAnnotations() : false;
		boolean exportNerveCanal = showSettings ? dlg.getBurnNervesAndImlants() : false;
		boolean exportImplantsCylinders = showSettings ? dlg.getIncludeImplantsAndNerves() : false;
		boolean exportCroppedVolume = showSettings ? dlg.getExportCropped() : false;
		boolean exportAnonymized = showSettings ? dlg.getAnonymize() : false;
		// Without the dialog, exportPros writes either DICOM-style .pro files or .obj files, never
		// both, depending on exportProForAsDcm.
		boolean exportPro = showSettings ? 	dlg.getExportProface() 	: exportPros 	&& exportProForAsDcm;
		boolean exportProObj = showSettings ? 	dlg.getExportProfaceObj()	: exportPros 	&& !exportProForAsDcm;
		boolean exportIoScan = showSettings ? 	dlg.getExportIoScan() 	: exportIoScanPro;
		// Without the dialog, the segmented tooth export follows the same flag as the IO scan.
		boolean exportSegmentedTooth = showSettings ? 	dlg.getExportSegmentedTooth()	: exportIoScanPro;
		// A fitted implant can only be requested by the caller; the dialog path always uses false.
		boolean exportWithFittedImplant = showSettings ? 	false: withFittedImplant;
		boolean burnOnlySegmentedTooth = showSettings ? 	dlg.getBurnOffSegmentedTooth() : false;

		// Read from the dialog even when it was not shown.
		m_AutoStart = 				  dlg.getLauncherAutostart();
		int exportType				= dlg.getExportType();
		dlg.getViewSelection();

		boolean exportOriginal 		= showSettings ?	dlg.getExportOriginal() : true;
		boolean exportCompressed 	= showSettings ? 	dlg.getExportCompressed() : false;
		boolean exportAsNewImage 	= showSettings ? 	dlg.getExportAsNewImage() : false;
		boolean exportToFiles		= exportType == 0;
		// DICOM output is used for file exports (type 0) and for exports inserted as a new image.
		boolean exportToDicom		= exportToFiles || exportAsNewImage;
		boolean exportToISOImage 	= showSettings ? 	dlg.getExportToISOImage()			: false;
		boolean exportWithViewer 	= showSettings  && !exportAsNewImage ?  dlg.getExportWithViewer() : false;
		boolean exportToCD 			= showSettings ?	dlg.getExportToCD()				: false;
		String language  			= showSettings ?	dlg.getExportLanguage()			: "en";
		if(exportToCD || exportToISOImage || exportAsNewImage){
			// Temporary folder for CD, ISO and new image exports
			m_ExportFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
			File fExportFolder = new File(m_ExportFolder);
			if(fExportFolder.exists()){
				// Emptied first because the new-image step imports every .pro and .dcm file in
				// this folder, and the CD and ISO steps package the folder's contents.
				FileTools.deleteAllFiles(fExportFolder); //Clean
			}
			fExportFolder.mkdirs();
		}else{
			// Makes sure the folder ends with a separator, since file names are appended to it
			// directly.
			m_ExportFolder = dlg.getFolder();
			if(! m_ExportFolder.endsWith(File.separator))
				m_ExportFolder = m_ExportFolder + File.separator;
			//Ensure destination exist
			File exportFolder = new File(m_ExportFolder);
			exportFolder.mkdirs();
		}

		// Original raw image, put back when the export ends
		RawImage originalRawImage = null;

		// Both popup delays are 0, so the monitor appears at once.
		m_ProgressMonitor = new ProgressMonitor(this,ResImg3D.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 	0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		boolean exportDone 		= false;
		boolean guaranteeHeaderDone = false;
		CImage cimg  						= null;
		try {
			if(exportOriginal){
				// Only the full-scale original is used unchanged. The downsampled and scaled
				// copies set guaranteeHeaderDone, which is passed on to burnOverlayModels.
				if(scaleFactor == 1){
					cimg 		    = m_ImageController.getCImage();

				} else {
					System.out.println("Img3DModule:onExportImage:getting downsampled:"+scaleFactor);
					cimg = m_ImageController.getDownSampledCImage(scaleFactor);
					guaranteeHeaderDone = true;
				}
			}else{
				// Uses the first orientation of the explorer view when the UI key is "E", and of
				// the panoramic view otherwise.
				cimg = m_ImageController.getScaledCImage(scaleFactor, 2, (m_CurrentUI.getUIKey().equals("E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]));
				guaranteeHeaderDone = true;
			}
			m_ProgressMonitor.setProgress(10);
		}catch(Throwable exp){

			// A preparation failure is logged and shown, and the method returns null before any
			// file is written.
			exp.printStackTrace(System.out);
			String note  = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.writeLogMsg(note, exp);
			note += "\n";
			JOptionPane.showMessageDialog(this, note + exp, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);

			return null;
		}

		// Requests finalization and collection after a possibly large volume copy has been built.
		System.runFinalization();
		System.gc();

		if(cimg != null){
			// Saved so the image's raw data can be put back after burning and cropping.
			originalRawImage = cimg.getRawImage();
			// Overlays are burned for 12-bit output or when nerves or segmented teeth are
			// requested. Otherwise the maximum value is set to 32767.
			if(bitDepth == 12 || exportNerveCanal || burnOnlySegmentedTooth) {
				burnOverlayModels(cimg, bitDepth, exportNerveCanal, burnOnlySegmentedTooth, exportOriginal,  scaleFactor, guaranteeHeaderDone);
			} else {
				cimg.getRawImage().setMaxValue(Short.MAX_VALUE);
			}
			if(exportCroppedVolume) {
				SliceController sliceController = m_SliceFactory.getCorrectController("E");
				Point3d origoCrop = sliceController.getCropOrigin();
				Point3d cropSize = sliceController.getCrop();
				// The crop box comes from the explorer controller and is applied using the export
				// scale factor.
				ImageTools.cropRawImage(cimg.getRawImage(), origoCrop, cropSize, scaleFactor);
			}
			CStudy study = null;
			// The wait cursor is always replaced by the default cursor in the finally block below.
			m_ImageController.resetCursor();
			setCursor(WAIT_CURSOR);
			//			Step2: export cImg to series.
			String exportFileName = null;
			// Layout is folder + viewer image folder + file name + separator, for example
			// ".../<image folder>/case/".
			exportPath = m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator()  + dlg.getFileName() + FileTools.getFileSeparator() ;

			String filenameList[] = null;

			try {
				String clientAETtitle  = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

				CDecodedImage cimgValue = new CDecodedImage(cimg);
				// Window centre is the cube level minus 1000. For example, a level of 1400 gives a
				// centre of 400.
				cimgValue.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
				cimgValue.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
				//Original RawImage maxVoxelValue must be set on cloned object
				cimgValue.setMaxValue(cimg.getRawImage().getMaxValue());

				boolean writeScInfo			= false;
				String sliceNumberArg[]		= null;
				String sliceYLocArg[]		= null;

				if(exportWithViewer){
					File dstPathFile = new File(exportPath);
					dstPathFile.mkdirs();

					// When setting 56 is positive, the file name is built from the patient's name
					// instead of the dialog's name.
					if(m_CPatient != null && RxSettings.getGN( 56, 0)	> 0)
						exportFileName = ExportTools.getExportFilenameFromPatientName(m_CPatient, null, "Rx3D.DCM");
					else
						exportFileName = dlg.getFileName();

					//fileName may have .dcm extension
					filenameList = null;
					if(exportToDicom){
						// A name already ending in ".dcm" (any case) is used as is. Its last 4
						// characters are then dropped so that sibling files share the base name,
						// for example "case.DCM" gives "case_1.pro".
						if(!exportFileName.toLowerCase().endsWith(".dcm")){
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName + ".dcm";
						}else {
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName;
							// Name of file minus .dcm extension
							exportFileName = exportFileName.substring(0, exportFileName.length() - 4);
						}
					}else {
						filenameList = new String[1];
						// Non-DICOM output uses the name plus "_" as the file path passed to
						// saveImage.
						filenameList[0] = exportPath+exportFileName + "_";
					}

					m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);

					LinkedList<String> exportedFiles = new LinkedList<>();
					// With skipRealExport no volume is written and the list stays empty, so
					// dstFile falls back to filenameList[0].
					if(! skipRealExport){
						exportedFiles = DcmImage.saveImage(
								clientAETtitle,
								m_CPatient,
								cimgValue,
								true,
								exportToDicom,
								study,
								filenameList[0] ,
								null,
								false,
								false,
								exportAnonymized,
								1,
								writeScInfo,
								sliceNumberArg,
								sliceYLocArg,
								null,//fileIndex
								exportCompressed);
					}
					if(exportPro){
						m_ImageController.updateOverlays(1);
						try{
							if(m_ImagingProxy != null && m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									// Only overlays of type 1 with enabled state 3 are exported.
									// They are numbered from 1 in list order, for example
									// case_1.pro and case_2.pro.
									int proFaceCount = 1;
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName = exportPath + exportFileName + "_" + Integer.toString(proFaceCount)+".pro";
											alternativeImagePathList.add(proFileName);
											RxLogWriter.writeLogMsg("Exporting ProFaces.");
											SurfaceScanUI.exportProFace(proFileName, m_ImageController, ol);
											proFaceCount++;
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
					if(exportProObj){
						m_ImageController.updateOverlays(1);
						try{
							if(m_ImagingProxy != null && m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									int proFaceCount = 1;
									double pixelSizeMM = m_ImageController.getPixelSizeMM();
									// The largest of the three volume dimensions, passed to the
									// .obj writer.
									int maxcoord = Math.max(m_ImageController.getSizeX(), Math.max(m_ImageController.getSizeY(),m_ImageController.getSizeZ()));
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName =  exportFileName + "_" + Integer.toString(proFaceCount);
											String newPath = exportPath;
											RxLogWriter.writeLogMsg("Exporting ProFaces as .obj.");
											SurfaceScanUI.exportProFaceObj(newPath,proFileName, m_ImageController, ol,  maxcoord,  pixelSizeMM);
											proFaceCount++;
											this.alternativeImagePathList.add(newPath+proFileName+".obj");
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}

					if (exportIoScan || exportSegmentedTooth) {
						m_PlanController.onExport();
						// The returned list replaces alternativeImagePathList, so the STL paths
						// are added to the list that writeImageInfoFile receives.
						alternativeImagePathList=exportFittedSTL(exportFileName,exportPath,alternativeImagePathList, exportIoScan, exportSegmentedTooth,exportWithFittedImplant);
					}

					String dstFile = filenameList[0];
					// For non-DICOM output the written files are sorted and the first one stands
					// for the series.
					if(! exportToDicom && exportedFiles != null && exportedFiles.size() > 0)
					{
						Collections.sort(exportedFiles);
						dstFile = exportedFiles.getFirst();
					}
					// Image values are only exported for the uncropped original at scale factor 1.
					if(! exportCroppedVolume && exportOriginal && scaleFactor == 1){
						m_ImageController.storeCurrentView();
						TransferTools.exportCImageValues(cimg, filenameList[0], exportAnnotation, exportImplantsCylinders,exportIoScan,exportSegmentedTooth, exportWithFittedImplant, m_App.isModuleOrFeatureLicensed(3)||m_App.isModuleOrFeatureLicensed(4));
					}
					writeImageInfoFile(dstFile, cimgValue,	exportAnonymized, exportToDicom,alternativeImagePathList);
				}else{
					filenameList = null;
					exportFileName = dlg.getFileName();
					// An empty file name falls back to "foo".
					if (exportFileName.length() == 0)
						exportFileName = "foo";

					if(exportWithViewer)
					{
						File dstPathFile = new File(exportPath);
						dstPathFile.mkdirs();
					}
					else
					{
						exportPath = m_ExportFolder;
					}

					if(exportToDicom){
						if(!exportFileName.toLowerCase().endsWith(".dcm")){
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName + ".dcm";
						}else {
							filenameList = new String[1];
							filenameList[0] = exportPath + exportFileName;
							// Name of file minus .dcm extension
							exportFileName = exportFileName.substring(0, exportFileName.length() - 4);
						}
					}else {
						filenameList = new String[1];
						filenameList[0] = exportPath + exportFileName + "_";
					}
					LinkedList<String> exportedFiles = new LinkedList<>();
					if(! skipRealExport){
						exportedFiles = DcmImage.saveImage(
								clientAETtitle,
								m_CPatient,
								cimgValue,
								true,
								exportToDicom,
								study,
								filenameList[0] ,
								null,
								false,
								false,
								exportAnonymized,
								1,
								writeScInfo,
								sliceNumberArg,
								sliceYLocArg,
								null,
								exportCompressed);
					}
					if(exportPro){
						m_ImageController.updateOverlays(1);
						try{
							if(m_ImagingProxy != null && m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									int proFaceCount = 1;
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName = exportPath + exportFileName + "_" + Integer.toString(proFaceCount)+".pro";
											alternativeImagePathList.add(proFileName);
											RxLogWriter.writeLogMsg("Exporting ProFaces.");
											SurfaceScanUI.exportProFace(proFileName, m_ImageController, ol);
											proFaceCount++;
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
					if(exportProObj){
						try{
							m_ImageController.updateOverlays(1);
							if(m_ImagingProxy != null &&  m_ImageController.imageAvailable()){
								LinkedList <Overlay> overlayList = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
								if(overlayList != null){
									int proFaceCount = 1;
									double pixelSizeMM = m_ImageController.getPixelSizeMM();
									int maxcoord = Math.max(m_ImageController.getSizeX(), Math.max(m_ImageController.getSizeY(),m_ImageController.getSizeZ()));
									for(Overlay ol : overlayList){
										if((ol.getType() == 1) && (ol.getEnabled() == 3))
										{
											String proFileName =  exportFileName + "_" + Integer.toString(proFaceCount);
											String newPath = exportPath;
											RxLogWriter.writeLogMsg("Exporting ProFaces as .obj.");
											// The .obj path is listed before the write, so it
											// stays listed even if the write throws.
											this.alternativeImagePathList.add(newPath+proFileName+".obj");
											SurfaceScanUI.exportProFaceObj(newPath,proFileName, m_ImageController, ol,  maxcoord,  pixelSizeMM);
											proFaceCount++;
										}
									}
								}
							}
						}catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
					if(exportIoScan||exportSegmentedTooth){
						System.out.println("Img3DModule:export3DCase:includeIOScan:"+alternativeImagePathList.size());
						m_PlanController.onExport();
						alternativeImagePathList=exportFittedSTL(exportFileName,exportPath,alternativeImagePathList, exportIoScan, exportSegmentedTooth,exportWithFittedImplant);
						System.out.println("Img3DModule:export3DCase:includeIOScan:"+alternativeImagePathList.size());
					}

					String dstFile = filenameList[0];
					if(! exportToDicom && exportedFiles != null && exportedFiles.size() > 0)
					{
						Collections.sort(exportedFiles);
						dstFile = exportedFiles.getFirst();
					}
					// In this branch the info file is written only when the dialog fields were not
					// pre-filled.
					if(!useDlgFields)
						writeImageInfoFile(dstFile, cimgValue,	exportAnonymized, exportToDicom,alternativeImagePathList);
					if(!exportCroppedVolume && exportOriginal && scaleFactor == 1){
						m_ImageController.storeCurrentView();
						TransferTools.exportCImageValues(cimg, filenameList[0], exportAnnotation, exportImplantsCylinders, exportIoScan,exportSegmentedTooth, exportWithFittedImplant, m_App.isModuleOrFeatureLicensed(3)||m_App.isModuleOrFeatureLicensed(4));
					}
				}

				// Reached only when every step above succeeded. Only then are the settings saved
				// below.
				exportDone = true;

			}catch(Throwable exp){
				exp.printStackTrace(System.out);
				String msg  = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + (filenameList != null ? filenameList[0] : null) + "\n" + exp;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
			finally{
				setCursor(DEFAULT_CURSOR);
			}

			//		Step3: burn, write ISO, add viewer or insert as new image
			if(exportToCD){

				// Burning and ISO creation report progress from 25 to 100, and the temp folder
				// contents are deleted afterwards.
				ExportTools.exportWithViewerAndBurn(this, m_ExportFolder, m_App, m_ProgressMonitor,25, 100,exportWithViewer, m_AutoStart,language);
				deleteExportTempFiles();
			}
			else if(exportToISOImage){
				String isoPath = dlg.getFolder() + File.separator + exportFileName;
				String isoFolder = dlg.getFolder() + File.separator;
				new File(isoFolder).mkdirs();
				// ".iso" is appended unless the name already ends with it (any case).
				if(isoPath.toLowerCase().endsWith(".iso") == false)
					isoPath += ".iso";

				ExportTools.exportWithViewerToISO(this, isoPath, m_ExportFolder, m_App, m_ProgressMonitor,25, 100,exportWithViewer, m_AutoStart, language);
				deleteExportTempFiles()  ;
			}
			else if(exportWithViewer) {
				// Here the viewer files are added in the chosen folder itself, so nothing is
				// deleted afterwards.
				ExportTools.exportWithViewer(this, m_ExportFolder, m_App, m_ProgressMonitor,99, 100, m_AutoStart, language);
			}
			else if(exportAsNewImage) {
				try {
					File exportFolder = new File(m_ExportFolder);
					if(exportFolder.exists()){
						File[] resultFiles = exportFolder.listFiles();
						CImage newCImage = null;
						// Each .pro file is imported as a surface, and each .dcm file is inserted
						// as a new image under the current patient with no study. newCImage keeps
						// the last inserted one.
						for(File f : resultFiles){
							if(f.getName().toLowerCase().endsWith(".pro")) {
								onImportProFaceImage(f,false);
							}else if(f.getName().toLowerCase().endsWith(".dcm")) {
								DcmImage dcmImage = new DcmImage();
								dcmImage.loadFile(f);
								CImage toInsertCImage =  dcmImage.getCDImage().getCImage();
								toInsertCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
								toInsertCImage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());
								// The series description is prefixed with the file name only if it
								// exists. A missing description stays null.
								String serDescr = toInsertCImage.getStringAttrib(2);
								if(serDescr != null)
									serDescr = dlg.getFileName() + " " + serDescr;
								if(m_WorklistEntry != null)
									PMDcmTools.addWorklistInfo(toInsertCImage, m_WorklistEntry);
								else
									PMDcmTools.addWorkstationInfo(toInsertCImage);

								newCImage = m_ImagingProxy.insertImage( m_CPatient, /*CStudy study*/ null, toInsertCImage, toInsertCImage.getArrImage(), 0, false);
								TransferTools.importCImageValues(newCImage, f.getAbsolutePath());

								// update serie description
								ImageAttrib serDescAttrib = new ImageAttrib();
								serDescAttrib.setAttribType(2);
								serDescAttrib.setStringValue(serDescr);
								newCImage.replaceAttribute(serDescAttrib);
								DicomTools.generateImageInstanceUID(newCImage);

								m_ImageController.updateImage(this, newCImage);

								findAndImportRelatedIOScanImplants(f);

							}
						}
						// The prompt and temp file cleanup happen only when at least one DICOM
						// file was inserted.
						if(newCImage != null){
							if(m_ProgressMonitor != null)
								m_ProgressMonitor.close();
							int returnVal = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST +  ". " + ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING + "?", ResImg3D.L_EXPORT, JOptionPane.YES_NO_OPTION);

							if(returnVal == JOptionPane.YES_OPTION){
								// The current image is cleared before the new volume is read back
								// from the database.
								setCImage(null, false);
								ImageInfo imginfo = newCImage.getImageInfo();
								CImage cImage  = readImageFromDB(imginfo, false);
								setCImage(cImage, true);
							}else {
								// update the images view
								ImageInfo newVolume = new ImageInfo(newCImage.getImageInfo());
								if(m_CTImages == null)
									m_CTImages = new LinkedList<ImageInfo>();
								// The new volume goes to the front of the list so it is shown
								// first.
								m_CTImages.addFirst(newVolume);

								setImageList(m_CTImages, false,false);
							}
							deleteExportTempFiles() ;
						}

					}
				}catch(Exception exp){
					exp.printStackTrace(System.out);
				}
			}

		}

		// The monitor is closed and the raw image is restored whether or not the export succeeded.
		if(m_ProgressMonitor != null)
			m_ProgressMonitor.close();
		// restore raw image
		if(originalRawImage != null)
			cimg.setRawImage(originalRawImage);

		if(exportDone)
			try {
				// Settings are stored for this workstation's device ID. A failure here is shown
				// but does not change the return value.
				dlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			} catch (Throwable exp) {
				exp.printStackTrace(System.out);
				String msg  = exp.getMessage();
				RxLogWriter.writeLogMsg(msg,true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}

	// Only a cancelled dialog or a failed preparation returns null. A failed write still returns
	// the paths collected so far.
	return  alternativeImagePathList ;
	}
}
