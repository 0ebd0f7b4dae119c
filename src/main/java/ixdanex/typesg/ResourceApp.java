/*
 * Holds one record of nine int fields, among them a resource ID, an appointment ID and an
 * appointment date, indexed 0 to 8 by the IDX_ constants. Status starts at 1, and every setter
 * marks the record dirty until setClean is called. The copy constructor and isEqual each walk all
 * nine fields in index order, and neither copies nor compares the dirty flag.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class ResourceApp implements Serializable
{
    // Constants
    public static final short IDX_ResourceAppID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ResourceID = 6;
    public static final short IDX_AppointmentID = 7;
    public static final short IDX_AppointmentDate = 8;
    public static final short NUM_FIELDS = 9;

    protected int m_nResourceAppID;
    protected int m_nHistoryID;
    /**
     * Starts at 1, so two freshly built records have equal status and isEqual holds between them.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nResourceID;
    protected int m_nAppointmentID;
    protected int m_nAppointmentDate;

    /**
     * Not copied by the copy constructor and not compared by isEqual; a record reads dirty after
     * any setter call until setClean runs.
     */
    private boolean m_bIsDirty = false;

    public ResourceApp() {}
    /**
     * Copies value by value; a null other throws NullPointerException on the first read.
     */
    public ResourceApp(ResourceApp other)
    {
        m_nResourceAppID = other.m_nResourceAppID;
        m_nHistoryID = other.m_nHistoryID;
        m_nStatus = other.m_nStatus;
        m_nUpdatedBy = other.m_nUpdatedBy;
        m_nUpdatedDate = other.m_nUpdatedDate;
        m_nUpdatedTime = other.m_nUpdatedTime;
        m_nResourceID = other.m_nResourceID;
        m_nAppointmentID = other.m_nAppointmentID;
        m_nAppointmentDate = other.m_nAppointmentDate;
    }

    /**
     * Returns on the first mismatch, so two records differing only in AppointmentDate pass eight
     * checks and fail the last.
     */
    public boolean isEqual(ResourceApp other)
    {
        if (other.m_nResourceAppID != m_nResourceAppID) return false;
        if (other.m_nHistoryID != m_nHistoryID) return false;
        if (other.m_nStatus != m_nStatus) return false;
        if (other.m_nUpdatedBy != m_nUpdatedBy) return false;
        if (other.m_nUpdatedDate != m_nUpdatedDate) return false;
        if (other.m_nUpdatedTime != m_nUpdatedTime) return false;
        if (other.m_nResourceID != m_nResourceID) return false;
        if (other.m_nAppointmentID != m_nAppointmentID) return false;
        if (other.m_nAppointmentDate != m_nAppointmentDate) return false;

        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }

    public int getResourceAppID() { return m_nResourceAppID; }
    public void setResourceAppID(int nResourceAppID) { m_nResourceAppID = nResourceAppID; m_bIsDirty = true; }
    /**
     * Unboxing a null Integer throws NullPointerException, leaving field and flag as they were.
     */
    public void setResourceAppID(Integer nResourceAppID) { m_nResourceAppID = nResourceAppID; m_bIsDirty = true; }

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

    public int getResourceID() { return m_nResourceID; }
    public void setResourceID(int nResourceID) { m_nResourceID = nResourceID; m_bIsDirty = true; }
    public void setResourceID(Integer nResourceID) { m_nResourceID = nResourceID; m_bIsDirty = true; }

    public int getAppointmentID() { return m_nAppointmentID; }
    public void setAppointmentID(int nAppointmentID) { m_nAppointmentID = nAppointmentID; m_bIsDirty = true; }
    public void setAppointmentID(Integer nAppointmentID) { m_nAppointmentID = nAppointmentID; m_bIsDirty = true; }

    public int getAppointmentDate() { return m_nAppointmentDate; }
    public void setAppointmentDate(int nAppointmentDate) { m_nAppointmentDate = nAppointmentDate; m_bIsDirty = true; }
    public void setAppointmentDate(Integer nAppointmentDate) { m_nAppointmentDate = nAppointmentDate; m_bIsDirty = true; }

}
