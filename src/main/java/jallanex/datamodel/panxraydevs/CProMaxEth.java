package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.CfgConstants;
import jallanex.datamodel.intrasensors.CBaseSensor;

public class CProMaxEth extends CBasePanDevices 
{	
	// pan conf file url name
	String		m_szMapFileUrl = null;  
	// original file name
	final String	m_szMapFileName = "PromaxEthernetConfig.txt";
	
	/**
	 * Constructor for a pan device cfg
	 * @param nOS											The current OS
	 */
	
	public CProMaxEth( 		int	nOS, 
							CBaseSensor sensorPan, 
							CBaseSensor sensorCeph,
							CBaseSensor sensorBite,
							CBaseSensor sensorSmart )
	{
		// This device has no OS check, so it stays usable with every OS.
		super(	nOS, sensorPan, sensorCeph, sensorBite, sensorSmart);							
					
		// name of this device
		m_deviceName = "ProMax Ethernet";
		m_hashKey = m_deviceName;
		
		// original file map name
		super.setMapFileName(m_szMapFileName);
	}

	public static void main(String[] args) 
	{
		// app params
		CfgConstants	cts = new CfgConstants();
		cts.getWinOS();		// what OS we use
		
	}
}
