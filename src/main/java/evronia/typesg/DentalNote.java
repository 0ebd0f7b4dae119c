/*
 * Holds one note record as fourteen int fields, each with a getter and two setters, one taking an
 * int and one taking an Integer. Every setter raises a dirty flag, and only setClean lowers it, so
 * a caller can load values, call setClean, and later use isDirty to ask whether anything has been
 * written since. The copy constructor and isEqual walk the same fourteen fields in the order of
 * the IDX_ constants, which end with NUM_FIELDS as the count. No setter validates its value, so
 * any int is accepted.
 */
package evronia.typesg;

import java.io.Serializable;

public class DentalNote implements Serializable
{


    /**
     * Starts false and is set true by every setter, even one that writes the value already held.
     * isEqual ignores it, and because it is not transient it is serialized along with the data.
     */
    private boolean m_bIsDirty = false;

    /**
     * Every int starts at 0 except m_nStatus, whose initializer gives it 1, and the object starts
     * clean.
     */
    public DentalNote()
    {

    }

    /**
     * Copies the fields directly rather than through the setters, so the copy starts clean
     * whatever the source's dirty state was. A null other throws NullPointerException on the first
     * read.
     */
    public DentalNote(DentalNote other)
    {
        m_nNoteID = other.m_nNoteID;
        m_nSessionID = other.m_nSessionID;
        m_nHistoryID = other.m_nHistoryID;
        m_nStatus = other.m_nStatus;
        m_nUpdatedBy = other.m_nUpdatedBy;
        m_nUpdatedDate = other.m_nUpdatedDate;
        m_nUpdatedTime = other.m_nUpdatedTime;
        m_nRecordedBy = other.m_nRecordedBy;
        m_nRecordDate = other.m_nRecordDate;
        m_nRecordTime = other.m_nRecordTime;
        m_nApprovalStatus = other.m_nApprovalStatus;
        m_nActionID = other.m_nActionID;
        m_nPlanID = other.m_nPlanID;
        m_nNoteGroupID = other.m_nNoteGroupID;
    }

    /* equals(Object) is not overridden for DentalNote,
     * so this method compares the contents field by field.
     */

    public boolean isEqual(DentalNote other)
    {
        // compare the contents of all the fields
	   if(other.m_nNoteID != this.m_nNoteID)
           return false;

	   // Each check returns false at the first mismatch. A null other has already thrown
	   // NullPointerException at the NoteID comparison above.
	   if(other.m_nSessionID != this.m_nSessionID)
           return false;

	   if(other.m_nHistoryID != this.m_nHistoryID)
           return false;

	   if(other.m_nStatus != this.m_nStatus)
           return false;

	   if(other.m_nUpdatedBy != this.m_nUpdatedBy)
           return false;

	   if(other.m_nUpdatedDate != this.m_nUpdatedDate)
           return false;

	   if(other.m_nUpdatedTime != this.m_nUpdatedTime)
           return false;

	   if(other.m_nRecordedBy != this.m_nRecordedBy)
           return false;

	   if(other.m_nRecordDate != this.m_nRecordDate)
           return false;

	   if(other.m_nRecordTime != this.m_nRecordTime)
           return false;

	   if(other.m_nApprovalStatus != this.m_nApprovalStatus)
           return false;

	   if(other.m_nActionID != this.m_nActionID)
           return false;

	   if(other.m_nPlanID != this.m_nPlanID)
           return false;

	   if(other.m_nNoteGroupID != this.m_nNoteGroupID)
           return false;

        // Reached only when all fourteen ints match, so a fresh copy equals its source until a
        // setter on either side changes a value.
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
     * Resets the flag without touching any value, and the next setter call raises it again.
     */
    public void setClean()
    {
	m_bIsDirty = false;
    }

    public int getNoteID()
    {
	return m_nNoteID;
    }

    public void setNoteID(int nVal)
    {
	m_nNoteID = nVal;
	m_bIsDirty = true;
    }

    /**
     * intValue unboxes the argument, so a null Integer throws NullPointerException before either
     * the field or the flag changes. Every Integer overload below behaves the same way.
     */
    public void setNoteID(Integer oVal)
    {
	m_nNoteID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nNoteID;

    public int getSessionID()
    {
	return m_nSessionID;
    }

    public void setSessionID(int nVal)
    {
	m_nSessionID = nVal;
	m_bIsDirty = true;
    }

    public void setSessionID(Integer oVal)
    {
	m_nSessionID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nSessionID;

    public int getHistoryID()
    {
	return m_nHistoryID;
    }

    public void setHistoryID(int nVal)
    {
	m_nHistoryID = nVal;
	m_bIsDirty = true;
    }

    public void setHistoryID(Integer oVal)
    {
	m_nHistoryID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nHistoryID;

    public int getStatus()
    {
	return m_nStatus;
    }

    public void setStatus(int nVal)
    {
	m_nStatus = nVal;
	m_bIsDirty = true;
    }

    public void setStatus(Integer oVal)
    {
	m_nStatus = oVal.intValue();
	m_bIsDirty = true;
    }

    /**
     * Unlike the other fields it starts at 1, so a default-constructed note reports status 1, and
     * so does its copy.
     */
    protected int m_nStatus = 1;

    public int getUpdatedBy()
    {
	return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nVal)
    {
	m_nUpdatedBy = nVal;
	m_bIsDirty = true;
    }

    public void setUpdatedBy(Integer oVal)
    {
	m_nUpdatedBy = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nUpdatedBy;

    public int getUpdatedDate()
    {
	return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nVal)
    {
	m_nUpdatedDate = nVal;
	m_bIsDirty = true;
    }

    public void setUpdatedDate(Integer oVal)
    {
	m_nUpdatedDate = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nUpdatedDate;

    public int getUpdatedTime()
    {
	return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nVal)
    {
	m_nUpdatedTime = nVal;
	m_bIsDirty = true;
    }

    public void setUpdatedTime(Integer oVal)
    {
	m_nUpdatedTime = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nUpdatedTime;

    public int getRecordedBy()
    {
	return m_nRecordedBy;
    }

    public void setRecordedBy(int nVal)
    {
	m_nRecordedBy = nVal;
	m_bIsDirty = true;
    }

    public void setRecordedBy(Integer oVal)
    {
	m_nRecordedBy = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nRecordedBy;

    public int getRecordDate()
    {
	return m_nRecordDate;
    }

    public void setRecordDate(int nVal)
    {
	m_nRecordDate = nVal;
	m_bIsDirty = true;
    }

    public void setRecordDate(Integer oVal)
    {
	m_nRecordDate = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nRecordDate;

    public int getRecordTime()
    {
	return m_nRecordTime;
    }

    public void setRecordTime(int nVal)
    {
	m_nRecordTime = nVal;
	m_bIsDirty = true;
    }

    public void setRecordTime(Integer oVal)
    {
	m_nRecordTime = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nRecordTime;

    public int getApprovalStatus()
    {
	return m_nApprovalStatus;
    }

    public void setApprovalStatus(int nVal)
    {
	m_nApprovalStatus = nVal;
	m_bIsDirty = true;
    }

    public void setApprovalStatus(Integer oVal)
    {
	m_nApprovalStatus = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nApprovalStatus;

    public int getActionID()
    {
	return m_nActionID;
    }

    public void setActionID(int nVal)
    {
	m_nActionID = nVal;
	m_bIsDirty = true;
    }

    public void setActionID(Integer oVal)
    {
	m_nActionID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nActionID;

    public int getPlanID()
    {
	return m_nPlanID;
    }

    public void setPlanID(int nVal)
    {
	m_nPlanID = nVal;
	m_bIsDirty = true;
    }

    public void setPlanID(Integer oVal)
    {
	m_nPlanID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nPlanID;

    public int getNoteGroupID()
    {
	return m_nNoteGroupID;
    }

    public void setNoteGroupID(int nVal)
    {
	m_nNoteGroupID = nVal;
	m_bIsDirty = true;
    }

    public void setNoteGroupID(Integer oVal)
    {
	m_nNoteGroupID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nNoteGroupID;


    /**
     * Indices follow declaration order from 0, each one adding 1 to the one before. The int sums
     * are compile-time constants that fit in a short, so they need no cast, and inserting a field
     * into the chain shifts every later index.
     */
    public static final short IDX_NoteID = 0;
    public static final short IDX_SessionID = IDX_NoteID + 1;
    public static final short IDX_HistoryID = IDX_SessionID + 1;
    public static final short IDX_Status = IDX_HistoryID + 1;
    public static final short IDX_UpdatedBy = IDX_Status + 1;
    public static final short IDX_UpdatedDate = IDX_UpdatedBy + 1;
    public static final short IDX_UpdatedTime = IDX_UpdatedDate + 1;
    public static final short IDX_RecordedBy = IDX_UpdatedTime + 1;
    public static final short IDX_RecordDate = IDX_RecordedBy + 1;
    public static final short IDX_RecordTime = IDX_RecordDate + 1;
    public static final short IDX_ApprovalStatus = IDX_RecordTime + 1;
    public static final short IDX_ActionID = IDX_ApprovalStatus + 1;
    public static final short IDX_PlanID = IDX_ActionID + 1;
    public static final short IDX_NoteGroupID = IDX_PlanID + 1;

    /**
     * IDX_NoteGroupID works out to 13, so this is 14, one per field compared in isEqual.
     */
    public static final short NUM_FIELDS = IDX_NoteGroupID + 1;


}
