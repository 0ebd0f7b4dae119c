package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Integer String (IS) attribute.
 */
public class IntegerStringAttribute extends StringAttribute {

	/** @param t the tag */
	public IntegerStringAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public IntegerStringAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public IntegerStringAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.IS; }

	@Override
	protected boolean trimLeading() { return true; }
}
