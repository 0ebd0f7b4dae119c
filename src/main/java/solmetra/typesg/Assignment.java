/*
 * Holds one assignment row of fifteen fields, including a patient ID and a provider ID. It uses
 * ints for IDs, status, update stamps, start and end dates, type and primary marker, and strings
 * for external ID, system ID and comments. The LEN and IDX constants give string sizes and field
 * positions 0 to 14. Every setter raises a private dirty flag that only setClean lowers, while the
 * copy constructor and isEqual cover the fifteen fields and skip the flag.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Assignment  implements Serializable
{
	//Instance variables
	protected int m_nAssignmentID;
	protected int m_nHistoryID;
	protected String m_strExternalID;
	protected String m_strSystemID;
	protected int m_nPatientID;
	protected int m_nProviderID;
	/**
	 * New assignments start with status 1, not 0.
	 */
	protected int m_nStatus=1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nStartDate;
	protected int m_nEndDate;
	protected int m_nAssignmentType;
	protected int m_nIsPrimary;
	protected String m_strComments;

	//Control variable (not a table field)
	private boolean m_bIsDirty=false;
	//Size constants
	public static final short LEN_ExternalID=64;
	/**
	 * No setter checks these sizes; setComments, for instance, accepts text past 2000 characters,
	 * so keeping within them is up to the caller.
	 */
	public static final short LEN_SystemID=32;
	public static final short LEN_Comments=2000;
	
	//Index constants
	public static final short IDX_AssignmentID=0;
	/**
	 * Positions match declaration order, from IDX_AssignmentID at 0 to IDX_Comments at 14, one
	 * below NUM_FIELDS of 15.
	 */
	public static final short IDX_HistoryID=1;
	public static final short IDX_ExternalID=2;
	public static final short IDX_SystemID=3;
	public static final short IDX_PatientID=4;
	public static final short IDX_ProviderID=5;
	public static final short IDX_Status=6;
	public static final short IDX_UpdatedBy=7;
	public static final short IDX_UpdatedDate=8;
	public static final short IDX_UpdatedTime=9;
	public static final short IDX_StartDate=10;
	public static final short IDX_EndDate=11;
	public static final short IDX_AssignmentType=12;
	public static final short IDX_IsPrimary=13;
	public static final short IDX_Comments=14;
	
	//Total number of fields
	public static final short NUM_FIELDS=15;
	//Constructors
	public Assignment()
	{
	}

	/**
	 * Ints are assigned directly, non-null strings get new String objects and null strings are
	 * skipped. The dirty flag is not copied, so the copy starts clean.
	 */
	public Assignment(Assignment vd)
	{
		this.m_nAssignmentID=vd.m_nAssignmentID;
		this.m_nHistoryID=vd.m_nHistoryID;
		if(vd.m_strExternalID!=null)
			this.m_strExternalID= new String(vd.m_strExternalID);
		if(vd.m_strSystemID!=null)
			this.m_strSystemID= new String(vd.m_strSystemID);
		this.m_nPatientID=vd.m_nPatientID;
		this.m_nProviderID=vd.m_nProviderID;
		// Takes the source status, replacing the default 1 set by the field initializer.
		this.m_nStatus=vd.m_nStatus;
		this.m_nUpdatedBy=vd.m_nUpdatedBy;
		this.m_nUpdatedDate=vd.m_nUpdatedDate;
		this.m_nUpdatedTime=vd.m_nUpdatedTime;
		this.m_nStartDate=vd.m_nStartDate;
		this.m_nEndDate=vd.m_nEndDate;
		this.m_nAssignmentType=vd.m_nAssignmentType;
		this.m_nIsPrimary=vd.m_nIsPrimary;
		if(vd.m_strComments!=null)
			this.m_strComments= new String(vd.m_strComments);
	}

	/**
	 * Walks the fields in declaration order and returns false at the first difference, comparing
	 * ints by value and strings by content; two nulls match. A null vd throws
	 * NullPointerException.
	 */
	public boolean isEqual(Assignment vd)
	{
		if(vd.m_nAssignmentID!=this.m_nAssignmentID)
			return false;
		if(vd.m_nHistoryID!=this.m_nHistoryID)
			return false;
		// A one-sided null fails here, so the equals call below runs only when the value in vd is
		// non-null.
		if((vd.m_strExternalID!=null && this.m_strExternalID==null)||(vd.m_strExternalID==null && this.m_strExternalID!=null))
			return false;
		if((vd.m_strExternalID!=null)&&(!vd.m_strExternalID.equals(this.m_strExternalID)))
			return false;
		if((vd.m_strSystemID!=null && this.m_strSystemID==null)||(vd.m_strSystemID==null && this.m_strSystemID!=null))
			return false;
		if((vd.m_strSystemID!=null)&&(!vd.m_strSystemID.equals(this.m_strSystemID)))
			return false;
		if(vd.m_nPatientID!=this.m_nPatientID)
			return false;
		if(vd.m_nProviderID!=this.m_nProviderID)
			return false;
		if(vd.m_nStatus!=this.m_nStatus)
			return false;
		if(vd.m_nUpdatedBy!=this.m_nUpdatedBy)
			return false;
		if(vd.m_nUpdatedDate!=this.m_nUpdatedDate)
			return false;
		if(vd.m_nUpdatedTime!=this.m_nUpdatedTime)
			return false;
		// Start and end dates are compared as raw ints, so any difference in either returns false.
		if(vd.m_nStartDate!=this.m_nStartDate)
			return false;
		if(vd.m_nEndDate!=this.m_nEndDate)
			return false;
		if(vd.m_nAssignmentType!=this.m_nAssignmentType)
			return false;
		if(vd.m_nIsPrimary!=this.m_nIsPrimary)
			return false;
		if((vd.m_strComments!=null && this.m_strComments==null)||(vd.m_strComments==null && this.m_strComments!=null))
			return false;
		// If Comments also matches, the else returns true, since all fifteen fields have matched.
		if((vd.m_strComments!=null)&&(!vd.m_strComments.equals(this.m_strComments)))
			return false;
		else
			return true;
	}

	/**
	 * Reports whether any setter has run since construction or since the last setClean.
	 */
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * Lowers the flag; it is the only method that does.
	 */
	public void setClean()
	{
		m_bIsDirty=false;
	}

	//getters & setters
	public int getAssignmentID()
	{
		return m_nAssignmentID;
	}

	/**
	 * Sets the flag even for an unchanged value: setAssignmentID(7) on an object already holding 7
	 * still makes isDirty true.
	 */
	public void setAssignmentID(int m_nAssignmentID)
	{
		this.m_nAssignmentID = m_nAssignmentID;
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

	public String getExternalID()
	{
		return m_strExternalID;
	}

	public void setExternalID(String m_strExternalID)
	{
		this.m_strExternalID = m_strExternalID;
		m_bIsDirty=true;
	}

	public String getSystemID()
	{
		return m_strSystemID;
	}

	public void setSystemID(String m_strSystemID)
	{
		this.m_strSystemID = m_strSystemID;
		m_bIsDirty=true;
	}

	public int getPatientID()
	{
		return m_nPatientID;
	}

	public void setPatientID(int m_nPatientID)
	{
		this.m_nPatientID = m_nPatientID;
		m_bIsDirty=true;
	}

	public int getProviderID()
	{
		return m_nProviderID;
	}

	public void setProviderID(int m_nProviderID)
	{
		this.m_nProviderID = m_nProviderID;
		m_bIsDirty=true;
	}

	public int getStatus()
	{
		return m_nStatus;
	}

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

	public int getStartDate()
	{
		return m_nStartDate;
	}

	public void setStartDate(int m_nStartDate)
	{
		this.m_nStartDate = m_nStartDate;
		m_bIsDirty=true;
	}

	public int getEndDate()
	{
		return m_nEndDate;
	}

	public void setEndDate(int m_nEndDate)
	{
		this.m_nEndDate = m_nEndDate;
		m_bIsDirty=true;
	}

	public int getAssignmentType()
	{
		return m_nAssignmentType;
	}

	public void setAssignmentType(int m_nAssignmentType)
	{
		this.m_nAssignmentType = m_nAssignmentType;
		m_bIsDirty=true;
	}

	public int getIsPrimary()
	{
		return m_nIsPrimary;
	}

	/**
	 * Stored as an int, not a boolean, so isEqual treats 1 and 2 as different values.
	 */
	public void setIsPrimary(int m_nIsPrimary)
	{
		this.m_nIsPrimary = m_nIsPrimary;
		m_bIsDirty=true;
	}

	public String getComments()
	{
		return m_strComments;
	}

	/**
	 * The last setter; it keeps the reference as passed, whether null or longer than LEN_Comments,
	 * and raises the flag.
	 */
	public void setComments(String m_strComments)
	{
		this.m_strComments = m_strComments;
		m_bIsDirty=true;
	}

}
