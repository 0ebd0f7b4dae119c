/*
 * Holds one record of eight int fields along with a dirty flag that tracks edits not yet saved.
 * Setters write a field and raise the flag, isDirty reports it, and setClean lowers it, so the
 * usual order is edit, check, then clean. The copy constructor and isEqual each cover all eight
 * values. The IDX constants give them positions 0 to 7 in declaration order.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Recall implements Serializable {

    /**
     * Not compared by isEqual and not copied by the copy constructor. It is serialized with the
     * values since it is not transient.
     */
    private boolean m_bIsDirty;

    protected int m_nRecallID;
    protected int m_nResourceID;
    protected int m_nDueDate;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nAppointmentID;

    /**
     * Positions 0 to 7 follow the field declaration order, and NUM_FIELDS is one past the last.
     */
    public static final short IDX_RecallID = 0;
    public static final short IDX_ResourceID = 1;
    public static final short IDX_DueDate = 2;
    public static final short IDX_Status = 3;
    public static final short IDX_UpdatedBy = 4;
    public static final short IDX_UpdatedDate = 5;
    public static final short IDX_UpdatedTime = 6;
    public static final short IDX_AppointmentID = 7;

    public static final short NUM_FIELDS = 8;

    /**
     * Status starts at 1 and every other field at 0. Assigning status directly, rather than
     * through setStatus, keeps the new object clean.
     */
    public Recall(){
        m_bIsDirty = false;
        m_nStatus = 1;
    }

    /**
     * Copies all eight values but always starts clean. A null source throws NullPointerException.
     */
    public Recall(Recall tb_object){
        m_bIsDirty = false;
        m_nRecallID = tb_object.m_nRecallID;
        m_nResourceID = tb_object.m_nResourceID;
        m_nDueDate = tb_object.m_nDueDate;
        m_nStatus = tb_object.m_nStatus;
        m_nUpdatedBy = tb_object.m_nUpdatedBy;
        m_nUpdatedDate = tb_object.m_nUpdatedDate;
        m_nUpdatedTime = tb_object.m_nUpdatedTime;
        m_nAppointmentID = tb_object.m_nAppointmentID;

    }

    /**
     * Stops at the first differing field. The dirty flag is ignored, so a dirty object equals its
     * clean copy. A null argument throws NullPointerException.
     */
    public boolean isEqual( Recall tb_object ){
        if ( tb_object.m_nRecallID != m_nRecallID ) { return false; }
        if ( tb_object.m_nResourceID != m_nResourceID ) { return false; }
        if ( tb_object.m_nDueDate != m_nDueDate ) { return false; }
        if ( tb_object.m_nStatus != m_nStatus ) { return false; }
        if ( tb_object.m_nUpdatedBy != m_nUpdatedBy ) { return false; }
        if ( tb_object.m_nUpdatedDate != m_nUpdatedDate ) { return false; }
        if ( tb_object.m_nUpdatedTime != m_nUpdatedTime ) { return false; }
        if ( tb_object.m_nAppointmentID != m_nAppointmentID ) { return false; }
        return true;
    }

    public boolean isDirty(){
        return m_bIsDirty;
    }
    /**
     * Lowers the flag without changing any value.
     */
    public void setClean(){
        m_bIsDirty = false;
    }

    public int getRecallID(){
        return m_nRecallID;
    }

    public void setRecallID( int in_RecallID ){
        m_nRecallID = in_RecallID;
        m_bIsDirty = true;
    }
    public void setRecallID( Integer in_RecallID ){
        m_nRecallID = in_RecallID;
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
    
    public int getDueDate(){
        return m_nDueDate;
    }

    /**
     * Any int is stored as given, and the flag is raised even if the value is unchanged.
     */
    public void setDueDate( int in_DueDate ){
        m_nDueDate = in_DueDate;
        m_bIsDirty = true;
    }
    /**
     * Unboxes first. A null throws NullPointerException before the field or the flag changes.
     */
    public void setDueDate( Integer in_DueDate ){
        m_nDueDate = in_DueDate;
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
    
    public int getAppointmentID(){
        return m_nAppointmentID;
    }

    /**
     * Stored as a plain int. Setting the same value again, for example 12 over 12, still marks the
     * object dirty.
     */
    public void setAppointmentID( int in_AppointmentID ){
        m_nAppointmentID = in_AppointmentID;
        m_bIsDirty = true;
    }
    public void setAppointmentID( Integer in_AppointmentID ){
        m_nAppointmentID = in_AppointmentID;
        m_bIsDirty = true;
    }
    
}
