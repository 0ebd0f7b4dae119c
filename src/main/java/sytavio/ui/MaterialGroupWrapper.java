/*
 * Wraps a MaterialGroupType for the group list, showing its asString text and ordering by that
 * text in String order.
 */
package sytavio.ui;

import sytavio.enums.MaterialGroupType;

class MaterialGroupWrapper implements Comparable
{
	private MaterialGroupType	m_MaterialGroup;
	
	public MaterialGroupWrapper(MaterialGroupType mt)
	{
		m_MaterialGroup = mt;
	}
	
	public String toString()
	{
		return m_MaterialGroup.asString();
	}
	
	public int compareTo(Object other)
	{
		return toString().compareTo(other.toString());
	}
	
	public MaterialGroupType getMaterialGroup()
	{
		return m_MaterialGroup;
	}
}
