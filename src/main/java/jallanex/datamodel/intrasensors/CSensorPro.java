/*
 * Prosensor sensor that loads its settings from the PROSENSOR section of the shared ini reader. In
 * order, it reads the autolevels flag, the clip percentages, gamma, log mapping, and the DICE and
 * FMH flags. It then reads the S-curve count and the selected curve, and names each curve. Integer
 * keys count as enabled when above 0. A value that cannot be parsed throws out of the constructor.
 */
package jallanex.datamodel.intrasensors;

public class CSensorPro extends CBaseSensor
{

	public CSensorPro()
	{
		setHashAndSensorName("Prosensor");
		int nCount ;
		int nSelC;
		String SECTIONCURVE;
		
		String SECTION ="PROSENSOR";
		String szOut= m_IniReader.getParameter(SECTION,"AutoLevelsEnabled","1");
		
		int Val = Integer.parseInt(szOut);
		if( Val > 0)
			this.m_sensorData.setAutolevels(true);
		else
			this.m_sensorData.setAutolevels(false);
		
		szOut= m_IniReader.getParameter(SECTION,"ClipLowPct","0.0000");
		
		double dVal = Double.parseDouble(szOut);
		this.m_sensorData.setClipLowPct(dVal);
		
		
		szOut= m_IniReader.getParameter(SECTION,"ClipHighPct","0.1000");
		
		dVal = Double.parseDouble(szOut);
		this.m_sensorData.setClipHighPct(dVal);
		
		
		szOut= m_IniReader.getParameter(SECTION,"Gamma","1.00");
		dVal = Double.parseDouble(szOut);
		this.m_sensorData.setGamma(dVal);
		
		System.out.println(SECTION+" : "+ this.m_sensorData.getClipLowPct());
		System.out.println(getSensorName()+" : "+ this.m_sensorData.getClipHighPct());
		
		szOut= m_IniReader.getParameter(SECTION,"UseLogarithm","1");
		Val = Integer.parseInt(szOut);
		if( Val > 0)
			this.m_sensorData.setUseLogMapping(true);
		else
			this.m_sensorData.setUseLogMapping(false);
		System.out.println("Use Log Mapping " + Integer.toString(Val));
		
		// DICE is stored under "LogFilter", as the preprocessing page saves it
		szOut= m_IniReader.getParameter(SECTION,"LogFilter","0");
		this.m_sensorData.setDICE(Integer.parseInt(szOut) > 0);
		szOut= m_IniReader.getParameter(SECTION,"Fmh","0");
		this.m_sensorData.setFMH(Integer.parseInt(szOut) > 0);
		
//curves	
		String DEFAULT = "0";
		szOut= m_IniReader.getParameter(SECTION,"NoSCurves",DEFAULT);
		nCount = Integer.parseInt(szOut);
		
		
		// A count above getMaxSCurves() is cut to that maximum, so NoSCurves=20 with a maximum of
		// 11 gives 11. A negative count passes unchanged, and no curve names are read.
		if(nCount >this.m_sensorData.getMaxSCurves())
		{
			System.out.print("Sensor Pro:  out of max curves. Setting to 11 ");
			nCount = this.m_sensorData.getMaxSCurves();
		}
		
		this.m_sensorData.setnSCurves(nCount);
		
		szOut= m_IniReader.getParameter(SECTION,"SelectedSCurve",DEFAULT);
		nSelC = Integer.parseInt(szOut);
		// The selected index is stored as read and is not checked against nCount.
		this.m_sensorData.setSelectedSCurve(nSelC);
		
		SECTIONCURVE=null;
		// Curve names come from the same DIXI_S<i> sections that the Dixi 2/3 sensor reads, not
		// from a PROSENSOR-based section. For example, i=0 reads the Name key of DIXI_S0, with the
		// empty string as its fallback.
		for(int i=0; i<nCount; i++)
		{
			SECTIONCURVE="DIXI_S"+Integer.toString(i);
			szOut= m_IniReader.getParameter(SECTIONCURVE,"Name","");
			this.m_sensorData.setCurveName(i, szOut);
			
		}

	}

	public static void main(String[] args)
	{
		
		
	}
}
