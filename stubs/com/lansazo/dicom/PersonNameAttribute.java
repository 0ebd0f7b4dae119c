package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Person Name (PN) attribute.
 */
public class PersonNameAttribute extends StringAttribute {

	/** @param t the tag */
	public PersonNameAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public PersonNameAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public PersonNameAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.PN; }
}
