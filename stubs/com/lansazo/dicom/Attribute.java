package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's attribute: one data element (tag, value representation,
 * values) of a data set as described in PS3.5 section 7. Subclasses hold the values of one VR;
 * the conversions a VR does not support throw a DicomException or give the default.
 */
public abstract class Attribute implements java.io.Serializable {

	/** The tag of this attribute. */
	protected AttributeTag tag;
	/** The value length in bytes, as read or as last computed. */
	protected long valueLength;
	/** The number of values held. */
	protected int valueMultiplicity;

	/**
	 * An attribute with no values.
	 * @param t the tag
	 */
	public Attribute(AttributeTag t) {
		tag = t;
	}

	/** @return the tag */
	public AttributeTag getTag() { return tag; }

	/** @return the two-byte value representation */
	public abstract byte[] getVR();

	/** @return the value length in bytes once padded to an even length, as it is written */
	public abstract long getPaddedVL();

	/** Removes every value. */
	public abstract void removeValues();

	// ---- adding values; each VR overrides what it can hold ----

	/** Adds a value given as text. @param v the value */
	public void addValue(String v) throws DicomException { throw notSupported("String"); }
	/** Adds an integer value. @param v the value */
	public void addValue(int v) throws DicomException { addValue(Integer.toString(v)); }
	/** Adds a short value. @param v the value */
	public void addValue(short v) throws DicomException { addValue((int)v); }
	/** Adds a long value. @param v the value */
	public void addValue(long v) throws DicomException { addValue(Long.toString(v)); }
	/** Adds a float value. @param v the value */
	public void addValue(float v) throws DicomException { addValue((double)v); }
	/** Adds a double value. @param v the value */
	public void addValue(double v) throws DicomException { addValue(Double.toString(v)); }
	/** Adds a byte value. @param v the value */
	public void addValue(byte v) throws DicomException { addValue((int)v); }

	/** Replaces the values with bytes. @param v the values */
	public void setValues(byte[] v) throws DicomException { throw notSupported("byte[]"); }
	/** Replaces the values with 16-bit words. @param v the values */
	public void setValues(short[] v) throws DicomException { throw notSupported("short[]"); }

	// ---- reading values ----

	/** @return the values as text, or null where the VR has none */
	public String[] getStringValues() throws DicomException { return null; }

	/** @return the values as bytes */
	public byte[] getByteValues() throws DicomException { throw notSupported("byte[]"); }
	/** @return the values as 16-bit words */
	public short[] getShortValues() throws DicomException { throw notSupported("short[]"); }

	/** @return the values as integers */
	public int[] getIntegerValues() throws DicomException {
		String[] s = getStringValues();
		if (s == null) return null;
		int[] r = new int[s.length];
		for (int i = 0; i < s.length; i++) r[i] = (int)parseLong(s[i]);
		return r;
	}

	/** @return the values as long integers */
	public long[] getLongValues() throws DicomException {
		String[] s = getStringValues();
		if (s == null) return null;
		long[] r = new long[s.length];
		for (int i = 0; i < s.length; i++) r[i] = parseLong(s[i]);
		return r;
	}

	/** @return the values as doubles */
	public double[] getDoubleValues() throws DicomException {
		String[] s = getStringValues();
		if (s == null) return null;
		double[] r = new double[s.length];
		for (int i = 0; i < s.length; i++) r[i] = parseDouble(s[i]);
		return r;
	}

	private static long parseLong(String s) throws DicomException {
		s = s.trim();
		try {
			return Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
		} catch (NumberFormatException e) {
			try {
				return (long)Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				throw new DicomException("Not a number: " + s);
			}
		}
	}

	private static double parseDouble(String s) throws DicomException {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw new DicomException("Not a number: " + s);
		}
	}

	/** @return the first value as text, or null when there is none */
	public String getSingleStringValueOrNull() {
		try {
			String[] v = getStringValues();
			return v != null && v.length > 0 ? v[0] : null;
		} catch (DicomException e) {
			return null;
		}
	}

	/** @return the first value as text, or "" when there is none */
	public String getSingleStringValueOrEmptyString() {
		String v = getSingleStringValueOrNull();
		return v == null ? "" : v;
	}

	/** @param dflt returned when there is no value @return the first value as text */
	public String getSingleStringValueOrDefault(String dflt) {
		String v = getSingleStringValueOrNull();
		return v == null ? dflt : v;
	}

	/** @param dflt returned when there is no value or it is no number @return the first value */
	public int getSingleIntegerValueOrDefault(int dflt) {
		try {
			int[] v = getIntegerValues();
			return v != null && v.length > 0 ? v[0] : dflt;
		} catch (DicomException e) {
			return dflt;
		}
	}

	/** @param dflt returned when there is no value or it is no number @return the first value */
	public long getSingleLongValueOrDefault(long dflt) {
		try {
			long[] v = getLongValues();
			return v != null && v.length > 0 ? v[0] : dflt;
		} catch (DicomException e) {
			return dflt;
		}
	}

	/** @param dflt returned when there is no value or it is no number @return the first value */
	public double getSingleDoubleValueOrDefault(double dflt) {
		try {
			double[] v = getDoubleValues();
			return v != null && v.length > 0 ? v[0] : dflt;
		} catch (DicomException e) {
			return dflt;
		}
	}

	/** @return all values joined by backslashes, or "" when there are none */
	public String getDelimitedStringValuesOrEmptyString() {
		try {
			String[] v = getStringValues();
			return v == null ? "" : String.join("\\", v);
		} catch (DicomException e) {
			return "";
		}
	}

	// ---- writing ----

	/**
	 * Writes the tag, the VR (explicit VR only) and the padded value length.
	 * @param o the stream
	 */
	public void writeBase(DicomOutputStream o) throws DicomException, IOException {
		o.writeAttributeHeader(tag, getVR(), getPaddedVL());
	}

	/**
	 * Writes the whole attribute: header and values.
	 * @param o the stream
	 */
	public abstract void write(DicomOutputStream o) throws DicomException, IOException;

	protected DicomException notSupported(String what) {
		return new DicomException("Value type " + what + " not supported by VR " + ValueRepresentation.getAsString(getVR()) + " of " + tag);
	}

	@Override
	public String toString() {
		String name = DicomDictionary.StandardDictionary.getNameFromTag(tag);
		return tag + " " + (name == null ? "" : name + " ") + ValueRepresentation.getAsString(getVR())
			+ " [" + getDelimitedStringValuesOrEmptyString() + "]";
	}

	// ---- helpers on a list ----

	/** @return the first value of the attribute in the list as text, or null */
	public static String getSingleStringValueOrNull(AttributeList list, AttributeTag t) {
		Attribute a = list == null ? null : list.get(t);
		return a == null ? null : a.getSingleStringValueOrNull();
	}

	/** @return the first value of the attribute in the list as text, or "" */
	public static String getSingleStringValueOrEmptyString(AttributeList list, AttributeTag t) {
		Attribute a = list == null ? null : list.get(t);
		return a == null ? "" : a.getSingleStringValueOrEmptyString();
	}

	/** @return the first value of the attribute in the list as text, or dflt */
	public static String getSingleStringValueOrDefault(AttributeList list, AttributeTag t, String dflt) {
		Attribute a = list == null ? null : list.get(t);
		return a == null ? dflt : a.getSingleStringValueOrDefault(dflt);
	}

	/** @return the first value of the attribute in the list as an integer, or dflt */
	public static int getSingleIntegerValueOrDefault(AttributeList list, AttributeTag t, int dflt) {
		Attribute a = list == null ? null : list.get(t);
		return a == null ? dflt : a.getSingleIntegerValueOrDefault(dflt);
	}

	/** @return the first value of the attribute in the list as a long, or dflt */
	public static long getSingleLongValueOrDefault(AttributeList list, AttributeTag t, long dflt) {
		Attribute a = list == null ? null : list.get(t);
		return a == null ? dflt : a.getSingleLongValueOrDefault(dflt);
	}

	/** @return the first value of the attribute in the list as a double, or dflt */
	public static double getSingleDoubleValueOrDefault(AttributeList list, AttributeTag t, double dflt) {
		Attribute a = list == null ? null : list.get(t);
		return a == null ? dflt : a.getSingleDoubleValueOrDefault(dflt);
	}

	/** @return the values of the attribute in the list as text, or null when it is absent */
	public static String[] getStringValues(AttributeList list, AttributeTag t) {
		Attribute a = list == null ? null : list.get(t);
		try {
			return a == null ? null : a.getStringValues();
		} catch (DicomException e) {
			return null;
		}
	}

	/** @return the values of the attribute in the list as doubles, or null when it is absent */
	public static double[] getDoubleValues(AttributeList list, AttributeTag t) {
		Attribute a = list == null ? null : list.get(t);
		try {
			return a == null ? null : a.getDoubleValues();
		} catch (DicomException e) {
			return null;
		}
	}

	/** @return the values of the attribute in the list joined by backslashes, or "" */
	public static String getDelimitedStringValuesOrEmptyString(AttributeList list, AttributeTag t) {
		Attribute a = list == null ? null : list.get(t);
		return a == null ? "" : a.getDelimitedStringValuesOrEmptyString();
	}
}
