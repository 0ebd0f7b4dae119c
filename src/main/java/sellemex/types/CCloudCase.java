/*
 * Extends CCloudCaseBase with a status text, a Swing progress bar and change listeners, and
 * receives transfer callbacks as an ICloudProgressCounter. Each status change looks up a label in
 * the map given at construction. Each byte count from downloaded or transferred becomes a
 * percentage of the package size, which moves the bar and is sent to the listeners as
 * PROGRESS_UPDATE. cloudTransferDone and cloudCancel end an in-progress transfer and notify the
 * listeners the same way.
 */
package sellemex.types;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JProgressBar;

import ralradex.cloud.CloudConstants;
import ralradex.tools.ICloudProgressCounter;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;

import solmetra.types.CPatient;

public class CCloudCase extends CCloudCaseBase implements ICloudProgressCounter
{
  /**
   * The constructor's map replaces this one; a status missing from the map yields a null
   * fileStatusStr.
   */
  HashMap<Integer, String>
                                    m_statusLabels = new HashMap<Integer, String>();
  String                            fileStatusStr;
  JProgressBar                      progressBar    = new JProgressBar(0, 100);
  int                               progress       = 0;
  Dimension                         progBarSize    = new Dimension(400, 14);
  boolean                           isListeningTransfer = false;

  CPatient                          cpatient;
  private ArrayList<CloudChangeListener> m_listeners    = new ArrayList<CloudChangeListener>();

  public CCloudCase()
  {
    super();
  }
  
  public CCloudCase(CCloudCaseBase aCloudCaseBase,
                       HashMap<Integer, String> map)
  {
    // Reads isReceivingCase before delegating, so unlike the three-argument constructor this one
    // needs a non-null aCloudCaseBase.
    this(aCloudCaseBase, aCloudCaseBase.isReceivingCase, map);
  }

  public CCloudCase(CCloudCaseBase aCloudCaseBase, boolean receivingCase,
                    HashMap<Integer, String> map)
  {
    super();
    if (aCloudCaseBase != null)
    {
      // fill this from base class
      super.setValues(aCloudCaseBase);
    }

    // map must not be null, because deriveStatusText below calls get on it; the sent and receiving
    // flags are always opposites.
    m_statusLabels = map;
    this.isReceivingCase = receivingCase;
    this.isSentCase = !receivingCase;
    if (this.patient != null)
      cpatient = new CPatient(patient, null); // no project here

    if(progressBar != null)
      progressBar.setMaximumSize(progBarSize);

    this.deriveStatusText();
  }

  @Override
  public void setInternalStatus(int internalStatus)
  {
    super.setInternalStatus(internalStatus);
    this.deriveStatusText();
  }

  public String getFileStatusStr()
  {
    return fileStatusStr;
  }

  public void setFileStatusStr(String fileStatusStr)
  {
    this.fileStatusStr = fileStatusStr;
  }


  public boolean isListeningTransfer()
  {
    return isListeningTransfer;
  }

  @Override
  public void setListeningTransfer(boolean val)
  {
    this.isListeningTransfer = val;
  }
  
  public CPatient getCPatient()
  {
    if (this.cpatient == null && this.patient != null)
      this.cpatient = new CPatient(patient, null); // no project here

    return cpatient;
  }

  public void setCPatient(CPatient cpatient)
  {
    // cpatient must not be null; patient is taken from it so both fields describe the same person.
    this.patient = cpatient.getPerson();
    this.cpatient = cpatient;
  }
  

  public void deriveStatusText()
  {
    setFileStatusStr(m_statusLabels.get(this.internalStatus));
  }


  public JProgressBar getProgressBar()
  {
    return progressBar;
  }


  
  public void addListener(CloudChangeListener al)
  {
    if (al != null && !m_listeners.contains(al))
      m_listeners.add(al);
  }

  public void removeListener(CloudChangeListener al)
  {
    if (al != null && m_listeners.contains(al))
      m_listeners.remove(al);
  }

  
  public int getProgress()
  {
    return progress;
  }


  @Override
  public void downloaded(long downloadedBytes)
  {
    updateTransferProgress(downloadedBytes);
  }

  @Override
  public void transferred(long uploadedBytes)
  {
    updateTransferProgress(uploadedBytes);
  }

  
  private void updateTransferProgress(long transferredBytes)
  {
    if (progressBar == null)
    {
      progressBar = new JProgressBar(0, 100);
      progressBar.setMaximumSize(progBarSize);
      progressBar.setStringPainted(true);
    }
    this.transferredBytes = transferredBytes;

    if (this.getPackageSizeBytes() > 0)
    {
      // Multiplies in long before dividing and casts only at the end, so large byte counts do not
      // overflow int; 512 of 2048 bytes gives 25, and truncation makes 2047 of 2048 show 99.
      progress =
                 (int) (100L * this.transferredBytes / this
                     .getPackageSizeBytes());
      progressBar.setValue(progress);

      CloudChangeEvent ev =
          new CloudChangeEvent(this, CloudChangeEvent.PROGRESS_UPDATE,
         progress);
      // A listener must not add or remove itself inside the callback, because changing the
      // ArrayList during this for-each can throw ConcurrentModificationException.
      for (CloudChangeListener l : m_listeners)
        l.cloudChangeActionPerformed(ev);

      progressBar.firePropertyChange("update", true, true);
    }
    else
      System.out.println("Exception, file size not set... " + fileName);
  }

  
  @Override
  public void cloudTransferDone()
  {
    // Only an in-progress upload or download changes status here; any other status is kept, and
    // listeners are notified with the last progress value in every case.
    if (this.internalStatus == CloudConstants.ISTATUS_UPLOAD_IN_PROGRESS)
      this.setInternalStatus(CloudConstants.ISTATUS_UPLOAD_OK);
    
    if (this.internalStatus == CloudConstants.ISTATUS_DOWNLOAD_IN_PROGRESS)
      this.setInternalStatus(CloudConstants.ISTATUS_DOWNLOADED_NOT_IMPORTED);

    CloudChangeEvent ev =
        new CloudChangeEvent(this, CloudChangeEvent.PROGRESS_UPDATE,
       progress);
    for (CloudChangeListener l : m_listeners)
      l.cloudChangeActionPerformed(ev);

  }

  /**
   * The process limits and file size are not used; the percentage comes from getPackageSizeBytes
   * instead.
   */
  @Override
  public void setCloudProcessLimits(int startPct, int endPct)
  {
  }

  @Override
  public void setFileSize(long bytes)
  {
  }


  //receive imported progress % here
  @Override
  public void setNonCloudProgress(int i)
  {
    // Moves the bar directly without updating progress or notifying listeners, so getProgress
    // still reports the last transfer percentage.
    System.out.println( "setNonCloudProgress:" + i);
    progressBar.setValue(i);
    progressBar.firePropertyChange("update", true, true);
  }



  @Override
  public void addCloudPropertyChangeListener(PropertyChangeListener al)
  {
  }

  @Override
  public boolean hasCancelRequest()
  {
    return false;
  }

  @Override
  public void cloudExecute()
  {
  }

  @Override
  public void cloudCancel(boolean mayInterruptIfRunning)
  {
    // As in cloudTransferDone, only in-progress states change, here to the failed statuses.
    if (this.internalStatus == CloudConstants.ISTATUS_UPLOAD_IN_PROGRESS)
      this.setInternalStatus(CloudConstants.ISTATUS_UPLOAD_FAILED);
    
    if (this.internalStatus == CloudConstants.ISTATUS_DOWNLOAD_IN_PROGRESS)
      this.setInternalStatus(CloudConstants.ISTATUS_DOWNLOAD_FAILED);

    CloudChangeEvent ev =
        new CloudChangeEvent(this, CloudChangeEvent.PROGRESS_UPDATE,
       progress);
    for (CloudChangeListener l : m_listeners)
      l.cloudChangeActionPerformed(ev);

  }


}
