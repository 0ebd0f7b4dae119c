/*
 * Holds integer setting keys and fixed option values, plus a store of setting values kept in three
 * static arrays, one each for ints, strings and doubles, indexed directly by key number. The
 * replace methods write a value and grow the matching array to exactly key+1 slots when the key
 * does not fit. The get methods read a slot and fall back to the caller's default. Until a replace
 * method has run for a type, that type's array is null and its getter only returns the default. A
 * getter that finds an empty slot inside the array writes its default there, so the first default
 * used for a key sticks.
 */
package jallanex.res;

/**
 * The constructor is private and every member is static, so the class is used only through its
 * static fields and methods.
 */
public final class RxSettings 
{
    /**
     * Each key is both a name and an array index: storing key 16 needs an array of at least 17
     * entries. Two keys with the same number in one array share a slot.
     */
    public static final int KEY_GN_SEC_UID_REQUIRED                     = 1;
    public static final int KEY_GN_SEC_MIN_PWD_LENGTH                   = 2;
    public static final int KEY_GN_SEC_MAX_PWD_AGE                      = 3;
    public static final int KEY_GN_SEC_SWIPE_CARD_UID_BEG_COL           = 4;
    public static final int KEY_GN_SEC_SWIPE_CARD_UID_END_COL           = 5;
    public static final int KEY_GN_SEC_SWIPE_CARD_UID_TRACK_NO          = 6;
    public static final int KEY_GN_SEC_AUID_REQUIRED                    = 7;
    public static final int KEY_GN_SEC_SWIPE_CARD_PASSWORD_BEG_COL      = 8;
    public static final int KEY_GN_SEC_SWIPE_CARD_PASSWORD_END_COL      = 9;
    public static final int KEY_GN_SEC_SWIPE_CARD_PASSWORD_TRACK_NO     = 10;
    public static final int KEY_GN_SEC_SWIPE_REQUIRED_LOGIN             = 11;
    public static final int KEY_GN_SEC_SWIPE_REQUIRED_APPROVAL          = 12;
    public static final int KEY_GN_SEC_SHOW_USERNAME_IN_TITLEBAR        = 13;
    public static final int KEY_GN_SEC_SHOW_INSTANCE_IN_TITLEBAR        = 14;
    public static final int KEY_GN_SEC_ALLOW_MORE_THAN_ONE_INSTANCE     = 15;
    public static final int KEY_GS_INSTANCE_NAME                        = 16;

    public static final int KEY_GN_PERSON_NAME_FORMAT                   = 50;
    public static final int KEY_GN_PERSON_NAME_DISPLAY_ORDER            = 51; // Order of First and Last names
    public static final int KEY_GN_PERSON_ID_USAGE                      = 52; // [AutoNo, External, Other]
    public static final int KEY_GN_PATIENT_ACCESS_REASON_REQUIRED       = 53;
    public static final int KEY_GN_PATIENT_SELECT_ALL_WARNING           = 54;
    public static final int KEY_GN_PATIENT_ID_SORTING                   = 55;

    /**
     * Numbering jumps from 55 to 60. Gaps cost only empty slots, because an array is sized by the
     * largest key stored, not by how many keys exist.
     */
    public static final int KEY_GS_ENV_LANGUAGE                         = 60;
    public static final int KEY_GS_ENV_COUNTRY                          = 61;
    
    /**
     * Registration keys take 100 to 107 with no gaps.
     */
    public static final int KEY_GN_REG_TOOTH_ID_SYSTEM                  = 100;
    public static final int KEY_GN_REG_SHOW_STATE                       = 101;
    public static final int KEY_GN_REG_SHOW_PIN                         = 102;
    public static final int KEY_GS_REG_STATE_LABEL                      = 103;
    public static final int KEY_GS_REG_PIN_LABEL                        = 104;
    public static final int KEY_GN_REG_PIN_CHECK_FOR_EXT_ID             = 105;
    public static final int KEY_GS_REG_PROMODEL_PRICE_LIST              = 106;
    public static final int KEY_GS_REG_PIN_CHECK_COUNTRY                = 107;
    
    /**
     * The PAN, CEPH and INTRA blocks start 15 apart, at 110, 125 and 140, and keep the same order,
     * so matching settings sit at the same offset: JPEG quality is 113, 128 and 143. Only PAN also
     * has 121 after despeckle.
     */
    public static final int KEY_GN_PAN_BITS_PER_PIXEL                   = 110;
    public static final int KEY_GN_PAN_RESOLUTION_MODE                  = 111;
    public static final int KEY_GN_PAN_FORMAT                           = 112;
    public static final int KEY_GN_PAN_JPEG_QUALITY                     = 113;
    public static final int KEY_GD_PAN_AUTOLEVEL_MIN_PCT                = 114;
    public static final int KEY_GD_PAN_AUTOLEVEL_MAX_PCT                = 115;
    public static final int KEY_GD_PAN_AUTOLEVEL_GAMMA                  = 116;
    public static final int KEY_GN_PAN_AUTO_SHARPEN                     = 117; //0-no, 1-light, 2-normal, 3-strong
    public static final int KEY_GN_PAN_AUTO_SHARPEN_RADIUS              = 118; //unsigned, either 1 or 2
    public static final int KEY_GD_PAN_AUTO_SHARPEN_AMOUNT              = 119; //unsigned, 0.1 (light) to 0.9 (strong)
    public static final int KEY_GN_PAN_AUTO_DESPECLE                    = 120; //boolean
    public static final int KEY_GN_PAN_SAVE_AUTOFOCUS                   = 121; //0-no, 1-yes
    
    public static final int KEY_GN_CEPH_BITS_PER_PIXEL                  = 125;
    public static final int KEY_GN_CEPH_RESOLUTION_MODE                 = 126;  //0-don't touch, 1-48, 2-100, 3-200 dpi
    public static final int KEY_GN_CEPH_FORMAT                          = 127;
    public static final int KEY_GN_CEPH_JPEG_QUALITY                    = 128;
    public static final int KEY_GD_CEPH_AUTOLEVEL_MIN_PCT               = 129;
    public static final int KEY_GD_CEPH_AUTOLEVEL_MAX_PCT               = 130;
    public static final int KEY_GD_CEPH_AUTOLEVEL_GAMMA                 = 131;
    public static final int KEY_GN_CEPH_AUTO_SHARPEN                    = 132; //0-no, 1-light, 2-normal, 3-strong
    public static final int KEY_GN_CEPH_AUTO_SHARPEN_RADIUS             = 133; //unsigned, either 1 or 2
    public static final int KEY_GD_CEPH_AUTO_SHARPEN_AMOUNT             = 134; //unsigned, 0.1 (light) to 0.9 (strong)
    public static final int KEY_GN_CEPH_AUTO_DESPECLE                   = 135; //boolean

    public static final int KEY_GN_INTRA_BITS_PER_PIXEL                 = 140;
    public static final int KEY_GN_INTRA_RESOLUTION_MODE                = 141;  //0-don't touch, 1-535, 2-1070 dpi
    public static final int KEY_GN_INTRA_FORMAT                         = 142;
    public static final int KEY_GN_INTRA_JPEG_QUALITY                   = 143;
    public static final int KEY_GD_INTRA_AUTOLEVEL_MIN_PCT              = 144;
    public static final int KEY_GD_INTRA_AUTOLEVEL_MAX_PCT              = 145;
    public static final int KEY_GD_INTRA_AUTOLEVEL_GAMMA                = 146;
    public static final int KEY_GN_INTRA_AUTO_SHARPEN                   = 147; //0-no, 1-light, 2-normal, 3-strong
    public static final int KEY_GN_INTRA_AUTO_SHARPEN_RADIUS            = 148; //unsigned, either 1 or 2
    public static final int KEY_GD_INTRA_AUTO_SHARPEN_AMOUNT            = 149; //unsigned, 0.1 (light) to 0.9 (strong)
    public static final int KEY_GN_INTRA_AUTO_DESPECLE                  = 150; //boolean

    /**
     * The bitewing keys run from 155 to 159 and hold only gamma, sharpening and despeckle, with no
     * format or quality keys of their own.
     */
    public static final int KEY_GD_PAN_BITEWING_AUTOLEVEL_GAMMA         = 155;
    public static final int KEY_GN_PAN_BITEWING_AUTO_SHARPEN            = 156; //0-no, 1-light, 2-normal, 3-strong
    public static final int KEY_GN_PAN_BITEWING_AUTO_SHARPEN_RADIUS     = 157; //unsigned, either 1 or 2
    public static final int KEY_GD_PAN_BITEWING_AUTO_SHARPEN_AMOUNT     = 158; //unsigned, 0.1 (light) to 0.9 (strong)
    public static final int KEY_GN_PAN_BITEWING_AUTO_DESPECLE           = 159; //boolean
    
    public static final int KEY_GN_CAM_FORMAT                           = 162; // Color Photo
    /**
     * Because this shares 143 with the intra key, a replaceGN on either name overwrites the other,
     * and getGN on either returns whatever was stored last at 143.
     */
    public static final int KEY_GN_CAM_JPEG_QUALITY                     = 143; // same as KEY_GN_INTRA_JPEG_QUALITY

    /**
     * DICOM keys fill 170 to 179 here; more follow at 188, 189 and 1200 to 1202.
     */
    public static final int KEY_GN_DICOM_DEFAULT_STORAGE_AE             = 170;
    public static final int KEY_GN_DICOM_DEFAULT_PRINTER_AE             = 171;
    public static final int KEY_GN_DICOM_DEFAULT_WORKLIST_AE            = 172;
    public static final int KEY_GN_DICOM_DEFAULT_QR_AE                  = 173;
    public static final int KEY_GS_DICOM_SERVER_SCU_AE                  = 174;
    public static final int KEY_GN_DICOM_AUTO_STORAGE                   = 175;
    public static final int KEY_GN_DICOM_DEFAULT_CHARACTER_SET          = 176;
    public static final int KEY_GN_DICOM_SC_TWO_ASSOCIATION_MODE        = 177;
    public static final int KEY_GN_DICOM_SC_PORT                        = 178;
    public static final int KEY_GN_DICOM_QR_PORT                        = 179;
    
    /**
     * Keys 180 to 185, placed between the two runs of DICOM keys.
     */
    public static final int KEY_GN_CBVT_DEFAULT_CONTRAST                = 180;
    public static final int KEY_GN_CBVT_DEFAULT_BRIGHTNESS              = 181;
    public static final int KEY_GD_CBVT_AUTOLEVEL_MIN_PCT               = 182;
    public static final int KEY_GD_CBVT_AUTOLEVEL_MAX_PCT               = 183;
    public static final int KEY_GD_CBVT_AUTOLEVEL_GAMMA                 = 184;
    public static final int KEY_GN_CBVT_DEFAULT_BITDEPTH                = 185;

    /**
     * DICOM numbering picks up again after the block at 180.
     */
    public static final int KEY_GN_DICOM_SC_TIMEOUT                     = 188;
    public static final int KEY_GS_DICOM_SERVER_SCP_AE                  = 189;
    
    public static final int KEY_GN_LT_ARCHIVE_ID                        = 190; // long-term archive id
    
    /**
     * Display keys take 200 to 205; 205 holds a string while the rest hold ints.
     */
    public static final int KEY_GN_COLOR_XRAY_BG                        = 200;
    public static final int KEY_GN_COLOR_PHOTO_BG                       = 201;
    public static final int KEY_GN_DEFAULT_FONT_SIZE                    = 202;
    public static final int KEY_GN_FONT_SIZE_ANNOTATION                 = 203;
    public static final int KEY_GN_FONT_SIZE_MEASUREMENT                = 204;
    public static final int KEY_GS_DEFAULT_FONT_NAME                    = 205;

    
    /**
     * Menu and approval keys begin at 300 and end at 341, with 306 to 310 and 321 to 329 left
     * unused.
     */
    public static final int KEY_GN_DR_SHOW_MENU_NUMBERS                 = 300;
    public static final int KEY_GN_DR_APPROVAL_EXPIRY_DAYS              = 301;
    public static final int KEY_GN_DR_APPROVAL_EXPIRY_HOURS             = 302;
    public static final int KEY_GN_DR_APPROVAL_SHOW_EVALUATION          = 303;
    public static final int KEY_GN_DR_APPROVAL_SHOW_FREE_EVALUATION     = 304;
    public static final int KEY_GN_DR_APPROVAL_ENFORCE_EVALUATION       = 305;
    /**
     * The ten evaluation keys are consecutive, so EVAL_n equals 310 + n: EVAL_7 is 317 and EVAL_10
     * is 320.
     */
    public static final int KEY_GN_DR_APPROVAL_EVAL_1                   = 311;
    public static final int KEY_GN_DR_APPROVAL_EVAL_2                   = 312;
    public static final int KEY_GN_DR_APPROVAL_EVAL_3                   = 313;
    public static final int KEY_GN_DR_APPROVAL_EVAL_4                   = 314;
    public static final int KEY_GN_DR_APPROVAL_EVAL_5                   = 315;
    public static final int KEY_GN_DR_APPROVAL_EVAL_6                   = 316;
    public static final int KEY_GN_DR_APPROVAL_EVAL_7                   = 317;
    public static final int KEY_GN_DR_APPROVAL_EVAL_8                   = 318;
    public static final int KEY_GN_DR_APPROVAL_EVAL_9                   = 319;
    public static final int KEY_GN_DR_APPROVAL_EVAL_10                  = 320;
    public static final int KEY_GN_DR_SHOW_MENU_TOOLTIPS                = 330;
    public static final int KEY_GN_DR_SHOW_ODONTOGRAM_TOOLTIPS          = 331;
    public static final int KEY_GN_DR_SHOW_MENU_GUIDANCE                = 332;
    public static final int KEY_GN_DR_SHOW_LARGE_PERIO                  = 333; //Boolean, 0 or 1
    public static final int KEY_GN_DR_CREATE_APPROVAL_NOTE              = 334;
    public static final int KEY_GN_DR_UNAPPROVAL_WARN                   = 335;
    public static final int KEY_GN_DR_CREATE_EXPORT_NOTE                = 336;
    public static final int KEY_GN_DR_CREATE_PRINTOUT_NOTE              = 337;
    public static final int KEY_GN_DR_ENABLE_2POINT                     = 338;
    public static final int KEY_GN_DR_ENABLE_4POINT                     = 339;
    public static final int KEY_GN_DR_ENABLE_6POINT                     = 340;
    public static final int KEY_GN_DR_LOCKOUT_DAYS                      = 341;
    
    /**
     * 402 and 403 are unused between the port key and the dispatch key.
     */
    public static final int KEY_GS_SMTP_SERVER_HOST_NAME                = 400; // Email
    public static final int KEY_GN_SMTP_SERVER_PORT_NUMBER              = 401;
    public static final int KEY_GN_EMAIL_DISPATCH_PERIOD                = 404; // Check interval to look for alerts
    public static final int KEY_GN_EMAIL_SAME_EVENT_PERIOD              = 405; // Timeout to receive similar alerts

    /**
     * Host name is a string and port an int, so they live in separate arrays even though their
     * numbers are adjacent.
     */
    public static final int KEY_GS_WEB_SERVER_HOST_NAME                 = 410;
    public static final int KEY_GN_WEB_SERVER_PORT_NUMBER               = 411;
    
    /**
     * Three flush-check keys; the value stored under 422 is meant to be combined from the
     * FLUSH_CHECK bit constants below.
     */
    public static final int KEY_GN_FLUSH_CHECK_ENABLED                  = 420;
    public static final int KEY_GN_FLUSH_CHECK_TIMELIMIT                = 421;
    public static final int KEY_GN_FLUSH_CHECK                          = 422;
    
    /**
     * Print keys start a new block at 500.
     */
    public static final int KEY_GN_PRINT_SHOW_CLIENT_LOGO               = 500;
    public static final int KEY_GN_PRINT_SHOW_ROMEXIS_LOGO              = 501;
    public static final int KEY_GN_PRINT_SHOW_FOOTER_LOGO               = 502;
    
    public static final int KEY_GN_PLANLINK_LOCK_UNIT                   = 600; // Right to lock
    
    /**
     * Event keys 610 to 613; their default values are the EVENT_FILTER, DIAGN_EVENTS and LOCK
     * constants further down.
     */
    public static final int KEY_GN_EVENT_FILTER							= 610;
    public static final int KEY_GN_EVENT_FILTER_MAX_TIME_DIFF 			= 611;
    public static final int KEY_GN_SAVE_DIAGN_EVENTS_TO_DB              = 612;
    public static final int KEY_GN_SEND_SERVICE_MODE_SETTINGS           = 613;
    
    /**
     * Stored as a string, so it uses the string array, which grows to 701 slots when this key is
     * written.
     */
    public static final int KEY_GS_TOOLBAR_SETTINGS                     = 700;
    
    /**
     * These are the largest keys. Writing any of them through replaceGN grows the int array to
     * 1203 slots and copies every earlier slot across.
     */
    public static final int KEY_GN_DICOM_SC_RETRY_STORAGE_FOR_FAILED    = 1200;
    public static final int KEY_GN_DICOM_SC_DELETE_SUCCESSFUL           = 1201;
    public static final int KEY_GN_DICOM_SC_DELETION_DELAY              = 1202;
    // Constants
    public static final int UID_AND_PWD_REQUIRED                        = 0;
    public static final int UID_REQUIRED                                = 1;
    public static final int UID_NOT_REQUIRED                            = 2;
    public static final int DEFAULT_UID_USAGE                           = UID_AND_PWD_REQUIRED;

    /**
     * Same numbering as the UID codes, kept as separate names.
     */
    public static final int AUID_AND_PWD_REQUIRED                       = 0;
    public static final int AUID_REQUIRED                               = 1;
    public static final int AUID_NOT_REQUIRED                           = 2;
    public static final int DEFAULT_AUID_USAGE                          = AUID_AND_PWD_REQUIRED;

    /**
     * Default is 0, the external id choice.
     */
    public static final int PID_EXTERNAL_ID                             = 0;
    public static final int PID_OTHER_PERSON_ID                         = 1;
    public static final int PID_AUTONUMBER                              = 2;
    public static final int DEFAULT_PID_USAGE                           = PID_EXTERNAL_ID;
        
    /**
     * Two choices; the default, 0, puts the last name first.
     */
    public static final int NAME_ORDER_LAST_FIRST                       = 0;
    public static final int NAME_ORDER_FIRST_LAST                       = 1;
    public static final int DEFAULT_NAME_ORDER                          = NAME_ORDER_LAST_FIRST;
    
    /**
     * Four sort choices from 0 to 3; the default, 0, keeps insertion order.
     */
    public static final int PID_SORT_INSERTION_ORDER                    = 0;
    public static final int PID_SORT_ALPHABETICAL                       = 1;
    public static final int PID_SORT_NUMERICAL                          = 2;
    public static final int PID_SORT_NUMERICAL_W_PREFIX                 = 3;
    public static final int DEFAULT_PID_SORT                            = PID_SORT_INSERTION_ORDER;
    
    /**
     * 1 is the default value for the show-PIN key 102.
     */
    public static final int DEFAULT_REG_SHOW_PIN                        = 1;
    
    /**
     * Two tooth numbering choices, 0 and 1.
     */
    public static final int TIDSYSTEM_FDI                               = 0;
    public static final int TIDSYSTEM_ADA                               = 1;
    
    /**
     * Quality values are ordered 70 < 80 < 95 < 100, so the default lies between the medium and
     * maximum values.
     */
    public static final int MIN_JPEG_QUALITY                            =  70;
    public static final int MED_JPEG_QUALITY                            =  80;
    public static final int MAX_JPEG_QUALITY                            =  100;
    public static final int DEFAULT_JPEG_QUALITY                        =  95;
    
    public static final int DEFAULT_COLOR_XRAY_BG                       = -13158596;
    
    /**
     * The minimum font size, 10, sits below the default of 12 declared further down.
     */
    public static final int MIN_FONT_SIZE                               =  10;

    /**
     * Client and server default AE titles are the same string.
     */
    public static final String DEFAULT_CLIENT_AE_TITLE                  = "ROMEXIS";
    public static final String DEFAULT_SERVER_AE_TITLE                  = "ROMEXIS";
    
    /**
     * Text format codes run from 0 to 5, with 0 meaning no formatting.
     */
    public static final int TFORMAT_NONE                                = 0;
    public static final int TFORMAT_FIRST_UPPER                         = 1; // first letter of text is uppercase
    public static final int TFORMAT_UPPER                               = 2; // all letters are uppercase
    public static final int TFORMAT_LOWER                               = 3; // all letters are lowercase
    public static final int TFORMAT_NUMERIC                             = 4; // only numeric characters
    public static final int TFORMAT_FLOAT                               = 5; // numeric characters + one decimal point
    

    
    public static final int DEFAULT_FONT_SIZE                           = 12;
    
    
    /**
     * Maximum password length is 10 and person id length is 20.
     */
    public static final int LEN_PWD_MAX = 10;
    public static final int LEN_PERSON_ID = 20;

    /**
     * Three choices from 0 to 2; the default, 0, saves all events.
     */
    public static final int DIAGN_EVENTS_SAVE_ALL                       = 0;
    public static final int DIAGN_EVENTS_DONT_SAVE_HELP_EVENTS          = 1;
    public static final int DIAGN_EVENTS_SAVE_NONE                      = 2;
    public static final int DEFAULT_SAVE_DIAGN_EVENTS                   = DIAGN_EVENTS_SAVE_ALL;
    
    /**
     * Three lock choices from 0 to 2, with a default of 0.
     */
    public static final int LOCK_NEVER                                  = 0;
    public static final int LOCK_ON_CLINIC_CARE_PROXY_SHUTDOWN          = 1;
    public static final int LOCK_ON_CLIENT_LOGOFF                       = 2;
    public static final int DEFAULT_LOCK_STATE                          = LOCK_NEVER;
    /**
     * Reuses LOCK_NEVER, so its value is 0, and it changes along with LOCK_NEVER.
     */
    public static final int DEFAULT_SEND_SERVICE_MODE_SETTINGS          = LOCK_NEVER;
    
    // Email
    public static final String DEFAULT_SMTP_HOST_NAME                   = "localhost";
    /**
     * 25 is the standard SMTP port.
     */
    public static final int DEFAULT_SMTP_PORT_NUMBER                    = 25;
    public static final int DEFAULT_EMAIL_DISPATCH_PERIOD               = 5; // minutes
    public static final int DEFAULT_EMAIL_SAME_EVENT_PERIOD             = 60; // minutes
    
    // Event filter constants
    public static final int EVENT_FILTER_NONE                           = 0; // Do not filter
    /**
     * The default filter is 1, the time interval filter, and its time limit is 2000 ms, which is
     * two seconds.
     */
    public static final int EVENT_FILTER_BY_TIME_INTERVAL               = 1; // Time interval based filter
    public static final int EVENT_FILTER_BY_LIST                        = 2;
    public static final int EVENT_FILTER_BY_LIST_AND_TIME               = 3;
    public static final int DEFAULT_EVENT_FILTER                        = EVENT_FILTER_BY_TIME_INTERVAL;
    public static final int DEFAULT_FILTER_MAX_TIME_DIFF               = 2000; // ms
    
    // Flush check constants
    public static final int FLUSH_CHECK_WCS                             = 0x01;
    public static final int FLUSH_CHECK_INSTR                           = 0x02;
    public static final int FLUSH_CHECK_WCS_AND_INSTR                   = FLUSH_CHECK_WCS | FLUSH_CHECK_INSTR;
    public static final int DEFAULT_FLUSH_CHECK                         = FLUSH_CHECK_WCS_AND_INSTR;
    /**
     * 7*24 gives 168 hours.
     */
    public static final int DEFAULT_FLUSH_CHECK_TIMELIMIT               = 7*24;// One week in hours
        
    // Setting values indexed by key
    private static Integer[] m_GlobalSettingsI;
    /**
     * Each array stays null until its replace method first runs; until then the getters skip it
     * and return the default.
     */
    private static String[] m_GlobalSettingsS;
    private static Double[] m_GlobalSettingsD;

    // c-tor
    private RxSettings() {}
    

    
    // Utility func
    public static double getGNasPct(int key, int defaultValue)
    {
        // The int goes through getGN, so an empty slot inside the array keeps the whole-number
        // default. Dividing by 100 turns 95 into 0.95.
        int val = getGN(key, defaultValue);
        return (double)val / 100.D; 
    }
    
    public static int getGN(int key, int defaultValue)
    {
        // Example: with an array of length 11 and slot 5 empty, getGN(5, 3) stores 3 and returns
        // it; a later getGN(5, 7) returns 3, not 7.
        int value = defaultValue;
        // The else binds to the inner if. A null array returns the default and stores nothing. A
        // key at or past the end returns the default without growing the array. A negative key
        // passes the length test, and the index then throws ArrayIndexOutOfBoundsException.
        if (m_GlobalSettingsI != null)
            if (key < m_GlobalSettingsI.length && m_GlobalSettingsI[key] != null)
                value = m_GlobalSettingsI[key].intValue();
            else if (key < m_GlobalSettingsI.length)
            {
                // Fill these values up with default
                m_GlobalSettingsI[key] = new Integer(defaultValue);
            }
        return value;
    }
    
    public static String getGS(int key, String defaultValue)
    {
        String value = defaultValue;
        // Same rules as getGN. A null default stores null, which leaves the slot empty, so the
        // next call returns its own default.
        if (m_GlobalSettingsS != null)
            if (key < m_GlobalSettingsS.length && m_GlobalSettingsS[key] != null)
                value = m_GlobalSettingsS[key];
            else if (key < m_GlobalSettingsS.length)
            {
                // Fill these values up with default
                m_GlobalSettingsS[key] = defaultValue;
            }
        return value;
    }
    
    public static double getGD(int key, double defaultValue)
    {
        double value = defaultValue;
        // Same rules as getGN: the first default used for an empty slot inside the array is stored
        // and wins over later defaults.
        if (m_GlobalSettingsD != null)
            if (key < m_GlobalSettingsD.length && m_GlobalSettingsD[key] != null)
                value = m_GlobalSettingsD[key].doubleValue();
            else if (key < m_GlobalSettingsD.length)
            {
                // Fill these values up with default
                m_GlobalSettingsD[key] = new Double(defaultValue);
            }
        return value;
    }
    
    public static void replaceGN(int key, int value)
    {
        // When the key does not fit, a new array of exactly key+1 slots replaces the old one
        // and every value stored before is copied into it.
        if (m_GlobalSettingsI == null || m_GlobalSettingsI.length < key+1 )
        {
            Integer[] settings = new Integer[key+1];
            if (m_GlobalSettingsI != null)
                System.arraycopy(m_GlobalSettingsI, 0, settings, 0, m_GlobalSettingsI.length);
            m_GlobalSettingsI = settings;
        }
        // A key that already fits writes in place with no copy: after replaceGN(1202, v),
        // replaceGN(5, w) only sets slot 5.
        m_GlobalSettingsI[key] = new Integer(value);
    }
    
    public static void replaceGS(int key, String value)
    {
        // Same reallocation rule as replaceGN: growing keeps all strings stored before.
        if (m_GlobalSettingsS == null || m_GlobalSettingsS.length < key+1 )
        {
            String[] settings = new String[key+1];
            if (m_GlobalSettingsS != null)
                System.arraycopy(m_GlobalSettingsS, 0, settings, 0, m_GlobalSettingsS.length);
            m_GlobalSettingsS = settings;
        }
        // A null value is stored as an empty slot, so the next getGS for this key writes its own
        // default there.
        m_GlobalSettingsS[key] = value;
    }
    
    public static void replaceGD(int key, double value)
    {
        // Same reallocation rule as replaceGN: growing keeps all doubles stored before.
        if (m_GlobalSettingsD == null || m_GlobalSettingsD.length < key+1 )
        {
            Double[] settings = new Double[key+1];
            if (m_GlobalSettingsD != null)
                System.arraycopy(m_GlobalSettingsD, 0, settings, 0, m_GlobalSettingsD.length);
            m_GlobalSettingsD = settings;
        }
        // The value is boxed into the slot; getGD returns it in place of any default from then on.
        m_GlobalSettingsD[key] = new Double(value);
    }

    /**
     * Calls replaceGN(10, 10), which allocates 11 slots, then replaceGN(11, 11), which reallocates
     * to 12 slots and keeps the value at key 10.
     */
    public static void main(String[] args)
    {
        replaceGN(10, 10);
        replaceGN(11, 11);
    
    }
}
