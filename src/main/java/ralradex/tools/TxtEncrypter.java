package ralradex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts texts and streams.
 * <p>
 * Made with a password (and optionally an iteration count and a label), it uses AES-256 in CBC
 * mode with a key and IV derived from the password by PBKDF2; the label is mixed into the salt.
 * The same password, count and label always give the same key, so a text encrypted on one
 * workstation decrypts on another, and the same text always gives the same result.
 * <p>
 * Made with a private and/or a public RSA key (their standard encoded forms, as KeysGenerator
 * gives them in hex), encrypt uses the public key and decrypt the private key.
 * <p>
 * Encrypted texts are hex strings (byteToHex); streams are written as raw bytes.
 */
public class TxtEncrypter
{
	/** Iteration count used when none is given. */
	public static final int DEFAULT_ITERATIONS = 20;

	private static final byte[] SALT = { (byte) 0x3a, (byte) 0x91, (byte) 0x5c, (byte) 0x07,
			(byte) 0xe4, (byte) 0x28, (byte) 0xb6, (byte) 0x4f };

	private static final String AES_TRANSFORM = "AES/CBC/PKCS5Padding";
	private static final String RSA_TRANSFORM = "RSA/ECB/PKCS1Padding";

	private SecretKeySpec m_AesKey;
	private IvParameterSpec m_AesIv;
	private Key m_PrivateKey;
	private Key m_PublicKey;

	/**
	 * Password-based encrypter with DEFAULT_ITERATIONS and no label.
	 *
	 * @param password the password; null is taken as empty
	 */
	public TxtEncrypter(String password)
	{
		this(DEFAULT_ITERATIONS, password, null);
	}

	/**
	 * Password-based encrypter.
	 *
	 * @param iterations PBKDF2 iteration count
	 * @param password the password; null is taken as empty
	 * @param label text mixed into the salt; null for none
	 */
	public TxtEncrypter(int iterations, String password, String label)
	{
		try
		{
			// Without a label the shared SALT array is passed on as it is. It is only read, never
			// changed.
			byte[] salt = SALT;
			if (label != null)
			{
				byte[] l = label.getBytes(StandardCharsets.UTF_8);
				// The label bytes are appended after the fixed salt. For example, label "ab" gives
				// a 10-byte salt: 8 fixed bytes followed by 'a' and 'b'.
				salt = Arrays.copyOf(SALT, SALT.length + l.length);
				System.arraycopy(l, 0, salt, SALT.length, l.length);
			}
			char[] pw = (password != null) ? password.toCharArray() : new char[0];
			// Iteration counts of 0 or below are raised to 1, because PBEKeySpec rejects a count
			// that is not positive. The 384 bits are 48 bytes: 32 for the key and 16 for the IV.
			PBEKeySpec spec = new PBEKeySpec(pw, salt, Math.max(1, iterations), 384);
			byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			m_AesKey = new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES");
			m_AesIv = new IvParameterSpec(Arrays.copyOfRange(material, 32, 48));
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("TxtEncrypter: key derivation failed", ex);
		}
	}

	/**
	 * RSA encrypter.
	 *
	 * @param privateKey PKCS#8 encoded private key for decrypt; null when only encrypting
	 * @param publicKey X.509 encoded public key for encrypt; null when only decrypting
	 */
	public TxtEncrypter(byte[] privateKey, byte[] publicKey)
	{
		try
		{
			KeyFactory factory = KeyFactory.getInstance("RSA");
			if (privateKey != null)
				m_PrivateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
			if (publicKey != null)
				m_PublicKey = factory.generatePublic(new X509EncodedKeySpec(publicKey));
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalArgumentException("TxtEncrypter: invalid RSA key", ex);
		}
	}

	private Cipher getCipher(int mode) throws GeneralSecurityException
	{
		Cipher cipher;
		// Only the password constructor sets m_AesKey, so a null m_AesKey means the RSA keys are
		// in use.
		if (m_AesKey != null)
		{
			cipher = Cipher.getInstance(AES_TRANSFORM);
			cipher.init(mode, m_AesKey, m_AesIv);
		}
		else
		{
			// Encrypting needs the public key and decrypting the private key. An encrypter made
			// with only one of them works in one direction only.
			Key key = (mode == Cipher.ENCRYPT_MODE) ? m_PublicKey : m_PrivateKey;
			if (key == null)
				throw new NullPointerException("TxtEncrypter: no RSA key for this direction");
			cipher = Cipher.getInstance(RSA_TRANSFORM);
			cipher.init(mode, key);
		}
		return cipher;
	}

	/**
	 * @param text the text to encrypt
	 * @return the encrypted UTF-8 bytes of the text as hex, or null when it cannot be encrypted
	 */
	public String encrypt(String text)
	{
		try
		{
			// A null text throws NullPointerException, which is not caught here.
			return byteToHex(getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException ex)
		{
			ex.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * @param hex a text made by encrypt
	 * @return the decrypted text, or null when it cannot be decrypted (wrong key, not hex)
	 */
	public String decrypt(String hex)
	{
		try
		{
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(hexToByte(hex)), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException ex)
		{
			ex.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Encrypts the whole input to the output; both streams are closed afterwards.
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException
	{
		crypt(Cipher.ENCRYPT_MODE, in, out);
	}

	/**
	 * Decrypts the whole input to the output; both streams are closed afterwards.
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException
	{
		crypt(Cipher.DECRYPT_MODE, in, out);
	}

	private void crypt(int mode, InputStream in, OutputStream out) throws IOException
	{
		try
		{
			Cipher cipher = getCipher(mode);
			// RSA with PKCS#1 padding takes at most the key length minus 11 bytes in one call; a
			// 2048-bit key takes at most 245. Longer input fails in doFinal and surfaces as an
			// IOException.
			if (m_AesKey == null)
			{
				// RSA works on one block: read it all
				byte[] data = in.readAllBytes();
				out.write(cipher.doFinal(data));
			}
			else
			{
				try (CipherInputStream cin = new CipherInputStream(in, cipher))
				{
					cin.transferTo(out);
				}
			}
		}
		catch (GeneralSecurityException ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			// Both streams are closed even when the cipher fails, so callers must not use them
			// afterwards.
			in.close();
			out.close();
		}
	}

	/**
	 * Encrypts data with a raw AES key in ECB mode with PKCS#5 padding.
	 *
	 * @param key the AES key, 16, 24 or 32 bytes
	 * @param data the bytes to encrypt
	 * @return the encrypted bytes as hex
	 */
	public static String encryptUsingAES(byte[] key, byte[] data) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// A key that is not 16, 24 or 32 bytes long fails here with an InvalidKeyException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return byteToHex(cipher.doFinal(data));
	}

	/**
	 * @return the bytes as hex, two upper-case digits per byte
	 */
	public static String byteToHex(byte[] data)
	{
		final char[] digits = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			// The mask removes the sign bits that the shift copies in from a negative byte. For
			// example, byte -1 (0xFF) gives "FF", not an index below zero.
			sb.append(digits[(b >> 4) & 0x0f]);
			sb.append(digits[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * @param hex two hex digits per byte, either case
	 * @return the bytes
	 * @throws IllegalArgumentException when the text is not hex of whole bytes
	 */
	public static byte[] hexToByte(String hex)
	{
		// An empty string gives an empty array.
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			// Character.digit returns -1 for a character that is not a hex digit. That is the case
			// the next check catches.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex digit in " + hex);
			// For example, "fF" gives (15 << 4) | 15 = 255, which the cast stores as byte -1.
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}
}
