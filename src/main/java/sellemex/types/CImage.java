/*
 * Holds one image record in memory with its metadata and edit history: the ImageInfo header,
 * numbered parameters, typed attributes, annotations, image operations, 3D views, implants,
 * surface overlays and params, group elements, jaw-tracking records and several forms of pixel
 * data. Parameters and attributes are kept both as lists and as hash maps keyed by number or
 * attribute type. The setters and replaceAttribute keep each list and its map in step, and every
 * typed getter reads through getAttrib or getImageParam, returning -1 or null when the key is
 * missing. Items already stored are mostly deleted softly, by setting a status or calling delete
 * or setDeleted, while items never stored are removed from their list. isDirty and
 * getUpdatedDateTime walk the collections to report unsaved changes and the newest modification,
 * and the tooth-mask, diagnosis, exposure and pseudocolor helpers are built on the same lookups.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.SurfaceParams;

/******************************************************************************
 * A class for Romexis image and all of its data.
 * CImage class. All the information of an image lives in CImage.
 *
 *****************************************************************************/
public class CImage implements Serializable {
    /**
     * Fixed version number for Java serialization; changing it makes streams written with the old
     * value fail to deserialize into this class.
     */
    private static final long serialVersionUID = 440;

    /**
     * Maximum thumbnail sizes chosen by getMaxThumbnailSize. THUMB_MAX_PAN (400) is also that
     * method's default for every type it does not list, such as TYPE_CR or TYPE_SURFACE_SCAN.
     */
    public static final int THUMB_MAX_INTRA = 200;
    public static final int THUMB_MAX_PAN = 400;
    public static final int THUMB_MAX_CEPH = 300;
    public static final int THUMB_MAX_CBCT = 300;

    /**
     * For comparison, setDiagnose can hold at most 20 attributes of 260 characters each, 5200
     * characters, and drops anything beyond that.
     */
    public static final int DIAGNOSE_MAX_LENGTH = 5000;

    // Image types
    public static final int TYPE_PAN = 1;
    public static final int TYPE_CEPH = 2;
    public static final int TYPE_INTRA = 3;
    public static final int TYPE_PHOTO = 4;
    /**
     * Together with IST_3D_IMAGE this marks a volume in is3dVolume; getDefaultPixelSize_mm gives
     * it 200 µm and getMaxThumbnailSize gives it 300.
     */
    public static final int TYPE_CBCT = 5;
    public static final int TYPE_CR = 6;
    public static final int TYPE_OTHER = 7;
    public static final int TYPE_SURFACE_SCAN = 8;
    public static final int TYPE_BINARY = 9;
    public static final int TYPE_CALIBRATION = 10;

    // Image subtypes
    public static final int IST_3D_IMAGE = 1;
    /**
     * revertoToOriginal keeps the earliest levels operation alive for images of this subtype, just
     * as it does for SOURCE_PM_SENSOR images.
     */
    public static final int IST_2D_SNAPHSOT = 2;

    public static final int IST_FACE_PHOTO = 10;

    public static final int IST_PAN_BITEWING = 20;

    public static final int IST_BEAM_CHECK = 30;
    public static final int IST_FLAT_FIELD = 31;
    public static final int IST_BAD_PIXEL_MAP = 32;
    public static final int IST_GEOMETRY = 33;
    public static final int IST_QA = 34;

    public static final int IST_PROSCANNER = 50;
    public static final int IST_TWAIN = 51;

    public static final int IST_PROFACE = 100;
    public static final int IST_RENDERING_SNAPSHOT = 110;
    public static final int IST_IMPORT_MODEL = 111;
    public static final int IST_MARCHING_CUBES_SURFACE = 112;
    public static final int IST_IO_SCAN_IMPLANT = 113;

    public static final int IST_CEPH_TRACING = 120;

    public static final int IST_CADCAM_CASE = 130;
    public static final int IST_SMILEDESIGN_CASE = 131;
    public static final int IST_SMILEDESIGN_PHOTO = 132;
    public static final int IST_SMILEDESIGN_INTRA = 133;

    public static final int IST_CADCAM_ORDER_XML = 140;
    public static final int IST_CADCAM_ORDER_PDF = 141;

    /**
     * Source codes compared with ImageInfo.getImageSource: isPmImage accepts sensor or camera,
     * isPmXRay accepts sensor only, and revertoToOriginal treats sensor images specially.
     */
    public static final int SOURCE_PM_SENSOR = 1;
    public static final int SOURCE_PM_CAMERA = 2;
    public static final int SOURCE_IMPORTED = 3;
    public static final int SOURCE_CR_SCANNER = 4;
    public static final int SOURCE_TWAIN = 5;
    public static final int SOURCE_DICOM = 6;
    public static final int SOURCE_PM_PROFACE = 7;
    public static final int SOURCE_PM_AXCEPH = 8;

    // Image placement
    public static final int IMAGE_UPPER = 1;
    public static final int IMAGE_LOWER = 2;
    /**
     * getImagePlacement returns 1, 2 or 3, and isIncluded compares that result with IMAGE_BITEWING
     * and IMAGE_PERIAPICAL. getImageLaterality returns IMAGE_BITEWING, IMAGE_LEFT or IMAGE_RIGHT.
     */
    public static final int IMAGE_BITEWING = 3;
    public static final int IMAGE_PERIAPICAL = 4;
    public static final int IMAGE_LEFT = 5;
    public static final int IMAGE_RIGHT = 6;

    /**
     * Supported image formats
     **/
    public static final String SUFFIX_TIFF = "tif";
    public static final String SUFFIX_JPEG = "jpg";
    public static final String SUFFIX_BMP = "bmp";
    public static final String SUFFIX_PNG = "png";
    public static final String SUFFIX_DICOM = "dcm";
    public static final String SUFFIX_PROFACE = "pro";
    public static final String SUFFIX_BINARY = "bin";
    public static final String SUFFIX_EMF = "emf";

    /**
     * SUFFIXES and FORMATS are parallel arrays indexed by the FORMAT_* values below, so
     * FORMAT_DICOM (4) selects "dcm" and "DICOM". SUFFIX_EMF is not in either array, and a new
     * format must be added to both arrays at the same position.
     */
    public static final String[] SUFFIXES = {SUFFIX_TIFF, SUFFIX_JPEG, SUFFIX_BMP, SUFFIX_PNG, SUFFIX_DICOM, SUFFIX_PROFACE, SUFFIX_BINARY};
    public static final String[] FORMATS = {"TIFF", "JPEG", "BMP", "PNG", "DICOM", "PROFACE", "BINARY"};

    /**
     * Indexes into SUFFIXES and FORMATS; they run 0 to 6 in array order.
     */
    public static final int FORMAT_TIFF = 0;
    public static final int FORMAT_JPEG = 1;
    public static final int FORMAT_BMP = 2;
    public static final int FORMAT_PNG = 3;
    public static final int FORMAT_DICOM = 4;
    public static final int FORMAT_PROFACE = 5;
    public static final int FORMAT_BINARY = 6;

    public static final int STORAGE_SCHEDULED = 1;
    public static final int STORAGE_SUCCESSFUL = 2;
    public static final int STORAGE_NOT_SCHEDULED = 3;
    public static final int STORAGE_FAILED = 99;

    public static final int STORAGE_CMT_SUCCESSFUL = 1;
    public static final int STORAGE_CMT_FAILED = 2;

    public static final int THRESHOLD_OVERLAY = 0;
    public static final int SURFACE_SCAN_OVERLAY = 1;

    // Image attributes
    public static final int AT_IMAGE_PATH = 1;
    public static final int AT_IMAGE_COMMENTS = 2;
    public static final int AT_IMAGE_INSTANCE_UID = 3;
    public static final int AT_STUDY_INSTANCE_UID = 4;
    public static final int AT_ACCESSION_NUMBER = 5;
    public static final int AT_MODALITY = 6;
    public static final int AT_EXTERNAL_ID = 7;
    public static final int AT_SOURCE_IMAGE_ID = 8;
    public static final int AT_RETAKE_FROM_ID = 9;
    public static final int AT_LEFT_OFFSET = 10;
    public static final int AT_VOLTAGE = 11;
    public static final int AT_CURRENT = 12;
    public static final int AT_EXP_TIME = 13;
    public static final int AT_DAP = 14;
    public static final int AT_SLICE_THICKNESS = 15;
    public static final int AT_SERIES_INSTANCE_UID = 16;
    public static final int AT_SERIES_NUMBER = 17;
    public static final int AT_STUDY_ID = 18;
    public static final int AT_DETECTOR_ID = 19;
    public static final int AT_CALIBRATED_SCALE = 20;
    public static final int AT_OPERATORS_NAME = 21;
    public static final int AT_CLIENT_WS_ID = 22;
    public static final int AT_OPERATOR_ID = 23;
    public static final int AT_PHYSICIAN = 24;
    public static final int AT_SLICE_LOCATION = 25;

    /**
     * The diagnosis text is split across the twenty attribute types 30 to 49, at most 260
     * characters each, by setDiagnose and joined back by getDiagnose.
     */
    private static final int AT_DIAGNOSE_FIRST = 30;
    private static final int AT_DIAGNOSE_LAST = 49;

    public static final int AT_IS_PATIENT_PREGNANT = 50;

    // DICOM archiving
    public static final int AT_THUMBNAIL_PATH = 101;
    public static final int AT_DICOM_STORAGE = 102;
    public static final int AT_DICOM_STORAGE_CMT = 103;
    public static final int AT_DICOM_QR = 104;
    public static final int AT_CLOUD_ID = 105;

    // Pseudocolor key points and colors
    public static final int AT_PSEUDO_POINT_0 = 110;
    public static final int AT_PSEUDO_POINT_1 = 111;
    public static final int AT_PSEUDO_POINT_2 = 112;
    public static final int AT_PSEUDO_POINT_3 = 113;

    /**
     * The four colors and the four point X values are written as a set by setPseudoColors and
     * setPseudoPoints. getPseudoColors and getPseudoPoints return null unless all four attributes
     * of their kind exist.
     */
    public static final int AT_PSEUDO_COLOR_0 = 114;
    public static final int AT_PSEUDO_COLOR_1 = 115;
    public static final int AT_PSEUDO_COLOR_2 = 116;
    public static final int AT_PSEUDO_COLOR_3 = 117;

    // LTA
    public static final int AT_LTA_STATUS = 130;
    public static final int AT_LTA_ID = 131;
    public static final int AT_LTA_PATH = 132;

    /**
     * The value of AT_LTA_STATUS that isArchived tests for; a missing status reads as -1 and so
     * counts as not archived.
     */
    public static final int LTA_CURRENTLY_ARCHIVED = 1;
    public static final int LTA_RETURNED_FROM_ARCHIVE = 2;


    public static final int AT_VOLUME_WIDTH = 140;
    public static final int AT_VOLUME_HEIGHT = 141;
    public static final int AT_VOLUME_FRAMES = 142;
    public static final int AT_VOLUME_OFFSET_TO_DATA = 143;

    public static final int AT_PROVIDER_ID = 150;
    public static final int AT_SCANNER_ID = 151;
    public static final int AT_CLINIC_ID = 152;
    public static final int AT_STUDY_ORDER = 153;

    public static final int AT_STUDY_DESCRIPTION = 154;
    public static final int AT_TEMPLATE_DESCRIPTION = 155;

    public static final int AT_MANUFACTURER = 160;
    public static final int AT_MANUFACTURER_MODEL = 161;
    public static final int AT_DICOM_STATION_NAME = 162;
    public static final int AT_DICOM_INSTITUTION_NAME = 163;
    public static final int AT_DICOM_DEPARTMENT_NAME = 164;

    /**
     * PAN LAYER RELATED: For SmartPans
     **/
    public static final int AT_SMARTPAN_LAYER = 170;
    public static final int AT_SMARTPAN_INSTANCE_UID = 171;
    public static final int AT_SMARTPAN_STACK_POSITION = 172;
    public static final int AT_SMARTPAN_WIDEST_SLOT = 173;
    public static final int AT_SMARTPAN_SLICE = 174;

    //attributes for dicom
    public static final int AT_DICOM_WINDOW = 180;
    public static final int AT_DICOM_LEVEL = 181;
    public static final int AT_REFERRING_PHYSICIAN = 182;
    public static final int AT_PERFORMING_PHYSICIAN = 183;
    public static final int AT_REQUESTING_PHYSICIAN = 184;
    public static final int AT_REQUESTED_PROCEDURE_DESCRIPTION = 185;
    public static final int AT_SERIES_DESCRIPTION = 186;
    public static final int AT_FRAME_OF_REFERENCE_UID = 187;

    // Reslice stack snapshots
    public static final int AT_SNAPSHOT_TYPE = 190;
    public static final int AT_SNAPSHOT_THICKNESS = 191;
    public static final int AT_SNAPSHOT_DISTANCE = 192;
    public static final int AT_RESLICER_SLICE = 193;
    /**
     * isResliceStackImage needs this attribute to exist and to have a non-null string value.
     */
    public static final int AT_RESLICER_INSTANCE_UID = 194;
    public static final int AT_SNAPSHOT_ORIENTATION_ROW_AXIS = 195;
    public static final int AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS = 196;
    public static final int AT_SNAPSHOT_ORIENTATION_ROW_VECTOR = 197;
    public static final int AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR = 198;
    public static final int AT_SNAPSHOT_ORIENTATION_Z_TOP = 199;

    //// DENTAL IMAGES
    public static final int AT_3D_RANGE_MINZ = 200;
    public static final int AT_3D_RANGE_MAXZ = 201;
    public static final int AT_3D_SIZE_RATIO = 202;
    public static final int AT_3D_CURRENT_PANORAMIC = 203;
    public static final int AT_3D_VOXEL_CUBE_THICKNESS = 206;
    public static final int AT_3D_VOXEL_CUBE_BOOLEANS = 210;
    public static final int AT_3D_VOXEL_CUBE_BUILTIN_VIEW1 = 211;
    public static final int AT_3D_VOXEL_CUBE_BUILTIN_VIEW2 = 212;
    public static final int AT_3D_VOXEL_CUBE_THRESHOLD2 = 213;
    public static final int AT_3D_VOXEL_CUBE_GAMMA = 214;
    public static final int AT_3D_VOXEL_CUBE_REND_GAMMA = 216;

    public static final int AT_OVERLAY_TYPE = 250;

    /**
     * This shares the value 300 with AT_PF_TRIANGLE_ARRAY_FILE, and AT_3D_VOXEL_CUBE_ANNO_VIEWS
     * shares 500 with AT_SF_STACKED_IN_VIEWER. Because the attribute hash is keyed by the number
     * alone, each such pair reads and writes the same slot.
     */
    public static final int AT_3D_PANORAMIC_CURVES = 300;
    public static final int AT_3D_VOXEL_CUBE_USER_VIEWS = 400;
    public static final int AT_3D_VOXEL_CUBE_ANNO_VIEWS = 500;

    // proface images
    public static final int AT_PF_TRIANGLE_ARRAY_FILE = 300;
    public static final int AT_PF_OFFSET_X = 301;
    public static final int AT_PF_OFFSET_Y = 302;
    public static final int AT_PF_OFFSET_Z = 303;
    public static final int AT_PF_OFFSET_ROT_X = 304;
    public static final int AT_PF_OFFSET_ROT_Y = 305;
    public static final int AT_PF_OFFSET_ROT_Z = 306;
    // -- only for proface
    public static final int AT_PF_CAM_PAN = 310;
    public static final int AT_PF_CAM_TILT = 311;
    public static final int AT_PF_CAM_DIST = 312;
    public static final int AT_PF_CAM_FOV = 313;
    public static final int AT_PF_CAM_ZOOM = 314;
    public static final int AT_PF_COI_X = 315;
    public static final int AT_PF_COI_Y = 316;
    public static final int AT_PF_COI_Z = 317;
    /// DICOM STL IMPORT
    public static final int AT_STL_IMPORT_FILE_1 = 1400;
    public static final int AT_STIF1_OFFSET_X = 1401;
    public static final int AT_STIF1_OFFSET_Y = 1402;
    public static final int AT_STIF1_OFFSET_Z = 1403;
    public static final int AT_STIF1_OFFSET_ROT_M00 = 1404;
    public static final int AT_STIF1_OFFSET_ROT_M01 = 1405;
    public static final int AT_STIF1_OFFSET_ROT_M02 = 1406;
    public static final int AT_STIF1_OFFSET_ROT_M10 = 1407;
    public static final int AT_STIF1_OFFSET_ROT_M11 = 1408;
    public static final int AT_STIF1_OFFSET_ROT_M12 = 1409;
    public static final int AT_STIF1_OFFSET_ROT_M20 = 1410;
    public static final int AT_STIF1_OFFSET_ROT_M21 = 1411;
    public static final int AT_STIF1_OFFSET_ROT_M22 = 1412;
    public static final int AT_STIF1_OFFSET_AUTO_XYZ = 1413;
    public static final int AT_STIF1_OFFSET_AUTO_ROT_XYZ = 1414;
    public static final int AT_STIF1_OFFSET_AUTO_ROT_CENTER_XYZ = 1415;
    public static final int AT_STL_IMPORT_FILE_NAME_1 = 1416;
    public static final int AT_STL_IMPORT_COLOR_1 = 1417;

    public static final int AT_STL_IMPORT_FILE_2 = 1420;
    public static final int AT_STIF2_OFFSET_X = 1421;
    public static final int AT_STIF2_OFFSET_Y = 1422;
    public static final int AT_STIF2_OFFSET_Z = 1423;
    public static final int AT_STIF2_OFFSET_ROT_M00 = 1424;
    public static final int AT_STIF2_OFFSET_ROT_M01 = 1425;
    public static final int AT_STIF2_OFFSET_ROT_M02 = 1426;
    public static final int AT_STIF2_OFFSET_ROT_M10 = 1427;
    public static final int AT_STIF2_OFFSET_ROT_M11 = 1428;
    public static final int AT_STIF2_OFFSET_ROT_M12 = 1429;
    public static final int AT_STIF2_OFFSET_ROT_M20 = 1430;
    public static final int AT_STIF2_OFFSET_ROT_M21 = 1431;
    public static final int AT_STIF2_OFFSET_ROT_M22 = 1432;
    public static final int AT_STIF2_OFFSET_AUTO_XYZ = 1433;
    public static final int AT_STIF2_OFFSET_AUTO_ROT_XYZ = 1434;
    public static final int AT_STIF2_OFFSET_AUTO_ROT_CENTER_XYZ = 1435;
    public static final int AT_STL_IMPORT_FILE_NAME_2 = 1436;
    public static final int AT_STL_IMPORT_COLOR_2 = 1437;

    public static final int AT_STL_IMPORT_FILE_3 = 1440;
    public static final int AT_STIF3_OFFSET_X = 1441;
    public static final int AT_STIF3_OFFSET_Y = 1442;
    public static final int AT_STIF3_OFFSET_Z = 1443;
    public static final int AT_STIF3_OFFSET_ROT_M00 = 1444;
    public static final int AT_STIF3_OFFSET_ROT_M01 = 1445;
    public static final int AT_STIF3_OFFSET_ROT_M02 = 1446;
    public static final int AT_STIF3_OFFSET_ROT_M10 = 1447;
    public static final int AT_STIF3_OFFSET_ROT_M11 = 1448;
    public static final int AT_STIF3_OFFSET_ROT_M12 = 1449;
    public static final int AT_STIF3_OFFSET_ROT_M20 = 1450;
    public static final int AT_STIF3_OFFSET_ROT_M21 = 1451;
    public static final int AT_STIF3_OFFSET_ROT_M22 = 1452;
    public static final int AT_STIF3_OFFSET_AUTO_XYZ = 1453;
    public static final int AT_STIF3_OFFSET_AUTO_ROT_XYZ = 1454;
    public static final int AT_STIF3_OFFSET_AUTO_ROT_CENTER_XYZ = 1455;
    public static final int AT_STL_IMPORT_FILE_NAME_3 = 1456;
    public static final int AT_STL_IMPORT_COLOR_3 = 1457;

    public static final int AT_STL_IMPORT_FILE_4 = 1460;
    public static final int AT_STIF4_OFFSET_X = 1461;
    public static final int AT_STIF4_OFFSET_Y = 1462;
    public static final int AT_STIF4_OFFSET_Z = 1463;
    public static final int AT_STIF4_OFFSET_ROT_M00 = 1464;
    public static final int AT_STIF4_OFFSET_ROT_M01 = 1465;
    public static final int AT_STIF4_OFFSET_ROT_M02 = 1466;
    public static final int AT_STIF4_OFFSET_ROT_M10 = 1467;
    public static final int AT_STIF4_OFFSET_ROT_M11 = 1468;
    public static final int AT_STIF4_OFFSET_ROT_M12 = 1469;
    public static final int AT_STIF4_OFFSET_ROT_M20 = 1470;
    public static final int AT_STIF4_OFFSET_ROT_M21 = 1471;
    public static final int AT_STIF4_OFFSET_ROT_M22 = 1472;
    public static final int AT_STIF4_OFFSET_AUTO_XYZ = 1473;
    public static final int AT_STIF4_OFFSET_AUTO_ROT_XYZ = 1474;
    public static final int AT_STIF4_OFFSET_AUTO_ROT_CENTER_XYZ = 1475;
    public static final int AT_STL_IMPORT_FILE_NAME_4 = 1476;
    public static final int AT_STL_IMPORT_COLOR_4 = 1477;

    public static final int AT_STL_IMPORT_FILE_5 = 1480;
    public static final int AT_STIF5_OFFSET_X = 1481;
    public static final int AT_STIF5_OFFSET_Y = 1482;
    public static final int AT_STIF5_OFFSET_Z = 1483;
    public static final int AT_STIF5_OFFSET_ROT_M00 = 1484;
    public static final int AT_STIF5_OFFSET_ROT_M01 = 1485;
    public static final int AT_STIF5_OFFSET_ROT_M02 = 1486;
    public static final int AT_STIF5_OFFSET_ROT_M10 = 1487;
    public static final int AT_STIF5_OFFSET_ROT_M11 = 1488;
    public static final int AT_STIF5_OFFSET_ROT_M12 = 1489;
    public static final int AT_STIF5_OFFSET_ROT_M20 = 1490;
    public static final int AT_STIF5_OFFSET_ROT_M21 = 1491;
    public static final int AT_STIF5_OFFSET_ROT_M22 = 1492;
    public static final int AT_STIF5_OFFSET_AUTO_XYZ = 1493;
    public static final int AT_STIF5_OFFSET_AUTO_ROT_XYZ = 1494;
    public static final int AT_STIF5_OFFSET_AUTO_ROT_CENTER_XYZ = 1495;
    public static final int AT_STL_IMPORT_FILE_NAME_5 = 1496;
    public static final int AT_STL_IMPORT_COLOR_5 = 1497;

// -- only for surface scans
    // true if this surface scan image is stacked and active in the viewer
    public static final int AT_SF_STACKED_IN_VIEWER = 500;

    // size limits for scaleable images
    public static final int AT_WIDTH = 600;
    public static final int AT_HEIGHT = 601;

    public static final int AT_ROI_RECO = 610;
    public static final int AT_SOURCE_IMAGE_ID2 = 611;
    public static final int AT_SOURCE_IMAGE_ID3 = 612;
    // AINO
    public static final int AT_AINO_RECO = 613;

    // Attachments
    public static final int AT_ATTACHMENT_TYPE = 620;
    public static final int AT_ATTACHMENT_APPROVAL = 621;
    public static final int AT_EVALUATION_APPROVAL = 622;
    public static final int AT_ATTACHMENT_ORIG_NAME = 623;
    public static final int AT_ATTACHMENT_ORIG_TYPE = 624;
    public static final int AT_ATTACHMENT_PARENT_IMAGE_ID = 625;

    // Calibration images
    public static final int AT_CALIB_SESSION_ID = 700;
    public static final int AT_CALIB_GRAB_UID = 701;
    public static final int AT_CALIB_FILE_PATH = 702;
    public static final int AT_CALIB_SENSOR_TYPE = 710;
    public static final int AT_CALIB_BINNING_TYPE = 711;
    public static final int AT_CALIB_IMAGING_MODE = 712;
    public static final int AT_CALIB_PROGRAM = 713;
    //
    public static final int AT_IS_CALIB_RAW = 720;
    public static final int AT_FLATFIELD_EXPOSURE_INDEX = 721;
    public static final int AT_BAD_PIXEL_COUNT = 722;
    public static final int AT_PROFACE_EXP_VALUE = 723;

    // PMPAX application
    public static final int AT_CONTRAST = 730;
    public static final int AT_BRIGHTNESS = 731;
    public static final int AT_SHARPNESS = 732;
    public static final int AT_ACTIVE_PROFACE_OVERLAY = 733;

    // PlanScan
    public static final int AT_PLANSCAN_SCAN_ID = 740;
    // AxCeph
    public static final int AT_AXCEPH_ANALYSIS = 800;
    public static final int AT_AXCEPH_SUPERIMPOSITION = 801;
    public static final int AT_AXCEPH_ANALYSIS_FILENAME = 802;
    public static final int AT_AXCEPH_IMG_REFERENCE = 803;
    public static final int AT_AXCEPH_ANALYSIS_REFERENCE = 804;
    public static final int AT_AXCEPH_REPORT_FILENAME = 805;
    public static final int AT_AXCEPH_VTO = 806;
    public static final int AT_AXCEPH_VTO_PREDICTION = 807;

    /**
     * PDF report types occupy 901 to 949 and EMF report types 951 to 999. listBinaryFileAttribs
     * marks the entire run 901 to 999 as binary-file attributes, which also takes in the EMF count
     * type 950.
     */
    public static final int AT_AXCEPH_REPORT_PDF_COUNT = 900;
    public static final int AT_AXCEPH_REPORT_PDF_FIRST = 901;
    public static final int AT_AXCEPH_REPORT_PDF_LAST = 949;

    public static final int AT_AXCEPH_REPORT_EMF_COUNT = 950;
    public static final int AT_AXCEPH_REPORT_EMF_FIRST = 951;
    public static final int AT_AXCEPH_REPORT_EMF_LAST = 999;

    public static final int AT_IMPORTED_FILE_ORIG_NAME = 1000;
    /**
     * These bounds enclose eleven attribute types, 1001 to 1011 inclusive.
     */
    public static final int AT_FIRST_ATTACHMENT_FOR_STL = 1001;
    public static final int AT_LAST_ATTACHMENT_FOR_STL = 1011;

    // CADCAM
    public static final int AT_CADCAM_STL_TYPE = 1100;
    public static final int AT_CADCAM_CASENAME = 1101;
    public static final int AT_CADCAM_SUMMARY_FILE = 1102;
    public static final int AT_CADCAM_SCAN_ID = 1103;
    public static final int AT_CADCAM_CASE_TIMESTAMP = 1104;
    public static final int AT_CADCAM_SUMMARY_FILE_3SHAPE = 1105;

    public static final int AT_AXCEPH_STAGE_ID = 1110;
    public static final int AT_AXCEPH_STAGEDATE = 1111;

    public static final int AT_SMILEDESIGN_SMILEPHOTO = 1112;
    public static final int AT_SMILEDESIGN_INTRAPHOTO = 1113;
    public static final int AT_SMILEDESIGN_PARENT_PHOTO_ID = 1114;
    public static final int AT_SMILEDESIGN_CASEFILE = 1115;
    public static final int AT_SMILEDESIGN_CASENAME = 1116;

    public static final int AT_CADCAM_PLY_BINARY = 1121;
    public static final int AT_CADCAM_3OXZ_BINARY = 1122;

    // CADCAM points
    public static final int AT_CADCAM_PTS_RANGE_INDEX = 1200;
    public static final int AT_CADCAM_PTS_RANGE_FIRST = 1201;
    public static final int AT_CADCAM_PTS_RANGE_LAST = 1250;
    public static final int AT_CADCAM_PTS_NAME_FIRST = 1251;
    public static final int AT_CADCAM_PTS_NAME_LAST = 1300;

    public static final int AT_JAWTRACKING_RECORDS = 1504;

    // Snapshots
    public static final int SNAPSHOT_EXPLORER_CORONAL = 1;
    public static final int SNAPSHOT_EXPLORER_SAGITTAL = 2;
    public static final int SNAPSHOT_EXPLORER_AXIAL = 3;
    public static final int SNAPSHOT_PANORAMIC_SAGITTAL = 4;
    public static final int SNAPSHOT_PANORAMIC_AXIAL = 5;
    public static final int SNAPSHOT_PANORAMIC_PANORAMIC = 6;
    public static final int SNAPSHOT_IMPLANT_AXIAL = 7;
    public static final int SNAPSHOT_IMPLANT_PANORAMIC = 8;
    public static final int SNAPSHOT_IMPLANT_SECTIONAL = 9;
    public static final int SNAPSHOT_TMJ_AXIAL = 10;
    public static final int SNAPSHOT_TMJ_RIGHT_SECTIONAL = 11;
    public static final int SNAPSHOT_TMJ_LEFT_SECTIONAL = 12;
    public static final int SNAPSHOT_RENDERING = 13;


    public static final int TYPE_IMAGE_GROUP_SUPERIMPOSE = 1;

    // System ids
    public static final String SYSID_ROMEXIS = "taltalor.romexis";
    public static final String SYSID_DIMAXIS = "taltalor.dimaxis";

    /**
     * The header record. Most methods dereference it directly, so an instance needs one; only
     * getImageID, getImageType and getImageSubType return -1 when it is null.
     */
    private ImageInfo m_ImageInfo;
    /**
     * Formatted date and time text cached by getImageDateTime; setImageDate clears it so the next
     * call rebuilds it.
     */
    private String m_ImageDateTime;
    /**
     * These four fields are filled by the last getUpdatedDateTime call that found a non-zero date.
     * getUpdatedBy, getUpdatedDate and getUpdatedTime rerun that scan before reading them.
     */
    private String m_UpdatedDateTime;
    private int m_UpdatedBy;
    private int m_UpdatedDate;
    private int m_UpdatedTime;
    /**
     * Numbered parameters as given by the caller, kept by reference; m_ImageParamHash indexes the
     * same objects by parameter number.
     */
    private LinkedList<ImageParam> m_ImageParams;
    private HashMap<Integer, ImageParam> m_ImageParamHash;

    private LinkedList<ImageAttrib> m_ImageAttribs;
    /**
     * Lookup by attribute type over the objects in m_ImageAttribs. setAttributes builds it and
     * replaceAttribute extends it. If two list entries share a type, only the later one is
     * reachable here.
     */
    private HashMap<Integer, ImageAttrib> m_ImageAttribHash;
    private LinkedList<CAnnotation> m_CAnnotations;
    private LinkedList<CImageOp> m_CImageOps;
    /**
     * Stays null until set3DViews or add3DView is called; the constructors never set it.
     */
    private LinkedList<CView3d> m_3DViews;
    /**
     * Starts as an empty list, and the main constructor keeps it when passed null, so addImplant
     * and the implant loops in isDirty can rely on a list.
     */
    private LinkedList<CImplant> m_Implants = new LinkedList<CImplant>();
    private LinkedList<CSurfaceOverlay> m_SurfaceOverlays = new LinkedList<CSurfaceOverlay>();

    private LinkedList<SurfaceParams> m_SurfaceParams = new LinkedList<SurfaceParams>();

    private LinkedList<ImageGroupElem> m_ImageGroups = new LinkedList<ImageGroupElem>();

    /**
     * Iterated by isDirty without a null check, so setJawTrackingRecords should be given a list.
     */
    private ArrayList<Record> m_JawTrackingRecords = new ArrayList<>();

    private byte[] m_arrImage;
    private TransferImage m_TransferImage;
    /**
     * While non-null this makes isRawImage true; setRawImage fixes its value range to 0..4095.
     */
    private RawImage m_RawImage;
    /**
     * Any non-null array, even an empty one, makes isSurfaceScanImage report true.
     */
    private byte[] m_SurfaceScanImage;
    private Object m_SurfaceModel;

    private boolean m_IsThumbnail;  // indicates whether this image is actually a thumbnail

    // CImage readOnly property
    private boolean m_IsReadOnly;

    private String m_radiologicalFindings;


    /**
     * Those image attributes are specific to image file naming/linking
     * and are not transferred via streams.
     */
    public static final int[] IMAGE_SPECIFIC_BINARY_FILE_ATTRIBS = listBinaryFileAttribs();

    // scale factor for data loaded for user
    private double m_DataScale = 1.0;

    /*************************************************************************
     *
     * Constructor.
     *
     *************************************************************************/
    private CImage() {
    }

    /*************************************************************************
     *
     * Constructor with parameters.
     *
     * @param aImageInfo Image information
     * @param aImageParams Image parameters
     * @param aImageAttribs Image attributes
     * @param aTransferImage TransferImage
     * @param arrImage Actual image data
     * @param aCAnnotations Annotations
     * @param aCImageOps Image operations done.
     * @param aImplants Implants
     *************************************************************************/
    public CImage(
            ImageInfo aImageInfo,
            LinkedList<ImageParam> aImageParams,
            LinkedList<ImageAttrib> aImageAttribs,
            TransferImage aTransferImage,
            byte[] arrImage,
            LinkedList<CAnnotation> aCAnnotations,
            LinkedList<CImageOp> aCImageOps,
            LinkedList<CImplant> aImplants) {
        // The lists and arrays are stored by reference, not copied. setImageParams and
        // setAttributes also build the lookup hashes, so a null list there leaves the matching
        // hash null and the typed getters return -1 or null.
        m_ImageInfo = aImageInfo;
        setImageParams(aImageParams);
        setAttributes(aImageAttribs);
        m_TransferImage = aTransferImage;
        m_arrImage = arrImage;
        m_CAnnotations = aCAnnotations;
        m_CImageOps = aCImageOps;
        // A null implant list keeps the empty default from the field declaration instead of
        // storing null.
        if (aImplants != null) {
            m_Implants = aImplants;
        }
    }

    /**
     * The bounds are exclusive, so 1400 to 1497 are accepted. For example 1417 and 1497 return
     * true, while 1399 and 1498 return false.
     */
    public static boolean isSTLImportAttrib(int aAttribType) {
        if (aAttribType > 1399 && aAttribType < 1498) {
            return true;
        }
        return false;
    }

    /*************************************************************************
     * Lists all binary file atrribute types that are specific to
     * image-file linking, not returned by blob-stream.
     *************************************************************************/
    private static int[] listBinaryFileAttribs() {
        // Runs once, as the initializer of IMAGE_SPECIFIC_BINARY_FILE_ATTRIBS. Four single types
        // (300, 800, 801, 806) are followed by every type from 901 to 999, 103 entries in all.
        int[] imageSingleSpecificAttribs = { AT_PF_TRIANGLE_ARRAY_FILE, AT_AXCEPH_ANALYSIS, AT_AXCEPH_SUPERIMPOSITION,
                AT_AXCEPH_VTO };
        int[] smartPanSingleSpecificAttribs = new int[0];

        ArrayList<Integer> imageAttribs = new ArrayList<>();

        for (int i = 0; i < imageSingleSpecificAttribs.length; i++) {
            imageAttribs.add(imageSingleSpecificAttribs[i]);
        }

        // AxCeph reports
        for (int i = AT_AXCEPH_REPORT_PDF_FIRST; i <= AT_AXCEPH_REPORT_EMF_LAST; i++) {
            imageAttribs.add(i);
        }

        // The boxed list is unboxed into a plain int array, which keeps the order single types
        // first, then ascending report types.
        int[] aRetVal = new int[imageAttribs.size()];
        for (int i = 0; i < imageAttribs.size(); i++) {
            aRetVal[i] = imageAttribs.get(i);
        }
        return aRetVal;

    }

    /*************************************************************************
     *
     * Clone image.
     *
     * @param aCImage CImage
     *************************************************************************/
    public CImage(CImage aCImage) {
        // Passes the source's own lists and arrays, so both instances share and mutate the same
        // annotations, ops, attributes and implants. 3D views, surface overlays, surface params,
        // group elements, jaw records, raw image and surface scan data are not carried over and
        // start at their defaults. Use cloneAttributes, cloneCAnnotations, cloneImageOps and
        // cloneImplants when separate copies are needed.
        this(aCImage.m_ImageInfo, aCImage.m_ImageParams, aCImage.m_ImageAttribs,
                aCImage.m_TransferImage, aCImage.m_arrImage, aCImage.m_CAnnotations, aCImage.m_CImageOps, aCImage.m_Implants);
    }

    /*************************************************************************
     * Constuctor when just reading info.
     *
     * @param aImageInfo Image information
     * @param arrImage Actual image data
     *************************************************************************/
    public CImage(ImageInfo aImageInfo, byte[] arrImage) {
        // Only the header and pixel bytes are set. Parameters and attributes are null, so the
        // typed getters return -1 or null until replaceAttribute creates the attribute list and
        // its hash.
        this(aImageInfo, null, null, null, arrImage, null, null, null);
    }

    /*************************************************************************
     * Simpler constructor.
     *
     * @param aImageInfo Image information
     * @param aImageParams Image parameters
     * @param aImageAttribs Image attributes
     *************************************************************************/
    public CImage(ImageInfo aImageInfo, LinkedList<ImageParam> aImageParams, LinkedList<ImageAttrib> aImageAttribs) {
        // Metadata only: there is no pixel data, annotation list or op list, and implants keep
        // their empty default.
        this(aImageInfo, aImageParams, aImageAttribs, null, null, null, null, null);
    }

    /**
     * Checks the header first, then each collection in turn, and stops at the first dirty element.
     * Annotations, ops, params, attributes and 3D views are skipped when null; the other five
     * lists are iterated directly. Pixel data, the raw image and the surface model are not part of
     * this check.
     */
    public boolean isDirty() {
        boolean isDirty = m_ImageInfo.isDirty();
        if (!isDirty && m_CImageOps != null) {
            for (CImageOp cop : m_CImageOps) {
                if (cop.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty && m_CAnnotations != null) {
            for (CAnnotation annotation : m_CAnnotations) {
                if (annotation.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty && m_ImageParams != null) {
            for (ImageParam param : m_ImageParams) {
                if (param.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty && m_ImageAttribs != null) {
            for (ImageAttrib attrib : m_ImageAttribs) {
                if (attrib.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty && m_3DViews != null) {
            for (CView3d view : m_3DViews) {
                if (view.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty) {
            for (CImplant implant : m_Implants) {
                if (implant.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty) {
            for (SurfaceParams sparams : m_SurfaceParams) {
                if (sparams.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty) {
            for (ImageGroupElem grouped : m_ImageGroups) {
                if (grouped.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (!isDirty) {
            for (CSurfaceOverlay surfoverlay : m_SurfaceOverlays) {
                if (surfoverlay.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }

        if (!isDirty) {
            for (Record record : m_JawTrackingRecords) {
                if (record.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        return isDirty;
    }

    /*************************************************************************
     * Checks if this image is a smart pan image.
     *
     * @return boolean
     *************************************************************************/
    public boolean isSmartPanImage() {
        // Only presence matters here, so an attribute marked deleted by deleteAttribute (status 3)
        // still counts, because it stays in the hash.
        ImageAttrib attrib = getAttrib(AT_SMARTPAN_LAYER);
        if (attrib == null) {
            return false;
        }
        return true;
    }

    /*************************************************************************
     * Checks if this image is a reslice stack image.
     *
     * @return boolean
     *************************************************************************/
    public boolean isResliceStackImage() {
        // The attribute must exist and carry a string value; an int-only or double-only entry of
        // this type returns false.
        ImageAttrib attrib = getAttrib(AT_RESLICER_INSTANCE_UID);
        if (attrib != null && attrib.getStringValue() != null) {
            return true;
        }
        return false;
    }

    /*************************************************************************
     * Is image archived.
     *
     * @return boolean
     *************************************************************************/
    public boolean isArchived() {
        // getIntAttrib returns -1 for a missing attribute, so images without an LTA status fall
        // into the false branch.
        if (getIntAttrib(AT_LTA_STATUS) == LTA_CURRENTLY_ARCHIVED) {
            return true;
        }
        else {
            return false;
        }
    }

    /*************************************************************************
     * Is Pm image.
     *
     * @return boolean
     *************************************************************************/
    public boolean isPmImage() {
        // Camera and sensor images both count here, whereas isPmXRay below accepts the sensor
        // source only.
        int aImageSource = m_ImageInfo.getImageSource();
        return aImageSource == SOURCE_PM_SENSOR || aImageSource == SOURCE_PM_CAMERA;
    }

    /*************************************************************************
     * Checks if the image is a 3D Volume.
     *
     * @return boolean
     *************************************************************************/
    public boolean is3dVolume() {
        // Both conditions are needed. A TYPE_CBCT image with another subtype, such as
        // IST_2D_SNAPHSOT, is not a volume, and a null header gives -1 for both values.
        if (getImageType() == TYPE_CBCT && getImageSubType() == IST_3D_IMAGE) {
            return true;
        }
        return false;
    }

    /*************************************************************************
     * Checks if PM X-ray.
     *
     * @return boolean
     *************************************************************************/
    public boolean isPmXRay() {
        int aImageSource = m_ImageInfo.getImageSource();
        return aImageSource == SOURCE_PM_SENSOR;
    }

    /*************************************************************************
     * Is image mirrored.
     *
     * @return boolean
     *************************************************************************/
    public boolean isMirrored() {
        // Any non-zero flag in the header counts as mirrored, not just 1.
        int aMirrored = m_ImageInfo.getIsMirrored();
        return aMirrored != 0;
    }

    /*************************************************************************
     * SmileDesign
     *
     * return
     *************************************************************************/
    public boolean isSmileDesignSmilePhotoImage() {
        // Presence alone decides; deleteAttribute only sets status 3, so an entry it marked still
        // answers true here.
        ImageAttrib attrib = getAttrib(AT_SMILEDESIGN_SMILEPHOTO);
        if (attrib == null) {
            return false;
        }
        return true;
    }

    /*************************************************************************
     * SmileDesign
     * return boolean
     *************************************************************************/
    public boolean isSmileDesignIntraPhotoImage() {
        ImageAttrib attrib = getAttrib(AT_SMILEDESIGN_INTRAPHOTO);
        if (attrib == null) {
            return false;
        }
        return true;
    }


    /*************************************************************************
     * SmileDesign
     *
     *************************************************************************/
    public void setSmileDesignSmilePhotoImage() {
        // The smile-photo and intra-photo roles exclude each other: the other role's attribute is
        // marked deleted before this one is written with value 1.
        deleteAttribute(AT_SMILEDESIGN_INTRAPHOTO);
        replaceAttribute(AT_SMILEDESIGN_SMILEPHOTO, 1);
    }

    /*************************************************************************
     * SmileDesign
     *
     * @param parent_photo_id
     *************************************************************************/
    public void setSmileDesignIntraPhotoImage(int parent_photo_id) {
        // The intra-photo attribute's int value holds the parent photo id, and the smile-photo
        // attribute is marked deleted first.
        deleteAttribute(AT_SMILEDESIGN_SMILEPHOTO);
        replaceAttribute(AT_SMILEDESIGN_INTRAPHOTO, parent_photo_id);
    }

    /*************************************************************************
     * is Raw image.
     *
     * @return boolean
     *************************************************************************/
    public boolean isRawImage() {
        return m_RawImage != null;
    }

    /*************************************************************************
     * Set Raw image.
     *
     * @param aRawImage RawImage
     *************************************************************************/
    public void setRawImage(RawImage aRawImage) {
        // A null argument clears the raw image and makes isRawImage false. Otherwise the value
        // range is fixed to 0..4095, the 12-bit range, whatever the data held before.
        m_RawImage = aRawImage;
        if (aRawImage == null) {
            return;
        }
        m_RawImage.setMinValue(0);
        m_RawImage.setMaxValue(4095);
    }

    /**
     * Get Raw image.
     *
     * @return RawImage
     */
    public RawImage getRawImage() {
        return m_RawImage;
    }

    /*************************************************************************
     * Set surface model.
     *
     * @param aSurfaceModel Object
     *************************************************************************/
    public void setSurfaceModel(Object aSurfaceModel) {
        m_SurfaceModel = aSurfaceModel;
    }

    /*************************************************************************
     * Get surface model.
     *
     * @return Object
     *************************************************************************/
    public Object getSurfaceModel() {
        return m_SurfaceModel;
    }

    /*************************************************************************
     * Set surface scan image.
     *
     * @param aSurfaceScanImage
     *************************************************************************/
    public void setSurfaceScanImage(byte[] aSurfaceScanImage) {
        m_SurfaceScanImage = aSurfaceScanImage;
    }

    /*************************************************************************
     * Get surface scan image.
     *
     * @return byte[]
     *************************************************************************/
    public byte[] getSurfaceScanImage() {
        return m_SurfaceScanImage;
    }

    /**
     * Is surface scan image.
     *
     * @return boolean
     *************************************************************************/
    public boolean isSurfaceScanImage() {
        if (m_SurfaceScanImage != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /*************************************************************************
     * Is this a thumbnail.
     *
     * @return boolean
     *************************************************************************/
    public boolean isThumbnail() {
        return m_IsThumbnail;
    }

    /*************************************************************************
     * Set is this a thumbnail.
     *
     * @param isThumbnail boolean
     *************************************************************************/
    public void setIsThumbnail(boolean isThumbnail) {
        m_IsThumbnail = isThumbnail;
    }

    /*************************************************************************
     * Checks if a thumbnail exists.
     *
     * @return boolean true, if thumbnail exists
     *************************************************************************/
    public boolean hasThumbnail() {
        // Only checks for a non-null path string in the attribute; whether anything exists at that
        // path is not checked.
        String thumbStr = getStringAttrib(AT_THUMBNAIL_PATH);
        if (thumbStr != null)
            return true;
        return false;
    }

    /**
     * Retrieve the maximum thumbnail size according to image type
     *
     * @return int
     */
    public int getMaxThumbnailSize() {
        // For example TYPE_INTRA, TYPE_OTHER and TYPE_PHOTO give 200, TYPE_CEPH and TYPE_CBCT give
        // 300, and TYPE_PAN or any unlisted type such as TYPE_CR stays at 400. This reads the
        // header without a null check.
        int thumbMax = THUMB_MAX_PAN;
        int preciseImageType = m_ImageInfo.getImageType();
        switch (preciseImageType) {
            case CImage.TYPE_INTRA:
            case CImage.TYPE_OTHER:
            case CImage.TYPE_PHOTO:
                thumbMax = THUMB_MAX_INTRA;
                break;
            case CImage.TYPE_CEPH:
                thumbMax = THUMB_MAX_CEPH;
                break;
            case CImage.TYPE_CBCT:
                thumbMax = THUMB_MAX_CBCT;
                break;
        }
        return thumbMax;
    }


    /*************************************************************************
     * Is Readonly.
     *
     * @return boolean
     *************************************************************************/
    public boolean isReadOnly() {
        return m_IsReadOnly;
    }

    /*************************************************************************
     * Set ReadOnly status.
     *
     * @param isReadOnly boolean
     *************************************************************************/
    public void setReadOnly(boolean isReadOnly) {
        m_IsReadOnly = isReadOnly;
    }

    public void setImageArr(byte[] aImageArr) {
        // Replaces only the byte array; the transfer image, raw image and surface scan data are
        // left as they were.
        m_arrImage = aImageArr;
    }

    public void resetImageData() {
        // Drops all four pixel holders and keeps the metadata, annotations and ops, so isRawImage
        // and isSurfaceScanImage turn false. resetImageArr below drops only m_arrImage.
        m_arrImage = null;
        m_TransferImage = null;
        m_RawImage = null;
        m_SurfaceScanImage = null;
    }

    public void resetImageArr() {
        m_arrImage = null;
    }

    public void resetShapes() {
        // Asks each annotation to drop its shapes; a null list is a no-op.
        if (m_CAnnotations != null) {
            for (CAnnotation annot : m_CAnnotations) {
                annot.resetShapes();
            }
        }
    }

    public void updateContents(CImage aImage) {
        // Takes over another image's header and collections by reference and rebuilds the param
        // and attribute hashes from its lists. Pixel data, raw image, surface params, surface
        // model, thumbnail and read-only flags and the data scale keep this instance's values.
        m_ImageInfo = aImage.m_ImageInfo;
        setImageParams(aImage.m_ImageParams);
        setAttributes(aImage.m_ImageAttribs);
        m_CAnnotations = aImage.m_CAnnotations;
        m_CImageOps = aImage.m_CImageOps;
        m_3DViews = aImage.m_3DViews;
        m_Implants = aImage.m_Implants;
        m_ImageGroups = aImage.m_ImageGroups;
        m_SurfaceOverlays = aImage.m_SurfaceOverlays;
        m_JawTrackingRecords = aImage.m_JawTrackingRecords;
    }

    /*************************************************************************
     * Get ImageID.
     *
     * @return int
     *************************************************************************/
    public int getImageID() {
        // -1 when there is no header. The replaceAttribute variants rely on this and stamp an
        // image id on new attributes only when it is positive.
        int toReturn = -1;
        if (m_ImageInfo != null) {
            toReturn = m_ImageInfo.getImageID();
        }
        return toReturn;
    }

    /*************************************************************************
     * Get UpdatedBy.
     *
     * @return int
     *************************************************************************/
    public int getUpdatedBy() {
        // The full scan runs first so the cached value is current. If every date is 0 the scan
        // returns early, and the value from an earlier call, initially 0, remains.
        getUpdatedDateTime(); // collect info
        return m_UpdatedBy;
    }

    /*************************************************************************
     * Get UpdatedDate.
     *
     * @return int
     *************************************************************************/
    public int getUpdatedDate() {
        getUpdatedDateTime();
        return m_UpdatedDate;
    }

    /*************************************************************************
     * Get UpdatedTime.
     *
     * @return int
     *************************************************************************/
    public int getUpdatedTime() {
        getUpdatedDateTime();
        return m_UpdatedTime;
    }

    /*************************************************************************
     * Get UpdatedDateTime.
     *
     * @return String
     *************************************************************************/
    public String getUpdatedDateTime() {
        // Finds the newest (date, time) pair across image ops, attributes, annotations and finally
        // the header. An item wins when its date is later, or when the date is equal and its time
        // is not earlier, so on an exact tie the later-scanned item wins. For example an op at (5,
        // 10), an attribute at (5, 12) and a header at (4, 20) give the attribute's pair.
        int prevUpdateDate = 0;
        int prevUpdateTime = 0;
        int prevUpdateBy = 0;
        if (getImageOps() != null) {
            for (CImageOp op1 : getImageOps()) {
                boolean doUpdate = false;
                if (op1.getUpdatedDate() >= prevUpdateDate) {
                    doUpdate = true;
                    if (op1.getUpdatedDate() == prevUpdateDate) {
                        if (op1.getUpdatedTime() < prevUpdateTime) {
                            doUpdate = false;
                        }
                    }
                }
                if (doUpdate) {
                    prevUpdateDate = op1.getUpdatedDate();
                    prevUpdateTime = op1.getUpdatedTime();
                    // The updater id moves only when the winning item's id is non-zero, so a newer
                    // item with id 0 keeps the id of an earlier winner.
                    if (op1.getUpdatedBy() != 0) {
                        prevUpdateBy = op1.getUpdatedBy();
                    }
                }
            }
        }
        if (getAttributes() != null) {
            for (ImageAttrib attrib : getAttributes()) {
                boolean doUpdate = false;
                if (attrib.getUpdatedDate() >= prevUpdateDate) {
                    doUpdate = true;
                    if (attrib.getUpdatedDate() == prevUpdateDate) {
                        if (attrib.getUpdatedTime() < prevUpdateTime) {
                            doUpdate = false;
                        }
                    }
                }
                if (doUpdate) {
                    prevUpdateDate = attrib.getUpdatedDate();
                    prevUpdateTime = attrib.getUpdatedTime();
                    if (attrib.getUpdatedBy() != 0) {
                        prevUpdateBy = attrib.getUpdatedBy();
                    }
                }
            }
        }
        // Annotations keep their update stamps on the object returned by getAnnotation, not on
        // CAnnotation itself.
        if (getCAnnotations() != null) {
            for (CAnnotation cann : getCAnnotations()) {
                boolean doUpdate = false;
                if (cann.getAnnotation().getUpdatedDate() >= prevUpdateDate) {
                    doUpdate = true;
                    if (cann.getAnnotation().getUpdatedDate() == prevUpdateDate) {
                        if (cann.getAnnotation().getUpdatedTime() < prevUpdateTime) {
                            doUpdate = false;
                        }
                    }
                }
                if (doUpdate) {
                    prevUpdateDate = cann.getAnnotation().getUpdatedDate();
                    prevUpdateTime = cann.getAnnotation().getUpdatedTime();
                    if (cann.getAnnotation().getUpdatedBy() != 0) {
                        prevUpdateBy = cann.getAnnotation().getUpdatedBy();
                    }
                }
            }
        }
        // check also the image for modified date
        if (getImageInfo().getUpdatedDate() >= prevUpdateDate) {
            boolean doUpdate = true;
            if (getImageInfo().getUpdatedDate() == prevUpdateDate) {
                if (getImageInfo().getUpdatedTime() < prevUpdateTime) {
                    doUpdate = false;
                }
            }
            if (doUpdate) {
                prevUpdateDate = getImageInfo().getUpdatedDate();
                prevUpdateTime = getImageInfo().getUpdatedTime();
                if (getImageInfo().getUpdatedBy() != 0) {
                    prevUpdateBy = getImageInfo().getUpdatedBy();
                }
            }
        }
        // With no dated item the method returns an empty string and leaves the four cached fields
        // as they were.
        if (prevUpdateDate == 0) {
            return "";
        }
        String s1 = RxTimeTools.formatDate(prevUpdateDate);
        String timeStr = RxTimeTools.formatTime(prevUpdateTime);

        // The text is the RxTimeTools date and time strings joined by one space; the raw numbers
        // are cached alongside for the int getters.
        m_UpdatedDateTime = s1 + " " + timeStr;
        m_UpdatedBy = prevUpdateBy;
        m_UpdatedDate = prevUpdateDate;
        m_UpdatedTime = prevUpdateTime;
        return m_UpdatedDateTime;
    }

    /*************************************************************************
     * Get ImageDateTime.
     *
     * @return String
     *************************************************************************/
    public String getImageDateTime() {
        // The text is built once and cached. A zero image date returns an empty string without
        // caching, so later calls check again.
        if (m_ImageDateTime == null) {
            if (m_ImageInfo.getImageDate() == 0) {
                return "";
            }
            String s1 = RxTimeTools.formatDate(m_ImageInfo.getImageDate());
            String timeStr = RxTimeTools.formatTime(m_ImageInfo.getImageTime());

            m_ImageDateTime = s1 + " " + timeStr;
        }
        return m_ImageDateTime;
    }

    /**
     * Return both image date and image time, RxDateTime format
     *
     * @return long
     */
    public long getImageRxDateTime() {
        // Combines the header's separate date and time ints into the single long form produced by
        // RxTimeTools.
        return RxTimeTools.dateTimeToLong(m_ImageInfo.getImageDate(), m_ImageInfo.getImageTime());
    }

    /**
     * Set Image date
     *
     * @param imageDate
     */
    public void setImageDate(int imageDate) {
        // The cached text is cleared before the header changes, so the next getImageDateTime call
        // formats the new date.
        m_ImageDateTime = null;
        m_ImageInfo.setImageDate(imageDate);
    }

    /*************************************************************************
     * Get ImageType.
     *
     * @return int
     *************************************************************************/
    public int getImageType() {
        // -1 stands for no header, which no TYPE_* constant uses.
        int toReturn = -1;

        if (m_ImageInfo != null) {
            toReturn = m_ImageInfo.getImageType();
        }
        return toReturn;
    }

    /*************************************************************************
     * Image Subtype.
     *
     * @return int
     *************************************************************************/
    public int getImageSubType() {
        int toReturn = -1;
        if (m_ImageInfo != null) {
            toReturn = m_ImageInfo.getImageSubType();
        }
        return toReturn;
    }

    /*************************************************************************
     * Get ImageInfo.
     *
     * @return ImageInfo
     *************************************************************************/
    public ImageInfo getImageInfo() {
        return m_ImageInfo;
    }

    /*************************************************************************
     * Set ImageInfo.
     *
     * @param aImageInfo ImageInfo
     *************************************************************************/
    public void setImageInfo(ImageInfo aImageInfo) {
        m_ImageInfo = aImageInfo;
    }

    /**
     * Get ImageParam.
     *
     * @return LinkedList
     */
    public LinkedList<ImageParam> getImageParams() {
        return m_ImageParams;
    }

    /**
     * Set ImageParams.
     *
     * @param aImageParams LinkedList
     */
    public void setImageParams(LinkedList<ImageParam> aImageParams) {
        // Keeps the list by reference and rebuilds the hash keyed by param number. With duplicate
        // numbers the last one in list order wins in lookups. Passing null clears both, and
        // getImageParam then returns null.
        m_ImageParams = aImageParams;
        if (aImageParams != null) {
            m_ImageParamHash = new HashMap<Integer, ImageParam>();
            for (ImageParam aImageParam : aImageParams) {
                m_ImageParamHash.put(aImageParam.getParamNumber(), aImageParam);
            }
        }
        else {
            m_ImageParamHash = null;
        }
    }

    /**
     * Get ImageParam with number.
     *
     * @param aParamNumber int
     * @return ImageParam
     */
    public ImageParam getImageParam(int aParamNumber) {
        // A null hash, meaning no parameters were set, and a missing number both give null.
        if (m_ImageParamHash != null) {
            return m_ImageParamHash.get(aParamNumber);
        }
        return null;
    }

    /*************************************************************************
     * Get double parameter.
     *
     * @param aParamNumber int
     * @return double
     *************************************************************************/
    public double getDoubleParam(int aParamNumber) {
        // A missing parameter gives -1, which callers such as getCalibScale and getExpParam treat
        // as absent; a stored value of -1 cannot be told apart from that.
        ImageParam imageParam = getImageParam(aParamNumber);
        if (imageParam != null) {
            return imageParam.getDoubleValue();
        }
        return -1;
    }

    /**
     * Get string parameter.
     *
     * @param aParamNumber int
     * @return String
     */
    public String getStringParam(int aParamNumber) {
        ImageParam imageParam = getImageParam(aParamNumber);
        if (imageParam != null) {
            return imageParam.getStringValue();
        }
        return null;
    }

    /**
     * Determines if an image has been calibrated or not
     *
     * @return boolean
     */
    public boolean isCalibrated() {
        // A missing attribute reads as -1 and a stored 0 is not positive, so both count as
        // uncalibrated.
        double res = getDoubleAttrib(AT_CALIBRATED_SCALE);
        return res > 0;
    }

    /**
     * This method returns scale ratio.
     *
     * @return double
     */
    public double getCalibScale() {
        // A stored scale of 0.001 or more is returned as is. Below that, including the -1 of a
        // missing attribute, the scale is derived from pixel size and magnification.
        double calibScale = getDoubleAttrib(AT_CALIBRATED_SCALE);
        if (calibScale < 0.001) {
            // fallback when calibrated scale is not set
            double magnification = getDoubleParam(106) / 100.0;
            if (magnification < 0) {
                magnification = 1; // fallback
            }
            double tickness = m_ImageInfo.getPixelSize();
            // When the header pixel size is 0, the per-type default in millimetres is turned back
            // into micrometres; for a pan that gives 99.
            if (tickness < 0.001) {
                tickness = getDefaultPixelSize_mm() * 1000.0;
            }
            // Example: pixel size 0 on a pan and param 106 equal to 125 give 99 / 1.25 / 1000 =
            // 0.0792. A magnification of exactly 0 skips this, and the attribute value, such as
            // -1, is returned.
            if (magnification > 0 && tickness > 0) {
                calibScale = (tickness / magnification) / 1000.0;
            }
        }
        return calibScale;
    }

    /**
     * Divisor used only by getPixelSize_mm; the default of 1.0 leaves the header pixel size
     * unchanged.
     */
    public void setDataScale(double ds) { m_DataScale = ds; }

    /**
     * This method returns the image pixel size in mm, divided by the data scale.
     *
     * @return physical pixelsize in image
     */
    public double getPixelSize_mm() {
        // Rounds to whole micrometres before converting. For example a pixel size of 200 with data
        // scale 2.0 gives 100, or 0.1 mm, and 199 with scale 2.0 gives (int)(99.5 + 0.5) = 100.
        int pix = (int) (m_ImageInfo.getPixelSize() / m_DataScale + 0.5);
        return ((double) pix) / 1000;
    }

    /**
     * This method returns the nominal pixelsize in mm by image type for those images
     * for which image header data is not set (m_ImageInfo.getPixelSize()).
     *
     * @return double
     */
    public double getDefaultPixelSize_mm() {
        // A non-zero header value wins; only 0 falls back to the per-type table. Types not listed,
        // such as TYPE_CR, stay 0 and return 0.0.
        int pixUm = m_ImageInfo.getPixelSize();
        if (pixUm == 0) {  // nominal defaults per image type
            int preciseImageType = m_ImageInfo.getImageType();
            switch (preciseImageType) {
                case CImage.TYPE_PAN:
                    pixUm = 99;
                    break;
                case CImage.TYPE_CEPH:
                    pixUm = 132;
                    break;
                case CImage.TYPE_INTRA:
                case CImage.TYPE_OTHER:
                    pixUm = 38;
                    break;
                case CImage.TYPE_PHOTO:
                    pixUm = 108;
                    break;
                case CImage.TYPE_CBCT:
                    pixUm = 200;
                    break;
            }
        }
        return ((double) pixUm) / 1000;
    }

    /**
     * Get Voltage kV.
     *
     * @return String
     */
    public String getVoltage(boolean addUnit) {
       // Param 100 is tried first and 1100 if it is missing; getExpParam handles the fallback to
       // AT_VOLTAGE and the formatting.
       return getExpParam(100, 1100, CImage.AT_VOLTAGE, addUnit, "kV");
    }

    /**
     * Get Current mA.
     *
     * @return String
     */
    public String getCurrent(boolean addUnit) {
        return getExpParam(101, 1101, CImage.AT_CURRENT, addUnit, "mA");
    }

    /**
     * Get Exp Time s.
     *
     * @return String
     */
    public String getExpTime(boolean addUnit) {
        return getExpParam(102, 1102, CImage.AT_EXP_TIME, addUnit, "s");
    }

    /**
     * Get DAP mGy*cm2.
     *
     * @return String
     */
    public String getDAP(boolean addUnit) {
        // Both parameter ids are 107, so there is no alternate parameter before the fallback to
        // the AT_DAP string attribute.
        return getExpParam(107, 107, CImage.AT_DAP, addUnit, "mGy*cm2");
    }

    /**
     * Takes the primary parameter, or the alternate when the primary is missing (-1). A positive
     * value is formatted with one decimal, so 66 becomes "66.0". Zero or negative falls back to
     * the string attribute, which may be null. For example with addUnit true and unit "kV" the
     * result is "66.0kV".
     */
    private String getExpParam(int imgParamId,int imgParamIdAlt, int attrId, boolean addUnit, String unit) {
        String expStr = null;
        double act_expval = getDoubleParam(imgParamId);
        if (act_expval < 0) {
            act_expval = getDoubleParam(imgParamIdAlt);
        }
        if (act_expval > 0) {
            // Locale.US forces a dot as decimal separator whatever the default locale.
            expStr = String.format(Locale.US, "%.1f", act_expval);
        }
        else {
            expStr = getStringAttrib(attrId);
        }
        if (expStr != null && addUnit) {
            if (unit != null) {
                expStr += unit;
            }
        }
        return expStr;
    }

    /**
     * Returns string of image date and measurement
     *
     * @return String containing date and measurement.
     */
    public String getImageParamString() {
        // The image date comes first, then each available exposure value with its unit, separated
        // by single spaces; missing values are skipped, so the text may be the date alone.
        StringBuffer paramStr = new StringBuffer(200);
        String s;
        s = RxTimeTools.formatDate(m_ImageInfo.getImageDate());
        paramStr.append(s);
        s = getVoltage(true);
        if (s != null) {
            paramStr.append(" ");
            paramStr.append(s);
        }
        s = getCurrent(true);
        if (s != null) {
            paramStr.append(" ");
            paramStr.append(s);
        }
        s = getExpTime(true);
        if (s != null) {
            paramStr.append(" ");
            paramStr.append(s);
        }
        s = getDAP(true);
        if (s != null) {
            paramStr.append(" ");
            paramStr.append(s);
        }
        return paramStr.toString();
    }

    /**
     * This will go through the CSurfaceOverlays and return only those
     * that are activated at this moment.
     *
     * @return LinkedList
     */
    public LinkedList<CSurfaceOverlay> getActiveCSurfaceOverlays() {
        // Returns a new list each time, so callers may change it without touching
        // m_SurfaceOverlays.
        LinkedList<CSurfaceOverlay> activeOverlays = new LinkedList<CSurfaceOverlay>();
        for (CSurfaceOverlay overlay : m_SurfaceOverlays) {
            if (overlay.isActive()) {
                activeOverlays.add(overlay);
            }
        }
        return activeOverlays;
    }

    /**
     * Get CSurfaceOverlays.
     *
     * @return LinkedList
     */
    public LinkedList<CSurfaceOverlay> getCSurfaceOverlays() {
        return m_SurfaceOverlays;
    }

    /**
     * Set CSurfaceOverlays.
     *
     * @param aSurfaceOverlays LinkedList
     */
    public void setCSurfaceOverlays(LinkedList<CSurfaceOverlay> aSurfaceOverlays) {
        m_SurfaceOverlays = aSurfaceOverlays;
    }

    /**
     * Adds a new CSurfaceOverlay to this image.
     *
     * @param aOverlay CSurfaceOverlay
     */
    public void addSurfaceOverlay(CSurfaceOverlay aOverlay) {
        // Needs m_SurfaceOverlays to be non-null; it starts as an empty list.
        m_SurfaceOverlays.add(aOverlay);
    }

    /**
     * This method returns a CSurfaceOverlay image related to the given ID.
     *
     * @param aOverlayID int
     * @return CSurfaceOverlay
     */
    public CSurfaceOverlay getSurfaceOverlay(int aOverlayID) {
        // The first overlay with that id is returned, whether or not it is active; null if there
        // is none.
        for (CSurfaceOverlay overlay : m_SurfaceOverlays) {
            if (overlay.getId() == aOverlayID) {
                return overlay;
            }
        }
        return null;
    }

    /**
     * This method deletes the overlay.
     *
     * @param aOverlayID int
     */
    public void deleteSurfaceOverlay(int aOverlayID) {
        // Soft delete: the overlay stays in the list and only the first match is affected.
        for (CSurfaceOverlay overlay : m_SurfaceOverlays) {
            if (overlay.getId() == aOverlayID) {
                overlay.delete();
                break;
            }
        }
    }

    /**
     * Return Implants.
     *
     * @return LinkedList
     */
    public LinkedList<CImplant> getImplants() {
        return m_Implants;
    }

    /**
     * Set Implants.
     *
     * @param aImplants LinkedList
     */
    public void setImplants(LinkedList<CImplant> aImplants) {
        m_Implants = aImplants;
    }

    /**
     * Add implant.
     *
     * @param aCImplant CImplant
     */
    public void addImplant(CImplant aCImplant) {
        // No duplicate check is made; two implants with the same id would both be kept, and
        // getImplant and updateImplant act on the first.
        m_Implants.add(aCImplant);
    }

    /**
     * Get implant.
     *
     * @param aImplantID int
     * @return CImplant
     */
    public CImplant getImplant(int aImplantID) {
        // The first match is returned, including one already marked deleted.
        for (CImplant implant : m_Implants) {
            if (implant.getImplantId() == aImplantID) {
                return implant;
            }
        }
        return null;
    }

    /**
     * Delete implant.
     *
     * @param aImplantID int
     */
    public void deleteImplant(int aImplantID) {
        // Only the first non-deleted implant with the id is handled. A stored one is marked
        // through delete() so it stays in the list; one never stored is removed outright.
        for (CImplant implant : m_Implants) {
            if (implant.getImplantId() == aImplantID && !implant.isDeleted()) {
                if (implant.isStoredToDB()) {
                    implant.delete();
                }
                else {
                    // newly added with this image instance - remove from list
                    m_Implants.remove(implant);
                }
                // Leaving the loop straight after a removal keeps the for-each iterator from
                // stepping over the modified list.
                break;
            }
        }
    }

    /**
     * Update implant.
     *
     * @param aCImplant CImplant
     * @return boolean
     */
    public boolean updateImplant(CImplant aCImplant) {
        // The first implant with the same id is swapped for the given one, which is appended at
        // the end, so list order changes. False means nothing matched and nothing was added.
        boolean isUpdated = false;
        int aImplantID = aCImplant.getImplantId();
        for (CImplant implant : m_Implants) {
            if (aImplantID == implant.getImplantId()) {
                isUpdated = true;
                m_Implants.remove(implant);
                m_Implants.add(aCImplant);
                break;
            }
        }
        return isUpdated;
    }

    /**
     * This method clones the implants list.
     *
     * @return LinkedList<CImplant>
     */
    public LinkedList<CImplant> cloneImplants() {
        // Each implant is copied with the CImplant copy constructor; a null list gives null rather
        // than an empty list.
        LinkedList<CImplant> clonedImplants = null;
        if (m_Implants != null) {
            clonedImplants = new LinkedList<CImplant>();
            for (CImplant implant : m_Implants) {
                clonedImplants.add(new CImplant(implant));
            }
        }
        return clonedImplants;
    }

    /**
     * Returns the list of surface model overlay parameter objects, SurfaceParams
     *
     * @return LinkedList
     */
    public LinkedList<SurfaceParams> getSurfaceParamsList() {
        return m_SurfaceParams;
    }

    /**
     * Adds a new overlay model to this surface scan image
     *
     * @param aSurfaceParams SurfaceParams
     */
    public void addSurfaceParams(SurfaceParams aSurfaceParams) {
        // No check is made for an existing entry with the same surface or image id.
        m_SurfaceParams.add(aSurfaceParams);
    }

    /**
     * Set SurfaceParams list.
     *
     * @param aSurfaceParams LinkedList
     */
    public void setSurfaceParamsList(LinkedList<SurfaceParams> aSurfaceParams) {
        m_SurfaceParams = aSurfaceParams;
    }

    /**
     * This gets the overlay model that is bound to current image (imageID, refImageID)
     *
     * @param aRefImageID int
     * @return SurfaceParams
     */
    public SurfaceParams getSurfaceParamsWithImageID(int aRefImageID) {
        // Both the image id and the reference image id of the entry must equal the argument, so an
        // entry tying this image to a different reference image is not returned.
        for (SurfaceParams paramItem : m_SurfaceParams) {
            if (paramItem.getImageID() == aRefImageID && paramItem.getRefImageID() == aRefImageID) {
                return paramItem;
            }
        }
        return null;
    }

    /**
     * Use this if you have the surfaceID available.
     *
     * @param aSurfaceID int
     * @return SurfaceParams
     */
    public SurfaceParams getSurfaceParamsWithSurfaceID(int aSurfaceID) {
        // The first entry with the surface id wins; null when there is none.
        for (SurfaceParams aSurfaceParams : m_SurfaceParams) {
            if (aSurfaceParams.getSurfaceID() == aSurfaceID) {
                return aSurfaceParams;
            }
        }
        return null;
    }

    /**
     * Get CAnnotations.
     *
     * @return LinkedList
     */
    public LinkedList<CAnnotation> getCAnnotations() {
        return m_CAnnotations;
    }

    /**
     * getActiveAnnotations
     * An active annotation is the one that has status 1.
     *
     * @return LinkedList
     */
    public LinkedList<CAnnotation> getActiveCAnnotations() {
        // Only annotations with status 1 are returned, in a new list; a null annotation list gives
        // an empty list, not null.
        LinkedList<CAnnotation> activeAnnots = new LinkedList<CAnnotation>();
        if (m_CAnnotations != null) {
            for (CAnnotation anno : m_CAnnotations) {
                if (anno.getStatus() == 1) {
                    activeAnnots.add(anno);
                }
            }
        }
        return activeAnnots;
    }

    /**
     * Set CAnnotations.
     *
     * @param aCAnnotations LinkedList
     */
    public void setCAnnotations(LinkedList<CAnnotation> aCAnnotations) {
        m_CAnnotations = aCAnnotations;
    }

    /**
     * Clone annotations.
     *
     * @return LinkedList
     */
    public LinkedList<CAnnotation> cloneCAnnotations() {
        // Each annotation is cloned with cloneAnnotation, and a second pass then rebuilds
        // parent-child links among the clones, so links point to cloned objects rather than the
        // originals. A null list gives null.
        LinkedList<CAnnotation> clonedAnnotations = null;
        if (m_CAnnotations != null) {
            clonedAnnotations = new LinkedList<CAnnotation>();
            for (CAnnotation aAnnotation : m_CAnnotations) {
                clonedAnnotations.add(aAnnotation.cloneAnnotation());
            }

            // fix parent -> children relationship
            for (CAnnotation aClonedAnnotation : clonedAnnotations) {
                // A parent id of 0 means no parent. Otherwise the clone is added as a child of
                // every clone whose annotation id matches, in time quadratic in the list length.
                int parentID = aClonedAnnotation.getAnnotation().getParentID();
                if (parentID != 0) {
                    for (CAnnotation parent : clonedAnnotations) {
                        if (parent.getAnnotation().getAnnotationID() == parentID) {
                            parent.addChild(aClonedAnnotation);
                        }
                    }
                }
            }
        }
        return clonedAnnotations;
    }

    /**
     * This method returns the CAnnotation with the given ID.
     *
     * @param aAnnotationID int
     * @return CAnnotation
     */
    public CAnnotation getCAnnotation(int aAnnotationID) {
        // Matches on the stored annotation id. New annotations are checked elsewhere for id 0, so
        // this is meant for annotations already stored.
        if (m_CAnnotations != null) {
            for (CAnnotation annotation : m_CAnnotations) {
                if (annotation.getAnnotation().getAnnotationID() == aAnnotationID) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * This method adds an annotation.
     *
     * @param aAnnotation CAnnotation
     */
    public void addAnnotation(CAnnotation aAnnotation) {
        // The list is created on first use, so this is the one annotation mutator that works when
        // m_CAnnotations is null.
        if (m_CAnnotations == null) {
            m_CAnnotations = new LinkedList<CAnnotation>();
        }

        // assign a number to the annotation
        int maxNumber = 0;
        // All annotations count, including those marked deleted, so a number is never reused while
        // the old entry is still in the list.
        for (CAnnotation anno : m_CAnnotations) {
            int annoNumber = anno.getAnnotationNumber();
            if (annoNumber > maxNumber) {
                maxNumber = annoNumber;
            }
        }

        // 3D views of view type 4 whose name starts with a number and a colon also reserve that
        // number. Group views are not looked at.
        LinkedList<CView3d> views = get3DViews();
        if (views != null) {
            for (CView3d view3d : views) {
                if (view3d.getViewType() == 4) {    // NOTE THAT GROUPS ARE NOT HANDLED HERE
                    String[] split = view3d.getViewName().split(":");
                    if (split.length > 1) {    // starts with ID:
                        int number = Integer.parseInt(split[0]);
                        if (number > maxNumber) {
                            maxNumber = number;
                        }
                    }
                }
            }
        }

        // Example: annotation numbers 1, 2 and 5 and a type-4 view named "7:label" give maxNumber
        // 7, so the new annotation gets 8.
        maxNumber += 1;
        aAnnotation.setAnnotationNumber(maxNumber);
        m_CAnnotations.add(aAnnotation);
    }

    /**
     * Update CAnnotation.
     *
     * @param aAnnotation CAnnotation
     * @param aAnnotationNumber int
     */
    public void updateAnnotation(CAnnotation aAnnotation, int aAnnotationNumber) {
        // Finds the first annotation with that number and a status other than 3. One with
        // annotation id 0 was never stored and is swapped out; otherwise the old one is marked
        // deleted and kept. In both cases the new annotation is appended at the end.
        for (CAnnotation annotation : m_CAnnotations) {
            int nbr = annotation.getAnnotationNumber();
            int status = annotation.getAnnotation().getStatus();

            if (nbr == aAnnotationNumber && status != 3) {
                if (annotation.getAnnotation().getAnnotationID() == 0) {
                    // newly added with this image instance - remove from list
                    m_CAnnotations.remove(annotation);
                    m_CAnnotations.add(aAnnotation);
                }
                else {
                    annotation.setDeleted();
                    m_CAnnotations.add(aAnnotation);
                }
                // Leaving the loop right after changing the list keeps the for-each iterator from
                // running on.
                break;
            }
        }
    }

    /**
     * Delete CAnnotation.
     *
     * @param aAnnotationNumber int
     */
    public void deleteAnnotation(int aAnnotationNumber) {
        // Only the first annotation with that number is handled, whatever its status. An unstored
        // one (id 0) is removed; a stored one is marked deleted and stays in the list.
        for (CAnnotation annotation : m_CAnnotations) {
            if (annotation.getAnnotationNumber() == aAnnotationNumber) {
                if (annotation.getAnnotation().getAnnotationID() == 0) {
                    // newly added with this image instance - remove from list
                    m_CAnnotations.remove(annotation);
                }
                else {
                    annotation.setDeleted();
                }
                break;
            }
        }
    }

    // remove view annotation from list of active annotations
    public void deleteViewAnnotation(CView3d view3d) {
        // A saved view (id above 0) marks the first annotation linked to that view id as deleted.
        int viewID = view3d.getViewID();
        if (viewID > 0) {
            for (CAnnotation anno : m_CAnnotations) {
                if (anno.getViewId() == viewID) {
                    anno.setDeleted();
                    return;
                }
            }
        }
        else {  // (in this class) unsaved annotation view
            // An unsaved view carries its annotation number before the first colon of its name, so
            // "4:label" deletes annotation number 4; a name that does not parse is ignored.
            String[] split = view3d.getViewName().split(":");
            try {
                deleteAnnotation(Integer.valueOf(split[0]));
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Mark all image operations deleted except the earliest set-originals op
     */
    public void revertoToOriginal() {
        // No op list means nothing to revert.
        if (m_CImageOps == null) {
            return;  // no modifications exist anyway
        }

        // find first set-originals op
        int firstOpIndex = -1;
        int aIndex = -1;
        int lOpID = -1;
        for (CImageOp cop : m_CImageOps) {
            ++aIndex;
            // Candidates are stored ops (positive id) with code OP_LEVELS and status 1. Among them
            // the one with the lowest operation id is chosen, whatever its list position.
            if (cop.getOperationID() > 0 && cop.getOperationCode() == CImageOp.OP_LEVELS && cop.getStatus() == 1) {
                if (lOpID < 0) {
                    lOpID = cop.getOperationID();
                    firstOpIndex = aIndex;
                }
                else if (cop.getOperationID() < lOpID) {
                    // re-select the op with the lowest id
                    lOpID = cop.getOperationID();
                    firstOpIndex = aIndex;
                }
            }
        }

        // mark all ops except the first op as "deleted"
        aIndex = -1;
        // Every op is set to status 5, except the chosen levels op on PM-sensor or 2D-snapshot
        // images. Example: ops [levels id 12, rotate id 7, levels id 9] keep only the third on
        // such an image; on others all three get status 5. removeInactiveImageOps later turns 5
        // into 3.
        for (CImageOp cop : m_CImageOps) {
            ++aIndex;
            if (aIndex == firstOpIndex && (getImageInfo().getImageSource() == SOURCE_PM_SENSOR || getImageInfo().getImageSubType() == IST_2D_SNAPHSOT)) {
                continue; // leave that operation (X-ray or 2D snapshot) in list
            }
            cop.setStatus(5);
        }
    }

    /**
     * Get CImageOp with ID.
     *
     * @param aOperationID int
     * @return CImageOp
     */
    public CImageOp getCImageOp(int aOperationID) {
        // Matches on operation id, so ops not yet stored are not useful targets here.
        if (m_CImageOps != null) {
            for (CImageOp aCImageOp : m_CImageOps) {
                if (aCImageOp.getOperationID() == aOperationID) {
                    return aCImageOp;
                }
            }
        }
        return null;
    }

    /**
     * Clone CImageOps.
     *
     * @return LinkedList
     */
    public LinkedList<CImageOp> cloneImageOps() {
        // Unlike the other clone methods this returns an empty list, not null, when there are no
        // ops.
        LinkedList<CImageOp> clonedCImageOps = new LinkedList<CImageOp>();

        if (m_CImageOps != null) {
            for (CImageOp aCImageOp : m_CImageOps) {
                clonedCImageOps.add(aCImageOp.cloneImageOp());
            }
        }
        return clonedCImageOps;
    }

    /**
     * Set ImageOps.
     *
     * @param aCImageOps LinkedList
     */
    public void setImageOps(LinkedList<CImageOp> aCImageOps) {
        m_CImageOps = aCImageOps;
    }

    /**
     * Get CImageOps.
     *
     * @return LinkedList
     */
    public LinkedList<CImageOp> getImageOps() {
        return m_CImageOps;
    }

    /**
     * Get 3D views.
     *
     * @return LinkedList
     */
    public LinkedList<CView3d> get3DViews() {
        return m_3DViews;
    }

    /**
     * This method returns the active view3ds in a list.
     *
     * @return LinkedList
     */
    public LinkedList<CView3d> getActive3DViews() {
        // Only status 1 views are returned, in a new list; a null view list gives an empty list.
        LinkedList<CView3d> activeViews = new LinkedList<CView3d>();
        if (m_3DViews != null) {
            for (CView3d aView : m_3DViews) {
                if (aView.getStatus() == 1) {
                    activeViews.add(aView);
                }
            }
        }
        return activeViews;
    }

    /**
     * Set 3D views.
     *
     * @param a3DViews LinkedList
     */
    public void set3DViews(LinkedList<CView3d> a3DViews) {
        m_3DViews = a3DViews;
    }

    /**
     * Add 3d view.
     *
     * @param a_View3d CView3d
     */
    public void add3DView(CView3d a_View3d) {
        // The list is created on first use.
        if (m_3DViews == null) {
            m_3DViews = new LinkedList<CView3d>();
        }
        // The view is stamped with this image's id, which is -1 when there is no header.
        a_View3d.setImageID(getImageID());
        m_3DViews.add(a_View3d);
    }

    /**
     * Get view3d.
     *
     * @param aViewID int
     * @return CView3d
     */
    public CView3d getView3d(int aViewID) {
        if (m_3DViews != null) {
            for (CView3d aView3d : m_3DViews) {
                if (aView3d.getViewID() == aViewID) {
                    return aView3d;
                }
            }
        }
        return null;
    }

    /**
     * Get ArrImage.
     *
     * @return byte[]
     */
    public byte[] getArrImage() {
        return m_arrImage;
    }

    /**
     * Get TransferImage.
     *
     * @return TransferImage
     */
    public TransferImage getTransferImage() {
        return m_TransferImage;
    }

    /**
     * Add image op.
     *
     * @param aCImageOp CImageOp
     */
    public void addImageOp(CImageOp aCImageOp) {
        // The list is created on first use and the op is appended at the end, with no duplicate
        // check.
        if (m_CImageOps == null) {
            m_CImageOps = new LinkedList<CImageOp>();
        }
        m_CImageOps.add(aCImageOp);
    }

    /**
     * Add image op.
     *
     * @param aCImageOp CImageOp
     * @param aIdx int
     */
    public void addImageOp(CImageOp aCImageOp, int aIdx) {
        if (m_CImageOps == null) {
            m_CImageOps = new LinkedList<CImageOp>();
        }
        // LinkedList.add with an index throws IndexOutOfBoundsException unless 0 <= aIdx <= size.
        m_CImageOps.add(aIdx, aCImageOp);
    }

    /**
     * Remove image op.
     *
     * @param aOperationCode int
     */
    public void removeImageOp(int aOperationCode) {
        // A null list is replaced by an empty one. Otherwise every op with the code is removed,
        // whatever its status, through the iterator so the removal is legal during the walk.
        if (m_CImageOps == null) {
            m_CImageOps = new LinkedList<CImageOp>();
        }
        else {
            Iterator<CImageOp> it = m_CImageOps.iterator();
            while (it.hasNext()) {
                CImageOp cImOp = it.next();
                if (cImOp.getOperationCode() == aOperationCode) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Replace ImageOp.
     *
     * @param aCImageOp CImageOp
     */
    public void replaceImageOp(CImageOp aCImageOp) {
        // The first op with the same code and a status other than 5 or 3 is updated in place. Only
        // the four rotate-and-scale parameters are copied, whatever the op code. If none matches,
        // the given op is appended.
        boolean isExisting = false;

        if (m_CImageOps != null) {
            for (CImageOp aImageOP : m_CImageOps) {
                if (aImageOP.getOperationCode() == aCImageOp.getOperationCode() && aImageOP.getStatus() != 5 && aImageOP.getStatus() != 3) {
                    aImageOP.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE, aCImageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE));
                    aImageOP.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_X, aCImageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X));
                    aImageOP.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y, aCImageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y));
                    aImageOP.setParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE, aCImageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE));
                    isExisting = true;
                    break;
                }
            }
        }
        else {
            m_CImageOps = new LinkedList<CImageOp>();
        }
        if (!isExisting) {
            m_CImageOps.add(aCImageOp);
        }
    }

    /**
     * Changes the status of all ImageOps with status 5 to status 3
     */
    public void removeInactiveImageOps() {
        // A null list is replaced by an empty one. Otherwise ops left at status 5, as
        // revertoToOriginal leaves them, move to status 3; other statuses stay.
        if (m_CImageOps == null) {
            m_CImageOps = new LinkedList<CImageOp>();
            return;
        }
        for (CImageOp aCImageOp : m_CImageOps) {
            if (aCImageOp.getStatus() == 5) {
                aCImageOp.setStatus(3);
            }
        }
    }

    public LinkedList<ImageAttrib> getAttributes() {
        return m_ImageAttribs;
    }

    /**
     * Keeps the list by reference and rebuilds the hash keyed by attribute type, so later list
     * entries win over earlier ones with the same type. Null clears both.
     */
    public void setAttributes(LinkedList<ImageAttrib> aImageAttribs) {
        m_ImageAttribs = aImageAttribs;
        if (aImageAttribs != null) {
            m_ImageAttribHash = new HashMap<Integer, ImageAttrib>();
            for (ImageAttrib imageAttrib : aImageAttribs) {
                m_ImageAttribHash.put(imageAttrib.getAttribType(), imageAttrib);
            }
        }
        else {
            m_ImageAttribHash = null;
        }
    }

    /**
     * Each attribute is copied with the ImageAttrib copy constructor; a null list gives null
     * rather than an empty list.
     */
    public LinkedList<ImageAttrib> cloneAttributes() {
        LinkedList<ImageAttrib> clonedAttribs = null;
        if (m_ImageAttribs != null) {
            clonedAttribs = new LinkedList<ImageAttrib>();
            for (ImageAttrib aImageAttrib : m_ImageAttribs) {
                clonedAttribs.add(new ImageAttrib(aImageAttrib));
            }
        }
        return clonedAttribs;
    }

    /**
     * Get image attribute. NOTE THAT GETTER METHOD MIGHT GET CALLED WITH HIGH IMAGE COUNTS
     *
     * @param aAttribType int
     * @return ImageAttrib
     */
    public ImageAttrib getAttrib(int aAttribType) {
        // Returns null when there are no attributes or the type is missing. Attributes marked
        // deleted remain in the hash and are still returned.
        if (m_ImageAttribHash != null) {
            ImageAttrib iAttrib = null;
            // A ConcurrentModificationException from the map is retried up to 10 times, 100 ms
            // apart. After that null is returned as if the attribute were missing.
            int maxtries = 10;
            while (true) {
                try {
                    iAttrib = m_ImageAttribHash.get(aAttribType);
                    break;
                }
                catch (ConcurrentModificationException cme) {
                    System.out.println("CImage:getAttrib:concurrent modification:retry:" + maxtries);
                    --maxtries;
                    try {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {
                    }
                    if (maxtries <= 0) {
                        return null;
                    }
                }
            }
            return iAttrib;
        }
        return null;
    }

    /**
     * Get int attribute.
     *
     * @param aAttribType int
     * @return int
     */
    public int getIntAttrib(int aAttribType) {
        // -1 stands in for a missing attribute, so callers such as isArchived cannot tell it from
        // a stored -1.
        ImageAttrib imageAttrib = getAttrib(aAttribType);
        if (imageAttrib != null) {
            return imageAttrib.getIntValue();
        }
        return -1;
    }

    /**
     * Get double attribute.
     *
     * @param aAttribType int
     * @return double
     */
    public double getDoubleAttrib(int aAttribType) {
        ImageAttrib imageAttrib = getAttrib(aAttribType);
        if (imageAttrib != null) {
            return imageAttrib.getDoubleValue();
        }
        return -1;
    }

    /**
     * Get String attribute.
     *
     * @param aAttribType int
     * @return String
     */
    public String getStringAttrib(int aAttribType) {
        ImageAttrib imageAttrib = getAttrib(aAttribType);
        if (imageAttrib != null) {
            return imageAttrib.getStringValue();
        }
        return null;
    }

    /**
     * Returns the string attribute associated with given key; if not found returns defaultString
     *
     * @param aAttribute
     * @param aDefaultValue
     * @return
     */
    public String getStringAttrib(int aAttribute, String aDefaultValue) {
        // The default is used only when the attribute or its string value is null; an empty string
        // is returned as is.
        String res = getStringAttrib(aAttribute);
        if (res != null) {
            return res;
        }
        else {
            return aDefaultValue;
        }
    }

    /**
     * Soft delete: status 3 is set and the entry stays in the list and hash, so getAttrib and the
     * is... checks still find it. getDiagnose skips it because it reads only status 1.
     */
    public void deleteAttribute(int aAttribType) {
        ImageAttrib attrib = getAttrib(aAttribType);
        if (attrib != null) {
            attrib.setStatus(3);
        }
    }

    /**
     * Add new image attribute or update the values of an existing one.
     *
     * @param aImageAttrib ImageAttrib
     */
    public void replaceAttribute(ImageAttrib aImageAttrib) {
        // When the type exists, only the int, string and double values are copied into the
        // existing entry, so its status, image id and other fields stay as they were. Otherwise
        // the given object itself is added to both the list and the hash.
        ImageAttrib imageAttrib = getAttrib(aImageAttrib.getAttribType());
        if (imageAttrib != null) {
            // note: "imageid" should be already valid for image att
            imageAttrib.setIntValue(aImageAttrib.getIntValue());
            imageAttrib.setStringValue(aImageAttrib.getStringValue());
            imageAttrib.setDoubleValue(aImageAttrib.getDoubleValue());
        }
        else {
            // Both containers are created together. When the list exists, setAttributes has
            // already built the hash, so the put below always has a map.
            if (m_ImageAttribs == null) {
                m_ImageAttribs = new LinkedList<ImageAttrib>();
                m_ImageAttribHash = new HashMap<Integer, ImageAttrib>();
            }
            m_ImageAttribs.add(aImageAttrib);
            m_ImageAttribHash.put(aImageAttrib.getAttribType(), aImageAttrib);
        }
    }

    /**
     * Replace images attribute. As a side effect, if the attribute does not
     * exist, this creates a new attribute. If trying to replace an attribute
     * that holds default values, consider removing it in favour of default
     * behaviour.
     *
     * @param aAttribType The type of the attribute to change
     * @param aValue User defined string value for the attribute
     */
    public void replaceAttribute(int aAttribType, String aValue) {
        // A fresh attribute is built with only the string value set and passed on. When the type
        // already exists, its int and double values are overwritten with the new object's defaults
        // too.
        ImageAttrib imageAttrib = new ImageAttrib();
        imageAttrib.setAttribType(aAttribType);
        int id = getImageID();
        if (id > 0) {
            imageAttrib.setImageID(id);
        }
        // Strings longer than 260 characters are cut to their first 259; a 300-character value
        // keeps 259, and a string of exactly 260 is kept whole.
        if (aValue != null && aValue.length() > 260) {
            // limit the length of the stored string
            aValue = aValue.substring(0, 259);
        }
        imageAttrib.setStringValue(aValue);
        replaceAttribute(imageAttrib);
    }

    /**
     * Replace images attribute. As a side effect, if the attribute does not
     * exist, this creates a new attribute. If trying to replace an attribute
     * that holds default values, consider removing it in favour of default
     * behaviour.
     *
     * @param aAttribType The type of the attribute to change
     * @param aValue User defined double value for the attribute
     */
    public void replaceAttribute(int aAttribType, double aValue) {
        ImageAttrib imageAttrib = new ImageAttrib();
        imageAttrib.setAttribType(aAttribType);
        int id = getImageID();
        if (id > 0) {
            imageAttrib.setImageID(id);
        }
        imageAttrib.setDoubleValue(aValue);
        replaceAttribute(imageAttrib);
    }

    /**
     * Replace images attribute. As a side effect, if the attribute does not
     * exist, this creates a new attribute. If trying to replace an attribute
     * that holds default values, consider removing it in favour of default
     * behaviour.
     *
     * @param aAttribType The type of the attribute to change
     * @param aValue User defined int value for the attribute
     */
    public void replaceAttribute(int aAttribType, int aValue) {
        ImageAttrib imageAttrib = new ImageAttrib();
        imageAttrib.setAttribType(aAttribType);
        int id = getImageID();
        if (id > 0) {
            imageAttrib.setImageID(id);
        }
        imageAttrib.setIntValue(aValue);
        replaceAttribute(imageAttrib);
    }

    /**
     * Add new diagnose text
     *
     * @param diagnoseTxt
     */
    public void setDiagnose(String diagnoseTxt) {
        // The text is split into 260-character chunks stored under types 30, 31 and so on.
        // Example: 600 characters fill 30 (0-259), 31 (260-519) and 32 (520-599), and then any
        // existing 33 to 49 are marked status 3. An empty string stores "" in 30.
        int strLen = diagnoseTxt.length();
        int start = 0;
        int attType = AT_DIAGNOSE_FIRST;
        while (true) {
            // The 260-character chunk equals replaceAttribute's length limit, so chunks are never
            // cut there.
            int end = start + 260;
            if (end > strLen) {
                end = strLen;
            }
            String subStr = diagnoseTxt.substring(start, end);
            replaceAttribute(attType++, subStr);
            start = end;
            if (start >= strLen) {
                break;
            }
            // After type 49 is written the loop stops even if text remains, so anything beyond
            // 5200 characters is dropped.
            if (attType > AT_DIAGNOSE_LAST) {
                // this will prevent to have very long string in a in-memory cimage
                break;
            }
        }
        // delete potential following attribute
        while (attType <= AT_DIAGNOSE_LAST) {
            // Leftover chunks from an earlier, longer text are soft-deleted, so getDiagnose, which
            // reads only status 1, does not append them.
            ImageAttrib a = getAttrib(attType++);
            if (a != null) { a.setStatus(3); }
        }
    }

    /**
     * Has IO scans
     *
     * @return boolean
     */
    public boolean hasIOScans() {
        // Only implants of type 4 count; a null list counts as none.
        if (m_Implants == null) {
            return false;
        }
        for (CImplant implant : m_Implants) {
            if (implant.getImplantType() == 4) {
                return true;
            }
        }
        return false;
    }


    /**
     * This method returns true if this image contains any segmented teeth
     * that can be added to a tooth chart.
     *
     * @return boolean
     */
    public boolean hasSegmentedTooth() {
        // Only implants of type 5 count; a null list counts as none.
        if (m_Implants == null) {
            return false;
        }
        for (CImplant implant : m_Implants) {
            if (implant.getImplantType() == 5) {
                return true;
            }
        }
        return false;
    }


    /**
     * This method returns true if this image contains any segmented jaws.
     *
     * @return boolean
     */
    public boolean hasSegmentedJaws() {
        // Overlays of type 1 or 2 count; type 0 and others do not.
        if (m_SurfaceOverlays == null) {
            return false;
        }
        for (CSurfaceOverlay overlay : m_SurfaceOverlays) {
            if (overlay.getOverlayType() == 2 ||
                    overlay.getOverlayType() == 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Check whether the first diagnose attribute exists
     *
     * @return boolean
     */
    public boolean hasDiagnose() {
        // Only attribute 30 is looked up, and an entry marked deleted still counts as present.
        if (getAttrib(AT_DIAGNOSE_FIRST) == null) {
            return false;
        }
        return true;
    }

    /**
     * Get Diagnose.
     *
     * @return String
     */
    public String getDiagnose() {
        // Joins the string values of types 30 to 49 in order. Missing entries and those not at
        // status 1 are skipped, a status-1 entry with a null string ends the join, and null comes
        // back when nothing was appended.
        int attType = AT_DIAGNOSE_FIRST;
        StringBuffer diagStr = null;

        while (attType <= AT_DIAGNOSE_LAST) {
            ImageAttrib a = getAttrib(attType++);
            if (a != null) {
                if (a.getStatus() == 1) {
                    String str = a.getStringValue();
                    if (str == null) {
                        break;
                    }
                    if (diagStr == null) {
                        diagStr = new StringBuffer(520);
                    }
                    diagStr.append(str);
                }
            }
        }
        if (diagStr != null) {
            return diagStr.toString();
        }
        return null;
    }

    public String getRadiologicalFindings() {
        return m_radiologicalFindings;
    }

    public void setRadiologicalFindings(String aRadiologicalFindings) {
        m_radiologicalFindings = aRadiologicalFindings;
    }

    /**
     * Set TransferImage.
     *
     * @param aTransferImage TransferImage
     */
    public void setTransferImage(TransferImage aTransferImage) {
        m_TransferImage = aTransferImage;
    }

    /**
     * Update op.
     *
     * @param aCAnnotations LinkedList
     * @param aCImageOps LinkedList
     */
    public void updateOp(LinkedList<CAnnotation> aCAnnotations, LinkedList<CImageOp> aCImageOps) {
        // Both lists are replaced by reference; the param and attribute hashes are not touched.
        m_CAnnotations = aCAnnotations;
        m_CImageOps = aCImageOps;
    }

    /**
     * Get image placement.
     *
     * @return int
     */
    public int getImagePlacement() {
        // Bits in the low two bytes give 1, bits in the high two bytes add 2, so both halves give
        // 3 and an empty mask gives 0. For example 0x000000FF gives 1, 0x00FF0000 gives 2 and
        // 0x00010100 gives 3.
        int result = 0;
        int toothMask = m_ImageInfo.getToothMask();
        if (toothMask != 0) {
            if ((toothMask & 0x0000FF) != 0 || (toothMask & 0x00FF00) != 0) {
                result = 1;
            }
            if ((toothMask & 0xFF0000) != 0 || (toothMask & 0xFF000000) != 0) {
                result += 2;
            }
        }
        return result;
    }

    /**
     * Get image laterality.
     *
     * @return int
     */
    public int getImageLaterality() {
        // Bytes 0 and 2 form one side and bytes 1 and 3 the other. Bits on both sides, or an empty
        // mask, give IMAGE_BITEWING. For example 0x00000001 gives IMAGE_RIGHT and 0x00000100 gives
        // IMAGE_LEFT.
        int result = IMAGE_BITEWING;
        int toothMask = m_ImageInfo.getToothMask();
        if (toothMask != 0) {
            if ((toothMask & 0x0000FF) != 0 || (toothMask & 0xFF0000) != 0) {
                if ((toothMask & 0x00FF00) != 0 || (toothMask & 0xFF000000) != 0) {
                    result = IMAGE_BITEWING;
                }
                else {
                    result = IMAGE_RIGHT;
                }
            }
            else if ((toothMask & 0x00FF00) != 0 || (toothMask & 0xFF000000) != 0) {
                result = IMAGE_LEFT;
            }
        }
        return result;
    }

    /**
     * Get the toothNumber Of The Leftmost Tooth in the mask.
     * 0 = mask is empty.
     *
     * @param aJaw Jaw ID: upper jaw=1 or 3, lower jaw=2
     * @return int
     */
    public int getLeftmostTooth(int aJaw) {
        // For jaw 1 or 3, bits 0 to 15 are scanned upward and the first set bit gives 1 to 16. For
        // jaw 2, bits 31 down to 16 give 32 to 17. For example mask 0x00000006 with jaw 1 gives 2,
        // and 0x80000000 with jaw 2 gives 32. Other jaw values give 0.
        int result = 0;
        int i;
        int toothMask = m_ImageInfo.getToothMask();
        if (aJaw == 1 || aJaw == 3) {
            for (i = 0; result == 0 && i < 16; i++) {
                if (((1 << i) & toothMask) != 0) {
                    result = i + 1;
                }
            }
        }
        else if (aJaw == 2) {
            for (i = 31; result == 0 && i > 15; i--) {
                if (((1 << i) & toothMask) != 0) {
                    result = i + 1;
                }
            }
        }
        return result;
    }

    /**
     * Each filter applies only when its argument is positive, so (0, 0, 0) includes every image.
     * The tooth bit is checked by ToothMask.isBitSet and the date must match exactly. A periapical
     * request excludes bitewing images, while a bitewing request keeps only them; a mask covering
     * both halves gives placement 3 and is left out of a periapical search.
     */
    public boolean isIncluded(int aToothNumber, int aDate, int aPlacement) {
        boolean isIncluded = true;
        // check tooth number
        if (aToothNumber > 0) {
            int toothMask = m_ImageInfo.getToothMask();
            if (!ToothMask.isBitSet(toothMask, aToothNumber)) {
                isIncluded = false;
            }
        }
        // date
        if (isIncluded && aDate > 0) {
            isIncluded = aDate == m_ImageInfo.getImageDate();
        }
        // placement
        if (isIncluded && aPlacement > 0) {
            int imagePlacement = getImagePlacement();
            if (aPlacement == IMAGE_PERIAPICAL && imagePlacement == IMAGE_BITEWING) {
                isIncluded = false;
            }
            if (aPlacement == IMAGE_BITEWING && imagePlacement != IMAGE_BITEWING) {
                isIncluded = false;
            }
        }
        return isIncluded;
    }

    /**
     * Save 4 pseudocolor key image values.
     *
     * @param aColors colors
     * @return boolean result
     */
    public boolean setPseudoColors(Color[] aColors) {
        // At least four colors are needed and every entry must be non-null, though only the first
        // four are stored. Any failure returns false before an attribute is written.
        if (aColors != null && aColors.length >= 4) {
            for (int i = 0; i < aColors.length; i++) {
                if (aColors[i] == null) {
                    return false;
                }
            }
            ImageAttrib c0 = new ImageAttrib();
            c0.setAttribType(AT_PSEUDO_COLOR_0);
            // getRGB packs alpha and RGB into one int; getPseudoColors rebuilds colors with new
            // Color(int), which treats the color as opaque.
            c0.setIntValue(aColors[0].getRGB());
            ImageAttrib c1 = new ImageAttrib();
            c1.setAttribType(AT_PSEUDO_COLOR_1);
            c1.setIntValue(aColors[1].getRGB());
            ImageAttrib c2 = new ImageAttrib();
            c2.setAttribType(AT_PSEUDO_COLOR_2);
            c2.setIntValue(aColors[2].getRGB());
            ImageAttrib c3 = new ImageAttrib();
            c3.setAttribType(AT_PSEUDO_COLOR_3);
            c3.setIntValue(aColors[3].getRGB());
            replaceAttribute(c0);
            replaceAttribute(c1);
            replaceAttribute(c2);
            replaceAttribute(c3);
            return true;
        }
        return false;
    }

    /**
     * Save 4 pseudocolor key image points.
     *
     * @param aPoints points
     * @return boolean result
     */
    public boolean setPseudoPoints(Point2D[] aPoints) {
        // At least four non-null points are needed, but only each point's X coordinate is stored;
        // Y is not kept.
        if (aPoints != null && aPoints.length >= 4) {
            for (int i = 0; i < aPoints.length; i++) {
                if (aPoints[i] == null) {
                    return false;
                }
            }
            ImageAttrib p0 = new ImageAttrib();
            p0.setAttribType(AT_PSEUDO_POINT_0);
            p0.setDoubleValue(aPoints[0].getX());
            ImageAttrib p1 = new ImageAttrib();
            p1.setAttribType(AT_PSEUDO_POINT_1);
            p1.setDoubleValue(aPoints[1].getX());
            ImageAttrib p2 = new ImageAttrib();
            p2.setAttribType(AT_PSEUDO_POINT_2);
            p2.setDoubleValue(aPoints[2].getX());
            ImageAttrib p3 = new ImageAttrib();
            p3.setAttribType(AT_PSEUDO_POINT_3);
            p3.setDoubleValue(aPoints[3].getX());
            replaceAttribute(p0);
            replaceAttribute(p1);
            replaceAttribute(p2);
            replaceAttribute(p3);
            return true;
        }
        return false;
    }

    /**
     * Load 4 pseudocolor key image colors.
     *
     * @return Color[]
     */
    public Color[] getPseudoColors() {
        // All four attributes must exist, including any marked deleted, or null is returned.
        if (getAttrib(AT_PSEUDO_COLOR_0) != null &&
                getAttrib(AT_PSEUDO_COLOR_1) != null &&
                getAttrib(AT_PSEUDO_COLOR_2) != null &&
                getAttrib(AT_PSEUDO_COLOR_3) != null) {
            Color[] clrs = new Color[4];
            clrs[0] = new Color(getAttrib(AT_PSEUDO_COLOR_0).getIntValue());
            clrs[1] = new Color(getAttrib(AT_PSEUDO_COLOR_1).getIntValue());
            clrs[2] = new Color(getAttrib(AT_PSEUDO_COLOR_2).getIntValue());
            clrs[3] = new Color(getAttrib(AT_PSEUDO_COLOR_3).getIntValue());
            return clrs;
        }
        else {
            return null;
        }
    }

    /**
     * Load 4 pseudocolor key image points.
     *
     * @return Point2D[]
     */
    public Point2D[] getPseudoPoints() {
        if (getAttrib(AT_PSEUDO_POINT_0) != null &&
                getAttrib(AT_PSEUDO_POINT_1) != null &&
                getAttrib(AT_PSEUDO_POINT_2) != null &&
                getAttrib(AT_PSEUDO_POINT_3) != null) {
            Point2D[] pnts = new Point2D[4];
            // Y is always 0 because setPseudoPoints stores X only.
            pnts[0] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_0).getDoubleValue(), 0);
            pnts[1] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_1).getDoubleValue(), 0);
            pnts[2] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_2).getDoubleValue(), 0);
            pnts[3] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_3).getDoubleValue(), 0);
            return pnts;
        }
        else {
            return null;
        }
    }

    /**
     * Clips the raw image pixel values to 12 bits and sets the maximum value to 4095.
     *
     * @param iRawImage
     * @return true on success
     */
    public static boolean cropRawImageMSBTo12bit(CImage iRawImage) {
        // Any Throwable, including a NullPointerException when there is no raw image, is logged
        // through RxLogWriter and turned into false.
        try {
            iRawImage.getRawImage().clipTo12();
            iRawImage.getRawImage().setMaxValue(4095);
            return true;
        }
        catch (Throwable e) {
            RxLogWriter.writeLogMsg("CImage:cropRawImageMSBTo12bit - " + e.getMessage());
            return false;
        }
    }

    
    /**
     * Self-check for the diagnosis round trip. Numbers 0 to 399 with trailing spaces make 1490
     * characters, which setDiagnose spreads over attributes 30 to 35. The message is printed when
     * getDiagnose returns something different.
     */
    public static void main(String[] args)
    {
    	ImageInfo aImage = new ImageInfo();
    	CImage aCImage = new CImage(aImage,null,null,null,null,null,null,null);
    	StringBuffer diagStr = new StringBuffer(1000);
    	for (int i=0;i<400;i++)
    	{
    		diagStr.append(Integer.toString(i)+" ");
    	}
    	String dtr = diagStr.toString();
    	
    	 aCImage.setDiagnose(dtr);
    	
    	if(!dtr.equals(aCImage.getDiagnose()))
    		System.out.println( "not equal");

      }
    

    /**
     * Remove those annotations from the list that are marked as DELETED
     */
    public void removeDeletedAnnotations() {
        // Entries with status 3 are collected first and removed afterwards, so the list is not
        // changed while it is being walked. A null list is a no-op.
        if (m_CAnnotations == null) {
            return;
        }
        LinkedList<CAnnotation> tobeDeleted = new LinkedList<CAnnotation>();
        for (CAnnotation a : m_CAnnotations) {
            if (a.getStatus() == 3) {
                tobeDeleted.add(a);
            }
        }
        m_CAnnotations.removeAll(tobeDeleted);
    }

    /**
     * Is grouped WITH other images.
     *
     * @return boolean
     */
    public boolean isGrouped() {
        // Any element counts, whatever its status. The list must be non-null, which holds unless
        // setImageGroupElements was given null.
        if (m_ImageGroups.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Set image group elements.
     *
     * @param aGroups LinkedList
     */
    public void setImageGroupElements(LinkedList<ImageGroupElem> aGroups) {
        m_ImageGroups = aGroups;
    }

    /**
     * Get image group elements.
     *
     * @return LinkedList
     */
    public LinkedList<ImageGroupElem> getImageGroupElements() {
        return m_ImageGroups;
    }

    /**
     * Get image group element with aElementID.
     *
     * @param aElementID int
     * @return ImageGroupElem
     */
    public ImageGroupElem getImageGroupElement(int aElementID) {
        // The first element with that id is returned; null when there is none.
        for (ImageGroupElem group : m_ImageGroups) {
            if (group.getElementID() == aElementID) {
                return group;
            }
        }
        return null;
    }

    /**
     * Add image group element.
     *
     * @param aImageGroupElem ImageGroupElem
     */
    public void addImageGroupElement(ImageGroupElem aImageGroupElem) {
        m_ImageGroups.add(aImageGroupElem);
    }

    /**
     * Remove group.
     *
     * @param aGroupID int
     */
    public void removeGroup(int aGroupID) {
        // Only the first element with that group id is removed. The loop ends at once so the
        // for-each iterator does not run on over the changed list.
        for (ImageGroupElem elem : m_ImageGroups) {
            if (elem.getGroupID() == aGroupID) {
                m_ImageGroups.remove(elem);
                break;
            }
        }
    }

    /**
     * Hold the jaw tracking records.
     *
     * @return ArrayList
     */
    public ArrayList<Record> getJawTrackingRecords() {
        return m_JawTrackingRecords;
    }

    /**
     * Set jaw tracking records.
     *
     * @param aJawTrackingRecords ArrayList
     */
    public void setJawTrackingRecords(ArrayList<Record> aJawTrackingRecords) {
        m_JawTrackingRecords = aJawTrackingRecords;
    }
}
