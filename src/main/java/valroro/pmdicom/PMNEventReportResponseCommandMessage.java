/*
 * Encodes an N-EVENT-REPORT response command set. It implements CommandMessage directly rather
 * than extending RequestCommandMessage, so it draws no message ID of its own. Instead it echoes
 * the ID of the request being answered. The class UID, instance UID, status and data set type all
 * come from the caller.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.CommandMessage;
import com.lansazo.network.MessageServiceElementCommand;

public class PMNEventReportResponseCommandMessage implements CommandMessage {
	private byte[] bytes;
	
	/**
	 * messageIDReceived has to be the Message ID of the incoming event report, since it goes into
	 * MessageIDBeingRespondedTo; status is encoded as an unsigned short, for example 0 for
	 * success.
	 */
	public PMNEventReportResponseCommandMessage(String affectedSOPClassUID,String affectedSOPInstanceUID, int messageIDReceived,int dataSetType,int status) throws Exception {
		int commandField = MessageServiceElementCommand.N_EVENT_REPORT_RSP;

		AttributeList a = new AttributeList();
        {
			AttributeTag t = TagFromName.GroupLength;
			Attribute aa = new UnsignedLongAttribute(t);
			aa.addValue(0);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.AffectedSOPClassUID;
			Attribute aa = new UniqueIdentifierAttribute(t);
			aa.addValue(affectedSOPClassUID);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.CommandField;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(commandField);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.MessageIDBeingRespondedTo;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(messageIDReceived);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.DataSetType;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(dataSetType);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.Status;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(status);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.AffectedSOPInstanceUID;
			Attribute aa = new UniqueIdentifierAttribute(t);
			aa.addValue(affectedSOPInstanceUID);
			a.put(t,aa);
		}
		// Encoded once at construction; getBytes returns that array.
		bytes = PMDcmTools.getCommandMessageBytes(a);
	}
		
	public byte[] getBytes() {
		return bytes;
	}
}
