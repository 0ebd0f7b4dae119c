package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Texts of the administration screens, read once, when the class is first used, from the
 * bundle named by MESSAGE_FILE.
 */
public class AdmText extends RxRes {

	/**
	 * Base name of the bundle that holds the texts: belsatec/res/AdmText.properties on the class path.
	 */
	private static final String MESSAGE_FILE = "belsatec.res.AdmText";

	/**
	 * Declared above the static block, which reads it.
	 */
	private static final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

	/** Labels of buttons, menus, fields and options. */
	public static final String L_ADD_CLINIC;
	/**
	 * Every field here is final and blank, so the static block must assign it exactly once. A new
	 * text needs both a declaration and a line in the block, or the class does not compile.
	 */
	public static final String L_ADD_GROUP;
	/**
	 * These are assigned at run time, so they are not constant expressions. Other classes read
	 * them when they run rather than copying them in at compile time, and a changed bundle takes
	 * effect without rebuilding those classes.
	 */
	public static final String L_ADD_NEW_TEMPLATE;
	public static final String L_ADD_USER;
	public static final String L_AE_APPLICATIONS;
	public static final String L_AE_TITLE;
	public static final String L_AE_TITLE_FOR_SERVER;
	public static final String L_AE_TITLE_FOR_SERVER_SCP;
	public static final String L_ALIGN_BOTTOM;
	public static final String L_ALIGN_CENTER;
	public static final String L_ALIGN_LEFT;
	public static final String L_ALIGN_RIGHT;
	public static final String L_ALIGN_TOP;
	public static final String L_ALLOW_ONLY_FOR_CURRENT_PATIENT;
	public static final String L_ANNOTATION_HEIGHT;
	public static final String L_AUTOMATIC_FOR_PMBRIDGE_PATIENT;
	public static final String L_CHANGE_PASSWORD;
	public static final String L_COMMUNICATE_THROUGH_SERVER;
	public static final String L_CZECH;
	public static final String L_DANISH;
	public static final String L_DEFAULT_CHAR_SET;
	public static final String L_DEFAULT_MODALITY;
	public static final String L_DUTCH;
	public static final String L_ENABLE_MPPS;
	public static final String L_ENGLISH;
	public static final String L_ESTONIAN;
	public static final String L_EXPOSURE_ORDER;
	public static final String L_FILM_BOX;
	public static final String L_FILM_SIZE;
	public static final String L_FINNISH;
	public static final String L_FOOTER_HEIGHT;
	public static final String L_FORCE_MODALITIES;
	public static final String L_FORCE_SOP_CLASSES;
	public static final String L_FRENCH;
	public static final String L_GENERAL;
	public static final String L_GERMAN;
	public static final String L_GROUP;
	public static final String L_GROUPS;
	public static final String L_HEADER_HEIGHT;
	public static final String L_HIDE_PATIENT_ID_CONFLICT_DLG;
	public static final String L_HUNGARIAN;
	public static final String L_ITALIAN;
	public static final String L_JAPAN;
	public static final String L_KOREAN;
	public static final String L_LITHUANIAN;
	public static final String L_MAGN_BILINEAR;
	public static final String L_MAGN_CUBIC;
	public static final String L_MAGN_FACTOR;
	public static final String L_MAGN_NONE;
	public static final String L_MAGN_REPLICATE;
	public static final String L_MAGN_TYPE;
	public static final String L_MEMBER_OF_GROUPS;
	public static final String L_MODALITY;
	public static final String L_MPPS;
	public static final String L_MPPS_MAX_RETRIES;
	public static final String L_MPPS_RETRY_INTERVAL;
	public static final String L_NORWEGIAN;
	public static final String L_ORIENTATION;
	public static final String L_PERMISSIONS;
	public static final String L_POLISH;
	public static final String L_PORTUGUESE;
	public static final String L_PROPERTIES;
	public static final String L_PROVIDER_TYPE;
	public static final String L_QR_DELETE_RETRIEVED_AFTER;
	public static final String L_QR_PORT;
	public static final String L_RENAME_CLINIC;
	public static final String L_REUSE_ASSOCIATION_FOR_SF;
	public static final String L_ROLES;
	public static final String L_ROMANIAN;
	public static final String L_RUSSIAN;
	public static final String L_RX_SERVER;
	public static final String L_SC_DAYS;
	public static final String L_SC_DELETE_SUCCESSFUL_AFTER;
	public static final String L_SC_ENABLED;
	public static final String L_SC_PORT;
	public static final String L_SC_RETRY_STORAGE_FOR_FAILED;
	public static final String L_SC_THREADED_MODE;
	public static final String L_SC_TIMEOUT;
	public static final String L_SC_TIMES;
	public static final String L_SC_TWO_ASSOCIATION_MODE;
	public static final String L_SEND_ORDER;
	public static final String L_SEND_WITH_ANNOTATIONS;
	public static final String L_SEND_WITH_LUT;
	public static final String L_SEND_WITH_PROCESSING;
	public static final String L_SEND_WITH_ROTATION;
	public static final String L_SERVER_AUTO_STORAGE;
	public static final String L_SETTINGS_SAVED;
	public static final String L_SETTINGS_SAVED_PLEASE_RESTART;
	public static final String L_SIMPL_CHINESE;
	public static final String L_SLOVAK;
	public static final String L_SMOOTHING_TYPE;
	public static final String L_SNAPSHOT;
	public static final String L_SOP_CLASS;
	public static final String L_SPANISH;
	public static final String L_STORAGE;
	public static final String L_STORAGE_COMMITMENT;
	public static final String L_STORE_AUTOMATICALLY;
	public static final String L_SUPPORT_MF_CT_IMAGES;
	public static final String L_SWEDISH;
	public static final String L_TAB_LOCAL_SETTINGS;
	public static final String L_TAB_MATERIALS;
	public static final String L_TEMPLATE_EDITOR;
	public static final String L_TEMPLATE_PARAM_DLG_TITLE;
	public static final String L_TITLE_DICOM_PRINTER_SETUP;
	public static final String L_TITLE_DICOM_QR_SETUP;
	public static final String L_TITLE_DICOM_SETTINGS;
	public static final String L_TITLE_DICOM_STORAGE_SETUP;
	public static final String L_TITLE_DICOM_WORKLIST_SETUP;
	public static final String L_TRAD_CHINESE;
	public static final String L_TURKISH;
	public static final String L_UKRAINIAN;
	public static final String L_UNLOCK_USER;
	public static final String L_UPDATE_GROUP;
	public static final String L_UPDATE_USER;
	public static final String L_USER;
	public static final String L_USER_IS_PATIENT;
	public static final String L_USER_IS_PROVIDER;
	public static final String L_USER_LOCKING;
	public static final String L_USE_ROMEXIS_SERVER_AET;
	public static final String L_VOID;

	/** Tab titles. */
	public static final String TAB_GROUPS;
	public static final String TAB_USERS;

	/** Titles of windows and dialogs. */
	public static final String T_RESOURCE;
	public static final String T_USER_EXISTS;

	/** Messages shown to the user. */
	public static final String MSG_DICOM_AE_NOT_DEFINED;

	/** Messages shown to the user. */
	public static final String M_ADUSER_EXISTS;
	public static final String M_GROUP_EXISTS;
	public static final String M_GROUP_NOT_SELECTED;
	public static final String M_GROUP_REQUIRED;
	public static final String M_INACTIVATE_ADM_GROUP;
	public static final String M_INACTIVATE_CURRENT_USER;
	public static final String M_INACTIVATE_FAILED;
	public static final String M_PWD_CHANGE_FAILED;
	public static final String M_SET_IMAGE_TYPES;
	public static final String M_TEMPLATE_EXISTS;
	public static final String M_UPDATE_ADM_GROUP;
	public static final String M_UPDATE_ADM_USER;
	public static final String M_USER_EXISTS;
	public static final String M_USER_NOT_SELECTED;
	public static final String M_USER_WAS_NOT_FOUND;

	/** Questions asked of the user. */
	public static final String Q_GROUP_NO_PERMISSIONS;
	public static final String Q_INACTIVATE_GROUP;
	public static final String Q_SAVE_SETTINGS;

	/** Error messages. */
	public static final String E_MSG_DICOM_UPDATE_FAILED;
	public static final String E_MSG_TEMPLATE_SELECT_FAILED;
	public static final String E_MSG_TEMPLATE_UPDATE_FAILED;

	/** Other texts. */
	public static final String DEFAULT_AE_MPPS;
	public static final String DEFAULT_AE_PRINTER;
	public static final String DEFAULT_AE_QR;
	public static final String DEFAULT_AE_STORAGE;
	public static final String DEFAULT_AE_WORKLIST;
	public static final String DICOM;

	static {
		// Each key is spelled like the field it fills.
		L_ADD_CLINIC = getResString(bundle, "L_ADD_CLINIC");
		// An exception in this block fails the class's initialization: the first use gets
		// ExceptionInInitializerError and any later use NoClassDefFoundError.
		L_ADD_GROUP = getResString(bundle, "L_ADD_GROUP");
		L_ADD_NEW_TEMPLATE = getResString(bundle, "L_ADD_NEW_TEMPLATE");
		L_ADD_USER = getResString(bundle, "L_ADD_USER");
		L_AE_APPLICATIONS = getResString(bundle, "L_AE_APPLICATIONS");
		L_AE_TITLE = getResString(bundle, "L_AE_TITLE");
		L_AE_TITLE_FOR_SERVER = getResString(bundle, "L_AE_TITLE_FOR_SERVER");
		L_AE_TITLE_FOR_SERVER_SCP = getResString(bundle, "L_AE_TITLE_FOR_SERVER_SCP");
		L_ALIGN_BOTTOM = getResString(bundle, "L_ALIGN_BOTTOM");
		L_ALIGN_CENTER = getResString(bundle, "L_ALIGN_CENTER");
		L_ALIGN_LEFT = getResString(bundle, "L_ALIGN_LEFT");
		L_ALIGN_RIGHT = getResString(bundle, "L_ALIGN_RIGHT");
		L_ALIGN_TOP = getResString(bundle, "L_ALIGN_TOP");
		L_ALLOW_ONLY_FOR_CURRENT_PATIENT = getResString(bundle, "L_ALLOW_ONLY_FOR_CURRENT_PATIENT");
		L_ANNOTATION_HEIGHT = getResString(bundle, "L_ANNOTATION_HEIGHT");
		L_AUTOMATIC_FOR_PMBRIDGE_PATIENT = getResString(bundle, "L_AUTOMATIC_FOR_PMBRIDGE_PATIENT");
		L_CHANGE_PASSWORD = getResString(bundle, "L_CHANGE_PASSWORD");
		L_COMMUNICATE_THROUGH_SERVER = getResString(bundle, "L_COMMUNICATE_THROUGH_SERVER");
		L_CZECH = getResString(bundle, "L_CZECH");
		L_DANISH = getResString(bundle, "L_DANISH");
		L_DEFAULT_CHAR_SET = getResString(bundle, "L_DEFAULT_CHAR_SET");
		L_DEFAULT_MODALITY = getResString(bundle, "L_DEFAULT_MODALITY");
		L_DUTCH = getResString(bundle, "L_DUTCH");
		L_ENABLE_MPPS = getResString(bundle, "L_ENABLE_MPPS");
		L_ENGLISH = getResString(bundle, "L_ENGLISH");
		L_ESTONIAN = getResString(bundle, "L_ESTONIAN");
		L_EXPOSURE_ORDER = getResString(bundle, "L_EXPOSURE_ORDER");
		L_FILM_BOX = getResString(bundle, "L_FILM_BOX");
		L_FILM_SIZE = getResString(bundle, "L_FILM_SIZE");
		L_FINNISH = getResString(bundle, "L_FINNISH");
		L_FOOTER_HEIGHT = getResString(bundle, "L_FOOTER_HEIGHT");
		L_FORCE_MODALITIES = getResString(bundle, "L_FORCE_MODALITIES");
		L_FORCE_SOP_CLASSES = getResString(bundle, "L_FORCE_SOP_CLASSES");
		L_FRENCH = getResString(bundle, "L_FRENCH");
		L_GENERAL = getResString(bundle, "L_GENERAL");
		L_GERMAN = getResString(bundle, "L_GERMAN");
		L_GROUP = getResString(bundle, "L_GROUP");
		L_GROUPS = getResString(bundle, "L_GROUPS");
		L_HEADER_HEIGHT = getResString(bundle, "L_HEADER_HEIGHT");
		L_HIDE_PATIENT_ID_CONFLICT_DLG = getResString(bundle, "L_HIDE_PATIENT_ID_CONFLICT_DLG");
		L_HUNGARIAN = getResString(bundle, "L_HUNGARIAN");
		L_ITALIAN = getResString(bundle, "L_ITALIAN");
		L_JAPAN = getResString(bundle, "L_JAPAN");
		L_KOREAN = getResString(bundle, "L_KOREAN");
		L_LITHUANIAN = getResString(bundle, "L_LITHUANIAN");
		L_MAGN_BILINEAR = getResString(bundle, "L_MAGN_BILINEAR");
		L_MAGN_CUBIC = getResString(bundle, "L_MAGN_CUBIC");
		L_MAGN_FACTOR = getResString(bundle, "L_MAGN_FACTOR");
		L_MAGN_NONE = getResString(bundle, "L_MAGN_NONE");
		L_MAGN_REPLICATE = getResString(bundle, "L_MAGN_REPLICATE");
		L_MAGN_TYPE = getResString(bundle, "L_MAGN_TYPE");
		L_MEMBER_OF_GROUPS = getResString(bundle, "L_MEMBER_OF_GROUPS");
		L_MODALITY = getResString(bundle, "L_MODALITY");
		L_MPPS = getResString(bundle, "L_MPPS");
		L_MPPS_MAX_RETRIES = getResString(bundle, "L_MPPS_MAX_RETRIES");
		L_MPPS_RETRY_INTERVAL = getResString(bundle, "L_MPPS_RETRY_INTERVAL");
		L_NORWEGIAN = getResString(bundle, "L_NORWEGIAN");
		L_ORIENTATION = getResString(bundle, "L_ORIENTATION");
		L_PERMISSIONS = getResString(bundle, "L_PERMISSIONS");
		L_POLISH = getResString(bundle, "L_POLISH");
		L_PORTUGUESE = getResString(bundle, "L_PORTUGUESE");
		L_PROPERTIES = getResString(bundle, "L_PROPERTIES");
		L_PROVIDER_TYPE = getResString(bundle, "L_PROVIDER_TYPE");
		L_QR_DELETE_RETRIEVED_AFTER = getResString(bundle, "L_QR_DELETE_RETRIEVED_AFTER");
		L_QR_PORT = getResString(bundle, "L_QR_PORT");
		L_RENAME_CLINIC = getResString(bundle, "L_RENAME_CLINIC");
		L_REUSE_ASSOCIATION_FOR_SF = getResString(bundle, "L_REUSE_ASSOCIATION_FOR_SF");
		L_ROLES = getResString(bundle, "L_ROLES");
		L_ROMANIAN = getResString(bundle, "L_ROMANIAN");
		L_RUSSIAN = getResString(bundle, "L_RUSSIAN");
		L_RX_SERVER = getResString(bundle, "L_RX_SERVER");
		L_SC_DAYS = getResString(bundle, "L_SC_DAYS");
		L_SC_DELETE_SUCCESSFUL_AFTER = getResString(bundle, "L_SC_DELETE_SUCCESSFUL_AFTER");
		L_SC_ENABLED = getResString(bundle, "L_SC_ENABLED");
		L_SC_PORT = getResString(bundle, "L_SC_PORT");
		L_SC_RETRY_STORAGE_FOR_FAILED = getResString(bundle, "L_SC_RETRY_STORAGE_FOR_FAILED");
		L_SC_THREADED_MODE = getResString(bundle, "L_SC_THREADED_MODE");
		L_SC_TIMEOUT = getResString(bundle, "L_SC_TIMEOUT");
		L_SC_TIMES = getResString(bundle, "L_SC_TIMES");
		L_SC_TWO_ASSOCIATION_MODE = getResString(bundle, "L_SC_TWO_ASSOCIATION_MODE");
		L_SEND_ORDER = getResString(bundle, "L_SEND_ORDER");
		L_SEND_WITH_ANNOTATIONS = getResString(bundle, "L_SEND_WITH_ANNOTATIONS");
		L_SEND_WITH_LUT = getResString(bundle, "L_SEND_WITH_LUT");
		L_SEND_WITH_PROCESSING = getResString(bundle, "L_SEND_WITH_PROCESSING");
		L_SEND_WITH_ROTATION = getResString(bundle, "L_SEND_WITH_ROTATION");
		L_SERVER_AUTO_STORAGE = getResString(bundle, "L_SERVER_AUTO_STORAGE");
		L_SETTINGS_SAVED = getResString(bundle, "L_SETTINGS_SAVED");
		L_SETTINGS_SAVED_PLEASE_RESTART = getResString(bundle, "L_SETTINGS_SAVED_PLEASE_RESTART");
		L_SIMPL_CHINESE = getResString(bundle, "L_SIMPL_CHINESE");
		L_SLOVAK = getResString(bundle, "L_SLOVAK");
		L_SMOOTHING_TYPE = getResString(bundle, "L_SMOOTHING_TYPE");
		L_SNAPSHOT = getResString(bundle, "L_SNAPSHOT");
		L_SOP_CLASS = getResString(bundle, "L_SOP_CLASS");
		L_SPANISH = getResString(bundle, "L_SPANISH");
		L_STORAGE = getResString(bundle, "L_STORAGE");
		L_STORAGE_COMMITMENT = getResString(bundle, "L_STORAGE_COMMITMENT");
		L_STORE_AUTOMATICALLY = getResString(bundle, "L_STORE_AUTOMATICALLY");
		L_SUPPORT_MF_CT_IMAGES = getResString(bundle, "L_SUPPORT_MF_CT_IMAGES");
		L_SWEDISH = getResString(bundle, "L_SWEDISH");
		L_TAB_LOCAL_SETTINGS = getResString(bundle, "L_TAB_LOCAL_SETTINGS");
		L_TAB_MATERIALS = getResString(bundle, "L_TAB_MATERIALS");
		L_TEMPLATE_EDITOR = getResString(bundle, "L_TEMPLATE_EDITOR");
		L_TEMPLATE_PARAM_DLG_TITLE = getResString(bundle, "L_TEMPLATE_PARAM_DLG_TITLE");
		L_TITLE_DICOM_PRINTER_SETUP = getResString(bundle, "L_TITLE_DICOM_PRINTER_SETUP");
		L_TITLE_DICOM_QR_SETUP = getResString(bundle, "L_TITLE_DICOM_QR_SETUP");
		L_TITLE_DICOM_SETTINGS = getResString(bundle, "L_TITLE_DICOM_SETTINGS");
		L_TITLE_DICOM_STORAGE_SETUP = getResString(bundle, "L_TITLE_DICOM_STORAGE_SETUP");
		L_TITLE_DICOM_WORKLIST_SETUP = getResString(bundle, "L_TITLE_DICOM_WORKLIST_SETUP");
		L_TRAD_CHINESE = getResString(bundle, "L_TRAD_CHINESE");
		L_TURKISH = getResString(bundle, "L_TURKISH");
		L_UKRAINIAN = getResString(bundle, "L_UKRAINIAN");
		L_UNLOCK_USER = getResString(bundle, "L_UNLOCK_USER");
		L_UPDATE_GROUP = getResString(bundle, "L_UPDATE_GROUP");
		L_UPDATE_USER = getResString(bundle, "L_UPDATE_USER");
		L_USER = getResString(bundle, "L_USER");
		L_USER_IS_PATIENT = getResString(bundle, "L_USER_IS_PATIENT");
		L_USER_IS_PROVIDER = getResString(bundle, "L_USER_IS_PROVIDER");
		L_USER_LOCKING = getResString(bundle, "L_USER_LOCKING");
		L_USE_ROMEXIS_SERVER_AET = getResString(bundle, "L_USE_ROMEXIS_SERVER_AET");
		L_VOID = getResString(bundle, "L_VOID");
		TAB_GROUPS = getResString(bundle, "TAB_GROUPS");
		TAB_USERS = getResString(bundle, "TAB_USERS");
		T_RESOURCE = getResString(bundle, "T_RESOURCE");
		T_USER_EXISTS = getResString(bundle, "T_USER_EXISTS");
		MSG_DICOM_AE_NOT_DEFINED = getResString(bundle, "MSG_DICOM_AE_NOT_DEFINED");
		M_ADUSER_EXISTS = getResString(bundle, "M_ADUSER_EXISTS");
		M_GROUP_EXISTS = getResString(bundle, "M_GROUP_EXISTS");
		M_GROUP_NOT_SELECTED = getResString(bundle, "M_GROUP_NOT_SELECTED");
		M_GROUP_REQUIRED = getResString(bundle, "M_GROUP_REQUIRED");
		M_INACTIVATE_ADM_GROUP = getResString(bundle, "M_INACTIVATE_ADM_GROUP");
		M_INACTIVATE_CURRENT_USER = getResString(bundle, "M_INACTIVATE_CURRENT_USER");
		M_INACTIVATE_FAILED = getResString(bundle, "M_INACTIVATE_FAILED");
		M_PWD_CHANGE_FAILED = getResString(bundle, "M_PWD_CHANGE_FAILED");
		M_SET_IMAGE_TYPES = getResString(bundle, "M_SET_IMAGE_TYPES");
		M_TEMPLATE_EXISTS = getResString(bundle, "M_TEMPLATE_EXISTS");
		M_UPDATE_ADM_GROUP = getResString(bundle, "M_UPDATE_ADM_GROUP");
		M_UPDATE_ADM_USER = getResString(bundle, "M_UPDATE_ADM_USER");
		M_USER_EXISTS = getResString(bundle, "M_USER_EXISTS");
		M_USER_NOT_SELECTED = getResString(bundle, "M_USER_NOT_SELECTED");
		M_USER_WAS_NOT_FOUND = getResString(bundle, "M_USER_WAS_NOT_FOUND");
		Q_GROUP_NO_PERMISSIONS = getResString(bundle, "Q_GROUP_NO_PERMISSIONS");
		Q_INACTIVATE_GROUP = getResString(bundle, "Q_INACTIVATE_GROUP");
		Q_SAVE_SETTINGS = getResString(bundle, "Q_SAVE_SETTINGS");
		E_MSG_DICOM_UPDATE_FAILED = getResString(bundle, "E_MSG_DICOM_UPDATE_FAILED");
		E_MSG_TEMPLATE_SELECT_FAILED = getResString(bundle, "E_MSG_TEMPLATE_SELECT_FAILED");
		E_MSG_TEMPLATE_UPDATE_FAILED = getResString(bundle, "E_MSG_TEMPLATE_UPDATE_FAILED");
		DEFAULT_AE_MPPS = getResString(bundle, "DEFAULT_AE_MPPS");
		DEFAULT_AE_PRINTER = getResString(bundle, "DEFAULT_AE_PRINTER");
		DEFAULT_AE_QR = getResString(bundle, "DEFAULT_AE_QR");
		DEFAULT_AE_STORAGE = getResString(bundle, "DEFAULT_AE_STORAGE");
		DEFAULT_AE_WORKLIST = getResString(bundle, "DEFAULT_AE_WORKLIST");
		// The texts are fixed at first use; nothing here reads the bundle again.
		DICOM = getResString(bundle, "DICOM");
	}

	/**
	 * Only static members are used, so instances are never created.
	 */
	private AdmText() {
	}

}
