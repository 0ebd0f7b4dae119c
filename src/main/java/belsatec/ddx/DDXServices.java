/*
 * Client for the DDX web service. Each request method builds a fresh DDXDentalTools from the
 * stored host, keys and proxy, then fills a parameter map with the signing fields from
 * fillBasisForMap and its own arguments. It runs a GET or POST through that helper and returns the
 * HTTP status code. Lab-side calls put a caller-given subdomain in place of the host's first three
 * characters. Two methods open a URL in the system browser instead of calling the service, and the
 * object also keeps export settings, a listener list and progress tracking for tasks passed to
 * addTask.
 */
package belsatec.ddx;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.http.HttpResponse;

import ralradex.tools.DDXDentalTools;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

public class DDXServices implements IDDXServices, PropertyChangeListener {
	/**
	 * Values meant for setExportStatusFlag; the initial m_nStatus of 0 equals EXPORT_STOPPED.
	 */
	public static int EXPORT_STOPPED = 0;
	public static int EXPORT_CANCELLED = 1;
	public static int EXPORT_STARTED = 2;

	/**
	 * Holds DDXChangeListener registrations made through addDDXChangeListener and
	 * removeDDXChangeListener.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();

	/**
	 * Base host of every request, set by the constructor; the lab-side methods derive their host
	 * from it by dropping its first three characters.
	 */
	private String m_hostName = "www.ddxdental.com";

	/**
	 * Proxy host and port are passed unchanged to every DDXDentalTools this class builds.
	 */
	private String m_proxyAddress = "";

	private int m_proxyPort = 0;

	/**
	 * Keys are read at the moment each request builds its DDXDentalTools, so setUserKeys affects
	 * only requests started afterwards.
	 */
	private String m_appKey;

	private String m_prvKey;

	/**
	 * Export path and status are plain stored values: the setters accept any input, and the
	 * getters return "" and 0 until the first set.
	 */
	private String m_fullPathExportName = "";
	private int m_nStatus = 0;

	/**
	 * Logs the server and proxy settings, but not the keys, before storing all five values.
	 */
	public DDXServices(String hostName, String appKey, String prvKey, String proxyAddress, int proxyPort) {
		RxLogWriter.writeLogMsg("DDX using server " + hostName + "; ProxyName: " + proxyAddress + "; Proxy Port: " + proxyPort, true);
		this.m_hostName = hostName;
		this.m_proxyAddress = proxyAddress;
		this.m_proxyPort = proxyPort;
		this.m_appKey = appKey;
		this.m_prvKey = prvKey;
	}

	/**
	 * Opens _fileName in the default browser. The string is parsed as a URL, so a bare file path
	 * without a scheme fails. Any failure, including a platform without desktop support, is
	 * printed and reported as false rather than thrown.
	 */
	@Override
	public boolean openFileWithWB(String _fileName) {
		boolean bRet = false;
		DesktopWrapper browser = null;
		try {
			browser = new DDXServices.DesktopWrapper();
			browser.browse(_fileName);
			bRet = true;
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Opens the practice portal's case_new page in the browser, with keyValPairs and the token as
	 * query parameters. Returns false on any failure.
	 */
	@Override
	public boolean setCaseNewWB(String _token, Map<String, String> keyValPairs) {
		String methodName = "case_new";
		String params = "";
		// Values are UTF-8 URL-encoded but keys are not, and every pair ends with '&' so the token
		// can follow directly. For example, {"note"="a b"} with token "T1" gives
		// "note=a+b&token=T1". Pair order follows the map's key order.
		for (String key : new ArrayList<String>(keyValPairs.keySet())) {
			String value = keyValPairs.get(key);
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			params += key + "=" + value + "&";
		}

		params += "token=" + _token;
		String endPoint = "https://" + this.m_hostName + "/practice_portal/" + methodName + "?" + params;

		boolean retVal = false;
		DesktopWrapper browser = null;
		try {
			browser = new DDXServices.DesktopWrapper();
			browser.browse(endPoint);
			retVal = true;
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Thin wrapper around java.awt.Desktop. Any exception from URL parsing or from launching the
	 * browser is logged and thrown on, so the callers report the failure.
	 */
	public class DesktopWrapper {
		public DesktopWrapper() throws Error {
		}

		public void browse(final String url) {
			try {
				// new URL rejects strings without a known protocol, and toURI rejects characters
				// not allowed in a URI, such as unencoded spaces; both end in the catch below.
				final URL urlObject = new URL(url);
				Desktop.getDesktop().browse(urlObject.toURI());
			} catch (Exception e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());
				throw new IllegalStateException(e);
			}
		}

	}

	/**
	 * Sends case_token_translate to the practice portal on the base host, adds the token to the
	 * signed parameters and hands _fileName to the XML helper.
	 */
	@Override
	public int getCaseTokenTranslate(String _token, String _fileName) {
		DDXDentalTools _ddxdental = new DDXDentalTools(this.m_hostName, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/practice_portal/";
		String controller = "case_token_translate";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		params.put("token", _token);

		HttpResponse _response = _ddxdental.executeGetXMLFile(url, params, controller, _fileName);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * case_file_get 
	 * Get Case File 
	 * GET 
	 */
	@Override
	public int getFileGet(String subdomain, String _xid, String _practice_pm_id, String _src, String _fileName, ICloudProgressCounter _ICloudProgressCounter) {
		String hostname = subdomain + this.m_hostName.substring(3); /* subdomain replaces the leading "www" */
		DDXDentalTools _ddxdental = new DDXDentalTools(hostname, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/cases/";
		String controller = "case_file_get";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		params.put("id", _xid);
		params.put("practice_id", _practice_pm_id);
		params.put("src", _src);
		// var is fixed to full_inline, and the progress counter is passed on to executeGetFile.
		params.put("var", "full_inline");
		HttpResponse _response = _ddxdental.executeGetFile(url, params, controller, _fileName, _ICloudProgressCounter);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public int appGetInfo(String _appKey, String _fileName) {
		// Signs with the _appKey argument instead of the stored key while keeping the stored
		// private key; fillBasisForMap reads the key back from this instance, so ddx_app_key also
		// carries the argument.
		DDXDentalTools _ddxdental = new DDXDentalTools(this.m_hostName, _appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/default/";
		String controller = "application_get_info";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		HttpResponse _response = _ddxdental.executeGetXMLFile(url, params, controller, _fileName);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * cases_get 
	 * Get Practice Cases 
	 * GET 
	 */
	@Override
	public int getCasesGetPractice(String status, String _page, String _fileName) {
		// cases_get on the practice portal of the base host, filtered by status and page.
		DDXDentalTools _ddxdental = new DDXDentalTools(this.m_hostName, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/practice_portal/";
		String controller = "cases_get";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		params.put("status", status);
		params.put("page", _page);
		HttpResponse _response = _ddxdental.executeGetXMLFile(url, params, controller, _fileName);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * cases_get 
	 * Get Lab Cases 
	 * GET 
	 */

	@Override
	public int getCasesGetLab(String subdomain, String status, String _page, String _fileName) {
		// Uses the same cases_get controller, but under /service/cases/ on the subdomain host
		// rather than the practice portal.
		String hostname = subdomain + this.m_hostName.substring(3); /* subdomain replaces the leading "www" */
		DDXDentalTools _ddxdental = new DDXDentalTools(hostname, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/cases/";
		String controller = "cases_get";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		params.put("status", status);
		params.put("page", _page);
		HttpResponse _response = _ddxdental.executeGetXMLFile(url, params, controller, _fileName);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * case_get 
	 * Get Case 
	 * GET 
	 */
	@Override
	public int getCaseGet(String subdomain, String _xid, String _practice_pm_id, String _fileName) {
		// Fetches one case by id and practice_id from the subdomain host.
		String hostname = subdomain + this.m_hostName.substring(3); /* subdomain replaces the leading "www" */
		DDXDentalTools _ddxdental = new DDXDentalTools(hostname, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/cases/";
		String controller = "case_get";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		params.put("id", _xid);
		params.put("practice_id", _practice_pm_id);
		HttpResponse _response = _ddxdental.executeGetXMLFile(url, params, controller, _fileName);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * cases_get 
	 * Get Cases 
	 * GET 
	 */
	@Override
	public int getCasesGet(String status, String _page, String fileName) {
		// Builds the same request as getCasesGetPractice: base host, practice portal path,
		// cases_get, status and page.
		DDXDentalTools _ddxdental = new DDXDentalTools(this.m_hostName, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/practice_portal/";
		String controller = "cases_get";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		params.put("status", status);
		params.put("page", _page);
		HttpResponse _response = _ddxdental.executeGetXMLFile(url, params, controller, fileName);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * case_file_replace
	 * POST
	 */
	@Override
	public int setCaseFileReplaceExt(String subdomain, String _xid, String _practice_pm_id, String _fileNameForZipFile, String _fileNameToReplace, String _method, ICloudProgressCounter _ICloudProgressCounter) {
		// Only id and practice_id go into the signed map. The zip file name, the name of the file
		// to replace and _method go to executePostFileExt as separate arguments.
		String hostname = subdomain + this.m_hostName.substring(3); /* subdomain replaces the leading "www" */
		DDXDentalTools _ddxdental = new DDXDentalTools(hostname, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/cases/";
		String controller = "case_file_replace";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);
		params.put("id", _xid);
		params.put("practice_id", _practice_pm_id);

		HttpResponse response = _ddxdental.executePostFileExt(url, params, controller, _fileNameForZipFile, _fileNameToReplace, _method, _ICloudProgressCounter);

		return response.getStatusLine().getStatusCode();
	}
	// ------------------------------------------------------------------------------------------------------------------

	@Override
	public void addTask(TaskProgDDX task) {
		// Subscribes this object to every property change of the task; propertyChange acts only on
		// progress and unsubscribes at 100.
		task.addPropertyChangeListener(this);
	}

	/**
	 * Invoked when task's progress property changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName()) {
			// The new value is cast to Integer, so a progress event carrying another type throws
			// ClassCastException.
			int progress = (Integer) evt.getNewValue();
			System.out.println("PROGRESS " + progress);
			TaskProgDDX task = (TaskProgDDX) evt.getSource();
			String message = String.format("Completed %d%%.\n", progress);
			System.out.println("(DEBUG) (DDXServices) propertyChange: " + message);
			// Removing the listener at exactly 100 ends tracking of this task; a task that stops
			// below 100 stays subscribed.
			if (progress == 100) {
				task.removePropertyChangeListener(this);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * accounts 
	 * Get Accounts 
	 * GET
	 * Gets set of practices attached to account.
	 */
	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public int getAccounts(String fileName) {
		// accounts_get sends only the signing fields.
		DDXDentalTools _ddxdental = new DDXDentalTools(this.m_hostName, this.m_appKey, this.m_prvKey, this.m_proxyAddress, this.m_proxyPort);
		String url = "/service/practice_portal/";
		String controller = "accounts_get";
		Map<String, String> params = new HashMap<String, String>();
		this.fillBasisForMap(_ddxdental, params);

		HttpResponse _response = _ddxdental.executeGetXMLFile(url, params, controller, fileName);
		return _response.getStatusLine().getStatusCode();
	}

	// ------------------------------------------------------------------------------------------------------------------
	private void fillBasisForMap(DDXDentalTools _ddxdental, Map<String, String> params) {
		// The app key and nonce come from the given tools instance, so they match the instance
		// that sends the request. The timestamp is taken when the map is filled. Parameters put
		// after this call could overwrite these keys, but none of the callers use the same names.
		params.put("ddx_app_key", _ddxdental.getAppKey());
		params.put("ddx_signature_method", "MD5");
		params.put("ddx_timestamp", RxTimeTools.getISO8601DateTime());
		params.put("ddx_nonce", _ddxdental.getNonce());
		params.put("ddx_version", "1.0");
		params.put("format", "XML");
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void addDDXChangeListener(DDXChangeListener l) {
		// getListenerList returns class and listener entries interleaved, so l is compared with
		// both. A match returns early, which keeps a listener from being registered twice; an
		// empty list goes straight to add.
		Object[] listeners = m_EventListeners.getListenerList();

		// Check if given listener already exists
		for (Object o : listeners) {
			if (o.equals(l)) {
				System.out.println("DDXServices:DDXChangeListener:already a listener:" + l.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(DDXChangeListener.class, l);
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void removeDDXChangeListener(DDXChangeListener l) {
		m_EventListeners.remove(DDXChangeListener.class, l);
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public String getExportFolderName() {
		// Delegates to DDXTools, so the path depends on the operating system and the folder is not
		// created here.
		return DDXTools.getDDXExportFolder();
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean setExportFileName(String _fullPathExportName) {
		this.m_fullPathExportName = _fullPathExportName;
		// Always reports success; the path is stored without any check.
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public String getExportFileName() {
		return this.m_fullPathExportName;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void setExportStatusFlag(int nStatus) {
		this.m_nStatus = nStatus;
	}

	@Override
	public int getExportStatusFlag() {
		return m_nStatus;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void setUserKeys(String appKey, String prvKey) {
		// Replaces both keys together; a request already built keeps the strings it was given.
		this.m_appKey = appKey;
		this.m_prvKey = prvKey;
	}

	// ------------------------------------------------------------------------------------------------------------------

} // Class end
