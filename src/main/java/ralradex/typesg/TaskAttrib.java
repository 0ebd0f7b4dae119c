/*
 * Holds one attribute record as plain fields: IDs, a status, an update stamp, the task ID, an
 * attribute type and three value slots (int, double and string). Each setter stores its value and
 * raises a shared dirty flag that only setClean lowers, so a caller can tell whether anything was
 * set since the object was built or last cleaned. The copy constructor and isEqual cover the
 * eleven data fields but not the flag. The IDX constants number those fields from 0 to 10 in
 * declaration order.
 */
package ralradex.typesg;

import java.io.Serializable;

public class TaskAttrib implements Serializable {
  /**
   * Starts false and is raised by each setter; neither constructor touches it, so a new or copied
   * object reads as clean until a setter runs.
   */
  private boolean m_bIsDirty= false;
  
  // cached values:
	
	protected int m_nAttrID;
  protected int m_nHistoryID;
  /**
   * Defaults to 1 rather than 0, so new objects and their copies start with status 1, and two new
   * objects still compare equal.
   */
  protected int m_nStatus = 1;
  protected int m_nUpdatedBy;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nTaskID;
  protected int m_nAttrType;
  protected int m_nIntValue;
  protected double m_dDoubleValue;
  protected String m_strStringValue;
	
  public static final short LEN_StringValue = 512;
	

  /**
   * Field positions in declaration order, from 0 for AttrID up to 10 for StringValue; the dirty
   * flag has no index.
   */
  public static final short IDX_AttrID = 0;
  public static final short IDX_HistoryID = 1;
  public static final short IDX_Status = 2;
  public static final short IDX_UpdatedBy = 3;
  public static final short IDX_UpdatedDate = 4;
  public static final short IDX_UpdatedTime = 5;
  public static final short IDX_TaskID = 6;
  public static final short IDX_AttrType = 7;
  public static final short IDX_IntValue = 8;
  public static final short IDX_DoubleValue = 9;
  public static final short IDX_StringValue = 10;
		
  /**
   * Equals the count of IDX constants above, which is one past the highest index, 10.
   */
  public static final short NUM_FIELDS = 11;
  
  
  // constructors:
  
  /** constructor, empty object */
  public TaskAttrib ()
  {
  }
  
  
  /** constructor, copy from current values */
  public TaskAttrib (
      TaskAttrib obj)
  {
    m_nAttrID  = obj.m_nAttrID;
    m_nHistoryID  = obj.m_nHistoryID;
    m_nStatus  = obj.m_nStatus;
    m_nUpdatedBy  = obj.m_nUpdatedBy;
    m_nUpdatedDate  = obj.m_nUpdatedDate;
    m_nUpdatedTime  = obj.m_nUpdatedTime;
    m_nTaskID  = obj.m_nTaskID;
    m_nAttrType  = obj.m_nAttrType;
    m_nIntValue  = obj.m_nIntValue;
    m_dDoubleValue  = obj.m_dDoubleValue;
    // A null source leaves this field at its default of null; otherwise a new String with the same
    // characters is stored.
    if (null != obj.m_strStringValue) m_strStringValue = new String (obj.m_strStringValue);
    
  }
  
  
  /**
   * Throws NullPointerException when obj is null, because the first check reads a field of obj;
   * otherwise it returns false at the first field that differs.
   */
  public boolean isEqual (
      TaskAttrib obj)
  {
    // struct comparison
    if (obj.m_nAttrID != m_nAttrID) return false;
    
    if (obj.m_nHistoryID != m_nHistoryID) return false;
    if (obj.m_nStatus != m_nStatus) return false;
    if (obj.m_nUpdatedBy != m_nUpdatedBy) return false;
    if (obj.m_nUpdatedDate != m_nUpdatedDate) return false;
    if (obj.m_nUpdatedTime != m_nUpdatedTime) return false;
    if (obj.m_nTaskID != m_nTaskID) return false;
    if (obj.m_nAttrType != m_nAttrType) return false;
    if (obj.m_nIntValue != m_nIntValue) return false;
    // Primitive != means NaN never matches NaN, so two objects that both hold NaN compare unequal,
    // while 0.0 and -0.0 compare equal.
    if (obj.m_dDoubleValue != m_dDoubleValue) return false;
    // Returns false when exactly one side is null; past this check both sides are null or both are
    // non-null, so the equals call below never has a null receiver.
    if ((null != obj.m_strStringValue) && (null == m_strStringValue)
        || (null == obj.m_strStringValue) && (null != m_strStringValue))
      return false;
    if ((null != obj.m_strStringValue) && (!obj.m_strStringValue.equals (m_strStringValue)))
      return false;
    
    return true;
  }
  
  /* accessor methods */
  
  public boolean isDirty ()
  {
    return m_bIsDirty;
  }

  /**
   * The only way to lower the flag; any setter called afterwards raises it again.
   */
  public void setClean ()
  {
    m_bIsDirty = false;
  }

  public int getAttrID ()
  {
    return m_nAttrID;
  }

  public void setAttrID (int nAttrID)
  {
    m_nAttrID = nAttrID;
    m_bIsDirty = true;
  }

	/**
	 * Unboxes with intValue, so a null Integer throws NullPointerException before the field or the
	 * flag changes; every Integer overload in these classes works the same way.
	 */
	public void setAttrID (Integer value)
  {
    m_nAttrID = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getHistoryID ()
  {
    return m_nHistoryID;
  }

  public void setHistoryID (int nHistoryID)
  {
    m_nHistoryID = nHistoryID;
    m_bIsDirty = true;
  }

	public void setHistoryID (Integer value)
  {
    m_nHistoryID = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getStatus ()
  {
    return m_nStatus;
  }

  public void setStatus (int nStatus)
  {
    m_nStatus = nStatus;
    m_bIsDirty = true;
  }

	public void setStatus (Integer value)
  {
    m_nStatus = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getUpdatedBy ()
  {
    return m_nUpdatedBy;
  }

  public void setUpdatedBy (int nUpdatedBy)
  {
    m_nUpdatedBy = nUpdatedBy;
    m_bIsDirty = true;
  }

	public void setUpdatedBy (Integer value)
  {
    m_nUpdatedBy = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getUpdatedDate ()
  {
    return m_nUpdatedDate;
  }

  public void setUpdatedDate (int nUpdatedDate)
  {
    m_nUpdatedDate = nUpdatedDate;
    m_bIsDirty = true;
  }

	public void setUpdatedDate (Integer value)
  {
    m_nUpdatedDate = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getUpdatedTime ()
  {
    return m_nUpdatedTime;
  }

  public void setUpdatedTime (int nUpdatedTime)
  {
    m_nUpdatedTime = nUpdatedTime;
    m_bIsDirty = true;
  }

	public void setUpdatedTime (Integer value)
  {
    m_nUpdatedTime = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getTaskID ()
  {
    return m_nTaskID;
  }

  public void setTaskID (int nTaskID)
  {
    m_nTaskID = nTaskID;
    m_bIsDirty = true;
  }

	public void setTaskID (Integer value)
  {
    m_nTaskID = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getAttrType ()
  {
    return m_nAttrType;
  }

  public void setAttrType (int nAttrType)
  {
    m_nAttrType = nAttrType;
    m_bIsDirty = true;
  }

	public void setAttrType (Integer value)
  {
    m_nAttrType = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getIntValue ()
  {
    return m_nIntValue;
  }

  public void setIntValue (int nIntValue)
  {
    m_nIntValue = nIntValue;
    m_bIsDirty = true;
  }

	public void setIntValue (Integer value)
  {
    m_nIntValue = value.intValue ();
    m_bIsDirty = true;
  }
	
  public double getDoubleValue ()
  {
    return m_dDoubleValue;
  }

  public void setDoubleValue (double nDoubleValue)
  {
    m_dDoubleValue = nDoubleValue;
    m_bIsDirty = true;
  }

	
  public String getStringValue ()
  {
    return m_strStringValue;
  }

  /**
   * Stores the reference as given, null included; isEqual treats null as equal only to another
   * null.
   */
  public void setStringValue (String strStringValue)
  {
    m_strStringValue = strStringValue;
    m_bIsDirty = true;
  }

	

}
