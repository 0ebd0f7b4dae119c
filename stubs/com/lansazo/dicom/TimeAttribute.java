package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Time (TM) attribute.
 */
public class TimeAttribute extends StringAttribute {

	/** @param t the tag */
	public TimeAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public TimeAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public TimeAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.TM; }
}
