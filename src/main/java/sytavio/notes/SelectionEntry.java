package sytavio.notes;

import java.io.Serializable;

import sytavio.enums.ToothSiteType;

/**
 * An entry in a tooth selection.
 */
public final class SelectionEntry implements Serializable, Comparable
{
	static final long serialVersionUID = 1L;
	
	/**
	 * Compares this SelectionEntry with another one based on the values of the member variables.
	 * 
	 * @return
	 *          a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 */	
	public int compareTo(Object a)
	{
		if (a==null || !(a instanceof SelectionEntry))
			throw new IllegalArgumentException();
		
		SelectionEntry a1=(SelectionEntry)a;
			
		//the tooth sites, in reverse order
		if (this.m_ToothSite != null && a1.m_ToothSite !=null)
		{
			int cmp=this.m_ToothSite.compareTo(a1.m_ToothSite)*-1;
			if (cmp != 0)
				return cmp;
		}
		
		//the AreaSets
		if (this.m_Areas!=null && a1.m_Areas!=null)
		{
			int cmp=this.m_Areas.compareTo(a1.m_Areas);
			if (cmp != 0)
				return cmp;
		}
			
		//The MucosalSets
		if (this.m_MucosalAreas!=null && a1.m_MucosalAreas!=null)
		{
			int cmp=this.m_MucosalAreas.compareTo(a1.m_MucosalAreas);
			if (cmp != 0)
				return cmp;
		}
			
		//The ExtraoralSets
		if (this.m_ExtraoralAreas!=null && a1.m_ExtraoralAreas!=null)
		{
			int cmp=this.m_ExtraoralAreas.compareTo(a1.m_ExtraoralAreas);
			if (cmp != 0)
				return cmp;
		}
		
		//the primary booleans
		if(this.m_Primary==a1.m_Primary)
			return 0;
		else
			if(m_Primary)
				return -1;
			else
				return 1;
	}
		
	/**
	 * Compares this SelectionEntry with o based on the values of the member variables.
	 * 
	 * @return
	 *          true, if this object is equal to the parameter, otherwise false.
	 */
	public boolean equals(Object o)
	{
		if (o==null || !(o instanceof SelectionEntry))
			return false;
		
		SelectionEntry i=(SelectionEntry)o;
		
		// Tooth sites are compared by reference. The area sets use their own equals; for
		// MucosalAreaSet that means sharing the same BitSet. A null m_Areas, m_MucosalAreas or
		// m_ExtraoralAreas on this object throws NullPointerException.
		return this.m_ToothSite==i.m_ToothSite && this.m_Areas.equals(i.m_Areas) && this.m_MucosalAreas.equals(i.m_MucosalAreas) && this.m_ExtraoralAreas.equals(i.m_ExtraoralAreas) && this.m_Primary==i.m_Primary;
	}

	/**
	 * Returns a hash code for this Object.
	 */
	public int hashCode()
	{
		// m_ExtraoralAreas and m_Primary are left out, which is allowed because equal objects
		// still get equal hashes. A null m_ToothSite throws NullPointerException here.
		return m_ToothSite.intValue()+m_Areas.hashCode()+m_MucosalAreas.hashCode();
	}
	
	/** the selected tooth site */
	private ToothSiteType m_ToothSite;
	
	/** The selected areas. If the tooth site is planar this entry is empty */
	private AreaSet m_Areas;
	
	/** The selected mucosal areas*/
	private MucosalAreaSet m_MucosalAreas;
	
	/** The selected extraoral areas*/
	private ExtraoralAreaSet m_ExtraoralAreas;
	
	/** Marks if this is the primary selection entry or not */
	private boolean m_Primary;
	
	/**
	 * Constructs a SelectionEntry for an mucosal selection.
	 */
	public SelectionEntry(MucosalAreaSet mucosalAreas)
	{
		m_Primary=false;
		m_ToothSite=ToothSiteType.NONE;
		m_Areas=new AreaSet();
		m_MucosalAreas=mucosalAreas;
		m_ExtraoralAreas=new ExtraoralAreaSet();
	}
	
	/**
	 * Constructs a SelectionEntry for an extraoral selection.
	 */
	public SelectionEntry(ExtraoralAreaSet extraoralAreas)
	{
		m_Primary=false;
		m_ToothSite=ToothSiteType.NONE;
		m_Areas=new AreaSet();
		m_MucosalAreas=new MucosalAreaSet();
		m_ExtraoralAreas=extraoralAreas;
	}
	
	/**
	 * Constructs a SelectionEntry for the given parameters.
	 */
	public SelectionEntry(boolean primary, ToothSiteType ts, AreaSet areas)
	{
		m_Primary=primary;
		m_ToothSite=ts;
		m_Areas=areas;
		m_MucosalAreas=new MucosalAreaSet();
		m_ExtraoralAreas=new ExtraoralAreaSet();
	}
	
	/**
	 * Constructs a SelectionEntry for the given parameters.
	 */
	public SelectionEntry(boolean primary, ToothSiteType ts, AreaSet areas, MucosalAreaSet mucosal)
	{
		m_Primary=primary;
		m_ToothSite=ts;
		m_Areas=areas;
		m_MucosalAreas=mucosal;
		// m_ExtraoralAreas starts as an empty set with this constructor.
		m_ExtraoralAreas=new ExtraoralAreaSet();
	}
	
	/**
	 * Constructs a SelectionEntry for the given parameters.
	 */
	public SelectionEntry(boolean primary, ToothSiteType ts, AreaSet areas, MucosalAreaSet mucosal, ExtraoralAreaSet extraoral)
	{
		m_Primary=primary;
		m_ToothSite=ts;
		m_Areas=areas;
		m_MucosalAreas=mucosal;
		m_ExtraoralAreas=extraoral;
	}
	
	/**
	 * returns true, if this selection is primary
	 */
	public boolean isPrimary()
	{
		return m_Primary;
	}
	
	/**
	 * Sets the primary flag.
	 */
	public void setPrimary(boolean primary)
	{
		m_Primary=primary;
	}
	
	/**
	 * returns the selected ToothSiteType.
	 */
	public ToothSiteType getToothSite()
	{
		return m_ToothSite;
	}
	
	/**
	 * returns the selected areas of this site.
	 */
	public AreaSet getAreas()
	{
		return  m_Areas;
	}
	
	/**
	 * return the selected mucosal areas
	 */
	public MucosalAreaSet getMucosalAreas()
	{
		return m_MucosalAreas;
	}
	
	/**
	 * return the selected extraoral areas
	 */
	public ExtraoralAreaSet getExtraoralAreas()
	{
		return m_ExtraoralAreas;
	}
}
