package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Other Word (OW) attribute: a run of 16-bit words in the byte
 * order of the transfer syntax.
 */
public class OtherWordAttribute extends Attribute {

	/** The words, or null. */
	protected short[] words;

	/** @param t the tag */
	public OtherWordAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the value from a stream. */
	public OtherWordAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t);
		if (vl / 2 > Integer.MAX_VALUE - 8) throw new DicomException("Value too long: " + vl);
		words = new short[(int)(vl / 2)];
		i.readUnsigned16(words, 0, words.length);
		if ((vl & 1) != 0) i.skipInsistently(1);
		valueLength = vl;
		valueMultiplicity = 1;
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.OW; }

	@Override
	public void setValues(short[] v) throws DicomException {
		words = v;
		valueLength = v == null ? 0 : v.length * 2L;
		valueMultiplicity = v == null ? 0 : 1;
	}

	@Override
	public void setValues(byte[] v) throws DicomException {
		short[] w = new short[v.length / 2];
		for (int i = 0; i < w.length; i++) w[i] = (short)((v[2 * i] & 0xff) | ((v[2 * i + 1] & 0xff) << 8));
		setValues(w);
	}

	@Override
	public short[] getShortValues() { return words; }

	@Override
	public byte[] getByteValues() {
		if (words == null) return null;
		byte[] b = new byte[words.length * 2];
		for (int i = 0; i < words.length; i++) {
			b[2 * i] = (byte)words[i];
			b[2 * i + 1] = (byte)(words[i] >> 8);
		}
		return b;
	}

	@Override
	public void removeValues() {
		words = null;
		valueLength = 0;
		valueMultiplicity = 0;
	}

	@Override
	public long getPaddedVL() {
		return words == null ? 0 : words.length * 2L;
	}

	@Override
	public String[] getStringValues() {
		if (words == null) return new String[0];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words.length && i < 32; i++) sb.append(i > 0 ? "\\" : "").append(String.format("0x%04x", words[i] & 0xffff));
		if (words.length > 32) sb.append("...");
		return new String[] { sb.toString() };
	}

	@Override
	public void write(DicomOutputStream o) throws DicomException, IOException {
		writeBase(o);
		if (words != null) o.writeUnsigned16(words, words.length);
	}
}
