/*
 * Holds one serializable record of twenty-two values: identifiers, a status that starts at 1, and
 * int update stamps. It also holds Type, Name, Color, Threshold and Enabled, the doubles
 * Transparency, X, Y, Z, RotX, RotY and RotZ, two path strings and PfImageID. Every setter stores
 * its argument and raises a private dirty flag that only setClean lowers, so isDirty reports
 * whether any setter ran since construction or the last setClean. IDX constants number the fields
 * from 0 in declaration order, and NUM_FIELDS counts them. The copy constructor and isEqual work
 * over the same twenty-two fields and leave the dirty flag out.
 */
package sellemex.typesg;

import java.io.Serializable;

public class Overlay implements Serializable
{
    // Members
    private boolean     m_bIsDirty          = false;
    protected int       m_nOverlayID;
    protected int       m_nHistoryID;
    protected int       m_nImageID;
    /**
     * Defaults to 1 for a new object; the copy constructor replaces it with the source's value.
     */
    protected int       m_nStatus           = 1;
    protected int       m_nUpdatedBy;
    protected int       m_nUpdatedDate;
    protected int       m_nUpdatedTime;
    protected int       m_nType;
    protected String    m_strName;
    protected int       m_nColor;
    protected int       m_nThreshold;
    protected int       m_nEnabled;
    protected double    m_dTransparency;
    protected double    m_dX;
    protected double    m_dY;
    protected double    m_dZ;
    protected double    m_dRotX;
    protected double    m_dRotY;
    protected double    m_dRotZ;
    protected String    m_strGeometryPath;
    protected String    m_strTexturePath;
    protected int       m_nPfImageID;

    // Field Length defs
    public static final short LEN_Name = 64;
    public static final short LEN_GeometryPath = 256;
    public static final short LEN_TexturePath = 256;

    // Field Index defs
    public static final short IDX_OverlayID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_ImageID = 2;
    public static final short IDX_Status = 3;
    public static final short IDX_UpdatedBy = 4;
    public static final short IDX_UpdatedDate = 5;
    public static final short IDX_UpdatedTime = 6;
    public static final short IDX_Type = 7;
    public static final short IDX_Name = 8;
    public static final short IDX_Color = 9;
    public static final short IDX_Threshold = 10;
    public static final short IDX_Enabled = 11;
    public static final short IDX_Transparency = 12;
    public static final short IDX_X = 13;
    public static final short IDX_Y = 14;
    public static final short IDX_Z = 15;
    public static final short IDX_RotX = 16;
    public static final short IDX_RotY = 17;
    public static final short IDX_RotZ = 18;
    public static final short IDX_GeometryPath = 19;
    public static final short IDX_TexturePath = 20;
    public static final short IDX_PfImageID = 21;

    /**
     * 22 equals the highest index, 21, plus one.
     */
    public static final short NUM_FIELDS = 22;

    // Constructors
    public Overlay()
    {

    }

    // Copy-constructor
    public Overlay(Overlay s)
    {
        // Copies in declaration order. The status overwrites the default 1, and the dirty flag
        // stays false.
        m_nOverlayID = s.m_nOverlayID;
        m_nHistoryID = s.m_nHistoryID;
        m_nImageID = s.m_nImageID;
        m_nStatus = s.m_nStatus;
        m_nUpdatedBy = s.m_nUpdatedBy;
        m_nUpdatedDate = s.m_nUpdatedDate;
        m_nUpdatedTime = s.m_nUpdatedTime;
        m_nType = s.m_nType;
        // Each of the three strings is copied only when non-null. A null in the source stays null
        // in the copy instead of reaching new String(null), which would throw
        // NullPointerException.
        if (s.m_strName != null)
            m_strName = new String(s.m_strName);
        m_nColor = s.m_nColor;
        m_nThreshold = s.m_nThreshold;
        m_nEnabled = s.m_nEnabled;
        m_dTransparency = s.m_dTransparency;
        m_dX = s.m_dX;
        m_dY = s.m_dY;
        m_dZ = s.m_dZ;
        m_dRotX = s.m_dRotX;
        m_dRotY = s.m_dRotY;
        m_dRotZ = s.m_dRotZ;
        if (s.m_strGeometryPath != null)
            m_strGeometryPath = new String(s.m_strGeometryPath);
        if (s.m_strTexturePath != null)
            m_strTexturePath = new String(s.m_strTexturePath);
        m_nPfImageID = s.m_nPfImageID;
    }

    // Member functions
    public boolean isEqual(Overlay s)
    {
        // Compares all twenty-two fields in declaration order and returns false at the first
        // mismatch. A null s throws NullPointerException before any check, and the dirty flag is
        // ignored.
        if (s.m_nOverlayID != m_nOverlayID)
            return false;
        if (s.m_nHistoryID != m_nHistoryID)
            return false;
        if (s.m_nImageID != m_nImageID)
            return false;
        if (s.m_nStatus != m_nStatus)
            return false;
        if (s.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (s.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (s.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (s.m_nType != m_nType)
            return false;
        // Each string uses the same two-step null rule. First it returns false when exactly one
        // side is null. Then it calls equals only on a non-null value from s, so two nulls pass
        // and equals never runs on a null receiver.
        if ((s.m_strName != null && m_strName == null) || (s.m_strName == null && m_strName != null))
            return false;
        if (s.m_strName != null && !s.m_strName.equals(m_strName))
            return false;
        if (s.m_nColor != m_nColor)
            return false;
        if (s.m_nThreshold != m_nThreshold)
            return false;
        if (s.m_nEnabled != m_nEnabled)
            return false;
        // From here through RotZ the seven doubles are compared with !=. So -0.0 equals 0.0, and a
        // NaN in any of them makes the object unequal even to its own copy.
        if (s.m_dTransparency != m_dTransparency)
            return false;
        if (s.m_dX != m_dX)
            return false;
        if (s.m_dY != m_dY)
            return false;
        if (s.m_dZ != m_dZ)
            return false;
        if (s.m_dRotX != m_dRotX)
            return false;
        if (s.m_dRotY != m_dRotY)
            return false;
        if (s.m_dRotZ != m_dRotZ)
            return false;
        // For example, if s holds "x" and this object holds null, the check returns false here.
        // Two separately built strings with the same text pass on to the equals check below.
        if ((s.m_strGeometryPath != null && m_strGeometryPath == null) || (s.m_strGeometryPath == null && m_strGeometryPath != null))
            return false;
        if (s.m_strGeometryPath != null && !s.m_strGeometryPath.equals(m_strGeometryPath))
            return false;
        if ((s.m_strTexturePath != null && m_strTexturePath == null) || (s.m_strTexturePath == null && m_strTexturePath != null))
            return false;
        if (s.m_strTexturePath != null && !s.m_strTexturePath.equals(m_strTexturePath))
            return false;
        if (s.m_nPfImageID != m_nPfImageID)
            return false;
        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    /**
     * Lowers the flag without undoing any change. isDirty then returns false until the next setter
     * call.
     */
    public void setClean() { m_bIsDirty = false; }

    // Member access
    public int getOverlayID ()
    {
        return m_nOverlayID;
    }

    public void setOverlayID (int nValue)
    {
        m_nOverlayID = nValue;
        // Raises the flag unconditionally, even when nValue equals the current value; every setter
        // below follows the same pattern.
        m_bIsDirty = true;
    }

    public int getHistoryID ()
    {
        return m_nHistoryID;
    }

    public void setHistoryID (int nValue)
    {
        m_nHistoryID = nValue;
        m_bIsDirty = true;
    }

    public int getImageID ()
    {
        return m_nImageID;
    }

    public void setImageID (int nValue)
    {
        m_nImageID = nValue;
        m_bIsDirty = true;
    }

    public int getStatus ()
    {
        return m_nStatus;
    }

    public void setStatus (int nValue)
    {
        m_nStatus = nValue;
        m_bIsDirty = true;
    }

    public int getUpdatedBy ()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy (int nValue)
    {
        m_nUpdatedBy = nValue;
        m_bIsDirty = true;
    }

    public int getUpdatedDate ()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate (int nValue)
    {
        m_nUpdatedDate = nValue;
        m_bIsDirty = true;
    }

    public int getUpdatedTime ()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime (int nValue)
    {
        m_nUpdatedTime = nValue;
        m_bIsDirty = true;
    }

    public int getType ()
    {
        return m_nType;
    }

    public void setType (int nValue)
    {
        m_nType = nValue;
        m_bIsDirty = true;
    }

    public String getName ()
    {
        return m_strName;
    }

    public void setName (String nValue)
    {
        // Stores the reference as given; null is allowed and later makes isEqual require a null
        // name on the other object.
        m_strName = nValue;
        m_bIsDirty = true;
    }

    public int getColor ()
    {
        return m_nColor;
    }

    public void setColor (int nValue)
    {
        m_nColor = nValue;
        m_bIsDirty = true;
    }

    public int getThreshold ()
    {
        return m_nThreshold;
    }

    public void setThreshold (int nValue)
    {
        m_nThreshold = nValue;
        m_bIsDirty = true;
    }

    public int getEnabled ()
    {
        return m_nEnabled;
    }

    public void setEnabled (int nValue)
    {
        // No range is enforced; any int is stored.
        m_nEnabled = nValue;
        m_bIsDirty = true;
    }

    public double getTransparency ()
    {
        return m_dTransparency;
    }

    public void setTransparency (double nValue)
    {
        // No range is checked. Any double, NaN included, is stored, and a NaN here makes isEqual
        // return false.
        m_dTransparency = nValue;
        m_bIsDirty = true;
    }

    public double getX ()
    {
        return m_dX;
    }

    public void setX (double nValue)
    {
        m_dX = nValue;
        m_bIsDirty = true;
    }

    public double getY ()
    {
        return m_dY;
    }

    public void setY (double nValue)
    {
        m_dY = nValue;
        m_bIsDirty = true;
    }

    public double getZ ()
    {
        return m_dZ;
    }

    public void setZ (double nValue)
    {
        m_dZ = nValue;
        m_bIsDirty = true;
    }

    public double getRotX ()
    {
        return m_dRotX;
    }

    public void setRotX (double nValue)
    {
        m_dRotX = nValue;
        m_bIsDirty = true;
    }

    public double getRotY ()
    {
        return m_dRotY;
    }

    public void setRotY (double nValue)
    {
        m_dRotY = nValue;
        m_bIsDirty = true;
    }

    public double getRotZ ()
    {
        return m_dRotZ;
    }

    public void setRotZ (double nValue)
    {
        m_dRotZ = nValue;
        m_bIsDirty = true;
    }

    public String getGeometryPath ()
    {
        return m_strGeometryPath;
    }

    public void setGeometryPath (String nValue)
    {
        // Stored without comparing against LEN_GeometryPath, so longer paths are kept as they are.
        m_strGeometryPath = nValue;
        m_bIsDirty = true;
    }

    public String getTexturePath ()
    {
        return m_strTexturePath;
    }

    public void setTexturePath (String nValue)
    {
        m_strTexturePath = nValue;
        m_bIsDirty = true;
    }

    public int getPfImageID ()
    {
        return m_nPfImageID;
    }

    public void setPfImageID (int nValue)
    {
        // Last setter; like the rest, it leaves the flag raised until setClean.
        m_nPfImageID = nValue;
        m_bIsDirty = true;
    }

};
