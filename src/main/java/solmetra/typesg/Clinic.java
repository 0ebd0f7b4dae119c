/*
 * Holds one clinic record as nine plain fields with a getter and setter each, plus IDX and LEN
 * constants that describe those fields by position and size. Every setter marks the object changed
 * through a private dirty flag, which callers read with isDirty and reset with setClean. The copy
 * constructor and isEqual visit fields in IDX order, so a fresh copy compares equal to its source.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Clinic implements Serializable {
    protected int m_nClinicID;
    protected int m_nHistoryID;
    protected String m_strExternalID;
    protected String m_strSystemID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected String m_strClinicName;

    /**
     * Maximum lengths for the three string fields; no code here checks them, so a setter keeps a
     * longer string unchanged.
     */
    public static final short LEN_ExternalID = 64;
    public static final short LEN_SystemID = 32;
    public static final short LEN_ClinicName = 100;

    /**
     * Each index is the field's position counting from 0, so indices run 0 to NUM_FIELDS - 1 (0 to
     * 8) with no gaps.
     */
    public static final short IDX_ClinicID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_ExternalID = 2;
    public static final short IDX_SystemID = 3;
    public static final short IDX_Status = 4;
    public static final short IDX_UpdatedBy = 5;
    public static final short IDX_UpdatedDate = 6;
    public static final short IDX_UpdatedTime = 7;
    public static final short IDX_ClinicName = 8;
    public static final short NUM_FIELDS = 9;

    /**
     * Only status gets a non-zero start value, written straight to the field, so a new object is
     * not dirty.
     */
    public Clinic(){
        m_nStatus = 1;
    }

    /**
     * A null string stays null and a non-null one becomes a new String with the same text; the
     * dirty flag is not copied, so the copy starts clean.
     */
    public Clinic(Clinic copyObj){
        m_nClinicID = copyObj.m_nClinicID;
        m_nHistoryID = copyObj.m_nHistoryID;
        if (copyObj.m_strExternalID != null) m_strExternalID = new String(copyObj.m_strExternalID);
        if (copyObj.m_strSystemID != null) m_strSystemID = new String(copyObj.m_strSystemID);
        m_nStatus = copyObj.m_nStatus;
        m_nUpdatedBy = copyObj.m_nUpdatedBy;
        m_nUpdatedDate = copyObj.m_nUpdatedDate;
        m_nUpdatedTime = copyObj.m_nUpdatedTime;
        if (copyObj.m_strClinicName != null) m_strClinicName = new String(copyObj.m_strClinicName);
    }

    /**
     * Compares the nine data fields but not the dirty flag; a null argument throws
     * NullPointerException at the first check.
     */
    public boolean isEqual(Clinic copyObj){
        if (copyObj.m_nClinicID != m_nClinicID) return(false);
        if (copyObj.m_nHistoryID != m_nHistoryID) return(false);
        // The first test returns false when only one side is null, so the equals call below runs
        // only with both sides non-null; two nulls count as a match.
        if ((copyObj.m_strExternalID != null && m_strExternalID == null) || (copyObj.m_strExternalID == null && m_strExternalID != null) ) return(false);
        if ((copyObj.m_strExternalID != null && m_strExternalID != null) && !(copyObj.m_strExternalID.equals(m_strExternalID))) return(false);
        if ((copyObj.m_strSystemID != null && m_strSystemID == null) || (copyObj.m_strSystemID == null && m_strSystemID != null) ) return(false);
        if ((copyObj.m_strSystemID != null && m_strSystemID != null) && !(copyObj.m_strSystemID.equals(m_strSystemID))) return(false);
        if (copyObj.m_nStatus != m_nStatus) return(false);
        if (copyObj.m_nUpdatedBy != m_nUpdatedBy) return(false);
        if (copyObj.m_nUpdatedDate != m_nUpdatedDate) return(false);
        if (copyObj.m_nUpdatedTime != m_nUpdatedTime) return(false);
        if ((copyObj.m_strClinicName != null && m_strClinicName == null) || (copyObj.m_strClinicName == null && m_strClinicName != null) ) return(false);
        if ((copyObj.m_strClinicName != null && m_strClinicName != null) && !(copyObj.m_strClinicName.equals(m_strClinicName))) return(false);
        return(true);
    }

            /**
             * Set by every setter, even when the value is unchanged, and cleared only by setClean;
             * code writing the protected fields directly bypasses it.
             */
            private boolean m_bIsDirty;
            public boolean isDirty(){ return m_bIsDirty;}
            public void setClean(){ m_bIsDirty = false;}

    public int getClinicID(){   return(m_nClinicID);}
    public void setClinicID(int nClinicID){    m_nClinicID = nClinicID; m_bIsDirty = true; }
    public int getHistoryID(){   return(m_nHistoryID);}
    public void setHistoryID(int nHistoryID){    m_nHistoryID = nHistoryID; m_bIsDirty = true; }
    public String getExternalID(){   return(m_strExternalID);}
    public void setExternalID(String strExternalID){    m_strExternalID = strExternalID; m_bIsDirty = true; }
    public String getSystemID(){   return(m_strSystemID);}
    public void setSystemID(String strSystemID){    m_strSystemID = strSystemID; m_bIsDirty = true; }
    public int getStatus(){   return(m_nStatus);}
    public void setStatus(int nStatus){    m_nStatus = nStatus; m_bIsDirty = true; }
    public int getUpdatedBy(){   return(m_nUpdatedBy);}
    public void setUpdatedBy(int nUpdatedBy){    m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
    public int getUpdatedDate(){   return(m_nUpdatedDate);}
    public void setUpdatedDate(int nUpdatedDate){    m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
    public int getUpdatedTime(){   return(m_nUpdatedTime);}
    public void setUpdatedTime(int nUpdatedTime){    m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
    public String getClinicName(){   return(m_strClinicName);}
    public void setClinicName(String strClinicName){    m_strClinicName = strClinicName; m_bIsDirty = true; }

}
