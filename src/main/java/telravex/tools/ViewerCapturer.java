package telravex.tools;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import norrevia.NorreVia;

import torrotor.capture.CBCTCaptureDlg;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Runs the capture dialog and writes the result in the form the calling program expects, picked by
 * the source in the settings.
 */
public class ViewerCapturer
{
    private boolean m_StitchingMode = false;
    /**
     * These stitching fields are not read anywhere in this class.
     */
    private double m_MinStitchX = 1000.0;
    private double m_MinStitchY = 1000.0;
    
    private I3DImagingServices m_service3d;
    
    

    public ViewerCapturer(I3DImagingServices p_service3d)
    {
        m_service3d = p_service3d;
    }
    
    
    /** captures a CBVT-image and writes it to the outputfile (that is specified in the settings)
     * @param settings ViewerCaptureSettings object created while reading the initial import file
     */
    public void captureCBVT(ViewerCaptureSettings settings)
    {
        if(settings != null)
        {
            if(settings.getSource() == ViewerCaptureSettings.SOURCE_DOLPHIN)
                captureForDolphin(settings);
            else if(settings.getSource() == ViewerCaptureSettings.SOURCE_EAGLESOFT)
                captureForEaglesoft(settings);
        }
    }
    
    
    /** start the caturing process specifically for a dolphin source environment
     * @param settings All informations from the importfile
     */
    private void captureForDolphin(ViewerCaptureSettings settings)
    {
        String errorMsg = null;
        String filepath = null;
        // Declared outside the try so the finally block can still write the result and close the
        // file after any failure.
        BufferedWriter outFile = null;
        try
        {
            String outfileS = settings.getParam(ViewerCaptureSettings.PARAM_DOL_OUTPUT_TXT_FILE);
            File outfileF = new File(outfileS);
            // The result file is opened before capturing, so if it cannot be created nothing is
            // captured.
            outFile = new BufferedWriter(new FileWriter(outfileF));
            
            if(settings.isSimulation())
            {
                String simPath = getDefaultFilepath();
                
                // copy the demo-image given in the settings instead of capturing
                errorMsg = simulateDolphin(settings, simPath);
                if(errorMsg == null)
                    filepath = simPath;
            }
            else
            {
                CImage simage = captureImage(settings);
                if(simage == null)
                    errorMsg = "Error while capturing CBVT-image";
                else
                {
                    String imageFormat = settings.getParam(ViewerCaptureSettings.PARAM_DOL_FORMAT);
                    boolean isStackCapture = false;
                    if(imageFormat != null && imageFormat.toLowerCase().startsWith("multi"))
                        isStackCapture = true;
                    
                    String savePath = getDefaultFilepath();
                 
                    // save the captured 3d volume data
                    CPatient patient = settings.getCPatient();
                    try
                    {
                        if(!isStackCapture)
                        {
                            // if the output is not a multiframe dcm, we will write a directory with single frame dcms
                            // so the filepath has to be truncated and used as path for the dirname
                            savePath = savePath.substring(0, savePath.length() - 5); // cut off index and extension of filename  ("0.dcm")
                            File dir = new File(savePath);
                            if(dir.exists())
                            {
                                // delete old files in the directory
                                File[] oldFiles = dir.listFiles();
                                // listFiles returns null if the path exists but is not a
                                // directory, which makes this loop throw.
                                for(File oldF : oldFiles)
                                    oldF.delete();
                            }
                            if(!dir.exists())
                            {
                                // create the directory now
                                dir.mkdir();
                            }
                            // Single frames are then written as files named with this "vol_"
                            // prefix inside that directory.
                            savePath += FileTools.getFileSeparator() + "vol_"; // filename prefix of the images in that dir
                            
                            System.out.println("RxViewer:captureForDolphin:setting output name:" + savePath);
                        }
                        
                        System.out.println("RxViewer:captureForDolphin:12-bit check on");
                        RawImage rImage = simage.getRawImage();
                        if(rImage != null)
                        {
                            short[][] rawImage = rImage.getData16();
                            if(rawImage != null)
                            {
                                // 12 - bit check
                                int y = rawImage.length;
                                // Clamps every sample to the 12-bit maximum 4095; the mask reads
                                // the short as unsigned, so a stored -1 (65535) is clamped as
                                // well.
                                while(--y >= 0)
                                {
                                    int x = rawImage[y].length;
                                    while(--x >= 0)
                                    {
                                        if((rawImage[y][x] & 0xFFFF) > 4095)
                                            rawImage[y][x] = (short)4095;
                                    }
                                }
                            }
                        }
                                    
                        
                        
                        LinkedList<String> newFiles = saveImage(simage, patient, savePath, isStackCapture);
                        if(!isStackCapture)
                            // single dcm-images: take the first filename as reference
                            filepath = newFiles.getFirst();
                        else
                            filepath = savePath;
                        
                        System.out.println("RxViewer:captureForDolphin:setting output name:" + filepath);
                    }
                    catch(Throwable e)
                    {
                        RxLogWriter.writeLogMsg("RxViewer: captureForDolphin: saveImage: ", e);
                        
                        // there has been a problem with writing the image
                        errorMsg = "Error while saving image to path: " + savePath;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            errorMsg = "Error while opening outputfile or capturing CBVT-image";
            RxLogWriter.writeLogMsg("RxViewer: captureForDolphin: ", ex);
            RxLogWriter.writeAllStackTraces();
        }
        finally
        {
            // Runs on success and on failure alike, so the caller always gets a result file
            // whenever one could be opened.
            writeDolphinOutpufile(outFile, errorMsg, filepath);    
            
            // close the file
            if(outFile != null)
            {
                try
                {
                    outFile.close();
                } 
                catch(Exception ex)
                {
                    RxLogWriter.writeLogMsg("RxViewer: captureForDolphin: closeFile: ", ex);
                }
            }
        }
    }
    
    
    /** Instead of capturing a 3d volumedata, a demo-volumedata dicom file is copied to this location
     * @param settings Migh contain the name of the demo-volumedata
     * @param destinationFullpath Full path of the file the demo-volumedata is copied to.
     * @return Shows errorMessage if an error occurs, else null
     */
    private String simulateDolphin(ViewerCaptureSettings settings, String destinationFullpath)
    {
        String error = null;
        
        // copy the demo-image given in the settings
        String image5html = settings.getParam(ViewerCaptureSettings.PARAM_SIMULATION_INPUTFILE_FULLPATH);
        // A missing path and a missing file give the same message.
        if(image5html != null)
        {
            File image5 = new File(image5html);
            if(image5.exists())
            {
                File destination = new File(destinationFullpath);
                try
                {
                    FileTools.copyFile(image5, destination);
                } 
                catch(Exception ex)
                {
                    error = "Could not copy demo-image: " + ex.getMessage();
                }
            }
            else
                error = "Demo-image not found";
        }
        else
            error = "Demo-image not found";
        
        return error;
    }
    
    
    
    /** gives a default filepath for captured images
     * @return the default filepath (is based on user.dir and name of default capture image)
     */
    private String getDefaultFilepath()
    {
        return getDefaultFilepath(0);
    }
    
    
    /** gives a default filepath for captured images
     * @param index An index for the new default filepath
     * @return the default filepath for capture images (is based on user.dir and name of default capture image)
     */
    private String getDefaultFilepath(int index)
    {   
        String userdir = System.getProperty("user.dir");
        // Index 0 gives "captured_vol0.dcm" in the working directory.
        String file = ViewerCaptureSettings.DEFAULT_CAPTURE_FILENAME_PREFIX + Integer.toString(index) + ".dcm";
        
        return userdir + FileTools.getFileSeparator() + file;
    }
    
    
    private void captureForEaglesoft(ViewerCaptureSettings settings)
    {
        String mode = settings.getParam(ViewerCaptureSettings.PARAM_ES_MODE);
        // Only modes beginning with "acq", in any case, capture anything; other modes silently do
        // nothing and write no output.
        if(mode != null && mode.toLowerCase().startsWith("acq"))
        {
            try
            {
                CImage simage = captureImage(settings);
                if(simage != null)
                {
                    String filepath = settings.getParam(ViewerCaptureSettings.PARAM_ES_OUTPUT_FILE);
                    if(filepath == null)
                        filepath = getDefaultFilepath();
                         
                    // save the captured 3d volume data
                    CPatient patient = settings.getCPatient();
                    try
                    {
                        // Eaglesoft always gets a single multiframe file; a save failure is only
                        // logged.
                        saveImage(simage, patient, filepath, true);
                    }
                    catch(Throwable e)
                    {
                        RxLogWriter.writeLogMsg("RxViewer: captureForEaglesoft: saveImage: ", e);
                    }
                }
            }
            catch(Exception ex)
            {
                RxLogWriter.writeLogMsg("RxViewer: captureForEaglesoft: ", ex);
                RxLogWriter.writeAllStackTraces();
                ex.printStackTrace();
            }
        }
    }
    
    
    public void debugStitching(LinkedList<CImage> images)
    {
        if(images.size() > 1 && m_service3d != null)
            m_service3d.stitchForViewer(images);
    }
    
    
    /** start the caturing process
     * @param settings All informations from the importfile
     * @throws Exception
     */
    private CImage captureImage(ViewerCaptureSettings settings) throws Exception
    {
        CImage cImage = null;
        try 
        {
            // show capturing dialog
            String ip = settings.getParam(ViewerCaptureSettings.PARAM_RECO_PC_IP);
            String sport = settings.getParam(ViewerCaptureSettings.PARAM_RECO_PC_PORT);
            int port = 5000;
            // A missing or non-numeric port falls back to 5000.
            try { port = Integer.parseInt(sport); } catch(NumberFormatException ex) {}
            
            
            IImagingProxy imgProxy = null;
            int remStatus = 0;
            CUser curUser = null;
            
            NorreVia norreVia = new NorreVia(null);
            CWorklistEntry workEntry = null;
            Component titledPanel = null;
            CPatient patient = settings.getCPatient();
            
            CBCTCaptureDlg cCaptureDlg = new CBCTCaptureDlg(null, titledPanel, null, norreVia, imgProxy, ip, port, patient, curUser, workEntry, remStatus, false, null, null, false, false);
            String title = settings.getParam(ViewerCaptureSettings.PARAM_ES_WINDOW_TITLE);
            if(title != null)
                cCaptureDlg.setTitle(title);
            cCaptureDlg.setLocationRelativeTo(null);
            // Execution goes on after this line only once the dialog is closed, which requires the
            // dialog to be modal.
            cCaptureDlg.setVisible(true);
            
            int retVal = cCaptureDlg.getReturnValue();
            // Any other return value gives null, which the callers treat as a failed capture.
            if(retVal == 0)
            {
                LinkedList<CImage> images = cCaptureDlg.getSavedImages();
                // Several images are stitched into one; otherwise the last saved image is used,
                // and getLast throws on an empty list.
                if(images.size() > 1 && m_service3d != null)
                {
                    System.out.println("Starting stitching.. ");
                    
                    // prepare images for stitching by setting the imageID and imageDate and imageTime
                    prepareImagesForStitching(images);
                    
                    // stitch the single images
                    cImage = m_service3d.stitchForViewer(images);
                    System.out.println("Stitch complete, success = " + (cImage != null));
                }
                else    
                    cImage = images.getLast();
                    
                
                if(cImage != null)
                {
                    // add some attributes to the stitching image
                    ImageInfo imgInfo = cImage.getImageInfo();
                    imgInfo.setImageDate(RxTimeTools.getDateInt());
                    imgInfo.setImageTime(RxTimeTools.getTimeInt());
                   
                    // add some more attributes from the importfile
                    LinkedList<ImageAttrib> addAttribs = settings.getImageAttributes();
                    if(addAttribs != null)
                    {
                        for(ImageAttrib attr : addAttribs)
                        {
                            // The first non-null or non-zero value wins; attributes whose value is
                            // 0 or 0.0 are not copied.
                            if(attr.getStringValue() != null)
                                cImage.replaceAttribute(attr.getAttribType(), attr.getStringValue());
                            else if(attr.getIntValue() != 0)
                                cImage.replaceAttribute(attr.getAttribType(), attr.getIntValue());
                            else if(attr.getDoubleValue() != 0.0)
                                cImage.replaceAttribute(attr.getAttribType(), attr.getDoubleValue());
                        }
                    }
                }
                
                System.runFinalization();
                System.gc();
            }
        }
        catch(Throwable e)
        {
            RxLogWriter.writeLogMsg("RxViewer: captureImage: ", e);
            RxLogWriter.writeAllStackTraces();
            e.printStackTrace();
            // Every failure is turned into one generic exception after being logged.
            throw new Exception("Error while capturing CBVT-image");
        }
        
        return cImage;
    }
    
    
    /** saves the capture CBVT-image to the file system
     * @param cImage Recently captured image
     * @param patient Patient-object from importfile
     * @param filepath The path defining a directory or a filename to save the image at
     * @param saveAsMultiframe True, if we want many frames in one dicom file, False, if we want many single dcm files
     * @throws Exception
     */
    private LinkedList<String> saveImage(CImage cImage, CPatient patient, String filepath, boolean saveAsMultiframe) throws Exception
    {
        CStudy study = null;
        String manufacturer = "ROMEXIS";
        boolean embedInteptn = false;
        boolean allLossless = false;
        String[] interpretations = null;
        String[] lossyMethods = null;
        
        // create insert the 3d volume now
        LinkedList<String> filenames = DcmImage.saveImage(manufacturer, patient, new CDecodedImage(cImage), false, saveAsMultiframe, study, filepath, null, embedInteptn, allLossless, interpretations, lossyMethods);
        
        
        // also create a jpeg from the middle Frame
        RawImage rImage = cImage.getRawImage();
        int width = rImage.getWidth();
        int height = rImage.getHeight();
        BufferedImage rBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        short[] array16 = ImageTools.getArray16(rBufferedImage);
        // Uses the middle frame, e.g. frame 50 of 100 frames, or frame 0 when there is only one
        // frame.
        int frameID = rImage.getNumFrames() / 2;
        rImage.getFrame16(frameID, array16);
        ImageInfo imgInfo = new ImageInfo();
        CImage jpegImage = new CImage(imgInfo, null);
        CDecodedImage dImage = new CDecodedImage(jpegImage);
        dImage.setImage(rBufferedImage);
        
        BufferedImage bImage = dImage.getDisplayImage(true);
        // Cuts the last four characters and adds ".jpg", so "x.dcm" becomes "x.jpg"; for a path
        // with no extension it cuts off part of the name.
        String jpegFilepath = filepath.substring(0, filepath.length() - 4) + ".jpg";
        File imageFile = new File(jpegFilepath);
        ImageIO.write(bImage, "jpg", imageFile);
        
        
        return filenames;
    }
    
    
    private void prepareImagesForStitching(LinkedList<CImage> images)
    {
        try 
        {
            // each stitching image has to be unique, so give it a ID
            int imageId = 100000;
        
            // set some stuff so the stitching will work
            for(CImage cimage : images)
            {
                ImageInfo imgInfo = cimage.getImageInfo();
                imgInfo.setImageID(imageId++);
                // Only a zero date or time is filled in; existing values are kept.
                if(imgInfo.getImageDate() == 0)
                    imgInfo.setImageDate(RxTimeTools.getDateInt());
                if(imgInfo.getImageTime() == 0)
                    imgInfo.setImageTime(RxTimeTools.getTimeInt());
            }
        }
        catch(Exception ex)
        {
            RxLogWriter.writeLogMsg("RxViewer: prepareImagesForStitching: ", ex);
        }
    }
    
    
    private void writeDolphinOutpufile(BufferedWriter outFile, String errorMsg, String filepath)
    {
        try 
        {
            String truth = "";
            if(errorMsg == null)
            {
                truth = "TRUE";
                errorMsg = "";
            }
            else
                truth = "FALSE";
            // Lines end with CRLF and slashes become backslashes, giving Windows-style output.
            outFile.write("Result: " + truth + "\r\n");
            outFile.write("ErrorMsg: " + errorMsg + "\r\n");

            if(filepath == null)
                filepath = "";
            filepath = filepath.replace("/", "\\");

            outFile.write("File: " + filepath + "\r\n");
        } 
        catch(Exception ex)
        {
            RxLogWriter.writeLogMsg("RxViewer: writeDolphinOutpufile: ", ex);
        }
    }

}
