package com.lansazo.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DICOM toolkit's base of the fixed-size binary number VRs (US, SS, UL, SL, FL,
 * FD): each value takes getBytesPerValue() bytes in the byte order of the transfer syntax.
 */
public abstract class BinaryNumberAttribute extends Attribute {

	/** The values, as Long for integer VRs and Double for floating point VRs. */
	protected List<Number> values = new ArrayList<Number>();

	/** @param t the tag */
	public BinaryNumberAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the values from a stream. */
	public BinaryNumberAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t);
		int n = (int)(vl / getBytesPerValue());
		for (int k = 0; k < n; k++) values.add(readOne(i));
		long rest = vl - (long)n * getBytesPerValue();
		if (rest > 0) i.skipInsistently(rest);
		update();
	}

	/** @return the bytes one value takes */
	protected abstract int getBytesPerValue();

	/** @return true for FL and FD */
	protected boolean isFloat() { return false; }

	/** Reads one value. */
	protected abstract Number readOne(DicomInputStream i) throws IOException;

	/** Writes one value. */
	protected abstract void writeOne(DicomOutputStream o, Number v) throws IOException;

	private void update() {
		valueMultiplicity = values.size();
		valueLength = (long)values.size() * getBytesPerValue();
	}

	@Override
	public void addValue(String v) throws DicomException {
		try {
			if (isFloat()) addValue(Double.parseDouble(v.trim()));
			else addValue(Long.parseLong(v.trim()));
		} catch (NumberFormatException e) {
			throw new DicomException("Not a number: " + v);
		}
	}

	@Override
	public void addValue(int v) throws DicomException { addValue((long)v); }

	@Override
	public void addValue(long v) throws DicomException {
		values.add(isFloat() ? (Number)Double.valueOf(v) : (Number)Long.valueOf(v));
		update();
	}

	@Override
	public void addValue(double v) throws DicomException {
		values.add(isFloat() ? (Number)Double.valueOf(v) : (Number)Long.valueOf((long)v));
		update();
	}

	@Override
	public void removeValues() {
		values.clear();
		update();
	}

	@Override
	public String[] getStringValues() {
		String[] r = new String[values.size()];
		for (int i = 0; i < r.length; i++) r[i] = values.get(i).toString();
		return r;
	}

	@Override
	public int[] getIntegerValues() {
		int[] r = new int[values.size()];
		for (int i = 0; i < r.length; i++) r[i] = values.get(i).intValue();
		return r;
	}

	@Override
	public long[] getLongValues() {
		long[] r = new long[values.size()];
		for (int i = 0; i < r.length; i++) r[i] = values.get(i).longValue();
		return r;
	}

	@Override
	public double[] getDoubleValues() {
		double[] r = new double[values.size()];
		for (int i = 0; i < r.length; i++) r[i] = values.get(i).doubleValue();
		return r;
	}

	@Override
	public short[] getShortValues() {
		short[] r = new short[values.size()];
		for (int i = 0; i < r.length; i++) r[i] = values.get(i).shortValue();
		return r;
	}

	@Override
	public long getPaddedVL() {
		return (long)values.size() * getBytesPerValue();
	}

	@Override
	public void write(DicomOutputStream o) throws DicomException, IOException {
		writeBase(o);
		for (Number v : values) writeOne(o, v);
	}
}
