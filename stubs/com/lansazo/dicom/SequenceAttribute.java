package com.lansazo.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the DICOM toolkit's Sequence (SQ) attribute: a list of items, each a data set.
 * Sequences are written with undefined length: every item as (FFFE,E000) with undefined length,
 * its data set and an item delimitation (FFFE,E00D), then a sequence delimitation (FFFE,E0DD),
 * as PS3.5 section 7.5 allows.
 */
public class SequenceAttribute extends Attribute {

	private final List<SequenceItem> m_Items = new ArrayList<SequenceItem>();

	/** @param t the tag */
	public SequenceAttribute(AttributeTag t) {
		super(t);
		valueLength = 0xffffffffL;
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.SQ; }

	/** Adds an item. @param l the item's data set */
	public void addItem(AttributeList l) {
		m_Items.add(new SequenceItem(l));
		valueMultiplicity = m_Items.size();
	}

	/** Adds an item read at a stream offset. */
	public void addItem(AttributeList l, long byteOffset) {
		m_Items.add(new SequenceItem(l, byteOffset));
		valueMultiplicity = m_Items.size();
	}

	/** Adds an item. @param i the item */
	public void addItem(SequenceItem i) {
		m_Items.add(i);
		valueMultiplicity = m_Items.size();
	}

	/** @return an iterator over the SequenceItems */
	public Iterator iterator() { return m_Items.iterator(); }

	/** @return the number of items */
	public int getNumberOfItems() { return m_Items.size(); }

	/** @return the item at index i */
	public SequenceItem getItem(int i) { return m_Items.get(i); }

	@Override
	public void removeValues() {
		m_Items.clear();
		valueMultiplicity = 0;
	}

	@Override
	public String[] getStringValues() { return new String[0]; }

	@Override
	public String getDelimitedStringValuesOrEmptyString() { return ""; }

	/** The length as written is undefined (0xFFFFFFFF). */
	@Override
	public long getPaddedVL() { return 0xffffffffL; }

	@Override
	public void write(DicomOutputStream o) throws DicomException, IOException {
		writeBase(o);
		for (SequenceItem i : m_Items) {
			o.writeItemTag(0xE000, 0xffffffffL);
			i.getAttributeList().write(o);
			o.writeItemTag(0xE00D, 0);
		}
		o.writeItemTag(0xE0DD, 0);
	}

	/**
	 * @return the named attribute of the only item of the sequence, or null when the sequence is
	 *         null, has not exactly one item, or the item lacks it
	 */
	public static Attribute getNamedAttributeFromWithinSequenceWithSingleItem(SequenceAttribute s, AttributeTag t) {
		if (s == null || s.getNumberOfItems() != 1) return null;
		AttributeList l = s.getItem(0).getAttributeList();
		return l == null ? null : l.get(t);
	}

	/** @return the named attribute of the only item of the named sequence in the list, or null */
	public static Attribute getNamedAttributeFromWithinSequenceWithSingleItem(AttributeList list, AttributeTag seq, AttributeTag t) {
		Attribute a = list == null ? null : list.get(seq);
		return a instanceof SequenceAttribute ? getNamedAttributeFromWithinSequenceWithSingleItem((SequenceAttribute)a, t) : null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(tag + " SQ " + m_Items.size() + " item(s)");
		for (SequenceItem i : m_Items) sb.append("\n  > ").append(i.getAttributeList().toString().trim().replace("\n", "\n  > "));
		return sb.toString();
	}
}
