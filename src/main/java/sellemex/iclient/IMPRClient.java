package sellemex.iclient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sellemex.tools.MPREvent;

/**
 * Remote interface of the headless MPR client: takes user events and sends the rendered images to
 * its listeners.
 */
public interface IMPRClient extends Remote
{
	/**
	 * Queues a user event (drag, tap ...) for rendering.
	 */
	public void receiveEvent(MPREvent _event) throws RemoteException;

	/**
	 * Adds a listener that receives the rendered images.
	 */
	public void addMPRClientListener(IHeadlessClientListener _listener) throws RemoteException;

	/**
	 * Removes a listener added with addMPRClientListener.
	 */
	public void removeMPRClientListener(IHeadlessClientListener _listener) throws RemoteException;
}
