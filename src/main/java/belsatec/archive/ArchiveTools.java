package belsatec.archive;

import java.io.File;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/**
 * ArchiveTools class contains useful methods to create and manage archives.
 */
public class ArchiveTools {
  private static final String IMAGE_INFO_FILE_PREFIX = "IMAGE_";
  private static final String ARCHIVE_PREFIX = "ARCHIVE_";
  
  private ArchiveTools() {
    // Private constructor
  }
  
  /**
   * Get archive folder name (e.g. "ARCHIVE_" + ID)
   * @param archID the archive ID
   * @return folder name
   */
  public static String getArchiveName(int archID) {
    return ARCHIVE_PREFIX + Integer.toString(archID);
  } 

  /**
   * Get archived image info file name for given archive ID
   * @param archID the archive ID
   * @return archive file name (e.g. IMAGE_87.txt)
   */
  public static String getImageInfoFileName(int archID) {
    return IMAGE_INFO_FILE_PREFIX + Integer.toString(archID) + ".txt";
  }
  
  /**
   * Create new folder for an archive using archiving folder as parent
   * @param folderBasePath the archiving folder; the archive name is appended directly
   * @param archID the archive ID given to the new folder
   * @return full path to the new archive folder or null if failed
   */
  public static String createArchiveFolder(String folderBasePath, int archID) {
    String folder = null;
    
    try {
      // No separator is added, so the base path must end with one: "C:/arch/" with ID 5 gives
      // "C:/arch/ARCHIVE_5".
      folder = folderBasePath + getArchiveName(archID);
      
      File file = new File(folder);
      // The result of mkdirs() is ignored, so a folder that could not be created still returns its
      // path; null comes only from an exception.
      file.mkdirs();
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("ArchiveTools: createArchiveFolder: ", e);
      RxLogWriter.writeAllStackTraces();
      folder = null;
    }
    
    return folder;
  }
  
  /**
   * Create a subfolder tree from the last three folders of the file path using 
   * archive base folder as parent
   * @param basePath the full archive path without trailing slash
   * @param archFilePath the archive file path to the image file
   * @return the full path to the created folder (without file name)
   * @throws Exception if tree cant be created
   */
  public static String createArchiveSubFolders(String basePath, String archFilePath) throws Exception {
    int p, i;
    String newFolder;
    
    // Backslashes become forward slashes so Windows and Unix paths split the same way.
    String fullName = archFilePath.replace('\\', '/');
    
    int fileSep = fullName.lastIndexOf('/');
    
    // Strip filename
    String name = fullName.substring(0, fileSep);
    p = 0;
    
    // The path needs at least four folder levels above the file; with fewer, lastIndexOf returns
    // -1 and substring throws.
    for (i = 0; i < 3; i++) { 
      p = name.lastIndexOf('/');
      // e.g. 'TEST/2013' -> 'TEST'
      name = name.substring(0, p);
    }
    
    // Keep the last three folders
    name = fullName.substring(p, fileSep);
    
    // Generate folder
    newFolder = basePath + name;
    
    // Create subfolders
    File subFldr = new File(newFolder);
    subFldr.mkdirs();
    
    return newFolder;
  }
  
  /**
   * Create filepath and filename based on the original information. 
   * @param archivePath valid archive path
   * @param oldPath original file path
   * @return valid filename and path
   * @throws Exception
   */
  public static String createFilenameForRetrieval(String archivePath, String oldPath)
      throws Exception {
    int p = 0;
    String fullName = oldPath.replace('\\', '/');
    String tmp = archivePath.replace('\\', '/');
    
    String name = fullName.substring(0, fullName.lastIndexOf('/'));
    // As in createArchiveSubFolders, at least four folder levels are needed or substring throws.
    for (int i = 0; i < 3; i++) { 
      p = name.lastIndexOf('/');
      // e.g. 'TEST/2013' -> 'TEST'
      name = name.substring(0, p);
    }
    // Unlike the subfolder case, the file name is kept: "/a/b/c/d/e/f.dcm" gives "/d/e/f.dcm",
    // appended to the archive path.
    name = fullName.substring(p);
    
    tmp += name;
    
    return tmp;
  }
  
  /**
   * Get image file path from attribute list
   * @param attribList the complete list of image attributes
   * @return image path or null if not found
   */
  public static String getImagePath(LinkedList<ImageAttrib> attribList) {
    String result = null;
    
    if (attribList != null) {
      for (ImageAttrib attr : attribList) {
        // Attribute type 1 holds the image path
        if (attr.getAttribType() == CImage.AT_IMAGE_PATH) {
          result = attr.getStringValue();
          break;
        }
      }
    }
    
    return result;
  }
  
  
  /**
   * Get image (or attachment) path from one ImageAttrib object.
   * @param attrib the source ImageAttrib
   * @param folderType the folder type; the image path is used only for type 8
   * @return image path, or "" if not a path attribute or no value
   */
  public static String getImageAttachmentPath(ImageAttrib attrib, int folderType) {
    // The null check at the end also turns a null attribute value into "".
    String value = ""; // Use "" instead of null because null would mean matching two images
    int att = attrib.getAttribType();
    
    // Check image path and attachment path attribute types
    if (att == 300 && folderType == 8) {
      value = attrib.getStringValue();
    }
    else if (att == 1121) {
      value = attrib.getStringValue();
    }
    else if (att == 1122) {
      value = attrib.getStringValue();
    }
    else if (att >= 901 && att <= 949) {
      value = attrib.getStringValue();
    }
    else if (att >= 951 && att <= 999) {
      value = attrib.getStringValue();
    }
    else if (att >= 1001 && att <= 1011) {
      value = attrib.getStringValue();
    }
    else if (att >= 1201 && att <= 1250) {
      value = attrib.getStringValue();
    }
    else if (att >= 1251 && att <= 1300) {
      value = attrib.getStringValue();
    }
    
    if (value == null) value = "";
    
    return value;
  }
  
  public static Comparator getArchiveComparator() {
    Comparator cstrCmp = new Comparator(){
      @Override
      public int compare(Object a , Object b){
        int result = 0;
        
        // Compare by the integer value of attribute type 131
        try{
          CImage imgA = (CImage)a;
          CImage imgB = (CImage)b;
          ImageAttrib altA = imgA.getAttrib(CImage.AT_LTA_ID);
          ImageAttrib altB = imgB.getAttrib(CImage.AT_LTA_ID);
          
          // Subtraction can overflow for values of opposite sign and far apart, which reverses the
          // order.
          result = altA.getIntValue() - altB.getIntValue();
        }
        catch(Exception e){
          e.printStackTrace();
        }
        
        return result;
      }
    };
    
    return cstrCmp;
  }
  
  /**
   * Get only archived images. 
   * @param inList source list of CDecodedImage objects
   * @return the new list containing archive images, or null if the source list is null
   */
  public static LinkedList<CDecodedImage> getArchivedImages(AbstractList<CDecodedImage> inList) {
    return sortImages(inList, true);
  }
  
  /**
   * Remove archived images from the list. 
   * @param inList source list of CDecodedImage objects
   * @return the new list containing the non-archived images, or null if the source list is null
   */
  public static LinkedList<CDecodedImage> removeArchivedImages(AbstractList<CDecodedImage> inList) {
    return sortImages(inList, false);
  }

  private static LinkedList<CDecodedImage> sortImages(AbstractList<CDecodedImage> inList, boolean archiveImagesOnly) {
    if (inList == null) return null;

    boolean archivedFile = false;
    LinkedList<CDecodedImage> lst = new LinkedList<CDecodedImage>();

    try {
      for (Iterator itr = inList.iterator(); itr.hasNext(); ) {
        CDecodedImage cdImg = (CDecodedImage)itr.next();
        CImage cImg = cdImg.getCImage();

        // Entries with no image are skipped and appear in neither the archived nor the
        // non-archived list.
        if (cImg == null) continue;
        
        archivedFile = cImg.isArchived();

        if (archiveImagesOnly == true) {
          if (archivedFile) lst.add(cdImg);
        }
        else {
          if (archivedFile == false) lst.add(cdImg);
        }
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("ArchiveTools: sortImages: ", e);
      e.printStackTrace();
    }

    return lst;
  }
  
  /**
   * Get only archived images from the CImage list. 
   * @param inList source list of CImage objects
   * @return the new list containing archive images, or null if the source list is null
   */
  public static LinkedList<CImage> getArchivedCImages(AbstractList<CImage> inList) {
    return sortCImages(inList, true);
  }
  
  /**
   * Get only non-archived images from the CImage list. 
   * @param inList source list of CImage objects
   * @return the new list containing non-archived images, or null if the source list is null
   */
  public static LinkedList<CImage> removeArchivedCImages(AbstractList<CImage> inList) {
    return sortCImages(inList, false);
  }

  private static LinkedList<CImage> sortCImages(AbstractList<CImage> inList, boolean archiveImagesOnly) {
    if (inList == null) return null;

    boolean archivedFile = false;
    LinkedList<CImage> lst = new LinkedList<CImage>();

    try {
      for (Iterator itr = inList.iterator(); itr.hasNext(); ) {
        CImage cImg = (CImage)itr.next();

        // Null entries are dropped from both results.
        if (cImg == null) continue;
        
        archivedFile = cImg.isArchived();

        if (archiveImagesOnly == true) {
          if (archivedFile) lst.add(cImg);
        }
        else {
          if (archivedFile == false) lst.add(cImg);
        }
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("ArchiveTools: sortCImages: ", e);
      e.printStackTrace();
    }

    return lst;
  }
  
  /**
   * Get the CImages contained within a CDecodedImage list.
   * @param inList the list of CDecodedImage objects
   * @return the new list containing CImage objects, or null if the source list is null
   */
  public static LinkedList<CImage> getCImages(AbstractList<CDecodedImage> inList) {
    if (inList == null) return null;
    
    LinkedList<CImage> lst = new LinkedList<CImage>();
    CImage cImg;
    
    try {        
      for (CDecodedImage cdImg : inList) {
        cImg = cdImg.getCImage();
        if (cImg != null) {
          lst.add(cImg);
        }
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("ArchiveTools: getCImages: ", e);
      e.printStackTrace();
    }

    return lst;
  }
}
