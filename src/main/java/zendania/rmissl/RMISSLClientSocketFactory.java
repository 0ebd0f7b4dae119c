package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client side of the RMI connection to the server: opens SSL sockets with the default SSL context
 * (trust store from the javax.net.ssl system properties). Serializable because the registry and
 * exported objects hand it to their clients.
 */
public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable
{
	/**
	 * This is a fixed value, so both ends accept the factory when it is serialized along with a
	 * stub.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Opens an SSL socket to the given host and port.
	 */
	@Override
	public Socket createSocket(String _host, int _port) throws IOException
	{
		return SSLSocketFactory.getDefault().createSocket(_host, _port);
	}

	/**
	 * All instances make the same sockets, so RMI may share connections between them.
	 */
	@Override
	public boolean equals(Object _obj)
	{
		// The classes must match exactly, so a subclass instance is never equal to this one.
		return _obj != null && _obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		// This matches equals: every instance of one class gets the same hash.
		return getClass().hashCode();
	}
}
