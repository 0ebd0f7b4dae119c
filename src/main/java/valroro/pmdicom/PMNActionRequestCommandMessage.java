/*
 * Encodes a general N-ACTION request command set from the caller's SOP class UID, instance UID,
 * action type and data set type. Only the encoded bytes are exposed. Any data set that dataSetType
 * announces is not built here.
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

public class PMNActionRequestCommandMessage extends RequestCommandMessage {
	
	private byte[] bytes;
	
	/**
	 * Apart from the command field and the message ID, every command value comes from the caller.
	 * The message ID is drawn once per object and is not stored in a field, so only the encoded
	 * bytes carry it.
	 */
	public PMNActionRequestCommandMessage(String sopClassUID,int dataSetType,String instanceUID,short actionTypeID) throws Exception {
		int    commandField = MessageServiceElementCommand.N_ACTION_RQ;
		int    messageID = getNextAvailableMessageID();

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
        {
			// actionTypeID is passed as a short and added as an unsigned short attribute.
			AttributeTag t = TagFromName.ActionTypeID;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(actionTypeID);
			a.put(t,aa);
		}
		// Built once at construction; getBytes returns this same array.
		bytes = PMDcmTools.getCommandMessageBytes(a);
	}
	
	public byte[] getBytes() {
		return bytes;
	}
}
