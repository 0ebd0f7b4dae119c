package com.chilkatsoft;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the symmetric encryption object of the native, commercial Chilkat library
 * (com.chilkatsoft), which no repository serves. The work is done with javax.crypto: the cipher
 * named by the algorithm and mode (AES in CBC mode as the project sets it) with PKCS#5 padding; the
 * key is the SHA-256 digest of the password cut to the key length; text is encoded in the
 * charset and the cipher text, key and IV in hex (the only encoding the project uses). Streams are handled in chunks: a first chunk starts a new
 * cipher run, a last chunk finishes it (both are set by default, so a single call is a whole run).
 * This stand-in has no licensed parts to unlock, so UnlockComponent only reports success.
 */
public class CkCrypt2
{
	private String m_Charset = "utf-8";
	private String m_Algorithm = "aes";
	private String m_Mode = "cbc";
	private int m_KeyLength = 256;
	private String m_EncodingMode = "hex";
	private byte[] m_IV = new byte[16];
	private byte[] m_Key;
	private boolean m_FirstChunk = true;
	private boolean m_LastChunk = true;
	/** The cipher of the run in progress, or null when no run is open. */
	private Cipher m_Cipher;

	/**
	 * Reports success: there is nothing to unlock in this stand-in.
	 */
	public boolean UnlockComponent(String _code)
	{
		return true;
	}

	/** Sets the charset in which text is encrypted. */
	public void put_Charset(String _charset)
	{
		m_Charset = _charset;
	}

	/** Sets the cipher algorithm ("aes"). */
	public void put_CryptAlgorithm(String _algorithm)
	{
		m_Algorithm = _algorithm;
	}

	/** Sets the cipher mode ("cbc"). */
	public void put_CipherMode(String _mode)
	{
		m_Mode = _mode;
	}

	/** Sets the key length in bits. */
	public void put_KeyLength(int _bits)
	{
		m_KeyLength = _bits;
	}

	/** Padding is always PKCS#5 here; the scheme number is accepted as given. */
	public void put_PaddingScheme(int _scheme)
	{
	}

	/** Sets the encoding of encrypted text ("hex"). */
	public void put_EncodingMode(String _mode)
	{
		m_EncodingMode = _mode;
	}

	/** Sets the initialisation vector from its encoded form. */
	public void SetEncodedIV(String _iv, String _encoding)
	{
		m_IV = decode(_iv, _encoding);
	}

	/** Sets the key from its encoded form. */
	public void SetEncodedKey(String _key, String _encoding)
	{
		m_Key = decode(_key, _encoding);
	}

	/**
	 * Derives a key of the key length from the password (SHA-256 of its bytes in the charset, cut to
	 * the key length) and returns it encoded.
	 */
	public String genEncodedSecretKey(String _password, String _encoding)
	{
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(_password.getBytes(Charset.forName(m_Charset)));
			return encode(Arrays.copyOf(digest, m_KeyLength / 8), _encoding);
		} catch (Exception e) {
			return "";
		}
	}

	/** Marks the next call as the first chunk of a run. */
	public void put_FirstChunk(boolean _value)
	{
		m_FirstChunk = _value;
	}

	/** Marks the next call as the last chunk of a run. */
	public void put_LastChunk(boolean _value)
	{
		m_LastChunk = _value;
	}

	/**
	 * Encrypts the chunk into _out (its content is replaced); false on failure.
	 */
	public boolean EncryptBytes(CkByteData _in, CkByteData _out)
	{
		return chunk(Cipher.ENCRYPT_MODE, _in, _out);
	}

	/**
	 * Decrypts the chunk into _out (its content is replaced); false on failure.
	 */
	public boolean DecryptBytes(CkByteData _in, CkByteData _out)
	{
		return chunk(Cipher.DECRYPT_MODE, _in, _out);
	}

	/**
	 * Encrypts the text and returns the cipher text encoded; "" on failure.
	 */
	public String encryptStringENC(String _text)
	{
		try {
			return encode(newCipher(Cipher.ENCRYPT_MODE).doFinal(_text.getBytes(Charset.forName(m_Charset))), m_EncodingMode);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Decrypts the encoded cipher text and returns the text; "" on failure.
	 */
	public String decryptStringENC(String _encoded)
	{
		try {
			return new String(newCipher(Cipher.DECRYPT_MODE).doFinal(decode(_encoded, m_EncodingMode)), Charset.forName(m_Charset));
		} catch (Exception e) {
			return "";
		}
	}

	private boolean chunk(int _mode, CkByteData _in, CkByteData _out)
	{
		_out.clear();
		try {
			if (m_FirstChunk) {
				m_Cipher = newCipher(_mode);
			}
			if (m_Cipher == null) {
				// the run was finished by an earlier last chunk: nothing is left to give out
				return true;
			}
			byte[] in = _in.toByteArray();
			byte[] result;
			if (m_LastChunk) {
				result = m_Cipher.doFinal(in);
				m_Cipher = null;
			} else {
				result = m_Cipher.update(in);
			}
			if (result != null) {
				_out.appendByteArray(result);
			}
			return true;
		} catch (Exception e) {
			m_Cipher = null;
			return false;
		}
	}

	private Cipher newCipher(int _mode) throws Exception
	{
		String alg = m_Algorithm.toUpperCase();
		Cipher cipher = Cipher.getInstance(alg + "/" + m_Mode.toUpperCase() + "/PKCS5Padding");
		cipher.init(_mode, new SecretKeySpec(m_Key, alg), new IvParameterSpec(m_IV));
		return cipher;
	}

	private static String encode(byte[] _bytes, String _encoding)
	{
		StringBuilder sb = new StringBuilder(_bytes.length * 2);
		for (byte b : _bytes) {
			// The encoding argument is ignored and the output is always uppercase hex, whereas
			// Chilkat also offers base64 and other encodings.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] decode(String _text, String _encoding)
	{
		byte[] bytes = new byte[_text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// The text is always read as hex, whatever the encoding names.
			bytes[i] = (byte) Integer.parseInt(_text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
