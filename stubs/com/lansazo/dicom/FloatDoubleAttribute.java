package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Floating Point Double (FD) attribute.
 */
public class FloatDoubleAttribute extends BinaryNumberAttribute {

	/** @param t the tag */
	public FloatDoubleAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the values from a stream. */
	public FloatDoubleAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t, vl, i);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.FD; }

	@Override
	protected int getBytesPerValue() { return 8; }

	@Override
	protected boolean isFloat() { return true; }

	@Override
	protected Number readOne(DicomInputStream i) throws IOException { return Double.valueOf(Double.longBitsToDouble(i.readUnsigned64())); }

	@Override
	protected void writeOne(DicomOutputStream o, Number v) throws IOException { o.writeUnsigned64(Double.doubleToLongBits(v.doubleValue())); }
}
