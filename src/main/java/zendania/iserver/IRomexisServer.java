package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server object bound in the RMI registry under the name RxConnection looks up. A client looks
 * it up and asks it for a session of its own.
 */
public interface IRomexisServer extends Remote
{
	/**
	 * Opens a session for the given client (the workstation name) and returns it; null if the
	 * server gives none.
	 */
	public IRomexisSession getSession(String _userID) throws RemoteException, Exception;

	/**
	 * Makes the server read its license again.
	 */
	public void reloadLicense() throws RemoteException, Exception;
}
