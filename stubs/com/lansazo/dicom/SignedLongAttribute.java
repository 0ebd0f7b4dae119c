package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Signed Long (SL) attribute.
 */
public class SignedLongAttribute extends BinaryNumberAttribute {

	/** @param t the tag */
	public SignedLongAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the values from a stream. */
	public SignedLongAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t, vl, i);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.SL; }

	@Override
	protected int getBytesPerValue() { return 4; }

	@Override
	protected Number readOne(DicomInputStream i) throws IOException { return Long.valueOf((int)i.readUnsigned32()); }

	@Override
	protected void writeOne(DicomOutputStream o, Number v) throws IOException { o.writeUnsigned32(v.longValue()); }
}
