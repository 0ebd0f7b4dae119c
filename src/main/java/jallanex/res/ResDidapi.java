package jallanex.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Holds localized UI strings for the configuration tool as public constants, all read once when
 * the class loads. A change of locale after that point is not picked up, because every value is
 * fixed in a final field.
 */
public class ResDidapi extends RxRes {
	/**
	 * Base name of the properties bundle, in dotted classpath form. ResourceBundle adds the locale
	 * suffix, so a German locale looks for ResDidapi_de.properties in the same package before
	 * falling back to the default file.
	 */
	private static final String MESSAGE_FILE = "jallanex.res.ResDidapi";
	/**
	 * Static initializers run in textual order, so this bundle must stay declared above every
	 * field that reads it. Moving it lower would make those fields call getResString with a null
	 * bundle while the class loads.
	 */
	private static ResourceBundle mResources = getResBundle(MESSAGE_FILE);

	//----------------------------------------------------------------------
	public static final String ICON_ICON = "romexis_icon.png";
	/**
	 * Icon file names are resolved through loadIcon, relative to this class's package. They are
	 * not looked up in the message bundle, so they do not change with the locale.
	 */
	public static final String ICON_LOGO = "icon_close.png";

	//----------------------------------------------------------------------
	static public final String TAB_GENERAL = getResString(mResources, "TAB_GENERAL");
	/**
	 * The tab titles are resolved from the bundle at class load, one key per constant. If a key is
	 * missing, whatever getResString does in that case happens during class initialization.
	 */
	static public final String TAB_PERSON = getResString(mResources, "TAB_PERSON");
	/**
	 * Same lookup as the tab above, using its own key.
	 */
	static public final String TAB_SECURITY = getResString(mResources, "TAB_SECURITY");
	/**
	 * Same lookup as the tab above, using its own key.
	 */
	static public final String TAB_REGIONAL = getResString(mResources, "TAB_REGIONAL");
	/**
	 * Same lookup as the tab above, using its own key.
	 */
	static public final String TAB_PROVIDERS = getResString(mResources, "TAB_PROVIDERS");
	/**
	 * Same lookup as the tab above, using its own key.
	 */
	static public final String TAB_DISPLAY = getResString(mResources, "TAB_DISPLAY");

	//----------------------------------------------------------------------
	/** label Instance */
	public static final String L_INSTANCE = getResString(mResources, "L_INSTANCE");
	/** label Instance : */
	public static final String L_INSTANCE_NAME = getResString(mResources, "L_INSTANCE_NAME");
	/** label Show inactivated patients */
	public static final String L_INACTIVATED_PATIENTS = getResString(mResources, "L_INACTIVATED_PATIENTS");
	/** label Show deleted patients */
	public static final String L_DELETED_PATIENTS = getResString(mResources, "L_DELETED_PATIENTS");
	/** label Show inactivated images */
	public static final String L_INACTIVATED_IMAGES = getResString(mResources, "L_INACTIVATED_IMAGES");
	/** label Show deleted images */
	public static final String L_DELETED_IMAGES = getResString(mResources, "L_DELETED_IMAGES");
	/** label Show inactivated users */
	public static final String L_INACTIVATED_USERS = getResString(mResources, "L_INACTIVATED_USERS");
	/** label Show inactivated templates */
	public static final String L_INACTIVATED_TEMPLATES = getResString(mResources, "L_INACTIVATED_TEMPLATES");
	/** button Reactivate and empty trash */
	public static final String L_REACTIVATE_AND_EMPTY = getResString(mResources, "L_REACTIVATE_AND_EMPTY");
	/** button Reactivate */
	public static final String L_REACTIVATE = getResString(mResources, "L_REACTIVATE");
	/** button Empty trash */
	public static final String L_EMPTY_TRASH = getResString(mResources, "L_EMPTY_TRASH");

	//----------------------------------------------------------------------
	/** label Patient Name Formatting */
	public static final String L_PNAME_FORMATTING = getResString(mResources, "L_PNAME_FORMATTING");
	/** label Patient Name Formats */
	public static final String[] L_PNAME_FMTS = new String[] { 
		getResString(mResources, "L_PNAME_FMT_0"), 
		getResString(mResources, "L_PNAME_FMT_1"), 
		getResString(mResources, "L_PNAME_FMT_2")
	};
	/** label Display Order */
	public static final String L_PNAME_DISPLAY_ORDER = getResString(mResources, "L_PNAME_DISPLAY_ORDER");
	/** label Patient Name Display Orders */
	public static final String[] L_PNAME_DSPS = new String[] { 
		getResString(mResources, "L_PNAME_DSP_0"), 
		getResString(mResources, "L_PNAME_DSP_1")
	};
	
	//----------------------------------------------------------------------
	/** label User ID and password */
	public static final String L_UID_AND_PWD = getResString(mResources, "L_UID_AND_PWD");
	/** label User ID and password options */
	public static final String[] L_UID_PWDS = new String[] {
		getResString(mResources, "L_UID_PWD_0"),
		getResString(mResources, "L_UID_PWD_1"),
		getResString(mResources, "L_UID_PWD_2")
	};
	/** label Alphanumeric User ID and password */
	public static final String L_AUID_AND_PWD = getResString(mResources, "L_AUID_AND_PWD");
	/** label Alphanumeric User ID and password options */
	public static final String[] L_AUID_PWDS = new String[] {
		getResString(mResources, "L_AUID_PWD_0"), 
		getResString(mResources, "L_AUID_PWD_1"),
		getResString(mResources, "L_AUID_PWD_2")
	};	 
	/** label Minimum Password length */
	public static final String L_MIN_PWD_LENGTH = getResString(mResources, "L_MIN_PWD_LENGTH");
	/** label Maximum Password age */
	public static final String L_MAX_PWD_AGE = getResString(mResources, "L_MAX_PWD_AGE");
	/** label Swipe User ID and password */
	public static final String L_SWIPE = getResString(mResources, "L_SWIPE");
	/** label Characters before UID: */
	public static final String L_SWIPE_UID_BEG  = getResString(mResources, "L_SWIPE_UID_BEG");
	/** label Characters after UID: */
	public static final String L_SWIPE_UID_END = getResString(mResources, "L_SWIPE_UID_END");
	/** label Track: */
	public static final String L_SWIPE_UID_TRACK = getResString(mResources, "L_SWIPE_UID_TRACK");
	/** label Swipe password */
	public static final String L_SWIPE_PASSWORD = getResString(mResources, "L_SWIPE_PASSWORD");
	/** label Characters before Password: */
	public static final String L_SWIPE_PASSWORD_BEG  = getResString(mResources, "L_SWIPE_PASSWORD_BEG");
	/** label Characters after Password: */	
	public static final String L_SWIPE_PASSWORD_END  = getResString(mResources, "L_SWIPE_PASSWORD_END");
	/** label Track: */
	public static final String L_SWIPE_PASSWORD_TRACK = getResString(mResources, "L_SWIPE_PASSWORD_TRACK");
	
	//----------------------------------------------------------------------
	/** label Patient ID usage */
	public static final String L_PID_USAGE = getResString(mResources, "L_PID_USAGE");
	/** label ID usage */
	public static final String[] L_PIDS = new String[] {
		getResString(mResources, "L_PID_0"),
		getResString(mResources, "L_PID_1"),
		getResString(mResources, "L_PID_2")
	};
	
	/** label ID sorting */
	public static final String L_ID_SORTING = getResString(mResources, "L_ID_SORTING");
	/**
	 * Position i holds key L_SORTING_OPTIONS_i, so the array order follows the numeric key suffix
	 * from 0 to 3. Adding an option means adding both the key and an entry at the matching index.
	 */
	public static final String[] L_SORTING_OPTIONS = new String[] {
		getResString(mResources, "L_SORTING_OPTIONS_0"),
		getResString(mResources, "L_SORTING_OPTIONS_1"),
		getResString(mResources, "L_SORTING_OPTIONS_2"),
		getResString(mResources, "L_SORTING_OPTIONS_3")   
	};

	//----------------------------------------------------------------------
	/** label Tooth ID system */
	public static final String L_TOOTH_ID_SYSTEM = getResString(mResources, "L_TOOTH_ID_SYSTEM");
	/** Tooth ID Systems */
	public static final String[] L_TOOTH_IDS = new String[] { 
		getResString(mResources, "L_TOOTH_ID_1"), 
		getResString(mResources, "L_TOOTH_ID_2")
	};
	
	//----------------------------------------------------------------------
	/** label SMTP server */
	public static final String L_SMTP_SERVER = getResString(mResources, "L_SMTP_SERVER");
	/** label Host name */
	public static final String L_HOST_NAME = getResString(mResources, "L_HOST_NAME");
	/** label Port number */
	public static final String L_PORT_NUMBER = getResString(mResources, "L_PORT_NUMBER");
	/** label Email notification */
	public static final String L_EMAIL_NOTIFICATION = getResString(mResources, "L_EMAIL_NOTIFICATION");
	/** label Sending again not sooner than */
	public static final String L_EMAIL_SAME_EVENT = getResString(mResources, "L_EMAIL_SAME_EVENT");
	
	//----------------------------------------------------------------------
	/** label Unit lock */
	public static final String L_UNIT_LOCK = getResString(mResources, "L_UNIT_LOCK");
	/** label Never Lock */
	public static final String L_LOCK_NEVER = getResString(mResources, "L_LOCK_NEVER");
	/** label Lock on shutdown */
	public static final String L_LOCK_ON_SHUTDOWN = getResString(mResources, "L_LOCK_ON_SHUTDOWN");
	/** label Save all events */
	public static final String L_SAVE_ALL_EVENTS = getResString(mResources, "L_SAVE_ALL_EVENTS");
	/** label Don't save help messages */
	public static final String L_DONT_SAVE_HELP_EVENTS = getResString(mResources, "L_DONT_SAVE_HELP_EVENTS");
	/** label Don't save events */
	public static final String L_DONT_SAVE_EVENTS = getResString(mResources, "L_DONT_SAVE_EVENTS");
	/** label Save events to database */
	public static final String L_SAVE_EVENTS = getResString(mResources, "L_SAVE_EVENTS");
	/** label Send service modes */
	public static final String L_SEND_SERVICE_MODES = getResString(mResources, "L_SEND_SERVICE_MODES");

	/** label Dental unit settings */
	public static final String L_DENTAL_UNIT_SETTINGS = getResString(mResources, "L_DENTAL_UNIT_SETTINGS");
	/** title Export to */
	public static final String T_EXPORT_TO = getResString(mResources, "T_EXPORT_TO");
	/** label Export data to ZIP file */
	public static final String L_EXPORT_TO_ZIP = getResString(mResources, "L_EXPORT_TO_ZIP");
	/** label Export Ergo data from Ergodirectory */
	public static final String L_EXPORT_ERGODATA = getResString(mResources, "L_EXPORT_ERGODATA");
	/** error message No ergodata folder */
	public static final String E_MSG_NO_ERGODATA_FOLDER = getResString(mResources, "E_MSG_NO_ERGODATA_FOLDER");
	/** error message Export failed */
	public static final String E_MSG_EXPORT_FAILED = getResString(mResources, "E_MSG_EXPORT_FAILED");
	/** message Export success */
	public static final String MSG_EXPORT_SUCCESS = getResString(mResources, "MSG_EXPORT_SUCCESS");
	
	//----------------------------------------------------------------------
	/** label Automatic Image Enhancement */
	public static final String L_AUTO_ENHANCEMENT = getResString(mResources, "L_AUTO_ENHANCEMENT");
	/** label Bitewing Auto Enhancement */
	public static final String L_BITEWING_AUTO_ENHANCEMENT = getResString(mResources, "L_BITEWING_AUTO_ENHANCEMENT");
	/** label Default Settings */
	public static final String L_DEFAULT_SETTINGS = getResString(mResources, "L_DEFAULT_SETTINGS");
	/** label Minimum % for Auto Levels */
	public static final String L_AUTO_LEVELS_MIN_PCT = getResString(mResources, "L_AUTO_LEVELS_MIN_PCT");
	/** label Maximum % for Auto Levels */
	public static final String L_AUTO_LEVELS_MAX_PCT = getResString(mResources, "L_AUTO_LEVELS_MAX_PCT");
	/** label Store Camera Autofocus as Default */
	public static final String L_STORE_AUTOFOCUS = getResString(mResources, "L_STORE_AUTOFOCUS");
	
	//----------------------------------------------------------------------
	/** label Romexis Configuration */
	public static final String L_ROMEXIS_CONFIGURATION = getResString(mResources, "L_ROMEXIS_CONFIGURATION");
	/** label ClinicCare Configuration */
	public static final String L_CLINICCARE_CONFIGURATION = getResString(mResources, "L_CLINICCARE_CONFIGURATION");
	/** label Database OK */
	public static final String L_DATABASE_OK = getResString(mResources, "L_DATABASE_OK");
	/** label Connected */
	public static final String L_STATUS_CONNECTED = getResString(mResources, "L_STATUS_CONNECTED");
	/** label Not connected */
	public static final String L_STATUS_NOT_CONNECTED = getResString(mResources, "L_STATUS_NOT_CONNECTED");
	/** label Server connection not established */
	public static final String L_SERVER_CONN_NOT_OK = getResString(mResources, "L_SERVER_CONN_NOT_OK");
	/** label Server connection established */
	public static final String L_SERVER_CONN_OK = getResString(mResources, "L_SERVER_CONN_OK");

	//----------------------------------------------------------------------
	/** error message Failed to initialize */
	public static final String E_FAILED_TO_INITIALIZE = getResString(mResources, "E_FAILED_TO_INITIALIZE");
	/** error message Index Out Of Bounds */
	public static final String E_INDEX_OUT_OF_BOUNDS = getResString(mResources, "E_INDEX_OUT_OF_BOUNDS");
	/** error message Failed to initialize UI */
	public static final String E_FAILED_TO_INITIALIZE_UI = getResString(mResources, "E_FAILED_TO_INITIALIZE_UI");
	/** error message Failed to Save */
	public static final String E_FAILED_TO_SAVE = getResString(mResources, "E_FAILED_TO_SAVE");


	//----------------------------------------------------------------------
	/** Server label */
	public static final String L_TAB_SERVER = getResString(mResources, "L_TAB_SERVER");
	/** Database label */
	public static final String L_TAB_DATABASE = getResString(mResources, "L_TAB_DATABASE");
	/** External communication label */
	public static final String L_TAB_EXT_COMM = getResString(mResources, "L_TAB_EXT_COMM");
	
	/** help frame caption */
	public static final String L_HELP_FRAME_CAPTION = getResString(mResources, "L_HELP_FRAME_CAPTION");
	/** help messages caption */
	public static final String L_CAPTION_HELP = getResString(mResources, "L_CAPTION_HELP");
	/** show help */
	public static final String L_SHOW_HELP = getResString(mResources, "L_SHOW_HELP");
	/** hide help */
	public static final String L_HIDE_HELP = getResString(mResources, "L_HIDE_HELP");
	/** label Allow multiple instances */
	public static final String L_ALLOW_MULTIPLE_INSTANCES = getResString(mResources, "L_ALLOW_MULTIPLE_INSTANCES");
	/** label Show instance name in title bar */
	public static final String L_SHOW_INSTANCE_NAME = getResString(mResources, "L_SHOW_INSTANCE_NAME");
	/** label Show username */
	public static final String L_SHOW_USERNAME = getResString(mResources, "L_SHOW_USERNAME");
	/** label Patient */
	public static final String L_PATIENT = getResString(mResources, "L_PATIENT");
	/** label Reason to be asked for*/
	public static final String L_REASON_REQUIRED = getResString(mResources, "L_REASON_REQUIRED");
	/** warning label about all sections selection*/
	public static final String L_SEL_ALL_WARNING = getResString(mResources, "L_SEL_ALL_WARNING");
	/** label that enables only swipe card for login */
	public static final String L_LOGIN_ONLY_SWIPE = getResString(mResources, "L_LOGIN_ONLY_SWIPE");
	/** label that enables only swipe card for approval */
	public static final String L_APPROVAL_ONLY_SWIPE = getResString(mResources, "L_APPROVAL_ONLY_SWIPE");

	/** label Regional settings */
	public static final String L_REGIONAL_SETTINGS = getResString(mResources, "L_REGIONAL_SETTINGS");
	/** label Show state */
	public static final String L_SHOW_STATE = getResString(mResources, "L_SHOW_STATE");
	/** label Show pin code */
	public static final String L_SHOW_PIN = getResString(mResources, "L_SHOW_PIN");
	/** label State */
	public static final String L_STATE_PROMPT = getResString(mResources, "L_STATE_PROMPT");
	/** label Pin Code */
	public static final String L_PIN_PROMPT = getResString(mResources, "L_PIN_PROMPT");
	
	
	/** label ProModel price list */
	public static final String L_PROMODEL_PRICE_LIST = getResString(mResources, "L_PROMODEL_PRICE_LIST");
	
	
	//----------------------------------------------------------------------
	/** label Background for x-ray images */
	public static final String L_BG_XRAY = getResString(mResources, "L_BG_XRAY");
	/** label Background for photos */
	public static final String L_BG_PHOTOS = getResString(mResources, "L_BG_PHOTOS");
	/** caption Background */
	public static final String L_BG_CAPTION = getResString(mResources, "L_BG_CAPTION");
	/** label Fonts */
	public static final String L_FONT_CAPTION = getResString(mResources, "L_FONT_CAPTION");
	/** label GUI font */
	public static final String L_GUI_FONT = getResString(mResources, "L_GUI_FONT");
	/** label GUI font size */
	public static final String L_GUI_FONT_SIZE = getResString(mResources, "L_GUI_FONT_SIZE");
	/** label Annotation font size */
	public static final String L_ANNO_FONT_SIZE = getResString(mResources, "L_ANNO_FONT_SIZE");
	/** label Measurement font size */
	public static final String L_MEAS_FONT_SIZE = getResString(mResources, "L_MEAS_FONT_SIZE");
	/** label Window */
	public static final String L_WINDOW = getResString(mResources, "L_WINDOW");
	/** label Level */
	public static final String L_LEVEL = getResString(mResources, "L_LEVEL");
	/** label Bitdepth */
	public static final String L_BITDEPTH = getResString(mResources, "L_BITDEPTH");
	/** label Show numbers */
	public static final String L_SHOW_NUMBERS = getResString(mResources, "L_SHOW_NUMBERS");
	/** label Show treatment guidance */
	public static final String L_SHOW_GUIDANCE = getResString(mResources, "L_SHOW_GUIDANCE");
	/** label Evaluate all images */
	public static final String L_EVALUATE_ALL = getResString(mResources, "L_EVALUATE_ALL");
	/** label Show grade evaluation */
	public static final String L_SHOW_GRADE_EVAL = getResString(mResources, "L_SHOW_GRADE_EVAL");
	/** label Show free evaluation */
	public static final String L_SHOW_FREE_EVAL = getResString(mResources, "L_SHOW_FREE_EVAL");
	/** label Show tooltips above patient chart */
	public static final String L_SHOW_TOOLTIPS = getResString(mResources, "L_SHOW_TOOLTIPS");
	/** label Show large patient info boxes */
	public static final String L_SHOW_LARGE_BOXES = getResString(mResources, "L_SHOW_LARGE_BOXES");

	

	/** label Create case history */
	public static final String L_CREATE_CASEHX = getResString(mResources, "L_CREATE_CASEHX");
	/** label Warn unapproved image types */
	public static final String L_WARN_UNAPPROVED = getResString(mResources, "L_WARN_UNAPPROVED");
	/** label Expiry days */
	public static final String L_EXPIRY_DAYS = getResString(mResources, "L_EXPIRY_DAYS");
	/** label Expiry hours */
	public static final String L_EXPIRY_HOURS = getResString(mResources, "L_EXPIRY_HOURS");
	/** label Image acquisition requires */
	public static final String L_IMAGE_ACQ_REQ = getResString(mResources, "L_IMAGE_ACQ_REQ");
	/** label Clinical Menus */
	public static final String L_CLINICAL_MENUS = getResString(mResources, "L_CLINICAL_MENUS");
	/** label Odontogram */
	public static final String L_ODONTOGRAM = getResString(mResources, "L_ODONTOGRAM");
	/** label Case history */
	public static final String L_CASE_HISTORY = getResString(mResources, "L_CASE_HISTORY");
	/** label Student evaluation */
	public static final String L_STUDENT_EVAL = getResString(mResources, "L_STUDENT_EVAL");
	
	/** label Student evaluation Grades */
	public static final String L_GRADE1 = getResString(mResources, "L_GRADE1");
	/**
	 * L_GRADE1 to L_GRADE10 are separate constants rather than an array, each one read from its
	 * own numbered key. Adding another grade needs a new key and a new field.
	 */
	public static final String L_GRADE2 = getResString(mResources, "L_GRADE2");
	public static final String L_GRADE3 = getResString(mResources, "L_GRADE3");
	public static final String L_GRADE4 = getResString(mResources, "L_GRADE4");
	public static final String L_GRADE5 = getResString(mResources, "L_GRADE5");
	public static final String L_GRADE6 = getResString(mResources, "L_GRADE6");
	public static final String L_GRADE7 = getResString(mResources, "L_GRADE7");
	public static final String L_GRADE8 = getResString(mResources, "L_GRADE8");
	public static final String L_GRADE9 = getResString(mResources, "L_GRADE9");
	public static final String L_GRADE10 = getResString(mResources, "L_GRADE10");

	/** label Prevent Exporting Case History */
	public static final String L_CREATE_CASEHX_EXPORT = getResString(mResources, "L_CREATE_CASEHX_EXPORT");
	/** label Prevent Printing Case History */
	public static final String L_CREATE_CASEHX_PRINT = getResString(mResources, "L_CREATE_CASEHX_PRINT");
	/** label Enable periodontogram evaluation */
	public static final String L_ENABLE_PERIO = getResString(mResources, "L_ENABLE_PERIO");
	/** label Enable 2-point periodontogram */
	public static final String L_ENABLE_2POINT = getResString(mResources, "L_ENABLE_2POINT");
	/** label Enable 4-point periodontogram */
	public static final String L_ENABLE_4POINT = getResString(mResources, "L_ENABLE_4POINT");
	/** label Enable 6-point periodontogram */
	public static final String L_ENABLE_6POINT = getResString(mResources, "L_ENABLE_6POINT");
	/** label Lockout days */
	public static final String L_LOCKOUT_DAYS = getResString(mResources, "L_LOCKOUT_DAYS");
	/** label Lockout */
	public static final String L_LOCKOUT = getResString(mResources, "L_LOCKOUT");
	/** label Sharpen */
	public static final String L_SHARPEN = getResString(mResources, "L_SHARPEN");
	/** label Sharpen amount */
	public static final String L_SHARPEN_AMOUNT = getResString(mResources, "L_SHARPEN_AMOUNT");
	/** label Despeckle */
	public static final String L_DESPECLE = getResString(mResources, "L_DESPECLE");
	/** label TIFF */
	public static final String L_TIFF = getResString(mResources, "L_TIFF");
	/** label JPEG */
	public static final String L_JPEG = getResString(mResources, "L_JPEG");
	/** label Browse */
	public static final String L_BROWSE = getResString(mResources, "L_BROWSE");
	/** label Update */
	public static final String L_UPDATE = getResString(mResources, "L_UPDATE");
	

	/** label Select Client Logo */
	public static final String L_SEL_CLIENT_LOGO = getResString(mResources, "L_SEL_CLIENT_LOGO");
	/** label Select Romexis logo */
	public static final String L_SEL_ROMEXIS_LOGO = getResString(mResources, "L_SEL_ROMEXIS_LOGO");
	/** label Select Footer logo */
	public static final String L_SEL_FOOTER_LOGO = getResString(mResources, "L_SEL_FOOTER_LOGO");
	/** label Show Client Logo */
	public static final String L_SHOW_CLIENT_LOGO = getResString(mResources, "L_SHOW_CLIENT_LOGO");
	/** label Show Romexis logo */
	public static final String L_SHOW_ROMEXIS_LOGO = getResString(mResources, "L_SHOW_ROMEXIS_LOGO");
	/** label Show footer logo */
	public static final String L_SHOW_FOOTER_LOGO = getResString(mResources, "L_SHOW_FOOTER_LOGO");
	/** label Client Logo */
	public static final String L_CLIENT_LOGO = getResString(mResources, "L_CLIENT_LOGO");
	/** label Romexis logo */
	public static final String L_ROMEXIS_LOGO = getResString(mResources, "L_ROMEXIS_LOGO");
	/** label Footer logo */
	public static final String L_FOOTER_LOGO = getResString(mResources, "L_FOOTER_LOGO");
	/** label Updating */
	public static final String L_UPDATING = getResString(mResources, "L_UPDATING");
	/** label Show logos in UI */
	public static final String L_SHOW_LOGOS = getResString(mResources, "L_SHOW_LOGOS");
	/** label Logo updated */
	public static final String L_LOGO_UPDATED = getResString(mResources, "L_LOGO_UPDATED");
	/** error Logo update failed */
	public static final String E_LOGO_UPDATE = getResString(mResources, "E_LOGO_UPDATE");
	

	/** title File Folders */
	public static final String T_DATA_FOLDERS = getResString(mResources, "T_DATA_FOLDERS");
	/** title Image Folder */
	public static final String L_IMG_FOLDER = getResString(mResources, "L_IMG_FOLDER");
	/** title Cache Folder */
	public static final String L_CACHE_FOLDER = getResString(mResources, "L_CACHE_FOLDER");
	/** title Ergo Folder */
	public static final String L_ERGO_FOLDER = getResString(mResources, "L_ERGO_FOLDER");
	/** title Set Path */
	public static final String L_SET_PATH = getResString(mResources, "L_SET_PATH");
	/** title Shall Data Be Moved To New Location */
	public static final String L_MOVE_DATA = getResString(mResources, "L_MOVE_DATA");
	/** title Old Location */
	public static final String L_OLD_LOCATION = getResString(mResources, "L_OLD_LOCATION");
	/** title New Location */
	public static final String L_NEW_LOCATION = getResString(mResources, "L_NEW_LOCATION");
	/** title Choose Folder */
	public static final String T_CHOOSE_LOCATION = getResString(mResources, "T_CHOOSE_LOCATION");
	/** title Continue */
	public static final String T_CONTINUE = getResString(mResources, "T_CONTINUE");
	
	/** title Size */
	public static final String L_SIZE = getResString(mResources, "L_SIZE");
	/** title Folder Not Found */
	public static final String L_UNKNOWN_PATH = getResString(mResources, "L_UNKNOWN_PATH");
	/** MSG Folders updated successfully */
	public static final String MSG_FOLDERS_UPDATED = getResString(mResources, "MSG_FOLDERS_UPDATED");
	/** MSG Folders could not be updated */
	public static final String E_MSG_FOLDER_UPDATE = getResString(mResources, "E_MSG_FOLDER_UPDATE");
	/** MSG Folders don't exist */
	public static final String MSG_FOLDERS_DONT_EXIST = getResString(mResources, "MSG_FOLDERS_DONT_EXIST");
	/** MSG Do you want to create the folders */
	public static final String MSG_Q_CREATE_FOLDERS = getResString(mResources, "MSG_Q_CREATE_FOLDERS");
	/** Title Create Folders */
	public static final String T_CREATE_FOLDERS = getResString(mResources, "T_CREATE_FOLDERS");
	/** MSG Folders can't be created */
	public static final String E_MSG_FOLDER_CREATE = getResString(mResources, "E_MSG_FOLDER_CREATE");
	/** MSG Warning */
	public static final String MSG_WARNING = getResString(mResources, "MSG_WARNING");
	/** MSG Do you want to move all the data */
	public static final String MSG_Q_MOVE_DATA = getResString(mResources, "MSG_Q_MOVE_DATA");
	/** MSG Move images success */
	public static final String MSG_MOVE_SUCCESS = getResString(mResources, "MSG_MOVE_SUCCESS");
	/** MSG Move unsuccessful */
	public static final String E_MSG_MOVE_UNSUCCESSFUL = getResString(mResources, "E_MSG_MOVE_UNSUCCESSFUL");
	/** Error while moving images Continue ? */
	public static final String E_MSG_IMG_MOVE_FAILED_Q_CONTINUE = getResString(mResources, "E_MSG_IMG_MOVE_FAILED_Q_CONTINUE");
	/** User aborted move images stop processing */
	public static final String MSG_USER_ABORTED = getResString(mResources, "MSG_USER_ABORTED");
	/** Failed to move ergodirectory files Continue ? */
	public static final String MSG_ERGO_MOVE_FAILED_Q_CONTINUE = getResString(mResources, "MSG_ERGO_MOVE_FAILED_Q_CONTINUE");
	

	/** Log entry: Image folder changed from %s to %s */
	public static final String LOG_IMG_FOLD_CHANGED = getResString(mResources, "LOG_IMG_FOLD_CHANGED");
	/** Log entry: Cache folder changed from %s to %s */
	public static final String LOG_CACHE_FOLD_CHANGED = getResString(mResources, "LOG_CACHE_FOLD_CHANGED");
	/** Log entry: Ergo folder changed from %s to %s */
	public static final String LOG_ERGO_FOLD_CHANGED = getResString(mResources, "LOG_ERGO_FOLD_CHANGED");
	/** Log entry: Starting Move of images from %s to %s */
	public static final String LOG_STARTING_IMAGE_MOVE = getResString(mResources, "LOG_STARTING_IMAGE_MOVE");
	/** Log entry: Images moved successfully from %s to %s */
	public static final String LOG_IMAGES_MOVED = getResString(mResources, "LOG_IMAGES_MOVED");
	/** Log entry: Deleting cache to empty it */
	public static final String LOG_DELETING_CACHE = getResString(mResources, "LOG_DELETING_CACHE");
	/** Log entry: Cache deleted %n */
	public static final String LOG_CACHE_DELETED = getResString(mResources, "LOG_CACHE_DELETED");
	/** Log entry: Starting Move of ergo data from %s to %s */
	public static final String LOG_STARTING_ERGO_MOVE = getResString(mResources, "LOG_STARTING_ERGO_MOVE");
	/** Log entry: Ergo data moved successfully from %s to %s */
	public static final String LOG_ERGO_MOVED = getResString(mResources, "LOG_ERGO_MOVED");
	/** Log message: Exception while moving images  */
	public static final String LOG_E_WHILE_MOVING = getResString(mResources, "LOG_E_WHILE_MOVING");
	/** Log message: Number of images to move %d */
	public static final String LOG_IMG_COUNT = getResString(mResources, "LOG_IMG_COUNT");
	/** Log message: Archived image following id %d */
	public static final String LOG_ARCHIVED_IMAGE_ID = getResString(mResources, "LOG_ARCHIVED_IMAGE_ID");
	/** Log message: Couldn't move image following id %d */
	public static final String LOG_IMG_MOVE_FAILED_ID = getResString(mResources, "LOG_IMG_MOVE_FAILED_ID");
	/** Log message: Invalid archive path %s */
	public static final String LOG_INVALID_PATH_ATTR = getResString(mResources, "LOG_INVALID_PATH_ATTR");
	/** Log message: Number of ergo files being moved %d */
	public static final String LOG_ERGO_COUNT = getResString(mResources, "LOG_ERGO_COUNT");
	/** Log message: Couldn't move file %s */
	public static final String LOG_FILE_MOVE_FAILED = getResString(mResources, "LOG_FILE_MOVE_FAILED");

	//----------------------------------------------------------------------
	/** Choose one */
	public static final String L_CHOOSE_ONE = getResString(mResources, "L_CHOOSE_ONE");
	/** Fetch */
	public static final String L_FETCH = getResString(mResources, "L_FETCH");
	/** Date of Inactivation */
	public static final String L_DATE_OF_INACTIVATION = getResString(mResources, "L_DATE_OF_INACTIVATION");
	/** by */
	public static final String L_BY = getResString(mResources, "L_BY");
	/** label CR scanner */
	public static final String L_CR_SCANNER = getResString(mResources, "L_CR_SCANNER");
	/** label DICom */
	public static final String L_DICOM = getResString(mResources, "L_DICOM");
	/** label Imported */
	public static final String L_IMPORTED = getResString(mResources, "L_IMPORTED");
	/** label Photo CAM */
	public static final String L_PM_CAMERA = getResString(mResources, "L_PM_CAMERA");
	/** label Photo SENSOR */
	public static final String L_PM_SENSOR = getResString(mResources, "L_PM_SENSOR");
	/** label TWAIN */
	public static final String L_TWAIN = getResString(mResources, "L_TWAIN");
	/** label other sources */
	public static final String L_OTHER = getResString(mResources, "L_OTHER");

	/**  Do you really want to ... */
	public static final String MSG_DELETE_IMAGE = getResString(mResources, "MSG_DELETE_IMAGE");
	/**  Already reassigned */
	public static final String MSG_ALREADY_REASSIGNED = getResString(mResources, "MSG_ALREADY_REASSIGNED");
	/**  Note */
	public static final String MSG_NOTE = getResString(mResources, "MSG_NOTE");
	/**  Second note */
	public static final String MSG_NOTE_2 = getResString(mResources, "MSG_NOTE_2");
	/**  Error while delete of patient occurred */
	public static final String E_PATIENT_DELETE = getResString(mResources, "E_PATIENT_DELETE");
	/**  Error while delete of images occurred */
	public static final String E_IMAGE_DELETE = getResString(mResources, "E_IMAGE_DELETE");
	/**  Error while update of images occurred */
	public static final String E_IMAGE_UPDATE = getResString(mResources, "E_IMAGE_UPDATE");


	/**  Year */
	public static final String L_YEAR = getResString(mResources, "L_YEAR");
	/**  Month */
	public static final String L_MONTH = getResString(mResources, "L_MONTH");
	/**  Create LTA file */
	public static final String L_CREATE_LTA = getResString(mResources, "L_CREATE_LTA");
	/**  Archive images recorded before */
	public static final String L_ARCHIVE_IMAGES_BEFORE = getResString(mResources, "L_ARCHIVE_IMAGES_BEFORE");
	/** L Archive path */
	public static final String L_ARCHIVE_PATH = getResString(mResources, "L_ARCHIVE_PATH");
	/**  Limit archive size to  */
	public static final String L_LIMIT_ARCHIVE_SIZE = getResString(mResources, "L_LIMIT_ARCHIVE_SIZE");
	/**  Start archive  */
	public static final String L_START_ARCHIVE = getResString(mResources, "L_START_ARCHIVE");
	/**  Cancel  */
	public static final String L_CANCEL = getResString(mResources, "L_CANCEL");
	/** L  Progress */
	public static final String L_ARCHIVE_PROGRESS = getResString(mResources, "L_ARCHIVE_PROGRESS");
	/** L  Archived count */
	public static final String L_ARCHIVED_COUNT = getResString(mResources, "L_ARCHIVED_COUNT");
	/**  Select an archive folder */
	public static final String L_SELECT_ARCHIVE_FOLDER = getResString(mResources, "L_SELECT_ARCHIVE_FOLDER");
	/**  Continue archive */
	public static final String L_CONTINUE_ARCHIVE = getResString(mResources, "L_CONTINUE_ARCHIVE");
	/**  Invalid year */
	public static final String E_INVALID_YEAR = getResString(mResources, "E_INVALID_YEAR");
	/**  Invalid month */
	public static final String E_INVALID_MONTH = getResString(mResources, "E_INVALID_MONTH");
	/**  Invalid path */
	public static final String E_INVALID_PATH = getResString(mResources, "E_INVALID_PATH");
	/**  Invalid limit */
	public static final String E_INVALID_LIMIT = getResString(mResources, "E_INVALID_LIMIT");
	/** E_ Invalid parameters */
	public static final String E_INVALID_PARAMETERS = getResString(mResources, "E_INVALID_PARAMETERS");


	/** MSG No images to archive */
	public static final String MSG_NO_IMAGES_TO_ARCHIVE = getResString(mResources, "MSG_NO_IMAGES_TO_ARCHIVE");
	/** MSG Move images to archive */
	public static final String MSG_MOVE_IMAGES = getResString(mResources, "MSG_MOVE_IMAGES");
	/** MSG Archive moved successfully to folder */
	public static final String MSG_ARCHIVE_SUCCESS = getResString(mResources, "MSG_ARCHIVE_SUCCESS");
	/** MSG Archiving of images cancel */
	public static final String MSG_ARCHIVE_CANCELED = getResString(mResources, "MSG_ARCHIVE_CANCELED");
	/** MSG errors occurred while archiving images */
	public static final String MSG_ARCHIVE_FAILED = getResString(mResources, "MSG_ARCHIVE_FAILED");
	/** MSG errors occurred while archiving images see log file */
	public static final String MSG_ARCHIVE_FAILED_SEE_LOG = getResString(mResources, "MSG_ARCHIVE_FAILED_SEE_LOG");


	/** L L. Creating LTA file */
	public static final String L_LTALOG_CREATING = getResString(mResources, "L_LTALOG_CREATING");
	/** L L. With archive size limit */
	public static final String L_LTALOG_CONTAINING = getResString(mResources, "L_LTALOG_CONTAINING");
	/** L L. Created archive LTA file LTA id: */
	public static final String L_LTALOG_CREATED_ID = getResString(mResources, "L_LTALOG_CREATED_ID");
	/** L L. Starting archiving of images */
	public static final String L_LTALOG_START_ARCHIVE = getResString(mResources, "L_LTALOG_START_ARCHIVE");
	/** L L. Unarchived images remaining */
	public static final String L_LTALOG_UNARCHIVED_COUNT = getResString(mResources, "L_LTALOG_UNARCHIVED_COUNT");
	/** L L. Image too big to be added will be archived on an another log file */
	public static final String L_LTALOG_REMOVED_AS_TOO_BIG = getResString(mResources, "L_LTALOG_REMOVED_AS_TOO_BIG");
	/** L L. and will not be archived as it will exceed folder size */
	public static final String L_LTALOG_REMOVED_AS_EXCLUDED = getResString(mResources, "L_LTALOG_REMOVED_AS_EXCLUDED");

	//----------------------------------------------------------------------
	/** RX L Romexis service title */
	public static final String L_ROMEXIS_SERVICE = getResString(mResources, "L_ROMEXIS_SERVICE");
	/** RX L executable name */
	public static final String L_EXE_NAME = getResString(mResources, "L_EXE_NAME");
	/** RX L Romexis windows service name */
	public static final String L_WINDOWS_SERVICE_NAME = getResString(mResources, "L_WINDOWS_SERVICE_NAME");
	/** RX L Romexis delay till service shall start */
	public static final String L_STARTUP_DELAY = getResString(mResources, "L_STARTUP_DELAY");
	/** JVM parameters (used for java service) */
	public static final String L_JVM_PARAMETERS = getResString(mResources, "L_JVM_PARAMETERS");
	/** Path to JVM  (used for java service) */
	public static final String L_JVM_PATH = getResString(mResources, "L_JVM_PATH");
	/** Classpath  (used for java service) */
	public static final String L_CLASSPATH = getResString(mResources, "L_CLASSPATH");
	/** Main class to start  (used for java service) */
	public static final String L_MAIN_CLASS = getResString(mResources, "L_MAIN_CLASS");
	/** Application arguments  (used for java service) */
	public static final String L_APP_ARGUMENTS = getResString(mResources, "L_APP_ARGUMENTS");
	/** JVM arguments  (used for java service) */
	public static final String L_JVM_ARGUMENTS = getResString(mResources, "L_JVM_ARGUMENTS");
	/** Max heap size (used for java service) */
	public static final String L_MAX_HEAP_SIZE = getResString(mResources, "L_MAX_HEAP_SIZE");
	/** GC enabled (used for java service) */
	public static final String L_GARBAGE_COLLECTION = getResString(mResources, "L_GARBAGE_COLLECTION");
	/** RX L Romexis service control title */
	public static final String L_ROMEXIS_SERVICE_CONTROL = getResString(mResources, "L_ROMEXIS_SERVICE_CONTROL");
	/** RX L Start service */
	public static final String L_START_SERVICE = getResString(mResources, "L_START_SERVICE");
	/** RX L Stop service */
	public static final String L_STOP_SERVICE = getResString(mResources, "L_STOP_SERVICE");
	/** RX L Remove service */
	public static final String L_REMOVE_SERVICE = getResString(mResources, "L_REMOVE_SERVICE");
	/** L Show log */
	public static final String L_SHOW_LOG = getResString(mResources, "L_SHOW_LOG");
	/** RX L Romexis logfile title */
	public static final String L_RX_SERVICE_LOG = getResString(mResources, "L_RX_SERVICE_LOG");

	/** RX MSG Romexis service started */
	public static final String MSG_RX_SERVICE_STARTED = getResString(mResources, "MSG_RX_SERVICE_STARTED");
	/** RX MSG Romexis service stopped */
	public static final String MSG_RX_SERVICE_STOPPED = getResString(mResources, "MSG_RX_SERVICE_STOPPED");
	/** RX MSG Romexis service removed */
	public static final String MSG_RX_SERVICE_REMOVED = getResString(mResources, "MSG_RX_SERVICE_REMOVED");
	/** RX MSG Romexis remove service - are you sure */
	public static final String MSG_RX_SERVICE_REMOVE_CONF = getResString(mResources, "MSG_RX_SERVICE_REMOVE_CONF");
	/** RX MSG Romexis starting service */
	public static final String L_STARTING_SERVICE = getResString(mResources, "L_STARTING_SERVICE");
	/** RX MSG Progress */
	public static final String L_PROGRESS = getResString(mResources, "L_PROGRESS");

	/** RX E_ Romexis fails to start */
	public static final String E_SERVICE_START = getResString(mResources, "E_SERVICE_START");
	/** RX E_ Romexis already running */
	public static final String E_SERVICE_RUNNING = getResString(mResources, "E_SERVICE_RUNNING");
	/** RX E_ Romexis fails to stop */
	public static final String E_SERVICE_STOP = getResString(mResources, "E_SERVICE_STOP");
	/** RX E_ Romexis fails to remove */
	public static final String E_SERVICE_REMOVE = getResString(mResources, "E_SERVICE_REMOVE");
	/** RX E_ Romexis fails to initialize server connection */
	public static final String E_SERVER_CONNECT = getResString(mResources, "E_SERVER_CONNECT");

	//----------------------------------------------------------------------
	/** label RMI ServerClient communication port */
	public static final String L_RMI_SERVERCLIENT_COMM = getResString(mResources, "L_RMI_SERVERCLIENT_COMM");
	/** label Server: */
	public static final String L_RMI_SERVER_HOST = getResString(mResources, "L_RMI_SERVER_HOST");
	/** label Port: */
	public static final String L_RMI_SERVER_PORT = getResString(mResources, "L_RMI_SERVER_PORT");
	/** label Class Server */
	public static final String L_CLASS_SERVER = getResString(mResources, "L_CLASS_SERVER");
	/** label enabled */
	public static final String L_CLASS_SERVER_ENABLED = getResString(mResources, "L_CLASS_SERVER_ENABLED");
	/** label ClassServer port */
	public static final String L_CLASS_SERVER_PORT = getResString(mResources, "L_CLASS_SERVER_PORT");
	/** label Unit communication */
	public static final String L_UNIT_COMMUNICATION = getResString(mResources, "L_UNIT_COMMUNICATION");

	/** label Diagnostics enabled */
	public static final String L_DIAGNOSTICS_ENABLED = getResString(mResources, "L_DIAGNOSTICS_ENABLED");
	/** label Log diagnostics messages */
	public static final String L_DIAGNOSTICS_LOG_ENABLED = getResString(mResources, "L_DIAGNOSTICS_LOG_ENABLED");
	/** label Port: */
	public static final String L_DIAGNOSTICS_PORT = getResString(mResources, "L_DIAGNOSTICS_PORT");
	/** label Server Log */
	public static final String L_SERVER_LOG = getResString(mResources, "L_SERVER_LOG");
	/** L Error while creating log file */
	public static final String E_LOG_FILE = getResString(mResources, "E_LOG_FILE");
	/** label Require Pat ID */
	public static final String L_DIAGNOSTICS_PATIENT_REQUIRED = getResString(mResources, "L_DIAGNOSTICS_PATIENT_REQUIRED");


	//----------------------------------------------------------------------
	/** label Romexis database */
	public static final String L_ROMEXIS_DATABASE = getResString(mResources, "L_ROMEXIS_DATABASE");
	/** label Example connect URL */
	public static final String L_EXAMPLE_CONNECT_URL = getResString(mResources, "L_EXAMPLE_CONNECT_URL");
	/** label JDBC connect URL */
	public static final String L_JDBC_CONNECT_URL = getResString(mResources, "L_JDBC_CONNECT_URL");
	/** label User ID */
	public static final String L_USER_ID = getResString(mResources, "L_USER_ID");
	/** label Password */
	public static final String L_PASSWORD = getResString(mResources, "L_PASSWORD");
	/** label Connect */
	public static final String L_CONNECT = getResString(mResources, "L_CONNECT");


	/**  label Failed to store server properties file */
	public static final String E_SERVER_PROP_FILE = getResString(mResources, "E_SERVER_PROP_FILE");
	/**  label Failed to store client.bat file */
	public static final String E_CLIENT_BAT_FILE = getResString(mResources, "E_CLIENT_BAT_FILE");
	/**  label Error occurred while loading  JDBC driver class */
	public static final String E_JDBC_DRIVER = getResString(mResources, "E_JDBC_DRIVER");
	/**  label Error occurred while connecting to database */
	public static final String E_DB_CONNECT = getResString(mResources, "E_DB_CONNECT");

	//----------------------------------------------------------------------
	/** label DataGate&EPMS */
	public static final String L_DG_EPMS = getResString(mResources, "L_DG_EPMS");
	/** label DataGate Url */
	public static final String L_DG_CONNECT_URL = getResString(mResources, "L_DG_CONNECT_URL");
	/** label Active from */
	public static final String L_ACTIVE_FROM = getResString(mResources, "L_ACTIVE_FROM");
	/** label to */
	public static final String L_ACTIVE_TO = getResString(mResources, "L_ACTIVE_TO");
	/** label Poll interval */
	public static final String L_POLL_INTERVAL = getResString(mResources, "L_POLL_INTERVAL");
	/** label Enabled */
	public static final String L_DATAGATE_ENABLED = getResString(mResources, "L_DATAGATE_ENABLED");
	/**
	 * Read from the bundle like the other communication labels, using its own key.
	 */
	public static final String L_DICOM_SCU_ENABLED = getResString(mResources, "L_DICOM_SCU_ENABLED");

	//----------------------------------------------------------------------
	/** L Setting defaults */
	public static final String L_SET_DEFAULTS = getResString(mResources, "L_SET_DEFAULTS");
	/** L Default JRE version */
	public static final String L_DEFAULT_JRE = getResString(mResources, "L_DEFAULT_JRE");

	//----------------------------------------------------------------------
	/** Connect to server */
	public static final String L_CONN_TO_SERVER = getResString(mResources, "L_CONN_TO_SERVER");
	/** Server address */
	public static final String L_SERVER_ADDRESS = getResString(mResources, "L_SERVER_ADDRESS");
	/** Server port */
	public static final String L_SERVER_PORT = getResString(mResources, "L_SERVER_PORT");
	/** Memory */
	public static final String L_MEMORY = getResString(mResources, "L_MEMORY");
	/** OpenGL */
	public static final String L_OPENGL = getResString(mResources, "L_OPENGL");
	/** DirectX */
	public static final String L_DIRECTX = getResString(mResources, "L_DIRECTX");
	/** Stack size */
	public static final String L_STACK_SIZE = getResString(mResources, "L_STACK_SIZE");
	/** Label 3D */
	public static final String L_3D_RENDERING = getResString(mResources, "L_3D_RENDERING");
	/** Label UI */
	public static final String L_UI = getResString(mResources, "L_UI");
	/** English */
	public static final String L_ENGLISH = getResString(mResources, "L_ENGLISH");
	/** German */
	public static final String L_GERMAN = getResString(mResources, "L_GERMAN");
	/** Japanese */
	public static final String L_JAPAN = getResString(mResources, "L_JAPAN");
	/**
	 * The language names from here on are resolved like the ones above, one bundle key per
	 * language. Each name shows in the current UI locale, not in the language it names.
	 */
	public static final String L_CZECH = getResString(mResources, "L_CZECH");
	public static final String L_NORWEGIAN = getResString(mResources, "L_NORWEGIAN");
	public static final String L_SWEDISH = getResString(mResources, "L_SWEDISH");
	public static final String L_SLOVAK = getResString(mResources, "L_SLOVAK");
	public static final String L_POLISH = getResString(mResources, "L_POLISH");
	public static final String L_ESTONIAN = getResString(mResources, "L_ESTONIAN");
	public static final String L_FRENCH = getResString(mResources, "L_FRENCH");
	public static final String L_TRAD_CHINESE = getResString(mResources, "L_TRAD_CHINESE");
	public static final String L_SIMPL_CHINESE = getResString(mResources, "L_SIMPL_CHINESE");
	public static final String L_SPANISH = getResString(mResources, "L_SPANISH");
	public static final String L_DUTCH = getResString(mResources, "L_DUTCH");
	public static final String L_HUNGARIAN = getResString(mResources, "L_HUNGARIAN");
	public static final String L_DANISH = getResString(mResources, "L_DANISH");
	public static final String L_FINNISH = getResString(mResources, "L_FINNISH");
	public static final String L_ITALIAN = getResString(mResources, "L_ITALIAN");
	public static final String L_ROMANIAN = getResString(mResources, "L_ROMANIAN");
	public static final String L_RUSSIAN = getResString(mResources, "L_RUSSIAN");
	/** Language */
	public static final String L_LANGUAGE = getResString(mResources, "L_LANGUAGE");
	/** WS size */
	public static final String L_WINDOW_SIZE_X = getResString(mResources, "L_WINDOW_SIZE_X");
	/** WS size */
	public static final String L_WINDOW_SIZE_Y = getResString(mResources, "L_WINDOW_SIZE_Y");
	/** Another VM was found but failed to get Rx resources (e.g. jar file missing)- start Rx directly  */
	public static final String W_VM_LAUNH_FAILED = getResString(mResources, "W_VM_LAUNH_FAILED");
	/** Warning label */
	public static final String L_WARNING = getResString(mResources, "L_WARNING");
	/** Start as minimized */
	public static final String L_START_AS_MINIMIZED = getResString(mResources, "L_START_AS_MINIMIZED");

	//----------------------------------------------------------------------
	/** label General */
	public static final String L_NODE_GENERAL = getResString(mResources, "L_NODE_GENERAL");
	/** label Resources */
	public static final String L_NODE_RESOURCES = getResString(mResources, "L_NODE_RESOURCES");
	/** label Imaging */
	public static final String L_NODE_IMAGING = getResString(mResources, "L_NODE_IMAGING");
	/** label Display */
	public static final String L_NODE_DISPLAY = getResString(mResources, "L_NODE_DISPLAY");
	/** label Data Recovery */
	public static final String L_NODE_DR = getResString(mResources, "L_NODE_DR");
	/** label Communication */
	public static final String L_NODE_COMM = getResString(mResources, "L_NODE_COMM");
	/** label Print */
	public static final String L_NODE_PRINT = getResString(mResources, "L_NODE_PRINT");
	/** label Management */
	public static final String L_NODE_MANAGEMENT = getResString(mResources, "L_NODE_MANAGEMENT");
	/** label Patients and images */
	public static final String L_NODE_PAT_AND_IMAG = getResString(mResources, "L_NODE_PAT_AND_IMAG");
	/** label Archive */
	public static final String L_NODE_ARCHIVE = getResString(mResources, "L_NODE_ARCHIVE");
	/** label Startup */
	public static final String L_NODE_STARTUP = getResString(mResources, "L_NODE_STARTUP");
	/** label Service */
	public static final String L_NODE_SERVICE = getResString(mResources, "L_NODE_SERVICE");
	/** label Server */
	public static final String L_NODE_SERVER = getResString(mResources, "L_NODE_SERVER");
	/** label Client */
	public static final String L_NODE_CLIENT = getResString(mResources, "L_NODE_CLIENT");
	/** label File System */
	public static final String L_NODE_FOLDERS = getResString(mResources, "L_NODE_FOLDERS");

	//----------------------------------------------------------------------
	/** T_HELP label General help */
	public static final String T_HELP_GENERAL = getResString(mResources, "T_HELP_GENERAL");

	/** T_HELP label Person help */
	public static final String T_HELP_PERSON = getResString(mResources, "T_HELP_PERSON");

	/** T_HELP label Patient help */
	public static final String T_HELP_PERSON_PATIENT = getResString(mResources, "T_HELP_PERSON_PATIENT");

	/** T_HELP label Security help */
	public static final String T_HELP_SECURITY = getResString(mResources, "T_HELP_SECURITY");

	/**  T_HELP label Regional help */
	public static final String T_HELP_REGIONAL = getResString(mResources, "T_HELP_REGIONAL");

	/**  T_HELP label Tooth ID help */
	public static final String T_HELP_REGIONAL_TOOTH_ID = getResString(mResources, "T_HELP_REGIONAL_TOOTH_ID");

	/**  T_HELP label Pan providers */
	public static final String T_HELP_PAN = getResString(mResources, "T_HELP_PAN");
	/**  T_HELP label Ceph providers */
	public static final String T_HELP_CEPH = getResString(mResources, "T_HELP_CEPH");
	/**  T_HELP label Intraoral providers */
	public static final String T_HELP_INTRA = getResString(mResources, "T_HELP_INTRA");

	/**  T_HELP label CBVT providers */
	public static final String T_HELP_CBVT = getResString(mResources, "T_HELP_CBVT");

	/**  T_HELP label Display help */
	public static final String T_HELP_DISPLAY = getResString(mResources, "T_HELP_DISPLAY");

	/**  T_HELP label Dental unit help */
	public static final String T_HELP_DENTAL = getResString(mResources, "T_HELP_DENTAL");

	/**  T_HELP label Communication help */
	public static final String T_HELP_COMM = getResString(mResources, "T_HELP_COMM");

	/**  T_HELP label Print help */
	public static final String T_HELP_PRINT = getResString(mResources, "T_HELP_PRINT");

	/**  T_HELP label Trash help */
	public static final String T_HELP_TRASH = getResString(mResources, "T_HELP_TRASH");

	/**  T_HELP content label archive help */
	public static final String T_HELP_ARCHIVE = getResString(mResources, "T_HELP_ARCHIVE");

	/**  T_HELP content service help */
	public static final String T_HELP_SERVICE = getResString(mResources, "T_HELP_SERVICE");

	/**  T_HELP content server help */
	public static final String T_HELP_SERVER = getResString(mResources, "T_HELP_SERVER");

	/**  T_HELP content Database help */
	public static final String T_HELP_DATABASE = getResString(mResources, "T_HELP_DATABASE");

	/**  T_HELP content External communication help */
	public static final String T_HELP_EXT_COMM = getResString(mResources, "T_HELP_EXT_COMM");

	/**  T_HELP content Client help */
	public static final String T_HELP_CLIENT = getResString(mResources, "T_HELP_CLIENT");

	/**  T_HELP content Folders help */
	public static final String T_HELP_FOLDERS = getResString(mResources, "T_HELP_FOLDERS");

	//------------------------------------------------------------------------
	/** default constructor */
	private ResDidapi() {
	}

	//------------------------------------------------------------------------
	/**
	 * Loads an icon resource located next to this class.
	 */
	static public ImageIcon loadIcon(String strIconName) {
		// getResource resolves a name without a leading slash against this class's package, so
		// "romexis_icon.png" is looked up as jallanex/res/romexis_icon.png on the classpath.
		// It returns null when the file is absent, and ImageIcon then throws a
		// NullPointerException rather than giving an empty icon.
		return new ImageIcon(ResDidapi.class.getResource(strIconName));
	}
}
