/*
 * Serializable holder for one Abutment whose ID getter reads from whichever Abutment setAbutment
 * last stored.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.Abutment;

public class CAbutment implements Serializable
{
  public static final int REALISTIC = 1;
  public static final int GENERATED = 2;
  private Abutment m_Abutment;

  public CAbutment(Abutment _abutment)
  {
    m_Abutment = _abutment;
  }

  public int getAbutmentId()
  {
    return m_Abutment.getAbutmentID();
  }

  public void setAbutment(Abutment _abutment)
  {
    m_Abutment = _abutment;
  }

  public Abutment getAbutment()
  {
    return m_Abutment;
  }

}
