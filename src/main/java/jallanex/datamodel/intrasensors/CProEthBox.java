/*
 * Intra box named "ProSensor Ethernet" with map file ProSensorEthernetConfig.txt. It keeps the
 * base default of use with any OS.
 */
package jallanex.datamodel.intrasensors;

import jallanex.datamodel.CfgConstants;

public class CProEthBox extends CBaseIntraBox
{
	String m_szMapFileUrl = null;

	public CProEthBox(int nOS, CBaseSensor sensor)
	{
		super(nOS, sensor);
		setBoxAndHashName("ProSensor Ethernet");

		setMapFileName("ProSensorEthernetConfig.txt");
	}

	public static void main(String[] args) 
	{
		
		CfgConstants cts = new CfgConstants();
		cts.getWinOS();
	}
}
