package ralradex.types;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The user manual of one language as configured on the server: the document file and where it
 * lies, the reader application that opens it, and the document id that each help code of the
 * client opens at.
 */
public class Manual implements Serializable
{
	private String m_AppPath;
	private String m_AppArgs;
	private String m_ServerBasePath;
	private String m_DocFilename;
	private HashMap<Integer, String> m_DocIds;

	/**
	 * @param appPath path of the reader application
	 * @param appArgs arguments of the reader application
	 * @param serverBasePath folder of the document on the server
	 * @param docFilename file name of the document
	 * @param docIds document id by help code; null means none
	 */
	public Manual(String appPath, String appArgs, String serverBasePath, String docFilename,
			HashMap<Integer, String> docIds)
	{
		m_AppPath = appPath;
		m_AppArgs = appArgs;
		m_ServerBasePath = serverBasePath;
		m_DocFilename = docFilename;
		// A null map becomes an empty one, so getDocId never has to check for null. A map that is
		// given is kept as it is, so later changes by the caller show here.
		m_DocIds = (docIds != null) ? docIds : new HashMap<Integer, String>();
	}

	public String getAppPath()
	{
		return m_AppPath;
	}

	public String getAppArgs()
	{
		return m_AppArgs;
	}

	public String getServerBasePath()
	{
		return m_ServerBasePath;
	}

	public String getDocFilename()
	{
		return m_DocFilename;
	}

	/**
	 * @param helpCode help code of the client
	 * @return the document id the code opens at, or null when the code is not configured
	 */
	public String getDocId(int helpCode)
	{
		// The code is boxed to match the Integer keys. An unknown code gives null, the same as a
		// code mapped to null.
		return m_DocIds.get(Integer.valueOf(helpCode));
	}
}
