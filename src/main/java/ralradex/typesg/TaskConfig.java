/*
 * Holds one task configuration record: task ID, history ID, status, an update stamp, a task type,
 * a name, a class string and an int active marker. The setters write a field and raise a dirty
 * flag that stays set until setClean. The copy constructor duplicates the ten data fields into an
 * object that starts clean, and isEqual compares those same fields in declaration order. The IDX
 * constants give each field's position from 0 to 9.
 */
package ralradex.typesg;

import java.io.Serializable;

public class TaskConfig implements Serializable {
  /**
   * Starts false, is raised by every setter and is lowered only by setClean; copies start false
   * because the flag is not copied.
   */
  private boolean m_bIsDirty= false;
  
  // cached values:
  protected int   m_nTaskID;
  protected int   m_nHistoryID;
  /**
   * New objects start with status 1, not 0, and the copy constructor carries over whatever status
   * the source holds.
   */
  protected int   m_nStatus = 1;
  protected int   m_nUpdatedBy;
  protected int   m_nUpdatedDate;
  protected int   m_nUpdatedTime;
  protected int   m_nTaskType;
  protected String   m_strTaskName;
  protected String   m_strTaskClass;
  protected int   m_nIsActive;
	
  public static final short LEN_TaskName = 64;
  public static final short LEN_TaskClass = 128;
	

  /**
   * Positions follow declaration order, so TaskName is 7 and TaskClass is 8; IsActive, declared
   * last, gets 9.
   */
  public static final short IDX_TaskID = 0;
  public static final short IDX_HistoryID = 1;
  public static final short IDX_Status = 2;
  public static final short IDX_UpdatedBy = 3;
  public static final short IDX_UpdatedDate = 4;
  public static final short IDX_UpdatedTime = 5;
  public static final short IDX_TaskType = 6;
  public static final short IDX_TaskName = 7;
  public static final short IDX_TaskClass = 8;
  public static final short IDX_IsActive = 9;
		
  /**
   * Matches the ten IDX constants; the dirty flag is not counted.
   */
  public static final short NUM_FIELDS = 10;
  
  
  // constructors:
  
  /** constructor, empty object */
  public TaskConfig ()
  {
  }
  
  
  /** constructor, copy from current values */
  public TaskConfig (
      TaskConfig obj)
  {
    m_nTaskID  = obj.m_nTaskID;
    m_nHistoryID  = obj.m_nHistoryID;
    m_nStatus  = obj.m_nStatus;
    m_nUpdatedBy  = obj.m_nUpdatedBy;
    m_nUpdatedDate  = obj.m_nUpdatedDate;
    m_nUpdatedTime  = obj.m_nUpdatedTime;
    m_nTaskType  = obj.m_nTaskType;
    // The name and class strings are each copied only when non-null, so a null in the source stays
    // null in the copy.
    if (null != obj.m_strTaskName) m_strTaskName = new String (obj.m_strTaskName);
    if (null != obj.m_strTaskClass) m_strTaskClass = new String (obj.m_strTaskClass);
    m_nIsActive  = obj.m_nIsActive;
    
  }
  
  
  /**
   * Throws NullPointerException for a null obj; the dirty flag is not compared, so a dirty object
   * and a clean copy of it compare equal.
   */
  public boolean isEqual (
      TaskConfig obj)
  {
    // struct comparison
    if (obj.m_nTaskID != m_nTaskID) return false;
    
    if (obj.m_nHistoryID != m_nHistoryID) return false;
    if (obj.m_nStatus != m_nStatus) return false;
    if (obj.m_nUpdatedBy != m_nUpdatedBy) return false;
    if (obj.m_nUpdatedDate != m_nUpdatedDate) return false;
    if (obj.m_nUpdatedTime != m_nUpdatedTime) return false;
    if (obj.m_nTaskType != m_nTaskType) return false;
    // The null check rejects the case where exactly one side is null; the equals test that follows
    // then runs only when both sides hold a string.
    if ((null != obj.m_strTaskName) && (null == m_strTaskName)
        || (null == obj.m_strTaskName) && (null != m_strTaskName))
      return false;
    if ((null != obj.m_strTaskName) && (!obj.m_strTaskName.equals (m_strTaskName)))
      return false;
    // The class string is checked in the same two steps as the name: first a null mismatch, then
    // content equality.
    if ((null != obj.m_strTaskClass) && (null == m_strTaskClass)
        || (null == obj.m_strTaskClass) && (null != m_strTaskClass))
      return false;
    if ((null != obj.m_strTaskClass) && (!obj.m_strTaskClass.equals (m_strTaskClass)))
      return false;
    // IsActive is compared last, so a differing name or class returns false before this check is
    // reached.
    if (obj.m_nIsActive != m_nIsActive) return false;
    
    return true;
  }
  
  /* accessor methods */
  
  public boolean isDirty ()
  {
    return m_bIsDirty;
  }

  public void setClean ()
  {
    m_bIsDirty = false;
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

	/**
	 * A null Integer throws NullPointerException from intValue, leaving both the field and the
	 * flag unchanged.
	 */
	public void setTaskID (Integer value)
  {
    m_nTaskID = value.intValue ();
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
	
  public int getTaskType ()
  {
    return m_nTaskType;
  }

  public void setTaskType (int nTaskType)
  {
    m_nTaskType = nTaskType;
    m_bIsDirty = true;
  }

	public void setTaskType (Integer value)
  {
    m_nTaskType = value.intValue ();
    m_bIsDirty = true;
  }
	
  public String getTaskName ()
  {
    return m_strTaskName;
  }

  /**
   * Neither string setter checks its value against LEN_TaskName or LEN_TaskClass; the value is
   * stored as given.
   */
  public void setTaskName (String strTaskName)
  {
    m_strTaskName = strTaskName;
    m_bIsDirty = true;
  }

	
  public String getTaskClass ()
  {
    return m_strTaskClass;
  }

  public void setTaskClass (String strTaskClass)
  {
    m_strTaskClass = strTaskClass;
    m_bIsDirty = true;
  }

	
  public int getIsActive ()
  {
    return m_nIsActive;
  }

  /**
   * Takes any int; this class checks no range for it.
   */
  public void setIsActive (int nIsActive)
  {
    m_nIsActive = nIsActive;
    m_bIsDirty = true;
  }

	public void setIsActive (Integer value)
  {
    m_nIsActive = value.intValue ();
    m_bIsDirty = true;
  }
	

}
