/*
 * Holds the settings of one intra box that a sensor connects through: an OS code, a flag for
 * whether the box is used with that OS, a name that also serves as its hash key, and an optional
 * map file name. The constructor stores the OS and the sensor and creates new constants and config
 * data objects. Subclass constructors call it first, then read m_constants to decide the OS flag,
 * and set the name and the map file.
 */
package jallanex.datamodel.intrasensors;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CfgConstants;

//Base class for the intra boxes a sensor can be connected through

public class CBaseIntraBox
{
    private CBaseSensor m_sensor = null;
    
    CSensorCfgData m_cfgData = null;
    //class for params
    CfgConstants m_constants = null;
    
    //identifier names
    private String m_hashKey = null;
    
    //intrabox PropertyParams
    private int m_nOS;
    /**
     * Starts true and is changed only through setUseOS, which the PCI, ISA and USB boxes call to
     * clear it on a non-Windows OS code.
     */
    private boolean m_bUseWithThisOS = true;
    
    // name or default param
    private String m_boxName = null;
    
    // mapping file properties
    
    private String m_szMapFileName = null;
    
    public CBaseIntraBox(int nOS, CBaseSensor sensor)
    {
    	//sets os for intrabox
    	m_nOS = nOS;
    	m_sensor = sensor;
    	m_constants = new CfgConstants();
    	m_cfgData = new CSensorCfgData();
    	
    }
    public boolean isUsedWithThisOS()
    {
    	return m_bUseWithThisOS;
    }
    public String getName()
    {
    	return m_boxName;
    }
    public String getHashKey()
    {
    	return m_hashKey;
    }
    /**
     * Name and hash key are always set together, so they stay equal unless one is changed
     * elsewhere.
     */
    public void setBoxAndHashName(String name)
    {
    	m_boxName = name;
    	m_hashKey = name;
    }
    
    public int getOS()
    {
    	return m_nOS;
    }
    
    public void setOS(int nOS)
    {
    	m_nOS = nOS;
    }
    public void setUseOS(boolean bSet)
    {
    	m_bUseWithThisOS = bSet;
    }
    
    public CBaseSensor getSensorBase()
    {
    	return m_sensor;
    }
    public String getMapFileName()
    {
    	return this.m_szMapFileName;
    }
    public void setMapFileName(String strName)
    {
    	this.m_szMapFileName= strName; 
    }
    

	public static void main(String[] args) {

	}
}
