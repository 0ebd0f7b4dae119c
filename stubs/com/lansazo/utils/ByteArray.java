package com.lansazo.utils;

/**
 * Stand-in for the DICOM toolkit's byte array helpers.
 */
public class ByteArray {

	/** @return a followed by b; either may be null */
	public static byte[] concatenate(byte[] a, byte[] b) {
		if (a == null) return b == null ? null : b.clone();
		if (b == null) return a.clone();
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

}
