package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Long String (LO) attribute.
 */
public class LongStringAttribute extends StringAttribute {

	/** @param t the tag */
	public LongStringAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public LongStringAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public LongStringAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.LO; }

	@Override
	protected boolean trimLeading() { return true; }
}
