/*
 * Holds one serializable record of eleven values: identifiers, a status that starts at 1, int
 * update stamps, an attribute type, and an int, a string and a double value. Every setter stores
 * its argument and raises a private dirty flag, and only setClean lowers it. A caller can
 * therefore read isDirty to learn whether any setter has run since construction or since the last
 * setClean. The IDX constants number the fields from 0 in declaration order, and NUM_FIELDS counts
 * them. The copy constructor and isEqual cover all eleven data fields but leave the dirty flag
 * out.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImplantLibAttr implements Serializable
{
    // Members
    private boolean     m_bIsDirty          = false;
    protected int       m_nAttribID;
    protected int       m_nHistoryID;
    protected int       m_nImplantLibExternalID;
    /**
     * Starts at 1 for objects made by the no-argument constructor. The copy constructor overwrites
     * it with the source's status.
     */
    protected int       m_nStatus           = 1;
    protected int       m_nUpdatedBy;
    protected int       m_nUpdatedDate;
    protected int       m_nUpdatedTime;
    protected int       m_nAttribType;
    protected int       m_nIntValue;
    protected String    m_strStringValue;
    protected double    m_dDoubleValue;

    // Field Length defs
    public static final short LEN_StringValue = 260;

    // Field Index defs
    public static final short IDX_AttribID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_ImplantLibExternalID = 2;
    public static final short IDX_Status = 3;
    public static final short IDX_UpdatedBy = 4;
    public static final short IDX_UpdatedDate = 5;
    public static final short IDX_UpdatedTime = 6;
    public static final short IDX_AttribType = 7;
    public static final short IDX_IntValue = 8;
    public static final short IDX_StringValue = 9;
    public static final short IDX_DoubleValue = 10;

    /**
     * Equals the highest index plus one (10 + 1), so valid indices are 0 through NUM_FIELDS - 1.
     */
    public static final short NUM_FIELDS = 11;

    // Constructors
    public ImplantLibAttr()
    {

    }

    // Copy-constructor
    public ImplantLibAttr(ImplantLibAttr s)
    {
        // Copies field by field; a null s throws NullPointerException here.
        m_nAttribID = s.m_nAttribID;
        m_nHistoryID = s.m_nHistoryID;
        m_nImplantLibExternalID = s.m_nImplantLibExternalID;
        m_nStatus = s.m_nStatus;
        m_nUpdatedBy = s.m_nUpdatedBy;
        m_nUpdatedDate = s.m_nUpdatedDate;
        m_nUpdatedTime = s.m_nUpdatedTime;
        m_nAttribType = s.m_nAttribType;
        m_nIntValue = s.m_nIntValue;
        // A null source string is skipped, so the copy's field keeps its default null. Otherwise
        // new String gives the copy its own String object with the same characters.
        if (s.m_strStringValue != null)
            m_strStringValue = new String(s.m_strStringValue);
        m_dDoubleValue = s.m_dDoubleValue;
    }

    // Member functions
    public boolean isEqual(ImplantLibAttr s)
    {
        // Checks fields in declaration order and returns false at the first difference; a null s
        // throws NullPointerException. The dirty flag plays no part, so a modified copy holding
        // the same values still compares equal.
        if (s.m_nAttribID != m_nAttribID)
            return false;
        if (s.m_nHistoryID != m_nHistoryID)
            return false;
        if (s.m_nImplantLibExternalID != m_nImplantLibExternalID)
            return false;
        if (s.m_nStatus != m_nStatus)
            return false;
        if (s.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (s.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (s.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (s.m_nAttribType != m_nAttribType)
            return false;
        if (s.m_nIntValue != m_nIntValue)
            return false;
        // Rejects the case where exactly one side is null. If both are null, this check and the
        // next one pass, so two nulls count as equal.
        if ((s.m_strStringValue != null && m_strStringValue == null) || (s.m_strStringValue == null && m_strStringValue != null))
            return false;
        // Reached with both strings non-null or both null. equals compares characters, so two
        // distinct String objects with the same text match.
        if (s.m_strStringValue != null && !s.m_strStringValue.equals(m_strStringValue))
            return false;
        // Uses primitive !=, so 0.0 and -0.0 count as equal, while NaN differs even from NaN,
        // making an object holding NaN unequal to its own copy.
        if (s.m_dDoubleValue != m_dDoubleValue)
            return false;
        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    /**
     * Clears the flag only; it does not restore any value or record which field changed.
     */
    public void setClean() { m_bIsDirty = false; }

    // Member access
    public int getAttribID ()
    {
        return m_nAttribID;
    }

    public void setAttribID (int nValue)
    {
        m_nAttribID = nValue;
        // Marks the record dirty even when the new value equals the old one, since no comparison
        // is made.
        m_bIsDirty = true;
    }

    public int getHistoryID ()
    {
        return m_nHistoryID;
    }

    public void setHistoryID (int nValue)
    {
        m_nHistoryID = nValue;
        m_bIsDirty = true;
    }

    public int getImplantLibExternalID ()
    {
        return m_nImplantLibExternalID;
    }

    public void setImplantLibExternalID (int nValue)
    {
        m_nImplantLibExternalID = nValue;
        m_bIsDirty = true;
    }

    public int getStatus ()
    {
        return m_nStatus;
    }

    public void setStatus (int nValue)
    {
        m_nStatus = nValue;
        m_bIsDirty = true;
    }

    public int getUpdatedBy ()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy (int nValue)
    {
        m_nUpdatedBy = nValue;
        m_bIsDirty = true;
    }

    public int getUpdatedDate ()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate (int nValue)
    {
        m_nUpdatedDate = nValue;
        m_bIsDirty = true;
    }

    public int getUpdatedTime ()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime (int nValue)
    {
        m_nUpdatedTime = nValue;
        m_bIsDirty = true;
    }

    public int getAttribType ()
    {
        return m_nAttribType;
    }

    public void setAttribType (int nValue)
    {
        m_nAttribType = nValue;
        m_bIsDirty = true;
    }

    public int getIntValue ()
    {
        return m_nIntValue;
    }

    public void setIntValue (int nValue)
    {
        m_nIntValue = nValue;
        m_bIsDirty = true;
    }

    public String getStringValue ()
    {
        return m_strStringValue;
    }

    public void setStringValue (String nValue)
    {
        // Stores the reference as given, null included; a null here later makes isEqual require a
        // null string on the other object.
        m_strStringValue = nValue;
        m_bIsDirty = true;
    }

    public double getDoubleValue ()
    {
        return m_dDoubleValue;
    }

    public void setDoubleValue (double nValue)
    {
        m_dDoubleValue = nValue;
        m_bIsDirty = true;
    }

};
