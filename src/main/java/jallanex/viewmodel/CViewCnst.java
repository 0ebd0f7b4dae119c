/*
 * Holds the tab titles as string constants. CTabbedPane compares tab titles against them
 * case-insensitively to decide which tabs are device-specific and which device names enable them.
 */
package jallanex.viewmodel;

public class CViewCnst {
	public static final String NAME_TAB_SYSINFO = "System Info";
	public static final String NAME_TAB_IMGPREPROCESS = "Image Preprocessing";
	public static final String NAME_TAB_PANSETTINGS = "Pan Settings";
	public static final String NAME_TAB_DIXISETTINGS = "Dixi Settings";
	public static final String NAME_TAB_PROSENSORSETINGS = "ProSensor Settings";
	public static final String NAME_TAB_ETHINTERFACE = "Ethernet Interface";
	public static final String NAME_TAB_PCIINTERFACE = "PCI Interface";
	public static final String NAME_TAB_COMMON = "Common";
	public static final String NAME_TAB_LOG = "Log";
	public static final String NAME_TAB_SETUP = "Setup";

	public CViewCnst() {
	}

	public static void main(String[] args) {
		new CViewCnst();
	}

}
