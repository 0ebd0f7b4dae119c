/*
 * Stand-in for the suite's server, a host program that can't be had here. The full client and the
 * MPR client reach it over RMI with SSL (belsatec.client.RxConnection) and work through the
 * proxies of its sessions. It keeps users, patients, settings and images in memory and in its data
 * folder, and refuses every licence query.
 */
package zendania.standin;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedList;

import zendania.iserver.IRomexisServer;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactory;

/**
 * The server object bound in the RMI registry. Started with key=value arguments:
 * <p>port [optional] registry port, default 1099</p>
 * <p>data [optional] data folder, default standin-data in the working directory</p>
 * <p>user, password [optional] a user to create with all permissions if the data folder has no
 * user of that name; needed at the first start</p>
 * <p>Clients trust its certificate with -Djavax.net.ssl.trustStore=&lt;data&gt;/standin.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.</p>
 * <p>Images go in through the imaging proxy's insertImage, as the clients store them. A 3D volume
 * is a CImage of type 5 (sub-type 1) whose attribute 1 names its DICOM file on this machine; the
 * file is copied into &lt;data&gt;/images and the returned image's id is the one the MPR client is
 * started with.</p>
 */
public class ServerStandIn implements IRomexisServer
{
	/** Default registry port, the one the clients use when none is given. */
	public static final int DEFAULT_PORT = 1099;

	/** Name of the self-signed key store made in the data folder at the first start. */
	public static final String KEY_STORE = "standin.p12";

	/** Password of that key store (this machine's test key store). */
	public static final String STORE_PASSWORD = "changeit";

	/** The name RxConnection looks the server up under: the server interface's name without its I. */
	public static final String BIND_NAME = IRomexisServer.class.getSimpleName().substring(1);

	/** Registries and servers started in this process, kept reachable while the process runs. */
	private static final LinkedList<Object> m_Started = new LinkedList<Object>();

	private final StandInStore m_Store;

	/** Open sessions, kept reachable until closed. */
	private final LinkedList<StandInSession> m_Sessions = new LinkedList<StandInSession>();

	private ServerStandIn(StandInStore _store)
	{
		m_Store = _store;
	}

	/**
	 * Starts the stand-in from key=value arguments (port=, data=, user=, password=) and keeps the
	 * process running.
	 */
	public static void main(String[] args) throws Exception
	{
		HashMap<String, String> argMap = new HashMap<String, String>();
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			if (eq > 0)
				argMap.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
		}
		int port = argMap.containsKey("port") ? Integer.parseInt(argMap.get("port")) : DEFAULT_PORT;
		File data = new File(argMap.containsKey("data") ? argMap.get("data") : "standin-data");
		start(port, data, argMap.get("user"), argMap.get("password"));
		System.out.println("Server stand-in: port " + port + ", data " + data.getAbsolutePath());
		Thread.currentThread().join();
	}

	/**
	 * Starts the stand-in in this process: makes the key store at the first start and sets the
	 * javax.net.ssl key and trust store properties to it (so call this before any SSL use of the
	 * process), reads the data folder, creates the user if given, and binds the server in a new
	 * registry on the port.
	 *
	 * @param _port registry port
	 * @param _data data folder; made if missing
	 * @param _user a user to create with all permissions when the data folder has none of that
	 *        name; may be null when the data folder already holds users
	 * @param _password that user's password in plain text; stored as its RxCr hash
	 * @throws Exception when the key store can't be made, the data folder read or the port used,
	 *         or there is no user at all
	 */
	public static void start(int _port, File _data, String _user, String _password) throws Exception
	{
		_data.mkdirs();
		File keyStore = new File(_data, KEY_STORE);
		if (!keyStore.exists())
			makeKeyStore(keyStore);
		System.setProperty("javax.net.ssl.keyStore", keyStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.keyStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		// The objects' stubs name this machine by the name that always reaches it.
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");

		StandInStore store = new StandInStore(_data);
		store.replay();
		if (_user != null && _user.length() > 0)
			store.addFirstUser(_user, _password);
		if (!store.hasUsers())
			throw new IllegalStateException("No user in " + _data + ": start with user=<name> password=<password>");

		ServerStandIn server = new ServerStandIn(store);
		Registry registry = LocateRegistry.createRegistry(_port, new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory());
		registry.rebind(BIND_NAME, export(server));
		synchronized (m_Started)
		{
			m_Started.add(registry);
			m_Started.add(server);
		}
	}

	/**
	 * Exports an object with the project's SSL socket factories.
	 */
	static Remote export(Remote _object) throws RemoteException
	{
		return UnicastRemoteObject.exportObject(_object, 0, new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory());
	}

	/**
	 * Makes a self-signed key pair for this machine with the JDK's keytool.
	 */
	private static void makeKeyStore(File _keyStore) throws Exception
	{
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
			"-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", _keyStore.getAbsolutePath(),
			"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
		if (p.waitFor() != 0 || !_keyStore.exists())
			throw new IllegalStateException("keytool could not make " + _keyStore);
	}

	/**
	 * Opens a session for the workstation.
	 */
	@Override
	public IRomexisSession getSession(String _userID) throws RemoteException, Exception
	{
		StandInSession session = new StandInSession(m_Store, this);
		synchronized (m_Sessions)
		{
			m_Sessions.add(session);
		}
		return (IRomexisSession) export(session);
	}

	/**
	 * Nothing to read again: the stand-in has no licence and refuses every licence query.
	 */
	@Override
	public void reloadLicense() throws RemoteException, Exception
	{
	}

	/**
	 * Forgets a closed session.
	 */
	void sessionClosed(StandInSession _session)
	{
		synchronized (m_Sessions)
		{
			m_Sessions.remove(_session);
		}
	}
}
