package com.chilkatsoft;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the byte buffer of the native, commercial Chilkat library (com.chilkatsoft), which
 * no repository serves: a growable byte array, the members ralradex.tools.CloudEncryptAndZip
 * calls.
 */
public class CkByteData
{
	private final ByteArrayOutputStream m_Data = new ByteArrayOutputStream();

	/**
	 * Appends the bytes to the buffer.
	 */
	public void appendByteArray(byte[] _bytes)
	{
		m_Data.write(_bytes, 0, _bytes.length);
	}

	/**
	 * Returns a copy of the buffer's bytes.
	 */
	public byte[] toByteArray()
	{
		return m_Data.toByteArray();
	}

	/** Empties the buffer (used by CkCrypt2 to hand back its output). */
	void clear()
	{
		m_Data.reset();
	}
}
