/*
 * Remote RMI interface: eventReceived takes one of the four command-type codes declared here, and
 * getReturnPID returns an int; the name and port constants identify the RMI endpoint.
 */
package renvitec.cam;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface IRMIEventListener extends Remote
{
	public static final String INTRACAM_RMI_SERVER = "ROMEXIS_INTRACAM";
	public static final int INTRACAM_RMI_PORT = 6910;
	public static final int INTRACAM_START_CMD_TYPE = 0;
	public static final int INTRACAM_SHUTDOWN_CMD_TYPE = 1;
	public static final int INTRACAM_SAVE_CMD_TYPE = 2;
	public static final int INTRACAM_PAUSE_CMD_TYPE = 3;

	public abstract void eventReceived(int commandType)
			throws RemoteException;

	public abstract int getReturnPID()
			throws RemoteException;
}
