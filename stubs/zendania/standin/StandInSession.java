/*
 * Stand-in for a session of the suite's server (a host program that can't be had here): one
 * client's proxies and its licence queries, which are all refused.
 */
package zendania.standin;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import evronia.iserver.IDentalRecordProxy;
import ixdanex.iserver.ISchedulerProxy;
import ralradex.iserver.IBaseProxy;
import romexis_lib_clinic.iserver.IClinicProxy;
import sellemex.iserver.ICloudServices;
import sellemex.iserver.IImagingProxy;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import valroro.iserver.IDicomProxy;
import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;

/**
 * One client's session: hands out one exported proxy per interface and holds the client's
 * workstation, current user and selected patient. Every licence member refuses, always.
 */
class StandInSession implements IRomexisSession
{
	private final StandInStore m_Store;

	/** The server that opened the session; null for the session that replays the data folder. */
	private final ServerStandIn m_Server;

	private final HashMap<Class<?>, RemoteMembers> m_Members = new HashMap<Class<?>, RemoteMembers>();
	private final HashMap<Class<?>, IRomexisProxy> m_Proxies = new HashMap<Class<?>, IRomexisProxy>();

	/** The client's workstation, set by setClientName. */
	Device m_Workstation;
	CUser m_CurrentUser;
	CPatient m_SelectedPatient;

	StandInSession(StandInStore _store, ServerStandIn _server)
	{
		m_Store = _store;
		m_Server = _server;
	}

	/**
	 * Returns the members of the interface for this session, made at the first call.
	 */
	synchronized RemoteMembers members(Class<?> _interface) throws RemoteException
	{
		RemoteMembers members = m_Members.get(_interface);
		if (members == null)
		{
			if (_interface == IResourceProxy.class)
				members = new RemoteMembers(_interface, new ResourceMembers(m_Store, this), ResourceMembers.CHANGES, null, null, m_Store);
			else if (_interface == IBaseProxy.class)
				members = new RemoteMembers(_interface, new BaseMembers(m_Store, this), BaseMembers.CHANGES, null, null, m_Store);
			else if (_interface == IImagingProxy.class)
				members = new RemoteMembers(_interface, new ImagingMembers(m_Store), ImagingMembers.CHANGES,
					m_Store.m_ImagingAdapter, ImagingMembers.HANDED_ON, m_Store);
			else if (_interface == ICloudServices.class)
				members = new RemoteMembers(_interface, new CloudMembers(this), null, null, null, m_Store);
			else if (_interface == IDentalRecordProxy.class)
				members = new RemoteMembers(_interface, new DentalRecordMembers(m_Store), DentalRecordMembers.CHANGES, null, null, m_Store);
			else if (_interface == IDicomProxy.class)
				members = new RemoteMembers(_interface, new DicomMembers(m_Store), null, null, null, m_Store);
			else if (_interface == IClinicProxy.class || _interface == ISchedulerProxy.class)
				members = new RemoteMembers(_interface, null, null, null, null, m_Store);
			else
				throw new RemoteException("not in the server stand-in: proxy " + _interface.getName());
			m_Members.put(_interface, members);
		}
		return members;
	}

	/**
	 * Nothing to connect: the stand-in keeps its data in its own process.
	 */
	@Override
	public void connectDB() throws RemoteException, Exception
	{
	}

	/**
	 * Ends the session: its proxies are no longer reachable, and the session itself goes when the
	 * client lets go of it.
	 */
	@Override
	public synchronized void closeConnection() throws RemoteException, Exception
	{
		for (IRomexisProxy proxy : m_Proxies.values())
			UnicastRemoteObject.unexportObject(proxy, true);
		m_Proxies.clear();
		if (m_Server != null)
			m_Server.sessionClosed(this);
	}

	/**
	 * Returns the session's exported proxy of the interface, the same one at every call (the
	 * client receives its stub).
	 */
	@Override
	public synchronized IRomexisProxy getProxy(Class _proxyInterface) throws RemoteException, Exception
	{
		IRomexisProxy proxy = m_Proxies.get(_proxyInterface);
		if (proxy == null)
		{
			RemoteMembers members = members(_proxyInterface);
			proxy = (IRomexisProxy) Proxy.newProxyInstance(_proxyInterface.getClassLoader(), new Class<?>[] { _proxyInterface }, members);
			ServerStandIn.export(proxy);
			m_Proxies.put(_proxyInterface, proxy);
		}
		return proxy;
	}

	/** No software is licensed. */
	@Override
	public int getLicensedSoftwareId() throws RemoteException, Exception
	{
		return -1;
	}

	/** No module or feature is licensed. */
	@Override
	public boolean isModuleOrFeatureLicensed(int _moduleId) throws RemoteException, Exception
	{
		return false;
	}

	/** No module or feature has a licence that could run out. */
	@Override
	public int getModuleOrFeatureExpirationDays(int _moduleId) throws RemoteException, Exception
	{
		return -1;
	}

	/** No client licence is free. */
	@Override
	public boolean acquireLicense() throws RemoteException, Exception
	{
		return false;
	}

	/** No client licence was taken. */
	@Override
	public void releaseLicense() throws RemoteException, Exception
	{
	}

	/** No module licence is free. */
	@Override
	public boolean acquireModule(int _moduleId) throws RemoteException, Exception
	{
		return false;
	}

	/** No module licence was taken. */
	@Override
	public void releaseModule(int _moduleId) throws RemoteException, Exception
	{
	}

	/** The licence is issued to no one. */
	@Override
	public String getLicensedTo() throws RemoteException, Exception
	{
		return "";
	}

	/** There is no registration period. */
	@Override
	public int getRegistrationStatusInDays() throws RemoteException, Exception
	{
		return -1;
	}

	/** The licence has no owner. */
	@Override
	public String getLicenseOwnerEmail() throws RemoteException, Exception
	{
		return "";
	}

	/** The licence has no owner. */
	@Override
	public String getLicenseOwnerName() throws RemoteException, Exception
	{
		return "";
	}

	/** There is no activation key. */
	@Override
	public String getActivationKey() throws RemoteException, Exception
	{
		return "";
	}

	/** The stand-in starts no trial period. */
	@Override
	public void initTrialPeriod() throws RemoteException, Exception
	{
		throw new RemoteException("The server stand-in starts no trial period");
	}
}
