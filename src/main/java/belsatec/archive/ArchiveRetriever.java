package belsatec.archive;

import java.io.File;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import belsatec.res.ResBase;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;

import solmetra.types.CPatient;

/**
 * ArchiveRetriever class is a helper to retrieve image data from an archive. 
 * <p>
 * The default archive retrieval is implemented in this class without any additional
 * UI implementation. Client must call methods in the following order:
 * <br>  ...
 * <br>  1) File path = showFileChooser(...);
 * <br>  2) CImage image = retrieveImage(..., path, ...);
 */
public class ArchiveRetriever {
  private IImagingProxy m_imagingProxy;
  
  public ArchiveRetriever(IImagingProxy imagingProxy) {
    m_imagingProxy = imagingProxy;
  }
  /**
   * Show the JFileChooser dialog for the specified Archive.
   * @param parent the parent component
   * @param lastPath the previous path (can be null)
   * @param archiveID the archive identifier number
   * @return selected file or null if canceled
   */
  public File showFileChooser(javax.swing.JComponent parent, String lastPath, int archiveID) {
    File returnFile = null;
    
    try {
      UITools.setSystemLookAndFeel();
      
      // With no previous path the chooser starts in the working directory.
      if (lastPath == null) {
        lastPath = ".";
      }
      else if (RxTools.isMacOS()) {
        // Open previous folder, not subfolder
        lastPath += "/..";
      }
      
      File file = new File(lastPath);
      // A missing path or a plain file falls back to the working directory instead of letting the
      // chooser pick its own start.
      if (file.exists() == false || file.isDirectory() == false) {
        file = new File(".");
      }
      
      JFileChooser fc = new JFileChooser(file);
      
      fc.setDialogType(JFileChooser.OPEN_DIALOG);
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setMultiSelectionEnabled(false);
      String txt = ArchiveTools.getArchiveName(archiveID);
      fc.setDialogTitle(ResBase.T_SELECT_ARCHIVE_FOLDER + " " + txt);
      
      int returnVal = fc.showOpenDialog(parent);
      // The look and feel is restored only on this normal path; if anything above throws, the
      // system look and feel stays active.
      UITools.setRomexisLookAndFeel();
      
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        returnFile = fc.getSelectedFile(); 
      }
    }
    catch (Exception e) {
      // Every failure is logged and reported as null, the same result as a cancelled dialog.
      RxLogWriter.writeLogMsg("ArchiveRetriever: showFileChooser: ", e);
      e.printStackTrace();
    } 
    
    return returnFile;
  }
  /**
   * Retrieve image data from an archive and pass it to the imaging proxy.
   * @param patient the main patient of image objects
   * @param cImage the image object
   * @param archivePath base path of archive folder
   * @param loadImageData retrieve valid data for the image object
   * @return the image object returned by the imaging proxy
   * @throws Exception if the archive path, path attribute or image file is not found, or if failed
   * @see {@linkplain sellemex.iserver.IImagingProxy.retrieveImageFromArchive()}
   */
  public CImage retrieveImage(CPatient patient, CImage cImage, File archivePath, 
      boolean loadImageData) throws Exception { 
    boolean bValidArchivePath = (archivePath != null && archivePath.exists() 
        && archivePath.isDirectory());
    
    if (bValidArchivePath == false) {
      String msg = ResBase.E_INVALID_ARCHIVE_PATH;
      throw new Exception(msg);
    }
    
    // Get the original image path
    String oldName = null;
    LinkedList<ImageAttrib> imgAttribs = cImage.getAttributes();
    
    // Only the first attribute of type 1 is used as the original path.
    oldName = ArchiveTools.getImagePath(imgAttribs);
    if (oldName == null) {
      String msg = ResBase.E_CANT_FIND_PATH_ATT;
      throw new Exception(msg);
    }
    
    // Generate the archive file name
    String archName = ArchiveTools.createFilenameForRetrieval(
        archivePath.getCanonicalPath(), oldName);
    
    // Find the file
    File finalFile = new File(archName);
    // Only existence is checked, so a directory with the derived name passes here and fails later
    // while being read.
    if (finalFile.exists() == false) {
      String msg = ResBase.E_CANT_FIND_IMAGE_FILE;
      throw new Exception(msg);
    }
    
    byte[] bytes = null;
    Object result = null;
    
    // Read image data depending on the format
    if (cImage.getImageInfo().getImageFormat().equals("dcm")) {
      DcmImage dicomReader = new DcmImage();
      
      dicomReader.loadFile(finalFile);
      RawImage rawImg = dicomReader.getCDImage().getRawImage();
      // The raw image is set before the null check, so a DICOM file without raw data leaves the
      // image with a null raw image and sends the file bytes instead.
      cImage.setRawImage(rawImg); 
      
      if (rawImg == null) {
        // No raw image available, send the file bytes instead
        bytes = FileTools.readAsBytes(finalFile);
      }
    }
    else {
      bytes = FileTools.readAsBytes(finalFile);
      // Non-DICOM images always travel as file bytes with the raw image cleared.
      cImage.setRawImage(null);
    }
    
    return m_imagingProxy.retrieveImageFromArchive(patient, cImage, bytes, loadImageData);
  }
}
