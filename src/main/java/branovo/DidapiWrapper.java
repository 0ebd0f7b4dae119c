package branovo;

import ralradex.tools.RxTools;

/**
 * Wrapping the JNI interface to didapi.
 */
public class DidapiWrapper
{
  /** Operation completed successfully.
      This means also that image is grabbed.  */
public static final short DIDAPI_OK                            =			1;

/** There is no sensor connected. Check sensor connection or proper driver.  */
public static final short DIDAPI_DEV_NOT_PRESENT               =			2;

/** You have called function which is not applicable when grabbing is not already initialized. Call Initialize() or InitGrabbing(). */
public static final short DIDAPI_NOT_INITIALIZED      			 =		3;

/** Operating system error. Fatal error. Device driver or something else. Check installation.  */
public static final short DIDAPI_OS_ERROR								 =		4;

/** Timeout when waiting for data from device. If this happens pay attention to possible cable failures. */
public static final short DIDAPI_GRAB_TIMEOUT			   	 =		5;

/** Transfer error. If this happens pay attention to cable failures. */
public static final short DIDAPI_TRANSFER_ERROR                =  	6;

/**
 * The status set by these codes is listed under GetDeviceStatus.
 */
public static final short DIDAPI_GRAB_NOT_READY 			     =		7;

public static final short DIDAPI_GRAB_BUSY					   	 =   	8;

/** Grabbing completed. Grabbing is closed. If you want to call more exposure(s), initialize grabbing again. */
public static final short DIDAPI_GRAB_DONE						 =   	9;

/** Problem with parameter indexing. Probably some new hardware supports parameter which isnt available
on existing library. So update the library. If the library updated and error still occurs, contact support. */
public static final short DIDAPI_BAD_PARAM_INDEX		 =		10;

/** Illegal parameter value. You have given value which is out of range, or is unknown. */
public static final short DIDAPI_BAD_PARAM_VALUE 		 =		100;

/** Illegal operation. */
public static final short DIDAPI_BAD_PARAM_OPERATION	 =		12;

/** Region of interest is out of the sensor. Fix parameters of ROI.*/
public static final short DIDAPI_ROI_OUT_OF_BOUNDS      =  13;

/** CCD-sensor is not calibrated. CCD-sensor-file is missing. In normal situation there is always an image,
but it is just uncalibrated image. Call SetChipTemperature() before grabbing, affects only to grabbed image.*/
public static final short DIDAPI_DEV_NOT_CALIBRATED     =  14;

/** Calibration failed - not sufficient data in calibration file. Try to calibrate sensor again
using SetChipTemperature(). Call Inquire(Devices|Image) to check calibration status.
Calibration is needed for every sensor at first usage after installation. Call Inquire(Devices|Image)
to check calibration status. Affects only to grabbed image.*/
public static final short DIDAPI_CALIB_FAILURE			 =   15;

/** File is not opened. */
public static final short DIDAPI_FILE_NOT_OPENED					   =	   		16;

/** File write failure. */
public static final short DIDAPI_FILE_WRITE_FAILURE           =  17;

/** This is returned if you use e.g.resolution mode 3, which is onlt available with Taltalor Intraoral sensor,
    but there in no any Taltalor Intraoral sensor installed. */
public static final short DIDAPI_HW_NOT_PRESENT               =  18;

/** Illegal mode. */
public static final short DIDAPI_BAD_MODE                     =  19;

/** Illegal program. */
public static final short DIDAPI_BAD_PROG                     =  20;

/** Image unfinished. ROI done before end of grabbing.*/
public static final short DIDAPI_IMAGE_UNFINISHED			 =		21;

/** Out of memory. */
public static final short DIDAPI_OUT_OF_MEMORY        =  22;

/** Missing temporary directory. */
public static final short DIDAPI_MISSING_TEMP_DIR     =  23;

/** No image data. */
public static final short DIDAPI_NO_IMAGE_DATA        =  24;

/** Warning: Old calibration file */
public static final short DIDAPI_WARNING_OLD_CAL_FILE =  25;

/** Password Incorrect */
public static final short DIDAPI_INCORRECT_PASSWORD	 =	26;

/** Pan sensor not connected */
public static final short DIDAPI_PAN_SENSOR_NOT_CONNECTED =    27;

/** Ceph sensor not connected */
public static final short DIDAPI_CEPH_SENSOR_NOT_CONNECTED =   28;

/**  Xray busy */
public static final short DIDAPI_XRAY_BUSY            =  29;

/** PC comm. disabled in X-ray*/
public static final short DIDAPI_PC_COMM_DISABLED_IN_XRAY =    30;

/**  Unable to resolve host name - wireless only */
public static final short DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME =	   31;

/** Unable to make TCP connection - wireless only */
public static final short DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION =    32;

/** Connection to sensor is bad - wireless only*/
public static final short DIDAPI_CONNECTION_TO_SENSOR_IS_BAD   =    33;

/**  Buffer too small for Params. optionalParams (int*) or optionalParamTypes (short*) is NULL or Params Count is too small.*/
public static final short DIDAPI_BUFFER_TOO_SMALL_PARAMS  =		34;

/** Buffer too small for string data. EXPOSURE_FILE_NAME or ORIGINAL_EXPOSURE_FILE_NAME is given instead of "Set parameter" -parameter buffer to strDataBuffer is NULL or strDataMaxCount is too*/
public static final short DIDAPI_BUFFER_TOO_SMALL_STRINGDATA =  35;

/**
 * Codes 36 to 42 follow the numbered sequence; note that DIDAPI_BAD_PARAM_VALUE is 100 rather than
 * 11.
 */
public static final short DIDAPI_VALUE_NOT_AVAILABLE = 36;
public static final short DIDAPI_CANNOT_SET_PARAMETER = 37;
public static final short DIDAPI_DEVICE_NOT_SELECTED = 38;
public static final short DIDAPI_INVALID_PARAMETER_VALUE = 39;
public static final short DIDAPI_X_RAY_NOT_WORKING_PROPERLY = 40;
public static final short DIDAPI_REMOVE_3D_SENSOR = 41;
public static final short DIDAPI_TOO_OLD_DEVICE_SW = 42;

/** Panoramic camera on-reference mode jaw width information */
public static final short DIDAPI_PAN_JAW_WIDTH_NORMAL      = 0;
/**
 * Jaw width values form a separate domain from the status codes, so 0 here is not an error value.
 */
public static final short DIDAPI_PAN_JAW_WIDTH_LARGE     = 1;
public static final short DIDAPI_PAN_JAW_WIDTH_NARROW     = 2;

/** Panoramic camera on-reference mode jaw form information */
public static final short DIDAPI_PAN_JAW_FORM_NORMAL = 0;
/**
 * Jaw form values; they overlap numerically with the jaw width values and with the device types.
 */
public static final short DIDAPI_PAN_JAW_FORM_SQUARE = 1;
public static final short DIDAPI_PAN_JAW_FORM_PROTRUSIVE = 2;


/** Image depth */
public static final short DIDAPI_DEPTH_BYTE          = 8;
/**
 * Bit depths passed as the bitmode argument of GetImage.
 */
public static final short DIDAPI_DEPTH_WORD          = 16;


/** Image types */
 public static final short DIDAPI_TIFF_8  = 3;
 /**
  * Image types passed as the mode argument of SaveImage and the slice saving method.
  */
 public static final short DIDAPI_TIFF_16 = 4;
 public static final short DIDAPI_JPEG_8  = 7;
 public static final short DIDAPI_JPEG_12 = 8;


/**
 * Device types as reported by InquireDevices; DIDAPI_XRAY_NONE is 100, which is also the initial
 * value of m_nSelectedDevType.
 */
public static final short DIDAPI_XRAY_PAN   = 1;
public static final short DIDAPI_XRAY_CEPH  = 2;
public static final short DIDAPI_XRAY_INTRA = 3;
public static final short DIDAPI_XRAY_NONE  = 100;

/*
 *  	Parameter type enumeration
 */

/** Double. */
public static final short DIDAPI_VALUE_TYPE_DOUBLE           =  0;
/** Unicode string. */
public static final short DIDAPI_VALUE_TYPE_UNICODE_STRING   = 1;

/** Type not defined. */
public static final short DIDAPI_VALUE_TYPE_NOT_DEFINED      = 2;


/**
 * This  is a special string id which is used to get a path
 * where exposures are stored.
 */
public static final int STRID_PATH_IMAGEDIR = 1;
/**
 * This  is a special string id which is used to get a  path for the latest grabbed image.
 */
public static final int STRID_PATH_LATEST_GRABBED_IMG = 2;
/**
 * This string id is used to store grabbed panoramic image
 */
public static final int STRID_PATH_LATEST_GRABBED_IMG_PAN = 3;
/**
 * This string id is used to store grabbed cephx image
 */
public static final int STRID_PATH_LATEST_GRABBED_IMG_CEPH = 4;
/**
 * This string id is used to store grabbed intraoral image
 */
public static final int STRID_PATH_LATEST_GRABBED_IMG_INTRA = 5;
/*
 * This  is a special string id which is used to get a path
 * for application specific settings.
 */

public static final int STRID_PATH_DIDAPI_INI		= 6;
/**
 * Further string ids for getString.
 */
public static final int STRID_PATH_DIDAPIUI_INI    =	7;
public static final int STRID_PATH_DIDAPI_LOG		= 8;
/**
 * Unused in the shown code.
 */
private static final short ENABLE_CALIBRATION = 1;
/**
 * This an ID for a string containing a path where calibration files are kept
 */
public static final int STRID_PATH_CALIBRATION_FILES = 9;


/**
 * This string id is used to get application name
 */
public static final int STRID_MODULE_NAME = 10;


/**
 * String id for getString.
 */
public static final int STRID_PATH_CONFIG_FILES = 11;

public static final int STRID_PATH_DIDAPI_DATA_ROOT = 12;

/**
 * This string id is used to get taltalor system data root path
 */
public static final int STRID_PATH_TALTALOR_DATA_ROOT = 13;


/**
 * String ids 14 to 16 are for getString.
 */
public static final int STRID_DEF_PATH_DIDAPI_LOG		= 14;

public static final int STRID_DEF_PATH_CALIBRATION_FILES = 15;

public static final int STRID_DEF_PATH_CONFIG_FILES = 16;


	static {
		// The native library is loaded once, when the class is initialised; if it cannot be found,
		// class initialisation fails and every later use of the class fails too.
		String libname = "didapiJ";
        // A 64-bit Windows process cannot load a 32-bit library, so the library name must match
        // the process bitness.
        if( RxTools.is64bitWindowsProcess () )
        {
          libname = "didapiJ_64";
        }
        System.loadLibrary (libname);
	}

  /**
   * Static, so all wrapper instances share one selected device, one resolution mode and one
   * grabbing flag. No synchronisation is done.
   */
  private static short	m_nSelectedDevType = 100;	// note: this value matches the default constant DIDAPI_XRAY_NONE stored in variable here

  /**
   * Holds the native resolution mode after mapping, not the caller's 0/1/2 mode.
   */
  private static short	m_nResolutionMode = 0;		// resolution mode (device specifics)
  

  // non-public variables
  private static boolean	m_bIsGrabbing = false;

  /**
   * Reads the static flag, so the result is the same for all instances.
   */
  public boolean isGrabbing()
  {
    return m_bIsGrabbing;
  }

  /**
   * Tries to find and select a device.
   * @param deviceType - DIDAPI_XRAY_x
   * @return DIDAPI_OK if device found and selected, otherwise an error code
   */
  public short findAndSelectDevice(short deviceType)
  {
  	// already selected?
  	if ( deviceType == m_nSelectedDevType )
  	{
  		// Selecting the already-selected type returns at once, even while grabbing, without
  		// querying the devices again.
  		return DIDAPI_OK;
  	}

  	int i;
  	short ret;
  	// Stays -1 when no device of the requested type is found.
  	short devIndex = -1;

  	short[] pType = {0};
  	short[] pHwRev = {0};
  	short[] pSwRev = {0};

    // Grabbing is stopped before switching devices; its result is ignored and the flag is cleared
    // either way.
    if (m_bIsGrabbing)
    {
       FinishGrabbing();
       m_bIsGrabbing = false;
    }

  	// query all devices
  	ret = DIDAPI_OK;
  	// The loop ends at the first index that returns something other than OK, so devices are
  	// assumed to have consecutive indexes starting at 0.
  	for ( i=0; ret == DIDAPI_OK; i++ )
  	{
        // The three arrays need at least one element; the native call writes into element 0.
        ret=InquireDevices((short)i, pType, pHwRev, pSwRev);
  		if ( ret == DIDAPI_OK )
  		{
  		  // device found from this index?
  		  if ( pType[0] == deviceType )
  		  {
  		    // yes, store index
  		    devIndex=(short)i;
  		    // The first matching index wins when several devices share a type.
  		    break;
  		  }
  		}
  	}

  	if ( devIndex == -1 )
  	{
  		// Returned both when no devices exist and when none has the wanted type; the previous
  		// selection stays recorded.
  		return DIDAPI_DEV_NOT_PRESENT;
  	}

  	// ok, select the device
  	ret=SelectDevice(devIndex);
  	// On failure the stored type is left unchanged, so it may not match the native side.
  	if (ret != DIDAPI_OK)
  	{
  		return ret;
  	}

    // store device type
  	m_nSelectedDevType = deviceType;

    if (m_nSelectedDevType == DIDAPI_XRAY_INTRA)
    {
      // Only the Java-side value is set here; SetDevResolution is not called, so the device keeps
      // whatever mode it had. Other device types leave the previous mode.
      m_nResolutionMode = 2;
    }

    else if (m_nSelectedDevType == DIDAPI_XRAY_PAN)
    {
      m_nResolutionMode = 4;
    }
    else if (m_nSelectedDevType == DIDAPI_XRAY_CEPH)
    {
      m_nResolutionMode = 4;
    }

  	return DIDAPI_OK;
  }

  /**
   * Logically UNselect the selected device.
   */
  public void unselectDevice()
  {
  	// logically unselect device
    SelectDevice(DIDAPI_XRAY_NONE);
    // The stored type is reset even if the native call fails, because its return value is ignored.
    // SelectDevice receives 100 here as an index, not a device type.
    m_nSelectedDevType = DIDAPI_XRAY_NONE;
  }

  /**
   * Returns currently selected device type.
   * @return Device type, see value DIDAPI_XRAY_x constants above
   */
  public short getSelectedDevType()
  {
    return m_nSelectedDevType;
  }

  /**
   * Sets sensor resolution mode
   * @param mode requested resolution mode
   * @return DIDAPI_OK or error code
   */
  public short setResolution(short mode)
  {
    int realMode = 0;
    short ret;

    // Maps the caller's mode 0/1/2 to the native modes. With an intraoral device: 0 gives 2 and
    // anything else gives 1. With other devices: 0 gives 4, 1 gives 3 and anything else gives 2;
    // this also applies when no device is selected.
    if (m_nSelectedDevType == DIDAPI_XRAY_INTRA)
    {
        // intraoral sensor has two resolution modes

      if (mode == 0)
      {
        realMode = 2;
      }
      else
      {
        realMode = 1;
      }
    }
    else
    {
        // other devices have three resolution modes

      if (mode == 0)
      {
        realMode = 4;
      }
      else if (mode == 1)
      {
        realMode = 3;
      }
      else
      {
        realMode = 2;
      }
    }

    ret = SetDevResolution((short)realMode);
    // The stored mode changes only when the native call succeeds.
    if (ret == DIDAPI_OK)
    {
        // keep resolution mode here
  	  m_nResolutionMode = (short)realMode; 
    }

    return ret;
  }


  /**
   * Prepares sensor for exposure.
   */
  public short initExposure()
  {
    short ret = DIDAPI_OK;

    // Calling this twice does not initialise twice; a second call returns OK without a native
    // call.
    if ( !m_bIsGrabbing )
    {
      ret = InitGrabbing();

      // On failure the flag stays false, so a later call tries again.
      if (ret == DIDAPI_OK)
      {
        m_bIsGrabbing = true;
      }
    }

    return ret;
  }



  /**
   * Ends a session. Call this whenever you are ready with sensor connection.
   */
  public short finishExposure()
  {

    short ret = DIDAPI_OK;

    // Without an open grab this returns OK and does nothing.
    if ( m_bIsGrabbing )
    {
      ret = FinishGrabbing();
      // The flag is cleared even if FinishGrabbing fails, so it is not retried.
      m_bIsGrabbing = false;
    }

    return ret;

  }

  /**
 * Wrapper of the native function.
 * @param x the x
 * @param y the y
 * @return the short
 */
public short inquireImage(short[] x,short[] y,short[] z,short[] k,short[] l)
  {
    // Passes -1 for the proposed chip id and resolution mode and 1 for the inquire argument; each
    // array needs at least one element for the native side to write into.
    return InquireImage((short)-1, (short)-1, (short)1,x,y,z,k,l);
  }

  
  
  ///////////////////////////////////////////////
  // JNI interface
  //////////////////////////////////////////////

  /**
   * Begininterface Initialization. InterfaceVersion is returned and function return value is DIDAPI_OK.
   * <p>
   * @param nInterfaceVersion the n interface version
   * @return the short
   */
  public native short Initialize(short[] nInterfaceVersion);
  
  /**
   * End Initialization. No parameters.
   */
public  native  void Exit();

	
  /**
   * Call from a loop to get information about connected sensors.
   * @param nIndex 0.. --- same index used in SelectDevice()
   * @param pType  See device types above (DIDAPI_XRAY_...)
   * @param pHwRev Hardware revision
   * @param pSwRev Device software revision
   * @return DIDAPI_OK if parameters returned, DIDAPI_DEV_NOT_PRESENT if not exists
   */
  private native short InquireDevices(short nIndex, short[] pType, short[] pHwRev, short[] pSwRev);

	
  /**
   * Select device -- nIndex is the same index value used in InquireDevices(..). function return value is DIDAPI_OK.
   * @param nIndex the same index used in InquireDevices()
   * @return the short
   */
  private native short SelectDevice(short nIndex);

  /**
   * Sets the device resolution mode.
   * @param mode device specific resolution mode
   * @return DIDAPI_OK or error code
   */
  private native short SetDevResolution(short mode);

	
	/**
   * Initialize grabbing. The function GetImage will cause images to be grabbed from the selected device. The status is returned to DeviceStatus. DeviceStatus value is DIDAPI_OK.
   * @return DIDAPI_OK -- function return value is
	 * DIDAPI_CALIB_FAILURE calibration failure if calibrated
	 * DIDAPI_DEV_NOT_CALIBRATED device not calibrated
	 * DIDAPI_HW_NOT_PRESENT when required sensor is not installed
	 */
	private native short InitGrabbing();

	   /**
   	* Finish grabbing. Nothing new must be grabbing before InitGrabbing is called again function return value is DIDAPI_OK.
   	* @return the short
   	*/
   	private native short FinishGrabbing();

	   /**
   	* Check device status.
   	* @param pDeviceStatus DeviceStatus value = DIDAPI_GRAB_NOT_READY  device specific grabbing has not been initialized if ready continue
	 * DeviceStatus value = DIDAPI_GRAB_BUSY  device specific status value meaning busy and is not ready
	 * DeviceStatus value = DIDAPI_GRAB_DONE  grabbing has finished and is not ready
	 * DeviceStatus value = DIDAPI_OS_ERROR  error in operating system
	 * DeviceStatus value = DIDAPI_TRANSFER_ERROR  error in data transfer check cabling is not ready
	 * DeviceStatus value = DIDAPI_GRAB_TIMEOUT grabbing timed out check cabling is not ready
	 * DeviceStatus value = DIDAPI_DEV_NOT_PRESENT  sensor not or no longer connected is not ready
	 * DeviceStatus value = DIDAPI_NOT_INITIALIZED  initialization is not complete is not ready
	 * DeviceStatus value = DIDAPI_PAN_SENSOR_NOT_CONNECTED  Only for PANO in smart pan mode
	 * DeviceStatus value = DIDAPI_CEPH_SENSOR_NOT_CONNECTED  Only for CEPH in smart pan mode
	 * DeviceStatus value = DIDAPI_HW_NOT_PRESENT  required sensor not installed
	 * DIDAPI_OK -- function return value is
	 */
	public native short GetDeviceStatus(short[] pDeviceStatus);

	
	/**
 * Calling this function is the last step to finish exposure.
 * It should be called after GetDeviceStatus returns DIDAPI_GRAB_DONE, if full quality is not needed
 * @return -- function return value is DIDAPI_BAD_PARAM_OPERATION if there is some other exposure going on at the same time
 */
public short smartPan_done()
  {
      // The public wrappers only forward to the matching private native methods and add no checks
      // of their own.
      return SmartPan_done();
  }

  /**
   * The function smartPan_layer gets called after smartPan_Done() and returns the images of a layer index.
   * Layer indexes are known after calling smartPan_layer() once. smartPan_layer() returns depth range of 1 - 255
   * and arranges min depth to 1 and max depth to 255 regardless of its original values. Max and min original
   * depths may be queried separately with function smartPan_min_max_layers() . All other layers are scaled to
   * the range accordingly with same scale.
   * @param layer the layer
   * @return the short
   */
  public short smartPan_layer(int layer)
  {
      return SmartPan_layer(layer);
  }

  /**
   * Gets SmartPan layers' minimum and maximum layer IDs.
   * @param minLayer the min layer
   * @param maxLayer the max layer
   * @return the short
   */
  public short smartPan_min_max_layers(int[] minLayer, int[] maxLayer)
  {
      return SmartPan_min_max_layers(minLayer, maxLayer);
  }

/**
* Calling this function is the last step to finish exposure.
* It should be called after GetDeviceStatus returns DIDAPI_GRAB_DONE, if full quality is not needed
 * @return -- function return value is DIDAPI_BAD_PARAM_OPERATION if there is some other exposure going on at the same time
 */
private native short SmartPan_done();


  /**
   * This function gets called after smartPan_Done() and returns the images of a layer index.
   * Layer indexes are known after calling smartPan_layer() once. smartPan_layer() returns depth range of 1 - 255
   * and arranges min depth to 1 and max depth to 255 regardless of its original values. Max and min original
   * depths may be queried separately with function smartPan_min_max_layers() . All other layers are scaled to
   * the range accordingly with same scale.
   * @param Layer the layer
   * @return the short
   */
  private native short SmartPan_layer(int Layer);

  /**
   * Gets SmartPan layers' minimum and maximum layer IDs.
   * @param minLayer the min layer
   * @param maxLayer the max layer
   * @return the short
   */
  private native short SmartPan_min_max_layers(int[] minLayer, int[] maxLayer);

  /**
   * Queries information on the grabbed image; results are returned in the five arrays.
   * @return DIDAPI_OK or error code
   */
  private native short InquireImage(short ProposedChipId, short ProposedResolutionMode, short pInquire1,
    						 short[] pStrucCount1,
      						short[] pStrucCount2, 
      						short[] pStrucCount3, 
      						short[] pStrucCount4, 
      						short[] pStrucCount5 
							);


  /**
 * Re processing image.
 * @param inpath the input file path
 * @param outpath the output file path
 * @param mode the mode
 * @return the short
 */
public native short ReprocessImage(
								String inpath,				// input file path
								String outpath, 				// output file path
								short mode
								);

  /**
 * Save image.
 * @param filepath the filepath
 * @param mode the image type
 * @return the short
 */
public native short SaveImage(
								String filepath, 	// Full path of file where image is saved
								short mode		// Image type to save: DIDAPI_TIFF_16, DIDAPI_JPEG_8 etc.
								);

 

  /**
 * Gets the image.
 * @param imageBuf the image buf
 * @param nth_roi the nth_roi
 * @param nth_slice the nth_slice
 * @param bitmode the bitmode
 * @param defectPixelsShow the defect pixels show
 * @return the short
 */
public native short GetImage(
						byte[]	imageBuf,			// buffer where image is returned
						short		CcdId,
						short		nth_roi,			// Region of interest index
						short		nth_slice,
						short		bitmode,				// Image data to get: DIDAPI_DEPTH_BYTE or DIDAPI_DEPTH_WORD
						short		defectPixelsShow,	// 0,1
						short		mode
						);

  // Function Name : GetMaxParam()
  // Description : Gets number of parameters. 
  /**
 * Gets the max param.
 * @return the int
 */
public native int GetMaxParam();


  //
  // Function Name : GetParamType()
  // call GetMaxParam() first to get count of parameters
  /**
 * Gets the param type.
 * @param pNum the num
 * @return the short
 */
public native short GetParamType(int pNum);
	
	
 

 // Function Name : GetDParam()
  /**
 * Gets the d param.
 * @param pNum the num
 * @param value the value
 * @return the short
 */
public native short GetDParam(int pNum, double[] value );
	
 // Function Name : GetSParam() param value  normal "C" string
 public native String  GetSParam(int pNum, short[] DidapiStatusCode);

	

  // Function Name : SetDParam()
  //
  // Description : Sets parameter 
  /* call GetMaxParam() first to get count of parameters  */
  /** @param param value ..normal Double  */
  public native short SetDParam(int pNum, double param );


  // Function Name : SetSParam()
  //
  // Description : Sets parameter. Requires normal "C" string for parameter value
  /* call GetMaxParam() first to get count of parameters */
  /** @param param value ..normal "C" string  */
  public native short SetSParam(int pNum, String param );

	
	// Function Name : ExposureEnabled() 	 Tests everything before exposure()
	 public native   short ExposureEnabled(short calib);
	 
  // Description : Polls exposure.
 public  native short ExposureDone(short[] done);



/**
 * Native method used through smartPan_save_image_slice.
 */
private native short Save_Image_Slice(
								String filepath, 	// Full path of file where image is saved
								short[] status, 	// status var
								short mode,		// Image type to save: DIDAPI_TIFF_16, DIDAPI_JPEG_8 etc.
								int layer1,
								int[] layers
								);

/**
 * Smart pan save image slice.
 *
 * @param filepath the filepath
 * @param status the status
 * @param mode the mode
 * @param layer1 the layer 1
 * @param layers the layers
 * @return the short
 */
public short smartPan_save_image_slice(
								String filepath, 	// Full path of file where image is saved
								short[] status, 	// status var
								short mode,		// Image type to save: DIDAPI_TIFF_16, DIDAPI_JPEG_8 etc.
								int layer1,
								int[] layers
								)
{
    return Save_Image_Slice(filepath, status, mode, layer1, layers);
}


/**
 * Native method used through smartPan_getAFStatus.
 */
private native short GetAFStatus(int[] statusAF);
/**
 * Smart pan get af status.
 * @param statusAF the status af
 * @return the short
 */
public short smartPan_getAFStatus(int[] statusAF)
{
    return GetAFStatus(statusAF);
}

// smartPan only
private native short GetAFImage(); 
/**
 * Smart pan get af image.
 * @return the short
 */
public short smartPan_getAFImage()
{
    return GetAFImage();
}

// smartPan only
private native short GetTopographyInfo(int[] topoWidth, int[]  topoHeight);
/**
 * Smart pan get topography info.
 * @param topoWidth the topo width
 * @param topoHeight the topo height
 * @return the short
 */
public short smartPan_getTopographyInfo(int[] topoWidth, int[]  topoHeight)
{
    return GetTopographyInfo(topoWidth, topoHeight);
}

// smartPan only
private native short GetTopography(double[]  topo, int  topoWidth, int topoHeight);
/**
 * Smart pan get topography.
 * @param topo the topo
 * @param topoWidth the topo width
 * @param topoHeight the topo height
 * @return the short
 */
public short smartPan_getTopography(double[]  topo, int  topoWidth, int topoHeight)
{
    return GetTopography(topo, topoWidth, topoHeight);
}




  //                                                  ERROR STRING FUNCTION
  // Description : Gets error string. 
  private native String GetErrorString(short errorCode,short[] DidapiStatusCode);
  
  /**
   * The status array needs at least one element; main treats a value of 1 in element 0 as success.
   */
  public String getErrorString(short errorCode,short[] DidapiStatusCode){
  return	GetErrorString( errorCode, DidapiStatusCode);
  }

//                                                   NORMAL STRING STRING
// GetString :  gets normal "C" string  
private native String GetString(int StringID,int[] DidapiStatusCode_ret,short[] DidapiStatusCode);

/**
 * Both status arrays need at least one element for the native side to fill.
 */
public String getString(int StringID,int[] DidapiStatusCode_ret,short[] DidapiStatusCode) 
{ 
	return	GetString( StringID, DidapiStatusCode_ret, DidapiStatusCode);
}


  //Didapi Taltalor version info
  private native short GetVersion(int version,int[] Major,int[] Minor,	int[] Build ,int[] Patch,int[] Revision);

  /**
   * The five output arrays each need at least one element; the value is returned in element 0.
   */
  public short getVersion(int version,int[] Major,int[] Minor,int[] Build ,int[] Patch,int[] Revision){
  	return GetVersion( version, Major, Minor, Build ,  Patch,Revision);
  }


  /**
 * Instantiates a new didapi wrapper.
 */
public DidapiWrapper ()
  {

  }

  /**
   * Manual test driver; it needs real hardware and writes files under c:\temp.
   */
  public static void main (String[] args){

	  DidapiWrapper dw = new DidapiWrapper();
    short[] ifVersionRet = new short[1];
	short j;
	short[] ii = new short[1];
	short[] ii1 = new short[1];
	
	
	// The return value is only printed; the run goes on even if initialisation fails.
	short ret = dw.Initialize(ifVersionRet);
	System.out.println( "ret " + ret +" vers "+ ifVersionRet[0]);
	
	
	
	// Get version of Didapi
	int[] Major= new int[1];
	int[]  Minor= new int[1];
	int[]  Build= new int[1];
	int[]  Patch= new int[1];
	int[]  Revision= new int[1];
	dw.getVersion( 0,Major,Minor,Build,Patch,Revision);
	System.out.println( "getVersion =" + Major[0]+ "   " + Minor[0]+ "   " + Build[0]+ "    " + Patch[0] + "   " + Revision[0]);
	
	String tstr = "";
	int  iStrError = 101;
	// ii1 is shared between calls, so each check reads the status written by the most recent call.
	tstr = dw.getErrorString((short)iStrError,ii1); 
	if(ii1[0] == 1) System.out.println( "Err str code string (" + iStrError + ") =" + tstr);
	else System.out.println( "Error getting errorString!!!");
	
	int [] iii = new int[1];
	int  iStr = 10;
	String tstr1 = "";
	tstr1 = dw.getString(iStr,iii,ii1); 
	if(ii1[0] == 1) System.out.println( "Err str code string (" + iStr + ") =" + tstr1);
	else System.out.println( "Error getting getString!!!");

	
	j = 0;
	short[] dType = new short[1];
	short[] hRev = new short[1];
	short[] swRev = new short[1];
	// This lists the devices directly through the native call, the same way findAndSelectDevice
	// does.
	while ((ret = dw.InquireDevices( j, dType, hRev,swRev)) == DIDAPI_OK)
		{
			System.out.println( "Idx " + j+ " type " + dType[0] + " hwrev " + hRev[0] + " swrev " + swRev[0]);
			j++;
		}
			
	// select the first device
	if(dw.SelectDevice((short)0) == DIDAPI_OK)
	{
		// SelectDevice was called directly, so m_nSelectedDevType is still DIDAPI_XRAY_NONE and
		// the non-intraoral mapping applies: mode 1 becomes native mode 3. InitGrabbing is never
		// called on this path.
		ret = dw.setResolution((short)1); 

		// wait for the image being grabbed
		while(  dw.GetDeviceStatus(ii) != DIDAPI_OK) 
	    {
	    }
		
		// save image to hard disk as 8 bit tiff file
		ret = dw.SaveImage( "c:\\temp\\jdidapi.tif",DIDAPI_TIFF_8);
		
		
		//Smart pan methods
		int status;
		// The status codes are never checked.
		status = dw.smartPan_save_image_slice( "c:\\temp\\jdidapi_smartpan.tif", new short[1], DIDAPI_TIFF_8, 1, new int[10]) ;
		
		status = dw.smartPan_getAFStatus (new int[1]);
		int[] topoWidth = new int[1];
		int[] topoHeight = new int[1];
		status = dw.smartPan_getTopographyInfo( topoWidth, topoHeight );
		status = dw.smartPan_getAFImage();

		status = dw.smartPan_getTopography(new double[5],20,50);
		
		ret = dw.SaveImage( "c:\\temp\\jdidapi_16.tif",DIDAPI_TIFF_16);


		// check the value of various parameters and read their text string
		int nmp = dw.GetMaxParam();
		double[] v = {0};
		short pTyp;
		String pTypStr;
		// GetParamType must only be called with an index below GetMaxParam(); element 0 of v is
		// reused for every value.
		for (int k = 0; k < nmp; k++)
		{
			pTyp = dw.GetParamType(k);
			System.out.println( "Param: " + k + " Type: " + pTyp);
			
			if(pTyp == DIDAPI_VALUE_TYPE_DOUBLE)
			{ 
				ret = dw.GetDParam(k, v);
				if(ret == DIDAPI_OK)
					System.out.println( "\tDParam " + k + " Value: " + v[0]);
				else
					System.out.println( "\tParam " + k + " not available");
			}
			else if(pTyp == DIDAPI_VALUE_TYPE_UNICODE_STRING)
			{
				pTypStr = dw.GetSParam(k,ii1);
				if(ii1[0] == 1)  
					System.out.println( "\tSParam " + k + " Value: " + pTypStr);
				else
					System.out.println( "\tNo param for index " + k);
			}
		}// end for
	}	
		// Reached whether or not device 0 could be selected.
		dw.Exit();
  }

}
