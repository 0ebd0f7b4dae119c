package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Date Time (DT) attribute.
 */
public class DateTimeAttribute extends StringAttribute {

	/** @param t the tag */
	public DateTimeAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public DateTimeAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public DateTimeAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.DT; }
}
