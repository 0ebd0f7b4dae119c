package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Unsigned Short (US) attribute.
 */
public class UnsignedShortAttribute extends BinaryNumberAttribute {

	/** @param t the tag */
	public UnsignedShortAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the values from a stream. */
	public UnsignedShortAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t, vl, i);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.US; }

	@Override
	protected int getBytesPerValue() { return 2; }

	@Override
	protected Number readOne(DicomInputStream i) throws IOException { return Long.valueOf(i.readUnsigned16()); }

	@Override
	protected void writeOne(DicomOutputStream o, Number v) throws IOException { o.writeUnsigned16(v.intValue()); }
}
