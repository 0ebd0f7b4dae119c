package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.CfgConstants;
import jallanex.datamodel.intrasensors.CBaseSensor;

/**
 * Class representing Proline Device With 
 * Dimax2 and Bitewing device
 */
public class	CProlineDimax2 extends CBasePanDevices 
{
	/**
	 * Constructor for a pan device cfg
	 * @param nOS							current OS
	 */	
	public CProlineDimax2( int	nOS, 
						   CBaseSensor sensorPan, 
						   CBaseSensor sensorCeph,
						   CBaseSensor sensorBitew)
	{
		// Pan, ceph and bitewing sensors are passed; the smart sensor is always absent.
		super(	nOS, sensorPan, sensorCeph, sensorBitew, null );
		
		// Usable only when the current OS equals the Windows OS constant.
		if ( m_nOS != m_constants.getWinOS() )// not used with this OS
			m_bUseWithThisOS = false;
		
		// name of this device
		m_deviceName = "Proline EC/CC with Dimax2";
		m_hashKey = m_deviceName;
	}

	public static void main(String[] args)
	{
		// app params
		CfgConstants	cts = new CfgConstants();
		cts.getWinOS();		// what OS we use
		
	}
}
