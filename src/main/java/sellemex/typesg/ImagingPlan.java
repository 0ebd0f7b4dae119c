/*
 * Holds one imaging plan as eleven integer fields and a title, plus a dirty flag that every setter
 * raises and only setClean lowers. The copy constructor and isEqual give copying and comparison by
 * value, and callers can poll isDirty to learn whether any setter ran since construction or the
 * last setClean. The IDX_ constants number the fields 0 to 11 in declaration order, matching the
 * indices in the field comments.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImagingPlan implements Serializable
{
	/**
	 * Starts false and is never copied by the copy constructor, so a copy is clean even when its
	 * source is dirty; isEqual ignores it too.
	 */
	private boolean m_bIsDirty = false;
	
	// fieldnames            	field index  
	protected int     m_nPlanID;		//PlanID				0
	protected int     m_nHistoryID;		//HistoryID			1
	/**
	 * Status starts at 1 while every other int starts at 0, so a new plan and one whose status was
	 * set to 0 differ under isEqual.
	 */
	protected int     m_nStatus=1;       //Status			2
	protected int     m_nUpdatedBy;		//UpdatedBy			3
	protected int     m_nUpdatedDate;   //UpdatedDate		4
	protected int     m_nUpdatedTime;   //UpdatedTime		5
	protected int     m_nPatientID;		//PatientID			6
	protected int     m_nExpiryDate;	//ExpiryDate		7
	protected int     m_nExpiryTime;	//ExpiryTime		8
	protected int     m_nTemplateID;   	//TemplateID		9
	protected int     m_nStudyID;       //StudyID			10
	protected String  m_strPlanTitle;	//PlanTitle			11
		
	public static final short LEN_PlanTitle = 100;  
	
	// fields and their indices in a structure
	public static final short IDX_PlanID		= 0;		
	public static final short IDX_HistoryID		= 1;		
	public static final short IDX_Status		= 2;		
	public static final short IDX_UpdatedBy		= 3;		
	public static final short IDX_UpdatedDate	= 4;		
	public static final short IDX_UpdatedTime	= 5;		
	public static final short IDX_PatientID		= 6;		
	public static final short IDX_ExpiryDate    = 7;
	public static final short IDX_ExpiryTime	= 8;
	public static final short IDX_TemplateID    = 9; 
	public static final short IDX_StudyID		= 10;		
	public static final short IDX_PlanTitle		= 11;		
	
	/**
	 * Equals the highest IDX_ value plus one, so adding a field means adding its index and raising
	 * this count together.
	 */
	public static final short NUM_FIELDS= 12;
	
	public ImagingPlan()
	{	
		
	}
	
	/**
	 * Copies every field but the dirty flag; the title gets a new String only when the source
	 * title is non-null, otherwise it stays null. A null argument throws NullPointerException on
	 * the first read.
	 */
	public ImagingPlan(ImagingPlan imgplan)
	{
		m_nPlanID	  = imgplan.m_nPlanID; 		
		m_nHistoryID  = imgplan.m_nHistoryID;
		m_nStatus	  = imgplan.m_nStatus;
		m_nUpdatedBy  = imgplan.m_nUpdatedBy;
		m_nUpdatedDate= imgplan.m_nUpdatedDate;
		m_nUpdatedTime= imgplan.m_nUpdatedTime;
		m_nPatientID  = imgplan.m_nPatientID;
		m_nExpiryDate = imgplan.m_nExpiryDate;
		m_nExpiryTime = imgplan.m_nExpiryTime;
		m_nTemplateID = imgplan.m_nTemplateID;
		m_nStudyID	  = imgplan.m_nStudyID;
		if(imgplan.m_strPlanTitle != null)
			m_strPlanTitle = new String(imgplan.m_strPlanTitle);
	
	}
	/**
	 * Compares the int fields one by one and returns false at the first difference. For the title,
	 * the first test rejects when exactly one side is null, and the second compares content only
	 * when both are non-null, so two null titles count as equal.
	 */
	public boolean isEqual(ImagingPlan imgplan)
	{
		if (imgplan.m_nPlanID != m_nPlanID)
            return false;
		if (imgplan.m_nHistoryID != m_nHistoryID)
            return false;
		if (imgplan.m_nStatus != m_nStatus)
            return false;
		if (imgplan.m_nUpdatedBy != m_nUpdatedBy)
            return false;
		if (imgplan.m_nUpdatedDate != m_nUpdatedDate)
            return false;
		if (imgplan.m_nUpdatedTime != m_nUpdatedTime)
            return false;
		if (imgplan.m_nPatientID != m_nPatientID)
            return false;
		if (imgplan.m_nExpiryDate != m_nExpiryDate)
            return false;
		if (imgplan.m_nExpiryTime != m_nExpiryTime)
            return false;
		if (imgplan.m_nTemplateID != m_nTemplateID)
            return false;
		if (imgplan.m_nStudyID != m_nStudyID)
            return false;
		if((imgplan.m_strPlanTitle != null && m_strPlanTitle==null)
				|| (imgplan.m_strPlanTitle == null && m_strPlanTitle!=null))
            return false;
		if(imgplan.m_strPlanTitle != null &&
				!imgplan.m_strPlanTitle.equals(m_strPlanTitle))
            return false;
        return true;
	}
	
	public boolean isDirty()
	{
		return m_bIsDirty;
	}
	
	/**
	 * The only place the flag goes back to false; no setter ever clears it.
	 */
	public void setClean()
	{
		m_bIsDirty = false;
	}
	
	 // Get and Set functions for each field

		public int getPlanID()
		{
			return m_nPlanID;
		}
	
		/**
		 * Each setter raises the flag even when the new value equals the old one, so setting
		 * PlanID to its current value still marks the plan dirty.
		 */
		public void setPlanID(int m_nPlanID)
		{
			this.m_nPlanID = m_nPlanID;
			m_bIsDirty = true;
		}
		
		public int getHistoryID()
		{
			return m_nHistoryID;
		}
	
		public void setHistoryID(int m_nHistoryID)
		{
			this.m_nHistoryID = m_nHistoryID;
			m_bIsDirty = true;
		}
		
		public int getStatus()
		{
			return m_nStatus;
		}
	
		public void setStatus(int m_nStatus)
		{
			this.m_nStatus = m_nStatus;
			m_bIsDirty = true;
		}
		
		public int getUpdatedBy()
		{
			return m_nUpdatedBy;
		}
	
		public void setUpdatedBy(int m_nUpdatedBy)
		{
			this.m_nUpdatedBy = m_nUpdatedBy;
			m_bIsDirty = true;
		}
		
		public int getUpdatedDate()
		{
			return m_nUpdatedDate;
		}
	
		public void setUpdatedDate(int m_nUpdatedDate)
		{
			this.m_nUpdatedDate = m_nUpdatedDate;
			m_bIsDirty = true;
		}
		
		public int getUpdatedTime()
		{
			return m_nUpdatedTime;
		}
	
		public void setUpdatedTime(int m_nUpdatedTime)
		{
			this.m_nUpdatedTime = m_nUpdatedTime;
			m_bIsDirty = true;
		}
		
		public int getPatientID()
		{
			return m_nPatientID;
		}
	
		public void setPatientID(int m_nPatientID)
		{
			this.m_nPatientID = m_nPatientID;
			m_bIsDirty = true;
		}
		
		public int getExpiryDate()
		{
			return m_nExpiryDate;
		}
	
		public void setExpiryDate(int m_nExpiryDate)
		{
			this.m_nExpiryDate = m_nExpiryDate;
			m_bIsDirty = true;
		}
		
		public int getExpiryTime()
		{
			return m_nExpiryTime;
		}
	
		public void setExpiryTime(int m_nExpiryTime)
		{
			this.m_nExpiryTime = m_nExpiryTime;
			m_bIsDirty = true;
		}
		
		public int getTemplateID()
		{
			return m_nTemplateID;
		}
	
		public void setTemplateID(int m_nTemplateID)
		{
			this.m_nTemplateID = m_nTemplateID;
			m_bIsDirty = true;
		}
		
		public int getStudyID()
		{
			return m_nStudyID;
		}
	
		public void setStudyID(int m_nStudyID)
		{
			this.m_nStudyID = m_nStudyID;
			m_bIsDirty = true;
		}
		
		public String getPlanTitle()
		{
			return m_strPlanTitle;
		}
	
		/**
		 * Stores the given reference as is, with no null or LEN_PlanTitle check, so a null here
		 * makes a later isEqual treat the title as absent.
		 */
		public void setPlanTitle(String m_strPlanTitle)
		{
			this.m_strPlanTitle = m_strPlanTitle;
			m_bIsDirty = true;
		}
	
}
