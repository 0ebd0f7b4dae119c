/*
 * Holds the settings for reaching the cloud server (host, port, proxy, credentials, license
 * identifiers, retry count) plus an Apache HttpClient, and builds the service address from them.
 * The five-argument constructor picks HTTPS when the port is 443 or 8443. The prefix is chosen
 * only there, so the port setters called later leave it unchanged. closeConnection shuts down the
 * client's connection manager only when leaveConnIdle is false, so a client must be supplied
 * through setHttpclient before such a close.
 */
package ralradex.cloud;

import org.apache.http.impl.client.DefaultHttpClient;

public class CloudConnection {
	private String hostName = "localhost";
    private int hostPort =8080;
    private String proxyAddress ="";
    private int proxyPort =0;
    
    private String Username ="";
    private String Password ="";
    /**
     * Plain HTTP unless the constructor sees a TLS port or setHttpProtoPrefix replaces it.
     */
    private String httpProtoPrefix = HTTP_PREFIX;
    private String[] licenseIdentifiers;
    private final static int REQUEST_RETRIES_DEFAULT = 5;
    /**
     * Starts at 5; this class only stores the value for callers of getRequestRetries.
     */
    private int requestRetries = REQUEST_RETRIES_DEFAULT;
    
    private DefaultHttpClient httpclient;

    /**
     * True by default, so closeConnection keeps the client open until this is set to false.
     */
    boolean leaveConnIdle = true;

    
    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";
	
    /**
     * Appended after host and port by getServiceString.
     */
    private final static String SERVER_APP_INSTANCE = "/rmxcloud/app";
    
    public CloudConnection() {
    }

    public CloudConnection(String hostName,
			int hostPort,
			String proxyAddress,
			int proxyPort,
			String[] licenseIdentifiers) {
		super();
		this.hostName = hostName;
		this.hostPort = hostPort;
		this.proxyAddress = proxyAddress;
		this.proxyPort = proxyPort;
		this.licenseIdentifiers = licenseIdentifiers;
		// The usual TLS ports switch the connection to HTTPS
		if (hostPort==8443||hostPort==443) {
			httpProtoPrefix=HTTPS_PREFIX;
		}
	}

    public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public int getHostPort() {
		return hostPort;
	}
	public void setHostPort(short hostPort) {
		this.hostPort = hostPort;
	}
	public String getProxyAddress() {
		return proxyAddress;
	}
	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(short proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getUsername() {
		return Username;
	}
	public void setUsername(String username) {
		Username = username;
	}
	public String getPassword() {
		return Password;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public String getHttpProtoPrefix() {
		return httpProtoPrefix;
	}
	public void setHttpProtoPrefix(String httpProtoPrefix) {
		this.httpProtoPrefix = httpProtoPrefix;
	}
	public String[] getLicenseIdentifiers() {
		return licenseIdentifiers;
	}
	public void setLicenseIdentifiers(String[] licenseIdentifiers) {
		this.licenseIdentifiers = licenseIdentifiers;
	}
	public DefaultHttpClient getHttpclient() {
		return httpclient;
	}
	public void setHttpclient(DefaultHttpClient httpclient) {
		this.httpclient = httpclient;
	}
    
	public String getServiceString() {
		// Joins prefix, host, a colon, port and the app path; with the no-argument defaults that
		// is http, localhost, 8080, then the app path.
		return httpProtoPrefix + hostName + ":" + hostPort + SERVER_APP_INSTANCE;
	}
	public int getRequestRetries() {
		return requestRetries;
	}
	public void setRequestRetries(int requestRetries) {
		this.requestRetries = requestRetries;
	}

    public void setLeaveConnIdle(boolean leaveConnIdle) {
        this.leaveConnIdle = leaveConnIdle;
    }
    
    public boolean isLeaveConnIdle() {
        return leaveConnIdle;
    }

    public void closeConnection() {
        // Both branches log to standard output; only the false branch touches httpclient.
        if (isLeaveConnIdle()) {
            System.out.println("closeConnection() called but server requests keeping connection alive");
        } else {
            System.out.println("closeConnection() called, closing...");
            httpclient.getConnectionManager().shutdown();
        }
    }
}
