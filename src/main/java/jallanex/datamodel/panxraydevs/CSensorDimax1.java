/*
 * Sets up the Dimax1 sensor: it registers the sensor's name, then reads the DIMAX section through
 * the inherited ini reader, with a default per key, and stores auto levels, clip percentages and
 * gamma in the inherited sensor data.
 */
package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.intrasensors.CBaseSensor;

public class CSensorDimax1 extends CBaseSensor 
{	
	
	public CSensorDimax1()
	{		
		String	szName;
		
		szName = "Dimax1";
		// set up the hash key and sensor name
		this.setHashAndSensorName(szName);

		final String SECTION = "DIMAX";		
		String KEY = "AutoLevelsEnabled";
		String DEFAULT = "0";
		String szOut = m_IniReader.getParameter(SECTION,KEY,DEFAULT);				
		int Val = Integer.parseInt(szOut);
		// Any positive value turns auto levels on, so "2" enables it while "0" or "-1" disables
		// it; a non-integer string makes parseInt throw.
		if (Val > 0) 
		{
			this.m_sensorData.setAutolevels(true);			
		}
		else 
		{
			this.m_sensorData.setAutolevels(false);
		}		
		
		// now get the rest of the parameters
		KEY = "ClipLowPct";
		DEFAULT = "0.1000";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		// A value that is not a number makes parseDouble throw and ends construction.
		double dVal = Double.parseDouble(szOut);
		this.m_sensorData.setClipLowPct(dVal);

		KEY = "ClipHighPct";
		DEFAULT = "0.5000";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		dVal = Double.parseDouble(szOut);
		this.m_sensorData.setClipHighPct(dVal);

		KEY =  "Gamma";
		DEFAULT = "1.00";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		dVal = Double.parseDouble(szOut);
		this.m_sensorData.setGamma(dVal);
		
		System.out.println(SECTION + " : " + this.m_sensorData.getClipLowPct());
		System.out.println(szName+ " : " + this.m_sensorData.getClipHighPct());
		return;
	}
	/** Testing
	 */
	public static void main(String[] args) 
	{
		new CSensorDimax1();		
	}
}
