/*
 * Prepares the native camera support files in the JVM temp directory. loadNativeLibrary copies and
 * loads the first of two library variants that works. It then copies the INI file only if none
 * exists there, and copies the version DLL on every call without loading it. Its result reflects
 * only the library load. loadIniFile separately places the INI in the working directory when it is
 * missing there.
 */
package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassPathLibraryLoaderIC {
	
	private final static String[] LIB_NAMES = {
		"/renvitec/cam/native/win/intracam.dll",
		"/renvitec/cam/native/win/intracam_64.dll"
	};
	/**
	 * Copied to the temp dir by loadNativeLibrary and to the working directory by loadIniFile,
	 * each time only if no file of that name already exists.
	 */
	private final static String INI_FILE = "/renvitec/cam/native/win/Intracam.ini";
	/**
	 * Extracted to the temp dir on every call to loadNativeLibrary, but never loaded by this
	 * class.
	 */
	private final static String DLL_FILE = "/renvitec/cam/native/win/DLLVersionJ.dll";
	
	public static boolean loadNativeLibrary()
	{
		boolean is_loaded = false;
		
		String os = System.getProperty("java.io.tmpdir");
		// The 32-bit file is tried first; if loading it throws an UnsatisfiedLinkError, that error
		// is swallowed and the 64-bit file is copied and tried next.
		for(String libname : LIB_NAMES)
		{
			String path = null;
			
			String parts[] = libname.split("/");
			String filename = parts[parts.length - 1];
			
			path = os + filename;
			
			File f = new File( path );
			
			try
			{
				InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(
						libname
						);
				if( in != null )
				{
					try
					{
						OutputStream out = new FileOutputStream( f );
						
						byte[] buf = new byte[ 1024 ];
						int len;
						while( (len = in.read( buf ) ) > 0 )
						{
							out.write( buf, 0, len );
						}
						
						out.close();
						
						Runtime.getRuntime().load(
								path
								);
		
						is_loaded = true;
					}
					finally
					{
						in.close();
					}
				}
			}
			catch( Exception ex )
			{
			}
			catch( UnsatisfiedLinkError err )
			{
			}
			// Stops after the first variant that loads, so the 64-bit file is only written when
			// the 32-bit one failed.
			if ( is_loaded ) break;
		}
		String parts[] = INI_FILE.split("/");
		String filename = parts[parts.length - 1];
		
		String path = os + filename;
		
		File f = new File( path );
		
		
		// An existing INI in the temp dir is left untouched, so its contents persist across calls.
		if( !f.exists())
		{
			try
			{
				InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(
						INI_FILE
						);
				
				if( in != null )
				{
					
					try
					{
						OutputStream out = new FileOutputStream( f );
						
						byte[] buf = new byte[ 1024 ];
						int len;
						while( (len = in.read( buf ) ) > 0 )
						{
							out.write( buf, 0, len );
						}
						
						out.close();
					}
					finally
					{
						in.close();
					}
				}
			}
			catch( Exception ex )
			{	
			}
			catch( UnsatisfiedLinkError err )
			{
			}
		}
		
		// Unlike the INI, this file is overwritten on each call; a failure here does not change
		// the returned flag.
		parts = DLL_FILE.split("/");
		filename = parts[parts.length - 1];
		
		path = os + filename;
		
		f = new File( path );
		
		try
		{
			InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(
					DLL_FILE
					);
			
			if( in != null )
			{
				try
				{
					OutputStream out = new FileOutputStream( f );
					
					byte[] buf = new byte[ 1024 ];
					int len;
					while( (len = in.read( buf ) ) > 0 )
					{
						out.write( buf, 0, len );
					}
					
					out.close();
				}
				finally
				{
					in.close();
				}
			}
		}
		catch( Exception ex )
		{	
		}
		catch( UnsatisfiedLinkError err )
		{
		}
		
		// True only if one of LIB_NAMES loaded; the INI and DLL copies have no effect on it.
		return is_loaded;
	}
	
	public static boolean loadIniFile(int pid, int Delay)
	{
		boolean is_loaded = false;
		String iniPath = ".\\";
		try {
			iniPath = (new File(".")).getCanonicalPath(); //retrieve the folder path
		} catch (IOException e1) {

			System.out.println("Could not find current path");
		}
		String parts[] = INI_FILE.split("/");
		String filename = parts[parts.length - 1];
		
		
		// A relative File, so the INI is checked and written against the process working directory
		// rather than the temp dir.
		File f = new File( filename );
		
		String pathFile = iniPath + System.getProperty("file.separator") + filename;		

		if( !f.exists())
		{
			try
			{
				InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(
						INI_FILE
						);
				
				if( in != null )
				{
					
					try
					{
						OutputStream out = new FileOutputStream( f );
						
						byte[] buf = new byte[ 1024 ];
						int len;
						while( (len = in.read( buf ) ) > 0 )
						{
							out.write( buf, 0, len );
						}
						
						out.close();
					}
					finally
					{
						in.close();
					}
				}
			}
			catch( Exception ex )
			{	
			}
			catch( UnsatisfiedLinkError err )
			{
			}
		}
		return is_loaded;
	}

	
}
