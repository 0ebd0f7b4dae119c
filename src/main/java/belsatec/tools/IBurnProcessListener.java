package belsatec.tools;

/**
 * Told when a burn session of an IBurner has finished.
 */
public interface IBurnProcessListener
{
	/**
	 * @param nStatus the burner's completion status
	 */
	public void burnProcessCompleted(int nStatus);
}
