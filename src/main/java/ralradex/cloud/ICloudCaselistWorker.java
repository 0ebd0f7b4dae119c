/*
 * Declares a Java RMI remote interface for refreshing the received and sent case lists, either in
 * full or for one case id, plus a liveness check.
 */
package ralradex.cloud;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICloudCaselistWorker extends Remote {
	
	public void updateReceivingCases() throws IOException,RemoteException;
	
	public void updateSentCases() throws IOException,RemoteException;
	
	public void updateSentCasesTableAddOne() throws IOException,RemoteException;
	
	public void updateReceivingCase( String CaseId) throws IOException,RemoteException;
	
	public void updateSentCase( String CaseId) throws IOException,RemoteException;
	
	/**
	 * Lets a caller probe whether the remote worker still answers.
	 */
	public boolean isAlive() throws IOException,RemoteException;
	

	
}
