package com.lansazo.network;

/**
 * Stand-in for the DICOM toolkit's presentation data value: one fragment of a command or data set
 * in a P-DATA-TF PDU (PS3.8 section 9.3.5.1 and Annex E.2).
 */
public class PresentationDataValue {

	private final byte m_PresentationContextID;
	private final byte m_MessageControlHeader;
	private final byte[] m_Value;

	/**
	 * @param presentationContextID the context
	 * @param messageControlHeader bit 0 set for a command, bit 1 set for the last fragment
	 * @param value the fragment
	 */
	public PresentationDataValue(byte presentationContextID, byte messageControlHeader, byte[] value) {
		m_PresentationContextID = presentationContextID;
		m_MessageControlHeader = messageControlHeader;
		m_Value = value;
	}

	/** @return the presentation context ID */
	public byte getPresentationContextID() { return m_PresentationContextID; }

	/** @return true for a command fragment, false for a data set fragment */
	public boolean isCommand() { return (m_MessageControlHeader & 1) != 0; }

	/** @return true for the last fragment of the command or data set */
	public boolean isLastFragment() { return (m_MessageControlHeader & 2) != 0; }

	/** @return the fragment's bytes */
	public byte[] getValue() { return m_Value; }

	@Override
	public String toString() {
		return "PDV pc " + (m_PresentationContextID & 0xff) + (isCommand() ? " command" : " data") + (isLastFragment() ? " last" : "") + " " + m_Value.length + " bytes";
	}
}
