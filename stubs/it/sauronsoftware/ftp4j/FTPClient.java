package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Stand-in for the FTP client of the library it.sauronsoftware.ftp4j (not served by any reachable
 * repository): the members torrotor.ui.GuideOrder calls, handed on to Apache Commons Net. As in
 * ftp4j, data connections are passive; files go in binary, and a refused command throws with the
 * server's reply.
 */
public class FTPClient
{
	private final org.apache.commons.net.ftp.FTPClient m_Client = new org.apache.commons.net.ftp.FTPClient();

	/**
	 * Connects to the FTP server at the given host and port.
	 */
	public void connect(String _host, int _port) throws IOException
	{
		// A refused reply throws IOException with the reply text, where ftp4j throws FTPException
		// carrying the code.
		m_Client.connect(_host, _port);
		if (!FTPReply.isPositiveCompletion(m_Client.getReplyCode()))
		{
			String reply = m_Client.getReplyString().trim();
			m_Client.disconnect();
			throw new IOException(reply);
		}
		m_Client.enterLocalPassiveMode();
	}

	/**
	 * Logs in with the given account.
	 */
	public void login(String _username, String _password) throws IOException
	{
		if (!m_Client.login(_username, _password))
			throw new IOException(m_Client.getReplyString().trim());
	}

	/**
	 * Uploads the file under its own name into the current folder of the server, telling the
	 * listener (may be null) how the transfer goes.
	 */
	public void upload(File _file, FTPDataTransferListener _listener) throws IOException
	{
		if (!m_Client.setFileType(FTP.BINARY_FILE_TYPE))
			throw new IOException(m_Client.getReplyString().trim());
		InputStream in = new FileInputStream(_file);
		try
		{
			OutputStream out = m_Client.storeFileStream(_file.getName());
			if (out == null)
				throw new IOException(m_Client.getReplyString().trim());
			if (_listener != null)
				_listener.started();
			try
			{
				byte[] buf = new byte[64 * 1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
					if (_listener != null)
						_listener.transferred(len);
				}
				out.close();
				if (!m_Client.completePendingCommand())
					throw new IOException(m_Client.getReplyString().trim());
			}
			catch (IOException e)
			{
				// aborted() is never called here; ftp4j calls it when a transfer is aborted.
				if (_listener != null)
					_listener.failed();
				throw e;
			}
			if (_listener != null)
				_listener.completed();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Closes the connection, saying QUIT first when _sendQuitCommand is set.
	 */
	public void disconnect(boolean _sendQuitCommand) throws IOException
	{
		try
		{
			if (_sendQuitCommand)
				m_Client.logout();
		}
		finally
		{
			m_Client.disconnect();
		}
	}
}
