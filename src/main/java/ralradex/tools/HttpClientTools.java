/*
 * Wraps an Apache HttpClient 4 client held in a CloudConnection and sends GET and POST calls to
 * the cloud service, most of them to the connection's service string plus a path. Each request
 * gets the caller's headers and then the common version, OS and license headers. Nearly all
 * requests then run through tryAndExecuteHttpCall, which retries a fixed set of failing statuses
 * and rebuilds the client through reopenConnection and openConnection. Failures come back as
 * synthetic BasicHttpResponse objects rather than exceptions, so callers read status codes and
 * headers. Downloads run in a FileDownloader thread and uploads stream through an
 * InputStreamEntityWithProgressBar made beforehand by createEntity; both sit in maps keyed by file
 * name while active, so the hook methods can attach a progress listener.
 */
package ralradex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import ralradex.cloud.CloudConnection;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;

public class HttpClientTools 
{
	/**
	 * E_HTTPCLIENT_OK seeds local status variables, and E_HTTPCLIENT_STREAM (-99) is the status of
	 * the synthetic response executeGetXMLFile returns when the file or stream fails.
	 */
	public static int E_HTTPCLIENT_OK 			= 	200;
	public static int E_HTTPCLIENT_EXCEPTION	=   -1;
	public static int E_HTTPCLIENT_RESPONSE		=	-2;
	public static int E_HTTPCLIENT_STREAM		=	-99;
	
	private int m_retCode = E_HTTPCLIENT_OK;
	/**
	 * The retry loop runs while its counter is at most this value, so a request is executed up to
	 * four times (counter 0 to 3).
	 */
	private static final int HTTP_REQUEST_ATTEMPTS = 3;
	/**
	 * Milliseconds slept before the third and fourth attempts when no reconnect is due.
	 */
	private static final int HTTP_REQUEST_RETRY_DELAY = 1000;
	
	/**
	 * Shared by every request this instance sends; after a 401 or 407 the download paths read the
	 * target or proxy auth state from it.
	 */
	private BasicHttpContext m_localContext;
	private String m_rx_version;
	private String m_rx_version_number;
	/**
	 * Lower-cased os.name, sent on every request; keeps its initial value when the property is
	 * missing or empty.
	 */
	private String m_rx_running_os = "unknown";
	
	/**
	 * Holds host, port, proxy, credentials, retry count, license identifiers and the current
	 * DefaultHttpClient; every request is executed through its client.
	 */
	CloudConnection m_cloudConnection;
	
	/**
	 * True once openConnection has configured a client or its test call got 200. It is false after
	 * closeConnection or a failed rebuild, which makes the next tryAndExecuteHttpCall reopen
	 * before its first attempt.
	 */
	private boolean connectionActive = false;

	private boolean m_leaveConnIdle = true; //obsolete
	
	/**
	 * Running downloads keyed by the save file's bare name, so two paths with the same name share
	 * one entry; an entry exists from thread start until the join ends.
	 */
	HashMap<String, FileDownloader> fileDownloaderMap = new HashMap<String, FileDownloader>();
	/**
	 * Upload entities prepared by createEntity, keyed by bare file name and removed when
	 * executePostFileStream finishes.
	 */
	HashMap<String, InputStreamEntityWithProgressBar> uploadEntityMap = new HashMap<String, InputStreamEntityWithProgressBar>();
	
	
	/**
	 * Start of the reason phrase on synthetic failure responses; tryAndExecuteHttpCall appends the
	 * last exception message to it.
	 */
	private String GENERAL_CONN_ERROR_MESSAGE = "Connection to Cloud server failed. ";
	
	/* HTTP headers */
	public static final String HEADER_CONTAINER 			= "Container";
	/**
	 * Header names sent with requests or read from responses through getHeader and its typed
	 * variants; matching on read ignores case.
	 */
	public static final String HEADER_FILENAME 				= "File_Name";	
	public static final String HEADER_FILE_LENGTH 			= "File_Length";
	public static final String HEADER_ENABLE_CDN 			= "Enable_Cdn_Uri";
	public static final String HEADER_CDN_URI 				= "Cdn_Uri";
	public static final String HEADER_USER_NAME 			= "User_Name";
	public static final String HEADER_ACCOUNT_SIZE_USED 	= "Account_Size_Used";
	public static final String HEADER_KONAKART_ID 			= "Konakart_Id";	
	public static final String HEADER_PARAM_NUMBER 			= "Param_Number";
	public static final String HEADER_PARAM_VALUE 			= "Param_Value";	
	public static final String HEADER_RESPONSE_STRING 		= "Response_String";
	public static final String HEADER_CASE_TYPE 			= "Case_Type";
	public static final String HEADER_FILE_NUMBER 			= "File_Number";
	public static final String HEADER_URL_PATH 				= "Url_Path";
	public static final String HEADER_RECEIVER_EMAIL 		= "Receiver_Email";
	public static final String HEADER_CASE_ID 				= "Case_Id";
	public static final String HEADER_STARTING_BYTE 		= "Starting_Byte";
	public static final String HEADER_USER_PRODUCT 			= "User_Product";
	public static final String HEADER_MESSAGE_BODY 			= "Message_Body";
	public static final String HEADER_MESSAGE_SUBJECT 		= "Message_Subject";
	public static final String HEADER_SENDER_EMAIL 			= "Sender_Email";
	public static final String HEADER_DESCRIPTION 			= "Description";
	public static final String HEADER_FILE_PW 				= "File_Pw";
	public static final String HEADER_PATIENT_NAME 			= "Patient_Name";
	public static final String HEADER_PUBLIC_KEY 			= "Public_Key";
	public static final String HEADER_AUTH_UUID				= "Auth_Uuid";
	public static final String HEADER_CHECKSUM 				= "Checksum";
	public static final String HEADER_RX_VERSION 			= "Romexis_Version";
	public static final String HEADER_RETURN_TEMP_URI 		= "Return_Temp_Uri";	
	public static final String HEADER_TEMP_URI 				= "Temp_Uri";
	public static final String HEADER_DATE_FROM 			= "Date_From";
	public static final String HEADER_ORDER_STATUS 			= "Order_Status";
	public static final String HEADER_ACCOUNT_SIZE 			= "Account_Size";
	public static final String HEADER_CASE_STATUS 			= "Case_Status";	
	public static final String HEADER_MILLISS_TO_WAIT	 	= "Millis_To_Wait";
	public static final String HEADER_PERMISSION_TO_START 	= "Permission_To_Start";
	public static final String HEADER_DOWNLOAD_METHOD 		= "Download_Method";
	public static final String HEADER_RX_VERSION_NUMBER 	= "Romexis_Version_Number";
	public static final String HEADER_ENCRYPTION_LEVEL 		= "Case_Handling_Number";
	public static final String HEADER_IS_MOBILE_CLIENT 		= "Is_Mobile_Client";
	public static final String HEADER_CONN_TEST_RESULT 		= "Conn_Test_Result";
	public static final String HEADER_UNIQUE_LICENSE_ID 	= "Unique_License_Id";
	public static final String HEADER_ORDER_NUMBER 			= "Order_Number";
	public static final String HEADER_EXPIRE_DATE 			= "Expire_Date";
	public static final String HEADER_SYSTEM_INFO_CHECKSUM = "System_Info_Checksum";
	public static final String HEADER_REG_FAIL_ERROR_CODE 	= "Reg_Fail_Error_Code";
	public static final String HEADER_CASE_LIST_TIMESTAMP 	= "Case_List_Timestamp";
	public static final String HEADER_USER_ID 				= "User_Id";
	public static final String HEADER_CONTACT_EMAIL 		= "Contact_Email";
	public static final String HEADER_COMPANY 				= "Company";
	public static final String HEADER_CITY 					= "City";
	public static final String HEADER_FIRST_NAME 			= "First_Name";
	public static final String HEADER_LAST_NAME 			= "Last_Name";
	public static final String HEADER_STATUS 				= "Status";
	public static final String HEADER_ACCEPT_REVERSED 		= "Accept_Reversed";
	public static final String HEADER_SHOW_IN_SEARCHES 		= "Show_In_Searches";
	public static final String HEADER_REVERSE_CHARGED 		= "Reverse_Charged";
	public static final String HEADER_PROMOTION_ID 			= "Promotion_Id";
	public static final String HEADER_ORDER_YEARS 			= "Order_Years";
	public static final String HEADER_COUNTRY 				= "Country";
	public static final String HEADER_COUPON_CODE 			= "Coupon_Code";
	public static final String HEADER_FECODE 				= "Fecode";
	public static final String HEADER_RX_OS					= "Romexis_Run_Os";
	public static final String HEADER_PUBLIC_KEY_EXIST		= "Pub_Key_Exist";
	public static final String HEADER_CLIENT_TYPE			= "Client_Type";
	public static final String HEADER_CLIENT_VER			= "Client_Ver";
	public static final String HEADER_LICENSE_ID			= "License_Id";
	public static final String HEADER_LIC_LIMITED_EXPORT	= "License_Limited_Export";
	public static final String HEADER_LEAVE_CONN_IDLE		= "Leave_Conn_Idle";
	public static final String HEADER_CASELIST_UPDATE_DELAY	= "Caselist_Update_Delay";
	public static final String HEADER_CASE_TIMESTAMP		= "Case_Timestamp";
	public static final String HEADER_BEGIN_OPERATION		= "Begin_Operation";
	public static final String HEADER_DONE_OPERATION		= "Done_Operation";
	public static final String HEADER_LIC_BINDINGS_LEFT	= "Lic_Bindings_Left";
	public static final String HEADER_OPERATION_SUCCESSFUL	= "Operation_Successful";
	public static final String HEADER_GET_CHANGED_ONLY		= "Get_Changed_Only";
	public static final String HEADER_RETRY_UPLOAD_DELAY	= "Retry_Upload_Delay";
	public static final String HEADER_LIC_RD_TEST_LICENSE	= "Lic_Rd_Test_Lic";
	public static final String HEADER_LIC_IN_USE			= "Lic_In_Use";
	public static final String HEADER_ORDER_MONTHS			= "Order_Months";
	public static final String HEADER_CREATOR_ID			= "Creator_Id";
	public static final String HEADER_TIMEZONE_ID			= "Timezone_Id";
	public static final String HEADER_SMILE_DESIGN			= "Smile_Design";
	public static final String HEADER_PROCESSED_IMAGES		= "Processed_Images";
	public static final String HEADER_ACTIVATION_DATE		= "Activation_Date";
	public static final String HEADER_ACTIVATION_TIME		= "Activation_Time";
	public static final String HEADER_LIC_IS_ACTIVATED		= "Lic_Is_Activated";
	
	public static final String HEADER_CLIENT_LICENSE_MANAGER= "Cli_Lic_Man";
	
		
	/**
	 * Sets no connection, so m_cloudConnection stays null although every request method reads it.
	 */
	public HttpClientTools()
	{
	}
		
	/**
	 * Constructor
	 * 
	 * @param serviceName	Name of the service to connect to.
	 * @param hostName		Servers DNS-name.
	 * @param hostPort		Connection connection port.
	 * @param proxyAddress	Proxy server address
	 * @param proxyPort		Proxy server port.
	 * @param username		Client account username.
	 * @param password		Client account password.
	 * @param requestRetries
	 */
	public HttpClientTools(				
			String serviceName,
			String hostName,
			int hostPort,
			String proxyAddress,
			int proxyPort,
			String username,
			String password,
			int requestRetries,
			String [] licenseIdentifiers)
	{
		// Each instance has its own context, so auth state from this instance's requests is not
		// mixed with other instances.
		m_localContext = new BasicHttpContext();
		
		m_cloudConnection = new CloudConnection(
				hostName,
				hostPort,
				proxyAddress,
				proxyPort,
				licenseIdentifiers);
		
		
		m_cloudConnection.setUsername(username);
		m_cloudConnection.setPassword(password);
		
		
		m_cloudConnection.setLicenseIdentifiers(licenseIdentifiers);
		
		// A negative count keeps CloudConnection's own retry setting, which openConnection passes
		// to the library retry handler.
		if (requestRetries >= 0)
		{
			m_cloudConnection.setRequestRetries(requestRetries);
		}
		
		RxLogWriter.writeLogMsg("HttpClientTools using service: " + m_cloudConnection.getServiceString(), true);
		
		
		// Fills the version and OS values that addCommonHeaders sends, then builds the client;
		// with connectionActive still false, openConnection skips its test call and builds a new
		// pooled client.
		setVersionAndOrIdentifiers();
		m_cloudConnection.setHttpclient(openConnection());
	}

	/**
	 * Constructor from CloudConnection
	 * 
	 * @param cloudConnection	CloudCOnnection that includes all required connection details
	 */
	public HttpClientTools(CloudConnection cloudConnection)
	{
		m_localContext = new BasicHttpContext();
		// Reuses the given connection: an existing client is taken as live without a test call,
		// and only a missing one is built here.
		m_cloudConnection = cloudConnection;
		
		setVersionAndOrIdentifiers();
		
		if (m_cloudConnection.getHttpclient() == null)
		{
			RxLogWriter.writeLogMsg("Open connection using service: " + m_cloudConnection.getServiceString(), true);
			m_cloudConnection.setHttpclient(openConnection());
		}
		else
		{
			connectionActive = true;
		}
	}
	
	/**
	 * Sets client version and some other stuff...
	 */
	private void setVersionAndOrIdentifiers()
	{
		// Version string and major.minor number, e.g. major 4 and minor 6 give "4.6", are sent on
		// every request by addCommonHeaders.
		RomexisVersion rxVersion = new RomexisVersion();
		m_rx_version = rxVersion.toString();
		m_rx_version_number = rxVersion.getMajor() + "." + rxVersion.getMinor();

		String runningOS = System.getProperty("os.name");
		if (runningOS != null && !runningOS.isEmpty())
		{
			m_rx_running_os = runningOS.toLowerCase();
		}
	}

	
	/**
	 * Opens connection to HTTP server
	 * @return
	 */
	public synchronized DefaultHttpClient openConnection()
	{
		// Starts from the stored client; when none exists, a new default one is made so that its
		// connection manager's scheme registry can be taken below.
		DefaultHttpClient httpclient = m_cloudConnection.getHttpclient();
		
		if (httpclient == null)
		{
			httpclient = new DefaultHttpClient();
		}
		
		
		
		// 404 stands for "not tested"; only an active connection whose test GET to /test answers
		// 200 keeps the current client.
		int statusCode = HttpStatus.SC_NOT_FOUND;
		
		if (connectionActive)
		{
			// The test call bypasses tryAndExecuteHttpCall, so it cannot loop back into
			// reopenConnection; if it fails, executeGetString returns a synthetic 503 and the
			// client is rebuilt.
			HttpResponse response = executeGetString(
					"/test", 
					true,
					new Header[0]);
			
			statusCode = response.getStatusLine().getStatusCode();
		}
		
		if (statusCode == HttpStatus.SC_OK)
		{
			// Here the stored client itself is returned, so reopenConnection sees the same object
			// and does not shut it down.
			this.connectionActive = true;
			System.out.println("**Connection already open, no need to reestablish.");
		}
		else //connection not open
		{
			System.out.println("**Connection was not open, status code: " + statusCode
					+ ". Reestablishing connection...");
			connectionActive = false;
			
			// The new pooled manager reuses the previous client's scheme registry, so schemes
			// registered there carry over.
			SchemeRegistry registry = httpclient.getConnectionManager().getSchemeRegistry();
			
			// In the dev environment the https scheme for port 443 is replaced by the one
			// getSchemeRegistryForTrustAllCerts registers.
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV)) {
				registry = getSchemeRegistryForTrustAllCerts(registry);
			}
			
			// The pool allows 40 connections per route and 80 in total for all requests sent
			// through this client.
			ClientConnectionManager ccm = new PoolingClientConnectionManager(
					registry);
			
			
			
			((PoolingClientConnectionManager)ccm).setDefaultMaxPerRoute(40);
			((PoolingClientConnectionManager)ccm).setMaxTotal(80);
			httpclient =  new DefaultHttpClient(ccm);
			
			// Digest is listed before basic, and the list is stored in the client parameters.
			List<String> authpref = new ArrayList<String>(2);
			authpref.add(AuthPolicy.DIGEST);
			authpref.add(AuthPolicy.BASIC);
			httpclient.getParams().setParameter(AuthPolicy.DIGEST, authpref );
			
			
			boolean isHTTPS = false;
			HttpHost playerHost;
			
			int port = m_cloudConnection.getHostPort();
			String hostName = m_cloudConnection.getHostName();
			
			
			// The scheme is chosen by port alone: 443 or 8443 gives https, and any other port,
			// e.g. 8080, gives http.
			if (port == 8443 || port == 443)
			{
				isHTTPS = true;
			}
			
			if (isHTTPS)
			{
				playerHost = new HttpHost(hostName, port, "https");
			}
			else
			{
				playerHost = new HttpHost(hostName, port, "http");
			}
			
			
			String proxyAddress = m_cloudConnection.getProxyAddress();
			int    proxyPort = m_cloudConnection.getProxyPort();
	

			
			//If there is something about proxy...
			if (proxyAddress != null && proxyPort > 0)
			{
				// A proxy is set only when its address is non-null and its port positive;
				// otherwise requests go direct.
				HttpHost proxy = new HttpHost(proxyAddress, proxyPort);
			    httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			
		    
		    int playerPort = playerHost.getPort();
		    String playerHostName = playerHost.getHostName();
		     

		    try{
			    // Credentials are scoped to the target host name and port built above.
			    httpclient.getCredentialsProvider().setCredentials(
			            new AuthScope(playerHostName, playerPort), 
			            new UsernamePasswordCredentials(m_cloudConnection.getUsername(), m_cloudConnection.getPassword())); 
	
			    // Socket timeout in milliseconds which is the timeout for waiting for data.
			    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(60000));
			    
			    // Wait limit in milliseconds for leasing a connection from the pool, separate from
			    // the 60-second read timeout above.
			    httpclient.getParams().setParameter("http.connection-manager.timeout", new Long(60000));
			    
				// User name and password are encoded as UTF-8 when the authorization header is
				// built.
				httpclient.getParams().setParameter(AuthPNames.CREDENTIAL_CHARSET, HTTP.UTF_8 );	 
				
				// The library handler re-sends after I/O errors up to the configured count, even
				// once the request was sent. It works inside each execute call, below the
				// status-based retries of tryAndExecuteHttpCall.
				httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
						m_cloudConnection.getRequestRetries(), //attempts
						true	//considered idempotent
						)
				);
				
				httpclient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy(){
					@Override
					public long getKeepAliveDuration(HttpResponse response, HttpContext context)
					{
					    // The library value comes from the server's Keep-Alive header and is -1
					    // when that header is absent.
					    long keepAlive = super.getKeepAliveDuration(response, context);
					    if (keepAlive == -1) {
					        // Keep connections alive 5 seconds if a keep-alive value
					        // has not be explicitly set by the server 
					        keepAlive = 5000;
					    }
					    return keepAlive;
					}
				});
				
				// Reached only when every setting above succeeded; on an exception the client is
				// still returned but the flag stays false, so the next request reopens again.
				connectionActive = true;
			} catch (Exception e) {
				System.out.println("(HttpClient:Constructor()) Exception when setting credentials");
			}	    	    
		}
		return httpclient;
	}
	
	
	
	
	/**
	 * Registers an https scheme for port 443 on the given registry and returns that same registry.
	 * The SSL context gets no key or trust managers of its own, so the JSSE installed defaults
	 * apply; failures of getInstance or init are only logged.
	 */
	private SchemeRegistry getSchemeRegistryForTrustAllCerts(SchemeRegistry registry) {
		
		SSLContext ctx = null;
		try {
			ctx = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException e) {
			RxLogWriter.writeLogMsg("Warn ex1: " + e.getMessage());
		}
		try {
			if (ctx != null) {
				ctx.init(null, null, new SecureRandom());
			}
		} catch (KeyManagementException e) {
			RxLogWriter.writeLogMsg("Warn ex2: " + e.getMessage());
		}
		SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		// Registering under "https" replaces any earlier https scheme in this registry.
		registry.register(new Scheme("https", 443, ssf));
		
		return registry;

	}
	
	
	/**
	 * Closes HTTP connection nicely.
	 */
	public synchronized void closeConnection()
	{
		// Delegates shutdown to CloudConnection and clears the flag, so the next request through
		// tryAndExecuteHttpCall rebuilds the client first.
		m_cloudConnection.closeConnection();
		connectionActive = false;
	}		
	
	private synchronized void reopenConnection()
	{
		// openConnection may hand back the same client when its test call passes; only a newly
		// built, different client causes the old pool to be shut down.
		DefaultHttpClient oldClient = m_cloudConnection.getHttpclient();
		DefaultHttpClient newClient = openConnection();
		if (oldClient != null && oldClient != newClient)
		{
			oldClient.getConnectionManager().shutdown();
		}
		m_cloudConnection.setHttpclient(newClient);
	}
	
	public HttpResponse executeGetString(String serviceURN, Header ... header)
	{
		// The public GET always takes the retrying path.
		return executeGetString(serviceURN, false, header);
	}
	
	/**
	 * Executes a GET request; a test call bypasses the retry logic.
	 * @return
	 */
	private HttpResponse executeGetString(
			String serviceURN, 
			boolean isTestCall,
			Header ... header)
	{
		// The URN is appended to the service string without a separator, so it carries its own
		// leading slash, as "/test" does.
		HttpGet httpGet = new HttpGet(m_cloudConnection.getServiceString()+serviceURN);
		
		for(int i = 0; i < header.length; i++)
		{
			httpGet.addHeader(header[i]);
		}
			
		// Caller headers go first and the common ones after; addHeader appends, so a caller header
		// named like a common header is sent twice.
		httpGet = (HttpGet) addCommonHeaders(httpGet);
		
		HttpResponse response = null;
		
		try
		{
			if(isTestCall)
			{
				response = m_cloudConnection.getHttpclient().execute(httpGet, m_localContext);
			}
			else
			{
				response = tryAndExecuteHttpCall(httpGet);
			}
		}
		catch (NoRouteToHostException nrthe)
		{
			// The test call's execute is not wrapped in the retry loop, so its connection errors
			// land in these handlers and become a synthetic 503 with the general message.
			System.out.println("Response failed (nrthe). Proxy or Cloud server address or port wrong? " + nrthe.getMessage());
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpGet.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}
		catch (UnknownHostException uhe)
		{
			System.out.println("Response failed (uhe). Proxy or Cloud server address or port wrong? " + uhe.getMessage());
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpGet.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}
		catch (HttpHostConnectException hhce)
		{
			System.out.println("Response failed (hhce). Proxy or Cloud server address or port wrong? " + hhce.getMessage());
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpGet.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}
		catch(Exception e)
		{
			System.out.println("Response failed. Proxy or Cloud server address or port wrong? ");
			e.printStackTrace(System.out);
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpGet.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}
		finally
		{
			// The body is consumed before returning, which releases the pooled connection; callers
			// of executeGetString get the status and headers but no readable content.
			if(response != null){
                HttpEntity entity = response.getEntity();
                try {
                        if (entity != null) {
                                EntityUtils.consume(entity);
                        }
                } catch (Exception e) {
                        e.printStackTrace(System.out);
                }
        }
		}

		return response;
	}
	
	
	
	public HttpResponse executeGetFileFromService(
			String serviceURN,
			String pathToSaveFile,
			ITransferInfo trInfo,
			Header ... header)
	{
		String serviceString = m_cloudConnection.getServiceString() + serviceURN;
		
		
		System.out.println("'executeGetFileFromService', serviceString: " + serviceString);
		HttpGet httpGet = new HttpGet(serviceString);
		
		return executeGetFile(
				httpGet,
				pathToSaveFile,
				trInfo,
				header);
	}	
	
	
	public HttpResponse executeGetFileFromUrl(
			String stringUrl,
			String pathToSaveFile,
			ITransferInfo trInfo,
			Header ... header)
	{
		System.out.println("'executeGetFileFromUrl', url: " + stringUrl);
		// The URL is used as given, without the service string; the configured credentials only
		// apply if its host and port match the configured ones.
		HttpGet httpGet = new HttpGet(stringUrl);
		
		return executeGetFile(
				httpGet,
				pathToSaveFile,
				trInfo,
				header);
	}
	
	private HttpResponse executeGetFile(HttpGet httpGet, String pathToSaveFile, ITransferInfo trInfo, Header ... header)
	{	
		File saveFile = new File(pathToSaveFile);
		
		FileDownloader dl = null;
		
		try {
			dl = new FileDownloader(httpGet, saveFile, trInfo, header);
			// Registering before start lets hookDownloadListener find the downloader while it
			// runs; the key is the bare file name.
			fileDownloaderMap.put(saveFile.getName(), dl);
			
			dl.start();
			// The join blocks this caller until the thread finishes, so the call stays
			// synchronous; meanwhile another thread can swap the listener through
			// hookDownloadListener.
			dl.join();
		} catch (InterruptedException e) {
			// If this waiting thread is interrupted, the download thread keeps running, the map
			// entry is still removed, and the response may not be set yet.
			e.printStackTrace(System.out);
		} finally {
			if (fileDownloaderMap.containsKey(saveFile.getName()))
			{
				fileDownloaderMap.remove(saveFile.getName());
			}
		}

		HttpResponse response = null;
		
		if (dl != null)
		{
			// The response the thread stored, or null when the join was interrupted before run set
			// one.
			response = dl.getResponse();
		}
		
		return response;
	}
	
	
	public boolean hookDownloadListener (String filePath, ITransferInfo trInfo)
	{
		// Looks up the same bare file name executeGetFile used as key; it returns false when no
		// download by that name is waiting or trInfo is null.
		System.out.println("Trying to hook download: " + filePath);
		if (this.fileDownloaderMap != null)
		{
			if (fileDownloaderMap.containsKey(filePath))
			{
				System.out.println("found dl entity..." + filePath);
				FileDownloader dl = fileDownloaderMap.get(filePath);
				
				if (dl != null && trInfo != null)
				{
					dl.setTransferListener(trInfo);
					
					System.out.println("added dl listener..." + filePath);
					
					return true;
				}
			}
		}			
		return false;
	}
	
	
	
	/**
	 * Downloads one response into saveFile. When run finishes, response is set: 204 for an empty
	 * body, a synthetic response for auth failures, the response as received (body discarded,
	 * nothing written) for any other status than 200 or 206, or a synthetic 503 when the body
	 * cannot be read or written to saveFile.
	 */
	class FileDownloader extends Thread {
		HttpGet httpGet;
		File saveFile;
		/**
		 * Progress listener; another thread may replace it through setTransferListener, and run
		 * sets it to null after its first failed callback.
		 */
		ITransferInfo trInfo;
		HttpResponse response;
		
		Header[] requestHeaders;
		
		
		
		  public FileDownloader(HttpGet httpGet, File saveFile, ITransferInfo trInfo, Header ... requestHeaders)
		  {
			  this.httpGet = httpGet;
			  this.saveFile = saveFile;
			  this.trInfo = trInfo;
			  this.requestHeaders = requestHeaders;
		  }
		  
		  public HttpResponse getResponse() {
			  return this.response;
		  }
		  
		  public void setTransferListener(ITransferInfo trInfo)
		  {
			  this.trInfo = trInfo;
		  }
		  
		  public void run() 
		  {			  
				// Normalised status: 200 and 206 both become 200, so a range response is written
				// to the file like a full one.
				int httpStatus = E_HTTPCLIENT_OK;
				
				// Add headers
			    for(int i = 0; i < this.requestHeaders.length; i++)
			    {
			    	// Headers are added on the download thread: caller headers first, then the
			    	// common ones.
			    	httpGet.addHeader(this.requestHeaders[i]);
			    }
			    
				//adding general headers to request
			    httpGet = (HttpGet) addCommonHeaders(httpGet);
			    
			    try
				{
					// Failures inside the retry loop come back as a synthetic response; anything
					// that still escapes becomes a 503 below, so response is non-null from here
					// on.
					response = tryAndExecuteHttpCall(httpGet);
				}
				catch(Exception e)
				{
					System.out.println("Response failed. Is the 'Cloud server'on and running?");
					e.printStackTrace(System.out);
					if (response == null)
					{
						response = new BasicHttpResponse(
								httpGet.getProtocolVersion(), 
								HttpStatus.SC_SERVICE_UNAVAILABLE,
								GENERAL_CONN_ERROR_MESSAGE);
					}
				}			
				
				int statusCode = response.getStatusLine().getStatusCode();
	
				AuthState authState = null;
				// For 401 and 407 the auth state is looked up in the shared context; other failure
				// statuses only set httpStatus.
				if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT)
				{
					if (statusCode == HttpStatus.SC_UNAUTHORIZED)
					{
						authState = (AuthState) m_localContext.getAttribute(
								ClientContext.TARGET_AUTH_STATE);
						System.out.println("UNAUTHORIZED");
					}
					if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
					{
						authState = (AuthState) m_localContext.getAttribute(
								ClientContext.PROXY_AUTH_STATE); 
						System.out.println("PROXY AUTHENTICATION REQUIRED");
					}
					httpStatus = statusCode;
				}
				else
				{
					httpStatus = HttpStatus.SC_OK;
				}
				
				HttpEntity entity = null;
	
				// If there is some authentication difficulties,
				// consume http entity in order to release connection to connection pool
				if (authState != null)
				{
					entity = response.getEntity();
					try
					{
						EntityUtils.consume(entity);
					}
					catch (IOException e)
					{
						
					}
	
					// The drained reply is replaced by a synthetic one with the same status and
					// the general message, and nothing is written to saveFile.
					response = new BasicHttpResponse(
							httpGet.getProtocolVersion(), 
							httpStatus,
							GENERAL_CONN_ERROR_MESSAGE);
					return;
				}
	
				entity = response.getEntity();
				
				// Any other failure, including a 401 with no auth state in the context, keeps the
				// server's response but drains its body; saveFile is not opened.
				if (httpStatus != HttpStatus.SC_OK)
				{
					try
					{
						EntityUtils.consume(entity);
					}
					catch (IOException e)
					{
						e.printStackTrace(System.out);
					}
					return;
				}
				
				if (entity != null)
				{
					FileOutputStream fileoutput = null;
					InputStream instream = null;
					long total = 0;
					
					File file = saveFile;
					try
					{
						System.out.println("entity, getContentType(): " + entity.getContentType());
						// Used only in the log line; the loop reads to end of stream whatever the
						// declared length says, and -1 means the length is unknown.
						long contentLength = entity.getContentLength();
						
						
						
						instream = entity.getContent();
						
						byte[] buffer = new byte[2048];
						// A FileOutputStream opened without append truncates any existing file at
						// saveFile.
						fileoutput = new FileOutputStream(file);
						
						int count = -1;
						int progressCounter = 0;
	
						// Progress is counted in reads, not bytes: 150 full 2048-byte reads are
						// 307,200 bytes, and shorter reads push notifications further apart.
						while ((count = instream.read(buffer)) > -1)
						{
	
							total += count;
							progressCounter++;
	
							if (this.trInfo != null)
							{
								//notify the client roughly every 300 kilobytes downloaded; drop the listener if it does not answer
								if (progressCounter % 150 == 0)
								{
									try
									{
										this.trInfo.downloaded(total);
									}
									catch (ConnectException ce)
									{
										System.out.println("Cannot update download state to client (ce): " + ce.getMessage());
										// The listener is dropped after one failure, so no further
										// calls are made to it during this download.
										this.trInfo = null;
									}
									catch (Exception e)
									{
										System.out.println("Cannot update download state to client (e): " + e.getMessage());
										this.trInfo = null;
									}
								}
							}
	
							fileoutput.write(buffer, 0, count);
	
						}
						fileoutput.flush();
						
						if(total == 0){
							// An empty body on 200 or 206 is reported as 204, although an empty
							// saveFile now exists.
							response.setStatusCode(HttpStatus.SC_NO_CONTENT);
						}
						else
						{
							System.out.println("Total bytes read: " + total + " / " + contentLength);
						}
						System.out.println("Done reading bytes");
						
						
						
					}
					catch (Exception e)
					{
						System.out.println("File or InputStream or FileOutputStream error");
						e.printStackTrace(System.out);
						// Any read or write failure replaces the response with a synthetic 503;
						// bytes already written stay in saveFile.
						response = new BasicHttpResponse(
								httpGet.getProtocolVersion(), 
								HttpStatus.SC_SERVICE_UNAVAILABLE,
								"File or InputStream or FileOutputStream error");
					}
					finally
					{
						try
						{
							if (instream != null)
							{
								// Closing the entity's content stream also returns the pooled
								// connection.
								instream.close();
							}
							if (fileoutput != null)
							{
								fileoutput.close();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
						}
	
					}
				}
				else
				{
					// A 200 or 206 without an entity is reported as 204, and no file is created.
					response.setStatusCode(HttpStatus.SC_NO_CONTENT);
				}
		  }
		  
		  
	}
	
	
	public HttpResponse executeGetFileAsStream(
			String serviceURN,
			ICloudProgressCounter cloudCounter,
			Header ... header)
	{
		// Unlike the other calls, a successful body is neither read nor consumed here; the caller
		// reads it from the entity and must consume or close it to return the connection to the
		// pool.
		HttpResponse response = null;
		int httpStatus = E_HTTPCLIENT_OK;
					
		String serviceString = m_cloudConnection.getServiceString()+serviceURN;
		
		
		System.out.println("'executeGetFileAsStream', serviceString: " + serviceString);
		HttpGet httpGet = new HttpGet(serviceString);
		
		// Add headers
	    for(int i = 0; i < header.length; i++)
	    {
	    	httpGet.addHeader(header[i]);
	    }
	    
		//adding general headers to request
	    httpGet = (HttpGet) addCommonHeaders(httpGet);
	    
	    try
		{
			response = tryAndExecuteHttpCall(httpGet);
		}
		catch(Exception e)
		{
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			e.printStackTrace(System.out);
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpGet.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}			
		int statusCode = response.getStatusLine().getStatusCode();

		AuthState authState = null;
		// Same status checks as FileDownloader.run: 200 and 206 count as success, and 401 or 407
		// look up the auth state.
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT)
		{
			if (statusCode == HttpStatus.SC_UNAUTHORIZED)
			{
				authState = (AuthState) m_localContext.getAttribute(
						ClientContext.TARGET_AUTH_STATE);
				System.out.println("UNAUTHORIZED");
			}
			if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
			{
				authState = (AuthState) m_localContext.getAttribute(
						ClientContext.PROXY_AUTH_STATE); 
				System.out.println("PROXY AUTHENTICATION REQUIRED");
			}
			httpStatus = statusCode;
		}
		else
		{
			httpStatus = HttpStatus.SC_OK;
		}
		
		HttpEntity entity = null;

		// If there is some authentication difficulties,
		// consume http entity in order to release connection to connection pool
		if (authState != null)
		{
			// Only when an auth state exists is the body drained and swapped for a synthetic
			// response; other failure statuses come back with their body unread.
			entity = response.getEntity();
			try
			{
				if (entity != null)
				{
					EntityUtils.consume(entity);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace(System.out);
			}

			response = new BasicHttpResponse(
					httpGet.getProtocolVersion(), 
					httpStatus,
					GENERAL_CONN_ERROR_MESSAGE);
		}
		
		return response;
	}
	



	
	
	
	/**
	 * Posts the given string content to the service.
	 * 
	 * @return
	 */
	public HttpResponse executePostString(
			String serviceURN, 
			String content, 
			Header... header)
	{
		HttpResponse response = null;
		HttpPost httpPost = new HttpPost(m_cloudConnection.getServiceString()+serviceURN);
		
		for(int i = 0; i < header.length; i++)
		{
			httpPost.addHeader(header[i]);
		}
		
		httpPost = (HttpPost) addCommonHeaders(httpPost);
		
		try {
			// If building the StringEntity fails, the method returns a synthetic 204 and sends
			// nothing.
			httpPost.setEntity(new StringEntity(content));
		} catch (Exception e){
			System.out.println("Could not set String entity");
			return new BasicHttpResponse(
					httpPost.getProtocolVersion(), 
					HttpStatus.SC_NO_CONTENT,
					"Could not set String entity.");
		}
		
		try
		{
			response = tryAndExecuteHttpCall(httpPost);
		}
		catch(Exception e)
		{
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			e.printStackTrace(System.out);
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpPost.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}
		finally
		{
			// As in executeGetString, the reply body is consumed before return, so callers use the
			// status and headers only.
			if(response != null){
				HttpEntity entity = response.getEntity();
				try {
					if (entity != null) {
						EntityUtils.consume(entity);
					}
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			}
		}		
		
		return response;
	}

	/**
	 * Method that create a post command to cloud without any parameters other than header
	 * 
	 * @param serviceURN
	 * @param header
	 * @return
	 */
	public HttpResponse executePostCommand(
			String serviceURN, 
			Header... header)
	{
		HttpResponse response = null;
		// POST without an entity, so everything the server needs travels in the URN and headers.
		HttpPost httpPost = new HttpPost(m_cloudConnection.getServiceString()+serviceURN);
		
		for(int i = 0; i < header.length; i++)
		{
			httpPost.addHeader(header[i]);
		}
			
		httpPost = (HttpPost) addCommonHeaders(httpPost);
		
		try
		{
			response = tryAndExecuteHttpCall(httpPost);
		}
		catch(Exception e)
		{
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			e.printStackTrace(System.out);
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpPost.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}
		finally
		{
			if(response != null){
				HttpEntity entity = response.getEntity();
				try {
					if (entity != null) {
						EntityUtils.consume(entity);
					}
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			}
		}		
		return response;		
	}
	
		
	public boolean hookUploadListener(String filePath, ITransferInfo trInfo)
	{
		// Matches the bare file name stored by createEntity; returns false if no entity by that
		// name is waiting or running, or trInfo is null.
		System.out.println("Trying to hook upload: " + filePath);
		if (this.uploadEntityMap != null)
		{
			if (uploadEntityMap.containsKey(filePath))
			{
				System.out.println("found ul entity..." + filePath);
				InputStreamEntityWithProgressBar ent = uploadEntityMap.get(filePath);
				
				if (ent != null && trInfo != null)
				{
					ent.setListener(trInfo);
					
					System.out.println("added ul listener..." + filePath);
					
					return true;
				}
			}
		}			
		return false;
	}
	
	
	public void createEntity(
			File fileToUpload,
			long offset, 
			ITransferInfo listener, 
			String md5Hash,
			long contentSize)
	{			
		// Opens the file at once (forUpload true), and throws IllegalArgumentException if it does
		// not exist. When written, it skips offset bytes and reports contentSize as the body
		// length. An earlier entry with the same file name is replaced.
		InputStreamEntityWithProgressBar isEntity = new InputStreamEntityWithProgressBar(fileToUpload,
						offset, 
						"binary/octed-stream",
						listener,
						true,
						md5Hash,
						contentSize);
	
		this.uploadEntityMap.put(fileToUpload.getName(), isEntity);
		System.out.println("Added file to uploadEntityMap: " + fileToUpload.getName());
	}
	
	/**
	 * Uploads the file using the entity prepared earlier by createEntity.
	 * 
	 * @return
	 */
	public HttpResponse executePostFileStream(
			String serviceURN, 
			File fileToUpload,
			Header... header)
	{			
		int httpStatus = E_HTTPCLIENT_OK;
		
		String serviceString = this.m_cloudConnection.getServiceString() + serviceURN;
		
		System.out.println("'executePostFileStream', serviceString: " + serviceString);
		
		HttpPost httpPost = new HttpPost(serviceString);
		
		HttpResponse response = null;
		
		InputStreamEntityWithProgressBar isEntity = null;
		
		try
		{
			// The entity prepared by createEntity; when none is found, the POST is sent with no
			// body.
			isEntity = this.uploadEntityMap.get(fileToUpload.getName());
			if (isEntity != null)
			{				
				System.out.println("Found entity from uploadEntityMap: " + fileToUpload.getName());
			}
			else
			{
				System.out.println("Did NOT find entity from uploadEntityMap: " + fileToUpload.getName());
			}
			
			// Add request-specific headers
		    for(int i = 0; i < header.length; i++)
		    {
		    	httpPost.addHeader(header[i]);
		    }
			
			// Add common headers
			httpPost = (HttpPost) addCommonHeaders(httpPost);
	
		    // Set the data to upload
		    httpPost.setEntity(isEntity);	
			
			System.out.println("HttpClientTools.executePostFileStream(), executing http post!");
			// Between the library retry handler and the retry loop the same entity may be written
			// more than once; each write reopens the file and skips the offset again.
			response = tryAndExecuteHttpCall(httpPost);
		}
		catch(Exception e)
		{
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			e.printStackTrace(System.out);
			if (response == null)
			{
				response = new BasicHttpResponse(
						httpPost.getProtocolVersion(), 
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		}
		finally
		{
			if(response != null)
			{
				HttpEntity entity = response.getEntity();
				try 
				{
					// The reply body is consumed only when an upload entity was found.
					if (isEntity != null)
					{
						EntityUtils.consume(entity);
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace(System.out);
				}
			}
			// The entry is removed even after a failure, so another upload of the same file needs
			// a new createEntity first.
			if (this.uploadEntityMap.containsKey(fileToUpload.getName()))
			{
				this.uploadEntityMap.remove(fileToUpload.getName());
			}
		}
		
		return response;
	}

	



	
	/**
	 * Posts the file at the given path to the service.
	 * 
	 * @return
	 */
	public HttpResponse executePostXMLFile(
			String serviceURN, 
			String pathToLoadFile,
			Header... header)
	{
		HttpResponse response = null;
		HttpPost httpPost = new HttpPost(m_cloudConnection.getServiceString()+serviceURN);
		
		for(int i = 0; i < header.length; i++)
		{
			httpPost.addHeader(header[i]);
		}
	
		httpPost = (HttpPost) addCommonHeaders(httpPost);
		
		File fileToUpload = new File(pathToLoadFile);

		// Only an existing file is sent, as a FileEntity; a missing file gives a synthetic 422
		// without any request.
		if(fileToUpload != null && fileToUpload.exists()){
			FileEntity entity = new FileEntity(fileToUpload, "binary/octed-stream");
	
		    // Set the data to upload
		    httpPost.setEntity(entity);	
			
			try
			{
				response = tryAndExecuteHttpCall(httpPost);
			}
			catch(Exception e)
			{
				System.out.println("Response failed. Is the 'Cloud server'on and running?");
				e.printStackTrace(System.out);
				if (response == null)
				{
					response = new BasicHttpResponse(
							httpPost.getProtocolVersion(), 
							HttpStatus.SC_SERVICE_UNAVAILABLE,
							GENERAL_CONN_ERROR_MESSAGE);
				}
			}
			finally
			{
				if(response != null){
					// The reply body is consumed before return, so callers use the status and
					// headers only.
					HttpEntity entity1 = response.getEntity();
					try {
						if (entity != null) {
							EntityUtils.consume(entity1);
						}
					} catch (IOException e) {
						e.printStackTrace(System.out);
					}
				}
			}			
		}
		else
		{
			System.out.println("Can not find file: " + pathToLoadFile);
			response = new BasicHttpResponse(
					httpPost.getProtocolVersion(), 
					HttpStatus.SC_UNPROCESSABLE_ENTITY,
					"Can not find file: " + pathToLoadFile);
		}
		
		return response;
	}
	
	/**
	 * Downloads the response entity of the given service into a file.
	 * 
	 * @return
	 */
	@Deprecated
	public HttpResponse executeGetXMLFile(
			String serviceURN, 
			String pathToSaveFile,
			Header... header)
	{
		HttpGet httpGet = new HttpGet(m_cloudConnection.getServiceString()+serviceURN);
		
		for(int i = 0; i < header.length; i++)
		{
			httpGet.addHeader(header[i]);
		}
		
		httpGet = (HttpGet) addCommonHeaders(httpGet);
		
		HttpResponse response = null;
		
		try
		{
			response = tryAndExecuteHttpCall(httpGet);
		}
		catch(Exception e)
		{
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			e.printStackTrace(System.out);
			// An escaped exception returns at once with a synthetic 503 whose reason differs from
			// the general message.
			return new BasicHttpResponse(
					httpGet.getProtocolVersion(), 
					HttpStatus.SC_SERVICE_UNAVAILABLE,
					"Connection to cloud failed");
		}
		
		int statusCode = response.getStatusLine().getStatusCode();

		AuthState authState = null;
		// Only 401 and 407 are acted on; every other status, success or not, continues to the
		// file-writing step.
		if (statusCode != HttpStatus.SC_OK)
		{
			if (statusCode == HttpStatus.SC_UNAUTHORIZED)
			{
				authState = (AuthState) m_localContext.getAttribute(
						ClientContext.TARGET_AUTH_STATE);
				System.out.println("UNAUTHORIZED");
			}
			if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
			{
				authState = (AuthState) m_localContext.getAttribute(
						ClientContext.PROXY_AUTH_STATE); 
				System.out.println("PROXY AUTHENTICATION REQUIRED");
			}
		}
		
		HttpEntity entity = null;

		// If there is some authentication difficulties,
		// consume http entity in order to release connection to connection pool
		if (authState != null)
		{
			entity = response.getEntity();
			try
			{
				EntityUtils.consume(entity);
			}
			catch (IOException e)
			{
				
			}

			// Auth failure: the body is drained and a synthetic response with the same status is
			// returned, with no file written.
			return new BasicHttpResponse(
					httpGet.getProtocolVersion(), 
					statusCode,
					"Response entity was not available due to authentication state problem.");
		}

		entity = response.getEntity();
		
		// The body is written to pathToSaveFile for any status that gets here, so an error body
		// from the server ends up in the file too.
		if (entity != null)
		{
			FileOutputStream fileoutput = null;
			InputStream instream = null;
			long total = 0;
			int count;
			int progressCounter = 0;
			
			File file = new File(pathToSaveFile);
			try
			{
				instream = entity.getContent();
				long content_length = entity.getContentLength();
				
				byte[] buffer = new byte[2048];
				fileoutput = new FileOutputStream(file);

				while ((count = instream.read(buffer)) != -1)
				{
					total += count;
					progressCounter++;
					
					fileoutput.write(buffer, 0, count);
				}
				fileoutput.flush();
				fileoutput.close();
				instream.close();
				
				// total decides whether an empty body is reported as 204.
				if(total == 0){
					response.setStatusCode(HttpStatus.SC_NO_CONTENT);
				}
			}
			catch (Exception e)
			{
				System.out.println("File or InputStream or FileOutputStream error");
				try
				{
					if (fileoutput != null)
					{
						fileoutput.close();
					}
					if (instream != null)
					{
						instream.close();
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace(System.out);
				}
				// Status -99 marks a local file or stream failure, distinct from any HTTP status;
				// both streams are closed first.
				return new BasicHttpResponse(
						httpGet.getProtocolVersion(), 
						E_HTTPCLIENT_STREAM,
						"File or InputStream or FileOutputStream error");
				
				
			}
		}
		
		else if (statusCode == HttpStatus.SC_OK)
		{
			// A 200 without an entity is reported as 204; other statuses without an entity are
			// returned unchanged.
			response.setStatusCode(HttpStatus.SC_NO_CONTENT);
		}
		return response;
	}
	
	
	/**
	 * Method tries to execute given HTTP request.
	 * Default retries count is 3.
	 * Default failure HTTP returncode is 503
	 * 
	 * 
	 * @param request	Request to execute
	 * 
	 * @return HTTPResponse for given request or an error HTTPResponse carrying the last failing status (503 if none).
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private HttpResponse tryAndExecuteHttpCall(HttpRequestBase request) throws ClientProtocolException, IOException
	{
		// Trace with a server answering 503 every time: attempt 0 runs at once, attempt 1 after
		// reopenConnection, and attempts 2 and 3 after a 1000 ms sleep each. The counter then
		// reaches 4, the loop stops, and a synthetic 503 with the general message is returned. A
		// status outside the retry set, e.g. 200, 401 or 500, is returned from the attempt that
		// got it.
		HttpResponse response = null;
		// -1 until the first attempt; after the loop it holds the last status seen or the 9990
		// marker.
		int responseStatus = -1;
		
		//Status to return if request execution fails due to connection shutting down
		int connectionShutdownErrorStatus = 9990;		
		
		String errorMessage = null;
		int attemptCounter = 0;
		
		//if connection is known to be inactive, reopen connection...
		if (!connectionActive) 
		{
			// A connection already known to be down is rebuilt once before the first attempt.
			this.reopenConnection();
		}
		
		do
		{
			try
			{
				// The second attempt (counter 1) and any attempt after a thrown exception rebuild
				// the client through reopenConnection; later attempts after a retryable status
				// sleep instead. The first attempt never reconnects here.
				if (attemptCounter == 1 || responseStatus == connectionShutdownErrorStatus)
				{			
					this.reopenConnection();
				}
				else if (attemptCounter > 1)
				{
					try
					{
						System.out.println("Http request " + request.getURI() 
								+ " failed (responseStatus:" + responseStatus + "), trying again. Attempt " + attemptCounter);
						//Send thread to sleep for a while before execution
						Thread.sleep(HTTP_REQUEST_RETRY_DELAY);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace(System.out);
					}
				}
				
				// Uses whichever client reopenConnection last stored, so a rebuild between
				// attempts takes effect on this execute.
				response = m_cloudConnection.getHttpclient().execute(request, m_localContext);
				responseStatus = response.getStatusLine().getStatusCode();

				// The retry set is 408, 502, 503, 404, 9990, 504 and 422; 404 and 422 are retried
				// like the others, so they too cost up to four executions and two sleeps.
				if (   responseStatus != HttpStatus.SC_REQUEST_TIMEOUT
					&& responseStatus != HttpStatus.SC_BAD_GATEWAY
					&& responseStatus != HttpStatus.SC_SERVICE_UNAVAILABLE
					&& responseStatus != HttpStatus.SC_NOT_FOUND
					&& responseStatus != connectionShutdownErrorStatus
					&& responseStatus != HttpStatus.SC_GATEWAY_TIMEOUT
					&& responseStatus != HttpStatus.SC_UNPROCESSABLE_ENTITY)
				{
					return response;
				}

                // Drains the failed body so its pooled connection is released before the next
                // attempt.
                if(response != null && response.getEntity() != null) 
                {
        			EntityUtils.consume(response.getEntity());
        		}
			}
			//each handler must at least write error message
			catch (IllegalStateException ex)
			{
				errorMessage = ex.getMessage();
				RxLogWriter.writeLogMsg("Connection ERROR, connection was shut down or it was not opened properly, retrying... " + errorMessage);
				// The shutdown marker makes the next attempt reopen the client instead of
				// sleeping.
				responseStatus = connectionShutdownErrorStatus;		
			}
		    catch (HttpHostConnectException ex)
		    {
		    	errorMessage = ex.getMessage();
		    	RxLogWriter.writeLogMsg("Connection ERROR -> retry connecting to cloud. Possibly local proxy error? Error message: " + errorMessage);
		    	responseStatus = connectionShutdownErrorStatus;
		    }
		    catch (Exception ex)
		    {
		    	errorMessage = ex.getMessage();
		    	RxLogWriter.writeLogMsg("Connection ERROR -> retry connecting to cloud. Error message: " + errorMessage);
		    	responseStatus = connectionShutdownErrorStatus;
		    }
			// The counter also advances after an exception, so thrown errors use up attempts just
			// as retryable statuses do.
			attemptCounter++;
		}		
		// The loop stops on any status outside the retry set or once the counter passes 3, after
		// at most four executions.
		while(
				(
				 responseStatus == HttpStatus.SC_REQUEST_TIMEOUT
			  || responseStatus == HttpStatus.SC_BAD_GATEWAY
			  || responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE
			  || responseStatus == HttpStatus.SC_NOT_FOUND
			  || responseStatus == connectionShutdownErrorStatus
			  || responseStatus == HttpStatus.SC_GATEWAY_TIMEOUT
			  || responseStatus == HttpStatus.SC_UNPROCESSABLE_ENTITY
				)
			  && attemptCounter <= HTTP_REQUEST_ATTEMPTS);
		
		// The reason phrase carries the last exception message from any attempt; runs that only
		// saw failure statuses get the general message alone.
		if (errorMessage != null && !errorMessage.isEmpty())
		{
			errorMessage = GENERAL_CONN_ERROR_MESSAGE + errorMessage;
		}
		else
		{
			errorMessage = GENERAL_CONN_ERROR_MESSAGE;
		}
		
		//All attempts failed: fall back to 503 if no valid status was received
		if (responseStatus <= 0)
		{
			responseStatus = HttpStatus.SC_SERVICE_UNAVAILABLE; 
		}
		
		// After four exceptions the status is the 9990 marker, which callers then see as the
		// status code.
		response = new BasicHttpResponse(
				request.getProtocolVersion(), 
				responseStatus,
				errorMessage);

		return response;
	}

	
	public static boolean getBooleanHeader(HttpResponse response, String headerKey)
	{
		boolean returnVal = false;
		int intHeaderValue = 0;
		
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing header or
		// any other text gives false.
		String header = getHeader(response, headerKey);
		
		try
		{
			returnVal = Boolean.parseBoolean(header);
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace(System.out);
		}
		return returnVal;
	}
	
	/**
	 * Finds headerKey in response and converts value to integer if i found
	 * @param response		response to search from
	 * @param headerKey		key to search from
	 * @return				Integer value of the header. Returns zero if key was not found or conversion failed.
	 */
	public static int getIntHeader(HttpResponse response, String headerKey)
	{
		int returnVal = 0;
		int intHeaderValue = 0;
		
		// A missing header gives 0, "12" gives 12, and "12a" or a value outside int range is
		// logged and gives 0, so 0 does not tell a real zero from a failure.
		String header = getHeader(response, headerKey);
		
		if (header != "")
		{
			try
			{
				intHeaderValue = Integer.parseInt(header);
				returnVal = intHeaderValue;
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace(System.out);
			}
		}
		
		return returnVal;
	}
	
	
	public static long getLongHeader(HttpResponse response, String headerKey)
	{
		long returnVal = 0;
		long longHeaderValue = 0;
		
		// Same rules as getIntHeader over the long range: a missing header or an unparsable value
		// gives 0.
		String header = getHeader(response, headerKey);
		
		if (header != "")
		{
			try
			{
				
				longHeaderValue = Long.parseLong(header);
				returnVal = longHeaderValue;
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace(System.out);
			}
		}
		
		return returnVal;
	}
	
	/**
	 * Method to search correct message header from httpresponse
	 * @return	header value, or an empty string if not found
	 */
	public static String getHeader(HttpResponse response, String headerKey)
	{
		String returnVal = "";
		Header [] headers = response.getAllHeaders();
		// Searches every header of the response, in the order the response holds them.
		returnVal = getHeader(headers, headerKey);

		return returnVal;
	}
	
	
	/**
	 * Method to search correct message header from array of headers
	 * @return	header value, or an empty string if not found
	 */
	public static String getHeader(Header [] headers, String headerKey)
	{
		String returnVal = "";
		// Scans every header without stopping, so with duplicate names the last match wins; names
		// compare ignoring case, e.g. "file_name" matches File_Name.
		for(int i = 0; i < headers.length; i++)
		{
			if(headers[i].getName().equalsIgnoreCase(headerKey))
			{
				returnVal = headers[i].getValue();
			}
		}
		return returnVal; 
	}
	
	
	/**
	 * Adds common headers that are appended to all URI's that are called.
	 * 
	 * @param requestBase
	 * @return
	 */
	public synchronized HttpRequestBase addCommonHeaders(HttpRequestBase requestBase)
	{
				
		// Add common headers in the request that are needed for all actions
	    requestBase.addHeader(HEADER_RX_VERSION, m_rx_version);	
	    // Each call appends another copy of these headers, so a request passed through here twice
	    // carries them twice.
	    requestBase.addHeader(HEADER_RX_VERSION_NUMBER, m_rx_version_number);	
		requestBase.addHeader(HEADER_RX_OS, m_rx_running_os);
		
		// Positions are fixed: index 0 is sent as License_Id, 1 as Unique_License_Id and 2 as
		// Order_Number. Null or empty entries and missing positions are skipped, e.g. a
		// two-element array sends no Order_Number.
		String [] licenseIdentifiers = this.m_cloudConnection.getLicenseIdentifiers();

		if (licenseIdentifiers != null)
		{		
			if(licenseIdentifiers.length>0 && licenseIdentifiers[0] != null && !licenseIdentifiers[0].isEmpty()){
				requestBase.addHeader(HEADER_LICENSE_ID, licenseIdentifiers[0]);
			}
			if(licenseIdentifiers.length>1 && licenseIdentifiers[1] != null && !licenseIdentifiers[1].isEmpty()){
				requestBase.addHeader(HEADER_UNIQUE_LICENSE_ID, licenseIdentifiers[1]);
			}
			if(licenseIdentifiers.length>2 && licenseIdentifiers[2] != null && !licenseIdentifiers[2].isEmpty()){
				requestBase.addHeader(HEADER_ORDER_NUMBER, licenseIdentifiers[2]);
			}
		}
		
		// Returns the same object it was given, which callers cast back to HttpGet or HttpPost.
		return requestBase;
	}

	public boolean isFileUploading(String fileName) 
	{
		if (fileName != null && !fileName.isEmpty())
		{
			// True from createEntity until executePostFileStream finishes, matched by bare file
			// name.
			return this.uploadEntityMap.containsKey(fileName);
		}
		return false;
	}

	public boolean isFileDownloading(String fileName) 
	{
		if (fileName != null && !fileName.isEmpty())
		{
			// True only while executeGetFile is waiting on the download thread for a file of this
			// name.
			return this.fileDownloaderMap.containsKey(fileName);
		}
		return false;
	}
	
	
	
	/**
	 * Request entity that streams a file from a byte offset and reports progress to an
	 * ITransferInfo listener, with a length taken from the caller's fileSize rather than the file.
	 * Each writeTo closes its streams at the end and clears inStream, so a repeated write reopens
	 * the file and skips the offset again.
	 */
	public class InputStreamEntityWithProgressBar extends AbstractHttpEntity implements Cloneable {

	    protected final File file;

	    private ITransferInfo listener;
	    /**
	     * Bytes skipped at the start of each write.
	     */
	    private long bytesOffset;
	    /**
	     * Bytes sent in the current writeTo, as reported to the listener.
	     */
	    private long transferredBytes;
	    
	    /**
	     * Opened at construction when forUpload is set; closed and nulled at the end of each
	     * writeTo.
	     */
	    private InputStream inStream = null;
	    private String md5Hash;
	    /**
	     * Reported as the body length, while the bytes written are the file from bytesOffset to
	     * its end, so callers pass a size equal to that remainder.
	     */
	    private long fileSize;
	    
	    /**
	     * Creates a new InputStreamEntityWithProgressBar with the specified parameters.
	     * 
	     * @param file
	     *            The File the entity will be read from. Must not be
	     *            <code>null</code> and must exist.
	     * @param contentType
	     *            The content type sent along with the data or
	     *            <code>null</code> to skip sending a content type.
	     */
	    public InputStreamEntityWithProgressBar(
	    		File file, 
	    		long offsetToStart,
	    		String contentType, 
	    		ITransferInfo listener,
	    		boolean forUpload,
	    		String md5Hash,
	    		long fileSize) {
	        super();
	        // Existence is checked here only; a file removed later fails when writeTo or
	        // getContent opens it.
	        if (file == null || !file.exists()) {
	            throw new IllegalArgumentException("File must exist.");
	        }
	        
	        this.file = file;
	        this.md5Hash = md5Hash;
	        this.fileSize = fileSize;
	        
	        if (forUpload)
	        {
	        	try
	        	{
					// If opening fails here, inStream stays null and writeTo opens the file
					// itself.
					inStream = new BufferedInputStream(new FileInputStream(file));
				}
	        	catch (FileNotFoundException e)
	        	{
					e.printStackTrace(System.out);
				}
	        }
	        
	        this.bytesOffset = offsetToStart;
	        this.listener = listener;
	        this.transferredBytes = 0;
	        
	        setContentType(contentType);
	    }

	    public boolean isRepeatable() {
	        // Every writeTo can rebuild its stream from the file, since it opens a new one
	        // whenever inStream is null.
	        return true;
	    }

	    public long getContentLength() {
	    	return fileSize;
	    }

	    public void setListener(ITransferInfo listener)
	    {
	    	this.listener = listener;
			System.out.println("InputStreamEntityWithProgressBar setListener DONE");
	    }
	    
	    public InputStream getContent() throws IOException 
	    {
	    	// Returns the stream opened at construction when present, so it shares one read
	    	// position with a later writeTo; otherwise a new stream from the start of the file,
	    	// without the offset.
	    	if (this.inStream != null)
	    	{
	    		return this.inStream;
	    	}
	    	
	        return new BufferedInputStream(new FileInputStream(this.file));
	    }
	    
	    public String getMd5Hash()
	    {
	    	return this.md5Hash;
	    }
	    

	    public void writeTo(final OutputStream outputStream) throws IOException 
	    {
	        if (outputStream == null) {
	            throw new IllegalArgumentException("Output stream may not be null");
	        }
	        
	        if (inStream == null)
	        {
	        	inStream = new BufferedInputStream(new FileInputStream(this.file));
	        }
	        
	        System.out.println("Initialized stream for file: " + file);
	        try {
	            int l;
	            byte[] tmp = new byte[4096];
	            
	            // notify roughly every 1% of the file, aligned to the buffer size
	            long interVal = (this.fileSize / 100 / 4096) * 4096;
	            
	            long actualSkippedBytes = 0;
	            
	            if (bytesOffset > 0)
	            {
	            	// skip may move fewer bytes than asked; the actual count is only logged.
	            	actualSkippedBytes = inStream.skip(bytesOffset);
	            	transferredBytes = actualSkippedBytes;
	            }
	            
	            // The counter always enters the loop at 0, so reported progress counts bytes sent
	            // in this write and excludes the skipped offset.
	            if (transferredBytes > 0)
	            {
	            	transferredBytes = 0;
	            }

	            // Reports 0 before any byte is sent.
	            notifyListener();
	            
	            System.out.println("'InputStreamEntityWithProgressBar', bytesOffset: " + bytesOffset 
	            		+ ", actual skipped: " + actualSkippedBytes);
	            
	            while ((l = inStream.read(tmp)) != -1) 
	            {
					outputStream.write(tmp, 0, l);
					
					transferredBytes += l;
					
					// Fires only when the running total is an exact multiple of interVal. For
					// example, fileSize 10,000,000 gives (10,000,000 / 100 / 4096) * 4096 = 24 *
					// 4096 = 98,304, hit after every 24 full 4096-byte reads. A file under 409,600
					// bytes gives 0 and no notifications inside the loop.
					if (interVal > 0 && transferredBytes % interVal == 0)
	            	{	
						notifyListener();
	            	}
	            }
	            
	            System.out.println("InputStreamEntityWithProgressBar: Flushing output stream, transferredBytes: " + transferredBytes);
	            
	            outputStream.flush();
	        }
	        catch (Exception e)
	        {
	        	// A copy error is logged and not rethrown, so writeTo returns normally after the
	        	// finally block closes the streams.
	        	System.out.println("InputStreamEntityWithProgressBar: ERROR occurred during upload: " + e.getMessage());
	        	e.printStackTrace(System.out);
	        }
	        finally 
	        {
	            System.out.println("InputStreamEntityWithProgressBar: Closing streams");
	            // Closing the output stream ends the request body here; nulling inStream makes the
	            // next write reopen the file.
	            outputStream.close();
	            inStream.close();
	            inStream = null;
	            System.out.println("InputStreamEntityWithProgressBar: Input and output streams closed.");
	        }
	    }

	    /**
	     * Notify listener of progress.
	     */
	    private void notifyListener() 
	    {
	    	// Called at the start of each write and at each interval; the first failing callback
	    	// drops the listener until hookUploadListener sets a new one.
	    	if (this.listener != null)
	    	{
	    		try{
	    			System.out.println("Transferred partion of file: " + this.transferredBytes);
	    			this.listener.transferred(this.transferredBytes);
	    		}
	    		catch (ConnectException ce) {
		    		System.out.println("Cannot update transfer state to client: (ce) " + ce.getMessage());
		    		this.listener = null;
				} catch (Exception e) {
					System.out.println("Cannot update transfer state to client: (e) " + e.getMessage());
					this.listener = null;
				}
	    	}
	    }

	    public boolean isStreaming() {
	        return false;
	    }

	    public Object clone() throws CloneNotSupportedException {
	        // Object's field-by-field copy, so the clone shares file, listener and any open
	        // inStream with this entity.
	        return super.clone();
	    }
	    
	}
}
