package valroro.types;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Client-side callback that a DICOM operation run on the server reports to: log text for the
 * user, and a status code when the operation, or the user's choice about its result, is done.
 */
public interface IDicomResponseLogger extends Remote
{
	/**
	 * @param text a line of log text to show
	 */
	public void setLogText(String text) throws RemoteException;

	/**
	 * @param code status of the operation; 1 means the result is to be opened
	 */
	public void reportStatus(int code) throws RemoteException;
}
