/*
 * Holds one address row of seventeen fields: ints for IDs, type, status and update stamps, and
 * strings for language, address lines, postal code, city, area and country. The LEN constants give
 * string sizes, and the IDX constants number the fields 0 to 16 in declaration order, with
 * NUM_FIELDS as the count. Each setter raises a private dirty flag that only setClean lowers. The
 * copy constructor and isEqual run over the same seventeen fields and ignore that flag, so a copy
 * starts clean.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Address  implements Serializable
{
	//Instance variables
	protected int m_nAddressID;
	protected int m_nHistoryID;
	protected int m_nParentID;
	protected int m_nAddressType;
	protected String m_strLanguageID;
	/**
	 * New objects start with status 1 rather than 0; setStatus or the copy constructor replace it.
	 */
	protected int m_nStatus=1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strAddressLine1;
	protected String m_strAddressLine2;
	protected String m_strAddressLine3;
	protected String m_strAddressLine4;
	protected String m_strPostalCode;
	protected String m_strCity;
	protected String m_strAreaID;
	protected String m_strCountryCode;


	//Control variable (not a table field)
	private boolean m_bIsDirty=false;
	//Size constants
	public static final short LEN_LanguageID=2;
	/**
	 * No setter in this class checks these sizes and each accepts a string of any length, so
	 * keeping values within them is up to the caller.
	 */
	public static final short LEN_AddressLine1=100;
	public static final short LEN_AddressLine2=100;
	public static final short LEN_AddressLine3=100;
	public static final short LEN_AddressLine4=100;
	public static final short LEN_PostalCode=20;
	public static final short LEN_City=50;
	public static final short LEN_AreaID=20;
	public static final short LEN_CountryCode=3;
	//Index constants
	public static final short IDX_AddressID=0;
	/**
	 * Positions follow the order in which the fields are declared and copied, from IDX_AddressID
	 * at 0 to IDX_CountryCode at 16, one below NUM_FIELDS.
	 */
	public static final short IDX_HistoryID=1;
	public static final short IDX_ParentID=2;
	public static final short IDX_AddressType=3;
	public static final short IDX_LanguageID=4;
	public static final short IDX_Status=5;
	public static final short IDX_UpdatedBy=6;
	public static final short IDX_UpdatedDate=7;
	public static final short IDX_UpdatedTime=8;
	public static final short IDX_AddressLine1=9;
	public static final short IDX_AddressLine2=10;
	public static final short IDX_AddressLine3=11;
	public static final short IDX_AddressLine4=12;
	public static final short IDX_PostalCode=13;
	public static final short IDX_City=14;
	public static final short IDX_AreaID=15;
	public static final short IDX_CountryCode=16;
	//Total number of fields
	public static final short NUM_FIELDS=17;
	//Constructors
	public Address()
	{
	}

	/**
	 * Field-by-field copy: ints are assigned, non-null strings get new String objects, and null
	 * strings are skipped so they stay null.
	 */
	public Address(Address vd)
	{
		this.m_nAddressID=vd.m_nAddressID;
		this.m_nHistoryID=vd.m_nHistoryID;
		this.m_nParentID=vd.m_nParentID;
		this.m_nAddressType=vd.m_nAddressType;
		if(vd.m_strLanguageID!=null)
			this.m_strLanguageID= new String(vd.m_strLanguageID);
		// Copied from vd, so the copy keeps the source status instead of the default 1.
		this.m_nStatus=vd.m_nStatus;
		this.m_nUpdatedBy=vd.m_nUpdatedBy;
		this.m_nUpdatedDate=vd.m_nUpdatedDate;
		this.m_nUpdatedTime=vd.m_nUpdatedTime;
		if(vd.m_strAddressLine1!=null)
			this.m_strAddressLine1= new String(vd.m_strAddressLine1);
		if(vd.m_strAddressLine2!=null)
			this.m_strAddressLine2= new String(vd.m_strAddressLine2);
		if(vd.m_strAddressLine3!=null)
			this.m_strAddressLine3= new String(vd.m_strAddressLine3);
		if(vd.m_strAddressLine4!=null)
			this.m_strAddressLine4= new String(vd.m_strAddressLine4);
		if(vd.m_strPostalCode!=null)
			this.m_strPostalCode= new String(vd.m_strPostalCode);
		if(vd.m_strCity!=null)
			this.m_strCity= new String(vd.m_strCity);
		if(vd.m_strAreaID!=null)
			this.m_strAreaID= new String(vd.m_strAreaID);
		if(vd.m_strCountryCode!=null)
			this.m_strCountryCode= new String(vd.m_strCountryCode);
	}

	/**
	 * Compares fields in declaration order and returns false at the first mismatch, comparing ints
	 * by value and strings by content, with the dirty flag left out. A null vd throws
	 * NullPointerException at the first field access.
	 */
	public boolean isEqual(Address vd)
	{
		if(vd.m_nAddressID!=this.m_nAddressID)
			return false;
		if(vd.m_nHistoryID!=this.m_nHistoryID)
			return false;
		if(vd.m_nParentID!=this.m_nParentID)
			return false;
		if(vd.m_nAddressType!=this.m_nAddressType)
			return false;
		// A null on exactly one side is a mismatch. For example, null against "AB" returns false
		// here, while null against null passes both this check and the next.
		if((vd.m_strLanguageID!=null && this.m_strLanguageID==null)||(vd.m_strLanguageID==null && this.m_strLanguageID!=null))
			return false;
		// Reached only when both sides are null or both are non-null, so equals is called only on
		// a non-null vd value.
		if((vd.m_strLanguageID!=null)&&(!vd.m_strLanguageID.equals(this.m_strLanguageID)))
			return false;
		if(vd.m_nStatus!=this.m_nStatus)
			return false;
		if(vd.m_nUpdatedBy!=this.m_nUpdatedBy)
			return false;
		if(vd.m_nUpdatedDate!=this.m_nUpdatedDate)
			return false;
		if(vd.m_nUpdatedTime!=this.m_nUpdatedTime)
			return false;
		if((vd.m_strAddressLine1!=null && this.m_strAddressLine1==null)||(vd.m_strAddressLine1==null && this.m_strAddressLine1!=null))
			return false;
		if((vd.m_strAddressLine1!=null)&&(!vd.m_strAddressLine1.equals(this.m_strAddressLine1)))
			return false;
		if((vd.m_strAddressLine2!=null && this.m_strAddressLine2==null)||(vd.m_strAddressLine2==null && this.m_strAddressLine2!=null))
			return false;
		if((vd.m_strAddressLine2!=null)&&(!vd.m_strAddressLine2.equals(this.m_strAddressLine2)))
			return false;
		if((vd.m_strAddressLine3!=null && this.m_strAddressLine3==null)||(vd.m_strAddressLine3==null && this.m_strAddressLine3!=null))
			return false;
		if((vd.m_strAddressLine3!=null)&&(!vd.m_strAddressLine3.equals(this.m_strAddressLine3)))
			return false;
		if((vd.m_strAddressLine4!=null && this.m_strAddressLine4==null)||(vd.m_strAddressLine4==null && this.m_strAddressLine4!=null))
			return false;
		if((vd.m_strAddressLine4!=null)&&(!vd.m_strAddressLine4.equals(this.m_strAddressLine4)))
			return false;
		if((vd.m_strPostalCode!=null && this.m_strPostalCode==null)||(vd.m_strPostalCode==null && this.m_strPostalCode!=null))
			return false;
		if((vd.m_strPostalCode!=null)&&(!vd.m_strPostalCode.equals(this.m_strPostalCode)))
			return false;
		if((vd.m_strCity!=null && this.m_strCity==null)||(vd.m_strCity==null && this.m_strCity!=null))
			return false;
		if((vd.m_strCity!=null)&&(!vd.m_strCity.equals(this.m_strCity)))
			return false;
		if((vd.m_strAreaID!=null && this.m_strAreaID==null)||(vd.m_strAreaID==null && this.m_strAreaID!=null))
			return false;
		if((vd.m_strAreaID!=null)&&(!vd.m_strAreaID.equals(this.m_strAreaID)))
			return false;
		if((vd.m_strCountryCode!=null && this.m_strCountryCode==null)||(vd.m_strCountryCode==null && this.m_strCountryCode!=null))
			return false;
		// This is the last check; if CountryCode matches too, the else returns true, meaning all
		// seventeen fields matched.
		if((vd.m_strCountryCode!=null)&&(!vd.m_strCountryCode.equals(this.m_strCountryCode)))
			return false;
		else
			return true;
	}

	/**
	 * True once any setter has run since construction or since the last setClean call.
	 */
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * The only place that lowers the flag; construction also leaves it false.
	 */
	public void setClean()
	{
		m_bIsDirty=false;
	}

	//getters & setters
	public int getAddressID()
	{
		return m_nAddressID;
	}

	/**
	 * Raises the flag even when the value does not change, so setAddressID(5) on an object already
	 * holding 5 still makes isDirty return true.
	 */
	public void setAddressID(int m_nAddressID)
	{
		this.m_nAddressID = m_nAddressID;
		m_bIsDirty=true;
	}

	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID(int m_nHistoryID)
	{
		this.m_nHistoryID = m_nHistoryID;
		m_bIsDirty=true;
	}

	public int getParentID()
	{
		return m_nParentID;
	}

	public void setParentID(int m_nParentID)
	{
		this.m_nParentID = m_nParentID;
		m_bIsDirty=true;
	}

	public int getAddressType()
	{
		return m_nAddressType;
	}

	public void setAddressType(int m_nAddressType)
	{
		this.m_nAddressType = m_nAddressType;
		m_bIsDirty=true;
	}

	public String getLanguageID()
	{
		return m_strLanguageID;
	}

	/**
	 * Stores the reference as passed, null included, with no copy and no check against the 2
	 * characters of LEN_LanguageID.
	 */
	public void setLanguageID(String m_strLanguageID)
	{
		this.m_strLanguageID = m_strLanguageID;
		m_bIsDirty=true;
	}

	public int getStatus()
	{
		return m_nStatus;
	}

	/**
	 * Overrides the default of 1; any int is accepted.
	 */
	public void setStatus(int m_nStatus)
	{
		this.m_nStatus = m_nStatus;
		m_bIsDirty=true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int m_nUpdatedBy)
	{
		this.m_nUpdatedBy = m_nUpdatedBy;
		m_bIsDirty=true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	/**
	 * Date and time are plain ints, with no range check here.
	 */
	public void setUpdatedDate(int m_nUpdatedDate)
	{
		this.m_nUpdatedDate = m_nUpdatedDate;
		m_bIsDirty=true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int m_nUpdatedTime)
	{
		this.m_nUpdatedTime = m_nUpdatedTime;
		m_bIsDirty=true;
	}

	public String getAddressLine1()
	{
		return m_strAddressLine1;
	}

	/**
	 * A null line is accepted, and in isEqual it later matches only another null.
	 */
	public void setAddressLine1(String m_strAddressLine1)
	{
		this.m_strAddressLine1 = m_strAddressLine1;
		m_bIsDirty=true;
	}

	public String getAddressLine2()
	{
		return m_strAddressLine2;
	}

	public void setAddressLine2(String m_strAddressLine2)
	{
		this.m_strAddressLine2 = m_strAddressLine2;
		m_bIsDirty=true;
	}

	public String getAddressLine3()
	{
		return m_strAddressLine3;
	}

	public void setAddressLine3(String m_strAddressLine3)
	{
		this.m_strAddressLine3 = m_strAddressLine3;
		m_bIsDirty=true;
	}

	public String getAddressLine4()
	{
		return m_strAddressLine4;
	}

	public void setAddressLine4(String m_strAddressLine4)
	{
		this.m_strAddressLine4 = m_strAddressLine4;
		m_bIsDirty=true;
	}

	public String getPostalCode()
	{
		return m_strPostalCode;
	}

	public void setPostalCode(String m_strPostalCode)
	{
		this.m_strPostalCode = m_strPostalCode;
		m_bIsDirty=true;
	}

	public String getCity()
	{
		return m_strCity;
	}

	public void setCity(String m_strCity)
	{
		this.m_strCity = m_strCity;
		m_bIsDirty=true;
	}

	public String getAreaID()
	{
		return m_strAreaID;
	}

	public void setAreaID(String m_strAreaID)
	{
		this.m_strAreaID = m_strAreaID;
		m_bIsDirty=true;
	}

	public String getCountryCode()
	{
		return m_strCountryCode;
	}

	/**
	 * The last setter; like the others, it stores the argument as given and raises the dirty flag.
	 */
	public void setCountryCode(String m_strCountryCode)
	{
		this.m_strCountryCode = m_strCountryCode;
		m_bIsDirty=true;
	}

}
