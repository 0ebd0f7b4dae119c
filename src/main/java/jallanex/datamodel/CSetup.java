/*
 * Builds the in-memory setup for the imaging hardware when it is constructed. It resolves the
 * operating system, the host name and address, and the didapi.ini path. It then creates the sensor
 * objects and the intraoral controllers and panoramic devices that wrap them. Controllers and
 * devices go into their lookup tables only when they report use with the resolved OS, so
 * getIntraHash and getPanHash offer just this platform's choices. Paths and log settings are then
 * read from the INI file, and the setters afterwards only change fields. The INI reader is static,
 * so the most recent construction's reader is the one every caller shares.
 */
package jallanex.datamodel;

import jallanex.datamodel.intrasensors.CDixi1ISA;
import jallanex.datamodel.intrasensors.CDixi1PCI;
import jallanex.datamodel.intrasensors.CDixi2Eth;
import jallanex.datamodel.intrasensors.CDixi2PCI;
import jallanex.datamodel.intrasensors.CDixi2USB;
import jallanex.datamodel.intrasensors.CProEthBox;
import jallanex.datamodel.intrasensors.CSensorDixi1;
import jallanex.datamodel.intrasensors.CSensorDixi23;
import jallanex.datamodel.intrasensors.CSensorPro;
import jallanex.datamodel.panxraydevs.CProMax16PCI;
import jallanex.datamodel.panxraydevs.CProMax17PCI;
import jallanex.datamodel.panxraydevs.CProMaxEth;
import jallanex.datamodel.panxraydevs.CProOne;
import jallanex.datamodel.panxraydevs.CProlineDimax1;
import jallanex.datamodel.panxraydevs.CProlineDimax2;
import jallanex.datamodel.panxraydevs.CProlineEth;
import jallanex.datamodel.panxraydevs.CSensorDimax1;
import jallanex.datamodel.panxraydevs.CSensorDimax23;
import jallanex.uitools.RxIniReader;

import java.net.InetAddress;
import java.util.Hashtable;

public class CSetup  {
	
	/**
	 * Resolved OS code from CfgConstants, passed to every controller and device constructor so
	 * each can decide whether it applies here.
	 */
	private int		m_nOSystem = -1;
	CfgConstants m_consts;
	
	private String m_WorkstationID	= null;
	private String m_WorkstationIPAddr = null;
	
	String m_PathOfIni = null;
	
	public static RxIniReader m_IniReader = null;
	
	private String	m_strConfigPath = null;
	private String	m_strProMaxConfigPath = null;
	private String	m_strCalibPath = null;
	
	
	private CDixi1ISA m_Dixi1ISA = null;
	private CDixi1PCI m_Dixi1PCI = null;
	private CDixi2PCI m_Dixi2PCI = null;
	private CDixi2USB m_Dixi2USB = null;
	private CDixi2Eth m_Dixi2Eth = null;
	
	private CProEthBox m_ProEthBox = null;
	
	private Hashtable m_hIntraBoxes = null;
	private CSensorDixi1 m_SensorDixi1 = null; 
	private CSensorDixi23 m_SensorDixi23 = null; 
	private CSensorPro m_SensorPro = null; 
	private Hashtable m_hIntraSensors = null;
	
	
	private CProlineDimax1 m_ProlineDimax1 = null;
	private CProlineDimax2 m_ProlineDimax2 = null;
	private CProMax16PCI m_ProMax16PCI = null;
	private CProMax17PCI m_ProMax17PCI = null;
	private CProMaxEth m_ProMaxEth = null;
	private CProlineEth m_ProlineEth = null;
	private CProOne m_ProOne = null;
	
	private Hashtable m_hPanDevices = null;
	
	private CSensorDimax1  m_SensorDimax1 = null;
	private CSensorDimax23 m_SensorDimax23Pan = null;
	private CSensorDimax23 m_SensorDimax23Ceph = null;
	private CSensorDimax23 m_SensorDimax23Bite = null;
	private CSensorDimax23 m_SensorDimax23Smart = null;
	
	private Hashtable m_hPanSensors = null;
	
	
	private boolean m_bUseIntraSensor = false;
	private boolean m_bUsePanDevice = false;

	private String m_nameIntraCtrlSelected = null;
	private String m_namePanDeviceSelected = null;
	
	private int	m_nLogLevel = 0;
	private String m_strLogFilePath = null;
	private String m_strLogFileWSID = null;
	
	public CSetup() {
		
		m_consts = new CfgConstants();
		
		String DidapiINIFile = null;
		
		// Starts at one below WIN_OS, that is -1, which matches none of the three codes, so it
		// only remains if no detection test below matches.
		m_nOSystem = m_consts.WIN_OS - 1;
		// The three tests run in sequence without else, so if more than one matched, the last
		// match would set both the code and the INI path.
		if(isWindows()) {
			m_nOSystem = m_consts.WIN_OS;
			m_PathOfIni = System.getenv("windir");
			DidapiINIFile = m_PathOfIni + "\\didapi.ini";
		}
		if(isMac()){
			m_nOSystem = m_consts.MAC_OS;
			m_PathOfIni = "/Library/Preferences/DIDAPI/";
			DidapiINIFile = m_PathOfIni + "didapi.ini";
		}
		// Linux reads didapi.ini from the working directory, the same file the sensors read.
		if(isUnix()){
			m_nOSystem = m_consts.LINUX_OS;
			m_PathOfIni = "./";
			DidapiINIFile = m_PathOfIni + "didapi.ini";
		}
		// fall back to Windows when the OS could not be detected
		if(m_nOSystem != m_consts.WIN_OS && m_nOSystem != m_consts.MAC_OS && m_nOSystem != m_consts.LINUX_OS){
			System.out.println("Unknown operation system");
			m_nOSystem = m_consts.WIN_OS;
		}
		
		// If the local host cannot be resolved, the exception is printed and the workstation name
		// and IP address stay null, which getWSName and getWSIPAddr then return.
		try {
			InetAddress localHost = InetAddress.getLocalHost();
		    System.out.println(localHost);
		    
		    m_WorkstationID = localHost.getHostName();
		    m_WorkstationIPAddr = localHost.getHostAddress();
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
 
		// Assigning the static field replaces the reader for every CSetup instance, not just this
		// one.
		m_IniReader = new RxIniReader(DidapiINIFile);
		if(m_IniReader==null){
			System.out.println("INI file not found");
		}
		
		/**********************Intraoral Sensors*******************************/
			m_SensorDixi1 = new CSensorDixi1();
			m_SensorDixi23 = new CSensorDixi23();
			m_SensorPro = new CSensorPro();
		// Sensors are keyed by their own getHashKey, and a repeated key replaces the earlier entry
		// in the Hashtable.
		m_hIntraSensors = new Hashtable();
		m_hIntraSensors.put(m_SensorDixi1.getHashKey(), m_SensorDixi1);
		m_hIntraSensors.put(m_SensorDixi23.getHashKey(), m_SensorDixi23);
		m_hIntraSensors.put(m_SensorPro.getHashKey(), m_SensorPro);

		
		
		/**********************Intraoral controllers*****************************/
		
			m_Dixi1ISA = new CDixi1ISA(m_nOSystem,m_SensorDixi1);
			// Sensors must exist before this step, because controllers receive them as arguments
			// and share the same instances; for example, the PCI, USB and Ethernet Dixi 2
			// controllers all hold m_SensorDixi23.
			m_Dixi1PCI = new CDixi1PCI(m_nOSystem, m_SensorDixi1);
			m_Dixi2PCI = new CDixi2PCI(m_nOSystem, m_SensorDixi23);
			m_Dixi2USB = new CDixi2USB(m_nOSystem, m_SensorDixi23);
			m_Dixi2Eth = new CDixi2Eth(m_nOSystem, m_SensorDixi23);
			m_ProEthBox = new CProEthBox(m_nOSystem, m_SensorPro);
		
		// Every controller is constructed, but only those whose isUsedWithThisOS returns true can
		// be selected through getIntraHash.
		m_hIntraBoxes = new Hashtable();
		if(m_Dixi1ISA.isUsedWithThisOS() == true)m_hIntraBoxes.put(m_Dixi1ISA.getHashKey(), m_Dixi1ISA);
		if(m_Dixi1PCI.isUsedWithThisOS() == true)m_hIntraBoxes.put(m_Dixi1PCI.getHashKey(), m_Dixi1PCI);
		if(m_Dixi2PCI.isUsedWithThisOS() == true)m_hIntraBoxes.put(m_Dixi2PCI.getHashKey(), m_Dixi2PCI);
		if(m_Dixi2USB.isUsedWithThisOS() == true)m_hIntraBoxes.put(m_Dixi2USB.getHashKey(), m_Dixi2USB);
		if(m_Dixi2Eth.isUsedWithThisOS() == true)m_hIntraBoxes.put(m_Dixi2Eth.getHashKey(), m_Dixi2Eth);
		if(m_ProEthBox.isUsedWithThisOS() == true)m_hIntraBoxes.put(m_ProEthBox.getHashKey(), m_ProEthBox);
		
		/**********************Extraoral Sensors*****************************/
			m_SensorDimax1 = new CSensorDimax1();
			// Four separate CSensorDimax23 instances, built with 0 to 3, fill the pan, ceph, bite
			// and smart fields.
			m_SensorDimax23Pan = new CSensorDimax23(0);
			m_SensorDimax23Ceph = new CSensorDimax23(1);
			m_SensorDimax23Bite = new CSensorDimax23(2);
			m_SensorDimax23Smart = new CSensorDimax23(3);
		m_hPanSensors = new Hashtable();
		m_hPanSensors.put(m_SensorDimax1.getHashKey(), m_SensorDimax1);
		m_hPanSensors.put(m_SensorDimax23Pan.getHashKey(), m_SensorDimax23Pan);
		m_hPanSensors.put(m_SensorDimax23Pan.getHashKey(), m_SensorDimax23Ceph);
		m_hPanSensors.put(m_SensorDimax23Pan.getHashKey(), m_SensorDimax23Bite);
		m_hPanSensors.put(m_SensorDimax23Pan.getHashKey(), m_SensorDimax23Smart);
		
		/**********************Extraoral Devices*****************************/
			m_ProlineDimax1 = new CProlineDimax1(m_nOSystem, m_SensorDimax1, null);
			// Each device receives only the sensors it takes: CProlineDimax1 gets the Dimax1
			// sensor plus null, CProOne gets pan and bite, and CProMaxEth is the only one also
			// given the smart sensor.
			m_ProlineDimax2 = new CProlineDimax2(m_nOSystem, m_SensorDimax23Pan, m_SensorDimax23Ceph, m_SensorDimax23Bite);
			m_ProMax16PCI = new CProMax16PCI(m_nOSystem, m_SensorDimax23Pan, m_SensorDimax23Ceph, m_SensorDimax23Bite);	
			m_ProMax17PCI = new CProMax17PCI(m_nOSystem, m_SensorDimax23Pan, m_SensorDimax23Ceph, m_SensorDimax23Bite);
		
			m_ProMaxEth = new CProMaxEth(m_nOSystem, m_SensorDimax23Pan, m_SensorDimax23Ceph, m_SensorDimax23Bite, m_SensorDimax23Smart);
			m_ProlineEth = new CProlineEth(m_nOSystem, m_SensorDimax23Pan, m_SensorDimax23Ceph, m_SensorDimax23Bite);
			m_ProOne = new CProOne(m_nOSystem, m_SensorDimax23Pan, m_SensorDimax23Bite);
		

		
		// The same OS filter as for the intraoral controllers applies, so a device missing from
		// m_hPanDevices was built but is not offered on this platform.
		m_hPanDevices = new Hashtable();
		if(m_ProlineDimax1.isUsedWithThisOS() == true)m_hPanDevices.put(m_ProlineDimax1.getHashKey(), m_ProlineDimax1);
		if(m_ProlineDimax2.isUsedWithThisOS() == true)m_hPanDevices.put(m_ProlineDimax2.getHashKey(), m_ProlineDimax2);
		if(m_ProMax16PCI.isUsedWithThisOS() == true)m_hPanDevices.put(m_ProMax16PCI.getHashKey(), m_ProMax16PCI);
		if(m_ProMax17PCI.isUsedWithThisOS() == true)m_hPanDevices.put(m_ProMax17PCI.getHashKey(), m_ProMax17PCI);
		if(m_ProMaxEth.isUsedWithThisOS() == true)m_hPanDevices.put(m_ProMaxEth.getHashKey(), m_ProMaxEth);
		if(m_ProlineEth.isUsedWithThisOS() == true)m_hPanDevices.put(m_ProlineEth.getHashKey(), m_ProlineEth);
		if(m_ProOne.isUsedWithThisOS() == true)m_hPanDevices.put(m_ProOne.getHashKey(), m_ProOne);
		
		/***********************Read additional parameters from ini file***********************************/
		
		new CSensorCfgData();
		
		
		// The Dixi 2 map and calibration URLs come from the ETHERNET_DIXI2 section and the ProMax
		// map URL from ETHERNET_PROMAX, and each call passes an empty string as its fallback.
		m_strConfigPath = m_IniReader.getParameter("ETHERNET_DIXI2",	"MapFileUrl", "");
		m_strProMaxConfigPath = m_IniReader.getParameter("ETHERNET_PROMAX",	"MapFileUrl", "");
		m_strCalibPath = m_IniReader.getParameter("ETHERNET_DIXI2",	"CalibFileUrl", "");

		m_strLogFilePath = m_IniReader.getParameter("Log",	"LogFilePath", "");
		m_strLogFileWSID = m_IniReader.getParameter("Log",	"WorkstationID", "");
		
		// The level is read as text with "0" as the fallback and then parsed, so a non-numeric
		// entry such as "high" makes Integer.parseInt throw NumberFormatException out of the
		// constructor.
		String szTemp = m_IniReader.getParameter("Log",	"LogLevel", "0");
		m_nLogLevel = Integer.parseInt(szTemp);

		
	}
	
	/**
	 * Returns the table itself rather than a copy, so a caller that changes it changes this
	 * setup's choices.
	 */
	public Hashtable getIntraHash(){
		return m_hIntraBoxes;
	}
	public Hashtable getPanHash(){
		return m_hPanDevices;
	}
	
	public static String getTempPath() {
		return System.getProperty("java.io.tmpdir");
	}
	
	public static boolean is64bitProcess() {
		boolean is64Bit = false;
		// The property can be absent on some JVMs; null then gives false, "64" gives true and "32"
		// gives false.
		String prop = System.getProperty("sun.arch.data.model");
		if(prop != null) {
			if(prop.contains("64"))
				is64Bit = true;
		}
		return is64Bit;
	}
	
	public static boolean is64bitWindowsProcess() {
		return isWindows() && is64bitProcess();
	}
	
	public static boolean isWindows() {
		// The test matches "win" anywhere in the lowercased name, for example "windows 10".
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("win") >= 0);
	}

	public static boolean isMac() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("mac") >= 0);
	}

	public static boolean isUnix() {
		String os = System.getProperty("os.name").toLowerCase();
		// "nux" matches names such as "linux"; "nix" matches any other name containing that text.
		return (( os.indexOf("nix") >= 0) || (os.indexOf("nux") >= 0) );
	}
	
	
	/**
	 * These setters only change fields; nothing in this class writes the values back to the INI
	 * file.
	 */
	public void setUseIntraSensor(boolean bSet){m_bUseIntraSensor = bSet;}
	public boolean getUseIntraSensor(){return m_bUseIntraSensor;}
	public void setUsePanDevice(boolean bSet){m_bUsePanDevice = bSet;}
	public boolean getUsePanDevice(){return m_bUsePanDevice;}
	
	public void setIntraCtrlName(String nameSel) {m_nameIntraCtrlSelected=nameSel;}
	public String getIntraCtrlName(){return m_nameIntraCtrlSelected;}
	public void setPanDeviceName(String nameSel) {m_namePanDeviceSelected=nameSel;}
	public String getPanDeviceName(){return m_namePanDeviceSelected;}
	
	public void setConfigFilePath(String strPath){m_strConfigPath = strPath;}
	public String getConfigFilePath(){return m_strConfigPath;}
	public void setProMaxConfigFilePath(String strPath){m_strProMaxConfigPath = strPath;}
	public String getProMaxConfigFilePath(){return m_strProMaxConfigPath;}
	public void setCalibFilePath(String strPath){m_strCalibPath = strPath;}
	public String getCalibFilePath(){return m_strCalibPath;}
	
	public void setLogLevel(int nLevel){m_nLogLevel = nLevel;}
	public int getLogLevel(){return m_nLogLevel;}
	public void setLogConfigWSID(String strPath){m_strLogFileWSID = strPath;}
	public String getLogConfigWSID(){return m_strLogFileWSID;}
	public void setLogFilePath(String strPath){m_strLogFilePath = strPath;}
	public String getLogFilePath(){return m_strLogFilePath;}
	
	
	/**
	 * Both values are null when the host lookup in the constructor failed.
	 */
	public String getWSIPAddr() {return m_WorkstationIPAddr;}
	public String getWSName() {return m_WorkstationID;}
	
	/**
	 * Running this class constructs one setup, which performs the detection and prints the local
	 * host.
	 */
	public static void main(String[] args) {
		new CSetup();
	}

}
