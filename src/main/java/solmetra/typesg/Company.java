/*
 * Holds one company record as twelve plain fields: six ints followed by four name strings and two
 * identifier strings. The IDX constants give each field's position and NUM_FIELDS their count,
 * while the LEN constants give string size limits. Setters write a field and raise a private dirty
 * flag; isDirty reads it and setClean lowers it, so a caller can tell whether anything was set
 * since the last clean. The copy constructor and isEqual walk the fields in IDX order.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Company implements Serializable {
    protected int m_nCompanyID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected String m_strName1;
    protected String m_strName2;
    protected String m_strName3;
    protected String m_strName4;
    protected String m_strExternalID;
    protected String m_strSystemID;

    /**
     * Size limits for the six string fields; the setters below store any length, so these values
     * are not checked here.
     */
    public static final short LEN_Name1 = 50;
    public static final short LEN_Name2 = 50;
    public static final short LEN_Name3 = 50;
    public static final short LEN_Name4 = 50;
    public static final short LEN_ExternalID = 64;
    public static final short LEN_SystemID = 32;

    /**
     * Positions are per class: IDX_ExternalID is 10 here but 2 in Clinic, so an index from one
     * class must not be used to address another class's fields.
     */
    public static final short IDX_CompanyID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_Name1 = 6;
    public static final short IDX_Name2 = 7;
    public static final short IDX_Name3 = 8;
    public static final short IDX_Name4 = 9;
    public static final short IDX_ExternalID = 10;
    public static final short IDX_SystemID = 11;
    public static final short NUM_FIELDS = 12;

    /**
     * Status starts at 1 and every other int at 0, strings null; the assignment skips the setter,
     * so isDirty is false on a new object.
     */
    public Company(){
        m_nStatus = 1;
    }

    /**
     * Copies ints by value and each non-null string into a new String with equal text; m_bIsDirty
     * is left at false rather than taken from the source.
     */
    public Company(Company copyObj){
        m_nCompanyID = copyObj.m_nCompanyID;
        m_nHistoryID = copyObj.m_nHistoryID;
        m_nStatus = copyObj.m_nStatus;
        m_nUpdatedBy = copyObj.m_nUpdatedBy;
        m_nUpdatedDate = copyObj.m_nUpdatedDate;
        m_nUpdatedTime = copyObj.m_nUpdatedTime;
        if (copyObj.m_strName1 != null) m_strName1 = new String(copyObj.m_strName1);
        if (copyObj.m_strName2 != null) m_strName2 = new String(copyObj.m_strName2);
        if (copyObj.m_strName3 != null) m_strName3 = new String(copyObj.m_strName3);
        if (copyObj.m_strName4 != null) m_strName4 = new String(copyObj.m_strName4);
        if (copyObj.m_strExternalID != null) m_strExternalID = new String(copyObj.m_strExternalID);
        if (copyObj.m_strSystemID != null) m_strSystemID = new String(copyObj.m_strSystemID);
    }

    /**
     * Checks the six ints first, then the six strings, and returns false at the first mismatch;
     * for example two objects differing only in Name3 pass six int checks and the Name1 and Name2
     * checks before failing at Name3.
     */
    public boolean isEqual(Company copyObj){
        if (copyObj.m_nCompanyID != m_nCompanyID) return(false);
        if (copyObj.m_nHistoryID != m_nHistoryID) return(false);
        if (copyObj.m_nStatus != m_nStatus) return(false);
        if (copyObj.m_nUpdatedBy != m_nUpdatedBy) return(false);
        if (copyObj.m_nUpdatedDate != m_nUpdatedDate) return(false);
        if (copyObj.m_nUpdatedTime != m_nUpdatedTime) return(false);
        // Each string field takes two tests: the first rejects null on one side only, the second
        // compares with String.equals when both are non-null, which is case-sensitive, so "Acme"
        // and "ACME" do not match.
        if ((copyObj.m_strName1 != null && m_strName1 == null) || (copyObj.m_strName1 == null && m_strName1 != null) ) return(false);
        if ((copyObj.m_strName1 != null && m_strName1 != null) && !(copyObj.m_strName1.equals(m_strName1))) return(false);
        if ((copyObj.m_strName2 != null && m_strName2 == null) || (copyObj.m_strName2 == null && m_strName2 != null) ) return(false);
        if ((copyObj.m_strName2 != null && m_strName2 != null) && !(copyObj.m_strName2.equals(m_strName2))) return(false);
        if ((copyObj.m_strName3 != null && m_strName3 == null) || (copyObj.m_strName3 == null && m_strName3 != null) ) return(false);
        if ((copyObj.m_strName3 != null && m_strName3 != null) && !(copyObj.m_strName3.equals(m_strName3))) return(false);
        if ((copyObj.m_strName4 != null && m_strName4 == null) || (copyObj.m_strName4 == null && m_strName4 != null) ) return(false);
        if ((copyObj.m_strName4 != null && m_strName4 != null) && !(copyObj.m_strName4.equals(m_strName4))) return(false);
        if ((copyObj.m_strExternalID != null && m_strExternalID == null) || (copyObj.m_strExternalID == null && m_strExternalID != null) ) return(false);
        if ((copyObj.m_strExternalID != null && m_strExternalID != null) && !(copyObj.m_strExternalID.equals(m_strExternalID))) return(false);
        if ((copyObj.m_strSystemID != null && m_strSystemID == null) || (copyObj.m_strSystemID == null && m_strSystemID != null) ) return(false);
        if ((copyObj.m_strSystemID != null && m_strSystemID != null) && !(copyObj.m_strSystemID.equals(m_strSystemID))) return(false);
        return(true);
    }

            /**
             * Tracks whether any setter ran since construction or the last setClean; it is never
             * compared by isEqual and never copied by the copy constructor.
             */
            private boolean m_bIsDirty;
            public boolean isDirty(){ return m_bIsDirty;}
            public void setClean(){ m_bIsDirty = false;}

    public int getCompanyID(){   return(m_nCompanyID);}
    public void setCompanyID(int nCompanyID){    m_nCompanyID = nCompanyID; m_bIsDirty = true; }
    public int getHistoryID(){   return(m_nHistoryID);}
    public void setHistoryID(int nHistoryID){    m_nHistoryID = nHistoryID; m_bIsDirty = true; }
    public int getStatus(){   return(m_nStatus);}
    public void setStatus(int nStatus){    m_nStatus = nStatus; m_bIsDirty = true; }
    public int getUpdatedBy(){   return(m_nUpdatedBy);}
    public void setUpdatedBy(int nUpdatedBy){    m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
    public int getUpdatedDate(){   return(m_nUpdatedDate);}
    public void setUpdatedDate(int nUpdatedDate){    m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
    public int getUpdatedTime(){   return(m_nUpdatedTime);}
    public void setUpdatedTime(int nUpdatedTime){    m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
    public String getName1(){   return(m_strName1);}
    /**
     * Keeps the caller's reference as given, null included; unlike the copy constructor it makes
     * no new String.
     */
    public void setName1(String strName1){    m_strName1 = strName1; m_bIsDirty = true; }
    public String getName2(){   return(m_strName2);}
    public void setName2(String strName2){    m_strName2 = strName2; m_bIsDirty = true; }
    public String getName3(){   return(m_strName3);}
    public void setName3(String strName3){    m_strName3 = strName3; m_bIsDirty = true; }
    public String getName4(){   return(m_strName4);}
    public void setName4(String strName4){    m_strName4 = strName4; m_bIsDirty = true; }
    public String getExternalID(){   return(m_strExternalID);}
    public void setExternalID(String strExternalID){    m_strExternalID = strExternalID; m_bIsDirty = true; }
    public String getSystemID(){   return(m_strSystemID);}
    public void setSystemID(String strSystemID){    m_strSystemID = strSystemID; m_bIsDirty = true; }

}
