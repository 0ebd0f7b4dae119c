/*
 * Loads client connection settings once, when the class is first initialised. A static block
 * searches a fixed sequence of locations for the client properties file, loads it into a
 * PropertyResourceBundle, and assigns each public static final String from a named key plus a
 * default argument. The results are read-only constants, so a changed file takes effect only in a
 * new JVM.
 */
package belsatec.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.PropertyResourceBundle;

import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

/*
 * This config reads client settings from cconfig/romexis_client.properties
 *
 */
public class Config extends RxRes {
	private static final String JAR_APP="Romexis.jar" ;
	private static final String JAR_BASE="RomexisClientBase.jar" ;
	private static final String JAR_ADMIN="RomexisAdmin.jar" ;
	
	static {
		// Find cconfig/romexis_client.properties from location of Romexis.jar
		// as we are running as a client
		File configDir=RxTools.locateConfigFile("cconfig/romexis_client.properties", JAR_APP);
		// Each further lookup runs only while every earlier one returned null, so the first
		// location found wins; the order is application jar, then admin jar, then base jar.
		if(configDir == null )
			configDir=RxTools.locateConfigFile("cconfig/romexis_client.properties", JAR_ADMIN);
		if(configDir == null )
			configDir=RxTools.locateConfigFile("cconfig/romexis_client.properties", JAR_BASE);
	
		// Fixed absolute paths are tried last, in the three blocks below; each is kept only if
		// File.exists() reports it present.
		if(configDir == null ){
			File oDir=new	File("/projects/romexis/cconfig/romexis_client.properties");
    		if( !oDir.exists() )
    			oDir=null ;
			configDir=oDir ;
		}
		
		if(configDir == null ){
			File oDir=new	File("/romexis/cconfig/romexis_client.properties");
    		if( !oDir.exists() )
    			oDir=null ;
			configDir=oDir ;
		}
		
		if(configDir == null ){
			File oDir=new	File("/program files/taltalor/romexis/cconfig/romexis_client.properties");
    		if( !oDir.exists() )
    			oDir=null ;
			configDir=oDir ;
		}
		
		PropertyResourceBundle rc=null ;
		try {
			// Throwing here routes the missing-file case into the same catch as a read or parse
			// failure.
			if( configDir == null )
				throw new Exception("File not found: cconfig/romexis_client.properties") ;
		    FileInputStream in=new	FileInputStream(configDir) ;
			rc=new PropertyResourceBundle(in) ;
		}
		catch(Exception ex){
			// The catch only logs, so initialisation continues to the assignments below with rc
			// still null.
			System.out.println("Failed to get properties for Romexis client\n"+ ex);
		}
		// Where romexis server is located
		SERVER_HOSTNAME 	= getResString(rc,	"SERVER_HOSTNAME", 	"localhost" );
		// What is RMI port to server
		SERVER_RMI_PORT 	= getResString(rc,	"SERVER_RMI_PORT", 	"1099" );
		// What is RMI port to server IAPI bridge
		BRIDGE_RMI_PORT 	= getResString(rc,	"BRIDGE_RMI_PORT", 	"1100" );
		// Where the surgical guide orders are uploaded (FTP), and the account there
		GUIDE_FTP_HOSTNAME 	= getResString(rc,	"GUIDE_FTP_HOSTNAME", 	"localhost" );
		GUIDE_FTP_PORT 		= getResString(rc,	"GUIDE_FTP_PORT", 	"21" );
		GUIDE_FTP_USERNAME 	= getResString(rc,	"GUIDE_FTP_USERNAME", 	"anonymous" );
		GUIDE_FTP_PASSWORD 	= getResString(rc,	"GUIDE_FTP_PASSWORD", 	"" );
	}  
	
	/**
	 * Blank finals assigned exactly once in the static block above; Java permits that assignment
	 * by simple name before the declaration, and each must be assigned on every path or the class
	 * does not compile.
	 */
	public static final String SERVER_HOSTNAME  ;
	public static final String SERVER_RMI_PORT  ;
	public static final String BRIDGE_RMI_PORT  ;
	public static final String GUIDE_FTP_HOSTNAME  ;
	public static final String GUIDE_FTP_PORT  ;
	public static final String GUIDE_FTP_USERNAME  ;
	public static final String GUIDE_FTP_PASSWORD  ;

}
