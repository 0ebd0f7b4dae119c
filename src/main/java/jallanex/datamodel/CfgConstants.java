/*
 * Holds the OS codes that CSetup uses to pick the INI path and filter devices, plus the names and
 * the count of the configuration tab pages.
 */
package jallanex.datamodel;

public class CfgConstants {
	
	final int UNKNOWN_OS 	= 99;
	final int WIN_OS 	= 0;
	final int MAC_OS 	= 1;
	final int LINUX_OS	= 2;
	
	final int MAX_TAB_PAGES = 10;
	
	/**
	 * Ten names, matching MAX_TAB_PAGES; getTabNames hands out this array itself.
	 */
	final String[] m_tabPageNames = {
		"System Info", 
		"Image Preprocessing",
		"Pan Settings",
		"Dixi Settings",
		"ProSensor Settings",
		"Ethernet Interface",
		"PCI Interface",
		"Common",
		"Log",
		"Setup"};
	
	
	public static final String DIXI1_SENSORNAME = "Dixi 1";
	

	
	public CfgConstants() {


	}
	
	public int getWinOS() {return WIN_OS;}
	public String[] getTabNames(){return m_tabPageNames;}
	public int getMaxTabs() {return MAX_TAB_PAGES;}
	
	
	public static void main(String[] args) {
		new CfgConstants();
	}

}
