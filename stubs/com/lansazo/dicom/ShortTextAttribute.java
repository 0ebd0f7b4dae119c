package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Short Text (ST) attribute.
 */
public class ShortTextAttribute extends StringAttribute {

	/** @param t the tag */
	public ShortTextAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public ShortTextAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public ShortTextAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.ST; }
}
