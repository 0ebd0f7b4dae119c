package com.lansazo.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomOutputStream;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;

/**
 * Stand-in for the DICOM toolkit's base of request commands: hands out message IDs and encodes
 * command sets with their group length.
 */
public abstract class RequestCommandMessage implements CommandMessage {

	private static int s_NextMessageID = 1;

	/** @return a message ID not used before by this process (1 to 65535, then from 1 again) */
	public static synchronized int getNextAvailableMessageID() {
		int id = s_NextMessageID;
		s_NextMessageID = id >= 0xffff ? 1 : id + 1;
		return id;
	}

	/**
	 * Encodes a command set in implicit VR little endian, with Command Group Length (0000,0000)
	 * set to the length of the elements after it.
	 */
	public static byte[] encodeCommand(AttributeList list) throws DicomException {
		try {
			AttributeList body = new AttributeList();
			body.putAll(list);
			body.remove(TagFromName.CommandGroupLength);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DicomOutputStream o = new DicomOutputStream(b, null, TransferSyntax.ImplicitVRLittleEndian);
			body.write(o);
			byte[] rest = b.toByteArray();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DicomOutputStream o2 = new DicomOutputStream(all, null, TransferSyntax.ImplicitVRLittleEndian);
			UnsignedLongAttribute gl = new UnsignedLongAttribute(TagFromName.CommandGroupLength);
			gl.addValue(rest.length);
			gl.write(o2);
			o2.write(rest);
			o2.flush();
			return all.toByteArray();
		} catch (IOException e) {
			throw new DicomException("Cannot encode command: " + e.getMessage());
		}
	}

	/** Adds a US element. */
	protected static void putUS(AttributeList l, AttributeTag t, int v) throws DicomException {
		Attribute a = new UnsignedShortAttribute(t);
		a.addValue(v);
		l.put(a);
	}

	/** Adds a UI element. */
	protected static void putUI(AttributeList l, AttributeTag t, String v) throws DicomException {
		Attribute a = new UniqueIdentifierAttribute(t);
		a.addValue(v);
		l.put(a);
	}
}
