package belsatec.implant;

import java.util.EventObject;

/**
 * Event of an implant controller whose action mode (e.g. adding an implant) was switched on or
 * off.
 */
public class ActionStateChangeEvent extends EventObject
{
  /** Adding an implant from the library */
  public static final int IMPLANT_ADDING = 1;

  /**
   * Holds the mode as given, such as IMPLANT_ADDING; it is not checked against the known modes.
   */
  protected int     m_Id;
  protected boolean m_On;

  /**
   * @param source the controller whose mode changed
   * @param id     the mode
   * @param on     true if the mode is now on
   */
  public ActionStateChangeEvent(Object source, int id, boolean on)
  { super(source);
    m_Id = id;
    m_On = on;
  }

  /**
   * Returns the mode passed to the constructor.
   */
  public int getID()
  { return m_Id; }

  /**
   * Returns true if the mode was switched on.
   */
  public boolean on()
  { return m_On; }
}
