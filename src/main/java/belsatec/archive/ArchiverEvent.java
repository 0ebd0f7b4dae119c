package belsatec.archive;

import belsatec.res.ResBase;

/**
 * ArchiverEvent class contains information about the current status of 
 * archiving: the event code and archiving counters.
 */
public class ArchiverEvent {
  /** Archives are initialized */
  public static final int ARCHIVES_INITIALIZED = 1;
  /** New archive is created */
  public static final int ARCHIVE_CREATED = 2;
  /** File archived */
  public static final int FILE_ARCHIVED = 3;
  /** Failed to create archive folder */
  public static final int ERROR_CANT_CREATE_ARCHIVE_FOLDER = -1;
  /** Failed to copy file */
  public static final int ERROR_CANT_COPY_FILE = -2;
  /** Failed to delete file */
  public static final int ERROR_CANT_DELETE_FILE = -3;
  /** Failed to update database */
  public static final int ERROR_FAILED_TO_UPDATE_DB = -4;
  
  /**
   * The counters start at 0 and stay so unless set; events other than the summary ones may carry
   * only their code.
   */
  private int m_validImageCount = 0;
  private int m_tooBigImageCount = 0;
  private int m_excludedImageCount = 0;
  private int m_archiveCount = 0;
  private int m_archiveID = 0;
  private int m_code;
  
  public ArchiverEvent(int code) {
    m_code = code;
  }
  /**
   * Get the archiving event code. 
   * @return ARCHIVES_INITIALIZED, ARCHIVE_CREATED, etc. (see constants)
   */
  public int getCode() {
    return m_code;
  }
  /**
   * Get the error message based on this event code. 
   * @return the error message, or null if the code is not an error code
   */
  public String getErrorMessage() {
    String err = null;
    
    // Only the four negative codes map to messages; positive status codes and unknown values give
    // null.
    if (m_code == ERROR_CANT_CREATE_ARCHIVE_FOLDER) err = ResBase.E_CANT_CREATE_ARCHIVE_FOLDER;
    else if (m_code == ERROR_CANT_COPY_FILE) err = ResBase.E_CANT_COPY_FILE;
    else if (m_code == ERROR_CANT_DELETE_FILE) err = ResBase.E_CANT_DELETE_FILE;
    else if (m_code == ERROR_FAILED_TO_UPDATE_DB) err = ResBase.E_FAILED_TO_UPDATE_DB;
    
    return err;
  }
  /**
   * Get the file name of this event.
   * @return always an empty string
   */
  public String getFilename() {
    // No file name is stored here, so listeners always get "" even for copy or delete errors.
    return "";
  }
  /**
   * Get number of created or updated archive folders
   * @return archive count
   */
  public int getArchiveCount() {
    return m_archiveCount;
  }
  /**
   * Set number of created or updated archive folders
   * @param folderCount archive count
   */
  public void setArchiveCount(int folderCount) {
    m_archiveCount = folderCount;
  }
  /**
   * Get number of valid images that were available for archiving.  
   * @return valid image count
   */
  public int getValidImageCount() {
    return m_validImageCount;
  }
  /**
   * Set number of valid images that were available for archiving.
   * @param imageCount valid image count
   */
  public void setValidImageCount(int imageCount) {
    m_validImageCount = imageCount;
  }
  /**
   * Get number of images that were too large to be archived.
   * @return image count
   */
  public int getTooBigImageCount() {
    return m_tooBigImageCount;
  }
  /**
   * Set number of images that were too large to be archived.
   * @param imageCount image count
   */
  public void setTooBigImageCount(int imageCount) {
    m_tooBigImageCount = imageCount;
  }
  /**
   * Get number of images that were excluded from archiving.
   * @return image count
   */
  public int getExcludedImageCount() {
    return m_excludedImageCount;
  }
  /**
   * Set number of images that were excluded from archiving.
   * @param imageCount image count
   */
  public void setExcludedImageCount(int imageCount) {
    m_excludedImageCount = imageCount;
  }  
  /**
   * Get archive ID for the currently processed archive.
   * @return archive ID
   */
  public int getArchiveID() {
    return m_archiveID;
  }
  /**
   * Set archive ID for the currently processed archive.
   * @param archiveID the archive ID
   */
  public void setArchiveID(int archiveID) {
    m_archiveID = archiveID;
  }
}
