/*
 * Declares a remote callback through which a transfer reports its byte totals and then either
 * completion or failure; every call can throw IOException or RemoteException.
 */
package ralradex.tools;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI Listener for transferInfo
 * 
 * 
 */
public interface ITransferInfo extends Remote
{

	public void downloaded(long bytesTotal) throws IOException, RemoteException;
	
	public void transferred(long bytesTotal) throws IOException, RemoteException;
	
	public void cloudTransferDone() throws IOException, RemoteException;
	
	public void cloudTransferFailed() throws IOException, RemoteException;
	
}
