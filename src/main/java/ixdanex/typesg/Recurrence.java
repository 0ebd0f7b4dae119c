/*
 * Holds one recurrence record as six int fields, with the IDX_ constants giving each field's
 * position and NUM_FIELDS their count. Every setter raises a private dirty flag that only setClean
 * lowers, so a caller can tell whether the record was written to since it was last marked clean.
 * The copy constructor and isEqual both walk all six fields in index order.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Recurrence implements Serializable
{
    // Constants
    public static final short IDX_RecurrenceID = 0;
    public static final short IDX_UnitRule = 1;
    public static final short IDX_Every = 2;
    public static final short IDX_Weekdays = 3;
    public static final short IDX_StartDate = 4;
    public static final short IDX_EndDate = 5;
    public static final short NUM_FIELDS = 6;

    protected int m_nRecurrenceID;
    protected int m_nUnitRule;
    protected int m_nEvery;
    protected int m_nWeekdays;
    protected int m_nStartDate;
    protected int m_nEndDate;

    private boolean m_bIsDirty = false;

    public Recurrence() {}
    /**
     * Copies the six values but not the dirty flag, so the copy reports clean even when other is
     * dirty; a null other throws NullPointerException.
     */
    public Recurrence(Recurrence other)
    {
        m_nRecurrenceID = other.m_nRecurrenceID;
        m_nUnitRule = other.m_nUnitRule;
        m_nEvery = other.m_nEvery;
        m_nWeekdays = other.m_nWeekdays;
        m_nStartDate = other.m_nStartDate;
        m_nEndDate = other.m_nEndDate;
    }

    /**
     * Returns false at the first differing field and ignores the dirty flag; this is a separate
     * method, not an override of equals.
     */
    public boolean isEqual(Recurrence other)
    {
        if (other.m_nRecurrenceID != m_nRecurrenceID) return false;
        if (other.m_nUnitRule != m_nUnitRule) return false;
        if (other.m_nEvery != m_nEvery) return false;
        if (other.m_nWeekdays != m_nWeekdays) return false;
        if (other.m_nStartDate != m_nStartDate) return false;
        if (other.m_nEndDate != m_nEndDate) return false;

        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }

    public int getRecurrenceID() { return m_nRecurrenceID; }
    /**
     * Storing the same value that is already held still marks the record dirty.
     */
    public void setRecurrenceID(int nRecurrenceID) { m_nRecurrenceID = nRecurrenceID; m_bIsDirty = true; }
    /**
     * Unboxing a null argument throws NullPointerException before the store, so neither the field
     * nor the flag changes.
     */
    public void setRecurrenceID(Integer nRecurrenceID) { m_nRecurrenceID = nRecurrenceID; m_bIsDirty = true; }

    public int getUnitRule() { return m_nUnitRule; }
    public void setUnitRule(int nUnitRule) { m_nUnitRule = nUnitRule; m_bIsDirty = true; }
    public void setUnitRule(Integer nUnitRule) { m_nUnitRule = nUnitRule; m_bIsDirty = true; }

    public int getEvery() { return m_nEvery; }
    public void setEvery(int nEvery) { m_nEvery = nEvery; m_bIsDirty = true; }
    public void setEvery(Integer nEvery) { m_nEvery = nEvery; m_bIsDirty = true; }

    public int getWeekdays() { return m_nWeekdays; }
    public void setWeekdays(int nWeekdays) { m_nWeekdays = nWeekdays; m_bIsDirty = true; }
    public void setWeekdays(Integer nWeekdays) { m_nWeekdays = nWeekdays; m_bIsDirty = true; }

    public int getStartDate() { return m_nStartDate; }
    public void setStartDate(int nStartDate) { m_nStartDate = nStartDate; m_bIsDirty = true; }
    public void setStartDate(Integer nStartDate) { m_nStartDate = nStartDate; m_bIsDirty = true; }

    public int getEndDate() { return m_nEndDate; }
    public void setEndDate(int nEndDate) { m_nEndDate = nEndDate; m_bIsDirty = true; }
    public void setEndDate(Integer nEndDate) { m_nEndDate = nEndDate; m_bIsDirty = true; }

}
