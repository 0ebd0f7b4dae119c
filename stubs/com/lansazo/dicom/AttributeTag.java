package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's attribute tag: a (group, element) pair as in PS3.5 section 7.1.
 * Tags order by group, then element, which is the order attributes are encoded in a data set.
 */
public class AttributeTag implements Comparable<AttributeTag>, java.io.Serializable {

	private final int m_Group;
	private final int m_Element;

	/**
	 * @param group the 16-bit group number
	 * @param element the 16-bit element number
	 */
	public AttributeTag(int group, int element) {
		m_Group = group & 0xffff;
		m_Element = element & 0xffff;
	}

	/** @return the group number */
	public int getGroup() { return m_Group; }

	/** @return the element number */
	public int getElement() { return m_Element; }

	/** @return true for an odd (private) group */
	public boolean isPrivate() { return (m_Group & 1) != 0; }

	/** @return the group and element packed as one 32-bit value */
	public int getValue() { return (m_Group << 16) | m_Element; }

	@Override
	public int compareTo(AttributeTag o) {
		if (m_Group != o.m_Group) return m_Group < o.m_Group ? -1 : 1;
		if (m_Element != o.m_Element) return m_Element < o.m_Element ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeTag && ((AttributeTag)o).m_Group == m_Group && ((AttributeTag)o).m_Element == m_Element;
	}

	@Override
	public int hashCode() { return getValue(); }

	@Override
	public String toString() {
		return String.format("(0x%04x,0x%04x)", m_Group, m_Element);
	}
}
