package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's sequence item: the data set of one item, and where the item
 * started in the stream it was read from (DICOMDIR records are addressed by that offset).
 */
public class SequenceItem implements java.io.Serializable {

	private final AttributeList m_List;
	private long m_ByteOffset;

	/** @param l the item's data set */
	public SequenceItem(AttributeList l) {
		m_List = l;
	}

	/** @param l the item's data set @param byteOffset where its item tag starts in the stream */
	public SequenceItem(AttributeList l, long byteOffset) {
		m_List = l;
		m_ByteOffset = byteOffset;
	}

	/** @return the item's data set */
	public AttributeList getAttributeList() { return m_List; }

	/** @return the offset of the item tag in the stream it was read from, 0 when built in memory */
	public long getByteOffset() { return m_ByteOffset; }

	@Override
	public String toString() {
		return "Item" + (m_ByteOffset > 0 ? " @" + m_ByteOffset : "") + "\n" + m_List;
	}
}
