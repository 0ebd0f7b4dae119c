/*
 * Builds an N-CREATE request for a film session in two encoded parts. The constructor produces the
 * command set with a fresh message ID and a DataSetType of 1, which announces a data set.
 * getAttributeListBytes produces that data set with the copy count and print priority. Field
 * initializers run before the constructor, so the UID, command field and message ID are set when
 * they are encoded.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.IntegerStringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.IdentifierMessage;
import com.lansazo.network.MessageServiceElementCommand;
import com.lansazo.network.RequestCommandMessage;

public class PMFilmSessionRequestCommandMessage extends RequestCommandMessage {
	
	private static final AttributeTag groupLengthTag = new AttributeTag(0x0000,0x0000);
	private byte[] bytes;
	
	private String affectedSOPClassUID = "1.2.840.10008.5.1.1.1";
	
	private int commandField = MessageServiceElementCommand.N_CREATE_RQ;
	
	/**
	 * Taken once per object, so each film session request carries its own ID and getMessageID
	 * returns the encoded one.
	 */
	private int messageID = getNextAvailableMessageID();
	
	public PMFilmSessionRequestCommandMessage() throws Exception {
		
	    int dataSetType = 1;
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

		// Kept as the encoded command set; getBytes hands back this array.
		bytes = PMDcmTools.getCommandMessageBytes(a);
	}
	
	public String getAffectedSOPClassUID() {
		return affectedSOPClassUID;
	}
	
	public int getCommandField() {
		return commandField;
	}
	
	public int getMessageID() {
		return messageID;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
    
    /**
     * Encodes a data set of two attributes with IdentifierMessage for aeTitle; the copy count
     * arrives as a short, e.g. 2, and goes into an Integer String attribute.
     */
    public byte[] getAttributeListBytes(short nrOfCopies, String aeTitle) throws Exception {
    	AttributeList a =new AttributeList();
		
		{
			AttributeTag t = TagFromName.NumberOfCopies;
			Attribute aa = new IntegerStringAttribute(t);
			aa.addValue(nrOfCopies);
			a.put(t,aa);
		}

		{
			// Print priority is fixed to HIGH for every session.
			AttributeTag t = TagFromName.PrintPriority;
			Attribute aa = new CodeStringAttribute(t);
			aa.addValue("HIGH");
			a.put(t,aa);
		}
		
		return new IdentifierMessage(a,aeTitle).getBytes();
    }
}
