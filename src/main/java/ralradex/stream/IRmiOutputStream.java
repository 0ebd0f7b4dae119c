/*
 * Declares an RMI write interface shaped like an output stream: single bytes or an array slice,
 * then close.
 */
package ralradex.stream;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRmiOutputStream extends Remote
{
  public void write(int b) throws IOException, RemoteException;
  public void write(byte by[], int i, int k) throws IOException, RemoteException;
  public void close() throws IOException, RemoteException;
}
