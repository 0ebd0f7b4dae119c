package sellemex.iclient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sellemex.tools.MPREvent;

/**
 * Remote listener of a headless (MPR) client: receives the images the client renders.
 */
public interface IHeadlessClientListener extends Remote
{
	/**
	 * Receives one rendered image of the given kind as encoded bytes.
	 */
	public void receiveImage(MPREvent.MPRImageType _type, byte[] _imageBytes) throws RemoteException;

	/**
	 * Receives the client's status (1 once the listener is registered).
	 */
	public void updateStatus(int _status) throws RemoteException;
}
