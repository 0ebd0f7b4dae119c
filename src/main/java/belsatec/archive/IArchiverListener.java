package belsatec.archive;

/**
 * IArchiverListener interface receives archiving events and is informed 
 * on completion. 
 */
public interface IArchiverListener {
  /**
   * Do something when the Archiver has completed all tasks. 
   * @param archivesCompletedCount the completed archive count
   */
  public void archivingComplete(int archivesCompletedCount);
  
  /**
   * Do something when a new event is received from the archiver.
   * Last event code can be always checked using ArchiverEvent.getCode().
   * Error events are more specific, check ArchiverEvent.getErrorMessage()
   * and ArchiverEvent.getFilename().
   * @param evt the event object
   */
  public void archiverEventReceived(ArchiverEvent evt);
}
