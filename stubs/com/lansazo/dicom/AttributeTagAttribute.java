package com.lansazo.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DICOM toolkit's Attribute Tag (AT) attribute: values are tags, each written as
 * a 16-bit group and a 16-bit element.
 */
public class AttributeTagAttribute extends Attribute {

	private final List<AttributeTag> values = new ArrayList<AttributeTag>();

	/** @param t the tag */
	public AttributeTagAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the values from a stream. */
	public AttributeTagAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t);
		for (long k = 0; k + 4 <= vl; k += 4) {
			int g = i.readUnsigned16();
			int e = i.readUnsigned16();
			values.add(new AttributeTag(g, e));
		}
		update();
	}

	private void update() {
		valueMultiplicity = values.size();
		valueLength = values.size() * 4L;
	}

	/** Adds a tag value. @param t the tag */
	public void addValue(AttributeTag t) throws DicomException {
		values.add(t);
		update();
	}

	/** Adds a tag value given as group and element. */
	public void addValue(int group, int element) throws DicomException {
		addValue(new AttributeTag(group, element));
	}

	@Override
	public void addValue(String v) throws DicomException {
		// Accepts "(gggg,eeee)", "gggg,eeee" or "ggggeeee" in hexadecimal.
		String s = v.replaceAll("[()\\s]", "").replace("0x", "");
		try {
			if (s.contains(",")) {
				String[] p = s.split(",");
				addValue(new AttributeTag(Integer.parseInt(p[0], 16), Integer.parseInt(p[1], 16)));
			} else {
				long l = Long.parseLong(s, 16);
				addValue(new AttributeTag((int)(l >> 16), (int)l));
			}
		} catch (RuntimeException e) {
			throw new DicomException("Not a tag: " + v);
		}
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.AT; }

	@Override
	public long getPaddedVL() { return values.size() * 4L; }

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
	public void write(DicomOutputStream o) throws DicomException, IOException {
		writeBase(o);
		for (AttributeTag t : values) {
			o.writeUnsigned16(t.getGroup());
			o.writeUnsigned16(t.getElement());
		}
	}
}
