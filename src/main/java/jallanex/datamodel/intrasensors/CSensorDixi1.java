/*
 * Dixi 1 sensor that reads the autolevels flag, the low and high clip percentages and gamma from
 * the DIXI section of the shared ini reader into m_sensorData. Each read passes DEFAULT as the
 * fallback. The base constructor has already built m_IniReader before this body runs.
 */
package jallanex.datamodel.intrasensors;

public class CSensorDixi1 extends CBaseSensor
{

	public CSensorDixi1()
	{
		setHashAndSensorName("Dixi 1");

		String SECTION ="DIXI";
		String KEY ="AutoLevelsEnabled";
		String DEFAULT ="0";
		String szOut= m_IniReader.getParameter(SECTION,KEY,DEFAULT);
		
		// parseInt throws NumberFormatException on a non-integer such as "1.0". Any value above 0
		// enables autolevels, so "2" gives true, and "0" or "-1" gives false.
		int Val = Integer.parseInt(szOut);
		if( Val > 0)
			this.m_sensorData.setAutolevels(true);
		else
			this.m_sensorData.setAutolevels(false);
		
		KEY ="ClipLowPct";
		DEFAULT ="0.1000";
		szOut= m_IniReader.getParameter(SECTION,KEY,DEFAULT);
		
		// parseDouble also throws on text that is not a number, which aborts construction of the
		// sensor.
		double dVal = Double.parseDouble(szOut);
		this.m_sensorData.setClipLowPct(dVal);
		
		KEY ="ClipHighPct";
		DEFAULT ="0.5000";
		szOut= m_IniReader.getParameter(SECTION,KEY,DEFAULT);
		
		dVal = Double.parseDouble(szOut);
		this.m_sensorData.setClipHighPct(dVal);
		
		KEY ="Gamma";
		DEFAULT ="1.00";
		szOut= m_IniReader.getParameter(SECTION,KEY,DEFAULT);
		dVal = Double.parseDouble(szOut);
		this.m_sensorData.setGamma(dVal);
		
		System.out.println(SECTION+" : "+ this.m_sensorData.getClipLowPct());
		System.out.println(getSensorName()+" : "+ this.m_sensorData.getClipHighPct());
	}

	public static void main(String[] args) 
	{
		
	}
}
