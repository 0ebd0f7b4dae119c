/*
 * Holds one attribute record tied to a view: identifiers, status and update stamps, a module key,
 * an attribute type, separate int, string and double value slots, and a view position. Every
 * setter stores its argument and raises a shared dirty flag that only setClean lowers. The copy
 * constructor and isEqual handle the same 13 fields in the same order, and the IDX constants
 * number those fields. Neither the constructors nor the setters tie the attribute type to which
 * value slot is filled.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ViewAttrib implements Serializable
{
    //
    //  Data Members
    //

    private boolean m_bIsDirty=false;

    protected int m_nAttribID;
    protected int m_nHistoryID;
    protected int m_nViewID;
    /**
     * New objects start with status 1. Every other numeric field starts at 0 and both strings
     * start at null.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected String m_strModuleKey; 
    protected int m_nAttribType;
    protected int m_nIntValue;
    protected String m_strStringValue; 
    protected double m_dDoubleValue;
    protected int m_nViewPosition;


    //
    //  Constants
    //

    public static final short LEN_ModuleKey = (short) 100;
    /**
     * LEN_ModuleKey (100) and LEN_StringValue (260) are not read anywhere in this class, so the
     * setters store strings of any length.
     */
    public static final short LEN_StringValue = (short) 260;

    /**
     * Indexes run from 0 for the attribute ID to 12 for the view position, in declaration order.
     * The dirty flag has no index.
     */
    public static final short IDX_AttribID = (short) 0;
    public static final short IDX_HistoryID = (short) 1;
    public static final short IDX_ViewID = (short) 2;
    public static final short IDX_Status = (short) 3;
    public static final short IDX_UpdatedBy = (short) 4;
    public static final short IDX_UpdatedDate = (short) 5;
    public static final short IDX_UpdatedTime = (short) 6;
    public static final short IDX_ModuleKey = (short) 7;
    public static final short IDX_AttribType = (short) 8;
    public static final short IDX_IntValue = (short) 9;
    public static final short IDX_StringValue = (short) 10;
    public static final short IDX_DoubleValue = (short) 11;
    public static final short IDX_ViewPosition = (short) 12;

    /**
     * Count of the IDX constants, 13, which is one past IDX_ViewPosition.
     */
    public static final short NUM_FIELDS = (short) 13;


    //
    //  Constructors
    //

    public ViewAttrib()
    {
    }

    /**
     * Copies all 13 fields but not the dirty flag, so the copy starts clean. Null strings stay
     * null, because new String(null) would throw.
     */
    public ViewAttrib (ViewAttrib ViewAttribInit)
    {
        m_nAttribID = ViewAttribInit.m_nAttribID;
        m_nHistoryID = ViewAttribInit.m_nHistoryID;
        m_nViewID = ViewAttribInit.m_nViewID;
        m_nStatus = ViewAttribInit.m_nStatus;
        m_nUpdatedBy = ViewAttribInit.m_nUpdatedBy;
        m_nUpdatedDate = ViewAttribInit.m_nUpdatedDate;
        m_nUpdatedTime = ViewAttribInit.m_nUpdatedTime;
        if( ViewAttribInit.m_strModuleKey != null )
        {
            m_strModuleKey = new String( ViewAttribInit.m_strModuleKey );
        }
        m_nAttribType = ViewAttribInit.m_nAttribType;
        m_nIntValue = ViewAttribInit.m_nIntValue;
        if( ViewAttribInit.m_strStringValue != null )
        {
            m_strStringValue = new String( ViewAttribInit.m_strStringValue );
        }
        m_dDoubleValue = ViewAttribInit.m_dDoubleValue;
        m_nViewPosition = ViewAttribInit.m_nViewPosition;
    }


    /**
     * Returns false at the first differing field and true only when all 13 fields match. The dirty
     * flag is ignored, and a null argument throws NullPointerException.
     */
    public boolean isEqual( ViewAttrib ViewAttribCmp )
    {
        if( ViewAttribCmp.m_nAttribID != m_nAttribID ) return( false );
        if( ViewAttribCmp.m_nHistoryID != m_nHistoryID ) return( false );
        if( ViewAttribCmp.m_nViewID != m_nViewID ) return( false );
        if( ViewAttribCmp.m_nStatus != m_nStatus ) return( false );
        if( ViewAttribCmp.m_nUpdatedBy != m_nUpdatedBy ) return( false );
        if( ViewAttribCmp.m_nUpdatedDate != m_nUpdatedDate ) return( false );
        if( ViewAttribCmp.m_nUpdatedTime != m_nUpdatedTime ) return( false );
        // Both string fields follow the same rule: two nulls match, a null against a non-null
        // fails, and two non-null values must be equal by equals.
        if( (ViewAttribCmp.m_strModuleKey != null) && (m_strModuleKey == null) ) return( false );
        else if( (ViewAttribCmp.m_strModuleKey == null) && (m_strModuleKey != null) ) return( false );
        else if( (ViewAttribCmp.m_strModuleKey != null) && (!ViewAttribCmp.m_strModuleKey.equals( m_strModuleKey )) ) return( false );
        if( ViewAttribCmp.m_nAttribType != m_nAttribType ) return( false );
        if( ViewAttribCmp.m_nIntValue != m_nIntValue ) return( false );
        if( (ViewAttribCmp.m_strStringValue != null) && (m_strStringValue == null) ) return( false );
        else if( (ViewAttribCmp.m_strStringValue == null) && (m_strStringValue != null) ) return( false );
        else if( (ViewAttribCmp.m_strStringValue != null) && (!ViewAttribCmp.m_strStringValue.equals( m_strStringValue )) ) return( false );
        // Compared with !=, so 0.0 matches -0.0, but a NaN value never matches, not even within
        // the same object.
        if( ViewAttribCmp.m_dDoubleValue != m_dDoubleValue ) return( false );
        if( ViewAttribCmp.m_nViewPosition != m_nViewPosition ) return( false );
        return( true );
    }

    //
    //  Get and Set Methods
    //

    public boolean isDirty()
    {
        // Starts false, is set by each setter, and is cleared only by setClean.
        return m_bIsDirty;
    }

    public void setClean()
    {
        m_bIsDirty=false;
    }

    public int getAttribID()
    {
        return m_nAttribID;
    }

    public void setAttribID(int nAttribID)
    {
        m_nAttribID = nAttribID;
        m_bIsDirty=true;
    }

    public int getHistoryID()
    {
        return m_nHistoryID;
    }

    public void setHistoryID(int nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty=true;
    }

    public int getViewID()
    {
        return m_nViewID;
    }

    public void setViewID(int nViewID)
    {
        m_nViewID = nViewID;
        m_bIsDirty=true;
    }

    public int getStatus()
    {
        return m_nStatus;
    }

    public void setStatus(int nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty=true;
    }

    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty=true;
    }

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty=true;
    }

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty=true;
    }

    public String getModuleKey()
    {
        return m_strModuleKey;
    }

    public void setModuleKey(String strModuleKey)
    {
        m_strModuleKey = strModuleKey;
        m_bIsDirty=true;
    }

    public int getAttribType()
    {
        return m_nAttribType;
    }

    public void setAttribType(int nAttribType)
    {
        m_nAttribType = nAttribType;
        m_bIsDirty=true;
    }

    public int getIntValue()
    {
        return m_nIntValue;
    }

    public void setIntValue(int nIntValue)
    {
        m_nIntValue = nIntValue;
        m_bIsDirty=true;
    }

    public String getStringValue()
    {
        return m_strStringValue;
    }

    public void setStringValue(String strStringValue)
    {
        // Stores the reference unchanged. Both null and strings longer than LEN_StringValue are
        // accepted.
        m_strStringValue = strStringValue;
        m_bIsDirty=true;
    }

    public double getDoubleValue()
    {
        return m_dDoubleValue;
    }

    public void setDoubleValue(double dDoubleValue)
    {
        m_dDoubleValue = dDoubleValue;
        m_bIsDirty=true;
    }

    public int getViewPosition()
    {
        return m_nViewPosition;
    }

    public void setViewPosition(int nViewPosition)
    {
        m_nViewPosition = nViewPosition;
        // The flag is raised without checking whether the position actually changed.
        m_bIsDirty=true;
    }

}
