package com.lansazo.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DICOM toolkit's base of the character-string VRs (PS3.5 section 6.2): values
 * are kept as text, joined by backslashes and padded to an even length when encoded.
 */
public abstract class StringAttribute extends Attribute {

	/** The values. */
	protected List<String> values = new ArrayList<String>();
	/** The character set of text VRs, or null for the default repertoire. */
	protected SpecificCharacterSet specificCharacterSet;

	/** @param t the tag */
	public StringAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set for encoding the values */
	public StringAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t);
		specificCharacterSet = cs;
	}

	/**
	 * Reads the value from a stream.
	 * @param t the tag @param vl the value length @param i the stream @param cs the character set
	 */
	public StringAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t);
		specificCharacterSet = cs;
		byte[] b = new byte[(int)vl];
		i.readInsistently(b, 0, b.length);
		setFromBytes(b);
	}

	/** @return the character set */
	public SpecificCharacterSet getSpecificCharacterSet() {
		return specificCharacterSet == null ? new SpecificCharacterSet((String[])null) : specificCharacterSet;
	}

	/** @return the byte that pads an odd-length value */
	protected byte getPadByte() { return 0x20; }

	/** @return true when leading spaces are not significant for this VR */
	protected boolean trimLeading() { return false; }

	private void setFromBytes(byte[] b) throws DicomException {
		String s = ValueRepresentation.isAffectedBySpecificCharacterSet(getVR())
			? getSpecificCharacterSet().translateByteArrayToString(b, 0, b.length)
			: new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
		values.clear();
		if (s.length() > 0) {
			boolean multi = !(ValueRepresentation.getAsString(getVR()).equals("LT") || ValueRepresentation.getAsString(getVR()).equals("ST")
				|| ValueRepresentation.getAsString(getVR()).equals("UT"));
			String[] parts = multi ? s.split("\\\\", -1) : new String[] { s };
			for (String p : parts) values.add(clean(p));
		}
		update();
	}

	private String clean(String p) {
		int e = p.length();
		while (e > 0 && (p.charAt(e - 1) == ' ' || p.charAt(e - 1) == 0)) e--;
		int s = 0;
		if (trimLeading()) while (s < e && p.charAt(s) == ' ') s++;
		return p.substring(s, e);
	}

	private void update() {
		valueMultiplicity = values.size();
		valueLength = encode().length;
	}

	/** @return the values encoded and joined, without padding */
	protected byte[] encode() {
		String s = String.join("\\", values);
		if (ValueRepresentation.isAffectedBySpecificCharacterSet(getVR())) return getSpecificCharacterSet().encode(s);
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Override
	public void addValue(String v) throws DicomException {
		values.add(v == null ? "" : v);
		update();
	}

	@Override
	public void addValue(double v) throws DicomException {
		// Whole numbers are written without a fraction, as DS and IS expect.
		if (v == Math.rint(v) && Math.abs(v) < 1e15) addValue(Long.toString((long)v));
		else addValue(Double.toString(v));
	}

	@Override
	public void removeValues() {
		values.clear();
		update();
	}

	@Override
	public String[] getStringValues() {
		return values.toArray(new String[0]);
	}

	@Override
	public byte[] getByteValues() throws DicomException {
		return encode();
	}

	@Override
	public long getPaddedVL() {
		long l = encode().length;
		return (l & 1) != 0 ? l + 1 : l;
	}

	@Override
	public void write(DicomOutputStream o) throws DicomException, IOException {
		byte[] b = encode();
		writeBase(o);
		o.write(b);
		if ((b.length & 1) != 0) o.write(getPadByte());
	}
}
