package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches the certificate chain of an SSL server (e.g. a directory server on its LDAPS port) and
 * keeps it in a trust store file "jssecacerts_" + host in the working folder, together with the
 * JRE's own trusted certificates, so that the file can be used as javax.net.ssl.trustStore.
 */
public final class ServerCertificateTools
{
	/** Password of the trust store files, the JRE's default one. */
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private ServerCertificateTools()
	{
	}

	/**
	 * Connects to the server, reads its certificate chain and writes the trust store file.
	 *
	 * @param host server name or address
	 * @param port SSL port, e.g. 636
	 * @param acceptAll true to store the chain even when the JRE does not trust it; false to
	 *        store it only when it passes the JRE's trust check
	 * @throws Exception when the server cannot be reached, sends no certificate, or is not trusted
	 *         although acceptAll is false
	 */
	public static void AddServerCertificate(String host, int port, boolean acceptAll) throws Exception
	{
		// The store starts from the JRE's cacerts, so the written file still holds the JRE's
		// certificates as well as the server chain.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		File cacerts = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator
				+ "security" + File.separator + "cacerts");
		if (cacerts.isFile())
		{
			try (InputStream in = new FileInputStream(cacerts))
			{
				ks.load(in, STORE_PASSWORD);
			}
		}
		else
		{
			// Without a cacerts file the store starts empty, and the written file holds only the
			// server chain.
			ks.load(null, STORE_PASSWORD);
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		X509TrustManager defaultTm = null;
		// The last X509TrustManager in the list is used. When there is none, defaultTm stays null
		// and the chain is never marked as trusted.
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
				defaultTm = (X509TrustManager) tm;
		}
		ChainCatcher catcher = new ChainCatcher(defaultTm);

		SSLContext context = SSLContext.getInstance("TLS");
		// The catcher replaces the default trust managers. Its checkServerTrusted records the
		// chain during the handshake.
		context.init(null, new TrustManager[] { catcher }, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port))
		{
			// A 10-second read timeout keeps an unanswering server from blocking the handshake
			// indefinitely.
			socket.setSoTimeout(10000);
			socket.startHandshake();
		}
		catch (SSLException ex)
		{
			// an untrusted chain ends the handshake; the chain has been caught by then
			if (catcher.m_Chain == null)
				throw ex;
		}

		if (catcher.m_Chain == null || catcher.m_Chain.length == 0)
			throw new CertificateException("No certificate received from " + host + ":" + port);
		if (!catcher.m_Trusted && !acceptAll)
			throw new CertificateException("Certificate of " + host + " is not trusted");

		// The entries are named host-1, host-2 and so on, in the order the server sent them. A
		// later run for the same host overwrites them.
		for (int i = 0; i < catcher.m_Chain.length; i++)
			ks.setCertificateEntry(host + "-" + (i + 1), catcher.m_Chain[i]);

		// The path is relative, so the file is written to the working directory of the process.
		try (OutputStream out = new FileOutputStream("jssecacerts_" + host))
		{
			ks.store(out, STORE_PASSWORD);
		}
	}

	/**
	 * Keeps the chain the server sends and whether the JRE's trust manager accepts it; the
	 * handshake itself is let through so that the chain can be read.
	 */
	private static class ChainCatcher implements X509TrustManager
	{
		private final X509TrustManager m_Default;
		X509Certificate[] m_Chain;
		boolean m_Trusted;

		ChainCatcher(X509TrustManager defaultTm)
		{
			m_Default = defaultTm;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			throw new CertificateException("Client certificates are not checked here");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// The chain is recorded before the check, so it is kept even when the check fails.
			m_Chain = chain;
			try
			{
				if (m_Default != null)
				{
					m_Default.checkServerTrusted(chain, authType);
					m_Trusted = true;
				}
			}
			catch (CertificateException ex)
			{
				m_Trusted = false;
			}
		}
	}
}
