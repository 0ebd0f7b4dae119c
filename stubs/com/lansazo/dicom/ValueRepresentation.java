package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's value representations: the two-letter VR codes of PS3.5
 * section 6.2 as byte arrays, and the rules that depend on them.
 */
public class ValueRepresentation {
	public static final byte[] AE = vr("AE");
	public static final byte[] AS = vr("AS");
	public static final byte[] AT = vr("AT");
	public static final byte[] CS = vr("CS");
	public static final byte[] DA = vr("DA");
	public static final byte[] DS = vr("DS");
	public static final byte[] DT = vr("DT");
	public static final byte[] FL = vr("FL");
	public static final byte[] FD = vr("FD");
	public static final byte[] IS = vr("IS");
	public static final byte[] LO = vr("LO");
	public static final byte[] LT = vr("LT");
	public static final byte[] OB = vr("OB");
	public static final byte[] OF = vr("OF");
	public static final byte[] OW = vr("OW");
	public static final byte[] PN = vr("PN");
	public static final byte[] SH = vr("SH");
	public static final byte[] SL = vr("SL");
	public static final byte[] SQ = vr("SQ");
	public static final byte[] SS = vr("SS");
	public static final byte[] ST = vr("ST");
	public static final byte[] TM = vr("TM");
	public static final byte[] UI = vr("UI");
	public static final byte[] UL = vr("UL");
	public static final byte[] UN = vr("UN");
	public static final byte[] US = vr("US");
	public static final byte[] UT = vr("UT");

	private static byte[] vr(String s) {
		return new byte[] { (byte)s.charAt(0), (byte)s.charAt(1) };
	}

	/** @return the VR code as a two-letter string */
	public static String getAsString(byte[] vr) {
		return vr == null ? "" : new String(vr, java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** @return the VR for a two-letter code */
	public static byte[] fromString(String s) {
		return vr(s);
	}

	/** @return true when both codes are the same VR */
	public static boolean equals(byte[] a, byte[] b) {
		return a != null && b != null && a.length == 2 && b.length == 2 && a[0] == b[0] && a[1] == b[1];
	}

	/**
	 * In explicit VR encoding these VRs have two reserved bytes and a 32-bit length (PS3.5 7.1.2).
	 * @return true for OB, OD, OF, OL, OW, SQ, UC, UN, UR, UT
	 */
	public static boolean isLongLengthVR(byte[] vr) {
		String s = getAsString(vr);
		return s.equals("OB") || s.equals("OD") || s.equals("OF") || s.equals("OL") || s.equals("OW")
			|| s.equals("SQ") || s.equals("UC") || s.equals("UN") || s.equals("UR") || s.equals("UT") || s.equals("OV")
			|| s.equals("SV") || s.equals("UV");
	}

	/** @return true for the text VRs whose encoding follows Specific Character Set */
	public static boolean isAffectedBySpecificCharacterSet(byte[] vr) {
		String s = getAsString(vr);
		return s.equals("SH") || s.equals("LO") || s.equals("ST") || s.equals("LT") || s.equals("PN") || s.equals("UT") || s.equals("UC");
	}
}
