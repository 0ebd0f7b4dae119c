/*
 * Wraps an Apache HttpClient to call a signed web service and save the replies to local files. The
 * constructor stores the host, application keys and proxy settings, then builds the shared
 * m_httpclient through openConnection. Each execute method signs the request map with
 * generateSignatureDDX, appends the sorted parameters plus ddx_signature to the URL, sends a GET
 * or POST and usually streams the response body to a file. Local outcomes come back by overwriting
 * the response status: 204 for an empty body, 206 for a cancelled download, -99 or 419 for file
 * errors, and 503 when the request fails. Every method shares one client, so closeConnection
 * belongs after the last call.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthState;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class DDXDentalTools{
	private DefaultHttpClient m_httpclient;
	private HttpHost m_targetHost;
	private String m_hostName;
	private String m_AppKey = null;
	private String m_AppPrvKey = null;
	private int m_hostPort;
	private String m_userName;
	private String m_passWord;
	/**
	 * Public status values; E_HTTPCLIENT_STREAM is the code put on synthetic responses when
	 * copying a body to disk fails.
	 */
	public static int E_HTTPCLIENT_OK = 200;
	public static int E_HTTPCLIENT_EXCEPTION = -1;
	public static int E_HTTPCLIENT_RESPONSE = -2;
	public static int E_HTTPCLIENT_STREAM = -99;
	
    private static final int HTTP_REQUEST_ATTEMPTS = 3;
    private static final int HTTP_REQUEST_RETRY_DELAY = 1*1000;
    
	private int m_retCode = E_HTTPCLIENT_OK;
	BasicHttpContext test_localContext;
	/**
	 * Field initializers run before the constructor body, so this prefix is already set when
	 * m_serviceSite is built from it.
	 */
	private String  m_HttpProtoCol = "https://";
	private String  m_serviceSite;
	private String  m_strProxyServer;
	private int     m_nProxyPort = 0;
	
	/**
	 * Turns each byte into two lowercase hex digits, high nibble first. For example, byte 0xA5
	 * (-91 as a Java byte) gives (0xA5 & 0xF0) >> 4 = 10, which is 'a', and 0x05, which is '5', so
	 * the result is "a5". Masking before the shift keeps the index in 0..15 despite sign
	 * extension. A null array returns null and an empty array returns "".
	 */
	public static String byteToHex(byte[] buf)
	{
		if (buf == null)
			return null;
		
	    StringBuilder hex = new StringBuilder(2 * buf.length);
	    for (byte b : buf) {
	        hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
	    }
	    return hex.toString();
	}

	/**
	 * Lookup table indexed by nibble value 0 to 15; byteToHex depends on it being exactly sixteen
	 * characters.
	 */
	final static String HEXES = "0123456789abcdef";

	public DDXDentalTools(String sHostName, String appKey, String appPrvKey, String strProxyServer, int nProxyPort)
	{
		boolean bValidate = true;
		this.test_localContext = new BasicHttpContext();
		this.m_hostName = sHostName;
		this.m_serviceSite = m_HttpProtoCol + this.m_hostName;
		this.m_strProxyServer = strProxyServer;
		this.m_nProxyPort = nProxyPort;
		this.m_AppKey =  appKey;
		this.m_AppPrvKey = appPrvKey;	
		
		
	    // Any host name containing "staging" sends false to openConnection, which selects its
	    // first branch; all other hosts take the pooled branch.
	    if (sHostName.contains("staging"))
	    	bValidate = false;

	    // The client is built here, so execute methods can be called right after construction
	    // without a separate setup call.
	    openConnection(bValidate);
	}
	
	 
	/**
	 * Both branches end with m_httpclient assigned to a new DefaultHttpClient. A proxy is
	 * configured only when m_nProxyPort is positive, so a port of 0 or below means a direct
	 * connection and m_strProxyServer is ignored. Calling this again replaces the client without
	 * shutting down the previous one.
	 */
	public void openConnection(boolean bValidateCertificate)
	{
	    if (bValidateCertificate == false)
	    {	     
			// Platform default trust store and host name verification
			SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
		        
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpParams httpParams = httpClient.getParams();
			ClientConnectionManager httpClientConnectionManager = httpClient.getConnectionManager();
			// Registers the library's default SSL socket factory for https on port 443 in the
			// temporary client's scheme registry.
			httpClientConnectionManager.getSchemeRegistry().register(new Scheme("https", 443, ssf));
			// getParams returns the same params object as on the line above, so the proxy set
			// below also reaches the client built from params.
			HttpParams params = httpClient.getParams();
						
			// Use proxy server
			if (m_nProxyPort > 0)
				httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(m_strProxyServer, m_nProxyPort));
			
			// The new client reuses the temporary client's connection manager and params, so it
			// keeps the https registration and the proxy setting.
			m_httpclient = new DefaultHttpClient(httpClientConnectionManager, params);			 
		}
		else
		{			
			m_httpclient = new DefaultHttpClient();
						
			// The default client is kept only so its scheme registry and params can be handed to
			// the pooled client built below.
			ClientConnectionManager httpClientConnectionManager = m_httpclient.getConnectionManager();
			HttpParams httpParams = m_httpclient.getParams();
			
			// Use proxy server
			if (m_nProxyPort > 0)
				httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(m_strProxyServer, m_nProxyPort));			
			
			// Pooled connection manager on the same scheme registry
		    m_httpclient = new DefaultHttpClient(new PoolingClientConnectionManager(httpClientConnectionManager.getSchemeRegistry()), httpParams);	
		}
	}
	
	public String getAppKey()
	{
		return this.m_AppKey;
	}
	
	public String getAppPrvKey()
	{
		return this.m_AppPrvKey;
	}

	/**
	 * Adds default ddx_timestamp, ddx_signature_method, ddx_version and ddx_nonce entries when
	 * they are missing. It writes them into the caller's map, so the query string built afterwards
	 * includes them. Keys are sorted by natural String order, and each key is joined to its raw
	 * value with no separators. The private key and then methodPath are appended, and the whole
	 * string is MD5-hashed over UTF-8 bytes. For example, {a=1} plus the defaults gives
	 * "a1ddx_nonce…ddx_version1.0" + key + path.
	 */
	public String generateSignatureDDX(Map<String, String> params, String methodPath, String appPrvKey)
	{
		String str="";
		if (params.containsKey("ddx_timestamp") == false)
			params.put("ddx_timestamp", RxTimeTools.getISO8601DateTime());

		if (params.containsKey("ddx_signature_method") == false)
			params.put("ddx_signature_method", "MD5");

		if (params.containsKey("ddx_version") == false)
			params.put("ddx_version", "1.0");

		if (params.containsKey("ddx_nonce") == false)
			params.put("ddx_nonce", getNonce());

		// Sorting makes the signed string independent of the map's iteration order. Uppercase
		// letters sort before lowercase ones.
		List<String> keys=new ArrayList<String>(params.keySet());
		Collections.sort(keys);

		for (String key : keys)
		{
			String value = params.get(key);
			str = str + key + value;
		}

		// Only the method name is covered as the path, not servicePath. Values are hashed
		// unescaped, while the URL carries ':' as %3A.
		String unSignSt1 = str + appPrvKey + methodPath;
		String signaturestr ="";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			byte[] buffer = unSignSt1.getBytes(Charset.forName("UTF8"));

			md5.update(buffer);
			byte[] digest = md5.digest();		
			// A 16-byte MD5 digest becomes 32 hex characters. If MD5 is unavailable, the catch
			// leaves the signature as the empty string.
			signaturestr = new String(byteToHex(digest));
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return signaturestr;

	}
		
    /**
     * Shuts down the client's connection manager. openConnection has to run again before this
     * instance can send more requests; executeGetFile calls this itself when a download is
     * cancelled.
     */
    public void closeConnection()
	{
		m_httpclient.getConnectionManager().shutdown();
	}
	   
    /**
     * Uploads sFilePath as a multipart POST to the signed URL and writes whatever body comes back
     * to strInvoiceFilePath. The status line is returned as the server sent it unless the body is
     * empty, missing or fails to copy.
     */
    public HttpResponse executePostFile(String servicePath, Map<String, String> requestParams,  
    		String apiMethodName, String sFilePath, String httpTransferAgent, 
    		String strInvoiceFilePath) 
    {
		HttpContext localContext = new BasicHttpContext();
		
		
		String strSignature_DDX = generateSignatureDDX(requestParams, apiMethodName, getAppPrvKey());
		
		// Each key contributes "key=value&" in sorted order. Only keys containing "ddx_time" have
		// ':' escaped, so "a:b" becomes "a%3Ab"; other values go in as they are.
		String strQueryParameters = "";
		List<String> keys=new ArrayList<String>(requestParams.keySet());
		Collections.sort(keys);

		for (String key : keys)
		{
			String value = requestParams.get(key);
			if (key.contains("ddx_time")) {
				value = value.replace(":", "%3A");
			}     	     
			strQueryParameters += (key + "=" + value + "&");
		}		
		
		String strURL = m_serviceSite + servicePath + apiMethodName + "?" + strQueryParameters;
		strURL = strURL + "ddx_signature=" + strSignature_DDX;
		
		HttpPost httppost = new HttpPost(strURL);
        
        // Contents of the text parameters
        StringBody descBody = null;
        try {
            descBody = new StringBody("description", "text/plain", Charset.forName("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // Add a text parameter to the entity
        MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();

        // The multipart carries three parts: text "description", text "name" under the file's own
        // name, and the file content under "file".
        reqEntity.addPart("description test: added as a StringBody", descBody);
        
    	File file = new File(sFilePath);
    	 
        StringBody nameBody = null;
        try {
        	nameBody = new StringBody("name", "text/plain", Charset.forName("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
                
        reqEntity.addPart(file.getName(), nameBody);
        
        // Add a file parameter to the entity
        reqEntity.addPart("file", new FileBody(file));
        
        // The mode is set after the parts are added; the builder applies it when build() is
        // called.
        reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        httppost.setEntity(reqEntity.build());
                
        httppost.addHeader("User-Agent", "DDX");   
                
        HttpResponse response = null;
		try {
		    // Any exception, including I/O errors, yields a synthetic 503 response with no entity
		    // instead of propagating.
		    response = m_httpclient.execute(httppost, localContext);
		}
		catch (Exception e)
		{
			System.out.println("Response failed. Is 'DDX server'on and running? Are proxy settings correct? ");
			e.printStackTrace(System.out);
			response = new  BasicHttpResponse( httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to DDX failed" );
			return response;
		}
		
		// The body is saved whatever the status code, so an error page from the server also lands
		// in strInvoiceFilePath.
		HttpEntity responseEntity = response.getEntity();
        
		String sFileName = strInvoiceFilePath;
        if ( responseEntity != null ) {
        	
        	InputStream fis  = null;
        	FileOutputStream fos  = null;
        	int totalBytes = 0;
        	File dest = new File(sFileName);
        	  	
        	long contentLength;
        	try {
        		fis = responseEntity.getContent();
        		contentLength = responseEntity.getContentLength();
        		
        		byte[] buffer = new byte[2048];
        		
        		
        		// The destination is opened before reading begins, so an empty body still leaves
        		// an empty file on disk.
        		fos = new FileOutputStream(dest);
        		 
    	        int bufferLength = 0;
    	        int totalStep = 0;
                //read bytes from content io stream
    	        while( (bufferLength = fis.read(buffer)) != -1) {
    	        	totalBytes += bufferLength;
    	        	totalStep++;
    	        	
                    
                    //write to file output streams
                    fos.write(buffer, 0, bufferLength);
                }
    	        
    	        fos.flush();
    	        fos.close();
    	        fis.close();
    	        
    	        // A zero-length body changes the real response's status to 204 while keeping its
    	        // headers.
    	        if (totalBytes == 0)
    	        	response.setStatusCode(HttpStatus.SC_NO_CONTENT);
        	} catch (Exception e1) {
        		System.out.println("File or InputStream or FileOutputStream error");
				try {
					
        			if (fos != null )
        				fos.close();
    			
        			if (fis  != null )
        				fis.close();
        		}
        		catch (Exception e )
        		{
        			e.printStackTrace(System.out);
        		}
				response = new  BasicHttpResponse( httppost.getProtocolVersion(), DDXDentalTools.E_HTTPCLIENT_STREAM, "File or InputStream or FileOutputStream error" );
        		return response; 
        	}
        	
    	}
    	else {
    		
    		// A response with no entity is reported as 204.
    		response.setStatusCode(HttpStatus.SC_NO_CONTENT);
    	}
        

		return response; 	   
    }
    
    /**
     * Same signing, URL and multipart layout as executePostFile. Here the entity is wrapped so
     * that upload progress goes to listener, which must not be null because progress is reported
     * without a check. The listener can also stop the upload. A failed copy of the reply sets 419
     * on the server's response instead of building a new one.
     */
    public HttpResponse executePostFileExt(String servicePath, Map<String, String> requestParams,  
    		String apiMethodName, String sFilePath, String httpTransferAgent, 
    		String strInvoiceFilePath, final ICloudProgressCounter listener) 
    {
		HttpContext localContext = new BasicHttpContext();
		
		
		String strSignature_DDX = generateSignatureDDX(requestParams, apiMethodName, getAppPrvKey());
		
		String strQueryParameters = "";
		List<String> keys=new ArrayList<String>(requestParams.keySet());
		Collections.sort(keys);

		for (String key : keys)
		{
			String value = requestParams.get(key);
			if (key.contains("ddx_time")) {
				value = value.replace(":", "%3A");
			}     	     
			strQueryParameters += (key + "=" + value + "&");
		}		
		
		String strURL = m_serviceSite + servicePath + apiMethodName + "?" + strQueryParameters;
		strURL = strURL + "ddx_signature=" + strSignature_DDX;
		
		HttpPost httppost = new HttpPost(strURL);
        
        File file = new File(sFilePath);
        
        // Contents of the text parameters
        StringBody descBody = null;
        try {
            descBody = new StringBody("description", "text/plain", Charset.forName("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        

        // Add a text parameter to the entity
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.addPart("description test: added as a StringBody", descBody);
        
        
        StringBody nameBody = null;
        try {
            nameBody = new StringBody("name", "text/plain", Charset.forName("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
                
        entityBuilder.addPart(file.getName(), nameBody);
        
        // Add a file parameter to the entity
        entityBuilder.addPart("file", new FileBody(file));
        // The built entity is captured by ProgressiveEntity, which delegates to it; only the bytes
        // written through writeTo are observed.
        final HttpEntity yourEntity = entityBuilder.build();
         
        // Delegating entity that reports upload progress to the listener
        class ProgressiveEntity implements HttpEntity { 
        	final ICloudProgressCounter finalListener = listener;
        	/**
        	 * Captured once when the entity is created, and used as the denominator of every
        	 * percentage.
        	 */
        	final long totalSize = yourEntity.getContentLength();
        	
        	@Override
            public void consumeContent() throws IOException {
                yourEntity.consumeContent();                
            }
            @Override
            public InputStream getContent() throws IOException, IllegalStateException {
                return yourEntity.getContent();
            }
            @Override
            public Header getContentEncoding() {                
                return yourEntity.getContentEncoding();
            }
            @Override
            public long getContentLength() {
                return yourEntity.getContentLength();
            }
            @Override
            public Header getContentType() {
                return yourEntity.getContentType();
            }
            @Override
            public boolean isChunked() {              
                return yourEntity.isChunked();
            }
            @Override
            public boolean isRepeatable() {
                return yourEntity.isRepeatable();
            }
            @Override
            public boolean isStreaming() {                
                return yourEntity.isStreaming();
            }
	
            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                
            		// Forwards each write unchanged to the wrapped stream. Without these
            		// overrides, FilterOutputStream would split array writes into one write(int)
            		// call per byte.
            		class ProxyOutputStream extends FilterOutputStream {
	
	            		    public ProxyOutputStream(OutputStream proxy) {
	            		        super(proxy);
	            		    }
	            		    public void write(int idx) throws IOException 
	            		    {
	            		        
	            		        out.write(idx);
	            		    }
	            		    public void write(byte[] bts) throws IOException {
	            		        
	            		        out.write(bts);
	            		    }
	            		    public void write(byte[] bts, int st, int end) throws IOException {
	            		        
	            		        out.write(bts, st, end);
	            		    }
	            		    public void flush() throws IOException 
	            		    {
	            		        
	            		        out.flush();
	            		    }
	            		    public void close() throws IOException 
	            		    { 
	            		        out.close();
	            		    }
	            		} 
            		
            		 // Counts only writes made through the three-argument write. The listener is
            		 // notified only when the integer percentage changes. For example, with
            		 // totalSize 8000, a first 2048-byte write gives 25.6, which is reported as
            		 // 25; a later write that still rounds to 25 is not reported.
            		 class ProgressiveOutputStream extends ProxyOutputStream                {
            			 
							public ProgressiveOutputStream(OutputStream proxy) 
                         {
                             super(proxy);
                         }
                         @Override
                         public void write(byte[] buffer, int offset, int length) throws IOException 
                         {
                        	 // The count is updated before forwarding, so the reported percentage
                        	 // includes the chunk being sent.
                        	 totalSent += length;
                        	 super.write(buffer, offset, length);
                             
                        	 float percent;
                          	 int sentPercent;
	                   		 percent = ((float)totalSent/(float)totalSize)*100;                   		 
	                   		 sentPercent = (int)percent;
	                   		 if (sentPercent != sentPercentPrev) {
	                   			 finalListener.transferred(sentPercent);
	                   			 sentPercentPrev = sentPercent;	
	                   			 // The cancel request is checked only when a new percentage is
	                   			 // reported. Closing the underlying stream makes the rest of the
	                   			 // entity write fail, which reaches the IOException handler after
	                   			 // execute.
	                   			 if (finalListener.hasCancelRequest())
	                   				 close();
	                   		 }                          	
                         }
                         long totalSent;
                         /**
                          * Starting at 0 means a 0% value is never sent to the listener.
                          */
                         long sentPercentPrev = 0;
                         
                     }
            		 
            		yourEntity.writeTo(new ProgressiveOutputStream(outstream));                
            }            
         };
        ProgressiveEntity myEntity = new ProgressiveEntity();
        
        httppost.setEntity(myEntity);
        
        httppost.addHeader("User-Agent", "DDX");   
                
        HttpResponse response = null;
		try {
		    response = m_httpclient.execute(httppost, localContext);
		}
		catch (ClientProtocolException   e)
		{
			System.out.println("ExceptionResponse failed. Is 'DDX server'on and running? Are proxy settings correct? ");
			
			response = new  BasicHttpResponse( httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to DDX failed" );
			return response;
		} 
		catch (IOException  e)
		{
			// Failures during sending, including the stream closed by a cancel request, return 503
			// with a message that mentions a possible cancel.
			response = new  BasicHttpResponse( httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "connection closed. Cancel request? Is 'DDX server'on and running? Are proxy settings correct? " );
			return response;
		}
		
		
		HttpEntity responseEntity = response.getEntity();
        
		String sFileName = strInvoiceFilePath;
        if ( responseEntity != null ) {
        	
        	InputStream fis  = null;
        	FileOutputStream fos  = null;
        	int totalBytes = 0;
        	File dest = new File(sFileName);
        	 
        	long contentLength;
        	try {
        		fis = responseEntity.getContent();
        		contentLength = responseEntity.getContentLength();
        		
        		
        		byte[] buffer = new byte[2048];
        		
        		
        		fos = new FileOutputStream(dest);
        		 
    	        int bufferLength = 0;
    	        int totalStep = 0;
                //read bytes from content io stream
    	        while( (bufferLength = fis.read(buffer)) != -1) {
    	        	totalBytes += bufferLength;
    	        	totalStep++;
                    
                    //write to file output streams
                    fos.write(buffer, 0, bufferLength);
                }
    	        
    	        fos.flush();
    	        fos.close();
    	        fis.close();
    	        
    	        if (totalBytes == 0)
    	        	response.setStatusCode(HttpStatus.SC_NO_CONTENT);
    	            

        	} catch (Exception e1) {
        		System.out.println("File or InputStream or FileOutputStream error");
				e1.printStackTrace(System.out);
				try {
					
        			if (fos != null )
        				fos.close();
    			
        			if (fis  != null )
        				fis.close();
        		}
        		catch (Exception e )
        		{
        			e.printStackTrace(System.out);
        		}
        		
        		// Unlike the other methods, a copy failure sets 419 on the server's response,
        		// which keeps its original headers.
        		response.setStatusCode(419);
        		return response; 
        	}
        	
    	}
    	else {
    		
    		response.setStatusCode(HttpStatus.SC_NO_CONTENT);
    	}
        

		return response; 
	   
    }
    
 
    
    /**
     * GETs the signed URL and saves a 200 body to sFilePath, reporting download progress when
     * listener is not null. Any non-200 status is returned unchanged. A cancel request stops the
     * copy, shuts down the client and reports 206.
     */
    public HttpResponse executeGetFile(String servicePath, Map<String, String> requestParams,  
    		String apiMethodName, String sFilePath, final ICloudProgressCounter listener) 
    {
		HttpContext localContext = new BasicHttpContext();
		
		String strSignature_DDX = generateSignatureDDX(requestParams, apiMethodName, getAppPrvKey());
		
		String strQueryParameters = "";
		List<String> keys=new ArrayList<String>(requestParams.keySet());
		Collections.sort(keys);

		for (String key : keys)
		{
			String value = requestParams.get(key);
			if (key.contains("ddx_time")) {
				value = value.replace(":", "%3A");
			}     	     
			strQueryParameters += (key + "=" + value + "&");
		}		
		
		String strURL = m_serviceSite + servicePath + apiMethodName + "?" + strQueryParameters;
		strURL = strURL + "ddx_signature=" + strSignature_DDX;
		
		HttpGet httpget = new HttpGet(strURL);		    
	    {    	
	        Header[] ha = httpget.getAllHeaders();
	        HttpResponse response = null;
	        for (Header header : ha) {
	        	System.out.println(header.getName() + "  " + header.getValue());
	        } 
	        httpget.addHeader("user_agent", "DDX");    
	        try {
			    response = m_httpclient.execute(httpget, localContext);
			}
			catch (Exception e)
			{
				System.out.println("Response failed. Is 'DDX server'on and running? Are proxy settings correct? ");
				e.printStackTrace(System.out);
				response = new  BasicHttpResponse( httpget.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to DDX failed" );
				return response;
			}

	        int iResponseStatus =  response.getStatusLine().getStatusCode();

	        AuthState auth = null;
	        int status = E_HTTPCLIENT_OK;
	        
	        
	        // Non-200 replies return immediately without reading the body; setting the status
	        // again leaves it as it was.
	        if (iResponseStatus != HttpStatus.SC_OK)
	        {
	        	response.setStatusCode(iResponseStatus);
	        	return response;
	        }
	        else   
	    	{
	    		iResponseStatus = HttpStatus.SC_OK;
	    		
	    		
	    		
		    	if (auth != null) 
		    	{		    			
		    		try
		    		{
		    			HttpEntity resp = response.getEntity();
		    			EntityUtils.consume(resp);
		    		} catch (IOException ioe) {	}
		    		
		    		return new  BasicHttpResponse( httpget.getProtocolVersion(), iResponseStatus, "Response entity was not available due to authentication state problem." );
		    	}
	    	}
	        
	        HttpEntity responseEntity = response.getEntity();
	        
			String sFileName = sFilePath;
	        if ( responseEntity != null ) {
	        	
	        	InputStream fis  = null;
	        	FileOutputStream fos  = null;
	        	int totalBytes = 0;
	        	File dest = new File(sFileName);
	        	 
	        	long contentLength;
	        	try {
	        		fis = responseEntity.getContent();
	        		contentLength = responseEntity.getContentLength();
	        		
	        		
	        		byte[] buffer = new byte[2048];
	        		
	        		
	        		fos = new FileOutputStream(dest);
	        		 
	    	        int bufferLength = 0;
	    	        int totalStep = 0;
	    	        int sentPercentPrev = 0;
	                //read bytes from content io stream
	    	        int iBreak = 0;
	    	        // The read happens before iBreak is tested, so after a cancel one more chunk
	    	        // is read and then dropped. The chunk during which the cancel was seen is
	    	        // still written.
	    	        while(((bufferLength = fis.read(buffer)) != -1) && (iBreak == 0)) {
	    	        	totalBytes += bufferLength;
	    	        	totalStep++;
	    	        			                    
	                    // Uses the Content-Length header. For example, 2048 of 10000 bytes gives
	                    // 20.48, which is reported as 20, and the listener is told only when that
	                    // integer changes.
	                    double fPercent =  (float)totalBytes / contentLength * 100.0;  
	                    		
	                    if ((listener != null ) && ((int)fPercent != sentPercentPrev))
	              			 {
	          					listener.downloaded((int)fPercent);
	          					sentPercentPrev = (int)fPercent;
	          					if (listener.hasCancelRequest())
	          						iBreak = 1;
	              			 }
	    	        	
	                    //write to file output streams
	                    fos.write(buffer, 0, bufferLength);
	                    
	                }
	    	        
	    	        // A completed copy reports 204 for zero bytes and sets 200 explicitly
	    	        // otherwise.
	    	        if (iBreak == 0)
	    	        {
		    	        fos.flush();
		    	        fos.close();
		    	        fis.close();
		    	        
		    	        if (totalBytes == 0)
		    	        {
		    	        	response.setStatusCode(HttpStatus.SC_NO_CONTENT);
		    	        	return response;
		    	        }
		    	        else
		    	        {
			    	        System.out.println("Total bytes read: " + totalBytes);    	        
			    	        response.setStatusCode(HttpStatus.SC_OK);
			    	        return response;
		    	        }
	    	        }
	    	        else   //download interrupted
	    	        {
	    	        	// Only the file is closed here. closeConnection then shuts down the whole
	    	        	// connection manager, so openConnection has to run again before this
	    	        	// instance makes another request. The 206 status marks the file on disk as
	    	        	// truncated.
	    	        	fos.close();
	    	        	
	    	        	closeConnection();
	    	        	response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
	    	        	return response;
	    	        }
	    	            
	        	} catch (Exception e1) {
	        		System.out.println("File or InputStream or FileOutputStream error");
					try {
						
	        			if (fos != null )
	        				fos.close();
	    			
	        			if (fis  != null )
	        				fis.close();
	        		}
	        		catch (Exception e )
	        		{
	        			e.printStackTrace(System.out);
	        		}
					// A copy failure returns a new response with status -99 and leaves any partial
					// file behind.
					response = new  BasicHttpResponse( httpget.getProtocolVersion(), DDXDentalTools.E_HTTPCLIENT_STREAM, "File or InputStream or FileOutputStream error" );
	        		return response; 
	        	}
	        	
	    	}
	    	else {
	    		
	    		response.setStatusCode(HttpStatus.SC_NO_CONTENT);
	    		return response; 
	    	}
	        
	    }    
        
    }
   
    
    /**
     * Same flow as executeGetFile without progress or cancel handling: a 200 body is copied to
     * sFilePath, and any other status is returned without reading the body.
     */
    public HttpResponse executeGetXMLFile(String servicePath, Map<String, String> requestParams,  
    		String apiMethodName, String sFilePath) 
    {
		HttpContext localContext = new BasicHttpContext();
		
		
		String strSignature_DDX = generateSignatureDDX(requestParams, apiMethodName, getAppPrvKey());
		
		String strQueryParameters = "";
		List<String> keys=new ArrayList<String>(requestParams.keySet());
		Collections.sort(keys);

		for (String key : keys)
		{
			String value = requestParams.get(key);
			if (key.contains("ddx_time")) {
				value = value.replace(":", "%3A");
			}     	     
			strQueryParameters += (key + "=" + value + "&");
		}		
		
		String strURL = m_serviceSite + servicePath + apiMethodName + "?" + strQueryParameters;
		strURL = strURL + "ddx_signature=" + strSignature_DDX;
		
		HttpGet httpget = new HttpGet(strURL);
				 					
	    {    	
	        Header[] ha = httpget.getAllHeaders();
	        HttpResponse response = null;
	        for (Header header : ha) {
	        	System.out.println(header.getName() + "  " + header.getValue());
	        } 
	        httpget.addHeader("user_agent", "DDX");    
	        try {
			    response = m_httpclient.execute(httpget, localContext);
			}
			catch (Exception e)
			{
				System.out.println("Response failed. Is 'DDX server'on and running? Are proxy settings correct? ");
				e.printStackTrace(System.out);
				response = new  BasicHttpResponse( httpget.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to DDX failed" );
				return response;
			}

	        int iResponseStatus =  response.getStatusLine().getStatusCode();

	        AuthState auth = null;
	        int status = E_HTTPCLIENT_OK;
	        
	        
	        if (iResponseStatus != HttpStatus.SC_OK)
	        {
	        	response.setStatusCode(iResponseStatus);
	        	return response;
	        }
	        else   
	    	{
	    		iResponseStatus = HttpStatus.SC_OK;
	    		
	    		
	    		
		    	if (auth != null) 
		    	{		    			
		    		try
		    		{
		    			HttpEntity resp = response.getEntity();
		    			EntityUtils.consume(resp);
		    		} catch (IOException ioe) {	}
		    		
		    		return new  BasicHttpResponse( httpget.getProtocolVersion(), iResponseStatus, "Response entity was not available due to authentication state problem." );
		    	}
	    	}
	        
	        HttpEntity responseEntity = response.getEntity();
	        
			String sFileName = sFilePath;
	        if ( responseEntity != null ) {
	        	
	        	InputStream fis  = null;
	        	FileOutputStream fos  = null;
	        	int totalBytes = 0;
	        	File dest = new File(sFileName);
	        	 
	        	long contentLength;
	        	try {
	        		fis = responseEntity.getContent();
	        		contentLength = responseEntity.getContentLength();
	        		
	        		
	        		byte[] buffer = new byte[2048];
	        		
	        		
	        		fos = new FileOutputStream(dest);
	        		 
    	        int bufferLength = 0;
    	        int totalStep = 0;
                //read bytes from content io stream
    	        while( (bufferLength = fis.read(buffer)) != -1) {
    	        	totalBytes += bufferLength;
    	        	totalStep++;
                    
                    //write to file output streams
                    fos.write(buffer, 0, bufferLength);
                }
    	        
    	        fos.flush();
    	        fos.close();
    	        fis.close();
    	        
    	        // Zero bytes copied turns the 200 into 204; otherwise the server's 200 is returned
    	        // as it is.
    	        if (totalBytes == 0)
    	        	response.setStatusCode(HttpStatus.SC_NO_CONTENT);
	        	} catch (Exception e1) {
	        		System.out.println("File or InputStream or FileOutputStream error");
					try {
						
	        			if (fos != null )
	        				fos.close();
	    			
	        			if (fis  != null )
	        				fis.close();
	        		}
	        		catch (Exception e )
	        		{
	        			e.printStackTrace(System.out);
	        		}
					response = new  BasicHttpResponse( httpget.getProtocolVersion(), DDXDentalTools.E_HTTPCLIENT_STREAM, "File or InputStream or FileOutputStream error" );
	        		return response; 
	        	}
	        	
	    	}
	    	else {
	    		
	    		response.setStatusCode(HttpStatus.SC_NO_CONTENT);
	    	}
	        
			return response;    
	    }    
        
    }
    

    /**
     * Unlike the other execute methods, this one neither signs the request nor sorts or escapes
     * the parameters. The query follows the map's iteration order and ends with '&'; an empty map
     * leaves the URL ending in '?'.
     */
    public HttpResponse executePostCall(String servicePath, Map<String, String> requestParams, String apiMethodName)
	{
    	String sReturn = "";
    	String query="";

    	List<String> keys=new ArrayList<String>(requestParams.keySet());
		for (String key : keys)
		{
			String value = requestParams.get(key);
			query += (key + "=" + value + "&");
		}
		
		String url = m_serviceSite + servicePath + apiMethodName + "?" + query;
		
		// Sends a POST with no entity; all data travels in the URL.
		HttpPost httpget = new HttpPost(url);
		
		HttpResponse response = null;
	    HttpEntity entity = null;		
		
		HttpContext localContext = new BasicHttpContext();
		
		try 
		{
		    response = m_httpclient.execute(httpget, localContext);
		}
		catch (Exception e)
		{
			System.out.println("Response failed. Is the 'DDX server'on and running?");
			e.printStackTrace(System.out);
			// A failed execute leaves response null, so the synthetic 503 is always built here and
			// returned after the finally block runs.
			if (response == null) {
				response = new  BasicHttpResponse( httpget.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to DDX server failed." );
			}
			return response;
		}
		
		finally {
	         // The finally block consumes the body before returning, so callers get the status and
	         // headers but no readable content. The connection goes back to the manager.
	         if (response != null) {

	            // consume any remaining response content
	            entity = response.getEntity();
	            try {
	                if (entity != null)
	                    EntityUtils.consume(entity);
	            } catch (IOException e) {
	    			e.printStackTrace(System.out);
	            }
    		}			      
		}

		
		
		return response;
	
	}
    

    /*
     * nonce is the MD5 hash of the current timestamp, or the timestamp itself if MD5 is unavailable
     */
    public String getNonce()
    {
    	// MD5 of the timestamp string in the platform default charset, rendered by BigInteger in
    	// base 16. Leading zero digits are dropped, so a digest starting 0x0f gives a nonce
    	// beginning "f" and only 31 characters long. Two calls that get the same timestamp string
    	// return the same nonce.
    	String nonce = RxTimeTools.getDateTimeString();
        String sTimestamp = RxTimeTools.getDateTimeString();
        MessageDigest digest = null;
		
			BigInteger hashint;
			try {
				digest = MessageDigest.getInstance("MD5");
				digest.update(sTimestamp.getBytes(), 0, sTimestamp.length());
				hashint = new BigInteger(1, digest.digest());
		        nonce = hashint.toString(16);
			} catch (NoSuchAlgorithmException e) 
			{
				
			}
			
			
			
			return nonce;
    }

    /**
     * Sample run: the host contains "staging", so openConnection takes its first branch, and port
     * 8080 turns the proxy on. All default ddx_ fields are set beforehand, so generateSignatureDDX
     * adds nothing. The call downloads the XML reply to Test.xml.
     */
    public static void main(String[] args) {
    	
    	String  m_HttpProtoCol = "https://";

    	DDXDentalTools dm = new DDXDentalTools("www.ddxstaging.com","YOUR_APP_KEY",
    			"YOUR_APP_PRIVATE_KEY", "192.168.0.44", 8080);

	    String servicePath = "/service/default/";
	    String apiMethodName = "application_get_info";
	    Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("ddx_app_key", dm.getAppKey());
		requestParams.put("ddx_signature_method", "MD5");
		requestParams.put("ddx_timestamp", RxTimeTools.getISO8601DateTime());
		requestParams.put("ddx_nonce", dm.getNonce());
		requestParams.put("ddx_version", "1.0");
		requestParams.put("format", "XML");
		
	    // The request map passed here is sorted and signed together with the method name
	    // "application_get_info".
	    HttpResponse response = dm.executeGetXMLFile(servicePath, requestParams, apiMethodName, "Test.xml");
    
    

        // The client is shut down only after executeGetXMLFile has copied the whole body to
        // Test.xml.
        dm.closeConnection();
    
    	// Error reporting
    	int iResponseStatus = response.getStatusLine().getStatusCode();
    	// Any status other than 200 is printed, including local codes such as 204 for an empty
    	// reply or -99 for a file error.
    	if (iResponseStatus != 200)
    	{
    		System.out.println("Error code: " + iResponseStatus);
    	}
	}
}
