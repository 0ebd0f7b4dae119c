/*
 * Remote interface for two lookups: one maps a dealer code to a list of strings, the other maps a
 * unique ID to a table of string keys and integers.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This interface is defined for general use.
 *
 */
public interface ILeanProxy extends Remote
{

	public ArrayList<String> getDealer(String dealerCode) throws RemoteException, Exception;


	public Hashtable<String, Integer> getFECodes(String uniqueID) throws RemoteException, Exception;

}
