package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Unique Identifier (UI) attribute.
 */
public class UniqueIdentifierAttribute extends StringAttribute {

	/** @param t the tag */
	public UniqueIdentifierAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public UniqueIdentifierAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public UniqueIdentifierAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.UI; }

	@Override
	protected byte getPadByte() { return 0; }
}
