/*
 * Extracts bundled native DLLs from the classpath to the temp directory and loads them, trying
 * each resource in order and stopping at the first that loads.
 */
package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassPathLibraryLoader {
	private static final String[] LIB_NAMES = {
		"/renvitec/cam/native/win/IntraCamJ.dll",
		"/renvitec/cam/native/win/IntraCamJ_64.dll"
	};
	
	public static boolean loadNativeLibrary () {

		boolean loadedAtLeastOne = false;
		String tempDir = System.getProperty("java.io.tmpdir");

		for (String libName : LIB_NAMES) {
			// The copy keeps the resource's file name, e.g. IntraCamJ_64.dll, under
			// java.io.tmpdir.
			String tmpIntraLibFName = libName.substring(libName.lastIndexOf('/')+1);
			String    tmpIntraLibName  = tempDir + tmpIntraLibFName;

			File file = new File(tmpIntraLibName);
			try {
				InputStream inSt = ClassPathLibraryLoader.class.getResourceAsStream(libName);
				if (inSt != null) {
					try {
						OutputStream outSt = new FileOutputStream(file);
						byte[] tmpA = new byte[1024];
						int rLen = 0;

						while ((rLen = inSt.read(tmpA))>0) 
						outSt.write(tmpA, 0, rLen);
						outSt.close();
						Runtime.getRuntime().load(tmpIntraLibName);
						loadedAtLeastOne = true;
					}
					finally {
						inSt.close();
					}
				}
			}catch (UnsatisfiedLinkError|Exception e) {

			}
			// A missing resource, write error or load failure is swallowed and the next name is
			// tried; false means none loaded.
			if (loadedAtLeastOne) 
				break;
		}
		return loadedAtLeastOne;
	}
}
