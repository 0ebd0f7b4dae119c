package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.CfgConstants;
import jallanex.datamodel.intrasensors.CBaseSensor;

public class CProMax16PCI extends CBasePanDevices 
{
	/**
	 * Constructor for a pan device cfg
	 * @param nOS											The current OS
	 */
	
	public CProMax16PCI( int	nOS, 
						 CBaseSensor sensorPan, 
						 CBaseSensor sensorCeph,
						 CBaseSensor sensorBite)					 
					 					
	{
		super(	nOS, sensorPan, sensorCeph, sensorBite, null );
		
		// Only the Windows OS value keeps this device usable; any other OS clears the usage flag.
		if ( m_nOS != m_constants.getWinOS() )// not used with this OS
			m_bUseWithThisOS = false;
		
		// name of this device
		m_deviceName = "ProMax (->1.16) PCI";
		// The display name doubles as the hash key, so renaming the device changes its key.
		m_hashKey = m_deviceName;
	}

	public static void main(String[] args)
	{
		// app params
		CfgConstants	cts = new CfgConstants();
		cts.getWinOS();		// what OS we use
		
	}
}
