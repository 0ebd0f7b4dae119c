/*
 * Exposes a set of localized texts as static final strings, each fetched once during class
 * initialization from the bundle whose base name is this class's qualified name. The fetching goes
 * through the getResBundle and getResString helpers inherited from RxRes. Callers read the
 * constants directly, and nothing is computed after initialization. loadIcon is independent of the
 * strings and only turns a resource path into an ImageIcon.
 */
package belsatec.res.edu;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/*
 *  Romexis client resource definitions.
 */

public class ResEdu extends RxRes
{
	/**
	 * Runs once, when the class is first initialized and before any caller can read a constant.
	 * Every blank final field declared below must be assigned exactly once here or the class will
	 * not compile, so adding a constant means adding both a declaration and a line here. Assigning
	 * fields declared later in the file is legal, but reading one by simple name here, before its
	 * declaration, is rejected as a forward reference.
	 */
	static
	{
		// The single bundle is fetched first and reused for every lookup below. If this or any
		// later lookup throws, class initialization fails with ExceptionInInitializerError and
		// later uses of the class fail with NoClassDefFoundError, so partly filled constants are
		// never visible.
		ResourceBundle b = getResBundle("belsatec.res.edu.ResEdu");
		// Each key string repeats its field's name exactly; renaming a field does not rename its
		// key, so the literal and the bundle entry must be changed together.
		L_SELECTED_REPORT = getResString(b, "L_SELECTED_REPORT");
		L_GENERATE = getResString(b, "L_GENERATE");
		L_START = getResString(b, "L_START");
		L_REFRESH = getResString(b, "L_REFRESH");
		T_START = getResString(b, "T_START");
		L_PRINT = getResString(b, "L_PRINT");
		T_PRINT = getResString(b, "T_PRINT");
		L_EXPORT = getResString(b, "L_EXPORT");
		T_EXPORT = getResString(b, "T_EXPORT");
		L_OPEN_LINKS = getResString(b, "L_OPEN_LINKS");
		T_OPEN_LINKS = getResString(b, "T_OPEN_LINKS");
		L_OPEN = getResString(b, "L_OPEN");
		L_OPEN_LINK_IMAGE = getResString(b, "L_OPEN_LINK_IMAGE");
		L_OPEN_LINK_PATIENT = getResString(b, "L_OPEN_LINK_PATIENT");
		M_OPEN_LINKS = getResString(b, "M_OPEN_LINKS");
		L_OPEN_LINKS_TITLE = getResString(b, "L_OPEN_LINKS_TITLE");
		L_EDIT_REPORTS = getResString(b, "L_EDIT_REPORTS");
		L_OPEN_RECORD_TITLE = getResString(b, "L_OPEN_RECORD_TITLE");
		M_OPEN_RECORD = getResString(b, "M_OPEN_RECORD");
		L_OPEN_COPY = getResString(b, "L_OPEN_COPY");
		// This class stores only the looked-up string; if a text needs run-time values, any
		// substitution happens at the call site, not here.
		L_NEXT_IMAGE = getResString(b, "L_NEXT_IMAGE");
		L_PREV_IMAGE = getResString(b, "L_PREV_IMAGE");
		L_SET_LAYOUT = getResString(b, "L_SET_LAYOUT");
		L_IMAGE_LABEL = getResString(b, "L_IMAGE_LABEL");
		L_NEXT_SESSION = getResString(b, "L_NEXT_SESSION");
		L_PREV_SESSION = getResString(b, "L_PREV_SESSION");
		L_SESSION_LABEL = getResString(b, "L_SESSION_LABEL");
		TAB_REPORT_GENERATION = getResString(b, "TAB_REPORT_GENERATION");
		TAB_IMAGE_VIEW = getResString(b, "TAB_IMAGE_VIEW");
		TAB_ERGO_VIEW = getResString(b, "TAB_ERGO_VIEW");
		L_REPORT_RESULTS = getResString(b, "L_REPORT_RESULTS");
		L_REPORT_SUMMARY = getResString(b, "L_REPORT_SUMMARY");
		L_ERROR_OPENING_RECORD = getResString(b, "L_ERROR_OPENING_RECORD");
		// The two parts are separate keys looked up independently, so the bundle needs both
		// entries.
		M_ERROR_OPENING_RECORD_1 = getResString(b, "M_ERROR_OPENING_RECORD_1");
		M_ERROR_OPENING_RECORD_2 = getResString(b, "M_ERROR_OPENING_RECORD_2");
		L_SET_QUERY_PARAMETERS = getResString(b, "L_SET_QUERY_PARAMETERS");
		L_COL_AVERAGE = getResString(b, "L_COL_AVERAGE");
		L_COL_COUNT = getResString(b, "L_COL_COUNT");
		L_COL_MAXIMUM = getResString(b, "L_COL_MAXIMUM");
		L_COL_MINIMUM = getResString(b, "L_COL_MINIMUM");
		L_COL_SUM = getResString(b, "L_COL_SUM");
		L_READING_REPORT_DATA = getResString(b, "L_READING_REPORT_DATA");
		M_READING_IMAGES = getResString(b, "M_READING_IMAGES");
		M_READING_ADDITIONAL_DATA = getResString(b, "M_READING_ADDITIONAL_DATA");
		M_READING_CASE_NOTES = getResString(b, "M_READING_CASE_NOTES");
		M_READING_USER_EVENTS = getResString(b, "M_READING_USER_EVENTS");
		M_READING_ERGO_EVENTS = getResString(b, "M_READING_ERGO_EVENTS");
		M_READING_UNIT_USAGE = getResString(b, "M_READING_UNIT_USAGE");
		M_READING_ROW = getResString(b, "M_READING_ROW");
		L_PRINT_ERROR = getResString(b, "L_PRINT_ERROR");
		L_EXPORT_ERROR = getResString(b, "L_EXPORT_ERROR");
		// Looked up like the others; whatever text the lookup returns is stored unchanged, with no
		// formatting applied in this class.
		M_QUERY_RETURNED_NO_ROWS = getResString(b, "M_QUERY_RETURNED_NO_ROWS");
		L_EXPORT_RESULTS = getResString(b, "L_EXPORT_RESULTS");
		M_EXPORT_RESULTS = getResString(b, "M_EXPORT_RESULTS");
		L_LINK_ERROR = getResString(b, "L_LINK_ERROR");
		M_LINK_TO_3D = getResString(b, "M_LINK_TO_3D");
		M_LINK_NO_ROWS_SELECTED = getResString(b, "M_LINK_NO_ROWS_SELECTED");
		L_TABLE_EXPORT_AVAILABLE = getResString(b, "L_TABLE_EXPORT_AVAILABLE");
		L_TABLE_EXPORT_SELECTED = getResString(b, "L_TABLE_EXPORT_SELECTED");
		L_TABLE_EXPORT_SELECT_RANGE = getResString(b, "L_TABLE_EXPORT_SELECT_RANGE");
		L_TABLE_EXPORT_CURRENT = getResString(b, "L_TABLE_EXPORT_CURRENT");
		L_TABLE_EXPORT_ALL = getResString(b, "L_TABLE_EXPORT_ALL");
		L_TABLE_EXPORT_OPTIONS = getResString(b, "L_TABLE_EXPORT_OPTIONS");
		L_TABLE_EXPORT_COLUMN_NAMES = getResString(b, "L_TABLE_EXPORT_COLUMN_NAMES");
		L_TABLE_EXPORT_OUTPUT_FILE = getResString(b, "L_TABLE_EXPORT_OUTPUT_FILE");
		L_TABLE_EXPORT_ERROR_NO_COLUMNS = getResString(b, "L_TABLE_EXPORT_ERROR_NO_COLUMNS");
		L_TABLE_EXPORT_ERROR_NO_FILE = getResString(b, "L_TABLE_EXPORT_ERROR_NO_FILE");
		M_TABLE_EXPORT_ERROR_NO_COLUMNS = getResString(b, "M_TABLE_EXPORT_ERROR_NO_COLUMNS");
		M_TABLE_EXPORT_ERROR_NO_FILE = getResString(b, "M_TABLE_EXPORT_ERROR_NO_FILE");
		L_TABLE_EXPORT_FILE_EXISTS = getResString(b, "L_TABLE_EXPORT_FILE_EXISTS");
		M_TABLE_EXPORT_FILE_EXISTS = getResString(b, "M_TABLE_EXPORT_FILE_EXISTS");
		L_TABLE_EXPORT_FAILED = getResString(b, "L_TABLE_EXPORT_FAILED");
		M_TABLE_EXPORT_FAILED = getResString(b, "M_TABLE_EXPORT_FAILED");
		// The key literal is spelled letter for letter as the field name, so the bundle entry must
		// carry exactly this spelling for the lookup to match it.
		L_TABLE_EXPORT_SUCCESFULL = getResString(b, "L_TABLE_EXPORT_SUCCESFULL");
		M_TABLE_EXPORT_SUCCESFULL = getResString(b, "M_TABLE_EXPORT_SUCCESFULL");
		M_DATE_NEVER = getResString(b, "M_DATE_NEVER");
		L_PATIENT_DECEASED = getResString(b, "L_PATIENT_DECEASED");
		L_PATIENT_DELETED = getResString(b, "L_PATIENT_DELETED");
		L_PATIENT_INACTIVATED = getResString(b, "L_PATIENT_INACTIVATED");
		L_PATIENT_ERROR = getResString(b, "L_PATIENT_ERROR");
		L_LTA_RETRIEVE_BEFORE_VIEWING = getResString(b, "L_LTA_RETRIEVE_BEFORE_VIEWING");
		// The lookups read separate keys from the same bundle, so their order does not change the
		// results; it only decides which failing lookup, if any, is reached first.
		L_IMAGES_ARCHIVED = getResString(b, "L_IMAGES_ARCHIVED");
	}
	/**
	 * Private and empty, so no instance is ever created and all access goes through the static
	 * members.
	 */
	private ResEdu()
	{
	}
	
	/**
	 * A path without a leading slash is resolved against the belsatec.res.edu package,
	 * not the caller's. A path with a leading slash starts from the classpath root. If the
	 * resource is missing, getResource returns null and the ImageIcon constructor throws, so
	 * callers get an exception rather than an empty icon.
	 */
	public static ImageIcon loadIcon(String path)
	{
		return new ImageIcon(ResEdu.class.getResource(path));
	}
	
	/**
	 * Values come only from the static block above; being final, none can be reassigned after
	 * initialization.
	 */
	public static final String L_SELECTED_REPORT;
	public static final String L_GENERATE;
	public static final String L_START;
	public static final String L_REFRESH;
	public static final String T_START;
	public static final String L_PRINT;
	public static final String T_PRINT;
	public static final String L_EXPORT;
	public static final String T_EXPORT;
	public static final String L_OPEN_LINKS;
	public static final String T_OPEN_LINKS;
	public static final String L_OPEN;
	public static final String L_OPEN_LINK_IMAGE;
	public static final String L_OPEN_LINK_PATIENT;
	public static final String M_OPEN_LINKS;
	public static final String L_OPEN_LINKS_TITLE;
	public static final String L_EDIT_REPORTS;
	public static final String L_OPEN_RECORD_TITLE;
	public static final String M_OPEN_RECORD;
	public static final String L_OPEN_COPY;
	public static final String L_NEXT_IMAGE;
	public static final String L_PREV_IMAGE;
	public static final String L_SET_LAYOUT;
	public static final String L_IMAGE_LABEL;
	public static final String L_NEXT_SESSION;
	public static final String L_PREV_SESSION;
	public static final String L_SESSION_LABEL;
	public static final String TAB_REPORT_GENERATION;
	public static final String TAB_IMAGE_VIEW;
	public static final String TAB_ERGO_VIEW;
	public static final String L_REPORT_RESULTS;
	public static final String L_REPORT_SUMMARY;
	public static final String L_ERROR_OPENING_RECORD;
	public static final String M_ERROR_OPENING_RECORD_1;
	public static final String M_ERROR_OPENING_RECORD_2;
	public static final String L_SET_QUERY_PARAMETERS;
	public static final String L_COL_AVERAGE;
	public static final String L_COL_COUNT;
	public static final String L_COL_MAXIMUM;
	public static final String L_COL_MINIMUM;
	public static final String L_COL_SUM;
	public static final String L_READING_REPORT_DATA;
	public static final String M_READING_IMAGES;
	public static final String M_READING_ADDITIONAL_DATA;
	public static final String M_READING_CASE_NOTES;
	public static final String M_READING_USER_EVENTS;
	public static final String M_READING_ERGO_EVENTS;
	public static final String M_READING_UNIT_USAGE;
	public static final String M_READING_ROW;
	public static final String L_PRINT_ERROR;
	public static final String L_EXPORT_ERROR;
	public static final String M_QUERY_RETURNED_NO_ROWS;
	public static final String L_EXPORT_RESULTS;
	public static final String M_EXPORT_RESULTS;
	public static final String L_LINK_ERROR;
	public static final String M_LINK_TO_3D;
	public static final String M_LINK_NO_ROWS_SELECTED;
	public static final String L_TABLE_EXPORT_AVAILABLE;
	public static final String L_TABLE_EXPORT_SELECTED;
	public static final String L_TABLE_EXPORT_SELECT_RANGE;
	public static final String L_TABLE_EXPORT_CURRENT;
	public static final String L_TABLE_EXPORT_ALL;
	public static final String L_TABLE_EXPORT_OPTIONS;
	public static final String L_TABLE_EXPORT_COLUMN_NAMES;
	public static final String L_TABLE_EXPORT_OUTPUT_FILE;
	public static final String L_TABLE_EXPORT_ERROR_NO_COLUMNS;
	public static final String L_TABLE_EXPORT_ERROR_NO_FILE;
	public static final String M_TABLE_EXPORT_ERROR_NO_COLUMNS;
	public static final String M_TABLE_EXPORT_ERROR_NO_FILE;
	public static final String L_TABLE_EXPORT_FILE_EXISTS;
	public static final String M_TABLE_EXPORT_FILE_EXISTS;
	public static final String L_TABLE_EXPORT_FAILED;
	public static final String M_TABLE_EXPORT_FAILED;
	public static final String L_TABLE_EXPORT_SUCCESFULL;
	public static final String M_TABLE_EXPORT_SUCCESFULL;
	public static final String M_DATE_NEVER;
	public static final String L_PATIENT_DECEASED;
	public static final String L_PATIENT_DELETED;
	public static final String L_PATIENT_INACTIVATED;
	public static final String L_PATIENT_ERROR;
	public static final String L_LTA_RETRIEVE_BEFORE_VIEWING;
	/**
	 * Declaration order here need not match assignment order in the static block, because the
	 * assignments refer to each field by name.
	 */
	public static final String L_IMAGES_ARCHIVED;
}
