/*
 * Base for the sensors. The constructor creates empty config data and a didapi.ini reader whose
 * path depends on the lowercased os.name. A name containing "win" is checked first and uses the
 * windir environment variable. A name containing "mac" uses a fixed preferences path, and any
 * other OS uses the working directory. Subclass constructor bodies run after this and read their
 * settings through the reader.
 */
package jallanex.datamodel.intrasensors;

import jallanex.datamodel.CSensorCfgData;
import jallanex.uitools.RxIniReader;

//Base class for sensors; picks the didapi.ini location for the current OS

public class CBaseSensor
{
    //curve properties
    
	private String m_hashName=null;
	private String m_sensorName = null;
    public CSensorCfgData   m_sensorData = null; 
    
    /**
     * Static, so each sensor constructed replaces the one reader that every sensor shares.
     */
    public static  RxIniReader m_IniReader = null;
    
    public CBaseSensor()
    {
      	m_sensorData = new CSensorCfgData();
    	String os = System.getProperty("os.name").toLowerCase();
    	if (os.indexOf("win") >= 0)
    	{
    		m_IniReader = new RxIniReader(System.getenv("windir")+ "\\didapi.ini");
    	}
    	else
    		if (os.indexOf("mac") >= 0)
    		{
    			m_IniReader = new RxIniReader("/Library/Preferences/didapi.ini");
    			
    		}else
    			m_IniReader = new RxIniReader("./didapi.ini");
    }
    /**
     * Sets the hash key and the display name to the same value.
     */
    public void setHashAndSensorName(String hName)
    {
    	m_hashName = hName;
    	m_sensorName=hName;
    	
    }

    public String getHashKey()
    {
    	return m_hashName;
    }
    public String getSensorName()
    {
    	return m_sensorName;
    }

	public static void main(String[] args) {
		
		new CBaseSensor();

	}
}
