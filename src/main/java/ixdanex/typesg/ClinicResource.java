/*
 * Holds one record of eight int fields along with a dirty flag that tracks edits not yet saved.
 * Each setter stores its value and raises the flag, isDirty reports it, and setClean lowers it. A
 * caller can therefore change values, check isDirty, and reset the flag once the change has been
 * dealt with. The two constructors and isEqual each cover all eight fields. The IDX constants give
 * every field a position from 0 to 7, in the order the fields are declared.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class ClinicResource implements Serializable {

    /**
     * Not compared by isEqual and not copied by the copy constructor. It is not transient, so it
     * is serialized along with the eight values.
     */
    private boolean m_bIsDirty;

    protected int m_nClinicResourceID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nClinicID;
    protected int m_nResourceID;

    /**
     * Positions 0 to 7 follow the declaration order of the fields above, and NUM_FIELDS is one
     * past the last index.
     */
    public static final short IDX_ClinicResourceID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ClinicID = 6;
    public static final short IDX_ResourceID = 7;

    public static final short NUM_FIELDS = 8;

    /**
     * A new object starts clean with status 1. Every other field is 0, the int default.
     */
    public ClinicResource(){
        m_bIsDirty = false;
        m_nStatus = 1;
    }

    /**
     * Copies all eight values, but the copy always starts clean, even when the source is dirty. A
     * null source throws NullPointerException on the first field read.
     */
    public ClinicResource(ClinicResource tb_object){
        m_bIsDirty = false;
        m_nClinicResourceID = tb_object.m_nClinicResourceID;
        m_nHistoryID = tb_object.m_nHistoryID;
        m_nStatus = tb_object.m_nStatus;
        m_nUpdatedBy = tb_object.m_nUpdatedBy;
        m_nUpdatedDate = tb_object.m_nUpdatedDate;
        m_nUpdatedTime = tb_object.m_nUpdatedTime;
        m_nClinicID = tb_object.m_nClinicID;
        m_nResourceID = tb_object.m_nResourceID;

    }

    /**
     * Compares field by field and returns false at the first difference. The dirty flag is
     * ignored, so a clean copy equals its dirty source. A null argument throws
     * NullPointerException. Because equals and hashCode are not overridden here, collections still
     * compare by identity.
     */
    public boolean isEqual( ClinicResource tb_object ){
        if ( tb_object.m_nClinicResourceID != m_nClinicResourceID ) { return false; }
        if ( tb_object.m_nHistoryID != m_nHistoryID ) { return false; }
        if ( tb_object.m_nStatus != m_nStatus ) { return false; }
        if ( tb_object.m_nUpdatedBy != m_nUpdatedBy ) { return false; }
        if ( tb_object.m_nUpdatedDate != m_nUpdatedDate ) { return false; }
        if ( tb_object.m_nUpdatedTime != m_nUpdatedTime ) { return false; }
        if ( tb_object.m_nClinicID != m_nClinicID ) { return false; }
        if ( tb_object.m_nResourceID != m_nResourceID ) { return false; }
        return true;
    }

    public boolean isDirty(){
        return m_bIsDirty;
    }
    /**
     * Lowers the flag without touching any stored value.
     */
    public void setClean(){
        m_bIsDirty = false;
    }

    public int getClinicResourceID(){
        return m_nClinicResourceID;
    }

    /**
     * Marks the object dirty even when the value does not change. For example,
     * setClinicResourceID(5) on an object already holding 5 still makes isDirty return true.
     */
    public void setClinicResourceID( int in_ClinicResourceID ){
        m_nClinicResourceID = in_ClinicResourceID;
        m_bIsDirty = true;
    }
    /**
     * Unboxes before assigning. A null argument throws NullPointerException, leaving both the
     * field and the dirty flag as they were.
     */
    public void setClinicResourceID( Integer in_ClinicResourceID ){
        m_nClinicResourceID = in_ClinicResourceID;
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
    
    public int getResourceID(){
        return m_nResourceID;
    }

    public void setResourceID( int in_ResourceID ){
        m_nResourceID = in_ResourceID;
        m_bIsDirty = true;
    }
    /**
     * The same unboxing rule holds for every Integer overload in this class.
     */
    public void setResourceID( Integer in_ResourceID ){
        m_nResourceID = in_ResourceID;
        m_bIsDirty = true;
    }
    
}
