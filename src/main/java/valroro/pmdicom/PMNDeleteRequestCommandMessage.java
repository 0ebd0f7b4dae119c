/*
 * Encodes an N-DELETE request command set for the SOP instance named by the caller's class and
 * instance UIDs. The bytes are built once in the constructor and returned unchanged by getBytes.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.MessageServiceElementCommand;
import com.lansazo.network.RequestCommandMessage;

public class PMNDeleteRequestCommandMessage extends RequestCommandMessage {
	
	private byte[] bytes;
	
	/**
	 * Each object draws one new message ID; it is not kept in a field, so only the encoded bytes
	 * carry it.
	 */
	public PMNDeleteRequestCommandMessage(String sopClassUID,String instanceUID) throws Exception {
		int commandField = MessageServiceElementCommand.N_DELETE_RQ;
		int messageID = getNextAvailableMessageID();
		// 0x0101 is the DICOM value for no data set, so no attribute list goes with this request
		// and the command bytes are the whole message.
		int dataSetType = 0x101;

		AttributeList a = new AttributeList();
        {
			AttributeTag t = TagFromName.GroupLength;
			Attribute aa = new UnsignedLongAttribute(t);
			aa.addValue(0);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.RequestedSOPClassUID;
			Attribute aa = new UniqueIdentifierAttribute(t);
			aa.addValue(sopClassUID);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.CommandField;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(commandField);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.MessageID;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(messageID);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.DataSetType;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(dataSetType);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.RequestedSOPInstanceUID;
			Attribute aa = new UniqueIdentifierAttribute(t);
			aa.addValue(instanceUID);
			a.put(t,aa);
		}
		bytes = PMDcmTools.getCommandMessageBytes(a);
	}
	
	public byte[] getBytes() {
		return bytes;
	}
}
