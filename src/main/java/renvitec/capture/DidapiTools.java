/*
 * Static helpers that turn Didapi values into application keys, parameter lists and message
 * strings. The mapping methods compare their inputs against fixed codes and return -1 or null when
 * nothing matches. getParamsFromDidapi walks every parameter index the wrapper reports and copies
 * the readable values into ImageParam objects. No state is shared, and the private constructor
 * blocks instantiation.
 */
package renvitec.capture;

import java.util.LinkedList;

import belsatec.res.img.ResImg;

import sellemex.types.CImage;
import sellemex.typesg.ImageParam;

import branovo.DidapiWrapper;

/**
 * Some helper functions for the didapi functions
 */ 
public class DidapiTools {
    
    private DidapiTools() {
    }
    
    /**
     * Checks if the given image was taken with the bitewing program
     * @param image image to check
     * @return true if the given image was taken with the bitewing program
     */
    public static boolean isBitewingProgram(CImage image) {
        boolean result = false;
        // image must be non-null because getImageParam is called on it; a missing parameter 1000
        // yields false.
        ImageParam imgparam = image.getImageParam(1000);
        if (imgparam != null) {
            //ImageParam has double value as default
            int iParamValue = (int) imgparam.getDoubleValue();
            if ((iParamValue == 4000) ||
                (iParamValue == 4000)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns the key of the given bit depth
     * @param bitDepth bit depth to check
     * @return the key suitable for the given bit depth, -1 if none
     */
    public static int getBitDepthKey(int bitDepth) {
        // Example: bitDepth 2 gives 125, while 0 or anything above 3 gives -1.
        if (bitDepth == 1){
            return 110;
        }
        if (bitDepth == 2){
            return 125;
        }
        if (bitDepth == 3) {
            return 140;
        }
        return -1;
    }
    
    /**
     * Returns the Settings key of the custom preprocessing enabled setting
     * @param sensorType sensor type to check
     * @param sensorSubType sensor sub type to check
     * @return the Settings key suitable for the given sensor, -1 if none
     */
    public static int getCustomPreprocessingEnabledSettingsKey(int sensorType, int sensorSubType) {
        // The sub type matters only for sensor type 1. Type 1 with sub type 20 gives 1303, type 1
        // with any other sub type gives 1300, and types 2 and 3 ignore the sub type.
        if (sensorType == 1) {
            if(sensorSubType == 20) {
                return 1303;
            }
            return 1300;
        }
        if (sensorType == 2) {
            return 1302;
        }
        if (sensorType == 3) {
            return 1301;
        }
        return -1; //no key
    }
    
    /**
     * Converts all current didapi parameters into a LinkedList of ImageParam
     * @param w didapiwrapper of the current device
     * @return LinkedList with all current didapi parameters
     */
    public static LinkedList<ImageParam> getParamsFromDidapi(DidapiWrapper w) {
        // A null wrapper gives an empty, modifiable list rather than null, so callers can iterate
        // without a check.
        if(w == null) {
            return new LinkedList<ImageParam>();
        }
        // Indices run from 0 to GetMaxParam() - 1; a value of 0 or less leaves the list empty.
        int maxparam = w.GetMaxParam();
        // One-element out-parameter arrays reused across iterations; each value is copied into its
        // ImageParam before the next read overwrites it.
        double[] pDParam = new double[1];
        short[] pResult = new short[1];
        LinkedList<ImageParam>imgparams = new LinkedList<ImageParam>();
        for(int i = 0; i < maxparam; i++) {
            short type = w.GetParamType(i);
            
            // Type 0 values are read as doubles and kept only when GetDParam returns 1.
            if (type == 0) {
                int iRet = w.GetDParam(i, pDParam);
                if(iRet == 1) {
                    ImageParam param = new ImageParam();
                    param.setParamNumber(i);
                    param.setDoubleValue(pDParam[0]);
                    imgparams.add(param);
                }
            } else if (type == 1) {
                // String reads report success through pResult[0] rather than the return value;
                // only 1 keeps the entry.
                String sResult = w.GetSParam(i, pResult);
                if(pResult[0] == 1) {
                    ImageParam param = new ImageParam();                    
                    param.setParamNumber(i);
                    param.setStringValue(sResult);
                    imgparams.add(param);
                }
            } else if (type == 2) {
                // Of the type 2 parameters, only index 508 is read, as a double; every other type
                // 2 index and any other type code is skipped.
                if(i == 508) { 
                    int iRet = w.GetDParam(i, pDParam);
                    if(iRet == 1) {
                        ImageParam param = new ImageParam();
                        param.setParamNumber(i);
                        param.setDoubleValue(pDParam[0]);
                        imgparams.add(param);
                    }
                }
            }
        }
        return imgparams;
    }
    
    /**
     * Maps a Didapi return code to a localised message text. Codes not listed, such as 0, 1, 11 or
     * 43, leave retMsg unset, so callers get null.
     */
    public static String getErrorMsg(int err) {
        String retMsg = null;         
        switch(err) {
            case 2:    retMsg = ResImg.E_MSG_DIDAPI_DEV_NOT_PRESENT;   break;
            case 3:    retMsg = ResImg.E_MSG_DIDAPI_NOT_INITIALIZED;   break;
            case 4:    retMsg = ResImg.E_MSG_DIDAPI_OS_ERROR;   break;
            case 5:    retMsg = ResImg.E_MSG_DIDAPI_GRAB_TIMEOUT;   break;
            case 6:    retMsg = ResImg.E_MSG_DIDAPI_TRANSFER_ERROR;   break;
            case 7:    retMsg = ResImg.E_MSG_DIDAPI_GRAB_NOT_READY;   break;
            case 8:    retMsg = ResImg.E_MSG_DIDAPI_GRAB_BUSY;   break;
            case 9:    retMsg = ResImg.E_MSG_DIDAPI_GRAB_DONE;   break;
            case 10:   retMsg = ResImg.E_MSG_DIDAPI_BAD_PARAM_INDEX;   break;
            case 12:   retMsg = ResImg.E_MSG_DIDAPI_BAD_PARAM_OPERATION; break;
            case 13:   retMsg = ResImg.E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS;   break;
            case 14:   retMsg = ResImg.E_MSG_DIDAPI_DEV_NOT_CALIBRATED;   break;
            case 15:   retMsg = ResImg.E_MSG_DIDAPI_CALIB_FAILURE;   break;
            case 16:   retMsg = ResImg.E_MSG_DIDAPI_FILE_NOT_OPENED;   break;
            case 17:   retMsg = ResImg.E_MSG_DIDAPI_FILE_WRITE_FAILURE;   break;
            case 18:   retMsg = ResImg.E_MSG_DIDAPI_HW_NOT_PRESENT;   break;
            case 19:   retMsg = ResImg.E_MSG_DIDAPI_BAD_MODE;   break;
            case 20:   retMsg = ResImg.E_MSG_DIDAPI_BAD_PROG;   break;
            case 21:   retMsg = ResImg.E_MSG_DIDAPI_IMAGE_UNFINISHED;   break;
            case 22:   retMsg = ResImg.E_MSG_DIDAPI_OUT_OF_MEMORY;   break;
            case 23:   retMsg = ResImg.E_MSG_DIDAPI_MISSING_TEMP_DIR;   break;
            case 24:   retMsg = ResImg.E_MSG_DIDAPI_NO_IMAGE_DATA;   break;
            case 25:   retMsg = ResImg.E_MSG_DIDAPI_WARNING_OLD_CAL_FILE;   break;
            case 26:   retMsg = ResImg.E_MSG_DIDAPI_INCORRECT_PASSWORD;   break;
            case 27:   retMsg = ResImg.E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED;   break;
            case 28:   retMsg = ResImg.E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED;   break;
            case 29:   retMsg = ResImg.E_MSG_DIDAPI_XRAY_BUSY;   break;
            case 30:   retMsg = ResImg.E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY;   break;
            case 31:   retMsg = ResImg.E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME;   break;
            case 32:   retMsg = ResImg.E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION;   break;
            case 33:   retMsg = ResImg.E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD;   break;
            case 34:   retMsg = ResImg.E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS;   break;
            case 35:   retMsg = ResImg.E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA;   break;
            case 36:   retMsg = ResImg.E_MSG_DIDAPI_VALUE_NOT_AVAILABLE;   break;
            case 37:   retMsg = ResImg.E_MSG_DIDAPI_CANNOT_SET_PARAMETER;   break;
            case 38:   retMsg = ResImg.E_MSG_DIDAPI_DEVICE_NOT_SELECTED;   break;
            case 39:   retMsg = ResImg.E_MSG_DIDAPI_INVALID_PARAMETER_VALUE;   break;
            case 40:   retMsg = ResImg.E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY;   break;
            case 41:   retMsg = ResImg.E_MSG_DIDAPI_REMOVE_3D_SENSOR;   break;
            case 42:   retMsg = ResImg.E_MSG_DIDAPI_TOO_OLD_DEVICE_SW;   break;
            case 100:  retMsg = ResImg.E_MSG_DIDAPI_BAD_PARAM_VALUE;   break;
        }
        return retMsg;        
    }
    
}
