package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Server side of the RMI connections: listens on SSL server sockets made with the default SSL
 * context (key store from the javax.net.ssl system properties).
 */
public class RMISSLServerSocketFactory implements RMIServerSocketFactory, Serializable
{
	/**
	 * This is a fixed value, so the serialized form stays readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Opens an SSL server socket on the given port.
	 */
	@Override
	public ServerSocket createServerSocket(int _port) throws IOException
	{
		return SSLServerSocketFactory.getDefault().createServerSocket(_port);
	}

	/**
	 * All instances make the same server sockets, so RMI may listen once for all of them.
	 */
	@Override
	public boolean equals(Object _obj)
	{
		// The classes must match exactly, so a subclass instance counts as a different factory.
		return _obj != null && _obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		// This matches equals: every instance of one class gets the same hash.
		return getClass().hashCode();
	}
}
