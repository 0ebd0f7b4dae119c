/*
 * Intra box named "Dixi1 ISA", which marks itself unused when its OS code differs from the Windows
 * code in CfgConstants.
 */
package jallanex.datamodel.intrasensors;

import jallanex.datamodel.CfgConstants;

public class CDixi1ISA extends CBaseIntraBox
{
	public CDixi1ISA(int nOS, CBaseSensor sensor)
	{
		super(nOS, sensor);
		if(getOS() != m_constants.getWinOS())
			setUseOS(false);
		
		setBoxAndHashName("Dixi1 ISA");
		
	}

	public static void main(String[] args) 
	{
		
		CfgConstants cts = new CfgConstants();
		cts.getWinOS();
		
	}
}
