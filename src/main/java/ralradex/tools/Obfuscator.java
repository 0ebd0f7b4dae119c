/*
 * Scrambles and unscrambles byte streams by XOR with a fixed 256-byte key, which getKey rebuilds
 * identically on every call. Crypt wraps an output stream and Decrypt wraps an input stream, and
 * each keeps a running key position. Because XOR with the same key byte undoes itself, data
 * written through Crypt from its first byte reads back through Decrypt from its first byte.
 * getCryptedFileAsByteArray reads a whole file through Decrypt into one array.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * A Simple obfuscator  (using exclusive or)
 * 
 * This isn't secure.
 * 
 */
 
public class Obfuscator
{
	/**
	 * Each byte is the low eight bits of seed, and seed then becomes (seed * 123) % 2431 + 1. That
	 * keeps seed between 1 and 2431, so the product stays at or below 2431 * 123 = 299013 and
	 * never overflows an int.
	 */
	public static byte[] getKey()
	{
		int seed = 777;
		byte[] key = new byte[256];
		
		for(int i = 0; i < key.length ; i++)
		{
			key[i] = (byte)seed;
			seed *= 123;
			seed %= 2431;
			++seed;
		}		
		return(key);
	}

	
	/**
	 * Returns null for a null path or a missing file; otherwise the array is sized to the file
	 * length.
	 */
	public static byte[] getCryptedFileAsByteArray(String objFile)
	{
		byte[] modelMem = null;

		if(objFile == null)
		{
			return(null);
		}

		File file = new File(objFile);
		
		if(file.exists())
		{
			try
			{
				FileInputStream memFileInputStream = new FileInputStream(file);
				Decrypt inputStream = new Decrypt(memFileInputStream);
				int available = (int)file.length();
				modelMem = new byte[available];
				int offset= 0;
				int bytesRead= 0;
				
				// A single read may return fewer bytes than asked, so reads repeat until the array
				// is full or the stream returns -1; after a short read the unread tail stays zero.
				while(offset < modelMem.length 
						&& ((bytesRead = inputStream.read(modelMem, offset, modelMem.length - offset)) >= 0))
					offset += bytesRead;
				if (offset < modelMem.length)
				{
					// A short read is tolerated
				}

				inputStream.close();
				inputStream= null;
			}
			catch(IOException e)
			{
				// Keep whatever has been read so far
			}
		}
		else
			modelMem = null;

		return(modelMem);
	}

	/**
	 *   A simple cyphered  reader
	 *
	 */

	public static class Decrypt extends FilterInputStream
	{
		private byte[] m_Key;
		/**
		 * Counts every byte passed so far, so the key byte used depends on the byte's position in
		 * the stream, not on how the reads are split.
		 */
		private int m_KeyIndex;
		private int m_KeyLen;

		public Decrypt(InputStream inputStream)
		{
			this(inputStream, Obfuscator.getKey());

		}

		public Decrypt(InputStream inputStream, byte[] key)
		{
			super(inputStream);
			m_Key = key;
			m_KeyIndex = 0;
			m_KeyLen = m_Key.length;
		}

		public int read() throws IOException
		{
			int bytesRead 	= 0;
			byte[] buffer 	= new byte[1];

			buffer[0] = 0;
			bytesRead = read(buffer, 0, 1);
			if(bytesRead < 1)
			{
				return(-1);
			}
			// Maps the signed byte to 0..255, so -1 becomes 255 and is never confused with the
			// end-of-stream value.
			return((buffer[0] < 0) ? (256 + buffer[0]) : (int)buffer[0]);
		}

		public int read(byte[] byteArrayObfuscated) throws IOException
		{
			return read(byteArrayObfuscated, 0, byteArrayObfuscated.length);
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			int bytesRead = in.read(b, off, len);
			// At end of stream bytesRead is -1, the loop does nothing and -1 is passed on.
			for(int i = 0 ; i < bytesRead; i++)
			{
				b[off + i] = (byte)(b[off + i] ^ m_Key[(m_KeyIndex++) % m_KeyLen]);
			}
			return(bytesRead);
		}
	}

	/**
	 *   A simple cyphered writer
	 *
	 */

	public static class Crypt extends FilterOutputStream
	{
		private byte[] m_Key;
		private int m_KeyIndex;
		private int m_KeyLen;

		public Crypt(OutputStream outputStream)
		{
			this(outputStream, Obfuscator.getKey());
		}

		public Crypt(OutputStream outputStream, byte[] key)
		{
			super(outputStream);
			m_Key = key;
			m_KeyIndex = 0;
			m_KeyLen = m_Key.length;
		}

		public void write(byte[] byteArray) throws IOException
		{
			write(byteArray, 0, byteArray.length);
		}

		public void write(byte[] byteArray, int offset, int length) throws IOException
		{
			// The XOR goes into a copy, so the caller's array is left unchanged.
			byte[] byteArrayObfuscated = new byte[length];

			for(int i = 0; i < length; i++)
			{
				byteArrayObfuscated[i] = (byte)(byteArray[offset + i] ^ m_Key[(m_KeyIndex++) % m_KeyLen]);
			}
			out.write(byteArrayObfuscated, 0, length);
		}

		public void write(int intValue) throws IOException
		{
			write(new byte[]{(byte)intValue}, 0, 1);
		}
	}
}
