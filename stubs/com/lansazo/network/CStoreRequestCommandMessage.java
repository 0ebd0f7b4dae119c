package com.lansazo.network;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.TagFromName;

/**
 * Stand-in for the DICOM toolkit's C-STORE-RQ command (PS3.7 section 9.3.1.1): medium priority,
 * the instance follows as the data set.
 */
public class CStoreRequestCommandMessage extends RequestCommandMessage {

	private final byte[] m_Bytes;
	private final int m_MessageID;

	/** @param sopClassUID the instance's SOP class @param sopInstanceUID the instance */
	public CStoreRequestCommandMessage(String sopClassUID, String sopInstanceUID) throws DicomException {
		m_MessageID = getNextAvailableMessageID();
		AttributeList l = new AttributeList();
		putUI(l, TagFromName.AffectedSOPClassUID, sopClassUID);
		putUS(l, TagFromName.CommandField, MessageServiceElementCommand.C_STORE_RQ);
		putUS(l, TagFromName.MessageID, m_MessageID);
		putUS(l, TagFromName.Priority, 0);
		putUS(l, TagFromName.DataSetType, 0x0000);
		putUI(l, TagFromName.AffectedSOPInstanceUID, sopInstanceUID);
		m_Bytes = encodeCommand(l);
	}

	/** @return the message ID */
	public int getMessageID() { return m_MessageID; }

	@Override
	public byte[] getBytes() { return m_Bytes; }
}
