package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Signed Short (SS) attribute.
 */
public class SignedShortAttribute extends BinaryNumberAttribute {

	/** @param t the tag */
	public SignedShortAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the values from a stream. */
	public SignedShortAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t, vl, i);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.SS; }

	@Override
	protected int getBytesPerValue() { return 2; }

	@Override
	protected Number readOne(DicomInputStream i) throws IOException { return Long.valueOf((short)i.readUnsigned16()); }

	@Override
	protected void writeOne(DicomOutputStream o, Number v) throws IOException { o.writeUnsigned16(v.intValue()); }
}
