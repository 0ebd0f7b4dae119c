package renvitec.tools;

import com.lansazo.dicom.DicomException;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.uikit.RxOptionPane;

import sytavio.radiology.RadiologyController;

import renvitec.ui.ExportDlg;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.CEmail;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class ImgExporter
{
    public static final String INFO_FILE_SUFFIX = ".txt";
    private static int m_exportAllOverwriteAnswer;
    private static ProgressMonitor m_ProgressMonitor;
    
    /** Private constructor to prevent object creation */
    private ImgExporter()
    {   
    }
    
    /** Export the viewed dicom images. 
     * @param parent The display parent (for error message boxes)
     * @param patient The current patient object
     * @param localSettings The local settings object
     * @param user The current user
     * @param app The romexis application object
     * @param frame The MainImageFrame which contains the image frames panels
     */
    public static void exportDicomImages(Component parent, CPatient patient, CLocalSettings localSettings,
    		CUser user, IRxApplication app, MainImageFrame frame)
    {
    	exportDicomImages(parent, patient, localSettings, user, app, frame, false);
    }
    
    /** Export the viewed dicom images.
     * @param parent The display parent (for error message boxes)
     * @param patient The current patient object
     * @param localSettings The local settings object 
     * @param app The romexis application object     
     * @param user The current user
     * @param frame The MainImageFrame which contains the image frames panels     
     * */
    public static void exportDicomImages(Component parent, CPatient patient, CLocalSettings localSettings,
    		CUser user, IRxApplication app, MainImageFrame frame, boolean patientLinkExists)
    {  
    	// Nothing to export when no image is open. The warning is shown and no dialog appears.
    	if(frame.getImageCount() == 0)
    	{
    		JOptionPane.showMessageDialog(parent, 
    				ResImg.T_OPEN_IMAGE_FOR_EXPORT, 
    				ResImg.L_2DEXPORT, 
    				JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	JFrame mainFrame = app.getMainFrame();
        IResourceProxy resourceProxy = app.getResourceProxy();
        IBaseProxy baseProxy = app.getBaseProxy();
        IImagingProxy imagingProxy = app.getImagingProxy();        
        IDentalRecordServices dentalServices = (IDentalRecordServices)app.getServiceProvider(IDentalRecordServices.class);
        Device clientWS = app.getClientWorkstation();
    	
        LinkedList imageList = new LinkedList();
        LinkedList frameImages = frame.getViewedImages(imageList);
        
        ExportDlg dlg = new ExportDlg(mainFrame, parent, patient, localSettings, frameImages.size(), true, false, patientLinkExists);
        dlg.setVisible(true);	  
        // Dialog settings are saved even when the user cancels, so changed options persist.
        if(dlg.getReturnValue() != JOptionPane.OK_OPTION) 
        {    
        	updateExportSettings(parent, clientWS, dlg, baseProxy);
            return;
        }
        
        boolean isExportToISOSelected = dlg.isExportToISOSelected();
        boolean isBurnToCDSelected    = dlg.isBurnToCDSelected();
        boolean isExportWithViewerSelected = dlg.isExportWithViewerSelected();
        boolean isAutoLaunchSelected  = dlg.isAutoLaunchSelected();
        String  selectedLanguage      = dlg.getSelectedLanguage();
        String  folder = dlg.getFolder();
        
        boolean isBurnProcess = false;
	    // ISO and CD output is first staged in a temp "viewer" folder, which is emptied
	    // beforehand. The ISO itself is later written to the dialog folder.
	    if (isExportToISOSelected || isBurnToCDSelected)
	    {
	      isBurnProcess = true;
	      folder = (FileTools.getTempDir() + "viewer");
	      File f = new File(folder);
	      if (f.exists()) {
	        FileTools.deleteAllFiles(f);
	      }
	    }
	    else
	    {
	      folder = dlg.getFolder();
	      File folderFile = new File(folder);
	    }
	    String  fileName = dlg.getFileName();
        File folderFile;
        String realFolderPath = folder;
	      
	    // With the viewer, images go into a per-export subfolder of the viewer image folder inside
	    // the target folder, so the viewer can find them.
	    if (isExportWithViewerSelected) {
	        realFolderPath = folder + FileTools.getFileSeparator() +
	        ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + fileName + FileTools.getFileSeparator();
	    }
	    folderFile = new File(realFolderPath);
	    folderFile.mkdirs();
	      
        int exportType = dlg.getExportType();
        boolean exportRawDICOM      = false;
        boolean anonymize           = dlg.isAnonymizeDICOMSelected();
        // Burning always writes info files, whether or not the dialog checkbox is set.
        boolean writeInfoFile       = dlg.isWriteInfoFileSelected() || isBurnProcess;
        boolean regenerateHeader    = dlg.isRegenerateDICOMHeadersSelected(); 
        
        // Export type 0 is raw DICOM; any other type goes through the header-handling path.
        if (exportType == ExportDlg.TYPE_PROCESSED_IMAGES) {
          exportRawDICOM = true;
        }
        int currentImageIndex = 1;
        int numImages = frameImages.size();
        // Each image counts 10 progress units. The viewer step adds 50. Example: 3 images with
        // viewer gives a maximum of 80.
        int stopVal = 10 * numImages;
        
        ProgressMonitor prgMonitor = null;
	    // A single plain export shows no progress monitor, so prgMonitor may stay null and the
	    // background steps receive null.
	    if ((numImages > 1) || (isExportWithViewerSelected))
	    {
	      if (isExportWithViewerSelected) {
	        stopVal += 50;
	      }
	      prgMonitor = new ProgressMonitor(dlg, ResImg.T_EXPORT_IMAGES, ResImg.T_PLEASE_WAIT, 0, stopVal);
	      prgMonitor.setMillisToDecideToPopup(0);
	      prgMonitor.setMillisToPopup(0);
	      prgMonitor.setProgress(0);
	    }
	    
	    for (Iterator i = frameImages.iterator(); i.hasNext();)
	    {
	        CDecodedImage img = (CDecodedImage)i.next();	      
	      
	        boolean success = exportDicomImage(parent, img, realFolderPath, fileName, exportRawDICOM,
	          numImages, currentImageIndex, regenerateHeader, anonymize, writeInfoFile, patient, 
	          ExportTools.getOperatorForImage(resourceProxy, img.getImageInfo()), localSettings, clientWS, imagingProxy);
	      
	        if ((success == true) && (dentalServices != null)) {
	        	dentalServices.insertImageExportedCaseHistoryNote(img.getCImage(), user);
	        }
	        
	        if (prgMonitor != null) {
	        	prgMonitor.setProgress(currentImageIndex * 10);
	        }
	        currentImageIndex++;
	    }
	    
	    if ((isExportToISOSelected) || (isBurnToCDSelected))
	    {
	      String isoExt = ".iso";
	      if (!fileName.toLowerCase().endsWith(isoExt)) {
	          fileName = fileName + isoExt;
	      }
	      String isoFolder = dlg.getFolder();
	      folderFile = new File(isoFolder);      
	      folderFile.mkdirs();
	        
	      String isoFileName = isoFolder + FileTools.getFileSeparator() + fileName;
	      final String isoFileName2 = isoFileName;
	      final String realFolderPath2 = folder;
	      final ProgressMonitor prgMonitor2 = prgMonitor;
	      
	      final boolean isExportToISOSelected2 = isExportToISOSelected;
	      final boolean isBurnToCDSelected2 = isBurnToCDSelected;
	      final boolean isExportWithViewerSelected2 = isExportWithViewerSelected;
	      final boolean isAutoLaunchSelected2 = isAutoLaunchSelected;
	      final int currentImageIndex2 = currentImageIndex;
	      final int stopVal2 = stopVal;
	      final String selectedLanguage2 = selectedLanguage;
	      

	      final Component parent2 = parent;
	      // ISO and burn work runs on its own thread. Progress continues from the image count and
	      // the stop value reached here.
	      Thread createISO = new Thread(new Runnable()
	      {
	        @Override
	        public void run()
	        {
	          if (isExportToISOSelected2) {
	              ExportTools.exportWithViewerToISO(parent2, isoFileName2, realFolderPath2, app,
	            		  prgMonitor2, currentImageIndex2, stopVal2, isExportWithViewerSelected2,
	            		  isAutoLaunchSelected2, selectedLanguage2);
	          } else if (isBurnToCDSelected2) {
	              ExportTools.exportWithViewerAndBurn(parent2, realFolderPath2, app,
	            		  prgMonitor2, currentImageIndex2, stopVal2, isExportWithViewerSelected2, 
	            		  isAutoLaunchSelected2, selectedLanguage2);
	          }
	        }
	      });
	      createISO.start();
	    }
	    else if (isExportWithViewerSelected)
	    {
	    	final String realFolderPath2 = folder;
	    	final ProgressMonitor prgMonitor2 = prgMonitor;	    	
	    	final boolean isAutoLaunchSelected2 = isAutoLaunchSelected;	    	
	    	final String selectedLanguage2 = selectedLanguage;
	    	final int currentImageIndex2 = currentImageIndex;
	    	final int stopVal2 = stopVal;

	    	final Component parent2 = parent;
	    	Thread exportWithViewer = new Thread(new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			ExportTools.exportWithViewer(parent2, 
	    					realFolderPath2, app, prgMonitor2, currentImageIndex2, stopVal2, 
	    					isAutoLaunchSelected2, selectedLanguage2);
	    		}
	    	});
	    	exportWithViewer.start();
	    }
	    // The burn and viewer threads may still be running when settings are saved, since they are
	    // not joined.
	    imageList.clear();
	    imageList = null;
        
	    updateExportSettings(parent, clientWS, dlg, baseProxy);
    }
    
    /** Export the displayed dicom image.
     * @param parent The display parent (for error message boxes)
     * @param patient The current patient object
     * @param localSettings The local settings object 
     * @param user The current user
     * @param app The romexis application object
     * @param image The CDecodedImage object
     * @param folder The export folder
     * @param filename The filename for the exported images
     * */    
    public static void exportDicomImage(Component parent, CPatient patient, CLocalSettings localSettings,
    		CUser user, IRxApplication app, CDecodedImage image, String folder, String filename)
    {     
    	IResourceProxy resourceProxy = app.getResourceProxy();
        IImagingProxy imagingProxy = app.getImagingProxy();        
        IDentalRecordServices dentalServices = (IDentalRecordServices)app.getServiceProvider(IDentalRecordServices.class);
        Device clientWS = app.getClientWorkstation();  
        
        String folderPath = folder;
        
        boolean successful = exportDicomImage(parent, image, folderPath, filename, true, 1, 1, true, false, false, patient, 
        		ExportTools.getOperatorForImage(resourceProxy, image.getImageInfo()), localSettings, clientWS, imagingProxy);
        
        if ((successful == true) && (dentalServices != null)) {
        	dentalServices.insertImageExportedCaseHistoryNote(image.getCImage(), user);
        }
    }
    
    /** Export the displayed dicom image.
     * @param parent The display parent (for error message boxes)
     * @param image The CDecodedImage
     * @param folder The export folder
     * @param filename The filename for the exported images
     * @param exportRawDICOM The flag to export the dicom image in original format
     * @param numImages The number of images (used to build the filename)
     * @param imageNum The current exported image number (used to build the filename)
     * @param regenerateHeader The flag which marks if the new dicom header should be created
     * @param anonymize The flag to anonymize the DICOM image
     * @param writeInfoFile The flag to write the image text info file
     * @param localSettings The local settings object 
     * @param clientWS The Client workstation object
     * @return true if the image was exported */
    private static boolean exportDicomImage(Component parent, CDecodedImage image, String folder, String filename,
                                        boolean exportRawDICOM, int numImages, int imageNum,
                                        boolean regenerateHeader, boolean anonymize, boolean writeInfoFile, 
                                        CPatient patient, CPerson operator, CLocalSettings localSettings, Device clientWS, IImagingProxy imagingProxy)
    {      
        String defaultFileNameSuffix = ".DCM";
    	String infoFileExtension = INFO_FILE_SUFFIX;
        boolean isConfirmOverWrite = true;
        boolean overWrite = false;
        
        // With several images, the number goes before the extension, for example "scan_2.DCM" and
        // "scan_2.txt". A single file keeps an extension the user already typed.
        if (numImages > 1)
        {
            defaultFileNameSuffix = "_" + imageNum + defaultFileNameSuffix;
            infoFileExtension = "_" + imageNum + infoFileExtension; 
        }
        else if (filename.toLowerCase().endsWith(defaultFileNameSuffix.toLowerCase())) {
            defaultFileNameSuffix = "";
        }
        
        String filePath = folder + FileTools.getFileSeparator() + filename + defaultFileNameSuffix;
        String exportInfoFilePath = folder + FileTools.getFileSeparator() + filename + infoFileExtension;
        
        // isConfirmOverWrite is always true here, so an existing file always causes a prompt.
        if ((isConfirmOverWrite) && (new File(filePath).exists()))
        {
        	int answer = JOptionPane.showConfirmDialog(parent, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + filePath, 
        		ResImg.L_2DEXPORT, JOptionPane.YES_NO_OPTION);
            
            if (answer != JOptionPane.YES_OPTION) {
                return false;
            }
        }
              
        if (exportRawDICOM)
        {
            overWrite = true;
        }
        else if ((image != null) && (image.getCImage() != null) && (image.getCImage().getImageInfo() != null) && 
                (image.getCImage().getImageInfo().getImageFormat() != null) && (image.getCImage().getImageInfo().getImageFormat().equalsIgnoreCase("DCM")) &&
                (!regenerateHeader))
        {
            CImage imageToExport = new CImage(image.getCImage().getImageInfo(), null);
            imageToExport.setAttributes(image.getCImage().getAttributes());

            byte[] origData;
            try
            {
                origData = imagingProxy.getOrigImageData(imageToExport);
            } catch (Throwable exc)
            {
                String msg = ResImg.E_GET_IMAGE_FROM_SERVER + '\n' + exc;
                RxLogWriter.writeLogMsg(msg, false);
                JOptionPane.showMessageDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return false;
            }

            try
            {
                FileTools.writeByteArr(filePath, origData, false);
            } catch (Throwable exc)
            {
                String msg = ResImg.E_WRITE_IMAGE_FAILED + '\n' + filePath + '\n' + exc;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (writeInfoFile) {
                writeInfoFile(image, "DCM", patient, operator, exportInfoFilePath, anonymize);
            }
            
            return true;
        }
        
        try
        {
            // All other cases are written through DcmImage. Raw DICOM export passes overWrite
            // true, since the user already confirmed above.
            DcmImage.saveImage(localSettings.getDefaultClientAeTitle(clientWS.getDeviceID()),
                               patient, image, exportRawDICOM, false,
                               null, filePath, null, overWrite, 
                               anonymize, 1, false, null, null);
            
        }
        catch (DicomException exc)
        {
            RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", exc);
            RxLogWriter.writeStackTrace(exc);
                        
            return false;
        }
        catch (IOException e)
        {
            RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", e);
            RxLogWriter.writeStackTrace(e);
            
            return false;
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", e);
            RxLogWriter.writeStackTrace(e);
            
            return false;
        }
        
        if (writeInfoFile) {
            writeInfoFile(image, "DCM", patient, operator, exportInfoFilePath, anonymize);
        }
        
        return true;
    }
    
    /** Write the image text info file.
     * Wrapper routine
     * @param image the image object which contains the measurements and findings
     * @param imageFormat the image format 
     * @param patient the patient object
     * @param operator the operator object          
     * @param filePath The path and filename for the image text info file
     * @param exportSelected flag that indicates if the export or import image format is used
     */
    public static void writeInfoFile(CDecodedImage image, String imageFormat, CPatient patient,          
                                        CPerson operator, String filePath, boolean exportSelected)
    {
    	writeInfoFile(image, imageFormat, patient, operator, filePath, exportSelected, false, null, null);
    }
    
    /** Write the image text info file
     * @param image the image object which contains the measurements and findings
     * @param imageFormat the image format 
     * @param patient the patient object
     * @param operator the operator object          
     * @param filePath The path and filename for the image text info file
     * @param exportSelected flag that indicates if the export or import image format is used
     * @param reportFootNote the report footnote string         
     */
    public static void writeInfoFile(CDecodedImage image, String imageFormat, CPatient patient,          
                                        CPerson operator, String filePath, boolean exportSelected, String reportFootNote)
    {
    	writeInfoFile(image, imageFormat, patient, operator, filePath, exportSelected, false, null, reportFootNote);
    }
    
    /** Write the image text info file. 
     * @param image the image object which contains the measurements and findings
     * @param imageFormat the image format 
     * @param patient the patient object
     * @param operator the operator object          
     * @param filePath The path and filename for the image text info file
     * @param exportSelected flag that indicates if the export or import image format is used
     * @param isChart determines if findings, diagnoses, records are printed 
     * (used for printing the findings as chart)             
     * @param findingLines the findings text lines (used for printing the findings as chart)
     * @param reportFootNote the report footnote string
     */
    public static void writeInfoFile(CDecodedImage image, String imageFormat, CPatient patient,          
                                        CPerson operator, String filePath, boolean exportSelected,
                                        boolean isChart, LinkedList<String> findingLines, String reportFootNote)
    {
        try
        {
            // The findings are refreshed onto the image before the info file is written, so that
            // it includes current findings and diagnoses.
            CImage cImage = image.getCImage();
            ImageInfo exportImageInfo = new ImageInfo(cImage.getImageInfo());
            exportImageInfo.setImageFormat(imageFormat);
            
            
            // update the findings and diagnoses to the image
            RadiologyController radioController = RadiologyController.getInstance();
            if(radioController != null)
            	radioController.updateFindingsToCImage(cImage, false);
            
            ExportTools.writeImageInfoFile(cImage, patient, operator, filePath, 
            		exportImageInfo, exportSelected, 
            		isChart, findingLines, reportFootNote);
        }
        catch (Throwable throwable)
        {
            RxLogWriter.writeLogMsg("ImgExporter: writeInfoFile: Error writing infoFile: ", throwable);
        } 
    }

    /** Export the specified images to external format.
     * @param parent The parent for message boxes
     * @param localSettings The local setting object
     * @param user The current user
     * @param patient The patient object
     * @param app The romexis application object
     * @param imagesToExport The images to export
     */
    public static void exportImages(Component parent, CLocalSettings localSettings, CUser user,
    		CPatient patient, IRxApplication app, LinkedList<CDecodedImage> imagesToExport)
    {
    	exportImages(parent, localSettings, user, patient, app, false, 
    			null, imagesToExport, null, false, true, true);
    }
    
    /** Export the specified images to external format.
     * @param parent The parent for message boxes
     * @param localSettings The local setting object
     * @param user The current user
     * @param patient The patient object
     * @param app The romexis application object
     * @param imagesToExport The images to export
     * @param showAnnotations flag that indicates if the image annotations should
     * be printed or not
     * @param showMeasurements flag that indicates if the image measurements should
     * be printed or not             
     */
    public static void exportImages(Component parent, CLocalSettings localSettings, CUser user,
    		CPatient patient, IRxApplication app, LinkedList<CDecodedImage> imagesToExport,
    		boolean showAnnotations, boolean showMeasurements)
    {
    	exportImages(parent, localSettings, user, patient, app, false, 
    			null, imagesToExport, null, false, showAnnotations, showMeasurements);
    }
    
    /** Export the specified images to external format.
     * @param parent The parent for message boxes
     * @param localSettings The local setting object
     * @param user The current user
     * @param patient The patient object
     * @param app The romexis application object
     * @param sendByEmail The flag which indicates whether to 
     * send the images by email or to export them
     * @param frame The MainImageFrame object
     * @param stlSurfaceSplitter The STLSurfaceSplitter object
     * @param showAnnotations flag that indicates if the image annotations should
     * be printed or not
     * @param showMeasurements flag that indicates if the image measurements should
     * be printed or not    
     */
    public static void exportImages(Component parent, CLocalSettings localSettings, CUser user,
    		CPatient patient, IRxApplication app, boolean sendByEmail, MainImageFrame frame,
    		STLSplitter stlSurfaceSplitter, boolean showAnnotations, boolean showMeasurements)
    {
    	exportImages(parent, localSettings, user, patient, app, sendByEmail, 
    			frame, null, stlSurfaceSplitter, false, showAnnotations, showMeasurements);
    }
    
    /** Export the specified images to external format.
     * @param parent The parent for message boxes
     * @param localSettings The local setting object
     * @param user The current user
     * @param patient The patient object
     * @param app The romexis application object
     * @param sendByEmail The flag which indicates whether to 
     * send the images by email or to export them
     * @param frame The MainImageFrame object
     * @param stlSurfaceSplitter The STLSurfaceSplitter object
     */
    public static void exportImages(Component parent, CLocalSettings localSettings, CUser user,
    		CPatient patient, IRxApplication app, boolean sendByEmail, MainImageFrame frame, 
    		STLSplitter stlSurfaceSplitter)
    {
    	exportImages(parent, localSettings, user, patient, app, sendByEmail, 
    			frame, null, stlSurfaceSplitter, false, true, true);
    }
    
    /** Export the specified images to external format.
     * @param parent The parent for message boxes
     * @param localSettings The local setting object
     * @param user The current user
     * @param patient The patient object
     * @param app The romexis application object
     * @param sendByEmail The flag which indicates whether to 
     * send the images by email or to export them
     * @param frame The MainImageFrame object
     * @param stlSurfaceSplitter The STLSurfaceSplitter object
     * @param compactDialog flag which determines if the compact export dialog
     * should be used
     */
    public static void exportImages(Component parent, CLocalSettings localSettings, CUser user,
    		CPatient patient, IRxApplication app, boolean sendByEmail, MainImageFrame frame, 
    		STLSplitter stlSurfaceSplitter, boolean compactDialog)
    {
    	exportImages(parent, localSettings, user, patient, app, sendByEmail, 
    			frame, null, stlSurfaceSplitter, compactDialog, true, true);
    }
    
    /** Export the specified images to external format.
     * @param parent The parent for message boxes 
     * @param localSettings The local setting object
     * @param user The current user
     * @param patient The patient object
     * @param app The romexis application object
     * @param sendByEmail The flag which indicates whether to 
     * send the images by email or to export them
     * @param frame The MainImageFrame object
     * @param imagesToExport The images to export (used when no frame is given)
     * @param stlSurfaceSplitter The STLSurfaceSplitter object
     * @param compactDialog flag which determines if the compact export dialog
     * should be used
     * @param showAnnotations flag that indicates if the image annotations should
     * be printed or not
     * @param showMeasurements flag that indicates if the image measurements should
     * be printed or not
     */
    public static void exportImages(Component parent, CLocalSettings localSettings, CUser user,
    		CPatient patient, IRxApplication app, boolean sendByEmail, MainImageFrame frame,
    		LinkedList<CDecodedImage> imagesToExport, STLSplitter stlSurfaceSplitter, boolean compactDialog,
    		boolean showAnnotations, boolean showMeasurements)
    {
        IImagingProxy imagingProxy = app.getImagingProxy();
        JFrame mainFrame = app.getMainFrame();
        IDentalRecordServices dentalServices = (IDentalRecordServices)app.getServiceProvider(IDentalRecordServices.class);
        Device clientWorkStation = app.getClientWorkstation();        
        CEmail sendMailDll = null;
        // The mail library is loaded up front, so a missing library stops the flow before the
        // dialog appears.
        if (sendByEmail) {
          try
          {
            sendMailDll = new CEmail();
          } 
          catch (Throwable exc)
          {
            String errMsg = "Failed to load PmMail.dll/PmMail_64.dll";
            RxLogWriter.writeLogMsg(errMsg, false);
            JOptionPane.showMessageDialog(mainFrame, errMsg, "Email", JOptionPane.ERROR_MESSAGE);            
            return;
          }
        }
        
        String emailFilenames[] = null;

        LinkedList imageList = new LinkedList();
        LinkedList viewedImages;
        // Without a frame, the given list is used. A null list becomes empty, so later size calls
        // are safe.
        if(frame != null)
          viewedImages = frame.getViewedImages(imageList);
        else
          viewedImages = imagesToExport;
        if(viewedImages == null)
        	viewedImages = new LinkedList();
        
        boolean allowAskToBurnImages = false;
        // The option to ask about burning images is enabled only when exporting a supplied list,
        // not a frame.
        if(frame == null)
        	allowAskToBurnImages = true;
        
        ExportDlg dlg = null;
        if(compactDialog)
          dlg = new ExportDlg(mainFrame, parent, patient, localSettings, viewedImages.size(), false, sendByEmail, true);
        else if (sendByEmail) {
          dlg = new ExportDlg(mainFrame, parent, patient, localSettings, sendByEmail, viewedImages.size());
        } else {
          dlg = new ExportDlg(mainFrame, parent, allowAskToBurnImages, viewedImages.size(), patient, localSettings);
        }
        dlg.setVisible(true);
                       
        boolean isExportWithViewerSelected = false;
        boolean isExportToISOSelected = false;
        boolean isBurnToCDSelected = false;
        boolean allowWriteImagesToCD = false;
        boolean isAutoLaunchSelected = false;
        String selectedLanguage = null;
        
        IResourceProxy res = app.getResourceProxy();
    	IBaseProxy base = app.getBaseProxy();

        if(dlg.getReturnValue() != JOptionPane.OK_OPTION) 
        {                
        	updateExportSettings(parent, clientWorkStation, dlg, base);   
        	return;
        }
        
        // export type 5: smile design project
        if (dlg.getExportType() == ExportDlg.TYPE_SMILEDESIGN_PROJECT) {
			System.out.println("Export as smile design project");
	        String filename = dlg.getFolder() + File.separator +
                                  dlg.getFileName();
	        ISmileDesignServices smService = (ISmileDesignServices) 
	           app.getServiceProvider(ISmileDesignServices.class);
	        smService.exportAsSmileDesignProject(filename);
	        return;
	    }
        
        isExportToISOSelected = dlg.isExportToISOSelected();
        isBurnToCDSelected = dlg.isBurnToCDSelected();
                
        if (isExportToISOSelected || isBurnToCDSelected)
        {
          allowWriteImagesToCD = true;
        }
          
        isExportWithViewerSelected = dlg.isExportWithViewerSelected();
        isAutoLaunchSelected = dlg.isAutoLaunchSelected();
        selectedLanguage = dlg.getSelectedLanguage();
        
        String folder = null;
        if (allowWriteImagesToCD)
        {
          folder = FileTools.getTempDir() + "viewer";
          File f = new File(folder);
          if (f.exists()) {
            FileTools.deleteAllFiles(f);
          }
        }
        else
        {
          folder = dlg.getFolder();
        }
        
        String fileName = dlg.getFileName();
        File folderFile;
        String realFolderPath = folder;
        
        if (isExportWithViewerSelected) {
          realFolderPath = folder + FileTools.getFileSeparator() +
          ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + fileName + FileTools.getFileSeparator();
        }
        folderFile = new File(realFolderPath);
        folderFile.mkdirs();
          
        // Viewer export always adds info files.
        boolean writeInfoFile       = dlg.isWriteInfoFileSelected() || isExportWithViewerSelected;
        boolean burnFooter      = dlg.isBurnFooterSelected();
        boolean warnOverwrite = true;
                
        int exportType = dlg.getExportType();
        
        int currentImageIndex = 1;
        
        // export type 2: export the current view as a single image
        if (exportType == ExportDlg.TYPE_VIEW  &&  frame != null)
        {            
            BufferedImage currentViewImage = frame.getFrameAsSingleImage();
  
            // The synthetic image takes the patient of the last non-null viewed image. Its type
            // comes from the first image, and it falls back to type 4, subtype 0 when the types
            // differ.
            int patientID = 0;
            int imageType = 4;
            int imageSubType = 0;
            if (viewedImages != null  &&  viewedImages.size() > 0)
            {
            	int firstImageType = 0;
            	for(int k=0;k<viewedImages.size();k++)
                {
            		CDecodedImage image = (CDecodedImage)viewedImages.get(k);
	                if (image != null)
	                {
	                    ImageInfo imageInfo = image.getImageInfo();
	                    patientID = imageInfo.getPatientID();
	                    if(k==0)
	                    {
	                    	firstImageType = imageInfo.getImageType();
	                    	imageType = firstImageType;
	                    	imageSubType = imageInfo.getImageSubType();
	                    }
	                    else if(firstImageType != imageInfo.getImageType())
	                    {
		                    imageType = 4;
	                    	imageSubType = 0;
	                    	break;
	                    }
	                }
                }
            }
  
            // Set up imageInfo using only the most important information
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(patientID);
            imageInfo.setImageType(imageType);
            imageInfo.setImageSubType(imageSubType);
            if (user!=null)
            {
                imageInfo.setOperatorID(user.getPersonID());
            }

            String imageFormat = dlg.getFormat();
            if (imageFormat.toLowerCase().startsWith("jpe")) {
              imageFormat = "jpg";
            }
            imageInfo.setImageFormat(imageFormat);
            
            imageInfo.setImageDate(RxTimeTools.getDateInt());
            imageInfo.setImageTime(RxTimeTools.getTimeInt());
  
            CImage cImage = new CImage(imageInfo, null);
            CDecodedImage image = new CDecodedImage(cImage);
            image.setImage(currentViewImage);           
            // Add the image to to the list for export
            viewedImages = new LinkedList();
            viewedImages.add(image);
        }
        
        int numFiles = 0;
        int numImages = viewedImages.size();
        String exportInfoFileSuffix = INFO_FILE_SUFFIX;
        
        // The attachment array has room for one image and one info file per image when info files
        // are written.
        if(writeInfoFile)
        {
          numFiles = numImages*2;
          emailFilenames = new String[numImages*2];
        }
        else
        {
          numFiles = numImages;
          emailFilenames = new String[numImages];
        }
        
        int fileIdx = 0;
        
        for (Iterator i = viewedImages.iterator(); i.hasNext();)
        {
            CDecodedImage image = (CDecodedImage)i.next();
            String imageFormat = image.getImageInfo().getImageFormat();
            
            // export type 0: use the format selected in the dialog
            if (exportType == ExportDlg.TYPE_PROCESSED_IMAGES)
            {
                imageFormat = dlg.getFormat();
                if (imageFormat.toLowerCase().startsWith("jpe")) {
                  imageFormat = "jpg";
                }
            }
                        
            ImageInfo imageInfo = image.getImageInfo();
            CPatient patient2 = ExportTools.getCPatientForImage(res, imageInfo);
            CPerson operator = ExportTools.getOperatorForImage(res, imageInfo);

            if(patient2 == null)
            	patient2 = patient;
            
            if (sendByEmail)
            {
              // Email exports go to the system temp directory. The last character is stripped on
              // the assumption that the property ends with a separator, and the name becomes
              // patientID_imageID.
              folder = System.getProperty("java.io.tmpdir");
              realFolderPath = folder.substring(0, folder.length() - 1);
              fileName = Integer.toString(imageInfo.getPatientID()) + "_" +
              Integer.toString(imageInfo.getImageID());
              
              if(patient != null && RxSettings.getGN(56, 0) > 0)
                fileName = ExportTools.getExportFilenameFromPatientName(patient, imageInfo, fileName);
            }

            CImage cImage = image.getCImage();
            LinkedList implants = cImage.getImplants();
            
            ImageView view = new ImageView(image);
            view.setShowAnnotationsMode(showAnnotations);
            view.setShowMeasurementsMode(showMeasurements);
            view.setIsPrinting(true);
            // Implant outlines are added only for frame exports. The splitter must be non-null
            // when any implant has a source file.
            if (frame != null &&
            	implants != null && implants.size() > 0)
            {
              Vector imageShapes = new Vector();
              double calibScale = cImage.getCalibScale();
              if (implants != null) {
                for (Iterator<CImplant> iterator = implants.iterator(); iterator.hasNext();) {
                  CImplant ci = iterator.next();
                  if (!ci.isDeleted()) {
                    ImplantShape2D is2D = new ImplantShape2D(ci, 
                        calibScale);
                    String filePath = ci.getImplant().getSourceFile();
                    if (filePath != null) {
                        byte[] voxelBytes = stlSurfaceSplitter.getVoxelBytes(filePath);
                        is2D.setVoxelBytes(voxelBytes);
                    }
                    imageShapes.add(is2D);                    
                  }
                }
              }
            
              view.updateImplants(imageShapes);
            }
            
            // The index is incremented after the call, so below it is the next image's number.
            // That is why the slot is computed as currentImageIndex - 2.
            String emailFile = exportImage(parent, realFolderPath, fileName, image, numImages, currentImageIndex++, 
            		exportType, warnOverwrite, imageFormat, imagingProxy, writeInfoFile,
            		burnFooter, sendByEmail, patient2, operator, view, false);
            if (emailFile != null)
            {
                if ((dentalServices != null))
                	dentalServices.insertImageExportedCaseHistoryNote(image.getCImage(), user);
                
                if (sendByEmail)
                {
                  if (writeInfoFile)
                  {
                    emailFilenames[(fileIdx * 2)] = emailFile;
                    emailFilenames[((fileIdx * 2 + 1))] = realFolderPath + FileTools.getFileSeparator() + fileName + exportInfoFileSuffix;
                  } else {
                    emailFilenames[(fileIdx)] = emailFile;
                  }
                  fileIdx++;
                }
                else 
                {
                	if (writeInfoFile)
                	{
                		try
                		{
                			// Out-of-range writes are caught and ignored. The paths here are
                			// stored but not used unless sending by email.
                			emailFilenames[((currentImageIndex - 2) * 2)] = emailFile;
                			emailFilenames[((currentImageIndex - 2) * 2 + 1)] = realFolderPath + FileTools.getFileSeparator() +
                			fileName + 
                			"_" + 
                			Integer.toString(currentImageIndex - 1) + exportInfoFileSuffix;
                		}
                		catch (Exception exc) {
                		  System.out.println("ExportImages: Out of index!");
                		}
                	}
                	else {
                		try {
                		  emailFilenames[(currentImageIndex - 2)] = emailFile;
                		} catch (Exception exc) {
                		  System.out.println("ExportImages: Out of index!");
                		}
                	}
                }
            }
        }
        
        if (sendByEmail)
        {
          final int numFiles2 = numFiles;
          final String[] emailFilenames2 = emailFilenames;
          final CEmail sendMailDll2 = sendMailDll;
          final Component parent2 = parent;
          Thread sendEmail = new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              ImgExporter.onSendEmailThread(parent2, sendMailDll2, emailFilenames2, numFiles2);
            }
          });
          
          sendEmail.start();
        }
        else
        {
          if (allowWriteImagesToCD)
          {
            String isoExt = ".iso";
            if (!fileName.toLowerCase().endsWith(isoExt)) {
                fileName = fileName + isoExt;
            }
            String isoFolder = dlg.getFolder();
            folderFile = new File(isoFolder);        
            folderFile.mkdirs();
            
            String isoFileName = isoFolder + FileTools.getFileSeparator() + fileName;
            final String isoFileName2 = isoFileName;
            final String realFolderPath2 = folder;
                        
            final boolean isExportToISOSelected2 = isExportToISOSelected;
            final boolean isBurnToCDSelected2 = isBurnToCDSelected;
            final boolean isExportWithViewerSelected2 = isExportWithViewerSelected;
            final boolean isAutoLaunchSelected2 = isAutoLaunchSelected;
            final String selectedLanguage2 = selectedLanguage;
            
            // Export to ISO has a fixed 0..100 progress scale that starts at 1.
            final ProgressMonitor prgMonitor = new ProgressMonitor(dlg, ResImg.L_2DEXPORT, ResImg.T_PLEASE_WAIT, 0, 100);
            prgMonitor.setMillisToDecideToPopup(0);
            prgMonitor.setMillisToPopup(0);
            prgMonitor.setProgress(1);
            final Component parent2 = parent;
            Thread createISO = new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                if (isExportToISOSelected2) {
                    ExportTools.exportWithViewerToISO(parent2, isoFileName2, realFolderPath2, app,
                    		prgMonitor, 1, 100, isExportWithViewerSelected2, isAutoLaunchSelected2, selectedLanguage2);
                } else if (isBurnToCDSelected2) {
                    ExportTools.exportWithViewerAndBurn(parent2, realFolderPath2, app,
                    		prgMonitor, 1, 100, isExportWithViewerSelected2, isAutoLaunchSelected2, selectedLanguage2);
                }
              }
            });
            createISO.start();
          }
          else if (isExportWithViewerSelected)
          {
              final String realFolderPath2 = folder;
            
              final boolean isAutoLaunchSelected2 = isAutoLaunchSelected;
              final String selectedLanguage2 = selectedLanguage;
              
              final ProgressMonitor prgMonitor = new ProgressMonitor(dlg, ResImg.L_2DEXPORT, ResImg.T_PLEASE_WAIT, 0, 100);
              prgMonitor.setMillisToDecideToPopup(0);
              prgMonitor.setMillisToPopup(0);
              prgMonitor.setProgress(1);
              final Component parent2 = parent;
              
              Thread exportWithViewer = new Thread(new Runnable()
              {
                @Override
                public void run()
                {
                  // The viewer step starts at 20 of 100.
                  ExportTools.exportWithViewer(parent2, realFolderPath2, app,
                		  prgMonitor, 20, 100, isAutoLaunchSelected2, selectedLanguage2);
                }
              });
              exportWithViewer.start();
          }
        }
        
        imageList.clear();
        imageList = null;
        
        updateExportSettings(parent, clientWorkStation, dlg, base);                  
    }
    
    /** Stores the export settings of the dialog
     * @param parent The display parent (for error message boxes)
     * @param clientWS The Client Workstation object
     * @param dlg The export dialog
     * @param baseProxy The base proxy object used to update the settings */
    private static void updateExportSettings(Component parent, Device clientWS, ExportDlg dlg, IBaseProxy baseProxy)
    {
        try {    
            // Failures are shown to the user but are otherwise ignored.
            dlg.updateSettings(baseProxy, clientWS.getDeviceID());
        } catch (Throwable exc) {
            String errMsg = exc.getMessage();
            RxLogWriter.writeLogMsg(errMsg, true);
            JOptionPane.showMessageDialog(parent, errMsg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);            
        }
    }
       
    /** Send the images by email.
     * @param parent The display parent for error message boxes
     * @param sendMailDll The  instance of CEmail
     * @param filenames The filenames for the images to be sent by email
     * @param numFiles The number of files */
    private static void onSendEmailThread(Component parent, CEmail sendMailDll, String[] filenames, int numFiles) 
    {
        try
        {
            // This returns silently when the mail library was not loaded.
            if (sendMailDll == null) return;
            if (!CEmail.InitLib())
            {
                System.out.println("Cannot init mail lib");
            }
            else
            {
                int ret = CEmail.SendMmail("Exported Image from Romexis", filenames);            
                
                if (ret != 0)            
                {
                    System.out.println(ResImg.E_MAIL_SEND + " ERRN=" + Integer.toString(ret));
                    String errMsg = ResImg.E_MAIL_SEND + '\n';
                    // error codes returned by the mail library
                    switch (ret)
                    {
                    // The text for each mail library return code. Codes not listed are shown with
                    // their number.
                    case 5:
                        errMsg += ResImg.E_MAIL_INSUFFICIENT_MEMORY;
                        break;
                    case 19:
                        errMsg += ResImg.E_MAIL_INVALID_SESSION;
                        break;
                    case 10:
                        errMsg += ResImg.E_MAIL_TOO_MANY_RECIPIENTS;
                        break;
                    case 11:
                        errMsg += ResImg.E_MAIL_ATTACHMENT_NOT_FOUND;
                        break;
                    case 12:
                        errMsg += ResImg.E_MAIL_ATTACHMENT_OPEN_FAILURE;
                        break;
                    case 25:
                        errMsg += ResImg.E_MAIL_INVALID_RECIPS;
                        break;
                    case 9:
                        errMsg += ResImg.E_MAIL_TOO_MANY_FILES;
                        break;
                    case 18:
                        errMsg += ResImg.E_MAIL_TEXT_TOO_LARGE;
                        break;
                    case 6:
                        errMsg += ResImg.E_MAIL_ACCESS_DENIED;
                        break;
                    case 26:
                        errMsg += ResImg.E_MAIL_NOT_SUPPORTED;
                        break;
                    case 1:
                        errMsg += ResImg.E_MAIL_USER_ABORT;
                        break;
                    case 2:
                        errMsg += ResImg.E_MAIL_FAILURE;
                        break;
                    case 3:
                        errMsg += ResImg.E_MAIL_LOGIN_FAILURE;
                        break;
                    case 4:
                        errMsg += ResImg.E_MAIL_DISK_FULL;
                        break;
                    case 15:
                        errMsg += ResImg.E_MAIL_BAD_RECIPTYPE;
                        break;
                    case 16:
                        errMsg += ResImg.E_MAIL_NO_MESSAGES;
                        break;
                    case 17:
                        errMsg += ResImg.E_MAIL_INVALID_MESSAGE;
                        break;
                    case 14:
                        errMsg += ResImg.E_MAIL_UNKNOWN_RECIPIENT;
                        break;
                    case 23:
                        errMsg += ResImg.E_MAIL_NETWORK_FAILURE;
                        break;
                    case 22:
                        errMsg += ResImg.E_MAIL_MESSAGE_IN_USE;
                        break;
                    default:
                        errMsg += Integer.toString(ret) + " : " + ResImg.E_MAIL_DEFAULT;
                    }
                    System.out.println(errMsg);
                    RxLogWriter.writeLogMsg(errMsg, true);
                    JOptionPane.showMessageDialog(parent, errMsg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                }
            }
            
            // remove the temporary files
            for (int i = 0; i < numFiles; i++)
            {
              File file = new File(filenames[i]);
              if (file.exists()) {
                  file.delete();
              }
            }
         } catch (Throwable exc) {
             exc.printStackTrace(System.out);
         }
    }   
    
    /** Export all images of a specified patient to external format.
     * @param parent The display parent
     * @param localSettings The local settings object
     * @param user The current user
     * @param patient The patient object
     * @param app The romexis application object
     * @param imagesToExport The images to export*/
    public static void exportAllImages(Component parent, CLocalSettings localSettings, CUser user, CPatient patient,
    		IRxApplication app, LinkedList<CDecodedImage> imagesToExport)
    {
    	Device clientWS = app.getClientWorkstation();
    	IBaseProxy base = app.getBaseProxy();
    
    	final String folderName;
        String filename;
        String format;
        boolean writeInfoFile;
        boolean burnFooter;
        int exportType;
        
    	JFrame mainFrame = app.getMainFrame();
        
        if (imagesToExport == null) {
            imagesToExport = new LinkedList<CDecodedImage>();
        }
       
        ExportDlg dlg = new ExportDlg(mainFrame, parent, true, imagesToExport.size(), patient, localSettings, true);     
        dlg.setVisible(true);        
                     
        if(dlg.getReturnValue() != JOptionPane.OK_OPTION) {
            return;
        }
        // This creates the per-patient subfolder based on the display-ID setting, and it does so
        // before the permission check, which then tests that subfolder.
        folderName = getExportAllFolderName(dlg.getFolder(), patient);
        format = getExportFormat(dlg);
        filename = dlg.getFileName();
        writeInfoFile = dlg.isWriteInfoFileSelected();
        burnFooter = dlg.isBurnFooterSelected();
        exportType = dlg.getExportType();
        
        if (!checkFolderPermissions(parent, folderName, 0)) {
            return;
        }
        createProgressMonitor(mainFrame, imagesToExport.size());
        

        final Component parent2 = parent;
        final IRxApplication app2 = app;
        final CPatient patient2 = patient;
        final CUser user2 = user;
        final LinkedList exportList = imagesToExport;
        final String folder = folderName;
        final String fName = filename;
        final String imgFormat = format;
        final boolean writeInfoFile2 = writeInfoFile;
        final boolean burnFooter2 = burnFooter;
        final int exportType2 = exportType;
              
        Thread exportAllImages = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            onExportAllImagesThread(parent2, app2, patient2, user2, exportList,
                                    folder, fName, imgFormat, writeInfoFile2, burnFooter2, exportType2);
            // The monitor is closed after the loop ends, including after a cancel.
            m_ProgressMonitor.close();
          }
        });
        exportAllImages.start();

        // Settings are saved while the worker thread is still exporting. The dialog values were
        // already copied into final locals, so the saving does not affect the export.
        updateExportSettings(parent, clientWS, dlg, base);             
    }
    
    /** Export all images of a specified patient to external format.
     * @param parent The display parent
     * @param app The romexis application object
     * @param patient The patient object
     * @param user The current user
     * @param imagesToExport The images to export
     * @param folder The export folder
     * @param fileName The file name
     * @param format The image format
     * @param writeInfoFile the flag which indicates whether the info file
     * should be written
     * @param burnFooter the flag which indicates whether the footer should
     * be generated as watermark          
     * @param exportType the export type selected in the dialog
     * */
    private static void onExportAllImagesThread(Component parent, IRxApplication app, CPatient patient,
    		CUser user, LinkedList imagesToExport, final String folder, String fileName,            
                                      String format, boolean writeInfoFile, boolean burnFooter,
                                      int exportType)
    {
            int successCount = 0;
            boolean warnOverwriteFile = true;
            int imageNumber = 0;
            int totalNImages = imagesToExport.size();

            IDentalRecordServices dentalServices = (IDentalRecordServices)app.getServiceProvider(IDentalRecordServices.class);
            IImagingProxy img = app.getImagingProxy();
            IResourceProxy res = app.getResourceProxy();
            
            for (Iterator images = imagesToExport.iterator(); images.hasNext();)
            {
                CDecodedImage image = (CDecodedImage)images.next();
                
                ImageInfo imageInfo = image.getImageInfo();
                String imageFormat = imageInfo.getImageFormat();
                CPatient patient2 = ExportTools.getCPatientForImage(res, imageInfo);
                CPerson operator = ExportTools.getOperatorForImage(res, imageInfo);            
            
                ImageView view = new ImageView(image);
                view.setShowAnnotationsMode(true);
                view.setShowMeasurementsMode(true);
            
                imageNumber++;
                if (exportType == ExportDlg.TYPE_PROCESSED_IMAGES) {
                    imageFormat = format;
                }
                                
                if(patient2 == null)
                	patient2 = patient;
                
                // clear the answer of an earlier overwrite prompt
                m_exportAllOverwriteAnswer = 0;
                // Passing true for useImageIDInFileName gives each file a unique name from its
                // image ID, and sends overwrite prompts to the multi-answer dialog.
                String returnValue = exportImage(parent, folder, fileName, image, totalNImages,
                		imageNumber, exportType, warnOverwriteFile, imageFormat, img, writeInfoFile,
                		burnFooter, false, true, patient2, operator, view, false);
                                         
                // Answer codes come from askOverWriteForExportAllImages: 0 yes, 1 yes to all, 2
                // no, 3 no to all. "Yes to all" turns off further prompts for the rest of this run.
                if (m_exportAllOverwriteAnswer == RxOptionPane.RX_NO_TO_ALL_OPTION) { // No To All
                    break;
                } else if (m_exportAllOverwriteAnswer == RxOptionPane.RX_NO_OPTION) { // No
                    continue;
                } else if (m_exportAllOverwriteAnswer == RxOptionPane.RX_YES_TO_ALL_OPTION) { // Yes To All
                    warnOverwriteFile = false;
                }
                if (returnValue != null) {
                    successCount++;
                } 
                if ((returnValue != null) && (dentalServices != null)) {
                	dentalServices.insertImageExportedCaseHistoryNote(image.getCImage(), user);
                }
                
                // The progress monitor was created by createProgressMonitor with maximum equal to
                // the image count, so progress runs 1..N. It is static and shared, so only one
                // export-all should run at a time.
                m_ProgressMonitor.setProgress(imageNumber);
                m_ProgressMonitor.setNote(ResImg.T_EXPORT_IMAGES + " " + imageNumber + "/" + totalNImages);
            }
            
            final String msg = successCount + " " + ResImg.L_NUM_IMAGES_EXPORTED;
            final Component parent2 = parent;
            // The completion message and cursor reset run on the Swing event thread, because this
            // method runs on a worker thread.
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                parent2.setCursor(null);
                JOptionPane.showMessageDialog(parent2, msg);
              }
            });
    }
    
    /** Checks the folder permissions
     * @param parent The display parent (for error message boxes)
     * @param folderName The folder name
     * @param nTries Number of tries made */  
    private static boolean checkFolderPermissions(Component parent, String folderName, int nTries)
    {        
        File folderFile = new File(folderName);
        
        if (folderFile == null) return false;
        
        // The recursion is capped at 10 retries. After that, export failure is reported instead of
        // prompting again.
        if (nTries >= 10)
        {
            JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        if (!folderFile.canWrite() && (nTries < 10))
        {
            String message = folderName + ' ' + ResImg.L_EXPORT_PERMISSION_DENIED;
            String[] answers = {ResImg.L_TRY_AGAIN, ResImg.L_CANCEL};
            
            int selectedAnswer = JOptionPane.showOptionDialog(parent, message, ResImg.L_2DEXPORT, 
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, answers, answers[0]);
            
            // Only the first option, "try again", retries. "Cancel" or closing the dialog aborts.
            if (selectedAnswer != 0) {
                return false;
            }
            // retry
            nTries++;
            return checkFolderPermissions(parent, folderName, nTries);
        }
        
        return true;
    }
    
    /** Get the image export format
     * @param dlg The ExportDialog object 
      * @return The image export format*/  
    private static String getExportFormat(ExportDlg dlg)
    {      
        String format;
        
        if (dlg.getFormat().toLowerCase().startsWith("jpe")) {
            format = "jpg";
        } else {
            format = dlg.getFormat();
        }
        
        return format;
    }
    
    /** Create a ProgressMonitor object.
     * @param mainFrame The main romexis GUI object
     * @param length The progressmonitor length */
    private static void createProgressMonitor(JFrame mainFrame, int length)
    {      
        // The note starts at 1/N and the progress starts at 1, so the dialog shows movement even
        // before the first image completes.
        String note = ResImg.T_EXPORT_IMAGES + ' ' + 1 + '/' + length;
        
        m_ProgressMonitor = new ProgressMonitor(mainFrame, null, note, 0, length);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);
    }
    
    /** Creates the export folder name
     * @param baseFolderName The base folder name
     * @param patient The patient object
     * @return The full folder name */
    private static String getExportAllFolderName(String baseFolderName, CPatient patient)
    {
        int dispIDOption = RxSettings.getGN(52, 0);
        String folderName = baseFolderName + FileTools.getFileSeparator() + patient.getDispID(dispIDOption);
        File file = new File(folderName);
        
        if (!file.exists()) {
            file.mkdirs();
        }
        
        return folderName;
    }
      
    /** Should the existing file be over written.
     * @return True to over write the file. */
    private static boolean askOverWriteForExportAllImages(Component parent, String filePath)
    {
        int answer = RxOptionPane.showOptionDialog(parent, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + filePath, 
                ResImg.L_EXPORT, JOptionPane.QUESTION_MESSAGE);     
            
        boolean overwrite = false;
        
        if ((answer == RxOptionPane.RX_YES_OPTION) || (answer == RxOptionPane.RX_YES_TO_ALL_OPTION)) {
            overwrite = true;
        }
                    
        m_exportAllOverwriteAnswer = answer;
        
        return overwrite;
    }
    
    
    /** Export the displayed image to external format.
     * @param parent The parent component 
     * @param folder the image folder 
     * @param fileName the image file name
     * @param image the image object
     * @param numImages the num of images
     * @param imageNum the current image number
     * @param exportType the export type (0 = selected format, 1 = original format, 2 = current view)
     * @param warnOverwriteFile flag that indicates if to ask before overwriting the file
     * @param imageFormat the image format which should be exported (bmp, jpg, png, gif)
     * @param img the imaging proxy object
     * @param writeInfoFile flag which indicates if to write the image info file     
     * @param burnFooter flag which indicates if the header info text should be burned in the image
     * @param isEmailSending flag which indicates if the image should be sent by Email
     * @param patient the patient object
     * @param operator the operator object
     * @param view ImageView object which is used to get image annotations
     * @param printColourBg flag which indicates if the colour background of the findings 
     * should be printed or not
     * @return the image path 
     * */
    public static String exportImage(Component parent, String folder, String fileName, CDecodedImage image, 
    		int numImages, int imageNum, int exportType, boolean warnOverwriteFile, String imageFormat, IImagingProxy img, 
    		boolean writeInfoFile, boolean burnFooter, boolean isEmailSending, CPatient patient, CPerson operator, ImageView view,
    		boolean printColourBg)
    {
    	return exportImage(parent, folder, fileName, image, numImages, imageNum, 
    					   exportType, warnOverwriteFile, imageFormat, img, writeInfoFile, burnFooter, 
    					   isEmailSending, false, patient, operator, view, printColourBg);
    }
    
    /** Export the displayed image to external format
     * @param parent The parent component 
     * @param folder the image folder 
     * @param fileName the image file name
     * @param image the image object
     * @param numImages the num of images
     * @param imageNum the current image number
     * @param exportType the export type (0 = selected format, 1 = original format, 2 = current view)
     * @param warnOverwriteFile flag that indicates if to ask before overwriting the file
     * @param imageFormat the image format which should be exported (bmp, jpg, png, gif)
     * @param img the imaging proxy object
     * @param writeInfoFile flag which indicates if to write the image info file     
     * @param burnFooter flag which indicates if the header info text should be burned in the image
     * @param isEmailSending flag which indicates if the image should be sent by Email
     * @param useImageIDInFileName flag which indicates if the image id should be used instead of
     * the image number as file name suffix 
     * @param patient the patient object
     * @param operator the operator object
     * @param view ImageView object which is used to get image annotations
     * @param printColourBg flag which indicates if the colour background of the findings 
     * should be printed or not
     * @return the image path 
     * */
    public static String exportImage(Component parent, String folder, String fileName, CDecodedImage image, 
    		int numImages, int imageNum, int exportType, boolean warnOverwriteFile, String imageFormat, IImagingProxy img, 
    		boolean writeInfoFile, boolean burnFooter, boolean isEmailSending, boolean useImageIDInFileName, 
    		CPatient patient, CPerson operator, ImageView view, boolean printColourBg)
    {
        ImageInfo imageInfo = image.getImageInfo();
        
        String imageExtension = ".txt";
        String format = null;
        
        if (exportType == ExportDlg.TYPE_ORIGINAL_IMAGES) {
            format = imageInfo.getImageFormat();
        } else {
            format = imageFormat;
        }
    	// Rendered exports cannot be written as DICOM, so choosing DCM as the selected format
    	// yields a TIFF file instead.
    	if (exportType == ExportDlg.TYPE_PROCESSED_IMAGES &&
    		(format.equalsIgnoreCase("DCM"))) {
    		format = "tif";
    	}
        
        // In viewer mode an original-format export is always written as PNG, re-encoded from the
        // decoded original image instead of fetched from the server.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) &&
                (exportType == ExportDlg.TYPE_ORIGINAL_IMAGES))
        {
            format = "png";
        }
        
        String ext = '.' + format;
        // Filename suffix priority is: image ID first, then image number when several images are
        // exported, otherwise none. Example: "scan", image 3 of 5, png gives "scan_3.png" and info
        // file "scan_3.txt". Email sending never adds a suffix.
        if (useImageIDInFileName && !isEmailSending)
        {
            ext = "_" + image.getImageID() + ext;
            // With image-ID naming, the info file also carries the format, for example
            // "scan_42_png.txt". An image exported in several formats then gets separate info
            // files.
            imageExtension = "_" + image.getImageID() + "_" + format + imageExtension;
        }
        else if (numImages > 1 && !isEmailSending)
        {
            ext = '_' + Integer.toString(imageNum) + ext;
            imageExtension = "_" + Integer.toString(imageNum) + imageExtension;
        }
        else if (fileName.toLowerCase().endsWith(ext)) {
            ext = "";
        }
        String filePath = folder + FileTools.getFileSeparator() + fileName + ext;
        String exportInfoFilePath = folder + FileTools.getFileSeparator() + fileName + imageExtension;
        
        if ((warnOverwriteFile == true) && (new File(filePath).exists()))
        {
            // The image-ID naming path belongs to export-all. It uses the multi-answer prompt,
            // which records the answer in m_exportAllOverwriteAnswer for the calling loop.
            if (!useImageIDInFileName) 
            {
                int answer = JOptionPane.showConfirmDialog(parent, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + filePath, 
                        ResImg.L_2DEXPORT, JOptionPane.YES_NO_OPTION);
                
                if (answer != JOptionPane.YES_OPTION) {
                    return null;
                }
            }
            else
            {
                if (!askOverWriteForExportAllImages(parent, filePath)) {
                    return null;
                }
            }
        }
        
        if (exportType == ExportDlg.TYPE_ORIGINAL_IMAGES)
        {
            CImage imageToExport = new CImage(imageInfo, null);
            imageToExport.setAttributes(image.getCImage().getAttributes());

            byte[] origData;

            try
            {
              if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
              {
                System.out.println("ImgExporter:exportImage:viewer original, forcing png format");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIO.write(image.getOrigImage(), "png", bos);
                origData = bos.toByteArray();
                bos.close();
              }
              else
              {
                origData = img.getOrigImageData(imageToExport);
              }
            }
            catch (Throwable exc)
            {
                String msg = ResImg.E_GET_IMAGE_FROM_SERVER + '\n' + exc;
                RxLogWriter.writeLogMsg(msg, false);
                JOptionPane.showMessageDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return null;
            }

            try
            {
                FileTools.writeByteArr(filePath, origData, false);
            }
            catch (Throwable exc)
            {
                String msg = ResImg.E_WRITE_IMAGE_FAILED + '\n' + filePath + '\n' + exc;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        else // written from the display image
        {  
            BufferedImage imageToWrite = image.getDisplayImage(true);
            // Export type 2 already holds the composited frame image. Other types repaint the
            // image through the view so that annotations and measurements are included.
            if(exportType != ExportDlg.TYPE_VIEW)
            {
            	if(printColourBg)
            		imageToWrite = ImagePaintTools.getPaintedImageColor(image, view);
            	else
            		imageToWrite = ImagePaintTools.getPaintedImage(image, view);
            }
            
            // When display rendering gives nothing, the code falls back to the thumbnail and then
            // to the raw image. It returns null only when all three are missing.
            if (imageToWrite == null)
            {
                System.out.println("ImgExporter:exportImage:getDisplayImage returned null");
                System.out.println("ImgExporter:exportImage:image has thumbnail:" +
                                   image.getCImage().hasThumbnail() +
                                   ":is thumbnail:" + 
                                   image.getCImage().isThumbnail());
                imageToWrite = image.getImageThumbnail();
                if (imageToWrite == null)
                {
                    System.out.println("ImgExporter:exportImage:getImageThumbnail returned null");
                    imageToWrite = image.getImage();
                    if (imageToWrite == null)
                    {
                        System.out.println("ImgExporter:exportImage:getImage returned null");
                        return null;
                    }
                }
            }

            // Footer burning replaces the image with a taller canvas. It must happen before the
            // DPI and write step so that the file contains the footer.
            if (burnFooter && (imageToWrite != null)) {
                imageToWrite = burnInfoToImageFooter(imageToWrite, image.getCImage(), patient, operator);
            }
            try
            {
                int dpiX = 0;
                double pixlePerMm = image.getCImage().getCalibScale();
	            if(pixlePerMm > 0.0)
	              dpiX = (int)(25.4 / pixlePerMm);
                writeBufferedImageToFile(imageToWrite, format, filePath, true, dpiX);
            }
            catch (Throwable exc)
            {
                String msg = ResImg.E_WRITE_IMAGE_FAILED + '\n' + filePath + '\n' + exc;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }

        if (writeInfoFile)
        {
            CImage cImage = image.getCImage();
            ImageInfo info = cImage.getImageInfo();

            try
            {
                // For rendered exports the info file must show the format actually written. A copy
                // of the ImageInfo is changed so the stored image's info stays untouched.
                if (exportType != ExportDlg.TYPE_ORIGINAL_IMAGES)
                {
                    info = new ImageInfo(info);
                    info.setImageFormat(format);
                }
                
                // update the findings and diagnoses to the image
                RadiologyController radioController = RadiologyController.getInstance();
                if(radioController != null)
                	radioController.updateFindingsToCImage(cImage, false);
                
                ExportTools.writeImageInfoFile(cImage, patient, operator, exportInfoFilePath, info, false);
            }
            catch (Throwable exc)
            {
                RxLogWriter.writeLogMsg("ImgExporter: exportImage: Error writing infoFile: ", exc);
            } 
        }
        
        // A non-null return means the image file was written. Callers use it as the success signal
        // and as the email attachment path. Info-file failures are only logged and do not change
        // it.
        return filePath;
    }
     
   /** Write a Buffered image to file.
    * @param image The image to write. 
    * @param formatName The format name used to write the image. 
    * @param filename the file path
    * @param dpi the dpi value */
    private static boolean writeBufferedImageToFile(BufferedImage image, String formatName, 
    		String filename, int dpi) throws Exception
    {
        // Like the public overload but without forcing JPEG through IpFile.
        return writeBufferedImageToFile(image, formatName, filename, false, dpi);
    }
      
    /** Write a Buffered image to file.
     * @param image The image to write. 
     * @param formatName The format name used to write the image. 
     * @param filename the file path
     * @param forcePipelineOnly if true, jpeg images are written with IpFile
     * @param dpi the dpi value 
     * */
    public static boolean writeBufferedImageToFile(BufferedImage image, String formatName, String filename,
                                           boolean forcePipelineOnly, int dpi) throws Exception
    {
        boolean success = false;
        formatName = formatName.trim();
        
        // JPEG goes through IpFile only when forcePipelineOnly is set. Otherwise JPEG falls
        // through to ImageIO like any other format except TIFF.
        if ((forcePipelineOnly) && 
        ((formatName.toLowerCase().equals("jpeg")) || (formatName.toLowerCase().equals("jpg"))))
        {
          IpFile.writeImage(image, filename, 1, 1.0F, false, dpi);
          success = true;
        }
        else
        {
          // TIFF always uses IpFile, since ImageIO may have no TIFF writer on the platform's Java
          // version.
          if (formatName.trim().toLowerCase().equals("tif"))
          {
              IpFile.writeImage(image, filename, 0, 1.0F, false, dpi);
              success = true;
          }
          else
          {
            // Transparency is not supported in BMP writer
            if (formatName.trim().toUpperCase().compareTo("BMP") == 0)
            {
              // The image is redrawn into an opaque RGB image because ImageIO's BMP writer refuses
              // images with alpha and returns false.
              BufferedImage correctedImage=new BufferedImage(image.getWidth(),image.getHeight(), BufferedImage.TYPE_INT_RGB);
              Graphics2D g = correctedImage.createGraphics();
              g.drawImage(image, 0, 0, null);
              g.dispose();
              image = correctedImage;
            }
            
            // ImageIO returns false, rather than throwing, when no writer matches the format name.
            // In that case the available writers are listed to help diagnose it.
            success = ImageIO.write(image, formatName.trim(), new File(filename));
            if (!success)
            {
              System.out.println("ImgExporter:exportImage:failed:unable to find writer for format:" + formatName);
              System.out.print("ImgExporter:exportImage:available formats:");
              String[] formats = ImageIO.getWriterFormatNames();
              for(int fnum=0;fnum<formats.length;fnum++) {
                System.out.print(formats[fnum]+",");
              }
              System.out.println(".");
              Iterator iter = ImageIO.getImageWritersByFormatName(formatName);
              while(iter.hasNext())
              {
                ImageWriter thiswriter = (ImageWriter)iter.next();
                System.out.println("ImgExporter:exportImage:available writers:" + thiswriter.getClass().getName());
              }
            }
          }
        }
        
        return success;
    }
    
    /** Burn the header info into the image footer
     * @param img the image 
     * @param cImage the cImage 
     * @param patient the patient object
     * @param operator the operator object
     * @return The BufferedImage with the header info */
    public static BufferedImage burnInfoToImageFooter(BufferedImage img, CImage cImage, CPatient patient,  
    		                                          CPerson operator)
    {
    	int dispSettings = RxSettings.getGN(51, 0); 
    	String operatorName = "";
    	
    	if (operator != null) {
    		operatorName = operator.getName(dispSettings);
    	}
    	
    	int dispSettings2 = RxSettings.getGN(52, 0);
    	// The display-ID setting 52 controls the ID part and setting 51 controls the name part.
    	// The same name setting is used for the operator. The patient must not be null here.
    	String patientName = patient.getDispID(dispSettings2) + " : " + patient.getName(dispSettings);
    	
    	String imageInfo = cImage.getImageParamString();
    		
        String[] message = new String[3];
        int i = 0;
        message[i++] = patientName; 
        message[i++] = imageInfo; 
        message[i++] = operatorName;
        
        Font font = new Font("ffont", Font.PLAIN, 32);
        Graphics g = img.getGraphics();
        FontMetrics fontMetrics = g.getFontMetrics(font);
        int fontHeight = fontMetrics.getHeight();
        int height = 10; // Dummy vertical gap
        Rectangle2D rect = null;
        int maxWidth = -1;
        
        for (int j = 0; j < message.length; j++)
        {
            rect = fontMetrics.getStringBounds(message[j], g);
            
            // Each of the three lines adds its font height plus a 10 px gap, on top of the
            // starting 10 px. With a 38 px font height, the footer is 10 + 3 * 48 = 154 px tall.
            height += fontHeight + 10; 
            
            int width = (int)rect.getWidth();
            
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        
        int textWidth = maxWidth + 40; // Some small margin
        int popupWidth = 0;  
        
        // The graphics here serve only to measure the text. They are disposed before anything is
        // drawn, and nothing is painted onto the source image.
        g.dispose();
        
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        
        int imageType = img.getType();
        
        // A BufferedImage cannot be constructed with TYPE_CUSTOM, so custom-typed images get an
        // RGB canvas instead.
        if (imageType == BufferedImage.TYPE_CUSTOM)
        {
            imageType = BufferedImage.TYPE_INT_RGB;
        }
        
        popupWidth = imgWidth;
        
        if (popupWidth < textWidth) {
            popupWidth = textWidth;
        }

        // The output canvas is the source image plus a footer strip below it. Its width is the
        // larger of the image width and the widest text line plus a 40 px margin, so long names
        // are never clipped. Example: a 600 px wide image with a 700 px text line gives a canvas
        // 740 px wide.
        BufferedImage popupImg = new BufferedImage(popupWidth, imgHeight + height, imageType);
        Graphics2D graphics2D = popupImg.createGraphics();

        graphics2D.setColor(Color.BLACK);
        // The CLEAR composite empties the whole canvas first. Where the format keeps alpha, the
        // area right of a narrower image is left transparent rather than black.
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
        graphics2D.fill(new Rectangle2D.Float(0, 0, popupWidth - 1, imgHeight + height - 1));

        graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        graphics2D.setColor(Color.WHITE);
        // SRC copies the source pixels as they are, alpha included, instead of blending them over
        // the cleared canvas.
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
        graphics2D.drawImage(img, 0, 0, null);
        graphics2D.setFont(font);
        int ascent = graphics2D.getFontMetrics().getAscent();

        for (int j = 0; j < message.length; j++) {
            // The text baseline of line j sits below the original image, at imgHeight + 10 +
            // ascent + j * (fontHeight + 10). This matches the height reserved in the measuring
            // loop.
            graphics2D.drawString(message[j], 20, imgHeight + 10 + ascent + (j * (fontHeight + 10)));
        }
        
        return popupImg;
    }
}
