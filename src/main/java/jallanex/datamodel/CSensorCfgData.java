/*
 * Collects string names, default values and GUI limits for a sensor configuration, together with a
 * small mutable holder for one set of image-processing settings. The static constants are named as
 * sections, keys and defaults, and each default, minimum and maximum is kept as a string, so code
 * that compares or computes with them must parse them first. The instance fields are plain values
 * behind get and set pairs that store whatever they are given without range checks, so limits such
 * as MIN_GAMMA and MAX_GAMMA must be enforced by the caller. No method here reads or writes a
 * file; the constants only supply names and texts to other code.
 */
package jallanex.datamodel;

/**
 * Has only the implicit no-argument constructor, so a new instance holds just the field
 * initializers below: zero clip levels, gamma 1.0, every flag false, no curves and all curve names
 * null.
 */
public class CSensorCfgData {

	/**
	 * The three KEY_SELECTED_*_SENSOR keys share their wording with the three selection flags near
	 * the end of the class, but nothing in this class copies values between a key and its flag.
	 */
	public final static String SECTION_GUI = "GUI";
	public final static String KEY_SELECTED_INTRA = "IntraSelected";
	public final static String KEY_SELECTED_PAN = "PanSelected";
	public final static String KEY_SELECTED_INTRANAME = "IntraControlName";
	public final static String KEY_SELECTED_PANNAME = "PanDeviceName";
	public final static String KEY_SELECTED_CEPH_SENSOR = "CephSelected";
	public final static String KEY_SELECTED_BITEWING_SENSOR = "BiteWingSelected";
	public final static String KEY_SELECTED_SMART_SENSOR = "SmartPanSelected";
	/**
	 * Names are compared as exact strings and their spacing is not uniform, e.g. "Dixi 2/3" has a
	 * space before the digit while "Dimax2/3" has none, so lookups should use the constant rather
	 * than retyped text.
	 */
	public final static String SENSORNAME_DIXI1 = "Dixi 1";
	public final static String SENSORNAME_DIXI2 = "Dixi 2/3";
	public final static String SENSORNAME_PRO = "Prosensor";
	public final static String SENSORNAME_DIMAX1 = "Dimax 1";
	public final static String SENSORNAME_DIMAX2 = "Dimax2/3";
	/**
	 * Declared in the same order as the intra log codes further down, so the nth name here goes
	 * with code n, e.g. INTRABOX_DIXI2USB is fourth and LOG_DIXI2_USB is "3".
	 */
	public final static String INTRABOX_DIXI1ISA = "Dixi1 ISA";
	public final static String INTRABOX_DIXI1PCI = "Dixi1 PCI";
	public final static String INTRABOX_DIXI2PCI = "Dixi 2/3 PCI";
	public final static String INTRABOX_DIXI2USB = "Dixi 2/3 USB";
	public final static String INTRABOX_DIXI2ETH = "Dixi2/3 Ethernet";
	public final static String INTRABOX_PROETH = "ProSensor Ethernet";
	/**
	 * The two ProMax PCI names differ only in their bracketed text, so they must be compared in
	 * full to be told apart.
	 */
	public final static String PANDEVICE_PROLINE_DIMAX1 = "Proline EC/CC with Dimax1";
	public final static String PANDEVICE_PROLINE_DIMAX2 = "Proline EC/CC with Dimax2";
	public final static String PANDEVICE_PROLINE_ETH = "Proline Ethernet";
	public final static String PANDEVICE_PROMAX_PCI16 = "ProMax (->1.16) PCI";
	public final static String PANDEVICE_PROMAX_PCI17 = "ProMax (1.17 ->) PCI";
	public final static String PANDEVICE_PROMAX_ETH = "ProMax Ethernet";
	public final static String PANDEVICE_PROONE = "ProOne";
	/**
	 * Bare file names with no directory part, so where they resolve depends on the base path the
	 * calling code joins them to.
	 */
	public final static String ETH_CONF_PROSENSOR="ProSensorEthernetConfig.txt";
	public final static String ETH_CONF_DIXI2="DixiEthernetConfig.txt";
	public final static String ETH_CONF_PROMAX="PromaxEthernetConfig.txt";
	public final static String ETH_CONF_PROLINE="ProlineEthernetConfig.txt";
	public final static String ETH_CONF_PROONE="ProoneEthernetConfig.txt";

	// definition of different section names
	public final static String INIFLE="Didapi.ini";
	/**
	 * Each section here has its own DEFAULT_AUTOLEVELS_ENABLED_* and DEF_CUTLEVEL_* constants
	 * further down, e.g. DIMAX_PAN starts with black 0.1000 and white 0.5000.
	 */
	public final static String SECTION_PREPROCESS_DIMAX2_PAN			= "DIMAX2_P";	// PAN for Proline
	public final static String SECTION_PREPROCESS_DIMAX2_BITEWING= "DIMAX2_B"; 	// Bitewing device
	public final static String SECTION_PREPROCESS_DIMAX2_CEPH   	= "DIMAX2_C"; // ceph device
	public final static String SECTION_PREPROCESS_DIMAX_PAN=				"DIMAX";
	public final static String SECTION_PREPROCESS_DIXI2						= "DIXI2";
	/**
	 * Holds the same text "PROSENSOR" as SECTION_PROSENSOR further down, so both constants name
	 * one and the same section string.
	 */
	public final static String SECTION_PREPROCESS_PROSENSOR				= "PROSENSOR";
	public final static String SECTION_PREPROCESS_DIXI						= "DIXI";
	public final static String SECTION_DIMAX3										  = "DIMAX3";
	public final static String SECTION_LOGFILE								    = "LOGFILE";

	/**
	 * Named as prefixes, each ending in "_S", unlike the whole section names above and the two
	 * just below.
	 */
	public final static String SECTION_PREPROCESS_DIXIS_PREFIX				= "DIXI_S"; 
	public final static String SECTION_PREPROCESS_PROSENSORS_PREFIX= "PROS_S";
	public final static String SECTION_PREPROCESS_PANS_PREFIX	     	="PAN_S";
	public final static String SECTION_PREPROCESS_BITEWINGS_PREFIX	="BITEW_S";
	public final static String SECTION_PREPROCESS_CEPHS_PREFIX      ="CEPH_S";
	public final static String SECTION_PREPROCESS_METALFINDER       = "METALFINDER";
	public final static String SECTION_PREPROCESS_PYRAMID	= "SAL";

	/**
	 * DEFAULT_USE_TRANSTOMO_FILTER uses the same "0" off value as the other boolean defaults in
	 * this class, against "1" for on.
	 */
	public final static String SECTION_LOG = "Log";
	public final static String KEY_TRANSTOMO_ENABLED = "TranstomoFilterEnabled";
	public final static String DEFAULT_USE_TRANSTOMO_FILTER = "0";



	public final static String KEY_LOG_FILE_WS_ID   = "WorkstationID";
	public final static String KEY_LOG_FILE_PATH    = "LogFilePath";

	/**
	 * ClipHighPct and ClipLowPct are the key texts for the values held in m_ClipHighPct and
	 * m_ClipLowPct; the white cut level goes with the high clip and the black with the low.
	 */
	public final static String KEY_AUTOLEVELS_ENABLED="AutoLevelsEnabled";
	public final static String KEY_CUTLEVEL_WHITE_PCT = "ClipHighPct";
	public final static String KEY_CUTLEVEL_BLACK_PCT = "ClipLowPct";
	public final static String KEY_GAMMA = "Gamma";
	public final static String KEY_GUI_PREVIEW_GAMMA  = "ColorGUIPreviewGamma";
	public final static String KEY_SOFT_TISSUE_FILTER_ENABLED = "SoftTissueFilterEnabled";
	public final static String KEY_SOFT_TISSUE_FILTER_SCALE = "SoftTissueFilterScale";
	public final static String KEY_MAX_IMAGE_WIDTH = "ImageWidthLimitation";
	public final static String KEY_USE_LOGARITHM = "UseLogarithm";

	/**
	 * NoSCurves is a count and SelectedSCurve an index, matching the int fields m_nSCurves and
	 * m_nSelectedSCurve.
	 */
	public final static String KEY_NO_S_CURVES="NoSCurves";
	public final static String KEY_SELECTED_S_CURVE="SelectedSCurve";
	public final static String KEY_S_CURVE_NAME ="Name";
	public final static String KEY_S_CURVE_NO_CPOINTS ="NoControlPoints";
	public final static String KEY_S_CURVE_INPUT ="InputPerCent";
	public final static String KEY_S_CURVE_OUTPUT ="OutputPerCent";

	/**
	 * The stored key texts do not follow the constant names, e.g. the metal finder switch is
	 * "Metal" and the pyramid switch is "LogFilter", so lookups should go through the constants.
	 */
	public final static String KEY_METALFINDER_ENABLE = "Metal";
	public final static String KEY_METALFINDER_METAL_TH = "MetalTH";
	public final static String KEY_METALFINDER_VERT_TH_FACTOR = "VertTHFactor";
	public final static String KEY_METALFINDER_HOR_TH_FACTOR_BOT = "HorTHFactorBottom";
	public final static String KEY_METALFINDER_HOR_TH_FACTOR_TOP = "HorTHFactorTop";

	public final static String KEY_PYRAMID_ENABLE = "LogFilter";
	public final static String KEY_PYRAMID_FACTOR_LIMIT = "UseFactorAboveMM";
	public final static String KEY_PYRAMID_FACTOR = "Factor";
	public final static String KEY_PYRAMID_MEDIAN = "UsePepperMedian";
	public final static String KEY_PYRAMID_MEDIAN_TH_FACTOR = "MedianThFactor";
	public final static String KEY_PYRAMID_PAD_SIZE = "PadSize";
	/**
	 * Each gamma key from PanGamma to TomoLongGamma has a DEFAULT_* partner below, but the pairing
	 * is not a plain rename: KEY_CEPH_PAAP_GAMMA goes with DEFAULT_CEPH_PA_GAMMA.
	 */
	public final static String KEY_PAN_GAMMA = "PanGamma";
	public final static String KEY_TMJ_LAT_GAMMA = "TMJLatGamma";
	public final static String KEY_TMJ_PA_GAMMA = "TMJPaGamma";
	public final static String KEY_SINUS_LAT_GAMMA = "SinusLatGamma";
	public final static String KEY_SINUS_PA_GAMMA = "SinusPaGamma";
	public final static String KEY_CEPH_LAT_GAMMA = "CephLatGamma";
	public final static String KEY_CEPH_PAAP_GAMMA = "CephPaapGamma";
	/**
	 * The stored text is "TomoGrossGamma", so settings saved under this key are only found with
	 * exactly that spelling.
	 */
	public final static String KEY_TOMO_CROSS_GAMMA = "TomoGrossGamma";
	public final static String KEY_TOMO_LONG_GAMMA = "TomoLongGamma";
	public final static String KEY_SLICE_SPACE_MODE = "SliceSpaceMode";
	public final static String KEY_SLICE_SPACE_MM = "SliceSpacemm";
	public final static String KEY_SLICE_BG_COLOR = "SliceSpaceBgColor";
	public final static String KEY_SLICE_LINE_COLOR = "SliceSpaceLineColor";
	public final static String DEFAULT_SLICE_SPACE_MODE = "0";
	public final static String DEFAULT_SLICE_SPACE_MM = "1.0";
	public final static String DEFAULT_SLICE_BG_COLOR = "50";
	public final static String DEFAULT_SLICE_LINE_COLOR = "50";
	/**
	 * Every gamma default here, from 0.4 to 0.9, lies inside MIN_GAMMA 0.10 and MAX_GAMMA 2.00;
	 * the ceph pair at 0.4 is the lowest and DEFAULT_TMJ_PA_GAMMA at 0.5 the next.
	 */
	public final static String DEFAULT_PAN_GAMMA = "0.9";
	public final static String DEFAULT_TMJ_LAT_GAMMA = "0.9";
	public final static String DEFAULT_TMJ_PA_GAMMA = "0.5";
	public final static String DEFAULT_SINUS_LAT_GAMMA = "0.9";
	public final static String DEFAULT_SINUS_PA_GAMMA = "0.9";
	public final static String DEFAULT_CEPH_LAT_GAMMA = "0.4";
	public final static String DEFAULT_CEPH_PA_GAMMA = "0.4";
	public final static String DEFAULT_TOMO_CROSS_GAMMA = "0.9";
	public final static String DEFAULT_TOMO_LONG_GAMMA = "0.85";
	public final static String DEFAULT_GUI_GAMMA = "0.5";

	/**
	 * Auto levels start off for all Dimax sections and for DIXI, and on only for DIXI2 and
	 * PROSENSOR.
	 */
	public final static String DEFAULT_AUTOLEVELS_ENABLED_DIMAX2_PAN="0";
	public final static String DEFAULT_AUTOLEVELS_ENABLED_DIMAX2_BITEWING="0";
	public final static String DEFAULT_AUTOLEVELS_ENABLED_DIMAX2_CEPH="0";
	public final static String DEFAULT_AUTOLEVELS_ENABLED_DIMAX_PAN="0";
	public final static String DEFAULT_AUTOLEVELS_ENABLED_DIXI2="1";
	public final static String DEFAULT_AUTOLEVELS_ENABLED_PROSENSOR="1";
	public final static String DEFAULT_AUTOLEVELS_ENABLED_DIXI="0";

	public final static String DEFAULT_USE_LOGARITHM_PAN="1";
	public final static String DEFAULT_USE_LOGARITHM_BITEWING="1";
	public final static String DEFAULT_USE_LOGARITHM_CEPH="1";
	public final static String DEFAULT_USE_LOGARITHM_DIXI="1";
	public final static String DEFAULT_USE_LOGARITHM_PROSENSOR="1";

	/**
	 * Wavelet defaults are on for bitewing, pan and ceph, and off for Dixi and ProSensor.
	 */
	public final static String DEFAULT_USE_WAVELET_BITEWING="1";
	public final static String DEFAULT_USE_WAVELET_PAN="1";
	public final static String DEFAULT_USE_WAVELET_CEPH="1";
	public final static String DEFAULT_USE_WAVELET_DIXI="0";
	public final static String DEFAULT_USE_WAVELET_PROSENSOR="0";
	
	/**
	 * Only the ceph default here selects a curve other than 0, and index 4 is within the 0 to 11
	 * range of MAX_CURVES; DEF_CEPH_S_CURVE below holds "0", so the two ceph constants are not
	 * interchangeable.
	 */
	public final static String DEFAULT_S_CURVE_INTRA="0";
	public final static String DEFAULT_S_CURVE_PROSENSOR="0";
	public final static String DEFAULT_S_CURVE_PAN="0";
	public final static String DEFAULT_S_CURVE_BITEWING="0";
	public final static String DEFAULT_S_CURVE_CEPH="4";
	// limitations of GUI:
	public final static String MIN_MM = "0.5";
	public final static String MAX_MM = "99";

	/**
	 * Cut-level bounds in percent, kept as text; every DEF_CUTLEVEL_* value below falls between
	 * them, e.g. DIMAX_PAN white at 0.5000.
	 */
	public final static String MIN_CUTLEVEL = "0.0000";
	public final static String MAX_CUTLEVEL = "10.0001";

	/**
	 * The texts keep differing precision, "0.010" against "0.1000", so compare them as parsed
	 * numbers and not as strings.
	 */
	public final static String DEF_CUTLEVEL_BLACK_DIMAX2_PAN =    "0.010";
	public final static String DEF_CUTLEVEL_WHITE_DIMAX2_PAN =    "0.010";
	public final static String DEF_CUTLEVEL_BLACK_DIMAX2_BITEWING="0.010";
	public final static String DEF_CUTLEVEL_WHITE_DIMAX2_BITEWING="0.010";
	public final static String DEF_CUTLEVEL_BLACK_DIMAX2_CEPH =   "0.010";
	public final static String DEF_CUTLEVEL_WHITE_DIMAX2_CEPH =   "0.1000";
	public final static String DEF_CUTLEVEL_BLACK_DIMAX_PAN =    "0.1000";
	public final static String DEF_CUTLEVEL_WHITE_DIMAX_PAN =    "0.5000";
	public final static String DEF_CUTLEVEL_BLACK_DIXI2 =    "0.0000";
	public final static String DEF_CUTLEVEL_WHITE_DIXI2 =    "0.1000";
	public final static String DEF_CUTLEVEL_BLACK_PROSENSOR =   "0.0000";
	public final static String DEF_CUTLEVEL_WHITE_PROSENSOR =   "0.1000";
	public final static String DEF_CUTLEVEL_BLACK_DIXI =    "0.1000";
	public final static String DEF_CUTLEVEL_WHITE_DIXI =    "0.5000";

	/**
	 * setGamma does not check these bounds, so a value outside 0.10 to 2.00 is stored as given.
	 */
	public final static String MIN_GAMMA = "0.10";
	public final static String MAX_GAMMA = "2.00";
	public final static String DEF_GAMMA = "1.00";

	// Soft-Tissue Filter
	public final static String DEFAULT_SOFT_TISSUE_FILTER_ENABLED = "0";
	/**
	 * Sits among the soft-tissue values but shares its wording with KEY_CEPH_VERTICAL_LEVEL_ADJ in
	 * the Dixi block.
	 */
	public final static String DEFAULT_VERTICAL_LEVEL_ADJ = "1";
	/**
	 * 2.5 lies inside the 1.5 to 10.0 range and equals the starting value of m_dSoftTissueScale;
	 * the two are separate, so changing one leaves the other as it was.
	 */
	public final static String DEFAULT_SOFT_TISSUE_FILTER_SCALE = "2.5";
	public final static String MIN_SOFT_TISSUE_FILTER_SCALE = "1.5";
	public final static String MAX_SOFT_TISSUE_FILTER_SCALE = "10.0";
	/**
	 * Is "1" while m_bUseAGC starts false, so a new instance reports AGC off until setAGC is
	 * called.
	 */
	public final static String DEFAULT_USE_AGC = "1";

   public final static String DEF_DIXI_S_CURVE	        ="0";
   public final static String DEF_PROSENSOR_S_CURVE		=  "0";
   public final static String DEF_PAN_S_CURVE     		=  "0";
   public final static String DEF_BITEWING_S_CURVE		=  "0";
   public final static String DEF_CEPH_S_CURVE	    	=  "0";

   // DIXI2 Ethernet section in Didapi.ini
   public final static String SECTION_ETHERNET_DIXI2   = "ETHERNET_DIXI2";
   public final static String KEY_MAP_FILE_URL = "MapFileUrl";
   public final static String KEY_CALIB_FILE_URL = "CalibFileUrl";

   public final static String DEF_MAP_FILE_URL = "";
   public final static String DEF_CALIB_FILE_URL = "";

	// section Ethernet promax
   public final static String SECTION_ETHERNET_PROMAX = "ETHERNET_PROMAX";
   public final static String KEY_PREVIEW_DEMO="PreviewDemo";

   // prosensor section
   public final static String SECTION_PROSENSOR = "PROSENSOR";
   public final static String KEY_SENSOR_TYPE_PROSENSOR = "SensorTypePROSENSOR";

   /**
    * Eight register keys B0 to B7, each with a "0" default in the matching DEFAULT_B*_REG.
    */
   public final static String KEY_B0_REG = "B0";
   public final static String KEY_B1_REG = "B1";
   public final static String KEY_B2_REG = "B2";
   public final static String KEY_B3_REG = "B3";
   public final static String KEY_B4_REG = "B4";
   public final static String KEY_B5_REG = "B5";
   public final static String KEY_B6_REG = "B6";
   public final static String KEY_B7_REG = "B7";

   public final static String DEFAULT_B0_REG = "0";
   public final static String DEFAULT_B1_REG = "0";
   public final static String DEFAULT_B2_REG = "0";
   public final static String DEFAULT_B3_REG = "0";
   public final static String DEFAULT_B4_REG = "0";
   public final static String DEFAULT_B5_REG = "0";
   public final static String DEFAULT_B6_REG = "0";
   public final static String DEFAULT_B7_REG = "0";

   /**
    * ProSensor defaults are kept as text like the rest; the timeout "100000" still fits in an int
    * once parsed.
    */
   public final static String KEY_AUTOEXP_THRESHOLD = "AutoExpThreshold";
   public final static String DEFAULT_AUTOEXP_THRESHOLD = "1000";

   public final static String KEY_EXPOSURE_TIMEOUT = "ExpTimeOut";
   public final static String DEFAULT_EXPOSURE_TIMEOUT = "100000";

   public final static String KEY_SENSOR_ID = "SensorID";
   public final static String DEFAULT_SENSOR_ID = "1000";

   public final static String KEY_SMEDIAN_THRESHOLD = "SMedTH";
   public final static String DEFAULT_SMEDIAN_THRESHOLD = "1";
   public final static String KEY_USE_TWO_DARKS = "UseTwoDarks";
   public final static String DEFAULT_USE_TWO_DARKS = "1";
   public final static String KEY_MEDIAN_SIZE = "MedianSize";
   public final static String DEFAULT_MEDIAN_SIZE = "3";

   // parameters for Dixi 
   public final static String SECTION_DIXI_PARAMETERS = "DIXI_PARAMETERS";
   /**
    * Three threshold series A, B and S, each with entries 0 to 2 and a shared MIN/MAX pair per
    * series below.
    */
   public final static String KEY_AUTOEXP_ENABLED = "AutoExpEnabled";
   public final static String KEY_AUTOEXP_THRESHOLD_A0 = "AutoExpThresholdA0";
   public final static String KEY_AUTOEXP_THRESHOLD_A1 = "AutoExpThresholdA1";
   public final static String KEY_AUTOEXP_THRESHOLD_A2 = "AutoExpThresholdA2";
   public final static String KEY_AUTOEXP_THRESHOLD_B0 = "AutoExpThresholdB0";
   public final static String KEY_AUTOEXP_THRESHOLD_B1 = "AutoExpThresholdB1";
   public final static String KEY_AUTOEXP_THRESHOLD_B2 = "AutoExpThresholdB2";
   public final static String KEY_AUTOEXP_THRESHOLD_S0 = "AutoExpThresholdS0";
   public final static String KEY_AUTOEXP_THRESHOLD_S1 = "AutoExpThresholdS1"; 
   public final static String KEY_AUTOEXP_THRESHOLD_S2 = "AutoExpThresholdS2"; 
   public final static String KEY_EXPOSURE_TIME = "ExposureTime";
   public final static String KEY_PREHEAT_TIME  = "PreheatTime";
   public final static String KEY_AD_GAIN       = "Gain";
   public final static String KEY_AGC           = "Agc";
   public final static String KEY_FMH           = "Fmh";
   public final static String KEY_CEPH_VERTICAL_LEVEL_ADJ           = "VerticalLevelAdj";
   
   /**
    * Differs from KEY_B2_REG "B2" only by letter case, so the two keys stay distinct only where
    * key lookup is case-sensitive.
    */
   public final static String KEY_TDI_B2        = "b2";

   public final static String DEFAULT_AUTOEXP_ENABLED = "1";
   /**
    * Each default sits inside its series range below, e.g. A2 at 200 within 0 to 255, and B2 at
    * 550 and S2 at 50 within 0 to 4095.
    */
   public final static String DEFAULT_AUTOEXP_THRESHOLD_A0="190";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_A1="195";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_A2="200";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_B0="320";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_B1="410";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_B2="550";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_S0="30";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_S1="30";
   public final static String DEFAULT_AUTOEXP_THRESHOLD_S2="50";

   public final static String MIN_AUTOEXP_THRESH_A_SERIES = "0";  
   public final static String MAX_AUTOEXP_THRESH_A_SERIES = "255";
   public final static String MIN_AUTOEXP_THRESH_B_SERIES = "0";  
   public final static String MAX_AUTOEXP_THRESH_B_SERIES = "4095";
   public final static String MIN_AUTOEXP_THRESH_S_SERIES = "0";  
   public final static String MAX_AUTOEXP_THRESH_S_SERIES = "4095";   

   public final static String MIN_PREHEAT_TIME = "10";
   public final static String MAX_PREHEAT_TIME = "150";
   public final static String DEFAULT_PREHEAT_TIME = "500";
   public final static String PREHEAT_SCALE= "10";

   /**
    * DEFAULT_EXPOSURE_TIME "500" lies within 1 to 2048 and also appears as an entry of
    * gExpTimeTable.
    */
   public final static String MIN_EXPOSURE_TIME = "1";
   public final static String MAX_EXPOSURE_TIME = "2048";
   public final static String DEFAULT_EXPOSURE_TIME = "500";
   public final static String EXPOSURE_TIME_SCALE= "10";
   /**
    * Twenty-seven values in strictly ascending order from 10 to 2000, which lets a caller search
    * it by scan or binary search; final only fixes the array reference, so code can still
    * overwrite its entries.
    */
   public final static short[] gExpTimeTable = {10,12,16,20,25,30,32,
           								     40, 50, 60, 64,
                                             80, 100, 120, 125,
                                             160, 200, 250, 320,
                                             400, 500, 640, 800, 1000, 1250, 
                                             1600, 2000};

   // end of parameters for Dixi
   //*************************************************************************
   public final static String SECTION_DRIVER_PARAMETERS = "DRIVER_PARAMETERS";

   //*************************************************************************
   // selected log device in console output
   public final static String KEY_LOG_LEVEL="LogLevel";
   /**
    * Log selection keys; the device codes stored under them are the LOG_* values below.
    */
   public final static String KEY_LOG_INTRA_DEV="LogIntraDev";
   public final static String KEY_LOG_PAN_DEV = "LogPanDev";
   public final static String KEY_LOG_USE_INTRA="LogUseIntra";
   public final static String KEY_LOG_USE_PAN = "LogUsePan";

   /**
    * Intra codes "0" to "5"; the pan codes below reuse "0" to "6", so a code means a device only
    * together with the key it is stored under, KEY_LOG_INTRA_DEV or KEY_LOG_PAN_DEV.
    */
   public final static String LOG_DIXI1_ISA="0";
   public final static String LOG_DIXI1_PCI="1";
   public final static String LOG_DIXI2_PCI="2";
   public final static String LOG_DIXI2_USB = "3";
   public final static String LOG_DIXI2_ETH = "4";
   public final static String LOG_PROSENSOR = "5";

   /**
    * The numbering does not follow the PANDEVICE_* order above: Proline Ethernet is third there
    * but LOG_PROLINE_ETH is "5", after the ProMax codes, so a code cannot be found by position in
    * that list.
    */
   public final static String LOG_PROLINE_DIMAX1 = "0";
   public final static String LOG_PROLINE_DIMAX2 = "1";
   public final static String LOG_PROMAX_1_16_PCI = "2";
   public final static String LOG_PROMAX_1_17_PCI = "3";
   public final static String LOG_PROMAX_ETH = "4";
   public final static String LOG_PROLINE_ETH = "5";
   public final static String LOG_PROONE = "6";


	/**
	 * Protected, so subclasses and classes in this package can read and write the clip levels
	 * directly, bypassing the setters; gamma and the flags are private and reachable only through
	 * their accessors.
	 */
	protected double 	m_ClipLowPct		=0;
	protected double 	m_ClipHighPct 	=0;
	/**
	 * Starts at 1.0, matching DEF_GAMMA.
	 */
	private double  m_Gamma 				=1.0;

	private boolean m_bUseAutoLevel = false;
	private boolean m_bUseDICE=false;
	private boolean m_bUseLogMapping=false;
	private boolean m_bUseAGC = false;
	private boolean m_bUseFMHFilter = false;
	/**
	 * setnSCurves does not check this count against MAX_CURVES, so a count above 12 would send
	 * getCurveName past the array for indexes 12 and up.
	 */
	private int     m_nSCurves = 0;
	/**
	 * Same text as KEY_SELECTED_S_CURVE, but package-private and held per instance because it is
	 * not static.
	 */
	final String KEY_SELECTEDSCURVE="SelectedSCurve";
	
	private int m_nSelectedSCurve = 0;
	/**
	 * Sets the size of m_szSCurveNames, so valid curve indexes run from 0 to 11.
	 */
	final int MAX_CURVES=12;
    /**
     * Slots start null, so getCurveName returns null for any index that was never set.
     */
    private String[] m_szSCurveNames = new String[MAX_CURVES];
	
	private boolean m_bUseSoftTissue = false;
	private double m_dSoftTissueScale = 2.5;
	
	/**
	 * Each flag is independent and nothing here clears the others, so more than one can be true at
	 * the same time.
	 */
	private boolean m_bCephSensorSelected = false;
	private boolean m_bBitewingSensorSelected = false;
	private boolean m_bSmartSensorSelected  = false;
	
   /**
    * Stores the value as given; a negative value or one above MAX_CUTLEVEL is not rejected here.
    */
   public void setClipLowPct(double dVal){
	   m_ClipLowPct = dVal;
   }
   public double getClipLowPct(){
	   return m_ClipLowPct;
   }
   public void setClipHighPct(double dVal){
 		m_ClipHighPct = dVal;
   }
   public double getClipHighPct(){
 	return m_ClipHighPct;
   }
   
   public void setGamma(double dVal){
	   m_Gamma = dVal;
   }
   public double getGamma(){
	   return m_Gamma;
   } 
	/**
	 * Starts false even though the DIXI2 and PROSENSOR auto-level defaults are "1", so code that
	 * applies those defaults must call this explicitly.
	 */
	public void setAutolevels(boolean  bVal){
		m_bUseAutoLevel = bVal;
	}
	public boolean getAutolevels(){
		return m_bUseAutoLevel;
	}

	public void setDICE(boolean bVal){
		m_bUseDICE = bVal;
	}
	public boolean getDICE(){
		return m_bUseDICE;
	}

	public void setFMH(boolean bVal){
		m_bUseFMHFilter= bVal;
	}
	public boolean getFMH(){
		return m_bUseFMHFilter;
	}

	public void setAGC(boolean bVal){
		m_bUseAGC= bVal;
	}
	public boolean getAGC(){
		return m_bUseAGC;
	}


	public void setUseLogMapping(boolean bVal){
		m_bUseLogMapping= bVal;
	}
	public boolean getUseLogMapping(){
		return m_bUseLogMapping;
	}

	/**
	 * Returns the stored count only; it does not count the non-null names in m_szSCurveNames.
	 */
	public int getnSCurves(){
		return m_nSCurves;
	}
	public void setnSCurves(int nCur){
		m_nSCurves = nCur;
	}
	/**
	 * The index is not checked against m_nSCurves or MAX_CURVES and is kept as given, negatives
	 * included.
	 */
	public void setSelectedSCurve(int nCur){
		m_nSelectedSCurve = nCur;
	}
	public int getSelectedSCurve(){
		return m_nSelectedSCurve;
	}
	/**
	 * Returns the array capacity of 12, not the number of curves in use reported by getnSCurves.
	 */
	public int getMaxSCurves(){
		return MAX_CURVES;
	}
	/**
	 * Throws ArrayIndexOutOfBoundsException for nCur below 0 or above 11, e.g. setCurveName(12,
	 * name); a null name is stored and later returned as null.
	 */
	public void setCurveName(int nCur,String szName){
		m_szSCurveNames[nCur] = szName;
	}
	public String getCurveName(int nCur){
		return m_szSCurveNames[nCur];
	}

	public void setCephSensorUsed(boolean bVal){
	   m_bCephSensorSelected = bVal;
	}
	public boolean isCephSensorUsed(){
		return m_bCephSensorSelected;
	}
	public void setBitewingSensorUsed(boolean bVal){
	   m_bBitewingSensorSelected = bVal;
	}
	public boolean isBitewingSensorUsed(){
		return m_bBitewingSensorSelected;
	}
	public void setSmartSensorUsed(boolean bVal){
		   m_bSmartSensorSelected = bVal;
	}
	public boolean isSmartSensorUsed(){
		return m_bSmartSensorSelected;
	}

	/**
	 * Builds one instance with the field defaults and discards it; args is not read.
	 */
	public static void main(String[] args) {
	  new CSensorCfgData();
	}
}
