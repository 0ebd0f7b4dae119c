package obrevex;
import drabero.ChessBoardDetector;
import java.io.File;
import javax.vecmath.Vector3d;

/**
 * Holds scanner tuning values that start as built-in defaults and are replaced by readParams from
 * the settings file and the projector calibration file.
 */
public class ObreVex {

    /** this is the minimal y position that the laser must be detected on */
    private int[] LASER_MIN_YPOS = {0, 0};
    /** this is the maximal y position that the laser must be detected on */
    private int[] LASER_MAX_YPOS = {LASER_IMAGE_HEIGHT - 1, LASER_IMAGE_HEIGHT - 1};
    private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = {0, 415};
    private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = {0, 415};
    private static int[] CAM_0_CALIB_LASER_RANGE = {184, 304};
    private static int[] CAM_1_CALIB_LASER_RANGE = {113, 233};
    private static int[] CAM_0_CALIB_LASER_SAMPLES = {208, 232, 256, 280};
    private static int[] CAM_1_CALIB_LASER_SAMPLES = {137, 161, 185, 209};
    
    private int FINAL_MESH_WIDTH = 100;
    private int FINAL_MESH_HEIGHT = 100;
    private int NUMBER_OF_CALIBRATION_IMAGES = 400;
    private int NUMBER_OF_FACE_IMAGES = 400;
    private int MEASUREMENT_LASER_COLOR_THRESHOLD = 255;
    private int MEASUREMENT_LASER_INTENSITY_THRESHOLD = 0;
    public int CALIB_LASER_COLOR_THRESHOLD = 235;
    private int CALIB_LASER_INTENSITY_THRESHOLD = 0;
    private int LASER_MAX_WIDTH = 20;
    private int[] TEXTURE_IMAGES_NUMEBRS = {271, 298, 117, 144};
    private static int[] ALL_TEXTURE_IMAGE_NUMBERS = {116, 117, 144, 145, 270, 271, 298, 299};
    private boolean USE_TEXTURE_LEVELS_ADJUSTMENT = false;
    private double TEXTURE_GAMMA = 1;
    private double TEXTURE_TEMP = 1;
    private int TEXTURE_LEVEL_MIN = 0;
    private int TEXTURE_LEVEL_MAX = 255;
    private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
    private double TEXTURE_LEVEL_MIN_PCT = 0.5;
    private double TEXTURE_LEVEL_MAX_PCT = 99.85;
    
    private double m_CBVTOffsetTx = 0;
    private double m_CBVTOffsetTy = 0;
    private double m_CBVTOffsetTz = 0;
    private double m_CBVTOffsetRx = 0;
    private double m_CBVTOffsetRy = 0;
    private double m_CBVTOffsetRz = 0;
    private boolean m_CenterLineFilter = false;
    private Vector3d m_ProMaxXVec = new Vector3d(1, 0, 0);
    private Vector3d m_ProMaxYVec = new Vector3d(0, 1, 0);
    private Vector3d m_ProMaxZVec = new Vector3d(0, 0, 1);

    private int m_Action = 0;

    /**
     * Read the scanner settings from an ini file and the projector
     * calibration from the calibration subdirectory
     *
     * @param dir the directory in which the settings file
     * resides
     * @param calibSubdir the subdirectory of dir holding the
     * projector calibration file
     */
    private void readParams(String dir, String calibSubdir) {
        // Any Throwable escaping the steps below is only printed, so an error part way through
        // leaves earlier settings updated and later ones at their previous values.
        try {
            /* Read the settings directly from a file. If the property is not found
             * take a default value.
             */
            RxIniReader reader = new RxIniReader(dir + "proface.txt");
            NUMBER_OF_CALIBRATION_IMAGES =
                    Integer.parseInt(
                    reader.getParameter(null, "frames", String.valueOf(NUMBER_OF_CALIBRATION_IMAGES)).trim());
            // The face image count always follows the calibration count; there is no separate key
            // for it.
            NUMBER_OF_FACE_IMAGES = NUMBER_OF_CALIBRATION_IMAGES;
            String allTextures = reader.getParameter(null, "all_textures", "");
            if (allTextures != null && !allTextures.equals("")) {
                String[] texture_str_arr = allTextures.split(",");
                // The list replaces the defaults entirely, so its length becomes the number of
                // entries in the setting. A malformed entry throws out of the whole method through
                // the outer catch, skipping every later setting.
                ALL_TEXTURE_IMAGE_NUMBERS = new int[texture_str_arr.length];
                for (int l = 0; l < texture_str_arr.length; l++) {
                    ALL_TEXTURE_IMAGE_NUMBERS[l] = Integer.parseInt(texture_str_arr[l].trim());
                }
            }
            String texture_images = reader.getParameter(null, "used_textures", "");
            if (texture_images != null && !texture_images.equals("")) {
                String[] texture_str_arr = texture_images.split(",");
                TEXTURE_IMAGES_NUMEBRS = new int[texture_str_arr.length];
                for (int l = 0; l < texture_str_arr.length; l++) {
                    TEXTURE_IMAGES_NUMEBRS[l] = Integer.parseInt(texture_str_arr[l].trim());
                }
            }
            String use_textures_leveles = reader.getParameter(null, "use_texture_levels", String.valueOf(0));
            if (use_textures_leveles != null && !use_textures_leveles.equals("")) {
                // An unparsable value is silently ignored and the flag keeps its previous value;
                // only a number above zero enables the adjustment.
                try {
                    if (Integer.parseInt(use_textures_leveles.trim()) > 0) {
                        USE_TEXTURE_LEVELS_ADJUSTMENT = true;
                    } else {
                        USE_TEXTURE_LEVELS_ADJUSTMENT = false;
                    }
                } catch (Exception e) {
                }
            }
            String texture_color_temp = reader.getParameter(null, "texture_color_temp", String.valueOf(1.0));
            if (texture_color_temp != null && !texture_color_temp.equals("")) {
                try {
                    TEXTURE_TEMP = Double.parseDouble(texture_color_temp.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String texture_gamma = reader.getParameter(null, "texture_gamma", String.valueOf(1.0));
            if (texture_gamma != null && !texture_gamma.equals("")) {
                try {
                    TEXTURE_GAMMA = Double.parseDouble(texture_gamma.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String texture_levels_min = reader.getParameter(null, "texture_levels_min", String.valueOf(0));
            if (texture_levels_min != null && !texture_levels_min.equals("")) {
                try {
                    TEXTURE_LEVEL_MIN = Integer.parseInt(texture_levels_min.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String texture_levels_max = reader.getParameter(null, "texture_levels_max", String.valueOf(255));
            if (texture_levels_max != null && !texture_levels_max.equals("")) {
                try {
                    TEXTURE_LEVEL_MAX = Integer.parseInt(texture_levels_max.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String use_textures_autoleveles = reader.getParameter(null, "use_texture_autolevels", String.valueOf(0));
            if (use_textures_autoleveles != null && !use_textures_autoleveles.equals("")) {
                try {
                    if (Integer.parseInt(use_textures_autoleveles.trim()) > 0) {
                        USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = true;
                    } else {
                        USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
                    }
                } catch (Exception e) {
                }
            }
            // When the key is missing, this default of 0 overwrites the field's initial 0.5, so
            // the field's initializer only survives if getParameter returns null or an empty
            // string.
            String texture_autolevels_min_pct = reader.getParameter(null, "texture_autolevels_min_pct", String.valueOf(0));
            if (texture_autolevels_min_pct != null && !texture_autolevels_min_pct.equals("")) {
                try {
                    TEXTURE_LEVEL_MIN_PCT = Double.parseDouble(texture_autolevels_min_pct.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // When the key is missing, this default of 1.0 overwrites the field's initial 99.85.
            String texture_autolevels_max_pct = reader.getParameter(null, "texture_autolevels_max_pct", String.valueOf(1.0));
            if (texture_autolevels_max_pct != null && !texture_autolevels_max_pct.equals("")) {
                try {
                    TEXTURE_LEVEL_MAX_PCT = Double.parseDouble(texture_autolevels_max_pct.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Index 0 holds the limit for camera 0 and index 1 the limit for camera 1. A missing
            // key sets the minimum to 0.
            String laserminyposs0 = reader.getParameter(null, "laser_min_ypos_cam0", String.valueOf(0));
            if (laserminyposs0 != null && !laserminyposs0.equals("")) {
                try {
                    LASER_MIN_YPOS[0] = Integer.parseInt(laserminyposs0.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            laserminyposs0 = reader.getParameter(null, "laser_min_ypos_cam1", String.valueOf(0));
            if (laserminyposs0 != null && !laserminyposs0.equals("")) {
                try {
                    LASER_MIN_YPOS[1] = Integer.parseInt(laserminyposs0.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // A missing key sets the maximum to 479, not to the field's initial value, so the
            // effective default row range is 0 to 479.
            String lasermaxyposs0 = reader.getParameter(null, "laser_max_ypos_cam0", String.valueOf(479));
            if (lasermaxyposs0 != null && !lasermaxyposs0.equals("")) {
                try {
                    LASER_MAX_YPOS[0] = Integer.parseInt(lasermaxyposs0.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            lasermaxyposs0 = reader.getParameter(null, "laser_max_ypos_cam1", String.valueOf(479));
            if (lasermaxyposs0 != null && !lasermaxyposs0.equals("")) {
                try {
                    LASER_MAX_YPOS[1] = Integer.parseInt(lasermaxyposs0.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Range lists are taken as written; their length and order are not checked here, and a
            // bad number aborts the rest of the method through the outer catch.
            String range = reader.getParameter(null, "chessboard_range_cam0", "");
            if (range != null && !range.equals("")) {
                String[] text_range = range.split(",");
                CAM_0_CALIB_CHESSBOARD_RANGE = new int[text_range.length];
                for (int l = 0; l < text_range.length; l++) {
                    CAM_0_CALIB_CHESSBOARD_RANGE[l] = Integer.parseInt(text_range[l].trim());
                }
            }
            range = reader.getParameter(null, "chessboard_range_cam1", "");
            if (range != null && !range.equals("")) {
                String[] text_range = range.split(",");
                CAM_1_CALIB_CHESSBOARD_RANGE = new int[text_range.length];
                for (int l = 0; l < text_range.length; l++) {
                    CAM_1_CALIB_CHESSBOARD_RANGE[l] = Integer.parseInt(text_range[l].trim());
                }
            }
            range = reader.getParameter(null, "laser_range_cam0", "");
            if (range != null && !range.equals("")) {
                String[] text_range = range.split(",");
                CAM_0_CALIB_LASER_RANGE = new int[text_range.length];
                for (int l = 0; l < text_range.length; l++) {
                    CAM_0_CALIB_LASER_RANGE[l] = Integer.parseInt(text_range[l].trim());
                }
            }
            range = reader.getParameter(null, "laser_range_cam1", "");
            if (range != null && !range.equals("")) {
                String[] text_range = range.split(",");
                CAM_1_CALIB_LASER_RANGE = new int[text_range.length];
                for (int l = 0; l < text_range.length; l++) {
                    CAM_1_CALIB_LASER_RANGE[l] = Integer.parseInt(text_range[l].trim());
                }
            }
            String samples = reader.getParameter(null, "laser_samples_cam0", "");
            if (samples != null && !samples.equals("")) {
                String[] text_range = samples.split(",");
                CAM_0_CALIB_LASER_SAMPLES = new int[text_range.length];
                for (int l = 0; l < text_range.length; l++) {
                    CAM_0_CALIB_LASER_SAMPLES[l] = Integer.parseInt(text_range[l].trim());
                }
            }
            samples = reader.getParameter(null, "laser_samples_cam1", "");
            if (samples != null && !samples.equals("")) {
                String[] text_range = samples.split(",");
                CAM_1_CALIB_LASER_SAMPLES = new int[text_range.length];
                for (int l = 0; l < text_range.length; l++) {
                    CAM_1_CALIB_LASER_SAMPLES[l] = Integer.parseInt(text_range[l].trim());
                }
            }
            // These counts are handed to ChessBoardDetector through static setters, so they affect
            // every user of that detector and not only this scanner. The defaults are 8 and 17.
            String chessboard_x = reader.getParameter(null, "chessboard_x", String.valueOf(8));
            if (chessboard_x != null && !chessboard_x.equals("")) {
                try {
                    ChessBoardDetector.setXPointCount(Integer.parseInt(chessboard_x.trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String chessboard_y = reader.getParameter(null, "chessboard_y", String.valueOf(17));
            if (chessboard_y != null && !chessboard_y.equals("")) {
                try {
                    ChessBoardDetector.setYPointCount(Integer.parseInt(chessboard_y.trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Unlike most keys, the threshold keys have an empty default, so a missing key leaves
            // the current field value unchanged.
            String laser_color_thr = reader.getParameter(null, "meas_laser_color_thr", "");
            if (laser_color_thr != null && !laser_color_thr.equals("")) {
                try {
                    MEASUREMENT_LASER_COLOR_THRESHOLD = Integer.parseInt(laser_color_thr.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String laser_intensity_thr = reader.getParameter(null, "meas_laser_intensity_thr", "");
            if (laser_intensity_thr != null && !laser_intensity_thr.equals("")) {
                try {
                    MEASUREMENT_LASER_INTENSITY_THRESHOLD = Integer.parseInt(laser_intensity_thr.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            laser_color_thr = reader.getParameter(null, "calib_laser_color_thr", "");
            if (laser_color_thr != null && !laser_color_thr.equals("")) {
                try {
                    CALIB_LASER_COLOR_THRESHOLD = Integer.parseInt(laser_color_thr.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            laser_intensity_thr = reader.getParameter(null, "calib_laser_intensity_thr", "");
            if (laser_intensity_thr != null && !laser_intensity_thr.equals("")) {
                try {
                    CALIB_LASER_INTENSITY_THRESHOLD = Integer.parseInt(laser_intensity_thr.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String laser_max_width = reader.getParameter(null, "laser_max_width", String.valueOf(20));
            if (laser_max_width != null && !laser_max_width.equals("")) {
                try {
                    LASER_MAX_WIDTH = Integer.parseInt(laser_max_width.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String number = reader.getParameter(null, "final_mesh_width", "");
            if (number != null && !number.equals("")) {
                try {
                    FINAL_MESH_WIDTH = Integer.parseInt(number.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            number = reader.getParameter(null, "final_mesh_height", "");
            if (number != null && !number.equals("")) {
                try {
                    FINAL_MESH_HEIGHT = Integer.parseInt(number.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // This filter is enabled only by a number above zero; an unparsable value leaves the
            // flag unchanged.
            String center_line_filtering = reader.getParameter(null, "use_center_line_filtering", String.valueOf(0));
            if (center_line_filtering != null && !center_line_filtering.equals("")) {
                try {
                    if (Integer.parseInt(center_line_filtering.trim()) > 0) {
                        m_CenterLineFilter = true;
                    } else {
                        m_CenterLineFilter = false;
                    }
                } catch (Exception e) {
                }
            }
            RxIniReader patientReader = null;
            // The projector calibration is read from dir + calibSubdir + separator +
            // overlayCalib.txt. The caller must end dir with a separator, because the settings
            // file path above is built the same way with no separator added.
            final String projectorCalibrationFileName = "overlayCalib" + "" + ".txt";
            try {
                patientReader = new RxIniReader(dir + calibSubdir + File.separator + projectorCalibrationFileName);
            } catch (Exception e) {
                // When m_Action is 1 the missing file is not reported; the offsets and axes then
                // keep their previous values.
                if (m_Action != 1) {
                    System.err.println("Could not find " + dir + calibSubdir + File.separator + projectorCalibrationFileName);
                }
            }
            if (patientReader != null) {
                String cbvt_offset_tx = patientReader.getParameter(null, "cbvt_offset_tx", "");
                if (cbvt_offset_tx != null && !cbvt_offset_tx.equals("")) {
                    try {
                        m_CBVTOffsetTx = Double.parseDouble(cbvt_offset_tx.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String cbvt_offset_ty = patientReader.getParameter(null, "cbvt_offset_ty", "");
                if (cbvt_offset_ty != null && !cbvt_offset_ty.equals("")) {
                    try {
                        m_CBVTOffsetTy = Double.parseDouble(cbvt_offset_ty.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String cbvt_offset_tz = patientReader.getParameter(null, "cbvt_offset_tz", "");
                if (cbvt_offset_tz != null && !cbvt_offset_tz.equals("")) {
                    try {
                        m_CBVTOffsetTz = Double.parseDouble(cbvt_offset_tz.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String cbvt_offset_rx = patientReader.getParameter(null, "cbvt_offset_rx", "");
                if (cbvt_offset_rx != null && !cbvt_offset_rx.equals("")) {
                    try {
                        m_CBVTOffsetRx = Double.parseDouble(cbvt_offset_rx.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String cbvt_offset_ry = patientReader.getParameter(null, "cbvt_offset_ry", "");
                if (cbvt_offset_ry != null && !cbvt_offset_ry.equals("")) {
                    try {
                        m_CBVTOffsetRy = Double.parseDouble(cbvt_offset_ry.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String cbvt_offset_rz = patientReader.getParameter(null, "cbvt_offset_rz", "");
                if (cbvt_offset_rz != null && !cbvt_offset_rz.equals("")) {
                    try {
                        m_CBVTOffsetRz = Double.parseDouble(cbvt_offset_rz.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Each axis component defaults to the matching unit axis value, so a file without
                // the axis keys sets the axes to (1,0,0), (0,1,0) and (0,0,1).
                double calibXVecX = 1;
                String cbvt_xvec_x = patientReader.getParameter(null, "cbvt_calib_xvec_x", "");
                if (cbvt_xvec_x != null && !cbvt_xvec_x.equals("")) {
                    try {
                        calibXVecX = Double.parseDouble(cbvt_xvec_x.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibXVecY = 0;
                String cbvt_xvec_y = patientReader.getParameter(null, "cbvt_calib_xvec_y", "");
                if (cbvt_xvec_y != null && !cbvt_xvec_y.equals("")) {
                    try {
                        calibXVecY = Double.parseDouble(cbvt_xvec_y.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibXVecZ = 0;
                String cbvt_xvec_z = patientReader.getParameter(null, "cbvt_calib_xvec_z", "");
                if (cbvt_xvec_z != null && !cbvt_xvec_z.equals("")) {
                    try {
                        calibXVecZ = Double.parseDouble(cbvt_xvec_z.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibYVecX = 0;
                String cbvt_yvec_x = patientReader.getParameter(null, "cbvt_calib_yvec_x", "");
                if (cbvt_yvec_x != null && !cbvt_yvec_x.equals("")) {
                    try {
                        calibYVecX = Double.parseDouble(cbvt_yvec_x.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibYVecY = 1;
                String cbvt_yvec_y = patientReader.getParameter(null, "cbvt_calib_yvec_y", "");
                if (cbvt_yvec_y != null && !cbvt_yvec_y.equals("")) {
                    try {
                        calibYVecY = Double.parseDouble(cbvt_yvec_y.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibYVecZ = 0;
                String cbvt_yvec_z = patientReader.getParameter(null, "cbvt_calib_yvec_z", "");
                if (cbvt_yvec_z != null && !cbvt_yvec_z.equals("")) {
                    try {
                        calibYVecZ = Double.parseDouble(cbvt_yvec_z.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibZVecX = 0;
                String cbvt_zvec_x = patientReader.getParameter(null, "cbvt_calib_zvec_x", "");
                if (cbvt_zvec_x != null && !cbvt_zvec_x.equals("")) {
                    try {
                        calibZVecX = Double.parseDouble(cbvt_zvec_x.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibZVecY = 0;
                String cbvt_zvec_y = patientReader.getParameter(null, "cbvt_calib_zvec_y", "");
                if (cbvt_zvec_y != null && !cbvt_zvec_y.equals("")) {
                    try {
                        calibZVecY = Double.parseDouble(cbvt_zvec_y.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double calibZVecZ = 1;
                String cbvt_zvec_z = patientReader.getParameter(null, "cbvt_calib_zvec_z", "");
                if (cbvt_zvec_z != null && !cbvt_zvec_z.equals("")) {
                    try {
                        calibZVecZ = Double.parseDouble(cbvt_zvec_z.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // These calls overwrite all three axes whenever the calibration file opened, even
                // if none of the axis keys are present.
                m_ProMaxXVec.set(calibXVecX, calibXVecY, calibXVecZ);
                m_ProMaxYVec.set(calibYVecX, calibYVecY, calibYVecZ);
                m_ProMaxZVec.set(calibZVecX, calibZVecY, calibZVecZ);
            }
            // normalize the axes, falling back to the unit axes for zero vectors
            if (m_ProMaxXVec.length() > 0) {
                m_ProMaxXVec.normalize();
            } else {
                m_ProMaxXVec.set(1, 0, 0);
            }
            if (m_ProMaxYVec.length() > 0) {
                m_ProMaxYVec.normalize();
            } else {
                m_ProMaxYVec.set(0, 1, 0);
            }
            if (m_ProMaxZVec.length() > 0) {
                m_ProMaxZVec.normalize();
            } else {
                m_ProMaxZVec.set(0, 0, 1);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
