package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Application Entity (AE) attribute.
 */
public class ApplicationEntityAttribute extends StringAttribute {

	/** @param t the tag */
	public ApplicationEntityAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public ApplicationEntityAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public ApplicationEntityAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.AE; }

	@Override
	protected boolean trimLeading() { return true; }
}
