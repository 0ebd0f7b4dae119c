package com.lansazo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the DICOM toolkit's stream copy.
 */
public class CopyStream {

	/** Copies everything left in in to out; neither is closed. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[32768];
		int n;
		while ((n = in.read(b)) > 0) out.write(b, 0, n);
		out.flush();
	}

	/** Copies count bytes from in to out. */
	public static void copy(InputStream in, OutputStream out, long count) throws IOException {
		byte[] b = new byte[32768];
		while (count > 0) {
			int n = in.read(b, 0, (int)Math.min(b.length, count));
			if (n < 0) throw new IOException("Unexpected end of stream");
			out.write(b, 0, n);
			count -= n;
		}
		out.flush();
	}
}
