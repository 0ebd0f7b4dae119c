/*
 * Holds one reminder record as five int fields, indexed 0 to 4 by the IDX_ constants with
 * NUM_FIELDS as their count. Setters mark the record dirty until setClean is called, and the copy
 * constructor and isEqual cover all five fields.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Reminder implements Serializable
{
    // Constants
    public static final short IDX_ReminderID = 0;
    public static final short IDX_ResourceID = 1;
    public static final short IDX_AppointmentID = 2;
    public static final short IDX_Media = 3;
    public static final short IDX_WhenDate = 4;
    public static final short NUM_FIELDS = 5;

    protected int m_nReminderID;
    protected int m_nResourceID;
    protected int m_nAppointmentID;
    protected int m_nMedia;
    protected int m_nWhenDate;

    /**
     * False at construction; every setter sets it, even when the value is unchanged, and only
     * setClean clears it.
     */
    private boolean m_bIsDirty = false;

    public Reminder() {}
    /**
     * The new copy starts clean, since the flag is not copied; other must not be null.
     */
    public Reminder(Reminder other)
    {
        m_nReminderID = other.m_nReminderID;
        m_nResourceID = other.m_nResourceID;
        m_nAppointmentID = other.m_nAppointmentID;
        m_nMedia = other.m_nMedia;
        m_nWhenDate = other.m_nWhenDate;
    }

    /**
     * Stops at the first mismatch, so with ReminderID 3 against 4 it returns false without reading
     * the other fields; the dirty flag plays no part.
     */
    public boolean isEqual(Reminder other)
    {
        if (other.m_nReminderID != m_nReminderID) return false;
        if (other.m_nResourceID != m_nResourceID) return false;
        if (other.m_nAppointmentID != m_nAppointmentID) return false;
        if (other.m_nMedia != m_nMedia) return false;
        if (other.m_nWhenDate != m_nWhenDate) return false;

        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }

    public int getReminderID() { return m_nReminderID; }
    public void setReminderID(int nReminderID) { m_nReminderID = nReminderID; m_bIsDirty = true; }
    /**
     * A null Integer throws NullPointerException on unboxing and leaves the record as it was.
     */
    public void setReminderID(Integer nReminderID) { m_nReminderID = nReminderID; m_bIsDirty = true; }

    public int getResourceID() { return m_nResourceID; }
    public void setResourceID(int nResourceID) { m_nResourceID = nResourceID; m_bIsDirty = true; }
    public void setResourceID(Integer nResourceID) { m_nResourceID = nResourceID; m_bIsDirty = true; }

    public int getAppointmentID() { return m_nAppointmentID; }
    public void setAppointmentID(int nAppointmentID) { m_nAppointmentID = nAppointmentID; m_bIsDirty = true; }
    public void setAppointmentID(Integer nAppointmentID) { m_nAppointmentID = nAppointmentID; m_bIsDirty = true; }

    public int getMedia() { return m_nMedia; }
    public void setMedia(int nMedia) { m_nMedia = nMedia; m_bIsDirty = true; }
    public void setMedia(Integer nMedia) { m_nMedia = nMedia; m_bIsDirty = true; }

    public int getWhenDate() { return m_nWhenDate; }
    public void setWhenDate(int nWhenDate) { m_nWhenDate = nWhenDate; m_bIsDirty = true; }
    public void setWhenDate(Integer nWhenDate) { m_nWhenDate = nWhenDate; m_bIsDirty = true; }

}
