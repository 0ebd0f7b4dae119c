/*
 * Holds one task result record: a result ID, a status, the task ID, start and stop date and time
 * as separate ints, and a result code. Every setter writes its field and marks the object dirty
 * until setClean is called. The copy constructor and isEqual both cover the eight int fields in
 * declaration order and leave out the dirty flag.
 */
package ralradex.typesg;

import java.io.Serializable;

public class TaskResult implements Serializable {
  /**
   * Set by every setter and cleared only by setClean; neither constructor sets it, so both new and
   * copied objects start clean.
   */
  private boolean m_bIsDirty= false;
  
  // cached values:
	
	protected int m_nResultID;
  /**
   * Starts at 1, so two freshly built objects differ from an all-zero record but still compare
   * equal to each other.
   */
  protected int m_nStatus = 1;
  protected int m_nTaskID;
  protected int m_nStartDate;
  protected int m_nStartTime;
  protected int m_nStopDate;
  protected int m_nStopTime;
  protected int m_nResultCode;
	
	

  /**
   * Positions 0 to 7 follow declaration order, with Status at 1 here rather than 2 as in the other
   * two classes, since this record has no HistoryID.
   */
  public static final short IDX_ResultID = 0;
  public static final short IDX_Status = 1;
  public static final short IDX_TaskID = 2;
  public static final short IDX_StartDate = 3;
  public static final short IDX_StartTime = 4;
  public static final short IDX_StopDate = 5;
  public static final short IDX_StopTime = 6;
  public static final short IDX_ResultCode = 7;
		
  /**
   * Matches the eight IDX constants.
   */
  public static final short NUM_FIELDS = 8;
  
  
  // constructors:
  
  /** constructor, empty object */
  public TaskResult ()
  {
  }
  
  
  /** constructor, copy from current values */
  public TaskResult (
      TaskResult obj)
  {
    // There are no reference fields, so this is a plain value copy; changing the copy later does
    // not affect the source.
    m_nResultID  = obj.m_nResultID;
    m_nStatus  = obj.m_nStatus;
    m_nTaskID  = obj.m_nTaskID;
    m_nStartDate  = obj.m_nStartDate;
    m_nStartTime  = obj.m_nStartTime;
    m_nStopDate  = obj.m_nStopDate;
    m_nStopTime  = obj.m_nStopTime;
    m_nResultCode  = obj.m_nResultCode;
    
  }
  
  
  /**
   * Throws NullPointerException for a null obj; returns false at the first differing int, so
   * ResultID is tested first and ResultCode last.
   */
  public boolean isEqual (
      TaskResult obj)
  {
    // struct comparison
    if (obj.m_nResultID != m_nResultID) return false;
    
    if (obj.m_nStatus != m_nStatus) return false;
    if (obj.m_nTaskID != m_nTaskID) return false;
    if (obj.m_nStartDate != m_nStartDate) return false;
    if (obj.m_nStartTime != m_nStartTime) return false;
    if (obj.m_nStopDate != m_nStopDate) return false;
    if (obj.m_nStopTime != m_nStopTime) return false;
    if (obj.m_nResultCode != m_nResultCode) return false;
    
    return true;
  }
  
  /* accessor methods */
  
  public boolean isDirty ()
  {
    return m_bIsDirty;
  }

  /**
   * Only this method lowers the flag; the next setter call raises it again.
   */
  public void setClean ()
  {
    m_bIsDirty = false;
  }

  public int getResultID ()
  {
    return m_nResultID;
  }

  public void setResultID (int nResultID)
  {
    m_nResultID = nResultID;
    m_bIsDirty = true;
  }

	/**
	 * Unboxing a null Integer throws NullPointerException before anything is written.
	 */
	public void setResultID (Integer value)
  {
    m_nResultID = value.intValue ();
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
	
  public int getStartDate ()
  {
    return m_nStartDate;
  }

  public void setStartDate (int nStartDate)
  {
    m_nStartDate = nStartDate;
    m_bIsDirty = true;
  }

	public void setStartDate (Integer value)
  {
    m_nStartDate = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getStartTime ()
  {
    return m_nStartTime;
  }

  public void setStartTime (int nStartTime)
  {
    m_nStartTime = nStartTime;
    m_bIsDirty = true;
  }

	public void setStartTime (Integer value)
  {
    m_nStartTime = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getStopDate ()
  {
    return m_nStopDate;
  }

  /**
   * The stop fields are stored independently; nothing here relates them to the start fields.
   */
  public void setStopDate (int nStopDate)
  {
    m_nStopDate = nStopDate;
    m_bIsDirty = true;
  }

	public void setStopDate (Integer value)
  {
    m_nStopDate = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getStopTime ()
  {
    return m_nStopTime;
  }

  public void setStopTime (int nStopTime)
  {
    m_nStopTime = nStopTime;
    m_bIsDirty = true;
  }

	public void setStopTime (Integer value)
  {
    m_nStopTime = value.intValue ();
    m_bIsDirty = true;
  }
	
  public int getResultCode ()
  {
    return m_nResultCode;
  }

  public void setResultCode (int nResultCode)
  {
    m_nResultCode = nResultCode;
    m_bIsDirty = true;
  }

	public void setResultCode (Integer value)
  {
    m_nResultCode = value.intValue ();
    m_bIsDirty = true;
  }
	

}
