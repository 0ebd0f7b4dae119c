package jallanex.datamodel.panxraydevs;

import jallanex.datamodel.intrasensors.CBaseSensor;

public class CSensorDimax23 extends CBaseSensor 
{	
	public CSensorDimax23( int nType )
	{		
		String	szName = null;
		String	szOut;
		
		// The nType codes are 0 pan, 1 ceph, 2 bitewing, 3 smart pan; any other value falls back
		// to the pan name.
		if ( nType == 0 ) // pan sensor 
		{
			szName = "Dimax 2/3";
		}
		else if ( nType == 1 ) // ceph sensor 
		{
			szName = "Dimax 2/3 Ceph";
		}
		else if ( nType == 2 ) // bitew sensor 
		{
			szName = "Dimax Bitewing";
		}
		else if ( nType == 3 ) // smart pan sensor
		{
			szName = "Dimax SmartPan";
		}
		else
			szName = "Dimax 2/3";
		
		// set up the hashkey and sensorname
		this.setHashAndSensorName(szName);
		
		String SECTION = null; 
			
		// Smart pan (3) and unknown types have no section of their own and read the pan section
		// DIMAX2_P.
		if ( nType == 0 ) // pan sensor 
		{
			SECTION = "DIMAX2_P";
		}
		else if ( nType == 1 ) // ceph sensor 
		{
			SECTION = "DIMAX2_C";
		}
		else if ( nType == 2 ) // bitew sensor 
		{
			SECTION = "DIMAX2_B";
		}
		else
			SECTION = "DIMAX2_P";
				
		String KEY = "AutoLevelsEnabled";
		String DEFAULT = "0";
		szOut = m_IniReader.getParameter(SECTION,KEY,DEFAULT);				
		// Parsing throws NumberFormatException on a non-integer value, aborting construction.
		int Val = Integer.parseInt(szOut);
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
		DEFAULT = "0.010";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		double dVal = Double.parseDouble(szOut);
		this.m_sensorData.setClipLowPct(dVal);

		KEY = "ClipHighPct";
		DEFAULT = "0.010";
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
		
		KEY =  "UseLogarithm";
		DEFAULT = "1";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		// Log mapping defaults to on when the key is missing; any positive value enables it.
		int nVal = Integer.parseInt(szOut);

		if ( nVal > 0 )
			this.m_sensorData.setUseLogMapping(true);
		else
			this.m_sensorData.setUseLogMapping(false);
			
		System.out.println("Use Log Mapping " + Integer.toString(nVal));
		
		// DICE is stored under "LogFilter", as the preprocessing pages save it
		KEY =  "LogFilter";
		DEFAULT = "0";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		this.m_sensorData.setDICE(Integer.parseInt(szOut) > 0);
		
		// fetch AGC
		KEY =  "Agc";
		DEFAULT = "1";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		// AGC also defaults to on; zero or negative turns it off.
		nVal = Integer.parseInt(szOut);
		
		if ( nVal > 0 )
			this.m_sensorData.setAGC(true);
		else
			this.m_sensorData.setAGC(false);
				
		// get the number of curves if we have settings for this
		KEY =  "NoSCurves";
		DEFAULT = "0";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		int nCount = Integer.parseInt(szOut);
		// check
		if ( nCount > this.m_sensorData.getMaxSCurves() )
		{
			System.out.print("Sensor Dimax 2/3: out of max curves. Setting to 11 ");
			nCount = this.m_sensorData.getMaxSCurves();
		}
		this.m_sensorData.setnSCurves(nCount);
		
		// get the selected curve
		KEY =  "SelectedSCurve";
		DEFAULT = "0";
		szOut = m_IniReader.getParameter(SECTION, KEY, DEFAULT);
		// The selected index is stored as read, without a check against the curve count.
		int nSelC = Integer.parseInt(szOut);
		this.m_sensorData.setSelectedSCurve(nSelC);
		
		// more than zero? Then get each curve from the fields
		String SECTIONCURVE = null;
		// Curve names are read from sections DIXI_S0 up to DIXI_S(nCount-1), for example three
		// curves read DIXI_S0, DIXI_S1 and DIXI_S2.
		for ( int i = 0; i < nCount; i ++ )
		{
			// section for each slot
			SECTIONCURVE = "DIXI_S" +  Integer.toString(i);
			
			// name of curve
			KEY = "Name";
			DEFAULT = "";
			szOut = m_IniReader.getParameter(SECTIONCURVE, KEY, DEFAULT);
			
			// add it to array
			this.m_sensorData.setCurveName(i, szOut);
		}
			// use bitewing?
			KEY =  "BiteWingSelected";
			DEFAULT = "0";
			// Selection flags come from the shared GUI section, not from the sensor section chosen
			// above.
			szOut = this.m_IniReader.getParameter("GUI", KEY, DEFAULT);
			nVal = Integer.parseInt(szOut);
			// Only the exact value 1 selects the sensor; any other number leaves it unselected.
			boolean bSel = (nVal == 1 )?true:false;
			this.m_sensorData.setBitewingSensorUsed(bSel);

			// use smart pan?
			KEY =  "SmartPanSelected";
			DEFAULT = "0";
			szOut = this.m_IniReader.getParameter("GUI", KEY, DEFAULT);
			nVal = Integer.parseInt(szOut);
			bSel = (nVal == 1)?true:false;
			this.m_sensorData.setSmartSensorUsed(bSel);

			// use ceph
			KEY =  "CephSelected";
			DEFAULT = "0";
			szOut = this.m_IniReader.getParameter("GUI", KEY, DEFAULT);
			nVal = Integer.parseInt(szOut);
			bSel = (nVal == 1)?true:false;
			this.m_sensorData.setCephSensorUsed(bSel);
		
		return;
	}

	public static void main(String[] args) 
	{
	}
}
