package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Floating Point Single (FL) attribute.
 */
public class FloatSingleAttribute extends BinaryNumberAttribute {

	/** @param t the tag */
	public FloatSingleAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the values from a stream. */
	public FloatSingleAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t, vl, i);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.FL; }

	@Override
	protected int getBytesPerValue() { return 4; }

	@Override
	protected boolean isFloat() { return true; }

	@Override
	protected Number readOne(DicomInputStream i) throws IOException { return Double.valueOf(Float.intBitsToFloat((int)i.readUnsigned32())); }

	@Override
	protected void writeOne(DicomOutputStream o, Number v) throws IOException { o.writeUnsigned32(Float.floatToIntBits(v.floatValue()) & 0xffffffffL); }
}
