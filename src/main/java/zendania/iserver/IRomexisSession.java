package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * One client's session on the server: its database connection, its proxies and the license
 * queries made on its behalf.
 */
public interface IRomexisSession extends Remote
{
	/**
	 * Connects the session to the database; called once after the session is handed out.
	 */
	public void connectDB() throws RemoteException, Exception;

	/**
	 * Closes the session's database connection and ends the session.
	 */
	public void closeConnection() throws RemoteException, Exception;

	/**
	 * Returns the session's proxy of the given interface (for example IImagingProxy.class); the
	 * caller casts it to that interface.
	 */
	public IRomexisProxy getProxy(Class _proxyInterface) throws RemoteException, Exception;

	/** Returns the id of the licensed software. */
	public int getLicensedSoftwareId() throws RemoteException, Exception;

	/** Returns true if the module or feature with this id is licensed. */
	public boolean isModuleOrFeatureLicensed(int _moduleId) throws RemoteException, Exception;

	/** Returns the days left until the module's or feature's license runs out. */
	public int getModuleOrFeatureExpirationDays(int _moduleId) throws RemoteException, Exception;

	/**
	 * Takes a client license; throws obrera.types.LicenseExpiredException when the license has
	 * run out.
	 */
	public boolean acquireLicense() throws RemoteException, Exception;

	/** Gives the client license back. */
	public void releaseLicense() throws RemoteException, Exception;

	/** Takes a license of the module with this id. */
	public boolean acquireModule(int _moduleId) throws RemoteException, Exception;

	/** Gives the module's license back. */
	public void releaseModule(int _moduleId) throws RemoteException, Exception;

	/** Returns the name the license is issued to. */
	public String getLicensedTo() throws RemoteException, Exception;

	/** Returns the days left of the registration (trial) period. */
	public int getRegistrationStatusInDays() throws RemoteException, Exception;

	/** Returns the e-mail address of the license owner. */
	public String getLicenseOwnerEmail() throws RemoteException, Exception;

	/** Returns the name of the license owner. */
	public String getLicenseOwnerName() throws RemoteException, Exception;

	/** Returns the activation key of the license. */
	public String getActivationKey() throws RemoteException, Exception;

	/** Starts the trial period. */
	public void initTrialPeriod() throws RemoteException, Exception;
}
