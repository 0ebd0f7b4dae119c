/*
 * Collects the numeric codes for working with the imaging library's image documents: short
 * parameter tag numbers (PTAG) that name a document property, the value groups those properties
 * take, device type ids, and int exposure program ids for each device family. Tags and value
 * groups are paired by the block headers and comments, for instance a DIDAPI_PTAG_JAW_SHAPE value
 * is read against the DIDAPI_PAN_JAW_FORM_ group. Nothing here computes anything. The only state
 * is m_SmartPanModes, a static Hashtable that the static initializer fills once at class load with
 * eight program ids and their display names.
 */
package sellemex.types;

import java.util.Hashtable;

/** Diagnostic Imaging DLL parameter list.
 */
public class DidapiParams
{

    /**
     *  SmartPan mode names, keyed by program id
     */
    public static Hashtable<Integer, String> m_SmartPanModes = new Hashtable<Integer, String>();

    /*******************************************************************\
    |**  DIDAPI_PTAG_PAN_IMAGE_RESOLUTION
    \*******************************************************************/
    public static final short NORMAL_RESOLUTION = 0;
    /**
     * These short values rise with resolution, from 0 for normal to 2 for high. The
     * DIDAPI_PAN_MODE_ group below runs the other way, 4 for normal and 2 for high. They are
     * separate codes, so converting from one group to the other needs an explicit mapping and
     * cannot reuse the number.
     */
    public static final short MEDIUM_RESOLUTION = 1;
    public static final short HIGH_RESOLUTION   = 2;

    /*******************************************************************\
    |**  DIDAPI_PTAG_PAN_MODE
    \*******************************************************************/
    public static final int DIDAPI_PAN_MODE_NORMAL_RESOLUTION  = 4;
    /**
     * Pan mode codes fall as resolution rises and start at 2, so 0 and 1 are not pan modes. The
     * value 2 is also HIGH_RESOLUTION in the group above, so a bare 2 does not show which group it
     * came from.
     */
    public static final int DIDAPI_PAN_MODE_MEDIUM_RESOLUTION  = 3;
    public static final int DIDAPI_PAN_MODE_HIGH_RESOLUTION    = 2;

    /*******************************************************************\
    |**  DIDAPI_PTAG_PAN_JAW_WIDTH
    \*******************************************************************/
    public static final int DIDAPI_PAN_JAW_WIDTH_NORMAL  = 0;
    /**
     * NORMAL is 0 in both the jaw width and the jaw form groups, so a zeroed field reads as the
     * normal setting. LARGE and NARROW are 1 and 2, which does not follow their size.
     */
    public static final int DIDAPI_PAN_JAW_WIDTH_LARGE   = 1;
    public static final int DIDAPI_PAN_JAW_WIDTH_NARROW  = 2;

    /*******************************************************************\
    |**  DIDAPI_PTAG_PAN_JAW_FORM
    \*******************************************************************/
    public static final int DIDAPI_PAN_JAW_FORM_NORMAL     = 0;
    /**
     * The three jaw form values run 0 to 2 with no gap. Both DIDAPI_PTAG_JAW_SHAPE and
     * DIDAPI_PTAG_F1_JAW_SHAPE point here.
     */
    public static final int DIDAPI_PAN_JAW_FORM_SQUARE     = 1;
    public static final int DIDAPI_PAN_JAW_FORM_PROTRUSIVE = 2;

    /*******************************************************************\
    |**  DIDAPI_PTAG_TOMO_JAW and DIDAPI_PTAG_CEPH_JAW
    \*******************************************************************/
    public static final int DIDAPI_TOMO_JAW_BOTH   = 2;
    /**
     * BOTH is 2 and is not a bit combination of UPPER (1) and LOWER (0), since 1 | 0 is 1. Test
     * for it by equality and not by masking.
     */
    public static final int DIDAPI_TOMO_JAW_UPPER  = 1;
    public static final int DIDAPI_TOMO_JAW_LOWER  = 0;

    /*******************************************************************\
    |**  DIDAPI_PTAG_TOMO_SIDE
    \*******************************************************************/
    public static final int DIDAPI_TOMO_JAW_SIDE_LEFT  = 0;
    /**
     * Only two sides are defined, 0 and 1. DIDAPI_PTAG_F1_SIDE refers to this group.
     */
    public static final int DIDAPI_TOMO_JAW_SIDE_RIGHT = 1;

    /*******************************************************************\
    |**  DIDAPI_PTAG_TOMO_IMAGE_SIZE
    \*******************************************************************/
    public static final int DIDAPI_TOMO_IMAGE_SIZE_STD  = 0;
    /**
     * STD is 0 and FULL is 1, so a zero value means standard size.
     */
    public static final int DIDAPI_TOMO_IMAGE_SIZE_FULL = 1;

    /*******************************************************************\
    |**  DIDAPI_PTAG_ORIENTATION
    \*******************************************************************/
    public static final int DIDAPI_ORIENTATION_UNKNOWN = 0;
    /**
     * The eight orientation codes run 0 to 7 with no gaps, and 0 means UNKNOWN. A value outside
     * 0..7 matches none of them.
     */
    public static final int DIDAPI_ORIENTATION_LEFT = 1;
    public static final int DIDAPI_ORIENTATION_LEFT_ANTERIOR  = 2;
    public static final int DIDAPI_ORIENTATION_LEFT_POSTERIOR = 3;
    /**
     * ANTERIOR_LEFT (4) and LEFT_ANTERIOR (2) are distinct codes, and so are POSTERIOR_LEFT (5)
     * and LEFT_POSTERIOR (3). Word order in the name matters when comparing.
     */
    public static final int DIDAPI_ORIENTATION_ANTERIOR_LEFT  = 4;
    public static final int DIDAPI_ORIENTATION_POSTERIOR_LEFT = 5;
    public static final int DIDAPI_ORIENTATION_POSTERIOR      = 6;
    public static final int DIDAPI_ORIENTATION_ANTERIOR       = 7;

    /*******************************************************************\
    |**  Ceph modes
    \*******************************************************************/
    public static final int DIDAPI_CEPH_LATERAL  = 1;
    /**
     * Ceph modes start at 1, and no constant is named for 0.
     */
    public static final int DIDAPI_CEPH_PA_OR_AP = 2;

    /*******************************************************************\
    |**  DIDAPI_PTAG_INTRA_MODE
    \*******************************************************************/
    public static final int DIDAPI_INTRA_MODE_NORMAL_RESOLUTION = 2;
    /**
     * Like the pan modes, the intra mode codes fall as resolution rises: NORMAL is 2 and HIGH is
     * 1.
     */
    public static final int DIDAPI_INTRA_MODE_HIGH_RESOLUTION   = 1;

    /*******************************************************************\
    |**  PT pixel depth data type for DIDAPI_Img2buf
    \*******************************************************************/
    public static final int DIDAPI_DEPTH_BYTE = 8;
    /**
     * Only two depths are named, 8 and 16, the bit widths of a byte and a 16-bit word.
     */
    public static final int DIDAPI_DEPTH_WORD = 16;

    //*******************************************************************
    //
    // SOIREDocRef PROPERTIES
    //
    //*******************************************************************

    public static final short DIDAPI_PTAG_KV                      =100;        /** 100 kv value - short [kV]                                               */
    /**
     * Tag numbers in this block are short and grouped by hundreds: 1xx for device and exposure
     * data, 2xx intra, 3xx ceph, 5xx sensor and processing, 6xx 3D and tomo, 7xx SmartPan, 1000 to
     * 1018 program and per-document data, 1100 to 1419 per-frame data, and 2000 for JPEG quality.
     * Every one fits in a short, whose maximum is 32767.
     */
    public static final short DIDAPI_PTAG_MA                      =101;        /** MA value - long [uA]                                                    */
    public static final short DIDAPI_PTAG_EXPTIME                 =102;        /** EXP time - short [ms]                                                   */
    public static final short DIDAPI_PTAG_MAGNIFICATION           =106;        /** Image magnification - double                                            */
    public static final short DIDAPI_PTAG_DAP                     =107;        /** X-ray dose - double  [Gy*m²]                                            */
    public static final short DIDAPI_PTAG_BINNING                 =108;        /** Returns the image binning factor used - short                           */
    public static final short DIDAPI_PTAG_X_RAY_DEVICE_ID         =109;        /** X-ray unit type - see DIDAPI_DEVICE_ ...                                */
    public static final short DIDAPI_PTAG_X_RAY_DEVICE_NAME       =110;        /** X-ray unit name [string]                                                */
    public static final short DIDAPI_PTAG_X_RAY_DEVICE_SW_VERSION =111;        /** X-ray device software version                                           */
    public static final short DIDAPI_PTAG_ORIENTATION             =112;        /** image orientation - see DIDAPI_ORIENTATION_ ... (above)                 */
    public static final short DIDAPI_PTAG_SENSOR_SW_VERSION       =120;        /** sensor firmware version [string]                                        */
    /**
     * The range 0..5 matches the six DIDAPI_INTRA_ cone constants further down, which run from 0
     * to 5.
     */
    public static final short DIDAPI_PTAG_INTRA_CONE_INDEX        =213;        /** for Intra Dixi 2 mode - short 0..5                                      */
    public static final short DIDAPI_PTAG_INTRA_LOADING_CALS      =214;        /** cals version string for Intra Dixi 2 mode                               */

    /**
     * Source order does not follow tag numbers here, because 200 is declared after 213 and 214.
     * Tag ranges cannot be found by reading the declarations in order.
     */
    public static final short DIDAPI_PTAG_SENSOR_TYPE             =200;        /** intra intrument: SENSOR_TYPE_INTRA0 = 0,
                                                                                 *                   SENSOR_TYPE_INTRA1 = 1
                                                                                 *                   SENSOR_TYPE_INTRA2 = 2
                                                                                 *                   not DIDAPI: SENSOR_TYPE_INTRA0_LONG_TUBUS_120 = 3,
                                                                                 *                   blocks of enum are used within uniform group of instruments
                                                                                 *                   (intra - pan - ceph - tomo) */

    public static final short DIDAPI_PTAG_CEPH_PROG               =300;
    /**
     * Tags 500 to 512 form an unbroken run of thirteen, from SENSOR_SERIALNUMBER to DIDAPI_INI.
     */
    public static final short DIDAPI_PTAG_SENSOR_SERIALNUMBER     =500;
    public static final short DIDAPI_PTAG_GAMMA_USED              =501;
    public static final short DIDAPI_PTAG_CLIP_HIGH_LEVEL         =502;
    public static final short DIDAPI_PTAG_CLIP_LOW_LEVEL          =503;
    public static final short DIDAPI_PTAG_HIGHEST_VALUE           =504;
    public static final short DIDAPI_PTAG_LOG_USED                =505;        /** before log gamma table is processed                   */
    public static final short DIDAPI_PTAG_S_CURVE_AFTER_LOG       =506;        /** if used S curve (part of log process, see above)       */
    public static final short DIDAPI_PTAG_LUT_SHIFT               =507;
    public static final short DIDAPI_PTAG_EQN                     =508;
    public static final short DIDAPI_PTAG_SENSITIVITY             =509;
    public static final short DIDAPI_PTAG_D                       =510;
    public static final short DIDAPI_PTAG_DICE_USED               =511;
    public static final short DIDAPI_PTAG_DIDAPI_INI              =512;

    /**
     * Tags 600 to 607 form one unbroken run. The exposure and dose tags 603 (MAS) and 604 (CTDI)
     * sit inside this 3D group and not among the 1xx exposure tags.
     */
    public static final short DIDAPI_PTAG_3D_TARGET               =600;        /** anatomic target - TOMO DMM                           */
    public static final short DIDAPI_PTAG_3D_XPOS                 =601;        /** slice position for TOMO DMM                          */
    public static final short DIDAPI_PTAG_3D_YPOS                 =602;        /** slice position for TOMO DMM                          */
    public static final short DIDAPI_PTAG_MAS                     =603;        /** [mAs]                                                */
    public static final short DIDAPI_PTAG_CTDI                    =604;        /** CT dose index                                        */
    public static final short DIDAPI_PTAG_3D_REC_PC_IMAGE_ID      =605;        /** rendered image id                                    */
    public static final short DIDAPI_PTAG_ARTEFACT_REMOVAL_USED   =606;        /** short [bool] was artefact removal enabled            */
    public static final short DIDAPI_PTAG_ARTEFACT_REMOVAL_LEVEL_USED  =607;   /** Removal level - short 0 .. 4                         */

    public static final short DIDAPI_PTAG_SMARTPAN_UI             = 700;      /** Document contains the smartpan UI XML        */
    public static final short DIDAPI_PTAG_NUM_LAYERS              = 701;      /** Document contains number of PanoLayer Images */
    /**
     * The distance is stored in hundredths of a millimetre, so a value of 1250 stands for 12.5 mm.
     */
    public static final short DIDAPI_PTAG_LAYER_DISTANCE          = 702;      /** short distance between holding template
                                                                                 * and specified layer [1/100 mm]
                                                                                 * smartpan only                          */
    public static final short DIDAPI_PTAG_SMART_PAN               = 703;      /** Document contains a SmartPan Panoramic       */

    /**
     * The value stored under this tag is one of the int DIDAPI_PROG_ ids at the end of the class,
     * even though the tag itself is a short. The tag number 1000 also equals several program ids,
     * but tag numbers and program ids are unrelated number spaces.
     */
    public static final short DIDAPI_PTAG_PROGRAM                 =1000;       /* see DIDAPI_PROG_ ...
                                                                     * hint: prefer sub names!                    */
    public static final short DIDAPI_PTAG_PROG_MAIN_NAME          =1001;       /* string, see documentation                  */
    public static final short DIDAPI_PTAG_PROG_SUB_NAME           =1002;       /* string, see documentation                  */
    /**
     * Per-frame tags are declared for four frames only, F1 to F4.
     */
    public static final short DIDAPI_PTAG_NUMBER_OF_FRAMES        =1003;       /* number of DICOM frames                     */

    public static final short DIDAPI_PTAG_JAW_SHAPE               =1004;       /* see DIDAPI_PAN_JAW_FORM_ ...               */
    public static final short DIDAPI_PTAG_JAW_SIZE                =1005;       /* see DIDAPI_PAN_JAW_WIDTH_ ...              */
    public static final short DIDAPI_PTAG_CHILD_MODE              =1006;       /* short [bool] was child mode switched on at exposure time              */
    public static final short DIDAPI_PTAG_SEGMENTATION_MASK_X     =1007;       /* 32-bit dword [boolean mask]                */
    public static final short DIDAPI_PTAG_SEGMENTATION_MASK_Y     =1008;
    public static final short DIDAPI_PTAG_TOMO_TYPE               =1009;       /* see DIDAPI_TOMO_TYPE_ ... below            */
    public static final short DIDAPI_PTAG_LAYER_POSITION          =1010;       /* double - the position of actual
                                                                                 * displayed lateral layer [mm]           */
    public static final short DIDAPI_PTAG_KV_BEFORE_AEC           =1011;       /* short - [kV] kv setting as set manually before
                                                                                 * automatical (AEC) adaption             */
    public static final short DIDAPI_PTAG_MA_BEFORE_AEC           =1013;       /* long - [uA] mA setting as set manually before
                                                                                 * automatical (AEC) adaption             */
    public static final short DIDAPI_PTAG_PA_RULER                =1015;       /* int -  >0: from end non toothal part: correlates with speedfactor
                                                                                 *        0: first contact with tooth:   speed = old speed
                                                                                 *       <0: for jaw opening running before contact: speed = 0 ~ -1 */

    //
    // notice
    //    1016 and 1017 are only used and valid in SmartPAN mode! Otherwise look
    //    for the per-frame tags DIDAPI_PTAG_F1_ ... DIDAPI_PTAG_F4_ ...
    //
    //    AutoFocus is used if Zeitfaktor is set to AutoFocus in DIDAPI_PTAG_AUTOFOCUS_EXP
    //
    public static final short DIDAPI_PTAG_TMJ_LEFT_ANGLE          =1016;       /* int - [degrees] left angle
                                                                   *         notice notice! ONLY useful in SmartPan mode!
                                                                   */
    public static final short DIDAPI_PTAG_TMJ_RIGHT_ANGLE         =1017;       /* int - [degrees] right angle
                                                                   *         and notice see above
                                                                   */
    public static final short DIDAPI_PTAG_AUTOFOCUS_EXP           =1018;       /** double - zeitfactor in use if [see DIDAPI <program>_AUTOFOCUS_EXP */

    /**
     * Per-frame tags share one layout: tag = 1000 + 100 × frame + field, where field runs from 0
     * (KV) to 19 (TOMO_SIZE). For example, frame 3's exposure time is 1000 + 300 + 2 = 1302, which
     * is DIDAPI_PTAG_F3_EXPTIME. A frame index can be turned into a tag by this arithmetic as long
     * as the frame stays within 1..4.
     */
    public static final short DIDAPI_PTAG_F1_KV                   =1100;       /** int - [kV] */
    public static final short DIDAPI_PTAG_F1_MA                   =1101;       /** int - [uA] */
    public static final short DIDAPI_PTAG_F1_EXPTIME              =1102;       /** int - [ms] */
    public static final short DIDAPI_PTAG_F1_X                    =1103;       /** double - [mm] */
    public static final short DIDAPI_PTAG_F1_Y                    =1104;       /** double - [mm] */
    public static final short DIDAPI_PTAG_F1_Z                    =1105;       /** double - [mm] */
    public static final short DIDAPI_PTAG_F1_LAYER_THICKNESS      =1106;       /** double - [mm] */
    public static final short DIDAPI_PTAG_F1_TMJ_LEFT_ANGLE       =1107;       /** int - [degrees]  */
    public static final short DIDAPI_PTAG_F1_TMJ_RIGHT_ANGLE      =1108;       /** int - [degrees]  */
                                                                             /* positions
                                                                              * of TMJ units
                                                                              * double - [mm]*/
    public static final short DIDAPI_PTAG_F1_TMJ_LEFT_POS         =1109;
    public static final short DIDAPI_PTAG_F1_TMJ_RIGHT_POS        =1110;
    public static final short DIDAPI_PTAG_F1_JAW_SHAPE            =1111;       /** see DIDAPI_PAN_JAW_FORM_ ... */
    public static final short DIDAPI_PTAG_F1_JAW_SIZE             =1112;       /** see DIDAPI_PAN_JAW_WIDTH_ ... */
    public static final short DIDAPI_PTAG_F1_CHILD_MODE           =1113;       /** short - bool */
    public static final short DIDAPI_PTAG_F1_TARGET               =1114;       /** string - name (full path) of anatomic target */
    public static final short DIDAPI_PTAG_F1_JAW                  =1115;       /** short - see DIDAPI_TOMO_JAW_ ... */
    public static final short DIDAPI_PTAG_F1_SIDE                 =1116;       /** short - see DIDAPI_TOMO_JAW_SIDE_ ... */
    /**
     * The value is in tenths of a millimetre, so a stored 235 stands for 23.5 mm.
     */
    public static final short DIDAPI_PTAG_F1_DISTANCE             =1117;       /** int - 1/10mm [mm   [*10] */
    public static final short DIDAPI_PTAG_F1_TOMO_ANGLE           =1118;       /** int - degress */
    public static final short DIDAPI_PTAG_F1_TOMO_SIZE            =1119;       /** short - 1..4 */

    /**
     * Frame 2 uses the same twenty field names and offsets as F1, shifted up by 100.
     */
    public static final short DIDAPI_PTAG_F2_KV                   =1200;
    public static final short DIDAPI_PTAG_F2_MA                   =1201;
    public static final short DIDAPI_PTAG_F2_EXPTIME              =1202;
    public static final short DIDAPI_PTAG_F2_X                    =1203;
    public static final short DIDAPI_PTAG_F2_Y                    =1204;
    public static final short DIDAPI_PTAG_F2_Z                    =1205;
    public static final short DIDAPI_PTAG_F2_LAYER_THICKNESS      =1206;
    public static final short DIDAPI_PTAG_F2_TMJ_LEFT_ANGLE       =1207;
    public static final short DIDAPI_PTAG_F2_TMJ_RIGHT_ANGLE      =1208;
    public static final short DIDAPI_PTAG_F2_TMJ_LEFT_POS         =1209;
    public static final short DIDAPI_PTAG_F2_TMJ_RIGHT_POS        =1210;
    public static final short DIDAPI_PTAG_F2_JAW_SHAPE            =1211;
    public static final short DIDAPI_PTAG_F2_JAW_SIZE             =1212;
    public static final short DIDAPI_PTAG_F2_CHILD_MODE           =1213;
    public static final short DIDAPI_PTAG_F2_TARGET               =1214;
    public static final short DIDAPI_PTAG_F2_JAW                  =1215;
    public static final short DIDAPI_PTAG_F2_SIDE                 =1216;
    public static final short DIDAPI_PTAG_F2_DISTANCE             =1217;
    public static final short DIDAPI_PTAG_F2_TOMO_ANGLE           =1218;
    public static final short DIDAPI_PTAG_F2_TOMO_SIZE            =1219;

    /**
     * Frame 3 uses the same layout, shifted by 200 from F1.
     */
    public static final short DIDAPI_PTAG_F3_KV                   =1300;
    public static final short DIDAPI_PTAG_F3_MA                   =1301;
    public static final short DIDAPI_PTAG_F3_EXPTIME              =1302;
    public static final short DIDAPI_PTAG_F3_X                    =1303;
    public static final short DIDAPI_PTAG_F3_Y                    =1304;
    public static final short DIDAPI_PTAG_F3_Z                    =1305;
    public static final short DIDAPI_PTAG_F3_LAYER_THICKNESS      =1306;
    public static final short DIDAPI_PTAG_F3_TMJ_LEFT_ANGLE       =1307;
    public static final short DIDAPI_PTAG_F3_TMJ_RIGHT_ANGLE      =1308;
    public static final short DIDAPI_PTAG_F3_TMJ_LEFT_POS         =1309;
    public static final short DIDAPI_PTAG_F3_TMJ_RIGHT_POS        =1310;
    public static final short DIDAPI_PTAG_F3_JAW_SHAPE            =1311;
    public static final short DIDAPI_PTAG_F3_JAW_SIZE             =1312;
    public static final short DIDAPI_PTAG_F3_CHILD_MODE           =1313;
    public static final short DIDAPI_PTAG_F3_TARGET               =1314;
    public static final short DIDAPI_PTAG_F3_JAW                  =1315;
    public static final short DIDAPI_PTAG_F3_SIDE                 =1316;
    public static final short DIDAPI_PTAG_F3_DISTANCE             =1317;
    public static final short DIDAPI_PTAG_F3_TOMO_ANGLE           =1318;
    public static final short DIDAPI_PTAG_F3_TOMO_SIZE            =1319;

    /**
     * Frame 4 uses the same layout, shifted by 300 from F1.
     */
    public static final short DIDAPI_PTAG_F4_KV                   =1400;
    public static final short DIDAPI_PTAG_F4_MA                   =1401;
    public static final short DIDAPI_PTAG_F4_EXPTIME              =1402;
    public static final short DIDAPI_PTAG_F4_X                    =1403;
    public static final short DIDAPI_PTAG_F4_Y                    =1404;
    public static final short DIDAPI_PTAG_F4_Z                    =1405;
    public static final short DIDAPI_PTAG_F4_LAYER_THICKNESS      =1406;
    public static final short DIDAPI_PTAG_F4_TMJ_LEFT_ANGLE       =1407;
    public static final short DIDAPI_PTAG_F4_TMJ_RIGHT_ANGLE      =1408;
    public static final short DIDAPI_PTAG_F4_TMJ_LEFT_POS         =1409;
    public static final short DIDAPI_PTAG_F4_TMJ_RIGHT_POS        =1410;
    public static final short DIDAPI_PTAG_F4_JAW_SHAPE            =1411;
    public static final short DIDAPI_PTAG_F4_JAW_SIZE             =1412;
    public static final short DIDAPI_PTAG_F4_CHILD_MODE           =1413;
    public static final short DIDAPI_PTAG_F4_TARGET               =1414;
    public static final short DIDAPI_PTAG_F4_JAW                  =1415;
    public static final short DIDAPI_PTAG_F4_SIDE                 =1416;
    public static final short DIDAPI_PTAG_F4_DISTANCE             =1417;
    public static final short DIDAPI_PTAG_F4_TOMO_ANGLE           =1418;
    /**
     * At 1419 this is the highest per-frame tag. Nothing from 1420 to 1999 is declared, and JPEG
     * quality follows at 2000.
     */
    public static final short DIDAPI_PTAG_F4_TOMO_SIZE            =1419;

    /**
     * This is the only tag above the per-frame range.
     */
    public static final short DIDAPI_PTAG_JPEG_QUALITY            =2000;       /** 1 to 100 */

    ////////////////////////////////////////////////////////////////////////////
    //
    // DIDAPI device Types
    //
    ////////////////////////////////////////////////////////////////////////////

    public static final short DIDAPI_DEVICE_DIXI1_ISA              = 1;
    /**
     * Device ids are short and skip 6 to 9. Values 1 to 5 cover the DIXI family and 10 to 17 cover
     * the PROLINE, PROMAX and PROONE units; 0 names no device. The value read under
     * DIDAPI_PTAG_X_RAY_DEVICE_ID is compared against this group.
     */
    public static final short DIDAPI_DEVICE_DIXI1_PCI              = 2;
    public static final short DIDAPI_DEVICE_DIXI2_PCI              = 3;
    public static final short DIDAPI_DEVICE_DIXI2_USB              = 4;
    public static final short DIDAPI_DEVICE_DIXI2_ETHERNET         = 5;
    public static final short DIDAPI_DEVICE_PROLINE_DIMAX1         = 10;
    public static final short DIDAPI_DEVICE_PROLINE_DIMAX2_PCI     = 11;
    public static final short DIDAPI_DEVICE_PROLINE_DIMAX2_ETH     = 12;
    public static final short DIDAPI_DEVICE_PROMAX_DIMAX2_PCI1     = 13;
    public static final short DIDAPI_DEVICE_PROMAX_DIMAX2_PCI2     = 14;
    public static final short DIDAPI_DEVICE_PROMAX_DIMAX2_ETH      = 15;
    public static final short DIDAPI_DEVICE_PROONE                 = 16;
    public static final short DIDAPI_DEVICE_PROMAX_PROCEPH         = 17;

    ////////////////////////////////////////////////////////////////////////////
    //
    // DIDAPI Tomo types
    //
    ////////////////////////////////////////////////////////////////////////////

    public static final short DIDAPI_TOMO_TYPE_NARROW_BEAM         = 0;  // narrow beam, NTI
    /**
     * These are the values for DIDAPI_PTAG_TOMO_TYPE, and only 0 and 1 exist.
     */
    public static final short DIDAPI_TOMO_TYPE_TRANSTOMO           = 1;  // transtomo


    ////////////////////////////////////////////////////////////////////////////
    //
    // DIDAPI Intra mode
    //
    ////////////////////////////////////////////////////////////////////////////

    public static final short DIDAPI_INTRA_SHORT_CONE_SSD_20CM              = 0;
    /**
     * There are six cone settings, 0 to 5, the range stated for DIDAPI_PTAG_INTRA_CONE_INDEX. The
     * three RECTANGULAR_Bn entries share the 31.2 cm distance in their names and differ only by
     * index, 2, 3 and 4.
     */
    public static final short DIDAPI_INTRA_LONG_ROUND_CONE_SSD_30CM         = 1;
    public static final short DIDAPI_INTRA_RECTANGULAR_B0_SSD_31_2CM        = 2;
    public static final short DIDAPI_INTRA_RECTANGULAR_B1_SSD_31_2CM        = 3;
    public static final short DIDAPI_INTRA_RECTANGULAR_B2_SSD_31_2CM        = 4;
    public static final short DIDAPI_INTRA_RECTANGULAR_CONE_SSD_35CM        = 5;


    ////////////////////////////////////////////////////////////////////////////
    //
    // DIDAPI Program Types
    //
    ////////////////////////////////////////////////////////////////////////////

    // DIMAX2 Specific Programs

    public static final int DIDAPI_PROG_PROMAX_CEPHALOSTAT                                 =   110;

    /**
     * PROMAX program ids use the thousands digit for the exam class: 1000 to 4000 pan, 5100 to
     * 5700 TMJ, 6111 to 6611 sinus, and 7100 to 9300 tomo. Ceph (110) and 3D (200) sit below 1000.
     */
    public static final int DIDAPI_PROG_PROMAX_CBCT_3D                                     =   200;

    public static final int DIDAPI_PROG_PROMAX_PAN_STANDARD                                =  1000;
    public static final int DIDAPI_PROG_PROMAX_PAN_IMPROVED_ORTHOGONALITY                  =  2000;
    public static final int DIDAPI_PROG_PROMAX_PAN_IMPROVED_INTERPROXIMAL                  =  3000;
    public static final int DIDAPI_PROG_PROMAX_PAN_BITEWING                                =  4000;

    /**
     * The TMJ ids 5100 to 5700 are exactly the keys of m_SmartPanModes other than 5000. The double
     * programs (5100, 5200, 5300) map to "TMJ 4" and the three-angle programs (5400 to 5700) map
     * to "TMJ 3".
     */
    public static final int DIDAPI_PROG_PROMAX_TMJ_DOUBLE_LAT                              =  5100;
    public static final int DIDAPI_PROG_PROMAX_TMJ_DOUBLE_PA                               =  5200;
    public static final int DIDAPI_PROG_PROMAX_TMJ_DOUBLE_LAT_PA                           =  5300;

    public static final int DIDAPI_PROG_PROMAX_TMJ_3ANGLES_PA_LEFT                         =  5400;
    public static final int DIDAPI_PROG_PROMAX_TMJ_3ANGLES_PA_RIGHT                        =  5500;

    public static final int DIDAPI_PROG_PROMAX_TMJ_3ANGLES_LAT_LEFT                        =  5600;
    public static final int DIDAPI_PROG_PROMAX_TMJ_3ANGLES_LAT_RIGHT                       =  5700;

    /**
     * Sinus ids step by 100 from 6111 to 6611, and their last two digits stay at 11.
     */
    public static final int DIDAPI_PROG_PROMAX_SINUS_PA_ROTATIONAL                         =  6111;
    public static final int DIDAPI_PROG_PROMAX_SINUS_PA_NONROTATIONAL                      =  6211;
    public static final int DIDAPI_PROG_PROMAX_SINUS_LAT_NONROTATIONAL_LEFT                =  6311;
    public static final int DIDAPI_PROG_PROMAX_SINUS_LAT_NONROTATIONAL_RIGHT               =  6411;
    public static final int DIDAPI_PROG_PROMAX_SINUS_MIDSAGITTAL_NONROTATIONAL_LEFT        =  6511;
    public static final int DIDAPI_PROG_PROMAX_SINUS_MIDSAGITTAL_NONROTATIONAL_RIGHT       =  6611;


    //   TOMO SPECIFIC CONSTANTS

    //Cross Sections

    public static final int DIDAPI_PROG_PROMAX_TOMO_CROSS_SECT_4xCRS_MANUAL                =  7100;
    /**
     * Tomo ids use the thousands digit for the section kind, 7 for cross, 8 for longitudinal and 9
     * for mixed. The hundreds digit counts the variant within that kind, from 1 up to at most 5.
     */
    public static final int DIDAPI_PROG_PROMAX_TOMO_CROSS_SECT_4xCRS_AUTOPOSITION          =  7200;
    public static final int DIDAPI_PROG_PROMAX_TOMO_CROSS_SECT_3xCRS_AUTOANGULATION        =  7300;

    public static final int DIDAPI_PROG_PROMAX_TOMO_CROSS_SECT_4xCRS_ANATOMIC              =  7400;

    public static final int DIDAPI_PROG_PROMAX_TOMO_CROSS_SECT_3xPA_SINUS_AND_NASAL        =  7500;


    //Longitudal Sections

    public static final int DIDAPI_PROG_PROMAX_TOMO_LONGITUDAL_4xLNG_MANUAL                =  8100;
    public static final int DIDAPI_PROG_PROMAX_TOMO_LONGITUDAL_3xLNG_AUTOPOSITION          =  8200;
    public static final int DIDAPI_PROG_PROMAX_TOMO_LONGITUDAL_3xLNG_AUTOANGULATION        =  8300;
    public static final int DIDAPI_PROG_PROMAX_TOMO_LONGITUDAL_3xLATERAL_AND_SINUS_NASAL   =  8400;

    //Mixed Sections

    public static final int DIDAPI_PROG_PROMAX_TOMO_MIXED_CRS_AND_LNG                      =  9100;
    public static final int DIDAPI_PROG_PROMAX_TOMO_MIXED_3xCRS_AUTOPOSITION_AND_LNG        =  9200;
    public static final int DIDAPI_PROG_PROMAX_TOMO_MIXED_3xCRS_AUTOANGULATION_AND_LNG      =  9300;


    // PROLINE SPECIFIC


    public static final int DIDAPI_PROG_PROLINE_PAN_NORMAL                                 =    0;
    /**
     * PROLINE ids are small, 0 to 70, and PAN_NORMAL is 0, so 0 is a real program id and cannot
     * mark "no program" for this family. The tens digit groups the exam and the units digit picks
     * the variant: 30 and 50 are the general forms, 31 and 51 the left forms, 32 and 52 the right
     * forms.
     */
    public static final int DIDAPI_PROG_PROLINE_PAN_DOUBLE_TMJ                             =   10;
    public static final int DIDAPI_PROG_PROLINE_PAN_SINUS                                  =   20;

    public static final int DIDAPI_PROG_PROLINE_PAN_PA_CROSS_SECTIONAL                     =   30;
    public static final int DIDAPI_PROG_PROLINE_PAN_PA_CROSS_LEFT                         =   31;
    public static final int DIDAPI_PROG_PROLINE_PAN_PA_CROSS_RIGHT                        =   32;

    public static final int DIDAPI_PROG_PROLINE_PAN_TRUE_PROFILE_TMJ_BOTH                  =   50;
    public static final int DIDAPI_PROG_PROLINE_PAN_TRUE_PROFILE_TMJ_LEFT                  =   51;
    public static final int DIDAPI_PROG_PROLINE_PAN_TRUE_PROFILE_TMJ_RIGHT                 =   52;

    public static final int DIDAPI_PROG_PROLINE_PAN_AUTOMATIC_TRANSVERSAL                  =   60;
    public static final int DIDAPI_PROG_PROLINE_PAN_MANUAL_TRANSVERSAL                     =   61;

    public static final int DIDAPI_PROG_PROLINE_PAN_CEPH_QA                                =   70;

    // PROONE SPECIFIC -------------------------------------------------------
    public static final int DIDAPI_PROG_PROONE_PAN_NORMAL                                  = 1000;
    /**
     * PROONE ids reuse PROMAX numbers. The values 1000 to 4000, 5100 to 5300, 6111, 7100 and 7200
     * appear in both families, sometimes under different names. A program id is therefore decoded
     * correctly only together with the device id from DIDAPI_PTAG_X_RAY_DEVICE_ID.
     */
    public static final int DIDAPI_PROG_PROONE_PAN_INTERPRO                                = 2000;
    public static final int DIDAPI_PROG_PROONE_PAN_ORTHOGON                                = 3000;
    public static final int DIDAPI_PROG_PROONE_PAN_BITEWING                                = 4000;

    public static final int DIDAPI_PROG_PROONE_TMJ_DOUBLE_LATERAL                          = 5100;
    public static final int DIDAPI_PROG_PROONE_TMJ_DOUBLE_PA                               = 5200;
    public static final int DIDAPI_PROG_PROONE_TMJ_DOUBLE_LAT_PA                           = 5300;

    /**
     * 5800 has no PROMAX counterpart and is not a key in m_SmartPanModes.
     */
    public static final int DIDAPI_PROG_PROONE_TMJ_LATERAL_3_ANGLES                        = 5800;

    public static final int DIDAPI_PROG_PROONE_SINUS_PA                                    = 6111;
    /**
     * 6700 and 6800 have no PROMAX counterpart; PROMAX sinus ids stop at 6611.
     */
    public static final int DIDAPI_PROG_PROONE_SINUS_LATERAL                               = 6700;
    public static final int DIDAPI_PROG_PROONE_SINUS_LAT_MIDSAGIT                          = 6800;

    public static final int DIDAPI_PROG_PROONE_CROSS_MANUAL                                = 7100;
    public static final int DIDAPI_PROG_PROONE_CROSS_AUTOMATIC                             = 7200;

    /**
     * This block runs once when the class is initialised, so the eight entries are present before
     * any code reads m_SmartPanModes through the class.
     */
    static
    {
        // 5000 is the only key that is not declared as a program constant in this class.
        m_SmartPanModes.put(5000, "SmartPan + TMJ");
        // Keys are Integer objects made by autoboxing, so a lookup must pass an int or an Integer.
        // A short, such as a tag value, boxes to Short, never equals an Integer key, and makes get
        // return null. get also returns null for any program id not listed, and Hashtable throws
        // NullPointerException for a null key.
        m_SmartPanModes.put(5100, "TMJ 4");
        m_SmartPanModes.put(5200, "TMJ 4");
        m_SmartPanModes.put(5300, "TMJ 4");
        // The four three-angle programs all share the name "TMJ 3", so the display name alone
        // cannot tell left from right or PA from lateral.
        m_SmartPanModes.put(5400, "TMJ 3");
        m_SmartPanModes.put(5500, "TMJ 3");
        m_SmartPanModes.put(5600, "TMJ 3");
        m_SmartPanModes.put(5700, "TMJ 3");
    }
}
