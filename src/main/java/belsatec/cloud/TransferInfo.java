/*
 * Acts as a remote callback object that receives transfer progress over RMI and forwards each call
 * to the progress counter given at construction.
 */
package belsatec.cloud;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.ITransferInfo;

public class TransferInfo extends UnicastRemoteObject implements ITransferInfo{
	ICloudProgressCounter caseObj;
	
	/**
	 * Marks the counter as listening before storing it; the UnicastRemoteObject superclass
	 * constructor exports this object so remote callers can reach it.
	 */
	protected TransferInfo(ICloudProgressCounter o) throws RemoteException {
		o.setListeningTransfer(true);
		caseObj = o;
	}

	@Override
	public void downloaded(long downloadedBytes) throws IOException, RemoteException {
		if(caseObj!=null)
		caseObj.downloaded(downloadedBytes);
		
	}

	@Override
	public void transferred(long transferredBytes) throws IOException,
			RemoteException {
		if(caseObj!=null)
			caseObj.transferred(transferredBytes);
	}

	@Override
	public void cloudTransferDone() throws IOException, RemoteException {
		if(caseObj!=null)
			caseObj.cloudTransferDone();
		// Clears the counter's listening flag after the completion notice is forwarded.
		caseObj.setListeningTransfer(false);
	}
	@Override
	public void cloudTransferFailed() throws IOException, RemoteException {
		// Forwards a failed transfer as cloudCancel(true), then clears the listening flag.
		if(caseObj!=null)
			caseObj.cloudCancel(true);
	    caseObj.setListeningTransfer(false);
	}

}
