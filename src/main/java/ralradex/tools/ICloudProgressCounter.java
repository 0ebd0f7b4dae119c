package ralradex.tools;

import java.beans.PropertyChangeListener;

/**
 * For transferFile counting
 * 
 * NOTE: This is used for cloud TRANSFER Property Change listening and for NON_CLOUD transfers
 * 
 */
public interface ICloudProgressCounter 
{

	/**
	 * Progress callbacks report totals so far, not increments.
	 */
	public void downloaded(long bytesTotal);
	
	public void transferred(long bytesTotal);
	
	public void cloudTransferDone();
	
	/**
	 * Range into which cloud progress is scaled.
	 */
	public void setCloudProcessLimits(int min, int max);
	
	public void setFileName(String fileName);
	
	public void setFileSize(final long fileSize);
	
	public void setNonCloudProgress(int value);
	
	public void addCloudPropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * From worker thread one can ask if process should be aborted
	 * 
	 * @return true if cancel has been requested
	 */
	public boolean hasCancelRequest();
	
	public void cloudExecute();

	/**
	 * The flag chooses whether a report is sent through the mail outbox.
	 */
	public void cloudCancel(boolean sendReportViaMailOutbox);

	public void setListeningTransfer(boolean useListener);
}
