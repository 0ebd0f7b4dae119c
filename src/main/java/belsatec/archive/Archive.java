package belsatec.archive;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import sellemex.types.CImage;

/**
 * Archive class contains information about archived images.
 * The image objects are used as keys to File objects.
 */
class Archive {
  private int m_archiveID = 0;
  private long m_sizeInBytes = 0;
  private Hashtable<CImage, File> m_imageTable = new Hashtable<CImage, File>();
  /**
   * Created lazily by the first hasNext() call and never reset, so the images can be walked only
   * once; calling nextCImage() before hasNext() fails on the null iterator.
   */
  private Iterator m_itr;
  
  public Archive(int ID) {
    m_archiveID = ID;
  }
  /**
   * Set the archive ID
   * @param ID the archive ID
   */
  public void setID(int ID) {
    m_archiveID = ID;
  }
  /**
   * Get the archive ID parameter
   * @return the archive ID
   */
  public int getID() {
    return m_archiveID;
  }
  /**
   * Add file and image data to the archive
   * @param img the image object
   * @param file the archived file of the image
   */
  public void add(CImage img, File file) {
    // The size grows on every add, even when the image key is already present and put() replaces
    // its file, so re-adding an image counts its bytes twice.
    m_sizeInBytes += file.length();
    // Hashtable rejects null, so neither the image nor the file may be null; a null file already
    // fails on length() above.
    m_imageTable.put(img, file);
  }
  /**
   * Get sum of all file lengths in bytes
   * @return size in bytes
   */
  public long getArchiveSizeInBytes() {
    return m_sizeInBytes;
  }
  /**
   * Get number of images 
   * @return image count
   */
  public int getImageCount() {
    return m_imageTable.size();
  }
  /**
   * Check if we have unread image objects
   * @return true if there are unread image objects
   */
  public boolean hasNext() {
    if (m_itr == null) {
      // Adding images after this point changes the table under a live key-set iterator, which then
      // throws on its next step.
      m_itr = m_imageTable.keySet().iterator();
    }
    return m_itr.hasNext();
  }
  /**
   * Get next unread image object 
   * @return the next image object
   */
  public CImage nextCImage() {
    return (CImage)m_itr.next();
  }
  /**
   * Get File object using the CImage object as key.
   * @param img the image object used as a key
   * @return the valid file or null if not found
   */
  public File getFile(CImage img) {
    return m_imageTable.get(img);
  }
}
