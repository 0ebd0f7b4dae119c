/*
 * Holds one group record of an int ID and two strings, plus a dirty flag that each setter raises
 * and only setClean lowers. The copy constructor and isEqual both work over the three data fields
 * and leave the flag out, so a fresh copy reports clean and two objects can compare equal while
 * one is dirty.
 */
package solmetra.typesg;

import java.io.Serializable;

public class ADGroup implements Serializable
{
	//Instance variables
	protected int m_nAdgroupID;
	protected String m_strAdgroupName;
	protected String m_strAgOuunit;

	//Control variable (not a table field)
	private boolean m_bIsDirty=false;

	//Constructors
	public ADGroup()
	{
	}

	/**
	 * Non-null strings get a new String object, so the copy shares no String references; a null
	 * field is skipped and stays null.
	 */
	public ADGroup(ADGroup vd)
	{
		m_nAdgroupID=vd.m_nAdgroupID;
		if(vd.m_strAdgroupName!=null)
			this.m_strAdgroupName= new String(vd.m_strAdgroupName);
		if(vd.m_strAgOuunit!=null)
			this.m_strAgOuunit= new String(vd.m_strAgOuunit);
	}

	/**
	 * Stops at the first differing field; two nulls match, and a null vd throws
	 * NullPointerException at the first field access.
	 */
	public boolean isEqual(ADGroup vd)
	{
		if(vd.m_nAdgroupID!=this.m_nAdgroupID)
			return false;
		if((vd.m_strAdgroupName!=null && this.m_strAdgroupName==null)||(vd.m_strAdgroupName==null && this.m_strAdgroupName!=null))
			return false;
		if((vd.m_strAdgroupName!=null)&&(!vd.m_strAdgroupName.equals(this.m_strAdgroupName)))
			return false;
		if((vd.m_strAgOuunit!=null && this.m_strAgOuunit==null)||(vd.m_strAgOuunit==null && this.m_strAgOuunit!=null))
			return false;
		if((vd.m_strAgOuunit!=null)&&(!vd.m_strAgOuunit.equals(this.m_strAgOuunit)))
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
	public int getAdgroupID() {
		return m_nAdgroupID;
	}

	public void setAdgroupID(int m_nAdgroupID) {
		this.m_nAdgroupID = m_nAdgroupID;
		m_bIsDirty=true;
	}

	public String getAdgroupName() {
		return m_strAdgroupName;
	}

	public void setAdgroupName(String m_strAdgroupName) {
		this.m_strAdgroupName = m_strAdgroupName;
		m_bIsDirty=true;
	}

	public String getAgOuunit() {
		return m_strAgOuunit;
	}

	public void setAgOuunit(String m_strAgOuunit) {
		this.m_strAgOuunit = m_strAgOuunit;
		m_bIsDirty=true;
	}
}
