/*
 * Builds the two encoded parts of a DICOM N-CREATE request for a film box. The constructor encodes
 * the command set once, with a DataSetType of 1 to say a data set follows. getAttributeListBytes
 * encodes that data set from the caller's UIDs, orientation and values read from ae. Field
 * initializers run before the constructor body, so the SOP class UID, command field and message ID
 * are already set when the command list reads them.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.ShortTextAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.IdentifierMessage;
import com.lansazo.network.MessageServiceElementCommand;
import com.lansazo.network.RequestCommandMessage;

import sellemex.types.CDicomAe;

public class PMFilmBoxRequestCommandMessage extends RequestCommandMessage {
	
	private byte[] bytes;
	
	private String affectedSOPClassUID = "1.2.840.10008.5.1.1.2";
	
	private int commandField = MessageServiceElementCommand.N_CREATE_RQ;
	
	/**
	 * Drawn once per object from the inherited counter, so getMessageID reports exactly the ID
	 * encoded in the command set.
	 */
	private int messageID = getNextAvailableMessageID();
	
	private int priority = 0;
	
	public PMFilmBoxRequestCommandMessage() throws Exception {
		
		// In DICOM any value other than 0x0101 announces a data set after the command; here that
		// data set is what getAttributeListBytes produces.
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

		// Encoded once here, so every getBytes call returns this same array without rebuilding it.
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
	
	public int getPriority() {
		return priority;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
    
    /**
     * Encodes the film box attributes with IdentifierMessage for aeTitle. filmOrientation is
     * always added, while film size, magnification and smoothing come from keys 101, 102 and 106
     * of ae and are left out whenever ae returns null. The two referenced UIDs become the only
     * item of the referenced film session sequence.
     */
    public byte[] getAttributeListBytes(String referencedSOPClassUID, String referencedSOPInstanceUID, String aeTitle, CDicomAe ae, String filmOrientation) throws Exception {
    	AttributeList a =new AttributeList();
		
		// The Java literal holds one backslash, giving STANDARD\1,1, a layout with a single image
		// box; as a Short Text attribute it is added as one value.
		String imageDisplayFormat = "STANDARD\\1,1";
		{
			Attribute aa = new ShortTextAttribute(TagFromName.ImageDisplayFormat);
			aa.addValue(imageDisplayFormat);
			a.put(aa);
		}
		
        {
			Attribute aa = new CodeStringAttribute(TagFromName.FilmOrientation);
			aa.addValue(filmOrientation);
			a.put(aa);
		}
		
		{
			String value = ae.getStringAttrib(101);
			if (value != null) {
				Attribute aa = new CodeStringAttribute(TagFromName.FilmSizeID);
				aa.addValue(value);
				a.put(aa);
			}
		}
		
		String magnificationType = ae.getStringAttrib(102);
		{
			if (magnificationType != null) {
				Attribute aa = new CodeStringAttribute(TagFromName.MagnificationType);
				aa.addValue(magnificationType);
				a.put(aa);
			}
		}
		
		{
			// SmoothingType is sent only with cubic magnification, and equals is case-sensitive: a
			// key 102 value of "cubic" leaves it out even when key 106 has a value.
			if (magnificationType != null && magnificationType.equals("CUBIC")) {
				String value = ae.getStringAttrib(106);
				if (value != null) {
					Attribute aa = new CodeStringAttribute(TagFromName.SmoothingType);
					aa.addValue(value);
					a.put(aa);
				}
			}
		}
		
		{
			// Both densities are fixed to BLACK rather than read from ae.
			Attribute aa = new CodeStringAttribute(TagFromName.BorderDensity);
			aa.addValue("BLACK");
			a.put(aa);
		}
		{
			Attribute aa = new CodeStringAttribute(TagFromName.EmptyImageDensity);
			aa.addValue("BLACK");
			a.put(aa);
		}
		
		
			// The sequence gets exactly one item, built from referencedSOPClassUID and
			// referencedSOPInstanceUID.
			SequenceAttribute referencedFilmSessionSequence = new SequenceAttribute(TagFromName.ReferencedFilmSessionSequence);
			AttributeList rfsss = new AttributeList();
			{
				Attribute aa = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID);
				aa.addValue(referencedSOPClassUID);
				rfsss.put(aa);
			}
			{
				Attribute aa = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
				aa.addValue(referencedSOPInstanceUID);
				rfsss.put(aa);
			}
			
			referencedFilmSessionSequence.addItem(rfsss);
			a.put(referencedFilmSessionSequence);
		
		return new IdentifierMessage(a,aeTitle).getBytes();
    }
	
}
