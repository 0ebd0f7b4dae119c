/*
 * Provides user-visible texts as public static final String fields, plus two icon file names and a
 * helper that turns such a name into an ImageIcon. Every text field starts as a blank final. The
 * static initializer fills each one exactly once: it opens a single ResourceBundle through the
 * inherited getResBundle, then reads each entry with getResString using a key spelled like the
 * field. Seven groups of options are also packed into String arrays, whose indices follow the
 * numeric suffix of their keys. The first read of any text field, or any call to loadIcon,
 * triggers that one-time load; after it, the values stay fixed for the life of the class.
 */
package belsatec.res.admin;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/** All used resources, icons and strings for Romexis administration program.*/
public class ResAdmin extends RxRes { 
  /** Loads icon with given name.*/
	public static ImageIcon loadIcon(String filename)
	{
		// Class.getResource resolves a name without a leading slash against this class's package,
		// so passing ICON_ICON looks for belsatec/res/admin/romexis_icon.png on the class path. A
		// name starting with "/" is resolved from the class path root instead. Each call builds a
		// new ImageIcon and nothing is cached. Callers that show the same icon many times can keep
		// the returned object. Because this is a static method of the class, the first call also
		// runs the static initializer, so all texts get loaded even if none is read yet.
		return new ImageIcon(ResAdmin.class.getResource(filename));
	}
  
  /** Close icon. Use loadIcon for icon.*/
  public static final String ICON_LOGO =  "icon_close.png"; 
  /** Romexis Application icon.*/
  public static final String ICON_ICON = "romexis_icon.png";


  /**
   * The only constructor is private, so no instance is made and no class outside this one can
   * extend it. Every member is static and is reached through the class name.
   */
  private ResAdmin() { }

  static {
    // getResBundle and getResString are called here without an instance, so they must be static
    // members inherited from RxRes. The base name passed is this class's own fully qualified name.
    // The bundle lives only as a local of this block; the fields keep the extracted strings, not
    // the bundle. If any exception escapes this block, class initialization fails. The first use
    // of the class then raises ExceptionInInitializerError and every later use
    // NoClassDefFoundError, and no field becomes readable.
    final ResourceBundle bundle = getResBundle("belsatec.res.admin.ResAdmin");

    // Each key is spelled exactly like the field it fills, so TAB_GENERAL receives the entry
    // stored under "TAB_GENERAL". Keeping the two spellings equal is what lets a text be traced
    // from the field to the bundle entry by name alone. This block applies no formatting of its
    // own: each value is stored as getResString returns it, so any placeholder in a bundle text
    // reaches callers unchanged.
    TAB_GENERAL = getResString(bundle, "TAB_GENERAL");
    TAB_PERSON = getResString(bundle, "TAB_PERSON");
    TAB_SECURITY = getResString(bundle, "TAB_SECURITY");
    TAB_REGIONAL = getResString(bundle, "TAB_REGIONAL");
    TAB_PROVIDERS = getResString(bundle, "TAB_PROVIDERS");
    TAB_DISPLAY = getResString(bundle, "TAB_DISPLAY");
    
    // To add a text, three edits must agree: a bundle entry, a blank final declaration below, and
    // one assignment in this block. The compiler checks the last two together, since a blank final
    // left unassigned, or assigned twice, is a compile error. A missing bundle key is not caught
    // at compile time.
    L_INSTANCE = getResString(bundle, "L_INSTANCE");
    L_INSTANCE_NAME = getResString(bundle, "L_INSTANCE_NAME");
    
    L_INACTIVATED_PATIENTS   = getResString(bundle, "L_INACTIVATED_PATIENTS");
    // The order of assignments here need not match the order of declarations below. This field is
    // declared after the inactivated-users and templates fields but assigned before them. Only the
    // rule that each blank final is assigned once before the block ends matters.
    L_REACTIVATE = getResString(bundle, "L_REACTIVATE");
    L_EMPTY_TRASH = getResString(bundle, "L_EMPTY_TRASH");
    
    L_DELETED_PATIENTS   = getResString(bundle, "L_DELETED_PATIENTS");
    L_INACTIVATED_IMAGES      = getResString(bundle, "L_INACTIVATED_IMAGES");
    L_DELETED_IMAGES      = getResString(bundle, "L_DELETED_IMAGES");
    L_INACTIVATED_USERS      = getResString(bundle, "L_INACTIVATED_USERS");
    L_INACTIVATED_TEMPLATES      = getResString(bundle, "L_INACTIVATED_TEMPLATES");
    L_REACTIVATE_AND_EMPTY      = getResString(bundle, "L_REACTIVATE_AND_EMPTY");
    L_INACTIVATED_DEVICES    = getResString(bundle, "L_INACTIVATED_DEVICES");   
    L_WORKSTATION = getResString(bundle, "L_WORKSTATION");
    L_XRAY = getResString(bundle, "L_XRAY");
    L_DENTAL_UNIT = getResString(bundle, "L_DENTAL_UNIT");
    L_MILL = getResString(bundle, "L_MILL");
    L_UNKNOWN = getResString(bundle, "L_UNKNOWN");
    L_USED = getResString(bundle, "L_USED");
    // The spacing of the getResString arguments varies from line to line without effect. The call
    // always takes the bundle first and the key second.
    MSG_DELETE_DEVICE = getResString(bundle,"MSG_DELETE_DEVICE");
    MSG_NOTE_3 = getResString(bundle,"MSG_NOTE_3");
    E_DEVICE_DELETE = getResString(bundle,"E_DEVICE_DELETE");
    E_ACTIVE_DEVICE_FETCH_FAILED = getResString(bundle,"E_ACTIVE_DEVICE_FETCH_FAILED");
    MSG_REACTIVATE_IMAGE = getResString(bundle,"MSG_REACTIVATE_IMAGE");
    MSG_REACTIVATE_DEVICE = getResString(bundle,"MSG_REACTIVATE_DEVICE");
    MSG_REPLACE_ACTIVE_DEV = getResString(bundle,"MSG_REPLACE_ACTIVE_DEV");   
    MSG_DELETE_REPLACEMENT = getResString(bundle,"MSG_DELETE_REPLACEMENT");      
    E_DEVICE_REACTIVATE = getResString(bundle,"E_DEVICE_REACTIVATE");      
    T_DB_ERROR = getResString(bundle,"T_DB_ERROR");      
    
    // This single-string lookup and the array built next are separate keys. The L_PNAME_FORMATTING
    // entry does not appear among the array elements.
    L_PNAME_FORMATTING = getResString(bundle, "L_PNAME_FORMATTING");
    // Builds a three-element array whose index equals the key's numeric suffix. Element 0 comes
    // from L_PNAME_FMT_0 and element 2 from L_PNAME_FMT_2. The length is fixed by this
    // initializer, so a caller indexing 3 gets ArrayIndexOutOfBoundsException. Adding a fourth
    // option means adding a fourth getResString call and its bundle key.
    L_PNAME_FMTS = new String[] {
        getResString(bundle, "L_PNAME_FMT_0"),
        getResString(bundle, "L_PNAME_FMT_1"),
        getResString(bundle, "L_PNAME_FMT_2")       
    };   

    // Heading lookup that pairs with the two-element array built right after it.
    L_PNAME_DISPLAY_ORDER = getResString(bundle, "L_PNAME_DISPLAY_ORDER");
    // Two elements only, from L_PNAME_DSP_0 and L_PNAME_DSP_1, so the valid indices are 0 and 1.
    L_PNAME_DSPS = new String[] {
        getResString(bundle, "L_PNAME_DSP_0"),
        getResString(bundle, "L_PNAME_DSP_1")
    };   
    
    L_UID_AND_PWD = getResString(bundle, "L_UID_AND_PWD");    
    // Three elements keyed L_UID_PWD_0 to L_UID_PWD_2, with each suffix matching its array index.
    L_UID_PWDS = new String[] {
        getResString(bundle, "L_UID_PWD_0"),
        getResString(bundle, "L_UID_PWD_1"),
        getResString(bundle, "L_UID_PWD_2")
    };

    L_AUID_AND_PWD = getResString(bundle, "L_AUID_AND_PWD");    
    // Same shape as the array just above but read from its own keys, L_AUID_PWD_0 to L_AUID_PWD_2.
    // It is a distinct array object, so changing an element of one never affects the other, even
    // when the texts match.
    L_AUID_PWDS = new String[] {
        getResString(bundle, "L_AUID_PWD_0"),
        getResString(bundle, "L_AUID_PWD_1"),
        getResString(bundle, "L_AUID_PWD_2")
    };
    L_MIN_PWD_LENGTH = getResString(bundle, "L_MIN_PWD_LENGTH");    
    L_MAX_PWD_AGE = getResString(bundle, "L_MAX_PWD_AGE");    
    L_MAX_PWD_WRONG = getResString(bundle, "L_MAX_PWD_WRONG");        

    L_PWD_INTEGERS_REQUIRED = getResString(bundle, "L_PWD_INTEGERS_REQUIRED");
    L_PWD_SPECIAL_CHARS_REQUIRED = getResString(bundle, "L_PWD_SPECIAL_CHARS_REQUIRED");
    
    L_ACTIVE_DIRECTORY = getResString(bundle, "L_ACTIVE_DIRECTORY");    
    L_AD_SERVER_ADDRESS = getResString(bundle, "L_AD_SERVER_ADDRESS");    
    L_AD_DNS_DOMAIN = getResString(bundle, "L_AD_DNS_DOMAIN");    
    L_USE_AD_AUTH = getResString(bundle, "L_USE_AD_AUTH");
    L_USE_AD_SSL = getResString(bundle, "L_USE_AD_SSL");
    L_TEST_AD_SSO_AUTH = getResString(bundle, "L_TEST_AD_SSO_AUTH");
    
    L_SWIPE = getResString(bundle, "L_SWIPE");
    L_SWIPE_UID_BEG = getResString(bundle, "L_SWIPE_UID_BEG");    
    L_SWIPE_UID_END = getResString(bundle, "L_SWIPE_UID_END");    
    L_SWIPE_UID_TRACK = getResString(bundle, "L_SWIPE_UID_TRACK");    

    L_SWIPE_PASSWORD = getResString(bundle, "L_SWIPE_PASSWORD");    
    L_SWIPE_PASSWORD_BEG = getResString(bundle, "L_SWIPE_PASSWORD_BEG");    
    L_SWIPE_PASSWORD_END = getResString(bundle, "L_SWIPE_PASSWORD_END");    
    L_SWIPE_PASSWORD_TRACK = getResString(bundle, "L_SWIPE_PASSWORD_TRACK");    
    L_PID_USAGE = getResString(bundle, "L_PID_USAGE");
    // Three elements from L_PID_0 to L_PID_2. Callers can take the option count from
    // L_PIDS.length, which is 3.
    L_PIDS = new String[] {
        getResString(bundle, "L_PID_0"),
        getResString(bundle, "L_PID_1"),
        getResString(bundle, "L_PID_2")
    };
    L_ID_SORTING = getResString(bundle, "L_ID_SORTING");
    // Four elements, the largest of the option arrays built here. Indices 0 to 3 map to
    // L_SORTING_OPTIONS_0 to L_SORTING_OPTIONS_3.
    L_SORTING_OPTIONS = new String[] {
        getResString(bundle, "L_SORTING_OPTIONS_0"),
        getResString(bundle, "L_SORTING_OPTIONS_1"),
        getResString(bundle, "L_SORTING_OPTIONS_2"),
        getResString(bundle, "L_SORTING_OPTIONS_3")
    };
    
    L_TOOTH_ID_SYSTEM = getResString(bundle, "L_TOOTH_ID_SYSTEM");
    // Unlike the other arrays, these keys are numbered from 1. L_TOOTH_IDS[0] holds the entry for
    // L_TOOTH_ID_1 and L_TOOTH_IDS[1] the entry for L_TOOTH_ID_2, so index equals suffix minus
    // one. Anyone mapping a stored choice to a key must allow for that offset.
    L_TOOTH_IDS = new String[] {
        getResString(bundle, "L_TOOTH_ID_1"),
        getResString(bundle, "L_TOOTH_ID_2")
    };
    
    L_SMTP_SERVER = getResString(bundle, "L_SMTP_SERVER");
    L_HOST_NAME = getResString(bundle, "L_HOST_NAME");
    L_PORT_NUMBER = getResString(bundle, "L_PORT_NUMBER");
    L_EMAIL_NOTIFICATION = getResString(bundle, "L_EMAIL_NOTIFICATION");
    L_EMAIL_SAME_EVENT = getResString(bundle, "L_EMAIL_SAME_EVENT");
    
    L_UNIT_LOCK = getResString(bundle, "L_UNIT_LOCK");
    L_LOCK_NEVER = getResString(bundle, "L_LOCK_NEVER");
    L_LOCK_ON_SHUTDOWN = getResString(bundle, "L_LOCK_ON_SHUTDOWN");

    L_SAVE_ALL_EVENTS = getResString(bundle, "L_SAVE_ALL_EVENTS");
    L_DONT_SAVE_HELP_EVENTS = getResString(bundle, "L_DONT_SAVE_HELP_EVENTS");
    L_DONT_SAVE_EVENTS = getResString(bundle, "L_DONT_SAVE_EVENTS");
    L_SAVE_EVENTS = getResString(bundle, "L_SAVE_EVENTS");
    
    L_SEND_SERVICE_MODES = getResString(bundle, "L_SEND_SERVICE_MODES");
    L_DENTAL_UNIT_SETTINGS = getResString(bundle, "L_DENTAL_UNIT_SETTINGS");
    
    L_SHOW_LARGE_ICONS = getResString(bundle, "L_SHOW_LARGE_ICONS");
    L_CLINIC_REFRESH_RATE = getResString(bundle, "L_CLINIC_REFRESH_RATE");
    L_NORMAL = getResString(bundle, "L_NORMAL");
    L_HIGH = getResString(bundle, "L_HIGH");

    T_EXPORT_TO = getResString(bundle, "T_EXPORT_TO");
    L_EXPORT_TO_ZIP = getResString(bundle, "L_EXPORT_TO_ZIP");
    L_EXPORT_ERGODATA = getResString(bundle, "L_EXPORT_ERGODATA");
    E_MSG_NO_ERGODATA_FOLDER = getResString(bundle, "E_MSG_NO_ERGODATA_FOLDER");
    E_MSG_EXPORT_FAILED = getResString(bundle, "E_MSG_EXPORT_FAILED");
    MSG_EXPORT_SUCCESS = getResString(bundle, "MSG_EXPORT_SUCCESS");

    L_AUTO_ENHANCEMENT = getResString(bundle, "L_AUTO_ENHANCEMENT");
    L_BITEWING_AUTO_ENHANCEMENT = getResString(bundle, "L_BITEWING_AUTO_ENHANCEMENT");
    L_DEFAULT_SETTINGS = getResString(bundle, "L_DEFAULT_SETTINGS");
    L_AUTO_LEVELS_MIN_PCT = getResString(bundle, "L_AUTO_LEVELS_MIN_PCT");
    L_AUTO_LEVELS_MAX_PCT = getResString(bundle, "L_AUTO_LEVELS_MAX_PCT");
    L_STORE_AUTOFOCUS = getResString(bundle, "L_STORE_AUTOFOCUS");

    L_ROMEXIS_CONFIGURATION = getResString(bundle, "L_ROMEXIS_CONFIGURATION");
    L_CLINICCARE_CONFIGURATION = getResString(bundle, "L_CLINICCARE_CONFIGURATION");
    
    L_DATABASE_OK = getResString(bundle, "L_DATABASE_OK");    
    L_STATUS_CONNECTED = getResString(bundle, "L_STATUS_CONNECTED");    
    L_STATUS_NOT_CONNECTED = getResString(bundle, "L_STATUS_NOT_CONNECTED");    
    
    L_SERVER_CONN_NOT_OK =getResString(bundle, "L_SERVER_CONN_NOT_OK");    
    L_SERVER_CONN_OK =getResString(bundle, "L_SERVER_CONN_OK");    
    
    // These error texts are loaded along with the L_TAB_ entries that follow. All of them are
    // plain strings fetched the same way, whatever their prefix. E_, MSG_, LOG_, T_ and W_ group
    // the fields by name only and change nothing in how they are loaded.
    E_FAILED_TO_INITIALIZE = getResString(bundle, "E_FAILED_TO_INITIALIZE");
    E_INDEX_OUT_OF_BOUNDS = getResString(bundle, "E_INDEX_OUT_OF_BOUNDS");
    E_FAILED_TO_INITIALIZE_UI = getResString(bundle, "E_FAILED_TO_INITIALIZE_UI");
    E_FAILED_TO_SAVE = getResString(bundle, "E_FAILED_TO_SAVE");
    L_TAB_SERVER = getResString(bundle, "L_TAB_SERVER");
    L_TAB_DATABASE = getResString(bundle, "L_TAB_DATABASE");
    L_TAB_EXT_COMM = getResString(bundle, "L_TAB_EXT_COMM");
    
    L_HELP_FRAME_CAPTION = getResString(bundle, "L_HELP_FRAME_CAPTION");
    L_CAPTION_HELP = getResString(bundle, "L_CAPTION_HELP");
    L_SHOW_HELP = getResString(bundle, "L_SHOW_HELP");
    L_HIDE_HELP = getResString(bundle, "L_HIDE_HELP");
    

    L_ALLOW_MULTIPLE_INSTANCES = getResString(bundle, "L_ALLOW_MULTIPLE_INSTANCES");
    L_SHOW_INSTANCE_NAME = getResString(bundle, "L_SHOW_INSTANCE_NAME");
    L_SHOW_USERNAME = getResString(bundle, "L_SHOW_USERNAME");
    L_PATIENT = getResString(bundle, "L_PATIENT");
    L_REASON_REQUIRED = getResString(bundle, "L_REASON_REQUIRED");
    L_SEL_ALL_WARNING = getResString(bundle, "L_SEL_ALL_WARNING");
    L_EXPORT_USING_PATIENT_NAME= getResString(bundle, "L_EXPORT_USING_PATIENT_NAME");
    L_LOGIN_ONLY_SWIPE = getResString(bundle, "L_LOGIN_ONLY_SWIPE");
    L_APPROVAL_ONLY_SWIPE = getResString(bundle, "L_APPROVAL_ONLY_SWIPE");


    L_REGIONAL_SETTINGS = getResString(bundle, "L_REGIONAL_SETTINGS");
    L_SHOW_STATE = getResString(bundle, "L_SHOW_STATE");
    L_SHOW_PIN = getResString(bundle, "L_SHOW_PIN");
    
    L_STATE_PROMPT = getResString(bundle, "L_STATE_PROMPT");
    L_PIN_PROMPT= getResString(bundle, "L_PIN_PROMPT");
    L_PROMODEL_PRICE_LIST = getResString(bundle, "L_PROMODEL_PRICE_LIST");
    L_SHOW_PATIENT_ID_IN_DROP_DOWN = getResString(bundle, "L_SHOW_PATIENT_ID_IN_DROP_DOWN");
    L_SYNC_ANALYSIS_TYPES = getResString(bundle, "L_SYNC_ANALYSIS_TYPES");
    L_BG_XRAY = getResString(bundle, "L_BG_XRAY");
    L_BG_PHOTOS= getResString(bundle, "L_BG_PHOTOS");
    L_BG_CAPTION= getResString(bundle, "L_BG_CAPTION");
    L_FONT_CAPTION= getResString(bundle, "L_FONT_CAPTION");
    L_GUI_FONT = getResString(bundle, "L_GUI_FONT");
    L_GUI_FONT_SIZE = getResString(bundle, "L_GUI_FONT_SIZE");

    L_ANNO_FONT_SIZE = getResString(bundle, "L_ANNO_FONT_SIZE");
    L_MEAS_FONT_SIZE = getResString(bundle, "L_MEAS_FONT_SIZE");    
    L_USE_SYSTEM_FILE_DIALOG = getResString(bundle, "L_USE_SYSTEM_FILE_DIALOG");
    L_GENERAL_SETTINGS = getResString(bundle, "L_GENERAL_SETTINGS");
    L_WINDOW = getResString(bundle, "L_WINDOW");
    L_LEVEL = getResString(bundle, "L_LEVEL");
    L_BITDEPTH = getResString(bundle, "L_BITDEPTH");
    L_SHOW_PREVIEW = getResString(bundle, "L_SHOW_PREVIEW");    
    L_DICOM_COMPRESSION = getResString(bundle, "L_DICOM_COMPRESSION");    
    L_DICOM_LSCOMPRESSION = getResString(bundle, "L_DICOM_LSCOMPRESSION");    
    L_DEFAULT_ARTEFACT = getResString(bundle, "L_DEFAULT_ARTEFACT");        
    L_HU_CORRECTION = getResString(bundle, "L_HU_CORRECTION");
    L_SHOW_NUMBERS = getResString(bundle, "L_SHOW_NUMBERS");
    L_SHOW_GUIDANCE = getResString(bundle, "L_SHOW_GUIDANCE");
    L_EVALUATE_ALL = getResString(bundle, "L_EVALUATE_ALL");
    L_SHOW_GRADE_EVAL = getResString(bundle, "L_SHOW_GRADE_EVAL");
    L_SHOW_FREE_EVAL = getResString(bundle, "L_SHOW_FREE_EVAL");
    L_SHOW_TOOLTIPS = getResString(bundle, "L_SHOW_TOOLTIPS");
    L_SHOW_LARGE_BOXES = getResString(bundle, "L_SHOW_LARGE_BOXES");

    L_CREATE_CASEHX = getResString(bundle, "L_CREATE_CASEHX");
    L_WARN_UNAPPROVED = getResString(bundle, "L_WARN_UNAPPROVED");
    L_EXPIRY_DAYS = getResString(bundle, "L_EXPIRY_DAYS");    
    L_EXPIRY_HOURS = getResString(bundle, "L_EXPIRY_HOURS"); 
    L_IMAGE_ACQ_REQ = getResString(bundle, "L_IMAGE_ACQ_REQ");
        
    L_CLINICAL_MENUS = getResString(bundle, "L_CLINICAL_MENUS");
    L_ODONTOGRAM = getResString(bundle, "L_ODONTOGRAM");
    L_CASE_HISTORY = getResString(bundle, "L_CASE_HISTORY");

    L_STUDENT_EVAL = getResString(bundle, "L_STUDENT_EVAL");   
    L_GRADE1 = getResString(bundle, "L_GRADE1");
    L_GRADE2 = getResString(bundle, "L_GRADE2");
    L_GRADE3 = getResString(bundle, "L_GRADE3");
    L_GRADE4 = getResString(bundle, "L_GRADE4");
    L_GRADE5 = getResString(bundle, "L_GRADE5");
    L_GRADE6 = getResString(bundle, "L_GRADE6");
    L_GRADE7 = getResString(bundle, "L_GRADE7");
    L_GRADE8 = getResString(bundle, "L_GRADE8");
    L_GRADE9 = getResString(bundle, "L_GRADE9");
    L_GRADE10 = getResString(bundle, "L_GRADE10");
    
    L_CREATE_CASEHX_EXPORT = getResString(bundle, "L_CREATE_CASEHX_EXPORT");
    L_CREATE_CASEHX_PRINT = getResString(bundle, "L_CREATE_CASEHX_PRINT");

    
    L_ENABLE_PERIO= getResString(bundle, "L_ENABLE_PERIO");
    L_ENABLE_2POINT= getResString(bundle, "L_ENABLE_2POINT");
    L_ENABLE_4POINT= getResString(bundle, "L_ENABLE_4POINT");
    L_ENABLE_6POINT= getResString(bundle, "L_ENABLE_6POINT");

    L_LOCKOUT_DAYS = getResString(bundle, "L_LOCKOUT_DAYS");
    L_LOCKOUT_DAYS_END = getResString(bundle, "L_LOCKOUT_DAYS_END");
    L_LOCKOUT_DAYS_KEEP_OPEN = getResString(bundle, "L_LOCKOUT_DAYS_KEEP_OPEN");
    
    L_LOCKOUT   = getResString(bundle, "L_LOCKOUT");
    L_SHARPEN = getResString(bundle, "L_SHARPEN");        
    L_SHARPEN_AMOUNT = getResString(bundle, "L_SHARPEN_AMOUNT");            
    L_DESPECLE = getResString(bundle, "L_DESPECLE");          
    L_TIFF = getResString(bundle, "L_TIFF");          
    L_JPEG = getResString(bundle, "L_JPEG");
    L_BROWSE = getResString(bundle, "L_BROWSE");
    L_UPDATE = getResString(bundle, "L_UPDATE");
    L_SEL_CLIENT_LOGO = getResString(bundle, "L_SEL_CLIENT_LOGO");
    L_SEL_ROMEXIS_LOGO = getResString(bundle, "L_SEL_ROMEXIS_LOGO");
    L_SEL_FOOTER_LOGO = getResString(bundle, "L_SEL_FOOTER_LOGO");

    L_SHOW_CLIENT_LOGO = getResString(bundle, "L_SHOW_CLIENT_LOGO");
    L_SHOW_ROMEXIS_LOGO = getResString(bundle, "L_SHOW_ROMEXIS_LOGO");
    L_SHOW_FOOTER_LOGO = getResString(bundle, "L_SHOW_FOOTER_LOGO");

    L_CLIENT_LOGO = getResString(bundle, "L_CLIENT_LOGO");
    L_ROMEXIS_LOGO = getResString(bundle, "L_ROMEXIS_LOGO");
    L_FOOTER_LOGO = getResString(bundle, "L_FOOTER_LOGO");

    L_UPDATING = getResString(bundle, "L_UPDATING");    
    L_SHOW_LOGOS = getResString(bundle, "L_SHOW_LOGOS");   
    L_LOGO_UPDATED = getResString(bundle, "L_LOGO_UPDATED");
    E_LOGO_UPDATE = getResString(bundle, "E_LOGO_UPDATE");
    L_PRINTER_SETTINGS = getResString(bundle, "L_PRINTER_SETTINGS");
    L_PRINT_DPI = getResString(bundle, "L_PRINT_DPI");
    L_DICOM_PRINT_DPI = getResString(bundle, "L_DICOM_PRINT_DPI");
    L_SEND_STRIPES = getResString(bundle, "L_SEND_STRIPES");
    
    L_CLOUD_ADDRESS = getResString(bundle, "L_CLOUD_ADDRESS");
    L_CLOUD_SITE = getResString(bundle, "L_CLOUD_SITE");
    L_CLOUD_PORT = getResString(bundle, "L_CLOUD_PORT");
    L_CLOUD_PROXY_CLIENT = getResString(bundle, "L_CLOUD_PROXY_CLIENT");
    L_CLOUD_PROXYPORT_CLIENT = getResString(bundle, "L_CLOUD_PROXYPORT_CLIENT");
    L_CLOUD_ONLINE_ADDRESS = getResString(bundle, "L_CLOUD_ONLINE_ADDRESS");
    L_USE_CLOUD_ID_PREFIX = getResString(bundle, "L_USE_CLOUD_ID_PREFIX");
    L_REQUIRE_LOGIN_EACH_SENDING = getResString(bundle, "L_REQUIRE_LOGIN_EACH_SENDING");
    L_DOWNLOAD_IN_BACKGROUND = getResString(bundle, "L_DOWNLOAD_IN_BACKGROUND");

    L_DDX_SITE = getResString(bundle, "L_DDX_SITE");
    L_DDX_HOST = getResString(bundle, "L_DDX_HOST");
    L_DDX_APP_NAME = getResString(bundle, "L_DDX_APP_NAME");
    L_DDX_ACCOUNT_NAME = getResString(bundle, "L_DDX_ACCOUNT_NAME");
    L_DDX_PUB_KEY = getResString(bundle, "L_DDX_PUB_KEY");
    L_DDX_PRV_KEY = getResString(bundle, "L_DDX_PRV_KEY");
    L_DDX_REGISTER = getResString(bundle, "L_DDX_REGISTER");
    L_DDX_REGISTER_BUT = getResString(bundle, "L_DDX_REGISTER_BUT");
    L_DDX_DEFAULT_SITE = getResString(bundle, "L_DDX_DEFAULT_SITE");

    
    T_DATA_FOLDERS = getResString(bundle, "T_DATA_FOLDERS");
    L_IMG_FOLDER = getResString(bundle, "L_IMG_FOLDER");
    L_CACHE_FOLDER = getResString(bundle, "L_CACHE_FOLDER");
    L_ERGO_FOLDER = getResString(bundle, "L_ERGO_FOLDER");
    L_SET_PATH = getResString(bundle, "L_SET_PATH");
    
    L_MOVE_DATA = getResString(bundle, "L_MOVE_DATA");
    L_OLD_LOCATION = getResString(bundle, "L_OLD_LOCATION");
    L_NEW_LOCATION = getResString(bundle, "L_NEW_LOCATION");
    T_CHOOSE_LOCATION = getResString(bundle, "T_CHOOSE_LOCATION");
    T_CONTINUE = getResString(bundle, "T_CONTINUE");
    L_SIZE = getResString(bundle, "L_SIZE");
    L_UNKNOWN_PATH = getResString(bundle, "L_UNKNOWN_PATH");
    L_CALCULATING = getResString(bundle, "L_CALCULATING");

    MSG_FOLDERS_UPDATED = getResString(bundle, "MSG_FOLDERS_UPDATED");
    E_MSG_FOLDER_UPDATE = getResString(bundle, "E_MSG_FOLDER_UPDATE");
    MSG_FOLDERS_DONT_EXIST = getResString(bundle, "MSG_FOLDERS_DONT_EXIST"); 
    MSG_Q_CREATE_FOLDERS = getResString(bundle, "MSG_Q_CREATE_FOLDERS");
    T_CREATE_FOLDERS = getResString(bundle, "T_CREATE_FOLDERS");
    E_MSG_FOLDER_CREATE = getResString(bundle, "E_MSG_FOLDER_CREATE");
    MSG_WARNING = getResString(bundle, "MSG_WARNING");
    MSG_Q_MOVE_DATA = getResString(bundle, "MSG_Q_MOVE_DATA");
    MSG_MOVE_SUCCESS = getResString(bundle, "MSG_MOVE_SUCCESS");
    E_MSG_MOVE_UNSUCCESSFUL = getResString(bundle, "E_MSG_MOVE_UNSUCCESSFUL");
    E_MSG_IMG_MOVE_FAILED_Q_CONTINUE = getResString(bundle, "E_MSG_IMG_MOVE_FAILED_Q_CONTINUE");
    MSG_USER_ABORTED = getResString(bundle, "MSG_USER_ABORTED");
    MSG_ERGO_MOVE_FAILED_Q_CONTINUE = getResString(bundle, "MSG_ERGO_MOVE_FAILED_Q_CONTINUE");

    LOG_IMG_FOLD_CHANGED = getResString(bundle, "LOG_IMG_FOLD_CHANGED");
    LOG_CACHE_FOLD_CHANGED = getResString(bundle, "LOG_CACHE_FOLD_CHANGED");
    LOG_ERGO_FOLD_CHANGED = getResString(bundle, "LOG_ERGO_FOLD_CHANGED");
    LOG_STARTING_IMAGE_MOVE = getResString(bundle, "LOG_STARTING_IMAGE_MOVE");
    LOG_IMAGES_MOVED = getResString(bundle, "LOG_IMAGES_MOVED");
    LOG_DELETING_CACHE = getResString(bundle, "LOG_DELETING_CACHE");
    LOG_CACHE_DELETED = getResString(bundle, "LOG_CACHE_DELETED");
    LOG_STARTING_ERGO_MOVE = getResString(bundle, "LOG_STARTING_ERGO_MOVE");
    LOG_ERGO_MOVED = getResString(bundle, "LOG_ERGO_MOVED");
    LOG_E_WHILE_MOVING = getResString(bundle, "LOG_E_WHILE_MOVING");
    LOG_IMG_COUNT = getResString(bundle, "LOG_IMG_COUNT");
    LOG_ARCHIVED_IMAGE_ID = getResString(bundle, "LOG_ARCHIVED_IMAGE_ID");
    LOG_IMG_MOVE_FAILED_ID = getResString(bundle, "LOG_IMG_MOVE_FAILED_ID");
    LOG_INVALID_PATH_ATTR = getResString(bundle, "LOG_INVALID_PATH_ATTR");
    LOG_ERGO_COUNT = getResString(bundle, "LOG_ERGO_COUNT");
    LOG_FILE_MOVE_FAILED = getResString(bundle, "LOG_FILE_MOVE_FAILED");

    L_CHOOSE_ONE = getResString(bundle, "L_CHOOSE_ONE");
    L_FETCH = getResString(bundle, "L_FETCH");
    L_DATE_OF_INACTIVATION = getResString(bundle, "L_DATE_OF_INACTIVATION");
    L_BY = getResString(bundle, "L_BY");
    L_CR_SCANNER = getResString(bundle, "L_CR_SCANNER");
    L_DICOM = getResString(bundle, "L_DICOM");
    L_IMPORTED = getResString(bundle, "L_IMPORTED");
    L_PM_CAMERA = getResString(bundle, "L_PM_CAMERA");
    L_PM_SENSOR = getResString(bundle, "L_PM_SENSOR");
    L_TWAIN = getResString(bundle, "L_TWAIN");   
    L_OTHER = getResString(bundle, "L_OTHER");    

    MSG_DELETE_IMAGE = getResString(bundle, "MSG_DELETE_IMAGE");
    MSG_ALREADY_REASSIGNED = getResString(bundle, "MSG_ALREADY_REASSIGNED");
    MSG_NOTE = getResString(bundle, "MSG_NOTE");
    MSG_NOTE_2 = getResString(bundle, "MSG_NOTE_2");
    E_PATIENT_DELETE = getResString(bundle, "E_PATIENT_DELETE");
    E_IMAGE_DELETE = getResString(bundle, "E_IMAGE_DELETE");
    E_IMAGE_UPDATE = getResString(bundle, "E_IMAGE_UPDATE");
    
    L_YEAR = getResString(bundle, "L_YEAR");
    L_MONTH = getResString(bundle, "L_MONTH");
    L_CREATE_LTA = getResString(bundle, "L_CREATE_LTA");
    L_ARCHIVE_IMAGES_BEFORE = getResString(bundle, "L_ARCHIVE_IMAGES_BEFORE");
    L_ARCHIVE_PATH = getResString(bundle, "L_ARCHIVE_PATH");
    L_LIMIT_ARCHIVE_SIZE = getResString(bundle, "L_LIMIT_ARCHIVE_SIZE");
    L_START_ARCHIVE = getResString(bundle, "L_START_ARCHIVE");
    L_CANCEL = getResString(bundle, "L_CANCEL");
    L_ARCHIVE_PROGRESS = getResString(bundle, "L_ARCHIVE_PROGRESS");
    L_ARCHIVED_COUNT = getResString(bundle, "L_ARCHIVED_COUNT");
    L_SELECT_ARCHIVE_FOLDER = getResString(bundle, "L_SELECT_ARCHIVE_FOLDER");            
    L_CONTINUE_ARCHIVE = getResString(bundle, "L_CONTINUE_ARCHIVE");
    
    E_INVALID_YEAR = getResString(bundle, "E_INVALID_YEAR");    
    E_INVALID_MONTH = getResString(bundle, "E_INVALID_MONTH");    
    E_INVALID_PATH = getResString(bundle, "E_INVALID_PATH");    
    E_INVALID_LIMIT = getResString(bundle, "E_INVALID_LIMIT");    
    E_INVALID_PARAMETERS = getResString(bundle, "E_INVALID_PARAMETERS");    
    
    MSG_NO_IMAGES_TO_ARCHIVE = getResString(bundle, "MSG_NO_IMAGES_TO_ARCHIVE");
    MSG_MOVE_IMAGES = getResString(bundle, "MSG_MOVE_IMAGES");
    MSG_ARCHIVE_SUCCESS = getResString(bundle, "MSG_ARCHIVE_SUCCESS");
    MSG_ARCHIVE_CANCELED = getResString(bundle, "MSG_ARCHIVE_CANCELED");
    MSG_ARCHIVE_FAILED = getResString(bundle, "MSG_ARCHIVE_FAILED");
    MSG_ARCHIVE_FAILED_SEE_LOG = getResString(bundle, "MSG_ARCHIVE_FAILED_SEE_LOG");
    
    L_LTALOG_CREATING = getResString(bundle, "L_LTALOG_CREATING");
    L_LTALOG_CONTAINING = getResString(bundle, "L_LTALOG_CONTAINING");
    L_LTALOG_CREATED_ID = getResString(bundle, "L_LTALOG_CREATED_ID");
    L_LTALOG_START_ARCHIVE = getResString(bundle, "L_LTALOG_START_ARCHIVE");
    L_LTALOG_UNARCHIVED_COUNT = getResString(bundle, "L_LTALOG_UNARCHIVED_COUNT");
    L_LTALOG_REMOVED_AS_TOO_BIG = getResString(bundle, "L_LTALOG_REMOVED_AS_TOO_BIG");
    L_LTALOG_REMOVED_AS_EXCLUDED = getResString(bundle, "L_LTALOG_REMOVED_AS_EXCLUDED");
   
    L_UNIT_DEFAULT_NAME  = getResString(bundle, "L_UNIT_DEFAULT_NAME");
    L_CONFIGURE_UNIT_CONNECTIONS = getResString(bundle, "L_CONFIGURE_UNIT_CONNECTIONS");
    L_SERVER_SETTINGS  = getResString(bundle, "L_SERVER_SETTINGS");
    L_ENABLE_COMM_SERVICE = getResString(bundle, "L_ENABLE_COMM_SERVICE");
    L_ENABLE_COMM_LOG = getResString(bundle, "L_ENABLE_COMM_LOG");
    L_SERVICE_CTRL_PORT = getResString(bundle, "L_SERVICE_CTRL_PORT");
    L_NOTE = getResString(bundle, "L_NOTE");
    L_RESTART_TO_TAKE_EFFECT = getResString(bundle, "L_RESTART_TO_TAKE_EFFECT");
    L_UNIT_NAME = getResString(bundle, "L_UNIT_NAME");
    L_UNIT_IP = getResString(bundle, "L_UNIT_IP");
    L_UNIT_TYPE = getResString(bundle, "L_UNIT_TYPE");
    L_DENTAL_UNIT_NAME = getResString(bundle, "L_DENTAL_UNIT_NAME");
    L_DENTAL_UNIT_IP = getResString(bundle, "L_DENTAL_UNIT_IP");
    L_DENTAL_UNIT_PORT = getResString(bundle, "L_DENTAL_UNIT_PORT");
    L_UNIT_AUTO_CONFIGURED = getResString(bundle, "L_UNIT_AUTO_CONFIGURED");
    L_RX_SERVER_PORT = getResString(bundle, "L_RX_SERVER_PORT");
    T_CONFIGURE_UNIT_CONN = getResString(bundle, "T_CONFIGURE_UNIT_CONN");
    L_FIELDS_UNIQUE = getResString(bundle, "L_FIELDS_UNIQUE");   
    L_RENAME_FLOORS = getResString(bundle, "L_RENAME_FLOORS");
    L_RENAME_FLOOR = getResString(bundle, "L_RENAME_FLOOR");
    L_FLOOR_NAME = getResString(bundle, "L_FLOOR_NAME");
    L_IMAGE_NAME = getResString(bundle, "L_IMAGE_NAME");

    // From here the lookups fill the message fields for the unit connection settings. As
    // elsewhere, each key must exist under exactly this spelling for getResString to find its
    // entry.
    MSG_LOG_ONLY_FOR_TROUBLESHOOT = getResString(bundle, "MSG_LOG_ONLY_FOR_TROUBLESHOOT");
    MSG_ADD_FAILED = getResString(bundle, "MSG_ADD_FAILED");
    MSG_UPDATE_FAILED = getResString(bundle, "MSG_UPDATE_FAILED");
    MSG_REMOVE_SELECTED_QUERY = getResString(bundle, "MSG_REMOVE_SELECTED_QUERY");
    MSG_REMOVE_FAILED= getResString(bundle, "MSG_REMOVE_FAILED");
    MSG_INVALID_ARGS= getResString(bundle, "MSG_INVALID_ARGS");
    MSG_CHECK_CONFIGURATION = getResString(bundle, "MSG_CHECK_CONFIGURATION");         
    MSG_NAME_UNIQUE = getResString(bundle, "MSG_NAME_UNIQUE");
    MSG_IP_UNIQUE = getResString(bundle, "MSG_IP_UNIQUE");
    MSG_SERVER_PORT_UNIQUE = getResString(bundle, "MSG_SERVER_PORT_UNIQUE");
    MSG_CLEAR_SELECTED = getResString(bundle, "MSG_CLEAR_SELECTED");
    MSG_CLEAR_FAILED = getResString(bundle, "MSG_CLEAR_FAILED");

    T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS = getResString(bundle, "T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS");
    T_UNIT_CONNECTIONS = getResString(bundle, "T_UNIT_CONNECTIONS");
    T_TALTALOR_ETHERNET_ADAPTER = getResString(bundle, "T_TALTALOR_ETHERNET_ADAPTER");
    T_CONFIGURED_UNIT_CONNECTIONS = getResString(bundle, "T_CONFIGURED_UNIT_CONNECTIONS");

    L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL = getResString(bundle, "L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL");
    L_CONNECTION_STATUS = getResString(bundle, "L_CONNECTION_STATUS");
    L_CONNECTED = getResString(bundle, "L_CONNECTED");
    L_CONNECTION_LOST = getResString(bundle, "L_CONNECTION_LOST");

    L_ROMEXIS_SERVICE = getResString(bundle, "L_ROMEXIS_SERVICE");
    L_EXE_NAME = getResString(bundle, "L_EXE_NAME");
    L_WINDOWS_SERVICE_NAME = getResString(bundle, "L_WINDOWS_SERVICE_NAME");
    L_STARTUP_DELAY = getResString(bundle, "L_STARTUP_DELAY");
    L_JVM_PARAMETERS = getResString(bundle, "L_JVM_PARAMETERS");    
    L_JVM_PATH = getResString(bundle, "L_JVM_PATH");
    L_CLASSPATH = getResString(bundle, "L_CLASSPATH");
    L_MAIN_CLASS = getResString(bundle, "L_MAIN_CLASS");
    L_APP_ARGUMENTS = getResString(bundle, "L_APP_ARGUMENTS");
    L_JVM_ARGUMENTS = getResString(bundle, "L_JVM_ARGUMENTS");
    L_MAX_HEAP_SIZE = getResString(bundle, "L_MAX_HEAP_SIZE");
    L_GARBAGE_COLLECTION = getResString(bundle, "L_GARBAGE_COLLECTION");
    L_ROMEXIS_SERVICE_CONTROL = getResString(bundle, "L_ROMEXIS_SERVICE_CONTROL");
    L_START_SERVICE = getResString(bundle, "L_START_SERVICE");
    L_STOP_SERVICE = getResString(bundle, "L_STOP_SERVICE");
    L_REMOVE_SERVICE = getResString(bundle, "L_REMOVE_SERVICE");    
    L_SHOW_LOG = getResString(bundle, "L_SHOW_LOG");
    L_RX_SERVICE_LOG = getResString(bundle, "L_RX_SERVICE_LOG");
    MSG_RX_SERVICE_STARTED = getResString(bundle, "MSG_RX_SERVICE_STARTED");
    MSG_RX_SERVICE_STOPPED = getResString(bundle, "MSG_RX_SERVICE_STOPPED");
    MSG_RX_SERVICE_REMOVED = getResString(bundle, "MSG_RX_SERVICE_REMOVED");
    MSG_RX_SERVICE_REMOVE_CONF = getResString(bundle, "MSG_RX_SERVICE_REMOVE_CONF");
    L_STARTING_SERVICE = getResString(bundle, "L_STARTING_SERVICE");
    L_PROGRESS = getResString(bundle, "L_PROGRESS");
    E_SERVICE_START = getResString(bundle, "E_SERVICE_START");
    E_SERVICE_RUNNING = getResString(bundle, "E_SERVICE_RUNNING");
    E_SERVICE_STOP = getResString(bundle, "E_SERVICE_STOP");
    E_SERVICE_REMOVE = getResString(bundle, "E_SERVICE_REMOVE");
    E_SERVER_CONNECT = getResString(bundle, "E_SERVER_CONNECT");

    L_RMI_SERVERCLIENT_COMM = getResString(bundle, "L_RMI_SERVERCLIENT_COMM");
    L_RMI_SERVER_HOST = getResString(bundle, "L_RMI_SERVER_HOST");
    L_RMI_SERVER_PORT = getResString(bundle, "L_RMI_SERVER_PORT");
    L_CLASS_SERVER = getResString(bundle, "L_CLASS_SERVER");
    L_CLASS_SERVER_ENABLED = getResString(bundle, "L_CLASS_SERVER_ENABLED");
    L_CLASS_SERVER_PORT = getResString(bundle, "L_CLASS_SERVER_PORT");    
    L_UNIT_COMMUNICATION = getResString(bundle, "L_UNIT_COMMUNICATION");    

    L_DIAGNOSTICS_ENABLED = getResString(bundle, "L_DIAGNOSTICS_ENABLED");
    L_DIAGNOSTICS_LOG_ENABLED = getResString(bundle, "L_DIAGNOSTICS_LOG_ENABLED");    
    L_DIAGNOSTICS_PORT = getResString(bundle, "L_DIAGNOSTICS_PORT");    

    L_UNIT_MONITORING = getResString(bundle, "L_UNIT_MONITORING");    
    L_MONITORING_PORT_RANGE_BEGIN= getResString(bundle, "L_MONITORING_PORT_RANGE_BEGIN");
    L_MONITORING_PORT_RANGE_END= getResString(bundle, "L_MONITORING_PORT_RANGE_END");
    L_SERVER_LOG = getResString(bundle, "L_SERVER_LOG");    
    L_DIAGNOSTICS_PATIENT_REQUIRED = getResString(bundle, "L_DIAGNOSTICS_PATIENT_REQUIRED");    
    E_LOG_FILE = getResString(bundle, "E_LOG_FILE"); 
    L_UNIT_TIMESYNC_ENABLED = getResString(bundle, "L_UNIT_TIMESYNC_ENABLED"); 
    L_ENABLE_COMMUNICATION = getResString(bundle, "L_ENABLE_COMMUNICATION"); 
    L_ENABLE_UNIT_TIME_SYNC = getResString(bundle, "L_ENABLE_UNIT_TIME_SYNC"); 
    L_ENABLE_DEBUGGING_LOG = getResString(bundle, "L_ENABLE_DEBUGGING_LOG"); 
    L_SAVE_LOG_ONLY_IF_PATIENT = getResString(bundle, "L_SAVE_LOG_ONLY_IF_PATIENT"); 
    L_COMMUNICATION_PORT = getResString(bundle, "L_COMMUNICATION_PORT"); 
    
    T_FILE_SERVER = getResString(bundle, "T_FILE_SERVER"); 
    L_FILE_SERVER_ENABLED = getResString(bundle, "L_FILE_SERVER_ENABLED"); 
    L_FILE_SERVER_PORT = getResString(bundle, "L_FILE_SERVER_PORT"); 
    
    L_MOBILE_SERVER = getResString(bundle, "L_MOBILE_SERVER");
    L_MOBILE_SERVER_PORT = getResString(bundle, "L_MOBILE_SERVER_PORT");
    L_MOBILE_SERVER_ENABLED = getResString(bundle, "L_MOBILE_SERVER_ENABLED");
    L_IMOBILE_SERVER_PORT = getResString(bundle, "L_IMOBILE_SERVER_PORT");
    L_IMOBILE_SERVER_ENABLED = getResString(bundle, "L_IMOBILE_SERVER_ENABLED");
    L_MMOBILE_SERVER_PORT = getResString(bundle, "L_MMOBILE_SERVER_PORT");
    L_MMOBILE_SERVER_ENABLED = getResString(bundle, "L_MMOBILE_SERVER_ENABLED");

    L_IMAGE_DECODING = getResString(bundle, "L_IMAGE_DECODING");
    L_IMAGE_DECODING_ON_SERVER = getResString(bundle, "L_IMAGE_DECODING_ON_SERVER");

    L_VNC_SERVER = getResString(bundle, "L_VNC_SERVER");    
    L_VNC_SERVER_PORT   = getResString(bundle, "L_VNC_SERVER_PORT");

    L_ROMEXIS_DATABASE = getResString(bundle, "L_ROMEXIS_DATABASE");
    L_EXAMPLE_CONNECT_URL = getResString(bundle, "L_EXAMPLE_CONNECT_URL");
    L_JDBC_CONNECT_URL = getResString(bundle, "L_JDBC_CONNECT_URL");
    L_USER_ID = getResString(bundle, "L_USER_ID");
    L_PASSWORD = getResString(bundle, "L_PASSWORD");
    L_CONNECT = getResString(bundle, "L_CONNECT");
    E_SERVER_PROP_FILE = getResString(bundle, "E_SERVER_PROP_FILE");
    E_JDBC_DRIVER = getResString(bundle, "E_JDBC_DRIVER");
    E_DB_CONNECT = getResString(bundle, "E_DB_CONNECT");
    E_CLIENT_BAT_FILE = getResString(bundle, "E_CLIENT_BAT_FILE");

    L_DG_EPMS = getResString(bundle, "L_DG_EPMS");
    L_DG_CONNECT_URL = getResString(bundle, "L_DG_CONNECT_URL");
    L_ACTIVE_FROM = getResString(bundle, "L_ACTIVE_FROM");
    L_ACTIVE_TO = getResString(bundle, "L_ACTIVE_TO");
    L_POLL_INTERVAL = getResString(bundle, "L_POLL_INTERVAL");
    L_DATAGATE_ENABLED = getResString(bundle, "L_DATAGATE_ENABLED");
    L_DICOM_SCU_ENABLED = getResString(bundle, "L_DICOM_SCU_ENABLED");

    L_SET_DEFAULTS = getResString(bundle, "L_SET_DEFAULTS");

    L_DEFAULT_JRE = getResString(bundle, "L_DEFAULT_JRE");
    L_ENABLE_DIRECT3D_PIPELINE = getResString(bundle, "L_ENABLE_DIRECT3D_PIPELINE");
    
    L_CONN_TO_SERVER = getResString(bundle, "L_CONN_TO_SERVER");    
    L_SERVER_ADDRESS    = getResString(bundle, "L_SERVER_ADDRESS");    
    L_SERVER_PORT    = getResString(bundle, "L_SERVER_PORT");    
    L_MEMORY    = getResString(bundle, "L_MEMORY");
    L_OPENGL    = getResString(bundle, "L_OPENGL");

    L_DIRECTX = getResString(bundle, "L_DIRECTX");
    L_STACK_SIZE    = getResString(bundle, "L_STACK_SIZE");
    L_3D_RENDERING    = getResString(bundle, "L_3D_RENDERING");    
    L_UI    = getResString(bundle, "L_UI");    
    L_ENGLISH    = getResString(bundle, "L_ENGLISH");    
    L_GERMAN    = getResString(bundle, "L_GERMAN");    
    L_JAPAN = getResString(bundle, "L_JAPAN");
    L_CZECH = getResString(bundle, "L_CZECH");
    L_NORWEGIAN    = getResString(bundle, "L_NORWEGIAN");    
    L_SWEDISH    = getResString(bundle, "L_SWEDISH");    
    L_SLOVAK  = getResString(bundle, "L_SLOVAK");  
    L_POLISH  = getResString(bundle, "L_POLISH");  
    L_ESTONIAN  = getResString(bundle, "L_ESTONIAN");  
    L_FRENCH  = getResString(bundle, "L_FRENCH");  
    L_TRAD_CHINESE  = getResString(bundle, "L_TRAD_CHINESE");  
    L_SIMPL_CHINESE  = getResString(bundle, "L_SIMPL_CHINESE");  
    L_SPANISH  = getResString(bundle, "L_SPANISH");  
    L_DUTCH  = getResString(bundle, "L_DUTCH");  
    L_HUNGARIAN  = getResString(bundle, "L_HUNGARIAN");  
    L_DANISH  = getResString(bundle, "L_DANISH");  
    L_FINNISH  = getResString(bundle, "L_FINNISH");  
    L_ITALIAN  = getResString(bundle, "L_ITALIAN");  
    L_ROMANIAN  = getResString(bundle, "L_ROMANIAN");  
    L_RUSSIAN  = getResString(bundle, "L_RUSSIAN");  
    L_TURKISH  = getResString(bundle, "L_TURKISH");  

    L_LANGUAGE    = getResString(bundle, "L_LANGUAGE");    
    
    L_WINDOW_SIZE_X = getResString(bundle, "L_WINDOW_SIZE_X");
    L_WINDOW_SIZE_Y = getResString(bundle, "L_WINDOW_SIZE_Y");
    L_WINDOW_MONITOR = getResString(bundle, "L_WINDOW_MONITOR");
    // The key is spelled exactly as the field, W_VM_LAUNH_FAILED. The bundle entry must use that
    // same spelling for the lookup to match.
    W_VM_LAUNH_FAILED = getResString(bundle, "W_VM_LAUNH_FAILED");
    L_WARNING    = getResString(bundle, "L_WARNING");    

    L_START_AS_MINIMIZED    = getResString(bundle, "L_START_AS_MINIMIZED");
    
    // The L_NODE_ texts are assigned here, before the T_HELP_ texts. Their declarations appear
    // after the T_HELP_ fields, which again shows that only the order inside this block decides
    // when each value is set.
    L_NODE_GENERAL   = getResString(bundle, "L_NODE_GENERAL");    
    L_NODE_RESOURCES = getResString(bundle, "L_NODE_RESOURCES");
    L_NODE_IMAGING   = getResString(bundle, "L_NODE_IMAGING");    
    L_NODE_DISPLAY   = getResString(bundle, "L_NODE_DISPLAY");    
    L_NODE_DR        = getResString(bundle, "L_NODE_DR");         
    L_NODE_COMM      = getResString(bundle, "L_NODE_COMM");       
    L_NODE_PRINT     = getResString(bundle, "L_NODE_PRINT");         
    L_NODE_CLOUD     = getResString(bundle, "L_NODE_CLOUD");
    L_NODE_DDX       = getResString(bundle, "L_NODE_DDX");
    L_NODE_MANAGEMENT= getResString(bundle, "L_NODE_MANAGEMENT");         
    L_NODE_MANAGEMENT_IN_CLINIC_EDITION= getResString(bundle, "L_NODE_MANAGEMENT_IN_CLINIC_EDITION");         

    L_NODE_PAT_AND_IMAG   = getResString(bundle, "L_NODE_PAT_AND_IMAG");         
    L_NODE_ARCHIVE   = getResString(bundle, "L_NODE_ARCHIVE");            
    L_NODE_STARTUP   = getResString(bundle, "L_NODE_STARTUP");    
    L_NODE_SERVICE   = getResString(bundle, "L_NODE_SERVICE");    
    L_NODE_SERVER    = getResString(bundle, "L_NODE_SERVER");    
    L_NODE_CLIENT    = getResString(bundle, "L_NODE_CLIENT");    
    L_NODE_FOLDERS    = getResString(bundle, "L_NODE_FOLDERS");        
    L_NODE_UNIT_CONN = getResString(bundle, "L_NODE_UNIT_CONN");
    L_NODE_FLOORNAME  = getResString(bundle, "L_NODE_FLOORNAME");  
    L_NODE_TASK_CONFIG  = getResString(bundle, "L_NODE_TASK_CONFIG");  
    
    T_HELP_GENERAL = getResString(bundle, "T_HELP_GENERAL");
    T_HELP_PERSON = getResString(bundle, "T_HELP_PERSON");

    T_HELP_PERSON_PATIENT = getResString(bundle, "T_HELP_PERSON_PATIENT");
    T_HELP_SECURITY = getResString(bundle, "T_HELP_SECURITY");

    T_HELP_REGIONAL = getResString(bundle, "T_HELP_REGIONAL");
    T_HELP_REGIONAL_TOOTH_ID = getResString(bundle, "T_HELP_REGIONAL_TOOTH_ID");

    T_HELP_PAN = getResString(bundle, "T_HELP_PAN");
    T_HELP_CEPH= getResString(bundle, "T_HELP_CEPH");;
    T_HELP_INTRA= getResString(bundle, "T_HELP_INTRA");;
    T_HELP_PROSCANNER =getResString(bundle, "T_HELP_PROSCANNER");
    T_HELP_CBVT=getResString(bundle, "T_HELP_CBVT");
    T_HELP_DISPLAY = getResString(bundle, "T_HELP_DISPLAY");
    T_HELP_DENTAL =getResString(bundle, "T_HELP_DENTAL");
    T_HELP_COMM =getResString(bundle, "T_HELP_COMM");
    T_HELP_PRINT =getResString(bundle, "T_HELP_PRINT");
    T_HELP_TRASH =getResString(bundle, "T_HELP_TRASH");
    T_HELP_ARCHIVE =getResString(bundle, "T_HELP_ARCHIVE");
    T_HELP_SERVICE =getResString(bundle, "T_HELP_SERVICE");
    T_HELP_SERVER =getResString(bundle, "T_HELP_SERVER");
    T_HELP_DATABASE =getResString(bundle, "T_HELP_DATABASE");
    T_HELP_EXT_COMM =getResString(bundle, "T_HELP_EXT_COMM");
    T_HELP_CLIENT =getResString(bundle, "T_HELP_CLIENT");
    T_HELP_FOLDERS =getResString(bundle, "T_HELP_FOLDERS");
    T_HELP_UNIT_CONN=getResString(bundle, "T_HELP_UNIT_CONN");
    T_HELP_FLOORNAME =getResString(bundle, "T_HELP_FLOORNAME");
    T_HELP_TASK_CONFIG =getResString(bundle, "T_HELP_TASK_CONFIG");
    T_HELP_CLOUD=getResString(bundle, "T_HELP_CLOUD");
    // Last assignment of the block. When it finishes, class initialization completes and every
    // blank final in the class holds its bundle text. Later changes to the default locale do not
    // reload anything, because final fields cannot be reassigned.
    T_HELP_DDX = getResString(bundle, "T_HELP_DDX");
  }

	/**
	 * These blank finals are declared after the static block that assigns them. Java permits this
	 * because each assignment there uses the simple name on the left-hand side. Reading one of
	 * them by simple name in the block before its declaration would not compile. The JVM runs the
	 * block once, under its class-initialization lock, so every thread that reads a field
	 * afterwards sees the assigned value.
	 */
	public static final String TAB_GENERAL;
	public static final String TAB_PERSON;
	public static final String TAB_SECURITY;
	public static final String TAB_REGIONAL;
	public static final String TAB_PROVIDERS;
  public static final String TAB_DISPLAY;
  
  public static final String L_INSTANCE ;
  public static final String L_INSTANCE_NAME ;
  
  /**
   * Unlike ICON_LOGO and ICON_ICON, whose literal values make them compile-time constants copied
   * into calling classes, these fields get their values from a method call. Other classes
   * therefore read them at run time. Changing ICON_ICON requires recompiling its users, while
   * changed bundle texts are picked up without that.
   */
  public static final String L_INACTIVATED_PATIENTS;
  public static final String L_DELETED_PATIENTS;

  public static final String L_INACTIVATED_IMAGES;
  public static final String L_DELETED_IMAGES;

	public static final String L_INACTIVATED_USERS;
  public static final String L_INACTIVATED_TEMPLATES;
  public static final String L_REACTIVATE;
  
  public static final String L_EMPTY_TRASH;
  
  
  public static final String L_REACTIVATE_AND_EMPTY;
	public static final String L_INACTIVATED_DEVICES;
  public static final String L_WORKSTATION;
  public static final String L_XRAY;
  public static final String L_DENTAL_UNIT;
  public static final String L_MILL;
  public static final String L_UNKNOWN;
  public static final String L_USED;
  public static final String MSG_DELETE_DEVICE;
  public static final String MSG_NOTE_3;
  public static final String E_DEVICE_DELETE;
  public static final String E_ACTIVE_DEVICE_FETCH_FAILED;
  public static final String T_DB_ERROR;
  public static final String MSG_REACTIVATE_IMAGE;
  public static final String MSG_REACTIVATE_DEVICE;
  public static final String MSG_REPLACE_ACTIVE_DEV;
  public static final String MSG_DELETE_REPLACEMENT;
  public static final String E_DEVICE_REACTIVATE;

	public static final String L_PNAME_FORMATTING;
	/**
	 * Only the reference is final. The array it points to, and its length of three, come from the
	 * initializer in the static block, not from this declaration.
	 */
	public static final String [] L_PNAME_FMTS;

	public static final String L_PNAME_DISPLAY_ORDER;
  /**
   * Holds the two-element array built in the static block, valid indices 0 and 1.
   */
  public static final String [] L_PNAME_DSPS;

  public static final String L_UID_AND_PWD;
  /**
   * Holds three elements, indices 0 to 2, each matching its key's suffix.
   */
  public static final String[] L_UID_PWDS;
  
  public static final String L_AUID_AND_PWD;
  /**
   * A separate three-element array with its own keys. Its contents are not shared with the array
   * declared above.
   */
  public static final String[] L_AUID_PWDS;
  public static final String L_MIN_PWD_LENGTH;
	public static final String L_MAX_PWD_AGE;
	public static final String L_MAX_PWD_WRONG;
	
  public static final String L_PWD_INTEGERS_REQUIRED;
  public static final String L_PWD_SPECIAL_CHARS_REQUIRED;
  
  public static final String L_ACTIVE_DIRECTORY;
  public static final String L_USE_AD_AUTH;
  public static final String L_TEST_AD_SSO_AUTH;
  
  public static final String L_AD_SERVER_ADDRESS;
  public static final String L_AD_DNS_DOMAIN;
  public static final String L_USE_AD_SSL;
  
 
  
  public static final String L_SWIPE;
  public static final String L_SWIPE_UID_BEG;
  public static final String L_SWIPE_UID_END;
  public static final String L_SWIPE_UID_TRACK;
  public static final String L_SWIPE_PASSWORD;
  public static final String L_SWIPE_PASSWORD_BEG;
  public static final String L_SWIPE_PASSWORD_END;
  public static final String L_SWIPE_PASSWORD_TRACK;
  
  public static final String L_PID_USAGE;
  /**
   * Three elements. Its length comes from the static block, so changing the number of options
   * means editing that initializer and not this line.
   */
  public static final String [] L_PIDS;  
 
  public static final String L_ID_SORTING;
  /**
   * Four elements, indices 0 to 3.
   */
  public static final String [] L_SORTING_OPTIONS;

  public static final String L_TOOTH_ID_SYSTEM;
  /**
   * Two elements whose keys are numbered from 1. Index 0 holds the L_TOOTH_ID_1 entry.
   */
  public static final String [] L_TOOTH_IDS;

  public static final String L_SMTP_SERVER;
  public static final String L_HOST_NAME;
  public static final String L_PORT_NUMBER;
  public static final String L_EMAIL_NOTIFICATION;
  public static final String L_EMAIL_SAME_EVENT;

  public static final String L_UNIT_LOCK;
  public static final String L_LOCK_NEVER;
  public static final String L_LOCK_ON_SHUTDOWN;

  public static final String L_SAVE_ALL_EVENTS;
  public static final String L_DONT_SAVE_HELP_EVENTS;
  public static final String L_DONT_SAVE_EVENTS;
  public static final String L_SAVE_EVENTS;

  public static final String L_SEND_SERVICE_MODES;
  public static final String L_DENTAL_UNIT_SETTINGS;

  public static final String L_SHOW_LARGE_ICONS;
  public static final String L_CLINIC_REFRESH_RATE;
  public static final String L_NORMAL;
  public static final String L_HIGH;

  public static final String T_EXPORT_TO;
  public static final String L_EXPORT_TO_ZIP;
  public static final String L_EXPORT_ERGODATA;
  public static final String E_MSG_NO_ERGODATA_FOLDER;
  public static final String E_MSG_EXPORT_FAILED;
  public static final String MSG_EXPORT_SUCCESS;

  public static final String L_AUTO_ENHANCEMENT;
  public static final String L_BITEWING_AUTO_ENHANCEMENT;
  public static final String L_DEFAULT_SETTINGS;
  public static final String L_AUTO_LEVELS_MIN_PCT;
  public static final String L_AUTO_LEVELS_MAX_PCT;
  public static final String L_STORE_AUTOFOCUS;

  public static final String L_ROMEXIS_CONFIGURATION;
  public static final String L_CLINICCARE_CONFIGURATION;
  public static final String L_DATABASE_OK;

  public static final String L_STATUS_CONNECTED;
  public static final String L_STATUS_NOT_CONNECTED;
  public static final String L_SERVER_CONN_NOT_OK;
  public static final String L_SERVER_CONN_OK;

  public static final String E_FAILED_TO_INITIALIZE;
  public static final String E_INDEX_OUT_OF_BOUNDS;
  public static final String E_FAILED_TO_INITIALIZE_UI;
  public static final String E_FAILED_TO_SAVE;

	/**
	 * Declared among the error texts but assigned near the end of the static block. Where a field
	 * sits among the declarations has no effect on when it gets its value, because all assignments
	 * finish before initialization ends.
	 */
	public static final String L_SET_DEFAULTS;

  public static final String L_CAPTION_HELP;
  public static final String L_SHOW_HELP;
  public static final String L_HIDE_HELP;

  public static final String L_HELP_FRAME_CAPTION;
  public static final String L_ALLOW_MULTIPLE_INSTANCES;
  public static final String L_SHOW_INSTANCE_NAME;
  public static final String L_SHOW_USERNAME;

  public static final String L_PATIENT;
  public static final String L_REASON_REQUIRED;
  public static final String L_SEL_ALL_WARNING;
  public static final String L_EXPORT_USING_PATIENT_NAME;

  public static final String L_LOGIN_ONLY_SWIPE;
  public static final String L_APPROVAL_ONLY_SWIPE;

  public static final String L_REGIONAL_SETTINGS;
  public static final String L_SHOW_PATIENT_ID_IN_DROP_DOWN;  
  public static final String L_SYNC_ANALYSIS_TYPES;
  public static final String L_SHOW_STATE;
  public static final String L_SHOW_PIN;
  public static final String L_STATE_PROMPT;
  public static final String L_PIN_PROMPT;
  public static final String L_PROMODEL_PRICE_LIST;
  
  public static final String L_BG_XRAY;
  public static final String L_BG_PHOTOS;
  public static final String L_BG_CAPTION;

  public static final String L_FONT_CAPTION;
  public static final String L_GUI_FONT;
  public static final String L_GUI_FONT_SIZE;
  public static final String L_ANNO_FONT_SIZE;
  public static final String L_MEAS_FONT_SIZE;
  public static final String L_GENERAL_SETTINGS;
  public static final String L_USE_SYSTEM_FILE_DIALOG;
  public static final String L_SHOW_NUMBERS;
  public static final String L_SHOW_GUIDANCE;
  public static final String L_EVALUATE_ALL;
  public static final String L_SHOW_GRADE_EVAL;
  public static final String L_SHOW_FREE_EVAL;
  public static final String L_SHOW_TOOLTIPS;
  public static final String L_SHOW_LARGE_BOXES;
  public static final String L_CREATE_CASEHX;
  public static final String L_WARN_UNAPPROVED;
  public static final String L_EXPIRY_DAYS;
  public static final String L_EXPIRY_HOURS;
  public static final String L_IMAGE_ACQ_REQ;
  
  public static final String L_CLINICAL_MENUS;
  public static final String L_ODONTOGRAM;
  public static final String L_CASE_HISTORY;

  public static final String L_STUDENT_EVAL;
  public static final String L_GRADE1;
  public static final String L_GRADE2;
  public static final String L_GRADE3;
  public static final String L_GRADE4;
  public static final String L_GRADE5;
  public static final String L_GRADE6;
  public static final String L_GRADE7;  
  public static final String L_GRADE8;
  public static final String L_GRADE9;
  public static final String L_GRADE10; 
  
  public static final String L_CREATE_CASEHX_EXPORT;
  public static final String L_CREATE_CASEHX_PRINT;

  public static final String L_ENABLE_PERIO;
  public static final String L_ENABLE_2POINT;
  public static final String L_ENABLE_4POINT;
  public static final String L_ENABLE_6POINT;  
  public static final String L_LOCKOUT_DAYS;
  public static final String L_LOCKOUT_DAYS_END;
  public static final String L_LOCKOUT_DAYS_KEEP_OPEN;
  public static final String L_LOCKOUT;

  public static final String L_LOGO_UPDATED;
  public static final String E_LOGO_UPDATE;
  
  public static final String L_SHARPEN;
  public static final String L_SHARPEN_AMOUNT;
  public static final String L_DESPECLE;
  public static final String L_TIFF;
  public static final String L_JPEG;
  public static final String L_WINDOW;
  public static final String L_LEVEL;
  public static final String L_BITDEPTH;
  public static final String L_SHOW_PREVIEW;
  public static final String L_DICOM_COMPRESSION;
  public static final String L_DICOM_LSCOMPRESSION;
  public static final String L_DEFAULT_ARTEFACT;    
  public static final String L_HU_CORRECTION;
  
  public static final String L_BROWSE;
  public static final String L_UPDATE;
  public static final String L_SEL_CLIENT_LOGO;
  public static final String L_SEL_ROMEXIS_LOGO;
  public static final String L_SEL_FOOTER_LOGO;
  public static final String L_SHOW_CLIENT_LOGO;
  public static final String L_SHOW_ROMEXIS_LOGO;
  public static final String L_SHOW_FOOTER_LOGO;
  public static final String L_CLIENT_LOGO;
  public static final String L_ROMEXIS_LOGO;  
  public static final String L_FOOTER_LOGO;

  public static final String L_UPDATING;
  public static final String L_SHOW_LOGOS;

  public static final String L_PRINT_DPI;
  public static final String L_DICOM_PRINT_DPI;
  public static final String L_PRINTER_SETTINGS;
	public static final String L_SEND_STRIPES;
	
  public static final String L_CLOUD_ADDRESS;
  public static final String L_CLOUD_SITE;
  public static final String L_CLOUD_PORT;
  public static final String L_CLOUD_PROXY_CLIENT;
  public static final String L_CLOUD_PROXYPORT_CLIENT;
  public static final String L_CLOUD_ONLINE_ADDRESS;
  public static final String L_USE_CLOUD_ID_PREFIX; 
  public static final String L_REQUIRE_LOGIN_EACH_SENDING; 
  public static final String L_DOWNLOAD_IN_BACKGROUND; 
  
  public static final String L_DDX_SITE;
  public static final String L_DDX_HOST;
  public static final String L_DDX_APP_NAME;
  public static final String L_DDX_ACCOUNT_NAME;
  public static final String L_DDX_PUB_KEY;
  public static final String L_DDX_PRV_KEY;
  public static final String L_DDX_REGISTER;
  public static final String L_DDX_REGISTER_BUT;
  public static final String L_DDX_DEFAULT_SITE;

  public static final String T_DATA_FOLDERS;
  public static final String L_IMG_FOLDER;
  public static final String L_CACHE_FOLDER;
  public static final String L_ERGO_FOLDER;
  public static final String L_SET_PATH;
  public static final String L_MOVE_DATA;
  public static final String L_OLD_LOCATION;
  public static final String L_NEW_LOCATION;
  public static final String T_CHOOSE_LOCATION;  
	public static final String T_CONTINUE;
  public static final String L_SIZE;
  public static final String L_UNKNOWN_PATH;
  public static final String L_CALCULATING;
  public static final String MSG_FOLDERS_UPDATED;
  public static final String E_MSG_FOLDER_UPDATE;
  public static final String MSG_FOLDERS_DONT_EXIST;
  public static final String L_CHOOSE_ONE;
  public static final String MSG_Q_CREATE_FOLDERS;
  public static final String T_CREATE_FOLDERS;
	public static final String E_MSG_FOLDER_CREATE;
	public static final String MSG_WARNING;
	public static final String MSG_Q_MOVE_DATA;
	public static final String MSG_MOVE_SUCCESS;
	public static final String E_MSG_MOVE_UNSUCCESSFUL;
	public static final String E_MSG_IMG_MOVE_FAILED_Q_CONTINUE;
	public static final String MSG_USER_ABORTED;
	public static final String MSG_ERGO_MOVE_FAILED_Q_CONTINUE;
	public static final String LOG_IMG_FOLD_CHANGED;
	public static final String LOG_CACHE_FOLD_CHANGED;
	public static final String LOG_ERGO_FOLD_CHANGED;
	public static final String LOG_STARTING_IMAGE_MOVE;
	public static final String LOG_IMAGES_MOVED;
	public static final String LOG_DELETING_CACHE;
	public static final String LOG_CACHE_DELETED;
	public static final String LOG_STARTING_ERGO_MOVE;
	public static final String LOG_ERGO_MOVED;
	public static final String LOG_E_WHILE_MOVING;
  public static final String LOG_IMG_COUNT;
  public static final String LOG_ARCHIVED_IMAGE_ID;
  public static final String LOG_IMG_MOVE_FAILED_ID;
  public static final String LOG_INVALID_PATH_ATTR;
  public static final String LOG_ERGO_COUNT;
  public static final String LOG_FILE_MOVE_FAILED;
	

  public static final String L_FETCH;
  public static final String L_DATE_OF_INACTIVATION;
  public static final String L_BY;
  public static final String L_CR_SCANNER;
  public static final String L_DICOM;
  public static final String L_IMPORTED;
  public static final String L_PM_CAMERA;
  public static final String L_PM_SENSOR;
  public static final String L_TWAIN;
  public static final String L_OTHER;

  public static final String MSG_DELETE_IMAGE;
  public static final String MSG_ALREADY_REASSIGNED;
	public static final String MSG_NOTE;
  public static final String MSG_NOTE_2;
  public static final String E_PATIENT_DELETE;
  public static final String E_IMAGE_DELETE;
  public static final String E_IMAGE_UPDATE;
  public static final String L_YEAR;
  public static final String L_MONTH;
  public static final String L_CREATE_LTA;
  public static final String L_ARCHIVE_IMAGES_BEFORE;
  public static final String L_ARCHIVE_PATH;
  public static final String L_LIMIT_ARCHIVE_SIZE;
  public static final String L_START_ARCHIVE;
  public static final String L_CANCEL;
  public static final String L_ARCHIVE_PROGRESS;
  public static final String L_ARCHIVED_COUNT;
  public static final String L_SELECT_ARCHIVE_FOLDER;
  public static final String L_CONTINUE_ARCHIVE;
  public static final String E_INVALID_YEAR;
  public static final String E_INVALID_MONTH;
  public static final String E_INVALID_PATH;
  public static final String E_INVALID_LIMIT;
  public static final String E_INVALID_PARAMETERS;
  public static final String MSG_NO_IMAGES_TO_ARCHIVE;
  public static final String MSG_MOVE_IMAGES;
  public static final String MSG_ARCHIVE_SUCCESS;
  public static final String MSG_ARCHIVE_CANCELED;
  public static final String MSG_ARCHIVE_FAILED;
  public static final String MSG_ARCHIVE_FAILED_SEE_LOG;
  
  public static final String L_LTALOG_CREATING;
  public static final String L_LTALOG_CONTAINING;
  public static final String L_LTALOG_CREATED_ID;
  public static final String L_LTALOG_START_ARCHIVE;
  public static final String L_LTALOG_UNARCHIVED_COUNT;
  public static final String L_LTALOG_REMOVED_AS_TOO_BIG;
  public static final String L_LTALOG_REMOVED_AS_EXCLUDED;


  public static final String L_UNIT_DEFAULT_NAME;
  public static final String L_CONFIGURE_UNIT_CONNECTIONS;
  public static final String L_SERVER_SETTINGS;
  public static final String L_ENABLE_COMM_SERVICE;
  public static final String L_ENABLE_COMM_LOG;
  public static final String L_SERVICE_CTRL_PORT;
  public static final String L_NOTE;
  public static final String L_RESTART_TO_TAKE_EFFECT;
  public static final String L_UNIT_NAME;
  public static final String L_UNIT_IP;
  public static final String L_UNIT_TYPE;
  public static final String L_DENTAL_UNIT_NAME;
  public static final String L_DENTAL_UNIT_IP;
  public static final String L_DENTAL_UNIT_PORT;
  public static final String L_UNIT_AUTO_CONFIGURED;
  public static final String L_RX_SERVER_PORT;
  public static final String T_CONFIGURE_UNIT_CONN;
  public static final String L_FIELDS_UNIQUE;
  public static final String L_RENAME_FLOORS;
  public static final String L_RENAME_FLOOR;
  public static final String L_FLOOR_NAME ;
  public static final String L_IMAGE_NAME ;
  
  public static final String MSG_LOG_ONLY_FOR_TROUBLESHOOT;
  public static final String MSG_ADD_FAILED;
  public static final String MSG_UPDATE_FAILED;
  public static final String MSG_REMOVE_SELECTED_QUERY;
  public static final String MSG_REMOVE_FAILED;
  public static final String MSG_INVALID_ARGS;
  public static final String MSG_CHECK_CONFIGURATION;
  public static final String MSG_NAME_UNIQUE;
  public static final String MSG_IP_UNIQUE;
  public static final String MSG_SERVER_PORT_UNIQUE;
  public static final String MSG_CLEAR_SELECTED;
  public static final String MSG_CLEAR_FAILED;
  
  public static final String T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS; 
  public static final String T_UNIT_CONNECTIONS; 
  
  public static final String T_TALTALOR_ETHERNET_ADAPTER; 
  public static final String T_CONFIGURED_UNIT_CONNECTIONS; 

  public static final String L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL;
  public static final String L_CONNECTION_STATUS;
  public static final String L_CONNECTED;
  public static final String L_CONNECTION_LOST;

  public static final String L_ROMEXIS_SERVICE;
  public static final String L_EXE_NAME;
  public static final String L_WINDOWS_SERVICE_NAME;  
  public static final String L_STARTUP_DELAY;  
  public static final String L_JVM_PARAMETERS;  
	public static final String L_JVM_PATH;
  public static final String L_CLASSPATH;
  public static final String L_MAIN_CLASS;
  public static final String L_APP_ARGUMENTS;
  public static final String L_JVM_ARGUMENTS;
  public static final String L_MAX_HEAP_SIZE;
	public static final String L_GARBAGE_COLLECTION;
	public static final String L_ROMEXIS_SERVICE_CONTROL;
  public static final String L_START_SERVICE;
  public static final String L_STOP_SERVICE;
  public static final String L_REMOVE_SERVICE;
  public static final String L_SHOW_LOG;
  public static final String L_RX_SERVICE_LOG;
  public static final String MSG_RX_SERVICE_STARTED; 
  public static final String MSG_RX_SERVICE_STOPPED;
  public static final String MSG_RX_SERVICE_REMOVED;
  public static final String MSG_RX_SERVICE_REMOVE_CONF;
  public static final String L_STARTING_SERVICE;
  public static final String L_PROGRESS;
  public static final String E_SERVICE_START;
  public static final String E_SERVICE_RUNNING;
  public static final String E_SERVICE_STOP;
  public static final String E_SERVICE_REMOVE;
  public static final String E_SERVER_CONNECT;

  /**
   * The three L_TAB_ fields are spread over the declarations: this one here, L_TAB_DATABASE and
   * L_TAB_EXT_COMM further down. All three are assigned together in the static block, next to the
   * error texts.
   */
  public static final String L_TAB_SERVER;
  public static final String L_RMI_SERVERCLIENT_COMM;
  public static final String L_RMI_SERVER_HOST;
  public static final String L_RMI_SERVER_PORT;  
  public static final String L_CLASS_SERVER;
  public static final String L_CLASS_SERVER_ENABLED;
  public static final String L_CLASS_SERVER_PORT;  
  public static final String L_UNIT_COMMUNICATION;
  public static final String L_DIAGNOSTICS_ENABLED;
  public static final String L_DIAGNOSTICS_LOG_ENABLED;  
  public static final String L_DIAGNOSTICS_PATIENT_REQUIRED;
  public static final String L_DIAGNOSTICS_PORT;  
  public static final String L_UNIT_MONITORING;
  public static final String L_MONITORING_PORT_RANGE_BEGIN;
  public static final String L_MONITORING_PORT_RANGE_END;
  public static final String L_SERVER_LOG;  
  public static final String E_LOG_FILE;
  public static final String L_UNIT_TIMESYNC_ENABLED;  
  public static final String L_ENABLE_COMMUNICATION;
  public static final String L_ENABLE_UNIT_TIME_SYNC;
  public static final String L_ENABLE_DEBUGGING_LOG;
  public static final String L_SAVE_LOG_ONLY_IF_PATIENT;
  public static final String L_COMMUNICATION_PORT;

  public static final String T_FILE_SERVER;
  public static final String L_FILE_SERVER_ENABLED;
  public static final String L_FILE_SERVER_PORT;
  
  public static final String L_MOBILE_SERVER;
  public static final String L_MOBILE_SERVER_PORT;
  public static final String L_MOBILE_SERVER_ENABLED;
  public static final String L_IMOBILE_SERVER_PORT;
  public static final String L_IMOBILE_SERVER_ENABLED;
  public static final String L_MMOBILE_SERVER_PORT;
  public static final String L_MMOBILE_SERVER_ENABLED;
  
  public static final String L_IMAGE_DECODING;
  public static final String L_IMAGE_DECODING_ON_SERVER;
  public static final String L_VNC_SERVER;
  public static final String L_VNC_SERVER_PORT;
  
  public static final String L_TAB_DATABASE;
  public static final String L_ROMEXIS_DATABASE;
  public static final String L_EXAMPLE_CONNECT_URL;
  public static final String L_JDBC_CONNECT_URL;
  public static final String L_USER_ID;
  public static final String L_PASSWORD;
  public static final String L_CONNECT;
  public static final String E_SERVER_PROP_FILE;
  public static final String E_JDBC_DRIVER;
  public static final String E_DB_CONNECT;
  public static final String E_CLIENT_BAT_FILE;
  public static final String L_DG_EPMS;
  public static final String L_DG_CONNECT_URL;
  public static final String L_ACTIVE_FROM;
  public static final String L_ACTIVE_TO;
  public static final String L_POLL_INTERVAL;
  public static final String L_DATAGATE_ENABLED;
  public static final String L_DICOM_SCU_ENABLED;

  public static final String L_TAB_EXT_COMM;

  public static final String L_DEFAULT_JRE;
  public static final String L_ENABLE_DIRECT3D_PIPELINE;

  public static final String L_CONN_TO_SERVER;
  public static final String L_SERVER_ADDRESS;
  public static final String L_SERVER_PORT;

  public static final String L_MEMORY;
  public static final String L_OPENGL;
  public static final String L_DIRECTX;
  public static final String L_STACK_SIZE;

  public static final String L_3D_RENDERING;

  public static final String L_UI;
  public static final String L_ENGLISH;
  public static final String L_GERMAN;
  public static final String L_JAPAN;
  public static final String L_CZECH;
  public static final String L_NORWEGIAN;
  public static final String L_SWEDISH;
  public static final String L_SLOVAK;
  public static final String L_POLISH;
  public static final String L_ESTONIAN;
  public static final String L_FRENCH;
  public static final String L_TRAD_CHINESE;
  public static final String L_SIMPL_CHINESE;  
  public static final String L_SPANISH;
  public static final String L_DUTCH;
  public static final String L_HUNGARIAN;
  public static final String L_DANISH;
  public static final String L_FINNISH;
  public static final String L_ITALIAN;
  public static final String L_ROMANIAN;
  public static final String L_RUSSIAN;
  public static final String L_TURKISH;
  public static final String L_LANGUAGE;
  public static final String L_WINDOW_SIZE_X;
  public static final String L_WINDOW_SIZE_Y;
  public static final String L_WINDOW_MONITOR;
  public static final String W_VM_LAUNH_FAILED;  
  public static final String L_WARNING;
	public static final String L_START_AS_MINIMIZED;


  /**
   * Assigned at the end of the static block, in the same order as declared here except T_HELP_DDX.
   * That field is declared after the L_NODE_ fields.
   */
  public static final String T_HELP_GENERAL;
  public static final String T_HELP_PERSON;
  public static final String T_HELP_PERSON_PATIENT;
  public static final String T_HELP_SECURITY;
  public static final String T_HELP_REGIONAL;
  public static final String T_HELP_REGIONAL_TOOTH_ID;
  public static final String T_HELP_PAN;
  public static final String T_HELP_CEPH;
  public static final String T_HELP_INTRA;
  public static final String T_HELP_PROSCANNER;
  public static final String T_HELP_CBVT;
  public static final String T_HELP_DISPLAY;
  public static final String T_HELP_DENTAL;
  public static final String T_HELP_COMM;
  public static final String T_HELP_PRINT;
  public static final String T_HELP_TRASH;
  public static final String T_HELP_ARCHIVE;
  public static final String T_HELP_SERVICE;
  public static final String T_HELP_SERVER;
  public static final String T_HELP_DATABASE;
  public static final String T_HELP_EXT_COMM;
  public static final String T_HELP_CLIENT;
  public static final String T_HELP_FOLDERS;
  public static final String T_HELP_UNIT_CONN;
  public static final String T_HELP_FLOORNAME;
  public static final String T_HELP_TASK_CONFIG;
  public static final String T_HELP_CLOUD;

  /**
   * These fields are filled just before the T_HELP_ group in the static block, although they are
   * declared after it.
   */
  public static final String L_NODE_GENERAL;
	public static final String L_NODE_RESOURCES;
	public static final String L_NODE_IMAGING;
	public static final String L_NODE_DISPLAY;
	public static final String L_NODE_DR;
	public static final String L_NODE_COMM;
	public static final String L_NODE_PRINT;
	public static final String L_NODE_CLOUD;
	public static final String L_NODE_DDX;
	public static final String L_NODE_MANAGEMENT;
	public static final String L_NODE_MANAGEMENT_IN_CLINIC_EDITION;
	public static final String L_NODE_PAT_AND_IMAG;
	public static final String L_NODE_ARCHIVE;
	public static final String L_NODE_STARTUP;
	public static final String L_NODE_SERVICE;
	public static final String L_NODE_SERVER;
	public static final String L_NODE_CLIENT;
	public static final String L_NODE_FOLDERS;
	public static final String L_NODE_UNIT_CONN;
	public static final String L_NODE_FLOORNAME;
  public static final String L_NODE_TASK_CONFIG;
  /**
   * Declared last yet assigned as the final step of the static block, with the key of the same
   * name like every other field.
   */
  public static final String T_HELP_DDX;
}
