package belsatec.cloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;

import ralradex.cloud.CloudConstants;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudChangeListener;
import sellemex.cloud.CloudContact;
import sellemex.iserver.ICloudServices;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;

/**
 * The client's face of the server's cloud services (ICloudServices): keeps the cloud services of
 * the signed-in cloud user and the client's lists of received and sent cases, and turns remote
 * failures into logged default answers (null, false, 0), so the callers need no remote error
 * handling; getUsersPublicKey alone throws them. Files move between this client and the server as
 * bytes.
 */
public class CloudServicesProxyFacade
{
	/**
	 * Status texts of the cases by internal status (CloudConstants.ISTATUS_...).
	 */
	public static final HashMap<Integer, String> STATUS_LABELS_MAP = new HashMap<Integer, String>();

	/**
	 * Columns of the received cases table: title and "1" if visible (visible ones first).
	 */
	public static final String[][] receivingCasesColumnHeaders = {
		{ResImg.L_CloudCasePatientName, "1"},
		{ResImg.L_CloudCaseSenderEmail, "1"},
		{ResImg.L_CloudCaseCreateDate, "1"},
		{ResImg.L_CloudCaseDownloadDate, "1"},
		{ResImg.L_CloudCaseStatus, "1"},
		{ResImg.L_CloudCaseFileSize, "1"},
		{ResImg.L_CloudCaseNotes, "1"},
	};

	/**
	 * Columns of the sent cases table: title and "1" if visible (visible ones first).
	 */
	public static final String[][] sentCasesColumnHeaders = {
		{ResImg.L_CloudCasePatientName, "1"},
		{ResImg.L_CloudCaseReceiverEmail, "1"},
		{ResImg.L_CloudCaseCreateDate, "1"},
		{ResImg.L_CloudCaseStatus, "1"},
		{ResImg.L_CloudCaseFileSize, "1"},
		{ResImg.L_CloudCaseNotes, "1"},
	};

	static {
		// Every case built by parseCases and parseCase is handed this map, so each internal status
		// a case can carry needs its text here.
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPDATING_STATUS, ResBase.L_UPDATING_STATUS);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_CASE_CREATED, ResBase.L_CASE_CREATED);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPLOAD_IN_PROGRESS, ResBase.L_UPLOAD_IN_PROGRESS);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPLOAD_OK, ResBase.L_UPLOADED);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPLOAD_FAILED, ResBase.L_UPLOAD_FAILED);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_DOWNLOADABLE, ResBase.L_DOWNLOADABLE);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_DOWNLOAD_IN_PROGRESS, ResBase.L_DOWNLOAD_IN_PROGRESS);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_DOWNLOAD_FAILED, ResBase.L_DOWNLOAD_FAILED);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_DOWNLOADED_BUT_UNKNOWN, ResBase.L_DOWNLOADED);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_DOWNLOADED_NOT_IMPORTED, ResBase.L_READY_TO_OPEN);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_IMPORTING, ResBase.L_IMPORTING_DATA);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_DOWNLOADED_AND_IMPORTED, ResBase.L_IMPORTED);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_IMPORTED_BUT_DELETED_IN_CLOUD, ResBase.L_DELETED_IN_CLOUD);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_FILE_DELETED, ResBase.L_DELETED);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_FILE_OBSOLETE, ResBase.L_OBSOLETE);
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPLOAD_FAILED_WAITING_RETRY, ResBase.L_WAITING_FOR_RETRY);
	}

	/** The session's cloud services, not signed in. */
	private ICloudServices m_Proxy;
	/** The cloud services of the signed-in cloud user, or null. */
	private ICloudServices m_Services;
	/**
	 * Set and cleared together with m_Services under the facade's lock, so isAuthenticated never
	 * pairs one user's name with another user's services.
	 */
	private String m_UserName;
	private CloudResponseCarrier m_AuthenticationResponse;
	/**
	 * Each case list is guarded by its own monitor, not by the facade's lock; every read and write
	 * of a list synchronizes on that list.
	 */
	private final ArrayList<CCloudCase> m_ReceivingCases = new ArrayList<CCloudCase>();
	private final ArrayList<CCloudCase> m_SentCases = new ArrayList<CCloudCase>();

	/**
	 * Creates the facade over the session's cloud services.
	 */
	public CloudServicesProxyFacade(ICloudServices _proxy)
	{
		m_Proxy = _proxy;
	}

	/**
	 * Logs a remote failure; the caller then gives its default answer (null, false, 0 or an empty
	 * list).
	 */
	private static void fail(String _call, Exception _e)
	{
		RxLogWriter.writeLogMsg("Cloud services: " + _call + " failed: " + _e);
	}

	/* ------------------------------------------------------------ sign-in and keys */

	/**
	 * Signs the cloud user in and returns the cloud services acting for that user, without making
	 * them the facade's own; null if the server could not be asked.
	 */
	public ICloudServices getAuthenticatedCloudServices(String _userName, String _password, String _privateKey, String _publicKey)
	{
		try {
			// Goes to the session's services, not services(), since no cloud user need be signed
			// in yet.
			return m_Proxy.getAuthenticatedCloudServices(_userName, _password, _privateKey, _publicKey);
		} catch (Exception e) {
			fail("sign-in", e);
			return null;
		}
	}

	/**
	 * Signs the cloud user in and, if the cloud accepts (HTTP 200), makes these the facade's cloud
	 * services. Returns the cloud's answer, or null if the server could not be asked.
	 */
	public synchronized CloudResponseCarrier setAuthenticated(String _userName, String _password, String _privateKey, String _publicKey)
	{
		// Runs while holding the facade's lock, so services() and the other synchronized calls
		// wait until the sign-in has answered.
		ICloudServices services = getAuthenticatedCloudServices(_userName, _password, _privateKey, _publicKey);
		CloudResponseCarrier response = null;
		if (services != null) {
			try {
				response = services.getAuthenticationResponse();
			} catch (Exception e) {
				fail("sign-in", e);
			}
		}
		// Kept even when the sign-in fails, so getAuthenticationResponse can report why; null when
		// the server could not be asked.
		m_AuthenticationResponse = response;
		// Any other status, or no answer, also signs out the previous user: services and user name
		// are cleared together.
		if (response != null && response.getHttpStatusCode() == 200) {
			m_Services = services;
			m_UserName = _userName;
		} else {
			m_Services = null;
			m_UserName = null;
		}
		return response;
	}

	/**
	 * Returns true if the given cloud user is the one signed in.
	 */
	public synchronized boolean isAuthenticated(String _userName)
	{
		// A null user name never matches, not even when no user name is kept.
		return m_Services != null && _userName != null && _userName.equals(m_UserName);
	}

	/**
	 * Returns the cloud's answer to the last sign-in, or null.
	 */
	public synchronized CloudResponseCarrier getAuthenticationResponse()
	{
		return m_AuthenticationResponse;
	}

	/**
	 * Sets the key pair of the signed-in user.
	 */
	public void setKeys(String _publicKey, String _privateKey)
	{
		ICloudServices s = services();
		if (s == null) return;
		try {
			// The public key is sent first; if it fails, the private key is not sent, and if the
			// private key fails, the public key stays set.
			s.setPubKey(_publicKey);
			s.setPrivKey(_privateKey);
		} catch (Exception e) {
			fail("setKeys", e);
		}
	}

	/**
	 * Returns the public key stored in the cloud for the user, or null. A remote failure is thrown,
	 * not answered with null, so that it is not taken for a user without a key.
	 */
	public String getUsersPublicKey(String _userName) throws Exception
	{
		ICloudServices s = services();
		// Without a signed-in user the answer is null, the same as for a user without a key.
		if (s == null) return null;
		return s.getUsersPublicKey(_userName);
	}

	/**
	 * Stores the user's public key in the cloud; returns the HTTP status (0 if not sent).
	 */
	public int setUsersPublicKey(String _publicKey, String _userName)
	{
		ICloudServices s = services();
		if (s == null) return 0;
		try {
			return s.setUsersPublicKey(_publicKey, _userName);
		} catch (Exception e) {
			fail("setUsersPublicKey", e);
			return 0;
		}
	}

	/**
	 * Every call that needs a signed-in user comes through here; each null answer is logged, so
	 * the caller's silent default can be traced in the log.
	 */
	private synchronized ICloudServices services()
	{
		if (m_Services == null) {
			RxLogWriter.writeLogMsg("Cloud services: no cloud user signed in");
		}
		return m_Services;
	}

	/* ------------------------------------------------------------ account and contacts */

	/**
	 * Returns the account of the e-mail address (null: the signed-in user's own), or null.
	 */
	public CloudAccountInfo getCloudAccountInformation(String _email)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getCloudAccountInformation(_email);
		} catch (Exception e) {
			fail("getCloudAccountInformation", e);
			return null;
		}
	}

	/**
	 * Returns the shop id of the signed-in user, or null.
	 */
	public String getKonakartId()
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getKonakartId();
		} catch (Exception e) {
			fail("getKonakartId", e);
			return null;
		}
	}

	/**
	 * Returns the shop id of the sender of the case file, or null.
	 */
	public String getSendersKonakartId(String _caseFileName)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getSendersKonakartId(_caseFileName);
		} catch (Exception e) {
			fail("getSendersKonakartId", e);
			return null;
		}
	}

	/**
	 * Tries the connection to the cloud; returns the HTTP status (0 if it could not be tried).
	 */
	public int testConnection()
	{
		// Falls back to the session's services, so the connection can be tried before any sign-in.
		ICloudServices s = m_Services != null ? m_Services : m_Proxy;
		try {
			return s.testConnection();
		} catch (Exception e) {
			fail("testConnection", e);
			return 0;
		}
	}

	/**
	 * Returns the contacts of the signed-in user (empty if they could not be read).
	 */
	public List<CloudContact> getContactList()
	{
		ICloudServices s = services();
		if (s != null) {
			try {
				return s.getContactList();
			} catch (Exception e) {
				fail("getContactList", e);
			}
		}
		// A new empty list on each failure, so callers may change it.
		return new ArrayList<CloudContact>();
	}

	/**
	 * Adds or changes a contact of the signed-in user.
	 */
	public void setOrUpdateContact(String _name, String _email, String _company, String _city, int _status)
	{
		ICloudServices s = services();
		if (s == null) return;
		try {
			s.setOrUpdateContact(_name, _email, _company, _city, _status);
		} catch (Exception e) {
			fail("setOrUpdateContact", e);
		}
	}

	/**
	 * Returns the cloud user id of the creator of the case with this receiver id (0 if unknown).
	 */
	public int getCaseCreatorId(String _receiverID)
	{
		ICloudServices s = services();
		if (s == null) return 0;
		try {
			return s.getCaseCreatorId(_receiverID);
		} catch (Exception e) {
			fail("getCaseCreatorId", e);
			return 0;
		}
	}

	/* ------------------------------------------------------------ sending a case */

	/**
	 * Returns a new case id, or null.
	 */
	public String getNewCloudCaseId()
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getNewCloudCaseId();
		} catch (Exception e) {
			fail("getNewCloudCaseId", e);
			return null;
		}
	}

	/**
	 * Returns the case parameters to use for a case sent to the receiver, or null.
	 */
	public CloudCaseParams getCloudCaseParams(String _receiverEmail)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getCloudCaseParams(_receiverEmail);
		} catch (Exception e) {
			fail("getCloudCaseParams", e);
			return null;
		}
	}

	/**
	 * Creates a case in the cloud; the answer carries HTTP 200 when it was created (null if the
	 * server could not be asked).
	 */
	public CloudResponseCarrier createCase(String _zipFileName, String _receiverEmail, int _fileType, String _caseId, CloudCaseParams _params, String _casePassword, String _lsf, String _notes, boolean _reverseCharged, boolean _smileDesign, boolean _imageProcessed)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.createCase(_zipFileName, _receiverEmail, _fileType, _caseId, _params, _casePassword, _lsf, _notes, _reverseCharged, _smileDesign, _imageProcessed);
		} catch (Exception e) {
			fail("createCase", e);
			return null;
		}
	}

	/**
	 * Sends the (encrypted) content XML file of the case; returns the HTTP status (0 if not sent).
	 */
	public int setXMLFile(String _zipFileName, String _xmlFilePath)
	{
		ICloudServices s = services();
		if (s == null) return 0;
		try {
			// Reads the whole XML file into memory; a missing or unreadable file is logged and
			// answered with 0, like a remote failure.
			return s.setXMLFile(_zipFileName, Files.readAllBytes(new File(_xmlFilePath).toPath()));
		} catch (Exception e) {
			fail("setXMLFile", e);
			return 0;
		}
	}

	/**
	 * Sends the case's zip file for upload to the cloud; returns the HTTP status (0 if not sent).
	 */
	public int exportFileWS(CCloudCase _case, String _zipPath, boolean _includeViewer)
	{
		ICloudServices s = services();
		if (s == null) return 0;
		try {
			// The size is taken from the bytes read and set before the upload, so the case sent
			// with them carries it; transferred is only reached after exportFileWS returns, so a
			// failed upload leaves it untouched.
			byte[] zip = Files.readAllBytes(new File(_zipPath).toPath());
			_case.setFileSize(zip.length);
			int status = s.exportFileWS(_case, zip, _includeViewer);
			_case.transferred(zip.length);
			return status;
		} catch (Exception e) {
			fail("exportFileWS", e);
			return 0;
		}
	}

	/**
	 * Sends a failed case again after the delay (milliseconds).
	 */
	public void retryUploadManual(CCloudCase _case, long _delay)
	{
		ICloudServices s = services();
		if (s == null) return;
		try {
			s.retryUploadManual(_case.getFileName(), _delay);
		} catch (Exception e) {
			fail("retryUploadManual", e);
		}
	}

	/**
	 * Adds the case to the sent cases, here and on the server.
	 */
	public void addCaseToSentCases(CCloudCase _case)
	{
		synchronized (m_SentCases) {
			// Added to the client's list first, and kept there even if no user is signed in or the
			// server call fails.
			m_SentCases.add(_case);
		}
		ICloudServices s = services();
		if (s == null) return;
		try {
			s.addCaseToSentCases(_case);
		} catch (Exception e) {
			fail("addCaseToSentCases", e);
		}
	}

	/* ------------------------------------------------------------ receiving a case */

	/**
	 * Returns the (encrypted) content XML of the case file as a stream, or null.
	 */
	public InputStream getContentXMLAsStream(String _fileName)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			byte[] xml = s.getContentXML(_fileName);
			// A null answer from the server stays null rather than becoming an empty stream.
			return xml == null ? null : new ByteArrayInputStream(xml);
		} catch (Exception e) {
			fail("getContentXMLAsStream", e);
			return null;
		}
	}

	/**
	 * Lets the server download the case's file from the cloud; returns the HTTP status (0 if not
	 * asked).
	 */
	public int importFileWS(CCloudCase _case)
	{
		ICloudServices s = services();
		if (s == null) return 0;
		try {
			return s.importFileWS(_case);
		} catch (Exception e) {
			fail("importFileWS", e);
			return 0;
		}
	}

	/**
	 * Returns true if the file is in the server's download folder.
	 */
	public boolean isFileInServerDownloadDir(String _fileName)
	{
		ICloudServices s = services();
		if (s == null) return false;
		try {
			return s.isFileInServerDownloadDir(_fileName);
		} catch (Exception e) {
			fail("isFileInServerDownloadDir", e);
			return false;
		}
	}

	/**
	 * Returns the MD5 checksum of the case's file in the server's download folder, or null.
	 */
	public String getFileMd5OnServer(CCloudCase _case)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getFileMd5OnServer(_case.getFileName());
		} catch (Exception e) {
			fail("getFileMd5OnServer", e);
			return null;
		}
	}

	/**
	 * Copies the file from the server's download folder into the client's download folder.
	 */
	public void streamFileFromServerToClient(String _fileName)
	{
		ICloudServices s = services();
		if (s == null) return;
		try {
			byte[] data = s.getFileFromServer(_fileName);
			// The path is the download folder and the file name joined with no separator, so the
			// folder text must end in one: "C:/dl/" + "a.zip" gives "C:/dl/a.zip". Files.write
			// replaces an existing file of that name.
			Files.write(new File(CloudTools.getDownloadFolder() + _fileName).toPath(), data);
		} catch (Exception e) {
			fail("streamFileFromServerToClient", e);
		}
	}

	/**
	 * Deletes the transfer file of the given type on the server; false if there was none.
	 */
	public boolean deleteTransferFileFromServer(String _fileName, int _transferType)
	{
		ICloudServices s = services();
		if (s == null) return false;
		try {
			return s.deleteTransferFileFromServer(_fileName, _transferType);
		} catch (Exception e) {
			fail("deleteTransferFileFromServer", e);
			return false;
		}
	}

	/**
	 * Deletes the case file in the cloud; returns the HTTP status (0 if not asked).
	 */
	public int deleteFile(String _fileName)
	{
		ICloudServices s = services();
		if (s == null) return 0;
		try {
			return s.deleteFile(_fileName);
		} catch (Exception e) {
			fail("deleteFile", e);
			return 0;
		}
	}

	/**
	 * Sets the internal status of the case, here and on the server.
	 */
	public void updateInternalStatus(CCloudCase _case, int _internalStatus)
	{
		// Set on the client first, so the case shows the new status even when the server is not
		// reached.
		_case.setInternalStatus(_internalStatus);
		ICloudServices s = services();
		if (s == null) return;
		try {
			s.updateInternalStatus(_case.getFileName(), _internalStatus);
		} catch (Exception e) {
			fail("updateInternalStatus", e);
		}
	}

	/* ------------------------------------------------------------ case lists */

	/**
	 * Registers the listener with the server: it is told when the case lists change.
	 */
	public void addCaselistWorker(CloudChangeListener _listener)
	{
		ICloudServices s = services();
		if (s == null) return;
		try {
			s.addCaselistWorker(new CloudCaselistWorker(_listener));
		} catch (Exception e) {
			fail("addCaselistWorker", e);
		}
	}

	/**
	 * Lets the server read the received cases from the cloud again.
	 */
	public void updateReceivingCases()
	{
		ICloudServices s = services();
		if (s == null) return;
		try {
			s.updateReceivingCases();
		} catch (Exception e) {
			fail("updateReceivingCases", e);
		}
	}

	/**
	 * Lets the server read the sent cases from the cloud again.
	 */
	public void updateSentCases()
	{
		ICloudServices s = services();
		if (s == null) return;
		try {
			s.updateSentCases();
		} catch (Exception e) {
			fail("updateSentCases", e);
		}
	}

	/**
	 * Returns the server's received case of the file, or null.
	 */
	public CCloudCaseBase getReceivingCaseListServerObj(String _fileName)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getReceivingCaseListServerObj(_fileName);
		} catch (Exception e) {
			fail("getReceivingCaseListServerObj", e);
			return null;
		}
	}

	/**
	 * Returns the server's sent case of the file, or null.
	 */
	public CCloudCaseBase getSentCaseListServerObj(String _fileName)
	{
		ICloudServices s = services();
		if (s == null) return null;
		try {
			return s.getSentCaseListServerObj(_fileName);
		} catch (Exception e) {
			fail("getSentCaseListServerObj", e);
			return null;
		}
	}

	/**
	 * Rebuilds the client's list of received cases from the server's.
	 */
	public void parseReceivingCases()
	{
		parseCases(true);
	}

	/**
	 * Rebuilds the client's list of sent cases from the server's.
	 */
	public void parseSentCases()
	{
		parseCases(false);
	}

	private void parseCases(boolean _receiving)
	{
		ICloudServices s = services();
		if (s == null) return;
		LinkedList<CCloudCaseBase> cases;
		try {
			// The server is asked outside the list's lock, so a slow answer does not block readers
			// of the list.
			cases = _receiving ? s.getReceivingCaseListServerObjs() : s.getSentCaseListServerObjs();
		} catch (Exception e) {
			fail(_receiving ? "parseReceivingCases" : "parseSentCases", e);
			return;
		}
		ArrayList<CCloudCase> list = _receiving ? m_ReceivingCases : m_SentCases;
		synchronized (list) {
			// A failed call returned above and left the old list as it was; a null answer from the
			// server empties it.
			list.clear();
			if (cases != null) {
				for (CCloudCaseBase c : cases) {
					// Cases not meant for the list are left out; parseCase removes them likewise.
					if (c.isShowOnList()) {
						list.add(new CCloudCase(c, _receiving, STATUS_LABELS_MAP));
					}
				}
			}
		}
	}

	/**
	 * Puts the server's received case into the client's list (replacing the case of the same
	 * file); true if it was not in the list before.
	 */
	public boolean parseReceivingCase(CCloudCaseBase _case)
	{
		return parseCase(_case, true);
	}

	/**
	 * Puts the server's sent case into the client's list (replacing the case of the same file);
	 * true if it was not in the list before.
	 */
	public boolean parseSentCase(CCloudCaseBase _case)
	{
		return parseCase(_case, false);
	}

	private boolean parseCase(CCloudCaseBase _case, boolean _receiving)
	{
		ArrayList<CCloudCase> list = _receiving ? m_ReceivingCases : m_SentCases;
		synchronized (list) {
			// Looked up before the visibility check, so a case that is now hidden is taken out of
			// the list.
			int index = indexOf(list, _case.getFileName());
			if (!_case.isShowOnList()) {
				if (index >= 0) {
					list.remove(index);
				}
				return false;
			}
			CCloudCase c = new CCloudCase(_case, _receiving, STATUS_LABELS_MAP);
			if (index >= 0) {
				// Replaced in place, so the row keeps its position in the table.
				list.set(index, c);
				return false;
			}
			list.add(c);
			return true;
		}
	}

	private static int indexOf(ArrayList<CCloudCase> _list, String _fileName)
	{
		for (int i = 0; i < _list.size(); i++) {
			String name = _list.get(i).getFileName();
			// Entries without a file name never match, and a null file name never matches any
			// entry.
			if (name != null && name.equals(_fileName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a copy of the client's list of received cases.
	 */
	public ArrayList<CCloudCase> getReceivingCasesList()
	{
		synchronized (m_ReceivingCases) {
			// Copied under the lock, so callers can iterate without holding it; the CCloudCase
			// objects themselves are shared, not copied.
			return new ArrayList<CCloudCase>(m_ReceivingCases);
		}
	}

	/**
	 * Returns a copy of the client's list of sent cases.
	 */
	public ArrayList<CCloudCase> getSentCasesList()
	{
		synchronized (m_SentCases) {
			return new ArrayList<CCloudCase>(m_SentCases);
		}
	}

	/**
	 * Returns the client's received case of the file, or null.
	 */
	public CCloudCase getReceivingCaseListObj(String _fileName)
	{
		synchronized (m_ReceivingCases) {
			int i = indexOf(m_ReceivingCases, _fileName);
			return i < 0 ? null : m_ReceivingCases.get(i);
		}
	}

	/**
	 * Returns the client's sent case of the file, or null.
	 */
	public CCloudCase getSentCaseListObj(String _fileName)
	{
		synchronized (m_SentCases) {
			int i = indexOf(m_SentCases, _fileName);
			return i < 0 ? null : m_SentCases.get(i);
		}
	}
}
