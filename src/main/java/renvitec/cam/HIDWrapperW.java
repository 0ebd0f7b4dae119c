/*
 * Exposes camera functions implemented in the native HIDWrapperJ library through JNI. The static
 * block first tries the classpath-extraction loader and falls back to System.loadLibrary from the
 * library path. The public methods forward directly to private native methods. Only Initialize and
 * UnSelect check the loaded flag; the other methods would throw UnsatisfiedLinkError if the
 * library were absent.
 */
package renvitec.cam;

import ralradex.tools.RxLogWriter;

public class HIDWrapperW
{
	private static boolean m_IsLoaded = false;
	
	private static final String LIB_HIDWRAPPER = "HIDWrapperJ";
	
	static
	{
		String lib = LIB_HIDWRAPPER;
		
		try
		{
			if(ClassPathLibraryLoaderHID.loadNativeLibrary() )
			{
				m_IsLoaded = true;
				System.out.println("Library "+lib+" loaded using temp dir.");
			}
		}
		catch(UnsatisfiedLinkError err)
		{
			err.printStackTrace(System.out);
			
			String errMsg = "Failed to load library "+lib;
			RxLogWriter.writeLogMsg(errMsg, false);
			System.out.println("Could not load libary "+lib);	
		}
			
		// Runs when the extraction loader returned false or threw, searching java.library.path by
		// name.
		if(!m_IsLoaded )
		{
			try
			{
				System.loadLibrary(lib);
				
				m_IsLoaded = true;
				System.out.println("Library "+lib+" loaded using working folder.");
			}
			catch(UnsatisfiedLinkError err)
			{
				err.printStackTrace(System.out);
				
				String errMsg = "Failed to load library "+lib;
				RxLogWriter.writeLogMsg(errMsg, false);
				System.out.println("Could not load libary "+lib);	
			}
		}
	}
         
	public static boolean isLoaded()
	{
		return m_IsLoaded;
	}
    
	public int Initialize() throws Throwable
	{
		if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapperW library is not loaded!");
		}    
		int nRet = 1;
		
		nRet = init();
	        
        return nRet;
	}  
	
	public int SelectDevice()
	{
		return selectDevice();
	}
	
	public int OpenDevice()
	{
		return openDevice();
	}
	
	public String GetSerialNumber()
	{
		return getSerialNumber();
	}
	   
	public void LightToggle()
	{
		toggleLight();
	}
	
	public void ZoomToggle()
	{
		toggleZoom();
	}	

	public int readStatus()
	{
		return getStatus();
	}	
	   	   
	public void UnSelect() throws Exception
	{
		if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapper library is not loaded");
		}
		
		System.out.println("Unload HID device");
		
		unselect();
	}		
	
    /**
     * JNI resolves these bodies by class and method name, so the exported symbols in HIDWrapperJ
     * must match this package, class and signature.
     */
    private native
    int init();

    private native
    int selectDevice();

    private native
    int openDevice();
    
    private native
    String getSerialNumber();    
    
    private native
    int unselect();

    private native
    int toggleLight();
    
    private native
    int toggleZoom();    
    
    private native
    int getStatus();    
}
