/*
 * Wraps a native capture library through JNI. A static initializer loads it once, first via
 * ClassPathLibraryLoader and then by System.loadLibrary, and stores the outcome in the static
 * m_IsLoaded flag shared by every instance. init and SetKeyboardHook pass the application version
 * to the library and check the returned status and library major version; on failure they clear
 * m_IsLoaded so later checked calls throw. Most public methods are thin wrappers that pass a
 * scratch int array to a native method: some return its first slot and others discard it. acquire
 * turns a null file path into an exception through throwPmTwainErr.
 */
package renvitec.cam;

import java.util.Vector;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;

/**
 * JNI wrapper for the IntraCam capture library
 */
public class CamWrapper {
	/**
	 * Status codes from the native library. STATUS_OK means success, and throwPmTwainErr turns
	 * each code from 2 to 13, except STATUS_VERSION_CONFLICT, into a message.
	 */
	public static final int STATUS_OK                            = 1;
	public static final int STATUS_PMLIB_NOT_LOADED              = 2;
	public static final int STATUS_TWAINLIB_NOT_LOADED           = 3;
	public static final int STATUS_VERSION_CONFLICT              = 4;
	public static final int STATUS_CREATE_WINDOW_FAILED          = 5;
	public static final int STATUS_OPEN_DSM_FAILED               = 6;
    public static final int STATUS_DISPLAY_UI_FAILED             = 7;
    public static final int STATUS_OPEN_DSOURCE_FAILED           = 8;
    public static final int STATUS_GET_IMAGE_INFO_FAILED         = 9;
    public static final int STATUS_COMPRESSSION_NOT_SUPPORTED    = 10;
    public static final int STATUS_UNSUPPORTED_BIT_COUNT         = 11;
    public static final int STATUS_TRANSFER_ABORTED              = 12;
    public static final int STATUS_TRANSFER_FAILED               = 13;
    /**
     * Expected library version. Only the major number is compared; the minor number appears only
     * in the conflict message.
     */
    public static final int LIB_VERSION_MAJOR            = 1;
    public static final int LIB_VERSION_MINOR            = 4;
    /**
     * Output formats passed to acquire and on to AcquireAndSave.
     */
    public static final int FORMAT_TIFF = 0; 
    public static final int FORMAT_JPEG = 1;
    public static final int FORMAT_BMP  = 2;
        
	
	/**
	 * Static, so a load or initialization failure seen by one instance disables the checked
	 * methods of all instances.
	 */
	private static boolean m_IsLoaded = false;
	private static final String LIB_INTRACAM = "IntraCamJ";
	private static final String LIB_INTRACAM_64 = "IntraCamJ_64";

	
	static {
		// strLib only names the library in log messages and in the System.loadLibrary fallback;
		// ClassPathLibraryLoader tries its own list of DLLs whatever the bitness.
		String strLib = LIB_INTRACAM;
		if (RxTools.is64bitWindowsProcess())
			strLib = LIB_INTRACAM_64;
		try {
			
			if ( ClassPathLibraryLoader.loadNativeLibrary()) {
				m_IsLoaded = true;
				System.out.println ("Library " + strLib + " loaded using temp dir.");
			}
			else { // Failed to load library in special folder. Use normal Classloader
				RxLogWriter.writeLogMsg("Failed to load library " + strLib + " using classloader from temp dir. Use normal loading", false);
				System.out.println ("Could not load library " + strLib + " using classloader from temp dir. Use normal loading");
				try {
					System.loadLibrary(strLib);
					m_IsLoaded = true;
				}
				catch (UnsatisfiedLinkError e)
				{
					e.printStackTrace (System.out);
					RxLogWriter.writeLogMsg("Failed to load library " + strLib, false);
					System.out.println ("Could not load library " + strLib);
				}
			}
		} catch (UnsatisfiedLinkError e) {
				// Same fallback as the else branch, reached if an UnsatisfiedLinkError escapes the
				// extraction attempt.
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
	
    /**
     * return library load status
     * 
     * @return true, if libraries are loaded 
     */
    public static boolean isLoaded () {
        return m_IsLoaded;
    }
    
    /**
     * Installs the native keyboard hook with the same version handshake as init; the native call
     * fills errParA with the library's major and minor version.
     */
    public void SetKeyboardHook() throws Exception
    {
    	// Checks the static flag first, so an earlier load or init failure makes this throw before
    	// any native call.
    	if (!m_IsLoaded)
    		throw new Exception ("IntraCamJ/_64 library is not loaded");
		
		int[] errParA = {0, 0, 0, 0};
		RomexisVersion viversion = new RomexisVersion ();
 		int nStatus = SetKBHook(viversion.getMajor(), viversion.getMinor(), errParA);
 		
	     // A failing status or a different library major version both clear m_IsLoaded and throw.
	     // For example, a library reporting 1.7 passes and one reporting 2.0 fails.
	     if (nStatus != STATUS_OK) {
	    	 String msg = "Failed to initialize IntraCamJ library";
	    	 RxLogWriter.writeLogMsg(msg, false);
	    	 m_IsLoaded = false;
	    	 throw new Exception (msg);
	     }
	     else if (errParA [0] != LIB_VERSION_MAJOR) {
	    	 String msg = "Version Conflict. " +
	    				  "Library version is: " + errParA [0] + "." + errParA [1] +
	    				  " Required version: " + LIB_VERSION_MAJOR + "." + LIB_VERSION_MINOR;
	    	 RxLogWriter.writeLogMsg(msg, false);
	    	 m_IsLoaded = false;
	    	 throw new Exception (msg);
	     }
    }
    
    /**
     * initialize the native library
     * 
     * @throws Exception, if initialization has failed
     */
    public void init () throws Exception {
    	if (!m_IsLoaded)
    		throw new Exception ("IntraCamJ/_64 library is not loaded");
		
		// The native side writes the library version into the first two slots, major then minor,
		// which is how the conflict message reads them.
		int[] errParA = {0, 0, 0, 0};
		RomexisVersion viversion = new RomexisVersion ();
 		int nStatus = Initialize(viversion.getMajor(), viversion.getMinor(), errParA);
 		
	     if (nStatus != STATUS_OK) {
	    	 String msg = "Failed to initialize IntraCamJ library";
	    	 RxLogWriter.writeLogMsg(msg, false);
	    	 m_IsLoaded = false;
	    	 throw new Exception (msg);
	     }
	     else if (errParA [0] != LIB_VERSION_MAJOR) {
	    	 String msg = "Version Conflict. " +
	    				  "Library version is: " + errParA [0] + "." + errParA [1] +
	    				  " Required version: " + LIB_VERSION_MAJOR + "." + LIB_VERSION_MINOR;
	    	 RxLogWriter.writeLogMsg(msg, false);
	    	 m_IsLoaded = false;
	    	 throw new Exception (msg);
	     }
    }
    
    public void selectSource () throws Exception {
    	if (!m_IsLoaded)
    		throw new Exception ("IntraCam library is not loaded");

    }
    
    /**
     * acquire image and save to file
     * 
     * @param format output image format
     * @return path of the saved file
     * @throws exception, if an error has occurred
     */
    public String acquire (int format) throws Exception {
		// args[0] receives the native error code and is read only when no path comes back.
		int[] args = {0};
		String path = AcquireAndSave(format, args);
		// Only a null path triggers the error lookup; a non-null path is returned as is, without
		// checking args.
		if (path == null)
			throwPmTwainErr (args[0]);
    	return path;
    }
    
    /**
     * throw an exception for the passed error code
     * 
     * @param stat is an error code returned by the native library
     * @throws Exception
     */
    private void throwPmTwainErr (int stat) throws Exception {
    	// Codes outside the switch, such as STATUS_OK or STATUS_VERSION_CONFLICT, leave msg null,
    	// so nothing is thrown and acquire returns the null path.
    	String msg = null;
    	switch (stat) {
    	case STATUS_PMLIB_NOT_LOADED:
    		msg = "Failed to load library IntraCamJ";
    		break;
		case STATUS_TWAINLIB_NOT_LOADED:
			msg = "Failed to load IntraCam library";
			break;
		case STATUS_CREATE_WINDOW_FAILED:
			msg = "Failed to create a window for IntraCam";
			break;
		case STATUS_OPEN_DSM_FAILED:
			msg = "Failed to open TWAIN data source manager";
			break;
		case STATUS_DISPLAY_UI_FAILED:
			msg = "Failed to display user interface";
			break;
		case STATUS_OPEN_DSOURCE_FAILED:
			msg = "Failed to open TWAIN default data source";
			break;
		case STATUS_GET_IMAGE_INFO_FAILED:
			msg = "Unable to obtain image information (acquire)";
			break;
		case STATUS_COMPRESSSION_NOT_SUPPORTED:
			msg = "Only uncompressed images are supported currently";
			break;
		case STATUS_UNSUPPORTED_BIT_COUNT:
			msg = "Unsupported bit count. 8,16 or 24 bits per pixel are supported currently";
			break;
		case STATUS_TRANSFER_ABORTED:
			msg = "User aborted transfer or failure (acquire)";
			break;
		case STATUS_TRANSFER_FAILED:
			msg = "Could not save image to file";
			break;
    	}
    	if (msg != null) {
    		// The error is logged with the TWAIN error prefix before the exception carries the
    		// bare message.
    		RxLogWriter.writeLogMsg(ResImg.T_TWAIN_ERROR + " " + msg, true);
    		throw new Exception (msg);
    	}
    }
    
	
	/**
	 * The int[] arguments serve as out-parameters, which the wrappers below read back as status or
	 * version values.
	 */
	private native int Initialize (int majorV, int minorV, int []err);
	private native int SetKBHook (int majorV, int minorV, int []err);
	private native int SelectSource (int p);
	private native String AcquireAndSave (int format, int[] args);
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
	private native int SetPreviewPos (int left, int top, int [] err);
	private native int SetPreviewSize(int width, int height, int [] err);
	private native int SetPreviewLoc (int  left, int  top, int [] err); 
	private native int EscPressed (int p, int [] err);
	private native int AltKeyPressed (int [] err);
	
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
	    	// Always returns a vector and never null, even when parsing throws, in which case it
	    	// may be partly filled.
	    	Vector<String> sources= new Vector<String>();
	        int[] args = {0};
	        // The native list is one semicolon-separated string. Null or blank yields an empty
	        // vector, "a;b" yields [a, b], "a;;b" keeps an empty middle entry, and split drops
	        // trailing empty entries.
	        String result = GetCaptureSources(0, args);
	        try {
	        	if (result != null && result.trim().length() > 0) {
	        		String[] sourceList = result.split(";");
	        		if (sourceList != null) {
	        			for (String name : sourceList) {
	        				// Names are stored untrimmed, so "a; b" gives " b".
	        				sources.add(new String (name));
	        			}
	        		}
	        	}
	        } catch (Exception e) {e.printStackTrace(System.out);}
	        return sources;
	    }
	    
        
        /**
         * Returns the status the library wrote into args[0], not the native return value.
         */
        public int setPreviewPos (int left, int top) {
            int[] args = {0};
            SetPreviewPos(left, top, args);    
            return args [0];
        }
        
       
        
        public int setPreviewSize (int width, int height) {
            int[] args = {0};
            SetPreviewSize(width, height, args);
            return args [0];
        }
               
        public int startPreview(int wndHandle, int stretch) {
        	int[] args = {0};
            // The String from StartPreview is discarded; only the status in args[0] is returned.
            StartPreview(wndHandle, stretch, args);
            return args [0];
  	    } 
     	    
 	    public void stopPreview() {
 	        int[] args = {0};
 	    	StopPreview(0, args);
 	    }
 	    
 	    public void pausePreview() {
 	        int[] args = {0};
 	    	PausePreview(0, args);
 	    }
 	    
        /**
         * Unlike the preview setters, returns the native return value directly; args is not read.
         */
        public int escPressed (int wndHandle) {
            int[] args = {0};
            return EscPressed(wndHandle, args);
        }
            
        public int altKeyPressed () {
            int[] args = {0};
            return AltKeyPressed(args);
        }
            
        
	/**
	 * Manual test: a worker thread runs init and startPreview with window handle 0 and stretch 1.
	 * Meanwhile the main thread waits two seconds, prints the capture sources and sleeps. Worker
	 * exceptions are swallowed.
	 */
	public static void main (String []args) {
		final CamWrapper twwr = new CamWrapper ();
		try {
			new Thread (new Runnable () {
				public void run () {
					try {
						twwr.init ();
						twwr.startPreview(0, 1);
						Thread.sleep (20000);
						System.out.println ("return from preview");
						Thread.sleep (2000000);
					} catch (Exception e) {
					}
				}
			}).start ();					
			Thread.sleep (2000);
			Vector<String> file = twwr.getCaptureSources();
			System.out.println ("File: " + file);
			Thread.sleep (200000);
		} catch (Throwable e) {
			e.printStackTrace (System.out);
		}
	}
        
}
