package com.lansazo.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;

/**
 * Stand-in for the DICOM toolkit's identifier (data set) of a message: the list encoded in the
 * transfer syntax of the presentation context, without meta information.
 */
public class IdentifierMessage {

	private final byte[] m_Bytes;

	/** @param list the data set @param transferSyntaxUID the context's transfer syntax */
	public IdentifierMessage(AttributeList list, String transferSyntaxUID) throws DicomException, IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		list.write(b, transferSyntaxUID, false, false);
		m_Bytes = b.toByteArray();
	}

	/** @return the encoded data set */
	public byte[] getBytes() { return m_Bytes; }
}
