package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.intrasensors.CBaseSensor;

/**
 * Class containing the ProOne protocol specific data
 */
public class CProOne extends CBasePanDevices 
{
	public	CProOne( int	nOS, 
					 CBaseSensor sensorPan, 
					 CBaseSensor sensorBite)						
	{
		// No ceph or smart sensor is passed, so those flags stay false and their setters do
		// nothing.
		super(	nOS, sensorPan, null, sensorBite, null);	
		
		// name of this device
		m_deviceName = "ProOne";
		m_hashKey = m_deviceName;
		
		// original file map name
		super.setMapFileName("ProoneEthernetConfig.txt");
	}

	public static void main(String[] args)
	{
			
	}
}
