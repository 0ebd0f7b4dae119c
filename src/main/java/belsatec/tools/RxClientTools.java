package belsatec.tools;

import java.io.File;

import belsatec.uikit.UITools;

import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;

/**
 * Class for even "toolier" tools for romexis_client module.
 *
 */
public class RxClientTools {
	/**
	 * This is the ini-file for client module. It has jre32path where 32 bit version of java is.
	 */
	private static final String CLIENT_INI_FILE = "RomexisClient.ini";
	
	
	/**
	 * Private constructor to hide default one.
	 */
	private RxClientTools() {
	}
	
	
	/**
	 * 
	 * @return Path to 32 bit version of java from the ini-file, quoted on non-Mac systems, or null if there is none.
	 */
	public static String get32bitJavaCmd() {
		String javaCmd = null;
		
		try {
			File iniFile = new File(CLIENT_INI_FILE);
			
			if (iniFile.exists()) {
				// Any failure reading the ini leaves the result null. A blank value is treated as
				// missing.
				try {
					javaCmd =  new RxIniReader(CLIENT_INI_FILE).getParameter("JVM", "jre32path", null);
					
					if (javaCmd != null) {
						javaCmd = javaCmd.trim();
						if (javaCmd.length() == 0) {
							javaCmd = null; 
						}
						else if (!UITools.isMac()) {
							// Quoted outside Mac so a path with spaces stays one token when the
							// command line is built as a string.
							javaCmd = "\"" + javaCmd + "\"";
						}
					}
					
				} 
				catch(Throwable t) {
					// ignore exceptions
				}
			}
			else {
				RxLogWriter.writeLogMsg("Could not read 32 bit java cmd, file doesn't exist: " + CLIENT_INI_FILE);
			}
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("RxClientTools: get32bitJavaCmd: exception while reading file: " + CLIENT_INI_FILE, e);
		}
		
		return javaCmd;
	}
	
}
