/*
 * Holds one record of thirteen values, ten ints and three Strings, as a serializable bean with a
 * getter and a setter per value. Every setter raises one shared dirty flag, so isDirty reports
 * whether any setter ran since construction or the last setClean, not whether a value changed.
 * isEqual compares the thirteen values one by one and ignores the flag. The IDX_ and LEN_
 * constants give each field a position and a declared length, and nothing in this class reads
 * them.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Guarantor implements Serializable
{
	public   Guarantor()
	{
	}

	/**
	 * Copies every value but not the dirty flag, so the copy starts clean even when the source is
	 * dirty. Non-null Strings become new String instances and nulls stay null; a null p_object
	 * throws NullPointerException on the first field read.
	 */
	public   Guarantor(Guarantor p_object)
	{
		m_nGuarantorID   = p_object.m_nGuarantorID;
		m_nHistoryID   = p_object.m_nHistoryID;

		if (p_object.m_strExternalID != null)
			m_strExternalID = new String(p_object.m_strExternalID);

		if (p_object.m_strSystemID != null)
			m_strSystemID = new String(p_object.m_strSystemID);

		m_nStatus   = p_object.m_nStatus;
		m_nUpdatedBy   = p_object.m_nUpdatedBy;
		m_nUpdatedDate   = p_object.m_nUpdatedDate;
		m_nUpdatedTime   = p_object.m_nUpdatedTime;
		m_nRespPersonID   = p_object.m_nRespPersonID;
		m_nPersonID   = p_object.m_nPersonID;
		m_nGuarantorType   = p_object.m_nGuarantorType;
		m_nIsPolicyHolder   = p_object.m_nIsPolicyHolder;

		if (p_object.m_strRelationship != null)
			m_strRelationship = new String(p_object.m_strRelationship);

	}

	/**
	 * Set to true only by setters and to false only by setClean. Not transient, so serialization
	 * carries it along with the values.
	 */
	private   boolean   m_bIsDirty = false;
	protected   int   m_nGuarantorID;
	protected   int   m_nHistoryID;
	protected   String   m_strExternalID;
	protected   String   m_strSystemID;
	/**
	 * New instances start with status 1 while the other ints start at 0; the copy constructor
	 * overwrites it with the source's status.
	 */
	protected   int   m_nStatus = 1;
	protected   int   m_nUpdatedBy;
	protected   int   m_nUpdatedDate;
	protected   int   m_nUpdatedTime;
	protected   int   m_nRespPersonID;
	protected   int   m_nPersonID;
	protected   int   m_nGuarantorType;
	protected   int   m_nIsPolicyHolder;
	protected   String   m_strRelationship;
	/**
	 * No setter checks these lengths, so a longer string is stored as given.
	 */
	public   static   final short   LEN_ExternalID = 64;
	public   static   final short   LEN_SystemID = 32;
	public   static   final short   LEN_Relationship = 20;
	/**
	 * Indexes 0 to 12 follow the field declaration order above; NUM_FIELDS, 13, counts the value
	 * fields and leaves out the dirty flag.
	 */
	public   static   final short   IDX_GuarantorID = 0;
	public   static   final short   IDX_HistoryID = 1;
	public   static   final short   IDX_ExternalID = 2;
	public   static   final short   IDX_SystemID = 3;
	public   static   final short   IDX_Status = 4;
	public   static   final short   IDX_UpdatedBy = 5;
	public   static   final short   IDX_UpdatedDate = 6;
	public   static   final short   IDX_UpdatedTime = 7;
	public   static   final short   IDX_RespPersonID = 8;
	public   static   final short   IDX_PersonID = 9;
	public   static   final short   IDX_GuarantorType = 10;
	public   static   final short   IDX_IsPolicyHolder = 11;
	public   static   final short   IDX_Relationship = 12;
	public   static   final short   NUM_FIELDS = 13;

	/**
	 * Returns false at the first differing field and true only when all thirteen match. It does
	 * not override Object.equals, so hash-based collections still compare by identity; a null
	 * argument throws NullPointerException.
	 */
	public   boolean   isEqual(Guarantor p_object)
	{
		if (p_object.m_nGuarantorID != m_nGuarantorID)
			return false ;

		if (p_object.m_nHistoryID != m_nHistoryID)
			return false ;

		// Fails when exactly one side is null, e.g. "A1" against null; two nulls fall through as
		// equal, and the next check then runs equals only on two non-null strings.
		if ((p_object.m_strExternalID != null && m_strExternalID == null)
			|| (p_object.m_strExternalID == null && m_strExternalID != null))
			return false ;

		if (p_object.m_strExternalID != null && !p_object.m_strExternalID.equals(m_strExternalID))
			return false ;

		if ((p_object.m_strSystemID != null && m_strSystemID == null)
			|| (p_object.m_strSystemID == null && m_strSystemID != null))
			return false ;

		if (p_object.m_strSystemID != null && !p_object.m_strSystemID.equals(m_strSystemID))
			return false ;

		if (p_object.m_nStatus != m_nStatus)
			return false ;

		if (p_object.m_nUpdatedBy != m_nUpdatedBy)
			return false ;

		if (p_object.m_nUpdatedDate != m_nUpdatedDate)
			return false ;

		if (p_object.m_nUpdatedTime != m_nUpdatedTime)
			return false ;

		if (p_object.m_nRespPersonID != m_nRespPersonID)
			return false ;

		if (p_object.m_nPersonID != m_nPersonID)
			return false ;

		if (p_object.m_nGuarantorType != m_nGuarantorType)
			return false ;

		if (p_object.m_nIsPolicyHolder != m_nIsPolicyHolder)
			return false ;

		if ((p_object.m_strRelationship != null && m_strRelationship == null)
			|| (p_object.m_strRelationship == null && m_strRelationship != null))
			return false ;

		if (p_object.m_strRelationship != null && !p_object.m_strRelationship.equals(m_strRelationship))
			return false ;

		return true ;
	}

	/**
	 * True once any setter has run, even one that wrote the value already held.
	 */
	public   boolean   isDirty()
	{
		return (m_bIsDirty);
	}

	public   void   setClean()
	{
		m_bIsDirty = false;
	}

	public   int   getGuarantorID()
	{
		return (m_nGuarantorID);
	}

	/**
	 * Each setter stores its value unchecked, then marks the record dirty: setGuarantorID(0) on a
	 * new instance leaves the value at 0 but makes isDirty true.
	 */
	public   void   setGuarantorID(int p_nGuarantorID)
	{
		m_nGuarantorID = p_nGuarantorID;
		m_bIsDirty = true;
	}

	public   int   getHistoryID()
	{
		return (m_nHistoryID);
	}

	public   void   setHistoryID(int p_nHistoryID)
	{
		m_nHistoryID = p_nHistoryID;
		m_bIsDirty = true;
	}

	public   String   getExternalID()
	{
		return (m_strExternalID);
	}

	/**
	 * Keeps the caller's String reference as is, null included, unlike the copy constructor.
	 */
	public   void   setExternalID(String p_strExternalID)
	{
		m_strExternalID = p_strExternalID;
		m_bIsDirty = true;
	}

	public   String   getSystemID()
	{
		return (m_strSystemID);
	}

	public   void   setSystemID(String p_strSystemID)
	{
		m_strSystemID = p_strSystemID;
		m_bIsDirty = true;
	}

	public   int   getStatus()
	{
		return (m_nStatus);
	}

	public   void   setStatus(int p_nStatus)
	{
		m_nStatus = p_nStatus;
		m_bIsDirty = true;
	}

	public   int   getUpdatedBy()
	{
		return (m_nUpdatedBy);
	}

	public   void   setUpdatedBy(int p_nUpdatedBy)
	{
		m_nUpdatedBy = p_nUpdatedBy;
		m_bIsDirty = true;
	}

	public   int   getUpdatedDate()
	{
		return (m_nUpdatedDate);
	}

	public   void   setUpdatedDate(int p_nUpdatedDate)
	{
		m_nUpdatedDate = p_nUpdatedDate;
		m_bIsDirty = true;
	}

	public   int   getUpdatedTime()
	{
		return (m_nUpdatedTime);
	}

	public   void   setUpdatedTime(int p_nUpdatedTime)
	{
		m_nUpdatedTime = p_nUpdatedTime;
		m_bIsDirty = true;
	}

	public   int   getRespPersonID()
	{
		return (m_nRespPersonID);
	}

	public   void   setRespPersonID(int p_nRespPersonID)
	{
		m_nRespPersonID = p_nRespPersonID;
		m_bIsDirty = true;
	}

	public   int   getPersonID()
	{
		return (m_nPersonID);
	}

	public   void   setPersonID(int p_nPersonID)
	{
		m_nPersonID = p_nPersonID;
		m_bIsDirty = true;
	}

	public   int   getGuarantorType()
	{
		return (m_nGuarantorType);
	}

	public   void   setGuarantorType(int p_nGuarantorType)
	{
		m_nGuarantorType = p_nGuarantorType;
		m_bIsDirty = true;
	}

	public   int   getIsPolicyHolder()
	{
		return (m_nIsPolicyHolder);
	}

	public   void   setIsPolicyHolder(int p_nIsPolicyHolder)
	{
		m_nIsPolicyHolder = p_nIsPolicyHolder;
		m_bIsDirty = true;
	}

	public   String   getRelationship()
	{
		return (m_strRelationship);
	}

	public   void   setRelationship(String p_strRelationship)
	{
		m_strRelationship = p_strRelationship;
		m_bIsDirty = true;
	}


}
