/*
 * Opens a per-user session on a remote server through an RMI registry reached with an SSL client
 * socket factory, then forwards license and registration queries to that session. The constructor
 * looks up the server entry, asks it for a session for the user and connects that session to its
 * database. close ends the session. The query methods catch remote and other exceptions, log or
 * print them, and return -1, false or an empty string, so callers must read those values as
 * failure. acquireLicense, initTrialPeriod and reloadLicense let some or all exceptions reach the
 * caller.
 */
package belsatec.client;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import ralradex.tools.RxLogWriter;

import obrera.types.ILicense;
import obrera.types.LicenseExpiredException;

import zendania.iserver.IRomexisServer;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;

public class RxConnection implements ILicense {
	/**
	 * Remote server stub found in the registry; after construction only reloadLicense uses it.
	 */
	private IRomexisServer m_Server;
	/**
	 * Null when the server returned no session or after a successful close. Calls on it then throw
	 * NullPointerException, which the forwarding methods' catch blocks turn into their fallback
	 * value.
	 */
	private IRomexisSession m_Session;
	
	public RxConnection(String hostName, String portNumber, String userID) throws Exception {
		String excMsg = null;
		
		try {
			RxLogWriter.writeLogMsg("Server: " + hostName + "  " + "Port: " + portNumber);
			// Integer.valueOf throws NumberFormatException for a non-numeric port, and the
			// Throwable catch below turns that into the thrown Exception.
			m_Server = (IRomexisServer) LocateRegistry.getRegistry(hostName, Integer.valueOf(portNumber).intValue(), new RMISSLClientSocketFactory()).lookup("RomexisServer");
			m_Session = m_Server.getSession(userID);
			// When getSession returns null, connectDB is skipped and construction still succeeds,
			// leaving getSession returning null.
			if (m_Session != null) {
				m_Session.connectDB();
			}
		} catch (RemoteException e) {
			// RemoteException is a subclass of IOException, so this catch must stay ahead of the
			// IOException one to keep the network-specific message.
			RxLogWriter.writeAllStackTraces();
			excMsg ="Network error\n" + e.getMessage();
		} catch (IOException e) {
			RxLogWriter.writeAllStackTraces();
			excMsg = "I/O Error or invalid configuration parameters\n" + e.getMessage();
		} catch (NotBoundException e) {
			RxLogWriter.writeAllStackTraces();
			excMsg = "Server isn't registered\n" + e.getMessage();
		}
		catch(Throwable e){
			RxLogWriter.writeAllStackTraces();
			excMsg = e.getMessage();
		}
		// Every failure is folded into one plain Exception whose message starts with a category
		// prefix such as Network error, so callers lose the original exception type.
		if (excMsg != null) {
			throw new Exception(excMsg);
		}
	}
	
	public void close() {
		if (m_Session != null) {
			try {
				// The field is cleared only after closeConnection succeeds, so after a failure a
				// later close tries again.
				m_Session.closeConnection();
				m_Session = null;
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Failed to close connection\n" + e);
			}
		}
	}
	
	public IRomexisSession getSession() {
		return m_Session;
	}
	
	/********************************************** ILicense methods ********************************************************/
	@Override
	public int getLicensedSoftwareId() {
		try {
			// -1 signals that the id could not be read.
			return m_Session.getLicensedSoftwareId();
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	@Override
	public boolean isModuleOrFeatureLicensed(int iModuleId) {
		try {
			if (m_Session.isModuleOrFeatureLicensed(iModuleId)) {
				return true;
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public int getModuleOrFeatureExpirationDays(int iModuleId) {
		try {
			return m_Session.getModuleOrFeatureExpirationDays(iModuleId);
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	@Override
	public boolean acquireLicense() throws LicenseExpiredException
	{
		try {
			// LicenseExpiredException is the only failure that reaches the caller; every other
			// failure is printed and yields false.
			return m_Session.acquireLicense();
		} catch (RemoteException re) {
			re.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		}
		catch(Throwable e)
		{
			if(e instanceof LicenseExpiredException)
				throw (LicenseExpiredException)e;
			else
				e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void releaseLicense()
	{
		try {
			m_Session.releaseLicense();
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean acquireModule(int iModuleId)
	{
		try {
			return m_Session.acquireModule(iModuleId);
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void releaseModule(int iModuleId)
	{
		try {
			m_Session.releaseModule(iModuleId);
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getLicensedTo()
	{
		try {
			return m_Session.getLicensedTo();
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	///////////////// registration /////////////////////////////////////////
	@Deprecated
	public int getTrialDaysLeft(){
		try {
			return m_Session.getRegistrationStatusInDays();
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public String getLicenseOwnerEmail()
	{
		try {
			return m_Session.getLicenseOwnerEmail();
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public String getLicenseOwnerName()
	{
		try {
			return m_Session.getLicenseOwnerName();
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  "";
	}
	
	public String getActivationKey()
	{
		try {
			return m_Session.getActivationKey();
		} catch (RemoteException re) {
			re.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n"+re.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  "";
	}

	public void initTrialPeriod() throws Exception
	{
		// Unlike the query methods above, failures here reach the caller.
		m_Session.initTrialPeriod();
	}
	
	public void reloadLicense() throws Exception
	{
		// Goes through the server stub, not the session, so it does not depend on getSession
		// having returned a session.
		m_Server.reloadLicense();
	}
	
}
