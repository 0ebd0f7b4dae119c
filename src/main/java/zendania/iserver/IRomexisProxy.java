package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Common base of every remote proxy a session hands out (base, imaging, resource, scheduler,
 * dental record, dicom ...). A proxy is fetched with the session's getProxy and cast to its own
 * interface.
 */
public interface IRomexisProxy extends Remote
{
	/**
	 * Returns true while the proxy can still be reached; a broken connection shows as a
	 * RemoteException.
	 */
	public boolean isAlive() throws RemoteException;
}
