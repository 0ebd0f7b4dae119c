/*
 * Encodes an N-GET request command set that asks a printer for a fixed list of status and identity
 * attributes. The constructor builds everything at once. It sets fixed SOP class and instance
 * UIDs, a fresh message ID and a DataSetType of 0x0101, as an N-GET request carries no data set.
 * It also adds an Attribute Identifier List naming the nine wanted tags. Field initializers run
 * first, so the UID, command field and message ID are ready when encoded.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.AttributeTagAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.MessageServiceElementCommand;
import com.lansazo.network.RequestCommandMessage;

public class PMPrinterRequestCommandMessage  extends RequestCommandMessage {
	
	/**
	 * Tag (0000,0000), the command group length, written out by number instead of taken from
	 * TagFromName.
	 */
	private static final AttributeTag groupLengthTag = new AttributeTag(0x0000,0x0000);
	private int groupLength;

	private byte[] bytes;
	
	private String requestedSOPClassUID = "1.2.840.10008.5.1.1.16";
	
	private int commandField = MessageServiceElementCommand.N_GET_RQ;
	
	/**
	 * One ID per object; getMessageID returns the one encoded in the constructor.
	 */
	private int messageID = getNextAvailableMessageID();
	
	private int priority = 0;
	
	public PMPrinterRequestCommandMessage() throws Exception {
		
		int dataSetType = 0x101;
		// Nine tags, listed in the order they are placed in the Attribute Identifier List; editing
		// this array changes what the request asks the printer to return.
		AttributeTag[] at = {
			TagFromName.PrinterStatus,
			TagFromName.PrinterStatusInfo,
			TagFromName.PrinterName,
			TagFromName.Manufacturer,
			TagFromName.ManufacturerModelName,
			TagFromName.DeviceSerialNumber,
			TagFromName.SoftwareVersion,
			TagFromName.DateOfLastCalibration,
			TagFromName.TimeOfLastCalibration };
		
		AttributeList a = new AttributeList();
        {
			AttributeTag t = groupLengthTag;
			Attribute aa = new UnsignedLongAttribute(t);
			aa.addValue(0);
			a.put(t,aa);
		}
        {
			AttributeTag t = TagFromName.RequestedSOPClassUID;
			Attribute aa = new UniqueIdentifierAttribute(t);
			aa.addValue(requestedSOPClassUID);
			a.put(aa);
		}
        {
			AttributeTag t = TagFromName.CommandField;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(commandField);
			a.put(t,aa);
		}
        {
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
        }
        {
        	// The requested instance is a fixed UID rather than a parameter, so every request from
        	// this class targets the same printer instance.
        	Attribute aa = new UniqueIdentifierAttribute(TagFromName.RequestedSOPInstanceUID);
        	aa.addValue("1.2.840.10008.5.1.1.17");
        	a.put(aa);
        }
        {
			// One AttributeTagAttribute holds all nine tags as its values, added in array order.
			AttributeTagAttribute aa = new AttributeTagAttribute(TagFromName.AttributeIdentifierList);
			for(int aI = 0; aI < at.length; aI++) {
				aa.addValue(at[aI]);
			}
			a.put(aa);
		}
		
		bytes = PMDcmTools.getCommandMessageBytes(a);
	}
	
	public String getRequestedSOPClassUID() {
		return requestedSOPClassUID;
	}
	
	public int getCommandField() {
		return commandField;
	}
	
	public int getMessageID() {
		return messageID;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
}
