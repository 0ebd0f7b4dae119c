/*
 * Holds one serializable record of fourteen int values. They are its own id, a plan id, a history
 * id, a status starting at 1, update stamps, an image type, ToothMask, a template image id,
 * exposure date and time, RetakeOfImageID and an image id. Each setter stores its argument and
 * raises a private dirty flag that setClean clears, so isDirty tells whether any setter ran since
 * construction or the last setClean. IDX constants number the fields from 0 in declaration order,
 * with NUM_FIELDS as the count. With no strings or doubles, the copy constructor and isEqual
 * reduce to plain int assignment and comparison.
 */
package sellemex.typesg;

import java.io.Serializable;

public class PlanImage implements Serializable
{
    // Members
    private boolean     m_bIsDirty          = false;
    protected int       m_nPlanImageID;
    protected int       m_nPlanID;
    protected int       m_nHistoryID;
    /**
     * Defaults to 1 for a new object; the copy constructor overwrites it with the source's status.
     */
    protected int       m_nStatus           = 1;
    protected int       m_nUpdatedBy;
    protected int       m_nUpdatedDate;
    protected int       m_nUpdatedTime;
    protected int       m_nImageType;
    protected int       m_nToothMask;
    protected int       m_nTemplateImageID;
    protected int       m_nExposureDate;
    protected int       m_nExposureTime;
    protected int       m_nRetakeOfImageID;
    protected int       m_nImageID;

    // Field Index defs
    public static final short IDX_PlanImageID = 0;
    public static final short IDX_PlanID = 1;
    public static final short IDX_HistoryID = 2;
    public static final short IDX_Status = 3;
    public static final short IDX_UpdatedBy = 4;
    public static final short IDX_UpdatedDate = 5;
    public static final short IDX_UpdatedTime = 6;
    public static final short IDX_ImageType = 7;
    public static final short IDX_ToothMask = 8;
    public static final short IDX_TemplateImageID = 9;
    public static final short IDX_ExposureDate = 10;
    public static final short IDX_ExposureTime = 11;
    public static final short IDX_RetakeOfImageID = 12;
    public static final short IDX_ImageID = 13;

    /**
     * 14 equals the highest index, 13, plus one.
     */
    public static final short NUM_FIELDS = 14;

    // Constructors
    public PlanImage()
    {

    }

    // Copy-constructor
    public PlanImage(PlanImage s)
    {
        // Every member is a primitive int, so this yields a full copy sharing no references; a
        // null s throws NullPointerException.
        m_nPlanImageID = s.m_nPlanImageID;
        m_nPlanID = s.m_nPlanID;
        m_nHistoryID = s.m_nHistoryID;
        m_nStatus = s.m_nStatus;
        m_nUpdatedBy = s.m_nUpdatedBy;
        m_nUpdatedDate = s.m_nUpdatedDate;
        m_nUpdatedTime = s.m_nUpdatedTime;
        m_nImageType = s.m_nImageType;
        m_nToothMask = s.m_nToothMask;
        m_nTemplateImageID = s.m_nTemplateImageID;
        m_nExposureDate = s.m_nExposureDate;
        m_nExposureTime = s.m_nExposureTime;
        m_nRetakeOfImageID = s.m_nRetakeOfImageID;
        m_nImageID = s.m_nImageID;
    }

    // Member functions
    public boolean isEqual(PlanImage s)
    {
        // Uses exact int comparisons in declaration order and returns false at the first mismatch.
        // A null s throws NullPointerException, and the dirty flag is not compared. For example,
        // two records differing only in ExposureTime pass the first eleven checks and fail at the
        // twelfth.
        if (s.m_nPlanImageID != m_nPlanImageID)
            return false;
        if (s.m_nPlanID != m_nPlanID)
            return false;
        if (s.m_nHistoryID != m_nHistoryID)
            return false;
        if (s.m_nStatus != m_nStatus)
            return false;
        if (s.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (s.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (s.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (s.m_nImageType != m_nImageType)
            return false;
        // Compared as a whole int, so one differing bit anywhere makes the records unequal.
        if (s.m_nToothMask != m_nToothMask)
            return false;
        if (s.m_nTemplateImageID != m_nTemplateImageID)
            return false;
        if (s.m_nExposureDate != m_nExposureDate)
            return false;
        if (s.m_nExposureTime != m_nExposureTime)
            return false;
        if (s.m_nRetakeOfImageID != m_nRetakeOfImageID)
            return false;
        if (s.m_nImageID != m_nImageID)
            return false;
        return true;
    }

    public boolean isDirty() { return m_bIsDirty; }
    /**
     * Clears the flag without restoring any value. isDirty returns false until the next setter
     * call.
     */
    public void setClean() { m_bIsDirty = false; }

    // Member access
    public int getPlanImageID ()
    {
        return m_nPlanImageID;
    }

    public void setPlanImageID (int nValue)
    {
        m_nPlanImageID = nValue;
        // Sets the flag even when the value is unchanged, as every setter in this class does.
        m_bIsDirty = true;
    }

    public int getPlanID ()
    {
        return m_nPlanID;
    }

    public void setPlanID (int nValue)
    {
        m_nPlanID = nValue;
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

    public int getImageType ()
    {
        return m_nImageType;
    }

    public void setImageType (int nValue)
    {
        m_nImageType = nValue;
        m_bIsDirty = true;
    }

    public int getToothMask ()
    {
        return m_nToothMask;
    }

    public void setToothMask (int nValue)
    {
        // Any int is stored as given; no mask or range check is applied.
        m_nToothMask = nValue;
        m_bIsDirty = true;
    }

    public int getTemplateImageID ()
    {
        return m_nTemplateImageID;
    }

    public void setTemplateImageID (int nValue)
    {
        m_nTemplateImageID = nValue;
        m_bIsDirty = true;
    }

    public int getExposureDate ()
    {
        return m_nExposureDate;
    }

    public void setExposureDate (int nValue)
    {
        m_nExposureDate = nValue;
        m_bIsDirty = true;
    }

    public int getExposureTime ()
    {
        return m_nExposureTime;
    }

    public void setExposureTime (int nValue)
    {
        m_nExposureTime = nValue;
        m_bIsDirty = true;
    }

    public int getRetakeOfImageID ()
    {
        return m_nRetakeOfImageID;
    }

    public void setRetakeOfImageID (int nValue)
    {
        m_nRetakeOfImageID = nValue;
        // The value is stored without checking that it names an existing image or differs from
        // ImageID.
        m_bIsDirty = true;
    }

    public int getImageID ()
    {
        return m_nImageID;
    }

    public void setImageID (int nValue)
    {
        m_nImageID = nValue;
        // Last setter; like the others, it leaves the flag raised until setClean is called.
        m_bIsDirty = true;
    }

};
