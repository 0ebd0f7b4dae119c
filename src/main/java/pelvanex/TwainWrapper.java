package pelvanex;

import belsatec.res.img.ResImg;
import belsatec.tools.RxClientTools;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;

/**
* <b>Twain wrapper class</b>
*
*/

public class TwainWrapper 
{
  public static final int STATUS_OK                             = 1;
  public static final int STATUS_PMLIB_NOT_LOADED               = 2;
  public static final int STATUS_TWAINLIB_NOT_LOADED            = 3;
  public static final int STATUS_VERSION_CONFLICT               = 4;
  public static final int STATUS_CREATE_WINDOW_FAILED           = 5;
  public static final int STATUS_OPEN_DSM_FAILED                = 6;
  public static final int STATUS_DISPLAY_UI_FAILED              = 7;
  public static final int STATUS_OPEN_DSOURCE_FAILED            = 8;
  public static final int STATUS_GET_IMAGE_INFO_FAILED          = 9;
  public static final int STATUS_COMPRESSSION_NOT_SUPPORTED     = 10;
  public static final int STATUS_UNSUPPORTED_BIT_COUNT          = 11;
  public static final int STATUS_TRANSFER_ABORTED               = 12;
  public static final int STATUS_TRANSFER_FAILED                = 13;
    
  public static final int LIB_VERSION_MAJOR 					= 1;
  public static final int LIB_VERSION_MINOR 					= 4;
  
  public static final int FORMAT_TIFF 							= 0;
  public static final int FORMAT_JPEG 							= 1;
  public static final int FORMAT_BMP  							= 2;
  
  private static boolean m_IsLoaded = false;
  
  private static final String LIB_PMTWAIN = "PmTwainJ";
  private static final String LIB_PMTWAIN_64 = "PmTwainJ_64";
  
  static 
  {
	// Если процесс 64-битный и 32-битной java нет, загружаем 64-битную dll.  
	String javaCmd = RxClientTools.get32bitJavaCmd();
	
	String libName = LIB_PMTWAIN;
	if (RxTools.is64bitWindowsProcess() && javaCmd == null)
		libName = LIB_PMTWAIN_64;
	
    try
    {
    	RxLogWriter.writeLogMsg("Loading library " + libName, false);
    	
    	System.loadLibrary(libName);
    	m_IsLoaded = true;
    }
    catch(UnsatisfiedLinkError  e)
    {
    	RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
    }
 }
  
  /**
   * Проверить, загружена ли библиотека.
   * @return boolean TRUE, если загружена. 
   */
  public static boolean isLoaded() {
	  return m_IsLoaded;
 }
    
  /**
   * Init the twain driver with the specified Version.
   * @exception Exception.
   */
  public void init()  throws Exception 
  {
	if (!m_IsLoaded) {
	    throw new Exception("TWAIN library is not loaded");
	}

    // The native call fills ret with version numbers. ret[0] is the major version and ret[1] the
    // minor; the last two entries are not read here.
    int[] ret = {0, 0, 0, 0};
    RomexisVersion v = new RomexisVersion();
    
    if (Initialize(v.getMajor(), v.getMinor(), ret) != 1)
    {
        String strErr = "Failed to initialize TWAIN library";
        RxLogWriter.writeLogMsg(strErr, false);
        
        // Clearing the flag makes every later guarded call fail fast instead of calling into a
        // library that rejected initialization.
        m_IsLoaded = false;
        throw new Exception(strErr);
    }
    
    // Only the major version has to match. A library reporting 1.x with any minor version is
    // accepted.
    if(ret[0] !=  LIB_VERSION_MAJOR) 
    {
        String strErr = "Version Conflict. Library version is: " + ret[0] + "." + ret[1] + " Required version: " + LIB_VERSION_MAJOR + "." + LIB_VERSION_MINOR;
        RxLogWriter.writeLogMsg(strErr, false);
        
        m_IsLoaded = false;
        throw new Exception(strErr);
    }
  }
  
  /**
   * Initiate the process for image acquisition. 
   * User selects the source in source selection dialog box.
   * After selection the source is used for data acquisition.
   * @exception Exception.
   */
  public void selectSource() throws Exception 
  {
	if (!m_IsLoaded) {
	    throw new Exception("TWAIN library is not loaded");
	}

    int nRes = SelectSource();
    if(nRes!=STATUS_OK)
      throwPmTwainErr(nRes);
  }
  
  /**
   * Set the source to be used by its name.
   * @exception Exception.
   */
  public void setSource(String sourceName) throws Exception 
  {
	if (!m_IsLoaded) {
	    throw new Exception("TWAIN library is not loaded");
	}

    int nRes = SetSource(sourceName); 
    if(nRes!=STATUS_OK)
      throwPmTwainErr(nRes);
  }
  
  /**
   * Acquire an image from the source and save it in the given format.
   * @return name of the saved file.
   * @exception Exception.
   */
  public String acquire(int nImageFormat, int nFlags) throws Exception 
  {
    int[] nStatus = {0};
    String nFileName = null;
    
    // The native side reports its error code through nStatus[0], because the return value is the
    // file name.
    nFileName = AcquireAndSave(nImageFormat,nStatus,nFlags);
    if(nFileName == null)
      throwPmTwainErr(nStatus[0]);
    
    return nFileName;
  }

  /**
   * Acquire an image for the given study.
   * @exception Exception.
   */
  public String acquireStudy(int nImageFormat, int nStudyNumber, int nFlags) throws Exception 
  {
    int[] nStatus = {0};
    String nFileName = null;
    
    // Same contract as acquire(): null result, with the code in nStatus[0].
    nFileName = AcquireForStudy(nImageFormat,nStatus,nStudyNumber,nFlags);
    if(nFileName == null)
      throwPmTwainErr(nStatus[0]);
    
    return nFileName;
  }
  
  /**
   * Get the names of the TWAIN sources available in the system.
   * @exception Exception.
   */
  public String getSourceNames() throws Exception 
  {
    String sSourceNames = null;
    
    // GetSourceNames takes no status array, so there is no error code and a generic error is thrown.
    sSourceNames = GetSourceNames();
    if(sSourceNames == null)
    {
      throw new Exception("Failed to get TWAIN source names");
    }

    return sSourceNames;
  }
  
  /**
   * Throw an Exception for PmTwain error.
   * @exception Exception.
   */
  private void throwPmTwainErr(int errCode) throws Exception 
  {
    String sErr = null;
    
    switch(errCode) 
    {
      case(STATUS_PMLIB_NOT_LOADED):
        sErr = "Failed to load library PmTwainJ";
        break;
      case(STATUS_TWAINLIB_NOT_LOADED):
        sErr = "Failed to load TWAIN library";
        break;
      case(STATUS_CREATE_WINDOW_FAILED):
        sErr = "Failed to create a window for TWAIN";
        break;
      case(STATUS_OPEN_DSM_FAILED):
        sErr = "Failed to open TWAIN data source manager";
        break;
      case(STATUS_DISPLAY_UI_FAILED):
        sErr = "Failed to display user interface";
        break;
      case(STATUS_OPEN_DSOURCE_FAILED):
        sErr = "Failed to open TWAIN default data source";
        break;
      case(STATUS_GET_IMAGE_INFO_FAILED):
        sErr = "Unable to obtain image information (acquire)";
        break;
      case(STATUS_COMPRESSSION_NOT_SUPPORTED):
        sErr = "Only uncompressed images are supported currently";
        break;
      case(STATUS_UNSUPPORTED_BIT_COUNT):
        sErr = "Unsupported bit count. 8,16 or 24 bits per pixel are supported currently";
        break;
      case(STATUS_TRANSFER_ABORTED):
        sErr = "User aborted transfer or failure (acquire)";
        break;
      case(STATUS_TRANSFER_FAILED):
        sErr = "Could not save image to file";
        break;
      default:
    }

    if (sErr != null)
    {
    	// The log line is prefixed with the localized TWAIN error text, but the exception carries
    	// only the English message.
    	RxLogWriter.writeLogMsg(ResImg.T_TWAIN_ERROR + " " + sErr, true);
    	throw new Exception(sErr);
    }
    
  }
  
  /**
   * Each native method is bound by name and signature to the loaded library. Renaming one or
   * changing its parameters breaks linking at the first call.
   */
  private native int      Initialize(int majorV, int minorV, int[] returnV);
  private native int      SelectSource(); 
  private native String   AcquireAndSave(int imgFormat,int[] status,int flags);
  private native String   AcquireForStudy(int imgFormat,int[] status,int studyNumber,int flags);
  private native String   GetSourceNames(); 
  private native int      SetSource(String sName); 

  public static void main(String[] args) 
  {
    TwainWrapper proc = new TwainWrapper();
    try{
      proc.init();
      // Format 0 is FORMAT_TIFF; -1 is passed unchanged as the flags argument.
      String name = proc.acquire(0, -1);
      System.out.println("File: "+name);
    }catch(Throwable ex){
      System.out.println(ex);
    }
  }
}
