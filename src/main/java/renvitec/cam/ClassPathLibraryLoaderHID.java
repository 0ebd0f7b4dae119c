/*
 * Copies a native library stored as a classpath resource into the JVM temp directory and loads it
 * from there. If the resource is missing, it loads the library by name from the library path
 * instead. Entries in LIB_NAMES are tried in order until one loads. Exceptions and link errors are
 * swallowed, so the returned flag is the only sign of success.
 */
package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassPathLibraryLoaderHID {
	
	private final static String[] LIB_NAMES = {
		"/renvitec/cam/native/win/HIDWrapperJ.dll",
	};
	
	public static boolean loadNativeLibrary()
	{
		boolean is_loaded = false;
		
		String os = System.getProperty("java.io.tmpdir");
		for(String libname : LIB_NAMES)
		{
			String path = null;
			
			// The file name is the last path segment, e.g.
			// "/renvitec/cam/native/win/HIDWrapperJ.dll" gives "HIDWrapperJ.dll", and the fallback
			// below strips the extension to "HIDWrapperJ".
			String parts[] = libname.split("/");
			String filename = parts[parts.length - 1];
			
			path = os + filename;
			
			File f = new File( path );
			
			try
			{
				InputStream in = ClassPathLibraryLoader.class.getResourceAsStream(
						libname
						);
				if( in != null )
				{
					try
					{
						OutputStream out = new FileOutputStream( f );
						
						byte[] buf = new byte[ 1024 ];
						int len;
						// read returns -1 at end of stream, so the loop stops there after writing
						// every chunk.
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
				else
				{
					// Used only when the resource is absent from the classpath, so the library
					// must then be on java.library.path.
					System.loadLibrary(
							filename.substring( 0, filename.lastIndexOf( '.' ) )
							);
		
					is_loaded = true;
				}
			}
			catch( Exception ex )
			{	
			}
			catch( UnsatisfiedLinkError err )
			{
			}
			
			// Stops at the first library that loads, so later names are never tried.
			if ( is_loaded ) break;
		}
		
		return is_loaded;
	}
}
