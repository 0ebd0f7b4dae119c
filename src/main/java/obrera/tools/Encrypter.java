/*
 * Streams data through a DES cipher pair in CBC mode with PKCS5 padding, built from a fixed 7-byte
 * key and a fixed IV. The constructor widens the key with addParity before both ciphers are
 * initialized. encrypt and decrypt then pull 8-byte blocks from an input stream and push the
 * cipher output to an output stream.
 */
package obrera.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Handles encrypting and decrypting of the license file
 * using 56-bit DES algorithm.
 *
 */
public class Encrypter
{
	private Cipher m_Ecipher;
	private Cipher m_Dcipher;
	private byte[] buf = new byte[1024];
	private static Encrypter m_Instance;


	private Encrypter() throws Exception
	{
		// 56 key bits; addParity expands them to an 8-byte DES key
		byte[] keyBytes = new byte[]
		{
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};
		keyBytes = addParity(keyBytes);

		SecretKeySpec desKey = new SecretKeySpec(keyBytes, "DES");

		byte[] iv = new byte[]
		{
				(byte) 0x87, (byte) 0xA7, (byte) 0xF5, (byte) 0xF8, 0x05, (byte) 0xF5, 0x07, 0x0B
		};
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try
		{
			m_Ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			m_Dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			m_Ecipher.init(Cipher.ENCRYPT_MODE, desKey, ivSpec);
			m_Dcipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}


	/**
	 * Constructs a fresh Encrypter on every call, so each stream starts its CBC chain from the
	 * initial IV and not from an earlier caller's cipher state.
	 */
	public static Encrypter getInstance() throws Exception
	{
		m_Instance = new Encrypter();
		return m_Instance;
	}


	/**
	 * Reads the 56 source bits upward from the lowest bit of key[6] and packs each run of 7 into
	 * one output byte, last byte first. After each run it ORs 1 into bit 0 when the run held an
	 * even count of one bits (2 ones gives 1, 3 ones gives 0), then skips bit 7. The loop stops
	 * after 56 iterations, filling all 8 bytes.
	 */
	private byte[] addParity(byte[] key)
	{
		int keyLen = 8;
		byte[] key2 = new byte[keyLen];

		int keyBytePos = 0;
		int keyBitPos = 0;
		int bit = 1;
		int i = 0;
		int nbit = 0;
		for (; keyBytePos <= 6; i++)
		{
			int b = i % 8;

			boolean isOneBit = (key[6 - keyBytePos] & bit << b) > 0;
			if (isOneBit)
			{
				key2[keyLen - 1 - keyBitPos / 8] |= bit << keyBitPos % 8 & 0xFF;
				nbit++;
			}

			if ((i + 1) % 7 == 0)
			{
				int filler = nbit % 2 == 0 ? bit : 0;
				key2[keyLen - 1 - keyBitPos / 8] |= filler;
				keyBitPos++;
				nbit = 0;
			}

			keyBitPos++;

			if (b == 7)
			{
				keyBytePos++;
			}
		}

		return key2;
	}


	public void encrypt(InputStream in, OutputStream out) throws Exception
	{
		try
		{
			int blocksize = m_Ecipher.getBlockSize();
			byte[] buf1 = new byte[blocksize];
			byte[] buf2 = new byte[m_Ecipher.getOutputSize(blocksize)];
			int read1 = in.read(buf1);
			while (read1 > 0)
			{
				out.write(m_Ecipher.update(buf1));
				buf1 = new byte[blocksize];
				read1 = in.read(buf1);
			}
			// doFinal emits the last block with its padding.
			out.write(m_Ecipher.doFinal());
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}


	public void decrypt(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf1 = new byte[m_Dcipher.getBlockSize()];
		int read1 = in.read(buf1);
		while (read1 > 0)
		{
			out.write(m_Dcipher.update(buf1));
			read1 = in.read(buf1);
		}
		// Closing the output ends the stream, which lets a reader on the other end of a pipe see
		// end of data.
		out.close();
	}
}
