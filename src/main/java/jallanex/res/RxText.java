/*
 * Holds user-visible text strings as public static final fields. Each field is filled once, at
 * class initialization, by looking up the key of the same spelling in a resource bundle. The
 * static block gets the bundle through the inherited getResBundle and reads every entry with
 * getResString, so each string is resolved a single time and then shared by all readers. Only
 * C_QUESTION_MARK is a literal rather than a bundle lookup.
 */
package jallanex.res;

import java.util.ResourceBundle;

/**
 * Has no instance state; code reads the fields statically, and the first read of a bundle-backed
 * field runs the static block, which loads all of them together.
 */
public class RxText extends RxRes {
	/**
	 * Each of these blank finals must be assigned exactly once in the static block or the class
	 * does not compile, so adding a string means declaring it here and adding a matching
	 * getResString line below.
	 */
	public static final String	L_OK;
	public static final String	L_CANCEL;
	public static final String	L_DONE;
	public static final String	L_CLOSE;
	public static final String	L_YES;
	public static final String	L_YES_TO_ALL;
	public static final String	L_NO;
	public static final String	L_EDIT;
	public static final String	L_FIND;
	public static final String	L_CLEAR;
	public static final String	L_REFRESH;
	public static final String	L_NEW;
	public static final String	L_ADD;
	public static final String	L_UPDATE;
	public static final String	L_SELECT;
	public static final String	L_DELETE;
	public static final String	L_SAVE;
	public static final String	L_RENAME;
	public static final String	L_DESCRIPTION;
	public static final String	L_SETUP;
	public static final String	L_RESTORE;
	public static final String	L_PRINT;
	public static final String	L_PRINT_SETUP;
	public static final String	L_INACTIVATE;
	public static final String	L_ANY;
	public static final String	L_DEFAULT;
	public static final String	L_APPLY;

	public static final String	L_DATE;
	public static final String	L_TIME;

	public static final String	L_FILENAME;
	public static final String	L_NAME;
	public static final String	L_SCALE;
	public static final String	L_WIDTH;
	public static final String	L_HEIGHT;
	public static final String	L_DEPTH;

	public static final String	L_LOW;
	public static final String	L_MEDIUM;
	public static final String	L_HIGH;
	public static final String	L_MAXIMUM;

	public static final String	L_NORMAL;
	public static final String	L_ENHANCED;

	public static final String	L_IMAGE_TYPE;
	public static final String	L_PANORAMIC;
	public static final String	L_PANO;
	public static final String	L_CEPHALOMETRIC;
	public static final String	L_CEPH;
	public static final String	L_INTRAORAL;
	public static final String	L_INTRA;
	public static final String	L_OTHER;
	public static final String	L_PHOTO;
	public static final String	L_CBCT;
	public static final String	L_APPROVAL;
	public static final String	T_ERR_APPROVAL;

	public static final String	L_MODALITY;

	public static final String	L_ACCESSION_NUMBER;

	public static final String	Q_FILE_EXISTS_OVERWRITE;
	public static final String	Q_CANCEL;

	public static final String	E_REQ_FIELD_MISSING;
	public static final String	E_VALUE_TOO_BIG;
	public static final String	E_VALUE_TOO_SMALL;
	public static final String	E_ERROR;
	public static final String	E_FILE_OPEN;
	public static final String	E_INVALID_INPUT;
	public static final String	E_UPDATE_LOCAL_SETTINGS_FAILED;
	public static final String	E_UPDATE_GLOBAL_SETTINGS_FAILED;

	public static final String	T_ERR_DB;
	public static final String	T_QUESTION;
	public static final String	T_CONFIRM_DELETE;
	public static final String	T_CONFIRMATION;
	
	/**
	 * A compile-time constant: the compiler copies its value into code that uses it, so reading it
	 * does not initialize this class, and it cannot be changed through the bundle.
	 */
	public static final String	C_QUESTION_MARK						= "?";
	
	public static final String	L_CLEAR_SELECTION;

	static {
		// Base name handed to getResBundle; every key read below is looked up in the bundle it
		// yields, so each text is changed in that bundle, not in this class.
		String MESSAGE_FILE 				= "ralradex.res.RxText";
		// Any exception escaping this block makes class initialization fail with
		// ExceptionInInitializerError, and every later use of the class then fails with
		// NoClassDefFoundError.
		ResourceBundle bundle 				= getResBundle(MESSAGE_FILE);

		// Key strings repeat the field names but are separate literals, so renaming a field leaves
		// the bundle entry it reads unchanged, while a misspelled key reads a different or absent
		// entry.
		L_OK								= getResString(bundle, "L_OK");
		L_CANCEL							= getResString(bundle, "L_CANCEL");
		L_DONE								= getResString(bundle, "L_DONE");
		L_CLOSE								= getResString(bundle, "L_CLOSE");
		L_YES								= getResString(bundle, "L_YES");
		L_YES_TO_ALL						= getResString(bundle, "L_YES_TO_ALL");
		L_NO								= getResString(bundle, "L_NO");
		L_EDIT								= getResString(bundle, "L_EDIT");
		L_FIND								= getResString(bundle, "L_FIND");
		L_CLEAR								= getResString(bundle, "L_CLEAR");
		L_REFRESH							= getResString(bundle, "L_REFRESH");
		L_NEW								= getResString(bundle, "L_NEW");
		L_ADD								= getResString(bundle, "L_ADD");
		L_UPDATE							= getResString(bundle, "L_UPDATE");
		L_SELECT							= getResString(bundle, "L_SELECT");
		L_DELETE							= getResString(bundle, "L_DELETE");
		L_SAVE								= getResString(bundle, "L_SAVE");
		L_RENAME							= getResString(bundle, "L_RENAME");
		L_DESCRIPTION						= getResString(bundle, "L_DESCRIPTION");
		L_SETUP								= getResString(bundle, "L_SETUP");
		L_RESTORE							= getResString(bundle, "L_RESTORE");
		L_PRINT								= getResString(bundle, "L_PRINT");
		L_PRINT_SETUP						= getResString(bundle, "L_PRINT_SETUP");
		// L_ANY is filled before L_INACTIVATE, the reverse of their declaration order; this is
		// harmless because each lookup stands alone and assignment order does not matter for final
		// fields.
		L_ANY								= getResString(bundle, "L_ANY");
		L_INACTIVATE						= getResString(bundle, "L_INACTIVATE");
		L_DEFAULT							= getResString(bundle, "L_DEFAULT");
		L_APPLY								= getResString(bundle, "L_APPLY");

		L_DATE								= getResString(bundle, "L_DATE");
		L_TIME								= getResString(bundle, "L_TIME");

		L_FILENAME							= getResString(bundle, "L_FILENAME");
		L_NAME								= getResString(bundle, "L_NAME");
		L_SCALE								= getResString(bundle, "L_SCALE");
		L_WIDTH								= getResString(bundle, "L_WIDTH");
		L_HEIGHT							= getResString(bundle, "L_HEIGHT");
		L_DEPTH								= getResString(bundle, "L_DEPTH");

		L_LOW								= getResString(bundle, "L_LOW");
		L_MEDIUM							= getResString(bundle, "L_MEDIUM");
		L_HIGH								= getResString(bundle, "L_HIGH");
		L_MAXIMUM							= getResString(bundle, "L_MAXIMUM");

		L_NORMAL							= getResString(bundle, "L_NORMAL");
		L_ENHANCED							= getResString(bundle, "L_ENHANCED");

		L_IMAGE_TYPE						= getResString(bundle, "L_IMAGE_TYPE");
		L_PANORAMIC							= getResString(bundle, "L_PANORAMIC");
		L_PANO								= getResString(bundle, "L_PANO");
		L_CEPHALOMETRIC						= getResString(bundle, "L_CEPHALOMETRIC");
		L_CEPH								= getResString(bundle, "L_CEPH");
		L_INTRAORAL							= getResString(bundle, "L_INTRAORAL");
		L_INTRA								= getResString(bundle, "L_INTRA");
		L_OTHER								= getResString(bundle, "L_OTHER");
		L_PHOTO								= getResString(bundle, "L_PHOTO");
		L_CBCT								= getResString(bundle, "L_CBCT");
		L_APPROVAL							= getResString(bundle, "L_APPROVAL");
		T_ERR_APPROVAL						= getResString(bundle, "T_ERR_APPROVAL");

		L_MODALITY							= getResString(bundle, "L_MODALITY");

		L_ACCESSION_NUMBER					= getResString(bundle, "L_ACCESSION_NUMBER");

		Q_FILE_EXISTS_OVERWRITE				= getResString(bundle, "Q_FILE_EXISTS_OVERWRITE");
		Q_CANCEL        					= getResString(bundle, "Q_CANCEL");

		E_REQ_FIELD_MISSING					= getResString(bundle, "E_REQ_FIELD_MISSING");
		E_VALUE_TOO_BIG						= getResString(bundle, "E_VALUE_TOO_BIG");
		E_VALUE_TOO_SMALL					= getResString(bundle, "E_VALUE_TOO_SMALL");
		E_ERROR								= getResString(bundle, "E_ERROR");
		E_FILE_OPEN							= getResString(bundle, "E_FILE_OPEN");
		E_INVALID_INPUT						= getResString(bundle, "E_INVALID_INPUT");
		E_UPDATE_LOCAL_SETTINGS_FAILED		= getResString(bundle, "E_UPDATE_LOCAL_SETTINGS_FAILED");
		E_UPDATE_GLOBAL_SETTINGS_FAILED		= getResString(bundle, "E_UPDATE_GLOBAL_SETTINGS_FAILED");

		T_ERR_DB							= getResString(bundle, "T_ERR_DB");
		T_QUESTION     						= getResString(bundle, "T_QUESTION"); 
		T_CONFIRM_DELETE     				= getResString(bundle, "T_CONFIRM_DELETE");
		T_CONFIRMATION						= getResString(bundle, "T_CONFIRMATION");

		// Last assignment; L_CLEAR_SELECTION is declared after the literal C_QUESTION_MARK yet is
		// still bundle-backed like the other fields.
		L_CLEAR_SELECTION					= getResString(bundle, "L_CLEAR_SELECTION");
	}
 }
