/*
 * Intra box named "Dixi2/3 Ethernet" with map file DixiEthernetConfig.txt. It never clears the OS
 * flag, so it keeps the base default of true.
 */
package jallanex.datamodel.intrasensors;

import jallanex.datamodel.CfgConstants;

public class CDixi2Eth extends CBaseIntraBox
{
	String m_szMapFileUrl = null;
	public CDixi2Eth(int nOS, CBaseSensor sensor)
	{
		super(nOS, sensor);
		setBoxAndHashName("Dixi2/3 Ethernet");
		
		setMapFileName("DixiEthernetConfig.txt");
		
	}

	public static void main(String[] args) 
	{
		
		CfgConstants cts = new CfgConstants();
		cts.getWinOS();
	}
}
