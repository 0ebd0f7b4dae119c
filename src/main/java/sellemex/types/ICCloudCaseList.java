/*
 * Declares a list of CCloudCaseBase entries reachable through Java RMI, offering the indexed get,
 * add, set, size, isEmpty and toArray calls of java.util.List.
 */
package sellemex.types;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICCloudCaseList extends Remote {
    public CCloudCaseBase get(int position) throws IOException, RemoteException;

    public void add(int position, CCloudCaseBase el) throws IOException, RemoteException;

    public boolean add(CCloudCaseBase el) throws IOException, RemoteException;

    public boolean isEmpty() throws IOException, RemoteException;

    /**
     * Because it takes an ICCloudCaseList, this overloads Object.equals rather than overriding it.
     */
    public boolean equals(ICCloudCaseList cl) throws IOException, RemoteException;

    public int size() throws IOException, RemoteException;

    public CCloudCaseBase set(int index, CCloudCaseBase el) throws IOException, RemoteException;

    public Object[] toArray() throws IOException, RemoteException;
}
