package valroro.types;

import java.util.LinkedList;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;

/**
 * The CSeries class holds series information together with all its CDecodedImages.<br>
 * For convenience it wraps an instance of the class 
 * {@link Series} and adds a linked list of 
 * {@link sellemex.types.CDecodedImage}s.
 */
public class CSeries {

  /**
   * This class does not implement Serializable, so this field has no effect on serialization here.
   */
  static final long serialVersionUID = 200810094L;

  // Defines for SeriesNumber used for internally generated series
  public static final int SERIES_NUM_ORIG = 10;
  public static final int SERIES_NUM_PROCESSED = 11;
  public static final int SERIES_NUM_IMPORTED = 19;

  /**
   * Final and created once, so the list instance returned by getImageList stays the same for the
   * life of this object.
   */
  private final LinkedList<CDecodedImage> m_CDImageList = new LinkedList<CDecodedImage>();
  
  private Series m_Series; // The series information
  
  /**
   * The creator sets the series number, the study ID and a newly generated
   * series instance UID.
   * @param seriesNumber The number of the series as found in DICOM header
   * @param studyID The ID of the study which owns this series
   * @param uidSeed Value passed to DicomTools.generateUID()
   */
  public CSeries(int seriesNumber, int studyID, int uidSeed) {
    // A new Series is built here, so its series ID is whatever Series gives by default until it is
    // set elsewhere.
    m_Series = new Series();
    m_Series.setSeriesNumber(seriesNumber);
    m_Series.setStudyID(studyID);
    // We create a new UID for the series
    m_Series.setSeriesInstanceUID(DicomTools.generateUID(uidSeed));
  }
  
  /**
   * @param series The series to wrap
   */
  public CSeries(Series series) {
    // Wraps the given instance directly; later changes to it are visible through this object.
    m_Series = series;
  }
  
  /**
   * Get the series instance
   * @return The series instance
   */
  public Series getSeries() {
    return m_Series;
  }

  /**
   * @return The number of the series as found in DICOM header
   */
  public int getSeriesNumber() {
    return m_Series.getSeriesNumber();
  }
  
  /**
   * @return The ID of this series
   */
  public int getSeriesID() {
    return m_Series.getSeriesID();
  }
  
  /**
   * This function returns the internal
   * image list itself, not a copy
   * @return the list with all images
   */
  public LinkedList<CDecodedImage> getImageList() {
    return m_CDImageList;
  }
  
  /**
   * Find an image with a given ID
   * @param imageID
   * @return The image if present, null otherwise
   */
  public CDecodedImage getCDImage(int imageID) {
    // Linear scan in list order; if several images share an ID, the first one added wins.
    for (CDecodedImage image : m_CDImageList) {
      if (image.getImageID() == imageID) return image;
    }
    return null;
  }

  /**
   * Adds an image to the end of our internal list
   * @param cDImage
   */
  public void addImage(CDecodedImage cDImage) {
    m_CDImageList.add(cDImage);
  }
  
  /**
   * Removes an image from the series
   * @param cDImage The image to remove
   */
  public void removeImage(CDecodedImage cDImage) {
    // Removes the first element equal to the argument by equals(); nothing happens if it is
    // absent.
    m_CDImageList.remove(cDImage);
  }
}
