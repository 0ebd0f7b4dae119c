/*
 * Builds an N-SET request that fills one image box with a grayscale image. The constructor encodes
 * the command set aimed at the image box instance UID it is given, with a fresh message ID and a
 * DataSetType of 1, so a data set is expected. getAttributeListBytes then encodes that data set:
 * the box position, an optional requested size and a one-item Basic Grayscale Image Sequence.
 * StorageMsgOut helpers fill that item's pixel attributes from the image.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DecimalStringAttribute;
import com.lansazo.dicom.IntegerStringAttribute;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.IdentifierMessage;
import com.lansazo.network.MessageServiceElementCommand;
import com.lansazo.network.RequestCommandMessage;

import sellemex.types.CDecodedImage;

public class PMImageBoxNSetCommandMessage extends RequestCommandMessage {
	
	private byte[] bytes;
	
	private int commandField = MessageServiceElementCommand.N_SET_RQ;
	
	/**
	 * Drawn once per object; getMessageID returns the value encoded in the command set.
	 */
	private int messageID = getNextAvailableMessageID();
	
	/**
	 * instanceUID names the image box to modify; the SOP class UID is fixed in the body and not
	 * kept in a field.
	 */
	public PMImageBoxNSetCommandMessage(String instanceUID) throws Exception {
		
		String sopClassUID = "1.2.840.10008.5.1.1.4";
	    int dataSetType = 1;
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
			AttributeTag t = TagFromName.RequestedSOPInstanceUID;
			Attribute aa = new UniqueIdentifierAttribute(t);
			aa.addValue(instanceUID);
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

		bytes = PMDcmTools.getCommandMessageBytes(a);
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
     * Encodes with IdentifierMessage for aeTitle. Each call rebuilds the data set from image, but
     * the message ID in the command set stays the one drawn at construction.
     */
    public byte[] getAttributeListBytes(int boxPosition, double requestedImageSize, CDecodedImage image, String aeTitle) throws Exception {
    	AttributeList a =new AttributeList();
		
		{
			AttributeTag t = TagFromName.ImageBoxPosition;
			Attribute aa = new UnsignedShortAttribute(t);
			aa.addValue(boxPosition);
			a.put(aa);
		}
		// Sizes of 0 or below, and NaN, fail this test and leave RequestedImageSize out; a size of
		// 150.0 is added as the string "150.0".
		if (requestedImageSize > 0.0) {
			AttributeTag t = TagFromName.RequestedImageSize;
			Attribute aa = new DecimalStringAttribute(t);
			aa.addValue(Double.toString(requestedImageSize));
			a.put(aa);
		}
		
		SequenceAttribute bgis = new SequenceAttribute(TagFromName.BasicGrayscaleImageSequence);
		AttributeList bgiss = new AttributeList();
		{
			// The band count drives both SamplesPerPixel and, through StorageMsgOut, the
			// photometric interpretation, so the two agree.
			int numBands = image.getNumBands();
			{
        		Attribute aa = new UnsignedShortAttribute(TagFromName.SamplesPerPixel);
        		aa.addValue(numBands);
        		bgiss.put(aa);
			}
			StorageMsgOut.setPhotometricInterpretation(numBands, bgiss);
			
	        int width = image.getWidth();
	        int height = image.getHeight();
        	{
	        	Attribute aa = new UnsignedShortAttribute(TagFromName.Rows);
	        	// Rows takes the height and Columns the width, each cast to short before being
	        	// added.
	        	aa.addValue((short)height);
        		bgiss.put(aa);
	        }

	        {
	        	Attribute aa = new UnsignedShortAttribute(TagFromName.Columns);
	        	aa.addValue((short)width);
        		bgiss.put(aa);
	        }
	        
            // assume square aspect ratio
        	{
	            Attribute aa = new IntegerStringAttribute(TagFromName.PixelAspectRatio);
	            aa.addValue("1");
	            aa.addValue("1");
        		bgiss.put(aa);
	        }
	        
	        
	        // Bit depth and maximum sample value come from image, so the bit-related tags follow
	        // the decoded image rather than a fixed depth.
	        StorageMsgOut.setBitRelatedTags(image.getBitsPerPixel(),image.getMaxValue(),bgiss);
	        
        	// Pixel data goes into the sequence item, not the top-level list, next to the tags
        	// that describe it.
        	StorageMsgOut.setPixelData(image, false, true, bgiss, false);
		}
		bgis.addItem(bgiss);
		a.put(bgis);
		
		// Prints the whole data set, pixel data attribute included, to standard output on every
		// call.
		System.out.println("PMImageBoxNSetCommandMessage:getAttributeListBytes:\n"+a.toString());
		return new IdentifierMessage(a,aeTitle).getBytes();
    }
}
