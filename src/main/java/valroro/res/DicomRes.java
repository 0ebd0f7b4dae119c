/*
 * Reads a fixed set of message strings from the valroro.res.DicomRes resource bundle once, when
 * the class is initialized, and publishes each as a public static final constant under the same
 * key name. A static helper loads icons from the classpath relative to this class. The class
 * cannot be instantiated.
 */
package valroro.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/**
 * Resources file.<br>
 */
public class DicomRes extends RxRes {
static{
	// The bundle is fetched once and every key below is read from it. These assignments may come
	// before the field declarations because Java allows a simple-name assignment to a
	// later-declared static field inside an initializer.
	ResourceBundle res = getResBundle("valroro.res.DicomRes");
	 // Each constant is a blank final, so it must be assigned exactly once in this block. A new
	 // key needs both a declaration below and an assignment here, or compilation fails.
	 T_QR = getResString(res, "T_QR");
	 T_QR_REFUSED_OUT_OF_RESOURCES = getResString(res, "T_QR_REFUSED_OUT_OF_RESOURCES");
	 T_QR_REFUSED_OUT_OF_RESOURCES_1 = getResString(res, "T_QR_REFUSED_OUT_OF_RESOURCES_1");
	 T_QR_RETRIEVE = getResString(res, "T_QR_RETRIEVE");
	 T_QR_REFUSED_OUT_OF_RESOURCES_2 = getResString(res, "T_QR_REFUSED_OUT_OF_RESOURCES_2");
	 T_QR_REFUSED_MOVE_DEST_UNKNOWN = getResString(res, "T_QR_REFUSED_MOVE_DEST_UNKNOWN");
	 T_QR_FAILED_SOP_CLASS_MISMATCH = getResString(res, "T_QR_FAILED_SOP_CLASS_MISMATCH");
	 T_QR_FAILED_UNABLE_TO_PROCESS = getResString(res, "T_QR_FAILED_UNABLE_TO_PROCESS");
	 T_QR_CANCEL = getResString(res, "T_QR_CANCEL");
	 T_QR_WARNING = getResString(res, "T_QR_WARNING");
	 T_QR_SUCCESS = getResString(res, "T_QR_SUCCESS");
	 T_QR_PENDING = getResString(res, "T_QR_PENDING");
	 T_QR_SUB_OPS_REMAINING = getResString(res, "T_QR_SUB_OPS_REMAINING");
	 T_QR_FINISHED_WITH_STATUS = getResString(res, "T_QR_FINISHED_WITH_STATUS");
	 T_QR_SERIES_INSTANCE_UID = getResString(res, "T_QR_SERIES_INSTANCE_UID");
	 T_QR_SF_CT_ADDED_TO_STACKING_LIST = getResString(res, "T_QR_SF_CT_ADDED_TO_STACKING_LIST");
	 T_QR_STACKING_SINGLE_FRAME_CT = getResString(res, "T_QR_STACKING_SINGLE_FRAME_CT");
	 T_QR_ONLY_ONE_FRAME_IN_SF_CT = getResString(res, "T_QR_ONLY_ONE_FRAME_IN_SF_CT");
	 T_QR_SF_CT_STACKING_FAILED = getResString(res, "T_QR_SF_CT_STACKING_FAILED");
	 T_QR_SF_CT_STACKING_SUCCESSFUL = getResString(res, "T_QR_SF_CT_STACKING_SUCCESSFUL");
	 T_QR_STORING_SF_CT_TO_DB_FAILED = getResString(res, "T_QR_STORING_SF_CT_TO_DB_FAILED");
	 T_QR_PLEASE_WAIT= getResString(res, "T_QR_PLEASE_WAIT");
}

public static final String
	 T_QR,	
	 T_QR_REFUSED_OUT_OF_RESOURCES,
	 T_QR_REFUSED_OUT_OF_RESOURCES_1,
	 T_QR_RETRIEVE,
	 T_QR_REFUSED_OUT_OF_RESOURCES_2,
	 T_QR_REFUSED_MOVE_DEST_UNKNOWN,
	 T_QR_FAILED_SOP_CLASS_MISMATCH,
	 T_QR_FAILED_UNABLE_TO_PROCESS,
	 T_QR_CANCEL,
	 T_QR_WARNING,
	 T_QR_SUCCESS,
	 T_QR_PENDING,
	 T_QR_SUB_OPS_REMAINING,
	 T_QR_FINISHED_WITH_STATUS,
	 T_QR_SERIES_INSTANCE_UID,
	 T_QR_SF_CT_ADDED_TO_STACKING_LIST,
	 T_QR_STACKING_SINGLE_FRAME_CT,
	 T_QR_ONLY_ONE_FRAME_IN_SF_CT,
	 T_QR_SF_CT_STACKING_FAILED,
	 T_QR_SF_CT_STACKING_SUCCESSFUL,
	 T_QR_STORING_SF_CT_TO_DB_FAILED,

	 T_QR_PLEASE_WAIT;
	 
	/**
	 * Private constructor.
	 */
	private DicomRes(){
	//nop
}	
	
/**
 * Loads icon.<br>
 * @param resource resource path of the icon
 * @return ImageIcon
 */
public static ImageIcon loadIcon(String resource) {
	// getResource resolves a path without a leading slash relative to the valroro/res package, and
	// a path with a leading slash from the classpath root.
	return new ImageIcon(DicomRes.class.getResource(resource));
	}
}
