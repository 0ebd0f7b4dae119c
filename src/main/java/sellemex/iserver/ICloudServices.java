package sellemex.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.tools.CloudCaseParams;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.types.CCloudCaseBase;

import zendania.iserver.IRomexisProxy;

/**
 * Remote access to the cloud case exchange, done by the server on the client's behalf: sign-in of
 * a cloud user, keys and contacts, creating cases, moving case files between client, server and
 * cloud, and the server's lists of received and sent cases. The client uses it through
 * belsatec.cloud.CloudServicesProxyFacade. Files travel between client and server as bytes.
 */
public interface ICloudServices extends IRomexisProxy
{
	/**
	 * Signs the cloud user in and returns the cloud services acting for that user; its
	 * getAuthenticationResponse tells whether the sign-in worked.
	 */
	public ICloudServices getAuthenticatedCloudServices(String _userName, String _password, String _privateKey, String _publicKey) throws RemoteException, Exception;

	/**
	 * Returns the cloud's answer to the sign-in of these services (HTTP status 200 when signed in),
	 * or null if no sign-in was made.
	 */
	public CloudResponseCarrier getAuthenticationResponse() throws RemoteException, Exception;

	/**
	 * Sets the private key of the signed-in user.
	 */
	public void setPrivKey(String _privateKey) throws RemoteException, Exception;

	/**
	 * Sets the public key of the signed-in user.
	 */
	public void setPubKey(String _publicKey) throws RemoteException, Exception;

	/**
	 * Returns the public key stored in the cloud for the user, or null.
	 */
	public String getUsersPublicKey(String _userName) throws RemoteException, Exception;

	/**
	 * Stores the user's public key in the cloud; returns the HTTP status.
	 */
	public int setUsersPublicKey(String _publicKey, String _userName) throws RemoteException, Exception;

	/**
	 * Returns the account of the given e-mail address (null: the signed-in user's own).
	 */
	public CloudAccountInfo getCloudAccountInformation(String _email) throws RemoteException, Exception;

	/**
	 * Returns the shop id of the signed-in user.
	 */
	public String getKonakartId() throws RemoteException, Exception;

	/**
	 * Returns the shop id of the sender of the case file.
	 */
	public String getSendersKonakartId(String _caseFileName) throws RemoteException, Exception;

	/**
	 * Tries the connection to the cloud; returns the HTTP status.
	 */
	public int testConnection() throws RemoteException, Exception;

	/**
	 * Returns the contacts of the signed-in user.
	 */
	public List<CloudContact> getContactList() throws RemoteException, Exception;

	/**
	 * Adds or changes a contact of the signed-in user.
	 */
	public void setOrUpdateContact(String _name, String _email, String _company, String _city, int _status) throws RemoteException, Exception;

	/**
	 * Returns the cloud user id of the creator of the case with this receiver id.
	 */
	public int getCaseCreatorId(String _receiverID) throws RemoteException, Exception;

	/**
	 * Returns a new case id.
	 */
	public String getNewCloudCaseId() throws RemoteException, Exception;

	/**
	 * Returns the case parameters (encryption) to use for a case sent to the receiver.
	 */
	public CloudCaseParams getCloudCaseParams(String _receiverEmail) throws RemoteException, Exception;

	/**
	 * Creates a case in the cloud; the response carries HTTP status 200 when it was created.
	 */
	public CloudResponseCarrier createCase(String _zipFileName, String _receiverEmail, int _fileType, String _caseId, CloudCaseParams _params, String _casePassword, String _lsf, String _notes, boolean _reverseCharged, boolean _smileDesign, boolean _imageProcessed) throws RemoteException, Exception;

	/**
	 * Stores the (encrypted) content XML of the case file; returns the HTTP status.
	 */
	public int setXMLFile(String _zipFileName, byte[] _xml) throws RemoteException, Exception;

	/**
	 * Returns the (encrypted) content XML of the case file.
	 */
	public byte[] getContentXML(String _fileName) throws RemoteException, Exception;

	/**
	 * Uploads the case's zip file to the cloud; returns the HTTP status.
	 */
	public int exportFileWS(CCloudCaseBase _case, byte[] _zip, boolean _includeViewer) throws RemoteException, Exception;

	/**
	 * Downloads the case's file from the cloud into the server's download folder; returns the HTTP
	 * status.
	 */
	public int importFileWS(CCloudCaseBase _case) throws RemoteException, Exception;

	/**
	 * Returns true if the file is in the server's download folder.
	 */
	public boolean isFileInServerDownloadDir(String _fileName) throws RemoteException, Exception;

	/**
	 * Returns the MD5 checksum of the file in the server's download folder, or null.
	 */
	public String getFileMd5OnServer(String _fileName) throws RemoteException, Exception;

	/**
	 * Returns the contents of the file in the server's download folder.
	 */
	public byte[] getFileFromServer(String _fileName) throws RemoteException, Exception;

	/**
	 * Deletes the transfer file of the given type (CloudConstants.TRANSFER_TYPE_...) on the
	 * server; false if there was none.
	 */
	public boolean deleteTransferFileFromServer(String _fileName, int _transferType) throws RemoteException, Exception;

	/**
	 * Deletes the case file in the cloud; returns the HTTP status.
	 */
	public int deleteFile(String _fileName) throws RemoteException, Exception;

	/**
	 * Sets the internal status (CloudConstants.ISTATUS_...) of the case file.
	 */
	public void updateInternalStatus(String _fileName, int _internalStatus) throws RemoteException, Exception;

	/**
	 * Uploads a failed case again after the delay (milliseconds).
	 */
	public void retryUploadManual(String _fileName, long _delay) throws RemoteException, Exception;

	/**
	 * Registers a worker told when the case lists change.
	 */
	public void addCaselistWorker(ICloudCaselistWorker _worker) throws RemoteException, Exception;

	/**
	 * Reads the received cases from the cloud again.
	 */
	public void updateReceivingCases() throws RemoteException, Exception;

	/**
	 * Reads the sent cases from the cloud again.
	 */
	public void updateSentCases() throws RemoteException, Exception;

	/**
	 * Returns the received cases.
	 */
	public LinkedList<CCloudCaseBase> getReceivingCaseListServerObjs() throws RemoteException, Exception;

	/**
	 * Returns the sent cases.
	 */
	public LinkedList<CCloudCaseBase> getSentCaseListServerObjs() throws RemoteException, Exception;

	/**
	 * Returns the received case of the file, or null.
	 */
	public CCloudCaseBase getReceivingCaseListServerObj(String _fileName) throws RemoteException, Exception;

	/**
	 * Returns the sent case of the file, or null.
	 */
	public CCloudCaseBase getSentCaseListServerObj(String _fileName) throws RemoteException, Exception;

	/**
	 * Adds a case to the sent cases.
	 */
	public void addCaseToSentCases(CCloudCaseBase _case) throws RemoteException, Exception;
}
