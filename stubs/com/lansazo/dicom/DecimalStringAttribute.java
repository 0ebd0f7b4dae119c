package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Decimal String (DS) attribute.
 */
public class DecimalStringAttribute extends StringAttribute {

	/** @param t the tag */
	public DecimalStringAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public DecimalStringAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public DecimalStringAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.DS; }

	@Override
	protected boolean trimLeading() { return true; }
}
