package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.CfgConstants;
import jallanex.datamodel.intrasensors.CBaseSensor;

/**
 * Representation for a Pan X-Ray device with pan and 
 * ceph sensor, dimax 1
 */
public class	CProlineDimax1 extends CBasePanDevices 
{
	/**
	 * Constructor for a pan device cfg
	 * @param nOS											The current OS
	 */
	
	public CProlineDimax1( int	nOS, 
						   CBaseSensor sensorPan, 
						   CBaseSensor sensorCeph)
	{
		// Only pan and ceph sensors exist here; bitewing and smart stay disabled.
		super(	nOS, sensorPan, sensorCeph, null, null );
		
		// Any OS other than the Windows one marks this device as unusable.
		if ( m_nOS != m_constants.getWinOS() )// not used with this OS
			m_bUseWithThisOS = false;
		
		// name of this device
		m_deviceName = "Proline EC/CC with Dimax1";
		// The hash key equals the display name, so the two stay identical.
		m_hashKey = m_deviceName;
	}

	public static void main(String[] args)
	{
		// app params
		CfgConstants	cts = new CfgConstants();
		cts.getWinOS();		// what OS we use
		
	}
}
