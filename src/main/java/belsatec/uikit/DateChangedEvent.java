/*
 * Immutable value passed to DateChangedListener callbacks, pairing a source object with the new
 * and previous Calendar, stored as given references without copying.
 */
package belsatec.uikit;

import java.util.Calendar;

/**
 * DateChanged event, fired from DatePicker component.
 * 
 */
public class DateChangedEvent {

    private Object m_Source;

    private Calendar m_NewDate;

    private Calendar m_PrevDate;

    public DateChangedEvent(Object source, Calendar newDate, Calendar prevDate) {
        m_Source = source;
        m_NewDate = newDate;
        m_PrevDate = prevDate;
    }

    public Object getSource() {
        return m_Source;
    }

    public Calendar getDate() {
        return m_NewDate;
    }

    /**
     * Returned as stored; the constructor accepts null without checks.
     */
    public Calendar getPreviousDate() {
        return m_PrevDate;
    }
}
