package vallanix.res;

import java.util.ResourceBundle;
import javax.swing.ImageIcon;

import cyrerex.ImageFactory;
import ralradex.tools.RxRes;

/**
 * Texts and icons of the patient and resource screens. The texts are read once, when the class
 * is first used, from the bundle named by MESSAGE_FILE; icons are loaded from this package.
 */
public class ResResource extends RxRes {

	/**
	 * Base name of the bundle that holds the texts: vallanix/res/ResResource.properties on the class path.
	 */
	private static final String MESSAGE_FILE = "vallanix.res.ResResource";

	/**
	 * Declared above the static block, which reads it.
	 */
	private static final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

	/** Labels of buttons, menus, fields and options. */
	public static final String L_ACCESS_NEW_PATIENT_EXAM;
	/**
	 * Every field in these lists is a blank final. The static block must assign each one exactly
	 * once, so a field added here without its getResString line, or assigned twice, does not
	 * compile.
	 */
	public static final String L_ACCESS_NO_VISIT;
	public static final String L_ACCESS_OFFICE_WORK;
	public static final String L_ACCESS_REASON_HELP;
	public static final String L_ACCESS_REASON_TITLE;
	public static final String L_ACCESS_RECALL_EXAM;
	public static final String L_ACCESS_TREATMENT_IN_PROGRESS;
	public static final String L_ACCESS_TREATMENT_RE_EVALUATION;
	public static final String L_ACCESS_URGENT_CONDITION;
	public static final String L_ADDITIONAL;
	public static final String L_ADD_PATIENT;
	public static final String L_ADD_TEMPLATE;
	public static final String L_ADD_VIRTUAL;
	public static final String L_AD_NO_DOMAIN;
	public static final String L_AD_USERNAME;
	public static final String L_AGE;
	public static final String L_ALL_PATIENTS;
	public static final String L_ALTERNATE_CONTACT_INFORMATION;
	public static final String L_ASSIGNMENTS;
	public static final String L_ASSIGNMENTS_FOR_PATIENT;
	public static final String L_ASSIGNMENT_EXPIRY_DATE;
	public static final String L_ASSIGNMENT_PATIENT_EXISTS;
	public static final String L_ASSIGNMENT_PROVIDERS_BY_GROUP;
	public static final String L_ASSIGNMENT_REPLACE_PRIMARY;
	public static final String L_ASSIGNMENT_SECONDARY;
	public static final String L_ASSIGN_PATIENT;
	public static final String L_AVAILABLE;
	public static final String L_BIRTH_DATE;
	public static final String L_BTN_ADD;
	public static final String L_BTN_REMOVE;
	public static final String L_CALLING_AE_TITLE;
	public static final String L_CHAIR;
	public static final String L_CLINIC;
	public static final String L_CLOUD_MANAGEMENT;
	public static final String L_CONFLICTING;
	public static final String L_CONFLICTING_ID;
	public static final String L_CONFLICTING_PATIENT;
	public static final String L_CONTACT_AT;
	public static final String L_CONTACT_NAME;
	public static final String L_CONTACT_TIME;
	public static final String L_COUNTRY;
	public static final String L_CREATE_NEW_PATIENT_WITH_NEW_ID;
	public static final String L_CREATE_VIRTUAL_MULTIPLE;
	public static final String L_CREATE_VIRTUAL_PATIENT;
	public static final String L_CREATE_VIRTUAL_SINGLE;
	public static final String L_CURRENT;
	public static final String L_CURRENTLY_LOGGED_IN;
	public static final String L_DATE;
	public static final String L_DDX_DIALOG;
	public static final String L_DDX_TAB;
	public static final String L_DEMOGRAPHICS;
	public static final String L_DICOM;
	public static final String L_DICOM_QR;
	public static final String L_DICOM_QR_LOG;
	public static final String L_DICOM_WORKLIST;
	public static final String L_DOCTOR;
	public static final String L_EDIT_PATIENT;
	public static final String L_EMAIL_HOME;
	public static final String L_EMAIL_WORK;
	public static final String L_EXPOSURE_DATE;
	public static final String L_FAMILY_DENTIST;
	public static final String L_FAMILY_DENTISTS_WORK_PHONE;
	public static final String L_FIND_ASSIGNED;
	public static final String L_FIND_BY;
	public static final String L_FIND_BY_IMAGE;
	public static final String L_FIND_PATIENTS;
	public static final String L_FREE_ACCESS;
	public static final String L_FROM;
	public static final String L_GENERAL;
	public static final String L_GIVE_NEW_PATIENT_ID;
	public static final String L_GO_TO_2D_IMAGING;
	public static final String L_GO_TO_3D_IMAGING;
	public static final String L_GO_TO_CADCAM;
	public static final String L_GO_TO_SMILEDESIGN;
	public static final String L_HYGIENIST;
	public static final String L_IMAGE_STATUS;
	public static final String L_IMPORT;
	public static final String L_IMPORT_PHOTO;
	public static final String L_INCLUDE_PROVIDER_NAME;
	public static final String L_LOGGED_NONE;
	public static final String L_LOGIN;
	public static final String L_LOGIN_HELP;
	public static final String L_LOGIN_HELP_NOPW;
	public static final String L_LOGIN_HELP_SWIPE;
	public static final String L_MOTHER;
	public static final String L_NAME;
	public static final String L_NEW;
	public static final String L_NEXT_STEPS;
	public static final String L_NOT_AVAILABLE;
	public static final String L_ONLINE_ACCOUNT_GB;
	public static final String L_ONLINE_CB_OTHER_ACC;
	public static final String L_ONLINE_DESCRIPTION1;
	public static final String L_ONLINE_DESCRIPTION2;
	public static final String L_ONLINE_SHOP_LINK;
	public static final String L_ONLINE_SUBSCRIPTION_GB;
	public static final String L_ONLINE_SUBSCR_USER;
	public static final String L_ONLINE_TAB;
	public static final String L_ONLINE_USER;
	public static final String L_ONLINE_VERIFY;
	public static final String L_OTHER_PARENT;
	public static final String L_PARENT_OR_GUARDIAN_INFO;
	public static final String L_PASSWORD;
	public static final String L_PATIENT;
	public static final String L_PATIENT_INFO_IN_DATABASE;
	public static final String L_PATIENT_PHOTO;
	public static final String L_PATIENT_RELATED_TASKS;
	public static final String L_PERSON_ID;
	public static final String L_PHONE_HOME;
	public static final String L_PHONE_MOBILE;
	public static final String L_PHONE_NUMBER;
	public static final String L_PHONE_WORK;
	public static final String L_PHOTO;
	public static final String L_PHOTO_NOT_AVAILABLE;
	public static final String L_PHYSICIANS_NAME;
	public static final String L_PHYSICIANS_WORK_PHONE;
	public static final String L_PHYSICIAN_OR_DENTIST_INFO;
	public static final String L_PLEASE_SPECIFY_CRITERIA;
	public static final String L_PROCEDURE;
	public static final String L_PROVIDER;
	public static final String L_QR_AE_TITLE;
	public static final String L_QUERY;
	public static final String L_RECENT;
	public static final String L_RECENTLY_OPENED;
	public static final String L_REFRESH_DONE;
	public static final String L_REG_ADDRESS;
	public static final String L_REG_ASSIGNMENT;
	public static final String L_REG_COMMENTS;
	public static final String L_REG_CONTACT;
	public static final String L_REG_EDIT;
	public static final String L_REG_PERSONAL;
	public static final String L_REG_SAVE;
	public static final String L_RELATIONSHIP_TO_PATIENT;
	public static final String L_REMOVE_PHOTO;
	public static final String L_RESULTS;
	public static final String L_RETRIEVE;
	public static final String L_RETYPE_NEW_PASSWORD;
	public static final String L_RETYPE_PASSWORD;
	public static final String L_SCHEDULED_AE_TITLE;
	public static final String L_SEARCH_OR_ADD_PATIENTS;
	public static final String L_SEARCH_PATIENTS;
	public static final String L_SEED_FOR_VIRTUAL_PATIENT;
	public static final String L_SELECT_OR_ADD_PATIENT_INFO;
	public static final String L_SELECT_OR_ADD_PATIENT_INFO2;
	public static final String L_SELECT_PATIENT;
	public static final String L_SOLUTION;
	public static final String L_START_DATE_FROM;
	public static final String L_START_DATE_TO;
	public static final String L_STATE;
	public static final String L_STUDENT;
	public static final String L_STUDY;
	public static final String L_STUDY_INSTANCE_UID;
	public static final String L_STUDY_SELECTION;
	public static final String L_TEMPLATE;
	public static final String L_TIME;
	public static final String L_TO;
	public static final String L_TOOLBAR_EDIT;
	public static final String L_TOOLBAR_HIDDEN;
	public static final String L_TOOLBAR_VISIBLE;
	public static final String L_TYPE;
	public static final String L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO;
	public static final String L_USERNAME;
	public static final String L_USE_EXISTING_PATIENT;
	public static final String L_USE_EXISTING_PATIENT_ID;
	public static final String L_VIRTUAL;
	public static final String L_WORKLIST_AE_TITLE;

	/** Titles of windows and dialogs. */
	public static final String T_CHOOSE_NEXT_STEP;
	/**
	 * These fields get their values at run time, so they are not compile-time constants. Other
	 * classes read the current value instead of copying it in, and none of them can serve as a
	 * case label of a switch.
	 */
	public static final String T_CLOUD_MANAGEMENT;
	public static final String T_COMMENT_OR_DIAGNOSIS;
	public static final String T_DICOM_QR;
	public static final String T_DICOM_WORKLIST;
	public static final String T_ERR_LOGIN;
	public static final String T_ERR_SWIPE;
	public static final String T_FIND_BY_IMAGE;
	public static final String T_MULTIPLE_PROCESS;
	public static final String T_NO_APPROVAL_FOR_ADDING_PATIENTS;
	public static final String T_NO_APPROVAL_FOR_RETRIEVE;
	public static final String T_PATIENTS_COMMENTS;
	public static final String T_PATIENTS_CONTACT_INFORMATION;
	public static final String T_PATIENTS_ID_PHOTO;
	public static final String T_PATIENTS_PERSONAL_INFORMATION;
	public static final String T_PATIENT_ID_CONFLICT;
	public static final String T_PATIENT_ID_MISMATCH;
	public static final String T_PERSON_EXISTS;
	public static final String T_QUERYING_PATIENT_DATA;
	public static final String T_RETRIEVING_DATA_FOR_PATIENT;
	public static final String T_RETRIEVING_IMAGES_FOR_STUDY;
	public static final String T_SEARCH_PATIENTS;
	public static final String T_TYPE_IN_ID_OR_NAME;

	/** Messages shown to the user. */
	public static final String MSG_ANOTHER_INTRACAM_PROCESS;
	public static final String MSG_ASSIGNMENT_PATIENT_EXISTS;
	public static final String MSG_CONTINUE_IMPORTING;
	public static final String MSG_CREATE_VIRTUAL_PATIENT;
	public static final String MSG_FETCH_ALL;
	public static final String MSG_MISMATCH_HELP;
	public static final String MSG_NEW_PATIENT_ID_REQUIRED;
	public static final String MSG_NO_ASSIGNMENTS;
	public static final String MSG_NO_PATIENTS_FOUND;
	public static final String MSG_PATIENT_CONFIRMATION;
	public static final String MSG_PLEASE_SELECT_PATIENT;
	public static final String MSG_PLEASE_SELECT_ROW;
	public static final String MSG_PRIMARY_ASSIGNMENT_EXISTS;
	public static final String MSG_REFRESH_DONE;
	public static final String MSG_REMOVE_PHOTO;
	public static final String MSG_SELECT_PROVIDER;
	public static final String MSG_SELECT_QR;
	public static final String MSG_SELECT_WORKLIST;
	public static final String MSG_USE_EXISTING_PERSON;

	/** Parts of a question shown to the user. */
	public static final String QMSG_PERSON_EXISTS_1;
	/**
	 * Each part has its own key, _1 to _3, and each must be present in the bundle on its own.
	 */
	public static final String QMSG_PERSON_EXISTS_2;
	public static final String QMSG_PERSON_EXISTS_3;

	/** Questions asked of the user. */
	public static final String Q_SAVE_ANYWAY;

	/** Error messages. */
	public static final String E_AD_AUTHENTICATION_FAILED;
	/**
	 * The same suffix under a different prefix is a different key: E_PERSON_EXISTS,
	 * T_PERSON_EXISTS and QMSG_PERSON_EXISTS_1 each need their own entry in the bundle.
	 */
	public static final String E_ALREADY_ASSIGNED;
	public static final String E_ASSIGN_TEMPLATE_PATIENT;
	public static final String E_CHANGE_PASSWORD;
	public static final String E_CREATE_ASSIGNMENT;
	public static final String E_FIND_ASSIGNMENT;
	public static final String E_FIND_PATIENT;
	public static final String E_GET_GROUPS;
	public static final String E_INCORRECT_PASSWORD;
	public static final String E_INCORRECT_USER;
	public static final String E_INSERT_PATIENT;
	public static final String E_MSG_INVALID_SSN_NUMBER;
	public static final String E_NAME_IN_USE;
	public static final String E_PASSWORDS_ARE_NOT_EQUAL;
	public static final String E_PASSWORDS_DONT_MATCH;
	public static final String E_PASSWORD_CHECK_DIGIT;
	public static final String E_PASSWORD_CHECK_LENGTH;
	public static final String E_PASSWORD_CHECK_SPECIAL_CHAR;
	public static final String E_PASSWORD_REQUIRED;
	public static final String E_PERSON_EXISTS;
	public static final String E_PWD_UPDATE_MISSED;
	public static final String E_TEMPLATE_NOT_SELECTED;
	public static final String E_TOO_MANY_WRONG_PASSWORDS;
	public static final String E_UPDATE_ASSIGNMENT;
	public static final String E_UPDATE_PATIENT;
	public static final String E_USERNAME_REQUIRED;
	public static final String E_WORKLIST_QUERY;

	/** Error messages. */
	public static final String ERR_FAILED_TO_GET_ASSIGNMENTS;

	/** Gender codes stored with a person: unknown, male, female. */
	public static final String[] GENDER_CODES = { "U", "M", "F" };
	/** Names of the genders, in the order of GENDER_CODES. */
	public static final String[] GENDER_STRINGS;
	/** Marital status codes stored with a person: unknown, single, married, divorced, widowed. */
	public static final String[] MARITAL_CODES = { "U", "S", "M", "D", "W" };
	/** Names of the marital states, in the order of MARITAL_CODES. */
	public static final String[] MARITAL_STRINGS;

	static {
		// Each key is spelled like the field it fills.
		L_ACCESS_NEW_PATIENT_EXAM = getResString(bundle, "L_ACCESS_NEW_PATIENT_EXAM");
		// If any getResString call in this block throws, the class fails to initialise. The first
		// use then raises ExceptionInInitializerError and every later use NoClassDefFoundError, so
		// one failing key makes every text of the class unreachable, not just its own.
		L_ACCESS_NO_VISIT = getResString(bundle, "L_ACCESS_NO_VISIT");
		// The key is a string literal and is not derived from the field. Renaming a field leaves
		// its key as it was, so either the bundle entry is renamed in step or the old literal is
		// kept.
		L_ACCESS_OFFICE_WORK = getResString(bundle, "L_ACCESS_OFFICE_WORK");
		L_ACCESS_REASON_HELP = getResString(bundle, "L_ACCESS_REASON_HELP");
		L_ACCESS_REASON_TITLE = getResString(bundle, "L_ACCESS_REASON_TITLE");
		L_ACCESS_RECALL_EXAM = getResString(bundle, "L_ACCESS_RECALL_EXAM");
		L_ACCESS_TREATMENT_IN_PROGRESS = getResString(bundle, "L_ACCESS_TREATMENT_IN_PROGRESS");
		L_ACCESS_TREATMENT_RE_EVALUATION = getResString(bundle, "L_ACCESS_TREATMENT_RE_EVALUATION");
		L_ACCESS_URGENT_CONDITION = getResString(bundle, "L_ACCESS_URGENT_CONDITION");
		L_ADDITIONAL = getResString(bundle, "L_ADDITIONAL");
		L_ADD_PATIENT = getResString(bundle, "L_ADD_PATIENT");
		L_ADD_TEMPLATE = getResString(bundle, "L_ADD_TEMPLATE");
		L_ADD_VIRTUAL = getResString(bundle, "L_ADD_VIRTUAL");
		L_AD_NO_DOMAIN = getResString(bundle, "L_AD_NO_DOMAIN");
		L_AD_USERNAME = getResString(bundle, "L_AD_USERNAME");
		L_AGE = getResString(bundle, "L_AGE");
		L_ALL_PATIENTS = getResString(bundle, "L_ALL_PATIENTS");
		L_ALTERNATE_CONTACT_INFORMATION = getResString(bundle, "L_ALTERNATE_CONTACT_INFORMATION");
		L_ASSIGNMENTS = getResString(bundle, "L_ASSIGNMENTS");
		L_ASSIGNMENTS_FOR_PATIENT = getResString(bundle, "L_ASSIGNMENTS_FOR_PATIENT");
		L_ASSIGNMENT_EXPIRY_DATE = getResString(bundle, "L_ASSIGNMENT_EXPIRY_DATE");
		L_ASSIGNMENT_PATIENT_EXISTS = getResString(bundle, "L_ASSIGNMENT_PATIENT_EXISTS");
		L_ASSIGNMENT_PROVIDERS_BY_GROUP = getResString(bundle, "L_ASSIGNMENT_PROVIDERS_BY_GROUP");
		L_ASSIGNMENT_REPLACE_PRIMARY = getResString(bundle, "L_ASSIGNMENT_REPLACE_PRIMARY");
		L_ASSIGNMENT_SECONDARY = getResString(bundle, "L_ASSIGNMENT_SECONDARY");
		L_ASSIGN_PATIENT = getResString(bundle, "L_ASSIGN_PATIENT");
		L_AVAILABLE = getResString(bundle, "L_AVAILABLE");
		L_BIRTH_DATE = getResString(bundle, "L_BIRTH_DATE");
		L_BTN_ADD = getResString(bundle, "L_BTN_ADD");
		L_BTN_REMOVE = getResString(bundle, "L_BTN_REMOVE");
		L_CALLING_AE_TITLE = getResString(bundle, "L_CALLING_AE_TITLE");
		L_CHAIR = getResString(bundle, "L_CHAIR");
		L_CLINIC = getResString(bundle, "L_CLINIC");
		L_CLOUD_MANAGEMENT = getResString(bundle, "L_CLOUD_MANAGEMENT");
		L_CONFLICTING = getResString(bundle, "L_CONFLICTING");
		L_CONFLICTING_ID = getResString(bundle, "L_CONFLICTING_ID");
		L_CONFLICTING_PATIENT = getResString(bundle, "L_CONFLICTING_PATIENT");
		L_CONTACT_AT = getResString(bundle, "L_CONTACT_AT");
		L_CONTACT_NAME = getResString(bundle, "L_CONTACT_NAME");
		L_CONTACT_TIME = getResString(bundle, "L_CONTACT_TIME");
		L_COUNTRY = getResString(bundle, "L_COUNTRY");
		L_CREATE_NEW_PATIENT_WITH_NEW_ID = getResString(bundle, "L_CREATE_NEW_PATIENT_WITH_NEW_ID");
		L_CREATE_VIRTUAL_MULTIPLE = getResString(bundle, "L_CREATE_VIRTUAL_MULTIPLE");
		L_CREATE_VIRTUAL_PATIENT = getResString(bundle, "L_CREATE_VIRTUAL_PATIENT");
		L_CREATE_VIRTUAL_SINGLE = getResString(bundle, "L_CREATE_VIRTUAL_SINGLE");
		L_CURRENT = getResString(bundle, "L_CURRENT");
		L_CURRENTLY_LOGGED_IN = getResString(bundle, "L_CURRENTLY_LOGGED_IN");
		L_DATE = getResString(bundle, "L_DATE");
		L_DDX_DIALOG = getResString(bundle, "L_DDX_DIALOG");
		L_DDX_TAB = getResString(bundle, "L_DDX_TAB");
		L_DEMOGRAPHICS = getResString(bundle, "L_DEMOGRAPHICS");
		L_DICOM = getResString(bundle, "L_DICOM");
		L_DICOM_QR = getResString(bundle, "L_DICOM_QR");
		L_DICOM_QR_LOG = getResString(bundle, "L_DICOM_QR_LOG");
		L_DICOM_WORKLIST = getResString(bundle, "L_DICOM_WORKLIST");
		L_DOCTOR = getResString(bundle, "L_DOCTOR");
		L_EDIT_PATIENT = getResString(bundle, "L_EDIT_PATIENT");
		L_EMAIL_HOME = getResString(bundle, "L_EMAIL_HOME");
		L_EMAIL_WORK = getResString(bundle, "L_EMAIL_WORK");
		L_EXPOSURE_DATE = getResString(bundle, "L_EXPOSURE_DATE");
		L_FAMILY_DENTIST = getResString(bundle, "L_FAMILY_DENTIST");
		L_FAMILY_DENTISTS_WORK_PHONE = getResString(bundle, "L_FAMILY_DENTISTS_WORK_PHONE");
		L_FIND_ASSIGNED = getResString(bundle, "L_FIND_ASSIGNED");
		L_FIND_BY = getResString(bundle, "L_FIND_BY");
		L_FIND_BY_IMAGE = getResString(bundle, "L_FIND_BY_IMAGE");
		L_FIND_PATIENTS = getResString(bundle, "L_FIND_PATIENTS");
		L_FREE_ACCESS = getResString(bundle, "L_FREE_ACCESS");
		L_FROM = getResString(bundle, "L_FROM");
		L_GENERAL = getResString(bundle, "L_GENERAL");
		L_GIVE_NEW_PATIENT_ID = getResString(bundle, "L_GIVE_NEW_PATIENT_ID");
		L_GO_TO_2D_IMAGING = getResString(bundle, "L_GO_TO_2D_IMAGING");
		L_GO_TO_3D_IMAGING = getResString(bundle, "L_GO_TO_3D_IMAGING");
		L_GO_TO_CADCAM = getResString(bundle, "L_GO_TO_CADCAM");
		L_GO_TO_SMILEDESIGN = getResString(bundle, "L_GO_TO_SMILEDESIGN");
		L_HYGIENIST = getResString(bundle, "L_HYGIENIST");
		L_IMAGE_STATUS = getResString(bundle, "L_IMAGE_STATUS");
		L_IMPORT = getResString(bundle, "L_IMPORT");
		L_IMPORT_PHOTO = getResString(bundle, "L_IMPORT_PHOTO");
		L_INCLUDE_PROVIDER_NAME = getResString(bundle, "L_INCLUDE_PROVIDER_NAME");
		L_LOGGED_NONE = getResString(bundle, "L_LOGGED_NONE");
		L_LOGIN = getResString(bundle, "L_LOGIN");
		L_LOGIN_HELP = getResString(bundle, "L_LOGIN_HELP");
		L_LOGIN_HELP_NOPW = getResString(bundle, "L_LOGIN_HELP_NOPW");
		L_LOGIN_HELP_SWIPE = getResString(bundle, "L_LOGIN_HELP_SWIPE");
		L_MOTHER = getResString(bundle, "L_MOTHER");
		L_NAME = getResString(bundle, "L_NAME");
		L_NEW = getResString(bundle, "L_NEW");
		L_NEXT_STEPS = getResString(bundle, "L_NEXT_STEPS");
		L_NOT_AVAILABLE = getResString(bundle, "L_NOT_AVAILABLE");
		L_ONLINE_ACCOUNT_GB = getResString(bundle, "L_ONLINE_ACCOUNT_GB");
		L_ONLINE_CB_OTHER_ACC = getResString(bundle, "L_ONLINE_CB_OTHER_ACC");
		L_ONLINE_DESCRIPTION1 = getResString(bundle, "L_ONLINE_DESCRIPTION1");
		L_ONLINE_DESCRIPTION2 = getResString(bundle, "L_ONLINE_DESCRIPTION2");
		L_ONLINE_SHOP_LINK = getResString(bundle, "L_ONLINE_SHOP_LINK");
		L_ONLINE_SUBSCRIPTION_GB = getResString(bundle, "L_ONLINE_SUBSCRIPTION_GB");
		L_ONLINE_SUBSCR_USER = getResString(bundle, "L_ONLINE_SUBSCR_USER");
		L_ONLINE_TAB = getResString(bundle, "L_ONLINE_TAB");
		L_ONLINE_USER = getResString(bundle, "L_ONLINE_USER");
		L_ONLINE_VERIFY = getResString(bundle, "L_ONLINE_VERIFY");
		L_OTHER_PARENT = getResString(bundle, "L_OTHER_PARENT");
		L_PARENT_OR_GUARDIAN_INFO = getResString(bundle, "L_PARENT_OR_GUARDIAN_INFO");
		L_PASSWORD = getResString(bundle, "L_PASSWORD");
		L_PATIENT = getResString(bundle, "L_PATIENT");
		L_PATIENT_INFO_IN_DATABASE = getResString(bundle, "L_PATIENT_INFO_IN_DATABASE");
		L_PATIENT_PHOTO = getResString(bundle, "L_PATIENT_PHOTO");
		L_PATIENT_RELATED_TASKS = getResString(bundle, "L_PATIENT_RELATED_TASKS");
		L_PERSON_ID = getResString(bundle, "L_PERSON_ID");
		L_PHONE_HOME = getResString(bundle, "L_PHONE_HOME");
		L_PHONE_MOBILE = getResString(bundle, "L_PHONE_MOBILE");
		L_PHONE_NUMBER = getResString(bundle, "L_PHONE_NUMBER");
		L_PHONE_WORK = getResString(bundle, "L_PHONE_WORK");
		L_PHOTO = getResString(bundle, "L_PHOTO");
		L_PHOTO_NOT_AVAILABLE = getResString(bundle, "L_PHOTO_NOT_AVAILABLE");
		L_PHYSICIANS_NAME = getResString(bundle, "L_PHYSICIANS_NAME");
		L_PHYSICIANS_WORK_PHONE = getResString(bundle, "L_PHYSICIANS_WORK_PHONE");
		L_PHYSICIAN_OR_DENTIST_INFO = getResString(bundle, "L_PHYSICIAN_OR_DENTIST_INFO");
		L_PLEASE_SPECIFY_CRITERIA = getResString(bundle, "L_PLEASE_SPECIFY_CRITERIA");
		L_PROCEDURE = getResString(bundle, "L_PROCEDURE");
		L_PROVIDER = getResString(bundle, "L_PROVIDER");
		L_QR_AE_TITLE = getResString(bundle, "L_QR_AE_TITLE");
		L_QUERY = getResString(bundle, "L_QUERY");
		L_RECENT = getResString(bundle, "L_RECENT");
		L_RECENTLY_OPENED = getResString(bundle, "L_RECENTLY_OPENED");
		L_REFRESH_DONE = getResString(bundle, "L_REFRESH_DONE");
		L_REG_ADDRESS = getResString(bundle, "L_REG_ADDRESS");
		L_REG_ASSIGNMENT = getResString(bundle, "L_REG_ASSIGNMENT");
		L_REG_COMMENTS = getResString(bundle, "L_REG_COMMENTS");
		L_REG_CONTACT = getResString(bundle, "L_REG_CONTACT");
		L_REG_EDIT = getResString(bundle, "L_REG_EDIT");
		L_REG_PERSONAL = getResString(bundle, "L_REG_PERSONAL");
		L_REG_SAVE = getResString(bundle, "L_REG_SAVE");
		L_RELATIONSHIP_TO_PATIENT = getResString(bundle, "L_RELATIONSHIP_TO_PATIENT");
		L_REMOVE_PHOTO = getResString(bundle, "L_REMOVE_PHOTO");
		L_RESULTS = getResString(bundle, "L_RESULTS");
		L_RETRIEVE = getResString(bundle, "L_RETRIEVE");
		L_RETYPE_NEW_PASSWORD = getResString(bundle, "L_RETYPE_NEW_PASSWORD");
		L_RETYPE_PASSWORD = getResString(bundle, "L_RETYPE_PASSWORD");
		L_SCHEDULED_AE_TITLE = getResString(bundle, "L_SCHEDULED_AE_TITLE");
		L_SEARCH_OR_ADD_PATIENTS = getResString(bundle, "L_SEARCH_OR_ADD_PATIENTS");
		L_SEARCH_PATIENTS = getResString(bundle, "L_SEARCH_PATIENTS");
		L_SEED_FOR_VIRTUAL_PATIENT = getResString(bundle, "L_SEED_FOR_VIRTUAL_PATIENT");
		L_SELECT_OR_ADD_PATIENT_INFO = getResString(bundle, "L_SELECT_OR_ADD_PATIENT_INFO");
		L_SELECT_OR_ADD_PATIENT_INFO2 = getResString(bundle, "L_SELECT_OR_ADD_PATIENT_INFO2");
		L_SELECT_PATIENT = getResString(bundle, "L_SELECT_PATIENT");
		L_SOLUTION = getResString(bundle, "L_SOLUTION");
		L_START_DATE_FROM = getResString(bundle, "L_START_DATE_FROM");
		L_START_DATE_TO = getResString(bundle, "L_START_DATE_TO");
		L_STATE = getResString(bundle, "L_STATE");
		L_STUDENT = getResString(bundle, "L_STUDENT");
		L_STUDY = getResString(bundle, "L_STUDY");
		L_STUDY_INSTANCE_UID = getResString(bundle, "L_STUDY_INSTANCE_UID");
		L_STUDY_SELECTION = getResString(bundle, "L_STUDY_SELECTION");
		L_TEMPLATE = getResString(bundle, "L_TEMPLATE");
		L_TIME = getResString(bundle, "L_TIME");
		L_TO = getResString(bundle, "L_TO");
		L_TOOLBAR_EDIT = getResString(bundle, "L_TOOLBAR_EDIT");
		L_TOOLBAR_HIDDEN = getResString(bundle, "L_TOOLBAR_HIDDEN");
		L_TOOLBAR_VISIBLE = getResString(bundle, "L_TOOLBAR_VISIBLE");
		L_TYPE = getResString(bundle, "L_TYPE");
		L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO = getResString(bundle, "L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO");
		L_USERNAME = getResString(bundle, "L_USERNAME");
		L_USE_EXISTING_PATIENT = getResString(bundle, "L_USE_EXISTING_PATIENT");
		L_USE_EXISTING_PATIENT_ID = getResString(bundle, "L_USE_EXISTING_PATIENT_ID");
		L_VIRTUAL = getResString(bundle, "L_VIRTUAL");
		L_WORKLIST_AE_TITLE = getResString(bundle, "L_WORKLIST_AE_TITLE");
		// Each assignment reads only the bundle and never another field, so the order of these
		// lines carries no meaning and they may be moved or sorted.
		T_CHOOSE_NEXT_STEP = getResString(bundle, "T_CHOOSE_NEXT_STEP");
		T_CLOUD_MANAGEMENT = getResString(bundle, "T_CLOUD_MANAGEMENT");
		T_COMMENT_OR_DIAGNOSIS = getResString(bundle, "T_COMMENT_OR_DIAGNOSIS");
		T_DICOM_QR = getResString(bundle, "T_DICOM_QR");
		T_DICOM_WORKLIST = getResString(bundle, "T_DICOM_WORKLIST");
		T_ERR_LOGIN = getResString(bundle, "T_ERR_LOGIN");
		T_ERR_SWIPE = getResString(bundle, "T_ERR_SWIPE");
		T_FIND_BY_IMAGE = getResString(bundle, "T_FIND_BY_IMAGE");
		T_MULTIPLE_PROCESS = getResString(bundle, "T_MULTIPLE_PROCESS");
		T_NO_APPROVAL_FOR_ADDING_PATIENTS = getResString(bundle, "T_NO_APPROVAL_FOR_ADDING_PATIENTS");
		T_NO_APPROVAL_FOR_RETRIEVE = getResString(bundle, "T_NO_APPROVAL_FOR_RETRIEVE");
		T_PATIENTS_COMMENTS = getResString(bundle, "T_PATIENTS_COMMENTS");
		T_PATIENTS_CONTACT_INFORMATION = getResString(bundle, "T_PATIENTS_CONTACT_INFORMATION");
		T_PATIENTS_ID_PHOTO = getResString(bundle, "T_PATIENTS_ID_PHOTO");
		T_PATIENTS_PERSONAL_INFORMATION = getResString(bundle, "T_PATIENTS_PERSONAL_INFORMATION");
		T_PATIENT_ID_CONFLICT = getResString(bundle, "T_PATIENT_ID_CONFLICT");
		T_PATIENT_ID_MISMATCH = getResString(bundle, "T_PATIENT_ID_MISMATCH");
		T_PERSON_EXISTS = getResString(bundle, "T_PERSON_EXISTS");
		T_QUERYING_PATIENT_DATA = getResString(bundle, "T_QUERYING_PATIENT_DATA");
		T_RETRIEVING_DATA_FOR_PATIENT = getResString(bundle, "T_RETRIEVING_DATA_FOR_PATIENT");
		T_RETRIEVING_IMAGES_FOR_STUDY = getResString(bundle, "T_RETRIEVING_IMAGES_FOR_STUDY");
		T_SEARCH_PATIENTS = getResString(bundle, "T_SEARCH_PATIENTS");
		T_TYPE_IN_ID_OR_NAME = getResString(bundle, "T_TYPE_IN_ID_OR_NAME");
		MSG_ANOTHER_INTRACAM_PROCESS = getResString(bundle, "MSG_ANOTHER_INTRACAM_PROCESS");
		MSG_ASSIGNMENT_PATIENT_EXISTS = getResString(bundle, "MSG_ASSIGNMENT_PATIENT_EXISTS");
		MSG_CONTINUE_IMPORTING = getResString(bundle, "MSG_CONTINUE_IMPORTING");
		MSG_CREATE_VIRTUAL_PATIENT = getResString(bundle, "MSG_CREATE_VIRTUAL_PATIENT");
		MSG_FETCH_ALL = getResString(bundle, "MSG_FETCH_ALL");
		MSG_MISMATCH_HELP = getResString(bundle, "MSG_MISMATCH_HELP");
		MSG_NEW_PATIENT_ID_REQUIRED = getResString(bundle, "MSG_NEW_PATIENT_ID_REQUIRED");
		MSG_NO_ASSIGNMENTS = getResString(bundle, "MSG_NO_ASSIGNMENTS");
		MSG_NO_PATIENTS_FOUND = getResString(bundle, "MSG_NO_PATIENTS_FOUND");
		MSG_PATIENT_CONFIRMATION = getResString(bundle, "MSG_PATIENT_CONFIRMATION");
		MSG_PLEASE_SELECT_PATIENT = getResString(bundle, "MSG_PLEASE_SELECT_PATIENT");
		MSG_PLEASE_SELECT_ROW = getResString(bundle, "MSG_PLEASE_SELECT_ROW");
		MSG_PRIMARY_ASSIGNMENT_EXISTS = getResString(bundle, "MSG_PRIMARY_ASSIGNMENT_EXISTS");
		MSG_REFRESH_DONE = getResString(bundle, "MSG_REFRESH_DONE");
		MSG_REMOVE_PHOTO = getResString(bundle, "MSG_REMOVE_PHOTO");
		MSG_SELECT_PROVIDER = getResString(bundle, "MSG_SELECT_PROVIDER");
		MSG_SELECT_QR = getResString(bundle, "MSG_SELECT_QR");
		MSG_SELECT_WORKLIST = getResString(bundle, "MSG_SELECT_WORKLIST");
		MSG_USE_EXISTING_PERSON = getResString(bundle, "MSG_USE_EXISTING_PERSON");
		QMSG_PERSON_EXISTS_1 = getResString(bundle, "QMSG_PERSON_EXISTS_1");
		QMSG_PERSON_EXISTS_2 = getResString(bundle, "QMSG_PERSON_EXISTS_2");
		QMSG_PERSON_EXISTS_3 = getResString(bundle, "QMSG_PERSON_EXISTS_3");
		Q_SAVE_ANYWAY = getResString(bundle, "Q_SAVE_ANYWAY");
		E_AD_AUTHENTICATION_FAILED = getResString(bundle, "E_AD_AUTHENTICATION_FAILED");
		E_ALREADY_ASSIGNED = getResString(bundle, "E_ALREADY_ASSIGNED");
		E_ASSIGN_TEMPLATE_PATIENT = getResString(bundle, "E_ASSIGN_TEMPLATE_PATIENT");
		E_CHANGE_PASSWORD = getResString(bundle, "E_CHANGE_PASSWORD");
		E_CREATE_ASSIGNMENT = getResString(bundle, "E_CREATE_ASSIGNMENT");
		E_FIND_ASSIGNMENT = getResString(bundle, "E_FIND_ASSIGNMENT");
		E_FIND_PATIENT = getResString(bundle, "E_FIND_PATIENT");
		E_GET_GROUPS = getResString(bundle, "E_GET_GROUPS");
		E_INCORRECT_PASSWORD = getResString(bundle, "E_INCORRECT_PASSWORD");
		E_INCORRECT_USER = getResString(bundle, "E_INCORRECT_USER");
		E_INSERT_PATIENT = getResString(bundle, "E_INSERT_PATIENT");
		E_MSG_INVALID_SSN_NUMBER = getResString(bundle, "E_MSG_INVALID_SSN_NUMBER");
		E_NAME_IN_USE = getResString(bundle, "E_NAME_IN_USE");
		E_PASSWORDS_ARE_NOT_EQUAL = getResString(bundle, "E_PASSWORDS_ARE_NOT_EQUAL");
		E_PASSWORDS_DONT_MATCH = getResString(bundle, "E_PASSWORDS_DONT_MATCH");
		E_PASSWORD_CHECK_DIGIT = getResString(bundle, "E_PASSWORD_CHECK_DIGIT");
		E_PASSWORD_CHECK_LENGTH = getResString(bundle, "E_PASSWORD_CHECK_LENGTH");
		E_PASSWORD_CHECK_SPECIAL_CHAR = getResString(bundle, "E_PASSWORD_CHECK_SPECIAL_CHAR");
		E_PASSWORD_REQUIRED = getResString(bundle, "E_PASSWORD_REQUIRED");
		E_PERSON_EXISTS = getResString(bundle, "E_PERSON_EXISTS");
		E_PWD_UPDATE_MISSED = getResString(bundle, "E_PWD_UPDATE_MISSED");
		E_TEMPLATE_NOT_SELECTED = getResString(bundle, "E_TEMPLATE_NOT_SELECTED");
		E_TOO_MANY_WRONG_PASSWORDS = getResString(bundle, "E_TOO_MANY_WRONG_PASSWORDS");
		E_UPDATE_ASSIGNMENT = getResString(bundle, "E_UPDATE_ASSIGNMENT");
		E_UPDATE_PATIENT = getResString(bundle, "E_UPDATE_PATIENT");
		E_USERNAME_REQUIRED = getResString(bundle, "E_USERNAME_REQUIRED");
		E_WORKLIST_QUERY = getResString(bundle, "E_WORKLIST_QUERY");
		// ERR_ is a prefix of its own, apart from E_, and the bundle entry carries it unchanged.
		ERR_FAILED_TO_GET_ASSIGNMENTS = getResString(bundle, "ERR_FAILED_TO_GET_ASSIGNMENTS");

		// Index i of GENDER_STRINGS is the text of GENDER_CODES[i]: "U" at 0 takes GENDER_UNKNOWN,
		// "M" at 1 GENDER_MALE and "F" at 2 GENDER_FEMALE. Unlike the fields above, these keys are
		// not spelled like a field, so every translation of the bundle must hold these names
		// exactly as they stand here.
		GENDER_STRINGS = new String[] { getResString(bundle, "GENDER_UNKNOWN"), getResString(bundle, "GENDER_MALE"),
				getResString(bundle, "GENDER_FEMALE") };
		// The codes share letters with GENDER_CODES but not meanings. "M" is index 1 there and
		// takes GENDER_MALE, while here it is index 2 and takes MARITAL_MARRIED. A stored code
		// must be looked up in the array of the field it came from. Index i of MARITAL_STRINGS is
		// the text of MARITAL_CODES[i], e.g. "D" at index 3 takes MARITAL_DIVORCED. A code added
		// there needs its text at the same index here.
		MARITAL_STRINGS = new String[] { getResString(bundle, "MARITAL_UNKNOWN"), getResString(bundle, "MARITAL_SINGLE"),
				getResString(bundle, "MARITAL_MARRIED"), getResString(bundle, "MARITAL_DIVORCED"), getResString(bundle, "MARITAL_WIDOWED") };
	}

	/**
	 * Only static members are used, so instances are never created.
	 */
	private ResResource() {
	}

	/**
	 * Loads an icon that lies beside this class on the class path.
	 *
	 * @param name file name of the image, relative to this package
	 * @return the icon, or null when no such image exists
	 */
	public static ImageIcon loadIcon(String name) {
		// A name without a leading slash is resolved against this package, so "photo.png" is
		// looked up as vallanix/res/photo.png; with a leading slash the lookup starts at the class
		// path root. Class.getResource throws NullPointerException for a null name before
		// ImageFactory is reached.
		return ImageFactory.loadIcon(ResResource.class.getResource(name));
	}

}
