package belsatec.adgroups;

import java.util.EventObject;

/**
 * Event fired by the AD group and AD login components.
 * 
 */
public class ADChangeEvent extends EventObject
{

  /**
   * Password was sent from the login dialog.
   */
  public final static int PASSWORD_SENT = 1;
  
  /**
   * Case was chosen in the case list table.
   */
  public final static int CASE_SELECTED = 201;

  /**
   * Internal id of the event.
   */
  private int   m_Id;

  /**
   * ADChangeEvent constructor.
   * 
   * @param source
   *          java.lang.Object
   * @param id
   *          int
   */
  public ADChangeEvent(Object source, int id)
  {
    // The id is not checked against PASSWORD_SENT or CASE_SELECTED; listeners must compare getId()
    // themselves.
    super(source);
    m_Id = id;
  }

  /**
   * Get the id of the event.
   * 
   * @return int
   */
  public int getId()
  {
    // Returns exactly the id given to the constructor.
    return m_Id;
  }
}
