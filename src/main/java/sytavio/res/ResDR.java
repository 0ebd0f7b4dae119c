/*
 * Loads a set of localized user-interface texts once, when the class is initialized, and exposes
 * them with image file names as public static constants. loadIcon turns one of those file names
 * into a Swing ImageIcon. The first static block fetches the resource bundle named after this
 * class and fills every blank final String from it. The last static block sets the shared AWT
 * Toolkit that loadIcon reads. Java runs both blocks in textual order on first initialization, so
 * both are done before any outside caller can read a bundle-backed string or call loadIcon. The
 * file-name constants are literals and need no initialization at all.
 */
package sytavio.res;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/**
 * Every member declared here is static, and getResBundle and getResString are called unqualified
 * from the initializer, so they come from RxRes.
 */
public class ResDR extends RxRes {

	static {
		// localization
		final ResourceBundle resBundle = getResBundle(ResDR.class.getName());
		// The bundle's base name is this class's fully qualified name, sytavio.res.ResDR. Each
		// assignment below looks up a key spelled exactly like the field it fills, so
		// L_NEW_MATERIAL is read from key "L_NEW_MATERIAL". Every blank final String declared
		// further down must be assigned exactly once in this block, and the compiler rejects the
		// class if one is missed or assigned twice. Adding a new text therefore means adding the
		// field, its line here and the matching key in the bundle.
		L_NEW_MATERIAL = getResString(resBundle, "L_NEW_MATERIAL");
		L_EDIT_MATERIAL = getResString(resBundle, "L_EDIT_MATERIAL");
		L_DELETE_MATERIAL = getResString(resBundle, "L_DELETE_MATERIAL");
		// Assigning a static field by its simple name before its declaration is legal in a static
		// initializer, which is why these assignments can sit above the field list; reading such a
		// field here before its assignment would be rejected.
		L_NON_GRAPHICAL_FINDINGS = getResString(resBundle,
				"L_NON_GRAPHICAL_FINDINGS");
		L_CHIEF_CONCERNS = getResString(resBundle, "L_CHIEF_CONCERNS");
		L_MEDICAL_AND_DENTAL_ALERTS = getResString(resBundle,
				"L_MEDICAL_AND_DENTAL_ALERTS");
		L_MEDICAL_ALERTS = getResString(resBundle, "L_MEDICAL_ALERTS");
		L_DENTAL_ALERTS = getResString(resBundle, "L_DENTAL_ALERTS");

		L_CLEAR_SELECTION = getResString(resBundle, "L_CLEAR_SELECTION");

		L_REVERT_SELECTION = getResString(resBundle, "L_REVERT_SELECTION");

		L_SHOW_ROOT_SURFACES = getResString(resBundle, "L_SHOW_ROOT_SURFACES");
		L_SHOW_SOFT_TISSUE = getResString(resBundle, "L_SHOW_SOFT_TISSUE");

		// The TIP_ prefix is part of the quoted key string itself; the code adds no prefix, so the
		// bundle entries must carry it too.
		TIP_RESTORE_INITIAL_SELECTION = getResString(resBundle,
				"TIP_RESTORE_INITIAL_SELECTION");
		TIP_CLEAR_SELECTION = getResString(resBundle, "TIP_CLEAR_SELECTION");
		TIP_REVERT_SELECTION = getResString(resBundle, "TIP_REVERT_SELECTION");
		TIP_SHOW_ROOT_SURFACES = getResString(resBundle,
				"TIP_SHOW_ROOT_SURFACES");
		TIP_SHOW_SOFT_TISSUE = getResString(resBundle, "TIP_SHOW_SOFT_TISSUE");
		TIP_SHOWS_CURRENT_SELECTION = getResString(resBundle,
				"TIP_SHOWS_CURRENT_SELECTION");

		// Each selection mode has a label and a TIP_ text read by two separate lookups, so each
		// pair needs two keys in the bundle.
		L_SELECTION_MODE_SURFACE = getResString(resBundle,
				"L_SELECTION_MODE_SURFACE");
		TIP_SELECTION_MODE_SURFACE = getResString(resBundle,
				"TIP_SELECTION_MODE_SURFACE");
		L_SELECTION_MODE_ABUTMENT = getResString(resBundle,
				"L_SELECTION_MODE_ABUTMENT");
		TIP_SELECTION_MODE_ABUTMENT = getResString(resBundle,
				"TIP_SELECTION_MODE_ABUTMENT");
		L_SELECTION_MODE_PONTIC = getResString(resBundle,
				"L_SELECTION_MODE_PONTIC");
		TIP_SELECTION_MODE_PONTIC = getResString(resBundle,
				"TIP_SELECTION_MODE_PONTIC");

		L_CURRENT_SELECTION = getResString(resBundle, "L_CURRENT_SELECTION");

		// The TAB_ texts have their own keys rather than reusing the similar L_ texts; for example
		// TAB_MEDICAL_AND_DENTAL_HISTORY and L_MEDICAL_AND_DENTAL_HISTORY are two keys and may
		// hold different values.
		TAB_ODONTOGRAM = getResString(resBundle, "TAB_ODONTOGRAM");
		TAB_MUCOSAL_CHART = getResString(resBundle, "TAB_MUCOSAL_CHART");
		TAB_OCCLUSAL_CHART = getResString(resBundle, "TAB_OCCLUSAL_CHART");
		TAB_PATIENT_DEMOGRAPHICS = getResString(resBundle,
				"TAB_PATIENT_DEMOGRAPHICS");
		TAB_MEDICAL_AND_DENTAL_HISTORY = getResString(resBundle,
				"TAB_MEDICAL_AND_DENTAL_HISTORY");
		TAB_CLINICAL_RECORD = getResString(resBundle, "TAB_CLINICAL_RECORD");
		TAB_HISTORY = getResString(resBundle, "TAB_HISTORY");
		TAB_PLANNING = getResString(resBundle, "TAB_PLANNING");
		TAB_PROGRESS = getResString(resBundle, "TAB_PROGRESS");
		TAB_ERGO = getResString(resBundle, "TAB_ERGO");

		T_CC_MISSING = getResString(resBundle, "T_CC_MISSING");

		// The two expand and collapse tooltip pairs are read from four independent keys;
		// TIP_CH_EXPAND_UP and TIP_CH_COLLAPSE_DOWN are not derived from TIP_CH_EXPAND and
		// TIP_CH_COLLAPSE.
		TIP_CH_EXPAND = getResString(resBundle, "TIP_CH_EXPAND");
		TIP_CH_COLLAPSE = getResString(resBundle, "TIP_CH_COLLAPSE");

		TIP_CH_EXPAND_UP = getResString(resBundle, "TIP_CH_EXPAND_UP");
		TIP_CH_COLLAPSE_DOWN = getResString(resBundle, "TIP_CH_COLLAPSE_DOWN");

		L_REVIEW_REQUIRED = getResString(resBundle, "L_REVIEW_REQUIRED");

		L_UPDATE_DATE = getResString(resBundle, "L_UPDATE_DATE");
		L_UPDATE_BY = getResString(resBundle, "L_UPDATE_BY");
		L_APPROVED_BY = getResString(resBundle, "L_APPROVED_BY");

		L_MEDICAL_AND_DENTAL_HISTORY = getResString(resBundle,
				"L_MEDICAL_AND_DENTAL_HISTORY");
		L_MEASUREMENTS = getResString(resBundle, "L_MEASUREMENTS");
		L_INSERT = getResString(resBundle, "L_INSERT");
		L_DELETE = getResString(resBundle, "L_DELETE");
		L_LAST_DENTAL_TREATMENT = getResString(resBundle,
				"L_LAST_DENTAL_TREATMENT");
		L_CHIEF_CONCERN = getResString(resBundle, "L_CHIEF_CONCERN");
		// The quoted key, not the field name, is what the bundle is searched for. Renaming a field
		// such as L_PREGNENT_EXPECTED_DELIVERY leaves the lookup unchanged, while changing the
		// quoted key requires the same change in every bundle file.
		L_PREGNENT_EXPECTED_DELIVERY = getResString(resBundle,
				"L_PREGNENT_EXPECTED_DELIVERY");
		L_MEDICAL_TREATMENT_INFO = getResString(resBundle,
				"L_MEDICAL_TREATMENT_INFO");
		L_MEDICATION_REGIMEN = getResString(resBundle, "L_MEDICATION_REGIMEN");
		L_ADDITIONAL_COMMENTS = getResString(resBundle, "L_ADDITIONAL_COMMENTS");

		L_UPDATE_HISTORY = getResString(resBundle, "L_UPDATE_HISTORY");

		L_NOTHING_SELECTED = getResString(resBundle, "L_NOTHING_SELECTED");

		L_YES = getResString(resBundle, "L_YES");
		L_NO = getResString(resBundle, "L_NO");

		L_ALERT_CONDITION = getResString(resBundle, "L_ALERT_CONDITION");
		L_PROBING_LANGUAGE = getResString(resBundle, "L_PROBING_LANGUAGE");

		L_MEDICATION_TYPE = getResString(resBundle, "L_MEDICATION_TYPE");
		L_ACTUAL_MEDICATION = getResString(resBundle, "L_ACTUAL_MEDICATION");
		L_MEDICATION_DOSE = getResString(resBundle, "L_MEDICATION_DOSE");

		L_HISTORY_ITEM = getResString(resBundle, "L_HISTORY_ITEM");

		L_ADDITIONAL_NOTES = getResString(resBundle, "L_ADDITIONAL_NOTES");

		L_SAVE = getResString(resBundle, "L_SAVE");
		L_CANCEL = getResString(resBundle, "L_CANCEL");
		L_APPROVE = getResString(resBundle, "L_APPROVE");

		// L_PREV_HIST is assigned here before L_NEXT_HIST although the fields are declared the
		// other way round; the order of assignments in this block has no effect on the values.
		L_PREV_HIST = getResString(resBundle, "L_PREV_HIST");
		L_NEXT_HIST = getResString(resBundle, "L_NEXT_HIST");

		L_REVERT = getResString(resBundle, "L_REVERT");

		L_REVERT_TO = getResString(resBundle, "L_REVERT_TO");
		L_REVERT_TO_TODAY = getResString(resBundle, "L_REVERT_TO_TODAY");

		// The vital-sign labels are six independent keys, and this class appends no units. Any
		// unit text has to be part of the bundle value or be added by the code that shows the
		// label.
		L_VITAL_SIGNS = getResString(resBundle, "L_VITAL_SIGNS");
		L_HEART_RATE = getResString(resBundle, "L_HEART_RATE");
		L_RESPIRATION_RATE = getResString(resBundle, "L_RESPIRATION_RATE");
		L_SYSTOLIC = getResString(resBundle, "L_SYSTOLIC");
		L_DIASTOLIC = getResString(resBundle, "L_DIASTOLIC");
		L_TEMPERATURE = getResString(resBundle, "L_TEMPERATURE");

		L_LIST_OF_NOTES = getResString(resBundle, "L_LIST_OF_NOTES");
		L_LIST_OF_MEDICATION = getResString(resBundle, "L_LIST_OF_MEDICATION");
		L_DOCTOR_CONTACT = getResString(resBundle, "L_DOCTOR_CONTACT");
 
		L_VIEWING_HISTORY = getResString(resBundle, "L_VIEWING_HISTORY");
		L_EDITING_SELECTION = getResString(resBundle, "L_EDITING_SELECTION");
		
		L_ADD_NEW = getResString(resBundle, "L_ADD_NEW");
		L_CLEAR = getResString(resBundle, "L_CLEAR");
		L_OVERSTRIKE = getResString(resBundle, "L_OVERSTRIKE");
		L_REMOVE_OVERSTRIKE = getResString(resBundle, "L_REMOVE_OVERSTRIKE");

		L_ADD_NEW_TOOLTIP = getResString(resBundle, "L_ADD_NEW_TOOLTIP");
		L_ITEM_TITLE = getResString(resBundle, "L_ITEM_TITLE");
		L_REVIEW_TITLE = getResString(resBundle, "L_REVIEW_TITLE");
		L_REVIEW_NOW = getResString(resBundle, "L_REVIEW_NOW");
		L_GET_OVERSTRIKE_REASON = getResString(resBundle,
				"L_GET_OVERSTRIKE_REASON");

		L_OVERRIDE_REVIEW = getResString(resBundle, "L_OVERRIDE_REVIEW");
		L_REVIEW_OPT_ALWAYS = getResString(resBundle, "L_REVIEW_OPT_ALWAYS");
		L_REVIEW_OPT_DAYS = getResString(resBundle, "L_REVIEW_OPT_DAYS");
		L_REVIEW_OPT_WEEKS = getResString(resBundle, "L_REVIEW_OPT_WEEKS");
		L_REVIEW_OPT_MONTHS = getResString(resBundle, "L_REVIEW_OPT_MONTHS");
		L_REVIEW_TOO_LONG = getResString(resBundle, "L_REVIEW_TOO_LONG");

		L_RESTART_REGISTRATION = getResString(resBundle,
				"L_RESTART_REGISTRATION");

		L_START_REGISTRATION = getResString(resBundle, "L_START_REGISTRATION");

		L_CALCULUS = getResString(resBundle, "L_CALCULUS");

		L_BLEEDING = getResString(resBundle, "L_BLEEDING");

		L_MOBILITY = getResString(resBundle, "L_MOBILITY");

		L_PLAQUE = getResString(resBundle, "L_PLAQUE");

		L_TWO_POINT = getResString(resBundle, "L_TWO_POINT");
		L_FOUR_POINT = getResString(resBundle, "L_FOUR_POINT");
		L_SIX_POINT = getResString(resBundle, "L_SIX_POINT");

		L_DONE = getResString(resBundle, "L_DONE");

		L_FURCATION = getResString(resBundle, "L_FURCATION");

		L_POCKET_DEPTH = getResString(resBundle, "L_POCKET_DEPTH");

		L_RECESSION = getResString(resBundle, "L_RECESSION");

		L_SUPRA_GINGEVAL = getResString(resBundle, "L_SUPRA_GINGEVAL");
		L_SUB_GINGEVAL = getResString(resBundle, "L_SUB_GINGEVAL");

		L_SUPPURATION = getResString(resBundle, "L_SUPPURATION");

		L_ATTACHED_GINGIVA = getResString(resBundle, "L_ATTACHED_GINGIVA");

		L_COMPARE = getResString(resBundle, "L_COMPARE");
		L_VIEW_PREVIOUS = getResString(resBundle, "L_VIEW_PREVIOUS");

		// These time labels are plain strings; this class formats no dates or times.
		L_MEASUREMENT_TIME = getResString(resBundle, "L_MEASUREMENT_TIME");
		L_START_TIME = getResString(resBundle, "L_START_TIME");
		L_END_TIME = getResString(resBundle, "L_END_TIME");

		L_BTN_SAVE_CLOSE = getResString(resBundle, "L_BTN_SAVE_CLOSE");
		L_BTN_CLOSE = getResString(resBundle, "L_BTN_CLOSE");

		// The TT_ texts live in the same bundle as the TIP_ texts and are told apart only by their
		// key names.
		TT_SKIP = getResString(resBundle, "TT_SKIP");
		TT_CLEAR_POCKET_DEPTH = getResString(resBundle, "TT_CLEAR_POCKET_DEPTH");

		TT_CONTINUE_MEASURE = getResString(resBundle, "TT_CONTINUE_MEASURE");
		TT_RESTART_MEASURE = getResString(resBundle, "TT_RESTART_MEASURE");
		TT_COMPARE_DELTAS = getResString(resBundle, "TT_COMPARE_DELTAS");
		TT_VIEW_PREVIOUS = getResString(resBundle, "TT_VIEW_PREVIOUS");
		TT_COMMIT_MEASUREMENTS = getResString(resBundle,
				"TT_COMMIT_MEASUREMENTS");

		T_INVALID_DATES = getResString(resBundle, "T_INVALID_DATES");
		MSG_INVALID_DATES = getResString(resBundle, "MSG_INVALID_DATES");

		L_APPROVAL = getResString(resBundle, "L_APPROVAL");

		T_ERR_APPROVAL = getResString(resBundle, "T_ERR_APPROVAL");

		L_EDIT_TOOTH_SELECTION = getResString(resBundle,
				"L_EDIT_TOOTH_SELECTION");
		L_SHOW_ORAL_STATUS = getResString(resBundle, "L_SHOW_ORAL_STATUS");

		L_EMPTY_ODONTOGRAM = getResString(resBundle, "L_EMPTY_ODONTOGRAM");
		L_STATUS_TO_CUR_NOTE = getResString(resBundle, "L_STATUS_TO_CUR_NOTE");
		L_STATUS_INC_CUR_NOTE = getResString(resBundle, "L_STATUS_INC_CUR_NOTE");
		L_CUR_STATUS = getResString(resBundle, "L_CUR_STATUS");

		L_SAVE_CHANGES = getResString(resBundle, "L_SAVE_CHANGES");

		L_DELETE_NOTES = getResString(resBundle, "L_DELETE_NOTES");

		// The delete confirmation is read as two separate strings and stored as read. This class
		// does not join them, so whatever goes between or around the two halves is up to the code
		// that uses them.
		MSG_ARE_YOU_SURE_TO_DELETE_1 = getResString(resBundle,
				"MSG_ARE_YOU_SURE_TO_DELETE_1");
		MSG_ARE_YOU_SURE_TO_DELETE_2 = getResString(resBundle,
				"MSG_ARE_YOU_SURE_TO_DELETE_2");
	}

	
	/**
	 * Builds a Swing icon from a file name resolved against this class's package. For example,
	 * loadIcon(I_CH_EXPANDED) asks the class loader for sytavio/res/i_ch_expanded.png. A name
	 * starting with a slash would instead be taken from the class-path root, as Class.getResource
	 * treats absolute names.
	 */
	public static ImageIcon loadIcon(String name) {
		// Relies on toolkit, which the last static block sets. Class initialization finishes
		// before an outside caller can run this method, so the field is set by then, but a call
		// from inside the first static block would run before that assignment. Toolkit.getImage
		// may return a shared, cached Image for a URL it has already loaded, and it decodes GIF as
		// well as PNG, which is why both kinds of name appear below.
		Image img = toolkit.getImage(ResDR.class.getResource(name));
		// A new ImageIcon is made on every call, even when the toolkit returns a shared Image.
		return new ImageIcon(img, "");
	}


	/**
	 * Blank finals with no initializer get their values only from the first static block. They are
	 * not compile-time constants, so reading one from another class triggers ResDR's
	 * initialization and the bundle load.
	 */
	public static final String L_NEW_MATERIAL;
	public static final String L_EDIT_MATERIAL;
	public static final String L_DELETE_MATERIAL;

	
	// Case history
	public static final String I_CH_SEARCH_HISTORY = "i_ch_search_history.png";
	/**
	 * File-name constants like this one are compile-time constants, so other classes compile the
	 * literal into their own code. A changed value here takes effect there only after those
	 * classes are recompiled, and reading such a constant does not initialize ResDR.
	 */
	public static final String I_CH_HIGHLIGHT_HISTORY = "i_ch_highlight_history.png";
	public static final String I_CH_GOBACKIN_HISTORY = "i_ch_gobackin_history.png";

	/**
	 * The three approval images are separate files, and nothing in this class chooses between
	 * them.
	 */
	public static final String I_CH_APPROVED = "i_ch_approved.png";
	public static final String I_CH_APPROVED_EXPIRES = "i_ch_approved_expires.png";
	public static final String I_CH_APPROVED_EXPIRED = "i_ch_approved_expired.png";

	public static final String I_CH_COLLAPSED = "i_ch_collapsed.png";
	public static final String I_CH_COLLAPSED_REQUIRES_APPROVAL = "i_ch_collapsed_requires_approval.png";
	public static final String I_CH_COLLAPSED_APPROVED = "i_ch_collapsed_approved.png";

	public static final String I_CH_EXPANDED_REQUIRES_APPROVAL = "i_ch_expanded_requires_approval.png";
	public static final String I_CH_EXPANDED_APPROVED = "i_ch_expanded_approved.png";

	public static final String I_CH_NO_APPROVAL_REQUIRED = "i_ch_no_approval_required.png";
	public static final String I_CH_REQUIRES_APPROVAL = "i_ch_requires_approval.png";

	public static final String I_CH_EXPANDED = "i_ch_expanded.png";

	public static final String I_CH_APPROVE_HISTORY = "i_ch_approve_history.png";
	public static final String I_CH_EDIT_HISTORY = "i_ch_edit_history.png";
	public static final String I_CH_PRINT_HISTORY = "i_ch_print_history.png";
	public static final String I_CH_DELETE_HISTORY = "i_ch_delete_history.png";

	
	public static final String I_CH_VERBOSE_VIEW = "i_ch_verbose_view.png";
	
	public static final String I_CH_TOOTH_VIEW = "i_ch_tooth_view.png";
	public static final String I_CH_IMAGE_VIEW = "i_ch_image_view.png";
	public static final String I_CH_IMAGE_ADD = "i_ch_image_add.png";
	
	public static final String I_CH_EXPAND_HISTORY = "i_ch_expand_history.png";  
	public static final String I_CH_COLLAPSE_HISTORY = "i_ch_collapse_history.png";
	/**
	 * This file name does not follow the field name, so use the quoted name when locating the
	 * image file.
	 */
	public static final String I_CH_TOP_LEVEL_HISTORY = "i_ch_expand_top_level_casehistory.png";
	public static final String I_CH_ACQUIRE_IMAGES = "i_ch_acquire_images.png";

	// case-history-toolbar(s)
	public static final String I_16_APPROVE_CASE = "i_16_approve_case.png";
	/**
	 * The I_16_ names map to files with the i_16_ prefix, except the radiology link and
	 * tooth-by-tooth entries, whose file names differ from their field names.
	 */
	public static final String I_16_DELETE_CASE = "i_16_delete_case.png";
	public static final String I_16_ADD_ATTACHMENT = "i_16_add_attachment.png";
	public static final String I_16_EXPAND_CASE = "i_16_expand_case.png";
	public static final String I_16_HIGHLIGHT_CASE = "i_16_highlight_case.png";
	public static final String I_16_LINK_CASE = "i_16_link_case.png";
	public static final String I_16_RADIOLOGY_VIEW_LINK = "icon_radiology_view_link.png";
	public static final String I_16_PRINT_CASE = "i_16_print_case.png";
	public static final String I_16_SEARCH_CASE = "i_16_search_case.png";
	public static final String I_16_SEL_IMAGE_CASE = "i_16_sel_image_case.png";
	public static final String I_16_SEL_TOOTH_CASE = "i_16_sel_tooth_case.png";
	public static final String I_16_TOOTH_BY_TOOTH_CASE = "i_16_tooth_by_tooth.png";
	public static final String I_16_UPTO_THIS_CASE = "i_16_upto_this_case.png";
	
	/**
	 * From here each case action has three files: a base name and variants ending in _h and _s.
	 * They are independent constants, each loaded separately by name.
	 */
	public static final String I_APPROVE_CASE = "i_approve_case.png";
	public static final String I_APPROVE_CASE_H = "i_approve_case_h.png";
	public static final String I_APPROVE_CASE_S = "i_approve_case_s.png";

	public static final String I_DELETE_CASE = "i_delete_case.png";
	public static final String I_DELETE_CASE_H = "i_delete_case_h.png";
	public static final String I_DELETE_CASE_S = "i_delete_case_s.png";

	public static final String I_EXPAND_CASE = "i_expand_case.png";
	public static final String I_EXPAND_CASE_H = "i_expand_case_h.png";
	public static final String I_EXPAND_CASE_S = "i_expand_case_s.png";

	public static final String I_HIGHLIGHT_CASE = "i_highlight_case.png";
	public static final String I_HIGHLIGHT_CASE_H = "i_highlight_case_h.png";
	public static final String I_HIGHLIGHT_CASE_S = "i_highlight_case_s.png";

	public static final String I_ADD_ATTACHMENT = "i_add_attachment.png";
	public static final String I_ADD_ATTACHMENT_H = "i_add_attachment_h.png";
	public static final String I_ADD_ATTACHMENT_S = "i_add_attachment_s.png";

	public static final String I_LINK_CASE = "i_link_case.png";
	public static final String I_LINK_CASE_H = "i_link_case_h.png";
	public static final String I_LINK_CASE_S = "i_link_case_s.png";

	public static final String I_PRINT_CASE = "i_print_case.png";
	public static final String I_PRINT_CASE_H = "i_print_case_h.png";
	public static final String I_PRINT_CASE_S = "i_print_case_s.png";

	public static final String I_SEARCH_CASE = "i_search_case.png";
	public static final String I_SEARCH_CASE_H = "i_search_case_h.png";
	public static final String I_SEARCH_CASE_S = "i_search_case_s.png";

	public static final String I_SEL_IMAGE_CASE = "i_sel_image_case.png";
	public static final String I_SEL_IMAGE_CASE_H = "i_sel_image_case_h.png";
	public static final String I_SEL_IMAGE_CASE_S = "i_sel_image_case_s.png";

	public static final String I_SEL_TOOTH_CASE = "i_sel_tooth_case.png";
	public static final String I_SEL_TOOTH_CASE_H = "i_sel_tooth_case_h.png";
	public static final String I_SEL_TOOTH_CASE_S = "i_sel_tooth_case_s.png";

	public static final String I_TOOTH_BY_TOOTH_CASE = "i_tooth_by_tooth.png";
	public static final String I_TOOTH_BY_TOOTH_CASE_H = "i_tooth_by_tooth_h.png";
	public static final String I_TOOTH_BY_TOOTH_CASE_S = "i_tooth_by_tooth_s.png";

	public static final String I_UPTO_THIS_CASE = "i_upto_this_case.png";
	public static final String I_UPTO_THIS_CASE_H = "i_upto_this_case_h.png";
	public static final String I_UPTO_THIS_CASE_S = "i_upto_this_case_s.png";

	/**
	 * Each arrow has four files: a rollover image, a plain one and variants ending in _d and _l.
	 * The down and left sets follow the same pattern.
	 */
	public static final String I_ARROW_DOWN_ROLLOVER = "arrow_down_rollover.png";
	public static final String I_ARROW_DOWN = "arrow_down.png";
	public static final String I_ARROW_DOWN_D = "arrow_down_d.png";
	public static final String I_ARROW_DOWN_L = "arrow_down_l.png";

	public static final String I_ARROW_LEFT_ROLLOVER = "arrow_left_rollover.png";
	public static final String I_ARROW_LEFT = "arrow_left.png";
	public static final String I_ARROW_LEFT_D = "arrow_left_d.png";
	public static final String I_ARROW_LEFT_L = "arrow_left_l.png";

	// Menu Editor
	public static final String I_ME_TAB = "i_me_tab.gif";
	public static final String I_ME_MENU = "i_me_menu.gif";
	public static final String I_ME_MENUITEM = "i_me_menuitem.gif";
	public static final String I_ME_COLUMN = "i_me_column.gif";
	public static final String I_ME_POPUP = "i_me_popup.gif";
	/**
	 * The field is spelled SEPRATOR while its file name is i_me_separator.gif, so search for the
	 * quoted name to find the file.
	 */
	public static final String I_ME_SEPRATOR = "i_me_separator.gif";
	public static final String I_ME_BUTTON = "i_me_button.gif";

	// Mark Visualizer
	public static final String I_MV_CHECKED = "i_mv_checked.gif";
	public static final String I_MV_PLUSSED = "i_mv_plussed.gif";
	public static final String I_MV_UNCHECKED = "i_mv_unchecked.gif";
	
	// Data-Transfer
	public static final String C_DT_COPY = "c_dt_copy.gif"; 
	/**
	 * These names use a C_ prefix instead of I_, but they are plain file names like the others and
	 * loadIcon does not depend on the prefix.
	 */
	public static final String C_DT_LINK = "c_dt_link.gif";

	// JTree
	public static final String I_DT_ANGLE = "i_dt_angle.gif";
	public static final String I_DT_BAR = "i_dt_bar.gif";
	public static final String I_DT_LEAF = "i_dt_leaf.gif";
	/**
	 * In this group the minus and plus images are PNG files while the others are GIF, so each
	 * extension must be kept exactly as written.
	 */
	public static final String I_DT_MINUS = "i_dt_minus.png";
	public static final String I_DT_PLUS = "i_dt_plus.png";
	public static final String I_DT_TEE = "i_dt_tee.gif";
	public static final String I_DT_EXPANDED = "i_dt_expanded.gif";
	public static final String I_DT_COLLAPSED = "i_dt_collapsed.gif";
	
	/**
	 * The colormap and outline names are GIF file names in this package; as plain strings they can
	 * be passed to loadIcon or used with Class.getResource directly.
	 */
	public static final String MUCOSAL_COLORMAP = "mucosal_colormap.gif";
	public static final String MUCOSAL_OUTLINES = "mucosal_outlines.gif";
	
	// Findings
	public static final String I_FINDING_R = "i_finding_r.png";
	public static final String I_FINDING_P = "i_finding_p.png";
	public static final String I_FINDING_W = "i_finding_w.png";
	public static final String I_FINDING_U = "i_finding_u.png";

	// Extraoral Module
	public static final String EXTRAORAL_COLORMAP = "extraoral_colormap.gif";
	public static final String EXTRAORAL_OUTLINES = "extraoral_outlines.gif";
	
	public static final String I_RASTER = "i_raster.png";

	// empty tree leaf
	public static final String I_NGF_EMPTY_TREE_LEAF = "i_ngf_empty_tree_leaf.png";
	public static final String I_PLAN_SELECTED_PROBLEM = "i_plan_selected_problem.png";
	
	//general
	public static final String I_CLOSE_MENU = "i_image_close_16.png";
	
	// L
	public static final String L_NON_GRAPHICAL_FINDINGS;
	/**
	 * Every String without an initializer from here to the end of the list is filled by the first
	 * static block. They are declared in nearly the same order as the assignments there, though
	 * the order carries no meaning.
	 */
	public static final String L_MEDICAL_AND_DENTAL_ALERTS;
	public static final String L_MEDICAL_ALERTS;
	public static final String L_DENTAL_ALERTS;
	public static final String L_CHIEF_CONCERNS;

	public static final String L_CLEAR_SELECTION;
	public static final String L_REVERT_SELECTION;
	public static final String L_SHOW_ROOT_SURFACES;
	public static final String L_SHOW_SOFT_TISSUE;

	// T
	public static final String TIP_CLEAR_SELECTION;
	public static final String TIP_REVERT_SELECTION;
	public static final String TIP_RESTORE_INITIAL_SELECTION;
	public static final String TIP_SHOWS_CURRENT_SELECTION;
	public static final String TIP_SHOW_ROOT_SURFACES;
	public static final String TIP_SHOW_SOFT_TISSUE;

	public static final String L_SELECTION_MODE_SURFACE;
	public static final String TIP_SELECTION_MODE_SURFACE;
	public static final String L_SELECTION_MODE_ABUTMENT;
	public static final String TIP_SELECTION_MODE_ABUTMENT ;
	public static final String L_SELECTION_MODE_PONTIC ;
	public static final String TIP_SELECTION_MODE_PONTIC;
	public static final String L_CURRENT_SELECTION;

	public static final String TAB_ODONTOGRAM;
	public static final String TAB_MUCOSAL_CHART;
	public static final String TAB_OCCLUSAL_CHART;
	public static final String TAB_PATIENT_DEMOGRAPHICS;
	public static final String TAB_MEDICAL_AND_DENTAL_HISTORY;
	public static final String TAB_CLINICAL_RECORD;
	public static final String TAB_HISTORY;
	public static final String TAB_PLANNING;
	public static final String TAB_PROGRESS;
	public static final String TAB_ERGO;

	public static final String T_CC_MISSING;

	public static final String TIP_CH_EXPAND;
	public static final String TIP_CH_COLLAPSE;

	public static final String TIP_CH_EXPAND_UP;
	public static final String TIP_CH_COLLAPSE_DOWN;

	public static final String L_REVIEW_REQUIRED;

	public static final String L_UPDATE_DATE;
	public static final String L_UPDATE_BY;
	public static final String L_APPROVED_BY;

	public static final String L_MEDICAL_AND_DENTAL_HISTORY;
	public static final String L_MEASUREMENTS;
	public static final String L_INSERT;
	public static final String L_DELETE;
	public static final String L_LAST_DENTAL_TREATMENT;
	public static final String L_CHIEF_CONCERN;
	public static final String L_PREGNENT_EXPECTED_DELIVERY;
	public static final String L_MEDICAL_TREATMENT_INFO;
	public static final String L_MEDICATION_REGIMEN;
	public static final String L_ADDITIONAL_COMMENTS;

	public static final String L_UPDATE_HISTORY;

	public static final String L_NOTHING_SELECTED;

	public static final String L_YES;
	public static final String L_NO;

	public static final String L_ALERT_CONDITION;
	public static final String L_PROBING_LANGUAGE;

	public static final String L_MEDICATION_TYPE;
	public static final String L_ACTUAL_MEDICATION;
	public static final String L_MEDICATION_DOSE;

	public static final String L_HISTORY_ITEM;

	public static final String L_ADDITIONAL_NOTES;

	public static final String L_SAVE;
	public static final String L_CANCEL;
	public static final String L_APPROVE;

	public static final String L_NEXT_HIST;
	public static final String L_PREV_HIST;

	public static final String L_REVERT;

	public static final String L_REVERT_TO;
	public static final String L_REVERT_TO_TODAY;

	public static final String L_VITAL_SIGNS;
	public static final String L_HEART_RATE;
	public static final String L_RESPIRATION_RATE;
	public static final String L_SYSTOLIC;
	public static final String L_DIASTOLIC;
	public static final String L_TEMPERATURE;

	public static final String L_LIST_OF_NOTES;
	public static final String L_LIST_OF_MEDICATION;
	public static final String L_DOCTOR_CONTACT;

	public static final String L_VIEWING_HISTORY;
	public static final String L_EDITING_SELECTION;

	public static final String L_ADD_NEW;
	public static final String L_CLEAR;
	public static final String L_OVERSTRIKE;
	public static final String L_REMOVE_OVERSTRIKE;
	public static final String L_GET_OVERSTRIKE_REASON;

	public static final String L_ADD_NEW_TOOLTIP;

	public static final String L_ITEM_TITLE;
	public static final String L_REVIEW_TITLE;
	public static final String L_REVIEW_NOW;

	public static final String L_OVERRIDE_REVIEW;
	public static final String L_REVIEW_OPT_ALWAYS;
	public static final String L_REVIEW_OPT_DAYS;
	public static final String L_REVIEW_OPT_WEEKS;
	public static final String L_REVIEW_OPT_MONTHS;
	public static final String L_REVIEW_TOO_LONG;

	public static final String L_RESTART_REGISTRATION;

	public static final String L_START_REGISTRATION;

	public static final String L_CALCULUS;

	public static final String L_BLEEDING;

	public static final String L_MOBILITY;

	public static final String L_PLAQUE;

	public static final String L_TWO_POINT;
	public static final String L_FOUR_POINT;
	public static final String L_SIX_POINT;

	public static final String L_DONE;

	public static final String L_FURCATION;

	public static final String L_POCKET_DEPTH;

	public static final String L_RECESSION;

	public static final String L_SUPRA_GINGEVAL;
	public static final String L_SUB_GINGEVAL;

	public static final String L_SUPPURATION;

	public static final String L_ATTACHED_GINGIVA;

	public static final String L_COMPARE;
	public static final String L_VIEW_PREVIOUS;

	public static final String L_MEASUREMENT_TIME;
	public static final String L_START_TIME;
	public static final String L_END_TIME;

	public static final String L_BTN_SAVE_CLOSE;
	public static final String L_BTN_CLOSE;

	public static final String TT_SKIP;
	public static final String TT_CLEAR_POCKET_DEPTH;

	public static final String TT_CONTINUE_MEASURE;
	public static final String TT_RESTART_MEASURE;
	public static final String TT_COMPARE_DELTAS;
	public static final String TT_VIEW_PREVIOUS;
	public static final String TT_COMMIT_MEASUREMENTS;

	public static final String T_INVALID_DATES;
	public static final String MSG_INVALID_DATES;

	public static final String L_APPROVAL;

	public static final String T_ERR_APPROVAL;

	public static final String L_EDIT_TOOTH_SELECTION;
	public static final String L_SHOW_ORAL_STATUS;

	public static final String L_EMPTY_ODONTOGRAM;
	public static final String L_STATUS_TO_CUR_NOTE;
	public static final String L_STATUS_INC_CUR_NOTE;
	public static final String L_CUR_STATUS;

	public static final String L_SAVE_CHANGES;

	public static final String L_DELETE_NOTES;

	/**
	 * The two delete-confirmation halves are the last bundle-backed texts; after them only the
	 * toolkit remains to be initialized.
	 */
	public static final String MSG_ARE_YOU_SURE_TO_DELETE_1;
	public static final String MSG_ARE_YOU_SURE_TO_DELETE_2;

	/**
	 * Shared by every loadIcon call and assigned only in the static block below. It is
	 * package-private and not final, so code in package sytavio.res could replace it.
	 */
	static Toolkit toolkit;
	static {
		// This block is textually last, so Java runs it after the bundle strings are loaded. If
		// the first static block throws, this assignment never runs and the class stays
		// uninitialized, so every later use of ResDR fails with NoClassDefFoundError.
		toolkit = Toolkit.getDefaultToolkit();
	}
}
