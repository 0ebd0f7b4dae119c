/*
 * Holds a fixed, static registry of license feature codes. Each code is an int constant, and the
 * static initializer builds one registered FeatureCode per init call, holding that int, a parent
 * value and a display text. The parent is either another code's int or a zero or negative
 * module-type marker. The same block fills a map from frontend code strings to ints, and one int
 * list per software id. valueOf and fromInt find instances by int, values(softwareID) turns a
 * software's list into instances, and getModuleFeatures finds the codes whose parent is this one.
 * Instances compare by int value.
 */
package obrera.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/* CLASS DECLARATOR */
public class FeatureCode
implements Comparable<FeatureCode>, Serializable {

/* GENERIC FIELDS */
    final public static int RX_ROMEXIS = 0;
    /**
     * The code values run densely from 0 to 57 and are used both as keys into m_Instances and as
     * the parent argument of init, which is how the module tree is expressed.
     */
    final public static int RX_3D_EXPLORER = 1;
    final public static int RX_3D_PANORAMIC_MODULE = 2;
    final public static int RX_3D_CROSS_SECTIONS_MODULE = 3;
    final public static int RX_3D_IMPLANT_MODULE = 4;
    final public static int RX_SIMPLANT_LAUNCH = 5;
    final public static int RX_PROCETA_LAUNCH = 6;
    final public static int RX_DICOM_PRINT = 7;
    final public static int RX_DICOM_FULL = 8;
    final public static int RX_DENTAL_RECORD_MODULE = 9;
    final public static int RX_CLINIC_MODULE = 10;
    final public static int RX_EDUCATION_MODULE = 11;
    final public static int RX_SCHEDULER_MODULE = 12;
    final public static int RX_MEDICAL_HISTORY = 13;
    final public static int RX_TREATMENT_PLANNING = 14;
    final public static int RX_MUCOSAL_CHARTING = 15;
    final public static int RX_EXTRAORAL_CHARTING = 16;
    final public static int RX_CUSTOM_REPORTS = 17;
    final public static int PM_PLANLINK_FOR_COMPACT_I = 18;
    final public static int PM_CLINIC_CARE_SOFTWARE = 19;
    final public static int RX_STUDIES = 20;
    final public static int RX_VIEWER_FULL = 21;
    final public static int RX_3D_TMJ_MODULE = 22;
    final public static int RX_JAPANESE = 23;
    final public static int RX_3D_TMJ_PLUS_IMPLANT_MODULE = 24;
    final public static int RX_RADIOLOGY_INTERPRETATION_MODULE = 25;
    final public static int RX_2D_IMPLANTS = 26;
    final public static int RX_3D_SURFACE_SCAN_MODULE = 27;
    final public static int RX_CLOUD_ACCESS = 28;
    final public static int RX_CEPH_MODULE = 29;
    final public static int RX_MEDICAL = 30;
    final public static int RX_PLANSCAN_LAUNCH = 31;
    final public static int RX_PLANCAD_LAUNCH = 32;
    final public static int RX_CLOUD_SUBSCRIPTION_MODULE = 33;
    final public static int RX_CLOUD_BRONZE = 34;
    final public static int RX_CLOUD_SILVER = 35;
    final public static int RX_CLOUD_GOLD = 36;
    final public static int RX_CLOUD_PLATINUM = 37;
    final public static int RX_CLOUD_DIAMOND = 38;
    final public static int RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR = 39;
    final public static int RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION = 40;
    final public static int RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION = 41;
    final public static int RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER = 42;
    final public static int RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER = 43;
    final public static int RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS = 44;
    final public static int RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS = 45;
    final public static int RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE = 46;
    final public static int RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR = 47;
    final public static int RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION = 48;
    final public static int RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION = 49;
    final public static int RX_HIDE_2D_IMAGING_MODULE = 50;
    final public static int RX_PLANCAD_STL_EXPORT_LIMITED = 51;
    final public static int RX_SMILEDESIGN_MODULE = 52;
    final public static int RX_SMILEDESIGN_STANDALONE = 53;
    final public static int RX_3D_SUPERIMPOSE_MODULE = 54;
    final public static int RX_3D_JAWTRACKING_MODULE = 55;
    final public static int RX_3D_TOOTH_SEGMENTATION = 56;
    final public static int RX_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED = 57;
    
/** All currently available frontend codes and their features. */
    private static Hashtable<String, Integer> m_FECodeMap;
/** All instances of this FeatureCode class.  */
    private static Hashtable<Integer, FeatureCode> m_Instances;
/** Software Identifiers and their module ids, their feature ids. */
    private static Vector<Vector<Integer>> m_SW_ModsAndFeats;
    /**
     * The per-software code lists are kept in separate fields only so the static block can fill
     * them before putting them into m_SW_ModsAndFeats; the outer vector holds references to these
     * same objects.
     */
    private static Vector<Integer> m_RX_ModsAndFeats;
    private static Vector<Integer> m_CC_ModsAndFeats;
    private static Vector<Integer> m_Viewer_ModsAndFeats;

/* MODULE TYPES */
    final public static int NUMBER_MODULE = 0;
    /**
     * These markers share the parent slot with real code values: NUMBER_MODULE is 0, which is also
     * the value of the root code, so a code whose parent is 0 counts as a module in isModule.
     */
    final public static int SITE_MODULE = -1;
    final public static int DATE_MODULE = -2;
    final public static int CLOUD_MODULE = -3;

/* MEMBER VARIABLES */
    /** Key of instance. */
    private final int m_Value;
    /** Module of feature. */
    private final int m_Module;
    /** Describes Feature. */
    private final String m_Text;

    static {
        // All tables must exist before the first init or initFE call below, since those helpers
        // put into m_Instances and m_FECodeMap directly; moving these lines down would throw
        // NullPointerException during class loading.
        m_FECodeMap             = new Hashtable<String, Integer>();
        m_Instances             = new Hashtable<Integer, FeatureCode>();
        m_SW_ModsAndFeats       = new Vector<Vector<Integer>>();
        m_RX_ModsAndFeats       = new Vector<Integer>();
        m_CC_ModsAndFeats       = new Vector<Integer>();
        m_Viewer_ModsAndFeats   = new Vector<Integer>();

    /* MODULES */
    /*         Value of the feature code.
     *          |         Parent module, or module type for top-level modules.
     *          |            |
     */      init(RX_3D_EXPLORER, RX_ROMEXIS, "3D Explorer");
             // Parent RX_3D_EXPLORER (1) makes these codes its features: for example,
             // RX_3D_PANORAMIC_MODULE gets module 1, so isModule is false for it, while
             // RX_3D_EXPLORER itself has parent 0 and isModule is true.
             init(RX_3D_PANORAMIC_MODULE, RX_3D_EXPLORER, "3D Panoramic Module");
             init(RX_3D_CROSS_SECTIONS_MODULE, RX_3D_EXPLORER, "3D Cross Sections Module");
             init(RX_3D_IMPLANT_MODULE, RX_3D_EXPLORER, "3D Implant Planning Module");
             init(RX_3D_TMJ_MODULE, RX_3D_EXPLORER, "3D TMJ Module");
             init(RX_3D_SURFACE_SCAN_MODULE, RX_3D_EXPLORER, "3D ProFace Module");
             init(RX_SIMPLANT_LAUNCH, RX_3D_EXPLORER, "Quick Launch for Simplant");
             init(RX_PROCETA_LAUNCH, RX_3D_EXPLORER, "Quick Launch for Procera");
             init(RX_3D_SUPERIMPOSE_MODULE,RX_3D_EXPLORER,"Superimpose Module");
             init(RX_3D_JAWTRACKING_MODULE,RX_3D_EXPLORER,"Jawtracking Module");
             init(RX_3D_TOOTH_SEGMENTATION,RX_3D_EXPLORER,"Tooth Segmentation");
             // The literal -1 here equals SITE_MODULE, so these codes are top-level modules of the
             // site type rather than features of another code.
             init(RX_DICOM_PRINT, -1, "DICOM Print");
             init(RX_DICOM_FULL, -1, "DICOM Full");
             init(RX_STUDIES, -1, "Studies");
             init(RX_2D_IMPLANTS,-1, "2D Implants");
             init(RX_RADIOLOGY_INTERPRETATION_MODULE,-1,"Radiology Interpretation Module");
             init(RX_JAPANESE,-1,"Japanese Language Support");
             init(RX_DENTAL_RECORD_MODULE, RX_ROMEXIS, "Digital Dental Record Module");
             // The literal 9 is the value of RX_DENTAL_RECORD_MODULE, so this code and the three
             // after it are its features; getModuleFeatures on that module returns 13, 14, 15 and
             // 16.
             init(RX_MEDICAL_HISTORY, 9, "Medical/Dental History");
             init(RX_TREATMENT_PLANNING, 9, "Treatment Planning");
             init(RX_MUCOSAL_CHARTING, 9, "Mucosal Charting");
             init(RX_EXTRAORAL_CHARTING, 9, "Extraoral Charting");
             init(RX_CLINIC_MODULE, RX_ROMEXIS, "Clinic Management Module");
             init(RX_EDUCATION_MODULE, RX_ROMEXIS, "Report Module");
             init(RX_CUSTOM_REPORTS, RX_EDUCATION_MODULE, "Custom Reports");
             init(RX_SCHEDULER_MODULE, RX_ROMEXIS, "Scheduler Module");
             init(RX_CLOUD_ACCESS,-1,"Taltalor Online");
             init(RX_CEPH_MODULE,RX_ROMEXIS,"Ceph Module");
             init(RX_MEDICAL,-1,"Medical Version");
             // DATE_MODULE (-2) as parent marks these three as top-level modules, and the
             // subscription codes registered further down point at them as their parents.
             init(RX_PLANSCAN_LAUNCH, DATE_MODULE, "PlanCAD Easy - Scan");
             init(RX_PLANCAD_LAUNCH, DATE_MODULE, "PlanCAD Easy - Design");
             init(RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, DATE_MODULE, "PlanCAD Easy - Scan+Design");
             init(RX_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED, -1, "Disable only STL transactions when PlanCAD license expires");
             init(RX_PLANCAD_STL_EXPORT_LIMITED, -1, "Deny CAD/CAM STL Export");
             /* CLINIC CARE SOFTWARE MODULES */
             init(PM_PLANLINK_FOR_COMPACT_I, RX_ROMEXIS, "PlanLink interface for Compact i unit");
             init(PM_CLINIC_CARE_SOFTWARE, RX_ROMEXIS, "Taltalor Romexis Clinic Edition software");
             /* VIEWER MODULES */
             init(RX_VIEWER_FULL,-1,"Romexis Viewer Full");
             // The literal -3 equals CLOUD_MODULE; the five level codes that follow use this
             // code's value (33) as their parent.
             init(RX_CLOUD_SUBSCRIPTION_MODULE, -3, "Romexis Cloud Subscription");
                  init(RX_CLOUD_BRONZE, RX_CLOUD_SUBSCRIPTION_MODULE, "Bronze level");
                  init(RX_CLOUD_SILVER, RX_CLOUD_SUBSCRIPTION_MODULE, "Silver level");
                  init(RX_CLOUD_GOLD, RX_CLOUD_SUBSCRIPTION_MODULE, "Gold level");
                  init(RX_CLOUD_PLATINUM, RX_CLOUD_SUBSCRIPTION_MODULE, "Platinum level");
                  init(RX_CLOUD_DIAMOND, RX_CLOUD_SUBSCRIPTION_MODULE, "Diamond level");
             // Each of these subscription codes takes one of the three DATE_MODULE codes as its
             // parent, so getModuleFeatures on that module lists the matching year or user
             // variants.
             init(RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR, RX_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 1st year subscription");
             init(RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION, RX_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 3 year subscription extension");
             init(RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION, RX_PLANSCAN_LAUNCH,"PlanCAD Easy - Scan only, 5 year subscription extension");
             init(RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER, RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Single user");
             init(RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER, RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Additional user");
             init(RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS, RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 5 users");
             init(RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS, RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 10 users");
             init(RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR, RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 1st year subscription");
             init(RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION, RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 3 year subscription extension");
             init(RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION, RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 5 year subscription extension");
             init(RX_HIDE_2D_IMAGING_MODULE, -1, "Hide 2D Imaging module from CAD/CAM only license");
             init(RX_SMILEDESIGN_MODULE, RX_ROMEXIS, "Smile Design Module license");
             init(RX_SMILEDESIGN_STANDALONE, RX_ROMEXIS, "Smile Design Standalone license");

    /* FRONTEND CODES */
    /*              Frontend Code
     *                 |        Feature or Module code that the string represents.
     *                 |            |
     */      initFE("FE001383", RX_ROMEXIS);
             // Several frontend strings may map to one code, as here where three map to the same
             // value; a repeated string key would overwrite the earlier mapping, because initFE
             // uses Hashtable.put.
             initFE("FE002426", RX_ROMEXIS);
             initFE("FE003692", RX_ROMEXIS);
             initFE("FE001386", RX_3D_EXPLORER);
             initFE("FE001390", RX_3D_EXPLORER);
             initFE("FE002425", RX_3D_EXPLORER);
             initFE("FE001388", RX_3D_PANORAMIC_MODULE);
             initFE("FE001387", RX_3D_CROSS_SECTIONS_MODULE);
             initFE("FE001389", RX_3D_IMPLANT_MODULE);
             initFE("FE002190", RX_3D_TMJ_MODULE);
             initFE("FE003028", RX_3D_SURFACE_SCAN_MODULE);
             initFE("FE002215", RX_3D_TMJ_PLUS_IMPLANT_MODULE);
             // RX_DICOM_FULL and RX_DICOM_PRINT each get two frontend strings, so getFECodes(8)
             // and getFECodes(7) each return a two-element list.
             initFE("FE001393", RX_DICOM_FULL);
             initFE("FE002018", RX_DICOM_FULL);
             initFE("FE001392", RX_SIMPLANT_LAUNCH);
             initFE("FE001394", RX_PROCETA_LAUNCH);
             initFE("FE001450", RX_DICOM_PRINT);
             initFE("FE002017", RX_DICOM_PRINT);
             initFE("FE001803", PM_CLINIC_CARE_SOFTWARE);
             initFE("FE001804", PM_PLANLINK_FOR_COMPACT_I);
             initFE("FE001833", RX_CLINIC_MODULE);
             initFE("FE002727", RX_2D_IMPLANTS);
             initFE("FE002728", RX_RADIOLOGY_INTERPRETATION_MODULE);
             initFE("FE003127", RX_CEPH_MODULE);
             initFE("FE003430", RX_CLOUD_SUBSCRIPTION_MODULE);
             initFE("FE003684", RX_CLOUD_BRONZE);
             initFE("FE003431", RX_CLOUD_SILVER);
             initFE("FE003432", RX_CLOUD_GOLD);
             initFE("FE003433", RX_CLOUD_PLATINUM);
             initFE("FE003434", RX_CLOUD_DIAMOND);
             initFE("FE003557", RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR);
             initFE("FE003559", RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION);
             initFE("FE003560", RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION);
             initFE("FE003678", RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER);
             initFE("FE003603", RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER);
             initFE("FE003598", RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS);
             initFE("FE003599", RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS);
             initFE("FE003561", RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR);
             initFE("FE003563", RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION);
             initFE("FE003564", RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION);
             initFE("FE003903", RX_SMILEDESIGN_MODULE);
             initFE("FE003904", RX_SMILEDESIGN_STANDALONE);
             initFE("FE003939", RX_3D_TOOTH_SEGMENTATION);
             initFE("FE003940", RX_3D_SUPERIMPOSE_MODULE);

    /* SOFTWARE (ROMEXIS, CLINIC CARE, etc...) */


    /* ROMEXIS */
             m_RX_ModsAndFeats.add(RX_3D_EXPLORER);
             // The order of these adds is the order in which values(0) returns the instances; it
             // is not sorted by code value.
             m_RX_ModsAndFeats.add(RX_3D_PANORAMIC_MODULE);
             m_RX_ModsAndFeats.add(RX_3D_CROSS_SECTIONS_MODULE);
             m_RX_ModsAndFeats.add(RX_3D_IMPLANT_MODULE);
             m_RX_ModsAndFeats.add(RX_3D_TMJ_MODULE);
             m_RX_ModsAndFeats.add(RX_SIMPLANT_LAUNCH);
             m_RX_ModsAndFeats.add(RX_PROCETA_LAUNCH);
             m_RX_ModsAndFeats.add(RX_DICOM_PRINT);
             m_RX_ModsAndFeats.add(RX_DICOM_FULL);
             m_RX_ModsAndFeats.add(RX_DENTAL_RECORD_MODULE);
             m_RX_ModsAndFeats.add(RX_CLINIC_MODULE);
             m_RX_ModsAndFeats.add(RX_EDUCATION_MODULE);
             m_RX_ModsAndFeats.add(RX_SCHEDULER_MODULE);
             m_RX_ModsAndFeats.add(RX_MEDICAL_HISTORY);
             m_RX_ModsAndFeats.add(RX_TREATMENT_PLANNING);
             m_RX_ModsAndFeats.add(RX_MUCOSAL_CHARTING);
             m_RX_ModsAndFeats.add(RX_EXTRAORAL_CHARTING);
             m_RX_ModsAndFeats.add(RX_CUSTOM_REPORTS);
             m_RX_ModsAndFeats.add(PM_PLANLINK_FOR_COMPACT_I);
             m_RX_ModsAndFeats.add(RX_STUDIES);
             m_RX_ModsAndFeats.add(RX_JAPANESE);
             m_RX_ModsAndFeats.add(RX_RADIOLOGY_INTERPRETATION_MODULE);
             m_RX_ModsAndFeats.add(RX_2D_IMPLANTS);
             m_RX_ModsAndFeats.add(RX_3D_SURFACE_SCAN_MODULE);
             m_RX_ModsAndFeats.add(RX_CLOUD_ACCESS);
             m_RX_ModsAndFeats.add(RX_CEPH_MODULE);
             m_RX_ModsAndFeats.add(RX_MEDICAL);
             m_RX_ModsAndFeats.add(RX_CLOUD_SUBSCRIPTION_MODULE);
             m_RX_ModsAndFeats.add(RX_CLOUD_BRONZE);
             m_RX_ModsAndFeats.add(RX_CLOUD_SILVER);
             m_RX_ModsAndFeats.add(RX_CLOUD_GOLD);
             m_RX_ModsAndFeats.add(RX_CLOUD_PLATINUM);
             m_RX_ModsAndFeats.add(RX_CLOUD_DIAMOND);
             m_RX_ModsAndFeats.add(RX_PLANSCAN_LAUNCH);
             m_RX_ModsAndFeats.add(RX_PLANCAD_LAUNCH);
             m_RX_ModsAndFeats.add(RX_PLANCAD_STL_EXPORT_LIMITED);
             m_RX_ModsAndFeats.add(RX_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED);
             m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR);
	           m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION);
             m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION);
             m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER);
        	   m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER);
        	   m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS);
        	   m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS);
             m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR);
             m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION);
             m_RX_ModsAndFeats.add(RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION);
             m_RX_ModsAndFeats.add(RX_HIDE_2D_IMAGING_MODULE);
             m_RX_ModsAndFeats.add(RX_SMILEDESIGN_MODULE);
             m_RX_ModsAndFeats.add(RX_SMILEDESIGN_STANDALONE);

        /* COMPACT/CLINIC CARE */

             m_CC_ModsAndFeats.add(PM_CLINIC_CARE_SOFTWARE);

        /* VIEWER */
             m_Viewer_ModsAndFeats.add(RX_VIEWER_FULL);
             
    /* IDENTIFIERS */
    /*                          Index is the software identifier,
     *                              |         Vector with module ids/features.
     *                              |            |
     */         m_SW_ModsAndFeats.add(m_RX_ModsAndFeats);
                // Positions in this vector are software ids, so the adds must stay in this order:
                // 0, 1, 2 and 3 match the SOFTWARE_ID constants in LicenseConstants.
                m_SW_ModsAndFeats.add(m_CC_ModsAndFeats);
                m_SW_ModsAndFeats.add(m_Viewer_ModsAndFeats);
                // Index 3 holds the very same vector object as index 0, so values(3) yields the
                // same codes as values(0), and adding to either list changes both.
                m_SW_ModsAndFeats.add(m_RX_ModsAndFeats);                // Demo

    }

    /** Initialize a new instance of the class.
     */
    private static void init(final int value, final int module, final String text) { m_Instances.put(value, new FeatureCode(value, module, text)); }

    /** Initialize Frontend Codes.
     */
    private static void initFE(final String FE, final int featureCode) { m_FECodeMap.put(FE, featureCode); }

    /* STATIC METHODS */
    /**
     *
     * @param value feature code value
     * @return code text
     */
    public static String getText(final int value) {
        // fromInt returns null for an unregistered int, so reading m_Text throws
        // NullPointerException; it is caught here, the trace is printed and an empty string is
        // returned, as with getText(100).
        try { return FeatureCode.fromInt(value).m_Text; }
        catch (NullPointerException ex) { ex.printStackTrace(); return ""; }
    }

    /**
     * @param featureCode (int)
     * @return frontend codes
     */
    public static LinkedList<String> getFECodes(final int featureCode) {
        // A new list is built on each call, so callers may change the result without touching the
        // shared map.
        LinkedList<String> feCodes = new LinkedList<String>();

        // containsValue scans the whole map; when no frontend string maps to the code, the loop is
        // skipped and an empty list is returned. The order of the keys found follows Hashtable
        // iteration and is not defined.
        if (m_FECodeMap.containsValue(featureCode))
        for (Map.Entry<String, Integer> entry : m_FECodeMap.entrySet())
        if (entry.getValue() == featureCode)
        feCodes.add(entry.getKey());

        return feCodes;
    }

    /**
     *
     * @param value
     * @return Instance for the int value.
     * @throws IllegalArgumentException
     */
    public static FeatureCode valueOf(final int value) {
        // Unlike fromInt, this fails loudly: valueOf(100) throws IllegalArgumentException because
        // no init call registered 100.
        if (!m_Instances.containsKey(value))
        throw new IllegalArgumentException("FeatureCode: no instance for int value, " + value);

        return m_Instances.get(value);
    }

    /**
     *
     * @param value
     * @return Instance for the int value. If value is invalid, returns null.
     */
    public static FeatureCode fromInt(final int value) throws NullPointerException {
        // Returns null rather than throwing for an unregistered int; the declared
        // NullPointerException is only thrown by callers that dereference the result.
        return m_Instances.get(value);
    }

    /**
     * @return All instances of this Class with specified software Identifier.
     * @param softwareID
     */
    public static LinkedList<FeatureCode> values(int softwareID) {
           // The id must be 0 to 3, the four vectors added in the static block; Vector.get throws
           // ArrayIndexOutOfBoundsException for any other index, including SOFTWARE_ID_NULL (-1).
           Vector<Integer> vmfs = m_SW_ModsAndFeats.get(softwareID);
    
           if (vmfs == null) System.out.println("FeatureCode:values - softwareID is not valid.");

           LinkedList<FeatureCode> lmfs = new LinkedList<FeatureCode>();
           
           // Ints with no registered instance are skipped, so the result can be shorter than the
           // list but keeps its order.
           for (int i = 0; i < vmfs.size(); i++) {
                FeatureCode fc = m_Instances.get(vmfs.get(i));
                if (fc != null) { lmfs.add(fc); }
           }

           return lmfs;
    }

    /* NON-STATICS */
    /**
     *
     * @param value
     * @param module
     * @param text
     */
    public FeatureCode(final int value, final int module, final String text) {
        // Instances built directly through this public constructor are not put into m_Instances;
        // only init registers them, so valueOf, fromInt and getModuleFeatures never see them.
        m_Value = value;
        m_Module = module;
        m_Text = text;
    }

    /**
     * @return integer value of feature code
     */
    public int intValue() { return m_Value; }

    /**
     * @return whether feature code is a module
     */
    public boolean isModule() { return (m_Module == NUMBER_MODULE || m_Module == SITE_MODULE || m_Module == DATE_MODULE); }

    /**
     * @return module type -1=Site 0=Number or other module type >0=Feature
     */
    public int getModuleType() { return m_Module; }

    /**
     * @return module value
     */
    public int getModuleInt() { return m_Module; }

    /**
     * @return feature code description
     */
    public String toString() { return m_Text; 
    }
    /**
     * @return feature codes that use this module
     */
    public LinkedList<FeatureCode> getModuleFeatures() {
      // Works for any instance by scanning every registered code, so the cost grows with the
      // registry size rather than the number of children.
      LinkedList<FeatureCode> features = new LinkedList<FeatureCode>();

      for (Map.Entry<Integer, FeatureCode> entry : m_Instances.entrySet()) {
          FeatureCode fc = entry.getValue();
          // Matches on the parent slot: for RX_3D_EXPLORER (1) this collects the ten codes
          // registered with parent 1.
          if (fc.m_Module == m_Value) features.add(fc);
      }

      // Hashtable iteration order is not defined, so sorting by compareTo gives a stable ascending
      // result: for value 1 that is 2, 3, 4, 5, 6, 22, 27, 54, 55, 56.
      Collections.sort(features);

      return features;
    }

    /**
     * Orders by plain subtraction of the int values, for example 3 against 22 gives -19; with
     * registered codes between 0 and 57 the difference cannot overflow.
     */
    public int compareTo(FeatureCode other) { return m_Value - other.m_Value; }
}
