/*
 * Loads the project's translatable UI strings once, when the class is first initialized, and
 * exposes each as a public constant. The bundle field is set first from MESSAGE_FILE through
 * getResBundle inherited from RxRes. The static block then fills every blank final by looking up a
 * bundle key spelled exactly like the constant's name. Callers either read the constants directly
 * or call getString with a key that has no constant.
 */
package ralradex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Translatable strings of the ralradex project.
 */
public class RxText extends RxRes {

    /**
     * Blank finals: Java requires each to be assigned exactly once in the static block below, so a
     * name added here without an assignment there, or assigned twice, will not compile.
     */
    public static final String L_OK, L_CANCEL, L_CONTINUE, L_DONE, L_OPEN, L_CLOSE, L_CHANGE_PWD,
        L_YES, L_YES_TO_ALL, L_NO, L_NO_TO_ALL, L_DONT_SHOW_AGAIN, L_EDIT, L_FIT, L_FIND, L_CLEAR,
        L_REFRESH, L_NEW, L_ADD, L_UPDATE, L_SELECT, L_BROWSE, L_DELETE, L_SAVE, L_RENAME, L_DESCRIPTION,
        L_SETUP, L_RESTORE, L_PRINT, L_PRINT_SETUP, L_INACTIVATE, L_ANY, L_DEFAULT, L_APPLY, L_DATE, L_TIME,
        L_FILENAME, L_SEARCH, L_REMOVE, L_WARNING, L_NAME, L_SCALE, L_WIDTH, L_HEIGHT, L_DEPTH, L_NONE, L_LOW,
        L_MEDIUM, L_MID, L_HIGH, L_MAXIMUM, L_NORMAL, L_ENHANCED, L_IMAGE_TYPE, L_PANORAMIC, L_PANO, L_CEPHALOMETRIC,
        L_CEPH, L_INTRAORAL, L_PROSCANNER, L_INTRA, L_OTHER, L_PHOTO, L_CBCT, L_SURFACE, L_APPROVAL, T_ERR_APPROVAL,
        L_MODALITY, L_ACCESSION_NUMBER;
    
    /**
     * Declared apart from the first list, but filled by the same static block and bound by the
     * same assign-once rule.
     */
    public static final String Q_FILE_EXISTS_OVERWRITE, Q_CANCEL;

    public static final String E_REQ_FIELD_MISSING, E_VALUE_TOO_BIG, E_VALUE_TOO_SMALL, E_ERROR, E_FILE_OPEN,
        E_INVALID_INPUT, E_UPDATE_LOCAL_SETTINGS_FAILED, E_UPDATE_GLOBAL_SETTINGS_FAILED, E_DELETE_FAILED, 
        E_LOGIN_FAILED;

    /**
     * Each of these is looked up under the key of the same name, like every other blank final
     * here.
     */
    public static final String L_UPDATE_BOTH_SETTINGS, L_UPDATE_USER_SETTINGS, L_UPDATE_SERVICE_MODES;
    
    public static final String T_ERR_DB, T_QUESTION, T_CONFIRM_DELETE, T_CONFIRMATION,Q_ARE_YOU_SURE, L_SUCCESS;
    
    public static final String L_CLEAR_SELECTION, L_OPEN_LOG, T_LOG;
    
    /**
     * One constant per snapshot view; adding a view means adding a name here, an assignment in the
     * static block and a matching bundle key.
     */
    public static final String L_SNAPSHOT_EXPLORER_CORONAL, L_SNAPSHOT_EXPLORER_SAGITTAL, L_SNAPSHOT_EXPLORER_AXIAL;
    public static final String L_SNAPSHOT_PANORAMIC_SAGITTAL, L_SNAPSHOT_PANORAMIC_AXIAL, L_SNAPSHOT_PANORAMIC_PANORAMIC;
    public static final String L_SNAPSHOT_IMPLANT_AXIAL, L_SNAPSHOT_IMPLANT_PANORAMIC, L_SNAPSHOT_IMPLANT_SECTIONAL;
    public static final String L_SNAPSHOT_TMJ_AXIAL, L_SNAPSHOT_TMJ_RIGHT_SECTIONAL, L_SNAPSHOT_TMJ_LEFT_SECTIONAL;
    public static final String L_SNAPSHOT_RENDERING;
    
    public static final String L_REFERRING_PHYSICIAN, L_REQUESTING_PHYSICIAN, L_PERFORMING_PHYSICIAN;
    
    public static final String L_CEPH_TRACING;
    
    public static final String L_EMAIL, L_COMPANY, L_CITY, L_FIRST_NAME, L_LAST_NAME, L_MODE;

	/**
	 * Each license message is declared on its own line but loaded like the rest, once, in the
	 * static block.
	 */
	public static final String E_LICENSE_DEACTIVATION_ERROR;

	public static final String E_LICENSE_REACTIVATION_COUNT_ZERO;

	public static final String E_LICENSE_NO_PRIVILEGES;

	public static final String E_OLD_LICENSE_DEACTIVATION_ERROR;

    /**
     * A compile-time constant set inline rather than read from the bundle, so its value does not
     * depend on any loaded resource.
     */
    public static final String C_QUESTION_MARK = "?";

    /**
     * The base name handed to getResBundle; it equals this class's fully qualified name.
     */
    private static final String MESSAGE_FILE = "ralradex.res.RxText";

    /**
     * Must stay above the static block: Java runs static initializers in textual order, and a
     * simple-name read of a static field declared further down inside a static initializer is an
     * illegal forward reference that will not compile.
     */
    private static final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

    static {
	// Every lookup here runs once, on first use of RxText; an unchecked exception thrown by
	// getResString during this block surfaces as ExceptionInInitializerError, and later uses of
	// the class then fail with NoClassDefFoundError.
	L_OK = getResString(bundle, "L_OK");
	L_CANCEL = getResString(bundle, "L_CANCEL");
	L_CONTINUE = getResString(bundle, "L_CONTINUE");
	L_DONE = getResString(bundle, "L_DONE");
	// Assignment order need not match declaration order (L_CLOSE comes before L_OPEN here); only
	// the exactly-once assignment of each final matters to the compiler.
	L_CLOSE = getResString(bundle, "L_CLOSE");
	L_OPEN = getResString(bundle, "L_OPEN");
	L_CHANGE_PWD = getResString(bundle, "L_CHANGE_PWD");
	L_YES= getResString(bundle, "L_YES");
	L_YES_TO_ALL = getResString(bundle, "L_YES_TO_ALL");
	L_NO = getResString(bundle, "L_NO");
	L_NO_TO_ALL = getResString(bundle, "L_NO_TO_ALL");
	L_DONT_SHOW_AGAIN= getResString(bundle, "L_DONT_SHOW_AGAIN");
	L_EDIT = getResString(bundle, "L_EDIT");
	L_FIT = getResString(bundle, "L_FIT");
	L_FIND = getResString(bundle, "L_FIND");
	L_CLEAR = getResString(bundle, "L_CLEAR");
	L_REFRESH = getResString(bundle, "L_REFRESH");
	L_NEW = getResString(bundle, "L_NEW");
	L_ADD = getResString(bundle, "L_ADD");
	L_UPDATE = getResString(bundle, "L_UPDATE");
	L_SELECT = getResString(bundle, "L_SELECT");
	L_BROWSE = getResString(bundle, "L_BROWSE");
	L_DELETE = getResString(bundle, "L_DELETE");
	L_SAVE = getResString(bundle, "L_SAVE");
	L_RENAME = getResString(bundle, "L_RENAME");
	L_DESCRIPTION = getResString(bundle, "L_DESCRIPTION");
	L_SETUP = getResString(bundle, "L_SETUP");
	L_RESTORE = getResString(bundle, "L_RESTORE");
	L_PRINT = getResString(bundle, "L_PRINT");
	L_PRINT_SETUP = getResString(bundle, "L_PRINT_SETUP");
	L_ANY = getResString(bundle, "L_ANY");
	L_INACTIVATE = getResString(bundle, "L_INACTIVATE");
	L_DEFAULT = getResString(bundle, "L_DEFAULT");
	L_APPLY = getResString(bundle, "L_APPLY");
	L_DATE = getResString(bundle, "L_DATE");
	L_TIME = getResString(bundle, "L_TIME");
	L_FILENAME = getResString(bundle, "L_FILENAME");
	L_SEARCH = getResString(bundle, "L_SEARCH");
	L_REMOVE = getResString(bundle, "L_REMOVE");
	L_WARNING = getResString(bundle, "L_WARNING");
	L_NAME = getResString(bundle, "L_NAME");
	L_SCALE = getResString(bundle, "L_SCALE");
	L_WIDTH = getResString(bundle, "L_WIDTH");
	L_HEIGHT = getResString(bundle, "L_HEIGHT");
	L_DEPTH = getResString(bundle, "L_DEPTH");
	L_NONE = getResString(bundle, "L_NONE");
	L_LOW = getResString(bundle, "L_LOW");
	L_MEDIUM = getResString(bundle, "L_MEDIUM");
	L_MID = getResString(bundle, "L_MID");
	L_HIGH = getResString(bundle, "L_HIGH");
	L_MAXIMUM = getResString(bundle, "L_MAXIMUM");
	L_NORMAL = getResString(bundle, "L_NORMAL");
	L_ENHANCED = getResString(bundle, "L_ENHANCED");
	L_IMAGE_TYPE = getResString(bundle, "L_IMAGE_TYPE");
	L_PANORAMIC = getResString(bundle, "L_PANORAMIC");
	L_PANO = getResString(bundle, "L_PANO");
	L_CEPHALOMETRIC = getResString(bundle, "L_CEPHALOMETRIC");
	L_CEPH = getResString(bundle, "L_CEPH");
	L_INTRAORAL = getResString(bundle, "L_INTRAORAL");
	L_PROSCANNER = getResString(bundle, "L_PROSCANNER");
	L_INTRA = getResString(bundle, "L_INTRA");
	L_OTHER = getResString(bundle, "L_OTHER");
	L_PHOTO = getResString(bundle, "L_PHOTO");
	L_CBCT = getResString(bundle, "L_CBCT");
	L_SURFACE = getResString(bundle, "L_SURFACE");
	L_APPROVAL = getResString(bundle, "L_APPROVAL");
	// T_ERR_APPROVAL is declared in the first list and assigned here next to L_APPROVAL; like
	// every entry, its key string repeats its own name.
	T_ERR_APPROVAL = getResString(bundle, "T_ERR_APPROVAL");
	L_MODALITY = getResString(bundle, "L_MODALITY");
	L_ACCESSION_NUMBER = getResString(bundle, "L_ACCESSION_NUMBER");

	// The key strings are plain literals, so renaming a constant does not rename its key; the
	// bundle must carry the key under whatever string is written here.
	Q_FILE_EXISTS_OVERWRITE= getResString(bundle, "Q_FILE_EXISTS_OVERWRITE");
	Q_CANCEL = getResString(bundle, "Q_CANCEL");

	// Assigned in a different order from the declaration list (E_DELETE_FAILED and E_LOGIN_FAILED
	// come before E_INVALID_INPUT), which is allowed because each still gets one assignment.
	E_REQ_FIELD_MISSING= getResString(bundle, "E_REQ_FIELD_MISSING");
	E_VALUE_TOO_BIG= getResString(bundle, "E_VALUE_TOO_BIG");
	E_VALUE_TOO_SMALL= getResString(bundle, "E_VALUE_TOO_SMALL");
	E_ERROR= getResString(bundle, "E_ERROR");
	E_FILE_OPEN= getResString(bundle, "E_FILE_OPEN");
	E_DELETE_FAILED= getResString(bundle, "E_DELETE_FAILED");
	E_LOGIN_FAILED= getResString(bundle, "E_LOGIN_FAILED");
	E_INVALID_INPUT= getResString(bundle, "E_INVALID_INPUT");
	E_UPDATE_LOCAL_SETTINGS_FAILED= getResString(bundle, "E_UPDATE_LOCAL_SETTINGS_FAILED");
	E_UPDATE_GLOBAL_SETTINGS_FAILED= getResString(bundle, "E_UPDATE_GLOBAL_SETTINGS_FAILED");

	L_UPDATE_BOTH_SETTINGS= getResString(bundle, "L_UPDATE_BOTH_SETTINGS");
	L_UPDATE_USER_SETTINGS= getResString(bundle, "L_UPDATE_USER_SETTINGS");
	L_UPDATE_SERVICE_MODES= getResString(bundle, "L_UPDATE_SERVICE_MODES");

	// Mixes several prefixes in one group; the prefix is part of both the constant name and the
	// bundle key and is not interpreted by this class.
	T_ERR_DB = getResString(bundle, "T_ERR_DB");
	T_QUESTION = getResString(bundle, "T_QUESTION");
	T_CONFIRM_DELETE = getResString(bundle, "T_CONFIRM_DELETE");
	T_CONFIRMATION = getResString(bundle, "T_CONFIRMATION");
	Q_ARE_YOU_SURE = getResString(bundle, "Q_ARE_YOU_SURE");
	L_SUCCESS = getResString(bundle, "L_SUCCESS");
	L_CLEAR_SELECTION = getResString(bundle, "L_CLEAR_SELECTION");
	L_OPEN_LOG = getResString(bundle, "L_OPEN_LOG");
	T_LOG = getResString(bundle, "T_LOG");
	
	// Thirteen snapshot keys, one for each constant declared on the snapshot lines above.
	L_SNAPSHOT_EXPLORER_CORONAL= getResString(bundle, "L_SNAPSHOT_EXPLORER_CORONAL");
	L_SNAPSHOT_EXPLORER_SAGITTAL= getResString(bundle, "L_SNAPSHOT_EXPLORER_SAGITTAL");
	L_SNAPSHOT_EXPLORER_AXIAL= getResString(bundle, "L_SNAPSHOT_EXPLORER_AXIAL");
	L_SNAPSHOT_PANORAMIC_SAGITTAL= getResString(bundle, "L_SNAPSHOT_PANORAMIC_SAGITTAL");
	L_SNAPSHOT_PANORAMIC_AXIAL= getResString(bundle, "L_SNAPSHOT_PANORAMIC_AXIAL");
	L_SNAPSHOT_PANORAMIC_PANORAMIC= getResString(bundle, "L_SNAPSHOT_PANORAMIC_PANORAMIC");
	L_SNAPSHOT_IMPLANT_AXIAL= getResString(bundle, "L_SNAPSHOT_IMPLANT_AXIAL");
	L_SNAPSHOT_IMPLANT_PANORAMIC= getResString(bundle, "L_SNAPSHOT_IMPLANT_PANORAMIC");
	L_SNAPSHOT_IMPLANT_SECTIONAL= getResString(bundle, "L_SNAPSHOT_IMPLANT_SECTIONAL");
	L_SNAPSHOT_TMJ_AXIAL= getResString(bundle, "L_SNAPSHOT_TMJ_AXIAL");
	L_SNAPSHOT_TMJ_RIGHT_SECTIONAL= getResString(bundle, "L_SNAPSHOT_TMJ_RIGHT_SECTIONAL");
	L_SNAPSHOT_TMJ_LEFT_SECTIONAL= getResString(bundle, "L_SNAPSHOT_TMJ_LEFT_SECTIONAL");
	L_SNAPSHOT_RENDERING= getResString(bundle, "L_SNAPSHOT_RENDERING");
	
	L_REFERRING_PHYSICIAN= getResString(bundle, "L_REFERRING_PHYSICIAN");
	L_REQUESTING_PHYSICIAN= getResString(bundle, "L_REQUESTING_PHYSICIAN");
	L_PERFORMING_PHYSICIAN= getResString(bundle, "L_PERFORMING_PHYSICIAN");
	
	L_CEPH_TRACING= getResString(bundle, "L_CEPH_TRACING");
	
	L_EMAIL= getResString(bundle, "L_EMAIL");
	L_COMPANY= getResString(bundle, "L_COMPANY");
	L_CITY= getResString(bundle, "L_CITY");
	L_FIRST_NAME= getResString(bundle, "L_FIRST_NAME");
	L_LAST_NAME= getResString(bundle, "L_LAST_NAME");
	L_MODE= getResString(bundle, "L_MODE");
	
	// The license messages close the block; each is the last and only assignment of its final
	// field.
	E_LICENSE_DEACTIVATION_ERROR = getResString(bundle, "E_LICENSE_DEACTIVATION_ERROR");
	
	E_LICENSE_REACTIVATION_COUNT_ZERO = getResString(bundle, "E_LICENSE_REACTIVATION_COUNT_ZERO");
	
	E_LICENSE_NO_PRIVILEGES = getResString(bundle, "E_LICENSE_NO_PRIVILEGES");
	
	E_OLD_LICENSE_DEACTIVATION_ERROR = getResString(bundle, "E_OLD_LICENSE_DEACTIVATION_ERROR");

    }

    /*
     * Returns the translated text of the given key, or the key itself as default.
     */
    public static String getString(String key){
        // Calls the three-argument overload of getResString, unlike the two-argument form the
        // constants use, and reads from the bundle already loaded at class initialization; calling
        // it first triggers the static block. For example, getString("L_OK") reads the same entry
        // that filled L_OK, and a key built at run time can be passed without adding a constant.
        return getResString(bundle, key, key);
    }
}
