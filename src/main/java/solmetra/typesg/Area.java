/*
 * Holds one area row of three strings (an area ID, a language ID and a name), each with a size and
 * an index constant. It also carries a dirty flag that every setter raises and only setClean
 * lowers.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Area 	implements Serializable
{
	//Instance variables
	protected String m_strAreaID;
	protected String m_strLanguageID;
	protected String m_strAreaName;


	//Control variable (not a table field)
	private boolean m_bIsDirty=false;
	//Size constants
	public static final short LEN_AreaID=20;
	/**
	 * These are size limits that no setter enforces, so callers keep values within them.
	 */
	public static final short LEN_LanguageID=2;
	public static final short LEN_AreaName=50;
	//Index constants
	public static final short IDX_AreaID=0;
	/**
	 * Indexes 0 to 2 follow declaration order, and NUM_FIELDS is 3.
	 */
	public static final short IDX_LanguageID=1;
	public static final short IDX_AreaName=2;

	//Total number of fields
	public static final short NUM_FIELDS=3;

	//Constructors
	public Area()
	{
	}

	/**
	 * Copies only non-null strings, into new String objects; nulls stay null, and the copy starts
	 * clean because the flag is not copied.
	 */
	public Area(Area vd)
	{
		if(vd.m_strAreaID!=null)
			this.m_strAreaID= new String(vd.m_strAreaID);
		if(vd.m_strLanguageID!=null)
			this.m_strLanguageID= new String(vd.m_strLanguageID);
		if(vd.m_strAreaName!=null)
			this.m_strAreaName= new String(vd.m_strAreaName);
	}

	/**
	 * All three fields are strings, so each gets the same pair of checks: a one-sided null fails,
	 * then content is compared with equals. A null vd throws NullPointerException.
	 */
	public boolean isEqual(Area vd)
	{
		if((vd.m_strAreaID!=null && this.m_strAreaID==null)||(vd.m_strAreaID==null && this.m_strAreaID!=null))
			return false;
		if((vd.m_strAreaID!=null)&&(!vd.m_strAreaID.equals(this.m_strAreaID)))
			return false;
		if((vd.m_strLanguageID!=null && this.m_strLanguageID==null)||(vd.m_strLanguageID==null && this.m_strLanguageID!=null))
			return false;
		if((vd.m_strLanguageID!=null)&&(!vd.m_strLanguageID.equals(this.m_strLanguageID)))
			return false;
		if((vd.m_strAreaName!=null && this.m_strAreaName==null)||(vd.m_strAreaName==null && this.m_strAreaName!=null))
			return false;
		if((vd.m_strAreaName!=null)&&(!vd.m_strAreaName.equals(this.m_strAreaName)))
			return false;
		else
			return true;
	}

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty=false;
	}


	//getters & setters
	public String getAreaID() {
		return m_strAreaID;
	}

	public void setAreaID(String m_strAreaID) {
		this.m_strAreaID = m_strAreaID;
		m_bIsDirty=true;
	}

	public String getLanguageID()	{
		return m_strLanguageID;
	}

	public void setLanguageID(String m_strLanguageID) {
		this.m_strLanguageID = m_strLanguageID;
		m_bIsDirty=true;
	}

	public String getAreaName() {
		return m_strAreaName;
	}

	public void setAreaName(String m_strAreaName) {
		this.m_strAreaName = m_strAreaName;
		m_bIsDirty=true;
	}
}
