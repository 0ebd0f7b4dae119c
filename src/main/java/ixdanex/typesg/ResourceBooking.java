/*
 * Holds one record of eight int fields, among them a resource ID and a booking ID, indexed 0 to 7
 * by the IDX_ constants with NUM_FIELDS as their count. Status starts at 1, and a private flag
 * tracks whether any setter has run since the last setClean. The copy constructor and isEqual each
 * cover all eight fields but leave out that flag.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class ResourceBooking implements Serializable
{
    // Constants
    public static final short IDX_ResourceBookingID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ResourceID = 6;
    public static final short IDX_BookingID = 7;
    public static final short NUM_FIELDS = 8;

    protected int m_nResourceBookingID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1, not 0, and a copy keeps whatever status the source holds.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nResourceID;
    protected int m_nBookingID;

    private boolean m_bIsDirty = false;

    public ResourceBooking() {}
    /**
     * Leaves the new object clean whatever the source's flag; other must be non-null.
     */
    public ResourceBooking(ResourceBooking other)
    {
        m_nResourceBookingID = other.m_nResourceBookingID;
        m_nHistoryID = other.m_nHistoryID;
        m_nStatus = other.m_nStatus;
        m_nUpdatedBy = other.m_nUpdatedBy;
        m_nUpdatedDate = other.m_nUpdatedDate;
        m_nUpdatedTime = other.m_nUpdatedTime;
        m_nResourceID = other.m_nResourceID;
        m_nBookingID = other.m_nBookingID;
    }

    /**
     * Short-circuits on the first differing field; a record and its copy compare equal even though
     * only the source may be dirty.
     */
    public boolean isEqual(ResourceBooking other)
    {
        if (other.m_nResourceBookingID != m_nResourceBookingID) return false;
        if (other.m_nHistoryID != m_nHistoryID) return false;
        if (other.m_nStatus != m_nStatus) return false;
        if (other.m_nUpdatedBy != m_nUpdatedBy) return false;
        if (other.m_nUpdatedDate != m_nUpdatedDate) return false;
        if (other.m_nUpdatedTime != m_nUpdatedTime) return false;
        if (other.m_nResourceID != m_nResourceID) return false;
        if (other.m_nBookingID != m_nBookingID) return false;

        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }

    public int getResourceBookingID() { return m_nResourceBookingID; }
    /**
     * Every setter sets the flag, even when writing the value already held, so isDirty means a
     * write happened, not that a value changed.
     */
    public void setResourceBookingID(int nResourceBookingID) { m_nResourceBookingID = nResourceBookingID; m_bIsDirty = true; }
    /**
     * A null argument throws NullPointerException on unboxing before anything is stored.
     */
    public void setResourceBookingID(Integer nResourceBookingID) { m_nResourceBookingID = nResourceBookingID; m_bIsDirty = true; }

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

    public int getBookingID() { return m_nBookingID; }
    public void setBookingID(int nBookingID) { m_nBookingID = nBookingID; m_bIsDirty = true; }
    public void setBookingID(Integer nBookingID) { m_nBookingID = nBookingID; m_bIsDirty = true; }

}
