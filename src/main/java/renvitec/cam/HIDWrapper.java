/*
 * Drives a USB HID camera through the hidapi Java binding, whose native library a static block
 * loads once per class. The expected sequence is Initialize (get the HID manager), then OpenDevice
 * (open by vendor and product ID), then PrintAlive, which sends three command reports and returns
 * the serial number. Next come optional LightToggle, ZoomToggle and readStatus calls, and finally
 * UnSelect, which powers off and releases everything. readResponse stores the first byte of the
 * latest device report in m_nStatus, and the toggles build their next command from that byte. main
 * runs the whole sequence on a worker thread while the main thread polls two static flags.
 */
package renvitec.cam;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class HIDWrapper
{
	private static boolean m_IsLoaded = false;
	
	private static final String LIB_JAVAHIDAPI_WIN = "hidapi-jni-32";
    private static final String LIB_JAVAHIDAPI_MAC = "hidapi-jni-32";
    
	HIDManager m_mgr = null;
	HIDDevice m_dev = null;
	static final int VENDOR_ID = 0x04da;
    static final int PRODUCT_ID = 0x091a;
    
    private static final long READ_UPDATE_DELAY_MS = 200L;
    /**
     * Used instead of READ_UPDATE_DELAY_MS when m_bIsMac is set, as the wait after each write
     * before reading.
     */
    private static final long READ_MAC_UPDATE_DELAY_MS = 600L;
    
    private boolean m_bIsMac = false;
    
    /**
     * Last status byte read from the device; the toggles flip bits of it, so it must be refreshed
     * by a read before toggling.
     */
    byte m_nStatus = 0x0;
    
    protected long peer;
    
    static
    {
    	String lib = LIB_JAVAHIDAPI_WIN;
        if(RxTools.isMacOS())
            lib = LIB_JAVAHIDAPI_MAC;    	
        
        try
        {
	        // If this loader throws a link error instead of returning false, the outer catch
	        // performs the same System.loadLibrary fallback.
	        if( com.codeminders.hidapi.ClassPathLibraryLoader.loadNativeHIDLibrary() )
	        {
				m_IsLoaded = true;
	        }
	        else
	        {
	        	String errMsg = "Failed to load library "+lib+" using classloader from temp dir";
	        	RxLogWriter.writeLogMsg(errMsg, false);
	        	System.out.println("Could not load libary "+lib+" using classloader from temp dir");

			try
			{
				System.loadLibrary(lib);

				m_IsLoaded = true;
			} catch (UnsatisfiedLinkError err)
			{
	        		err.printStackTrace(System.out);
	                	
				errMsg = "Failed to load library "+lib;
				RxLogWriter.writeLogMsg(errMsg, false);
				System.out.println("Could not load libary "+lib);	
			}
	        }
        }
        catch(UnsatisfiedLinkError err)
        {
        	err.printStackTrace();
        	
            	String errMsg = "Failed to load library "+lib+" using classloader from temp dir";
            	RxLogWriter.writeLogMsg(errMsg, false);
            	System.out.println("Could not load libary "+lib+" using classloader from temp dir");
	
    		try
    		{
    			System.loadLibrary(lib);

    			m_IsLoaded = true;
    		} catch (UnsatisfiedLinkError err1)
    		{
            		err1.printStackTrace(System.out);
                    	
    			errMsg = "Failed to load library "+lib;
    			RxLogWriter.writeLogMsg(errMsg, false);
    			System.out.println("Could not load libary "+lib);	
    		}        	
        }
    }
    
    /**
     * Shared between main and its worker thread: main keeps polling while either flag is true, and
     * the worker clears both when it finishes.
     */
    static boolean bRunning = false;
    static boolean bStarted = false;
    
    public HIDWrapper()
    {
    	String os = System.getProperty("os.name").toLowerCase();
    	if(RxTools.isMacOS())
    		m_bIsMac = true;
    }

    
	public static boolean isLoaded()
	{
		return m_IsLoaded;
	}
    
	/**
	 * Returns 1 once the HID manager is obtained; it throws instead when the native library failed
	 * to load.
	 */
	public int Initialize() throws Throwable
	{
		if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapper library is not loaded");
		}    
		int nRet = 1;
		
        m_mgr = HIDManager.getInstance();	
        
        return nRet;
	}  
	
	/**
	 * Returns 0 when opening throws or no device matches VENDOR_ID/PRODUCT_ID, otherwise 1; the
	 * device stays in m_dev for all later calls.
	 */
	public int OpenDevice()
	{
		int nRet = 1;
			
        if(m_mgr != null)
        {
			try
			{
				m_dev = m_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
				
				if(m_dev == null)
					nRet = 0;
			} catch (IOException e)
			{
				nRet = 0;
			}
        }
        		
		return nRet;
	}   
	
	public String PrintAlive() throws Exception
	{
		if(!m_IsLoaded)
		{
			return "";
		}		
		
		String serial_no = "";
		long readMRDelay = READ_UPDATE_DELAY_MS;
		if(m_bIsMac)
		{
			readMRDelay = READ_MAC_UPDATE_DELAY_MS;
		}
		
		if(m_dev != null)
		{
			try
			{
				// Non-blocking reads let readResponse see a zero-length read when nothing is
				// pending, instead of waiting.
				m_dev.disableBlocking();
			} catch (IOException e1)
			{
				System.out.println("Could not disable blocking");
			}
			
			// The leading 0 is the report ID byte hidapi expects before the payload.
			byte[] buf = {0,
					0x01
					};

			try
			{
				m_dev.write(buf);
			}
			catch(Exception ex)
			{
				// On a failed first write, the device is closed and reopened once after the delay.
				// If reopening fails, the first error is rethrown. If the retried write fails,
				// device and manager are both released and nulled, so Initialize and OpenDevice
				// must run again.
				System.out.println("HID write error. Try again");
				
				try
				{
					Thread.sleep(readMRDelay);
				}
				catch(Exception ex1){}
				
				try
				{
					m_dev.close();
					m_dev = m_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
				} catch (IOException e2)
				{
					System.out.println("Closing/opening HID device failed");					
					m_dev.close();
					m_dev = null;
					throw ex;
				}
				
				try
				{
					m_dev.write(buf);
				}
				catch(Exception ex2)
				{					
					m_dev.close();
					m_mgr.release();
					System.out.println("Device closed.");
					m_dev = null;
					m_mgr = null;
					throw ex2;
				}
			}
				
			try
			{
				Thread.sleep(readMRDelay);
			}
			catch(Exception ex){}	
			
			try
			{
				readResponse();
			} catch (IOException e1)
			{
				System.out.println("Could not read respose");
			}
			
			
			System.out.println("Extended mode");
			
			byte[] buf1 = {0, 0x3};		
			// These writes are not caught here, so a failure propagates to the caller of
			// PrintAlive.
			m_dev.write(buf1);
			
			try
			{
				Thread.sleep(readMRDelay);
			}
			catch(Exception ex){}	
			
			try
			{
				readResponse();
			} catch (IOException e1)
			{
				System.out.println("Could not read respose");
			}			
			
			System.out.println("Light");
			byte[] buf2 = {0, 0x13};	
			
			m_dev.write(buf2);
			
			try
			{
				Thread.sleep(readMRDelay);
			}
			catch(Exception ex){}
			
			try
			{
				readResponse();
			} catch (IOException e1)
			{
				System.out.println("Could not read respose");
			}
		
			serial_no = m_dev.getSerialNumberString();
			System.out.println("Camera ID: "+serial_no);

		}
		return serial_no;
	}
	
	/**
	 * Reads into an 11-byte buffer and keeps reading every 200 ms while data arrives. It stops on
	 * an empty read or after 11 follow-up reads, whose last result is discarded. m_nStatus ends up
	 * as the first byte of the last chunk printed.
	 */
	public void readResponse() throws IOException
	{
		int nReads = 0;
		byte[] rd = new byte[11];
		int nBytes = m_dev.read(rd);
		if(nBytes > 0)
		{
			while(nBytes > 0)
			{
				for(int ii=0; ii<nBytes; ii++){
					System.out.println(rd[ii]);
				}
				m_nStatus = rd[0];
				try
				{
					Thread.sleep(200);
				}
				catch(Exception ex){}
				nBytes = m_dev.read(rd);
				nReads++;
				
				if(nReads > 10)
				{
					nBytes = 0;
				}
			}
		}
		else
		{
			System.out.println("No status from camera");
		}
	}
	
	/**
	 * Bit 4 of m_nStatus is the light flag per the comments below. Turning it off masks with 0x0F,
	 * which also clears bits 5–7, e.g. 0x35 becomes 0x05. Turning it on ORs 0x10, e.g. 0x05
	 * becomes 0x15.
	 */
	public void LightToggle()
	{
		//switch Light status first
		int n = (m_nStatus & 0x10)>>4;	
		byte b = m_nStatus;
		
		//if current light is on, set light off
		if(n > 0)
		{
			b &= 0x0F;
			System.out.println("Light on. Set OFF");
		}
		//if current light is off, set light on
		else
		{
			b |= 0x10;	
			System.out.println("Light Off.Set On");
		}
		
		try {
			m_dev.write(new byte[] {0, b});
		} catch (Exception e1)
		{
			System.out.println("Could not write Light  ON/OFF");
		}
		
		try
		{
			Thread.sleep(200);
		}
		catch(Exception ex){}	
		
		try
		{
			readResponse();
		} catch (IOException e1)
		{
			System.out.println("Could not read respose");
		}			
	}
	
	/**
	 * Bit 2 is the zoom flag. Turning it off masks with 0xFB, clearing only that bit, e.g. 0x15
	 * becomes 0x11. Turning it on ORs 0x04, e.g. 0x11 becomes 0x15.
	 */
	public void ZoomToggle()
	{
		//switch Zoom status first
		int n = (m_nStatus & 0x4)>>2;
		byte b = m_nStatus;
		
		//if current zoom is on, set zoom off
		if(n > 0)
		{
			b &= 0xFB;
			System.out.println("Zoom on. Set OFF");
		}
		//if current zoom is off, set zoom on
		else
		{
			b |= 0x4;
			System.out.println("Zoom Off.Set On");
		}
		
		try {
			m_dev.write(new byte[] {0, b});
		} catch (Exception e1)
		{
			System.out.println("Could not write Zoom  ON/OFF");
		}
		
		try
		{
			Thread.sleep(200);
		}
		catch(Exception ex){}	
		
		try
		{
			readResponse();
		} catch (IOException e1)
		{
			System.out.println("Could not read respose");
		}		
	}
	
	/**
	 * Read errors are only logged, so the value returned may be the previous status byte.
	 */
	public int readStatus()
	{
		try
		{
			readResponse();
		} catch (Exception e1)
		{
			System.out.println("Could not read status from respose");
		}		
		return m_nStatus;
	}
	   
	public void powerOff() throws Exception
	{
		if(!m_IsLoaded)
		{
			throw new Exception("HIDWrapper library is not loaded");
		}
		
		System.out.println("power OFF from HID camera");
		
		if(m_dev != null)
		{
			m_dev.write(new byte[] {0, 0});
			// Unlike UnSelect, no response is read and the device stays open.
			Thread.sleep(200);
		}
	}
	
	/**
	 * Sends the power-off report, drains the response, then closes the device and releases the
	 * manager. Nulling both makes a second call only print that the device is already closed.
	 */
	public void UnSelect() throws Exception
	{
		if(!m_IsLoaded)
		{
			System.out.println("HIDWrapper library is not loaded");
			throw new Exception("HIDWrapper library is not loaded");
		}
		
		System.out.println("Unload HID device");
		
		if(m_dev != null)
		{
			System.out.println("Setting power off");
			try
			{
				m_dev.write(new byte[] {0, 0});
			}
			catch(Exception ex)
			{
				System.out.println("Exception: Could not write power off");
			}
			
			try
			{
				Thread.sleep(200);
			}
			catch(Exception ex)
			{
			}	
			
			try
			{
				readResponse();
			} catch (IOException e1)
			{
				System.out.println("Could not read respose");
			}			
			
			try
			{
				Thread.sleep(200);
			}
			catch(Exception ex)
			{
			}	
			
			try
			{
				m_dev.close();
				m_mgr.release();
				m_dev = null;
				m_mgr = null;
			}
			catch(Exception ex)
			{
				System.out.println("Exception: Could not close device/release HID manager");
			}
			
			try
			{
				Thread.sleep(200);
			}
			catch(Exception ex)
			{
			}			
		}
		else
		{
			System.out.println("Device was already closed & unloaded");
		}
	}		
	
    
    static public void main(String args[])
    {
	    
	    final HIDWrapper twwr;
   	 	twwr = new HIDWrapper();
	    
         Thread thr = new Thread(new Runnable()
         {
        	 
      		// Even when PrintAlive fails and UnSelect has already run, the thread still waits 8 s
      		// and calls UnSelect again. That second call finds m_dev null, unless UnSelect throws
      		// because the library is not loaded, in which case the process exits.
      		public void run()
      		{      			      			      			
      			try
				{
					twwr.Initialize();
				} catch (Throwable e)
				{                    			
					System.out.println("Could not open HID manager");
				}
      			
      			int nRet = 0;
      			bRunning = true;
    			try
    			{
    				nRet = twwr.OpenDevice();
    				if(nRet == 1)    				
    					System.out.println("HID manager opened");
    				else
    					System.out.println("Could not open HID manager");
    			}
    			catch(Exception ex)
    			{
    				System.out.println("Exception: Could not open HID manager");
    			}  
    			
    			
    			try
				{
            		twwr.PrintAlive();
				} catch (Exception e)
				{
					System.out.println("Could not set POWER on. HID camera not connected?");
					
					try
					{
						twwr.UnSelect();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						System.out.println("Unselect Exception: Program ended");
						bRunning = false;
					}
					System.out.println("PrintAlive Exception: Program ended");
					bRunning = false;
				}    			

    	// keep the device open for a while before unselecting it
    	try
        {
    	   Thread.sleep(8000);
        }catch(Exception ex){}


      			try
    			{
    				twwr.UnSelect();
    			}
    			catch(Exception ex)
    			{
    				ex.printStackTrace();
    				System.out.println("Unselect exception: Program ended");
    				bRunning = false;
    				System.exit(0);
    			}    

    			bRunning = false;
    			bStarted = false;
      		}
      	});
         
		
  		thr.start();
 
  		bStarted = true;
  		// Polls every 2 s until the worker clears both flags; bStarted is set here so the loop
  		// runs even before the worker sets bRunning.
  		while(bRunning || bStarted)
  		{  			
  			try
			{
		    		System.out.println("Sleeps 2 seconds");
			  		Thread.sleep(2000);	
			}
		  	catch(Exception ex){}  			
  		}
  		
  		System.out.println("Thread ended. Wait for wrapper reads and prints all status messages and infos");
	  	try
		{
	    	System.out.println("Sleeps 5 seconds");
		  	Thread.sleep(5000);	
		}
	  	catch(Exception ex){}  		  	
	  	System.out.println("Program ended");
    }
}
