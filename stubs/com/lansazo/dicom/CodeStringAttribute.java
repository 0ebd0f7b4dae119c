package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Code String (CS) attribute.
 */
public class CodeStringAttribute extends StringAttribute {

	/** @param t the tag */
	public CodeStringAttribute(AttributeTag t) {
		super(t);
	}

	/** @param t the tag @param cs the character set */
	public CodeStringAttribute(AttributeTag t, SpecificCharacterSet cs) {
		super(t, cs);
	}

	/** Reads the value from a stream. */
	public CodeStringAttribute(AttributeTag t, long vl, DicomInputStream i, SpecificCharacterSet cs) throws IOException, DicomException {
		super(t, vl, i, cs);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.CS; }

	@Override
	protected boolean trimLeading() { return true; }
}
