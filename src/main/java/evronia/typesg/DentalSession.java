/*
 * Holds one session record: eleven int fields and a String language value. Each field has a getter
 * and a setter that raises a dirty flag, and each int setter also accepts an Integer. Only
 * setClean lowers the flag, so isDirty reports whether any setter has run since the last setClean
 * call or since construction. The copy constructor, isEqual and the IDX_ constants all follow the
 * same twelve-field order, with the String copied and compared apart from the rest because it may
 * be null.
 */
package evronia.typesg;

import java.io.Serializable;

public class DentalSession implements Serializable
{

    public static final short LEN_LanguageID = 2;

    /**
     * Raised even when a setter writes the value already held. It is left out of isEqual, and
     * since it is not transient it is serialized with the data.
     */
    private boolean m_bIsDirty = false;

    /**
     * The ints start at 0, except m_nStatus at 1, and the language starts null and clean.
     */
    public DentalSession()
    {

    }

    /**
     * The language string is duplicated only when present, and a null source leaves this field
     * null. The flag is not copied, so the new session starts clean.
     */
    public DentalSession(DentalSession other)
    {
        m_nSessionID = other.m_nSessionID;
        m_nHistoryID = other.m_nHistoryID;
        m_nStatus = other.m_nStatus;
        m_nUpdatedBy = other.m_nUpdatedBy;
        m_nUpdatedDate = other.m_nUpdatedDate;
        m_nUpdatedTime = other.m_nUpdatedTime;
        m_nPatientID = other.m_nPatientID;
        m_nReasonForCall = other.m_nReasonForCall;
        m_nClinicID = other.m_nClinicID;
        m_nRoomID = other.m_nRoomID;
        m_nChairID = other.m_nChairID;

        if(other.m_strLanguageID != null)
            m_strLanguageID = new String(other.m_strLanguageID);
    }

    /* equals(Object) is not overridden for DentalSession,
     * so this method compares the contents field by field.
     */

    public boolean isEqual(DentalSession other)
    {
        // compare the contents of all the fields
	   if(other.m_nSessionID != this.m_nSessionID)
           return false;

	   // Each comparison returns false at the first mismatch. A null other has already thrown
	   // NullPointerException at the SessionID check above.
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

	   if(other.m_nPatientID != this.m_nPatientID)
           return false;

	   if(other.m_nReasonForCall != this.m_nReasonForCall)
           return false;

	   if(other.m_nClinicID != this.m_nClinicID)
           return false;

	   if(other.m_nRoomID != this.m_nRoomID)
           return false;

	   if(other.m_nChairID != this.m_nChairID)
           return false;

	   // A session with a null language differs from one whose language is set. Two sessions with
	   // null languages both fall through to the final true.
	   if((other.m_strLanguageID != null && this.m_strLanguageID == null) || (other.m_strLanguageID == null && this.m_strLanguageID != null))
           return false;

	   if(other.m_strLanguageID != null)
	   {
		if(other.m_strLanguageID.equals(this.m_strLanguageID) == false)
                return false;
	   }

        // Reached only when all eleven ints and the language match. The dirty flag plays no part,
        // so a dirty session can equal a clean one.
        return true;

    }

    public boolean isDirty()
    {
	return m_bIsDirty;
    }

    /**
     * Resets only the flag and keeps every value.
     */
    public void setClean()
    {
	m_bIsDirty = false;
    }

    public int getSessionID()
    {
	return m_nSessionID;
    }

    public void setSessionID(int nVal)
    {
	m_nSessionID = nVal;
	m_bIsDirty = true;
    }

    /**
     * Unboxing a null Integer throws NullPointerException before the field or the flag changes,
     * and the other Integer overloads work the same way.
     */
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
     * Starts at 1 while every other int starts at 0, so a new session reports status 1.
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

    public int getPatientID()
    {
	return m_nPatientID;
    }

    public void setPatientID(int nVal)
    {
	m_nPatientID = nVal;
	m_bIsDirty = true;
    }

    public void setPatientID(Integer oVal)
    {
	m_nPatientID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nPatientID;

    public int getReasonForCall()
    {
	return m_nReasonForCall;
    }

    public void setReasonForCall(int nVal)
    {
	m_nReasonForCall = nVal;
	m_bIsDirty = true;
    }

    public void setReasonForCall(Integer oVal)
    {
	m_nReasonForCall = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nReasonForCall;

    public int getClinicID()
    {
	return m_nClinicID;
    }

    public void setClinicID(int nVal)
    {
	m_nClinicID = nVal;
	m_bIsDirty = true;
    }

    public void setClinicID(Integer oVal)
    {
	m_nClinicID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nClinicID;

    public int getRoomID()
    {
	return m_nRoomID;
    }

    public void setRoomID(int nVal)
    {
	m_nRoomID = nVal;
	m_bIsDirty = true;
    }

    public void setRoomID(Integer oVal)
    {
	m_nRoomID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nRoomID;

    public int getChairID()
    {
	return m_nChairID;
    }

    public void setChairID(int nVal)
    {
	m_nChairID = nVal;
	m_bIsDirty = true;
    }

    public void setChairID(Integer oVal)
    {
	m_nChairID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nChairID;

    public String getLanguageID()
    {
	return m_strLanguageID;
    }

    /**
     * Stores the reference as given, so passing null clears the language, and it checks no length
     * against LEN_LanguageID.
     */
    public void setLanguageID(String oVal)
    {
	m_strLanguageID = oVal;
	m_bIsDirty = true;
    }


    protected String m_strLanguageID;



    /**
     * These run from 0 to 11, in the order the copy constructor and isEqual walk the fields.
     */
    public static final short IDX_SessionID = 0;
    public static final short IDX_HistoryID = IDX_SessionID + 1;
    public static final short IDX_Status = IDX_HistoryID + 1;
    public static final short IDX_UpdatedBy = IDX_Status + 1;
    public static final short IDX_UpdatedDate = IDX_UpdatedBy + 1;
    public static final short IDX_UpdatedTime = IDX_UpdatedDate + 1;
    public static final short IDX_PatientID = IDX_UpdatedTime + 1;
    public static final short IDX_ReasonForCall = IDX_PatientID + 1;
    public static final short IDX_ClinicID = IDX_ReasonForCall + 1;
    public static final short IDX_RoomID = IDX_ClinicID + 1;
    public static final short IDX_ChairID = IDX_RoomID + 1;
    public static final short IDX_LanguageID = IDX_ChairID + 1;

    /**
     * IDX_LanguageID is 11, so this is 12.
     */
    public static final short NUM_FIELDS = IDX_LanguageID + 1;


}
