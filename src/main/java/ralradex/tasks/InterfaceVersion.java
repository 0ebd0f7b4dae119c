/*
 * Holds a fixed version string in major.minor.build form and returns it unchanged from toString.
 */
package ralradex.tasks;

public class InterfaceVersion
{
  private final String m_version = "1.0.0"; // major.minor.build

  
  
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return m_version;
  }

}
