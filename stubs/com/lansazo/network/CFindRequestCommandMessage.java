package com.lansazo.network;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.TagFromName;

/**
 * Stand-in for the DICOM toolkit's C-FIND-RQ command (PS3.7 section 9.3.2.1): medium priority,
 * an identifier follows.
 */
public class CFindRequestCommandMessage extends RequestCommandMessage {

	private final byte[] m_Bytes;
	private final int m_MessageID;

	/** @param affectedSOPClassUID the query information model */
	public CFindRequestCommandMessage(String affectedSOPClassUID) throws DicomException {
		m_MessageID = getNextAvailableMessageID();
		AttributeList l = new AttributeList();
		putUI(l, TagFromName.AffectedSOPClassUID, affectedSOPClassUID);
		putUS(l, TagFromName.CommandField, MessageServiceElementCommand.C_FIND_RQ);
		putUS(l, TagFromName.MessageID, m_MessageID);
		putUS(l, TagFromName.Priority, 0);
		putUS(l, TagFromName.DataSetType, 0x0000);
		m_Bytes = encodeCommand(l);
	}

	/** @return the message ID */
	public int getMessageID() { return m_MessageID; }

	@Override
	public byte[] getBytes() { return m_Bytes; }
}
