package com.chilkatsoft;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Stand-in for the zip object of the native, commercial Chilkat library (com.chilkatsoft), which
 * no repository serves. The work is done with zip4j: a new zip collects the files appended to it
 * and writes them, deflated and (if an encryption and password are set) AES-encrypted in the
 * WinZip format, when it is written and closed; an opened zip is extracted with its password.
 * This stand-in has no licensed parts to unlock, so UnlockComponent only reports success.
 */
public class CkZip
{
	private String m_ZipPath;
	private final ArrayList<File> m_Files = new ArrayList<File>();
	private int m_Encryption = 0;
	private int m_EncryptKeyLength = 256;
	private String m_EncryptPassword;
	private String m_DecryptPassword;
	private String m_LastError = "";

	/**
	 * Reports success: there is nothing to unlock in this stand-in.
	 */
	public boolean UnlockComponent(String _code)
	{
		return true;
	}

	/**
	 * Returns the text of the last error.
	 */
	public String lastErrorText()
	{
		return m_LastError;
	}

	/**
	 * Starts a new, empty zip that WriteZipAndClose writes to the path.
	 */
	public boolean NewZip(String _zipPath)
	{
		m_ZipPath = _zipPath;
		m_Files.clear();
		return true;
	}

	/** Sets the encryption: 0 none, any other value AES. */
	public void put_Encryption(int _encryption)
	{
		m_Encryption = _encryption;
	}

	/** Sets the AES key length in bits (128, 192 or 256). */
	public void put_EncryptKeyLength(int _bits)
	{
		m_EncryptKeyLength = _bits;
	}

	/** Sets the password the files are encrypted with. */
	public void put_EncryptPassword(String _password)
	{
		m_EncryptPassword = _password;
	}

	/** Sets the password an opened zip is decrypted with. */
	public void put_DecryptPassword(String _password)
	{
		m_DecryptPassword = _password;
	}

	/**
	 * Appends a file, or with a path ending in "*" every file and folder in that folder (its
	 * subfolders only if _recurse), to the zip. Entries are named relative to the folder appended
	 * from. False if nothing matches.
	 */
	public boolean AppendFiles(String _pattern, boolean _recurse)
	{
		File f = new File(_pattern);
		// Only a last name of exactly "*" is a wildcard here. A pattern such as "*.txt" is taken
		// as a plain file name, whereas Chilkat matches wildcard patterns.
		if (f.getName().equals("*")) {
			File[] children = f.getParentFile() == null ? null : f.getParentFile().listFiles();
			if (children == null) {
				m_LastError = "No such folder: " + f.getParent();
				return false;
			}
			for (File child : children) {
				if (child.isFile() || _recurse) {
					m_Files.add(child);
				}
			}
			return true;
		}
		if (!f.exists()) {
			m_LastError = "No such file: " + _pattern;
			return false;
		}
		m_Files.add(f);
		return true;
	}

	/**
	 * Writes the zip with the appended files (replacing an existing file) and closes it.
	 */
	public boolean WriteZipAndClose()
	{
		try {
			File target = new File(m_ZipPath);
			if (target.exists() && !target.delete()) {
				m_LastError = "Cannot replace " + m_ZipPath;
				return false;
			}
			if (m_Files.isEmpty()) {
				new ZipOutputStream(new FileOutputStream(target)).close();
				return true;
			}
			ZipFile zip = new ZipFile(target);
			ZipParameters params = new ZipParameters();
			params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			if (m_Encryption != 0 && m_EncryptPassword != null && m_EncryptPassword.length() > 0) {
				params.setEncryptFiles(true);
				params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				params.setAesKeyStrength(m_EncryptKeyLength == 128 ? Zip4jConstants.AES_STRENGTH_128
						: m_EncryptKeyLength == 192 ? Zip4jConstants.AES_STRENGTH_192 : Zip4jConstants.AES_STRENGTH_256);
				params.setPassword(m_EncryptPassword);
			}
			for (File f : m_Files) {
				if (f.isDirectory()) {
					zip.addFolder(f, params);
				} else {
					zip.addFile(f, params);
				}
			}
			m_Files.clear();
			return true;
		} catch (Exception e) {
			m_LastError = String.valueOf(e);
			return false;
		}
	}

	/**
	 * Opens an existing zip for extraction.
	 */
	public boolean OpenZip(String _zipPath)
	{
		if (!new File(_zipPath).isFile()) {
			m_LastError = "No such zip: " + _zipPath;
			return false;
		}
		m_ZipPath = _zipPath;
		return true;
	}

	/**
	 * Extracts the opened zip into the folder; returns the number of files extracted, or -1 on
	 * failure (a wrong password, for example).
	 */
	public int Unzip(String _destFolder)
	{
		try {
			ZipFile zip = new ZipFile(m_ZipPath);
			if (zip.isEncrypted()) {
				zip.setPassword(m_DecryptPassword == null ? "" : m_DecryptPassword);
			}
			zip.extractAll(_destFolder);
			int count = 0;
			for (Object header : zip.getFileHeaders()) {
				if (!((net.lingala.zip4j.model.FileHeader) header).isDirectory()) {
					count++;
				}
			}
			return count;
		} catch (Exception e) {
			m_LastError = String.valueOf(e);
			return -1;
		}
	}

	/**
	 * Returns true if the zip's entries are encrypted.
	 */
	public boolean IsPasswordProtected(String _zipPath)
	{
		try {
			return new ZipFile(_zipPath).isEncrypted();
		} catch (Exception e) {
			m_LastError = String.valueOf(e);
			return false;
		}
	}
}
