/*
 * Holds one record of a 3D view as plain fields: identifiers, status and update stamps, a name,
 * view type, window and level, a centre point, nine base values, three slice indices, a gamma
 * value, and parent and group identifiers. Getters return the fields directly. Every setter stores
 * its argument and raises a shared dirty flag, and only setClean lowers that flag again. The copy
 * constructor and isEqual walk the same field list in the same order, and the IDX constants number
 * those fields from 0 to 28. The class is Serializable and the dirty flag is not transient, so the
 * flag is serialized along with the fields.
 */
package sellemex.typesg;

import java.io.Serializable;

public class View3d implements Serializable
{
    //
    //  Data Members
    //

    private boolean m_bIsDirty=false;

    protected int m_nViewID;
    protected int m_nHistoryID;
    protected int m_nImageID;
    /**
     * Status is the only field with a non-zero start value. A new object has status 1, while every
     * other numeric field starts at 0 and the name starts at null.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    /**
     * May be null. The copy constructor and isEqual both treat null as a distinct value, not as an
     * empty name.
     */
    protected String m_strViewName; 
    protected int m_nViewType;
    protected int m_nViewWindow;
    protected int m_nViewLevel;
    protected double m_dCenterX;
    protected double m_dCenterY;
    protected double m_dCenterZ;
    /**
     * The nine base values are named by two letters each, XX through ZZ. They are stored, copied
     * and compared one by one, each on its own.
     */
    protected double m_dBaseXX;
    protected double m_dBaseXY;
    protected double m_dBaseXZ;
    protected double m_dBaseYX;
    protected double m_dBaseYY;
    protected double m_dBaseYZ;
    protected double m_dBaseZX;
    protected double m_dBaseZY;
    protected double m_dBaseZZ;
    protected int m_nSliceX;
    protected int m_nSliceY;
    protected int m_nSliceZ;
    protected double m_dViewGamma;
    protected int m_nParentID;
    protected int m_nGroupID;


    //
    //  Constants
    //

    public static final short LEN_ViewName = (short) 200;

    /**
     * Each IDX constant gives the position of one data member in declaration order, starting at 0
     * for the view ID. The dirty flag has no index. Keeping that order when adding a field means
     * renumbering the constants after it and raising NUM_FIELDS.
     */
    public static final short IDX_ViewID = (short) 0;
    public static final short IDX_HistoryID = (short) 1;
    public static final short IDX_ImageID = (short) 2;
    public static final short IDX_Status = (short) 3;
    public static final short IDX_UpdatedBy = (short) 4;
    public static final short IDX_UpdatedDate = (short) 5;
    public static final short IDX_UpdatedTime = (short) 6;
    public static final short IDX_ViewName = (short) 7;
    public static final short IDX_ViewType = (short) 8;
    public static final short IDX_ViewWindow = (short) 9;
    public static final short IDX_ViewLevel = (short) 10;
    public static final short IDX_CenterX = (short) 11;
    public static final short IDX_CenterY = (short) 12;
    public static final short IDX_CenterZ = (short) 13;
    public static final short IDX_BaseXX = (short) 14;
    public static final short IDX_BaseXY = (short) 15;
    public static final short IDX_BaseXZ = (short) 16;
    public static final short IDX_BaseYX = (short) 17;
    public static final short IDX_BaseYY = (short) 18;
    public static final short IDX_BaseYZ = (short) 19;
    public static final short IDX_BaseZX = (short) 20;
    public static final short IDX_BaseZY = (short) 21;
    public static final short IDX_BaseZZ = (short) 22;
    public static final short IDX_SliceX = (short) 23;
    public static final short IDX_SliceY = (short) 24;
    public static final short IDX_SliceZ = (short) 25;
    public static final short IDX_ViewGamma = (short) 26;
    public static final short IDX_ParentID = (short) 27;
    public static final short IDX_GroupID = (short) 28;

    /**
     * Equals the number of IDX constants, 29, which is one more than the last index, IDX_GroupID =
     * 28.
     */
    public static final short NUM_FIELDS = (short) 29;


    //
    //  Constructors
    //

    public View3d()
    {
    }

    /**
     * Copies every data member of the source in declaration order, but not the dirty flag, so the
     * new object starts clean even if the source was dirty. A null source throws
     * NullPointerException at the first read.
     */
    public View3d (View3d View3DInit)
    {
        m_nViewID = View3DInit.m_nViewID;
        m_nHistoryID = View3DInit.m_nHistoryID;
        m_nImageID = View3DInit.m_nImageID;
        m_nStatus = View3DInit.m_nStatus;
        m_nUpdatedBy = View3DInit.m_nUpdatedBy;
        m_nUpdatedDate = View3DInit.m_nUpdatedDate;
        m_nUpdatedTime = View3DInit.m_nUpdatedTime;
        // A null name in the source is left as null here instead of being copied, because new
        // String(null) would throw.
        if( View3DInit.m_strViewName != null )
        {
            // new String produces a separate String object with the same characters, so the copy
            // does not share the name instance with the source.
            m_strViewName = new String( View3DInit.m_strViewName );
        }
        m_nViewType = View3DInit.m_nViewType;
        m_nViewWindow = View3DInit.m_nViewWindow;
        m_nViewLevel = View3DInit.m_nViewLevel;
        m_dCenterX = View3DInit.m_dCenterX;
        m_dCenterY = View3DInit.m_dCenterY;
        m_dCenterZ = View3DInit.m_dCenterZ;
        m_dBaseXX = View3DInit.m_dBaseXX;
        m_dBaseXY = View3DInit.m_dBaseXY;
        m_dBaseXZ = View3DInit.m_dBaseXZ;
        m_dBaseYX = View3DInit.m_dBaseYX;
        m_dBaseYY = View3DInit.m_dBaseYY;
        m_dBaseYZ = View3DInit.m_dBaseYZ;
        m_dBaseZX = View3DInit.m_dBaseZX;
        m_dBaseZY = View3DInit.m_dBaseZY;
        m_dBaseZZ = View3DInit.m_dBaseZZ;
        m_nSliceX = View3DInit.m_nSliceX;
        m_nSliceY = View3DInit.m_nSliceY;
        m_nSliceZ = View3DInit.m_nSliceZ;
        m_dViewGamma = View3DInit.m_dViewGamma;
        m_nParentID = View3DInit.m_nParentID;
        m_nGroupID = View3DInit.m_nGroupID;
    }


    /**
     * Compares the argument with this object field by field in declaration order and returns false
     * at the first difference. It returns true only when all 29 data members match. The dirty flag
     * is not compared, so a dirty object and its clean copy count as equal. A null argument throws
     * NullPointerException.
     */
    public boolean isEqual( View3d View3DCmp )
    {
        if( View3DCmp.m_nViewID != m_nViewID ) return( false );
        if( View3DCmp.m_nHistoryID != m_nHistoryID ) return( false );
        if( View3DCmp.m_nImageID != m_nImageID ) return( false );
        if( View3DCmp.m_nStatus != m_nStatus ) return( false );
        if( View3DCmp.m_nUpdatedBy != m_nUpdatedBy ) return( false );
        if( View3DCmp.m_nUpdatedDate != m_nUpdatedDate ) return( false );
        if( View3DCmp.m_nUpdatedTime != m_nUpdatedTime ) return( false );
        // Names match when both are null, or both are non-null and equals agrees. For example, an
        // argument of "A" against a null name here fails the first test, a null argument against
        // "A" here fails the second, and "A" against "B" fails the third.
        if( (View3DCmp.m_strViewName != null) && (m_strViewName == null) ) return( false );
        else if( (View3DCmp.m_strViewName == null) && (m_strViewName != null) ) return( false );
        else if( (View3DCmp.m_strViewName != null) && (!View3DCmp.m_strViewName.equals( m_strViewName )) ) return( false );
        if( View3DCmp.m_nViewType != m_nViewType ) return( false );
        if( View3DCmp.m_nViewWindow != m_nViewWindow ) return( false );
        if( View3DCmp.m_nViewLevel != m_nViewLevel ) return( false );
        // Doubles are compared with !=, so 0.0 and -0.0 count as equal. A NaN in any double field
        // makes the comparison fail, even when an object is compared with itself.
        if( View3DCmp.m_dCenterX != m_dCenterX ) return( false );
        if( View3DCmp.m_dCenterY != m_dCenterY ) return( false );
        if( View3DCmp.m_dCenterZ != m_dCenterZ ) return( false );
        if( View3DCmp.m_dBaseXX != m_dBaseXX ) return( false );
        if( View3DCmp.m_dBaseXY != m_dBaseXY ) return( false );
        if( View3DCmp.m_dBaseXZ != m_dBaseXZ ) return( false );
        if( View3DCmp.m_dBaseYX != m_dBaseYX ) return( false );
        if( View3DCmp.m_dBaseYY != m_dBaseYY ) return( false );
        if( View3DCmp.m_dBaseYZ != m_dBaseYZ ) return( false );
        if( View3DCmp.m_dBaseZX != m_dBaseZX ) return( false );
        if( View3DCmp.m_dBaseZY != m_dBaseZY ) return( false );
        if( View3DCmp.m_dBaseZZ != m_dBaseZZ ) return( false );
        if( View3DCmp.m_nSliceX != m_nSliceX ) return( false );
        if( View3DCmp.m_nSliceY != m_nSliceY ) return( false );
        if( View3DCmp.m_nSliceZ != m_nSliceZ ) return( false );
        if( View3DCmp.m_dViewGamma != m_dViewGamma ) return( false );
        if( View3DCmp.m_nParentID != m_nParentID ) return( false );
        if( View3DCmp.m_nGroupID != m_nGroupID ) return( false );
        return( true );
    }

    //
    //  Get and Set Methods
    //

    public boolean isDirty()
    {
        // The flag starts false and is set by every setter. Only setClean clears it, and neither
        // the copy constructor nor isEqual touches it.
        return m_bIsDirty;
    }

    public void setClean()
    {
        // Lowers the flag and changes no field. Any setter called afterwards raises it again.
        m_bIsDirty=false;
    }

    public int getViewID()
    {
        return m_nViewID;
    }

    public void setViewID(int nViewID)
    {
        m_nViewID = nViewID;
        // The flag is raised without comparing the old and new values, so setting a field to the
        // value it already holds still marks the object dirty.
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

    public int getImageID()
    {
        return m_nImageID;
    }

    public void setImageID(int nImageID)
    {
        m_nImageID = nImageID;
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

    public String getViewName()
    {
        return m_strViewName;
    }

    public void setViewName(String strViewName)
    {
        // Stores the given reference as is. Null is accepted, and the length is not checked
        // against LEN_ViewName, so a name longer than 200 characters is kept whole.
        m_strViewName = strViewName;
        m_bIsDirty=true;
    }

    public int getViewType()
    {
        return m_nViewType;
    }

    public void setViewType(int nViewType)
    {
        m_nViewType = nViewType;
        m_bIsDirty=true;
    }

    public int getViewWindow()
    {
        return m_nViewWindow;
    }

    public void setViewWindow(int nViewWindow)
    {
        m_nViewWindow = nViewWindow;
        m_bIsDirty=true;
    }

    public int getViewLevel()
    {
        return m_nViewLevel;
    }

    public void setViewLevel(int nViewLevel)
    {
        m_nViewLevel = nViewLevel;
        m_bIsDirty=true;
    }

    public double getCenterX()
    {
        return m_dCenterX;
    }

    public void setCenterX(double dCenterX)
    {
        m_dCenterX = dCenterX;
        m_bIsDirty=true;
    }

    public double getCenterY()
    {
        return m_dCenterY;
    }

    public void setCenterY(double dCenterY)
    {
        m_dCenterY = dCenterY;
        m_bIsDirty=true;
    }

    public double getCenterZ()
    {
        return m_dCenterZ;
    }

    public void setCenterZ(double dCenterZ)
    {
        m_dCenterZ = dCenterZ;
        m_bIsDirty=true;
    }

    public double getBaseXX()
    {
        return m_dBaseXX;
    }

    public void setBaseXX(double dBaseXX)
    {
        m_dBaseXX = dBaseXX;
        m_bIsDirty=true;
    }

    public double getBaseXY()
    {
        return m_dBaseXY;
    }

    public void setBaseXY(double dBaseXY)
    {
        m_dBaseXY = dBaseXY;
        m_bIsDirty=true;
    }

    

    public double getBaseXZ()
    {
        return m_dBaseXZ;
    }

    public void setBaseXZ(double dBaseXZ)
    {
        m_dBaseXZ = dBaseXZ;
        m_bIsDirty=true;
    }

    

    public double getBaseYX()
    {
        return m_dBaseYX;
    }

    public void setBaseYX(double dBaseYX)
    {
        m_dBaseYX = dBaseYX;
        m_bIsDirty=true;
    }

   
    public double getBaseYY()
    {
        return m_dBaseYY;
    }

    public void setBaseYY(double dBaseYY)
    {
        m_dBaseYY = dBaseYY;
        m_bIsDirty=true;
    }


    public double getBaseYZ()
    {
        return m_dBaseYZ;
    }

    public void setBaseYZ(double dBaseYZ)
    {
        m_dBaseYZ = dBaseYZ;
        m_bIsDirty=true;
    }


    public double getBaseZX()
    {
        return m_dBaseZX;
    }

    public void setBaseZX(double dBaseZX)
    {
        m_dBaseZX = dBaseZX;
        m_bIsDirty=true;
    }


    public double getBaseZY()
    {
        return m_dBaseZY;
    }

    public void setBaseZY(double dBaseZY)
    {
        m_dBaseZY = dBaseZY;
        m_bIsDirty=true;
    }


    public double getBaseZZ()
    {
        return m_dBaseZZ;
    }

    public void setBaseZZ(double dBaseZZ)
    {
        m_dBaseZZ = dBaseZZ;
        m_bIsDirty=true;
    }


    /**
     * The slice values are ints, unlike the double centre and base values, and the setters store
     * them without any range check.
     */
    public int getSliceX()
    {
        return m_nSliceX;
    }

    public void setSliceX(int nSliceX)
    {
        m_nSliceX = nSliceX;
        m_bIsDirty=true;
    }


    public int getSliceY()
    {
        return m_nSliceY;
    }

    public void setSliceY(int nSliceY)
    {
        m_nSliceY = nSliceY;
        m_bIsDirty=true;
    }


    public int getSliceZ()
    {
        return m_nSliceZ;
    }

    public void setSliceZ(int nSliceZ)
    {
        m_nSliceZ = nSliceZ;
        m_bIsDirty=true;
    }


    public double getViewGamma()
    {
        return m_dViewGamma;
    }

    public void setViewGamma(double dViewGamma)
    {
        m_dViewGamma = dViewGamma;
        m_bIsDirty=true;
    }


    public int getParentID()
    {
        return m_nParentID;
    }

    public void setParentID(int nParentID)
    {
        m_nParentID = nParentID;
        m_bIsDirty=true;
    }

    /**
     * ParentID and GroupID are the last two fields, at indexes 27 and 28, and they close both the
     * copy order and the comparison order.
     */
    public int getGroupID()
    {
        return m_nGroupID;
    }

    public void setGroupID(int nGroupID)
    {
        m_nGroupID = nGroupID;
        m_bIsDirty=true;
    }

}
