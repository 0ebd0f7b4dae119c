package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CfgConstants;
import jallanex.datamodel.intrasensors.CBaseSensor;

/**
 * Basic model for representing a generic Pan X-Ray Device
 */
public class CBasePanDevices 
{
	// Constants
	CfgConstants		m_constants;	
	
	// Belonging intra oral sensors
	CBaseSensor			m_sensorPan = null;
	CBaseSensor			m_sensorCeph = null;
	CBaseSensor			m_sensorBite = null;	
	CBaseSensor			m_sensorSmart = null;
	
	// Pan related settings
	CSensorCfgData		m_cfgData = null;
	
	// Information flags related to the sensors
	boolean				m_bSensorCephEnabled = false;
	boolean				m_bSensorBiteEnabled = false;	
	boolean				m_bSensorSmartEnabled = false;
	
	// The basic key defining this settings
	String				m_hashKey;
	int					m_nOS;						// current OS
	// Which OS it is used with
	boolean				m_bUseWithThisOS = true;
	
	// Name of the device 
	String				m_deviceName = null; 
	
	// Pan Device Map File Name 
	String				m_szMapFileName = null;
	
	/**
	 * Constructor for a pan device cfg
	 * @param nOS											The current OS
	 */
	
	public CBasePanDevices( int	nOS, 
							CBaseSensor sensorPan, 
							CBaseSensor sensorCeph,
							CBaseSensor sensorBite,
							CBaseSensor sensorSmart )
	{
		m_nOS = nOS;
		m_sensorPan = sensorPan;
		m_sensorCeph = sensorCeph;
		m_sensorBite = sensorBite;
		m_sensorSmart = sensorSmart;
		
		// Each enabled flag starts true exactly when its sensor was given, so a device built
		// without a sensor reports it as unavailable.
		if ( m_sensorCeph != null )
			m_bSensorCephEnabled = true;
		
		if ( m_sensorBite != null )
			m_bSensorBiteEnabled = true; 
		
		if ( m_sensorSmart != null )
			m_bSensorSmartEnabled = true;
		
		// Constants are created before returning so subclass constructors can compare m_nOS
		// against them right after super().
		m_constants = new CfgConstants();
		m_cfgData = new CSensorCfgData();
	}
	// is used with this OS
	public boolean	isUsedWithThisOS()
	{
		return	m_bUseWithThisOS;
	}
	
	// get the name of the device
	public String	getName()
	{
		return	m_deviceName;
	}
	
	// get the hash key for this description
	public String	getHashKey()
	{
		return	m_hashKey;
	}
	
	// get pan cfg file map name 
	public String getMapFileName()
	{
		return	m_szMapFileName;
	}
	
	// set file map name
	public void	setMapFileName( String	strName )
	{
		m_szMapFileName = strName;
	}
	
	// get the Pan Sensor
	public CBaseSensor	getPanSensor()
	{
		return	m_sensorPan;
	}
	// get ceph sensor
	public CBaseSensor getCephSensor()
	{
		return	m_sensorCeph;
	}
	// bitew sensor 
	public CBaseSensor getBitewSensor()
	{
		return	m_sensorBite;
	}
	
	// get smart pan sensor
	public CBaseSensor	getSmartSensor()
	{
		return	m_sensorSmart;
	}
	
	// is ceph sensor available on this pan device
	public boolean isCephSensorEnabled()
	{
		return	m_bSensorCephEnabled;	
	}
	
	// is bitewing sensor available on this pan device
	public boolean isBitewSensorEnabled()
	{
		return	m_bSensorBiteEnabled;
	}
	
	// is smart pan sensor available on this pan device
	public boolean isSmartSensorEnabled()
	{
		return	m_bSensorSmartEnabled;
	}
	
	// set cephsensor used usage
	public void setCephSensorEnabled( boolean	bSel )
	{
		// A device built without a ceph sensor ignores requests to enable it, keeping the flag
		// false whenever the sensor is null.
		if ( m_sensorCeph == null )// this device does not have a ceph sensor here
			return;
		m_bSensorCephEnabled = bSel;
	}
	
	// set smart sensor used usage
	public void setSmartSensorEnabled( boolean	bSel )
	{
		// Same rule for the smart sensor: the flag can only be true while a sensor exists.
		if ( m_sensorSmart == null )// this device does not have a smart sensor here
			return;
		m_bSensorSmartEnabled = bSel;
	}
	
	// set bitewing sensor used usage
	public void setBitewSensorEnabled( boolean	bSel )
	{
		// Same rule for the bitewing sensor: the setter is a no-op without a sensor.
		if ( m_sensorBite == null )// this device does not have a bitew sensor here
			return;
		m_bSensorBiteEnabled = bSel;
	}

	public static void main(String[] args) 
	{
	}

}
