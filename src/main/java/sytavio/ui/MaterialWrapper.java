/*
 * Wraps a Material for list display as "name (brand)" and sorts by that text, so "Zinc (A)"
 * precedes "alloy (B)" because uppercase sorts first.
 */
package sytavio.ui;

import evronia.typesg.Material;

class MaterialWrapper implements Comparable
{
	private Material	m_Material;
	
	public MaterialWrapper(Material room)
	{
		m_Material = room;
	}
	
	public String toString()
	{
		return m_Material.getProductName() + " (" + m_Material.getBrand() + ")";
	}
	
	public int compareTo(Object other)
	{
		return toString().compareTo(other.toString());
	}
	
	public Material getMaterial()
	{
		return m_Material;
	}
}
