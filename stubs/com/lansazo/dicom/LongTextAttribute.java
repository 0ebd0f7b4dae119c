package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Long Text (LT) attribute.
 */
public class LongTextAttribute extends StringAttribute {

	/** @param t the tag */
	public LongTextAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public LongTextAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public LongTextAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.LT; }
}
