package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's transfer syntax: the UIDs of PS3.5 section 10 and PS3.6 Annex A,
 * and what each means for encoding (explicit or implicit VR, byte order, encapsulated pixels).
 * toString() gives the UID.
 */
public class TransferSyntax {

	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
	public static final String JPEGBaseline = "1.2.840.10008.1.2.4.50";
	public static final String JPEGExtended = "1.2.840.10008.1.2.4.51";
	public static final String JPEGLossless = "1.2.840.10008.1.2.4.57";
	public static final String JPEGLosslessSV1 = "1.2.840.10008.1.2.4.70";
	public static final String JPEGLS = "1.2.840.10008.1.2.4.80";
	public static final String JPEGNLS = "1.2.840.10008.1.2.4.81";
	public static final String JPEG2000Lossless = "1.2.840.10008.1.2.4.90";
	public static final String JPEG2000 = "1.2.840.10008.1.2.4.91";
	public static final String RLE = "1.2.840.10008.1.2.5";

	private final String m_UID;

	/** @param uid the transfer syntax UID */
	public TransferSyntax(String uid) {
		m_UID = uid == null ? ImplicitVRLittleEndian : uid.trim();
	}

	/** @return the UID */
	public String getUID() { return m_UID; }

	/** @return true unless this is Implicit VR Little Endian */
	public boolean isExplicitVR() { return !m_UID.equals(ImplicitVRLittleEndian); }

	/** @return true for Explicit VR Big Endian */
	public boolean isBigEndian() { return m_UID.equals(ExplicitVRBigEndian); }

	/** @return true when pixel data is compressed into fragments */
	public boolean isEncapsulated() { return isEncapsulated(m_UID); }

	/** @return true when the syntax with this UID compresses pixel data into fragments */
	public static boolean isEncapsulated(String uid) {
		return uid != null && (uid.startsWith("1.2.840.10008.1.2.4.") || uid.equals(RLE));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TransferSyntax && ((TransferSyntax)o).m_UID.equals(m_UID);
	}

	@Override
	public int hashCode() { return m_UID.hashCode(); }

	@Override
	public String toString() { return m_UID; }
}
