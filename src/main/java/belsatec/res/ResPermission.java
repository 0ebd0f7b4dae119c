/*
 * Loads the strings used for permissions from one resource bundle named after this class and
 * publishes them as public static final fields. The fields fall into four kinds: permission
 * values, a matching _HELP string for each of them, group titles, and the MANAGE_TOOLBARS pair.
 * The single static initializer fetches the bundle once. It then assigns each field from the key
 * spelled exactly like the field, so the whole set is loaded together the first time any field is
 * read.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Only static fields are declared, and values are read through the class name, for example
 * ResPermission.VIEW_QR. Because the fields are not constants, the first such read runs the static
 * block below.
 */
public class ResPermission extends RxRes {
	
	// --- Permission names ---
	public static final String PERM_ALL;
	/**
	 * Each of these blank finals must be assigned exactly once in the static block. Adding a
	 * permission therefore means declaring it here and assigning it there from a bundle key. Every
	 * existing permission also has a _HELP partner declared further down.
	 */
	public static final String MANAGE_USERS;
	public static final String MANAGE_GLOBAL_SETTINGS;
	public static final String MANAGE_MATERIALS;
	public static final String VIEW_CLINIC_STATUS;
	public static final String CONFIGURE_CLINIC;
	public static final String VIEW_OWN_DEVICE;
	public static final String VIEW_ALL_DEVICES;
	public static final String VIEW_DIAGNOSTIC_LOG;
	public static final String VIEW_DEVICE_SUMMARY;
	public static final String EDIT_SERVICE_HISTORY;
	public static final String VIEW_REPORTS;
	public static final String CONFIGURE_REPORTS;
	public static final String ASSIGN_PATIENTS;
	public static final String MANAGE_TEMPLATE_PATIENTS;
	public static final String VIEW_PATIENTS;
	public static final String UPDATE_PATIENTS;
	public static final String VIEW_ALL_PATIENTS;
	public static final String UPDATE_ALL_PATIENTS;
	/**
	 * The bundle key for this field is spelled the same way, "PRINT_DEMOGRAPHCIS". The lookup uses
	 * only the quoted key, so renaming the field alone leaves the key unchanged, and changing the
	 * key alone leaves the field name unchanged.
	 */
	public static final String PRINT_DEMOGRAPHCIS;
	public static final String ADD_PATIENTS;
	public static final String INACTIVATE_PATIENTS;
	public static final String MANAGE_CLINICAL_CONTENT;
	public static final String VIEW_CLINICAL_INFO;
	public static final String UPDATE_CLINICAL_INFO;
	public static final String PRINT_CLINICAL_INFO;
	public static final String MANAGE_TEMPLATES;
	public static final String CAPTURE_XRAY;
	public static final String IMPORT_IMAGE;
	public static final String EXPORT_IMAGE;
	public static final String CAPTURE_XRAY_WITHOUT_APPROVAL;
	/**
	 * This is a separate field with its own key and its own _HELP string; nothing about it is
	 * derived from the shorter CAPTURE_XRAY_WITHOUT_APPROVAL above.
	 */
	public static final String CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL;
	public static final String INACTIVATE_IMAGE;
	public static final String DELETE_IMAGE;
	public static final String MOVE_IMAGE;
	public static final String DELETE_STUDY;
	/**
	 * This is declared among the permission values but assigned, together with CAPTURE_TWAIN_HELP,
	 * at the very end of the static block. Where an assignment sits there does not matter, as long
	 * as it happens exactly once.
	 */
	public static final String CAPTURE_TWAIN;
	public static final String APPROVE_CLINICAL_INFO;
	public static final String BYPASS_MDH_REVIEW;
	public static final String RECORD_WITHOUT_TXPLAN;
	public static final String PERM_BYPASS_IMG_INTERPR_LOCKDOWN;
	public static final String VIEW_WORKLIST;
	public static final String VIEW_QR;
	public static final String VIEW_FIND_BY_IMAGE;
	public static final String ACCESS_PATIENTS;
	public static final String ACCESS_FILES;
	public static final String ACCESS_BOOK;
	public static final String ACCESS_RECORD;
	public static final String ACCESS_2D_IMAGING;
	public static final String ACCESS_3D_IMAGING;
	public static final String ACCESS_CLINIC;
	public static final String ACCESS_REPORT;
	public static final String ACCESS_ADMIN;
	
	// --- Permission descriptions, group titles and the toolbar permission ---
	public static final String PERM_ALL_HELP;
	/**
	 * Help strings follow a naming rule: for a permission field X the description is in field
	 * X_HELP, read from key X_HELP. For example, VIEW_QR pairs with VIEW_QR_HELP.
	 */
	public static final String MANAGE_USERS_HELP;
	public static final String MANAGE_GLOBAL_SETTINGS_HELP;
	public static final String MANAGE_MATERIALS_HELP;
	public static final String VIEW_CLINIC_STATUS_HELP;
	public static final String CONFIGURE_CLINIC_HELP;
	public static final String VIEW_OWN_DEVICE_HELP;
	public static final String VIEW_ALL_DEVICES_HELP;
	public static final String VIEW_DIAGNOSTIC_LOG_HELP;
	public static final String VIEW_DEVICE_SUMMARY_HELP;
	public static final String EDIT_SERVICE_HISTORY_HELP;
	public static final String VIEW_REPORTS_HELP;
	public static final String CONFIGURE_REPORTS_HELP;
	public static final String ASSIGN_PATIENTS_HELP;
	public static final String MANAGE_TEMPLATE_PATIENTS_HELP;
	public static final String VIEW_PATIENTS_HELP;
	public static final String UPDATE_PATIENTS_HELP;
	public static final String VIEW_ALL_PATIENTS_HELP;
	public static final String UPDATE_ALL_PATIENTS_HELP;
	public static final String PRINT_DEMOGRAPHCIS_HELP;
	public static final String ADD_PATIENTS_HELP;
	public static final String INACTIVATE_PATIENTS_HELP;
	public static final String MANAGE_CLINICAL_CONTENT_HELP;
	public static final String VIEW_CLINICAL_INFO_HELP;
	public static final String UPDATE_CLINICAL_INFO_HELP;
	public static final String PRINT_CLINICAL_INFO_HELP;
	public static final String MANAGE_TEMPLATES_HELP;
	public static final String CAPTURE_XRAY_HELP;
	public static final String IMPORT_IMAGE_HELP;
	public static final String EXPORT_IMAGE_HELP;
	public static final String CAPTURE_XRAY_WITHOUT_APPROVAL_HELP;
	public static final String CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP;
	public static final String INACTIVATE_IMAGE_HELP;
	public static final String DELETE_IMAGE_HELP;
	public static final String MOVE_IMAGE_HELP;
	public static final String DELETE_STUDY_HELP;
	public static final String APPROVE_CLINICAL_INFO_HELP;
	public static final String VIEW_WORKLIST_HELP;
	public static final String VIEW_QR_HELP;
	public static final String VIEW_FIND_BY_IMAGE_HELP;
	public static final String ACCESS_PATIENTS_HELP;
	public static final String ACCESS_FILES_HELP;
	public static final String ACCESS_BOOK_HELP;
	public static final String ACCESS_RECORD_HELP;
	public static final String ACCESS_2D_IMAGING_HELP;
	public static final String ACCESS_3D_IMAGING_HELP;
	public static final String ACCESS_CLINIC_HELP;
	public static final String ACCESS_REPORT_HELP;
	public static final String ACCESS_ADMIN_HELP;
	/**
	 * Group titles have no _HELP partner. They are declared among the help strings, but the static
	 * block assigns them between the permission values and the help strings.
	 */
	public static final String TITLE_ADMINISTRATIVE_GROUP;
	public static final String TITLE_REPORTING_GROUP;
	public static final String TITLE_PATIENT_MANAGEMENT_GROUP;
	public static final String TITLE_PATIENT_QUERIES_GROUP;
	public static final String TITLE_CLINIC_MANAGEMENT_GROUP;
	public static final String TITLE_CLINICAL_INFORMATION_GROUP;
	public static final String TITLE_IMAGING_GROUP;
	public static final String TITLE_MODULES_GROUP;
	/**
	 * The help strings for BYPASS_MDH_REVIEW, RECORD_WITHOUT_TXPLAN,
	 * PERM_BYPASS_IMG_INTERPR_LOCKDOWN and CAPTURE_TWAIN are declared after the titles, away from
	 * the rest of the help block.
	 */
	public static final String BYPASS_MDH_REVIEW_HELP;
	public static final String RECORD_WITHOUT_TXPLAN_HELP;
	public static final String PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP;
	public static final String CAPTURE_TWAIN_HELP;
	/**
	 * MANAGE_TOOLBARS is a permission value even though it is declared with the help strings. It
	 * and its help are read near the end of the static block, just before the CAPTURE_TWAIN pair.
	 */
	public static final String MANAGE_TOOLBARS;
	public static final String MANAGE_TOOLBARS_HELP;
	
	
	static {
		// The bundle is requested once under the fully qualified name belsatec.res.ResPermission
		// and shared by every lookup below. If this call or any getResString call throws, class
		// initialization fails. The first access then gets an ExceptionInInitializerError, and
		// later accesses get NoClassDefFoundError.
		ResourceBundle bundle = getResBundle(ResPermission.class.getName());
		
		// Every assignment passes a key identical to the target field's name, so PERM_ALL is read
		// from key "PERM_ALL". Because these are not compile-time constants, callers read the
		// loaded text at run time instead of having it inlined when they are compiled.
		PERM_ALL = getResString(bundle, "PERM_ALL");
		MANAGE_USERS = getResString(bundle, "MANAGE_USERS");
		MANAGE_GLOBAL_SETTINGS = getResString(bundle, "MANAGE_GLOBAL_SETTINGS");
		MANAGE_MATERIALS = getResString(bundle, "MANAGE_MATERIALS");
		VIEW_CLINIC_STATUS = getResString(bundle, "VIEW_CLINIC_STATUS");
		CONFIGURE_CLINIC = getResString(bundle, "CONFIGURE_CLINIC");
		VIEW_OWN_DEVICE = getResString(bundle, "VIEW_OWN_DEVICE");
		VIEW_ALL_DEVICES = getResString(bundle, "VIEW_ALL_DEVICES");
		VIEW_DIAGNOSTIC_LOG = getResString(bundle, "VIEW_DIAGNOSTIC_LOG");
		VIEW_DEVICE_SUMMARY = getResString(bundle, "VIEW_DEVICE_SUMMARY");
		EDIT_SERVICE_HISTORY = getResString(bundle, "EDIT_SERVICE_HISTORY");
		VIEW_REPORTS = getResString(bundle, "VIEW_REPORTS");
		CONFIGURE_REPORTS = getResString(bundle, "CONFIGURE_REPORTS");
		ASSIGN_PATIENTS = getResString(bundle, "ASSIGN_PATIENTS");
		MANAGE_TEMPLATE_PATIENTS = getResString(bundle, "MANAGE_TEMPLATE_PATIENTS");
		VIEW_PATIENTS = getResString(bundle, "VIEW_PATIENTS");
		UPDATE_PATIENTS = getResString(bundle, "UPDATE_PATIENTS");
		VIEW_ALL_PATIENTS = getResString(bundle, "VIEW_ALL_PATIENTS");
		UPDATE_ALL_PATIENTS = getResString(bundle, "UPDATE_ALL_PATIENTS");
		PRINT_DEMOGRAPHCIS = getResString(bundle, "PRINT_DEMOGRAPHCIS");
		ADD_PATIENTS = getResString(bundle, "ADD_PATIENTS");
		INACTIVATE_PATIENTS = getResString(bundle, "INACTIVATE_PATIENTS");
		MANAGE_CLINICAL_CONTENT = getResString(bundle, "MANAGE_CLINICAL_CONTENT");
		VIEW_CLINICAL_INFO = getResString(bundle, "VIEW_CLINICAL_INFO");
		UPDATE_CLINICAL_INFO = getResString(bundle, "UPDATE_CLINICAL_INFO");
		PRINT_CLINICAL_INFO = getResString(bundle, "PRINT_CLINICAL_INFO");
		MANAGE_TEMPLATES = getResString(bundle, "MANAGE_TEMPLATES");
		CAPTURE_XRAY = getResString(bundle, "CAPTURE_XRAY");
		IMPORT_IMAGE = getResString(bundle, "IMPORT_IMAGE");
		EXPORT_IMAGE = getResString(bundle, "EXPORT_IMAGE");
		CAPTURE_XRAY_WITHOUT_APPROVAL = getResString(bundle, "CAPTURE_XRAY_WITHOUT_APPROVAL");
		CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL = getResString(bundle, "CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL");
		INACTIVATE_IMAGE = getResString(bundle, "INACTIVATE_IMAGE");
		DELETE_IMAGE = getResString(bundle, "DELETE_IMAGE");
		MOVE_IMAGE = getResString(bundle, "MOVE_IMAGE");
		DELETE_STUDY = getResString(bundle, "DELETE_STUDY");
		APPROVE_CLINICAL_INFO = getResString(bundle, "APPROVE_CLINICAL_INFO");
		// These three are assigned here in declaration order. Their help strings, however, are
		// read only after all the ACCESS_ help strings.
		BYPASS_MDH_REVIEW = getResString(bundle, "BYPASS_MDH_REVIEW");
		RECORD_WITHOUT_TXPLAN = getResString(bundle, "RECORD_WITHOUT_TXPLAN");
		PERM_BYPASS_IMG_INTERPR_LOCKDOWN = getResString(bundle, "PERM_BYPASS_IMG_INTERPR_LOCKDOWN");
		VIEW_WORKLIST = getResString(bundle, "VIEW_WORKLIST");
		VIEW_QR = getResString(bundle, "VIEW_QR");
		VIEW_FIND_BY_IMAGE = getResString(bundle, "VIEW_FIND_BY_IMAGE");
		// The ACCESS_ values finish the permission values. Each ACCESS_X is read from key
		// ACCESS_X, and its description is read later from ACCESS_X_HELP.
		ACCESS_PATIENTS = getResString(bundle, "ACCESS_PATIENTS");
		ACCESS_FILES = getResString(bundle, "ACCESS_FILES");
		ACCESS_BOOK = getResString(bundle, "ACCESS_BOOK");
		ACCESS_RECORD = getResString(bundle, "ACCESS_RECORD");
		ACCESS_2D_IMAGING = getResString(bundle, "ACCESS_2D_IMAGING");
		ACCESS_3D_IMAGING = getResString(bundle, "ACCESS_3D_IMAGING");
		ACCESS_CLINIC = getResString(bundle, "ACCESS_CLINIC");
		ACCESS_REPORT = getResString(bundle, "ACCESS_REPORT");
		ACCESS_ADMIN = getResString(bundle, "ACCESS_ADMIN");
		// Titles are loaded here, before the help strings. All fields come from the same
		// already-fetched bundle, so the order of these assignments has no effect on the values.
		TITLE_ADMINISTRATIVE_GROUP = getResString(bundle, "TITLE_ADMINISTRATIVE_GROUP");
		TITLE_REPORTING_GROUP = getResString(bundle, "TITLE_REPORTING_GROUP");
		TITLE_PATIENT_MANAGEMENT_GROUP = getResString(bundle, "TITLE_PATIENT_MANAGEMENT_GROUP");
		TITLE_PATIENT_QUERIES_GROUP = getResString(bundle, "TITLE_PATIENT_QUERIES_GROUP");
		TITLE_CLINIC_MANAGEMENT_GROUP = getResString(bundle, "TITLE_CLINIC_MANAGEMENT_GROUP");
		TITLE_CLINICAL_INFORMATION_GROUP = getResString(bundle, "TITLE_CLINICAL_INFORMATION_GROUP");
		TITLE_IMAGING_GROUP = getResString(bundle, "TITLE_IMAGING_GROUP");
		TITLE_MODULES_GROUP = getResString(bundle, "TITLE_MODULES_GROUP");
		// Help strings are assigned in the same order as their permissions above, up to
		// ACCESS_ADMIN_HELP. The three bypass and record help strings follow, then the
		// MANAGE_TOOLBARS pair, and CAPTURE_TWAIN_HELP comes last.
		PERM_ALL_HELP = getResString(bundle, "PERM_ALL_HELP");
		MANAGE_USERS_HELP = getResString(bundle, "MANAGE_USERS_HELP");
		MANAGE_GLOBAL_SETTINGS_HELP = getResString(bundle, "MANAGE_GLOBAL_SETTINGS_HELP");
		MANAGE_MATERIALS_HELP = getResString(bundle, "MANAGE_MATERIALS_HELP");
		VIEW_CLINIC_STATUS_HELP = getResString(bundle, "VIEW_CLINIC_STATUS_HELP");
		CONFIGURE_CLINIC_HELP = getResString(bundle, "CONFIGURE_CLINIC_HELP");
		VIEW_OWN_DEVICE_HELP = getResString(bundle, "VIEW_OWN_DEVICE_HELP");
		VIEW_ALL_DEVICES_HELP = getResString(bundle, "VIEW_ALL_DEVICES_HELP");
		VIEW_DIAGNOSTIC_LOG_HELP = getResString(bundle, "VIEW_DIAGNOSTIC_LOG_HELP");
		VIEW_DEVICE_SUMMARY_HELP = getResString(bundle, "VIEW_DEVICE_SUMMARY_HELP");
		EDIT_SERVICE_HISTORY_HELP = getResString(bundle, "EDIT_SERVICE_HISTORY_HELP");
		VIEW_REPORTS_HELP = getResString(bundle, "VIEW_REPORTS_HELP");
		CONFIGURE_REPORTS_HELP = getResString(bundle, "CONFIGURE_REPORTS_HELP");
		ASSIGN_PATIENTS_HELP = getResString(bundle, "ASSIGN_PATIENTS_HELP");
		MANAGE_TEMPLATE_PATIENTS_HELP = getResString(bundle, "MANAGE_TEMPLATE_PATIENTS_HELP");
		VIEW_PATIENTS_HELP = getResString(bundle, "VIEW_PATIENTS_HELP");
		UPDATE_PATIENTS_HELP = getResString(bundle, "UPDATE_PATIENTS_HELP");
		VIEW_ALL_PATIENTS_HELP = getResString(bundle, "VIEW_ALL_PATIENTS_HELP");
		UPDATE_ALL_PATIENTS_HELP = getResString(bundle, "UPDATE_ALL_PATIENTS_HELP");
		PRINT_DEMOGRAPHCIS_HELP = getResString(bundle, "PRINT_DEMOGRAPHCIS_HELP");
		ADD_PATIENTS_HELP = getResString(bundle, "ADD_PATIENTS_HELP");
		INACTIVATE_PATIENTS_HELP = getResString(bundle, "INACTIVATE_PATIENTS_HELP");
		MANAGE_CLINICAL_CONTENT_HELP = getResString(bundle, "MANAGE_CLINICAL_CONTENT_HELP");
		VIEW_CLINICAL_INFO_HELP = getResString(bundle, "VIEW_CLINICAL_INFO_HELP");
		UPDATE_CLINICAL_INFO_HELP = getResString(bundle, "UPDATE_CLINICAL_INFO_HELP");
		PRINT_CLINICAL_INFO_HELP = getResString(bundle, "PRINT_CLINICAL_INFO_HELP");
		MANAGE_TEMPLATES_HELP = getResString(bundle, "MANAGE_TEMPLATES_HELP");
		CAPTURE_XRAY_HELP = getResString(bundle, "CAPTURE_XRAY_HELP");
		IMPORT_IMAGE_HELP = getResString(bundle, "IMPORT_IMAGE_HELP");
		EXPORT_IMAGE_HELP = getResString(bundle, "EXPORT_IMAGE_HELP");
		CAPTURE_XRAY_WITHOUT_APPROVAL_HELP = getResString(bundle, "CAPTURE_XRAY_WITHOUT_APPROVAL_HELP");
		CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP = getResString(bundle, "CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP");
		INACTIVATE_IMAGE_HELP = getResString(bundle, "INACTIVATE_IMAGE_HELP");
		DELETE_IMAGE_HELP = getResString(bundle, "DELETE_IMAGE_HELP");
		MOVE_IMAGE_HELP = getResString(bundle, "MOVE_IMAGE_HELP");
		DELETE_STUDY_HELP = getResString(bundle, "DELETE_STUDY_HELP");
		APPROVE_CLINICAL_INFO_HELP = getResString(bundle, "APPROVE_CLINICAL_INFO_HELP");
		VIEW_WORKLIST_HELP = getResString(bundle, "VIEW_WORKLIST_HELP");
		VIEW_QR_HELP = getResString(bundle, "VIEW_QR_HELP");
		VIEW_FIND_BY_IMAGE_HELP = getResString(bundle, "VIEW_FIND_BY_IMAGE_HELP");
		ACCESS_PATIENTS_HELP = getResString(bundle, "ACCESS_PATIENTS_HELP");
		ACCESS_FILES_HELP = getResString(bundle, "ACCESS_FILES_HELP");
		ACCESS_BOOK_HELP = getResString(bundle, "ACCESS_BOOK_HELP");
		ACCESS_RECORD_HELP = getResString(bundle, "ACCESS_RECORD_HELP");
		ACCESS_2D_IMAGING_HELP = getResString(bundle, "ACCESS_2D_IMAGING_HELP");
		ACCESS_3D_IMAGING_HELP = getResString(bundle, "ACCESS_3D_IMAGING_HELP");
		ACCESS_CLINIC_HELP = getResString(bundle, "ACCESS_CLINIC_HELP");
		ACCESS_REPORT_HELP = getResString(bundle, "ACCESS_REPORT_HELP");
		ACCESS_ADMIN_HELP = getResString(bundle, "ACCESS_ADMIN_HELP");
		BYPASS_MDH_REVIEW_HELP = getResString(bundle, "BYPASS_MDH_REVIEW_HELP");
		RECORD_WITHOUT_TXPLAN_HELP = getResString(bundle, "RECORD_WITHOUT_TXPLAN_HELP");
		PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP = getResString(bundle, "PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP");
		// MANAGE_TOOLBARS and its help are loaded as a pair, after all the permission help strings
		// except CAPTURE_TWAIN_HELP.
		MANAGE_TOOLBARS = getResString(bundle, "MANAGE_TOOLBARS");
		MANAGE_TOOLBARS_HELP = getResString(bundle, "MANAGE_TOOLBARS_HELP");
		// The CAPTURE_TWAIN pair is the final assignment. When the block ends, the compiler
		// requires every blank final above to be definitely assigned, so any field left out here
		// is a compile error.
		CAPTURE_TWAIN = getResString(bundle, "CAPTURE_TWAIN");
		CAPTURE_TWAIN_HELP = getResString(bundle, "CAPTURE_TWAIN_HELP");
		
	}
	
}
