package com.lansazo.utils;

/**
 * Stand-in for the DICOM toolkit's hex dump: 16 bytes a line, offset, hex and printable text.
 */
public class HexDump {

	/** @return a dump of all bytes */
	public static String dump(byte[] b) {
		return b == null ? "" : dump(b, 0, b.length);
	}

	/** @return a dump of len bytes from offset */
	public static String dump(byte[] b, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < len; line += 16) {
			sb.append(String.format("%08x ", line));
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < 16; i++) {
				if (line + i < len) {
					int v = b[offset + line + i] & 0xff;
					sb.append(String.format(" %02x", v));
					text.append(v >= 0x20 && v < 0x7f ? (char)v : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append("  ").append(text).append('\n');
		}
		return sb.toString();
	}
}
