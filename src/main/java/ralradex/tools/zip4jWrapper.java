package ralradex.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Writes and reads one zip file through zip4j. A writer is set up with the enable/set calls and
 * then given files and folders; the encryption method and key strength take zip4j's codes
 * (99 AES, 3 AES-256, -1 none).
 */
public class zip4jWrapper
{
	private ZipFile m_ZipFile;
	private ZipParameters m_Parameters;

	/**
	 * @param zipPath path of the zip file
	 * @param create true to write a new zip file (an existing file of that name is removed
	 *        first), false to read an existing one
	 */
	public zip4jWrapper(String zipPath, boolean create)
	{
		// The old file is removed so the new zip does not add to an existing archive of the same
		// name.
		if (create)
		{
			File file = new File(zipPath);
			if (file.exists())
				file.delete();
		}
		try
		{
			// When this fails, only the stack trace is printed and m_ZipFile stays null.
			m_ZipFile = new ZipFile(zipPath);
		}
		catch (ZipException ex)
		{
			ex.printStackTrace(System.out);
		}
		// All add calls share these parameters. The enable and set methods therefore affect only
		// files that are added after them.
		m_Parameters = new ZipParameters();
		m_Parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		m_Parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
	}

	/**
	 * @param encrypt true to encrypt the files added from now on
	 */
	public void enableEncryption(boolean encrypt)
	{
		m_Parameters.setEncryptFiles(encrypt);
	}

	/**
	 * @param method zip4j encryption code: 99 AES, 0 standard zip, -1 none
	 */
	public void setEncryptionMethod(int method)
	{
		m_Parameters.setEncryptionMethod(method);
	}

	/**
	 * @param strength zip4j AES key strength code: 1 128-bit, 2 192-bit, 3 256-bit
	 */
	public void setEncryptionAESKeyStregth(int strength)
	{
		m_Parameters.setAesKeyStrength(strength);
	}

	public void setEncryptionPassword(String password)
	{
		// The password is used only for adding files. Extracting takes its own password in
		// extractSingleFile.
		m_Parameters.setPassword(password);
	}

	/**
	 * Adds the folder with its content, under the folder's own name.
	 *
	 * @return true when the folder was added
	 */
	public boolean addFolder(String folderPath)
	{
		try
		{
			m_ZipFile.addFolder(folderPath, m_Parameters);
			return true;
		}
		catch (ZipException ex)
		{
			ex.printStackTrace(System.out);
			return false;
		}
	}

	/**
	 * Adds the file at the root of the zip.
	 *
	 * @return true when the file was added
	 */
	public boolean addFile(File file)
	{
		try
		{
			m_ZipFile.addFile(file, m_Parameters);
			return true;
		}
		catch (ZipException ex)
		{
			ex.printStackTrace(System.out);
			return false;
		}
	}

	/**
	 * @return true when the zip holds an encrypted entry; false also when it cannot be read
	 */
	public boolean isEncrypted()
	{
		try
		{
			return m_ZipFile.isEncrypted();
		}
		catch (ZipException ex)
		{
			ex.printStackTrace(System.out);
			return false;
		}
	}

	/**
	 * @return the names of the entries, as stored in the zip; empty when it cannot be read
	 */
	public ArrayList<String> getFileNamesInZIP()
	{
		ArrayList<String> names = new ArrayList<String>();
		try
		{
			List<?> headers = m_ZipFile.getFileHeaders();
			for (Object header : headers)
				names.add(((FileHeader) header).getFileName());
		}
		catch (ZipException ex)
		{
			ex.printStackTrace(System.out);
		}
		return names;
	}

	/**
	 * Extracts every entry of an unencrypted zip under the given folder.
	 *
	 * @return true when all were extracted
	 */
	public boolean extractAllFiles(String destPath)
	{
		try
		{
			m_ZipFile.extractAll(destPath);
			return true;
		}
		catch (ZipException ex)
		{
			ex.printStackTrace(System.out);
			return false;
		}
	}

	/**
	 * Extracts one entry under the given folder, decrypting it with the password.
	 *
	 * @param fileName entry name as returned by getFileNamesInZIP
	 * @return true when the entry was extracted; false e.g. for a wrong password
	 */
	public boolean extractSingleFile(String fileName, String destPath, String password)
	{
		try
		{
			// The password is set only for an encrypted zip. For an unencrypted zip, or a null
			// password, the entry is extracted without one.
			if (password != null && m_ZipFile.isEncrypted())
				m_ZipFile.setPassword(password);
			m_ZipFile.extractFile(fileName, destPath);
			return true;
		}
		catch (ZipException ex)
		{
			ex.printStackTrace(System.out);
			return false;
		}
	}
}
