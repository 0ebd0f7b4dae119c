package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Unlimited Text (UT) attribute.
 */
public class UnlimitedTextAttribute extends StringAttribute {

	/** @param t the tag */
	public UnlimitedTextAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public UnlimitedTextAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public UnlimitedTextAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.UT; }
}
