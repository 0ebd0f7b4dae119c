package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.CfgConstants;
import jallanex.datamodel.intrasensors.CBaseSensor;

/**
 * Class representing the Pan Device Proline Ethernet
 */
public class CProlineEth extends CBasePanDevices 
{
	/**
	 * Constructor for a pan device cfg
	 * @param nOS											The current OS
	 */
	
	public CProlineEth( int	nOS, 
						CBaseSensor sensorPan, 
						CBaseSensor sensorCeph,
						CBaseSensor sensorBite )	
	{
		// No OS check follows, so this device is usable with every OS.
		super(	nOS, sensorPan, sensorCeph, sensorBite, null);
		
		// name of this device
		m_deviceName = "Proline Ethernet";
		// The hash key is the display name, so both identify the device.
		m_hashKey = m_deviceName;
		
		// original file map name
		super.setMapFileName("ProlineEthernetConfig.txt");					
	}

	public static void main(String[] args) 
	{
		// app params
		CfgConstants	cts = new CfgConstants();
		cts.getWinOS();		// what OS we use
		
	}
}
