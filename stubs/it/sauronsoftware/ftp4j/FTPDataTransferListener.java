package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the transfer listener type of the FTP client library it.sauronsoftware.ftp4j (not
 * served by any reachable repository): told how a data transfer goes. FTPClient.upload tells it;
 * torrotor.ui.FTPDataXferListener implements it.
 */
public interface FTPDataTransferListener
{
	/** The transfer has started. */
	public void started();

	/** _length more bytes have been transferred. */
	public void transferred(int _length);

	/** The transfer has completed. */
	public void completed();

	/** The transfer was aborted. */
	public void aborted();

	/** The transfer failed. */
	public void failed();
}
