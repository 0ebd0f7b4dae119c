package belsatec.implant;

import java.lang.reflect.Field;
import java.util.EventObject;

public class ModelChangeEvent extends EventObject
{
  public static final int IMPLANT_MODEL_CHANGED = 1;
  public static final int IMPLANT_FOCUS_CHANGED = 2;
  public static final int IMPLANT_LIBRARY_CHANGED = 3;
  public static final int MODEL_FOCUS_LOST = 4;
  public static final int ABUTMENT_LIBRARY_CHANGED = 5;
  
  protected int    m_Id;
  protected boolean m_ChangeOn;
  protected String  m_ModuleKey;
  
  public ModelChangeEvent(Object source, int id)
  { super(source);
    m_Id = id;
  }
  public ModelChangeEvent(Object source, int id, boolean changeOn)
  { super(source);
    m_Id = id;
    m_ChangeOn = changeOn;
  }

  public int getID()
  { return m_Id; }
  public String getModuleKey()
  { return m_ModuleKey;}
  public boolean getState()
  {return m_ChangeOn; }
  
  /**
   * Finds the name of the static constant whose value equals m_Id, e.g. an id of 3 gives
   * "IMPLANT_LIBRARY_CHANGED".
   */
  public String toString()
  {
    // loop over our declared fields to figure out the name of this event
    Field f[] = ModelChangeEvent.class.getDeclaredFields();
    for( int i=0; i<f.length; i++ )
    {
      // set the access to the field accessible
      f[i].setAccessible( true );

      // get the value of the field (integer)
      Object val = null;
      try
      {
        // Instance fields cannot be read with a null target and fail here; the exception is
        // printed and the field is skipped.
        val = f[i].get( null );
      } catch( Exception e )
      {
        e.printStackTrace( System.out );
      }

      // check if the field is the same as our event id
      if( val != null && val.equals( m_Id ) )
      {
        // return the fields name
        return f[i].getName();
      }
    }

    // unable to find the field that matches this id, return '?'
    return "?" + m_Id;
  }
}
