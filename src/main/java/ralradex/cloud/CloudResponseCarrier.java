package ralradex.cloud;

import java.io.Serializable;

import org.apache.http.Header;

/**
 * What a cloud service call returned: the HTTP status code and message, the response headers
 * and the response body.
 */
public class CloudResponseCarrier implements Serializable
{
	private int m_HttpStatusCode;
	private String m_HttpStatusMessage;
	private Header[] m_HttpHeaders;
	private String m_Content;

	/**
	 * @param statusCode HTTP status code, e.g. 200
	 * @param statusMessage HTTP reason phrase
	 * @param headers response headers; null means none
	 * @param content response body as text; may be null
	 */
	public CloudResponseCarrier(int statusCode, String statusMessage, Header[] headers, String content)
	{
		m_HttpStatusCode = statusCode;
		m_HttpStatusMessage = statusMessage;
		// Null headers become an empty array here, so getHttpHeaders never returns null and
		// callers can loop over it without a check.
		m_HttpHeaders = (headers != null) ? headers : new Header[0];
		m_Content = content;
	}

	public int getHttpStatusCode()
	{
		return m_HttpStatusCode;
	}

	public String getHttpStatusMessage()
	{
		return m_HttpStatusMessage;
	}

	/**
	 * @return the response headers; never null
	 */
	public Header[] getHttpHeaders()
	{
		return m_HttpHeaders;
	}

	public String getContent()
	{
		return m_Content;
	}
}
