package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Date (DA) attribute.
 */
public class DateAttribute extends StringAttribute {

	/** @param t the tag */
	public DateAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public DateAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public DateAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.DA; }
}
