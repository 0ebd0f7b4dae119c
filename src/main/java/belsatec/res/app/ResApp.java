/*
 * Holds the application's icon file names and its localized user-interface texts as static members
 * of a class that cannot be instantiated. Icon names are compile-time constant file names;
 * loadIcon resolves one against this class's own package and passes the resulting URL to
 * ImageFactory to build an ImageIcon. Text values live in public static fields that start out
 * null. The static initializer fills them by running reload once, which looks up each key in the
 * bundle named by MESSAGE_FILE through helpers inherited from RxRes. A later call to reload
 * re-reads the bundle and overwrites every text field in place.
 */
package belsatec.res.app;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * Access to common Romexis resources
 */
public class ResApp extends RxRes {
    /**
     * Icon file names are compile-time constants, so javac copies their values into every class
     * that uses them. Changing a value here therefore takes effect in those classes only after
     * they are recompiled. Reading one of these constants does not by itself initialize ResApp or
     * run reload. Each tb_ base name has _S and _D partners further down, built by inserting _s or
     * _d before the extension: for example, tb_clinic_layout.png becomes tb_clinic_layout_s.png
     * and tb_clinic_layout_d.png.
     */
    public static final String ICON_TB_LOGIN = "tb_login.png";
    /**
     * The _100 names do not follow the tb_ pattern and cannot be derived from the base constant.
     * For example, ICON_TB_OPTIONS_100 is admin_100_tr.png and ICON_TB_EDU_100 is
     * reports_100_tr.png, so locate the file by the string value, not by the constant name.
     */
    public static final String ICON_TB_LOGIN_100 = "login_100_tr.png";
    public static final String ICON_TB_LOGOUT = "tb_logout.png";
    public static final String ICON_TB_OPTIONS = "tb_options.png";
    public static final String ICON_TB_OPTIONS_100 = "admin_100_tr.png";
    public static final String ICON_TB_PATIENTS = "tb_patients.png";
    public static final String ICON_TB_PATIENTS_100 = "patients_100_tr.png";
    public static final String ICON_TB_FILES = "tb_files.png";
    public static final String ICON_TB_FILES_100 = "files_100_tr.png";
    public static final String ICON_TB_APP_BOOK = "tb_app_book.png";

    public static final String ICON_TB_CLINIC = "tb_clinic.png";
    public static final String ICON_TB_CLINIC_100 = "clinic_100_tr.png";
    /**
     * Not every base icon has a _100 form. ICON_TB_XRAY pairs with ICON_TB_XRAYS_100, plural in
     * both the constant and the file name, while ICON_TB_IMG2D, ICON_TB_RADIOLOGY and
     * ICON_TB_IMPLANT have no _100 constant at all.
     */
    public static final String ICON_TB_XRAY = "tb_xray.png";
    public static final String ICON_TB_XRAYS_100 = "xrays_100_tr.png";
    /**
     * A _DARK name exists for only four of the _100 icons: the xrays, 3dimg, cadcam and
     * smiledesign files. Each differs from its partner only by _dark inserted before .png, so a
     * dark lookup has a constant for these four alone.
     */
    public static final String ICON_TB_XRAYS_100_DARK = "xrays_100_tr_dark.png";
    public static final String ICON_TB_IMG2D = "tb_img2d.png";
    public static final String ICON_TB_IMG3D = "tb_img3d.png";
    public static final String ICON_TB_IMG3D_100 = "3dimg_100_tr.png";
    public static final String ICON_TB_IMG3D_100_DARK = "3dimg_100_tr_dark.png";
    public static final String ICON_TB_RADIOLOGY = "tb_radiology.png";
    public static final String ICON_TB_RECORD = "tb_record.png";
    public static final String ICON_TB_RECORD_100 = "record_100_tr.png";
    public static final String ICON_TB_IMPLANT = "tb_implant.png";
    public static final String ICON_TB_EDU = "tb_edu.png";
    public static final String ICON_TB_EDU_100 = "reports_100_tr.png";
    public static final String ICON_TB_SCHEDULING = "tb_scheduling.png";
    public static final String ICON_TB_CADCAM = "tb_cadcam.png";
    public static final String ICON_TB_CADCAM_100 = "cadcam_100_tr.png";
    public static final String ICON_TB_CADCAM_100_DARK = "cadcam_100_tr_dark.png";
    public static final String ICON_TB_SMILE_100 = "smiledesign_100_tr.png";
    public static final String ICON_TB_SMILE_100_DARK = "smiledesign_100_tr_dark.png";
    /**
     * The CC constants name files whose stems differ from the constant names. ICON_TB_CC_OVERVIEW
     * is tb_clinic_layout.png, while the others simply drop the CC part: ICON_TB_CC_UNIT is
     * tb_unit.png and ICON_TB_CC_LOG is tb_log.png.
     */
    public static final String ICON_TB_CC_OVERVIEW = "tb_clinic_layout.png";
    public static final String ICON_TB_CC_UNIT = "tb_unit.png";
    public static final String ICON_TB_CC_LOG = "tb_log.png";
    public static final String ICON_TB_CC_SUMMARY = "tb_summary.png";
    public static final String ICON_TB_CC_INFO = "tb_info.png";
    public static final String ICON_TB_SMILEDESIGN = "tb_smiledesign.png";
    /**
     * This block has one _S entry for each tb_ base icon above, in the same order. The file name
     * is the base file name with _s inserted before .png, e.g. ICON_TB_LOGIN_S is tb_login_s.png.
     */
    public static final String ICON_TB_LOGIN_S = "tb_login_s.png";

    public static final String ICON_TB_LOGOUT_S = "tb_logout_s.png";
    public static final String ICON_TB_OPTIONS_S = "tb_options_s.png";
    public static final String ICON_TB_PATIENTS_S = "tb_patients_s.png";
    public static final String ICON_TB_FILES_S = "tb_files_s.png";
    public static final String ICON_TB_APP_BOOK_S = "tb_app_book_s.png";

    public static final String ICON_TB_CLINIC_S = "tb_clinic_s.png";
    public static final String ICON_TB_XRAY_S = "tb_xray_s.png";
    public static final String ICON_TB_IMG2D_S = "tb_img2d_s.png";
    public static final String ICON_TB_IMG3D_S = "tb_img3d_s.png";
    public static final String ICON_TB_RADIOLOGY_S = "tb_radiology_s.png";
    public static final String ICON_TB_RECORD_S = "tb_record_s.png";
    public static final String ICON_TB_IMPLANT_S = "tb_implant_s.png";
    public static final String ICON_TB_EDU_S = "tb_edu_s.png";
    public static final String ICON_TB_SCHEDULING_S = "tb_scheduling_s.png";
    public static final String ICON_TB_CADCAM_S = "tb_cadcam_s.png";
    public static final String ICON_TB_CC_OVERVIEW_S = "tb_clinic_layout_s.png";
    public static final String ICON_TB_CC_UNIT_S = "tb_unit_s.png";
    public static final String ICON_TB_CC_LOG_S = "tb_log_s.png";
    public static final String ICON_TB_CC_SUMMARY_S = "tb_summary_s.png";
    public static final String ICON_TB_CC_INFO_S = "tb_info_s.png";

    public static final String ICON_TB_SMILEDESIGN_S = "tb_smiledesign_s.png";
    /**
     * The _D block mirrors the _S block one for one, inserting _d instead of _s, e.g.
     * ICON_TB_IMG3D_D is tb_img3d_d.png. Keeping the base, _S and _D names aligned means adding a
     * new toolbar icon in all three places.
     */
    public static final String ICON_TB_LOGIN_D = "tb_login_d.png";

    public static final String ICON_TB_LOGOUT_D = "tb_logout_d.png";
    public static final String ICON_TB_OPTIONS_D = "tb_options_d.png";
    public static final String ICON_TB_PATIENTS_D = "tb_patients_d.png";
    public static final String ICON_TB_FILES_D = "tb_files_d.png";
    public static final String ICON_TB_APP_BOOK_D = "tb_app_book_d.png";
    public static final String ICON_TB_CLINIC_D = "tb_clinic_d.png";
    public static final String ICON_TB_XRAY_D = "tb_xray_d.png";
    public static final String ICON_TB_IMG2D_D = "tb_img2d_d.png";
    public static final String ICON_TB_IMG3D_D = "tb_img3d_d.png";
    public static final String ICON_TB_RADIOLOGY_D = "tb_radiology_d.png";
    public static final String ICON_TB_RECORD_D = "tb_record_d.png";
    public static final String ICON_TB_IMPLANT_D = "tb_implant_d.png";
    public static final String ICON_TB_EDU_D = "tb_edu_d.png";
    public static final String ICON_TB_SCHEDULING_D = "tb_scheduling_d.png";
    public static final String ICON_TB_CADCAM_D = "tb_cadcam_d.png";
    public static final String ICON_TB_CC_OVERVIEW_D = "tb_clinic_layout_d.png";
    public static final String ICON_TB_CC_UNIT_D = "tb_unit_d.png";
    public static final String ICON_TB_CC_LOG_D = "tb_log_d.png";
    public static final String ICON_TB_CC_SUMMARY_D = "tb_summary_d.png";
    public static final String ICON_TB_CC_INFO_D = "tb_info_d.png";
    public static final String ICON_TB_SMILEDESIGN_D = "tb_smiledesign_d.png";

    /**
     * Application-level images use an i_ prefix instead of tb_. ICON_ROME is the only .gif among
     * the constants and the rest are .png; loadIcon handles all of them the same way, passing the
     * resolved URL on unchanged.
     */
    public static final String ICON_ROME = "i_rome.gif";
    public static final String ICON_ROMEXIS = "i_romexis2.png";
    public static final String ICON_CLINIC_CARE = "i_ClinicCare.png";

    /**
     * The first five quick-launch bases each come as a group of three: the base name plus variants
     * with _h and _s inserted before .png.
     */
    public static final String ICON_QUICK_LAUNCH_NOBEL = "i_quick_launch_nobel.png";
    public static final String ICON_QUICK_LAUNCH_NOBEL_H = "i_quick_launch_nobel_h.png";
    public static final String ICON_QUICK_LAUNCH_NOBEL_S = "i_quick_launch_nobel_s.png";
    public static final String ICON_QUICK_LAUNCH_DOLPHIN = "i_quick_launch_dolphin.png";
    public static final String ICON_QUICK_LAUNCH_DOLPHIN_H = "i_quick_launch_dolphin_h.png";
    public static final String ICON_QUICK_LAUNCH_DOLPHIN_S = "i_quick_launch_dolphin_s.png";
    public static final String ICON_QUICK_LAUNCH_NLITEN = "i_quick_launch_nliten.png";
    public static final String ICON_QUICK_LAUNCH_NLITEN_H = "i_quick_launch_nliten_h.png";
    public static final String ICON_QUICK_LAUNCH_NLITEN_S = "i_quick_launch_nliten_s.png";
    public static final String ICON_QUICK_LAUNCH_SIMPLANT = "i_quick_launch_simplant.png";
    public static final String ICON_QUICK_LAUNCH_SIMPLANT_H = "i_quick_launch_simplant_h.png";
    public static final String ICON_QUICK_LAUNCH_SIMPLANT_S = "i_quick_launch_simplant_s.png";
    public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX = "i_quick_launch_codiagnostix.png";
    public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX_H = "i_quick_launch_codiagnostix_h.png";
    public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX_S = "i_quick_launch_codiagnostix_s.png";
    /**
     * From here on, each quick-launch image has a base file only, so there is no _H or _S constant
     * to pick for these four.
     */
    public static final String ICON_QUICK_LAUNCH_3DDIAGNOSTIX = "i_quick_launch_3ddiagnostix.png";
    public static final String ICON_QUICK_LAUNCH_SIMPLANTOETO = "i_quick_launch_simplantoeto.png";
    public static final String ICON_QUICK_LAUNCH_MAESTRO = "i_quick_launch_maestro.png";
    public static final String ICON_QUICK_LAUNCH_EGS = "i_quick_launch_egs.png";

    /**
     * Text fields are public and static but not final, so reload can reassign them. Each is null
     * until the static initializer has run reload. Each is then filled using a bundle key
     * identical to the field name, e.g. TIP_LOGIN from key "TIP_LOGIN". A field added here without
     * a matching line in reload stays null.
     */
    public static String TIP_LOGIN;
    public static String TIP_LOGOUT;
    public static String TIP_ADMIN;
    public static String TIP_PATIENTS;
    public static String TIP_FILES;
    public static String TIP_APP_BOOK;

    public static String TIP_CLINIC;

    public static String TIP_RECORD;
    public static String TIP_XRAY;
    public static String TIP_IMG3D;
    public static String TIP_IMPLANT;
    public static String TIP_EDU;
    public static String TIP_RADIOLOGY;
    public static String TIP_CADCAM;
    public static String TIP_SMILEDESIGN;
    public static String TIP_FLOORPLAN;
    public static String TIP_DEV_MONITORING;
    public static String TIP_ERGO_GRAPH;
    public static String TIP_LOG;
    public static String TIP_DEV_SUMMARY;
    public static String TIP_INSTRUCTIONS;

    /**
     * The lookup uses the string literal written in reload, not the field name itself. Renaming a
     * field therefore leaves its bundle key unchanged unless that literal is changed as well.
     */
    public static String TT_RECOVER_VOL;
    public static String TT_SELECT_PATIENT_FOR_RECOVERY;
    public static String TT_SELECT_IMG_IN_2DMODULE;

    public static String L_FILE_MENU;
    public static String L_EXIT_MENU;
    public static String L_EXIT_TEXT;
    public static String L_EXIT_TITLE;
    public static String L_IMPORT_DICOM;
    public static String L_IMPORT_DICOMDIR;
    public static String L_MENU_CAPTURE;
    public static String L_RECOVER_VOL;
    public static String L_PARTIAL_RECONSTRUCTION;
    public static String L_RERECONSTRUCTION;
    /**
     * These TIP_ fields are declared among the L_ fields but are assigned in a group of their own
     * in reload. The grouping has no effect, because every assignment is an independent lookup.
     */
    public static String TIP_SELECT_3D_MODULE;
    public static String TIP_SELECT_IMAGING_MODULE;
    public static String TIP_RECOVER_SMARTPAN;
    public static String L_IMPORT_FROM_FOLDER;
    public static String L_IMPORT_VOLUME;
    public static String L_IMPORT_DDX_CASE;
    public static String L_RECOVER_SMARTPAN;
    public static String L_MENU_EMAIL;
    public static String L_ABOUT;
    public static String L_FETCH_DATASET_FROM_RECO;
    public static String L_SAVE_AS_DEFAULT_ENHANCEMENTS;
    public static String L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE;
    public static String L_LOAD_PROFACE_CALIBRATION_MODELS;
    public static String L_SAVE_PROFACE_CALIBRATION;
    public static String L_LICENSE_MANAGEMENT;
    public static String L_UPDATE_LICENSE;
    public static String L_SHOW_INFO;
    public static String L_OPEN_IN_CLINIC_MONITORING;
    public static String L_PAIRED_UNIT;
    public static String MSG_CHECK_LOCAL_UNIT_CONFIGURATION;
    public static String MSG_3D_MODULE_NOT_INITIALIZED;
    public static String MSG_2D_MODULE_NOT_INITIALIZED;
    public static String MSG_FAILED_TO_RECOVER_VOLUME;
    public static String MSG_FAILED_TO_IMPORT_RAW_VOLUME;
    public static String MSG_FAILED_TO_SEND_EMAIL;
    public static String T_CANNOT_SAVE_AUTO_ENHANCEMENTS;
    public static String MSG_USER_HAS_NO_RIGHTS;
    public static String MSG_OPEN_IMAGE_FIRST;
    public static String MSG_OPEN_ONLY_ONE_IMAGE;
    public static String MSG_ONLY_PAN_CEPH_INTRA;
    public static String MSG_BITDEPTHS_DONT_MATCH;
    public static String L_DEFAULT_BIT_DEPTH;
    public static String MSG_SAVED_AS_CEPH_AUTO_ENH;
    public static String MSG_SAVED_AS_INTRA_AUTO_ENH;
    public static String MSG_SAVED_AS_PROSCAN_AUTO_ENH;
    public static String MSG_SAVED_AS_TWAIN_AUTO_ENH;
    public static String MSG_SAVED_AS_PAN_BW_AUTO_ENH;
    public static String MSG_SAVED_AS_PAN_AUTO_ENH;
    public static String MSG_FAILED_TO_SAVE_AUTO_ENH;

    /**
     * The T_ fields share stems with the toolbar icons above (T_XRAY, T_IMG3D, T_CADCAM), but
     * nothing in this class ties a text to an icon file.
     */
    public static String T_PATIENTS;
    public static String T_FILES;
    public static String T_BOOK;
    public static String T_RECORD;
    public static String T_XRAY;
    public static String T_IMG2D;
    public static String T_IMG3D;
    public static String T_CLINIC;
    public static String T_EDU;
    public static String T_LOGIN;
    public static String T_LOGOUT;
    public static String T_ADMIN;
    public static String T_CADCAM;
    public static String T_SMILEDESIGN;
    public static String T_FLOORPLAN;
    public static String T_DEV_MONITORING;
    public static String T_ERGO_GRAPH;
    public static String T_LOG;
    public static String T_DEV_SUMMARY;
    public static String T_INSTRUCTIONS;
    public static String L_CLOSE_PATIENT;
    public static String TIP_CLOSE_PATIENT;
    public static String TIP_CLOSE_PATIENT_OPEN;
    public static String L_PATIENT_ID_SHORT;
    /**
     * L_PATIENT_CUR_OPENED_BY1 and L_PATIENT_CUR_OPENED_BY2 are fetched under two separate keys.
     * This class only stores them side by side and never combines them.
     */
    public static String L_PATIENT_CUR_OPENED_BY1;
    public static String L_PATIENT_CUR_OPENED_BY2;
    public static String L_UNKNOWN_USER;
    public static String L_UNKNOWN_WS;
    public static String MSG_STARTING_UP;
    public static String MSG_MODULE_BUSY;
    public static String T_CANT_CHANGE_MODULE;
    public static String E_MSG_LICENSE_READ_FAILED;
    public static String MSG_NO_FREE_LICENSES;
    public static String T_CANT_GET_LICENSE;
    public static String MSG_SPLASH_INIT_UI;
    public static String MSG_SPLASH_INIT_MODULES;
    public static String T_ERROR_CONNECTING_TO_SERVER;
    public static String T_LOGGING_IN;
    public static String T_UNABLE_LOGOUT;
    public static String T_MULTIPLE_CLIENTS;
    public static String T_LOW_MEMORY;
    public static String T_IMPORT;
    public static String L_TRAY_EXIT_CE;
    public static String L_TRAY_OPEN_CE;
    public static String L_DONT_WARN_AGAIN;
    public static String L_TRY_TO_RECONNECT;
    public static String L_LICENSED_TO;
    public static String L_INITIALIZING;
    public static String MSG_MAX_NUM_USERS_REACHED;
    public static String MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS;
    public static String MSG_WAIT;
    public static String MSG_SPLASH_CONNECTING_TO_SERVER;
    public static String MSG_LOW_MEMORY;
    public static String E_MSG_SESSION_TIMED_OUT_BY_SERVER;
    public static String E_MSG_REESTABLISH_CONNECTION;
    public static String E_MSG_UNABLE_RECONNECT;
    public static String E_MSG_SERVER_CONNECTION_LOST;
    public static String E_MSG_INIT_SESSION;
    public static String MSG_CANT_LOGOUT;
    public static String E_MSG_MODULE_INIT_FAILED;
    public static String E_MSG_OPEN_DICOM_FILE;
    public static String MSG_CONTINUE_IMPORT;
    public static String T_CHOOSE_EXPORT_FOLDER;
    public static String L_IMPORT_CADCAM_CASES;
    public static String L_DAYS_LEFT_TO_ACTIVATE;
    public static String MSG_LICENSE_MUST_BE_ACTIVATED;
    public static String T_CANT_EXIT_ROMEXIS;
    public static String L_IMPORT_SMILE_DESIGN_CASE;
    public static String L_IMPORT_CLOUD_CASE;
    public static String L_EXPORT_CADCAM_CASE;

    /**
     * This is the base name of the message bundle, in dotted, fully qualified form matching this
     * class's own package and simple name. Being package-private, it is readable by other classes
     * in belsatec.res.app. It is a compile-time constant declared before the static block, so it
     * already holds its value when reload first runs and never reaches getResBundle as null.
     */
    static final String MESSAGE_FILE = "belsatec.res.app.ResApp";

    static {
        // This runs once, during class initialization. The JVM completes it before any other class
        // can read the text fields, so no caller sees them unfilled unless it reaches them from
        // within this initialization. If reload throws an unchecked exception here, initialization
        // fails with ExceptionInInitializerError, and later uses of ResApp in this class loader
        // get NoClassDefFoundError.
        reload();
    }

    /**
     * The only constructor is private, so ResApp cannot be instantiated or subclassed from outside
     * the class; every member is used statically.
     */
    private ResApp() {
    }

    /**
     * Refills every text field from the bundle. It fetches the bundle once through the inherited
     * getResBundle, then performs one getResString lookup per field, with the key equal to the
     * field name. It can be called again after class initialization to overwrite the current
     * values. Which locale or file that later call picks is decided by getResBundle, not here.
     */
    public static void reload() {
        // The bundle is fetched once and reused for every lookup below, rather than being resolved
        // again from the base name for each key.
        ResourceBundle resBundle = getResBundle(MESSAGE_FILE);

        // Each lookup goes through the inherited getResString, which decides what a missing key
        // yields. The literal key is the only link to the bundle entry, so a misspelled key still
        // compiles.
        TIP_LOGIN = getResString(resBundle, "TIP_LOGIN");
        TIP_LOGOUT = getResString(resBundle, "TIP_LOGOUT");
        TIP_ADMIN = getResString(resBundle, "TIP_ADMIN");
        TIP_PATIENTS = getResString(resBundle, "TIP_PATIENTS");
        TIP_FILES = getResString(resBundle, "TIP_FILES");
        TIP_APP_BOOK = getResString(resBundle, "TIP_APP_BOOK");

        TIP_CLINIC = getResString(resBundle, "TIP_CLINIC");

        TIP_RECORD = getResString(resBundle, "TIP_RECORD");
        TIP_XRAY = getResString(resBundle, "TIP_XRAY");
        TIP_IMG3D = getResString(resBundle, "TIP_IMG3D");
        TIP_IMPLANT = getResString(resBundle, "TIP_IMPLANT");
        TIP_EDU = getResString(resBundle, "TIP_EDU");

        TIP_RADIOLOGY = getResString(resBundle, "TIP_RADIOLOGY");
        TIP_CADCAM = getResString(resBundle, "TIP_CADCAM");
        TIP_SMILEDESIGN = getResString(resBundle, "TIP_SMILEDESIGN");
        TIP_FLOORPLAN = getResString(resBundle, "TIP_FLOORPLAN");
        TIP_DEV_MONITORING = getResString(resBundle, "TIP_DEV_MONITORING");
        TIP_ERGO_GRAPH = getResString(resBundle, "TIP_ERGO_GRAPH");
        TIP_LOG = getResString(resBundle, "TIP_LOG");
        TIP_DEV_SUMMARY = getResString(resBundle, "TIP_DEV_SUMMARY");
        TIP_INSTRUCTIONS = getResString(resBundle, "TIP_INSTRUCTIONS");

        TT_RECOVER_VOL = getResString(resBundle, "TT_RECOVER_VOL");
        TT_SELECT_PATIENT_FOR_RECOVERY = getResString(resBundle, "TT_SELECT_PATIENT_FOR_RECOVERY");

        TT_SELECT_IMG_IN_2DMODULE = getResString(resBundle, "TT_SELECT_IMG_IN_2DMODULE");

        L_FILE_MENU = getResString(resBundle, "L_FILE_MENU");
        L_EXIT_MENU = getResString(resBundle, "L_EXIT_MENU");
        L_EXIT_TEXT = getResString(resBundle, "L_EXIT_TEXT");
        L_EXIT_TITLE = getResString(resBundle, "L_EXIT_TITLE");
        L_IMPORT_DICOM = getResString(resBundle, "L_IMPORT_DICOM");
        L_IMPORT_DICOMDIR = getResString(resBundle, "L_IMPORT_DICOMDIR");
        L_MENU_CAPTURE = getResString(resBundle, "L_MENU_CAPTURE");
        L_RECOVER_VOL = getResString(resBundle, "L_RECOVER_VOL");
        L_PARTIAL_RECONSTRUCTION = getResString(resBundle, "L_PARTIAL_RECONSTRUCTION");
        L_RERECONSTRUCTION = getResString(resBundle, "L_RERECONSTRUCTION");

        // The assignment order differs from the declaration order: the license fields come before
        // TIP_SELECT_3D_MODULE here but after it in the declarations. This is harmless, because no
        // assignment reads another field.
        L_LICENSE_MANAGEMENT = getResString(resBundle, "L_LICENSE_MANAGEMENT");
        L_UPDATE_LICENSE = getResString(resBundle, "L_UPDATE_LICENSE");
        L_SHOW_INFO = getResString(resBundle, "L_SHOW_INFO");
        L_OPEN_IN_CLINIC_MONITORING = getResString(resBundle, "L_OPEN_IN_CLINIC_MONITORING");
        L_PAIRED_UNIT = getResString(resBundle, "L_PAIRED_UNIT");
        MSG_CHECK_LOCAL_UNIT_CONFIGURATION = getResString(resBundle, "MSG_CHECK_LOCAL_UNIT_CONFIGURATION");

        TIP_SELECT_3D_MODULE = getResString(resBundle, "TIP_SELECT_3D_MODULE");
        TIP_SELECT_IMAGING_MODULE = getResString(resBundle, "TIP_SELECT_IMAGING_MODULE");
        TIP_RECOVER_SMARTPAN = getResString(resBundle, "TIP_RECOVER_SMARTPAN");

        L_IMPORT_VOLUME = getResString(resBundle, "L_IMPORT_VOLUME");
        L_IMPORT_DDX_CASE = getResString(resBundle, "L_IMPORT_DDX_CASE");
        L_IMPORT_FROM_FOLDER = getResString(resBundle, "L_IMPORT_FROM_FOLDER");
        L_RECOVER_SMARTPAN = getResString(resBundle, "L_RECOVER_SMARTPAN");
        L_MENU_EMAIL = getResString(resBundle, "L_MENU_EMAIL");
        L_ABOUT = getResString(resBundle, "L_ABOUT");
        L_FETCH_DATASET_FROM_RECO = getResString(resBundle, "L_FETCH_DATASET_FROM_RECO");
        L_SAVE_AS_DEFAULT_ENHANCEMENTS = getResString(resBundle, "L_SAVE_AS_DEFAULT_ENHANCEMENTS");

        L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE = getResString(resBundle, "L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE");

        L_LOAD_PROFACE_CALIBRATION_MODELS = getResString(resBundle, "L_LOAD_PROFACE_CALIBRATION_MODELS");
        L_SAVE_PROFACE_CALIBRATION = getResString(resBundle, "L_SAVE_PROFACE_CALIBRATION");

        MSG_3D_MODULE_NOT_INITIALIZED = getResString(resBundle, "MSG_3D_MODULE_NOT_INITIALIZED");
        MSG_2D_MODULE_NOT_INITIALIZED = getResString(resBundle, "MSG_2D_MODULE_NOT_INITIALIZED");
        MSG_FAILED_TO_RECOVER_VOLUME = getResString(resBundle, "MSG_FAILED_TO_RECOVER_VOLUME");

        MSG_FAILED_TO_IMPORT_RAW_VOLUME = getResString(resBundle, "MSG_FAILED_TO_IMPORT_RAW_VOLUME");
        MSG_FAILED_TO_SEND_EMAIL = getResString(resBundle, "MSG_FAILED_TO_SEND_EMAIL");

        T_CANNOT_SAVE_AUTO_ENHANCEMENTS = getResString(resBundle, "T_CANNOT_SAVE_AUTO_ENHANCEMENTS");

        MSG_USER_HAS_NO_RIGHTS = getResString(resBundle, "MSG_USER_HAS_NO_RIGHTS");

        MSG_OPEN_IMAGE_FIRST = getResString(resBundle, "MSG_OPEN_IMAGE_FIRST");
        MSG_OPEN_ONLY_ONE_IMAGE = getResString(resBundle, "MSG_OPEN_ONLY_ONE_IMAGE");
        MSG_ONLY_PAN_CEPH_INTRA = getResString(resBundle, "MSG_ONLY_PAN_CEPH_INTRA");
        MSG_BITDEPTHS_DONT_MATCH = getResString(resBundle, "MSG_BITDEPTHS_DONT_MATCH");
        L_DEFAULT_BIT_DEPTH = getResString(resBundle, "L_DEFAULT_BIT_DEPTH");
        MSG_SAVED_AS_CEPH_AUTO_ENH = getResString(resBundle, "MSG_SAVED_AS_CEPH_AUTO_ENH");
        MSG_SAVED_AS_INTRA_AUTO_ENH = getResString(resBundle, "MSG_SAVED_AS_INTRA_AUTO_ENH");
        MSG_SAVED_AS_PROSCAN_AUTO_ENH = getResString(resBundle, "MSG_SAVED_AS_PROSCAN_AUTO_ENH");

        MSG_SAVED_AS_TWAIN_AUTO_ENH = getResString(resBundle, "MSG_SAVED_AS_TWAIN_AUTO_ENH");
        MSG_SAVED_AS_PAN_BW_AUTO_ENH = getResString(resBundle, "MSG_SAVED_AS_PAN_BW_AUTO_ENH");
        MSG_SAVED_AS_PAN_AUTO_ENH = getResString(resBundle, "MSG_SAVED_AS_PAN_AUTO_ENH");
        MSG_FAILED_TO_SAVE_AUTO_ENH = getResString(resBundle, "MSG_FAILED_TO_SAVE_AUTO_ENH");

        T_PATIENTS = getResString(resBundle, "T_PATIENTS");
        T_FILES = getResString(resBundle, "T_FILES");
        T_BOOK = getResString(resBundle, "T_BOOK");
        T_RECORD = getResString(resBundle, "T_RECORD");
        T_XRAY = getResString(resBundle, "T_XRAY");
        T_IMG2D = getResString(resBundle, "T_IMG2D");
        T_IMG3D = getResString(resBundle, "T_IMG3D");
        T_CLINIC = getResString(resBundle, "T_CLINIC");
        T_EDU = getResString(resBundle, "T_EDU");
        T_LOGIN = getResString(resBundle, "T_LOGIN");
        T_LOGOUT = getResString(resBundle, "T_LOGOUT");
        T_ADMIN = getResString(resBundle, "T_ADMIN");

        T_CADCAM = getResString(resBundle, "T_CADCAM");
        T_SMILEDESIGN = getResString(resBundle, "T_SMILEDESIGN");
        T_FLOORPLAN = getResString(resBundle, "T_FLOORPLAN");
        T_DEV_MONITORING = getResString(resBundle, "T_DEV_MONITORING");
        T_ERGO_GRAPH = getResString(resBundle, "T_ERGO_GRAPH");
        T_LOG = getResString(resBundle, "T_LOG");
        T_DEV_SUMMARY = getResString(resBundle, "T_DEV_SUMMARY");
        T_INSTRUCTIONS = getResString(resBundle, "T_INSTRUCTIONS");

        L_CLOSE_PATIENT = getResString(resBundle, "L_CLOSE_PATIENT");
        TIP_CLOSE_PATIENT = getResString(resBundle, "TIP_CLOSE_PATIENT");
        TIP_CLOSE_PATIENT_OPEN = getResString(resBundle, "TIP_CLOSE_PATIENT_OPEN");
        L_PATIENT_ID_SHORT = getResString(resBundle, "L_PATIENT_ID_SHORT");
        L_PATIENT_CUR_OPENED_BY1 = getResString(resBundle, "L_PATIENT_CUR_OPENED_BY1");
        L_PATIENT_CUR_OPENED_BY2 = getResString(resBundle, "L_PATIENT_CUR_OPENED_BY2");
        L_UNKNOWN_USER = getResString(resBundle, "L_UNKNOWN_USER");
        L_UNKNOWN_WS = getResString(resBundle, "L_UNKNOWN_WS");

        MSG_STARTING_UP = getResString(resBundle, "MSG_STARTING_UP");
        MSG_MODULE_BUSY = getResString(resBundle, "MSG_MODULE_BUSY");
        T_CANT_CHANGE_MODULE = getResString(resBundle, "T_CANT_CHANGE_MODULE");
        E_MSG_LICENSE_READ_FAILED = getResString(resBundle, "E_MSG_LICENSE_READ_FAILED");
        MSG_NO_FREE_LICENSES = getResString(resBundle, "MSG_NO_FREE_LICENSES");
        T_CANT_GET_LICENSE = getResString(resBundle, "T_CANT_GET_LICENSE");

        MSG_SPLASH_INIT_UI = getResString(resBundle, "MSG_SPLASH_INIT_UI");
        MSG_SPLASH_INIT_MODULES = getResString(resBundle, "MSG_SPLASH_INIT_MODULES");

        T_ERROR_CONNECTING_TO_SERVER = getResString(resBundle, "T_ERROR_CONNECTING_TO_SERVER");
        T_LOGGING_IN = getResString(resBundle, "T_LOGGING_IN");
        T_UNABLE_LOGOUT = getResString(resBundle, "T_UNABLE_LOGOUT");
        T_MULTIPLE_CLIENTS = getResString(resBundle, "T_MULTIPLE_CLIENTS");
        T_LOW_MEMORY = getResString(resBundle, "T_LOW_MEMORY");
        T_IMPORT = getResString(resBundle, "T_IMPORT");

        T_CHOOSE_EXPORT_FOLDER = getResString(resBundle, "T_CHOOSE_EXPORT_FOLDER");
        L_IMPORT_CADCAM_CASES = getResString(resBundle, "L_IMPORT_CADCAM_CASES");

        L_TRAY_EXIT_CE = getResString(resBundle, "L_TRAY_EXIT_CE");
        L_TRAY_OPEN_CE = getResString(resBundle, "L_TRAY_OPEN_CE");

        L_DONT_WARN_AGAIN = getResString(resBundle, "L_DONT_WARN_AGAIN");
        L_TRY_TO_RECONNECT = getResString(resBundle, "L_TRY_TO_RECONNECT");
        L_LICENSED_TO = getResString(resBundle, "L_LICENSED_TO");
        L_INITIALIZING = getResString(resBundle, "L_INITIALIZING");
        MSG_MAX_NUM_USERS_REACHED = getResString(resBundle, "MSG_MAX_NUM_USERS_REACHED");
        MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS = getResString(resBundle, "MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS");
        MSG_WAIT = getResString(resBundle, "MSG_WAIT");
        MSG_SPLASH_CONNECTING_TO_SERVER = getResString(resBundle, "MSG_SPLASH_CONNECTING_TO_SERVER");
        MSG_LOW_MEMORY = getResString(resBundle, "MSG_LOW_MEMORY");
        E_MSG_SESSION_TIMED_OUT_BY_SERVER = getResString(resBundle, "E_MSG_SESSION_TIMED_OUT_BY_SERVER");
        E_MSG_REESTABLISH_CONNECTION = getResString(resBundle, "E_MSG_REESTABLISH_CONNECTION");
        E_MSG_UNABLE_RECONNECT = getResString(resBundle, "E_MSG_UNABLE_RECONNECT");
        E_MSG_SERVER_CONNECTION_LOST = getResString(resBundle, "E_MSG_SERVER_CONNECTION_LOST");

        E_MSG_INIT_SESSION = getResString(resBundle, "E_MSG_INIT_SESSION");
        MSG_CANT_LOGOUT = getResString(resBundle, "MSG_CANT_LOGOUT");

        E_MSG_MODULE_INIT_FAILED = getResString(resBundle, "E_MSG_MODULE_INIT_FAILED");

        E_MSG_OPEN_DICOM_FILE = getResString(resBundle, "E_MSG_OPEN_DICOM_FILE");

        MSG_CONTINUE_IMPORT = getResString(resBundle, "MSG_CONTINUE_IMPORT");

        L_DAYS_LEFT_TO_ACTIVATE = getResString(resBundle, "L_DAYS_LEFT_TO_ACTIVATE");

        MSG_LICENSE_MUST_BE_ACTIVATED = getResString(resBundle, "MSG_LICENSE_MUST_BE_ACTIVATED");

        T_CANT_EXIT_ROMEXIS = getResString(resBundle, "T_CANT_EXIT_ROMEXIS");

        L_IMPORT_SMILE_DESIGN_CASE = getResString(resBundle, "L_IMPORT_SMILE_DESIGN_CASE");
        L_IMPORT_CLOUD_CASE = getResString(resBundle, "L_IMPORT_CLOUD_CASE");
        // This is the last assignment. Together with the lines above, it gives every text field
        // declared in the class the result of its own lookup, so after reload returns none of them
        // has been skipped.
        L_EXPORT_CADCAM_CASE = getResString(resBundle, "L_EXPORT_CADCAM_CASE");
    }

    /**
     * Builds an icon from a file in this class's package. Class.getResource treats a name without
     * a leading slash as relative, so "tb_login.png" resolves to belsatec/res/app/tb_login.png on
     * the class path, while a name starting with / is taken from the class-path root. Any string
     * is accepted, not only the ICON_ constants.
     */
    public static ImageIcon loadIcon(String iconName) {
        // getResource returns null when no such resource exists, and that null is passed straight
        // to ImageFactory.loadIcon, which decides the outcome. Calling this static method
        // initializes ResApp if that has not yet happened, so the first icon load also runs reload
        // and reads the bundle.
        return ImageFactory.loadIcon(ResApp.class.getResource(iconName));
    }
}
