package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * ILicenseServer is the remote entry point which returns the proxies.
 *
 */
public interface ILicenseServer extends Remote
{
	/**
	 * All license reads and writes go through the proxy returned here.
	 */
	public ILicenseProxy getLicenseProxy() throws RemoteException;


	/**
	 * Unlike getLicenseProxy, this may also throw a general Exception.
	 */
	public ILeanProxy getLeanProxy() throws RemoteException, Exception;
}
