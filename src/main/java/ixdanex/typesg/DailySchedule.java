/*
 * Holds one schedule record of thirteen int fields along with a dirty flag for edits not yet
 * saved. Every setter, in both its int and Integer forms, stores the value and raises the flag.
 * isDirty reads the flag and setClean lowers it, so a caller can edit, test and reset in that
 * order. The copy constructor and isEqual each cover all thirteen fields. The IDX constants number
 * the fields 0 to 12 in declaration order.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class DailySchedule implements Serializable {

    /**
     * Shared by every setter, isDirty and setClean. It is left out of isEqual and reset rather
     * than copied by the copy constructor, but it is serialized since it is not transient.
     */
    private boolean m_bIsDirty;

    /**
     * All thirteen values are plain ints, so each reads as 0 until set, except status, which the
     * no-argument constructor sets to 1.
     */
    protected int m_nScheduleID;
    protected int m_nResourceID;
    protected int m_nClinicID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nDay;
    protected int m_nStartTime;
    protected int m_nEndTime;
    protected int m_nType;
    protected int m_nRecurrenceID;

    /**
     * Indexes run 0 to 12 in the same order as the field declarations, and NUM_FIELDS equals 13,
     * one past the last index.
     */
    public static final short IDX_ScheduleID = 0;
    public static final short IDX_ResourceID = 1;
    public static final short IDX_ClinicID = 2;
    public static final short IDX_HistoryID = 3;
    public static final short IDX_Status = 4;
    public static final short IDX_UpdatedBy = 5;
    public static final short IDX_UpdatedDate = 6;
    public static final short IDX_UpdatedTime = 7;
    public static final short IDX_Day = 8;
    public static final short IDX_StartTime = 9;
    public static final short IDX_EndTime = 10;
    public static final short IDX_Type = 11;
    public static final short IDX_RecurrenceID = 12;

    public static final short NUM_FIELDS = 13;

    /**
     * Starts clean even though status is assigned here, because this assignment bypasses
     * setStatus.
     */
    public DailySchedule(){
        m_bIsDirty = false;
        m_nStatus = 1;
    }

    /**
     * Copies all thirteen values but starts clean whatever the source's flag. An edited object
     * copied this way reports no pending change. A null source throws NullPointerException.
     */
    public DailySchedule(DailySchedule tb_object){
        m_bIsDirty = false;
        m_nScheduleID = tb_object.m_nScheduleID;
        m_nResourceID = tb_object.m_nResourceID;
        m_nClinicID = tb_object.m_nClinicID;
        m_nHistoryID = tb_object.m_nHistoryID;
        m_nStatus = tb_object.m_nStatus;
        m_nUpdatedBy = tb_object.m_nUpdatedBy;
        m_nUpdatedDate = tb_object.m_nUpdatedDate;
        m_nUpdatedTime = tb_object.m_nUpdatedTime;
        m_nDay = tb_object.m_nDay;
        m_nStartTime = tb_object.m_nStartTime;
        m_nEndTime = tb_object.m_nEndTime;
        m_nType = tb_object.m_nType;
        m_nRecurrenceID = tb_object.m_nRecurrenceID;

    }

    /**
     * Checks all thirteen fields in declaration order, stopping at the first mismatch. The dirty
     * flag plays no part, so a dirty object and its clean copy compare equal. A null argument
     * throws NullPointerException.
     */
    public boolean isEqual( DailySchedule tb_object ){
        if ( tb_object.m_nScheduleID != m_nScheduleID ) { return false; }
        if ( tb_object.m_nResourceID != m_nResourceID ) { return false; }
        if ( tb_object.m_nClinicID != m_nClinicID ) { return false; }
        if ( tb_object.m_nHistoryID != m_nHistoryID ) { return false; }
        if ( tb_object.m_nStatus != m_nStatus ) { return false; }
        if ( tb_object.m_nUpdatedBy != m_nUpdatedBy ) { return false; }
        if ( tb_object.m_nUpdatedDate != m_nUpdatedDate ) { return false; }
        if ( tb_object.m_nUpdatedTime != m_nUpdatedTime ) { return false; }
        if ( tb_object.m_nDay != m_nDay ) { return false; }
        if ( tb_object.m_nStartTime != m_nStartTime ) { return false; }
        if ( tb_object.m_nEndTime != m_nEndTime ) { return false; }
        if ( tb_object.m_nType != m_nType ) { return false; }
        if ( tb_object.m_nRecurrenceID != m_nRecurrenceID ) { return false; }
        return true;
    }

    public boolean isDirty(){
        return m_bIsDirty;
    }
    /**
     * Lowers the flag only; the values stay as they are.
     */
    public void setClean(){
        m_bIsDirty = false;
    }

    public int getScheduleID(){
        return m_nScheduleID;
    }

    /**
     * Raises the flag even if the value is unchanged. For example, calling setScheduleID(7) twice
     * leaves the object dirty after both calls.
     */
    public void setScheduleID( int in_ScheduleID ){
        m_nScheduleID = in_ScheduleID;
        m_bIsDirty = true;
    }
    /**
     * Unboxes the argument before assigning. A null throws NullPointerException before either the
     * field or the flag is touched.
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
    
    public int getDay(){
        return m_nDay;
    }

    /**
     * Any int is stored as given, with no range check.
     */
    public void setDay( int in_Day ){
        m_nDay = in_Day;
        m_bIsDirty = true;
    }
    public void setDay( Integer in_Day ){
        m_nDay = in_Day;
        m_bIsDirty = true;
    }
    
    public int getStartTime(){
        return m_nStartTime;
    }

    /**
     * Stored independently of the end time. Nothing here compares the two, so a start of 900 with
     * an end of 800 is kept as given.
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

    public void setEndTime( int in_EndTime ){
        m_nEndTime = in_EndTime;
        m_bIsDirty = true;
    }
    public void setEndTime( Integer in_EndTime ){
        m_nEndTime = in_EndTime;
        m_bIsDirty = true;
    }
    
    public int getType(){
        return m_nType;
    }

    /**
     * Any int is accepted; this class attaches no meaning to the values.
     */
    public void setType( int in_Type ){
        m_nType = in_Type;
        m_bIsDirty = true;
    }
    public void setType( Integer in_Type ){
        m_nType = in_Type;
        m_bIsDirty = true;
    }
    
    public int getRecurrenceID(){
        return m_nRecurrenceID;
    }

    /**
     * Stored as a plain int like the other identifiers, with 0 until set.
     */
    public void setRecurrenceID( int in_RecurrenceID ){
        m_nRecurrenceID = in_RecurrenceID;
        m_bIsDirty = true;
    }
    public void setRecurrenceID( Integer in_RecurrenceID ){
        m_nRecurrenceID = in_RecurrenceID;
        m_bIsDirty = true;
    }
    
}
