package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.CfgConstants;
import jallanex.datamodel.intrasensors.CBaseSensor;

/**
 * Pro Max 1.17 and above PCi 
 */
public class CProMax17PCI extends CBasePanDevices
{
	/**
	 * Constructor for a pan device cfg
	 * @param nOS						The current OS
	 * @param sensorPan				Sensor Pan
	 * @param sensorCeph				Sensor Ceph
	 * @param sensorBite				Sensor Bites	 				
	 */		
	public	CProMax17PCI( int	nOS, 
						  CBaseSensor sensorPan, 
						  CBaseSensor sensorCeph,
						  CBaseSensor sensorBite)
	{
		// No smart sensor is passed, so isSmartSensorEnabled always reports false for this device.
		super(	nOS, sensorPan, sensorCeph, sensorBite, null );
		
		// Any OS other than the Windows one marks this device as unusable here.
		if ( m_nOS != m_constants.getWinOS() )// not used with this OS
			m_bUseWithThisOS = false;
		
		// name of this device
		m_deviceName = "ProMax (1.17 ->) PCI";
		// Hash key equals the display name; both must change together if the name changes.
		m_hashKey = m_deviceName;		
	}
	
	public static void main(String[] args)
	{
		// app params
		CfgConstants	cts = new CfgConstants();
		cts.getWinOS();		// what OS we use		
	}
}
