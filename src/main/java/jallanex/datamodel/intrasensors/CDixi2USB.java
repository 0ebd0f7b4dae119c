/*
 * Intra box named "Dixi 2/3 USB", which is unused on any non-Windows OS code.
 */
package jallanex.datamodel.intrasensors;

public class CDixi2USB extends CBaseIntraBox
{

	public CDixi2USB(int nOS, CBaseSensor sensor)
	{
		super(nOS, sensor);
		if(getOS() != m_constants.getWinOS())
			setUseOS(false);
		
        setBoxAndHashName("Dixi 2/3 USB");
	}
	public static void main(String[] args) 
	{
	

	}
}
