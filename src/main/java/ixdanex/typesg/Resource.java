/*
 * Holds one resource record: ten int fields plus a String name, each given a position 0 to 10 by
 * the IDX_ constants. Status starts at 1 rather than 0, and the name starts null until setName
 * stores it. Setters mark the record dirty for the caller to check with isDirty and reset with
 * setClean. The copy constructor and isEqual take every field, with extra null handling for the
 * name.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Resource implements Serializable
{
    // Constants
    public static final short LEN_Name = 150;
    public static final short IDX_ResourceID = 0;
    public static final short IDX_ResourceType = 1;
    public static final short IDX_Name = 2;
    public static final short IDX_Color = 3;
    public static final short IDX_SubType = 4;
    public static final short IDX_HistoryID = 5;
    public static final short IDX_Status = 6;
    public static final short IDX_UpdatedBy = 7;
    public static final short IDX_UpdatedDate = 8;
    public static final short IDX_UpdatedTime = 9;
    public static final short IDX_ExternalID = 10;
    public static final short NUM_FIELDS = 11;

    protected int m_nResourceID;
    protected int m_nResourceType;
    protected String m_strName;
    protected int m_nColor;
    protected int m_nSubType;
    protected int m_nHistoryID;
    /**
     * Defaults to 1, so a new Resource and a copy of it both start with status 1; isEqual compares
     * it like any other field.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nExternalID;

    private boolean m_bIsDirty = false;

    public Resource() {}
    /**
     * The name is duplicated only when non-null, so a null name stays null in the copy; the dirty
     * flag is not copied, so the copy starts clean.
     */
    public Resource(Resource other)
    {
        m_nResourceID = other.m_nResourceID;
        m_nResourceType = other.m_nResourceType;
        if(other.m_strName != null)
            m_strName = new String(other.m_strName);
        m_nColor = other.m_nColor;
        m_nSubType = other.m_nSubType;
        m_nHistoryID = other.m_nHistoryID;
        m_nStatus = other.m_nStatus;
        m_nUpdatedBy = other.m_nUpdatedBy;
        m_nUpdatedDate = other.m_nUpdatedDate;
        m_nUpdatedTime = other.m_nUpdatedTime;
        m_nExternalID = other.m_nExternalID;
    }

    public boolean isEqual(Resource other)
    {
        if (other.m_nResourceID != m_nResourceID) return false;
        if (other.m_nResourceType != m_nResourceType) return false;
        // These three checks treat two null names as equal, a null against a non-null as
        // different, and otherwise use String.equals; for example other holding null and this
        // holding an empty string returns false here.
        if (other.m_strName == null && m_strName != null) return false;
        if (other.m_strName != null && m_strName == null) return false;
        if (other.m_strName != null && !other.m_strName.equals(m_strName)) return false;
        if (other.m_nColor != m_nColor) return false;
        if (other.m_nSubType != m_nSubType) return false;
        if (other.m_nHistoryID != m_nHistoryID) return false;
        if (other.m_nStatus != m_nStatus) return false;
        if (other.m_nUpdatedBy != m_nUpdatedBy) return false;
        if (other.m_nUpdatedDate != m_nUpdatedDate) return false;
        if (other.m_nUpdatedTime != m_nUpdatedTime) return false;
        if (other.m_nExternalID != m_nExternalID) return false;

        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }

    public int getResourceID() { return m_nResourceID; }
    public void setResourceID(int nResourceID) { m_nResourceID = nResourceID; m_bIsDirty = true; }
    /**
     * As with the other Integer overloads, null throws NullPointerException on unboxing and
     * nothing is stored.
     */
    public void setResourceID(Integer nResourceID) { m_nResourceID = nResourceID; m_bIsDirty = true; }

    public int getResourceType() { return m_nResourceType; }
    public void setResourceType(int nResourceType) { m_nResourceType = nResourceType; m_bIsDirty = true; }
    public void setResourceType(Integer nResourceType) { m_nResourceType = nResourceType; m_bIsDirty = true; }

    public String getName() { return m_strName; }
    /**
     * A null argument is stored as an empty string, so after any setName call getName never
     * returns null; a fresh Resource still returns null, and isEqual then tells it apart from one
     * given setName(null).
     */
    public void setName(String strName)
    {
        if(strName != null)
            m_strName = strName;
        else
            m_strName = "";
        m_bIsDirty = true;
    }

    public int getColor() { return m_nColor; }
    public void setColor(int nColor) { m_nColor = nColor; m_bIsDirty = true; }
    public void setColor(Integer nColor) { m_nColor = nColor; m_bIsDirty = true; }

    public int getSubType() { return m_nSubType; }
    public void setSubType(int nSubType) { m_nSubType = nSubType; m_bIsDirty = true; }
    public void setSubType(Integer nSubType) { m_nSubType = nSubType; m_bIsDirty = true; }

    public int getHistoryID() { return m_nHistoryID; }
    public void setHistoryID(int nHistoryID) { m_nHistoryID = nHistoryID; m_bIsDirty = true; }
    public void setHistoryID(Integer nHistoryID) { m_nHistoryID = nHistoryID; m_bIsDirty = true; }

    public int getStatus() { return m_nStatus; }
    public void setStatus(int nStatus) { m_nStatus = nStatus; m_bIsDirty = true; }
    public void setStatus(Integer nStatus) { m_nStatus = nStatus; m_bIsDirty = true; }

    public int getUpdatedBy() { return m_nUpdatedBy; }
    public void setUpdatedBy(int nUpdatedBy) { m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
    public void setUpdatedBy(Integer nUpdatedBy) { m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }

    public int getUpdatedDate()  { return m_nUpdatedDate; }
    public void setUpdatedDate(int nUpdatedDate) { m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
    public void setUpdatedDate(Integer nUpdatedDate) { m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }

    public int getUpdatedTime() { return m_nUpdatedTime; }
    public void setUpdatedTime(int nUpdatedTime) { m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
    public void setUpdatedTime(Integer nUpdatedTime) { m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }

    public int getExternalID() { return m_nExternalID; }
    public void setExternalID(int nExternalID) { m_nExternalID = nExternalID; m_bIsDirty = true; }
    public void setExternalID(Integer nExternalID) { m_nExternalID = nExternalID; m_bIsDirty = true; }
}
