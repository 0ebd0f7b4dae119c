/*
 * Declares an RMI read interface: a remote caller pulls one byte or a requested-length byte array,
 * then closes.
 */
package ralradex.stream;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRmiInputStream extends Remote
{
  public byte[] readBytes(int len) throws IOException, RemoteException;
  public int read() throws IOException, RemoteException;
  public void close() throws IOException, RemoteException;
}
