package ixdanex.typesg;

import java.io.Serializable;

/**
* The Class Treatment.
*
*/
public class Treatment implements Serializable{

  private boolean m_bIsDirty;
  
  /** The m_n treatment id. */
  protected int m_nTreatmentID;
  
  /** The m_n history id. */
  protected int m_nHistoryID;
  
  /** The m_n status. */
  protected int m_nStatus;
  
  /** The m_n updated by. */
  protected int m_nUpdatedBy;
  
  /** The m_n updated date. */
  protected int m_nUpdatedDate;
  
  /** The m_n updated time. */
  protected int m_nUpdatedTime;
  
  /** The m_str description. */
  protected String m_strDescription;
  
  /** The m_str code. */
  protected String m_strCode;
  
  /** The m_n length. */
  protected int m_nLength;
  
  /** The m_n color. */
  protected int m_nColor;
  
/* MACROS */
  /** Maximum length of the description. */
  public final static short LEN_Description = 64;

  /** Maximum length of the code. */
  public final static short LEN_Code = 150;
  
  /* Treatment - related constants */
    /** The Constant IDX_TreatmentID. */
/* indexes in field array */
    public final static short IDX_TreatmentID = 0;

    /** The Constant IDX_HistoryID. */
    public final static short IDX_HistoryID = 1;
    
    /** The Constant IDX_Status. */
    public final static short IDX_Status = 2;
    
    /** The Constant IDX_UpdatedBy. */
    public final static short IDX_UpdatedBy = 3;
    
    /** The Constant IDX_UpdatedDate. */
    public final static short IDX_UpdatedDate = 4;
    
    /** The Constant IDX_UpdatedTime. */
    public final static short IDX_UpdatedTime = 5;
    
    /** The Constant IDX_Description. */
    public final static short IDX_Description = 6;
    
    /** The Constant IDX_Code. */
    public final static short IDX_Code = 7;
    
    /** The Constant IDX_Length. */
    public final static short IDX_Length = 8;
    
    /** The Constant IDX_Color. */
    public final static short IDX_Color = 9;

    /** The Constant NUM_FIELDS. */
    public final static short NUM_FIELDS = 10;
  
  
  
  
  
  /**
   * Instantiates a new treatment.
   */
  public Treatment ()
  {
    m_bIsDirty = false;
    // Status starts at 1 for a new treatment; every other field keeps the Java default of 0 or
    // null until a setter runs, and the dirty flag stays false.
    m_nStatus=1;
  }

  /**
   * Instantiates a new treatment.
   *
   * @param rt the treatment to copy
   */
  public Treatment  (Treatment            rt)
  {
    // This status assignment is overwritten three lines below by the copied value, so a copy
    // always carries the source's status.
    m_nStatus                        = 1;
    m_nTreatmentID                 = rt.m_nTreatmentID;                
    m_nHistoryID                    = rt.m_nHistoryID;                   
    m_nStatus                        = rt.m_nStatus;                      
    m_nUpdatedBy                     = rt.m_nUpdatedBy;                   
    m_nUpdatedDate                  = rt.m_nUpdatedDate;                 
    m_nUpdatedTime                  = rt.m_nUpdatedTime;                 

    // The source's null strings are not copied, so the copy's strings stay null; the copy starts
    // clean whatever the source's dirty flag was, because the flag is not copied.
    if (rt.m_strDescription != null)        m_strDescription = new String(rt.m_strDescription);
    if (rt.m_strCode != null)                m_strCode        = new String(rt.m_strCode);
    m_nLength                      = rt.m_nLength;                      
    m_nColor                       = rt.m_nColor;                       
  }

/**
 * Checks if is equal.
 *
 * @param rt the treatment to compare with
 * @return true, if is equal
 */
public boolean isEqual (Treatment    rt)
{
  // Field-by-field comparison that ignores the dirty flag; rt must not be null. Unlike equals, it
  // is not used by hash-based collections.
  if (rt.m_nTreatmentID != m_nTreatmentID) return false;                 
  if (rt.m_nHistoryID != m_nHistoryID) return false;
  if (rt.m_nStatus != m_nStatus) return false;
  if (rt.m_nUpdatedBy != m_nUpdatedBy) return false;
  if (rt.m_nUpdatedDate != m_nUpdatedDate) return false;
  if (rt.m_nUpdatedTime != m_nUpdatedTime) return false;

  // Two null descriptions count as equal, but null and "" do not, so a value set through
  // setDescription(null) differs from one never set.
  if (rt.m_strDescription != null && m_strDescription == null) return false;
  if (rt.m_strDescription == null && m_strDescription != null) return false;
  if ((rt.m_strDescription != null) && (!rt.m_strDescription.equals(m_strDescription))) return false;
  
  // Same null handling as for the description: both null is equal, only one null is unequal.
  if (rt.m_strCode != null && m_strCode == null) return false;
  if (rt.m_strCode == null && m_strCode != null) return false;
  if ((rt.m_strCode != null) && (!rt.m_strCode.equals(m_strCode))) return false;

  if (rt.m_nLength != m_nLength) return false;                      
  if (rt.m_nColor != m_nColor) return false;                       
    
  return true;
}

  /**
 * Checks if is dirty.
 *
 * @return true, if is dirty
 */
public boolean isDirty ()
  {
      // Set by every setter, including when the value is unchanged; only setClean clears it, and
      // neither the constructors nor isEqual touch it.
      return m_bIsDirty;
  }
  /**
   * Sets the clean.
   */
  public void setClean ()
  {
      m_bIsDirty = false;
  }


/**
 * Gets the treatment id.
 *
 * @return m_nTreatmentID
 */
  public int getTreatmentID ()
  {
    return m_nTreatmentID;
  }
 


  /**
   * Sets the treatment id.
   *
   * @param value the new treatment id
   */
  public void setTreatmentID (int value)
  {
    this.m_nTreatmentID = value;
    m_bIsDirty = true;
  }

  /**
   * Sets the treatment id.
   *
   * @param value the new treatment id
   */
  public void setTreatmentID(Integer value)
  {
    // Throws NullPointerException on a null Integer before the field or the dirty flag changes.
    this.m_nTreatmentID = value.intValue();
    m_bIsDirty = true;
  }
 


  /**
   * Gets the history id.
   *
   * @return m_nHistoryID
   */
  public int getHistoryID ()
  {
    return m_nHistoryID;
  }
 


  /**
   * Sets the history id.
   *
   * @param value the new history id
   */
  public void setHistoryID (int value)
  {
    this.m_nHistoryID = value;
    m_bIsDirty = true;
  }
  public void setHistoryID (Integer value)
  {
    // Null value throws NullPointerException during unboxing; nothing is changed in that case.
    this.m_nHistoryID = value.intValue();
    m_bIsDirty = true;
  }
  


/**
 * Gets the status.
 *
 * @return m_nStatus
 */
  public int getStatus ()
  {
    return m_nStatus;
  }
 


  /**
   * Sets the status.
   *
   * @param value the new status
   */
  public void setStatus (int value)
  {
    this.m_nStatus = value;
    m_bIsDirty = true;
  }

  /**
   * Sets the status.
   *
   * @param value the new status
   */
  public void setStatus(Integer value)
  {
    // Null value throws NullPointerException during unboxing, leaving status and the dirty flag as
    // they were.
    this.m_nStatus = value.intValue();
    m_bIsDirty = true;
  }
 
  

  /**
   * Gets the updated by.
   *
   * @return m_nUpdatedBy
   */
  public int getUpdatedBy ()
  {
    return m_nUpdatedBy;
  }
 


  /**
   * Sets the updated by.
   *
   * @param value the new updated by
   */
  public void setUpdatedBy (int value)
  {
    this.m_nUpdatedBy = value;
    m_bIsDirty = true;
  }
  public void setUpdatedBy(Integer value)
  {
    // Unboxing fails on null, so a null argument leaves the object unchanged.
    this.m_nUpdatedBy = value.intValue();
    m_bIsDirty = true;
  }
  


  /**
   * Gets the updated date.
   *
   * @return m_nUpdatedDate
   */
  public int getUpdatedDate ()
  {
    return m_nUpdatedDate;
  }
 


  /**
   * Sets the updated date.
   *
   * @param value the new updated date
   */
  public void setUpdatedDate (int value)
  {
    this.m_nUpdatedDate = value;
    m_bIsDirty = true;
  }
  public void setUpdatedDate(Integer value)
  {
    // Unboxing fails on null, so a null argument leaves the object unchanged.
    this.m_nUpdatedDate = value.intValue();
    m_bIsDirty = true;
  }
 
  

 
  /**
   * Gets the updated time.
   *
   * @return m_nUpdatedTime
   */
  public int getUpdatedTime ()
  {
    return m_nUpdatedTime;
  }
 


  /**
   * Sets the updated time.
   *
   * @param value the new updated time
   */
  public void setUpdatedTime (int value)
  {
    this.m_nUpdatedTime = value;
    m_bIsDirty = true;
  }
  public void setUpdatedTime(Integer value)
  {
    // Unboxing fails on null, so a null argument leaves the object unchanged.
    this.m_nUpdatedTime = value.intValue();
    m_bIsDirty = true;
  }



  /**
   * Gets the description.
   *
   * @return m_strDescription
   */
  public String getDescription ()
  {
    return m_strDescription;
  }
 


  /**
   * Sets the description.
   *
   * @param strDescription the new description
   */
  public void setDescription (String strDescription)
  {
    // Null is stored as "", so after this setter the description is never null; it is not checked
    // against LEN_Description here.
    if (strDescription != null)
      this.m_strDescription = strDescription;
    else
      this.m_strDescription = "";
    m_bIsDirty = true;
  }
 
  

  /**
   * Gets the code.
   *
   * @return m_strCode
   */
  public String getCode ()
  {
    return m_strCode;
  }
 


  /**
   * Sets the code.
   *
   * @param strCode the new code
   */
  public void setCode (String strCode)
  {
    // Null is stored as "", and the length is not checked against LEN_Code here.
    if (strCode != null)
      this.m_strCode = strCode;
    else
      this.m_strCode = "";
    m_bIsDirty = true;
  }
 
  /**
   * Gets the length.
   *
   * @return m_nLength
   */
  public int getLength ()
  {
    return m_nLength;
  }
 


  /**
   * Sets the length.
   *
   * @param value the new length
   */
  public void setLength (int value)
  {
    this.m_nLength = value;
    m_bIsDirty = true;
  }
  public void setLength(Integer value)
  {
    // Unboxing fails on null, so a null argument leaves the object unchanged.
    this.m_nLength = value.intValue();
    m_bIsDirty = true;
  }

/**
 * Gets the color.
 *
 * @return m_nColor
 */
  /* color of the treatment */
  public int getColor ()
  {
    return m_nColor;
  }
 


  /**
   * Sets the color.
   *
   * @param value the new color
   */
  public void setColor (int value)
  {
    this.m_nColor = value;
    m_bIsDirty = true;
  }
  public void setColor(Integer value)
  {
    // Unboxing fails on null, so a null argument leaves the object unchanged.
    this.m_nColor = value.intValue();
    m_bIsDirty = true;
  }
  



  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
public String toString()
  {
     // Returns null when no description was ever set, so string concatenation shows "null" and
     // callers that dereference it must check.
     return m_strDescription;
  }

}
