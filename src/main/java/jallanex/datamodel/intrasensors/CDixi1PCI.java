/*
 * Intra box named "Dixi1 PCI", which marks itself unused when its OS code differs from the Windows
 * code in CfgConstants.
 */
package jallanex.datamodel.intrasensors;

import jallanex.datamodel.CfgConstants;

public class CDixi1PCI extends CBaseIntraBox
{

	public CDixi1PCI(int nOS, CBaseSensor sensor)
	{
		super(nOS, sensor);
		
		if(getOS() != m_constants.getWinOS())
			setUseOS(false);
		setBoxAndHashName("Dixi1 PCI");
	}

	public static void main(String[] args) 
	{
		
		CfgConstants cts = new CfgConstants();
		cts.getWinOS();
	}
}
