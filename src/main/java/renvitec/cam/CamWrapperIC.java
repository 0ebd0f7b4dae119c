/*
 * Wraps a second native capture library through JNI in the same pattern. A static initializer
 * loads it once, via ClassPathLibraryLoaderIC and then System.loadLibrary, and records the result
 * in the static m_IsLoaded flag. init passes the application version to Initialize, checks only
 * the returned status and clears m_IsLoaded on failure. The remaining methods forward to native
 * calls; the image getters hand the caller's buffer to the library and return its int result.
 */
package renvitec.cam;

import java.util.Vector;

import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

public class CamWrapperIC {
	public static final int STATUS_OK                            = 1;
	public static final int LIB_VERSION_MAJOR            = 3;
    public static final int LIB_VERSION_MINOR            = 1;
        
	/**
	 * Shared by all instances. init clears it on failure, so later init calls throw without
	 * reaching native code.
	 */
	private static boolean m_IsLoaded = false;
	private static final String LIB_INTRACAM = "intracam";

	static {
		String strLib = LIB_INTRACAM;
		
		try {
			
			// On false, falls back to loading by name from the library path. An
			// UnsatisfiedLinkError thrown here takes the same fallback in the outer catch, which
			// also writes to the log.
			if ( ClassPathLibraryLoaderIC.loadNativeLibrary()) {
				m_IsLoaded = true;
				System.out.println ("Library " + strLib + " loaded using temp dir.");
			}
			else { // Failed to load library in special folder. Use normal Classloader
				System.out.println ("Could not load library " + strLib + " using classloader from temp dir. Use normal loading");
				try {
					System.loadLibrary(strLib);
					m_IsLoaded = true;
				}
				catch (UnsatisfiedLinkError e)
				{
					e.printStackTrace (System.out);
					System.out.println ("Could not load library " + strLib);
				}
			}
		} catch (UnsatisfiedLinkError e) {
				RxLogWriter.writeLogMsg("Failed to load library " + strLib + " using classloader from temp dir. Use normal loading", false);
				System.out.println ("Could not load libary " + strLib + " using classloader from temp dir. Use normal loading");
				try {		
					System.loadLibrary(strLib);
					m_IsLoaded = true;
				}
				catch (UnsatisfiedLinkError e1)
				{
					e1.printStackTrace (System.out);
					RxLogWriter.writeLogMsg("Failed to load library " + strLib, false);
					System.out.println ("Could not load libary " + strLib);
				}
		}
	}
	
	
	
	private native int Initialize (int majorV, int minorV, int []err);
	private native int Freeze(int p, int[] err);
	private native int Resume(int p, int[] err);
	private native int Save(int p, int[] err);
	private native int SetupSource(int p, int[] err);
	private native int SetupFormat(int p, int[] err);
	private native int SetupDisplay(int p, int[] err);
	private native String GetCaptureSources(int p, int[] err);
	private native String StartPreview(int wndHandle, int  stretch, int[] stat);
	private native int StopPreview(int p, int[] err);
	private native int PausePreview(int p, int[] err);
	private native int GetImage(byte[] buffer);
	private native int GetImagePixs(int[] buffer);
	
	    
    /**
     * initialize the native library
     * 
     * @throws Exception, if initialization has failed
     */
    public void init () throws Exception {
    	if (!m_IsLoaded)
    		throw new Exception ("IntraCam/_64 library is not loaded");
		
		// Unlike the other wrapper, errParA is not read back, so any library version is accepted
		// when the status is STATUS_OK.
		int[] errParA = {0, 0, 0, 0};
		RomexisVersion viversion = new RomexisVersion ();
 		int nStatus = Initialize(viversion.getMajor(), viversion.getMinor(), errParA);
 		
	     if (nStatus != STATUS_OK) {
	    	 String msg = "Failed to initialize IntraCam library";
	    	 RxLogWriter.writeLogMsg(msg, false);
	    	 m_IsLoaded = false;
	    	 throw new Exception (msg);
	     }
    }
    
     
	   /**
	    * freeze through setupDisplay discard both the native return value and the status in args.
	    */
	   public void freeze() {
	        int[] args = {0};
		    Freeze(0, args);
	    }
	    
	    public void resume() {
	        int[] args = {0};
		    Resume(0, args);
	    }
	    
	    public void save() {
	        int[] args = {0};
		    Save(0, args);
	    }
	     
	    public void setupSource() {
	        int[] args = {0};
		    SetupSource(0, args);
	    }
	    
	    public void setupFormat() {
	        int[] args = {0};
		    SetupFormat(0, args);
	    }
	    
	    public void setupDisplay() {
	        int[] args = {0};
		    SetupDisplay(0, args);
	    }
	    
	    public Vector<String> getCaptureSources() {
	    	Vector<String> sources= new Vector<String>();
	        int[] args = {0};
		    
	        // Same parsing as the other wrapper: one semicolon-separated string, with null or
	        // blank giving an empty vector and names kept untrimmed. For example, "x; y" gives [x,
	        // " y"].
	        String result = GetCaptureSources(0, args);
	        try {
	        	if (result != null && result.trim().length() > 0) {
	        		String[] sourceList = result.split(";");
	        		if (sourceList != null) {
	        			for (String name : sourceList) {
	        				sources.add(new String (name));
	        			}
	        		}
	        	}
	        } catch (Exception e) {e.printStackTrace(System.out);}
	        return sources;
	    }
	    
	      	    
        
        public int setPreviewPos (int left, int top) {
            int[] args = {0};
            return args [0];
        }
        
       
        
        public int setPreviewSize (int width, int height) {
            int[] args = {0};
            return args [0];
        }
        
        /**
         * Returns the status written to args[0]; the String from StartPreview is dropped.
         */
        public int startPreview(int wndHandle, int stretch) {
        	int[] args = {0};
            StartPreview(wndHandle, stretch, args);
            return args [0];
  	    } 
     	    
 	    /**
 	     * stopPreview and pausePreview ignore both the native result and args.
 	     */
 	    public void stopPreview() {
 	        int[] args = {0};
            
 	    	StopPreview(0, args);
 	    }
 	    
 	    public void pausePreview() {
 	        int[] args = {0};
            
 	    	PausePreview(0, args);
 	    }
 	    
 	    /**
 	     * The caller's buffer is passed straight to the native call and the native int result is
 	     * returned unchanged; no load check is made first.
 	     */
 	    public int getImage(byte[] buffer) {
 	    	return GetImage(buffer);
 	    }
 	    
 	    /**
 	     * Same contract as getImage, with an int array in place of bytes.
 	     */
 	    public int getImagePixs(int[] buffer) {
 	    	
 	    	return GetImagePixs(buffer);
 	    }
    
      public static boolean isLoaded () {
          return m_IsLoaded;
      }
      
      
	/**
	 * Manual test: the worker thread runs init, starts a preview with window handle 0 and stretch
	 * 1, waits 20 seconds and prints the capture sources. Meanwhile the main thread sleeps 22
	 * seconds and returns. Worker exceptions are swallowed.
	 */
	public static void main (String []args) {
		final CamWrapperIC twwr = new CamWrapperIC ();
		try {
			new Thread (new Runnable () {
				public void run () {
					try {
						twwr.init ();
						twwr.startPreview(0, 1);
						Thread.sleep (20000);
						
						System.out.println ("return from preview");
						
						Vector<String> file = twwr.getCaptureSources();
						System.out.println ("File: " + file);
					} catch (Exception e) {
					}
				}
			}).start ();					
			Thread.sleep (2000);
			Thread.sleep (20000);
		} catch (Throwable e) {
			e.printStackTrace (System.out);
		}
	}
        
}
