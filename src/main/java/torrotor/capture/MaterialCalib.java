/*
 * Holds one material calibration entry, a name and a double threshold, as a serializable bean
 * whose public fields can also be read and set through the accessors.
 */
package torrotor.capture;

import java.io.Serializable;

/**
 * Just a storage of the material calibration for grey scale.
 */
public class MaterialCalib implements Serializable {
  /**
   * A fixed version id lets stored instances still deserialize after changes, as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = 1L;
  public double m_MaterialThreshold;
  public String m_MaterialName;
  public void setMaterialThreshold(double m_MaterialThreshold) {
    this.m_MaterialThreshold = m_MaterialThreshold;
  }
  public double getMaterialThreshold() {
    return m_MaterialThreshold;
  }
  public void setMaterialName(String m_MaterialName) {
    this.m_MaterialName = m_MaterialName;
  }
  public String getMaterialName() {
    return m_MaterialName;
  }
}
