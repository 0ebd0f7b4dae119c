package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Age String (AS) attribute.
 */
public class AgeStringAttribute extends StringAttribute {

	/** @param t the tag */
	public AgeStringAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public AgeStringAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public AgeStringAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.AS; }
}
