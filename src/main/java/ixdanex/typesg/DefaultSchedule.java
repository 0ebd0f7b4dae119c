/*
 * Holds one weekly schedule record of eleven int fields along with a dirty flag that tracks edits
 * not yet saved. Each setter writes its field and raises the flag, isDirty reports it, and
 * setClean lowers it. The no-argument constructor starts clean with status 1. The copy constructor
 * and isEqual each cover all eleven fields. The IDX constants give each field a position from 0 to
 * 10 in declaration order.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class DefaultSchedule implements Serializable {

    /**
     * Set by every setter and cleared by setClean and by both constructors. isEqual does not
     * compare it, and it is serialized because it is not transient.
     */
    private boolean m_bIsDirty;

    protected int m_nScheduleID;
    protected int m_nResourceID;
    protected int m_nClinicID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nWeekDay;
    protected int m_nStartTime;
    protected int m_nEndTime;

    /**
     * Positions 0 to 10 match the declaration order of the fields, so NUM_FIELDS, at 11, is one
     * past the last index.
     */
    public static final short IDX_ScheduleID = 0;
    public static final short IDX_ResourceID = 1;
    public static final short IDX_ClinicID = 2;
    public static final short IDX_HistoryID = 3;
    public static final short IDX_Status = 4;
    public static final short IDX_UpdatedBy = 5;
    public static final short IDX_UpdatedDate = 6;
    public static final short IDX_UpdatedTime = 7;
    public static final short IDX_WeekDay = 8;
    public static final short IDX_StartTime = 9;
    public static final short IDX_EndTime = 10;

    public static final short NUM_FIELDS = 11;

    /**
     * Every field other than status stays at the int default of 0. The status assignment goes
     * straight to the field, so the object is not marked dirty.
     */
    public DefaultSchedule(){
        m_bIsDirty = false;
        m_nStatus = 1;
    }

    /**
     * Takes all eleven values from the source but always starts clean. A copy of an edited object
     * therefore reports no pending change. A null source throws NullPointerException.
     */
    public DefaultSchedule(DefaultSchedule tb_object){
        m_bIsDirty = false;
        m_nScheduleID = tb_object.m_nScheduleID;
        m_nResourceID = tb_object.m_nResourceID;
        m_nClinicID = tb_object.m_nClinicID;
        m_nHistoryID = tb_object.m_nHistoryID;
        m_nStatus = tb_object.m_nStatus;
        m_nUpdatedBy = tb_object.m_nUpdatedBy;
        m_nUpdatedDate = tb_object.m_nUpdatedDate;
        m_nUpdatedTime = tb_object.m_nUpdatedTime;
        m_nWeekDay = tb_object.m_nWeekDay;
        m_nStartTime = tb_object.m_nStartTime;
        m_nEndTime = tb_object.m_nEndTime;

    }

    /**
     * Returns false at the first differing field and true only when all eleven match. The dirty
     * flag is not compared. A null argument throws NullPointerException. equals and hashCode are
     * not overridden, so collections use identity.
     */
    public boolean isEqual( DefaultSchedule tb_object ){
        if ( tb_object.m_nScheduleID != m_nScheduleID ) { return false; }
        if ( tb_object.m_nResourceID != m_nResourceID ) { return false; }
        if ( tb_object.m_nClinicID != m_nClinicID ) { return false; }
        if ( tb_object.m_nHistoryID != m_nHistoryID ) { return false; }
        if ( tb_object.m_nStatus != m_nStatus ) { return false; }
        if ( tb_object.m_nUpdatedBy != m_nUpdatedBy ) { return false; }
        if ( tb_object.m_nUpdatedDate != m_nUpdatedDate ) { return false; }
        if ( tb_object.m_nUpdatedTime != m_nUpdatedTime ) { return false; }
        if ( tb_object.m_nWeekDay != m_nWeekDay ) { return false; }
        if ( tb_object.m_nStartTime != m_nStartTime ) { return false; }
        if ( tb_object.m_nEndTime != m_nEndTime ) { return false; }
        return true;
    }

    public boolean isDirty(){
        return m_bIsDirty;
    }
    /**
     * Only lowers the flag; stored values are untouched.
     */
    public void setClean(){
        m_bIsDirty = false;
    }

    public int getScheduleID(){
        return m_nScheduleID;
    }

    /**
     * Marks the object dirty even when the new value matches the old. For example,
     * setScheduleID(3) on an object already holding 3 still makes isDirty true.
     */
    public void setScheduleID( int in_ScheduleID ){
        m_nScheduleID = in_ScheduleID;
        m_bIsDirty = true;
    }
    /**
     * Unboxes before assigning. A null argument throws NullPointerException, and neither the field
     * nor the flag changes.
     */
    public void setScheduleID( Integer in_ScheduleID ){
        m_nScheduleID = in_ScheduleID;
        m_bIsDirty = true;
    }
    
    public int getResourceID(){
        return m_nResourceID;
    }

    public void setResourceID( int in_ResourceID ){
        m_nResourceID = in_ResourceID;
        m_bIsDirty = true;
    }
    public void setResourceID( Integer in_ResourceID ){
        m_nResourceID = in_ResourceID;
        m_bIsDirty = true;
    }
    
    public int getClinicID(){
        return m_nClinicID;
    }

    public void setClinicID( int in_ClinicID ){
        m_nClinicID = in_ClinicID;
        m_bIsDirty = true;
    }
    public void setClinicID( Integer in_ClinicID ){
        m_nClinicID = in_ClinicID;
        m_bIsDirty = true;
    }
    
    public int getHistoryID(){
        return m_nHistoryID;
    }

    public void setHistoryID( int in_HistoryID ){
        m_nHistoryID = in_HistoryID;
        m_bIsDirty = true;
    }
    public void setHistoryID( Integer in_HistoryID ){
        m_nHistoryID = in_HistoryID;
        m_bIsDirty = true;
    }
    
    public int getStatus(){
        return m_nStatus;
    }

    public void setStatus( int in_Status ){
        m_nStatus = in_Status;
        m_bIsDirty = true;
    }
    public void setStatus( Integer in_Status ){
        m_nStatus = in_Status;
        m_bIsDirty = true;
    }
    
    public int getUpdatedBy(){
        return m_nUpdatedBy;
    }

    public void setUpdatedBy( int in_UpdatedBy ){
        m_nUpdatedBy = in_UpdatedBy;
        m_bIsDirty = true;
    }
    public void setUpdatedBy( Integer in_UpdatedBy ){
        m_nUpdatedBy = in_UpdatedBy;
        m_bIsDirty = true;
    }
    
    public int getUpdatedDate(){
        return m_nUpdatedDate;
    }

    public void setUpdatedDate( int in_UpdatedDate ){
        m_nUpdatedDate = in_UpdatedDate;
        m_bIsDirty = true;
    }
    public void setUpdatedDate( Integer in_UpdatedDate ){
        m_nUpdatedDate = in_UpdatedDate;
        m_bIsDirty = true;
    }
    
    public int getUpdatedTime(){
        return m_nUpdatedTime;
    }

    public void setUpdatedTime( int in_UpdatedTime ){
        m_nUpdatedTime = in_UpdatedTime;
        m_bIsDirty = true;
    }
    public void setUpdatedTime( Integer in_UpdatedTime ){
        m_nUpdatedTime = in_UpdatedTime;
        m_bIsDirty = true;
    }
    
    public int getWeekDay(){
        return m_nWeekDay;
    }

    /**
     * Any int is stored as given, with no range check.
     */
    public void setWeekDay( int in_WeekDay ){
        m_nWeekDay = in_WeekDay;
        m_bIsDirty = true;
    }
    public void setWeekDay( Integer in_WeekDay ){
        m_nWeekDay = in_WeekDay;
        m_bIsDirty = true;
    }
    
    public int getStartTime(){
        return m_nStartTime;
    }

    /**
     * Kept independent of the end time. Nothing here checks that the start comes before the end.
     */
    public void setStartTime( int in_StartTime ){
        m_nStartTime = in_StartTime;
        m_bIsDirty = true;
    }
    public void setStartTime( Integer in_StartTime ){
        m_nStartTime = in_StartTime;
        m_bIsDirty = true;
    }
    
    public int getEndTime(){
        return m_nEndTime;
    }

    /**
     * Any int is accepted, like the start time, and the flag is raised on every call.
     */
    public void setEndTime( int in_EndTime ){
        m_nEndTime = in_EndTime;
        m_bIsDirty = true;
    }
    public void setEndTime( Integer in_EndTime ){
        m_nEndTime = in_EndTime;
        m_bIsDirty = true;
    }
    
}
