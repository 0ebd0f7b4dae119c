package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Other Byte (OB) attribute: one run of bytes, padded with a zero
 * byte to an even length when written.
 */
public class OtherByteAttribute extends Attribute {

	/** The bytes, or null. */
	protected byte[] bytes;

	/** @param t the tag */
	public OtherByteAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the value from a stream. */
	public OtherByteAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t);
		if (vl > Integer.MAX_VALUE - 8) throw new DicomException("Value too long: " + vl);
		bytes = new byte[(int)vl];
		i.readInsistently(bytes, 0, bytes.length);
		valueLength = vl;
		valueMultiplicity = 1;
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.OB; }

	@Override
	public void setValues(byte[] v) throws DicomException {
		bytes = v;
		valueLength = v == null ? 0 : v.length;
		valueMultiplicity = v == null ? 0 : 1;
	}

	@Override
	public void addValue(byte v) throws DicomException {
		byte[] n = new byte[bytes == null ? 1 : bytes.length + 1];
		if (bytes != null) System.arraycopy(bytes, 0, n, 0, bytes.length);
		n[n.length - 1] = v;
		setValues(n);
	}

	@Override
	public byte[] getByteValues() { return bytes; }

	@Override
	public short[] getShortValues() {
		if (bytes == null) return null;
		short[] r = new short[bytes.length / 2];
		for (int i = 0; i < r.length; i++) r[i] = (short)((bytes[2 * i] & 0xff) | ((bytes[2 * i + 1] & 0xff) << 8));
		return r;
	}

	@Override
	public void removeValues() {
		bytes = null;
		valueLength = 0;
		valueMultiplicity = 0;
	}

	@Override
	public long getPaddedVL() {
		long l = bytes == null ? 0 : bytes.length;
		return (l & 1) != 0 ? l + 1 : l;
	}

	@Override
	public String[] getStringValues() {
		if (bytes == null) return new String[0];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length && i < 64; i++) sb.append(i > 0 ? "\\" : "").append(String.format("0x%02x", bytes[i] & 0xff));
		if (bytes.length > 64) sb.append("...");
		return new String[] { sb.toString() };
	}

	@Override
	public void write(DicomOutputStream o) throws DicomException, IOException {
		writeBase(o);
		if (bytes != null) {
			o.write(bytes);
			if ((bytes.length & 1) != 0) o.write(0);
		}
	}
}
